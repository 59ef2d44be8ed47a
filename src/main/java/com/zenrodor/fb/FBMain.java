/*
 * Runs a Facebook photo flow in one activity that either lets the user browse their albums and
 * pick a photo, or posts an image or video, as chosen by the "op" intent extra. Login state comes
 * from the Facebook Session through UiLifecycleHelper and SessionStatusCallback. Once the session
 * is open with both permission sets, makeMeRequest fetches the user and then either opens the
 * albums screen or shows the post panel. Three fragments declared in the layout (albums, photos,
 * preview) are shown one at a time by the show methods, which record the current screen for back
 * navigation. Resource ids are looked up by name through the static context, so onCreate must set
 * it before any getID call; a picked photo is handed out through the static OnFBListener.
 */
package com.zenrodor.fb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenrodor.fb.FBAlbums.OnAlbumsListener;
import com.zenrodor.fb.FBPhotos.OnPhotosListener;
import com.zenrodor.fb.FBPreview.OnPreviewListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FBMain extends FragmentActivity {
	/**
	 * Static reference to the most recently created instance; getID*, doAlert and the image picker
	 * flow read it, so these work only after onCreate has assigned it.
	 */
	public static FBMain context;
	public static boolean isKindle = false;
	/**
	 * Screen codes kept in currentScreen; onBackPressed picks its step from them, and each show
	 * method sets one even when its transaction is not committed.
	 */
	private final int SCR_NONE = 1;
	private final int SCR_FRIENDS = 2;
	private final int SCR_ALBUMS = 3;
	private final int SCR_ALBUM_PICS = 4;
	private final int SCR_PREVIEW = 5;
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private int currentScreen = SCR_NONE;
	private ImageView btLogin, btLogout;
	private FBFriends friendsFragment;
	private FBAlbums albumsFragment;
	private FBPhotos photosFragment;
	private FBPreview previewFragment;
	/**
	 * Read and publish sets are checked separately in SessionStatusCallback, read first, and the
	 * callback returns early until both are granted.
	 */
	private final ArrayList<String> permissionsRead = new ArrayList<String>(Arrays.asList("user_photos"));
	private final ArrayList<String> permissionsWrite = new ArrayList<String>(Arrays.asList("publish_actions"));
	private ProfilePictureView profilePictureView;
	/**
	 * Static, so a user fetched in an earlier launch lets onCreate open the albums at once instead
	 * of waiting for a new me request.
	 */
	public static GraphUser user;
	private ProgressDialog pd;
	/**
	 * Filled from intent extras: "get" means browse and pick, and any other op shows the post
	 * panel. A missing extra keeps these defaults.
	 */
	private String op = "get";
	private String type = "image";
	private File file = null;
	/**
	 * Bitmap posted when type is "image"; it is set from outside before launch, and the post
	 * button shows a failure alert if it is still null.
	 */
	public static Bitmap photoToUpload = null;
	private FrameLayout layoutPost;
	/**
	 * Resolves a resource by name in the app package; getIdentifier returns 0 when no resource has
	 * that name.
	 */
	public static int getIDDrawable(String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	public static int getIDString(String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
	public static int getID(String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
	public static int getIDLayout(String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
	/**
	 * Stores the static listener that receives the bitmap chosen on the preview screen.
	 */
	public static void setFBListener (OnFBListener listener) {
		myListener = listener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before getIDLayout, which resolves the layout through this static field.
		context = this;
		setContentView(FBMain.getIDLayout("fbmain"));
		// Each extra is read on its own: a null op or type falls back to its default, while file
		// may stay null.
		if (this.getIntent().getExtras() != null) {
			op = this.getIntent().getExtras().getString("op");
			if (op == null) op = "get";
			type = this.getIntent().getExtras().getString("type");
			if (type == null) type = "image";
			file = (File) this.getIntent().getExtras().getSerializable("file");
		}
		
		FragmentManager fm = this.getSupportFragmentManager();
		//set listener for main view
		LinearLayout win = (LinearLayout)findViewById(getID("win"));
		// Tapping the outer window view closes the activity.
		win.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The helper must receive each lifecycle call (create, resume, pause, save, activity
		// result, destroy) so the session keeps its state and reports changes to statusCallback.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		Settings.clearLoggingBehaviors();
		Session session = Session.getActiveSession();
		layoutPost = (FrameLayout) findViewById(getID("layout_post"));
		FrameLayout topBar = (FrameLayout) findViewById(getID("topbar"));
		// An empty listener makes the top bar clickable, so it consumes its own taps and they do
		// nothing.
		topBar.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
			}
		});
		//bt post
		ImageView btPost = (ImageView) findViewById(getID("bt_post"));
		btPost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog cannot be cancelled; it is dismissed by callback when the upload
				// ends, on the failure paths below, or in onDestroy.
				pd = ProgressDialog.show(FBMain.this, 
						FBMain.this.getResources().getString(getIDString("FB_PROCESS_TITLE")), 
						FBMain.this.getResources().getString(getIDString("FB_PROCESS")),
						false, false);
				// Any type other than "image" is treated as a video upload of the file extra. With
				// an image type and no photoToUpload set, the post fails at once and the progress
				// dialog is dismissed.
				if (type.equals("image")) {
					if (photoToUpload != null) {
						// The upload runs asynchronously, and the shared callback reports the
						// result; caption and name both use the post message, with a separate
						// string when isKindle is set.
						Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), photoToUpload, callback);
						Bundle params = request.getParameters();
						if (!isKindle) {
							params.putString("caption", FBMain.this.getResources().getString(getIDString("FB_POST_MESSAGE")));
							params.putString("name", FBMain.this.getResources().getString(getIDString("FB_POST_MESSAGE")));
						} else {
							params.putString("caption", FBMain.this.getResources().getString(getIDString("FB_POST_MESSAGE_KINDLE")));
							params.putString("name", FBMain.this.getResources().getString(getIDString("FB_POST_MESSAGE_KINDLE")));
						}
						request.setParameters(params);      
						RequestAsyncTask task = new RequestAsyncTask(request);
						task.execute();
					} else {
						doAlert(FBMain.this.getResources().getString(getIDString("FB_POST_FAIL")));
						if (pd != null) pd.dismiss();
					}
				} else {//video
					Request request;
					try {
						// Throws FileNotFoundException when the file cannot be opened; the catch
						// then shows the failure alert and closes the dialog.
						request = Request.newUploadVideoRequest(Session.getActiveSession(), file, callback);
						Bundle params = request.getParameters();
						if (!isKindle) {
							params.putString("caption", FBMain.this.getResources().getString(getIDString("FB_POST_MESSAGE")));
						} else {
							params.putString("caption", FBMain.this.getResources().getString(getIDString("FB_POST_MESSAGE_KINDLE")));
						}
						request.setParameters(params);
						RequestAsyncTask task = new RequestAsyncTask(request);
						task.execute();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						doAlert(FBMain.this.getResources().getString(getIDString("FB_POST_FAIL")));
						if (pd != null) pd.dismiss();
					}

				}
			}
		});
		profilePictureView= (ProfilePictureView) findViewById(getID("profilePicture"));
		btLogout = (ImageView)findViewById(getID("btLogout"));
		btLogout.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View view) {
		        Session session = Session.getActiveSession();
		        // Closing makes the session report a non-open state to statusCallback, which
		        // clears the stored token and hides the screens.
		        if (!session.isClosed()) {
		            session.close();
		        }
		    }
		});
		btLogin = (ImageView)findViewById(getID("btLogin"));
		btLogin.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View view) {
		        Session session = Session.getActiveSession();
		        // A session created but not yet opened is opened for read with user_photos;
		        // otherwise openActiveSession with login UI allowed opens a fresh active session.
		        if (!session.isOpened() && !session.isClosed()) {
		            session.openForRead(new Session.OpenRequest(FBMain.this).setCallback(statusCallback).setPermissions(permissionsRead));
		        } else {
		            Session.openActiveSession(FBMain.this, true, statusCallback);
		        }
		    }
		});
		// Fragments are declared in the layout and found by id; on the albums screen both back and
		// close leave the activity.
		albumsFragment = (FBAlbums) fm.findFragmentById(getID("falbums"));
		albumsFragment.setListener(new OnAlbumsListener () {
			@Override
			public void onSelectionChanged(String id, String name) {
				showPictures(id, name);
			}
			@Override
			public void onClose() {
				FBMain.this.finish();
			}
			@Override
			public void onBack() {
				FBMain.this.finish();
			}
		});
		photosFragment = (FBPhotos) fm.findFragmentById(getID("fphotos"));
		photosFragment.setListener(new OnPhotosListener () {
			@Override
			public void onSelectionChanged(String url) {
				showPreview(url);
			}
			@Override
			public void onClose() {
				FBMain.this.finish();
			}
			@Override
			public void onBack() {
				// Passing null ids shows the albums again without reloading what was already
				// loaded.
				showAlbums(null, null);
			}
		});
		previewFragment = (FBPreview) fm.findFragmentById(getID("fpreview"));
		previewFragment.setListener(new OnPreviewListener () {
			@Override
			public void onSelect(Bitmap photo) {
				// The listener is optional; the activity finishes whether or not one is set.
				if (myListener != null) myListener.onPhotoSelected(photo);
				FBMain.this.finish();
			}
			@Override
			public void onClose() {
				FBMain.this.finish();
			}
			@Override
			public void onBack() {
				showPictures(null, null);
			}
		});
		// All three fragments start hidden; the right one is shown once the user is known.
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(photosFragment);
		ft.hide(previewFragment);
		ft.hide(albumsFragment);
		ft.commit();
		// With an open session, a get op and a cached user go straight to the albums; every other
		// open-session case shows the post panel. The buttons are then set again by updateTopBar
		// from the user.
		if (session.isOpened()) {
			//start load
			btLogout.setVisibility(View.VISIBLE);
			btLogin.setVisibility(View.GONE);
			updateTopBar();
			if (op.equals("get") && user != null) {
				showAlbums(user.getId(), user.getName());
			} else {
				layoutPost.setVisibility(View.VISIBLE);
			}
		} else {
			btLogout.setVisibility(View.GONE);
			btLogin.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives every session state change. When opened, it makes sure both permission sets are
	 * granted, stores the token under "token" in "facebook_settings" and fetches the user;
	 * otherwise it blanks the stored name and token, forgets the user and hides the post panel and
	 * every fragment.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			SharedPreferences prefsfb = FBMain.this.getSharedPreferences("facebook_settings", 0);
			SharedPreferences.Editor edit = prefsfb.edit();
			if (state != null && state.isOpened()) {
				if (session != null) {
					final List<String> currentpermissions = session.getPermissions();
					// Requesting permissions makes the session call back again, so returning here
					// delays storing the token. For example, a first open with only user_photos
					// triggers a publish request, and the next call with both sets goes on to
					// makeMeRequest.
					if (!currentpermissions.containsAll(permissionsRead)) {
						// No permissions, request them first
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(FBMain.this, permissionsRead);
						session.requestNewReadPermissions(newPermissionsRequest);
						return;
					}
					if (!currentpermissions.containsAll(permissionsWrite)) {
						// No permissions, request them first
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(FBMain.this, permissionsWrite);
						session.requestNewPublishPermissions(newPermissionsRequest);
						return;
					}
				}
				edit.putString("token", session.getAccessToken());
				edit.commit();
				makeMeRequest(session);
			} else {
				edit.putString("name", "");
				edit.putString("token", "");
				edit.commit();
				user = null;
				layoutPost.setVisibility(View.GONE);
				FragmentTransaction ft = FBMain.this.getSupportFragmentManager().beginTransaction();
				ft.hide(previewFragment);
				ft.hide(albumsFragment);
				ft.hide(photosFragment);
				ft.commit();
			}
			updateTopBar();
		}
	}
	/**
	 * Uses the static context, so the dialog belongs to the latest instance; nothing is shown once
	 * that activity is finishing.
	 */
	public static void doAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FBMain.context);
	    builder.setMessage(msg)
	           .setCancelable(false)
	           .setPositiveButton(context.getResources().getString(getIDString("FB_BUTTON_OK")), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   dialog.cancel();
	               }
	           });
	    if (!context.isFinishing()) {
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    }
	}
	@Override
	public void onBackPressed() {
		// Back navigation steps down the screens one level at a time: preview, then pictures, then
		// albums. The albums screen leaves the activity, as its back button does, since this
		// activity has no friends view; so do the friends screen and the initial screen.
		if (currentScreen == SCR_FRIENDS || currentScreen == SCR_NONE) {
			super.onBackPressed();
		} else if (currentScreen == SCR_ALBUMS) {
			super.onBackPressed();
		} else if (currentScreen == SCR_ALBUM_PICS) {
			showAlbums(null, null);
		} else if (currentScreen == SCR_PREVIEW) {
			showPictures(null, null);
		}
	}
	/**
	 * commitAllowingStateLoss lets this run from async callbacks after the state is saved; the
	 * commit is skipped while finishing. A null id shows the albums without reloading them.
	 */
	private void showAlbums(String id, String name) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(albumsFragment);
		ft.hide(photosFragment);
		ft.hide(previewFragment);
		if (!isFinishing()) ft.commitAllowingStateLoss();
		if (id != null) {
			albumsFragment.loadAlbums(id, name);
		}
		currentScreen = SCR_ALBUMS;
	}
	/**
	 * Hides all three fragments and marks the friends screen; with reload set it also asks
	 * friendsFragment to load its list.
	 */
	private void showFriends(boolean reload) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(photosFragment);
		ft.hide(albumsFragment);
		ft.hide(previewFragment);
		if (!isFinishing()) ft.commitAllowingStateLoss();
		if (reload) friendsFragment.loadFriends();
		currentScreen = SCR_FRIENDS;
	}
	/**
	 * Same pattern as showAlbums: a null id, used by back navigation, shows the photos already
	 * loaded.
	 */
	private void showPictures(String id, String name) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(photosFragment);
		ft.hide(albumsFragment);
		ft.hide(previewFragment);
		if (!isFinishing()) ft.commitAllowingStateLoss();
		if (id != null) {
			photosFragment.loadPhotos(id, name);
		}
		currentScreen = SCR_ALBUM_PICS;
	}
	/**
	 * Unlike the other screens, the preview always loads the given url.
	 */
	private void showPreview(String url) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(previewFragment);
		ft.hide(albumsFragment);
		ft.hide(photosFragment);
		if (!isFinishing()) ft.commitAllowingStateLoss();
		previewFragment.loadPhoto(url);
		currentScreen = SCR_PREVIEW;
	}

	/**
	 * Shows the name, picture and logout button for the static user, or the hint view and login
	 * button when no user is known.
	 */
	private void updateTopBar() {
		if (user != null) {
        	((TextView)findViewById(getID("me_name"))).setText(user.getName());
        	findViewById(getID("how")).setVisibility(View.GONE);
        	findViewById(getID("me")).setVisibility(View.VISIBLE);
        	btLogin.setVisibility(View.GONE);
        	btLogout.setVisibility(View.VISIBLE);
        	profilePictureView.setProfileId(user.getId());
        } else {
        	findViewById(getID("how")).setVisibility(View.VISIBLE);
        	findViewById(getID("me")).setVisibility(View.GONE);
        	btLogin.setVisibility(View.VISIBLE);
        	btLogout.setVisibility(View.GONE);
        	profilePictureView.setProfileId(null);
        }
	}

	/**
	 * The request runs asynchronously. Its callback stores the result in user before it checks the
	 * session; only when this session is still the active one and a user came back does it save
	 * name and id and open the next screen. Any response error shows an alert, and the top bar is
	 * refreshed in every case.
	 */
	private void makeMeRequest(final Session session) {
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser xuser, Response response) {
				user = xuser;
				if (session == Session.getActiveSession()) {
					if (user != null) {
						SharedPreferences prefsfb = FBMain.this.getSharedPreferences("facebook_settings", 0);
						SharedPreferences.Editor edit = prefsfb.edit();
						edit.putString("name", user.getName());
						edit.putString("id", user.getId());
						edit.commit();
						if (op.equals("get")) {
							showAlbums(user.getId(), user.getName());
						} else {
							layoutPost.setVisibility(View.VISIBLE);
						}
					}
				}
				if (response.getError() != null)  {
					doAlert(FBMain.this.getResources().getString(getIDString("FB_SERVER_ERROR")));
				}
				updateTopBar();
			}
		});
		request.executeAsync();
	}

	/**
	 * Forwarded so the results of the login and permission screens reach the session.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Shared by the photo and video uploads: shows success or failure from the response error,
	 * then closes the progress dialog.
	 */
	Request.Callback callback = new Request.Callback() {
		public void onCompleted(Response response) {
			try {
				response.getGraphObject().getInnerJSONObject().getString("id");
			} catch (Exception e) {}
			FacebookRequestError error = response.getError();
			if (error != null) {
	    		doAlert(FBMain.this.getResources().getString(getIDString("FB_POST_FAIL")));
			} else {
	    		doAlert(FBMain.this.getResources().getString(getIDString("FB_POST_SUCCESS")));
			}
    		if (pd != null) pd.dismiss();
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		uiHelper.onSaveInstanceState(bundle);
	}
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	@Override
	public void onDestroy() {
		// The progress dialog is dismissed before the activity is destroyed, so it is not left
		// open on the window of a closed activity.
		uiHelper.onDestroy();
		if (pd != null) pd.dismiss();
		pd = null;
		super.onDestroy();
	}
	/**
	 * Receives the bitmap the user confirmed on the preview screen.
	 */
	public interface OnFBListener {
		public void onPhotoSelected(Bitmap photo);
	}
	private static OnFBListener myListener;
	/**
	 * Sets up the shared ImageLoader. The memory cache gets an eighth of the maximum heap; for
	 * example, a 64 MB heap gives 8,388,608 bytes. API level 9 and above uses LruMemoryCache,
	 * older versions LRULimitedMemoryCache.
	 */
	public static void initImageLoader(Context context) {
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		MemoryCache memoryCache;
		if (Build.VERSION.SDK_INT >= 9) {
			memoryCache = new LruMemoryCache(memoryCacheSize);
		} else {
			memoryCache = new LRULimitedMemoryCache(memoryCacheSize);
		}
	    // LIFO order loads the newest requests first. Five threads run below normal priority, disk
	    // files are named by MD5, and only one size of each image is kept in memory.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	            .threadPriority(Thread.NORM_PRIORITY - 2)
	            .memoryCache(memoryCache)
	            .denyCacheImageMultipleSizesInMemory()
	            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	            .tasksProcessingOrder(QueueProcessingType.LIFO)
	            .threadPoolSize(5)
	            .build();
	    // Must run before any image is loaded through ImageLoader.getInstance().
	    ImageLoader.getInstance().init(config);
	}
}
