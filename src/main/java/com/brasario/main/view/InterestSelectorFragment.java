/*
 * Shows a paged grid of one category's attributes, read from the local SQLite database through a
 * cursor loader, and lets the user toggle each one as a selected interest. onCreateView seeds the
 * selected names from the hosting SelectInterest activity and starts loader 1. Each scroll to the
 * grid's end restarts that loader, using the grid's current row count as the SQL offset.
 * onLoadFinished merges each page into attributeList at that offset, and the adapter draws from
 * that list and the selected names. Taps are mirrored to the activity, and an AttributesList event
 * on the bus reloads the loader.
 */
package com.brasario.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.AttributesList;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.AttributesCategories;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class InterestSelectorFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private SQLiteOpenHelper mDbHelper;

	/**
	 * Selected interests are kept and compared by attribute name, not by attributeid.
	 */
	List<String> selectedInterests = new ArrayList<String>();

	String callingClass;

	static String TAG = "InterestSelector";

	/**
	 * The adapter is built on this list in setAttributeAdapter, so onLoadFinished's in-place edits
	 * show after notifyDataSetChanged.
	 */
	List<Attributes> attributeList=new ArrayList<Attributes>();
	AttributeAdapter adapter;

	/**
	 * The offset of the page last requested, set in onCreateLoader; onLoadFinished maps cursor row
	 * i to list position startLimit + i.
	 */
	private int startLimit;
	private LoaderManager mLoadermanager;
	GridView gridView;

	/**
	 * Read from the fragment arguments in onCreateView and passed into every loader bundle.
	 */
	int categoryid;

	/**
	 * When true, the query also returns attributes not flagged showasinterest.
	 */
	boolean all;
	boolean infoTextShowing = true;
	View infoView;
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/InterestSelector");
		GHUtils.getInstance().logFlurryEvent(TAG, null, null, true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("InterestSelectorFragment");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call at the end of onCreateView.
		EventBus.getDefault().unregister(this);
	}
	/**
	 * The bundle carries no startLimit, so Bundle.getInt returns 0 and the reload starts again
	 * from the first row.
	 */
	public void onEventMainThread(AttributesList event) {
		Log.v(TAG, "onEventMainThread AttributesList");
		Bundle b = new Bundle();
		b.putBoolean("all", all);
		b.putInt("categoryid", categoryid);
		// Loader id 1 is shared with loadInterests: it is initialised once, then restarted so the
		// new arguments are used.
		Loader<Cursor> l = mLoadermanager.getLoader(1);
		if(l == null) {
			mLoadermanager.initLoader(1, b, this);
		} else {
			mLoadermanager.restartLoader(1, b, this);
		}
	} 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_view, container, false);
		gridView = (GridView) v.findViewById(R.id.gridView);
		infoView = (TextView)v.findViewById(R.id.text);
		mDbHelper = DatabaseManager.getInstance(getActivity()).getHelper();
		categoryid = getArguments().getInt("categoryid");
		// Casts without a check, so this fragment must be hosted by SelectInterest.
		all = ((SelectInterest)getActivity()).all();
		// Must run before the first load so rows already selected are drawn with the glow.
		findSelectedAttributes();
		
		mLoadermanager = getLoaderManager(); 
		loadInterests();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
			    long id) {
				// The adapter's getItem returns null, so the position indexes attributeList
				// directly, in the adapter's order.
				Attributes attribute = attributeList.get(pos);
				String attributeToAdd = attribute.attribute;
				if(selectedInterests.contains(attributeToAdd)) {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					    "deselect_interest_from_complete_list", 0L);
					selectedInterests.remove(attributeToAdd);
					removeFromSelectedInterestForParent(attribute);
					// Only the tapped cell is updated here; recycled cells get their state again
					// in getView.
					ImageView attr = (ImageView)v.findViewById(R.id.iconback);
					attr.setImageBitmap(null);
				} else {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					    "select_interest_from_complete_list", 0L);
					selectedInterests.add(attributeToAdd);
					addToSelectedInterestForParent(attribute);
					ImageView attr = (ImageView)v.findViewById(R.id.iconback);
					attr.setImageResource(R.drawable.selected_attribute_glow);
				}
				
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			};

			@Override
			public void onScroll(final AbsListView view,
			                     final int firstVisibleItem,
			                     final int visibleItemCount,
			                     final int totalItemCount) {
				// load the next page once the end of the grid is visible
				if ((totalItemCount > 0) &&
				    ((firstVisibleItem + visibleItemCount) >= totalItemCount)) {
						// Fires on every scroll callback while the end is visible. No adapter
						// means zero items, so nothing triggers until the first page arrives.
						loadInterests();
				};
			}
		});
		EventBus.getDefault().register(this);
		return v;
	}

	public void addToSelectedInterestForParent(Attributes attribute) {
		if(getActivity() instanceof SelectInterest)
			((SelectInterest)getActivity()).addToSelectedAttributes(attribute);
	}

	public void removeFromSelectedInterestForParent(Attributes attribute) { 
		if(getActivity() instanceof SelectInterest)
			((SelectInterest)getActivity()).removeFromSelectedAttributes(attribute);
	}

	public void loadInterests() {
		// Offset equals the rows already shown, e.g. after one page of 39 rows the next query uses
		// LIMIT 39,39.
		int limit = gridView.getCount();
		Bundle b = new Bundle();
		b.putInt("startLimit", limit);
		b.putInt("categoryid", categoryid);
		b.putBoolean("all", all);
		Loader<Cursor> l = mLoadermanager.getLoader(1);	
		if(l == null) {
			mLoadermanager.initLoader(1, b, this);
		} else {
			mLoadermanager.restartLoader(1, b, this);
		}
	}

	/**
	 * Copies the names of the activity's selected attributes, skipping duplicates; a null list
	 * leaves the selection unchanged.
	 */
	public void findSelectedAttributes() {
		ArrayList<Attributes> attrList = new ArrayList<Attributes>();
		attrList = ((SelectInterest)getActivity()).getSelectedAttributes();
		if(attrList != null) {
			for(int i=0; i<attrList.size(); i++) {
				Attributes a = attrList.get(i);
				if(!selectedInterests.contains(a.attribute))
					selectedInterests.add(a.attribute);
			}
		}
	}
	/**
	 * Slides the info view in from the left over 400 ms, from minus its measured width to 0. An
	 * unmeasured view has width 0 and does not move.
	 */
	public void showInteretsInfo() {
		infoTextShowing = true;
		int measuredWidth = infoView.getMeasuredWidth();
		int startpt = measuredWidth *-1;
		TranslateAnimation animate = new TranslateAnimation(startpt, 0, 0, 0);
		animate.setDuration(400);
		infoView.startAnimation(animate);
		infoView.setVisibility(View.VISIBLE);
	
	}
	
	/**
	 * Replaces attributeList with the DatabaseManager list on a pool thread, then refreshes the
	 * grid in onPostExecute on the main thread.
	 */
	public void loadAttributes() {
		Log.v(TAG, "loadAttributes");
		AsyncTask<Void, Void, Void> taskLoadAttributes = new 
				AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				attributeList =DatabaseManager.getInstance(getActivity()).getAttributeList(false);
				return null;
			}  
			@Override
			protected void onPostExecute(Void v) {
				setAttributeAdapter();
			}
		};
		taskLoadAttributes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * The first call creates and attaches the adapter; later calls only notify, relying on the
	 * adapter holding the same list.
	 */
	public void setAttributeAdapter() {
		if(adapter == null) {
			adapter =new AttributeAdapter(getActivity(),attributeList);
			gridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Backs the grid with attributeList. getItem and getItemId return placeholders, so callers
	 * index the list by position.
	 */
	class AttributeAdapter extends BaseAdapter {; 

	private final LayoutInflater mInflater;
	List<Attributes> attributeList;

	@Override
	public int getCount() {
		return attributeList.size();
	}

	AttributeAdapter(Context context, List<Attributes> list) {
		attributeList=list;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are recycled, so the label, icon and glow are set again on every call.
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.interest_selector_grid, null);
		}
		TextView title=(TextView) v.findViewById(R.id.text);
		ImageView icon=(ImageView) v.findViewById(R.id.icon);
		Attributes attribute = attributeList.get(position);

		// Prefers a non-empty translation over the raw name, e.g. translation "Musik" gives
		// "#Musik\n".
		String text = "";
		if(attribute.translation != null && !attribute.translation.equals("")) 
			text="#"+attribute.translation+"\n";
		else 
			text="#"+attribute.attribute+"\n";
		title.setText(text);

		// The placeholder stays when the URI is null; otherwise ImageLoader replaces it once
		// loaded.
		icon.setImageResource(R.drawable.interest_d);
		String uri = BrasaRio.getInstance().getImageUriForAttributes(attribute.imageHash);
		Log.v(TAG, "uri: "+uri);
		icon.setImageResource(R.drawable.interest_d);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		if(uri!= null) 
			ImageLoader.getInstance().displayImage(uri, icon,
				options);
		
		if(selectedInterests.contains(attribute.attribute)) {
			ImageView attr = (ImageView)v.findViewById(R.id.iconback);
			attr.setImageResource(R.drawable.selected_attribute_glow);
		} else {
			ImageView attr = (ImageView)v.findViewById(R.id.iconback);
			attr.setImageBitmap(null);
		}
		// The view id is the attributeid so removeSelectedAttribute can find this cell with
		// findViewById.
		v.setId(attribute.attributeid);
		return v;
	}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Stores the page offset in the field for onLoadFinished to use.
		if(args != null) {
			startLimit = args.getInt("startLimit");
		}
		// This local shadows the field and comes from the bundle.
		int categoryid = args.getInt("categoryid");
		String filter1 = " order by ";
		
		// Page size: each query returns at most 39 rows.
		int limit = 39;
		// In SQLite a comparison yields 1 or 0, so "attribute='male' desc" puts that row first. A
		// female profile sees male then female, others see female then male, then by score and
		// name.
		if(ProfilePreferences.getInstance(getActivity()).getGender().equalsIgnoreCase(
				getString(R.string.female)))
			filter1 = " order by attribute='male' desc, attribute='female' desc, score desc, attribute ";
		else 
			filter1 = " order by attribute='female' desc, attribute='male' desc, score desc, attribute ";
		
		// The default query keeps only active rows flagged showasinterest in this category; LIMIT
		// takes offset then count.
		String selectQuery = "SELECT * from Attributes where active = 1 and showasinterest = 1 AND categoryid = "+categoryid+
				filter1+"LIMIT " + startLimit + "," + limit+ ";";
		// In the "all" mode the showasinterest filter is dropped.
		if(args.getBoolean("all")) {
			selectQuery = "SELECT * from Attributes WHERE active = 1 and categoryid = "+categoryid + 
					filter1+"LIMIT " + startLimit + "," + limit + ";";
		}
		return new SQLiteCursorLoader(getActivity(), mDbHelper, selectQuery, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A null or empty cursor skips the merge.
		if(c != null && c.moveToFirst()) {

			List<Attributes> dbAttributeList = new ArrayList<Attributes>();
			try {
				for(int i =0; i<c.getCount(); i++) {
					Attributes a = createAttributefromDbCursor(c);
					if(a.category==null) {
						Log.d("GH: Read Attribute", "Category is null");
					}
					a = createAttributefromDbCursor(c);
					// Rows past the list's end are appended, after removing any equal entry (per
					// Attributes.equals) so it is not listed twice. E.g. startLimit 39 with 39
					// entries appends at position 39.
					if(startLimit +i >= attributeList.size()) {
						if(attributeList.contains(a)) {
							attributeList.remove(a);
						}
						attributeList.add(a);
					} else {
						// A different id at this position means the order changed: the old entry
						// is kept in dbAttributeList and the new row takes its place.
						int pos = startLimit + i;
						if(attributeList.get(pos).attributeid != a.attributeid){
							dbAttributeList.add(attributeList.get(pos));	
							if(attributeList.contains(a)) {
								attributeList.remove(a);
							}
							attributeList.set(pos, a);
						} else {
							// With the same id, fields are copied into the existing object rather
							// than replacing it.
							if(attributeList.get(pos).attribute != a.attribute)
								attributeList.get(pos).attribute = a.attribute;
							if(attributeList.get(pos).translation != a.translation)
								attributeList.get(pos).translation = a.translation;
							if(attributeList.get(pos).imageHash != a.imageHash)
								attributeList.get(pos).imageHash = a.imageHash;
						}
					}
					// Advances to the next row so each of the count rows is read once.
					c.moveToNext();
				}
				// put back replaced attributes that still belong to this category
				for(int i=0; i<dbAttributeList.size(); i++) {
					// Each displaced entry is read back by id and added again only if it is still
					// active, in this category, and either the "all" mode is on or it is flagged
					// showasinterest.
					if(!attributeList.contains(dbAttributeList.get(i))) {
						Attributes att = DatabaseManager.getInstance(getActivity())
								.getAttributeFromId(String.valueOf(
										dbAttributeList.get(i).attributeid));
						if(att != null && att.category != null && att.category.categoryid == categoryid) {
							if(att.active == true) {
								if(all || att.showasinterest == true) {
									attributeList.add(dbAttributeList.get(i));
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed here even when the merge throws.
				if (!c.isClosed()) {
					c.close();
				}
			}
		} 
		// An empty first page means no rows match, so stale entries from earlier loads are
		// dropped.
		if(startLimit == 0 && c.getCount() == 0) {
			attributeList.clear();
		}
		// The grid is refreshed after every load, even when nothing merged.
		setAttributeAdapter();
	}

	/**
	 * Nothing to release: onLoadFinished closes each cursor it receives.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Builds an Attributes from the cursor's current row, without moving the cursor, and resolves
	 * its category by categoryid through DatabaseManager.
	 */
	public Attributes createAttributefromDbCursor(Cursor c) {
		Attributes a = new Attributes();
		a.attributeid = c.getInt(c.getColumnIndex("attributeid"));
		a.attribute = c.getString(c.getColumnIndex("attribute"));
		a.imageHash = c.getString(c.getColumnIndex("imageHash"));
		a.score = c.getInt(c.getColumnIndex("score"));
		a.translation = c.getString(c.getColumnIndex("translation"));
		a.active = ((c.getInt(c.getColumnIndex("active")) == 1) ? true:false);
		int categoryid =  c.getInt(c.getColumnIndex("categoryid"));
		AttributesCategories category = DatabaseManager.getInstance(
				getActivity()).getCategoryFromId(
						c.getInt(c.getColumnIndex("categoryid")));
		if(category == null) {
			DatabaseManager.getInstance(getActivity()).getAttributeFromId(""+c.getInt(c.getColumnIndex("attributeid")));
			Log.d("GH: Read Attribute", "Category is null Here");
		}
		a.category = DatabaseManager.getInstance(getActivity()).getCategoryFromId(c.getInt(c.getColumnIndex("categoryid")));
		return a;
	}

	/**
	 * Clears the glow only on a cell currently in the grid; cells built later take their state
	 * from selectedInterests in getView.
	 */
	public void removeSelectedAttribute(Attributes a) {
		selectedInterests.remove(a.attribute);
		View v = gridView.findViewById(a.attributeid);
		if(v!=null) {
			ImageView attr = (ImageView)v.findViewById(R.id.iconback);
			attr.setImageResource(R.color.attributesback);
		}
	}
}
