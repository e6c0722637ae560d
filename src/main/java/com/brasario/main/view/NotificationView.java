/*
 * Shows the user's notifications in a fragment. A loader runs a SQL join of notification rows with
 * their senders' contact rows. The inner cursor adapter draws each row with the sender's initial
 * or thumbnail, a relative time and a styled message, plus accept and deny buttons for pending
 * friend requests. List clicks and every EventBus event handled on the main thread reload through
 * loadNotifications. Row views carry the notification id, type and request parameters as view tags
 * set in bindView, and click handlers read those tags to open a halo, a photo gallery or a
 * profile. The EventBus registration made in onCreate is undone in onDestroy, and onCreateView
 * must set the database helper and loader manager before any reload.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SearchViewCompat;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.event.NewNotification;
import com.brasario.main.event.NotificationsUpdated;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.NotificationTable;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;

public class NotificationView extends BaseContainerFragment implements LoaderManager.LoaderCallbacks<Cursor>, ChatStateListener {

	private static final String TAG = "NotificationView";
	/**
	 * Shared database helper from DatabaseManager, set in onCreateView and handed to every cursor
	 * loader this fragment builds.
	 */
	private SQLiteOpenHelper mDbHelper;
	/**
	 * Most recent loader returned by onCreateLoader; the LoaderManager, not this field, decides
	 * when it runs and when its cursor is released.
	 */
	private SQLiteCursorLoader mCursorLoader;

	private LinearLayout rootLayout;

	Button sendReply;
	EditText replyText;
	ProgressBar historySpinner;
	View parent;
	/**
	 * Application context, taken in onAttach and again in onCreateView, used for database access,
	 * image loading and building intents.
	 */
	Context context;
	boolean moveToEnd;
	private ListView lvReplyList;
	private MessagesViewAdapter lvAdapter;
	/**
	 * Row offset for the paged query; onCreateLoader reads it each time it builds the SQL, so a
	 * new value only takes effect after loadNotifications restarts the loader.
	 */
	int startLimit;
	ImageView share;
	/**
	 * Set in onCreateView; loadNotifications needs it, so onCreateView must run before the first
	 * reload.
	 */
	private LoaderManager mLoadermanager;

	boolean reply_edit=false;
	String mCurFilter;
	SearchViewCompat.OnQueryTextListenerCompat mOnQueryTextListenerCompat;

	boolean fromDb=false;

	private Handler mHandler = new Handler();

	@Override
	public void onStart() {
		super.onStart();
		// Reports this screen to Google Analytics each time the fragment starts.
		EasyTracker.getTracker().sendView("/NotificationView");
	}

	public void onResume()
	{
		super.onResume();
		GHUtils.getInstance().toDoOnResume(context);
		// Clears the posted system notifications for general events and friend requests while this
		// list is on screen.
		GHUtils.getInstance().cancelNotification(GHUtils.NOTIFICATION_GROUP.GENERAL_NOTIFICATIONS,getActivity());
		GHUtils.getInstance().cancelNotification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS,getActivity());
	}

	public void onPause()
	{
		super.onPause();
	} 

	public void onStop()
	{
		super.onStop();
	}

	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; once unregistered, the onEventMainThread
		// handlers below stop receiving events.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers this on the main thread for each NewNotification, so the loader can be
	 * restarted directly from here.
	 */
	public void onEventMainThread(NewNotification event)
	{
		loadNotifications();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = ((Context)activity).getApplicationContext();
	}

	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Hiding the tab deletes NEW_FRIEND notifications from the database, while showing it
		// again calls the no-argument updateNotificationRead.
		if(hidden)
			DatabaseManager.getInstance(context).deleteNotification(GHUtils.NOTIFICATION_TYPE.NEW_FRIEND);
		else
			DatabaseManager.getInstance(context).updateNotificationRead();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered in onCreate, so events arrive for the fragment's whole lifetime until
		// onDestroy, including while its view is hidden.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity().getApplicationContext();
		// The helper is fetched before the first loadNotifications call below, because
		// onCreateLoader passes it to the SQLiteCursorLoader.
		mDbHelper = DatabaseManager.getInstance(context).getHelper();
		parent =  inflater.inflate(R.layout.notification, container, false);

		TextView title=(TextView)parent.findViewById(R.id.title);
		// The font is created from assets on every view creation and applied in bold to the header
		// title.
		Typeface raleWay = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Raleway-Regular.ttf");  
		title.setTypeface(raleWay,Typeface.BOLD);
		title.setText(R.string.notifications);
		((ImageView)parent.findViewById(R.id.tabicon)).setImageResource(R.drawable.notification);

		GHUtils.getInstance().checkVariables(context);
		lvReplyList = (ListView) parent.findViewById(R.id.lv_reply_list);
		share=(ImageView)parent.findViewById(R.id.share);

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs the share tap to analytics, then starts InviteFriends with an intent built
				// from the application context.
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "shareOnNotifications", 0l);
				Intent intent =  new Intent(context, InviteFriends.class);  			   
				startActivity(intent);

			}
		});

		// The adapter starts with no cursor; onLoadFinished swaps one in once the query returns
		// rows.
		lvAdapter = new MessagesViewAdapter(context, null);
		lvReplyList.setAdapter(lvAdapter);


		lvReplyList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		lvReplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {                

				// All steps run inside one try block, so a missing tag, a non-numeric halo id or a
				// short photo parameter string is printed and the rest of the click is skipped.
				try{
				    EasyTracker.getTracker().sendEvent("ui_action", "button_press", "notificationItemClick", 0l);
					// The click id is the row's _id column, which the query aliases from
					// notificationId, so this marks exactly the clicked notification as read
					// before reloading.
					DatabaseManager.getInstance(context).updateNotificationRead((int)id);
					loadNotifications();

					// Type and request parameter come from the tags bindView set on the row;
					// HALO_LIKE opens ProfileHalos inside the notification root layout, with the
					// parameter parsed as the halo id.
					if (((String)v.getTag(R.id.tag_key_notification_type)).equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.HALO_LIKE))) {
						Bundle b = new Bundle();
						b.putInt("haloid",Integer.valueOf((String)v.getTag(R.id.tag_key_notification_request_param)));
						b.putInt("rootViewId",R.id.notification_root_layout);
						Fragment myHalosFragment = Fragment.instantiate(context, ProfileHalos.class.getName(), b);
						replaceFragment(myHalosFragment, true, R.id.notification_root_layout);
					}
                    else if (((String)v.getTag(R.id.tag_key_notification_type)).equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.PHOTO_COMMENT))
                            ||((String)v.getTag(R.id.tag_key_notification_type)).equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.PHOTO_LIKE))) {

                        // For photo likes and comments the parameter holds the comma-separated
                        // photo fields that openPhotoInGallery splits.
                        String requestParams=((String)v.getTag(R.id.tag_key_notification_request_param));
                        openPhotoInGallery(requestParams);
                        loadNotifications();
                    }

				}catch(Exception e){e.printStackTrace();}
			}

		});


		// Stored before loadNotifications runs, since that method looks up loader 1 through it.
		mLoadermanager = getLoaderManager();
		loadNotifications();
		// Clears the like count for the halo id in the host activity's intent, or for 0 when the
		// intent has no such extra.
		GHUtils.getInstance().clearLikeCount(getActivity().getIntent().getIntExtra("haloid", 0));
		return parent;    
	}



	/**
	 * Loader id 1 is the only loader. An existing one is restarted so onCreateLoader rebuilds the
	 * query with the current startLimit and returns fresh rows; initLoader alone would hand back
	 * the existing loader's data without re-querying.
	 */
	public void loadNotifications() {
		if (mLoadermanager.getLoader(1) != null) {
		    mLoadermanager.restartLoader(1, null, this);
		} else {
		    mLoadermanager.initLoader(1, null, this);
		}
	}

	/**
	 * Looks up the spinner on first use and gives it an endless linear rotation, one full turn
	 * every 700 ms around its own centre.
	 */
	private void showHistorySpinner(){
		if(historySpinner==null)
			historySpinner=(ProgressBar)parent.findViewById(R.id.historySpinner);

		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);
		// Start animating the spinner
		historySpinner.setAnimation(anim);
		historySpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing if the spinner was never shown, because only showHistorySpinner looks the view
	 * up.
	 */
	private void hideHistorySpinner(){
		if (historySpinner!=null) {
			historySpinner.setVisibility(View.GONE);
			historySpinner.setAnimation(null);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {


		// Joins each notification to its sender's contact row and drops contacts with either block
		// flag set, newest first. _id is aliased from notificationId because CursorAdapter needs
		// an _id column. LIMIT offset, count pages the rows: with startLimit 40 and a page size of
		// 20, the cursor holds rows 41 to 60.
		String query = "SELECT nT.*,nT.notificationId as _id, cT.* from NotificationTable nT, ContactTable cT WHERE cT.blocked = 0 AND cT.masterBlocked = 0 AND cT.userId = nT.userId ORDER BY createdAt DESC LIMIT "+startLimit+", "+GHUtils.messagePaginationLimit;

		// No selection arguments are passed because both limit values are concatenated into the
		// SQL text.
		mCursorLoader = new SQLiteCursorLoader(context, mDbHelper, query, null);
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
             // Only a non-empty cursor is swapped into the adapter and hides the empty-state text;
             // a null or empty result only shows that text. swapCursor is used rather than
             // changeCursor because the loader owns and closes its cursors.
             if(cursor!=null && cursor.getCount()>0) {
            	     parent.findViewById(R.id.no_notification_text).setVisibility(View.GONE);
    		         lvAdapter.swapCursor(cursor);
    		     }
	         else {
	         	     parent.findViewById(R.id.no_notification_text).setVisibility(View.VISIBLE);
               }

		    
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");
		// Drops the adapter's reference before the loader releases its cursor, so the list never
		// reads a closed cursor.
		lvAdapter.swapCursor(null);
	}

	@Override
	public void processMessage(Chat chat, Message message) {

	}

	@Override
	public void stateChanged(Chat chat, ChatState state) {
	}

	/**
	 * Binds the joined notification and contact columns to recycled notification_item views;
	 * because views are reused, bindView resets tags and image state before filling them in.
	 */
	class MessagesViewAdapter extends CursorAdapter{

		private final LayoutInflater mInflater;
		private ArrayList<NotificationTable> items;

        public MessagesViewAdapter(Context context, Cursor cursor) {
    		super(context, cursor);
    		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {

			// _id is the aliased notificationId; it is stored on the view at the end of binding
			// for the click handlers.
			int notificationId = cursor.getInt(cursor.getColumnIndex("_id"));

			final TextView content = (TextView)view.findViewById(R.id.content);
			final ImageView image = (ImageView)view.findViewById(R.id.thumbnail);
			final TextView tvNameInitial = (TextView)view.findViewById(R.id.name_init);
			final View rlNameInitial = view.findViewById(R.id.name_initrl);
			TextView timer = (TextView)view.findViewById(R.id.notification_timer);
			ImageView timerIcon = (ImageView)view.findViewById(R.id.notification_timer_icon);

			// Tags are blanked first so a recycled view does not carry the previous row's id, type
			// or parameter while this row is bound.
			view.setTag(R.id.tag_key_notification_id, "");
			view.setTag(R.id.tag_key_notification_type, "");
			view.setTag(R.id.tag_key_notification_request_param, "");

			// read the user id now; the shared cursor will have moved by the time of the click
			final int userId = cursor.getInt(cursor.getColumnIndex("userId"));
			image.setOnClickListener(new View.OnClickListener() {
					
    				@Override
    				public void onClick(View v) {
    					gotoProfileView(userId);
    				}
    			});

			// createdAt is stored as millisecond text and parsed to a long;
			// getRelativeTimeSpanString with minute resolution turns it into text such as "5
			// minutes ago".
			long createTs = Long.parseLong(cursor.getString(cursor.getColumnIndex("createdAt")));
			long currentTs = Calendar.getInstance().getTimeInMillis();
			CharSequence timeDiff = DateUtils.getRelativeTimeSpanString(createTs,currentTs, DateUtils.MINUTE_IN_MILLIS);		
			timer.setText(timeDiff);
			timer.setVisibility(View.VISIBLE);
			timerIcon.setVisibility(View.VISIBLE);       


			final String sName = cursor.getString(cursor.getColumnIndex("name"));            
			String sContent = "";
			String separator = " ";

			// The initial is the upper-cased first character in the default locale; with a null
			// name the initial view is left as it was.
			if ((sName != null)) 
			{
				char fi = sName.toUpperCase(Locale.getDefault()).charAt(0);
				tvNameInitial.setText("" + fi);
			}

			// The badge colour is picked from colorRes by the last decimal digit of the user id:
			// user 27 gets colorRes[7], so a contact gets the same colour on every bind.
			int index = (cursor.getInt(cursor.getColumnIndex("userId"))) % 10;
			rlNameInitial.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			// 0 is View.VISIBLE; the badge stays shown until a thumbnail finishes loading.
			rlNameInitial.setVisibility(0);

			boolean showImage = false;
			if ((cursor.getInt(cursor.getColumnIndex("showimage")) > 0))
			{
				showImage = true;
			}

			// Cancelling any pending load and clearing the drawable keeps a recycled view from
			// showing, or later receiving, the previous row's picture.
			ImageLoader.getInstance().cancelDisplayTask(image);
			image.setImageDrawable(null);
			if (showImage) {
				// A thumbnail is requested only when showimage is positive and a URI can be built
				// from imageHash. On success the initial badge becomes invisible but keeps its
				// layout space; on failure the badge stays shown.
				String uri = BrasaRio.getInstance().getImageUriForThumbnail(cursor.getString(cursor.getColumnIndex("imageHash")));
				if(uri != null) {
					ImageLoader.getInstance().displayImage(uri, image,
							new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							rlNameInitial.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
				}
			}

			String notificationType = cursor.getString(cursor.getColumnIndex("type"));
			// FRIEND_REQUEST rows look up the request by the numeric requestParams. Accept and
			// deny appear only while the request exists and is not yet accepted; otherwise the
			// buttons and icon are cleared and the message stays empty.
			if (notificationType.equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.FRIEND_REQUEST))) { 

				FriendRequest friendRequest = DatabaseManager.getInstance(context).getRequestFromRequestId(cursor.getInt(cursor.getColumnIndex("requestParams")));

				if (friendRequest != null && !friendRequest.accepted) {

					View head = view.findViewById(R.id.acceptdeny);
					head.setVisibility(View.VISIBLE);
					// The handlers read the notification id from the view tag at click time; this
					// works because bindView sets that tag to an Integer before it returns.
					view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
                            
                            @Override  
                            public void onClick(View v) {
                            	DatabaseManager.getInstance(context).updateNotificationRead((Integer)view.getTag(R.id.tag_key_notification_id));
                                acceptFriendRequest(sName, (Integer)view.getTag(R.id.tag_key_notification_id));
                            }
                        });

                     view.findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {

                            @Override public void onClick(View v) 
                            {
                                DatabaseManager.getInstance(context).updateNotificationRead((Integer)view.getTag(R.id.tag_key_notification_id));
                                denyFriendRequest(sName, (Integer)view.getTag(R.id.tag_key_notification_id));
                            }
                     });

                     sContent = getString(R.string.wantstobefriend);
                     separator=" ";

                     ((ImageView) view.findViewById(R.id.notification_icon)).setImageResource(R.drawable.icon_add_friend_selected);
				} else {
					view.findViewById(R.id.acceptdeny).setVisibility(View.GONE);
					((ImageView) view.findViewById(R.id.notification_icon)).setImageDrawable(null);
				}

				// Friend requests never show the relative time, unlike the other types.
				timer.setVisibility(View.GONE);
				timerIcon.setVisibility(View.GONE);
                    
			}else if (notificationType.equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.NEW_FRIEND))) {

				view.findViewById(R.id.acceptdeny).setVisibility(View.GONE);
                sContent = getString(R.string.you_are_now_friends);
                // NEW_FRIEND uses a blank-line separator, so the message sits two lines below the
                // name.
                separator="\n\n";

                ((ImageView) view.findViewById(R.id.notification_icon)).setImageResource(R.drawable.icon_friends);
			}else if (notificationType.equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.HALO_LIKE))) {
				view.findViewById(R.id.acceptdeny).setVisibility(View.GONE);

				sContent = getString(R.string.likesyourhalo);
				separator=" ";
				((ImageView) view.findViewById(R.id.notification_icon)).setImageResource(R.drawable.icon_like_on_tap);
			}
            else if (notificationType.equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.PHOTO_LIKE))) {
                view.findViewById(R.id.acceptdeny).setVisibility(View.GONE);
                sContent = getString(R.string.likes_photo);
                separator=" ";
                ((ImageView) view.findViewById(R.id.notification_icon)).setImageResource(R.drawable.icon_like_on_tap);
            }
            else if (notificationType.equalsIgnoreCase(String.valueOf(GHUtils.NOTIFICATION_TYPE.PHOTO_COMMENT))) {
                view.findViewById(R.id.acceptdeny).setVisibility(View.GONE);
                sContent = getString(R.string.commented_photo);
                separator=" ";
                ((ImageView) view.findViewById(R.id.notification_icon)).setImageResource(R.drawable.icon_like_on_tap);
            }

			else {
				// Unrecognised types only hide the buttons, so their text is just the name and a
				// space.
				view.findViewById(R.id.acceptdeny).setVisibility(View.GONE);
			}

			// A positive read column selects the muted styling in setNotificationContent.
			boolean read = (cursor.getInt(cursor.getColumnIndex("read")) > 0);

			setNotificationContent(sName, separator, sContent, read, content);

			// The final tags are set after all binding so click handlers see this row's values;
			// the id tag is an Integer while the type and parameter tags are Strings.
			view.setTag(R.id.tag_key_notification_id, notificationId);
			view.setTag(R.id.tag_key_notification_type, notificationType);
			view.setTag(R.id.tag_key_notification_request_param, cursor.getString(cursor.getColumnIndex("requestParams")));

			// The row view's id is also set to the notification id.
			view.setId(notificationId);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View convertView;
			convertView = mInflater.inflate(R.layout.notification_item, parent, false);

			return convertView;
		}
	}

	/**
	 * Looks up the notification and marks its request denied locally. It then posts
	 * FriendRequestDenied, which this fragment also receives and which reloads the list, and sends
	 * the denial to the server. A non-numeric requestParams throws before anything is deleted;
	 * otherwise the notification row is deleted whether or not it was found.
	 */
	public void denyFriendRequest(String notificationFrom, int notificationId){
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "deny", 0l);
		NotificationTable notificationTable = DatabaseManager.getInstance(context).getNotificationfromId(notificationId);
		if (null != notificationTable) {
			int requestid = Integer.parseInt(notificationTable.requestParams);
			String url = getResources().getString(R.string.denyFriendRequest_u);
			DatabaseManager.getInstance(context).denyFriendRequest(requestid);

			FriendRequestDenied event = new FriendRequestDenied();

			event.requestid = requestid;
			event.userId = notificationTable.contactTable.userId;
			EventBus.getDefault().post(event);
			BrasaRio.getInstance().denyFriendRequest(url, requestid, notificationTable.contactTable.userId);
		}

		DatabaseManager.getInstance(context).deleteNotification(notificationId);
	}

	/**
	 * Accepts only when isValidFriendRequest confirms the stored request. The server call gets the
	 * request-id parameter key, and a new unread NEW_FRIEND notification dated now is stored for
	 * the same contact. As in denyFriendRequest, the original notification is deleted once parsing
	 * succeeds, valid or not.
	 */
	public void acceptFriendRequest(String notificationFrom, int notificationId){
		//get request params and accept him
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "accept", 0l);
		NotificationTable notificationTable = DatabaseManager.getInstance(context).getNotificationfromId(notificationId);
		if(null != notificationTable){
			int requestId = Integer.parseInt(notificationTable.requestParams);

			if (DatabaseManager.getInstance(context).isValidFriendRequest(requestId)) {
				String url = getResources().getString(R.string.acceptFriendRequest_u);
				String keys[] = {getResources().getString(R.string.requestid_p)};

				BrasaRio.getInstance().acceptFriendRequest(url, requestId, notificationTable.contactTable.userId, context, keys);
				NotificationTable notificationTable1 = new NotificationTable();
				notificationTable1.contactTable = notificationTable.contactTable;
				notificationTable1.createdAt = new java.util.Date();
				notificationTable1.type = GHUtils.NOTIFICATION_TYPE.NEW_FRIEND;
				notificationTable1.read = false;
				DatabaseManager.getInstance(context).addNotification(notificationTable1);
			}

		}

		DatabaseManager.getInstance(getActivity().getApplicationContext()).deleteNotification(notificationId);
	}

	/**
	 * Shared reload for the friend request event handlers.
	 */
	public void updateViewForFriendRequest(){
		loadNotifications();
	}

	public void onEventMainThread(NotificationsUpdated event){
		Log.v(TAG, "onEventMainThread NotificationsUpdated");
		loadNotifications();
	}

	public void onEventMainThread(FriendRequestCancelled event){
		Log.v(TAG, "onEventMainThread FriendRequestCancelled");
		updateViewForFriendRequest();
	}

	public void onEventMainThread(FriendRequestDenied event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		updateViewForFriendRequest();
	}
    
    /**
     * Builds name plus separator plus message and colours the name. The whole text is bold when
     * unread and normal when read. Everything from one character past the name is recoloured and
     * shrunk to 90 %. For a three-letter name with separator " ", those spans start at index 4,
     * right after the space; with "\n\n" they start at the second newline.
     */
    private void setNotificationContent(String notificationFrom, String separator, String notificationContent,boolean read,TextView content){
            String notification = "" + notificationFrom + separator + notificationContent;
			SpannableString ssNotificationContent = new SpannableString(notification);
			ssNotificationContent.setSpan(
									new ForegroundColorSpan(getResources().getColor(R.color.notification_name)),
									0,
									notificationFrom.length(),
									0
								);

			if (read) {
				ssNotificationContent.setSpan(
									new StyleSpan(Typeface.NORMAL),
									0,
									notification.length(),
									0
								);

				ssNotificationContent.setSpan(
									new ForegroundColorSpan(getResources().getColor(R.color.notification_read_text)),
									notificationFrom.length() + 1,
									notification.length(),
									0
								);	
							
				ssNotificationContent.setSpan(
									new RelativeSizeSpan(0.9f),
									notificationFrom.length() + 1,
									notification.length(),
									0
								);

			}else{
                ssNotificationContent.setSpan(
									new StyleSpan(Typeface.BOLD),
									0,
									notification.length(),
									0
								);
                
               ssNotificationContent.setSpan(
									new ForegroundColorSpan(getResources().getColor(R.color.notification_unread_text)),
									notificationFrom.length() + 1,
									notification.length(),
									0
								);	

			   ssNotificationContent.setSpan(
									new RelativeSizeSpan(0.9f),
									notificationFrom.length() + 1,
									notification.length(),
									0
								);
             }   

            content.setText(ssNotificationContent);
	}


    /**
     * Expects at least five comma-separated fields: photo id, image name, bucket, like count and
     * comment count. For example, "12,a.jpg,b,3,5" gives photo 12 with 3 likes and 5 comments.
     * ImageGallery receives one-element parallel lists, a fixed location path, a null like status
     * and the current user as photo owner. Fewer fields or non-numeric numbers throw, and the item
     * click handler catches that.
     */
    private void openPhotoInGallery(String requestParams) {

        String[] imageInfo = requestParams.split(",");
        ArrayList<Integer> photoids = new ArrayList<Integer>();
                ArrayList<String> imageNames = new ArrayList<String>();
                ArrayList<String> imagesInfo = new ArrayList<String>();
                ArrayList<String> imageLocation = new ArrayList<String>();
                ArrayList<String> imageBucket = new ArrayList<String>();
                ArrayList<Integer> likeCount = new ArrayList<Integer>();
                ArrayList<Integer> likeStatus = new ArrayList<Integer>();
                ArrayList<Integer> commentCount = new ArrayList<Integer>();

                photoids.add(Integer.valueOf(imageInfo[0]));
                imageNames.add(imageInfo[1]);
                imagesInfo.add("");
                imageLocation.add("/brasaRio/photos/");
                imageBucket.add(imageInfo[2]);
                likeCount.add(Integer.valueOf(imageInfo[3]));
                commentCount.add(Integer.valueOf(imageInfo[4]));
                likeStatus.add(null);

                Intent i = new Intent(getActivity(), ImageGallery.class);
                i.putExtra("images", imageNames);
                i.putExtra("photoids-array", photoids);
                i.putExtra("image-name-array", imageNames);
                i.putExtra("image-info-array", imagesInfo);
                i.putExtra("image-location-array", imageLocation);
                i.putExtra("image-bucket-array", imageBucket);
                i.putExtra("allow-like-and-comment", true);
                i.putExtra("like-count-array", likeCount);
                i.putExtra("like-status-array", likeStatus);
                i.putExtra("comment-count-array", commentCount);
                i.putExtra("user-id-photo-owner", BrasaRio.getInstance().getCurrentUser().getUserId());
                startActivity(i);
    }

    /**
     * The user's own id posts a MoveToTab event naming MyProfileView. Any other id opens
     * ProfileView inside the notification root layout, with the user id and that root id as
     * arguments.
     */
    public void gotoProfileView(int userId) {

        Bundle args = new Bundle();
        args.putInt("userid", userId);
        args.putInt("rootViewId",R.id.notification_root_layout);
        if (userId == GHUtils.Me) {
            MoveToTab event = new MoveToTab();
            event.whichClass = MyProfileView.class;
            EventBus.getDefault().post(event);
        } else {
            Fragment profileView = Fragment.instantiate(context, ProfileView.class.getName(), args);
            replaceFragment(profileView, true, R.id.notification_root_layout);
        }
    }


	
}
