/*
 * Holds the settings of a sticker drawn onto an image. They are filled either from a map of param
 * names to strings or through the setters. The filter engine receives them as JSON with the type
 * "sticker". onSetParams parses each recognised name into its field, and any field whose name is
 * absent keeps its current value. convertToJSON always writes all ten params, each value as a
 * quoted string.
 */
package com.zentenia.core.filters;

import com.zentenia.core.Filter;

import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Sticker Filter: draws a picture (path under assets/sd/) onto the image. x and y are the centre of the
 * image as a fraction of the sticker, scaleW and scaleH its size in sticker pixels, angle in degrees;
 * reverseBlend puts the image under the sticker (face in hole).
 */
public class StickerFilter extends Filter {
	private static final long serialVersionUID = 1L;

	private String path = "";
	private double x = 0.5;
	private double y = 0.5;
	private double scaleW = 1;
	private double scaleH = 1;
	private double angle = 0;
	private int alpha = 255;
	private int color = 0;
	private float brightness = 1;
	private boolean reverseBlend = false;

	public StickerFilter() {
		filterName = "sticker";
	}

	@Override
	protected void onSetParams() {
		// Names that are not recognised are ignored. A numeric value that fails to parse throws
		// NumberFormatException, and any entries handled before it have already been applied.
		Iterator<Entry<String, String>> iter = params.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			String name = entry.getKey();
			String value = entry.getValue();

			if (name.equals("path")) path = value;
			if (name.equals("x")) x = Double.parseDouble(value);
			if (name.equals("y")) y = Double.parseDouble(value);
			if (name.equals("scaleW")) scaleW = Double.parseDouble(value);
			if (name.equals("scaleH")) scaleH = Double.parseDouble(value);
			if (name.equals("angle")) angle = Double.parseDouble(value);
			if (name.equals("alpha")) alpha = Integer.parseInt(value);
			if (name.equals("color")) color = Integer.parseInt(value);
			if (name.equals("brightness")) brightness = Float.parseFloat(value);
			// Boolean.parseBoolean never throws. It returns true only for "true", in any case, and
			// false for anything else.
			if (name.equals("reverseBlend")) reverseBlend = Boolean.parseBoolean(value);
		}
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setScaleW(double scaleW) {
		this.scaleW = scaleW;
	}

	public void setScaleH(double scaleH) {
		this.scaleH = scaleH;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public void setReverseBlend(boolean reverseBlend) {
		this.reverseBlend = reverseBlend;
	}

	@Override
	public boolean hasNativeProcessing() {
		// Always false for this filter.
		return false;
	}

	private static String param(String name, Object value) {
		// Builds one name/value entry by string concatenation. The double x 0.5 becomes "0.5", and
		// reverseBlend false becomes "false".
		return "{\"name\":\"" + name + "\",\"value\":\"" + value + "\"}";
	}

	@Override
	public String convertToJSON() {
		// Every param is followed by a comma except the last, reverseBlend, so the params array
		// holds exactly ten objects.
		String json = "{";
		json += "\"type\":\"" + filterName + "\",";
		json += "\"params\":[";
		json += param("path", path) + ",";
		json += param("x", x) + ",";
		json += param("y", y) + ",";
		json += param("scaleW", scaleW) + ",";
		json += param("scaleH", scaleH) + ",";
		json += param("angle", angle) + ",";
		json += param("alpha", alpha) + ",";
		json += param("color", color) + ",";
		json += param("brightness", brightness) + ",";
		json += param("reverseBlend", reverseBlend);
		json += "]";
		json += "}";
		return json;
	}
}
