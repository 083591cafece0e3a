/*
 * Checks that FileCache gives back what was saved: a UserEntity under the user folder, a list of
 * maps under a URL-shaped key, and a bitmap. It then checks that saving null over a key, or
 * calling clearCacheFile, makes later loads return null.
 */
package com.zalvavan.jiajiabang.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalvavan.jiajiabang.models.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	/**
	 * Robolectric supplies the application context, so FileCache runs without a device or
	 * emulator.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void objectsAndImagesComeBackUntilDeletedOrCleared() throws Exception {
		UserEntity user = new UserEntity();
		user.uid = "12";
		user.nickname = "阿明";
		FileCache.save(context, user, Constants.CACHE_FOLDER_USER, "user");
		ArrayList<HashMap<String, String>> family = new ArrayList<HashMap<String, String>>();
		family.add(new HashMap<String, String>());
		family.get(0).put("nickname", "妈妈");
		// The key holds slashes, a colon and a query string, so this checks that URL-shaped keys
		// still work as cache names.
		FileCache.save(context, family, Constants.CACHE_FOLDER, "http://x/list?userId=12");
		Bitmap face = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.RED);
		FileCache.save(context, face, Constants.CACHE_FOLDER, "face");

		UserEntity loaded = (UserEntity) FileCache.load(context, Constants.CACHE_FOLDER_USER, "user");
		assertEquals("12", loaded.uid);
		assertEquals("阿明", loaded.nickname);
		// ArrayList and HashMap equals compare contents, so this passes whenever the loaded list
		// holds the same entries.
		assertEquals(family, FileCache.load(context, Constants.CACHE_FOLDER, "http://x/list?userId=12"));
		Bitmap image = (Bitmap) FileCache.load(context, Constants.CACHE_FOLDER, "face");
		// Only the 4 by 3 size is checked, not the red pixels.
		assertEquals(4, image.getWidth());
		assertEquals(3, image.getHeight());
		// A key that was never saved loads as null rather than throwing.
		assertNull(FileCache.load(context, Constants.CACHE_FOLDER_USER, "nobody"));

		// Saving null under a key that already holds a value must make that key load as null.
		FileCache.save(context, null, Constants.CACHE_FOLDER_USER, "user");
		assertNull(FileCache.load(context, Constants.CACHE_FOLDER_USER, "user"));

		// Both entries saved under CACHE_FOLDER must load as null after this call.
		FileCache.clearCacheFile(context, 3);
		assertNull(FileCache.load(context, Constants.CACHE_FOLDER, "face"));
		assertNull(FileCache.load(context, Constants.CACHE_FOLDER, "http://x/list?userId=12"));
	}
}
