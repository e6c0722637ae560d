/*
 * Shows one screen of a multi-step tutorial inside a container fragment, picking the layout and
 * wiring from the WalkThroughType in its arguments. onCreateView inflates the matching layout into
 * the parent field, and one setup method then applies fonts, click handlers and analytics touch
 * listeners to views found in it. Try-it buttons post a WalkThroughResult naming their step on the
 * default EventBus and close the screen. Skip buttons store the skip flag. The three confirmation
 * screens chain forward to select_filter and then compose_filter_halo, or close at the end.
 */
package com.brasario.main.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.R;
import com.brasario.main.event.WalkThroughResult;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

import de.greenrobot.event.EventBus;

public class WalkThrough extends BaseContainerFragment
{
	/**
	 * Application context rather than the activity, so listeners that capture it do not hold on to
	 * the activity.
	 */
	Context context;
	/**
	 * Root view inflated in onCreateView; every setup method looks up its child views here, so it
	 * must be set before they run.
	 */
	View parent;
	Bundle arguments;
	/**
	 * Loaded from assets again on each onCreateView, before any setup method applies them.
	 */
	Typeface abeezee, patrickhand;
	LoadingDialog loadingDialog;
	private static String TAG = WalkThrough.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.v(TAG, "OnCreate");

		// Fonts and context are prepared before the switch because each setup method uses them
		// straight away.
		context = getActivity().getApplicationContext();
		abeezee = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/ABeeZee-Regular.ttf");
		patrickhand = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/PatrickHand-Regular.ttf");
		arguments = getArguments();
		// With no arguments no layout is inflated and parent is returned as it stands, which is
		// null on a first creation.
		if(arguments != null)
		{
			// Note that there is an enum which holds all the cases
			WalkThroughType type = (WalkThroughType) arguments
					.getSerializable("WalkThroughType");
			// The bundle must hold a WalkThroughType under this key; a missing value makes the
			// switch on null throw NullPointerException.
			switch (type) {
			case filter_the_map:
				parent = inflater.inflate(R.layout.walkthrough_filterthemap,
						container, false);
				filterthemap();
				break;
			case after_filter_map_click:
				parent = inflater.inflate(R.layout.walkthrough_ts, container, false);
				afterFilterMapClick();
				break;
			case select_filter:
				parent = inflater.inflate(R.layout.walkthrough_select_filters, container, false);
				selectFilter();
				break;
			case after_select_filter:
				// The three confirmation screens share one layout and differ only in icon, title
				// text and where their next arrow leads.
				parent = inflater.inflate(R.layout.walkthrough_ts, container, false);
				afterSelectfilter();
				break;
			case compose_filter_halo:
				parent = inflater.inflate(R.layout.walkthrough_send_halo, container, false);
				composeFilterHalo();
				break;
			case after_filter_halo_sent:
				parent = inflater.inflate(R.layout.walkthrough_ts, container, false);
				afterFilterHaloSent();
				break;
			case select_few_interests:
				parent = inflater.inflate(R.layout.walkthrough_select_few_interest, container, false);
				selectFewInterests();
				break;
			// An unlisted type inflates nothing, so the returned view stays as parent already
			// held.
			default:
			}
		}
		return parent;
		
	}
	
	public void selectFewInterests()
	{
		TextView title = (TextView)parent.findViewById(R.id.title);
		title.setTypeface(patrickhand);
		
		TextView desc = (TextView) parent.findViewById(R.id.desc);
		desc.setTypeface(abeezee);

		View view = parent.findViewById(R.id.parent);
		// A tap anywhere on the root closes this final screen.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getActivity().onBackPressed();
			}
		});
		
	}
	public void afterFilterHaloSent()
	{
		ImageView icon = (ImageView)parent.findViewById(R.id.icon);
		// Width and height come from the same dimension, so the icon is decoded to a square of
		// that many pixels.
		int width = getResources().getDimensionPixelSize(R.dimen.walkthrough_icon_dimen);
		int height = getResources().getDimensionPixelSize(R.dimen.walkthrough_icon_dimen);
		Drawable d = GHUtils.getInstance().decodeSampledBitmapFromResource(getResources(), R.drawable.crown, width, height);
		icon.setImageDrawable(d);
		ImageView next = (ImageView) parent.findViewById(R.id.next);
		// Last confirmation arrow: it only closes the screen and opens no further step.
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"success_task3_you_are_awesome_right_arrow", 0L);
				getActivity().onBackPressed();
			}
		});
		
		TextView title = (TextView)parent.findViewById(R.id.title);
		title.setTypeface(abeezee);
		title.setGravity(Gravity.CENTER);
		title.setText(R.string.goodjobsendhalo);
		
	}
	public void composeFilterHalo()
	{
		TextView title = (TextView) parent.findViewById(R.id.title);
		title.setTypeface(abeezee);
		TextView desc = (TextView) parent.findViewById(R.id.desc);
		desc.setTypeface(abeezee);
		TextView try_it = (TextView) parent.findViewById(R.id.tryit);
		try_it.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"3_send_halo_try_it_button", 0L);
				// The posted type tells subscribers which step the user accepted before this
				// screen closes.
				WalkThroughResult event = new WalkThroughResult();
				event.type = WalkThroughType.compose_filter_halo;
				EventBus.getDefault().post(event);
				getActivity().onBackPressed();
			}
		});

		TextView skip = (TextView) parent.findViewById(R.id.skip);
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"3_send_halo_skip_button", 0L);
				// Skip persists the flag through the shared context instead of posting an event.
				GHUtils.getInstance().setSkipWalkThrough(context, true);
				getActivity().onBackPressed();
			}
		});

		final View haloLayout = parent.findViewById(R.id.halo_layout);
		View view = parent.findViewById(R.id.parent);
		// The touch listener only logs analytics and returns false, leaving the event unconsumed
		// so normal touch handling continues.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				Rect r = new Rect();
				// getHitRect gives bounds in haloLayout's parent's coordinates while the event is
				// relative to the touched view, so the test lines up only where those coincide.
				haloLayout.getHitRect(r);
				if (r.contains((int) event.getX(), (int) event.getY())) {
					EasyTracker.getTracker().sendEvent("ui_action",
							"button_press", "3_compose_button_in_spotlight", 0L);
				}
				return false;
			}
		});
	}

	public void afterFilterMapClick()
	{
		ImageView icon = (ImageView)parent.findViewById(R.id.icon);
		int width = getResources().getDimensionPixelSize(R.dimen.walkthrough_icon_dimen);
		int height = getResources().getDimensionPixelSize(R.dimen.walkthrough_icon_dimen);
		Drawable d = GHUtils.getInstance().decodeSampledBitmapFromResource(getResources(), R.drawable.nice_job_icon, width, height);
		icon.setImageDrawable(d);
		ImageView next = (ImageView) parent.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current screen is popped first, then the select_filter step is placed into
				// the mapviewgrabhalo container and added to the back stack.
				getActivity().onBackPressed();
				Fragment f = GHUtils.getInstance().showWalkThrough(WalkThroughType.select_filter, context);
				// Goes through the parent fragment, so this fragment must be nested in a
				// BaseContainerFragment.
				replaceFragment(f,true,R.id.mapviewgrabhalo);
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"success_task1_Nice_Job_right_arrow", 0L);
			}
		});
		
		TextView title = (TextView)parent.findViewById(R.id.title);
		title.setTypeface(abeezee);
		title.setText(R.string.nicejob);
	}

	public void filterthemap() {
		
		TextView try_it = (TextView) parent.findViewById(R.id.tryit);
		try_it.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"1_filter_the_map_try_it_button", 0L);
				WalkThroughResult event = new WalkThroughResult();
				event.type = WalkThroughType.filter_the_map;
				EventBus.getDefault().post(event);
				getActivity().onBackPressed();
			}
		});

		TextView skip = (TextView) parent.findViewById(R.id.skip);
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"1_filter_the_map_skip_button", 0L);
				GHUtils.getInstance().setSkipWalkThrough(context, true);
				getActivity().onBackPressed();
			}
		});

		TextView title = (TextView)parent.findViewById(R.id.title);
		title.setTypeface(abeezee);
		TextView desc = (TextView)parent.findViewById(R.id.desc);
		desc.setTypeface(abeezee);
		View view = parent.findViewById(R.id.parent);
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// A fixed 100 by 100 pixel box in the top right corner. With a screen width of
				// 1080 it spans x 980 to 1080 and y 0 to 100, so a touch at (1000, 50) is logged.
				// A touch at (1080, 50) is not, because Rect.contains excludes the right and
				// bottom edges.
				Rect r = new Rect();
				// The pixel sizes do not scale with screen density.
				r.bottom = 100;
				r.top = 0;
				r.right = GHUtils.getInstance().getScreenWidth(context);
				r.left = r.right -100; 
				if(r.contains((int)event.getX(), (int) event.getY()))
				{
					EasyTracker.getTracker().sendEvent("ui_action", "button_press",
							"1_tutorial_screen_upper_right_arrow", 0L);
				}
				return false;
			}
		});
	}
	
	public void selectFilter()
	{
		TextView title = (TextView)parent.findViewById(R.id.title);
		title.setTypeface(abeezee);
		TextView desc = (TextView)parent.findViewById(R.id.desc);
		desc.setTypeface(abeezee);
		TextView try_it = (TextView) parent.findViewById(R.id.tryit);
		try_it.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action",
						"button_press", "2_choose_filter_try_it_button", 0L);
				WalkThroughResult event = new WalkThroughResult();
				event.type = WalkThroughType.select_filter;
				EventBus.getDefault().post(event);
				getActivity().onBackPressed();
			}
		});
		
		final ImageView filterimage = (ImageView)parent.findViewById(R.id.filterimage);
		View view = parent.findViewById(R.id.parent);
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Rect r = new Rect();
				// Same hit test as the compose screen, against the filter image's bounds in its
				// parent's coordinates.
				filterimage.getHitRect(r);
				if(r.contains((int)event.getX(), (int) event.getY()))
				{
					EasyTracker.getTracker().sendEvent("ui_action", "button_press",
							"2_choose_filter_arrow",
							0L);
				}
				return false;
			}
		});
		
		TextView skip = (TextView)parent.findViewById(R.id.skip);
		skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"2_choose_filter_skip_button", 0L);
				GHUtils.getInstance().setSkipWalkThrough(context, true);
				getActivity().onBackPressed();
			}
		});
	}
	
	/**
	 * Second confirmation screen. Its arrow closes it and opens compose_filter_halo, the third
	 * task.
	 */
	public void afterSelectfilter()
	{
		ImageView icon = (ImageView)parent.findViewById(R.id.icon);
		int width = getResources().getDimensionPixelSize(R.dimen.walkthrough_icon_dimen);
		int height = getResources().getDimensionPixelSize(R.dimen.walkthrough_icon_dimen);
		Drawable d = GHUtils.getInstance().decodeSampledBitmapFromResource(getResources(), R.drawable.cool_icon, width, height);
		icon.setImageDrawable(d);
		
		ImageView next = (ImageView) parent.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same pop-then-replace order as afterFilterMapClick, so the next step takes this
				// screen's place on the back stack.
				getActivity().onBackPressed();
				Fragment f = GHUtils.getInstance().showWalkThrough(WalkThroughType.compose_filter_halo, context);
				replaceFragment(f,true,R.id.mapviewgrabhalo);
				EasyTracker.getTracker().sendEvent("ui_action", "button_press",
						"success_task2_good_going_right_arrow",
						0L);
			}
		});
		TextView title = (TextView)parent.findViewById(R.id.title);
		title.setTypeface(abeezee);
		title.setText(R.string.goodgoing);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	@Override
	public void replaceFragment(Fragment fragment,boolean addToBackStack,int id) {
		BaseContainerFragment parentFragment = (BaseContainerFragment) getParentFragment();
		parentFragment.replaceFragment(fragment,addToBackStack,id);

	}
	
	/**
	 * Listed in tutorial order. onCreateView has a case for every constant, and the try-it buttons
	 * post the constant of their own step.
	 */
	public enum WalkThroughType
	{
		filter_the_map,
		after_filter_map_click,
		select_filter,
		after_select_filter,
		compose_filter_halo, 
		after_filter_halo_sent,
		select_few_interests
	}
}
