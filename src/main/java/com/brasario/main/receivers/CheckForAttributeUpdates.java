/*
 * Refreshes all attributes through the app singleton each time it fires, but only while a user is
 * signed in; with no current user the broadcast is logged and ignored.
 */
package com.brasario.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.Log;

public class CheckForAttributeUpdates extends BroadcastReceiver {
    String TAG = "CheckForAttributeUpdates";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "CheckForUpdate onReceive");
        if(BrasaRio.getInstance().getCurrentUser() != null)
            BrasaRio.getInstance().getAttributes(context.getString(R.string.allattributes), true, context);
    }
}
