// Stand-in for eu.janmuller.android.simplecropimage.CropImage of simple-crop-image, which no
// registry serves.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The crop screen without its user: it crops the image at IMAGE_PATH to the largest centred
 * rectangle of ASPECT_X:ASPECT_Y (the whole image when either is 0 or missing), scales it down,
 * when SCALE is set, so that its longer side is at most OUTPUT_MAX_XY, and writes it as JPEG to
 * SAVE_IMAGE_PATH (IMAGE_PATH when missing). It then finishes with RESULT_OK and an intent whose
 * data is the saved file, or with RESULT_CANCELED when the image cannot be read or written.
 */
public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SAVE_IMAGE_PATH = "save-image-path";
	public static final String OUTPUT_MAX_XY = "outputMaxXY";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String imagePath = extras != null ? extras.getString(IMAGE_PATH) : null;
		String savePath = extras != null ? extras.getString(SAVE_IMAGE_PATH, imagePath) : null;
		Bitmap source = imagePath != null ? BitmapFactory.decodeFile(imagePath) : null;
		if (source == null || savePath == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int aspectX = extras.getInt(ASPECT_X, 0);
		int aspectY = extras.getInt(ASPECT_Y, 0);
		int width = source.getWidth();
		int height = source.getHeight();
		int cropWidth = width;
		int cropHeight = height;
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				cropWidth = Math.max(1, height * aspectX / aspectY);
			} else {
				cropHeight = Math.max(1, width * aspectY / aspectX);
			}
		}
		Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
				cropHeight);

		int maxXY = extras.getInt(OUTPUT_MAX_XY, 0);
		if (extras.getBoolean(SCALE, false) && maxXY > 0 && Math.max(cropWidth, cropHeight) > maxXY) {
			float factor = (float) maxXY / Math.max(cropWidth, cropHeight);
			cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropWidth * factor)),
					Math.max(1, Math.round(cropHeight * factor)), true);
		}

		File out = new File(savePath);
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(out);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		} finally {
			Util.closeSilently(stream);
		}

		Intent result = new Intent(Uri.fromFile(out).toString());
		result.setData(Uri.fromFile(out));
		result.putExtra(IMAGE_PATH, savePath);
		setResult(RESULT_OK, result);
		finish();
	}
}
