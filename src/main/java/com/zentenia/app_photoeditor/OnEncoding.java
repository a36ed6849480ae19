package com.zentenia.app_photoeditor;

public interface OnEncoding {
    void onStart(String path);
    void onFinish(String path);
    void onAddFrame(int i);
}
