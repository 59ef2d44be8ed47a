package com.zenrodor.util;

import android.app.Activity;
import android.net.Uri;

public interface RealPath {
	public String getRealPathFromURI(Uri contentUri, Activity act);
}
