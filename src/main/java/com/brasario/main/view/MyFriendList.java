/*
 * Shows the signed-in user's friends as a paged, searchable ListView filled from a local SQLite
 * join. loadFriendsPage reads the next page through support loader id 1 while the local table
 * holds more rows than the list. Once the list has caught up, it asks the server for a page
 * instead, and the FriendsList event starts the next local read. The friends list is both the
 * adapter's data and the paging offset, so callers clear it before reloading from the start.
 * EventBus events, registered from onCreate to onDestroy, update single rows or reload the whole
 * list after friend, unfriend and block actions.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Conversation;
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
import com.brasario.main.model.Friends;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.view.SendHaloDialog.SendHaloDialogType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class MyFriendList extends BaseContainerFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	private static final String TAG = "FriendList";
	/**
	 * Set in onAttach and used by nearly every method here, so it must be assigned before
	 * onCreateView runs.
	 */
	FragmentActivity context;
	View root,container;

	private SQLiteCursorLoader mCursorLoader;
	private SQLiteOpenHelper mDbHelper;
	private LoaderManager mLoadermanager;
	private Bundle extras;
	private ListView friendList;
	ProgressBar historySpinner;
	int userid;
	FriendsArrayAdapter lvAdapter;
	TextView title;
	/**
	 * Offset and end of the next local page, set by loadFriendsPage and read by onCreateLoader,
	 * which turns them into a SQL LIMIT offset,count pair.
	 */
	int startLimit,endLimit;
	ImageView tabIcon;
	private ImageView searchIcon;
	private RelativeLayout searchbar;
	RelativeLayout countParent;
	private EditText typetosearch;
	private ImageView closesearch;
	
	//pagination, listview
	private Handler mHandler = new Handler();
	boolean isRequested = false; 
	/**
	 * The adapter holds this same list reference, so any add, remove or clear here shows on screen
	 * after notifyDataSetChanged.
	 */
	ArrayList<ContactTable> friends = new ArrayList<ContactTable>();
	TextView newFriendRequestCount;
	int totalFriendRequest;
	int totalFriends;
	/**
	 * Both null and empty mean no name filter, because onCreateLoader checks for both.
	 */
	private String searchText;
	private UserProfile mUserProfile;
	
	boolean gettingfriends = false;
	/**
	 * Container id from the arguments, passed on to the parent fragment when a profile view
	 * replaces this one.
	 */
	private int rootViewId;

	// Requests the friends page from the server once, until friends have been loaded
	private Runnable getFriendsPage = new Runnable() {
		@Override
		public void run() {
			if(!isRequested && !ProfilePreferences.getInstance(context).getFriendsLoaded()){
				showHistorySpinner();
				isRequested = true;
				GHUtils.getInstance().getFriendsPage(context);
			}
		}
	};
		
	@Override
	public void onAttach(Activity activity){
		// The host must be a FragmentActivity, because the support loader manager and fragment
		// manager are taken from it; any other host throws ClassCastException here.
		context = (FragmentActivity)activity; 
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
		// Paired with unregister in onDestroy, so events reach this fragment for its whole
		// lifetime, not only while its view exists.
		EventBus.getDefault().register(this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"onCreateView");
		
		// Inflation comes first because setupActionBar and every findViewById below read from
		// root.
		root = inflater.inflate(R.layout.friends_chat, container, false);	  
		setupActionBar();
		GHUtils.getInstance().toDoOnResume(context);
		friendList = (ListView) root.findViewById(R.id.friend_list);
		
		searchIcon = (ImageView)root.findViewById(R.id.searchicon);
		searchIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press","searchMyFriendsList", 0L);
				showEditTextForSearch();
			}
		});
		searchbar = (RelativeLayout)root.findViewById(R.id.searchbar);
		typetosearch = (EditText)root.findViewById(R.id.searchtext);
		closesearch = (ImageView)root.findViewById(R.id.closesearch);
		closesearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press","removeSearchMyFriendsList", 0L);

				if(typetosearch.getText().length() > 0){
					typetosearch.setText("");
				}else{
					hideEditTextForSearch();
				}
			}
		});
		configureSearchBar();
 		// The adapter wraps the fragment's own friends list rather than a copy.
 		lvAdapter = new FriendsArrayAdapter(getActivity().getApplicationContext(),friends);
		friendList.setAdapter(lvAdapter);

		friendList.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			// i is the first visible position and i1 the visible count, so a page loads when the
			// last visible row reaches the final row. With i=10, i1=8 and total=19, 18 >= 18
			// triggers a load. The total != 0 check keeps an empty list from firing, and
			// loadFriendsPage ignores repeats while a load is running.
			final public void onScroll(AbsListView view, int i, int i1, int total) {
				if (total != 0) {
					if (((i + i1) >= (total - 1))) {
						loadFriendsPage();
					}
				}
			}
		});


		friendList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				// The list has no header rows, so the click position indexes friends directly.
				ContactTable contact = friends.get(postion);
				actionOnFriendClick(contact);
			}
		});

		mDbHelper = DatabaseManager.getInstance(context).getHelper();
		context.getActionBar().setLogo( null );
		context.getActionBar().setIcon(R.drawable.emptyicon);
		context.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without arguments, userid and rootViewId stay 0.
		extras = getArguments();
		if(extras != null){
			userid = extras.getInt("userid");
			rootViewId = extras.getInt("rootViewId");
		}
		showLoadingDialog();
		// The loader manager must be set before loadFriendsPage, which calls getLoader on it.
		mLoadermanager = context.getSupportLoaderManager();
		loadFriendsPage();
		return root;
	}

	public void actionOnFriendClick(ContactTable contact){
		// When a stored conversation exists, its ids go in the intent. Otherwise only the userid
		// is passed.
		Conversation conversation = DatabaseManager.getInstance(context).getConversation(contact.userId);
		Intent conversationView = new Intent(context,MessagesView.class);

		if(conversation != null){
			conversationView.putExtra("cid",conversation.getConversation().cId);
			conversationView.putExtra("conversationid",conversation.getConversation().conversationid);
		}
		conversationView.putExtra("userid",contact.userId);
		startActivity(conversationView);
	}

	public void configureSearchBar(){
		typetosearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textview, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search key is consumed. Other actions return false so the editor's
				// default handling still runs.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					searchText = textview.getText().toString();
					// The list is cleared first because onLoadFinished appends to it. An uncleared
					// list would also make loadFriendsPage start at a nonzero offset.
					friends.clear();
					lvAdapter.notifyDataSetChanged();
					loadFriendsPage();
					handled = true;
				}
				return handled;
			}
		});

		typetosearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			// The whole text s decides the filter. An empty text clears searchText and hides the
			// close icon. Each change clears the list and reloads it from offset 0.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				if(s.length() > 0){
					closesearch.setVisibility(View.VISIBLE);
					searchText = s.toString();
				}else{
					closesearch.setVisibility(View.GONE);
					searchText = "";
				}
				// The flag is reset so a new filter starts loading even if an earlier page was
				// still pending.
				gettingfriends = false;
				friends.clear();
				loadFriendsPage();
			}
		});
	}

	public void showEditTextForSearch(){
		title.setVisibility(View.GONE);
		tabIcon.setVisibility(View.VISIBLE);
		searchbar.setVisibility(View.VISIBLE);
		searchIcon.setVisibility(View.INVISIBLE);
		
		InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus moves to the field before the keyboard is toggled, so typed input goes into the
		// search text.
		typetosearch.requestFocus();
		if(keyboard != null){
			keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	public void hideEditTextForSearch(){
		title.setVisibility(View.VISIBLE);
		tabIcon.setVisibility(View.VISIBLE);
		searchbar.setVisibility(View.INVISIBLE);
		searchIcon.setVisibility(View.VISIBLE);
		// The setText below fires onTextChanged, which sets searchText to "" and starts a reload.
		// The clear and loadFriendsPage that follow then do nothing if that load is already
		// running.
		searchText = null;
		
		typetosearch.setText("");
		friends.clear();
		lvAdapter.notifyDataSetChanged();
		loadFriendsPage();
		
		InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(keyboard != null){
			keyboard.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	public void setupActionBar(){
		tabIcon = (ImageView)root.findViewById(R.id.tabicon);
		// The tab icon becomes a back button that hides the keyboard, then defers to the
		// activity's back handling.
		tabIcon.setImageResource(R.drawable.btn_back_thin);
		tabIcon.setBackgroundResource(R.drawable.send_message_back_selector);
		tabIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(keyboard != null){
					keyboard.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				getActivity().onBackPressed();
			}
		});

		title =  (TextView)root.findViewById(R.id.title);
		// This is read again in onCreateView, because setupActionBar runs before that later
		// getArguments call.
		extras = getArguments();
		title.setText(R.string.startConversation);
		root.findViewById(R.id.searchicon).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The gettingfriends flag lets only one page load run at a time. onLoadFinished clears it
	 * after a local page, and the FriendsList event clears it after a server request. A page is
	 * read from the local table while it holds more rows than the list does. Once every local row
	 * is shown, the next page comes from the server instead, until the server has sent them all.
	 */
	public void loadFriendsPage() {
		if(!gettingfriends){
			gettingfriends = true;
			// Example: with 20 friends shown, 45 in the table and a pagination limit of L, the
			// next local page covers offsets 20 to 20+L.
			int totalConversation =(int) DatabaseManager.getInstance(context).getFriendsCount();
			if(friends.size() < totalConversation){
				startLimit = friends.size();
				endLimit = startLimit + GHUtils.historyPaginationLimit;
				// An existing loader is restarted so onCreateLoader builds a query with the new
				// limits. initLoader on an existing id would reuse the old loader and its query.
				if (mLoadermanager.getLoader(1) != null) {
					mLoadermanager.restartLoader(1, null, this);
				}else{
					mLoadermanager.initLoader(1, null, this);
				}
			}else if(!ProfilePreferences.getInstance(context).getFriendsLoaded()){
				getFriensdsPage();
			}else{
				gettingfriends = false;
			}
		}
	}
	
	/**
	 * This sends the server request and leaves gettingfriends set until the FriendsList event
	 * arrives. The offset is the number of friends already loaded.
	 */
	public void getFriensdsPage() {
		String url = getResources().getString(R.string.friends_u);
		// These locals shadow the fields, so the server page offset leaves the local query limits
		// unchanged.
		int startLimit = friends.size();
		int endLimit = startLimit + GHUtils.messagePaginationLimit;
		BrasaRio.getInstance().getMyFriendsPage(url,startLimit,endLimit,context);
	}

	public void setAddFriendSrc(int userId){
		// Rows can be found by user id because getView sets each row view's id to its contact's
		// userId. Off-screen rows are not found and are skipped.
		View row = friendList.findViewById(userId);
		if(row != null){
			GHUtils.getInstance().addFriendButtonChange((ImageView)row.findViewById(R.id.icon1), userId, getActivity().getApplicationContext());
		}
	}

	private ContactTable getFriendListObjectFromCursor(Cursor cursor) {
		ContactTable contact = new ContactTable();
		contact.name = cursor.getString(cursor.getColumnIndex("name"));
		contact.imageHash = cursor.getString(cursor.getColumnIndex("imageHash"));
		contact.userId = cursor.getInt(cursor.getColumnIndex("userid"));
		// The gender column must hold a non-empty string, because charAt(0) throws on empty text
		// and getString may return null.
		contact.gender = cursor.getString(cursor.getColumnIndex("gender")).charAt(0);
		// Any nonzero value counts as true.
		contact.showimage = cursor.getInt(cursor.getColumnIndex("showimage")) > 0 ? true : false;
		return contact;
	}
	
	class FriendsArrayAdapter extends ArrayAdapter<ContactTable> {
		private LayoutInflater mInflater;
		/**
		 * This is the same list object as the fragment's friends field, so both see the same
		 * contents.
		 */
		private ArrayList<ContactTable> friends;
		Typeface lato;

		public FriendsArrayAdapter(Context c,ArrayList<ContactTable> friendsList) {
			super(c,R.layout.friends_list_item,friendsList);
			mInflater = (LayoutInflater) c.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			friends = friendsList;
			lato = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
		}

		@Override
		public int getCount(){return friends.size();}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A holder is built only for a newly inflated row. Recycled rows reuse the holder kept
			// in their tag.
			if (v == null) {
				v = mInflater.inflate(R.layout.friends_list_item, friendList, false);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.friends_name);
				holder.fNameInit = (TextView) v.findViewById(R.id.friends_name_init);
				holder.image = (ImageView) v.findViewById(R.id.friends_image);
				holder.initRl = v.findViewById(R.id.friends_name_initrl);
				v.setTag(holder);
			}
			// Both icons are hidden on every bind, so a recycled row does not keep icons set for
			// another user.
			v.findViewById(R.id.icon1).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.icon2).setVisibility(View.INVISIBLE);
			final ContactTable contact = friends.get(position);
			holder = (ViewHolder) v.getTag();
			addContactInfo(holder,contact);
			
			int id = contact.userId;
			// Setting the row id to the userId is what lets setAddFriendSrc and the BlockedUser
			// handler find a row with findViewById.
			v.setId(id);
			return v;
		}

		public void addContactInfo(final ViewHolder holder,final ContactTable contact){
			holder.name.setText(contact.name);
			// Only null is guarded here, so a non-null name must be non-empty or charAt(0) throws.
			if(contact.name != null){
				char fi = contact.name.toUpperCase(Locale.getDefault()).charAt(0);
				holder.fNameInit.setText(String.valueOf(fi));
			}
			
			// The color index is the last decimal digit of the id, for example 1234 gives 4, so
			// non-negative ids always pick from slots 0 to 9.
			int index = contact.userId%10;
			holder.initRl.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			// The initials are shown on every bind and hidden only when the image finishes
			// loading. A failed or cancelled load leaves the initials visible.
			holder.initRl.setVisibility(View.VISIBLE);

			if(contact.showimage){
				String uri = BrasaRio.getInstance().getImageUriForThumbnail(contact.imageHash);
				Log.v(TAG,"uri: " + uri);
				if(uri != null){
					holder.image.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(uri, holder.image, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {}
						@Override
						public void onLoadingFailed(String imageUri, View view,FailReason failReason){}
						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
							holder.initRl.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {}
					});
				}else{
					holder.image.setVisibility(View.INVISIBLE);
				}
			}else{
				holder.image.setVisibility(View.INVISIBLE);	
			}
			
			// Tapping either the initials or the photo opens the same profile.
			holder.initRl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoProfileView(contact.userId);
				}
			});
			
			holder.image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoProfileView(contact.userId);
				}
			});
			
		}
		
		class ViewHolder {
			public TextView name, fNameInit;
			public ImageView image;
			public View initRl;
		}
		
	}
  
	public void gotoProfileView(int userId) {
		Bundle args = new Bundle();
		args.putInt("userid", userId);
		args.putInt("rootViewId", rootViewId );
		// Tapping your own entry switches to your own profile tab through an event, instead of
		// pushing a ProfileView.
		if(userId == GHUtils.Me){
			MoveToTab event = new MoveToTab();
			event.whichClass = MyProfileView.class;
			EventBus.getDefault().post(event);
		}else{
			Fragment profileView = Fragment.instantiate(context, ProfileView.class.getName(), args);
			replaceFragment(profileView, true, rootViewId);
		}
	}
	
	void showHaloDialogForUser(final ContactTable contact){
		SendHaloDialog sendHaloDialog = new SendHaloDialog();
		// An existing friend record opens the message screen directly. Otherwise a send dialog is
		// built for the contact.
		Friends friend = DatabaseManager.getInstance(context).isFriend(contact.userId);
		if(friend != null){
			
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"messageviewfromprofile", 0L);

			Intent conversationView = new Intent(context,MessagesView.class);
			conversationView.putExtra("friendid",friend.friendid);
			conversationView.putExtra("userid",contact.userId);
			startActivity(conversationView);
		}else{
			populateProfileFromContact(contact);
			if(mUserProfile != null){
				// The contact is turned into a profile and back again. The first name holds the
				// whole name and the last name is empty, so a name of "Ana" becomes "Ana " with a
				// trailing space.
				contact.imageHash = mUserProfile.getImageHash();
				contact.gender = (mUserProfile.getGender().equalsIgnoreCase(getString(R.string.female))) ? 'f' : 'm'; 
				contact.name = mUserProfile.getFirstName() + " " + mUserProfile.getLastName();
			}
			FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
			if(!sendHaloDialog.isAdded()){
				sendHaloDialog.setType(SendHaloDialogType.sendhalotouser);
				sendHaloDialog.setUser(contact);
				ft.add(sendHaloDialog, "sendHaloDialog").commit();
				// This runs the commit at once, so the dialog is attached before this method
				// returns.
				getFragmentManager().executePendingTransactions();
			}
		}
	}
	
	void populateProfileFromContact(ContactTable contact){
		if(contact != null){
			mUserProfile = new UserProfile();
			mUserProfile.setGender(""+contact.gender, getString(R.string.male), getString(R.string.female));
			mUserProfile.setFirstName(contact.name);
			mUserProfile.setLastName("");
			mUserProfile.setImageHash(contact.imageHash);
		}
	}
	
	@Override
	public void replaceFragment(Fragment fragment, boolean addToBackStack,int viewId) {
		((BaseContainerFragment)getParentFragment()).replaceFragment(fragment
				,addToBackStack,rootViewId);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader");
		// SQLite's LIMIT offset,count takes a count, not an end. For example, start 20 and end 40
		// give "LIMIT 20,20".
		int range = endLimit - startLimit;
		String sql;
		String[] selectionArgs = null;
		if(searchText != null && searchText.length() != 0){
			// The query joins friends to contacts, drops blocked and masterBlocked contacts, and
			// sorts by name without regard to case. The fixed order is what keeps successive
			// offset pages from overlapping.
			sql = "SELECT fr.userid,cT.* FROM Friends fr,ContactTable cT "
					+ "WHERE cT.userId = fr.userid AND ct.blocked = 0 AND ct.masterBlocked = 0 AND cT.name LIKE ? AND fr.friend = 1 "
					+" ORDER BY cT.name COLLATE NOCASE ASC LIMIT "+startLimit+"," + range +";";
			// The search text is bound as a parameter rather than concatenated, and wrapped in %
			// so it matches anywhere in the name.
			selectionArgs = new String[]{"%" + searchText + "%"};
		}else{
			sql = "SELECT fr.userid,cT.* FROM Friends fr,ContactTable cT "
					+ "WHERE cT.userId = fr.userid AND ct.blocked = 0 AND ct.masterBlocked = 0 AND fr.friend = 1 "
					+" ORDER BY cT.name COLLATE NOCASE ASC LIMIT "+startLimit+"," + range +";";
		}

		// Creates a new loader after the initLoader () call
		mCursorLoader = new SQLiteCursorLoader(context,mDbHelper,sql,selectionArgs);
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursor, Cursor data) {
		Log.v(TAG,"onLoadFinished");

		
		// Each batch is appended to friends, so a caller that wants a fresh list must clear
		// friends first. The loader owns the cursor and closes it.
		if (data != null && friendList != null) {
			// The loop runs getCount times, advancing the cursor after each row is copied into a
			// new ContactTable.
			if(data.moveToFirst()) {
				for(int i = 0 ; i<data.getCount();i++){
					ContactTable friend = getFriendListObjectFromCursor(data);
					friends.add(friend);
					data.moveToNext();
				}
			}
		}
		// These steps run even when the cursor is null, so the flag is always released and the
		// empty view always updated.
		lvAdapter.notifyDataSetChanged();
		showNoFriendsView();
		gettingfriends = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
	}
	
	public void onEventMainThread(FriendRequestSent event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		// Only the add-friend icon of the matching row changes, and only if that row is on screen.
		setAddFriendSrc(event.requestToUserId);
	}
	
	public void onEventMainThread(Unfriend event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		// An unfriend changes who belongs in the list, so the list is emptied and reloaded from
		// offset 0.
		friends.clear();
		lvAdapter.notifyDataSetChanged();
		loadFriendsPage();

	}
	
	public void onEventMainThread(FriendRequestCancelled event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc(event.userId);
	}
	
	public void onEventMainThread(FriendRequestConfirmed event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		friends.clear();
		lvAdapter.notifyDataSetChanged();
		loadFriendsPage();
	}
	
	public void onEventMainThread(FriendRequestDenied event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc(event.userId);
	}
	
	public void onEventMainThread(FriendsList event){
		Log.v(TAG, "onEventMainThread ProfileUpdated");
		// Clearing the flag lets the reload below start. The local count then decides whether the
		// next page comes from the table or from the server again.
		gettingfriends = false;
		hideLoadingDialog();
		// A failed response, or one for another user, only releases the flag.
		if(event.success && event.userid == BrasaRio.getInstance().getCurrentUser().getUserId()){
			loadFriendsPage();
		}else{
			gettingfriends = false;
		}
	}
	
	/**
	 * Returns the measured height of the first visible row, or 0 when the list has no children.
	 */
	public int getHeightForView(){
		int height = 0;
		View view = friendList.getChildAt(0);
		if(view != null){
			height = view.getMeasuredHeight();
		}
		return height; 
	}
	
	private void showHistorySpinner(){
		// The spinner view is looked up once and cached.
		if(historySpinner == null){
			historySpinner = (ProgressBar) root.findViewById(R.id.historySpinner);
		}
		// One turn about the view's center every 700 ms, repeating until hideHistorySpinner clears
		// the animation.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f); 
		anim.setInterpolator(new LinearInterpolator()); 
		anim.setRepeatCount(Animation.INFINITE); 
		anim.setDuration(700);
		historySpinner.setAnimation(anim);
		historySpinner.setVisibility(View.VISIBLE);
	}
	
	private void hideHistorySpinner(){
		if(historySpinner != null){
			historySpinner.setVisibility(View.GONE);
			historySpinner.setAnimation(null);
		}
	}
	public void showLoadingDialog(){
	}

	public void setFriendRequestCount(){
		int count = DatabaseManager.getInstance(context).getFriendRequestCount();
		if(count > 0 ){
			// More than 10 shows "+10", 1 to 10 shows the count padded with spaces (10 gives " 10
			// "), and 0 hides the badge's parent.
			if(count > 10){
				newFriendRequestCount.setText("+10");
			}else{
				newFriendRequestCount.setText(" "+String.valueOf(count)+" ");
			}
		}else{
			countParent.setVisibility(View.INVISIBLE);
		}
	}
	public void hideLoadingDialog(){
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The home item is consumed without taking any action.
		case android.R.id.home:
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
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
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(BlockedUser event){
		Log.v(TAG, "onEventMainThread BlockedUser");
		// Each blocked id is matched to a row through the view id set in getView. The matching
		// contact is then removed from the shared list.
		if(event.blockedIds != null){
			for(int i = 0;i < event.blockedIds.size();i++){
				// This local shadows the userid field.
				int userid = event.blockedIds.get(i);
				View view = friendList.findViewById(userid);
				if(view != null){
					// a ListView takes no removeView, so the row's contact leaves the adapter's list
					friends.remove(friendList.getItemAtPosition(friendList.getPositionForView(view)));
					lvAdapter.notifyDataSetChanged();
				}
			}
		}
		showNoFriendsView();
	}
	  
	public void showNoFriendsView(){
		RelativeLayout rl = (RelativeLayout) root.findViewById(R.id.no_friend_list);
		TextView nofriends = (TextView) root.findViewById(R.id.no_friend_list_text);
		nofriends.setText(R.string.nofriends);
		// The empty state shows only after all friends are marked loaded, so it does not appear
		// while the first server fetch is still running.
		if(ProfilePreferences.getInstance(context).getFriendsLoaded() && friends.size() <=0 ){
			rl.setVisibility(View.VISIBLE);
			rl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
						// Tapping the empty state switches to the HaloFeedView tab through an
						// event.
						showHaloFeedView();
				}
			});
		}else{
			rl.setVisibility(View.GONE);
		}
	}
	
	public void showHaloFeedView(){
		MoveToTab event = new MoveToTab();
		event.whichClass = HaloFeedView.class;
		EventBus.getDefault().post(event);
	}
	
}
