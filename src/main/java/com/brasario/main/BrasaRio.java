/*
 * Wraps the app's REST API in one shared singleton. Each public method fills RequestParams, sends
 * them through BrasaRioRestClient with a JsonHttpResponseHandler, and returns before the reply
 * arrives. Results come back through a callback interface declared here or as an event posted on
 * the default EventBus. currentUser is set by SignUp, LogIn or FacebookLogin, and many other
 * methods read it, so one of those must succeed first. Mutating calls share one retry scheme:
 * requestId -1 marks a live call, which queues itself through GHUtils.addToPendingRequest on
 * failure; any other requestId is a replay, whose pending row is deleted on success.
 */
package com.brasario.main;

import android.content.Context;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.entity.Halo;
import com.brasario.main.entity.Response;
import com.brasario.main.entity.UserPrivacy;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.PrivacySent;
import com.brasario.main.event.ProfileSent;
import com.brasario.main.event.StopRequestService;
import com.brasario.main.model.Attributes;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import de.greenrobot.event.EventBus;
import java.text.ParseException;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Bundle;
import android.util.SparseArray;
import com.brasario.main.event.NewHalo;
import com.brasario.main.utils.CustomLanguageText;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.ChatUnreadCounterUpdated;
import com.brasario.main.event.ConversationUpdatedIds;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.event.HalosDeleted;
import com.brasario.main.event.HalosUpdated;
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
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.view.PopUp;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.event.HaloPage;
import com.brasario.main.event.HaloSent;
import com.brasario.main.event.HistoryPageUpdated;
import com.brasario.main.event.NewNotification;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import com.google.android.gcm.GCMRegistrar;
import com.brasario.main.entity.Circle;
import com.brasario.main.event.CoverPhotoUpdated;
import com.brasario.main.event.DeletePendingRequest;
import com.brasario.main.event.InitSync;
import com.brasario.main.event.MessageSent;
import com.brasario.main.event.ProfilePicUpdated;
import com.brasario.main.view.GHAlert;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.brasario.main.event.ClustersReceived;
import com.brasario.main.event.SoundAlertTimeSent;
import com.brasario.main.event.StoreItemsReceived;
import com.brasario.main.model.StoreItems;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import org.joda.time.DateTime;
import android.content.SharedPreferences;
import com.brasario.main.event.AttributesList;
import com.brasario.main.event.ConversationList;
import com.brasario.main.event.FriendRequestConfirmed;
import com.brasario.main.event.FriendRequestSent;
import com.brasario.main.event.FriendsList;
import com.brasario.main.event.MessagePage;
import com.brasario.main.event.SendIM;
import com.brasario.main.model.ConversationTable;
import java.util.Locale;
import android.content.Intent;
import com.brasario.main.event.AuthorizationError;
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
import com.brasario.main.utils.RequestService;
import com.brasario.main.event.CommentDeletedEvent;
import com.brasario.main.event.FeedBackOptionList;
import com.brasario.main.event.NewPhotoCommentsEvent;
import com.brasario.main.event.NewPhotoLikersEvent;
import com.brasario.main.event.PhotoLikeAndCommentCount;
import com.brasario.main.event.PhotoLikeStatus;
import com.brasario.main.view.FeedBack;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every method works on the one instance from getInstance. Network replies are handled in
 * anonymous handlers after the calling method has returned, so no method here returns server data
 * directly.
 */
public class BrasaRio {
	private static final String TAG = "GH: " + BrasaRio.class.getSimpleName();
	/**
	 * Receives null on success, and by then currentUser has already been replaced. Otherwise it
	 * receives a BrasaRioException with the server message, the JSON parse error text, or the
	 * transport failure message prefixed with "Error: ".
	 */
	public interface SignUpCallback {
		void done(BrasaRioException e);
	}
	
	/**
	 * isNewUser can only be true from FacebookLogin, which passes the server's newuser flag
	 * through. LogIn passes false in every branch, success or failure.
	 */
	public interface LogInCallback {
		void done(BrasaRioException e, boolean isNewUser);
	}
	
	/**
	 * Each call made in this class has exactly one non-null argument: either a parsed profile or
	 * the exception that explains why none was built.
	 */
	public interface OnProfileCallback {
		void done(UserProfile p, BrasaRioException e);
	}
	
	/**
	 * Gets a privacy object or an exception. GetUserPrivacy reports a missing privacy record as an
	 * exception instead of a default object.
	 */
	public interface OnPrivacyCallback {
		void done(UserPrivacy p, BrasaRioException e);
	}
	
	/**
	 * Created lazily by getInstance and null until the first call. Because it is static,
	 * currentUser lives as long as the process does.
	 */
	private static BrasaRio INSTANCE = null;
	
	/**
	 * synchronized so that two threads racing on the first call cannot each build an instance and
	 * end up with different currentUser state.
	 */
	public static synchronized BrasaRio getInstance() {
		if (INSTANCE == null)
		      INSTANCE = new BrasaRio();

		   return(INSTANCE);
		
	}
	
	/**
	 * Private, so getInstance is the only way to reach the shared object and its currentUser.
	 */
	private BrasaRio() {
	}
	
	/**
	 * Session of the signed-in user, or null until a login or sign-up succeeds. Many methods call
	 * getCurrentUser().getUserId() with no null check, so they need this to be set.
	 */
	private BrasaRioUser currentUser;
	public BrasaRioUser getCurrentUser() {
		return currentUser;
	}
	
	public void setCurrentUser(BrasaRioUser ghUser) {
		currentUser = ghUser;
	}
	
	/**
	 * keys supplies the form field names by position: 0 email, 1 password, 2 first name, 3 last
	 * name, 6 gender, 7 latitude, 8 longitude, 9 language. The request goes to url, and the
	 * registered flag in the reply decides between success and failure.
	 */
	public void SignUp(final String email, String password, final String firstName, 
			final String lastName, final char gender, final String deviceId, final String android_id, 
			final String cSha, final String salt, final String[] keys, String url,
			final float lat, final float lng, final String language, final SignUpCallback callback) {
		RequestParams params = new RequestParams();
		params.put(keys[0], email);
		params.put(keys[1], password);
		params.put(keys[2], firstName);
		params.put(keys[3], lastName);
		// The gender char is sent as a one-character string, so 'f' goes out as "f".
		params.put(keys[6], String.valueOf(gender));
		params.put(keys[9], language);
		// -200 marks an unknown location
		if (lat != -200) {
			params.put(keys[7], String.valueOf(lat));
			params.put(keys[8], String.valueOf(lng));
		}
		// Asynchronous POST. SignUp returns at once, and the caller only learns the outcome
		// through callback.
		BrasaRioRestClient.getInstance().post(url, params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
		        try {
		        	// A missing or JSON-null registered field counts as failure, the same as
		        	// false. The server's message field then becomes the exception text.
		        	if (response.isNull("registered") || !response.getBoolean("registered")) {
			             BrasaRioException ex = new BrasaRioException(response.getString("message"));
			             callback.done(ex);
		        	} else {
			        	// On success a new user object replaces currentUser. It holds the token
			        	// and user id from the reply plus the email the caller passed in.
			        	BrasaRioUser user  = new BrasaRioUser();
						user.setSessionToken(response.getString("token"));
						user.setUserId(response.getInt("userid"));
						user.setEmail(email);
						setCurrentUser(user);
						
						// The callback runs only after setCurrentUser, so code inside it can
						// already read getCurrentUser.
						callback.done(null);
		        	}
		        	
		        } catch (JSONException jexp) {
		            // A reply without token, userid or message is turned into an exception for the
		            // callback, not thrown.
		            BrasaRioException ex = new BrasaRioException(jexp.toString());
		            callback.done(ex);
		        }
			}

			// Transport or HTTP failure. The throwable message is prefixed with "Error: " before
			// it reaches the callback.
			@Override
		    public void onFailure(Throwable throwable) {
		        // Failed
		    	callback.done(new BrasaRioException("Error: " + throwable.getMessage()));
		    }
		});
			
			
			
		
	}
	
	/**
	 * Only keys[0] and keys[1] are used, as the field names for email and password. The reply's
	 * logged_in flag decides the outcome.
	 */
	public void LogIn(final String email, String password, final String cSha, final String salt, final String[] keys,
			String url, final LogInCallback callback) {
		RequestParams params = new RequestParams();
		params.put(keys[0], email);
		params.put(keys[1], password);
		
		BrasaRioRestClient.getInstance().post(url, params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
				Log.v(TAG, "OnSuccess");
		        try {
		            // A false logged_in becomes the fixed exception "Wrong Credentials". A missing
		            // logged_in raises JSONException and goes to the catch below instead.
		            if (response.getBoolean("logged_in")) {
		            	BrasaRioUser user  = new BrasaRioUser();
						user.setSessionToken(response.getString("token"));
						user.setUserId(response.getInt("userid"));
						user.setEmail(email);
						setCurrentUser(user);
						// Success always reports isNewUser false. Only the Facebook path can
						// report a new account.
						callback.done(null, false);
		             } else {
		            	 BrasaRioException ex = new BrasaRioException("Wrong Credentials");
			             callback.done(ex, false);
		             }
		        } catch (JSONException jexp) {
		        	callback.done(new BrasaRioException(jexp.toString()), false);
		        }
			}

			@Override
		    public void onFailure(Throwable throwable) {
		        // Failed
		    	callback.done(new BrasaRioException("Error: " + throwable.getMessage()), false);
		    }
		});
	}
	
	/**
	 * keys order: 0 facebook id, 1 access token, 2 latitude, 3 longitude, 4 language. The location
	 * is sent only when latitude is not the -200 marker.
	 */
	public void FacebookLogin(String facebookId, String accessToken, 
			final String email, final String[] keys, String url, float latitude, float longitude,
			String language, final LogInCallback callback) {
	       RequestParams params = new RequestParams();
	       params.put(keys[0], facebookId);
	       params.put(keys[1], accessToken);
	       // -200 marks an unknown location
	       if (latitude != -200) {
	    	   params.put(keys[2], String.valueOf(latitude));
	    	   params.put(keys[3], String.valueOf(longitude));
	       }
	       params.put(keys[4], language);
		   
		   BrasaRioRestClient.getInstance().post(url, params, new JsonHttpResponseHandler() {
			    @Override
			    public void onSuccess(JSONObject response) {
			        try {
			            // No success flag is checked. Any reply that has token, userid and newuser
			            // logs the user in, and a reply missing any of them fails in the catch.
			            BrasaRioUser user  = new BrasaRioUser();
						user.setSessionToken(response.getString("token"));
						user.setUserId(response.getInt("userid"));
						user.setEmail(email);
						setCurrentUser(user);
						// The server's newuser flag goes unchanged to the caller as isNewUser.
						boolean newuser = response.getBoolean("newuser");
						callback.done(null, newuser);
			        } catch (JSONException jexp) {
			            BrasaRioException ex = new BrasaRioException(jexp.toString());
			            callback.done(ex, false);
			        }     
			    }

			    @Override    
			    public void onFailure(Throwable throwable) {
			        // Failed
			    	callback.done(new BrasaRioException("Error: " + throwable.getMessage()), false);
			    }
			});
	}
	
	/**
	 * Sends a DELETE with the device id. Only a successful reply is logged, failures are ignored,
	 * and currentUser is not cleared here.
	 */
	public void LogOut(String deviceId) {
		
		RequestParams params = new RequestParams();
		params.put("deviceid", deviceId);
		BrasaRioRestClient.getInstance().delete("logout", params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
		        Log.v(TAG, response.toString());
			}
		});
	}
	
	/**
	 * Parses the info object into a UserProfile, copies points and the linked-account flags into
	 * ProfilePreferences, then calls back. On an authorization-error reply the callback is never
	 * called, because isAuthorizationError has already posted its own event.
	 */
	public void GetUserProfile(final OnProfileCallback callback, final Context context) {
		BrasaRioRestClient.getInstance().get("userProfile", null,
				new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
				try {
					if (!BrasaRio.this.isAuthorizationError(response)) {
						
					
				        // A reply without info makes getJSONObject throw, which reaches the
				        // JSONException branch with the profile still unbuilt.
				        JSONObject jProfile = response.getJSONObject("info");
						UserProfile profile = new UserProfile();
						profile.setFirstName(jProfile.getString("firstname"));
						profile.setLastName(jProfile.getString("lastname"));
						profile.setBio(jProfile.getString("bio"));
						profile.setEmail(jProfile.getString("email"));
						profile.setPhone(jProfile.getString("phone"));
						profile.setImageHash(jProfile.getString("imagehash"));
						// The gender text is matched against the localized male and female
						// strings, so context must be able to resolve those resources.
						profile.setGender(jProfile.getString("gender"), context.getString(R.string.male), 
								context.getString(R.string.female));
						
						// For an empty birthday the server sends the text "null", which is
						// compared literally. Only a real date string is parsed as ISO 8601, and a
						// bad one goes to the ParseException branch.
						if (!jProfile.getString("birthday").equals("null")) {
							profile.setBirthday(DateHelper.parseISO8601(jProfile.getString("birthday")));
						}
						
						// Unset bio and phone come back as the text "null". They are turned into
						// empty strings so the profile holds no literal "null".
						if (profile.getBio().equals("null"))
							profile.setBio("");
						if (profile.getPhone().equals("null"))
							profile.setPhone("");
						
						// Points are stored in preferences, not on the profile object.
						int points = jProfile.getInt("points");
						ProfilePreferences.getInstance(context).setPoints(points);
						
						String attributes = jProfile.getString("attributes");
						if (attributes != null && attributes.length() > 0) {
							// The comma list becomes hashtags. For example, "music,art" gives
							// "#music #art". An empty string leaves interests unset.
							attributes = "#" + attributes.replaceAll(",", " #");
							profile.setInterests(attributes);
						}
						
						profile.setCoverPhoto(jProfile.getString("coverphoto"));
						profile.setTotalImages(jProfile.getInt("totalphotos"));
						profile.setTotalfriends(jProfile.getInt("totalfriends"));
						// Whether LinkedIn and Facebook data were already imported is refreshed
						// from the server on every profile load.
						ProfilePreferences.getInstance(context).setLinkedInInfoUpdated(jProfile.getBoolean("linkedin"));
						ProfilePreferences.getInstance(context).setFacebookInfoUpdated(jProfile.getBoolean("fb"));
						callback.done(profile, null);
				        
				    }
			     } catch (JSONException jexp) {
			         BrasaRioException ex = new BrasaRioException(jexp.toString());
			         callback.done(null, ex);
			     } catch (ParseException pexp) {
			    	 BrasaRioException ex = new BrasaRioException(pexp.toString());
			         callback.done(null, ex);
			     }
			}

			@Override
		    public void onFailure(Throwable throwable) {
		        // Failed
		    	callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));
		    }
		});
	}
	
	/**
	 * Sends the whole profile in one PUT. Every empty optional field is encoded as the text
	 * "null", which matches how GetUserProfile reads fields back. requestId is -1 for a live edit,
	 * or the id of a stored pending request being replayed.
	 */
	public void SetUserProfile(UserProfile profile, final int requestId, final Context context) {
		RequestParams params = new RequestParams();
		String bio;
		if (profile.getBio() == null || profile.getBio().equals(""))
			bio = "null";
		else
			bio = profile.getBio();
		
		// A null birthday is sent as the text "null". Otherwise DateHelper.formatBirthday sets the
		// format the server receives.
		String birthday;
		if (profile.getBirthday() == null)
			birthday = "null";
		else
			birthday = DateHelper.formatBirthday(profile.getBirthday());
		
		// Gender is reduced to one letter: 'n' when unset, 'f' when it equals the localized female
		// text (ignoring case), and 'm' for any other value.
		char gender;
		if (profile.getGender() == null || profile.getGender().equals(""))
			gender = 'n';
		else
		{
			gender = 'm';
			if (profile.getGender().equalsIgnoreCase(context.getString(R.string.female))) {
				gender = 'f';
			}
		}
		
		String phone;
		if (profile.getPhone() == null || profile.getPhone().equals(""))
			phone = "null";
		else
			phone = profile.getPhone();
		
		String imageHash;
		if (profile.getImageHash() == null || profile.getImageHash().equals(""))
			imageHash = "null";
		else
			imageHash = profile.getImageHash();
		
		params.put("firstname", profile.getFirstName());
		params.put("lastname", profile.getLastName());
		params.put("email", profile.getEmail());
		params.put("bio", bio);
		params.put("gender", String.valueOf(gender));
		params.put("phone", phone);
		params.put("birthday", birthday);
		params.put("imagehash", imageHash);
		
		BrasaRioRestClient.getInstance().put("userProfile", params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
		        try {
		        	if (!BrasaRio.this.isAuthorizationError(response)) {
			            // Only an explicit updated=true counts. The replayed pending row is
			            // deleted, and ProfileSent carries requestId back to listeners, -1 for a
			            // live edit.
			            if (response.getBoolean("updated")) {
			            	if (requestId != -1)
			            		DatabaseManager.getInstance(context).deletePendingRequest(requestId);
			            	
							ProfileSent event = new ProfileSent();
							event.requestId = requestId;
							EventBus.getDefault().post(event);
			            }
		        	}
		        } catch (Exception e) {
		        	// Any exception here, including a missing updated field, is only printed. No
		        	// event is posted and the pending row stays.
		        	e.printStackTrace();
		        }
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				// Only a live call (-1) is queued. A failed replay already has its pending row, so
				// queuing it again would create a duplicate.
				if (requestId == -1)
		        	GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE);
		       
				// StopRequestService is posted on every failure, whether the call was live or a
				// replay.
				StopRequestService event = new StopRequestService();
				EventBus.getDefault().post(event);
		        
		    }
		});
	}
	
	/**
	 * hasUserPrivacyInfo false is reported as the exception "User Privacy not found", not as a
	 * default object.
	 */
	public void GetUserPrivacy(final OnPrivacyCallback callback) {
		BrasaRioRestClient.getInstance().get("userPrivacy", null,
				new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
				try {
					if (!BrasaRio.this.isAuthorizationError(response)) {
					
				        boolean hasPrivacy = response.getBoolean("hasUserPrivacyInfo");
						
						if (hasPrivacy) {
		
							JSONObject jPrivacy = response.getJSONObject("privacy");
							UserPrivacy privacy = new UserPrivacy();
							privacy.setShowBio(jPrivacy.getBoolean("showbio"));
							privacy.setShowBirthday(jPrivacy.getBoolean("showbirthday"));
							privacy.setShowEmail(jPrivacy.getBoolean("showemail"));
							privacy.setShowGender(jPrivacy.getBoolean("showgender"));
							privacy.setShowImage(jPrivacy.getBoolean("showimage"));
							privacy.setShowPhone(jPrivacy.getBoolean("showphone"));
							privacy.setShowLocation(jPrivacy.getBoolean("showlocation"));
							callback.done(privacy, null);
						}
						else {
							BrasaRioException ex = new BrasaRioException("User Privacy not found");
							callback.done(null, ex);
						}
					}
				} catch (JSONException jexp) {
					BrasaRioException ex = new BrasaRioException(jexp.toString());
					callback.done(null, ex);
				}
			}

			@Override
		    public void onFailure(Throwable throwable) {
		        // Failed
		    	callback.done(null, new BrasaRioException("Error: " + throwable.getMessage()));
		    }
		});
	}
	
	/**
	 * Each flag is sent as "true" or "false" through String.valueOf. Success and failure follow
	 * the same replay rules as SetUserProfile.
	 */
	public void SetUserPrivacy(UserPrivacy privacy, final int requestId, final Context context) {
		RequestParams params = new RequestParams();
		params.put("show_email", String.valueOf(privacy.isShowEmail()));
		params.put("show_bio", String.valueOf(privacy.isShowBio()));
		params.put("show_gender", String.valueOf(privacy.isShowGender()));
		params.put("show_birthday", String.valueOf(privacy.isShowBirthday()));
		params.put("show_phone", String.valueOf(privacy.isShowPhone()));
		params.put("show_image", String.valueOf(privacy.isShowImage()));
		params.put("show_location", String.valueOf(privacy.isShowLocation()));
		
		BrasaRioRestClient.getInstance().put("userPrivacy", params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
		        try {
		        	if (!BrasaRio.this.isAuthorizationError(response)) {
			            // updated=true releases a replayed pending row and posts PrivacySent with
			            // the same requestId.
			            if (response.getBoolean("updated")) {
			            	if (requestId != -1)
			            		DatabaseManager.getInstance(context).deletePendingRequest(requestId);
			            	
			            	PrivacySent event = new PrivacySent();
			            	event.requestId = requestId;
			            	EventBus.getDefault().post(event);
			            }
		        	}
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        	
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				// A failed live call is queued as SEND_PRIVACY with no arguments, and
				// StopRequestService is posted in every failure case.
				if (requestId == -1)
		        	GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_PRIVACY);
				
				StopRequestService event = new StopRequestService();
				EventBus.getDefault().post(event);
		        
		    }
		});
	}
	
	/**
	 * Fire-and-forget: only a successful reply is logged, and a failure is neither retried nor
	 * queued.
	 */
	public void UpdateLocation(float latitude, float longitude) {
		RequestParams params = new RequestParams();
		params.put("latitude", String.valueOf(latitude));
		params.put("longitude", String.valueOf(longitude));
		BrasaRioRestClient.getInstance().put("location", params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
		        Log.v(TAG, response.toString());
			}
		});
	}
	
	/**************** HALO STUFF ********************/
	public Halo makeHalo(JSONObject jHalo, Boolean direction, Context context) throws JSONException, ParseException {
		// Builds a Halo from one halo JSON object. direction false means the current user sent it;
		// true means it was received. Parsing also stores every attribute it meets through
		// DatabaseManager.addAttribute, so it writes to the database.
		Halo halo = new Halo();
		halo.setHaloId(jHalo.getInt("haloid"));
		// Type starts as 'T' and is overwritten from halotype near the end, after content and
		// attributes are read.
		halo.setHaloType('T');
		halo.setContent(jHalo.getString("content"));
		halo.setFromAddress(jHalo.getString("address"));
		halo.HaloDirection = direction;
		halo.setVoteUp(jHalo.getBoolean("voteup"));
		// A JSON-null vote count is read as 0, so comparisons in sync never see a missing value.
		halo.setVoteCount(jHalo.isNull("votecount") ? 0 : jHalo.getInt("votecount"));

		// false: sent by the current user, true: received
		if (!direction) {
			// For a sent halo the sender is the local user. The image hash comes from the stored
			// contact row for the current user id, and the name from GHUtils.myName. That contact
			// row must exist, or the getUserId call on it throws NullPointerException.
			Contact contact = DatabaseManager.getInstance(context).getContactWithId(getCurrentUser().getUserId());
			halo.getContact().setUserId(contact.getUserId());
			halo.getContact().setName(GHUtils.myName);
			halo.getContact().setImageHash(contact.getImageHash());
			// Own halos are marked sent and read.
			halo.setSent(true);
			halo.setRead(true);
			halo.setRead(true);
		}
		else if (direction) {
			// For a received halo the sender's id, name, image hash and image visibility come from
			// the JSON. Gender keeps only the first character of its string.
			Contact contact = halo.getContact();
			contact.setUserId(jHalo.getInt("userid"));
			halo.setRead(jHalo.getBoolean("read"));
			contact.setName(jHalo.getString("firstname") + " " + jHalo.getString("lastname"));
			contact.setImageHash(jHalo.getString("imagehash"));
			contact.setGender(jHalo.getString("gender").charAt(0));
			contact.setShowImage(jHalo.getBoolean("showimage"));
		}

		// attributesarray arrives as one string. Punctuation other than commas is stripped, and
		// what remains is read as id,name,flag triples. For example, after stripping,
		// "3,Music,t,8,Art,f" gives attribute 3 Music shown as an interest and attribute 8 Art not
		// shown. The field count must be a multiple of three, or the reads at k+1 and k+2 run past
		// the end of the array.
		if (jHalo.has("attributesarray")) {
			String attributeArray = jHalo.getString("attributesarray");
			// The text "null" is skipped just like an empty value.
			if (attributeArray != null && attributeArray.length() > 0 && !attributeArray.equalsIgnoreCase("null")) {
				attributeArray = attributeArray.replaceAll("[\\p{Punct}&&[^,]]", "");
				String[] attributes = attributeArray.split(",");
				for (int k=0; k<attributes.length; k+=3) {
					Attributes attributeT = new Attributes();
					attributeT.attributeid = Integer.parseInt(attributes[k]);
					attributeT.attribute = attributes[k+1];
					// Any flag that starts with 't' counts as true.
					attributeT.showasinterest = (attributes[k+2].charAt(0) == 't')? true : false;

					DatabaseManager.getInstance(context).addAttribute(attributeT);
					halo.addAttributeToList(attributeT);
				}
			}
		}

		// Same triple format as above, but it fills the sender's own attribute list. Here the flag
		// must equal "t", ignoring case.
		if (jHalo.has("userattributesarray")) {
			String attributeArray = jHalo.getString("userattributesarray");
			if (attributeArray != null && attributeArray.length() > 0 && !attributeArray.equalsIgnoreCase("null")) {
				attributeArray = attributeArray.replaceAll("[\\p{Punct}&&[^,]]", "");
				String[] attributes = attributeArray.split(",");
				for (int k=0; k<attributes.length; k+=3) {
					Attributes attributeT = new Attributes();
					attributeT.attributeid = Integer.parseInt(attributes[k]);
					attributeT.attribute = attributes[k+1];
					attributeT.showasinterest = attributes[k+2].equalsIgnoreCase("t");

					DatabaseManager.getInstance(context).addAttribute(attributeT);
					halo.addUserAttributeToList(attributeT);
				}
			}
		}

		// totalfriends is optional and is only copied when present.
		if (jHalo.has("totalfriends"))
			halo.getContact().setTotalFriends(jHalo.getInt("totalfriends"));

		halo.setCreatedAt(DateHelper.parseISO8601(jHalo.getString("createdat")));
		// updatedAt is seeded with createdAt because the halo JSON has no separate update time.
		halo.setUpdatedAt(halo.getCreatedAt());
		halo.setHaloType(jHalo.getString("halotype").charAt(0));

		// Only picture halos ('P') carry a haloimage field.
		if (halo.getHaloType() == 'P')
			halo.setHaloImage(jHalo.getString("haloimage"));

		// The text "null" becomes a real null. translate treats a null language as an unknown
		// source and detects it.
		if (jHalo.getString("language").equals("null")) 
			halo.setLanguage(null);
		else
			halo.setLanguage(jHalo.getString("language"));

		return halo;
	}

	/**
	 * Builds a Response and gives it a responseKey, which groups the responses under one halo by
	 * the other participant. Returns null when the parent halo is not stored yet, after starting
	 * getHaloForResponse, which stores that halo and calls back into this method.
	 */
	public Response makeResponse(JSONObject jResponse, Context context) throws JSONException, ParseException, NullPointerException {
		Log.v(TAG, "makeResponse");

		Response response = new Response();
		response.setResponseId(jResponse.getInt("responseid"));
		response.setHaloId(jResponse.getInt("haloid"));
		response.setToUserId(jResponse.getInt("useridto"));
		response.setFromUserId(jResponse.getInt("useridfrom"));
		response.setContent(jResponse.getString("content"));
		response.setResponseType('T');
		response.setCreatedAt(DateHelper.parseISO8601(jResponse.getString("createdat")));

		// A response written by the current user counts as read and sent, and only the user id is
		// set on its contact.
		if (response.getFromUserId() == getCurrentUser().getUserId()) {
			response.setRead(true);
			response.setSent(true);
			response.getContact().setUserId(response.getFromUserId());
		} else {
			response.setRead(jResponse.getBoolean("read"));

			Contact contact = response.getContact();
			contact.setUserId(response.getFromUserId());
			contact.setName(jResponse.getString("senderfirstname") + " " + jResponse.getString("senderlastname"));
			contact.setImageHash(jResponse.getString("senderimagehash"));
			contact.setGender(jResponse.getString("gender").charAt(0));
			contact.setShowImage(jResponse.getBoolean("showimage"));
		}

		// The key rule depends on the parent halo's direction, so the halo must already be in the
		// database.
		Halo tHalo = DatabaseManager.getInstance(context).getHalo(jResponse.getInt("haloid"));

		if (tHalo == null) {
			// Parent halo is not stored yet: fetch it instead
			getHaloForResponse(jResponse, context);
			return null;
		} else {
			int responseKey;
			// Sent halo: the key is the other party. With current user 7, a response from 12 to 7
			// gets key 12, and a reply from 7 to 12 also gets 12, so both sides share one list.
			// Received halo: every response gets key 7, because the owner is the only other party.
			if (!tHalo.HaloDirection) {
				responseKey = (response.getFromUserId() == getCurrentUser().getUserId()) ? response.getToUserId() : response.getFromUserId();
			} else {
				responseKey = getCurrentUser().getUserId();
			}
			response.setResponseKey(responseKey);
		}

		return response;
	}
	



     



    /**
     * Rebuilds a halo that a pushed response refers to but that is not stored locally. It fetches
     * the halo, stores it with all its responses and, if that created a new row, posts NewHalo and
     * shows a notification for the original response. Exceptions are only printed.
     */
    public void getHaloForResponse(JSONObject jResponse, final Context context) {
        try {
            final int haloId = jResponse.getInt("haloid");

            getHaloFromId(haloId, new BrasaRio.OnResponseCallback() {
                @Override
                public void done(final JSONObject jHaloResponse, BrasaRioException e) {
                    try {
                        if(e == null) {

                            // Only the first history entry is used. Its type field says whether
                            // the current user sent or received the halo.
                            final JSONObject historyObject = jHaloResponse.getJSONArray("history").getJSONObject(0);

                            // Halo
                            final JSONObject jHalo = historyObject.getJSONObject("halo");
                            final String type = historyObject.getString("type");
                            final JSONArray messageFeeds = historyObject.getJSONArray("messagefeeds");

                            final Halo tHalo = new Halo();
                            tHalo.setHaloId(jHalo.getInt("haloid"));
                            tHalo.setHaloType('T');
                            tHalo.setContent(jHalo.getString("content"));
                            tHalo.setFromAddress(jHalo.getString("address"));

                            // Counts unread responses from other users while the message feed is
                            // walked.
                            int unreadCount = 0;

                            // A sent halo belongs to the current user and is read and sent by
                            // definition. A received one takes its read flag from the JSON.
                            if (type.equals("sent")) {
                                tHalo.HaloDirection = false;
                                Contact contact = tHalo.getContact();
                                contact.setUserId(BrasaRio.getInstance().getCurrentUser().getUserId());
                                contact.setImageHash(jHalo.getString("imagehash"));
                                contact.setName(jHalo.getString("firstname") + " " + jHalo.getString("lastname"));

                                tHalo.setRead(true);
                                tHalo.setSent(true);
                            } else if (type.equals("received")) {
                                tHalo.HaloDirection = true;
                                Contact contact = tHalo.getContact();
                                contact.setUserId(jHalo.getInt("userid"));
                                contact.setImageHash(jHalo.getString("imagehash"));
                                contact.setName(jHalo.getString("firstname") + " " + jHalo.getString("lastname"));

                                tHalo.setRead(jHalo.getBoolean("read"));
                            }

                            tHalo.setCreatedAt(DateHelper.parseISO8601(jHalo.getString("createdat")));

                            // updatedAt ends as the latest createdAt among responses from other
                            // users, or the halo's own createdAt if there are none. The user's own
                            // responses do not move it.
                            Date lastResponseDate = tHalo.getCreatedAt();

                            if (messageFeeds.length() > 0) {
                                SparseArray<List<Response>> responses = tHalo.getResponses();
                                for (int j = 0; j < messageFeeds.length(); j++) {
                                    JSONObject jMessage = messageFeeds.getJSONObject(j);
                                    Response tResponse = new Response();
                                    tResponse.setResponseId(jMessage.getInt("responseid"));
                                    tResponse.setHaloId(jMessage.getInt("haloid"));
                                    tResponse.setToUserId(jMessage.getInt("useridto"));
                                    tResponse.setFromUserId(jMessage.getInt("useridfrom"));
                                    tResponse.setContent(jMessage.getString("content"));
                                    tResponse.setResponseType('T');
                                    tResponse.setCreatedAt(DateHelper.parseISO8601(jMessage.getString("createdat")));

                                    if (tResponse.getFromUserId() == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                                        tResponse.setRead(true);
                                        tResponse.setSent(true);
                                        tResponse.ResponseDirection = false;

                                        Contact contact = tResponse.getContact();
                                        contact.setUserId(tResponse.getFromUserId());
                                    } else {
                                        tResponse.setRead(jMessage.getBoolean("read"));

                                        if (!tResponse.isRead()) {
                                            unreadCount++;
                                        }

                                        Contact contact = tResponse.getContact();
                                        contact.setUserId(tResponse.getFromUserId());

                                        if (tResponse.getCreatedAt().compareTo(lastResponseDate) > 0) {
                                            lastResponseDate = tResponse.getCreatedAt();
                                        }
                                    }

                                    // Same key rule as makeResponse: the other party for a sent
                                    // halo, the current user for a received one.
                                    int responseKey;
                                    if (!tHalo.HaloDirection) {
                                        if (tResponse.getFromUserId() == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                                            responseKey = tResponse.getToUserId();
                                        } else {
                                            responseKey = tResponse.getFromUserId();
                                        }
                                    } else {
                                        responseKey = BrasaRio.getInstance().getCurrentUser().getUserId();
                                    }

                                    tResponse.setResponseKey(responseKey);
                                    // Responses are grouped in the halo's SparseArray by key,
                                    // creating each list on first use. Each one is also stored on
                                    // its own through addResponse.
                                    if (responses.get(responseKey) == null) {
                                        responses.put(responseKey, new ArrayList<Response>());
                                    }
                                    responses.get(responseKey).add(tResponse);

                                    DatabaseManager.getInstance(context).addResponse(tResponse);
                                }
                            }

                            tHalo.setUpdatedAt(lastResponseDate);

                            // addHalo reports whether a new row was created. If the halo already
                            // existed, no event and no notification follow.
                            boolean isCreated = DatabaseManager.getInstance(context).addHalo(tHalo, context);

                            if (isCreated) {
                                NewHalo event = new NewHalo();
                                event.haloList = new ArrayList<>();
                                event.haloList.add(tHalo);

                                // The unread count is set on the in-memory halo after addHalo and
                                // before the event is posted.
                                tHalo.setUnreadResponsesCount(unreadCount);
                                EventBus.getDefault().post(event);

                                // Push notification
                                Response response = makeResponse(jResponse, context);

                                if(response != null) {
                                    // The extras carry the halo id and the responseKey, so the
                                    // notification points at one thread.
                                    Bundle extras = new Bundle();
                                    extras.putInt("haloId", response.getHaloId());
                                    extras.putInt("responseKey", response.getResponseKey());

                                    String notificationtext = CustomLanguageText.getInstance().notificationText(response.getContact().getName(), context, R.string.youreceivedresponse);
                                    GHUtils.getInstance().showNotification(context, context.getResources().getString(R.string.newgrabhalomessage), "Response", notificationtext, response.getContact().getUserId(), extras, false, false, response.getContact().getImageHash());
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Plain fetch of one halo by server id. The raw JSON reply is handed to callback with no
     * authorization check.
     */
    public void getHaloFromId(final int haloid, final BrasaRio.OnResponseCallback callback) {
        RequestParams params = new RequestParams();
        params.put("haloid", String.valueOf(haloid));

        BrasaRioRestClient.getInstance().get("haloFromId", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
                // On failure the callback gets a null response and the failure message wrapped in
                // BrasaRioException.
                callback.done(null, new BrasaRioException(e.getMessage()));
            }

            @Override
            public void onSuccess(JSONObject jResponse) {
                callback.done(jResponse, null);
            }
        });
    }




	
   	/**
	 * Callback interface for translation service
	 */
	public interface OnTranslate {
		public void done(String sourceLanguage, String targetLanguage, String translatedText, BrasaRioException e);
	}
	
	/**
	 * Main sync function
	 * This retrieves all new messages from the server and 
	 * also retrieves any other interesting data from the server
	 */
	public void sync(final boolean firstTime, final Context context) {
		// Runs one sync pass. With firstTime it only acknowledges the server timestamp and stores
		// nothing. Otherwise the reply's sections are applied in order: received marks, review
		// flag, blocks, halos, profile, privacy, quotas, friends, friend requests, messages and
		// photo activity. Then it sends the acknowledgement and shows one summary notification.
		Log.v(TAG, "start sync");
		RequestParams params = new RequestParams();
		// Asks the server to include conversation messages in the reply.
		params.put("conversationmessages", String.valueOf(true));
		
		BrasaRioRestClient.getInstance().get("synchronize", params, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(Throwable e) {
				// A failed sync is only printed. There is no retry and no acknowledgement.
				e.printStackTrace();
			}

			@Override
			public void onSuccess(JSONObject jResponse) {
				try {
					// An authorization error returns early, and that return also skips
					// UpdateHaloUnreadCount at the end of onSuccess.
					if(isAuthorizationError(jResponse)) {
						return;
					}
					// First sync: acknowledge the current timestamp without storing anything. This
					// return also skips UpdateHaloUnreadCount.
					if(firstTime){
						ack(jResponse.getString("timestamp"));
						return;
					}
					//update user received status
					updateReceivedStatus(jResponse);
					
					// The review card event is posted with show=true whenever the key is present.
					// The stored preference holds the real value, and only true starts the review
					// alarm.
					if(jResponse.has("ratetheapp")){
						boolean ratetheapp = jResponse.getBoolean("ratetheapp");
						SettingsPreferences.getInstance(context).showRateTheApp(ratetheapp);
						if(ratetheapp) GHUtils.getInstance().startAlarmToReviewApp(context);
						ShowReviewAppCard event = new ShowReviewAppCard();
						event.show = true;
						EventBus.getDefault().post(event);
					}

					// Set by any section that produced something worth a general notification. It
					// is checked once, after the acknowledgement.
					boolean notifyAboutMessages = false;
					
					//take action based on blocked list from server
					boolean boolUnBlock = false;
					// Each entry has blocked (a user id), deleted (true means the block was
					// lifted) and masterblock (which kind of block). BlockedUser lists only blocks
					// whose database update changed a row. Any lifted block triggers a single
					// UnblockUser.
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
						if(blockedList.size() > 0){
							//updating UI as user has been blocked
							
							BlockedUser event = new BlockedUser();
							event.blockedIds = blockedList;
							EventBus.getDefault().post(event);
							
							// After new blocks, listeners of ChatUnreadCounterUpdated are told to
							// recount.
							EventBus.getDefault().post(new ChatUnreadCounterUpdated());
						}
						if(boolUnBlock){
							//updating UI for unblocked users
							UnblockUser event = new UnblockUser();
							EventBus.getDefault().post(event);
						}
					}

					//halos
					ArrayList<Halo> newHaloList = new ArrayList<Halo>();
					// newHaloList collects halos for which addHalo created a row. updatedHalos
					// collects the server ids of halos that already existed.
					ArrayList<Integer> updatedHalos = new ArrayList<Integer>();
					if(jResponse.has("halos")){
						JSONObject halos = jResponse.getJSONObject("halos");
						
						DatabaseManager dataManager = DatabaseManager.getInstance(context);
						if(halos.has("sent")){
							JSONArray sentHalos = halos.getJSONArray("sent");
							for (int i = 0; i < sentHalos.length(); i++) {
								// For a sent halo, the stored copy's vote count is compared with
								// the new one to decide how many new likers to fetch.
								Halo halo = makeHalo(sentHalos.getJSONObject(i),false, context);

								Halo oldHalo = DatabaseManager.getInstance(context).getHalo(halo.getHaloId());
								if(oldHalo != null){
									// More votes: fetch exactly the difference in likers, from
									// offset 0. Fewer or equal votes: subtract the drop from the
									// like count GHUtils keeps per halo, and clear it at zero or
									// below. Example: kept count 3, old votes 5, new 4 gives 3 - 1
									// = 2, which is stored. A kept count of 1 with the same drop
									// gives 0 and is cleared.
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
								// addHalo returns true only when it created a new row. false is
								// treated as an update of an existing halo.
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
								// The halo is stored before the block check. Halos from blocked
								// users therefore stay in the database but appear in neither the
								// new nor the updated list.
								boolean added = dataManager.addHalo(halo, context);
								boolean blocked = GHUtils.getInstance().isUserBlocked(halo.getContact().getUserId(), context);
								if(blocked){
									continue;
								}
								if(added){
									roughNotice = true;
									newHaloList.add(halo);
									// A new picture halo gets its thumbnail downloaded right away.
									if(halo.getHaloType() == 'P') {
										GHUtils.getInstance().downloadHaloPictureThumbnail(halo, context);
									}
								}
								else {
									updatedHalos.add(halo.getHaloId());
								}
							}
							// One grouped notification covers all new received halos.
							if(roughNotice){
								GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.HALOS, context);
							}
						}
						
						// NewHalo is posted once, after every new halo is processed. Received
						// halos are translated first, and the counter rises in each translation
						// callback; sent halos count at once. processedCount is an array so the
						// anonymous callbacks can change it. Example: two sent halos and one
						// received halo post the event from the translation callback, when the
						// count reaches 3.
						if(newHaloList.size() > 0){
							final int newHalosCount = newHaloList.size();
							final NewHalo event = new NewHalo();
							event.haloList = newHaloList;
							final int[] processedCount = {0};
							for(int i=0;i<newHaloList.size();i++) {
								if(newHaloList.get(i).HaloDirection) {
									final Halo halo = newHaloList.get(i);
									//auto translate received halo; the event is posted once every new halo is processed
									BrasaRio.getInstance().translate(halo.getContent(), halo.getLanguage(), new OnTranslate() {
										@Override
										public void done(String sourceLanguage, String targetLanguage, String translatedText, BrasaRioException e) {
											// A failed translation is not stored but still counts,
											// so the event is posted anyway.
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
						// Deleted halos are looked up locally first, and unknown ids are skipped.
						// HalosDeleted reports the local id from getCId, while HalosUpdated
						// reports server halo ids.
						if(halos.has("receivedDeletedHalos")){
							JSONArray receivedDeletedHalos = halos.getJSONArray("receivedDeletedHalos");
							for(int i=0;i<receivedDeletedHalos.length();i++) {
								JSONObject obj2 = receivedDeletedHalos.getJSONObject(i);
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
						//deleteSentHalos
						//delete halo from the db, and notify UI to delete it
						if(halos.has("sentDeletedHalos")){
							// Halos the current user had sent are handled the same way and go into
							// the same deletedIds list.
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
						// Posted once, outside the halos block, for updates to sent and received
						// halos together.
						HalosUpdated event = new HalosUpdated();
						event.updatedIds = updatedHalos;
						EventBus.getDefault().post(event);						
					}
					
					//user profile
					if(jResponse.has("profile")){
						JSONObject jProfile = jResponse.getJSONObject("profile");
						
						UserProfile profile = new UserProfile();
						// Profile fields are applied only when firstname is present. Without it
						// the object is ignored.
						if(jProfile.has("firstname")){
							profile.setFirstName(jProfile.getString("firstname"));
							profile.setLastName(jProfile.getString("lastname"));
							profile.setBio(jProfile.getString("bio"));
							profile.setEmail(jProfile.getString("email"));
							profile.setPhone(jProfile.getString("phone"));
							profile.setImageHash(jProfile.getString("imagehash"));
							profile.setGender(jProfile.getString("gender"), context.getString(R.string.male), context.getString(R.string.female));
							
							
							// Birthday is passed here as raw text, unlike GetUserProfile, which
							// parses it to a Date first.
							profile.setBirthday(jProfile.getString("birthday"));
							String sattributes = jProfile.getString("attributes");
							if(sattributes != null && sattributes.length() > 0) {
								sattributes = "#" + sattributes.replaceAll(",", " #");
								profile.setInterests(sattributes);
							}
							
							// Points go to preferences, and PointsUpdated is posted before the
							// profile is saved.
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
						// Privacy is applied only when showbio is present. PrivacyUpdated carries
						// the new object to listeners.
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
						// Quotas arrive as strings and are parsed as floats. A daily quota of -1
						// leaves the stored value unchanged, while maxquota is always stored.
						// quantity updates the purchased item of type "PPL".
						float dailyQuota = Float.parseFloat(jPeopleLimit.getString("dailyquota"));
						float masterDailyQuota = Float.parseFloat(jPeopleLimit.getString("maxquota"));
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
						// Each friend entry carries both contact and friendship fields, so it is
						// parsed twice. getContactFromJSON and getFriendsFromJSON return null on
						// bad data; the field access then throws NullPointerException, which the
						// outer catch takes, and the pass ends before the acknowledgement.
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
							
							// Requests involving blocked users are dropped before anything is
							// stored.
							boolean blocked = GHUtils.getInstance().isUserBlocked(contactTable.userId, context);
							
							if(blocked){
								continue;
							}

							DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId, contactTable.name, contactTable.imageHash, false, false, contactTable.showimage, contactTable.gender, contactTable.friendscount);
							FriendRequest friendRequest = getFriendRequestFromJSON(obj);
							friendRequest.contactTable = contactTable;
							// addFriendRequest returns a status. Status 1 creates a notification
							// record and a friend-request notification; status 2 only sets the
							// general notification flag.
							int res = DatabaseManager.getInstance(context).addFriendRequest(friendRequest, context, true, contactTable.imageHash).status;
							
							if(res == 1){
								//create Notification
								//only create notification if its not sent by me
								if(friendRequest.requestfromuserid != BrasaRio.getInstance().getCurrentUser().getUserId()){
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
									// The notification keeps the request id as text in
									// requestParams.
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
						// Messages are stored, and picture thumbnails fetched, before the block
						// check. Messages from blocked users are then left out of NewMessage and
						// the conversation list. conversationids gets one entry per added message,
						// so a conversation can appear more than once.
						JSONArray messages = jResponse.getJSONArray("messages");
						ArrayList<Integer> messageList = new ArrayList<Integer>();
						ArrayList<MessageTable> messageTableList = new ArrayList<MessageTable>();
						ArrayList<Integer> conversationids = new ArrayList<Integer>();
						for (int i = 0; i < messages.length(); i++) {
							JSONObject obj = messages.getJSONObject(i);
							ContactTable contactTable = getContactFromJSON(obj);
							DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId, contactTable.name, contactTable.imageHash, false, false, contactTable.showimage, contactTable.gender, contactTable.friendscount);
							MessageTable message = getMessagesFromJSON(obj, context, null);
														
							// addMessage returns null when nothing was added. Such messages are
							// skipped entirely, with no thumbnail and no events.
							MessageTable addedMsg = DatabaseManager.getInstance(context).addMessage(message, true);
							
							if(addedMsg != null) {
								if(addedMsg.messageType == 'P') {
									GHUtils.getInstance().downloadPictureMessageThumbnail(addedMsg, context);
								}
								
								boolean blocked = GHUtils.getInstance().isUserBlocked(contactTable.userId, context);
								
								if(blocked){
									continue;
								}
								
								messageList.add(addedMsg.messageid);
								messageTableList.add(addedMsg);

								// Only messages from someone else affect the unread counter, and
								// one event is posted for each of them.
								if(addedMsg.fromUserId != BrasaRio.getInstance().getCurrentUser().getUserId()){
									//if it's not from me, counter has to be updated
									ChatUnreadCounterUpdated event = new ChatUnreadCounterUpdated();
									EventBus.getDefault().post(event);
								}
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
					
					// Each entry describes a like or comment by one user on a photo, with that
					// user's details and the photo's current counts.
					if(jResponse.has("photoLikesAndComments")){
						JSONArray photoLikesAndComments = jResponse.getJSONArray("photoLikesAndComments");
						for(int i = 0;i<photoLikesAndComments.length();i++){
							JSONObject photoLikesCommentsUpdate = photoLikesAndComments.getJSONObject(i);
							
							//get user params
							ContactTable ct = new ContactTable();
							ct.userId = photoLikesCommentsUpdate.getInt("userid");
							ct.name = photoLikesCommentsUpdate.getString("firstname") + " " + photoLikesCommentsUpdate.getString("lastname");
							ct.imageHash = photoLikesCommentsUpdate.getString("profileimage");
							// The blocked state is computed once for the contact row, and again
							// just below to skip the entry.
							ct.blocked = GHUtils.getInstance().isUserBlocked(photoLikesCommentsUpdate.getInt("userid"), context);
							ct.showimage = true;
							ct.gender = photoLikesCommentsUpdate.getString("gender").charAt(0);
							ct.friendscount = photoLikesCommentsUpdate.getInt("totalfriends");
							
							boolean blocked = GHUtils.getInstance().isUserBlocked(ct.userId, context);
							
							if(blocked){
								continue;
							}							
							
							notifyAboutMessages = true;
							
							DatabaseManager.getInstance(context).createOrUpdateContact(ct.userId, ct.name, ct.imageHash, ct.blocked, ct.masterBlocked, ct.showimage, ct.gender, ct.friendscount);
							NotificationTable notificationTable = new NotificationTable();
							notificationTable.contactTable = ct;
							notificationTable.createdAt = new Date();
							// requestParams packs five comma-separated values in order: photo id,
							// image hash, bucket, like count, comment count, e.g. "42,abc,b1,3,1".
							notificationTable.requestParams = String.valueOf(photoLikesCommentsUpdate.getInt("photoid")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getString("imagehash")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getString("bucket")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getInt("likecount")) + "," + 
								String.valueOf(photoLikesCommentsUpdate.getInt("commentcount"));
							
							if(photoLikesCommentsUpdate.getBoolean("liked")){
								notificationTable.type = GHUtils.NOTIFICATION_TYPE.PHOTO_LIKE;
							}
							// When liked and commented are both true, the comment type wins
							// because it is assigned last.
							if(photoLikesCommentsUpdate.getBoolean("commented")){
								notificationTable.type = GHUtils.NOTIFICATION_TYPE.PHOTO_COMMENT;
							}
							notificationTable.read = false;
							
							
							// Only like notifications are deduplicated: an existing one for the
							// same photo and user is reinitialized instead of added. Comment
							// notifications are always added.
							NotificationTable nT = null;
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
					
					// The timestamp is acknowledged only after every section has parsed. Any
					// caught exception above skips this line.
					ack(jResponse.getString("timestamp"));
					if(notifyAboutMessages){
						GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.GENERAL_NOTIFICATIONS, context);
					}
					
				} catch (JSONException e) {
					// Only JSON, date and null-pointer errors are caught. Each ends the pass where
					// it occurs, and sections already applied stay applied.
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// Runs after any of the caught exceptions too, but not after the early returns
				// above.
				GHUtils.getInstance().UpdateHaloUnreadCount(context);
				
			}
		});
	}




	/**
	 * Fetches the first count likers of a halo and turns each into a HALO_LIKE notification. sync
	 * calls it with the rise in votes as count. Likers who are blocked or whose contact fails to
	 * parse are skipped.
	 */
	public void getHaloLikeUsers(final Halo halo, int count, final Context context) {
		final int haloId = halo.getHaloId();
		// For these notifications, requestParams is just the halo id as text.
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
							try {
								for (int i = 0; i < likeUsers.length(); i++) {
									JSONObject likeUser = likeUsers
											.getJSONObject(i);
									ContactTable contactTable = getContactFromJSON(likeUser);
									if (contactTable != null && !GHUtils.getInstance().isUserBlocked(contactTable.userId, context)) {
										DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId, contactTable.name, contactTable.imageHash, false, false, contactTable.showimage, contactTable.gender, contactTable.friendscount);
										// An existing notification for this halo and user is
										// reinitialized and NewNotification is posted. Otherwise a
										// new notification is added.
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
										// showNotification runs once for each liker that passed
										// the filter.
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

	/**
	 * Collects the ids of received halos into "id,id" form and marks them received on the server.
	 * Example: ids 4 and 9 build "4,9,", the trailing comma is cut, and "4,9" is sent. When there
	 * are none, nothing is sent.
	 */
	public void updateReceivedStatusForHalos(JSONObject halos) {
		String haloids = "";
		if (halos.has("received")) {
			try {
				JSONArray receivedHalos = halos.getJSONArray("received");
				for (int i = 0; i < receivedHalos.length(); i++) {
					JSONObject receivedHalo = receivedHalos.getJSONObject(i);
					int haloid = receivedHalo.getInt("haloid");
					haloids = haloids + haloid + ",";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (haloids.length() > 0) {
			BrasaRio.getInstance().MarkHalosAsReceived(
					haloids.substring(0, haloids.length() - 1));
		}
	}

	/**
	 * Only messages addressed to the current user are marked received. Messages the user sent are
	 * left out.
	 */
	public void updateReceivedStatusForMessages(JSONArray messages) {
		String messageids = "";
		try {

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

	/**
	 * Same as for messages, but using responseid and MarkResponsesAsReceived.
	 */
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
	 * Each section has its own try, so a bad halos block does not stop messages or responses from
	 * being marked.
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
	 * Posts the acknowledgement to the main thread's Looper, so updatelastSyncedAt always runs
	 * there, whichever thread delivered the sync reply.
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

	/**
	 * POSTs lastSyncedAt to ack. Failures are only logged and not retried.
	 */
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
	 * Fetches one page of halos a user has sent. The raw JSON goes out in HaloPage along with the
	 * user id. The failure event carries only success=false, without the user id.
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

		try {
			// The app version code is added when the package is found. A lookup error only drops
			// this parameter.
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
							// GHUtils.AddHaloHistoryPage stores the page together with its bounds.
							GHUtils.getInstance().AddHaloHistoryPage(jResponse,
									context, startLimit, endLimit);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						Log.v(TAG, "onFailure: " + throwable.getMessage());
						// A failure still marks history as loaded and posts HistoryPageUpdated
						// with success=false.
						ProfilePreferences.getInstance(context).setHistoryLoaded(true);
						HistoryPageUpdated event = new HistoryPageUpdated();
						event.success = false;
						EventBus.getDefault().post(event);
					}
				});
	}
	
	/**
	 * Sends a halo to count users near a location. keys order: 0 message, 1 address, 2 count, 3
	 * latitude, 4 longitude, 5 radius, 6 attributes; haloType and haloImage use fixed field names.
	 * cId is the local id, linked to the server id on success.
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
		// A picture halo attaches the image found at the sent-image path for haloImage, decoded as
		// RGB_565 and recompressed to JPEG at quality 100. If the file is missing, unreadable or
		// cannot be decoded, the method returns before any request and nothing is queued.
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
			    if (image_pic == null) { fin.close(); return; }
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
							// Any non-auth reply releases a replayed pending row, even one where
							// sent turns out false.
							if (requestId != -1)
								DatabaseManager.getInstance(context)
										.deletePendingRequest(requestId);

							try {
								if (response.getBoolean("sent")) {
									Log.v(TAG, response.toString());
									// An analytics event is recorded for each successful send.
									EasyTracker
											.getTracker()
											.sendEvent(
													"ui_action",
													"button_press",
													"IndividualHaloSent",
													new Long(0));
									// When no_of_users is 0, the local halo is not linked to a
									// server id and HaloSent carries no haloId.
									int no_of_users = response.getInt("no_of_users");

									HaloSent event = new HaloSent();
									if (no_of_users > 0) {
										Date updatedAt = DateHelper.parseISO8601(response.getString("createdat"));
										int iHaloId = response.getInt("haloid");
										
										event.cId = cId;
										event.haloId = iHaloId;
										event.updatedAt = updatedAt;

										// Links the local cId to the server haloid and its
										// creation time.
										DatabaseManager.getInstance(context).updateHaloForSent(cId, iHaloId, updatedAt);
									}
									// numberOfUsers reports the requested count, not the server's
									// no_of_users.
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
						// A failed live call is queued with all its arguments, so the replay
						// rebuilds the same request.
						if (requestId == -1)
							GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_HALO, message, count, fromAddress, latitude, longitude, radius, cId, attributes, haloType, haloImage);
						
						StopRequestService event = new StopRequestService();
						EventBus.getDefault().post(event);
					}
				});

	}
	
	/**
	 * Text-only form: haloType 'T' and no image.
	 */
	public void SendHalo(String message, int count, String fromAddress,
			double latitude, double longitude, int radius, final int cId,
			final int requestId, String attributes, String[] keys, String url, final Context context) {
		SendHalo(message, count, fromAddress, latitude, longitude, radius, cId, requestId, attributes, 'T', null, keys, url, context);
	}

	/**
	 * Same flow for random recipients. keys[6] carries the quota.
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
									// This reply has no user count, so the value is fixed at 1 and
									// the link step always runs.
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
	 * Sends a halo to one user. keys order: 0 message, 1 address, 2 user id. name is echoed back
	 * in HaloSent.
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
	 * Asks how many users a halo at this point would reach. The reply is only logged.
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
	 * Marks one halo read on the server. The reply is only logged.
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
	 * haloids is the comma list built by updateReceivedStatusForHalos.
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

	/**
	 * Marks read the responses under one halo that belong to the thread with second_user_id.
	 */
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
	






	/**
	 * Gets a bitmap or an exception.
	 */
	public interface OnImageCallback {
		void done(Bitmap image, BrasaRioException e);
	}

	/**
	 * Gets the new server id, or 0 together with an exception.
	 */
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
		RequestParams params = new RequestParams();
		params.put("conversationid", String.valueOf(conversationid));
		params.put("seconduserid", String.valueOf(second_user_id));

		BrasaRioRestClient.getInstance().put("updateMessageReadStatus", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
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

	/**
	 * Posts a chat message. conversationid -1 means the conversation does not exist on the server
	 * yet; the id in the reply is then stored for userid. On success, the local message cId is
	 * linked to the server messageid, MessageSent is posted, and both users get a sync IM.
	 */
	public void sendMessageForConversation(final int rootid, final String message,
			final int userid, final int cId, final int requestId,
			final char type, final char isgroup, final Context context ,final int conversationid) {
		RequestParams params = new RequestParams();
		params.put("rootid", String.valueOf(rootid));
		params.put("message", message);
		params.put("userid", String.valueOf(userid));		
		params.put("type", "" + type);
		params.put("conversationid", String.valueOf(conversationid));
		// isgroup is sent as the conversationType character.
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
								// Only a new conversation needs its server id saved.
								if(conversationid == -1){
								DatabaseManager.getInstance(context).updateConversationTableForId(userid, conversationids);;
								}
								Date createdAt = DateHelper
										.parseISO8601(response
												.getString("createdat"));
								// The conversation id from the reply is used even when the caller
								// supplied one.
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
								// Both participants get a sync IM, the other user first.
								sendSyncIm(userid);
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
						// A failed live send is queued by cId alone.
						if (requestId == -1) {
							GHUtils.getInstance().addToPendingRequest(context,
									GHUtils.PENDING_REQUEST_TYPE.SEND_MESSAGE,
									cId);
						}
					}
				});
	}

	/**
	 * Uploads the image for a picture message, then sends the text message that refers to it. The
	 * file at the sent-image path for message is decoded as RGB_565 and recompressed to JPEG at
	 * quality 100. A missing or unreadable file returns before any request.
	 */
	public void UploadContent(final int friendid, final String message, final int userid,
			final int cId, final int requestId, final char type,
			final Context context , final int conversationid) {
		RequestParams params = new RequestParams();
		params.put("content_name", message);
		try {
			FileInputStream fin = new FileInputStream(new File(GHUtils
					.getInstance().getSentImageUri(message).getPath()));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap image_pic = BitmapFactory.decodeStream(fin, null, options);
			if (image_pic == null) { fin.close(); return; }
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
							// If deleteFromPendingUploads removes a row, this upload was still
							// outstanding. If it removed nothing, the upload was already handled,
							// and only a replay's pending request is released.
							if (DatabaseManager.getInstance(context)
									.deleteFromPendingUploads(cId) > 0) {
								if (isAuthorizationError(response))
									return;
								// A true error flag stops here without an event.
								if (!response.isNull("error")
										&& response.getBoolean("error"))
									return;

								if (response.getBoolean("upload_successful")) {
									// The message is sent only if its row is not yet marked sent.
									// Its text is the localized prefix, a space, and the file
									// name. For picture messages, getMessagesFromJSON keeps only
									// the part after the last space, so "<prefix> IMG_1.jpg" comes
									// back as "IMG_1.jpg". 'F' is passed as the isgroup argument.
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
						// A failed live upload swaps its pending-upload row for a general
						// UPLOAD_CONTENT pending request keyed by cId.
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

	/**
	 * Fetches the full profile of another user. Text "null" fields become empty strings, and
	 * interests become one hashtag per line, e.g. "music,art" gives "#music\n#art". Location is
	 * either the localized undisclosed text or filled later: reverseGeoCode posts
	 * ReverseGeocodeResult after callback has already run. Only hasContactInfo true calls back
	 * with a profile.
	 */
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
								// Birthday is parsed only when it is not "null". A bad date goes
								// to the ParseException branch.
								if (!jContact.getString("birthday").equals(
										"null")) {
									contactProfile.setBirthday(DateHelper
											.parseISO8601(jContact
													.getString("birthday")));
								}
								String attributes = jContact
										.getString("attributes");
								attributes = "#"
										+ attributes.replaceAll(",", "\n#");
								contactProfile.setInterests(attributes);
								contactProfile.setCoverPhoto(jContact
										.getString("coverphoto"));

								contactProfile.setTotalImages(jContact.getInt("totalphotos"));
								contactProfile.setTotalfriends(jContact.getInt("totalfriends"));

								// Coordinates count as present only when longitude is not "null".
								// The argument order matches reverseGeoCode(userid, lon, lat).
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

	/**
	 * userIds is passed through as given. Each contact gets only id, full name and image hash.
	 */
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

	/**
	 * Registers this device's push token with the server; a null registrationId leaves out the
	 * token field. On updated=true with a signed-in user, it marks the GCM registration as known
	 * to the server. For a user whose device id is still 0, it also stores the server's deviceid
	 * and posts InitSync.
	 */
	public void UpdateDevice(String registrationId, String deviceid,
			final Context context) {
		RequestParams params = new RequestParams();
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

	/**
	 * Passes the raw reply through. The caller decides whether the reset worked.
	 */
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

					@Override
					public void onFailure(Throwable e) {
						onResponseCallback.done(null, new BrasaRioException(e.getMessage()));
					}
				});
	}

	/**
	 * Same raw pass-through for feedback text.
	 */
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

					@Override
					public void onFailure(Throwable e) {
						onResponseCallback.done(null, new BrasaRioException(e.getMessage()));
					}
				});
	}

	/**
	 * Acts only when an update is both available and forced: the user is then logged out through
	 * GHUtils with GHAlert. A reply without these fields is ignored.
	 */
	public void CheckUpdatesAvailable(String version, final Context context) {
		RequestParams params = new RequestParams();
		params.put("version", version);
		params.put("devicetype", "android");
		BrasaRioRestClient.getInstance().get("updatesAvailable", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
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

	/**
	 * keys[0] names the halo id field. Only a successful non-auth reply deletes the halo and its
	 * responses locally; failures are ignored.
	 */
	public void DeleteSentHalo(final int haloId, String[] keys, String url,
			final Context context) {
		RequestParams params = new RequestParams();
		params.put(keys[0], String.valueOf(haloId));
		BrasaRioRestClient.getInstance().put(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						if (isAuthorizationError(response))
							return;
						else {
							DatabaseManager.getInstance(context)
									.deleteHaloAndResponses(haloId);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
					}
				});
	}

	/**
	 * Unlike DeleteSentHalo, nothing local changes here on success.
	 */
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

	/**
	 * Uploads a profile or cover image from raw JPEG bytes. whichImage is both a request field set
	 * to "true" and the switch for handling the reply: "profilePicThumbnail" posts
	 * ProfilePicUpdated and "coverphoto" posts CoverPhotoUpdated, each after recording the
	 * returned path with addUserImage.
	 */
	public void UploadPhoto(byte[] data, final int requestId,
			final Context context, final String imagename, String whichImage) {
		RequestParams params = new RequestParams();

		params.put("image", new ByteArrayInputStream(data), "image.jpg",
				"image/jpeg");
		if (imagename != null)
			params.put("imagename", imagename);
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

							// A replayed request is released on any non-auth reply, even one
							// without a path.
							if (requestId != -1)
								DatabaseManager.getInstance(context)
										.deletePendingRequest(requestId);
							if (response.has("path")) {

								if (requestId != -1)
									DatabaseManager
											.getInstance(context)
											.deletePendingRequest(
													requestId);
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

	/**
	 * Downloads a thumbnail by name and decodes it as RGB_565 with dithering. The handler accepts
	 * only PNG and JPEG replies. A body that cannot be decoded gives a null bitmap, which is
	 * passed as success.
	 */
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

	/**
	 * Full image decoded with default options. A null body becomes an error.
	 */
	public void GetUserFullImage(String imageHash,
			final OnImageCallback callback) {
		String[] allowedContentTypes = new String[] { "image/png",
												"image/jpeg" };
		BrasaRioRestClient.getInstance().getImage(
				"original_images/" + imageHash,
				new BinaryHttpResponseHandler(allowedContentTypes) {
					@Override
					public void onSuccess(byte[] bytes) {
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

	/**
	 * Only circleCreated true calls back with the new id. Parse errors and failures call back with
	 * 0 and an exception.
	 */
	public void CreateCircle(String circleName,
			final OnCreatedCallback callback) {
		RequestParams params = new RequestParams();
		params.put("circle_name", circleName);
		BrasaRioRestClient.getInstance().post("createCircle", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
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

	/**
	 * userIds is sent as one string. usersAdded false becomes an error; success calls back with
	 * (null, null).
	 */
	public void AddUsersToCircle(int circleId, String userIds,
			final OnResponseCallback callback) {
		RequestParams params = new RequestParams();
		params.put("circleid", String.valueOf(circleId));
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

	/**
	 * Only hasCircles true calls back, with a list of Circle objects built from id and name.
	 */
	public void GetCircles(final OnCirclesCallback callback) {
		BrasaRioRestClient.getInstance().get("getCircles", null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {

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




	/**
	 * Reports only success or failure.
	 */
	public static interface BooleanCallback {
		public void done(boolean success);
	}
    

	
/**
 * Blocks a user on the server. On success it cancels any notification shown for that user id, then
 * calls back with the raw reply. Local block state is not changed here; sync and BlockList apply
 * it.
 */
public void BlockUser(int userId, final OnResponseCallback callback){
		
		// Make an async call to GH to block the user
		RequestParams params = new RequestParams();
		params.put("userid",String.valueOf(userId));
		
		BrasaRioRestClient.getInstance().post("blockUser", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				Log.v(TAG, "Response: " + response.toString());
				if(isAuthorizationError(response)) {
					return;
				}
				
				GHUtils.getInstance().cancelNotification(userId);
				callback.done(response, null);
			}
			
			@Override
			public void onFailure(Throwable error) {
				Log.v(TAG, "Error: " + error.getMessage());
				callback.done(null, new BrasaRioException("Error: " + error.getMessage()));

			}});

	}
	
	
	
	
	/**
	 * The raw reply goes to callback, and local state is not changed.
	 */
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
	
	/**
	 * options is sent through String.valueOf, so a null value goes out as "null".
	 */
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
	 * Loads the personal block list, writes each entry to the database as a master or regular
	 * block, and posts all ids in one BlockedUser event. callback gets true for any parsed
	 * non-auth reply, with or without a list, and false on transport failure.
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
							if(masterblock)
								DatabaseManager.getInstance(context).masterBlockUser(id, contact, context);
							else
								DatabaseManager.getInstance(context).BlockUser(id, contact, context);	
							event.blockedIds.add(id);
							
						}
						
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
	 * Requests map clusters for a bounding box and zoom level. When attributes is given, it
	 * filters the clusters and also asks for attribute names. The reply goes out unparsed in
	 * ClustersReceived, with level truncated to an int (12.7 becomes 12) and gLabels echoed back.
	 */
	public void getClusters(double topLatitude, double bottomLatitude, double leftLongitude, double rightLongitude, final double level,final ArrayList<String> gLabels,final String attributes){


			RequestParams params = new RequestParams();
			params.put("topLatitude", String.valueOf(topLatitude));    	
			params.put("bottomLatitude", String.valueOf(bottomLatitude));
			params.put("leftLongitude", String.valueOf(leftLongitude));
			params.put("rightLongitude", String.valueOf(rightLongitude));
			params.put("level", String.valueOf(level));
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
					ClustersReceived event = new ClustersReceived();
					event.isSuccess = false;
					EventBus.getDefault().post(event);
				}});


	}


	/**
	 * Each of these helpers returns the image base URL plus a folder and the hash. A null, empty
	 * or "null" hash gives null, which covers how the server marks a missing hash.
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
	 * Evicts every memory-cache entry for uri, then deletes the disk-cache file if it exists.
	 */
	public void removeImageFromCache(String uri) {
		MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
		File file = ImageLoader.getInstance().getDiskCache().get(uri);
		if(file.exists())
			file.delete();
	}
	
	/**
	 * Sends the sound alert window together with the device's time zone offset, counted in quarter
	 * hours.
	 */
	public void updateSoundAlertTime(int minTime, int maxTime,final int requestId,final Context context){
		// Get current time zone offset in seconds

		DateTime dateTime = new DateTime();
		// offset is seconds east of UTC at this moment, so daylight saving is included. Example
		// UTC+5:30: 19800 s gives 5 hours = 20 quarters, and the 1800 s remainder adds 2, for 22.
		// For UTC-3:30, Java's division and remainder are both negative: -3*4 = -12, plus
		// -1800/900 = -2, for -14.
		int offset = dateTime.getZone().getOffset(dateTime.getMillis())/1000;
		int hoursOffset = offset/3600; // This is hour
		hoursOffset *= 4;  // Server counts the offset in quarter hours
		int minutesOffset = offset%3600; // Remaining seconds below one hour
		hoursOffset += minutesOffset/900; // Add the remaining quarter hours
		
		RequestParams params = new RequestParams();
		params.put("mintime", String.valueOf(minTime));
		params.put("maxtime", String.valueOf(maxTime));
		params.put("offset", String.valueOf(hoursOffset));
		// Needs a signed-in user, because the device id comes from currentUser.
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
				if(requestId==-1)
					GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_SOUND_ALERT_TIME);
				StopRequestService event = new StopRequestService();
				EventBus.getDefault().post( event);
			}});
		
	}

	
   
    /**
     * With no signed-in user it reports an exception right away and sends no request.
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
     * key[0] names the quota field and action is the endpoint. The reply is only logged.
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
    
    /**
     * Fetches the quota from the action endpoint and passes the raw reply on. Failures are
     * reported to callback and printed.
     */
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
	 * Stores the master daily quota when the reply has one. As in sync, -1 leaves the stored value
	 * unchanged.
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

	
	
	
	/**
	 * The raw points reply goes to callback. The empty catch also swallows any exception thrown by
	 * the callback itself.
	 */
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
	
	

	/**
	 * Passes the raw reply from action to callback.
	 */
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
	
	/**
	 * key[0] names the platform field, which is always "android".
	 */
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
	 * Replaces the local store catalog. When haveStoreItems is true the table is cleared, then
	 * each item is added with a description built from its quantity. StoreItemsReceived is posted
	 * after success, a parse error or a failure, but not after an authorization error.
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
						DatabaseManager.getInstance(context).clearStoreItems();
						JSONArray jsonArray = response.getJSONArray("storeItems");
						for(int i=0;i<jsonArray.length();i++){
							JSONObject sItems=jsonArray.getJSONObject(i);
							StoreItems storeItems = new StoreItems();
							storeItems.itemId = sItems.getInt("itemid");
							storeItems.type = sItems.getString("type");
							storeItems.pointCost = sItems.getInt("pointcost");
							storeItems.quantity = sItems.getInt("quantity");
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
	 * keys order: 0 product id, 1 platform.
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
	 * No authorization check: every successful reply goes straight to callback.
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
	 * Writes the quantity for each purchased type to the database. No event is posted.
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
	 * Reports quantityUsed for type; key 0 names the type field and key 1 the quantity field. The
	 * reply is read but not acted on.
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
	 * Stores every friend request in the reply. A FRIEND_REQUEST notification is added only for a
	 * newly stored request (status 1) sent by someone else and still open: not accepted, blocked,
	 * cancelled or denied.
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
							DatabaseManager.getInstance(context).createOrUpdateContact(contactTable.userId,contactTable.name,contactTable.imageHash,false,false,contactTable.showimage,contactTable.gender,contactTable.friendscount);
							FriendRequest request = BrasaRio.this.getFriendRequestFromJSON(jFriendRequest);
							request.contactTable = contactTable;
							// addFriendRequest gets false as its third argument here and true in
							// sync.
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
		// On success both users get a sync IM. The friend's user id comes from the stored contact
		// for friendid, so that contact must exist.
		params.put("friendid", String.valueOf(friendid));
		// Do request
		BrasaRioRestClient.getInstance().delete(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				boolean unfriend;
				try {
					if (!isAuthorizationError(response)) {
						unfriend = response.getBoolean("isunfriend");
						if (unfriend) {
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
		// crequestid is the local request id; once the server confirms, it is given the server's
		// requestid.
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
		// Cancel only sends sync IMs. Local rows are not changed here.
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
		// Same as cancel, but checks deniedFriendRequest.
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
		// queryKeys[0] names the request id field. On acceptance, the local request is marked
		// accepted, a Friends row is added with the server friendid, FriendRequestConfirmed is
		// posted, and both users get a sync IM.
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
		// Full list: every friend row is written with addFriend(..., false), followed by one
		// FriendsList event with fullList true.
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
		// Paged list of the current user's friends. GHUtils.saveFriendsInBackground handles
		// storage and events; only a failure posts from here.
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
		// Another user's friends: nothing is stored, and the JSON array goes out in FriendsList
		// with the user id. Any other outcome posts success=false.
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
					if (isAuthorizationError(response)) {
						return;
					}
					success = response.getBoolean("havefriendlist");
					if (success) {
						friendsList = response.getJSONArray("friendlist");
						FriendsList event = new FriendsList();
						event.success = true;
						event.userid = userid;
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

	/**
	 * Builds a conversation row from server JSON. A null messagecount leaves the field at its
	 * default. Parse errors are thrown to the caller.
	 */
	public ConversationTable getConversationTableFromJSON(JSONObject conversationJ, ContactTable contactT)
			throws JSONException, ParseException {
		ConversationTable conversationTable = new ConversationTable();
		conversationTable.conversationid = conversationJ.getInt("conversationid");
		conversationTable.updatedat = DateHelper.parseISO8601(conversationJ.getString("updatedat"));
		conversationTable.conversationType = conversationJ.getString("type").charAt(0);
		if (!conversationJ.isNull("messagecount"))
			conversationTable.messageCount = conversationJ.getInt("messagecount");
		conversationTable.contactTable = contactT;
		return conversationTable;
	}

	/**
	 * Returns null when any field is missing or a date does not parse.
	 */
	public Friends getFriendsFromJSON(JSONObject friendJ) {
		try {
			Friends friend = new Friends();
			friend.friend = friendJ.getBoolean("isfriend");
			friend.userid = friendJ.getInt("userid");
			friend.friendid = friendJ.getInt("friendid");
			friend.messageCount = friendJ.getInt("messagecount");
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
	
	/**
	 * viewed always starts false. blocked is not read from JSON and keeps its default.
	 */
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
			request.viewed = false;
			return request;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when a required field is missing. totalfriends is optional.
	 */
	public ContactTable getContactFromJSON(JSONObject contactJ) {
		try {
			ContactTable contactTable = new ContactTable();
			contactTable.userId = contactJ.getInt("userid");
			contactTable.name = contactJ.getString("firstname") + " " + contactJ.getString("lastname");
			contactTable.imageHash = contactJ.getString("imagehash");
			contactTable.showimage = contactJ.getBoolean("showimage");
			contactTable.gender = contactJ.getString("gender").charAt(0);
			if (!contactJ.isNull("totalfriends"))
				contactTable.friendscount = contactJ.getInt("totalfriends");
			return contactTable;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Turns one message JSON into a MessageTable linked to a conversation: either the given one,
	 * or a new one built from the message with updatedat set to now. The other participant's
	 * contact is read from the database. Returns null on a missing field or a bad date.
	 */
	public MessageTable getMessagesFromJSON(JSONObject messageJ, Context context, ConversationTable conversationTableJ){
		try {
			MessageTable messageTable = new MessageTable();
			messageTable.messageid = messageJ.getInt("messageid");
			messageTable.fromUserId = messageJ.getInt("useridfrom");
			messageTable.toUserId = messageJ.getInt("useridto");
			messageTable.messageType = messageJ.getString("messagetype").charAt(0);
			messageTable.content = messageJ.getString("content");
			messageTable.rootid = messageJ.getInt("friendid");
			messageTable.source = messageJ.getString("source").charAt(0);
			// Picture messages keep only the part after the last space
			if (messageTable.messageType == 'P') {
				messageTable.content = messageTable.content.substring(messageTable.content.lastIndexOf(' ')+1);
			}
			ContactTable userTableJ;
			// Own messages count as read. For other messages the server's read flag applies.
			if (messageTable.fromUserId == BrasaRio.getInstance().getCurrentUser().getUserId()) {
				messageTable.read = true;
				userTableJ = DatabaseManager.getInstance(context).getContactFromId(
						messageTable.toUserId); // get ContactTable
			} else {
				messageTable.read = messageJ.getBoolean("read");
				userTableJ = DatabaseManager.getInstance(context).getContactFromId(
						messageTable.fromUserId); // get ContactTable
			}
			// Every message that comes from the server is marked sent.
			messageTable.sent = true;
			messageTable.createdAt = DateHelper.parseISO8601(messageJ.getString("createdat"));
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
		// newconversationpage is always true. GHUtils.saveConversationsInBackground handles
		// storage.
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

	/**
	 * Posts a SendIM event with the text "sync" from the current user to toUserId. The event's
	 * subscribers do the actual sending. Needs a signed-in user.
	 */
	public void sendSyncIm(int toUserId) {
		SendIM im = new SendIM();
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
		// Each message is stored with addMessage(..., false) and tied to ct, and picture messages
		// also get their thumbnail. MessagePage is posted whether or not messages came back, but
		// not after an auth or error reply or a parse error.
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
					if (!isAuthorizationError(response) && (response.isNull("error") || !response.getBoolean("error"))) {
						boolean success;
						success = response.getBoolean("haveMessages");
						if (success) {
							JSONArray messages = response.getJSONArray("messages");
							for (int i = 0; i < messages.length(); i++) {
								JSONObject messageJ = messages.getJSONObject(i);
								MessageTable messageTable = getMessagesFromJSON(messageJ, context, ct);
								DatabaseManager.getInstance(context).addMessage(messageTable, false);
								if(messageTable.messageType == 'P'){
									GHUtils.getInstance().downloadPictureMessageThumbnail(messageTable, context);
								}
							}
						}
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
					// MessagePage is posted after a parsed reply and on failure, but not when
					// haveCount is missing.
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
		// The endpoint path is a string resource, and the returned url is stored in preferences.
		final String url = context.getString(R.string.shareUrl);
		// Do the request
		BrasaRioRestClient.getInstance().get(url, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Store data locally
					boolean success;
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
		// Reports count shares made through shareMedium. The reply is only read.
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
		// mrecentattributes goes out as one comma-separated string. The returned id and name pairs
		// are added to the local attribute table.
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
		// Deletes on the server only; the local attribute table is untouched.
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
		// gender is lowercased, so 'F' becomes "f". last_updated comes from the attributes
		// preferences, or "0" when never stored.
		params.put("updated", String.valueOf(updated));
		params.put("locale", Locale.getDefault().toString());
		params.put("gender", String.valueOf(gender).toLowerCase());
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
				// Retries once: a first failure (0) repeats the call with 1, and a second failure
				// (1) posts a failed AttributesList. Any other value does nothing.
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
		// Gender comes from preferences: "f" when it equals the localized female text, "m"
		// otherwise.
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
		// Sets the cover photo by name. The reply is only logged.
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





	/**
	 * Gets the raw reply or an exception. Some callers pass (null, null) on success, for example
	 * AddUsersToCircle.
	 */
	public interface OnResponseCallback {
		public void done(JSONObject jObj, BrasaRioException e);
	}

	/**
	 * Sets the profile image hash. The reply is only logged.
	 */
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

	/**
	 * A reply counts as an authorization error only when error is true and message contains
	 * "Authorization error"; it then posts AuthorizationError and returns true. A missing message
	 * field makes getString throw, which is caught and gives false.
	 */
	public boolean isAuthorizationError(JSONObject response){
		try {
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

	/**
	 * Here attributes holds field names: 0 facebook id, 1 access token.
	 */
	public void FacebookAddInfo(final String id, final String token, final String[] attributes, final String url, final Context context) {

		String fbid = id;
		String accesstoken = token;
		RequestParams params = new RequestParams();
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
								// interests collects names as "a,b," with a trailing comma before
								// it is handed to addInterests.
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
								ProfilePreferences.getInstance(context).setFacebookInfoUpdated(true);
								if (interests.length() > 0) {
									ProfilePreferences.getInstance(context).addInterests(interests);
								}

								Intent notificationIntent = new Intent(context, PopUp.class);
								notificationIntent.putExtra("status", "success");
								notificationIntent.putExtra("PopUpType", PopUp.PopUpType.addAccountInfoStatus);
								// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
								// non-Activity context, such as a service or the application
								// context.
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

	/**
	 * Runs GHUtils.checkVariables first. url must already contain a query string because "&time="
	 * is appended: "notify?id=5" becomes "notify?id=5&time=<millis>", so each call's URL is
	 * different.
	 */
	public void sendNotification(final String url, final Context context) {
		GHUtils.getInstance().checkVariables(context);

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

	/**
	 * Marks LinkedIn info as imported when the server reports updated.
	 */
	public void LinkedInAddInfo(final String url, final Context context) {
		RequestParams params = new RequestParams();
		params.put("account", "linkedin");
		BrasaRioRestClient.getInstance().put(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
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

	/**
	 * userid -1 leaves out the userid field. Results go out in UserImageList only when haveimages
	 * is true.
	 */
	public void getUserImages(final int userid, final int startLimit, final String url) {
		
		RequestParams params = new RequestParams();
		params.put("startLimit", String.valueOf(startLimit));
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

	/**
	 * An authorization error is reported to callback as "auth error", in addition to the
	 * AuthorizationError event.
	 */
	public void registerUserXmppServer(final String url, final OnResponseCallback callback) {
		BrasaRioRestClient.getInstance().post(url,null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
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
	 * EventBus handler, called on the main thread while this object is registered. A failed
	 * download (result other than 2) of a picture-message thumbnail, recognized by its temp path,
	 * that was not a replay is queued for retry by item id.
	 */
	public void onEventMainThread(DownloadFromServerResult event){

		if(event.getDownloadUri().contains("/brasaRio/.temp/thubmnails/") && event.getDownloadResult()!=2 && event.getRequestId() == -1) {

			GHUtils.getInstance().addToPendingRequest(event.getContext(), GHUtils.PENDING_REQUEST_TYPE.DOWNLOAD_PICTURE_MESSAGE_THUMBNAIL, event.getItemId());
		}
	}

	/**
	 * Pages photos by start and limit. Only hasPhotos true posts NewPhotosEvent.
	 */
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

	/**
	 * Uploads several photos in one request. Each is scaled so its longer side is 400 px, keeping
	 * proportions, then recompressed to JPEG at quality 100. For example, 800x600 becomes 400x300
	 * and 600x800 becomes 300x400; smaller images are scaled up. Any unreadable file stops the
	 * whole upload before the request.
	 */
	public void addUserPhotos(ArrayList<String> list, final Context context){

		RequestParams params = new RequestParams();

		params.put("userid", String.valueOf(getInstance().getCurrentUser().getUserId()));
		params.put("fileCount", String.valueOf(list.size()));

		for(String filename: list) {
			try {

				FileInputStream fin = new FileInputStream(new File(filename));

				//resize and compress image
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true; // inPurgeable is used to free up memory while required

				options.inInputShareable = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap image_pic = BitmapFactory.decodeStream(fin, null, options);
				if(image_pic == null) { fin.close(); return; }
				if(image_pic.getWidth()>image_pic.getHeight()) {
					int width = 400;
					int height = (int) (width * ((float)image_pic.getHeight() / image_pic.getWidth()));
					image_pic = Bitmap.createScaledBitmap(image_pic, width, height, true);
				}
				else {
					int height = 400;
					int width = (int) (height * ((float)image_pic.getWidth() / image_pic.getHeight()));
					image_pic = Bitmap.createScaledBitmap(image_pic, width, height, true);
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				image_pic.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				// Each part is keyed by the file's full local path; the server returns the file's
				// name as "filename" in "data".
				params.put(filename, new ByteArrayInputStream(baos.toByteArray()), "image.jpg", "image/jpeg");
				fin.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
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
						if(!response.getBoolean("error")){
							JSONArray dataJ = response.getJSONArray("data");
							ArrayList<Integer> photoIds = new ArrayList<Integer>();
							ArrayList<String> imageNames = new ArrayList<String>();
							for(int i=0;i<dataJ.length();i++ ) {

								int photoId = dataJ.getJSONObject(i).getInt("photoid");
								photoIds.add(photoId);
								String filename = dataJ.getJSONObject(i).getString("filename");
								imageNames.add(filename);

								// If a DELETE_PHOTO pending request exists for this file name,
								// modifyPendingRequest points it at the new photo id, and
								// RequestService is started to carry it out.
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

	/**
	 * voteUpHalo and unVoteUpHalo differ only in the action string.
	 */
	public void voteUpHalo(int cId, int haloid, int userid, int requestId, Context context) {
		voteHalo("voteUp", cId, haloid, userid, requestId, context);
	}

	public void unVoteUpHalo(int cId, int haloid, int userid, int requestId, Context context) {
		voteHalo("unVoteUp", cId, haloid, userid, requestId, context);
	}

	/**
	 * A null action sends nothing. On voteUpdated, the local halo takes the server's vote state
	 * and count, HaloVoteEvent reports it with the local cId, and a replay's pending request is
	 * released. A failed live call is queued as LIKE_HALO.
	 */
	public void voteHalo(String action, int cId, int haloid, int userid, final int requestId, final Context context) {

		if(action!=null) {
			RequestParams params = new RequestParams();
			params.put("action", action);
			params.put("haloid", String.valueOf(haloid));
			params.put("userid", String.valueOf(userid));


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

								if (response.getBoolean("voteUpdated")) {

									DatabaseManager.getInstance(context).updateHaloForLike(id, response.getBoolean("voteUp"), response.getInt("voteCount"));


									e = new HaloVoteEvent(true, response.getInt("voteCount"), itemid, response.getBoolean("voteUp"),  id);
									EventBus.getDefault().post(e);

									if (requestId != -1)
										EventBus.getDefault().post(new DeletePendingRequest(requestId));
								} else  {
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
							if (requestId == -1)
								GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.LIKE_HALO, voteAction, itemid, id, userid);
						}
					});

		}
	}

	/**
	 * haloids must not be empty: the loop adds a comma after each id and the last character is
	 * cut, so {3, 8} gives "3,8".
	 */
	public void getHaloVoteCount(int[] haloids, final int requestId, Context context) {
		StringBuilder sb = new StringBuilder();
		for (int haloid : haloids) {
			sb.append(String.valueOf(haloid)+",");
		}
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
							if(response.getBoolean("error")) {
								e.setSuccess(false);
								EventBus.getDefault().post(e);
								return;
							}

							JSONArray voteCounts = response.getJSONArray("voteCounts");
							for(int i = 0; i < voteCounts.length(); i++) {
								JSONObject voteCount = voteCounts.getJSONObject(i);
								// A null vote count is read as 0.
								e.put(voteCount.getInt("haloid"), voteCount.isNull("votecount") ? 0 : voteCount.getInt("votecount"));
							}
							// Once per reply: each DeletePendingRequest makes RequestService run the next entry.
							if (requestId != -1) EventBus.getDefault().post(new DeletePendingRequest(requestId));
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
						if (requestId == -1) GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.HALO_VOTE_COUNT, haloids);
					}
				});
	}
	
	/**
	 * Pages likers by offset. The JSON array goes out in HaloLikeUsersEvent; failures carry null.
	 */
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


	/**
	 * Turns coordinates into a place label using the geocoding URL from the brasario.geocode.url
	 * system property, or its default. The label language follows the device locale.
	 */
	public void reverseGeoCode(final int userid, double lon, double lat) {

		RequestParams params = new RequestParams();
		String url = System.getProperty("brasario.geocode.url", "https://nominatim.openstreetmap.org/reverse");

		params.put("format","json");
		params.put("lat", String.valueOf(lat));
		params.put("lon",String.valueOf(lon));
		params.put("accept-language", Locale.getDefault().getLanguage());
		params.put("zoom", "10");

		BrasaRioRestClient.getInstance().get(url, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				//parse json to text
				try {
					// Label: the first present of village, city, county and state, then ", " and
					// the country. City Lyon with country France gives "Lyon, France"; with only a
					// country the text starts with ", ". An empty label posts nothing.
					if(response.isNull("error")){
						StringBuilder sb = new StringBuilder();
						JSONObject locationJ = response.getJSONObject("address");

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

	/**
	 * PasswordChanged carries the server message when error is true.
	 */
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

	/**
	 * EmailIdChanged follows the same pattern as PasswordChanged.
	 */
	public void changeEmailId(String newEmail) {

		RequestParams params = new RequestParams();
		params.put("newEmailId", String.valueOf(newEmail));

		BrasaRioRestClient.getInstance().post("changeEmailId", params,	new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");
					if (isAuthorizationError(response)) return;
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

	/**
	 * Deletes on the server only; the reply is not acted on.
	 */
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


	/**
	 * Log calls also prefix "GH:", so tags read "GH:GH: BrasaRio".
	 */

	public void getPhotoLikeStatus(final int photoid) {

		// Posts PhotoLikeStatus with the server's like flag, or a failed status. An authorization
		// error posts nothing.
		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoid));

		BrasaRioRestClient.getInstance().get("photoLikeStatus", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new PhotoLikeStatus(true,photoid,response.getBoolean("likestatus")));
						} else {
							EventBus.getDefault().post(new PhotoLikeStatus(false,photoid));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PhotoLikeStatus(false,photoid));
			}
		});
	}


	/**
	 * Like and unlike both put the new like count in the event.
	 */
	public void likePhoto(final int photoid) {

		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoid));

		BrasaRioRestClient.getInstance().post("likePhoto", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new PhotoLikeStatus(true,photoid,true,response.getInt("likecount")));

						} else {
							EventBus.getDefault().post(new PhotoLikeStatus(false,photoid));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PhotoLikeStatus(false,photoid));
			}
		});
	}


	public void unlikePhoto(final int photoid) {

		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoid));

		BrasaRioRestClient.getInstance().delete("likePhoto", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new PhotoLikeStatus(true,photoid,false,response.getInt("likecount")));

						} else {
							EventBus.getDefault().post(new PhotoLikeStatus(false,photoid));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PhotoLikeStatus(false,photoid));
			}
		});
	}


	/**
	 * The likers array goes out in NewPhotoLikersEvent.
	 */
	public void getPhotoLikers(final int photoId, int offset, int limit) {

		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoId));
		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(limit));

		BrasaRioRestClient.getInstance().get("likePhoto", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new NewPhotoLikersEvent(true,photoId,response.getJSONArray("likers")));

						} else {
							EventBus.getDefault().post(new NewPhotoLikersEvent(false,photoId,null));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new NewPhotoLikersEvent(false,photoId,null));
			}
		});
	}


	/**
	 * callback gets the reply only when error is false; an error reply calls nothing.
	 */
	public void sendPhotoComment(int photoId, final String comment, final OnCommentCallback callback) {

		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoId));
		params.put("comment", comment);

		BrasaRioRestClient.getInstance().post("commentPhoto", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							callback.done(response, null);
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
					callback.done(null, new BrasaRioException(jexp.getMessage()));
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				callback.done(null, new BrasaRioException(throwable.getMessage()));
			}
		});
	}


	/**
	 * The comments array goes out in NewPhotoCommentsEvent; a parse error posts a failed event.
	 */
	public void getPhotoComments(final int photoId, int offset, int limit) {

		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoId));
		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(limit));

		BrasaRioRestClient.getInstance().get("commentPhoto", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new NewPhotoCommentsEvent(true,photoId,response.getJSONArray("comments")));

						} else {
							EventBus.getDefault().post(new NewPhotoCommentsEvent(false,photoId,null));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
					EventBus.getDefault().post(new NewPhotoCommentsEvent(false,photoId,null));
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new NewPhotoCommentsEvent(false,photoId,null));
			}
		});
	}

	/**
	 * CommentDeletedEvent carries the comment id only on success.
	 */
	public void deletePhotoComments(final int commentid) {

		RequestParams params = new RequestParams();
		params.put("commentid", String.valueOf(commentid));

		BrasaRioRestClient.getInstance().delete("commentPhoto", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new CommentDeletedEvent(true,commentid));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
					EventBus.getDefault().post(new CommentDeletedEvent(false));
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new CommentDeletedEvent(false));
			}
		});
	}

	/**
	 * Posts both counts on success, or a failed event.
	 */
	public void getPhotoLikeAndCommentCount(final int photoid) {

		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoid));

		BrasaRioRestClient.getInstance().get("photoLikeAndCommentCount", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new PhotoLikeAndCommentCount(
									photoid,
									true,
									response.getInt("likecount"),
									response.getInt("commentcount")));
						} else {
							EventBus.getDefault().post(new PhotoLikeAndCommentCount(photoid,false));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PhotoLikeAndCommentCount(
						photoid,
						false));
			}
		});
	}



	/**
	 * Builds FeedBackOptions from id and option text. A parse error or failure posts an empty
	 * FeedBackOptionList; hasOptions false posts nothing.
	 */
	public void getFeedBackOptions() {
		BrasaRioRestClient.getInstance().get("feedbackoptions", null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {

						boolean hasOptions = response.getBoolean("hasOptions");

						if(hasOptions) {

							ArrayList<FeedBack.FeedBackOptions> options = new ArrayList<FeedBack.FeedBackOptions>();

							FeedBack.FeedBackOptions object;
							JSONObject messageJ;

							JSONArray messages = response.getJSONArray("options");

							for(int i = 0; i < messages.length(); i++){

								messageJ = messages.getJSONObject(i);
								object = new FeedBack.FeedBackOptions();
								object.id = messageJ.getInt("id");
								object.option = messageJ.getString("option");

								options.add(object);
							}

							FeedBackOptionList event = new FeedBackOptionList();
							event.options = options;
							EventBus.getDefault().post(event);
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
					FeedBackOptionList event = new FeedBackOptionList();
					EventBus.getDefault().post(event);
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				FeedBackOptionList event = new FeedBackOptionList();
				EventBus.getDefault().post(event);	
			}
		});
	}



	/**
	 * Sends feedback text to appReview. Replies are only checked for authorization errors.
	 */
	public void updateReviewFeedback(String feedBack) {
		RequestParams params = new RequestParams();
		params.put("feedback", feedBack);

		BrasaRioRestClient.getInstance().put("appReview", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){
				if(!isAuthorizationError(response)) {

				}
			}

			@Override
			public void onFailure(Throwable throwable){
			}
		});
	}

	/**
	 * option becomes the field name, so updateReview("rated", true) sends rated=true.
	 */
	public void updateReview(String option, boolean val) {
		RequestParams params = new RequestParams();
		params.put(option, String.valueOf(val));

		BrasaRioRestClient.getInstance().put("appReview", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){
				if(!isAuthorizationError(response)) {

				}
			}

			@Override
			public void onFailure(Throwable throwable){
			}
		});
	}


	/********************************************************************************************
	 *
	 *							GH-TRANSLATION ENGINE
	 *
	 *********************************************************************************************/

	public void translate(String query, String from, OnTranslate callback) {

		// target is the first two characters of the default locale, so "pt_BR" gives "pt".
		final String source = from;
		final String target = Locale.getDefault().toString().substring(0,2);
		final String text = query;

		RequestParams params = new RequestParams();
		params.put("key", "YOUR_GOOGLE_API_KEY");

		if(source != null) {
			params.put("source", source);
		}
		params.put("target", target);

		params.put("q", query.trim());


		// When the source equals the target, the text comes back unchanged with no request.
		if(source != null && source.equals(target)) {
			callback.done(source, target, text, null);

		} else if(source == null && (source != null || query.length() > 50)) {
			// This branch runs when the source is unknown and the text is longer than 50
			// characters: detectLanguage works on a trimmed sample first, then the translation
			// request adds the detected source. Shorter texts with no source go to the last
			// branch, where the translation reply reports detectedSourceLanguage itself.
			detectLanguage(query, new OnDetectLanguage() {

				@Override
				public void done(String sourceLanguage, BrasaRioException e) {
					if(e == null) {
						// A detected language equal to the target also skips the request.
						if(sourceLanguage.equals(target)) {
							callback.done(sourceLanguage, target, text, null);

						} else {
							params.put("source", sourceLanguage);

							BrasaRioRestClient.getInstance().get(
									System.getProperty("brasario.translate.url", "https://www.googleapis.com/language/translate/v2"), params, new JsonHttpResponseHandler() {

										@Override
										public void onSuccess(JSONObject response){

											try {
												String translation = response.getJSONObject("data")
														.getJSONArray("translations").getJSONObject(0)
														.getString("translatedText");

												// Five HTML entities in the returned text are
												// replaced with their characters before the
												// callback.
												HashMap<String, String> htmlCodesMap= new HashMap<String, String>();
												htmlCodesMap.put("&amp;", "&");
												htmlCodesMap.put("&lt;", "<");
												htmlCodesMap.put("&gt;", ">");
												htmlCodesMap.put("&quot;", "\"");
												htmlCodesMap.put("&#39;", "\'");
												Set<String> htmlCodes = htmlCodesMap.keySet();

												Iterator<String> htmlCodesIterator = htmlCodes.iterator();
												String key;
												String value;

												while(htmlCodesIterator.hasNext()) {

													key = htmlCodesIterator.next();
													value = htmlCodesMap.get(key);
													translation = translation.replace(key, value);
												}

												callback.done(sourceLanguage, target, translation, null);

											} catch (JSONException e) {
												e.printStackTrace();
												callback.done(null, null, null, new BrasaRioException(e.getMessage()));
											}
										}

										@Override
										public void onFailure(Throwable throwable){
											Log.d("GH:" + TAG, "Translation failed");
											callback.done(null, null, null, new BrasaRioException(throwable.getMessage()));
										}
									});
						}
					} else {
						callback.done(null, null, null, new BrasaRioException(e.getMessage()));
					}
				}
			});

		} else {
			BrasaRioRestClient.getInstance().get(
					System.getProperty("brasario.translate.url", "https://www.googleapis.com/language/translate/v2"), params, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject response){

							try {
								// A known source is returned unchanged. Otherwise the language
								// detected by the translation reply is reported.
								String resultantSource = source;
								if(resultantSource == null) {
									resultantSource = response.getJSONObject("data")
											.getJSONArray("translations").getJSONObject(0)
											.getString("detectedSourceLanguage");
								}

								String translation = response.getJSONObject("data")
										.getJSONArray("translations").getJSONObject(0)
										.getString("translatedText");

								HashMap<String, String> htmlCodesMap= new HashMap<String, String>();
								htmlCodesMap.put("&amp;", "&");
								htmlCodesMap.put("&lt;", "<");
								htmlCodesMap.put("&gt;", ">");
								htmlCodesMap.put("&quot;", "\"");
								htmlCodesMap.put("&#39;", "\'");
								Set<String> htmlCodes = htmlCodesMap.keySet();

								Iterator<String> htmlCodesIterator = htmlCodes.iterator();
								String key;
								String value;

								while(htmlCodesIterator.hasNext()) {

									key = htmlCodesIterator.next();
									value = htmlCodesMap.get(key);
									translation = translation.replace(key, value);
								}

								callback.done(resultantSource, target, translation, null);

							} catch (JSONException e) {
								e.printStackTrace();
								callback.done(null, null, null, new BrasaRioException(e.getMessage()));
							}
						}

						@Override
						public void onFailure(Throwable throwable){
							Log.d("GH:" + TAG, "Translation falied");
							callback.done(null, null, null, new BrasaRioException(throwable.getMessage()));
						}
					});
		}
	}


	/**
	 * Detects the language of a sample of query. Up to 50 characters are sent as they are. Longer
	 * text loses emoji ranges, punctuation, brackets and digits, whitespace runs collapse to one
	 * space, and if it is still over 50 characters it is cut to 51 and then back to the last
	 * space.
	 */
	public void detectLanguage(String query, final OnDetectLanguage callback) {
		String URL = System.getProperty("brasario.translate.url", "https://www.googleapis.com/language/translate/v2") + "/detect";
		RequestParams params = new RequestParams();
		String queryToSend;

		if(query.length() <= 50) {
			queryToSend = query;

		} else {
			Pattern emojiPattern = Pattern.compile("[\\x{1F300}-\\x{1F5FF}]|"+"[\\x{1F600}-\\x{1F64F}]|"+"[\\x{1F680}-\\x{1F6FF}]|"+
					"[\\x{2600}-\\x{26FF}]|"+"[\\x{2700}-\\x{27BF}]");
			Matcher emojiMatcher = emojiPattern.matcher(query);

			queryToSend = emojiMatcher.replaceAll("").replaceAll("[~`!@#$%^&*()_+={}\\|:\";',./<>?'.-]", "").replaceAll("\\[", "").replaceAll("\\]", "")
					.replaceAll("\\d", "").replaceAll("\\s+", " ");

			if(queryToSend.length() > 50) {
				// Example: a 60-letter sample keeps its first 51 characters; if the last space is
				// at index 44, the first 44 characters are sent.
				queryToSend = queryToSend.substring(0,51);
				// cut at the last word boundary, if there is one
				int lastSpace = queryToSend.lastIndexOf(' ');
				if(lastSpace > 0) {
					queryToSend = queryToSend.substring(0,lastSpace);
				}
			}
		}
		params.put("key", "YOUR_GOOGLE_API_KEY");

		params.put("q", queryToSend.trim());

		BrasaRioRestClient.getInstance().get(URL, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){
				try {
					// The language is read from data.detections[0][0].language.
					String sourceLanguage = response.getJSONObject("data")
							.getJSONArray("detections").getJSONArray(0).getJSONObject(0).getString("language");

					callback.done(sourceLanguage, null);

				} catch (JSONException e) {
					e.printStackTrace();
					callback.done(null, new BrasaRioException(e.getMessage()));
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "Language detection falied");
				callback.done(null, new BrasaRioException(throwable.getMessage()));
			}
		});
	}

	/***************************************************************************************
	 * 											Callback Interfaces
	 ****************************************************************************************/




	public interface OnDetectLanguage {
		/**
		 * Gets a language code or an exception.
		 */
		public void done(String sourceLanguage, BrasaRioException e);
	}




	public interface OnReadyCallback {
		public void done(ArrayList<?> result, BrasaRioException e);
	}




	public interface OnSentCallback {
		public void done(int id, Date sentDate, BrasaRioException e);
	}



	/**
	 * Gets the comment reply or an exception.
	 */
	public interface OnCommentCallback {
		public void done(JSONObject response, BrasaRioException e);
	}
}
