/*
 * Application subclass that sets up crash reporting, periodic location updates, the analytics
 * tracker's context and the shared image loader when the process starts. onCreate stores the
 * instance in the context field, then runs init; initInBackground runs the same init on an
 * AsyncTask worker and reads that field, so it needs onCreate to have run first.
 */
package com.brasario.main;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.utils.Log;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry only the listed fields and are posted to formUri; in TOAST mode the
 * crash_toast_text string is shown while the report is sent.
 */
@ReportsCrashes(formKey = "", // will not be used
formUri = "https://reports.example/android/error.php", customReportContent = {
		ReportField.DEVICE_ID, ReportField.PHONE_MODEL,
		ReportField.INSTALLATION_ID, ReportField.ANDROID_VERSION,
		ReportField.APP_VERSION_CODE, ReportField.STACK_TRACE,
		ReportField.LOGCAT, ReportField.USER_CRASH_DATE, ReportField.PRODUCT,
		ReportField.CUSTOM_DATA, ReportField.REPORT_ID }, resToastText = R.string.crash_toast_text, mode = ReportingInteractionMode.TOAST)
public class MyApplication extends Application {

	public static final String TAG = "MyApplication";

	// Flag to modifiy application mode.
	public static final boolean APP_MODE = true;
	int frequency = 15;
	int maxAge = 120;

	Application context;

	@Override
	public void onCreate() {
		Log.v(TAG, "OnCreate");

		// Initialising the class here, on the main thread, binds AsyncTask's internal handler to
		// the main looper before any worker thread touches it; a missing class is ignored.
		try {
			// load AsyncTask on the main thread
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {

		}

		context = this;
		super.onCreate();

		init(this);

	}

	// ACRA is initialised first so that failures in the later setup steps are reported.
	public void init(Application context) {
		// some basic initialisation
		ACRA.init(context);
		// Both time values are 21,600,000 ms: 60*60*6*1000 = 21,600,000, the same as the literal
		// before it.
		LocationLibrary
				.initialiseLibrary(
						getBaseContext(),
						21600000L,
						60 * 60 * 6 * 1000, /*
											 * 6 hours update interval, 6 hour
											 * throwaway
											 */true, "com.brasario.main");

		EasyTracker.getInstance().setContext(context);

		// A 1000 px radius turns images of ordinary size into circles or ovals; RGB_565 uses 2
		// bytes per pixel instead of 4 and has no alpha.
		DisplayImageOptions options = new DisplayImageOptions.Builder()

		.cacheInMemory(true).cacheOnDisk(true)

		.displayer(new RoundedBitmapDisplayer(1000))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		// Up to 5 threads load images at once, and the weak-reference memory cache lets the
		// garbage collector reclaim cached bitmaps.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(options)

		.memoryCache(new WeakMemoryCache())

		.threadPoolSize(5)

		.build();
		ImageLoader.getInstance().init(config);

		Log.v(TAG, "Done");
	}

	public void initInBackground() {
		Log.v(TAG, "loadHistoryInbackground");
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... param) {

				init(context);

				return null;
			}

			@Override
			protected void onPostExecute(Void arg) {

			}

		}; // end of AsyncTask

		// doInBackground ignores the three null arguments.
		task.execute(new Void[] { null, null, null });
	}

}
