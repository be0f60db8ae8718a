/*
 * Puts the signing and envelope helpers inherited from EnvelopeCipher behind many entry points.
 * These differ in where key material comes from (raw bytes, a directory plus fixed file names, or
 * explicit strings) and in output form (raw bytes, lowercase hex, or Base64 text). The two loading
 * constructors decrypt key material with a password and call loadKey. The static initialized flag
 * guards this, so after the first success every later construction skips loading. buildEnvelope
 * packs a message and encoded fields into a length-prefixed record.
 */
package com.dalleria.oms.auth.utility.crypto;

import com.dalleria.oms.asm.store.StoreLabels;
import com.dalleria.oms.auth.storage.SecureStorageSetup;

public class CmsSigner extends EnvelopeCipher
{
  /**
   * This is read from a system property once at class load. If the property is unset it is null,
   * and the two-argument constructor then appends the text null.
   */
  final static String baseDir = System.getProperty(SecureStorageSetup.decode(""));
  final static String CERT_FILE_NAME = "signCert.der";
  final static String KEY_FILE_NAME = "signPri.key";
  /**
   * The flag is shared by every instance, so once either loading constructor succeeds, both return
   * at once without reloading.
   */
  static boolean initialized = false;

  public CmsSigner()
  {
  }

  /**
   * Decrypts the bytes of type with password and loads the result as the key. A null result raises
   * CryptoException and leaves initialized false, so a later construction tries again.
   */
  public CmsSigner(String bundle, String type, String password) throws CryptoException{
	    if (initialized) {
	        return;
	      }

	    byte[] tmp = ByteUtil.toBytes(type);

	      byte[] raw = new PasswordPolicyChecker().decryptWithKey(tmp, password);
	      if (raw == null) {
	        throw new CryptoException(StoreLabels.decode(""));
	      }
	      loadKey(raw);
	      initialized = true;

  }

  public CmsSigner(String type, String password)
    throws CryptoException
  {
	    if (initialized) {
	        return;
	      }

	    // Unlike the three-argument form, the input here is type joined with baseDir and the key
	    // file name before decryption.
	    byte[] tmp = ByteUtil.toBytes(type + baseDir + "signPri.key");

	      byte[] raw = new PasswordPolicyChecker().decryptWithKey(tmp, password);
	      if (raw == null) {
	        throw new CryptoException(StoreLabels.decode(""));
	      }
	      loadKey(raw);
	      initialized = true;
  }

  public byte[] signWithFiles(byte[] payload, String certPath, String keyPath, String pin)
    throws CryptoException
  {
    // Both strings are converted with ByteUtil.toBytes and passed on as the certificate and key
    // arguments of encryptWithSessionKey.
    byte[] cert = ByteUtil.toBytes(certPath);
    byte[] key = ByteUtil.toBytes(keyPath);
    return encryptWithSessionKey(payload, cert, key, pin);
  }

  public byte[] signWithFilesInDir(byte[] payload, String dir, String pin) throws CryptoException
  {
    // Each path joins dir, a decoded label and the fixed file name.
    String certPath = dir + StoreLabels.decode("") + "signCert.der";
    String keyPath = dir + SecureStorageSetup.decode("") + "signPri.key";
    byte[] cert = ByteUtil.toBytes(certPath);
    byte[] key = ByteUtil.toBytes(keyPath);
    return encryptWithSessionKey(payload, cert, key, pin);
  }

  public byte[] signBytes(byte[] envelope) throws CryptoException {
    if (envelope == null) {
      throw new CryptoException(SecureStorageSetup.decode(""));
    }
    return decryptEnvelope(envelope);
  }

  /**
   * The input bytes are hex-decoded first and then unwrapped through signBytes; signHex does the
   * same starting from a String.
   */
  public byte[] decodeAndSign(byte[] encoded) throws CryptoException {
    byte[] imgData = HexCodec.fromHexBytes(encoded);
    return signBytes(imgData);
  }

  public byte[] signPlain(byte[] encoded, byte[] serverKey) throws CryptoException {
    return wrapKey(encoded, serverKey);
  }

  public byte[] signHex(String encoded) throws CryptoException {
    byte[] imgData = HexCodec.fromHexString(encoded);
    return signBytes(imgData);
  }

  public byte[] signDetached(byte[] message, byte[] certContent, byte[] privateKey, String pin) throws CryptoException {
    return encryptWithSessionKey(message, certContent, privateKey, pin);
  }

  public byte[] signWithFilesDefault(byte[] message, String certPath, String keyPath) throws CryptoException {
    return signWithFiles(message, certPath, keyPath, null);
  }

  /**
   * Paths are built the same way as in signWithFilesInDir, but the record comes from buildEnvelope
   * with the extra privateKey string rather than from encryptWithSessionKey.
   */
  public byte[] signWithFilesEncrypted(byte[] message, String dir, String pin, String privateKey) throws CryptoException {
    String certPath = dir + StoreLabels.decode("") + "signCert.der";
    String keyPath = dir + SecureStorageSetup.decode("") + "signPri.key";
    byte[] cert = ByteUtil.toBytes(certPath);
    byte[] key = ByteUtil.toBytes(keyPath);
    return buildEnvelope(message, cert, key, pin, privateKey);
  }

  /**
   * Returns the wrapKey output as lowercase hex, two characters per byte.
   */
  public String signPlainToString(byte[] message, byte[] aimSecret) throws CryptoException {
    byte[] encrypted = wrapKey(message, aimSecret);
    return HexCodec.toHexLower(encrypted);
  }

  public String signDetachedToString(byte[] payload, byte[] certContent, byte[] privateKey, String pin) throws CryptoException {
    byte[] encrypted = signDetached(payload, certContent, privateKey, pin);
    return HexCodec.toHexLower(encrypted);
  }

  public String signDetachedBase64(byte[] payload, byte[] certContent, byte[] privateKey, String pin) throws CryptoException {
    byte[] encrypted = signDetached(payload, certContent, privateKey, pin);
    return new String(Base64Codec.encode(encrypted));
  }

  /**
   * Base64-encodes the buildEnvelope record produced by signWithFilesEncrypted.
   */
  public String signWithFilesToString(byte[] payload, String dir, String pin, String privateKey) throws CryptoException {
    byte[] encrypted = signWithFilesEncrypted(payload, dir, pin, privateKey);
    byte[] hexBytes = Base64Codec.encode(encrypted);
    return new String(hexBytes);
  }

  /**
   * The result is lowercase hex of the signWithFilesInDir output.
   */
  public String signWithFilesBase64(byte[] payload, String dir, String pin) throws CryptoException {
    byte[] encrypted = signWithFilesInDir(payload, dir, pin);
    return HexCodec.toHexLower(encrypted);
  }

  /**
   * Passes certContent as the directory and privateKey as the pin to signWithFilesInDir, then
   * Base64-encodes the result.
   */
  public String signToString(byte[] message, String certContent, String privateKey) throws CryptoException {
    byte[] encrypted = signWithFilesInDir(message, certContent, privateKey);
    byte[] hexBytes = Base64Codec.encode(encrypted);
    return new String(hexBytes);
  }

  public String signPlainBase64(byte[] message, byte[] aimSecret) throws CryptoException {
    byte[] encrypted = wrapKey(message, aimSecret);
    return new String(Base64Codec.encode(encrypted));
  }

  public String signEncryptedToString(byte[] message, String certContent, String privateKey, String pin) throws CryptoException {
    byte[] encrypted = signWithFiles(message, certContent, privateKey, pin);
    return HexCodec.toHexLower(encrypted);
  }

  /**
   * Byte 0 is 1, bytes 1–2 hold the big-endian message length, then come the message, a two-byte
   * big-endian info length and the info. A 300-byte message starts 0x01 0x01 0x2C. Only the low 16
   * bits of each length are stored.
   */
  public byte[] buildEnvelope(byte[] message, byte[] certContent, byte[] privateKey, String pin, String privKey) throws CryptoException {
    byte[] info = new PayloadEncoder().encodeFields(certContent, digestInfo, privKey);
    byte[] combined = new byte[5 + message.length + info.length];
    combined[0] = 1;
    combined[1] = (byte)(message.length >>> 8 & 0xFF);
    combined[2] = (byte)(message.length & 0xFF);
    System.arraycopy(message, 0, combined, 3, message.length);
    combined[(3 + message.length)] = (byte)(info.length >>> 8 & 0xFF);
    combined[(4 + message.length)] = (byte)(info.length & 0xFF);
    System.arraycopy(info, 0, combined, 5 + message.length, info.length);
    return combined;
  }
}
