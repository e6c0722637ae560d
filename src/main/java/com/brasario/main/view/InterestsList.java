/*
 * Lists another user's interests, passed as names under USER_INTERESTS, and lets the current user
 * add any of them to their own profile. Each name is looked up in the local database; a name not
 * found becomes a bare Attributes carrying only that name. Tapping a row not yet added sends it to
 * the server, stores it in ProfilePreferences, posts a ProfileUpdated event and relabels the row.
 * The adapter labels rows already in the user's interest string as added and records them, so
 * tapping them again only shows a toast.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.ProfileUpdated;
import com.brasario.main.model.Attributes;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.ProfilePreferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class InterestsList extends Fragment{

	ListView lvInterests;
	Context context;

	Bundle bundle;
	InterestsViewArrayAdapter interestsAdapter;
	/**
	 * The current user's interests string, read on creation and refreshed after each add; getView
	 * searches it by name.
	 */
	String currentInterest;
	ArrayList<Attributes> selectedAttributes = new ArrayList<Attributes>();
	
	/**
	 * Names already added, filled both by taps and by getView when a row is found in
	 * currentInterest.
	 */
	ArrayList<String> pSelectedInterests = new ArrayList<String>();
	
	/**
	 * Key of the names array in both the fragment arguments and the saved state.
	 */
	public static final String USER_INTERESTS ="userInterests";

	
	
	@Override
	public void onAttach(Activity activity) {
		// Kept for lookups and strings; every use in onCreateView depends on this being set first.
		context = activity;

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,  Bundle savedInstance)
	{
		View v= inflater.inflate(R.layout.interests_list, container,false);
		lvInterests= (ListView)v.findViewById(R.id.interests_list);
		currentInterest= ProfilePreferences.getInstance(context).GetUserProfile().getInterests();
		// A first creation reads the arguments; a recreation reads the state written by
		// onSaveInstanceState, which holds the same two keys.
		if(savedInstance == null) {
			bundle = getArguments();
		} else {
			bundle = savedInstance;
		}
		ImageView back = (ImageView) v.findViewById(R.id.tabicon);
		back.setImageResource(R.drawable.back_button_selector);
		back.setBackgroundResource(R.drawable.send_message_back_selector);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().onBackPressed();		
			}
		});
		TextView title = (TextView) v.findViewById(R.id.title);
		// E.g. name "X" gives "X' " followed by the interests string.
		title.setText(bundle.getString("name")+"' "+context.getString(R.string.interests));
		title.setTextColor(getResources().getColor(R.color.friendslisttitle));

		interestsAdapter = new InterestsViewArrayAdapter(context, new ArrayList<Attributes>());
		lvInterests.setAdapter(interestsAdapter);
		
		if(bundle != null && bundle.getStringArray(USER_INTERESTS) != null) {
			String[] temp = bundle.getStringArray(USER_INTERESTS);

			for(int i = 0; i<temp.length; i++) {
				Attributes a = DatabaseManager.getInstance(context).getAttributeFromAttribute(temp[i]);
				if(a!=null) {
					interestsAdapter.add(a);
				} else {
					Attributes att = new Attributes();
					att.attribute = temp[i];
					interestsAdapter.add(att);
				}
			}
		}
		// Needed because the overridden add appends to the list without notifying.
		interestsAdapter.notifyDataSetChanged();
		lvInterests.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1prev, int pos,
					long arg3) {
				Attributes item = interestsAdapter.getItem(pos);
				// A name already added is not sent again; the tap only shows a toast.
				if(!pSelectedInterests.contains(item.attribute)) {
					pSelectedInterests.add(item.attribute);
					String keys[] = {getString(R.string.attributes)};
					BrasaRio.getInstance().updateAttributesToServer
					(getString(R.string.attribute), keys, item.attribute, context);
					ProfilePreferences.getInstance(context).addInterests(item.attribute);
					ProfileUpdated pUp = new ProfileUpdated();
					pUp.profile = ProfilePreferences.getInstance(context).GetUserProfile();
					// Refreshed so rows bound later see the new interest as added.
					currentInterest = pUp.profile.getInterests();
					EventBus.getDefault().post(pUp);
					// The tapped row is relabelled at once instead of waiting for a rebind.
					InterestsViewArrayAdapter.ViewHolder holder = (InterestsViewArrayAdapter.ViewHolder) arg1prev.getTag();
					holder.addedAdd.setText(R.string.added);
				} else {
					Toast.makeText(context, R.string.added, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return v;
	

	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the names and title so a recreated fragment can rebuild the list.
		outState.putStringArray(USER_INTERESTS, bundle.getStringArray(USER_INTERESTS));
		outState.putString("name", bundle.getString("name"));
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * ArrayAdapter over the list given to super, so getCount and getItem see entries appended by
	 * the overridden add.
	 */
	class InterestsViewArrayAdapter extends ArrayAdapter<Attributes>{
		private LayoutInflater mInflater;
		private ArrayList<Attributes> interestsList;

		public InterestsViewArrayAdapter(Context context, ArrayList<Attributes> interestsList){
			super(context,R.layout.friend_messages,interestsList);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.interestsList=interestsList;


		}
		
		@Override
		public void add(Attributes a) {
			interestsList.add(a);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.interests_list_item, parent, false);
				ViewHolder viewHolder=new ViewHolder();
				viewHolder.interestImage=(ImageView) view.findViewById(R.id.interest_image);
				viewHolder.interestName=(TextView) view.findViewById(R.id.interest_name);
				viewHolder.addedAdd=(TextView) view.findViewById(R.id.addedAdd);
				view.setTag(viewHolder);
			}
			else{
				view=convertView;
			}
			ViewHolder holder= (ViewHolder) view.getTag();
			// Clears any image left on a recycled row before the new one loads.
			holder.interestImage.setImageBitmap(null);
			ImageLoader.getInstance().displayImage(BrasaRio.getInstance().getImageUriForAttributes(
					interestsList.get(position).imageHash), holder.interestImage);
			holder.interestName.setText(interestsList.get(position).attribute);
			// Matches a whole name of the stored interests string, " #a #b" or "#a #b", so "rock"
			// is not taken as added when only "rock music" is stored.
			if(currentInterest != null && (currentInterest + " #").contains("#" + interestsList.get(position).attribute + " #")) {
				holder.addedAdd.setText(R.string.added);
				// Rows already in the profile are recorded so a tap on them is refused.
				if(!pSelectedInterests.contains(interestsList.get(position).attribute))
					pSelectedInterests.add(interestsList.get(position).attribute);
			} else {
				holder.addedAdd.setText(R.string.addInterest);
			}
			return view;
		}

		class ViewHolder {
			ImageView interestImage;
			TextView interestName;
			TextView addedAdd;
		}
	}
}
