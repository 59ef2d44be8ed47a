/*
 * Shows one owner's photos from the Facebook Graph API in a grid and reports which photo the user
 * taps. loadPhotos sends an asynchronous request to the owner's photos path. On an HTTP 200 reply,
 * requestCompleted parses the entries into photos and refreshes MyAdapter; any other reply alerts
 * and hides the spinner. loadPhotos uses views bound in onCreateView, and the grid is bound to the
 * adapter in onStart.
 */
package com.zenrodor.fb;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBPhotos extends Fragment {
	/**
	 * Host callbacks; onSelectionChanged receives the tapped photo's urlS, the value of its source
	 * field.
	 */
	public interface OnPhotosListener {
		void onBack();

		void onClose();

		void onSelectionChanged(String url);
	}

	private OnPhotosListener listener;

	public void setListener(OnPhotosListener listener) {
		this.listener = listener;
	}

	/**
	 * Field names both requested in the fields parameter and read from each entry of the reply.
	 */
	private static final String ID = "id";
	private static final String PICTURE = "picture";
	private static final String SOURCE = "source";
	private static final String DATE = "created_time";

	private ProgressBar activityCircle;
	private TextView title;
	private GridView gridView;
	private MyAdapter myAdapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ArrayList<Photo> photos = new ArrayList<Photo>();
	private Request pending;
	/**
	 * Column count, 3 or 5, chosen in onCreateView and used by MyAdapter to size cells.
	 */
	private int numCols = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(FBMain.getIDDrawable("fbnophoto"))
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		myAdapter = new MyAdapter();
	}

	/**
	 * Needs title and activityCircle from onCreateView. The title is set even when no request can
	 * be built, in which case nothing else happens.
	 */
	public void loadPhotos(String ownerID, String name) {
		title.setText(name);

		final Request r = Request.newGraphPathRequest(Session.getActiveSession(),
				ownerID + "/photos", null);
		if (r != null) {
			Set<String> fields = new HashSet<String>();
			String[] requiredFields = new String[] { ID, PICTURE, SOURCE, DATE };
			fields.addAll(Arrays.asList(requiredFields));

			Bundle parameters = r.getParameters();
			parameters.putString("fields", TextUtils.join(",", fields));
			r.setParameters(parameters);

			pending = r;
			r.setCallback(new Request.Callback() {
				public void onCompleted(Response response) {
					// A reply to a request that a newer load has replaced is dropped, so an earlier
					// owner's photos never replace the current owner's.
					if (r != pending)
						return;
					try {
						// A 408 gets the timeout message and any other non-200 code the generic
						// error; either way the spinner is hidden and the current photos stay.
						if (response.getConnection().getResponseCode() != 200) {
							if (response.getConnection().getResponseCode() == 408)
								FBMain.doAlert(getResources().getString(
										FBMain.getIDString("FB_SERVER_TIMEOUT")));
							else
								FBMain.doAlert(getResources().getString(
										FBMain.getIDString("FB_SERVER_ERROR")));
							activityCircle.setVisibility(View.GONE);
						} else {
							requestCompleted(response);
						}
					} catch (IOException e) {
						FBMain.doAlert(getResources().getString(
								FBMain.getIDString("FB_SERVER_ERROR")));
						activityCircle.setVisibility(View.GONE);
					}
				}
			});
			r.executeAsync();
			// The spinner is hidden by the callback of whichever request is still pending when it
			// replies.
			activityCircle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the list with the reply's data array. Each entry must carry all four fields, or
	 * getString throws JSONException, which alerts and leaves the grid empty. The date keeps only
	 * the part before T, so text shaped like YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD.
	 */
	private void requestCompleted(Response response) {
		photos.clear();
		activityCircle.setVisibility(View.GONE);

		try {
			JSONObject list = response.getGraphObject().getInnerJSONObject();

			JSONArray jsonArr = list.getJSONArray("data");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json = jsonArr.getJSONObject(i);

				Photo photo = new Photo();

				photo.id = json.getString(ID);
				photo.urlS = json.getString(SOURCE);
				photo.urlN = json.getString(PICTURE);
				String dd = json.getString(DATE);
				dd = dd.substring(0, dd.indexOf("T"));
				photo.date = dd;
				photos.add(photo);
			}

		} catch (JSONException e) {
			FBMain.doAlert(getResources().getString(
					FBMain.getIDString("FB_SERVER_ERROR")));
			photos.clear();
		}
		myAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The grid is looked up here rather than in onCreateView; MyAdapter reads gridView for its
		// width, so getView relies on this having run.
		gridView = (GridView) getView().findViewById(FBMain.getID("gridview"));
		gridView.setAdapter(myAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (listener != null) {
					// Positions map straight onto photos, since getCount is photos.size().
					listener.onSelectionChanged(photos.get(position).urlS);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(FBMain.getIDLayout("fbphotos"), container,
				false);

		// A layout variant that contains the FBLARGER view gets 5 columns, any other 3.
		View isTab = v.findViewById(FBMain.getID("FBLARGER"));
		if (isTab != null) {
			numCols = 5;
		} else {
			numCols = 3;
		}

		activityCircle = (ProgressBar) v.findViewById(FBMain
				.getID("activity_circle"));
		title = (TextView) v.findViewById(FBMain.getID("title"));

		ImageView btBack = (ImageView) v.findViewById(FBMain.getID("back"));
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// Emptying the list and notifying the adapter clears the grid before the next
					// load; nothing happens without a listener.
					photos.clear();
					listener.onBack();
					myAdapter.notifyDataSetChanged();
				}
			}
		});

		Button btClose = (Button) v.findViewById(FBMain.getID("close"));
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClose();
			}
		});
		return v;
	}

	/**
	 * Fades in a URI's bitmap over 500 ms the first time it finishes loading; later loads of the
	 * same URI set the bitmap directly. The static list is shared by every adapter of this class.
	 */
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
		}
	}

	public class MyAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private int width;

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Photo p = photos.get(position);
			// Cell width is computed on the first getView and then kept, with 5 dp gaps between
			// columns taken from the grid width. E.g. 3 columns, density 2, grid 720 px: mm = 2 ×
			// 10 = 20, width = (720 − 20) / 3 = 233 px.
			if (width == 0) {
				int mm = (int) ((numCols - 1) * (5 * getResources()
						.getDisplayMetrics().density));
				width = (gridView.getWidth() - mm) / numCols;
			}
			ImageView i;
			if (convertView == null) {
				i = new ImageView(FBMain.context);
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
				i.setLayoutParams(new AbsListView.LayoutParams(width, width));
			} else {
				i = (ImageView) convertView;
			}
			// Cells load the picture URL (urlN); a tap passes urlS instead.
			imageLoader.displayImage(p.urlN, i, options, animateFirstListener);
			return i;
		}
	}
}
