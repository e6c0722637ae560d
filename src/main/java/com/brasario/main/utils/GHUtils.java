package com.brasario.main.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasario.main.BrasaRio;
import com.brasario.main.BrasaRioRestClient;
import com.brasario.main.GCMIntentService;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.Halo;
import com.brasario.main.entity.Response;
import com.brasario.main.entity.UserPrivacy;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.AttributesList;
import com.brasario.main.event.ConversationList;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.event.FriendsList;
import com.brasario.main.event.HistoryPageUpdated;
import com.brasario.main.event.Logout;
import com.brasario.main.event.PrivacyUpdated;
import com.brasario.main.event.UnreadCounterUpdated;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.AttributesCategories;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.Friends;
import com.brasario.main.model.HaloTable;
import com.brasario.main.model.MessageTable;
import com.brasario.main.model.NotificationTable;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.model.PurchasedItem;
import com.brasario.main.receivers.CheckForAttributeUpdates;
import com.brasario.main.receivers.CheckForUpdate;
import com.brasario.main.receivers.ClearLocationDatabase;
import com.brasario.main.receivers.ReviewApp;
import com.brasario.main.view.FriendsChat;
import com.brasario.main.view.HaloFeedView;
import com.brasario.main.view.MessagesView;
import com.brasario.main.view.NotificationView;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.StoreView;
import com.brasario.main.view.WalkThrough;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The app's central helper: the logged-in user, the pending request queue, paging calls whose
 * replies are stored locally, alarms, local notifications, picture files and small checks. Used as
 * a singleton through getInstance(); the statics below hold state shared by every screen.
 */
public class GHUtils {

	private static final String TAG = "GH: " + GHUtils.class.getSimpleName();

	private static GHUtils INSTANCE = null;

	public static synchronized GHUtils getInstance() {
		if (INSTANCE == null)
			INSTANCE = new GHUtils();
		return INSTANCE;
	}

	private GHUtils() {
	}

	/**
	 * Enum values are stored in the database by constant name (PendingRequest, NotificationTable),
	 * so a constant must not be renamed.
	 */
	public enum PENDING_REQUEST_TYPE {
		SEND_HALO, SEND_HALO_RANDOM, SEND_HALO_TO_USERID, SEND_RESPONSE, SEND_MESSAGE,
		SEND_PROFILE, SEND_PRIVACY, SEND_PROFILE_PIC, SEND_ORIGINAL_PIC, SEND_COVER_PHOTO,
		SEND_SOUND_ALERT_TIME, POINT_PURCHASE, UPLOAD_CONTENT, DOWNLOAD_PICTURE_MESSAGE,
		DOWNLOAD_PICTURE_MESSAGE_THUMBNAIL, DOWNLOAD_HALO_IMAGE, DELETE_PHOTO, LIKE_HALO,
		HALO_VOTE_COUNT
	}

	public enum NOTIFICATION_TYPE {
		FRIEND_REQUEST, NEW_FRIEND, HALO_LIKE, PHOTO_LIKE, PHOTO_COMMENT
	}

	/**
	 * Each group is one status bar notification, built from the unread rows of the local database.
	 */
	public enum NOTIFICATION_GROUP {
		HALOS, CHATS, FRIEND_REQUESTS, GENERAL_NOTIFICATIONS
	}

	/** The screen that opened the store or quota screens. */
	public enum CALLING_CLASS {
		send_halo_dialog, setting_view, upgrade_view, zero_allowed_number, side_menu
	}

	public enum ChatStatus {
		ONLINE, TYPING, OFFLINE
	}

	public enum InternetStatusType {
		AVAILABLE, NOTAVAILABLE
	}

	// user id and display name of the logged in user
	public static int Me;
	public static String myName;
	// in-memory bitmap cache shared by the map markers and the gallery
	public static LruMemCache cache;
	// where the camera writes the picture being taken
	public static Uri mImageCaptureUri;

	public static final int historyPaginationLimit = 20;
	public static final int messagePaginationLimit = 20;
	public static final int friendsPaginationLimit = 20;

	// unread halos and halo responses, see UpdateHaloUnreadCount
	public static int totalUnread;

	public static final String LINKEDIN_CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	public static final String LINKEDIN_CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	/**
	 * Background colours of the name-initial tiles, picked by userId % 10.
	 */
	public int[] colorRes = { android.R.color.holo_blue_light, android.R.color.holo_green_light,
			android.R.color.holo_orange_light, android.R.color.holo_red_light, android.R.color.holo_purple,
			android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
			android.R.color.holo_red_dark, android.R.color.holo_blue_bright };
	/**
	 * Text colours of the interest category tabs, picked by categoryid % length.
	 */
	public int[] colorResInt = colorRes;
	/**
	 * Slider under each interest category tab; same index as colorResInt.
	 */
	public int[] tabsSlider = colorResInt;

	// friendShipStatus results
	private static final int FRIENDSHIP_NONE = 0;
	private static final int FRIENDSHIP_FRIENDS = 1;
	private static final int FRIENDSHIP_REQUEST_SENT = 2;
	private static final int FRIENDSHIP_REQUEST_RECEIVED = 3;

	// local folders under external storage
	private static final String PROFILE_PIC_DIR = "/brasario/profilepic/";
	private static final String ORIGINAL_PIC_DIR = "/brasaRio/originalpic/";
	private static final String COVER_PHOTO_DIR = "/brasaRio/coverphoto/";
	private static final String PHOTOS_DIR = "/brasaRio/photos/";
	private static final String TEMP_DIR = "/brasaRio/.temp/";
	private static final String MESSAGE_THUMBNAILS_DIR = "/brasaRio/.temp/thubmnails/";
	private static final String SENT_IMAGES_DIR = "/brasaRio/media/images/sent/";
	private static final String RECEIVED_IMAGES_DIR = "/brasaRio/media/images/recieved/";
	private static final String SENT_HALO_IMAGES_DIR = "/brasaRio/media/halos/sent/";
	private static final String RECEIVED_HALO_IMAGES_DIR = "/brasaRio/media/halos/recieved/";

	// REST endpoints of the paging calls
	private static final String CONVERSATIONS_URL = "conversations";
	private static final String MESSAGES_URL = "messages";
	private static final String PURCHASED_ITEM_QUANTITY_URL = "purchasedItemQuantity";

	private static final String WALKTHROUGH_PREFS = "com.brasario.walkthrough";
	private static final String ATTRIBUTES_PREFS = "com.brasario.attributes";
	private static final String NOTIFICATION_CHANNEL = "brasario";
	// tag of the per-user notifications, see showNotification/9
	private static final String RESPONSE_NOTIFICATION_TAG = "Response";

	// application context, kept for the calls that get none
	private Context appContext;

	// likes on own halos not yet shown to the user, by halo id
	private SparseIntArray likeCount = new SparseIntArray();

	/* ******************** logged in user ******************** */

	/**
	 * Reads the stored user into BrasaRio and sets Me and myName. The current user stays null
	 * when nobody is logged in.
	 */
	public void loadCurrentUser(Context context) {
		appContext = context.getApplicationContext();
		BrasaRioUser user = DatabaseManager.getInstance(context).GetLoggedInUser();
		BrasaRio.getInstance().setCurrentUser(user);
		if (user != null) {
			Me = user.getUserId();
			UserProfile profile = ProfilePreferences.getInstance(context).GetUserProfile();
			String name = (profile.getFirstName() + " " + profile.getLastName()).trim();
			if (name.length() > 0)
				myName = name;
		}
	}

	public void persistCurrentUser(Context context) {
		appContext = context.getApplicationContext();
		BrasaRioUser user = BrasaRio.getInstance().getCurrentUser();
		if (user != null) {
			DatabaseManager.getInstance(context).SetLoggedInUser(user);
			Me = user.getUserId();
		}
	}

	/**
	 * Restores the logged in user after the process was restarted (receivers, services, push).
	 */
	public void checkVariables(Context context) {
		if (BrasaRio.getInstance().getCurrentUser() == null)
			loadCurrentUser(context);
		else if (appContext == null)
			appContext = context.getApplicationContext();
	}

	public void toDoOnResume(Context context) {
		checkVariables(context);
	}

	/**
	 * Frees the shared bitmap cache once no screen of the app is in front.
	 */
	public void toDoOnStop(Context context) {
		if (cache != null && !isAppInFront(context))
			cache.evictAll();
	}

	/**
	 * Logs the device out on the server, clears everything stored for the user and opens
	 * nextActivity in a new task. Open screens and the XMPP service close on the Logout event.
	 */
	public void logout(Context context, Class<?> nextActivity) {
		Log.v(TAG, "logout");
		BrasaRioUser user = BrasaRio.getInstance().getCurrentUser();
		if (user != null)
			BrasaRio.getInstance().LogOut(String.valueOf(user.getDeviceId()));

		EventBus.getDefault().post(new Logout());
		ClearLocalData(context);
		clearFacebookSession(context);

		Intent intent = new Intent(context, nextActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Removes the local data of the previous user: database tables, profile and settings
	 * preferences, the attribute timestamp and shown notifications.
	 */
	public void ClearLocalData(Context context) {
		DatabaseManager.getInstance(context).ClearTables();
		DatabaseManager.getInstance(context).ClearLocationDatabase();
		ProfilePreferences.getInstance(context).DeleteUserProfilePrivacy();
		SettingsPreferences.getInstance(context).clear();
		// the attribute table is empty again, so the next request must ask for all of them
		context.getSharedPreferences(ATTRIBUTES_PREFS, 0).edit().clear().commit();

		BrasaRio.getInstance().setCurrentUser(null);
		Me = 0;
		myName = null;
		totalUnread = 0;
		likeCount.clear();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void clearFacebookSession(Context context) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
	}

	/**
	 * Fetches the own profile and privacy from the server and stores them. Right after sign up the
	 * server has no privacy yet, so the local defaults are sent instead.
	 */
	public void UpdateUserProfile(final boolean fromSignup, final Context context) {
		BrasaRio.getInstance().GetUserProfile(new BrasaRio.OnProfileCallback() {
			@Override
			public void done(UserProfile profile, BrasaRioException e) {
				if (e == null && profile != null)
					ProfilePreferences.getInstance(context).SaveUserProfile(profile, !fromSignup);
				else if (e != null)
					Log.e(TAG, "GetUserProfile: " + e.getMessage());
			}
		}, context);

		if (fromSignup) {
			UserPrivacy privacy = ProfilePreferences.getInstance(context).GetUserPrivacy();
			BrasaRio.getInstance().SetUserPrivacy(privacy, -1, context);
		} else {
			BrasaRio.getInstance().GetUserPrivacy(new BrasaRio.OnPrivacyCallback() {
				@Override
				public void done(UserPrivacy privacy, BrasaRioException e) {
					if (e == null && privacy != null) {
						ProfilePreferences.getInstance(context).SaveUserPrivacy(privacy);
						PrivacyUpdated event = new PrivacyUpdated();
						event.privacy = privacy;
						EventBus.getDefault().post(event);
					}
				}
			});
		}
	}

	/**
	 * Stores the device id the server gave this device, together with the user.
	 */
	public void updateDeviceId(long deviceId, Context context) {
		BrasaRioUser user = BrasaRio.getInstance().getCurrentUser();
		if (user != null) {
			user.setDeviceId(deviceId);
			DatabaseManager.getInstance(context).SetLoggedInUser(user);
		}
	}

	/* ******************** pending requests ******************** */

	/**
	 * Stores a request to be sent later by RequestService, which runs the queue when the network
	 * comes back or when a screen starts it for this request. The values are joined with "$" in
	 * the order RequestService reads them; an absent value is stored as "null". A "$" or "\" inside
	 * a value is stored after a backslash, which datapart.split takes off again.
	 */
	public PendingRequest addToPendingRequest(Context context, PENDING_REQUEST_TYPE type, Object... params) {
		StringBuilder requestParams = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				requestParams.append("$");
			requestParams.append(String.valueOf(params[i]).replace("\\", "\\\\").replace("$", "\\$"));
		}
		Log.v(TAG, "addToPendingRequest " + type + ": " + requestParams);
		return DatabaseManager.getInstance(context).addPendingRequest(requestParams.toString(), type);
	}

	/**
	 * SEND_HALO_TO_USERID: RequestService reads message$fromAddress$userid$cHaloId$name, and the
	 * failed send has no address, so it is stored as "null".
	 */
	public PendingRequest addToPendingRequest(Context context, PENDING_REQUEST_TYPE type, String message,
			int toUserId, int cId, String name) {
		return addToPendingRequest(context, type, new Object[] { message, null, toUserId, cId, name });
	}

	/* ******************** paging ******************** */

	/**
	 * Loads the next page of conversations after the ones stored locally. The reply is stored by
	 * saveConversationsInBackground, which posts ConversationList.
	 */
	public void getConversationPage(Context context) {
		int startLimit = (int) DatabaseManager.getInstance(context).getConversationsCount();
		int endLimit = startLimit + historyPaginationLimit;
		BrasaRio.getInstance().getConversationPage(CONVERSATIONS_URL, startLimit, endLimit, context);
	}

	/**
	 * Reply: haveConversations, conversations[contact fields + conversationid, updatedat, type,
	 * messagecount]. A page shorter than historyPaginationLimit is the last one.
	 */
	public void saveConversationsInBackground(final JSONObject response, final Context context) {
		new AsyncTask<Void, Void, ConversationList>() {
			@Override
			protected ConversationList doInBackground(Void... params) {
				ConversationList event = new ConversationList();
				try {
					int count = 0;
					if (response.getBoolean("haveConversations")) {
						JSONArray conversations = response.getJSONArray("conversations");
						DatabaseManager dm = DatabaseManager.getInstance(context);
						for (int i = 0; i < conversations.length(); i++) {
							JSONObject conversationJ = conversations.getJSONObject(i);
							ContactTable contact = BrasaRio.getInstance().getContactFromJSON(conversationJ);
							if (contact == null)
								continue;
							contact = dm.createOrUpdateContact(contact.userId, contact.name, contact.imageHash, false,
									false, contact.showimage, contact.gender, contact.friendscount);
							ConversationTable conversation = BrasaRio.getInstance()
									.getConversationTableFromJSON(conversationJ, contact);
							dm.addConversation(conversation, false);
						}
						count = conversations.length();
					}
					event.fullList = count < historyPaginationLimit;
					if (event.fullList)
						ProfilePreferences.getInstance(context).setConversationLoaded(true);
					event.success = true;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return event;
			}

			@Override
			protected void onPostExecute(ConversationList event) {
				EventBus.getDefault().post(event);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads the next page of the own friends. The reply is stored by saveFriendsInBackground,
	 * which posts FriendsList.
	 */
	public void getFriendsPage(Context context) {
		int startLimit = ProfilePreferences.getInstance(context).getFriendsPaginationCount();
		int endLimit = startLimit + friendsPaginationLimit;
		BrasaRio.getInstance().getMyFriendsPage(context.getString(R.string.friends_u), startLimit, endLimit,
				context);
	}

	/**
	 * Reply: havefriendlist, friendlist[contact fields + isfriend, userid, friendid, messagecount,
	 * conversationupdatedat, createdat]. A page shorter than friendsPaginationLimit is the last one.
	 */
	public void saveFriendsInBackground(final JSONObject response, final Context context) {
		new AsyncTask<Void, Void, FriendsList>() {
			@Override
			protected FriendsList doInBackground(Void... params) {
				FriendsList event = new FriendsList();
				if (BrasaRio.getInstance().getCurrentUser() != null)
					event.userid = BrasaRio.getInstance().getCurrentUser().getUserId();
				try {
					int count = 0;
					if (response.getBoolean("havefriendlist")) {
						JSONArray friendList = response.getJSONArray("friendlist");
						DatabaseManager dm = DatabaseManager.getInstance(context);
						for (int i = 0; i < friendList.length(); i++) {
							JSONObject friendJ = friendList.getJSONObject(i);
							ContactTable contact = BrasaRio.getInstance().getContactFromJSON(friendJ);
							if (contact != null)
								dm.createOrUpdateContact(contact.userId, contact.name, contact.imageHash, false, false,
										contact.showimage, contact.gender, contact.friendscount);
							Friends friend = BrasaRio.getInstance().getFriendsFromJSON(friendJ);
							// the friend total comes with the profile, so it is not counted here
							if (friend != null)
								dm.addFriend(friend, context, false);
						}
						count = friendList.length();
						event.friends = friendList;
					}
					ProfilePreferences.getInstance(context).incrementFriendsPaginationCount(count);
					event.fullList = count < friendsPaginationLimit;
					if (event.fullList)
						ProfilePreferences.getInstance(context).setFriendsLoaded(true);
					event.success = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return event;
			}

			@Override
			protected void onPostExecute(FriendsList event) {
				EventBus.getDefault().post(event);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads the page of older messages of a conversation that follows the ones stored locally.
	 * BrasaRio stores them and posts MessagePage.
	 */
	public void getMessagePage(Context context, ConversationTable conversationTable) {
		int startLimit = (int) DatabaseManager.getInstance(context).getMessageCount(conversationTable.cId);
		int endLimit = startLimit + messagePaginationLimit;
		BrasaRio.getInstance().getMessagesPage(MESSAGES_URL, startLimit, endLimit, context, conversationTable);
	}

	/**
	 * Fetches what changed on the server since the last acknowledged sync. With firstTime the
	 * server state is only acknowledged (used right after the device got its id).
	 */
	public void LoadHistory(Context context, boolean firstTime) {
		checkVariables(context);
		if (BrasaRio.getInstance().getCurrentUser() != null && activeNetworkAvailable(context))
			BrasaRio.getInstance().sync(firstTime, context);
	}

	/**
	 * Stores one page of halo history. Reply: history[{type ("sent"/"received"), halo{haloid,
	 * content, address, imagehash, firstname, lastname, userid, read, createdat},
	 * messagefeeds[{responseid, haloid, useridto, useridfrom, content, createdat, read}]}], the
	 * shape haloFromId also answers with. Posts HistoryPageUpdated.
	 */
	public void AddHaloHistoryPage(final JSONObject jResponse, final Context context, final int startLimit,
			final int endLimit) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					ArrayList<Halo> halos = new ArrayList<Halo>();
					if (jResponse.has("history")) {
						JSONArray history = jResponse.getJSONArray("history");
						for (int i = 0; i < history.length(); i++)
							halos.add(makeHistoryHalo(history.getJSONObject(i)));
					}
					DatabaseManager.getInstance(context).addHaloHistory(halos, context);
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				ProfilePreferences.getInstance(context).setHistoryLoaded(true);
				HistoryPageUpdated event = new HistoryPageUpdated();
				event.success = success;
				event.startLimit = startLimit;
				event.endLimit = endLimit;
				EventBus.getDefault().post(event);
				UpdateHaloUnreadCount(context);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Halo makeHistoryHalo(JSONObject historyObject) throws JSONException, ParseException {
		int me = BrasaRio.getInstance().getCurrentUser().getUserId();
		JSONObject jHalo = historyObject.getJSONObject("halo");
		JSONArray messageFeeds = historyObject.getJSONArray("messagefeeds");

		Halo halo = new Halo();
		halo.setHaloId(jHalo.getInt("haloid"));
		halo.setHaloType('T');
		halo.setContent(jHalo.getString("content"));
		halo.setFromAddress(jHalo.getString("address"));
		Contact contact = halo.getContact();
		if (historyObject.getString("type").equals("sent")) {
			halo.HaloDirection = Halo.SENT;
			contact.setUserId(me);
			halo.setRead(true);
			halo.setSent(true);
		} else {
			halo.HaloDirection = Halo.RECEIVED;
			contact.setUserId(jHalo.getInt("userid"));
			halo.setRead(jHalo.getBoolean("read"));
		}
		contact.setImageHash(jHalo.getString("imagehash"));
		contact.setName(jHalo.getString("firstname") + " " + jHalo.getString("lastname"));
		halo.setCreatedAt(DateHelper.parseISO8601(jHalo.getString("createdat")));

		// the halo moves up with the latest response of another user
		Date lastResponseDate = halo.getCreatedAt();
		SparseArray<List<Response>> responses = halo.getResponses();
		for (int j = 0; j < messageFeeds.length(); j++) {
			JSONObject jMessage = messageFeeds.getJSONObject(j);
			Response response = new Response();
			response.setResponseId(jMessage.getInt("responseid"));
			response.setHaloId(jMessage.getInt("haloid"));
			response.setToUserId(jMessage.getInt("useridto"));
			response.setFromUserId(jMessage.getInt("useridfrom"));
			response.setContent(jMessage.getString("content"));
			response.setResponseType('T');
			response.setCreatedAt(DateHelper.parseISO8601(jMessage.getString("createdat")));
			response.getContact().setUserId(response.getFromUserId());
			if (response.getFromUserId() == me) {
				response.setRead(true);
				response.setSent(true);
				response.ResponseDirection = Response.SENT;
			} else {
				response.setRead(jMessage.getBoolean("read"));
				response.ResponseDirection = Response.RECEIVED;
				if (response.getCreatedAt().compareTo(lastResponseDate) > 0)
					lastResponseDate = response.getCreatedAt();
			}

			// responses are grouped by the other party of the thread
			int responseKey;
			if (halo.HaloDirection == Halo.SENT)
				responseKey = response.getFromUserId() == me ? response.getToUserId() : response.getFromUserId();
			else
				responseKey = me;
			response.setResponseKey(responseKey);
			if (responses.get(responseKey) == null)
				responses.put(responseKey, new ArrayList<Response>());
			responses.get(responseKey).add(response);
		}
		halo.setUpdatedAt(lastResponseDate);
		return halo;
	}

	/**
	 * Stores the attribute catalogue. Reply: attributes[{attributeid, attribute, translation,
	 * active, showasinterest, imagehash, score, categoryid, category, categorytranslation,
	 * categoryscore}], updatedat (sent back as last_updated next time). Posts AttributesList.
	 */
	public void addAttributesToDbInBackground(final JSONObject response, final Context context) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					if (response.has("attributes")) {
						JSONArray jAttributes = response.getJSONArray("attributes");
						List<Attributes> attributes = new ArrayList<Attributes>();
						for (int i = 0; i < jAttributes.length(); i++) {
							JSONObject jAttribute = jAttributes.getJSONObject(i);
							AttributesCategories category = new AttributesCategories();
							category.categoryid = jAttribute.getInt("categoryid");
							category.category = jAttribute.getString("category");
							category.translation = jAttribute.getString("categorytranslation");
							category.score = jAttribute.getInt("categoryscore");

							Attributes attribute = new Attributes();
							attribute.attributeid = jAttribute.getInt("attributeid");
							attribute.attribute = jAttribute.getString("attribute");
							attribute.translation = jAttribute.getString("translation");
							attribute.active = jAttribute.getBoolean("active");
							attribute.showasinterest = jAttribute.getBoolean("showasinterest");
							attribute.imageHash = jAttribute.getString("imagehash");
							attribute.score = jAttribute.getInt("score");
							attribute.category = category;
							attributes.add(attribute);
						}
						DatabaseManager.getInstance(context).createAttributesBatch(attributes);
					}
					if (response.has("updatedat"))
						context.getSharedPreferences(ATTRIBUTES_PREFS, 0).edit()
								.putString("updatedat", response.getString("updatedat")).commit();
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				AttributesList event = new AttributesList();
				event.isSuccess = success;
				EventBus.getDefault().post(event);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void SaveHaloToTable(Halo halo, Context context) {
		DatabaseManager.getInstance(context).addHalo(halo, context);
	}

	/* ******************** counters ******************** */

	/**
	 * Recounts unread halos and responses into totalUnread and posts UnreadCounterUpdated.
	 */
	public void UpdateHaloUnreadCount(Context context) {
		totalUnread = DatabaseManager.getInstance(context).getTotalUnreadCount();
		EventBus.getDefault().post(new UnreadCounterUpdated());
	}

	/**
	 * Shows the number of unread chat messages in count, "+10" above ten; hides parent at zero.
	 */
	public void setChatUnreadCount(TextView count, View parent, Context context) {
		int unread = DatabaseManager.getInstance(context).unreadMessageTotalCount();
		if (unread > 0) {
			if (unread > 10)
				count.setText("+10");
			else
				count.setText(" " + unread + " ");
			parent.setVisibility(View.VISIBLE);
		} else {
			parent.setVisibility(View.INVISIBLE);
		}
	}

	public int getLikeCount(int haloId) {
		return likeCount.get(haloId, 0);
	}

	public void putLikeCount(int haloId, int count) {
		likeCount.put(haloId, count);
	}

	public void clearLikeCount(int haloId) {
		likeCount.delete(haloId);
	}

	/* ******************** points, quota, purchases ******************** */

	public void deductFromTotalPoints(int points, Context context) {
		ProfilePreferences preferences = ProfilePreferences.getInstance(context);
		preferences.setPoints(Math.max(0, preferences.getPoints() - points));
	}

	/**
	 * Takes people used beyond the daily quota from the purchased "PPL" items, locally and on the
	 * server.
	 */
	public void deductPeopleFromPurchased(int numberToDeduct, Context context) {
		String type = StoreView.StoreItemType.PPL.getValue();
		PurchasedItem item = DatabaseManager.getInstance(context).getPurchasedItem(type);
		if (item != null) {
			DatabaseManager.getInstance(context).updatePurchasedItem(type, Math.max(0, item.quantity - numberToDeduct));
			String[] keys = { "type", "quantityused" };
			BrasaRio.getInstance().updatePurchasedItemQuantity(type, numberToDeduct, keys, PURCHASED_ITEM_QUANTITY_URL);
		}
	}

	/**
	 * Sends the current daily quota to the server.
	 */
	public void updateDailyQuota(Context context) {
		String[] keys = { context.getString(R.string.quota_p) };
		BrasaRio.getInstance().updateDailyQuota(ProfilePreferences.getInstance(context).getDailyQuota(false), keys,
				context.getString(R.string.dailyPeopleQuota_u));
	}

	/**
	 * Reads the daily quota from the server: haveDailyQuota, dailyquota (-1 keeps the local value),
	 * maxquota.
	 */
	public void syncDailyQuota(final Context context) {
		BrasaRio.getInstance().getDailyQuota(context, context.getString(R.string.dailyPeopleQuota_u),
				new BrasaRio.OnResponseCallback() {
					@Override
					public void done(JSONObject json, BrasaRioException e) {
						if (e != null)
							return;
						try {
							if (json.getBoolean("haveDailyQuota")) {
								float dailyQuotaLeft = Float.parseFloat(json.getString("dailyquota"));
								float dailyQuota = Float.parseFloat(json.getString("maxquota"));
								ProfilePreferences.getInstance(context).setMasterDailyQuota(dailyQuota);
								if (dailyQuotaLeft != -1) {
									float added = dailyQuotaLeft - ProfilePreferences.getInstance(context).getDailyQuota(false);
									ProfilePreferences.getInstance(context).setDailyQuota(dailyQuotaLeft);
									// the server raised the quota: the user is told how many more people
									if (added > 0)
										showPopUp(context, PopUp.PopUpType.update_dailyquota, "addedQuota", added);
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
	}

	/**
	 * Reads the point total from the server (reply: points).
	 */
	public void syncPoints(final Context context) {
		BrasaRio.getInstance().getPoints(new BrasaRio.OnResponseCallback() {
			@Override
			public void done(JSONObject json, BrasaRioException e) {
				if (e != null)
					return;
				try {
					int points = json.getInt("points");
					int added = points - ProfilePreferences.getInstance(context).getPoints();
					ProfilePreferences.getInstance(context).setPoints(points);
					// points given on the server (e.g. a purchase verified later): the user is told
					if (added > 0)
						showPopUp(context, PopUp.PopUpType.update_points, "addedPoints", added);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/** Opens a PopUp of the type with one number: addedPoints (int) or addedQuota (float). */
	private void showPopUp(Context context, PopUp.PopUpType type, String key, Number value) {
		Intent popup = new Intent(context, PopUp.class);
		popup.putExtra("PopUpType", type);
		if (value instanceof Integer)
			popup.putExtra(key, value.intValue());
		else
			popup.putExtra(key, value.floatValue());
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popup);
	}

	/**
	 * Reads the purchased quantity of one item type from the server (reply: havePurchasedList,
	 * purchasedList[{quantity, type}]).
	 */
	public void sync_purchased_item(final Context context, final String type) {
		BrasaRio.getInstance().getPurchasedItem(context.getString(R.string.purchaseItem_u), type,
				new BrasaRio.OnResponseCallback() {
					@Override
					public void done(JSONObject json, BrasaRioException e) {
						if (e != null)
							return;
						try {
							if (json.getBoolean("havePurchasedList")) {
								JSONArray list = json.getJSONArray("purchasedList");
								for (int i = 0; i < list.length(); i++) {
									JSONObject item = list.getJSONObject(i);
									if (item.getString("type").equalsIgnoreCase(type))
										DatabaseManager.getInstance(context).updatePurchasedItem(type,
												item.getInt("quantity"));
								}
								if (type.equalsIgnoreCase(StoreView.StoreItemType.PPL.getValue()))
									EventBus.getDefault().post(new DailyQuotaUpdayed());
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				});
	}

	/* ******************** services, push, alarms ******************** */

	public void connectToXmpp(Context context) {
		context.startService(new Intent(context, MessageService.class));
	}

	/**
	 * Registers for push messages, or tells the server the id this device already has.
	 */
	public void registerGCM(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals(""))
			GCMRegistrar.register(context, GCMIntentService.GCM_SENDER_ID);
		else
			UpdateRegistrationId(regId, context);
	}

	/**
	 * Sends the push registration id with this device's id to the server.
	 */
	public void UpdateRegistrationId(String regId, Context context) {
		checkVariables(context);
		if (BrasaRio.getInstance().getCurrentUser() == null)
			return;
		String deviceUdid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		BrasaRio.getInstance().UpdateDevice(regId, deviceUdid, context);
	}

	/**
	 * Asks the server whether this version must be updated; a forced update logs out to GHAlert.
	 */
	public void UpdateCheck(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			BrasaRio.getInstance().CheckUpdatesAvailable(version, context);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void startDailyAlarm(Context context, Class<?> receiver) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	public void startAlarmToCheckUpdate(Context context) {
		startDailyAlarm(context, CheckForUpdate.class);
	}

	public void startAlarmToClearLocationData(Context context) {
		startDailyAlarm(context, ClearLocationDatabase.class);
	}

	public void startAlarmToGetAttributeUpdates(Context context) {
		startDailyAlarm(context, CheckForAttributeUpdates.class);
	}

	/**
	 * Once the server asks for a rating, the rate-the-app card is offered for a day; then ReviewApp
	 * takes it down and tells the server it went unanswered, unless the user answered first
	 * (cancelAlarmToReviewApp).
	 */
	public void startAlarmToReviewApp(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ReviewApp.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	public void cancelAlarmToReviewApp(Context context) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ReviewApp.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	/* ******************** notifications ******************** */

	public void showNotification(NOTIFICATION_GROUP group, Context context) {
		showNotification(group, false, false, context);
	}

	/**
	 * Shows or refreshes the notification of a group from the unread rows in the database, or
	 * removes it when nothing is unread. noSound and noVibrate keep a refresh quiet. The push,
	 * sound and vibrate settings of the settings screens apply.
	 */
	public void showNotification(NOTIFICATION_GROUP group, boolean noSound, boolean noVibrate, Context context) {
		checkVariables(context);
		SettingsPreferences settings = SettingsPreferences.getInstance(context);
		DatabaseManager dm = DatabaseManager.getInstance(context);
		int count = 0;
		String title = null;
		String text = null;
		boolean push = settings.getPushNotificationEnabled();
		boolean sound = false;
		boolean vibrate = false;
		Class<?> tab = null;

		switch (group) {
		case HALOS: {
			List<HaloTable> halos = dm.getUnreadHalos();
			HaloTable latest = null;
			for (int i = 0; halos != null && i < halos.size(); i++) {
				HaloTable halo = halos.get(i);
				if (halo.contactTable != null && (halo.contactTable.blocked || halo.contactTable.masterBlocked))
					continue;
				if (latest == null)
					latest = halo;
				count++;
			}
			// without "all halos" only halos about the own interests are announced
			if (!settings.getPushNotificationAllHaloEnabled()) {
				push = push && settings.getPushNotificationInterestsHaloEnabled()
						&& dm.getLatestUnreadHaloWithSimilarInterests(dm.getAttributesForUser(Me)) != null;
			}
			sound = settings.getSoundHaloEnabled();
			vibrate = settings.getVibrateHaloEnabled();
			title = context.getString(R.string.halos);
			if (latest != null)
				text = latest.content;
			tab = HaloFeedView.class;
			break;
		}
		case CHATS: {
			List<MessageTable> messages = dm.getUnreadMessages();
			MessageTable latest = null;
			for (int i = 0; messages != null && i < messages.size(); i++) {
				MessageTable message = messages.get(i);
				if (message.toUserId != Me || isUserBlocked(message.fromUserId, context))
					continue;
				if (latest == null)
					latest = message;
				count++;
			}
			sound = true;
			vibrate = true;
			title = context.getString(R.string.chats);
			if (latest != null) {
				ContactTable sender = dm.getContactFromId(latest.fromUserId);
				String name = sender != null && sender.name != null ? sender.name : "";
				text = CustomLanguageText.getInstance().getNotificationTextForNewMessages(context, count, name);
			}
			tab = FriendsChat.class;
			break;
		}
		case FRIEND_REQUESTS: {
			List<NotificationTable> notifications = dm
					.getUnrenaNotificationOfType(Arrays.asList(NOTIFICATION_TYPE.FRIEND_REQUEST));
			if (notifications != null && notifications.size() > 0) {
				count = notifications.size();
				text = CustomLanguageText.getInstance().wantsToBeYourFriend(context,
						getName(notifications.get(0).contactTable));
			}
			push = push && settings.getPushNotificationRequestEnabled();
			sound = settings.getSoundRequestEnabled();
			vibrate = settings.getVibrateRequestEnabled();
			title = context.getString(R.string.notifications);
			tab = NotificationView.class;
			break;
		}
		case GENERAL_NOTIFICATIONS: {
			List<NOTIFICATION_TYPE> types = Arrays.asList(NOTIFICATION_TYPE.NEW_FRIEND, NOTIFICATION_TYPE.HALO_LIKE,
					NOTIFICATION_TYPE.PHOTO_LIKE, NOTIFICATION_TYPE.PHOTO_COMMENT);
			List<NotificationTable> notifications = dm.getUnrenaNotificationOfType(types);
			if (notifications != null && notifications.size() > 0) {
				count = notifications.size();
				NotificationTable latest = notifications.get(0);
				String name = getName(latest.contactTable);
				switch (latest.type) {
				case NEW_FRIEND:
					text = CustomLanguageText.getInstance().isYourFriend(context, name);
					break;
				case HALO_LIKE:
					text = name + " " + context.getString(R.string.likesyourhalo);
					break;
				case PHOTO_LIKE:
					text = name + " " + context.getString(R.string.likes_photo);
					break;
				case PHOTO_COMMENT:
					text = name + " " + context.getString(R.string.commented_photo);
					break;
				default:
					break;
				}
			}
			push = push && settings.getPushNotificationLikeEnabled();
			sound = settings.getSoundLikeEnabled();
			vibrate = settings.getVibrateLikeEnabled();
			title = context.getString(R.string.notifications);
			tab = NotificationView.class;
			break;
		}
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (count == 0 || !push) {
			notificationManager.cancel(group.ordinal());
			return;
		}

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("fragmentTagName", tab.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, group.ordinal(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notification).setContentTitle(title).setContentText(text)
				.setTicker(text).setNumber(count).setAutoCancel(true).setContentIntent(contentIntent);
		builder.setDefaults(getDefaults(settings, sound && !noSound, vibrate && !noVibrate));
		notify(notificationManager, context, null, group.ordinal(), builder);
	}

	/**
	 * One notification per user and type (tag), e.g. a response to a halo. extras go to the chat
	 * screen that the notification opens.
	 */
	public void showNotification(Context context, String ticker, String type, String text, int userId, Bundle extras,
			boolean noSound, boolean noVibrate, String imageHash) {
		SettingsPreferences settings = SettingsPreferences.getInstance(context);
		if (!settings.getPushNotificationEnabled())
			return;

		Intent intent = new Intent(context, MessagesView.class);
		if (extras != null)
			intent.putExtras(extras);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, userId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notification).setContentTitle(ticker).setContentText(text).setTicker(ticker)
				.setAutoCancel(true).setContentIntent(contentIntent);
		String uri = BrasaRio.getInstance().getImageUriForThumbnail(imageHash);
		if (uri != null) {
			Bitmap icon = getImageFromUnivImageLoader(context, uri);
			if (icon != null)
				builder.setLargeIcon(icon);
		}
		builder.setDefaults(getDefaults(settings, settings.getSoundHaloEnabled() && !noSound,
				settings.getVibrateHaloEnabled() && !noVibrate));

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notify(notificationManager, context, type, userId, builder);
	}

	/**
	 * Sound needs the master switch and the time window of the sound settings (quarter hours of
	 * the day); vibration needs the master switch.
	 */
	private int getDefaults(SettingsPreferences settings, boolean sound, boolean vibrate) {
		int defaults = Notification.DEFAULT_LIGHTS;
		Calendar now = Calendar.getInstance();
		int quarter = now.get(Calendar.HOUR_OF_DAY) * 4 + now.get(Calendar.MINUTE) / 15;
		if (sound && settings.getSoundEnabled() && quarter >= settings.getSoundAlertMinTime()
				&& quarter <= settings.getSoundAlertMaxTime())
			defaults |= Notification.DEFAULT_SOUND;
		if (vibrate && settings.getVibrateEnabled())
			defaults |= Notification.DEFAULT_VIBRATE;
		return defaults;
	}

	private void notify(NotificationManager notificationManager, Context context, String tag, int id,
			NotificationCompat.Builder builder) {
		Notification notification = builder.build();
		// from Android 8 a notification is only shown in a channel
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
			notification = Notification.Builder.recoverBuilder(context, notification)
					.setChannelId(NOTIFICATION_CHANNEL).build();
		}
		notificationManager.notify(tag, id, notification);
	}

	private String getName(ContactTable contact) {
		return contact != null && contact.name != null ? contact.name : "";
	}

	public void cancelNotification(NOTIFICATION_GROUP group, Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(group.ordinal());
	}

	/**
	 * Removes the notification shown for this user, e.g. after blocking them.
	 */
	public void cancelNotification(int userId) {
		if (appContext == null)
			return;
		NotificationManager notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(RESPONSE_NOTIFICATION_TAG, userId);
	}

	/* ******************** friends and blocking ******************** */

	public boolean isUserBlocked(int userId, Context context) {
		ContactTable contact = DatabaseManager.getInstance(context).getContactFromId(userId);
		return contact != null && (contact.blocked || contact.masterBlocked);
	}

	/**
	 * 0 no relation, 1 friends, 2 request sent, 3 request received.
	 */
	public int friendShipStatus(int userId, Context context) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		if (dm.isFriend(userId) != null)
			return FRIENDSHIP_FRIENDS;
		if (dm.friendRequestSent(userId) != null)
			return FRIENDSHIP_REQUEST_SENT;
		if (dm.friendRequestReceived(userId) != null)
			return FRIENDSHIP_REQUEST_RECEIVED;
		return FRIENDSHIP_NONE;
	}

	public void addFriendButtonChange(ImageView button, int userId, Context context) {
		if (button == null)
			return;
		switch (friendShipStatus(userId, context)) {
		case FRIENDSHIP_FRIENDS:
			button.setImageResource(R.drawable.icon_friends);
			break;
		case FRIENDSHIP_REQUEST_SENT:
			button.setImageResource(R.drawable.icon_add_friend_selected);
			break;
		default:
			button.setImageResource(R.drawable.btn_add);
			break;
		}
	}

	/**
	 * Opens the popup that fits the friendship: unfriend, cancel the sent request, answer the
	 * received one, or send a request.
	 */
	public void showAddFriendPopUp(Context context, ContactTable contact) {
		if (contact == null)
			return;
		DatabaseManager dm = DatabaseManager.getInstance(context);
		Intent popup = new Intent(context, PopUp.class);
		popup.putExtra("userId", contact.userId);
		popup.putExtra("userName", contact.name);
		popup.putExtra("userImageHash", contact.imageHash);

		Friends friend = dm.isFriend(contact.userId);
		FriendRequest sent = dm.friendRequestSent(contact.userId);
		FriendRequest received = dm.friendRequestReceived(contact.userId);
		if (friend != null) {
			popup.putExtra("PopUpType", PopUp.PopUpType.unfriend_popup);
			popup.putExtra("friendid", friend.friendid);
		} else if (sent != null) {
			popup.putExtra("PopUpType", PopUp.PopUpType.cancel_friend_request);
			popup.putExtra("requestid", sent.requestid);
		} else if (received != null) {
			popup.putExtra("PopUpType", PopUp.PopUpType.confirm_friend_request);
			popup.putExtra("requestid", received.requestid);
		} else {
			popup.putExtra("PopUpType", PopUp.PopUpType.add_friend);
		}
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popup);
	}

	/**
	 * Pictures can only be sent to friends: offers a friend request, or says one is pending.
	 */
	public void showNotFriendPictureMessagePopUp(Context context, ContactTable contact) {
		if (contact == null)
			return;
		Intent popup = new Intent(context, PopUp.class);
		if (DatabaseManager.getInstance(context).friendRequestSent(contact.userId) != null)
			popup.putExtra("PopUpType", PopUp.PopUpType.friend_request_already_sent_picture_message_popup);
		else
			popup.putExtra("PopUpType", PopUp.PopUpType.not_friend_picture_message_popup);
		popup.putExtra("userId", contact.userId);
		popup.putExtra("userName", contact.name);
		popup.putExtra("userImageHash", contact.imageHash);
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popup);
	}

	/**
	 * Asks to turn location on when the network location provider is off.
	 */
	public void showLocationPopup(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Intent popup = new Intent(context, PopUp.class);
			popup.putExtra("PopUpType", PopUp.PopUpType.access_to_location);
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(popup);
		}
	}

	/* ******************** walkthrough ******************** */

	public boolean skipWalkThrough(Context context) {
		return context.getSharedPreferences(WALKTHROUGH_PREFS, Context.MODE_PRIVATE).getBoolean("skip", false);
	}

	public void setSkipWalkThrough(Context context, boolean skip) {
		context.getSharedPreferences(WALKTHROUGH_PREFS, Context.MODE_PRIVATE).edit().putBoolean("skip", skip)
				.commit();
	}

	/**
	 * The walkthrough screen of this step, or null once the walkthrough is skipped or done.
	 */
	public Fragment showWalkThrough(WalkThrough.WalkThroughType type, Context context) {
		if (skipWalkThrough(context))
			return null;
		WalkThrough fragment = new WalkThrough();
		Bundle args = new Bundle();
		args.putSerializable("WalkThroughType", type);
		fragment.setArguments(args);
		return fragment;
	}

	/* ******************** files ******************** */

	private File getStorageDir(String dir) {
		return new File(Environment.getExternalStorageDirectory(), dir);
	}

	private File getStorageFile(String dir, String name) {
		File folder = getStorageDir(dir);
		folder.mkdirs();
		return new File(folder, name);
	}

	private Uri getStorageUri(String dir, String name) throws IOException {
		File folder = getStorageDir(dir);
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Cannot create " + folder);
		return Uri.fromFile(new File(folder, name));
	}

	public void createProfileImageDir() {
		getStorageDir(PROFILE_PIC_DIR).mkdirs();
	}

	public File getProfileFile(String imageName) {
		return getStorageFile(PROFILE_PIC_DIR, imageName);
	}

	public File getOriginalFile(String imageName) {
		return getStorageFile(ORIGINAL_PIC_DIR, imageName);
	}

	public File getCoverPhotoFile(String imageName) {
		return getStorageFile(COVER_PHOTO_DIR, imageName);
	}

	public Uri getPhotoUri(String imageName) throws IOException {
		return getStorageUri(PHOTOS_DIR, imageName);
	}

	public Uri getTempFileUri(String imageName) throws IOException {
		return getStorageUri(TEMP_DIR, imageName);
	}

	public Uri getSentImageUri(String imageName) throws IOException {
		return getStorageUri(SENT_IMAGES_DIR, imageName);
	}

	public Uri getRecievedImageUri(String imageName) throws IOException {
		return getStorageUri(RECEIVED_IMAGES_DIR, imageName);
	}

	public Uri getRecievedImageThumbnailUri(String imageName) throws IOException {
		return getStorageUri(MESSAGE_THUMBNAILS_DIR, imageName);
	}

	public Uri getSentHaloImageUri(String imageName) throws IOException {
		return getStorageUri(SENT_HALO_IMAGES_DIR, imageName);
	}

	public Uri getRecievedHaloImageUri(String imageName) throws IOException {
		return getStorageUri(RECEIVED_HALO_IMAGES_DIR, imageName);
	}

	/**
	 * The local copy of an own profile picture, or null when there is none.
	 */
	public String getImagePathForProfilePicLocal(String imageHash) {
		if (!isValidHash(imageHash))
			return null;
		File file = getProfileFile(imageHash);
		return file.exists() ? file.getPath() : null;
	}

	/**
	 * The image's local copy under localDir when there is one, otherwise its address in bucket on
	 * the image host.
	 */
	public String getImage(String imageHash, String localDir, String bucket) {
		if (!isValidHash(imageHash))
			return null;
		File local = new File(getStorageDir(localDir), imageHash);
		if (local.exists())
			return Uri.fromFile(local).toString();
		return BrasaRioRestClient.getInstance().getImageUrl() + bucket + "/" + imageHash;
	}

	private boolean isValidHash(String imageHash) {
		return imageHash != null && imageHash.length() > 0 && !imageHash.equalsIgnoreCase("null");
	}

	/**
	 * The file behind a picked picture. Pictures without a file path (other apps' providers) are
	 * copied to the temp folder first. Null when it cannot be read.
	 */
	public File getFileFromMediaUri(ContentResolver resolver, Uri uri, Context context) {
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new File(uri.getPath());

		Cursor cursor = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String path = cursor.getString(0);
					if (path != null && new File(path).exists())
						return new File(path);
				}
			} finally {
				cursor.close();
			}
		}

		try {
			InputStream in = resolver.openInputStream(uri);
			if (in == null)
				return null;
			File copy = new File(getTempFileUri("media_" + System.currentTimeMillis() + ".jpg").getPath());
			try {
				OutputStream out = new FileOutputStream(copy);
				try {
					copyStream(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return copy;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies src to dest; a missing src copies nothing, a failure is logged and leaves dest
	 * incomplete.
	 */
	public void copyFile(File dest, File src) {
		if (src == null)
			return;
		try {
			InputStream in = new FileInputStream(src);
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					copyStream(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "copyFile " + src + " -> " + dest + ": " + e.getMessage());
		}
	}

	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/**
	 * Starts the download of a halo picture that is not on the device yet; without a network it
	 * is queued for RequestService.
	 */
	public void downloadHaloPictureThumbnail(Halo halo, Context context) {
		try {
			String destImageUri = getRecievedHaloImageUri(halo.getHaloImage()).getPath();
			if (new File(destImageUri).exists())
				return;
			if (activeNetworkAvailable(context)) {
				String sourceImageUri = BrasaRio.getInstance().getHaloImageUri(halo.getHaloImage());
				new DownloadFromServer(sourceImageUri, destImageUri, halo.getCId(), halo.getHaloId(), -1, context)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				addToPendingRequest(context, PENDING_REQUEST_TYPE.DOWNLOAD_HALO_IMAGE, halo.getHaloId());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the download of a picture message's thumbnail that is not on the device yet; without
	 * a network it is queued for RequestService.
	 */
	public void downloadPictureMessageThumbnail(MessageTable message, Context context) {
		try {
			String destImageUri = getRecievedImageThumbnailUri(message.content).getPath();
			if (new File(destImageUri).exists())
				return;
			if (activeNetworkAvailable(context)) {
				String sourceImageUri = BrasaRio.getInstance().getImageUriForRecievedImagesThumbnails(message.content);
				new DownloadFromServer(sourceImageUri, destImageUri, message.cId, message.cId, -1, context)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				addToPendingRequest(context, PENDING_REQUEST_TYPE.DOWNLOAD_PICTURE_MESSAGE_THUMBNAIL, message.cId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* ******************** images ******************** */

	/**
	 * The image if Universal Image Loader already holds it in memory or on disk, otherwise null.
	 */
	public Bitmap getImageFromUnivImageLoader(Context context, String uri) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (uri == null || !imageLoader.isInited())
			return null;
		List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, imageLoader.getMemoryCache());
		if (bitmaps != null && bitmaps.size() > 0)
			return bitmaps.get(0);
		File file = DiskCacheUtils.findInCache(uri, imageLoader.getDiskCache());
		if (file != null && file.exists())
			return BitmapFactory.decodeFile(file.getPath());
		return null;
	}

	/**
	 * Decodes a drawable resource scaled down by a power of two to about the requested size.
	 */
	public Drawable decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return new BitmapDrawable(res, BitmapFactory.decodeResource(res, resId, options));
	}

	/**
	 * Sets a background while keeping the view's padding (a nine-patch background would reset it).
	 */
	public void setViewBackgroundWithoutResettingPadding(View view, int backgroundResId) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		view.setBackgroundResource(backgroundResId);
		view.setPadding(left, top, right, bottom);
	}

	public int convertDpToPixel(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/* ******************** checks and text ******************** */

	public boolean activeNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * True, after telling the user, when there is no network.
	 */
	public boolean networkErrorMessage(Context context) {
		if (activeNetworkAvailable(context))
			return false;
		Toast.makeText(context, R.string.no_internet_text, Toast.LENGTH_SHORT).show();
		return true;
	}

	public boolean isAppInFront(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(context.getPackageName()))
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return false;
	}

	public boolean isServiceRunning(String serviceClassName, Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; services != null && i < services.size(); i++) {
			if (services.get(i).service.getClassName().equals(serviceClassName))
				return true;
		}
		return false;
	}

	public boolean checkEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Text that is not only white space.
	 */
	public boolean validText(String text) {
		return text != null && text.trim().length() > 0;
	}

	/**
	 * "HALOS" or "halos" becomes "Halos".
	 */
	public String toTitleCase(String text) {
		StringBuilder result = new StringBuilder(text.length());
		boolean startOfWord = true;
		for (char c : text.toCharArray()) {
			if (Character.isWhitespace(c)) {
				startOfWord = true;
				result.append(c);
			} else {
				result.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
				startOfWord = false;
			}
		}
		return result.toString();
	}

	/**
	 * "Ann Lee" becomes "Lee Ann".
	 */
	public String reverseWords(String text) {
		if (text == null)
			return null;
		String[] words = text.trim().split("\\s+");
		StringBuilder result = new StringBuilder();
		for (int i = words.length - 1; i >= 0; i--) {
			result.append(words[i]);
			if (i > 0)
				result.append(" ");
		}
		return result.toString();
	}

	/**
	 * The invitation link for one share medium (sms, email, whatsapp, twitter).
	 */
	public String getShareLink(Context context, String medium) {
		String shareUrl = ProfilePreferences.getInstance(context).getShareUrl();
		return shareUrl + (shareUrl.contains("?") ? "&" : "?") + "medium=" + Uri.encode(medium);
	}

	public String getFlurryApiKey() {
		return FLURRY_API_KEY;
	}

	/**
	 * keys and values are parallel arrays of event parameters, or null.
	 */
	public void logFlurryEvent(String event, String[] keys, String[] values, boolean timed) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; keys != null && values != null && i < keys.length && i < values.length; i++)
			parameters.put(keys[i], values[i]);
		FlurryAgent.logEvent(event, parameters, timed);
	}
}
