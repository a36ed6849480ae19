/*
 * Robolectric tests of FrameSaver: a run started with runSaver collects frames from addFrame and
 * stops itself at 50 frames, reporting the count through onStop; getSize, getFrame, setFrame and
 * getFrameBitmap read and replace stored frames by index.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameSaverTest {

    @Test
    public void stopsAtFiftyWhateverCountIsAskedAndStartsEachRunEmpty() {
        FrameSaver saver = new FrameSaver();
        List<Integer> stops = new ArrayList<>();
        saver.setOnStateChanged(new FrameSaver.OnStateChanged() {
            public void onRun() {
            }
            public void onStop(int size) {
                stops.add(size);
            }
            public void onAddFrame(int i) {
            }
        });
        // The run is asked for 5 frames, yet it keeps going through frame 49 and stops only on
        // frame 50.
        saver.runSaver(5);
        for (int i = 0; i < 49; i++) {
            saver.addFrame(new byte[6], 2, 2);
        }
        assertTrue(saver.isRunning());
        saver.addFrame(new byte[6], 2, 2);
        assertFalse(saver.isRunning());
        // onStop fires once, with 50, and the frames stay stored after the stop.
        assertEquals(List.of(50), stops);
        assertEquals(50, saver.getSize());

        // A new run starts empty, and clearFrames also empties a running saver.
        saver.runSaver();
        assertTrue(saver.isRunning());
        assertEquals(0, saver.getSize());
        saver.addFrame(new byte[6], 2, 2);
        saver.clearFrames();
        assertEquals(0, saver.getSize());
    }

    @Test
    public void setFrameReplacesOnlyFramesInRangeAndBitmapsComeAtHalfSize() {
        FrameSaver saver = new FrameSaver();
        saver.runSaver();
        saver.addFrame(new byte[6], 2, 2);
        Bitmap picture = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // Indexes -1 and 1 are outside a one-frame saver, so both calls are ignored: frame 0 keeps
        // width 2, and reads at those indexes give null.
        saver.setFrame(-1, jpeg.toByteArray(), 16, 8, true);
        saver.setFrame(1, jpeg.toByteArray(), 16, 8, true);
        assertEquals(1, saver.getSize());
        assertEquals(2, saver.getFrame(0).width);
        assertNull(saver.getFrame(1));
        assertNull(saver.getFrameBitmap(-1));

        // Frame 0 replaced by a 16x8 JPEG comes back as an 8x4 bitmap, half each side; the colour
        // check is loose because JPEG is lossy.
        saver.setFrame(0, jpeg.toByteArray(), 16, 8, true);
        Bitmap bitmap = saver.getFrameBitmap(0);
        assertEquals(8, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        int c = bitmap.getPixel(3, 2);
        assertTrue(Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60);
    }
}
