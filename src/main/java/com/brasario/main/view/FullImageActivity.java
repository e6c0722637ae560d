/*
 * Shows a profile picture full screen for the imageHash extra. A locally stored file is shown
 * directly. Otherwise the thumbnail URI is loaded through the image loader, with memory and disk
 * caching, while a progress bar is visible. The activity finishes when there are no extras, no URI
 * or the load fails.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class FullImageActivity extends Activity {
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	ImageView image;
	ProgressBar loader;
	Bitmap imagePic;
	private static final String TAG = FullImageActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "OnCreate");

		// Must come before setContentView, which the window requires for feature requests.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.full_image);
		Intent intent = getIntent();

		image = (ImageView) findViewById(R.id.full_image_view);
		loader = (ProgressBar) findViewById(R.id.refresh_progress);
		if (intent.getExtras() == null) {
			finish();
		} else {
			String imageHash = intent.getExtras().getString("imageHash");
			intent.getExtras().getBoolean("isMe", false);

			// Prefer the locally stored picture, otherwise fetch the remote one
			String uri = GHUtils.getInstance().getImagePathForProfilePicLocal(
					imageHash);
			// A local file is shown at once without the progress bar.
			if (uri != null) {
				image.setImageURI(Uri.fromFile(new File(uri)));
			} else {
				uri = BrasaRio.getInstance().getImageUriForThumbnail(imageHash);
				loader.setVisibility(View.VISIBLE);
				if (uri != null) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true).cacheOnDisc(true)
							.bitmapConfig(Bitmap.Config.ARGB_8888).build();
					imageLoader.displayImage(uri, image, options,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									// A failed load closes the screen rather than leaving it
									// empty.
									loader.setVisibility(View.INVISIBLE);
									FullImageActivity.this.finish();

								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {

									if (view instanceof ImageView) {
										ImageView image = (ImageView) view;
										image.setImageBitmap(loadedImage);
										image.setVisibility(View.VISIBLE);
										loader.setVisibility(View.INVISIBLE);
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									// A cancelled load only hides the spinner and keeps the
									// activity open.
									loader.setVisibility(View.INVISIBLE);
								}
							});
				} else {
					// With no URI there is nothing to load, so the screen closes.
					loader.setVisibility(View.INVISIBLE);
					finish();
				}
			}
		}
	}
}
