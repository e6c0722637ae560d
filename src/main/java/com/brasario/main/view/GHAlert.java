/*
 * Shows a non-cancelable update dialog each time the activity resumes, and records the screen with
 * Google Analytics and Flurry. The dialog's first button opens the store page through a market
 * URI, and the second sends the whole task to the background. onPause cancels the dialog, so each
 * resume builds a fresh one instead of stacking them. Back posts an event on the EventBus rather
 * than finishing.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

import de.greenrobot.event.EventBus;

public class GHAlert extends SherlockFragmentActivity {
	
	String TAG = "GHAlert";
	AlertDialog dialog;
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/GHAlert");
        GHUtils.getInstance().logFlurryEvent("GHAlert", null, null, true);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("GHAlert");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "OnCreate");
	}
	
	private void ShowUpdateAlert(boolean force){
		Log.v(TAG, "Show update alert. Force: " + Boolean.toString(force));
		if (force){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	    	// Back and outside taps cannot dismiss the dialog, so only its two buttons act on it.
	    	builder.setCancelable(false);
	    	builder.setMessage("Please update brasaRio before you can continue using it.")
	    		.setTitle("Critical Update Available")
	    		.setPositiveButton("Update Now", new DialogInterface.OnClickListener(){
	    			public void onClick(DialogInterface dialog, int id){
	    				String[] key = {"button_press"};
	    		        String[] value = {"ForceUpdate"};
	    		        GHUtils.getInstance().logFlurryEvent("ui_action", key, value, false);
	    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brasario.main"));
	    				startActivity(intent);
	    			}
	    		})
	    		.setNegativeButton("Later", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] key = {"button_press"};
				        String[] value = {"ForceUpdateLater"};
				        GHUtils.getInstance().logFlurryEvent("ui_action", key, value, false);
				        // The activity stays alive in the background, so when the user returns,
				        // onResume runs again and the dialog reappears.
				        moveTaskToBack(true); 
					}        	
	            });
	    	dialog = builder.create();
	    	dialog.show();
		} else {
			Toast.makeText(this, "An update is available!", Toast.LENGTH_LONG).show();
		}
	}
	
    public void onPause(){
		super.onPause();
		// dialog is assigned in onResume, which always runs before onPause, so it is set here.
		// Cancelling it keeps dialogs from piling up across resumes.
		dialog.cancel();
	}
    
	public void onResume(){
		super.onResume();
		
		GHUtils.getInstance().toDoOnResume(getApplicationContext());
		
		Log.i(TAG, "onResume ");
		
		ShowUpdateAlert(true);
		
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back never finishes this activity. MoveToTab subscribers receive
		// the map view class as the tab to show.
		MoveToTab i = new MoveToTab();
		i.whichClass = MapViewBrasaRio.class;
		EventBus.getDefault().post(i);
	}
}
