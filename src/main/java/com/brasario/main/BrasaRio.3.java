package com.brasario.main;

import android.content.Context;
import android.os.Bundle;
import com.brasario.main.entity.Halo;
import com.brasario.main.entity.UserPrivacy;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.ChatUnreadCounterUpdated;
import com.brasario.main.event.ConversationUpdatedIds;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.event.HalosDeleted;
import com.brasario.main.event.HalosUpdated;
import com.brasario.main.event.NewHalo;
import com.brasario.main.event.NewMessage;
import com.brasario.main.event.PointsUpdated;
import com.brasario.main.event.PrivacyUpdated;
import com.brasario.main.event.ShowReviewAppCard;
import com.brasario.main.event.UnblockUser;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.Friends;
import com.brasario.main.model.MessageTable;
import com.brasario.main.model.NotificationTable;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.view.PopUp;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core class which interfaces with the server
 */
public class BrasaRio {

	private static final String TAG = "GH: " + BrasaRio.class.getSimpleName();
	
   	/**
	 * Callback interface for translation service
	 */
	public interface OnTranslate {
		/**
		 * translatedText is used only when e is null. Callers still count the call as done when e
		 * is set.
		 */
		public void done(String sourceLanguage, String targetLanguage, String translatedText, BrasaRioException e);
	}
	
	/**
	 * Main sync function
	 * This retrieves all new messages from the server and 
	 * also retrieves any other interesting data from the server
	 */
	public void sync(final boolean firstTime, final Context context) {
		Log.v(TAG, "start sync");
		RequestParams params = new RequestParams();
		params.put("conversationmessages", String.valueOf(true));
		
		BrasaRioRestClient.getInstance().get("synchronize", params, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e) {
				// On failure nothing is acknowledged and the unread halo count is not refreshed.
				e.printStackTrace();
			}

			@Override
			public void onSuccess(JSONObject jResponse) {
				try {
					// Returning here also skips the unread halo count refresh at the end of
					// onSuccess.
					if(isAuthorizationError(jResponse)) {
						return;
					}
					// On the first sync the response content is discarded and only its timestamp
					// is acknowledged. Nothing in it is stored or posted.
					if(firstTime){
						ack(jResponse.getString("timestamp"));
						return;
					}
					//update user received status
					updateReceivedStatus(jResponse);
					
					if(jResponse.has("ratetheapp")){
						boolean ratetheapp = jResponse.getBoolean("ratetheapp");
						SettingsPreferences.getInstance(context).showRateTheApp(ratetheapp);
						ShowReviewAppCard event = new ShowReviewAppCard();
						event.show = true;
						EventBus.getDefault().post(event);
					}

					boolean notifyAboutMessages = false;
					
					//take action based on blocked list from server
					boolean boolUnBlock = false;
					// Entries without a blocked key are ignored. An entry with deleted set
					// unblocks the user, and masterblock selects which block kind is changed.
					if(jResponse.has("blockedList")){
						ArrayList<Integer> blockedList = new ArrayList<Integer>();
						JSONArray jBlockedList = jResponse.getJSONArray("blockedList");						
						
						
						for(int i = 0;i<jBlockedList.length();i++){
							JSONObject jUserId = jBlockedList.getJSONObject(i);
							if(jUserId.has("blocked")){
								int userId = jUserId.getInt("blocked");
								if(jUserId.getBoolean("deleted")){
									boolUnBlock = true;
									boolean masterBlock = jUserId.getBoolean("masterblock");
									if(masterBlock){
										int updated = DatabaseManager.getInstance(context).masterUnBlockUser(userId, context);
										if(updated > 0){
										}
									}
									else {
										int updated = DatabaseManager.getInstance(context).UnBlockUser(userId, context);
										if(updated > 0){
										}
									}
								}
								else {
									boolean masterBlock = jUserId.getBoolean("masterblock");
									if(masterBlock){
										int updated = DatabaseManager.getInstance(context).masterBlockUser(userId, null, context);
										if(updated > 0){
											blockedList.add(jUserId.getInt("blocked"));
										}
									}
									else {
										int updated = DatabaseManager.getInstance(context).BlockUser(userId, null, context);
										if(updated > 0){
											blockedList.add(jUserId.getInt("blocked"));
										}
									}
								}
							}
						}		
						// Only users whose block actually changed a row are reported.
						if(blockedList.size() > 0){
							//updating UI as user has been blocked
							
							BlockedUser event = new BlockedUser();
							event.blockedIds = blockedList;
							EventBus.getDefault().post(event);
							
							EventBus.getDefault().post(new ChatUnreadCounterUpdated());
						}
						// UnblockUser carries no ids. It is posted whenever any entry was an
						// unblock, even if no row changed.
						if(boolUnBlock){
							//updating UI for unblocked users
							UnblockUser event = new UnblockUser();
							EventBus.getDefault().post(event);
						}
					}

					//halos
					ArrayList<Halo> newHaloList = new ArrayList<Halo>();
					ArrayList<Integer> updatedHalos = new ArrayList<Integer>();
					if(jResponse.has("halos")){
						JSONObject halos = jResponse.getJSONObject("halos");
						
						DatabaseManager dataManager = DatabaseManager.getInstance(context);
						if(halos.has("sent")){
							JSONArray sentHalos = halos.getJSONArray("sent");
							for (int i = 0; i < sentHalos.length(); i++) {
								Halo halo = makeHalo(sentHalos.getJSONObject(i),false, context);

								// The stored halo must be read before addHalo overwrites it, or
								// the vote difference is lost. Example: old 5 and new 8 fetch 3
								// like users. Old 8 and new 6 with a pending like count of 3 leave
								// 1; with a pending count of 2 or less, the count is cleared.
								Halo oldHalo = DatabaseManager.getInstance(context).getHalo(halo.getHaloId());
								if(oldHalo != null){
									if(halo.getVoteCount() > oldHalo.getVoteCount()){
										int likeDiff = halo.getVoteCount() - oldHalo.getVoteCount();
										getHaloLikeUsers(halo, likeDiff, context);
										notifyAboutMessages = true;
									}
									else if((GHUtils.getInstance().getLikeCount(halo.getHaloId()) - (oldHalo.getVoteCount() - halo.getVoteCount())) <= 0){
										GHUtils.getInstance().clearLikeCount(halo.getHaloId());
									}
									else {
										GHUtils.getInstance().putLikeCount(halo.getHaloId(), GHUtils.getInstance().getLikeCount(halo.getHaloId()) - (oldHalo.getVoteCount() - halo.getVoteCount()));
									}
								}
								// True means the halo was newly inserted; false means it already
								// existed, and its id is reported through HalosUpdated.
								boolean added = dataManager.addHalo(halo, context);
								if(added){
									newHaloList.add(halo);
								}
								else {
									updatedHalos.add(halo.getHaloId());
								}
							}
						}
						
						if(halos.has("received")){
							JSONArray receivedHalos = halos.getJSONArray("received");
							boolean roughNotice = false;
							for (int i = 0; i < receivedHalos.length(); i++) {
								Halo halo = makeHalo(receivedHalos.getJSONObject(i), true, context);
								// The halo is stored before the block check, so halos from blocked
								// senders are saved but never reported or notified.
								boolean added = dataManager.addHalo(halo, context);
								boolean blocked = GHUtils.getInstance().isUserBlocked(halo.getContact().getUserId(), context);
								if(blocked){
									continue;
								}
								if(added){
									roughNotice = true;
									newHaloList.add(halo);
									// Picture halos get a thumbnail download only when newly
									// added.
									if(halo.getHaloType() == 'P') {
										GHUtils.getInstance().downloadHaloPictureThumbnail(halo, context);
									}
								}
								else {
									updatedHalos.add(halo.getHaloId());
								}
							}
							if(roughNotice){
								GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.HALOS, context);
							}
						}
						
						// NewHalo is posted once, when processedCount reaches the number of new
						// halos. Translation callbacks may finish in any order, and a failed
						// translation still counts. If every halo skips translation, the event is
						// posted synchronously on the last iteration. If a done callback never
						// fires, the event is never posted. The counter is a one-element array so
						// the anonymous callback can change it.
						if(newHaloList.size() > 0){
							final int newHalosCount = newHaloList.size();
							final NewHalo event = new NewHalo();
							event.haloList = newHaloList;
							final int[] processedCount = {0};
							for(int i=0;i<newHaloList.size();i++) {
								// Only halos with HaloDirection set are translated before being
								// counted.
								if(newHaloList.get(i).HaloDirection) {
									final Halo halo = newHaloList.get(i);
									//auto translate received halo; the event is posted once every new halo is processed
									BrasaRio.getInstance().translate(halo.getContent(), halo.getLanguage(), new OnTranslate() {
										@Override
										public void done(String sourceLanguage, String targetLanguage, String translatedText, BrasaRioException e) {
											if(e == null) {
												DatabaseManager.getInstance(context).setHaloTranslation(halo.getHaloId(), halo.getLanguage(), translatedText, true);
											}
											processedCount[0]++;
											if(processedCount[0] == newHalosCount) {
												EventBus.getDefault().post(event);
											}
										}
									});
								}
								else {
									processedCount[0]++;
									if(processedCount[0] == newHalosCount) {
										EventBus.getDefault().post(event);
									}
								}
							}
						}
						
						//deleteReceivedHalos
						//remove halo from DB
						ArrayList<Integer> deletedIds = new ArrayList<Integer>();
						if(halos.has("receivedDeletedHalos")){
							JSONArray receivedDeletedHalos = halos.getJSONArray("receivedDeletedHalos");
							for(int i=0;i<receivedDeletedHalos.length();i++) {
								JSONObject obj2 = receivedDeletedHalos.getJSONObject(i);
								int haloid = obj2.getInt("haloid");
								Halo halo = DatabaseManager.getInstance(context).getHalo(haloid);
								// getCId is read before the row is deleted, and the UI is given
								// that id rather than the halo id. Halos not stored locally are
								// ignored.
								if(halo != null){
									//notify UI to remove the halo
									int prevId = halo.getCId();
									
									dataManager.deleteHaloAndResponses(haloid);
									deletedIds.add(prevId);
								}
							}
						}
						//deleteSentHalos
						//delete halo from the db, and notify UI to delete it
						if(halos.has("sentDeletedHalos")){
							JSONArray sentDeletedHalos = halos.getJSONArray("sentDeletedHalos");
							for(int i=0;i<sentDeletedHalos.length();i++) {
								JSONObject obj2 = sentDeletedHalos.getJSONObject(i);
								int haloid = obj2.getInt("haloid");
								Halo halo = DatabaseManager.getInstance(context).getHalo(haloid);
								if(halo != null){
									//notify UI to remove the halo
									int prevId = halo.getCId();
									
									dataManager.deleteHaloAndResponses(haloid);
									deletedIds.add(prevId);
								}
							}
						}
						
						if(deletedIds.size() > 0){
							HalosDeleted event = new HalosDeleted();
							event.deletedIds = deletedIds;
							EventBus.getDefault().post(event);
						}
					}
					
					//halos udpated
					if(updatedHalos.size() > 0){
						HalosUpdated event = new HalosUpdated();
						event.updatedIds = updatedHalos;
						EventBus.getDefault().post(event);						
					}
					
					//user profile
					if(jResponse.has("profile")){
						JSONObject jProfile = jResponse.getJSONObject("profile");
						
						UserProfile profile = new UserProfile();
						// The profile is read only when firstname is present. The other keys are
						// then required, and a missing one throws JSONException and abandons the
						// rest of the sync.
						if(jProfile.has("firstname")){
							profile.setFirstName(jProfile.getString("firstname"));
							profile.setLastName(jProfile.getString("lastname"));
							profile.setBio(jProfile.getString("bio"));
							profile.setEmail(jProfile.getString("email"));
							profile.setPhone(jProfile.getString("phone"));
							profile.setImageHash(jProfile.getString("imagehash"));
							profile.setGender(jProfile.getString("gender"), context.getString(R.string.male), context.getString(R.string.female));
							
							
							profile.setBirthday(jProfile.getString("birthday"));
							String sattributes = jProfile.getString("attributes");
							if(sattributes != null && sattributes.length() > 0) {
								// Example: "music,travel" becomes "#music #travel". An empty
								// string leaves the interests unset.
								sattributes = "#" + sattributes.replaceAll(",", " #");
								profile.setInterests(sattributes);
							}
							
							// Points are saved and PointsUpdated is posted before the profile
							// itself is saved.
							int points = jProfile.getInt("points");
							ProfilePreferences.getInstance(context).setPoints(points);
							PointsUpdated event = new PointsUpdated();
							EventBus.getDefault().post(event);
							
							ProfilePreferences.getInstance(context).SaveUserProfile(profile,true);
						}
					}
					
					//privacy
					if(jResponse.has("privacy")){
						JSONObject jPrivacy = jResponse.getJSONObject("privacy");
						UserPrivacy privacy = new UserPrivacy();
						if(jPrivacy.has("showbio")){
							privacy.setShowBio(jPrivacy.getBoolean("showbio"));
							privacy.setShowBirthday(jPrivacy.getBoolean("showbirthday"));
							privacy.setShowEmail(jPrivacy.getBoolean("showemail"));
							privacy.setShowGender(jPrivacy.getBoolean("showgender"));
							privacy.setShowImage(jPrivacy.getBoolean("showimage"));
							privacy.setShowPhone(jPrivacy.getBoolean("showphone"));
							ProfilePreferences.getInstance(context).SaveUserPrivacy(privacy);
							PrivacyUpdated event = new PrivacyUpdated();
							event.privacy = privacy;
							EventBus.getDefault().post(event);
						}
					}				
					
					//peopleLimit
					if(jResponse.has("peopleLimit")){
						JSONObject jPeopleLimit = jResponse.getJSONObject("peopleLimit");
						float dailyQuota = Float.parseFloat(jPeopleLimit.getString("dailyquota"));
						float masterDailyQuota = Float.parseFloat(jPeopleLimit.getString("maxquota"));
						// A daily quota of -1 keeps the stored value, while the max quota is
						// always overwritten.
						if(dailyQuota != -1){
							ProfilePreferences.getInstance(context).setDailyQuota(dailyQuota);
						}
						ProfilePreferences.getInstance(context).setMasterDailyQuota(masterDailyQuota);
						
						int quantity = jPeopleLimit.getInt("quantity");
						DatabaseManager.getInstance(context).updatePurchasedItem("PPL", quantity);
						DailyQuotaUpdayed event = new DailyQuotaUpdayed();
						EventBus.getDefault().post(event);
					}
					
					if(jResponse.has("friendlist")){
						JSONArray friendList = jResponse.getJSONArray("friendlist");
						for (int i = 0; i < friendList.length(); i++) {
							JSONObject obj = friendList.getJSONObject(i);
							ContactTable contactTable = getContactFromJSON(obj);
							DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId, contactTable.name, contactTable.imageHash, false, false, contactTable.showimage, contactTable.gender, contactTable.friendscount);
							Friends friend = getFriendsFromJSON(obj);
							DatabaseManager.getInstance(context).addFriend(friend, context, true);
						}
					}
					
					//friendRequestList
					if(jResponse.has("friendRequestList")){
						boolean confirmNotices = false;
						JSONArray friendRequestList = jResponse.getJSONArray("friendRequestList");
						for (int i = 0; i < friendRequestList.length(); i++) {
							JSONObject obj = friendRequestList.getJSONObject(i);
							ContactTable contactTable = getContactFromJSON(obj);
							
							// Requests from blocked users are skipped before their contact row is
							// written.
							boolean blocked = GHUtils.getInstance().isUserBlocked(contactTable.userId, context);
							
							if(blocked){
								continue;
							}

							DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId, contactTable.name, contactTable.imageHash, false, false, contactTable.showimage, contactTable.gender, contactTable.friendscount);
							FriendRequest friendRequest = getFriendRequestFromJSON(obj);
							friendRequest.contactTable = contactTable;
							// Status 1 raises a friend request notification. Status 2 only sets
							// the general notification flag.
							int res = DatabaseManager.getInstance(context).addFriendRequest(friendRequest, context, true, contactTable.imageHash).status;
							
							if(res == 1){
								//create Notification
								//only create notification if its not sent by me
								if(friendRequest.requestfromuserid != BrasaRio.getInstance().getCurrentUser().getUserId()){
									// The contact was written at the top of this iteration.
									ContactTable contact = DatabaseManager.getInstance(context).getContactFromId(friendRequest.requestfromuserid);

									Bundle extras = new Bundle();
									extras.putInt("userId", friendRequest.requestfromuserid);
									extras.putInt("requestid", friendRequest.requestid);
									extras.putString("userImageHash", contact.imageHash);
									extras.putBoolean("FriendRequestReceived", true);
									extras.putString("userName", contact.name);
									extras.putSerializable("PopUpType", PopUp.PopUpType.confirm_friend_request);
									
									NotificationTable notificationTable = new NotificationTable();
									notificationTable.contactTable = contact;
									notificationTable.createdAt = new Date();
									// For friend request notifications, requestParams holds only
									// the request id.
									notificationTable.requestParams = friendRequest.requestid + "";
									notificationTable.type = GHUtils.NOTIFICATION_TYPE.FRIEND_REQUEST;
									notificationTable.read = false;
									DatabaseManager.getInstance(context).addNotification(notificationTable);									
								}
							}
							
							if(res == 1){
								confirmNotices = true;
							}
							if(res == 2){
								notifyAboutMessages = true;
							}
						}
						if(confirmNotices){
							GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS, context);
						}
					}
					
					if(jResponse.has("messages")){
						JSONArray messages = jResponse.getJSONArray("messages");
						ArrayList<Integer> messageList = new ArrayList<Integer>();
						ArrayList<MessageTable> messageTableList = new ArrayList<MessageTable>();
						ArrayList<Integer> conversationids = new ArrayList<Integer>();
						for (int i = 0; i < messages.length(); i++) {
							JSONObject obj = messages.getJSONObject(i);
							ContactTable contactTable = getContactFromJSON(obj);
							DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId, contactTable.name, contactTable.imageHash, false, false, contactTable.showimage, contactTable.gender, contactTable.friendscount);
							MessageTable message = getMessagesFromJSON(obj, context, null);
														
							// A null result skips the message entirely: no thumbnail, no events,
							// no conversation id.
							MessageTable addedMsg = DatabaseManager.getInstance(context).addMessage(message, true);
							
							if(addedMsg != null) {
								if(addedMsg.messageType == 'P') {
									GHUtils.getInstance().downloadPictureMessageThumbnail(addedMsg, context);
								}
								
								// The thumbnail above is fetched before this check, so pictures
								// from blocked senders are still downloaded.
								boolean blocked = GHUtils.getInstance().isUserBlocked(contactTable.userId, context);
								
								if(blocked){
									continue;
								}
								
								messageList.add(addedMsg.messageid);
								messageTableList.add(addedMsg);

								// The unread counter event is posted once per incoming message,
								// not once per sync.
								if(addedMsg.fromUserId != BrasaRio.getInstance().getCurrentUser().getUserId()){
									//if it's not from me, counter has to be updated
									ChatUnreadCounterUpdated event = new ChatUnreadCounterUpdated();
									EventBus.getDefault().post(event);
								}
								// Ids are collected per message, so a conversation can appear more
								// than once.
								conversationids.add(obj.getInt("conversationid"));
							}
						}
						if(messageList.size() > 0){
							NewMessage event = new NewMessage();
							event.messageList = messageList;
							EventBus.getDefault().post(event);
							
							GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.CHATS, context);
						}
						if(conversationids.size() > 0){
							ConversationUpdatedIds event = new ConversationUpdatedIds();
							event.conversationids = conversationids;
							EventBus.getDefault().post(event);
						}
						
					}
					
					if(jResponse.has("photoLikesAndComments")){
						JSONArray photoLikesAndComments = jResponse.getJSONArray("photoLikesAndComments");
						for(int i = 0;i<photoLikesAndComments.length();i++){
							JSONObject photoLikesCommentsUpdate = photoLikesAndComments.getJSONObject(i);
							
							//get user params
							ContactTable ct = new ContactTable();
							ct.userId = photoLikesCommentsUpdate.getInt("userid");
							ct.name = photoLikesCommentsUpdate.getString("firstname") + " " + photoLikesCommentsUpdate.getString("lastname");
							ct.imageHash = photoLikesCommentsUpdate.getString("profileimage");
							ct.blocked = GHUtils.getInstance().isUserBlocked(photoLikesCommentsUpdate.getInt("userid"), context);
							ct.showimage = true;
							ct.gender = photoLikesCommentsUpdate.getString("gender").charAt(0);
							ct.friendscount = photoLikesCommentsUpdate.getInt("totalfriends");
							
							// Blocked users are skipped here, so the ct.blocked passed to
							// createOrUpdateContact below is always false.
							boolean blocked = GHUtils.getInstance().isUserBlocked(ct.userId, context);
							
							if(blocked){
								continue;
							}							
							
							notifyAboutMessages = true;
							
							DatabaseManager.getInstance(context).createOrUpdateContact(ct.userId, ct.name, ct.imageHash, ct.blocked, ct.masterBlocked, ct.showimage, ct.gender, ct.friendscount);
							NotificationTable notificationTable = new NotificationTable();
							notificationTable.contactTable = ct;
							notificationTable.createdAt = new Date();
							// Format: photoid,imagehash,bucket,likecount,commentcount. Example:
							// photo 42 with 3 likes and 1 comment gives
							// "42,<imagehash>,<bucket>,3,1".
							notificationTable.requestParams = String.valueOf(photoLikesCommentsUpdate.getInt("photoid")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getString("imagehash")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getString("bucket")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getInt("likecount")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getInt("commentcount"));
							
							if(photoLikesCommentsUpdate.getBoolean("liked")){
								notificationTable.type = GHUtils.NOTIFICATION_TYPE.PHOTO_LIKE;
							}
							// When both flags are true, the comment type wins over the like type.
							if(photoLikesCommentsUpdate.getBoolean("commented")){
								notificationTable.type = GHUtils.NOTIFICATION_TYPE.PHOTO_COMMENT;
							}
							notificationTable.read = false;
							
							
							NotificationTable nT = null;
							// Only likes are deduplicated per photo and user, and an existing one
							// is reinitialized instead of being added again. Comments always add a
							// new row.
							if(notificationTable.type == GHUtils.NOTIFICATION_TYPE.PHOTO_LIKE){
								int photoid = photoLikesCommentsUpdate.getInt("photoid");
								
								nT = DatabaseManager.getInstance(context).getNotification(GHUtils.NOTIFICATION_TYPE.PHOTO_LIKE, String.valueOf(photoid), ct.userId);
							}
							
							if(nT!=null){
								DatabaseManager.getInstance(context).reinitializeNotification(nT.notificationId);		
							}
							else {
								DatabaseManager.getInstance(context).addNotification(notificationTable);
							}
						}
					}
					
					// The timestamp is acknowledged only after every section above has been
					// processed. Any JSONException, ParseException or NullPointerException thrown
					// earlier jumps past this line, so that response is never acknowledged.
					ack(jResponse.getString("timestamp"));
					// The general notification is shown only after the acknowledgement succeeds.
					if(notifyAboutMessages){
						GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.GENERAL_NOTIFICATIONS, context);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// This runs after caught exceptions as well as after normal completion, but not
				// after the early returns above.
				GHUtils.getInstance().UpdateHaloUnreadCount(context);
				
			}
		});
	}

}
