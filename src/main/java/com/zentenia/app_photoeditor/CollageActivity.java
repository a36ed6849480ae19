/*
 * Runs the collage screen. It fills a strip with one icon per entry of
 * DipticClassicLayout.layouts, shows the chosen layout in the CollageView, and lets the user fill
 * each tile with a picked photo. A picked photo goes through a temporary file and an
 * ImageLoadTask, which reports back through onBitmapReady or onBitmapLoadError. The edit panel's
 * tools act on the active tile, and Cancel restores the view state that onShow saved. The layout's
 * JSON dump survives recreation through the saved instance state.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zentenia.panels.Structure;
import com.zentenia.panels.okcancel.CollageEditPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.plasticsurgery.R;
import com.zentenia.views.collage.ClassicLayoutIcon;
import com.zentenia.views.collage.ClassicLayoutTile;
import com.zentenia.views.collage.CollageView;
import com.zentenia.views.collage.DipticClassicLayout;
import com.zentenia.views.collage.ImageLoadTask;
import com.zentenia.views.collage.TileBitmapData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/** The collage screen: a CollageView, its edit panel and a strip of layouts to choose from. */
public class CollageActivity extends Activity implements CollageView.DipticCallbacks, ImageLoadTask.OnCompleteListener, IOkCancelListener {
	/**
	 * onActivityResult matches this request code to recognise the result of the photo pick.
	 */
	private static final int REQUEST_PICK_PHOTO = 1;
	private static final String STATE_LAYOUT = "layout";

	private CollageView collageView;
	private CollageEditPanel editPanel;
	/**
	 * The tile that the edit tools apply to. setLayout resets it to null, so no tool acts on a
	 * tile of a replaced layout.
	 */
	private ClassicLayoutTile activeTile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collage);

		collageView = (CollageView)findViewById(R.id.collageView);
		collageView.setCallbacksHandler(this);
		collageView.setRatio(1.0f);
		editPanel = (CollageEditPanel)findViewById(R.id.collageEditPanel);
		editPanel.setStructure(new Structure("CollageEdit"));
		editPanel.setListener(this);

		LinearLayout strip = (LinearLayout)findViewById(R.id.layoutStrip);
		// 64 dp in pixels: at a density of 2.0, each icon is 128 pixels square.
		int iconSize = (int)(64 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < DipticClassicLayout.layouts.length; i++) {
			// The listener needs a final copy of i. Each click builds a fresh layout instance for
			// that index.
			final int index = i;
			ImageView icon = new ImageView(this);
			icon.setImageBitmap(new ClassicLayoutIcon(this, loadLayout(index)).drawBitmap(iconSize, iconSize));
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setLayout(loadLayout(index));
				}
			});
			strip.addView(icon);
		}

		// With no saved state, the first layout is shown. Otherwise the dump's id picks the
		// layout, and its state is restored only after setLayout has attached it.
		String dump = savedInstanceState == null ? null : savedInstanceState.getString(STATE_LAYOUT);
		try {
			DipticClassicLayout layout = loadLayout(dump == null ? 0 : new JSONObject(dump).getInt("id"));
			setLayout(layout);
			if (dump != null) layout.restoreFromDump(dump);
		} catch (JSONException e) {
			// An unreadable dump makes the activity's creation fail.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString(STATE_LAYOUT, collageView.getLayout().dumpLayoutState());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private DipticClassicLayout loadLayout(int index) {
		try {
			return new DipticClassicLayout(index, getAssets());
		} catch (Exception e) {
			// Any failure to build a layout from the assets is rethrown unchecked, with the
			// layout's entry in the message.
			throw new RuntimeException("Layout " + DipticClassicLayout.layouts[index], e);
		}
	}

	private void setLayout(DipticClassicLayout layout) {
		// Manipulators are detached only when a layout is already set.
		if (collageView.getLayout() != null) collageView.detachManipulators();
		activeTile = null;
		collageView.setLayout(layout);
		// Sizes the layout at once only when the view already has a width, as it does when a
		// layout is chosen from the strip.
		if (collageView.getWidth() > 0) collageView.sizeChanged();
		editPanel.showPanel(null);
		collageView.invalidate();
	}

	/**
	 * The diptic's longer side. It is passed to ImageLoadTask and assignBitmap as the size that
	 * pictures are decoded and fitted to.
	 */
	private float getLayoutLargestSide() {
		return Math.max(collageView.getDipticWidth(), collageView.getDipticHeight());
	}

	/** Copies the picture at srcPath into a new file of the app's files and decodes it for the tile. */
	private void loadPicture(ClassicLayoutTile tile, String srcPath, boolean unlinkSrc) {
		try {
			// A uniquely named file in the app's files directory. If it can't be created, the
			// error is reported with isMemoryError set to false.
			File workFile = File.createTempFile("tile", null, getFilesDir());
			ImageLoadTask task = new ImageLoadTask();
			task.setTaskData(tile, getLayoutLargestSide(), srcPath, workFile.getPath(), unlinkSrc, getContentResolver());
			task.setOnCompleteListener(this);
			task.execute();
		} catch (IOException e) {
			onBitmapLoadError(srcPath, false, e.getMessage());
		}
	}

	/** Makes the tile active; an empty tile, or one tapped while active, asks for a photo. */
	@Override
	public void onTileTap(ClassicLayoutTile tile) {
		// This is decided before the active tile changes. A second tap on the active tile, or a
		// tap on a tile without a picture path, opens the picker.
		boolean pick = tile == activeTile || tile.getPicture().picturePath == null;
		if (activeTile != null) activeTile.setActive(false);
		activeTile = tile;
		tile.setActive(true);
		collageView.invalidate();
		if (pick) {
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores a cancelled pick, a result without a URI, and a result that arrives with no
		// active tile.
		if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null && activeTile != null) {
			// The new photo starts with fresh framing, because onBitmapReady passes this flag to
			// assignBitmap.
			activeTile.resetTransformations = true;
			// Passes unlinkSrc as false for the picked URI. Reloads of stored tile paths in
			// loadTilesContent pass true.
			loadPicture(activeTile, data.getData().toString(), false);
		}
	}

	@Override
	public void loadTilesContent() {
		for (ClassicLayoutTile tile : collageView.getLayout().getTiles()) {
			// Only tiles that have a path but no decoded data are loaded, so repeated calls skip
			// tiles that are already loaded.
			if (tile.getPicture().picturePath != null && tile.getPicture().getData() == null) {
				loadPicture(tile, tile.getPicture().picturePath, true);
			}
		}
	}

	@Override
	public void notifyTileActivity() {
		// a touch turned out to be a pan or pinch rather than a tap: nothing to update on this screen
	}

	@Override
	public void onBitmapReady(ClassicLayoutTile tile, TileBitmapData tbd) {
		if (tile.manipulator == null) return; // its layout was replaced while the picture loaded
		tile.assignBitmap(tbd, tile.resetTransformations, getLayoutLargestSide());
		editPanel.showPanel(null);
		collageView.invalidate();
	}

	@Override
	public void onBitmapLoadError(String path, boolean isMemoryError, String errorMessage) {
		// Every failure, whether it is a memory error or not, shows the same message.
		Toast.makeText(this, R.string.collage_load_error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onShow() {
		collageView.setFraming(false);
		// Saves the view's state so that onCancel can restore it.
		collageView.backupState();
		collageView.invalidate();
	}

	@Override
	public void onOK() {
		editPanel.showPanel(null);
	}

	@Override
	public void onCancel() {
		collageView.restoreState();
		editPanel.showPanel(null);
	}

	@Override
	public void onChange(Object... params) {
		// params[0] is the tool id as an Integer. TOOL_MOVE toggles framing even when no tile is
		// active, while the flip and rotate tools need an active tile.
		int tool = (Integer)params[0];
		if (tool == CollageEditPanel.TOOL_MOVE) {
			collageView.setFraming(!collageView.isFraming());
		} else if (activeTile != null) {
			if (tool == CollageEditPanel.TOOL_FLIP_HORIZONTAL) activeTile.mirrorHorizontally();
			else if (tool == CollageEditPanel.TOOL_FLIP_VERTICAL) activeTile.mirrorVertically();
			else if (tool == CollageEditPanel.TOOL_ROTATE) activeTile.rotate90();
		}
		collageView.invalidate();
	}

	@Override
	public void onStop(Object... params) {
	}

	@Override
	public void onChangeFromUser(Object... params) {
	}

	@Override
	public void onRestore() {
	}

	@Override
	public void onLocked(boolean state) {
	}
}
