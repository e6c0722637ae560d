/*
 * Dialog fragment that lets the user take a photo with the camera or pick an image from the
 * gallery. Both choices start an activity for result on the host activity, with request code 1 for
 * the camera and 3 for the gallery, so the result goes to the host's onActivityResult and not to
 * this fragment. The camera path creates a file URI named from the current time and stores it in
 * GHUtils.mImageCaptureUri, and also on UploadProfilePic when that is the host. The content view
 * is built once in onCreate and returned from onCreateView. The dialog dismisses itself after
 * either launch.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

import java.io.IOException;

public class SelectImageDialog extends SherlockDialogFragment{

	static String tag = "SelectImagelDialog";
	View containerView;
	ImageView take_pic,from_gallery;
	/**
	 * The host's onActivityResult must match these request codes.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_FILE = 3;
	static String profile_image_path="";
	static String profile_image_name = "brasario_profile_thumb";
	private Uri mImageCaptureUri;
	String strImageName;
	Activity activity;
	
	public void setStrImageName(String imageName){
		this.strImageName = imageName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dialog has no frame and a translucent, title-less theme.
		setStyle(SherlockDialogFragment.STYLE_NO_FRAME,
				android.R.style.Theme_Translucent_NoTitleBar);
		// Saved so the click handlers start intents from the host activity, which then receives
		// the results.
		activity = getActivity();
		setCancelable(true);
		// Inflated here with no parent and reused by onCreateView, so onDestroyView has to detach
		// it.
		containerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.select_image_dialog, null);

		take_pic = (ImageView) containerView.findViewById(R.id.camera);
		from_gallery = (ImageView) containerView.findViewById(R.id.gallery);
		take_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The current milliseconds in the file name give each capture a new name.
				mImageCaptureUri = Uri.fromFile(GHUtils.getInstance().getOriginalFile("brasario_"+String.valueOf(System.currentTimeMillis())+".jpg"));
				// UploadProfilePic gets this URI directly. Other hosts get a temp file named by
				// strImageName, so setStrImageName must be called first. On IOException the camera
				// is not started.
				if(activity instanceof UploadProfilePic){
					((UploadProfilePic)activity).setmImageCaptureUri(mImageCaptureUri);
					intent.putExtra( MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				}else{
					try {
						intent.putExtra(MediaStore.EXTRA_OUTPUT,GHUtils.getInstance().getTempFileUri(strImageName));
					} catch (IOException e2) {
						e2.printStackTrace();
						return;
					}
				}
				// The timestamped URI is stored in the static GHUtils field even when the intent's
				// output is the temp-file URI.
				GHUtils.mImageCaptureUri = mImageCaptureUri;
				try {
					intent.putExtra("return-data", true);
					// If no camera app exists, the exception is printed and the dialog is still
					// dismissed.
					activity.startActivityForResult(intent, PICK_FROM_CAMERA);
					} 
				catch (ActivityNotFoundException e)
					{
					e.printStackTrace();
					}
				dismiss();
			}
		});

		from_gallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chooser lists every app that can return an image; the result arrives with
				// code PICK_FROM_FILE.
				activity.startActivityForResult(Intent.createChooser(intent,
						"Complete action using"), PICK_FROM_FILE);
				dismiss();
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.i(tag, " onCreateView");
		Dialog dialog = getDialog();
		// The key listener is attached only when a dialog exists.
		if (dialog != null) {
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.i(tag,"onkey:  "+keyCode);
					// Consume the search key
					if (keyCode == KeyEvent.KEYCODE_SEARCH)
						return true;
					// Other keys pass through, so back still cancels the dialog because it is
					// cancelable.
					return false;
				}
			});
		}
		return containerView;
	}

	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view can have only one parent, so the reused containerView is removed here; adding it
        // again while still attached would throw.
        ViewGroup parentViewGroup = (ViewGroup) containerView.getParent();
        	if (parentViewGroup != null) {
        		parentViewGroup.removeView(containerView);
            }
    }

}
