/*
 * Manages the key material for biometric authentication. It builds a random 16-byte index,
 * AES-encrypts the caller's data with that index, and splits the index and ciphertext between a
 * keystore-encrypted blob (encKey) and an in-memory salt, so unwrapKey can later put them back
 * together and decrypt. Records sit in a SQLite table reached through OPBioSQLiteOpenHandler and
 * keyed by keyAlias; OPKeyStoreHandler does every keystore encryption and decryption here. The
 * expected order is registerKey, then updateRecord to persist encKey, then unwrapKey once seed and
 * secret are set, while encryptData relies on the salt left by registerKey. A shared singleton
 * carries this state between calls, and clear or Release resets part of it.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken;

import android.content.Context;
import android.util.Base64;

import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;
import com.dalleria.oms.auth.utility.crypto.HexCodec;
import com.dalleria.ksw.RSKSWCertificate;
import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWLibrary;
import com.dalleria.ksw.RSKSWUtils;
import com.dalleria.touchen.onepass.biocertmanager.OPBioSQLiteOpenHandler;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.common.RandomStringGenerator;
import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;
import com.dalleria.touchen.onepass.sdk.tokenmanager.OPKeyStoreHandler;

import java.security.Key;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Instances keep per-registration state in fields, so two flows sharing the singleton overwrite
 * each other's keyAlias, encKey, salt and pendingKey.
 */
public class OPBioAuthKeyManager {
    private static final String logTag = "OPBioAuthKeyManager";
    private static final String aliasPrefix = "onepassaliasBio";
    /**
     * Kept from the first getInstance call; every SQLite and keystore handler created in this
     * class receives it.
     */
    private Context context;
    /**
     * Keystore ciphertext that unwrapAlias decrypts into a 32-byte SHA-256 hash, one length byte
     * and the alias payload; it changes only through setSeed.
     */
    private byte[] seed;
    public static final String utf8Charset = "UTF-8";
    /**
     * Size in bytes of the AES index key: registerKey takes 16 characters of a token, and
     * unwrapKey rebuilds a 16-byte key from two 8-byte halves.
     */
    public static final int keyLength = 16;
    /**
     * insertRecord writes this four-character text into seven columns, so those columns hold text
     * rather than SQL NULL.
     */
    public static final String nullValue = "null";
    public static final int flagValue = (0 | (int)(1 << 1));
    public static final int defaultFlag = (0 | (int)(1 << 0));

    /**
     * Length of a SHA-256 digest; unwrapAlias compares this many leading bytes and reads the
     * length byte right after them.
     */
    public static final int hashLength = 32;
    public static final byte[] emptyBytes = new byte[0];

    /**
     * Holds the 16 bytes built by checkSignature, index bytes 0–7 followed by ciphertext bytes
     * 0–7; encryptData appends it after its digest. It stays null until registerKey succeeds, and
     * clear does not reset it.
     */
    private byte[] salt = null;

    /**
     * unwrapAlias appends this to keyAlias before hashing, so a different value makes the hash
     * check fail with 6040.
     */
    private String secret;//alias 복호화에 사용될 secret
    private AdditionalCertInfoContext certInfo;
    /**
     * Keystore ciphertext of index bytes 8–15 followed by the AES ciphertext from byte 8 on,
     * produced by verifyAndStoreKey; updateRecord writes it as Base64URL and then drops the
     * reference.
     */
    private byte[] encKey = null;    //alias, key를 암호화하여 별도의 DB에 보관

    /**
     * Row key for every lookup and update through the SQLite handler; registerKey sets it to the
     * string it receives as rsaPublicKey.
     */
    private String keyAlias = null;
    /**
     * Keystore ciphertext of the raw registration input, set by wrapPendingKey and cleared by the
     * first unwrapPendingKey.
     */
    private byte[] pendingKey = null;

    private static OPBioAuthKeyManager instance = null;

    private String certAlias;

    /**
     * Only stores the context. Calling it directly creates an instance that is separate from the
     * singleton returned by getInstance.
     */
    public OPBioAuthKeyManager(Context context) {
        // 변수 초기화
        this.context = context;
    }

    /**
     * clear already nulls instance, so the assignment after it has the same effect; the
     * singleton's alias and pending key are reset either way.
     */
    public static void Release() {
        if (OPBioAuthKeyManager.instance != null) {
            OPBioAuthKeyManager.instance.clear();
            OPBioAuthKeyManager.instance = null;
        }
    }

    /**
     * Creates the shared instance lazily. The context passed on the first call is kept, and later
     * context arguments are ignored until Release or clear resets the instance.
     */
    public static OPBioAuthKeyManager getInstance(Context context) {
        if (OPBioAuthKeyManager.instance == null) {
            OPBioAuthKeyManager.instance = new OPBioAuthKeyManager(context);
        }
        return OPBioAuthKeyManager.instance;
    }

    /**
     * 생체인증을 하기 위한 개인키 정보를 DB에서 삭제
     *
     * @param keyAlias 개인키 별칭
     */
    public void removeKey(String keyAlias) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + keyAlias);

        // do-while(false) acts as a block that break can leave early: a null or empty alias logs a
        // warning and deletes nothing.
        do {
            if (keyAlias == null || keyAlias.isEmpty()) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }
            OPBioSQLiteOpenHandler handler = new OPBioSQLiteOpenHandler(this.context);
            // An alias equal to the string returned by AttestationCertificateChain.unmaskString
            // wipes every row, and any other alias deletes only its own row; refreshCertificates
            // then logs what remains.
            if (AttestationCertificateChain.unmaskString("").equals(keyAlias)) {
                handler.deleteAll();
            } else {
                handler.delete(keyAlias);
            }
            refreshCertificates();
            OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        } while (false);
        return;
    }

    /**
     * 생체인증을 하기 위한 개인키 정보를 DB에 새로 저장
     * @param alias DB에 저장할 개인 키 별칭
     */
    public void insertRecord(String alias) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + alias);

        OPBioSQLiteOpenHandler handler = new OPBioSQLiteOpenHandler(this.context);
        // Deleting first keeps a single row per alias, so registering the same alias twice
        // replaces the old row instead of adding a second one.
        handler.delete(alias);
        // Columns between the alias and the session data get nullValue; the last four come from
        // OPDataManager's ticket, name and user name, plus the device id.
        handler.insert(alias, nullValue, nullValue, nullValue, nullValue, nullValue, nullValue, nullValue, OPDataManager.getTicket(), OPDataManager.getName(), OPDataManager.getUserName(), DeviceInfo2.getDeviceId(this.context));

        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
    }

    /**
     * 설정된 개인키 Alias 정보 가져오기
     *
     * @return 개인키 별칭
     */
    public String getKeyAlias() {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        // A null or empty alias only logs a warning; the value is still returned, so callers such
        // as unwrapAlias and the SQLite lookups get null unchanged.
        if (keyAlias == null || keyAlias.isEmpty()) {
            OnePassLogger.w(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        }

        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        return this.keyAlias;
    }

    /**
     * 개인키 별칭 설정
     * @param alias 개인 키 별칭
     */
    public void setKeyAlias(String alias) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + alias);

        // Replaces only the alias and leaves encKey, salt and pendingKey alone, so those still
        // belong to whichever registration produced them.
        this.keyAlias = alias;
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
    }

    /**
     * DB에 저장된 인증서 정보 가져오기
     *
     * @return DB에 저장된 인증서
     */
    public byte[] loadCertificate() {
        // If reading or decoding fails before the assignment below, the catch only logs, so null
        // is returned.
        byte[] cert = null;
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        OPBioSQLiteOpenHandler handler = new OPBioSQLiteOpenHandler(this.context);
        try {
            // 저장된 인증서 정보 로그 출력
            refreshCertificates();

            // Reads the Base64URL certificate stored for the current keyAlias; which row is read
            // depends on setKeyAlias or registerKey having run.
            String base64Url = handler.getCertficate(keyAlias);
            cert = Base64Wrapper.decodeUrlSafeFromString(base64Url);

            // Once cert is assigned, failures in this logging block are caught and the decoded
            // certificate is still returned, for example when certInfo was never set through
            // setCertInfo. certInfo holds standard Base64, unlike the URL-safe value from the
            // database.
            if (OPLoggerManager.GetIsWritableLog()) {
                OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                logCertificate(Base64.decode(this.certInfo.getCertificate(), Base64.NO_WRAP), context);

                OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                logCertificate(cert, context);
            }
        } catch (Exception e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + e.getMessage());
        }
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));

        return cert;
    }

    /**
     * 두 바이트 배열을 연결
     *
     * @param rsaPublicKey 사용하지 않음
     * @param bytes1       뒤에 붙일 바이트 배열
     * @param bytes2       앞에 둘 바이트 배열
     * @return bytes2 + bytes1
     */
    public byte[] concatBytes(RSAPublicKey rsaPublicKey, byte[] bytes1, byte[] bytes2) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        // The result is bytes2 followed by bytes1. For example, an 8-byte bytes2 and a 24-byte
        // bytes1 give 32 bytes, with bytes1 starting at index 8. A null array throws
        // NullPointerException.
        byte[] concatBytes = new byte[bytes1.length + bytes2.length];
        // The shift expression evaluates to 0, and so do the source-offset expressions in both
        // copies below; the two copies then overwrite the whole array.
        Arrays.fill(concatBytes, ((byte) ((0 | (int)(0 << 0)) >> 8)));

        {
            System.arraycopy(bytes2, ((0 | (int)(0 << 0)) | (int)(0 << 1)), concatBytes, 0, bytes2.length);
        }

        {
            System.arraycopy(bytes1, ((0 | (int)(0 << 0)) | (int)(0 << 1)), concatBytes, bytes2.length, bytes1.length);
        }

        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        return concatBytes;
    }

    /**
     * 인덱스 뒤 8바이트와 암호문(앞 8바이트 제외)을 연결하여 키스토어 키로 암호화 후 보관
     * @return 정상 처리 시 true
     */
    private boolean verifyAndStoreKey(RSAPublicKey reserved, byte[] encBytes, byte[] bytes) throws OPException {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        // Returns false when an input is empty or the keystore returns null. An encBytes shorter
        // than 8 bytes or a bytes shorter than 16 makes the copies below throw an unchecked index
        // exception instead.
        boolean b = false;
        do {
            if (encBytes == null || encBytes.length <= 0) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                break;
            }

            if (bytes == null || bytes.length <= 0) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                break;
            }

            // Takes index bytes 8–15, the half of the AES key that checkSignature leaves out of
            // salt.
            byte[] saltTemp = new byte[8];
            {
                System.arraycopy(bytes, 8, saltTemp, 0, 8);
            }
            // Leaves out ciphertext bytes 0–7, which checkSignature keeps in salt. A 32-byte
            // ciphertext leaves 24 bytes here, and tempBytes becomes 8 + 24 = 32 bytes.
            byte[] encKeyTemp = new byte[encBytes.length - 8];
            {
                System.arraycopy(encBytes, 8, encKeyTemp, 0, encBytes.length - 8);
            }

            // result = saltTemp + encKeyTemp
            byte[] tempBytes = this.concatBytes(null, encKeyTemp, saltTemp);

            OPKeyStoreHandler handler = new OPKeyStoreHandler(this.context, true);

            // 키스토어에 생성한 개인키 기반 암호화 수행
            ByteUtils.clear(this.encKey);    //이전 값 초기화
            this.encKey = handler.encrypt(tempBytes);
            if (this.encKey == null) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                break;
            }

            // 정상처리 값 반환
            b = true;
        } while (false);
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        return b;
    }

    /**
     * 인덱스와 암호문의 앞 8바이트씩으로 salt 값을 생성
     * @return 정상 처리 시 true
     */
    private boolean checkSignature(RSAPublicKey rsaPublicKey, byte[] bytes1, byte[] bytes2) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        // Only builds salt and does not read the key argument. Both arrays need at least 8 bytes,
        // or the copies below throw.
        boolean b = false;
        do {
            if (bytes1 == null || bytes1.length <= 0) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }

            if (bytes2 == null || bytes2.length <= 0) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }

            // Salt 값 추출 수행
            byte[] saltBytes = new byte[8];
            {
                System.arraycopy(bytes2, 0, saltBytes, 0, 8);
            }

            // 해쉬 값 추출 수행
            byte[] hashBytes = new byte[8];
            {
                System.arraycopy(bytes1, 0, hashBytes, 0, 8);
            }

            // 0 - 7 saltBytes byte 값 , 8 ~ 15 hashBytes byte값
            this.salt = null;
            // concatBytes puts its third argument first, so salt becomes index bytes 0–7 followed
            // by ciphertext bytes 0–7, 16 bytes in all. The null assignment above drops the
            // previous salt first.
            this.salt = this.concatBytes(null, hashBytes, saltBytes);
            if (this.salt == null) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }

            // 정상처리 값 반환
            b = true;
        } while (false);

        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        return b;
    }

    /**
     * DB EncPrivKey 정보
     *
     * @return DB EncPrivKey 정보
     */
    public byte[] getEncPrivateKey() {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        // Reads this column for the current keyAlias and decodes it from Base64URL only, without
        // any keystore decryption.
        OPBioSQLiteOpenHandler sqliteOpenHandler = new OPBioSQLiteOpenHandler(this.context);
        String base64Url = sqliteOpenHandler.getEncPrivaekey(keyAlias);
        byte[] encPrivKey = Base64Wrapper.decodeUrlSafeFromString(base64Url);
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        return encPrivKey;
    }

    /**
     * DB에 저장된 암호화 값과 복호화한 alias로 AES 키와 암호문을 구성하여 복호화
     *
     * @return 복호화된 값
     */
    @SneakyThrows
    public byte[] unwrapKey() {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        byte[] result = null;

        OPBioSQLiteOpenHandler sqliteOpenHandler = new OPBioSQLiteOpenHandler(this.context);
        // The value read here is treated below as Base64URL keystore ciphertext. It is read before
        // the try, so a failure in select escapes without being wrapped as 6044.
        String encPrivKey = sqliteOpenHandler.select(this.getKeyAlias());

        try {
            // 암호화된 alias 복호화
            String keyAlias = this.unwrapAlias(this.seed, this.secret);

            OPKeyStoreHandler handler = new OPKeyStoreHandler(this.context, true);

            // DB에 저장된 암호화 값이 없으면 오류
            if (encPrivKey.isEmpty()) {
                OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                throw new OPException(MetadataTOCJwt.unmaskText(""), 6072);
            }

            byte[] base64Url = Base64Wrapper.decodeUrlSafeFromString(encPrivKey);
            byte[] secretKey = handler.decryptWithPrivateKey(base64Url);

            // 두 값의 앞 8바이트로 키를, 나머지로 암호문을 구성하여 AES 복호화 수행
            byte[] eBytes2 = Base64Wrapper.decodeUrlSafeFromString(keyAlias);

            // For the length of tempBytes2, a 16-byte payload and a 32-byte secretKey give 32 + 16
            // − 16 = 32.
            byte[] tempBytes = new byte[keyLength];
            byte[] tempBytes2 = new byte[secretKey.length + eBytes2.length - keyLength];

            {
                // The key is payload bytes 0–7 plus secretKey bytes 0–7, and the ciphertext is
                // payload bytes 8–15 plus secretKey from byte 8. If the payload equals salt and
                // secretKey equals verifyAndStoreKey's tempBytes, this rebuilds the original
                // 16-byte index and the full AES ciphertext. A payload shorter than 16 bytes
                // throws here and ends as 6044.
                System.arraycopy(eBytes2, 0, tempBytes, 0, 8);
            }

            {
                System.arraycopy(secretKey, 0, tempBytes, 8, 8);
            }

            {
                System.arraycopy(eBytes2, 8, tempBytes2, 0, 8);
            }

            {
                System.arraycopy(secretKey, 8, tempBytes2, 8, secretKey.length - 8);
            }

            AesCrypter AesCrypter = new AesCrypter();
            // decrypt takes the ciphertext first and the key second, the same argument order as
            // encrypt(bytes, indexBytes) in registerKey.
            result = AesCrypter.decrypt(tempBytes2, tempBytes);
        } catch (OPException e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + e.getMessage());
            OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            throw e;
        } catch (Exception e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + e.getMessage());
            OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            throw new OPException(e.getMessage(), 6044);
        }
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));

        return result;
    }

    /**
     * Registers new key material in steps, and each failing step throws OPException with code
     * 6095, 6052, 6051, 6053 or 6054. If a later step fails, the state set by earlier steps stays
     * in place: the alias, pendingKey and possibly encKey.
     */
    @SneakyThrows
    public void registerKey(final String rsaPublicKey, byte[] bytes) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + rsaPublicKey);

        // 1.
        // 난수 문자열 앞 16자리로 개인키 인덱스 생성
        byte[] indexBytes = null;
        try {
            RandomStringGenerator randomGenerator = new RandomStringGenerator();
            // indexBytes is the UTF-8 encoding of the token's first 16 characters, which is 16
            // bytes when those characters are ASCII. A token shorter than 16 characters makes
            // substring throw, and the catch reports that as 6095.
            String indexString = randomGenerator.getNumericToken();
            String tempIndex = indexString.substring(0, keyLength);
            indexBytes = tempIndex.getBytes("UTF-8");
        } catch (Exception e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + e.getMessage());
            throw new OPException(e.getMessage(), 6095);
        }
        if(null == indexBytes) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
            throw new OPException(MetadataTOCJwt.unmaskText(""), 6052);
        }

        // 2.
        // 입력 값을 개인키 인덱스로 AES 암호화 수행
        AesCrypter defaultCrypter = new AesCrypter();
        byte[] encodeRegInput = defaultCrypter.encrypt(bytes, indexBytes);
        if(null == encodeRegInput) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            throw new OPException(AttestationCertificateChain.unmaskString(""), 6051);
        }
        // 3. 키 별칭 저장
        this.setKeyAlias(rsaPublicKey);

        // 입력 값을 키스토어 키로 암호화하여 보관
        this.wrapPendingKey(bytes);

        // 4. 암호문과 인덱스로 키스토어 암호화 값 생성

        if(!this.verifyAndStoreKey(null, encodeRegInput, indexBytes)) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
            throw new OPException(MetadataTOCJwt.unmaskText(""), 6053);
        }

        // 5. salt 생성
        if(!this.checkSignature(null, encodeRegInput, indexBytes)) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            throw new OPException(AttestationCertificateChain.unmaskString(""), 6054);
        }

        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
    }

    /* *
     * 생체정보 관련 DB ALG, Publickey 값 업데이트
     *
     * @param alg
     * @param publicKey
     * @param ulData
     * @param encPrivKey
     */
    public void updateRecord(String alg, String publicKey, String ulData, String encPrivKey) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + alg);
        OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + publicKey);
        OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + ulData);
        OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + encPrivKey);

        // registerKey must already have filled encKey on this instance. encKey is dropped right
        // after the update, so a second update without a new registration passes null to the
        // encoder.
        OPBioSQLiteOpenHandler handler = new OPBioSQLiteOpenHandler(this.context);
        String base64Url = Base64Wrapper.encodeUrlSafeToString(this.encKey);
        handler.update(this.keyAlias, base64Url, alg, publicKey, ulData, encPrivKey);
        this.encKey = null;
        refreshCertificates();
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
    }

    /**
     * Read only by unwrapAlias; clear does not reset it.
     */
    public void setSecret(String secret) {
        this.secret = secret;
        return;
    }

    /**
     * Must be set before unwrapKey; clear leaves it in place.
     */
    public void setSeed(byte[] seed) {
        this.seed = seed;
    }

    public byte[] getSeed() {
        return this.seed;
    }

    /**
     * loadCertificate reads a certificate from this object, and only when logging is writable.
     */
    public void setCertInfo(AdditionalCertInfoContext certInfo) {
        this.certInfo = certInfo;
    }

    /**
     * Decrypts the input wrapped by wrapPendingKey and then nulls pendingKey, so a second call
     * without a new wrap passes null to the keystore handler.
     */
    public byte[] unwrapPendingKey() throws OPException {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));

        OPKeyStoreHandler handler = new OPKeyStoreHandler(this.context, true);
        byte[] result = handler.decryptWithPrivateKey(this.pendingKey);
        this.pendingKey = null;

        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        return result;
    }

    /**
     * DB에 저장된 인증서 정보 로그 출력
     */
    private void refreshCertificates() {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));

        // Does nothing but log. When logging is off it returns before opening the database, and in
        // both cases it changes no fields.
        boolean b = OPLoggerManager.GetIsWritableLog();
        if (!b) {
            OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            return;
        }

        // 인증서 데이터 리스트 가져오기 수행
        OPBioSQLiteOpenHandler handler = new OPBioSQLiteOpenHandler(this.context);
        String[] base64StringCert = handler.getAllCertificateList();
        if (base64StringCert == null) {
            OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        } else {
            try {
                // 가져온 인증서 데이터 정보 출력 수행
                OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + base64StringCert.length);

                // Null entries are skipped. A decoding exception stops the loop and is logged, not
                // passed to the caller.
                for (String base64Cert : base64StringCert) {
                    if (base64Cert != null) {
                        byte[] encKey = Base64Wrapper.decodeUrlSafeFromString(base64Cert);
                        logCertificate(encKey, this.context);
                    }
                }
            } catch (Exception e) {
                OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + e.getMessage());
            }

        }

        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
    }

    /**
     * 입력 받은 인증서 정보로 인증서 로그 출력 수행
     *
     * @param encKey  인증서 바이트 배열
     * @param context Context
     */
    public static void logCertificate(byte[] encKey, Context context) {
        try {
            // 로그 출력이 비활성화 상태 인경우, 처리 과정 수행 하지 않음
            boolean b = OPLoggerManager.GetIsWritableLog();
            do {
                if (!b) {
                    break;
                }

                // The native library is initialised with the application context on every call,
                // before the certificate is parsed.
                RSKSWLibrary.initJniLib(context.getApplicationContext());
                OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + HexCodec.toHexUpper(encKey));

                RSKSWCertificate certificate = new RSKSWCertificate(encKey, null);
                OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + certificate.getSubjectDn() + MetadataTOCJwt.unmaskText("") + certificate.getPolicy() + AttestationCertificateChain.unmaskString("") + certificate.getIssuerOrg() + MetadataTOCJwt.unmaskText("") + certificate.getNotAfterDate() + AttestationCertificateChain.unmaskString("") + certificate.getSerialNumber());
            } while (false);
        } catch (RSKSWException e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + e.getMessage());
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + e.errorCode);
            OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        } catch (Exception e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + e.getMessage());
        }
    }

    /**
     * 바이트 배열을 RSKSWUtils로 인코딩한 문자열 반환
     *
     * @param bytes 인코딩할 바이트 배열
     * @return 인코딩된 문자열, 입력이 null 이거나 오류 시 null
     */
    public static String encodeToString(byte[] bytes) {
        try {
            // A null input and any encoding exception both return null, so a caller cannot tell
            // them apart from the result alone.
            if (bytes == null) {
                OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                return null;
            }
            return RSKSWUtils.encode(bytes, 4);
        } catch (Exception e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + e.getMessage());
            return null;
        }
    }

    /**
     * 암호화된 alias 값을 복호화하고 해시를 검증한 뒤 alias를 Base64URL 문자열로 반환
     *
     * @param seed   암호화된 alias 값
     * @param secret 해시 검증에 사용될 secret
     * @return alias 문자열
     */
    private String unwrapAlias(byte[] seed, String secret) throws OPException {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        String result = null;

        try {
            // Alias 확장 값 복호화 수행
            OPKeyStoreHandler handler = new OPKeyStoreHandler(this.context, true);
            // Expected layout of decryptBytes: a 32-byte hash, one length byte n, then n payload
            // bytes. For example, n = 16 needs at least 49 bytes, with the payload at indexes
            // 33–48.
            byte[] decryptBytes = handler.decryptWithPrivateKey(seed);

            String keyAlias = this.getKeyAlias();
            // The reference hash is SHA-256 of keyAlias and secret joined as UTF-8 text, and only
            // the first 32 decrypted bytes are compared with it.
            String plainText = keyAlias + secret;
            byte[] temp = plainText.getBytes(utf8Charset);
            byte[] keyHash = RaonUtil.SHA256(temp);
            byte[] responseHash = new byte[hashLength];
            {
                System.arraycopy(decryptBytes, 0, responseHash, 0, hashLength);
            }
            OnePassLogger.printHex(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""), keyHash);
            OnePassLogger.printHex(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""), responseHash);

            if (!Arrays.equals(responseHash, keyHash)) {
                OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                throw new OPException(MetadataTOCJwt.unmaskText(""), 6040);
            }

            // 아이디 길이 추출
            byte nameLength = decryptBytes[hashLength];

            // 아이디의 byte 배열 추출
            byte[] strBytes = new byte[nameLength];
            {
                System.arraycopy(decryptBytes, hashLength + 1, strBytes, 0, nameLength);
            }

            // The payload is returned as Base64URL text, which unwrapKey decodes back to bytes.
            result = Base64Wrapper.encodeUrlSafeToString(strBytes);
            OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + nameLength);
            OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + result);

        } catch (OPException e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + e.getMessage());
            OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            throw e;
        } catch (Exception e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + e.getMessage());
            OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
            throw new OPException(e.getMessage(), 6039);
        }

        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        return result;
    }

    /**
     * 입력된 바이트 배열을 키스토어 키로 암호화하여 보관
     * @param indexBytes 암호화할 바이트 배열
     * @throws OPException
     */
    public void wrapPendingKey(byte[] indexBytes) throws OPException {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        // registerKey passes its raw input here. A null input clears pendingKey and logs a warning
        // instead of encrypting; otherwise the previous pendingKey is replaced.
        if (indexBytes != null) {
            OPKeyStoreHandler handler = new OPKeyStoreHandler(this.context, true);
            byte[] encryptedBytes = handler.encrypt(indexBytes);
            this.pendingKey = encryptedBytes;
        } else {
            this.pendingKey = null;
            OnePassLogger.w(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        }
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
    }

    public void clear() {
        // Resets only keyAlias, pendingKey, certAlias and the static instance. seed, secret, salt,
        // encKey and certInfo stay on this object, and the next getInstance builds a fresh one.
        this.keyAlias = null;
        this.pendingKey = null;
        OPBioAuthKeyManager.instance = null;
        this.certAlias = null;
    }

    /* *
     * 공개키, ad, fcParams를 연결한 해시에 salt를 붙여 입력 키로 암호화
     *
     * @param encBytes
     * @param ad
     * @param fcParams
     * @return 암호화 결과의 Base64URL 문자열, 오류 시 null
     */
    public String encryptData(byte[] encBytes, String ad, String fcParams) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        String base64Url = null;
        byte[] signBytes;

        try {
            OPKeyStoreHandler handler = new OPKeyStoreHandler(this.context, true);
            // Returns null without encrypting when the keystore has no public key.
            Key publicKey = handler.getPublicKey2();
            if (publicKey == null) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
                return null;

            }

            // The encoded public key bytes are decoded as Base64URL before hashing, then joined
            // with ad as UTF-8 bytes and with fcParams decoded from Base64URL.
            byte[] rawBytes = Base64Wrapper.decodeUrlSafe(publicKey.getEncoded());
            byte[] adBytes = ad.getBytes(utf8Charset);
            byte[] nonceBytes = Base64Wrapper.decodeUrlSafeFromString(fcParams);

            // Debugging
            OnePassLogger.printHex(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""), publicKey.getEncoded());
            OnePassLogger.printHex(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""), adBytes);
            OnePassLogger.printHex(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""), nonceBytes);

            int len = rawBytes.length + adBytes.length + nonceBytes.length;
            byte[] tempBytes = new byte[len];

            {
                System.arraycopy(rawBytes, 0, tempBytes, 0, rawBytes.length);
            }
            {
                System.arraycopy(adBytes, 0, tempBytes, rawBytes.length, adBytes.length);
            }
            {
                System.arraycopy(nonceBytes, 0, tempBytes, rawBytes.length + adBytes.length, nonceBytes.length);
            }

            OnePassLogger.printHex(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""), tempBytes);

            // The hash input is rawBytes, adBytes and nonceBytes in that order, so reordering them
            // changes the digest.
            byte[] digestBytes = RaonUtil.SHA256(tempBytes);

            // 해시 + salt 길이(1바이트) + salt
            byte[] concatBytes = new byte[digestBytes.length + ((int)(0 | (1 << 0))) + salt.length];

            {
                System.arraycopy(digestBytes, 0, concatBytes, 0, digestBytes.length);
            }

            concatBytes[digestBytes.length] = (byte) salt.length;

            {
                System.arraycopy(salt, 0, concatBytes, digestBytes.length + ((int)(0 | (1 << 0))), salt.length);
            }

            // encBytes is passed as the encoded public key for this encryption, not as data; the
            // result is Base64URL-encoded after the try.
            signBytes = OPKeyStoreHandler.encryptWithEncodedPublicKey(encBytes, concatBytes);

            OnePassLogger.printHex(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""), concatBytes);
        } catch (Exception e) {
            OnePassLogger.e(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString("") + e.getMessage());
            OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
            return null;
        }
        OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));

        base64Url = Base64Wrapper.encodeUrlSafeToString(signBytes);
        return base64Url;
    }

    /* *
     * 생체정보 관련 SQLITE의 Record를 삭제
     *
     * @param keyID
     * @param username
     */
    public void deleteRecord(String keyID, String username) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + keyID);
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + username);

        // Same flow as removeKey, except that the normal delete uses both keyID and username.
        do {
            if (keyID == null || keyID.isEmpty()) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }
            OPBioSQLiteOpenHandler handler = new OPBioSQLiteOpenHandler(this.context);
            if (AttestationCertificateChain.unmaskString("").equals(keyID)) {
                handler.deleteAll();
            } else {
                handler.delete(keyID, username);
            }
            refreshCertificates();
            OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        } while (false);
        return;
    }

    /* *
     * 각각 필드를 대조하여 생체정보 관련 SQLITE의 Record를 삭제
     *
     * @param keyID
     * @param alg
     * @param publicKey
     * @param ulData
     */
    public void deleteRecordFields(String keyID, String alg, String publicKey, String ulData) {
        OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + keyID);
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + alg);
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + publicKey);
        OnePassLogger.i(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText("") + ulData);
        // All four arguments must be non-empty before anything is deleted, even when keyID chooses
        // the delete-all branch; otherwise the four values go together to the handler's delete.
        do {
            if (keyID == null || keyID.isEmpty()) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }

            if (alg == null || alg.isEmpty()) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }

            if (publicKey == null || publicKey.isEmpty()) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }

            if (ulData == null || ulData.isEmpty()) {
                OnePassLogger.w(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                OnePassLogger.d(OPBioAuthKeyManager.logTag, AttestationCertificateChain.unmaskString(""), MetadataTOCJwt.unmaskText(""));
                break;
            }

            OPBioSQLiteOpenHandler handler = new OPBioSQLiteOpenHandler(this.context);
            if (AttestationCertificateChain.unmaskString("").equals(keyID)) {
                handler.deleteAll();
            } else {
                handler.delete(keyID, alg, publicKey, ulData);
            }
            refreshCertificates();
            OnePassLogger.d(OPBioAuthKeyManager.logTag, MetadataTOCJwt.unmaskText(""), AttestationCertificateChain.unmaskString(""));
        } while (false);
        return;
    }
}
