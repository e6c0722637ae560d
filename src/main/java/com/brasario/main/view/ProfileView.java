/*
 * Shows another user's profile inside a container fragment. onCreateView inflates the layout,
 * wires a three-page pager (halos, about, photos) to its tab labels and sets up the top icons.
 * onResume calls addDetailsToView, which first fills mUserProfile from the locally stored contact,
 * then asks BrasaRio for a fresh profile and renders again when it arrives. showProfile writes the
 * contact back to DatabaseManager and fills the name, interests, bio, location, thumbnail and
 * friend count. EventBus handlers, registered in onCreate, refresh the add-friend icon or the
 * location text only when an event names this userId.
 */
package com.brasario.main.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.BrasaRio.OnProfileCallback;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.FriendRequestReceived;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.FriendsProfileUpdated;
import com.brasario.main.event.ReverseGeocodeResult;
import com.brasario.main.event.Unfriend;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.Friends;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.view.MyProfileView.MyProfilePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class ProfileView extends BaseContainerFragment {

	static String TAG = ProfileView.class.getSimpleName();
	Context context;
	ImageView image;
	TextView name;
	TextView interests;
	TextView friendCount;
	TextView friendsText;
	LinearLayout friends;
	TextView email;
	TextView firstName;
	TextView lastName;
	TextView location;
	HorizontalScrollView friendsScroll;
	View parent;
	TextView birthday;
	TextView imageCount;
	TextView about;
	TextView editProfile;
	TextView sex;
	ProgressBar progress_image;
	boolean gettingfriends;
	/**
	 * Id of the profile owner, read from the "userid" argument; it stays 0 when the fragment has
	 * no arguments.
	 */
	int userId;
	LayoutInflater mInflater;
	Bundle b;
	TextView tvProfileOwner;
	/**
	 * Number of interest lines shown before the rest are folded into a grey "+ N more" line.
	 */
	private static final int MAX_INTERESTS_TO_SHOW = 3;
	/**
	 * Stays null until either the cached contact or the server callback supplies a profile; every
	 * renderer checks it first.
	 */
	private UserProfile mUserProfile;
	ViewPager myProfilePager;
	/**
	 * Holds the three tab fragments in the order loadTabs adds them, so page indexes 0, 1 and 2
	 * match the tab click handlers and showProfile's getItem(1).
	 */
	MyProfilePagerAdapter myProfilePagerAdapter;
	RelativeLayout rlNameInitial;
	TextView tvNameInitial;
	ImageView addFriend;
	/**
	 * Container id passed on to every child fragment and used by replaceFragment when a parent
	 * container exists.
	 */
	private int rootViewId;
	/**
	 * True while the tab fragments still have to be created by the server callback, because no
	 * cached profile was available when addDetailsToView ran.
	 */
	private boolean delayTabLoad = true;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/UserProfileView");
		GHUtils.getInstance().logFlurryEvent("UserProfileView", null, null,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and released in onDestroy, so the onEventMainThread handlers receive
		// events for the whole life of the fragment, including while its view is rebuilt.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroyOptionsMenu() {
		EventBus.getDefault().unregister(this);
		super.onDestroyOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "OnCreate");

		// The application context is kept so the database, image loader and intents can use it
		// without holding the activity.
		context = getActivity().getApplicationContext();
		parent = inflater.inflate(R.layout.profile, container, false);

		image = (ImageView) parent.findViewById(R.id.profile_thumbnail);
		name = (TextView) parent.findViewById(R.id.profile_name);
		name.setTextColor(Color.BLACK);
		interests = (TextView) parent.findViewById(R.id.profile_user_attributes);
		friendCount = (TextView) parent.findViewById(R.id.profile_friend_count);
		location = (TextView) parent.findViewById(R.id.profile_location);
		tvNameInitial = (TextView) parent.findViewById(R.id.name_init);
		rlNameInitial = (RelativeLayout) parent.findViewById(R.id.name_initrl);

		location = (TextView) parent.findViewById(R.id.profile_location);
		tvNameInitial = (TextView) parent.findViewById(R.id.name_init);
		rlNameInitial = (RelativeLayout) parent.findViewById(R.id.name_initrl);

		// Both ids must be read before setupTopIcons runs below, because the add-friend icon state
		// is looked up by userId.
		if (getArguments() != null) {
			userId = getArguments().getInt("userid");
			rootViewId = getArguments().getInt("rootViewId");
		}
		tvProfileOwner = (TextView) parent.findViewById(R.id.title);
		// Both the framework action bar and, further down, the Sherlock support action bar are
		// hidden; this layout supplies its own title and top icons.
		getActivity().getActionBar().hide();
		myProfilePager = (ViewPager) parent.findViewById(R.id.pager_myProfile);
		// Create the adapter only once; it survives view recreation.
		if (myProfilePagerAdapter == null) {
			myProfilePagerAdapter = new MyProfilePagerAdapter(
					getChildFragmentManager());
		}
		myProfilePager.setAdapter(myProfilePagerAdapter);
		// With only three pages, a limit of 2 keeps every tab fragment alive, so the ProfileAbout
		// page can be updated by showProfile while another tab is showing.
		myProfilePager.setOffscreenPageLimit(2);
		myProfilePager.setPadding(10, 10, 10, 10);

		// Set the Halos Tab as default
		final TextView profileHalosTab = (TextView) parent
				.findViewById(R.id.profile_halos);
		final TextView profileAboutTab = (TextView) parent
				.findViewById(R.id.profile_about);
		final TextView profilePhotosTab = (TextView) parent
				.findViewById(R.id.profile_photos);
		// The halos tab starts out selected, so its label is upper-cased before any page change
		// fires.
		profileHalosTab.setText(profileHalosTab.getText().toString()
				.toUpperCase());
		// Each tab label just moves the pager; the look of the labels is updated in
		// onPageSelected, not in these click handlers.
		profileHalosTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myProfilePager.setCurrentItem(0);
			}
		});
		profileAboutTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myProfilePager.setCurrentItem(1);
			}
		});
		profilePhotosTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myProfilePager.setCurrentItem(2);
			}
		});
		myProfilePager.setOnPageChangeListener(new OnPageChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0: {
					profileHalosTab.setTypeface(null, Typeface.BOLD);
					profileAboutTab.setTypeface(null, Typeface.NORMAL);
					profilePhotosTab.setTypeface(null, Typeface.NORMAL);
					profileHalosTab.setText(profileHalosTab.getText()
							.toString().toUpperCase());
					profileAboutTab.setText(GHUtils.getInstance().toTitleCase(
							profileAboutTab.getText().toString()));
					profilePhotosTab.setText(GHUtils.getInstance().toTitleCase(
							profilePhotosTab.getText().toString()));
					profileHalosTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(
									0, 0, 0, R.drawable.highlight_halos);
					profileAboutTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
									0, 0, 0);
					profilePhotosTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
									0, 0, 0);
					break;
				}
				case 1: {
					profileHalosTab.setTypeface(null, Typeface.NORMAL);
					profileAboutTab.setTypeface(null, Typeface.BOLD);
					profilePhotosTab.setTypeface(null, Typeface.NORMAL);
					profileHalosTab.setText(GHUtils.getInstance().toTitleCase(
							profileHalosTab.getText().toString()));
					profileAboutTab.setText(profileAboutTab.getText()
							.toString().toUpperCase());
					profilePhotosTab.setText(GHUtils.getInstance().toTitleCase(
							profilePhotosTab.getText().toString()));
					profileHalosTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
									0, 0, 0);
					profileAboutTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(
									0, 0, 0, R.drawable.highlight_about);
					profilePhotosTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
									0, 0, 0);
					break;
				}
				case 2: {
					profileHalosTab.setTypeface(null, Typeface.NORMAL);
					profileAboutTab.setTypeface(null, Typeface.NORMAL);
					profilePhotosTab.setTypeface(null, Typeface.BOLD);
					profileHalosTab.setText(GHUtils.getInstance().toTitleCase(
							profileHalosTab.getText().toString()));
					profileAboutTab.setText(GHUtils.getInstance().toTitleCase(
							profileAboutTab.getText().toString()));
					profilePhotosTab.setText(profilePhotosTab.getText()
							.toString().toUpperCase());
					profileHalosTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
									0, 0, 0);
					profileAboutTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
									0, 0, 0);
					profilePhotosTab
							.setCompoundDrawablesRelativeWithIntrinsicBounds(
									0, 0, 0, R.drawable.highlight_photos);
					break;
				}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Runs only after parent is inflated and userId is known, since it looks up icons in
		// parent and sets the add-friend state for this user.
		setupTopIcons();

		if (getActivity() instanceof SherlockFragmentActivity) {
			SherlockFragmentActivity caller = (SherlockFragmentActivity) getActivity();
			caller.getSupportActionBar().hide();
		}
		return parent;
	}

	/**
	 * Requires mUserProfile to be non-null because the halo page receives the owner's image hash,
	 * gender and first name; callers guarantee this and only call it while the adapter is still
	 * empty, so the three pages are never added twice.
	 */
	private void loadTabs() {
		Bundle args2 = new Bundle();
		args2.putInt("userid", userId);

		Bundle bundleHalo = new Bundle();

		bundleHalo.putInt("userid", userId);
		bundleHalo.putString("imagehash", mUserProfile.getImageHash());
		bundleHalo.putString("gender", mUserProfile.getGender());
		bundleHalo.putString("username", mUserProfile.getFirstName());
		bundleHalo.putInt("rootViewId", rootViewId);

		Fragment contactProfileHalo = Fragment.instantiate(context,
				ContactProfileHalo.class.getName(), bundleHalo);

		// Insertion order fixes the page index: halo 0, about 1, photos 2, matching the tab click
		// handlers.
		myProfilePagerAdapter.putItem(contactProfileHalo);
		myProfilePagerAdapter.putItem(Fragment.instantiate(context,
				ProfileAbout.class.getName(), null));
		myProfilePagerAdapter.putItem(Fragment.instantiate(context,
				PhotosView.class.getName(), args2));
		myProfilePagerAdapter.notifyDataSetChanged();

	}

	/**
	 * Wires the three icons in the custom top bar: message, add friend and back.
	 */
	public void setupTopIcons() {

		ImageView directMessage = (ImageView) parent
				.findViewById(R.id.topicon1);

		directMessage.setImageResource(R.drawable.icon_message_selector);
		directMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action",
						"button_press", "directmessage", (long) 0);
				showHaloDialogForUser();

			}

		});
		addFriend = (ImageView) parent.findViewById(R.id.topicon2);
		// GHUtils chooses the icon image from the friendship state of userId; the friend-request
		// event handlers call the same method again when that state changes.
		GHUtils.getInstance().addFriendButtonChange(addFriend, userId, context);
		addFriend.setVisibility(View.VISIBLE);
		addFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action",
						"button_press", "addFriendOtherProfile", (long) 0);
				// The pop-up receives the contact read from the database, so it reflects whatever
				// was last stored there.
				GHUtils.getInstance().showAddFriendPopUp(
						context,
						DatabaseManager.getInstance(context).getContactFromId(
								userId));
			}

		});

		ImageView topIconBack = (ImageView) parent
				.findViewById(R.id.tabicon);

		topIconBack.setImageResource(R.drawable.back_button_selector);
		topIconBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}

		});
	}

	/**
	 * Builds a database row from the loaded profile. mUserProfile and its gender must be non-null.
	 * Only the first character of the gender is kept, and the name is first and last joined by a
	 * space, so first "Ana" with last "" gives "Ana ".
	 */
	public ContactTable getContactTableFromUserProfile() {
		ContactTable ctObj = new ContactTable();
		ctObj.userId = userId;
		if (mUserProfile.getGender().length() > 0)
			ctObj.gender = mUserProfile.getGender().charAt(0);
		ctObj.friendscount = mUserProfile.getTotalFriends();
		ctObj.imageHash = mUserProfile.getImageHash();
		ctObj.name = mUserProfile.getFirstName() + " "
				+ mUserProfile.getLastName();
		return ctObj;

	}

	/**
	 * Opens MessagesView with one of three sets of extras. A friend with an existing conversation
	 * gets haloId, cid and conversationid. A friend without one gets only the user id. A
	 * non-friend also gets only userid. Does nothing until a profile is loaded.
	 */
	void showHaloDialogForUser() {

		EasyTracker.getTracker().sendEvent("ui_action",
				"button_press", "sendMessageOtherProfile", (long) 0);
		if (mUserProfile != null) {
			ContactTable contact = getContactTableFromUserProfile();
			Intent intent = new Intent(context, MessagesView.class);
			// The contact is stored first when it is missing, so the conversation lookup and the
			// message screen can find this user in the database.
			if (DatabaseManager.getInstance(getActivity()).getContactFromId(
					contact.userId) == null) {
				DatabaseManager
						.getInstance(getActivity())
						.createOrUpdateContact(contact.userId, contact.name,
								contact.imageHash, contact.blocked,
								contact.masterBlocked, contact.showimage,
								contact.gender, contact.friendscount);

			}
			ConversationTable conversationtable = DatabaseManager.getInstance(
					getActivity().getApplicationContext())
					.getConversationTableFromUserId(contact.userId);

			Friends friend = DatabaseManager.getInstance(context).isFriend(
					contact.userId);
			if (friend != null) {
				intent.putExtra("friendid", friend.friendid);

				if (conversationtable != null) {

					// The halo id is looked up from the stored messages of this conversation and
					// passed along with the conversation ids.
					int haloId = DatabaseManager
							.getInstance(getActivity().getApplicationContext())
							.getHaloIdFromMessages(conversationtable.cId,
									userId);

					Bundle args = new Bundle();
					args.putInt("haloId", haloId);
					args.putInt("userid", userId);
					args.putInt("cid", conversationtable.cId);
					args.putInt("conversationid",
							conversationtable.conversationid);
					intent.putExtras(args);
					startActivity(intent);
				} else {
					intent.putExtra("userid", contact.userId);
					startActivity(intent);
				}
			} else {
				intent.putExtra("userid", userId);

				startActivity(intent);
			}
		}
	}

	/**
	 * Builds a partial profile from the cached contact so the screen can render before the network
	 * reply. Only gender, name and image hash are known, and last name is set to an empty string.
	 * Leaves mUserProfile unchanged when no contact is stored.
	 */
	void populateProfileFromContact() {
		ContactTable contact = DatabaseManager.getInstance(context)
				.getContactFromId(userId);
		if (contact != null) {
			mUserProfile = new UserProfile();
			mUserProfile.setGender("" + contact.gender, getString(R.string.male), getString(R.string.female));
			mUserProfile.setFirstName(contact.name);
			mUserProfile.setLastName("");
			mUserProfile.setImageHash(contact.imageHash);

		}
	}
	/**
	 * Renders in two rounds: first from whatever is cached, then again when BrasaRio returns the
	 * full profile.
	 */
	private void addDetailsToView() {
		
		if (mUserProfile == null)
			populateProfileFromContact();
		// Example: if the contact is cached on the first visit, the adapter is empty and
		// mUserProfile is set, so tabs load now and delayTabLoad becomes false. If nothing is
		// cached, delayTabLoad stays true and the callback loads the tabs once the profile
		// arrives. On later resumes the adapter already holds three pages, so neither branch
		// reloads them.
		delayTabLoad = true;
		if (myProfilePagerAdapter.getCount() == 0 && mUserProfile != null){
			delayTabLoad = false;
			loadTabs();
		}
		showProfile();
		// The network request is skipped whenever GHUtils reports a network error, leaving only
		// the cached rendering.
		if (!GHUtils.getInstance().networkErrorMessage(context))
			BrasaRio.getInstance().GetContactProfile(userId, context,
					new OnProfileCallback() {

						@Override
						public void done(UserProfile userProfile,
								BrasaRioException e) {
							// The reply can arrive after the fragment has been detached; without
							// an activity, getString and the views could not be used, so the
							// update is dropped.
							if (getActivity() != null)
								if (userProfile != null) {

									mUserProfile = userProfile;
									if (myProfilePagerAdapter.getCount() == 0 && delayTabLoad ){
										loadTabs();
									}
									showProfile();

								}
						}
					});

	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// Runs on every resume, so the profile is refreshed each time the user comes back to
			// this screen.
			addDetailsToView();
		}
	}

	/**
	 * Renders mUserProfile into the views and also saves it as a contact through addUpdateContact,
	 * so a later visit can render from the cache. Safe to call repeatedly; each call overwrites
	 * the texts and re-registers the click listeners.
	 */
	public void showProfile() {

		if (mUserProfile != null) {
			if (mUserProfile.getFirstName() != null) {
				StringBuilder username = new StringBuilder();
				username.append(mUserProfile.getFirstName());
				if (mUserProfile.getLastName() != null) {
					username.append(" ");
					username.append(mUserProfile.getLastName());
				}
				tvProfileOwner.setText(username);
			}
			Contact contact = new Contact();
			contact.setName(mUserProfile.getFirstName()
					+ (mUserProfile.getLastName() != null ? " "
							+ mUserProfile.getLastName() : ""));
			contact.setUserId(userId);
			if (mUserProfile.getGender() != null
					&& mUserProfile.getGender().length() > 0) {
				// Gender is stored as 'f' only when it equals the localized female string,
				// ignoring case; any other non-empty value is stored as 'm'.
				contact.setGender(mUserProfile.getGender().equalsIgnoreCase(getString(R.string.female)) ? 'f'
						: 'm');
			}
			contact.setImageHash(mUserProfile.getImageHash());
			DatabaseManager.getInstance(context).addUpdateContact(contact);
			name.setText(contact.getName());

			if (mUserProfile.getInterests() == null) {
				interests.setHint(R.string.hint_interests);
			} else {
				// Interests are one per line. Example with five lines "a\nb\nc\nd\ne": the first
				// three give "a\nb\nc", so lenAttr is 5; then "\n+ 2" and the "more" string are
				// appended, and only the text from index 5 to the end is coloured grey.
				final String[] interestsArray = mUserProfile.getInterests()
						.split("\n");
				StringBuilder interestsStringBuilder = new StringBuilder();
				int lenAttr, lenTotal;
				if (interestsArray.length > MAX_INTERESTS_TO_SHOW) {

					for (int i = 0; i < MAX_INTERESTS_TO_SHOW; i++) {

						if (i != 0)
							interestsStringBuilder.append('\n');
						interestsStringBuilder.append(interestsArray[i]);
					}

					lenAttr = interestsStringBuilder.toString().length();

					interestsStringBuilder
							.append("\n+ "
									+ (interestsArray.length - MAX_INTERESTS_TO_SHOW)
									+ getString(R.string.more));

					lenTotal = interestsStringBuilder.toString().length();

					SpannableString interestsSpannableString = new SpannableString(
							interestsStringBuilder.toString());

					interestsSpannableString.setSpan(new ForegroundColorSpan(
							getResources().getColor(R.color.grey)), lenAttr, lenTotal, 0);

					interests.setText(interestsSpannableString);
				} else {
					for (int i = 0; i < interestsArray.length; i++) {

						if (i != 0)
							interestsStringBuilder.append('\n');
						interestsStringBuilder.append(interestsArray[i]);
					}
					interests.setText(interestsStringBuilder);
				}

				// Tapping the interests opens InterestsList with the interests stripped of a
				// leading '#', the root container id and the full name.
				interests.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle args = new Bundle();
						final String[] interestsArrayWithoutHashTag = new String[interestsArray.length];
						for (int i = 0; i < interestsArray.length; i++) {
							if (interestsArray[i].length() > 0) {
								if (interestsArray[i].charAt(0) == '#') {
								interestsArrayWithoutHashTag[i] = interestsArray[i]
										.substring(1);
								}
							}
						}
						args.putStringArray("userInterests",
								interestsArrayWithoutHashTag);
						args.putInt("rootViewId", rootViewId);
						args.putString("name", mUserProfile.getFirstName() + " " + mUserProfile.getLastName());
						Fragment interestsFragment = Fragment.instantiate(
								context, InterestsList.class.getName(), args);
						replaceFragment(interestsFragment, true, rootViewId);
					}
				});
			}
			if (mUserProfile.getBio() != null
					&& mUserProfile.getBio().length() > 0) {

				// Assumes the tab fragments already exist, since the page at index 1 is cast to
				// ProfileAbout. The raw bio is shown at once and then replaced by the translation,
				// but only when translate reports no error.
				final ProfileAbout about = (ProfileAbout) myProfilePagerAdapter
						.getItem(1);
				about.setAbout(mUserProfile.getBio());
				BrasaRio.getInstance().translate(mUserProfile.getBio(), null,
						new BrasaRio.OnTranslate() {

							@Override
							public void done(String sourceLan,
									String targetLan, String translatedText,
									BrasaRioException e) {
								if (e == null) {
									about.setAbout(translatedText);
								}
							}
						});
			}

			if (mUserProfile.getLocation() != null)
				location.setText(mUserProfile.getLocation());

			final String uri = BrasaRio.getInstance().getImageUriForThumbnail(
					contact.getImageHash());
			Log.v(TAG, "uri: " + uri);
			if (contact.getName() != null) {
				// The initial badge is shown behind the photo and uses the first character of the
				// name, upper-cased in the default locale.
				final char fi = contact.getName()
						.toUpperCase(Locale.getDefault()).charAt(0);
				tvNameInitial.setText(fi + "");
			}
			// The badge colour is chosen from the last decimal digit of the user id; for example,
			// userId 1234 picks colorRes[4].
			final int index = contact.getUserId() % 10;
			rlNameInitial
					.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			rlNameInitial.setVisibility(View.VISIBLE);

			// When there is a thumbnail URI, the badge stays visible until the image finishes
			// loading and is hidden in onLoadingComplete; a failed or cancelled load leaves the
			// badge showing.
			if (uri != null) {
				image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						uri,
						image,

						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								rlNameInitial.setVisibility(View.INVISIBLE);

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			} 
			// No thumbnail: broadcast the profile to listeners instead
			else {
				FriendsProfileUpdated friendsProfileUpdated = new FriendsProfileUpdated();
				friendsProfileUpdated.profile = mUserProfile;
				friendsProfileUpdated.userId = userId;
				EventBus.getDefault().post(friendsProfileUpdated);
			}
			// The full-size image is opened only when a thumbnail URI existed at render time and a
			// profile is still loaded.
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					EasyTracker.getTracker().sendEvent("ui_action",
							"button_press", "othersprofilepic", (long) 0);
					if (uri != null && mUserProfile != null) {
						Intent i = new Intent(context,
								FullImageActivity.class);
						i.putExtra("imageHash",
								mUserProfile.getImageHash());
						startActivity(i);
					}

				}
			});

			friendCount.setText(mUserProfile.getTotalFriends() + " "
					+ getString(R.string.friends));
			// The friend list can be opened only when the count is above zero; with zero friends
			// the text is shown without a click handler.
			if (mUserProfile.getTotalFriends() > 0) {
				friendCount.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "seeFriendListOtherProfile",
								(long) 0);
						Bundle args = new Bundle();
						args.putInt("userid", userId);
						args.putString("name", mUserProfile.getFirstName());
						args.putInt("rootViewId", rootViewId);
						Fragment friendFragment = Fragment.instantiate(
								context, FriendList.class.getName(),
								args);
						replaceFragment(friendFragment, true, rootViewId);
					}
				});
			}

		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Pairs with the register call in onCreate so the bus stops delivering events once the
		// fragment is destroyed.
		EventBus.getDefault().unregister(this);

	}

	/**
	 * Each friendship handler below compares the event's user id with userId and, on a match,
	 * refreshes the add-friend icon from the current friendship state; events about other users
	 * are ignored.
	 */
	public void onEventMainThread(FriendRequestSent event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if (event.requestToUserId == userId) {
			GHUtils.getInstance().addFriendButtonChange(addFriend, userId,
					context);
		}
	}

	/**
	 * Unfriend carries the other user's id in otherUserid; a match refreshes the icon.
	 */
	public void onEventMainThread(Unfriend event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if (event.otherUserid == userId) {
			GHUtils.getInstance().addFriendButtonChange(addFriend, userId,
					context);
		}
	}

	/**
	 * A cancelled request to or from this user updates the icon.
	 */
	public void onEventMainThread(FriendRequestCancelled event) {
		Log.v(TAG, "onEventMainThread FriendRequestCancelled");
		if (event.userId == userId) {
			GHUtils.getInstance().addFriendButtonChange(addFriend, userId,
					context);
		}
	}

	/**
	 * A confirmed request for this user updates the icon.
	 */
	public void onEventMainThread(FriendRequestConfirmed event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if (event.userId == userId) {
			GHUtils.getInstance().addFriendButtonChange(addFriend, userId,
					context);
		}
	}

	/**
	 * A denied request for this user updates the icon.
	 */
	public void onEventMainThread(FriendRequestDenied event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if (event.userId == userId) {
			GHUtils.getInstance().addFriendButtonChange(addFriend, userId,
					context);
		}
	}

	/**
	 * Here the match is on the sender of the incoming request, requestFromUserId.
	 */
	public void onEventMainThread(FriendRequestReceived event) {
		Log.v(TAG, "onEventMainThread FriendRequestReceived");
		if (event.requestFromUserId == userId) {
			GHUtils.getInstance().addFriendButtonChange(addFriend, userId,
					context);
		}
	}

	/**
	 * Shows a value in a scrollable, read-only dialog; the Ok button only closes it.
	 */
	public void showProfileDialog(int title, String previousValue) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(title);

		ScrollView scroll = new ScrollView(getActivity());
		final TextView input = new TextView(getActivity());
		input.setText(previousValue);
		int padding = getResources().getDimensionPixelSize(R.dimen.aboutmepadding);
		
		input.setPadding(padding, padding, padding, padding);
		scroll.addView(input);
		alert.setView(scroll);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.show();
	}

	/**
	 * A reverse-geocoded location for this user replaces whatever location text showProfile set.
	 */
	public void onEventMainThread(ReverseGeocodeResult event) {
		if (userId == event.getUserid())
			location.setText(event.getLocationString());
	}

	/**
	 * Navigation from this profile goes through the parent container when there is one, using
	 * rootViewId; otherwise this fragment replaces into its own R.id.layout_myProfile. The viewId
	 * argument is not used in either branch.
	 */
	@Override
	public void replaceFragment(Fragment fragment, boolean addToBackStack,
			int viewId) {
		if (getParentFragment() != null)
			((BaseContainerFragment) getParentFragment()).replaceFragment(
					fragment, addToBackStack, rootViewId);
		else
			super.replaceFragment(fragment, addToBackStack,
					R.id.layout_myProfile);
	}
}
