/*
 * Parses DER-encoded X.509 certificates with a CertificateFactory and returns either the parsed
 * certificate or only its serial number as a decimal string. getSerialNumber reports failure as an
 * OPException with code 6037, while parseCertificate wraps it in an unchecked RuntimeException.
 * The static decode and its alias unscramble undo a per-character XOR mask on strings.
 */
package com.dalleria.touchen.onepass.sdk.tokenmanager;

import com.priretec.fido.uaf.protocol.Operation;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OnePassLogger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * X509인증서에서 SerialNumber를 가져오는 유틸클래스
 */
public class CertificateUtil {

    private static final String TAG = "OPAuthKeyUtil";

    /**
     * 항상 null 을 리턴한다.
     */
    public static String nullString() {
        return null;
    }

    /**
     * 문자열의 각 문자를 끝에서부터 번갈아 0x1e, 0x6e 로 XOR 하여 복원한다.
     */
    public static String decode(String s) {
        // As in the other mask, position counts from the end: for length 3, indices 2 and 0 take
        // 0x1e and index 1 takes 0x6e.
        int length = s.length();
        char[] chars = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char current = s.charAt(i);
            int previous = i - 1;
            chars[i] = (char) (current ^ 0x1e);
            if (previous < 0) {
                break;
            }
            i -= 2;
            chars[previous] = (char) (s.charAt(previous) ^ 0x6e);
        }
        return new String(chars);
    }

    /**
     * X509 형식 인증서에서 Serial 값만을 가져옴.
     *
     * @param derBytes DER인증서 바이트값
     */
    public static String getSerialNumber(byte[] derBytes)
            throws OPException {
        OnePassLogger.d(TAG, Operation.decode(""), decode(""));
        try {
            CertificateFactory factory = CertificateFactory.getInstance(Operation.decode(""));
            ByteArrayInputStream inputStream = new ByteArrayInputStream(derBytes);
            // generateCertificate reads one certificate from the stream; bytes that do not parse,
            // or a certificate of another type that fails the cast, end up in the catch.
            X509Certificate cert = (X509Certificate) factory.generateCertificate(inputStream);

            OnePassLogger.i(TAG, decode(""), Operation.decode("") + cert.getSerialNumber().toString());
            OnePassLogger.d(TAG, decode(""), Operation.decode(""));

            // BigInteger.toString gives base 10, so a serial of 0x1F comes back as "31".
            return cert.getSerialNumber().toString();
        } catch (Exception e) {
            OnePassLogger.e(TAG, decode(""), Operation.decode("") + e.getMessage());
            OnePassLogger.d(TAG, decode(""), Operation.decode(""));
            throw new OPException(e.getMessage(), 6037);
        }
    }

    /**
     * X509 형식의 인증서로 부터 값을 가져온다.
     *
     * @param cer DER인증서 바이트값
     * @return X509 인증서
     */
    public static X509Certificate parseCertificate(byte[] cer) {
        OnePassLogger.d(TAG, decode(""), Operation.decode(""));
        try {
            CertificateFactory factory = CertificateFactory.getInstance(decode(""));
            ByteArrayInputStream inputStream = new ByteArrayInputStream(cer);
            X509Certificate cert = (X509Certificate) factory.generateCertificate(inputStream);
            OnePassLogger.d(TAG, Operation.decode(""), decode(""));
            return cert;
        } catch (Exception e) {
            OnePassLogger.e(TAG, Operation.decode(""), decode("") + e.getMessage());
            OnePassLogger.d(TAG, Operation.decode(""), decode(""));
            // Unlike getSerialNumber, this failure is unchecked, so callers are not forced to
            // handle it.
            throw new RuntimeException(e);
        }
    }

    public static String unscramble(String s) {
        return decode(s);
    }
}
