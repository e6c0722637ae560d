/*
 * Shows, in a paged list, the halos the signed-in user has sent (HaloDirection 0, joined with that
 * user's contact row), with likes, attributes, picture halos and a delete action. Scrolling to the
 * end posts getHistoryPage. It first reads pages from the local SQLite database through a cursor
 * loader, and switches to asking the server once a local page adds nothing new. The server's
 * answer arrives as a HaloPage event on the main thread. The loader callbacks and event handlers
 * all fill one adapter list. The loadHistory flag lets only one fetch run at a time, and
 * loadFromServer chooses the source. EventBus registration made in onCreate is removed in
 * onDestroy, so the vote, page and spinner events only reach the fragment between those two calls.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.Halo;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.HaloPage;
import com.brasario.main.event.HaloVoteEvent;
import com.brasario.main.event.HistoryPageUpdated;
import com.brasario.main.model.Attributes;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback for the local page query, always under loader id 1.
 */
public class ProfileHalos extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static String TAG = "ProfileHalos";
    View parent;
    private Context context;
    private ListView halosList;
    private ProgressBar historySpinner;
    /**
     * Paging gate: true lets the next end-of-list scroll start a fetch; each fetch path clears or
     * restores it.
     */
    private boolean loadHistory;
    private SQLiteCursorLoader mCursorLoader;
    private int userid;
    private SQLiteOpenHelper mDbHelper;
    private LoaderManager mLoadermanager;
    ProfileHalosArrayAdapter adapter;
    /**
     * A non-zero id from the arguments switches the fragment to showing just that one halo from
     * the database; 0 means normal paged history.
     */
    private int requestedHaloid;
    /**
     * Created with the fragment, so posted runnables run on that thread's looper, here the main
     * thread.
     */
    private Handler mHandler = new Handler();
    DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any vote, page or spinner event can be delivered to the
        // onEventMainThread handlers below.
        EventBus.getDefault().register(this);
    }

    /**
     * Container view id handed on to the parent container fragment when another fragment replaces
     * this one.
     */
    int rootViewId;

    /**
     * Set true by onLoadFinished and cleared again as soon as a local page contributes a halo the
     * adapter did not hold.
     */
    boolean loadFromServer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = null;
        // Returning null here leaves the list, adapter and loader fields unset, so nothing below
        // runs for such a view.
        if (container == null) {
            return result;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            return result;
        }

        // The same id filters the SQL query and is matched against HaloPage.userid, so server
        // pages for other users are ignored.
        userid = BrasaRio.getInstance().getCurrentUser().getUserId();
        context = getActivity().getApplicationContext();

        loadHistory = true;
        rootViewId = bundle.getInt("rootViewId");
        mDbHelper = DatabaseManager.getInstance(context).getHelper();
        mLoadermanager = getLoaderManager();
        parent = inflater.inflate(R.layout.profile_halos, container, false);
        halosList = (ListView) parent.findViewById(R.id.list_profile_halos);
        ArrayList<Halo> adapterArrayList = new ArrayList<Halo>();

        adapter = new ProfileHalosArrayAdapter(context, adapterArrayList);
        halosList.setAdapter(adapter);

        // Looked up inside the list view and may be null; showHistorySpinner retries the lookup on
        // the inflated root view.
        historySpinner = (ProgressBar) halosList.findViewById(R.id.historySpinner);

        halosList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView lv,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {

                // Fires when the list is empty or its last row is visible, e.g. first 15 + visible
                // 5 against 20 items gives 20 <= 20, and only while no fetch is pending.
                if (loadHistory == true
                        && (totalItemCount == 0 || (totalItemCount <= firstVisibleItem
                        + visibleItemCount))) {

                    // Cleared before posting so that further onScroll callbacks cannot queue a
                    // second fetch. Only onLoadFinished, a non-empty HaloPage or a failed one sets
                    // it back to true.
                    loadHistory = false;
                    // Posting defers the fetch until the scroll callback has returned, instead of
                    // loading inside it.
                    mHandler.post(getHistoryPage);
                }
            }
        });

        // Missing key yields 0, which selects paged history rather than a single halo.
        requestedHaloid = bundle.getInt("haloid", 0);

        // Used only for picture-halo images; profile thumbnails load with the loader's defaults
        // and a listener instead.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        return result = parent;
    }

    private void startLoading(int startLimit) {

        Bundle args = new Bundle();
        args.putInt("startLimit", startLimit);

        // restartLoader makes the new startLimit take effect; initLoader on an existing id would
        // hand back the old loader with its old arguments.
        if (mLoadermanager.<Cursor>getLoader(1) != null) {
            mLoadermanager.restartLoader(1, args, this);
        } else {
            mLoadermanager.initLoader(1, args, this);
        }
    }

    private Runnable getHistoryPage = new Runnable() {
        public void run() {

            // Single-halo mode adds at most one row. loadHistory is never set back to true on this
            // path, so no further page is fetched.
            if (requestedHaloid != 0) {
                Halo h = DatabaseManager.getInstance(getActivity())
                        .getHalo(requestedHaloid);
                if (h != null) {
                    adapter.add(h);
                    adapter.notifyDataSetChanged();
                }
            } else {

                // Fetch from the server once the local database yielded no new halos.

                if (loadFromServer) {
                    showHistorySpinner();
                    // The current row count serves as the server offset, so the next page
                    // continues after what is already shown.
                    int startLimit = adapter.getCount();
                    int range = GHUtils.historyPaginationLimit;

                    BrasaRio.getInstance().getSentHaloPage(userid, startLimit,
                            range);
                } else {
                    startLoading(adapter.getCount());
                }
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.v(TAG, "onCreateLoader");

        int startLimit = args.getInt("startLimit");
        int range = GHUtils.historyPaginationLimit;

        // Query text is built by concatenation. SQLite reads LIMIT a,b as offset a and count b, so
        // with 20 rows shown and a limit of 20 this asks for rows 21 to 40, newest updatedAt
        // first.
        String query = "SELECT hT.*,cT."
                + "name"
                + ","
                + "cT."
                + "imageHash"
                + ","
                + "cT."
                + "showimage"
                + " FROM HaloTable hT,ContactTable cT WHERE cT.userId = hT.userId AND hT.HaloDirection = 0 AND cT.userId = "
                + userid
                + " ORDER BY updatedAt DESC LIMIT "
                + startLimit
                + "," + range + ";";

        mCursorLoader = new SQLiteCursorLoader(context, mDbHelper, query, null);
        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Assumes the page brought nothing new; any halo the adapter did not already contain
        // clears this below, so only an all-duplicate or empty local page moves the next fetch to
        // the server.
        loadFromServer = true;
        Log.v(TAG, "onLoadFinished");

        if (cursor != null && halosList != null) {

            if (cursor.moveToFirst()) {

                for (int i = 0; i < cursor.getCount(); i++) {

                    Halo halo = createHalofromDbCursor(cursor);
                    // A halo already listed is swapped for the fresh copy at the same position, so
                    // refreshed rows keep their order instead of moving to the end.
                    if (adapter.contains(halo)) {
                        int index = adapter.indexOf(halo);
                        adapter.remove(halo);
                        adapter.addAt(index, halo);
                    } else {
                        adapter.add(halo);
                        loadFromServer = false;
                    }

                    cursor.moveToNext();
                }

                // The loop walks exactly getCount rows from the first. The cursor is closed here
                // only when moveToFirst succeeded.
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
        // Runs for an empty or null cursor too, so a local fetch always reopens the paging gate.
        loadHistory = true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void showHistorySpinner() {

        if (historySpinner == null)
            historySpinner = (ProgressBar) parent
                    .findViewById(R.id.historySpinner);

        // One full turn about the view's centre every 700 ms, repeating at constant speed until
        // hideHistorySpinner clears the animation.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(700);

        historySpinner.setAnimation(anim);

        historySpinner.setVisibility(View.VISIBLE);
    }

    private void hideHistorySpinner() {

        if (historySpinner != null) {
            historySpinner.setVisibility(View.GONE);
            historySpinner.setAnimation(null);
        }
    }

    /**
     * Maps the current cursor row to a Halo. The row needs the columns name, content, userId,
     * imageHash, showimage, updatedAt, haloId, cId, voteUp, voteCount and haloType, and haloImage
     * as well for picture halos. updatedAt is read as epoch milliseconds, and voteUp counts as
     * true for any non-zero value.
     */
    public Halo createHalofromDbCursor(Cursor cursor) {

        Halo halo = new Halo();

        Contact contact = halo.getContact();

        String sName = cursor.getString(cursor
                .getColumnIndex("name"));
        contact.setName(sName);

        String tempContent = cursor.getString(cursor
                .getColumnIndex("content"));
        halo.setContent(tempContent);

        int userId = cursor.getInt(cursor
                .getColumnIndex("userId"));
        contact.setUserId(userId);

        String imageHash = cursor.getString(cursor
                .getColumnIndex("imageHash"));
        contact.setImageHash(imageHash);

        boolean showImage = cursor.getInt(cursor
                .getColumnIndex("showimage")) > 0;
        contact.setShowImage(showImage);

        long lDate = cursor.getLong(cursor
                .getColumnIndex("updatedAt"));
        Date updatedAt = new Date(lDate);
        if (updatedAt != null)
            halo.setUpdatedAt(updatedAt);

        int id = cursor.getInt(cursor.getColumnIndex("haloId"));
        halo.setHaloId(id);

        int cId = cursor.getInt(cursor.getColumnIndex("cId"));
        halo.setCId(cId);

        // Mirrors the query's HaloDirection = 0 filter, so every halo built here is marked as a
        // sent one.
        halo.HaloDirection = false;

        // get the attributes for the halo
        List<Attributes> attributeList = DatabaseManager.getInstance(context)
                .getAttributesForHalo(cId);
        halo.setAttributeList(new ArrayList<Attributes>(attributeList));

        halo.setVoteUp((cursor.getInt(cursor
                .getColumnIndex("voteUp")) == 0) ? false : true);
        halo.setVoteCount((cursor.getInt(cursor
                .getColumnIndex("voteCount"))));

        // Only the first character of haloType is kept, so the column must be non-empty; 'P' marks
        // a picture halo, which alone carries haloImage.
        halo.setHaloType(cursor.getString(cursor.getColumnIndex("haloType")).charAt(0));

        if (halo.getHaloType() == 'P')
            halo.setHaloImage(cursor.getString(cursor.getColumnIndex("haloImage")));

        return halo;
    }

    public void onEventMainThread(HistoryPageUpdated event) {
        hideHistorySpinner();
    }

    /**
     * Flips the like icon at once from the halo's current vote state and sends the vote or unvote.
     * The halo's own voteUp and voteCount change only later, when a successful HaloVoteEvent
     * arrives.
     */
    public void actionOnLikesClick(final Halo halo, ImageView voteUp) {

        if (halo.isVoteUp()) {
            voteUp.setImageResource(R.drawable.like_inactive);
            BrasaRio.getInstance().unVoteUpHalo(
                    halo.getCId(),
                    halo.getHaloId(),
                    BrasaRio.getInstance().getCurrentUser().getUserId(), -1,
                    context);
            EasyTracker.getTracker().sendEvent("ui_action", "button_press",
                    "HaloVoteUpOtherProfile", 0L);

        } else {
            voteUp.setImageResource(R.drawable.like_active);
            BrasaRio.getInstance()
                    .voteUpHalo(
                            halo.getCId(),
                            halo.getHaloId(),
                            BrasaRio.getInstance().getCurrentUser().getUserId(),
                            -1, context
                    );
            EasyTracker.getTracker().sendEvent("ui_action", "button_press",
                    "HaloUnVoteUpOtherProfile", 0L);
        }
    }

    /**
     * Failed votes change nothing here, so an icon flipped in actionOnLikesClick stays until the
     * row is next drawn from the unchanged halo.
     */
    public void onEventMainThread(HaloVoteEvent event) {

        if (event.isSuccess) {
            Halo h = adapter.getHalo(event.haloId);
            if (h != null) {
                h.setVoteUp(event.voteUp);
                h.setVoteCount(event.voteCount);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles a server page. Each halo is rebuilt from its JSON object, and halos already shown
     * are replaced by their fresh copy. Paging reopens only if the page made the list grow.
     */
    public void onEventMainThread(HaloPage event) {

        Log.v(TAG, "onEventMainThread HaloPage");
        hideHistorySpinner();

        if (event.userid == userid && event.success) {

            try {
                JSONArray halos = event.halos.getJSONArray("haloPage");
                // Row count before the page, compared afterwards to tell whether anything new
                // arrived.
                int shown = adapter.getCount();
                for (int i = 0; i < halos.length(); i++) {
                    JSONObject jHalo = halos.getJSONObject(i);

                    Halo tHalo = new Halo();

                    tHalo.setHaloId(jHalo.getInt("haloid"));
                    tHalo.setContent(jHalo.getString("content"));
                    tHalo.setFromAddress(jHalo.getString("address"));

                    // votecount and voteup fall back to 0 and false when JSON null; the other keys
                    // are read with get and must be present.
                    int voteCount = !jHalo.isNull("votecount") ? jHalo
                            .getInt("votecount") : 0;

                    tHalo.setVoteCount(voteCount);

                    boolean voteUp = jHalo.isNull("voteup") ? false : jHalo.getBoolean("voteup");
                    tHalo.setVoteUp(voteUp);

                    tHalo.setHaloType(jHalo.getString("halotype").charAt(0));

                    if (tHalo.getHaloType() == 'P')
                        tHalo.setHaloImage(jHalo.getString("haloimage"));

                    if (jHalo.has("attributesarray")) {

                        String attributeArray = jHalo
                                .getString("attributesarray");
                        if (attributeArray != null
                                && attributeArray.length() > 0
                                && !attributeArray.equalsIgnoreCase("null")) {

                            // Flattened triples: id, name, show-as-interest flag
                            String[] attributes = attributeArray.replaceAll(
                                    "[\\p{Punct}&&[^,]]", "").split(",");

                            // Reads three items per step, so the split must give a multiple of
                            // three items, with an integer first and true or false third.
                            for (int k = 0; k < attributes.length; k += 3) {
                                Attributes attributeT = new Attributes();
                                attributeT.attributeid = Integer
                                        .parseInt(attributes[k]);
                                attributeT.attribute = attributes[k + 1];
                                attributeT.showasinterest = Boolean
                                        .parseBoolean(attributes[k + 2]);

                                tHalo.addAttributeToList(attributeT);
                            }
                        }
                    }

                    // createdat must be ISO 8601 text; a ParseException here is caught below like
                    // a JSON error.
                    tHalo.setCreatedAt(DateHelper.parseISO8601(jHalo
                            .getString("createdat")));

                    // Looks for a row view whose id equals the halo id. If one is found, the equal
                    // entry is removed first so the fresh copy is appended in its place at the
                    // end.
                    View view = halosList
                            .findViewById(tHalo.getHaloId());
                    if (view != null) {
                        adapter.remove(tHalo);
                    }

                    adapter.add(tHalo);
                }

                // Paging is re-enabled only when the page added a halo. An empty page, or one
                // holding only halos already shown, leaves loadHistory false, so further
                // scrolling stops asking.
                if (adapter.getCount() > shown) {
                    adapter.notifyDataSetChanged();
                    loadHistory = true;
                }

            } catch (JSONException e) {
                // A malformed page keeps any halos already added from it, skips
                // notifyDataSetChanged and leaves loadHistory false.
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (!event.success) {
            // A failed fetch reopens the gate so the next scroll can retry. A successful page for
            // another user leaves the gate closed.
            hideHistorySpinner();
            loadHistory = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps its own reference to the list given to ArrayAdapter and overrides add, remove and
     * getCount to work on it directly. None of these notify, so every caller calls
     * notifyDataSetChanged itself.
     */
    class ProfileHalosArrayAdapter extends ArrayAdapter<Halo> {

        private ArrayList<Halo> profileHalos;
        private final LayoutInflater mInflater;

        public ProfileHalosArrayAdapter(Context context,
                                        ArrayList<Halo> profileHalos) {
            super(context, R.layout.profile_halos, profileHalos);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.profileHalos = profileHalos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            // Row views are recycled; the holder with the child views is built only on first
            // inflation and fetched from the tag afterwards.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.profile_halo, parent, false);

                ViewHolder viewHolder = new ViewHolder();

                viewHolder.thumbnail = (ImageView) view
                        .findViewById(R.id.profile_halo_thumbnail);
                viewHolder.haloContent = (TextView) view
                        .findViewById(R.id.halo_content);
                viewHolder.haloAttributes = (TextView) view
                        .findViewById(R.id.halo_attributes);
                viewHolder.like = (ImageView) view.findViewById(R.id.like);
                viewHolder.likeCount = (TextView) view
                        .findViewById(R.id.likeCount);
                viewHolder.haloActions = (ImageView) view
                        .findViewById(R.id.halo_actions);

                viewHolder.tvNameInitial = (TextView) view.findViewById(R.id.name_init);
                viewHolder.rlNameInitial = view.findViewById(R.id.name_initrl);
                viewHolder.haloImage = (ImageView) view.findViewById(R.id.haloImage);

                view.setTag(viewHolder);
            } else {
                view = convertView;
            }
            final Halo h = profileHalos.get(position);

            // Tags the row view with the halo's cId as its view id.
            view.setId(h.getCId());

            final ViewHolder holder = (ViewHolder) view.getTag();

            // Every row shows the signed-in user's avatar: the upper-cased first letter of the
            // first name on a colour tile, replaced by the photo once it loads.
            UserProfile profile = ProfilePreferences.getInstance(context).GetUserProfile();
            if(profile.getFirstName() != null){
                char fi = profile.getFirstName().toUpperCase(Locale.getDefault()).charAt(0);
                holder.tvNameInitial.setText(""+ fi);
            }
            // Picks one of ten colour tiles from the user id, e.g. id 1234 gives index 4, for a
            // non-negative id.
            int index = BrasaRio.getInstance().getCurrentUser().getUserId() % 10;
            holder.rlNameInitial.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
            holder.rlNameInitial.setVisibility(View.VISIBLE);

            if (profile.getImageHash() != null && !profile.getImageHash().isEmpty()) {
                ImageLoader.getInstance().displayImage(
                        GHUtils.getInstance().getImage(profile.getImageHash(), "/brasario/profilepic/",
                                "thumbnails"), holder.thumbnail, new ImageLoadingListener(){

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Hides the initial tile only after the photo has loaded, so a failed or
                        // cancelled load keeps the initial visible.
                        holder.rlNameInitial.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                } );
            }
            holder.haloContent.setText(h.getContent());

            StringBuilder attr = new StringBuilder();
            // Builds hashtags from the attribute names and skips the male and female strings
            // case-insensitively, e.g. tall, Male, blue gives "#tall #blue ".
            for (int i = 0; i < h.getAttributeList().size(); i++) {
                String attributeName = h.getAttributeList().get(i).attribute;
                if(!attributeName.equalsIgnoreCase(getString(R.string.male)) &&
                        !attributeName.equalsIgnoreCase(getString(R.string.female))){
                    attr.append("#");
                    attr.append(attributeName);
                    attr.append(" ");
                }
            }
            holder.haloAttributes.setText(attr.toString());

            if(h.getHaloType() == 'P'){
                ImageLoader.getInstance().displayImage(
                        BrasaRio.getInstance().getHaloImageUri(h.getHaloImage()),holder.haloImage,  options);

                holder.haloImage.setVisibility(View.VISIBLE);
            }
            else{
                holder.haloImage.setVisibility(View.GONE);
            }

            // Shows the vote count followed by the likes string, e.g. 3 and the string.
            holder.likeCount.setText("" + h.getVoteCount() + " " + getString(R.string.likes));

            if (h.isVoteUp()) {
                holder.like.setImageResource(R.drawable.like_active);
            } else {
                holder.like.setImageResource(R.drawable.like_inactive);
            }

            // Listeners are set again on every bind so a recycled row acts on the halo it now
            // shows, not the one it showed before.
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionOnLikesClick(h, (ImageView) v);
                }
            });

            holder.likeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionOnLikesCountClick(h);
                }
            });

            holder.haloActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionOnHaloActionsClick(h);
                }
            });
            return view;
        }

        @Override
        public int getCount() {
            return profileHalos.size();
        }

        @Override
        public void add(Halo h) {
            profileHalos.add(h);
        }

        public boolean contains(Halo halo) {
            return profileHalos.contains(halo);
        }

        public int indexOf(Halo halo) {
            return profileHalos.indexOf(halo);
        }

        public void addAt(int index, Halo halo) {
            profileHalos.add(index, halo);
        }

        /**
         * Finds the entry equal to a probe Halo that holds only this id, and returns null when
         * none matches.
         */
        public Halo getHalo(int haloId) {
            Halo h = new Halo();
            h.setHaloId(haloId);

            return profileHalos.contains(h) ? profileHalos.get(profileHalos
                    .indexOf(h)) : null;

        }

        @Override
        public void remove(Halo halo) {
            profileHalos.remove(halo);
        }

        private void actionOnLikesCountClick(Halo halo) {

            // Zero likes does nothing. Otherwise the parent fragment must be a
            // BaseContainerFragment, or the cast below fails.
            if (halo.getVoteCount() > 0) {

                EasyTracker.getTracker().sendEvent("ui_action", "button_press",
                        "HaloLikeUsers", 0L);

                Bundle args = new Bundle();
                args.putInt("userid", halo.getContact().getUserId());
                args.putString("name", halo.getContact().getName());
                args.putInt("itemid", halo.getHaloId());
                args.putInt("rootViewId", rootViewId);
                args.putSerializable("like-what", HaloLikeUsers.LikeWhat.HALOS);

                // Opens the list of users who liked this halo in place of this fragment, added to
                // the back stack.
                Fragment friendList = Fragment.instantiate(context,
                        HaloLikeUsers.class.getName(), args);
                ((BaseContainerFragment) getParentFragment())
                        .replaceFragment(friendList, true, rootViewId);
            }
        }

        private void actionOnHaloActionsClick(final Halo h) {

            EasyTracker.getTracker().sendEvent("ui_action", "button_press",
                    "haloOptionsMyProfile", 0L);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.profile_halo_options,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the first option, delete, is handled; any other choice closes
                            // the dialog with no effect.
                            switch (which) {
                                case 0:
                                    showDeleteConfirmDialog(h);
                                    break;
                            }
                        }
                    });
            builder.create().show();
        }


        public void showDeleteConfirmDialog(final Halo h) {
            String yes = getResources().getString(R.string.yes);
            String no = getResources().getString(R.string.no);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.deletehalo)
                    .setTitle(R.string.confirmdelete)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Deletes only when networkErrorMessage returns false. The row is then
                            // dropped locally right away, without waiting for the server's reply.
                            if (!GHUtils.getInstance().networkErrorMessage(context)) {

                                Resources res = getResources();

                                String keys[] = new String[]{
                                        res.getString(R.string.haloid_p),
                                };

                                String url = res.getString(R.string.deleteSentHalo_u);

                                BrasaRio.getInstance().DeleteSentHalo(h.getHaloId(), keys, url, context);
                                adapter.remove(h);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(context, R.string.halo_deleted, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            builder.setNegativeButton(no, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        class ViewHolder {
            ImageView thumbnail;
            TextView haloContent;
            TextView haloAttributes;
            ImageView like;
            TextView likeCount;
            ImageView haloActions;
            TextView tvNameInitial;
            View rlNameInitial;
            ImageView haloImage;
        }
    }
}
