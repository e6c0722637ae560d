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

import de.greenrobot.event.EventBus;

import org.acra.ACRA;

/**
 * Base of the Robolectric tests: each test gets a fresh application, so the app's singletons that
 * hold the previous application's files, and the event bus that holds its subscribers, are dropped
 * first.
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
		drop(LocationPreferences.class, "instance", "sharedPrefs", "prefsEditor");
		drop(ProfilePreferences.class, "sharedPrefs");
		drop(EventBus.class, "defaultInstance");
		BrasaRio.getInstance().setCurrentUser(null);
		// a crash under a test is not reported to the crash-report server: the default handler takes it
		ACRA.getErrorReporter().setEnabled(false);
	}

	private static void drop(Class<?> owner, String... statics) throws Exception {
		for (String name : statics) {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
