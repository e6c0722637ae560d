package com.brasario.main.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

	@Test
	public void vibrateAndPushSwitchesAreKeptAcrossInstances() {
		SettingsPreferences prefs = SettingsPreferences.getInstance(RuntimeEnvironment.getApplication());
		prefs.saveVibrateEnabled(false);
		prefs.savePushNotificationEnabled(false);
		SettingsPreferences.clearInstance();
		SettingsPreferences again = SettingsPreferences.getInstance(RuntimeEnvironment.getApplication());
		assertFalse(again.getVibrateEnabled());
		assertFalse(again.getPushNotificationEnabled());
		again.clear();
		assertTrue(SettingsPreferences.getInstance(RuntimeEnvironment.getApplication()).getVibrateEnabled());
	}
}
