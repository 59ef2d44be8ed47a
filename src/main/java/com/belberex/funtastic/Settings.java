/*
 * Runs the settings screen: it sizes the background to the display, wires buttons that open other
 * apps' store pages, validates and sends a feedback form through ServerManager, and restores
 * in-app purchases through the store library chosen in onCreate. onCreate must run first, since it
 * creates serverManager, registers this activity as its listener, sets AppSettings.main.inAppsLib
 * and fills the language tables that openBedtime and openBible read. Results come back by
 * callback: ServerEvent ends a mail send and onInAppsResponse ends a restore, each reporting to
 * the user with a dialog. A restore writes bought packs into the "settings" preferences, which
 * PacksUtils then parses again.
 */
package com.belberex.funtastic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.funtastic.Util.PacksUtils;
import com.belberex.funtastic.core.ServerListener;
import com.belberex.funtastic.core.ServerManager;
import com.qwerjk.better_text.MagicTextView;
import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsAmazonV2;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.InAppsClientInterface;
import com.zenrodor.inapps.InAppsOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings extends Activity implements ServerListener, InAppsClientInterface {
	
	/**
	 * Set only when a restore starts after the purchase library's setup succeeded;
	 * onActivityResult forwards results to it and does nothing while it is still null.
	 */
	private IabHelper mHelper;
	/**
	 * Created when a valid feedback form is sent and dismissed in ServerEvent, which relies on it
	 * having been shown first.
	 */
	private ProgressDialog pd;
	
	private EditText editEmail;
	private EditText editName;
	private EditText editMessage;
	
	private ServerManager serverManager;
	
	/**
	 * Codes scanned in list order by openBedtime; each must also be a key of langsName so the
	 * lookup yields a package name.
	 */
	private ArrayList<String> langs = new ArrayList<String>();
	private HashMap<String, String> langsName = new HashMap<String, String>();
	
	/**
	 * Bible counterparts of langs and langsName, filled by initLangsBible and read by openBible.
	 */
	private ArrayList<String> langsBible = new ArrayList<String>();
	private HashMap<String, String> langsNameBible = new HashMap<String, String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Lets the window lay out past the screen decorations, so the background view sized below
		// can reach the full display.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		setContentView(AppSettings.getIDLayout("settings"));
		
		ImageView btRestore = (ImageView)findViewById(AppSettings.getID("btrestore"));
		ImageView btSendFirst = (ImageView)findViewById(AppSettings.getID("btsend"));
		
		ImageView btBebops = (ImageView)findViewById(AppSettings.getID("btbebops"));
		ImageView btBible = (ImageView)findViewById(AppSettings.getID("btbible"));
		ImageView btFIH = (ImageView)findViewById(AppSettings.getID("btfih"));
		ImageView btBedtime = (ImageView)findViewById(AppSettings.getID("btbedtime"));
		ImageView btChibi  = (ImageView)findViewById(AppSettings.getID("btchibi"));
		
		ImageView btBack = (ImageView)findViewById(AppSettings.getID("btback"));
		ImageView btSend = (ImageView)findViewById(AppSettings.getID("btsend"));
		
		editName = (EditText)findViewById(AppSettings.getID("editname"));
		editEmail = (EditText)findViewById(AppSettings.getID("editemail"));
		editMessage = (EditText)findViewById(AppSettings.getID("editmessage"));
		
		// The manager reports back through ServerEvent, so registration must happen before any
		// send can be queued.
		serverManager = new ServerManager();
		
		serverManager.registerListener(this);
		
		// Picks the purchase library once per screen creation; the restore button and
		// onInAppsResponse both work through whichever instance is stored here.
		if(AppSettings.isKindle)
			AppSettings.main.inAppsLib = new InAppsAmazonV2(this);
		else
		{
			String publicKey = "YOUR_BASE64_PUBLIC_KEY";
			
			AppSettings.main.inAppsLib = new InAppsAndroidV2(this, publicKey);
		}
		
		MagicTextView txtRestore = (MagicTextView)findViewById(AppSettings.getID("txtrestore"));
		txtRestore.setTypeface(AppSettings.fontFutura);
		
		txtRestore.setText(txtRestore.getText().toString().toUpperCase());
		txtRestore.setStroke(3, Color.BLACK, Paint.Join.ROUND, 1);
		
		MagicTextView txtSend = (MagicTextView)findViewById(AppSettings.getID("txtsend"));
		txtSend.setTypeface(AppSettings.fontFutura);

		txtSend.setText(txtSend.getText().toString().toUpperCase());
		txtSend.setStroke(3, Color.BLACK, Paint.Join.ROUND, 1);
		
		MagicTextView lblName = (MagicTextView)findViewById(AppSettings.getID("lblname"));
		lblName.setTypeface(AppSettings.fontFutura);
		
		lblName.setStroke(3, Color.BLACK, Paint.Join.ROUND, 1);

		MagicTextView lblMessage = (MagicTextView)findViewById(AppSettings.getID("lblmessage"));
		lblMessage.setTypeface(AppSettings.fontFutura);
		
		lblMessage.setStroke(3, Color.BLACK, Paint.Join.ROUND, 1);
		
		MagicTextView lblEmail = (MagicTextView)findViewById(AppSettings.getID("lblemail"));
		lblEmail.setTypeface(AppSettings.fontFutura);
		
		lblEmail.setStroke(3, Color.BLACK, Paint.Join.ROUND, 1);
		
		MagicTextView lblFeedback = (MagicTextView)findViewById(AppSettings.getID("lblfeedback"));
		lblFeedback.setTypeface(AppSettings.fontFutura);
		
		lblFeedback.setStroke(8, Color.BLACK, Paint.Join.ROUND, 1);
		
		lblFeedback.setText(lblFeedback.getText().toString().toUpperCase());
		
		MagicTextView lblOthers = (MagicTextView)findViewById(AppSettings.getID("lblothers"));
		lblOthers.setTypeface(AppSettings.fontFutura);
		
		lblOthers.setText(lblOthers.getText().toString().toUpperCase());
		lblOthers.setStroke(8, Color.BLACK, Paint.Join.ROUND, 1);
		
		TextView versionText = (TextView)findViewById(AppSettings.getID("version"));
		versionText.setTypeface(AppSettings.fontFutura);
		
		// Shown as V followed by AppSettings.appVersion, the same value placed in the feedback
		// mail subject.
		versionText.setText("V" + AppSettings.appVersion);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		
		int ScreenWidth;
		int ScreenHeight;
		
		// Before HONEYCOMB_MR2, Display.getSize is unavailable, so the older getWidth and
		// getHeight calls are used; both branches yield the same width and height pair.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			ScreenWidth = display.getWidth();
			ScreenHeight = display.getHeight();
		}
		else {
			Point size = new Point();
	        display.getSize(size);
	        ScreenWidth = size.x;
			ScreenHeight = size.y;
	    }
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)findViewById(AppSettings.getID("background")).getLayoutParams();
		
		// Tapping the full-screen touch view hides the soft keyboard, whichever of the three edit
		// fields had it open.
		findViewById(AppSettings.getID("touch")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),0);
			}
		});;
		
		// Tablets fit the background to screen height while keeping the bitmap's aspect ratio,
		// then switch to fitting the width if that leaves it narrower than the screen. Example: a
		// 1280x800 screen and a 768x1024 bitmap give width 800*768/1024 = 600, which is below
		// 1280, so width becomes 1280 and height 1280*1024/768 = 1706 after integer truncation.
		if(AppSettings.isTab)
		{
			// Decoded here only to read its width and height for the ratio.
			Bitmap b = BitmapFactory.decodeResource(getResources(), AppSettings.getIDDrawable("xl_background"));
			
			params.width = ScreenHeight*b.getWidth()/b.getHeight();
			params.height	= ScreenHeight;
			
			if(params.width < ScreenWidth)
			{
				params.width	= ScreenWidth;
				params.height	= ScreenWidth*b.getHeight()/b.getWidth();	
			}
		}
		else
		{
			// Phones fit to screen height alone, with no width check, so the computed width may be
			// narrower or wider than the display.
			Bitmap b = BitmapFactory.decodeResource(getResources(), AppSettings.getIDDrawable("background"));
			params.width = ScreenHeight*b.getWidth()/b.getHeight();
			params.height	= ScreenHeight;	
		}
		
		findViewById(AppSettings.getID("background")).setLayoutParams(params);
		
		btFIH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// On Kindle devices the Amazon store link is opened as a view intent; elsewhere
				// the market: scheme is tried first, and the https Play page is the fallback when
				// no app handles it. Other launch failures are swallowed, so a tap may do nothing
				// visible.
				if(AppSettings.isKindle)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.faceinhole.kindle"));
					
					try{
						startActivity(browserIntent);
					}catch(Exception e){}
				}
				else
				{
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.faceinhole")));
				    } catch (android.content.ActivityNotFoundException anfe) {
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.faceinhole"));
						try {
							startActivity(browserIntent);
						} catch (Exception e) {
						}
				    }
				}
				
				// Logged after either store attempt, whether or not an activity actually started.
				AppSettings.sendAnalyticsEvent(Settings.this, "Settings", "Click", "FACEinHOLE");
			}
		});;
		
		btBedtime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openBedtime();
			}
		});
		
		btBible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openBible();
			}
		});
		
		btChibi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same store choice and fallback as the FACEinHOLE button, but no analytics event
				// is sent.
				if(!AppSettings.isKindle){
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.chibi")));
				    } catch (android.content.ActivityNotFoundException anfe) {
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.chibi"));
						try {
							startActivity(browserIntent);
						} catch (Exception e) {
						}
				    }
				}
				else{
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.chibi"));
					try{
						startActivity(browserIntent);
					}catch(Exception e){}
				}
			}
		});
		
		btBebops.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!AppSettings.isKindle){
					try {
				        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belberex.bebops")));
				    } catch (android.content.ActivityNotFoundException anfe) {
				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.bebops"));
						try {
							startActivity(browserIntent);
						} catch (Exception e) {
						}
				    }
				}
				else{
					
					// This Kindle link is a product page, not the package-based link the other
					// Kindle branches build.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B00DP30MNO"));
					try{
						startActivity(browserIntent);
					}catch(Exception e){}
				}
			}
		});
		
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Settings.this.finish();
			}
		});
		
		btSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),0);
				
				// All three fields must be non-empty; text made only of spaces still counts as
				// filled.
				if(editName.getText().toString().equals("") || editEmail.getText().toString().equals("") || editMessage.getText().toString().equals(""))
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
					builder.setMessage(getResources().getString(AppSettings.getIDString("ALL_FIELDS_REQUIRED")))
					       .setCancelable(false)
					       .setPositiveButton(getResources().getString(AppSettings.getIDString("OK")), new DialogInterface.OnClickListener() {
					           public void onClick(final DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					
					if(!isFinishing())
						builder.create().show();	
				}
				else
				{
					Pattern pattern = Pattern.compile("^[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})$");
					Matcher matcher = pattern.matcher(editEmail.getText().toString().toLowerCase());
					
					if(matcher.matches() == false)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
						builder.setMessage(getResources().getString(AppSettings.getIDString("INVALID_EMAIL")))
						       .setCancelable(false)
						       .setPositiveButton(getResources().getString(AppSettings.getIDString("OK")), new DialogInterface.OnClickListener() {
						           public void onClick(final DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						
						if(!isFinishing())
							builder.create().show();
					} 
					else 
					{
						// The subject carries the app version, so each feedback mail names the
						// build that sent it.
						String Subject = "FuntasticFace Android feedback V" + AppSettings.appVersion;
						
						// The progress dialog cannot be cancelled by the user; it is dismissed
						// only in ServerEvent, so it is shown before the request is queued.
						pd = ProgressDialog.show(Settings.this, getResources().getString(AppSettings.getIDString("processbox_title")), getResources().getString(AppSettings.getIDString("processbox_loading")), false, false);
						// Queued with the raw field text, not the lowercased email used for
						// validation; the result returns through ServerEvent.
						serverManager.doSendMail(editName.getText().toString(), editEmail.getText().toString(), editMessage.getText().toString(), Subject);
						
						AppSettings.sendAnalyticsEvent(Settings.this, "Settings", "Click", "Send Mail");
					}
				}
			}
		});
		
		btRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),0);
				
				AppSettings.sendAnalyticsEvent(Settings.this, "Settings", "Click", "Restore");
				
				// On a successful restore this spinner is hidden again in onInAppsResponse.
				findViewById(AppSettings.getID("progress")).setVisibility(View.VISIBLE);
				
				InAppsOperation op = new InAppsOperation();
				
				// restore purchases operation code
				op.operation = 8848;
				
				// If setup has not succeeded, no restore is requested, so no response arrives for
				// this tap.
				if(AppSettings.main.inAppsLib.isSetupSuccessful())
				{
					// Stored before the restore starts so onActivityResult can pass any
					// purchase-flow result back to the helper.
					mHelper = AppSettings.main.inAppsLib.getHelper();
					AppSettings.main.inAppsLib.doInAppsRestore(op, Settings.this);
				}
			}
		});
		
		// Filled at the end of onCreate, before any tap can reach openBedtime or openBible.
		initLangsBedtime();
		initLangsBible();
	}

	@Override
	public void onInAppsResponse(InAppsOperation operation) {
		// On success each restored SKU is cut to its last dot-separated part as the pack name:
		// "a.b.c.e0" gives "e0", and an SKU with no dot is used whole because lastIndexOf returns
		// -1 and adding 1 gives 0.
		if(operation.isOk)
		{
			SharedPreferences p = getSharedPreferences("settings", Context.MODE_PRIVATE);
				
			for(String sku : operation.skus)
			{
				String packName = sku.substring(sku.lastIndexOf(".") + 1);
					
				PacksUtils.setPackIsBuy(packName, p);
					
				// The e0 pack additionally sets the isAll flag and marks every pack as bought.
				if(packName.equals("e0"))
				{
					SharedPreferences.Editor edit = p.edit();
					edit.putBoolean("isAll", true);
					edit.commit();
					PacksUtils.setAllIsBuy(p);
				}
					
				// Ads turn off once any SKU is restored; an empty SKU list leaves useAds as it
				// was.
				AppSettings.useAds = false;
			}
			
			// Parsed again after all the writes, so group data reflects the packs just marked.
			PacksUtils.parseGroupsJson(getSharedPreferences("settings", Context.MODE_PRIVATE));
				
			runOnUiThread(new Runnable() {
				  @Override
				  public void run() {
					  findViewById(AppSettings.getID("progress")).setVisibility(View.GONE);
				  }
			});
				
			// The completion message is formatted with the number of SKUs restored, which may be
			// zero.
			String restoreText = String.format(getString(AppSettings.getIDString("STR_RESTORE_PURCHASES_COMPLETE_MSG")), operation.skus.size());
				
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			builder.setMessage(restoreText)
				   .setTitle(getResources().getString(AppSettings.getIDString("STR_RESTORE_PURCHASES_COMPLETE_TITLE")))
				   .setCancelable(false)
				   .setPositiveButton(getResources().getString(AppSettings.getIDString("OK")), new DialogInterface.OnClickListener() {
				       public void onClick(final DialogInterface dialog, int id) {
				            dialog.cancel();
				       }
			       });
			if(!isFinishing())
				builder.create().show();
		}
		else if(!AppSettings.isKindle){
				
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
			// Only this error code shows the library's own message; every other code gets the
			// generic INAPPS_ERROR text. A failure on Kindle reaches neither branch and shows no
			// dialog.
			if(operation.errorCode == 39321){
				builder.setMessage(operation.errMsg)
		        	   .setCancelable(false)
		        	   .setPositiveButton(android.R.string.ok, null);
			}
			else{
				builder.setMessage(getResources().getString(AppSettings.getIDString("INAPPS_ERROR")))
		        	   .setCancelable(false)
		        	   .setPositiveButton(android.R.string.ok, null);
			}
			builder.create().show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results are forwarded only after a restore has set mHelper; when the helper does not
		// consume a result, normal Activity handling runs.
		if(mHelper != null) { 
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) { 
				super.onActivityResult(requestCode, resultCode, data);
		    }
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Stops the manager once the screen is destroyed, and the reference is then cleared.
		serverManager.stop();
		
		serverManager.registerListener(this);
		serverManager = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void ServerEvent(ServerManager.QueueEntry entry) {
		
		pd.dismiss();
		
		String message;
		
		// Only these three responses count as failure; any other text, even an empty one, is
		// treated as sent and clears the form.
		if(entry.response.equals("ERROR") || entry.response.equals("TIMEOUT") || entry.response.equals("NORESULTS"))
			message = getResources().getString(AppSettings.getIDString("ERROR_SENDING_MAIL"));
		else
		{
			message = getResources().getString(AppSettings.getIDString("MAIL_SENT"));
			
			
			// Fields are cleared on the main thread, like the dialog below, whatever thread
			// delivers the event.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					editName.setText("");
					editEmail.setText("");
					editMessage.setText("");
				}
			});
		}
		
		final String msg = message;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				builder.setMessage(msg)
				       .setCancelable(false)
				       .setPositiveButton(getResources().getString(AppSettings.getIDString("OK")), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				
				// Skips the dialog when the activity is already finishing, so no window opens on a
				// closing screen.
				if(!isFinishing())
					builder.create().show();
			}
		});
	}
	
	private void openBedtime()
	{	
		// Lookup uses the device's language when the table has it (ja_JP gives "ja"), else its
		// country code, lowercased (da_DK gives "dk"). Others fall back to the English pack.
		Locale current = getResources().getConfiguration().locale ;	
		String curLoc = langsName.containsKey(current.getLanguage()) ? current.getLanguage() : current.getCountry().toLowerCase();
		String pack = "com.belberex.bedtime.en";
		
		// Linear scan of the list; the first code equal to curLoc picks its mapped package, and
		// with no match the English default stays.
		for(String c : langs)
		{
			if(c.equals(curLoc))
			{
				pack = langsName.get(c);
				break;
			}
		}
		
		// On Kindle the locale result is discarded: the English pack's link with a .kindle suffix
		// is always opened.
		if(AppSettings.isKindle)
		{
			pack = "com.belberex.bedtime.en";
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + pack + ".kindle"));
			
			try{
				startActivity(browserIntent);
			}catch(Exception e){}
		}
		else
		{
			// Outside Kindle, the locale-chosen package fills both the market: link and the https
			// fallback.
			try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
		    } catch (android.content.ActivityNotFoundException anfe) {
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
				try {
					startActivity(browserIntent);
				} catch (Exception e) {
				}
		    }
		}
		
	}
	
	private void openBible()
	{	
		// Same language-then-country lookup as openBedtime, against the Bible table; unmatched
		// locales get the English pack.
		Locale current = getResources().getConfiguration().locale ;	
		String curLoc = langsNameBible.containsKey(current.getLanguage()) ? current.getLanguage() : current.getCountry().toLowerCase();
		String pack = "com.belberex.bible.en";
		
		for(String c : langsBible)
		{
			if(c.equals(curLoc))
			{
				pack = langsNameBible.get(c);
				break;
			}
		}
		
		// Same Kindle override as openBedtime: the English Bible pack is used whatever the locale.
		if(AppSettings.isKindle)
		{
			pack = "com.belberex.bible.en";
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + pack + ".kindle"));
			
			try{
				startActivity(browserIntent);
			}catch(Exception e){}
		}
		else
		{
			try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
		    } catch (android.content.ActivityNotFoundException anfe) {
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
				try {
					startActivity(browserIntent);
				} catch (Exception e) {
				}
		    }
		}
		
	}
	
	/**
	 * Maps language codes, or lowercased country codes, to bedtime package names. Both "pt" and
	 * "br" point to the same "br" package. Keys must stay in step between langs and langsName, or
	 * the lookup in openBedtime returns null for a listed code.
	 */
	private void initLangsBedtime()
	{
		langs.add("ar");
		langsName.put("ar", "com.belberex.bedtime.ar");
		langs.add("pt");
		langsName.put("pt", "com.belberex.bedtime.br");
		langs.add("br");
		langsName.put("br", "com.belberex.bedtime.br");
		langs.add("de");
		langsName.put("de", "com.belberex.bedtime.de");
		langs.add("dk");
		langsName.put("dk", "com.belberex.bedtime.dk");
		langs.add("es");
		langsName.put("es", "com.belberex.bedtime.es");
		langs.add("fi");
		langsName.put("fi", "com.belberex.bedtime.fi");
		langs.add("fr");
		langsName.put("fr", "com.belberex.bedtime.fr");
		langs.add("gr");
		langsName.put("gr", "com.belberex.bedtime.gr");
		langs.add("it");
		langsName.put("it", "com.belberex.bedtime.it");
		langs.add("ja");
		langsName.put("ja", "com.belberex.bedtime.ja");
		langs.add("ko");
		langsName.put("ko", "com.belberex.bedtime.ko");
		langs.add("nl");
		langsName.put("nl", "com.belberex.bedtime.nl");
		langs.add("no");
		langsName.put("no", "com.belberex.bedtime.no");
		langs.add("pl");
		langsName.put("pl", "com.belberex.bedtime.pl");
		langs.add("ru");
		langsName.put("ru", "com.belberex.bedtime.ru");
		langs.add("sr");
		langsName.put("sr", "com.belberex.bedtime.sr");
		langs.add("sv");
		langsName.put("sv", "com.belberex.bedtime.sv");
		langs.add("tr");
		langsName.put("tr", "com.belberex.bedtime.tr");
		langs.add("zh");
		langsName.put("zh", "com.belberex.bedtime.zh");
	}
	
	/**
	 * Five codes; pt and br share the br package. As with the bedtime tables, keys in langsBible
	 * and langsNameBible must match or openBible gets a null package.
	 */
	private void initLangsBible()
	{
		langsBible.add("pt");
		langsNameBible.put("pt", "com.belberex.bible.br");
		langsBible.add("br");
		langsNameBible.put("br", "com.belberex.bible.br");
		langsBible.add("es");
		langsNameBible.put("es", "com.belberex.bible.es");
		langsBible.add("fr");
		langsNameBible.put("fr", "com.belberex.bible.fr");
		langsBible.add("it");
		langsNameBible.put("it", "com.belberex.bible.it");
	}
	
}
