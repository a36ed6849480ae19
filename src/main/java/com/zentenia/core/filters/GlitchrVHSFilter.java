/*
 * Configures the "glitchr_vhs" image filter, which has an interlace flag and two sets of strike
 * bounds and scales held as doubles. These are read from a string parameter map and serialized
 * back to JSON under the same names. The first strike set defaults to bounds 0.3 and 0.6, while
 * the second set defaults to -1 for both bounds.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Iterator;
import java.util.Map.Entry;

public class GlitchrVHSFilter extends Filter {
	private static final long serialVersionUID = 1L;
	
	private boolean use_interlace = true;
	private double top_strike = .3;
	private double bottom_strike = .6;
	private double strike_scale = 2;
	private double top_strike2 = -1;
	private double bottom_strike2 = -1;
	private double strike_scale2 = 2;
	
	public GlitchrVHSFilter() {
		filterName = "glitchr_vhs";
	}
	
	@Override
	protected void onSetParams() {
		Iterator<Entry<String, String>> iter = params.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			String name = entry.getKey();
			String value = entry.getValue();
			
			// Boolean.parseBoolean returns true only for "true" in any letter case, so any other
			// text, including a misspelling, sets the flag to false instead of failing.
			if (name.equals("use_interlace")) use_interlace = Boolean.parseBoolean(value);
			// Each double key is matched on its own and unknown keys are skipped. A value that
			// Double.parseDouble cannot read throws NumberFormatException, and any fields already
			// assigned earlier in the loop stay changed.
			if (name.equals("top_strike")) top_strike = Double.parseDouble(value);
			if (name.equals("bottom_strike")) bottom_strike = Double.parseDouble(value);
			if (name.equals("strike_scale")) strike_scale = Double.parseDouble(value);
			if (name.equals("top_strike2")) top_strike2 = Double.parseDouble(value);
			if (name.equals("bottom_strike2")) bottom_strike2 = Double.parseDouble(value);
			if (name.equals("strike_scale2")) strike_scale2 = Double.parseDouble(value);
		}
	}
	
	@Override
	public boolean hasNativeProcessing() {
		return false;
	}
	
	@Deprecated
	private static native void nativeProcessing(Bitmap bitmap, int width, int height, int offset);
	
	@Override
	public String convertToJSON() {
		String json = "{";
    	json += "\"type\":\"" + filterName + "\",";
    	json += "\"params\":[";
    	json += "{";
    	json += "\"name\":\"use_interlace\",";
    	json += "\"value\":\"" + use_interlace + "\"";
    	json += "},";
    	json += "{";
    	json += "\"name\":\"top_strike\",";
    	// Doubles are written with Java's default formatting inside quotes, so the default 0.3
    	// becomes "0.3" and the scale 2 becomes "2.0". Parsing that text back with
    	// Double.parseDouble gives the same value.
    	json += "\"value\":\"" + top_strike + "\"";
    	json += "},";
    	json += "{";
    	json += "\"name\":\"bottom_strike\",";
    	json += "\"value\":\"" + bottom_strike + "\"";
    	json += "},";
    	json += "{";
    	json += "\"name\":\"strike_scale\",";
    	json += "\"value\":\"" + strike_scale + "\"";
    	json += "},";
    	json += "{";
    	json += "\"name\":\"top_strike2\",";
    	json += "\"value\":\"" + top_strike2 + "\"";
    	json += "},";
    	json += "{";
    	json += "\"name\":\"bottom_strike2\",";
    	json += "\"value\":\"" + bottom_strike2 + "\"";
    	json += "},";
    	json += "{";
    	json += "\"name\":\"strike_scale2\",";
    	json += "\"value\":\"" + strike_scale2 + "\"";
    	json += "}";
    	json += "]";
    	json += "}";
    	
		return json;
	}
}
