/*
 * Generates an RSA key pair for a biometric certificate, builds a signed PKCS#10 request for it,
 * and once a certificate is present stores the private key AES-encrypted under a token key. It
 * also signs data in PKCS#1, PKCS#7 and PDF form with a key stored that way. Job state lives in
 * static fields that every instance shares, so the setters, generateKeyPair and then issue or
 * update serve one job at a time. Issue and update report through an Android Handler message whose
 * Bundle holds a result code and message. The sign methods return their Bundle directly and throw
 * OPException on failure.
 */
package com.dalleria.touchen.onepass.biocertmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.context.data.AdditionalIssueInfoContext;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.auth.utility.crypto.HexCodec;
import com.dalleria.touchen.onepass.biocertmanager.util.OPCertManagerUtil;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 생체인증서 발급/갱신과 서명의 공통 부분.
 * 발급 작업 하나의 상태(발급 정보, 키 쌍, 인증서, 이전 인증서 정보)는 모든 관리자 인스턴스가 함께 쓴다.
 */
public abstract class OPCertManagerHelper {

    protected static final String LOG_TAG = "OPCertManager";

    /**
     * Result code for a successful issue, update or sign. A failed issue or update puts the
     * OPException code, such as 6089 or 6092, under KEY_RESULTCODE instead.
     */
    public static final int RESULT_OK = 1200;
    public static final String KEY_RESULTCODE = "resultCode";
    public static final String KEY_RESULTMSG = "resultMsg";
    public static final String KEY_SIGNEDDATA = "signedData";

    /**
     * Modulus size in bits. A 2048-bit key gives 256-byte SHA256withRSA signatures from signPkcs1.
     */
    private static final int KEY_SIZE = 2048;

    /**
     * Static, so every instance returned by getInstance reads and writes the same job fields, and
     * starting a second job overwrites the first one's values.
     */
    protected static String issueType = "";
    protected static AdditionalIssueInfoContext issueInfo;
    protected static AdditionalCertInfoContext oldCertInfo;
    protected static KeyPair keyPair;
    protected static byte[] certificate;
    protected static int oid;
    protected static String asmProtocol;
    protected static byte[] oldTokenData;
    protected static byte[] oldCertificate;
    protected static byte[] oldEncPrivateKey;
    protected static String oldTokenKey;

    protected Context context;

    protected OPCertManagerHelper(Context context) {
        this.context = context;
    }

    /**
     * 발급 종류의 관리자 (생체인증서 관리자)
     */
    public static OPCertManagerHelper getInstance(String type, Context context) {
        // A null type is kept as an empty string. The type is only stored: the same
        // OPBioCertManager instance is returned for any value.
        issueType = type == null ? "" : type;
        return OPBioCertManager.getInstance(context);
    }

    public void setIssueInfo(AdditionalIssueInfoContext info) {
        issueInfo = info;
    }

    public void setOldCertInfo(AdditionalCertInfoContext info) {
        oldCertInfo = info;
    }

    /**
     * Both values go into the key row in storeKeyRecord: oid as decimal text, and the protocol as
     * given.
     */
    public void setOIDInfo(int oidInfo, String protocol) {
        oid = oidInfo;
        asmProtocol = protocol;
    }

    public void setOldTokenData(byte[] data) {
        oldTokenData = data;
    }

    public void setOldCertificate(byte[] cert) {
        oldCertificate = cert;
    }

    public void setOldEncPrivateKey(byte[] key) {
        oldEncPrivateKey = key;
    }

    public void setOldTokenKey(String key) {
        oldTokenKey = key;
    }

    /**
     * 인증서용 RSA-2048 키 쌍 생성. 이전 키 쌍과 인증서는 버린다.
     */
    public void generateKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(KEY_SIZE);
            keyPair = kpg.generateKeyPair();
            // Clearing the certificate ties it to the new key pair, so requestCertificate will not
            // store the new private key until a certificate for it is set.
            certificate = null;
        } catch (Exception e) {
            OnePassLogger.e(LOG_TAG, "generateKeyPair", e.getMessage());
            // Any failure here becomes OPException 6089, the same code requestCertificate reports
            // when no key pair exists.
            throw new OPException(e.getMessage(), 6089);
        }
    }

    /**
     * 공개키(SubjectPublicKeyInfo DER)의 SHA-256, Base64URL. 키 쌍이 없으면 null.
     */
    public String getPublicKeyHASH() {
        if (keyPair == null) {
            return null;
        }
        try {
            // getEncoded gives the DER SubjectPublicKeyInfo. Its 32-byte SHA-256 becomes 43
            // Base64URL characters without padding, since 256 bits / 6 rounds up to 43.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded());
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * 인증서 발급 요청
     *
     * @param tokenKey    개인키를 암호화할 토큰 키 (OPBioAuthKeyManager.unwrapPendingKey)
     * @param handler     결과 (what = requestCode, resultCode/resultMsg/certificate)
     */
    public void issue(byte[] tokenKey, Handler handler, int requestCode) {
        // issue and update both go through requestCertificate and differ only in the isUpdate flag
        // they pass. The resulting Bundle reaches the Handler through sendResult.
        sendResult(handler, requestCode, requestCertificate(tokenKey, false));
    }

    /**
     * 인증서 갱신 요청 (이전 인증서와 개인키로 갱신 요청에 서명한다)
     */
    public void update(byte[] tokenKey, Handler handler, int requestCode) {
        sendResult(handler, requestCode, requestCertificate(tokenKey, true));
    }

    protected Bundle requestCertificate(byte[] tokenKey, boolean isUpdate) {
        Bundle result = new Bundle();
        try {
            // The checks run in this order, so a call with neither a key pair nor a token key
            // reports 6089, not 6065.
            if (keyPair == null) {
                throw new OPException("no key pair", 6089);
            }
            if (tokenKey == null) {
                throw new OPException("no token key", 6065);
            }
            // The request is built before the certificate check. A request that cannot be signed
            // therefore fails here and is reported as 6092 by the generic catch.
            byte[] request = createCertificationRequest();
            OnePassLogger.i(LOG_TAG, "requestCertificate", "certification request " + request.length + " bytes, update " + isUpdate);
            // 인증기관(CA)과의 발급/갱신 프로토콜은 제조사 네이티브 라이브러리 몫이다 (com.dalleria.ksw): 여기서 멈춘다.
            // 키는 인증서가 발급된 뒤에만 기록한다 (실패한 요청이 이전 인증서의 개인키를 덮어쓰지 않도록).
            if (certificate == null) {
                throw new OPException("certificate authority not available", 6092);
            }
            // This line runs only when a certificate is set. The row then holds the current key
            // pair's private key, encrypted under tokenKey.
            storeKeyRecord(tokenKey);
            result.putInt(KEY_RESULTCODE, RESULT_OK);
        } catch (OPException e) {
            result.putInt(KEY_RESULTCODE, e.getCode());
            result.putString(KEY_RESULTMSG, e.getMessage());
        } catch (Exception e) {
            result.putInt(KEY_RESULTCODE, 6092);
            result.putString(KEY_RESULTMSG, e.getMessage());
        }
        return result;
    }

    /**
     * 개인키를 토큰 키로 암호화하여 공개키와 함께 생체인증서 DB 의 행에 기록
     */
    protected void storeKeyRecord(byte[] tokenKey) {
        // The PKCS#8 bytes of the private key are encrypted with tokenKey. The same tokenKey must
        // later go to decryptPrivateKey to sign with this key.
        byte[] encPrivateKey = new AesCrypter().encrypt(keyPair.getPrivate().getEncoded(), tokenKey);
        OPBioAuthKeyManager manager = OPBioAuthKeyManager.getInstance(context);
        // The row key is oid as decimal text, so oid 3 becomes "3". If setOIDInfo was never
        // called, oid is 0 and asmProtocol is null. Both keys are stored as Base64URL without
        // padding or line breaks.
        manager.updateRecord(String.valueOf(oid),
                Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                asmProtocol,
                Base64.encodeToString(encPrivateKey, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /**
     * PKCS#10 인증서 요청 (DER)
     */
    protected byte[] createCertificationRequest() throws Exception {
        // The subject CN is the public key hash, and the request is signed with the matching
        // private key.
        X500Name subject = new X500Name("CN=" + getPublicKeyHASH());
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        return csr.getEncoded();
    }

    protected static void sendResult(Handler handler, int requestCode, Bundle result) {
        // With no Handler the result is dropped, and the caller gets nothing back.
        if (handler == null) {
            return;
        }
        // The Handler receives requestCode as what and the result Bundle as data, and handles them
        // on its own Looper.
        Message msg = handler.obtainMessage();
        msg.what = requestCode;
        msg.setData(result);
        handler.sendMessage(msg);
    }

    /**
     * 토큰 키로 암호화된 개인키 복호화
     */
    protected static PrivateKey decryptPrivateKey(byte[] encPrivateKey, byte[] tokenKey) {
        try {
            byte[] pkcs8 = new AesCrypter().decrypt(encPrivateKey, tokenKey);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (OPException e) {
            throw e;
        } catch (Exception e) {
            throw new OPException(e.getMessage(), 6066);
        }
    }

    /**
     * SHA256withRSA, which is RSASSA-PKCS1-v1_5. Any failure, including a key that is not RSA,
     * becomes OPException 6063.
     */
    protected static byte[] signPkcs1(PrivateKey key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new OPException(e.getMessage(), 6063);
        }
    }

    private static Bundle signed(byte[] signedData) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_RESULTCODE, RESULT_OK);
        bundle.putString(KEY_RESULTMSG, "");
        bundle.putByteArray(KEY_SIGNEDDATA, signedData);
        return bundle;
    }

    /**
     * PKCS#1 서명 (SHA256withRSA)
     */
    public Bundle p1Sign(byte[] data, byte[] cert, byte[] encPrivateKey, byte[] tokenKey, byte[] signReqDt) {
        // Unlike issue and update, the sign methods report failure by throwing OPException rather
        // than in a Bundle.
        PrivateKey key = decryptPrivateKey(encPrivateKey, tokenKey);
        return signed(signPkcs1(key, data));
    }

    /**
     * PKCS#7 서명 (원문 포함 SignedData)
     */
    public Bundle p7Sign(byte[] data, byte[] cert, byte[] encPrivateKey, byte[] tokenKey, byte[] signReqDt) {
        PrivateKey key = decryptPrivateKey(encPrivateKey, tokenKey);
        // The signature covers the authenticated attributes built from data, cert and signReqDt,
        // not the data itself. buildSignedData then assembles the signature together with the
        // data.
        byte[] attrs = OPCertManagerUtil.getAthenticatedAttributes(data, null, cert, signReqDt);
        byte[] sig = signPkcs1(key, attrs);
        return signed(OPCertManagerUtil.buildSignedData(sig, data, null, cert, signReqDt, false, true));
    }

    /**
     * PDF 서명 (원문 해시(hex)에 대한 detached SignedData)
     */
    public Bundle pdfSign(byte[] hashHex, byte[] cert, byte[] encPrivateKey, byte[] tokenKey, byte[] signReqDt) {
        PrivateKey key = decryptPrivateKey(encPrivateKey, tokenKey);
        // The hash arrives as hex text; for example, 64 hex characters give a 32-byte SHA-256
        // hash. Both the attributes and the SignedData are built from this hash, with no content.
        byte[] hash = HexCodec.fromHexBytes(hashHex);
        byte[] attrs = OPCertManagerUtil.getAthenticatedAttributes(null, hash, cert, signReqDt);
        byte[] sig = signPkcs1(key, attrs);
        return signed(OPCertManagerUtil.buildSignedData(sig, null, hash, cert, signReqDt, false, false));
    }
}
