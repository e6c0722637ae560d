package com.brasario.main.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.event.HaloLikeUsersEvent;
import com.brasario.main.event.NewPhotoLikersEvent;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the users who liked a halo or a photo, page by page from the server. Arguments:
 * "itemid" (halo id or photo id), "like-what" (LikeWhat) and "rootViewId" (the container the
 * screen sits in). Tapping another user opens that user's profile.
 */
public class HaloLikeUsers extends BaseContainerFragment {

	private static final String TAG = "HaloLikeUsers";
	private static final int PAGINATION_LIMIT = 15;

	public enum LikeWhat {
		HALOS, PHOTOS
	}

	private Context context;
	private View parentView;
	private ListView lvUsers;
	private ProgressBar historySpinner;
	private TextView emptyText;
	private LikeUsersAdapter adapter;
	private ArrayList<Contact> users = new ArrayList<Contact>();

	private int itemId;
	private LikeWhat likeWhat = LikeWhat.HALOS;
	private int rootViewId;
	/**
	 * Cleared while a page is on its way and once a page comes back empty.
	 */
	private boolean loadMore = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);

		// A profile opened from here is put over the list, so the list is hidden meanwhile.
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
		EasyTracker.getTracker().sendView("/HaloLikeUsers");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		parentView = inflater.inflate(R.layout.halo_like_users, container, false);

		Bundle args = getArguments();
		if (args != null) {
			itemId = args.getInt("itemid");
			if (args.getSerializable("like-what") != null)
				likeWhat = (LikeWhat) args.getSerializable("like-what");
		}
		// Inside a tab the parent container holds the next screen in the given root. Shown
		// straight in an activity (the photo gallery), this screen holds it in its own root.
		if (getParentFragment() instanceof BaseContainerFragment && args != null)
			rootViewId = args.getInt("rootViewId");
		else
			rootViewId = R.id.halo_like_users_root;

		lvUsers = (ListView) parentView.findViewById(R.id.halo_like_users_list);
		historySpinner = (ProgressBar) parentView.findViewById(R.id.halo_like_users_spinner);
		emptyText = (TextView) parentView.findViewById(R.id.halo_like_users_empty);

		adapter = new LikeUsersAdapter(context, users);
		lvUsers.setAdapter(adapter);

		parentView.findViewById(R.id.halo_like_users_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contact user = users.get(position);
				// Only other users' rows open a profile.
				if (user.getUserId() != BrasaRio.getInstance().getCurrentUser().getUserId())
					gotoProfileView(user.getUserId());
			}
		});

		lvUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (loadMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					loadPage();
			}
		});

		updateContentVisibility();
		// The first page is asked for once; a recreated view keeps the users already loaded.
		if (users.isEmpty() && loadMore)
			loadPage();
		return parentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		parentView = null;
		historySpinner = null;
		emptyText = null;
	}

	/**
	 * Asks for the next page, starting after the users already listed.
	 */
	private void loadPage() {
		loadMore = false;
		if (historySpinner != null)
			historySpinner.setVisibility(View.VISIBLE);
		if (likeWhat == LikeWhat.PHOTOS)
			BrasaRio.getInstance().getPhotoLikers(itemId, users.size(), PAGINATION_LIMIT);
		else
			BrasaRio.getInstance().getHaloLikeUsers(itemId, users.size());
	}

	public void onEventMainThread(HaloLikeUsersEvent event) {
		Log.v(TAG, "onEventMainThread HaloLikeUsersEvent");
		if (likeWhat == LikeWhat.HALOS && event.getHaloId() == itemId)
			addPage(event.isSuccess(), event.getLikeUsers());
	}

	public void onEventMainThread(NewPhotoLikersEvent event) {
		Log.v(TAG, "onEventMainThread NewPhotoLikersEvent");
		if (likeWhat == LikeWhat.PHOTOS && event.getPhotoId() == itemId)
			addPage(event.isSuccess(), event.getPhotoLikers());
	}

	/**
	 * Appends a page of users. Paging stops after a failed or empty page.
	 */
	private void addPage(boolean success, JSONArray page) {
		if (historySpinner != null)
			historySpinner.setVisibility(View.GONE);

		if (success && page != null) {
			try {
				for (int i = 0; i < page.length(); i++) {
					JSONObject jUser = page.getJSONObject(i);
					Contact user = new Contact();
					user.setUserId(jUser.getInt("userid"));
					user.setName(jUser.optString("firstname") + " " + jUser.optString("lastname"));
					user.setImageHash(jUser.optString("imagehash", null));
					user.setShowImage(jUser.optBoolean("showimage", true));
					String gender = jUser.optString("gender");
					user.setGender(gender.length() > 0 ? gender.charAt(0) : 'n');
					users.add(user);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
			loadMore = page.length() > 0;
		}

		if (emptyText != null)
			emptyText.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void gotoProfileView(int userId) {
		Bundle args = new Bundle();
		args.putInt("userid", userId);
		args.putInt("rootViewId", rootViewId);
		Fragment profileView = Fragment.instantiate(context, ProfileView.class.getName(), args);
		replaceFragment(profileView, true, rootViewId);
	}

	/**
	 * Inside a tab the swap is handed to the parent container in rootViewId; otherwise this
	 * screen swaps its own root.
	 */
	@Override
	public void replaceFragment(Fragment fragment, boolean addToBackStack, int viewId) {
		if (getParentFragment() instanceof BaseContainerFragment) {
			((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, addToBackStack, rootViewId);
		} else {
			super.replaceFragment(fragment, addToBackStack, viewId);
		}
	}

	private void updateContentVisibility() {
		if (parentView != null) {
			int visibility = getChildFragmentManager().getBackStackEntryCount() > 0 ? View.GONE : View.VISIBLE;
			parentView.findViewById(R.id.halo_like_users_content).setVisibility(visibility);
		}
	}

	class LikeUsersAdapter extends ArrayAdapter<Contact> {

		private final LayoutInflater mInflater;

		public LikeUsersAdapter(Context context, ArrayList<Contact> users) {
			super(context, R.layout.halo_like_users_item, users);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = mInflater.inflate(R.layout.halo_like_users_item, parent, false);

			ImageView thumbnail = (ImageView) view.findViewById(R.id.halo_like_users_item_thumbnail);
			TextView name = (TextView) view.findViewById(R.id.halo_like_users_item_name);

			Contact user = getItem(position);
			name.setText(CustomLanguageText.getInstance().getUserNames(user.getName()));

			// The user's picture when shown, otherwise a face by gender.
			String uri = user.getShowImage() ? BrasaRio.getInstance().getImageUriForThumbnail(user.getImageHash()) : null;
			char gender = user.getGender();
			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, thumbnail);
			} else if (gender == 'm' || gender == 'M') {
				thumbnail.setImageResource(R.drawable.emoguy);
			} else if (gender == 'f' || gender == 'F') {
				thumbnail.setImageResource(R.drawable.emogirl);
			} else {
				thumbnail.setImageResource(R.drawable.yay_smiley);
			}
			return view;
		}
	}
}
