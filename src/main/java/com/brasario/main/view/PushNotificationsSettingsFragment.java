/*
 * Shows push notification switches loaded from SettingsPreferences and writes all of them back
 * whenever the fragment pauses. onCreateView inflates and binds the views, creates the preferences
 * object, loads the stored values, then registers the stop-all listener and applies the enabled
 * state once by hand. While stop-all is checked, the four category switches are disabled and their
 * labels greyed, but their checked states are kept. Stop-all is stored inverted, so checked means
 * push notifications are off. The back icon hands control to the activity's onBackPressed.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.brasario.main.R;
import com.brasario.main.utils.SettingsPreferences;

public class PushNotificationsSettingsFragment extends Fragment{
	
	private View containerView;
	private Switch allHalosSwitch, interestsHalosSwitch, likesSwitch, requestsSwitch, stopAllSwitch;
	private TextView tvReceivingHalos, tvAllHalos, tvInterestsHalos, tvLikes, tvRequests;
	
	private SettingsPreferences settingPreferences;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.settings_push_notifications, container, false);
		allHalosSwitch = (Switch) containerView.findViewById(R.id.all_halos_push_notification_setting);
		interestsHalosSwitch = (Switch) containerView.findViewById(R.id.interests_halos_push_notification_setting);
		likesSwitch = (Switch) containerView.findViewById(R.id.likes_push_notification_setting);
		requestsSwitch = (Switch) containerView.findViewById(R.id.requests_push_notification_setting);
		stopAllSwitch = (Switch) containerView.findViewById(R.id.stop_all_push_notification_setting);
		tvReceivingHalos = (TextView) containerView.findViewById(R.id.tv_receiving_halos);
		tvAllHalos = (TextView) containerView.findViewById(R.id.tv_all_halos_push_notification);
		tvInterestsHalos = (TextView) containerView.findViewById(R.id.tv_interests_halos_push_notification);
		tvLikes = (TextView) containerView.findViewById(R.id.tv_likes_push_notification);
		tvRequests = (TextView) containerView.findViewById(R.id.tv_requests_push_notification);
		
		// Must be created before initializeUIComponents reads from it; onPause also relies on it.
		settingPreferences = new SettingsPreferences(getActivity().getApplicationContext()); 
		
		// Values are loaded before the listener exists, so setChecked on stopAllSwitch here does
		// not call enableSwitches; the call below applies the loaded state once instead.
		initializeUIComponents();
		setOnClickListeners();
		enableSwitches(!stopAllSwitch.isChecked());
		
		ImageView topIconBack = (ImageView) containerView.findViewById(R.id.tabicon);
		
		topIconBack.setImageResource(R.drawable.back_button_selector);

		topIconBack.setOnClickListener(new View.OnClickListener() {
           
          public void onClick(View v) {
          	
          	Activity parentActivity = getActivity();
              parentActivity.onBackPressed();
          }
      });
		
		return containerView;
	}

	private void initializeUIComponents() {
		allHalosSwitch.setChecked(settingPreferences.getPushNotificationAllHaloEnabled());
		interestsHalosSwitch.setChecked(settingPreferences.getPushNotificationInterestsHaloEnabled());
		likesSwitch.setChecked(settingPreferences.getPushNotificationLikeEnabled());
		requestsSwitch.setChecked(settingPreferences.getPushNotificationRequestEnabled());
		// Inverted mapping: a stored "enabled" of true leaves stop-all unchecked, so the category
		// switches start enabled.
		stopAllSwitch.setChecked(!settingPreferences.getPushNotificationEnabled());
	}

	private void setOnClickListeners()
	{	
		stopAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking stop-all disables the categories; unchecking re-enables them.
				enableSwitches(!isChecked);
			}
			
		});
	}
	
	/**
	 * Only the enabled flag and label colour change, so a category's checked state survives being
	 * disabled and is still saved in onPause.
	 */
	private void enableSwitches(boolean enable){
		allHalosSwitch.setEnabled(enable);
		interestsHalosSwitch.setEnabled(enable);
		likesSwitch.setEnabled(enable);
		requestsSwitch.setEnabled(enable);
		
		// Labels are black when enabled and grey when disabled.
		int color = getResources().getColor(R.color.black);
		if(!enable)
			color = getResources().getColor(R.color.grey);
		
		tvReceivingHalos.setTextColor(color);
		tvAllHalos.setTextColor(color);
		tvInterestsHalos.setTextColor(color);
		tvLikes.setTextColor(color);
		tvRequests.setTextColor(color);
	}

	@Override
	public void onPause(){
		super.onPause();
		// All five values are written on every pause rather than on each toggle, so a change is
		// persisted only once the fragment pauses.
		settingPreferences.savePushAllHaloNotificationEnabled(allHalosSwitch.isChecked());
		settingPreferences.savePushInterestsHaloNotificationEnabled(interestsHalosSwitch.isChecked());
		settingPreferences.savePushLikeNotificationEnabled(likesSwitch.isChecked());
		settingPreferences.savePushRequestNotificationEnabled(requestsSwitch.isChecked());
		// Inverted back: stop-all checked stores push notifications as disabled.
		settingPreferences.savePushNotificationEnabled(!stopAllSwitch.isChecked());
	}
}
