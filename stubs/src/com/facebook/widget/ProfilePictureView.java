// Stand-in for the Facebook SDK 3 com.facebook.widget.ProfilePictureView: shows the profile picture
// of a Graph user id, fetched from https://graph.facebook.com/<id>/picture; no id shows nothing.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ProfilePictureView extends ImageView {
	private String profileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(final String profileId) {
		this.profileId = profileId;
		// A null id shows nothing here; the SDK shows its blank silhouette.
		setImageBitmap(null);
		if (profileId == null) return;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try (InputStream in = new URL("https://graph.facebook.com/" + profileId + "/picture").openStream()) {
					final Bitmap picture = BitmapFactory.decodeStream(in);
					main.post(new Runnable() {
						public void run() {
							if (profileId.equals(ProfilePictureView.this.profileId)) setImageBitmap(picture);
						}
					});
				} catch (Exception e) {
					// no picture: the view stays empty
				}
			}
		}.start();
	}
}
