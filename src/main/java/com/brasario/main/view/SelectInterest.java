/*
 * Lets the user pick interest attributes grouped by category. Categories appear as action-bar tabs
 * that stay in step with a ViewPager of InterestSelectorFragment pages, and each chosen attribute
 * shows as a removable tile in a bottom row. onCreate reads the caller name from the intent
 * extras, loads categories from DatabaseManager and seeds the selection from the intent and, for
 * the profile caller, from the stored profile. If no categories are stored yet, it waits for an
 * AttributesList event on the EventBus and then rebuilds the tabs. On every pause, doneFilters
 * sends the selection out either as a SelectedAttributes event or as a profile update.
 */
package com.brasario.main.view;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.AttributesList;
import com.brasario.main.event.Logout;
import com.brasario.main.event.SelectedAttributes;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.AttributesCategories;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SelectInterest extends FragmentActivity {

	ViewPager Tab;
	TabPagerAdapter TabAdapter;
	List<AttributesCategories> categories;
	ActionBar.TabListener tabListener;
	ActionBar actionBar;
	TextView count;
	/**
	 * Starts true and becomes false when the screen is opened from SideMenu, MyProfileView,
	 * MainActivity or with a data URI. It is passed to getCategories(all) and exposed through
	 * all().
	 */
	boolean all = true;
	String callingClass;
	LayoutInflater mInflater;
	LinearLayout selectedAttributesView;

	/**
	 * Pages keyed by pager position, filled in getItem. removeFromParent walks positions 0 to
	 * categories.size()-1 so each live page can drop a removed attribute.
	 */
	SparseArray<InterestSelectorFragment> registeredFragments = new SparseArray<InterestSelectorFragment>();
	/**
	 * Current selection, which drives both the tiles and the count badge. addToSelectedAttributes
	 * checks contains first, so an attribute is never added twice.
	 */
	ArrayList<Attributes> selectedAttributes = new ArrayList<Attributes>();
	/**
	 * Attribute names that were already selected when the screen opened. updateProfileForInterests
	 * diffs the final selection against this list to decide what to add on the server and what to
	 * delete.
	 */
	ArrayList<String> pSelectedInterests = new ArrayList<String>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_interests);
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Tab = (ViewPager) findViewById(R.id.pager);
		selectedAttributesView = (LinearLayout) findViewById(R.id.selectedAttributes);
		// Swiping a page selects the matching tab. onTabSelected does the reverse through
		// setCurrentItem, which keeps pager and tabs in step both ways.
		Tab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar = getActionBar();
				actionBar.setSelectedNavigationItem(position);
			}
		});

		actionBar = getActionBar();
		Drawable d = getResources().getDrawable(R.drawable.action_bar_back);
		actionBar.setBackgroundDrawable(d);

		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.selectInterest);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Each handler toggles the slider bar and the bold title of the custom tab view that
		// getCategories attaches to every tab.
		tabListener = new ActionBar.TabListener() {

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				View v = tab.getCustomView();
				v.findViewById(R.id.slider).setVisibility(View.VISIBLE);
				TextView title = ((TextView) v.findViewById(R.id.title));
				title.setTypeface(null, Typeface.BOLD);
			}

			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				Tab.setCurrentItem(tab.getPosition());
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "categories", 0L);
				View v = tab.getCustomView();
				v.findViewById(R.id.slider).setVisibility(View.VISIBLE);
				TextView title = ((TextView) v.findViewById(R.id.title));
				title.setTypeface(null, Typeface.BOLD);
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

				View v = tab.getCustomView();
				v.findViewById(R.id.slider).setVisibility(View.INVISIBLE);
				TextView title = ((TextView) v.findViewById(R.id.title));
				title.setTypeface(null, Typeface.NORMAL);
			}
		};

		if (getIntent().getExtras() != null) {
			callingClass = getIntent().getExtras().getString(
					"callingClass");
			LinearLayout selectInterestText = (LinearLayout) findViewById(R.id.selecttext);
			// && binds tighter than ||, so a data URI alone is enough for this branch. For
			// example, a null callingClass with a data string still shows the hint and sets all to
			// false.
			if (callingClass != null
					&& (callingClass.equals("SideMenu")
							|| callingClass.equals("MyProfileView") || callingClass
								.equals("MainActivity"))
					|| getIntent().getDataString() != null) {
				selectInterestText.setVisibility(View.VISIBLE);
				actionBar.setIcon(R.drawable.emptyicon);
				all = false;
			} else {
				selectInterestText.setVisibility(View.GONE);
			}
		}

		// setTopLeftIcon runs after the block above and overrides its icon. With a caller name the
		// back icon wins, so emptyicon stays only when callingClass is null.
		getCategories();// categories get filled in this
		findSelectedAttributes();
		setTopLeftIcon();
		if (getIntent().getDataString() != null) {
			Log.d("GH intent Uri ", getIntent().getDataString());
			BrasaRio.getInstance().sendNotification(getIntent().getDataString(), this);
		}
		// Registered after the pager and adapter exist, because the AttributesList handler uses
		// TabAdapter. onDestroy unregisters.
		EventBus.getDefault().register(this);

		// An empty list means no categories are stored locally yet, so a loading message is shown
		// until an AttributesList event rebuilds the tabs.
		if (categories.size() == 0) {
			TextView pleasewait = (TextView) findViewById(R.id.clickthings);
			pleasewait.setText(this.getResources().getString(R.string.loadingAttributes));
		} else {
			TextView pleasewait = (TextView) findViewById(R.id.clickthings);
			pleasewait.setText(this.getResources().getString(R.string.clickthings));
		}

	}

	/**
	 * Acts only when nothing was loaded before, so tabs are not added twice. It rebuilds
	 * categories and the adapter, drops names the database marks inactive from pSelectedInterests,
	 * and then re-adds the remaining names as tiles. addToSelectedAttributes skips duplicates and
	 * null lookups.
	 */
	public void onEventMainThread(AttributesList e) {
		if (e.isSuccess) {
			if (categories == null || categories.size() == 0) {
				getCategories();
				TabAdapter.notifyDataSetChanged();
				TextView pleasewait = (TextView) findViewById(R.id.clickthings);
				pleasewait.setText(this.getResources().getString(R.string.clickthings));

				// here i need to remove inactive attributes from
				// pSelectedInterests that are coming from server
				List<Attributes> inactiveAttr = DatabaseManager.getInstance(this).getInactiveAttributes();
				for (int i = 0; i < inactiveAttr.size(); i++) {
					if (pSelectedInterests.contains(inactiveAttr.get(i).attribute)) {
						pSelectedInterests.remove(inactiveAttr.get(i).attribute);
					}
				}
				for (int i = 0; i < pSelectedInterests.size(); i++) {
					addToSelectedAttributes(DatabaseManager.getInstance(getApplicationContext())
							.getAttributeFromAttribute(pSelectedInterests.get(i)));
				}
			}
		}
	}

	/**
	 * When the activity instance is reused, only the data URI is forwarded, as in onCreate. The
	 * caller name and the selection are not re-read.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getDataString() != null) {
			Log.d("GH onNewIntent Uri ", intent.getDataString());
			BrasaRio.getInstance().sendNotification(intent.getDataString(), this);
		}
	}

	/**
	 * Shows the back arrow when a caller name was passed and an empty icon otherwise.
	 */
	public void setTopLeftIcon() {
		if (callingClass != null) {
			actionBar.setIcon(R.drawable.top_icon_back);

		} else {
			actionBar.setIcon(R.drawable.emptyicon);
		}

	}

	/**
	 * Finishes in both branches. The following onPause then runs doneFilters, which delivers the
	 * selection.
	 */
	public void actionOnHomeClick(MenuItem item) {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "select_interests_screen_upper_left_arrow", 0L);
		if (callingClass == null) {
			finish();
		} else
			finish();
	}

	/**
	 * Replaces categories and installs a new adapter on each call, then appends one custom tab per
	 * category.
	 */
	public void getCategories() {
		categories = DatabaseManager.getInstance(getApplicationContext()).getCategories(all);
		TabAdapter = new TabPagerAdapter(getSupportFragmentManager());
		Tab.setAdapter(TabAdapter);
		// loop to add tabs
		if (categories != null)
			for (AttributesCategories i : categories) {
				View customView = mInflater.inflate(R.layout.tabs_view, null);

				TextView text = (TextView) customView.findViewById(R.id.title);
				ImageView slider = (ImageView) customView.findViewById(R.id.slider);
				slider.setVisibility(View.INVISIBLE);
				// The palette index is categoryid modulo the palette length, so the text color and
				// the slider drawable always match. For example, categoryid 7 with a palette of 5
				// gives index 2 for both.
				int categoryColor = i.categoryid % GHUtils.getInstance().colorResInt.length;
				text.setTextColor(getResources().getColor(GHUtils.getInstance().colorResInt[categoryColor]));
				customView.setBackgroundResource(R.color.black);

				text.setText(i.category);
				slider.setBackgroundResource(GHUtils.getInstance().tabsSlider[categoryColor]);
				actionBar.addTab(actionBar.newTab().setCustomView(customView)
						.setTabListener(tabListener));
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		int itemId = item.getItemId();

		switch (itemId) {
		case android.R.id.home:
			actionOnHomeClick(item);
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	/**
	 * Null results from database lookups are ignored. count is null until the options menu exists,
	 * and onCreateOptionsMenu then sets the badge from the list size.
	 */
	public void addToSelectedAttributes(Attributes attribute) {
		if (attribute == null)
			return;
		if (!selectedAttributes.contains(attribute)) {
			selectedAttributes.add(attribute);
			View view = getViewForAttribute(attribute);
			selectedAttributesView.addView(view);
			if (count != null) {
				count.setText("" + selectedAttributes.size());
			}
		}
	}

	/**
	 * Finds the tile by the id that getViewForAttribute gave it (attributeid). The badge is
	 * updated only when a tile was actually removed.
	 */
	public void removeFromSelectedAttributes(Attributes attribute) {
		selectedAttributes.remove(attribute);
		View view = selectedAttributesView.findViewById(attribute.attributeid);
		if (view != null) {
			selectedAttributesView.removeView(view);
			if (count != null) {
				count.setText("" + selectedAttributes.size());
			}
		}
	}

	/**
	 * Called from a tile's close icon. Besides removing the tile, it tells every page still held
	 * in registeredFragments to clear the attribute from its own selection state.
	 */
	public void removeFromParent(Attributes attribute) {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press","deselect_interest_from_bottom_row_of_complete_list", 0L);
		removeFromSelectedAttributes(attribute);
		for (int i = 0; i < categories.size(); i++) {
			InterestSelectorFragment frag = registeredFragments.get(i);
			if (frag != null) {
				frag.removeSelectedAttribute(attribute);
			}
		}
	}

	/**
	 * The tile label is '#' plus the translation when that is non-empty, or '#' plus the raw
	 * attribute name otherwise. The tile gets attributeid as its view id so removal can find it,
	 * and a 15dp left margin.
	 */
	public View getViewForAttribute(final Attributes attribute) {
		View view = mInflater.inflate(R.layout.attribute_tile, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		ImageView cross = (ImageView) view.findViewById(R.id.close);
		if (attribute.translation != null && !attribute.translation.equals("")) {
			text.setText("#" + attribute.translation);
		} else {
			text.setText("#" + attribute.attribute);
		}
		cross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFromParent(attribute);
			}
		});

		view.setId(attribute.attributeid);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(
				GHUtils.getInstance().convertDpToPixel(
						15, this), 0, 0, 0);
		view.setLayoutParams(params);
		return view;
	}

	/**
	 * Binds the count badge and gives both the count area and the next icon a listener that
	 * finishes the screen. The count area is then hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_interest_menu, menu);
		MenuItem item = menu.findItem(R.id.select_interest_buttons);
		View buttonView = item.getActionView();
		RelativeLayout selectedcount = (RelativeLayout) buttonView.findViewById(R.id.selectedcount);
		count = (TextView) selectedcount.findViewById(R.id.count);
		count.setText("" + selectedAttributes.size());
		ImageView toprighticon = (ImageView) buttonView.findViewById(R.id.toprighticon);
		toprighticon.setImageResource(R.drawable.next_selector);
		selectedcount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press","you_have_selected_count_area", 0L);
				finish();
			}
		});
		toprighticon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press","select_interests_screen_upper_right_arrow", 0L);
				finish();
			}
		});
		selectedcount.setVisibility(View.INVISIBLE);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs on every pause, not only when finishing, so the selection is also delivered when
	 * another screen covers this one.
	 */
	@Override
	public void onPause() {
		super.onPause();
		doneFilters();
	}

	/**
	 * There are three outcomes. MyProfileView goes to updateProfileForInterests. Any other
	 * non-null name that is not MainActivity, or a null name, posts a SelectedAttributes event
	 * with the names, adding callingClass only when extras exist. MainActivity also goes to
	 * updateProfileForInterests.
	 */
	public void doneFilters() {
		if (callingClass != null && callingClass.equalsIgnoreCase("MyProfileView")) {
			updateProfileForInterests();
		} else if (callingClass == null || !callingClass.equalsIgnoreCase("MainActivity")) {
			EasyTracker.getTracker().sendEvent("ui_action","button_press", "doneFiltering", 0L);
			ArrayList<String> list = new ArrayList<String>();
			for (Attributes attribute : selectedAttributes) {
				list.add(attribute.attribute);
			}
			SelectedAttributes attributes = new SelectedAttributes();
			attributes.selectedAttributes = list;
			if (getIntent().getExtras() != null) {
				attributes.callingClass = callingClass;
			}
			EventBus.getDefault().post(attributes);
		} else {
			updateProfileForInterests();
		}
	}

	/**
	 * Diffs the selection against pSelectedInterests. For example, with [music, food] before and
	 * [food, art] now, it sends "art" to updateAttributesToServer, saves the profile interests as
	 * "#food #art ", posts the event, then deletes "music".
	 */
	public void updateProfileForInterests() {
		StringBuilder sb = new StringBuilder();
		StringBuilder profileText = new StringBuilder();

		ArrayList<String> selectedInterests = new ArrayList<String>();

		for (int i = 0; i < selectedAttributes.size(); i++) {
			selectedInterests.add(selectedAttributes.get(i).attribute);
		}

		for (String attribute : selectedInterests) {
			if (!pSelectedInterests.contains(attribute)) {
				sb.append(attribute + ",");
			}
			profileText.append("#" + attribute + " ");
		}

		String[] fields = new String[] { getString(R.string.attributes) };

		if (sb.length() != 0) {
			// Drops the trailing comma left by the append loop.
			String interests = sb.toString().substring(0, sb.length() - 1);
			BrasaRio.getInstance().updateAttributesToServer(getString(R.string.attribute), fields, interests, this);
		}

		UserProfile profile = new UserProfile();
		profile.setInterests(profileText.toString());
		ProfilePreferences.getInstance(getApplicationContext()).SaveUserProfile(profile, false);

		SelectedAttributes event = new SelectedAttributes();
		event.selectedAttributes = selectedInterests;
		event.callingClass = "MyProfileView";

		EventBus.getDefault().post(event);

		StringBuilder removedAttributes = new StringBuilder();
		for (String attribute : pSelectedInterests) {
			if (!selectedInterests.contains(attribute)) {
				removedAttributes.append(attribute + ",");
			}
		}
		if (removedAttributes.length() != 0) {
			String interestToBeRemoved = removedAttributes.toString().substring(0, removedAttributes.length() - 1);
			BrasaRio.getInstance().deleteAttributes(getString(R.string.attribute), fields, interestToBeRemoved);
		}

	}

	/**
	 * An intent extra list replaces pSelectedInterests. For MyProfileView, names parsed from the
	 * stored profile are then appended. Each name is looked up in the database, and names with no
	 * match come back null and are skipped.
	 */
	public void findSelectedAttributes() {

		if (getIntent().getStringArrayListExtra("selectedAttributes") != null) {
			pSelectedInterests = getIntent().getStringArrayListExtra("selectedAttributes");
		}

		if (callingClass != null && callingClass.equalsIgnoreCase("MyProfileView")) {
			String interests = ProfilePreferences.getInstance(getApplicationContext()).GetUserProfile().getInterests();
			if (interests != null) {
				// Keeps only letters, digits, underscores, spaces and '#', then splits on '#' and
				// trims each piece. For example, "#music #food " gives ["", "music", "food"]; the
				// empty first piece is skipped.
				interests = interests.replaceAll("[^\\p{L}\\p{M}\\p{N}_# ]", "");
				String[] attributes = interests.split("#");
				for (int i = 0; i < attributes.length; i++) {
					if (attributes[i] != null && attributes[i].trim().length() > 0) {
						pSelectedInterests.add(attributes[i].trim());
					}
				}
			}
		}

		for (int i = 0; i < pSelectedInterests.size(); i++) {
			String attributeText = pSelectedInterests.get(i);
			Attributes attribute = DatabaseManager.getInstance(getApplicationContext()).getAttributeFromAttribute(attributeText);
			addToSelectedAttributes(attribute);
		}
	}

	/**
	 * Builds category pages on demand from the current categories list.
	 */
	public class TabPagerAdapter extends FragmentStatePagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			if (categories.size() > i) {
				InterestSelectorFragment fragment = new InterestSelectorFragment();
				Bundle b = new Bundle();
				ArrayList<String> selectedAttributesToPass = (ArrayList<String>) pSelectedInterests.clone();

				for (int j = 0; j < selectedAttributes.size(); j++) {
					String attribute = selectedAttributes.get(j).attribute;
					if (!selectedAttributesToPass.contains(attribute)) {
						selectedAttributesToPass.add(selectedAttributes.get(j).attribute);
					}
				}
				if (selectedAttributesToPass.size() > 0) {
					b.putStringArrayList("selectedAttributes",
							selectedAttributesToPass);
				}
				b.putInt("categoryid", categories.get(i).categoryid);
				fragment.setArguments(b);
				registeredFragments.put(i, fragment);
				return fragment;
			}
			// Positions beyond categories.size() yield no page.
			return null;
		}

		@Override
		public int getCount() {
			return categories.size();
		}

	}

	/**
	 * Returns the live list itself, so callers see and affect later changes.
	 */
	public ArrayList<Attributes> getSelectedAttributes() {
		return selectedAttributes;
	}

	public boolean all() {
		return all;
	}

	/**
	 * A Logout event closes the screen.
	 */
	public void onEventMainThread(Logout e) {
		finish();
	}

}
