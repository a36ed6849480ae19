/*
 * Holds the settings for a dilation step with one integer parameter, size: onSetParams parses it
 * from the inherited params map, and convertToJSON writes the type and size back out as a JSON
 * object.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Map;

public class DilationFilter extends Filter {

    private static final long serialVersionUID = 1L;
    /**
     * Stays 5 unless the params map carries a size entry.
     */
    private int size = 5;

    public DilationFilter() {
        this.filterName = "dilation";
    }

    @Override
    protected void onSetParams() {
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals("size")) {
                // A value that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException, which propagates out of onSetParams.
                this.size = Integer.parseInt(value);
            }
        }
    }

    @Deprecated
    private static native void nativeProcessing(Bitmap bitmap, int w, int h, int size);

    @Override
    public boolean hasNativeProcessing() {
        return false;
    }

    @Override
    public String convertToJSON() {
        String str = "{";
        str += "\"type\":\"" + this.filterName + "\",";
        str += "\"params\":[";
        str += "{";
        str += "\"name\":\"size\",";
        // The integer is written as a quoted string, so size 5 yields "value":"5".
        str += "\"value\":\"" + this.size + "\"";
        str += "}";
        str += "]";
        str += "}";
        return str;
    }
}
