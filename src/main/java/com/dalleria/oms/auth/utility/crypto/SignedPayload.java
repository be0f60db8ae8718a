/*
 * Builds and splits a signed structure encoded with BerCodec. buildMessage joins an encoded
 * version 0, a separator, the encoded data and, when signed bytes are given, a tag plus those
 * bytes, then wraps everything as a sequence. parseHeader walks lengths and a tag to fill prefix,
 * flags and payload, and takes the digest from the end of the input.
 */
package com.dalleria.oms.auth.utility.crypto;

public class SignedPayload
{
  public BerCodec codec = new BerCodec();
  private byte[] prefix;
  private byte[] payload;
  private byte[] digest;
  private int flags;

  public byte[] buildMessage(byte[] data, byte[] signed)
  {
    byte[] ver = this.codec.encodeInteger(0);
    byte[] separator = CryptoConstants.separator;
    byte[] strData = this.codec.encodeBytes(data);
    byte[] extraData = null;
    int extraDataLen = 0;
    // With no signed bytes the tag is left out, and extraDataLen stays 0 so nothing more is
    // copied.
    if (signed != null) {
      extraData = CryptoConstants.extraTag;
      extraDataLen = extraData.length + signed.length;
    }
    byte[] ser = new byte[ver.length + separator.length + strData.length + extraDataLen];

    System.arraycopy(ver, 0, ser, 0, ver.length);
    System.arraycopy(separator, 0, ser, ver.length, separator.length);
    System.arraycopy(strData, 0, ser, ver.length + separator.length, strData.length);
    if (extraDataLen != 0) {
      System.arraycopy(extraData, 0, ser, ver.length + separator.length + strData.length, extraData.length);
      System.arraycopy(signed, 0, ser, extraData.length + (ver.length + separator.length + strData.length), signed.length);
    }

    return this.codec.wrapSequence(ser);
  }

  public byte[] getPrefix() {
    return this.prefix;
  }
  public byte[] getDigest() {
    return this.digest; } 
  public int getFlags() { return this.flags; } 
  public byte[] getPayload() { return this.payload; }

  public SignedPayload(byte[] ser) throws CryptoException
  {
    parseHeader(ser);
  }

  /**
   * The message built here is not stored; the fields take payload and signature as given.
   */
  public SignedPayload(byte[] payload, byte[] signature) {
    buildMessage(payload, signature);
    this.payload = payload;
    this.digest = signature;
  }

  public SignedPayload() {
  }

  public void parseHeader(byte[] ser) throws CryptoException {
    int p = 0;
    ParseResult pr = this.codec.readLength(ser, p);
    p += pr.headerSize;
    pr = this.codec.readTag(ser, p);
    this.flags = pr.tagSize;
    p += pr.headerSize;
    pr = this.codec.readLength(ser, p);
    // valueLen adds the header and value sizes of the element at p, but prefix copies that many
    // bytes from offset 0 of ser, not from p.
    int valueLen = pr.headerSize + pr.valueSize;
    this.prefix = new byte[valueLen];
    System.arraycopy(ser, 0, this.prefix, 0, valueLen);

    pr = this.codec.readValue(ser, p + valueLen);
    this.payload = pr.bytes;
    // the trailing 20 bytes hold the digest
    this.digest = new byte[20];
    // ser must be at least 20 bytes long or this copy throws.
    System.arraycopy(ser, ser.length - 20, this.digest, 0, 20);
  }
}
