/*
 * Drains the pending-upload table one row at a time into BrasaRio's content upload, and passes
 * halo sends straight on to BrasaRio. Both methods run on whatever thread the bound client calls
 * them from, and nothing here starts a thread.
 */
package com.brasario.main.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brasario.main.BrasaRio;
import com.brasario.main.model.MessageTable;
import com.brasario.main.model.PendingUploads;

/**
 * Bound service that hands queued message uploads and halo sends to BrasaRio. Clients bind in the
 * same process and reach its methods through LocalBinder.
 */
public class UploadService extends Service {

    private static String TAG = "UploadService";
    /**
     * Every bind returns this one binder, so all clients reach the same service object.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public UploadService getService() {
            // Return this instance so clients can call public methods
            return UploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void servicePendingUpload() {
        // Each pass re-reads the count and takes the first queued row, so the loop runs until the
        // database reports no pending uploads.
        while (DatabaseManager.getInstance(this).getPendingUploadsCount() > 0) {
            PendingUploads pendingUpload = DatabaseManager.getInstance(this)
                    .queryForFirstPendingUploads();
            // The row is flagged as in progress before its message is checked, so a row with no
            // message is flagged too.
            DatabaseManager.getInstance(this).markPendingUploadInProgress(
                    pendingUpload.cId, true);
            MessageTable messageTable = pendingUpload.messageTable;
            if (messageTable == null)
                continue;
            Log.d("GH:" + TAG, "Request being served: " + messageTable.cId +
                    ", " + messageTable.content);
            // The conversation id is read through the message's conversationTable, so that table
            // must be set on the message.
            BrasaRio.getInstance().UploadContent(messageTable.rootid,
                    messageTable.content, messageTable.toUserId,
                    messageTable.cId, pendingUpload.requestId,
                    messageTable.messageType, this,
                    messageTable.conversationTable.conversationid);
        }
    }

    public void uploadHaloImage(String content, int userCount, String fromAddress, double haloCenterLatitude, double haloCenterLongitude, int haloRadius, int cId, int requestId,
                                String attributes, char haloType, String image, String[] keys, String url) {

        // Passes the application context, where servicePendingUpload passes the service itself.
        BrasaRio.getInstance().SendHalo(content, userCount, fromAddress, haloCenterLatitude, haloCenterLongitude, haloRadius, cId, requestId, attributes, haloType,
                image, keys, url, getApplicationContext());
    }

}
