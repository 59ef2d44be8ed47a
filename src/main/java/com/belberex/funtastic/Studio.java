/*
 * Runs the editing studio: a base photo (mBase) with sticker layers stacked above it as
 * StudioImage children of the layers FrameLayout. Layers are picked from category packs, then
 * moved, adjusted, reordered, duplicated or swapped through touch and toolbars. Each layer's state
 * sits in four lists kept index-aligned with the children of layers, and currentLayer points into
 * all of them. Toolbars appear and vanish through chained animations, where a SHOW_ code passed to
 * a hide method names the bar to open when the exit ends. Sharing first flattens the picture into
 * AppSettings.original through generateFinal; pack archives are downloaded, unzipped and encrypted
 * by AsyncTasks that record versions in the "settings" preferences.
 */
package com.belberex.funtastic;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.belberex.funtastic.Util.PacksUtils;
import com.belberex.funtastic.Util.StudioImage;
import com.belberex.funtastic.Util.StudioListener;
import com.belberex.funtastic.core.Decompress;
import com.belberex.funtastic.model.Pack;
import com.belberex.funtastic.model.PackInfo;
import com.zenrodor.MyLog;
import com.zenrodor.TouchImage.WrapMotionEvent;
import com.zenrodor.fb.FBMain;
import com.zenrodor.util.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * Activity that is also the StudioListener of mBase and the touch listener of the touchmaster
 * frame, so every gesture enters through onTouch and the end of a base drag comes back through
 * didStopTouching.
 */
public class Studio extends FragmentActivity implements StudioListener, View.OnTouchListener {

    /**
     * Request code for the InApp purchase screen; onActivityResult reacts only when it matches and
     * the result is RESULT_OK.
     */
    private static final int INAPP_ACTION = 1;
    /**
     * Background photo view. Its zoom and pan are mirrored onto the layers in the zoom runnables
     * and center, and its drawable is the bottom of the composite in generateFinal.
     */
    private StudioImage mBase;
    private LinearLayout shareBarAll;
    private ImageView shareBarBack;
    private int screenHeight;
    private int screenWidth;
    private SeekBar seekBar;    


    //layers
    public int currentLayer = -1;
    /**
     * Four parallel lists with one entry per child of layers, in the same order: committed alpha
     * 0..255, the bitmap shown, the pack item info (anchor point and scale) and the category
     * index. Every add, remove or move must change all four and the view together, or lookups
     * through currentLayer fall out of step.
     */
    private ArrayList<Integer> layersAlpha = new ArrayList<Integer>();
    private ArrayList<Bitmap> layersPic = new ArrayList<Bitmap>();
    private ArrayList<PackInfo> layersInfo = new ArrayList<PackInfo>();
    private ArrayList<Integer> layersCats = new ArrayList<Integer>();
    /**
     * Zoom factors at which the base photo spans the screen height or width plus two pixels;
     * zoomInRunnable grows toward the height one and zoomOutRunnable shrinks toward the width one.
     * For a 1080x1920 screen and a 2160x2880 photo they are 1922/2880 ≈ 0.667 and 1082/2160 ≈
     * 0.501.
     */
    private float onehundredHeight=1;
    private float onehundredWidth=1;
    /**
     * When true, mBase may be dragged and each touch goes to every layer with rotation off, so the
     * whole composition moves as one while the toolbars are faded out.
     */
    private boolean isLocked = false;
    /**
     * True while the share bar is up. onTouch ignores all input then, and onBackPressed offers a
     * new creation instead of a return to the menu.
     */
    private boolean isShare = false;

    /**
     * Index into AppSettings.cats of the category the lists show, or -1 for none; both adapters
     * report zero items at -1. Category views carry their index as view id, which setMenuCatColor
     * compares with this value.
     */
    private int curCat = -1;

    //download packs hashmap
    private HashMap<String,String> downloadingPacks = new HashMap<String,String>();
    /**
     * Paid-pack download state keyed by groupID. downloadingPacks marks a running download,
     * downloadingPacksProgress holds its text such as "37%", and downloadingPacksTextView holds
     * the label getView inflated, so onProgressUpdate can rewrite it in place.
     */
    private HashMap<String,String> downloadingPacksProgress= new HashMap<String,String>();
    private HashMap<String,TextView> downloadingPacksTextView= new HashMap<String,TextView>();
    /**
     * Groups whose free pack is downloading. initCategories checks this map so a group never gets
     * a second DownloadFreeFile, and it dims that category while the group is present.
     */
    private HashMap<String,String> downloadingCat = new HashMap<String,String>();


    //views
    private HorizontalListView scrollTopSwap;
    private ImageView scrollTopSwapBack;
    private HorizontalListView scrollBar3;
    private ImageView scrollBar3Back;
    private LinearLayout scrollBar2;
    private ImageView scrollBar2Back;
    private FrameLayout layers;
    private FrameLayout scrollTopMain;
    private ImageView scrollTopMainBack;
    private LinearLayout scrollTopSettings;
    private ImageView scrollTopSettingsBack;
    private LinearLayout scrollTopChange;
    private ImageView scrollTopChangeBack;
    private LinearLayout scrollShareOpt;
    private ImageView scrollShareOptBack;
    private LinearLayout bottomBar1;
    private LinearLayout shareBar;
    private LinearLayout bottomBar1All;
    private ImageView changeIcon;
    private ImageView btLock;
    private ImageView btUnlock;
    private ProgressBar progress;
    /**
     * Containers of the category row and the item row. Each is set VISIBLE before its show
     * animation and GONE only when its hide animation ends.
     */
    private FrameLayout hScroll2;
    private FrameLayout hScroll3;

    //adjust
    private final int ADJUST_BRIGHTNESS = 1;
    /**
     * These codes are also written as the view ids of the five adjust buttons in onCreate, which
     * is how adjustListener learns the tool from v.getId().
     */
    private final int ADJUST_CONTRAST = 2;
    private final int ADJUST_SATURATION = 3;
    private final int ADJUST_COLOR = 4;
    private final int ADJUST_TRANSP = 5;

    /**
     * Stays 0 until an adjust button is pressed; doAdjust, doOk and doCancel branch on it and do
     * nothing for 0.
     */
    private int currentAdjust=0;
    /**
     * Raised while adjustListener resets the seek bar, so the programmatic progress change does
     * not reach doAdjust and alter the layer.
     */
    private boolean ignoreSeek = false;

    //which bar to show next
    private final int SHOW_NONE = 0;
    /**
     * Follow-up codes for the bar methods. Each method acts only on the codes checked in its own
     * onAnimationEnd, and SHOW_NONE attaches no listener at all.
     */
    private final int SHOW_SETTINGS = 1;
    private final int SHOW_SWAP = 2;
    private final int SHOW_CHANGE = 4;
    private final int SHOW_TOP_MAIN = 5;
    private final int SHOW_SHARE = 6;
    private final int SHOW_BOTTOM_MAIN = 7;
    private final int SHOW_BOTTOM_CAT = 8;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //let the window extend beyond the screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        // Everything below reads AppSettings.original and other AppSettings state; without it the
        // screen closes before any layout is inflated.
        if (AppSettings.context == null || AppSettings.original == null) {
            finish();
            return;
        }

        // Immutable copy for the base view, so what mBase shows stays separate from
        // AppSettings.original, which generateFinal later draws over.
        Bitmap bitmap = AppSettings.original.copy(AppSettings.original.getConfig(), false);

        //get screen dimensions
        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize exists from Honeycomb MR2 on; older releases fall back to getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point p = new Point();
            display.getSize(p);
            screenHeight = p.y;
            screenWidth=p.x;
        }else{
            screenHeight = display.getHeight();
            screenWidth=display.getWidth();
        }

        //set the layout
        setContentView(AppSettings.getIDLayout("studio"));

        //init vars
        final TextView txtEmail = (TextView)findViewById(AppSettings.getID("txt_email"));
        final TextView txtFacebook = (TextView)findViewById(AppSettings.getID("txt_facebook"));
        final TextView txtGoogle = (TextView)findViewById(AppSettings.getID("txt_google"));
        final TextView txtTwitter = (TextView)findViewById(AppSettings.getID("txt_twitter"));

        progress = (ProgressBar)findViewById(AppSettings.getID("progress"));
        shareBarAll = (LinearLayout)findViewById(AppSettings.getID("sharebarall"));

        ImageView btBack = (ImageView) findViewById(AppSettings.getID("btback"));
        ImageView btSave = (ImageView) findViewById(AppSettings.getID("btsave"));
        ImageView btExit = (ImageView) findViewById(AppSettings.getID("btexit"));
        ImageView btShareOpt = (ImageView) findViewById(AppSettings.getID("btshareopt"));
        ImageView btShare = (ImageView)  findViewById(AppSettings.getID("btshare"));
        ImageView btBackShare = (ImageView)  findViewById(AppSettings.getID("btbackshare"));
        seekBar = (SeekBar) findViewById(AppSettings.getID("seek"));
        FrameLayout touchMaster = (FrameLayout) findViewById(AppSettings.getID("touchmaster"));
        layers = (FrameLayout) findViewById(AppSettings.getID("layers"));

        bottomBar1 = (LinearLayout) findViewById(AppSettings.getID("bottombar1"));
        bottomBar1All = (LinearLayout) findViewById(AppSettings.getID("bottombar1all"));

        scrollBar2 = (LinearLayout) findViewById(AppSettings.getID("scrollbar2"));
        scrollBar2Back = (ImageView) findViewById(AppSettings.getID("scrollbar2back"));

        shareBar = (LinearLayout) findViewById(AppSettings.getID("sharebar"));
        shareBarBack = (ImageView) findViewById(AppSettings.getID("sharebarback"));

        scrollBar3 = (HorizontalListView) findViewById(AppSettings.getID("scrollbar3"));
        scrollBar3Back = (ImageView) findViewById(AppSettings.getID("scrollbar3back"));

        scrollTopSwap= (HorizontalListView)findViewById(AppSettings.getID("scrolltopswap"));
        scrollTopSwapBack = (ImageView)findViewById(AppSettings.getID("scrolltopswapback"));

        ImageView btAdd = (ImageView) findViewById(AppSettings.getID("btadd"));
        scrollTopMain = (FrameLayout) findViewById(AppSettings.getID("scrolltopmain"));


        scrollTopMainBack = (ImageView) findViewById(AppSettings.getID("scrolltopmainback"));
        scrollTopSettings = (LinearLayout)findViewById(AppSettings.getID("scrolltopsettings"));
        scrollTopSettingsBack = (ImageView)findViewById(AppSettings.getID("scrolltopsettingsback"));
        scrollTopChange = (LinearLayout)findViewById(AppSettings.getID("scrolltopchange"));
        scrollTopChangeBack = (ImageView)findViewById(AppSettings.getID("scrolltopchangeback"));
        scrollShareOpt = (LinearLayout)findViewById(AppSettings.getID("shareopt"));
        scrollShareOptBack = (ImageView)findViewById(AppSettings.getID("shareoptback"));

        ImageView btSettings = (ImageView)findViewById(AppSettings.getID("btsettings"));
        ImageView btSwap = (ImageView)findViewById(AppSettings.getID("btswap"));
        ImageView btTrash = (ImageView)findViewById(AppSettings.getID("bttrash"));
        ImageView btMoveDown = (ImageView)findViewById(AppSettings.getID("btmovedown"));
        ImageView btMoveUp = (ImageView)findViewById(AppSettings.getID("btmoveup"));
        ImageView btFlipH = (ImageView)findViewById(AppSettings.getID("btfliph"));
        ImageView btDuplicate = (ImageView)findViewById(AppSettings.getID("btduplicate"));
        changeIcon= (ImageView)findViewById(AppSettings.getID("changeicon"));
        btLock= (ImageView)findViewById(AppSettings.getID("btlock"));
        btUnlock= (ImageView)findViewById(AppSettings.getID("btunlock"));

        ImageView btOk = (ImageView)findViewById(AppSettings.getID("btok"));
        ImageView btCancel = (ImageView)findViewById(AppSettings.getID("btcancel"));

        hScroll2 = (FrameLayout) findViewById(AppSettings.getID("hscroll2"));
        hScroll3 = (FrameLayout) findViewById(AppSettings.getID("hscroll3"));

        //set fonts
        txtFacebook.setTypeface(AppSettings.fontFutura);
        txtEmail.setTypeface(AppSettings.fontFutura);
        txtTwitter.setTypeface(AppSettings.fontFutura);
        // Of the four labels, only the e-mail one gets its text replaced here, upper-cased from
        // the EMAIL string.
        txtEmail.setText(getResources().getString(AppSettings.getIDString("EMAIL")).toUpperCase());
        txtGoogle.setTypeface(AppSettings.fontFutura);

        // The bottom item row and the top swap row both show thumbnails of category curCat. Their
        // click handlers differ: one adds a new layer, the other replaces the image of the current
        // layer.
        scrollBar3.setAdapter(mAdapter);

        //top swap
        scrollTopSwap.setAdapter(mTopAdapter);
        scrollTopSwap.setOnItemClickListener(onclickswap);

        //bottom category elements
        scrollBar3.setOnItemClickListener(onClickElement);


        //adjust events
        View.OnClickListener adjustListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Brackets the seek bar reset so onProgressChanged skips doAdjust; otherwise
                // opening a tool would at once apply its start value to the layer.
                ignoreSeek = true;

                // The id of the clicked view is one of the ADJUST codes assigned in onCreate. The
                // four filter tools start the bar at 50 of 100. Transparency switches the range to
                // 0..255 and starts at the layer's committed alpha, for example 128 for a layer
                // left half transparent.
                currentAdjust = v.getId();
                seekBar.setProgress(50);
                seekBar.setMax(100);

                switch (currentAdjust) {

                    case ADJUST_BRIGHTNESS:
                        currentAdjust = ADJUST_BRIGHTNESS;
                        changeIcon.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("ec3botbright_p")));
                        break;
                    case ADJUST_CONTRAST:
                        changeIcon.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("ec3botcontrast_p")));
                        currentAdjust = ADJUST_CONTRAST;
                        break;
                    case ADJUST_SATURATION:
                        changeIcon.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("ec3botsaturation_p")));
                        currentAdjust = ADJUST_SATURATION;
                        break;
                    case ADJUST_COLOR:
                        changeIcon.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("ec3botcolor_p")));
                        currentAdjust = ADJUST_COLOR;
                        break;
                    case ADJUST_TRANSP:
                        changeIcon.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("ec3bottransp_p")));
                        currentAdjust = ADJUST_TRANSP;
                        seekBar.setMax(255);
                        seekBar.setProgress(layersAlpha.get(currentLayer));
                        break;
                }

                ignoreSeek = false;

                // Closing the settings bar with SHOW_CHANGE makes the change bar, with the slider
                // and OK and cancel, slide in once the exit animation ends.
                hideTopSettingsBar(SHOW_CHANGE);
            }
        };
        //bottom
        btBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the same zoom guard and confirmation dialog
                // apply.
                onBackPressed();
            }
        });
        btExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Studio.this);
                builder.setMessage(getResources().getString(AppSettings.getIDString("NEW_CREATION_CONFIRM")))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(AppSettings.getIDString("YES")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Exit closes the screen after its own confirmation and leaves
                                // confirmBack false.
                                confirmBack = false;
                                finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(AppSettings.getIDString("NO")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // A dialog is shown only while the activity is not finishing; the same guard comes
                // before every dialog in this class.
                if (!Studio.this.isFinishing()) {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        btShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Share mode starts here, so onTouch stops handling gestures.
                isShare = true;
                
                // The base and all layers are flattened into AppSettings.original before any bar
                // moves, so save, mail, Facebook and the share chooser act on the finished
                // picture.
                generateFinal();

                // Only the one visible top bar is closed. From the change bar the pending preview
                // is also undone with doCancel, so an unconfirmed slider value does not stay on
                // the layer.
                if (scrollTopSwapBack.getVisibility()==View.VISIBLE){
                    hideTopSwapBar(SHOW_NONE);
                }else if (scrollTopSettingsBack.getVisibility()==View.VISIBLE){
                    hideTopSettingsBar(SHOW_NONE);
                }else if (scrollTopChangeBack.getVisibility()==View.VISIBLE){
                    hideTopChangeBar(SHOW_NONE);
                    doCancel();
                }else if (scrollTopMainBack.getVisibility()==View.VISIBLE){
                    hideTopMainBar(SHOW_NONE);
                }

                // The share bar appears only after the bottom bar's exit animation ends; center
                // and zoomOutRunnable then fit the whole picture on screen.
                hideBottomMainBar(SHOW_SHARE);
                center();
                sizeHandler.post(zoomOutRunnable);
            }
        });
        txtFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // FBMain gets its mode from the op extra and the photo from its static field,
                // which is set here to the flattened image.
                Bundle bu = new Bundle();
                bu.putString("op", "post");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Studio.this, FBMain.class);

                FBMain.isKindle = AppSettings.isKindle;
                FBMain.photoToUpload = AppSettings.original;
                intent.putExtras(bu);

                Studio.this.startActivity(intent);
                AppSettings.sendAnalyticsEvent(Studio.this,"Destination","Click","Facebook");

            }
        });
        txtTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Studio.this,TwitterActivity.class);
                Studio.this.startActivity(intent);
                AppSettings.sendAnalyticsEvent(Studio.this,"Destination","Click","Twitter");

            }
        });
        // The Google label stays hidden and gets no click handler.
        txtGoogle.setVisibility(View.GONE);
        txtEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The mail attachment is one fixed file in AppSettings.dataRoot, overwritten
                    // on each send and written as JPEG at quality 100.
                    File f = new File(AppSettings.dataRoot,"mail.jpg");
                    OutputStream fOut = new FileOutputStream(f);
                    AppSettings.original.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                    fOut.close();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(AppSettings.getIDString("FUNTASTIC_FACE_CREATION")));
                    intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(f));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // A missing mail app and a failure while writing the file both end in the same
                    // error toast.
                    try {
                        Studio.this.startActivity(intent);
                        AppSettings.sendAnalyticsEvent(Studio.this,"Destination","Click","Mail");
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Studio.this,
                                getResources().getString(AppSettings.getIDString("ERROR_SENDING_MAIL")),
                                Toast.LENGTH_SHORT).show();
                    }



                } catch (Exception e) {
                    Toast.makeText(Studio.this,
                            getResources().getString(AppSettings.getIDString("ERROR_SENDING_MAIL")), Toast.LENGTH_SHORT).show();
                }
            }
        });
        btBackShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isShare = false;

                hideShareBar(SHOW_BOTTOM_MAIN);

                if (layers.getChildCount()>0){
                    showTopMainBar();
                }
                showBottomMainBar(SHOW_NONE, false);

                sizeHandler.post(zoomInRunnable);

            }
        });
        btShareOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showShareOptions();

            }
        });

        btSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The spinner is shown on the UI thread. The writing runs on a plain thread, which
                // hides the spinner again through runOnUiThread.
                progress.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File cacheDir = getFilesDir();

                        String state = Environment.getExternalStorageState();

                        // With external storage mounted, pictures go to a FuntasticFace folder on
                        // it, created on first save; otherwise the app's private files directory
                        // is used.
                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            cacheDir =  new File(Environment.getExternalStorageDirectory()+"/FuntasticFace");
                            // create the directory if not exist
                            if( !cacheDir.exists() ) {
                                cacheDir.mkdir();
                            }
                        }

                        String msg;

                        try {

                            // The current time in milliseconds gives each save its own file name.
                            File file = new File(cacheDir,"funtastic" + System.currentTimeMillis() + ".jpg");

                            // Private storage: from Gingerbread on, the file is created and marked
                            // readable by everyone; older releases write through openFileOutput in
                            // world-readable mode.
                            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    file.createNewFile();
                                    file.setReadable(true, false);
                                    OutputStream fOut = new FileOutputStream(file);
                                    AppSettings.original.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                    fOut.close();
                                } else {
                                    String filename = "fih" + System.currentTimeMillis() + ".jpg";
                                    OutputStream fOut = openFileOutput(filename, MODE_WORLD_READABLE);
                                    AppSettings.original.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                    fOut.close();
                                }
                            } else {
                                OutputStream fOut = new FileOutputStream(file);
                                AppSettings.original.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.close();
                            }


                            // The media scanner learns about the new file so gallery apps list it.
                            // Before Froyo this is a media-mounted broadcast; later releases use
                            // MediaScannerConnection.scanFile.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(file.getAbsolutePath())));
                            } else {

                                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        MyLog.d("MediaScanner", "Scanned " + path + ":");
                                        MyLog.d("MediaScanner", "-> uri=" + uri);
                                    }
                                });
                            }
                            // Any exception above turns the message into ERROR instead of SAVED.
                            // Either way the analytics event is sent and the result is shown in a
                            // dialog.
                            msg = getResources().getString(AppSettings.getIDString("SAVED"));
                        }catch(Exception e){
                            msg = getResources().getString(AppSettings.getIDString("ERROR"));
                        }

                        AppSettings.sendAnalyticsEvent(Studio.this,"Destination","Click","Save File");


                        final String mmsg = msg;
                        // Dialogs and view changes must run on the UI thread, so the result is
                        // handed back there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Studio.this);
                                builder.setMessage(mmsg)
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(AppSettings.getIDString("OK")), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                if (!Studio.this.isFinishing()){
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                progress.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();

            }
        });

        ImageView btAlpha = (ImageView) findViewById(AppSettings.getID("btalpha"));
        // Each adjust button's id is overwritten with its ADJUST code; adjustListener relies on
        // this to tell the buttons apart.
        btAlpha.setId(ADJUST_TRANSP);
        btAlpha.setOnClickListener(adjustListener);
        ImageView btBright = (ImageView) findViewById(AppSettings.getID("btbright"));
        btBright.setId(ADJUST_BRIGHTNESS);
        btBright.setOnClickListener(adjustListener);
        ImageView btContrast = (ImageView) findViewById(AppSettings.getID("btcontrast"));
        btContrast.setId(ADJUST_CONTRAST);
        btContrast.setOnClickListener(adjustListener);
        ImageView btColor = (ImageView) findViewById(AppSettings.getID("btcolor"));
        btColor.setId(ADJUST_COLOR);
        btColor.setOnClickListener(adjustListener);

        ImageView btSaturation  = (ImageView) findViewById(AppSettings.getID("btsaturation"));
        btSaturation.setId(ADJUST_SATURATION);
        btSaturation.setOnClickListener(adjustListener);


        btLock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Locking lets mBase be dragged and turns rotation off on every layer. onTouch
                // then forwards each event to all layers, so the composition pans and zooms
                // together.
                if (!isLocked){

                    btUnlock.setVisibility(View.VISIBLE);
                    mBase.canDrag =true;

                    isLocked = true;

                    hideTopSettingsBar(SHOW_NONE);
                    hideTopSwapBar(SHOW_NONE);
                    hideTopSettingsBar(SHOW_NONE);
                    // The top and bottom main bars fade out, and fadeOutTopMainBar also brings up
                    // the unlock button.
                    fadeOutTopMainBar();
                    fadeOutBottomMainBar();

                    for (int i=layers.getChildCount()-1;i>=0;--i){

                        StudioImage si = (StudioImage)layers.getChildAt(i);
                        si.useRotate=false;

                    }
                }
            }
        });

        btUnlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlocking restores editing of one layer at a time with rotation and fades the
                // bars back in; fadeInTopMainBar hides the unlock button again.
                if (isLocked){
                    btUnlock.setVisibility(View.GONE);
                    mBase.canDrag =false;
                    isLocked=false;

                    for (int i=layers.getChildCount()-1;i>=0;--i){
                        StudioImage si = (StudioImage)layers.getChildAt(i);
                        si.useRotate=true;
                    }

                    fadeInBottomMainBar();
                    fadeInTopMainBar();

                }
            }
        });

        btAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only while the category row is hidden, so a repeated tap does not restart
                // its slide-in.
                if (scrollBar2Back.getVisibility()==View.GONE){

                    // With curCat at -1 both adapters are empty and no category name matches for
                    // highlighting until one is tapped.
                    curCat=-1;

                    // Dragging the base is turned off while an item is being picked.
                    mBase.canDrag=false;

                    hideTopMainBar(SHOW_NONE);
                    hideTopSettingsBar(SHOW_NONE);
                    hideTopSwapBar(SHOW_NONE);
                    hideTopSettingsBar(SHOW_NONE);
                    hideTopChangeBar(SHOW_NONE);

                    showScroll2(false);
                }
            }
        });

        btMoveDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Moving down swaps the layer with the one beneath it in z-order. With four layers
                // and currentLayer 2, the view is removed, currentLayer becomes 1, the view goes
                // back in at 1, and all four lists swap entries 1 and 2 to stay aligned.
                if (currentLayer>0){
                    View v2 = layers.getChildAt(currentLayer);
                    layers.removeViewAt(currentLayer);
                    currentLayer--;
                    layers.addView(v2, currentLayer);
                    Collections.swap(layersAlpha, currentLayer, currentLayer+1);
                    Collections.swap(layersPic, currentLayer, currentLayer+1);
                    Collections.swap(layersInfo, currentLayer, currentLayer+1);
                    Collections.swap(layersCats, currentLayer, currentLayer+1);
                }
            }
        });
        btMoveUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of move down: with four layers, currentLayer 1 becomes 2 and entries 1
                // and 2 swap, while the top layer (index 3) stays where it is.
                if (currentLayer<layers.getChildCount()-1){

                    View v2 = layers.getChildAt(currentLayer);
                    layers.removeViewAt(currentLayer);
                    currentLayer++;
                    layers.addView(v2, currentLayer);
                    Collections.swap(layersAlpha, currentLayer, currentLayer-1);
                    Collections.swap(layersPic, currentLayer, currentLayer-1);
                    Collections.swap(layersInfo, currentLayer, currentLayer-1);
                    Collections.swap(layersCats, currentLayer, currentLayer-1);

                }
            }
        });
        btFlipH.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StudioImage v2 = (StudioImage)layers.getChildAt(currentLayer);
                v2.flipH();
                AppSettings.sendAnalyticsEvent(Studio.this,"Edit Image","Click","Flip");
            }
        });
        btSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideTopMainBar(SHOW_SETTINGS);
                AppSettings.sendAnalyticsEvent(Studio.this,"Edit Image","Click","Settings");
            }
        });
        btSwap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The swap row lists the current layer's own category, so curCat is taken from
                // layersCats before the bar opens.
                curCat = layersCats.get(currentLayer);
                hideTopMainBar(SHOW_SWAP);
                AppSettings.sendAnalyticsEvent(Studio.this,"Edit Image","Click","Swap");
            }
        });
        btTrash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The confirmation appears only when at least one layer exists.
                if (layers.getChildCount()>0){

                    AlertDialog.Builder builder = new AlertDialog.Builder(Studio.this);
                    builder.setMessage(getResources().getString(AppSettings.getIDString("DELETE")))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(AppSettings.getIDString("YES")), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The view and the same index in all four lists are removed
                                    // together. The selection then falls to the top remaining
                                    // layer: deleting index 0 of three leaves two and selects
                                    // index 1. With no layers left, curCat stays -1, the top bar
                                    // closes and the category row returns.
                                    if (layers!=null && currentLayer>-1){
                                        layers.removeViewAt(currentLayer);
                                        layersAlpha.remove(currentLayer);
                                        layersInfo.remove(currentLayer);
                                        layersCats.remove(currentLayer);
                                        layersPic.remove(currentLayer);
                                        currentLayer = layers.getChildCount()-1;

                                        if (currentLayer>=0){
                                            ((StudioImage)layers.getChildAt(currentLayer)).pop();
                                        }

                                        curCat = -1;

                                        if (currentLayer>=0){
                                            curCat = layersCats.get(currentLayer);
                                        }else {
                                            hideTopMainBar(SHOW_NONE);
                                            showScroll2(false);
                                        }
                                    }
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(getResources().getString(AppSettings.getIDString("NO")), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    if (!Studio.this.isFinishing()){
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }

            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doOk();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        btDuplicate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // doDuplicate puts the copy on top and selects it.
                doDuplicate();
                AppSettings.sendAnalyticsEvent(Studio.this,"Edit Image","Click","Duplicate");
            }
        });

        // Initial range for transparency; adjustListener resets the range for every tool.
        seekBar.setMax(255);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
             public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each slider step is previewed live on the layer. It becomes permanent only
                // through doOk, and doCancel reverts it.
                if (!ignoreSeek){
                    doAdjust(i);
                }
             }
             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {

             }
             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {

             }
        });

        // All touch enters through touchmaster, and onTouch passes it on to mBase and the layers.
        touchMaster.setOnTouchListener(this);
        mBase = (StudioImage) findViewById(AppSettings.getID("base"));
        mBase.setImageBitmap(bitmap);

        mBase.setMode(StudioImage.MODE_MULTITOUCH);

        // The base never rotates, and it reports the end of its touches through didStopTouching.
        mBase.useRotate=false;
        mBase.listener = this;

        float scale;

        if (AppSettings.original.getWidth()>AppSettings.original.getHeight()){
        }

        // Fits the photo to the screen width and centers it vertically. For a 1080x1920 screen and
        // a 2160x2880 photo the scale is 0.5 and the pan is -960 + 1440*0.5 = -240.
        scale = (float) screenWidth / (float)AppSettings.original.getWidth();
        mBase.zoom(scale);
        mBase.pan(0, -screenHeight/2+AppSettings.original.getHeight()/2*scale);

        // The +2 makes the fitted size slightly larger than the screen, for example 1082 pixels
        // across a 1080 pixel screen.
        onehundredHeight = (float)(screenHeight+2) / (float)AppSettings.original.getHeight();
        onehundredWidth = (float)(screenWidth+2) / (float)AppSettings.original.getWidth();


        //initializations
        initCategories();


        //show the bottom bar and the categories after a short delay

        Handler handler = new Handler();
        // The delay lets the layout settle before the bottom bar animates. isAnimInit true replays
        // its slide even if the bar is already visible, then opens the category row and finally
        // zooms the photo in.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                curCat=-1;

                bottomBar1.setVisibility(View.VISIBLE);
                showBottomMainBar(SHOW_BOTTOM_CAT, true);
            }
        }, 100);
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
    protected void onDestroy() {
        super.onDestroy();

        // Removes a fixed temporary file from external storage; delete just returns false when the
        // file is absent.
        File f = new File(Environment.getExternalStorageDirectory(),".funtastic.png");
        f.delete();


        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);

        // Interstitials show only when ads are on and no pack has been bought. Kindle builds use
        // the Amazon SDK, which falls back to AdMob when its ad fails to load.
        if (AppSettings.useAds&&!PacksUtils.isAnyPackBuy(prefs)) {
            if (!AppSettings.isKindle) {
                //show interstitial
                launchAdMobInterstitial();
            } else {

                launchAmazonInterstitial();
            }
        }

    }

    private com.amazon.device.ads.InterstitialAd interstitialAdAmazon;
    /**
     * The ad is shown as soon as it loads, and a load failure starts the AdMob interstitial
     * instead.
     */
    private void launchAmazonInterstitial() {
        AdRegistration.registerApp(this);
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        interstitialAdAmazon = new com.amazon.device.ads.InterstitialAd(this);
        interstitialAdAmazon.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                interstitialAdAmazon.showAd();
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {

                launchAdMobInterstitial();
            }

            @Override
            public void onAdExpanded(Ad ad) {
            }

            @Override
            public void onAdCollapsed(Ad ad) {

            }

            @Override
            public void onAdDismissed(Ad ad) {

            }
        });
        interstitialAdAmazon.loadAd();
    }



    private InterstitialAd interstitialAd;
    /**
     * Each call builds a new interstitial and shows it from onAdLoaded; if loading fails, nothing
     * is shown.
     */
    private void launchAdMobInterstitial() {
        interstitialAd = new InterstitialAd(this);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.setAdUnitId(AppSettings.interstitial);
        interstitialAd.loadAd(adRequest);


        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });

    }


    /**
     * Set only when the user confirms the back dialog, so the next onBackPressed goes straight to
     * the default handling.
     */
    boolean confirmBack = false;
    @Override
    public void onBackPressed() {
        // Back does nothing while the zoom runnables keep changing the views.
        if (!isZooming){

            if (confirmBack){
                super.onBackPressed();
            }else{

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                String msg="";
                // The prompt depends on the mode: a new creation from the share screen, or a
                // return to the menu while editing.
                if (isShare){
                    msg=getResources().getString(AppSettings.getIDString("NEW_CREATION_CONFIRM"));
                }else{
                    msg=getResources().getString(AppSettings.getIDString("BACK_TO_MENU_CONFIRM"));
                }
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(AppSettings.getIDString("YES")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                confirmBack = true;
                                finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(AppSettings.getIDString("NO")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                if (!Studio.this.isFinishing()){
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        }
    }

    /**
     * Highlights the current category name in the category row. Only children whose class is
     * exactly FrameLayout are checked, and child 1 of each is taken as its label. The one whose id
     * equals curCat turns blue and the others white; clearAll whitens every one.
     */
    private void setMenuCatColor(boolean clearAll){

        int tot = scrollBar2.getChildCount();
        for (int i=0;i<tot;i++){
            if (scrollBar2.getChildAt(i).getClass()==FrameLayout.class){
                FrameLayout fl = (FrameLayout)scrollBar2.getChildAt(i);
                TextView tv = (TextView)fl.getChildAt(1);
                if (tv!=null){
                    if (curCat==fl.getId()&&!clearAll){
                        tv.setTextColor(Color.rgb(94, 172, 204));
                    }else{
                        tv.setTextColor(Color.WHITE);
                    }
                }

            }
        }
    }

    /**
     * Previews a slider value on the selected layer. The four filter tools call StudioImage
     * setters with 0..100; transparency sets 0..255 alpha, through setImageAlpha from Jelly Bean
     * and setAlpha before. Nothing is stored, since layersAlpha changes only in doOk.
     */
    private void doAdjust(int i) {

        StudioImage si = (StudioImage)layers.getChildAt(currentLayer);

        switch(currentAdjust){
            case ADJUST_BRIGHTNESS:
                si.setBrightness(i);
                break;
            case ADJUST_CONTRAST:
                si.setContrast(i);
                break;
            case ADJUST_SATURATION:
                si.setSaturation(i);
                break;
            case ADJUST_COLOR:
                si.setColor(i);
                break;
            case ADJUST_TRANSP:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    si.setImageAlpha(i);
                }else{
                    si.setAlpha(i);
                }
                break;
        }

    }

    /**
     * Commits the adjustment. For filters the slider value is applied once more, then the layer's
     * bitmap is drawn onto itself through the current color filter in SRC mode, so each pixel
     * becomes its filtered value. The filter is then cleared so it is not applied twice. For
     * transparency only layersAlpha records the value, since the view already shows it.
     */
    private void doOk() {

        StudioImage si = (StudioImage)layers.getChildAt(currentLayer);
        switch(currentAdjust){
            case ADJUST_BRIGHTNESS:
            case ADJUST_CONTRAST:
            case ADJUST_SATURATION:
            case ADJUST_COLOR:
                //apply the adjust the slider shows
                doAdjust(seekBar.getProgress());
                // A Canvas needs this bitmap to be mutable; layer bitmaps pass through
                // MiscUtils.convertToMutable or a mutable copy before they reach a view.
                Bitmap copy = ((BitmapDrawable)si.getDrawable()).getBitmap();
                Canvas cv = new Canvas(copy);
                Paint mPaint = new Paint();
                mPaint.setAntiAlias(false);
                // With antialiasing and filtering off and SRC mode, pixels are replaced one for
                // one instead of blended with the old ones.
                mPaint.setFilterBitmap(false);
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                mPaint.setColorFilter(si.getCurrentColorFilter());
                cv.drawBitmap(copy, 0, 0, mPaint);
                si.setColorFilter(null);
                break;

            case ADJUST_TRANSP:

                layersAlpha.set(currentLayer,seekBar.getProgress());
                break;
        }

        // Either way the change bar closes and the settings bar slides back in.
        hideTopChangeBar(SHOW_SETTINGS);

    }

    /**
     * Reverts a preview. Filters are dropped, and transparency returns to the committed value in
     * layersAlpha, for example 255 for a layer never changed.
     */
    private void doCancel() {
        StudioImage si = (StudioImage)layers.getChildAt(currentLayer);
        switch(currentAdjust){
            case ADJUST_BRIGHTNESS:
            case ADJUST_CONTRAST:
            case ADJUST_SATURATION:
            case ADJUST_COLOR:
                si.setColorFilter(null);
                break;

            case ADJUST_TRANSP:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    si.setImageAlpha(layersAlpha.get(currentLayer));
                }else{
                    si.setAlpha(layersAlpha.get(currentLayer));
                }
                break;
        }

        hideTopChangeBar(SHOW_SETTINGS);

    }

    /**
     * Clones the selected layer on top of the stack. The clone gets the same alpha, a copy of the
     * image matrix moved 30 pixels on both axes so it shows beside the source, and its own mutable
     * bitmap copy, so a later filter commit changes only one of them. PackInfo and category are
     * shared by reference.
     */
    private void doDuplicate() {
        StudioImage newsi = new StudioImage(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        newsi.setLayoutParams(params);
        StudioImage si = (StudioImage)layers.getChildAt(currentLayer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newsi.setImageAlpha(layersAlpha.get(currentLayer));
        }else{
            newsi.setAlpha(layersAlpha.get(currentLayer));
        }

        newsi.setDrawingCacheEnabled(true);

        Matrix m = new Matrix();
        m.set(si.getImageMatrix());
        newsi.setMatrix(m);

        //pan a bit
        newsi.pan(-30,-30);

        // Appended while currentLayer still points at the source; currentLayer moves to the new
        // top entry only after all four lists have grown.
        layersPic.add(layersPic.get(currentLayer).copy(layersPic.get(currentLayer).getConfig(),true));


        layers.addView(newsi);
        layersAlpha.add(layersAlpha.get(currentLayer));
        layersCats.add(layersCats.get(currentLayer));
        layersInfo.add(layersInfo.get(currentLayer));

        currentLayer = layers.getChildCount()-1;
        newsi.setImageBitmap(layersPic.get(currentLayer));
    }

    /////////////////////////
    /// generate the final image
    ////////////////////////
    private void generateFinal(){

        // Draws the base bitmap into AppSettings.original at full size, then each layer with its
        // zoom raised to match. finalzoom is the zoom at which the shown width equals the original
        // width: an original 2160 wide, zoom 0.5 and image size 1080 give 1.0, so everything is
        // zoomed by 2 for drawing and back by 0.5 afterwards.
        Canvas c = new Canvas(AppSettings.original);
        Paint p = new Paint();

        c.drawBitmap(((BitmapDrawable)mBase.getDrawable()).getBitmap(),0,0,p);

        PointF size = mBase.getImageSize();

        float finalzoom = (float)AppSettings.original.getWidth()*mBase.getZoom()/size.x;
        float basez = mBase.getZoom();
        mBase.zoom(finalzoom/basez);

        // The base pan, read after rescaling, shifts the canvas so the layers land where they sit
        // over the photo; the reverse translate and zoom restore the on-screen state.
        PointF panBase = mBase.getPan();
        c.translate(-panBase.x, -panBase.y);

        // Children are drawn in index order, bottom to top, matching their on-screen stacking.
        for (int i=0;i<layers.getChildCount();i++){
            StudioImage si = (StudioImage)layers.getChildAt(i);

            si.zoom((finalzoom)/basez);
            si.draw(c);
            si.zoom((basez)/finalzoom);

        }

        c.translate(panBase.x, panBase.y);

        mBase.zoom(basez/finalzoom);

    }

    /**
     * Whether the item row gets one extra tile after the items, for buying, downloading or showing
     * download progress; it is set in updateCatElements.
     */
    private boolean isCatMore = false;

    private BaseAdapter mAdapter = new BaseAdapter(){
        @Override
        public int getCount() {
            ArrayList<PackInfo> list;

            // With no valid category the count is zero; otherwise it is the items plus the extra
            // tile. 12 items with isCatMore give 13, and position 12 is the extra tile.
            if (curCat==-1||AppSettings.cats.size()==0||curCat>=AppSettings.cats.size())
                return 0;


            list = AppSettings.cats.get(curCat).info;
            return list.size()+(isCatMore?1:0);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        // Builds a new view for every position and never reuses the view passed in.
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ArrayList<PackInfo> list = AppSettings.cats.get(curCat).info;
            // The extra tile is chosen in this order: a buy button that opens InApp for an
            // unpurchased category, a progress label while its paid pack downloads, a download
            // button when the pack folder is missing, or else an empty View.
            if (position==list.size()&&isCatMore){
                final Pack cat = AppSettings.cats.get(curCat);

                if (!cat.isPurchased){
                    ImageView ivMore = new ImageView(Studio.this);
                    ivMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    ivMore.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("ec3botmore_button")));
                    // The category index travels as the view id so the click can pass it to InApp.
                    ivMore.setId(curCat);

                    ivMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Studio.this, InApp.class);
                            intent.putExtra("cat", view.getId());
                            startActivityForResult(intent, INAPP_ACTION);
                            AppSettings.sendAnalyticsEvent(Studio.this,"Edit Image","Buy Category",cat.displayName);
                        }
                    });
                    return ivMore;
                }else if (downloadingPacks.get(cat.groupID)!=null) {

                    LayoutInflater mInflater = LayoutInflater.from(Studio.this);
                    FrameLayout load = (FrameLayout)mInflater.inflate(AppSettings.getIDLayout("download"), null);

                    TextView tv = (TextView)load.findViewById(AppSettings.getID("prog"));
                    tv.setTypeface(AppSettings.fontFutura);
                    tv.setText(downloadingPacksProgress.get(cat.groupID));
                    // Registered so onProgressUpdate can write later percentages straight into
                    // this label.
                    downloadingPacksTextView.put(cat.groupID,tv);

                    return load;
                }else if (!PacksUtils.existsPaidPackDir(cat)){
                    ImageView ivMore = new ImageView(Studio.this);
                    ivMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    ivMore.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable("ec3download_button")));
                    ivMore.setId(curCat);

                    ivMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            askDownloadPack(AppSettings.cats.get(curCat));
                        }
                    });
                    return ivMore;
                }else{
                    return new View(Studio.this);
                }

            }else{


                final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
                // Thumbnails use the pack version stored under the group id after a paid download,
                // or the category's own version when none is stored.
                int version = prefs.getInt(AppSettings.cats.get(curCat).groupID,-1);
                if (version==-1) version = AppSettings.cats.get(curCat).version;

                Bitmap b = PacksUtils.getThumbnail(AppSettings.cats.get(curCat).groupID,
                        version, list.get(position).baseName, AppSettings.cats.get(curCat).isPurchased);

                // A missing thumbnail gives a zero-size LinearLayout, so the item takes no space.
                if (b==null){
                    LinearLayout ll = new LinearLayout(Studio.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                    ll.setLayoutParams(params);
                    return ll;
                }

                LayoutInflater mInflater = LayoutInflater.from(Studio.this);
                View vv = mInflater.inflate(AppSettings.getIDLayout("listelement"), null);

                ViewHolder holder = new ViewHolder();
                holder.pic = (ImageView) vv.findViewById(AppSettings.getID("pic"));
                holder.sep = (ImageView)vv.findViewById(AppSettings.getID("sep"));

                holder.pic.setImageBitmap(b);

                // The tag carries the position, which the click handlers read back to find the
                // PackInfo.
                vv.setTag(Integer.valueOf(position));

                // The separator is hidden only after the last tile, for example position 11 of 12
                // items when there is no extra tile.
                if (position<(list.size()-1)||isCatMore){
                    holder.sep.setVisibility(View.VISIBLE);
                }else{
                    holder.sep.setVisibility(View.GONE);
                }

                return vv;
            }
        }

        // Holds a tile's two views only while it is filled; it is not kept on the view, whose tag
        // carries the position instead.
        class ViewHolder
        {
            ImageView pic;
            ImageView sep;
        }
    };

    private BaseAdapter mTopAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Same items as mAdapter but without the extra tile, and thumbnails always use the
            // category's own version.
            if (curCat==-1) return 0;

            ArrayList<PackInfo> list = AppSettings.cats.get(curCat).info;
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ArrayList<PackInfo> list = AppSettings.cats.get(curCat).info;

            Bitmap b = PacksUtils.getThumbnail(AppSettings.cats.get(curCat).groupID,
                    AppSettings.cats.get(curCat).version, list.get(position).baseName, AppSettings.cats.get(curCat).isPurchased);

            if (b==null){
                LinearLayout ll = new LinearLayout(Studio.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                ll.setLayoutParams(params);
                return ll;
            }

            LayoutInflater mInflater = LayoutInflater.from(Studio.this);

            View vv = mInflater.inflate(AppSettings.getIDLayout("listelement"), null);

            ViewHolder holder = new ViewHolder();
            holder.pic = (ImageView) vv.findViewById(AppSettings.getID("pic"));
            holder.sep = (ImageView)vv.findViewById(AppSettings.getID("sep"));

            holder.pic.setImageBitmap(b);

            vv.setTag(Integer.valueOf(position));

            if (position<(list.size()-1)||isCatMore){
                holder.sep.setVisibility(View.VISIBLE);
            }else{
                holder.sep.setVisibility(View.GONE);
            }

            return vv;
        }

        class ViewHolder
        {
            ImageView pic;
            ImageView sep;
        }
    };

    private AdapterView.OnItemClickListener onClickElement = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Adds the tapped item as a new top layer. Only views whose class is exactly
            // LinearLayout are handled, and only with a category chosen, so the extra tiles
            // (ImageView, FrameLayout or plain View) never add a layer.
            if (view.getClass()==LinearLayout.class&&curCat>-1){

                mBase.canDrag = false;

                final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
                int version = prefs.getInt(AppSettings.cats.get(curCat).groupID,-1);
                if (version==-1) version = AppSettings.cats.get(curCat).version;

                // The tag set in getView gives the index into the category's items.
                PackInfo info = AppSettings.cats.get(curCat).info.get((Integer)view.getTag());

                StudioImage si = new StudioImage(Studio.this);
                si.setDrawingCacheEnabled(true);

                Bitmap b = PacksUtils.getImage(AppSettings.cats.get(curCat).groupID,
                        version, info.baseName, AppSettings.cats.get(curCat).isPurchased);

                // The bitmap goes through MiscUtils.convertToMutable before it is stored and
                // shown; a null result adds nothing.
                b = MiscUtils.convertToMutable(b, getFilesDir());

                if (b!=null){

                    // Bitmap, info, view, alpha 255 and category are appended together so the four
                    // lists stay aligned with the children, and the new layer becomes current.
                    layersPic.add(b);
                    layersInfo.add(info);
                    si.setImageBitmap(b);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                    si.setLayoutParams(params);
                    layers.addView(si);
                    layersAlpha.add(255);
                    layersCats.add(curCat);
                    currentLayer = layers.getChildCount()-1;

                    // Centers the image on screen: a 400x300 bitmap on a 1080x1920 screen gives
                    // 340 and 810, passed negated to pan. The item's own pointScale then sets its
                    // starting size.
                    int midw = screenWidth/2-b.getWidth()/2;
                    int midh = screenHeight/2-b.getHeight()/2;

                    si.pan(-midw, -midh);
                    si.zoomcenter(info.pointScale);

                    // The item and category rows slide away and the top main bar appears for the
                    // new layer.
                    hideBar3();
                    showTopMainBar();

                }
            }
        }
    };

    //swap the current layer's image for another one of the same category
    private AdapterView.OnItemClickListener onclickswap = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // Replaces the current layer's image with another item of the same category while
            // keeping its placement. The zoom is first scaled by the ratio of the two pointScale
            // values, then the layer is panned so the new anchor point lands on the old one.
            StudioImage si = (StudioImage)layers.getChildAt(currentLayer);
            PackInfo currentInfo = layersInfo.get(currentLayer);
            PackInfo info = AppSettings.cats.get(curCat).info.get((Integer)view.getTag());

            Bitmap b = PacksUtils.getImage(AppSettings.cats.get(curCat).groupID,
                    AppSettings.cats.get(curCat).version, info.baseName, AppSettings.cats.get(curCat).isPurchased);

            b = MiscUtils.convertToMutable(b, getFilesDir());

            si.setImageBitmap(b);
            si.zoomlefttop(info.pointScale/currentInfo.pointScale);

            //keep the anchor point of the new image where the old one was
            float curZoom = si.getZoom();
            // With an old anchor x of 100 and pointScale 1, a new anchor x of 80 and zoom 2, the
            // offset is (200 - 160) / 1 = 40, so the layer pans by -40 horizontally.
            float offsetXDiff = (currentInfo.pointX*curZoom-info.pointX*curZoom)/currentInfo.pointScale;
            float offsetYDiff = (currentInfo.pointY*curZoom-info.pointY*curZoom)/currentInfo.pointScale;

            si.pan(-offsetXDiff, -offsetYDiff);

            MyLog.d("FUNTASTIC","CurrentXYS:"+currentInfo.pointX+","+currentInfo.pointY+"->"+currentInfo.pointScale);
            MyLog.d("FUNTASTIC","NewXYS:"+info.pointX+","+info.pointY+"->"+info.pointScale);
            MyLog.d("FUNTASTIC","Current Zoom:"+curZoom);
            MyLog.d("FUNTASTIC","offset:"+offsetXDiff+","+offsetYDiff);

            // Only the bitmap and info change. Alpha and category stay, since the swap row shows
            // the layer's own category.
            layersPic.set(currentLayer, b);
            layersInfo.set(currentLayer, info);
        }
    };

    /**
     * Refreshes the item row for curCat. It highlights the category, hides the row and resets its
     * scroll, decides on the extra tile, slides the row in, and offers a pack update if one is
     * due.
     */
    private void updateCatElements(){

        setMenuCatColor(false);
        scrollBar3.setVisibility(View.GONE);
        scrollBar3.resetScroll();
        mAdapter.notifyDataSetChanged();

        final Pack cat = AppSettings.cats.get(curCat);

        //check for purchased pack
        isCatMore=false;

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        boolean isAll = prefs.getBoolean("isAll",false);

        // The extra tile shows in every case except one: a purchased pack whose folder exists and
        // is not downloading while isAll is false. With isAll set and the pack present, the first
        // branch still adds a tile, which getView draws as an empty View for a purchased pack.
        if (isAll&&downloadingPacks.get(cat.groupID)==null&&PacksUtils.existsPaidPackDir(cat)){
            isCatMore=true;
        }else if (!cat.isPurchased||downloadingPacks.get(cat.groupID)!=null||!PacksUtils.existsPaidPackDir(cat)){
            isCatMore=true;
        }

        //show bottom categories
        hScroll3.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_in"));
        scrollBar3Back.setVisibility(View.VISIBLE);
        scrollBar3Back.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {

                Animation animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_right_in"));

                mAdapter.notifyDataSetChanged();

                scrollBar3.setVisibility(View.VISIBLE);
                scrollBar3.startAnimation(animation2);

                // An update counts as due for a purchased pack whose stored version is lower than
                // the category's, with none stored read as 0.
                SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);

                //check for version
                if (cat.isPurchased&&prefs.getInt(cat.groupID,0)<cat.version&&!prefs.getBoolean(cat.groupID+"ask",false)){
                    // The ask flag is written before the dialog, so the prompt comes once per
                    // group even when declined.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(cat.groupID+"ask",true);
                    edit.commit();
                    askUpdatePack(cat);
                }

            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

    }

    /**
     * On yes the group is marked downloading at 0% before the task starts, so the refreshed item
     * row shows the progress tile at once; the groups JSON is parsed again before the refresh.
     */
    private void askUpdatePack(final Pack pack){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(AppSettings.getIDString("DOWNLOAD_NEW_VERSION")))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(AppSettings.getIDString("YES")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        downloadingPacks.put(pack.groupID,pack.groupID);
                        downloadingPacksProgress.put(pack.groupID,"0%");
                        DownloadPaidFile downloadFile = new DownloadPaidFile();
                        downloadFile.execute(pack);
                        PacksUtils.parseGroupsJson(getSharedPreferences("settings", MODE_PRIVATE));

                        updateCatElements();

                    }
                })
                .setNegativeButton(getResources().getString(AppSettings.getIDString("NO")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        if (!Studio.this.isFinishing()){
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same flow as askUpdatePack with the download prompt; it runs from the download tile shown
     * when a bought pack's folder is missing.
     */
    private void askDownloadPack(final Pack pack){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(AppSettings.getIDString("DOWNLOAD")))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(AppSettings.getIDString("YES")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        downloadingPacks.put(pack.groupID,pack.groupID);
                        downloadingPacksProgress.put(pack.groupID,"0%");
                        DownloadPaidFile downloadFile = new DownloadPaidFile();
                        downloadFile.execute(pack);
                        PacksUtils.parseGroupsJson(getSharedPreferences("settings", MODE_PRIVATE));

                        updateCatElements();

                    }
                })
                .setNegativeButton(getResources().getString(AppSettings.getIDString("NO")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        if (!Studio.this.isFinishing()){
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Rebuilds the category row from AppSettings.cats. First it starts a free-pack download for
     * each group whose stored free version is below the category's version; a group with none
     * stored reads -1 and so downloads. Each view's id is its index, which onClickCat copies into
     * curCat.
     */
    private void initCategories(){

        scrollBar2.removeAllViews();

        LayoutInflater mInflater = LayoutInflater.from(this);

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);

        for (int i=0;i<AppSettings.cats.size();i++){

            final Pack cat = AppSettings.cats.get(i);

            //download the free packs not downloaded yet, or older than the category's version

            if (!downloadingCat.containsKey(cat.groupID)&&prefs.getInt(cat.groupID+"free",-1)<cat.version){

                downloadingCat.put(cat.groupID,cat.groupID);
                DownloadFreeFile downloadFile = new DownloadFreeFile();
                downloadFile.execute(cat);

            }

            FrameLayout view = (FrameLayout)mInflater.inflate(AppSettings.getIDLayout("elementcat"), null);

            view.setOnClickListener(onClickCat);
            view.setId(i);

            TextView name = (TextView) view.findViewById(AppSettings.getID("catname"));

            name.setTypeface(AppSettings.fontFutura);
            name.setText(cat.displayName.toUpperCase());

            //fit the width of img to the text plus margins
            int marg = (int)(20*getResources().getDisplayMetrics().density);

            // The background width is the measured label width plus 20dp on each side: at density
            // 2, a 150 pixel label gives 150 + 2*40 = 230 pixels.
            Paint p = new Paint();
            p.setTypeface(AppSettings.fontFutura);
            p.setTextSize(name.getTextSize());

            float textWidth = p.measureText(name.getText().toString());

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.findViewById(AppSettings.getID("img")).getLayoutParams();
            params.width = (int) textWidth+marg*2;
            view.findViewById(AppSettings.getID("img")).setLayoutParams(params);

            // No separator after the last category.
            if (i<AppSettings.cats.size()-1){
                view.findViewById(AppSettings.getID("sep")).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(AppSettings.getID("sep")).setVisibility(View.GONE);
            }


            // Categories still fetching their free pack are dimmed to alpha 50 and show a spinner
            // until DownloadFreeFile rebuilds the row.
            if (downloadingCat.containsKey(cat.groupID)){
                name.setTextColor(Color.argb(50, 255, 255, 255));
                view.findViewById(AppSettings.getID("progress")).setVisibility(View.VISIBLE);
                name.setOnClickListener(null);
            }

            scrollBar2.addView(view);
        }


    }

    private View.OnClickListener onClickCat = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Tapping the category already shown does nothing; any other one becomes curCat and
            // reloads the item row.
            if (v.getId()!=curCat){
                curCat = v.getId();
                updateCatElements();
            }

        }
    };

    ////////////////////////
    /// SETTINGS BAR
    //////////////////////

    private void showTopSettingsBar(){
        // The background slides down first, and the buttons slide in from the right only when that
        // animation ends. The GONE check keeps repeated calls from restarting the slide.
        if (scrollTopSettingsBack.getVisibility()==View.GONE){

            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_in"));
            scrollTopSettingsBack.setVisibility(View.VISIBLE);
            scrollTopSettingsBack.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_right_in"));
                    scrollTopSettings.setVisibility(View.VISIBLE);
                    scrollTopSettings.startAnimation(animation2);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }

    }

    /**
     * Background and buttons leave with the same exit animation and are set GONE at once, so
     * visibility checks elsewhere see the new state. The next bar (change or top main) opens when
     * the animation ends.
     */
    private void hideTopSettingsBar(final int show){
        if (scrollTopSettingsBack.getVisibility()==View.VISIBLE){

            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_out"));
            scrollTopSettingsBack.startAnimation(animation);
            scrollTopSettingsBack.setVisibility(View.GONE);
            scrollTopSettings.startAnimation(animation);
            scrollTopSettings.setVisibility(View.GONE);

            if (show!=SHOW_NONE){
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (show==SHOW_CHANGE){
                            showTopChangeBar();
                        }else if (show==SHOW_TOP_MAIN){
                            showTopMainBar();
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
        }
    }

    //////////////////////////
    /// TOP CHANGE BAR
    ////////////////////////

    private void showTopChangeBar(){
        // Same two-step slide-in as the settings bar, for the bar with the slider and OK and
        // cancel.
        if (scrollTopChangeBack.getVisibility()==View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_in"));
            scrollTopChangeBack.setVisibility(View.VISIBLE);
            scrollTopChangeBack.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_right_in"));
                    scrollTopChange.setVisibility(View.VISIBLE);
                    scrollTopChange.startAnimation(animation2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }

    }

    /**
     * Makes the share container visible, slides its background up from below, then slides in its
     * buttons.
     */
    private void showShareBar(){
        if (shareBarBack.getVisibility()==View.GONE) {

            shareBarAll.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_in"));
            shareBarBack.setVisibility(View.VISIBLE);
            shareBarBack.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_right_in"));
                    shareBar.setVisibility(View.VISIBLE);
                    shareBar.startAnimation(animation2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * The whole share container slides out. When a follow-up is given, the end of the animation
     * brings back the bottom main bar for SHOW_BOTTOM_MAIN and sets the inner share views GONE, so
     * the next showShareBar passes its check.
     */
    private void hideShareBar(final int show){
        if (shareBarBack.getVisibility()==View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_out"));
            shareBarAll.startAnimation(animation);
            shareBarAll.setVisibility(View.GONE);


            if (show!=SHOW_NONE) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (show == SHOW_BOTTOM_MAIN) {
                            showBottomMainBar(SHOW_NONE,false);
                        }



                        shareBarBack.setVisibility(View.GONE);
                        shareBar.setVisibility(View.GONE);
                        scrollShareOpt.setVisibility(View.GONE);
                        scrollShareOptBack.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Follow-ups: SHOW_TOP_MAIN returns to the main bar, and SHOW_SETTINGS to the settings bar, as
     * doOk and doCancel request.
     */
    private void hideTopChangeBar(final int show){
        if (scrollTopChangeBack.getVisibility()==View.VISIBLE) {

            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_out"));
            scrollTopChangeBack.startAnimation(animation);
            scrollTopChangeBack.setVisibility(View.GONE);
            scrollTopChange.startAnimation(animation);
            scrollTopChange.setVisibility(View.GONE);

            if (show!=SHOW_NONE){
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (show == SHOW_TOP_MAIN) {
                            showTopMainBar();
                        }else if (show==SHOW_SETTINGS){
                            showTopSettingsBar();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Adapter and scroll are reset before the slide-in, so the row starts at the first item of
     * curCat, which the swap button has just set.
     */
    private void showTopSwapBar(){
        if (scrollTopSwapBack.getVisibility()==View.GONE) {

            scrollTopSwap.resetScroll();
            mTopAdapter.notifyDataSetChanged();

            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_in"));
            scrollTopSwapBack.setVisibility(View.VISIBLE);
            scrollTopSwapBack.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_right_in"));
                    scrollTopSwap.setVisibility(View.VISIBLE);
                    scrollTopSwap.startAnimation(animation2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }

    }

    /**
     * Only SHOW_TOP_MAIN has a follow-up here.
     */
    private void hideTopSwapBar(final int show){
        if (scrollTopSwapBack.getVisibility()==View.VISIBLE) {

            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_out"));
            scrollTopSwapBack.startAnimation(animation);
            scrollTopSwapBack.setVisibility(View.GONE);
            scrollTopSwap.startAnimation(animation);
            scrollTopSwap.setVisibility(View.GONE);

            if (show!=SHOW_NONE) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (show == SHOW_TOP_MAIN) {
                            showTopMainBar();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Background first, then the tool strip from the right and the lock button from the left.
     */
    private void showTopMainBar() {
        if (scrollTopMainBack.getVisibility()==View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_in"));
            scrollTopMainBack.startAnimation(animation);
            scrollTopMainBack.setVisibility(View.VISIBLE);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {

                    Animation animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_right_in"));
                    scrollTopMain.setVisibility(View.VISIBLE);
                    scrollTopMain.startAnimation(animation2);

                    animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_left_in"));
                    btLock.setVisibility(View.VISIBLE);
                    btLock.startAnimation(animation2);

                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * The bottom bar leaves downward; SHOW_SHARE opens the share bar once it is gone.
     */
    private void hideBottomMainBar(final int show){
    if (bottomBar1All.getVisibility()!=View.GONE) {
        Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_out"));
        bottomBar1All.startAnimation(animation);
        bottomBar1All.setVisibility(View.GONE);

        if (show != SHOW_NONE) {

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (show == SHOW_SHARE) {
                        showShareBar();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }
    }

    /**
     * isAnimInit forces the slide even when the bar is already visible, for the startup sequence.
     * SHOW_BOTTOM_CAT chains to the category row and passes isAnimInit on, so the first zoom runs
     * after it.
     */
    private void showBottomMainBar(final int show, final boolean isAnimInit){
        if (bottomBar1All.getVisibility()!=View.VISIBLE||isAnimInit) {
            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_in"));
            bottomBar1All.startAnimation(animation);
            bottomBar1All.setVisibility(View.VISIBLE);

            if (show != SHOW_NONE) {

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (show == SHOW_BOTTOM_CAT) {
                            showScroll2(isAnimInit);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Half-second fades used by lock and unlock; a bar already in the target state is skipped.
     */
    private void fadeInBottomMainBar(){
        if (bottomBar1All.getVisibility()!=View.VISIBLE) {
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(500);

            bottomBar1All.startAnimation(fadeIn);
            bottomBar1All.setVisibility(View.VISIBLE);

        }
    }

    private void fadeOutBottomMainBar(){
        if (bottomBar1All.getVisibility()==View.VISIBLE){

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(500);

            bottomBar1All.startAnimation(fadeOut);
            bottomBar1All.setVisibility(View.GONE);

        }
    }

    /**
     * Brings the top main bar back with the lock button shown and the unlock button hidden; the
     * state check looks only at the background view.
     */
    private void fadeInTopMainBar(){
        if (scrollTopMainBack.getVisibility()!=View.VISIBLE){
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(500);
            scrollTopMain.startAnimation(fadeIn);
            scrollTopMainBack.startAnimation(fadeIn);

            scrollTopMain.setVisibility(View.VISIBLE);
            scrollTopMainBack.setVisibility(View.VISIBLE);

            btLock.startAnimation(fadeIn);
            btLock.setVisibility(View.VISIBLE);
            btUnlock.setVisibility(View.GONE);
        }
    }

    private void fadeOutTopMainBar(){
        if (scrollTopMainBack.getVisibility()==View.VISIBLE){

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(500);
            scrollTopMain.startAnimation(fadeOut);
            scrollTopMainBack.startAnimation(fadeOut);

            scrollTopMain.setVisibility(View.GONE);
            scrollTopMainBack.setVisibility(View.GONE);

            btLock.startAnimation(fadeOut);
            btLock.setVisibility(View.GONE);
            btUnlock.setVisibility(View.VISIBLE);



        }
    }

    /**
     * Both parts and the lock button share one exit animation; SHOW_SETTINGS or SHOW_SWAP then
     * opens that bar.
     */
    private void hideTopMainBar(final int show) {
        if (scrollTopMainBack.getVisibility()!=View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_out"));
            scrollTopMainBack.startAnimation(animation);
            scrollTopMainBack.setVisibility(View.GONE);

            scrollTopMain.startAnimation(animation);
            scrollTopMain.setVisibility(View.GONE);

            btLock.startAnimation(animation);
            btLock.setVisibility(View.GONE);

            if (show!=SHOW_NONE){
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        if (show==SHOW_SETTINGS){
                            showTopSettingsBar();
                        }else if (show==SHOW_SWAP){
                            showTopSwapBar();
                        }

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }

        }
    }

    //////////////////////
    /// HIDE BAR 3
    /////////////////////
    private void hideBar3(){

        // Hides the item row. When its animation ends, the row's scroll resets, its container
        // collapses and the category row hides too, so both bottom lists leave together.
        Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_out"));
        scrollBar3Back.startAnimation(animation);
        scrollBar3Back.setVisibility(View.GONE);

        scrollBar3.startAnimation(animation);
        scrollBar3.setVisibility(View.GONE);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                scrollBar3.scrollTo(0,0);
                hScroll3.setVisibility(View.GONE);
                hideBar2();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

    }

    /////////////////////////////
    //BAR 2 SHOW SCROLL
    ////////////////////////////

    private void showScroll2(final boolean isAnimInit) {

        // The container becomes visible first, then the background slides up and the category row
        // slides in from the right. Only the startup call (isAnimInit) follows with
        // zoomInRunnable, taking the photo from width fit to height fit.
        hScroll2.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_up_in"));
        scrollBar2Back.setVisibility(View.VISIBLE);
        scrollBar2Back.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animation2 = AnimationUtils.loadAnimation(Studio.this, AppSettings.getIDAnim("push_right_in"));
                scrollBar2.setVisibility(View.VISIBLE);
                scrollBar2.startAnimation(animation2);

                if (isAnimInit){
                    animation2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sizeHandler.post(zoomInRunnable);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                }

            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    //////////////////////////
    /// SHARE OPTIONS
    /////////////////////////

    private void showShareOptions(){


        // Writes the flattened picture to a JPEG in AppSettings.dataRoot named by the date, so
        // later shares on the same day overwrite it. It then offers the file through a chooser to
        // apps that accept image/jpeg; a write failure shows the error toast and stops.
        String date = DateFormat.format("yyyyMMdd", new Date()).toString();
        File dir=AppSettings.dataRoot;
        File file =new File(dir, "MyFuntastic_"+date + ".jpg");

        try {
            OutputStream fOut = new FileOutputStream(file);
            AppSettings.original.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(AppSettings.getIDString("ERROR")), Toast.LENGTH_SHORT).show();
            return;
        }

        //sharing implementation here
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // setType after setData clears the data URI, so the picture reaches the target app through
        // EXTRA_STREAM.
        Uri screenshotUri = Uri.parse("file://" + file.getAbsolutePath());

        sharingIntent.setData(screenshotUri);
        sharingIntent.setType("image/jpeg");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(AppSettings.getIDString("SHARE"))));
    }

    private void hideShareOptions(){
        Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_out"));
        scrollShareOptBack.startAnimation(animation);
        scrollShareOptBack.setVisibility(View.GONE);

        scrollShareOpt.startAnimation(animation);
        scrollShareOpt.setVisibility(View.GONE);
    }

    ////////////////////////////
    /// BAR2 HIDE
    /////////////////////////////

    private void hideBar2(){
        // When the exit ends, the surrounding HorizontalScrollView returns to the start, all
        // category names turn white and the container collapses.
        Animation animation = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_down_out"));
        scrollBar2Back.startAnimation(animation);
        scrollBar2Back.setVisibility(View.GONE);

        scrollBar2.startAnimation(animation);
        scrollBar2.setVisibility(View.GONE);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                ((HorizontalScrollView)scrollBar2.getParent()).scrollTo(0, 0);
                setMenuCatColor(true);
                hScroll2.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }


    /**
     * True while a zoom runnable keeps posting itself again; onBackPressed ignores back meanwhile.
     */
    private boolean isZooming=false;

    /**
     * Shrinks the base and every layer toward onehundredWidth, 10% per step every 5 ms, with the
     * last step clamped to land exactly on the target. From scale 0.667 toward 0.501 the steps
     * reach 0.600 and 0.540, then use 0.501/0.540 ≈ 0.928 instead of 0.9.
     */
    private Runnable zoomOutRunnable = new Runnable() {
        @Override
        public void run() {

            isZooming=true;

            boolean doAnim=false;

            float values[] = new  float[9];
            Matrix mm = mBase.getImageMatrix();
            mm.getValues(values);

            if (finalX==-1){

                int width = (int)(AppSettings.original.getWidth()*onehundredWidth);
                int height = AppSettings.original.getHeight()*width/AppSettings.original.getWidth();

                finalX = 0;
                finalY = (screenHeight-height)/2;

            }

            // values[0] is the horizontal scale of the base's image matrix, and the same factor is
            // applied to every layer.
            if (values[0]>onehundredWidth) {

                float zoomit = 0.9f;
                if (mBase.getZoom()*zoomit<onehundredWidth){
                    zoomit = onehundredWidth/mBase.getZoom();
                }

                mBase.zoom(zoomit);

                for (int i=layers.getChildCount()-1;i>=0;--i){
                    StudioImage si = (StudioImage)layers.getChildAt(i);
                    si.zoom(zoomit);
                }
                doAnim=true;
            }

            if (doAnim){
                sizeHandler.postDelayed(zoomOutRunnable, 5);
            }else{
                isZooming=false;
            }


        }
    };

    int finalX=-1;
    int finalY=-1;

    /**
     * Grows the base and layers toward onehundredHeight by 9% per step, clamped like
     * zoomOutRunnable, then pans everything up to 60 pixels per step until no gap shows at an
     * edge. It posts itself again after 5 ms while zooming and after 1 ms while only panning, and
     * clears isZooming when neither is needed.
     */
    private Runnable zoomInRunnable = new Runnable() {
        @Override
        public void run() {

            isZooming=true;

            boolean doAnim=false;
            float values[] = new  float[9];
            int interval=0;

            Matrix mm = mBase.getImageMatrix();
            mm.getValues(values);
            if (values[0]<onehundredHeight){

                float zoomit = 1.09f;
                if (mBase.getZoom()*zoomit>onehundredHeight){
                    zoomit = onehundredHeight/mBase.getZoom();
                }

                mBase.zoom(zoomit);

                for (int i=layers.getChildCount()-1;i>=0;--i){
                    StudioImage si = (StudioImage)layers.getChildAt(i);
                    si.zoom(zoomit);
                }

                doAnim=true;
                interval=5;
            }

            //check panning
            mm.getValues(values);
            // Right and bottom edges of the photo on screen: translation plus original size times
            // scale, where values[2] and values[5] are the translations and values[0] and
            // values[4] the scales.
            float xright = values[2]+AppSettings.original.getWidth()*values[0];
            float ybottom = values[5]+AppSettings.original.getHeight()*values[4];

            float panx=0;
            float pany=0;

            int amount=60;

            // A gap at the left (left edge above 0) or at the right (right edge inside the screen)
            // closes by at most 60 pixels per step. The step shrinks to the gap so it never
            // overshoots: a left edge at 40 gives a step of 40.
            if (values[2]>0){
                panx=amount;
                if (values[2]-panx<0){
                    panx=values[2];
                }
            }else if (xright<screenWidth){
                panx=-amount;
                if (xright+amount>screenWidth){
                    panx=-(screenWidth-xright);
                }
            }

            // Vertically, a gap closes only while the opposite edge lies beyond the screen, so a
            // photo shorter than the screen stays where it is.
            if (values[5]>0&&ybottom>screenHeight){
                pany=amount;
                if (values[5]-pany<0){
                    pany=values[5];
                }
            }else if (ybottom<screenHeight&&values[5]<0){
                pany=-amount;
                if (ybottom+amount>screenHeight){
                    pany=-(screenHeight-ybottom);
                }
            }

            mBase.pan(panx, pany);
            for (int i=layers.getChildCount()-1;i>=0;--i){
                StudioImage si = (StudioImage)layers.getChildAt(i);
                si.pan(panx, pany);
            }

            if (panx!=0||pany!=0){
                // Steps that only pan post the runnable again after 1 ms.
                if (interval==0) interval=1;
                doAnim=true;
            }

            if (doAnim){
                sizeHandler.postDelayed(zoomInRunnable, interval);
            }else{
                isZooming=false;
            }
        }
    };


    /**
     * Created with the activity, so the runnables posted here run on the UI thread, where the
     * views may be changed.
     */
    private Handler sizeHandler = new Handler();

    /**
     * Called when touching the base ends; the photo eases back to height fit and gaps at the edges
     * close.
     */
    @Override
    public void didStopTouching() {
        sizeHandler.post(zoomInRunnable);
    }

    /**
     * Downloads a paid pack zip and unzips it under AppSettings.dataRoot into a folder named by
     * version and group. Each PNG there is replaced by an encrypted file without the .png ending,
     * and the installed version is recorded. Progress runs 0 to 50 for the download and 50 to 100
     * for the encryption.
     */
    private class DownloadPaidFile extends AsyncTask<Pack, Integer, String> {

        private String groupID;

        @Override
        protected String doInBackground(Pack... pack) {

            InputStream input = null;
            OutputStream output = null;
            try{
                // groupID is kept on the task for onProgressUpdate and onPostExecute, which run on
                // the UI thread.
                groupID = pack[0].groupID;
                URL url = new URL(pack[0].paidUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int fileLength = conexion.getContentLength();

                input = new BufferedInputStream(conexion.getInputStream());

                File path = Studio.this.getFilesDir();
                String mypath = path.toString()+"/pack"+pack[0].groupID;
                File f = new File(mypath);
                if (!f.exists()) f.mkdir();

                // The archive is written beside the pack folder, as a file whose path ends in tmp,
                // not inside the folder.
                output = new FileOutputStream(new File(mypath+"tmp"));

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Download half of the progress: 512 KB of a 1024 KB archive gives
                    // 50*524288/1048576 = 25. An unknown length (0 or -1) publishes nothing.
                    if (fileLength>0) publishProgress((int)(50*total/fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            }catch(Exception e){
                //the pack stays as it was: nothing to unzip, no new version stored
                IOUtils.closeQuietly(output, input);
                return null;
            }


            // Version and folder name come from the catalog entry, looked up again by group id.
            Pack tpack = AppSettings.catsHash.get(groupID);

            File path = Studio.this.getFilesDir();
            String mypath = path.toString()+"/pack"+groupID;

            Decompress dc = new Decompress(mypath+"tmp", AppSettings.dataRoot.getAbsolutePath() + "/v" + tpack.version + "_" + tpack.groupID + "/");
            // A failed unzip returns early and leaves the stored version unchanged.
            if (!dc.unzip()) return null;

            new File(mypath+"tmp").delete();

            //encrypt files removing png extension
            File file = new File(AppSettings.dataRoot, "v" + tpack.version + "_" + tpack.groupID + "/");

            MyLog.d("FUNTASTIC","ENCRYPT DIR:"+file.getAbsolutePath());

            if (file.exists()) {

                try {
                    File[] files = file.listFiles();

                    int total=0;

                    // encrypt all files to working dir
                    for( File f : files ) {

                        // Only plain files whose name contains .png are converted. The last four
                        // characters are cut from the name, so face.png becomes face, and the
                        // source is deleted once written.
                        if(!f.isDirectory()&&f.getName().contains(".png")) {

                            MyLog.d("FUNTASTIC","ENCRYPT FILE: "+f.getName());

                            FileInputStream fis = new FileInputStream(f);

                            String name = f.getName();
                            name = name.substring(0,name.length()-4);

                            FileOutputStream fos = new FileOutputStream(new File(file, name));

                            MiscUtils.encrypt(fis,fos);

                            f.delete();

                            total++;

                            // Second half of the progress, counted against every entry in the
                            // folder: the 3rd converted file of 10 entries gives 50 + 150/10 = 65.
                            publishProgress(50+50*total/files.length);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }


            // The stored version is the one later used to load thumbnails and images. The ask flag
            // stops updateCatElements from offering the same update again.
            SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(groupID, tpack.version);
            edit.putBoolean(groupID+"ask", true);
            edit.commit();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The item row is refreshed only when it is open on this pack's category;
                    // onPostExecute clears the download state in every case.
                    if (scrollBar3.getVisibility()==View.VISIBLE&&AppSettings.cats.get(curCat).groupID.equals(groupID)){
                        downloadingPacks.remove(groupID);
                        downloadingPacksProgress.remove(groupID);
                        updateCatElements();
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs after any return from doInBackground, failures included, so the pack no longer
            // shows as downloading.
            downloadingPacksProgress.remove(groupID);
            downloadingPacksTextView.remove(groupID);
            downloadingPacks.remove(groupID);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Only packs still marked as downloading get a new percentage, and the label
            // registered by getView, if any, shows it.
            if (downloadingPacksProgress.containsKey(groupID)){
                downloadingPacksProgress.put(groupID,progress[0]+"%");
            }

            TextView tv = downloadingPacksTextView.get(groupID);
            if (tv!=null){
                tv.setText(downloadingPacksProgress.get(groupID));
                tv.invalidate();
            }

        }
    }

    /**
     * Free-pack counterpart of DownloadPaidFile. It downloads the same way, unzips into a folder
     * with a free suffix, encrypts through PacksUtils.encryptPack, and stores the installed
     * version under groupID plus free. Its progress updates reach no view.
     */
    private class DownloadFreeFile extends AsyncTask<Pack, Integer, String> {

        @Override
        protected String doInBackground(Pack... pack) {

            InputStream input = null;
            OutputStream output = null;
            try{
                URL url = new URL(pack[0].freeUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int fileLength = conexion.getContentLength();

                input = new BufferedInputStream(conexion.getInputStream());

                File path = Studio.this.getFilesDir();
                String mypath = path.toString()+"/pack"+pack[0].groupID+"free";
                File f = new File(mypath);
                if (!f.exists()) f.mkdir();

                output = new FileOutputStream(new File(mypath+"tmpfree"));

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    publishProgress((int)(50*total/fileLength));

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            }catch(Exception e){
                //not marked as downloaded, so the next start of Studio fetches it again
                IOUtils.closeQuietly(output, input);
                return null;
            }


            Pack tpack = AppSettings.catsHash.get(pack[0].groupID);

            File path = Studio.this.getFilesDir();
            String mypath = path.toString()+"/pack"+pack[0].groupID+"free";

            Decompress dc = new Decompress(mypath+"tmpfree", AppSettings.dataRoot.getAbsolutePath() + "/v" + tpack.version + "_" + tpack.groupID + "free/");
            if (!dc.unzip()) return null;

            new File(mypath+"tmpfree").delete();

            if (!PacksUtils.encryptPack("v" + tpack.version + "_" + tpack.groupID + "free/",null)) return null;

            SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Recording the version marks the free pack as current, so initCategories skips it on
            // later rebuilds.
            edit.putInt(tpack.groupID+"free", tpack.version);
            edit.commit();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Back on the UI thread the group leaves downloadingCat and the category row
                    // is rebuilt without the dimming.
                    downloadingCat.remove(tpack.groupID);
                    initCategories();
                }
            });
            return null;
        }

    }

    /**
     * Returns true for every event so the frame keeps getting the whole gesture; in share mode all
     * input is consumed and nothing else happens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!isShare){
            // The base receives every event first, whether locked or not.
            mBase.onTouch(v, event);

            if (!isLocked){
                WrapMotionEvent event2 = WrapMotionEvent.wrap(event);
                int op = event2.getAction() & MotionEvent.ACTION_MASK;

                // A first touch with layers present closes the bottom lists and walks the top bars
                // back to the main bar; an open change bar also drops its preview through
                // doCancel.
                if (layers.getChildCount()>0&&op==MotionEvent.ACTION_DOWN){
                    if (scrollBar3.getVisibility()==View.VISIBLE){
                        hideBar3();
                    }else if (scrollBar2.getVisibility()==View.VISIBLE){
                        hideBar2();
                    }

                    if (scrollTopSwapBack.getVisibility()==View.VISIBLE){
                        hideTopSwapBar(SHOW_TOP_MAIN);
                    }else if (scrollTopSettingsBack.getVisibility()==View.VISIBLE){
                        hideTopSettingsBar(SHOW_TOP_MAIN);
                    }else if (scrollTopChangeBack.getVisibility()==View.VISIBLE){
                        hideTopChangeBar(SHOW_TOP_MAIN);
                        doCancel();
                    }else if (scrollTopMainBack.getVisibility()==View.GONE){
                        showTopMainBar();
                    }

                }

                if (op==MotionEvent.ACTION_DOWN){
                    int x = (int)event2.getX();
                    int y = (int)event2.getY();

                    // Hit test from the top layer down: the first layer whose getColorTouch at the
                    // touch point is not transparent becomes current and sets curCat. A touch on a
                    // transparent area of every layer keeps the previous selection.
                    for (int i=layers.getChildCount()-1;i>=0;--i){
                        StudioImage si = (StudioImage)layers.getChildAt(i);

                        if (si.getColorTouch(x, y)!=Color.TRANSPARENT){

                            // pop runs only when the selection changes.
                            if (i!=currentLayer){
                                si.pop();
                            }
                            currentLayer = i;
                            curCat = layersCats.get(currentLayer);

                            break;
                        }
                    }
                }

                // Every event of the gesture then goes to the selected layer alone.
                if (currentLayer>-1){
                    StudioImage si = (StudioImage)layers.getChildAt(currentLayer);
                    si.onTouch(v, event);
                }

            }else{

                // Locked: every layer gets each event, so they all move together.
                for (int i=layers.getChildCount()-1;i>=0;--i){
                    StudioImage si = (StudioImage)layers.getChildAt(i);
                    si.onTouch(v, event);
                }
            }
        }

        return true;
    }

    /**
     * Pans the base and all layers by the same amount so the base image sits in the middle of the
     * screen. With pan x 100, screen width 1080 and image width 900 the step is 100 - 90 = 10.
     */
    private void center(){
        PointF size = mBase.getImageSize();
        PointF pan = mBase.getPan();

        float panx = pan.x-(screenWidth-size.x)/2;
        float pany = pan.y-(screenHeight-size.y)/2;

        mBase.pan(panx, pany);
        for (int i=layers.getChildCount()-1;i>=0;--i){
            StudioImage si = (StudioImage)layers.getChildAt(i);
            si.pan(panx, pany);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful purchase from the InApp screen is handled. The pack is taken as the
        // current category, the one on screen when the buy tile was tapped.
        if (resultCode == RESULT_OK) {

            if (requestCode == INAPP_ACTION){

                SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);

                final Pack pack = AppSettings.cats.get(curCat);
                PacksUtils.setPackIsBuy(pack.groupID,prefs);

                final Object pack_name = intent.getExtras().get("item");

                // One particular returned item id also sets isAll and marks all packs as bought,
                // which updateCatElements reads.
                if (pack_name.equals("e0")){
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("isAll", true);
                    edit.commit();
                    PacksUtils.setAllIsBuy(prefs);
                }

                // The paid download starts at once, marked at 0% so the item row shows progress;
                // the ask flag is set so no update prompt follows for this group.
                downloadingPacks.put(pack.groupID,pack.groupID);
                downloadingPacksProgress.put(pack.groupID,"0%");
                DownloadPaidFile downloadFile = new DownloadPaidFile();
                downloadFile.execute(pack);

                SharedPreferences.Editor edit = prefs.edit();
                PacksUtils.parseGroupsJson(prefs);
                edit.putBoolean(pack.groupID+"ask",true);
                edit.commit();

                updateCatElements();
            }
        }
    }

}
