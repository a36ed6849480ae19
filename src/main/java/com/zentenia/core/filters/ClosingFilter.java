/*
 * Holds the integer kernel size of the filter named "closing", parsing it from the inherited
 * string parameters and writing it back as JSON.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Map;

public class ClosingFilter extends Filter {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 4 unless onSetParams finds a kernel_size entry.
     */
    private int kernel_size = 4;

    public ClosingFilter() {
        this.filterName = "closing";
    }

    @Override
    protected void onSetParams()
    {
        for(Map.Entry<String, String> entry : this.params.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            if(key.equals("kernel_size")){
                // parseInt throws NumberFormatException on non-numeric text; other keys are
                // ignored.
                this.kernel_size = Integer.parseInt(value);
            }
        }

    }

    @Override
    public boolean hasNativeProcessing()
    {
        return false;
    }

    @Deprecated
    private native static void nativeProcessing(Bitmap baseBitmap, int bitmapWidth, int bitmapHeight, int kernel_size);

    @Override
    public String convertToJSON(){
		String str = "{";
	    str += "\"type\":\""+this.filterName+"\",";

	    str += "\"params\":[";
	    {
	    	str += "{";
	    	str += "\"name\":\"kernel_size\",";
	    	// The size is quoted, so JSON carries it as a string, e.g. "value":"4" by default.
	    	str += "\"value\":\""+this.kernel_size+"\"";
	    	str += "}";
	    }
	    str += "]";
	    
	    str += "}";
	    return str;
	}
}
