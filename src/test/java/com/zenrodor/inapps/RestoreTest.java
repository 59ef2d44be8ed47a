package com.zenrodor.inapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.StandInBillingService;
import com.belberex.funtastic.AppSettings;
import com.belberex.funtastic.Main;
import com.belberex.funtastic.Settings;
import com.belberex.funtastic.Util.PacksUtils;
import com.belberex.funtastic.model.Pack;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

	/**
	 * Product IDs in these tests are this prefix followed by a pack's groupID (g1) or e0.
	 */
	public static final String PKG = "com.belberex.funtastic.";

	/** Makes the stand-in billing service bindable, empty, as the start does. */
	public static void bindStandIn() {
		// Both reset calls are static, so purchases marked in one test would otherwise carry into
		// the next.
		StandInBillingService.reset();
		PurchasingService.reset();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
				new ComponentName(RuntimeEnvironment.getApplication(), StandInBillingService.class), StandInBillingService.binder());
	}

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 20 ms, about 2 s.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	public static String sign(KeyPair keys, String data) throws Exception {
		// SHA1withRSA over the UTF-8 bytes, Base64 encoded; the e0 case shows InAppsAndroidV2
		// accepts a signature made this way.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	public static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	public static String publicKey(KeyPair keys) {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	@Before
	public void setUp() {
		bindStandIn();
	}

	private static String restore(Settings settings) throws InterruptedException {
		// Kept so the wait ends only on a new dialog; a second restore would otherwise return the
		// previous message.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The button is clicked only once billing setup reports success.
		idleUntil(() -> AppSettings.main.inAppsLib.isSetupSuccessful());
		settings.findViewById(AppSettings.getID("btrestore")).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void restoreFindsNothingOwnedOnBothStores() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertTrue(AppSettings.main.inAppsLib instanceof InAppsAndroidV2);
		assertEquals("0 purchase(s) restored.", restore(settings));

		// With this manufacturer and model, the next Main picks InAppsAmazonV2, as the assert
		// below checks.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		Robolectric.buildActivity(Main.class).setup();
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertTrue(AppSettings.main.inAppsLib instanceof InAppsAmazonV2);
		assertEquals("0 purchase(s) restored.", restore(settings));
	}

	@Test
	public void restoreTakesOnlySignedItemsAndE0MarksEveryPack() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Two packs, so e0 can be shown to mark every pack, not only one.
		AppSettings.cats = new ArrayList<Pack>();
		for (String id : new String[] { "g1", "g2" }) {
			Pack p = new Pack();
			p.groupID = id;
			AppSettings.cats.add(p);
		}
		SharedPreferences prefs = settings.getSharedPreferences("settings", 0);
		KeyPair keys = keys();
		// Replaced so verification uses the public key of the pair this test signs with.
		AppSettings.main.inAppsLib = new InAppsAndroidV2(settings, publicKey(keys));

		String g1 = "{\"productId\":\"" + PKG + "g1\"}";
		// Signed with a second, fresh key pair, so verification fails and g1 must stay unbought.
		StandInBillingService.markOwned(PKG + "g1", g1, sign(keys(), g1));
		assertTrue(restore(settings).contains("-1003:Purchase signature verification failed"));
		assertFalse(PacksUtils.isPackBuy("g1", prefs));

		// Cleared so the badly signed g1 item doesn't stay owned for the next restore.
		StandInBillingService.reset();
		String e0 = "{\"productId\":\"" + PKG + "e0\"}";
		StandInBillingService.markOwned(PKG + "e0", e0, sign(keys, e0));
		assertEquals("1 purchase(s) restored.", restore(settings));
		assertTrue(prefs.getBoolean("isAll", false));
		assertTrue(PacksUtils.isPackBuy("g1", prefs) && PacksUtils.isPackBuy("g2", prefs));
	}
}
