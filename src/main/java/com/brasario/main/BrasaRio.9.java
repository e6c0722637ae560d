package com.brasario.main;

import android.graphics.Bitmap;
import com.brasario.main.entity.Circle;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.UserPrivacy;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.CommentDeletedEvent;
import com.brasario.main.event.FeedBackOptionList;
import com.brasario.main.event.NewPhotoCommentsEvent;
import com.brasario.main.event.NewPhotoLikersEvent;
import com.brasario.main.event.PhotoLikeAndCommentCount;
import com.brasario.main.event.PhotoLikeStatus;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.view.FeedBack;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrasaRio {
	/**
	 * Log calls also prefix "GH:", so tags read "GH:GH: BrasaRio".
	 */
	private static final String TAG = "GH: " + BrasaRio.class.getSimpleName();

	/**
	 * Posts PhotoLikeStatus with the like state when the call succeeds. It posts a failure event
	 * on a server error or a network failure. An authorization error or a malformed response posts
	 * nothing, so subscribers must not wait on an event.
	 */
	public void getPhotoLikeStatus(final int photoid) {

		RequestParams params = new RequestParams();
		params.put("photoid", String.valueOf(photoid));

		BrasaRioRestClient.getInstance().get("photoLikeStatus", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response){

				try {
					Log.d("GH:" + TAG, "HTTP response received, Success");

					if(!isAuthorizationError(response)) {
						if(!response.getBoolean("error")) {
							EventBus.getDefault().post(new PhotoLikeStatus(true,(int)photoid,response.getBoolean("likestatus")));
						} else {
							EventBus.getDefault().post(new PhotoLikeStatus(false,(int)photoid));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PhotoLikeStatus(false,(int)photoid));
			}
		});
	}


	/**
	 * On success the event carries liked=true and the server's new like count.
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
							EventBus.getDefault().post(new PhotoLikeStatus(true,(int)photoid,true,response.getInt("likecount")));

						} else {
							EventBus.getDefault().post(new PhotoLikeStatus(false,(int)photoid));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PhotoLikeStatus(false,(int)photoid));
			}
		});
	}


	/**
	 * Uses DELETE on the same endpoint that likePhoto posts to. On success the event carries
	 * liked=false and the updated count.
	 */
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
							EventBus.getDefault().post(new PhotoLikeStatus(true,(int)photoid,false,response.getInt("likecount")));

						} else {
							EventBus.getDefault().post(new PhotoLikeStatus(false,(int)photoid));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new PhotoLikeStatus(false,(int)photoid));
			}
		});
	}


	/**
	 * The same endpoint, read with GET, pages through likers by offset and limit. The failure
	 * event carries a null array.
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
							EventBus.getDefault().post(new NewPhotoLikersEvent(true,(int)photoId,response.getJSONArray("likers")));

						} else {
							EventBus.getDefault().post(new NewPhotoLikersEvent(false,(int)photoId,null));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new NewPhotoLikersEvent(false,(int)photoId,null));
			}
		});
	}


	/**
	 * The callback fires when error is false, on a JSON error, or on a network failure. A
	 * server-reported error or an authorization error produces no call.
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
							// The raw response goes to the callback, and e is null.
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
	 * Every failure path here, including a malformed response, posts an event with a null comment
	 * array.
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
							EventBus.getDefault().post(new NewPhotoCommentsEvent(true,(int)photoId,response.getJSONArray("comments")));

						} else {
							EventBus.getDefault().post(new NewPhotoCommentsEvent(false,(int)photoId,null));
						}
					}
				} catch (JSONException jexp) {
					Log.e(TAG,jexp.getMessage());
					EventBus.getDefault().post(new NewPhotoCommentsEvent(false,(int)photoId,null));
				}
			}

			@Override
			public void onFailure(Throwable throwable){
				Log.d("GH:" + TAG, "HTTP response received, Failed");
				EventBus.getDefault().post(new NewPhotoCommentsEvent(false,(int)photoId,null));
			}
		});
	}

	/**
	 * Only the success event carries the comment id. Failure events carry none, and a
	 * server-reported error posts nothing.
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
	 * Counts are read only when error is false. A missing likecount or commentcount field only
	 * logs.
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
							EventBus.getDefault().post(new PhotoLikeAndCommentCount((int) photoid,false));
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
	 * An event is posted only when hasOptions is true. A JSON error or network failure posts an
	 * event whose options were never set.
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

							// A malformed entry aborts the whole list, and the empty event is
							// posted instead.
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
	 * The response is not read beyond the authorization check, and failures are ignored.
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
	 * The option name itself becomes the parameter key, with "true" or "false" as its value.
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

		// The callback gets source, target and translated text, with e null on success. On any
		// failure all three strings are null.
		final String source = from;
		// Keeps only the first two characters of the locale string, so "en_US" becomes "en". A
		// locale string shorter than two characters makes substring throw before any request is
		// built.
		final String target = Locale.getDefault().toString().substring(0,2);
		final String text = query;

		RequestParams params = new RequestParams();
		params.put("key", "YOUR_GOOGLE_API_KEY");

		if(source != null) {
			params.put("source", source);
		}
		params.put("target", target);

		// Only the request copy is trimmed. The same-language shortcut hands back the untrimmed
		// query.
		params.put("q", query.trim());


		// When the source already equals the device language, nothing is sent and the original
		// text is returned as the translation.
		if(source != null && source.equals(target)) {
			callback.done(source, target, text, null);

		} else if(source == null && (source != null || query.length() > 50)) {
			// This branch runs only when no source was given and the query is longer than 50
			// characters. In that case the language is detected first, on a cleaned and shortened
			// copy of the text.
			detectLanguage(query, new OnDetectLanguage() {

				@Override
				public void done(String sourceLanguage, BrasaRioException e) {
					if(e == null) {
						if(sourceLanguage.equals(target)) {
							callback.done(sourceLanguage, target, text, null);

						} else {
							// The detected language is added to the same params, so the
							// translation request carries key, target, q and source.
							params.put("source", sourceLanguage);

							BrasaRioRestClient.getInstance().get(
									"https://www.googleapis.com/language/translate/v2", params, new JsonHttpResponseHandler() {

										@Override
										public void onSuccess(JSONObject response){

											try {
												String translation = response.getJSONObject("data")
														.getJSONArray("translations").getJSONObject(0)
														.getString("translatedText");

												// The translated text comes back with these HTML
												// entities, and they are replaced with plain
												// characters before it reaches the callback.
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
			// Short queries, or queries with a given source, go straight to translation. When
			// source is null the service detects the language itself.
			BrasaRioRestClient.getInstance().get(
					"https://www.googleapis.com/language/translate/v2", params, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject response){

							try {
								// With no source given, the language reported by the service is
								// passed back as the source.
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
	 * Reports the detected language code through the callback, or null with an exception.
	 */
	public void detectLanguage(String query, final OnDetectLanguage callback) {
		String URL = "https://www.googleapis.com/language/translate/v2/detect";
		RequestParams params = new RequestParams();
		String queryToSend;

		// Queries of up to 50 characters are sent for detection unchanged.
		if(query.length() <= 50) {
			queryToSend = query;

		} else {
			// Longer queries lose emoji in these code point ranges, then punctuation, square
			// brackets and digits. Runs of whitespace then collapse to single spaces.
			Pattern emojiPattern = Pattern.compile("[\\x{1F300}-\\x{1F5FF}]|"+"[\\x{1F600}-\\x{1F64F}]|"+"[\\x{1F680}-\\x{1F6FF}]|"+
					"[\\x{2600}-\\x{26FF}]|"+"[\\x{2700}-\\x{27BF}]");
			Matcher emojiMatcher = emojiPattern.matcher(query);

			queryToSend = emojiMatcher.replaceAll("").replaceAll("[~`!@#$%^&*()_+={}\\|:\";',./<>?'.-]", "").replaceAll("\\[", "").replaceAll("\\]", "")
					.replaceAll("\\d", "").replaceAll("\\s+", " ");

			if(queryToSend.length() > 50) {
				// Keeps 51 characters so that a space at index 50 still lets a word ending at
				// index 49 stay whole. The cut below then drops any partial last word.
				queryToSend = queryToSend.substring(0,51);
				// cut at the last word boundary, if there is one
				int lastSpace = queryToSend.lastIndexOf(' ');
				// If there is no space, or the only one is at index 0, all 51 characters are kept
				// and the query may end mid-word.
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
					// Takes the first detection of the first query, at
					// data.detections[0][0].language.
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

	public interface SignUpCallback {
		public void done(BrasaRioException e);
	}

	public interface LogInCallback {
		public void done(BrasaRioException e, boolean isNewUser);
	}

	/**
	 * On success e is null. On error every string argument is null.
	 */
	public interface OnTranslate {
		public void done(String sourceLanguage, String targetLanguage, String translation, BrasaRioException e);
	}

	/**
	 * sourceLanguage is null exactly when e is set.
	 */
	public interface OnDetectLanguage {
		public void done(String sourceLanguage, BrasaRioException e);
	}

	public interface OnProfileCallback {
		public void done(UserProfile profile, BrasaRioException e);
	}

	public interface OnPrivacyCallback {
		public void done(UserPrivacy privacy, BrasaRioException e);
	}

	public interface BooleanCallback {
		public void done(boolean val);
	}

	public interface OnReadyCallback {
		public void done(ArrayList<?> result, BrasaRioException e);
	}

	public interface OnImageCallback {
		public void done(Bitmap image, BrasaRioException e);
	}

	public interface OnContactsCallback {
		public void done(List<Contact> contacts, BrasaRioException e);
	}

	public interface OnCirclesCallback {
		public void done(List<Circle> circles, BrasaRioException e);
	}

	public interface OnSentCallback {
		public void done(int id, Date sentDate, BrasaRioException e);
	}

	public interface OnCreatedCallback {
		public void done(int id, BrasaRioException e);
	}

	public interface OnResponseCallback {
		public void done(JSONObject response, BrasaRioException e);
	}

	/**
	 * response is null whenever e is set.
	 */
	public interface OnCommentCallback {
		public void done(JSONObject response, BrasaRioException e);
	}
}
