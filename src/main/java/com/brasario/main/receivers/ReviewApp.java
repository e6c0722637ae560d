/*
 * Turns off the rate-the-app prompt in settings and reports the review status "seen" through the
 * app singleton.
 */
package com.brasario.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasario.main.BrasaRio;
import com.brasario.main.utils.SettingsPreferences;

public class ReviewApp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsPreferences.getInstance(context).showRateTheApp(false);
        BrasaRio.getInstance().updateReview("seen", false);
    }
}
