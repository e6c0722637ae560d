package com.brasario.main.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab host of MainActivity, inflated from its layout with the id android:id/tabhost. It is
 * the support library's FragmentTabHost: each tab shows one fragment, tagged with the tab's tag.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
