/*
 * Builds the response to an authenticator registration request, using either a freshly generated
 * software key pair (register) or a key created inside a TEE object (registerWithTee). Both entry
 * points follow the same path: they parse a RegisterCmd, look up the SessionData and
 * RegistrationRecord in the AuthDatabase singleton, and check the request kind against the session
 * flags. They then build an AuthMessage, wrap a KeyEntry, serialize a RegisterCmdResp and finally
 * store an AuthRecord2. Most failures come back as a serialized error response with status 1, 2 or
 * 7, while a few late failures throw TlvException. The publicKey and signature fields keep results
 * from the last register call, so read the getters only after that call returns.
 */
package com.dalleria.oms.auth.process;

import android.content.Context;

import com.priretec.fido.core.util.Hex;
import com.priretec.fido.crypto.RsaKeyUtils;
import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.error.TagFlags;
import com.priretec.fido.error.TlvException;
import com.priretec.fido.tlv.AuthMessage;
import com.priretec.fido.util.Base64Wrapper;
import com.priretec.fido.file.FileUtils;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.api.dialog.ui.mfinger.tee.TEE;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.asm.utility.ASMUtility;
import com.dalleria.oms.auth.command.RegisterCmd;
import com.dalleria.oms.auth.command.RegisterCmdResp;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.AuthRecord2;
import com.dalleria.oms.auth.storage2.RegistrationRecord;
import com.dalleria.oms.auth.storage2.SessionData;
import com.dalleria.oms.auth.utility.KeyEntry;
import com.dalleria.oms.auth.utility.crypto.CbcCipher;
import com.dalleria.oms.auth.utility.crypto.CryptoException;
import com.dalleria.oms.auth.utility.crypto.HexCodec;
import com.dalleria.oms.auth.utility.crypto.TlvParser;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * 인증기 등록 요청 처리 (Software 키 / TEE 키)
 */
public class RegisterProcessor {

    private final static String TAG = "Auth_Register";

    public static boolean enabled = true;

    private final String token = "";

    /**
     * Extracted public key data of the key registered last. It is filled only when the session
     * challenge is recognised by ASMUtility.isPrivateCertAuthnr, and it is set to null on the
     * other successful paths.
     */
    public byte[] publicKey;
    /**
     * Signature over publicKey made with the generated private key. Only register's private-cert
     * branch assigns it, so on every other path it keeps whatever it held before.
     */
    public byte[] signature;

    /**
     * Both result fields start as null, so getPublicKey and getSignature return null until a
     * register call assigns them.
     */
    public RegisterProcessor()
    {
        this.publicKey = null;
        this.signature = null;
    }

    // 0~35 값을 radix 진법의 문자로 변환 (범위 밖이면 '\0')
    private static char toDigitChar(int digit, int radix)
    {
        if (digit < radix && digit >= 0 && radix >= 2 && radix <= 36) {
            return (char) (digit < 10 ? digit + 48 : digit + 87);
        }
        return '\0';
    }

    /**
     * Returns the field array itself, as last assigned by register or registerWithTee, and not a
     * copy of it.
     */
    public byte[] getPublicKey()
    {
        return this.publicKey;
    }

    // C0/C1 제어 문자 여부
    private static boolean isControlChar(char c)
    {
        return c <= '\u009f' && (c <= '\u001f' || c >= '\u007f');
    }

    /**
     * Software 키 기반 등록 AuthMessage 생성
     */
    private static AuthMessage createSoftwareRegistration(RegisterCmd reqCmd,
                                                          SessionData session,
                                                          KeyPair keyPair,
                                                          byte[][] chunks,
                                                          byte[] sanChallenge) throws TlvException
    {
        OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""));
        
        // These header fields are set in the same order as in createTeeRegistration. The
        // application id comes from the session challenge, version is fixed at 1, flags come from
        // the retry count and the type code from the sign algorithm, and the request payload goes
        // in as the message's public key. Keep both builders in step when changing one.
        AuthMessage msg = new AuthMessage();
        msg.setAppId(session.getChallenge());
        msg.setVersion(Short.valueOf((short)1));
        msg.setStatusByte(Byte.valueOf(TagFlags.modeOne));
        msg.setFlags(Short.valueOf(session.getRetryCount()));
        msg.setTypeCode(Short.valueOf(session.getSignAlgorithm()));
        msg.setPublicKey( reqCmd.getPayload());
        
        // challenge가 주어지지 않으면 32바이트 난수 사용
        byte[] challenge;
        // A null sanChallenge selects a fresh 32-byte random challenge. Otherwise the caller's
        // bytes are used as they are, with no length check. Whichever is chosen is later copied
        // into the KeyEntry and passed to validateAndStoreKey, where it becomes the stored
        // record's public key.
        if (sanChallenge == null) {
            challenge = new byte[32];
            try {
                // A failure of the random source is rethrown as a new TlvException without the
                // original cause, and register turns that into a status-1 response.
                SecureRandomSource.fillRandom( challenge);
            } catch (TlvException ex) {
                OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                        new StringBuilder().insert(0, LockStatusContext.decodeString(""
                        )).append(ex.getMessage()).toString());
                OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                throw new TlvException(TlvParser.xorDecode(""));
            }
        } else {
            challenge = sanChallenge;
        }
        msg.setChallenge( challenge);
        OnePassLogger.printHex(TAG, LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""), challenge);

        // The counter starts at 0, matching the counter of 0 that validateAndStoreKey writes into
        // the AuthRecord2 for this registration.
        msg.setTimestamp( Integer.valueOf(session.getTimestamp()));
        msg.setCounter( Integer.valueOf( 0));
        
        // 공개키로부터 AppData 생성
        byte[] bAppData = null;
        try {
            // AppData is derived from the newly generated public key together with the session's
            // retry count and sign algorithm, so it must be built after generateKeyPair in
            // register and before the header is serialized below.
            bAppData = SecureRandomSource.wrapWithPublicKey( keyPair.getPublic(),
                session.getRetryCount(),
                session.getSignAlgorithm());
        } catch (TlvException ex) {
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    TlvParser.xorDecode(""));
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""),
                    TlvParser.xorDecode(""));
            throw new TlvException(LockStatusContext.decodeString(""));
        }
        msg.setAppData( bAppData);

        // The header is serialized only after AppData is set, so the signature or ciphertext made
        // from bAuthMsg covers every field assigned above. A field assigned after this point is
        // not covered by the payload.
        try
        {
            // AuthMessage 헤더 직렬화
            byte[] bAuthMsg = msg.serializeHeader();
            
            // Kind 15879 takes the encryption branch: a key derived from the session public key
            // encrypts the header and the chunks are attached. Any other kind that passes
            // checkAuthenticatorFlag, which in practice means 15880, takes the signing branch with
            // the generated private key and no chunks.
            short kind = reqCmd.getKind().shortValue();
            short signAlgo = session.getSignAlgorithm();
            if (kind == 15879) {
                // 세션 공개키에서 파생한 키로 암호화, chunks 포함
                msg.setHasChunks( true);

                // The session public key is first run through unpackKeyTable and then through
                // deriveKey with the same sign algorithm that encryptData uses. unpackKeyTable
                // returns null when it fails, and that value is passed on as it is.
                byte[] key = SecureRandomSource.deriveKey(unpackKeyTable(session.getPublicKey()), signAlgo);

                byte[] encryptedHeader = SecureRandomSource.encryptData(key, bAuthMsg, signAlgo);
                OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                OnePassLogger.printHex(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""), encryptedHeader);
                msg.setPayload( encryptedHeader);

                // The chunks are the array loaded by db.loadKeyChunks for this session's
                // challenge, attached unchanged. They matter only in this branch, because the
                // signing branch clears the chunk flag.
                msg.setChunks( chunks);
            } else {
                // 생성한 개인키로 서명
                msg.setHasChunks( false);

                // The payload is the signature over the serialized header, made with the private
                // key that register later places in the KeyEntry.
                msg.setPayload(SecureRandomSource.signData(keyPair.getPrivate(), bAuthMsg, signAlgo));
            }
        }
        catch (TlvException e) {
            // Every TlvException from serialization, key derivation, encryption or signing is
            // collapsed into one new exception, so the original message reaches only the log.
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(e.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            throw new TlvException(TlvParser.xorDecode(""));
        }

        OnePassLogger.d(TAG, LockStatusContext.decodeString(""), TlvParser.xorDecode(""));
        return msg;
    }

    /**
     * TEE 키 기반 등록 AuthMessage 생성
     */
    private static AuthMessage createTeeRegistration(RegisterCmd reqCmd,
                                                     SessionData session,
                                                     byte[][] chunks,
                                                     TEE tee,
                                                     byte[] bytKeyId) throws TlvException
    {
        OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""));
        
        AuthMessage msg = new AuthMessage();
        msg.setAppId(session.getChallenge());
        msg.setVersion(Short.valueOf((short)1));
        msg.setStatusByte(Byte.valueOf(TagFlags.modeOne));
        msg.setFlags(Short.valueOf(session.getRetryCount()));
        msg.setTypeCode(Short.valueOf(session.getSignAlgorithm()));
        msg.setPublicKey( reqCmd.getPayload());
        // The 32-byte key id doubles as the message challenge. registerWithTee then passes
        // message.getChallenge() to validateAndStoreKey, so the stored record's public key field
        // holds this key id.
        msg.setChallenge( bytKeyId);
        msg.setTimestamp( Integer.valueOf(session.getTimestamp()));
        msg.setCounter( Integer.valueOf( 0));
        
        // Trustlet PublicKey 추출
        PublicKey pubKey = tee.getPublicKey(bytKeyId);

        byte[] bAppData = null;
        if (pubKey == null) {
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            throw new TlvException(TlvParser.xorDecode(""));
        } else {
            try {
                // Takes the same wrapping call as the software path, applied here to the public
                // key held by the TEE, so AppData has the same shape for both key types.
                bAppData = SecureRandomSource.wrapWithPublicKey( pubKey,
                    session.getRetryCount(),
                    session.getSignAlgorithm());
            } catch (TlvException ex) {
                OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                        TlvParser.xorDecode(""));
                OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                        new StringBuilder().insert(0, TlvParser.xorDecode(""
                        )).append(ex.getMessage()).toString());
                OnePassLogger.d(TAG, LockStatusContext.decodeString(""),
                        TlvParser.xorDecode(""));
                throw new TlvException(LockStatusContext.decodeString(""));
            }
            OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""))
                            .append(HexCodec.toHexUpper(bAppData)).toString());
            OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""))
                            .append(HexCodec.toHexUpper(pubKey.getEncoded())).toString());
            OnePassLogger.printHex(TAG, bAppData);
        }

        msg.setAppData( bAppData);

        try
        {
            // AuthMessage 헤더 직렬화
            byte[] bAuthMsg = msg.serializeHeader();
            
            // TEE 키는 암호화 방식(15879)만 지원
            short signAlgo = session.getSignAlgorithm();
            // checkAuthenticatorFlag has already rejected every kind except 15879 and 15880, so
            // only 15880 can reach the else branch. That branch throws inside this try, the catch
            // below rethrows, and registerWithTee answers with status 1.
            if (reqCmd.getKind().shortValue() == 15879) {
                msg.setHasChunks( true);

                // This is the same derivation chain as the software encryption branch, so a TEE
                // registration is decrypted with the same session-derived key.
                byte[] aesKey = SecureRandomSource.deriveKey(unpackKeyTable(session.getPublicKey()), signAlgo);

                byte[] encryptedHeader = SecureRandomSource.encryptData(aesKey,bAuthMsg, signAlgo);

                msg.setPayload( encryptedHeader);

                msg.setChunks( chunks);
            } else {
                OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                throw new TlvException(TlvParser.xorDecode(""));
            }
        }
        catch (TlvException e) {
            // As in the software builder, the caught exception is replaced by a new one, and only
            // the log keeps the original message.
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    TlvParser.xorDecode(""));
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(e.getMessage()).toString());
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""),
                    TlvParser.xorDecode(""));
            throw new TlvException(LockStatusContext.decodeString(""));
        }

        OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
        return msg;
    }

    // AuthMessage를 원본과 Base64 두 파일로 기록
    private static void dumpMessage(AuthMessage message, String path)
    {
        OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""));
        OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                new StringBuilder().insert(0, LockStatusContext.decodeString("")).append(path)
                .toString());
        byte[] data;
        try {
            data = message.serialize();
        } catch (TlvException e) {
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(e.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            return;
        }
        FileUtils.writeBytes(data, new StringBuilder().insert(0, path).append(TlvParser.xorDecode("")).toString());
        FileUtils.writeText(Base64Wrapper.encodeUrlSafeToString(data),
                new StringBuilder().insert(0, path).append(LockStatusContext.decodeString("")).toString(), "UTF-8");
        OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""));
    }

    /**
     * Builds a response whose only set field is the status code. If serialization fails it returns
     * null, and every caller returns that value unchanged, so a null can reach the caller of
     * register or registerWithTee.
     */
    private static byte[] buildErrorResponse(short code)
    {
        OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
        OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                new StringBuilder().insert(0, LockStatusContext.decodeString(""
                )).append(code).toString());
        byte[] result = null;
        RegisterCmdResp resp = new RegisterCmdResp();
        // The status is boxed into Short, since RegisterCmdResp.setStatus takes the object form.
        // Callers pass 1 for general failures, 2 for a failed AuthVerifier check and 7 for a
        // rejected kind.
        resp.setStatus(Short.valueOf( code));
        try
        {
            result = resp.serialize();
        }
        catch (TlvException e) {
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(e.getMessage()).toString());
            result = null;
        }
        OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
        return result;
    }

    // 요청 종류(15879/15880)에 대해 세션의 authenticator가 이를 지원하는지 확인
    private static boolean checkAuthenticatorFlag(short reqKind, SessionData session)
    {
        OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""));
        OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                new StringBuilder().insert(0, LockStatusContext.decodeString(""
                )).append(reqKind).toString());
        // For example, kind 15879 with isEnabled() false returns false even when isVerified() is
        // true, because each kind looks at its own flag only.
        if (reqKind == 15879) {
            if (session.isEnabled()) {
                OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                return true;
            } else {
                OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                return false;
            }
        } else if (reqKind == 15880) {
            if (session.isVerified()) {
                OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                return true;
            } else {
                OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                        LockStatusContext.decodeString(""));
                return false;
            }
        } else {
            OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            return false;
        }
    }

    /**
     * Stores the new registration only after checking the database counter rule. Both callers run
     * this after the success response is already serialized, so a false result throws that
     * response away and returns status 1 instead.
     */
    private static boolean validateAndStoreKey(AuthDatabase db,
                                                      SessionData session,
                                                      byte[] nonce,
                                                      byte[] bytKeyId)
    {
        OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""));
        // The check uses the session timestamp plus one. For example, a session timestamp of 4
        // asks isCounterAllowed about 5 for this session's challenge, and a refusal stops the
        // method before anything is written.
        if (!db.isCounterAllowed( session.getChallenge(), session.getTimestamp()+1))
        {
            OnePassLogger.w(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(session.getTimestamp()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return false;
        }
        
        // The record links the session challenge as attestation, the request nonce as key handle
        // and the message challenge as public key, with the counter reset to 0 to match the
        // AuthMessage counter.
        AuthRecord2 authRcd = new AuthRecord2();
        authRcd.setAttestation( session.getChallenge());
        authRcd.setKeyHandle( nonce);
        authRcd.setPublicKey( bytKeyId);
        authRcd.setCounter( 0);
        
        // storeAuthRecord returning false is reported as failure, and nothing is retried.
        if (!db.storeAuthRecord( authRcd))
        {
            OnePassLogger.w(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(authRcd.toString()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            return false;
        }
        OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
        return true;
    }

    /**
     * Software-key registration. The method runs parse, session lookup, registration lookup,
     * AuthVerifier check, flag check, key generation, message build, KeyEntry encryption, response
     * serialization, record storage and the private-cert step, in that order. Each early failure
     * returns an error response rather than throwing. Only the final private-cert step throws a
     * TlvException, with code 6096, and by then the record has already been stored.
     */
    public byte[] register(Context context, byte[] bReqData, byte[] password, byte[] sanChallenge) throws TlvException {
        OnePassLogger.d(TAG, LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""));
        OnePassLogger.i(TAG, LockStatusContext.decodeString(""),
                new StringBuilder().insert(0, TlvParser.xorDecode(""
                )).append(Hex.encode(bReqData)).toString());
        RegisterCmd reqCmd = null;
        try {
            // A request that cannot be parsed gets status 1. Nothing from the database has been
            // touched yet.
            reqCmd = RegisterCmd.parse(bReqData);
        } catch (TlvException ex) {
            byte[] res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""), TlvParser.xorDecode(""));
            return res;
        }

        RegisterCmdResp resp = new RegisterCmdResp();
        byte[]          res  = null;
        AuthDatabase  db   = AuthDatabase.getInstance( context);
        // The session is found by the request's type converted to a byte, and its challenge is
        // then the key for every later database lookup in this call.
        SessionData sesRcd = db.findSession(  reqCmd.getType().byteValue());
        if (sesRcd == null)
        {
            // Authenticator Session 데이터가 없다.
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(reqCmd.getType()).append(LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }

        // 권한이 부여되는 시점의 데이터 확인
        RegistrationRecord regRcd = db.findRegistration( sesRcd.getChallenge());
        if (regRcd == null) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }

        // 등록 정보로 요청 검증
        if ( !AuthVerifier.verifyResponse(regRcd, reqCmd.getTrailer())) {
            res = buildErrorResponse((short) 2);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }
        // Authenticator 플레그 확인
        if (!checkAuthenticatorFlag(reqCmd.getKind().shortValue(), sesRcd)) {
            res = buildErrorResponse((short) 7);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            return res;
        }

        KeyPair keyPair = null;
        try {
            // The key pair follows the session's sign algorithm, the same value that is written
            // into the message type code and passed to the signing and encryption helpers.
            keyPair = SecureRandomSource.generateKeyPair( sesRcd.getSignAlgorithm());
        } catch (TlvException ex) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }
        // ASM 메시지 생성
        byte[][] chunks = db.loadKeyChunks( sesRcd.getChallenge());

        AuthMessage message;
        try {
            message = createSoftwareRegistration( reqCmd, sesRcd, keyPair, chunks, sanChallenge);
        } catch (TlvException ex) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }

        // KeyEntry 구성
        KeyEntry keyEnt = new KeyEntry();
        keyEnt.setNonce( reqCmd.getNonce());
        keyEnt.setPrivateKey( keyPair.getPrivate().getEncoded());
        keyEnt.setExtra( reqCmd.getExtra());
        keyEnt.setChallenge( message.getChallenge());
        
        // KeyEntry 암호화
        byte[] pinKey = null;
        try {
            // A non-null password is the encryption input. Without one, the session certificate
            // bytes are used instead.
            if (password != null) {
                pinKey = keyEnt.encrypt( password);
            } else {
                pinKey = keyEnt.encrypt( sesRcd.getCertificate());
            }
        } catch (TlvException e) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(e.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }
        
        // 응답 구성
        resp.setStatus( Short.valueOf((short) 0));
        resp.setKey( message);
        resp.setExtraData( pinKey);

        // 응답 인코딩
        try {
            // The response is serialized before the record is stored, so a serialization failure
            // leaves the database unchanged.
            res = resp.serialize();
        } catch (TlvException ex) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }
        
        // Key 저장
        if ( !validateAndStoreKey( db, sesRcd,
                reqCmd.getNonce(),
                message.getChallenge()))
        {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }

        try {
            // The session challenge is turned into a String with the platform default charset
            // before the private-cert check. In that branch the public key data is extracted and
            // signed with the matching private key, and sign must run after publicKey is assigned
            // because it signs that array.
            if (ASMUtility.isPrivateCertAuthnr(new String(sesRcd.getChallenge()))) {
                this.publicKey = RsaKeyUtils.extractPublicKeyData(keyPair.getPublic().getEncoded());
                this.signature = sign(this.publicKey, keyPair.getPrivate());
                OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                        new StringBuilder().insert(0, LockStatusContext.decodeString(""))
                                .append(Base64Wrapper.encodeUrlSafeToString(keyPair.getPublic().getEncoded())).toString() );
            } else {
                this.publicKey = null;
            }
        } catch (TlvException ex) {
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""))
                            .append(ex.toString()).toString() );
            // The record is already stored when this throws, so a failure here leaves a stored
            // registration while the caller receives an exception instead of res.
            throw new TlvException(6096, ex.getMessage());
        }

        OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                new StringBuilder().insert(0, LockStatusContext.decodeString(""
                )).append(Hex.encode(res)).toString());
        OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
        return res;
    }

    /**
     * Signs the given bytes with the private key through java.security.Signature. Any exception
     * from the lookup, initialization or signing is replaced by a TlvException, and only the log
     * keeps the original message.
     */
    private byte[] sign(byte[] plainText, PrivateKey privateKey) throws TlvException {
        byte[] signedText = null;
        try {
            Signature signature = Signature.getInstance("", "");
            signature.initSign(privateKey);
            signature.update(plainText);
            signedText = signature.sign();
        } catch (Exception ex) {
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""), ex.getMessage());
            throw new TlvException(TlvParser.xorDecode(""));
        }
        return signedText;
    }


    /**
     * TEE-key registration. It follows register's order but skips the AuthVerifier check and
     * creates a 32-byte random key id inside the TEE instead of a software key pair. A failure of
     * the random source returns null rather than an error response, and TEE failures are thrown
     * instead of answered.
     */
    public byte[] registerWithTee(Context context, byte[] bReqData, TEE tee) throws TlvException {
        OnePassLogger.d(TAG, LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""));
        OnePassLogger.i(TAG, LockStatusContext.decodeString(""),
                new StringBuilder().insert(0, TlvParser.xorDecode(""
                )).append(Hex.encode(bReqData)).toString());
        RegisterCmd reqCmd = null;
        try {
            reqCmd = RegisterCmd.parse( bReqData);
        } catch (TlvException ex) {
            byte[] res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, LockStatusContext.decodeString(""), TlvParser.xorDecode(""));
            return res;
        }

        RegisterCmdResp respCmd = new RegisterCmdResp();
        byte[] res = null;
        AuthDatabase  db = AuthDatabase.getInstance( context);
        SessionData sesRcd = db.findSession( reqCmd.getType().byteValue());
        if (sesRcd == null) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, LockStatusContext.decodeString(""),
                    new StringBuilder().insert(0, TlvParser.xorDecode(""
                    )).append(reqCmd.getType()).append(LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }

        // Only the presence of the registration record is checked here. Unlike register, this path
        // does not call AuthVerifier on the request trailer.
        if(db.findRegistration( sesRcd.getChallenge()) == null) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            return res;
        }

        // Authenticator 플래그 확인
        if (!checkAuthenticatorFlag( reqCmd.getKind().shortValue(), sesRcd)) {
            res = buildErrorResponse((short) 7);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }

        // TEE 키 생성 및 등록
        byte[] keyId = new byte[32];
        try {
            SecureRandomSource.fillRandom( keyId);
        } catch (TlvException e) {
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    LockStatusContext.decodeString(""));
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(e.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return null;
        }
        
        // createKey has to succeed before readyToSign and before createTeeRegistration reads the
        // public key for the same id. A TlvException here is rethrown with its error code negated,
        // so a code of 3 reaches the caller as -3.
        try {
            // TEE 모듈에 키 생성 요청
            tee.createKey( keyId);
            
            // 서명 준비
            if (! Arrays.equals( sesRcd.getChallenge(), "".getBytes()))
                tee.readyToSign( keyId);
        } catch (TlvException ex) {
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(ex.getMessage()).toString());
            throw new TlvException(ex.getErrorCode()*-1, ex.getMessage());
        }
        
        // Auth Message 생성
        AuthMessage message = null;
        // The chunks are loaded after the TEE key exists, and createTeeRegistration attaches them
        // because only kind 15879 passes its check.
        byte[][] chunks = db.loadKeyChunks( sesRcd.getChallenge());

        try {
            message = createTeeRegistration( reqCmd, sesRcd, chunks, tee, keyId);
        } catch (TlvException e) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }
        
        // Junk Key Entry 생성
        byte[] bKey = new byte[1];
        byte[] bData= new byte[16];
        // The code never gets the TEE private key, so the entry carries a one-byte placeholder in
        // its place and keeps the same nonce, extra and challenge fields as the software path.
        KeyEntry entry = new KeyEntry();
        entry.setNonce( reqCmd.getNonce());
        entry.setPrivateKey( bKey);
        entry.setExtra( reqCmd.getExtra());
        entry.setChallenge( message.getChallenge());
        
        byte[] encData = null;
        try {
            // The placeholder entry is encrypted with the freshly allocated 16-byte array. A
            // failure is only logged and leaves encData null, so the response goes out with null
            // extra data and no error status.
            encData = entry.encrypt( bData);
        } catch (TlvException e) {
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(e.getMessage()).toString());
            encData = null;
        }
        
        // 응답 구성
        respCmd.setStatus( Short.valueOf((short) 0));
        respCmd.setKey( message);
        respCmd.setExtraData( encData);
        
        // 응답 인코딩
        try {
            // As in register, the response is serialized before storage, so a serialization
            // failure stores no record.
            res = respCmd.serialize();
        } catch (TlvException ex) {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }
        
        // Key 저장 처리
        if ( !validateAndStoreKey( db, sesRcd,
                reqCmd.getNonce(),
                message.getChallenge()))
        {
            res = buildErrorResponse((short) 1);
            OnePassLogger.e(TAG, TlvParser.xorDecode(""),
                    new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(Hex.encode(res)).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return res;
        }

        try {
            // In the private-cert branch the TEE's public key for the same id is read a second
            // time and its data extracted. This path never assigns signature, so getSignature
            // still returns the value from an earlier register call, or null.
            if (ASMUtility.isPrivateCertAuthnr(new String(sesRcd.getChallenge()))) {
                // 개인 인증기인 경우 공개키를 별도 보관
                PublicKey publicKey = tee.getPublicKey(keyId);
                this.publicKey = RsaKeyUtils.extractPublicKeyData(publicKey.getEncoded());
            } else {
                this.publicKey = null;
            }
        } catch (TlvException ex) {
            OnePassLogger
                    .e(TAG, TlvParser.xorDecode(""),
                            new StringBuilder().insert(0, LockStatusContext.decodeString(""))
                                    .append(ex.toString()).toString() );
            // As in register, this exception comes after the record has been stored, and it uses
            // the same code, 6096.
            throw new TlvException(6096, ex.getMessage());
        }

        OnePassLogger.i(TAG, TlvParser.xorDecode(""),
                new StringBuilder().insert(0, LockStatusContext.decodeString(""
                )).append(Hex.encode(res)).toString());

        OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
        return res;
    }
    
    
    /**
     * 내장 키 테이블(20행 hex 문자열)의 키로 bDevKey를 zero IV CBC 복호화하고 패딩을 제거한다.
     *
     * @param bDevKey 암호화된 키 데이터
     * @return 복호화된 데이터, 실패 시 null
     */
    public static byte[] unpackKeyTable(final byte[] bDevKey) {
        OnePassLogger.d(TAG, TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""));
        
        String[] hexTable = {
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString(""),
                TlvParser.xorDecode(""),
                LockStatusContext.decodeString("")
        };
        byte[] result = null;
        short OFFSET = 16;
        // The 32-byte rows allocated here are replaced by the parsed arrays, so each row's real
        // length follows its string. For example, a 64-character string gives 32 bytes and an
        // odd-length string drops its last character.
        byte[][] keytable = new byte[20][32];
        int k;
        
        for (int i = 0; i < 20; i++) {
            if (hexTable[i] == null || hexTable[i].length() == 0) {
                return null;
            }
            int size = hexTable[i].length()/2;
            
            // hex 문자열을 바이트로 변환
            byte[] bData = new byte[size];
            for (k = 0; k < size; k++) {
                // Each pair of characters is read as one base-16 byte. For example, the pair at
                // index 2k to 2k+2 equal to "7f" gives 127 and "ff" gives (byte) -1.
                bData[k] = (byte)Integer.parseInt(hexTable[i].substring(2*k, 2*k+2), 16);
            }
            keytable[i] = bData;
        }
        
        // IV(all-zero).
        byte[] iv = new byte[OFFSET];
        for (k = 0; k < OFFSET; k++) {
            iv[k] = 0x00;
        }

        // CBC 복호화
        CbcCipher aes = new CbcCipher();
        byte[] decrypted;
        try {
            // Only row 17 is used as the key, and the other rows are checked only for being
            // present and non-empty.
            decrypted = aes.decrypt(bDevKey, iv, keytable[17]);
            
            // 패딩 제거
            if (decrypted[decrypted.length - 1] != 0) {
                // PKCS5 패딩 처리
                byte padLength = decrypted[decrypted.length - 1];
                int lastIdx = decrypted.length - 1;
                int sum = 0;
                // The loop counts trailing bytes equal to the pad length and stops at the first
                // mismatch. For a decrypted block ending 03 03 03, padLength is 3 and sum is 3, so
                // 3 bytes are removed. For an ending of 02 03, sum is 1, which is not 3, so
                // nothing is removed. A negative final byte such as 0x90 (-112) never enters the
                // loop and also leaves the data whole.
                for (int i = lastIdx; i > lastIdx - padLength; i--) {
                    if (decrypted[i] == padLength) {
                        sum++;
                    } else {
                        break;
                    }
                }
                // Only a fully matching run is removed. Any partial match falls through to the
                // else branch and returns a full-length copy.
                if (sum == padLength) {
                    result = new byte[decrypted.length - padLength];
                    System.arraycopy( decrypted, 0, result, 0, decrypted.length-padLength);
                } else {
                    result = new byte[decrypted.length];
                    System.arraycopy( decrypted, 0, result, 0, decrypted.length);
                }
            } else {
                // 패딩 바이트가 0인 경우, 그대로 복사 후 반환
                result = new byte[decrypted.length];
                System.arraycopy( decrypted, 0, result, 0, decrypted.length);
            }
        } catch (CryptoException ex) {
            OnePassLogger.e( TAG, TlvParser.xorDecode(""),
                new StringBuilder().insert(0, LockStatusContext.decodeString(""
                    )).append(ex.getMessage()).toString());
            OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
            return null;
        }
        
        OnePassLogger.d(TAG, TlvParser.xorDecode(""), LockStatusContext.decodeString(""));
        return result;
    }



    /**
     * Set only by register's private-cert branch. Otherwise it returns the value from the previous
     * such call, or null on a new instance.
     */
    public byte[] getSignature() {
        return signature;
    }

}
