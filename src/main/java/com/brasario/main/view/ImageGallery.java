/*
 * Shows a full-screen swipeable viewer of images passed in through intent extras, with an optional
 * bar for likes and comments. onCreate reads parallel lists from the extras and builds one
 * ImageFragment per image name into the pager adapter. It then jumps to the requested index and,
 * when allowed, wires up the like/comment bar. currentItemIndex points at the same slot in every
 * list, and the like and comment counts are kept in sync by local taps and by EventBus events
 * handled on the main thread. A page-change listener wraps the pager around from either end.
 */
package com.brasario.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.CommentCountChanged;
import com.brasario.main.event.DeletePhotoPopupOk;
import com.brasario.main.event.PhotoDeletedEvent;
import com.brasario.main.event.PhotoLikeAndCommentCount;
import com.brasario.main.event.PhotoLikeStatus;
import com.brasario.main.event.PhotosUploaded;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ImageFragment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class ImageGallery extends SherlockFragmentActivity {
	/**
	 * Intent extra keys read by getBundeledData. The name array is required, together with a
	 * bucket array or a location array of the same length; the like and comment arrays are read
	 * only when ALLOW_LIKE_AND_COMMENT is true.
	 */
	public static final String IMAGE_NAME_ARRAY = "image-name-array";
	public static final String IMAGE_BUCKET_ARRAY = "image-bucket-array";
	public static final String CURRENT_ITEM_INDEX = "current-item-index";
	public static final String IMAGE_LOCATION_ARRAY = "image-location-array";
	public static final String IMAGE_INFO_ARRAY = "image-info-array";
	public static final String PHOTOIDS_ARRAY = "photoids-array";
	public static final String ALLOW_LIKE_AND_COMMENT = "allow-like-and-comment";
	public static final String LIKE_STATUS_ARRAY = "like-status-array";
	public static final String LIKE_COUNT_ARRAY = "like-count-array";
	public static final String COMMENT_COUNT_ARRAY = "comment-count-array";
	public static final String USER_ID_PHOTO_OWNER = "user-id-photo-owner";
	
	/**
	 * Views of the like/comment bar. They are assigned only in setupLikeCommentBar, so they stay
	 * null when likes and comments are not allowed.
	 */
	ImageView ivLike;
	TextView tvLikeCount;
	TextView tvCommentCount;
	
	private ViewPager imageGallery;
	private ImageGallaryPagerAdapter imageGallaryPagerAdapter;
	/**
	 * Parallel lists: index i in each list describes page i of the pager, so every list must be as
	 * long as image wherever it is read by position.
	 */
	ArrayList<String> image;
	ArrayList<String> imageBucket;
	ArrayList<String> imageLocation;
	ArrayList<String> imagesInfo;
	ArrayList<Integer> photoids;
	ArrayList<Integer> likeStatus;
	ArrayList<Integer> likeCount;
	ArrayList<Integer> commentCount;

	/**
	 * Index into all the parallel lists for the page on screen. It starts from the intent value
	 * and is updated in onPageSelected.
	 */
	int currentItemIndex;
	boolean allowLikeAndComment;
	/**
	 * Stays 0 unless the intent supplies it while likes and comments are allowed. It is compared
	 * with the current user's id to show the options icon.
	 */
	int userIdPhotoOwner;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.image_gallery_view);
		imageGallery = (ViewPager) findViewById (R.id.image_gallery_pager);
		// The adapter is attached while still empty; pages are added later and announced through
		// notifyDataSetChanged.
		imageGallaryPagerAdapter = new ImageGallaryPagerAdapter (getSupportFragmentManager ());
		imageGallery.setAdapter (imageGallaryPagerAdapter);
		imageGallery.setPageTransformer (true, new DepthPageTransformer ());
		getSupportActionBar ().hide ();
		// If the extras are missing or inconsistent, nothing is added and the pager stays empty.
		if (getBundeledData ()) {
			setupActionBar ();
			addFragmentsToViewPager ();
			imageGallaryPagerAdapter.notifyDataSetChanged ();

			// Must follow notifyDataSetChanged, because setCurrentItem ignores any index at or
			// above the adapter's count.
			setCurrentItem (currentItemIndex);
			if(allowLikeAndComment) {
				setupLikeCommentBar();
			}
		}
		// Registration happens whether or not the data loaded, so the onEventMainThread handlers
		// below run in every case and are delivered on the main thread.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Adds one to the current page's cached comment count, for example 4 to 5, then relabels as "5
	 * " plus the comment string. It also posts CommentCountChanged, which this activity receives
	 * too and writes the same value back. Requires the like bar to be set up, since tvCommentCount
	 * is used.
	 */
	public void incrementCommentCount() {
		commentCount.set(currentItemIndex, commentCount.get(currentItemIndex)+1);
		tvCommentCount.setText(String.valueOf(commentCount.get(currentItemIndex)) + " " + getResources().getString(R.string.comment));
		EventBus.getDefault().post(new CommentCountChanged(photoids.get(currentItemIndex), commentCount.get(currentItemIndex)));
	}
	
	/**
	 * Mirror of incrementCommentCount, subtracting one. No lower bound is applied, so a count of 0
	 * would become -1.
	 */
	public void decrementCommentCount() {
		commentCount.set(currentItemIndex, commentCount.get(currentItemIndex)-1);
		tvCommentCount.setText(String.valueOf(commentCount.get(currentItemIndex)) + " " + getResources().getString(R.string.comment));
		EventBus.getDefault().post(new CommentCountChanged(photoids.get(currentItemIndex), commentCount.get(currentItemIndex)));
	}
	
	
	/**
	 * Must run after getBundeledData, because it reads photoids, likeStatus, likeCount and
	 * commentCount at currentItemIndex; all four must be present in the intent when likes are
	 * allowed.
	 */
	private void setupLikeCommentBar () {

		findViewById(R.id.image_like_comment_row).setVisibility(View.VISIBLE);
		
		ivLike = (ImageView)findViewById(R.id.image_photo_like);
		tvLikeCount = (TextView)findViewById(R.id.tv_photo_like);
		tvCommentCount = (TextView)findViewById(R.id.tv_photo_comments);

		createCurrentPage();
		
		// Keeps currentItemIndex and the bar in step with the visible page, and wraps the pager
		// from either end.
		imageGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int mScrollState;

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentItemIndex=position;
				createCurrentPage();
				if(position==imageGallaryPagerAdapter.getCount())
				{
					imageGallery.setCurrentItem(0);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// handleScrollState runs before mScrollState is updated, so the settling check
				// looks at the previous state. A wrap happens only when the pager goes idle
				// straight after a drag with no settling phase, as when a drag at an end page did
				// not move it.
				handleScrollState(state);
		        mScrollState = state;
			}

			private void handleScrollState(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					setNextItemIfNeeded();
				}
			}

			private void setNextItemIfNeeded() {
				if (!isScrollStateSettling()) {
					handleSetNextItem();
				}
			}

			private boolean isScrollStateSettling() {
				return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
			}

			// Wraps around when the pager comes to rest on the first or last page
			private void handleSetNextItem() {
				// Example with 5 pages: resting on page 0 jumps to 4, and resting on page 4 jumps
				// to 0. The jump is not animated and fires onPageSelected, which refreshes the
				// bar. With a single page both positions are 0, so the page does not change.
				final int lastPosition = imageGallery.getAdapter().getCount() - 1;
				if (currentItemIndex == 0) {
					imageGallery.setCurrentItem(lastPosition, false);
				} else if (currentItemIndex == lastPosition) {
					imageGallery.setCurrentItem(0, false);
				}
			}
		});
		
		ivLike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tap acts only when GHUtils' networkErrorMessage returns false.
				if(!GHUtils.getInstance().networkErrorMessage(ImageGallery.this)){

					//Unlike
					if(likeStatus.get(currentItemIndex)!=null && likeStatus.get(currentItemIndex) == 1)
					{
						// The icon and count change immediately, before the server answers.
						// likeStatus is updated here as well.
						BrasaRio.getInstance().unlikePhoto(photoids.get(currentItemIndex));
						likeStatus.set(currentItemIndex, 0);
						ivLike.setImageResource(R.drawable.like_inactive);
						likeCount.set(currentItemIndex, likeCount.get(currentItemIndex)-1);
						tvLikeCount.setText(String.valueOf(likeCount.get(currentItemIndex)) + " " + getResources().getString(R.string.likes));
					}
					//like
					else
					{
						// A null status counts as not liked, so the tap likes. The count goes up
						// at once, for example from 3 to 4, before the server answers.
						BrasaRio.getInstance().likePhoto(photoids.get(currentItemIndex));
						likeStatus.set(currentItemIndex, 1);
						ivLike.setImageResource(R.drawable.like_active);
						likeCount.set(currentItemIndex, likeCount.get(currentItemIndex)+1);
						tvLikeCount.setText(String.valueOf(likeCount.get(currentItemIndex)) + " " + getResources().getString(R.string.likes));
					}
				}
			}
		});
		
		tvLikeCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The likers list opens only when the count is above zero.
				if(likeCount.get(currentItemIndex)>0) {
					
					// Disabled so that repeated taps cannot stack several likers fragments.
					// onBackPressed enables the label again after popping the back stack.
					v.setClickable(false);
					
					Bundle bundle = new Bundle();
					bundle.putInt("itemid", photoids.get(currentItemIndex));
					bundle.putInt("rootViewId", R.id.image_gallery_root);
					bundle.putSerializable("like-what", HaloLikeUsers.LikeWhat.PHOTOS);
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			        Fragment frag = Fragment.instantiate (ImageGallery.this, HaloLikeUsers.class.getName(), bundle);
			        // The fragment replaces the whole gallery root and is added to the back stack,
			        // so back returns to the gallery.
			        ft.addToBackStack(null);
			        ft.replace (R.id.image_gallery_root, frag, HaloLikeUsers.class.getName());
		
			        ft.commit();
				}
			}
		});

		tvCommentCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same double-tap guard as the like label. The comments view opens even when the
				// count is zero.
				v.setClickable(false);
				
				Bundle bundle = new Bundle();
				bundle.putInt("photoId", photoids.get(currentItemIndex));
				bundle.putInt(USER_ID_PHOTO_OWNER, userIdPhotoOwner);
				
		        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        Fragment frag = Fragment.instantiate (ImageGallery.this, UserCommentsView.class.getName(), bundle);
		        ft.addToBackStack(null);
		        ft.replace (R.id.image_gallery_root, frag, UserCommentsView.class.getName());
	
		        ft.commit();
			}
		});
	}
	
	/**
	 * Fills the bar from the cached values at once, then asks the server for fresh counts. The
	 * answer arrives as PhotoLikeAndCommentCount and overwrites the cache.
	 */
	private void createCurrentPage () {
		showLikeStatus(currentItemIndex);
		tvLikeCount.setText(String.valueOf(likeCount.get(currentItemIndex)) + " " + getResources().getString(R.string.likes));
		tvCommentCount.setText(String.valueOf(commentCount.get(currentItemIndex)) + " " + getResources().getString(R.string.comment));
		BrasaRio.getInstance().getPhotoLikeAndCommentCount(photoids.get(currentItemIndex));
	}
	
	/**
	 * Applies only when the answer concerns the photo now on screen; an answer for a page the user
	 * has already left is dropped. It sets the icon and tag, the count if one is given, and the
	 * cached status as 1 or 0.
	 */
	public void onEventMainThread(PhotoLikeStatus e) {
		if(!GHUtils.getInstance().networkErrorMessage(ImageGallery.this))
		{
			if (allowLikeAndComment && e != null && e.isSuccess() && photoids.get(currentItemIndex) == e.getPhotoid())
			{
				if (e.isLiked())
				{
					ivLike.setImageResource(R.drawable.like_active);
					ivLike.setTag(true);
					
				}
				else
				{
					ivLike.setImageResource(R.drawable.like_inactive);
					ivLike.setTag(false);
				}
				
				if (e.getLikeCount() != null) {
					likeCount.set(currentItemIndex, e.getLikeCount());
					tvLikeCount.setText(String.valueOf(likeCount.get(currentItemIndex)) + " " + getResources().getString(R.string.likes));
				}
				
				likeStatus.set(currentItemIndex, e.isLiked() ? 1:0);
			}
		}
	}
	
	/**
	 * A null status means it is not known yet. The icon is shown as inactive and the status is
	 * requested; the answer is handled by the PhotoLikeStatus handler.
	 */
	private void showLikeStatus(int index) {
		Integer imageLikeStatus = likeStatus.get(index);
		if(imageLikeStatus!=null)
		{
			if (imageLikeStatus == 1){
				ivLike.setImageResource(R.drawable.like_active);
				ivLike.setTag(true);
			}
			else {
				ivLike.setImageResource(R.drawable.like_inactive);
				ivLike.setTag(false);
			}
		}
		else
		{
			ivLike.setImageResource(R.drawable.like_inactive);
			BrasaRio.getInstance().getPhotoLikeStatus(photoids.get(index));
		}
	}

	/**
	 * Builds one fragment per image name and stores it in the adapter's list. The bucket is read
	 * without a size guard because getBundeledData already rejects a bucket list of a different
	 * length. The location and info lists are guarded by size, and the info list is never checked
	 * for length.
	 */
	private void addFragmentsToViewPager () {
		String imageName;
		String imageLocal;
		String info;
		
		for (int i = 0;i<image.size ();i++) {
			Bundle bundle = new Bundle();
			imageName = image.get(i);
			bundle.putString ("image-name", imageName);
			if (imageBucket != null) {
				bundle.putString ("bucket", imageBucket.get (i));
			}
			if (imageLocation != null && i < imageLocation.size()) {
				imageLocal = imageLocation.get (i);
				bundle.putString("local-location",imageLocal);
			}
			if (imagesInfo != null && i < imagesInfo.size()) {
				info = imagesInfo.get(i);			
				bundle.putString ("image-info", info);
			}			
			
			Fragment currentImage = Fragment.instantiate (this, ImageFragment.class.getName(), bundle);
			imageGallaryPagerAdapter.putItem (currentImage);
		}
	}

	/*
	 * Description : Retrieves data bundled and sent along with intent.
	 */
	private boolean getBundeledData () {
		// Returns false when the extras lack the name array, carry neither a bucket nor a location
		// array, or carry one whose length differs. For example, 3 names with 2 buckets fail. The
		// image list is assigned even when the method fails.
		boolean ok = false;
		Bundle bundle = getIntent ().getExtras ();
		
		if (bundle != null && bundle.containsKey (IMAGE_NAME_ARRAY)) {
			image = bundle.getStringArrayList (IMAGE_NAME_ARRAY);
			
			if (bundle.containsKey (IMAGE_BUCKET_ARRAY))
				imageBucket = bundle.getStringArrayList (IMAGE_BUCKET_ARRAY);
			if (bundle.containsKey(IMAGE_LOCATION_ARRAY))
				imageLocation = bundle.getStringArrayList(IMAGE_LOCATION_ARRAY);
			
			if ((imageBucket == null && imageLocation == null)
					|| (imageBucket != null && image.size () != imageBucket.size ())
					|| (imageLocation != null && image.size () != imageLocation.size()))
				return ok;
			if (bundle.containsKey (IMAGE_INFO_ARRAY)) {
				imagesInfo = bundle.getStringArrayList (IMAGE_INFO_ARRAY);
			}
			// Defaults to the first image. An index out of range is later ignored by
			// setCurrentItem.
			currentItemIndex = bundle.getInt (CURRENT_ITEM_INDEX, 0);
			if (bundle.containsKey (PHOTOIDS_ARRAY)) {
				photoids = bundle.getIntegerArrayList (PHOTOIDS_ARRAY);
			}
			allowLikeAndComment = bundle.getBoolean(ALLOW_LIKE_AND_COMMENT, false);
			if(allowLikeAndComment) {
				if(bundle.containsKey(LIKE_STATUS_ARRAY)) {
					likeStatus = bundle.getIntegerArrayList (LIKE_STATUS_ARRAY);
				}
				if(bundle.containsKey(LIKE_COUNT_ARRAY)) {
					likeCount = bundle.getIntegerArrayList (LIKE_COUNT_ARRAY);
				}
				if(bundle.containsKey(COMMENT_COUNT_ARRAY)) {
					commentCount = bundle.getIntegerArrayList (COMMENT_COUNT_ARRAY);
				}
				if(bundle.containsKey(USER_ID_PHOTO_OWNER)) {
					userIdPhotoOwner = bundle.getInt(USER_ID_PHOTO_OWNER);
				}
			}
			
			ok = true;
		}
		return ok;
	}

	/*
	 * Description : Sets up the action bar, including the buttons.
	 */
	private void setupActionBar () {
		// set options icon
		if(userIdPhotoOwner == BrasaRio.getInstance().getCurrentUser().getUserId()){
			View topbaricon1 = findViewById(R.id.topicon1);
			topbaricon1.setVisibility(View.VISIBLE);
			topbaricon1.setOnClickListener(new View.OnClickListener () {
				
				@Override
				public void onClick (View v) {
					EasyTracker.getTracker ().sendEvent ("ui_action", "button_press", "optionIconMyProfile", 0L);
					showSettings();
				}
			});
		}

		// set back button
		ImageView topIconBack = (ImageView) findViewById (R.id.tabicon);
		topIconBack.setImageResource (R.drawable.back_button_selector);
		topIconBack.setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick (View v) {
				onBackPressed();
			}
		});
	}
	
	/*
	 * Description : Opens the delete-photo popup for the current image.
	 */
	private void showSettings () {
		Intent popup = new Intent (this, PopUp.class);
		popup.putExtra ("PopUpType", PopUp.PopUpType.delete_photo);
		// A zero id falls back to sending the image name under "imageHash" instead of a photo id.
		if (photoids.get (currentItemIndex) != 0) {
			popup.putExtra ("photoId", photoids.get (currentItemIndex));
		} else {
			popup.putExtra ("imageHash", image.get (currentItemIndex));
		}
		popup.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity (popup);
	}

	/*
	 * Description : Simply puts items to the adapter - which will
	 * append them to the list for display.
	 */
	@SuppressWarnings ("unused")
	private int addToGallery (String imageUri, String senderName, Long timestamp) {
		// Returns -1 when no file exists at imageUri; otherwise it returns the new fragment's
		// position in the adapter.
		int itemPosition = -1;
		File image = new File (imageUri);
		
		if (image.exists ()) {
			Bundle bundle = new Bundle();
			bundle.putString ("imageUri", imageUri);
			bundle.putString ("senderName", senderName);
			bundle.putLong ("timestamp", timestamp);
			bundle.putBoolean("local", false);
			
			Fragment currentImage = Fragment.instantiate (this, ImageFragment.class.getName(), bundle);
			itemPosition = imageGallaryPagerAdapter.putItem (currentImage);
		}
		
		return itemPosition;
	}
	
	private void setCurrentItem (int index) {
		// Out-of-range indexes are ignored, for example index 5 when there are 5 pages.
		if (index >= 0 && index < imageGallaryPagerAdapter.getCount ()) {
			imageGallery.setCurrentItem (index, false);
		}
	}

	/*
	 * Description : Manages proper handling of each action bar button.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		
		// The home item closes the gallery; every other item goes to the superclass.
		boolean resultStatus = false;
		
		switch (item.getItemId ()) {
		case android.R.id.home:
			finish ();
			resultStatus = true;
			break;
		default:
			resultStatus = super.onOptionsItemSelected (item);
		}
		
		return resultStatus;
	}
	
	/**
	 * Depth transform
	 *
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.75f;

		@Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
	
	@Override
	public void onBackPressed() {
		// Finds the overlay opened from the bar, trying the comments view first and then the
		// likers list. With neither present, back closes the gallery.
		BaseContainerFragment curr = (BaseContainerFragment)getSupportFragmentManager().findFragmentByTag(UserCommentsView.class.getName());
		if(curr==null)
			curr = (BaseContainerFragment)getSupportFragmentManager().findFragmentByTag(HaloLikeUsers.class.getName());
		
		if(curr!=null){
			boolean emojiconKeyboardDown = false;
			if (curr instanceof UserCommentsView) {
				// The comments view may use up the back press, for example to close its emoji
				// keyboard; in that case nothing else happens.
				emojiconKeyboardDown = ((UserCommentsView)curr).backPresss();
			}
			
			if (!emojiconKeyboardDown) {
				// The overlay first tries to pop its own nested fragment. Only if it cannot is the
				// activity back stack popped and the labels made clickable again, or the activity
				// finished when that stack is empty.
				boolean isPopFragment = curr.popFragment();
				
				if(!isPopFragment){
					if(getSupportFragmentManager().getBackStackEntryCount() != 0) {
						getSupportFragmentManager().popBackStack();
						tvCommentCount.setClickable(true);
						tvLikeCount.setClickable(true);
					}
					else {
						finish();
					}
				}
			}
		}
		else {
			finish();
		}
	}
	
	/*
	 * Description : Manages the pager for swiping between images.
	 */
	private class ImageGallaryPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keeps every page fragment in memory, and getItem returns the same instances. Positions
		 * match the indexes of the parallel lists.
		 */
		private ArrayList<Fragment> listGalleryImages = new ArrayList<Fragment> ();

		public ImageGallaryPagerAdapter (FragmentManager fm) {
			super (fm);
		}

		/*
		 * @see android.support.v4.app.FragmentStatePagerAdapter#getCount()
		 */
		@Override
		public int getCount () {
			return listGalleryImages.size ();
		}

		/*
		 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem (int itemPosition) {
			return listGalleryImages.get (itemPosition);
		}

		/*
		 * Description : Appends an item to the list and returns its position.
		 */
		public int putItem (Fragment item) {
			listGalleryImages.add (item);
			// Fragment equality is identity, so indexOf finds the entry just appended, which is
			// size minus one.
			return listGalleryImages.indexOf (item);
		}
		
		/*
		 * Description : Deletes item from the list
		 */
		public void deleteItem (int index) {
			// Removing an entry shifts later positions down by one. The pager sees the change only
			// after notifyDataSetChanged.
			listGalleryImages.remove (index);
		}
	}
	
	/**
	 * Updates the cached count for any photo in this gallery. The label is left unchanged here,
	 * since incrementCommentCount and decrementCommentCount set it themselves.
	 */
	public void onEventMainThread(CommentCountChanged e){
		if(photoids.indexOf(e.getPhotoid())!=-1)
		commentCount.set(photoids.indexOf(e.getPhotoid()), e.getCommentCount());
	}
	
	/**
	 * Stores the server counts for a matching photo, and relabels the bar only when that photo is
	 * the one on screen.
	 */
	public void onEventMainThread(PhotoLikeAndCommentCount e){
		if(photoids.indexOf(e.getPhotoId())!=-1){
			likeCount.set(photoids.indexOf(e.getPhotoId()), e.getLikeCount());
			commentCount.set(photoids.indexOf(e.getPhotoId()), e.getCommentCount());
			
			if(photoids.indexOf(e.getPhotoId())==currentItemIndex){
				tvLikeCount.setText(String.valueOf(likeCount.get(currentItemIndex)) + " " + getResources().getString(R.string.likes));
				tvCommentCount.setText(String.valueOf(commentCount.get(currentItemIndex)) + " " + getResources().getString(R.string.comment));
			}
		}
	}
	
	/**
	 * A confirmed deletion of a photo shown here is posted again as a successful
	 * PhotoDeletedEvent, and then the gallery closes.
	 */
	public void onEventMainThread(DeletePhotoPopupOk e){
		if(photoids.indexOf(e.getPhotoId())!=-1)
		{
			EventBus.getDefault().post(new PhotoDeletedEvent(true, e.getPhotoId(), e.getImageHash()));
			finish();
		}
	}
	
	/**
	 * Matches uploaded photos to pages by image name and stores their new server ids. For example,
	 * if "a.jpg" is at index 2 and gets id 57, photoids[2] becomes 57 and showSettings then sends
	 * the id instead of the name. The names list is read by the same index as the ids.
	 */
	public void onEventMainThread(PhotosUploaded e){
		if(e.isSuccess()){
			ArrayList<Integer> newPhotoids = e.getPhotoIds();
			ArrayList<String> newImageNames = e.getImageNames();
			
			for(int i=0;i<newPhotoids.size();i++){
				int imageIndex = image.indexOf(newImageNames.get(i));
				if(imageIndex!=-1)
					photoids.set(imageIndex, newPhotoids.get(i));
			}
		}
	}
}
