/*
 * A horizontal row of LauncherItemViews built from a Structure, with every item taking an equal
 * share of the width. showPanel hides the panel it replaces and makes this one visible. showPanel
 * and hidePanel both notify the optional state listener, and showPanel passes the items along. The
 * root panel is only stored here, for whoever navigates back to it.
 */
package com.zentenia.panels;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of items (LauncherItemViews); the PanelManager handles their clicks.
 */
public class ButtonPanel extends LinearLayout implements IPanel {

	public interface OnItemListener {
		/** Returns true when it has handled the item itself: its panel is then not opened. */
		boolean onItemSelected(LauncherItemView view, String actionString, boolean isTool);
		void onLockedItemSelected(String action, LauncherItemView view);
	}

	public interface OnStateListener {
		void onShow(List<LauncherItemView> items);
		void onHide();
	}

	private final List<LauncherItemView> items = new ArrayList<LauncherItemView>();
	private OnStateListener stateListener;
	private IPanel rootPanel;

	public ButtonPanel(Context context) {
		super(context);
	}

	public List<LauncherItemView> getItems() {
		return items;
	}

	public void setOnStateListener(OnStateListener stateListener) {
		this.stateListener = stateListener;
	}

	@Override
	public void setStructure(Structure structure) {
		// Items are appended, so a second call adds a second set of buttons after the first.
		for (Structure.Item item : structure.items) {
			LauncherItemView view = new LauncherItemView(getContext(), item);
			items.add(view);
			// Width 0 with weight 1 gives every item the same width.
			addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	@Override
	public void showPanel(IPanel hidePanel) {
		// Skips null and this panel itself, so showing a panel in place of itself never hides it.
		if (hidePanel != null && hidePanel != this) hidePanel.hidePanel();
		setVisibility(VISIBLE);
		if (stateListener != null) stateListener.onShow(items);
	}

	@Override
	public void hidePanel() {
		setVisibility(GONE);
		if (stateListener != null) stateListener.onHide();
	}

	@Override
	public void setRootPanel(IPanel rootPanel) {
		this.rootPanel = rootPanel;
	}

	@Override
	public IPanel getRootPanel() {
		return rootPanel;
	}
}
