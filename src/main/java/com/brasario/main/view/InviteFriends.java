/*
 * Shows a list of five invite channels (Facebook, SMS, email, Twitter, WhatsApp) and runs the
 * matching action when a row is tapped. onCreate builds parallel title and icon arrays into
 * InviteOptions rows for the nested adapter, and onItemClick maps the tapped position to a method,
 * so the array order and the switch order must stay in step. Facebook, SMS and email open other
 * activities. Twitter opens a tweet web URL. WhatsApp first checks that the app is installed, then
 * lets the user edit the message in a dialog before sending it. Each action reports an analytics
 * event, and the Twitter and WhatsApp paths also bump a share counter. linkToShare is overwritten
 * with a fresh share link before each use.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.InviteOptions;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

import java.util.ArrayList;

public class InviteFriends extends FragmentActivity implements OnItemClickListener {
	private static final String TAG = "InviteFriends";
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private ImageView contact, email;
	private ImageView facebook, twitter;
	private ImageView whatsapp; 
	private ListView list;
	/**
	 * This default is replaced by the GHUtils share link in shareTwitter and shareWhatsapp before
	 * it is ever read.
	 */
	private String linkToShare = "https://www.messenger.example";
	private ActionBarDrawerToggle mDrawerToggle;
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so coming back from a launched share screen reports the view again.
		EasyTracker.getTracker().sendView("/InviteFriends");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "OnCreate");
		
		setContentView(R.layout.invite_friends);
		// Index i pairs title[i] with icons[i], and the same index picks the action in
		// onItemClick; for example, index 2 is email and goes to inviteEmailContacts. Adding a row
		// means changing both arrays and the switch.
		int title[] = {R.string.invite_facebook,R.string.viasms,R.string.viaemail,R.string.invite_twitter,R.string.invite_whatsapp};
		int icons[] = {R.drawable.facebook_icon,R.drawable.chat_sms,R.drawable.our_mail,R.drawable.new_twitter_bird,R.drawable.whatsapp};
		ArrayList<InviteOptions> optionList = new ArrayList<InviteOptions>();
		for(int i = 0; i < title.length;i++)
		{			
			InviteOptions options = new InviteOptions();
			options.resId = icons[i];
			options.titleId = title[i];
			optionList.add(options);
		}
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		list = (ListView) findViewById(R.id.list);
		// The context is only used to obtain the layout inflater.
		InviteFriendsListAdapter adapter = new InviteFriendsListAdapter(
				getApplicationContext(), optionList);
		list.setAdapter(adapter);
		// A fully transparent cache color hint, so the list background shows through while
		// scrolling.
		list.setCacheColorHint(Color.parseColor("#00000000"));
		// Set the list divider
		list.setDivider(new ColorDrawable(Color.parseColor("#E0E0E0")));
		// Divider height is in pixels, giving a 1px light grey line between rows.
		list.setDividerHeight(1);
		list.setOnItemClickListener(this);
		getActionBar().setTitle(R.string.share);
		getActionBar().setLogo(null);
		getActionBar().setIcon(R.drawable.emptyicon);
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Any position outside 0 to 4 does nothing. Case 4 is last, so it needs no break.
		switch(position)
		{
		case 0:
			inviteFacebookFriends();
			break;
		case 1:
			inviteContacts();
			break;
		case 2: 
			inviteEmailContacts();
			break;
		case 3:
			shareTwitter();
			break;
		case 4:
			shareWhatsapp();		
			
		}
		
	}
	
	public void inviteFacebookFriends() {
		
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "InviteFacebookFriends", (long) 0);
		Intent intent = new Intent(this, FacebookInviteOptions.class);
		startActivity(intent);
	}

	public void inviteContacts() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "InviteViaSMS", (long) 0);
		Intent intent = new Intent(this, InviteFriendsList.class);
		// Passes the enum value under the key "listtype"; inviteEmailContacts uses the same key
		// with email_list.
		intent.putExtra("listtype", InviteFriendsList.listType.contact_list);
		startActivity(intent);
	}

	public void inviteEmailContacts() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "InviteViaEmail", (long) 0);
		Intent intent = new Intent(this, InviteFriendsList.class);
		intent.putExtra("listtype", InviteFriendsList.listType.email_list);
		startActivity(intent);
	}

	public void shareWhatsapp() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "InviteWhatsappFriends", (long) 0);
		boolean isInstalled = appInstalledOrNot("com.whatsapp");
		// When WhatsApp is missing, only a toast is shown: no dialog opens and the share counter
		// is not touched.
		if (isInstalled == false) {
			
			Toast.makeText(getApplicationContext(), R.string.whatsappinstalled,
					Toast.LENGTH_SHORT).show();
		} else {
			
			linkToShare = GHUtils.getInstance().getShareLink(getApplicationContext(),"whatsapp");
			// The prefixed text goes into an editable dialog, and the actual send happens only
			// when the user presses Ok.
			showEditDialog("Check out this cool new messaging app " + linkToShare);			
			 
		}

	}

	public void sendWhatsAppMessage(String message) {
		String str1 = "com.whatsapp";
		String str2 = "com.whatsapp.ContactPicker";
		// Targets WhatsApp's contact picker activity directly by component name instead of
		// offering a chooser.
		ComponentName localComponentName = new ComponentName(str1, str2);
		Intent oShareIntent = new Intent();
		oShareIntent.setComponent(localComponentName);
		oShareIntent.setType("text/plain");
		oShareIntent
				.putExtra(android.content.Intent.EXTRA_TEXT,message);
		startActivity(oShareIntent);
		// The counter is bumped as soon as startActivity returns, which counts launches rather
		// than confirmed sends.
		BrasaRio.getInstance().updateShareUrlSentCount(
				getApplicationContext(), 1, "whatsapp");
	}

	private boolean appInstalledOrNot(String uri) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			// Only whether the lookup throws matters; the returned PackageInfo is discarded.
			packageManager.getPackageInfo(uri,
					PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;

	}

	public void shareTwitter() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "InviteTwitterFollowers", (long) 0);
		linkToShare = GHUtils.getInstance().getShareLink(getApplicationContext(),"twitter");
		String tweet_text = getString(R.string.tweet_invite_text);

		// Builds a Twitter web intent with the invite text as the text parameter and the share
		// link as the url parameter. ACTION_VIEW hands it to whatever app handles that link.
		String tweetUrl = "https://twitter.com/intent/tweet?text=" + tweet_text
				+ "&url=" + linkToShare;
		Uri uri = Uri.parse(tweetUrl);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		// As with WhatsApp, this counts a launch, not a posted tweet.
		BrasaRio.getInstance().updateShareUrlSentCount(
				getApplicationContext(), 1, "twitter");
	}

	/**
	 * Adapts the InviteOptions list into rows. Being static, it holds no reference to the
	 * enclosing activity.
	 */
	static class InviteFriendsListAdapter extends BaseAdapter {
		ArrayList<InviteOptions> data;
		private LayoutInflater inflater = null;
		private Activity activity;

		public InviteFriendsListAdapter(Context context,
				ArrayList<InviteOptions> result) {
			
			data = result;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the InviteOptions object, so callers needing the
			// option must index into data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View vi = convertView;
			// A recycled row is reused as is; inflation happens only when there is no view to
			// recycle.
			if (convertView == null)
				vi = inflater.inflate(R.layout.invite_contact_list_item, null);
			TextView title = (TextView) vi.findViewById(R.id.row_Title); // title
			ImageView icon = (ImageView) vi.findViewById(R.id.list_image); // thumb

			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			TextView cidTxt = (TextView) vi.findViewById(R.id.summarydate); // cid
			InviteOptions option = data.get(position);
			title.setText(option.titleId);
			// The row uses a contact-list item layout, so its date text and checkbox are hidden
			// here.
			cidTxt.setVisibility(View.GONE);
			icon.setImageResource(option.resId);
			CheckBox cb = (CheckBox) vi.findViewById(R.id.check);
			cb.setVisibility(View.GONE);

			return vi;
		}

		/**
		 * Appends the parsed id and the photo directory to the phone data URI. For example, id
		 * "42" gives the phone data URI + "/42/photo". An id that is not a valid long throws
		 * NumberFormatException.
		 */
		public Uri contactImage(String id) {

			Uri o3 = ContentUris.withAppendedId(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					Long.parseLong(id));

			Uri o4 = Uri.withAppendedPath(o3,
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			return o4;

		}
	}

	public void showEditDialog(String additionalmsg) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Message");

		// The EditText is prefilled with the message so the user can change it before sending.
		final EditText input = new EditText(this);
		input.setText(additionalmsg);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Reads the text as it is when Ok is pressed; the result may be edited or even
				// empty, and it is sent either way.
				String value = input.getText().toString();
				EasyTracker.getTracker().sendEvent("ui_action", "WhatsappOk", "gHLogin", (long) 0);
				sendWhatsAppMessage(value);
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						EasyTracker.getTracker().sendEvent("ui_action", "WhatsappCancel", "gHLogin", (long) 0);
					}
				});

		alert.show();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled_status = false;
		switch (item.getItemId()) {
		// The Up button simply finishes this activity, returning to whatever screen launched it.
		case android.R.id.home:
			finish();
			handled_status = true;
			break;
		default:
			// Any other menu item is left to the default handling.
			handled_status = super.onOptionsItemSelected(item);
		}
		return handled_status;
	}
	
}
