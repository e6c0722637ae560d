/*
 * Shows a one-to-one chat with another user: stored messages are loaded from the local database
 * into a scrolling list of row views, and new rows are appended as messages are sent or arrive.
 * onCreate reads the intent extras, resolves the contact and conversation in addDetailsToView,
 * then starts loader 1, whose cursor onLoadFinished turns into rows. sendMessage passes text to
 * createReply, which stores an unsent message, hands it to BrasaRio for delivery and appends a
 * row. A later MessageSent event marks that row sent by matching its view id to the message cId,
 * and EventBus events carry presence, typing, block and friendship changes.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.AddFriendIM;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.ChatStatusEvent;
import com.brasario.main.event.ConversationUpdated;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.FriendRequestReceived;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.GetPresence;
import com.brasario.main.event.MessageSent;
import com.brasario.main.event.NewMessage;
import com.brasario.main.event.SendIM;
import com.brasario.main.event.Unfriend;
import com.brasario.main.event.UserPresence;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.Friends;
import com.brasario.main.model.MessageTable;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.EmojiconKeyboardHandler;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.ImageHelper;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.MessageService;

import de.greenrobot.event.EventBus;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconTextView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.json.JSONObject;

/**
 * Acts as the loader callback for the message query and as the Smack ChatStateListener passed to
 * createChat, so processMessage and stateChanged are called for that chat.
 */
public class MessageFeedView extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, ChatStateListener
{

	private static final String TAG = "MessagesFeedView";



	/**
	 * Holds one MessageFeedItem per message in display order; each child's view id is the message
	 * cId, which the MessageSent handler uses to find the row to update.
	 */
	private LinearLayout replyList;
	/**
	 * Created in onCreate with a null cursor; rows are added to replyList directly, and this
	 * adapter is only touched again in onLoaderReset.
	 */
	private MessagesCursorAdapter mAdapter;
	private SQLiteOpenHelper mDbHelper;
	private ScrollView scroll;
	private LoaderManager mLoadermanager;	
	/**
	 * Replaced on every onCreateLoader call, so it always refers to the loader built from the
	 * latest conversation id.
	 */
	private SQLiteCursorLoader mCursorLoader;
	
	/**
	 * Set by addDetailsToView when the contact has no stored conversation; createReply clears it
	 * on the first send after creating the conversation, so one screen creates at most one
	 * conversation.
	 */
	private boolean isNewConversation;
	
	
	private LinearLayout rootLayout;
	private ImageButton addEmojicon;
    private EmojiconsPopup emojiconKeyboard;

	private View emojiconContainer;
    EmojiconKeyboardHandler emojiconKeyboardHandler;
    
    EditText replyText;
    ImageView sendReply, btAddImage, btnBlock, friendshipStatusIcon, addFriendButton;
    TextView rCount;
    
    boolean reply_edit = false;
    boolean fromDb = false;
    
    /**
     * Both come from intent extras ("haloId" and "userid"); Bundle.getInt yields 0 for a missing
     * key, so a missing extra silently becomes user or root id 0.
     */
    int currHaloId,  second_user_id;
    int currentIndex;
    String second_user_name;
    String mCurFilter;
    SearchViewCompat.OnQueryTextListenerCompat mOnQueryTextListenerCompat;
    List<Integer> toDeleteIndexes;
    
    int remainingCount = 0;
    /**
     * Null until a conversation exists; the loader query, markMessagesAsRead and
     * updateFeedViewForNewResponse all read it, so it must be set before a message row can be
     * shown live.
     */
    ConversationTable conversationtable;
    ContactTable secondContact;
    /**
     * Static so the static nested MessageFeedItem can use it for row dates; it is reloaded from
     * assets on every onCreate.
     */
    static Typeface lato;
    Bundle extras;
    
    
	/**
	 * Builds the other user's XMPP address as the derived user name plus "@" plus the host
	 * resource, and opens a Smack chat with this activity as listener. Nothing happens until a
	 * UserPresence event has supplied chatManager.
	 */
	public void createChat()
	{
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);
		String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		String host = getResources().getString(R.string.host);

		
		if(chatManager != null){
		// Each call replaces newChat, and processMessage and stateChanged compare the incoming
		// chat by identity against this latest instance only.
		newChat = chatManager.createChat(usernameFrom+"@"+host, this);
		sentChatStatus(ChatState.active);
		}
		
	}
	
	
	
	/**
	 * Order matters: the conversation is created first so the stored message can reference it, and
	 * the message is stored before sending so its local cId exists to pass as the response id and
	 * to use as the row's view id.
	 */
	public void createReply(String message)
	{
		Context context = getApplicationContext();
		GHUtils.getInstance().networkErrorMessage(context);
		if(isNewConversation){
			isNewConversation = false;
			conversationtable = new ConversationTable();
			conversationtable.contactTable = secondContact;
			conversationtable.updatedat = new Date();
			// The object returned by addConversation replaces the local one, and it is this
			// instance that later messages, the loader query and the row filter compare against.
			conversationtable = DatabaseManager.getInstance(this).addConversation(conversationtable, true);
		}
		
		MessageTable newMessage = new MessageTable();
		newMessage.content = message;
		newMessage.toUserId = second_user_id;
		newMessage.fromUserId = BrasaRio.getInstance().getCurrentUser().getUserId();
		newMessage.rootid = currHaloId;
		newMessage.createdAt = new Date(System.currentTimeMillis());
		// Stored as unsent so its row shows the pending timer icon until a MessageSent event flips
		// it; marked read because the current user wrote it, so appending it never triggers
		// markMessagesAsRead.
		newMessage.sent = false;
		newMessage.read = true;
		newMessage.messageType = 'T';
		newMessage.conversationTable = conversationtable;
		newMessage = DatabaseManager.getInstance(this).addMessage(newMessage, true);

		// This cId is the link to the later MessageSent event: the row built in
		// updateFeedViewForNewResponse takes it as view id, and the event's cId finds that row.
		int cResponseId = newMessage.cId; 
		// -1 is sent to the server call when no conversation row exists yet.
		int conversationid = -1;
		if(conversationtable != null)
			conversationid = conversationtable.conversationid;
		BrasaRio.getInstance().sendMessageForConversation(currHaloId, message, second_user_id, cResponseId, -1, 'T', 'N',this,conversationid);
		updateFeedViewForNewResponse(newMessage);
	}
	
	/**
	 * The Smack chat with the other user, set by createChat; null until presence has been
	 * received, which makes sentChatStatus skip the network call.
	 */
	Chat newChat;
	 /**
	  * Last chat state passed to ChatStateManager, used to suppress sending the same state twice
	  * in a row.
	  */
	 ChatState previousStatus;
	 /**
	  * Both managers arrive only through a UserPresence event for this contact.
	  */
	 ChatManager chatManager;
	 ChatStateManager chatStateManager;
	 /**
	  * Single typing timer reused by setTypingTimer; created lazily on the first keystroke.
	  */
	 CountDownTimer timer;
	
	/**
	 * Posts an AddFriendIM event carrying the other user's full XMPP address (derived name, "@",
	 * host), built the same way as in createChat and getPresence.
	 */
	public void addToXmpp()
	{
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);

		
		String user = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		String host = getResources().getString(R.string.host);
		
		AddFriendIM event = new AddFriendIM();
		event.user = user+"@"+host;
		EventBus.getDefault().post(event);
	}
	
	

	/**
	 * Forces loader 1 to run its query again; mLoadermanager is only assigned when the intent
	 * carried extras, so this relies on that path in onCreate.
	 */
	public void restartLoading(){
		mLoadermanager.getLoader(1).forceLoad();
	}

	
	/**
	 * Starts the screen's analytics; the Flurry event named here is closed by endTimedEvent with
	 * the same name in onStop.
	 */
	@Override
	public void onStart(){
		super.onStart();
		EasyTracker.getTracker().sendView("/MessagesFeedView");
		GHUtils.getInstance().logFlurryEvent("MessagesFeedView", null, null, true);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.endTimedEvent("MessagesFeedView");
		GHUtils.getInstance().toDoOnStop(getApplicationContext());
	}
	
	
	
	@Override
	public void onResume(){
	    super.onResume();
	    GHUtils.getInstance().toDoOnResume(getApplicationContext());
	}
	
	/**
	 * The content view is set before any findViewById, and EventBus registration comes before the
	 * posts in addDetailsToView and addToXmpp, so this activity is already subscribed when events
	 * follow from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.v(TAG, "OnCreate");
	    // Loaded into the static field read by MessageFeedItem rows; each new activity instance
	    // overwrites it.
	    lato  = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
	    GHUtils.getInstance().checkVariables(getApplicationContext());
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().show();
	    extras = getIntent().getExtras();
		if(extras!=null)
			Log.i(TAG,"fragment onCreate 1"+extras.getString("snippet")+","+extras.getString("var"));
		// Must precede every findViewById below; before it the views do not exist.
		setContentView(R.layout.reply);
		EventBus.getDefault().register(MessageFeedView.this);
		replyList = (LinearLayout) findViewById(R.id.reply_list);
		scroll = (ScrollView) findViewById(R.id.reply_list_scroll);
		replyText =  (EditText) findViewById(R.id.reply_text);
		sendReply = (ImageView) findViewById(R.id.send_reply);
		rCount = (TextView) findViewById(R.id.remainingCount);
		
	

		// Drives the outgoing typing state: count is the number of characters just inserted, so
		// typing "a" gives 1 and sends composing plus restarts the idle timer, while a deletion
		// gives 0 and sends paused.
		replyText.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(count == 0){
					sentChatStatus(ChatState.paused);
				}
				else {
					sentChatStatus(ChatState.composing);
					setTypingTimer();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
				
			}

			@Override
			public void afterTextChanged(Editable s) { 
			}
        
		});
		
		
		
	
		
		// Without extras no loader, adapter or contact details are set up, and second_user_id
		// stays 0 for the XMPP calls below.
		if(extras!=null)
		{

			currHaloId = extras.getInt("haloId");
			mDbHelper = DatabaseManager.getInstance(MessageFeedView.this).getHelper();
			mAdapter = new MessagesCursorAdapter(MessageFeedView.this, null);
			mLoadermanager = getSupportLoaderManager();
			// Runs before initLoader so conversationtable is already resolved when onCreateLoader
			// builds its query; reversing the two would query with -1.
			addDetailsToView();
			
			Bundle args = new Bundle();
		    args.putInt("haloId", currHaloId);
		    // Loader id 1 is the same id restartLoading uses.
		    mLoadermanager.initLoader(1, args, MessageFeedView.this);

		  
		}
		
    	showChatStatus(R.string.offline);
    	addToXmpp();

		
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		addEmojicon = (ImageButton) findViewById(R.id.add_emojicon);
		emojiconContainer = findViewById(R.id.emojicon_container);
		// The cast below requires reply_text in the reply layout to be an EmojiconEditText, or
		// onCreate fails with a ClassCastException.
		emojiconKeyboard = new EmojiconsPopup(rootLayout, 0, this);
		emojiconKeyboardHandler = new EmojiconKeyboardHandler((EmojiconEditText)replyText, addEmojicon, emojiconContainer,emojiconKeyboard, getApplicationContext());
	
		btAddImage = (ImageView) findViewById(R.id.reply_add_image);
		btAddImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				GHUtils.getInstance().showNotFriendPictureMessagePopUp(getApplicationContext(), secondContact);	
				
			}
		});
		
		
		// Second watcher swaps the action button: non-empty text shows send and hides add image,
		// empty text does the reverse.
		replyText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
				
				toDoOnTextChanges(text.length());
			}
			
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		friendshipStatusIcon = (ImageView) findViewById(R.id.topicon2);
		friendshipStatusIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				GHUtils.getInstance().showAddFriendPopUp(MessageFeedView.this.getApplicationContext(),secondContact);
			}
		});
	}
	/**
	 * Posts a SendIM event with the literal text "getStatus" from the current user to the other
	 * user; skipped when no user is signed in.
	 */
	public void getStatus()
	{
		if(BrasaRio.getInstance().getCurrentUser() != null){
			SendIM event = new SendIM();
			event.fromUser = BrasaRio.getInstance().getCurrentUser().getUserId();
			event.toUser = second_user_id;
			event.message = "getStatus";
			EventBus.getDefault().post(event);
		}
	}

	/**
	 * One CountDownTimer is reused: every keystroke cancels and restarts it, so active is sent 3
	 * seconds after the last keystroke, not after the first. The 1-second ticks do nothing.
	 */
	public void setTypingTimer()
	{
		if(timer == null){
		timer = new  CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            	sentChatStatus(ChatState.active);
            }
		 };
		}
		else timer.cancel();
		timer.start();
	}


	/**
	 * Always records the state in MessageService.chatState, even with no chat open. Smack is only
	 * told when the state differs from the last one sent and both chat and manager exist; e.g.
	 * composing, composing, paused sends composing then paused. previousStatus is updated after
	 * the catch, so it changes even when sending failed.
	 */
	public void sentChatStatus(ChatState state)
	{ 
		MessageService.chatState = state;
			if(previousStatus != state && newChat != null && chatStateManager != null)
			{
				try {
					chatStateManager.setCurrentState(state, newChat);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				previousStatus = state;
					
			}

	}

	/**
	 * Refreshes the friendship icon for the contact; skipped until addDetailsToView has loaded
	 * secondContact.
	 */
	public void setAddFriendSrc()
	{
		if(secondContact!= null){
			GHUtils.getInstance().addFriendButtonChange(friendshipStatusIcon, secondContact.userId, MessageFeedView.this);	
		}
	}


	/**
	 * Tracks whether the options list is visible so the block button toggles it.
	 */
	boolean optionsShowing;
	final int ID_BLOCK = 1;
	final int ID_REPORT = 2;

	 /**
	  * The block menu item's action view hosts both the block button and the add-friend button;
	  * the icon refresh at the end targets friendshipStatusIcon from the layout, not
	  * addFriendButton.
	  */
	 public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		 getSupportMenuInflater().inflate(R.menu.block_friend_menu, menu);
		 View v = menu.findItem(R.id.item_block).getActionView();
		 

	        btnBlock = (ImageView) v.findViewById(R.id.block_btn);
	        btnBlock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if(optionsShowing)  
						hideOptiosList();
					else showOptionsMenu(view);
				}
			});

	        addFriendButton = (ImageView) v.findViewById(R.id.add_friend_button);
	        addFriendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					GHUtils.getInstance().showAddFriendPopUp(getApplicationContext(),secondContact);
				}
			});
	        
	        setAddFriendSrc();
	        return super.onCreateOptionsMenu(menu);
	    }
	 
	 
	 /**
	  * List positions follow the values array, so position 0 is R.string.block and opens the
	  * confirmation dialog; a new entry needs both a value and a matching case. Any click hides
	  * the list again.
	  */
	 public void showOptionsMenu(View view)
	 {
		 
		 optionsShowing = true;
		 int[] values = new int[] { R.string.block };
		 
			ListView listView = (ListView) findViewById(R.id.optionslist);
			ArrayList<String> list = new ArrayList<String>();
			
			for (int i = 0; i < values.length; i++) {
				list.add(getString(values[i]));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.option_list_item, list);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int position,
				                        long id) {


					switch (position) {
					case 0:
						showConfirmationDialog();
						break;
					}
					hideOptiosList();
				}
			});
	 }
	 /**
	  * Hides the options list and resets optionsShowing so the next block-button press shows it
	  * again.
	  */
	 public void hideOptiosList() {
		 optionsShowing = false;
		 ListView listView = (ListView) findViewById(R.id.optionslist);
		 listView.setVisibility(View.GONE);
	}
	 public void reportFriend() {
		
	}



	 /**
	  * Does nothing when networkErrorMessage returns true. Otherwise blocks locally first, starts
	  * the server request, posts BlockedUser and finishes without waiting for the response; the
	  * callback only logs, so a server failure does not undo the local block.
	  */
	 public void blockCurrentUser(){
			Context context = getApplicationContext();
			if(!GHUtils.getInstance().networkErrorMessage(context)){
			DatabaseManager.getInstance(this).BlockUser(second_user_id, null, MessageFeedView.this);
			BrasaRio.getInstance().BlockUser(second_user_id, new BrasaRio.OnResponseCallback() {
				@Override
				public void done(JSONObject jsonResponse, BrasaRioException exception) {
					try {
						if(exception == null)
						{
							// A missing "blockedUser" key or a null response throws here and is
							// caught and logged below.
							Boolean success = jsonResponse.getBoolean("blockedUser");
							if(success){
								Log.i(TAG, "blockCurrentUser: success");
							}
						}
						
					} catch (Exception e) {
						Log.e(TAG,"Exception: "+e);
					} 

				}
				
			});
			// This activity is still registered, so its own BlockedUser handler also receives this
			// id and calls finish.
			BlockedUser event = new BlockedUser();
			event.blockedIds = new ArrayList<Integer>();
			event.blockedIds.add(second_user_id);
			EventBus.getDefault().post(event);
			finish();
			}
		}

	/**
	 * Only the positive button blocks; cancel has no listener and just dismisses, as does tapping
	 * outside because the dialog is cancelable.
	 */
	public void showConfirmationDialog()
	{
		
		String blockMessage = getResources().getString(R.string.blockconfirmation);
		String cancel = getResources().getString(R.string.cancel);
		String block = getResources().getString(R.string.block);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setCancelable(true);
			// Add the buttons
			builder.setMessage(blockMessage)
			           .setTitle(R.string.block)
			           .setNegativeButton(cancel, null)
			           .setPositiveButton(block, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   EasyTracker.getTracker().sendEvent("ui_action", "button_press", "block", 0L);
			            	   Log.v(TAG, "Block the user");
			            	   blockCurrentUser();
			               }
			           });
		
			AlertDialog dialog = builder.create();
			dialog.show();
	}
	
	
	/**
	 * The home/up button does not leave the chat: it closes the emoji keyboard if open and shows
	 * ProfileView for the contact inside rl_reply, added to the back stack so onBackPressed pops
	 * it. secondContact must be non-null here.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		
        case android.R.id.home:
        	if(emojiconKeyboardHandler.isEmojiconKeyboardDisplayed()){
        		emojiconKeyboardHandler.dismissEmojiconKeyboard();
            }
		Bundle profileArgs = new Bundle();
		profileArgs.putInt("userid", secondContact.userId);
		Fragment profileView = Fragment.instantiate(MessageFeedView.this, ProfileView.class.getName(), profileArgs);
		// Insert the fragment by replacing any existing fragment
		FragmentManager fragmentManager = getSupportFragmentManager();

		fragmentManager.beginTransaction()
		        .replace(R.id.rl_reply, profileView)
		.addToBackStack(null)
		        .commit();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Requires a stored contact for the "userid" extra, since its name is read immediately. Status
	 * and presence are requested and MessageService.userid is set only for unblocked users, and
	 * the conversation lookup decides isNewConversation.
	 */
	private void addDetailsToView(){
		getSupportActionBar().setIcon(R.drawable.emptyicon);
		if(extras!= null){
			second_user_id = extras.getInt("userid");
			secondContact = DatabaseManager.getInstance(getApplicationContext()).getContactFromId(second_user_id);
			second_user_name = secondContact.name;
			getSupportActionBar().setTitle(CustomLanguageText.getInstance().getUserNames(second_user_name));
			if(!GHUtils.getInstance().isUserBlocked(second_user_id, getApplicationContext())){
				MessageService.userid = second_user_id;
				getStatus();
				getPresence();
			}
			
			// When a conversation exists it is looked up a second time to assign it.
			if(DatabaseManager.getInstance(this).getConversationForContact(secondContact)==null)
			{
				isNewConversation = true;
			}
			else{
				conversationtable = DatabaseManager.getInstance(this).getConversationForContact(secondContact);
			}
			
	
			// The action bar keeps emptyicon unless a thumbnail URI exists, in which case the
			// loaded bitmap is rounded with radius 30 and used as the icon.
			String imageUri = BrasaRio.getInstance().getImageUriForThumbnail(
					secondContact.imageHash);
			if (imageUri != null) {
				Resources res = getResources();
				
				Bitmap original = GHUtils.getInstance().getImageFromUnivImageLoader(getApplicationContext(), imageUri);
				
	            BitmapDrawable icon = new BitmapDrawable(res, ImageHelper.getRoundedCornerBitmap(original, 30));
    			getSupportActionBar().setIcon(icon);
			}
			// Clears the notification tagged "Response" whose id is this user's id, i.e. the one
			// for this conversation.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel("Response", second_user_id);
		}
	
		

		// Enter on key-down sends and returns true, which consumes the key so no newline is
		// inserted; other keys return false and reach the editor.
		replyText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		            case KeyEvent.KEYCODE_ENTER: 
		                sendMessage();
		                return true;
		            default:
		                break;
		            }
		        }
				return false;
			}
		});

		
		// Sends active before sending so the other side stops seeing composing.
		sendReply.setEnabled(true);
		sendReply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sentChatStatus(ChatState.active);
				MessageFeedView.this.sendMessage();

			}
		});

		
		// Opening the chat marks messages read both locally and on the server.
		markMessagesAsRead();
		BrasaRio.getInstance().MarkResponsesAsRead(currHaloId, second_user_id);
	}
	
	
	/**
	 * Local rows from the other user are marked read; a ConversationUpdated event is posted only
	 * when some row changed, while the server call and unread-count refresh run every time.
	 * Nothing happens without a conversation.
	 */
	public void markMessagesAsRead(){
		if(conversationtable!= null){
		int updatedRows = DatabaseManager.getInstance(MessageFeedView.this).markMessagesAsRead(conversationtable.cId, second_user_id);
		if(updatedRows > 0){
			ConversationUpdated event = new ConversationUpdated();
			event.conversation = conversationtable;
			EventBus.getDefault().post(event);
		}
        BrasaRio.getInstance().MarkMessagesAsRead(conversationtable.conversationid,second_user_id);
        GHUtils.getInstance().UpdateHaloUnreadCount(this);
		}
	}

	/**
	 * Unbinds only when a service binder was obtained, and resets the shared chat state to active
	 * so a composing or paused value from this screen does not persist.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    EventBus.getDefault().unregister(this);
	    if(myServiceBinder != null){
	    	unbindService(myConnection);
	    	myServiceBinder = null;
	    }
	    MessageService.chatState = ChatState.active;
	}
	/**
	 * Matches by substring: the event's user string must contain the derived user name. Only
	 * available presence is acted on; managers from the event replace the stored ones when
	 * present, then createChat opens the chat.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(UserPresence event){
		
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);

		String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		
		if(event.user.contains(usernameFrom))
		{
			if(event.presence != null && event.presence.isAvailable())
	{
			if(event.chatManager != null)
				chatManager = event.chatManager;
			if(event.chatstateManager != null)
				chatStateManager = event.chatstateManager;
			
			
			createChat();
			}
		}
	}

	
	/**
	 * Each id is loaded from the database and handed to updateFeedViewForNewResponse, which drops
	 * messages belonging to other conversations.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(NewMessage event){
		Log.v(TAG, "onEventMainThread NewResponse");
		ArrayList<Integer> list = event.messageList;
		for (int i = 0; i < list.size(); i++) {
		MessageTable message = DatabaseManager.getInstance(this).getMessageFromId(list.get(i));
		updateFeedViewForNewResponse(message);
		}

	}
	
	
	/**
	 * Closes the chat when the current contact is among the blocked ids, including a block posted
	 * by this screen.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(BlockedUser event){
		Log.v(TAG, "onEventMainThread BlockedUser");

     if(event.blockedIds!= null && event.blockedIds.contains(second_user_id))
    	 finish();
		
	}

	/**
	 * The row is found by view id equal to the event's cId; if it is not on screen the event is
	 * ignored. The row's MessageTable is updated in place and then redrawn, which also reruns the
	 * day-header logic against the shared prevDateOnScreen.
	 */
	public void onEventMainThread(MessageSent event){
		Log.v(TAG, "onEventMainThread ResponseSent");
		Date createdAt = event.createdAt;
		if(replyList != null){
			MessageFeedItem item = (MessageFeedItem) replyList.findViewById(event.cId);
			if(item == null)
				return;
			MessageTable response = item.getResponse();
			response.sent = true;
			response.messageid = event.messageId;
			response.createdAt = createdAt;
			item.updateViewForSent(getApplicationContext());

		}
	}

	/**
	 * This handler and the four below only refresh the friendship icon.
	 */
	public void onEventMainThread(FriendRequestDenied event){
		Log.v(TAG, "onEventMainThread FriendRequestDenied");
	    setAddFriendSrc();
	    
	}
	
	public void onEventMainThread(FriendRequestCancelled event){
		Log.v(TAG, "onEventMainThread FriendRequestCancelled");
	    setAddFriendSrc();
	    
	}
	public void onEventMainThread(FriendRequestSent event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
	    setAddFriendSrc();
	    
	}
	public void onEventMainThread(FriendRequestReceived event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
	    setAddFriendSrc();
	    
	}
	public void onEventMainThread(Unfriend event){
		Log.v(TAG, "onEventMainThread Unfriend");
	    setAddFriendSrc();
	}
	
	/**
	 * When the confirmation makes the contact a friend, opens MessagesView with the user id, plus
	 * cid and conversationid when a conversation exists, and closes this screen.
	 */
	public void onEventMainThread(FriendRequestConfirmed event){
		Log.v(TAG, "onEventMainThread FriendRequestSent");
	   setAddFriendSrc();
	   Friends friend = DatabaseManager.getInstance(getApplicationContext()).isFriend(second_user_id);
	   if(friend != null){
		   Intent intent = new Intent(this, MessagesView.class);
			if(conversationtable != null){
				intent.putExtra("cid", conversationtable.cId);
				intent.putExtra("conversationid", conversationtable.conversationid);
			}
			intent.putExtra("userid", second_user_id);
			startActivity(intent);
			finish();
	   }
	}
	

	
	/**
	 * Ignores events whose sender does not contain this contact's derived user name; TYPING,
	 * ONLINE and OFFLINE map to their strings, any other status is ignored.
	 */
	public void onEventMainThread(ChatStatusEvent event){
		Log.v(TAG, "onEventMainThread ChatStatusEvent");
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername);

		String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);
		if(event.fromUser == null || !event.fromUser.contains(usernameFrom))
			return;
		
		switch (event.status)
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

	public void showChatStatus(int status)
	{
	}
	/**
	 * Invalid text shows a toast; empty text returns silently. The "type" extra defaults to
	 * "reply", and both "response" and "reply" (any case) call createReply; any other type sends
	 * nothing yet still clears the field. extras must be non-null here.
	 */
	public void sendMessage()
	{
			Editable message = replyText.getText();
			if(!GHUtils.getInstance().validText(message.toString())){
				Toast t = Toast.makeText(getApplicationContext(), R.string.errortryagain, Toast.LENGTH_SHORT);
				t.show();
				return;
			}
			if(message.length() <= 0)
				return;
			String type;
			if (extras.getString("type")==null)
				type = "reply";
			else
				type = extras.getString("type");
			Log.i(TAG,"message: "+message.toString()+" "+type);
			if("response".equalsIgnoreCase(type)){
				createReply(message.toString());
			}
			else if("reply".equalsIgnoreCase(type)){

				createReply(message.toString());
			}		
			replyText.getEditableText().clear();

	}
	
 
	/**
	 * Shared by the second text watcher: length 0 means the field is empty.
	 */
	private void toDoOnTextChanges(int length)
	{
		if (length>0)
		{
			sendReply.setVisibility(View.VISIBLE);
			btAddImage.setVisibility(View.GONE);
			
		}
		else
		{
			sendReply.setVisibility(View.GONE);
			btAddImage.setVisibility(View.VISIBLE);
		}
	}
	
	public void forceRestartLoading(){
	}

	/**
	 * Queries by conversationtable.cId, or -1 when no conversation exists yet; oldest first so
	 * rows are appended top to bottom. The id is an int, so only digits enter the SQL string.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		int conversationid = -1;
		if(conversationtable != null)
			conversationid = conversationtable.cId;
			String query = "SELECT * FROM MessageTable mT WHERE conversationid = " + conversationid + " ORDER BY mT.createdAt ASC";
			mCursorLoader=new SQLiteCursorLoader(this, mDbHelper, query, null);
		return mCursorLoader;
	}

	/**
	 * Rebuilds the whole list on each load: existing rows are removed and the static
	 * prevDateOnScreen is cleared so day headers are recalculated from the first row. The scroll
	 * is posted so it runs after the new rows are laid out.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		if(cursor!=null)
		{
			if(replyList.getChildCount()>0)
				replyList.removeAllViews();
			MessageFeedItem.prevDateOnScreen = null;
			MessageFeedItem listitem;
			if(cursor.moveToFirst()){
				// The cursor is advanced after each row is built, so with 3 rows positions 0, 1
				// and 2 are read exactly once.
				for (int i = 0; i < cursor.getCount(); i++) {
					MessageTable response = createResponseFromCursor(cursor);
					listitem = new MessageFeedItem(this,response, this.replyList);
					replyList.addView(listitem);
					cursor.moveToNext();
					listitem.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			            	
			            }
			        });
				}
				scroll.post(new Runnable() {
			        @Override
			        public void run() {
			            scroll.fullScroll(ScrollView.FOCUS_DOWN);
			        }
			    });
			}
		}
	}

	/**
	 * The cursor is owned by the loader; this only detaches it from the adapter.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.v(TAG, "onLoaderReset");
        if (mAdapter != null) { 
            mAdapter.swapCursor(null); 
        } 
	}

	/**
	 * One chat row wrapping the inflated messagecontent layout; its view id is the message cId so
	 * the activity can find it later.
	 */
	public static class MessageFeedItem extends RelativeLayout {
		   private View view;
		   private LayoutInflater mInflater;
		   private MessageTable response;
		   private static final String TAG = "MessageFeedItem";


		   /**
		    * populateItemView must run first because updateViewForSent looks up views inside the
		    * inflated layout.
		    */
		   public MessageFeedItem(Context context, MessageTable response, LinearLayout parent) {
		      super(context);
		      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      this.response = response;
		      populateItemView(parent);
		      updateViewForSent(context);
		      this.setId(response.cId);
		      
		      
		      this.addView(view);
		   } 
		   
		   /**
		    * Own messages (fromUserId equal to GHUtils.Me) are aligned right with the sent
		    * background and 10 dp padding except 25 dp on the right; others get black text, the
		    * received background and 25 dp on the left. Both get a 10 dp top margin.
		    */
		   private void populateItemView(LinearLayout parent){
			   view = mInflater.inflate(R.layout.messagecontent, parent, false);
			   EmojiconTextView content = (EmojiconTextView) view.findViewById(R.id.content);
			   content.setText(this.response.content);
			   if(this.response.fromUserId == GHUtils.Me)
			   {
				   RelativeLayout replyRow =  (RelativeLayout) view.findViewById(R.id.reply_row);
				   LinearLayout replyRowll = (LinearLayout) view.findViewById(R.id.reply_row_ll);
				   RelativeLayout.LayoutParams replyRowParams = (android.widget.RelativeLayout.LayoutParams) replyRowll.getLayoutParams();
				   replyRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				   
				   replyRow.setBackgroundResource(R.drawable.sent_message_back);
	
					int threeDP = GHUtils.getInstance().convertDpToPixel(10, getContext());
					int niceAmount = GHUtils.getInstance().convertDpToPixel(25, getContext());
					replyRow.setPadding(threeDP, threeDP, niceAmount, threeDP);
					replyRowParams.topMargin = threeDP;
				   replyRowll.setLayoutParams(replyRowParams);
			   }
			   else
			   {
				   content.setTextColor(Color.BLACK);
				   RelativeLayout replyRow =  (RelativeLayout) view.findViewById(R.id.reply_row);
				   replyRow.setBackgroundResource(R.drawable.received_message_back);
				   int threeDP = GHUtils.getInstance().convertDpToPixel(10, getContext());
					int niceAmount = GHUtils.getInstance().convertDpToPixel(25, getContext());
					replyRow.setPadding(niceAmount, threeDP, threeDP, threeDP);
					LinearLayout replyRowll = (LinearLayout) view.findViewById(R.id.reply_row_ll);
					   RelativeLayout.LayoutParams replyRowParams = (android.widget.RelativeLayout.LayoutParams) replyRowll.getLayoutParams();
					replyRowParams.topMargin = threeDP;
					replyRowll.setLayoutParams(replyRowParams);
			   }
		   }
		   
		   /**
		    * For own messages, a sent row shows the time and hides the timer icon, while an unsent
		    * row hides the time and shows the timer. Rows from the other user only get the time.
		    * Needs a signed-in current user.
		    */
		   public void updateViewForSent(Context context){
			   ImageView timer = (ImageView) view.findViewById(R.id.timer);
			   TextView date = (TextView) view.findViewById(R.id.date);
			   Date createdAt = response.createdAt;
			   date.setTypeface(lato);
		 	   String timeToSet = DateHelper.formatShortTime(createdAt);
			   if(response.fromUserId == BrasaRio.getInstance().getCurrentUser().getUserId()){
					if(response.sent){
						date.setVisibility(View.VISIBLE);
						timer.setVisibility(GONE);
						
						if(createdAt!= null)
						date.setText(CustomLanguageText.getInstance().getTime(timeToSet));
					}
					else{
						//Set the pending timer if its sync is not yet successful
						date.setVisibility(View.GONE);
						timer.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(createdAt!= null)
					date.setText(CustomLanguageText.getInstance().getTime(timeToSet));

				}
			   
			   TextView txtTimestamp = (TextView) view.findViewById(R.id.txtTimestamp);
				// Day headers depend on the static prevDateOnScreen, which is shared by every item
				// and is cleared before each full load. With days D1, D1, D2 in order, the
				// first D1 row shows the header, the second hides it, and D2 shows a new one.
				try {
					// Both dates are truncated to the day before comparing, so rows from the same
					// day compare equal whatever their time; any exception here only skips the
					// header.
					Date plainCurrent = DateHelper.parseToPlainDate(new Date());
					Date plainCreatedAt = DateHelper.parseToPlainDate(createdAt);
				    if(plainCreatedAt.before(plainCurrent)){
				    	if(prevDateOnScreen != null && plainCreatedAt.compareTo(prevDateOnScreen) == 0){
				    			txtTimestamp.setVisibility(View.GONE);
				    			}
				    		else{
				    			prevDateOnScreen = plainCreatedAt;
				    			String dateToSet = DateHelper.formatShortDate(plainCreatedAt);
				    			txtTimestamp.setText(" "+CustomLanguageText.getInstance().getDate(dateToSet,  context.getString(R.string.day))+" ");
				    			txtTimestamp.setVisibility(View.VISIBLE);
				    		}
				    	
				    }
				    else {
				    	// A row from today gets a header only when an earlier header exists and is
				    	// for a different day; e.g. after a yesterday header, the first today row
				    	// shows one. When no header was shown yet, no header text is set for it.
				    	if(prevDateOnScreen != null && plainCreatedAt.compareTo(plainCurrent) == 0 && plainCreatedAt.compareTo(prevDateOnScreen) != 0)
				    		{
				    		prevDateOnScreen = plainCreatedAt;
			    			String dateToSet = DateHelper.formatShortDate( plainCreatedAt);
			    			txtTimestamp.setText(" "+CustomLanguageText.getInstance().getDate(dateToSet, context.getString(R.string.day))+" ");
			    			txtTimestamp.setVisibility(View.VISIBLE);
				    		}
				    }
				   
				} catch (Exception e) {
					e.printStackTrace();
				}

		   }
		   
		   public View getView(){
		      return view;
		   }
		   
		   /**
		    * Returns the live object, which the MessageSent handler mutates before redrawing.
		    */
		   public MessageTable getResponse(){
		      return response;
		   }

		   public static Date prevDateOnScreen; // Last date header shown, shared by all items to place timestamps between different days

	}
	
	/**
	 * Appends only messages whose conversation cId equals the open one; an unread incoming message
	 * triggers markMessagesAsRead. prevDateOnScreen is not reset, so the new row's day header
	 * continues from the last row.
	 */
	public void updateFeedViewForNewResponse(MessageTable response){
		Log.v(TAG, "updateFeedViewForNewResponse");
		if(conversationtable != null && response.conversationTable != null && conversationtable.cId == response.conversationTable.cId)
		{	MessageFeedItem listitem = new MessageFeedItem(this,response, this.replyList);
			replyList.addView(listitem);
			listitem.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {

	            }
	        });
			if(!response.read)
				markMessagesAsRead();
			scroll.post(new Runnable() {
		        @Override
		        public void run() {
		            scroll.fullScroll(ScrollView.FOCUS_DOWN);
		        }
		    });
		}
	}
	
	/**
	 * Maps one cursor row to a MessageTable; a null messageType becomes 'T', sent is true for any
	 * value above 0, and conversationTable is the open conversation rather than a column.
	 */
	public MessageTable createResponseFromCursor(Cursor cursor)
	{
		 
		MessageTable newResponse = new MessageTable();
		newResponse.messageid = cursor.getInt(cursor.getColumnIndex("messageid"));
		if(cursor.getString(cursor.getColumnIndex("messageType"))!= null)
			newResponse.messageType = cursor.getString(cursor.getColumnIndex("messageType")).charAt(0);
		else
			newResponse.messageType = 'T';
		newResponse.content = cursor.getString(cursor.getColumnIndex("content"));
		
		
		// For type 'P' content containing a space, only the text after the last space is kept and
		// written back, so "a b.jpg" becomes "b.jpg" now and on later loads.
		if(newResponse.messageType == 'P' && newResponse.content.contains(" ")){
			newResponse.content = newResponse.content.substring(newResponse.content.lastIndexOf(' ') + 1);
			//update content in database as well
			DatabaseManager.getInstance(this).updateMessageTableContent(newResponse.messageid, newResponse.content);
		}
		long lDate = cursor.getLong(cursor.getColumnIndex("createdAt"));
		Date createdAt = new Date(lDate);
		newResponse.createdAt = createdAt;
		boolean sent = false;
		if(cursor.getInt(cursor.getColumnIndex("sent")) > 0)
		{
			sent = true;
		}
		newResponse.sent = sent;
		newResponse.fromUserId = cursor.getInt(cursor.getColumnIndex("fromUserId"));
		newResponse.toUserId = cursor.getInt(cursor.getColumnIndex("toUserId"));
		newResponse.cId = cursor.getInt(cursor.getColumnIndex("cId"));
		newResponse.conversationTable = conversationtable;
		return newResponse;
	}
	/**
	 * Back first closes the emoji keyboard, then pops a fragment (showing the action bar again
	 * when popping the last one), and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if(emojiconKeyboardHandler.isEmojiconKeyboardDisplayed()){
			emojiconKeyboardHandler.dismissEmojiconKeyboard();
        }
		else if(getSupportFragmentManager().getBackStackEntryCount()!=0){
			if(getSupportFragmentManager().getBackStackEntryCount()==1)
				getSupportActionBar().show();
			getSupportFragmentManager().popBackStack();
		}
		else {
			super.onBackPressed();
			
		}
	}
	
	  /**
	   * On connect keeps the service from the MessageService.MyBinder and requests status and
	   * presence; on disconnect drops the reference so onDestroy does not unbind.
	   */
	  public ServiceConnection myConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				myServiceBinder = ((MessageService.MyBinder) binder).getService();
				Log.d("ServiceConnection", "connected");
				onServiceConnection();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.d("ServiceConnection", "disconnected");
				myServiceBinder = null;
			}
		};
		/**
		 * Non-null only while bound through doBindService; onDestroy uses it to decide whether to
		 * unbind.
		 */
		private MessageService myServiceBinder;
		public Handler myHandler = new Handler() {
			public void handleMessage(Message message) {
			}
		};
	
		
		/**
		 * Only messages on the chat opened by createChat are considered, matched by identity, and
		 * their body is only logged.
		 */
		@Override
		public void processMessage(Chat chat, Message message) {
			if(newChat == chat){
				String body = message.getBody();
				Log.i(TAG, body);
			}
			
		}
		/**
		 * Runs for the chat opened here: composing becomes TYPING and every other state becomes
		 * ONLINE. Posting through EventBus lets the onEventMainThread handler show it on the main
		 * thread whatever thread Smack calls from.
		 */
		public void stateChanged(Chat chat, ChatState state) 
		{
			String algo = getResources().getString(R.string.algo4);
			String usernameS = getResources().getString(R.string.xmppusername);

			String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);

				if(newChat == chat){
				ChatStatusEvent event = new ChatStatusEvent();
				
				
				if (ChatState.composing.equals(state)){
					event.status = GHUtils.ChatStatus.TYPING;

				}
				else if (ChatState.active.equals(state)) {
					event.status = GHUtils.ChatStatus.ONLINE;

				}
				else if (ChatState.paused.equals(state)) {
					event.status = GHUtils.ChatStatus.ONLINE;
				}
				else if (ChatState.inactive.equals(state)) {
					event.status = GHUtils.ChatStatus.ONLINE;
				}
				else if (ChatState.gone.equals(state)) {
					event.status = GHUtils.ChatStatus.ONLINE;
				}
				// The sender is the same derived name the ChatStatusEvent handler checks with
				// contains, so these events pass its filter.
				event.fromUser = usernameFrom;
				EventBus.getDefault().post(event);
			}
		}
		/**
		 * BIND_AUTO_CREATE creates MessageService if it is not running; the result arrives in
		 * myConnection.
		 */
		public void doBindService() {
			int flags = Context.BIND_AUTO_CREATE;

					Intent intent = new Intent(this, MessageService.class);
					bindService(intent, myConnection, flags);
			}
		
		/**
		 * Same status and presence requests as addDetailsToView, repeated once the service is
		 * bound.
		 */
		private void onServiceConnection() {
		 getStatus();
		 getPresence();
		 
				
			}
		/**
		 * Posts a GetPresence event for the contact's full address (derived name, "@", host); a
		 * matching UserPresence reply is what supplies the chat managers.
		 */
		public void getPresence()
		{
			GetPresence event = new GetPresence();
			
			String algo = getResources().getString(R.string.algo4);
			String usernameS = getResources().getString(R.string.xmppusername);
			String host = getResources().getString(R.string.host);
			String usernameFrom = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id), usernameS, algo);

			event.user = usernameFrom+"@"+host;
			EventBus.getDefault().post(event);
		}

	
}
