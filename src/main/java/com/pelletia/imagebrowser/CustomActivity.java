/*
 * Runs the pick-or-capture-then-crop sequence for the plugin as a chain of activity results.
 * Before launch, EUExTestObject stores the requesting object and the operation in the static
 * fields. onCreate reads the operation and starts either the gallery picker or the camera, with
 * the camera writing to Diaper/temp.jpg. onActivityResult sends either result to the system crop
 * activity, which writes a JPEG to a new timestamped path under Diaper/. On the crop's result it
 * reports that path back through outputImagePath and finishes; a cancel at any step reports an
 * empty path and finishes instead.
 */
package com.pelletia.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class CustomActivity extends Activity {

	/**
	 * Operation codes given to setAction; the +1 chain makes them 0, 1 and 2.
	 */
	public static int OPERATE_NONE = 0;
	public static int OPERATE_TAKE_PICTURE = OPERATE_NONE + 1;
	public static int OPERATE_PICK_IMAGE = OPERATE_TAKE_PICTURE + 1;
	/**
	 * Static so the value set by setAction reaches the new instance's onCreate. Nothing here
	 * resets it, so a later launch repeats the last operation unless setAction is called again.
	 */
	private static int curOperate = OPERATE_NONE;

	/**
	 * Request codes matched in onActivityResult. PHOTOZOOM is the code used for the gallery pick,
	 * whose result is then sent on to cropping.
	 */
	private final int PHOTOTAKE = 1;// 拍照
	private final int PHOTOZOOM = 2; // 缩放

	private final int PHOTORESULT = 3;// 结果
	/**
	 * Compared with resultCode; 0 is Activity.RESULT_CANCELED, so a cancel from the picker, the
	 * camera or the crop all end the flow.
	 */
	private final int NONE = 0;
	public static final String CROP_INTENT = "com.android.camera.action.CROP";
	private final String IMAGE_UNSPECIFIED = "image/*";
	private final int EXTERNAL_STORAGE_MOUNTED = 1;
	private final int EXTERNAL_STORAGE_NOT_MOUNTED = 2;

	/**
	 * Camera output file, which later becomes the crop input.
	 */
	private File sdcardTempFile;

	public static String TEMP_FILE = "temp.jpg";

	/**
	 * Static receiver of the result path, set by the plugin before it starts this activity.
	 */
	private static EUExTestObject eueObj = null;
	/**
	 * Crop output; its absolute path is what gets reported on PHOTORESULT.
	 */
	private File sdcardTargetFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EUExUtil.getResLayoutID("plugin_uex_custom_view"));
		// With OPERATE_NONE nothing is launched and the activity only shows its layout.
		if (curOperate == OPERATE_PICK_IMAGE) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGE_UNSPECIFIED);
			startActivityForResult(intent, PHOTOZOOM);
		} else if (curOperate == OPERATE_TAKE_PICTURE) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A fixed name, so each capture overwrites the previous temp.jpg under Diaper/.
			sdcardTempFile = FileUtil.createFileByName(this, TEMP_FILE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(sdcardTempFile));
			startActivityForResult(intent, PHOTOTAKE);
		}
	}

	public static void setEUExTestObject(EUExTestObject obj) {
		if (obj == null) {
			Log.d("qjp", "=========setEUExTestObject2 obj==null");
		} else {
			Log.d("qjp", "=========setEUExTestObject2 obj!=null");
		}
		eueObj = obj;
	}

	public static void setAction(int operate) {
		curOperate = operate;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reports "" so the script side still gets a callback on cancel.
		if (resultCode == NONE) {
			Log.d("qjp", "=========resultCode == NONE");
			if (eueObj != null)
				eueObj.outputImagePath("");
			finish();
			return;
		}
		if (requestCode == PHOTOTAKE) {
			// A null name gives a yyyyMMddHHmmss.jpg path under Diaper/ and records that name in
			// shared preferences.
			sdcardTargetFile = FileUtil.createFileByName(this, null);
			// When this instance did not set the field in onCreate, the same fixed name leads back
			// to the file the camera wrote.
			if (sdcardTempFile == null) {
				sdcardTempFile = FileUtil.createFileByName(this, TEMP_FILE);
			}
			startPhotoZoom(this, Uri.fromFile(sdcardTempFile),
					sdcardTargetFile);
		}
		// A crop that writes its output file (return-data false) may answer with no intent.
		if (data == null && requestCode != PHOTORESULT) {
			Log.d("qjp", "=========onActivityResult data == null");
			return;
		}
		if (requestCode == PHOTOZOOM) {
			sdcardTargetFile = FileUtil.createFileByName(this, null);
			Log.d("qjp",
					"=========requestCode == PHOTOZOOM  sdcardTargetFile path:"
							+ sdcardTargetFile.getAbsolutePath());
			// The picked content URI goes straight to the crop as its input.
			startPhotoZoom(this, data.getData(), sdcardTargetFile);
		} else if (requestCode == PHOTORESULT) {
			if (eueObj != null) {
				Log.d("qjp",
						"==========requestCode == PHOTORESULT: eueObj!=null");
				if (sdcardTargetFile != null) {
					Log.d("qjp",
							"==========requestCode == PHOTORESULT: sdcardTargetFile!=null:"
									+ sdcardTargetFile.getAbsolutePath());
					eueObj.outputImagePath(sdcardTargetFile.getAbsolutePath());
				} else {
					Log.d("qjp",
							"==========requestCode == PHOTORESULT: sdcardTargetFile == null");
				}
			} else {
				Log.d("qjp", "==========requestCode == PHOTORESULT: eueObj == null");
			}
			// Cleared once reported, so a later result cannot report the same path again.
			sdcardTargetFile = null;
			System.gc();
			// The extras are only logged; the reported path never comes from them.
			Bundle extras = data != null ? data.getExtras() : null;
			if (extras != null) {
				Log.d("qjp", "================extras!=null");
				Bitmap bitMap = (Bitmap) extras.get("data");
				if (bitMap != null) {
					Log.d("qjp", "================bitMap != null");
				} else
					Log.d("qjp", "================bitMap == null");
			} else
				Log.d("qjp", "================extras==null");
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the system crop intent for uri with a JPEG output to targetPath. Aspect ratio and
	 * output size come from ImageConfig, which setConfig may have changed. The result returns to
	 * onActivityResult as PHOTORESULT.
	 */
	private void startPhotoZoom(Context context, Uri uri, File targetPath) {
		Intent intent = new Intent(CROP_INTENT);
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("output", Uri.fromFile(targetPath));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("crop", "true");
		Log.d("qjp", "======ImageConfig.ratioX:" + ImageConfig.ratioX
				+ " ImageConfig.ratioY:" + ImageConfig.ratioY
				+ " ImageConfig.widthCrop:" + ImageConfig.widthCrop
				+ " ImageConfig.heightCrop:" + ImageConfig.heightCrop);
		intent.putExtra("aspectX", ImageConfig.ratioX);
		intent.putExtra("aspectY", ImageConfig.ratioY);

		// 去除人脸识别
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputX", ImageConfig.widthCrop);
		intent.putExtra("outputY", ImageConfig.heightCrop);

		// The crop writes to the output file instead of putting the bitmap in the result, which is
		// why PHOTORESULT may arrive with a null intent.
		intent.putExtra("return-data", false);

		startActivityForResult(intent, PHOTORESULT);
	}

}
