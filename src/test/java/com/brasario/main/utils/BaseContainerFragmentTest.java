/*
 * Checks, under Robolectric, that a container fragment keeps its own child back stack: one pop
 * brings the earlier child back, and a further pop reports that nothing is left.
 */
package com.brasario.main.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseContainerFragmentTest {

	/**
	 * Gives the container a frame with the id the test passes to replaceFragment, so child
	 * fragments have a view to go into.
	 */
	public static class Container extends BaseContainerFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
			FrameLayout frame = new FrameLayout(getActivity());
			frame.setId(0x7f0f0001);
			return frame;
		}
	}

	@Test
	public void childBackStackPopsOneAtATimeThenReportsEmpty() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		Container container = new Container();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commit();
		// Runs the add at once, so the container is attached and its child fragment manager usable
		// before the replacements.
		activity.getSupportFragmentManager().executePendingTransactions();

		Fragment first = new Fragment();
		container.replaceFragment(first, false, 0x7f0f0001);
		container.replaceFragment(new Fragment(), true, 0x7f0f0001);
		// Only the second replace, passed true, is expected to leave an entry to pop.
		assertTrue(container.popFragment());
		// The pop is only queued, so it must run before the lookup.
		container.getChildFragmentManager().executePendingTransactions();
		assertSame(first, container.getChildFragmentManager().findFragmentById(0x7f0f0001));
		assertFalse(container.popFragment());
	}
}
