package com.brasario.main;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Lets the framework's own TabHost run under Robolectric. Robolectric's default shadow of TabHost
 * adds each tab indicator to the host instead of its TabWidget, so MainActivity's badges
 * (getTabWidget().getChildTabViewAt(i)) find no tab view. robolectric.properties names both for
 * every test.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Lets TabSpec keep its real indicator and content, which the real TabHost.addTab reads. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
