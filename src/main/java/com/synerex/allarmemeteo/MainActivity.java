/*
 * Main screen: a navigation drawer with an expandable menu, and a content frame whose fragment
 * changes as the user picks menu entries. buildMenuData fills group titles and child lists. The
 * click listeners record the pick in the static lastGroup and lastChild fields, close the drawer,
 * and after a delay call openMenuSelection. openMenuSelection clears the back stack, opens the
 * chosen screen and records it in menuAdapter.selectedGroup, which onBackPressed reads. Startup
 * also checks the app version against a remote value, downloads a list on first run, sets up the
 * ad banner and push topic, and on resume runs a sync action when the saved timestamps are far
 * enough apart.
 */
package com.synerex.allarmemeteo;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.firebase.messaging.FirebaseMessaging;

import app.alerts.ui.AlertInfoFragment;
import app.alerts.ui.AlertsFragment;
import app.alerts.ui.AreaFilter;
import app.alerts.ui.ForecastFragment;
import app.alerts.ui.GroupedMenuAdapter;
import app.alerts.ui.InfoMenuFragment;
import app.alerts.ui.MeteoUtils;
import app.alerts.ui.WeatherMapFragment;

import app.network.RemoteListSync;

import app.registration.ChartFragment;

import app.ui.MapFragment;
import app.ui.WebcamFragment;

import sync.DataSyncManager;
import sync.OnSectionListener;

import radar.RadarFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import drawer.DrawerHelper;

public class MainActivity extends AppCompatActivity implements OnSectionListener{

	private DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	
	ExpandableListView menuList;
	/**
	 * Group labels in menu order; a label's index is the group position that the listeners and
	 * openMenuSelection switch on.
	 */
	List titles;
	/**
	 * Maps each group label to its list of child names, or to null when the group has no children.
	 * Two equal label strings would share one key.
	 */
	HashMap childMap;
	/**
	 * Besides supplying rows, its selectedGroup field remembers the last section shown in the app;
	 * onBackPressed and openMenuSelection read it.
	 */
	GroupedMenuAdapter menuAdapter;
	
	/**
	 * Created in onCreate before the first onResume, because refreshIfStale calls runAction on it.
	 */
	DataSyncManager dataSync = null;
	/**
	 * Static, so once a check finds the installed version current, later calls in the same process
	 * skip the network request. It stays false when a newer version is reported, so the check
	 * repeats.
	 */
	public static boolean updateChecked = false; 
	
	/**
	 * Compares the saved last-update time with the saved first-start time and asks the sync
	 * manager for action 4 when they differ by more than a day. onResume calls this before writing
	 * the new last_update, so it sees the previous resume time.
	 */
	private void refreshIfStale() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		long startTimestamp = prefs.getLong(getString(R.string.last_start), 0);
		
		// A stored value of 0 means no first start has been recorded yet: only the start time is
		// saved, and no sync is run on that call.
		if(startTimestamp == 0){
			
			SharedPreferences.Editor edit = prefs.edit();
			
			startTimestamp = Calendar.getInstance().getTimeInMillis();
			
			 edit.putLong(getString(R.string.last_start), startTimestamp);
             edit.commit();			
		}
		else
		{
			long updateTimestamp = prefs.getLong(getString(R.string.last_update), 0);
			
			// last_start is written only when it is absent, so this is the time from the first
			// recorded start to the previous resume. Example: first start at day 0 and last resume
			// at day 2 gives 2 days, which exceeds 86,400,000 ms, so action 4 runs.
			long diff = updateTimestamp - startTimestamp;
			
			
			long oneDayMilliseconds = 1000L * 60L * 60L * 24L; 
			
			if(diff > oneDayMilliseconds){
				
				dataSync.runAction(4);
			}			
		}
	}
	
	
	/**
	 * These wrappers fix the page index used by openMenuSelection; each index selects both the
	 * page type and a title in openPageByIndex.
	 */
	private void openPage1(){
		openPageByIndex(1);
	}	
	
	private void openPage2(){
		openPageByIndex(2);
	}	
	
	private void openPage3(){
		openPageByIndex(3);
	}	
	
	private void openPage5(){
		openPageByIndex(5);
	}		

	private void openPage6(){
		openPageByIndex(6);
	}	
	
	private void openPage10(){
		openPageByIndex(10);
	}	

	private void openPage11(){
		openPageByIndex(11);
	}		
	
	private void openPage17(){
		openPageByIndex(17);
	}

	private void openPage18(){
		openPageByIndex(18);
	}

	private void openPage19(){
		openPageByIndex(19);
	}

	private void openPage20(){
		openPageByIndex(20);
	}
	
	/**
	 * Public because selectForecastDate reaches it through the static RadarFragment.mainActivity
	 * reference.
	 */
	public void openPage21() {
		
		openPageByIndex(21);		
	}		
	
	private void createNotificationChannel()
	{
	    // Notification channels exist only from API 26. The system keeps one channel per id, so
	    // running this on every onCreate does not add channels.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

	        String name = getString(R.string.channel_name);
	        String description = getString(R.string.channel_description);
	        int importance = NotificationManager.IMPORTANCE_HIGH;
	        NotificationChannel channel = new NotificationChannel("Allarme Meteo News id1", name, importance);
	        channel.setDescription(description);

	        // Add the channel
	        NotificationManager notificationManager = getSystemService(NotificationManager.class);
	        notificationManager.createNotificationChannel(channel);
	    }		
	}
	
	private void clearBackStack()
	{
		FragmentManager fm = getSupportFragmentManager();
		
		// Passing null with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, so the
		// fragment replace that follows runs after it.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	
	/**
	 * -1 matches no case in openMenuSelection. Both fields are static, so they are shared by
	 * every instance and survive recreation.
	 */
	private static int lastGroup = -1;
	/**
	 * Group clicks reset this to 0, so openMenuSelection gets child 0 for groups without children.
	 */
	private static int lastChild = 0;
		
	/**
	 * Holds 18 drawables, the same count as the group titles added in buildMenuData.
	 */
	public static final int[] iconIds = 
		{ 
			R.drawable.news,
			R.drawable.weather,
			R.drawable.satellite,
			R.drawable.alert,
			R.drawable.camera,
			R.drawable.satellite,
			R.drawable.satellite,
			R.drawable.reference,
			R.drawable.scale,
			R.drawable.wave,
			R.drawable.weather_icon,
			R.drawable.updates,
			R.drawable.info,
			R.drawable.more,
			R.drawable.support,
			R.drawable.rating,
			R.drawable.exit,
			R.drawable.refresh
			
		};	
		
	/**
	 * Builds the 18 group labels and their child lists in place, replacing any earlier data. The
	 * adapter in buildMenu is built from these two collections, so this must run first.
	 */
	private void buildMenuData() {
		titles = new ArrayList();
		childMap = new HashMap();
		
		titles.add(getResources().getString(R.string.section_meteo_forecast));
		titles.add(getResources().getString(R.string.section_weather_images));
		titles.add(getResources().getString(R.string.section_weather_maps));
		titles.add(getResources().getString(R.string.section_weather_stations));
		titles.add(getResources().getString(R.string.section_weather_readings));
		titles.add(getResources().getString(R.string.section_favourite_places));
		titles.add(getResources().getString(R.string.section_weather_alerts));
		titles.add(getResources().getString(R.string.section_weather_cameras));
		titles.add(getResources().getString(R.string.section_tide_levels));
		titles.add(getResources().getString(R.string.section_sea_state_forecast));
		titles.add(getResources().getString(R.string.section_weather_bulletins));
		titles.add(getResources().getString(R.string.section_info));
		titles.add(getResources().getString(R.string.section_earthquakes));
		titles.add(getResources().getString(R.string.section_settings));
		titles.add(getResources().getString(R.string.section_feedback));
		titles.add(getResources().getString(R.string.section_rating));
		titles.add(getResources().getString(R.string.exit_from_app));
		titles.add(getResources().getString(R.string.section_sync));
		
		List weatherMapNames = Arrays.asList(getResources().getStringArray(R.array.weather_maps));
		List observationNames = Arrays.asList(getResources().getStringArray(R.array.observations));
		List weatherImageNames = Arrays.asList(getResources().getStringArray(R.array.weather_images));
		List weatherCameraNames = Arrays.asList(getResources().getStringArray(R.array.weather_cameras));
		List tideLevelNames = Arrays.asList(getResources().getStringArray(R.array.tide_levels));
		List weatherBulletins = Arrays.asList(getResources().getStringArray(R.array.weather_bulletins));
		// Groups 1, 2, 5, 6, 7 and 8 get child lists and all the others get null. This matches the
		// split between the child-click and group-click listeners, so every group reaches
		// openMenuSelection through exactly one listener.
		childMap.put(titles.get(0), null);
		childMap.put(titles.get(1), tideLevelNames);
		childMap.put(titles.get(2), weatherBulletins);
		childMap.put(titles.get(3), null);
		childMap.put(titles.get(4), null);
		childMap.put(titles.get(5), weatherCameraNames);
		childMap.put(titles.get(6), weatherImageNames);
		childMap.put(titles.get(7), weatherMapNames);
		childMap.put(titles.get(8), observationNames);
		childMap.put(titles.get(9), null);
		childMap.put(titles.get(10), null);
		childMap.put(titles.get(11), null);
		childMap.put(titles.get(12), null);
		childMap.put(titles.get(13), null);
		childMap.put(titles.get(14), null);
		childMap.put(titles.get(15), null);	
		childMap.put(titles.get(16), null);	
		childMap.put(titles.get(17), null);	
	}	
	
	private void openLastRadarImage() {
		
		RadarFragment.openType2Fragment(this);
	}
	
	private void openNowcastRadar() {
		
		RadarFragment.openType3Fragment(this);		
	}	
	
	private void registerMenuListeners(){
			
		menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent,
					View view, int groupPos, int childPos, long id) {
				
				
				// Saved in static fields because the delayed runnable reads them when it runs, not
				// when it is posted. A second click within 350 ms therefore makes both runnables
				// open the second selection.
				lastChild = childPos;
				lastGroup = groupPos;
				
				// Only groups that have children respond to child clicks; this is the same set
				// given lists in buildMenuData.
				if(groupPos == 2 || groupPos == 1 || groupPos == 6 || groupPos == 5 || groupPos == 7 ||  groupPos == 8)
				{
				
				
					drawerLayout.closeDrawer(menuList);
						
					final Handler handler = new Handler();
					
					// The drawer starts closing first, and the selection opens 350 ms later.
					handler.postDelayed(new Runnable() {
					  @Override
					  public void run() {
					  openMenuSelection(lastGroup, lastChild);
					  }
					}, 350); 			
				
				
				}
			
			// Returning false leaves the click unconsumed, so the list still does its default
			// handling.
			return false;
				
			}
		});
		
		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view,
					int groupPos, long id) {
				
				lastChild = 0;
				lastGroup = groupPos;
				
				
				
				// Groups without children open directly on a group click. Groups with children
				// fall through here and only expand or collapse.
				if(groupPos == 0 || groupPos == 3 || groupPos == 4 || groupPos == 9 
						|| groupPos == 11 || groupPos == 10 || groupPos == 12 || groupPos == 13 
						|| groupPos == 14 || groupPos == 15 || groupPos == 16  || groupPos == 17)
				{

					drawerLayout.closeDrawer(menuList);

					
					final Handler handler = new Handler();
					
					handler.postDelayed(new Runnable() {
					  @Override
					  public void run() {
					  openMenuSelection(lastGroup, lastChild);
					  }
					}, 350);
										
					
				}
				
				// Returning false keeps the list's own expand and collapse behaviour for groups
				// that have children.
				return false;
				
			}
		});
		
		 // Listview Group expanded listener
	    menuList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	 
	        @Override
	        public void onGroupExpand(int groupPosition) {
	 
	            int groupCount = menuAdapter.getGroupCount();
	            
	            // Collapses every other expanded group, so at most one group is open at a time.
	            for (int i=0;i< groupCount;i++){
	            	if(i != groupPosition && menuList.isGroupExpanded(i))
	            		menuList.collapseGroup(i);
	            	
	            	}
	 
	        }
	    });		    
	    
	    // Listview Group collapsed listener
	    menuList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
	 
	        @Override
	        public void onGroupCollapse(int groupPosition) {
	 
	        }
	    });			
	}
	

	/**
	 * Opens a WeatherMapFragment and passes it the page type plus a title taken from titleStrings
	 * at that same index. The array has 25 entries, so type must be 0 to 24; anything else throws
	 * ArrayIndexOutOfBoundsException. Example: openPage21 passes 21, and the title becomes the
	 * alert_news string.
	 */
	public void openPageByIndex(int type)
	{
		Fragment fragment = new WeatherMapFragment();
		Bundle args = new Bundle();
		
		String [] titleStrings =
			{
			  getResources().getString(R.string.section_warning),
			  getResources().getString(R.string.section_weather_video),
			  getResources().getString(R.string.section_critical),
			  getResources().getString(R.string.section_cameras),
			  getResources().getString(R.string.section_tide_levels_one),
			  getResources().getString(R.string.section_tide_levels_two),
			  getResources().getString(R.string.section_tide_levels_three),
			  getResources().getString(R.string.section_tide_levels_four),
			  getResources().getString(R.string.section_earthquakes_info),
			  getResources().getString(R.string.bulletin_one),
			  getResources().getString(R.string.bulletin_two),
			  getResources().getString(R.string.section_tide_levels_five),
			  getResources().getString(R.string.section_tide_levels_six),
			  getResources().getString(R.string.title_helper),
			  getResources().getString(R.string.section_warnings),
			  getResources().getString(R.string.section_remote_list),
			  getResources().getString(R.string.section_locations),
			  getResources().getString(R.string.forecast_webcam),
			  getResources().getString(R.string.forecast_weather_station),
			  getResources().getString(R.string.snow_level1),
			  getResources().getString(R.string.snow_level2),
			  getResources().getString(R.string.alert_news),
			  getResources().getString(R.string.snow_link_one),
			  getResources().getString(R.string.snow_link_two),
			  getResources().getString(R.string.section_favourites)
 			};
		
		args.putInt("type", type);
		args.putString("title", titleStrings[type]);
		
		fragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// The replace is not added to the back stack, so after menu navigation the stack stays
		// empty and onBackPressed takes its group-0 branch.
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
	
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);
		// drawerToggle is created in initDrawer during onCreate, which runs before onPostCreate,
		// so it is set by this point.
		drawerToggle.syncState();

	}
	
	public static void subscribeTopic(){
		
		FirebaseMessaging.getInstance().subscribeToTopic("allarmemeteoit");
	}	
	
	/**
	 * Opens the info screen with a fixed number of 100 and the section_info title; menu group 11
	 * leads here.
	 */
	private void openInfoFragment() {
		
		Fragment fragment = new AlertInfoFragment();
		Bundle args = new Bundle();
		
		args.putInt("number", 100);
		args.putString("title", getResources().getString(R.string.section_info));
		
		fragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		
	}
	
	private void buildMenu()
	{
		menuList = (ExpandableListView) findViewById(R.id.listViewMenu);
		menuList.setCacheColorHint(Color.TRANSPARENT);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE );    
		// The header inflated into the list sits above the groups.
		View spacer = inflater.inflate(R.layout.drawer_menu_header, null);
		menuList.addHeaderView(spacer);
		
		buildMenuData();
		
		// create the adapter by passing your ArrayList data
		menuAdapter = new GroupedMenuAdapter(this, titles, childMap);
		
		// attach the adapter to the list
		menuList.setAdapter(menuAdapter);
		
		// Listeners are registered after the adapter is set, because onGroupExpand reads
		// menuAdapter.getGroupCount.
		registerMenuListeners();
	}
	
	private void initDrawer() {
		buildMenu();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		
		// On both opening and closing, DrawerHelper.refresh is called for this activity.
		drawerToggle =  new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
				R.string.drawer_close){

			
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				
				DrawerHelper.refresh(MainActivity.this);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				
				DrawerHelper.refresh(MainActivity.this);
			}
			
			
		};
		
		drawerLayout.setDrawerListener(drawerToggle);
	
		// Shows the home button, which drawerToggle uses as the drawer indicator.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // Passes the new configuration to the toggle so the indicator stays in step with it.
	    drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSectionChanged(int section) {
		
	}
	
	@Override
	public void onBackPressed() {
		
		// A back press while the drawer is open only closes the drawer.
		if(drawerLayout.isDrawerOpen(menuList))
		{
			drawerLayout.closeDrawer(menuList);
			return;
		}
		
		FragmentManager fm = getSupportFragmentManager();
		
		// When getBackStackEntryCount() is 0 and one of these groups is selected, back opens group 0 instead of the
		// default handling. Group 0 itself takes the default path.
		if(fm.getBackStackEntryCount() == 0 && (menuAdapter.selectedGroup == 2 || menuAdapter.selectedGroup == 3 || 
				menuAdapter.selectedGroup == 4 || menuAdapter.selectedGroup == 5 || menuAdapter.selectedGroup == 6 || menuAdapter.selectedGroup == 7 ||
				menuAdapter.selectedGroup == 8 || menuAdapter.selectedGroup == 9 || menuAdapter.selectedGroup == 11 || menuAdapter.selectedGroup == 12 || menuAdapter.selectedGroup == 1))
		{
			openMenuSelection(0, 0);
		}
		else
		{
		
			super.onBackPressed();
		}
	
	}
	
	
	
	private void openStorePage()
    {
      // The market: scheme hands the request to the installed store app, pointed at this package's
      // own listing.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
    }	
	
	public void checkAppVersion() {

		if (updateChecked) {

			downloadListIfNeeded();
			
		} else {

			// Cancelling the dialog only sets RemoteListSync.stopRequested; the background task
			// itself is not cancelled here.
			final ProgressDialog progress = new ProgressDialog(this);

			progress.setIndeterminate(true);
			progress.setMessage(this.getResources().getString(
					R.string.message_check_update));
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {

					RemoteListSync.stopRequested = true;
				}
			});

			progress.show();

			// Reset before the task starts, so a cancel from an earlier dialog does not stop this
			// request.
			RemoteListSync.stopRequested = false;

			final Context context = this;

			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... arg0) {

					// Runs off the main thread; the result is compared with the installed
					// versionCode in onPostExecute, which runs on the main thread.
					return RemoteListSync.getVersion(context);
				}

				@Override
				protected void onPostExecute(Integer version) {

					progress.dismiss();

					PackageManager manager = context.getPackageManager();
					PackageInfo info;
					try {
						info = manager.getPackageInfo(context.getPackageName(),
								0);

						int appVersion = info.versionCode;

						// A remote version above the installed one shows the update prompt.
						// Example: installed 40 and remote 41 shows the prompt; remote 40
						// continues to the list download.
						if (appVersion < version) {

							AlertDialog.Builder alert = new AlertDialog.Builder(
									context);

							alert.setTitle(R.string.title_error);
							alert.setMessage(R.string.message_new_version);

							alert.setPositiveButton(R.string.button_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											openStorePage();

										}
									});

							alert.setNegativeButton(
									android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// Declining the update closes this activity.
											finish();
										}
									});

							alert.show();

						} else {

							// The version is current: mark it checked, then move on to the
							// first-run list download.
							updateChecked = true;

							downloadListIfNeeded();
						}

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

				}

			}.execute((Void) null, null, null);

		}
	}

	private void downloadListIfNeeded() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The preference is missing on first run and defaults to true, so the list is downloaded
		// then.
		boolean shouldDownloadList = prefs
				.getBoolean("PREF_NEVER_DOWNLOADED_LIST", true);		
		
		if (shouldDownloadList) {

		
			downloadListWithProgress(this);

		}
	}
	
	/**
	 * Static and takes a Context, so it can be called without a MainActivity instance. It shows a
	 * cancelable progress dialog while RemoteListSync.downloadList runs in the background.
	 */
	public static void downloadListWithProgress(final Context context) {
		final ProgressDialog progress = new ProgressDialog(context);

		progress.setIndeterminate(true);
		progress.setMessage(context.getResources().getString(
				R.string.message_download));
		progress.setCancelable(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				RemoteListSync.stopRequested = true;
			}
		});

		progress.show();

		RemoteListSync.stopRequested = false;

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {

				RemoteListSync.downloadList(context);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				SharedPreferences.Editor edit = prefs.edit();
				// The flag is cleared whenever the task finishes, including after a cancel, so
				// downloadListIfNeeded will not download again.
				edit.putBoolean("PREF_NEVER_DOWNLOADED_LIST", false);
				edit.commit();
				
				progress.dismiss();

			}

		}.execute((Void) null, null, null);


	}	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set first because selectForecastDate calls openPage21 through this static reference.
		RadarFragment.mainActivity = this;
		
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);	
		
    	// Must come before getSupportActionBar, which stays null until the toolbar is installed.
    	setSupportActionBar(toolbar);   
        
    	getSupportActionBar().setTitle(R.string.app_name);
    	getSupportActionBar().setDisplayShowTitleEnabled(true);
    	getSupportActionBar().setDisplayUseLogoEnabled(false);     	

		// The banner view loads its ad only after the SDK reports that initialization is done.
		AppLovinSdk.getInstance(this).setMediationProvider("max");
		AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {

			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
			{
				// AppLovin SDK is initialized, start loading ads
				MaxAdView adView = (MaxAdView) findViewById(R.id.max_banner_ad_view);

				adView.loadAd();
			}
		});
			
	    createNotificationChannel();
	    subscribeTopic();  
		
		// Starts the version check, which leads on to the first-run list download.
		checkAppVersion();

		try
		{
		  // Loads the AsyncTask class; any failure is ignored.
		  Class.forName("android.os.AsyncTask");
		}
		catch(Throwable ignore)
		{
		}
		
		// The activity registers itself as the listener; onSectionChanged has an empty body.
		dataSync = new DataSyncManager(this);
		dataSync.setListener(this);
		
		// Must run before onPostCreate, which calls drawerToggle.syncState.
		initDrawer();
		
		
		ForecastFragment fragment = new ForecastFragment();
		
		FragmentManager fm = getSupportFragmentManager();
		
		// Opens the forecast screen, the same one menu group 0 shows.
		fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
		  
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		  
		SharedPreferences.Editor editor = prefs.edit();
		// Reset to false on every create.
		editor.putBoolean(getResources().getString(R.string.show_intervals), false);
		editor.commit();
		
	}
	
	/**
	 * Picks the forecast day: before 16:00 it uses yesterday, from 16:00 on it uses today, with
	 * the time set to midnight. Example: 10:30 gives yesterday at 00:00:00.000, and 17:00 gives
	 * today at 00:00:00.000. It then stores the link for that date in AreaFilter.url and opens
	 * page 21.
	 */
	private void selectForecastDate() {
		
		Calendar newCal = Calendar.getInstance();
		
		Date toDate = newCal.getTime();
		
		int hour = newCal.get(Calendar.HOUR_OF_DAY);
		
		if(hour < 16)
		{
			newCal.add(Calendar.DATE, -1);
			toDate = newCal.getTime();
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(toDate);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);		
		
        AreaFilter.url = MeteoUtils.getLinkForDate(this, cal.getTime());
        
		RadarFragment.mainActivity.openPage21();		
	}
	
	
	
	@Override
	protected void onDestroy() {
		
		MeteoUtils.noOp(this);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button while the drawer indicator is enabled; otherwise home
		// pops one back-stack entry if any exist. Both paths then continue to super.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		else if(item.getItemId() == android.R.id.home) {
			
			FragmentManager fm = getSupportFragmentManager();
			if(fm.getBackStackEntryCount() > 0)
				fm.popBackStack();			
		}
		
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	protected void onPause() {
		
		MeteoUtils.noOp(this);
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		MeteoUtils.noOpContext(this);
		// Cleared on every resume.
		DataSyncManager.inProgress = false;
		
		super.onResume();
		
		refreshIfStale();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long now = Calendar.getInstance().getTimeInMillis();
		SharedPreferences.Editor edit = prefs.edit();
		// Written after refreshIfStale, so the next resume compares against this time.
		edit.putLong(getString(R.string.last_update), now);
		edit.commit();
	}
	
	/**
	 * Central dispatcher for menu picks, reached from the delayed listener runnables and from
	 * onBackPressed. Most branches clear the back stack first and then replace the content
	 * fragment or start something else. Child positions without a case still clear the stack and
	 * update selectedGroup.
	 */
	public void openMenuSelection(int groupPosition, int childPosition)
	{
		
		FragmentManager fm = getSupportFragmentManager();
		
		
		switch(groupPosition)
		{
			case 10:
			
				clearBackStack();
				MeteoUtils.launchEarthquakeApp(this);
			
			break;
			case 1:
				clearBackStack();
				
				switch(childPosition)
				{
					case 0:
						openPage18();
						break;
					case 1:
						openPage19();
						break;
						
					case 2:
						openPage20();
						break;
				}
			
			break;	
			case 0:
				// Skipped when the forecast is already the selected group, so picking it again
				// does not reload it.
				if(menuAdapter.selectedGroup != 0)
				{
					clearBackStack();
					Fragment fragment = new ForecastFragment();
					fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
				}
				
		
			break;
			case 5:
				
				clearBackStack();
				
				switch(childPosition)
				{
					case 0:
						openPageByIndex(0);
						break;
						
					case 1:
						openPageByIndex(14);
						break;
						
					case 2:
						openPageByIndex(15);
						break;		
					case 3:
						openPageByIndex(16);
						break;							
				}
			
		
			break;
			
			
			case 6:	
				
				clearBackStack();
				
				switch(childPosition)
				{
					case 0:
						Fragment fragment = new MapFragment();
						fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
						break;
					case 1:
						fragment = new WebcamFragment();
						fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
						break;
				}				
			
			break;
	
			case 4:	
				
				clearBackStack();
			
				// Groups 12 and 9 below reuse this fragment variable, which is in scope for the
				// whole switch block.
				Fragment fragment = new AlertsFragment();
				
				fm.beginTransaction().replace(R.id.content_frame, fragment).commit();	
			
			break;	
			case 8:

				
				clearBackStack();
				switch(childPosition)
				{
					case 0:
						openPage1();
					break;
					case 1:
						openPage2();
					break;	
					case 2:
						openPage10();
					break;	
				}
			break;		

			case 2:	
				
				clearBackStack();
				
				switch(childPosition)
				{
					case 0:
						RadarFragment.selectTypeZero(this);
						break;
					case 1:
						RadarFragment.selectTypeOne(this);
			
						break;
					case 2:
	
						RadarFragment.selectTypeTwo(this);
						break;							
				}
			

			break;				
			case 3:
			
				// Like group 0, this is skipped when group 3 is already selected, which avoids
				// recomputing the date and reopening page 21.
				if(menuAdapter.selectedGroup != 3)
				{
					clearBackStack();
					selectForecastDate();
				}
			
			
			break;
			
			case 7:

				
				clearBackStack();
				
				switch(childPosition)
				{
					case 0:
						openNowcastRadar();
						break;
					case 1:
						openLastRadarImage();
						break;
						
					case 2:
						openPage3();
						break;							
					case 3:
						openPage5();
						break;
					case 4:	
						openPage6();
						break;			
					case 5:
						openPage11();
						break;						
					case 6:
						openPage17();
						break;		
				}		
			
				break;
			case 12:
				
				clearBackStack();
				
				fragment = new InfoMenuFragment();
				fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
				break;
				
			case 13:
				clearBackStack();
				// Settings open as a separate activity, and the back stack was already cleared.
				Intent settingsActivity = new Intent(this, MeteoPreferences.class);  
				startActivity(settingsActivity);	
				break;
				
			case 11:
				clearBackStack();
				openInfoFragment();
				break;
				
			case 9:
				
				clearBackStack();
				fragment = new ChartFragment();			
				fm.beginTransaction().replace(R.id.content_frame, fragment).commit();	
					
				break;
			case 14:
				
				clearBackStack();
				
				sendFeedbackEmail();
				
				break;	
				
			case 15:
				clearBackStack();
				openStorePage();
				
				break;	
				
			case 16:
				// The message string is a format with one placeholder, filled with the word
				// "versione" and the app_version resource.
				String message = getResources().getString(R.string.message_exit_from_app);

				MeteoUtils.showMessageDialog(this, getResources().getString(R.string.exit_from_app), String.format(message, "versione " + getResources().getString(R.string.app_version)));

				
				break;	
				
			// Unlike the other groups, this one does not clear the back stack.
			case 17:
				DataSyncManager.open(this, true);
				break;
			default:
		
			
			break;
		}
		
		// only sections shown inside the app become the selected group
		if(groupPosition >= 0 && groupPosition <= 12 && groupPosition != 10)
			menuAdapter.selectedGroup = groupPosition;

		// Makes the adapter redraw its rows so the new selectedGroup is shown.
		menuAdapter.notifyDataSetInvalidated();
	}	
	
	/**
	 * Builds a send intent whose body holds the app version followed by the text from
	 * MeteoPreferences.buildDebugInfo, and lets the user choose the app that sends it.
	 */
	private void sendFeedbackEmail() {
		
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
		email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		
		String body = "Versione:" + getResources().getString(R.string.app_version) + "\n\nImpostazioni:";
		
		body += MeteoPreferences.buildDebugInfo(this);
		
		email.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(email, getResources().getString(R.string.section_feedback)));		
		
	}

}
