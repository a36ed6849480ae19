package com.zentenia.core;

/**
 * A picture of the native filter engine, as ProcessingCallback.onBitmapCreated hands it.
 */
public class Image2 {
}
