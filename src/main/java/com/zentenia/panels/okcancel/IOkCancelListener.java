/*
 * Receives OK, cancel, show, restore and lock notifications; onStop, onChange and onChangeFromUser
 * take untyped varargs.
 */
package com.zentenia.panels.okcancel;

public interface IOkCancelListener {
    public void onOK();
    public void onCancel();
    public void onShow();
    public void onStop(Object... params);
    public void onChange(Object... params);
    public void onChangeFromUser(Object... params);
    public void onRestore();
    public void onLocked(boolean state);
}
