/*
 * Checks PKCS#7/CMS signing in OPBioCertManager and OPPrivateCertManager, using spongycastle to
 * check the results independently. selfSigned makes an RSA certificate for a key pair, and verify
 * checks the first signer against that certificate. The first test encrypts the helper's generated
 * private key with AesCrypter, has p7Sign produce a CMS with the data attached, and verifies it.
 * The second test signs the authenticated attributes itself, the way an authenticator would, turns
 * that raw signature into a CMS with pdfSignFromP1Sign, and verifies it as a detached signature
 * over the document.
 */
package com.dalleria.touchen.onepass.biocertmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Date;

import com.dalleria.touchen.onepass.biocertmanager.util.OPCertManagerUtil;

@RunWith(RobolectricTestRunner.class)
public class OPBioCertManagerTest {

    private static byte[] selfSigned(KeyPair pair) throws Exception {
        X500Name name = new X500Name("CN=test");
        long now = System.currentTimeMillis();
        // The certificate runs from 400 days before now to 400 days after, with serial 10, and is
        // signed with SHA256withRSA. The pair passed in must therefore be RSA, including the one
        // from generateKeyPair.
        return new X509v3CertificateBuilder(name, BigInteger.TEN, new Date(now - 400L * 24 * 3600 * 1000), new Date(now + 400L * 24 * 3600 * 1000), name,
                SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
    }

    private static SignerInformation verify(CMSSignedData signed, byte[] cert) throws Exception {
        // Only the first signer is checked; next() throws if the CMS has no signer at all.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(cert))));
        return signer;
    }

    @Test
    public void generatedKeyPairMakesAPkcs7SignatureThatVerifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OPCertManagerHelper helper = OPCertManagerHelper.getInstance("", app);
        helper.generateKeyPair();
        // generateKeyPair leaves its pair in a static field, so this read has to come after that
        // call.
        KeyPair pair = OPCertManagerHelper.keyPair;
        String hash = helper.getPublicKeyHASH();
        // A SHA-256 digest is 32 bytes, or 256 bits; at 6 bits per character that is 42.67,
        // rounded up to 43.
        assertEquals(43, hash.length()); // SHA-256, base64url without padding

        byte[] cert = selfSigned(pair);
        byte[] tokenKey = new byte[32];
        // The private key is encrypted under tokenKey, and the same tokenKey goes to p7Sign so
        // that it can decrypt the key.
        byte[] encPrivateKey = new AesCrypter().encrypt(pair.getPrivate().getEncoded(), tokenKey);
        byte[] data = "transfer 100".getBytes(StandardCharsets.UTF_8);

        // signReqDt is 14 digits of text in the yyyyMMddHHmmss form, the same form OnePassExample
        // builds with SimpleDateFormat.
        Bundle result = OPBioCertManager.getInstance(app).p7Sign(data, cert, encPrivateKey, tokenKey,
                "20261214120000".getBytes(StandardCharsets.UTF_8));

        // The test expects result code 1200 and the CMS bytes under "signedData".
        assertEquals(1200, result.getInt("resultCode"));
        CMSSignedData signed = new CMSSignedData(result.getByteArray("signedData"));
        verify(signed, cert);
        // The signed data is carried inside the CMS, so it can be read back unchanged.
        assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
    }

    @Test
    public void pdfSignatureFromAnAuthenticatorSignatureVerifiesOverTheGivenHash() throws Exception {
        java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        byte[] cert = selfSigned(pair);
        byte[] document = "%PDF byte range".getBytes(StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(document);

        // what the authenticator signs (SignHandler): the authenticated attributes
        byte[] attrs = OPCertManagerUtil.getAthenticatedAttributes(null, hash, cert, null);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(pair.getPrivate());
        s.update(attrs);
        // p1 is the raw SHA256withRSA signature over the attribute bytes, with no CMS wrapping.
        byte[] p1 = s.sign();

        byte[] p7 = new OPPrivateCertManager(RuntimeEnvironment.getApplication()).pdfSignFromP1Sign(p1, hash, cert, null, false);

        // The content is supplied apart from the CMS. Verification hashes the document and
        // compares it with the digest held in the signed attributes, so hash must be the SHA-256
        // of exactly these bytes.
        CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(document), p7);
        assertNotNull(verify(detached, cert));
    }
}
