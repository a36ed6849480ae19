/*
 * Exercises FaceInHoleView with a synthetic template and photo. The template is a 100 x 100 blue
 * bitmap with a transparent 40 x 40 hole, and the photo is a one-colour 50 x 25 bitmap. Both are
 * written as PNG files to a temporary folder and loaded by path. preset recomputes the sticker
 * numbers from the view's Img objects, and pixel renders the whole view to sample colours. Tests
 * check the photo's first fit into the hole, the brightness, saturation, hue and temperature
 * controls, and one- and two-finger gestures.
 */
package com.zentenia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FaceInHoleViewTest {
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	// template 100x100 with the hole { 20, 30, 60, 70 }; photo 50x25, made 80x40 template pixels to cover it
	private static final double[] HOLE = { 20, 30, 60, 70 };
	private FaceInHoleView view;

	@Before
	public void setUp() throws Exception {
		Bitmap template = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		template.eraseColor(Color.BLUE);
		// Clears the pixels from x 20 to 59 and y 30 to 69, the same rectangle HOLE gives as left,
		// top, right, bottom.
		for (int y = 30; y < 70; y++) for (int x = 20; x < 60; x++) template.setPixel(x, y, Color.TRANSPARENT);
		Bitmap photo = Bitmap.createBitmap(50, 25, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 100, 50));

		view = new FaceInHoleView(RuntimeEnvironment.getApplication());
		view.addFaceInHole(save(template, "t.png"));
		view.addPhoto(save(photo, "p.png"), HOLE);
		view.layout(0, 0, 300, 200); // laid out after the pictures came
	}

	private String save(Bitmap bitmap, String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		// PNG is lossless, so the exact colours survive the file round trip and can be compared by
		// equality.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/** The numbers FaceInHoleService.getFilterPreset gives the StickerFilter: x, y, scaleW, scaleH. */
	private double[] preset() {
		// Worked numbers for the initial state. The template has minX 50 and scale 2, so its
		// scaled width is 200. The photo's centre is at view x 130, giving (130 - 50) / 200 = 0.4.
		// Its scale is 160 / 50 = 3.2, giving 3.2 / 2 * 50 = 80 template pixels.
		FaceInHoleView.Img photo = view.getPhoto();
		FaceInHoleView.Img template = view.getFaceInHole();
		return new double[] {
				(photo.getCenterX() - template.getMinX()) / template.getScaledWidth(),
				(photo.getCenterY() - template.getMinY()) / template.getScaledHeight(),
				photo.getScaleX() / template.getScaleX() * photo.getSrcWidth(),
				photo.getScaleY() / template.getScaleY() * photo.getSrcHeight() };
	}

	private int pixel(int x, int y) {
		// A new 300 x 200 bitmap, the view's laid-out size, is made for each sample, so every call
		// draws the current state.
		Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	private void touch(int action, float... xy) {
		// xy holds one x, y pair per pointer. Pointer ids are 0 to n - 1 in argument order.
		int n = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0 and the precisions are 1; the view only needs the action and
		// the coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void photoFillsTheHoleUnderTheTemplate() {
		// template fitted: 200x200 centred, so 2 view pixels per template pixel, from x = 50
		assertEquals(50, view.getFaceInHole().getMinX(), 1e-6);
		assertEquals(2, view.getFaceInHole().getScaleX(), 1e-6);
		double[] preset = preset();
		assertEquals(0.4, preset[0], 1e-6);
		assertEquals(0.5, preset[1], 1e-6);
		assertEquals(80, preset[2], 1e-6);
		assertEquals(40, preset[3], 1e-6);

		// View (70, 100) is template pixel (10, 50), outside the hole, so the blue template hides
		// the photo there.
		assertEquals(Color.BLUE, pixel(70, 100));         // template on top of the photo
		// View (130, 100) is template pixel (40, 50), inside the hole.
		int inHole = pixel(50 + 40 * 2, 50 * 2);           // photo seen through the hole
		assertEquals(Color.rgb(200, 100, 50), inHole);

		view.setBrightness(0.5f);
		// Brightness 0.5 is expected to halve red 200 to about 100.
		assertEquals(100, Color.red(pixel(130, 100)), 2);
		view.setBrightness(1);
		// With saturation 0, the red and blue channels must agree within 2.
		view.setSaturation(0);
		int grey = pixel(130, 100);
		assertEquals(Color.red(grey), Color.blue(grey), 2);
		view.setSaturation(1);
		view.setHue(120);
		assertNotEquals(inHole, pixel(130, 100));
		view.setHue(0);
		// Temperature 1 is expected to raise red above 200 and pull blue below 50, starting from
		// 200 and 50.
		view.setTemperature(1);
		assertTrue(Color.red(pixel(130, 100)) > 200 && Color.blue(pixel(130, 100)) < 50);
	}

	@Test
	public void oneFingerMovesTwoFingersZoomAndTurn() {
		FaceInHoleView.Img photo = view.getPhoto();
		double x = photo.getCenterX(), y = photo.getCenterY(), scale = photo.getScaleX();

		// One finger moving by (10, 4) view pixels must move the centre by the same amount. At 2
		// view pixels per template pixel that is 5 template pixels, so the x fraction becomes (140
		// - 50) / 200 = 0.45.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 110, 104);
		touch(MotionEvent.ACTION_UP, 110, 104);
		assertEquals(x + 10, photo.getCenterX(), 1e-4);
		assertEquals(y + 4, photo.getCenterY(), 1e-4);
		assertEquals(0.45, preset()[0], 1e-4); // 10 view pixels = 5 template pixels of 100

		x = photo.getCenterX();
		y = photo.getCenterY();
		float cx = (float) x, cy = (float) y;
		// Two fingers 40 pixels apart horizontally move to 80 pixels apart vertically around the
		// same midpoint. The spread doubles and the line between them turns a quarter, so the
		// centre stays put, the scale doubles and the angle becomes 90.
		touch(MotionEvent.ACTION_DOWN, cx - 20, cy);
		// Putting index 1 in the action's pointer-index bits marks the second finger going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
		touch(MotionEvent.ACTION_MOVE, cx, cy - 40, cx, cy + 40);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - 40, cx, cy + 40);
		touch(MotionEvent.ACTION_UP, cx, cy - 40);
		assertEquals(x, photo.getCenterX(), 1e-3);
		assertEquals(y, photo.getCenterY(), 1e-3);
		assertEquals(2 * scale, photo.getScaleX(), 1e-4);
		assertEquals(90, photo.getAngle(), 1e-3);
		// The photo's width in template pixels doubles from 80 to 160.
		assertEquals(160, preset()[2], 1e-3);
		// turned a quarter: the bounds are as wide as the photo is high (2 x 40 template pixels)
		assertEquals(160, photo.getMaxX() - photo.getMinX(), 1e-3);
	}
}
