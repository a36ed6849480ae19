package com.zentenia.service.base;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.okcancel.IOkCancelListener;

/**
 * A tool of the editor: gets the events of the panels it is given (PanelManager.addPanel) and,
 * once in the ServicesManager's queue, adds its presets to the editor's processing.
 */
public abstract class BaseService implements IService {
	protected ChooseProcessingActivity chooseProcessing;
	protected PanelManager panelManager;
	private String action;
	private String actionGroup;

	public void setChooseProcessing(ChooseProcessingActivity chooseProcessing) {
		this.chooseProcessing = chooseProcessing;
	}

	public void setPanelManager(PanelManager panelManager) {
		this.panelManager = panelManager;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionGroup(String actionGroup) {
		this.actionGroup = actionGroup;
	}

	@Override
	public String getActionGroup() {
		return actionGroup;
	}

	public BaseService self() {
		return this;
	}

	public abstract void clear();

	public abstract ButtonPanel.OnItemListener getOnItemListener();

	public abstract IOkCancelListener getOkCancelListener();

	public ButtonPanel.OnStateListener getOnStateListener() {
		return null;
	}
}
