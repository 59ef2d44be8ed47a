/*
 * Shows one photo from a URL in a larger view and hands its bitmap to the listener when the user
 * chooses it. loadPhoto shows the spinner, clears the old image and starts an ImageLoader load.
 * The static listener class fades in first-seen URIs and hides the spinner when loading completes
 * or fails. It needs onCreate and onCreateView to have run first, for options and the views.
 */
package com.zenrodor.fb;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FBPreview extends Fragment {

	public interface OnPreviewListener {
		void onBack();

		void onClose();

		void onSelect(Bitmap img);
	}

	private OnPreviewListener listener;

	public void setListener(OnPreviewListener listener) {
		this.listener = listener;
	}

	/**
	 * Static so the static nested listener can reach it; each onCreateView replaces it with that
	 * view's spinner.
	 */
	private static ProgressBar activityCircle;
	private ImageView imageView;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(FBMain.getIDLayout("fbpreview"), container,
				false);

		activityCircle = (ProgressBar) v.findViewById(FBMain
				.getID("activity_circle"));
		imageView = (ImageView) v.findViewById(FBMain.getID("preview"));

		ImageView btChoose = (ImageView) v.findViewById(FBMain.getID("choose"));
		btChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to select while the image is still loading
				Drawable drawable = imageView.getDrawable();
				if (listener != null && drawable instanceof BitmapDrawable) {
					listener.onSelect(((BitmapDrawable) drawable)
							.getBitmap());
				}
			}
		});

		ImageView btBack = (ImageView) v.findViewById(FBMain.getID("back"));
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBack();
				}
			}
		});

		Button btClose = (Button) v.findViewById(FBMain.getID("close"));
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClose();
				}
			}
		});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No loading placeholder, so the view stays empty while the photo loads.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	public void loadPhoto(String urlS) {
		activityCircle.setVisibility(View.VISIBLE);
		// Dropping the old drawable keeps the previous photo from showing, or being chosen, while
		// the next one loads.
		imageView.setImageDrawable(null);
		// A new listener per call, but its displayedImages list is static, so the fade-in happens
		// once per URI across calls; FBPhotos keeps a separate list.
		imageLoader.displayImage(urlS, imageView, options,
				new AnimateFirstDisplayListener());
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				} else {
					imageView.setImageBitmap(loadedImage);
				}
			}
			// Hidden even when loadedImage is null.
			activityCircle.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// A load that fails hides the spinner too. A cancelled one leaves it: the loader cancels
			// a load when a newer one for the same view takes over, and that one hides it.
			activityCircle.setVisibility(View.GONE);
		}
	}
}
