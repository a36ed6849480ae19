/*
 * Robolectric tests drive ChooseProcessingActivity through picking a picture, the warp panel, the
 * panel tree and processImage, checking what is shown, saved and handed to the filter engine. The
 * picture tests open the activity on a file URI holding a PNG of a 200x200 gradient, so any pixel
 * moved by a warp can be told from its neighbours. shot idles the main looper before drawing a
 * view into a bitmap, drag sends a 21-event touch stroke, and process installs a recording
 * callback and polls until two callbacks arrive. Filters are queued through the static
 * ServicesManager queue, and the last test checks that opening a new picture empties it.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zentenia.core.Filter;
import com.zentenia.core.Image2;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.filters.MirrorFilter;
import com.zentenia.core.filters.SquareFilter;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.plasticsurgery.R;
import com.zentenia.service.WarpService;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.WarpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseProcessingActivityTest {

	/** A 200x200 picture whose red grows to the right and green downwards. */
	private static Bitmap gradient() {
		// Integer division maps column 0..199 to red 0..255, so red reaches 255 only at x = 199,
		// and x = 110 gives 110*255/199 = 140; green does the same down the rows.
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				picture.setPixel(x, y, Color.rgb(x * 255 / 199, y * 255 / 199, 0));
			}
		}
		return picture;
	}

	private static byte[] png(Bitmap picture) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so a decoded copy of this picture can be compared exactly with sameAs.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static ChooseProcessingActivity open(byte[] picture) throws Exception {
		// The picture goes into a temp file in the cache directory and reaches the activity as a
		// file URI on its launch intent, the way an outside app would hand one in; setup() takes
		// the activity through create, start and resume.
		File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseProcessingActivity.class);
		return Robolectric.buildActivity(ChooseProcessingActivity.class, intent.setData(Uri.fromFile(file))).setup().get();
	}

	private static Bitmap shown(Activity editor) {
		// The casts expect the activity's image view to hold a BitmapDrawable; the returned bitmap
		// is compared by identity with mBitmap.
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	/** What the view shows on the screen at the next frame. */
	private static Bitmap shot(View view) {
		// Idling first runs any pending layout and redraw work, so the drawing reflects the latest
		// touch or click.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	private static boolean same(Bitmap a, Bitmap b, Rect r) {
		// Both bitmaps are cropped to the same rectangle and compared pixel for pixel, so r must
		// lie inside both.
		return Bitmap.createBitmap(a, r.left, r.top, r.width(), r.height())
				.sameAs(Bitmap.createBitmap(b, r.left, r.top, r.width(), r.height()));
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// Event 0 is DOWN, event 20 is UP and the 19 between are MOVEs, 10 ms apart on a shared
		// down time; positions are interpolated linearly, so a stroke from cx to cx + 30 is at cx
		// + 15 on event 10.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 20; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action,
					x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
		}
	}

	/** Runs processImage and waits for its end; returns the callbacks it made. */
	private static List<String> process(ChooseProcessingActivity editor) throws Exception {
		final List<String> calls = new ArrayList<String>();
		editor.setOnProcessingCallback(new ProcessingCallback() {
			@Override public void onStart() { calls.add("onStart"); }
			@Override public void onSuccess(String outFileName) { calls.add("onSuccess " + outFileName); }
			@Override public void onFail(Throwable error) { calls.add("onFail"); }
			@Override public void onCancelled() { calls.add("onCancelled"); }
			@Override public void onBitmapCreated(Bitmap bitmap) { calls.add("onBitmapCreated"); }
			@Override public void onBitmapCreated(Image2 bitmap) { calls.add("onBitmapCreated"); }
			@Override public void onBitmapCreatedOpenCV() { calls.add("onBitmapCreatedOpenCV"); }
		});
		editor.processImage();
		// Waits for at least two callbacks (onStart plus onSuccess or onFail), polling every 10 ms
		// for at most 1000 rounds (10 s) and idling the main looper so posted callbacks can run;
		// on timeout it returns whatever arrived, and the caller's assertions fail.
		for (int i = 0; calls.size() < 2 && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return calls;
	}

	/** A queued service adding one preset of the given filter. */
	private static IService service(final Filter filter) {
		return new IService() {
			// The service's action group is the filter's name, and it offers a single preset
			// holding only that filter.
			@Override public String getActionGroup() { return filter.getFilterName(); }
			@Override public ArrayList<Preset> getFilterPreset() {
				Preset preset = new Preset();
				preset.setFilters(new Filter[] { filter });
				return new ArrayList<Preset>(Arrays.asList(preset));
			}
		};
	}

	/** What the filter engine was handed. */
	private static List<String> engineLog() {
		List<String> log = new ArrayList<String>();
		// ShadowLog keeps what was written to android.util.Log, so the messages under the
		// FilterEngine tag are the filters the engine received, one entry each.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FilterEngine")) log.add(item.msg);
		return log;
	}

	@Test
	public void asksForAPictureAndKeepsItInTheAppsFiles() throws Exception {
		// With no data on the launch intent, the activity must ask for a picture through a
		// GET_CONTENT request for any image type.
		ChooseProcessingActivity editor = Robolectric.buildActivity(ChooseProcessingActivity.class).setup().get();
		Intent ask = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
		assertEquals("image/*", ask.getType());
		Uri uri = Uri.parse("content://pictures/1");
		// The content resolver is given the PNG bytes for this URI, so the result carrying the URI
		// can be read as if a gallery had supplied it.
		shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(gradient())));
		shadowOf(editor).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(uri));

		// The chosen picture is copied into the app's files directory, and that copy, the decoded
		// mBitmap and the shown bitmap must all match the gradient.
		File kept = new File(editor.originalFileNames.get(0));
		assertEquals(editor.getFilesDir(), kept.getParentFile());
		assertTrue(BitmapFactory.decodeFile(kept.getPath()).sameAs(gradient()));
		assertTrue(editor.mBitmap.sameAs(gradient()));
		assertSame(editor.mBitmap, shown(editor));

		// A cancelled picker leaves no picture to edit, so the activity finishes; so does a launch
		// with a file URI that does not exist.
		ChooseProcessingActivity cancelled = Robolectric.buildActivity(ChooseProcessingActivity.class).setup().get();
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());

		Intent missing = new Intent(editor, ChooseProcessingActivity.class).setData(Uri.fromFile(new File(editor.getCacheDir(), "missing.png")));
		assertTrue(Robolectric.buildActivity(ChooseProcessingActivity.class, missing).setup().get().isFinishing());
	}

	@Test
	public void warpKeepsTheDraggedPictureOnOkOnly() throws Exception {
		Bitmap original = gradient();
		ChooseProcessingActivity editor = open(png(original));
		// The first item of the Main panel opens the warp view.
		LauncherItemView warpItem = ((ButtonPanel) editor.panelManager.getPanel("Main")).getItems().get(0);
		warpItem.performClick();
		WarpView warp = editor.warpView;
		assertEquals(View.VISIBLE, warp.getVisibility());

		Bitmap start = shot(warp), before = start;
		int cx = warp.getWidth() / 2, cy = warp.getHeight() / 2; // the picture's centre
		// near covers the stroke (cx to cx + 30) with some margin; far is the top 10-pixel strip,
		// well away from it, where no tool may change anything.
		Rect near = new Rect(cx - 20, cy - 20, cx + 50, cy + 20), far = new Rect(0, 0, warp.getWidth(), 10);
		// the whole picture fits the view: its top and bottom rows at the view's edges, black beside it
		assertTrue(Color.green(start.getPixel(cx, 0)) < 4 && Color.green(start.getPixel(cx, warp.getHeight() - 1)) > 251);
		assertEquals(Color.BLACK, start.getPixel(0, cy));
		// Each tool is compared with the state the previous tool left, so pull, push, move and the
		// eraser must each change the area near the stroke and nothing far away.
		for (int tool : new int[] { R.id.warpPull, R.id.warpPush, R.id.warpMove, R.id.warpEraser }) {
			editor.findViewById(tool).performClick();
			drag(warp, cx, cy, cx + 30, cy);
			Bitmap after = shot(warp);
			assertFalse(same(before, after, near));
			assertTrue(same(before, after, far));
			before = after;
		}
		editor.findViewById(R.id.warpGrid).performClick();
		assertFalse(shot(warp).sameAs(before));
		int right = warp.getWidth() - 1;
		while (before.getPixel(right, cy) == Color.BLACK) right--; // the picture's last column: the grid's right edge
		Bitmap grid = shot(warp);
		for (int y = cy - 20; y < cy + 20; y++) assertEquals(Color.BLACK, grid.getPixel(right, y));
		// Turning the grid off again and restoring must give back exactly the first frame drawn.
		editor.findViewById(R.id.warpGrid).performClick();
		editor.findViewById(R.id.warpRestore).performClick();
		assertTrue(shot(warp).sameAs(start));

		// OK: the picture moved right where the drag went, and only there
		editor.findViewById(R.id.warpMove).performClick();
		// A 60-pixel move stroke carries the picture's left, less red, columns to the right, so
		// after OK the pixel at (110, 100), originally red 140, must be clearly less red, while
		// (10, 10), far from the stroke, is unchanged.
		drag(warp, cx - 30, cy, cx + 30, cy);
		editor.findViewById(R.id.btnOK).performClick();
		Bitmap warped = editor.mBitmap;
		assertTrue(Color.red(warped.getPixel(110, 100)) < Color.red(original.getPixel(110, 100)) - 5);
		assertEquals(original.getPixel(10, 10), warped.getPixel(10, 10));
		assertSame(warped, shown(editor));
		assertEquals(View.GONE, warp.getVisibility());
		// OK also hides the warp view and returns to the Main panel.
		assertSame(editor.panelManager.getPanel("Main"), editor.panelManager.getCurrPanel());

		warpItem.performClick();
		shot(warp);
		// After Cancel the stroke is dropped: mBitmap is still the same warped object and its far
		// pixels are untouched.
		drag(warp, cx - 30, cy, cx + 30, cy);
		editor.findViewById(R.id.btnCancel).performClick();
		assertSame(warped, editor.mBitmap);
		assertEquals(original.getPixel(10, 10), warped.getPixel(10, 10));
		assertEquals(View.GONE, warp.getVisibility());

		// later processing starts from the warped picture
		process(editor);
		// processImage starts from mBitmap, so the saved file must decode to the warped picture.
		assertTrue(BitmapFactory.decodeFile(editor.getTempProcessedFileName2()).sameAs(warped));

		// handed the picture at another size, the eraser still leaves an unwarped picture as it is
		warpItem.performClick();
		// After the view is handed a 100x100 copy of the picture with no warp applied, an eraser
		// stroke has nothing to undo and must leave the view as it was.
		warp.recalcAndDraw(Bitmap.createScaledBitmap(original, 100, 100, true));
		editor.findViewById(R.id.warpEraser).performClick();
		before = shot(warp);
		drag(warp, cx, cy, cx + 30, cy);
		assertTrue(shot(warp).sameAs(before));

		// the warp works on a copy: an opaque picture (as a JPEG decodes) stays opaque
		editor.findViewById(R.id.btnCancel).performClick();
		// Clearing the alpha flag makes mBitmap opaque, as a decoded JPEG is; opening the warp
		// must not set that flag on it again.
		editor.mBitmap.setHasAlpha(false);
		warpItem.performClick();
		assertFalse(editor.mBitmap.hasAlpha());
	}

	@Test
	public void processImageWritesThePictureOrFails() throws Exception {
		ChooseProcessingActivity editor = open(png(gradient()));
		// The callbacks must be exactly onStart and then onSuccess naming the temp output file,
		// which must decode to the unchanged gradient and set faceInHoleProcessedFileReady.
		String out = editor.getTempProcessedFileName2();
		assertEquals(Arrays.asList("onStart", "onSuccess " + out), process(editor));
		assertTrue(BitmapFactory.decodeFile(out).sameAs(gradient()));
		assertTrue(editor.faceInHoleProcessedFileReady);

		// A WarpService offers no presets, so of the two queued services only the SquareFilter
		// reaches the engine, once; the output still decodes to the gradient.
		ServicesManager.addToQueue(new WarpService(editor, editor.panelManager, "Warp", "warp")); // no presets
		ServicesManager.addToQueue(service(new SquareFilter()));
		ShadowLog.clear();
		// The old output is deleted so the second run has to write the file again.
		new File(out).delete();
		assertEquals(Arrays.asList("onStart", "onSuccess " + out), process(editor));
		assertEquals(Arrays.asList(new SquareFilter().convertToJSON()), engineLog());
		assertTrue(BitmapFactory.decodeFile(out).sameAs(gradient()));

		// Bytes that do not decode as a picture must end in onFail after onStart, with the ready
		// flag left false.
		ChooseProcessingActivity unreadable = open("not a picture".getBytes());
		assertEquals(Arrays.asList("onStart", "onFail"), process(unreadable));
		assertFalse(unreadable.faceInHoleProcessedFileReady);
	}

	@Test
	public void itemsOpenTheirPanelAndUpLevelReturnsToTheRoot() throws Exception {
		ChooseProcessingActivity editor = open(png(gradient()));
		PanelManager panels = editor.panelManager;
		ButtonPanel main = (ButtonPanel) panels.getPanel("Main");
		OKCancelPanel warp = (OKCancelPanel) panels.getPanel("OKCancelWarp");
		final List<String> states = new ArrayList<String>();
		main.setOnStateListener(new ButtonPanel.OnStateListener() {
			@Override public void onShow(List<LauncherItemView> items) { states.add("onShow " + items.size()); }
			@Override public void onHide() { states.add("onHide"); }
		});
		assertSame(main, panels.getCurrPanel());
		// The root panel has nothing above it, so upLevel leaves Main current.
		panels.upLevel(); // the root panel has no panel above it
		assertSame(main, panels.getCurrPanel());

		LauncherItemView item = main.getItems().get(0);
		// A locked item reports the click to its service, seen here as an enable2 message under
		// the Warp tag, and does not open its panel.
		item.locked = true;
		item.performClick(); // told to the service; the panel is not opened
		assertSame(main, panels.getCurrPanel());
		assertEquals("enable2", ShadowLog.getLogsForTag("Warp").get(0).msg);

		item.locked = false;
		item.performClick();
		assertSame(warp, panels.getCurrPanel());
		assertSame(main, warp.getRootPanel());
		assertEquals(View.GONE, main.getVisibility());
		assertEquals(View.VISIBLE, warp.getVisibility());
		panels.upLevel();
		assertSame(main, panels.getCurrPanel());
		assertEquals(View.VISIBLE, main.getVisibility());
		assertEquals(View.GONE, warp.getVisibility());
		// The listener was added after Main was first shown, so it records only the hide when Warp
		// opens and the show of Main's 2 items on the way back.
		assertEquals(Arrays.asList("onHide", "onShow 2"), states);

		// A panel opened directly with ShowPanel, with Main as its root, also returns to Main on
		// Cancel.
		panels.ShowPanel("OKCancelWarp", main);
		editor.findViewById(R.id.btnCancel).performClick();
		assertSame(main, panels.getCurrPanel());
		assertEquals(View.VISIBLE, main.getVisibility());
	}

	@Test
	public void theQueueIsLiveAndEmptyForANewPicture() throws Exception {
		ChooseProcessingActivity editor = open(png(gradient()));
		ServicesManager.addToQueue(service(new SquareFilter()));
		ServicesManager.addToQueue(service(new MirrorFilter()));
		// Removing the first entry after both were queued must be seen by the next processImage,
		// so only the mirror filter reaches the engine.
		ServicesManager.getServicesQueue().remove(0); // as a service takes itself out
		ShadowLog.clear();
		process(editor);
		assertEquals(Arrays.asList(new MirrorFilter().convertToJSON()), engineLog());

		open(png(gradient()));
		// Opening a new picture leaves the service queue empty.
		assertTrue(ServicesManager.getServicesQueue().isEmpty());
	}
}
