/*
 * Holds one process-wide partial wake lock, which keeps the CPU awake for at most five seconds per
 * acquire.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;
    private static final String WAKELOCK_KEY = "onMessageWakeLock";

    public static void acquire(Context context) {
        try {
            // Releasing before overwriting the field keeps a held lock from being lost with no
            // reference left to release it.
            if (wakeLock != null && wakeLock.isHeld()) {
                Log.v(WAKELOCK_KEY, "Releasing wakelock before acquiring");
                wakeLock.release();
            }
        } catch (Exception ex) {

        } catch (Throwable th) {

        }
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        // With reference counting off, one release ends the lock however many acquires came before
        // it.
        wakeLock.setReferenceCounted(false);
        try {
            Log.v(WAKELOCK_KEY, "Acquiring wake-lock");
            wakeLock.acquire(5000);
        } catch (Throwable th) {
            // Failures to acquire the wake-lock are ignored
        }
    }

    public static void release() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                Log.v(WAKELOCK_KEY, "Releasing wakelock");
                wakeLock.release();
            }
            // Cleared, so a second release only logs.
            wakeLock = null;
        } else {
            Log.e(WAKELOCK_KEY, "Wakelock reference is null");
        }
    }
}
