/*
 * Holds contrast, saturation and lightness values, where 50 is neutral, and rebuilds a ColorFilter
 * from them after every change so that getColorFilter always matches the current values.
 */
package com.zentenia.views.collage;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class PhotoEffectsParams {

	
	private int contrast = 50;
	private int saturation = 50;
	private int lightness = 50;
	private ColorFilter colorFilter = null;
	private ColorMatrix colorMatrix = new ColorMatrix();
	
	
	public PhotoEffectsParams() {
		buildColorFilter();
	}
	
	public int getContrast() {
		return contrast;
	}
	
	public void setContrast(int contrast) {
		this.contrast = contrast;
		buildColorFilter();
	}
	
	public int getSaturation() {
		return saturation;
	}
	
	public void setSaturation(int saturation) {
		this.saturation = saturation;
		buildColorFilter();
	}
	
	public int getLightness() {
		return lightness;
	}
	
	public void setLightness(int lightness) {
		this.lightness = lightness;
		buildColorFilter();
	}
	
	public void reset() {
		contrast = 50;
		saturation = 50;
		lightness = 50;
		buildColorFilter();
	}
	
	public PhotoEffectsParams(int contrast, int saturation, int lightness) {
		this();
		this.contrast = contrast;
		this.saturation = saturation;
		this.lightness = lightness;
		buildColorFilter();
	}
	
	public ColorFilter getColorFilter() {
		return colorFilter;
	}
	
	@Override
	public String toString() {
		String result = "Contrast: " + contrast + ", Saturation: " + saturation +  ", Lightness: " + lightness;
		return result;
	}
	
	
	/**
	 * Builds a 4x5 colour matrix. setSaturation starts a fresh matrix, lightness 0..100 becomes an
	 * offset of -192..+192, and contrast scales the RGB 3x3 block by value/50. The loop never
	 * touches the offsets at indices 4, 9 and 14, so adding them first gives the same result.
	 * Example: contrast 100 gives scale 2 and translate -128, so grey 128 stays at 128.
	 */
	private void buildColorFilter() {
		colorMatrix.setSaturation(getSaturation() / 50.0f);
		float[] values = colorMatrix.getArray();
		float scontrast = getContrast() / 50.0f;
		float shift = (getLightness() * 384.0f / 100.0f - 192.0f);
		// keep mid-grey fixed while scaling contrast
		float translate = shift + (128.0f - 128.0f * scontrast);
		values[4] += translate;
		values[9] += translate;
		values[14] += translate;
		for (int mrow = 0; mrow < 3; ++mrow) {
			for (int mcol = 0; mcol < 3; ++mcol) {
				values[mrow * 5 + mcol] *= scontrast;
			}
		}
		colorMatrix.set(values);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
	}
	
}
