/*
 * Exposes image picking, capture, thumbnails and storage checks to page script, answering each
 * call through a javascript: callback string. pickImage and takePicture store the operation,
 * register this object and the action with CustomActivity, then start it; the activity later calls
 * outputImagePath, and operate selects which callback receives the path. getThumb hands a
 * comma-separated path list to a worker thread. The worker copies each picture under external
 * storage into the Diaper/ cache, writes a downsampled JPEG thumbnail beside each copy, and
 * reports both path lists on the UI thread. lockThread lets only one thumbnail run proceed at a
 * time. setConfig writes the ImageConfig crop values that the crop intent reads.
 */
package com.pelletia.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExTestObject extends EUExBase {
	/**
	 * Callback prefixes; each call appends the quoted arguments, e.g.
	 * pickImageCb('/sdcard/Diaper/x.jpg');.
	 */
	static final String callback_pick_image = "javascript:uexSkyImageBrowser.pickImageCb";
	static final String callback_take_picture = "javascript:uexSkyImageBrowser.takePictureCb";
	static final String callback_external_storage = "javascript:uexSkyImageBrowser.externalStorageMountedCb";
	static final String callback_thumb_image = "javascript:uexSkyImageBrowser.thumbImageCb";

	/**
	 * Local codes used only to choose a callback; they do not match CustomActivity's, where taking
	 * a picture is 1, not 2.
	 */
	private final int OPERATE_NONE = 0;
	private final int OPERATE_PICK = 1;
	private final int OPERATE_TAKE_PICTURE = 2;

	/**
	 * Last requested operation, replaced by each pickImage or takePicture call; OPERATE_NONE makes
	 * outputImagePath send nothing.
	 */
	private int operate = OPERATE_NONE;
	/**
	 * Appended to the cached copy's full path, so the thumbnail of Diaper/a.jpg is
	 * Diaper/a.jpgdiaper.
	 */
	private final String picSuffix = "diaper";
	private final String diaperDir = "/Diaper/";
	/**
	 * Bounds used to choose the decode sample size in getThumbBitmap.
	 */
	private final int thumbWidth = 180;
	private final int thumbHeight = 180;
	/**
	 * JPEG quality passed to Bitmap.compress for thumbnails.
	 */
	private final int compressOption = 100;
	private final String tag = "qjp";
	/**
	 * Volatile, because it is set on the calling thread and cleared on the worker thread.
	 */
	private volatile boolean lockThread = false;
	private final String externalPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Static, holding the context of the most recently constructed instance for getContext.
	 */
	private static Context ctx = null;

	public EUExTestObject(Context context, EBrowserView view) {
		super(context, view);
		ctx = context;
	}

	public static Context getContext() {
		return ctx;
	}

	@Override
	protected boolean clean() {
		Log.d(tag, "==========clean====");
		return true;
	}

	/**
	 * Expects four integer strings in the order ratioX, ratioY, width, height, e.g.
	 * ["4","3","400","300"]. A null or empty array changes nothing. A non-number throws
	 * NumberFormatException after any earlier fields have already been updated.
	 */
	public void setConfig(String[] parm) {
		if (parm != null && parm.length > 0) {
			ImageConfig.ratioX = Integer.parseInt(parm[0]);
			ImageConfig.ratioY = Integer.parseInt(parm[1]);
			ImageConfig.widthCrop = Integer.parseInt(parm[2]);
			ImageConfig.heightCrop = Integer.parseInt(parm[3]);
		} else {
			return;
		}
		Log.d(tag, "==============setConfig x:" + ImageConfig.ratioX + " y:"
				+ ImageConfig.ratioY + " width:" + ImageConfig.widthCrop
				+ " height:" + ImageConfig.heightCrop);
	}

	public void pickImage(String[] parm) {
		this.operate = OPERATE_PICK;
		// Both statics must be set before startActivity, because the activity reads the action in
		// onCreate.
		CustomActivity.setEUExTestObject(this);
		CustomActivity.setAction(CustomActivity.OPERATE_PICK_IMAGE);
		mContext.startActivity(new Intent().setClass(mContext,
				CustomActivity.class));
	}

	public void takePicture(String[] parm) {
		this.operate = OPERATE_TAKE_PICTURE;
		CustomActivity.setAction(CustomActivity.OPERATE_TAKE_PICTURE);
		CustomActivity.setEUExTestObject(this);
		mContext.startActivity(new Intent().setClass(mContext,
				CustomActivity.class));
	}

	/**
	 * Called by CustomActivity with the cropped file's path, or with "" on cancel.
	 */
	public void outputImagePath(String path) {
		Log.d(tag, "=========uploadCb== path:" + path);
		if (this.operate == OPERATE_PICK) {
			String callBack = callback_pick_image + "('" + path + "');";
			onCallback(callBack);
		} else if (this.operate == OPERATE_TAKE_PICTURE) {
			String callBack = callback_take_picture + "('" + path + "');";
			onCallback(callBack);
		}
	}

	/**
	 * Posted to the UI thread, because the thumbnail worker calls this from its own thread.
	 */
	private void getThumbCb(final String compressPicPath, final String localPicPath) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String callBack = callback_thumb_image + "('"
						+ compressPicPath + "','" + localPicPath + "');";
				onCallback(callBack);
			}
		});
	}

	/**
	 * Only pictures[0] is read, e.g. "/sdcard/a.jpg,/sdcard/b.jpg" becomes two entries. A call
	 * made while a run is in progress returns with no callback.
	 */
	public void getThumb(String[] pictures) {
		if (pictures == null || pictures.length <= 0) {
			return;
		}
		if (lockThread) {
			Log.d(tag, "========lockThread and return!!!");
			return;
		}
		lockThread = true;
		List<String> pics = new ArrayList<String>();
		if (pictures[0].contains(",")) {
			String[] picsPath = pictures[0].split(",");
			for (int i = 0; i < picsPath.length; i++) {
				pics.add(picsPath[i]);
			}
		} else {
			pics.add(pictures[0]);
		}
		new getThumbPicThread(pics).start();
	}

	/**
	 * Sends '1' when the state is MEDIA_MOUNTED and '0' for any other state.
	 */
	public void isExternStorageMounted(String[] args) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String callBack;
				String state = android.os.Environment.getExternalStorageState();
				if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
					callBack = callback_external_storage + "('1');";
				} else {
					callBack = callback_external_storage + "('0');";
				}
				onCallback(callBack);
			}
		});
	}

	/**
	 * Maps each picture to its copy under Diaper/, in input order, copying it there when no file
	 * of that name exists yet. Empty entries and paths outside external storage are dropped. A
	 * null or empty input returns null.
	 */
	private List<String> getAvailableImg(List<String> pics) {
		Log.d(tag, "@@@@@@@@@@@@@@");
		List<String> availableFile = null;
		Log.d(tag, "@@@@@@@@@@@@@@");
		if (pics != null && pics.size() != 0) {
			Log.d(tag, "@@@@@@@@@@@@@@1");
			availableFile = new ArrayList<String>();
			for (int i = 0; i < pics.size(); i++) {
				Log.d(tag, "=========getAvailableImg======pics item:"
						+ pics.get(i));
				Log.d(tag, "@@@@@@@@@@@@@@3");
				if (!pics.get(i).equals("")) {
					Log.d(tag, "@@@@@@@@@@@@@@4");
					String[] orgImgPath = pics.get(i).split("/");
					String[] externPath = externalPath.split("/");
					Log.d(tag, "@@@@@@@@@@@@@@5");
					if (orgImgPath != null) {
						Log.d(tag, "@@@@@@@@@@@@@@6 len:" + orgImgPath.length);
						for (int j = 0; j < orgImgPath.length; j++) {
							Log.d(tag, "============orgImgPath:"
									+ orgImgPath[j] + " len:"
									+ orgImgPath.length);
						}
					}
					if (externPath != null) {
						Log.d(tag, "@@@@@@@@@@@@@@7 len:" + externPath.length);
						for (int j = 0; j < externPath.length; j++) {
							Log.d(tag, "============externPath:"
									+ externPath[j] + " len:"
									+ externPath.length);
						}
					}
					// Paths with no '/' split into one part and are skipped, as are paths that
					// resolve outside external storage.
					if (orgImgPath.length > 1 && externPath.length > 1
							&& isInExternalStorage(pics.get(i))) {
						Log.d(tag, "==========orgImgPath[1]:" + orgImgPath[1]
								+ " externPath[1]:" + externPath[1]);
						Log.d(tag, "orgImgPath[1]:" + orgImgPath[1]
								+ " externPath[1]:" + externPath[1]);
						String orgName = orgImgPath[orgImgPath.length - 1];
						// A picture outside Diaper/ is copied under its path below external storage,
						// DCIM/a.jpg as DCIM_a.jpg, so pictures of one name in different folders keep
						// their own copies.
						File diaperFolder = new File(externalPath + diaperDir);
						// A picture already directly inside Diaper/ keeps its own name, so it maps
						// to itself and existFileCache finds it.
						if (!diaperFolder.equals(new File(pics.get(i)).getParentFile())) {
							orgName = diaperFolder.getParentFile().toURI()
									.relativize(new File(pics.get(i)).toURI()).getPath().replace('/', '_');
						}
						Log.d(tag, "orgImgPath[1]:" + orgImgPath[1]
								+ " externPath[1]:" + externPath[1]
								+ " orgName:" + orgName);
						// existFileCache leaves an empty placeholder when the name is missing, and
						// copyFile then fills that file.
						if (!existFileCache(orgName)) {
							copyFile(pics.get(i), externalPath + diaperDir
									+ orgName);
						}
						// The cache path is listed whether the copy was made now or on an earlier
						// run.
						availableFile.add(externalPath + diaperDir + orgName);
					}
				} else {
					Log.d(tag, "@@@@@@@@@@@@@@2");
				}
			}
		} else {
			Log.d(tag, "=========getAvailableImg======pics len:0 return");
		}
		return availableFile;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test, and the added separator stops
	 * "/sdcard2/x" from matching base "/sdcard". Any IOException counts as outside.
	 */
	private boolean isInExternalStorage(String path) {
		try {
			String base = new File(externalPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			Log.d(tag, "=========isInExternalStorage e:" + e.toString());
			return false;
		}
	}

	/**
	 * mkdirs also creates any missing parent folders.
	 */
	private void createFolderIfNeed(String dir) {
		if (dir == null)
			return;
		else {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
				Log.d(tag, "=========mkdir:" + dir);
			}
			Log.d(tag, "=========getdir:" + file.getAbsolutePath());
		}
	}

	/**
	 * Besides answering, it creates Diaper/ and an empty file of that name when the file is
	 * missing. It returns false even when that creation fails.
	 */
	private boolean existFileCache(String fileName) {
		createFolderIfNeed(externalPath + diaperDir);
		File file = new File(externalPath + diaperDir + fileName);
		Log.d(tag, "=========file:" + file.getAbsolutePath());
		if (file.exists()) {
			Log.d(tag, "=========1have file exist:" + file.getAbsolutePath());
			return true;
		} else {
			Log.d(tag, "=========1have file not exist:" + file.getAbsolutePath());
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(tag, "==============existFileCache createNewFile e:"
						+ e.toString());
			}
			return false;
		}
	}

	/**
	 * Copies in 1444-byte chunks. A missing source is skipped silently, leaving newPath as it was.
	 */
	private void copyFile(String oldPath, String newPath) {
		int byteread = 0;
		Log.d(tag, "====copy fail! oldPath:" + oldPath + " newPath:" + newPath);
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				fs.close();
				inStream.close();
			}
		} catch (Exception e) {
			// No empty or partial copy is left to pass for the cached picture.
			new File(newPath).delete();
			Log.d(tag, "====copy fail! e.string:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs the thumbnail work off the calling thread and answers with two JSON arrays in matching
	 * order: thumbnail paths first, then cache paths. If none succeed it sends two empty strings.
	 * Both exits clear lockThread.
	 */
	class getThumbPicThread extends Thread {
		List<String> pics = null;

		public getThumbPicThread(List<String> mPics) {
			super();
			pics = mPics;
		}

		@Override
		public void run() {
			super.run();
			if (pics != null && pics.size() > 0) {
				Log.d(tag, "====getThumbPicThread==size:" + pics.size());
				JSONArray array = new JSONArray();
				JSONArray localPics = new JSONArray();
				pics = getAvailableImg(pics);
				for (int i = 0; i < pics.size(); i++) {
					Bitmap bmp = getThumbBitmap(pics.get(i));
					Log.d(tag, "====getThumbPicThread==ori pic:" + pics.get(i)
							+ picSuffix);
					// An empty file is created first, and compressBmpToFile then overwrites it.
					File newFile = createFileByPath(pics.get(i) + picSuffix);
					if (bmp != null && newFile != null) {
						if (compressBmpToFile(bmp, newFile)) {
							localPics.put(pics.get(i));
							array.put(newFile.getAbsolutePath());
							Log.d(tag, "====create new Thumb success path:"
									+ newFile.getAbsolutePath());
						} else {
							Log.d(tag, "====create new Thumb fail path:"
									+ newFile.getAbsolutePath());
						}
						// Frees the bitmap's pixel memory before the next picture is decoded.
						bmp.recycle();
					}
				}
				if (array.length() > 0) {
					getThumbCb(array.toString(), localPics.toString());
					lockThread = false;
					return;
				}
			}
			getThumbCb("", "");
			lockThread = false;
		}
	}

	/**
	 * First decodes only the bounds, then decodes with a sample size equal to the larger
	 * rounded-up ratio to 180. For example, 4000x3000 gives ratios 23 and 17, so inSampleSize is
	 * 23. It returns null for an empty path or a file that fails to decode.
	 */
	private Bitmap getThumbBitmap(String picPath) {
		Bitmap bitmap = null;
		Log.d(tag, "======picPath:" + picPath);
		Log.d(tag, "======external dir:" + externalPath);
		if (picPath == null || picPath.equals("")) {
			return bitmap;
		}
		try {
			BitmapFactory.Options factory = new BitmapFactory.Options();
			factory.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(picPath, factory);

			int heightRatio = (int) Math.ceil(factory.outHeight * 1f
					/ thumbHeight);
			int widthRatio = (int) Math.ceil(factory.outWidth * 1f / thumbWidth);

			// Images within 180x180 give ratios of 1 and decode at full size.
			if (heightRatio > 1 || widthRatio > 1) {
				if (heightRatio > widthRatio) {
					factory.inSampleSize = heightRatio;
				} else {
					factory.inSampleSize = widthRatio;
				}
			}

			factory.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeFile(picPath, factory);
		} catch (Exception ex) {
			Log.d(tag, "=====getThumbByPic ex:" + ex.toString());
		}
		return bitmap;
	}

	/**
	 * Compresses into memory, then writes the bytes in one go; it returns true only when the file
	 * write and close complete.
	 */
	private boolean compressBmpToFile(Bitmap bmp, File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = compressOption;
		boolean bool = false;
		bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
			bool = true;
		} catch (Exception e) {
			e.printStackTrace();
			bool = false;
		}
		return bool;
	}

	/**
	 * Returns the File even when it already existed, since createNewFile then returns false
	 * without throwing. It returns null for an empty path or an IOException.
	 */
	private File createFileByPath(String filePath) {
		File file = null;
		if (filePath != null && !filePath.equals("")) {
			try {
				file = new File(filePath);
				Log.d(tag, "==============create file path:"
						+ file.getAbsolutePath());
				file.createNewFile();
				Log.d(tag, "======createFileByPath true");
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(tag, "======createFileByPath false e:" + e.toString());
			}
		}
		Log.d(tag, "======createFileByPath false");
		return null;
	}

}
