// Stand-in for eu.janmuller.android.simplecropimage.CropImageView of simple-crop-image, which no
// registry serves. A plain ImageView: no crop highlight, no zoom.
package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

	public CropImageView(Context context) {
		super(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows bitmap; resetSupp (reset the zoom) has nothing to reset here. */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageBitmap(bitmap);
	}

	/** Shows the bitmap of bitmap; resetSupp (reset the zoom) has nothing to reset here. */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		setImageBitmap(bitmap.getBitmap());
	}
}
