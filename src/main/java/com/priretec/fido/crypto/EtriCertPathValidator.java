/*
 * Validates X.509 certificates through the CertValidator interface. validate turns Base64 root
 * certificates into PKIX trust anchors, puts every supplied chain certificate into a collection
 * CertStore, and asks a CertPathBuilder for a path from the first chain entry to one of those
 * roots, with revocation checking off. The static helpers stand apart from it:
 * getCrlDistributionUrls reads URI distribution points, downloadCrl fetches and parses a CRL from
 * an accepted URL, isRevoked2 combines the two, and isSelfSigned tests a certificate against its
 * own key.
 */
package com.priretec.fido.crypto;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.util.Base64Helper;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.command.Extension;
import com.dalleria.oms.auth.storage.SecureStorageSetup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;

public class EtriCertPathValidator implements CertValidator {

	private static final String validatorName = "ETRICertPathValidator";


	/**
	 * Returns true only when the builder finds a path ending at a trust anchor; a path that cannot
	 * be built gives false, while bad parameters or a missing algorithm or provider throw
	 * TlvException.
	 */
	@Override
	public boolean validate(String[] certificateStrings, byte[][] x509CertChain) throws TlvException {
		if (certificateStrings == null)
			throw new TlvException(Extension.decode(""));
		if (x509CertChain == null)
			throw new TlvException(SecureStorageSetup.decode(""));

		boolean trusted = false;

		// 사전 정의된 root certificate list
		Set<TrustAnchor> trustedAnchorCerts = new HashSet<TrustAnchor>();
		// Each root becomes a TrustAnchor with no name constraints.
		for (int i = 0; i < certificateStrings.length; i++) {
			String singleCert = certificateStrings[i];
			X509Certificate x509Cert = SecureRandomSource.parseCertificate(Base64Helper.decodeBase64FromString(singleCert));
			trustedAnchorCerts.add(new TrustAnchor(x509Cert, null));
		}

		// certificate chain을 저장하기 위한 CertPath 생성
		X509Certificate x509Cert = SecureRandomSource.parseCertificate(x509CertChain[0]);
		// The whole chain, end certificate included, goes into the store as an unordered set,
		// since the builder searches it itself; entry 0, parsed just above, is where the path must
		// start.
		Set<X509Certificate> validateCerts = new HashSet<X509Certificate>();
		for (int i = 0; i < x509CertChain.length; i++) {
			validateCerts.add(SecureRandomSource.parseCertificate(x509CertChain[i]));
		}

		// attestation certificate 타겟으로 PKIX parameters 정의
		X509CertSelector target = new X509CertSelector();
		// The selector pins the build target to exactly that end certificate.
		target.setCertificate(x509Cert);

		PKIXParameters pkixParams;
		try {
			pkixParams = new PKIXBuilderParameters(trustedAnchorCerts, target);
		} catch (InvalidAlgorithmParameterException e) {
			OnePassLogger.e(validatorName, Extension.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		}
		// With revocation off, the result covers signatures, validity and path constraints only;
		// isRevoked2 is not called from validate.
		pkixParams.setRevocationEnabled(false);

		// certpath builder에서 사용될 CertStore 설정
		CertStore pkixCertStore;
		try {
			pkixCertStore = CertStore.getInstance(SecureStorageSetup.decode(""), new CollectionCertStoreParameters(validateCerts), "");
		} catch (InvalidAlgorithmParameterException e) {
			OnePassLogger.e(validatorName, Extension.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			OnePassLogger.e(validatorName, SecureStorageSetup.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		} catch (NoSuchProviderException e) {
			OnePassLogger.e(validatorName, Extension.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		}
		pkixParams.addCertStore(pkixCertStore);

		CertPathBuilder builder;
		// certPath builder 설정
		try {
			builder = CertPathBuilder.getInstance(SecureStorageSetup.decode(""), "");
		} catch(NoSuchAlgorithmException e) {
			OnePassLogger.e(validatorName, Extension.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		} catch (NoSuchProviderException e) {
			OnePassLogger.e(validatorName, SecureStorageSetup.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		}

		PKIXCertPathBuilderResult result;
		try {
			// CertPathBuilderException means no valid path exists and maps to false rather than an
			// error.
			result = (PKIXCertPathBuilderResult) builder.build(pkixParams);
		} catch (CertPathBuilderException ex) {
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			OnePassLogger.e(validatorName, Extension.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		}

		// validation 확인
		if (result != null && result.getTrustAnchor() != null) {
			trusted = true;
		}

		return trusted;
	}


	/**
	 * 인증서 취소 여부 확인
	 *
	 * @param cert
	 * @return unrevoked -> true
	 * revoked -> false
	 */
	@SneakyThrows
	public static boolean isRevoked2(X509Certificate cert) {
		// Fetches the CRL for each distribution URL in order and returns false as soon as one
		// lists the certificate; it returns true when none does, including when there are no URLs
		// or every URL is skipped because downloadCrl returned null. Any exception becomes
		// TlvException carrying the subject name, and @SneakyThrows lets that checked exception
		// out without a throws clause.
		try {
			List<String> crlUrls = getCrlDistributionUrls(cert);
			for (String url : crlUrls) {
				X509CRL crl = downloadCrl(url);
				if (crl != null && crl.isRevoked(cert))
					return false;
			}
			return true;
		} catch (Exception e) {
			throw new TlvException(SecureStorageSetup.decode("") + cert.getSubjectX500Principal());
		}
	}

	/**
	 * 인증서의 self-signed 여부 검사
	 *
	 * @param cert
	 * @return self-signed -> true
	 * Not self-signed -> false
	 * @throws TlvException
	 */
	public static boolean isSelfSigned(X509Certificate cert) throws TlvException {
		try {
			// cert.verify() throws exception if signature verification failure
			cert.verify(cert.getPublicKey());
			return true;
		} catch (java.security.SignatureException e) {
			return false;
		} catch (java.security.InvalidKeyException e) {
			return false;
		} catch (java.security.cert.CertificateException e) {
			throw new TlvException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new TlvException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new TlvException(e.getMessage());
		}
	}


	@SneakyThrows
	private static X509CRL downloadCrl(String crlURL) {
		// Only URLs starting with one of the accepted prefixes are fetched; any other URL returns
		// null, which isRevoked2 skips.
		if (crlURL.startsWith(Extension.decode(""))
				|| crlURL.startsWith(SecureStorageSetup.decode(""))
				|| crlURL.startsWith(Extension.decode("")))
			try {
				URL url = new URL(crlURL);
				InputStream crlStream = url.openStream();
				try {
					CertificateFactory cf = CertificateFactory.getInstance("");
					return (X509CRL) cf.generateCRL(crlStream);
				} finally {
					// Closing in finally releases the stream even when CRL parsing fails.
					crlStream.close();
				}
			} catch (Exception e) {
				throw new TlvException(e.getMessage());
			}
		else
			return null;
	}


	/**
	 * X509 인증서의 CerlDistrubutionPoint 에서 CRL URL 추출
	 *
	 * @param cert
	 * @return CRL URL
	 */
	@SneakyThrows
	public static List<String> getCrlDistributionUrls(X509Certificate cert) {
		List<String> crls = new ArrayList<String>();
		// getExtensionValue returns the value wrapped in a DER OCTET STRING, so it is parsed
		// twice: first to unwrap the octet string, then to read the CRL distribution points
		// inside. A certificate without the extension yields an empty list.
		byte[] crldpExt = cert.getExtensionValue(SecureStorageSetup.decode(""));
		if (crldpExt == null) {
			return crls;
		}
		ASN1InputStream oct = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
		ASN1Primitive derObj = null;
		try {
			derObj = oct.readObject();
		} catch (IOException e) {
			OnePassLogger.e(validatorName, Extension.decode(""), e.getMessage());
			throw new TlvException(e.getMessage());
		} finally {
			try {
				oct.close();
			} catch (IOException e) {
				// if stream cannot be closed
			}
		}
		byte[] crldpExtOctets = ((DEROctetString) derObj).getOctets();
		oct = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
		try {
			// A failed inner read is logged, not thrown, and derObj is set to null before
			// CRLDistPoint.getInstance.
			derObj = oct.readObject();
		} catch (IOException e) {
			// if reading error from ASN1InputSream
			OnePassLogger.e(validatorName, SecureStorageSetup.decode(""), e.getMessage());
			derObj = null;
		}
		CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj);
		for (DistributionPoint dp : distPoint.getDistributionPoints()) {
			// Only fullName distribution points are used; points with no name or a name relative
			// to the CRL issuer are skipped.
			DistributionPointName dpn = dp.getDistributionPoint();
			// check dpn type
			// 0: fullName
			// 1: nameRelativeToCRLIssuer
			if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME)
				continue;
			// Get the general names from the GeneralNames object
			GeneralNames gns = GeneralNames.getInstance(dpn.getName());
			GeneralName[] names = gns.getNames();
			// Only uniformResourceIdentifier general names are kept, read as IA5 strings, so other
			// name types are ignored and URLs keep the certificate's order.
			for (int i = 0; i < names.length; i++) {
				// Add if this is a 'uniformResourceIdentifier'
				if (names[i].getTagNo() == GeneralName.uniformResourceIdentifier)
					crls.add(DERIA5String.getInstance(names[i].getName()).getString());
			}
		}
		return crls;
	}
}
