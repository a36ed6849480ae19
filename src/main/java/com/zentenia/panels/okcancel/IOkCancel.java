/*
 * Lets a component be given an IOkCancelListener to report to.
 */
package com.zentenia.panels.okcancel;

public interface IOkCancel {
	public void setListener(IOkCancelListener listener);
}
