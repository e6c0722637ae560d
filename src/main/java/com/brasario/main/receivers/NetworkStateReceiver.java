/*
 * Reacts to each connectivity broadcast by posting an InternetStatus event marked AVAILABLE or
 * NOTAVAILABLE. When a network is available, it first starts RequestService if that service is not
 * already running. It then syncs if a user is signed in.
 */
package com.brasario.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brasario.main.BrasaRio;
import com.brasario.main.event.InternetStatus;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.RequestService;

import de.greenrobot.event.EventBus;

public class NetworkStateReceiver extends BroadcastReceiver {

    String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("TAG", "Network connectivity change");
        InternetStatus event = new InternetStatus();
        if (GHUtils.getInstance().activeNetworkAvailable(context)) {
            event.type = GHUtils.InternetStatusType.AVAILABLE;
            Log.v(TAG, "Active network available");
            // Checked by class name so that a start request is only sent when the service is not
            // found running.
            boolean isServiceRunning = GHUtils.getInstance().isServiceRunning(RequestService.class.getName(), context);
            if (!isServiceRunning) {
                Log.v(TAG, "RequestService is not running, start the service");
                Intent pRequest = new Intent(context, RequestService.class);
                context.startService(pRequest);
            }
            if(BrasaRio.getInstance().getCurrentUser() != null)
                BrasaRio.getInstance().sync(false, context);
        } else
            event.type = GHUtils.InternetStatusType.NOTAVAILABLE;
        // Posted in both branches, after any service start and sync call have been issued.
        EventBus.getDefault().post(event);
    }
}
