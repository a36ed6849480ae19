package com.zentenia.app_photoeditor;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Animated GIF writer: the frames are handed to com.squareup:gifencoder.
 * The GIF's screen takes the size of the first frame.
 */
public class AnimatedGifEncoder {
    private OutputStream out;
    private GifEncoder encoder;
    private int repeat = 0;
    private final ImageOptions options = new ImageOptions();

    public boolean start(OutputStream os) {
        out = os;
        encoder = null;
        return os != null;
    }

    /** Delay of each frame in milliseconds (a GIF stores hundredths of a second). */
    public void setDelay(int ms) {
        options.setDelay(ms, TimeUnit.MILLISECONDS);
    }

    /** Number of times the frames are played again; 0 loops forever. */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    /**
     * Sample interval of the original colour quantizer (1 = best).
     * gifencoder's median-cut quantizer always looks at every pixel, so there is nothing to set.
     */
    public void setQuality(int quality) {
    }

    public boolean addFrame(Bitmap im) {
        if (im == null || out == null) {
            return false;
        }
        int width = im.getWidth();
        int height = im.getHeight();
        int[] rgb = new int[width * height];
        im.getPixels(rgb, 0, width, 0, 0, width, height);
        try {
            if (encoder == null) {
                encoder = new GifEncoder(out, width, height, repeat);
            }
            encoder.addImage(rgb, width, options);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (encoder == null) {
            return false;
        }
        try {
            encoder.finishEncoding();
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
