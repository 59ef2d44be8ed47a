package com.belberex.funtastic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.belberex.funtastic.Util.PacksUtils;
import com.belberex.funtastic.stub.StubServer;
import com.zenrodor.util.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Builds one elementsGroupsInfo entry. The names argument is the inside of the name object,
	 * e.g. "EN":"Hats". Each group has one paid element.
	 */
	static String group(String id, String names) {
		return "{\"elementsGroupId\":\"" + id + "\",\"elementsGroupName\":{" + names + "},"
				+ "\"elementsGroupFreeUrl\":\"\",\"elementsGroupUrl\":\"\",\"elementsGroupVersion\":\"1\","
				+ "\"elementPaidNum\":\"1\",\"elementsInfo\":[{\"elementBaseName\":\"a\",\"elementScale\":\"1\","
				+ "\"elementPointX\":\"0\",\"elementPointY\":\"0\",\"elementVersion\":\"1\"}]}";
	}

	static String groups(String... groups) {
		return "{\"elementsGroupsInfo\":[" + String.join(",", groups) + "]}";
	}

	private StubServer server;
	/**
	 * Saved when the test is built and restored in tearDown, since tests change the JVM default
	 * locale.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		Locale.setDefault(locale);
	}

	/**
	 * Polls up to 200 times with a 50 ms sleep, about 10 s. Background work needs real time, and
	 * its results need the main looper idled. Fails the test if the condition never holds.
	 */
	static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void startLoadsTheServersCategoriesInOrder() throws Exception {
		File data = Files.createTempDirectory("stub").toFile();
		File cdn = new File(data, "cdn");
		cdn.mkdirs();
		Files.write(new File(cdn, "elementsGroupsInfo.json").toPath(),
				groups(group("g2", "\"EN\":\"Hats\""), group("g1", "\"EN\":\"Glasses\"")).getBytes());
		server = StubServer.start(data);
		// AppSettings.cats is static; it is reset so categories from earlier tests do not count.
		AppSettings.cats = new java.util.ArrayList<>();

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView cats = (TextView) main.findViewById(AppSettings.getID("cats"));
		idleUntil(() -> cats.getText().length() > 0);

		// The order follows the file, not the ids: g2 comes before g1.
		assertEquals("Hats\nGlasses", cats.getText().toString());
		assertEquals("g2", AppSettings.cats.get(0).groupID);
		assertEquals("Glasses", AppSettings.catsHash.get("g1").displayName);
		// The downloaded list is cached as groups.json in the files folder.
		assertTrue(new File(main.getFilesDir(), "groups.json").exists());
	}

	@Test
	public void thePackKeyIsTheSameOnTheNextStart() {
		Robolectric.buildActivity(Main.class).setup();
		// Cloned so a refill of the same array on the next start cannot make the comparison pass
		// trivially.
		byte[] key = MiscUtils.mailFinger.clone();
		Robolectric.buildActivity(Main.class).setup();
		assertArrayEquals(key, MiscUtils.mailFinger);
	}

	private void parse(String json) throws Exception {
		// parseGroupsJson reads groups.json from the files folder, so the file is written there
		// first.
		FileOutputStream fos = new FileOutputStream(new File(AppSettings.context.getFilesDir(), "groups.json"));
		fos.write(json.getBytes("UTF-8"));
		fos.close();
		PacksUtils.parseGroupsJson(AppSettings.context.getSharedPreferences("settings", 0));
	}

	@Test
	public void groupNamesFollowTheLanguageOnlyWhenItIsValid() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		String json = groups(group("g1", "\"EN\":\"Hats\",\"BR\":\"Chap&eacute;us\",\"JA\":\"Boshi\""));

		Locale.setDefault(new Locale("pt"));
		// A Portuguese locale selects the BR name, and its HTML entity is decoded.
		parse(json);
		assertEquals("Chapéus", AppSettings.cats.get(0).displayName);

		Locale.setDefault(Locale.JAPANESE);
		// A JA entry exists but is not taken for Japanese; the EN name is used instead.
		parse(json);
		assertEquals("Hats", AppSettings.cats.get(0).displayName);
	}

	@Test
	public void aBrokenGroupsFileKeepsThePreviousCategories() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		parse(groups(group("g1", "\"EN\":\"Hats\"")));

		// The second group lacks its fields, so the whole file is rejected; g2 is not added
		// either.
		parse(groups(group("g2", "\"EN\":\"Caps\""), "{\"elementsGroupId\":\"g3\"}"));
		assertEquals(1, AppSettings.cats.size());
		assertEquals("Hats", AppSettings.cats.get(0).displayName);
	}

	/**
	 * Answers every query with one row whose DATA column is the photo's path. That column is what
	 * the image path lookup reads.
	 */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPhotoPickedFromTheGalleryOpensStudio() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// A photo 2400 wide is expected back 1200 wide, so the picked image is scaled down on
		// load.
		Bitmap bmp = Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream fos = new FileOutputStream(photo);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		Gallery.path = photo.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(AppSettings.getID("btgallery")).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(AppSettings.original);
		assertTrue(AppSettings.original.isMutable());
		assertEquals(1200, AppSettings.original.getWidth());
		assertEquals(Color.RED, AppSettings.original.getPixel(10, 10));
		assertEquals(Studio.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
