/*
 * Stand-in for the vendor's native certificate library's certificate reader (com.dalleria.ksw, JNI, not published
 * anywhere), written over java.security.cert and spongycastle's ASN.1 classes.
 */
package com.dalleria.ksw;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.PolicyInformation;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RSKSWCertificate {

    private final X509Certificate certificate;

    /**
     * @param der      DER certificate
     * @param password unused by the stand-in (the native library takes one for protected input)
     */
    public RSKSWCertificate(byte[] der, byte[] password) throws RSKSWException {
        if (der == null) {
            throw new RSKSWException(-1, "no certificate");
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new RSKSWException(-2, e.getMessage());
        }
    }

    public String getSubjectDn() {
        return certificate.getSubjectX500Principal().getName();
    }

    public String getPolicy() {
        try {
            byte[] ext = certificate.getExtensionValue(Extension.certificatePolicies.getId());
            if (ext == null) {
                return "";
            }
            ASN1Primitive inner = ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).getOctets());
            StringBuilder sb = new StringBuilder();
            for (PolicyInformation info : CertificatePolicies.getInstance(inner).getPolicyInformation()) {
                sb.append(sb.length() == 0 ? "" : ",").append(info.getPolicyIdentifier().getId());
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getIssuerOrg() {
        X500Name issuer = X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded());
        RDN[] rdns = issuer.getRDNs(BCStyle.O);
        if (rdns.length == 0) {
            return "";
        }
        ASN1Encodable value = rdns[0].getFirst().getValue();
        return IETFUtils.valueToString(value);
    }

    public String getNotAfterDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(certificate.getNotAfter());
    }

    public String getSerialNumber() {
        return certificate.getSerialNumber().toString(16);
    }
}
