/*
 * Drives the app's BrasaRio log-in and MessageService chat code against the REST and chat servers
 * that StandIns runs, idling the main looper until each asynchronous callback arrives. One test
 * signs up a user with JobTestCase.signUp, has a wrong password refused, then logs in with the
 * right one. The other connects two signed-up users through MessageService, sends a typing status
 * from one to the other, and catches the ChatStatusEvent it produces with a subscriber on the
 * default EventBus.
 */
package com.brasario.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import android.content.Intent;

import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.event.ChatStatusEvent;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.MessageService;

import de.greenrobot.event.EventBus;

/**
 * The app's own BrasaRio and MessageService code against the REST and chat stand-ins.
 */
public class BackendStandInsTest extends JobTestCase {

	@Test
	public void signedUpUserLogsInAndAWrongPasswordIsRefused() throws Exception {
		BrasaRioUser user = signUp("Ana");
		assertTrue(user.getSessionToken().length() > 0);
		assertEquals("Wrong Credentials", logIn(user.getEmail(), "wrong1").getMessage());
		assertNull(logIn(user.getEmail(), "secret1"));
		assertEquals(user.getUserId(), BrasaRio.getInstance().getCurrentUser().getUserId());
	}

	private BrasaRioException logIn(String email, String password) throws Exception {
		// Slot 0 holds the exception and slot 1 marks that the callback ran; the marker is needed
		// because a successful log-in leaves the exception null.
		final Object[] result = new Object[2];
		String[] keys = { app.getString(R.string.email_p), app.getString(R.string.password_p) };
		BrasaRio.getInstance().LogIn(email, password, "", "", keys, app.getString(R.string.login_u),
				new BrasaRio.LogInCallback() {
					@Override
					public void done(BrasaRioException e, boolean isNewUser) {
						result[0] = e;
						result[1] = true;
					}
				});
		waitFor(() -> result[1] != null);
		return (BrasaRioException) result[0];
	}

	public static class StatusListener {
		public ChatStatusEvent last;

		public void onEvent(ChatStatusEvent event) {
			last = event;
		}
	}

	@Test
	public void twoUsersConnectedThroughMessageServiceExchangeAChatMessage() throws Exception {
		// Each connect starts MessageService for whoever signUp made the current user just before,
		// so sign-up and connect must alternate in this order.
		BrasaRioUser bia = signUp("Bia");
		MessageService biaService = connect();
		BrasaRioUser caio = signUp("Caio");
		MessageService caioService = connect();
		StatusListener listener = new StatusListener();
		EventBus.getDefault().register(listener);

		String algo = app.getString(R.string.algo4);
		String seed = app.getString(R.string.xmppusername);
		// Sender and recipient are chat usernames that CommUtils derives from each user id with
		// the same two resource strings, so they name the two connected users.
		caioService.sendMessage(CommUtils.getInstance().getSignatureType3(String.valueOf(caio.getUserId()), seed, algo),
				CommUtils.getInstance().getSignatureType3(String.valueOf(bia.getUserId()), seed, algo), "typing",
				app.getString(R.string.host));
		waitFor(() -> listener.last != null);
		EventBus.getDefault().unregister(listener);
		biaService.onDestroy();
		caioService.onDestroy();
		assertEquals(GHUtils.ChatStatus.TYPING, listener.last.status);
		// The sender arrives as a full chat address, so only the username before the @ is checked.
		assertTrue(listener.last.fromUser.startsWith(
				CommUtils.getInstance().getSignatureType3(String.valueOf(caio.getUserId()), seed, algo) + "@"));
	}

	/**
	 * Starts MessageService for the current user, as GHUtils.connectToXmpp does on each start of the
	 * app, until it is logged in to the chat server (a new user is registered through REST first).
	 */
	private MessageService connect() throws Exception {
		ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class,
				new Intent(app, MessageService.class)).create();
		// Up to three start commands, each with a new start id, are tried, each waiting up to
		// eight seconds; the loop stops as soon as the service has a chat manager.
		for (int start = 1; start <= 3 && controller.get().getChatManager() == null; start++) {
			controller.startCommand(0, start);
			waitUntil(() -> controller.get().getChatManager() != null, 8000);
		}
		assertNotNull(controller.get().getChatManager());
		return controller.get();
	}
}
