/*
 * Parses a BER-encoded block of attributes into a signature, a signer, one certificate and a list
 * of further certificates, then builds a text dump of them. The constructor reads the outer
 * length, walks the entries with parseSequence and parseEntry, records the bytes consumed through
 * setVersion and calls serialize. This means every getter is filled once construction returns.
 * Each entry is compared with four tags from CryptoConstants: a known one yields a string value
 * via readBytes, and an unknown one is skipped whole.
 */
package com.dalleria.oms.auth.utility.crypto;

import java.util.Arrays;

import com.dalleria.oms.asm.storage.SdReadWriter;

public class TlvParser3
{
  BerCodec codec = new BerCodec();
  byte[] encoded = null;

  byte[] cert = null;
  /**
   * Slots are filled in order, and certCount is the index of the next free slot.
   */
  byte[][] certs = new byte[MAX_CERTS][];
  byte[] signer = null;
  byte[] signature = null;
  int version;
  int certCount = 0;

  public static final int MAX_CERTS = 10;

  public TlvParser3(byte[] data, int offset)
    throws CryptoException
  {
    int idx = offset;
    ParseResult pr = this.codec.readLength(data, idx);
    int totalBlockSize = pr.valueSize;
    idx += pr.headerSize;
    idx += parseSequence(data, idx, totalBlockSize);
    // Records the bytes consumed from offset, with the outer header included.
    setVersion(idx - offset);
    serialize();
  }

  // XORs characters from the end, alternating between 0x7 and 0x30
  public static String xorReverse(String st)
  {
    // Walks backwards, so the key at each index depends on length parity. For length 3, index 2
    // uses 0x7, index 1 uses 0x30 and index 0 uses 0x7.
    int len = st.length();
    char[] res = new char[len];
    int a = len - 1;
    int b;

    while (a >= 0)
    {
      char x = st.charAt(a);
      res[(a--)] = (char)(x ^ 0x7);
      if (a < 0) {
        break;
      }
      b = st.charAt(a);
      res[(a--)] = (char)(b ^ 0x30);
    }

    return new String(res);
  }

  public byte[] getSigner()
  {
    return this.signer;
  }

  public byte[] getEncoded()
  {
    return this.encoded;
  }

  public byte[] getCert()
  {
    return this.cert;
  }

  public int parseSequence(byte[] data, int idx, int totalBlockSize) throws CryptoException
  {
    int p = 0;
    // At least one entry is parsed even when totalBlockSize is 0; the loop ends once p reaches the
    // block size or turns negative.
    do {
      p += parseEntry(data, idx + p);
    }
    while (p < totalBlockSize && p >= 0);

    return p;
  }

  public int parseEntry(byte[] data, int idx) throws CryptoException
  {
    // blockSize is the entry header plus its value. After that header an inner length header is
    // skipped before the tag comparisons.
    ParseResult pr = this.codec.readTlv(data, idx);
    int p = pr.headerSize;
    int offset = idx + p;
    int blockSize = p + pr.valueSize;

    offset += this.codec.readLength(data, offset).headerSize;
    if (this.codec.compareBytes(CryptoConstants.emptyKeyB, 0, data, offset, CryptoConstants.emptyKeyB.length) == 0) {
      offset += CryptoConstants.emptyKeyB.length;
      this.signature = readBytes(data, offset);
      offset += this.codec.readLength(data, offset).headerSize + this.signature.length;
    }
    else if (this.codec.compareBytes(CryptoConstants.signerTag, 0, data, offset, CryptoConstants.signerTag.length) == 0) {
      offset += CryptoConstants.signerTag.length;
      this.signer = readBytes(data, offset);
      offset += this.codec.readLength(data, offset).headerSize + this.signer.length;
    }
    else if (this.codec.compareBytes(CryptoConstants.certsTag, 0, data, offset, CryptoConstants.certsTag.length) == 0) {
      offset += CryptoConstants.certsTag.length;
      // The count is checked after storing, so the tenth certificate lands in slot 9 and then
      // throws; a successful parse holds at most nine.
      this.certs[this.certCount] = readBytes(data, offset);
      offset += this.codec.readLength(data, offset).headerSize + this.certs[(this.certCount++)].length;
      if (this.certCount >= MAX_CERTS) {
        throw new CryptoException(TlvParser.xorDecode(""));
      }
    } else if (this.codec.compareBytes(CryptoConstants.certTag, 0, data, offset, CryptoConstants.certTag.length) == 0) {
      offset += CryptoConstants.certTag.length;
      this.cert = readBytes(data, offset);
      offset += this.codec.readLength(data, offset).headerSize + this.cert.length;
    }
    else {
      // unknown attribute: skip the whole block
      return blockSize;
    }

    // For known tags the result is measured from idx to the end of the value read, which can
    // differ from blockSize.
    return offset - idx;
  }

  public byte[] readBytes(byte[] data, int offset)
    throws CryptoException
  {
    // Only the tag bytes 19 and 12 are accepted, the BER tags for PrintableString and UTF8String.
    byte tagType = data[offset];
    if ((tagType != 19) && (tagType != 12)) {
      throw new CryptoException(SdReadWriter.decodeString(""));
    }

    ParseResult pr = this.codec.readLength(data, offset);
    byte[] result = new byte[pr.valueSize];

    System.arraycopy(data, pr.position, result, 0, pr.valueSize);

    return result;
  }

  public void setVersion(int version)
  {
    this.version = version;
  }

  public int getVersion() {
    return this.version;
  }

  public byte[][] getCerts() {
    return this.certs;
  }

  public byte[] getSignature() {
    return this.signature;
  }

  public void serialize()
  {
    // Null fields print as null through Arrays.toString, and only the first certCount certificate
    // slots are listed.
    StringBuffer cl = new StringBuffer();
    cl.append(SdReadWriter.decodeString(""));
    cl.append(Arrays.toString(this.cert));
    cl.append(',');
    for (int i = 0; i < this.certCount; i++) {
      cl.append(TlvParser.xorDecode(""));
      cl.append(Arrays.toString(this.certs[i]));
      cl.append(',');
    }
    cl.append(SdReadWriter.decodeString(""));
    cl.append(Arrays.toString(this.signer));
    cl.append(',');
    cl.append(TlvParser.xorDecode(""));
    cl.append(Arrays.toString(this.signature));
    this.encoded = cl.toString().getBytes();
  }

  public static String decode(String s) {
      return xorReverse(s);
  }
}
