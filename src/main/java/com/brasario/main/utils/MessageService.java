/*
 * Keeps one XMPP session for the signed-in app user alive inside an Android service and bridges it
 * to the app's EventBus. Starting the service runs connection setup on a background AsyncTask.
 * When setup succeeds, it attaches listeners for chat messages, roster changes and presence
 * packets, then creates the chat and chat-state managers. Bus events from the app arrive on the
 * main thread and become outgoing packets, while incoming control words and presence packets are
 * posted back as bus events. All of these share the conn field, which is replaced on every setup
 * attempt and set to null after a failed connect or login and on disconnect.
 */
package com.brasario.main.utils;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.AddFriendIM;
import com.brasario.main.event.ChatStatusEvent;
import com.brasario.main.event.GetBuddyList;
import com.brasario.main.event.GetPresence;
import com.brasario.main.event.InternetStatus;
import com.brasario.main.event.Logout;
import com.brasario.main.event.SendIM;
import com.brasario.main.event.UserPresence;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.SmackException.NotLoggedInException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {
	
	private XMPPConnection conn;
	String TAG="MessageService";
	private ChatManager chatManager;
	private ChatStateManager chatStateManager;
	AsyncTask<String, Void, Boolean> task;
	/**
	 * Set inside setupConnection before connecting and cleared in onPostExecute, so a second setup
	 * call made while one is running returns false at once.
	 */
	private boolean settingup=false;
	/**
	 * Bound to the main looper so work started on Smack or AsyncTask threads can be moved onto the
	 * main thread.
	 */
	private Handler mainHandler=new Handler(Looper.getMainLooper());
	/**
	 * Read by the getStatus reply to derive this user's own XMPP name.
	 */
	public static int userid;
	/**
	 * Compared with ChatState.composing when answering getStatus, so a "typing" reply depends on
	 * whatever value was last stored here.
	 */
	public static ChatState chatState;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Smack's Android initialisation must run before any connection is built; onStartCommand
		// repeats it before each setup.
		SmackAndroid.init(getApplicationContext());
		GHUtils.getInstance().toDoOnResume(getApplicationContext());
		// Registration is what lets the onEventMainThread methods receive bus events; onDestroy
		// undoes it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		EventBus.getDefault().unregister(this);
		// The bus is unregistered first so no new event reaches a connection that is being closed.
		disconnectConnection();
	}

	private  com.brasario.main.utils.MessageService.MyBinder mybinder=new MyBinder();
	/**
	 * Bound clients in the same process get the service instance itself, so they can call
	 * getChatManager and getChatStateManager directly.
	 */
	public class MyBinder extends Binder{
		public MessageService getService(){
			return MessageService.this;
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return mybinder;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		SmackAndroid.init(getApplicationContext());
		setupXmppConnection();
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// setup again through this method.
		return START_STICKY;
	}
	
	public void setupXmppConnection(){
		// Connect on a background thread
		task=new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... arg0) {
				// Listeners and managers are attached only when setupConnection returns true,
				// meaning a fresh login succeeded or the connection was already logged in as this
				// user.
				if(setupConnection()){
					addMessageListener();
					addRosterListener();
					addPresenceListener();
					chatManager = ChatManager.getInstanceFor(conn);
					chatStateManager = ChatStateManager.getInstance(conn);
					return true;
				}else{
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread and clears the guard whether setup
				// succeeded or not, so a later start can try again.
				settingup=false;
			}
		};
		// The thread-pool executor keeps this connect from queueing behind other AsyncTasks on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	/**
	 * Returns false when there is no current user, when setup is already running, when conn is
	 * already authenticated, or when connect or login fails. For example, a second call made while
	 * the first is still connecting returns false without touching conn.
	 */
	public boolean setupConnection(){
		if(BrasaRio.getInstance().getCurrentUser()==null || settingup || (conn!=null && conn.isAuthenticated())){
			return false;
		}
		settingup=true;
		String userid=String.valueOf(BrasaRio.getInstance().getCurrentUser().getUserId());
		String algo=getResources().getString(R.string.algo4);
		String usernameS=getResources().getString(R.string.xmppusername);
		String passwordS=getResources().getString(R.string.xmpppassword);
		// Both credentials are derived from the numeric user id combined with resource strings
		// through CommUtils, so the same id always yields the same account.
		String username=CommUtils.getInstance().getSignatureType3(userid, usernameS, algo);
		String password=CommUtils.getInstance().getSignature(userid, passwordS, algo);
		// A system property can override the host and the port; if none is set, the resource
		// values are used.
		String host=System.getProperty("brasario.xmpp.host", getResources().getString(R.string.website));
		String port=System.getProperty("brasario.xmpp.port", getResources().getString(R.string.port1));
		String service=getResources().getString(R.string.host);
		// The port string must parse as an int. Parsing happens before either try block, so a
		// non-numeric value throws out of this method.
		ConnectionConfiguration config=new ConnectionConfiguration(host, Integer.parseInt(port), service);
		// Requiring TLS makes connect fail if the server cannot negotiate it.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setRosterLoadedAtLogin(false);
		conn=new XMPPTCPConnection(config);
		try {
			conn.connect();
		} catch (Exception e) {
			e.printStackTrace();
			// Setting conn to null after a failed connect lets the null checks in sendPresence and
			// disconnectConnection skip it.
			conn=null;
			return false;
		}

		try {
			if (conn.isConnected()) {
				conn.addConnectionListener(mConnectionListener);
				boolean b = false;
				String connectedUser=conn.getUser();
				// The full JID carries a resource, so the check is containment rather than
				// equality. For example, "name@service/Smack" contains "name@service", and login
				// is skipped.
				if(connectedUser!=null && connectedUser.contains(username+"@"+service)){
					return true;
				}
				try {
					conn.login(username,password);
					b = true;
					// After a successful login, the client announces itself as available in chat
					// mode.
					Presence presence = new Presence(Presence.Type.available);
					presence.setMode(Mode.chat);
					sendPacket(presence);
				} catch (Exception ex) {
					// On a failed login, a directory search tells whether the account exists. If
					// it does not, a REST registration is started on the main thread. Either way
					// conn is dropped and false is returned.
					b = isUserRegistered(username+"@"+service);
					if(b){
						conn=null;
					}else{
					conn=null;
					// BrasaRio's REST handlers need a thread with a looper, which this one lacks
					mainHandler.post(new Runnable() {
						public void run() {
							registerUserWithXmpp();
						}
					});
					}
					return false;
				}
				return b;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
		
	/**
	 * When the call succeeds and "registered" is true, setup runs again. If it is false, nothing
	 * further happens. A missing key raises JSONException, which is only logged. Any request error
	 * stops the service.
	 */
	public void registerUserWithXmpp(){
			String url=getString(R.string.registerxmpp);
			BrasaRio.getInstance().registerUserXmppServer(url, new BrasaRio.OnResponseCallback() {
				@Override
				public void done(JSONObject response, BrasaRioException e) {
					if(e==null){
						try {
							if(response.getBoolean("registered")){
							setupXmppConnection();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}else{
						stopSelf();
					}
				}
			});
		}
	/**
	 * Builds a chat message addressed to to@host; the from argument is not placed on the packet.
	 */
	public void sendMessage(String from, String to, String message, String host) {				
		Message msg = new Message(to+"@"+host, Message.Type.chat);
		msg.setBody(message);
		sendPacket(msg);
	}
	
	/**
	 * Sends a presence packet rather than a message. A body of "online" (in any case) gives chat
	 * mode, and any other text gives away, both at priority 24. With no recipient set, the server
	 * delivers the presence to the user's subscribers.
	 */
	public void sendMessageToAllFriends(String message,String from,String host){
		Presence newp=new Presence(Type.available);
		if(message.equalsIgnoreCase("online")){
			newp.setMode(Mode.chat);
		}else{
			newp.setMode(Mode.away);
		}
        newp.setPriority(24);
        sendPacket(newp);
	}
	
	public void onEventMainThread(SendIM event){
		Log.v(TAG,"onEventMainThread SendIM");
		String algo=getResources().getString(R.string.algo4);
		String usernameS=getResources().getString(R.string.xmppusername);
		String usernameFrom=CommUtils.getInstance().getSignatureType3(String.valueOf(event.fromUser), usernameS, algo);
		String host=getResources().getString(R.string.host);
		// A toUser of -1 means broadcast. Any other id is mapped to an XMPP name by the same
		// derivation used for the sender.
		if(event.toUser==-1){
			sendMessageToAllFriends(event.message, usernameFrom, host);
		}else{
			String usernameTo=CommUtils.getInstance().getSignatureType3(String.valueOf(event.toUser), usernameS, algo);
			sendMessage(usernameFrom, usernameTo, event.message, host);
		}
	}
	
	public void onEventMainThread(AddFriendIM event) {
		Log.v(TAG, "onEventMainThread AddFriendIM");
		addFriend(event.user);
	}
	
	public void onEventMainThread(GetBuddyList event) {
		Log.v(TAG, "onEventMainThread GetBuddyList");
		getBuddyList();
	}
	
	public void onEventMainThread(Logout event) {
		Log.v(TAG, "onEventMainThread Logout");
		// Stopping the service leads to onDestroy, which unregisters from the bus and disconnects.
		stopSelf();
	}
	
	public void onEventMainThread(GetPresence event){
		sendPresence(event.user);
	}
	
	/**
	 * Posts the contact's current roster presence together with both managers. If the contact is
	 * not available and this user does not receive their presence (no roster entry, or
	 * subscription type from or none), a subscribe request is sent.
	 */
	public void sendPresence(String user){
		if(conn==null){
			return;
		}
		UserPresence event=new UserPresence();
		Roster roster = conn.getRoster();
		Presence p=roster.getPresence(user);
		event.presence=p;
		event.user=user;
		event.chatManager=chatManager;
		event.chatstateManager=chatStateManager;
		EventBus.getDefault().post(event);
		if(p.getType()!=Presence.Type.available){
			RosterEntry entry=roster.getEntry(user);
			if(entry==null || entry.getType()==RosterPacket.ItemType.from || entry.getType()==RosterPacket.ItemType.none){
				Presence newp=new Presence(Type.subscribe);
				newp.setMode(Mode.available);
		        newp.setPriority(24);
		        newp.setTo(user);
		        sendPacket(newp);
			}
		}
	}
	
	
	public void onEventMainThread(InternetStatus event){
		if(event.type==GHUtils.InternetStatusType.AVAILABLE){
			if(conn!=null){
				conn.isConnected();
			}
		}
	}
	
	/**
	 * The roster entry is created with no nickname and no groups, followed by an explicit
	 * subscribe request. A user already in the roster is left alone. Checked Smack exceptions are
	 * printed and swallowed.
	 */
	public void addFriend(String user) {
		try {
			Roster roster = conn.getRoster();
			if (!roster.contains(user)) {
				roster.createEntry(user, null, null);
				Presence newp=new Presence(Type.subscribe);
				newp.setMode(Mode.available);
		        newp.setPriority(24);
		        newp.setTo(user);
		        sendPacket(newp);
			}
		} catch (XMPPException ex) {
			ex.printStackTrace();
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		} catch (NoResponseException e) {
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
	}

	
	public void addMessageListener() {
		// Only chat-type messages reach this listener. Bodies are compared case-insensitively
		// against the control words, and any other body is ignored here.
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				if(packet instanceof Message){
				Message message = (Message) packet;
				if (message.getBody() != null) {
					if(message.getBody()!=null && message.getBody().equalsIgnoreCase("sync")){
						// run on the main thread: BrasaRio's REST handlers need a looper
						mainHandler.post(new Runnable() {
							public void run() {
								BrasaRio.getInstance().sync(false, getApplicationContext());
							}
						});
					}else
					if(message.getBody()!=null && message.getBody().equalsIgnoreCase("typing")){
						ChatStatusEvent event = new ChatStatusEvent();
						event.status = GHUtils.ChatStatus.TYPING;
						event.fromUser = message.getFrom();
						EventBus.getDefault().post(event);
					}else if(message.getBody()!=null && message.getBody().equalsIgnoreCase("online")){
						ChatStatusEvent event = new ChatStatusEvent();
						event.status = GHUtils.ChatStatus.ONLINE;
						event.fromUser = message.getFrom();
						EventBus.getDefault().post(event);
					}else if(message.getBody()!=null && message.getBody().equalsIgnoreCase("offline")){
						ChatStatusEvent event = new ChatStatusEvent();
						event.status = GHUtils.ChatStatus.OFFLINE;
						event.fromUser = message.getFrom();
						EventBus.getDefault().post(event);
						//this is a request for status of user
					}else if(message.getBody()!=null && message.getBody().equalsIgnoreCase("getStatus")){
						// The reply swaps the sender and recipient of the request. If the app is
						// not in the foreground, the reply is "offline". Otherwise it is "typing"
						// only when the requester's address contains this user's derived name and
						// chatState is composing; in every other case it is "online".
						Message messageTo=new Message();
						messageTo.setType(Message.Type.chat);
						messageTo.setTo(message.getFrom());
						messageTo.setFrom(message.getTo());
						if(GHUtils.getInstance().isAppInFront(getApplicationContext())){
							String algo=getResources().getString(R.string.algo4);
							String usernameS=getResources().getString(R.string.xmppusername);
							String usernameFrom=CommUtils.getInstance().getSignatureType3(String.valueOf(userid), usernameS, algo);
							if(message.getFrom().contains(usernameFrom)){
								if(chatState==ChatState.composing){
									messageTo.setBody("typing");
								}else{
									messageTo.setBody("online");	
								}
							}else{
								messageTo.setBody("online");
							}
						}else{
							messageTo.setBody("offline");
						}
						sendPacket(messageTo);
					}
				} 
				}
			}
		}, filter);
	}
	
	public void addRosterListener() {
		Roster roster = conn.getRoster();
		// Manual subscription mode stops the roster from answering subscription requests on its
		// own, so the presence filter below decides. The listener added here only logs.
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		roster.addRosterListener(new RosterListener() {
			public void entriesDeleted(Collection<String> addresses) {
				Log.v(TAG, "Deleted Entries" + addresses);
			}

			public void entriesUpdated(Collection<String> addresses) {
				Log.v(TAG, "Updated Entries" + addresses);
			}

			public void presenceChanged(Presence presence) {
				Log.v(TAG, "Presence changed: " + presence.getFrom() + " "
						+ presence);
			}

			public void entriesAdded(Collection<String> addresses) {
				Log.v(TAG, "Added Entries " + addresses);
			}
		});
	}
	/**
	 * The real work happens in the filter. accept always returns false, so the empty listener
	 * never runs, but accept still sees every incoming packet. Every presence is posted as a
	 * UserPresence. A subscribed packet is answered with subscribed. A subscribe packet adds the
	 * sender as a friend, which sends this user's own subscribe request, and then approves the
	 * request with subscribed. Both unsubscribe types do nothing.
	 */
	public void addPresenceListener(){
		PacketListener myListener = new PacketListener() {
			
			public void processPacket(Packet packet) {
				
			}
		};
		PacketFilter filter=new PacketFilter() {
			
			@Override
			public boolean accept(Packet packet) {
				if(packet instanceof Presence){
					Presence presence=(Presence) packet;
					UserPresence event=new UserPresence();
					event.presence=presence;
					event.user=presence.getFrom();
					event.chatManager=chatManager;
					event.chatstateManager=chatStateManager;
					EventBus.getDefault().post(event);
					if(presence.getType().equals(Type.subscribed)){
						Presence newp=new Presence(Type.subscribed);
						newp.setMode(Mode.available);
				        newp.setPriority(24);
				        newp.setTo(presence.getFrom());
				        sendPacket(newp);
					}else if(presence.getType().equals(Type.subscribe)){
						
						addFriend(presence.getFrom());
						Presence newp=new Presence(Type.subscribed);
						newp.setMode(Mode.available);
				        newp.setPriority(24);
				        newp.setTo(presence.getFrom());
				        sendPacket(newp);
					}else if(presence.getType().equals(Type.unsubscribed)){
					}else if(presence.getType().equals(Type.unsubscribe)){
					}
				}
				return false;
			}
		};
		conn.addPacketListener(myListener, filter);
	}
	

	/**
	 * Each roster JID's part before "@" must be numeric; otherwise parseInt throws
	 * NumberFormatException.
	 */
	public void getBuddyList() {
		ArrayList<Integer> buddyList=new ArrayList<Integer>();
		Roster roster = conn.getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		for (RosterEntry r : entries) {
			String user=r.getUser();
			buddyList.add(Integer.parseInt(new datapart().split(user, "@")[0]));
			Log.v(TAG, "user: " + user);
		}
	}

	
	/**
	 * Every send passes through here. Any exception, including one caused by a null conn, is
	 * printed and not rethrown.
	 */
	public void sendPacket(Packet packet) {
		try {
			conn.sendPacket(packet);
		} catch (Exception e) {
			e.printStackTrace();
			if(conn!=null){
				conn.isConnected();
			}
		}
	}
	
	ConnectionListener mConnectionListener = new ConnectionListener() {

		public void connected(XMPPConnection connection) {
		}

		public void authenticated(XMPPConnection connection) {
		}

		public void connectionClosed() {
			Log.i(TAG, "xmpp error: connection closed");
		}

		public void connectionClosedOnError(Exception e) {
			Log.i(TAG, "xmpp error: " + e.getMessage());
		}

		public void reconnectingIn(int seconds) {
			Log.i(TAG, "xmpp connecting");
		}

		public void reconnectionFailed(Exception e) {
			Log.i(TAG, "xmpp error connction failed");
		}

		// Refreshing the managers keeps getChatManager and getChatStateManager returning instances
		// for the connection that just reconnected.
		public void reconnectionSuccessful() {
			Log.i(TAG, "xmpp  connection success");
			if(conn!=null){
				chatManager = ChatManager.getInstanceFor(conn);
				chatStateManager = ChatStateManager.getInstance(conn);
			}
		}
	};
	
	public void disconnectConnection(){
		// A setup task that has not finished is cancelled with interruption before the connection
		// is closed.
		if (task != null) {
			if(task.getStatus() != AsyncTask.Status.FINISHED){
				task.cancel(true);
				task=null;
			}
		}
		if(conn!=null){
			Presence presence=new Presence(Type.unavailable);
			try {
				// Disconnecting with an unavailable presence tells contacts the user went offline
				// as part of closing.
				conn.disconnect(presence);
			} catch (NotConnectedException e) {
				e.printStackTrace();
			}
			conn=null;
		}
	}
	
	public ChatManager getChatManager(){
		return chatManager;
	}
	public ChatStateManager getChatStateManager(){
		return chatStateManager;
	}
	
	/**
	 * Queries the server's user search service at "search." plus the service name, asking it to
	 * match the Username field against the given JID. Returns true only when at least one row
	 * comes back, and false for no rows or any Smack error.
	 */
	public boolean isUserRegistered(String user){
		UserSearchManager search = new UserSearchManager(conn);
		try {
			Form searchForm = search
					.getSearchForm("search." + conn.getServiceName());
			Form answerForm = searchForm.createAnswerForm();
			answerForm.setAnswer("Username", true);
			answerForm.setAnswer("search", user);
			ReportedData data = search.getSearchResults(answerForm,
					"search." + conn.getServiceName());

			if (!data.getRows().isEmpty()) {
				return true;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (NoResponseException e) {
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		return false;
	}
}
