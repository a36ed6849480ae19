/*
 * Holds the settings for a face detection step: onSetParams copies the faceScannerName entry from
 * the inherited params map into a field, and convertToJSON writes the filter type and that one
 * parameter back out as a JSON object.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Map;

public class DetectFaceFilter extends Filter {

    private static final long serialVersionUID = 1L;
    private String faceScannerName = "";

    public DetectFaceFilter() {
        this.filterName = "detect_face";
    }

    @Override
    protected void onSetParams() {
        // Keys other than faceScannerName are ignored, and the field keeps its earlier value when
        // that key is absent.
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals("faceScannerName")) {
                this.faceScannerName = value;
            }
        }
    }

    @Deprecated
    private static native void nativeProcessing(Bitmap bitmap, int fileListLenght, int height, int width);

    @Override
    public boolean hasNativeProcessing() {
        return false;
    }

    @Override
    public String convertToJSON() {
        // For scanner name abc the result is
        // {"type":"detect_face","params":[{"name":"faceScannerName","value":"abc"}]}.
        String str = "{";
        str += "\"type\":\"" + this.filterName + "\",";
        str += "\"params\":[";
        str += "{";
        str += "\"name\":\"faceScannerName\",";
        str += "\"value\":\"" + this.faceScannerName + "\"";
        str += "}";
        str += "]";
        str += "}";
        return str;
    }
}
