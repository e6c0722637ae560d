/*
 * Shows one halo from the local database, chosen by the "haloId" intent extra, together with the
 * list of people who responded to it, one row per responder. onCreate loads the halo, fills the
 * header through addDetailsToView and starts loader 1, whose SQL query feeds DetailsCursorAdapter
 * through onLoadFinished. Opening the halo marks it read in the database, on the server and
 * through a HalosUpdated event. EventBus events close the screen, reload the list or refresh the
 * add-friend icon. The screen also offers block, report and delete actions, and it opens profiles
 * and MessagesView threads.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.BrasaRio.OnContactsCallback;
import com.brasario.main.BrasaRio.OnResponseCallback;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.Halo;
import com.brasario.main.event.AddFriendIM;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.FriendRequestCancelled;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestDenied;
import com.brasario.main.event.FriendRequestReceived;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.HalosDeleted;
import com.brasario.main.event.HalosUpdated;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.event.Unfriend;
import com.brasario.main.model.Friends;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.view.UserOptionsPopup.ActionItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for the response list and as the callback object for loader id 1, the
 * only loader this activity creates.
 */
public class HaloDetailsView extends SherlockFragmentActivity implements
		OnItemClickListener, LoaderCallbacks<Cursor> {
	static String TAG = "HaloDetailsView";
	/**
	 * Each instance of this activity holds the halo set by its own onCreate.
	 */
	Halo currHalo = null;
	/**
	 * Key of the shown halo, taken from the "haloId" extra and used for the database lookup,
	 * marking it read, deletion and the loader query.
	 */
	int currHaloId;
	/**
	 * Static, so its value is shared by every instance of this activity; getGlobalBundle reports
	 * it under "all".
	 */
	static boolean all = false;
	Button delete, profile;
	Bundle globalBundle;
	/**
	 * Friendship state with the halo's sender, computed once in onCreate through GHUtils.
	 */
	int friendShipStatus;
	/**
	 * Assigned only when onCreateOptionsMenu inflates block_friend_menu for a halo from another
	 * user; setAddFriendSrc passes it to GHUtils to pick its image.
	 */
	ImageView addFriendButton;
	TextView title, message, date, fromAddressView, toAddressView;
	ImageView image;
	Button refresh, respond;

	/**
	 * Intent extras kept so openResponseScreen can forward their "all" flag.
	 */
	private Bundle extras;
	/**
	 * Set to true by addDetailsToView.
	 */
	boolean onCreateViewCalled = false;
	ImageButton btnBlock;

	ListView listView;

	private LoaderManager mLoadermanager;
	/**
	 * Must be assigned before initLoader runs, because onCreateLoader hands it to the
	 * SQLiteCursorLoader.
	 */
	private SQLiteOpenHelper mDbHelper;
	private DetailsCursorAdapter mAdapter;
	private SQLiteCursorLoader mCursorLoader;

	/**
	 * Same values as the action ids 1 and 2 that showOptionsMenu gives its block and report items.
	 */
	final int ID_BLOCK = 1;
	final int ID_REPORT = 2;

	/**
	 * Builds a new Bundle on every call, holding only the static "all" flag.
	 */
	public Bundle getGlobalBundle() {
		globalBundle = new Bundle();
		globalBundle.putBoolean("all", all);
		return globalBundle;
	}

	@Override
	public void onStart() {
		super.onStart();

	    // The Flurry event is started as timed (last argument true), and onStop ends it by the
	    // same name.
	    EasyTracker.getTracker().sendView("/HaloDetailsView");
	    GHUtils.getInstance().logFlurryEvent("HaloDetailsView", null, null, true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		GHUtils.getInstance().toDoOnStop(this.getApplicationContext());
		
		// end of flurry event
	    FlurryAgent.endTimedEvent("HaloDetailsView");
	}

	@Override
	public void onResume() {
		super.onResume();
		GHUtils.getInstance().toDoOnResume(this.getApplicationContext());
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Forces loader 1 to reload each time the activity returns from the stopped state, so the
		// response list shows responses added while it was hidden.
		restartLoading();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "OnCreate");

		setContentView(R.layout.halodetailsview);

		refresh = (Button) findViewById(R.id.refresh);

		listView = (ListView) findViewById(R.id.list);

		message = (TextView) findViewById(R.id.message_halo);
		image = (ImageView) findViewById(R.id.user_icon);
		respond = (Button) findViewById(R.id.respond);
		delete = (Button) findViewById(R.id.delete);
		profile = (Button) findViewById(R.id.profile);
		date = (TextView) findViewById(R.id.date_halo);
		fromAddressView = (TextView) findViewById(R.id.from);
		toAddressView = (TextView) findViewById(R.id.to);
		title = (TextView) findViewById(R.id.name);
		// Lets a long halo text scroll inside its own TextView.
		message.setMovementMethod(ScrollingMovementMethod.getInstance());

		message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "message onClick");

			}

		});

		profile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfileView(currHalo.getContact().getUserId());
			}
		});

		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openProfileView(currHalo.getContact().getUserId());
			}
		});
		// With no extras nothing is loaded, no loader starts and the screen stays empty.
		extras = getIntent().getExtras();

		if (extras != null) {// set values from Extras
			currHaloId = extras.getInt("haloId");
			currHalo = DatabaseManager.getInstance(HaloDetailsView.this)
					.getHalo(currHaloId);

			// No local row for this id: the activity closes and none of the setup below runs.
			if (currHalo == null){
				//Halo detail does not exist. Finish activity
				finish();
			}
			else {
				friendShipStatus = GHUtils.getInstance().friendShipStatus(
						currHalo.getContact().getUserId(),
						HaloDetailsView.this);

				mDbHelper = DatabaseManager.getInstance(this).getHelper();

				// create cursor adapter
				mAdapter = new DetailsCursorAdapter(this, null);
				listView.setAdapter(mAdapter);
				
				// start loading the responses
				mLoadermanager = getSupportLoaderManager();
				Bundle args = new Bundle();
				args.putInt("haloId", currHaloId);
				// Loader id 1 is the id restartLoading looks up again.
				mLoadermanager.initLoader(1, args, this);

				listView.setOnItemClickListener(this);

				addDetailsToView();
				// Because registration comes after addDetailsToView, the HalosUpdated event posted
				// there while marking the halo read reaches other subscribers but not this
				// activity.
				EventBus.getDefault().register(this);
			}
		}
	}

	/**
	 * Builds the chat address of the given user and posts it as AddFriendIM. The user part comes
	 * from CommUtils.getSignatureType3, fed with the id as text, the xmppusername resource and the
	 * algo4 resource; "@" and the host resource are appended.
	 */
	public void addToXmpp(int second_user_id) {
		String algo = getResources().getString(R.string.algo4);
		String usernameS = getResources().getString(R.string.xmppusername); 
		String user = CommUtils.getInstance().getSignatureType3(String.valueOf(second_user_id),usernameS, algo);
		String host = getResources().getString(R.string.host);
		AddFriendIM event = new AddFriendIM();
		event.user = user + "@" + host;
		
		EventBus.getDefault().post(event);
	}

	public void openProfileView(int userId) {
		// The user's own id switches the main screen to the own profile tab, which this screen
		// uncovers as it closes. Another user's profile is shown over this screen, as MessagesView
		// does.
		if (userId == GHUtils.Me) {
			MoveToTab event = new MoveToTab();
			event.whichClass = MyProfileView.class;
			EventBus.getDefault().post(event);
			finish();
		} else {
			Bundle args = new Bundle();
			args.putInt("userid", userId);

			Fragment profileView = Fragment.instantiate(this, ProfileView.class.getName(), args);
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, profileView, ProfileView.class.getName())
					.addToBackStack(null).commit();
		}
	}

	/**
	 * Called on creation of the options menu and after every friend-request event, so the icon
	 * follows the current friendship state with the halo's sender.
	 */
	public void setAddFriendSrc(){
		GHUtils.getInstance().addFriendButtonChange(addFriendButton, currHalo.getContact().getUserId(), this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "OnCreateOptionsMenu");
		// Clearing first keeps a second call from adding the block menu twice.
		menu.clear();
		MenuInflater inflater = getSupportMenuInflater();

		if(currHalo != null){
			// Block, report and add-friend controls appear only for halos from other users. Each
			// menu creation also posts an AddFriendIM for the sender.
			if(currHalo.getContact().getUserId() != GHUtils.Me){
				inflater.inflate(R.menu.block_friend_menu, menu);
				View v = menu.findItem(R.id.item_block).getActionView();
				btnBlock = (ImageButton) v.findViewById(R.id.block_btn);
				btnBlock.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						showOptionsMenu(view);	
					} 
				});
				addFriendButton = (ImageView) v.findViewById(R.id.add_friend_button);
				addFriendButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						    showAddFriendPopUp();
					} 
				});
				
				setAddFriendSrc();
				addToXmpp(currHalo.getContact().getUserId());
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	public void showAddFriendPopUp(){
		if (currHalo != null) {
			// Uses the contact row from the database, not the contact held by currHalo.
			GHUtils.getInstance().showAddFriendPopUp(getApplicationContext(), DatabaseManager
			.getInstance(getApplicationContext())
			.getContactFromId(
					currHalo.getContact().getUserId()));
			
		}
	}
	
	/**
	 * Flips the arrow on btnBlock up while the popup is open and back on dismiss. Action 1 asks
	 * for confirmation before blocking, action 2 opens the report screen.
	 */
	public void showOptionsMenu(View view) {
		String blockText  = getResources().getString(R.string.block);
		String reportText = getResources().getString(R.string.report);
		
		btnBlock.setImageResource(R.drawable.oprions_arrow_up);
		UserOptionsPopup utilsPopup = new UserOptionsPopup(this,0,false,R.layout.user_options_popup);
		final ActionItem blockItem = new ActionItem(1, blockText, R.drawable.block);
		final ActionItem reportItem = new ActionItem(2, reportText, R.drawable.report);
		
		utilsPopup.addActionItem(blockItem);
		utilsPopup.addActionItem(reportItem);

		utilsPopup.show(view);
		utilsPopup.setOnActionItemClickListener(new UserOptionsPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(ActionItem item) {
				if(item != null){
					switch(item.getActionId()){
					case 1:
						showConfirmationDialog();break;
					case 2:
						reportFriend();break;
						
					default: break;
					}
					Log.v(TAG, "User actions: " + item.getTitle());
				}
			}
		});
		
		utilsPopup.setOnDismissListener(new UserOptionsPopup.OnDismissListener() {
			@Override
			public void onDismiss() {
				btnBlock.setImageResource(R.drawable.oprions_arrow);
			}
		});
	}

	/**
	 * ReportFriendView receives the halo id under the "haloIdToReport" key.
	 */
	public void reportFriend() {
		Intent intent = new Intent(HaloDetailsView.this, ReportFriendView.class);
		intent.putExtra("haloIdToReport", currHalo.getHaloId());
		startActivity(intent);
	}
	
	/**
	 * Runs only when GHUtils.networkErrorMessage returns false. The block is stored locally first,
	 * then sent to the server, whose reply is only logged. The BlockedUser event and finish follow
	 * at once, without waiting for that reply.
	 */
	public void blockCurrentUser() {
		Context context = this.getApplicationContext();
		if(!GHUtils.getInstance().networkErrorMessage(context)) {
			DatabaseManager.getInstance(HaloDetailsView.this).BlockUser(
				currHalo.getContact().getUserId(), null, HaloDetailsView.this);
			BrasaRio.getInstance().BlockUser(
					currHalo.getContact().getUserId(),
					new OnResponseCallback() {
						@Override
						public void done(JSONObject response,
								BrasaRioException error) {
							try {
								if (error == null) {
									if (response.getBoolean("blockedUser")) {
										Log.i(TAG, "blockCurrentUser: success");
									} 
								}
							} catch (Exception e) {
								Log.e(TAG, "Exception: " + e);
							}
						}
					});
		
			
			BlockedUser event = new BlockedUser();
			event.blockedIds = new ArrayList<Integer>();
			event.blockedIds.add(currHalo.getContact().getUserId());
			EventBus.getDefault().post(event);
			finish();
		}
	}
	
	/**
	 * Cancel only closes the dialog; the block button records an analytics event and calls
	 * blockCurrentUser.
	 */
	public void showConfirmationDialog() {
		String blockMessage = getResources().getString(R.string.blockconfirmation);
		String cancel = getResources().getString(R.string.cancel);
		String block = getResources().getString(R.string.block);
	   	
		AlertDialog.Builder builder = new AlertDialog.Builder(HaloDetailsView.this);
		builder.setCancelable(true);
		builder.setMessage(blockMessage).setTitle(R.string.block)
			.setNegativeButton(cancel,null).setPositiveButton(block,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							EasyTracker.getTracker().sendEvent("ui_action", "button_press", "block", 0L);
							
							Log.v(TAG, "Block the user");
							blockCurrentUser();
						}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow, enabled in addDetailsToView, simply closes this screen.
			case android.R.id.home:
				// app icon in action bar clicked
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sets up the action bar and fills the header from currHalo. The first view of an unread halo
	 * marks it read in the database and on the server, updates the unread count and posts
	 * HalosUpdated.
	 */
	private void addDetailsToView() {
		Log.v(TAG, "onCreateView");
		onCreateViewCalled = true;
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getSupportActionBar().setTitle(R.string.halos);
		getSupportActionBar().setIcon(R.drawable.emptyicon);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String toAddress = "";
		
		if (currHalo != null) {
			if (!currHalo.isRead()) {
				currHalo.setRead(true);
				DatabaseManager.getInstance(this).MarkHaloAsRead(currHaloId);
				GHUtils.getInstance().UpdateHaloUnreadCount(this);
				
				// raise mark halos as read event for other listeners
				HalosUpdated event = new HalosUpdated();
				event.updatedIds = new ArrayList<Integer>();
				event.updatedIds.add(currHaloId);
				EventBus.getDefault().post(event);
				
				BrasaRio.getInstance().MarkHaloAsRead(currHaloId);
				
				// Clears the notifications tagged "Halo" and "Response" whose id is the sender's
				// user id, only for halos from other users.
				if(currHalo.getContact() != null && currHalo.getContact().getUserId() != GHUtils.Me){
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel("Halo", currHalo.getContact().getUserId()); 
					mNotificationManager.cancel("Response", currHalo.getContact().getUserId()); 
				}
			}
			 

			// Any exception here is only logged, and the remaining fields and the respond listener
			// are skipped for that view.
			try {
				String msg = currHalo.getContent();
				String fromAddress = currHalo.getFromAddress();
				String dateVal = DateHelper.formatShortDateTime(currHalo.getCreatedAt()); 			

				String nameVal = "";
				// The user's own halo shows GHUtils.myName; any other shows the contact's name.
				// Both go through CustomLanguageText.getUserNames.
				if (currHalo.getContact().getUserId() == GHUtils.Me) {
					nameVal = GHUtils.myName;
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "HaloDetailsCheck", 0L);
				} else {
					nameVal = currHalo.getContact().getName();
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "OtherHaloCheck", 0L);
				}
				
				nameVal = CustomLanguageText.getInstance().getUserNames(nameVal);
				
				title.setText(nameVal);
				
				getSupportActionBar().setSubtitle(nameVal);
				
				date.setText(CustomLanguageText.getInstance().
						getDateAndTime(dateVal, getString(R.string.day)));
				
				message.setText(msg);
				// An empty address or the literal text "null" shows "Undisclosed"; any other value
				// is shown after a leading space, e.g. "Lapa" becomes " Lapa".
				if (fromAddress.equals("") || fromAddress.equals("null"))
					fromAddressView.setText("Undisclosed");
				else
					fromAddressView.setText(" " + fromAddress);

				toAddressView.setText(toAddress);
				// A thumbnail is loaded only when the contact allows images and an image URI
				// exists. Otherwise gender 'm'/'M' gives emoguy, 'f'/'F' gives emogirl and
				// anything else the smiley.
				if(currHalo.getContact().getShowImage()){
					
					String uri = BrasaRio.getInstance().getImageUriForThumbnail(currHalo.getContact().getImageHash());
					Log.v(TAG, "uri: " + uri);
					if(uri != null) {
						ImageLoader.getInstance().displayImage(uri, image);
					}
					else if((currHalo.getContact().getGender() == 'm') || 
							(currHalo.getContact().getGender() == 'M'))
						image.setImageResource(R.drawable.emoguy);
	            	else if((currHalo.getContact().getGender() == 'f') || 
	            			(currHalo.getContact().getGender() == 'F'))
	            		image.setImageResource(R.drawable.emogirl);
	            	else
	            		image.setImageResource(R.drawable.yay_smiley);
				}
				else{
					if((currHalo.getContact().getGender() == 'm') || 
							(currHalo.getContact().getGender() == 'M'))
						image.setImageResource(R.drawable.emoguy);
	            	else if((currHalo.getContact().getGender() == 'f') || 
	            			(currHalo.getContact().getGender() == 'F'))
	            		image.setImageResource(R.drawable.emogirl);
	            	else
	            		image.setImageResource(R.drawable.yay_smiley);
				}

				respond.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
					    EasyTracker.getTracker().sendEvent("ui_action", "button_press", "OtherHaloResponse", 0L);
						if (currHalo != null) {
							// Passing GHUtils.Me makes openResponseScreen target the halo's
							// sender.
							openResponseScreen(GHUtils.Me);
						}
					}
				});

			} catch (Exception e) {
				Log.i(TAG, e.getMessage() + "");
			}

			// These listeners replace the ones set in onCreate with the same behaviour; delete is
			// wired only here.
			profile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfileView(currHalo.getContact().getUserId());
				}
			});
			
			
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfileView(currHalo.getContact().getUserId());
				}
			});

			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showDeleteConfirmDialog();
				}
			});
		}
	}

	/**
	 * responseKey is the responder's user id, or GHUtils.Me to mean the halo's sender. Example:
	 * with key Me and sender 42, secondUserId becomes 42. If 42 is a friend, MessagesView gets
	 * friendid and userid 42; if not, it gets userid 42, the halo id, responseKey Me and the "all"
	 * flag.
	 */
	public void openResponseScreen(int responseKey) {
		int secondUserId = responseKey;
		if(responseKey == GHUtils.Me){
			secondUserId = currHalo.getContact().getUserId();
		}
		Friends f = DatabaseManager.getInstance(getApplicationContext()).isFriend(secondUserId);
		// Friends go straight to their existing conversation by friendid. Others open a halo
		// response thread keyed by halo id and responseKey. MessagesView finds the other user by
		// "userid".
		if (f != null) {
			Intent intent = new Intent(this,
					MessagesView.class);
			intent.putExtra("friendid", f.friendid);
			intent.putExtra("userid", secondUserId);
			startActivity(intent);
		} else {
			Bundle args = new Bundle();
			args.putInt("userid", secondUserId);
			args.putInt("haloId", currHalo.getHaloId());
			args.putInt("responseKey", responseKey);
			args.putBoolean("all", extras.getBoolean("all"));

			Intent intent = new Intent(this,
					MessagesView.class);
			intent.putExtras(args);
			startActivity(intent);

		}
	}
	
	// This method will be called when a BlockedUser event is posted
	public void onEventMainThread(BlockedUser event) {
		Log.v(TAG, "onEventMainThread BlockedUser");
		// Closes only when HaloDirection is true for this halo and its sender is among the blocked
		// ids.
		if(event.blockedIds != null && currHalo.HaloDirection && event.blockedIds.contains(currHalo.getContact().getUserId()))
			finish();
	}
	
	public void onEventMainThread(HalosDeleted event) {
		Log.v(TAG, "onEventMainThread HalosUpdated");
		ArrayList<Integer> ids = event.deletedIds;
		
		// Matched by getCId, the same key onHaloDelete puts in the event.
		if(ids.contains(currHalo.getCId())){
			finish();
		}
	}
	
	public void onEventMainThread(HalosUpdated event) {
		Log.v(TAG, "onEventMainThread HalosUpdated");
		ArrayList<Integer> ids = event.updatedIds;
		
		// Reloads the response list only when the update includes this halo.
		if(ids.contains(currHaloId)){
			restartLoading();
		}
	}
	
	public void onEventMainThread(FriendRequestDenied event) {
		Log.v(TAG, "onEventMainThread FriendRequestDenied");
		setAddFriendSrc();
	}
	
	public void onEventMainThread(FriendRequestCancelled event) {
		Log.v(TAG, "onEventMainThread FriendRequestCancelled");
		setAddFriendSrc();
	}	
	
	public void onEventMainThread(FriendRequestSent event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc();
	}
	
	public void onEventMainThread(FriendRequestReceived event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc();
	}
	
	public void onEventMainThread(Unfriend event) {
		Log.v(TAG, "onEventMainThread Unfriend");
		setAddFriendSrc();
	}
	
	public void onEventMainThread(FriendRequestConfirmed event) {
		Log.v(TAG, "onEventMainThread FriendRequestSent");
		setAddFriendSrc();
	}
	
	/**
	 * Confirmation runs only when GHUtils.networkErrorMessage returns false. The sender decides
	 * which server call is made: the user's own halo uses DeleteSentHalo, any other
	 * DeleteReceivedHalo. Each receives the halo id, the haloid_p field name and the matching path
	 * resource. onHaloDelete follows without waiting for the server.
	 */
	public void showDeleteConfirmDialog() {
		String yes = getResources().getString(R.string.yes);
		String no = getResources().getString(R.string.no);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HaloDetailsView.this);
		builder.setMessage(R.string.deletehalo).setTitle(R.string.confirmdelete)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Context context = HaloDetailsView.this.getApplicationContext();
						if(!GHUtils.getInstance().networkErrorMessage(context)) {
							if (currHalo.getContact().getUserId() == GHUtils.Me) {
								Resources res = getResources();
								
								String[] fields = new String[1];
								fields[0] = res.getString(R.string.haloid_p);
								
								String webPath = res.getString(R.string.deleteSentHalo_u);
								
								BrasaRio.getInstance().DeleteSentHalo(currHaloId, fields, webPath , getApplicationContext());
							} else {
								Resources res = getResources();
								
								String[] fields = new String[1];
								fields[0] = res.getString(R.string.haloid_p);
								
								String webPath = res.getString(R.string.deleteReceivedHalo_u);
								
								BrasaRio.getInstance().DeleteReceivedHalo(currHaloId, fields, webPath, getApplicationContext());
							}
							onHaloDelete();
						}
					}
				});
		builder.setNegativeButton(no, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The posted HalosDeleted carries this halo's CId, so the HalosDeleted handler of this same
	 * activity matches it and finishes the screen.
	 */
	public void onHaloDelete() {
		Toast.makeText(this.getApplicationContext(), "Halo Deleted.",
				Toast.LENGTH_SHORT).show();

		HalosDeleted event = new HalosDeleted();
		event.deletedIds = new ArrayList<Integer>();
		event.deletedIds.add(currHalo.getCId());
		EventBus.getDefault().post(event);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "OnDestroy");
		// Unregisters from the EventBus registration made in onCreate.
		EventBus.getDefault().unregister(this);
	}
	
	/* Response list view adapter */
	class DetailsCursorAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		public DetailsCursorAdapter(Context context, Cursor c) {
			super(context, c);
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			RelativeLayout layout = (RelativeLayout) view
					.findViewById(R.id.simplerow_layout);

			TextView title = (TextView) view.findViewById(R.id.content),
					name = (TextView) view.findViewById(R.id.name),
					date = (TextView) view.findViewById(R.id.date);

			ImageView image = (ImageView) view.findViewById(R.id.thumbnail);
			TextView unread = (TextView) view.findViewById(R.id.unread);

			// set name
			String sName = cursor.getString(cursor.getColumnIndex("name"));

			// A missing name leaves the row blank and asks the server for that responder's
			// contact; getContactFromServer stores it and reloads, and the rebind shows the name.
			if (sName != null && !sName.equalsIgnoreCase("")) {
				name.setText(CustomLanguageText.getInstance().getUserNames(sName));
			} else {
				name.setText("");
				getContactFromServer(cursor.getInt(cursor
						.getColumnIndex("responseKey")));
			}

			// set content
			String tempContent = cursor.getString(cursor.getColumnIndex("content"));
			
		    // Text over 40 characters is cut to its first 40 plus "..", so a 45-character response
		    // shows as 42 characters.
		    if (tempContent.length() > 40)
		    {
		        tempContent = tempContent.substring(0, 40) + "..";
		    }
			
			title.setText(tempContent);

			final int userId = cursor.getInt(cursor
					.getColumnIndex("responseKey"));
			// showimage is stored as an integer; any value above 0 counts as true.
			Boolean showImage = cursor.getInt(cursor.getColumnIndex("showimage")) > 0;
			// set Image
            char gender = cursor.getString(cursor.getColumnIndex("gender")).charAt(0);
            
            // Same image choice as the header: thumbnail if allowed and available, else the gender
            // drawable or the smiley.
            if(showImage){
        		String uri = BrasaRio.getInstance().getImageUriForThumbnail(
        				cursor.getString(cursor.getColumnIndex("imageHash")));

        		Log.v(TAG, "uri: " + uri);
        		if (uri != null) {
					ImageLoader.getInstance().displayImage(uri, image);
				} else {
					if (gender == 'm' || gender == 'M')
						image.setImageResource(R.drawable.emoguy);
					else if (gender == 'f' || gender == 'F')
						image.setImageResource(R.drawable.emogirl);
					else
						image.setImageResource(R.drawable.yay_smiley);
				}
            }
            else {
            	if (gender == 'm' || gender == 'M')
					image.setImageResource(R.drawable.emoguy);
				else if (gender == 'f' || gender == 'F')
					image.setImageResource(R.drawable.emogirl);
				else
					image.setImageResource(R.drawable.yay_smiley);
            }

			// set date
			long lDate = cursor.getLong(cursor.getColumnIndex("createdAt"));

			Date createdAt = new Date(lDate);
			if (createdAt != null) {
				String dateToSet = DateHelper.formatShortDateTime(createdAt);
				date.setText(CustomLanguageText.getInstance().
						getDateAndTime(dateToSet, getString(R.string.day)));
			}

			// set unread responses & layout color
			int unreadResponses = cursor.getInt(cursor
					.getColumnIndex("unreadResponses"));
			// Rows with unread responses get the unread background and a count badge; otherwise
			// the background is white and the badge hidden.
			if (unreadResponses > 0) {
				layout.setBackgroundResource(R.color.unread_back);
				if (unreadResponses > 0) {
					unread.setText(String.valueOf(unreadResponses));
					unread.setVisibility(View.VISIBLE);
				}
			} else {
				layout.setBackgroundResource(android.R.color.white);
				unread.setVisibility(View.GONE);
			}
			
			
			// The thumbnail opens the responder's profile, while a tap elsewhere on the row goes
			// to onItemClick.
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfileView(userId);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without attaching to the parent; bindView fills it.
			final View convertView = mInflater.inflate(R.layout.simplerow,
					parent, false);
			return convertView;
		}
	}
	
	/**
	 * Marks the tapped row checked and opens the thread with that row's responder.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);

		listView.setItemChecked(position, true);
		listView.setSelected(true);

		openResponseScreen(cursor.getInt(cursor.getColumnIndex("responseKey")));
	}
	
	/**
	 * Forces an existing loader 1 to reload. Otherwise it creates loader 1 with the current halo
	 * id, e.g. after the loader manager was never set up.
	 */
	public void restartLoading() {
		if (mLoadermanager != null && mLoadermanager.getLoader(1) != null) {
			mLoadermanager.getLoader(1).forceLoad();

		} else {
			// create loader
			mLoadermanager = getSupportLoaderManager();
			Bundle args = new Bundle();
			args.putInt("haloId", currHaloId);
			mLoadermanager.initLoader(1, args, this);
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// The halo id is written directly into the SQL text below.
		int haloId = args.getInt("haloId");
		
		// Joins each response with its responder's contact (userId = responseKey), skips blocked
		// contacts and keeps one row per responseKey, newest first. responseId is aliased to _id
		// because CursorAdapter needs that column. The subquery counts unread responses from the
		// same responder on this halo.
		String query = "SELECT rt.responseId as _id, rt.haloId, rt.toUserId, rt.responseKey, rt.fromUserId, rt.responseType, "
				+ "rt.content, rt.read, rt.ResponseDirection, rt.createdAt, rt.userId,"
				+ "cT.*, (SELECT COUNT(rt.read) FROM ResponseTable WHERE read=0 AND responseKey = rt.responseKey "
				+ "AND cT.blocked = 0 AND haloId = "
				+ haloId
				+ ") as unreadResponses "
				+ "FROM "
				+ "ResponseTable rT, ContactTable cT "
				+ "WHERE cT.blocked = 0 AND cT.userId = rT.responseKey AND "
				+ "haloId=" + haloId
				+ " GROUP BY responseKey ORDER BY rt.createdAt DESC";
		
		mCursorLoader = new SQLiteCursorLoader(this, mDbHelper, query, null);

		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mAdapter != null && cursor != null) {
			// swapCursor hands the old cursor back without closing it; the loader owns its
			// cursors.
			mAdapter.swapCursor(cursor);
			// The respond button shows only when nobody has responded yet and HaloDirection is
			// true for this halo; in every other case it is hidden.
			if (cursor.getCount() == 0 && currHalo != null){
				if(currHalo.HaloDirection){
					respond.setVisibility(View.VISIBLE);
					respond.setEnabled(true);
				}
				else{
					respond.setVisibility(View.GONE);
					respond.setEnabled(true);
				}
			} else {
				respond.setVisibility(View.GONE);
				respond.setEnabled(true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops using it once the loader releases it.
		if (mAdapter != null)
			mAdapter.swapCursor(null);
	}

	/**
	 * Fetches the contact by id in text form. On success every returned contact is added or
	 * updated locally and the list reloads; on error nothing happens.
	 */
	public void getContactFromServer(int userId) {

		BrasaRio.getInstance().GetContacts("" + userId,
				new OnContactsCallback() {
					public void done(final List<Contact> contacts,
							BrasaRioException error) {
						if (error == null) {
							for (Contact contact : contacts) {
								DatabaseManager.getInstance(
										getApplicationContext())
										.addUpdateContact(contact);
							}
							restartLoading();
						}
					}
				});

	}
}
