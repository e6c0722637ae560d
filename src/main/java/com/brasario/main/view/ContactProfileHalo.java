/*
 * Shows the halos one user has sent as a list that loads page by page. onCreateView reads the user
 * from the fragment arguments and wires the list, adapter and scroll listener. Reaching the end of
 * the list posts getHistoryPage, which asks BrasaRio for the next page starting at the adapter's
 * current count. The page comes back as a HaloPage event, which is parsed into Halo rows and
 * appended. The loadHistory flag allows one request at a time. The adapter draws each row, fetches
 * translations and sends like clicks, and HaloVoteEvent writes the confirmed vote state back into
 * the rows.
 */
package com.brasario.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Halo;
import com.brasario.main.event.HaloPage;
import com.brasario.main.event.HaloVoteEvent;
import com.brasario.main.event.HistoryPageUpdated;
import com.brasario.main.model.Attributes;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactProfileHalo extends Fragment {
	private static String TAG = "ContactProfileHalo";
	private Context context;
	private ListView haloList;
	ProfileHalosArrayAdapter adapter;

	private Handler mHandler = new Handler();
	/**
	 * Gate for paging: it is cleared when a page request is posted. It is set again on view
	 * creation, after a failed page, or after a page that added rows.
	 */
	private boolean loadHistory;

	View parent;
	/**
	 * Filters incoming HaloPage events, is the user sent in page requests, and picks the colour of
	 * the initial badge in each row.
	 */
	private int userid;
	/**
	 * Container id handed to replaceFragment and passed on to the likers fragment.
	 */
	int rootViewId;
	 
	/**
	 * Filled from the fragment arguments; a usable imagehash loads the thumbnail, and the first
	 * letter of username becomes the row initial.
	 */
	String imagehash;
	String gender;
	String username;
	
	/**
	 * Built in onCreateView and used only when loading 'P' halo images in getView.
	 */
	DisplayImageOptions options;
	private ProgressBar historySpinner;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy lets the onEventMainThread handlers
		// receive events while the fragment exists.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container or arguments no view is built, so the list, adapter and user fields
		// stay unset.
		if (container == null) {
			return null;
		}
		Bundle bundle = getArguments();
		if (bundle == null)
			return null;

		userid = bundle.getInt("userid");
		imagehash = bundle.getString("imagehash");
		gender = bundle.getString("gender");
		username = bundle.getString("username");
		context = getActivity().getApplicationContext();
		// Arms the first request: the empty list makes totalItemCount 0 in onScroll, which fires a
		// page load.
		loadHistory = true;
		
		parent = inflater.inflate(R.layout.profile_halos, container, false);
		haloList = (ListView) parent.findViewById(R.id.list_profile_halos);
		ArrayList<Halo> adapterArrayList = new ArrayList<Halo>();
		adapter = new ProfileHalosArrayAdapter(context,
				adapterArrayList);
		haloList.setAdapter(adapter);

		historySpinner = (ProgressBar)parent.findViewById(R.id.historySpinner);
		
		rootViewId = bundle.getInt("rootViewId");
		// Request the next page once the end of the list becomes visible
		haloList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (loadHistory)
					if ((totalItemCount == 0) || (totalItemCount <= (firstVisibleItem + visibleItemCount))) {
						// Clearing the flag before posting stops repeated onScroll calls from
						// queuing duplicate requests while a page is in flight.
						loadHistory = false;
						mHandler.post(getHistoryPage);
					}
				}
		});
		
		options = new DisplayImageOptions.Builder()
				 .cacheInMemory(true)
				 .cacheOnDisk(true)
				 .bitmapConfig(Bitmap.Config.RGB_565)
		         .imageScaleType(ImageScaleType.EXACTLY).build();
		
		return parent;
		
	}
	 
	/**
	 * The offset is the number of halos already held, so each request continues where the list
	 * ends; the reply arrives as a HaloPage event.
	 */
	private Runnable getHistoryPage = new Runnable() {
		@Override
		public void run() {
			showHistorySpinner();
			BrasaRio.getInstance().getSentHaloPage(userid, adapter.getCount(), GHUtils.historyPaginationLimit);		
		}
	}; 
	 
	public void onEventMainThread(HaloPage event) {
		Log.v(TAG, "onEventMainThread HaloPage");
		hideHistorySpinner();
		// A failed page is handled below whatever its user; a successful page for another user
		// changes nothing.
		if (event.userid == userid && event.success) {
			try {
				JSONArray halos = event.halos.getJSONArray("haloPage");
				// Count before appending, compared after the loop to tell whether this page added
				// anything.
				int shown = adapter.getCount();
				for (int i=0; i < halos.length(); i++) {
            		JSONObject jHalo = halos.getJSONObject(i);
					Halo tHalo = new Halo();
					tHalo.setHaloId(jHalo.getInt("haloid"));
					// Placeholder type, replaced below by the first character of "halotype".
					tHalo.setHaloType('T');
					tHalo.setContent(jHalo.getString("content"));
					tHalo.setFromAddress(jHalo.getString("address"));
					// A JSON null vote count becomes 0 and a null voteup becomes false.
					tHalo.setVoteCount(!jHalo.isNull("votecount") ? jHalo
							.getInt("votecount") : 0);
					tHalo.setVoteUp(!jHalo.isNull("voteup") ? jHalo
							.getBoolean("voteup") : false);
					if (jHalo.has("attributesarray")) {
						String attributeArray = jHalo.getString("attributesarray");
						// Skips an empty attribute string and the literal text "null".
						if (attributeArray != null && attributeArray.length() > 0 && (!attributeArray.equalsIgnoreCase("null")))
						{
							// Flattened triples of id, name and show-as-interest flag
							String[] attributes = attributeArray.replaceAll("[\\p{Punct}&&[^,]]","").split(",");
							for (int k = 0; k < attributes.length; k+=3)
							{
								Attributes attributeT = new Attributes();
								attributeT.attributeid = Integer.parseInt(attributes[k]);
								attributeT.attribute = attributes[k+1];
								attributeT.showasinterest = Boolean.parseBoolean(attributes[k+2]);
								tHalo.addAttributeToList(attributeT);
							}
						}
					}
					// A JSON or date error ends the loop; halos already added stay in the list,
					// but the notify and re-arm below are skipped.
					tHalo.setCreatedAt(DateHelper.parseISO8601(jHalo
							.getString("createdat")));
					tHalo.setHaloType(jHalo.getString("halotype").charAt(0));
					if (tHalo.getHaloType() == 'P') {
						tHalo.setHaloImage(jHalo.getString("haloimage"));
					}
					 
					// getView sets each row's id to its halo id, so a visible row with this id
					// means the halo is already shown and its old entry is removed before the
					// fresh copy is added.
					View view = haloList.findViewById(tHalo.getHaloId());
					if (view != null) {
						adapter.remove(tHalo);
					}
					// The literal string "null" becomes no language, which makes getView request a
					// translation to detect it.
					if (jHalo.getString("language").equals("null")) {
						tHalo.setLanguage(null);
					} else {
						tHalo.setLanguage(jHalo.getString("language"));
					}
					// Defaults each halo to showing its translation whenever one exists.
					tHalo.setUseTranslation(true);
					adapter.add(tHalo);
            	}
				
				if (adapter.getCount() > shown) {
					adapter.notifyDataSetChanged();
					// Paging is re-armed only after a page that added a halo. An empty page, or one
					// holding only halos already shown, leaves loadHistory false, so scrolling stops
					// asking for more.
					loadHistory = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}	
			
		} else if (!event.success) {
			hideHistorySpinner();
			loadHistory = true;
		}
	}
	
	/**
	 * Finds the spinner again if it was never found, then attaches an endless 700 ms linear
	 * rotation about its centre while a page is loading.
	 */
	private void showHistorySpinner() {
		if (historySpinner == null) {
			historySpinner = (ProgressBar)parent.findViewById(R.id.historySpinner);
		}
		
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , RotateAnimation.RESTART, 0.5f , RotateAnimation.RESTART, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setDuration(700);
        
        // Start animating the image
        historySpinner.setAnimation(anim);
        historySpinner.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Safe to call before the spinner is found; also drops its rotation.
	 */
	private void hideHistorySpinner() {
		if (historySpinner != null) {
			historySpinner.setVisibility(View.GONE);
			historySpinner.setAnimation(null);
		}
	}
	
	/**
	 * Keeps its own reference to the list it gives ArrayAdapter, so add, addAt and update edit
	 * that list directly and send no change notice; callers must call notifyDataSetChanged.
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


		class ViewHolder {
			ImageView thumbnail;
			TextView haloContent;
			TextView haloAttributes;
			ImageView like;
			TextView likeCount;
			ImageView halloActions;
			TextView tvNameInitial;
			View rlNameInitial;
			ImageView haloImage;
			TextView haloTranslate;
		}

		/**
		 * The size of the backing list; it is also the offset for the next page request.
		 */
		@Override
		public int getCount() {
			return profileHalos.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Only new rows build a ViewHolder and hide the actions icon; recycled rows reuse the
			// holder stored in their tag.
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
				viewHolder.likeCount = (TextView) view.findViewById(R.id.likeCount);
				viewHolder.halloActions = (ImageView) view
						.findViewById(R.id.halo_actions);
				viewHolder.halloActions.setVisibility(View.GONE);
				viewHolder.tvNameInitial = (TextView) view
						.findViewById(R.id.name_init);
				viewHolder.rlNameInitial = view
						.findViewById(R.id.name_initrl);
				viewHolder.haloImage = (ImageView)view.findViewById(R.id.haloImage);
				viewHolder.haloTranslate = (TextView)view.findViewById(R.id.halo_translate);
				view.setTag(viewHolder);
			} else {
				view = convertView;
			}
			
			final Halo h = getItem(position);
			// The row id ties the view to its halo; the page handler and the translation callbacks
			// compare against it.
			view.setId(h.getHaloId());
			final View rowView = view;
			final ViewHolder holder = (ViewHolder) view.getTag();
			
			// Every row shows the profile owner's initial, with a colour picked by userid % 10,
			// e.g. userid 1234 uses colorRes[4].
			if (username != null) {
				char fi = username.toUpperCase(Locale.getDefault()).charAt(0);
				holder.tvNameInitial.setText(""+fi);
			}
			int index = userid%10;
			holder.rlNameInitial.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			holder.rlNameInitial.setVisibility(View.VISIBLE);
			
			// Empty or "null" hashes skip the thumbnail; a successful load hides the initial badge
			// behind it.
			if (imagehash != null && !"".equals(imagehash) && !imagehash.equals("null")) {
				ImageLoader.getInstance().displayImage(BrasaRio.getInstance().getImageUriForThumbnail(imagehash), holder.thumbnail,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {}
							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {}
							@Override
							public void onLoadingComplete(String imageUri,
									View view, final Bitmap loadedImage) {
								holder.rlNameInitial.setVisibility(View.INVISIBLE);
							}
							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {}
                	
                });
			}
			
			// With a known language that differs from the device's two-letter code, e.g. "en" on a
			// "pt" device, the row shows the translation or the original according to
			// useTranslation, plus the toggle. If no translation is cached yet, it shows the
			// original and requests one.
			if (h.getLanguage() != null) {
				if (!h.getLanguage().equals(Locale.getDefault().getLanguage().substring(0, 2))) {
					if (h.getTranslation() != null) {
						if (h.isUseTranslation()) {
							holder.haloContent.setText(h.getTranslation());
							holder.haloTranslate.setText(R.string.show_original);
						} else {
							holder.haloContent.setText(h.getContent());
							holder.haloTranslate.setText(R.string.translate);
						}
						holder.haloTranslate.setVisibility(View.VISIBLE);
					} else {
						holder.haloContent.setText(h.getContent());
						holder.haloTranslate.setText(R.string.translate);
						holder.haloTranslate.setVisibility(View.VISIBLE);
						BrasaRio.getInstance().translate(h.getContent(), null, new BrasaRio.OnTranslate() {
							
							@Override
							public void done(String sourceLanguage, String targetLanguage,
									String translatedText, BrasaRioException e) {
								if (e == null) {
									h.setTranslation(translatedText);
									h.setLanguage(sourceLanguage);
									// The row may have been recycled for another halo before the
									// callback returns, so it is updated only if its id still
									// matches.
									if (h.isUseTranslation() && rowView.getId() == h.getHaloId()) {
										holder.haloContent.setText(translatedText);
										holder.haloTranslate.setText(R.string.show_original);
										holder.haloTranslate.setVisibility(View.VISIBLE);
									}
									
								}
							}
						});
					}
				} else {
					// The halo is already in the device language, so there is no translation and
					// no toggle.
					holder.haloContent.setText(h.getContent());
					holder.haloTranslate.setVisibility(View.GONE);
				}
			} else {
				holder.haloContent.setText(h.getContent());
				holder.haloTranslate.setVisibility(View.GONE);
				// With no known language, a translation is requested to detect one; the row
				// switches only if the detected language differs from the device language.
				BrasaRio.getInstance().translate(h.getContent(), null, new BrasaRio.OnTranslate() {
					
					@Override
					public void done(String sourceLanguage, String targetLanguage,
							String translatedText, BrasaRioException e) {
						if (e == null) {
							h.setTranslation(translatedText);
							h.setLanguage(sourceLanguage);
							
							if (h.isUseTranslation() && rowView.getId() == h.getHaloId() && (!h.getLanguage().equals(Locale.getDefault().getLanguage().substring(0, 2)))) {
								holder.haloContent.setText(translatedText);
								holder.haloTranslate.setText(R.string.show_original);
								holder.haloTranslate.setVisibility(View.VISIBLE);
							}
							
						}
					}
				});
			}
			// Attributes become hashtags, skipping the localized male and female labels, e.g.
			// music and art give "#music #art ".
			StringBuilder attr = new StringBuilder();
			for (int i = 0; i < h.getAttributeList().size(); i++)
			{
				String attribute = h.getAttributeList().get(i).attribute;
				if (!attribute.equalsIgnoreCase(getString(R.string.male)) && !attribute.equalsIgnoreCase(getString(R.string.female))) {
					attr.append("#").append(attribute).append(" ");
					
				}
			}
			holder.haloAttributes.setText(attr.toString());
			
			// Recycled rows may still show an image, so non-'P' halos hide the image view
			// explicitly.
			if (h.getHaloType() == 'P') {
				ImageLoader.getInstance().displayImage(BrasaRio.getInstance().getHaloImageUri(h.getHaloImage()), holder.haloImage, options);
				holder.haloImage.setVisibility(View.VISIBLE);
			} else {
				holder.haloImage.setVisibility(View.GONE);
			}
			
			holder.likeCount.setText(h.getVoteCount() + " " + getString(R.string.likes));
			if (h.isVoteUp()) {
				holder.like.setImageResource(R.drawable.like_active);
			} else {
				holder.like.setImageResource(R.drawable.like_inactive);
			}
			// Listeners are set again on every call because a recycled row may now show a
			// different halo.
			holder.like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionOnLikesClick(h, (ImageView)view);
				}
			});
			
			holder.likeCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionOnLikesClickCount(h);
				}
			});
			
			holder.haloTranslate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionOnTranslateClick(h);
				}
			});
			
			return view;
		}

		/**
		 * Appends without notifying; the page handler notifies once after its loop.
		 */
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
		 * Replaces the halo at the same position; returns false when no equal halo is present.
		 */
		public boolean update(Halo halo) {
			int index = adapter.indexOf(halo);
			if (index == -1)
				return false;
			else {
				profileHalos.remove(index);
				profileHalos.add(index, halo);
				return true;
			}
		}

		/**
		 * Looks up by a probe Halo carrying only the id, so the match depends on Halo's equality;
		 * returns null when the id is absent.
		 */
		public Halo getHalo(int haloId) {
			Halo h = new Halo();
			h.setHaloId(haloId);
			if (profileHalos.contains(h)) {
				return profileHalos.get(profileHalos.indexOf(h));
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Flips the icon at once and sends the vote or unvote; the halo's vote flag and count change
	 * only when a HaloVoteEvent confirms them.
	 */
	public void actionOnLikesClick(Halo halo, ImageView voteUp) {
		if (halo.isVoteUp()) {
			voteUp.setImageResource(R.drawable.like_inactive);
			BrasaRio.getInstance().unVoteUpHalo(halo.getCId(), halo.getHaloId(),
					BrasaRio.getInstance().getCurrentUser().getUserId(),
					-1, context);
			EasyTracker.getTracker().sendEvent("ui_action",
					"button_press", "HaloVoteUp", 0L);
		} else {
			voteUp.setImageResource(R.drawable.like_active);
			BrasaRio.getInstance().voteUpHalo(halo.getCId(), halo.getHaloId(),
					BrasaRio.getInstance().getCurrentUser().getUserId(),
					-1, context);
			EasyTracker.getTracker().sendEvent("ui_action",
					"button_press", "HaloUnVoteUp", 0L);
		}
	}
	
	/**
	 * Flips which text the row shows; the redraw makes getView choose between the translation and
	 * the original.
	 */
	private void actionOnTranslateClick(Halo halo) {
		if (halo.isUseTranslation()) {
			halo.setUseTranslation(false);
		} else {
			halo.setUseTranslation(true);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the likers list only when there is at least one like, replacing this fragment inside
	 * rootViewId; the parent fragment must be a BaseContainerFragment.
	 */
	private void actionOnLikesClickCount(Halo halo) {
		if (halo.getVoteCount() > 0) {
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"HaloLikeUsers", 0L);

			Bundle args = new Bundle();
			args.putInt("userid", halo.getContact().getUserId());
			args.putString("name", halo.getContact().getName());
			args.putInt("itemid", halo.getHaloId());
			args.putInt("rootViewId", rootViewId);
			args.putSerializable("like-what", HaloLikeUsers.LikeWhat.HALOS);
			Fragment f = Fragment.instantiate(context, HaloLikeUsers.class
					.getName(), args);
			BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
			parentFragment.replaceFragment(f, true, rootViewId);
		}
	}
	
	/**
	 * On success, writes the server's vote flag and count into the matching halo and redraws;
	 * failures and unknown ids are ignored.
	 */
	public void onEventMainThread(HaloVoteEvent event) {
		if (event.isSuccess) {
			Halo h = null;
			if ((h = adapter.getHalo(event.haloId)) != null) {
				h.setVoteUp(event.voteUp);
				h.setVoteCount(event.voteCount);
				adapter.notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Another page source has finished, so the loading spinner is hidden.
	 */
	public void onEventMainThread(HistoryPageUpdated event) {
		hideHistorySpinner();
	}
}
