/*
 * Settings screen for vibration: three switches for halos, likes and requests plus a
 * do-not-vibrate switch that disables the other three and greys their labels. Values are read from
 * SettingsPreferences when the view is created and written back in onPause. The do-not-vibrate
 * switch holds the inverse of the stored vibrate-enabled flag.
 */
package com.brasario.main.view;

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

public class VibrateSettingsFragment extends Fragment {

    private View containerView;
    private Switch halosSwitch;
    private Switch likesSwitch;
    private Switch requestsSwitch;
    private Switch doNotVibrateSwitch;
    private TextView tvHalosVibrate;
    private TextView tvLikesVibrate;
    private TextView tvRequestVibrate;

    //Preferences
    private SettingsPreferences settingPreferences;


    /**
     * The switches are filled before their listener is attached, so setChecked does not fire it;
     * enableAll is then called by hand to apply the loaded state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //init container view with R.layout.settings_vibrate layout
        containerView = inflater
                .inflate(
                        R.layout.settings_vibrate,
                        container, false);

        //"Halo" & "Like" & "Request" & "Do not vibrate"
        halosSwitch = (Switch) containerView.findViewById(R.id.halos_vibrate_setting);
        likesSwitch = (Switch) containerView.findViewById(R.id.likes_vibrate_setting);
        requestsSwitch = (Switch) containerView.findViewById(R.id.requests_vibrate_setting);
        doNotVibrateSwitch = (Switch) containerView.findViewById(R.id.do_not_vibrate_setting);
        //"Halo vibrate" textView
        tvHalosVibrate = (TextView) containerView.findViewById(R.id.tv_halos_vibrate);
        //"Like vibrate" textView
        tvLikesVibrate = (TextView) containerView.findViewById(R.id.tv_likes_vibrate);
        //"Request vibrate" textView
        tvRequestVibrate = (TextView) containerView.findViewById(R.id.tv_request_vibrate);

        //Preferences
        settingPreferences=new SettingsPreferences(getActivity().getApplicationContext());

        //init UI Components
        initializeUIComponents();

        //set OnClick Listeners
        setOnClickListeners();

        //enable/disable all halos/likes/requests vibrate
        enableAll(!doNotVibrateSwitch.isChecked());

        ImageView topIconBack=(ImageView)containerView.findViewById(R.id.tabicon);
        topIconBack.setImageResource(R.drawable.back_button_selector);
        topIconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });


        return containerView;
    }


    //inits UI Components
    private void initializeUIComponents(){
        halosSwitch.setChecked(settingPreferences.getVibrateHaloEnabled());
        likesSwitch.setChecked(settingPreferences.getVibrateLikeEnabled());
        requestsSwitch.setChecked(settingPreferences.getVibrateRequestEnabled());
        // The switch shows the opposite of the stored flag, so a stored true leaves it unchecked.
        doNotVibrateSwitch.setChecked(!settingPreferences.getVibrateEnabled());
    }

    //define OnClickListeners
    private void setOnClickListeners() {
        // Only the master switch has a listener; the other three are just read in onPause.
        doNotVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableAll(!isChecked);
            }
        });
    }

    //enable/disable all halos/likes/requests vibrate
    private void enableAll(boolean enabled) {
        halosSwitch.setEnabled(enabled);
        likesSwitch.setEnabled(enabled);
        requestsSwitch.setEnabled(enabled);
        // Labels are black while the switches are enabled and grey while disabled.
        int res = getResources().getColor(R.color.black);
        if (!enabled) {
            res = getResources().getColor(R.color.grey);
        }
        tvHalosVibrate.setTextColor(res);
        tvLikesVibrate.setTextColor(res);
        tvRequestVibrate.setTextColor(res);
    }

    @Override
    public void onPause() {
        // All four values are saved on every pause, including the checked state of disabled
        // switches, so their choices survive while vibration is off.
        super.onPause();
        //saving vibrate preferences
        settingPreferences.saveVibrateHaloEnabled(halosSwitch.isChecked());
        settingPreferences.saveVibrateLikeEnabled(likesSwitch.isChecked());
        settingPreferences.saveVibrateRequestEnabled(requestsSwitch.isChecked());
        // Inverted again so the stored flag means vibration is enabled.
        settingPreferences.saveVibrateEnabled(!doNotVibrateSwitch.isChecked());
    }
}
