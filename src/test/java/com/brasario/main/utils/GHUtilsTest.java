/*
 * Checks that GHUtils stores the current user and loads it back, and that logout clears it from
 * memory and the database and opens the given screen. Also checks how pending requests are queued.
 */
package com.brasario.main.utils;

import com.brasario.main.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;


import com.brasario.main.BrasaRio;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.view.SignUpOptions;

public class GHUtilsTest extends AppTestCase {

	@Test
	public void storedUserIsLoadedAgainAndLogoutClearsIt() {
		BrasaRioUser user = new BrasaRioUser();
		user.setUserId(42);
		user.setEmail("ana@example.com");
		user.setSessionToken("token-42");
		user.setDeviceId(7);
		BrasaRio.getInstance().setCurrentUser(user);
		GHUtils.getInstance().persistCurrentUser(app);

		// Clearing the in-memory user first means the values asserted below can only come from
		// what persistCurrentUser stored.
		BrasaRio.getInstance().setCurrentUser(null);
		GHUtils.getInstance().loadCurrentUser(app);
		BrasaRioUser loaded = BrasaRio.getInstance().getCurrentUser();
		assertEquals(42, loaded.getUserId());
		assertEquals("token-42", loaded.getSessionToken());
		assertEquals(7, loaded.getDeviceId());
		// Loading is also expected to set GHUtils.Me to the loaded user's id.
		assertEquals(42, GHUtils.Me);

		GHUtils.getInstance().logout(app, SignUpOptions.class);
		assertNull(BrasaRio.getInstance().getCurrentUser());
		assertNull(DatabaseManager.getInstance(app).GetLoggedInUser());
		// Robolectric records started activities instead of running them; the next one must be the
		// class passed to logout.
		assertEquals(SignUpOptions.class.getName(),
				Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pendingRequestsKeepTheirParamsAndPointPurchasesGoFirst() {
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE_PIC, "pic.jpg");
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.POINT_PURCHASE, "points_100", "USD", 0.99);
		List<PendingRequest> queue = DatabaseManager.getInstance(app).getPendingRequests();
		// Only the point purchase is expected in the queue, with its parameters joined by "$" and
		// 0.99 written as "0.99".
		assertEquals(1, queue.size());
		assertEquals(GHUtils.PENDING_REQUEST_TYPE.POINT_PURCHASE, queue.get(0).type);
		assertEquals("points_100$USD$0.99", queue.get(0).requestParams);
	}
}
