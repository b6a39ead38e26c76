/*
 * Runs the whole TV-programme app in one activity. onCreate measures the screen and initializes
 * the data helpers. It then fills a ViewFlipper with one view per page and registers each view
 * with PageManager under the int page constants. Before any page is shown it registers the user or
 * asks the JSON service for updates. Portrait uses the main layout; landscape swaps the content
 * view to a News view. The show methods push the current page onto the history stack before
 * showing a new page, and the back key pops it, while a static list of weak references lets the
 * lifecycle callbacks pause, resume and destroy ad views.
 */
package at.vallezo.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import at.vallezo.app.datahelper.BannerDataHelper;
import at.vallezo.app.datahelper.BroadcastDataHelper;
import at.vallezo.app.datahelper.GenreDataHelper;
import at.vallezo.app.datahelper.HighlightDataHelper;
import at.vallezo.app.datahelper.IssueDataHelper;
import at.vallezo.app.datahelper.JetztDataHelper;
import at.vallezo.app.datahelper.MyTVDataHelper;
import at.vallezo.app.datahelper.NewsDataHelper;
import at.vallezo.app.datahelper.NotificationDataHelper;
import at.vallezo.app.datahelper.OverviewDataHelper;
import at.vallezo.app.datahelper.SettingsDataHelper;
import at.vallezo.app.datahelper.StationDataHelper;
import at.vallezo.app.datahelper.StationItem;
import at.vallezo.app.views.News;
import at.vallezo.app.views.OverviewView;
import at.vallezo.app.views.PagedScrollView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.ixravan.mobile.SpringMobile;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValleZoMain extends Activity {
	/**
	 * Stores the server-issued UserID and the lastStationUpdate and lastIssueUpdate stamps that
	 * checkForUpdates sends back to the service.
	 */
	public SharedPreferences preferences;
	public float screenDensity;
	/**
	 * Decides whether main or news is the content view, and whether the back key navigates pages
	 * or asks news to return to its index.
	 */
	public boolean screenLandscape;
	/**
	 * Kept in portrait terms by onCreate, so width never exceeds height afterwards; both values
	 * are sent to the service when a user is registered.
	 */
	public int screenHeight;
	public int screenWidth;
	/**
	 * Page constants to return to; the show methods push, goBack pops, and showOverview and
	 * showNow may pop instead of push.
	 */
	public Stack<Integer> history;
	public SQLHelper sql;
	/**
	 * Set by showStationBroadcasts just before the STATION page is shown; when no date is given,
	 * the date defaults to now.
	 */
	public int currentStationID;
	public Date currentStationDate;
	public Date currentNowDate;
	public Date currentOverviewDate;
	public String currentFormat;
	public PageManager pageManager;
	public MenuManager menuManager;
	public ProgressDialog progressDialog;
	public ViewFlipper mainContainer;
	public ViewGroup main;
	public String userID;
	public AlarmManager alarmManager;
	public News news;
	/**
	 * Shared selector for the MEINTV page; showTop and showMyTV set it to different MyTVPage
	 * values before showing that same page.
	 */
	public Object payload;
	public long detailID;
	/**
	 * Guards showMessage so that only one message dialog is open at a time; the dialog's OK button
	 * clears it.
	 */
	private boolean alertOpen = false;
	/**
	 * Filled from the update document's nVUrlAndroid field; newVersionOverlay checks it before
	 * adding the overlay.
	 */
	private String newVersionURL = "";
	
	/**
	 * Maps each page constant to a path-like screen name.
	 */
	public static final SparseArray<String> PAGE_TITLES = new SparseArray<String>();

	/**
	 * The page constants are compile-time constants, so this block can use them even though they
	 * are declared below it.
	 */
	static
	{
		PAGE_TITLES.append(ValleZoMain.HOME, "/home/");
		PAGE_TITLES.append(ValleZoMain.JETZT, "/jetzt/");
		PAGE_TITLES.append(ValleZoMain.MEINTV, "/meintv/");
		PAGE_TITLES.append(ValleZoMain.UEBERSICHT, "/uebersicht/");
		PAGE_TITLES.append(ValleZoMain.GENRES, "/genres/");
		PAGE_TITLES.append(ValleZoMain.GENRE, "/genre/");
		PAGE_TITLES.append(ValleZoMain.DETAIL, "/sendung/");
		PAGE_TITLES.append(ValleZoMain.STATION, "/sender/");
		PAGE_TITLES.append(ValleZoMain.SUCHE, "/suche/");
		PAGE_TITLES.append(ValleZoMain.SETTINGS, "/einstellungen/");
		PAGE_TITLES.append(ValleZoMain.SETTINGS_STATIONS, "/einstellungen/sender/");
		PAGE_TITLES.append(ValleZoMain.TOP, "/top/");
	}
	
	/**
	 * Page ids used as PageManager keys, history entries and PAGE_TITLES keys. TOP gets a title,
	 * but onCreate registers no page for it; showTop shows MEINTV with a payload instead.
	 */
	public static final int HOME = 0;
	public static final int JETZT = 1;
	public static final int MEINTV = 2;
	public static final int UEBERSICHT = 3;
	public static final int GENRES = 4;
	public static final int GENRE = 5;
	public static final int STATION = 6;
	public static final int SUCHE = 7;
	public static final int SETTINGS = 8;
	public static final int SETTINGS_STATIONS = 9;
	public static final int DETAIL = 10;
	public static final int TOP = 11;
	
	/**
	 * Static, so it is shared by every instance of the activity. Weak references let an ad view be
	 * collected; a null from get() is skipped by every loop below.
	 */
	public static ArrayList<WeakReference<PublisherAdView>> ads = new ArrayList<WeakReference<PublisherAdView>>();

    /**
     * Both are created lazily by getTracker and getSpring, which onCreate calls before anything
     * else uses them.
     */
    private Tracker mTracker;
    private SpringMobile spring;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay(); 
		// Called first so that the landscape branch further down can use mTracker and spring
		// directly.
		this.getTracker();
		this.getSpring();
		screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        int orientation = display.getOrientation();
        // getOrientation yields one of the four rotations, so in every case this is true exactly
        // when width >= height. For example, 1280x800 gives true and is then swapped to 800x1280.
        screenLandscape = ((orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) && screenWidth >= screenHeight) || ((orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) && screenWidth >= screenHeight);
        //Keep width/height in portrait terms
        if(screenLandscape)
        {
        	int temp = screenWidth;
        	screenWidth = screenHeight;
        	screenHeight = temp;
        }
        //Get display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        // The density factor is read here and stored in screenDensity.
        display.getMetrics(metrics);
        screenDensity = metrics.density;

        // Modal, indeterminate loading dialog; it is dismissed in hideSplash or in the error
        // branch of handleUpdates.
        progressDialog = ProgressDialog.show(this, "","Lade ...", true);
        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        sql = new SQLHelper(this);
        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        
        //Init bitmap store
        BitmapStore.init(this);
        
        //Init DataHelpers
        SettingsDataHelper.init(this);
        // BitmapStore and every data helper receive the activity before any page is built;
        // handleUpdates later reaches them through getInstance().
        NotificationDataHelper.init(this);
        StationDataHelper.init(this);
        IssueDataHelper.init(this);
        HighlightDataHelper.init(this);
        BroadcastDataHelper.init(this);
        JetztDataHelper.init(this);
        NewsDataHelper.init(this);
        MyTVDataHelper.init(this);
        OverviewDataHelper.init(this);
        GenreDataHelper.init(this);
        BannerDataHelper.init(this);
        
        
        // Inflated even in landscape, because the menu buttons and the page container are looked
        // up inside it, and a later switch to portrait sets it as the content view.
        main = (ViewGroup) View.inflate(this, R.layout.main, null);
        news  = new News(this);
        
        if(!screenLandscape)
        {
        	this.setContentView(main);
        }
        else
        {
        	// In landscape the news view is shown at once, and a "/news/" screen view plus a "cp"
        	// map are sent to the tracker and spring.
        	this.setContentView(news);
        	
        	mTracker.setScreenName("/news/");
        	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        	Map<String,Object> map = new HashMap<String,Object>();
        	map.put("cp", "Service/ProgrammeUndLokalfuehrer/Tvprogramme/programmservice.example");
        	spring.commit(map);
        }
        menuManager = MenuManager.getInstance();
        // Five menu buttons, each bound to a page id and a selected-state drawable; the
        // MainMenuMehr button leads to GENRES.
        menuManager.addItem(new MenuItem((ImageButton) main.findViewById(R.id.MainMenuHome), HOME, getResources().getDrawable(R.drawable.nav_home_selected)));
        menuManager.addItem(new MenuItem((ImageButton) main.findViewById(R.id.MainMenuJetzt), JETZT, getResources().getDrawable(R.drawable.nav_jetzt_selected)));
        menuManager.addItem(new MenuItem((ImageButton) main.findViewById(R.id.MainMenuMeinTV), MEINTV, getResources().getDrawable(R.drawable.nav_meintv_selected)));
        menuManager.addItem(new MenuItem((ImageButton) main.findViewById(R.id.MainMenuUebersicht), UEBERSICHT, getResources().getDrawable(R.drawable.nav_uebersicht_selected)));
        menuManager.addItem(new MenuItem((ImageButton) main.findViewById(R.id.MainMenuMehr), GENRES, getResources().getDrawable(R.drawable.nav_mehr_selected)));
        
        history = new Stack<Integer>();
        mainContainer = (ViewFlipper) main.findViewById(R.id.MainContainer);
        
        pageManager = PageManager.getInstance();
        // The container must be given to PageManager before pages are added, since each page is
        // identified by its child index in that container.
        pageManager.init(mainContainer); 
        
        RelativeLayout startView = (RelativeLayout) View.inflate(this, R.layout.start, null);
        
        // HOME is a PagedScrollView holding the start layout followed by the tages_highlights
        // layout.
        PagedScrollView psv = new PagedScrollView(this);
        psv.setId(R.id.PagedScroll);
        psv.addView(startView);
        psv.addLayout(R.layout.tages_highlights);
        mainContainer.addView(psv);
        // Each index is read right after addView, so it matches the child's position in the
        // flipper.
        pageManager.addPage(HOME, new StartPage(mainContainer.indexOfChild(psv),psv));
        
        LinearLayout jetztView = (LinearLayout) View.inflate(this, R.layout.jetzt, null);
        mainContainer.addView(jetztView);
        pageManager.addPage(JETZT, new JetztPage(mainContainer.indexOfChild(jetztView), jetztView));

        LinearLayout myTvView = (LinearLayout) View.inflate(this, R.layout.mein_tv, null);
        mainContainer.addView(myTvView);
        pageManager.addPage(MEINTV, new MyTVPage(mainContainer.indexOfChild(myTvView), myTvView));
        
        OverviewView ov = new OverviewView(this);
        mainContainer.addView(ov);
        pageManager.addPage(UEBERSICHT,new OverviewPage(mainContainer.indexOfChild(ov), ov));

        ViewGroup genresListView = (ViewGroup) View.inflate(this, R.layout.genres_list, null);
        ViewGroup genresOverviewView = (ViewGroup) View.inflate(this, R.layout.genres_overview, null);
        // The overview view is added before the list view, so GENRES sits at the lower child
        // index.
        mainContainer.addView(genresOverviewView);
        mainContainer.addView(genresListView);
        pageManager.addPage(GENRES, new GenreOverviewPage(mainContainer.indexOfChild(genresOverviewView), genresOverviewView));
        // GENRE is the only page registered with a third argument, GENRES.
        pageManager.addPage(GENRE, new GenreListPage(mainContainer.indexOfChild(genresListView), genresListView), GENRES);

        LinearLayout stationView = (LinearLayout) View.inflate(this, R.layout.station_program, null);
        mainContainer.addView(stationView);
        pageManager.addPage(STATION, new StationPage(mainContainer.indexOfChild(stationView), stationView));
        
        LinearLayout searchView = (LinearLayout) View.inflate(this, R.layout.suche, null);
        mainContainer.addView(searchView);
        pageManager.addPage(SUCHE, new SuchePage(mainContainer.indexOfChild(searchView), searchView));

        LinearLayout settingsView = (LinearLayout) View.inflate(this, R.layout.settings, null);
        mainContainer.addView(settingsView);
        pageManager.addPage(SETTINGS, new SettingsPage(mainContainer.indexOfChild(settingsView), settingsView));

        LinearLayout stationSettingsView = (LinearLayout) View.inflate(this, R.layout.settings_stations, null);
        mainContainer.addView(stationSettingsView);
        pageManager.addPage(SETTINGS_STATIONS, new StationSettingsPage(mainContainer.indexOfChild(stationSettingsView), stationSettingsView));
        
        LinearLayout detailView = (LinearLayout) View.inflate(this, R.layout.detail, null);
        mainContainer.addView(detailView);
        pageManager.addPage(DETAIL, new DetailPage(mainContainer.indexOfChild(detailView), detailView));
        
        
        // With no stored UserID, the user is registered first, and checkForUpdates runs only
        // inside that response callback. This way the anythingNew request is sent after the
        // registration reply has been handled.
        userID = preferences.getString("UserID", null);
        if(userID == null)
        {
        	if(this.isOnline())
    		{
	    		// Any exception while building the URL or starting the query is printed and
	    		// swallowed; no update check follows in that case.
	    		try{
	    			new AsyncJSONQuery(new IAsyncJSONCallback() {
						
						@Override
						public void acceptJSONObject(JSONObject data) {
							 SharedPreferences.Editor editor = preferences.edit();
							 try {
								// If iE is true, no ID is stored and userID stays null. String
								// concatenation then puts "null" into the uID parameter of the
								// update check.
								if(!data.getBoolean("iE")){
									editor.putString("UserID", data.getString("uID"));
									userID = data.getString("uID");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							 // Committed outside the try, so a JSON error still commits whatever
							 // was put before it.
							 editor.commit();
							checkForUpdates();
						}
						
						@Override
						public void acceptJSONArray(JSONArray data) {}
					}).execute(new URL("http://app.programmservice.example/appService.svc/insertUser/?dT=android&x=" + screenWidth + "&y=" + screenHeight + "&l=" + Locale.getDefault().toString()));
				}catch(Exception e){e.printStackTrace();}
				
    		}else{
    			// Without a connection on first start, only this message appears, and no update
    			// check is made.
    			showMessage("Es wird eine Internetverbindung benötigt.");
    		}
        }
        else
        {
        	checkForUpdates();
        }
    }
	@Override
	public void onDestroy()
	{
		// Drops the container reference, dismisses the loader, clears the bitmap RAM cache and
		// destroys every live ad view.
		super.onDestroy();

		mainContainer = null;
		if(progressDialog != null) progressDialog.dismiss();
		progressDialog = null;

		BitmapStore.getInstance().clearRamCache();
		for (Iterator<WeakReference<PublisherAdView>> iterator = ads.iterator(); iterator.hasNext();) {
			PublisherAdView adView = iterator.next().get();
			if(adView!=null)
			{
				adView.destroy();
			}
			// Every entry is removed, collected or not, so the static list is empty for the next
			// instance.
			iterator.remove();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes each live ad view; unlike onDestroy, this leaves the list intact.
		for (Iterator<WeakReference<PublisherAdView>> iterator = ads.iterator(); iterator.hasNext();) {
			PublisherAdView adView = iterator.next().get();
			if(adView!=null)
			{
				adView.resume();
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		for (Iterator<WeakReference<PublisherAdView>> iterator = ads.iterator(); iterator.hasNext();) {
			PublisherAdView adView = iterator.next().get();
			if(adView!=null)
			{
				adView.pause();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0	&& !this.screenLandscape){
			if(!this.history.empty())
			{
				this.goBack();
			}
			else if(pageManager.getCurrentPage() != HOME)
        	{
            	pageManager.showPage(HOME);
            }
			else
			{
				finish();
				result = super.onKeyUp(keyCode, event);
			}
		}else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(!news.backToIndex()) {
				finish();
				result = super.onKeyUp(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	public void goBack()
	{
		// PageManager gets the first chance to consume back. Only when handleBack returns false is
		// a history entry popped. showPage does not push here, so going back never grows the
		// stack.
		if (!pageManager.handleBack() && !this.history.empty()) {
			System.out.println("go back");
			int backTo = this.history.pop();
			pageManager.showPage(backTo);
		}
	}
	
	private void checkForUpdates()
	{
		try {
			// Online: the user ID and both update stamps are sent. A missing stamp is sent as
			// "NULL", and the stamps are URL-encoded because the "dd.MM.yyyy kk:mm:ss" format
			// contains a space and colons.
			if(this.isOnline())
  	    	{
				new AsyncJSONQuery(new IAsyncJSONCallback() {
					@Override
					public void acceptJSONObject(JSONObject data) {
						handleUpdates(data);
					}
					
					@Override
					public void acceptJSONArray(JSONArray data) {}
				}).execute(new URL("http://app.programmservice.example/appService.svc/anythingNew/?uID=" + userID + "&lSU=" + URLEncoder.encode(preferences.getString("lastStationUpdate", "NULL")) + "&lIU=" + URLEncoder.encode(preferences.getString("lastIssueUpdate", "NULL"))));
	  	    	
  	    	}
  	    	else if(preferences.getString("lastIssueUpdate", "NULL").equals("NULL") || preferences.getString("lastStationUpdate", "NULL").equals("NULL"))
  	    	{
  	    		// Offline with either stamp never stored means there is no cached programme, so
  	    		// only the message is shown.
  	    		showMessage("Es wird eine Internetverbindung benötigt.");
  	    	}
  	    	else
  	    	{
  	    		// Offline but with cached data, the user is warned and HOME is shown from the
  	    		// stored data.
  	    		showMessage("Für ein aktuelles Programm, wird eine Internetverbindung benötigt.");
  	    		pageManager.showPage(HOME);
  	    	}
		} catch (MalformedURLException e) {
			// A malformed URL still removes the loading screen, so the app does not stay on the
			// loader.
			e.printStackTrace();
			hideSplash();
		}		
	}
	private void handleUpdates(JSONObject updateDoc)
	{
		// A null document, or iE set to true, leads to the error alert; otherwise the fields are
		// applied in order. A missing key throws, is caught below and skips the commit, so no
		// stamp is saved.
		try{
			SharedPreferences.Editor editor = preferences.edit();
			if(updateDoc != null && !updateDoc.getBoolean("iE")){
				if(updateDoc.has("nVUrlAndroid")) {
					newVersionURL = updateDoc.getString("nVUrlAndroid");
					// Runs as soon as the URL is known; onConfigurationChanged runs it again after
					// a content view swap.
					newVersionOverlay();
				}
				
				// The station stamp is renewed only when at least one station arrives, so an empty
				// "s" array makes the next request send the old stamp again.
				JSONArray stations =  updateDoc.getJSONArray("s");
				int stationCount = stations.length();
				if(stationCount > 0)
				{
					for(int c=0;c<stationCount; c++){
						StationDataHelper.getInstance().insertStation(new StationItem((JSONObject) stations.get(c)));
					}
					editor.putString("lastStationUpdate", DateFormat.format("dd.MM.yyyy kk:mm:ss",new Date()).toString());
				}
				
				JSONArray notifications =  updateDoc.getJSONArray("n");
				int notificationsCount = notifications.length();
				if(notificationsCount > 0)
				{
					for(int c=0;c<notificationsCount; c++){
						JSONObject notificationObject = notifications.getJSONObject(c);
						// An "a" value of 0 deletes the notification stored for bID; any other
						// value schedules one with title bT at the parsed sD date.
						if(notificationObject.getInt("a") == 0){
							NotificationDataHelper.getInstance().deleteNotification(notificationObject.getLong("bID"));
						}else{
							NotificationDataHelper.getInstance().scheduleNotification(notificationObject.getLong("bID"), notificationObject.getString("bT"), T.parseApiDate(notificationObject.getString("sD")));
						}
					}
				}
				
				// Sets the top highlight title from "t"; the issue branch below is taken when "iN"
				// is anything but "0".
				HighlightDataHelper.getInstance().setTopHighlightTitle(updateDoc.getString("t"));
				if(!updateDoc.getString("iN").equals("0"))
				{			
					editor.putString("lastIssueUpdate", DateFormat.format("dd.MM.yyyy kk:mm:ss",new Date()).toString());
					// A new issue stores its stamp, number and cover URL. The cover is loaded
					// under the key "IssueCover", and HOME is shown from the load callback, so it
					// appears after the cover has been loaded.
					IssueDataHelper.getInstance().updateIssue(updateDoc.getInt("iN"), updateDoc.getString("pU"));
					BitmapStore.getInstance().loadBitmap(new URL(updateDoc.getString("pU")), "IssueCover", new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						pageManager.showPage(HOME);
	    					}
	    				});
				}else{
					// With no new issue, HOME is shown immediately.
					pageManager.showPage(HOME);
				}
				editor.commit();
					
			}else{
				// Only the progress dialog is dismissed on this path; the MainLoader fade in
				// hideSplash is not run here.
				this.progressDialog.dismiss();
		   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   		builder.setMessage("Es ist ein Verbindungsfehler aufgetreten")
		   			.setCancelable(false)
		   			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		   				public void onClick(DialogInterface dialog, int id) {
		   					dialog.dismiss();
		   					pageManager.showPage(HOME);
		   				}
		   			});
		   		AlertDialog alert = builder.create();
		   		alert.show();
			}
		}catch(Exception e){
			// Any parse or lookup failure ends the loading state instead of leaving the loader on
			// screen.
			e.printStackTrace();
			hideSplash();
		}
	}
	

	public void hideSplash()
	{		
		this.progressDialog.dismiss();
		// The fade runs only while MainLoader is visible. It is set to GONE in onAnimationEnd, so
		// it stays in place for the whole fade.
		if(main.findViewById(R.id.MainLoader).getVisibility() == View.VISIBLE)
		{
			Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			fadeout.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					main.findViewById(R.id.MainLoader).setVisibility(View.GONE);
				}

			});
			main.findViewById(R.id.MainLoader).startAnimation(fadeout);
		}
		if(screenLandscape)
		{
			// In landscape, the news view is told that loading is finished.
			news.ready();
		}
	}
	
	
	/**
	 * Any exception during the lookup is swallowed and leaves the result false.
	 */
	public boolean isOnline() {
		boolean online = false;
	    try{
	    	ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	online = cm.getActiveNetworkInfo().isConnectedOrConnecting();
	    }catch(Exception e){}
	    return online;
	}
	
	public void showTop()
	{
		// The current page is pushed before showing the next one, so goBack can return to it.
		history.push(pageManager.getCurrentPage());
		payload = MyTVPage.TOP;
		pageManager.showPage(MEINTV);
	}
	
	public void showMyTV()
	{
		history.push(pageManager.getCurrentPage());
		payload = MyTVPage.MEINTV;
		pageManager.showPage(MEINTV);
	}
	
	public void showSearch()
	{
		history.push(pageManager.getCurrentPage());
		pageManager.showPage(SUCHE);
	}
	
	public void showStationSettings()
	{
		history.push(pageManager.getCurrentPage());
		pageManager.showPage(SETTINGS_STATIONS);
	}

	public void showSettings()
	{
		history.push(pageManager.getCurrentPage());
		pageManager.showPage(SETTINGS);
	}
	
	public void showBroadcastDetail(long broadcastID)
	{
		// The broadcast id is stored before the DETAIL page is shown.
		detailID = broadcastID;
		history.push(pageManager.getCurrentPage());
		pageManager.showPage(DETAIL);
	}
	
	public void showStationBroadcasts(int StationID,Date specificDate)
	{
		currentStationID = StationID;
		if(specificDate != null)
			currentStationDate = specificDate;
		else
			currentStationDate = new Date();
		history.push(pageManager.getCurrentPage());
		// Like showFormat, this uses resetShowPage rather than showPage.
		pageManager.resetShowPage(STATION);
	}
	
	public void showFormat(String Format)
	{
		// The format string is stored before the GENRE page is reset and shown.
		this.currentFormat = Format;
		history.push(pageManager.getCurrentPage());
		pageManager.resetShowPage(ValleZoMain.GENRE);
	}
	
	public void showOverview(Date specificDate)
	{
		if(specificDate != null)
			currentOverviewDate = specificDate;
		else
			currentOverviewDate = new Date();
		// Repeated calls alternate between push and pop. For example, with history [HOME] and
		// current page UEBERSICHT, the first call pushes UEBERSICHT to make [HOME, UEBERSICHT].
		// The next call sees UEBERSICHT on top and pops back to [HOME]. The Integer from peek is
		// unboxed, so the values are compared.
		if(history.empty() || history.peek() != UEBERSICHT)
			history.push(pageManager.getCurrentPage());
		else
			history.pop();
		pageManager.showPage(UEBERSICHT);
	}
	
	public void showNow(Date specificDate)
	{
		if(specificDate != null)
			currentNowDate = specificDate;
		else
			currentNowDate = new Date();
		// Same alternating push and pop as showOverview, keyed on JETZT.
		if(history.empty() || history.peek() != JETZT)
			history.push(pageManager.getCurrentPage());
		else
			history.pop();
		pageManager.showPage(JETZT);
	}

    public void showMessage(String msg)
    {
    	// A null message becomes "no message". While an alert is open, further messages are
    	// dropped rather than queued.
    	if(msg == null) msg = "no message";
    	System.out.println("show msg: " + msg);
    	if(!alertOpen)
    	{
    		alertOpen = true;
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(msg)
    		.setCancelable(false)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				alertOpen = false;
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Portrait restores main and re-shows the current page, then hides the news content.
		// Landscape loads news and records a screen view. Any other orientation value matches
		// neither case.
		switch(newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			screenLandscape = false;
			this.setContentView(main);
			pageManager.showPage(pageManager.getCurrentPage());
			news.hideContent();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			screenLandscape = true;
			this.setContentView(news);
			news.loadContent();
			
			mTracker.setScreenName("/news/");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			
			map.put("cp", "Service/ProgrammeUndLokalfuehrer/Tvprogramme/programmservice.example");
			spring.commit(map);
			break;
		}
		
		// setContentView replaces the content, removing any overlay inflated earlier, so the
		// overlay is added again when an update URL is known.
		newVersionOverlay();
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Adds the overlay layout on top of the current content and fixes the orientation to portrait.
     * A tap on the image opens newVersionURL with ACTION_VIEW.
     */
    public void newVersionOverlay() {
    	if(!"".equals(newVersionURL)) {
	    	ViewGroup vg = (ViewGroup)findViewById(android.R.id.content);
	    	View.inflate(this, R.layout.overlay, vg);
	    	ImageView iv = (ImageView)vg.findViewById(R.id.OverlayImage);
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(newVersionURL));
					startActivity(i);
		    	}
	    	});
    	}
    }
    
    /**
     * Synchronized lazy creation: one tracker per activity, configured from R.xml.global_tracker.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this)
                    .newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
    
    /**
     * Synchronized lazy creation on the application context, with debug output switched off.
     */
    public synchronized SpringMobile getSpring() {
    	   if(spring == null) {
    	    spring = new SpringMobile("YOUR_SPRING_SITE_ID", "YOUR_SPRING_APP_ID", getApplicationContext());
    	    spring.setDebug(false);
    	   }
    	   return spring;
    	}
}
