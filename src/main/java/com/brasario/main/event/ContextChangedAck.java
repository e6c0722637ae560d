package com.brasario.main.event;

/**
 * Answer of a running download to a ContextChangedEvent: the download's uris, view, item and
 * request ids and its last progress, so the new screen can show it.
 */
public class ContextChangedAck {
    private String sourceUri;
    private String targetUri;
    private int targetViewId;
    private int itemId;
    private int requestId;
    private int progress;

    public ContextChangedAck(String sourceUri, String targetUri, int targetViewId, int itemId, int requestId, int progress) {
        this.sourceUri = sourceUri;
        this.targetUri = targetUri;
        this.targetViewId = targetViewId;
        this.itemId = itemId;
        this.requestId = requestId;
        this.progress = progress;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public int getTargetViewId() {
        return targetViewId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getProgress() {
        return progress;
    }
}
