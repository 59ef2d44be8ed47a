/*
 * Shows a user's photo albums in a list fetched from the Facebook Graph API, and passes row taps
 * and the back and close buttons to an OnAlbumsListener. loadAlbums sets the title, builds a
 * request through createRequest and runs it asynchronously. The callback hands a 200 response to
 * requestCompleted, which refills the shared albums list that MyAdapter reads; any other response
 * only raises an alert. loadAlbums writes to the title and message views found in onCreateView, so
 * the view must exist before it is called.
 */
package com.zenrodor.fb;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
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
import org.json.JSONObject;

public class FBAlbums extends ListFragment {
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String TOTAL = "count";
	private static final String DATE = "updated_time";

	private TextView title;
	private ProgressBar activityCircle;
	private TextView message;
	/**
	 * Static, so it holds for every instance; when false, onCreateView hides the back button.
	 */
	public static boolean useFriends = false;
	
	private OnAlbumsListener listener;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private ArrayList<Album> albums = new ArrayList<Album>();

	public interface OnAlbumsListener {
		public void onSelectionChanged(String albumID, String name);

		public void onBack();

		public void onClose();
	}

	public void setListener(OnAlbumsListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(FBMain.getIDLayout("fbalbum"),
				container, false);

		activityCircle = (ProgressBar) v.findViewById(FBMain
				.getID("activity_circle"));
		title = (TextView) v.findViewById(FBMain.getID("title"));
		message = (TextView) v.findViewById(FBMain.getID("message"));

		ImageView btBack = (ImageView) v.findViewById(FBMain.getID("back"));
		if (!useFriends) {
			btBack.setVisibility(View.GONE);
		}
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The list is emptied before the listener runs, so the invalidated list draws
					// no stale rows.
					albums.clear();
					listener.onBack();
					getListView().invalidateViews();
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Rows show the fbnoalbum drawable until a cover arrives, and loaded covers are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(FBMain.getIDDrawable("fbnoalbum"))
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		setListAdapter(new MyAdapter());
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setDivider(
				FBMain.context.getResources().getDrawable(
						FBMain.getIDDrawable("fblistdivider")));
		// Image loading keeps running during a normal scroll and pauses only while the list is
		// flung.
		getListView().setOnScrollListener(
				new PauseOnScrollListener(imageLoader, false, true));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (listener != null) {
			// The position indexes albums directly, the same list the adapter counts.
			listener.onSelectionChanged(albums.get(position).id,
					albums.get(position).name);
		}
	}

	/**
	 * Rebuilds albums from the Graph response, hides the progress circle and chooses between
	 * showing the list and the empty message.
	 */
	private void requestCompleted(Response response) {
		albums.clear();
		activityCircle.setVisibility(View.GONE);
		try {
			JSONArray jsonArr = response.getGraphObject().getInnerJSONObject()
					.getJSONArray("data");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json = jsonArr.getJSONObject(i);
				// Albums with a null count are skipped, so they never reach the list.
				if (!json.isNull(TOTAL)) {
					Album album = new Album();
					album.id = json.getString(ID);
					album.name = json.getString(NAME);
					album.total = json.getInt(TOTAL);

					String dd = json.getString(DATE);
					// Keeps only the date before the "T"; for example "2014-03-02T10:00:00+0000"
					// becomes "2014-03-02". A value without a "T" throws here and ends in the
					// catch below.
					dd = dd.substring(0, dd.indexOf("T"));

					album.date = dd;
					// The cover stays empty; getView builds each picture address from the album id
					// instead.
					album.cover = "";

					albums.add(album);
				}
			}

			// With no usable album, the message replaces the list; otherwise the list is shown and
			// the message hidden.
			if (albums.size() == 0) {
				message.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
			} else {
				message.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
			getListView().invalidateViews();

		} catch (Exception e) {
			// server error: alert the user and drop the partial list
			if (!isDetached()) {
				FBMain.doAlert(getResources().getString(
						FBMain.getIDString("FB_SERVER_ERROR")));
			}
			// Any failure while parsing leaves the list empty rather than partly filled.
			albums.clear();
		}

	}

	public void loadAlbums(String id, String name) {
		albums.clear();
		// The list drops the old rows at once, so none is left to tap while the request runs or
		// after it fails. A load from FBMain.onCreate comes before the adapter is set.
		if (getListAdapter() != null)
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		message.setVisibility(View.GONE);

		String result = "";
		// The title uses the FB_TITLE_ALBUMS_ME string when the name matches the logged-in user;
		// for any other name, that name is placed into the FB_TITLE_ALBUMS format string.
		if (name.equals(FBMain.user.getName()))
			result = getString(FBMain.getIDString("FB_TITLE_ALBUMS_ME"));
		else
			result = String.format(
					getString(FBMain.getIDString("FB_TITLE_ALBUMS")), name);
		title.setText(result);

		Request request = createRequest(id, Session.getActiveSession());
		if (request != null) {
			// set request response callback
			request.setCallback(new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					try {
						// Only a 200 response is parsed; 408 gives the timeout alert and every
						// other code the generic server-error alert.
						if (response.getConnection().getResponseCode() == 200) {
							requestCompleted(response);
						} else {
							// server error: alert and hide the progress indicator
							if (response.getConnection().getResponseCode() == 408) {
								FBMain.doAlert(getResources()
										.getString(
												FBMain.getIDString("FB_SERVER_TIMEOUT")));
							} else {
								FBMain.doAlert(getResources()
										.getString(
												FBMain.getIDString("FB_SERVER_ERROR")));
							}
							activityCircle.setVisibility(View.GONE);
						}
					} catch (IOException e) {
						// server error: alert and hide the progress indicator
						FBMain.doAlert(getResources().getString(
								FBMain.getIDString("FB_SERVER_ERROR")));
						activityCircle.setVisibility(View.GONE);
					}
				}
			});
			request.executeAsync();
			// The circle is shown after the request starts; requestCompleted or one of the error
			// branches hides it again.
			activityCircle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a Graph path request for "<userID>/albums" that asks only for the four fields parsed
	 * in requestCompleted.
	 */
	private Request createRequest(String userID, Session session) {
		Request request = Request.newGraphPathRequest(session, userID
				+ "/albums", null);

		Set<String> fields = new HashSet<String>();
		String[] requiredFields = new String[] { ID, NAME, TOTAL, DATE };
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		// The HashSet gives no fixed order, so the value is those four names joined with commas in
		// any order, such as "count,id,name,updated_time".
		parameters.putString("fields", TextUtils.join(",", fields));
		request.setParameters(parameters);

		return request;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every listener instance shares one record of which cover
		 * addresses were already shown.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only the first load of an address fades in, over 500 ms; later loads of the same
				// address set the bitmap directly.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				else
					imageView.setImageBitmap(loadedImage);
			}
		}
	}

	/**
	 * Reads the fragment's albums list directly, so its count follows every clear and refill of
	 * that list.
	 */
	public class MyAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = LayoutInflater.from(FBMain.context);
		}

		public int getCount() {
			return albums.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the Album; callers must look up albums themselves.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Album alb = albums.get(position);

			final ViewHolder holder;
			// A new row is inflated only when none is being recycled, and its views are stored in
			// a ViewHolder tag so that reused rows skip the lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(
						FBMain.getIDLayout("fbalbum_row"), null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(FBMain
						.getID("row_name"));
				holder.pic = (ImageView) convertView.findViewById(FBMain
						.getID("row_ico"));
				holder.date = (TextView) convertView.findViewById(FBMain
						.getID("row_date"));
				holder.tot = (TextView) convertView.findViewById(FBMain
						.getID("row_tot"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(alb.name);
			holder.date.setText(alb.date);
			holder.tot.setText("(" + alb.total + ")");
			// The cover address combines the album id with the active session's access token, so a
			// session must be active whenever rows are drawn.
			imageLoader.displayImage("https://graph.facebook.com/" + alb.id
					+ "/picture?access_token="
					+ Session.getActiveSession().getAccessToken(), holder.pic,
					options, animateFirstListener);

			return convertView;
		}

		class ViewHolder {
			TextView name, date, tot;
			ImageView pic;
		}
	}
}
