/*
 * Shows the signed-in user's friends as an alphabetically sectioned list, with a profile picture
 * for each, and reports which friend was tapped. loadFriends sends an asynchronous Graph API
 * request for id and name. On an HTTP 200 reply, requestCompleted fills the shared friends list
 * and then builds a new MyAdapter. The adapter groups those friends under first-letter headers
 * once, at construction. Row positions are worked out by walking the sorted section keys and
 * adding one header row plus the friend count per section. Images are loaded through the shared
 * ImageLoader, and AnimateFirstDisplayListener fades in each picture URI only the first time it
 * appears.
 */
package com.zenrodor.fb;

import android.graphics.Bitmap;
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
import android.widget.SectionIndexer;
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
import java.net.HttpURLConnection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriends extends ListFragment {
	/**
	 * The loader's singleton is used, so its memory and disc caches are shared with any other code
	 * that calls getInstance.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private OnSelectionChangedListener listener;
	private DisplayImageOptions options;
	private ProgressBar activityCircle;
	
	private static final String ID = "id";
	private static final String NAME = "name";
	private MyAdapter myAdapter;
	
	public void setSelectionChangedListener(OnSelectionChangedListener l) {
		listener = l;
	}

	/**
	 * The current user, followed by the friends from the last successful response, in response
	 * order; the adapter reads this list only when it is constructed.
	 */
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	/**
	 * Becomes true once onCreateView has built the view, so requestCompleted only touches
	 * getListView after a list view exists.
	 */
	private boolean isReady = false;
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name through FBMain rather than through generated
        // constants.
        View v = inflater.inflate (FBMain.getIDLayout("fbfriend"), container, false);
        activityCircle = (ProgressBar) v.findViewById(FBMain.getID("activity_circle"));
        
        Button btClose = (Button) v.findViewById(FBMain.getID("close"));
        btClose.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClose();
			}
		});
        
        isReady = true;
        
        return v;
    }

	@Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows a placeholder drawable until a picture arrives and keeps loaded pictures in both
        // memory and disc cache; the fade-in is left to AnimateFirstDisplayListener.
        options = new DisplayImageOptions.Builder()
	     	.showStubImage(FBMain.getIDDrawable("fbnofriend"))
			.cacheInMemory()
			.cacheOnDisc()
			.displayer(new SimpleBitmapDisplayer())
			.build();
        
        // Image loading keeps running during a slow scroll and pauses only while the list is
        // flinging.
        final boolean pauseOnScroll = false;
        final boolean pauseOnFling = true;
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling);
        getListView().setOnScrollListener(listener);
    }
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		if (listener != null) {
			// Header rows produce no callback; only rows backed by a Friend report their id and
			// name.
			SectionAndItem<Friend> si = myAdapter.getSectionAndItem(position);
			if (si.getType() == SectionAndItem.Type.ITEM_OBJECT) {
				Friend fr = si.object;
				listener.onSelectionChanged(fr.id, fr.name);
			}
		}
	}
	
	public interface OnSelectionChangedListener {
		public void onSelectionChanged(String userID, String userName);
		public void onClose();
	}
	
	private void requestCompleted(Response response) {
    	// The whole response is ignored when FBMain.user is null, so the list and spinner stay as
    	// they were.
    	if (FBMain.user != null) {
			friends.clear();
			activityCircle.setVisibility(View.GONE);
			try {
				// The current user is added first, with key "#", so it forms its own "#" section
				// rather than sorting in among the friends by name.
				Friend fr = new Friend();
				fr.key = "#";
				fr.name = FBMain.user.getName();
				fr.id = FBMain.user.getId();
				friends.add(fr);
				
				JSONArray jsonArr = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
	            for (int i = 0; i < jsonArr.length(); i++) {
	                JSONObject json = jsonArr.getJSONObject(i);
    				Friend friend = new Friend();
    				friend.id = json.getString(ID);
    				friend.name = json.getString(NAME);
    				// The display name doubles as the sort and section key, so friends are grouped
    				// by the first letter of their name.
    				friend.key = json.getString(NAME);
    				friends.add(friend);
	            }
	            if (isReady)
	            	getListView().invalidateViews();
			} catch (JSONException e) {
				FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
				// A malformed reply leaves an empty list, and the adapter built below then reports
				// zero rows.
				friends.clear();
			}
			
			// A fresh adapter is needed because MyAdapter groups the friends only in its
			// constructor; invalidating the old one would not pick up the new list.
			myAdapter = new MyAdapter();
			setListAdapter(myAdapter);
		}
    }

    public void loadFriends() {
    	Session session = Session.getActiveSession();
        Request request =
                createRequest(session);
        if (request != null) {
            request.setCallback(new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					try {
						// Any status other than 200 shows an alert: a timeout message for 408 and
						// a generic server error otherwise; the spinner is hidden in both cases.
						if (response.getConnection().getResponseCode() != HttpURLConnection.HTTP_OK) {
							if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
								FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_TIMEOUT")));
							else
								FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
							activityCircle.setVisibility(View.GONE);
						} else 
							requestCompleted(response);
					} catch (IOException e) {
						FBMain.doAlert(getResources().getString(FBMain.getIDString("FB_SERVER_ERROR")));
						activityCircle.setVisibility(View.GONE);
					}
				}
			});
            request.executeAsync();
            
            // The spinner is shown after the request has been sent; requestCompleted or the error
            // branches hide it again.
            activityCircle.setVisibility(View.VISIBLE);
        }
    }

    private Request createRequest(Session session) {
        // Requests only the id and name fields of the user's friends, sent as a comma-joined
        // "fields" parameter; the order of names in the HashSet does not matter to the API.
        Request request = Request.newGraphPathRequest(session, "me/friends", null);

        Set<String> fields = new HashSet<String>();
        String[] requiredFields = new String[] {
                ID,
                NAME
        };
        fields.addAll(Arrays.asList(requiredFields));

        Bundle parameters = request.getParameters();
        parameters.putString("fields", TextUtils.join(",", fields));
        request.setParameters(parameters);

        return request;
    }

	public class MyAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * Section keys sorted by Collator; each key indexes a list in objectsBySection, and the
		 * two are always rebuilt together.
		 */
		private List<String> sectionKeys;
		private Map<String, ArrayList<Friend>> objectsBySection;
		private LayoutInflater mInflater;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public MyAdapter() {
			sectionKeys = new ArrayList<String>();
			objectsBySection = new HashMap<String, ArrayList<Friend>>();			
			mInflater = LayoutInflater.from(FBMain.context);
			// Build the section mapping
			rebuildSections();
		}
		
		@Override
		public int getCount() {
			// Each section adds one header row plus its friends, so sections A with 2 friends and
			// B with 1 friend give 2 + 3 = 5 rows.
			int count = 0;
			if (sectionKeys.size() == 0) {
				return 0;
			}
			count = sectionKeys.size();
			for (List<Friend> items: objectsBySection.values()) {
				count += items.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Header rows yield null here.
			Friend friend = null;
			SectionAndItem<Friend> sectionAndItem = getSectionAndItem(position);
			if(sectionAndItem.getType() == SectionAndItem.Type.ITEM_OBJECT) {
				friend = sectionAndItem.object;
			}
			return friend;
		}
		
		// Overridable method here in case there's a different identifier used.
		protected String getSectionKeyOfGraphObject(Friend object) {
			// Takes the upper-cased first character of the key, so "#" stays "#" and "anna" goes
			// under "A"; a null or empty key maps to the "" section.
			String result = object.key;
			if (result != null && result.length() > 0) {
				result = result.substring(0, 1).toUpperCase();
			}
			return (result == null) ? "" : result;
		}
		
		@Override
		public long getItemId(int position) {
			long id = 0;
			SectionAndItem<Friend> sectionAndItem = getSectionAndItem(position);
			// Header rows, whose object is null, report id 0; friend rows parse the Graph id as a
			// long.
			if(sectionAndItem != null && sectionAndItem.object != null) {
				String idString = sectionAndItem.object.id;
				if(idString != null) {
					id = Long.parseLong(idString);
				}
			}
			return id;
		}
		
		@Override
		public int getViewTypeCount() {
			// We have two types of views - the section headers, and user view
			return 2;
		}
		
		@Override
		public int getSectionForPosition(int position) {
			int ret = 0;
			
			SectionAndItem<Friend> sectionAndItem = getSectionAndItem(position);
			if(sectionAndItem != null) {
				// The index is clamped to 0 through size - 1, so an unknown key maps to section 0.
				ret = Math.max(0, Math.min(sectionKeys.indexOf(sectionAndItem.sectionKey), sectionKeys.size() - 1));
			}
			
			return ret;
		}
		
		@Override
		public int getPositionForSection(int section) {
			int ret = 0;
			
			// Don't let the section be outside the range of our actual sections - we don't want
			// section headers at the top or bottom of the list that aren't categorized items
			section = Math.max(0, Math.min(section, sectionKeys.size() - 1));
			if( section < sectionKeys.size() ) {
				String sectionKey = sectionKeys.get(section);
				ret = getPosition(sectionKey, null);
			}
			
			return ret;
		}
		
		@Override
		public Object[] getSections() {
			return sectionKeys.toArray();
		}
		
		/**
		 * Returns the row of a section header when friend is null, or the row of that friend
		 * within the section, or -1 if either one is absent. Friends are matched by id, not by
		 * reference.
		 */
		int getPosition(String sectionKey, Friend friend) {
			int position = 0;
			boolean found = false;
			
			for (String key : sectionKeys) {
				// Counts the header before testing the key. With A(2) and B(1), looking up B gives
				// 1, then 1 + 2 = 3, then 4 when B matches.
				++(position);
				if (key.equals(sectionKey)) {
					found = true;
					break;
				}
				
				List<Friend> items = objectsBySection.get(key);
				position += items.size();
			}
			
			if (found == false) {
				position = -1;
			}
			else if (friend != null) {
				// Now advance further to objects within the designated section
				found = false;
				
				List<Friend> items = objectsBySection.get(sectionKey);
				for(Friend item : items) {
					if(item.id.equals(friend.id)) {
						found = true;
						break;
					}
					// Starts at the section's first item row and moves one row for each friend
					// that is not the match.
					++position;
				}
				
				if(found == false) {
					position = -1;
				}
			}
			else {
				// We'll accept the position as the section header
				--position;
			}
			
			return position;
		}
		
		private void rebuildSections() {
			sectionKeys = new ArrayList<String>();
			objectsBySection = new HashMap<String, ArrayList<Friend>>();
			
			// Organize Friend list into section-to-item mapping, and generate section key list.
			for (Friend object : friends) {
				String sectionKey = getSectionKeyOfGraphObject(object);
				
				// Keys are added in first-seen order here and sorted at the end, so the input
				// order of friends does not affect the section order.
				if (objectsBySection.containsKey(sectionKey) == false) {
					sectionKeys.add(sectionKey);
					objectsBySection.put(sectionKey, new ArrayList<Friend>());
				}
				List<Friend> items = objectsBySection.get(sectionKey);
				items.add(object);
			}
			
			// Sort the items in each section
			
			// Cache the collator for the duration of this sort
			final Collator collator = Collator.getInstance();
			for (List<Friend> list : objectsBySection.values()) {
				// Graph Objects within each section are sorted by their section "key", not their
				// regular primary sort key
				Collections.sort(list, new Comparator<Friend>() {
					@Override
					public int compare(Friend x, Friend y) {
						return compareObjects(x, y, collator);
					}
				});				
			}
			
			Collections.sort(sectionKeys, Collator.getInstance());
		}
		
		/**
		 * Maps a flat row to its section and, for item rows, its friend; a null object marks a
		 * header row. It returns null when there are no sections and throws when the row is past
		 * the end.
		 */
		public SectionAndItem<Friend> getSectionAndItem(int position) {
			String sectionKey = null;
			Friend object = null;
			
			if(sectionKeys.size() == 0) { // no friends... nothing to return
				return null;
			}
			
			// Walk through each section, and the items in that section - in order to determine
			// what precisely is at the given position.
			for(String key : sectionKeys) {
				// Reaching zero before the header is subtracted means the row is this section's
				// header. With A(2), B(1), row 3 becomes 2 after A's header, then 0 after A's
				// items, and lands on B's header.
				if(position == 0) {
					// The offset is exactly at this section
					sectionKey = key;					
					break;
				}				
				
				// Adjust for the header that is always first in any section
				--(position);
				
				List<Friend> items = objectsBySection.get(key);
				// Row 4 in the same example reaches 0 inside B after its header, giving B's first
				// friend.
				if(position < items.size()) {
					// The offset is somewhere in this section
					sectionKey = key;
					object = items.get(position);
					break;
				}
				
				// Adjust for the number of items we skipped in the given section.
				position -= items.size();
			}
			
			if(sectionKey != null) {
				return new SectionAndItem<Friend>(sectionKey, object);
			}
			else {
				// You scrolled past the end of our data
				throw new IndexOutOfBoundsException("position");
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SectionAndItem<Friend> sectionAndItem = getSectionAndItem(position);
			View view = null;
			
			switch (sectionAndItem.getType()) {
			case SECTION_HEADER:
					view = convertView;
					
					TextView textView = null;
					// A recycled view is reused as a header only if its class is exactly TextView,
					// so the fblistheader layout's root must itself be a TextView for the cast
					// below to hold.
					if( (view == null) || (view.getClass() != TextView.class) ) {
						view = mInflater.inflate(FBMain.getIDLayout("fblistheader"), null);
					}
	
					textView = (TextView)view;
					textView.setText(sectionAndItem.sectionKey);
				
				break;
				
			case ITEM_OBJECT:
				Friend item = sectionAndItem.object;
				ViewHolder holder;
				// A recycled header, or no recycled view at all, needs a fresh friend row; any
				// other recycled view already carries its ViewHolder in its tag.
				if( (convertView == null) || (convertView.getClass() == TextView.class) ) {
					convertView = mInflater.inflate(FBMain.getIDLayout("fbfriend_row"), null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView.findViewById(FBMain.getID("row_name"));
					holder.pic = (ImageView) convertView.findViewById(FBMain.getID("row_ico"));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				holder.name.setText(item.name);
				// The picture URL includes the friend's id and the active session's access token,
				// so a different token produces a different cache and URI entry.
				imageLoader.displayImage("https://graph.facebook.com/" + item.id + "/picture?access_token=" + Session.getActiveSession().getAccessToken(), holder.pic, options, animateFirstListener);
				// Fall through to the default case, which returns the row view.
			default:
				view = convertView;
				break;
			}
			
			return view;			
		}
		
		/**
		 * Caches the row's name and picture views so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
	        TextView name;
	        ImageView pic;
	    }
	}
	
	////Collator//////////////////////////////////////////////////////////////////////////
	private static int compareObjects(Friend a, Friend b, Collator collator) {
		final String sectionKeyA = a.key;
		final String sectionKeyB = b.key;
		int result = 0;
		
		if(sectionKeyA != null && sectionKeyB != null) {
			result = collator.compare(sectionKeyA, sectionKeyB);
			if(result != 0) {
				return result; // So, this is decisive
			}
		}
		else if(sectionKeyA != null || sectionKeyB != null) {
			return (sectionKeyA == null) ? -1 : 1;
		}
		
		return result;
	}

	public static class SectionAndItem<T> {
		public enum Type { ITEM_OBJECT, SECTION_HEADER };
		
		public SectionAndItem(String sectionKey, T object) {
			this.sectionKey = sectionKey;
			this.object = object;
		}
		
		public String sectionKey;
		public T object;
		
		public Type getType() {
			// The type is derived only from whether object is null, so a SectionAndItem built with
			// a null object always counts as a header.
			return (object == null) ? Type.SECTION_HEADER : Type.ITEM_OBJECT;
		}
	};

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so the set of already-shown URIs is shared by every adapter
		 * instance and survives across reloads of the list.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only the first completed load of a URI fades in over 500 ms; later loads of the
				// same URI set the bitmap directly without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				} else imageView.setImageBitmap(loadedImage);
			}
		}
	}
}
