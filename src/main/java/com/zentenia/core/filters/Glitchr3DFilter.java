/*
 * Configures an image filter named "glitchr_3d" that has a single integer offset, defaulting to
 * 20. The offset can be set from a string parameter map and written back out as a JSON object
 * under the same parameter name.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Iterator;
import java.util.Map.Entry;

public class Glitchr3DFilter extends Filter {
	private static final long serialVersionUID = 1L;
	
	private int offset = 20;
	
	public Glitchr3DFilter() {
		filterName = "glitchr_3d";
	}
	
	@Override
	protected void onSetParams() {
		Iterator<Entry<String, String>> iter = params.entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			String name = entry.getKey();
			String value = entry.getValue();
			
			// Keys other than "offset" are ignored, and a value that is not an integer makes
			// Integer.parseInt throw NumberFormatException.
			if (name.equals("offset")) offset = Integer.parseInt(value);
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
    	json += "\"name\":\"offset\",";
    	// With the default offset, the result is
    	// {"type":"glitchr_3d","params":[{"name":"offset","value":"20"}]}, with the number written
    	// as a quoted string.
    	json += "\"value\":\"" + offset + "\"";
    	json += "}";
    	json += "]";
    	json += "}";
    	
		return json;
	}
}
