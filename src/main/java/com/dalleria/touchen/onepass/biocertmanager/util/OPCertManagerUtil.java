/*
 * Assembles CMS SignedData around a signature made elsewhere. buildSignedAttributes derives the
 * signed attribute set from the content or its hash and an optional time string.
 * getAthenticatedAttributes returns that set's DER for the signer to sign. buildSignedData later
 * rebuilds the same set and wraps it, with the certificate and the signature, into a ContentInfo.
 * Both public calls must get identical content or hash bytes and time bytes, and failures surface
 * as OPException with code 6063.
 */
package com.dalleria.touchen.onepass.biocertmanager.util;

import com.dalleria.common.error.OPException;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.RSASSAPSSparams;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * PKCS#7 (CMS SignedData, SHA-256) 서명 구성 도구.
 * 서명 대상 속성(contentType, signingTime, messageDigest)을 만들고, PKCS#1 서명값으로 SignedData 를 조립한다.
 */
public class OPCertManagerUtil {

    /**
     * Shared SHA-256 identifier with explicit NULL parameters. It serves as the signer's digest
     * algorithm, as the single member of the DigestAlgorithms set, and inside the PSS parameters.
     */
    private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);

    /**
     * 서명 대상 속성의 DER (SET OF Attribute). 이 값을 PKCS#1 으로 서명한다.
     *
     * @param content 원문 (hash 가 있으면 null)
     * @param hash    원문의 SHA-256 (PDF 서명처럼 해시만 받을 때)
     * @param cert    서명 인증서 DER
     * @param dn      서명 요청 일시 (yyyyMMddHHmmss, UTC), 없으면 signingTime 속성을 넣지 않는다
     */
    public static byte[] getAthenticatedAttributes(byte[] content, byte[] hash, byte[] cert, byte[] dn) throws OPException {
        try {
            return buildSignedAttributes(content, hash, dn).getEncoded(ASN1Encoding.DER);
        } catch (OPException e) {
            // Rethrown unchanged so that its own code is kept instead of being rewrapped as 6063.
            throw e;
        } catch (Exception e) {
            throw new OPException(e.getMessage(), 6063);
        }
    }

    static ASN1Set buildSignedAttributes(byte[] content, byte[] hash, byte[] dn) throws Exception {
        // A supplied hash takes precedence. Content is hashed only when hash is null, and having
        // neither one fails.
        byte[] digest = hash;
        if (digest == null) {
            if (content == null) {
                throw new OPException("no content to sign", 6063);
            }
            digest = MessageDigest.getInstance("SHA-256").digest(content);
        }
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        // A null or empty time leaves signingTime out, so the set then holds two attributes
        // instead of three. DERSet sorts its members by encoding, so the order of the add calls
        // does not fix the output order.
        if (dn != null && dn.length > 0) {
            // The bytes are decoded as UTF-8 and read as a UTC yyyyMMddHHmmss text. A value that
            // does not parse throws ParseException, which the public callers turn into 6063.
            attrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(parseTime(new String(dn, "UTF-8"))))));
        }
        attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        return new DERSet(attrs);
    }

    private static java.util.Date parseTime(String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. trim drops surrounding whitespace before parsing.
        format.setLenient(false);
        return format.parse(value.trim());
    }

    /**
     * PKCS#1 서명값과 같은 속성으로 CMS SignedData (ContentInfo DER)를 조립한다.
     *
     * @param signature PKCS#1 서명값 (getAthenticatedAttributes 결과에 대한)
     * @param content   포함할 원문, null 이면 detached
     * @param hash      원문의 SHA-256 (content 대신)
     * @param rsapss    RSASSA-PSS 서명이면 true
     */
    public static byte[] buildSignedData(byte[] signature, byte[] content, byte[] hash, byte[] cert, byte[] dn,
                                         boolean rsapss, boolean attachContent) throws OPException {
        try {
            // Checked before any parsing, so a missing signature or certificate fails with 6063
            // straight away.
            if (signature == null || cert == null) {
                throw new OPException("no signature or certificate", 6063);
            }
            ASN1Set signedAttrs = buildSignedAttributes(content, hash, dn);
            // Only the issuer and serial number are read from the certificate, to name the signer.
            // The whole certificate is also carried in the certificates set.
            Certificate certificate = Certificate.getInstance(ASN1Primitive.fromByteArray(cert));

            // PSS parameters are fixed to SHA-256, MGF1 with SHA-256, a 32-byte salt and the
            // default trailer, so a PSS signature must have been made with those settings.
            // Otherwise plain rsaEncryption with NULL parameters is declared.
            AlgorithmIdentifier sigAlg = rsapss
                    ? new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSASSA_PSS,
                    new RSASSAPSSparams(SHA256, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, SHA256),
                            new ASN1Integer(32), RSASSAPSSparams.DEFAULT_TRAILER_FIELD))
                    : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);

            // The final null means no unsigned attributes are added.
            SignerInfo signerInfo = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(certificate.getIssuer(), certificate.getSerialNumber().getValue())),
                    SHA256, signedAttrs, sigAlg, new DEROctetString(signature), null);

            // Content is embedded only when attachContent is true and content is non-null.
            // Otherwise eContent is absent, so a verifier must supply the data itself.
            ContentInfo encap = new ContentInfo(CMSObjectIdentifiers.data,
                    attachContent && content != null ? new DEROctetString(content) : null);

            // The null leaves the CRL set out.
            SignedData signedData = new SignedData(new DERSet(SHA256), encap,
                    new DERSet(certificate), null, new DERSet(signerInfo));
            return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
        } catch (OPException e) {
            throw e;
        } catch (Exception e) {
            throw new OPException(e.getMessage(), 6063);
        }
    }

    /**
     * 공개키를 SubjectPublicKeyInfo SEQUENCE 로 돌려준다 (PKCS#1 RSAPublicKey 면 rsaEncryption 으로 감싼다).
     */
    public static byte[] getSequencePubkeyInfo(byte[] publicKey) throws Exception {
        // Failure to parse the outer bytes propagates as is, because this method declares
        // Exception and does not wrap it in OPException.
        ASN1Primitive primitive = ASN1Primitive.fromByteArray(publicKey);
        try {
            // Input already in SubjectPublicKeyInfo form is re-encoded as DER. When getInstance
            // rejects the structure with IllegalArgumentException, the bytes are read as a bare
            // RSAPublicKey and wrapped with rsaEncryption.
            return SubjectPublicKeyInfo.getInstance(primitive).getEncoded(ASN1Encoding.DER);
        } catch (IllegalArgumentException notSpki) {
            ASN1Encodable rsaKey = org.spongycastle.asn1.pkcs.RSAPublicKey.getInstance(primitive);
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    rsaKey).getEncoded(ASN1Encoding.DER);
        }
    }
}
