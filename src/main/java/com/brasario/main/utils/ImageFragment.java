/*
 * Shows one image with an optional caption in a fragment. onCreateView reads the image name,
 * location, bucket and caption from the fragment's arguments under the four key constants, passes
 * the string GHUtils.getImage builds from the first three to the Universal Image Loader for a
 * TouchImageView, and writes the caption into a TextView when the layout has one.
 */
package com.brasario.main.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasario.main.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageFragment extends Fragment {
	
	   /**
	    * Keys callers must put in the argument bundle before the fragment creates its view.
	    */
	   public static final String IMAGE_NAME = "image-name";
	   public static final String LOCAL_LOCATION = "local-location";
	   public static final String BUCKET = "bucket";
	   public static final String IMAGE_INFO = "image-info";

	   /** le view */
	   View imagePage;

	   /** Bundle of arguments */
	   Bundle bundle;
	   
	   public ImageFragment() {}

	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		   
	      // With no container there is nothing to attach to, so no view is built.
	      if (container == null) {
	         return null;
	      }

	      imagePage = inflater.inflate(R.layout.image_gallery_page, container, false);     
	      
	      TouchImageView ivImage = (TouchImageView)imagePage.findViewById(R.id.gallery_image);
	      
	      TextView imageInfo = (TextView)imagePage.findViewById(R.id.image_info);
	      
	      // Images are cached in memory and on disk, decoded as RGB_565 at two bytes per pixel,
	      // and scaled down to the target view size.
	      DisplayImageOptions options = new DisplayImageOptions.Builder()
	      		.cacheInMemory(true)
	      		.cacheOnDisk(true)
	      		.bitmapConfig(Bitmap.Config.RGB_565)
	      		.imageScaleType(ImageScaleType.EXACTLY)
	      		.build();
	      
	      // Arguments must be set before this runs; a missing bundle makes the next lines throw.
	      bundle = getArguments();
	      
	      String imageName = bundle.getString(IMAGE_NAME);
	      String location = bundle.getString(LOCAL_LOCATION);
	      String bucket = bundle.getString(BUCKET);
	      String sImageInfo = bundle.getString(IMAGE_INFO);
	      
	      ImageLoader.getInstance().displayImage(GHUtils.getInstance().getImage(imageName, location, bucket), ivImage, options);
	      
	      // The caption view is optional in the layout; without it the caption is skipped.
	      if(imageInfo != null) {
	    	  imageInfo.setText(sImageInfo);
	      }
	      
	      return imagePage;
	   }
}
