package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Buffers outside the Java heap for the camera frames, and the templates' alpha channel (natively done before; plain Java now).
 */
public class AllocationMemory {

	/** A direct buffer of size bytes, not held by any global reference. */
	public static Object allocNativeBufferWithoutGlobal(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	/** Nothing to release by hand: a direct buffer's memory is freed once the buffer is no longer referenced. */
	public static void freeNativeBufferWithoutGlobal(ByteBuffer buffer) {
	}

	/**
	 * Writes outPng: the colours of jpg with the transparency (alpha channel) of alphaPng, stretched to
	 * the jpg's size. maskPng is not written: nothing reads it. Writes nothing when a picture can't be read.
	 */
	public static void addAlphaChannel(String jpg, String alphaPng, String maskPng, String outPng) {
		Bitmap colours = BitmapFactory.decodeFile(jpg);
		Bitmap alpha = BitmapFactory.decodeFile(alphaPng);
		if (colours == null || alpha == null) return;
		int width = colours.getWidth();
		int height = colours.getHeight();
		if (alpha.getWidth() != width || alpha.getHeight() != height) {
			alpha = Bitmap.createScaledBitmap(alpha, width, height, true);
		}
		int[] pixels = new int[width * height];
		int[] alphas = new int[width * height];
		colours.getPixels(pixels, 0, width, 0, 0, width, height);
		alpha.getPixels(alphas, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (alphas[i] & 0xff000000) | (pixels[i] & 0x00ffffff);
		}
		Bitmap out = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		try {
			FileOutputStream stream = new FileOutputStream(outPng);
			out.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		colours.recycle();
		alpha.recycle();
		out.recycle();
	}
}
