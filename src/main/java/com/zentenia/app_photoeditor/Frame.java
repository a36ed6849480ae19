/*
 * Holds one captured frame: its bytes in a native buffer, its dimensions and a format flag.
 */
package com.zentenia.app_photoeditor;

import java.nio.ByteBuffer;

public class Frame {
    ByteBuffer data = null;
    int width = 0;
    int height = 0;
    int bufferSize = 0;
    boolean rgbFormat = false;
}
