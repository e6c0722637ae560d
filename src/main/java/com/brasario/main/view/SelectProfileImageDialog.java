/*
 * Dialog that lets the user take a photo or pick one from the gallery, for either the profile
 * picture or the cover photo. uploadOption has to be set through setUplaodOption before the user
 * taps, or restored from saved state, because both click handlers switch on it. Requests are
 * started from the hosting MainActivity, so results arrive there: codes 1 and 2 for the camera, 3
 * and 4 for the gallery. The content view is inflated once in onCreate and returned from
 * onCreateView.
 */
package com.brasario.main.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brasario.main.BrasaRio;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

import java.io.IOException;

public class SelectProfileImageDialog extends DialogFragment {
	static String tag = "SelectProfileImagelDialog";
	ImageView take_pic;
	ImageView from_gallery;
	View containerView;
	/**
	 * Cast in onCreate, which requires the host activity to be a MainActivity.
	 */
	MainActivity activity;
	static String profile_image_path = "";
	static String profile_image_name = "brasario_profile_thumb";
	private MyProfileView.upload_options uploadOption;
	private Uri mImageCaptureUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the option after recreation, since setUplaodOption is not called again then.
		if(savedInstanceState!=null){
			uploadOption = (MyProfileView.upload_options) savedInstanceState.getSerializable("uploadOption");
		}
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
		activity = (MainActivity) getActivity();
		setCancelable(true);
		containerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.select_image_dialog, null);
		take_pic = (ImageView) containerView.findViewById(R.id.camera);
		from_gallery = (ImageView) containerView.findViewById(R.id.gallery);
		

		
		take_pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int CODE = 1;
				// Picks the camera request code: 2 for the cover photo and 1 otherwise.
				switch (uploadOption) {
				case upload_profile_pic:
					CODE = 1;
					break;
				case upload_cover_photo:
					CODE = 2;
					break;
				default:
					CODE = 1;
					break;
				}
				
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// The file name combines the current time in milliseconds and the user id, so
					// each capture gets a new file. If creation fails, the dialog closes without
					// starting the camera.
					mImageCaptureUri = GHUtils.getInstance().getTempFileUri("brasario_"+String.valueOf(System.currentTimeMillis())+"_"+BrasaRio.getInstance().getCurrentUser().getUserId()+".jpg");
				} catch (IOException e1) {
					e1.printStackTrace();
					dismiss();
					return;
				}
				// The same URI is also kept in the static GHUtils field.
				GHUtils.mImageCaptureUri = mImageCaptureUri;
				i.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

				try {
					i.putExtra("return-data", true);
					// An ActivityNotFoundException is only printed, and the dialog is dismissed
					// either way.
					activity.startActivityForResult(i, CODE);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
				dismiss();
			}
		});

		from_gallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int CODE = 3;
				// Picks the gallery request code: 4 for the cover photo and 3 otherwise.
				switch (uploadOption) {
				case upload_profile_pic:
					CODE = 3;
					break;
				case upload_cover_photo:
					CODE = 4;
					break;
				default:
					CODE = 3;
					break;
				}
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				activity.startActivityForResult(Intent.createChooser(intent,"Complete action using"),CODE);
				dismiss();
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(tag, " onCreateView");

		// Consumes key events with code 84 so they do nothing while the dialog is open, and passes
		// all other keys on.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.i(tag, "onkey:  " + keyCode);
					if (keyCode == 84) {
						return true;
					}
					return false;
				}
			});

		}
		return containerView;
	}

	public void onDestroyView() {
		super.onDestroyView();
		// The same containerView instance is reused, so it must be detached from its old parent
		// before onCreateView can hand it out again.
		ViewGroup p = (ViewGroup) containerView.getParent();
		if (p != null) {
			p.removeView(containerView);
		}

	}
	public void setUplaodOption(MyProfileView.upload_options option) {
		this.uploadOption = option;
	}
	/**
	 * Saves the option so onCreate can restore it after recreation.
	 */
	@Override
    public void onSaveInstanceState(Bundle out) {
        // Save the dialogs state
		out.putSerializable("uploadOption", uploadOption);
        // Call super last
        super.onSaveInstanceState(out);
    }

}
