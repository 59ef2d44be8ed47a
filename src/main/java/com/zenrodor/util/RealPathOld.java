package com.zenrodor.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the image DATA column through the activity's managed query (before API 11).
 */
public class RealPathOld implements RealPath {

	@SuppressWarnings("deprecation")
	public String getRealPathFromURI(Uri contentUri, Activity act) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Only the first row is read. managedQuery hands the cursor to the activity to manage, so
		// it is not closed here.
		Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
}
