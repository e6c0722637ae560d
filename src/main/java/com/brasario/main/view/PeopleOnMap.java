/*
 * Shows, as a grid, the people in one map cluster whose id arrives in the intent extras as
 * "clusterid". The cluster is read from the local database, and the activity closes itself if
 * there are no extras or no matching row. showUsers first fills the grid from contacts already
 * stored locally. If some user ids have no stored contact, it asks the server for all of them,
 * saves the reply, and refills the same list in place so the adapter picks up the change. Each
 * cell shows the contact's thumbnail, or a default icon when no thumbnail URI exists.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.model.ClusterInfo;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.MyInt;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
 * Shows the people of a map cluster in a grid
 */
public class PeopleOnMap extends SherlockFragmentActivity {

	/**
	 * Tag used by the adapter's verbose log of each thumbnail URI.
	 */
	private static String TAG = "PeopleOnMap";
	CustomGridViewAdapter adapter;
	GridView gView;
	/**
	 * The same list object is handed to the adapter, so the server callback must clear and refill
	 * it rather than replace it.
	 */
	List<ContactTable> contactList;
	Bundle extras;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // no title bar
		 requestWindowFeature((long) android.view.Window.FEATURE_NO_TITLE);
		 // Android rejects a window feature request once content has been set, so the layout is
		 // set only after the no-title request above.
		 setContentView(R.layout.grid_view);

		 gView = (GridView) findViewById(R.id.gridView);
		 
		 extras= getIntent().getExtras();
		 // the cluster to show is passed as "clusterid"
		if(extras != null){
			// getInt returns 0 when the key is absent, and that id is looked up like any other.
			int clusterid = extras.getInt("clusterid");

			ClusterInfo cluster = null;
			try {
				// queryForId gives null when no row matches; a SQLException also leaves cluster
				// null, so both cases end in finish().
				cluster = DatabaseManager.getInstance(this).getHelper().getClusterInfoDao().queryForId(clusterid);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			if(cluster == null){
				finish();
			}
			else{
				showUsers(cluster);
			}
		}
		else{
			finish();
		}
	}


    /**
     * Deduplicates the cluster's user ids, shows locally stored contacts at once, and fetches from
     * the server only when fewer contacts than ids were found.
     */
    public void showUsers(ClusterInfo cluster)
    {
		ArrayList<Integer> userids = new ArrayList<Integer>();
		StringBuilder sb = new StringBuilder();
		for (MyInt value : cluster.userids){
			// Skips repeated ids: cluster ids 5, 7, 5 give the list [5, 7] and the string "5,7,".
			if(!userids.contains((Integer)value.userid)){
				userids.add((Integer)value.userid);
				sb.append(value.userid + ",");
			}
		}

		contactList = DatabaseManager.getInstance(this).getContacts(userids);
		adapter = new CustomGridViewAdapter(this, R.layout.google_map_marker_popup, contactList);

		gView.setAdapter(adapter);

		// A shorter contact list means at least one id is not in the database yet; every id is
		// requested again, not just the missing ones.
		if(contactList.size() < userids.size()){
			//fetch remaining contacts
			String userIds = sb.toString().substring(0, sb.length()-1);
			// The trailing comma was cut before this call, so "5,7," is sent as "5,7".
			BrasaRio.getInstance().GetContacts(userIds, new BrasaRio.OnContactsCallback(){
				@Override
				public void done(List<Contact> contacts, BrasaRioException e) {
					// On error nothing changes, and the grid keeps showing the locally stored
					// contacts.
					if(e == null){
						//update the db
						DatabaseManager.getInstance(PeopleOnMap.this.getApplicationContext()).addUpdateContacts(contacts);
						//update gridview; the adapter keeps the same list instance
						contactList.clear();
						// The ids are queried again after the save, so the grid gets the stored
						// rows rather than the raw server objects.
						contactList.addAll(DatabaseManager.getInstance(PeopleOnMap.this.getApplicationContext()).getContacts(userids));
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

	//TODO use presenters for caching images
	public class CustomGridViewAdapter extends ArrayAdapter<ContactTable>
	{
		Context context;
		int layoutResourceId;
		List<ContactTable> data = new ArrayList<ContactTable>();

		public CustomGridViewAdapter(Context context, int layoutResourceId, List<ContactTable> contactList)
		{
			super(context, layoutResourceId, contactList);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			// data is the same list given to super, so in-place changes to contactList show up
			// here and in getCount.
			this.data = contactList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			if (row == null)
			{
				// The cast assumes the adapter was built with an Activity, as showUsers does.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
			}

			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			ContactTable contact = data.get(position);
			// A null URI means no thumbnail is available, and the else branch sets the default
			// icon.
			String uri = BrasaRio.getInstance().getImageUriForThumbnail(contact.imageHash);
			Log.v(TAG, "uri: " + uri);
			if(uri != null){
				ImageLoader.getInstance().displayImage(uri, icon);
			}
			else{
				// Both branches set an image, so a recycled row never keeps the previous contact's
				// picture.
				icon.setImageResource(R.drawable.user36);
			}

			icon.setBackgroundColor(Color.WHITE);
			return row;
		}
	}
}
