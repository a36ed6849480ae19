/*
 * Maps the "mirror" filter's "algorithm" string parameter to one of twenty integer codes, and
 * writes the chosen code back out as JSON. onSetParams reads entries from the inherited params
 * map. convertToJSON turns the current code back into the same string that selected it, so a value
 * set through params round-trips unchanged. Processing is reported as non-native.
 */
package com.zentenia.core.filters;

import android.graphics.Bitmap;

import com.zentenia.core.Filter;

import java.util.Map;

/**
 * Mirror Filter
 *
 */
public class MirrorFilter extends Filter {
  private static final long serialVersionUID = 1L;
  /**
   * The string for each code, in params and in JSON, is the constant's suffix in lower case. For
   * example, ALGORITHM_VERTICAL_OUTSIDE is written as "vertical_outside", and ALGORITHM_MIRROR_9
   * as "mirror_9".
   */
  public static final int ALGORITHM_HORIZONTAL_INSIDE = 1;
  public static final int ALGORITHM_HORIZONTAL_OUTSIDE = 2;
  public static final int ALGORITHM_VERTICAL_INSIDE = 3;
  public static final int ALGORITHM_VERTICAL_OUTSIDE = 4;
  public static final int ALGORITHM_MIRROR_5 = 5;
  public static final int ALGORITHM_MIRROR_6 = 6;
  public static final int ALGORITHM_MIRROR_7 = 7;
  public static final int ALGORITHM_MIRROR_8 = 8;
  public static final int ALGORITHM_MIRROR_9 = 9;
  public static final int ALGORITHM_MIRROR_10 = 10;
  public static final int ALGORITHM_MIRROR_11 = 11;
  public static final int ALGORITHM_MIRROR_12 = 12;
  public static final int ALGORITHM_MIRROR_13 = 13;
  public static final int ALGORITHM_MIRROR_14 = 14;
  public static final int ALGORITHM_MIRROR_15 = 15;
  public static final int ALGORITHM_MIRROR_16 = 16;
  public static final int ALGORITHM_MIRROR_17 = 17;
  public static final int ALGORITHM_MIRROR_18 = 18;
  public static final int ALGORITHM_MIRROR_19 = 19;
  public static final int ALGORITHM_MIRROR_20 = 20;

  /**
   * Holds one of the codes declared above, since it is assigned only from those constants. It
   * keeps its previous code when a value is not recognized.
   */
  private int algorithm = ALGORITHM_HORIZONTAL_INSIDE;

  public MirrorFilter(){
    this.filterName = "mirror";
  }
  @Override
  protected void onSetParams(){
    // Keys other than "algorithm" are skipped. Each if below is independent, but the strings are
    // all different, so at most one matches per entry. For example, "mirror_12" sets code 12 and
    // nothing else, while "Mirror_12" or "mirror_21" changes nothing.
    for(Map.Entry<String, String> param: this.params.entrySet()){
      String key = param.getKey();
      String value = param.getValue();

      // Matching uses String.equals, so keys and values must match exactly, including case.
      if(key.equals("algorithm")){
        if(value.equals("horizontal_inside")) this.algorithm = ALGORITHM_HORIZONTAL_INSIDE;
        if(value.equals("horizontal_outside")) this.algorithm = ALGORITHM_HORIZONTAL_OUTSIDE;
        if(value.equals("vertical_inside")) this.algorithm = ALGORITHM_VERTICAL_INSIDE;
        if(value.equals("vertical_outside")) this.algorithm = ALGORITHM_VERTICAL_OUTSIDE;
        if(value.equals("mirror_5")) this.algorithm = ALGORITHM_MIRROR_5;
        if(value.equals("mirror_6")) this.algorithm = ALGORITHM_MIRROR_6;
        if(value.equals("mirror_7")) this.algorithm = ALGORITHM_MIRROR_7;
        if(value.equals("mirror_8")) this.algorithm = ALGORITHM_MIRROR_8;
        if(value.equals("mirror_9")) this.algorithm = ALGORITHM_MIRROR_9;
        if(value.equals("mirror_10")) this.algorithm = ALGORITHM_MIRROR_10;
        if(value.equals("mirror_11")) this.algorithm = ALGORITHM_MIRROR_11;
        if(value.equals("mirror_12")) this.algorithm = ALGORITHM_MIRROR_12;
        if(value.equals("mirror_13")) this.algorithm = ALGORITHM_MIRROR_13;
        if(value.equals("mirror_14")) this.algorithm = ALGORITHM_MIRROR_14;
        if(value.equals("mirror_15")) this.algorithm = ALGORITHM_MIRROR_15;
        if(value.equals("mirror_16")) this.algorithm = ALGORITHM_MIRROR_16;
        if(value.equals("mirror_17")) this.algorithm = ALGORITHM_MIRROR_17;
        if(value.equals("mirror_18")) this.algorithm = ALGORITHM_MIRROR_18;
        if(value.equals("mirror_19")) this.algorithm = ALGORITHM_MIRROR_19;
        if(value.equals("mirror_20")) this.algorithm = ALGORITHM_MIRROR_20;
      }
    }
  }

  @Override
  public boolean hasNativeProcessing(){
    return false;
  }
  @Override
  public String convertToJSON() {
    String json = "{";
    
    json += "\"type\":\"" + filterName + "\",";

    json += "\"params\":[";
    
    // A single parameter object is written. Because algorithm always holds one of the twenty
    // codes, exactly one of the value pairs below is appended. For example, code 3 gives
    // {"name":"algorithm","value":"vertical_inside"}.
    json += "{";
    json += "\"name\":\"algorithm\",";
    
    if(algorithm == ALGORITHM_HORIZONTAL_INSIDE)
      json += "\"value\":\"horizontal_inside\"";
    
    if(algorithm == ALGORITHM_HORIZONTAL_OUTSIDE)
      json += "\"value\":\"horizontal_outside\"";
    
    if(algorithm == ALGORITHM_VERTICAL_INSIDE)
      json += "\"value\":\"vertical_inside\"";
    
    if(algorithm == ALGORITHM_VERTICAL_OUTSIDE)
      json += "\"value\":\"vertical_outside\"";
    
    if(algorithm == ALGORITHM_MIRROR_5)
      json += "\"value\":\"mirror_5\"";
    
    if(algorithm == ALGORITHM_MIRROR_6)
      json += "\"value\":\"mirror_6\"";
    
    if(algorithm == ALGORITHM_MIRROR_7)
      json += "\"value\":\"mirror_7\"";
    
    if(algorithm == ALGORITHM_MIRROR_8)
      json += "\"value\":\"mirror_8\"";
    
    if(algorithm == ALGORITHM_MIRROR_9)
      json += "\"value\":\"mirror_9\"";
    
    if(algorithm == ALGORITHM_MIRROR_10)
      json += "\"value\":\"mirror_10\"";
    
    if(algorithm == ALGORITHM_MIRROR_11)
      json += "\"value\":\"mirror_11\"";
    
    if(algorithm == ALGORITHM_MIRROR_12)
      json += "\"value\":\"mirror_12\"";
    
    if(algorithm == ALGORITHM_MIRROR_13)
      json += "\"value\":\"mirror_13\"";
    
    if(algorithm == ALGORITHM_MIRROR_14)
      json += "\"value\":\"mirror_14\"";
    
    if(algorithm == ALGORITHM_MIRROR_15)
      json += "\"value\":\"mirror_15\"";
    
    if(algorithm == ALGORITHM_MIRROR_16)
      json += "\"value\":\"mirror_16\"";
    
    if(algorithm == ALGORITHM_MIRROR_17)
      json += "\"value\":\"mirror_17\"";
    
    if(algorithm == ALGORITHM_MIRROR_18)
      json += "\"value\":\"mirror_18\"";
    
    if(algorithm == ALGORITHM_MIRROR_19)
      json += "\"value\":\"mirror_19\"";
    
    if(algorithm == ALGORITHM_MIRROR_20)
      json += "\"value\":\"mirror_20\"";
    
    // With the constructor's name and the default code, the full output is
    // {"type":"mirror","params":[{"name":"algorithm","value":"horizontal_inside"}]}.
    json += "}";

    json += "]";
    
    json += "}";

    return json;
  }
  @Deprecated
  private static native void nativeProcessing(Bitmap bitmap, int algorithm, int cellSize, int intensity);
}
