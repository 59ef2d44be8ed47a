package com.zenrodor.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the image DATA column through the content resolver.
 */
public class RealPathNew implements RealPath {

	public String getRealPathFromURI(Uri contentUri, Activity act) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Only the first row is read. getColumnIndexOrThrow throws IllegalArgumentException when
		// the provider has no DATA column, and the returned path can be null.
		Cursor cursor = act.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}
}
