/*
 * Lets the user review photos before upload: rotate or crop the focused one, add more from a
 * gallery screen, and remove any. The grid's adapter keeps Photo entries where position 0 is
 * always the add button (its imageUri holds a drawable id as text) and positions 1 and up hold
 * file paths. previewBitmap, focusedImage and focusedImageIndex describe the photo in the large
 * crop view, and every change of focus first calls saveFocusedImage so an in-memory rotation is
 * written back to its file. Rotation and crop both rewrite the photo's file in place, and gallery
 * picks are first copied into new files. Finishing uploads all paths and returns their bare file
 * names to the caller, while pressing back deletes the listed files from disk.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import eu.janmuller.android.simplecropimage.CropImage;
import eu.janmuller.android.simplecropimage.CropImageView;
import eu.janmuller.android.simplecropimage.RotateBitmap;
import eu.janmuller.android.simplecropimage.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotosPreview extends Activity {
    /**
     * Request code for the crop screen; gallery picks use GALLERY_PICK_RESULT (0).
     */
    public static final int CROP = 1;
    private static String TAG = "PhotosPreview";
    private static final int GALLERY_PICK_RESULT = 0;
    /**
     * Pixel bound used by getBitmap to choose a downsampling factor for the preview.
     */
    private int imageMaxSize = 1200;

    private CropImageView preview;
    /**
     * The bitmap shown in the preview; after rotation it is the only copy holding the new
     * orientation until saveFocusedImage writes it out.
     */
    private Bitmap previewBitmap;
    private GridView selectedImageList;
    private String focusedImage;//TODO replace
    /**
     * Adapter position of the focused photo; position 0 is the add button, so a valid focus is 1
     * or more.
     */
    private int focusedImageIndex;
    private Animation rotate90;
    private Context context;

    //TODO caching the thumbnails

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.profile_photo_preview);
        preview = (CropImageView) findViewById(R.id.preview_image);
        selectedImageList = (GridView) findViewById(R.id.preview_selcted_images);
        // The add button is inserted right after the empty adapter is set, so it stays at position
        // 0; getFileNames and getImageNames skip index 0 for that reason.
        selectedImageList.setAdapter(new PhotosArrayAdapter(PhotosPreview.this, new ArrayList<Photo>()));
        ((PhotosArrayAdapter) selectedImageList.getAdapter()).add(String.valueOf(R.drawable.btn_add));
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Each extra is a file path; the loop leaves the last one focused in the preview.
            ArrayList<String> uris = extras.getStringArrayList("image");
            for (String uri : uris) {
                ((PhotosArrayAdapter) selectedImageList.getAdapter()).add(uri);
                previewBitmap = getBitmap(uri);
                preview.setImageBitmapResetBase(previewBitmap, true);
                focusedImage = uri;
                // The entry was just appended, so its position is count - 1.
                focusedImageIndex = ((PhotosArrayAdapter) selectedImageList.getAdapter()).getCount() - 1;
            }
        }
        ((PhotosArrayAdapter) selectedImageList.getAdapter()).notifyDataSetChanged();
        rotate90 = AnimationUtils.loadAnimation(PhotosPreview.this, R.anim.rotate_90);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_photo_preview_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preview_action_finish: {
                // Pending rotation is written to the file first, so the upload reads the rotated
                // pixels.
                saveFocusedImage();
                BrasaRio.getInstance().addUserPhotos
                        (((PhotosArrayAdapter) selectedImageList.getAdapter()).getFileNames(), PhotosPreview.this);

                Intent intent = new Intent();
                // The caller gets bare file names (text after the last '/'), while the upload
                // above gets full paths.
                intent.putStringArrayListExtra
                        ("images", ((PhotosArrayAdapter) selectedImageList.getAdapter()).getImageNames());
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }

            case R.id.preview_action_crop: {
                // Crop reads the file from disk, so an unsaved rotation must be written before it
                // starts.
                saveFocusedImage();
                doCrop(focusedImage);
                return true;
            }

            case R.id.preview_action_rotate: {
                preview.startAnimation(rotate90);

                // Only the in-memory bitmap is rotated here; the file stays unchanged until
                // saveFocusedImage sees a nonzero rotationStatus.
                previewBitmap = Util.rotateImage(previewBitmap, 90);
                RotateBitmap rotateBitmap = new RotateBitmap(previewBitmap);
                preview.setImageRotateBitmapResetBase(rotateBitmap, true);

                ((PhotosArrayAdapter) selectedImageList.getAdapter()).get(focusedImageIndex).rotatrRight();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }


    /**
     * Matches by path only, through Photo.equals.
     */
    private boolean imageRepated(String imageUri) {
        return ((PhotosArrayAdapter) selectedImageList.getAdapter()).contains(imageUri);
    }

    public void doCrop(String imagePath) {
        int outputXY = (int) getResources().getDimension(R.dimen.max_image_dimen);

        Intent intent = new Intent(context, CropImage.class);
        // The input path and the save path are the same, so a completed crop overwrites the
        // focused photo's file.
        intent.putExtra("image-path", imagePath);
        intent.putExtra("outputMaxXY", outputXY);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("save-image-path", imagePath);
        startActivityForResult(intent, CROP);
    }

    private Uri getImageUri(String imgPath) {
        Uri imageUri = Uri.fromFile(new File(imgPath));
        return imageUri;
    }

    /**
     * Reads the EXIF orientation, decodes only the bounds, picks a power-of-two sample size,
     * decodes the downsampled image, then rotates it upright; returns null if the file cannot be
     * opened or read.
     */
    private Bitmap getBitmap(String imgPath) {
        Uri uri = getImageUri(imgPath);
        try {
            int orientation = 0;
            ExifInterface exif = new ExifInterface(imgPath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
            // stream is used up, so it is reopened for the real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int scale = 1;
            // Example: 4000x3000 with a limit of 1200 gives halves 2000 and 1500; one doubling
            // makes scale 2 (1000 and 750 fit), and the doubling below makes it 4, so the image
            // decodes at 1000x750.
            if (o.outHeight > imageMaxSize || o.outWidth > imageMaxSize) {
                int halfHeight = o.outHeight / 2;
                int halfWidth = o.outWidth / 2;

                // Power-of-two sample size that brings both sides down to about imageMaxSize or less.
                while ((halfHeight / scale) > imageMaxSize || (halfWidth / scale) > imageMaxSize) {
                    scale *= 2;
                }

                // The loop measured the halved sides, so this doubling applies the halving to the
                // full size.
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();

            o2.inSampleSize = scale;
            in = getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            // Turns the decoded pixels to match the EXIF orientation so the preview appears
            // upright; other orientation values are left unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    b = Util.rotateImage(b, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    b = Util.rotateImage(b, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    b = Util.rotateImage(b, 270);
                default:
                    break;
            }
            return b;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file " + imgPath + " not found");
        } catch (IOException e) {
            Log.e(TAG, "file " + imgPath + " not found");
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case CROP:
                    previewBitmap = getBitmap(focusedImage);
                    preview.setImageBitmapResetBase(previewBitmap, true);
                    MemoryCacheUtils.removeFromCache("file:///" + focusedImage, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache("file:///" + focusedImage, ImageLoader.getInstance().getDiskCache());
                    break;

                case GALLERY_PICK_RESULT:
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("data");
                    long stamp = 0;
                    for (int j = 0; j < uris.size(); j++) {
                        try {
                            File src = GHUtils.getInstance().getFileFromMediaUri(getContentResolver(), uris.get(j), this);
                            // Keeps stamps strictly increasing, so file names stay unique within
                            // one batch: two picks at the same millisecond 1000 get 1000 and 1001.
                            stamp = Math.max(System.currentTimeMillis(), stamp + 1);
                            File dest = new File(GHUtils.getInstance().getPhotoUri("brasario_" + String.valueOf(stamp)
                                    + "_" + BrasaRio.getInstance().getCurrentUser().getUserId() + ".jpg").getPath());
                            // The picked file is copied, so later rotation, crop or deletion only
                            // touches the copy.
                            GHUtils.getInstance().copyFile(dest, src);
                            ((PhotosArrayAdapter) selectedImageList.getAdapter()).add(dest.getAbsolutePath());

                            // Only the last successfully copied photo is loaded into the preview
                            // and focused.
                            if (j == uris.size() - 1) {
                                focusedImage = dest.getPath();
                                previewBitmap = getBitmap(dest.getPath());
                                preview.setImageBitmapResetBase(previewBitmap, true);
                                focusedImageIndex = ((PhotosArrayAdapter) selectedImageList.getAdapter()).getCount() - 1;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy skips that photo; the others still get added.
                            Toast.makeText(context, "A photo could not be added", Toast.LENGTH_SHORT).show();
                        }
                    }

                    ((PhotosArrayAdapter) selectedImageList.getAdapter()).notifyDataSetChanged();
                    break;
            }

    }

    /**
     * Writes the rotated preview bitmap over the focused file as JPEG at quality 90, and only when
     * rotationStatus is nonzero; four quarter turns bring the count back to 0, so nothing is
     * written. The status is reset only after a stream opens.
     */
    private void saveFocusedImage() {
        if (((PhotosArrayAdapter) selectedImageList.getAdapter()).get(focusedImageIndex).rotationStatus != 0) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(getImageUri(focusedImage));
                if (outputStream != null) {
                    previewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    ((PhotosArrayAdapter) selectedImageList.getAdapter()).get(focusedImageIndex).rotationStatus = 0;
                }
            } catch (IOException ex) {
                Log.e(TAG, "Cannot open file: " + focusedImage, ex);
            } finally {
                // Closes the stream on every path, including when openOutputStream failed and it
                // is still null.
                Util.closeSilently(outputStream);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // getFileNames skips the add button, so only photo files are deleted here.
        ArrayList<String> fileNames = ((PhotosArrayAdapter) selectedImageList.getAdapter()).getFileNames();

        for (int i = 0; i < fileNames.size(); i++) {
            File f = new File(fileNames.get(i));
            f.delete();
        }
    }

    /**
     * Keeps its own reference to the list given to super; its add(String) appends to that list
     * directly, so callers call notifyDataSetChanged afterwards.
     */
    class PhotosArrayAdapter extends ArrayAdapter<Photo> {
        private ArrayList<Photo> photos;
        DisplayImageOptions options;
        LayoutInflater mInflater;

        public PhotosArrayAdapter(Context context, ArrayList<Photo> photos) {
            super(context, R.layout.profile_photos_tab, photos);
            this.photos = photos;
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY).build();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        public void add(String imageUri) {
            Photo photo = new Photo(imageUri);
            photos.add(photo);
        }

        public Photo get(int i) {
            return photos.get(i);
        }

        public boolean contains(String imageUri) {
            // A temporary Photo is built so the lookup uses Photo.equals, which compares paths.
            return photos.contains(new Photo(imageUri));
        }

        public ArrayList<String> getFileNames() {
            ArrayList<String> names = new ArrayList<String>();
            // Starts at 1 to leave out the add button entry.
            for (int i = 1; i < photos.size(); i++) {
                names.add(photos.get(i).imageUri);
            }
            return names;
        }

        public ArrayList<String> getImageNames() {
            ArrayList<String> names = new ArrayList<String>();

            for (int i = 1; i < photos.size(); i++) {
                // lastIndexOf gives -1 for a path without '/', so the whole string is kept.
                names.add(photos.get(i).imageUri.substring(photos.get(i).imageUri.lastIndexOf('/') + 1));
            }
            return names;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            final ViewHolder viewHolder;

            // A fresh row gets its child views cached in a ViewHolder tag; recycled rows reuse it.
            if (null == convertView) {
                rowView = mInflater.inflate(R.layout.preview_image_thumbnail, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.remove = (ImageView) rowView.findViewById(R.id.preview_image_remove);
                viewHolder.thumbnail = (SquareImageView) rowView.findViewById(R.id.preview_image_thumbnail);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Captured for the click listeners, which run later.
            final int imagePosition = position;

            if (position == 0) {//add button: no remove cross
                // For the add button entry the stored text is a drawable resource id.
                viewHolder.thumbnail.setImageResource(Integer.parseInt(photos.get(position).imageUri));
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        saveFocusedImage();

                        Intent intent = new Intent(PhotosPreview.this, GHGallery.class);
                        startActivityForResult(intent, GALLERY_PICK_RESULT);
                    }
                });
                viewHolder.remove.setVisibility(View.GONE);
                // A recycled row may still carry a photo row's remove listener, so it is cleared
                // along with hiding the cross.
                viewHolder.remove.setOnClickListener(null);
            } else {
                ImageLoader.getInstance().displayImage
                        ("file:///" + photos.get(position).imageUri, viewHolder.thumbnail, options);
                viewHolder.remove.setVisibility(View.VISIBLE);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Saves the current photo's rotation before focus moves to another photo.
                        saveFocusedImage();
                        previewBitmap = getBitmap(photos.get(imagePosition).imageUri);
                        preview.setImageBitmapResetBase(previewBitmap, true);
                        focusedImage = photos.get(imagePosition).imageUri;
                        focusedImageIndex = imagePosition;
                    }
                });

                viewHolder.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Photo p = photos.get(imagePosition);
                        // The list entry is removed before its file is deleted, and the grid is
                        // told right away.
                        photos.remove(imagePosition);
                        notifyDataSetChanged();

                        File f = new File(p.imageUri);

                        f.delete();

                        // Size 1 leaves only the add button, so the screen closes.
                        if (photos.size() == 1) //means just add button is left
                        {
                            finish();
                        } else {
                            // Focus moves back one place when it sat on or after the removed
                            // entry, but never onto the add button. With [add, A, B, C] focused on
                            // C (3), removing B leaves C at 2. If B itself was focused, focus moves to A (1).
                            if (focusedImageIndex > imagePosition) {
                                focusedImageIndex--;
                            } else if (focusedImageIndex == imagePosition) {
                                focusedImageIndex = Math.max(focusedImageIndex - 1, 1);
                                // The focus moved to another photo, so the preview is reloaded
                                // from that photo's file.
                                previewBitmap = getBitmap(photos.get(focusedImageIndex).imageUri);
                                preview.setImageBitmapResetBase(previewBitmap, true);
                                focusedImage = photos.get(focusedImageIndex).imageUri;
                            }
                        }
                    }
                });
            }
            return rowView;
        }

        class ViewHolder {
            public SquareImageView thumbnail;
            public ImageView remove;
        }
    }

    private class Photo {
        /**
         * Clockwise quarter turns not yet written to the file, kept from 0 to 3.
         */
        int rotationStatus;
        String imageUri;

        public Photo(String uri) {
            this.imageUri = uri;
            this.rotationStatus = 0;
        }

        @Override
        public boolean equals(Object arg) {
            // Two Photos are equal only when their paths match; rotationStatus is ignored.
            if (arg instanceof Photo && this.imageUri.equals(((Photo) arg).imageUri)) {
                return true;
            } else {
                return false;
            }
        }

        public void rotatrRight() {
            // Wraps around after four turns: 3 becomes 0.
            rotationStatus = (rotationStatus + 1) % 4;
        }
    }
}
