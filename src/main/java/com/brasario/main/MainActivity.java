package com.brasario.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.event.AuthorizationError;
import com.brasario.main.event.ChatUnreadCounterUpdated;
import com.brasario.main.event.FriendsList;
import com.brasario.main.event.HaloSent;
import com.brasario.main.event.InitSync;
import com.brasario.main.event.LocationAdressUpdated;
import com.brasario.main.event.Logout;
import com.brasario.main.event.MoveMapToCurrentLocation;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.event.NotificationCounter;
import com.brasario.main.event.RegisterLocationListener;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.LruMemCache;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.view.FragmentTabHost;
import com.brasario.main.view.FriendsChat;
import com.brasario.main.view.HaloFeedView;
import com.brasario.main.view.MapViewBrasaRio;
import com.brasario.main.view.MyProfileView;
import com.brasario.main.view.NotificationView;
import com.brasario.main.view.PhotosPreview;
import com.brasario.main.view.PhotosView;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.SelectInterest;
import com.brasario.main.view.SendHaloDialog;
import com.brasario.main.view.SignUpOptions;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	
	private static final String TAG = MainActivity.class.getSimpleName();
	private FragmentTabHost mTabHost;
	private int[] tabsRes = { R.drawable.halo_tab_selector, R.drawable.chat_tab_selector, R.drawable.map_tab_selector,
							R.drawable.notification_selector, R.drawable.profile_tab_selector};
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions open in onStart and close in onStop, so each visible period is
		// counted once.
		EasyTracker.getInstance().activityStart(this);
		FlurryAgent.onStartSession(this, GHUtils.getInstance().getFlurryApiKey());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		FlurryAgent.onEndSession(this);
	}
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.v(TAG, "onCreate");
    	try
    	{
    		// An ArrayIndexOutOfBoundsException from the superclass state restore is logged and
    		// swallowed, so creation carries on.
    		super.onCreate(savedInstanceState);
    	}
    	catch(ArrayIndexOutOfBoundsException e)
    	{
    		Log.i(TAG, e.getMessage());
    	}
 	   	
    	// apply the default locale to the base context configuration
        Locale locale = Locale.getDefault();
        Locale.setDefault(locale);
        
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        
        if(!SettingsPreferences.getInstance(getApplicationContext()).isLoggedIn())
        {
        	goToLogin();
        }
        else
        {
        	GHUtils.getInstance().loadCurrentUser(getApplicationContext());
        	
        	if(BrasaRio.getInstance().getCurrentUser() == null)
        	{
        		goToLogin();
        	}
        	else
        	{
        	   	 // Setting the Layout - Tabs
                setContentView(R.layout.brasario_tabs);
                // getActionBar needs API 11, which is why the NewApi lint warning is suppressed on
                // this method.
                getActionBar().hide();
                
                // connect to XMPP Server
         	   	GHUtils.getInstance().connectToXmpp(getApplicationContext());

                // keep the soft keyboard hidden
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                
                // Force location update from lib
                LocationLibrary.forceLocationUpdate(this);
         	   
         	   	// set up the in-memory cache
         	   	GHUtils.cache = new LruMemCache();
         	   	
         	   	// Check for any updates
         	   	GHUtils.getInstance().UpdateCheck(getApplicationContext());

         	   	// This is set only after the null check above, so Me holds a loaded user's id.
         	   	GHUtils.Me = BrasaRio.getInstance().getCurrentUser().getUserId();
         	  	
         	   	// set ACRA custom data for the logged in user
         	   	ACRA.getErrorReporter().putCustomData("email", BrasaRio.getInstance().getCurrentUser().getEmail());
         	   	ACRA.getErrorReporter().putCustomData("userId", String.valueOf(BrasaRio.getInstance().getCurrentUser().getUserId()));
         	   	
         	   	// The location popup is shown only when the launch intent has extras that are not
         	   	// from sign-up. A sign-up launch opens interest selection instead.
         	   	if(this.getIntent().getExtras() != null){
         	   		if(this.getIntent().getExtras().getBoolean("fromsignup", false))
         	   		{
         	   			Intent intent = new Intent(this, SelectInterest.class);
	    	   			intent.putExtra("callingClass", "MainActivity");
	    	   			startActivity(intent);
         	   		}
         	   		else
         	   		{
         	   			// show location popup if needed
         	   			GHUtils.getInstance().showLocationPopup(getApplicationContext());
         	   		}
         	   	}
         	   	
         	   	EventBus.getDefault().register(this);
         	   			
         	   	MainInit();
         	   
         	   	// start alarm for clearing location data from memory and disk
         	   	GHUtils.getInstance().startAlarmToClearLocationData(getApplicationContext());
         	   	// start alarm for app update
         	   	GHUtils.getInstance().startAlarmToCheckUpdate(getApplicationContext());
         	   	// get share url
         	   	BrasaRio.getInstance().getShareUrl(getApplicationContext());
         	   
         	   	// send the last saved location if it is valid
    	   	  	float Lat = LocationPreferences.getInstance(getApplicationContext()).getUserLocationLatitude();
    	   	  	float Lng = LocationPreferences.getInstance(getApplicationContext()).getUserLocationLongitude();
    	   	  	
    	   	  	// -200 in either coordinate means there is no valid saved location. Real latitudes
    	   	  	// stay within -90..90 and longitudes within -180..180, so a stored fix never
    	   	  	// equals it.
    	   	  	if(Lat != -200 && Lng != -200)
    	   	  		BrasaRio.getInstance().UpdateLocation(Lat, Lng);
    	   	  	
         	   	GHUtils.getInstance().startAlarmToGetAttributeUpdates(getApplicationContext());
    	   	  	
    	   	  	// setupTabs needs the layout set above. setCurrentTab, setUnreadIndicator and the
    	   	  	// tab selection below all read mTabHost, so they must come after it. The map
    	   	  	// (index 2) is the default tab, and an extra or data URI below may override it.
    	   	  	setupTabs();
    	   	  	
    	   	  	// set the current tab
    	   	  	setCurrentTab(2);
    	   	  	
    	   	//check for the extra key passed in bundle
         	   	if(this.getIntent().getExtras() != null)
         	   	{
         	   		String fragmentTagName = this.getIntent().getExtras().getString("fragmentTagName");
         	   		
         	   		if(fragmentTagName != null)
         	   		{
         	   			mTabHost.setCurrentTabByTag(fragmentTagName);
         	   		}
         	   	}
    	   	  	
    	   	  	setUnreadIndicator();
    	   	  	
    	   	  	if(this.getIntent().getDataString() != null)
    	    	{
    	    		String uri = this.getIntent().getDataString();
    	    		
    	    		Log.d("GH onNewIntent Uri " + TAG, uri);
    	    		
    	    		BrasaRio.getInstance().sendNotification(uri, this);
    	    		
    	    		// "friendschat" is tested before "friends" because the shorter word is
    	    		// contained in the longer one; swapping them would send chat links to tab 3.
    	    		// Tab indexes follow the order of the tabs array in setupTabs.
    	    		if(uri.contains("halofeedview"))
    	    			setCurrentTab(0);
    	    		else if(uri.contains("friendschat"))
    	    			setCurrentTab(1);
    	    		else if(uri.contains("mapview"))
    	    			setCurrentTab(2);
    	    		else if(uri.contains("friends"))
    	    			setCurrentTab(3);
    	    		else if(uri.contains("profile"))
					   setCurrentTab(4);
    	    	}
        	}
        }
    }

    public void setCurrentTab(int tab)
    {
    	mTabHost.setCurrentTab(tab);
    }
    
    public void replaceTab(Fragment fragment)
	{
		// The replacement is added to the back stack, so popping it restores the previous fragment
		// in the tab container.
		FragmentTransaction transation = getSupportFragmentManager().beginTransaction();
		transation.replace(R.id.realtabcontent, fragment);
		transation.addToBackStack(null);
		transation.commit();
	}
    
    public void goToLogin() {
        // finish() removes this activity, so pressing back from sign-up does not return here.
        Log.v(TAG, "Session Does not exists. Re-direct to Login");
        Intent intent = new Intent();
        intent.setClass(this.getApplicationContext(), SignUpOptions.class);
        startActivity(intent);
        finish();
    }
    
  	public void setupTabs()
  	{  
  		Class []tabs = {HaloFeedView.class, FriendsChat.class, MapViewBrasaRio.class, NotificationView.class, MyProfileView.class};
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
         // The loop runs over tabsRes but indexes tabs, so both arrays must keep the same length
         // and order: icon i belongs to class i.
         for(int i = 0; i < tabsRes.length; i++)
         {
        	LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            View view = layoutInflater.inflate(R.layout.tabs, null);
            view.setBackgroundResource(R.drawable.tabs_selector);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageResource(tabsRes[i]);
            
            // Each tab's tag is its fragment class name. MoveToTab, the "fragmentTagName" extra
            // and onBackPressed all look tabs up by that name.
            mTabHost.addTab(mTabHost.newTabSpec(tabs[i].getName()).setIndicator(view), tabs[i], null);
        }
         
        mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
  	}
  	
  	public void MainInit() {

  		// fetch info for daily quota - this will let the user know if u have exhausted the daily quota !
  		Resources res = getResources();
  		
	     		// first setup the on response
	     BrasaRio.OnResponseCallback cb = new BrasaRio.OnResponseCallback() {

	     	public void done(JSONObject json, BrasaRioException e) {
	     		try {
	    			if(e == null)
	    			{
	    				if(json.getBoolean("haveDailyQuota"))
	    				{	
		    				float dailyQuotaleft = Float.parseFloat(json.getString("dailyquota"));
		    				float dailyQuota = Float.parseFloat(json.getString("maxquota"));
		    				
		    				// A remaining quota of -1 leaves the stored value unchanged. The
		    				// maximum is stored whenever haveDailyQuota is true. Both values are
		    				// read as strings and parsed, so "3" and "10" give 3.0 and 10.0.
		    				if(dailyQuotaleft != -1)
		    				{
		    					ProfilePreferences.getInstance(MainActivity.this.getApplicationContext()).setDailyQuota(dailyQuotaleft);
		    				}	
		    				
		    				// Master quota
		    				ProfilePreferences.getInstance(MainActivity.this.getApplicationContext()).setMasterDailyQuota(dailyQuota);
	    				}
	    			}
	    		} catch (JSONException e1) {
	    			// A missing key or a non-boolean haveDailyQuota ends here and nothing is
	    			// stored. Errors passed in e are ignored.
	    			e1.printStackTrace();
	    		}
	     	}
	     };
	     
        BrasaRio.getInstance().getDailyQuota(getApplicationContext(), res.getString(R.string.dailyPeopleQuota_u), cb);
        
        // History, conversations and friends are fetched only while their loaded flags are unset.
        // Conversations additionally need an empty table.
        if(!ProfilePreferences.getInstance(getApplicationContext()).getHistoryLoaded())
        	loadHistoryInbackground();
        
        if(this.getIntent().getExtras() != null)
        {
			GHUtils.getInstance().UpdateUserProfile(this.getIntent().getExtras().getBoolean("fromsignup", false), getApplicationContext());
        }
        else
        	GHUtils.getInstance().UpdateUserProfile(false, getApplicationContext());

        //get friend requests
        BrasaRio.getInstance().getFriendRequests(getResources().getString(R.string.friendRequests_u), getApplicationContext());
        
        // load conversations if none are stored and they are not loaded yet
        if(DatabaseManager.getInstance(this).getConversationsCount() == 0 &&
        		!ProfilePreferences.getInstance(this).getConversationLoaded())
        	GHUtils.getInstance().getConversationPage(getApplicationContext());
        
        //if there are more friends to load - load them
        if(!ProfilePreferences.getInstance(this).getFriendsLoaded())
        	GHUtils.getInstance().getFriendsPage(getApplicationContext());
        
        //get the purchased items
        BrasaRio.getInstance().getPurchasedItem(res.getString(R.string.purchaseItem_u), getApplicationContext());
       	       
        // register this device for push notification
        GHUtils.getInstance().registerGCM(getApplicationContext());
 	}

  	private void ShowUpdateAlert(boolean force)
  	{
  		Log.v(TAG, "Show update alert. Force: " + force);
  		if(force)
  		{
  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			builder.setCancelable(false);
  			builder.setMessage("A critical update has been released. Its required that you update the app before you can continue using it.")
  			.setTitle("Update Available")
  			       .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
  			           public void onClick(DialogInterface dialog, int id) {
  			        	   Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brasario.main"));
  			        	   startActivity(i);
  			           }
  			       });
  			
  			AlertDialog alert = builder.create();
  			alert.show();
  		}
  		else
  			Toast.makeText(this, "An update is available!", Toast.LENGTH_LONG).show();
  	}
  	
   @Override
	protected void onDestroy() {
   	super.onDestroy();
   	unregisterLocationReceiver();
   	EventBus.getDefault().unregister(this);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
	
	@Override
    protected void onResume() {
		 Log.i(TAG, "onResume");
		 super.onResume();
	}
	
	public void onEventMainThread(RegisterLocationListener event)
	{
		registerLocationReceiver();
	}
	
	public void onEventMainThread(MoveToTab event)
	{
		mTabHost.setCurrentTabByTag(event.whichClass.getName());
	}
	
	public void onEventMainThread(ChatUnreadCounterUpdated event)
	{
		int unreadChatCounter = DatabaseManager.getInstance(getApplicationContext()).unreadMessageTotalCount();
    	
    	//show unread indicator
    	if(unreadChatCounter > 0)
    	{
    		// Child 1 is the FriendsChat tab. Each tab view comes from R.layout.tabs, which must
    		// contain R.id.unread. INVISIBLE keeps the badge's layout space.
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(1);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(1);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
    	}
	}
	
	public void onEventMainThread(AuthorizationError event)
	{
		// An authorization error logs the user out to SignUpOptions and closes this screen.
		GHUtils.getInstance().logout(getApplicationContext(), SignUpOptions.class);
		finish();
	}
	
	public void onEventMainThread(NotificationCounter event)
	{
		int notificationCounter = DatabaseManager.getInstance(getApplicationContext()).unreadNotificationCount();
    	
    	if(notificationCounter > 0)
    	{
    		// Child 3 is the NotificationView tab.
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(3);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(3);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
    	}	
	}
	
	
	/**
	 * Sets both badges from the database counts: chat on tab 1, notifications on tab 3. setupTabs
	 * must have run first, since mTabHost is read here.
	 */
	void setUnreadIndicator() {
    	//chat and notification indicators
    	int unreadChatCounter = DatabaseManager.getInstance(getApplicationContext()).unreadMessageTotalCount();
    	
    	//show unread indicator
    	if(unreadChatCounter > 0)
    	{
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(1);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(1);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
    	}
    	
    	int notificationCounter = DatabaseManager.getInstance(getApplicationContext()).unreadNotificationCount();
    	
    	if(notificationCounter > 0)
    	{
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(3);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		View unreadIndicator = mTabHost.getTabWidget().getChildTabViewAt(3);
    		unreadIndicator.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
    	}	
	}
	
	public void onEventMainThread(HaloSent event)
	{
		//only when the app is in front
		if(event.numberOfUsers > 0 && GHUtils.getInstance().isAppInFront(getApplicationContext()))
		{
			// The popup appears only if at least one user received the halo and the app is in the
			// foreground.
			Intent popup = new Intent(getApplicationContext(), PopUp.class);
    		popup.putExtra("PopUpType", PopUp.PopUpType.halo_sent);
    		popup.putExtra("numberOfUsers", event.numberOfUsers);
    		
    		//add the name if one was given
    		if(event.name != null)
    			popup.putExtra("name", event.name);
    		
    		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
    		// CLEAR_TOP closes any activities above an existing PopUp in that task.
    		popup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(popup);
		}
	}
		
	public void onEventMainThread(Logout event)
	{
		finish();
	}
	
	public void onEventMainThread(InitSync event)
	{
		GHUtils.getInstance().LoadHistory(this, true);
	}
	
	public void onEventMainThread(FriendsList event)
	{
		if(!ProfilePreferences.getInstance(this).getFriendsLoaded())
        	GHUtils.getInstance().getFriendsPage(this);
	}
	
	// receive the location changes here!
	LocationListener locationListener;
	
    public void registerLocationReceiver()
    {
    	unregisterLocationReceiver();
   	 	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
   	 
	   	// This is a one-shot listener: the first network fix is saved, announced and geocoded,
	   	// then updates stop. The field is reassigned on each call. minTime and minDistance of 0
	   	// ask for a fix as soon as the provider has one.
	   	locationListener = new LocationListener() {
	   		 
		    public void onLocationChanged(Location location) {
		        // Called when a new location is found by the network location provider.
		    		LocationPreferences.getInstance(MainActivity.this.getApplicationContext()).saveUserLocation(
	        				location.getLatitude(), location.getLongitude());
		        
		    		MoveMapToCurrentLocation event = new MoveMapToCurrentLocation();
		    		EventBus.getDefault().post(event);
		    		
		    		// save the address in profile
		    		saveAddressInProfile(location);		    		
		    		// stop listening for updates
		    		unregisterLocationReceiver();
		    }
		 
		    public void onStatusChanged(String provider, int status, Bundle extras) {}
		 
		    public void onProviderEnabled(String provider) {}
		 
		    public void onProviderDisabled(String provider) {}
		  };
		 
	  // Register the listener with the Location Manager to receive location updates
	  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, 
			  locationListener);
    }
    
    public void unregisterLocationReceiver()
    {
    	// Clearing the field makes a second call do nothing.
    	if(locationListener != null)
    	{
    		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		locationManager.removeUpdates(locationListener);
    		locationListener = null;
    	}
    }
    
    public void saveAddressInProfile(Location location)
    {
    	// convert location to address
    	Geocoder gcd = new Geocoder(this, Locale.US);
    	
    	 // Locale.US asks the geocoder for English place names. Only the first match is used.
    	 try {
			List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0)
			{ 
				String sc = addresses.get(0).getSubAdminArea();
				
				// Falls back from sub-admin area to locality. For example, "Kent" and "United
				// Kingdom" give "Kent, United Kingdom"; with no area or locality the result is
				// just "United Kingdom"; with neither part nothing is saved or posted.
				if(sc == null || sc.isEmpty())
					sc = addresses.get(0).getLocality();
				
				String country = addresses.get(0).getCountryName();
				
				String currentAddr = null;
				
				if(sc != null)
			    {
			    	currentAddr = sc;
			    }
			    
			    if(country != null)
			    {
			    	if(currentAddr != null)
			    		currentAddr = currentAddr + ", " + country;
			    	else
			    		currentAddr = country;
			    }
			    
			    if(currentAddr != null)
			    {
			    	// save the address
			    	ProfilePreferences.getInstance(getApplicationContext()).SaveLocation(currentAddr);
			    	
			    	Log.i(TAG, "current address: " + currentAddr);
	    			
			    	LocationAdressUpdated event = new LocationAdressUpdated();
			    	event.address = currentAddr;
	    			EventBus.getDefault().post(event);
			    }
			}
    	} catch (IOException e) {
			// Geocoder I/O failures and a missing permission are only logged. The coordinates were
			// already saved before this call.
			Log.e(TAG, e.getMessage());
		}
    	catch(SecurityException exp)
    	{
    		Log.e(TAG, exp.getMessage());
    	}
    }
    
    @SuppressLint("NewApi")
	public void loadHistoryInbackground()
    {
    	Log.v(TAG, "loadHistoryInbackground");
    	AsyncTask<Void, Void, Void> task  = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				//here load the data - and get the first page
	   	 		BrasaRio.getInstance().GetHaloHistoryPage(0, GHUtils.historyPaginationLimit, getApplicationContext());
			}
		};
		 
		// Fetches the first history page (offset 0, size GHUtils.historyPaginationLimit). The
		// request is made in onPostExecute, on the main thread: the JSON handler of
		// android-async-http 1.4.4 posts the reply to the Looper of the thread that made the
		// request, and a pool thread has none. THREAD_POOL_EXECUTOR runs it in parallel instead of
		// queueing behind other AsyncTasks. It needs API 11, hence the lint suppression.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	// Cancelled or failed results are dropped for every request code but the send-halo
    	// dialog's picture pickers, which the switch below hands on to the dialog.
    	if(resultCode == Activity.RESULT_OK
    			|| requestCode == SendHaloDialog.CAMERA || requestCode == SendHaloDialog.GALLERY)
    	{
    		switch (requestCode) {
			// Request 10 returns the picked image URIs under "data". Each is copied to a new file
			// named like "brasario_<millis>_<userId>.jpg", and sources that resolve to no file are
			// skipped. The copies then go to the preview as request 11.
			case MyProfileView.PHOTOS_TAB_GALLERY_IMAGE_RESULT:
				try {
					
					Intent i = new Intent(this, PhotosPreview.class);
					ArrayList<Uri> u = data.getParcelableArrayListExtra("data");
					ArrayList<String> image = new ArrayList<String>();
					long stamp = 0;
					
					for(int j = 0; j < u.size() ; j++)
					{
						File imageSrc = GHUtils.getInstance().getFileFromMediaUri(getContentResolver(), u.get(j), this);
						stamp = Math.max(System.currentTimeMillis(), stamp + 1);
						File copyImageFile = new File(
								GHUtils.getInstance().getPhotoUri("brasario_" + String.valueOf(stamp) + "_" 
								+ BrasaRio.getInstance().getCurrentUser().getUserId() + ".jpg").getPath());
						
						if (imageSrc != null) {
							  GHUtils.getInstance().copyFile(copyImageFile, imageSrc);
							  image.add(copyImageFile.getAbsolutePath());
						 }
					}
					
					i.putExtra("image", image);
					startActivityForResult(i, MyProfileView.PHOTOS_TAB_PREVIEW_IMAGE_RESULT);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// Request 9 previews only the file named by PhotosView.imageCapture, which is where
			// the camera wrote its image.
			case MyProfileView.PHOTOS_TAB_CAMERA_IMAGE_RESULT:
				try {
					Intent i = new Intent(this, PhotosPreview.class);
					ArrayList<String> image = new ArrayList<String>();
					image.add(GHUtils.getInstance().getPhotoUri(PhotosView.imageCapture).getPath());
					i.putExtra("image", image);
					
					startActivityForResult(i, MyProfileView.PHOTOS_TAB_PREVIEW_IMAGE_RESULT);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			// The preview returns the kept paths under "images". They go to the profile's tab 2,
			// which must be a PhotosView, and the profile fragment must exist.
			case MyProfileView.PHOTOS_TAB_PREVIEW_IMAGE_RESULT:
				MyProfileView profileview = (MyProfileView) getSupportFragmentManager().
				findFragmentByTag(MyProfileView.class.getName());
				
				PhotosView fragment = (PhotosView)profileview.getTab(MyProfileView.PHOTOS_TAB_POSITION);
				fragment.addPhotos(data.getStringArrayListExtra("images"));
				break;
			// Codes 201 to 203 belong to the send-halo dialog. They are forwarded only while a
			// fragment is present under the tag "sendHaloDialog".
			case SendHaloDialog.CAMERA:
			case SendHaloDialog.GALLERY:
			case SendHaloDialog.CROP:
				Fragment fragment1 = getSupportFragmentManager().
					findFragmentByTag("sendHaloDialog");
				
				if(fragment1 != null)
				fragment1.onActivityResult(requestCode, resultCode, data);
				break;
			// Any other code goes to the profile fragment, if one is present.
			default:
	    		MyProfileView fragment2 = (MyProfileView) getSupportFragmentManager().
				findFragmentByTag(MyProfileView.class.getName());
	
				if(fragment2 != null)
					fragment2.onActivityResult(requestCode, resultCode, data);
				
				break;
			}
    	}
    }
    
    public static int previous_state = 0;
    
    @Override
    public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      
      //check for the extra key passed in bundle
         	   	if(intent != null && intent.getExtras() != null)
         	   	{
         	   		String fragmentTagName = intent.getExtras().getString("fragmentTagName");
         	   		
         	   		if(fragmentTagName != null)
         	   		{
         	   			mTabHost.setCurrentTabByTag(fragmentTagName);
         	   		}
         	   	}
         	   	else if(intent != null && intent.getDataString() != null)
    	    	{
    	    		String uri = intent.getDataString();
    	    		
    	    		Log.d("GH onNewIntent Uri " + TAG, uri);
    	    		
    	    		BrasaRio.getInstance().sendNotification(uri, this);
    	    		
    	    		// Same matching as in onCreate, so "friendschat" must again be tested before
    	    		// its substring "friends". Here extras take precedence and a data URI is read
    	    		// only when there are no extras.
    	    		if(uri.contains("halofeedview"))
    	    			setCurrentTab(0);
    	    		else if(uri.contains("friendschat"))
    	    			setCurrentTab(1);
    	    		else if(uri.contains("mapview"))
    	    			setCurrentTab(2);
    	    		else if(uri.contains("friends"))
    	    			setCurrentTab(3);
    	    		else if(uri.contains("profile"))
					   setCurrentTab(4);
    	    	}
    }
    
   @Override
   public void onBackPressed()
    {
   	String tag = mTabHost.getCurrentTabTag();
   	
   	// Every tab fragment must extend BaseContainerFragment, or this cast throws. Back first pops
   	// the tab's own fragment stack, and the activity finishes when there is no fragment or nothing
   	// is left to pop.
   	BaseContainerFragment fragment = (BaseContainerFragment)getSupportFragmentManager().findFragmentByTag(tag);
   	
   	if(fragment == null)
   		finish();
   	else if(!fragment.popFragment())
   		finish();
    }
   
   @Override
   protected void onSaveInstanceState(Bundle outState) {
   	super.onSaveInstanceState(outState);
   	
   	// The camera output URI lives in a static field, which is lost if the process is killed while
   	// the camera app is open. Storing it in the bundle lets onRestoreInstanceState bring it back.
   	if(GHUtils.mImageCaptureUri != null)
		outState.putString("mImageCaptureUri", GHUtils.mImageCaptureUri.toString());
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
   	super.onRestoreInstanceState(savedInstanceState);
   	if(savedInstanceState.getString("mImageCaptureUri") != null)
   		GHUtils.mImageCaptureUri = Uri.parse(savedInstanceState.getString("mImageCaptureUri"));
   }
   
}
