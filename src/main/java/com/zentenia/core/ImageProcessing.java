package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageProcessing {

	/**
	 * Finds the hole of a face-in-hole template: the bounds of its transparent pixels (alpha under 128).
	 * Returns { left, top, right, bottom } in template pixels (right and bottom exclusive), the numbers
	 * FaceInHoleView.addPhoto takes; the whole template when it has no transparent pixel.
	 */
	public static double[] defineHole(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int left = width, top = height, right = -1, bottom = -1;
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				if ((row[x] >>> 24) < 128) {
					if (x < left) left = x;
					if (x > right) right = x;
					if (y < top) top = y;
					bottom = y;
				}
			}
		}
		bitmap.recycle();
		if (right < 0) {
			return new double[] { 0, 0, width, height };
		}
		return new double[] { left, top, right + 1, bottom + 1 };
	}
}
