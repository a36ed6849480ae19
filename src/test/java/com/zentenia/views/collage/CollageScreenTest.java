/*
 * Drives CollageActivity through its main flow. It chooses layouts from the strip, fills tiles
 * through the GET_CONTENT result, pans, and pinch-zooms with the delayed zoom cache. It then uses
 * the framing tools with cancel and OK, recreates the activity to check restored state, and
 * reports an unreadable file. Shared helpers build two-colour pictures, dispatch multi-pointer
 * touches, render the view, compare colours within a tolerance, and wait for background loading
 * while idling the main looper. Two more tests cover cancelled touches and moveFile when the copy
 * fails.
 */
package com.zentenia.views.collage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentenia.app_photoeditor.CollageActivity;
import com.zentenia.plasticsurgery.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollageScreenTest {

	/** A picture whose top half is red and bottom half blue, saved as PNG, or JPEG with the EXIF orientation. */
	static File photo(String name, int w, int h, int orientation) throws Exception {
		// Blue everywhere, then red in the top half through the clip. For an odd height, h / 2
		// rounds down, so blue gets the extra row.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		Canvas c = new Canvas(b);
		c.clipRect(0, 0, w, h / 2);
		c.drawColor(Color.RED);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG when there is no orientation, otherwise JPEG so EXIF can carry one. JPEG stays
			// lossy even at quality 100, hence the tolerance in assertColor.
			b.compress(orientation == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			// The orientation is written into the saved file after compression.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.saveAttributes();
		}
		return f;
	}

	static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0; the pointer index for POINTER_DOWN and POINTER_UP comes from
		// the caller's action bits.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		// One MOVE, so the view sees a single jump from start to end.
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
		// results posted by background loading get delivered; if the condition is still false, the
		// final assertion fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void assertColor(int expected, int actual) {
		// Each channel must be within 15 of the expected value. The message shows the actual
		// colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	static Bitmap draw(View v) {
		// The view must already be laid out: with width 0, createBitmap throws
		// IllegalArgumentException.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Taps the tile at (x, y) and answers the photo picker with the file. */
	static void pickPhoto(Activity activity, CollageView view, float x, float y, File file) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// The tap must have started a request. getNextStartedActivityForResult removes it from the
		// queue, so a later check for null sees only new requests.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		// Answers with the request's own intent so the result matches the request the activity
		// made.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void screenFlow() throws Exception {
		// setup runs create, start, resume and visible, so the views are laid out before any
		// touch.
		ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class).setup();
		CollageActivity activity = controller.get();
		CollageView view = activity.findViewById(R.id.collageView);
		ViewGroup strip = activity.findViewById(R.id.layoutStrip);
		// The strip is expected to hold one child per layout.
		assertEquals(DipticClassicLayout.layouts.length, strip.getChildCount());
		Bitmap icon = ((BitmapDrawable)((ImageView)strip.getChildAt(0)).getDrawable()).getBitmap(); // two halves
		// On the first icon, x 32 must be redder than x 20 by more than 32.
		assertTrue(Color.red(icon.getPixel(32, 32)) > Color.red(icon.getPixel(20, 32)) + 32); // the dividing line
		// Clicking children 30, 60 and then 0 must select the layout with that id each time.
		// Ending on 0 leaves the two-tile layout used below.
		for (int i : new int[] { 30, 60, 0 }) {
			strip.getChildAt(i).performClick();
			assertEquals(i, view.getLayout().getId());
		}
		// two tiles side by side, 160 x 320 each; a 800 x 700 PNG and a 300 x 600 JPEG turned a quarter clockwise by EXIF
		ClassicLayoutTile left = view.getLayout().getTiles().get(0), right = view.getLayout().getTiles().get(1);
		// (80, 160) is the centre of the left 160 x 320 tile.
		pickPhoto(activity, view, 80, 160, photo("a.png", 800, 700, 0));
		await(() -> left.getPicture().getData() != null);
		pickPhoto(activity, view, 240, 160, photo("b.jpg", 300, 600, ExifInterface.ORIENTATION_ROTATE_90));
		await(() -> right.getPicture().getData() != null);
		// The picked picture is expected to be copied into the app's files directory.
		assertTrue(left.getPicture().picturePath.startsWith(activity.getFilesDir().getPath()));
		Bitmap shot = draw(view);
		assertColor(Color.RED, shot.getPixel(80, 100));
		assertColor(Color.BLUE, shot.getPixel(80, 250));
		// EXIF ROTATE_90 moves the right picture's red half to its right, so x 200 is blue and x
		// 280 red.
		assertColor(Color.BLUE, shot.getPixel(200, 100)); // the right picture's red top half is turned to its right side
		assertColor(Color.RED, shot.getPixel(280, 100));

		// Dragging 20 pixels right takes the offset from -240 to -220.
		drag(view, 240, 160, 260, 160); // pan the active tile
		assertEquals(-220, right.getXOffset(), 0.01);
		touch(view, MotionEvent.ACTION_DOWN, 80, 160); // tapping a filled tile only makes it active
		touch(view, MotionEvent.ACTION_UP, 80, 160);
		// null means the tap started no new picker request.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		float zoom = left.getZoom();
		// Pointer index 1 in the action's index bits marks the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_DOWN, 60, 160);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 60, 160, 100, 160);
		// The fingers go from 40 to 80 pixels apart with the midpoint fixed at x 80, so the zoom
		// doubles.
		touch(view, MotionEvent.ACTION_MOVE, 40, 160, 120, 160);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, 40, 160, 120, 160);
		touch(view, MotionEvent.ACTION_UP, 40, 160);
		assertEquals(2 * zoom, left.getZoom(), 0.001);
		// Advances the main looper's clock by ZOOM_LOAD_DELAY so the delayed zoom-cache load
		// starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ZoomCache.ZOOM_LOAD_DELAY));
		await(() -> left.getPicture().getZoomCache() != null);
		ZoomCache cache = left.getPicture().getZoomCache();
		// At zoom 1, the cache holds the part of the full picture around the tile at full
		// resolution.
		assertEquals(1, cache.cacheZoom, 0.001); // full resolution of the part around the tile
		assertEquals((int)cache.zoomCacheBounds.width(), cache.bitmap.getWidth());
		assertColor(Color.RED, cache.bitmap.getPixel(0, 0)); // the part straddles the picture's middle
		assertColor(Color.BLUE, cache.bitmap.getPixel(0, cache.bitmap.getHeight() - 1));
		// Painting the cache bitmap green shows that drawing at this zoom uses the cache: the
		// tile's centre turns green.
		cache.bitmap = Bitmap.createBitmap(cache.bitmap.getWidth(), cache.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		cache.bitmap.eraseColor(Color.GREEN);
		assertColor(Color.GREEN, draw(view).getPixel(80, 160));

		// In framing mode, a drag starting on the divider at x 160 moves it.
		activity.findViewById(R.id.btnToolMove).performClick();
		assertTrue(view.isFraming());
		drag(view, 160, 160, 200, 160);
		// 40 pixels of 320 is 0.125, so the right edge goes from 0.5 to 0.625.
		assertEquals(0.625f, left.getBounds().right, 0.001);
		assertEquals(200, right.getScreenBounds().left, 0.01);
		activity.findViewById(R.id.btnToolFlipHorizontal).performClick();
		assertTrue(left.mirroredHorizontally());
		// A rotate with a horizontal mirror is expected to give angle 1 with the mirror turned
		// vertical.
		activity.findViewById(R.id.btnToolRotate).performClick();
		assertEquals(1, left.getAngle());
		assertTrue(left.mirroredVertically() && !left.mirroredHorizontally());
		activity.findViewById(R.id.btnToolFlipVertical).performClick();
		assertFalse(left.mirroredVertically());

		// Cancel must undo everything since framing started: bounds, angle, mirror, zoom and
		// offset. It animates back, so the sleep waits on the real clock for TILE_ANIMATION_TIME
		// plus 100 ms.
		activity.findViewById(R.id.btnCancel).performClick();
		Thread.sleep(ClassicTileManipulator.TILE_ANIMATION_TIME + 100);
		assertFalse(view.isFraming());
		assertEquals(0.5f, left.getBounds().right, 0.001);
		assertEquals(160, right.getScreenBounds().left, 0.01);
		assertEquals(0, left.getAngle());
		assertEquals(zoom, left.getZoom(), 0.001);
		assertEquals(-240, right.getXOffset(), 0.01);
		assertColor(Color.RED, draw(view).getPixel(80, 100));

		// This time the vertical flip and a 30-pixel pan are kept by OK. The red top half is now
		// at the bottom, so (80, 100) is blue.
		activity.findViewById(R.id.btnToolFlipVertical).performClick();
		drag(view, 80, 160, 110, 160);
		activity.findViewById(R.id.btnOK).performClick();
		shot = draw(view);
		assertColor(Color.BLUE, shot.getPixel(80, 100));
		// recreate destroys and rebuilds the activity. The new tiles must reload their pictures
		// and restore mirroring, offset and angle.
		activity = controller.recreate().get();
		view = activity.findViewById(R.id.collageView);
		ClassicLayoutTile left2 = view.getLayout().getTiles().get(0), right2 = view.getLayout().getTiles().get(1);
		await(() -> left2.getPicture().getData() != null && right2.getPicture().getData() != null);
		assertTrue(left2.mirroredVertically());
		assertEquals(left.getXOffset(), left2.getXOffset(), 0.01);
		assertEquals(1, right2.getAngle());
		Bitmap shot2 = draw(view);
		// Compares pixels exactly on a 40-pixel grid from (20, 60).
		for (int x = 20; x < 320; x += 40)
			for (int y = 60; y < 320; y += 40) // below the active tile's add-photo mark
				assertEquals(shot.getPixel(x, y), shot2.getPixel(x, y));

		// a file that is no picture: reported, the tile stays empty
		((ViewGroup)activity.findViewById(R.id.layoutStrip)).getChildAt(1).performClick();
		// Plain text bytes, which no image decoder accepts.
		File bad = new File(activity.getCacheDir(), "bad.jpg");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a picture".getBytes());
		}
		// Tapping (160, 80) on layout 1 must fill its tile 0.
		pickPhoto(activity, view, 160, 80, bad);
		// Waits for the error toast; after that the tile's data and path must both still be null.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.collage_load_error), ShadowToast.getTextOfLatestToast());
		assertNull(view.getLayout().getTiles().get(0).getPicture().getData());
		assertNull(view.getLayout().getTiles().get(0).getPicture().picturePath);
	}

	@Test
	public void aCancelledTouchLeavesNoTrackerOrBackupBehind() throws Exception {
		CollageActivity activity = Robolectric.buildActivity(CollageActivity.class).setup().get();
		CollageView view = activity.findViewById(R.id.collageView);
		ClassicLayoutTile left = view.getLayout().getTiles().get(0);
		// A system cancel after the press must not block the next tap from opening the picker,
		// which pickPhoto asserts.
		touch(view, MotionEvent.ACTION_DOWN, 80, 160); // cancelled by the system: the next tap still picks
		touch(view, MotionEvent.ACTION_CANCEL, 80, 160);
		pickPhoto(activity, view, 80, 160, photo("a.png", 800, 700, 0));
		await(() -> left.getPicture().getData() != null);

		// Turns framing on and then cancels a divider drag partway through.
		activity.findViewById(R.id.btnToolMove).performClick();
		touch(view, MotionEvent.ACTION_DOWN, 160, 160); // the divider's drag cancelled
		touch(view, MotionEvent.ACTION_MOVE, 180, 160);
		touch(view, MotionEvent.ACTION_CANCEL, 180, 160);
		// A second click is expected to leave framing, so the drag below pans the picture.
		activity.findViewById(R.id.btnToolMove).performClick();
		drag(view, 80, 160, 70, 160); // pan the picture
		float offsetX = left.getXOffset();
		activity.findViewById(R.id.btnToolMove).performClick();
		// Back in framing, this drag must leave the left picture's offset where the pan put it.
		drag(view, 180, 160, 190, 160); // the next drag starts from the panned picture
		assertEquals(offsetX, left.getXOffset(), 0.01);
	}

	@Test
	public void aFailedCopyKeepsTheSourceFile() throws Exception {
		File src = photo("c.png", 10, 10, 0);
		try {
			// The target folder does not exist, so the copy must throw IOException.
			ImageLoadTask.moveFile(src.getPath(), new File(src.getParentFile(), "missing/c.png").getPath(), true, null);
			// Reached only if moveFile returned without throwing.
			fail();
		} catch (IOException e) {
			assertTrue(src.exists()); // no such folder: the copy failed, so the source is not unlinked
		}
	}
}
