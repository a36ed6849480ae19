/*
 * Holds the settings of a collage border: width, border colour, whether inner and outer corners
 * are rounded and by how much, and a background colour, with accessors and a readable toString.
 */
package com.zentenia.views.collage;

public class BorderEffectsParams {
	/**
	 * Defaults: width 15 and rounding degree 5; both colours start as HSL(0,0,0), each field with
	 * its own instance.
	 */
	private int width = 15;
	private HSL borderColor = new HSL(0,0,0);
	private boolean roundedInside = false; 
	private boolean roundedOutside = false;
	private int roundingDegree = 5;
	private HSL backgroundColor = new HSL(0,0, 0);
	
	public int getBorderWidth() {
		return width;
	}
	public void setBorderWidth(int borderWidth) {
		this.width = borderWidth;
	}
	public HSL getBorderColor() {
		return borderColor;
	}
	public void setBorderColor(HSL borderColor) {
		// Setters store the given HSL reference, so later changes by the caller show up here.
		this.borderColor = borderColor;
	}
	public boolean isRoundedInside() {
		return roundedInside;
	}
	public void setRoundedInside(boolean roundedInside) {
		this.roundedInside = roundedInside;
	}
	public boolean isRoundedOutside() {
		return roundedOutside;
	}
	public void setRoundedOutside(boolean roundedOutside) {
		this.roundedOutside = roundedOutside;
	}
	public int getRoundingDegree() {
		return roundingDegree;
	}
	public void setRoundingDegree(int roundingDegree) {
		this.roundingDegree = roundingDegree;
	}
	public HSL getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(HSL backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public BorderEffectsParams(int borderWidth, HSL borderColor,
			boolean roundedInside, boolean roundedOutside, int roundingDegree,
			HSL backgroundColor) {
		this();
		this.width = borderWidth;
		this.borderColor = borderColor;
		this.roundedInside = roundedInside;
		this.roundedOutside = roundedOutside;
		this.roundingDegree = roundingDegree;
		this.backgroundColor = backgroundColor;
	}
	public BorderEffectsParams() {
	}
	@Override
	public String toString() {
		// Colours are shown through HSL's own toString.
		String result = "width: "+width+", borderColor: "+borderColor+
				", roundedInside: " + roundedInside + ", roundedOutside: " + roundedOutside + 
				", roundingDegree: "+roundingDegree+", backgroundColor: "+backgroundColor;
		return result;
	}

	
}
