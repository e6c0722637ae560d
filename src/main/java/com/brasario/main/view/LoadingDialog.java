/*
 * Shows a non-cancelable panel dialog with a progress layout and a message line. The caller sets
 * the text with setProgressMessage before showing, and onCreateView copies it into the TextView,
 * so text set after the view is built only appears at the next rebuild. The layout is inflated
 * once in onCreate and reused, so onDestroyView detaches it from its parent. The dialog's key
 * listener consumes the search key.
 */
package com.brasario.main.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasario.main.R;
import com.brasario.main.utils.Log;

/**
 * @class LoadingDialog
 * 
 * @desc Dialog used to show progress together with a message.
 */
public class LoadingDialog extends DialogFragment {

	View containerView;
	static String tag = "LoadingDialog";
	TextView progress_message;
	/**
	 * Starts empty, so onCreateView never sets null text when no message was supplied.
	 */
	String progressMessage = "";

	public String getProgressMessage() {
		return progressMessage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Panel);
		setCancelable(false);
		containerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.progress_dialog, null);
		// Looked up only once; it stays valid because containerView is reused rather than
		// re-inflated.
		progress_message = ((TextView) containerView
				.findViewById(R.id.progress_message));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(tag, " onCreateView");
		// Applied on each view build, so it picks up the latest value from setProgressMessage.
		progress_message.setText(progressMessage);
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					Log.i(tag, "onkey:  " + keyCode);
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});
		}
		return containerView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching here lets the same containerView be returned again; adding a view that still
		// has a parent throws IllegalStateException.
		ViewGroup parentViewGroup = (ViewGroup) containerView.getParent();
		if (parentViewGroup != null) {
			parentViewGroup.removeView(containerView);
		}
	}

	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}
}
