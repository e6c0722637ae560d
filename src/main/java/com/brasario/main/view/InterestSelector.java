/*
 * Shows a paged grid of interest attributes read from the local Attributes table, lets the user
 * tick or untick them, and syncs the choices when the screen pauses. onCreate reads the saved
 * profile interests into two lists: selectedInterests, which the grid edits, and
 * pSelectedInterests, the last synced state. Loader id 1 runs an SQLiteCursorLoader query whose
 * offset is the grid's current row count, and onLoadFinished appends the new rows to
 * attributeList, which the adapter shares. onPause calls updateProfileForInterests, which posts
 * added interests, deletes removed ones, saves the profile string and then makes the synced list
 * match the selection.
 */
package com.brasario.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.AttributesList;
import com.brasario.main.event.SelectedAttributes;
import com.brasario.main.model.Attributes;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class InterestSelector extends FragmentActivity  implements  LoaderManager.LoaderCallbacks<Cursor> {
	static String TAG = InterestSelector.class.getSimpleName();
	GridView gridView;
	private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    AttributeAdapter adapter;
	List <Attributes> attributeList = new ArrayList<Attributes>();
	private ActionBarDrawerToggle mDrawerToggle;
	View infoView;
	/**
	 * Attribute names the user has ticked; edited by the grid click handler and read by getView to
	 * draw check marks.
	 */
	List <String> selectedInterests = new ArrayList<String>();
    private SQLiteOpenHelper mDbHelper;
    private LoaderManager mLoadermanager;
    String callingClass;
    boolean infoTextShowing = true;
    /**
     * Interests as of the last sync, used by updateProfileForInterests to tell added entries from
     * removed ones.
     */
    ArrayList<String> pSelectedInterests = new ArrayList<String>();
    
	public void onStart() {
	    super.onStart();
        EasyTracker.getTracker().sendView("/InterestSelector");
        GHUtils.getInstance().logFlurryEvent("InterestSelector", null, null, true);
	}
	
    @Override
	public void onPause(){
    	super.onPause();
    	updateProfileForInterests();
    }
    
    @Override 
    public void onResume(){
    	super.onResume();
    	GHUtils.getInstance().toDoOnResume(getApplicationContext());
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);  
    	if (intent.getDataString() != null){
    		Log.d("GH onNewIntent Uri "+TAG,intent.getDataString());
    		BrasaRio.getInstance().sendNotification(intent.getDataString(),this);
    	}
    	 
    }
    
    @Override
    public void onRestart(){
    	super.onRestart();
    }
    
    public void onStop(){
		  super.onStop();
		  FlurryAgent.endTimedEvent("InterestSelector");
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate.
		EventBus.getDefault().unregister(this);
    
	}
    
    /**
     * Reruns loader 1 when an AttributesList event arrives; the args carry no "startLimit", so the
     * query starts again at offset 0.
     */
    public void onEventMainThread(AttributesList listOfAttributes) { 
    	Log.v(TAG,"onEventMainThread AttributesList");
    	Bundle args = new Bundle();
    	args.putBoolean("all", false);
        Loader<Cursor> loader = mLoadermanager.getLoader(1);
	 	
        if (loader == null) {
    		mLoadermanager.initLoader(1, args, this);
    	}
        else
        	mLoadermanager.restartLoader(1, args, this);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"OnCreate");
		setContentView(R.layout.grid_view);
		
		gridView = (GridView) findViewById(R.id.gridView);
		infoView = (TextView) findViewById(R.id.text); 
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDbHelper = DatabaseManager.getInstance(this).getHelper();
        
        Bundle args = new Bundle();
        args.putBoolean("all", false);
        mLoadermanager = getSupportLoaderManager();
        // The adapter is not set yet, so gridView.getCount() is 0 and the first page starts at
        // offset 0.
        loadInterests();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   @SuppressLint("NewApi") public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				  
				   // Grid positions map one to one onto attributeList, the list the adapter reads.
				   String attributeToAdd = attributeList.get(position).attribute ;
				   if(selectedInterests.contains(attributeToAdd)){
					   EasyTracker.getTracker().sendEvent("ui_action", "button_press", "interestUncheck", 0L);
				       selectedInterests.remove(attributeToAdd);
				       // The row is repainted here, while getView shows or hides icon1 on its own
				       // when the row is rebound.
				       v.setBackgroundColor(Color.WHITE);
				       v.findViewById(R.id.icon1).setVisibility(View.GONE);
				   }
				   else{
					   EasyTracker.getTracker().sendEvent("ui_action", "button_press", "interestCheck", 0L);
					   selectedInterests.add(attributeToAdd);
					   v.findViewById(R.id.icon1).setVisibility(View.VISIBLE);
				   }
			   }
    	});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

		    }

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // load the next page once the end of the grid is visible
		        if (firstVisibleItem + visibleItemCount >= totalItemCount){   
		          loadInterests();
		        }
		    }
		});
		
		
		getActionBar().setTitle("Interests");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.emptyicon);
		if (getIntent().getExtras() != null)
			callingClass = getIntent().getExtras().getString("callingClass");
		// Must run before loading finishes so that getView already knows which interests to mark.
		findSelectedAttributes();
		// Receives AttributesList events on the main thread through onEventMainThread.
		EventBus.getDefault().register(InterestSelector.this);
		if (getIntent().getDataString() != null){
    		Log.d("GH intent Uri "+TAG,getIntent().getDataString());
    		BrasaRio.getInstance().sendNotification(getIntent().getDataString(),this);
    	}
		}
	
	/**
	 * Requests the next page by using the number of rows already shown as the SQL offset;
	 * restartLoader replaces any earlier args on loader 1.
	 */
	public void loadInterests(){
		int mlastScrollPosition = gridView.getCount();
		Bundle args = new Bundle();
    	args.putInt("startLimit", mlastScrollPosition);
    	
    	Loader<Cursor> loader = mLoadermanager.getLoader(1);
    	
	 	
        if (loader == null) {
    		mLoadermanager.initLoader(1, args, this);
    	}
        else
        	mLoadermanager.restartLoader(1, args, this);
	}
	
	public void findSelectedAttributes(){
		// Both lists get the same saved interests, so a pause with no clicks finds nothing to add
		// or delete.
		UserProfile up = ProfilePreferences.getInstance(getApplicationContext()).GetUserProfile();
		String profileAttributes = up.getInterests();
		if(profileAttributes != null){
		  // Keeps only letters, digits, underscores, spaces and '#', then splits on '#' and trims
		  // each piece. The format written by updateProfileForInterests, "#music #food ", gives
		  // ["", "music", "food"]; the empty first piece is skipped below.
		  profileAttributes = profileAttributes.replaceAll("[^\\p{L}\\p{M}\\p{N}_# ]","");
		  String[] allAttributes = profileAttributes.split("#");
		  for(int i = 0 ; i < allAttributes.length ; i ++){
			if (allAttributes[i] != null && allAttributes[i].trim().length() > 0 ){
			    pSelectedInterests.add(allAttributes[i].trim());
			    selectedInterests.add(allAttributes[i].trim());
			}
		  }
		}
	}
	
	public void showInteretsInfo() {
		infoTextShowing = true;
		// Slides the info text in from its own width to the left of its resting place over 400 ms.
		int hideXValue = infoView.getMeasuredWidth();
		TranslateAnimation translate = new TranslateAnimation(-hideXValue, 0, 0, 0); 
		translate.setDuration(400);
		infoView.startAnimation(translate);
		infoView.setVisibility(View.VISIBLE);
	}
	
	public void loadAttributes(){
		Log.v(TAG,"loadAttributes");
		// Replaces attributeList with the full list from DatabaseManager on a pool thread, then
		// refreshes the grid on the main thread.
		AsyncTask<Void, Void, Void> getAttrs = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
			    attributeList = DatabaseManager.getInstance(getApplicationContext()).getAttributeList(false);
			    return null;
			}
	    	protected void onPostExecute(Void result) {
	    		setAttributeAdapter();
	    	}
		};
	    getAttrs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
	
	
	public void setAttributeAdapter(){
		// The adapter is created once with a reference to attributeList; later loads append to
		// that list, so notifying the adapter is enough to show them.
		if(adapter == null){
			adapter = new AttributeAdapter(InterestSelector.this,attributeList);
	        gridView.setAdapter(adapter);
		}
		else
			adapter.notifyDataSetChanged();
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.tutorial_menu, menu);
	    MenuItem interestActionBarIcon = menu.findItem(R.id.close);
	    View v =interestActionBarIcon.getActionView();		
	    
	    // Hides the Done action when the screen was opened from a caller whose name contains
	    // "SideMenu".
	    if (callingClass != null && callingClass.contains("SideMenu")){
	    	v.setVisibility(View.INVISIBLE);
	    }
	    Button closeButton = (Button)v.findViewById(R.id.close_button);
	    closeButton.setText(R.string.done);
	    closeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// finish() leads to onPause, which saves and syncs the selection.
				GHUtils.getInstance().showLocationPopup(getApplicationContext());
				finish();	
		    }
	    });
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	public void updateProfileForInterests(){
		StringBuilder serverPostAttibutes = new StringBuilder();
		StringBuilder profileAttributes = new StringBuilder();
		// Diffs against the interests last synced from this screen. Example: before [music, food],
		// now [food, art] posts "art", deletes "music" and saves "#food #art ".
		for (String attribute : selectedInterests) {
			if(!pSelectedInterests.contains(attribute)){
			    serverPostAttibutes.append(attribute + ",");
			}
			profileAttributes.append("#"+attribute + " ");
		}
		String[] keys = {getString(R.string.attributes)};
		if(serverPostAttibutes.length()!=0){
	    	// Drops the trailing comma, so "art,jazz," is sent as "art,jazz".
	    	String attrs =  serverPostAttibutes.toString().substring(0, serverPostAttibutes.length() - 1);
		    BrasaRio.getInstance().updateAttributesToServer(getString(R.string.attribute), keys,  attrs, this);
	    }
		UserProfile  up =  new UserProfile();
		String profileString = profileAttributes.toString();
		up.setInterests(profileString);
	    ProfilePreferences.getInstance(getApplicationContext()).SaveUserProfile(up,false);
	    SelectedAttributes  attributesSelected =  new SelectedAttributes();
        // The cast holds because the field is created as an ArrayList.
        attributesSelected.selectedAttributes =  (ArrayList<String>) selectedInterests;
    	attributesSelected.callingClass = "MyProfileView";
    	EventBus.getDefault().post(attributesSelected);   
    	StringBuilder serverDeleteAttibutes =  new StringBuilder();
    	for(String al : pSelectedInterests){
    		if(!selectedInterests.contains(al))
    		    serverDeleteAttibutes.append(al+",");
    	}
    	if(serverDeleteAttibutes.length() != 0 ){
    		// Comma-separated names, as in the post above, with the last comma removed.
    		String interestToBeRemoved =  serverDeleteAttibutes.toString().substring(0,serverDeleteAttibutes.length() -1);
    	    BrasaRio.getInstance().deleteAttributes(getString(R.string.attribute), keys, interestToBeRemoved);
    	}
    	// Makes the current selection the new baseline, so a second pause with no changes posts
    	// and deletes nothing.
    	pSelectedInterests.clear();
    	pSelectedInterests.addAll(selectedInterests);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int Id, Bundle args) {
		int offset = 0 ;
		// Page size of 39 rows per query.
		int limit = 39;
		if(args!=null)
		  offset=args.getInt("startLimit");

		int categoryid = args.getInt("categoryid");
		String attributeOrder = "";
		// A female profile puts the 'male' attribute first and 'female' second, then sorts by
		// score from high to low and then by name; any other gender swaps the first two.
		if(ProfilePreferences.getInstance(this).getGender().equalsIgnoreCase(getString(R.string.female))) {
			attributeOrder = " order by attribute='male' desc, attribute='female' desc, score desc, attribute ";		
		} else {
			attributeOrder = " order by attribute='female' desc, attribute='male' desc, score desc, attribute ";	
		}
		
		
		// Example with offset 39 and categoryid 0: "... categoryid = 0 order by ... LIMIT 39,39;"
		// skips 39 rows and returns up to 39 more.
		String condition = "SELECT * from Attributes where active = 1 and showasinterest = 1 AND categoryid = "+ categoryid + attributeOrder + "LIMIT "+ offset + "," + limit + ";";
		
		// The "all" flag drops the showasinterest filter but keeps the active, category, order and
		// paging clauses.
		if(args.getBoolean("all"))
			condition = "SELECT * from Attributes WHERE active = 1 and categoryid = " + categoryid + attributeOrder + "LIMIT "+ offset + "," + limit + ";";
		Loader<Cursor> loader = new SQLiteCursorLoader(this, mDbHelper, condition, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cs) {
		// Appends each row unless attributeList already holds an equal entry under
		// Attributes.equals, so a page loaded again does not duplicate rows.
		if(cs != null && cs.moveToFirst()){
      	  
			for(int i = 0 ; i < cs.getCount() ; i ++ ){
				
	  			 Attributes attr = createAttributefromDbCursor(cs);
	  			 if(!attributeList.contains(attr))
	  				attributeList.add(attr);
	  			 cs.moveToNext();
			  }
			if(!cs.isClosed())
	   		    cs.close();
			
		}
		// Runs even when the cursor is empty or null, which creates the adapter on the first load.
		setAttributeAdapter();
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
	
	
	/**
	 * Reads the id, name, image hash and translation of the cursor's current row by column name.
	 */
	public Attributes createAttributefromDbCursor(Cursor cs){
		
		Attributes attr =  new Attributes();
		attr.attributeid = cs.getInt(cs.getColumnIndex("attributeid"));
		attr.attribute = cs.getString(cs.getColumnIndex("attribute"));
		attr.imageHash = cs.getString(cs.getColumnIndex("imageHash"));
		attr.translation = cs.getString(cs.getColumnIndex("translation"));
	    return attr;
	}
	
	
	/**
	 * Reads the list passed at construction, which is the activity's attributeList, so appended
	 * rows show after notifyDataSetChanged.
	 */
	class AttributeAdapter extends BaseAdapter {
		List <Attributes> attributeList;
		private final LayoutInflater mInflater;
	    AttributeAdapter(Context context, List <Attributes> attrList)
	    {
	    	attributeList  = attrList;
	    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public int getCount() { return attributeList.size(); }
	    public Object getItem(int position) { return null; }
	    public long getItemId(int position) { return 0; }
  
	    /**
	     * Reuses convertView when given, so every field, including the check mark, is reset for
	     * the new position.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	View vi = convertView;
	    	if (convertView== null)
		    	vi = mInflater.inflate(R.layout.interest_selector_grid, null);
		    TextView tv = (TextView)vi.findViewById(R.id.text);
		    ImageView iv =(ImageView)vi.findViewById(R.id.icon);
		    Attributes attribute = attributeList.get(position);
		    // The label shows the translation when it is non-empty and falls back to the attribute
		    // name, both prefixed with '#'.
		    if (attribute.translation != null && !attribute.translation.equals(""))
		        tv.setText("#"+attribute.translation+"\n");
		    else
		    	tv.setText("#"+attribute.attribute+"\n");
		    
		    String attrUri = BrasaRio.getInstance().getImageUriForAttributes(attribute.imageHash);

		    Log.v(TAG,"uri: "+attrUri);
		    // A null URI for the image hash shows the bundled default drawable.
		    if (attrUri != null){
		    	ImageLoader.getInstance().displayImage(attrUri, iv);
		    }
		    else{
		    	iv.setImageResource(R.drawable.interest_d);
		    }
		    // Sets the mark in both cases because a reused row may still show the previous row's
		    // state.
		    if(selectedInterests.contains(attribute.attribute)){
		    	vi.findViewById(R.id.icon1).setVisibility(View.VISIBLE);
		    }
		    else{
			    vi.findViewById(R.id.icon1).setVisibility(View.INVISIBLE);
		    }

		    return vi;
	    }
	}
	

}
