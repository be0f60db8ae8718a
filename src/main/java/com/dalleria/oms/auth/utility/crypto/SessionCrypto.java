/*
 * Runs the client side of a handshake over SecureChannel. It builds a 13-byte header from the
 * carrier code and a 12-byte device id, then sends it alone or with a fresh KeyExchange public
 * key, and parses the encrypted replies. buildCertRequest has to run before parseResponse or
 * processResponse, because those use the KeyExchange it creates. parseResponse checks an HMAC-SHA1
 * before storing the public key and attestation. processResponse passes a server signature to
 * KSNative, derives the shared secret from the remote key, and requires the server data to decrypt
 * to the device id. The constructors only prime CarrierInfo with device data.
 */
package com.dalleria.oms.auth.utility.crypto;

import android.content.Context;

import com.priretec.fido.crypto.AuthenticatorInfoNames;
import com.dalleria.oms.auth.command.RegisterCmdResp;

public class SessionCrypto
  implements Session
{
  protected SecureChannel codec = new SecureChannel();
  protected byte[] publicKey;
  protected byte[] attestation;
  private byte[] clientCert;
  private byte[] checksum;
  private byte[] serverData;
  private KeyExchange cipher;
  private String deviceId;
  private byte[] remoteKey;

  public SessionCrypto(Context ctx)
  {
    CarrierInfo.loadSimInfo(ctx);
  }

  public SessionCrypto(String uaSnData, Context ctx)
  {
    CarrierInfo.setPhoneNumber(uaSnData, ctx);
  }

  public SessionCrypto()
  {
  }

  /**
   * Fits the phone number into 12 bytes. 10 or 11 characters get trailing spaces (32), 12 are
   * copied, and 13 lose the last one. Any other length leaves all 12 bytes zero.
   */
  private byte[] buildDeviceId() {
    this.deviceId = CarrierInfo.getPhoneNumber();
    byte[] dev = this.deviceId.getBytes();
    byte[] id = new byte[12];
    if (dev.length == 10) {
      System.arraycopy(dev, 0, id, 0, 10);
      id[10] = 32;
      id[11] = 32;
    } else if (dev.length == 11) {
      System.arraycopy(dev, 0, id, 0, 11);
      id[11] = 32;
    } else if (dev.length == 12) {
      System.arraycopy(dev, 0, id, 0, 12);
    } else if (dev.length == 13) {
      System.arraycopy(dev, 0, id, 0, 12);
    }
    return id;
  }

  @Override
  public byte[] getPublicKey() {
	return publicKey;
  }

  @Override
  public byte[] getAttestation() {
	return attestation;
  }

  private byte[] buildHeader() {
    byte[] deviceId = buildDeviceId();
    // Byte 0 is the default carrier code and bytes 1–12 are the device id.
    byte[] header = new byte[13];
    header[0] = CarrierInfo.getDefaultCarrierCode();
    System.arraycopy(deviceId, 0, header, 1, 12);
    return header;
  }

  public byte[] buildCertRequest()
  {
    byte[] header = buildHeader();
    this.cipher = new KeyExchange();
    this.clientCert = this.cipher.generatePublicKey();
    // The payload is the 13-byte header, one length byte at offset 13, then the client key. The
    // length is a single byte, so only its low 8 bits are kept.
    byte[] payload = new byte[14 + this.clientCert.length];
    System.arraycopy(header, 0, payload, 0, 13);
    payload[13] = (byte)this.clientCert.length;
    System.arraycopy(this.clientCert, 0, payload, 14, this.clientCert.length);
    return this.codec.encrypt(payload);
  }

  public byte[] buildHelloMessage() {
    byte[] header = buildHeader();
    return this.codec.encrypt(header);
  }

  private static boolean hasRange(byte[] buf, int offset, int len) {
    // Written as offset <= length - len so the check cannot overflow the way offset + len could.
    return buf != null && offset >= 0 && len >= 0 && offset <= buf.length - len;
  }

  private static void requireRange(byte[] buf, int offset, int len) throws Exception {
    if (!hasRange(buf, offset, len)) {
      throw new Exception(AuthenticatorInfoNames.lookup(""));
    }
  }

  public int parseResponse(byte[] buff) {
    byte[] cipher = this.codec.decrypt(buff);
    // Every failure returns -206 and success returns 0. The first two decrypted bytes are dropped,
    // and the rest is decrypted again with the key-exchange cipher.
    if (!hasRange(cipher, 2, 0)) {
      return -206;
    }
    byte[] body = new byte[cipher.length - 2];
    System.arraycopy(cipher, 2, body, 0, body.length);
    byte[] content = this.cipher.decrypt(body);
    if (!hasRange(content, 0, 2)) {
      return -206;
    }
    // The layout is a 2-byte big-endian key length, the key, a 2-byte attestation length, the
    // attestation, a 1-byte checksum length and the checksum. With lengths 65 and 100, the
    // checksum length sits at offset 169.
    int off = (content[0] & 0xFF) * 256 + (content[1] & 0xFF);
    // This check covers the key plus the two attestation-length bytes that follow it.
    if (!hasRange(content, 2, off + 2)) {
      return -206;
    }
    int alen = (content[(2 + off)] & 0xFF) * 256 + (content[(3 + off)] & 0xFF);
    if (!hasRange(content, 2 + off + 2, alen + 1)) {
      return -206;
    }
    int csLen = content[(2 + off + 2 + alen)] & 0xFF;
    if (!hasRange(content, 2 + off + 2 + alen + 1, csLen)) {
      return -206;
    }
    this.checksum = new byte[csLen];
    System.arraycopy(content, 2 + off + 2 + alen + 1, this.checksum, 0, csLen);

    // The HMAC covers everything before the checksum-length byte, which is 4 + off + alen bytes.
    byte[] toCheck = new byte[4 + off + alen];
    System.arraycopy(content, 0, toCheck, 0, 4 + off + alen);
    byte[] checksum = this.codec.hmacSha1(this.cipher.macKey, toCheck);

    // checksum mismatch
    if (!ByteUtil.constantTimeEquals(this.checksum, checksum)) {
      return -206;
    }
    // Fields are assigned only after the checksum matches, so a failed parse leaves the earlier
    // values in place.
    this.publicKey = new byte[off];
    System.arraycopy(content, 2, this.publicKey, 0, off);
    this.attestation = new byte[alen];
    System.arraycopy(content, 2 + off + 2, this.attestation, 0, alen);
    return 0;
  }

  public byte[] encryptText(String data) {
    String tmp = data + RegisterCmdResp.decryptString("");
    byte[] text = ByteUtil.toBytes(tmp);
    // Prefixes the text with its length in two big-endian bytes.
    byte[] payload = new byte[2 + text.length];
    payload[0] = (byte)(text.length >> 8 & 0xFF);
    payload[1] = (byte)(text.length & 0xFF);
    System.arraycopy(text, 0, payload, 2, text.length);
    return this.codec.encrypt(payload);
  }

  public byte[] buildFinal() throws CryptoException {
    return this.codec.buildHello();
  }

  public byte[] buildAuthMessage() {
    byte[] header = buildHeader();
    byte[] encryptedText = this.codec.encrypt(header);
    return encryptedText;
  }

  public int getStatusCode(byte[] buff)
    throws CryptoException
  {
    return this.codec.parseHandshake(buff);
  }

  public byte[] decryptPayload(byte[] payload)
  {
    byte[] decrypted = this.codec.decrypt(payload);
    if (!hasRange(decrypted, 0, 1)) {
      throw new IllegalArgumentException();
    }
    // The length byte is signed, so a value above 127 becomes negative and hasRange rejects it.
    byte payLen = decrypted[0];
    if (!hasRange(decrypted, 1, payLen)) {
      throw new IllegalArgumentException();
    }
    byte[] result = new byte[payLen];
    System.arraycopy(decrypted, 1, result, 0, payLen);
    return result;
  }

  public void processResponse(byte[] buff)
    throws Exception
  {
    byte[] decrypted = this.codec.decrypt(buff);
    // From offset 12 the layout is a one-byte key length and key, then a one-byte cert length and
    // cert. Bytes 0 through the end of the cert are the signed part. Next come a two-byte
    // signature length and signature, a two-byte server-certificate length and certificate, and a
    // one-byte length with the encrypted data.
    int offset = 12;
    requireRange(decrypted, offset, 1);
    int pubLen = decrypted[(offset++)] & 0xFF;
    // Each check also includes the length bytes read next, so those reads stay in bounds.
    requireRange(decrypted, offset, pubLen + 1);
    this.remoteKey = new byte[pubLen];
    System.arraycopy(decrypted, offset, this.remoteKey, 0, pubLen);
    offset += pubLen;
    int certLen = decrypted[(offset++)] & 0xFF;
    requireRange(decrypted, offset, certLen + 2);
    offset += certLen;
    byte[] signed = new byte[offset];
    System.arraycopy(decrypted, 0, signed, 0, offset);
    certLen = decrypted[(offset++)] & 0xFF;
    certLen = (certLen * 256 + (decrypted[(offset++)] & 0xFF));
    requireRange(decrypted, offset, certLen + 2);
    byte[] signature = new byte[certLen];
    System.arraycopy(decrypted, offset, signature, 0, certLen);
    offset += certLen;
    certLen = decrypted[(offset++)] & 0xFF;
    certLen = (certLen * 256 + (decrypted[(offset++)] & 0xFF));
    requireRange(decrypted, offset, certLen + 1);
    byte[] serverCert = new byte[certLen];
    System.arraycopy(decrypted, offset, serverCert, 0, certLen);

    offset += certLen;

    KSNative.verifySignature(signature, signed, serverCert);

    // This length byte is read signed, so a value above 127 fails requireRange.
    int encDataLen = decrypted[(offset++)];
    requireRange(decrypted, offset, encDataLen);
    this.serverData = new byte[encDataLen];
    System.arraycopy(decrypted, offset, this.serverData, 0, encDataLen);

    // The shared secret is set from the remote key before serverData is decrypted below.
    this.cipher.computeSharedSecret(this.remoteKey);

    byte[] id = buildDeviceId();
    byte[] dec = this.cipher.decrypt(this.serverData);
    // The decrypted server data must equal the 12-byte device id rebuilt here, or an exception is
    // thrown.
    if (!ByteUtil.constantTimeEquals(dec, id))
      throw new Exception(AuthenticatorInfoNames.lookup(""));
  }
}
