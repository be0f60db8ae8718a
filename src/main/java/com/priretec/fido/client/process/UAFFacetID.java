/*
 * Resolves the facet identifier for a UAF request. It checks a caller-supplied client value
 * against a server value, and when no server value is passed in, it derives one from the app's own
 * signing certificate. computeFacetId takes the first package sharing this app's UID, hashes its
 * first signing certificate, Base64-encodes the digest without padding or line breaks and appends
 * that to a decoded prefix. The result is kept in the static mFacetID, so later calls return it
 * without querying the PackageManager again, and a failed computation clears it. resolveFacetId
 * throws UAFException with code -14 when no server value can be had, and code 7 when the client
 * value is rejected.
 */
package com.priretec.fido.client.process;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Base64;

import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.processor.AuthPubKey;
import com.dalleria.common.logger.OnePassLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class UAFFacetID {

	private static final String CLASS_NAME = "";

	/**
	 * Cache shared by every caller; only a non-null, non-empty value short-circuits
	 * computeFacetId, and each exception caught in its try block resets it to null.
	 */
	private static String mFacetID;
	
	public static final String HttpsStr = "";
		
	public static String resolveFacetId(final Context pAppContext, String pClientFacetID, String server_facet_id) throws NameNotFoundException, UAFException
	{
		
		OnePassLogger.d(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));

	    OnePassLogger.i(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode("") + pClientFacetID);
	    OnePassLogger.i(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode("") + server_facet_id);
	    
		// A caller-supplied server value is used as given; only null triggers derivation from the
		// signing certificate.
		if(server_facet_id == null){
			server_facet_id = computeFacetId(pAppContext);
		}
		
		/** ------------------------------------------------------------------
         * 서버 FacetID를 구할 수 없는 경우 오류.
         ** ------------------------------------------------------------------ */
		if(server_facet_id == null)
        {
		    OnePassLogger.e(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
		    OnePassLogger.d(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
		    
            throw new UAFException(-14);
        }
		
		/** ------------------------------------------------------------------------
	     * 1. 클라이언트 FacetID가 없는 경우 -> null 반환
	     * 2. HttpsStr을 포함하지 않고 서버 FacetID와 같은 경우 -> 서버 FacetID 사용
	     * 3. HttpsStr을 포함하지 않고 서버 FacetID와 다른 경우 -> 오류
	     ** ------------------------------------------------------------------------ */
		if(pClientFacetID == null || pClientFacetID.isEmpty()){
			
		    // A null or empty client value becomes null, so the method returns null once the
		    // server check has passed.
		    pClientFacetID = null;
		}
		else{
			
            // Without HttpsStr, a case-insensitive match returns the server's spelling, e.g.
            // client "ABC" against server "abc" gives "abc", and any other such value is rejected
            // with code 7. A value containing HttpsStr is returned unchanged.
            if(!pClientFacetID.contains(UAFFacetID.HttpsStr) && server_facet_id.equalsIgnoreCase(pClientFacetID)){
                pClientFacetID = server_facet_id;
            }else if(!pClientFacetID.contains(UAFFacetID.HttpsStr)){
            
                OnePassLogger.e(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
                OnePassLogger.d(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));

                throw new UAFException(7);
            }           
		}
		OnePassLogger.d(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
		return pClientFacetID;
	}
	
	public static String computeFacetId(final Context pAppContext) throws NameNotFoundException {
		
		OnePassLogger.d(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
		
		if (mFacetID != null && mFacetID.isEmpty() == false) {
			OnePassLogger.i(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
			return mFacetID;
		}

		// A NameNotFoundException from this lookup is outside the try block, so it propagates to
		// the caller instead of producing null.
		ApplicationInfo vApplicationInfo = pAppContext.getPackageManager().getApplicationInfo(pAppContext.getPackageName(), PackageManager.GET_META_DATA);
		int vUID = vApplicationInfo.uid;
		String[] vPackages = pAppContext.getPackageManager().getPackagesForUid(vUID);

		// Returns null without changing the cache, so the next call tries the lookup again.
		if (vPackages == null) {
			OnePassLogger.w(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
		    OnePassLogger.d(CLASS_NAME, AuthPubKey.decode(""), SignatureVerifier.decode(""));
		    
			return null;
		}

		try {
			// Only the first package sharing the UID and its first signature are used, so with a
			// shared UID the result follows the order getPackagesForUid returns.
			PackageInfo vPackageInfo = pAppContext.getPackageManager().getPackageInfo(vPackages[0], PackageManager.GET_SIGNATURES);

			byte[] vRawCert = vPackageInfo.signatures[0].toByteArray();
			InputStream vCertStream = new ByteArrayInputStream(vRawCert);
			X509Certificate vCert = null;
			CertificateFactory vCertFactory = CertificateFactory.getInstance(AuthPubKey.decode(""));
			vCert = (X509Certificate) vCertFactory.generateCertificate(vCertStream);

			MessageDigest vMessageDigest = MessageDigest.getInstance(SignatureVerifier.decode(""));
			// The digest is taken over the parsed certificate's getEncoded() bytes.
			byte[] vCertFingerPrint = vMessageDigest.digest(vCert.getEncoded());

			mFacetID = AuthPubKey.decode("") + Base64.encodeToString(vCertFingerPrint, Base64.NO_PADDING | Base64.NO_WRAP);

			OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), AuthPubKey.decode(""));
			
			return mFacetID;
		} catch (NameNotFoundException e) {
			OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), AuthPubKey.decode("") + e.getMessage());
			// Each caught failure clears the cache and falls through to the final return of null.
			mFacetID = null;
		} catch (CertificateException e) {
			OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), AuthPubKey.decode("") + e.getMessage());
			mFacetID = null;
		} catch (NoSuchAlgorithmException e) {
			OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), AuthPubKey.decode("") + e.getMessage());
			mFacetID = null;
		}

		OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), AuthPubKey.decode(""));
		
		return null;
	}
}
