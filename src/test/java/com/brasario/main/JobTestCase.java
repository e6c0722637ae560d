package com.brasario.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import com.brasario.main.entity.BrasaRioUser;
import com.loopj.android.http.AsyncHttpClient;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.stubs.server.StandIns;

/**
 * Base of the tests that run a job against the stand-ins in stubs/ (started once, on loopback; the
 * app reads their addresses from the system properties StandIns sets).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class JobTestCase extends AppTestCase {

	private static int users;

	@Before
	public void startStandIns() throws Exception {
		StandIns.start();
	}

	/**
	 * Runs the main looper until no request of the app is in flight, so their replies are handled:
	 * after each test too, before the next one starts.
	 */
	@After
	public void settle() throws Exception {
		Field client = BrasaRioRestClient.class.getDeclaredField("client");
		client.setAccessible(true);
		Field pool = AsyncHttpClient.class.getDeclaredField("threadPool");
		pool.setAccessible(true);
		ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(client.get(BrasaRioRestClient.getInstance()));
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 5; quiet = requests.getActiveCount() == 0 ? quiet + 1 : 0) {
			assertTrue("requests do not stop", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(40);
		}
	}

	/** Runs the main looper until the condition holds, failing after 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue("timed out", waitUntil(condition, 20000));
	}

	/** Runs the main looper until the condition holds or the time is up; says whether it holds. */
	public static boolean waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return true;
	}

	/**
	 * A new user signed up on the stand-in through BrasaRio.SignUp with the fields SignUpActivity
	 * sends, then stored as SignUpActivity stores it: the logged-in user of the app.
	 */
	protected BrasaRioUser signUp(String firstName) throws Exception {
		final String email = firstName.toLowerCase(Locale.US) + (++users) + System.nanoTime() + "@example.com";
		final BrasaRioException[] result = new BrasaRioException[1];
		final boolean[] done = new boolean[1];
		String[] keys = new String[10];
		int[] ids = { R.string.email_p, R.string.password_p, R.string.firstname_p, R.string.lastname_p,
				R.string.cHash_p, R.string.salt_p, R.string.gender_p, R.string.latitude_p, R.string.longitude_p,
				R.string.language };
		for (int i = 0; i < ids.length; i++)
			keys[i] = app.getString(ids[i]);
		BrasaRio.getInstance().SignUp(email, "secret1", firstName, "Silva", 'f', "device", "android", "", "", keys,
				app.getString(R.string.signUp_u), -200, -200, "en", new BrasaRio.SignUpCallback() {
					@Override
					public void done(BrasaRioException e) {
						result[0] = e;
						done[0] = true;
					}
				});
		waitFor(() -> done[0]);
		assertNull(result[0]);
		BrasaRioUser user = BrasaRio.getInstance().getCurrentUser();
		DatabaseManager.getInstance(app).createOrUpdateContact(user.getUserId(), firstName + " Silva", null, false,
				false, true, 'f', 0);
		GHUtils.getInstance().persistCurrentUser(app);
		SettingsPreferences.getInstance(app).setLoggedIn(true);
		return user;
	}
}
