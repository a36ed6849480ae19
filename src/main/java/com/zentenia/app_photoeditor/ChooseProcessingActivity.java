package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentenia.core.FilterEngine;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.Structure;
import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.plasticsurgery.R;
import com.zentenia.service.WarpService;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.WarpView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The photo editor: shows the picture it is given (or asks for one), with the panel bar of its tools.
 */
public class ChooseProcessingActivity extends Activity {
	private static final String TAG = "ChooseProcessing";
	private static final int REQUEST_PICTURE = 1;

	public Bitmap mBitmap;
	public WarpView warpView;
	public ArrayList<String> originalFileNames = new ArrayList<String>();
	public boolean faceInHoleProcessedFileReady = false;
	PanelManager panelManager;
	private ImageView image;
	private View warpTools;
	private ProcessingCallback processingCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_processing);
		image = (ImageView) findViewById(R.id.image);
		warpView = (WarpView) findViewById(R.id.warpView);
		warpTools = findViewById(R.id.warpTools);

		// a new picture: no service applied yet
		ServicesManager.getServicesQueue().clear();
		panelManager = new PanelManager((ViewGroup) findViewById(R.id.panelBar));
		panelManager.addPanel(new ButtonPanel(this), Structure.MAIN, null);
		panelManager.addPanel(new OKCancelPanel(this), Structure.OK_CANCEL_WARP,
				new WarpService(this, panelManager, "Warp", "warp"));
		panelManager.ShowPanel(Structure.MAIN.name, null);

		Uri uri = getIntent().getData();
		if (uri != null) {
			openPicture(uri);
		} else {
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICTURE) return;
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			openPicture(data.getData());
		} else {
			finish();
		}
	}

	/** Copies the picture into the app's files and shows it. */
	private void openPicture(Uri uri) {
		File file = new File(getFilesDir(), "original");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "can't open " + uri, e);
			file.delete();
		}
		originalFileNames.clear();
		originalFileNames.add(file.getPath());
		mBitmap = BitmapFactory.decodeFile(file.getPath());
		image.setImageBitmap(mBitmap);
	}

	public void enableWarpView() {
		warpView.setVisibility(View.VISIBLE);
		warpTools.setVisibility(View.VISIBLE);
	}

	/** Hides the WarpView and goes back to the panel that opened the Warp panel. */
	public void disableWarpView() {
		warpView.setVisibility(View.GONE);
		warpTools.setVisibility(View.GONE);
		panelManager.upLevel();
	}

	/** Keeps the warped picture as the editor's picture. */
	public void applyWarp() {
		warpView.recalcAndDraw(mBitmap);
		// a copy: the WarpView recycles its bitmaps on the next warp
		mBitmap = warpView.getWarpBitmap().copy(Bitmap.Config.ARGB_8888, true);
		image.setImageBitmap(mBitmap);
		disableWarpView();
	}

	public void onWarpTool(View v) {
		switch (v.getId()) {
		case R.id.warpPull: warpView.setMode(WarpView.MODE_WARP_PULL); break;
		case R.id.warpPush: warpView.setMode(WarpView.MODE_WARP_PUSH); break;
		case R.id.warpMove: warpView.setMode(WarpView.MODE_WARP_MOVE); break;
		case R.id.warpEraser: warpView.setMode(WarpView.MODE_WARP_ERASER); break;
		case R.id.warpGrid: warpView.toggleGrid(); break;
		case R.id.warpRestore: warpView.restore(); break;
		}
	}

	public String getTempProcessedFileName2() {
		return new File(getFilesDir(), "processed2.png").getPath();
	}

	public void setOnProcessingCallback(ProcessingCallback callback) {
		processingCallback = callback;
	}

	/**
	 * Renders the presets of the queued services onto the picture, off the UI thread, into
	 * getTempProcessedFileName2(); then shows the result and tells the callback.
	 */
	public void processImage() {
		final ProcessingCallback callback = processingCallback;
		final Bitmap picture = mBitmap;
		if (callback != null) callback.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Throwable error = null;
				try {
					ArrayList<Preset> presets = new ArrayList<Preset>();
					for (IService service : ServicesManager.getServicesQueue()) {
						ArrayList<Preset> servicePresets = service.getFilterPreset();
						if (servicePresets != null) presets.addAll(servicePresets);
					}
					FilterEngine.process(picture, presets, getTempProcessedFileName2());
				} catch (Throwable e) {
					error = e;
				}
				final Throwable failure = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						faceInHoleProcessedFileReady = failure == null;
						if (failure == null) {
							image.setImageBitmap(BitmapFactory.decodeFile(getTempProcessedFileName2()));
							if (callback != null) callback.onSuccess(getTempProcessedFileName2());
						} else {
							Log.e(TAG, "processing failed", failure);
							if (callback != null) callback.onFail(failure);
						}
					}
				});
			}
		}).start();
	}
}
