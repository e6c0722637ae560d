// Stand-in for org.jivesoftware.smack.SmackAndroid of the aSmack build of Smack, which the served
// Smack 4.0.7 jars lack. The served Smack needs no Android set-up, so it only keeps the instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid sSmackAndroid;

	private SmackAndroid() {
	}

	/** Returns the one instance, made on the first call. */
	public static synchronized SmackAndroid init(Context context) {
		if (sSmackAndroid == null) {
			sSmackAndroid = new SmackAndroid();
		}
		return sSmackAndroid;
	}

	/** Drops the instance; the next init makes a new one. */
	public void onDestroy() {
		synchronized (SmackAndroid.class) {
			if (sSmackAndroid == this) {
				sSmackAndroid = null;
			}
		}
	}
}
