package com.belberex.funtastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belberex.funtastic.Util.StudioImage;
import com.belberex.funtastic.model.Pack;
import com.belberex.funtastic.stub.StubServer;
import com.zenrodor.fb.FBMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {

	/**
	 * Pack zips are named after this prefix; the stub server answers them from the cdn folder
	 * written below.
	 */
	private static final String CDN = "http://studio.example/CDN/FuntasticFace/";
	private StubServer server;
	private File cdn;
	private Studio studio;

	/**
	 * Encodes a solid square of one colour as PNG.
	 */
	private static byte[] png(int size, int color) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	/**
	 * One element entry. x and y are its anchor point, used when one element is swapped for
	 * another.
	 */
	private static String element(String name, int x, int y) {
		return "{\"elementBaseName\":\"" + name + "\",\"elementScale\":\"1\",\"elementPointX\":\"" + x + "\",\"elementPointY\":\"" + y + "\","
				+ "\"elementVersion\":\"1\"}";
	}

	// The backend serves one category, Hats, whose free pack holds a red hat and a green cap; the
	// launcher loads it, a blue photo is picked and Studio opens.
	@Before
	public void openStudio() throws Exception {
		cdn = new File(Files.createTempDirectory("stub").toFile(), "cdn");
		cdn.mkdirs();
		Files.write(new File(cdn, "elementsGroupsInfo.json").toPath(), ("{\"elementsGroupsInfo\":[{\"elementsGroupId\":\"hats\","
				+ "\"elementsGroupName\":{\"EN\":\"Hats\"},\"elementsGroupFreeUrl\":\"" + CDN + "hats_free.zip\",\"elementsGroupUrl\":\""
				+ CDN + "hats.zip\",\"elementsGroupVersion\":\"1\",\"elementPaidNum\":\"0\",\"elementsInfo\":[" + element("hat", 0, 0) + ","
				+ element("cap", 20, 10) + "]}]}").getBytes());
		// Each element comes with its picture and a thumbnail under thumbnails/tn_<name>.png.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cdn, "hats_free.zip")));
		String[] entries = { "hat.png", "thumbnails/tn_hat.png", "cap.png", "thumbnails/tn_cap.png" };
		int[] colors = { Color.RED, Color.RED, Color.GREEN, Color.GREEN };
		for (int i = 0; i < 4; i++) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(png(40, colors[i]));
		}
		zip.close();
		// The server root is the parent of cdn, so files are served under cdn/.
		server = StubServer.start(cdn.getParentFile());

		AppSettings.cats = new ArrayList<>();
		Robolectric.buildActivity(Main.class).setup();
		// Wait until Main has loaded the one category before opening Studio.
		idleUntil(() -> AppSettings.cats.size() == 1);
		AppSettings.original = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		AppSettings.original.eraseColor(Color.BLUE);
		studio = Robolectric.buildActivity(Studio.class).setup().get();
		// "hatsfree" is stored once the free pack is installed. Its value is the pack version, as
		// the newer-version test checks.
		idleUntil(() -> studio.getSharedPreferences("settings", 0).contains("hatsfree"));
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Same polling as MainTest: 200 rounds of 50 ms, with the main looper idled each round.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void idle() {
		// Advancing the clock 2 s also runs delayed posts, not only pending messages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private <T extends View> T view(String id) {
		return studio.findViewById(AppSettings.getID(id));
	}

	private void click(String id) {
		view(id).performClick();
		idle();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event in the view's own coordinates, with down time and event time
		// equal.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Two pointers with ids 0 and 1, needed for the pinch and turn gestures.
	 */
	private static void touch2(View v, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pp[1].id = 1;
		pc[0].x = x0;
		pc[0].y = y0;
		pc[1].x = x1;
		pc[1].y = y1;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	private ViewGroup layers() {
		return view("layers");
	}

	private StudioImage layer(int i) {
		return (StudioImage) layers().getChildAt(i);
	}

	private static int pixel(StudioImage si) {
		// (20,20) is the middle of the 40 px element pictures.
		return ((BitmapDrawable) si.getDrawable()).getBitmap().getPixel(20, 20);
	}

	private static int thumbPixel(View item) {
		ImageView pic = item.findViewById(AppSettings.getID("pic"));
		// (10,10) lies inside the thumbnail.
		return ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(10, 10);
	}

	private static float[] values(StudioImage si) {
		float[] f = new float[9];
		si.getImageMatrix().getValues(f);
		return f;
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String string(String name) {
		return studio.getString(AppSettings.getIDString(name));
	}

	// Opens the category and taps its first element (the hat).
	private void addHat() {
		ViewGroup cats = view("scrollbar2");
		cats.getChildAt(0).performClick();
		idle();
		tap(view("scrollbar3"), 10, 10);
	}

	// the adjustment buttons take the ids 1 (brightness) to 5 (transparency) in Studio
	private void adjust(int button, int progress, String end) {
		studio.findViewById(button).performClick();
		idle();
		((SeekBar) view("seek")).setProgress(progress);
		click(end);
	}

	/**
	 * Counts pixels that are clearly red and not blue, so the hat is told apart from the blue
	 * photo after brightening and JPEG saving.
	 */
	private static int redPixels(Bitmap b) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (Color.red(b.getPixel(x, y)) > 200 && Color.blue(b.getPixel(x, y)) < 100)
					n++;
		return n;
	}

	@Test
	public void addsAnElementOfTheDownloadedFreePack() throws Exception {
		// Pack folders are named v<version>_<group>free. Elements are stored under their base name
		// without .png, in a form BitmapFactory cannot decode directly.
		File pack = new File(AppSettings.dataRoot, "v1_hatsfree");
		assertTrue(new File(pack, "hat").exists());
		assertFalse(new File(pack, "hat.png").exists());
		assertNull(BitmapFactory.decodeFile(new File(pack, "hat").getPath()));

		ViewGroup cats = view("scrollbar2");
		assertEquals(View.VISIBLE, cats.getVisibility());
		assertEquals(1, cats.getChildCount());
		ViewGroup cat = (ViewGroup) cats.getChildAt(0);
		// The category label is shown upper-cased.
		assertEquals("HATS", ((TextView) cat.getChildAt(1)).getText().toString());
		// its pack is in: no longer shown as downloading
		assertEquals(View.GONE, cat.findViewById(AppSettings.getID("progress")).getVisibility());

		cat.performClick();
		idle();
		ViewGroup elements = view("scrollbar3");
		assertEquals(View.VISIBLE, elements.getVisibility());
		assertEquals(3, elements.getChildCount()); // hat, cap, and the button to buy the category
		View cap = elements.getChildAt(1);
		assertEquals(Color.GREEN, thumbPixel(cap));

		// Tap coordinates are in the strip's own space, so 10 px past the cap's left edge hits the
		// cap.
		tap(elements, cap.getLeft() + 10, 10);
		assertEquals(1, layers().getChildCount());
		assertEquals(Color.GREEN, pixel(layer(0)));
		assertEquals(View.GONE, elements.getVisibility());
		assertEquals(View.VISIBLE, view("scrolltopmain").getVisibility());
	}

	@Test
	public void editsTheLayers() {
		addHat();
		StudioImage hat = layer(0);
		View touch = view("touchmaster");
		RectF r = hat.getImageRect();
		touch(touch, MotionEvent.ACTION_DOWN, r.left + 5, r.top + 5);
		touch(touch, MotionEvent.ACTION_MOVE, r.left + 35, r.top + 15);
		touch(touch, MotionEvent.ACTION_UP, r.left + 35, r.top + 15);
		idle();
		// A drag of 30 by 10 moves the layer by the same amount.
		assertEquals(r.left + 30, hat.getImageRect().left, 0.5);
		assertEquals(r.top + 10, hat.getImageRect().top, 0.5);

		click("btsettings");
		assertEquals(View.VISIBLE, view("scrolltopsettings").getVisibility());
		adjust(1, 100, "btcancel");
		assertEquals(Color.RED, pixel(hat));
		// Cancel leaves the picture and its colour filter untouched.
		assertNull(hat.getColorFilter());
		// OK with the slider untouched changes nothing
		adjust(2, 50, "btok");
		assertEquals(Color.RED, pixel(hat));
		// a translucent pixel is adjusted, not blended over itself
		Bitmap picture = ((BitmapDrawable) hat.getDrawable()).getBitmap();
		picture.setPixel(0, 0, Color.argb(128, 40, 40, 200));
		adjust(1, 100, "btok");
		// Brightness 100 adds 50 per channel, clamped: red (255,0,0) becomes (255,50,50).
		assertEquals(Color.rgb(255, 50, 50), pixel(hat));
		int halo = picture.getPixel(0, 0);
		assertEquals(128, Color.alpha(halo));
		// The translucent pixel keeps alpha 128, and its red goes from 40 to 90. The +50 applies
		// to the colour itself, not to a premultiplied value.
		assertEquals(90, Color.red(halo), 1);
		adjust(5, 100, "btok");
		// Transparency at 100 sets the image alpha to 100.
		assertEquals(100, hat.getImageAlpha());

		// touching the layer brings back the main edit bar
		r = hat.getImageRect();
		tap(touch, r.left + 5, r.top + 5);
		assertEquals(View.VISIBLE, view("scrolltopmain").getVisibility());
		click("btfliph");
		// A horizontal flip sets the matrix's x scale to -1 and mirrors the layer in place, so its
		// rect is unchanged.
		assertEquals(-1, values(hat)[Matrix.MSCALE_X], 0.001);
		assertEquals(r, hat.getImageRect());
		click("btduplicate");
		assertEquals(2, layers().getChildCount());
		// The duplicate goes on top and becomes current, with the original's adjustments and
		// position.
		assertEquals(1, studio.currentLayer);
		assertEquals(Color.rgb(255, 50, 50), pixel(layer(1)));
		assertEquals(r.left + 30, layer(1).getImageRect().left, 0.5);

		// a touch where only the first layer is picks it
		tap(touch, r.left + 5, r.top + 5);
		assertEquals(0, studio.currentLayer);
		click("btmoveup");
		assertEquals(hat, layer(1));
		click("btmovedown");
		assertEquals(hat, layer(0));

		// an added element is the one edited next
		click("btadd");
		addHat();
		// A newly added element goes on top, index 2, and is selected.
		assertEquals(2, studio.currentLayer);
		click("btswap");
		ViewGroup swap = view("scrolltopswap");
		assertEquals(2, swap.getChildCount());
		r = layer(2).getImageRect();
		tap(swap, swap.getChildAt(1).getLeft() + 10, 10);
		assertEquals(Color.GREEN, pixel(layer(2)));
		// the cap's anchor (20,10) takes the place of the hat's (0,0)
		assertEquals(r.left - 20 * r.width() / 40, layer(2).getImageRect().left, 0.5);
		assertEquals(r.top - 10 * r.width() / 40, layer(2).getImageRect().top, 0.5);
		// a moved layer keeps its own picture
		click("btmovedown");
		assertEquals(Color.GREEN, pixel(layer(1)));
		click("btduplicate");
		assertEquals(Color.GREEN, pixel(layer(3)));

		click("bttrash");
		assertEquals(string("DELETE"), message());
		confirm();
		assertEquals(3, layers().getChildCount());
		// Deleting the top layer (index 3) makes the new top, index 2, current.
		assertEquals(2, studio.currentLayer);

		// locked, a drag moves the photo and every layer together
		StudioImage base = view("base"), copy = layer(2);
		click("btlock");
		assertEquals(View.VISIBLE, view("btunlock").getVisibility());
		float bx = values(base)[Matrix.MTRANS_X], cx = values(copy)[Matrix.MTRANS_X];
		touch(touch, MotionEvent.ACTION_DOWN, 10, 100);
		touch(touch, MotionEvent.ACTION_MOVE, 40, 100);
		// Locked, the 30 px drag moves the photo and the layer by the same translation.
		assertEquals(bx + 30, values(base)[Matrix.MTRANS_X], 0.5);
		assertEquals(cx + 30, values(copy)[Matrix.MTRANS_X], 0.5);
		touch(touch, MotionEvent.ACTION_UP, 40, 100);
		idle();
		click("btunlock");
		assertEquals(View.GONE, view("btunlock").getVisibility());

		// two fingers: spreading them doubles the size, turning them rotates
		r = copy.getImageRect();
		float x = r.centerX(), y = r.centerY();
		touch(touch, MotionEvent.ACTION_DOWN, x - 20, y);
		touch2(touch, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y);
		touch2(touch, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
		// The finger spread doubles from 40 to 80 px, so the 40 px layer becomes 80 wide.
		assertEquals(80, copy.getImageRect().width(), 0.5);
		touch2(touch, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
		// Turning the fingers 90° at scale 2 leaves x scale 0 and x skew ±2.
		assertEquals(0, values(copy)[Matrix.MSCALE_X], 0.01);
		assertEquals(2, Math.abs(values(copy)[Matrix.MSKEW_X]), 0.01);
		// a new spread on the turned layer keeps its centre in place
		touch2(touch, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 40, x, y + 40);
		touch(touch, MotionEvent.ACTION_UP, x, y - 40);
		r = copy.getImageRect();
		touch(touch, MotionEvent.ACTION_DOWN, x, y - 20);
		touch2(touch, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 20, x, y + 20);
		touch2(touch, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
		// The new pinch scales around the layer's centre, so the centre stays put.
		assertEquals(r.centerX(), copy.getImageRect().centerX(), 0.5);
		assertEquals(r.centerY(), copy.getImageRect().centerY(), 0.5);
	}

	@Test
	public void fetchesTheFreePackOfANewerVersion() throws Exception {
		AppSettings.cats.get(0).version = 2;
		Studio again = Robolectric.buildActivity(Studio.class).setup().get();
		// Waits until the stored version of the free pack becomes 2.
		idleUntil(() -> again.getSharedPreferences("settings", 0).getInt("hatsfree", 0) == 2);
		// The newer version is installed in its own v2 folder.
		assertTrue(new File(AppSettings.dataRoot, "v2_hatsfree/hat").exists());
	}

	@Test
	public void aFailedPackDownloadIsNotStoredAsInstalled() throws Exception {
		SharedPreferences prefs = studio.getSharedPreferences("settings", 0);
		// HATS is owned, but the server holds no paid pack of it
		AppSettings.cats.get(0).isPurchased = true;
		((ViewGroup) view("scrollbar2")).getChildAt(0).performClick();
		idle();
		((ViewGroup) view("scrollbar3")).getChildAt(2).performClick();
		confirm();
		// nor a free pack of GONE, and BAD's is cut short; CAPS, fetched after them, tells when all are over
		Pack hats = AppSettings.cats.get(0), gone = new Pack(), bad = new Pack(), caps = new Pack();
		gone.groupID = "gone";
		gone.freeUrl = CDN + "gone_free.zip";
		bad.groupID = "bad";
		bad.freeUrl = CDN + "bad_free.zip";
		// BAD's zip is the hats zip cut to 100 bytes, so its download ends broken.
		Files.write(new File(cdn, "bad_free.zip").toPath(), Arrays.copyOf(Files.readAllBytes(new File(cdn, "hats_free.zip").toPath()), 100));
		caps.groupID = "caps";
		caps.freeUrl = hats.freeUrl;
		for (Pack p : new Pack[] { gone, bad, caps }) {
			p.displayName = p.groupID;
			p.version = 1;
			AppSettings.cats.add(p);
			AppSettings.catsHash.put(p.groupID, p);
		}
		Robolectric.buildActivity(Studio.class).setup();
		idleUntil(() -> prefs.contains("capsfree"));
		// Neither the paid pack nor any broken or missing free pack is recorded as installed.
		assertFalse(prefs.contains("hats"));
		assertFalse(prefs.contains("gonefree"));
		assertFalse(prefs.contains("badfree"));
		// a later start fetches the free pack again
		gone.freeUrl = hats.freeUrl;
		Robolectric.buildActivity(Studio.class).setup();
		idleUntil(() -> prefs.getInt("gonefree", 0) == 1);
	}

	@Test
	public void swapOffersTheSelectedLayersCategory() throws Exception {
		// a second category, CAPS, lists the same pack's elements the other way round
		Pack hats = AppSettings.cats.get(0), caps = new Pack();
		caps.groupID = "caps";
		caps.displayName = "Caps";
		caps.version = 1;
		// CAPS shares the hats zip, so its free pack downloads.
		caps.freeUrl = hats.freeUrl;
		caps.info.add(hats.info.get(1));
		caps.info.add(hats.info.get(0));
		AppSettings.cats.add(caps);
		AppSettings.catsHash.put("caps", caps);
		studio = Robolectric.buildActivity(Studio.class).setup().get();
		idleUntil(() -> studio.getSharedPreferences("settings", 0).contains("capsfree"));
		idle();
		addHat();
		// CAPS opened, then closed by a touch beside the layer, nothing added
		click("btadd");
		((ViewGroup) view("scrollbar2")).getChildAt(1).performClick();
		idle();
		RectF r = layer(0).getImageRect();
		tap(view("touchmaster"), r.right + 20, r.bottom + 20);
		click("btswap");
		ViewGroup swap = view("scrolltopswap");
		tap(swap, swap.getChildAt(1).getLeft() + 10, 10);
		// the second of HATS is the cap
		assertEquals(Color.GREEN, pixel(layer(0)));
	}

	@Test
	public void sharesTheFinalImageAndLeaves() throws Exception {
		addHat();
		click("btsettings");
		adjust(1, 80, "btok");
		// the 40 px hat over the photo shown at this zoom covers this much of it
		float side = 40 / ((StudioImage) view("base")).getZoom(), area = side * side;
		click("btshare");
		assertEquals(View.VISIBLE, view("sharebar").getVisibility());
		assertEquals(area, redPixels(AppSettings.original), side * 4);

		click("btsave");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(string("SAVED"), message());
		// with no external storage mounted, Studio saves to its files folder
		File[] saved = studio.getFilesDir().listFiles((d, n) -> n.startsWith("funtastic"));
		assertEquals(1, saved.length);
		assertEquals(area, redPixels(BitmapFactory.decodeFile(saved[0].getPath())), side * 4);

		ShadowActivity shadow = shadowOf(studio);
		click("txt_email");
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(string("FUNTASTIC_FACE_CREATION"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
		click("btshareopt");
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The image is shared as JPEG.
		assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		click("txt_facebook");
		Intent fb = shadow.getNextStartedActivity();
		assertEquals(FBMain.class.getName(), fb.getComponent().getClassName());
		assertEquals("post", fb.getStringExtra("op"));
		assertEquals(AppSettings.original, FBMain.photoToUpload);

		click("txt_twitter");
		Intent twitter = shadow.getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), twitter.getComponent().getClassName());
		TwitterActivity ta = Robolectric.buildActivity(TwitterActivity.class, twitter).setup().get();
		Intent tweet = shadowOf(ta).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getPackage());
		Bitmap sent = BitmapFactory.decodeFile(((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(area, redPixels(sent), side * 4);
		assertTrue(ta.isFinishing());
		// without the Twitter app
		shadowOf(ta.getApplication()).checkActivities(true);
		ta = Robolectric.buildActivity(TwitterActivity.class, twitter).setup().get();
		assertEquals(string("ERROR"), ShadowToast.getTextOfLatestToast());
		assertTrue(ta.isFinishing());

		studio.onBackPressed();
		assertEquals(string("NEW_CREATION_CONFIRM"), message());
		// The negative button keeps Studio open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(studio.isFinishing());
		click("btexit");
		assertEquals(string("NEW_CREATION_CONFIRM"), message());
		confirm();
		assertTrue(studio.isFinishing());
	}
}
