/*
 * Shows one settings sub-screen chosen by the "mCase" argument: either a feedback form or a titled
 * web page for the FAQ, terms, privacy or safety content. onCreateView inflates both the feedback
 * and web layouts, stores their child views in fields, creates the loading dialog and reads the
 * arguments. addDetailsToView then wires the chosen screen and returns it. On the feedback screen
 * the send icon calls sendFeedback, which posts the text through BrasaRio and wraps the request
 * with showLoadingDialog and hideLoadingDialog.
 */
package com.brasario.main.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.SettingsPreferences;

import org.json.JSONObject;

public class SettingsConfigView extends Fragment {
	View faqContainer;
	View feedbackContainer;
	ImageView feedback_btn;
	LoadingDialog loadingDialog;
	EditText feedback;
	WebView faqView;
	LinearLayout faqLayout;
	ImageView faqActionBarHome;
	TextView faqTitle;
	/**
	 * Arguments supplied when the fragment is created; addDetailsToView reads their "mCase" key,
	 * so they must be set before the view is built.
	 */
	Bundle args;

	@Override

	public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Both layouts are inflated up front without attaching them to the container, so every
		// branch below can use the cached fields; only the one chosen in addDetailsToView is
		// returned.
		feedbackContainer = LayoutInflater.from(getActivity()).inflate(R.layout.feedback, containerView, false);
		faqContainer = LayoutInflater.from(getActivity()).inflate(R.layout.faq, containerView, false);
		faqLayout = (LinearLayout) faqContainer.findViewById(R.id.faqLayout);
		faqView = (WebView) faqContainer.findViewById(R.id.faq);
		faqTitle = (TextView) faqLayout.findViewById(R.id.title);
		faqActionBarHome = (ImageView) faqLayout.findViewById(R.id.tabicon);
		// The action bar is hidden because the web layout carries its own title text and home
		// icon.
		getActivity().getActionBar().hide();
		loadingDialog = new LoadingDialog();
		// Stored before addDetailsToView runs, since that method reads the case from this field.
		args = this.getArguments();
		return addDetailsToView();
	}

	private View addDetailsToView() {

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		new SettingsPreferences(getActivity());
		// Matched ignoring case, so "FAQ" and "faq" select the same screen; a missing or unknown
		// value matches no branch and the method returns null.
		String mCase = args.getString("mCase");
		View view = null;
		if ("feedback".equalsIgnoreCase(mCase)) {
			feedback = (EditText) feedbackContainer.findViewById(R.id.feedback);
			feedback_btn = (ImageView) feedbackContainer.findViewById(R.id.topicon1);
			// Focuses the text field at once so the user can start typing; SOFT_INPUT_ADJUST_PAN
			// above pans the window instead of resizing it when the keyboard opens.
			feedback.requestFocus();
			feedback_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendFeedback();
				}
			});
			view = feedbackContainer;
		} else if ("faq".equalsIgnoreCase(mCase)) {
			// Each web case repeats the same setup: set the title, make the home icon act as Back,
			// enable JavaScript and load a page. Only the title and the address differ. FAQ and
			// safety load bundled asset files, while terms and privacy load remote pages.
			faqTitle.setText(R.string.faq);
			faqActionBarHome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			WebSettings webSettings = faqView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			faqView.loadUrl("file:///android_asset/Faq.html");
			view = faqLayout;
		} else if ("tos".equalsIgnoreCase(mCase)) {
			faqTitle.setText(R.string.tos);
			faqActionBarHome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			WebSettings webSettings = faqView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			faqView.loadUrl("https://www.samplechat.example/terms.html");
			view = faqLayout;
		} else if ("privacy".equalsIgnoreCase(mCase)) {
			faqTitle.setText(R.string.privacy_policy);
			faqActionBarHome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			WebSettings webSettings = faqView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			faqView.loadUrl("https://www.samplechat.example/privacy.html");
			view = faqLayout;
		} else if ("safety".equalsIgnoreCase(mCase)) {
			faqTitle.setText(R.string.safety);
			faqActionBarHome.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			WebSettings webSettings = faqView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			faqView.loadUrl("file:///android_asset/Safety.html");
			view = faqLayout;
		}
		return view;
	}

	protected void deleteAccount() {

	}

	protected void logOut() {

	}

	protected void activateAccount() {

	}

	protected void resetPassword() {

		loadingDialog.setProgressMessage("Sending..");

	}

	/**
	 * Reached only from the feedback screen, where the feedback field was looked up. The progress
	 * message is set before the dialog is shown. For example, an empty field shows "Feedback is
	 * Empty" and sends nothing, while "hi" shows the dialog and sends "hi".
	 */
	protected void sendFeedback() {
		loadingDialog.setProgressMessage("Sending...");
		Editable feedbackVal = feedback.getEditableText();

		if ((feedbackVal.toString()).length() > 0) {
			showLoadingDialog();
			BrasaRio.getInstance().SendFeedback(feedbackVal.toString(), new BrasaRio.OnResponseCallback() {


				@Override
				public void done(JSONObject object, BrasaRioException e) {
					// The dialog is hidden first, so it closes on every outcome, including when
					// the fragment has already been detached.
					hideLoadingDialog();
					// The response can arrive after the fragment leaves its activity; this return
					// keeps the toasts below from running without a context.
					if (getActivity() == null) {
						return;
					}
					if (e != null) {
						Toast.makeText(getActivity(), "Feedback could not be sent. Please try again.", Toast.LENGTH_SHORT).show();
						return;
					}
					// The field is cleared only on success, so after a failure the user keeps the
					// text and can retry.
					feedback.getEditableText().clear();
					Toast toast = Toast.makeText(getActivity(), "Your Feedback is Appreciated. Thanks!", Toast.LENGTH_SHORT);
					toast.show();

				}
			});
		} else {
			Toast toast = Toast.makeText(getActivity(), "Feedback is Empty", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void showLoadingDialog() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Any earlier dialog under the same tag is removed in the same transaction, so at most one
		// copy is shown; the back-stack entry lets Back dismiss it.
		Fragment prev = getChildFragmentManager().findFragmentByTag("loadingDialog");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);
		// Create and show the dialog.

		loadingDialog.show(ft, "loadingDialog");
	}

	public void hideLoadingDialog() {
		// getDialog stays null until the dialog has been shown, so calling this before
		// showLoadingDialog does nothing.
		if (loadingDialog.getDialog() != null)
			loadingDialog.getDialog().dismiss();
	}

}
