package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentenia.plasticsurgery.R;

/**
 * The launcher: opens the home screen of this app's workflow and finishes.
 */
public class SplashActivity extends Activity {

	/** The camera for the "powercam" workflow, else the editor. */
	public static Class<? extends Activity> getHomeScreenClass(Context context) {
		if (context.getResources().getString(R.string.workflow).equals("powercam")) {
			return CameraPreviewActivity.class;
		}
		return ChooseProcessingActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, getHomeScreenClass(getApplicationContext())));
		finish();
	}
}
