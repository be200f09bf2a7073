/*
 * Host stand-in for the device's AndroidKeyStore: a JCA provider of that name whose KeyStore and AES
 * KeyGenerator hold generated keys in memory under their alias. Ciphers come from the JVM's own
 * providers, which pick a fresh IV on encryption as the keystore does. HostEnvironment installs a
 * new, empty one for each test and run, as a fresh device would have.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HostKeyStore extends Provider {
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public HostKeyStore() {
        super("AndroidKeyStore", "1.0", "Host stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    private final class Store extends KeyStoreSpi {
        /**
         * Ignores both arguments, where Android's keystore rejects a non-null stream or password
         * with IllegalArgumentException.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {
        }

        @Override public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = keys.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override public int engineSize() {
            return keys.size();
        }

        // Keys are only made by the generator, and the keystore holds no certificates.
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // A spec of any other type fails here with ClassCastException, where Android's key
            // generator throws InvalidAlgorithmParameterException.
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("The keystore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("The keystore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            // The keystore's default AES size is 128 bits.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            new SecureRandom().nextBytes(material);
            // The key is a plain SecretKeySpec whose bytes getEncoded returns and which any cipher
            // mode or padding may use, while Android's keystore keys return null from getEncoded
            // and enforce the purposes, block modes and paddings of the spec.
            SecretKey key = new SecretKeySpec(material, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
