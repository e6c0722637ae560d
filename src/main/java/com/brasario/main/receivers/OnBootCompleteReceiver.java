/*
 * Acts only on the boot-completed action. It prepares GHUtils, then connects to XMPP and registers
 * for GCM, but only if a user is signed in.
 */
package com.brasario.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasario.main.BrasaRio;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

public class OnBootCompleteReceiver extends BroadcastReceiver {
    String ACTION = "android.intent.action.BOOT_COMPLETED";
    String TAG = "OnBootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (intent.getAction().equals(ACTION)) {
            Log.v(TAG, "Boot compelted");
            GHUtils.getInstance().checkVariables(context);
            if(BrasaRio.getInstance().getCurrentUser() != null) {
                GHUtils.getInstance().connectToXmpp(context);
                GHUtils.getInstance().registerGCM(context);
            }
        }
    }
}
