/*
 * Lets the user enter a new e-mail address. The save icon runs validate, which rejects blank text
 * and then anything not matching Patterns.EMAIL_ADDRESS, and calls save only when both checks
 * pass. save shows a LoadingDialog and hands the address to changeEmailId, which returns nothing
 * here; onEventMainThread dismisses the dialog and maps the result to a message. Failed checks
 * turn the text red, and the next edit turns it black again.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.EmailIdChanged;

import de.greenrobot.event.EventBus;

import java.util.regex.Pattern;

/**
 * Checks a new e-mail address locally, sends it via BrasaRio, and shows the outcome when an
 * EmailIdChanged event arrives.
 */
public class ChangeEmailIdFragment extends Fragment {

	View containerView;
	ImageView ivBack;
	ImageView ivSave;
	EditText etNewEmailId;
	TextView tvError;
	LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy; without it the EmailIdChanged result would
		// never reach onEventMainThread.
		EventBus.getDefault().register(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		containerView = inflater.inflate(R.layout.change_email_id, container,
				false);
		ivBack = (ImageView) containerView.findViewById(R.id.tabicon);
		ivSave = (ImageView) containerView.findViewById(R.id.topicon1);
		etNewEmailId = (EditText) containerView.findViewById(R.id.new_email_id);
		tvError = (TextView) containerView.findViewById(R.id.error);
		// One LoadingDialog per created view, reused by every save and dismissed in
		// onEventMainThread.
		loadingDialog = new LoadingDialog();
		addActionListeners();
		return containerView;
	}

	private void addActionListeners() {

		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				getActivity().onBackPressed();

			}
		});

		ivSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (validate()) {

					save();

				}

			}
		});

		etNewEmailId.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

				// Clears the red colour set by a failed validate as soon as the user edits the
				// text.
				etNewEmailId.setTextColor(getResources().getColor(
						R.color.black));

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

	}

	private boolean validate() {
		boolean validData = false;

		// Hidden first so that a passing check also clears an earlier error.
		tvError.setVisibility(View.GONE);

		if (etNewEmailId.getText() == null
				|| etNewEmailId.getText().toString().length() == 0) {

			tvError.setText(R.string.blank_email_error);
			tvError.setVisibility(View.VISIBLE);
			etNewEmailId.setTextColor(getResources().getColor(R.color.red));
		} else {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;

			if (!emailPattern.matcher(etNewEmailId.getText().toString())
					.matches()) {
				tvError.setText(R.string.invalid_email);
				tvError.setVisibility(View.VISIBLE);
				etNewEmailId.setTextColor(getResources().getColor(R.color.red));
			} else {

				validData = true;
			}
		}

		return validData;
	}

	private void save() {

		loadingDialog.setProgressMessage(getResources().getString(
				R.string.updating_password));
		// Any dialog already tagged loadingDialog is removed first so repeated saves do not stack
		// dialogs; adding to the back stack lets Back close it.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		Fragment prev = getChildFragmentManager().findFragmentByTag(
				"loadingDialog");
		if (prev != null)
			ft.remove(prev);

		ft.addToBackStack(null);
		loadingDialog.show(ft, "loadingDialog");

		String newEmailId = etNewEmailId.getText().toString();

		// No result comes back from this call; success or failure arrives only as an
		// EmailIdChanged event.
		BrasaRio.getInstance().changeEmailId(newEmailId);

	}

	public void onEventMainThread(EmailIdChanged e) {
		// getDialog is null when the dialog was never shown or is already gone.
		if (loadingDialog.getDialog() != null) {
			loadingDialog.getDialog().dismiss();
		}
		AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(
				getActivity()).setCancelable(true).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});

		// Server messages are matched against exact texts ignoring case; any other text, or a null
		// or empty message, shows technicaldifficulty.
		if (e.isSuccess()) {
			resultDialogBuilder.setMessage(R.string.email_id_changed_successfully);
		} else if (e.getMessage() != null && !e.getMessage().equals("")) {
			if (e.getMessage().equalsIgnoreCase("Please provide correct email.")) {
				resultDialogBuilder.setMessage(R.string.invalid_email);
			} else if (e.getMessage().equalsIgnoreCase("Parameters exceeds in length.")){
				resultDialogBuilder.setMessage(R.string.email_id_too_long);
			} else {
				resultDialogBuilder.setMessage(R.string.technicaldifficulty);
			}

		} else {
			resultDialogBuilder.setMessage(R.string.technicaldifficulty);
		}

		AlertDialog result = resultDialogBuilder.create();
		result.show();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
