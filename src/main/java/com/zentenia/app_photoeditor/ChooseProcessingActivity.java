/*
 * Runs the photo editor. It copies a picture, either passed in the intent or picked by the user,
 * into the app's files, decodes it into mBitmap and shows it. A PanelManager drives the tool
 * panels: the main panel plus the warp and face-in-hole panels, each registered with its service.
 * The warp and face-in-hole views are shown over the picture while their tools are active.
 * processImage collects the presets of the queued services, renders them on a background thread
 * into a fixed file, and reports the result to a ProcessingCallback on the UI thread.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentenia.billing.BillingStandIn;
import com.zentenia.core.FilterEngine;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.Structure;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.plasticsurgery.R;
import com.zentenia.service.FaceInHoleService;
import com.zentenia.service.WarpService;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;
import com.zentenia.views.WarpView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photo editor: shows the picture it is given (or asks for one), with the panel bar of its tools.
 */
public class ChooseProcessingActivity extends Activity {
	private static final String TAG = "ChooseProcessing";
	/**
	 * onActivityResult ignores every other request code.
	 */
	private static final int REQUEST_PICTURE = 1;
	private static final String REMOVE_ADS_PRODUCT = "com.zentenia.plasticsurgery.removeads";

	/**
	 * The current picture: openPicture sets it, applyWarp replaces it, and processImage renders
	 * from it.
	 */
	public Bitmap mBitmap;
	public WarpView warpView;
	public FaceInHoleView faceInHole;
	public ArrayList<String> originalFileNames = new ArrayList<String>();
	/**
	 * Set by each processImage run: true after a success, false after a failure.
	 */
	public boolean faceInHoleProcessedFileReady = false;
	PanelManager panelManager;
	private ImageView image;
	private View warpTools;
	private GridPagerPanel grid;
	private View removeAds;
	private ProcessingCallback processingCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_processing);
		image = (ImageView) findViewById(R.id.image);
		warpView = (WarpView) findViewById(R.id.warpView);
		warpTools = findViewById(R.id.warpTools);
		faceInHole = (FaceInHoleView) findViewById(R.id.faceInHole);
		grid = (GridPagerPanel) findViewById(R.id.grid);
		removeAds = findViewById(R.id.removeAds);
		// The path ends with '/', because Structure.faceInHole appends the file names directly.
		String templates = getExternalFilesDir(null) + "/assets/sd/";
		// Done before the panels are built, since the face-in-hole items name files in this folder
		// and the grid decodes them from there.
		copyTemplates(templates);

		// a new picture: no service applied yet
		ServicesManager.getServicesQueue().clear();
		// select looks up the service by the name of the panel an item opens, so every panel a
		// main item names ("OKCancelWarp", "FaceInHole") must be registered with a service.
		panelManager = new PanelManager((ViewGroup) findViewById(R.id.panelBar));
		panelManager.addPanel(new ButtonPanel(this), Structure.MAIN, null);
		panelManager.addPanel(new OKCancelPanel(this), Structure.OK_CANCEL_WARP,
				new WarpService(this, panelManager, "Warp", "warp"));
		FaceInHoleService faceInHoleService = new FaceInHoleService(this, panelManager, "FaceInHole", "faceinhole");
		// The same service backs both face-in-hole panels, so the template items and the OK/cancel
		// bar reach one instance.
		panelManager.addPanel(new ButtonPanel(this), Structure.faceInHole(templates), faceInHoleService);
		panelManager.addPanel(new OKCancelBarsPanel(this), Structure.OK_CANCEL_FACE_IN_HOLE, faceInHoleService);
		// The main panel is shown first, with no panel to hide.
		panelManager.ShowPanel(Structure.MAIN.name, null);

		Uri uri = getIntent().getData();
		if (uri != null) {
			openPicture(uri);
		} else {
			// No picture was passed in, so one is picked; the result comes back in
			// onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE);
		}
	}

	/** From a panel of items, Back goes up to the panel that opened it. */
	@Override
	public void onBackPressed() {
		IPanel panel = panelManager.getCurrPanel();
		// Only a button panel that was opened from another goes up a level; anywhere else the
		// default back handling finishes the activity.
		if (panel instanceof ButtonPanel && panel.getRootPanel() != null) panelManager.upLevel();
		else super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICTURE) return;
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			openPicture(data.getData());
		} else {
			// A cancelled or empty pick finishes the editor, because it has no picture to work on.
			finish();
		}
	}

	/** Copies the picture into the app's files and shows it. */
	private void openPicture(Uri uri) {
		// A fixed name, so each opened picture overwrites the copy of the previous one.
		File file = new File(getFilesDir(), "original");
		try {
			copy(getContentResolver().openInputStream(uri), file);
		} catch (IOException e) {
			Log.e(TAG, "can't open " + uri, e);
			// The partial copy is deleted, so decodeFile below returns null and the editor
			// finishes.
			file.delete();
		}
		originalFileNames.clear();
		originalFileNames.add(file.getPath());
		mBitmap = BitmapFactory.decodeFile(file.getPath());
		image.setImageBitmap(mBitmap);
		if (mBitmap == null) finish(); // as for a cancelled pick: no tool on no picture
	}

	private static void copy(InputStream in, File file) throws IOException {
		// try-with-resources closes both streams even when a read or write fails, out before in.
		try (in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	/** Copies the face-in-hole templates of the assets (assets/sd) into dir when they are missing there. */
	private void copyTemplates(String dir) {
		new File(dir).mkdirs();
		try {
			for (String name : getAssets().list("sd")) {
				File file = new File(dir, name);
				// An existing file is kept, so each template is copied only once and a changed
				// asset does not replace an earlier copy.
				if (!file.exists()) copy(getAssets().open("sd/" + name), file);
			}
		} catch (IOException e) {
			// Because the loop is inside the try, one failed copy stops the templates after it.
			Log.e(TAG, "can't copy the templates", e);
		}
	}

	public void enableWarpView() {
		warpView.setVisibility(View.VISIBLE);
		warpTools.setVisibility(View.VISIBLE);
	}

	/** Hides the WarpView and goes back to the panel that opened the Warp panel. */
	public void disableWarpView() {
		warpView.setVisibility(View.GONE);
		warpTools.setVisibility(View.GONE);
		// Returns to the root panel that select set when the Warp item was tapped.
		panelManager.upLevel();
	}

	/** Keeps the warped picture as the editor's picture. */
	public void applyWarp() {
		// The warp is rendered onto the current picture before the result is read back.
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
		// Only the ids listed here do anything; any other view is ignored.
		case R.id.warpRestore: warpView.restore(); break;
		}
	}

	public void enableFaceInHole() {
		faceInHole.setVisibility(View.VISIBLE);
		// INVISIBLE, unlike GONE, keeps the image's place in the layout while the face-in-hole
		// view covers it.
		image.setVisibility(View.INVISIBLE);
	}

	public void disableFaceInHole() {
		faceInHole.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
	}

	public void hideRemoveAdsButton() {
		removeAds.setVisibility(View.GONE);
	}

	public void onRemoveAds(View v) {
		showBuyDialog(Arrays.asList(REMOVE_ADS_PRODUCT));
	}

	/** Shows the items of a panel in the grid; a tapped one goes to the listener. */
	public void showGrid(ButtonPanel panel, String actionGroup, List<LauncherItemView> items,
			GridPagerPanel.OnGridItemClickListener listener) {
		// setItems removes the previous items, so the grid shows only this panel's items.
		grid.setItems(items, listener);
		grid.setVisibility(View.VISIBLE);
	}

	public void hideGrid() {
		grid.setVisibility(View.GONE);
	}

	public static boolean isItemPurchased(Context context, String productId) {
		return BillingStandIn.isPurchased(productId);
	}

	/** Offers to buy the first of the products (any of them unlocks the item). */
	public void showBuyDialog(final List<String> productIds) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.buy_title)
				.setMessage(getString(R.string.buy_message, productIds.get(0)))
				.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A false result from purchase is reported to the user in a toast.
						if (!BillingStandIn.purchase(productIds.get(0))) {
							Toast.makeText(ChooseProcessingActivity.this, R.string.purchase_refused, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public String getTempProcessedFileName2() {
		// A fixed path in the files folder, overwritten by every processImage run.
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
		// Captured at the call, so a later setOnProcessingCallback or a new mBitmap does not
		// affect a run already started.
		final ProcessingCallback callback = processingCallback;
		final Bitmap picture = mBitmap;
		// Called before the worker thread starts.
		if (callback != null) callback.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Throwable error = null;
				try {
					ArrayList<Preset> presets = new ArrayList<Preset>();
					// Presets are collected in queue order, and a service that returns null adds
					// none.
					for (IService service : ServicesManager.getServicesQueue()) {
						ArrayList<Preset> servicePresets = service.getFilterPreset();
						if (servicePresets != null) presets.addAll(servicePresets);
					}
					FilterEngine.process(picture, presets, getTempProcessedFileName2());
				} catch (Throwable e) {
					error = e;
				}
				final Throwable failure = error;
				// The views and the callback are touched only on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						faceInHoleProcessedFileReady = failure == null;
						if (failure == null) {
							// Decodes the file this run has just written.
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
