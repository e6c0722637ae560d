/*
 * Checks that the vibrate and push switches are read back from storage, and that clear brings
 * vibrate back to its default of on.
 */
package com.brasario.main.utils;

import com.brasario.main.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsPreferencesTest extends AppTestCase {

	@Test
	public void vibrateAndPushSwitchesAreKeptAcrossInstances() {
		SettingsPreferences prefs = SettingsPreferences.getInstance(app);
		prefs.saveVibrateEnabled(false);
		prefs.savePushNotificationEnabled(false);
		// Dropping the cached instance makes the next getInstance build a new one, so the asserts
		// read stored values.
		SettingsPreferences.clearInstance();
		SettingsPreferences again = SettingsPreferences.getInstance(app);
		assertFalse(again.getVibrateEnabled());
		assertFalse(again.getPushNotificationEnabled());
		again.clear();
		assertTrue(SettingsPreferences.getInstance(app).getVibrateEnabled());
	}
}
