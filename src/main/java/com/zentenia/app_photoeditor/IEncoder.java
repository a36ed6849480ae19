/*
 * Shared control for starting, cancelling and observing frame encoders.
 */
package com.zentenia.app_photoeditor;

public interface IEncoder {
    void setOnEncoding(OnEncoding onEncoding);
    void cancelEncoding(boolean mayInterruptIfRunning);
    void startEncoding();
}
