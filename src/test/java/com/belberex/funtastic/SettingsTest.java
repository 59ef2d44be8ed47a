package com.belberex.funtastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.belberex.funtastic.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	private Main main;
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		// The server is rooted in the temporary folder; sent mail is appended to outbox.txt there.
		server = StubServer.start(tmp.getRoot());
		// isKindle is static, so it is reset to start every test with Play Store links.
		AppSettings.isKindle = false;
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	// Opens Settings from the launcher's button, as a user does.
	private void open() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Settings is opened with the intent Main starts, as happens when the user taps the
		// button.
		main.findViewById(R.id.btsettings).performClick();
		settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private String send(String name, String email, String message) throws Exception {
		// Cleared so the latest dialog read below belongs to this send.
		ShadowAlertDialog.reset();
		((EditText) settings.findViewById(R.id.editname)).setText(name);
		((EditText) settings.findViewById(R.id.editemail)).setText(email);
		((EditText) settings.findViewById(R.id.editmessage)).setText(message);
		settings.findViewById(R.id.btsend).performClick();
		// The progress box is an AlertDialog too: wait for the result alert after it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Up to 300 rounds of 20 ms sleep. Each round also moves the looper clock 20 ms, so delayed
	 * posts run as well as the background send.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// A plain idle() would not run messages posted with a delay.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	private String text(int id) {
		return ((EditText) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void feedbackMailLandsInOutboxAndClearsTheForm() throws Exception {
		open();
		File outbox = new File(tmp.getRoot(), "outbox.txt");
		assertEquals(settings.getString(R.string.MAIL_SENT), send("Ann", "ann.lee@example.com", "Nice app"));
		assertEquals("", text(R.id.editname));
		assertEquals("", text(R.id.editemail));
		assertEquals("", text(R.id.editmessage));
		// A second mail in the same visit goes through the same server thread; & = + and non-ASCII
		// arrive intact.
		assertEquals(settings.getString(R.string.MAIL_SENT), send("Zoë & Jürgen", "bob@example.org", "1+1=2 & 2+2=4"));
		String mail = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
		// Each mail is appended as "From: name <email>", a Subject with the app version, a blank
		// line, then the message.
		assertTrue(mail, mail.startsWith("From: Ann <ann.lee@example.com>\nSubject: FuntasticFace Android feedback V"
				+ AppSettings.appVersion + "\n\nNice app\n"));
		assertTrue(mail, mail.contains("From: Zoë & Jürgen <bob@example.org>\nSubject: FuntasticFace Android feedback V"
				+ AppSettings.appVersion + "\n\n1+1=2 & 2+2=4\n"));
	}

	@Test
	public void formIsCheckedBeforeAnythingIsSent() throws Exception {
		open();
		assertEquals(settings.getString(R.string.ALL_FIELDS_REQUIRED), send("Ann", "ann@example.com", ""));
		assertEquals(settings.getString(R.string.ALL_FIELDS_REQUIRED), send("", "ann@example.com", "Hi"));
		// No dot in the domain, a space, and a one-letter ending are each refused.
		for (String bad : new String[] { "ann@example", "ann example@x.com", "ann@example.c" })
			assertEquals(bad, settings.getString(R.string.INVALID_EMAIL), send("Ann", bad, "Hi"));
		// Refused forms never reach the server, so no outbox file is written.
		assertFalse(new File(tmp.getRoot(), "outbox.txt").exists());
		// Checked lower-cased, so capitals pass.
		assertEquals(settings.getString(R.string.MAIL_SENT), send("Ann", "Ann@Example.COM", "Hi"));
	}

	@Test
	public void serverDownGivesErrorAndKeepsTheForm() throws Exception {
		open();
		// With the server stopped before the send, the request fails. The form is not cleared, so
		// the user can retry.
		server.stop();
		assertEquals(settings.getString(R.string.ERROR_SENDING_MAIL), send("Ann", "ann@example.com", "Hi"));
		assertEquals("Hi", text(R.id.editmessage));
	}

	private String tap(int id) {
		settings.findViewById(id).performClick();
		// Returns null when the tap started no activity.
		Intent i = shadowOf(settings).getNextStartedActivity();
		return i == null ? null : i.getDataString();
	}

	@Test
	public void appLinksPickStorePageByCountryAndKindle() throws Exception {
		// Qualifiers are set before open so the activities see the German locale.
		RuntimeEnvironment.setQualifiers("de-rDE");
		open();
		assertEquals("market://details?id=com.belberex.bedtime.de", tap(R.id.btbedtime));
		// The Bible table has no German pack.
		assertEquals("market://details?id=com.belberex.bible.en", tap(R.id.btbible));
		assertEquals("market://details?id=com.belberex.faceinhole", tap(R.id.btfih));
		// Switched while Settings is open: links read the flag at tap time.
		AppSettings.isKindle = true;
		// For the Kindle, store links go to Amazon's web address, and bedtime takes the English
		// kindle pack.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.bedtime.en.kindle", tap(R.id.btbedtime));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.chibi", tap(R.id.btchibi));
		assertEquals("http://www.amazon.com/gp/product/B00DP30MNO", tap(R.id.btbebops));
	}

	@Test
	public void withoutStoreAppLinksOpenTheWebPage() throws Exception {
		// The pt-rBR locale picks the .br packs.
		RuntimeEnvironment.setQualifiers("pt-rBR");
		open();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[] pages = { "com.belberex.bedtime.br", "com.belberex.bible.br", "com.belberex.faceinhole", "com.belberex.chibi",
				"com.belberex.bebops" };
		for (String p : pages) {
			ResolveInfo browser = new ResolveInfo();
			browser.activityInfo = new android.content.pm.ActivityInfo();
			browser.activityInfo.packageName = "browser";
			browser.activityInfo.name = "Browser";
			shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + p)), browser);
		}
		int[] buttons = { R.id.btbedtime, R.id.btbible, R.id.btfih, R.id.btchibi, R.id.btbebops };
		for (int i = 0; i < buttons.length; i++)
			assertEquals("https://play.google.com/store/apps/details?id=" + pages[i], tap(buttons[i]));
	}
}
