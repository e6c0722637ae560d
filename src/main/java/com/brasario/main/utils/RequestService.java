/*
 * Sends requests that were queued in the database while they could not be sent, one entry at a
 * time. When started without extras, it takes the head of the queue, parses the entry's
 * '$'-separated requestParams and hands the work to BrasaRio, UploadService or a
 * DownloadFromServer task, passing the entry's request id along. Results come back as EventBus
 * events on the main thread, and most handlers call deletePendingRequest. That call removes the
 * row and runs completePendingRequest again, so the queue drains as a chain of send, event, delete
 * and next send until it finds no entries and calls stopSelf. When started with extras, it instead
 * looks up one specific entry by conversation id or by params and type.
 */
package com.brasario.main.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Halo;
import com.brasario.main.entity.UserPrivacy;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.DeletePendingRequest;
import com.brasario.main.event.DownloadFromServerResult;
import com.brasario.main.event.HaloSent;
import com.brasario.main.event.MessageSent;
import com.brasario.main.event.PrivacySent;
import com.brasario.main.event.ProfilePicUpdated;
import com.brasario.main.event.ProfileSent;
import com.brasario.main.event.RequestStartedFromPendingQueue;
import com.brasario.main.event.ResponseSent;
import com.brasario.main.event.SoundAlertTimeSent;
import com.brasario.main.event.StopRequestService;
import com.brasario.main.model.MessageTable;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.utils.GHUtils.PENDING_REQUEST_TYPE;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//This class is responsible for sending the requests that are stored
//as pending in the database

public class RequestService extends Service implements ServiceConnection {
	private static final String TAG = "RequestService";

	/**
	 * Registering with the bus here is what lets the onEventMainThread handlers below receive
	 * completion events; without it every send would leave its queue entry in place and the chain
	 * would never advance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		GHUtils.getInstance().toDoOnResume(getApplicationContext());
		EventBus.getDefault().register(this);
	}

	/**
	 * Unregistering ends event delivery for this instance, so a destroyed service no longer
	 * deletes entries or restarts the queue.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		EventBus.getDefault().unregister(this);
	}

	/**
	 * A null intent, which the system passes when it restarts a sticky service, is treated the
	 * same as an intent without extras: resume from the queue head. With extras, both targeted
	 * lookups run one after the other on the same bundle.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		int res = super.onStartCommand(intent, flags, startId);
		if (intent == null) {
			completePendingRequest();
		} else if (intent.getExtras() == null) {
			completePendingRequest();
		} else {
			completeRequestFromType(intent.getExtras());
			completeRequestFromParamsAndType(intent.getExtras());
		}
		return res;
	}

	/**
	 * Attaches a base Context to an instance created directly rather than by the system, so
	 * getResources, getApplicationContext and DatabaseManager work on it; ContextWrapper accepts a
	 * base context only once.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	/**
	 * Returning null means this service cannot be bound and only runs through startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The class's own ServiceConnection callbacks do nothing; the bindings it makes use the
	 * anonymous connections inside uploadContent and sendHaloFromPendingRequest.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	/**
	 * Uses the "cid" int extra (0 if absent) to fetch that conversation's pending entries and
	 * picks the first whose type equals the "requesttype" extra. For example, with [SEND_RESPONSE
	 * id 5, SEND_HALO id 7] and requesttype SEND_HALO, entry 7 goes to forHalos. If nothing
	 * matches, or the type is not one listed in the switch, nothing is sent.
	 */
	public void completeRequestFromType(Bundle bundle) {
		PENDING_REQUEST_TYPE requestType = (PENDING_REQUEST_TYPE) bundle.getSerializable("requesttype");
		PendingRequest pendingRequest = null;
		List<PendingRequest> pendingList = DatabaseManager.getInstance(this)
				.getPendingResponseRequest(bundle.getInt("cid"));
		// The null check sits in the loop condition, so a null list simply leaves pendingRequest
		// null.
		for (int i = 0; pendingList != null && i < pendingList.size(); i++) {
			if (pendingList.get(i).type == requestType) {
				pendingRequest = pendingList.get(i);
				break;
			}
		}
		if (pendingRequest != null) {
			switch (requestType) {
			case SEND_HALO:
			case SEND_HALO_RANDOM:
			case SEND_HALO_TO_USERID:
				forHalos(pendingRequest);
				break;
			case SEND_RESPONSE:
				sendResponseFromPendingRequest(pendingRequest);
				break;
			case SEND_PROFILE_PIC:
				sendProfilePic(pendingRequest);
				break;
			case SEND_ORIGINAL_PIC:
				sendOriginalPic(pendingRequest);
				break;
			case SEND_COVER_PHOTO:
				sendCoverPhoto(pendingRequest);
				break;
			case DELETE_PHOTO:
				deletePhoto(pendingRequest);
				break;
			}
		}
	}

	/**
	 * The "requestParams" extra is read as an int and turned into text to match the stored params,
	 * so an extra of 42 looks up the entry with params "42" (and a missing extra looks up "0").
	 * Only DELETE_PHOTO entries found this way are acted on.
	 */
	public void completeRequestFromParamsAndType(Bundle bundle) {

		PendingRequest pendingRequest = DatabaseManager.getInstance(this).getPendingRequest(
				String.valueOf(bundle.getInt("requestParams")),
				(PENDING_REQUEST_TYPE) bundle.getSerializable("requesttype"));
		if (pendingRequest != null) {
			PENDING_REQUEST_TYPE requestType = (PENDING_REQUEST_TYPE) bundle
					.getSerializable("requesttype");
			switch (requestType) {
			case DELETE_PHOTO:
				deletePhoto(pendingRequest);
				break;
			}
		}

	}

	/**
	 * Routes the three halo-send types to their senders; it is reached only from
	 * completeRequestFromType, so any other type just logs.
	 */
	public void forHalos(PendingRequest pendingRequest) {
		switch (pendingRequest.type) {
		case SEND_HALO:
			sendHaloFromPendingRequest(pendingRequest);
			break;
		case SEND_HALO_RANDOM:
			sendHaloRandomFromPendingRequest(pendingRequest);
			break;
		case SEND_HALO_TO_USERID:
			sendHaloToUserId(pendingRequest);
			break;
		default:
			Log.e(TAG, "Alarm! Something wierd happened");
			break;
		}
	}

	/**
	 * Sends only the first entry returned by getPendingRequests and does not remove it. Removal
	 * happens later, either from a completion event or from a sender that gives up, and that
	 * removal calls this method again for the next entry.
	 */
	public void completePendingRequest() {
		Log.v(TAG, "completePendingRequest");

		// Check for the connection.
		if (!(GHUtils.getInstance().activeNetworkAvailable(getApplicationContext()))) {
			stopSelf();
		}

		List<PendingRequest> pendingList = DatabaseManager.getInstance(this).getPendingRequests();

		// A null or empty queue ends the chain: the service stops itself here.
		if (pendingList == null || pendingList.size() == 0) {
			Log.v(TAG, "No pending list, stop the service");
			stopSelf();
		} else {
			PendingRequest pendingRequest = pendingList.get(0);

			switch (pendingRequest.type) {
			case SEND_HALO:
				sendHaloFromPendingRequest(pendingRequest);
				break;
			case SEND_RESPONSE:
				sendResponseFromPendingRequest(pendingRequest);
				break;
			case SEND_PROFILE:
				sendProfile(pendingRequest);
				break;
			case SEND_PRIVACY:
				sendPrivacy(pendingRequest);
				break;
			case SEND_PROFILE_PIC:
				sendProfilePic(pendingRequest);
				break;
			case SEND_SOUND_ALERT_TIME:
				sendSoundAlert(pendingRequest);
				break;
			case SEND_HALO_RANDOM:
				sendHaloRandomFromPendingRequest(pendingRequest);
				break;
			case SEND_HALO_TO_USERID:
				sendHaloToUserId(pendingRequest);
				break;

			case POINT_PURCHASE:
				sendPointPurchase(pendingRequest);
				break;

			case SEND_MESSAGE:
				sendMessageToFriend(pendingRequest);
				break;

			case DOWNLOAD_PICTURE_MESSAGE:
				downloadPictireMessage(pendingRequest);
				break;

			case DOWNLOAD_PICTURE_MESSAGE_THUMBNAIL:
				downloadPictireMessageThumbnail(pendingRequest);
				break;
			case UPLOAD_CONTENT:
				uploadContent(pendingRequest);
				break;
			case SEND_ORIGINAL_PIC:
				sendOriginalPic(pendingRequest);
				break;
				
			case SEND_COVER_PHOTO:
				sendCoverPhoto(pendingRequest);
				break;
			case LIKE_HALO:
				likeHalo(pendingRequest);
				break;
			case HALO_VOTE_COUNT:
				haloVoteCount(pendingRequest);
				break;
			case DOWNLOAD_HALO_IMAGE:
				downloadHaloImage(pendingRequest);
				break;
			}
		}
	}

	/**
	 * The first params field is the halo id. If the received image file already exists, the entry
	 * is dropped at once and the queue moves on. Otherwise the download starts on the thread pool
	 * with -1 as its request id, and the real id is announced in RequestStartedFromPendingQueue.
	 * If no halo row is found, nothing happens and the entry stays queued.
	 */
	private void downloadHaloImage(PendingRequest pendingRequest) {
		String completeString = pendingRequest.requestParams;
		datapart dp = new datapart();
		String[] splitParams = dp.split(completeString, "$");
		// The params must begin with a numeric halo id; parseInt is outside the try block, so
		// other text throws out of this method.
		int haloId = Integer.parseInt(splitParams[0]);
		Halo halo=DatabaseManager.getInstance(this).getHalo(haloId);
		if(halo!=null){
			try {
				String destImageUri = GHUtils.getInstance().getRecievedHaloImageUri(halo.getHaloImage()).getPath();
				File file = new File(destImageUri);
				if (!file.exists()) {
					String sourceImageUri =BrasaRio.getInstance().getHaloImageUri(
							halo.getHaloImage());
					new DownloadFromServer(sourceImageUri, destImageUri,halo.getCId(),haloId, -1, this).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					EventBus.getDefault().post(
							new RequestStartedFromPendingQueue(pendingRequest.requestId, PENDING_REQUEST_TYPE.DOWNLOAD_HALO_IMAGE));
				} else {
					deletePendingRequest(pendingRequest.requestId);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}

	/**
	 * The first field is the photo id. A non-numeric id drops the entry. A successful call leaves
	 * it queued until some completion event removes it.
	 */
	private void deletePhoto(PendingRequest pendingRequest) {

		String completeString = pendingRequest.requestParams;
		datapart datapart = new datapart();
		String[] splitParams = datapart.split(completeString, "$");
		try {

			int photoid = Integer.parseInt(splitParams[0]);

			BrasaRio.getInstance().deletePhoto(photoid);

		} catch (NumberFormatException e) {
			e.printStackTrace();
			deletePendingRequest(pendingRequest.requestId);

		}

	}

	/**
	 * The first field is passed on unparsed as the halo id list, together with the request id, so
	 * the result can be matched back to this entry.
	 */
	private void haloVoteCount(PendingRequest pendingRequest) {

		String completeString = pendingRequest.requestParams;
		datapart datapart = new datapart();
		String haloids = datapart.split(completeString, "$")[0];
		BrasaRio.getInstance()
				.getHaloVoteCount(haloids, pendingRequest.requestId, this);

	}

	/**
	 * Expects four fields: action, cId, haloid and userid. For example, a params string whose last
	 * three fields are 3$17$42 gives cId 3, haloid 17 and userid 42.
	 */
	private void likeHalo(PendingRequest pendingRequest) {
		String completeString = pendingRequest.requestParams;
		datapart datapart = new datapart();
		String[] splitParams = datapart.split(completeString, "$");
		String action = splitParams[0];
		int cId = Integer.parseInt(splitParams[1]);
		int haloid = Integer.parseInt(splitParams[2]);
		int userid = Integer.parseInt(splitParams[3]);

		BrasaRio.getInstance().voteHalo(action, cId, haloid, userid,
				pendingRequest.requestId, this);

	}

	/**
	 * Records cId against this request id in the pending uploads table before binding, so
	 * UploadService finds the work when servicePendingUpload runs. BIND_AUTO_CREATE starts
	 * UploadService if it is not already running.
	 */
	private void uploadContent(PendingRequest pendingRequest) {

		String completeString = pendingRequest.requestParams;
		datapart datapart = new datapart();
		String[] splitParams = datapart.split(completeString, "$");
		int cId = Integer.parseInt(splitParams[0]);
		DatabaseManager.getInstance(this).addToPendingUploads(cId,
				pendingRequest.requestId);
		ServiceConnection mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {

				// The cast holds only if UploadService's onBind returns its LocalBinder.
				UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
				UploadService uploadService = binder.getService();
				uploadService.servicePendingUpload();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};

		Intent intent = new Intent(this, UploadService.class);
		this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Looks up the message by the cId in the first field and derives both paths from
	 * message.content. An existing thumbnail drops the entry. Otherwise the download carries the
	 * real request id, so the DownloadFromServerResult handler can remove the entry when the
	 * result is non-zero. A missing message leaves the entry queued.
	 */
	private void downloadPictireMessageThumbnail(PendingRequest pendingRequest) {
		String completeString = pendingRequest.requestParams;
		datapart dp = new datapart();
		String[] splitParams = dp.split(completeString, "$");
		int cId = Integer.parseInt(splitParams[0]);
		MessageTable message = DatabaseManager.getInstance(this)
				.getMessageFromCId(cId);
		if (message != null) {
			try {
				String destImageUri = GHUtils.getInstance()
						.getRecievedImageThumbnailUri(message.content)
						.getPath();

				File file = new File(destImageUri);
				if (!file.exists()) {
					String sourceImageUri = BrasaRio
							.getInstance()
							.getImageUriForRecievedImagesThumbnails(
									message.content);
					new DownloadFromServer(sourceImageUri,
							destImageUri, cId,cId, pendingRequest.requestId,this)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[0]);

				} else {
					deletePendingRequest(pendingRequest.requestId);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same flow as the thumbnail download, but for the full image, and it also posts
	 * RequestStartedFromPendingQueue with -1 as the id.
	 */
	private void downloadPictireMessage(PendingRequest pendingRequest) {
		String completeString = pendingRequest.requestParams;
		datapart dp = new datapart();
		String[] splitParams = dp.split(completeString, "$");
		int cId = Integer.parseInt(splitParams[0]);
		MessageTable message = DatabaseManager.getInstance(this)
				.getMessageFromCId(cId);
		if (message != null) {
			try {
				String destImageUri = GHUtils.getInstance()
						.getRecievedImageUri(message.content).getPath();

				File file = new File(destImageUri);
				if (!file.exists()) {
					String sourceImageUri = BrasaRio.getInstance()
							.getImageUriForRecievedImages(
									message.content);
					new DownloadFromServer(sourceImageUri,
							destImageUri, cId,cId, pendingRequest.requestId,this)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new Void[0]);
					EventBus.getDefault().post(
							new RequestStartedFromPendingQueue(-1,
									PENDING_REQUEST_TYPE.DOWNLOAD_PICTURE_MESSAGE));
				} else {
					deletePendingRequest(pendingRequest.requestId);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A message row that no longer exists has nothing to send, so its entry is dropped, which also
	 * moves the queue on. Otherwise every send argument comes from the stored row, including the
	 * conversation id through conversationTable, and only the cId comes from params.
	 */
	public void sendMessageToFriend(PendingRequest pendingRequet) {
		String completeString = pendingRequet.requestParams;
		datapart dp = new datapart();
		String[] splitParams = dp.split(completeString, "$");
		int cId = Integer.parseInt(splitParams[0]);
		MessageTable message = DatabaseManager.getInstance(this)
				.getMessageFromCId(cId);
		if (message == null) {
			deletePendingRequest(pendingRequet.requestId);
			return;
		}
		BrasaRio.getInstance().sendMessageForConversation(message.rootid,
				message.content, message.toUserId, message.cId,
				pendingRequet.requestId, message.messageType, message.source,
				this, message.conversationTable.conversationid);

	}

	/**
	 * The first field is the receipt data. Product and device keys and the endpoint come from
	 * string resources.
	 */
	public void sendPointPurchase(PendingRequest pendingRequest) {

		Log.v(TAG, "sendPointPurchase");
		String requestParam = pendingRequest.requestParams;
		datapart dp = new datapart();
		String[] splitParams = dp.split(requestParam, "$");
		String receiptData = splitParams[0];

		Resources res = this.getResources();

		String url = res.getString(R.string.points_u);
		String[] keys = { res.getString(R.string.productid_p),
				res.getString(R.string.devicetype_p) };
		BrasaRio.getInstance().updatePurchase(receiptData, keys, url,
				new BrasaRio.OnResponseCallback() {
					@Override
					public void done(JSONObject response,
							BrasaRioException exception) {
						Log.d(TAG, "response: " + response + " exception: "
								+ exception);
						if (exception == null) {
							try {
								// A missing "pointsUpdated" key throws JSONException; that case, a
								// false value and a non-null exception all keep the entry and fall
								// through to re-run the queue.
								if (response.getBoolean("pointsUpdated")) {

									// If server reported that the
									// points where updated
									// successfully, we update local
									// data.
									int totalPoints = response.getInt("totalPoints");
									ProfilePreferences profilePreferences = ProfilePreferences
											.getInstance(getApplicationContext());
									profilePreferences.setPoints(totalPoints);

									// If the points are updated, we no
									// longer need to keep this pending
									// request
									deletePendingRequest(pendingRequest.requestId);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// If the server didn't succeed in updating the
						// points, we just complete the rest of the
						// pending requests.
						completePendingRequest();
					}
				});
	}

	/**
	 * Expects five fields: message, fromAddress, userid, cHaloId and name. Any failure while
	 * parsing or sending, such as too few fields or a non-numeric id, drops the entry instead of
	 * retrying it.
	 */
	public void sendHaloToUserId(PendingRequest pendingRequest) {
		try {
			String requestParam = pendingRequest.requestParams;
			datapart dp = new datapart();
			String[] splitParams = dp.split(requestParam, "$");
			String message = splitParams[0];
			String fromAddress;
			// A null second field is sent as the literal text "null".
			if (splitParams[1] != null)
				fromAddress = splitParams[1];
			else
				fromAddress = "null";
			int userid = Integer.parseInt(splitParams[2]);
			int cHaloId = Integer.parseInt(splitParams[3]);
			String name = splitParams[4];

			Resources res = this.getResources();

			String url = res.getString(R.string.sendHaloToUser_u);
			String[] keys = { res.getString(R.string.message_p),
					res.getString(R.string.address_p),
					res.getString(R.string.userid_p)
			};
			BrasaRio.getInstance().SendHaloToUserId(message, fromAddress,
					userid, cHaloId, pendingRequest.requestId, keys, url, name,
					this);
		} catch (Exception e) {
			e.printStackTrace();
			deletePendingRequest(pendingRequest.requestId);
		}

	}

	/**
	 * Expects ten fields: message, count, fromAddress, latitude, longitude, radius, cHaloId,
	 * attributes, haloType and haloImage. For example, "hi$1$addr$12.5$-3.0$500$9$null$P$img.jpg"
	 * gives count 1, radius 500, cHaloId 9, null attributes and type 'P', so it takes the
	 * image-upload path. Any exception, including charAt on an empty type field, drops the entry.
	 */
	public void sendHaloFromPendingRequest(PendingRequest pendingRequest) {
		try {
			Log.v(TAG, "sendHaloFromPendingRequest");
			String requestParam = pendingRequest.requestParams;
			datapart dp = new datapart();
			String[] splitParams = dp.split(requestParam, "$");
			final String message = splitParams[0];
			final int count = Integer.parseInt(splitParams[1]);
			final String fromAddress = splitParams[2];
			final double latitude = Double.parseDouble(splitParams[3]);
			final double longitude = Double.parseDouble(splitParams[4]);
			final int radius = Integer.parseInt((splitParams[5]));
			final int cHaloId = Integer.parseInt(splitParams[6]);
			String attributes = splitParams[7];
			final char haloType = splitParams[8].charAt(0);
			final String haloImage = splitParams[9];

			// Attributes stored as the text "null" (in any case) are sent as a real null.
			if (attributes == null
					|| attributes.equalsIgnoreCase("null")) {
				attributes = null;
			}

			Resources res = this.getResources();

			final String url = res.getString(R.string.sendHalo_u);
			final String[] keys = { res.getString(R.string.message_p),
					res.getString(R.string.address_p),
					res.getString(R.string.count_p),
					res.getString(R.string.latitude_p),
					res.getString(R.string.longitude_p),
					res.getString(R.string.radius_p),
					res.getString(R.string.attributes)
			};
			
			// attributes is reassigned above, so it cannot be captured by the anonymous
			// connection; this final copy carries the same value into it.
			final String finalAttributes = attributes;
			
			// Type 'P' halos carry an image, so they go through UploadService. Every other type
			// goes straight to BrasaRio.SendHalo without haloImage.
			if (haloType == 'P') {

				ServiceConnection mConnection = new ServiceConnection() {
					
					@Override
					public void onServiceConnected(ComponentName className,
							IBinder service) {
						UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
						UploadService uploadService = binder.getService();
						uploadService.uploadHaloImage(message, count, fromAddress, latitude, longitude, radius, cHaloId, pendingRequest.requestId, finalAttributes,'P', haloImage, keys, url);
					}
					
					@Override
					public void onServiceDisconnected(ComponentName name) {
						
					}
				};
				Intent intent = new Intent(this, UploadService.class);
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			} else {
				
			
			BrasaRio.getInstance().SendHalo(
					message, 
					count, 
					fromAddress,
					latitude, 
					longitude, 
					radius, 
					cHaloId, 
					pendingRequest.requestId, 
					attributes,
					keys, 
					url, 
					this.getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			deletePendingRequest(pendingRequest.requestId);
		}
	}

	/**
	 * Expects eight fields: message, count, quota, fromAddress, latitude, longitude, radius and
	 * cHaloId. Unlike the other halo senders there is no catch here, so a parse error propagates
	 * to the caller and the entry stays queued.
	 */
	public void sendHaloRandomFromPendingRequest(PendingRequest pendingRequest) {
		Log.v(TAG, "sendHaloFromPendingRequest");
		String requestParam = pendingRequest.requestParams;
		datapart dp = new datapart();
		String[] splitParams = dp.split(requestParam, "$");
		String message = splitParams[0];
		int count = Integer.parseInt(splitParams[1]);
		int quota = Integer.parseInt(splitParams[2]);
		String fromAddress = splitParams[3];
		double latitude = Double.parseDouble(splitParams[4]);
		double longitude = Double.parseDouble(splitParams[5]);
		int radius = Integer.parseInt((splitParams[6]));
		int cHaloId = Integer.parseInt(splitParams[7]);

		Resources res = this.getResources();

		String url = res.getString(R.string.sendHaloToRandom_u);
		String[] keys = { res.getString(R.string.message_p),
				res.getString(R.string.address_p),
				res.getString(R.string.count_p),
				res.getString(R.string.latitude_p),
				res.getString(R.string.longitude_p),
				res.getString(R.string.radius_p),
				res.getString(R.string.quota_p)
		};
		BrasaRio.getInstance().SendHaloToRandom(message, count, quota,
				fromAddress, latitude, longitude, radius, cHaloId,
				pendingRequest.requestId, keys, url, this);

	}

	/**
	 * Expects five fields: type, haloId, userid, message and cId. Only the first character of type
	 * is used as the message type.
	 */
	public void sendResponseFromPendingRequest(PendingRequest pendingRequest) {
		Log.v(TAG, "sendResponseFromPendingRequest");
		String requestParam = pendingRequest.requestParams;
		datapart dp = new datapart();
		String[] splitParams = dp.split(requestParam, "$");
		String type = splitParams[0];
		int haloId = Integer.parseInt(splitParams[1]);
		int userid = Integer.parseInt(splitParams[2]);
		String message = splitParams[3];
		int cId = Integer.parseInt(splitParams[4]);

		Resources res = this.getResources();

		String url = res.getString(R.string.sendMessage_u);
		String[] keys = { res.getString(R.string.type_p),
				res.getString(R.string.haloid_p),
				res.getString(R.string.userid_p),
				res.getString(R.string.message_p)
		};
		// A response is a chat message of conversation type 'N' on the halo, as MessagesView
		// sends it; its MessageSent removes this entry and runs the next one.
		BrasaRio.getInstance().sendMessageForConversation(haloId, message, userid, cId,
				pendingRequest.requestId, type.charAt(0), 'N', this, -1);
	}

	/**
	 * The profile is read from preferences when the entry is sent, not stored in params, so the
	 * latest saved values go out. The request id ties the ProfileSent result back to this entry.
	 */
	public void sendProfile(PendingRequest pendingRequest) {

		Log.v(TAG, "sendProfile");
		UserProfile profile = ProfilePreferences.getInstance(getApplicationContext()).GetUserProfile();

		BrasaRio.getInstance().SetUserProfile(profile, pendingRequest.requestId, this);

	}

	/**
	 * Like sendProfile, this sends the privacy settings as they are at send time.
	 */
	public void sendPrivacy(PendingRequest pendingRequest) {
		Log.v(TAG, "sendPrivacy");
		UserPrivacy privacy = ProfilePreferences.getInstance(getApplicationContext()).GetUserPrivacy();

		BrasaRio.getInstance().SetUserPrivacy(privacy, pendingRequest.requestId, this);

	}

	/**
	 * Here requestParams is the image name itself, with no '$' split. Decoding as RGB_565 uses two
	 * bytes per pixel instead of four. The bitmap is re-encoded as JPEG at quality 100 and
	 * recycled before upload so its pixel memory is released early. If decoding yields null,
	 * nothing is uploaded and the entry stays queued.
	 */
	public void sendProfilePic(PendingRequest pendingRequest) {
		Log.v(TAG, "send Profile pic");

		try {
			String imagename = pendingRequest.requestParams;
			File profilepIcfile = GHUtils.getInstance().getProfileFile(imagename);
			FileInputStream fin;

			fin = new FileInputStream(profilepIcfile);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap image_pic = BitmapFactory.decodeStream(fin, null, options);

			if (image_pic != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				image_pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				if (image_pic != null && !image_pic.isRecycled()) {
					image_pic.recycle();
				}
				uploadImage(baos.toByteArray(), pendingRequest.requestId,
						imagename,
						"profilePicThumbnail");

			}
		} catch (FileNotFoundException e) {

			// A missing file has nothing to upload: the entry is dropped.
			e.printStackTrace();
			deletePendingRequest(pendingRequest.requestId);
		}

	}

	/**
	 * Same decode, re-encode and upload flow as sendProfilePic, but it reads the cover photo file
	 * and tags the upload "coverphoto".
	 */
	public void sendCoverPhoto(PendingRequest pendingRequest) {
		Log.v(TAG, "send Profile pic");

		try {
			String imagename = pendingRequest.requestParams;
			File coverPhotofile = GHUtils.getInstance().getCoverPhotoFile(imagename);
			FileInputStream fin;

			fin = new FileInputStream(coverPhotofile);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap image_pic = BitmapFactory.decodeStream(fin, null, options);

			if (image_pic != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				image_pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				if (image_pic != null && !image_pic.isRecycled()) {
					image_pic.recycle();
				}
				uploadImage(baos.toByteArray(), pendingRequest.requestId,
						imagename,
						"coverphoto");

			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			deletePendingRequest(pendingRequest.requestId);
		}

	}
	
	/**
	 * Same flow again, using the original file and the "profilePicOriginal" tag.
	 */
	public void sendOriginalPic(PendingRequest pendingRequest){
		Log.v(TAG, "send Profile pic");

		try {
			String imagename = pendingRequest.requestParams;
			File profilepIcfile = GHUtils.getInstance().getOriginalFile(imagename);
			FileInputStream fin;

			fin = new FileInputStream(profilepIcfile);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap image_pic = BitmapFactory.decodeStream(fin, null, options);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (image_pic != null) {

				image_pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				if (image_pic != null && !image_pic.isRecycled()) {
					image_pic.recycle();
				}
				uploadImage(baos.toByteArray(), pendingRequest.requestId,
						imagename,
						"profilePicOriginal");

			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			deletePendingRequest(pendingRequest.requestId);
		}
	}
	
	
	/**
	 * Passes this service as the context together with the request id, so the upload result can be
	 * matched to its queue entry.
	 */
	private void uploadImage(byte[] data, int requestId, String imagename,
			String whichImage) {
		BrasaRio.getInstance().UploadPhoto(data, requestId, this, imagename,
				whichImage);
	}

	/**
	 * The min and max alert times are read from settings when the entry is sent, not from params.
	 */
	public void sendSoundAlert(PendingRequest pendingRequest) {
		Log.v(TAG, "sendSoundAlert");
		SettingsPreferences settingPreferences = new SettingsPreferences(
				getApplicationContext());
		int minTime = settingPreferences.getSoundAlertMinTime();
		int maxTime = settingPreferences.getSoundAlertMaxTime();

		BrasaRio.getInstance().updateSoundAlertTime(minTime, maxTime,
				pendingRequest.requestId, this);

	}

	/**
	 * Uses the greenrobot EventBus naming convention, so this runs on the main thread. Removing
	 * the entry also sends the next one.
	 */
	public void onEventMainThread(HaloSent event) {
		Log.v(TAG, "onEventMainThread HaloSent");

		int requestId = event.requestId;

		deletePendingRequest(requestId);
	}

	public void onEventMainThread(ResponseSent event) {
		Log.v(TAG, "onEventMainThread HaloSent");

		int requestId = event.requestId;

		deletePendingRequest(requestId);
	}

	public void onEventMainThread(ProfileSent event) {
		Log.v(TAG, "onEventMainThread ProfileSent");

		int requestId = event.requestId;

		deletePendingRequest(requestId);
	}

	public void onEventMainThread(PrivacySent event) {
		Log.v(TAG, "onEventMainThread PrivacySent");

		int requestId = event.requestId;

		deletePendingRequest(requestId);
	}

	public void onEventMainThread(ProfilePicUpdated event) {
		Log.v(TAG, "onEventMainThread ProfilePicUpdated");

		int requestId = event.requestId;

		deletePendingRequest(requestId);
	}

	public void onEventMainThread(SoundAlertTimeSent event) {
		Log.v(TAG, "onEventMainThread SoundAlertTimeSent");

		int requestId = event.requestId;

		deletePendingRequest(requestId);
	}

	/**
	 * Does not stop anything directly: it restarts the queue from its head, and the service stops
	 * only when that finds no entries.
	 */
	public void onEventMainThread(StopRequestService event) {
		Log.v(TAG, "onEventMainThread StopRequestService");

		completePendingRequest();
	}

	/**
	 * This event names its id field requestid, unlike the others.
	 */
	public void onEventMainThread(MessageSent event) {
		Log.v(TAG, "onEventMainThread StopRequestService");

		deletePendingRequest(event.requestid);
	}

	/**
	 * A result of 0 keeps the entry; any other value removes it and advances the queue.
	 */
	public void onEventMainThread(DownloadFromServerResult event) {
		if (event.getDownloadResult() != 0) {
			deletePendingRequest(event.getRequestId());
		}
	}

	/**
	 * Lets other components drop a queued entry by id through the bus, which also advances the
	 * queue.
	 */
	public void onEventMainThread(DeletePendingRequest event) {
		deletePendingRequest(event.requestId);
	}

	/**
	 * -1 marks work that has no queue entry, and is skipped with no delete and no advance.
	 * Otherwise the row is removed and the next head is sent. For example, with queue [4, 9],
	 * ProfileSent(4) deletes 4 and sends 9; once 9 is removed, the queue is empty and the service
	 * stops.
	 */
	public void deletePendingRequest(int requestId) {
		Log.v(TAG, "deletePendingRequest");

		// Delete the pending request also from the Database

		if (requestId != -1) {
			DatabaseManager.getInstance(this).deletePendingRequest(requestId);

			completePendingRequest();
		}

	}
}
