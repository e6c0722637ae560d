/*
 * A chat screen for one conversation with one other contact. onCreate reads the conversation or
 * contact from the intent extras, wires up the header, text box, emoji keyboard and picture
 * attachments, and fills the list through loader 1 one page at a time. The list is kept with the
 * newest message at the bottom. An outgoing message is written to the database first, shown at
 * once with a pending timer, and then handed to BrasaRio or UploadService; a later MessageSent
 * event marks it sent. Presence, typing state and friendship changes arrive as EventBus
 * onEventMainThread callbacks, so registering in onCreate and unregistering in onDestroy must stay
 * paired.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.AddFriendIM;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.ChatStatusEvent;
import com.brasario.main.event.ChatUnreadCounterUpdated;
import com.brasario.main.event.ContextChangedAck;
import com.brasario.main.event.ContextChangedEvent;
import com.brasario.main.event.ConversationUpdated;
import com.brasario.main.event.DownloadFromServerResult;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.FriendRequestReceived;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.GetPresence;
import com.brasario.main.event.MessagePage;
import com.brasario.main.event.MessageSent;
import com.brasario.main.event.NewMessage;
import com.brasario.main.event.RequestStartedFromPendingQueue;
import com.brasario.main.event.SendIM;
import com.brasario.main.event.Unfriend;
import com.brasario.main.event.UserPresence;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.Friends;
import com.brasario.main.model.MessageTable;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.DownloadFromServer;
import com.brasario.main.utils.EmojiconKeyboardHandler;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.MessageService;
import com.brasario.main.utils.UploadService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import eu.janmuller.android.simplecropimage.CropImage;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.json.JSONObject;

public class MessagesView extends SherlockFragmentActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "MessagesView";
	/**
	 * Request codes matched in onActivityResult. Inside this class only startCropImage starts an
	 * activity, and it uses CROP_IMAGE_RESULT. The two pick codes are handled as results that
	 * reach this activity from elsewhere.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_IMAGE_RESULT = 2;
	private static final int PICK_FROM_FILE = 3;
	/**
	 * The emoji popup, its container and its toggle button are built in onCreate and handed
	 * together to EmojiconKeyboardHandler, which onBackPressed and showProfile query before doing
	 * anything else.
	 */
	private EmojiconsPopup emojiconKeyboard;
	private View emojiconContainer;
	private ImageView addEmojicon;
	/**
	 * Extras of the launching intent. When they are null, onCreate skips all conversation setup,
	 * so lvAdapter, mLoadermanager and secondContact stay null.
	 */
	Bundle b;
	boolean reply_edit = false;
	/**
	 * Set to secondContact.userId in onCreate and written to the log in createReply.
	 */
	int responseKey=0;
	boolean all = false;
	boolean fromDb = false;
	EditText replyText;
	ImageView btnBlock;
	/**
	 * Main-thread handler; the list scroll listener posts getMessagePage through it instead of
	 * running it inside the scroll callback.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Id sent with each message: the friend id when the contact is a friend, otherwise the
	 * "haloId" extra. FriendRequestConfirmed and Unfriend events change it together with
	 * conversationType.
	 */
	int rootId;
	View userinforl;
	/**
	 * True while a page request to the server is outstanding. It is cleared only by the
	 * MessagePage handler, so repeated scrolls to the top cannot send a second request before the
	 * first answers.
	 */
	boolean requestedPage=false;
	private ListView lvReplyList;
	private MessagesViewArrayAdapter lvAdapter;
	private LinearLayout rootLayout;

	/**
	 * Loader 1 as most recently built by onCreateLoader. It is replaced on every restart because
	 * each restart builds a new query offset.
	 */
	private SQLiteCursorLoader mCursorLoader;
	private SQLiteOpenHelper mDbHelper;

	private LoaderManager mLoadermanager;

	String mCurFilter;

	SearchViewCompat.OnQueryTextListenerCompat mOnQueryTextListenerCompat;
	/**
	 * Day (time of day removed) of the last message that addDateElement looked at. It carries over
	 * between pages, so the first message of the next older page is compared with the oldest day
	 * already on screen.
	 */
	private Date prevDateOnScreen;

	private ImageView btAddImage;
	private PopupMenu imageOptionsPopup;
	/**
	 * File name of the picture being attached. onActivityResult uses it to find the temp and sent
	 * files, so it is saved in onSaveInstanceState in case the activity is recreated while the
	 * camera or cropper is in front.
	 */
	private String strImageName;

	SelectImageDialog selectImageDialog; 
	ImageView addFriendButton;
	ProgressBar historySpinner;
	ImageView sendReply;
	TextView subtitle;
	/**
	 * Gate for scroll paging. The scroll listener sets it false when it fires, and onLoadFinished
	 * sets it true again only after the next page is in the list, so one trip to the top asks for
	 * one page.
	 */
	private boolean loadHistory;
	EmojiconKeyboardHandler emojiconKeyboardHandler;
	View translateInfoBar;
	TextView translateInfo;
	View translationInfoIcon;
	TextView translationInfoIconText;
	boolean isStartActivityResult = false;

	/**
	 * Decides where the next older page comes from. Nothing happens unless fewer messages are
	 * shown than conversationTable.messageCount. If the database holds more rows than are shown,
	 * loader 1 is restarted; its offset is the shown count, so it returns the next older rows.
	 * Otherwise the server is asked once. Example: count 120, shown 40, database 60 gives
	 * loadConversation; shown 60, database 60 gives a server request.
	 */
	private Runnable getMessagePage = new Runnable() {
		public void run() {
			Log.i(TAG, "replyList: "+lvAdapter.getMessageCount());
			int conversationMsgCount = 0;
			// A new, unsaved conversation leaves the count at 0. The comparison below then fails
			// before conversationTable.cId is read.
			if (conversationTable != null) {
				conversationMsgCount = conversationTable.messageCount;
			} 
			if(lvAdapter.getMessageCount()<conversationMsgCount) {
				int dbMsgCount = (int) DatabaseManager.getInstance(getApplicationContext()).getMessageCount(conversationTable.cId);

				if(lvAdapter.getMessageCount()<dbMsgCount) {
					loadConversation();
				} else {
					// Spinner and request happen only once per outstanding page; the MessagePage
					// handler hides the spinner and reloads from the database.
					if(!requestedPage) {
						showHistorySpinner();
						requestedPage=true;
						GHUtils.getInstance().getMessagePage(getApplicationContext(), conversationTable);
					}
				}
			}
		}
	};

	/**
	 * Creates the Smack Chat with the contact, at most once. The address is the signature of
	 * second_user_id plus "@" and the host resource. It needs a ChatManager, which the
	 * UserPresence handler stores just before calling this; while newChat exists, later calls do
	 * nothing.
	 */
	public void createChat() {
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);
		String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		String host = getResources().getString(R.string.host);
		if(chatManager!=null&&newChat==null) {
			chatStateListener = new MessageListenerImpl();
			// The same listener object serves as the chat's listener and as chatStateListener, so
			// disconnectChat and onDestroy can later detach it from newChat.
			newChat = chatManager.createChat(usernameFrom+"@"+host, chatStateListener);
			// Tells the contact this user is active as soon as the chat exists; sentChatStatus
			// sends it only when it differs from the last state sent.
			sentChatStatus(ChatState.active);
		}
	}

	/**
	 * Builds a fresh picture file name and opens the image source dialog. The name is "image_",
	 * the current user id, then the millisecond clock, then ".jpg"; for example user 42 at time
	 * 5000 gives "image_425000.jpg".
	 */
	public void showSelectImageDialog() {
		strImageName = "image_" + 
				BrasaRio.getInstance().getCurrentUser().getUserId() + 
				String.valueOf(System.currentTimeMillis()) + ".jpg";
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("selectImageDialog");
        // Any earlier dialog, found by tag or because the reused instance is still added, is
        // removed in the same transaction, so show() does not add the fragment a second time.
        if (prev != null) {
            ft.remove(prev);
        }

        if(selectImageDialog.isAdded())
            ft.remove(selectImageDialog);

        ft.addToBackStack(null);

        // The dialog gets the same name that onActivityResult later uses to locate the temp and
        // sent image files.
        selectImageDialog.setStrImageName(strImageName);
        selectImageDialog.show(ft, "selectImage");

    }

	/**
	 * Detaches the listener and drops the chat, its manager and the chat state manager, so the
	 * next UserPresence event must supply a manager before createChat can build a new chat.
	 * newChat must be non-null here. The header falls back to offline.
	 */
	public void disconnectChat()
	{
		newChat.removeMessageListener(chatStateListener);
		newChat = null;
		chatManager=null;
		chatStateManager=null;
		showChatStatus(R.string.offline);
	}

	/**
	 * Stores an outgoing message and starts its delivery. The row is saved with sent=false and
	 * shown at once, which lets the MessageSent handler later match it by cId. Pictures ('P') are
	 * queued for UploadService. Any other type goes through BrasaRio.sendMessageForConversation
	 * with the new row's cId, the conversation type and the server conversation id.
	 */
	public void createReply(String message, char type) {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "messageSent", 0L);
		
		int touid = secondContact.userId;
		// A contact without a user id gets nothing stored or sent.
		if(touid == 0) {
			return;
		}
		// On the first send of a new conversation the conversation row is created here, and the
		// object returned by the database, carrying its cId, replaces the local one before the
		// message links to it. Later sends post ConversationUpdated instead.
		if(isNewConversation) {
			isNewConversation = false;
			conversationTable = new ConversationTable();
			conversationTable.contactTable = secondContact;
			conversationTable = DatabaseManager.getInstance(this).addConversation(conversationTable, true);			
		} else {
			ConversationUpdated event = new ConversationUpdated();
			event.conversation = conversationTable;
			event.updateView = true;
			EventBus.getDefault().post(event);			
		}
		MessageTable newMessage = new MessageTable();
		newMessage.content = message;
		newMessage.toUserId = touid;
		newMessage.fromUserId = BrasaRio.getInstance().getCurrentUser().getUserId();
		newMessage.rootid = rootId;
		Context context = getApplicationContext();
		// The return value is not checked, so the message is still stored and handed on whatever
		// the network check reports.
		GHUtils.getInstance().networkErrorMessage(context);
		Log.v(TAG, "response key: " + responseKey + " touid: " + touid + " second_user_id: " + second_user_id);
		newMessage.createdAt = new Date(System.currentTimeMillis());
		newMessage.sent = false;
		// Own messages are stored as read, so updateMessageViewForNewMessage does not call
		// markMessagesAsRead for them.
		newMessage.read = true;
		newMessage.messageType = type;
		newMessage.conversationTable = conversationTable;
		// addMessage returns the stored row, which carries the cId; null ends the send before
		// anything is shown.
		newMessage = DatabaseManager.getInstance(this).addMessage(newMessage, true);
		if(newMessage == null) {
			return;
		}
		updateMessageViewForNewMessage(newMessage);
		// The local row id passed to sendMessageForConversation. MessageSent events are matched to
		// list items and row views by this cId.
		int cResponseId = newMessage.cId;

		// For a picture, content is only the file name from strImageName; the upload is recorded
		// as pending, then UploadService is bound and asked to service pending uploads once its
		// binder arrives.
		if(type == 'P') {
			DatabaseManager.getInstance(context).addToPendingUploads(newMessage.cId, -1);

			ServiceConnection mConnection = new ServiceConnection() {

			    @Override
			    public void onServiceConnected(ComponentName className, IBinder service) {
			        UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
			        binder.getService().servicePendingUpload();
			    }

			    @Override
			    public void onServiceDisconnected(ComponentName arg0) {
			    }

			};
			Intent intent = new Intent(this, UploadService.class);
			// Each upload binding is kept in uploadConnections so onDestroy can unbind all of
			// them.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			uploadConnections.add(mConnection);
		} else {
			BrasaRio.getInstance().sendMessageForConversation(rootId, message, touid, 
					cResponseId, -1, type, conversationType, this, conversationTable.conversationid);
		}
	}


	/**
	 * Forces loader 1 to run again with its existing query. Loader 1 must already exist, because
	 * getLoader returns null before the first initLoader.
	 */
	public void restartLoading() {
		mLoadermanager.getLoader(1).forceLoad();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/MessagesView");
	}

	@Override
	public void onResume() {
		super.onResume();
		GHUtils.getInstance().toDoOnResume(getApplicationContext());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the crop activity started by this screen is in front, so leaving for the
		// cropper is not treated like leaving this screen.
		if (!isStartActivityResult)
			GHUtils.getInstance().toDoOnStop(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// Unregistering here pairs with the register in onCreate; without it, EventBus keeps
		// calling this destroyed activity.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if(newChat!=null)
			newChat.removeMessageListener(chatStateListener);
		// myServiceBinder is set only after doBindService has connected, so unbindService is
		// called only for a binding that exists.
		if(myServiceBinder!=null) {
			unbindService(myConnection);
			myServiceBinder = null;
		}
		for (ServiceConnection connection : uploadConnections) {
			unbindService(connection);
		}
		uploadConnections.clear();
		// MessageService.chatState is written by every sentChatStatus call; it is reset here so it
		// does not keep this screen's last typing state.
		MessageService.chatState = ChatState.active;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		savedInstance.putString("strImageName", strImageName);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
		strImageName = savedInstance.getString("strImageName");
	}
	
	/** One time Initialization */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the whole screen from the extras. It resolves the conversation and the contact,
		// starts presence checks, sets the friend or non-friend mode, creates the list adapter and
		// loads the first page. The emoji keyboard, image button and translation bar are set up
		// afterwards, outside the extras check.
		super.onCreate(savedInstanceState);
		getActionBar().hide();

		b= getIntent().getExtras();
		lato = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");
		raleWay = Typeface.createFromAsset(getAssets(),"fonts/Raleway-Regular.ttf");
		if (b != null) {
			Log.i(TAG, "fragment onCreate 1"+b.getString("snippet")+","+b.getString("var"));
		}

		// One dialog instance is created here and reused by showSelectImageDialog.
		selectImageDialog = new SelectImageDialog();
		setContentView(R.layout.friend_messages);
		friendsNameInit = (TextView) findViewById(R.id.friends_name_init);
		friendsNameInitiRl = findViewById(R.id.friends_name_initrl);
		userinforl = findViewById(R.id.userinforl);
		friendsNameInitiRl.setVisibility(View.VISIBLE);
		GHUtils.getInstance().checkVariables(getApplicationContext());
		// Registering before getStatus and getPresence below lets the answers to those requests
		// reach this activity's handlers.
		EventBus.getDefault().register(this);

		subtitle = (TextView) this.findViewById(R.id.subtitle);
		title = (TextView) this.findViewById(R.id.title);
		title.setTypeface(raleWay,Typeface.BOLD);
		subtitle.setTypeface(raleWay);
		replyText = (EditText) findViewById(R.id.reply_text);
		// The header shows offline until a UserPresence or ChatStatusEvent says otherwise.
		showChatStatus(R.string.offline);		
		sendReply = (ImageView) findViewById(R.id.send_reply);
		ImageView options = (ImageView) findViewById(R.id.topicon1);
		ImageView profilepic = (ImageView) findViewById(R.id.tabicon);
		btAddImage = (ImageView) findViewById(R.id.add_image);
		userinforl.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				showProfile();
			}
		});
		friendsNameInitiRl.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				showProfile();
			}
		});
		options.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View view) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "optionsChatWindow", 0L);
				
				if(optionsShowing)
					hideOptiosList();
				else
					showOptionsMenu(view);
			}
		});      

		// Sends typing state to the contact. A change that adds no characters (count 0, as in a
		// deletion) sends paused. Any insertion sends composing and restarts the 500 ms timer that
		// sends active once typing stops.
		replyText.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count == 0 )
				{
					sentChatStatus(ChatState.paused);
	
				}
				else
				{
					setTypingTimer();
					sentChatStatus(ChatState.composing);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {}

		});



		if(b!=null) {
			int conversationid = 0;
			conversationid  = b.getInt("conversationid");
			// Conversation id 0 or an unknown id gives null, which marks a new conversation. The
			// contact then comes from the "userid" extra, and createReply creates the conversation
			// row on the first send.
			conversationTable = DatabaseManager.getInstance(getApplicationContext()).getConversationTable(conversationid);
			if(conversationTable == null) {
				isNewConversation = true;
				int userid = b.getInt("userid");
				secondContact = DatabaseManager.getInstance(getApplicationContext()).getContactFromId(userid);
			} else {
				secondContact = conversationTable.contactTable;
			}
			responseKey = secondContact.userId;
			// Posts AddFriendIM with the contact's chat address, built the same way as in
			// createChat.
			addToXmpp(secondContact.userId);

			// Picks the badge colour from the last decimal digit of the user id; for example id 37
			// uses colorRes[7].
			int index = secondContact.userId%10;
			friendsNameInitiRl.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			// Only the first letter is shown, upper-cased. The badge stays until the profile
			// thumbnail finishes loading and hides it.
			if(secondContact.name!=null)
				friendsNameInit.setText(String.valueOf(secondContact.name.toUpperCase().charAt(0))); 
			title.setText(CustomLanguageText.getInstance().getUserNames(secondContact.name));
			title.setTextColor(Color.BLACK);

			second_user_id = secondContact.userId;
			// For a blocked contact no status or presence request is made and
			// MessageService.userid is not set, so the header stays offline.
			if(!GHUtils.getInstance().isUserBlocked(second_user_id, getApplicationContext())) {
				MessageService.userid = second_user_id;
				getStatus();
				getPresence();
			}

			String imageUri = BrasaRio.getInstance().getImageUriForThumbnail(secondContact.imageHash);
			if (imageUri != null) {
				ImageLoader.getInstance().displayImage(imageUri, profilepic,
						new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						friendsNameInitiRl.setVisibility(View.INVISIBLE);
						
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
			}
			// A friend row makes this a friend conversation ('F') that uses the friend id and the
			// normal camera icon. Without one the conversation is 'N', uses the "haloId" extra,
			// and the camera button shows a popup instead of the image dialog.
			friend = DatabaseManager.getInstance(this).isFriend(second_user_id);



			if(friend == null) {
				rootId = b.getInt("haloId");
				conversationType = 'N';
				btAddImage.setImageResource(R.drawable.camera_selector_not_friend);
			} else {
				conversationType = 'F';
				rootId=friend.friendid;
				btAddImage.setImageResource(R.drawable.camera_selector);
			}

			// The helper is shared by both cursor loaders built in onCreateLoader.
			mDbHelper = DatabaseManager.getInstance(this).getHelper();

			lvReplyList = (ListView) findViewById(R.id.lv_reply_list);
			// The adapter keeps and changes this same list directly, so it is the single store of
			// rows and date separators.
			ArrayList<Object> messages = new ArrayList<Object>();
			lvAdapter = new MessagesViewArrayAdapter(this, messages);
			lvReplyList.setAdapter(lvAdapter);

			lvReplyList.setOnScrollListener(new OnScrollListener() {   	       

				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					
				}

				// Requests an older page when the first row is visible, but only if the list is
				// longer than the screen. For example 30 rows with 10 visible and the first row at
				// index 0 posts getMessagePage. A list that fits on screen never pages.
				public void onScroll(AbsListView lv, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if(visibleItemCount > 0 && totalItemCount > visibleItemCount) {
						if(firstVisibleItem == 0) {
							if(loadHistory) {
								loadHistory = false;
								// get more items
								mHandler.post(getMessagePage);
							}
						}
					}
				}
			});

			lvReplyList.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// Tapping one of the user's own messages that is not yet sent shows a pending
					// notice; exceptions from the lookup are only printed.
					MessageItem messageTable = (MessageItem) parent.getItemAtPosition(position);
					try {
						if(!messageTable.message.sent) {
							if(messageTable.message.fromUserId == BrasaRio.getInstance().getCurrentUser().getUserId()) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.pending_response_tap),  Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// addDetailsToView wires the send actions and marks the conversation read. The loader
			// manager must be set before loadConversation, which reads it.
			addDetailsToView();
			mLoadermanager = getSupportLoaderManager();
			loadConversation();
		}  
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		rootLayout = (LinearLayout) findViewById(R.id.root_layout); 
		addEmojicon = (ImageView)findViewById(R.id.add_emojicon); 
		emojiconContainer = findViewById(R.id.emojicon_container);
		// The emoji popup is anchored to the root layout; the handler keeps the text box, toggle
		// and container in step with it.
		emojiconKeyboard = new EmojiconsPopup(rootLayout, 0, this);
		emojiconKeyboardHandler = new EmojiconKeyboardHandler((EmojiconEditText)replyText, addEmojicon, emojiconContainer, emojiconKeyboard, getApplicationContext());

		btAddImage.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// Picture messages are offered only in friend conversations; others get the
				// not-friend popup.
				if (conversationType == 'F')
				showSelectImageDialog();
				else {
					GHUtils.getInstance().showNotFriendPictureMessagePopUp(getApplicationContext(), secondContact);
				}
			}
		});
		
		// Second watcher on the same box: any text shows the send button and hides the camera
		// button, and an empty box does the reverse.
		replyText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
				toDoOnTextChanges(text.length());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {}
		});
		
		friendshipStatusIcon = (ImageView) findViewById(R.id.topicon2);
		friendshipStatusIcon.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				GHUtils.getInstance().showAddFriendPopUp(getApplicationContext(), secondContact);
			}
		});  

		// moveToEnd marks the first load, which does not restore a scroll position. loadHistory
		// starts false so no paging happens before the first page is in place.
		moveToEnd = true;
		loadHistory = false;
		
		translateInfoBar = findViewById(R.id.translateInfoBar);
		translateInfo = (TextView) findViewById(R.id.translateInfo);
		translationInfoIconText = (TextView) findViewById(R.id.message_translation_info_icon_text);
		translationInfoIcon = findViewById(R.id.message_translation_info_icon);
		
		findViewById(R.id.hideTranslateInfo).setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {
				translateInfoBar.setVisibility(View.GONE);	
			}
		});
        // Shows the translation bar on open when translation is on and the stored sender language
        // differs from the first two letters of the device language. For example device "pt" and
        // sender "en" gives "translated from English" with icon letter "E".
        if (conversationTable != null && !Locale.getDefault().getLanguage().substring(0, 2).equals(conversationTable.senderLanguage) && conversationTable.useTranslation) {
            String sourceLanguage = new Locale(conversationTable.senderLanguage).getDisplayLanguage();
            translateInfo.setText(getString(R.string.translated_from) + " " + sourceLanguage);
            translationInfoIconText.setText(sourceLanguage.substring(0, 1));
            translationInfoIcon.setVisibility(View.VISIBLE);
            translateInfoBar.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Posts AddFriendIM with the address of the given user: the signature of the id plus "@" and
	 * the host resource.
	 */
	public void addToXmpp(int second_user_id){
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);
		String user = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		String host = getResources().getString(R.string.host);
		AddFriendIM event = new AddFriendIM();
		event.user = user+"@"+host;
		EventBus.getDefault().post(event);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Clearing the flag first lets onStop work normally again, whatever the result.
		isStartActivityResult = false;
		// Camera results go to the cropper. A crop result deletes the camera temp file and sends
		// the cropped file, named strImageName, as a picture message. A gallery result is turned
		// into a file and cropped. Any result other than OK deletes the temp file.
		if(resultCode == Activity.RESULT_OK)
		{
			File file;
			switch (requestCode) {
			case PICK_FROM_CAMERA:
				
				try {
					Uri selectedImageUri = GHUtils.getInstance().getTempFileUri(strImageName);
					startCropImage(selectedImageUri.getPath(), GHUtils.getInstance().getSentImageUri(strImageName).getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case CROP_IMAGE_RESULT:
				try {
					file = new File(GHUtils.getInstance().getTempFileUri(strImageName).getPath());
					if (file.exists())
						file.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// content is the image file name; createReply queues its upload.
				createReply(strImageName, 'P');			
				break;
			case PICK_FROM_FILE:
				try {
					if (data.getData() != null) {
						File image = GHUtils.getInstance().getFileFromMediaUri(getContentResolver(), data.getData(), this);
						
						// A media URI that cannot be turned into a file shows a toast and stops
						// before cropping.
						if (image==null) {
							Toast.makeText(this, R.string.image_attach_error, Toast.LENGTH_SHORT).show();
							return;
						}
						startCropImage(image.getPath(), GHUtils.getInstance().getSentImageUri(strImageName).getPath());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}			
				break;
			default:
				break;
			}			
		} else {
			try {
				File file = new File(GHUtils.getInstance().getTempFileUri(strImageName).getPath());
				if (file.exists())
					file.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts the cropper, which reads imageSource and writes the result to imageTarget, the
	 * sent-image path for strImageName. The output is capped at the max_image_dimen resource.
	 * Setting isStartActivityResult first stops onStop from running its leave-screen work while
	 * the cropper is shown.
	 */
	private void startCropImage(String imageSource, String imageTarget) throws FileNotFoundException {
		isStartActivityResult = true;
	    Intent intent = new Intent(this, CropImage.class);
	    int maxDimen = (int) getResources().getDimension(R.dimen.max_image_dimen);
	    intent.putExtra("image-path", imageSource);
	    intent.putExtra("outputMaxXY", maxDimen);
	    intent.putExtra("scale", true);
	    intent.putExtra("aspectX", 0);
	    intent.putExtra("aspectY", 0);
	    intent.putExtra("save-image-path", imageTarget);

	    startActivityForResult(intent, CROP_IMAGE_RESULT);
	}

	public void setAddFriendSrc() {
		// Redrawing the add-friend icon needs a contact, so it does nothing before setup.
		if (secondContact!= null)
			GHUtils.getInstance().addFriendButtonChange(friendshipStatusIcon,secondContact.userId, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The block item's action view holds both the options button and the add-friend button;
		// the icon is set once the button exists.
		getSupportMenuInflater().inflate(R.menu.block_friend_menu, menu);
		View v = menu.findItem(R.id.item_block).getActionView();
		btnBlock = (ImageView) v.findViewById(R.id.block_btn);
		btnBlock.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View view) {
				if(optionsShowing)
					hideOptiosList();
				else
					showOptionsMenu(view);
			}
		});
		addFriendButton = (ImageView) v.findViewById(R.id.add_friend_button);
		addFriendButton.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				GHUtils.getInstance().showAddFriendPopUp(getApplicationContext(), secondContact);
			}
		});
		setAddFriendSrc();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Restarting rather than re-initialising makes the manager call onCreateLoader again, which
	 * builds a new query using the adapter's current message count as offset. initLoader alone
	 * would reuse the old query.
	 */
	public void loadConversation() {
		Loader l = mLoadermanager.getLoader(1);
		if (l != null) {
			mLoadermanager.restartLoader(1, null, this);
		} else {
			mLoadermanager.initLoader(1, null, this);
		}
	}

	/**
	 * Loader 2 opens the gallery when it finishes. Restarting it on every tap runs a fresh query
	 * that uses the currentItemId of that tap.
	 */
	public void loadConversationImages() {
		Loader l = mLoadermanager.getLoader(2);
		if (l != null) {
			mLoadermanager.restartLoader(2, null, this);
		} else {
			mLoadermanager.initLoader(2, null, this);
		}
	}
	/**
	 * Opens the unfriend popup with the friend id (rootId) and the contact's name, id and image
	 * hash when one exists.
	 */
	public void showUnfriendPopUp(){
		Intent popup = new Intent(this, PopUp.class);
		popup.putExtra("PopUpType", PopUp.PopUpType.unfriend_popup);
		popup.putExtra("friendid",rootId);
		popup.putExtra("userName", secondContact.name);
		popup.putExtra("userId", secondContact.userId);
		if(secondContact.imageHash!=null)
			popup.putExtra("userImageHash", secondContact.imageHash);
		popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(popup);
	}
	boolean optionsShowing;
	/**
	 * Shows the in-layout options list. Row positions map to the order of values: 0 block, 1
	 * translation, 2 unfriend, so reordering values also means changing the switch below. Any tap
	 * hides the list.
	 */
	public void showOptionsMenu(View view){
		optionsShowing = true;
        int[] values = {R.string.block,R.string.translation_options,R.string.unfriend};

        ListView listView = (ListView) findViewById(R.id.optionslist);

        List<String> list = new ArrayList<String>();
        for (int i = 0; i < values.length; i++) {
            list.add(this.getString(values[i]));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.option_list_item, list);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
        	   switch(position){
        	   case 0:{
        		   showConfirmationDialog();
        		   break;
        	   }
        	   case 1:{
        		   handleTranslations();
        		   break;
        	   }
        	   case 2:{
        		   showUnfriendPopUp();
        		   break;
        	   }}
        	   hideOptiosList();
        	}
        });
	}
	/**
	 * Hides the options list and clears optionsShowing, which the option buttons read to toggle.
	 */
	public void hideOptiosList(){
		optionsShowing = false;
		ListView listView = (ListView) findViewById(R.id.optionslist);
		listView.setVisibility(View.GONE);
	}
	/**
	 * Blocks the contact only when the network check reports no error. The block is stored locally
	 * first, then sent to the server, whose reply is only logged. BlockedUser is then posted so
	 * other screens can react, and the activity finishes.
	 */
	public void blockCurrentUser() {
		Context context = getApplicationContext();
		if(!GHUtils.getInstance().networkErrorMessage(context)) {
			DatabaseManager.getInstance(this).BlockUser(second_user_id,null, this);
			
			BrasaRio.getInstance().BlockUser(second_user_id, new BrasaRio.OnResponseCallback() {
				
				public void done(JSONObject response, BrasaRioException e) {
					try {
						if(e==null && response.getBoolean("blockedUser")) {
							Log.i(TAG, "blockCurrentUser: success");
						}
					} catch(Exception ex) {
						Log.e(TAG, "Exception: " + ex);
					}
				}
			});
			BlockedUser event = new BlockedUser();
			event.blockedIds = new ArrayList<Integer>();
			event.blockedIds.add(second_user_id);
			EventBus.getDefault().post(event);

			this.finish();
		}
	}

	public void showConfirmationDialog() {
		// The blocking itself runs only from the positive button; cancel and dismissing do
		// nothing.
		String hi = getResources().getString(R.string.blockconfirmation);
		String ho = getResources().getString(R.string.cancel);
		String bye = getResources().getString(R.string.block);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder
		.setMessage(hi)
		.setTitle(R.string.block)
		.setNegativeButton(ho, null)
		.setPositiveButton(bye,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "block", 0L);
				Log.v(TAG, "Block the user");
				blockCurrentUser();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	/**
	 * With translation off, it detects the contact's language from up to five recently received
	 * messages and turns translation on when that language differs from the device's. With
	 * translation on, it shows a dialog whose switch can turn it off.
	 */
	private void handleTranslations() {
        if (!conversationTable.useTranslation) {
			List<MessageTable> messages = DatabaseManager.getInstance(this).getLastReceivedMessages(conversationTable.cId, 5);
            StringBuilder messageBuilder = new StringBuilder();
            // Joins the messages in the reverse of the order returned, separated by single spaces;
            // for example [c, b, a] gives "a b c". An empty result shows the no-messages notice
            // instead.
            for (int i = messages.size() - 1; i >= 0; i--) {
            	if (i != messages.size() - 1) {
            		messageBuilder.append(" ");
            	}
                messageBuilder.append(messages.get(i).content);
			}
            final String message = messageBuilder.toString();
            if (message != null && !message.equals("")) {
            	BrasaRio.getInstance().detectLanguage(message, new BrasaRio.OnDetectLanguage() {
                    
                    public void done(String language, BrasaRioException e) {
                        if (e == null) {
                            // The detected language is stored in the database and on the in-memory
                            // conversation even when it matches the device language.
                            DatabaseManager.getInstance(MessagesView.this).setConversationSenderLanguage(conversationTable.cId, language);
                            conversationTable.senderLanguage = language;
                            
                            // Matching the first two letters of the device language means nothing
                            // needs translating; only the notice is shown.
                            if (language.equals(Locale.getDefault().getLanguage().substring(0, 2))) {
                            	translateInfo.setText(getString(R.string.no_foreign_language_detected));
                            	translationInfoIcon.setVisibility(View.GONE);
                            	translateInfoBar.setVisibility(View.VISIBLE);
                            } else {
                            	DatabaseManager.getInstance(MessagesView.this).setConversationUseTranslation(conversationTable.cId, true);
                                conversationTable.useTranslation = true;	
                                // Redrawing makes populateTextItem show stored translations or
                                // request missing ones for received messages.
                                lvAdapter.notifyDataSetChanged();
                                String sourceLanguage = new Locale(conversationTable.senderLanguage).getDisplayLanguage();
                    			translateInfo.setText(getString(R.string.translated_from) + " " + sourceLanguage);
                    			findViewById(R.id.hideTranslateInfo).setOnClickListener(new android.view.View.OnClickListener() {
                    				
                    				public void onClick(View v) {
                    					translateInfoBar.setVisibility(View.GONE);	
                    				}
                    			});
                    		    translationInfoIconText.setText(sourceLanguage.substring(0, 1));
                    	         translationInfoIcon.setVisibility(View.VISIBLE);
                    			translateInfoBar.setVisibility(View.VISIBLE);
                            }
                        } else {
                        	translateInfo.setText(getString(R.string.unable_to_detect_language));
                        	translationInfoIcon.setVisibility(View.GONE);
                        	translateInfoBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
            	translateInfo.setText(getString(R.string.no_received_messages_to_translate));
            	translationInfoIcon.setVisibility(View.GONE);
            	translateInfoBar.setVisibility(View.VISIBLE);
            }
		} else {
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View v = inflater.inflate(R.layout.message_translation_alert, null);
		        TextView textTranslationInfo = (TextView) v.findViewById(R.id.textTranslationInfo);
		        String sourceLanguage = new Locale(conversationTable.senderLanguage).getDisplayLanguage();
		        String targetLanguage = new Locale(Locale.getDefault().getLanguage().substring(0, 2)).getDisplayLanguage();
		        textTranslationInfo.setText(sourceLanguage + " -> " + targetLanguage);
		        final Switch switchTranslation = (Switch) v.findViewById(R.id.switchTranslation);
		        builder.setView(v)
		               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // Only an unchecked switch on OK changes anything: it turns
		                	   // translation off in the database and in memory, redraws the list
		                	   // and hides the bar.
		                	   if (!switchTranslation.isChecked()) {
		                		   DatabaseManager.getInstance(MessagesView.this).setConversationUseTranslation(conversationTable.cId, false);
		                		   conversationTable.useTranslation = false;
		                		   lvAdapter.notifyDataSetChanged();
		                           translateInfoBar.setVisibility(View.GONE);	   
		                	   }
		                   }
		               })
		               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {

		                   }
		               });      
		        final AlertDialog dialog = builder.create();
		        dialog.show();
		}
    }
	
	
	/**
	 * Closes the emoji keyboard first, then places ProfileView over the chat container on the back
	 * stack. It is tagged with its class name because onBackPressed finds it by that tag.
	 */
	public void showProfile(){
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "profilePicChatWindow", 0L);
     
		if(emojiconKeyboardHandler.isEmojiconKeyboardDisplayed()) {
			emojiconKeyboardHandler.dismissEmojiconKeyboard();
		}
		
		Bundle b = new Bundle();
		b.putInt("userid", secondContact.userId);
		Fragment profileView = Fragment.instantiate(this, ProfileView.class.getName(), b);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.rl_friend_messages, profileView, ProfileView.class.getName());
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// The home button is reported as handled without any action.
		case android.R.id.home:
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Wires sending: Enter on key down and the send button both call sendMessage; the button also
	 * sends the active chat state first. It finishes by marking the conversation read.
	 */
	private void addDetailsToView() {
		Bundle b1 = new Bundle();
		if(b!=null) {
			b1.putInt("haloId", b.getInt("haloId"));
			b1.putInt("responseKey", b.getInt("responseKey"));
			b1.putBoolean("all", b.getBoolean("all"));
			if("notification".equalsIgnoreCase(b.getString("from"))) {
				b1.putString("from", "notification_message");
			}
		}
		
		replyText.setOnKeyListener(new android.view.View.OnKeyListener(){

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch(keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						 
							 // Returning true consumes Enter, so no newline reaches the text box.
							 sendMessage();
							 return true;
					}
				}
				return false;
			}
		});
		
		sendReply.setEnabled(true);
		sendReply.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				sentChatStatus(ChatState.active);
				sendMessage();
			}
		});	
		
		markMessagesAsRead();
	}

	/**
	 * Marks the contact's messages in this conversation read, locally and on the server; without a
	 * conversation row it does nothing. ConversationUpdated is posted only when rows changed.
	 * Non-friend conversations also mark responses read by rootId. ChatUnreadCounterUpdated is
	 * posted on every call with a conversation.
	 */
	public void markMessagesAsRead() {
		if (conversationTable != null) {
			int updatedRows = DatabaseManager.getInstance(this).markMessagesAsRead(conversationTable.cId, second_user_id);
			if (updatedRows > 0) {
				ConversationUpdated event = new ConversationUpdated();
				event.conversation = conversationTable;
				EventBus.getDefault().post(event);
			}
			if(conversationType == 'N') {
				BrasaRio.getInstance().MarkResponsesAsRead(rootId, second_user_id);
			}
			 BrasaRio.getInstance().MarkMessagesAsRead(conversationTable.conversationid,second_user_id);
			 ChatUnreadCounterUpdated event = new ChatUnreadCounterUpdated();
			 EventBus.getDefault().post(event);
		}
		
	}

	/**
	 * Handles the end of an image download. A target path inside the received-images folder means
	 * a full image finished; any other path is taken as a thumbnail. The matching pending flag is
	 * cleared and the row is redrawn if it is on screen; rows use the cId as their view id.
	 */
	public void onEventMainThread(DownloadFromServerResult event) {
		MessageItem messageItem = lvAdapter.findMessageItemById(event.getItemId());
		View targetView = lvReplyList.findViewById(event.getTargetViewId());
		if (messageItem != null) {
			if (event.getDownloadUri().contains("/brasaRio/media/images/recieved/")) {
				messageItem.downloadPending = false;
				if(targetView != null) {
					lvAdapter.refreshImageView(targetView, messageItem);
				}
			} else {
				messageItem.thumbnailDownloadPending = false;
				if(targetView != null) {
					lvAdapter.refreshImageView(targetView, messageItem);
				}
			}
		}
		// A full-image download with result other than 2 and request id -1 is added to the pending
		// request queue for another try.
		if(event.getDownloadResult() != 2) {
			if(event.getRequestId() == -1  && event.getDownloadUri().contains("/brasaRio/media/images/recieved/")) {
				GHUtils.getInstance().addToPendingRequest(event.getContext(), GHUtils.PENDING_REQUEST_TYPE.DOWNLOAD_PICTURE_MESSAGE , event.getItemId());
			}
		}
	}

	/**
	 * Marks a download in progress on the item, and for full images also stores its progress. The
	 * row is redrawn if visible, otherwise the flags take effect the next time getView draws it.
	 */
	public void onEventMainThread(ContextChangedAck event) {
		MessageItem messageItem = lvAdapter.findMessageItemById(event.getItemId());
		View targetView = lvReplyList.findViewById(event.getTargetViewId());
		
		if (messageItem == null) {
			return;
		}
			if (event.getTargetUri().contains("/brasaRio/media/images/recieved/")) {
				messageItem.downloadPending = true;
				messageItem.progress = event.getProgress();
				if(targetView != null) {
					lvAdapter.refreshImageView(targetView, messageItem);
				}
			} else {
				messageItem.thumbnailDownloadPending = true;
				if(targetView != null) {
					lvAdapter.refreshImageView(targetView, messageItem);
				}
			}
	}

	public void onEventMainThread(RequestStartedFromPendingQueue event) {
		if(event.getRequestTypeIdentifier() == GHUtils.PENDING_REQUEST_TYPE.DOWNLOAD_PICTURE_MESSAGE) {
			// When a queued picture download restarts, ContextChangedEvent is posted again with
			// this screen.
			EventBus.getDefault().post(new ContextChangedEvent(this));
		} 
	}

	public void onEventMainThread(FriendRequestConfirmed event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		// Once the contact accepts, the conversation switches to friend mode: the friend row and
		// friend id replace the non-friend values and the normal camera icon returns.
		if(event.userId == second_user_id) {
			setAddFriendSrc();
			conversationType = 'F';
			friend = DatabaseManager.getInstance(getApplicationContext()).isFriend(second_user_id);
			rootId=event.friendid;
			btAddImage.setImageResource(R.drawable.camera_selector);
		}
	}

	public void onEventMainThread(FriendRequestSent event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if(event.requestToUserId == second_user_id) {
			setAddFriendSrc();
		}
	}

	public void onEventMainThread(Unfriend event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if(event.otherUserid == second_user_id) {
			setAddFriendSrc();
		}

		// Only an unfriend of this conversation's friend row drops back to non-friend mode. rootId
		// then comes from the messages already stored for the conversation, or 0 without one.
		if(friend!=null && event.friendid == friend.friendid) {
			conversationType = 'N';
			if(conversationTable != null) {
				int haloId = DatabaseManager.getInstance(getApplicationContext()).getHaloIdFromMessages(conversationTable.cId, second_user_id);
				rootId = haloId;
			} else {
				rootId = 0;
			}
			btAddImage.setImageResource(R.drawable.camera_selector_not_friend);
		}
	}

	public void onEventMainThread(FriendRequestDenied event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if(event.userId == second_user_id) {
			setAddFriendSrc();
		}
	}

	public void onEventMainThread(FriendRequestCancelled event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if(event.userId == second_user_id) {
			setAddFriendSrc();
		}
	}

	public void onEventMainThread(FriendRequestReceived event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		if(event.requestFromUserId == second_user_id) {
			setAddFriendSrc();    	
	}
	}
	/**
	 * Acts only when the presence is for this contact, matched by the signed user name occurring
	 * in event.user. Mode chat shows online, away and xa show offline, and other modes leave the
	 * header as it is. Any manager that came with the event is stored before createChat, which
	 * needs the chat manager.
	 */
	public void onEventMainThread(UserPresence event)
	{
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);
		String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		if(event.user.contains(usernameFrom))
		{
			// Presence for this contact can arrive without a packet; nothing is changed then.
			if(event.presence==null)
			{
				Log.i(TAG, "Presence null");
				return;
			}
			Log.i(TAG, "Presence :"+event.presence.getType()+" for user"+second_user_id);
			if(event.presence.isAvailable()){
				Presence.Mode mode = event.presence.getMode();
				switch(mode)
				{
				case chat:
					showChatStatus(R.string.online);
					break;
				case away:
				case xa:
					showChatStatus(R.string.offline);
					break;
				}
				if(event.chatManager!=null)
				{
					chatManager = event.chatManager;
				}
				if(event.chatstateManager!=null)
				{
					chatStateManager = event.chatstateManager;
				}
				createChat();
				
			}

		}
	}
	/**
	 * Every id is loaded from the database and passed on; updateMessageViewForNewMessage drops
	 * messages from other conversations.
	 */
	public void onEventMainThread(NewMessage event) {
		Log.v(TAG, "onEventMainThread NewMessage");
		ArrayList<Integer> list = event.messageList;
		for(int i = 0 ; i < list.size(); i++) {
			int messageid = list.get(i);
			MessageTable message = DatabaseManager.getInstance(this).getMessageFromId(messageid);
			updateMessageViewForNewMessage(message);
		}
	}
	public void onEventMainThread(ChatStatusEvent event)
	{
		Log.v(TAG, "onEventMainThread ChatStatusEvent");
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);
		String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		// fromUser is the signed name without host, as MessageListenerImpl posts it, so contains()
		// matches it. Only this contact's states change the header.
		if(event.fromUser!=null&&event.fromUser.contains(usernameFrom))
		{
			switch(event.status)
			{
			case TYPING:
				showChatStatus(R.string.typing);
				break;
			case ONLINE:
				showChatStatus(R.string.online);
				break;
			case OFFLINE:
				showChatStatus(R.string.offline);
				break;
			default:
				break;
				
			}
		}
	}

	public void onEventMainThread(BlockedUser event) {
		Log.v(TAG, "onEventMainThread BlockedUser");
		// Any block that includes this contact, including one from blockCurrentUser, closes the
		// screen.
		if(event.blockedIds!=null && event.blockedIds.contains(secondContact.userId)) {
			this.finish();
		}
	}
	
	/**
	 * Marks a stored message as sent with the server's message id and time. Row views carry the
	 * message cId as their id. When the row is on screen, the item and the view are both updated;
	 * otherwise only the item is, and the next getView shows it as sent.
	 */
	public void onEventMainThread(MessageSent event) {
		Log.v(TAG, "onEventMainThread MessageSent");
		
		if(lvReplyList != null) {
			View item = lvReplyList.findViewById(event.cId);
			if(item != null) {
				int position = lvReplyList.getPositionForView(item);
				Object responseItem1 = lvAdapter.getMessageItemAtPosition(position);
				if(responseItem1 instanceof MessageItem) {
					MessageItem messageItem = (MessageItem) responseItem1;
					messageItem.message.createdAt = event.createdAt;
					messageItem.message.messageid = event.messageId;
					messageItem.message.sent = true;
					lvAdapter.updateViewForSent(item,messageItem);
				}
			} else {
				MessageItem messageItem = lvAdapter.findMessageItemById(event.cId);
				if (messageItem == null) {
					return;
				}
				messageItem.message.createdAt = event.createdAt;
				messageItem.message.messageid = event.messageId;
				messageItem.message.sent = true;
			}
		}
	}
	public void onEventMainThread(MessagePage event) {
		Log.v(TAG, "onEventMainThread MessagePage");
		// Clearing requestedPage lets the next scroll to the top ask the server again; the reload
		// reads the rows the server page added to the database.
		requestedPage=false;
		hideHistorySpinner();
		loadConversation();
	}

	
	Typeface lato;
	Typeface raleWay;
	ImageView friendshipStatusIcon;
	TextView title;
	View friendsNameInitiRl;
	TextView friendsNameInit;

	public void showChatStatus(int status){
		subtitle.setText(status);
	}
	private void showHistorySpinner() {
		if(historySpinner==null) {
			historySpinner = (ProgressBar) findViewById(R.id.historySpinner);
		}
		// One full turn about the spinner's centre every 700 ms, repeated until hideHistorySpinner
		// removes it.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
	    anim.setRepeatCount(Animation.INFINITE);
	    anim.setDuration(700);
	    historySpinner.setAnimation(anim);
	    historySpinner.setVisibility(View.VISIBLE);
	}
	private void hideHistorySpinner() {
		if(historySpinner!=null) {
			historySpinner.setVisibility(View.GONE);
			historySpinner.setAnimation(null);
		}
	}
	CountDownTimer timer;
	/**
	 * 500 ms timer whose ticks do nothing. Every keystroke cancels and restarts it, so active is
	 * sent only 500 ms after the last keystroke.
	 */
	public void setTypingTimer()
	{
		if(timer==null)
			timer = new CountDownTimer(500,100)
			{
				public void onTick(long millisUntilFinished)
				{
				}
				public void onFinish()
				{
					sentChatStatus(ChatState.active);
				}
			};
				else
					timer.cancel();
		timer.start();
	}
	/**
	 * Last state sent to the contact; sentChatStatus compares against it to skip repeats.
	 */
	ChatState previousStatus;
	/**
	 * Always records the state in MessageService.chatState, but sends it to the contact only when
	 * it differs from previousStatus and a chat and state manager exist. previousStatus is updated
	 * even when the send fails with NotConnectedException. Example: composing twice in a row sends
	 * once.
	 */
	public void sentChatStatus(ChatState state)
	{
		MessageService.chatState = state;
		if(previousStatus != state && newChat != null && chatStateManager!=null)
		{
			try {
				Log.i(TAG, "sending state = "+state);
				chatStateManager.setCurrentState(state, newChat);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
			previousStatus = state;
		}
			
		
	}
	/**
	 * Turns Smack chat states of the current chat into ChatStatusEvent. Composing becomes TYPING;
	 * active, paused, inactive and gone all become ONLINE. The event is posted on EventBus and
	 * shown by onEventMainThread(ChatStatusEvent).
	 */
	public class MessageListenerImpl implements ChatStateListener 
	{
		public void stateChanged(Chat chat, ChatState state)
		{
			String algo = getResources().getString(R.string.algo4);
			String usernameS = getResources().getString(R.string.xmppusername);
			String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
			// States from any chat other than newChat are ignored.
			if(newChat == chat)
			{
				ChatStatusEvent event = new ChatStatusEvent();
				if(ChatState.composing.equals(state))
					event.status = GHUtils.ChatStatus.TYPING;
				else if(ChatState.active.equals(state))
					event.status = GHUtils.ChatStatus.ONLINE;
				else if(ChatState.paused.equals(state))
					event.status = GHUtils.ChatStatus.ONLINE;
				else if(ChatState.inactive.equals(state))
					event.status = GHUtils.ChatStatus.ONLINE;
				else if(ChatState.gone.equals(state))
					event.status = GHUtils.ChatStatus.ONLINE;
				event.fromUser = usernameFrom;
				EventBus.getDefault().post(event);
			}
		}
		public void processMessage(Chat chat, Message msg)
		{
			// Message bodies from the chat are only logged; stored messages come in through
			// NewMessage events.
			if(newChat == chat)
			{
				String message = msg.getBody();
				Log.i(TAG,message);
			}
		}
	}

	
	/**
	 * Posts a GetPresence request for the contact's full address, signature plus "@" and host; the
	 * answer comes back as a UserPresence event.
	 */
	public void getPresence() {
		GetPresence event = new GetPresence();
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);
		String host = getResources().getString(R.string.host);
		String user = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		event.user = user+"@"+host;
		EventBus.getDefault().post(event);
	}
	
	/**
	 * Posts a SendIM from the current user to the contact whose text is "getStatus".
	 */
	public void getStatus() {
		SendIM event = new SendIM();
		event.fromUser = BrasaRio.getInstance().getCurrentUser().getUserId();
		event.toUser = second_user_id;
		event.message = "getStatus";
		EventBus.getDefault().post(event);
	}

	/**
	 * Sends the box content as a text message ('T') when it passes validText and is not empty,
	 * then clears the box. The "type" extra defaults to "reply", and both "response" and "reply"
	 * go through createReply.
	 */
	public void sendMessage() {
		Editable message = replyText.getText();
		if(GHUtils.getInstance().validText(message.toString()) && message.length() > 0) {
			String type;
			if(b.getString("type") == null) {
				type = "reply";
			} else {
				type = b.getString("type");
			}
			Log.i(TAG, "message: " + message.toString() + " " + type);
			if("response".equalsIgnoreCase(type)) {
					createReply(message.toString(), 'T');
			} else if("reply".equalsIgnoreCase(type)) {
				createReply(message.toString(), 'T');
			}
			replyText.getEditableText().clear();
		}
	}

	public void forceRestartLoading() {

	}

	/**
	 * Builds the cursor loaders. Without a conversation row the conversation id is -1. Loader 1
	 * pages messages newest first, starting after the rows already shown: with 40 shown and a
	 * limit of 20 the query ends "LIMIT 40, 20". Loader 2 selects every picture message of the
	 * conversation with its sender's name, oldest first, for the gallery.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> mCursorLoader = null;
		int conversationid = -1;
		if (conversationTable != null) {
			conversationid = conversationTable.cId;
		}
		switch (id) {
		case 1:
			// The offset counts messages only, not date separators, because addDate does not raise
			// messageCount.
			int startLimit = lvAdapter.getMessageCount();
			StringBuilder query =  new StringBuilder();
			query.append("SELECT mT.* from MessageTable mT WHERE mT.conversationid = ");
			query.append(conversationid);
			query.append(" ORDER BY createdAt DESC LIMIT ");
			query.append(startLimit);
			query.append(", ");
			query.append(GHUtils.messagePaginationLimit);
			this.mCursorLoader = new SQLiteCursorLoader(this, mDbHelper, query.toString(),null);
			mCursorLoader = this.mCursorLoader;
			break;
		case 2:
			StringBuilder imageQuery = new StringBuilder();
			imageQuery.append("SELECT mt.cId, mt.content, mt.fromUserId, ct.name, mt.createdAt");
			imageQuery.append(" FROM MessageTable mT, ContactTable cT");
			imageQuery.append(" WHERE mt.fromUserId = ct.userId");
			imageQuery.append(" AND");
			imageQuery.append(" conversationid = ");
			imageQuery.append(conversationid);
			imageQuery.append(" AND");
			imageQuery.append(" messagetype = 'P'");
			imageQuery.append(" ORDER BY");
			imageQuery.append(" mT.createdAt");
			mCursorLoader = new SQLiteCursorLoader(this, mDbHelper, imageQuery.toString(),null);
			break;
		}		
		return mCursorLoader;
	}

	/**
	 * Loader 1 rows arrive newest first and each is prepended, so the page ends up oldest at top.
	 * Date separators are inserted as days change, and one is forced on top for the oldest day.
	 * newItemsAdded counts the messages and separators added, so setSelection keeps the earlier
	 * top row where it was.
	 */
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader,
			Cursor cursor) {
		int newItemsAdded = 0;
		switch(loader.getId()) {
		case 1:
			if(cursor != null){
				if (cursor.moveToFirst()) {
					MessageTable message = null;
					
					// The separator forced on top by the previous page is removed first, because
					// this page's newest messages may be from the same day.
					lvAdapter.removeDateFromTop();

					for (int i = 0; i < cursor.getCount(); i++) {
						message = createMessageFromCursor(cursor);
						if(addDateElement(message.createdAt, false)) {
							newItemsAdded++;
						}
						lvAdapter.add(new MessageItem(message));

						cursor.moveToNext();
						newItemsAdded++;
					}
					addDateElement(message.createdAt, true);

					lvAdapter.notifyDataSetChanged();
					// On the first load the list stays at its end. ContextChangedEvent is posted,
					// and paging is enabled only after the list has handled the new rows.
					if(moveToEnd) {
						EventBus.getDefault().post(new ContextChangedEvent(this));
						lvReplyList.post(new Runnable(){ 
						    public void run() {
						    	loadHistory = true;
						} });

						moveToEnd = false;
					} else {
						// keep the previously visible items in place after prepending the new page
						lvReplyList.setSelection(newItemsAdded);
					
						loadHistory = true;
					}
				}
			}
			break;
		case 2:
			// Loader 2 collects picture messages whose file exists on disk: sent files for the
			// user's own, received files for others. currentItemIndex is the tapped picture's
			// position among those kept; with three pictures, the first missing and the third
			// tapped, it is 1. The parallel lists then go to ImageGallery.
			ArrayList<String> image = new ArrayList<String>();
			ArrayList<String> imagesInfo = new ArrayList<String>();
			ArrayList<String> imageLocation = new ArrayList<String>();
			ArrayList<String> imageBucket = new ArrayList<String>();
			int currentItemIndex = 0;
			int count = 0;
			int currentUserId = BrasaRio.getInstance().getCurrentUser().getUserId();
			if(cursor != null && cursor.moveToFirst()){
				try {
					do {
						String imageName = cursor.getString(cursor.getColumnIndex("content"));
						int fromUserId = cursor.getInt(cursor.getColumnIndex("fromUserId"));
						String imageUri;
						if(fromUserId == currentUserId)
							imageUri = GHUtils.getInstance().getSentImageUri(imageName).getPath();
						else
							imageUri = GHUtils.getInstance().getRecievedImageUri(imageName).getPath();
						
						if(new File(imageUri).exists()) {
							
							
							if(currentItemId ==  cursor.getInt(cursor.getColumnIndex("cId"))) {
								currentItemIndex = count;
							}
							image.add(imageName);
							imageBucket.add("message_images");
							if(fromUserId == currentUserId)
								imageLocation.add("/brasaRio/media/images/sent/");
							else
								imageLocation.add("/brasaRio/media/images/recieved/");	
							count++;
						}
					} while (cursor.moveToNext());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Intent imageGalleryIntent = new Intent(this, ImageGallery.class);
			imageGalleryIntent.putExtra("current-item-index", currentItemIndex);
			imageGalleryIntent.putExtra("image-name-array", image);
			imageGalleryIntent.putExtra("image-info-array", imagesInfo);
			imageGalleryIntent.putExtra("image-location-array", imageLocation);
			imageGalleryIntent.putExtra("image-bucket-array", imageBucket);
			startActivity(imageGalleryIntent);
		}
		
	}
	
	/**
	 * Inserts a date separator at the top when the message is from an earlier day than
	 * prevDateOnScreen, or when force is set; messages from today never get one. The label is the
	 * day of prevDateOnScreen, and since the message is prepended after it, the separator heads
	 * the later day's rows. It returns whether one was added and always moves prevDateOnScreen to
	 * this message's day.
	 */
	private boolean addDateElement(Date createdAt, boolean force) {
		boolean ret = false;
		
		try {
			Date plainCurrent = DateHelper.parseToPlainDate(new Date(System.currentTimeMillis()));
			Date plainCreatedAt = DateHelper.parseToPlainDate(createdAt);
			
			// Trace: newest-first A and B yesterday, then C three days ago. C adds a "yesterday"
			// separator, then the forced call adds one for C's day, giving sep(C's day), C,
			// sep(yesterday), B, A.
			if (plainCreatedAt.before(plainCurrent) && ((prevDateOnScreen != null && prevDateOnScreen.after(plainCreatedAt)) || force)) {
				String dateToSet = " " + CustomLanguageText.getInstance().getDate(DateHelper.formatShortDate(prevDateOnScreen), getString(R.string.day)) + " ";
				MessageTable date = new MessageTable();
				date.content = dateToSet;
				date.messageType = 'D';
				lvAdapter.addDate(date);
				ret = true;
			}
			prevDateOnScreen = plainCreatedAt;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");
	}
	
	/**
	 * Appends a message to the bottom only when it belongs to this conversation. An unread
	 * incoming message marks the conversation read. The user's own messages scroll the list to the
	 * last row once it has updated.
	 */
	public void updateMessageViewForNewMessage(MessageTable message) {
		Log.v(TAG, "updateFeedViewForNewResponse");
		if(conversationTable != null && message.conversationTable.cId == conversationTable.cId) {
			lvAdapter.addAtBottom(new MessageItem(message));
			lvAdapter.notifyDataSetChanged();
			if(!message.read) {
				markMessagesAsRead();
			}
			if(message.fromUserId == BrasaRio.getInstance().getCurrentUser().getUserId()) {
				lvReplyList.post(new Runnable(){ 
				    public void run() {
				    	lvReplyList.setSelection(lvReplyList.getCount() - 1);
				} });
			}
		}
	}
	
	/**
	 * Copies one MessageTable row into a message. A null messageType counts as text ('T').
	 */
	public MessageTable createMessageFromCursor(Cursor cursor) {
		MessageTable message = new MessageTable();
		message.messageid = cursor.getInt(cursor.getColumnIndex("messageid"));
		if (cursor.getString(cursor.getColumnIndex("messageType")) != null) {
			message.messageType = cursor.getString(cursor.getColumnIndex("messageType")).charAt(0);; 			
		} else {
			message.messageType = 'T';
		}
		message.content = cursor.getString(cursor.getColumnIndex("content"));
		// For picture messages keep only the text after the last space and store it back
		if(message.messageType == 'P' && message.content.contains(" ")) {
			// Picture content keeps only the text after its last space, and that value is written
			// back to the database; for example "abc image_1.jpg" becomes "image_1.jpg".
			message.content = message.content.substring(message.content.lastIndexOf(' ') + 1);
			DatabaseManager.getInstance(this).updateMessageTableContent(message.messageid, message.content);
		}
		long lDate = cursor.getLong(cursor.getColumnIndex("createdAt"));
		Date createdAt = new Date(lDate);
		message.createdAt = createdAt;
		// sent is stored as an integer; any value above 0 counts as sent.
		message.sent = (cursor.getInt(cursor.getColumnIndex("sent")) > 0) ? true : false;

		message.fromUserId = cursor.getInt(cursor.getColumnIndex("fromUserId"));
		message.toUserId = cursor.getInt(cursor.getColumnIndex("toUserId"));
		
		message.cId = cursor.getInt(cursor.getColumnIndex("cId"));
		// Rows from loader 1 all belong to this conversation, so the screen's conversation object
		// is attached instead of reading one.
		message.conversationTable = conversationTable;
		message.translation = cursor.getString(cursor.getColumnIndex("translation"));
		
		return message;
	}

	/**
	 * Back first closes the emoji keyboard, then the profile overlay. The overlay gets its own
	 * popFragment first, and when that returns false the activity's back stack is popped if not
	 * empty. Only with neither open does back finish the screen.
	 */
	@Override
	public void onBackPressed() {
		Fragment curr = getSupportFragmentManager().findFragmentByTag(ProfileView.class.getName());
		if(emojiconKeyboardHandler.isEmojiconKeyboardDisplayed()) {
			emojiconKeyboardHandler.dismissEmojiconKeyboard();
		} else if(curr!=null){
			if(! ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(ProfileView.class.getName())).popFragment()) {
				if(getSupportFragmentManager().getBackStackEntryCount()!=0) {
					getSupportFragmentManager().popBackStack();
				}
			}
		} else {
			finish();
		}
	}
	/**
	 * Set only while the MessageService binding from doBindService is connected; onDestroy unbinds
	 * when it is set.
	 */
	private MessageService myServiceBinder;
	/**
	 * UploadService bindings made by createReply for picture messages, all unbound in onDestroy.
	 */
	private ArrayList<ServiceConnection> uploadConnections = new ArrayList<ServiceConnection>();
	ChatManager chatManager;
	ConversationTable conversationTable;
	/**
	 * 'F' for a friend conversation, 'N' otherwise; it controls picture sending and which id is
	 * used as rootId.
	 */
	char conversationType;
	Chat newChat;
	Friends friend;
	MessageListenerImpl chatStateListener;
	ChatStateManager chatStateManager;

	int second_user_id, currentIndex;

	boolean moveToEnd;
	boolean isNewConversation;

	ContactTable secondContact;

	/**
	 * cId of the picture last tapped; loader 2 reads it to choose the gallery's starting image.
	 */
	private int currentItemId;

	/**
	 * Once MessageService connects, the service is kept and fresh status and presence requests are
	 * posted for the contact.
	 */
	public ServiceConnection myConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className,
				IBinder Binder ) 
		{
		        myServiceBinder = ((MessageService.MyBinder)Binder).getService();
		        Log.d("ServiceConnection","connected");
		        onServiceConnection();
		}

		public void onServiceDisconnected(ComponentName className) 
		{
		        Log.d("ServiceConnection","disconnected");
		        myServiceBinder = null;
		}
	};
	//Service Stuff
	public void doBindService()
	{
		// Binds MessageService with myConnection and BIND_AUTO_CREATE, so the service is created
		// if needed.
		Intent intent = new Intent(this, MessageService.class);
		bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
	}
	private void onServiceConnection()
	{
		getStatus();
		getPresence();
	}
	public Handler myHandler = new Handler()
	{
		public void handleMessage(Message message)
		{

		}
	};
    /**
     * Any length above 0 shows send and hides the camera button, and 0 does the reverse, so only
     * one of them is visible at a time.
     */
    private void toDoOnTextChanges(int length) {
    	if(length  > 0) {
			sendReply.setVisibility(View.VISIBLE);
			btAddImage.setVisibility(View.GONE);
			
    	} else {
			sendReply.setVisibility(View.GONE);
			btAddImage.setVisibility(View.VISIBLE);
    	}
	}
	/**
	 * A list row: the stored message plus download state for pictures. That state lives on the
	 * item, so it survives view recycling and is read by populateImageItem.
	 */
	class MessageItem{
		public MessageItem(MessageTable message){
			this.message = message;
		}
		MessageTable message;
		boolean downloadPending = false;
		boolean thumbnailDownloadPending = false;
		int progress = 0;
	}

	/**
	 * Adapter over the activity's message list, kept with the oldest row at index 0. messageCount
	 * counts messages only and is the SQL offset for paging. cidMessageMap lets event handlers
	 * find an item by cId; date separators are in neither.
	 */
	class MessagesViewArrayAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private ArrayList<Object> messageItems;
		private int messageCount;
		private SparseArray<MessageItem> cidMessageMap;
		private DisplayImageOptions options;
		
		Typeface lato = Typeface.createFromAsset(getContext().getAssets(),"fonts/Lato-Regular.ttf");
		
		public MessagesViewArrayAdapter(Context context, ArrayList<Object> messages) {
			super(context, R.layout.friend_messages, messages);
			mInflater = (LayoutInflater) context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			this.messageItems = messages;
			messageCount = 0;
			cidMessageMap = new SparseArray<MessageItem>();
			options = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .imageScaleType(ImageScaleType.EXACTLY)
	        .build();
		}

		/**
		 * Prepends an older message, counts it and indexes it by cId.
		 */
		public void add(MessageItem messageItem) {
			messageItems.add(0,messageItem);
			messageCount++;
			cidMessageMap.put(messageItem.message.cId, messageItem);
		}
		/**
		 * Appends a new message at the bottom, counts it and indexes it by cId.
		 */
		public void addAtBottom(MessageItem messageItem) {
			messageItems.add(messageItem);
			messageCount++;
			cidMessageMap.put(messageItem.message.cId,messageItem);
		}
		
		/**
		 * Separators are prepended but neither counted nor indexed, so paging offsets and cId
		 * lookups see only real messages.
		 */
		public void addDate(MessageTable date) {
			messageItems.add(0,new MessageItem(date));
		}
		
		/**
		 * Removes only a separator at index 0; a message there is kept.
		 */
		public void removeDateFromTop() {
			if (messageItems.size() > 0 && messageItems.get(0) instanceof MessageItem && ((MessageItem)messageItems.get(0)).message.messageType == 'D') {
				messageItems.remove(0);
			}
		}
		
		public int getMessageCount() {
			return messageCount;
		}
		
		/**
		 * New rows are inflated per type and given their side's alignment and background; recycled
		 * rows keep theirs, which is correct only because getItemViewType separates type and side.
		 * Each row's id is set to its message cId for the event handlers' findViewById, every
		 * optional part is hidden and reset, and the content is then filled by type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			
			if(messageItems.get(position) instanceof MessageItem) {
				MessageItem messageItem = (MessageItem) messageItems.get(position);
				char messageType = messageItem.message.messageType;
				
				if (convertView == null) {
					ViewHolder viewHolder = new ViewHolder();
					
					switch(messageType) {
					case 'D':
						view = mInflater.inflate(R.layout.timestamp, parent, false);
						viewHolder.timestamp = (TextView) view.findViewById(R.id.txtTimestamp);
						view.setTag(viewHolder);
						break;
					case 'P':
						view = mInflater.inflate(R.layout.chatimage, parent, false);					
						// The user's own pictures sit on the right with the sent background, 5 dp
						// padding and 18 dp on the right; others get 18 dp on the left.
						if(messageItem.message.fromUserId == GHUtils.Me) {
							RelativeLayout replyRow = (RelativeLayout) view.findViewById(R.id.reply_row);
							LinearLayout.LayoutParams replyRowParams = (LinearLayout.LayoutParams) replyRow.getLayoutParams();
							replyRowParams.gravity = Gravity.RIGHT;
							replyRow.setBackgroundResource(R.drawable.sent_message_back);
							int padding = GHUtils.getInstance().convertDpToPixel(5, getContext());
							int paddingRight = GHUtils.getInstance().convertDpToPixel(18, getContext());
							replyRow.setPadding(padding, padding, paddingRight, padding);
							replyRow.setLayoutParams(replyRowParams);
						} else {
							RelativeLayout replyRow = (RelativeLayout) view.findViewById(R.id.reply_row);
							LinearLayout.LayoutParams replyRowParams = (LinearLayout.LayoutParams) replyRow.getLayoutParams();
							replyRow.setBackgroundResource(R.drawable.received_message_back);
							int padding = GHUtils.getInstance().convertDpToPixel(5, getContext());
							int paddingLeft = GHUtils.getInstance().convertDpToPixel(18, getContext());
							replyRow.setPadding(paddingLeft, padding, padding, padding);
							replyRow.setLayoutParams(replyRowParams);
						}
						viewHolder.imageContent = (ImageView) view.findViewById(R.id.content);
						viewHolder.date = (TextView) view.findViewById(R.id.date);
						viewHolder.timer = (ImageView) view.findViewById(R.id.timer);
						viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
						viewHolder.progressBarCircular = (ProgressBar) view.findViewById(R.id.img_progress_bar_circular);
					    viewHolder.action = (LinearLayout) view.findViewById(R.id.action);
					    viewHolder.actionImage = (ImageView) view.findViewById(R.id.action_image);
						view.setTag(viewHolder);
						break;
					default:
						view = mInflater.inflate(R.layout.chatcontent, parent, false);
						// The user's own text is aligned right with the sent background, 10 dp
						// padding and 25 dp on the right; others get 25 dp on the left. Both get a
						// 10 dp top margin.
						if(messageItem.message.fromUserId == GHUtils.Me) {
							RelativeLayout replyRow = (RelativeLayout) view.findViewById(R.id.reply_row);
							LinearLayout replyRowll = (LinearLayout) view.findViewById(R.id.reply_row_ll);
							RelativeLayout.LayoutParams replyRowParams = (RelativeLayout.LayoutParams) replyRowll.getLayoutParams();
							replyRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							replyRow.setBackgroundResource(R.drawable.sent_message_back);
							int padding = GHUtils.getInstance().convertDpToPixel(10, getContext());
							int paddingRight = GHUtils.getInstance().convertDpToPixel(25, getContext());
							replyRow.setPadding(padding, padding, paddingRight, padding);
							replyRowParams.topMargin = padding;
							replyRowll.setLayoutParams(replyRowParams);
						} else {
							RelativeLayout replyRow = (RelativeLayout) view.findViewById(R.id.reply_row);
							replyRow.setBackgroundResource(R.drawable.received_message_back);
							int padding = GHUtils.getInstance().convertDpToPixel(10, getContext());
							int paddingLeft = GHUtils.getInstance().convertDpToPixel(25, getContext());
							replyRow.setPadding(paddingLeft, padding, padding, padding);
							LinearLayout replyRowll = (LinearLayout) view.findViewById(R.id.reply_row_ll);
							RelativeLayout.LayoutParams replyRowParams = (RelativeLayout.LayoutParams) replyRowll.getLayoutParams();
							replyRowParams.topMargin = padding;
							replyRowll.setLayoutParams(replyRowParams);
						}
						viewHolder.textContent = (TextView) view.findViewById(R.id.content);
						viewHolder.date = (TextView) view.findViewById(R.id.date);
						viewHolder.date.setTypeface(lato);
						viewHolder.timer = (ImageView) view.findViewById(R.id.timer);
						view.setTag(viewHolder);
						break;
					}
				 } else {
					view = convertView;
				}
				// Event handlers find the visible row for a message by this id.
				view.setId(messageItem.message.cId);

				ViewHolder holder = (ViewHolder) view.getTag();

				// A recycled view can carry state from another message, so every part is hidden
				// and reset before the populate methods show the right ones.
				if (holder.textContent != null) {
					holder.textContent.setVisibility(View.GONE);
				}
				if (holder.imageContent != null) {
					holder.imageContent.setVisibility(View.GONE);
					holder.imageContent.setOnClickListener(null);
				}
				if (holder.date != null) {
					holder.date.setVisibility(View.GONE);
				}
				if (holder.timer != null) {
					holder.timer.setVisibility(View.GONE);
				}
				if (holder.timestamp != null) {
					holder.timestamp.setVisibility(View.GONE);
				}
				if (holder.progressBar != null) {
					holder.progressBar.setVisibility(View.GONE);
					holder.progressBar.setProgress(0);
				}
				if (holder.progressBarCircular != null) {
					holder.progressBarCircular.setVisibility(View.GONE);
				}
				if (holder.action != null) {
					holder.action.setVisibility(View.GONE);
					holder.action.setOnClickListener(null);
				}
				if (holder.actionImage != null) {
					holder.actionImage.setVisibility(View.GONE);
				}
				
				switch (messageType) {
				case 'D':
					populateTopDate(view, messageItem);
					break;
				case 'P':
					populateImageItem(view, messageItem);
					updateViewForSent(view, messageItem);
					break;
				default:
					populateTextItem(view, messageItem);
					updateViewForSent(view, messageItem);
					break;
				}
			}
			return view;
		}
		
		@Override
		public int getViewTypeCount() {
			// Five types, matching the values from getItemViewType: 0 own text, 1 other text, 2
			// own picture, 3 other picture, 4 date.
			return 5;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Entries that are not MessageItem fall to the default branch with user id 0 and get
			// type 1.
			char messageType = 'N';
			int fromUserid = 0;
			if(messageItems.get(position) instanceof MessageItem) {
				MessageTable message = ((MessageItem) messageItems.get(position)).message;
				messageType = message.messageType;
				fromUserid = message.fromUserId;
			}
			
			switch (messageType) {
			case 'D':
				return 4;
			case 'P':
				return (fromUserid == GHUtils.Me) ? 2 : 3;
			default:
				return (fromUserid == GHUtils.Me) ? 0 : 1;
			}
		}
		
		/**
		 * Received messages get their translation when it is on: a stored one is shown at once,
		 * otherwise the original is shown and a translation is requested. The text view is tagged
		 * with its item, so a late result changes the view only if it still shows that item. The
		 * result is stored in the database and on the item in either case.
		 */
		private void populateTextItem(View view, final MessageItem messageItem) {
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			
			viewHolder.textContent.setTag(messageItem);
			viewHolder.textContent.setVisibility(View.VISIBLE);
			
			if (messageItem.message.toUserId == GHUtils.Me) {
				if (conversationTable.useTranslation) {
					
					if (messageItem.message.translation != null) {
						viewHolder.textContent.setText(messageItem.message.translation);
					} else {
						viewHolder.textContent.setText(messageItem.message.content);
						
						BrasaRio.getInstance().translate(messageItem.message.content, conversationTable.senderLanguage, new BrasaRio.OnTranslate() {
							
							public void done(String sourceLanguage, String targetLanguage, String translatedText, BrasaRioException e) {
								
							if (e == null) {
								DatabaseManager.getInstance(MessagesView.this).setMessageTranslation(messageItem.message.messageid, translatedText);
								if (viewHolder.textContent.getTag() == messageItem) {
									viewHolder.textContent.setText(translatedText);
								}
								messageItem.message.translation = translatedText;
							} else {
								// A failed translation only shows a notice in the bar; the
								// original text stays.
								runOnUiThread(new Runnable() {
                                    public void run() {
                                    	translateInfo.setText(getString(R.string.unable_to_translate));
                                    	translationInfoIcon.setVisibility(View.GONE);
                                    	translateInfoBar.setVisibility(View.VISIBLE);
                                    }
                                });
							}
							}
						}); 
					}
				} else {
					viewHolder.textContent.setText(messageItem.message.content);
				}
				viewHolder.textContent.setTextColor(Color.BLACK);
			} else {
				viewHolder.textContent.setText(messageItem.message.content);
			}
		}
		
		/**
		 * Fills a picture row. The user's own pictures show the sent file or, when it is missing,
		 * gears and a toast on tap. A received full image shows and opens the gallery on tap.
		 * Otherwise the thumbnail or gears is shown, a missing thumbnail is requested, and either
		 * progress or a download button appears.
		 */
		private void populateImageItem(View view, final MessageItem messageItem) {
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			final MessageTable message = messageItem.message;
			final Context context = getContext();
			
			try {
				if (message.fromUserId == GHUtils.Me) {
					File image = new File(GHUtils.getInstance().getSentImageUri(message.content).getPath());
					if (image.exists()) {
						ImageLoader.getInstance().displayImage(GHUtils.getInstance().getSentImageUri(message.content).toString(), viewHolder.imageContent, options);
						viewHolder.imageContent.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								currentItemId = message.cId;
								loadConversationImages();
							}
						});
					} else {
						viewHolder.imageContent.setImageDrawable(context.getResources().getDrawable(R.drawable.gears));
						viewHolder.imageContent.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								Toast.makeText(context, context.getResources().getString(R.string.image_not_found), Toast.LENGTH_SHORT).show();
							}
						});
					}
					viewHolder.imageContent.setVisibility(View.VISIBLE);
				} else {
					File image = new File(GHUtils.getInstance().getRecievedImageUri(message.content).getPath());
					if (!image.exists()) {
						// While a full download runs, progress comes from the item, which
						// ContextChangedAck keeps updated.
						if(messageItem.downloadPending) {
							viewHolder.progressBar.setProgress(messageItem.progress);
							viewHolder.progressBar.setVisibility(View.VISIBLE);
							File imageThumbnail = new File(GHUtils.getInstance().getRecievedImageThumbnailUri(message.content).getPath());
							if(imageThumbnail.exists()) {
								ImageLoader.getInstance().displayImage(GHUtils.getInstance().getRecievedImageThumbnailUri(message.content).toString(), viewHolder.imageContent, options);
								viewHolder.imageContent.setVisibility(View.VISIBLE);
							} else {
								viewHolder.imageContent.setImageDrawable(getContext().getResources().getDrawable(R.drawable.gears));
								viewHolder.imageContent.setVisibility(View.VISIBLE);
								GHUtils.getInstance().downloadPictureMessageThumbnail(message, context);
							}
						} else {
							File imageThumbnail = new File(GHUtils.getInstance().getRecievedImageThumbnailUri(message.content).getPath());
							if(imageThumbnail.exists()) {
								ImageLoader.getInstance().displayImage(GHUtils.getInstance().getRecievedImageThumbnailUri(message.content).toString(), viewHolder.imageContent, options);
								viewHolder.imageContent.setVisibility(View.VISIBLE);
							} else {
								if(messageItem.thumbnailDownloadPending) {
									viewHolder.progressBarCircular.setVisibility(View.VISIBLE);
								}
								viewHolder.imageContent.setImageDrawable(getContext().getResources().getDrawable(R.drawable.gears));
								viewHolder.imageContent.setVisibility(View.VISIBLE);
								GHUtils.getInstance().downloadPictureMessageThumbnail(message, context);
							}
							final String destImageUri = GHUtils.getInstance().getRecievedImageUri(message.content).getPath();
							final String sourceImageUri = BrasaRio.getInstance().getImageUriForRecievedImages(message.content);
							
							viewHolder.actionImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.download));
							viewHolder.actionImage.setVisibility(View.VISIBLE);
							viewHolder.action.setVisibility(View.VISIBLE);
							// The download button marks the item pending and starts
							// DownloadFromServer on the thread pool, then removes itself so the
							// same download cannot start twice. The row's cId is passed as both
							// leading ids because the result handlers find the item and the row
							// view by cId.
							viewHolder.action.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									viewHolder.progressBar.setVisibility(View.VISIBLE);
									messageItem.downloadPending = true;
									new DownloadFromServer(sourceImageUri, destImageUri, message.cId, message.cId, -1, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							        viewHolder.action.setOnClickListener(null);
									viewHolder.action.setVisibility(View.GONE);
									
								}
							});							
						}
					} else {
						ImageLoader.getInstance().displayImage(GHUtils.getInstance().getRecievedImageUri(message.content).toString(), viewHolder.imageContent, options);
						viewHolder.imageContent.setOnClickListener(new OnClickListener() {
							
							public void onClick(View arg0) {
								currentItemId = message.cId;
								loadConversationImages();	
							}
						});
						viewHolder.imageContent.setVisibility(View.VISIBLE);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		private void populateTopDate(View view, final MessageItem messageItem) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.timestamp.setVisibility(View.VISIBLE);
			viewHolder.timestamp.setText(messageItem.message.content);
		}

		/**
		 * For the user's own messages, a sent one shows its time and hides the timer, and an
		 * unsent one shows the timer. Received messages show their time when they have one.
		 */
		public void updateViewForSent(View view, final MessageItem messageItem) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			String timeToSet;
			
			Date createdAt = messageItem.message.createdAt;
			timeToSet = DateHelper.formatShortTime(createdAt);
			
			if(messageItem.message.fromUserId == BrasaRio.getInstance().getCurrentUser().getUserId()) {
				if(messageItem.message.sent) {
					viewHolder.date.setVisibility(View.VISIBLE);
					viewHolder.timer.setVisibility(View.GONE);
					if(createdAt != null) {
						viewHolder.date.setText(CustomLanguageText.getInstance().getTime(timeToSet));
					}
				} else {
					viewHolder.date.setVisibility(View.GONE);
					viewHolder.timer.setVisibility(View.VISIBLE);
				}
			} else {
				if(createdAt != null) {
					viewHolder.date.setText(CustomLanguageText.getInstance().getTime(timeToSet));
					viewHolder.date.setVisibility(View.VISIBLE);
				}
			}
		}
		
		public Object getMessageItemAtPosition(int pos) {
			return messageItems.get(pos);
		}
		
		/**
		 * Returns null for any cId not added through add or addAtBottom.
		 */
		public MessageItem findMessageItemById(int id) {
			return cidMessageMap.get(id);
		}
		
		/**
		 * Redraws one picture row in place after a download event: it resets the same parts
		 * getView resets, then repeats the picture and sent steps.
		 */
		public void refreshImageView(View view, MessageItem messageItem) {
			ViewHolder holder = (ViewHolder) view.getTag();

			if (holder.textContent != null) {
				holder.textContent.setVisibility(View.GONE);
			}
			if (holder.imageContent != null) {
				holder.imageContent.setVisibility(View.GONE);
				holder.imageContent.setOnClickListener(null);
			}
			if (holder.date != null) {
				holder.date.setVisibility(View.GONE);
			}
			if (holder.timer != null) {
				holder.timer.setVisibility(View.GONE);
			}
			if (holder.timestamp != null) {
				holder.timestamp.setVisibility(View.GONE);
			}
			if (holder.progressBar != null) {
				holder.progressBar.setVisibility(View.GONE);
				holder.progressBar.setProgress(0);
			}
			if (holder.progressBarCircular != null) {
				holder.progressBarCircular.setVisibility(View.GONE);
			}
			if (holder.action != null) {
				holder.action.setVisibility(View.GONE);
				holder.action.setOnClickListener(null);
			}
			if (holder.actionImage != null) {
				holder.actionImage.setVisibility(View.GONE);
			}
			
			populateImageItem(view, messageItem);
			updateViewForSent(view, messageItem);
		}
		
		/**
		 * Holds the views of one row. Parts missing from the inflated layout stay null, which is
		 * why every reset checks for null first.
		 */
		class ViewHolder {
			TextView textContent;
			TextView date;
			TextView timestamp;
			ImageView timer;
			ImageView imageContent;
			ProgressBar progressBar;
			LinearLayout action;
			ImageView actionImage;
			ProgressBar progressBarCircular;
		}
	}
}
