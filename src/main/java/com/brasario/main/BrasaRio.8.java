package com.brasario.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.event.AuthorizationError;
import com.brasario.main.event.DeletePendingRequest;
import com.brasario.main.event.DownloadFromServerResult;
import com.brasario.main.event.EmailIdChanged;
import com.brasario.main.event.GetHaloVoteCountEvent;
import com.brasario.main.event.HaloLikeUsersEvent;
import com.brasario.main.event.HaloVoteEvent;
import com.brasario.main.event.NewPhotosEvent;
import com.brasario.main.event.PasswordChanged;
import com.brasario.main.event.PhotosUploaded;
import com.brasario.main.event.ReverseGeocodeResult;
import com.brasario.main.event.UserImageList;
import com.brasario.main.model.Attributes;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.RequestService;
import com.brasario.main.view.PopUp;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the app's REST calls. Every method returns at once; results arrive later in the response
 * handlers and are passed on through EventBus events or a callback, never as return values.
 */
public class BrasaRio {

	private static final String TAG = "GH: " + BrasaRio.class.getSimpleName();

	public interface OnResponseCallback {
		/**
		 * jObj is null whenever e is set.
		 */
		public void done(JSONObject jObj, BrasaRioException e);
	}

	public void updateProfileImage(String url, String profileImage) {
		RequestParams params = new RequestParams();
		params.put("profileImageHash", String.valueOf(profileImage));
		BrasaRioRestClient.getInstance().put(url, params,
				new JsonHttpResponseHandler() {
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

	public boolean isAuthorizationError(JSONObject response){
		try {
			// Returns true only when "error" is true and the message contains "Authorization
			// error". It also posts AuthorizationError, and callers then return without posting
			// their own event. Malformed JSON is logged and counts as false.
			if(response.has("error") && response.getBoolean("error") ) {
				if (response.getString("message").contains("Authorization error")){
					AuthorizationError event = new AuthorizationError();
					EventBus.getDefault().post(event);
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void FacebookAddInfo(final String id, final String token, final String[] attributes, final String url, final Context context) {

		String fbid = id;
		String accesstoken = token;
		RequestParams params = new RequestParams();
		// attributes must hold at least two entries: the parameter names for the id and for the
		// token.
		params.put(attributes[0], fbid);
		params.put(attributes[1], accesstoken);
		params.put("account", "fb");
		BrasaRioRestClient.getInstance().put(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response.has("updated") && response.getBoolean("updated")){

								EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addfbinfosuccess", (long) 0);
								String interests = "";
								if (response.has("attributesId")) {
									JSONArray attributesId = response.getJSONArray("attributesId");

									for (int a=0;a<attributesId.length();a++) {
										JSONObject jattribute = attributesId.getJSONObject(a);

										Attributes attribute = new Attributes();
										attribute.attribute = jattribute.getString("attribute");
										attribute.attributeid = jattribute.getInt("attributeid");

										DatabaseManager.getInstance(context).addAttribute(attribute);
										interests += attribute.attribute+",";
									}
								}
								// Set on every successful update, even when no attributes came
								// back.
								ProfilePreferences.getInstance(context).setFacebookInfoUpdated(true);
								// The list keeps a trailing comma, e.g. "music,travel,". It is
								// stored only when at least one attribute came back.
								if (interests.length() > 0) {
									ProfilePreferences.getInstance(context).addInterests(interests);
								}

								Intent notificationIntent = new Intent(context, PopUp.class);
								notificationIntent.putExtra("status", "success");
								notificationIntent.putExtra("PopUpType", PopUp.PopUpType.addAccountInfoStatus);
								// NEW_TASK is required because context may not be an Activity;
								// starting an activity from any other context throws without it.
								notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(notificationIntent);

							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
					}

				});
	}

	public void sendNotification(final String url, final Context context) {
		GHUtils.getInstance().checkVariables(context);

		// Joins the current time with "&", so url must already hold a query string. Each call's
		// URL is different.
		String urlParams = url.concat(("&time=".concat(String.valueOf(System.currentTimeMillis()))));
		Log.d("GH: URL " + TAG, urlParams);
		BrasaRioRestClient.getInstance().get(urlParams, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						Log.d("GH: sendNotification success", response.toString());
						
					}

					@Override
					public void onFailure(Throwable e) {
						Log.d("GH: sendNotification", "failed");
					}

				});
	}

	public void LinkedInAddInfo(final String url, final Context context) {
		RequestParams params = new RequestParams();
		params.put("account", "linkedin");
		BrasaRioRestClient.getInstance().put(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							// Only a true "updated" flag marks LinkedIn info as updated; other
							// responses leave the preference unchanged.
							if (response.has("updated") && response.getBoolean("updated")){
								ProfilePreferences.getInstance(context).setLinkedInInfoUpdated(true);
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

	public void getUserImages(final int userid, final int startLimit, final String url) {
		
		RequestParams params = new RequestParams();
		params.put("startLimit", String.valueOf(startLimit));
		// A userid of -1 leaves out the parameter.
		if(userid!=-1){
			params.put("userid", String.valueOf(userid));
		}
		BrasaRioRestClient.getInstance().get(url,params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if(response.has("haveimages") && response.getBoolean("haveimages")){
								UserImageList event = new UserImageList();
								event.list = response.getJSONArray("images");
								event.userid = userid;
								 
								EventBus.getDefault().post(event);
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

	public void registerUserXmppServer(final String url, final OnResponseCallback callback) {
		BrasaRioRestClient.getInstance().post(url,null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						// Exactly one argument of the callback is non-null: the response, or an
						// exception for an auth error or a failed request.
						if(isAuthorizationError(response)){
							callback.done(null, new BrasaRioException("auth error"));
						}
						else callback.done(response, null);
					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
						callback.done(null, new BrasaRioException(e.getMessage()));
					}

				});
	}

	/**
	 * EventBus calls this on the main thread for each posted DownloadFromServerResult.
	 */
	public void onEventMainThread(DownloadFromServerResult event){

		// Queues a retry only for downloads into the thumbnail folder whose result is anything
		// other than 2 and whose request id is -1, meaning the download did not come from the
		// pending queue.
		if(event.getDownloadUri().contains("/brasaRio/.temp/thubmnails/") && event.getDownloadResult()!=2 && event.getRequestId() == -1) {

			GHUtils.getInstance().addToPendingRequest(event.getContext(), GHUtils.PENDING_REQUEST_TYPE.DOWNLOAD_PICTURE_MESSAGE_THUMBNAIL, event.getItemId());
		}
	}

	public void getUserPhotos(final int userid, int start, int limit){

		RequestParams params = new RequestParams();

		params.put("userid", String.valueOf(userid));
		params.put("start", String.valueOf(start));
		params.put("limit", String.valueOf(limit));
		BrasaRioRestClient.getInstance().get("getPhotos", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (!isAuthorizationError(response)){
						// A missing "hasPhotos" throws; the exception is logged and no event is
						// posted.
						if(response.getBoolean("hasPhotos")){
							JSONArray dataJ = response.getJSONArray("photos");
							EventBus.getDefault().post(new NewPhotosEvent(userid,dataJ));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});

	}

	public void addUserPhotos(ArrayList<String> list, final Context context){

		RequestParams params = new RequestParams();

		// All files go out in one multipart request, along with the owner id and the number of
		// files.
		params.put("userid", String.valueOf(getInstance().getCurrentUser().getUserId()));
		params.put("fileCount", String.valueOf(list.size()));

		for(String filename: list) {
			try {

				FileInputStream fin = new FileInputStream(new File(filename));

				//resize and compress image
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true; // inPurgeable is used to free up memory while required

				options.inInputShareable = true;
				// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap image_pic = BitmapFactory.decodeStream(fin, null, options);
				if(image_pic.getWidth()>image_pic.getHeight()) {
					int width = 400;
					// The float cast keeps the ratio from being cut to 0 by integer division. A
					// 1600x1200 image becomes 400x300; a 900x1200 image takes the other branch and
					// becomes 300x400; a square one also takes the other branch and becomes
					// 400x400.
					int height = (int) (width * ((float)image_pic.getHeight() / image_pic.getWidth()));
					image_pic = Bitmap.createScaledBitmap(image_pic, width, height, true);
				}
				else {
					int height = 400;
					int width = (int) (height * ((float)image_pic.getWidth() / image_pic.getHeight()));
					image_pic = Bitmap.createScaledBitmap(image_pic, width, height, true);
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 100 keeps full JPEG quality, so the size reduction comes only from the
				// scaling above.
				image_pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// Each part is keyed by the file's full local path, which is the "filename" the
				// server returns in "data".
				params.put(filename, new ByteArrayInputStream(baos.toByteArray()), "image.jpg", "image/jpeg");
				fin.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// One unreadable file stops the whole upload, and no PhotosUploaded event is
				// posted.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		BrasaRioRestClient.getInstance().post("uploadPhoto", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				if (!isAuthorizationError(response)){
					try {
						// A missing "error" field throws JSONException. It is logged, and no
						// PhotosUploaded event is posted.
						if(!response.getBoolean("error")){
							JSONArray dataJ = response.getJSONArray("data");
							ArrayList<Integer> photoIds = new ArrayList<Integer>();
							ArrayList<String> imageNames = new ArrayList<String>();
							for(int i=0;i<dataJ.length();i++ ) {

								int photoId = dataJ.getJSONObject(i).getInt("photoid");
								photoIds.add(photoId);
								String filename = dataJ.getJSONObject(i).getString("filename");
								imageNames.add(filename);

								// The server sends back each local filename with its new photoid.
								// A result above zero starts RequestService to run the
								// DELETE_PHOTO request for that photo id.
								if (DatabaseManager.getInstance(context).modifyPendingRequest(filename, String.valueOf(photoId), GHUtils.PENDING_REQUEST_TYPE.DELETE_PHOTO) > 0) {
										Intent intentService = new Intent(context, RequestService.class);
										intentService.putExtra("requesttype", GHUtils.PENDING_REQUEST_TYPE.DELETE_PHOTO);
										intentService.putExtra("requestParams", photoId);
										context.startService(intentService);
								}
							}

							EventBus.getDefault().post(new PhotosUploaded(true,photoIds,imageNames));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				EventBus.getDefault().post(new PhotosUploaded(false,null, null));
			}
		});

	}

	public void voteUpHalo(int cId, int haloid, int userid, int requestId, Context context) {
		voteHalo("voteUp", cId, haloid, userid, requestId, context);
	}

	public void unVoteUpHalo(int cId, int haloid, int userid, int requestId, Context context) {
		voteHalo("unVoteUp", cId, haloid, userid, requestId, context);
	}

	public void voteHalo(String action, int cId, int haloid, int userid, final int requestId, final Context context) {

		// With a null action nothing is sent and no event is posted.
		if(action!=null) {
			RequestParams params = new RequestParams();
			params.put("action", action);
			params.put("haloid", String.valueOf(haloid));
			params.put("userid", String.valueOf(userid));


			// These are copied into final locals so the anonymous handler can read them.
			final String voteAction = action;
			final int itemid = cId;
			final int id = haloid;

			BrasaRioRestClient.getInstance().post("haloVote", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {

							HaloVoteEvent e;

							try {

								Log.d("GH:" + TAG, "HTTP response received, Success");

								if(isAuthorizationError(response)) return;

								// The local database is updated before the event is posted, so
								// subscribers that read it see the new count.
								if (response.getBoolean("voteUpdated")) {

									DatabaseManager.getInstance(context).updateHaloForLike(id, response.getBoolean("voteUp"), response.getInt("voteCount"));


									e = new HaloVoteEvent(true, response.getInt("voteCount"), itemid, response.getBoolean("voteUp"),  id);
									EventBus.getDefault().post(e);

									// A request id other than -1 means this vote is a retry from
									// the pending queue, so its entry is removed once the server
									// confirms it.
									if (requestId != -1)
										EventBus.getDefault().post(new DeletePendingRequest(requestId));
								} else  {
									// A response with voteUpdated false is reported as a failed
									// vote.
									e = new HaloVoteEvent(false);
									EventBus.getDefault().post(e);
								}

							} catch (JSONException jexp) {
								Log.e(TAG, jexp.getMessage());
								e = new HaloVoteEvent(false);
								EventBus.getDefault().post(e);
							}
						}

						@Override
						public void onFailure(Throwable e) {
							Log.d("GH:" + TAG, "HTTP response received, Failed");
							// Only a first attempt (request id -1) is queued on failure, so a
							// failing retry does not add a second entry for the same vote.
							if (requestId == -1)
								GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.LIKE_HALO, voteAction, itemid, id, userid);
						}
					});

		}
	}

	public void getHaloVoteCount(int[] haloids, final int requestId, Context context) {
		StringBuilder sb = new StringBuilder();
		for (int haloid : haloids) {
			sb.append(String.valueOf(haloid)+",");
		}
		// Drops the trailing comma, e.g. {12, 7} builds "12,7," and sends "12,7".
		String haloidsStr = sb.toString().substring(0, sb.length()-1);
		
		getHaloVoteCount(haloidsStr, requestId, context);
	}
	
	public void getHaloVoteCount(String haloids, final int requestId, final Context context) {
		RequestParams params = new RequestParams();
		params.put("haloids", haloids);
		BrasaRioRestClient.getInstance().get("haloVoteCount", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						GetHaloVoteCountEvent e = new GetHaloVoteCountEvent();
						try {
							Log.d("GH:" + TAG, "HTTP response received, Success");
							if(isAuthorizationError(response)) return;  
							// After an auth error the method returns without posting
							// GetHaloVoteCountEvent. Only a server error or a parse error posts it
							// with success false.
							if(response.getBoolean("error")) {
								e.setSuccess(false);
								EventBus.getDefault().post(e);
								return;
							}

							JSONArray voteCounts = response.getJSONArray("voteCounts");
							for(int i = 0; i < voteCounts.length(); i++) {
								JSONObject voteCount = voteCounts.getJSONObject(i);
								// A null votecount is counted as 0.
								e.put(voteCount.getInt("haloid"), voteCount.isNull("votecount") ? 0 : voteCount.getInt("votecount"));
								if (requestId != -1) EventBus.getDefault().post(new DeletePendingRequest(requestId));
							}
							e.setSuccess(true);
							EventBus.getDefault().post(e);
						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
							e.setSuccess(false);
							EventBus.getDefault().post(e);
						} 
					}

					@Override
					public void onFailure(Throwable e) {
						Log.d("GH:" + TAG, "HTTP response received, Failed");
						GetHaloVoteCountEvent event = new GetHaloVoteCountEvent();
						// As with votes, only first attempts are queued for a retry; retries that
						// fail are not queued again.
						if (requestId == -1) GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.HALO_VOTE_COUNT, haloids);
					}
				});
	}
	
	public void getHaloLikeUsers(final int haloid, int offset) {

		RequestParams params = new RequestParams();
		params.put("haloid", String.valueOf(haloid));
		params.put("offset", String.valueOf(offset));
		BrasaRioRestClient.getInstance().get("haloLikeUsers", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						HaloLikeUsersEvent e;
						try {
							Log.d("GH:" + TAG, "HTTP response received, Success");

							if(isAuthorizationError(response)) return;
							// Every path except an auth error posts exactly one
							// HaloLikeUsersEvent.
							if(response.getBoolean("error")) {
								e = new HaloLikeUsersEvent(haloid, false, null);
								EventBus.getDefault().post(e);
								return;
							}
							e = new HaloLikeUsersEvent(haloid, true, response.getJSONArray("likeUsers"));
							EventBus.getDefault().post(e);

						} catch (JSONException jexp) {
							Log.e(TAG, jexp.getMessage());
							e = new HaloLikeUsersEvent(haloid, false, null);
							EventBus.getDefault().post(e);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Log.d("GH:" + TAG, "HTTP response received, Failed");
						HaloLikeUsersEvent event = new HaloLikeUsersEvent(haloid, false, null);
						EventBus.getDefault().post(event);
					}
				});
	}


	public void reverseGeoCode(final int userid, double lon, double lat) {

		RequestParams params = new RequestParams();
		String url = "https://nominatim.openstreetmap.org/reverse";

		params.put("format","json");
		params.put("lat", String.valueOf(lat));
		params.put("lon",String.valueOf(lon));
		// Asks for place names in the device's language.
		params.put("accept-language", Locale.getDefault().getLanguage());
		params.put("zoom", "10");

		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				//parse json to text
				try {
					// isNull is also true when "error" is absent, so a missing field counts as
					// success.
					if(response.isNull("error")){
						StringBuilder sb = new StringBuilder();
						JSONObject locationJ = response.getJSONObject("address");

						// Takes the first present of village, city, county and state, then adds ",
						// country". For example, a city of "Pune" in "India" gives "Pune, India".
						if (!locationJ.isNull("village")) {
							sb.append(locationJ.getString("village"));
						} else if (!locationJ.isNull("city")){
							sb.append(locationJ.getString("city"));
						} else if (!locationJ.isNull("county")){
							sb.append(locationJ.getString("county"));
						} else if (!locationJ.isNull("state")){
							sb.append(locationJ.getString("state"));
						}

						if (!locationJ.isNull("country")){
							sb.append(", ");
							sb.append(locationJ.getString("country"));
						}

						// No event is posted when none of these fields is present.
						if(sb.length() > 0) EventBus.getDefault().post(new ReverseGeocodeResult(userid, sb.toString()));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
			}
		});

	}

	public void changePassword(String currentPwd, String newPwd) {

		RequestParams params = new RequestParams();
		params.put("currentPassword", String.valueOf(currentPwd));
		params.put("newPassword", String.valueOf(newPwd));

		BrasaRioRestClient.getInstance().post("changePassword", params,	new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");
					if (isAuthorizationError(response)) return;
					// A server error passes the server's message on; a network failure posts
					// PasswordChanged(false) without one.
					if(response.getBoolean("error")) EventBus.getDefault().post(new PasswordChanged(false, response.getString("message")));
					else EventBus.getDefault().post(new PasswordChanged(true));
				} catch (JSONException jexp) {
					Log.e(TAG, jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PasswordChanged(false));
			}
		});
	}

	public void changeEmailId(String newEmail) {

		RequestParams params = new RequestParams();
		params.put("newEmailId", String.valueOf(newEmail));

		BrasaRioRestClient.getInstance().post("changeEmailId", params,	new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");
					if (isAuthorizationError(response)) return;
					// Same pattern as changePassword: the server message is passed on only for a
					// server-side error.
					if(response.getBoolean("error")) EventBus.getDefault().post(new EmailIdChanged(false, response.getString("message")));
					else EventBus.getDefault().post(new EmailIdChanged(true));
				} catch (JSONException jexp) {
					Log.e(TAG, jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new EmailIdChanged(false));
			}
		});
	}

	public void deletePhoto(int photoid) {
		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoid));

		BrasaRioRestClient.getInstance().delete("deletePhoto", params,new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");
					if (isAuthorizationError(response)) return;
					response.getBoolean("error");
				} catch (JSONException jexp) {
					Log.e(TAG, jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Log.d("GH:" + TAG, "HTTP response received, Failed");
			}
		});
	}
}
