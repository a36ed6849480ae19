/*
 * Settings screen for preview options that logs resume and pause through Utils.reportFlurryEvent.
 * On back, it also opens the home screen, except when the workflow string resource equals
 * "powercam".
 */
package com.zentenia.app_photoeditor;

import android.content.Intent;

import com.zentenia.core.Utils;
import com.zentenia.plasticsurgery.R;
import com.zentenia.ui.SettingsActivity;

public class PreviewSettingsActivity extends SettingsActivity {

	@Override
	public void onResume() {
		Utils.reportFlurryEvent("onResume", toString());
		super.onResume();
	}
	@Override
	public void onPause() {
		Utils.reportFlurryEvent("onPause", toString());
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling. Unless the workflow is "powercam", it starts the
		// home screen class chosen by SplashActivity and then finishes this screen.
		if(!getResources().getString(R.string.workflow).equals("powercam") ){
		    Intent intent = new Intent(this, SplashActivity.getHomeScreenClass(getApplicationContext()));
		    startActivity(intent);
		    finish();
		}
	}
}
