/*
 * Exercises the image browser plug-in through Engine with native graphics, writing real JPEGs with
 * the jpeg helper. One test sets the crop values, picks and takes a picture, and checks the crop
 * intent, the callbacks and that each cropped file lands in Diaper on external storage. With
 * engine.picture null, the pick answers an empty path. Another test gives getThumb paths inside
 * and outside external storage and checks the copies and thumbnail sizes, and the last follows the
 * storage state into externalStorageMountedCb.
 */
package com.pelletia.imagebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelletia.ddbtsdk.Page;
import com.zenveDex.start.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 16 to 19: crop settings, pickImage and takePicture, getThumb, isExternStorageMounted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBrowserTest {
	/**
	 * Writes a solid-colour JPEG of width by height at quality 90, creating the parent folders,
	 * and returns the same file.
	 */
	private static File jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Returns the text between the first and last single quote of a callback script, which is its
	 * path argument.
	 */
	private static String path(String script) {
		return script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\''));
	}

	@Test
	public void pickedAndTakenPicturesAreCroppedWithTheConfigAndCancelAnswersEmpty() throws Throwable {
		Engine engine = new Engine();
		engine.picture = jpeg(new File(engine.app.getCacheDir(), "picked.jpg"), 64, 48);
		// The values 4, 3, 160 and 120 come back as aspectX, aspectY, outputX and outputY on the
		// crop intent.
		engine.call("uexSkyImageBrowser", "setConfig", "4", "3", "160", "120");
		engine.call("uexSkyImageBrowser", "pickImage");
		engine.call("uexSkyImageBrowser", "takePicture");
		// The picked bytes are read before picture is cleared, to compare with both cropped files.
		byte[] picked = Files.readAllBytes(engine.picture.toPath());
		engine.picture = null;
		engine.call("uexSkyImageBrowser", "pickImage");

		assertEquals(3, engine.callbacks.size());
		assertTrue(engine.callbacks.get(0).startsWith("javascript:uexSkyImageBrowser.pickImageCb('"));
		assertTrue(engine.callbacks.get(1).startsWith("javascript:uexSkyImageBrowser.takePictureCb('"));
		assertEquals("javascript:uexSkyImageBrowser.pickImageCb('');", engine.callbacks.get(2));
		for (int i = 0; i < 2; i++) {
			File cropped = new File(path(engine.callbacks.get(i)));
			assertEquals(new File(Environment.getExternalStorageDirectory(), "Diaper"), cropped.getParentFile());
			assertArrayEquals(picked, Files.readAllBytes(cropped.toPath()));
		}
		// The intents go out in this order: pick from external images, crop, then image capture.
		Intent pick = engine.otherApps.get(0);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Intent crop = engine.otherApps.get(1);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(4, crop.getIntExtra("aspectX", 0));
		assertEquals(3, crop.getIntExtra("aspectY", 0));
		assertEquals(160, crop.getIntExtra("outputX", 0));
		assertEquals(120, crop.getIntExtra("outputY", 0));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, engine.otherApps.get(2).getAction());
	}

	@Test
	public void getThumbCopiesPicturesOnExternalStorageAndWritesSmallThumbnails() throws Throwable {
		Engine engine = new Engine();
		File storage = Environment.getExternalStorageDirectory();
		File wide = jpeg(new File(storage, "DCIM/wide.jpg"), 720, 360);
		// The same name in another folder.
		File tall = jpeg(new File(storage, "Pictures/wide.jpg"), 200, 500);
		// outside lies in the cache dir, not on external storage, and is left out, so only two
		// thumbs and two copies come back.
		File outside = jpeg(new File(engine.app.getCacheDir(), "outside.jpg"), 300, 300);
		engine.call("uexSkyImageBrowser", "getThumb", wide + "," + outside + "," + tall);
		String prefix = "javascript:uexSkyImageBrowser.thumbImageCb('";
		// The callback carries two quoted lists separated by ',': thumbnails first, copies second.
		String[] lists = Page.await(engine, prefix).substring(prefix.length()).split("','");
		JSONArray thumbs = new JSONArray(lists[0]);
		// Dropping the trailing three characters "');" leaves the JSON array of copies.
		JSONArray copies = new JSONArray(lists[1].substring(0, lists[1].length() - 3));
		File diaper = new File(storage, "Diaper");
		// Copies are named by folder and file joined with an underscore, so the two wide.jpg files
		// do not collide.
		assertEquals(new File(diaper, "DCIM_wide.jpg").getPath(), copies.getString(0));
		assertEquals(new File(diaper, "Pictures_wide.jpg").getPath(), copies.getString(1));
		assertEquals(2, thumbs.length());
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(Files.readAllBytes((i == 0 ? wide : tall).toPath()),
					Files.readAllBytes(new File(copies.getString(i)).toPath()));
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(thumbs.getString(i), size);
			// Both thumbnails, from pictures of 720x360 and 200x500, fit within 180 pixels on each
			// side.
			assertTrue(size.outWidth > 0 && size.outWidth <= 180 && size.outHeight <= 180);
		}

		engine.callbacks.clear();
		// An empty path list answers two empty lists.
		engine.call("uexSkyImageBrowser", "getThumb", "");
		assertEquals("javascript:uexSkyImageBrowser.thumbImageCb('','');", Page.await(engine, prefix));
	}

	@Test
	public void isExternStorageMountedFollowsTheStorageState() throws Throwable {
		Engine engine = new Engine();
		engine.call("uexSkyImageBrowser", "isExternStorageMounted");
		// The first call saw the default mounted state and answers 1; after unmounting, the second
		// answers 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		engine.call("uexSkyImageBrowser", "isExternStorageMounted");
		assertEquals("javascript:uexSkyImageBrowser.externalStorageMountedCb('1');", engine.callbacks.get(0));
		assertEquals("javascript:uexSkyImageBrowser.externalStorageMountedCb('0');", engine.callbacks.get(1));
	}
}
