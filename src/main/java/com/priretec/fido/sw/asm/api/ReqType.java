/*
 * Package-private int constants: 0 for setupReq and 1 for regReq.
 */
package com.priretec.fido.sw.asm.api;

class ReqType
{
  public static final int setupReq = 0;
  public static final int regReq = 1;
}
