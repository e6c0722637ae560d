/*
 * Logs each broadcast and hands the context to the shared GHUtils update check, keeping no state
 * of its own.
 */
package com.brasario.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

public class CheckForUpdate extends BroadcastReceiver {
    String TAG = "CheckForUpdate";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG,"CheckForUpdate onReceive");
        GHUtils.getInstance().UpdateCheck(context);
    }
}
