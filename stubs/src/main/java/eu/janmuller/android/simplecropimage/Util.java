// Stand-in for eu.janmuller.android.simplecropimage.Util of simple-crop-image, which no registry
// serves.
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.Closeable;
import java.io.IOException;

public class Util {

	private Util() {
	}

	/** A new bitmap of src turned clockwise by degree. */
	public static Bitmap rotateImage(Bitmap src, float degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
