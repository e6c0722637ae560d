/*
 * Image picker over MediaStore's external images with two levels: a grid of buckets from loader 1
 * and a grid of one bucket's images from loader 2. shownLoaderId decides whose results reach the
 * grid, and isFolder tells the shared adapter which kind of row it binds. Thumbnails are fetched
 * on a bounded thread pool and kept in LruMemCache, keyed by bucket name or image id, with bucket
 * image counts in bucketCountMap. Chosen images go back to the caller as an ArrayList of content
 * URIs under "data" with RESULT_OK.
 */
package com.brasario.main.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brasario.main.R;
import com.brasario.main.utils.LruMemCache;
import com.brasario.main.utils.SquareImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GHGallery extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Intent extra read in onCreate; when it or the extras are absent, multiple selection defaults
	 * to true.
	 */
	public static final String ALLOW_MULTIPLE_IMAGE_SELECTION = "allow-multiple-image-selection";
	private ThreadPoolExecutor tpe;
	private LruMemCache mCache;
	
	private boolean isFolder;
	/**
	 * Id of the loader whose results may be shown; onLoadFinished drops results from the other
	 * one.
	 */
	private int shownLoaderId = 1;
		
	private GridView gvGHGallery;
	private GHGalleryAdapter gHGalleryAdapter;
		
	/**
	 * Filled only as image cells are bound, so an entry exists just for positions that have been
	 * displayed in image mode.
	 */
	private SparseArray<Long> positionToMediaStoreId;
	/**
	 * Written by pool threads and read on the UI thread, so every access synchronizes on the map
	 * itself.
	 */
	private HashMap<String, Integer> bucketCountMap;
	
	/**
	 * Holds adapter positions of checked images in check order; bindView reads it to restore
	 * highlights on recycled cells.
	 */
	private ArrayList<Integer> selectedPosition = new ArrayList<Integer>();
	
	private boolean allowMultipleImageSelection;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.gh_gallery);
    	gvGHGallery = (GridView) findViewById(R.id.gh_gallery_gridview);
    	gHGalleryAdapter = new GHGalleryAdapter(this, null);
    	gvGHGallery.setAdapter(gHGalleryAdapter);
    	
    	isFolder = true;
    	// Starts in folder mode with loader 1, the bucket list.
    	getSupportLoaderManager().initLoader(1, null, this);
    	
    	gvGHGallery.setMultiChoiceModeListener(gvMultiChoiceModeListener);
    	gvGHGallery.setOnItemClickListener(gvOnItemClickListener);
    	
    	positionToMediaStoreId = new SparseArray<Long>();
    	bucketCountMap = new HashMap<String, Integer>();
    	
    	setupActionBar();
    	
    	if(getIntent().getExtras() != null){
    		allowMultipleImageSelection = getIntent().getExtras().getBoolean(ALLOW_MULTIPLE_IMAGE_SELECTION, true);
    	} else {
    		allowMultipleImageSelection = true;
    	}
    	
    	// Up to 5 threads run at once; a sixth to tenth thread is created only once the 32-slot
    	// queue is full. After that, DiscardOldestPolicy drops the oldest queued task without
    	// running it, so that cell keeps its blank bitmap until it is bound again. Idle extra
    	// threads end after 100 ms.
    	tpe = new ThreadPoolExecutor(5, 10, 100, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<java.lang.Runnable>(32), 
				new ThreadPoolExecutor.DiscardOldestPolicy());
    }
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.gallery);
	}
	
	@Override
	protected void onDestroy() {
		// Interrupts running thumbnail tasks and drops queued ones so no work outlives the
		// activity.
		tpe.shutdownNow();
		super.onDestroy();
	}
	
	AbsListView.MultiChoiceModeListener gvMultiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			if(checked){
				selectedPosition.add(position);
				// getChildAt indexes only visible children, e.g. position 14 with first visible 12
				// gives child 2. It returns null for off-screen cells, whose highlight bindView
				// sets later.
				View v = gvGHGallery.getChildAt(position - gvGHGallery.getFirstVisiblePosition());
				if (v != null){
					((ViewHolder) v.getTag()).highlight.setVisibility(View.VISIBLE);
				}
			} else {
				// indexOf yields an int, so this removes by index; remove(position) alone would
				// also treat the position as an index, not as the stored value.
				selectedPosition.remove(selectedPosition.indexOf(position));
				View v = gvGHGallery.getChildAt(position - gvGHGallery.getFirstVisiblePosition());
				if (v != null){
					((ViewHolder) v.getTag()).highlight.setVisibility(View.GONE);
				}
			}
			// Title becomes the count plus the "selected" string, e.g. "3 selected".
			mode.setTitle(selectedPosition.size() + " " + getResources().getString(R.string.selected));
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()){
			// Confirms the selection: every checked position becomes an image URI and the activity
			// closes with them.
			case R.id.context_menu_ok:
				Intent resultIntent = new Intent();
				ArrayList<Uri> u = getUriArray(selectedPosition);
				resultIntent.putParcelableArrayListExtra("data", u);
				setResult(RESULT_OK, resultIntent);
				finish();
				handled = true;
			}
			return handled;
		}
		
		private ArrayList<Uri> getUriArray(ArrayList<Integer> selectedPositions){
			ArrayList<Uri> u = new ArrayList<Uri>();
			
			for (int i = 0; i < selectedPositions.size(); i++){
				u.add(Uri.parse("content://" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority() + 
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath() + "/" + 
						String.valueOf(positionToMediaStoreId.get(selectedPositions.get(i)))));
			}
			
			return u;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving action mode clears the selection and rebinds visible cells so their
			// highlights disappear.
			selectedPosition.clear();
			gHGalleryAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu from onCreateActionMode never changes, so nothing is redrawn.
			return false;
		}	
	};
	
	AdapterView.OnItemClickListener gvOnItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// In folder mode the tapped cell's caption is the bucket name, so it becomes the query
			// argument. shownLoaderId is switched before the restart so the new results are
			// accepted. restartLoader reloads even if a different bucket was shown before.
			if (isFolder){
				Bundle b = new Bundle();
				b.putString("bucketName", ((TextView) v.findViewById(R.id.gh_gallery_item_text)).getText().toString());
				shownLoaderId = 2;
				getSupportLoaderManager().restartLoader(2, b, GHGallery.this);
			} else {
				// A plain tap in image mode returns that single image at once, with or without
				// multiple selection enabled.
				Uri uri = Uri.parse("content://" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority() + 
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath() + "/" + 
						String.valueOf(positionToMediaStoreId.get(position)));
				ArrayList<Uri> u = new ArrayList<Uri>();
				u.add(uri);
				Intent resultIntent = new Intent();
	        	resultIntent.putParcelableArrayListExtra("data", u);
	        	setResult(RESULT_OK, resultIntent);
	        	finish();
			}
		}	
	};
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		if (id == 1){
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    	// DISTINCT inside the projection yields one row per bucket id. The alias gives the
	    	// cursor the _id column CursorAdapter relies on.
	    	String[] projection = {"DISTINCT " + MediaStore.Images.ImageColumns.BUCKET_ID + " AS _ID", 
	    			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
	    	String selection = null;
	    	String[] selectionArgs = null;
	    	String sortOrder = null;
	    	loader = new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
		} else {
			// Only the restartLoader call on item click supplies args here, carrying the bucket
			// name. This branch also retitles the action bar as a side effect.
			String bucketName = args.getString("bucketName");
			
			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(bucketName);
			if (allowMultipleImageSelection){
				actionBar.setSubtitle(R.string.gallery_multiple_select);
			}
			
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    	String[] projection = {MediaStore.Images.Media._ID};
	    	// Skips zero-size image rows; the sort puts the newest images first.
	    	String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?" + "AND " + MediaStore.Images.Media.SIZE + "!=0";
	    	String[] selectionArgs = {bucketName};
	    	String sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc";
	    	loader = new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Drops late results, e.g. loader 2 finishing after Back has already switched to folders.
		if (loader.getId() != shownLoaderId){
			return;
		}
		if (loader.getId() == 1){
			isFolder = true;
			gvGHGallery.setChoiceMode(GridView.CHOICE_MODE_NONE);
			gHGalleryAdapter.changeCursor(cursor);
		} else {
			isFolder = false;
			if(allowMultipleImageSelection){
				gvGHGallery.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			} else {
				gvGHGallery.setChoiceMode(GridView.CHOICE_MODE_NONE);
			}
	    	gHGalleryAdapter.swapCursor(cursor);
		}
		
		if (isFolder){
			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(R.string.gallery);
			actionBar.setSubtitle(null);
			// Folders are shown in two columns and images in three.
			gvGHGallery.setNumColumns(2);
		} else {
			gvGHGallery.setNumColumns(3);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		gHGalleryAdapter.changeCursor(null);
	}
	
	@Override
	public void onBackPressed() {
		if(!isFolder){
			shownLoaderId = 1;
			// initLoader reuses loader 1 if it still exists and redelivers its data through
			// onLoadFinished, which resets the title and columns.
			getSupportLoaderManager().initLoader(1, null, this);
		} else {
			finish();
		}
	}
    
	/**
	 * Binds either bucket rows or image rows depending on isFolder, with automatic requery off.
	 * Its constructor also creates the thumbnail cache shared with both task types.
	 */
	private class GHGalleryAdapter extends CursorAdapter{

		private final LayoutInflater mInflater;

		public GHGalleryAdapter(Context context, Cursor c) {
			super(context, c, false);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCache = new LruMemCache();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.gh_gallery_item, parent, 
					false);
			GHGallery.ViewHolder holder = new GHGallery.ViewHolder();
			holder.ivThumbnail = (SquareImageView) view.findViewById(R.id.gh_gallery_item_picture);
			holder.tvThumbnailCaption = (TextView) view.findViewById(R.id.gh_gallery_item_text);
			holder.tvCount = (TextView) view.findViewById(R.id.gh_gallery_item_count);
			holder.captionRow = view.findViewById(R.id.gh_gallery_item_caption_row);
			holder.highlight = view.findViewById(R.id.highlight);
			holder.icon = (ImageView) view.findViewById(R.id.gh_gallery_item_icon);
			// The holder in the tag lets bindView and the multi-choice listener reach a cell's
			// views without lookups.
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			int columnIndex;
			// The chosen column's string is also the cache key: the bucket name in folder mode and
			// the decimal id in image mode. These match the keys the two tasks use when storing
			// bitmaps.
			if (isFolder){
				columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			} else {
				columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			}
			if (isFolder){
				holder.captionRow.setVisibility(View.VISIBLE);
				holder.tvThumbnailCaption.setText(cursor.getString(columnIndex));
				// The bucket named camera gets the camera icon in any letter case; all other
				// buckets get the folder icon.
				if (cursor.getString(columnIndex).equalsIgnoreCase("camera")){
					holder.icon.setImageResource(R.drawable.icon_camera2);
				} else {
					holder.icon.setImageResource(R.drawable.icon_folder);
				}
			} else {
				holder.captionRow.setVisibility(View.GONE);
				// Records which MediaStore id sits at this position, for building URIs on tap or
				// confirm.
				positionToMediaStoreId.put(cursor.getPosition(), cursor.getLong(columnIndex));
				if(selectedPosition.contains(cursor.getPosition())){
					holder.highlight.setVisibility(View.VISIBLE);
				} else {
					holder.highlight.setVisibility(View.GONE);
				}
			}
			final Bitmap cachedResult = mCache.get(cursor.getString(columnIndex));
			if (cachedResult != null){
				holder.ivThumbnail.setImageBitmap(cachedResult);
				// A cache hit also takes its count from bucketCountMap, which only folder tasks
				// fill.
				synchronized (bucketCountMap) {
					holder.tvCount.setText(String.valueOf(bucketCountMap.get(cursor.getString(columnIndex))));
				}
			} else {
				if (isFolder){
					ThumbnailAsyncTask1 task = new ThumbnailAsyncTask1(holder.ivThumbnail, holder.tvCount);
					// The cell may be recycled, so its old bitmap is cleared. Tagging the
					// ImageView with the new task lets any older task see that it was superseded.
					holder.ivThumbnail.setImageBitmap(null);
					holder.ivThumbnail.setTag(task);
					task.executeOnExecutor(tpe, cursor.getString(columnIndex));
				} else {
					ThumbnailAsyncTask2 task = new ThumbnailAsyncTask2(holder.ivThumbnail);
					holder.ivThumbnail.setImageBitmap(null);
					holder.ivThumbnail.setTag(task);
					task.executeOnExecutor(tpe, cursor.getLong(columnIndex));
				}
			}
		}		
	}
	
	/**
	 * For one bucket, queries its non-empty images newest first, makes a mini thumbnail of the
	 * first, and reports how many images matched. The result reaches the cell only if its
	 * ImageView is still tagged with this task.
	 */
	public class ThumbnailAsyncTask1 extends AsyncTask<String, Void, ThumbnailAsyncTask1Return> {

		private final ImageView mTarget;
		private final TextView mCount;

		public ThumbnailAsyncTask1(final ImageView target, final TextView count) {
			super();
			mTarget = target;
			mCount = count;
		}
		
		@Override
		protected void onPreExecute() {
			mTarget.setTag(this);
		}
		
		@Override
		protected ThumbnailAsyncTask1Return doInBackground(final String... params) {
			String bucketName = params[0];
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    	String[] projection = {MediaStore.Images.Media._ID};
	    	String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.SIZE + "!=0";
	    	String[] selectionArgs = {bucketName};
	    	String sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc";
	    	Cursor c = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	    	if (c == null){
	    		return new ThumbnailAsyncTask1Return(null, 0);
	    	}
	    	ThumbnailAsyncTask1Return tatr;
	    	// An empty bucket, or a failed query above, yields a null bitmap and a count of 0.
	    	if (c.moveToFirst()){
	    		long id = c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID));
				Bitmap result = MediaStore.Images.Thumbnails.getThumbnail(
						getContentResolver(), id,
						MediaStore.Images.Thumbnails.MINI_KIND, null);
				if (result != null) {
					mCache.put(bucketName, result);
				}
				// The count is recorded even when no thumbnail could be made, so a later cache hit
				// can show it.
				synchronized (bucketCountMap) {
					bucketCountMap.put(bucketName, c.getCount());
				}
	    		tatr = new ThumbnailAsyncTask1Return(result, c.getCount());
	    	} else {
	    		tatr = new ThumbnailAsyncTask1Return(null, 0);
	    	}
	    	c.close();
	    	return tatr;
		}
		
		@Override
		protected void onPostExecute(final ThumbnailAsyncTask1Return result) {
			// If the cell was rebound meanwhile, its tag is another task and this result is
			// discarded; the bitmap stays cached for the next bind.
			if (mTarget.getTag() == this){
				if (result.b != null){
					mTarget.setImageBitmap(result.b);
				}
				mTarget.setTag(null);
				// The count is shown even when the bitmap is null.
				mCount.setText(String.valueOf(result.count));
			}
		}
	}
	
	/**
	 * Carries a folder task's thumbnail and image count back to the UI thread.
	 */
	class ThumbnailAsyncTask1Return {
		Bitmap b;
		int count;
		public ThumbnailAsyncTask1Return(Bitmap b, int count) {
			super();
			this.b = b;
			this.count = count;
		}
	}
	
	/**
	 * Makes the mini thumbnail for one image id and caches it under the id's decimal string.
	 */
	public class ThumbnailAsyncTask2 extends AsyncTask<Long, Void, Bitmap> {

		private final ImageView mTarget;

		public ThumbnailAsyncTask2(final ImageView target) {
			super();
			mTarget = target;
		}
		
		@Override
		protected void onPreExecute() {
			mTarget.setTag(this);
		}
		
		@Override
		protected Bitmap doInBackground(final Long... params) {
            long id = params[0];
            Bitmap thumbnail = null;
            try{
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                    getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbnail != null) {
                    mCache.put(String.valueOf(id), thumbnail);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
			return thumbnail;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// Same superseded-task check as the folder task; a null result still clears the image.
			if (mTarget.getTag() == this){
				mTarget.setImageBitmap(result);
				mTarget.setTag(null);
			}
		}
	}
	
	/**
	 * A cell's views; highlight marks checked images, and captionRow is shown only for folders.
	 */
	class ViewHolder{
		ImageView ivThumbnail;
		TextView tvThumbnailCaption;
		TextView tvCount;
		View captionRow;
		View highlight;
		ImageView icon;
	}

}
