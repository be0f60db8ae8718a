/*
 * Derives, caches and stores per-account key material, and seals or opens token payloads with a
 * keystore-backed key pair and AES. All state lives in static fields that every instance shares.
 * saveKeyMaterial encrypts caller bytes under a fresh numeric IV and stores the account. It then
 * splits the ciphertext and IV into sessionKey (through restoreSessionKey) and cachedKeyParts
 * (through verifyKeyParts). sealData hashes the public key, account id and a decoded value,
 * appends cachedKeyParts and encrypts the result; verifyAndExtract parses that same layout back.
 * saveTokenRecord writes sessionKey only after setWriteEnabled(true) has been called following
 * restoreSessionKey, which resets the flag.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager;

import static com.priretec.fido.uaf.metadata.MetadataStatement.decodeString;
import static com.dalleria.touchen.onepass.sdk.SignJobHandler.unscrambleString;

import android.content.Context;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;
import com.dalleria.touchen.onepass.sdk.common.RandomStringGenerator;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;

import java.security.Key;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class AuthKeyManager {
    private static final String LOG_TAG = "OPAuthKeyManager";

    private static final String KEY_ALIAS = "onepassalias";
    
    public static final byte[] EMPTY_BYTES = new byte[]{ };
    
    private Context context;
    
    /**
     * Holds the bytes that sealData appends after the hash. mergeKeyParts or verifyKeyParts sets
     * it; while it is null, sealData returns null.
     */
    private static byte[] cachedKeyParts = null;
    /**
     * Filled by the keystore in restoreSessionKey. saveTokenRecord refuses to write while it is
     * null or empty.
     */
    private static byte[] sessionKey = null;
    /**
     * Account whose token record the decrypt and verify methods read; only setAccount assigns it.
     */
    private static String accountId = null;
    /**
     * Starts at 1, but saveKeyMaterial sets it to 0 through setAccount.
     */
    private static int accountVersion = 1;

    /**
     * Gate for saveTokenRecord. restoreSessionKey and saveTokenRecord both reset it to false.
     */
    private static boolean writeEnabled = false;

    /**
     * Charset that turns the generated IV characters into bytes. It is public and non-final, so
     * any caller can change it for every instance.
     */
    public static String CHARSET_NAME = "UTF-8";
    
    /**
     * Byte length of a SHA-256 digest, the hash that leads the nonce in sealData and the decrypted
     * data in verifyAndExtract.
     */
    public static final int HASH_LENGTH = 32;
    /**
     * AES IV size. saveKeyMaterial cuts the numeric token to this many characters, and the decrypt
     * methods build the IV from two 8-byte halves.
     */
    public static final int IV_LENGTH = 16;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    /**
     * Every keystore handler and token database helper this instance creates gets this context.
     */
    public AuthKeyManager(Context context){
        this.context = context;
    }
    
    /**
     * Key Part 1 과 Key Part 2 로 세션키를 만들어 sessionKey 에 보관한다.
     *
     * @param kp1 Key Part1
     * @param kp2 Key Part2
     * @return 세션키를 만들었으면 true
     * @throws OPException
     */
    private boolean restoreSessionKey(RSAPublicKey publicKey1, byte[] kp1, byte[] kp2) throws OPException {
        String funcName = unscrambleString("");
        OnePassLogger.d(LOG_TAG, funcName, decodeString(""));

        // Null or empty parts make the method return false rather than throw, and saveKeyMaterial
        // maps that to error 6053.
        if (kp1 == null || kp1.length <= 0) {
            OnePassLogger.w(LOG_TAG, funcName, decodeString(""));
            OnePassLogger.d(LOG_TAG, funcName, decodeString(""));

            return false;
        }
        if (kp2 == null || kp2.length <= 0) {
            OnePassLogger.w(LOG_TAG, funcName, decodeString(""));
            OnePassLogger.d(LOG_TAG, funcName, decodeString(""));
            return false;
        }

        // Takes the second half of a 16-byte IV. A kp2 shorter than 16 bytes makes arraycopy
        // throw, and the exception leaves this method uncaught.
        byte[] iv = new byte[8];
        System.arraycopy(kp2, 8, iv, 0, 8);

        // Skips the first 8 ciphertext bytes, which verifyKeyParts keeps instead. A kp1 shorter
        // than 8 bytes gives a negative size and throws. Example: a 32-byte kp1 yields 24 bytes
        // here.
        byte[] encriptedData = new byte[kp1.length - 8];
        System.arraycopy(kp1, 8, encriptedData, 0, encriptedData.length);

        // concatBytes puts its data argument first, so the example becomes 8 IV bytes followed by
        // 24 ciphertext bytes, 32 in total.
        byte[] targetData = concatBytes (null, encriptedData, iv); // concat iv and encryptData;

        OPKeyStoreHandler keyStoreHandler = new OPKeyStoreHandler(context );
        // Resetting here means any earlier setWriteEnabled(true) no longer counts, so
        // saveTokenRecord needs a new call after this method.
        writeEnabled = false;

        ByteUtils.clear(sessionKey);
        sessionKey = keyStoreHandler.encrypt(targetData);

        // A null keystore result leaves sessionKey null, so saveTokenRecord also refuses until a
        // later call succeeds.
        if (sessionKey == null) {
            OnePassLogger.w(LOG_TAG, funcName, decodeString(""));
            OnePassLogger.d(LOG_TAG, funcName, decodeString(""));
            return false;
        }

        OnePassLogger.d(LOG_TAG, funcName, decodeString(""));
        return true;
    }
    
    public static String getAccountId() {
        return accountId;
    }
	
    /**
     * Instance accessor for a static field, so every instance returns the same value.
     */
    public int getAccountVersion(){
    	return accountVersion;
    }
    
    /**
     * Replaces the account id and version shared by all instances; saveKeyMaterial calls it with
     * version 0.
     */
    public static void setAccount(String _accountId, int account_version) {
        String funcName = decodeString("");
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));

        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + _accountId);
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + account_version);

        accountId = _accountId;
        accountVersion = account_version;

        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
    }

    /**
     * This is the only place in the class that sets the flag to true.
     */
    public static void setWriteEnabled(boolean _writeEnabled) {
        writeEnabled = _writeEnabled;
    }
    
    /*
     * kp1 과 kp2 의 일부를 합쳐 cachedKeyParts 에 보관한다.
     * */
    public boolean mergeKeyParts(RSAPublicKey publicKey1, byte[] kp1, byte[] kp2) {
        OnePassLogger.d(LOG_TAG, decodeString(""), unscrambleString(""));

        boolean result = false;
        byte[] kArray = null;

        try {
	        // A null kp1 or kp2 throws here. The catch turns any failure into false and leaves the
	        // previous cachedKeyParts in place.
	        kArray = new byte[kp1.length + kp2.length];

			Arrays.fill(kArray, (byte)0x00);

			// i0 is half of kp1, rounded down, minus one more when the length is odd: 10 gives 5,
			// and 7 gives 2.
			int i0 = kp1.length/2;
			if (kp1.length%2 != 0) i0--;
			// Copies the larger remainder of kp1, but only its first i0 bytes survive, because kp2
			// is copied over position i0 onward.
			System.arraycopy(kp1, 0, kArray, 0, (kp1.length-i0));

			int i1 = kp2.length/2;
			if (kp2.length%2 != 0) i1--;
			// Example: with kp1 and kp2 of 10 bytes each, kArray[0..5) comes from kp1 and
			// kArray[5..10) from kp2. With 7 bytes each, kp2 overwrites kp1's bytes at positions 2
			// to 4.
			System.arraycopy(kp2, 0, kArray, (i0), (kp2.length-i1));

			// Keeps i0 + i1 bytes: kp1's first i0 bytes followed by kp2's first i1 bytes.
			cachedKeyParts = new byte[i0+i1];

			System.arraycopy(kArray, 0, cachedKeyParts, 0, cachedKeyParts.length);

			new OPKeyStoreHandler(context );
			result = true;
        } catch (Exception err) {
            OnePassLogger.e(LOG_TAG, decodeString(""), unscrambleString("") + err.getMessage());
        }

        OnePassLogger.d(LOG_TAG, decodeString(""), unscrambleString(""));
        return result;
    }

    public void saveKeyMaterial(String userID, byte[] pwe1) throws OPException {
        String funcName = unscrambleString("");
        OnePassLogger.d(LOG_TAG, funcName, decodeString(""));
        OnePassLogger.i(LOG_TAG, funcName, decodeString("") + userID);

        byte[] iv = null;
        try {
            RandomStringGenerator randomStringGenerator = new RandomStringGenerator();
            // The numeric token needs at least IV_LENGTH characters; a shorter one makes substring
            // throw, and the catch turns that into OPException 6095.
            String ivStr = randomStringGenerator.getNumericToken();
            
            // iv 추출
            ivStr = ivStr.substring(0, IV_LENGTH);

            // restoreSessionKey and verifyKeyParts each take 8 of these bytes, so the IV must be
            // at least 16 bytes long.
            iv = ivStr.getBytes(CHARSET_NAME);
        } catch (Exception err) {
            OnePassLogger.e(LOG_TAG, funcName, decodeString("") + err.getMessage());
            throw new OPException(err.getMessage(), 6095);
        }

        if (iv == null) {
            OnePassLogger.e(LOG_TAG, funcName, decodeString(""));
            throw new OPException(unscrambleString(""), 6052);
        }

        AesCrypter aesCrypter = new AesCrypter();
        // This ciphertext and the IV are the two parts that are split below.
        byte[] encryptedData = aesCrypter.encrypt(pwe1, iv);

        if (encryptedData == null) {
            // Raise an Exception for AES encryption error.
            OnePassLogger.e(LOG_TAG, decodeString(""), unscrambleString(""));
            throw new OPException(decodeString(""), 6051);
        }

        // The account is stored before the key parts are derived, so userID stays the current
        // account even if a later step throws.
        setAccount(userID, 0);

        // Fills sessionKey from the IV's second half and the ciphertext after byte 8. A failure
        // raises 6053 before cachedKeyParts is touched.
        if (restoreSessionKey(null, encryptedData, iv) == false) {
            OnePassLogger.e(LOG_TAG, funcName, decodeString(""));
            throw new OPException(unscrambleString(""), 6053);
        }
        // Fills cachedKeyParts from the first 8 bytes of each input. A failure raises 6054 after
        // sessionKey has already been replaced.
        if (verifyKeyParts(null, encryptedData, iv) == false) {
            OnePassLogger.e(LOG_TAG, decodeString(""),unscrambleString(""));
            throw new OPException(decodeString(""), 6054);
        }
    }

    /**
     * Returns data followed by prefix: for prefix {A,B} and data {1,2,3}, the result is
     * {1,2,3,A,B}. Either array being null throws NullPointerException.
     */
    public byte[] concatBytes(RSAPublicKey publicKey1, byte[] prefix, byte[] data) {
        String funcName = decodeString("");
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));

        byte[] response = new byte[prefix.length + data.length];

        Arrays.fill(response, (byte)0x00);

        // data 뒤에 prefix 를 붙인다.
        System.arraycopy(data, 0, response, 0, data.length);
        System.arraycopy(prefix, 0, response, data.length, prefix.length);

        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
        return response;
    }

    private boolean verifyKeyParts(RSAPublicKey publicKey1, byte[] kp1, byte[] kp2 ) {
        String funcName = decodeString("");
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));

        if (kp1 == null || kp1.length <= 0) {
            OnePassLogger.w(LOG_TAG, funcName, unscrambleString(""));
            OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
            return false;
        }
        if (kp2 == null || kp2.length <= 0) {
            OnePassLogger.w(LOG_TAG, funcName, unscrambleString(""));
            OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
            return false;
        }

        // Takes the first 8 bytes of each input, the halves that restoreSessionKey skips. Inputs
        // shorter than 8 bytes make arraycopy throw out of this method.
        byte[] iv = new byte[8];
        System.arraycopy(kp2, 0, iv, 0, 8);
        byte[] encryptedData = new byte[8];
        System.arraycopy(kp1, 0, encryptedData, 0, 8);
        cachedKeyParts = null;
        // The result is 8 IV bytes followed by 8 ciphertext bytes, so cachedKeyParts holds 16
        // bytes after saveKeyMaterial.
        cachedKeyParts = concatBytes(null, encryptedData, iv);
        if (cachedKeyParts == null) {
            OnePassLogger.w(LOG_TAG, funcName, unscrambleString(""));
            OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
            return false;
        }
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
        return true;
    }

    /**
     * 공개키, accountId, ms 의 해시와 cachedKeyParts 를 붙여 payload 로 암호화한 값을 돌려준다.
     */
    public String sealData(byte[] payload, String accountId, String ms) {
        String funcName = decodeString("");
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));

        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + accountId);
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + ms);

        byte[] encrypted;
        try {
            OPKeyStoreHandler keyStoreHandler = new OPKeyStoreHandler(this.context);
            // Returns null rather than throwing when the keystore has no public key; every
            // exception below also ends in null.
            Key publicKey = keyStoreHandler.getPublicKey2();
            if (publicKey == null) {
                OnePassLogger.w(LOG_TAG, funcName, unscrambleString(""));
                OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
                return null;
            }
            // The key's encoded bytes go through URL-safe Base64 decoding before hashing; any
            // exception this raises lands in the catch.
            byte[] publicKeyBytes = Base64Wrapper.decodeUrlSafe(publicKey.getEncoded());

            // account ID
            byte[] accountIdBytes = accountId.getBytes("UTF-8");
            // MS
            byte[] msBytes = Base64Wrapper.decodeUrlSafeFromString(ms);

            OnePassLogger.printHex(LOG_TAG, funcName, unscrambleString(""), publicKey.getEncoded());
            OnePassLogger.printHex(LOG_TAG, funcName, unscrambleString(""), accountIdBytes);
            OnePassLogger.printHex(LOG_TAG, funcName, unscrambleString(""), msBytes);

            // The hash input is key bytes, account id bytes and decoded ms bytes, back to back
            // with no separators.
            byte[] appendBytes = new byte[publicKeyBytes.length + accountIdBytes.length + msBytes.length];

            System.arraycopy(publicKeyBytes, 0, appendBytes, 0, publicKeyBytes.length);
            System.arraycopy(accountIdBytes, 0, appendBytes, publicKeyBytes.length, accountIdBytes.length);
            System.arraycopy(msBytes, 0, appendBytes, (publicKeyBytes.length + accountIdBytes.length), msBytes.length);

            OnePassLogger.printHex(LOG_TAG, funcName, unscrambleString(""), appendBytes);

            byte[] hashValue = RaonUtil.SHA256(appendBytes);
            // Nonce layout: 32-byte hash, one length byte, then cachedKeyParts. A null
            // cachedKeyParts throws here. With 16 cached bytes the nonce is 49 bytes long.
            byte[] fido2Nonce = new byte[hashValue.length + 1 + cachedKeyParts.length];

            System.arraycopy(hashValue, 0, fido2Nonce, 0, hashValue.length);
            System.arraycopy(cachedKeyParts, 0, fido2Nonce, hashValue.length + 1, cachedKeyParts.length);

            // Cast to a signed byte, which verifyAndExtract reads back as the token length; 16 is
            // stored as 0x10.
            fido2Nonce[hashValue.length] = (byte) cachedKeyParts.length;

            encrypted = OPKeyStoreHandler.encryptWithEncodedPublicKey(payload, fido2Nonce);
            OnePassLogger.printHex(LOG_TAG, funcName, unscrambleString(""), fido2Nonce);
        } catch (Exception e) {
            OnePassLogger.e(LOG_TAG, funcName, unscrambleString("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
            return null;
        }
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
        return Base64Wrapper.encodeUrlSafeToString(encrypted);
    }

    /**
     * id 로 저장된 레코드를 지우고 세션키 없이 새로 저장한다.
     */
    public void storeTokenRecord(String id, String alg, String regRef, String token, String zoneInfo) {
        String funcName = unscrambleString("");
        OnePassLogger.d(LOG_TAG, funcName, decodeString(""));

        OnePassLogger.i(LOG_TAG, funcName, decodeString("") + id);
        OnePassLogger.i(LOG_TAG, funcName, decodeString("") + alg);
        OnePassLogger.i(LOG_TAG, funcName, decodeString("") + regRef);
        OnePassLogger.i(LOG_TAG, funcName, decodeString(""));
        OnePassLogger.i(LOG_TAG, funcName, decodeString("") + zoneInfo);

        TokenDbHelper tokenDbHelper = new TokenDbHelper(context);

        // Delete-then-insert replaces any record for this id. This path does not check sessionKey
        // or writeEnabled.
        tokenDbHelper.deleteByKey(id);

        // The session key field gets the literal text "null", not a Java null.
        tokenDbHelper.insertRecord(id,"null", alg, regRef, token, zoneInfo);
        OnePassLogger.d(LOG_TAG, funcName, decodeString(""));
    }
    
    public void saveTokenRecord(String id, String alg, String regRef, String token, String zoneInfo) throws OPException {
        String funcName = decodeString("");
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));

        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + id);
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + alg);
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + regRef);
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString(""));
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + zoneInfo);

        // This check runs before the write flag, so a missing key reports 6056 even when writing
        // is also disabled.
        if (sessionKey == null || sessionKey.length <= 0) {
            OnePassLogger.e(LOG_TAG, funcName, unscrambleString("") + zoneInfo);
            throw new OPException(decodeString(""),
                    6056);
        }

        if (writeEnabled == false) {
            OnePassLogger.e(LOG_TAG, unscrambleString(""),
                    decodeString("") + zoneInfo);
            throw new OPException(unscrambleString(""),
                    6055);
        }

        TokenDbHelper tokenDbHelper = new TokenDbHelper(context);

        // Same replacement as storeTokenRecord, but the session key is stored as URL-safe Base64.
        tokenDbHelper.deleteByKey(id);

        tokenDbHelper.insertRecord(id, Base64Wrapper.encodeUrlSafeToString(sessionKey), alg, regRef, token, zoneInfo);

        // Disables writing after one record, so another save needs another setWriteEnabled(true).
        writeEnabled = false;
        ByteUtils.clear(sessionKey);
        
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
    }

    public void clearToken(String accountID) {
        String funcName = decodeString("");
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + accountID);

        TokenDbHelper tokenDbHelper = new TokenDbHelper(context);

        // Calling equals on the constant means a null accountID does not throw here and goes to
        // deleteByKey. A match with the constant wipes every record.
        if (decodeString("").equals(accountID)) {
            tokenDbHelper.deleteAll();
        } else {
            tokenDbHelper.deleteByKey(accountID);
        }

        // Runs whichever branch was taken; writeEnabled and cachedKeyParts stay as they are.
        ByteUtils.clear(sessionKey);

        OnePassLogger.d(LOG_TAG, unscrambleString(""), decodeString(""));

    }

    /**
     * tokenBytes 를 복호화해 accountId + guid 의 해시를 확인하고, 뒤에 붙은 토큰을 돌려준다.
     *
     * @throws OPException
     */
    public String verifyAndExtract(byte[] tokenBytes, String guid) throws OPException {
        String funcName = unscrambleString("");
        OnePassLogger.d(LOG_TAG, funcName, decodeString(""));
        OnePassLogger.i(LOG_TAG, funcName, decodeString("") + guid);

        String result = null;
        try {
            OPKeyStoreHandler keyStoreHandler = new OPKeyStoreHandler(this.context);
            byte[] dataBytes = keyStoreHandler.decryptWithPrivateKey(tokenBytes);
            // Uses the static account. If it is null, Java string concatenation inserts the text
            // "null".
            byte[] nonce = (getAccountId() + guid).getBytes("UTF-8");
            byte[] nonceHash = RaonUtil.SHA256(nonce);
            byte[] sourceNonceHash = new byte[HASH_LENGTH];
            // Decrypted data shorter than 32 bytes makes this copy throw, which is reported as
            // 6039.
            System.arraycopy(dataBytes, 0, sourceNonceHash, 0, sourceNonceHash.length);

            OnePassLogger.printHex(LOG_TAG, unscrambleString(""), decodeString(""), nonceHash);
            OnePassLogger.printHex(LOG_TAG, unscrambleString(""), decodeString(""), sourceNonceHash);

            // A mismatch throws 6040, and the first catch rethrows it unchanged rather than
            // wrapping it.
            if (!Arrays.equals(sourceNonceHash, nonceHash)) {
                OnePassLogger.i(LOG_TAG, funcName, decodeString(""));
                OnePassLogger.d(LOG_TAG, unscrambleString(""), decodeString(""));
                throw new OPException(unscrambleString(""), 6040);
            }

            // The length byte is signed, so values from 0x80 up are negative and fail the
            // allocation, ending as 6039. Example: 49 bytes with byte 32 equal to 16 yield token
            // bytes 33 through 48.
            byte fidoTokenLength = dataBytes[HASH_LENGTH];
            byte[] fidoTokenBytes = new byte[fidoTokenLength];
            System.arraycopy(dataBytes, (HASH_LENGTH + 1), fidoTokenBytes, 0, fidoTokenLength);
            // Only the token slice is returned; any bytes after it are ignored.
            result = Base64Wrapper.encodeUrlSafeToString(fidoTokenBytes);

            OnePassLogger.i(LOG_TAG, decodeString(""), unscrambleString("") + (fidoTokenLength));
            OnePassLogger.i(LOG_TAG, decodeString(""), unscrambleString(""));
        } catch (OPException e) {
            OnePassLogger.e(LOG_TAG, decodeString(""), unscrambleString("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, decodeString(""), unscrambleString(""));
            throw e;
        } catch (Exception e) {
            OnePassLogger.e(LOG_TAG, decodeString(""), unscrambleString("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, decodeString(""), unscrambleString(""));
            throw  new OPException(e.getMessage(), 6039);
        }

        OnePassLogger.d(LOG_TAG, decodeString(""), unscrambleString(""));
        return result;
    }

    /**
     * 저장된 토큰과 modeOneByte 를 앞쪽에서 나눠 IV 와 암호문을 만들고 복호화한다.
     *
     * @throws OPException
     */
    public byte[] decryptToken(String modeOneByte) throws OPException {
        TokenDbHelper tokenDbHelper = new TokenDbHelper(context);
        // queryValue runs outside the try, so its exceptions propagate unwrapped. Decoding or
        // decrypting its result inside the try maps failures to 6044.
        String encryptedToken = tokenDbHelper.queryValue(getAccountId());
        byte[] dataBytes = null;
        try {
            OPKeyStoreHandler keyStoreHandler = new OPKeyStoreHandler(this.context);
            byte[] encryptedTokenBytes = keyStoreHandler.decryptWithPrivateKey(Base64Wrapper.decodeUrlSafeFromString(encryptedToken));
            byte[] token = Base64Wrapper.decodeUrlSafeFromString(modeOneByte);
            // The IV is the caller's first 8 bytes plus the record's first 8 bytes. The ciphertext
            // is the caller's next 8 bytes plus the record's bytes after its first 8.
            byte[] iv = new byte[IV_LENGTH];
            // With a 16-byte decoded modeOneByte this buffer fits exactly: 16 plus 40 record bytes
            // gives 40, of which 8 come from the caller and 32 from the record.
            byte[] encryptedData = new byte[(token.length + encryptedTokenBytes.length) - IV_LENGTH];

            System.arraycopy(token, 0, iv, 0, IV_LENGTH / 2);
            System.arraycopy(encryptedTokenBytes, 0, iv, IV_LENGTH / 2, IV_LENGTH / 2);
            System.arraycopy(token, IV_LENGTH / 2, encryptedData, 0, IV_LENGTH / 2);
            System.arraycopy(encryptedTokenBytes, IV_LENGTH / 2, encryptedData, IV_LENGTH / 2, encryptedTokenBytes.length - (IV_LENGTH / 2));

            AesCrypter crypter = new AesCrypter();
            dataBytes = crypter.decrypt(encryptedData, iv);
        } catch (OPException e) {
            OnePassLogger.e(LOG_TAG, unscrambleString(""), decodeString("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, unscrambleString(""), decodeString(""));
            throw e;
        } catch (Exception e) {
            OnePassLogger.e(LOG_TAG, unscrambleString(""), decodeString("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, unscrambleString(""), decodeString(""));
            throw new OPException(e.getMessage(), 6044);
        }

        OnePassLogger.d(LOG_TAG, unscrambleString(""), decodeString(""));
        return dataBytes;
    }

    public String decryptTokenToString(String token) throws OPException {
        String funcName = decodeString("");
        OnePassLogger.d(LOG_TAG, funcName, unscrambleString(""));
        OnePassLogger.i(LOG_TAG, funcName, unscrambleString("") + token);

        TokenDbHelper tokenDbHelper = new TokenDbHelper(context);
        // Same record lookup as decryptToken, but both pieces give their last 8 bytes to the IV
        // instead of their first.
        String encryptedToken = tokenDbHelper.queryValue(getAccountId());
        String dataString = null;
        try {
            OPKeyStoreHandler keyStoreHandler = new OPKeyStoreHandler(this.context);
            byte[] encryptedTokenBytes = keyStoreHandler.decryptWithPrivateKey(Base64Wrapper.decodeUrlSafeFromString(encryptedToken));
            byte[] tokenBytes = Base64Wrapper.decodeUrlSafeFromString(token);

            byte[] iv = new byte[IV_LENGTH];
            // Example: a 24-byte token and 40 record bytes give a 16-byte IV and a 48-byte
            // ciphertext, 16 from the token and 32 from the record, which fills the buffer
            // exactly.
            byte[] encryptedData = new byte[(tokenBytes.length + encryptedTokenBytes.length) - IV_LENGTH];

            System.arraycopy(tokenBytes, tokenBytes.length - (IV_LENGTH / 2), iv, 0, IV_LENGTH / 2);
            System.arraycopy(encryptedTokenBytes, encryptedTokenBytes.length - (IV_LENGTH / 2), iv, IV_LENGTH / 2, IV_LENGTH / 2);
            System.arraycopy(tokenBytes, 0, encryptedData, 0, tokenBytes.length - (IV_LENGTH / 2));
            System.arraycopy(encryptedTokenBytes, 0, encryptedData, tokenBytes.length - (IV_LENGTH / 2), encryptedTokenBytes.length - (IV_LENGTH / 2));

            AesCrypter crypter = new AesCrypter();
            byte[] dataBytes = crypter.decrypt(encryptedData, iv);
            // No charset is passed, so this decodes with the platform default.
            dataString = new String(dataBytes);
        } catch (Exception e) {
            OnePassLogger.e(LOG_TAG, decodeString(""), unscrambleString("") + e.getMessage());
            OnePassLogger.d(LOG_TAG, decodeString(""), unscrambleString(""));
            throw new OPException(e.getMessage(), 6044);
        }

        OnePassLogger.d(LOG_TAG, decodeString(""), unscrambleString(""));
        return dataString;
    }
}
