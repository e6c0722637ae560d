/*
 * Wires two layout buttons to postOnFacebook and sendWithMessenger. Each gets the "facebook" share
 * link from GHUtils, starts an intent and then adds one to BrasaRio's sent count. The package
 * manager decides whether the Facebook or Messenger app is installed. The action bar's home button
 * closes the screen, and onStart reports a screen view for analytics.
 */
package com.brasario.main.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

/**
 * Ways to invite Facebook friends, opened from InviteFriends: post the app's share link on
 * Facebook, or send it to friends with Messenger. Each share opened counts one sent share for
 * the "facebook" medium, as InviteFriends counts the other media.
 */
public class FacebookInviteOptions extends FragmentActivity {
	private static final String TAG = "FacebookInviteOptions";
	/**
	 * These package names are looked up in the package manager and set on the share intents, so
	 * only that app receives the link.
	 */
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	private static final String MESSENGER_PACKAGE = "com.facebook.orca";

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/FacebookInviteOptions");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "OnCreate");
		setContentView(R.layout.facebook_invite_options);

		getActionBar().setTitle(R.string.invite_facebook);
		getActionBar().setIcon(R.drawable.emptyicon);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.facebook_invite_post).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postOnFacebook();
			}
		});

		findViewById(R.id.facebook_invite_messenger).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWithMessenger();
			}
		});
	}

	/**
	 * Shares the link through the Facebook app when it is installed, otherwise through
	 * Facebook's share page in the browser.
	 */
	public void postOnFacebook() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "InviteFacebookPost", (long) 0);
		String linkToShare = GHUtils.getInstance().getShareLink(getApplicationContext(), "facebook");
		Intent intent;
		// Without the app, it falls back to the web sharer, with the link URL-encoded as the u
		// parameter so its own query characters survive.
		if (appInstalledOrNot(FACEBOOK_PACKAGE)) {
			intent = shareIntent(FACEBOOK_PACKAGE, linkToShare);
		} else {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(linkToShare)));
		}
		startActivity(intent);
		// The count is added once startActivity returns, so it counts a share screen opened, not a
		// finished post.
		BrasaRio.getInstance().updateShareUrlSentCount(getApplicationContext(), 1, "facebook");
	}

	public void sendWithMessenger() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "InviteFacebookMessenger", (long) 0);
		// Unlike posting, Messenger has no web fallback: without the app the user sees a toast and
		// nothing is counted.
		if (!appInstalledOrNot(MESSENGER_PACKAGE)) {
			Toast.makeText(getApplicationContext(), R.string.facebook_invite_no_messenger, Toast.LENGTH_SHORT).show();
			return;
		}
		String linkToShare = GHUtils.getInstance().getShareLink(getApplicationContext(), "facebook");
		startActivity(shareIntent(MESSENGER_PACKAGE, linkToShare));
		BrasaRio.getInstance().updateShareUrlSentCount(getApplicationContext(), 1, "facebook");
	}

	private Intent shareIntent(String packageName, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// setPackage restricts the send intent to that one app's activities.
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		return intent;
	}

	private boolean appInstalledOrNot(String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is mapped to false.
			getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate only closes this screen, going back to whatever opened
		// it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
