/*
 * Runs a change-password screen: the user types the current password and the new one twice, the
 * entries are checked on the device, and valid entries go to BrasaRio.getInstance().changePassword
 * while a loading dialog shows. The result comes back asynchronously as a PasswordChanged event.
 * The fragment listens for it on the default EventBus from onCreate until onDestroy. On that event
 * it closes the loading dialog and shows an alert with the result. Red text or red hints mark the
 * field that failed a check, and typing in a field turns its text black again.
 */
package com.brasario.main.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.PasswordChanged;

import de.greenrobot.event.EventBus;

public class ChangePasswordFragment extends Fragment{
	
	ImageView ivBack,ivSave,iconCurrentPassword,iconNewPassword,iconRetypeNewPassword;
	EditText etCurrentPassword,etNewPassword,etRetypeNewPassword;
	TextView tvForgotPassword,tvError;
	View containerView;
	LoadingDialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy keeps the subscription alive for the
		// whole life of the fragment, not only while its view exists.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The last argument is false because the fragment manager attaches the returned view to
		// the container itself; attaching it here as well would add it twice.
		containerView=inflater.inflate(R.layout.change_password, container,false);
		ivBack=(ImageView)containerView.findViewById(R.id.tabicon);
		ivSave=(ImageView)containerView.findViewById(R.id.topicon1);
		etCurrentPassword=(EditText)containerView.findViewById(R.id.current_password);
		etNewPassword=(EditText)containerView.findViewById(R.id.new_password);
		etRetypeNewPassword=(EditText)containerView.findViewById(R.id.retype_new_password);
		iconCurrentPassword=(ImageView)containerView.findViewById(R.id.icon_current_password);
		iconNewPassword=(ImageView)containerView.findViewById(R.id.icon_new_password);
		iconRetypeNewPassword=(ImageView)containerView.findViewById(R.id.icon_retype_new_password);
		tvForgotPassword=(TextView)containerView.findViewById(R.id.forgot_password);
		tvError=(TextView)containerView.findViewById(R.id.error);
		// One dialog instance per view: save shows it and onEventMainThread dismisses it, so both
		// must use this same field.
		loadingDialog=new LoadingDialog();
		addActionListeners();
		return containerView;
	}
	
	private void addActionListeners() {
		// getActivity() is only non-null while the fragment is attached, which holds whenever its
		// view can receive a click.
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		ivSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// save runs only after validate returns true, so the request never starts with a
				// field that failed a check.
				if(validate()){
					save();
				}
			}
		});
		
		etCurrentPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v1, boolean hasFocus) {
				if(hasFocus){
					iconCurrentPassword.setImageResource(R.drawable.password_blue);
				}
				else{
					iconCurrentPassword.setImageResource(R.drawable.password_grey);
				}
			}
		});
		
		etNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v1, boolean hasFocus) {
				if(hasFocus){
					iconNewPassword.setImageResource(R.drawable.password_blue);
				}
				else{
					iconNewPassword.setImageResource(R.drawable.password_grey);
				}
			}
		});
		
		etRetypeNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v2, boolean hasFocus) {
				if(hasFocus){
					iconRetypeNewPassword.setImageResource(R.drawable.password_blue);
				}
				else{
					iconRetypeNewPassword.setImageResource(R.drawable.password_grey);
				}
			}
		});
		
		// validate may have turned this text red; any edit turns it black again so the error
		// colour does not stay after the user starts correcting the field.
		etCurrentPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etCurrentPassword.setTextColor(getResources().getColor(R.color.black));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		etNewPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etNewPassword.setTextColor(getResources().getColor(R.color.black));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		etRetypeNewPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etRetypeNewPassword.setTextColor(getResources().getColor(R.color.black));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		tvForgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i =new Intent();
				i.setClass(getActivity(), ForgotPasswordActivity.class);
				startActivity(i);
			}
		});
		
	}

	/**
	 * Checks the fields in a fixed order (current, new, retype) and stops at the first one that
	 * fails. Each failure shows one message and marks only that field. Example: current "abc123",
	 * new "secret1", retype "secret2" all pass the six-character minimum, so the check falls
	 * through to the comparison, which shows passwords_do_not_match and turns new and retype red.
	 * The current password is only checked for length here.
	 */
	private boolean validate() {
		// Hiding the error first means a run that passes leaves no message from an earlier
		// attempt.
		tvError.setVisibility(View.GONE);
		// An empty field shows blank_password_error and turns its hint red, because the hint is
		// the only text visible in an empty field.
		if(etCurrentPassword.getText()!=null && etCurrentPassword.getText().toString().length()!=0){
			if(etCurrentPassword.getText().toString().length()<6){
				tvError.setText(R.string.password_length);
				tvError.setVisibility(View.VISIBLE);
				etCurrentPassword.setTextColor(getResources().getColor(R.color.red));
			}
			else{
				if(etNewPassword.getText()!=null && etNewPassword.getText().toString().length()!=0){
					if(etNewPassword.getText().toString().length()<6){
						tvError.setText(R.string.password_length);
						tvError.setVisibility(View.VISIBLE);
						etNewPassword.setTextColor(getResources().getColor(R.color.red));
					}
					else{
						if(etRetypeNewPassword.getText()!=null && etRetypeNewPassword.getText().toString().length()!=0){
							if(etRetypeNewPassword.getText().toString().length()<6){
								tvError.setText(R.string.password_length);
								tvError.setVisibility(View.VISIBLE);
								etRetypeNewPassword.setTextColor(getResources().getColor(R.color.red));
							}
							else{
								if(etRetypeNewPassword.getText().toString().equals(etNewPassword.getText().toString())){
									return true;
								}
								else{
									tvError.setText(R.string.passwords_do_not_match);
									tvError.setVisibility(View.VISIBLE);
									// Sets current back to black, since a mismatch concerns only
									// the two new-password fields.
									etCurrentPassword.setTextColor(getResources().getColor(R.color.black));
									etNewPassword.setTextColor(getResources().getColor(R.color.red));
									etRetypeNewPassword.setTextColor(getResources().getColor(R.color.red));
								}
							}
						}
						else{
							tvError.setText(R.string.blank_password_error);
							tvError.setVisibility(View.VISIBLE);
							etRetypeNewPassword.setHintTextColor(getResources().getColor(R.color.red));
						}
					}
				}else{
					tvError.setText(R.string.blank_password_error);
					tvError.setVisibility(View.VISIBLE);
					etNewPassword.setHintTextColor(getResources().getColor(R.color.red));
				}
			}
		}
		else{
			tvError.setText(R.string.blank_password_error);
			tvError.setVisibility(View.VISIBLE);
			etCurrentPassword.setHintTextColor(getResources().getColor(R.color.red));
		}
		return false;
	}

	private void save() {
		loadingDialog.setProgressMessage(getResources().getString(R.string.updating_password));
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// If a dialog with the same tag is still present, for example after a quick second tap on
		// save, removing it first stops two loading dialogs from stacking.
		Fragment prev = getChildFragmentManager().findFragmentByTag("loadingDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// With the dialog on the back stack, pressing back closes the dialog first instead of
		// leaving the screen.
		ft.addToBackStack(null);
		loadingDialog.show(ft, "loadingDialog");
		String currentPassword=etCurrentPassword.getText().toString();
		String newPassword=etNewPassword.getText().toString();
		// The call does not return the outcome; the screen waits for the PasswordChanged event.
		BrasaRio.getInstance().changePassword(currentPassword,newPassword);
	}
	
	/**
	 * The MainThread suffix makes EventBus deliver this handler on the UI thread, which the dialog
	 * calls below require.
	 */
	public void onEventMainThread(PasswordChanged e) {
		// getDialog() is null when the loading dialog was never shown or has already gone, so it
		// is dismissed only when present.
		if(loadingDialog.getDialog()!=null){
			loadingDialog.getDialog().dismiss();
		}
		AlertDialog.Builder resultDialogBuilder=new AlertDialog.Builder(getActivity())
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The outcome is chosen in this order: success; otherwise the server message compared
		// without regard to case; otherwise, for a null, empty or unrecognised message, the
		// generic technicaldifficulty text.
		if(e.isIsuccess()){
			resultDialogBuilder.setMessage(R.string.password_changed_successfully);
		}
		else if(e.getMessage()!=null && !e.getMessage().equals("")){
			// map known server error messages to localized texts
			if(e.getMessage().equalsIgnoreCase("Current password does not match")){
				resultDialogBuilder.setMessage(R.string.incorrect_password);
			}
			else if(e.getMessage().equalsIgnoreCase("Parameters exceeds in length.")){
				resultDialogBuilder.setMessage(R.string.email_id_too_long);
			}
			else{
				resultDialogBuilder.setMessage(R.string.technicaldifficulty);
			}
		}
		else{
			resultDialogBuilder.setMessage(R.string.technicaldifficulty);
		}
		
		AlertDialog result=resultDialogBuilder.create();
		result.show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so no further events reach this destroyed
		// fragment.
		EventBus.getDefault().unregister(this);
	}

}
