// Stand-in for com.google.analytics.tracking.android.Tracker of the Google Analytics for Android
// SDK v2, which no registry serves. Hits are dropped.
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendView(String appScreen) {
	}
}
