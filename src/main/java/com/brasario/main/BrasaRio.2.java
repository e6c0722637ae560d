package com.brasario.main;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.Halo;
import com.brasario.main.entity.Response;
import com.brasario.main.event.NewHalo;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a halo by its id and turns a halo lookup result into stored halo and
 * response records, then posts a notification for new responses.
 */
public class BrasaRio {

     



    /**
     * Loads the halo named by "haloid" in a pushed response, stores it with its responses, and
     * notifies only when the halo is newly created. Any parse or lookup failure is printed and
     * dropped, so callers never learn of it.
     */
    public void getHaloForResponse(JSONObject jResponse, final Context context) {
        try {
            final int haloId = jResponse.getInt("haloid");

            getHaloFromId(haloId, new BrasaRio.OnResponseCallback() {
                @Override
                public void done(final JSONObject jResponse, BrasaRioException e) {
                    try {
                        if(e == null) {

                            // Only the first history entry is used; an empty "history" array
                            // throws and is swallowed below.
                            final JSONObject historyObject = jResponse.getJSONArray("history").getJSONObject(0);

                            // Halo
                            final JSONObject jHalo = historyObject.getJSONObject("halo");
                            final String type = historyObject.getString("type");
                            final JSONArray messageFeeds = historyObject.getJSONArray("messagefeeds");

                            final Halo tHalo = new Halo();
                            tHalo.setHaloId(jHalo.getInt("haloid"));
                            tHalo.setHaloType('T');
                            tHalo.setContent(jHalo.getString("content"));
                            tHalo.setFromAddress(jHalo.getString("address"));

                            int unreadCount = 0;

                            // A type other than "sent" or "received" leaves direction, contact and
                            // read state at their defaults.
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

                            // The updated time starts at the creation time and only moves forward
                            // for responses from other users. For example, halo at 10:00, another
                            // user's reply at 10:05 and own reply at 10:10 give 10:05.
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
                                        // Own responses are always read, so only other users'
                                        // unread responses raise the count.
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

                                    // The key groups responses by conversation partner. On an own
                                    // halo it is the other party, e.g. current user 7: 12→7 and
                                    // 7→12 both key 12. On a received halo every response keys to
                                    // the current user.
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
                                    // Lists are created on first use, so responses with the same
                                    // key share one list in arrival order.
                                    if (responses.get(responseKey) == null) {
                                        responses.put(responseKey, new ArrayList<Response>());
                                    }
                                    responses.get(responseKey).add(tResponse);

                                    // Responses are written before the halo, so they are stored
                                    // even when addHalo reports no new halo.
                                    DatabaseManager.getInstance(context).addResponse(tResponse);
                                }
                            }

                            tHalo.setUpdatedAt(lastResponseDate);

                            boolean isCreated = DatabaseManager.getInstance(context).addHalo(tHalo, context);

                            if (isCreated) {
                                NewHalo event = new NewHalo();
                                event.haloList = new ArrayList<>();
                                event.haloList.add(tHalo);

                                // Set before posting, so subscribers to NewHalo see the count.
                                tHalo.setUnreadResponsesCount(unreadCount);
                                EventBus.getDefault().post(event);

                                // Push notification
                                Response response = makeResponse(jResponse, context);

                                // A null result skips the notification but the NewHalo event has
                                // already been posted.
                                if(response != null) {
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
     * Requests "haloFromId" with the id as a string and reports back through the callback on
     * either outcome.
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
     * Calls from getHaloFromId pass exactly one non-null argument: the response on success, the
     * exception on failure.
     */
    public interface OnResponseCallback {
        void done(JSONObject jResponse, BrasaRioException e);
    }

}
