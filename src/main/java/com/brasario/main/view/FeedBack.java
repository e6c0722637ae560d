/*
 * Shows a list of feedback options, lets the user tick any number of them, and submits the ticked
 * option ids. onCreate registers with the EventBus before onCreateView requests the options from
 * BrasaRio, so the FeedBackOptionList answer always finds the adapter ready. Each answer replaces
 * the shown options and hides the spinning loader. The "selected" list is shared by the click
 * handler, the adapter and sendFeedBack. Option equality uses the text, so a ticked option stays
 * ticked across reloads. Sending turns off the rate-the-app prompt, cancels its alarm and shows a
 * thank-you dialog that goes back.
 */
package com.brasario.main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.event.FeedBackOptionList;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.SettingsPreferences;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class FeedBack extends BaseContainerFragment {
	/**
	 * Ticked options in tap order; matched by option text through FeedBackOptions.equals, not by
	 * id.
	 */
	ArrayList<FeedBackOptions> selected = new ArrayList<FeedBackOptions>();
	Bundle bundle;
	View feedbackContainer;
	Context context;
	ListView feedbacklist;
	ProgressBar loader;
	/**
	 * Backing list owned by the adapter; the event handler changes it in place so the adapter sees
	 * the new items.
	 */
	ArrayList<FeedBackOptions> feedbackOptions = new ArrayList<FeedBackOptions>();
	FeedbackArrayAdapter lvAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept, so the adapter, toast and preferences do not hold on to
		// the activity.
		context = activity.getApplicationContext();
	}

	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);

	}

	/**
	 * Each event replaces the options in the list. A null list only
	 * hides the loader.
	 */
	public void onEventMainThread(FeedBackOptionList event) {
		hideLoader();
		if (event.options != null) {
			// Only the shown options are cleared; "selected" keeps earlier picks, and any with
			// matching text still show as ticked.
			feedbackOptions.clear();
			for (FeedBackOptions option : event.options)
				feedbackOptions.add(option);
			lvAdapter.notifyDataSetChanged();
		}
	}

	protected void logOut() {

	}

	protected void deleteAccount() {

	}

	protected void activateAccount() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Inflated without attaching, because the fragment framework adds the returned view to the
		// container itself.
		feedbackContainer = LayoutInflater.from(getActivity()).inflate(R.layout.brasario_feedback, containerView, false);
		feedbacklist = (ListView) feedbackContainer.findViewById(R.id.listView);
		View send = feedbackContainer.findViewById(R.id.topicon1);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendFeedBack();
			}
		});
		loader = (ProgressBar) feedbackContainer.findViewById(R.id.loader);
		lvAdapter = new FeedbackArrayAdapter(context, feedbackOptions);
		feedbacklist.setAdapter(lvAdapter);
		feedbacklist.setClickable(true);
		feedbacklist.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				FeedBackOptions option = feedbackOptions.get(position);

				// Tapping toggles the option; the row's checkbox is updated directly so the list
				// does not have to redraw.
				if (selected.contains(option)) {
					selected.remove(option);
					FeedbackArrayAdapter.ViewHolder holder = (FeedbackArrayAdapter.ViewHolder) view.getTag();
					holder.checkbox.setSelected(false);
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "UnselectFeedOption", 0l);
				} else {
					selected.add(option);
					FeedbackArrayAdapter.ViewHolder holder = (FeedbackArrayAdapter.ViewHolder) view.getTag();
					holder.checkbox.setSelected(true);
					EasyTracker.getTracker().sendEvent("ui_action", "button_press", "SelectFeedOption", 0l);
				}
			}
		});
		// The loader spins until the first FeedBackOptionList event arrives, even one carrying a
		// null list.
		showLoader();
		BrasaRio.getInstance().getFeedBackOptions();

		View tabIcon = feedbackContainer.findViewById(R.id.tabicon);
		OnClickListener tablistener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "CancelFeedBack", 0l);
				getActivity().onBackPressed();
			}
		};
		tabIcon.setOnClickListener(tablistener);
		return feedbackContainer;
	}

	public static class FeedBackOptions {
		public int id;
		public String option;

		/**
		 * Two options are equal when their text matches ignoring case, so contains and remove on
		 * "selected" ignore the id.
		 */
		public boolean equals(Object option) {

			if (option instanceof FeedBackOptions) {
				FeedBackOptions options = (FeedBackOptions) option;
				if (this.option.equalsIgnoreCase(options.option))
					return true;
			}
			return false;
		}

	}

	class FeedbackArrayAdapter extends ArrayAdapter<FeedBackOptions> {
		private LayoutInflater mInflater;
		private ArrayList<FeedBackOptions> messageItems;
		private SparseArray<MessagesView.MessageItem> cidMessageMap;
		Typeface lato;

		public FeedbackArrayAdapter(Context context, ArrayList<FeedBackOptions> messages) {
			super(context, R.layout.feedback_list_item, messages);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			messageItems = messages;
			cidMessageMap = new SparseArray<MessagesView.MessageItem>();
			lato = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
		}

		@Override
		public int getCount() {
			return messageItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Rows are built once and reused through the ViewHolder tag; the checkbox state is
				// set on every bind so reused rows do not keep another option's tick.
				view = mInflater.inflate(R.layout.feedback_list_item, feedbacklist, false);
				ViewHolder holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			FeedBackOptions option = messageItems.get(position);
			holder.text.setText(option.option);
			if (selected.contains(option))
				holder.checkbox.setSelected(true);
			else
				holder.checkbox.setSelected(false);
			return view;
		}

		class ViewHolder {
			public TextView text;
			public ImageView checkbox;
		}

	}

	private void showLoader() {
		// Looks the loader up again if the field is still null.
		if (loader == null)
			loader = (ProgressBar) feedbackContainer.findViewById(R.id.loader);
		// One full turn around the view's centre every 700 ms, repeated until hideLoader clears
		// the animation.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(RotateAnimation.INFINITE);
		anim.setDuration(700);
		loader.setAnimation(anim);
		loader.setVisibility(View.VISIBLE);
	}

	private void hideLoader() {
		if (loader != null) {
			loader.setVisibility(View.GONE);
			loader.setAnimation(null);
		}

	}

	public void sendFeedBack() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "SendFeedBack", 0l);
		// The size check ensures a trailing comma exists for the substring below to remove.
		if (selected.size() != 0) {
			String feedback = "{";

			for (FeedBackOptions option : selected)
				feedback += option.id + ",";
			// For ids 3 and 7 the loop builds "{3,7,", this trims it to "{3,7", and the brace
			// makes "{3,7}".
			feedback = feedback.substring(0, feedback.length() - 1);
			feedback += "}";
			BrasaRio.getInstance().updateReviewFeedback(feedback);
			// After a send, the rate-the-app prompt is turned off and its alarm is cancelled, so
			// the review reminder does not come back.
			SettingsPreferences.getInstance(context).showRateTheApp(false);
			GHUtils.getInstance().cancelAlarmToReviewApp(context);
			showThankYouAlert();
		} else {
			Toast.makeText(context, R.string.selectAtleast, Toast.LENGTH_SHORT).show();
		}
	}

	private void showThankYouAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.custom_dialog, null);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView body = (TextView) v.findViewById(R.id.body);
		title.setText(getString(R.string.thank_you));
		body.setText(getString(R.string.thank_you_after_feedback));

		builder.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK leaves the feedback screen the same way the cancel tab does.
				getActivity().onBackPressed();

			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

}
