package com.brasario.main.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.ProfileUpdated;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;

import de.greenrobot.event.EventBus;

import java.util.TimeZone;

/**
 * The About page of a profile. With the argument "userid" of the signed-in user (MyProfileView)
 * the bio can be edited and the user's e-mail, gender and birthday are shown; an edit goes into
 * MyProfileView's profile, which saves it when the user leaves. Without it (ProfileView) the page
 * only shows the text given to setAbout.
 */
public class ProfileAbout extends Fragment {

	private static final String TAG = "ProfileAbout";

	private EditText aboutText;
	private View details;
	private TextView email, gender, birthday;
	private boolean ownProfile = false;
	/**
	 * The text given by setAbout, kept so that it can be shown once the view exists.
	 */
	private String about;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		ownProfile = args != null && args.containsKey("userid")
				&& args.getInt("userid") == BrasaRio.getInstance().getCurrentUser().getUserId();
		if (ownProfile)
			EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ownProfile)
			EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.profile_about, container, false);
		aboutText = (EditText) parent.findViewById(R.id.profile_about_text);
		details = parent.findViewById(R.id.profile_about_details);
		email = (TextView) parent.findViewById(R.id.profile_about_email);
		gender = (TextView) parent.findViewById(R.id.profile_about_gender);
		birthday = (TextView) parent.findViewById(R.id.profile_about_birthday);

		if (ownProfile) {
			showOwnProfile();
			aboutText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Only a real change marks the profile changed, so showing the stored bio
					// again does not.
					MyProfileView myProfile = getMyProfileView();
					if (myProfile != null && MyProfileView.profile != null) {
						String bio = myProfile.getProfileBio();
						if (!s.toString().equals(bio == null ? "" : bio)) {
							myProfile.setProfileBio(s.toString());
							myProfile.setprofileInfoChanged();
						}
					}
				}
			});
		} else {
			// Another user's bio is only read.
			aboutText.setKeyListener(null);
			aboutText.setFocusable(false);
			aboutText.setHint(null);
			aboutText.setBackgroundResource(android.R.color.transparent);
			details.setVisibility(View.GONE);
			if (about != null)
				aboutText.setText(about);
		}
		return parent;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		aboutText = null;
	}

	/**
	 * Shows another user's bio. It may be called before the page has a view; the text is shown
	 * when the view is made.
	 */
	public void setAbout(String about) {
		this.about = about;
		if (aboutText != null)
			aboutText.setText(about);
	}

	/**
	 * Fills the page from MyProfileView's profile: the bio as it stands there, and e-mail, gender
	 * and birthday.
	 */
	private void showOwnProfile() {
		MyProfileView myProfile = getMyProfileView();
		UserProfile profile = MyProfileView.profile != null ? MyProfileView.profile
				: ProfilePreferences.getInstance(getActivity()).GetUserProfile();
		if (profile == null)
			return;

		String bio = (myProfile != null && MyProfileView.profile != null) ? myProfile.getProfileBio() : profile.getBio();
		if (aboutText != null && bio != null && !bio.equals(aboutText.getText().toString()))
			aboutText.setText(bio);

		details.setVisibility(View.VISIBLE);
		email.setText(profile.getEmail());
		gender.setText(profile.getGender());
		if (profile.getBirthday() != null) {
			// The birthday is a day kept as UTC midnight (DateHelper.parseBirthday)
			java.text.DateFormat format = DateFormat.getDateFormat(getActivity());
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			birthday.setText(format.format(profile.getBirthday()));
		}
		else
			birthday.setText("");
	}

	private MyProfileView getMyProfileView() {
		Fragment parent = getParentFragment();
		return parent instanceof MyProfileView ? (MyProfileView) parent : null;
	}

	/**
	 * MyProfileView reloads the profile on this event; the page follows unless the user has
	 * unsaved changes. It is posted so that it runs after MyProfileView has reloaded.
	 */
	public void onEventMainThread(ProfileUpdated event) {
		Log.v(TAG, "onEventMainThread ProfileUpdated");
		if (aboutText == null)
			return;
		aboutText.post(new Runnable() {
			@Override
			public void run() {
				MyProfileView myProfile = getMyProfileView();
				if (aboutText != null && (myProfile == null || !myProfile.profileInfoChanged))
					showOwnProfile();
			}
		});
	}
}
