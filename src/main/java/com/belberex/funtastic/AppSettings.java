package com.belberex.funtastic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.belberex.funtastic.model.Pack;
import com.zenrodor.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * State shared by the screens; Main fills it in at start.
 */
public class AppSettings {

	/**
	 * Set by Main.onCreate; the getID helpers below read it, so they only work after Main has
	 * started.
	 */
	public static Context context;
	public static Main main;
	public static File dataRoot;
	public static Bitmap original;

	public static boolean isKindle;
	public static boolean isTab;
	public static Typeface fontFutura;
	public static String appVersion = "";

	public static boolean useAds = true;
	public static String interstitial = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	/**
	 * Category packs in display order; Main lists them as they stand here, and InApp takes its
	 * "cat" extra as an index into this list.
	 */
	public static ArrayList<Pack> cats = new ArrayList<Pack>();
	public static HashMap<String, Pack> catsHash = new HashMap<String, Pack>();

	// Language keys of groups.json whose names may be shown; others fall back to "EN".
	public static HashMap<String, String> validLangs = new HashMap<String, String>();

	/**
	 * Looks a resource up by name at run time in this package; the result is 0 when no resource of
	 * that name and type exists.
	 */
	private static int getIdentifier(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getID(String name) {
		return getIdentifier(name, "id");
	}

	public static int getIDLayout(String name) {
		return getIdentifier(name, "layout");
	}

	public static int getIDString(String name) {
		return getIdentifier(name, "string");
	}

	public static int getIDDrawable(String name) {
		return getIdentifier(name, "drawable");
	}

	public static int getIDAnim(String name) {
		return getIdentifier(name, "anim");
	}

	// No analytics service is bundled: the event is only logged.
	public static void sendAnalyticsEvent(Context ctx, String category, String action, String label) {
		MyLog.d(MyLog.logName, "Analytics " + category + "/" + action + "/" + label);
	}
}
