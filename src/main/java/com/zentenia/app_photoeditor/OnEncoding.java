package com.zentenia.app_photoeditor;

public interface OnEncoding {
    void onStart(String path);
    // the written file; "" when cancelled, null when it could not be written
    void onFinish(String path);
    /**
     * Receives the 0-based index of the frame just encoded.
     */
    void onAddFrame(int i);
}
