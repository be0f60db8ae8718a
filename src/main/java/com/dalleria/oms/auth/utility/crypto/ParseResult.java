/*
 * Holds the result of one parse step: header and value sizes, tag, position, limit, copied bytes
 * and a found flag, all zero, null or false when constructed.
 */
package com.dalleria.oms.auth.utility.crypto;

public class ParseResult
{
  public int headerSize;
  public int valueSize;
  public int tagSize;
  public int position;
  public int limit;
  public byte[] bytes;
  public boolean found;

  public ParseResult()
  {
    this.headerSize = 0;
    this.valueSize = 0;
    this.tagSize = 0;
    this.position = 0;
    this.limit = 0;
    this.bytes = null;
    this.found = false; }
}
