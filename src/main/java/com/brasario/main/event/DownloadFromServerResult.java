/*
 * Describes the outcome of a download: a result code from the three constants, the download URI,
 * the ids of the item, the target view and the request, and an Android Context. Every field is set
 * in the constructor, and each has a matching getter and setter, so a receiver can adjust the
 * object in place before reading it or passing it on.
 */
package com.brasario.main.event;

import android.content.Context;

public class DownloadFromServerResult {
    /**
     * Result codes stored in downloadResult; the constructor takes any int, so values outside 0 to
     * 2 are not turned away here.
     */
    public static final int NO_INTERNET_CONNECTION = 0;
    public static final int ERROR_WHILE_DOWNLOADING = 1;
    public static final int DOWNLOAD_COMPLETE = 2;

    private int downloadResult;
    private String downloadUri;
    private int itemId;
    private int targetViewId;
    private int requestId;

    private Context context;

    /**
     * The parameter order puts targetViewId before itemId, unlike the field order above, so
     * positional arguments must follow this signature.
     */
    public DownloadFromServerResult(int downloadResult, String downloadUri, int targetViewId, int itemId, int requestId, Context context) {
        this.downloadResult = downloadResult;
        this.downloadUri = downloadUri;
        this.targetViewId = targetViewId;
        this.itemId = itemId;
        this.requestId = requestId;
        this.context = context;
    }

    public int getDownloadResult() {
        return downloadResult;
    }

    public void setDownloadResult(int downloadResult) {
        this.downloadResult = downloadResult;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getTargetViewId() {
        return targetViewId;
    }

    public void setTargetViewId(int targetViewId) {
        this.targetViewId = targetViewId;
    }

    public String getDownloadUri() {
        return downloadUri;
    }

    public void setDownloadUri(String downloadUri) {
        this.downloadUri = downloadUri;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
