package com.belberex.funtastic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.belberex.funtastic.Util.PacksUtils;
import com.belberex.funtastic.core.ServerListener;
import com.belberex.funtastic.core.ServerManager;
import com.belberex.funtastic.model.Pack;
import com.zenrodor.fb.FBMain;
import com.zenrodor.imagesearch.ImageSearch;
import com.zenrodor.imagesearch.ImageSearchListener;
import com.zenrodor.inapps.InAppsAmazonV2;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.InAppsInterface;
import com.zenrodor.util.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Launcher: sets AppSettings up, loads the categories and offers the photo sources; a picked
 * photo opens Studio.
 */
public class Main extends Activity implements ServerListener {

	public InAppsInterface inAppsLib;

	private static final int PICK_IMAGE = 1;

	private ServerManager serverManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.main = this;
		AppSettings.context = getApplicationContext();
		AppSettings.dataRoot = getFilesDir();
		AppSettings.isKindle = MiscUtils.isKindleFire();
		// A smallest width of 600 dp or more counts as a tablet.
		AppSettings.isTab = MiscUtils.getSmallestWidth(this) >= 600;
		AppSettings.fontFutura = Typeface.createFromAsset(getAssets(), "fonts/Futura.ttf");
		// If the package cannot be found, appVersion keeps its initial value.
		try {
			AppSettings.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Each value equals its key; only membership is looked at.
		for (String lang : new String[] { "EN", "BR", "DE", "ES", "FR", "IT" })
			AppSettings.validLangs.put(lang, lang);

		// The key is made once and kept, so packs encrypted on an earlier run still decrypt
		// (a seeded SHA1PRNG does not give the same key twice on every provider).
		String key = getPrefs().getString("packKey", null);
		if (key == null) {
			// generateKey leaves the key in MiscUtils.mailFinger, which is then stored; NO_WRAP is
			// used both when writing and when reading, so the string decodes back to the same
			// bytes.
			MiscUtils.generateKey(getPackageName().getBytes());
			getPrefs().edit().putString("packKey", Base64.encodeToString(MiscUtils.mailFinger, Base64.NO_WRAP)).commit();
		} else {
			MiscUtils.mailFinger = Base64.decode(key, Base64.NO_WRAP);
		}
		FBMain.initImageLoader(getApplicationContext());

		// Amazon billing on Kindle Fire, Google Play billing everywhere else.
		if (AppSettings.isKindle)
			inAppsLib = new InAppsAmazonV2(this);
		else
			inAppsLib = new InAppsAndroidV2(this, "YOUR_BASE64_PUBLIC_KEY");

		setContentView(AppSettings.getIDLayout("main"));

		findViewById(AppSettings.getID("btgallery")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE);
			}
		});
		findViewById(AppSettings.getID("btsearch")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is static and replaced on every tap, so only the latest search
				// hands its photo to this activity.
				ImageSearch.listener = new ImageSearchListener() {
					@Override
					public void onImageSearchItemSelected(Bitmap bmp) {
						openStudio(bmp);
					}
				};
				startActivity(new Intent(Main.this, ImageSearch.class));
			}
		});
		findViewById(AppSettings.getID("btfacebook")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FBMain.setFBListener(new FBMain.OnFBListener() {
					@Override
					public void onPhotoSelected(Bitmap photo) {
						openStudio(photo);
					}
				});
				Intent intent = new Intent(Main.this, FBMain.class);
				intent.putExtra("op", "get");
				startActivity(intent);
			}
		});
		findViewById(AppSettings.getID("btsettings")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, Settings.class));
			}
		});

		// The last groups file is shown at once; the server's current one replaces it.
		if (new File(getFilesDir(), "groups.json").exists())
			PacksUtils.parseGroupsJson(getPrefs());
		// Runs even when no groups file exists yet; the list may then be empty until the server
		// answers.
		showCats();
		serverManager = new ServerManager();
		serverManager.registerListener(this);
		// The answer arrives in ServerEvent, which posts its view update to the UI thread.
		serverManager.doGetJSONCats();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("settings", MODE_PRIVATE);
	}

	private void showCats() {
		StringBuilder sb = new StringBuilder();
		for (Pack pack : AppSettings.cats)
			sb.append(pack.displayName).append('\n');
		((TextView) findViewById(AppSettings.getID("cats"))).setText(sb.toString().trim());
	}

	@Override
	public void ServerEvent(ServerManager.QueueEntry entry) {
		// Only the categories answer is handled. An error, a timeout or an empty result leaves
		// both the stored file and the shown list as they were.
		if (entry.method != ServerManager.GET_JSONCATS)
			return;
		if (entry.response.equals(ServerManager.ERROR) || entry.response.equals(ServerManager.TIMEOUT)
				|| entry.response.equals(ServerManager.NORESULTS))
			return;
		try {
			// The new answer is written before it is parsed, so the next start shows it at once. A
			// failed write returns before parsing, so the old list stays.
			FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), "groups.json"));
			fos.write(entry.response.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Parsing runs on the calling thread; only the view update is moved to the UI thread.
		PacksUtils.parseGroupsJson(getPrefs());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showCats();
			}
		});
	}

	@Override
	protected void onDestroy() {
		serverManager.stop();
		super.onDestroy();
	}

	// Studio edits a mutable copy of the picked photo.
	private void openStudio(final Bitmap bmp) {
		// The photo sources can call back from other threads, so starting Studio is posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed decode gives null, and then nothing opens.
				if (bmp == null)
					return;
				AppSettings.original = bmp.isMutable() ? bmp : MiscUtils.convertToMutable(bmp, AppSettings.dataRoot);
				startActivity(new Intent(Main.this, Studio.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null)
			return;
		// A URI with no readable file path is ignored.
		String path = MiscUtils.getRealPathFromURI(data.getData(), this);
		if (path == null)
			return;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// inSampleSize scales the decode down; for example, 4 gives a quarter of the width and
		// height, a sixteenth of the pixels.
		o.inSampleSize = MiscUtils.loadPrescaledBitmapSize(path, 0);
		openStudio(BitmapFactory.decodeFile(path, o));
	}
}
