/*
 * Static helpers for byte arrays and strings: zeroing, null-or-empty checks, whole-array copying
 * and content equality.
 */
package com.dalleria.touchen.onepass.sdk.common;

import java.util.Arrays;

public class ByteUtils {

  public static void clear(byte[] source){
    if ( source != null ){
      Arrays.fill(source, (byte) 0 );
    }
  }

  public static boolean isEmptyBytes(byte[] input){
    if ( input == null || input.length <= 0 ){
      return true;
    }
    return false;
  }

  public static boolean isEmptyString(String input){
    if ( input == null || input.isEmpty() ){
      return true;
    }
    return false;
  }

  public static void copy(byte[] src, byte[] dst) {
    // Copies all of src into the start of dst, so dst must be at least as long as src or an
    // IndexOutOfBoundsException is thrown.
    System.arraycopy(src, 0, dst, 0, src.length);
  }

  public static boolean equalBytes(byte[] src, byte[] dst){
    return ( Arrays.equals(src,dst) );
  }
}
