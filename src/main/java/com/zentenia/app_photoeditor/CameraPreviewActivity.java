/*
 * Records camera preview frames into a shared FrameSaver while a burst runs, plays the burst back,
 * and exports it with one encoder at a time. onResume opens the camera and reads its preview size,
 * and the surface callbacks start the preview once both the camera and the surface exist, in
 * whichever order they arrive. The capture button starts the saver, and the saver's onStop
 * callback restarts playback. save keeps the encoder field set until its onFinish clears it, and
 * while it is set a new capture or another export is refused.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.zentenia.plasticsurgery.R;

import java.io.IOException;

/**
 * Burst camera: the preview frames go to frameSaver while it runs; the burst is then played and can be
 * saved as GIF, MP4 or a slow-shutter picture in the app's files folder.
 */
public class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Static, so the burst outlives this activity instance; onDestroy detaches the listener, so
     * the saver stops calling into this activity's views.
     */
    public static FrameSaver frameSaver = new FrameSaver();

    Camera camera;
    /**
     * Read once in onResume; onPreviewFrame passes the size with each frame, because the byte
     * array alone carries no dimensions.
     */
    private int previewWidth;
    private int previewHeight;
    private FrameDecoderView framePlayer;
    private TextView status;
    /**
     * Set for as long as an export runs; the capture button and save both check it.
     */
    private IEncoder encoder;
    private ProgressDialog progress;
    private SurfaceHolder surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
        framePlayer = (FrameDecoderView) findViewById(R.id.framePlayer);
        status = (TextView) findViewById(R.id.status);

        frameSaver.setOnStateChanged(new FrameSaver.OnStateChanged() {
            public void onRun() {
            }
            public void onAddFrame(int i) {
                status.setText(getString(R.string.frames, i));
            }
            public void onStop(int size) {
                framePlayer.startAnimation();
            }
        });
        findViewById(R.id.btnCapture).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No new burst while an export is still reading frameSaver.
                if (encoder == null) {
                    framePlayer.stopAnimation();
                    frameSaver.runSaver();
                }
            }
        });
        findViewById(R.id.btnSaveGif).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save(new GIFEncoding(CameraPreviewActivity.this, filesPath(), newName("gif"), frameSaver));
            }
        });
        findViewById(R.id.btnSaveMovie).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save(new MovieEncoder(CameraPreviewActivity.this, filesPath(), newName("mp4"), frameSaver));
            }
        });
        findViewById(R.id.btnSaveSlowShutter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save(new SlowShutterEncoding(CameraPreviewActivity.this, filesPath(), newName("jpg"), frameSaver));
            }
        });
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(CameraPreviewActivity.this, PreviewSettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Rotates only the displayed preview; the byte arrays handed to onPreviewFrame keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // If the surface was created while paused, surfaceCreated returned early with no camera,
        // so it is repeated here to start the preview.
        if (surface != null) {
            surfaceCreated(surface);
        }
    }

    @Override
    protected void onPause() {
        framePlayer.stopAnimation();
        // The callback is cleared before release, so no frame is delivered for a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        frameSaver.setOnStateChanged(null);
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arrive for as long as the preview runs, but they are kept only during a burst.
        if (frameSaver.isRunning()) {
            frameSaver.addFrame(data, previewWidth, previewHeight);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        // The surface can exist before onResume has opened the camera; onResume calls this method
        // again once it has.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraPreview", "preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Forgotten, so onResume does not start a preview on a destroyed surface.
        surface = null;
    }

    private String filesPath() {
        return getFilesDir().getPath();
    }

    private String newName(String extension) {
        // A millisecond timestamp keeps the names of exports made at different moments distinct.
        return "burst_" + System.currentTimeMillis() + "." + extension;
    }

    // one export at a time, of a finished burst; the playback pauses meanwhile
    private void save(IEncoder e) {
        // An export needs a finished, non-empty burst and no other export already running.
        if (encoder != null || frameSaver.isRunning() || frameSaver.getSize() == 0) {
            return;
        }
        framePlayer.stopAnimation();
        encoder = e;
        encoder.setOnEncoding(new OnEncoding() {
            public void onStart(String path) {
                progress = new ProgressDialog(CameraPreviewActivity.this);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMessage(path);
                progress.setMax(frameSaver.getSize());
                // Not cancelable, so the dialog ends only through the cancel button or onFinish.
                progress.setCancelable(false);
                progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                encoder.cancelEncoding(true);
                            }
                        });
                progress.show();
            }
            public void onAddFrame(int i) {
                // Adds one so that, with i counting from 0, the last of n frames fills a bar whose
                // maximum is n.
                progress.setProgress(i + 1);
            }
            public void onFinish(String path) {
                progress.dismiss();
                // Clearing the field allows capture and saving again.
                encoder = null;
                // A null path means the file was not saved, an empty one that the export was
                // cancelled, and any other path is where it was saved.
                status.setText(path == null ? getString(R.string.not_saved)
                        : path.length() == 0 ? getString(R.string.cancelled) : getString(R.string.saved, path));
                framePlayer.startAnimation();
            }
        });
        encoder.startEncoding();
    }
}
