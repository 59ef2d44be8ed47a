package com.belberex.funtastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import com.belberex.funtastic.Util.PacksUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StudioAdsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppSettings.context = app;
		// Studio opens on AppSettings.original, so it must exist before the activity is built.
		AppSettings.original = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		AppSettings.cats = new ArrayList<>();
		AppSettings.useAds = true;
	}

	@After
	public void tearDown() {
		// isKindle is static; reset so the Kindle test does not leak into the next one.
		AppSettings.isKindle = false;
	}

	// Leaves Studio by its back button and confirmation; gives the ad services asked, in order.
	private List<String> leaveStudio() {
		// Logs are cleared so only ad requests from this visit are counted.
		ShadowLog.clear();
		ActivityController<Studio> controller = Robolectric.buildActivity(Studio.class).setup();
		controller.get().findViewById(AppSettings.getID("btback")).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		// The whole teardown runs so any ad request made while leaving is logged before counting.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// The Ads and AmazonAds log tags mark requests to each ad service.
		return ShadowLog.getLogs().stream().map(l -> l.tag).filter(t -> t.equals("Ads") || t.equals("AmazonAds"))
				.collect(Collectors.toList());
	}

	@Test
	public void leavingWithNothingBoughtOnAKindleAsksAmazonThenAdMob() {
		AppSettings.isKindle = true;
		assertEquals(List.of("AmazonAds", "Ads"), leaveStudio());
	}

	@Test
	public void elsewhereOnlyAdMobIsAskedAndWithAPackBoughtNoAd() {
		assertEquals(List.of("Ads"), leaveStudio());
		// Buying any pack removes the ad on leaving.
		PacksUtils.setPackIsBuy("hats", app.getSharedPreferences("settings", Context.MODE_PRIVATE));
		assertEquals(List.of(), leaveStudio());
	}
}
