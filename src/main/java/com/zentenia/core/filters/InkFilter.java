/*
 * Defines the "ink" filter, which takes no parameters: onSetParams ignores whatever params were
 * set, processing is reported as non-native, and its JSON form holds only the type name.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

/**
 * Ink Filter
 *
 */
public class InkFilter extends Filter {
  private static final long serialVersionUID = 1L;

  public InkFilter(){
    this.filterName = "ink";
  }
  @Override
  protected void onSetParams(){
  }
  @Override
  public boolean hasNativeProcessing(){
    return false;
  }
  @Override
  public String convertToJSON() {
    // With the name set in the constructor, the result is {"type":"ink","params":[]}.
    String json = "{";

    json += "\"type\":\"" + filterName + "\",";

    json += "\"params\":[";
    json += "]";

    json += "}";

    return json;
  }
  @Deprecated
  private static native void nativeProcessing(Bitmap bitmap, int[] DECS_buf, int[] TilesMap_buf, int[] TilesEOT_buf);
}
