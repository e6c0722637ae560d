/*
 * Builds the main settings screen. Each button either opens a sub-screen in the parent container
 * or starts a popup activity, and most taps also log an analytics event to both EasyTracker and
 * Flurry. onCreateView finds the buttons, wires them in addDetaisToView, and requests the
 * sound-alert window and daily quota from BrasaRio; the callbacks save those results into
 * preferences. A self-restarting CountDownTimer refreshes the quota text while the fragment is
 * resumed. The fragment stays registered on the EventBus from onCreate to onDestroy to react to
 * points updates and logout.
 */
package com.brasario.main.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.Logout;
import com.brasario.main.event.PointsUpdated;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.SettingsPreferences;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsView extends BaseContainerFragment {

	private static final String TAG = SettingsView.class.getSimpleName();
	/**
	 * Replaced each time timerForDailyQuota runs, so onPause always cancels the latest timer in
	 * the chain.
	 */
	private CountDownTimer dailyQuotaTimer;
	View containerView;
	Button feedback, faq, tos, privacy, push, email, vibrate, sound, logout, blocked, points, quotaNumber, changePassword, changeEmailId,
			twitter, safety;
	/**
	 * Container id read from the arguments; every sub-screen opened here is placed into it through
	 * replaceFragment.
	 */
	int rootViewId;
	View actionBarUp;

	@Override
	public void onStart() {
		// Each visit logs a screen view and begins a Flurry event named "SettingsView", which
		// onStop closes with endTimedEvent under the same name.
		super.onStart();

		// Easy tracker code
		EasyTracker.getTracker().sendView("/SettingsView");

		// Flurry Analytics code
		GHUtils.getInstance().logFlurryEvent("SettingsView", null, null, true);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Flurry Analytics code
		FlurryAgent.endTimedEvent("SettingsView");
	}

	@Override
	public void onPause() {

		super.onPause();
		// Stops the quota refresh loop while the fragment is not in the foreground; onResume
		// starts it again.
		dailyQuotaTimer.cancel();
	}

	@Override
	public void onResume() {

		super.onResume();
		// The timer is created by timerForDailyQuota during onCreateView, which runs before
		// onResume.
		dailyQuotaTimer.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays registered for the whole fragment lifetime so the onEventMainThread handlers
		// receive Logout and PointsUpdated events; onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Read before any button can call replaceFragment, which hands this id to the parent
		// container.
		rootViewId = getArguments().getInt("rootViewId");
		containerView = inflater.inflate(R.layout.setting_view, container, false);
		twitter = (Button) containerView.findViewById(R.id.invite_twitter);
		feedback = (Button) containerView.findViewById(R.id.feedback);
		faq = (Button) containerView.findViewById(R.id.faq);
		tos = (Button) containerView.findViewById(R.id.tos);
		privacy = (Button) containerView.findViewById(R.id.privacy);
		safety = (Button) containerView.findViewById(R.id.safety);
		push = (Button) containerView.findViewById(R.id.push);
		email = (Button) containerView.findViewById(R.id.email);
		vibrate = (Button) containerView.findViewById(R.id.vibrate);
		sound = (Button) containerView.findViewById(R.id.sound);
		logout = (Button) containerView.findViewById(R.id.logout);
		blocked = (Button) containerView.findViewById(R.id.blocked);
		points = (Button) containerView.findViewById(R.id.points);
		quotaNumber = (Button) containerView.findViewById(R.id.quota_number);
		changePassword = (Button) containerView.findViewById(R.id.change_password);
		changeEmailId = (Button) containerView.findViewById(R.id.change_email_id);
		actionBarUp = containerView.findViewById(R.id.tabicon);
		// Runs only after every button has been looked up, because it attaches listeners to those
		// fields; it also creates the quota timer.
		addDetaisToView();
		getSoundSetting();
		getDailyQuota();
		return containerView;
	}

	public void getDailyQuota() {

		BrasaRio.getInstance().getDailyQuota(getActivity(), getString(R.string.dailyPeopleQuota_u), new BrasaRio.OnResponseCallback() {
			@Override
			public void done(JSONObject object, BrasaRioException e) {
				try {
					// The check on e comes first, so the response object is read only on success.
					// For example, dailyquota "-1" with maxquota "10" keeps the stored daily quota
					// and saves 10 as the master quota, while dailyquota "4" saves both values. A
					// missing key throws a JSONException, which is printed, and nothing more is
					// stored.
					if (null == e && object.getBoolean("haveDailyQuota")) {

						float dailyQuota = Float.parseFloat(object.getString("dailyquota"));
						float maxquota = Float.parseFloat(object.getString("maxquota"));
						// -1 means there is no daily quota
						if (dailyQuota != -1) {
							ProfilePreferences.getInstance(getActivity()).setDailyQuota(dailyQuota);
						}
						ProfilePreferences.getInstance(getActivity()).setMasterDailyQuota(maxquota);
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

		});

	}

	private void ShowLogoutAlert() {

		// Logout is not carried out here; a PopUp activity of the logout type is started in a new
		// task.
		Intent popup = new Intent(getActivity(), PopUp.class);
		popup.putExtra("PopUpType", PopUp.PopUpType.logout);
		popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(popup);
	}

	private void addDetaisToView() {

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().setIcon(R.drawable.emptyicon);
		getActivity().getActionBar().setTitle(R.string.settings);
		new SettingsPreferences(getActivity());

		// The button handlers share one pattern: log the category "ui_action" with an action and a
		// label to EasyTracker, send the same pair to Flurry, then open the screen. The feedback,
		// FAQ, privacy, safety and terms buttons all open SettingsConfigView and differ only in
		// the mCase value they pass.
		twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "TwitterInvite", 0L);

				// Flurry Analytics code
				String name[] = { "button_press" };
				String val[] = { "TwitterInvite" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				showTwitterInviteFragment();
			}
		});

		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "Feedback", 0L);

				// Flurry Analytics code
				String name[] = { "button_press" };
				String val[] = { "Feedback" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				openSettingsConfigView("feedback");
			}
		});

		faq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "FAQ", 0L);

				// Flurry Analytics code
				String name[] = { "button_press" };
				String val[] = { "FAQ" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				openSettingsConfigView("faq");
			}
		});

		privacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "PP", 0L);

				// Flurry Analytics code
				String name[] = { "button_press" };
				String val[] = { "PP" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				openSettingsConfigView("privacy");
			}
		});

		safety.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "SafetyGuide", 0L);

				// Flurry Analytics code
				String name[] = { "button_press" };
				String val[] = { "SafetyGuide" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				openSettingsConfigView("safety");
			}
		});

		tos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ToS", 0L);

				// Flurry Analytics code
				String name[] = { "button_press" };
				String val[] = { "ToS" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				openSettingsConfigView("tos");
			}
		});

		// The push, vibrate and sound entries log the action "checkbox" instead of "button_press",
		// and each opens its own settings fragment.
		push.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "checkbox", "UpdatePushNotification", 0L);

				// Flurry Analytics code
				String name[] = { "checkbox" };
				String val[] = { "UpdatePushNotification" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				showPushNotificationFragment();
			}
		});

		vibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "checkbox", "UpdatePushVibrate", 0L);

				// Flurry Analytics code
				String name[] = { "checkbox" };
				String val[] = { "UpdatePushVibrate" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				showVirbateFragment();
			}
		});

		sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Easy tracker code
				EasyTracker.getTracker().sendEvent("ui_action", "checkbox", "UpdatePushSounds", 0L);

				// Flurry Analytics code
				String name[] = { "checkbox" };
				String val[] = { "UpdatePushSounds" };
				GHUtils.getInstance().logFlurryEvent("ui_action", name, val, false);

				showSoundAlertFragment();
			}
		});

		// Fills the points and quota text from stored preferences before the network results
		// arrive; the quota button is disabled because it only displays text.
		setPoints();
		setDailyQuota();
		quotaNumber.setEnabled(false);
		timerForDailyQuota();
		// The change-password, change-email, up, logout and blocked entries log no analytics.
		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showChangePasswordFragment();
			}
		});

		changeEmailId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showChangeEmailIdFragment();
			}
		});

		actionBarUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActivity().onBackPressed();
			}
		});

		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowLogoutAlert();
			}
		});
		blocked.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showBlockedFriendList();
			}
		});
	}

	/**
	 * For example, with 12 stored points the text reads the youhave string, then " 12 ", then the
	 * points string. This runs again on every PointsUpdated event.
	 */
	public void setPoints() {
		points.setText(String.valueOf(getResources().getString(R.string.youhave) + " "
				+ ProfilePreferences.getInstance(getActivity()).getPoints() + " " + getResources().getString(R.string.points)));
	}

	public void showDaiyQuotaDailog() {
		Intent intent = new Intent(getActivity(), DailyQuotaDailog.class);
		intent.putExtra("callingClass", GHUtils.CALLING_CLASS.setting_view);
		startActivity(intent);
	}

	/**
	 * Each show method below creates its fragment with no arguments and adds it to the back stack
	 * in the rootViewId container.
	 */
	public void showSoundAlertFragment() {
		Fragment soundAlertFragment = Fragment.instantiate(getActivity(), SoundAlertFragment.class.getName(), null);
		replaceFragment(soundAlertFragment, true, rootViewId);
	}

	public void showVirbateFragment() {
		Fragment virbateSettingsFragment = Fragment.instantiate(getActivity(), VibrateSettingsFragment.class.getName(), null);
		replaceFragment(virbateSettingsFragment, true, rootViewId);
	}

	public void showPushNotificationFragment() {
		Fragment pushNotificationAlertFragment = Fragment.instantiate(getActivity(), PushNotificationsSettingsFragment.class.getName(), null);
		replaceFragment(pushNotificationAlertFragment, true, rootViewId);
	}

	public void showChangePasswordFragment() {
		Fragment changePasswordFragment = Fragment.instantiate(getActivity(), ChangePasswordFragment.class.getName(), null);
		replaceFragment(changePasswordFragment, true, rootViewId);
	}

	public void showChangeEmailIdFragment() {
		Fragment changeEmailIdFragment = Fragment.instantiate(getActivity(), ChangeEmailIdFragment.class.getName(), null);
		replaceFragment(changeEmailIdFragment, true, rootViewId);
	}

	public void showBlockedFriendList() {
		Fragment BlockedFriendsListFragment = Fragment.instantiate(getActivity(), BlockedFriendsList.class.getName(), null);
		replaceFragment(BlockedFriendsListFragment, true, rootViewId);
	}

	public void showTwitterInviteFragment() {
		Fragment TweetFragment = Fragment.instantiate(getActivity(), TweetView.class.getName(), null);
		replaceFragment(TweetFragment, true, rootViewId);
	}

	/**
	 * Puts the chosen case under "mCase", the key SettingsConfigView reads to pick its screen.
	 */
	public void openSettingsConfigView(String mcaseOption) {
		Bundle args = new Bundle();
		args.putString("mCase", mcaseOption);
		Fragment f = Fragment.instantiate(getActivity(), SettingsConfigView.class.getName(), args);
		replaceFragment(f, true, rootViewId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent with the fixed recipient, subject and an empty body.
	 * If a matching mail handler is found, the intent is pinned to it; otherwise the system
	 * resolves the handler.
	 */
	public void openGmailForFeedback() {
		String[] TO = { "contact@samplechat.example" };
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		ResolveInfo gmailInfo = null;
		// Checks every activity that can handle the intent and keeps the last one whose package
		// ends in ".gm" or whose activity name contains "gmail".
		for (ResolveInfo info : resInfo) {
			if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
				gmailInfo = info;
			}
		}
		if (null != gmailInfo) {
			emailIntent.setClassName(gmailInfo.activityInfo.packageName, gmailInfo.activityInfo.name);
		}
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SampleChat Feedback");
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(emailIntent);

	}

	public void setDailyQuota() {
		// The allowed count is printed with five decimals, so 2.5 shows as "2.50000".
		String quota = String.valueOf(getResources().getString(R.string.youcanmessage) + " "
				+ (String.format("%.5f", ProfilePreferences.getInstance(getActivity()).allowedNumberOfUsers(false)) + " "
						+ getResources().getString(R.string.peoplenow)));
		quotaNumber.setText(quota);
	}

	/**
	 * EventBus calls this on the main thread when a Logout event is posted; it finishes the host
	 * activity.
	 */
	public void onEventMainThread(Logout event) {

		getActivity().finish();

	}

	public void timerForDailyQuota() {

		// The timer runs for 50 ms and onTick is empty, so only onFinish matters. Each onFinish
		// redraws the quota text and starts a new timer, which gives a refresh roughly every 50
		// ms. The chain stops when onPause cancels the current timer.
		dailyQuotaTimer = new CountDownTimer(50, 250) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				// Once the fragment is detached, the chain ends without redrawing.
				if (null != getActivity()) {
					setDailyQuota();
					timerForDailyQuota();
				}
			}

		}.start();
	}

	public void onEventMainThread(PointsUpdated event) {
		Log.v(TAG, "onEventMainThread PointsUpdated");
		// Rebuilds the points text from preferences, so it reflects whatever the event's sender
		// stored.
		setPoints();
	}

	public void getSoundSetting() {

		BrasaRio.getInstance().getSoundAlertTime(new BrasaRio.OnResponseCallback() {

			@Override
			public void done(JSONObject jsonObject, BrasaRioException e) {
				try {
					if (e == null && jsonObject.getBoolean("hasSoundAlertTime")) {
						JSONObject soundAlerTimeSetting = jsonObject.getJSONObject("soundAlertTimeSetting");
						int mintime = soundAlerTimeSetting.getInt("mintime");
						int maxtime = soundAlerTimeSetting.getInt("maxtime");
						int offset = soundAlerTimeSetting.getInt("offset");
						SettingsPreferences settingPreferences = new SettingsPreferences(getActivity());
						// An offset of -200 replaces the server window with the fixed bounds 36
						// and 88. Any other offset keeps the server values, each clamped to 0..96
						// on its own; for example, mintime 120 and maxtime -5 are saved as 96 and
						// 0.
						if (offset == -200) {
							mintime = 36;
							maxtime = 88;
						} else {

							if (mintime > 96) {
								mintime = 96;
							} else if (mintime < 0) {
								mintime = 0;
							}

							if (maxtime > 96) {
								maxtime = 96;
							} else if (maxtime < 0) {
								maxtime = 0;
							}
						}
						settingPreferences.saveSoundAlertMinTime(mintime);
						settingPreferences.saveSoundAlertMaxTime(maxtime);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		});
	}

	/**
	 * Delegates to the parent BaseContainerFragment and always passes rootViewId in place of the
	 * viewId argument, so every sub-screen lands in the same container.
	 */
	@Override
	public void replaceFragment(Fragment fragment, boolean addToBackStack, int viewId) {
		((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, addToBackStack, rootViewId);
	}
}
