/*
 * Validates TLS peer certificate chains in two stages: a trust manager built from the single CA
 * certificate that RaonHttpManager supplies is tried first, and the platform's default trust store
 * is used when that CA is absent or rejects the chain. The constructor builds both delegates once,
 * and every check method reuses them. The Socket, SSLEngine and plain overloads all follow the
 * same try-CA-then-default pattern. Server checks can also log each certificate's issuer and
 * subject when log writing is enabled.
 */
package com.dalleria.common.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.dalleria.common.constant.OPAuthnrResultCode;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.common.logger.OnePassLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The annotation only silences lint about API 24 classes; it adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.N)
public class RaonTrustManager extends X509ExtendedTrustManager {

    private static final String TAG = "X509ExtendedTrustManager";

    private X509Certificate[] cachedIssuers = null;
    /**
     * Stays null unless a CA certificate was available at construction; every check method
     * branches on this to decide whether the CA stage runs at all.
     */
    private X509ExtendedTrustManager caTrustManager = null;
    /**
     * Guaranteed non-null once construction succeeds, because the constructor throws otherwise, so
     * the fallback calls below never see null here.
     */
    private X509ExtendedTrustManager defaultTrustManager;

    /**
     * Delegates are built here and never rebuilt, so a CA certificate set in RaonHttpManager after
     * this point has no effect on this instance.
     */
    public RaonTrustManager(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        OnePassLogger.d(TAG, "RaonTrustManager", OPAuthnrResultCode.m(""));

        //CA 인증서가 존재한다면 TrustManager를 생성한다.
        caTrustManager = null;
        if (RaonHttpManager.getCertificationCA() != null){
            caTrustManager = createCaTrustManager(context);
        }
        // The default manager is required even when a CA manager exists, because it is the
        // fallback whenever the CA stage throws a CertificateException.
        defaultTrustManager = createDefaultTrustManager();

        // A factory that yields no X509 trust manager makes the whole object unusable, so
        // construction fails with IOException instead of leaving a null fallback.
        if(defaultTrustManager == null) {
            OnePassLogger.e(TAG, "RaonTrustManager", OPAuthnrResultCode.m(""));
            OnePassLogger.d(TAG, "RaonTrustManager", OPAuthnrResultCode.m(""));
            throw new IOException(OPAuthnrResultCode.m(""));
        }

        OnePassLogger.d(TAG, "RaonTrustManager", OPAuthnrResultCode.m(""));
    }

    /**
     * Same as the Context constructor with a null context; the CA stage still depends only on
     * RaonHttpManager's certificate.
     */
    public RaonTrustManager() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        this(null);
    }

    /**
     * 기본 TrustManager를 생성한다.
     * @return The system default trust manager.
     * @throws NoSuchAlgorithmException Although this is required by the specs, the system doesn't support the default TMF
     * algorithm.
     * @throws KeyStoreException Some problem with the keystore.
     */
    private X509ExtendedTrustManager createDefaultTrustManager()
            throws KeyStoreException, NoSuchAlgorithmException
    {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory load the platform's default trusted CA store.
        tmf.init((KeyStore)null);
        return findX509TrustManager(tmf);
    }

    /**
     * Internal helper method that creates a TrustManager that recognizes the trusted CA.
     * @param context Application context.
     * @return TrustManager that recognizes the CA.
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     */
    private X509ExtendedTrustManager createCaTrustManager(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
        // Returns null so the caller leaves caTrustManager unset; the certificate source is
        // re-read here rather than passed in.
        if(RaonHttpManager.getCertificationCA() == null)
        {
            OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
            OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
            return null;
        }

        ByteArrayInputStream caInput = new ByteArrayInputStream(RaonHttpManager.getCertificationCA());
        CertificateFactory cf = CertificateFactory.getInstance("");
        // Parses one certificate from the byte stream; malformed bytes raise CertificateException,
        // which propagates out of the constructor.
        X509Certificate caCertificate = (X509Certificate) cf.generateCertificate(caInput);

        TrustManagerFactory caTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore; a KeyStore must be loaded before
        // setCertificateEntry accepts entries.
        caKeyStore.load(null);
        caKeyStore.setCertificateEntry(OPAuthnrResultCode.m(""), caCertificate);
        // The resulting trust manager accepts only chains that lead to this one certificate, since
        // it is the keystore's sole entry.
        caTmf.init(caKeyStore);

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
        return findX509TrustManager(caTmf);
    }

    /**
     * Scans the factory's managers in array order and returns the first X509 one, cast to the
     * extended type the overloads need; null means none was found.
     */
    private X509ExtendedTrustManager findX509TrustManager(TrustManagerFactory tmf) {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
        TrustManager[] trustManagers = tmf.getTrustManagers();
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
                return (X509ExtendedTrustManager)tm;
            }
        }
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
        return null;
    }

    /**
     * Appends every issuer of the given manager to the list in order, keeping duplicates if the
     * list already holds some.
     */
    private void addIssuers(ArrayList<X509Certificate> tempIssuers, X509TrustManager trustManager) {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        for (X509Certificate ca: trustManager.getAcceptedIssuers()) {
            tempIssuers.add(ca);
        }

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

    }

    /**
     * SSLEngine variant of client verification: success from the CA stage ends the check, and the
     * default stage runs only after a CA failure.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        //CA 인증서로 TrustManager가 생성되었다면 해당 TrustManager를 먼저 수행한다.
        if(caTrustManager != null)
        {
            try {
                caTrustManager.checkClientTrusted(chain, authType, engine);
            }
            catch (CertificateException exception)
            {
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + exception.getMessage()));
                // A second failure here is not caught, so the default manager's
                // CertificateException is what rejects the chain.
                defaultTrustManager.checkClientTrusted(chain, authType, engine);
            }
        }
        else {
            defaultTrustManager.checkClientTrusted(chain, authType, engine);
        }

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

    }

    /**
     * SSLEngine variant of server verification, used when TLS runs over an engine rather than a
     * socket.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        // Per-certificate logging happens before any validation, so even rejected chains are
        // logged. For a three-certificate chain the index values logged are 0, 1 and 2, in the
        // order the peer sent them.
        if(OPLoggerManager.GetIsWritableLog()) {
            int index = 0;
            for (X509Certificate cert : chain) {
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + index++));
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + cert.getIssuerDN()));
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + cert.getSubjectDN()));
            }
        }

        //CA 인증서로 TrustManager가 생성되었다면 해당 TrustManager를 먼저 수행한다.
        if(caTrustManager != null)
        {
            try {
                // A chain that ends at the configured CA passes here, and the system store is
                // never consulted for it.
                caTrustManager.checkServerTrusted(chain, authType, engine);
            }
            catch (CertificateException exception)
            {
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + exception.getMessage()));
                // Lets ordinary publicly trusted servers still pass when a private CA is
                // configured but does not sign this chain.
                defaultTrustManager.checkServerTrusted(chain, authType, engine);
            }
        }
        else {
            defaultTrustManager.checkServerTrusted(chain, authType, engine);
        }
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
    }


    /**
     * Socket variant of client verification with the same CA-first, default-fallback order.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        //CA 인증서로 TrustManager가 생성되었다면 해당 TrustManager를 먼저 수행한다.
        if(caTrustManager != null)
        {
            try {
                caTrustManager.checkClientTrusted(chain, authType, socket);
            }
            catch (CertificateException exception)
            {
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + exception.getMessage()));
                defaultTrustManager.checkClientTrusted(chain, authType, socket);
            }
        }
        else {
            defaultTrustManager.checkClientTrusted(chain, authType, socket);
        }

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

    }

    /**
     * Socket variant of server verification; the logging and fallback steps mirror the SSLEngine
     * overload.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        if(OPLoggerManager.GetIsWritableLog()) {
            int index = 0;
            for (X509Certificate cert : chain) {
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + index++));
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + cert.getIssuerDN()));
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + cert.getSubjectDN()));
            }
        }

        //CA 인증서로 TrustManager가 생성되었다면 해당 TrustManager를 먼저 수행한다.
        if(caTrustManager != null)
        {
            try {
                caTrustManager.checkServerTrusted(chain, authType, socket);
            }
            catch (CertificateException exception)
            {
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + exception.getMessage()));
                defaultTrustManager.checkServerTrusted(chain, authType, socket);
            }
        }
        else {
            defaultTrustManager.checkServerTrusted(chain, authType, socket);
        }

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
    }


    /**
     * Plain overload without connection context, so the delegates cannot apply any socket or
     * engine based checks.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        //CA 인증서로 TrustManager가 생성되었다면 해당 TrustManager를 먼저 수행한다.
        if(caTrustManager != null)
        {
            try {
                caTrustManager.checkClientTrusted(chain, authType);
            }
            catch (CertificateException exception)
            {
                // The exception message is logged before the fallback, so a chain that the default
                // manager then accepts still leaves an error entry.
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + exception.getMessage()));
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
                defaultTrustManager.checkClientTrusted(chain, authType);
            }
        }
        else {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
    }

    /**
     * Plain server overload; a chain is accepted if either delegate accepts it, and it is rejected
     * only when the default manager also throws.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        if(OPLoggerManager.GetIsWritableLog()) {
            int index = 0;
            for (X509Certificate cert : chain) {
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + index++));
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + cert.getIssuerDN()));
                OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + cert.getSubjectDN()));
            }
        }

        //CA 인증서로 TrustManager가 생성되었다면 해당 TrustManager를 먼저 수행한다.
        if(caTrustManager != null)
        {
            try {
                caTrustManager.checkServerTrusted(chain, authType);
            }
            catch (CertificateException exception)
            {
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), (OPAuthnrResultCode.m("") + exception.getMessage()));
                OnePassLogger.e(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
        }
        else {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
    }

    /**
     * Reports one delegate's issuers, not a union of both, even though the checks accept chains
     * from either.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));

        X509Certificate[] issuers = null;

        //CA 인증서로 TrustManager가 생성되었다면 해당 TrustManager를 기준으로 리턴한다.
        if(caTrustManager != null)
        {
            OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
            // With a CA configured this is normally just the single CA certificate, so clients
            // choosing a certificate by issuer see only that one.
            issuers = caTrustManager.getAcceptedIssuers();
        }
        else
        {
            OnePassLogger.i(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
            // Without a CA, the platform default trust store's issuers are returned unchanged.
            issuers = defaultTrustManager.getAcceptedIssuers();
        }

        OnePassLogger.d(TAG, OPAuthnrResultCode.m(""), OPAuthnrResultCode.m(""));
        return issuers;
    }
}
