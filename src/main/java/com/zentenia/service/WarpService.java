/*
 * Connects the warp tool of ChooseProcessingActivity to the BaseService panel contract. The
 * constructor stores the activity, panel manager, action and action group. The OK/cancel listener
 * drives the warp view: showing the panel enables the view and hands it the activity's current
 * bitmap, OK calls applyWarp, and cancel disables the view. The other callbacks only log.
 */
package com.zentenia.service;

import android.util.Log;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.core.Preset;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.service.base.BaseService;

import java.util.ArrayList;

public class WarpService extends BaseService {

	public WarpService(ChooseProcessingActivity chooseProcessing, PanelManager panelManager, String action, String actionGroup)
	{
		setChooseProcessing(chooseProcessing);
		setPanelManager(panelManager);
		setAction(action);
		setActionGroup(actionGroup);
	}

	@Override
	public void clear() {
		
	}

	@Override
	public ButtonPanel.OnItemListener getOnItemListener() {
		return new ButtonPanel.OnItemListener() {
			
			@Override
			public boolean onItemSelected(LauncherItemView view, String actionString, boolean isTool) {
				Log.d("Warp", "enable1");
				// Item taps, including locked ones, do nothing beyond logging, and this one always
				// returns false.
				return false;
			}
			
			@Override
			public void onLockedItemSelected(String action, LauncherItemView view) {
				Log.d("Warp", "enable2");
			}
		};
	}

	@Override
	public IOkCancelListener getOkCancelListener() {
		return new IOkCancelListener() {
			
			@Override
			public void onStop(Object... optionalParams) {
				Log.d("Warp", "onStop");
			}
			
			@Override
			public void onOK() {
				// OK delegates to the activity's applyWarp, whereas cancel calls disableWarpView
				// instead.
				chooseProcessing.applyWarp();
				Log.d("Warp", "disable");
			}
			
			@Override
			public void onLocked(boolean isLocked) {
				Log.d("Warp", "onLocked");
			}
			
			@Override
			public void onChange(Object... optionalParams) {
				Log.d("Warp", "onChange");
			}
			
			@Override
			public void onCancel() {
				chooseProcessing.disableWarpView();
				Log.d("Warp", "disable");
			}
			
			@Override
			public void onRestore() {
				Log.d("Warp", "onRestore");
			}
			
			@Override
			public void onShow() {
				// The view is enabled before it receives mBitmap, so it works on the activity's
				// bitmap as it stands when the panel opens.
				chooseProcessing.enableWarpView();
				chooseProcessing.warpView.setWarpBitmap(chooseProcessing.mBitmap);
				Log.d("Warp", "enable");
			}
			
			@Override
			public void onChangeFromUser(Object... optionalParams) {
				Log.d("Warp", "onChangeFromUser");
			}
		};
	}

	@Override
	public ArrayList<Preset> getFilterPreset() {
		// Warp defines no filter presets, so callers receive null rather than an empty list.
		return null;
	}

}
