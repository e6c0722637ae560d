package com.brasario.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * MapRelativeLayout to listen for MotionEvent.
 */
public class MapRelativeLayout 
extends RelativeLayout 
{
	private static final String TAG = MapRelativeLayout.class.getSimpleName();

	/**
	 * OnMapTouchListener interface needs to be implemented and passed using setTouchListener
	 */
	public interface OnMapTouchListener {
		public void onTouch(MotionEvent ev);
	}

	private OnMapTouchListener mTouchListener;

	public MapRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchListener(OnMapTouchListener touchListener) {
		mTouchListener = touchListener;
	}

	/**
	 * Sees every touch before the children do; returning false leaves the event to reach the map
	 * underneath.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Called without a null check, so setTouchListener must be called before the first touch.
		mTouchListener.onTouch(ev);
		return false; //Forward event
	}
}
