package com.brasario.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.android.gcm.GCMRegistrar;
import com.brasario.main.entity.Circle;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.CoverPhotoUpdated;
import com.brasario.main.event.DeletePendingRequest;
import com.brasario.main.event.InitSync;
import com.brasario.main.event.MessageSent;
import com.brasario.main.event.ProfilePicUpdated;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.view.GHAlert;
import com.loopj.android.http.BinaryHttpResponseHandler;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps the http requests for each API calls
 *
 */
public class BrasaRio {

	private static final String TAG = "GH: " + BrasaRio.class.getSimpleName();
	private BrasaRioUser currentUser;

	/**
	 * Callers get either a result with a null exception, or a null result (0 for ids) with an
	 * exception. Some replies produce no call at all.
	 */
	public interface OnResponseCallback {
		void done(JSONObject obj, BrasaRioException e);
	}

	public interface OnProfileCallback {
		void done(UserProfile profile, BrasaRioException e);
	}

	public interface OnImageCallback {
		void done(Bitmap image, BrasaRioException e);
	}

	public interface OnCreatedCallback {
		void done(int id, BrasaRioException e);
	}

	public interface OnContactsCallback {
		void done(List<Contact> list, BrasaRioException e);
	}

	public interface OnCirclesCallback {
		void done(List<Circle> list, BrasaRioException e);
	}

	/**
	 * Marks the messages of a conversation as read on the server
	 * 
	 * @param conversationid
	 *            conversation ID
	 * @param second_user_id
	 *            ID of the other user in the conversation
	 */
	public void MarkMessagesAsRead(int conversationid, int second_user_id) {
		// Fire-and-forget: there is no callback, and failures are not handled.
		RequestParams params = new RequestParams();
		params.put("conversationid", String.valueOf(conversationid));
		params.put("seconduserid", String.valueOf(second_user_id));

		BrasaRioRestClient.getInstance().put("updateMessageReadStatus", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							// Authorization errors end handling silently before "updated" is read.
							if (isAuthorizationError(response))
								return;

							if (response.getBoolean("updated")) {
								Log.v(TAG, "Responses under Friend "
										+ conversationid + " marked as read");
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}
				});
	}

	public void sendMessageForConversation(final int rootid, final String message,
			final int userid, final int cId, final int requestId,
			final char type, final char isgroup, final Context context ,final int conversationid) {
		RequestParams params = new RequestParams();
		params.put("rootid", String.valueOf(rootid));
		params.put("message", message);
		params.put("userid", String.valueOf(userid));		
		params.put("type", "" + type);
		params.put("conversationid", String.valueOf(conversationid));
		params.put("conversationType", String.valueOf(isgroup));

		BrasaRioRestClient.getInstance().post("message", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							Log.d("GH:" + TAG,
									"HTTP response received, Success");
							if (isAuthorizationError(response))
								return;

							if (response.getBoolean("message_sent")) {
								int messageid = response.getInt("messageid");
								int conversationids = response.getInt("conversationid");
								// A conversationid of -1 means the conversation has no server id
								// yet. The id returned by the server is stored against the other
								// user before the sent message is recorded under it.
								if(conversationid == -1){
								DatabaseManager.getInstance(context).updateConversationTableForId(userid, conversationids);;
								}
								Date createdAt = DateHelper
										.parseISO8601(response
												.getString("createdat"));
								// The sent message is keyed by the server's conversation id, not
								// the argument, so a new conversation gets the id it was just
								// given.
								DatabaseManager.getInstance(context)
										.updateForSentMessage(true, rootid,
												userid, createdAt, messageid,
												cId,conversationids);

								MessageSent event = new MessageSent();
								event.createdAt = createdAt;
								event.messageId = messageid;
								event.cId = cId;
								event.requestid = requestId;
								EventBus.getDefault().post(event);
								sendSyncIm(userid);
								// Both the recipient and the current user are synced so the new
								// message shows up on each side.
								sendSyncIm(currentUser.getUserId());
							}

						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						} catch (ParseException pexp) {
							pexp.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						Log.d("GH:" + TAG, "HTTP response received, Failed");
						// A requestId of -1 marks a first attempt rather than a replay of a queued
						// request. Only first attempts are queued, so a failed retry does not add
						// a second pending entry for the same cId.
						if (requestId == -1) {
							GHUtils.getInstance().addToPendingRequest(context,
									GHUtils.PENDING_REQUEST_TYPE.SEND_MESSAGE,
									cId);
						}
					}
				});
	}

	public void UploadContent(final int friendid, final String message, final int userid,
			final int cId, final int requestId, final char type,
			final Context context , final int conversationid) {
		RequestParams params = new RequestParams();
		params.put("content_name", message);
		try {
			// The stored image is decoded and re-encoded as JPEG at quality 100. If the file is
			// missing or unreadable, the method returns before any request is sent.
			FileInputStream fin = new FileInputStream(new File(GHUtils
					.getInstance().getSentImageUri(message).getPath()));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. A 1000x1000 image takes
			// about 2 MB instead of 4 MB, but it loses any alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap image_pic = BitmapFactory.decodeStream(fin, null, options);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image_pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			params.put("image",
					new ByteArrayInputStream(baos.toByteArray()), "image.jpg",
					"image/jpeg");

			fin.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// send http request
		BrasaRioRestClient.getInstance().put("upload_content", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							Log.d("GH:" + TAG,
									"HTTP response received, Image Upload Successful: "
											+ cId + ", " + message);
							// The reply is acted on only if this call removed the pending upload
							// row. If nothing was deleted, the upload was already handled, and a
							// replayed request is simply dismissed.
							if (DatabaseManager.getInstance(context)
									.deleteFromPendingUploads(cId) > 0) {
								// The authorization check runs only after the pending row has been
								// removed.
								if (isAuthorizationError(response))
									return;
								if (!response.isNull("error")
										&& response.getBoolean("error"))
									return;

								if (response.getBoolean("upload_successful")) {
									// The chat message announcing the picture is sent only once.
									// If the message is already marked sent, a replayed request is
									// just cleared. The text is the picture string, a space, then
									// the file name. The conversation type is always 'F'.
									if (!DatabaseManager
											.getInstance(context)
											.getMessageFromCId(cId).sent) {
										sendMessageForConversation(
												friendid,
												context.getResources()
														.getString(
																R.string.update_for_picture_message)
														+ " " + message, userid,
												cId, requestId, type, 'F',
												context,conversationid);
									} else if (requestId != -1) {
										EventBus.getDefault().post(
												new DeletePendingRequest(
														requestId));
									}
								}
							} else if (requestId != -1) {
								EventBus.getDefault().post(
										new DeletePendingRequest(requestId));
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						Log.d("GH:" + TAG,
								"HTTP response received, Image Upload Successful: "
										+ cId + ", " + message);
						// On a first attempt the pending upload row is swapped for a pending
						// request, so the retry goes through the request queue instead.
						if (requestId == -1) {
							// queue the upload as a pending request
							DatabaseManager.getInstance(context)
									.deleteFromPendingUploads(cId);
							GHUtils.getInstance()
									.addToPendingRequest(
											context,
											GHUtils.PENDING_REQUEST_TYPE.UPLOAD_CONTENT,
											cId);
						}
					}
				});
	}

	public void GetContactProfile(final int userId, final Context context,
			final OnProfileCallback callback) {
		// send http request
		RequestParams params = new RequestParams();
		params.put("userids", String.valueOf(userId));
		params.put("full", "true");
		// call server
		BrasaRioRestClient.getInstance().get("contact", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (isAuthorizationError(response))
								return;

							if (response.getBoolean("hasContactInfo")) {
								// Only the first entry of the contact array is used. When
								// hasContactInfo is false, the callback is never called.
								JSONObject jContact = response
										.getJSONArray("contact")
										.getJSONObject(0);
								UserProfile contactProfile = new UserProfile();
								contactProfile.setFirstName(jContact
										.getString("firstname"));
								contactProfile.setLastName(jContact
										.getString("lastname"));
								contactProfile.setImageHash(jContact
										.getString("imagehash"));

								// org.json's getString returns the text "null" for a JSON null.
								// These fields are compared with that string and replaced by empty
								// text.
								if (jContact.getString("bio").equals("null")) {
									contactProfile.setBio("");
								} else {
									contactProfile.setBio(jContact
											.getString("bio"));
								}

								if (jContact.getString("email").equals("null")) {
									contactProfile.setEmail("");
								} else {
									contactProfile.setEmail(jContact
											.getString("email"));
								}

								if (jContact.getString("phone").equals("null")) {
									contactProfile.setPhone("");
								} else {
									contactProfile.setPhone(jContact
											.getString("phone"));
								}

								contactProfile.setGender(
										jContact.getString("gender"),
										context.getString(R.string.male),
										context.getString(R.string.female));
								if (!jContact.getString("birthday").equals(
										"null")) {
									contactProfile.setBirthday(DateHelper
											.parseISO8601(jContact
													.getString("birthday")));
								}
								String attributes = jContact
										.getString("attributes");
								// Turns the comma list into one hashtag per line, for example
								// "music,travel" becomes "#music\n#travel". An empty value gives a
								// single "#".
								attributes = "#"
										+ attributes.replaceAll(",", "\n#");
								contactProfile.setInterests(attributes);
								contactProfile.setCoverPhoto(jContact
										.getString("coverphoto"));

								contactProfile.setTotalImages(jContact.getInt("totalphotos"));
								contactProfile.setTotalfriends(jContact.getInt("totalfriends"));

								// Only longitude is checked for "null". Latitude is read as a
								// double whenever longitude is present. When coordinates exist,
								// the profile passed to the callback has no location set here.
								if (!jContact.getString("longitude")
										.equalsIgnoreCase("null")) {
									// get city name from lat.long.
									reverseGeoCode(userId,
											jContact.getDouble("longitude"),
											jContact.getDouble("latitude"));
								} else {
									contactProfile.setLocation(context
											.getString(R.string.undisclosed));
								}
								callback.done(contactProfile, null);
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
							callback.done(null, new BrasaRioException(jexp
									.getMessage()));
						} catch (ParseException pexp) {
							Log.e(TAG, pexp.getMessage());
							callback.done(null, new BrasaRioException(pexp
									.getMessage()));
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.done(null, new BrasaRioException("Error: "
								+ throwable.getMessage()));
					}
				});
	}

	public void GetContacts(String userIds, final OnContactsCallback callback) {
		// send http request
		RequestParams params = new RequestParams();
		params.put("userids", userIds);
		params.put("full", "false");

		// call server
		BrasaRioRestClient.getInstance().get("contact", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (isAuthorizationError(response))
								return;

							// When hasContactInfo is false, no callback is made. Each name is
							// "firstname lastname" with a single space.
							if (response.getBoolean("hasContactInfo")) {
								List<Contact> contacts = new ArrayList<Contact>();
								JSONArray jContacts = response
										.getJSONArray("contact");
								for (int i = 0; i < jContacts.length(); i++) {
									JSONObject jContact = jContacts
											.getJSONObject(i);
									Contact contact = new Contact();
									contact.setUserId(jContact.getInt("userid"));
									contact.setName(jContact
											.getString("firstname") + " "
											+ jContact.getString("lastname"));
									contact.setImageHash(jContact
											.getString("imagehash"));
									contacts.add(contact);
								}

								callback.done(contacts, null);
							}
						} catch (JSONException jexp) {
							callback.done(null,
									new BrasaRioException(jexp.getMessage()));
							Log.e(TAG, jexp.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.done(null, new BrasaRioException("Error: "
								+ throwable.getMessage()));
					}
				});
	}

	public void UpdateDevice(String registrationId, String deviceid,
			final Context context) {
		RequestParams params = new RequestParams();
		// The token is left out when no registration id is given. deviceudid and devicetype are
		// always sent.
		if (registrationId != null)
			params.put("token", registrationId);

		params.put("deviceudid", deviceid);
		params.put("devicetype", "android");
		BrasaRioRestClient.getInstance().put("device", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response.getBoolean("updated")) {
								Log.v(TAG, "Registration Id Updated on server");
								if (currentUser != null) {
									GCMRegistrar.setRegisteredOnServer(context,
											true);
									// A device id of 0 means the server has not assigned one yet.
									// The first id received is stored and triggers the initial
									// sync. Nothing here happens while currentUser is null.
									if (currentUser.getDeviceId() == 0) {
										GHUtils.getInstance().updateDeviceId(
												response.getLong("deviceid"),
												context);
										EventBus.getDefault().post(
												new InitSync());
									}
								}
							}
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
						}
					}
				});
	}

	public void ForgotPassword(String email,
			final OnResponseCallback onResponseCallback) {
		RequestParams params = new RequestParams();
		params.put("email", email);
		BrasaRioRestClient.getInstance().get("resetPassword", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						onResponseCallback.done(response, null);
					}
				});
	}

	public void SendFeedback(String feedback,
			final OnResponseCallback onResponseCallback) {
		RequestParams params = new RequestParams();
		params.put("feedback", feedback);
		BrasaRioRestClient.getInstance().post("feedback", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						onResponseCallback.done(response, null);
					}
				});
	}

	public void CheckUpdatesAvailable(String version, final Context context) {
		RequestParams params = new RequestParams();
		params.put("version", version);
		params.put("devicetype", "android");
		BrasaRioRestClient.getInstance().get("updatesAvailable", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							// Only an available update that is also forced logs the user out. JSON
							// errors are ignored.
							if (response.getBoolean("available")
									&& response.getBoolean("force"))
								GHUtils.getInstance().logout(context,
										GHAlert.class);
						} catch (JSONException e) {
							return;
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						Log.v(TAG,
								"Check update failed. Error: "
										+ throwable.getMessage());
					}
				});
	}

	public void DeleteSentHalo(final int haloId, String[] keys, String url,
			final Context context) {
		RequestParams params = new RequestParams();
		// Only keys[0] is used as the parameter name.
		params.put(keys[0], String.valueOf(haloId));
		BrasaRioRestClient.getInstance().put(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (isAuthorizationError(response))
							return;
						else {
							// The halo and its responses are removed locally only after the server
							// answers without an authorization error.
							DatabaseManager.getInstance(context)
									.deleteHaloAndResponses(haloId);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
					}
				});
	}

	public void DeleteReceivedHalo(final int haloId, String[] keys, String url,
			final Context context) {
		RequestParams params = new RequestParams();
		params.put(keys[0], String.valueOf(haloId));
		BrasaRioRestClient.getInstance().put(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (isAuthorizationError(response))
							return;
					}

					@Override
					public void onFailure(Throwable throwable) {
					}
				});
	}

	public void UploadPhoto(byte[] data, final int requestId,
			final Context context, final String imagename, String whichImage) {
		RequestParams params = new RequestParams();

		params.put("image", new ByteArrayInputStream(data), "image.jpg",
				"image/jpeg");
		if (imagename != null)
			params.put("imagename", imagename);
		// whichImage is sent as a parameter name with the value "true". It also decides which
		// update event is posted.
		if (whichImage != null)
			params.put(whichImage, String.valueOf(true));

		BrasaRioRestClient.getInstance().put("profileImage", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.v(TAG, "response: " + response);
						try {
							if (isAuthorizationError(response))
								return;

							// The pending request is cleared on any reply without an authorization
							// error, even one that has no "path".
							if (requestId != -1)
								DatabaseManager.getInstance(context)
										.deletePendingRequest(requestId);
							if (response.has("path")) {

								if (requestId != -1)
									DatabaseManager
											.getInstance(context)
											.deletePendingRequest(
													requestId);
								// "profilePicThumbnail" and "coverphoto" are matched ignoring
								// case. Both store the returned path and post an event carrying
								// the requestId.
								if (whichImage
										.equalsIgnoreCase("profilePicThumbnail")) {
									String path = response.getString("path");

									DatabaseManager.getInstance(context).addUserImage(path);

									ProfilePicUpdated event = new ProfilePicUpdated();
									event.path = path;
									event.requestId = requestId;
									EventBus.getDefault().post(event);
								}
								if (whichImage.equalsIgnoreCase("coverphoto")) {
									String path = response.getString("path");

									DatabaseManager.getInstance(context).addUserImage(path);

									CoverPhotoUpdated event = new CoverPhotoUpdated();
									event.path = path;
									event.requestId = requestId;
									EventBus.getDefault().post(event);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error) {
					}
				});
	}

	public void GetUserThumbnail(String thumbnail,
			final OnImageCallback callback) {
		String[] allowedContentTypes = new String[] { "image/png",
												"image/jpeg" };
		BrasaRioRestClient.getInstance().getImage(
				"thumbnails/" + thumbnail,
				new BinaryHttpResponseHandler(allowedContentTypes) {
					@Override
					public void onSuccess(byte[] bytes) {
						// Convert raw bytes into Bitmap
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// RGB_565 halves bitmap memory compared with ARGB_8888, for example
						// 100x100 becomes 20,000 bytes instead of 40,000.
						opt.inDither = true;
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
								bytes.length, opt);
						callback.done(bitmap, null);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.done(null, new BrasaRioException("Error: "
								+ error.getMessage()));
					}
				});
	}

	public void GetUserFullImage(String imageHash,
			final OnImageCallback callback) {
		String[] allowedContentTypes = new String[] { "image/png",
												"image/jpeg" };
		BrasaRioRestClient.getInstance().getImage(
				"original_images/" + imageHash,
				new BinaryHttpResponseHandler(allowedContentTypes) {
					@Override
					public void onSuccess(byte[] bytes) {
						// A null body is reported as an error. Bytes that cannot be decoded give a
						// null bitmap with no error.
						if (bytes == null) {
							callback.done(null, new BrasaRioException(
									"Error: Null result"));
						} else {
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									bytes, 0, bytes.length);
							callback.done(bitmap, null);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						callback.done(null, new BrasaRioException("Error: "
								+ error.getMessage()));
					}
				});
	}

	public void CreateCircle(String circleName,
			final OnCreatedCallback callback) {
		RequestParams params = new RequestParams();
		params.put("circle_name", circleName);
		BrasaRioRestClient.getInstance().post("createCircle", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							// When circleCreated is false, no callback is made. On errors the id
							// passed is 0 together with an exception.
							if (response.getBoolean("circleCreated")) {
								Log.v(TAG, response.toString());
								int circleId = response.getInt("circleId");
								callback.done(circleId, null);
							}
						} catch (JSONException jexp) {
							BrasaRioException ex = new BrasaRioException(
									"Error: " + jexp.getMessage());
							callback.done(0, ex);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.done(0, new BrasaRioException("Error: "
								+ throwable.getMessage()));
					}
				});
	}

	public void AddUsersToCircle(int circleId, String userIds,
			final OnResponseCallback callback) {
		RequestParams params = new RequestParams();
		params.put("circleid", String.valueOf(circleId));
		// userIds is sent as-is, in whatever format the caller built.
		params.put("users", userIds);
		BrasaRioRestClient.getInstance().put("addUsersToCircle", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							Log.v(TAG, response.toString());
							if (response.getBoolean("usersAdded")) {
								callback.done(null, null);
							} else {
								callback.done(null, new BrasaRioException(
										"Unable to add users to circle"));
							}
						} catch (JSONException jexp) {
							BrasaRioException ex = new BrasaRioException(
									"Error: " + jexp.getMessage());
							callback.done(null, ex);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.done(null, new BrasaRioException("Error: "
								+ throwable.getMessage()));
					}
				});
	}

	public void GetCircles(final OnCirclesCallback callback) {
		BrasaRioRestClient.getInstance().get("getCircles", null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {

							// When hasCircles is false, no callback is made, so callers waiting
							// for a result get nothing.
							if (response.getBoolean("hasCircles")) {
								List<Circle> circles = new ArrayList<Circle>();
								JSONArray jCircles = response
										.getJSONArray("circles");
								for (int i = 0; i < jCircles.length(); i++) {
									JSONObject jContact = jCircles
											.getJSONObject(i);
									Circle circle = new Circle();
									circle.setCircleId(jContact
											.getInt("circleid"));
									circle.setCircleName(jContact
											.getString("circlename"));
									circles.add(circle);
								}

								callback.done(circles, null);
							}
						} catch (JSONException jexp) {
							callback.done(null,
									new BrasaRioException(jexp.getMessage()));
							Log.e(TAG, jexp.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.done(null, new BrasaRioException("Error: "
								+ throwable.getMessage()));
					}
				});
	}
}
