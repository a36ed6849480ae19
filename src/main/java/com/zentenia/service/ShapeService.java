package com.zentenia.service;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.service.base.BaseService;

import java.util.List;

/**
 * A service that puts a picture of a panel's items (a template) on the photo; the items are chosen in
 * the editor's grid, which its OnStateListener shows.
 */
public abstract class ShapeService extends BaseService {
	/** The products that unlock the chosen item; null when it is not locked. */
	protected List<String> stickerProductIds;

	public ShapeService(ChooseProcessingActivity chooseProcessing, PanelManager panelManager, String action, String actionGroup)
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
				// an item of the templates' panel: it is chosen in the grid, shown again here
				if (isTool) getOnStateListener().onShow(((ButtonPanel) view.getParent()).getItems());
				return isTool;
			}

			@Override
			public void onLockedItemSelected(String action, LauncherItemView view) {
				onItemSelected(view, action, true);
			}
		};
	}
}
