package com.zentenia.panels;

import android.view.View;
import android.view.ViewGroup;

import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.service.base.BaseService;

import java.util.HashMap;
import java.util.Map;

/**
 * The editor's panel bar: shows one panel at a time. An item of a button panel opens the panel it
 * names, whose root panel is then the button panel; upLevel goes back to the root panel.
 */
public class PanelManager {
	private final ViewGroup bar;
	private final Map<String, IPanel> panels = new HashMap<String, IPanel>();
	private final Map<String, BaseService> services = new HashMap<String, BaseService>();
	private IPanel currPanel;

	public PanelManager(ViewGroup bar) {
		this.bar = bar;
	}

	/**
	 * Adds a hidden panel to the bar. The service (or null) gets the panel's events and the clicks
	 * of the items that open it.
	 */
	public void addPanel(IPanel panel, Structure structure, BaseService service) {
		panel.setStructure(structure);
		panel.hidePanel();
		bar.addView((View) panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		panels.put(structure.name, panel);
		if (service != null) {
			services.put(structure.name, service);
			if (panel instanceof OKCancelPanel) ((OKCancelPanel) panel).setListener(service.getOkCancelListener());
			if (panel instanceof ButtonPanel) ((ButtonPanel) panel).setOnStateListener(service.getOnStateListener());
		}
		if (panel instanceof ButtonPanel) {
			final ButtonPanel from = (ButtonPanel) panel;
			for (final LauncherItemView item : from.getItems()) {
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						select(from, item);
					}
				});
			}
		}
	}

	private void select(ButtonPanel from, LauncherItemView item) {
		ButtonPanel.OnItemListener listener = services.get(item.item.panel).getOnItemListener();
		IPanel panel = panels.get(item.item.panel);
		if (item.locked) {
			listener.onLockedItemSelected(item.item.action, item);
		} else if (!listener.onItemSelected(item, item.item.action, !(panel instanceof ButtonPanel))) {
			panel.setRootPanel(from);
			ShowPanel(item.item.panel, from);
		}
	}

	public IPanel getPanel(String name) {
		return panels.get(name);
	}

	public IPanel getCurrPanel() {
		return currPanel;
	}

	public void ShowPanel(String name, IPanel hidePanel) {
		currPanel = panels.get(name);
		currPanel.showPanel(hidePanel);
	}

	public void upLevel() {
		IPanel root = currPanel.getRootPanel();
		if (root != null) {
			IPanel hidePanel = currPanel;
			currPanel = root;
			root.showPanel(hidePanel);
		}
	}
}
