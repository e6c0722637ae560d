/*
 * Shows one user's friends as rows appended to a vertical LinearLayout inside a ScrollView,
 * loading them a page at a time. loadFriends picks the source. For the signed-in user, pages come
 * from a local SQLite join through a cursor loader, and onLoadFinished appends the rows; a
 * one-time remote fetch is started if friends are not yet marked loaded. For any other user,
 * getFriendsPage sends a paged remote request, and the FriendsList event handler appends the
 * reply. Scrolling to the bottom calls loadFriends again. Each row's view id is its user id, which
 * lets the event handlers find, refresh or remove a single row.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.FriendsList;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.event.Unfriend;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.Friends;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends BaseContainerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	FragmentActivity context;
	/**
	 * Both default to 0 when the fragment has no arguments; userid decides in loadFriends whether
	 * paging is local or remote.
	 */
	int userid = 0, rootViewId;
	View root;
	private static final String TAG = "FriendList";
	private LoaderManager mLoadermanager;
	private SQLiteCursorLoader mCursorLoader;
	private SQLiteOpenHelper mDbHelper;
	private LinearLayout friendList;
	private Handler mHandler = new Handler();
	/**
	 * Limits the remote fetch of the signed-in user's own friends to one request per fragment
	 * instance.
	 */
	boolean isRequested = false;
	private UserProfile mUserProfile;
	int totalFriends;
	View container;
	private Bundle extras;
	/**
	 * Guards against overlapping remote page requests: getFriendsPage sets it, and the FriendsList
	 * handler clears it.
	 */
	boolean gettingfriends = false;
	/**
	 * Counts every entry received from remote pages, including those skipped as non-friends, and
	 * serves as the start offset of the next remote page.
	 */
	private int fetchedFriends = 0;
	int totalFriendRequest;
	TextView newFriendRequestCount;
	RelativeLayout countParent;
	ProgressBar historySpinner;
	ScrollView friends_scroll;

	@Override
	public void onAttach(Activity activity) {
		context = (FragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/FriendList");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreateView");
		root = inflater.inflate(R.layout.friend_list, container, false);
		setupActionBar();
		GHUtils.getInstance().toDoOnResume(context);
		friendList = (LinearLayout) root.findViewById(R.id.friend_list);
		friends_scroll = (ScrollView) root.findViewById(R.id.friends_scroll);

		// Load the next page once the list has been scrolled to its bottom
		friends_scroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE: {
					// Fires only when the content height exactly equals scroll offset plus
					// viewport height, i.e. scrolled exactly to the bottom; for example, 2000 =
					// 1200 + 800.
					if (friendList.getMeasuredHeight() == (friends_scroll.getScrollY()+friends_scroll.getHeight())) {
						Log.v(TAG," loadFriends");	
						loadFriends();
					}
				}
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed so the ScrollView still scrolls
				// normally.
				return false;
			}
		});

		mDbHelper = DatabaseManager.getInstance(context).getHelper();
		context.getActionBar().setLogo(null);
		context.getActionBar().setIcon(R.drawable.emptyicon);
		context.getActionBar().setDisplayHomeAsUpEnabled(true);
		// userid must be read before loadFriends runs below, since it chooses between local and
		// remote loading.
		extras = getArguments();
		if (extras != null) {
			userid = extras.getInt("userid");
			rootViewId = extras.getInt("rootViewId");
		}
		showLoadingDialog();
		// Uses the activity's loader manager, so loader id 1 is looked up at activity level rather
		// than per fragment.
		mLoadermanager = context.getSupportLoaderManager();
		totalFriends = GHUtils.friendsPaginationLimit;
		// A new view starts with an empty list, so remote paging restarts at offset 0.
		fetchedFriends = 0;
		loadFriends();
		return root;
	}

	public void setupActionBar() {
		ImageView icon = (ImageView) root.findViewById(R.id.tabicon);
		icon.setImageResource(R.drawable.btn_back_thin);
		icon.setBackgroundResource(R.drawable.send_message_back_selector);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();
			}
		});
		TextView title = (TextView) root.findViewById(R.id.title);
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();
			}
		});
		extras = getArguments();
		if (extras != null) {
			String name = extras.getString("name");
			// The header reads as the "name" argument followed by the possessive and the friends
			// label.
			title.setText(name + "'s " + getString(R.string.friends));
			title.setTextColor(getResources().getColor(
					R.color.friendslisttitle));
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		}
		root.findViewById(R.id.searchicon).setVisibility(View.GONE);

	}

	/**
	 * Finds the row by user id, since each FriendListItem sets its id to its contact's user id;
	 * users without a row on screen are ignored.
	 */
	public void setAddFriendSrc(int userId) {
		View item = friendList.findViewById(userId);
		if (item == null)
			return;
		GHUtils.getInstance().addFriendButtonChange(
				(ImageView) item.findViewById(
						R.id.icon1), userId, getActivity()
						.getApplicationContext());
	}

	/**
	 * Each friend-relationship event refreshes the add-friend button of that user's row only.
	 */
	public void onEventMainThread(FriendRequestSent event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc(event.requestToUserId);
	}

	public void onEventMainThread(Unfriend event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc(event.otherUserid);
	}

	public void onEventMainThread(FriendRequestCancelled event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc(event.userId);
	}

	public void onEventMainThread(FriendRequestConfirmed event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc(event.userId);
	}

	public void onEventMainThread(FriendRequestDenied event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc(event.userId);
	}

	/**
	 * Pages for other users are ignored, and a failed request adds no rows. gettingfriends is
	 * cleared when a non-empty page arrives or a request fails. After an empty page,
	 * getFriendsPage sends no further requests.
	 */
	public void onEventMainThread(FriendsList event) {
		Log.v(TAG, "onEventMainThread ProfileUpdated");
		hideLoadingDialog();
		if (event.success && (event.userid == userid)) {
			JSONArray friendsList = event.friends;
			for (int i = 0; i < friendsList.length(); i++) {
				try {
					JSONObject friendJ = friendsList.getJSONObject(i);
					// Only entries flagged isfriend get a row; the rest still count toward
					// fetchedFriends below.
					if(friendJ.getBoolean("isfriend"))
					{
					ContactTable contact = BrasaRio.getInstance()
							.getContactFromJSON(friendJ);
					FriendListItem listitem = new FriendListItem(context,
							contact);
					friendList.addView(listitem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Advances by the page length, not by rows added: a page of 20 with 3 non-friends adds
			// 17 rows, and the next request still starts 20 further on.
			fetchedFriends += friendsList.length();
			if (friendsList.length() > 0)
				gettingfriends = false;
		} else if (!event.success)
			gettingfriends = false;
		return;
	}


	/**
	 * Returns the measured height of the first row, or 0 when the list has no rows.
	 */
	public int getHeightForView() {
		int height = 0;
		View view = friendList.getChildAt(0);
		if (view != null)
			height = view.getMeasuredHeight();
		return height;
	}

	private void showHistorySpinner() {
		if (historySpinner == null) {
			historySpinner = (ProgressBar) root
					.findViewById(R.id.historySpinner);
		}
		final RotateAnimation anim = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);
		historySpinner.setAnimation(anim);
		historySpinner.setVisibility(View.VISIBLE);
	}

	private void hideHistorySpinner() {
		if (historySpinner != null) {
			historySpinner.setVisibility(View.GONE);
			historySpinner.setAnimation(null);
		}
	}

	public void showLoadingDialog() {
	}
	public void setFriendRequestCount()
	{
		final int count = DatabaseManager.getInstance(context).getFriendRequestCount();
		if (count > 0) {
			// Counts above 10 are capped, so 12 shows "+10", while 4 shows " 4 " padded with
			// spaces; zero or less hides the badge container.
			if (count > 10) {
				newFriendRequestCount.setText("+10");
			} else {
				newFriendRequestCount.setText(" " + String.valueOf(count)+" ");
			}
		} else {
			countParent.setVisibility(View.INVISIBLE);
		}
	}

	public void hideLoadingDialog() {
	}

	/**
	 * The home item is reported as handled without doing anything here; all other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doRet = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			break;
		default:
			doRet = super.onOptionsItemSelected(item);
			break;
		}

		return doRet;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		GHUtils.getInstance().toDoOnStop(context);

	}

	@Override
	public void onResume() {
		super.onResume();

		GHUtils.getInstance().toDoOnResume(context);

		Log.i(TAG, "onResume ");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so events keep arriving for as long as the
		// fragment exists, even while its view is hidden.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Removes the row of each blocked user that is on screen, then rechecks whether the empty
	 * placeholder should show.
	 */
	public void onEventMainThread(BlockedUser event) {
		Log.v(TAG, "onEventMainThread BlockedUser");
		if (event.blockedIds != null) {
			for (int i = 0; i < event.blockedIds.size(); i++) {
				int userid = event.blockedIds.get(i);
				View view = friendList.findViewById(userid);
				if (view != null)
					friendList.removeView(view);
			}
		}
		showNoFriendsView();
	}

	/**
	 * The placeholder shows only when friends are marked loaded and no rows remain; tapping it
	 * switches to the feed tab.
	 */
	public void showNoFriendsView() {
		RelativeLayout rl = (RelativeLayout) root
				.findViewById(R.id.no_friend_list);
		if (ProfilePreferences.getInstance(context).getFriendsLoaded()
				&& friendList.getChildCount() <= 0) {

			rl.setVisibility(View.VISIBLE);
			rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showHaloFeedView();
				}
			});
		} else
			rl.setVisibility(View.GONE);

	}

	public void showHaloFeedView() {
		MoveToTab event = new MoveToTab();
		event.whichClass = HaloFeedView.class;
		EventBus.getDefault().post(event);
	}

	/**
	 * The signed-in user's own id switches to the own-profile tab, which leaves args unused; any
	 * other id opens a ProfileView in rootViewId, added to the back stack.
	 */
	public void gotoProfileView(int userId) {
		Bundle args = new Bundle();
		args.putInt("userid", userId);
		args.putInt("rootViewId", rootViewId);
		if (userId == GHUtils.Me) {
			MoveToTab event = new MoveToTab();
			event.whichClass = MyProfileView.class;
			EventBus.getDefault().post(event);
		} else {
			Fragment profileView = Fragment.instantiate(context,
					ProfileView.class.getName(), args);
			replaceFragment(profileView, true, rootViewId);
		}
	}

	/**
	 * Stores the contact locally if it is missing, then opens MessagesView with extras that depend
	 * on what already exists for this user.
	 */
	void showHaloDialogForUser(ContactTable contact) {
		EasyTracker.getTracker().sendEvent("ui_action",
				"button_press", "messageviewfromFrirndList", 0L);
		ContactTable ct = DatabaseManager.getInstance(getActivity())
				.getContactFromId(contact.userId);
		// An existing local record is left as it is; only a missing one is created from the row's
		// data.
		if (ct == null) {
			DatabaseManager.getInstance(getActivity()).createOrUpdateContact(
					contact.userId, contact.name, contact.imageHash,
					contact.blocked, contact.masterBlocked, contact.showimage,
					contact.gender, contact.friendscount);
		}

		final Intent intent = new Intent(context, MessagesView.class);
		ConversationTable conversationtable = DatabaseManager.getInstance(
				(getActivity()).getApplicationContext()).getConversationTableFromUserId(
				contact.userId);
		final Friends friend = DatabaseManager.getInstance(context)
				.isFriend(contact.userId);

		// friendid is passed for friends; otherwise a nonzero haloId taken from an existing
		// conversation is passed.
		if (friend != null) {
			intent.putExtra("friendid", friend.friendid);
		} else if (conversationtable != null) {
			int haloId = DatabaseManager.getInstance(
					getActivity().getApplicationContext()).getHaloIdFromMessages(
					conversationtable.cId, contact.userId);
			if (haloId != 0)
				intent.putExtra("haloId", haloId);
		}
		// conversationid is added whenever a conversation exists, regardless of the branch taken
		// above.
		if (conversationtable != null) {
			intent.putExtra("conversationid",
					conversationtable.conversationid);
		}
		intent.putExtra("userid", contact.userId);
		startActivity(intent);
	}

	/**
	 * A null contact leaves mUserProfile unchanged; the gender char is turned into a string by
	 * concatenating it with "".
	 */
	void populateProfileFromContact(ContactTable contact) {
		if (contact != null) {
			mUserProfile = new UserProfile();
			mUserProfile.setGender(contact.gender + "", getString(R.string.male),
					getString(R.string.female));
			mUserProfile.setFirstName(contact.name);
			mUserProfile.setLastName("");
			mUserProfile.setImageHash(contact.imageHash);
		}
	}

	/**
	 * One friend row wrapping an inflated friends_list_item view; as an inner class it calls the
	 * fragment's navigation and messaging methods.
	 */
	public class FriendListItem extends RelativeLayout {
		private LayoutInflater mInflater;
		ContactTable contact;
		private View view;
		private static final String TAG = "FriendListItem";

		public FriendListItem(final Context context, ContactTable friendInfo) {
			super(context);
			// With a null contact the row is left empty and gets no id, so the id lookups
			// elsewhere never match it.
			if (context == null || friendInfo == null)
				return;

			this.contact = friendInfo;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			populateItemView();
			int id = contact.userId;
			// The user id becomes the view id, which setAddFriendSrc and the BlockedUser handler
			// rely on.
			setId(id);
			addView(view);
		}

		private void populateItemView() {

			view = mInflater.inflate(R.layout.friends_list_item, null, false);
			GHUtils.getInstance().setViewBackgroundWithoutResettingPadding(
					view, R.drawable.friends_chat_item_back);
			addContactInfo();
			ImageView addFriend = (ImageView) view.findViewById(R.id.icon1);
			GHUtils.getInstance().addFriendButtonChange(addFriend,
					contact.userId, getContext());
			addFriend.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					EasyTracker.getTracker().sendEvent("ui_action",
							"button_press", "addFriendFriendList", 0L);
					GHUtils.getInstance().showAddFriendPopUp(context, contact);
				}
			});
			ImageView compose = (ImageView) view.findViewById(R.id.icon2);
			compose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					EasyTracker.getTracker().sendEvent("ui_action",
							"button_press", "sendMessageFriendList", 0L);
					showHaloDialogForUser(contact);
				}
			});
			// The signed-in user's own row hides both buttons with INVISIBLE, so they keep their
			// space and the layout stays aligned.
			if (contact.userId != GHUtils.Me) {
				compose.setVisibility(View.VISIBLE);
				addFriend.setVisibility(View.VISIBLE);
			} else {
				compose.setVisibility(View.INVISIBLE);
				addFriend.setVisibility(View.INVISIBLE);
			}
		}

		public void addContactInfo() {
			TextView name = (TextView) view.findViewById(R.id.friends_name);
			ImageView image = (ImageView) view.findViewById(R.id.friends_image);
			name.setText(contact.name);
			TextView fNameInit = (TextView) view
					.findViewById(R.id.friends_name_init);
			char fi;
			if (contact.name != null) {
				fi = contact.name.toUpperCase(Locale.getDefault()).charAt(0);
				fNameInit.setText(String.valueOf(fi));
			}
			// Picks one of ten background colours from the last digit of the user id; for example,
			// user 1234 gets index 4.
			final int index = contact.userId % 10;
			final View initRl = view.findViewById(R.id.friends_name_initrl);
			initRl.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			// The initial badge stays visible until a thumbnail finishes loading, and a failed or
			// cancelled load leaves it showing.
			initRl.setVisibility(View.VISIBLE);
			if (contact.showimage) {
				String uri = BrasaRio.getInstance().getImageUriForThumbnail(
						contact.imageHash);
				Log.v(TAG, "uri: " + uri);
				if (uri != null) {
					ImageLoader.getInstance().displayImage(uri, image,
														   new ImageLoadingListener() {
														   	@Override
															   public void onLoadingStarted(
																	   String imageUri, View view) {
													   	}

														   @Override
														   public void onLoadingFailed(
																   String imageUri,
																   View view,
																   FailReason failReason) {
													   	}

														   @Override
														   public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
															   initRl.setVisibility(View.INVISIBLE);
														   }

														   @Override
														   public void onLoadingCancelled(
																   String imageUri,
																   View view) {
														   }
													   });
				}
			}

			// Both the badge and the image open the contact's profile.
			initRl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					gotoProfileView(contact.userId);
				}
			});
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					gotoProfileView(contact.userId);
				}
			});
		}

		public ContactTable getContact() {
			return contact;
		}
	}

	/**
	 * Ignores viewId and always passes rootViewId; the parent fragment must be a
	 * BaseContainerFragment or the cast throws.
	 */
	@Override
	public void replaceFragment(Fragment fragment, boolean addToBackStack,
			int viewId) {
		((BaseContainerFragment) getParentFragment()).replaceFragment(fragment,
				addToBackStack,rootViewId);
	}

	/**
	 * Builds one page of the signed-in user's non-blocked friends, ordered by name; b must carry
	 * "start", which loadFriends supplies.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle b) {
		String query;
		int start = b.getInt("start");
		// SQLite's LIMIT offset, count form: a start of 20 with a limit of 20 returns the 21st to
		// 40th friends.
		query = "SELECT ContactTable.* FROM Friends INNER JOIN ContactTable USING(userid) where blocked = 0 AND masterBlocked = 0 AND friend = 1 ORDER BY  name LIMIT "
				+ start + ", " + GHUtils.friendsPaginationLimit;
		mCursorLoader = new SQLiteCursorLoader(getActivity(), mDbHelper, query,
				null);
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Rows are appended after the existing ones. The cursor stays owned by the loader.
		if (cursor != null) {
			// An empty cursor makes moveToFirst return false, so nothing is added.
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					ContactTable contact = createContactFromCursor(cursor);
					FriendListItem listitem = new FriendListItem(context,
							contact);
					friendList.addView(listitem);
					cursor.moveToNext();
				}
			}
		}
	}

	/**
	 * Copies one cursor row into a ContactTable; blocked and showimage become true for any value
	 * above 0, and gender keeps only the first character.
	 */
	private ContactTable createContactFromCursor(Cursor cursor) {
		ContactTable ct = new ContactTable();
		ct.userId = cursor.getInt(cursor.getColumnIndex("userId"));
		ct.name = cursor.getString(cursor.getColumnIndex("name"));
		ct.imageHash = cursor.getString(cursor.getColumnIndex("imageHash"));
		ct.blocked = cursor.getInt(cursor.getColumnIndex("blocked")) > 0 ? true
				: false;
		ct.showimage = cursor.getInt(cursor.getColumnIndex("showimage")) > 0 ? true
				: false;
		ct.gender = cursor.getString(cursor.getColumnIndex("gender")).charAt(0);
		ct.friendscount = cursor.getInt(cursor.getColumnIndex("friendscount"));
		return ct;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * The next page starts after the entries already received and spans friendsPaginationLimit. The flag is
	 * set before the request so repeated scroll calls do not duplicate it.
	 */
	private Runnable getFriendsPage = new Runnable() {

		@Override
		public void run() {
			if (!gettingfriends) {
				gettingfriends = true;
				String url = getResources().getString(R.string.friends_u);
				int startLimit = fetchedFriends;
				// The server call takes an end index rather than a count: fetchedFriends 40 with a
				// limit of 20 requests 40 to 60.
				int endLimit = startLimit + GHUtils.friendsPaginationLimit;
				BrasaRio.getInstance().getFriendsPage(url, startLimit,
						endLimit, userid, context);
			}
		}
	};

	/**
	 * Pages by the number of rows already shown for the signed-in user, and through the remote
	 * runnable for anyone else.
	 */
	void loadFriends() {
		if (userid == BrasaRio.getInstance().getCurrentUser()
				.getUserId()) {
			if (ProfilePreferences.getInstance(context).getFriendsLoaded()) {
				long myFriends = DatabaseManager.getInstance(context)
						.getFriendsCount();
				int friendsInScrollView = friendList.getChildCount();
				// For example, 20 rows shown out of 45 local friends queries the next page
				// starting at 20; once all are shown, nothing is loaded.
				if (friendsInScrollView < myFriends) {
					Bundle b = new Bundle();
					b.putInt("start", friendsInScrollView);
					// restartLoader is needed because initLoader on an existing id would keep the
					// old loader and its old start offset.
					if ( mLoadermanager.getLoader(1) != null) {
						mLoadermanager.restartLoader(1, b, this);
					} else
						mLoadermanager.initLoader(1, b, this);
				}
			}
			// Runs after the local check, so the one remote fetch starts only while friends are
			// not yet marked loaded.
			if (!isRequested && !ProfilePreferences.getInstance(context).getFriendsLoaded()) {
				isRequested = true;
				GHUtils.getInstance().getFriendsPage(context);
			}
		} else 
			mHandler.post(getFriendsPage);
		
	}
}
