/*
 * Wraps an Android Context that callers can read or replace; the constructor and the setter both
 * store the reference exactly as given.
 */
package com.brasario.main.event;

import android.content.Context;

public class ContextChangedEvent {
    private Context newContext;

    public ContextChangedEvent(Context newContext) {
        this.newContext = newContext;
    }

    public Context getNewContext() {
        return newContext;
    }

    public void setNewContext(Context newContext) {
        this.newContext = newContext;
    }
}
