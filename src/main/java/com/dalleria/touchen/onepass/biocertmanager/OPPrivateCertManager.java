/*
 * Builds results for a private certificate held by an authenticator. The issue request reports its
 * outcome only through a callback. Two wrappers hand an authenticator's PKCS#1 signature to
 * OPCertManagerUtil.buildSignedData to assemble CMS SignedData. The wrappers differ only in what
 * they pass: the original content, embedded in the output, or a precomputed SHA-256 hash with the
 * content left detached.
 */
package com.dalleria.touchen.onepass.biocertmanager;

import android.content.Context;
import android.os.Bundle;

import com.dalleria.common.error.OPException;
import com.dalleria.touchen.onepass.biocertmanager.callback.IOPResultCallback;
import com.dalleria.touchen.onepass.biocertmanager.util.OPCertManagerUtil;

/**
 * 사설 인증서 관리자: 발급 요청과, 인증장치(ASM)가 만든 PKCS#1 서명값으로 PKCS#7 / PDF 서명 조립
 */
public class OPPrivateCertManager extends OPCertManagerHelper {

    private static OPPrivateCertManager instance = null;

    public OPPrivateCertManager(Context context) {
        super(context);
    }

    /**
     * Returns one shared instance. The first call's context creates it, and any later non-null
     * context replaces the stored one. A null context keeps whatever was stored.
     */
    public static OPPrivateCertManager getInstance(Context context) {
        if (instance == null) {
            instance = new OPPrivateCertManager(context);
        } else if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    /**
     * 인증장치 개인키로 하는 사설 인증서 발급 요청
     *
     * @param privKeyRawData 인증장치 공개키 정보
     * @param popSign        개인키 소유 증명 서명
     */
    public void issue(byte[] privKeyRawData, byte[] popSign, String rlCode, String authCode, String rlAddress,
                      IOPResultCallback callback) {
        Bundle values = new Bundle();
        int code;
        String message;
        // The checks run in this order, so missing key data is reported as 6089 even when the
        // address is also missing. When every input is present the result is 6092.
        if (privKeyRawData == null || popSign == null) {
            code = 6089;
            message = "no key or proof of possession";
        } else if (rlAddress == null || rlAddress.isEmpty()) {
            code = 6090;
            message = "no registration address";
        } else {
            // 인증기관(CA)과의 발급 프로토콜은 제조사 네이티브 라이브러리 몫이다 (com.dalleria.ksw): 여기서 멈춘다.
            code = 6092;
            message = "certificate authority not available";
        }
        // Without a callback the outcome is dropped. The Bundle passed on is always empty.
        if (callback != null) {
            callback.onResult(code, message, values);
        }
    }

    /**
     * PKCS#1 서명값으로 PDF 용 detached SignedData 조립
     */
    public byte[] pdfSignFromP1Sign(byte[] signature, byte[] hash, byte[] cert, byte[] dn, boolean rsapss) throws OPException {
        // buildSignedData rebuilds the signed attributes from hash and dn. Both must therefore be
        // exactly the bytes given to getAthenticatedAttributes when the signature was made, or the
        // signature no longer covers the attributes.
        return OPCertManagerUtil.buildSignedData(signature, null, hash, cert, dn, rsapss, false);
    }

    /**
     * PKCS#1 서명값으로 원문 포함 SignedData 조립
     */
    public byte[] p7SignFromP1Sign(byte[] signature, byte[] content, byte[] cert, byte[] dn, boolean rsapss) throws OPException {
        return OPCertManagerUtil.buildSignedData(signature, content, null, cert, dn, rsapss, true);
    }
}
