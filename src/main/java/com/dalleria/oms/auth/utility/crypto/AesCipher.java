/*
 * Builds and opens key-wrapped envelopes. encryptWithKey draws a fresh 16-byte IV, a 16-byte nonce
 * and a 20-byte session key (random, or copied from the caller), places them ahead of the
 * plaintext, and passes the block to CmsSigner with the stored key to get Base64 text. decrypt
 * passes the IV and nonce left in the fields by the last encryptWithKey call, so on a fresh
 * instance both are null.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.priretec.fido.tlv.TlvDecoder2;
import com.priretec.fido.util.Base64Helper;

public class AesCipher
{
  public byte[] key = null;
  private byte[] iv = null;
  private byte[] nonce = null;
  public byte[] sessionKey;

  public AesCipher(String k)
  {
    this.key = ByteUtil.toBytes(k);
  }

  public AesCipher(byte[] k) {
    this.key = k;
  }

  public String encrypt(byte[] plain) throws CryptoException {
    return encryptWithKey(plain, null);
  }

  public String encryptWithKey(byte[] plain, byte[] aimSecret) throws CryptoException {
    if (plain == null) {
      throw new CryptoException(TlvDecoder2.unscramble(""));
    }
    // A caller-supplied secret must be exactly 20 bytes because it fills the fixed session-key
    // slot at offsets 0–19.
    if ((aimSecret != null) && (aimSecret.length != 20)) {
      throw new CryptoException(Base64Helper.xorDecode(""));
    }

    RandomBytes rnd = new RandomBytes();
    this.iv = rnd.generate(16);
    this.nonce = rnd.generate(16);
    if (aimSecret == null) {
      this.sessionKey = rnd.generate(20);
    } else {
      this.sessionKey = new byte[aimSecret.length];
      System.arraycopy(aimSecret, 0, this.sessionKey, 0, aimSecret.length);
    }
    // The layout is session key at 0–19, nonce at 20–35, IV at 36–51, and plaintext from 52, so a
    // 10-byte plaintext gives a 62-byte block.
    byte[] toEnc = new byte[52 + plain.length];
    System.arraycopy(this.sessionKey, 0, toEnc, 0, 20);
    System.arraycopy(this.nonce, 0, toEnc, 20, 16);
    System.arraycopy(this.iv, 0, toEnc, 36, 16);
    System.arraycopy(plain, 0, toEnc, 52, plain.length);
    return new CmsSigner().signPlainBase64(toEnc, this.key);
  }

  public byte[] decrypt(byte[] envelope) throws CryptoException {
    byte[] base64 = Base64Codec.decode(envelope);
    byte[] raw = new CbcCipher().decrypt(base64, this.nonce, this.iv);
    // The last byte gives the pad length, which is accepted only in the range 1..16; a final byte
    // of 4 on a 32-byte block leaves 28 bytes.
    int padLen = raw[(raw.length - 1)] & 0xFF;
    if ((padLen < 1) || (padLen > 16)) {
      throw new CryptoException(Base64Helper.xorDecode(""));
    }
    byte[] cms = new byte[raw.length - padLen];
    System.arraycopy(raw, 0, cms, 0, raw.length - padLen);
    return cms;
  }
}
