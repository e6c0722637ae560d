/*
 * Keeps the app's notification, sound, vibration, login and rate-prompt settings in one private
 * SharedPreferences file, each setting under a fixed string key. Each getter reads with its own
 * default, so a key that was never written, or was wiped by clear or DeleteUserSettings, reads
 * back as that default. Each setter writes one key through the shared editor and commits at once.
 * getInstance hands out one cached object per process until clearInstance drops it, while the
 * public constructor can also build more objects over the same file.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPreferences {
	// SharedPreferences file name
	private static final String SETTINGS_SHARED_PREFS = "com.brasario_settings_preferences";
	/**
	 * Process-wide cached object, built from the first Context passed to getInstance and kept
	 * until clearInstance.
	 */
	private static SettingsPreferences instance;

	// Shared Preferences
	private SharedPreferences sharedPrefs;

	/**
	 * Single editor reused by every setter and by clear; since each put is followed straight away
	 * by commit, no edit waits for a later call.
	 */
	private SharedPreferences.Editor prefsEditor;

	/**
	 * The key strings are the names stored in the file, so renaming one loses the value saved
	 * under the old name. These four push keys default to true in their getters.
	 */
	private static String push_all_halo_notification_enabled = "push_all_halo_notification_enabled";
	private static String push_interests_halo_notification_enabled = "push_interests_halo_notification_enabled";
	private static String push_like_notification_enabled = "push_like_notification_enabled";
	private static String push_request_notification_enabled = "push_request_notification_enabled";

	/**
	 * Master push switch, stored on its own; its getter does not look at the per-type push keys.
	 */
	private static String push_notification_enabled = "push_notification_enabled";
	private static String push_response_notification_enabled = "push_response_notification_enabled";
	private static String push_reply_notification_enabled = "push_reply_notification_enabled";
	private static String email_halo_notification_enabled = "email_halo_notification_enabled";
	private static String email_response_notification_enabled = "email_response_notification_enabled";
	private static String email_reply_notification_enabled = "email_reply_notification_enabled";
	private static String vibrate_halo_enabled = "vibrate_halo_enabled";
	private static String vibrate_response_enabled = "vibrate_response_enabled";
	private static String vibrate_reply_enabled = "vibrate_reply_enabled";
	private static String vibrate_like_enabled = "vibrate_like_enabled";
	private static String vibrate_request_enabled = "vibrate_request_enabled";
	private static String vibrate_enabled = "vibrate_enabled";
	private static String sound_halo_enabled = "sound_halo_enabled";
	private static String sound_like_enabled = "sound_like_enabled";
	private static String sound_request_enabled = "sound_request_enabled";
	private static String sound_enabled = "sound_enabled";
	private static String sound_response_enabled = "sound_response_enabled";
	private static String sound_reply_enabled = "sound_reply_enabled";
	/**
	 * Integer keys, unlike the rest, which hold booleans; reading one of these with getBoolean
	 * would throw a ClassCastException.
	 */
	private static String sound_alert_min_time = "sound_alert_min_time";
	private static String sound_alert_max_time = "sound_alert_max_time";

	/**
	 * Instance fields rather than static like the other keys, but used the same way.
	 */
	private String isLoggedIn = "is_logged_in";
	private String showRateTheApp = "showRateTheApp";

	// Constructor
	public SettingsPreferences(Context context) {
		// MODE_PRIVATE limits the file to this app; Android returns the same SharedPreferences
		// object for the same name within a process, so separate instances see each other's
		// writes.
		sharedPrefs = context.getSharedPreferences(SETTINGS_SHARED_PREFS,
				Context.MODE_PRIVATE);
		prefsEditor = sharedPrefs.edit();
	}

	/**
	 * Creates the shared object on the first call; later calls ignore their context argument and
	 * return the cached one.
	 */
	public static SettingsPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsPreferences(context);
		}
		return instance;
	}

	/**
	 * Forgets only the cached object; stored values stay, and the next getInstance builds a new
	 * wrapper over the same file.
	 */
	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Removes every key in the file, including the login and rate-prompt flags, so all getters
	 * fall back to their defaults afterwards.
	 */
	public void clear() {
		prefsEditor.clear();
		prefsEditor.commit();
	}

	/**
	 * The email settings all default to false when never saved.
	 */
	public boolean getEmailHaloNotificationEnabled() {
		return sharedPrefs.getBoolean(email_halo_notification_enabled, false);
	}

	public boolean getEmailReplyNotificationEnabled() {
		return sharedPrefs.getBoolean(email_reply_notification_enabled, false);
	}

	public boolean getEmailResponseNotificationEnabled() {
		return sharedPrefs
				.getBoolean(email_response_notification_enabled, false);
	}

	public boolean getPushNotificationAllHaloEnabled() {
		return sharedPrefs.getBoolean(push_all_halo_notification_enabled, true);
	}

	public boolean getPushNotificationInterestsHaloEnabled() {
		return sharedPrefs.getBoolean(push_interests_halo_notification_enabled,
				true);
	}

	public boolean getPushNotificationLikeEnabled() {
		return sharedPrefs.getBoolean(push_like_notification_enabled, true);
	}

	public boolean getPushNotificationRequestEnabled() {
		return sharedPrefs.getBoolean(push_request_notification_enabled, true);
	}

	public boolean getPushNotificationEnabled() {
		return sharedPrefs.getBoolean(push_notification_enabled, true);
	}

	/**
	 * Reply and response toggles default to false for push, sound and vibrate, while the halo,
	 * like and request toggles default to true.
	 */
	public boolean getPushReplyNotificationEnabled() {
		return sharedPrefs.getBoolean(push_reply_notification_enabled, false);
	}

	public boolean getPushResponseNotificationEnabled() {
		return sharedPrefs.getBoolean(push_response_notification_enabled, false);
	}

	public boolean getSoundHaloEnabled() {
		return sharedPrefs.getBoolean(sound_halo_enabled, true);
	}

	public boolean getSoundLikeEnabled() {
		return sharedPrefs.getBoolean(sound_like_enabled, true);
	}

	public boolean getSoundRequestEnabled() {
		return sharedPrefs.getBoolean(sound_request_enabled, true);
	}

	public boolean getSoundEnabled() {
		return sharedPrefs.getBoolean(sound_enabled, true);
	}

	public boolean getSoundReplyEnabled() {
		return sharedPrefs.getBoolean(sound_reply_enabled, false);
	}

	public boolean getSoundResponseEnabled() {
		return sharedPrefs.getBoolean(sound_response_enabled, false);
	}

	/**
	 * Returns 36 when unset, otherwise whatever saveSoundAlertMinTime last wrote.
	 */
	public int getSoundAlertMinTime() {
		return sharedPrefs.getInt(sound_alert_min_time, 36);
	}

	public int getSoundAlertMaxTime() {
		return sharedPrefs.getInt(sound_alert_max_time, 88);
	}

	public boolean getVibrateLikeEnabled() {
		return sharedPrefs.getBoolean(vibrate_like_enabled, true);
	}

	public boolean getVibrateRequestEnabled() {
		return sharedPrefs.getBoolean(vibrate_request_enabled, true);
	}

	public boolean getVibrateEnabled() {
		return sharedPrefs.getBoolean(vibrate_enabled, true);
	}

	public boolean getVibrateHaloEnabled() {
		return sharedPrefs.getBoolean(vibrate_halo_enabled, true);
	}

	public boolean getVibrateReplyEnabled() {
		return sharedPrefs.getBoolean(vibrate_reply_enabled, false);
	}

	public boolean getVibrateResponseEnabled() {
		return sharedPrefs.getBoolean(vibrate_response_enabled, false);
	}

	/**
	 * Each save method commits on the calling thread and ignores the boolean that commit returns,
	 * so a failed write is not reported to the caller.
	 */
	public void saveEmailHaloNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(email_halo_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void saveEmailReplyNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(email_reply_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void saveEmailResponseNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(email_response_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void savePushAllHaloNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(push_all_halo_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void savePushInterestsHaloNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(push_interests_halo_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void savePushLikeNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(push_like_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void savePushRequestNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(push_request_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void savePushNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(push_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void savePushReplyNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(push_reply_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void savePushResponseNotificationEnabled(boolean enable) {
		prefsEditor.putBoolean(push_response_notification_enabled, enable);
		prefsEditor.commit();
	}

	public void saveSoundHaloEnabled(boolean enable) {
		prefsEditor.putBoolean(sound_halo_enabled, enable);
		prefsEditor.commit();
	}

	public void saveSoundLikeEnabled(boolean enable) {
		prefsEditor.putBoolean(sound_like_enabled, enable);
		prefsEditor.commit();
	}

	public void saveSoundRequestEnabled(boolean enable) {
		prefsEditor.putBoolean(sound_request_enabled, enable);
		prefsEditor.commit();
	}

	public void saveSoundEnabled(boolean enable) {
		prefsEditor.putBoolean(sound_enabled, enable);
		prefsEditor.commit();
	}

	/**
	 * Stores minTime unchanged; no comparison with the stored maximum is made here.
	 */
	public void saveSoundAlertMinTime(int minTime) {
		prefsEditor.putInt(sound_alert_min_time, minTime);
		prefsEditor.commit();
	}

	public void saveSoundAlertMaxTime(int maxTime) {
		prefsEditor.putInt(sound_alert_max_time, maxTime);
		prefsEditor.commit();
	}

	public void saveSoundReplyEnabled(boolean enable) {
		prefsEditor.putBoolean(sound_reply_enabled, enable);
		prefsEditor.commit();
	}

	public void saveSoundResponseEnabled(boolean enable) {
		prefsEditor.putBoolean(sound_response_enabled, enable);
		prefsEditor.commit();
	}

	public void saveVibrateHaloEnabled(boolean enable) {
		prefsEditor.putBoolean(vibrate_halo_enabled, enable);
		prefsEditor.commit();
	}

	public void saveVibrateLikeEnabled(boolean enable) {
		prefsEditor.putBoolean(vibrate_like_enabled, enable);
		prefsEditor.commit();
	}

	public void saveVibrateRequestEnabled(boolean enable) {
		prefsEditor.putBoolean(vibrate_request_enabled, enable);
		prefsEditor.commit();
	}

	public void saveVibrateEnabled(boolean enable) {
		prefsEditor.putBoolean(vibrate_enabled, enable);
		prefsEditor.commit();
	}

	public void saveVibrateReplyEnabled(boolean enable) {
		prefsEditor.putBoolean(vibrate_reply_enabled, enable);
		prefsEditor.commit();
	}

	public void saveVibrateResponseEnabled(boolean enable) {
		prefsEditor.putBoolean(vibrate_response_enabled, enable);
		prefsEditor.commit();
	}
	
	/**
	 * False until setLoggedIn(true) is saved, and false again after clear or DeleteUserSettings.
	 */
	public boolean isLoggedIn() {
		return sharedPrefs.getBoolean(isLoggedIn, false);
	}

	public void setLoggedIn(boolean value) {
		prefsEditor.putBoolean(isLoggedIn, value);
		prefsEditor.commit();
	}
	
	/**
	 * Same result as clear, but done through a new local editor that shadows the field, so the
	 * shared editor is left untouched.
	 */
	public void DeleteUserSettings() {
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.clear();
		prefsEditor.commit();
	}
	
	/**
	 * Writes the rate-prompt flag that getshowRateTheApp reads back; nothing is displayed here.
	 */
	public void showRateTheApp(boolean val) {
		prefsEditor.putBoolean(showRateTheApp, val);
		prefsEditor.commit();
	}
	
	/**
	 * Defaults to false, so the flag stays off until showRateTheApp(true) has been saved.
	 */
	public boolean getshowRateTheApp() {
		return sharedPrefs.getBoolean(showRateTheApp, false);
	}

}
