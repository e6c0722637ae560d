// Stand-in for eu.janmuller.android.simplecropimage.RotateBitmap of simple-crop-image, which no
// registry serves. Only the unrotated form is used.
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;

public class RotateBitmap {

	private Bitmap mBitmap;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
