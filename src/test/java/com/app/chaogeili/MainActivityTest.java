/*
 * Starts the main activity under Robolectric and checks that its application context reaches
 * AppContextHolder, readable both directly and through AppInfo.
 */
package com.app.chaogeili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startHandsTheAppContextToTheTransport() {
		// setup() drives the activity through start-up, which is where the holder is expected to
		// be filled.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("com.app.chaogeili", activity.getPackageName());
		assertNotNull(activity.getFlutterEngine());
		assertEquals(activity.getApplicationContext(), AppContextHolder.getContext());
		assertEquals(activity.getApplicationContext(), AppInfo.getApplicationContext());
	}
}
