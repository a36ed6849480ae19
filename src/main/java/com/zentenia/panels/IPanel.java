package com.zentenia.panels;

/**
 * A panel of the editor's panel bar: shown in place of another panel, and going back to its root panel.
 */
public interface IPanel {
	void showPanel(IPanel hidePanel);
	void hidePanel();
	void setRootPanel(IPanel rootPanel);
	IPanel getRootPanel();
	void setStructure(Structure structure);
}
