/*
 * Compares dot-separated numeric version strings and returns -1, 0 or 1 like a comparator, with
 * null ordered below any string.
 */
package com.lorrorio.code.lib.mobile;

public class MobileUtils {
  
  public static int compareNativeVersion(String v1, String v2) {

    if(v1 == null) {
      if(v2 == null) {
        return 0;
      } else {
        return -1;
      }
    }
    if(v2 == null) {
      return 1;
    }
    
    // Equal strings return 0 before any parsing, even when they are not numeric.
    if(v1.equals(v2)) return 0; 
    
    String[] parts1 = v1.split("\\.");
    String[] parts2 = v2.split("\\.");
    
    int i=0;
    // Parts compare as integers, so "1.10" beats "1.9". If v1 still has parts after v2 runs out,
    // v1 wins: "1.0" against "1" gives 1.
    for(;i!=parts1.length;++i) {
      if(parts2.length == i) {
        return 1;
      }
      try {
        int v1Digit = Integer.parseInt(parts1[i]);
        int v2Digit = Integer.parseInt(parts2[i]);
        if(v1Digit > v2Digit) {
          return 1;
        } else if (v2Digit > v1Digit) {
          return -1;
        } else {
          continue;
        }
      } catch (NumberFormatException e) {
        // A non-numeric part in either string gives -1, whichever side holds it.
        return -1;
      }
    }
    // At this point, we have v1Digit == v2Digit for all fields up to this point, but
    // v2 might have additional fields that aren't present in v1. Version strings with
    // additional fields are assumed to be greater, so we need to do some more checking.
    if (i == parts2.length) {
      return 0;
    } else {
      return -1;
    }
  }
}
