/*
 * Empties the location table through the database manager whenever the broadcast fires.
 */
package com.brasario.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;

public class ClearLocationDatabase extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the database call, the same preparation step the location and boot receivers
        // do first.
        GHUtils.getInstance().checkVariables(context);
        DatabaseManager.getInstance(context).ClearLocationDatabase();
    }
}
