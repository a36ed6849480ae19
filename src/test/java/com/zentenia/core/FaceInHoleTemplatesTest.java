/*
 * Robolectric tests of face-in-hole template preparation: AllocationMemory.addAlphaChannel joins a
 * colour picture with a separate alpha picture into a PNG, and ImageProcessing.defineHole returns
 * four numbers bounding a template's transparent hole. asset copies a bundled file from the sd/
 * assets into a temporary folder so both calls can work on real paths, and save does the same for
 * a generated bitmap.
 */
package com.zentenia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class FaceInHoleTemplatesTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private String asset(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sd/" + name);
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		// Copies in 4 KB blocks until read returns 0 or -1.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		in.close();
		out.close();
		return file.getPath();
	}

	@Test
	public void jpgTemplateGetsItsAlphaAndItsHoleIsFound() throws Exception {
		String jpg = asset("faceinhole1.jpg");
		String alpha = asset("faceinhole1-alpha.png");
		String png = jpg.replace(".jpg", ".png");

		// The third argument is a mask path; the test later checks that no file is left there.
		AllocationMemory.addAlphaChannel(jpg, alpha, jpg.replace(".jpg", "-mask.png"), png);

		Bitmap out = BitmapFactory.decodeFile(png);
		assertEquals(120, out.getWidth());
		// (60, 70) is inside the hole and must be fully transparent, while (5, 5) is opaque frame
		// whose red and blue are checked within 8 to allow for JPEG loss.
		assertEquals(0, Color.alpha(out.getPixel(60, 70)));
		int frame = out.getPixel(5, 5);
		assertEquals(255, Color.alpha(frame));
		assertEquals(70, Color.red(frame), 8);
		assertEquals(180, Color.blue(frame), 8);
		assertFalse(new File(jpg.replace(".jpg", "-mask.png")).exists());

		// The hole found in the PNG made from a JPEG may be off by one pixel; the bundled PNG's
		// must be exact.
		assertArrayEquals(new double[] { 30, 30, 90, 110 }, ImageProcessing.defineHole(png), 1);
		assertArrayEquals(new double[] { 20, 20, 100, 90 }, ImageProcessing.defineHole(asset("faceinhole2.png")), 0);
		assertArrayEquals(new double[] { 25, 50, 95, 140 }, ImageProcessing.defineHole(asset("faceinhole3.png")), 1);
	}

	@Test
	public void smallerAlphaIsStretchedAndOpaqueTemplateIsAllHole() throws Exception {
		Bitmap colours = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		colours.eraseColor(Color.RED);
		// A 4x2 alpha picture stretched over 40x20 gives each alpha pixel a 10x10 block: its
		// transparent pixel (0, 0) covers (2, 2), which must be mostly transparent, and the opaque
		// pixel (3, 1) covers (30, 15), which stays opaque and red.
		Bitmap alpha = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		alpha.eraseColor(Color.BLACK);
		alpha.setPixel(0, 0, Color.TRANSPARENT);
		String jpg = save(colours, "c.jpg", Bitmap.CompressFormat.JPEG);
		String png = new File(folder.getRoot(), "c.png").getPath();

		// A null mask path is accepted.
		AllocationMemory.addAlphaChannel(jpg, save(alpha, "c-alpha.png", Bitmap.CompressFormat.PNG), null, png);

		Bitmap out = BitmapFactory.decodeFile(png);
		assertEquals(40, out.getWidth());
		assertTrue(Color.alpha(out.getPixel(2, 2)) < 128);
		assertEquals(255, Color.alpha(out.getPixel(30, 15)));
		assertTrue(Color.red(out.getPixel(30, 15)) > 240);
		// A template with no transparency is all hole: the bounds are the whole 40x20 picture.
		assertArrayEquals(new double[] { 0, 0, 40, 20 }, ImageProcessing.defineHole(jpg), 0);
	}

	private String save(Bitmap bitmap, String name, Bitmap.CompressFormat format) throws Exception {
		File file = new File(folder.getRoot(), name);
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(format, 100, out);
		out.close();
		return file.getPath();
	}
}
