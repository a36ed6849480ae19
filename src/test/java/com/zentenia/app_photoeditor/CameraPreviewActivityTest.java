/*
 * Tests CameraPreviewActivity under Robolectric from capture to export. A shadow camera is fed
 * made-up NV21 preview frames, the static frameSaver keeps a burst of them, and the screen plays
 * the burst back and exports it as a GIF, an MP4 movie or a slow-shutter JPEG. The four coloured
 * quarters of each frame show which way the output is turned, and the white mark's grid cell shows
 * which frame it came from. Exports finish off the main thread, so waitFor polls the status text
 * while idling the main looper.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.zentenia.plasticsurgery.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {
    // the camera stand-in's preview size; the test picture: four coloured quarters and, in frame i,
    // a white mark in the middle of cell (i % 10, i / 10) of a 10 x 6 grid
    static final int W = 640, H = 480, CW = W / 10, CH = H / 6, DELAY = 100;
    static final int[] QUARTERS = {0xc82828, 0x28c828, 0x2828c8, 0xc8c828};
    /**
     * Each sample is 4 pixels past a cell corner, outside the mark's middle half, so every frame
     * shows its quarter's colour there. The samples lie in cells (2,1), (7,1), (2,4) and (7,4),
     * one per quarter in QUARTERS order.
     */
    static final int[][] SAMPLES = {{2 * CW + 4, CH + 4}, {7 * CW + 4, CH + 4}, {2 * CW + 4, 4 * CH + 4}, {7 * CW + 4, 4 * CH + 4}};

    ActivityController<CameraPreviewActivity> controller;
    CameraPreviewActivity activity;

    static int rgbAt(int frame, int x, int y) {
        // fx and fy place the pixel inside its cell. The mark covers the middle half of the
        // frame's cell: for frame 13, cell (3,1), that is x 208 to 239 and y 100 to 139.
        int fx = x % CW, fy = y % CH;
        boolean mark = x / CW == frame % 10 && y / CH == frame / 10
                && fx >= CW / 4 && fx < CW * 3 / 4 && fy >= CH / 4 && fy < CH * 3 / 4;
        // Right half adds 1 and bottom half adds 2, so the indexes are 0 top-left, 1 top-right, 2
        // bottom-left and 3 bottom-right.
        return mark ? 0xffffff : QUARTERS[(x < W / 2 ? 0 : 1) + (y < H / 2 ? 0 : 2)];
    }

    static byte[] nv21(int frame) {
        // NV21 layout: W*H luma bytes, then W*H/2 bytes of interleaved V,U pairs, one pair for
        // each 2x2 block.
        byte[] data = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = rgbAt(frame, x, y), r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                data[y * W + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    // A chroma row is W bytes and covers two pixel rows. Even x points at the V
                    // byte shared by columns x and x+1, and U follows it.
                    int vu = W * H + y / 2 * W + x;
                    data[vu] = (byte) Math.round(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    data[vu + 1] = (byte) Math.round(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                }
            }
        }
        return data;
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            // Blue, green and red are checked one byte at a time. Each must be within 39 of the
            // expected value, which allows for YUV conversion and lossy compression.
            int d = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(String.format("expected %06x, got %06x", expected, actual & 0xffffff), d < 40);
        }
    }

    /** pixel(x, y) of a picture that is the frame scaled by 1/scale and turned a quarter clockwise */
    static void assertWholePicture(IntBinaryOperator pixel, int scale) {
        for (int q = 0; q < 4; q++) {
            int x = SAMPLES[q][0], y = SAMPLES[q][1];
            // A frame scaled by 1/scale and turned a quarter clockwise maps (x, y) to (H/scale - 1
            // - y/scale, x/scale). With scale 2, the top-left sample (132, 84) lands at (197, 66).
            assertColor(QUARTERS[q], pixel.applyAsInt(H / scale - 1 - y / scale, x / scale));
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1200 tries of 50 ms, about a minute. Idling the main looper runs the UI updates
        // the background work posted, so the status text can change.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the camera screen, presses capture and lets the camera deliver 60 frames. */
    void capture() {
        controller = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        activity = controller.get();
        // frameSaver is static, so the delay must be set on it before capture begins.
        CameraPreviewActivity.frameSaver.setDelay(DELAY);
        activity.findViewById(R.id.btnCapture).performClick();
        // 60 frames are delivered so the tests can check that frames past the burst are left out.
        for (int i = 0; i < 60; i++) {
            shadowOf(activity.camera).invokePreviewCallback(nv21(i));
        }
    }

    String export(int button, String extension) throws InterruptedException {
        capture();
        activity.findViewById(button).performClick();
        TextView status = activity.findViewById(R.id.status);
        waitFor(() -> status.getText().toString().endsWith(extension));
        String path = status.getText().toString();
        // The path starts at the first '/'. The whole status must then equal the saved string for
        // that path, and the file must sit directly in filesDir.
        path = path.substring(path.indexOf('/'));
        assertEquals(activity.getString(R.string.saved, path), status.getText().toString());
        assertEquals(activity.getFilesDir(), new File(path).getParentFile());
        return path;
    }

    static long playbackThreads() {
        // Counts live threads whose stack holds FrameDecoderView.run, which are the playback
        // threads.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                e -> e.getClassName().equals(FrameDecoderView.class.getName()) && e.getMethodName().equals("run"))).count();
    }

    @After
    public void stopPlayback() {
        // A test that already destroyed the activity skips this, since pause cannot follow
        // destroy.
        if (!activity.isDestroyed()) {
            controller.pause();
        }
    }

    @Test
    public void captureKeepsFiftyFramesThenPlaysThem() throws Exception {
        capture();
        // 50 of the 60 frames are kept, and the saver has stopped by itself.
        assertEquals(50, CameraPreviewActivity.frameSaver.getSize());
        assertFalse(CameraPreviewActivity.frameSaver.isRunning());

        FrameDecoderView player = activity.findViewById(R.id.framePlayer);
        Set<Integer> shown = new TreeSet<>();
        player.setOnPlaying(shown::add);
        waitFor(() -> shown.size() >= 2);
        Thread.sleep(3 * DELAY); // several frames come in at once: the one shown must stay whole
        shadowOf(Looper.getMainLooper()).idle();
        // The frame on screen is half size and turned, so it is H/2 wide and W/2 high.
        Bitmap frame = ((BitmapDrawable) player.getDrawable()).getBitmap();
        assertFalse(frame.isRecycled());
        assertEquals(H / 2, frame.getWidth());
        assertEquals(W / 2, frame.getHeight());
        assertWholePicture(frame::getPixel, 2);

        // playback stopped and started again at once: the old thread ends, one plays
        player.stopAnimation();
        player.startAnimation();
        Thread.sleep(3 * DELAY);
        // Three frame delays give the stopped thread time to end, so only the new one is left.
        assertEquals(1, playbackThreads());
    }

    @Test
    public void previewRunsAgainWhenResumedOverTheSameSurfaceAndTheClosedScreenLetsTheBurstGo() {
        controller = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        activity = controller.get();
        // No real surface is made, so the test fires surfaceCreated itself through the fake
        // holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.cameraPreview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(activity.camera).isPreviewing());
        // a screen on top that leaves the surface in place
        controller.pause().resume();
        assertTrue(shadowOf(activity.camera).isPreviewing());
        // After pause and resume with the surface left in place, preview runs again on the same
        // holder.
        assertEquals(holder, shadowOf(activity.camera).getPreviewDisplay());

        FrameDecoderView player = activity.findViewById(R.id.framePlayer);
        controller.pause().stop().destroy();
        // The burst runs and stops after the screen is gone, and the player it would start must
        // stay still.
        CameraPreviewActivity.frameSaver.runSaver();
        CameraPreviewActivity.frameSaver.stopSaver();
        assertFalse(player.isAnimating());
    }

    @Test
    public void gifHoldsEveryFrameWholeWithTheFrameDelayAndLoops() throws Exception {
        File gif = new File(export(R.id.btnSaveGif, ".gif"));
        // The progress dialog counts one step per frame, so it ends at 50.
        assertEquals(50, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // true makes the reader scan the whole file to count the frames.
        assertEquals(50, reader.getNumImages(true));
        for (int i : new int[] {0, 49}) {
            BufferedImage image = reader.read(i);
            assertEquals(H / 2, image.getWidth());
            assertEquals(W / 2, image.getHeight());
            assertWholePicture(image::getRGB, 2);
        }
        IIOMetadataNode control = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
        // GIF delays are in hundredths of a second, so 100 ms is stored as 10.
        assertEquals(String.valueOf(DELAY / 10), control.getAttribute("delayTime"));
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // After the 11-byte NETSCAPE2.0 identifier come a sub-block size byte and a sub-block id
        // byte, then a two-byte loop count, where 0 means loop forever.
        int loop = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("NETSCAPE2.0") + 13;
        assertEquals(0, bytes[loop] | bytes[loop + 1]);
    }

    @Test
    public void movieHoldsEveryFrameWholeEachLastingTheFrameDelay() throws Exception {
        File movie = new File(export(R.id.btnSaveMovie, ".mp4"));

        // all frames are key frames: jcodec 0.1.9's FrameGrab needs a key-frame table, so decode packet by packet
        AbstractMP4DemuxerTrack track = new MP4Demuxer(NIOUtils.readableFileChannel(movie)).getVideoTrack();
        assertEquals(50, track.getFrameCount());
        // The duration is a rational number of seconds. Turned into milliseconds it must be 50
        // frames times 100 ms, which is 5000.
        assertEquals(50 * DELAY, track.getDuration().getNum() * 1000 / track.getDuration().getDen());
        AVCMP4Adaptor decoder = new AVCMP4Adaptor(track);
        int[][] buffer = decoder.allocatePicture();
        // Packed RGB, three ints per pixel, in a picture H/2 wide and W/2 high, the size of the
        // turned half-size frame.
        Picture rgb = Picture.create(H / 2, W / 2, ColorSpace.RGB);
        int[] p = rgb.getPlaneData(0);
        int frames = 0;
        for (Packet packet; (packet = track.nextFrame()) != null; frames++) {
            Picture frame = decoder.decodeFrame(packet, buffer);
            assertEquals(H / 2, frame.getWidth());
            assertEquals(W / 2, frame.getHeight());
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            // jcodec 0.1.9's Yuv420pToRgb writes B, G, R (its RgbToYuv420p reads R, G, B)
            assertWholePicture((x, y) -> p[(y * H / 2 + x) * 3 + 2] << 16 | p[(y * H / 2 + x) * 3 + 1] << 8 | p[(y * H / 2 + x) * 3], 2);
        }
        assertEquals(50, frames);
    }

    @Test
    public void slowShutterKeepsTheBrightestPixelOfEveryFrame() throws Exception {
        byte[] jpeg = Files.readAllBytes(new File(export(R.id.btnSaveSlowShutter, ".jpg")).toPath());
        Bitmap blend = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        // The blend is full size and turned, so it is H wide and W high, checked at scale 1.
        assertEquals(H, blend.getWidth());
        assertEquals(W, blend.getHeight());
        assertWholePicture(blend::getPixel, 1);
        for (int i = 0; i < 60; i++) {
            // The centre of frame i's cell sits inside its mark. Frames 0 to 49 were kept, so
            // their cells are white in the brightest-pixel blend. Frames 50 to 59 were not kept,
            // so their cells show the quarter colour, the same as frame 0 there.
            int x = i % 10 * CW + CW / 2, y = i / 10 * CH + CH / 2;
            assertColor(i < 50 ? 0xffffff : rgbAt(0, x, y), blend.getPixel(H - 1 - y, x));
        }
    }

    @Test
    public void cancelledExportFinishesWithoutAFile() throws Exception {
        capture();
        activity.findViewById(R.id.btnSaveGif).performClick();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TextView status = activity.findViewById(R.id.status);
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.cancelled)));
        // A cancelled export must leave nothing in filesDir.
        assertEquals(0, activity.getFilesDir().list().length);
    }

    @Test
    public void exportsThatCannotWriteTheirFileSayNotSaved() throws Exception {
        capture();
        File files = activity.getFilesDir();
        assertTrue(files.delete() && files.createNewFile()); // no folder to write in
        TextView status = activity.findViewById(R.id.status);
        for (int button : new int[] {R.id.btnSaveGif, R.id.btnSaveMovie, R.id.btnSaveSlowShutter}) {
            status.setText("");
            activity.findViewById(button).performClick();
            // Each of the three exports, run in turn on the same screen, must report not_saved.
            waitFor(() -> status.getText().toString().equals(activity.getString(R.string.not_saved)));
        }
    }
}
