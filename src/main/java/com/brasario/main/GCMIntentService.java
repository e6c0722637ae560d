/*
 * Receives GCM push callbacks: the registration id is handed to GHUtils on the main looper, and
 * each pushed message is dispatched on its "event_type" extra. Most event types post a GHUtils
 * history reload or sync to the main looper. The daily-quota event instead reads its value from
 * the JSON "data" extra, stores it in ProfilePreferences, posts a DailyQuotaUpdayed event on the
 * EventBus and updates GHUtils, all inside onMessage. Messages lacking a context, intent or event
 * type are dropped.
 */
package com.brasario.main;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.WakeLocker;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = GCMIntentService.class.getSimpleName();
	public GCMIntentService(){
		// The base class is given the sender id this service registers under.
		super(GCM_SENDER_ID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRegistered(final Context context, final String registrationId) {
		Log.v(TAG, "regId = " + registrationId);
		final Context mContext = context;
        final String regId = registrationId;
        // UpdateRegistrationId is posted to the main looper instead of being run on the thread
        // that delivered the callback.
        Handler h = new Handler(Looper.getMainLooper());
		// Access the Main Thread Looper through main thread handler
        h.post(new Runnable() {
   		   public void run() {
        		GHUtils.getInstance().UpdateRegistrationId(regId,mContext);
  		   }});
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onError(Context context, String errorId) {
		Log.d("devuser", "GCM issue");
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMessage(final Context context, Intent intent) {
		Log.v(TAG, "Context: " + context + " intent: " + intent);
    	// A null context or intent, or a missing event_type below, ends the call with no effect,
    	// before the wake lock is taken.
    	if(context == null || intent == null) return;
        String event_type = intent.getStringExtra("event_type");
        Log.v(TAG, "event_type : " + event_type);
        if(event_type == null){
        	return;
        }
        String data = intent.getStringExtra("data");
        if(data != null){
        	Log.v(TAG, "Message recevied : " + data.toString());	
        }
        
        try {
        	GHUtils.getInstance().checkVariables(context);
    			WakeLocker.acquire(context);
    			  
    			JSONObject jData = null;
    			// The data extra is parsed only when present; a malformed string throws
    			// JSONException here, so no event branch runs at all.
    			if(data != null){
    				jData = new JSONObject(data);
    			}
    			      
        		// The new_halo, new_message and sync events all lead to the same LoadHistory call
        		// with false, posted to the main looper.
        		if(event_type.equals("new_halo")){    			
        			Handler h = new Handler(Looper.getMainLooper());
        			// Access the Main Thread Looper through main thread handler
        			h.post(new Runnable() {
        				public void run() {
        					GHUtils.getInstance().LoadHistory(context,false);
        				}});
        			} else  if(event_type.equals("new_message")) {
        				Handler h = new Handler(Looper.getMainLooper());
        				h.post(new Runnable() {
        					public void run() {
        						GHUtils.getInstance().LoadHistory(context,false);
        					}});
        			} else if(event_type.equals("sync")){
        				Handler h = new Handler(Looper.getMainLooper());
        				// Access the Main Thread Looper through main thread handler
        				h.post(new Runnable() {
        					public void run() {
        						GHUtils.getInstance().LoadHistory(context,false);
        					}});
        			} else if(event_type.equals("update_master_daily_quota")) {
        				// The pushed quota is read as a double and narrowed to float, then saved
        				// as both the master and the current daily quota, so a push of 5.0 sets
        				// both to 5.0.
        				float dailyMasterQuota = (float) jData.getDouble("dailyQuota");
        				ProfilePreferences.getInstance(context).setMasterDailyQuota(dailyMasterQuota);
        				ProfilePreferences.getInstance(context).setDailyQuota(dailyMasterQuota);
        				DailyQuotaUpdayed event = new DailyQuotaUpdayed();
        				EventBus.getDefault().post(event);
        				GHUtils.getInstance().updateDailyQuota(context);
        			}else if(event_type.equals("sync_purchased_item")){
        				// The type is read before anything is posted, so a data object without
        				// "type" throws JSONException here and no sync is queued.
        				final String type = jData.getString("type");
        				Handler h = new Handler(Looper.getMainLooper());
        				// Access the Main Thread Looper through main thread handler
        				h.post(new Runnable() {
        					public void run() {
        						GHUtils.getInstance().sync_purchased_item(context, type);
        					}});
        			}else if(event_type.equals("sync_points")){
        				Handler h = new Handler(Looper.getMainLooper());
        				// Access the Main Thread Looper through main thread handler
        				h.post(new Runnable() {
        					public void run() {
        						GHUtils.getInstance().syncPoints(context);
        					}});
        			}else if(event_type.equals("sync_daily_limit")){
        				Handler h = new Handler(Looper.getMainLooper());
        				// Access the Main Thread Looper through main thread handler
        				h.post(new Runnable() {
        					public void run() {
        						GHUtils.getInstance().syncDailyQuota(context);
        					}});
        			}
			}catch (JSONException e) {
				// JSON failures are only printed; the message is otherwise ignored.
				e.printStackTrace();
			}
         }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
    	Log.v(TAG, "GCM Unregistered : " + registrationId);
	}
}
