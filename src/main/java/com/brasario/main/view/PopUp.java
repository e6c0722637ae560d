/*
 * Shows one of many small confirmation or notice dialogs from a single activity, chosen by the
 * PopUpType extra that onCreate reads from the launching intent. Each builder method inflates a
 * layout (mostly update_points_dialog), fills the title and description from extras or string
 * resources, and wires the OK and cancel buttons. Actions such as friend requests, unfriending,
 * deleting a photo or comment, and logout call the BrasaRio, DatabaseManager and GHUtils
 * singletons, post EventBus events so other screens can react, and finish the activity. The
 * Facebook variant routes session changes through a UiLifecycleHelper, and shows a LoadingDialog
 * while the Graph request runs; lifecycle hooks are forwarded to the helper only when it was
 * created, and the dialog is shown or hidden only while isInFront is true.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.DeleteCommentPopupOk;
import com.brasario.main.event.DeletePhotoPopupOk;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.NotificationsUpdated;
import com.brasario.main.event.RegisterLocationListener;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.NotificationTable;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.GHUtils.NOTIFICATION_TYPE;
import com.brasario.main.utils.GHUtils.PENDING_REQUEST_TYPE;
import com.brasario.main.utils.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Date;

/**
 * Activity styled as a popup; one instance serves exactly one PopUpType and builds only that
 * dialog's views, so most fields are unused in most variants.
 */
public class PopUp extends SherlockFragmentActivity {
	private static String TAG = "PopUp";
	
	/**
	 * Callers pass one of these values as the serializable "PopUpType" extra; each value selects
	 * one builder method in onCreate's switch.
	 */
	public enum PopUpType {update_points, update_dailyquota,android_default,
		confirm_friend_request, add_friend, unfriend_popup,cancel_friend_request, halo_sent,
		select_people,access_to_location,add_facebook_info,addAccountInfoStatus,
		not_friend_picture_message_popup, friend_request_already_sent_picture_message_popup, logout,
		delete_photo, delete_comment};
	
	/**
	 * Intent extras captured in onCreate; builder methods and their click handlers read their
	 * arguments from here, so it must be set before any of them runs.
	 */
	Bundle extras;
	/**
	 * Created only in addFacebookInfo; showLoadingDialog, hideLoadingDialog and setLoadingMessage
	 * dereference it, so they are only reached on that path.
	 */
	LoadingDialog loadingDialog;
	/**
	 * Cleared in onPause and set in onResume; guards the loading dialog's fragment transactions,
	 * because committing one after the activity state is saved throws IllegalStateException.
	 */
	boolean isInFront = true;
	/**
	 * Non-null only for the add_facebook_info popup; every lifecycle override checks for null
	 * before forwarding to it.
	 */
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Registered with the UiLifecycleHelper; the Facebook SDK calls it on every session state
	 * change and it hands the change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG , "sendhalo onCreate");
		
		// Must run before setContentView, which every builder method calls, or the window feature
		// request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		extras = getIntent().getExtras();
		
		// Without extras nothing is inflated and the activity shows an empty window. The PopUpType
		// extra must be present, because a switch on a null enum throws NullPointerException.
		if (extras != null) {
			PopUpType type  = (PopUpType)extras.getSerializable("PopUpType");
			switch (type) {
			case update_points:
				updatePointsPopUpType();
				break;
			case update_dailyquota:
				updateDailyQuotaType();
				break;
			case android_default:
				showAndroidDefaultPopUp();
				break;
			case confirm_friend_request:
				confirmFriendRequest();
				break;
			case add_friend:
				addFriend();
				break;
			case unfriend_popup:
				unFriend();
				break;
			case cancel_friend_request:
				cancelFriendRequest();
				break;
			case halo_sent:
				halo_sent();
				break;
			case select_people:
				selectPeople();
				break;
			case access_to_location:
				accessToLocation();
				break;
			case add_facebook_info:
				// The only variant that needs savedInstanceState, which it passes to the Facebook
				// helper so a session can be restored after recreation.
				addFacebookInfo(savedInstanceState);
				break;
			case addAccountInfoStatus:
				addAccountInfoStatus();
				break;
			case not_friend_picture_message_popup:
				notFriendPictureMessagePopup();
				break;
			case friend_request_already_sent_picture_message_popup:
				friendRequestAlreadySentPictureMessagePopup();
				break;
			case logout:
				logout();
				break;
			case delete_photo:
				deletePhoto();
				break;
			case delete_comment:
				deleteComment();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Asks whether to delete one comment; commentId comes from the extras and is 0 if the caller
	 * passed none.
	 */
	private void deleteComment () {
		final int commentId = extras.getInt("commentId");
		
		
		setContentView(R.layout.update_points_dialog);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		
		// The question is carried by the title alone, so it is shown plain and left-aligned and
		// the description line is hidden.
		title.setTypeface(null, Typeface.NORMAL);
		title.setGravity(Gravity.LEFT);
		title.setText(R.string.deletecommentconfirm);
		
		findViewById(R.id.description).setVisibility(View.GONE);
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "deleteComment", (long)0);
				String[] key = {"button_press"};
				String[] value = {"deleteComment"};
				GHUtils.getInstance().logFlurryEvent("ui_action", key, value, false);
				
				// The delete request goes to BrasaRio first, then the activity finishes, then
				// DeleteCommentPopupOk carries the same id to any EventBus subscriber.
				BrasaRio.getInstance().deletePhotoComments(commentId);
				finish();
				EventBus.getDefault().post(new DeleteCommentPopupOk(commentId));
			}
		});
		
		TextView cancel    = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Same dialog as deleteComment, but for a photo identified either by a numeric id or by its
	 * image hash.
	 */
	private void deletePhoto () {
		final int photoId = extras.getInt("photoId");
		
		
		setContentView(R.layout.update_points_dialog);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		
		title.setTypeface(null, Typeface.NORMAL);
		title.setGravity(Gravity.LEFT);
		title.setText(R.string.deletephotoconfirm);
		
		findViewById(R.id.description).setVisibility(View.GONE);
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "deletePhoto", (long)0);
				// A photoId of 0, which is also what getInt returns when no photoId extra was
				// passed, is queued as a pending DELETE_PHOTO request keyed by the "imageHash"
				// extra, and no Flurry event is logged. Any other id goes straight to
				// BrasaRio.deletePhoto.
				if(photoId==0) {
					GHUtils.getInstance().addToPendingRequest(PopUp.this, PENDING_REQUEST_TYPE.DELETE_PHOTO, extras.getString("imageHash"));
				} else {
					String[] key = {"button_press"};
					String[] value = {"deletePhoto"};
					GHUtils.getInstance().logFlurryEvent("ui_action", key, value, false);
					BrasaRio.getInstance().deletePhoto(photoId);
				}
				
				finish();
				// The event carries both the id and the hash, so subscribers can match the photo
				// in either case, including id 0.
				EventBus.getDefault().post(new DeletePhotoPopupOk(photoId, extras.getString("imageHash")));
			}
		});
		
		TextView cancel    = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Confirms logout; cancel only closes.
	 */
	private void logout() {
		setContentView(R.layout.update_points_dialog);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(R.string.logout);
		description.setText(R.string.logoutconfirmation);
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "LoggedOut", (long)0);
				String[] key = {"button_press"};
				String[] value = {"LoggedOut"};
				GHUtils.getInstance().logFlurryEvent("ui_action", key, value, false);
				
				Log.v(TAG, "Logging out");
				// Hands this activity and SignUpOptions.class to GHUtils.logout, then closes the
				// popup.
				GHUtils.getInstance().logout(PopUp.this, SignUpOptions.class);
				finish();
			}
		});
		
		TextView cancel    = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Informational only: both OK and cancel just close the popup.
	 */
	private void friendRequestAlreadySentPictureMessagePopup () {
		setContentView(R.layout.update_points_dialog);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(R.string.not_friends_yet);
		description.setText(this.getResources().getString(R.string.friend_request_already_sent));
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		
		TextView cancel    = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Tells the user that picture messages need friendship, and offers to send a friend request to
	 * the user in the extras.
	 */
	private void notFriendPictureMessagePopup() {
		setContentView(R.layout.update_points_dialog);
		
		final int userId = extras.getInt("userId");
		extras.getString("userName");
		final String imageHash = extras.getString("userImageHash");

		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView cancel= (TextView) findViewById(R.id.cancel);
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(R.string.not_friends_yet);
		description.setText(this.getResources().getString(R.string.picture_message_not_friend_error));
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addFriendOk", (long)0);
				// Sends the request using the userId and userImageHash extras; sendFriendRequest
				// writes it locally and to the server before the popup closes.
				sendFriendRequest(userId, imageHash);
				finish();
			}
		});
		
		// The cancel button is made visible explicitly here, unlike the other builders that leave
		// it as the layout defines it.
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Reports the result of adding account info, passed as the "status" string extra.
	 */
	public void addAccountInfoStatus () {
		
		setContentView(R.layout.update_points_dialog);
		ImageView image = (ImageView)findViewById(R.id.thumbnail);
		image.setVisibility(View.GONE);
		
		String status = extras.getString("status");
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		// Uses contains, so any status text that includes "success" matches; for any other text
		// the layout stays as inflated and OK gets no listener.
		if(status.contains("success")) {
			title.setText(R.string.infoaddedsuccess);
			title.setGravity(Gravity.CENTER);
			description.setVisibility(View.INVISIBLE);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {				
					finish();
				}
			});
		}
	}
	
	/**
	 * Shows only the youneedpeople description, with the title and thumbnail hidden; both buttons
	 * only close.
	 */
	public void selectPeople () {
		setContentView(R.layout.update_points_dialog);
		ImageView image = (ImageView)findViewById(R.id.thumbnail);
		image.setVisibility(View.GONE);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setVisibility(View.GONE);
		String desc = getResources().getString(R.string.youneedpeople);
		description.setText(desc);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		
		TextView cancel    = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Builds the Facebook connect popup around a LoginButton; tapping it starts Facebook login
	 * with the permission list below.
	 */
	public void addFacebookInfo (Bundle savedInstanceState) {
		// The only place the loading dialog is created, so it exists before any session callback
		// can call setLoadingMessage or showLoadingDialog.
		loadingDialog = new LoadingDialog();
		setContentView(R.layout.add_facebook_info);
		
		TextView view        = (TextView)findViewById(R.id.title);
		LoginButton ok       = (LoginButton)findViewById(R.id.ok);
		TextView deny        = (TextView)findViewById(R.id.deny);
		TextView description = (TextView)findViewById(R.id.description);
		
		description.setText(R.string.wewillnotpostonfb);
		deny.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "gpsSettingCancel", (long) 0);
				finish();
			}
		});
		
		// Read permissions the LoginButton requests when tapped; the login result comes back
		// through onActivityResult to uiHelper and then to callback.
		ok.setReadPermissions(Arrays.asList("email",
				"user_birthday",
				"user_about_me",
				"user_friends",
				"user_groups",
				"user_birthday",
				"user_hometown",
				"user_location",
				"user_relationships",
				"user_work_history",
				"user_education_history",
				"user_interests",
				"user_religion_politics",
				"user_actions.music",
				"user_activities",
				"user_groups",
				"user_likes",
				"user_relationship_details",
				"user_website",
				"user_status",
				
				//facebookFriendsPermission
				"friends_interests",
				"friends_birthday",
				"friends_about_me",
				"friends_education_history",
				"friends_work_history"));
		
		// The helper must get the same savedInstanceState and must be created here, because
		// onActivityResult, onResume, onPause and onSaveInstanceState forward to it only when it
		// is non-null.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * Asks the user to turn location on, reusing the confirm_friend_request layout with a
	 * sad-smiley thumbnail and recoloured yes/cancel buttons.
	 */
	public void accessToLocation () {		
		setContentView(R.layout.confirm_friend_request);
		
		ImageView image      = (ImageView)findViewById(R.id.thumbnail);
		image.setImageResource(R.drawable.sad_smiley);
		
		TextView title       = (TextView) findViewById(R.id.title);
		TextView ok          = (TextView) findViewById(R.id.ok);
		ok.setBackgroundColor(Color.parseColor("#aa66cc"));
		ok.setTextColor(Color.parseColor("#FFFFFF"));
		
		TextView deny        = (TextView) findViewById(R.id.deny);
		ok.setText(R.string.yes);
		deny.setText(R.string.cancel);
		deny.setBackgroundColor(Color.parseColor("#FFFFFF"));
		deny.setTextColor(Color.parseColor("#aa66cc"));
		
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(R.string.locationOff);
		description.setText(R.string.turnonthelocation);
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "gpsSettingOpen", (long)0);
				openLocationSetting();
			}
		});
		
		deny.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "gpsSettingCancel", (long) 0);
				finish();
			}
		});
	}
	
	/**
	 * Posts RegisterLocationListener to the default EventBus first, then opens the system
	 * location-source settings and finishes, so leaving settings returns to whatever screen opened
	 * this popup.
	 */
	public void  openLocationSetting () {
		RegisterLocationListener event = new RegisterLocationListener();
		EventBus.getDefault().post(event);
		
		Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(callGPSSettingIntent);
		finish();
	}
	
	/**
	 * Confirms that a message was sent, either to a count of people or to one named person.
	 */
	public void halo_sent () {
		setContentView(R.layout.update_points_dialog);
		ImageView image = (ImageView)findViewById(R.id.thumbnail);
		image.setVisibility(View.GONE);
		
		int numberOfUsers = extras.getInt("numberOfUsers");
		String name = extras.getString("name", null);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(R.string.yay);
		// Built from the count: with numberOfUsers 3 this gives youmessaged + " 3 " + people + " "
		// + rightnow + " :)". A missing count gives 0.
		String desc = getResources().getString(R.string.youmessaged) + " " + numberOfUsers + " " + getResources().getString(R.string.people) + " " + getResources().getString(R.string.rightnow) + " :)"; 

		// When a "name" extra is present it replaces the count text, giving youmessaged + " " +
		// name + " " + rightnow + " :)".
		if (name != null) {
			desc = getResources().getString(R.string.youmessaged) + " " + name + " " + getResources().getString(R.string.rightnow) + " :)";
		}
		
		description.setText(desc);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		
		// A single-button popup: OK gets a different background and cancel is removed from the
		// layout.
		ok.setBackgroundResource(R.drawable.popup_buton3);
		findViewById(R.id.cancel).setVisibility(View.GONE);
	}
	
	/**
	 * Asks whether to retract a pending friend request. This overload only builds the dialog; the
	 * two-argument overload carries out the cancel.
	 */
	public void cancelFriendRequest() {
		setContentView(R.layout.update_points_dialog);
		
		final int userid = extras.getInt("userId");
		final int requestid = extras.getInt("requestid");
		String name = extras.getString("userName");
		
		String imageHash = extras.getString("userImageHash");
		
		ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
		// A null thumbnail URI for the hash falls back to the bundled user36 drawable instead of
		// loading an image.
		String uri = BrasaRio.getInstance().getImageUriForThumbnail(imageHash);
		Log.v(TAG, "uri: " + uri);
		if(uri != null) {
			ImageLoader.getInstance().displayImage(uri, thumbnail);
        } else {
			thumbnail.setImageResource(R.drawable.user36);
		}
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(name);
		description.setText(this.getResources().getString(R.string.cancelFriendResquest));
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "retract", (long)0);
				// The two-argument overload updates the database and server, posts
				// FriendRequestCancelled and finishes, so this handler does not finish itself.
				cancelFriendRequest(requestid, userid);
			}
		});
		
		TextView cancel    = (TextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Confirms removing a friend; friendid and userId are separate extras and both are passed on,
	 * friendid to the server call and both to the local database.
	 */
	public void unFriend () {
		setContentView(R.layout.update_points_dialog);
		
		final int friendid = extras.getInt("friendid");
		final int userid   = extras.getInt("userId");
		String name 	   = extras.getString("userName");
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		ok.setText(R.string.ok);
		
		TextView deny  = (TextView) findViewById(R.id.cancel);
		deny.setText(R.string.cancel);
		
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(name);
		description.setText(this.getResources().getString(R.string.unfriend) + " " + name);
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "unfriendOk", (long)0);
				unfriend(friendid, userid);
			}
		});
		
		deny.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		// Logged when the dialog is built, separately from the "unfriendOk" event sent only on
		// confirmation.
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "unfriend", (long)0);
	}
	
	/**
	 * Shows a platform AlertDialog with the "title" and "body" extras instead of the custom
	 * layout.
	 */
	public void showAndroidDefaultPopUp() {
		setContentView(R.layout.update_points_dialog);
		
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.parent);
		// The custom layout is inflated but its root is hidden, so only the AlertDialog is
		// visible; its OK button finishes the activity.
		parent.setVisibility(View.INVISIBLE);
		
		String title = extras.getString("title");
		String body  = extras.getString("body");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(body)
		       .setTitle(title)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		           }
		       });
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Announces earned points; addedPoints is 0 when absent, and the sentence is composed by
	 * CustomLanguageText.morePointNow.
	 */
	public void updatePointsPopUpType () {
		
		setContentView(R.layout.update_points_dialog);
		
		int addedPoints = extras.getInt("addedPoints");
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		String descText = CustomLanguageText.getInstance().morePointNow(this, addedPoints);		
		description.setText(descText);
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
	}
	
	/**
	 * Like updatePointsPopUpType, but reads a float "addedQuota" and composes the text with
	 * morePeopleNow.
	 */
	public void updateDailyQuotaType () {
		setContentView(R.layout.update_points_dialog);
		
		float addedQuota = extras.getFloat("addedQuota");
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView description = (TextView) findViewById(R.id.description);
		
		String descText = CustomLanguageText.getInstance().morePeopleNow(this, addedQuota);
		description.setText(descText);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
	}
	
	/**
	 * Lets the user accept or deny an incoming friend request; the cancel button is relabelled
	 * deny.
	 */
	public void confirmFriendRequest() {
		setContentView(R.layout.update_points_dialog);
		
		final int userid = extras.getInt("userId");
		final int requestid = extras.getInt("requestid");
		String name = extras.getString("userName");
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView ok    = (TextView) findViewById(R.id.ok);
		TextView deny  = (TextView) findViewById(R.id.cancel);
		deny.setText(R.string.deny);
		
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(name);
		String descText = CustomLanguageText.getInstance().getTextToAcceptFriend(this, name);
		
		description.setText(descText);
		
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons first ask the database whether requestid is still a valid friend
				// request; if not, they only close the popup, so nothing is sent or changed.
				if(DatabaseManager.getInstance(getApplicationContext()).isValidFriendRequest(requestid)) {
					
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "accept", (long)0);
					String url   = getResources().getString(R.string.acceptFriendRequest_u);
					String[] key = {getResources().getString(R.string.requestid_p)};
					// The server call gets the accept URL, the ids, and the request-id parameter
					// name as its key array.
					BrasaRio.getInstance().acceptFriendRequest(url, requestid, userid, getApplicationContext(), key);
					
					ContactTable contact = DatabaseManager.getInstance(getApplicationContext()).getContactFromId(userid);
					
					// Replaces the contact's FRIEND_REQUEST notification with an unread NEW_FRIEND
					// notification dated now, then posts NotificationsUpdated so listeners reload.
					DatabaseManager.getInstance(getApplicationContext()).deleteNotification(NOTIFICATION_TYPE.FRIEND_REQUEST, contact);
					NotificationTable notificationTable1 = new NotificationTable();
					notificationTable1.contactTable = contact;
					notificationTable1.createdAt = new Date();
					notificationTable1.type = NOTIFICATION_TYPE.NEW_FRIEND;
					notificationTable1.read = false;
					
					DatabaseManager.getInstance(getApplicationContext()).addNotification(notificationTable1);
					
					NotificationsUpdated event = new NotificationsUpdated();
					EventBus.getDefault().post(event);
				}
				
				finish();
			}
		});
		
		deny.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(DatabaseManager.getInstance(getApplicationContext()).isValidFriendRequest(requestid)) {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "deny", (long)0);
					String url = getResources().getString(R.string.denyFriendRequest_u);
					// Marks the request denied locally and posts FriendRequestDenied before the
					// server call is made, then removes the contact's FRIEND_REQUEST notification
					// and posts NotificationsUpdated.
					DatabaseManager.getInstance(getApplicationContext()).denyFriendRequest(requestid);
					
					FriendRequestDenied event = new FriendRequestDenied();
					event.requestid = requestid;
					event.userId = userid;
					EventBus.getDefault().post(event);
					
					BrasaRio.getInstance().denyFriendRequest(url, requestid, userid);
					
					ContactTable contact = DatabaseManager.getInstance(getApplicationContext()).getContactFromId(userid);
					
					DatabaseManager.getInstance(getApplicationContext()).deleteNotification(NOTIFICATION_TYPE.FRIEND_REQUEST, contact);
					
					NotificationsUpdated event1 = new NotificationsUpdated();
					EventBus.getDefault().post(event1);
				}
				
				finish();
			}
		});
	}
	
	/**
	 * Offers to send a friend request to the user in the extras, showing that user's thumbnail or
	 * the user36 fallback.
	 */
	public void addFriend () {
		setContentView(R.layout.update_points_dialog);
		
		final int userId            = extras.getInt("userId");
		String name                 = extras.getString("userName");
		final String imageHash      = extras.getString("userImageHash");
		
		ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
		String uri = BrasaRio.getInstance().getImageUriForThumbnail(imageHash);
		Log.v(TAG, "uri: " + uri);
		if( uri != null) {
			ImageLoader.getInstance().displayImage(uri, thumbnail);
        } else {
			thumbnail.setImageResource(R.drawable.user36);
		}
		
		TextView title       = (TextView) findViewById(R.id.title);
		TextView ok          = (TextView) findViewById(R.id.ok);
		TextView cancel      = (TextView) findViewById(R.id.cancel);
		TextView description = (TextView) findViewById(R.id.description);
		
		title.setText(name);
		
		// userId 228 gets the addfriendbotmessage text, and its OK only logs the event and closes
		// without sending any request; every other id sends one.
		if(userId == 228) {
			description.setText(R.string.addfriendbotmessage);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addFriendOk", (long)0);
					finish();
				}
			});
		} else {
			description.setText(this.getResources().getString(R.string.sendfriendrequestto));
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addFriendOk", (long)0);
					sendFriendRequest(userId, imageHash);
				}
			});
		}
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Logged when the dialog is built; "addFriendOk" is logged separately when OK is pressed.
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addFriend", (long)0);
	}
	
	/**
	 * Records a new outgoing friend request locally, sends it to the server, then closes the
	 * popup; this requires a current user from BrasaRio.
	 */
	public void sendFriendRequest(int userid, String imageHash) {
		String url = getResources().getString(R.string.friendRequest_u);
		
		FriendRequest fr = new FriendRequest();
		
		// The request goes from the current user to userid, with the cancelled, accepted and
		// denied flags all false, linked to the local contact for userid.
		fr.requestfromuserid = BrasaRio.getInstance().getCurrentUser().getUserId(); 
		fr.requesttouserid = userid;
		fr.cancelled = false;
		fr.accepted = false;
		fr.denied = false;
		fr.contactTable = DatabaseManager.getInstance(this).getContactFromId(userid); 
		
		// The database returns a result whose updatedRequest holds the stored request, and its
		// crequestid is what the server call receives.
		fr = DatabaseManager.getInstance(this).addFriendRequest(fr, getApplicationContext(), false,imageHash).updatedRequest;
		
		int crequestid = fr.crequestid;
		
		BrasaRio.getInstance().sendFriendRequest(url, userid, crequestid, this);
		
		finish();
	}
	
	/**
	 * Removes the friendship in the local database first, then asks the server through BrasaRio,
	 * then closes.
	 */
	public void unfriend(int friendid, int userid) {
		String url = getResources().getString(R.string.friends_u);
		DatabaseManager.getInstance(this).unfriend(friendid, userid, getApplicationContext());
		BrasaRio.getInstance().unfriend(url, friendid, this);
		finish();
	}
	
	/**
	 * Cancels locally, then on the server, then posts FriendRequestCancelled with both ids, and
	 * only then finishes.
	 */
	public void cancelFriendRequest(int requestid, int userid) {
		String url = getResources().getString(R.string.cancelFriendRequest_u);
		DatabaseManager.getInstance(this).cancelFriendRequest(requestid);
		BrasaRio.getInstance().cancelFriendRequest(url, requestid, userid);
		
		FriendRequestCancelled event = new FriendRequestCancelled();
		event.requestid = requestid;
		event.userId = userid;
		EventBus.getDefault().post(event);
		
		finish();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	EventBus.getDefault().unregister(this);
    }
    
    /**
     * Handles Facebook session changes from the LoginButton flow; only an opened session does any
     * work.
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {

        Log.v(TAG, "onSessionStateChange");
        if (state.isOpened()) { // if session is opened
        	
        	EasyTracker.getTracker().sendEvent("ui_action", "button_press", "FBAddInfo", (long)0);
        	String[] key = {"button_press"};
    		String[] value = {"FBAddInfo"};
    		GHUtils.getInstance().logFlurryEvent("ui_action", key, value, false);
    		
        	// The message is set before the dialog is shown; both rely on the loadingDialog
        	// created in addFacebookInfo.
        	setLoadingMessage(getResources().getString(R.string.loggingin));
	        showLoadingDialog();
	        final Session fbSession = session;
			// Fetches the user's own Graph profile asynchronously; the result arrives in
			// onCompleted.
			Request.executeMeRequestAsync(session, new GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					try {
						if(user != null && fbSession != null) {
							Log.v(TAG, "onCompleted");
							Context context = getApplicationContext();
				   			// When GHUtils reports a network error, the callback returns at once
				   			// without reading the user.
				   			if(GHUtils.getInstance().networkErrorMessage(context)) {
				   				return;
				   			}
							
							String fbId           = user.getId();
				   			String accessToken    = fbSession.getAccessToken();
				   			
							// A missing Facebook id or access token hides the loading dialog,
							// shows a login-error toast and returns.
							if(fbId == null || accessToken == null) {
								hideLoadingDialog();
								Toast.makeText(PopUp.this.getBaseContext(), R.string.facebook_login_error, Toast.LENGTH_SHORT).show();
								return;
							}
							if(user.getProperty("email") != null) {
								user.getProperty("email").toString();
							}
							Resources res = getResources();
							String[] keys = {res.getString(R.string.id_p),res.getString(R.string.accesstoken_p)};
							
							String url = res.getString(R.string.accountInfo);
							// Sends the Facebook id and access token to the accountInfo URL, named
							// by the id_p and accesstoken_p parameter keys.
							BrasaRio.getInstance().FacebookAddInfo(fbId, accessToken, keys, url, getApplicationContext());
							
			   			} else {
			   				// A null user or session hides the loading dialog and shows a retry
			   				// toast.
			   				hideLoadingDialog();
							Toast.makeText(PopUp.this.getBaseContext(), R.string.errortryagain, Toast.LENGTH_LONG).show();
			   			}
					} catch(Exception e) {
						e.printStackTrace();
					}
					finish();
				}
			});
        } else if (state.isClosed()) {
            // A closed session is only logged.
            Log.i(TAG , "Logged out...");
        }
    }
    
    @SuppressWarnings("static-access")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Forwarding lets the Facebook SDK complete a login started by the LoginButton; uiHelper is
	   // null for every other popup type.
	   super.onActivityResult(requestCode, resultCode, data);
	   if(uiHelper != null) {
		   uiHelper.onActivityResult(requestCode, resultCode, data);
	   }
	}
	
    /**
     * Does nothing while paused. Otherwise it removes any fragment already tagged "loadingDialog"
     * in the same transaction, so two are never stacked, and adds the transaction to the back
     * stack.
     */
    public void showLoadingDialog () {
    	if(isInFront) {
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("loadingDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            loadingDialog.show(ft, "loadingDialog");
    	}
	}
	
	public void hideLoadingDialog() {
		// getDialog is null until the dialog fragment has been shown, and dismissal is skipped
		// while paused.
		if(isInFront && loadingDialog.getDialog()!= null) {
			loadingDialog.getDialog().dismiss();
		}
	}
	
	/**
	 * Requires loadingDialog to exist, which only addFacebookInfo guarantees.
	 */
	public void setLoadingMessage(String message) {
		loadingDialog.setProgressMessage(message);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the Facebook helper save session state; skipped for non-Facebook popups.
		if(uiHelper!=null) {
			uiHelper.onSaveInstanceState(outState);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared before anything else runs, so no later loading-dialog call commits a transaction
		// while paused.
		isInFront = false;
		Log.v(TAG, "onPause");
		if(uiHelper!=null) {
			uiHelper.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isInFront = true;
		// Runs the shared GHUtils resume work with the application context, then resumes the
		// Facebook helper if present.
		GHUtils.getInstance().toDoOnResume(getApplicationContext());
		if(uiHelper!=null) {
			uiHelper.onResume();
		}
	}
	
	@Override
    protected void onStop() {
	    super.onStop();
	    GHUtils.getInstance().toDoOnStop(getApplicationContext());
    }
}
