/*
 * Defines a filter tagged "save_image" that accepts no parameters, reports no native processing
 * and serializes itself as only its type with an empty params array.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

public class SaveImageFilter extends Filter {

	private static final long serialVersionUID = 1L;
	public SaveImageFilter() {
		filterName = "save_image";
	}
	
	@Override
	protected void onSetParams() {
		
	}
	
@Override
	public boolean hasNativeProcessing(){
		return false;
	}
@Override
	public String convertToJSON(){
		// Concatenation yields {"type":"save_image","params":[]}, taking the name from the
		// constructor.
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
