/*
 * Robolectric tests of screen changes: the splash activity starts ChooseProcessingActivity and
 * finishes, the camera preview's settings button opens PreviewSettingsActivity, and pressing back
 * there starts the editor and finishes. nextScreen reads the class of the next activity an
 * activity started.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zentenia.plasticsurgery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private static String nextScreen(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launcherOpensTheEditorAndFinishes() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertEquals(ChooseProcessingActivity.class.getName(), nextScreen(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void settingsOpenFromTheCameraAndBackGoesToTheHomeScreen() {
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
		camera.findViewById(R.id.btnSettings).performClick();
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(PreviewSettingsActivity.class.getName(), intent.getComponent().getClassName());

		// The settings activity is built from the intent the camera sent, as the system would
		// start it.
		PreviewSettingsActivity settings = Robolectric.buildActivity(PreviewSettingsActivity.class, intent).setup().get();
		settings.onBackPressed();

		assertEquals(ChooseProcessingActivity.class.getName(), nextScreen(settings));
		assertTrue(settings.isFinishing());
	}
}
