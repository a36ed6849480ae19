/*
 * Holds a colour as three ints that are set once in the constructor and never changed; for
 * example, toString on new HSL(10, 50, 75) gives "HSL(10, 50, 75)".
 */
package com.zentenia.views.collage;

/** A colour as hue, saturation and luminosity, each 0..100 (see CollageView.hsl2rgb). */
public class HSL {
	private int hue;
	private int saturation;
	private int luminosity;

	public HSL(int hue, int saturation, int luminosity) {
		this.hue = hue;
		this.saturation = saturation;
		this.luminosity = luminosity;
	}

	public int getHue() {
		return hue;
	}

	public int getSaturation() {
		return saturation;
	}

	public int getLuminosity() {
		return luminosity;
	}

	@Override
	public String toString() {
		return "HSL(" + hue + ", " + saturation + ", " + luminosity + ")";
	}
}
