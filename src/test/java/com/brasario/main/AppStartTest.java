package com.brasario.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasario.main.view.SignUpOptions;

/**
 * The app's start: MainActivity, the launcher, under Robolectric with the stand-ins running.
 * README's start command runs this class; it prints the activity reached and the texts it shows.
 */
public class AppStartTest extends JobTestCase {

	@Test
	public void startWithNobodyLoggedInReachesSignUpOptions() throws Exception {
		Activity reached = start(new Intent(app, MainActivity.class));
		List<String> texts = texts(reached.getWindow().getDecorView());
		System.out.println("Reached: " + reached.getClass().getName());
		System.out.println("Shows: " + texts);
		assertEquals(SignUpOptions.class, reached.getClass());
	}

	/** Launches the intent and follows each activity that finishes by starting another one. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (activity.isFinishing() && next != null)
			return start(next);
		return activity;
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
