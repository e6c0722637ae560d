/*
 * Shows the contacts marked blocked in the local database as a list, with an unblock control on
 * each row. A loader runs a query on ContactTable through the DatabaseManager helper and hands the
 * cursor to DetailsCursorAdapter, which fills the rows. Tapping unblock opens a confirmation
 * dialog whose positive button calls unBlockUser. That method updates the local table, sends the
 * request through BrasaRio and posts UnblockUser and ChatUnreadCounterUpdated on EventBus. The
 * fragment receives its own UnblockUser post, as well as BlockedUser events, and reloads through
 * restartLoading; because registration spans onCreate to onDestroy, events can arrive while no
 * view exists.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.BlockedUser;
import com.brasario.main.event.ChatUnreadCounterUpdated;
import com.brasario.main.event.UnblockUser;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.json.JSONObject;

public class BlockedFriendsList extends Fragment implements
		android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	static String TAG = "BlockedFriendsList";

	ListView listView;
	TextView emptyList;

	private DetailsCursorAdapter mAdapter;
	private SQLiteCursorLoader mCursorLoader;
	private SQLiteOpenHelper mDbHelper;
	private LoaderManager mLoadermanager;

	private View containerView;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/BlockedFriendView");
		// Paired with FlurryAgent.endTimedEvent in onStop under the same name, so the two strings
		// must stay equal.
		GHUtils.getInstance().logFlurryEvent("BlockedFriendView", null, null,
				true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		GHUtils.getInstance().toDoOnResume(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		GHUtils.getInstance().toDoOnStop(getActivity());
		FlurryAgent.endTimedEvent("BlockedFriendView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		containerView = inflater.inflate(R.layout.blocked_friends_list,
				container, false);
		Log.v(TAG, "OnCreate");
		listView = (ListView) containerView.findViewById(R.id.list);
		emptyList = (TextView) containerView.findViewById(R.id.empty_list);

		getActivity().getActionBar().hide();
		// The helper must be set before initLoader below, because onCreateLoader passes it to the
		// SQLiteCursorLoader.
		mDbHelper = DatabaseManager.getInstance(getActivity()).getHelper();

		// The adapter starts with no cursor; rows appear only once onLoadFinished swaps one in.
		mAdapter = new DetailsCursorAdapter(getActivity(), null);
		listView.setAdapter(mAdapter);

		mLoadermanager = getLoaderManager();
		// Id 1 must match the getLoader(1) call in restartLoading; initLoader reuses an existing
		// loader with that id when the view is recreated.
		mLoadermanager.initLoader(1, null, this);

		ImageView topIconBack = (ImageView) containerView
				.findViewById(R.id.tabicon);
		topIconBack.setImageResource(R.drawable.back_button_selector);
		topIconBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return containerView;
	}

	public void onEventMainThread(BlockedUser event) {
		Log.v(TAG, "onEventMainThread BlockedUser");
		// Some users have been blocked, reload the view
		if (event.blockedIds != null) {
			restartLoading();
		}
	}

	public void onEventMainThread(UnblockUser event) {
		Log.v(TAG, "onEventMainThread UnblockUser");
		// A user has been unblocked, reload the view
		restartLoading();
	}

	/**
	 * Runs after the dialog is confirmed; the list refreshes because the UnblockUser post below
	 * comes back to this fragment's own handler.
	 */
	public void unBlockUser(final int userId) {
		Log.v(TAG, "Unblock the user");
		Context context = getActivity();
		// Continues only when networkErrorMessage returns false; otherwise nothing is changed
		// locally or sent.
		if (GHUtils.getInstance().networkErrorMessage(context) == false) {

			// The local table changes before the server call and without waiting for it, so the
			// reload triggered below already omits this user.
			DatabaseManager.getInstance(getActivity()).UnBlockUser(userId,
					getActivity());
			BrasaRio.getInstance().UnblockUser(userId,
					new BrasaRio.OnResponseCallback() {

						@Override
						public void done(JSONObject response,
								BrasaRioException e) {
							// The callback only logs; it never touches the local table or the
							// list.
							try {
								if (e == null
										&& response
												.getBoolean("unblockedUser"))
									Log.v(TAG, "Unblock successfull");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});

			// Both events are posted right away, not from the server callback.
			UnblockUser event = new UnblockUser();
			EventBus.getDefault().post(event);
			ChatUnreadCounterUpdated event1 = new ChatUnreadCounterUpdated();
			EventBus.getDefault().post(event1);
		}
	}

	public void showConfirmationDialog(final int userId) {
		Resources res = this.getResources();
		String message = res.getString(R.string.unblockconfirmation);
		String title = res.getString(R.string.unblock);
		String cancel = res.getString(R.string.cancel);

		// The cancel button has no listener, so it only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setMessage(message)
				.setTitle(title)
				.setNegativeButton(cancel, null)
				.setPositiveButton(title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						EasyTracker.getTracker().sendEvent("ui_action",
								"button_press", "Unblock", 0L);
						// The one-element key and value arrays form a single parameter pair for
						// the Flurry event.
						String[] key = { "button_press" };
						String[] value = { "Unblock" };
						GHUtils.getInstance().logFlurryEvent("ui_action", key,
								value, false);
						Log.v(TAG, "Unblock the user");
						unBlockUser(userId);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Binds rows from the name, _id and imageHash columns produced by the query in onCreateLoader,
	 * so the column names there and here must agree.
	 */
	class DetailsCursorAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		public DetailsCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = (TextView) view.findViewById(R.id.name);
			ImageView image = (ImageView) view.findViewById(R.id.thumbnail);
			TextView unblock = (TextView) view.findViewById(R.id.unblock);
			TextView tvNameInitial = (TextView) view
					.findViewById(R.id.name_init);
			// getting relative layout
			final View rlNameInitial = view.findViewById(R.id.name_initrl);

			final String sName = cursor.getString(cursor
					.getColumnIndex("name"));
			name.setText(sName);

			final int userId = cursor.getInt(cursor
					.getColumnIndex("_id"));

			final String imageHash = cursor.getString(cursor
					.getColumnIndex("imageHash"));

			String uri = BrasaRio.getInstance()
					.getImageUriForThumbnail(imageHash);
			Log.v(TAG, "uri: " + uri);

			// Shows the first character after upper-casing in the default locale, for example
			// "ana" gives "A".
			if (sName != null && sName.length() > 0) {
				char fi = sName.toUpperCase(Locale.getDefault()).charAt(0);
				// Setting Name Initial
				tvNameInitial.setText("" + fi);
			}

			// Picks a background by the last decimal digit of the id, for example userId 37
			// selects colorRes[7].
			int index = userId % 10;
			// setting background color for relative layout
			rlNameInitial
					.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			// Set back to visible on every bind, because a recycled row may have had it hidden by
			// an earlier image load.
			rlNameInitial.setVisibility(View.VISIBLE);

			// With no thumbnail uri no load starts and the initial stays shown.
			if (uri != null) {

				ImageLoader.getInstance().displayImage(uri, image,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Only a completed load hides the initial; failure or cancellation
								// leaves it over the empty image.
								rlNameInitial
										.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}
						});
			}

			// A new listener is set on each bind so it captures the userId of the row now shown,
			// not of a recycled one.
			unblock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showConfirmationDialog(userId);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates; every value is filled in bindView.
			final View convertView = mInflater.inflate(
					R.layout.unblock_row, parent, false);
			return convertView;
		}
	}

	public void restartLoading() {
		// Reuses loader 1 instead of recreating it. Before onCreateView has run there is no
		// loader yet, and its first load will read the current rows.
		if (mLoadermanager == null) {
			return;
		}
		// The refreshed cursor is delivered to onLoadFinished, which swaps it into the adapter and
		// updates the empty-list text.
		mLoadermanager.getLoader(1).forceLoad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// userId is aliased to _id because CursorAdapter requires a column with that name.
		final String query = "SELECT cT.userId as _id, cT.imageHash, ct.name "
				+ "FROM ContactTable cT WHERE cT.blocked = 1;";
		mCursorLoader = new SQLiteCursorLoader(getActivity(), mDbHelper, query,
				null);
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (mAdapter != null && cursor != null) {
			// swapCursor returns the old cursor without closing it, leaving its closing to the
			// loader that owns it.
			mAdapter.swapCursor(cursor);
			// The empty-list text is shown for zero rows and hidden otherwise.
			if (cursor.getCount() == 0)
				emptyList.setVisibility(View.VISIBLE);
			else
				emptyList.setVisibility(View.GONE);

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		if (mAdapter != null) {
			// Drops the adapter's reference before the loader releases its cursor.
			mAdapter.swapCursor(null);
		}
	}

}
