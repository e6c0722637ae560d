/*
 * Shows one user's photos as a grid of square tiles, loads more pages from BrasaRio as the user
 * scrolls to the end, and keeps the tiles in step with EventBus events. The fragment registers for
 * NewPhotosEvent pages. Its adapter registers on its own for deletion, like, comment-count and
 * upload events, and edits the shared photos list in place. On the current user's own profile,
 * position 0 of that list is an add tile that opens a camera-or-gallery menu, so page offsets,
 * saved state and gallery indices all skip it. Photo turns each entry into a comma string so the
 * grid survives instance-state saves.
 */
package com.brasario.main.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.CommentCountChanged;
import com.brasario.main.event.NewPhotosEvent;
import com.brasario.main.event.PhotoDeletedEvent;
import com.brasario.main.event.PhotoLikeStatus;
import com.brasario.main.event.PhotosUploaded;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

public class PhotosView extends Fragment {
    /**
     * Set in onResume and after each non-empty page, and cleared as soon as a request goes out, so
     * reaching the bottom asks for at most one page until the answer arrives.
     */
    private boolean loadHistory = false;
    private GridView gvPhotos;
    private int userid;
    private DisplayImageOptions options;
    /**
     * Name of the file the camera is asked to write, set when the camera item is chosen. It is
     * public and static, so it outlives this fragment instance, and it is reset to null when no
     * output location can be made.
     */
    public static String imageCapture;
    /**
     * Bucket given to photos added through addPhotos; getView also compares against it to pick the
     * local cache folder.
     */
    private static final String USER_PHOTOS_BUCKET = "user_photos";
    private static final String ORIGINAL_IMAGES_BUCKET = "original_images";

    /**
     * The fragment stays registered until onDestroy, so it receives NewPhotosEvent pages for its
     * whole lifetime, not only while its view exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_photos_tab, container, false);
        // The fragment's arguments must carry "userid"; every own-profile check below compares it
        // with the current user's id.
        userid = getArguments().getInt("userid");
        gvPhotos = (GridView) view.findViewById(R.id.grid_profile_photos);
        // Shared by every tile: memory and disk caching, RGB_565 bitmaps at half the memory of
        // ARGB_8888, and exact scaling to the tile size.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        // A fresh adapter with an empty list is made each time the view is built; its constructor
        // registers it on the EventBus, and onDestroyView unregisters it.
        gvPhotos.setAdapter(new PhotosArrayAdapter(getActivity(), new ArrayList<Photo>()));
        // Restored photos are appended first and the add tile is then put in front, which mirrors
        // getPhotosStringArrayList saving the list without the add tile.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("photos") != null)
            ((PhotosArrayAdapter) gvPhotos.getAdapter()).setPhotosFromStringEncodedArrayList(savedInstanceState.getStringArrayList("photos"));
        // On the user's own profile, slot 0 holds the add-photo button
        if (userid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
            ((PhotosArrayAdapter) gvPhotos.getAdapter()).addAtLocationZero(0, String.valueOf(R.drawable.btn_add), null, 0, 0);
        }
        ((PhotosArrayAdapter) gvPhotos.getAdapter()).notifyDataSetChanged();
        gvPhotos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView scrollView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last visible item reaches the item count; clearing the flag first
                // stops the repeated onScroll calls from sending duplicate requests.
                if (loadHistory) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        loadHistory = false;
                        if (userid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                            // The offset leaves out the add tile: with the add tile plus 20 photos
                            // the count is 21, so the next page starts at photo 20.
                            BrasaRio.getInstance().getUserPhotos(userid, gvPhotos.getAdapter().getCount() - 1, GHUtils.historyPaginationLimit);
                        } else {
                            BrasaRio.getInstance().getUserPhotos(userid, gvPhotos.getAdapter().getCount(), GHUtils.historyPaginationLimit);
                        }
                    }
                }
            }
        });
        return gvPhotos;
    }

    /**
     * Goes backwards because addAtFront inserts every photo at the same slot: for [a, b], b goes
     * in first and a then lands before it, so the grid shows a, b. New photos get photoid 0 until
     * PhotosUploaded supplies their ids, and nothing happens before the view exists.
     */
    public void addPhotos(ArrayList<String> newPhotos) {
        if (gvPhotos != null) {
            for (int i = newPhotos.size() - 1; i >= 0; i--) {
                ((PhotosArrayAdapter) gvPhotos.getAdapter()).addAtFront(0, newPhotos.get(i), USER_PHOTOS_BUCKET, 0, 0);
            }
            ((PhotosArrayAdapter) gvPhotos.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Re-arms paging, so the first scroll callback after a resume can ask for the next page.
     */
    public void onResume() {
        loadHistory = true;
        super.onResume();
    }

    /**
     * Only successful pages for this fragment's user are used. The fields are read from parallel
     * lists by the same index, so each list must be at least as long as newPhotos. Photos are
     * appended after those already shown.
     */
    public void onEventMainThread(NewPhotosEvent e) {
        if (e.isSuccess() && userid == e.getUserid()) {
            ArrayList<Integer> photoids = e.getPhotoids();
            ArrayList<String> newPhotos = e.getNewPhotos();
            ArrayList<String> buckets = e.getBuckets();
            ArrayList<Integer> likeCounts = e.getLikeCounts();
            ArrayList<Integer> commentCounts = e.getCommentCounts();
            for (int i = 0; i < newPhotos.size(); i++) {
                ((PhotosArrayAdapter) gvPhotos.getAdapter()).add(photoids.get(i),
                        newPhotos.get(i), buckets.get(i), likeCounts.get(i), commentCounts.get(i));
            }
            // An empty page ends the paging; re-arming on it would ask again at once, forever.
            if (newPhotos.size() > 0)
                loadHistory = true;
            ((PhotosArrayAdapter) gvPhotos.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Unregisters the fragment itself; the adapter is unregistered separately in onDestroyView.
     */
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unregisters the adapter built in onCreateView, so a discarded view's adapter stops editing
     * its list; the fragment stays registered.
     */
    public void onDestroyView() {
        EventBus.getDefault().unregister(gvPhotos.getAdapter());
        super.onDestroyView();
    }

    /**
     * Saves every photo except the add tile as a comma string; onCreateView reads them back under
     * the same "photos" key.
     */
    public void onSaveInstanceState(final Bundle outState) {
        if (gvPhotos != null && gvPhotos.getAdapter() != null) {
            outState.putStringArrayList("photos",
                    ((PhotosArrayAdapter) gvPhotos.getAdapter()).getPhotosStringArrayList());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Owns the photo list behind the grid and changes it in response to EventBus events as well as
     * calls from the fragment.
     */
    class PhotosArrayAdapter extends ArrayAdapter<Photo> {
        private ArrayList<Photo> photos;

        public PhotosArrayAdapter(Context context, ArrayList<Photo> photos) {
            // The same list is handed to ArrayAdapter and kept here, so direct edits to photos
            // show up after notifyDataSetChanged.
            super(context, R.layout.profile_photos_tab, photos);
            this.photos = photos;
            EventBus.getDefault().register(this);
        }

        /**
         * Counts from the shared list, including the add tile on the user's own profile.
         */
        public int getCount() {
            return photos.size();
        }

        /**
         * On the user's own profile the photo goes to index 1, behind the add tile; otherwise it
         * goes to index 0. Index 1 assumes the add tile is already present.
         */
        public void addAtFront(int photoid, String imageHash, String bucket, int likeCount, int commentCount) {
            if (userid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                photos.add(1, new Photo(photoid, imageHash, bucket, likeCount, commentCount));
            } else {
                photos.add(0, new Photo(photoid, imageHash, bucket, likeCount, commentCount));
            }
        }

        /**
         * Inserts at index 0 on any profile; used only for the add tile.
         */
        public void addAtLocationZero(int photoid, String imageHash, String bucket, int likeCount, int commentCount) {
            photos.add(0, new Photo(photoid, imageHash, bucket, likeCount, commentCount));
        }

        public void add(int photoid, String imageHash, String bucket, int likeCount, int commentCount) {
            photos.add(new Photo(photoid, imageHash, bucket, likeCount, commentCount));
        }

        /**
         * Starts at index 1 on the user's own profile so the add tile is not saved; each entry is
         * encoded by Photo.toString.
         */
        public ArrayList<String> getPhotosStringArrayList() {
            ArrayList<String> ret = new ArrayList<>();
            int i = 0;
            if (userid == BrasaRio.getInstance().getCurrentUser().getUserId())
                i = 1;
            for (; i < photos.size(); i++) {
                ret.add(photos.get(i).toString());
            }
            return ret;
        }

        /**
         * Appends decoded photos to whatever is already in the list and does not clear it.
         */
        public void setPhotosFromStringEncodedArrayList(ArrayList<String> stringEncodedPhotos) {
            for (int i = 0; i < stringEncodedPhotos.size(); i++) {
                photos.add(new Photo(stringEncodedPhotos.get(i)));
            }
        }

        /**
         * Reuses convertView as a SquareImageView; when there is no current user, the reused or
         * new view is returned without being filled.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SquareImageView view;
            if (convertView == null) {
                view = new SquareImageView(getActivity());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                view = (SquareImageView) convertView;
            }
            if (BrasaRio.getInstance().getCurrentUser() != null) {
                // The add tile clears any tag and pending load left on a recycled photo view.
                if (position == 0 && userid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                    view.setTag(null);
                    // Stops any photo load still pending for this recycled view, which would
                    // otherwise replace the add icon when it finishes.
                    ImageLoader.getInstance().cancelDisplayTask(view);
                    view.setImageResource(R.drawable.add_photos_selector);
                    view.setBackgroundResource(R.drawable.add_photos_background_selector);
                    view.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View clickedView) {
                            // The popup offers the camera and gallery items from
                            // upload_image_options, anchored to the tapped tile.
                            final PopupMenu imageOptionsPopup = new PopupMenu(getActivity(), clickedView);
                            MenuInflater imageOptionsMenuInflater = imageOptionsPopup.getMenuInflater();
                            imageOptionsMenuInflater.inflate(R.menu.upload_image_options,
                                    imageOptionsPopup.getMenu());
                            imageOptionsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.upload_using_camear: {
                                            try {
                                                // For example, at 1000 ms for user 42 the name is
                                                // brasario_1000_42.jpg; a new name is made on every
                                                // tap.
                                                Intent intent = new Intent(
                                                        "android.media.action.IMAGE_CAPTURE");
                                                // The file name is brasario_<millis>_<userid>.jpg,
                                                // for example brasario_1000_42.jpg for user 42.
                                                imageCapture = "brasario_"
                                                        + String.valueOf(System
                                                        .currentTimeMillis()) + "_"
                                                        + BrasaRio.getInstance().getCurrentUser().getUserId() + ".jpg";
                                                // EXTRA_OUTPUT asks the camera app to write the full
                                                // image to this Uri; if getPhotoUri throws
                                                // IOException, the name is cleared and a toast is
                                                // shown.
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, GHUtils
                                                        .getInstance().getPhotoUri(imageCapture));

                                                // Started from the activity, so the result reaches
                                                // the activity's onActivityResult under the request
                                                // code defined in MyProfileView.
                                                getActivity().startActivityForResult(intent, MyProfileView.PHOTOS_TAB_CAMERA_IMAGE_RESULT);
                                            } catch (ActivityNotFoundException e) {
                                                // With no camera app, only the stack trace is
                                                // printed and imageCapture keeps the new name.
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                imageCapture = null;
                                                Toast.makeText(getActivity(), "Could not open the camera.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        break;
                                        case R.id.upload_using_gallery: {
                                            try {
                                                Intent i = new Intent(getActivity(),
                                                        GHGallery.class);
                                                // The gallery pick goes to GHGallery, with its
                                                // result also delivered to the activity under
                                                // MyProfileView's request code.
                                                getActivity().startActivityForResult(i, MyProfileView.PHOTOS_TAB_GALLERY_IMAGE_RESULT);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    }
                                    // Returning false reports the menu click as not consumed,
                                    // after the activity has already been started.
                                    return false;
                                }
                            });
                            imageOptionsPopup.show();
                        }
                    });
                } else {
                    // The tag holds the photo's id, and clearing the drawable stops a recycled
                    // view from showing its previous photo while the new one loads.
                    view.setTag(photos.get(position).photoid);
                    view.setImageDrawable(null);
                    String localPath;
                    // The bucket decides the local cache folder: user_photos goes to
                    // /brasaRio/photos/, and anything else goes to /brasaRio/originalpic/.
                    if(photos.get(position).bucket.equalsIgnoreCase(USER_PHOTOS_BUCKET))
                        localPath = "/brasaRio/photos/";
                    else
                        localPath = "/brasaRio/originalpic/";
                    // GHUtils.getImage builds the image location from the hash, the cache folder
                    // and the bucket; ImageLoader handles loading, caching and recycling.
                    ImageLoader.getInstance().displayImage(GHUtils.getInstance().getImage(photos.get(position).imageHash, localPath, photos.get(position).bucket), view, options);
                    final int pos = position;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            // The arrays sent to ImageGallery skip the add tile, so they start at
                            // index 1 on the user's own profile.
                            int begin = 0;
                            if (userid == BrasaRio.getInstance().getCurrentUser().getUserId())
                                begin = 1;
                            ArrayList<Integer> photoids = new ArrayList<Integer>();
                            ArrayList<String> imageNames = new ArrayList<String>();
                            ArrayList<String> imagesInfo = new ArrayList<String>();
                            ArrayList<String> imageLocation = new ArrayList<String>();
                            ArrayList<String> imageBucket = new ArrayList<>();
                            ArrayList<Integer> likeCount = new ArrayList<>();
                            ArrayList<Integer> likeStatus = new ArrayList<>();
                            ArrayList<Integer> commentCount = new ArrayList<>();
                            // Fills parallel arrays indexed alike. Like status becomes null when
                            // unknown, 1 when liked and 0 when not. The location entry is the
                            // photos folder for every bucket.
                            for (int i = begin; i < photos.size(); i++) {
                                photoids.add(photos.get(i).photoid);
                                imageNames.add(photos.get(i).imageHash);
                                imagesInfo.add("");
                                imageLocation.add("/brasaRio/photos/");
                                imageBucket.add(photos.get(i).bucket);
                                likeCount.add(photos.get(i).likecount);
                                commentCount.add(photos.get(i).commentCount);
                                if (photos.get(i).liked == null) {
                                    likeStatus.add(null);
                                } else if (photos.get(i).liked) {
                                    likeStatus.add(1);
                                } else {
                                    likeStatus.add(0);
                                }
                            }
                            Intent i = new Intent(getActivity(), ImageGallery.class);
                            i.putExtra("images", imageNames);
                            i.putExtra("photoids-array", photoids);
                            i.putExtra("image-name-array", imageNames);
                            i.putExtra("image-info-array", imagesInfo);
                            i.putExtra("image-location-array", imageLocation);
                            i.putExtra("image-bucket-array", imageBucket);
                            i.putExtra("allow-like-and-comment", true);
                            i.putExtra("like-count-array", likeCount);
                            i.putExtra("like-status-array", likeStatus);
                            i.putExtra("comment-count-array", commentCount);
                            i.putExtra("user-id-photo-owner", userid);
                            // The index shifts by one on the user's own profile because the arrays
                            // skip the add tile: tapping position 3 opens item 2.
                            if (userid == BrasaRio.getInstance().getCurrentUser().getUserId())
                                i.putExtra("current-item-index", pos - 1);
                            else
                                i.putExtra("current-item-index", pos);
                            startActivity(i);
                        }
                    });
                }
            }
            return view;
        }

        /**
         * Acts only on the current user's own profile. It matches by photoid when the event
         * carries one, and by image hash when the id is 0, as for photos added before an upload
         * reports their ids. Only the first match is removed.
         */
        public void onEventMainThread(PhotoDeletedEvent e) {
            if (userid == BrasaRio.getInstance().getCurrentUser().getUserId()) {
                if (e.getPhotoid() != 0) {
                    for (int i = 0; i < photos.size(); i++) {
                        if (e.getPhotoid() == photos.get(i).photoid) {
                            photos.remove(i);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                } else if (e.getImageHash() != null) {
                    for (int i = 0; i < photos.size(); i++) {
                        if (e.getImageHash().equals(photos.get(i).imageHash)) {
                            photos.remove(i);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Updates the liked flag of the first photo with this id, and its like count too when the
         * event carries one; a null count keeps the old value.
         */
        public void onEventMainThread(PhotoLikeStatus e) {
            if (e.isSuccess()) {
                for (int i = 0; i < photos.size(); i++) {
                    if (e.getPhotoid() == photos.get(i).photoid) {
                        photos.get(i).liked = e.isLiked();
                        if (e.getLikeCount() != null)
                            photos.get(i).likecount = e.getLikeCount();
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        /**
         * Updates the first matching photo's comment count without a redraw; the new count reaches
         * ImageGallery on the next tap.
         */
        public void onEventMainThread(CommentCountChanged e) {
            for (int i = 0; i < photos.size(); i++) {
                if (e.getPhotoid() == photos.get(i).photoid) {
                    photos.get(i).commentCount = e.getCommentCount();
                    break;
                }
            }
        }

        /**
         * Gives server ids to locally added photos by matching each uploaded image name to a
         * photo's hash, pairing names and ids by index. Only the first matching photo is updated,
         * and unmatched names are ignored.
         */
        public void onEventMainThread(PhotosUploaded e) {
            if (e.isSuccess()) {
                ArrayList<Integer> newPhotoids = e.getPhotoIds();
                ArrayList<String> newImageNames = e.getImageNames();
                for (int i = 0; i < newImageNames.size(); i++) {
                    for (int j = 0; j < photos.size(); j++) {
                        if (newImageNames.get(i).equals(photos.get(j).imageHash)) {
                            photos.get(j).photoid = newPhotoids.get(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * One grid entry; events change its fields in place after it is created.
     */
    class Photo {
        int photoid;
        String imageHash;
        String bucket;
        int likecount;
        int commentCount;
        /**
         * Null means the like status is not known; toString and the string constructor keep that
         * state by leaving out the sixth field.
         */
        Boolean liked;

        public Photo(int photoid, String imageHash, String bucket, int likecount, int commentCount) {
            super();
            this.photoid = photoid;
            this.imageHash = imageHash;
            this.bucket = bucket;
            this.likecount = likecount;
            this.commentCount = commentCount;
            liked = null;
        }

        /**
         * A photo with id 7, hash abc, bucket user_photos, 3 likes, 1 comment and liked set gives
         * "7,abc,user_photos,3,1,true"; an unknown like status leaves off ",true".
         */
        public String toString() {
            String ret;
            if (liked != null) {
                ret = photoid + "," + imageHash + "," + bucket + "," + likecount + "," + commentCount + ","
                        + liked;
            } else {
                ret = photoid + "," + imageHash + "," + bucket + "," + likecount + "," + commentCount;
            }
            return ret;
        }

        /**
         * Reverses toString by splitting on commas. A sixth field sets liked, which
         * Boolean.valueOf makes true only for "true" in any letter case; with five fields, liked
         * stays null.
         */
        public Photo(String photoSring) {
            String[] arr = photoSring.split(",");
            photoid = Integer.parseInt(arr[0]);
            imageHash = arr[1];
            bucket = arr[2];
            likecount = Integer.parseInt(arr[3]);
            commentCount = Integer.parseInt(arr[4]);
            if (arr.length == 6) {
                liked = Boolean.valueOf(arr[5]);
            } else {
                liked = null;
            }
        }
    }
}
