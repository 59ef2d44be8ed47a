/*
 * Runs an image search screen. A typed phrase is saved for autocomplete and sent to a web search
 * service on a worker thread. The JSON reply fills two parallel lists of thumbnail and full-size
 * URLs, which a grid displays. Grid cells fetch their thumbnails lazily through GetThumb, and the
 * thumbs and downloading maps stop repeat requests; a tapped cell downloads the full image with
 * GetMedia, hands it to the static listener and finishes. Layout, view, drawable and string
 * resources are all looked up by name at runtime.
 */
package com.zenrodor.imagesearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrodor.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ImageSearch extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The caller sets this before the screen opens; when it is null, a tapped image is downloaded
	 * but nothing receives it, and the screen stays open with its progress overlay showing.
	 */
	public static ImageSearchListener listener;
	/**
	 * A drawable resource id; zero means no background image is applied.
	 */
	public static int backgroundid = 0;

	private AutoCompleteDbAdapter dbHelper;

	private AutoCompleteTextView textField;
	private ImageView btSearch;
	private ProgressBar smallProgress;
	private GridView grid;
	/**
	 * Placeholder bitmap drawn in any grid cell whose thumbnail is not yet in thumbs.
	 */
	private Bitmap thumb;
	private int screenWidth, screenHeight;
	private String serverError;
	private ItemAutoTextAdapter adapter;
	

	private final String searchUrl = "http://api.searchhost.example/websearch/image_v2.1.php?";
	/**
	 * thumbnailUrls and mediaUrls are filled in the same order, so one grid position indexes both
	 * lists.
	 */
	private ArrayList<String> thumbnailUrls = new ArrayList<String>();
	private ArrayList<String> mediaUrls = new ArrayList<String>();
	private HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
	/**
	 * Keyed by thumbnail URL; only the keys are read, and they mark fetches that are in flight.
	 */
	private HashMap<String, Integer> downloading = new HashMap<String, Integer>();
	/**
	 * Counts the searches made, so a reply to one that a newer search replaced is dropped.
	 */
	private int searches = 0;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13, so older versions use the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT < 13) {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}

		int id = getResources().getIdentifier("imagesearch", "layout",
				getPackageName());
		setContentView(id);

		if (backgroundid != 0) {
			id = getResources().getIdentifier("searchback", "id",
					getPackageName());
			FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) findViewById(
					id).getLayoutParams();
			Bitmap splash = BitmapFactory.decodeResource(getResources(),
					backgroundid);
			// Keeps the splash's aspect ratio at full screen height: a 600x400 bitmap on a
			// 1280-high screen gives 1280*600/400 = 1920 wide. Multiplying before dividing avoids
			// truncating the ratio.
			params.width = screenHeight * splash.getWidth()
					/ splash.getHeight();
			params.height = screenHeight;
			findViewById(id).setLayoutParams(params);

			findViewById(id).setBackgroundResource(backgroundid);
		}

		id = getResources().getIdentifier("search_clear", "id", getPackageName());
		ImageView btClear = (ImageView) findViewById(id);

		id = getResources().getIdentifier("search_do", "id", getPackageName());
		btSearch = (ImageView) findViewById(id);

		id = getResources().getIdentifier("search_textfield", "id",
				getPackageName());
		textField = (AutoCompleteTextView) findViewById(id);

		
		id = getResources().getIdentifier("search_do_progress", "id",
				getPackageName());
		smallProgress = (ProgressBar) findViewById(id);

		id = getResources().getIdentifier("imagesearch_thumb", "drawable",
				getPackageName());
		thumb = BitmapFactory.decodeResource(getResources(), id);

		id = getResources().getIdentifier("search_gridview", "id",
				getPackageName());
		grid = (GridView) findViewById(id);

		btClear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				textField.setText("");				
			}
		});

		btSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				//hide software keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);

				doSearch();
			}
		});
		
		//set the software keyboard's done button behavior 
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//perform search when done button is tapped
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					doSearch();
				}
				// Returning false lets TextView still run its default done handling.
				return false;
			}
		});

		//set grid view's adapter and click listener
		grid.setAdapter(new MyAdapter());
		grid.setOnItemClickListener(this);
		
		//Setup the database instance
		dbHelper = new AutoCompleteDbAdapter(this);
	}
	
	@Override
	protected void onDestroy() {		
		dbHelper.close();
		// Once this is null, runQueryOnBackgroundThread returns no cursor for any filtering still
		// running after destroy.
		dbHelper = null;
		super.onDestroy();
	}

	//Release adapter Instance on Pause.
	@Override 
	protected void onPause(){
		super.onPause();
		// The autocomplete adapter is dropped here and made again in onResume.
		adapter = null;
		textField.setAdapter(adapter);
	}

	//Create a new adapter Instance whenever the activity comes back to foreground 
	@Override	
	protected void onResume(){
		super.onResume();
		// Starts with no cursor, and the adapter's filter queries dbHelper as the user types.
		adapter = new ItemAutoTextAdapter(this, null);
		textField.setAdapter(adapter);
	}
	
	// implements onItemClick
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int theid = getResources().getIdentifier("search_progress", "id", getPackageName());
		findViewById(theid).setVisibility(View.VISIBLE);

		// position indexes mediaUrls, which is filled alongside thumbnailUrls, and thumbnailUrls
		// sets the grid count.
		new GetMedia().execute(mediaUrls.get(position));
	}

	//parse the server's response
	private void parseJson(String json) {
		try {
			JSONArray all;
			// Expects SearchResponse.Image.Results to be an array; a missing level or wrong type
			// throws, and the catch reports it as no results.
			all = (JSONArray) ((JSONObject)  ((JSONObject) ((JSONObject) JSONValue.parse(json)).get("SearchResponse")).get("Image")).get("Results");

			if(all.size() == 0) {
				int stringid = getResources().getIdentifier("image_search_server_noresults", "string", getPackageName());
				doAlert(getResources().getString(stringid));
			}
			else {
				// Each result adds one entry to each list, keeping them aligned by index.
				for(int i=0;i<all.size();i++) {
					JSONObject node = (JSONObject) all.get(i);

					mediaUrls.add(((String)node.get("MediaUrl")));

					JSONObject subnode = (JSONObject) node.get("Thumbnail");
					thumbnailUrls.add(((String)subnode.get("Url")));
				}
			}
		} catch (Exception e) {
			int stringid = getResources().getIdentifier("image_search_server_noresults", "string", getPackageName());
			doAlert(getResources().getString(stringid));
		}
	}

	
	//Save the search phrase typed by the user, get search results from server and display them in a gridview
	private void doSearch() {
		// The check is not trimmed, so only a truly empty field is skipped; a field of spaces is
		// still saved, then searched as an empty term after trim.
		if(textField.getText().toString().equals(""))
		{
			return;
		}
		
		// 1. Save the new phrase in the list
		dbHelper.insertNewPhrase(textField.getText().toString());
		
		// 2. Display the progress bar
		btSearch.setVisibility(View.GONE);
		smallProgress.setVisibility(View.VISIBLE);
		int id = getResources().getIdentifier("search_progress", "id", getPackageName());
		findViewById(id).setVisibility(View.VISIBLE);

		// 3. Clear the previous search results in the grid view
		thumbnailUrls.clear();
		mediaUrls.clear();
		thumbs.clear();
		downloading.clear();
		// serverError decides whether an alert follows the request, so a message left from an
		// earlier search must be cleared.
		serverError = null;
		
		// 4. Get new results from server and display them in grid view
		final int search = ++searches;
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpParams httpParameters = new BasicHttpParams();
				// Ten seconds to connect and ten seconds of read silence; a read timeout reaches
				// the SocketTimeoutException branch, and other IO failures give the general error
				// message.
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient client = new DefaultHttpClient(httpParameters);

				String s = textField.getText().toString().trim();
				String term;

				try {
					// UTF-8 support is required of every Java platform, so the raw-text fallback
					// is not expected to run.
					term =  URLEncoder.encode(s, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					term = textField.getText().toString().trim();
				}
				
				StringBuilder sb = new  StringBuilder(100);
				sb.append(searchUrl) .append("q=") .append(term) .append("&s=0&p=80");
				
				HttpGet methodGet = new HttpGet(sb.toString());
			
				MyLog.d(sb.toString());

				methodGet.addHeader("Content-Type", "application/json");

				try {
					HttpResponse response = client.execute(methodGet);

					// Only status 200 brings results; any other status is told as a server error.
					switch (response.getStatusLine().getStatusCode()) {
					case 200:
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							// Reads the whole response body into memory as a string.
							String json = EntityUtils.toString(entity);
							if(json == null || json.equals(""))
							{
								int stringid = getResources().getIdentifier("image_search_server_noresults", "string", getPackageName());
								serverError = getResources().getString(stringid);
							}
							else
							{
								MyLog.d(json);
								// The lists are filled on the UI thread, where the grid reads them.
								final String found = json;
								runOnUiThread(new Runnable() {
									public void run() {
										// Worked case: if search 1 is slow and search 2 starts,
										// searches becomes 2, so search 1's reply fails this test
										// and never enters the lists.
										if (search == searches)
											parseJson(found);
									}
								});
							}
						} else {
							int stringid = getResources().getIdentifier("image_search_server_noresults", "string", getPackageName());
							serverError = getResources().getString(stringid);
						}
						break;
					default:
						serverError = getResources().getString(getResources().getIdentifier("image_search_server_error", "string", getPackageName()));
					}
				} catch (SocketTimeoutException e) {
					int stringid = getResources().getIdentifier("image_search_server_timeout", "string", getPackageName());
					serverError = getResources().getString(stringid);
				} catch (IOException e) {
					int stringid = getResources().getIdentifier("image_search_server_error", "string", getPackageName());
					serverError = getResources().getString(stringid);
				} finally {
					// Releases the client's connections whether the request succeeded or threw.
					client.getConnectionManager().shutdown();
				}

				//update the UI thread with some of the search results
				runOnUiThread(new Runnable() {			      
					// Reached on every path, so the search button and the indicators are always
					// restored. It is posted after the parse runnable, so on the UI queue it runs
					// once the lists are filled.
					public void run() {
						//hide progress
						btSearch.setVisibility(View.VISIBLE);
						smallProgress.setVisibility(View.GONE);
						// id still holds the search_progress overlay id looked up earlier in
						// doSearch.
						findViewById(id).setVisibility(View.GONE);
						((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
					}
				});

				//if server error, show alert
				if (serverError != null) {
					// doAlert posts to the UI thread, so calling it from this worker thread is
					// allowed.
					doAlert(serverError);
				}
			} 
		});
		thread.start();
	}

	//display alert
	private void doAlert(final String msg) {
		runOnUiThread(new Runnable() {			      
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ImageSearch.this);
				builder.setMessage(msg).setCancelable(
						false).setPositiveButton(getResources().getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								dialog.cancel();
							}
						});
				// Showing a dialog for an activity that is finishing can fail for lack of a valid
				// window, so it is skipped then.
				if (!isFinishing())
				{
					builder.create().show();
				}
			} 
		});				
	}

	// get a thumb and update it's grid item
	private class GetThumb extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			// Only a read timeout is set here, not a connect timeout.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);  

			try {
				HttpResponse response = httpClient.execute(new HttpGet(params[0]));

				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						response.getEntity());

				// decodeStream returns null when the bytes are not an image it can decode.
				final Bitmap bmp = BitmapFactory.decodeStream(
						bufHttpEntity.getContent(), null, null);

				runOnUiThread(new Runnable() {
					public void run() {
						// Stored on the UI thread, where the grid reads the maps and a new search
						// clears them. A null decode result is still stored, so that URL's cell
						// stays blank and is never fetched again.
						thumbs.put(params[0], bmp);
						downloading.remove(params[0]);
						((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();
					}
				});

				return true;
			} catch (IOException e) {
				// On IOException the URL stays in downloading, so its cell keeps the placeholder
				// and no new fetch starts until a new search clears the map.
				return false;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}		
	}

	// get a image and pass it to the callback
	private class GetMedia extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);  

			try {
				HttpResponse response = httpClient.execute(new HttpGet(
						params[0]));

				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						response.getEntity());

				Bitmap bmp = BitmapFactory.decodeStream(
						bufHttpEntity.getContent(), null, null);
				// A reply that is no image, such as a dead link's error page, fails as a lost
				// connection does.
				if (bmp == null)
					return false;
				if (listener != null) {
					// The listener is called on this background thread, before the activity
					// finishes.
					listener.onImageSearchItemSelected(bmp);
					ImageSearch.this.finish();
				}
				return true;
			} catch (IOException e) {
				return false;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		// A failed download hides the progress overlay and tells the user.
		@Override
		protected void onPostExecute(Boolean done) {
			// Only failures act here; a success has either finished the activity or, with no
			// listener, left the overlay showing.
			if (!done) {
				int id = getResources().getIdentifier("search_progress", "id", getPackageName());
				findViewById(id).setVisibility(View.GONE);
				int stringid = getResources().getIdentifier("image_search_server_error", "string", getPackageName());
				doAlert(getResources().getString(stringid));
			}
		}
	}

	// extends BaseAdapter to get the images into gridview
	public class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}

		public final int getCount() {
			// One cell per thumbnail URL; changes to the count reach the grid only after
			// notifyDataSetChanged.
			return thumbnailUrls.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageView i;

			if (convertView == null) {
				i = new ImageView(ImageSearch.this);
				i.setLayoutParams(new AbsListView.LayoutParams(
						screenWidth / 3 - 20, screenWidth / 3 - 20));
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				i = (ImageView) convertView;
			}

			// There are three cases. A cached bitmap is drawn. If a fetch is in flight, only the
			// placeholder shows. Otherwise the placeholder shows and a GetThumb starts, marked in
			// downloading at once so later getView calls for the same URL start no second fetch.
			if (!thumbs.containsKey(thumbnailUrls.get(position))) {
				i.setImageBitmap(thumb);
				i.setBackgroundColor(Color.LTGRAY);

				if (!downloading.containsKey(thumbnailUrls.get(position))) {
					new GetThumb().execute(thumbnailUrls.get(position));
					downloading.put(thumbnailUrls.get(position), 1);
				}
			} else {
				i.setImageBitmap(thumbs.get(thumbnailUrls.get(position)));
			}
			return i;
		}	
	}
	
//	A simple Cursor adapter for the AutoCompleteTextView
	private class ItemAutoTextAdapter extends CursorAdapter{ 

		public ItemAutoTextAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			// dbHelper is null after onDestroy, and returning null then leaves the dropdown with
			// no suggestions.
			if(dbHelper != null)
			{			
				// A FilterQueryProvider, when set, takes precedence over the database lookup.
				if(getFilterQueryProvider() != null)
				{
					return getFilterQueryProvider().runQuery(constraint);
				}
				return dbHelper.getMatchingPhrases( (constraint != null ? constraint.toString() : null) );
			}
			else {
				return null;
			}
		}

		@Override
		public String convertToString(Cursor cursor) {
			// Also gives the text placed into the field when a suggestion is picked.
			final int columnIndex = cursor.getColumnIndexOrThrow("phrase");
			return cursor.getString(columnIndex);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String text = convertToString(cursor);
			((TextView) view).setText(text);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			// The root of this stock layout is a TextView, which the cast in bindView relies on.
			return inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
	}
}
