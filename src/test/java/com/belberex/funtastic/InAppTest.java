package com.belberex.funtastic;

import static com.zenrodor.inapps.RestoreTest.PKG;
import static com.zenrodor.inapps.RestoreTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.belberex.funtastic.Util.PacksUtils;
import com.belberex.funtastic.model.Pack;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.RestoreTest;

import java.security.KeyPair;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {

	@Before
	public void setUp() {
		// Each test starts with the billing binding RestoreTest sets up; the signature test
		// replaces it with Checkout.
		RestoreTest.bindStandIn();
	}

	// Opens InApp as Studio's "more" button does, for a category not bought.
	private static InApp open() throws InterruptedException {
		// InApp needs the store setup finished before it can ask for prices and offer buying.
		idleUntil(() -> AppSettings.main.inAppsLib.isSetupSuccessful());
		Pack hats = new Pack();
		hats.groupID = "g1";
		hats.displayName = "Hats";
		AppSettings.cats = new ArrayList<Pack>();
		AppSettings.cats.add(hats);
		// The "cat" extra is an index into AppSettings.cats, so 0 picks the Hats pack added above.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, RuntimeEnvironment.getApplication(), InApp.class).putExtra("cat", 0);
		InApp inApp = Robolectric.buildActivity(InApp.class, intent).setup().get();
		assertEquals("Hats", text(inApp, "txtcat"));
		// The buy button turns on only after the store's answer is handled on the main looper.
		idleUntil(() -> inApp.findViewById(AppSettings.getID("btbuycat")).isEnabled());
		return inApp;
	}

	private static String text(Activity a, String id) {
		return ((TextView) a.findViewById(AppSettings.getID(id))).getText().toString();
	}

	/**
	 * Compares with the alert shown before the action, so a dialog left over from an earlier step
	 * is not taken for the new one.
	 */
	private static String alertAfter(Runnable action) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A failed buy must leave InApp open, return no OK result and leave g1 unmarked in the
	 * "settings" preferences.
	 */
	private static void buyEndsUnpaid(String message) throws InterruptedException {
		InApp inApp = open();
		assertEquals("0,99 €", text(inApp, "txtpricecat"));
		assertEquals(message, alertAfter(() -> inApp.findViewById(AppSettings.getID("btbuycat")).performClick()));
		assertFalse(inApp.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(inApp).getResultCode());
		assertFalse(PacksUtils.isPackBuy("g1", inApp.getSharedPreferences("settings", 0)));
	}

	@Test
	public void buyingACategoryEndsUnpaidWithItsAlertOnBothStores() throws Exception {
		StandInBillingService.giveProduct(PKG + "g1", "0,99 €");
		Robolectric.buildActivity(Main.class).setup();
		// Google store first: the buy is refused with response 4, and the alert carries that code.
		buyEndsUnpaid("Unable to buy item (response: 4:Item unavailable)");

		// Main is built again after the device reports itself as a Kindle, so the next InApp goes
		// through the Amazon store.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		PurchasingService.giveProduct(PKG + "g1", "0,99 €");
		PurchasingService.giveProduct(PKG + "e0", "4,99 €");
		Robolectric.buildActivity(Main.class).setup();
		buyEndsUnpaid("The purchase could not be completed.");
		// an item the store already holds: its error has no message of its own
		PurchasingService.markOwned(PKG + "g1");
		buyEndsUnpaid("The purchase could not be completed.");
	}

	// A store that answers a buy with its checkout page; the test plays that page's answer.
	static class Checkout extends IInAppBillingService.Stub {
		/**
		 * Response 0 tells the library that billing is supported, so setup succeeds.
		 */
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		/**
		 * No product details are returned; this test needs only the buy flow, not prices.
		 */
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			Bundle b = new Bundle();
			b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return b;
		}

		/**
		 * The pending intent is never run; the test answers as the checkout page would, through
		 * callOnActivityResult with request code 10001.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle b = new Bundle();
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("checkout"), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		/**
		 * Nothing is owned. Both lists are present and empty, so the purchase query at setup finds
		 * no item.
		 */
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return b;
		}
	}

	@Test
	public void aPurchaseCompletesOnlyWithDataSignedByTheKey() throws Exception {
		// Binding the billing intent to Checkout replaces the service bound in setUp for this test
		// only.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
				new ComponentName("com.android.vending", "Checkout"), new Checkout());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		KeyPair keys = RestoreTest.keys();
		// The library gets only this pair's public key, so only data signed by its private key can
		// complete a purchase.
		main.inAppsLib = new InAppsAndroidV2(main, RestoreTest.publicKey(keys));
		InApp inApp = open();
		Runnable buyAll = () -> inApp.findViewById(AppSettings.getID("btbuyall")).performClick();
		String data = "{\"productId\":\"" + PKG + "e0\"}";

		buyAll.run();
		// A result with no data intent gives -1002, and InApp shows it as an alert.
		assertEquals("Null data in IAB result (response: -1002:Bad response received)",
				alertAfter(() -> shadowOf(inApp).callOnActivityResult(10001, Activity.RESULT_OK, null)));

		buyAll.run();
		// A second keys() call gives another pair. Data signed with it fails the check with -1003,
		// and InApp stays open.
		Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", RestoreTest.sign(RestoreTest.keys(), data));
		assertTrue(alertAfter(() -> shadowOf(inApp).callOnActivityResult(10001, Activity.RESULT_OK, forged)).contains("-1003"));
		assertFalse(inApp.isFinishing());

		buyAll.run();
		shadowOf(inApp).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", RestoreTest.sign(keys, data)));
		// Signed with the key the library holds, the purchase finishes InApp with OK and the item
		// id without the PKG prefix.
		assertTrue(inApp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(inApp).getResultCode());
		assertEquals("e0", shadowOf(inApp).getResultIntent().getStringExtra("item"));
	}
}
