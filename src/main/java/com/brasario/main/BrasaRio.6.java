package com.brasario.main;

import android.content.Context;
import android.os.Bundle;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.ClustersReceived;
import com.brasario.main.event.SoundAlertTimeSent;
import com.brasario.main.event.StopRequestService;
import com.brasario.main.event.StoreItemsReceived;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.NotificationTable;
import com.brasario.main.model.StoreItems;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.view.PopUp;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Network calls for blocking, reporting, clusters, image URIs, quotas, points, store and purchases,
// and friend requests.
public class BrasaRio {

	private static final String TAG = "GH: "+BrasaRio.class.getSimpleName();

	/**
	 * Reports only whether the call succeeded.
	 */
	public static interface BooleanCallback {
		public void done(boolean success);
	}
    
    /**
     * Exactly one of response and e is non-null: the server response on success, or the error on
     * network failure.
     */
    public static interface OnResponseCallback {
		public void done(JSONObject response, BrasaRioException e); 
	} 

	
public void BlockUser(int userId, final OnResponseCallback callback){
		
		// Make an async call to GH to block the user
		RequestParams params = new RequestParams();
		params.put("userid",String.valueOf(userId));
		
		BrasaRioRestClient.getInstance().post("blockUser", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				Log.v(TAG, "Response: " + response.toString());
				// When the response is an authorization error, the method returns without calling
				// the callback. The same rule holds wherever isAuthorizationError guards a
				// handler.
				if(isAuthorizationError(response)) {
					return;
				}
				
				// The user's notification is cancelled only after the server answers, and not on
				// failure.
				GHUtils.getInstance().cancelNotification(userId);
				callback.done(response, null);
			}
			
			@Override
			public void onFailure(Throwable error) {
				Log.v(TAG, "Error: " + error.getMessage());
				callback.done(null, new BrasaRioException("Error: " + error.getMessage()));

			}});

	}
	
	
	
	
	public void UnblockUser(int userId, final OnResponseCallback callback){
		
		RequestParams params = new RequestParams();
		params.put("userid",String.valueOf(userId));
		
		BrasaRioRestClient.getInstance().put("unBlockUser",params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				if(isAuthorizationError(response)) {
					return;
				}
				
				callback.done(response, null);
			}

			@Override
			public void onFailure(Throwable error) {
				callback.done(null, new BrasaRioException("Error: " + error.getMessage()));

			}});		
	}
	
	public void reportHalo(int haloid, String comments, String options, final OnResponseCallback callback) {
		RequestParams params = new RequestParams();
		params.put("haloid", String.valueOf(haloid));
		params.put("comments", comments);
		params.put("options", String.valueOf(options));
		
		BrasaRioRestClient.getInstance().post("report", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				if(isAuthorizationError(response)) {
					return;
				}
				
				callback.done(response, null);
			}

			@Override
			public void onFailure(Throwable error) {
				callback.done(null, new BrasaRioException("Error: " + error.getMessage()));

			}});
	}
	
	/**
	 * Stores every blocked user from the server list locally and posts one BlockedUser event with
	 * all their ids. The callback gets true even when the server has no block list. On a JSON
	 * error it is not called at all.
	 */
	public void BlockList(final BooleanCallback callback, final Context context){
		
		BrasaRioRestClient.getInstance().get("blockList",null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				JSONArray jBlockList =null;
				try {
					if(isAuthorizationError(response)) {
						return;
					}
					
					if(response.getBoolean("haveBlockList")){
						jBlockList = response.getJSONObject("blockList").getJSONArray("personal");
						
						BlockedUser event = new BlockedUser();
						event.blockedIds = new ArrayList<Integer>();
						for(int i=0;i<jBlockList.length();i++){
							JSONObject blocked = jBlockList.getJSONObject(i);
							int id = blocked.getInt("blocked");
							boolean masterblock = blocked.getBoolean("masterblock");
							Contact contact= new Contact();
							contact.setName(blocked.getString("firstname")+" "+blocked.getString("lastname"));
							contact.setUserId(id);
							contact.setImageHash(blocked.getString("imagehash"));
							// A masterblock entry goes into a separate local block table from a
							// personal block.
							if(masterblock)
								DatabaseManager.getInstance(context).masterBlockUser(id, contact, context);
							else
								DatabaseManager.getInstance(context).BlockUser(id, contact, context);	
							event.blockedIds.add(id);
							
						}
						
						// The event is posted only when a block list was present. Entries stored
						// before a JSON error stay stored, but no event is sent.
						EventBus.getDefault().post(event);
					}
					callback.done(true);
				} catch (JSONException jexp) {
					Log.e(TAG, jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				callback.done(false);
			}});
	}

	
	

	/**
	 * The result is delivered only as a ClustersReceived event. level is sent as a double, but the
	 * event carries it truncated to an int zoom level.
	 */
	public void getClusters(double topLatitude, double bottomLatitude, double leftLongitude, double rightLongitude, final double level,final ArrayList<String> gLabels,final String attributes){


			RequestParams params = new RequestParams();
			params.put("topLatitude", String.valueOf(topLatitude));    	
			params.put("bottomLatitude", String.valueOf(bottomLatitude));
			params.put("leftLongitude", String.valueOf(leftLongitude));
			params.put("rightLongitude", String.valueOf(rightLongitude));
			params.put("level", String.valueOf(level));
			// Attribute filtering is optional. With null attributes, neither attributes nor
			// attributenames is sent.
			if(attributes!=null){
				params.put("attributes", String.valueOf(attributes));
				params.put("attributenames", String.valueOf(true));
			}
			Log.v(TAG, "getClusters: params" + params);
			BrasaRioRestClient.getInstance().get("clusters",params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject response) {
					ClustersReceived event = new ClustersReceived();
					event.response = response;
					event.zoomLevel = (int)level;
					event.gLabels = gLabels;
					event.isSuccess = true;
					event.attributes = attributes;
					EventBus.getDefault().post(event);
				}

				@Override
				public void onFailure(Throwable throwable) {
					// The failure event carries only isSuccess = false. The response, zoom level,
					// labels and attributes keep their defaults.
					ClustersReceived event = new ClustersReceived();
					event.isSuccess = false;
					EventBus.getDefault().post(event);
				}});


	}


	/**
	 * Returns null for a null, empty or literal "null" hash (case-insensitive), so callers must
	 * handle a missing image. The same rule applies to every image URI builder below, each using
	 * its own folder under the image base URL.
	 */
	public String getImageUriForThumbnail(String imageHash) {
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"thumbnails/"+imageHash;
		return imageUri;
	}

	public String getImageUriForOriginalImages(String imageHash) {
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"original_images/"+imageHash;
		return imageUri;
	}
	public String getImageUriForCoverPhoto(String imageHash) {
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"coverphoto/"+imageHash;
		return imageUri;
	}

	public String getImageUriForAttributes(String imageHash) {
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"attributes/"+imageHash;
		return imageUri;
	}

	public String getImageUriForRecievedImages(String imageHash) {
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"message_images/"+imageHash;
		return imageUri;
	}

	public String getImageUriForRecievedImagesThumbnails(String imageHash) {
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"message_image_thumbnails/"+imageHash;
		return imageUri;
	}

	public String getImageUriForPhotos(String imageHash) {
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"user_photos/"+imageHash;
		return imageUri;
	}

	public String getHaloImageUri(String imageHash){
		String imageUri = null;
		if(imageHash != null && !imageHash.equalsIgnoreCase("") && !imageHash.equalsIgnoreCase("null"))
			imageUri = BrasaRioRestClient.getInstance().getImageUrl()+"halo_images/"+imageHash;
		return imageUri;
	}

	
	/**
	 * Removes the image from both the memory cache and the disk cache so the next load fetches it
	 * again.
	 */
	public void removeImageFromCache(String uri) {
		MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
		File file = ImageLoader.getInstance().getDiskCache().get(uri);
		if(file.exists())
			file.delete();
	}
	
	/**
	 * A requestId of -1 marks a first attempt. A failed first attempt is queued as a pending
	 * request. A retry (any other id) has its pending row deleted only when the server reports
	 * "updated".
	 */
	public void updateSoundAlertTime(int minTime, int maxTime,final int requestId,final Context context){
		// Get current time zone offset in seconds

		DateTime dateTime = new DateTime();
		// The server counts the zone offset in quarter hours. For +5:30 the offset is 19800 s,
		// giving 5*4 = 20 plus 1800/900 = 2, so 22 is sent. For -3:30 Java's truncating division
		// and remainder keep both signs negative: -3*4 + (-1800/900) = -14.
		int offset = dateTime.getZone().getOffset(dateTime.getMillis())/1000;
		int hoursOffset = offset/3600; // This is hour
		hoursOffset *= 4;  // Server counts the offset in quarter hours
		// Seconds left over after whole hours are cut down to whole quarter hours, so an offset
		// that is not a multiple of 15 minutes is rounded toward zero.
		int minutesOffset = offset%3600; // Remaining seconds below one hour
		hoursOffset += minutesOffset/900; // Add the remaining quarter hours
		
		RequestParams params = new RequestParams();
		params.put("mintime", String.valueOf(minTime));
		params.put("maxtime", String.valueOf(maxTime));
		params.put("offset", String.valueOf(hoursOffset));
		params.put("deviceid",String.valueOf(BrasaRio.getInstance().getCurrentUser().getDeviceId()));
		BrasaRioRestClient.getInstance().put("soundAlertTime", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(isAuthorizationError(response)) {
						return;
					}
					
					if(response.getBoolean("updated") == true){
						Log.v(TAG, "updateAlertTime success ");
						// Only a retried request has a stored pending row to delete.
						if(requestId!=-1)
							DatabaseManager.getInstance(context).deletePendingRequest(requestId);
						SoundAlertTimeSent event  = new SoundAlertTimeSent();
						event.requestId = requestId;
						EventBus.getDefault().post(event);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				Log.e(TAG, "updateAlertTime Error:" + throwable.getMessage());
				// Only first attempts are queued, so a failed retry keeps its existing pending row
				// and adds no duplicate.
				if(requestId==-1)
					GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_SOUND_ALERT_TIME);
				// The request service is told to stop whether this was a first attempt or a retry.
				StopRequestService event = new StopRequestService();
				EventBus.getDefault().post( event);
			}});
		
	}

	
   
    /**
     * Without a current user, the callback gets an error at once and no request is made.
     */
    public void getSoundAlertTime(final OnResponseCallback callback){
		RequestParams params = new RequestParams();
		BrasaRioUser currentUser = BrasaRio.getInstance().getCurrentUser();
		if(currentUser == null) {
			callback.done(null, new BrasaRioException("Invalid device Id"));
		} else {
			params.put("deviceid",""+ BrasaRio.getInstance().getCurrentUser().getDeviceId());
			
			BrasaRioRestClient.getInstance().get("soundAlertTime", params ,new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(JSONObject response) {
					if(isAuthorizationError(response)) {
						return;
					}
					
					callback.done(response, null);
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));
				}}); 	
		}
	}
    
    
    /**
     * Only key[0] is sent, with the quota as its value. The response is only logged and no caller
     * is told the result.
     */
    public void updateDailyQuota(final float quota, final String[] key, final String action){
    	RequestParams params = new RequestParams();	
    	params.put(key[0], String.valueOf(quota));
		BrasaRioRestClient.getInstance().put(action, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				Log.v(TAG, "Update daily quota response" + response);
			}

			@Override
			public void onFailure(Throwable throwable) {

				throwable.printStackTrace();
			}});
    }
    
    public void getDailyQuota(Context context, final String action, final OnResponseCallback callback){
		BrasaRioRestClient.getInstance().get(action, null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				if(isAuthorizationError(response)) {
					return;
				}
				
				callback.done(response, null);
				
			}

			@Override
			public void onFailure(Throwable throwable) {
				callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));
				throwable.printStackTrace();
			}});
    }
    
    
    
	
	/**
	 * The stored master quota is updated only when the server has one and it is not -1. Otherwise
	 * the previous value is kept.
	 */
	public void getDailyMasterPeopleQuota(final Context context) {
		
		BrasaRioRestClient.getInstance().get("/dailyMasterPeopleQuota", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(isAuthorizationError(response)) {
						return;
					}
					
					if(response.getBoolean("haveDailyQuota")){
						// The quota is read as a string and then parsed to a float.
						float dailyQuota = Float.parseFloat(response.getString("dailyquota"));
						if(dailyQuota != -1) {
							ProfilePreferences.getInstance(context).setMasterDailyQuota(dailyQuota);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				
				throwable.printStackTrace();
			}});
	}

	
	
	
	public void getPoints(final OnResponseCallback callback){
		BrasaRioRestClient.getInstance().get("points", null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(isAuthorizationError(response)) {
						return;
					}
					
					// Pass the success response back to requester
					callback.done(response, null);
				} catch (Exception e) {
					
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				// Pass the error back to the requestor
				callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));
			}});
	}
	
	

	public void getPurchasedItem(final String action, String type, final OnResponseCallback callback){
		RequestParams params = new RequestParams();
		params.put("type", type);
		BrasaRioRestClient.getInstance().get(action,null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(isAuthorizationError(response)) {
						return;
					}
					
					// Pass the success response back to requester
					callback.done(response, null);
				} catch (Exception e) {
					
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				// Pass the error back to the requestor
				callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));
			}});
	}
	
	public void getInAppProductsFromServer(String[] key, String action, final OnResponseCallback callback){
		RequestParams requestParams = new RequestParams();
		requestParams.put(key[0],"android");
		BrasaRioRestClient.getInstance().get(action, requestParams, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				if(isAuthorizationError(response)) {
					return;
				}
				
				callback.done(response, null);
			}

			@Override
			public void onFailure(Throwable throwable) {
				callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));

			}});
	}
	
	
	/**
	 * The local store table is cleared and rebuilt from the server list. StoreItemsReceived is
	 * posted after success, a JSON error or a network failure, but not after an authorization
	 * error.
	 */
	public void getStoreItems(final String action, final Context context){
		BrasaRioRestClient.getInstance().get(action,null,new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(isAuthorizationError(response)) {
						return;
					}
					
					if(response.getBoolean("haveStoreItems")){
						// Clearing first keeps items dropped on the server from staying in the
						// local table. A JSON error partway through leaves the table only partly
						// filled.
						DatabaseManager.getInstance(context).clearStoreItems();
						JSONArray jsonArray = response.getJSONArray("storeItems");
						for(int i=0;i<jsonArray.length();i++){
							JSONObject sItems=jsonArray.getJSONObject(i);
							StoreItems storeItems = new StoreItems();
							storeItems.itemId = sItems.getInt("itemid");
							storeItems.type = sItems.getString("type");
							storeItems.pointCost = sItems.getInt("pointcost");
							storeItems.quantity = sItems.getInt("quantity");
							// The description is built from the item's quantity, not read from the
							// server.
							storeItems.description = CustomLanguageText.getInstance().getMessageMorePeople(context, storeItems.quantity);
							DatabaseManager.getInstance(context).addStoreItem(storeItems);
						}
					}
				} catch (JSONException jExp) {
					jExp.printStackTrace();
				}
				
				StoreItemsReceived event = new StoreItemsReceived();
				EventBus.getDefault().post( event);
			}

			@Override
			public void onFailure(Throwable throwable) {
				Log.e(TAG,"Error: " + throwable.getMessage());
				StoreItemsReceived event = new StoreItemsReceived();
				EventBus.getDefault().post( event);
			}});
	}
	

	/**
	 * keys[0] carries the product id and keys[1] carries the platform name "android".
	 */
	public void updatePurchase(String productId, String[] keys, String action, final OnResponseCallback callback){
		RequestParams params = new RequestParams();
		params.put(keys[0], productId);
		params.put(keys[1],"android");
		BrasaRioRestClient.getInstance().put(action,params,new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				if(isAuthorizationError(response)) {
					return;
				}
				
				callback.done(response, null);
			}

			@Override
			public void onFailure(Throwable throwable) {
				callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));

			}});
	}
	
	/**
	 * Unlike the other handlers, this success path has no authorization check, so the callback
	 * always receives the response.
	 */
	public void purchaseItem(final int itemId, String[] key, String action, final OnResponseCallback callback){
		RequestParams params = new RequestParams();
		params.put(key[0], String.valueOf(itemId));
		BrasaRioRestClient.getInstance().put(action,params,new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				
				// Pass on the response back to the callback
				callback.done(response, null);
			}

			@Override
			public void onFailure(Throwable throwable) {
				callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));

			}});
	}



	/**
	 * For each purchased entry, the local quantity stored under its type is updated. This overload
	 * does no authorization check and reports nothing to the caller.
	 */
	public void getPurchasedItem(final String action, final Context context){

		BrasaRioRestClient.getInstance().get(action, null, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				
				
				try {
					if(response.getBoolean("havePurchasedList")){
						JSONArray jsonArray = response.getJSONArray("purchasedList");
						for(int i=0;i<jsonArray.length();i++){
							JSONObject pList=jsonArray.getJSONObject(i);
							int quantity = pList.getInt("quantity");
							String type = pList.getString("type");
							DatabaseManager.getInstance(context).updatePurchasedItem(type,quantity);
						}
					}
				} catch (JSONException jExp) {
					jExp.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable throwable) {
				
				throwable.printStackTrace();
			}});
	}
	
	
	/**
	 * key[0] carries the item type and key[1] the quantity used. The "hasUpdated" result is read
	 * but not acted on.
	 */
	public void updatePurchasedItemQuantity(final String type, final int quantityUsed,String[] key, String action){
		RequestParams params = new RequestParams();
		params.put(key[0], type);
		params.put(key[1], String.valueOf(quantityUsed));
		BrasaRioRestClient.getInstance().put(action, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					response.getBoolean("hasUpdated");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable throwable) {
				throwable.printStackTrace();
			}});
	}
	
	
	/**
	 * Stores each friend request and its sender's contact locally, then adds an unread
	 * notification for each newly stored pending request sent by someone else.
	 */
	public void getFriendRequests(final String action, final Context context){
		BrasaRioRestClient.getInstance().get(action, null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(isAuthorizationError(response)) {
						return;
					}
					
					if(response.getBoolean("haveFriendRequestList")){
						JSONArray jResponse = response.getJSONArray("friendRequestList");
						for(int j = 0; j < jResponse.length(); j++) {
							JSONObject jFriendRequest = jResponse.getJSONObject(j);
							ContactTable contactTable = BrasaRio.this.getContactFromJSON(jFriendRequest);
							// The contact is saved before the request so the notification step can
							// look up the sender with getContactFromId.
							DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId,contactTable.name,contactTable.imageHash,false,false,contactTable.showimage,contactTable.gender,contactTable.friendscount);
							FriendRequest request = BrasaRio.this.getFriendRequestFromJSON(jFriendRequest);
							request.contactTable = contactTable;
							// A notification is made only when the request was newly stored
							// (status 1), was not sent by the current user, and is not yet
							// accepted, blocked, cancelled or denied.
							if(DatabaseManager.getInstance(context).addFriendRequest(request,context,false,contactTable.imageHash).status==1
									&& request.requestfromuserid!=BrasaRio.getInstance().getCurrentUser().getUserId()
									&& !request.accepted && !request.blocked && !request.cancelled && !request.denied){
								ContactTable requestFromContact = DatabaseManager.getInstance(context).getContactFromId(request.requestfromuserid); 
								Bundle notificationBundle = new Bundle();
								notificationBundle.putInt("userId", request.requestfromuserid);
								notificationBundle.putInt("requestid", request.requestid);
								notificationBundle.putString("userImageHash", requestFromContact.imageHash);
								notificationBundle.putBoolean("FriendRequestReceived", true);
								notificationBundle.putString("userName", requestFromContact.name);
								notificationBundle.putSerializable("PopUpType", PopUp.PopUpType.confirm_friend_request);
								
								NotificationTable nTable = new NotificationTable();
								nTable.contactTable = requestFromContact;
								nTable.createdAt = new Date();
								// The request id is kept as a string so the notification can refer
								// back to the request.
								nTable.requestParams = ""+request.requestid;
								nTable.type = GHUtils.NOTIFICATION_TYPE.FRIEND_REQUEST;
								nTable.read = false;
								
								DatabaseManager.getInstance(context).addNotification(nTable);
								
							}
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(Throwable throwable) {
				
				throwable.printStackTrace();
			}
		});
	}
	
	
	
}
