package com.brasario.main;

import android.content.Context;
import android.content.SharedPreferences;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.event.AttributesList;
import com.brasario.main.event.ConversationList;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.FriendsList;
import com.brasario.main.event.MessagePage;
import com.brasario.main.event.SendIM;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.Friends;
import com.brasario.main.model.MessageTable;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a singleton class which asynchronously performs the server requests required by the app.<br>
 * It stores the data on server and performs its local db operation in background which frees up
 * main thread. All the call back happens through a event bus.
 */
public class BrasaRio {
	
	private static final String TAG = "GH: "+BrasaRio.class.getSimpleName();

	/**
	 * The response handlers below call getUserId on this directly. It has to be set before any of
	 * those responses arrive.
	 */
	private BrasaRioUser currentUser;
	
	/**
	 * Unfriend a user from the friendlist
	 * 
	 * @param url
	 * @param friendid
	 * @param context
	 */
	public void unfriend(String url, final int friendid, final Context context) {
		// Set parameters
		RequestParams params = new RequestParams();
		params.put("friendid", String.valueOf(friendid));
		// Do request
		BrasaRioRestClient.getInstance().delete(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				boolean unfriend;
				try {
					// On an authorization error nothing is stored and no sync is sent. Any
					// exception in this block, such as a missing key, is printed and dropped.
					if (!isAuthorizationError(response)) {
						unfriend = response.getBoolean("isunfriend");
						if (unfriend) {
							// The contact is read first because its userId identifies the other
							// party. Both that user and the current user get a sync message, only
							// after the server confirms.
							ContactTable contact = DatabaseManager.getInstance(context).getFriendsContact(friendid);
							sendSyncIm(contact.userId);
							sendSyncIm(currentUser.getUserId());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Send friend request to a user
	 * 
	 * @param url
	 * @param userid
	 *            User id of the user to whom you want to send friend request.
	 */
	public void sendFriendRequest(String url, final int userid, final int crequestid, final Context context) {
		// Set parameters
		RequestParams params = new RequestParams();
		params.put("userid", String.valueOf(userid));
		// Do request
		BrasaRioRestClient.getInstance().post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				boolean success;
				try {
					if (!isAuthorizationError(response)) {
						success = response.getBoolean("friendRequestSend");
						if (success) {
							int requestid = response.getInt("requestid");
							// crequestid names the locally stored request. It is rewritten to the
							// server's requestid before the event is posted, so subscribers
							// already find the server id in the database.
							DatabaseManager.getInstance(context).updateRequestIdForFriendRequest(crequestid, requestid);
							FriendRequestSent requestSent = new FriendRequestSent();
							requestSent.requestToUserId = userid;
							EventBus.getDefault().post(requestSent);
							sendSyncIm(userid);
							sendSyncIm(currentUser.getUserId());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Cancel an already sent friend request
	 * 
	 * @param url
	 * @param requestid
	 *            Request id of the request which you want to cancel
	 */
	public void cancelFriendRequest(String url, int requestid, final int userid) {
		// Set parameters
		RequestParams params = new RequestParams();
		params.put("requestid", String.valueOf(requestid));
		// Do request
		BrasaRioRestClient.getInstance().put(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				boolean success;
				try {
					if (!isAuthorizationError(response)) {
						success = response.getBoolean("cancelledFriendRequest");
						if (success) {
							sendSyncIm(currentUser.getUserId());
							sendSyncIm(userid);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Deny an already received friend request
	 * 
	 * @param url
	 * @param requestid
	 *            Request id of the request which you want to deny
	 */
	public void denyFriendRequest(String url, final int requestid, final int userid) {
		// Set parameters
		RequestParams params = new RequestParams();
		params.put("requestid", String.valueOf(requestid));
		// Do request
		BrasaRioRestClient.getInstance().put(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				boolean success;
				try {
					if (!isAuthorizationError(response)) {
						success = response.getBoolean("deniedFriendRequest");
						if (success) {
							sendSyncIm(currentUser.getUserId());
							sendSyncIm(userid);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Accept a friend request
	 * 
	 * @param url
	 * @param requestid
	 *            Request id of the request which you want to accept
	 */
	public void acceptFriendRequest(String url, final int requestid, final int userid, final Context context, String[] queryKeys) {
		// Set parameters
		RequestParams params = new RequestParams();
		// queryKeys must hold at least one element, and its first entry is the parameter name for
		// the request id. An empty array throws here, before any request is made.
		params.put(queryKeys[0], String.valueOf(requestid));
		// Do request
		BrasaRioRestClient.getInstance().put(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				boolean success;
				try {
					if (!isAuthorizationError(response)) {
						success = response.getBoolean("acceptedFriendRequest");
						if (success) {
							// The local steps run in this order: mark the request accepted, store
							// the new friendship with the server's friendid, then post the event
							// carrying that friendid.
							DatabaseManager.getInstance(context).acceptFriendRequest(requestid);
							Friends friend = new Friends();
							friend.friendid = response.getInt("friendid");
							friend.userid = userid;
							friend.friend = true;
							DatabaseManager.getInstance(context).addFriend(friend, context, true);
							FriendRequestConfirmed requestConf = new FriendRequestConfirmed();
							requestConf.userId = userid;
							requestConf.requestid = requestid;
							requestConf.friendid = friend.friendid;
							EventBus.getDefault().post(requestConf);
							sendSyncIm(currentUser.getUserId());
							sendSyncIm(userid);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();

			}
		});
	}

	/**
	 * Get full friendslist of the current logged in user.
	 * 
	 * @param url
	 * @param context
	 */
	public void getFriends(String url, final Context context) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		// Every entry of the full list is stored. One FriendsList event with fullList true is
		// posted only after the whole loop.
		params.put("full", String.valueOf(true));
		// Do the request
		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Store data locally
					boolean success;
					JSONArray friendsList = null;
					if (!isAuthorizationError(response)) {
						success = response.getBoolean("havefriendlist");
						if (success) {
							friendsList = response.getJSONArray("friendlist");
							// A missing key in any entry throws and stops the loop. Earlier
							// entries stay stored and no event is posted.
							for (int i = 0; i < friendsList.length(); i++) {
								JSONObject friendJ = friendsList.getJSONObject(i);
								Friends friend = new Friends();
								friend.friend = friendJ.getBoolean("isfriend");
								friend.userid = friendJ.getInt("userid");
								friend.friendid = friendJ.getInt("friendid");
								friend.messageCount = friendJ.getInt("messagecount");
								DatabaseManager.getInstance(context).addFriend(friend, context, false);
							}
							FriendsList event = new FriendsList();
							event.fullList = true;
							EventBus.getDefault().post(event);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Get a page of friends list from server
	 * 
	 * @param url
	 * @param startLimit
	 * @param endLimit
	 */
	public void getMyFriendsPage(String url, int startLimit, int endLimit, final Context context) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put("full", String.valueOf(false));
		params.put("startLimit", String.valueOf(startLimit));
		params.put("endLimit", String.valueOf(endLimit));
		// Do the request
		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// Store data on the local db as well
				if (!isAuthorizationError(response))
					GHUtils.getInstance().saveFriendsInBackground(response, context);
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				FriendsList event = new FriendsList();
				event.success = false;
				EventBus.getDefault().post(event);
			}

		});
	}

	/**
	 * Get a page of friendslist of a user specified by the user id
	 * 
	 * @param url
	 * @param startLimit
	 * @param endLimit
	 * @param userid
	 */
	public void getFriendsPage(String url, int startLimit, int endLimit, final int userid, final Context context) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put("full", String.valueOf(false));
		params.put("startLimit", String.valueOf(startLimit));
		params.put("endLimit", String.valueOf(endLimit));
		params.put("userid", String.valueOf(userid));
		// Do the request
		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					boolean success;
					JSONArray friendsList = null;
					// An authorization error returns without any event. Every other path,
					// including a parse exception, posts exactly one FriendsList event.
					if (isAuthorizationError(response)) {
						return;
					}
					success = response.getBoolean("havefriendlist");
					if (success) {
						friendsList = response.getJSONArray("friendlist");
						FriendsList event = new FriendsList();
						event.success = true;
						event.userid = userid;
						// This page is not stored locally. The raw JSON array travels in the
						// event, tagged with the user it belongs to.
						event.friends = friendsList;
						EventBus.getDefault().post(event);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// No friend list or a parse error
				FriendsList event = new FriendsList();
				event.success = false;
				EventBus.getDefault().post(event);
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				FriendsList event = new FriendsList();
				event.success = false;
				EventBus.getDefault().post(event);
			}

		});
	}

	public ConversationTable getConversationTableFromJSON(JSONObject conversationJ, ContactTable contactT)
			throws JSONException, ParseException {
		ConversationTable conversationTable = new ConversationTable();
		conversationTable.conversationid = conversationJ.getInt("conversationid");
		conversationTable.updatedat = DateHelper.parseISO8601(conversationJ.getString("updatedat"));
		// Only the first character of type is kept. An empty string throws
		// StringIndexOutOfBoundsException, which is not declared and reaches the caller.
		conversationTable.conversationType = conversationJ.getString("type").charAt(0);
		// messagecount may be absent or null, and the field then keeps its default.
		if (!conversationJ.isNull("messagecount"))
			conversationTable.messageCount = conversationJ.getInt("messagecount");
		conversationTable.contactTable = contactT;
		return conversationTable;
	}

	public Friends getFriendsFromJSON(JSONObject friendJ) {
		// Returns null on a missing key or a date that does not parse, so callers must check for
		// null.
		try {
			Friends friend = new Friends();
			friend.friend = friendJ.getBoolean("isfriend");
			friend.userid = friendJ.getInt("userid");
			friend.friendid = friendJ.getInt("friendid");
			friend.messageCount = friendJ.getInt("messagecount");
			// updatedat is taken from the conversation's timestamp, not from the friendship's.
			friend.updatedat = DateHelper.parseISO8601(friendJ.getString("conversationupdatedat"));
			friend.createdat = DateHelper.parseISO8601(friendJ.getString("createdat"));
			return friend;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public FriendRequest getFriendRequestFromJSON(JSONObject friendRequest){
		try {
			FriendRequest request = new FriendRequest();
			request.requestid = friendRequest.getInt("requestid");
			request.requestfromuserid = friendRequest.getInt("requestfromuserid");
			request.requesttouserid = friendRequest.getInt("requesttouserid");
			request.createdAt = DateHelper.parseISO8601(friendRequest.getString("createdat"));
			request.updatedAt = DateHelper.parseISO8601(friendRequest.getString("updatedat"));
			request.accepted = friendRequest.getBoolean("accepted");
			request.cancelled = friendRequest.getBoolean("cancelled");
			request.denied = friendRequest.getBoolean("denied");
			// A freshly parsed request always starts as not viewed.
			request.viewed = false;
			return request;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public ContactTable getContactFromJSON(JSONObject contactJ) {
		try {
			ContactTable contactTable = new ContactTable();
			contactTable.userId = contactJ.getInt("userid");
			// The name is joined with one space, e.g. "Ann" and "Lee" give "Ann Lee".
			contactTable.name = contactJ.getString("firstname") + " " + contactJ.getString("lastname");
			contactTable.imageHash = contactJ.getString("imagehash");
			contactTable.showimage = contactJ.getBoolean("showimage");
			// Only the first character of gender is kept. An empty string throws
			// StringIndexOutOfBoundsException, which is not caught here because only JSONException
			// is.
			contactTable.gender = contactJ.getString("gender").charAt(0);
			if (!contactJ.isNull("totalfriends"))
				contactTable.friendscount = contactJ.getInt("totalfriends");
			return contactTable;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public MessageTable getMessagesFromJSON(JSONObject messageJ, Context context, ConversationTable conversationTableJ){
		try {
			MessageTable messageTable = new MessageTable();
			messageTable.messageid = messageJ.getInt("messageid");
			messageTable.fromUserId = messageJ.getInt("useridfrom");
			messageTable.toUserId = messageJ.getInt("useridto");
			messageTable.messageType = messageJ.getString("messagetype").charAt(0);
			messageTable.content = messageJ.getString("content");
			// rootid is taken from the friendid key.
			messageTable.rootid = messageJ.getInt("friendid");
			messageTable.source = messageJ.getString("source").charAt(0);
			// Picture messages keep only the part after the last space
			if (messageTable.messageType == 'P') {
				// lastIndexOf returns -1 when there is no space, so the whole content is kept. For
				// example, "a b" becomes "b" and "ab" stays "ab".
				messageTable.content = messageTable.content.substring(messageTable.content.lastIndexOf(' ')+1);
			}
			ContactTable userTableJ;
			// Messages from the current user count as read and are tied to the recipient's
			// contact. All others take read from the server and are tied to the sender's contact.
			if (messageTable.fromUserId == BrasaRio.getInstance().getCurrentUser().getUserId()) {
				messageTable.read = true;
				userTableJ = DatabaseManager.getInstance(context).getContactFromId(
						messageTable.toUserId); // get ContactTable
			} else {
				messageTable.read = messageJ.getBoolean("read");
				userTableJ = DatabaseManager.getInstance(context).getContactFromId(
						messageTable.fromUserId); // get ContactTable
			}
			messageTable.sent = true;
			messageTable.createdAt = DateHelper.parseISO8601(messageJ.getString("createdat"));
			// With no conversation passed in, one is built from the message's own conversationid
			// and type. It is stamped with the current time and tied to the contact found above.
			if (conversationTableJ != null) {
				messageTable.conversationTable = conversationTableJ;
			} else {
				ConversationTable conversationTable = new ConversationTable();
				conversationTable.conversationid = messageJ.getInt("conversationid");
				conversationTable.updatedat = new Date();
				conversationTable.conversationType = messageJ.getString("type")
						.charAt(0);
				conversationTable.contactTable = userTableJ;
				messageTable.conversationTable = conversationTable;
			}
			return messageTable;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get a page of conversations from server
	 * 
	 * @param url
	 * @param startLimit
	 * @param endLimit
	 */
	public void getConversationPage(String url, int startLimit, int endLimit, final Context context) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put("startLimit", String.valueOf(startLimit));
		params.put("endLimit", String.valueOf(endLimit));
		params.put("newconversationpage", String.valueOf(true));
		// Do the request
		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				if (!isAuthorizationError(response))
				 GHUtils.getInstance().saveConversationsInBackground(response, context);
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				ConversationList event = new ConversationList();
				event.fullList = false;
				event.success = false;
				EventBus.getDefault().post(event);
			}

		});
	}

	public void sendSyncIm(int toUserId) {
		SendIM im = new SendIM();
		// The sender is read from the current user at post time. The text "sync" is the whole
		// payload.
		im.fromUser = BrasaRio.getInstance().getCurrentUser().getUserId();
		im.toUser = toUserId;
		im.message = "sync";
		EventBus.getDefault().post(im);
	}

	/**
	 * Get a page of messages of a conversation from server
	 * 
	 * @param url
	 * @param startLimit
	 * @param endLimit
	 */
	public void getMessagesPage(String url, int startLimit, int endLimit, final Context context,
			final ConversationTable ct) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put("full", String.valueOf(false));
		params.put("conversationid",
				String.valueOf(ct.conversationid));
		params.put("endLimit", String.valueOf(endLimit));
		params.put("startLimit", String.valueOf(startLimit));
		// Do the request
		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The error key may be absent or null, and either counts as no error.
					if (!isAuthorizationError(response) && (response.isNull("error") || !response.getBoolean("error"))) {
						boolean success;
						success = response.getBoolean("haveMessages");
						if (success) {
							JSONArray messages = response.getJSONArray("messages");
							for (int i = 0; i < messages.length(); i++) {
								JSONObject messageJ = messages.getJSONObject(i);
								MessageTable messageTable = getMessagesFromJSON(messageJ, context, ct);
								DatabaseManager.getInstance(context).addMessage(messageTable, false);
								// getMessagesFromJSON returns null on a parse error. The access to
								// messageType then throws at the latest, and the catch below
								// swallows it. The remaining messages are skipped and no
								// MessagePage is posted.
								if(messageTable.messageType == 'P'){
									GHUtils.getInstance().downloadPictureMessageThumbnail(messageTable, context);
								}
							}
						}
						// This is posted even when haveMessages is false, so an empty page still
						// produces one event.
						MessagePage event = new MessagePage();
						EventBus.getDefault().post(event);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				MessagePage event = new MessagePage();
				EventBus.getDefault().post(event);
			}

		});
	}

	/**
	 * Gets friends count from server.
	 * 
	 * @param url
	 */
	public void getFriendsCount(String url, final Context context) {
		// Do the request
		BrasaRioRestClient.getInstance().get(url, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Store data locally
					boolean success;
					// MessagePage is posted whether or not haveCount is true. The count is stored
					// only when it is.
					success = response.getBoolean("haveCount");
					// Get count only if call was successful
					if (success) {
						int friendscount = response.getInt("friendscount");
						// Store friendscount int PreferenceDb
						// for later use
						ProfilePreferences.getInstance(context).setTotalFriends(friendscount);
					}
					MessagePage event = new MessagePage();
					EventBus.getDefault().post(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				MessagePage event = new MessagePage();
				EventBus.getDefault().post(event);
			}
		});
	}

	/**
	 * Gets the share url for share button.
	 * 
	 * @param context
	 */
	public void getShareUrl(final Context context) {
		final String url = context.getString(R.string.shareUrl);
		// Do the request
		BrasaRioRestClient.getInstance().get(url, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Store data locally
					boolean success;
					// The stored share url is replaced only when haveUrl is true. Otherwise the
					// previous value stays.
					success = response.getBoolean("haveUrl");
					// Get the url only if call was successful
					if (success) {
						String shareUrl = response.getString("url");
						// Store url into PreferenceDb
						// for later use
						ProfilePreferences.getInstance(context).setShareUrl(shareUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Updates count on server for the number of shares done via a medium
	 * 
	 * @param context
	 * @param count
	 * @param shareMedium
	 */
	public void updateShareUrlSentCount(Context context, int count, String shareMedium) {
		String url = context.getString(R.string.shareUrlCount);
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put("sharemedium", shareMedium);
		params.put("count", String.valueOf(count));

		// Do the request
		BrasaRioRestClient.getInstance().post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					response.getBoolean("countupdated");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});

	}

	/**
	 * Updates attributes of logged in user.
	 * 
	 * @param url
	 * @param mrecentattributes
	 *            comma separated attribute ids
	 */
	public void updateAttributesToServer(String url, String[] queryKeys, String mrecentattributes,
			final Context context) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		// queryKeys must hold at least one element. Its first entry names the parameter that
		// carries the comma separated ids.
		params.put(queryKeys[0], mrecentattributes);

		// Do the request
		BrasaRioRestClient.getInstance().put(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Store data locally
					boolean success;
					success = response.getBoolean("attributesAdded");
					if (success) {
						// attributesId is optional even on success, and when it is absent nothing
						// is stored.
						if (response.has("attributesId")) {
							JSONArray attributesId = response.getJSONArray("attributesId");
							for (int i = 0; i < attributesId.length(); i++) {
								JSONObject jattribute = attributesId.getJSONObject(i);
								Attributes attribute = new Attributes();
								attribute.attribute = jattribute.getString("attribute");
								attribute.attributeid = jattribute.getInt("attributeid");
								DatabaseManager.getInstance(context).addAttribute(attribute);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Delete the specified attributes from server
	 * 
	 * @param url
	 * @param mrecentattributes
	 *            comma separated attribute ids
	 */
	public void deleteAttributes(String url, String[] queryKeys, String mrecentattributes) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put(queryKeys[0], mrecentattributes);
		// Do the request
		BrasaRioRestClient.getInstance().delete(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					response.getBoolean("attributesDeleted");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Gets the attributes from server for the given gender. Retries once on failure when
	 * retryCount is 0.
	 * 
	 * @param url
	 * @param updated
	 *            true to get attributes from Server
	 * @param gender
	 *            The gender for getting gender specific attributes
	 * @param context
	 */
	public void getAttributes(String url, boolean updated, char gender, final Context context,
			final int retryCount) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put("updated", String.valueOf(updated));
		// Locale.toString gives a form such as "en_US".
		params.put("locale", Locale.getDefault().toString());
		// The gender is sent lowercased, e.g. 'F' is sent as "f".
		params.put("gender", String.valueOf(gender).toLowerCase());
		SharedPreferences preferences = context.getSharedPreferences(
				"com.brasario.attributes", 0);
		// Mode 0 keeps the file private to the app. When no updatedat has been stored yet, "0" is
		// sent.
		params.put("last_updated", preferences.getString("updatedat", "0"));
		// Do the request
		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				// Store default attributes into the local db
				GHUtils.getInstance().addAttributesToDbInBackground(response, context);
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				// A retryCount of 0 retries once with 1, and 1 posts a failure event. Any other
				// value does neither, so the caller hears nothing.
				if (retryCount == 1) {
					AttributesList event = new AttributesList();
					event.isSuccess = false;
					EventBus.getDefault().post(event);
				} else if (retryCount == 0) {
					getAttributes(url, updated, gender, context, 1);
				}
			}
		});
	}

	/**
	 * Gets the attributes from server for the gender stored in the profile preferences.
	 * 
	 * @param url
	 * @param updated
	 *            true to get attributes from Server
	 * @param context
	 */
	public void getAttributes(String url, boolean updated, final Context context) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		params.put("updated", String.valueOf(updated));
		params.put("locale", Locale.getDefault().toString());
		// Any stored gender other than the female string, compared ignoring case, is sent as "m".
		params.put("gender", ProfilePreferences.getInstance(context).getGender()
				.equalsIgnoreCase(context.getString(R.string.female)) ? "f" : "m");
		SharedPreferences preferences = context.getSharedPreferences(
				"com.brasario.attributes", 0);
		params.put("last_updated", preferences.getString("updatedat", "0"));
		// Do the request
		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				// Store default attributes into the local db
				GHUtils.getInstance().addAttributesToDbInBackground(response, context);
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				// This overload has no retry, so the first failure is reported.
				AttributesList event = new AttributesList();
				event.isSuccess = false;
				EventBus.getDefault().post(event);
			}
		});
	}

	/**
	 * Update cover photo of the logged in user.
	 * 
	 * @param url
	 * @param coverphoto
	 */
	public void updateCoverPhoto(String url, String coverphoto) {
		// Set up parameters to be sent with the request.
		RequestParams params = new RequestParams();
		// String.valueOf on a null string gives "null", and that text is sent as the value.
		params.put("coverphoto", String.valueOf(coverphoto));
		// Do the request
		BrasaRioRestClient.getInstance().put(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				Log.i(TAG, response.toString());
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}

}
