package com.zentenia.core;

import android.graphics.Bitmap;

/**
 * Told about the editor's processing (ChooseProcessingActivity.processImage), on the UI thread.
 */
public interface ProcessingCallback {
	void onStart();
	void onSuccess(String outFileName);
	void onFail(Throwable error);
	void onCancelled();
	void onBitmapCreated(Bitmap bitmap);
	void onBitmapCreated(Image2 bitmap);
	void onBitmapCreatedOpenCV();
}
