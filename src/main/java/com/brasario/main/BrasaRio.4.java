package com.brasario.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.entity.Halo;
import com.brasario.main.event.HaloPage;
import com.brasario.main.event.HaloSent;
import com.brasario.main.event.HistoryPageUpdated;
import com.brasario.main.event.NewNotification;
import com.brasario.main.event.StopRequestService;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.NotificationTable;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrasaRio {
	private static final String TAG = "GH: " + BrasaRio.class.getSimpleName();

	/**
	 * Asks for the first count like users, starting at offset 0.
	 */
	public void getHaloLikeUsers(final Halo halo, int count, final Context context) {
		final int haloId = halo.getHaloId();
		final String contactNotificationData = "" + haloId;
		final RequestParams params = new RequestParams();
		params.put("haloid", String.valueOf(halo.getHaloId()));
		String startLimit = String.valueOf(0);
		params.put("offset", startLimit);
		final String endLimit = String.valueOf(count);
		params.put("limit", endLimit);
		BrasaRioRestClient.getInstance().get("haloLikeUsers", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onSuccess(JSONObject jResponse) {
						try {
							JSONArray likeUsers = jResponse
									.getJSONArray("likeUsers");
							// One try wraps the whole loop, so a malformed entry stops processing
							// of every entry after it. Entries already handled stay stored.
							try {
								for (int i = 0; i < likeUsers.length(); i++) {
									JSONObject likeUser = likeUsers
											.getJSONObject(i);
									ContactTable contactTable = getContactFromJSON(likeUser);
									// Blocked users and entries that yield no contact get no
									// contact row and no notification.
									if (contactTable != null && !GHUtils.getInstance().isUserBlocked(contactTable.userId, context)) {
										DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId, contactTable.name, contactTable.imageHash, false, false, contactTable.showimage, contactTable.gender, contactTable.friendscount);
										// The lookup key is the halo id as a string, the same
										// value stored in requestParams for new rows. That keeps
										// one HALO_LIKE row per halo and user, which is
										// reinitialized on repeat likes.
										NotificationTable nt = DatabaseManager.getInstance(context).getNotification(GHUtils.NOTIFICATION_TYPE.HALO_LIKE, String.valueOf(haloId), likeUser.getInt("userid"));
										
										if (nt == null) {
											NotificationTable notificationTable = new NotificationTable();
											notificationTable.contactTable = contactTable;
											notificationTable.createdAt = new Date();
											notificationTable.requestParams = contactNotificationData;
											notificationTable.type = GHUtils.NOTIFICATION_TYPE.HALO_LIKE;
											notificationTable.read = false;
											DatabaseManager.getInstance(context).addNotification(notificationTable);
										}
										else {
											DatabaseManager.getInstance(context).reinitializeNotification(nt.notificationId);
											EventBus.getDefault().post(new NewNotification());
										}
										// This runs once per stored like, not once per response.
										GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.GENERAL_NOTIFICATIONS,context);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	public void updateReceivedStatusForHalos(JSONObject halos) {
		String haloids = "";
		if (halos.has("received")) {
			try {
				JSONArray receivedHalos = halos.getJSONArray("received");
				for (int i = 0; i < receivedHalos.length(); i++) {
					JSONObject receivedHalo = receivedHalos.getJSONObject(i);
					int haloid = receivedHalo.getInt("haloid");
					// Builds a comma list, e.g. ids 4, 9, 12 give "4,9,12,", and the trailing
					// comma is cut below to give "4,9,12". If parsing fails midway, the ids
					// gathered so far are still reported.
					haloids = haloids + haloid + ",";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// An empty or missing array sends no request at all.
		if (haloids.length() > 0) {
			BrasaRio.getInstance().MarkHalosAsReceived(
					haloids.substring(0, haloids.length() - 1));
		}
	}

	public void updateReceivedStatusForMessages(JSONArray messages) {
		String messageids = "";
		try {

			// Only ids addressed to the current user are collected. A parse error keeps the ids
			// gathered before it, as for halos.
			for (int i = 0; i < messages.length(); i++) {
				int messageid = messages.getJSONObject(i).getInt("messageid");
				int toUserid = messages.getJSONObject(i).getInt("useridto");
				if (toUserid == BrasaRio.getInstance().getCurrentUser()
						.getUserId()) {
					messageids = messageids + messageid + ",";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (messageids.length() > 0) {
			BrasaRio.getInstance().MarkMessagesAsReceived(
					messageids.substring(0, messageids.length() - 1));
		}
	}

	public void updateReceivedStatusForResponses(JSONArray messages) {
		String messageids = "";
		try {

			for (int i = 0; i < messages.length(); i++) {
				int messageid = messages.getJSONObject(i).getInt("responseid");
				int toUserid = messages.getJSONObject(i).getInt("useridto");
				if (toUserid == BrasaRio.getInstance().getCurrentUser()
						.getUserId()) {
					messageids = messageids + messageid + ",";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (messageids.length() > 0) {
			BrasaRio.getInstance().MarkResponsesAsReceived(
					messageids.substring(0, messageids.length() - 1));
		}
	}

	/**
	 * Each section has its own try, so a malformed halos object does not stop messages or
	 * responses from being acknowledged.
	 */
	public void updateReceivedStatus(JSONObject jResponse) {
		try {// this is to mark received status of halos on server
			if (jResponse.has("halos")) {
				JSONObject halos = jResponse.getJSONObject("halos");
				updateReceivedStatusForHalos(halos);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {// this is to mark received status of messages on server
			if (jResponse.has("messages")) {
				JSONArray messages = jResponse.getJSONArray("messages");
				updateReceivedStatusForMessages(messages);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {// this is to mark received status of response on server
			if (jResponse.has("responses")) {
				JSONArray messages = jResponse.getJSONArray("responses");
				updateReceivedStatusForResponses(messages);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once; the acknowledgement request starts later, when the main looper runs the
	 * posted task.
	 */
	protected void ack(final String timestamp) {
		// Sends the sync acknowledgement from the main thread
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				updatelastSyncedAt(timestamp);
			}
		});
	}

	void updatelastSyncedAt(final String timestamp) {
		RequestParams params = new RequestParams();

		Log.v(TAG, "sync timestamp" + timestamp);
		params.put("lastSyncedAt", timestamp);
		BrasaRioRestClient.getInstance().post("ack", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
						Log.v(TAG, "sync ack failed");
					}

					@Override
					public void onSuccess(JSONObject jResponse) {
						Log.i(TAG, "sync jResponse" + jResponse);
					}
				});
	}
	
	/**
	 * An authorization error posts no event at all. A failure posts an event with only
	 * success=false, without userid or halos, so subscribers must check success first.
	 */
	public void getSentHaloPage(final int userid, int startLimit, int endLimit) {
		RequestParams params = new RequestParams();
		String startLimitStr = String.valueOf(startLimit);
		params.put("startLimit", startLimitStr);

		String endLimitStr = String.valueOf(endLimit);
		params.put("endLimit", endLimitStr);
		params.put("userid", String.valueOf(userid));

		String sent = String.valueOf(true);
		params.put("sent", sent);
		
		BrasaRioRestClient.getInstance().get("haloPage", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jResponse) {
						if (!isAuthorizationError(jResponse)) {
							HaloPage event = new HaloPage();
							event.halos = jResponse;
							event.success = true;
							event.userid = userid;
							EventBus.getDefault().post(event);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						Log.v(TAG, "onFailure: " + throwable.getMessage());

						HaloPage event = new HaloPage();
						event.success = false;
						EventBus.getDefault().post(event);
					}
				});
	}


	public void GetHaloHistoryPage(final int startLimit, final int endLimit,
			final Context context) {
		RequestParams params = new RequestParams();
		String startLimitStr = String.valueOf(startLimit);
		params.put("startLimit", startLimitStr);

		String endLimitStr = String.valueOf(endLimit);
		params.put("endLimit", endLimitStr);

		// If the package lookup fails, the request goes out without appConversion: appVersionCode
		// is simply omitted.
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			String versionCodeStr = String.valueOf(versionCode);
			params.put("appVersionCode", versionCodeStr);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			
		Log.v(TAG, "GetHaloHistoryPage" + params);
		BrasaRioRestClient.getInstance().get("haloHistoryPage", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jResponse) {
						if (!isAuthorizationError(jResponse)) {
							GHUtils.getInstance().AddHaloHistoryPage(jResponse,
									context, startLimit, endLimit);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						Log.v(TAG, "onFailure: " + throwable.getMessage());
						// Marking history as loaded on failure lets callers waiting on that flag
						// stop waiting. An authorization error sets neither the flag nor an event.
						ProfilePreferences.getInstance(context).setHistoryLoaded(true);
						HistoryPageUpdated event = new HistoryPageUpdated();
						event.success = false;
						EventBus.getDefault().post(event);
					}
				});
	}
	
	/**
	 * Needs keys with at least six entries, or seven when attributes is non-empty. Their order is
	 * message, fromAddress, count, latitude, longitude, radius, then attributes. A requestId of -1
	 * marks a fresh send; any other value is the id of a queued pending request being retried.
	 */
	public void SendHalo(final String message, final int count, final String fromAddress, final double latitude, final double longitude, final int radius, final int cId,
			final int requestId, final String attributes, final char haloType, final String haloImage, String[] keys, String url, final Context context) {
		Log.v(TAG, "message: " + message + " count: " + count
				+ " fromAddress: " + fromAddress + " latitude: " + latitude
				+ "longitude: " + longitude + " radius: " + radius + " cId: "
				+ cId);
		RequestParams params = new RequestParams();
		params.put(keys[0], message);
		params.put(keys[1], fromAddress);
		params.put(keys[2], String.valueOf(count));
		params.put(keys[3], String.valueOf(latitude));
		params.put(keys[4], String.valueOf(longitude));
		params.put(keys[5], String.valueOf(radius));
		if (attributes != null && attributes.length() > 0)
			params.put(keys[6], String.valueOf(attributes));
		params.put("haloType", String.valueOf(haloType));
		// Photo halos re-encode the stored image as a JPEG at quality 100. If the file cannot be
		// opened or read, the method returns before any request is made, and nothing is queued as
		// pending.
		if(haloType == 'P'){
			params.put("haloImage", haloImage);
			try {
				FileInputStream fin=new FileInputStream(new File(GHUtils.getInstance().getSentHaloImageUri(haloImage).getPath()));
				Bitmap image_pic;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
			    options.inInputShareable = true;
			    options.inPreferredConfig = Bitmap.Config.RGB_565;
			    image_pic = BitmapFactory.decodeStream(fin,null, options);
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
				image_pic.compress(Bitmap.CompressFormat.JPEG, 100, baos );	
				params.put("image", new ByteArrayInputStream(baos.toByteArray()), "image.jpg",
						"image/jpeg");
				fin.close();
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				return;
			} catch (IOException e2) {
				e2.printStackTrace();
				return;
			}
		}

		BrasaRioRestClient.getInstance().post(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (!isAuthorizationError(response)) {
							// The pending entry is deleted before the body is parsed, so a success
							// response that later fails to parse still clears it and posts no
							// HaloSent.
							if (requestId != -1)
								DatabaseManager.getInstance(context)
										.deletePendingRequest(requestId);

							try {
								if (response.getBoolean("sent")) {
									Log.v(TAG, response.toString());
									EasyTracker
											.getTracker()
											.sendEvent(
													"ui_action",
													"button_press",
													"IndividualHaloSent",
													new Long(0));
									int no_of_users = response.getInt("no_of_users");

									HaloSent event = new HaloSent();
									if (no_of_users > 0) {
										Date updatedAt = DateHelper.parseISO8601(response.getString("createdat"));
										int iHaloId = response.getInt("haloid");
										
										event.cId = cId;
										event.haloId = iHaloId;
										event.updatedAt = updatedAt;

										DatabaseManager.getInstance(context).updateHaloForSent(cId, iHaloId, updatedAt);
									}
									// This carries the requested count, while SendHaloToUserId
									// reports the server's no_of_users. The haloId, cId and
									// updatedAt fields are filled only when no_of_users is above
									// zero.
									event.numberOfUsers = count;
									event.requestId = requestId;
									EventBus.getDefault().post(event);
									if (attributes != null && attributes.length() != 0)
										attributes.length();
								}
							} catch (JSONException jexp) {

								jexp.printStackTrace();

								new BrasaRioException(jexp.getMessage());
							} catch (ParseException pexp) {
								pexp.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						// Only a fresh send is queued as pending, so a failing retry keeps its
						// existing entry instead of adding a duplicate. StopRequestService is
						// posted on every failure, retry or not.
						if (requestId == -1)
							GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_HALO, message, count, fromAddress, latitude, longitude, radius, cId, attributes, haloType, haloImage);
						
						StopRequestService event = new StopRequestService();
						EventBus.getDefault().post(event);
					}
				});

	}
	
	/**
	 * Text halos use type 'T' and carry no image.
	 */
	public void SendHalo(String message, int count, String fromAddress,
			double latitude, double longitude, int radius, final int cId,
			final int requestId, String attributes, String[] keys, String url, final Context context) {
		SendHalo(message, count, fromAddress, latitude, longitude, radius, cId, requestId, attributes, 'T', null, keys, url, context);
	}

	/**
	 * Needs keys with at least seven entries; keys[6] carries quota.
	 */
	public void SendHaloToRandom(final String message, final int count, final int quota,
			final String fromAddress, final double latitude, final double longitude, final int radius,
			final int cHaloId, final int requestId, String[] keys, String url, final Context context) {
		RequestParams params = new RequestParams();
		params.put(keys[0], message);
		params.put(keys[1], fromAddress);
		params.put(keys[2], String.valueOf(count));
		params.put(keys[3], String.valueOf(latitude));
		params.put(keys[4], String.valueOf(longitude));
		params.put(keys[5], String.valueOf(radius));
		params.put(keys[6], String.valueOf(quota));

		BrasaRioRestClient.getInstance().post(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (!isAuthorizationError(response)) {
							if (requestId != -1)
								DatabaseManager.getInstance(context)
										.deletePendingRequest(requestId);

							try {
								if (response.getBoolean("sent")) {
									Log.v(TAG, response.toString());
									// Fixed at 1, so a sent response always fills the event and
									// updates the local halo, and subscribers always see one user.
									int no_of_users = 1;

									HaloSent event = new HaloSent();
									if (no_of_users > 0) {
										Date updatedAt = DateHelper
												.parseISO8601(response
														.getString("createdat"));
										int iHaloId = response.getInt("haloid");
										
										event.cId = cHaloId;
										event.haloId = iHaloId;
										event.updatedAt = updatedAt;
										

										DatabaseManager
												.getInstance(context)
												.updateHaloForSent(cHaloId, iHaloId, updatedAt);
									}
									event.numberOfUsers = no_of_users;
									event.requestId = requestId;
									EventBus.getDefault().post(event);
								}

							} catch (JSONException jexp) {

								jexp.printStackTrace();

								new BrasaRioException(jexp.getMessage());
							} catch (ParseException pexp) {
								pexp.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						if (requestId == -1)
							GHUtils.getInstance().addToPendingRequest(
									context,
									GHUtils.PENDING_REQUEST_TYPE.SEND_HALO_RANDOM,
									message, count, quota, fromAddress,
									latitude, longitude, radius, cHaloId);

						StopRequestService event = new StopRequestService();
						EventBus.getDefault().post(event);
					}
				});

	}

	/**
	 * Needs keys with at least three entries: message, fromAddress, then the recipient id.
	 */
	public void SendHaloToUserId(final String message,
			String fromAddress, final int toUserId, final int cId,
			final int requestId, String[] keys, String url, final String name, final Context context) {
		
		RequestParams params = new RequestParams();
		params.put(keys[0], message);
		params.put(keys[1], fromAddress);
		params.put(keys[2], String.valueOf(toUserId));

		BrasaRioRestClient.getInstance().post(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (!isAuthorizationError(response)) {
							if (requestId != -1)
								DatabaseManager.getInstance(context)
										.deletePendingRequest(requestId);

							try {
								if (response.getBoolean("sent")) {
									Log.v(TAG, response.toString());
									int no_of_users = response.getInt("no_of_users");
									HaloSent event = new HaloSent();

									if (no_of_users > 0) {
										Date updatedAt = DateHelper.parseISO8601(response.getString("createdat"));
										int iHaloId = response.getInt("haloid");
										
										event.cId = cId;
										event.haloId = iHaloId;
										event.updatedAt = updatedAt;
										// The recipient name is set only here, and only when at
										// least one user received the halo.
										event.name = name;
										
										DatabaseManager.getInstance(context).updateHaloForSent(cId, iHaloId, updatedAt);
									}
									event.numberOfUsers = no_of_users;
									event.requestId = requestId;
									EventBus.getDefault().post(event);
								}
							} catch (JSONException jexp) {

								jexp.printStackTrace();

								new BrasaRioException(jexp.getMessage());
							} catch (ParseException pexp) {
								pexp.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						if (requestId == -1)
							GHUtils.getInstance().addToPendingRequest(
									context,
									GHUtils.PENDING_REQUEST_TYPE.SEND_HALO_TO_USERID,
									message,
									toUserId, cId, name);

						StopRequestService event = new StopRequestService();
						EventBus.getDefault().post(event);
					}
				});

	}

	/**
	 * The result is only logged, and a failure is not handled here.
	 */
	public void UsersUnderHalo(double latitude, double longitude, int count) {
		RequestParams params = new RequestParams();

		params.put("latitude", String.valueOf(latitude));
		params.put("longitude", String.valueOf(longitude));
		params.put("count", String.valueOf(count));

		BrasaRioRestClient.getInstance().get("userUnderHalo", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.v(TAG, response.toString());
					}
				});

	}

	/**
	 * The outcome is only logged, and a request failure is not retried or queued.
	 */
	public void MarkHaloAsRead(final int haloId) {
		RequestParams params = new RequestParams();

		params.put("haloid", String.valueOf(haloId));

		BrasaRioRestClient.getInstance().put("changeHaloReadStatus", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (!isAuthorizationError(response)) {
								boolean updated = response.getBoolean("updated");
								if (updated)
									Log.v(TAG, "Halo " + haloId
													+ " marked as read");
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}
				});

	}

	/**
	 * haloids must be a comma-separated id list without a trailing comma, as built by
	 * updateReceivedStatusForHalos.
	 */
	public void MarkHalosAsReceived(String haloids) {
		RequestParams params = new RequestParams();

		params.put("haloids", haloids);
		params.put("statustype", "received");
		BrasaRioRestClient.getInstance().put("haloStatus", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (!isAuthorizationError(response)) {
								boolean statusChanged = response
										.getBoolean("statusChanged");
								if (statusChanged)
									Log.i(TAG, "statusChanged true");
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}
				});

	}

	/**
	 * messageids uses the same comma-separated form as MarkHalosAsReceived.
	 */
	public void MarkMessagesAsReceived(String messageids) {
		RequestParams params = new RequestParams();

		params.put("messageids", messageids);
		params.put("statustype", "received");
		BrasaRioRestClient.getInstance().put("messageStatus", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (!isAuthorizationError(response)) {
								boolean statusChanged = response
										.getBoolean("statusChanged");
								if (statusChanged)
									Log.i(TAG, "statusChanged true");
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}
				});

	}

	/**
	 * The ids go out under "responseids", even though the parameter is named messageids.
	 */
	public void MarkResponsesAsReceived(String messageids) {
		RequestParams params = new RequestParams();

		params.put("responseids", messageids);
		params.put("statustype", "received");
		BrasaRioRestClient.getInstance().put("responseStatus", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (!isAuthorizationError(response)) {
								boolean statusChanged = response
										.getBoolean("statusChanged");
								if (statusChanged)
									Log.i(TAG, "statusChanged true");
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}
				});

	}

	public void MarkResponsesAsRead(final int haloId, final int second_user_id) {
		RequestParams params = new RequestParams();

		params.put("haloid", String.valueOf(haloId));
		params.put("seconduserid", String.valueOf(second_user_id));

		BrasaRioRestClient.getInstance().put("changeResponseReadStatus",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (!isAuthorizationError(response)) {
								boolean updated = response.getBoolean("updated");
								if (updated)
									Log.v(TAG, "Responses under Halo "
													+ haloId
													+ " marked as read");
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}
				});

	}
	
}
