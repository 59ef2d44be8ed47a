package com.zenrodor.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.funtastic.AppSettings;
import com.belberex.funtastic.Main;
import com.belberex.funtastic.Studio;
import com.belberex.funtastic.stub.StubServer;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in server's TLS (SunJSSE) fails with Conscrypt installed
public class FBMainTest {
	StubServer server;
	ActivityController<FBMain> fb;

	/** A copy of the stand-in server's data (the Graph part), so uploads stay out of the tree. */
	public static File graphData() throws Exception {
		// Each call makes a fresh temporary copy, so files the server writes never touch
		// stubs/data.
		File data = Files.createTempDirectory("stub").toFile();
		Path src = Paths.get("stubs/data/graph"), dst = data.toPath().resolve("graph");
		try (Stream<Path> s = Files.walk(src)) {
			// Files.walk lists a directory before its contents, so each folder is copied (created)
			// before the files in it. The root maps onto dst itself.
			for (Path p : (Iterable<Path>) s::iterator) Files.copy(p, dst.resolve(src.relativize(p).toString()));
		}
		return data;
	}

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of 30 ms, about 9 s. Results posted to the main looper only run when it
		// is idled here.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if the condition still does not hold when the rounds run out.
		assertTrue(done.getAsBoolean());
	}

	static String text(View v, String id) {
		return ((TextView) v.findViewById(FBMain.getID(id))).getText().toString();
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is also an AlertDialog. It is skipped so only message alerts count, and
		// null means no alert yet.
		return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static String str(String name) {
		return FBMain.context.getString(FBMain.getIDString(name));
	}

	/** Starts FBMain with the launcher's or Studio's intent and logs in. */
	FBMain login(Intent intent) {
		fb = Robolectric.buildActivity(FBMain.class, intent).setup();
		FBMain a = fb.get();
		a.findViewById(FBMain.getID("btLogin")).performClick();
		return a;
	}

	View frag(FBMain a, String id) {
		return a.getSupportFragmentManager().findFragmentById(FBMain.getID(id)).getView();
	}

	boolean isHidden(FBMain a, String id) {
		return a.getSupportFragmentManager().findFragmentById(FBMain.getID(id)).isHidden();
	}

	/** The launcher's set-up of the image loader, for a fresh application. */
	public static void initImageLoader() {
		// ImageLoader is a process-wide singleton. Destroying it first lets each test set it up
		// for the current application.
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
		FBMain.initImageLoader(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() {
		initImageLoader();
	}

	@After
	public void tearDown() {
		if (fb != null) fb.pause().stop().destroy();
		if (Session.getActiveSession() != null) Session.getActiveSession().close();
		FBMain.user = null;
		if (server != null) server.stop();
	}

	@Test
	public void launcherPicksAlbumPhotoAndStudioOpensWithIt() throws Exception {
		server = StubServer.start(graphData());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(AppSettings.getID("btfacebook")).performClick();
		// The launcher's own intent is used, so FBMain gets exactly the extras the launcher sets.
		FBMain a = login(shadowOf(main).getNextStartedActivity());

		ListView albums = (ListView) frag(a, "falbums").findViewById(android.R.id.list);
		idleUntil(() -> albums.getAdapter().getCount() == 1);
		assertEquals("Ana Lima", text(a.getWindow().getDecorView(), "me_name"));
		assertEquals(str("FB_TITLE_ALBUMS_ME"), text(frag(a, "falbums"), "title"));
		View row = albums.getAdapter().getView(0, null, albums);
		assertEquals("Holidays", text(row, "row_name"));
		// "(2)" matches the two photos the album holds.
		assertEquals("(2)", text(row, "row_tot"));

		albums.performItemClick(row, 0, 0);
		GridView grid = (GridView) frag(a, "fphotos").findViewById(FBMain.getID("gridview"));
		idleUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Holidays", text(frag(a, "fphotos"), "title"));

		// back on the preview returns to the photos; the first photo (beach) is chosen
		grid.performItemClick(null, 1, 1);
		frag(a, "fpreview").findViewById(FBMain.getID("back")).performClick();
		assertTrue(isHidden(a, "fpreview"));
		assertFalse(isHidden(a, "fphotos"));
		grid.performItemClick(null, 0, 0);
		// choose does nothing while the photo loads
		View choose = frag(a, "fpreview").findViewById(FBMain.getID("choose"));
		choose.performClick();
		assertFalse(a.isFinishing());
		ImageView preview = (ImageView) frag(a, "fpreview").findViewById(FBMain.getID("preview"));
		idleUntil(() -> preview.getDrawable() instanceof BitmapDrawable);
		choose.performClick();
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

		assertEquals(Studio.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Bitmap beach = BitmapFactory.decodeFile("stubs/data/graph/photos/a100/beach.png");
		// The picture handed to Studio keeps beach.png's full width and its pixels.
		assertEquals(beach.getWidth(), AppSettings.original.getWidth());
		assertEquals(beach.getPixel(10, 10), AppSettings.original.getPixel(10, 10));
		assertTrue(a.isFinishing());

		// a second visit shows the user's albums again without a login click
		main.findViewById(AppSettings.getID("btfacebook")).performClick();
		// No login click this time: the session from the first visit is reused.
		FBMain again = Robolectric.buildActivity(FBMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView albumsAgain = (ListView) frag(again, "falbums").findViewById(android.R.id.list);
		idleUntil(() -> albumsAgain.getAdapter().getCount() == 1);
	}

	@Test
	public void failedLoadsLeaveNoOldRowsNorSpinner() throws Exception {
		File data = graphData();
		server = StubServer.start(data);
		FBMain a = login(new Intent(RuntimeEnvironment.getApplication(), FBMain.class).putExtra("op", "get"));
		ListView albums = (ListView) frag(a, "falbums").findViewById(android.R.id.list);
		idleUntil(() -> albums.getAdapter().getCount() == 1);
		albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
		GridView grid = (GridView) frag(a, "fphotos").findViewById(FBMain.getID("gridview"));
		idleUntil(() -> grid.getAdapter().getCount() == 2);

		// the preview of a photo gone from the server drops its spinner
		new File(data, "graph/photos/a100/beach.png").delete();
		grid.performItemClick(null, 0, 0);
		View spinner = frag(a, "fpreview").findViewById(FBMain.getID("activity_circle"));
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// The spinner shows right after the click and must go once the missing photo fails to
		// load.
		idleUntil(() -> spinner.getVisibility() == View.GONE);

		// a new album load drops the old rows at once, and its failure brings none back
		((FBAlbums) a.getSupportFragmentManager().findFragmentById(FBMain.getID("falbums"))).loadAlbums("999", "Nobody");
		// This is checked before any idling, so the old rows must be cleared synchronously by
		// loadAlbums.
		assertEquals(0, albums.getCount());
		idleUntil(() -> alert() != null);
		assertEquals(0, albums.getCount());
	}

	@Test
	public void graphErrorShowsServerErrorAndLoggedOutBar() throws Exception {
		File data = graphData();
		// With an empty users file, login must end in the server-error alert, the logged-out bar
		// and hidden albums.
		Files.write(new File(data, "graph/users.txt").toPath(), new byte[0]);
		server = StubServer.start(data);
		FBMain a = login(new Intent(RuntimeEnvironment.getApplication(), FBMain.class).putExtra("op", "get"));
		idleUntil(() -> alert() != null);
		assertEquals(str("FB_SERVER_ERROR"), alert());
		assertEquals(View.VISIBLE, a.findViewById(FBMain.getID("how")).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(FBMain.getID("btLogin")).getVisibility());
		assertTrue(isHidden(a, "falbums"));
	}

	@Test
	public void studioPostsFinishedPictureThenLogoutHidesPanel() throws Exception {
		File data = graphData();
		server = StubServer.start(data);
		Robolectric.buildActivity(Main.class).setup();
		// Studio works on AppSettings.original, so the picture is set before it starts.
		AppSettings.original = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		AppSettings.original.eraseColor(Color.BLUE);
		Studio studio = Robolectric.buildActivity(Studio.class).setup().get();
		studio.findViewById(AppSettings.getID("btshare")).performClick();
		studio.findViewById(AppSettings.getID("txt_facebook")).performClick();
		FBMain a = login(shadowOf(studio).getNextStartedActivity());

		View panel = a.findViewById(FBMain.getID("layout_post"));
		idleUntil(() -> panel.getVisibility() == View.VISIBLE);
		a.findViewById(FBMain.getID("bt_post")).performClick();
		idleUntil(() -> alert() != null);
		assertEquals(str("FB_POST_SUCCESS"), alert());

		// Each post leaves one .png upload in the temporary copy, with a .txt of its fields beside
		// it.
		File[] up = new File(data, "graph/uploads").listFiles((d, n) -> n.endsWith(".png"));
		assertEquals(1, up.length);
		Bitmap posted = BitmapFactory.decodeFile(up[0].getPath());
		// A height of 300 shows the picture is posted at full size.
		assertEquals(300, posted.getHeight());
		assertEquals(AppSettings.original.getPixel(5, 5), posted.getPixel(5, 5));
		String txt = new String(Files.readAllBytes(new File(up[0].getPath().replace(".png", ".txt")).toPath()), "UTF-8");
		// Passing txt as the message shows the recorded fields if the check fails.
		assertTrue(txt, txt.contains("target=100/photos") && txt.contains("caption=" + str("FB_POST_MESSAGE")));

		a.findViewById(FBMain.getID("btLogout")).performClick();
		// Checked without idling, so logout must hide the panel at once.
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(FBMain.getID("btLogin")).getVisibility());
	}

	@Test
	public void failedUploadShowsPostFail() throws Exception {
		server = StubServer.start(graphData());
		// The static is cleared in case an earlier test left a picture in it.
		FBMain.photoToUpload = null;
		FBMain a = login(new Intent(RuntimeEnvironment.getApplication(), FBMain.class).putExtra("op", "post"));
		idleUntil(() -> a.findViewById(FBMain.getID("layout_post")).getVisibility() == View.VISIBLE);
		// with no picture to post, the post fails at once and the progress dialog goes
		a.findViewById(FBMain.getID("bt_post")).performClick();
		// Checked without idling: with no picture, the failure alert appears at once.
		assertEquals(str("FB_POST_FAIL"), alert());
		// No progress dialog may still be showing after the failure.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
		FBMain.photoToUpload = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// With the server stopped, the post now fails on the network instead.
		server.stop();
		a.findViewById(FBMain.getID("bt_post")).performClick();
		idleUntil(() -> alert() != null);
		assertEquals(str("FB_POST_FAIL"), alert());
	}
}
