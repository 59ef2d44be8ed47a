package com.belberex.funtastic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Shares the creation (AppSettings.original) with the Twitter app, then closes.
 */
public class TwitterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Every share overwrites the same twitter.jpg, written as JPEG at quality 100.
			File f = new File(AppSettings.dataRoot, "twitter.jpg");
			OutputStream fOut = new FileOutputStream(f);
			AppSettings.original.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.close();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			// Only the Twitter app may take the intent; without it startActivity throws, and that
			// ends in the ERROR toast.
			intent.setPackage("com.twitter.android");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(AppSettings.getIDString("ERROR")), Toast.LENGTH_SHORT).show();
		}

		// Closes in every case.
		finish();
	}
}
