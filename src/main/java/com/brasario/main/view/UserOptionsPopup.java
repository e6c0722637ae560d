/*
 * Shows a vertical list of option rows in a popup that slides down from above or below an anchor
 * view, and reports taps on rows to a listener. Callers add ActionItem entries, set listeners,
 * then call show, which rebuilds the rows, positions the window from the anchor's screen bounds
 * and plays a slide-in. Every touch-down inside the window starts the slide-out, and the row under
 * the touch is clicked by hit-testing. The window is dismissed only once the slide-out animation
 * ends, and the dismiss listener is called then.
 */
package com.brasario.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasario.main.R;

import java.util.ArrayList;
import java.util.List;

public class UserOptionsPopup extends PopupWindows implements PopupWindow.OnDismissListener{



	/**
	 * Row order on screen follows this list, and each row's view id is its index here, so items
	 * must not be reordered between populateView and a click.
	 */
	private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
	
	private boolean mDidAction;

	private LayoutInflater inflater;
	
	private LinearLayout mTrack;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	private int arrowLocation;

	private Animation mTrackAnim;

	private boolean mAnimateTrack;

	private int mAnimStyle;
	

	/**
	 * The inflater is fetched first because setRootViewId uses it to inflate the layout.
	 */
	public UserOptionsPopup(Context context, int arrowloc, boolean toshow, int id) {
		super(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);
		// Worked values: t=0 gives 1.2-1.21=-0.01, the peak of 1.2 comes near t=0.71, and t=1
		// gives 1.2-0.2025=0.9975, so the motion ends just short of the target.
		mTrackAnim.setInterpolator(new Interpolator() {
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				
				final float inner = (t * 1.55f) - 1.1f;
				
				return 1.2f - inner * inner;
			}
		});
		
		setArrorLocation(arrowloc, toshow);

		setRootViewId(id);
		
		mAnimateTrack = false;
	}
	
	/**
	 * An index of -1 means no item and returns null, while any other index goes straight to the
	 * list.
	 */
	public ActionItem getActionItem(int index) {
		if(index==-1){
			return null;
		}else{
			return mActionItemList.get(index);
		}
	}

	/**
	 * The layout must contain a LinearLayout with id options, which becomes the track that rows
	 * are added to; calling this again replaces the content view.
	 */
	public void setRootViewId(int id) {
		mRootView 	= (ViewGroup) inflater.inflate(id, null);
		mTrack 		= (LinearLayout) mRootView.findViewById(R.id.options);
		
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);
	}

	public void setArrowResourse(){

	}

	public void mAnimateTrack(boolean animateTrack) {
		this.mAnimateTrack = animateTrack;
	}

	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	public void addActionItem(ActionItem action) {
		mActionItemList.add(action);
	}

	public void setArrorLocation(int arrowLocation, boolean add){
		this.arrowLocation = arrowLocation;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * pos is the row index stored as the view id; this expects setOnActionItemClickListener to
	 * have been called first.
	 */
	public void actionOnActionItemClick(int pos){
		mItemClickListener.onItemClick(mActionItemList.get(pos));
	}

	/**
	 * Each row gets weight 1 against a weight sum equal to the item count, so with 3 items each
	 * row takes a third of the track.
	 */
	public void populateView(){
		int count = mActionItemList.size();
		mTrack.setWeightSum(count);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mTrack.setGravity(Gravity.RIGHT);
		// Old rows are cleared so that repeated calls to show do not add duplicate rows.
		mTrack.removeAllViews();

		for (int i = 0; i < count; i++) {
			View container	= inflater.inflate(R.layout.action_item_view, null);
			ActionItem item	= mActionItemList.get(i);

			TextView title	= (TextView)container.findViewById(R.id.optionTitle);
			title.setText(item.getTitle());
			
			// The id carries the index to the click handler below.
			container.setId(i);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);

			container.setLayoutParams(params);
			
			mTrack.addView(container);
			
			container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = v.getId();
					actionOnActionItemClick(position);
				}
			});
		}
	}

	/**
	 * The rows are built before measuring so the measured size includes them.
	 */
	public void show (View anchor) {
		populateView();
		preShow();

		int xPos, yPos;

		int[] location = new int[2];

		mDidAction = false;

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		mWindowManager.getDefaultDisplay().getWidth();

		// Location 0 and unknown values place the popup below the anchor, while 1, 2 and 3 place
		// it above, with its bottom edge on the anchor's top.
		switch (arrowLocation) {

		case 0:

			// Centred on the anchor: an anchor at x=100 and 200 wide has centerX 200, so a
			// 300-wide popup gets xPos 50.
			xPos = (anchorRect.centerX() - (rootWidth/2));
			yPos = anchorRect.bottom;

			break;


		case 1:
			
			xPos = (anchorRect.centerX() - (rootWidth/2));
			yPos = anchorRect.top - rootHeight;

			break;

		case 2:
			
			xPos = (anchorRect.centerX() - (rootWidth/2));
			yPos = anchorRect.top - rootHeight;

			break;

		case 3:
			
			xPos = (anchorRect.centerX() - (rootWidth/2));
			yPos = anchorRect.top - rootHeight;

			break;

		default:
			
			xPos = (anchorRect.centerX() - (rootWidth/2));
			yPos= anchorRect.bottom;

			break;
		}

		// A popup wider than the space to the left, such as 500 wide on that anchor (xPos -50), is
		// pinned to the left edge instead.
		if(xPos<0){
			xPos = 0;
		}

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		slideInFromTopAnimation();
		mWindow.setOutsideTouchable(false);
		// Each ACTION_DOWN is consumed and starts the slide-out, and the touch is mapped to a row
		// by forselectedOption, so a touch outside every row just closes the popup.
		mWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					slideOutToTop();
					flag = true;
					forselectedOption(event);
				}
				return flag;

			}
		});

		// When enabled, the rail animation is started on the same track, replacing the slide-in
		// just started.
		if (mAnimateTrack) {
			mTrack.startAnimation(mTrackAnim);
		}
	}
	/**
	 * Show the option window from top to bottom
	 */
	public void slideInFromTopAnimation() {
		// The height comes from the measure call in show, so this must run after it.
		int height = mRootView.getMeasuredHeight();
		TranslateAnimation toptobottom = new TranslateAnimation(0, 0,(height*-1), 0);
		  toptobottom.setDuration(400);
		  mTrack.startAnimation(toptobottom);
	}

	/**
	 * Hide option panel by sliding it up, then dismiss the window
	 */
	public void slideOutToTop() {
		int height = mRootView.getMeasuredHeight();
		TranslateAnimation tologo = new TranslateAnimation(0, 0, 0,(height*-1));
		tologo.setDuration(400);
		mTrack.startAnimation(tologo);
		// Dismissing waits until the slide has finished so the animation stays visible.
		tologo.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mWindow.dismiss();
				// show resets mDidAction, so after each show the listener runs here whenever one
				// is set.
				if (!mDidAction && mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}
	
	/**
	 * Tests each row's bounds against the touch point and clicks the first row that contains it.
	 */
	public void forselectedOption(MotionEvent event){
		
		Rect hitRect = new Rect();
		
		int[] trackLoc = new int[2];
		mTrack.getLocationInWindow(trackLoc);
		
		for(int i = 0; i<mTrack.getChildCount();i++){
			
			View v = mTrack.getChildAt(i);
			
			v.getHitRect(hitRect);
			
			// The row box is moved into window coordinates, where the touch event is reported.
			hitRect.offset(trackLoc[0], trackLoc[1]);
			
			if(hitRect.contains((int)event.getX(),(int)event.getY())){
				v.performClick();
				break;
			}
		}

	}

	/**
	 * Set listener on window dismissed. 
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		// this implements PopupWindow.OnDismissListener, not the nested interface, so this call
		// resolves to the superclass overload rather than to this method.
		setOnDismissListener(this);
		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		return;
	}
	
	public static interface OnActionItemClickListener {
		public abstract void onItemClick(ActionItem item);
	}


	/**
	 * Listener for window dismiss
	 */

	public static interface OnDismissListener {
		public abstract void onDismiss();		
	}

	/**
	 * Holds the data for one row; only the title is read when rows are built.
	 */
	public static class ActionItem {
		private String title;
		private int icon;
		private int actionId = -1;
		private Bitmap thumb;
		private boolean sticky;
		private boolean selected;
		private boolean isClickable;

		/**
		 * Every constructor chains here, so each new item starts clickable.
		 */
		public ActionItem(int actionId, String title, int icon) {
			this.title = title;
			this.icon = icon;
			this.actionId = actionId;
			this.isClickable = true;
		}

		/**
		 * -1 for the id and icon means none is set.
		 */
		public ActionItem() {
			this(-1, null, -1);
		}

		public ActionItem(int actionId, String title) {
			this(actionId, title, -1);
		}

		public ActionItem(Drawable icon) {
			this(-1, null, -1);
		}

		public ActionItem(int actionId, int icon) {
			this(actionId, null, icon);
		}

		public void setTitle(String title) {
			this.title = title;
		}
		
		/*
		 * Get action title
		 */
		public String getTitle() {
			return this.title;
		}
		
		/*
		 * Set action icon
		 */
		public void setIcon(int icon) {
			this.icon = icon;
		}
		
		/*
		 * Get action icon
		 */
		public int getIcon() {
			return this.icon;
		}
		
		/*
		 * Set action id
		 */
		public void setActionId(int actionId) {
			this.actionId = actionId;
		}
		
		/*
		 * Get action id
		 */
		public int getActionId() {
			return actionId;	
		}
		
		/*
		 * Set sticky status of button
		 */
		public void setSticky(boolean sticky) {
			this.sticky = sticky;
		}
		
		/*
		 * Get sticky of button
		 */
		public boolean isSticky() {
			return sticky;
		}
		
		/*
		 * Set selected flag;
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		/*
		 * Check if button is selected
		 */
		public boolean isSelected() {
			return selected;
		}
		
		/*
		 * Set thumb
		 */
		public void setThumb(Bitmap thumb) {
			this.thumb = thumb;
		}
		
		/*
		 * Get thumb
		 */
		public Bitmap getThumb() {
			return this.thumb;
		}

		public void setIsClickable(boolean clickable) {
			this.isClickable = clickable;
		}

		public boolean getISClickable() {

			return this.isClickable;
		}
	}

}
