/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * A software provider under that name: a KeyStore that keeps key pairs in memory by alias and
 * RSA / EC KeyPairGenerators that read the alias, key size and certificate subject from the
 * KeyGenParameterSpec / KeyPairGeneratorSpec, make the pair in software, and store it with a
 * self-signed X.509 certificate, as the platform keystore does.
 * The host part (the example app, the tests) calls install(), as the platform installs it at start.
 */
package standin;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** alias -> entry, shared by every KeyStore instance, like the device's one store */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    static final class Entry {
        final PrivateKey privateKey;
        final Certificate certificate;
        final Date created = new Date();

        Entry(PrivateKey privateKey, Certificate certificate) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Software stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", GeneratorImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new GeneratorImpl("RSA");
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", GeneratorImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new GeneratorImpl("EC");
            }
        });
    }

    /** Registers the provider once. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /**
     * Entries live only in memory for the life of the process, so they are gone at the next start;
     * the device keystore keeps them.
     */
    static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The private key handed out is the software key itself, whose material can be read
            // out; the platform keystore hands out keys whose getEncoded() is null.
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.privateKey;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            // the device keystore hands out its entries without a password
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new KeyStore.PrivateKeyEntry(e.privateKey, new Certificate[]{e.certificate});
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Certificate[]{e.certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Only private keys are taken, and only the first certificate of the chain is kept, so
            // chains read back always have one element; the platform keystore also imports secret
            // keys and keeps the whole chain.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("only private keys with a certificate");
            }
            ENTRIES.put(alias, new Entry((PrivateKey) key, chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // The platform keystore stores trusted certificate entries; this stub refuses them, so
            // engineIsCertificateEntry is always false.
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().certificate.equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        /**
         * Storing does nothing here, where the platform keystore throws
         * UnsupportedOperationException.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Any stream is accepted and ignored, where the platform keystore takes only a null stream
         * and throws IllegalArgumentException otherwise.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    static final class GeneratorImpl extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize;
        private X500Principal subject;
        private SecureRandom random;

        GeneratorImpl(String algorithm) {
            this.algorithm = algorithm;
            this.keySize = "EC".equals(algorithm) ? 256 : 2048;
        }

        /**
         * The platform generator rejects a bare key size with IllegalArgumentException; here it is
         * kept, and the failure comes only in generateKeyPair, since no alias is set.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
            this.keySize = keysize;
            this.random = random;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // KeyGenParameterSpec (getKeystoreAlias) or the older KeyPairGeneratorSpec (getKeystoreAlias), read by name
            Object value = call(params, "getKeystoreAlias");
            if (!(value instanceof String)) {
                throw new InvalidAlgorithmParameterException("no keystore alias in " + params);
            }
            alias = (String) value;
            // Only the alias, key size and subject are read; the spec's purposes, digests,
            // user-authentication rules and certificate serial and validity are ignored, while the
            // platform keystore applies them.
            Object size = call(params, "getKeySize");
            if (size instanceof Integer && (Integer) size > 0) {
                keySize = (Integer) size;
            }
            Object subj = call(params, "getCertificateSubject");
            if (subj == null) {
                subj = call(params, "getSubjectDN");
            }
            subject = subj instanceof X500Principal ? (X500Principal) subj : null;
            this.random = random;
        }

        private static Object call(Object target, String method) {
            try {
                Method m = target.getClass().getMethod(method);
                return m.invoke(target);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a keystore spec");
            }
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, pickSoftwareProvider(algorithm));
                SecureRandom rnd = random != null ? random : new SecureRandom();
                if ("EC".equals(algorithm)) {
                    // Any EC size other than 384 gives P-256, so 224 or 521 also get P-256, where
                    // the platform keystore makes the curve asked for.
                    kpg.initialize(new ECGenParameterSpec(keySize == 384 ? "secp384r1" : "secp256r1"), rnd);
                } else {
                    kpg.initialize(keySize, rnd);
                }
                KeyPair pair = kpg.generateKeyPair();
                ENTRIES.put(alias, new Entry(pair.getPrivate(), selfSigned(pair)));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static Provider pickSoftwareProvider(String algorithm) {
            for (Provider p : Security.getProviders("KeyPairGenerator." + algorithm)) {
                if (!NAME.equals(p.getName())) {
                    return p;
                }
            }
            throw new IllegalStateException("no software " + algorithm + " generator");
        }

        private Certificate selfSigned(KeyPair pair) throws Exception {
            X500Name name = subject == null || subject.getName().isEmpty()
                    ? new X500Name("CN=" + alias) : X500Name.getInstance(subject.getEncoded());
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(now - 60000L), new Date(now + 99L * 365 * 24 * 3600 * 1000), name,
                    SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            String sigAlg = "EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256withRSA";
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder(sigAlg).build(pair.getPrivate())));
        }
    }
}
