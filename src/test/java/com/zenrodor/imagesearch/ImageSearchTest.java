package com.zenrodor.imagesearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.belberex.funtastic.AppSettings;
import com.belberex.funtastic.Main;
import com.belberex.funtastic.R;
import com.belberex.funtastic.Studio;
import com.belberex.funtastic.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	private Main main;

	@Before
	public void setUp() throws Exception {
		// The server serves the temporary root, so these files are fetched under images/; the
		// tests expect "cat" to match both cat_ files and "dog" one.
		File images = tmp.newFolder("images");
		// Sizes matter: 240 and 300 exceed the 130 px thumbnail limit and come back as 130, dog's
		// 100 stays 100, and the red 300 px image is checked at full size in Studio.
		image(new File(images, "cat_black.png"), 240, 160, Color.BLACK);
		image(new File(images, "cat_red.png"), 300, 200, Color.RED);
		image(new File(images, "dog.png"), 100, 100, Color.WHITE);
		server = StubServer.start(tmp.getRoot());
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * server stays null when setUp threw before starting it.
	 */
	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private static void image(File f, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	// Waits up to 15 s, longer than the app's 10 s socket timeout.
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Both real sleep and looper idling are needed: the fetch runs on another thread in real
		// time, while its result is posted to the paused main looper.
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Checked once more so a timeout fails here, not later with a misleading value.
		assertTrue(done.getAsBoolean());
	}

	// Opens the search from the launcher's button, as a user does.
	private ImageSearch open() {
		main.findViewById(R.id.btsearch).performClick();
		// The intent Main started is replayed into a new ImageSearch, so whatever Main put in it
		// reaches the search.
		return Robolectric.buildActivity(ImageSearch.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static void search(ImageSearch s, String phrase) {
		// Cleared so the waits that follow see only a dialog raised after this search.
		ShadowAlertDialog.reset();
		((AutoCompleteTextView) s.findViewById(R.id.search_textfield)).setText(phrase);
		s.findViewById(R.id.search_do).performClick();
	}

	private static int thumbWidth(GridView grid, int i) {
		ImageView v = (ImageView) grid.getChildAt(i);
		// -1 while the cell isn't laid out, so a wait keeps polling instead of throwing.
		return v == null ? -1 : ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void searchShowsThumbsAndTapOpensStudioWithFullImage() throws Exception {
		ImageSearch s = open();
		search(s, "cat");
		GridView grid = (GridView) s.findViewById(R.id.search_gridview);
		// The server's thumbnails are at most 130 px; the placeholder shown until then is 16.
		waitFor(() -> grid.getAdapter().getCount() == 2 && thumbWidth(grid, 0) == 130 && thumbWidth(grid, 1) == 130);
		// A dead link is told, and the search stays open.
		new File(tmp.getRoot(), "images/cat_black.png").delete();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(s.isFinishing());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent studio = shadowOf(main).getNextStartedActivity();
		assertEquals(Studio.class.getName(), studio.getComponent().getClassName());
		// Width 300, not 130, shows the full image was fetched, not the thumbnail.
		assertEquals(300, AppSettings.original.getWidth());
		assertEquals(Color.RED, AppSettings.original.getPixel(5, 5));
		assertTrue(s.isFinishing());

		// The phrase is suggested as the user types on the next visit.
		ImageSearch next = open();
		AutoCompleteTextView field = (AutoCompleteTextView) next.findViewById(R.id.search_textfield);
		field.setText("c");
		// The drop-down needs window focus, which a test window lacks: its list is checked.
		waitFor(() -> field.getAdapter().getCount() == 1);
		CursorAdapter a = (CursorAdapter) field.getAdapter();
		// The suggestion row converts back to the stored phrase.
		assertEquals("cat", a.convertToString((Cursor) a.getItem(0)).toString());
	}

	@Test
	public void noResultsAndServerDownAreTold() throws Exception {
		ImageSearch s = open();
		GridView grid = (GridView) s.findViewById(R.id.search_gridview);
		search(s, "zebra");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(s.getString(R.string.image_search_server_noresults),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A reply reaches the grid's lists only on the UI thread (not run during the sleep), and
		// one that a newer search overtook mixes none of its results in.
		search(s, "cat");
		Thread.sleep(1000);
		assertEquals(0, grid.getAdapter().getCount());
		search(s, "dog");
		waitFor(() -> grid.getAdapter().getCount() == 1 && thumbWidth(grid, 0) == 100);
		// Count 2, not 3: a new search replaces the dog result instead of adding to it.
		search(s, "cat");
		// The thumbnails are in before the server goes down, so no fetch of them is left hanging.
		waitFor(() -> grid.getAdapter().getCount() == 2 && thumbWidth(grid, 0) == 130 && thumbWidth(grid, 1) == 130);
		server.stop();
		// A tapped image that can't be fetched is told, and the overlay goes.
		ShadowAlertDialog.reset();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(s.getString(R.string.image_search_server_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The progress overlay must be hidden again after a failed fetch.
		assertEquals(View.GONE, s.findViewById(R.id.search_progress).getVisibility());
		search(s, "dog");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(s.getString(R.string.image_search_server_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed search also empties the grid of the earlier cat results.
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void phrasesAreKeptOnceAndMatchedByPrefix() {
		AutoCompleteDbAdapter db = new AutoCompleteDbAdapter(main);
		for (String p : new String[] { "cat", "Cat", "cats", "dog" })
			db.insertNewPhrase(p);
		// "cat" and "Cat" are kept once, so "ca" matches 2 (cat, cats); "at" matches 0 since only
		// prefixes count; null gives all 3 phrases.
		assertEquals(2, db.getMatchingPhrases("ca").getCount());
		assertEquals(0, db.getMatchingPhrases("at").getCount());
		assertEquals(3, db.getMatchingPhrases(null).getCount());
		db.close();
	}
}
