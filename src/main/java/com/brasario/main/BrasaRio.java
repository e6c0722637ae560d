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

public class BrasaRio {
	private static final String TAG = "GH: " + BrasaRio.class.getSimpleName();
	public interface SignUpCallback {
		void done(BrasaRioException e);
	}
	
	public interface LogInCallback {
		void done(BrasaRioException e, boolean isNewUser);
	}
	
	public interface OnProfileCallback {
		void done(UserProfile p, BrasaRioException e);
	}
	
	public interface OnPrivacyCallback {
		void done(UserPrivacy p, BrasaRioException e);
	}
	
	private static BrasaRio INSTANCE = null;
	
	/**
	 * This is synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized BrasaRio getInstance() {
		if (INSTANCE == null)
		      INSTANCE = new BrasaRio();

		   return(INSTANCE);
		
	}
	
	private BrasaRio() {
	}
	
	private BrasaRioUser currentUser;
	public BrasaRioUser getCurrentUser() {
		return currentUser;
	}
	
	public void setCurrentUser(BrasaRioUser ghUser) {
		currentUser = ghUser;
	}
	
	/**
	 * The keys array must hold at least ten entries. Indexes 0 to 3 and 6 to 9 are read here.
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
		params.put(keys[6], String.valueOf(gender));
		params.put(keys[9], language);
		// -200 marks an unknown location
		if (lat != -200) {
			params.put(keys[7], String.valueOf(lat));
			params.put(keys[8], String.valueOf(lng));
		}
		BrasaRioRestClient.getInstance().post(url, params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
		        try {
		        	// A missing or false "registered" is reported with the server's "message". If
		        	// "message" is also absent, the JSONException path reports instead.
		        	if (response.isNull("registered") || !response.getBoolean("registered")) {
			             BrasaRioException ex = new BrasaRioException(response.getString("message"));
			             callback.done(ex);
		        	} else {
			        	BrasaRioUser user  = new BrasaRioUser();
						user.setSessionToken(response.getString("token"));
						user.setUserId(response.getInt("userid"));
						user.setEmail(email);
						// The user becomes current before the callback runs, so the callback can
						// rely on getCurrentUser.
						setCurrentUser(user);
						
						callback.done(null);
		        	}
		        	
		        } catch (JSONException jexp) {
		            BrasaRioException ex = new BrasaRioException(jexp.toString());
		            callback.done(ex);
		        }
			}

			@Override
		    public void onFailure(Throwable throwable) {
		        // Failed
		    	callback.done(new BrasaRioException("Error: " + throwable.getMessage()));
		    }
		});
			
			
			
		
	}
	
	/**
	 * The keys array needs at least two entries.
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
		            // A missing "logged_in" ends in the JSONException branch rather than "Wrong
		            // Credentials". isNewUser is always false for this login.
		            if (response.getBoolean("logged_in")) {
		            	BrasaRioUser user  = new BrasaRioUser();
						user.setSessionToken(response.getString("token"));
						user.setUserId(response.getInt("userid"));
						user.setEmail(email);
						setCurrentUser(user);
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
	 * The keys array needs at least five entries.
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
			        // No success flag is checked. A reply without "token", "userid" or "newuser"
			        // is reported as a JSONException, but the current user is already replaced
			        // once "newuser" is the only key missing.
			        try {
			            BrasaRioUser user  = new BrasaRioUser();
						user.setSessionToken(response.getString("token"));
						user.setUserId(response.getInt("userid"));
						user.setEmail(email);
						setCurrentUser(user);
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
	 * No failure handler is given, so a failed logout is not reported to anyone.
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
	
	public void GetUserProfile(final OnProfileCallback callback, final Context context) {
		BrasaRioRestClient.getInstance().get("userProfile", null,
				new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(JSONObject response) {
				try {
					// On an authorization error the callback is never called, so the caller gets
					// neither a profile nor an exception.
					if (!BrasaRio.this.isAuthorizationError(response)) {
						
					
				        JSONObject jProfile = response.getJSONObject("info");
						UserProfile profile = new UserProfile();
						profile.setFirstName(jProfile.getString("firstname"));
						profile.setLastName(jProfile.getString("lastname"));
						profile.setBio(jProfile.getString("bio"));
						profile.setEmail(jProfile.getString("email"));
						profile.setPhone(jProfile.getString("phone"));
						profile.setImageHash(jProfile.getString("imagehash"));
						// Gender is matched against the localized male and female strings, so the
						// result depends on the device language.
						profile.setGender(jProfile.getString("gender"), context.getString(R.string.male), 
								context.getString(R.string.female));
						
						// org.json's getString turns a JSON null into the text "null", so nulls
						// are detected by string comparison here and below.
						if (!jProfile.getString("birthday").equals("null")) {
							profile.setBirthday(DateHelper.parseISO8601(jProfile.getString("birthday")));
						}
						
						if (profile.getBio().equals("null"))
							profile.setBio("");
						if (profile.getPhone().equals("null"))
							profile.setPhone("");
						
						int points = jProfile.getInt("points");
						ProfilePreferences.getInstance(context).setPoints(points);
						
						String attributes = jProfile.getString("attributes");
						if (attributes != null && attributes.length() > 0) {
							// A comma list becomes hashtags, so "music,art" turns into "#music
							// #art".
							attributes = "#" + attributes.replaceAll(",", " #");
							profile.setInterests(attributes);
						}
						
						profile.setCoverPhoto(jProfile.getString("coverphoto"));
						profile.setTotalImages(jProfile.getInt("totalphotos"));
						profile.setTotalfriends(jProfile.getInt("totalfriends"));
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
	 * Empty fields are sent as the text "null", which mirrors how GetUserProfile reads them back.
	 * A requestId of -1 means the call is new rather than replayed from the pending store.
	 */
	public void SetUserProfile(UserProfile profile, final int requestId, final Context context) {
		RequestParams params = new RequestParams();
		String bio;
		if (profile.getBio() == null || profile.getBio().equals(""))
			bio = "null";
		else
			bio = profile.getBio();
		
		String birthday;
		if (profile.getBirthday() == null)
			birthday = "null";
		else
			birthday = DateHelper.formatBirthday(profile.getBirthday());
		
		char gender;
		// An empty gender is sent as 'n'. Anything other than the localized female string is sent
		// as 'm'.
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
			            if (response.getBoolean("updated")) {
			            	// Only a replayed request has a stored row to delete.
			            	if (requestId != -1)
			            		DatabaseManager.getInstance(context).deletePendingRequest(requestId);
			            	
							ProfileSent event = new ProfileSent();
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
				// Only a new request is queued. A replay that fails keeps its existing row instead
				// of adding a duplicate.
				if (requestId == -1)
		        	GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE);
		       
				// This is posted on every failure so a running request service can stop.
				StopRequestService event = new StopRequestService();
				EventBus.getDefault().post(event);
		        
		    }
		});
	}
	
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
			            if (response.getBoolean("updated")) {
			            	// Only a replayed request has a stored row to delete.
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
				// Only a new request is queued, so a failed replay is not stored twice.
				if (requestId == -1)
		        	GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_PRIVACY);
				
				StopRequestService event = new StopRequestService();
				EventBus.getDefault().post(event);
		        
		    }
		});
	}
	
	/**
	 * No failure handler is given, so a failed update is silently dropped.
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
		Halo halo = new Halo();
		halo.setHaloId(jHalo.getInt("haloid"));
		// This is overwritten from "halotype" below whenever parsing gets that far.
		halo.setHaloType('T');
		halo.setContent(jHalo.getString("content"));
		halo.setFromAddress(jHalo.getString("address"));
		halo.HaloDirection = direction;
		halo.setVoteUp(jHalo.getBoolean("voteup"));
		halo.setVoteCount(jHalo.isNull("votecount") ? 0 : jHalo.getInt("votecount"));

		// false: sent by the current user, true: received
		if (!direction) {
			Contact contact = DatabaseManager.getInstance(context).getContactWithId(getCurrentUser().getUserId());
			halo.getContact().setUserId(contact.getUserId());
			halo.getContact().setName(GHUtils.myName);
			halo.getContact().setImageHash(contact.getImageHash());
			halo.setSent(true);
			halo.setRead(true);
			halo.setRead(true);
		}
		else if (direction) {
			Contact contact = halo.getContact();
			contact.setUserId(jHalo.getInt("userid"));
			halo.setRead(jHalo.getBoolean("read"));
			contact.setName(jHalo.getString("firstname") + " " + jHalo.getString("lastname"));
			contact.setImageHash(jHalo.getString("imagehash"));
			contact.setGender(jHalo.getString("gender").charAt(0));
			contact.setShowImage(jHalo.getBoolean("showimage"));
		}

		if (jHalo.has("attributesarray")) {
			String attributeArray = jHalo.getString("attributesarray");
			if (attributeArray != null && attributeArray.length() > 0 && !attributeArray.equalsIgnoreCase("null")) {
				// Punctuation inside attribute names is removed too, so a name keeps only its
				// letters, digits and spaces.
				attributeArray = attributeArray.replaceAll("[\\p{Punct}&&[^,]]", "");
				String[] attributes = attributeArray.split(",");
				// The string must hold id, name, flag triples. Every punctuation mark except the
				// comma was stripped above, so "{(3,music,t),(5,art,f)}" becomes
				// "3,music,t,5,art,f" and yields two attributes. A count that is not a multiple of
				// three throws an ArrayIndexOutOfBoundsException on k+1 or k+2.
				for (int k=0; k<attributes.length; k+=3) {
					Attributes attributeT = new Attributes();
					attributeT.attributeid = Integer.parseInt(attributes[k]);
					attributeT.attribute = attributes[k+1];
					// Any flag whose first character is a lowercase 't' counts as true.
					attributeT.showasinterest = (attributes[k+2].charAt(0) == 't')? true : false;

					DatabaseManager.getInstance(context).addAttribute(attributeT);
					halo.addAttributeToList(attributeT);
				}
			}
		}

		if (jHalo.has("userattributesarray")) {
			String attributeArray = jHalo.getString("userattributesarray");
			if (attributeArray != null && attributeArray.length() > 0 && !attributeArray.equalsIgnoreCase("null")) {
				attributeArray = attributeArray.replaceAll("[\\p{Punct}&&[^,]]", "");
				String[] attributes = attributeArray.split(",");
				for (int k=0; k<attributes.length; k+=3) {
					Attributes attributeT = new Attributes();
					attributeT.attributeid = Integer.parseInt(attributes[k]);
					attributeT.attribute = attributes[k+1];
					// Unlike the halo attributes above, only a flag of exactly "t" or "T" counts
					// as true here.
					attributeT.showasinterest = attributes[k+2].equalsIgnoreCase("t");

					DatabaseManager.getInstance(context).addAttribute(attributeT);
					halo.addUserAttributeToList(attributeT);
				}
			}
		}

		if (jHalo.has("totalfriends"))
			halo.getContact().setTotalFriends(jHalo.getInt("totalfriends"));

		halo.setCreatedAt(DateHelper.parseISO8601(jHalo.getString("createdat")));
		// A new halo starts with its update time equal to its creation time.
		halo.setUpdatedAt(halo.getCreatedAt());
		halo.setHaloType(jHalo.getString("halotype").charAt(0));

		// Only 'P' halos read "haloimage", so the key is required for that type alone.
		if (halo.getHaloType() == 'P')
			halo.setHaloImage(jHalo.getString("haloimage"));

		// JSON null is read as the text "null" and stored as a real null.
		if (jHalo.getString("language").equals("null")) 
			halo.setLanguage(null);
		else
			halo.setLanguage(jHalo.getString("language"));

		return halo;
	}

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

		// The current user must be set, or this throws a NullPointerException. Own responses carry
		// only the user id as contact data.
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

		Halo tHalo = DatabaseManager.getInstance(context).getHalo(jResponse.getInt("haloid"));

		// Callers must handle a null return, because the response is dropped here rather than
		// stored without its halo.
		if (tHalo == null) {
			// Parent halo is not stored yet: fetch it instead
			getHaloForResponse(jResponse, context);
			return null;
		} else {
			int responseKey;
			// For a halo the current user sent, each response is keyed by the other party. If the
			// current user is 7, a response from 12 to 7 gets key 12, and one from 7 to 12 also
			// gets key 12. Every response to a received halo is keyed by 7.
			if (!tHalo.HaloDirection) {
				responseKey = (response.getFromUserId() == getCurrentUser().getUserId()) ? response.getToUserId() : response.getFromUserId();
			} else {
				responseKey = getCurrentUser().getUserId();
			}
			response.setResponseKey(responseKey);
		}

		return response;
	}
	
}
