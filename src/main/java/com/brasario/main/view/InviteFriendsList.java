/*
 * Lists the device's contacts so the user can pick recipients for an invite link, sent either as
 * one SMS (phone numbers) or as an email (addresses), depending on the listType extra. Rows are
 * fetched in the background a letter at a time: each scroll to the end asks for the next initial,
 * and typing replaces that with a substring search on the display name. Each query task records a
 * generation number, so results from a search that was replaced in the meantime are dropped. Task
 * results are merged into contactList, which the adapter shares. A counter keeps the progress bar
 * visible until every running task has finished.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts.Photo;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.datapart;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class InviteFriendsList extends SherlockFragmentActivity{

	/**
	 * Created by the first task that finishes with an empty contactList; it is given contactList
	 * itself, so later adds only need notifyDataSetChanged.
	 */
	InviteFriendsListAdapter listAdapter;
	ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
	/**
	 * Holds contactId values, which are phone numbers or email addresses, not row ids; these are
	 * what the SMS and email intents are sent to.
	 */
	ArrayList<String>selectedContactIds = new ArrayList<String>();
	ListView inviteFriendsList;
	listType type;
	EditText search;
	CharSequence searchText;
	/**
	 * Starts one before 'A', so the first scroll-to-end increment makes the first query ask for
	 * names starting with 'A'.
	 */
	char letterToBeQueried = '@';
	ProgressBar loader;
	String linkToShare;
	/**
	 * Number of query tasks started but not yet finished; see showLoader and hideLoader.
	 */
	int loaderCount = 0;
	/**
	 * Bumped on every keystroke; tasks copy it when created and compare it again when they finish.
	 */
	int queryGeneration = 0;
	String selectionDone,selectionClick,selectionCheck,selectionUnCheck;
	private static final String TAG = "InviteFriendsList";
	
	public void onStart() {
	    super.onStart(); 
	    EasyTracker.getTracker().sendView("/InviteFriendsList");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"OnCreate");
		GHUtils.getInstance().toDoOnResume(getApplicationContext());
		setContentView(R.layout.invite_friends_list);
		search = (EditText) findViewById(R.id.searchText);
		// A click on the search box is only reported to analytics; the search itself is driven by
		// the text watcher below.
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", selectionClick, (long) 0);
				
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit starts a fresh result set: the list is emptied and older tasks become
				// stale through the generation bump.
				contactList.clear();
				queryGeneration++;
				searchText = s;
				// A deletion that leaves the box empty goes back to the alphabetical listing and
				// reloads the 'A' names.
				if( count < before){
					if(s.length() == 0){
						letterToBeQueried = 'A';
					}
				}
				populateData();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		inviteFriendsList = (ListView)findViewById(R.id.list);
		Bundle b = getIntent().getExtras();
		getSupportActionBar().setTitle("Select");
		getSupportActionBar().setLogo(null);
		getSupportActionBar().setIcon(R.drawable.emptyicon);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Without extras type stays null, and populateData, onDoneClick and
		// setGoogleAnalyticsAction all switch on it.
		if(b != null)
		type = (listType) b.getSerializable("listtype");
		setGoogleAnalyticsAction();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void setInviteFriendListScrollListener(){
		inviteFriendsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// At the end of the list, load contacts starting with the next letter (only when not searching)
				int lastItem = firstVisibleItem + visibleItemCount;
				   // The end is reached when the last visible row is the last row; an empty list
				   // (0 visible of 0) also counts, which loads the first letter. Repeated events
				   // at the end can request several letters in a row, and addFound filters any
				   // repeated entries.
				   if(lastItem == totalItemCount) {
					   // Paging stops after 'Z', and is off while a search term is entered because
					   // the search query already covers every letter.
					   if(letterToBeQueried != 'Z'){
						   if(searchText == null || !(searchText.length() > 0)){
							   letterToBeQueried++;
							   populateData();
						   }
					   }
				   }				
			}
		});

	}

	/**
	 * One list row. contactId is the phone number or email address; searchString is set only for
	 * email search results and turns on match highlighting.
	 */
	public class ContactInfo{
		public String contactName;
		public String contactId;
		public String searchString;
		public Bitmap image;
		public String photoUri;

		@Override
		public boolean equals(Object o){
			if (o instanceof ContactInfo) {
				ContactInfo conatctInfo = (ContactInfo) o;
				if (this.contactId.equals(conatctInfo.contactId)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Adds a search task's contacts to the list, unless a newer search has started since; then it
	 * only hides the loader and returns false.
	 */
	private boolean addFound(ArrayList<ContactInfo> found, int generation){
		// Even for dropped results the loader counter must go down, because populateData raised it
		// when this task started.
		if(generation != queryGeneration){
			hideLoader();
			return false;
		}
		for(ContactInfo c : found)
			if(!contactList.contains(c))
				contactList.add(c);
		return true;
	}

	public void populateContactsInBack(){
		// The fields below are set when the task is created on the main thread; found is filled
		// off the main thread and read only in onPostExecute, after doInBackground has finished.
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

			final ArrayList<ContactInfo> found = new ArrayList<ContactInfo>();
			final int generation = queryGeneration;

			@Override
			protected Boolean doInBackground(String... params) {
				// Checked when the task runs: a non-empty list means rows are being added to a
				// list the adapter already shows.
				boolean append = false;
				if(contactList.size() > 0)
					append = true;
				Uri uri = CommonDataKinds.Phone.CONTENT_URI;
				String[] projection = new String[] {
						Phone.DISPLAY_NAME,
						CommonDataKinds.Email.DATA,
						Phone.PHOTO_THUMBNAIL_URI,
				};
				String sortOrder = CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
				// SQLite LIKE ignores ASCII case, so letter 'A' with pattern 'A%' matches both
				// "Ana" and "ana".
				String selectClause = "display_name like '"+letterToBeQueried+"%'";
				String[] selectionArgs = null;
				if(searchText != null && searchText.length() > 0){
					selectClause = "display_name like ?";
					// The search text goes in as a bound argument wrapped in wildcards, so typing
					// "ri" matches "Maria" and "Ricardo".
					selectionArgs = new String[] { "%"+searchText+"%" };
				}
				Cursor contactUri = getContentResolver().query(uri, projection, selectClause, selectionArgs, sortOrder);

				final int nameFieldColumnIndex = contactUri.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
				final int numberFieldColumndIndex = contactUri.getColumnIndex(CommonDataKinds.Phone.NUMBER);
				final int imageFieldCoulumnIndex = contactUri.getColumnIndex(CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

				for (boolean hasUafData = contactUri.moveToFirst(); hasUafData; hasUafData = contactUri.moveToNext())
				{
					ContactInfo contact = new ContactInfo();
					contact.contactName = contactUri.getString(nameFieldColumnIndex);
					contact.contactId = contactUri.getString(numberFieldColumndIndex);
					contact.photoUri = contactUri.getString(imageFieldCoulumnIndex);
					found.add(contact);
				}
				contactUri.close();
				return append;
			}

			@Override
			protected void onPostExecute(Boolean done) {
				super.onPostExecute(done);
				// Stale results stop here; addFound has already lowered the loader counter for
				// them.
				if(!addFound(found, generation))
					return;
				// When the task saw existing rows the adapter already exists and only needs to
				// redraw.
				if(done){
					listAdapter.notifyDataSetChanged();
				}
				else{
					if(listAdapter == null){
						listAdapter = new InviteFriendsListAdapter(getApplicationContext(), contactList);
						inviteFriendsList.setAdapter(listAdapter);
					}
					else{
						listAdapter.notifyDataSetChanged();						
					}
				}
				hideLoader();
			}


		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

	}

	public void populateEmailsInBack(){
		AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

			final ArrayList<ContactInfo> found = new ArrayList<ContactInfo>();
			final int generation = queryGeneration;

			@Override
			protected Boolean doInBackground(String... params) {
				// Stays null when not searching, so alphabetical rows show the plain name without
				// highlighting.
				String searchString = null;
				boolean append = false;
				if(contactList.size() > 0)
					append = true;
				Uri uri = CommonDataKinds.Email.CONTENT_URI;
				String[] projection = new String[] {
						CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
						CommonDataKinds.Email.ADDRESS,
						CommonDataKinds.Email.PHOTO_URI
				};
				String sortOrder = CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
				String selectClause = "display_name like '"+letterToBeQueried+"%'";
				String[] selectionArgs = null;
				if(searchText != null && searchText.length() > 0){
					selectClause = "display_name like ?";
					selectionArgs = new String[] { "%"+searchText+"%" };
					// Each row keeps the term it matched, and getView splits the name around it.
					searchString = searchText+"";
				}
				Cursor contactUri;
					// No projection is passed, so all columns come back and the column lookups
					// below find their indices by name.
					contactUri = getContentResolver().query(uri, null, selectClause, selectionArgs, sortOrder);
				final int nameFieldColumnIndex = contactUri.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME_PRIMARY);
				final int numberFieldColumndIndex = contactUri.getColumnIndex(CommonDataKinds.Email.ADDRESS);
				final int photoFieldColumnIndex = contactUri.getColumnIndex(CommonDataKinds.Email.PHOTO_THUMBNAIL_URI);

				for (boolean hasUafData = contactUri.moveToFirst(); hasUafData; hasUafData = contactUri.moveToNext())
				{
					ContactInfo contact = new ContactInfo();
					contact.contactName = contactUri.getString(nameFieldColumnIndex);
					contact.contactId = contactUri.getString(numberFieldColumndIndex);
					contact.searchString = searchString;
					contact.photoUri = contactUri.getString(photoFieldColumnIndex);
					found.add(contact);
				}
				contactUri.close();
				return append;
			}

			@Override
			protected void onPostExecute(Boolean done) {
				super.onPostExecute(done);
				if(!addFound(found, generation))
					return;
				if(done){
					listAdapter.notifyDataSetChanged();
				}
				else{
					if(listAdapter == null){
						listAdapter = new InviteFriendsListAdapter(getApplicationContext(), contactList);
						inviteFriendsList.setAdapter(listAdapter);
					}
					else{
						listAdapter.notifyDataSetChanged();						
					}
				}
				hideLoader();
			}


		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	/**
	 * Picks the share link and query for the list type, then starts the query task. Each call
	 * raises the loader counter once, and each task lowers it once when it finishes.
	 */
	public void populateData(){
		switch(type){
		case contact_list:
			linkToShare = 	GHUtils.getInstance().getShareLink(getApplicationContext(), "sms");		
			populateContactsInBack();
			break;
		case email_list:
			linkToShare = 	GHUtils.getInstance().getShareLink(getApplicationContext(), "email");		
			populateEmailsInBack();
			break;
		default:
			linkToShare = 	GHUtils.getInstance().getShareLink(getApplicationContext(), "email");		
			populateEmailsInBack();


		}
		showLoader();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tutorial_menu, menu);
		View view = menu.findItem(R.id.close).getActionView();
		Button tvClose = (Button)view.findViewById(R.id.close_button); 
		tvClose.setText(R.string.done);
		tvClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onDoneClick();

			}
		});

		// The loader lives in the action bar's custom view, and the scroll listener is set only
		// once that view exists.
		loader = (ProgressBar)view.findViewById(R.id.loader);
		setInviteFriendListScrollListener();
		return super.onCreateOptionsMenu(menu);
	}

	public void onDoneClick(){
		// Done with nothing checked only shows a toast and sends no analytics event.
		if(selectedContactIds.size() <= 0){
			Toast.makeText(getApplicationContext(), "Select atleast one contact.", Toast.LENGTH_SHORT).show();
		}
		else{
			switch(type){
			case contact_list:
				sendSMSToSelectedContacts();
				break;			
			case email_list:
				sendEmailToSelected();
				break;
			default:
				sendEmailToSelected();
			}
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", selectionDone, (long) 0);

		}
	}

	public void sendSMSToSelectedContacts(){

		// Builds one sms: URI with all numbers, each followed by ", "; two numbers 123 and 456
		// give "sms:123, 456, ".
		StringBuilder uri = new StringBuilder("sms:");
		for(int i=0; i < selectedContactIds.size(); i++){	
			uri.append(selectedContactIds.get(i));
			uri.append(", ");
		}	
		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);			
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.setData(Uri.parse(uri.toString()));
		smsIntent.putExtra("sms_body", "Checkout this amazing app - " + linkToShare);
		// Whatever result comes back, onActivityResult closes this screen.
		startActivityForResult(smsIntent,SMS_SENT);	
		// The sent count is the number of selected entries and is recorded as soon as the composer
		// is launched.
		BrasaRio.getInstance().updateShareUrlSentCount(getApplicationContext(),selectedContactIds.size(),"sms");
	}

	public void sendEmailToSelected(){
		String [] toAddress = new String[ selectedContactIds.size() ];
		selectedContactIds.toArray(toAddress);
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		PackageManager pm = getPackageManager();
		// When no app handles a plain text send, the method returns without launching anything or
		// updating the sent count.
		List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (matches.size() == 0) {
			return;
		}
		// Prefer the Gmail app when it is installed
		ResolveInfo best = null;
		// The loop keeps the last match found, so when several apps match, the last one in the
		// list is used.
		for(final ResolveInfo info : matches){
			if (info.activityInfo.packageName.endsWith(".gm") ||
					info.activityInfo.name.toLowerCase().contains("gmail"))
				best = info;
		}
		if (best != null)
			emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
		emailIntent .setType("text/plain");
		emailIntent .putExtra(android.content.Intent.EXTRA_TEXT, linkToShare + "");
		emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, toAddress);
		emailIntent .putExtra(Intent.EXTRA_SUBJECT, "Checkout this amazing app - brasaRio" );
		startActivityForResult(emailIntent,EMAIL_SENT);
		BrasaRio.getInstance().updateShareUrlSentCount(getApplicationContext(),selectedContactIds.size(),"email");
	}

	/**
	 * Shows the rows of the shared contactList and keeps each row's check box in sync with
	 * selectedContactIds.
	 */
	class InviteFriendsListAdapter extends BaseAdapter{

		private Activity activity;
		ArrayList<ContactInfo> data;
		private LayoutInflater inflater=null;

		public InviteFriendsListAdapter(Context c,ArrayList<ContactInfo> d){
			data=d;

			inflater = ( LayoutInflater )c.getSystemService("layout_inflater");
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// The item is the position itself; rows are read from data directly in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView; 
			// Recycled rows come back with the previous contact's text and bold styling, which is
			// why all three title fields are reset below.
			if (convertView == null) {
				
					vi = inflater.inflate(R.layout.invite_contact_list_item, null);
			}
			
			final int TITLE=0;
			final int TITLE1=1;
			final int TITLE2=2;
			TextView title2 = (TextView)vi.findViewById(R.id.row_Title2);
			TextView title1=(TextView)vi.findViewById(R.id.row_Title1);
			TextView date=(TextView)vi.findViewById(R.id.summarydate);
			TextView title = (TextView)vi.findViewById(R.id.row_Title); 
			
				title.setText("");
				title1.setText("");
				title2.setText("");
				title.setTypeface(Typeface.DEFAULT);
				title1.setTypeface(Typeface.DEFAULT);	
				title2.setTypeface(Typeface.DEFAULT);

		
			ImageView thumb_image=(ImageView)vi.findViewById(R.id.list_image); 
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			ContactInfo contact = data.get(position);
			if(contact.searchString != null)
			{
				// Split the name around the search term so the matching part can be shown in bold
				datapart dpart=new datapart();
				// Splits the name around each case-insensitive match of the term, with the term
				// quoted so its characters match literally. "Maria Silva" with "ria" gives ["Ma",
				// " Silva"]; "Anna" with "na" gives ["An"] because trailing empty parts are
				// dropped; a name equal to the term gives no parts.
				String parts[]=contact.contactName.split("(?i)"+Pattern.quote(contact.searchString));

				switch(parts.length) {
				// No parts: the term was the whole name, so the whole name is bold.
				case TITLE:
					title.setText(contact.contactName);
					title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
					break;
				case TITLE1:
					// One part as long as the name means there was no match, so the name is shown
					// plain.
					if(parts[TITLE].length()==contact.contactName.length())
					{
						title.setText(contact.contactName);
						break;
					}
					// The term ends the name: "Anna" with "na" shows "An" plain and "na" in bold.
					if((parts[TITLE]+contact.searchString).equalsIgnoreCase(contact.contactName))
					{
						title.setText(parts[TITLE]);
						title1.setText(contact.searchString);
						title1.setTypeface(Typeface.DEFAULT,Typeface.BOLD);

						break;
					}
					else if((contact.searchString+parts[TITLE]).equalsIgnoreCase(contact.searchString))
					{
						title.setText(contact.searchString);
						title1.setText(parts[TITLE]);

						title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
						break;
					}

					title.setText(parts[TITLE]);
					title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);

					break;
				// One match inside the name: text before, the term in bold, then the rest. A name
				// starting with the term gives an empty first part, e.g. "Ana" with "an" shows "",
				// "an", "a".
				case TITLE2:
					title.setText(parts[TITLE]);
					title1.setText(contact.searchString);
					title1.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
					title2.setText(parts[TITLE1]);
					break;
				// More than one match in the name is shown without highlighting.
				default:
					title.setText(contact.contactName);
					break;
				}	
				
			}
			else
				title.setText(contact.contactName);

			date.setText(contact.contactId);
			String photoUri = contact.photoUri;
			if(photoUri!=null){
				thumb_image.setImageURI(Uri.parse(photoUri));
			}else
				thumb_image.setImageResource(R.drawable.smiley_sidebar_orange);
	
			final CheckBox cb = (CheckBox)vi.findViewById(R.id.check);
			cb.setChecked(false);

			// The check box state is rebuilt from the selection list on each bind, because
			// recycled rows keep the last box state.
			if(selectedContactIds.contains(contact.contactId)){
				cb.setChecked(true);
			}

			// The tag stores this row's contactId, so the listener acts on the contact bound to
			// the row at click time.
			cb.setTag(contact.contactId);
			cb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(cb.isChecked()){
						selectedContactIds.add((String)cb.getTag());
						EasyTracker.getTracker().sendEvent("ui_action", "button_press", selectionCheck, (long) 0);
					}
					else{
						// Removes the first entry equal to this contactId.
						selectedContactIds.remove((String)cb.getTag());
						EasyTracker.getTracker().sendEvent("ui_action", "button_press", selectionUnCheck, (long) 0);			
					}
				}
			});
			return vi;
		}

		public Uri contactImage(String id){
			// The id must be a decimal number; Long.parseLong throws NumberFormatException
			// otherwise.
			final long contactId = Long.parseLong(id);
			final Uri contactUri = ContentUris.withAppendedId(Phone.CONTENT_URI, contactId);
			final Uri photoUri = Uri.withAppendedPath(contactUri, Photo.CONTENT_DIRECTORY);
			return photoUri;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {		
		case android.R.id.home:
			finish();
			handled=true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);		
		}
		return handled;
	}

	final int EMAIL_SENT=1;
	final int SMS_SENT=2;

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		super.onActivityResult(request_code, result_code, data);
		// Every request code, SMS or email, ends this screen once the sending app returns.
		switch(request_code){
		default:
			finish();
			break;		
		}
	}

	public void showLoader(){
		// Called once per started task; the counter counts overlapping tasks, e.g. two letters
		// requested in a row give 2.
		if(loader.getVisibility() != View.VISIBLE)
			loader.setVisibility(View.VISIBLE);
		loaderCount = loaderCount+1;
	}

	public void hideLoader(){
		// The bar hides only when the last running task finishes; a count from 2 to 1 leaves it
		// visible.
		loaderCount = loaderCount -1;
		if(loaderCount == 0)
			loader.setVisibility(View.GONE);
	}
	/**
	 * Sent to this activity as the serializable extra "listtype"; it picks the query, the share
	 * channel and the analytics labels.
	 */
	enum listType
	{
		contact_list,
		email_list;		

	}

	public void setGoogleAnalyticsAction() {

		// Sets the analytics labels used by the search click, check, uncheck and Done events;
		// email_list and any other value get the same email labels.
		switch (type) {
		case contact_list:
			selectionDone ="SMSSelectionDone";
			selectionClick ="SMSSearchClick";
			selectionCheck ="SMSSelectionCheck";
			selectionUnCheck ="SMSSelectionUncheck";
			break;
		case email_list:
			selectionDone ="EmailSelectionDone";
			selectionClick ="EmailSelectionClick";
			selectionCheck ="EmailSelectionCheck";
			selectionUnCheck ="EmailSelectionUncheck";

		default:
			selectionDone ="EmailSelectionDone";
			selectionClick ="EmailSelectionClick";
			selectionCheck ="EmailSelectionCheck";
			selectionUnCheck ="EmailSelectionUncheck";

		}

	}

	@Override
	public void onStop() {
		super.onStop();
		GHUtils.getInstance().toDoOnStop(getApplicationContext());
	}
	
}
