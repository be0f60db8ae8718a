/*
 * Package-private int constants 0 through 4 for setupType, regType, authType, settingType and
 * deregType.
 */
package com.priretec.fido.sw.asm.api;

class OpenType
{
  public static final int setupType = 0;
  public static final int regType = 1;
  public static final int authType = 2;
  public static final int settingType = 3;
  public static final int deregType = 4;
}
