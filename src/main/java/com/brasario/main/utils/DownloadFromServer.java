/*
 * Downloads a remote resource on a background thread into a temporary file and then moves it to
 * the target path, drawing percentage progress on a ProgressBar inside the view with the given id.
 * When the task ends it posts a DownloadFromServerResult on the default EventBus. The task is
 * registered on that bus from construction until onPostExecute, so meanwhile onEvent can swap in a
 * new context of the same class and answer with a ContextChangedAck carrying the last progress.
 * The context field is read both by doInBackground and by the UI-thread callbacks.
 */
package com.brasario.main.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.brasario.main.R;
import com.brasario.main.event.ContextChangedAck;
import com.brasario.main.event.ContextChangedEvent;
import com.brasario.main.event.DownloadFromServerResult;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadFromServer extends AsyncTask<Void, Integer, Integer> {

	/**
	 * The path of the file on the server and local machine.
	 */
	private String sourceUri, targetUri;
	
	/**
	 * Holds the ID of the view element to display progress.
	 */
	private int targetViewId;
	
	/**
	 * Holds any integer entity (list item position, etc) associated with the download.
	 */
	private int itemId;
	
	/**
	 * Holds the ID of the request made to the server.
	 */
	private int requestId;
	
	/**
	 * Holds the last known progress of the download.
	 */
	int progress = 0;

	/**
	 * Registering here, before execution, lets onEvent receive context changes for the whole life
	 * of the download.
	 */
	public DownloadFromServer(String sourceUri, String targetUri, int targetViewId, int itemId, int requestId, Context context) {
		super();
		
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
		this.targetViewId = targetViewId;
		this.itemId = itemId;
		this.requestId = requestId;
		this.context = context;
		
    	EventBus.getDefault().register(this);
	}

	@Override
	protected Integer doInBackground(Void... params) {

		// Result stays 0 when the network check fails, becomes 2 before the attempt and 1 on a
		// caught exception; a null source stream leaves it at 2.
		int result = 0;

		if(GHUtils.getInstance().activeNetworkAvailable(context)) {
			result = 2;

			String targetTempUri = null;

			try {

				// For "/sdcard/app/pic.jpg" this gives "pic.jpg"; with no slash, lastIndexOf
				// returns -1 and the whole string is kept.
				String fName = targetUri.substring(targetUri.lastIndexOf("/") + 1);
				
				targetTempUri = GHUtils.getInstance().getTempFileUri(fName).getPath();

				ImageDownloader downloader = new BaseImageDownloader(context);
				InputStream sourceStream = downloader.getStream(sourceUri, null);
				
				if(sourceStream != null) {
					try {
						OutputStream targetStream = new FileOutputStream(targetTempUri); 
						
						try {
							// Returning true lets the copy continue; with 512 of 2048 bytes
							// copied, progress is 25. The value is kept in the field so onEvent
							// can report it.
							IoUtils.copyStream(sourceStream, targetStream, new IoUtils.CopyListener() {

								@Override
								public boolean onBytesCopied(int current, int total) {
									progress = Integer.valueOf((int) (current / (double) total * 100));
									publishProgress(progress);
									
									return true;
								}
							});
							
							File tempFile = new File(targetTempUri);
							File targetFile = new File(targetUri);
							// The rename is tried first; the byte copy below runs only when it
							// returns false.
							if(!tempFile.renameTo(targetFile)) {
								// Rename can fail, e.g. across volumes; copy the bytes instead.
								InputStream tempStream = new FileInputStream(tempFile);
								try {
									OutputStream fileStream = new FileOutputStream(targetFile);
									try {
										IoUtils.copyStream(tempStream, fileStream, null);
									}
									finally {
										fileStream.close();
									}
								}
								finally {
									tempStream.close();
								}
							}
						}
						finally {
							targetStream.close();
						}
					}
					finally {
						sourceStream.close();
					}
				}
				
			}catch (IOException e) {
				e.printStackTrace();
				result = 1;
			} catch (SecurityException e) {
				e.printStackTrace();
				result = 1;
			} catch (NullPointerException e) {
				e.printStackTrace();
				result = 1;
			} finally {
				// Runs on every outcome; after a successful rename the temporary path no longer
				// exists, so nothing is deleted.
				if(targetTempUri != null) {
					File f = new File(targetTempUri);
					if(f.exists()) {
						f.delete();
					}
				}
			}
		}
		
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		// Progress is drawn only when the context is an Activity; the bar is looked up inside the
		// view with targetViewId and made visible on the first update.
		if(context instanceof Activity) {
			
			View targetView = ((Activity) context).findViewById(targetViewId);
			if(targetView != null) {
				ProgressBar pb = (ProgressBar) targetView.findViewById(R.id.progress_bar);
				if(pb != null) {
					
					if(pb.getVisibility() != View.VISIBLE) {
						pb.setVisibility(View.VISIBLE);
					}
					pb.setProgress(values[0]);

				}
			}
			

		}
	}

	@Override
	protected void onPostExecute(Integer result) {

		// 0: No network connection, 1: IO Error, 2: Download Success
		
		EventBus.getDefault().post(new DownloadFromServerResult(result, targetUri, targetViewId, itemId, requestId, context));
		
    	// Unregistering after posting the result ends context tracking for this task.
    	EventBus.getDefault().unregister(this);
	}

	
	/**
	 * Replaced by onEvent, so progress and the result go to the newest matching context.
	 */
	private Context context;
	
	
    /**
     * Only a context of exactly the same class is accepted, e.g. a new instance of the same
     * Activity class; any other class is ignored and no acknowledgement is posted.
     */
    public void onEvent(ContextChangedEvent event) { 
    	//switch to the new instance of the same context class
    	if(context.getClass().toString().equals(event.getNewContext().getClass().toString())) {
    		context = event.getNewContext();
        	EventBus.getDefault().post(new ContextChangedAck(sourceUri, targetUri, targetViewId, itemId, requestId, progress));
    	}
    }
}
