/*
 * Shows the signed-in user's own profile: a header with picture, name, location, interests and
 * friend count, above a three-page pager for halos, about and photos. The profile is read from
 * ProfilePreferences into the static profile field by getProfileAndPrivacy, and loadProfilePic and
 * populateProfile copy it into the views; EventBus handlers reload or patch it when other parts of
 * the app post changes. Picking a picture sets optionSelected and opens a dialog; results come
 * back through onActivityResult to onImageSelectionResult, which copies the chosen image under a
 * generated name, starts CropImage, and on the crop result queues upload requests for
 * RequestService. Edits set profileInfoChanged, and onPause calls saveProfile, which stores the
 * profile and sends added and removed interests to the server.
 */
package com.brasario.main.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Skill;
import com.google.code.linkedinapi.schema.VisibilityType;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.LocationAdressUpdated;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.event.PrivacyUpdated;
import com.brasario.main.event.ProfilePicUpdated;
import com.brasario.main.event.ProfileUpdated;
import com.brasario.main.event.SelectedAttributes;
import com.brasario.main.event.UserImageList;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.Friends;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.DateHelper;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.RequestService;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Child pages such as settings, the friend list and other users' profiles are pushed with the
 * inherited replaceFragment into the container named by rootViewId or layout_myProfile.
 */
public class MyProfileView extends BaseContainerFragment {

	View parent;
	private static final String TAG = MyProfileView.class.getSimpleName();
	/**
	 * Static, so every instance shares it; set by getProfileAndPrivacy and cleared in onDestroy.
	 * populateProfile, the crop results and the edit handlers use it directly, so it must be
	 * loaded before they run.
	 */
	public static UserProfile profile;
	/**
	 * Dirty flag read by saveProfile; set by interest edits, crops and picture deletion, cleared
	 * after a save, and carried across recreation through onSaveInstanceState.
	 */
	public boolean profileInfoChanged = false;
	boolean interestsChanged = false;
	TextView name,  interests, friendCount, location;
	ImageView image; 
	/**
	 * Created in onCreateView; showSelectImageDialog adds it and dismissSelectImageDialog removes
	 * it, so neither may run before the view exists.
	 */
	SelectProfileImageDialog selectImageDialog;

	TextView about;
	RelativeLayout about_rl;
	TextView birthday;
	RelativeLayout birthday_rl;
	TextView editProfile;
	TextView email;
	RelativeLayout email_rl;
	HorizontalScrollView friendsScroll;
	TextView friendsText;
	TextView gender;
	RelativeLayout gender_rl;
	MultiAutoCompleteTextView input;
	RelativeLayout interests_rl;
	TextView makeFriends;
	ListView myHalos;
	ImageView optionsIcon;
	ScrollView profileScroll;

	/**
	 * Request codes that come back through onActivityResult. Codes 1 to 4 name the source (camera
	 * or file) and the target (profile picture or cover photo), 5 and 6 are crop results, 7
	 * deletes and 8 is a pick from the user's own uploaded images; they must stay distinct because
	 * onImageSelectionResult switches on them.
	 */
	static final int PICK_FROM_CAMERA = 1;
	static final int PICK_FROM_CAMERA_COVER_PHOTO = 2;
	static final int PICK_FROM_FILE = 3;
	static final int PICK_FROM_FILE_COVER_PHOTO = 4;

	private final int CROP_FROM_CAMERA = 5;
	private final int CROP_FOR_COVER_PHOTO = 6;
	private final int MY_GALLERY_RESULT = 8;
	private static final int DELETE_PICTURE = 7;
	private static final int EDIT_PROFILE_REQUEST_CODE = 101;
	private static final int BIRTHDAY_DIALOG_REQUEST_CODE = 102;
	
	
	/**
	 * Must match the order in which onCreateView adds pages to the adapter: halos, then about,
	 * then photos.
	 */
	public static final int HALOS_TAB_POSITION = 0;
	public static final int ABOUT_TAB_POSITION = 1;
	public static final int PHOTOS_TAB_POSITION = 2;
	public static final int PHOTOS_TAB_GALLERY_IMAGE_RESULT = 10;
	public static final int PHOTOS_TAB_CAMERA_IMAGE_RESULT = 9;
	public static final int PHOTOS_TAB_PREVIEW_IMAGE_RESULT = 11;

	static String profile_image_path = "";
	/**
	 * Static flag that is only saved and restored with the instance state here.
	 */
	static boolean profilePicSelected = false;


	private ProgressBar imageProgress;
	ProgressDialog progressDialog;
	/**
	 * Gate for the save in onPause. showInterestEditBox sets it to false while the interest
	 * chooser is open, and the SelectedAttributes handler sets it back to true.
	 */
	boolean saveProfile = true;


	TextView profileHalosTab;
	TextView profileAboutTab;
	TextView profilePhotosTab;

	/**
	 * True when the image came from the user's already uploaded images (MY_GALLERY_RESULT). The
	 * crop results then skip uploadOriginalImage and do not raise the image count. It is reset on
	 * a cancelled result, after a profile crop and in populateProfile.
	 */
	boolean originalExist = false;
	/**
	 * Container id that settings and other profiles are placed in; taken from the "rootViewId"
	 * argument, or layout_myProfile when it is absent.
	 */
	private int rootViewId;

	FragmentActivity context;

	AlertDialog.Builder alert;
	List<Attributes> attributes;
	List<Friends> friendsList;
	boolean gettingfriends;

	Bitmap image_pic;
	/**
	 * File name shared by the pick step and the crop step. It is saved in onSaveInstanceState and
	 * restored in onCreate so a recreated fragment can still finish the crop.
	 */
	String imageName = null;
	ViewPager myProfilePager;
	MyProfilePagerAdapter myProfilePagerAdapter;
	TextView tvNameInitial;

	RelativeLayout rlNameInitial;
	private RelativeLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Target of the image now being picked; read by doCrop and passed to the selection dialog.
	 */
	upload_options optionSelected;
	private final int MAX_INTERESTS_TO_SHOW = 3;
	public static final String OAUTH_CALLBACK_HOST = "litestcalback";

    protected VisibilityType visibility = VisibilityType.CONNECTIONS_ONLY;
    /**
     * Built when the fragment is constructed, from the consumer key and secret kept in GHUtils.
     */
    final LinkedInOAuthService oAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(
    		GHUtils.LINKEDIN_CONSUMER_KEY, GHUtils.LINKEDIN_CONSUMER_SECRET);
    final LinkedInApiClientFactory factory = LinkedInApiClientFactory.newInstance(GHUtils.LINKEDIN_CONSUMER_KEY, GHUtils.LINKEDIN_CONSUMER_SECRET);
    LinkedInRequestToken liToken;
    LinkedInAccessToken accessToken = null;
    LinkedInApiClient client;
    ImageView addLinkedIn;
    ImageView addFb;
	
	@Override
	public void onStart() {
		 Log.v(TAG, "onStart");
		super.onStart(); 
		EasyTracker.getTracker().sendView("/MyProfileView");
		GHUtils.getInstance().logFlurryEvent("MyProfileView", null, null, true);

	} 

	/**
	 * Ends the timed analytics event for this view.
	 */
	@Override 
	public void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
		FlurryAgent.endTimedEvent("MyProfileView");
		GHUtils.getInstance().toDoOnStop(context);
	}
	
	/**
	 * Assumes onCreateView has already created the dialog.
	 */
	public void dismissSelectImageDialog()
	{
		this.selectImageDialog.dismiss();
	}
	
	/**
	 * Used when an existing image is re-cropped. optionSelected must be set first, because a
	 * switch on a null enum throws NullPointerException.
	 */
	private void doCrop()
	{
		
		switch(optionSelected)
		{
			case upload_profile_pic:
				doCropForProfilePic();
				break;
			case upload_cover_photo:
				doCropCoverPhoto();
				break;
		}
	}
	
	/**
	 * Reads the original file for imageName and asks CropImage for a square (1:1) crop, scaled so
	 * neither side exceeds max_image_dimen, and written to the profile file path. The activity is
	 * started on the host activity rather than the fragment, so CROP_FROM_CAMERA reaches the
	 * activity unchanged and has to be passed on to this fragment's onActivityResult.
	 */
	public void doCropForProfilePic() {

		String uriPath=GHUtils.getInstance().getProfileFile(imageName).getPath();
		
		String imagePath = GHUtils.getInstance().getOriginalFile(imageName).getPath();
		final Intent intent = new Intent(context, CropImage.class);
		// getDimension returns pixels as a float; the cast drops the fraction.
		int maxImageSize=(int) getResources().getDimension(R.dimen.max_image_dimen);
		
		intent.putExtra("image-path", imagePath);
		intent.putExtra("outputMaxXY", maxImageSize);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("save-image-path", uriPath);
		
		context.startActivityForResult(intent, CROP_FROM_CAMERA);
	}
	
	/**
	 * Same as the profile crop, except for a 4:3 aspect ratio and the cover photo file as output;
	 * the result returns as CROP_FOR_COVER_PHOTO.
	 */
	public void doCropCoverPhoto() {

		String uriPath=GHUtils.getInstance().getCoverPhotoFile(imageName).getPath();
		
		String imagePath = GHUtils.getInstance().getOriginalFile(imageName).getPath();
		final Intent intent = new Intent(context, CropImage.class);
		int maxImageSize=(int) getResources().getDimension(R.dimen.max_image_dimen);
		
		intent.putExtra("image-path", imagePath);
		intent.putExtra("outputMaxXY", maxImageSize);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("save-image-path", uriPath);
		
		context.startActivityForResult(intent, CROP_FOR_COVER_PHOTO);
	}
	
	@Override
	public void onPause() {
		 Log.v(TAG, "onResume");
		super.onPause(); 
		// Skipped while the interest chooser is open, so the half-edited interests are not sent;
		// the SelectedAttributes handler sets the flag again.
		if (saveProfile)
			saveProfile();
		// Dismisses a dialog that is still showing, so it does not stay on screen after the
		// fragment pauses.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Makes the onEventMainThread handlers receive events; onDestroy undoes this.
		EventBus.getDefault().register(this);
		if (savedInstanceState != null)
		{		
			imageName = savedInstanceState.getString("imageName");
			// Restores the static camera capture URI, so a camera result that arrives after
			// recreation can still find the photo.
			if(savedInstanceState.getString("mImageCaptureUriPath")!=null)
			{
				GHUtils.mImageCaptureUri = Uri.parse(savedInstanceState.getString("mImageCaptureUriPath"));
			}
		}
	}
	
	
	@Override
    public void onAttach(Activity activity) {
        // The host must be a FragmentActivity; any other Activity throws ClassCastException here.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "OnCreate");
		parent = inflater.inflate(R.layout.profile, container, false);

		selectImageDialog = new SelectProfileImageDialog();
		
		TextView title = (TextView) parent.findViewById(R.id.title);
		Typeface raleWay = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Raleway-Regular.ttf");
		title.setTypeface(raleWay, Typeface.BOLD);
		title.setText(R.string.myprofile);
		
		ImageView tabImageView = (ImageView)parent.findViewById(R.id.tabicon);						
		tabImageView.setImageResource(R.drawable.profile);
		
		Bundle args = getArguments();
		if(args!=null)
		{
			// Falls back to layout_myProfile when the arguments exist but lack "rootViewId".
			rootViewId = args.containsKey("rootViewId") ? args.getInt("rootViewId") : R.id.layout_myProfile ;	
		}
		else
		{
			rootViewId = R.id.layout_myProfile;
		}

		myProfilePager = (ViewPager)parent.findViewById(R.id.pager_myProfile);
		myProfilePagerAdapter = new MyProfilePagerAdapter(getChildFragmentManager());
		myProfilePager.setAdapter(myProfilePagerAdapter);
		// A limit of 2 keeps both neighbours of any page alive, so all three tabs stay alive at
		// once.
		myProfilePager.setOffscreenPageLimit(2);
		
		image = (ImageView) parent.findViewById(R.id.profile_thumbnail);
		name = (TextView) parent.findViewById(R.id.profile_name);
		name.setTextColor(Color.BLACK);
		interests = (TextView) parent.findViewById(R.id.profile_user_attributes);
		friendCount = (TextView) parent.findViewById(R.id.profile_friend_count);
		location = (TextView) parent.findViewById(R.id.profile_location);
		tvNameInitial = (TextView) parent.findViewById(R.id.name_init);
		rlNameInitial = (RelativeLayout)parent.findViewById(R.id.name_initrl);
		
		// Runs after the header views are found, because populateProfile and loadProfilePic write
		// into them.
		getProfileAndPrivacy();
		
		// Restores the dirty flags after the profile load, so a change made before recreation is
		// still saved on the next pause.
		if (savedInstanceState != null)		
		{
			profilePicSelected = savedInstanceState.getBoolean("profilePicSelected", false);
			profileInfoChanged = savedInstanceState.getBoolean("profileInfoChanged", false);
			privacyInfoChanged = savedInstanceState.getBoolean("privacyInfoChanged", false);
		}

		// The halos page receives the container id, while the about and photos pages receive the
		// current user id. The order of putItem calls fixes the tab positions.
		Bundle b = new Bundle();
		b.putInt("userid", BrasaRio.getInstance().getCurrentUser().getUserId());

		Bundle b2 = new Bundle();
		b2.putInt("rootViewId", rootViewId);
		
		myProfilePagerAdapter.putItem(Fragment.instantiate(context, ProfileHalos.class.getName(), b2));
		myProfilePagerAdapter.putItem(Fragment.instantiate(context, ProfileAbout.class.getName(), b));
		myProfilePagerAdapter.putItem(Fragment.instantiate(context, PhotosView.class.getName(), b));
		myProfilePagerAdapter.notifyDataSetChanged();


		// View.setPadding takes pixels, not dp.
		myProfilePager.setPadding(10, 10, 10, 10);

		this.optionsIcon = (ImageView) parent.findViewById(R.id.topicon1);				


		this.optionsIcon.setOnClickListener(new OnClickListener() {	 
			@Override
			public void onClick(View v) {		
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "optionIconMyProfile", 0L);
				showSettings();
			}
		});


		profileHalosTab = (TextView)parent.findViewById(R.id.profile_halos);
		profileAboutTab = (TextView)parent.findViewById(R.id.profile_about);
		profilePhotosTab = (TextView)parent.findViewById(R.id.profile_photos);
		
		// Starts the halos tab in its selected style (upper case), matching the pager's first
		// page.
		profileHalosTab.setText(profileHalosTab.getText().toString().toUpperCase());

		profileHalosTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myProfilePager.setCurrentItem(MyProfileView.HALOS_TAB_POSITION);				
			}
		});

		profileAboutTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myProfilePager.setCurrentItem(MyProfileView.ABOUT_TAB_POSITION);			
			}
		});

		profilePhotosTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myProfilePager.setCurrentItem(MyProfileView.PHOTOS_TAB_POSITION);			
			}
		});

		myProfilePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				// The selected tab becomes bold, upper case and underlined with its highlight
				// drawable; the other two go back to normal weight and title case with no
				// drawable.
				switch(position)
				{
					case MyProfileView.PHOTOS_TAB_POSITION:
						profileHalosTab.setTypeface(null, Typeface.NORMAL);
						profileAboutTab.setTypeface(null, Typeface.NORMAL);
						profilePhotosTab.setTypeface(null, Typeface.BOLD);
						
						profileHalosTab.setText(GHUtils.getInstance().toTitleCase(profileHalosTab.getText().toString()));
						profileAboutTab.setText(GHUtils.getInstance().toTitleCase(profileAboutTab.getText().toString()));
						profilePhotosTab.setText(profilePhotosTab.getText().toString().toUpperCase());
						
						profileHalosTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
						profileAboutTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
						profilePhotosTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.highlight_photos);
						break;
					case MyProfileView.HALOS_TAB_POSITION:
						profileHalosTab.setTypeface(null, Typeface.BOLD);
						profileAboutTab.setTypeface(null, Typeface.NORMAL);
						profilePhotosTab.setTypeface(null, Typeface.NORMAL);						
						
						profileHalosTab.setText(profileHalosTab.getText().toString().toUpperCase());
						profileAboutTab.setText(GHUtils.getInstance().toTitleCase(profileAboutTab.getText().toString()));
						profilePhotosTab.setText(GHUtils.getInstance().toTitleCase(profilePhotosTab.getText().toString()));
						
						profileHalosTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.highlight_halos);
						profileAboutTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
						profilePhotosTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);						
						break;
					case MyProfileView.ABOUT_TAB_POSITION:						
						profileHalosTab.setTypeface(null, Typeface.NORMAL);
						profileAboutTab.setTypeface(null, Typeface.BOLD);
						profilePhotosTab.setTypeface(null, Typeface.NORMAL);
						
						profileHalosTab.setText(GHUtils.getInstance().toTitleCase(profileHalosTab.getText().toString()));
						profileAboutTab.setText(profileAboutTab.getText().toString().toUpperCase());
						profilePhotosTab.setText(GHUtils.getInstance().toTitleCase(profilePhotosTab.getText().toString()));
						
						profileHalosTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
						profileAboutTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, R.drawable.highlight_about);
						profilePhotosTab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
						break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});


		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "myprofilepic", 0L);
				// Set before the dialog opens, because showSelectImageDialog hands this value to
				// the dialog.
				optionSelected = upload_options.upload_profile_pic;
				showSelectImageDialog();
			}
		});		


		View attributesRow = parent.findViewById(R.id.profile_attributes);
		attributesRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Marks the profile dirty up front; the new interests themselves arrive later
				// through the SelectedAttributes event.
				MyProfileView.this.profileInfoChanged = true;
				showInterestEditBox(R.string.interests, profile.getInterests());	

			}
		});

		friendCount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "seeFriendListMyProfile", 0L);
				Bundle args = new Bundle();
				args.putInt("userid", BrasaRio.getInstance().getCurrentUser().getUserId());
				// Opens the friend list in layout_myProfile itself, not in rootViewId.
				args.putInt("rootViewId", R.id.layout_myProfile);
				args.putString("name", profile.getFirstName()+" "+profile.getLastName());
				Fragment profileView = Fragment.instantiate(MyProfileView.this.context, MyFriendList.class.getName(), args);
				replaceFragment(profileView, true, R.id.layout_myProfile);
			}
		});
		
		// The action bar is hidden only when the host is a SherlockFragmentActivity.
		if (context instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) context).getSupportActionBar().hide();
		}
		
		// Hide the profile header and tabs while the soft keyboard is shown
		parent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {

						// Root view height minus this fragment's height. A gap above 100 dp is
						// taken as the soft keyboard: for example, with a 1920 px root, a 1100 px
						// fragment and 100 dp converting to 300 px, the 820 px gap hides the
						// header and tabs.
						int heightDiff = parent.getRootView().getHeight()
								- parent.getHeight();
						if (heightDiff > GHUtils.getInstance().convertDpToPixel(
								100, MyProfileView.this.context)) {
							parent.findViewById(R.id.profileInfo).setVisibility(
									View.GONE);
							parent.findViewById(R.id.profile_tabs).setVisibility(
									View.GONE);

						} else {
							parent.findViewById(R.id.profileInfo).setVisibility(
									View.VISIBLE);
							parent.findViewById(R.id.profile_tabs).setVisibility(
									View.VISIBLE);
						}
					}
				});	
		return parent;
	}

	public Fragment getTab(int index)
	{
		// the page the pager shows, which after the view is made again is not the new getItem
		return (Fragment) this.myProfilePagerAdapter.instantiateItem(myProfilePager, index);
	}

	
	/**
	 * Replaces the content of the rootViewId container with SettingsView and passes the same id on
	 * in its arguments.
	 */
	public void showSettings()
	{
		Bundle b = new Bundle();
		b.putInt("rootViewId", rootViewId);
		Fragment soundAlertFragment = Fragment.instantiate(getActivity(), SettingsView.class.getName(), b);
		replaceFragment(soundAlertFragment, true, rootViewId);
	}
		
	/**
	 * Used to save profile information when user leaves the view.
	 * @see com.android.support.v4.Fragment.onPause()
	 * @returns void
	 */
	private void saveProfile()
	{
		// Runs only when something marked the profile dirty and a profile is loaded.
		if (profileInfoChanged && profile != null) {
			EasyTracker.getTracker().sendEvent("ui_action", "setting_update", "UpdateProfileInformation", 0L);

			/**********************************************
			 * Add Delete and Add interests
			 **********************************************/
			
			
			/***********
			 * Get previous interests and find deleted attributes
			 **********/
			String previousInterest = ProfilePreferences.getInstance(context).GetUserProfile().getInterests();
			if(previousInterest==null)
				previousInterest = "";
			// Removes every character that is not a word character or '#'. "#music #art" becomes
			// "#music#art", which splits into "", "music" and "art"; the leading empty part is in
			// both lists, so it is never counted as added or removed.
			previousInterest = previousInterest.replaceAll("[^\\w#]", "");

			String current = profile.getInterests();
			if(current==null)
				current = "";
			current = current.replaceAll("[^\\w#]", "");

			List<String> prevParts = Arrays.asList(previousInterest.split("#"));
			List<String> currentParts = Arrays.asList(current.split("#"));

			ArrayList<String> added = new ArrayList<String>();
			ArrayList<String> removed = new ArrayList<String>();

			// Example: previous "#music #art" and current "#music #chess" give removed [art] and
			// added [chess]. A new tag that appears twice in the current list is added twice.
			for (int i=0;i<prevParts.size();i++){
				if(!currentParts.contains(prevParts.get(i)))
					removed.add(prevParts.get(i));
			}
			
			for (int i=0;i<currentParts.size();i++){
				if(!prevParts.contains(currentParts.get(i)))
					added.add(currentParts.get(i));
			}
			
			/***********
			 * Save profile locally and send it to server
			 **********/
			ProfilePreferences.getInstance(context).SaveUserProfile(profile, false);
			GHUtils.getInstance().networkErrorMessage(context);
			BrasaRio.getInstance().SetUserProfile(profile, -1, context);
			
			/***********
			 * Update attributes to server
			 **********/
			if(removed.size()>0)
				deleteAttributes(removed);
			
			if(added.size()>0)
				updateProfileForInterests(added);
			// Cleared so the next pause does not send the same changes again.
			profileInfoChanged = false;
		}
	}

	/**
	 * Used to update attributes on the server. 
	 * @param List<String> selectedInterests
	 */
	public void updateProfileForInterests(List<String> selectedInterests)
	{

		// Joins the tags with commas and drops the trailing one: ["chess", "go"] becomes
		// "chess,go". An empty list sends nothing.
		StringBuilder sb = new StringBuilder();

		for (String attribute : selectedInterests) {
			sb.append(attribute+",");
		}

		if (sb.length() != 0 ) {
			String interests = sb.toString().substring(0, sb.length()-1);

			String[] keys = { this.getString(R.string.attributes) };

			BrasaRio.getInstance().updateAttributesToServer(this.getString(R.string.attribute), keys, interests, context);
		}
	}
	
	/**
	 * Used to delete attributes from the server. 
	 * @param List<String> deletedInterest
	 */
	public void deleteAttributes(List<String> deletedInterest)
	{
		// Builds the same comma-joined string as updateProfileForInterests, but calls the server
		// delete, which takes no context.
		StringBuilder sb = new StringBuilder();

		for (String attribute : deletedInterest) {
			sb.append(attribute+",");
		}

		if (sb.length() != 0 ) {
			String interests = sb.toString().substring(0, sb.length()-1);

			String[] keys = { this.getString(R.string.attributes) };

			BrasaRio.getInstance().deleteAttributes(this.getString(R.string.attribute), keys, interests);
		}
	}

	@Override
	public void onDestroy(){

		super.onDestroy();
		EventBus.getDefault().unregister(this);
		Log.v(TAG, "onDestroyView");
		// profile is static, so clearing it here clears it for every instance of this view.
		this.profile = null;
		mDrawerList = null;


	}

	/*********************************
	 * Used when a profile image is selected by user from camera or file.
	 * 		The selected image is copied and then cropped with CropImage.
	 * When crop results are received this method is called
	 * @param requestcode
	 * @param resultCode
	 * @param imageReturnedIntent intent that holds information passed from CropImage Activity.
	 * called from onActivityResult
	 */
	public void onImageSelectionResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		Log.i(TAG, "onImageSelection: " + resultCode + "," + requestCode);
		// Any result other than RESULT_OK, including a cancelled crop, drops the pending file name
		// and the gallery flag.
		if (resultCode != Activity.RESULT_OK) {
			originalExist = false;
			imageName = null;
			return;
		}        
		
		switch (requestCode) {
		case (PICK_FROM_CAMERA):
			// Example: user 42 produces a name like "brasario_<currentTimeMillis>_42.jpg". The
			// same name is later used for the original, profile, cover and thumbnail files.
			imageName = "brasario_"+String.valueOf(System.currentTimeMillis())+"_"+BrasaRio.getInstance().getCurrentUser().getUserId()+".jpg";
			// The camera photo is found through the static capture URI and copied to the original
			// file under the new name. The temporary file is then deleted, so only the named copy
			// remains.
			File tempFile=GHUtils.getInstance().getFileFromMediaUri(context.getContentResolver(), GHUtils.mImageCaptureUri, getActivity());
			
			File destFile=GHUtils.getInstance().getOriginalFile(imageName);
			GHUtils.getInstance().copyFile(destFile, tempFile);
			tempFile.delete();
			
			doCropForProfilePic();
			break;

		case (PICK_FROM_CAMERA_COVER_PHOTO):
			imageName = "brasario_"+String.valueOf(System.currentTimeMillis())+"_"+BrasaRio.getInstance().getCurrentUser().getUserId()+".jpg";
			File temp=GHUtils.getInstance().getFileFromMediaUri(context.getContentResolver(), GHUtils.mImageCaptureUri, getActivity());
			File dFile=GHUtils.getInstance().getOriginalFile(imageName);
			GHUtils.getInstance().copyFile(dFile, temp);
			temp.delete();
			doCropCoverPhoto();
			
			break;
			
		// The picked file is copied from the intent's data URI; unlike the camera branch, the
		// source file is not deleted.
		case (PICK_FROM_FILE):

			imageName = "brasario_"+String.valueOf(System.currentTimeMillis())+"_"+BrasaRio.getInstance().getCurrentUser().getUserId()+".jpg";
			
			File originalFiles=GHUtils.getInstance().getOriginalFile(imageName);
			GHUtils.getInstance().copyFile(originalFiles, GHUtils.getInstance().getFileFromMediaUri(context.getContentResolver(), imageReturnedIntent.getData(),getActivity()));
			doCropForProfilePic();
			break;

		case (PICK_FROM_FILE_COVER_PHOTO):

			imageName = "brasario_"+String.valueOf(System.currentTimeMillis())+"_"+BrasaRio.getInstance().getCurrentUser().getUserId()+".jpg";	
			File originalFile=GHUtils.getInstance().getOriginalFile(imageName);
			GHUtils.getInstance().copyFile(originalFile, GHUtils.getInstance().getFileFromMediaUri(context.getContentResolver(), imageReturnedIntent.getData(),getActivity()));
			doCropCoverPhoto();
			break;
	
		// Result of every profile-picture crop, whatever the source. It recycles the previous
		// bitmap, queues a SEND_PROFILE_PIC request (starting the service only if the queue
		// returned one), stores the new hash, uploads the original unless it came from the
		// gallery, and shows the new thumbnail.
		case (CROP_FROM_CAMERA):

            if (image_pic != null && !image_pic.isRecycled()) {
                image_pic.recycle();
            }
            PendingRequest request = GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE_PIC, imageName);
			if (request != null) {
				startRequestService(GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE_PIC,request.requestId);
			}
			GHUtils.getInstance().networkErrorMessage(context);
			profile.setImageHash(imageName);
			if (!originalExist)
			{
				uploadOriginalImage(imageName);
				// Counts the newly uploaded original in the profile's image total.
				profile.setTotalImages(profile.getTotalImages()+1);
			}
			profileInfoChanged = true;
			
			originalExist = false;
			// imageName is not cleared in this branch, unlike the cover branch, which clears it
			// through populateProfile.
			ImageLoader.getInstance().displayImage(GHUtils.getInstance().getImage(imageName,"/brasario/profilepic/","thumbnails"), image);
			break;
			
		case (CROP_FOR_COVER_PHOTO):
			
			GHUtils.getInstance().getCoverPhotoFile(imageName); 
			// Stores the cover name on the profile before populateProfile clears imageName at the
			// end of this case.
			profile.setCoverPhoto(imageName);
			 
			
			PendingRequest requestCover = GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_COVER_PHOTO, imageName);
			if (requestCover != null) {
				startRequestService(GHUtils.PENDING_REQUEST_TYPE.SEND_COVER_PHOTO,requestCover.requestId);
			}
			
			if (!originalExist)
			{
				uploadOriginalImage(imageName);
				profile.setTotalImages(profile.getTotalImages()+1);
			}
			profileInfoChanged = true;
			// Must come after the uploads, because populateProfile resets imageName and
			// originalExist.
			populateProfile();
			if (imageProgress != null)
				imageProgress.setVisibility(View.VISIBLE);
			
			break;
	
		case (DELETE_PICTURE):
			// Shows the placeholder and clears the hash; the change reaches storage through
			// saveProfile on the next pause.
			image.setImageResource(R.drawable.user);
			profile.setImageHash(null);
			profileInfoChanged = true;
			break;
			
		case (MY_GALLERY_RESULT):
			// The image already exists on the server, so the crop that follows skips uploading the
			// original. The "set" extra decides the target and "imagename" names the file to crop.
			originalExist = true;
			if (imageReturnedIntent.getStringExtra("set").equalsIgnoreCase("profilepic")) { 
				optionSelected = upload_options.upload_profile_pic;
				imageName = imageReturnedIntent.getStringExtra("imagename");
				doCrop();
			}
			else if (imageReturnedIntent.getStringExtra("set").equalsIgnoreCase("coverphoto")) { 
				optionSelected = upload_options.upload_cover_photo;
				imageName = imageReturnedIntent.getStringExtra("imagename");
				doCrop();
			}
				
			break;
		}
	}

	private void uploadOriginalImage(String imagename)
	{
		// Queues the uncropped original for upload and records it in the local database's list of
		// user images, even when no request was queued.
		PendingRequest request = GHUtils.getInstance().addToPendingRequest(context, GHUtils.PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC, imagename);
		if (request != null) {
			startRequestService(GHUtils.PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC, request.requestId);
		} 
		
		DatabaseManager.getInstance(context).addUserImage(imagename);
	}
	
	public void startRequestService(GHUtils.PENDING_REQUEST_TYPE type, int cid)
	{
		// RequestService gets the request type and the pending request id under "cid", so it can
		// find the queued work.
		Intent intent = new Intent(context, RequestService.class);
		intent.putExtra("requesttype", type);
		intent.putExtra("cid", cid);
		context.startService(intent);
	}
	
	/**
	 * Parses the profile information and populates the fields
	 * @returns void
	 */
	public void populateProfile() {

		Log.v(TAG, "populating profile");

		// Builds "first last", or just the name that is present, or an empty string: first "Ana"
		// with an empty last name gives "Ana".
		StringBuilder username = new StringBuilder();

		if (profile.getFirstName() != null && !"".equals(profile.getFirstName())){
			username.append(profile.getFirstName());
			if(profile.getLastName() != null && !"".equals(profile.getLastName()))
			{
				username.append( " ");
				username.append(profile.getLastName());
			}
		}
		else {
			if(profile.getLastName() != null && !"".equals(profile.getLastName()))
				username.append( profile.getLastName());
		}			

		name.setText(username);

		// An empty stored location shows no hint and forces a location fix; the
		// LocationAdressUpdated handler writes the address when that event arrives.
		if ("".equalsIgnoreCase(ProfilePreferences.getInstance(context).GetLocation())) {
			location.setHint("");
			LocationLibrary.forceLocationUpdate(context);
		}
		else
			location.setText(ProfilePreferences.getInstance(context).GetLocation());

		if (profile.getInterests() != null) {
			// Interests are split on spaces, one per line. "#a #b #c #d #e" has 5 parts, so it
			// shows "#a\n#b\n#c" (8 characters) followed by "\n+ 2" and the "more" text, which is
			// coloured grey from index 8 to the end.
			String[] interestsArray = profile.getInterests().split(" ");
			int lenAttr;
			int lenTotal;
			StringBuilder interestsStringBuilder = new StringBuilder();

			if (interestsArray.length > MAX_INTERESTS_TO_SHOW) {
				for (int i = 0; i < MAX_INTERESTS_TO_SHOW; i++) {
					if (i != 0)
						interestsStringBuilder.append('\n');

					interestsStringBuilder.append(interestsArray[i]);
				}
				lenAttr = interestsStringBuilder.toString().length();
				/* append View More string only when interests are more than MAX_INTERESTS */		
				interestsStringBuilder.append("\n+ "+(interestsArray.length - MAX_INTERESTS_TO_SHOW)+getString(R.string.more));
				lenTotal = interestsStringBuilder.toString().length();		
				SpannableString interestsSpannableString = new SpannableString(interestsStringBuilder.toString());
				interestsSpannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey)), lenAttr, lenTotal, 0);
				interests.setText(interestsSpannableString);
			}
			else {/* Just display the string. */
				for (int i = 0; i < interestsArray.length; i++) {
					if (i != 0)
						interestsStringBuilder.append('\n');

					interestsStringBuilder.append(interestsArray[i]);
				}
				interests.setText(interestsStringBuilder);
			}
		
		}
		else
			interests.setHint(R.string.hint_interests);

		// Publishes the displayed name through GHUtils.myName.
		GHUtils.myName = username.toString();
		
		// Ends any pending image flow, so callers must finish with imageName before calling this
		// method.
		originalExist=false;
		imageName = null;
		
		// Counts friends from the local database, not from the profile.
		friendCount.setText(String.valueOf(DatabaseManager.getInstance(context).getFriendsCount()) + " " + context.getString(R.string.friends));		

	}

	
	/*****************************
	 * 
	 * Handles results of profile edits, the birthday dialog and image selection;
	 * image results are passed on to onImageSelectionResult
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	
	
		GHUtils.getInstance().toDoOnResume(context);
		Log.v(TAG, "Edit Profile Result Received");
		
		// The "key" extra picks the field to update. A null intent returns early; an unknown key
		// only refreshes the views.
		if (requestCode == EDIT_PROFILE_REQUEST_CODE) {
			if (data == null)
				return;
	
			if (data.getStringExtra("key").equalsIgnoreCase("firstName")) {
				profile.setFirstName(data.getStringExtra("value"));
	
			}
			else if(data.getStringExtra("key").equalsIgnoreCase("lastName")) {
				profile.setLastName(data.getStringExtra("value"));
			}
			else if(data.getStringExtra("key").equalsIgnoreCase("about")) {
				profile.setBio(data.getStringExtra("value"));
			}
	
			populateProfile();
		}
		else if (requestCode == BIRTHDAY_DIALOG_REQUEST_CODE) {
	
	
			// OnDateSetFired is static. After the first birthday result it is true, and later
			// results are ignored until something sets it back to false.
			if(!OnDateSetFired){
	
				OnDateSetFired = true;
				try {
					int day = data.getIntExtra("day", 0);
					// The month extra is zero-based: day 5, month 2 and year 2001 become
					// "3-5-2001".
					int month = data.getIntExtra("month", 0)+1;
					int year = data.getIntExtra("year", 1990);
					profile.setBirthday(DateHelper.parseBirthday(month+"-"+day+"-"+year));
					populateProfile();
	
					// Compares years only, so a difference of 12 logs the user out to
					// SignUpOptions and a difference of 13 does not, whatever the months are.
					if ((Calendar.getInstance().get(Calendar.YEAR) - year) < 13) {
						GHUtils.getInstance().logout(context, SignUpOptions.class);
					}
	
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
	
		}
		else {
	
			// When no name is pending, the name is taken from the last path segment of the intent
			// action: ".../images/abc.jpg" gives "abc.jpg".
			if (imageName==null && data!=null && data.getAction()!=null)
				imageName = data.getAction().substring(data.getAction().lastIndexOf('/') + 1);
			onImageSelectionResult( requestCode, resultCode, data);
		}
	}

	public void showSelectImageDialog(){

		FragmentTransaction ft=getFragmentManager().beginTransaction();
		// executePendingTransactions makes isAdded true at once, so a quick second tap does not
		// add the dialog twice. commitAllowingStateLoss lets the commit go through even after the
		// state has been saved.
		if(!selectImageDialog.isAdded()){
			this.selectImageDialog.setUplaodOption(optionSelected);
			ft.add(selectImageDialog, "selectImageDialog").commitAllowingStateLoss();					
			getFragmentManager().executePendingTransactions();

		}
	}
	
	public void showInterestEditBox(int title, String previousText) {

		String interests = profile.getInterests();
		ArrayList<String> selectedAttributes = new ArrayList<String>();
		
		if(interests != null) {
			// Keeps letters, marks, digits, underscores, '#' and spaces, then splits on '#' and
			// trims: "#music #art" gives ["music", "art"], and blank parts are dropped.
			interests = interests.replaceAll("[^\\p{L}\\p{M}\\p{N}_# ]", "");
			String[] parts = interests.split("#");
			for(int i=0; i< parts.length; i++) {
				if(parts[i] != null && parts[i].trim().length() > 0) {
					selectedAttributes.add(parts[i].trim());
				}
			}
		}
		
		Intent intent = new Intent(context, SelectInterest.class);
		intent.putExtra("callingClass", "MyProfileView");
		intent.putExtra("selectedAttributes", selectedAttributes);
		
		profileInfoChanged = true;
		startActivity(intent);
		// Turns off the pause-time save while SelectInterest is open; the chosen tags come back as
		// a SelectedAttributes event, which turns it on again.
		saveProfile = false;
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addFilterToProfile", 0L);	
	}

	

	public String getValidAttributes(String value) {
		// Removes punctuation except '#', splits on '#' and joins the parts again, each followed
		// by '#': "#a.b#c" becomes "#ab#c#", and an empty input gives "#".
		String attributes[] = value.replaceAll("[\\p{Punct}&&[^#]]", "").split("#");
		String validValue = "";
		for(int i=0; i<attributes.length; i++) {
			validValue = validValue+attributes[i]+"#";
		}
		return validValue;
	}

	/**
	 * Reloads the profile when it has been updated.
	 * @param ProfileUpdated event
	 * @see EventBus
	 * @returns void
	 */
	public void onEventMainThread(ProfileUpdated event){
		Log.v(TAG, "onEventMainThread ProfileUpdated");
		getProfileAndPrivacy();
	}
	
	/**
	 * Shows the updated location address.
	 * @param LocationAdressUpdated event
	 * @see EventBus
	 * @returns void
	 */
	public void onEventMainThread(LocationAdressUpdated event){
		Log.v(TAG, "onEventMainThread LocationAdressUpdated");
		if (location != null) {
			location.setText(event.address);
		}
	}
	
	public void onEventMainThread(SelectedAttributes event){
		
		// Turns the save back on for any caller, but only results from this view rebuild the
		// interests.
		saveProfile = true;
		
		if ((event.callingClass != null) && (event.callingClass.equalsIgnoreCase("MyProfileView"))) {	
			
			/**
			 * Interest list is rebuilt from the selected attributes
			 */
			String interest = "";
			// ["music", "art"] becomes "#music #art". populateProfile then shows it, and
			// profileInfoChanged, set when the chooser opened, makes the next pause send the
			// changes.
			for(String attribute: event.selectedAttributes) {
				if(interest != "")
					interest += " #"+attribute;
				else
					interest = "#"+attribute;
			}
			profile.setInterests(interest);
			populateProfile();
		}
	}
	
	/**
	 * Reloads the profile when privacy settings have been updated.
	 * @param PrivacyUpdated event
	 * @see EventBus
	 * @returns void
	 */	
	public void onEventMainThread(PrivacyUpdated event) {
		Log.v(TAG, "onEventMainThread PrivacyUpdated");
		getProfileAndPrivacy();
	}
	
	public void onEventMainThread(UserImageList event) {
		Log.v(TAG, "onEventMainThread PrivacyUpdated");
		// Only lists whose userid is -1 are stored. Each entry's "imagehash" is added to the local
		// image list, and an entry that fails to parse is skipped after its stack trace is
		// printed.
		if (event.userid == -1) {
			for (int i = 0; i<event.list.length(); i++) {
				try {
					String path = event.list.getJSONObject(i).getString("imagehash");

					DatabaseManager.getInstance(context).addUserImage(path);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 *  Checks if touched name is of the user. 
	 *  If not, opens their profile in this tab; the own id switches to the profile tab.
	 *  @param userId contact Id
	 *  @returns void
	 */
	public void gotoProfileView(int userId) {

		// The user's own id switches tabs through a MoveToTab event instead of opening a new page.
		if (userId == GHUtils.Me) {
			MoveToTab event = new MoveToTab();
			event.whichClass = MyProfileView.class;
			EventBus.getDefault().post(event);
		}
		else {
			Bundle args = new Bundle();
			args.putInt("userid", userId);	
			args.putInt("rootViewId", rootViewId);

			Fragment profileView = Fragment.instantiate(context, ProfileView.class.getName(), args);
			replaceFragment(profileView, true, rootViewId);
		}

		// Sent in both branches.
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "myfriendsprofilepic", 0L);
	}

	/**
	 * Reads the profile information from the shared preference file
	 * and shows it.
	 *  @returns void
	 */
	private void getProfileAndPrivacy(){
		Log.v(TAG, "getProfileAndPrivacy"); 
		this.profile = ProfilePreferences.getInstance(context).GetUserProfile();
		// When no profile is stored, the views keep whatever they showed before.
		if (this.profile!=null) {

			loadProfilePic();

			populateProfile();
		}
	}
	
	public void loadProfilePic() {
		if(profile != null) {
			if(profile.getFirstName()!=null && profile.getFirstName().length()>0)
			{
				// The upper-cased first letter of the first name is shown as a placeholder until a
				// picture loads.
				char fi = profile.getFirstName().toUpperCase(Locale.getDefault()).charAt(0);
				tvNameInitial.setText(fi+"");
			}
			// The background colour comes from the user id modulo 10: user 42 uses colorRes[2].
			int index = BrasaRio.getInstance().getCurrentUser().getUserId()%10;
			rlNameInitial.setBackgroundResource(GHUtils.getInstance().colorRes[index]);
			rlNameInitial.setVisibility(View.VISIBLE);
			String uri = GHUtils.getInstance().getImagePathForProfilePicLocal(profile.getImageHash());
			// A local file is shown at once and hides the initial. A remote thumbnail hides it
			// only when loading completes, so a failed load leaves the initial visible; with
			// neither, the initial stays.
			if(uri != null) {
				ImageLoader.getInstance().displayImage("file:///"+uri, image);
				rlNameInitial.setVisibility(View.INVISIBLE);
			}
			else {
				uri = BrasaRio.getInstance().getImageUriForThumbnail(profile.getImageHash());		
				Log.v(TAG, "uri: "+uri);
				if(uri != null) {
					ImageLoader.getInstance().displayImage(uri, image, new ImageLoadingListener() {								
						public void onLoadingStarted(String imageUri, View view) {
						}

						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							rlNameInitial.setVisibility(View.INVISIBLE);
						}

						public void onLoadingCancelled(String imageUri, View view) {
						}
					});

				}
			}

		}
	}
	
	/**
	 * Stores the new profile picture and shows it.
	 * @param ProfilePicUpdated event
	 * @see EventBus
	 * @returns void
	 */
	public void onEventMainThread(ProfilePicUpdated event) {
		Log.v(TAG, "onEventMainThread ProfilePicUpdated event");
		// Writes the new hash to preferences, to the user's own contact row and to the in-memory
		// profile before redrawing the picture. The contact lookup result is used without a null
		// check.
		ProfilePreferences.getInstance(context).updateImageHash(event.path);
		Contact contact = DatabaseManager.getInstance(context).getContactWithId(BrasaRio.getInstance().getCurrentUser().getUserId());
		contact.setImageHash(event.path);
		DatabaseManager.getInstance(context).addUpdateContact(contact);
		profile.setImageHash(event.path);
		loadProfilePic();
	}
	
	/**
	 * Used to update interest in the user profile
	 * @param profile the object containing user information fetched from LinkedIn
	 *  @returns void
	 */
	public void updateAttributesFromProfile(Person profile) {
		
		Log.i(TAG, "updateAttributesFromProfile");
		StringBuilder sb = new StringBuilder();
		String skillName;
		String[] keys;		
		
		List<Skill> skills = profile.getSkills().getSkillList();
		for (Skill skill : skills) {
			// Removes punctuation and whitespace, so "C++ Programming" becomes "CProgramming" and
			// then "cprogramming". A name equal to "this" in any case keeps its original case.
			skillName = skill.getSkill().getName().replaceAll("[\\p{Punct}]", "").replaceAll("\\s+", "");
			
			if(!skillName.toLowerCase().equalsIgnoreCase("this")) {
				skillName = skillName.toLowerCase();
			}
			sb.append(skillName);
			sb.append(",");
		}
		
		keys = new String[] { this.getString(R.string.attributes) };
		// With no skills nothing is sent or stored, but the analytics event below still fires.
		if (sb.length() != 0 ) {
			String interests = sb.toString().substring(0, sb.length()-1);
			BrasaRio.getInstance().updateAttributesToServer(this.getString(R.string.attribute), keys, interests, context);
			// Also adds the tags to the stored interests, so the next saveProfile diff does not
			// count them as new.
			ProfilePreferences.getInstance(context).addInterests(interests);
		}
		
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "addlinkedinfosuccess", 0L);
	}
	
	public void setProfileBio(String newAbout) {
		profile.setBio(newAbout);
	}
	
	public String getProfileBio() {
		return profile.getBio();
	}
	
	/**
	 * Lets other components mark the profile dirty so that the next onPause saves it.
	 */
	public void setprofileInfoChanged() {
		profileInfoChanged = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here must match those read back in onCreate and onCreateView.
		outState.putString("imageName", imageName);
		
		if(GHUtils.mImageCaptureUri !=null )
			outState.putString("mImageCaptureUriPath", GHUtils.mImageCaptureUri.toString());
		
		outState.putBoolean("profilePicSelected", profilePicSelected);
		outState.putBoolean("profileInfoChanged", profileInfoChanged);
		outState.putBoolean("privacyInfoChanged", privacyInfoChanged);
	}
	
	/**
	 * Static; saved and restored with the other flags.
	 */
	static boolean privacyInfoChanged = false;
	
	/**
	 * Tells doCrop and the selection dialog whether the picked image becomes the profile picture
	 * or the cover photo.
	 */
	enum upload_options
	{ 
		upload_profile_pic, 
		upload_cover_photo 
	}
	
	public static boolean OnDateSetFired = false;
	
	/**
	 * Holds the tab fragments in a list and returns the stored instance from getItem. After
	 * recreation, the pager may restore its pages from saved state instead of calling getItem,
	 * which is why getTab asks instantiateItem for the live page.
	 */
	public static class MyProfilePagerAdapter extends
	FragmentStatePagerAdapter {

		private ArrayList<Fragment> myProfileTabs = new ArrayList<Fragment>();


		public MyProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return myProfileTabs.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return myProfileTabs.get(arg0);
		}

		/**
		 * Returns the index of the first equal element; Fragment equality is identity, so adding
		 * the same fragment twice returns its first index.
		 */
		public int putItem(Fragment arg0) {
			myProfileTabs.add(arg0);
			return myProfileTabs.indexOf(arg0);
		}

		/**
		 * Leaves getCount at 0; the caller must call notifyDataSetChanged for the pager to notice.
		 */
		void clear()
		{
			myProfileTabs.clear();
		}


	}


	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
	}


	
}
