package com.brasario.main;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.SettingsPreferences;

/**
 * Base of the Robolectric tests: each test gets a fresh application, so the app's singletons that
 * hold the previous application's files are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;

	@Before
	public void resetSingletons() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SettingsPreferences.clearInstance();
		ProfilePreferences.clearInstance();
		DatabaseManager.clearInstance();
		CustomLanguageText.clearInstance();
		Field location = LocationPreferences.class.getDeclaredField("instance");
		location.setAccessible(true);
		location.set(null, null);
		BrasaRio.getInstance().setCurrentUser(null);
	}
}
