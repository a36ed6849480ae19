/*
 * Lets an implementer supply a ButtonPanel.OnItemListener when asked.
 */
package com.zentenia.panels.fragment;

import com.zentenia.panels.ButtonPanel;

public interface IFragmentPanels {
    ButtonPanel.OnItemListener getOnItemListener();
}
