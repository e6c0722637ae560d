/*
 * Smoke-tests the app's screens under Robolectric. Each Activity is built with the same extras,
 * and each Fragment is placed in a host activity. Every failure is collected rather than thrown.
 * Before each screen, logIn stores a user and a contact, and extras supplies ids that point at
 * them. A single assertion at the end reports every failed screen, each with the first app frame
 * that describe finds.
 */
package com.brasario.main.view;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brasario.main.AppTestCase;
import com.brasario.main.BrasaRio;
import com.brasario.main.MainActivity;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ImageFragment;
import com.brasario.main.utils.SettingsPreferences;

/**
 * Opens each Activity and Fragment screen of the app with a logged-in user and fails if one cannot
 * build its view. (InviteFriendsList and GHGallery read the phone's contacts and pictures: the
 * invite and photo tests open them over providers of their own.)
 */
public class ScreensTest extends AppTestCase {

	private static final Class<?>[] ACTIVITIES = { InterestSelector.class, HaloDetailsView.class,
			SignUpOptions.class, GHAlert.class, PeopleOnMap.class, DailyQuotaDailog.class, StoreView.class,
			MessageFeedView.class, ReportFriendView.class,
			UploadProfilePic.class, SelectInterest.class, ImageGallery.class, PhotosPreview.class,
			LoginActivity.class, PopUp.class, FullImageActivity.class, MessagesView.class, InviteFriends.class,
			InAppProductsView.class, SignUpActivity.class, ForgotPasswordActivity.class,
			FacebookInviteOptions.class };

	private static final Class<?>[] FRAGMENTS = { BlockedFriendsList.class, ChangeEmailIdFragment.class,
			ChangePasswordFragment.class, ContactProfileHalo.class, FeedBack.class, FriendList.class,
			FriendsChat.class, HaloFeedView.class, HaloLikeUsers.class, InterestSelectorFragment.class,
			InterestsList.class, LoaderDialog.class, LoadingDialog.class, MapViewBrasaRio.class,
			MyFriendList.class, MyProfileView.class, NotificationView.class, PhotosView.class,
			ProfileAbout.class, ProfileHalos.class, ProfileView.class, PushNotificationsSettingsFragment.class,
			SelectImageDialog.class, SelectProfileImageDialog.class, SendHaloDialog.class,
			SettingsConfigView.class, SettingsView.class, SoundAlertFragment.class, TweetView.class,
			UserCommentsView.class, VibrateSettingsFragment.class, WalkThrough.class, ImageFragment.class };

	@Test
	public void everyScreenBuildsItsView() throws Exception {
		List<String> failed = new ArrayList<String>();
		for (Class<?> cls : ACTIVITIES) {
			try {
				// Runs again for every screen, so each starts logged in whatever the previous
				// screen changed.
				logIn();
				// The list holds Class<?>, so it is cast for buildActivity; setup() takes the
				// activity from create through resume and makes it visible.
				@SuppressWarnings("unchecked")
				ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) cls,
						new Intent(app, cls).putExtras(extras(cls))).setup();
				// Runs tasks the screen posted to the main looper, so errors in them land in this
				// try.
				ShadowLooper.idleMainLooper();
				if (controller.get().findViewById(android.R.id.content) == null)
					failed.add(cls.getSimpleName() + ": no content");
			} catch (Throwable e) {
				failed.add(cls.getSimpleName() + ": " + describe(e));
			}
		}
		for (Class<?> cls : FRAGMENTS) {
			try {
				logIn();
				// SelectProfileImageDialog goes in MainActivity and InterestSelectorFragment in
				// SelectInterest; every other fragment goes in a plain SherlockFragmentActivity.
				Class<? extends FragmentActivity> hostClass = cls == SelectProfileImageDialog.class
						? MainActivity.class : cls == InterestSelectorFragment.class ? SelectInterest.class
						: SherlockFragmentActivity.class;
				ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(hostClass).setup();
				FragmentActivity host = controller.get();
				// Needs a public no-argument constructor; a class that lacks one fails here and is
				// listed.
				Fragment fragment = (Fragment) cls.newInstance();
				fragment.setArguments(extras(cls));
				// Dialog fragments are shown under the tag "screen"; all others are added over the
				// activity's content view.
				if (fragment instanceof DialogFragment)
					((DialogFragment) fragment).show(host.getSupportFragmentManager(), "screen");
				else
					host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
				// Both paths only queue a transaction; running it now creates the fragment's view
				// before it is checked.
				host.getSupportFragmentManager().executePendingTransactions();
				ShadowLooper.idleMainLooper();
				View view = fragment.getView();
				// Dialog fragments are exempt from the view check.
				if (view == null && !(fragment instanceof DialogFragment))
					failed.add(cls.getSimpleName() + ": no view");
			} catch (Throwable e) {
				failed.add(cls.getSimpleName() + ": " + describe(e));
			}
		}
		// Comparing with "[]" makes the failure message list every failed screen.
		assertEquals("screens that failed", "[]", failed.toString());
	}

	/**
	 * Sets the in-memory and stored user (id 1), the logged-in flag, and contact 2, whom the
	 * extras point at.
	 */
	private void logIn() {
		BrasaRioUser user = new BrasaRioUser();
		user.setUserId(1);
		user.setSessionToken("token");
		user.setEmail("me@example.com");
		BrasaRio.getInstance().setCurrentUser(user);
		GHUtils.getInstance().persistCurrentUser(app);
		SettingsPreferences.getInstance(app).setLoggedIn(true);
		DatabaseManager.getInstance(app).createOrUpdateContact(2, "Bia Silva", null, false, false, true, 'f', 0);
	}

	/** What the screens that open each one pass it. */
	private static Bundle extras(Class<?> cls) {
		// Every screen gets the same bundle with all keys, and each one reads only the keys it
		// needs.
		Bundle extras = new Bundle();
		extras.putInt("userid", 2);
		extras.putInt("userId", 2);
		extras.putInt("haloId", 1);
		extras.putString("name", "Bia");
		extras.putSerializable("PopUpType", PopUp.PopUpType.add_friend);
		extras.putSerializable("listtype", InviteFriendsList.listType.values()[0]);
		extras.putSerializable("WalkThroughType", WalkThrough.WalkThroughType.values()[0]);
		extras.putString("mCase", "feedback");
		extras.putInt(UserCommentsView.PHOTO_ID, 1);
		extras.putInt(UserCommentsView.USER_ID_PHOTO_OWNER, 2);
		// An empty image list, so screens that take images get none.
		extras.putStringArrayList("image", new ArrayList<String>());
		return extras;
	}

	private static String describe(Throwable e) {
		// Stays null, printed as "null", when no frame belongs to the app's packages.
		StackTraceElement where = null;
		for (StackTraceElement s : e.getStackTrace())
			if (s.getClassName().startsWith("com.brasario")) {
				where = s;
				break;
			}
		return e + " at " + where;
	}
}
