/*
 * Edits sound alert settings: three per-type switches, a mute-all switch and a range bar for the
 * daily alert window. Times are counted in quarter hours from 0 to 96, so 36 is 09:00 and 88 is
 * 22:00. onCreateView loads saved values into the widgets and greys out the controls when mute-all
 * is on. onPause writes the switches back to SettingsPreferences, and when networkErrorMessage
 * returns false it also saves the window and sends it through BrasaRio.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.SettingsPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SoundAlertFragment extends Fragment 
{
	private static final String TAG="SoundAlertFragment";
	private Switch halosSwitch, likesSwitch, requestsSwitch, muteAllSwitch;
	private TextView txtFrom, txtTo;
	/**
	 * Defaults in quarter hours, replaced by the stored values in initializeUIComponents.
	 */
	private int soundAlertMinTime = 9 * 4, soundAlertMaxTime = 22 * 4;
	RangeSeekBar<Integer> seekBar;
	private SettingsPreferences settingPreferences;
	private View containerView;
	private TextView tvHalosSound;
	private TextView tvLikeSound;
	private TextView tvRequestSound;
	private TextView tvReceiveSoundAlertsBetween;
	Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		containerView = inflater.inflate(R.layout.settings_sound_alert, container, false);
		txtFrom=(TextView)containerView.findViewById(R.id.txtFrom);
		txtTo=(TextView)containerView.findViewById(R.id.txtTo);

		this.halosSwitch = (Switch)containerView.findViewById(R.id.halos_sound_setting);
		this.likesSwitch = (Switch)containerView.findViewById(R.id.likes_sound_setting);
		this.requestsSwitch = (Switch)containerView.findViewById(R.id.requests_sound_setting);
		this.muteAllSwitch = (Switch)containerView.findViewById(R.id.mute_all_sound_setting);
		this.tvHalosSound = (TextView)containerView.findViewById(R.id.tv_halos_sound);
		this.tvLikeSound = (TextView)containerView.findViewById(R.id.tv_like_sound);
		this.tvRequestSound = (TextView)containerView.findViewById(R.id.tv_request_sound);
		this.tvReceiveSoundAlertsBetween=(TextView)containerView.findViewById(R.id.tv_receive_sound_alerts_between);
		activity = getActivity();
		// activity must be set before initializeUIComponents, which reads its context.
		settingPreferences = new SettingsPreferences(activity.getApplicationContext());
		initializeUIComponents();
		setOnClickListeners();
		// Must follow initializeUIComponents, which creates seekBar and sets muteAllSwitch; the
		// change listener does not fire for that earlier setChecked.
		enableUIComponents(!muteAllSwitch.isChecked());

		ImageView topIconBack = (ImageView)containerView.findViewById(R.id.tabicon);
		topIconBack.setImageResource(R.drawable.back_button_selector);
		topIconBack.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return containerView;
	}
	/**
	 * Splits a quarter-hour count into hour and minute: 37 gives hour 9 and minute 1*15, shown as
	 * 09:15. A count of 96 or more is shown as 23:59 instead of midnight. Only the time of today's
	 * calendar is formatted.
	 */
	public void showTimeText(String dateformat) 
	{
		SimpleDateFormat s = new SimpleDateFormat(dateformat);
		Calendar cal;
		Date time;
		String text;
		if(soundAlertMinTime >= 24 * 4)
		{
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			time = cal.getTime();
			text = s.format(time);
			txtFrom.setText(text);
		}
		else
		{
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY,soundAlertMinTime/4);
			cal.set(Calendar.MINUTE, soundAlertMinTime%4 *15);
			time = cal.getTime();
			text = s.format(time);
			txtFrom.setText(text);
		}
		if(soundAlertMaxTime >= 24 * 4)
		{
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			time = cal.getTime();
			text = s.format(time);
			txtTo.setText(text);
		}
		else
		{
			cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY,soundAlertMaxTime/4);
			cal.set(Calendar.MINUTE, soundAlertMaxTime%4*15);
			time = cal.getTime();
			text = s.format(time);
			txtTo.setText(text);
		}
	}
	private void initializeUIComponents() 
	{
		halosSwitch.setChecked(settingPreferences.getSoundHaloEnabled());
		likesSwitch.setChecked(settingPreferences.getSoundLikeEnabled());
		requestsSwitch.setChecked(settingPreferences.getSoundRequestEnabled());	
		final String timeFormat;
		// Follows the device clock setting: 21:45 shows as "21:45" or as "09:45 PM".
		if(DateFormat.is24HourFormat(activity.getApplicationContext()))
			timeFormat = "HH:mm";
		else
			timeFormat = "hh:mm a";

		// The bar spans 0 to 96 quarter hours, a whole day.
		seekBar = new RangeSeekBar<Integer>(0, 24 * 4, getActivity());
		soundAlertMinTime = settingPreferences.getSoundAlertMinTime();
		soundAlertMaxTime = settingPreferences.getSoundAlertMaxTime();
		seekBar.setSelectedMinValue(soundAlertMinTime);
		seekBar.setSelectedMaxValue(soundAlertMaxTime);
		showTimeText(timeFormat);

		// Moving the bar updates only the fields and labels; nothing is stored until onPause.
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				soundAlertMinTime= minValue;
				soundAlertMaxTime=maxValue;
				showTimeText(timeFormat);
			}
		});

		RelativeLayout rLayout = (RelativeLayout)containerView.findViewById(R.id.rangebar_layout);
		rLayout.addView(seekBar);

		// Mute-all is shown as the inverse of the stored sound-enabled flag.
		muteAllSwitch.setChecked(!settingPreferences.getSoundEnabled() ? true : false);
	}

	private void setOnClickListeners() 
	{
		muteAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{	
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
			{				
				enableUIComponents(!isChecked);
			}
		});
	}
	/**
	 * True enables the controls with black text; false disables them and turns the text grey.
	 */
	private void enableUIComponents(boolean b) 
	{
		halosSwitch.setEnabled(b);
		likesSwitch.setEnabled(b);
		requestsSwitch.setEnabled(b);
		seekBar.setEnabled(b);
		int color=getResources().getColor(R.color.black);
		if(!b)
			color=getResources().getColor(R.color.grey);
		txtTo.setTextColor(color);
		txtFrom.setTextColor(color);
		tvHalosSound.setTextColor(color);
		tvLikeSound.setTextColor(color);
		tvRequestSound.setTextColor(color);
		tvReceiveSoundAlertsBetween.setTextColor(color);
	}
	@Override
	public void onPause() 
	{
		super.onPause();
		// The time window is stored locally and sent to the server only when networkErrorMessage
		// returns false; the switch states below are saved either way.
		if(!GHUtils.getInstance().networkErrorMessage(getActivity()))
		{
			settingPreferences.saveSoundAlertMinTime(soundAlertMinTime);
			settingPreferences.saveSoundAlertMaxTime(soundAlertMaxTime);
			BrasaRio.getInstance().updateSoundAlertTime(soundAlertMinTime, soundAlertMaxTime,-1,getActivity());
		}
		settingPreferences.saveSoundHaloEnabled(halosSwitch.isChecked());
		settingPreferences.saveSoundLikeEnabled(likesSwitch.isChecked());
		settingPreferences.saveSoundRequestEnabled(requestsSwitch.isChecked());
		// Mute-all is stored inverted, as the sound-enabled flag.
		settingPreferences.saveSoundEnabled(!muteAllSwitch.isChecked());
	}
}
