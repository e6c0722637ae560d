/*
 * Shows a non-cancelable, full-panel dialog whose content is the loader_dialog layout. The layout
 * is inflated once in onCreate and handed back by every onCreateView, so onDestroyView must detach
 * it from its old parent before the next rebuild. A key listener on the dialog consumes the search
 * key and lets all other keys pass.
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

import com.brasario.main.R;
import com.brasario.main.utils.Log;

/**
 * @class LoaderDialog
 * 
 * @desc Dialog fragment used to show the loading dialog, whenever we query our
 *       backend for certain data.
 */
public class LoaderDialog extends DialogFragment {

	/**
	 * Inflated once per fragment instance and reused for each view rebuild rather than inflated
	 * again.
	 */
	View containerView;
	static String tag = "LoaderDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Panel;
		setStyle(style, theme);
		setCancelable(false);
		containerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.loader_dialog, null);
	}  
  
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		Log.i(tag, " onCreateView");
    	Dialog dialog = getDialog();
    	if (dialog != null) {
	    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	    		@Override
	    		public boolean onKey(DialogInterface dialog, int keyCode,
	    				KeyEvent event) {
	    			Log.i(tag, "onkey:  "+keyCode);
		    		// Returning true consumes only KEYCODE_SEARCH; back cannot dismiss the dialog
		    		// either, because setCancelable(false) was called in onCreate.
		    		return keyCode == KeyEvent.KEYCODE_SEARCH;
	    		}
			});
    	}
        return containerView;
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup parentViewGroup = (ViewGroup) containerView.getParent();
		if (parentViewGroup != null) {
			parentViewGroup.removeView(containerView);
		}
	}
}
