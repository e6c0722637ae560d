package com.brasario.main.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.HaloSent;
import com.brasario.main.event.HalosDeleted;
import com.brasario.main.event.HalosUpdated;
import com.brasario.main.event.HistoryPageUpdated;
import com.brasario.main.event.NewHalo;
import com.brasario.main.event.ShowReviewAppCard;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.SettingsPreferences;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * Tab 0: the halos the user has received and sent, newest first, read from the local HaloTable.
 * Scrolling to the end shows more stored halos and, once the table has no more, asks the server
 * for an older history page. A row opens HaloDetailsView. The rate-the-app card sits above the
 * list while the rate prompt is on.
 */
public class HaloFeedView extends BaseContainerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "HaloFeedView";

	private Context context;
	private View parent;
	private ListView haloList;
	private TextView emptyText;
	private ProgressBar historySpinner;
	private View reviewCard;
	private HaloFeedAdapter adapter;
	private SQLiteOpenHelper mDbHelper;
	private LoaderManager mLoadermanager;
	private DisplayImageOptions options;
	private Handler mHandler = new Handler();

	/**
	 * How many halos the list asks the local table for; it grows by one page each time the end
	 * of the list is reached.
	 */
	private int displayLimit = GHUtils.historyPaginationLimit;
	/**
	 * Rows in the last loaded cursor.
	 */
	private int shownCount = 0;
	private boolean loadHistory = false;
	/**
	 * Set while an older history page is being fetched; shownCountBeforeServer is the row count
	 * at the time of the request.
	 */
	private boolean waitingForServer = false;
	private int shownCountBeforeServer = 0;
	/**
	 * Set when the fetched history page has been stored, so the next load can compare row counts.
	 */
	private boolean serverPageStored = false;
	/**
	 * Set once a fetched history page added no halo, so the server is not asked again.
	 */
	private boolean serverHistoryEnd = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so events keep arriving while another
		// tab is shown. The handlers check that the view exists.
		EventBus.getDefault().register(this);

		// Child screens (feedback) are put over the feed, so the feed is hidden while one is shown.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				updateContentVisibility();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/HaloFeedView");
	}

	@Override
	public void onResume() {
		super.onResume();
		GHUtils.getInstance().toDoOnResume(context);
		// The feed is on screen, so pending halo notifications are cleared.
		GHUtils.getInstance().cancelNotification(GHUtils.NOTIFICATION_GROUP.HALOS, getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		mDbHelper = DatabaseManager.getInstance(context).getHelper();
		parent = inflater.inflate(R.layout.halo_feed_view, container, false);

		haloList = (ListView) parent.findViewById(R.id.halo_feed_list);
		emptyText = (TextView) parent.findViewById(R.id.halo_feed_empty);
		historySpinner = (ProgressBar) parent.findViewById(R.id.halo_feed_spinner);
		reviewCard = parent.findViewById(R.id.halo_feed_review_card);

		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		adapter = new HaloFeedAdapter(context, null);
		haloList.setAdapter(adapter);

		haloList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
				openHaloDetails(cursor.getInt(cursor.getColumnIndex("haloId")));
			}
		});

		haloList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row is on screen: one more page is asked for, and further scroll
				// callbacks wait until it has loaded.
				if (loadHistory && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadHistory = false;
					mHandler.post(getHistoryPage);
				}
			}
		});

		parent.findViewById(R.id.halo_feed_review_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "RateTheAppYes", 0L);
				rateTheApp();
			}
		});

		parent.findViewById(R.id.halo_feed_review_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "RateTheAppNo", 0L);
				showFeedBack();
			}
		});
		showReviewCard(SettingsPreferences.getInstance(context).getshowRateTheApp());

		updateContentVisibility();

		// The first history page is fetched by MainActivity at start-up; the spinner shows until
		// it has arrived.
		if (!ProfilePreferences.getInstance(context).getHistoryLoaded())
			showHistorySpinner();

		mLoadermanager = getLoaderManager();
		loadHalos();
		return parent;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		parent = null;
		haloList = null;
		emptyText = null;
		historySpinner = null;
		reviewCard = null;
	}

	private void updateContentVisibility() {
		if (parent != null) {
			int visibility = getChildFragmentManager().getBackStackEntryCount() > 0 ? View.GONE : View.VISIBLE;
			parent.findViewById(R.id.halo_feed_content).setVisibility(visibility);
		}
	}

	/**
	 * Reloads the list from the table with the current displayLimit.
	 */
	private void loadHalos() {
		if (mLoadermanager == null)
			return;
		if (mLoadermanager.getLoader(1) != null) {
			mLoadermanager.restartLoader(1, null, this);
		} else {
			mLoadermanager.initLoader(1, null, this);
		}
	}

	private Runnable getHistoryPage = new Runnable() {
		public void run() {
			if (shownCount >= displayLimit) {
				// The last load filled the whole page, so the table may hold more.
				displayLimit += GHUtils.historyPaginationLimit;
				loadHalos();
			} else if (!serverHistoryEnd && !waitingForServer) {
				// The table has no older halos: the next page comes from the server and is stored
				// in the table, then HistoryPageUpdated reloads the list.
				waitingForServer = true;
				serverPageStored = false;
				shownCountBeforeServer = shownCount;
				showHistorySpinner();
				BrasaRio.getInstance().GetHaloHistoryPage(shownCount, shownCount + GHUtils.historyPaginationLimit, context);
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.v(TAG, "onCreateLoader");

		// Received and sent halos of contacts that are not blocked, newest first. cId is aliased
		// to _id because CursorAdapter needs that column. unreadResponses counts the unread
		// responses under each halo that the server knows (haloId > 0).
		String query = "SELECT hT.cId AS _id, hT.haloId, hT.content, hT.translation, hT.useTranslation, hT.haloType, "
				+ "hT.haloImage, hT.read, hT.HaloDirection, hT.updatedAt, cT.userId, cT.name, cT.imageHash, cT.showimage, cT.gender, "
				+ "(SELECT COUNT(*) FROM ResponseTable rT WHERE rT.haloId = hT.haloId AND hT.haloId > 0 AND rT.read = 0) AS unreadResponses "
				+ "FROM HaloTable hT, ContactTable cT "
				+ "WHERE cT.userId = hT.userId AND cT.blocked = 0 AND cT.masterBlocked = 0 "
				+ "ORDER BY hT.updatedAt DESC LIMIT ?";

		return new SQLiteCursorLoader(context, mDbHelper, query, new String[] { String.valueOf(displayLimit) });
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(TAG, "onLoadFinished");
		if (adapter == null)
			return;
		adapter.swapCursor(cursor);
		shownCount = cursor != null ? cursor.getCount() : 0;

		if (waitingForServer && serverPageStored) {
			waitingForServer = false;
			serverPageStored = false;
			if (shownCount <= shownCountBeforeServer)
				serverHistoryEnd = true;
		}

		if (emptyText != null)
			emptyText.setVisibility(shownCount == 0 ? View.VISIBLE : View.GONE);
		loadHistory = true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null)
			adapter.swapCursor(null);
	}

	public void openHaloDetails(int haloId) {
		// A halo that is still being sent has no server id yet, so it has no details to show.
		if (haloId <= 0) {
			Toast.makeText(context, R.string.sending, Toast.LENGTH_SHORT).show();
			return;
		}
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "haloFeedItemClick", 0L);
		Intent intent = new Intent(getActivity(), HaloDetailsView.class);
		intent.putExtra("haloId", haloId);
		startActivity(intent);
	}

	private void showReviewCard(boolean show) {
		if (reviewCard != null)
			reviewCard.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The user likes the app: the prompt is turned off and the store page opens for a rating.
	 */
	private void rateTheApp() {
		SettingsPreferences.getInstance(context).showRateTheApp(false);
		GHUtils.getInstance().cancelAlarmToReviewApp(context);
		showReviewCard(false);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.v(TAG, "No app can open the store page");
		}
	}

	/**
	 * The user does not like the app: the feedback form opens over the feed. The prompt stays on
	 * until FeedBack has sent the feedback.
	 */
	private void showFeedBack() {
		Fragment feedBack = Fragment.instantiate(context, FeedBack.class.getName(), new Bundle());
		replaceFragment(feedBack, true, R.id.halo_feed_root);
	}

	private void showHistorySpinner() {
		if (historySpinner != null)
			historySpinner.setVisibility(View.VISIBLE);
	}

	private void hideHistorySpinner() {
		if (historySpinner != null)
			historySpinner.setVisibility(View.GONE);
	}

	public void onEventMainThread(NewHalo event) {
		Log.v(TAG, "onEventMainThread NewHalo");
		loadHalos();
	}

	public void onEventMainThread(HalosUpdated event) {
		Log.v(TAG, "onEventMainThread HalosUpdated");
		loadHalos();
	}

	public void onEventMainThread(HalosDeleted event) {
		Log.v(TAG, "onEventMainThread HalosDeleted");
		loadHalos();
	}

	public void onEventMainThread(HaloSent event) {
		Log.v(TAG, "onEventMainThread HaloSent");
		// The sent halo got its server id and time in the table before this event.
		loadHalos();
	}

	public void onEventMainThread(HistoryPageUpdated event) {
		Log.v(TAG, "onEventMainThread HistoryPageUpdated");
		hideHistorySpinner();
		if (event.success) {
			// The page is stored; the list grows to take it in.
			serverPageStored = true;
			displayLimit = Math.max(displayLimit, shownCount + GHUtils.historyPaginationLimit);
			loadHalos();
		} else {
			// Scrolling to the end again retries.
			waitingForServer = false;
			loadHistory = true;
		}
	}

	public void onEventMainThread(ShowReviewAppCard event) {
		Log.v(TAG, "onEventMainThread ShowReviewAppCard");
		showReviewCard(event.show && SettingsPreferences.getInstance(context).getshowRateTheApp());
	}

	/**
	 * Binds one halo row. Received halos that are unread get the unread background; the badge
	 * counts unread responses.
	 */
	class HaloFeedAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		public HaloFeedAdapter(Context context, Cursor c) {
			super(context, c, 0);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.halo_feed_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView thumbnail = (ImageView) view.findViewById(R.id.halo_feed_item_thumbnail);
			TextView name = (TextView) view.findViewById(R.id.halo_feed_item_name);
			TextView date = (TextView) view.findViewById(R.id.halo_feed_item_date);
			TextView content = (TextView) view.findViewById(R.id.halo_feed_item_content);
			ImageView haloImage = (ImageView) view.findViewById(R.id.halo_feed_item_image);
			TextView unread = (TextView) view.findViewById(R.id.halo_feed_item_unread);

			String sName = cursor.getString(cursor.getColumnIndex("name"));
			name.setText(sName != null ? CustomLanguageText.getInstance().getUserNames(sName) : "");

			// Received halos show their translation when one is stored and switched on.
			String text = cursor.getString(cursor.getColumnIndex("content"));
			String translation = cursor.getString(cursor.getColumnIndex("translation"));
			boolean useTranslation = cursor.getInt(cursor.getColumnIndex("useTranslation")) > 0;
			if (useTranslation && translation != null && translation.length() > 0)
				text = translation;
			content.setText(text);

			long lDate = cursor.getLong(cursor.getColumnIndex("updatedAt"));
			String dateToSet = DateHelper.formatShortDateTime(new Date(lDate));
			date.setText(CustomLanguageText.getInstance().getDateAndTime(dateToSet, getString(R.string.day)));

			// The sender's picture when shown, otherwise a face by gender.
			boolean showImage = cursor.getInt(cursor.getColumnIndex("showimage")) > 0;
			String gender = cursor.getString(cursor.getColumnIndex("gender"));
			char g = (gender != null && gender.length() > 0) ? gender.charAt(0) : 'n';
			String uri = showImage ? BrasaRio.getInstance().getImageUriForThumbnail(cursor.getString(cursor.getColumnIndex("imageHash"))) : null;
			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, thumbnail);
			} else if (g == 'm' || g == 'M') {
				thumbnail.setImageResource(R.drawable.emoguy);
			} else if (g == 'f' || g == 'F') {
				thumbnail.setImageResource(R.drawable.emogirl);
			} else {
				thumbnail.setImageResource(R.drawable.yay_smiley);
			}

			String haloType = cursor.getString(cursor.getColumnIndex("haloType"));
			if (haloType != null && haloType.length() > 0 && haloType.charAt(0) == 'P') {
				ImageLoader.getInstance().displayImage(
						BrasaRio.getInstance().getHaloImageUri(cursor.getString(cursor.getColumnIndex("haloImage"))), haloImage, options);
				haloImage.setVisibility(View.VISIBLE);
			} else {
				haloImage.setVisibility(View.GONE);
			}

			boolean received = cursor.getInt(cursor.getColumnIndex("HaloDirection")) > 0;
			boolean read = cursor.getInt(cursor.getColumnIndex("read")) > 0;
			if (received && !read)
				view.setBackgroundResource(R.color.unread_back);
			else
				view.setBackgroundResource(android.R.color.white);

			int unreadResponses = cursor.getInt(cursor.getColumnIndex("unreadResponses"));
			if (unreadResponses > 0) {
				unread.setText(String.valueOf(unreadResponses));
				unread.setVisibility(View.VISIBLE);
			} else {
				unread.setVisibility(View.GONE);
			}
		}
	}
}
