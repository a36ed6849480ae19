/*
 * Defines a filter tagged "sheet_detection" that walks its string parameter map whenever
 * parameters are set, reports no native processing, and serializes itself as its type with an
 * empty params array.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Map;

public class SheetDetectionFilter extends Filter {

	private static final long serialVersionUID = 1L;
	public SheetDetectionFilter() {
		filterName = "sheet_detection";
	}
	
	@Override
	protected void onSetParams() {
		for(Map.Entry<String, String> param: params.entrySet()){
			String key = param.getKey();
			String value = param.getValue();
			
		}
	}
	
@Override
	public boolean hasNativeProcessing(){
		return false;
	}
@Override
	public String convertToJSON(){
		// No parameter is written here, so the result is always
		// {"type":"sheet_detection","params":[]} whatever entries were set.
		String string = "{";
		string = string + "\"type\":\"";
        string = string + filterName + "\",";
		string = string + "\"params\":[";
		string = string + "]";
		string = string + "}";
		return string;
	}
@Deprecated
	private static native void nativeProcessing(Bitmap img, int n1, int n2, int n3);
}
