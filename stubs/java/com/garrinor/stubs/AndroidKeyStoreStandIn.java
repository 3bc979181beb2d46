/*
 * Host's part: a plain in-memory stand-in for the phone's Android keystore, which Robolectric
 * lacks. A provider named AndroidKeyStore with KeyStore.AndroidKeyStore and KeyGenerator.AES; a
 * generated key is kept under the alias of its KeyGenParameterSpec. Installed by HostSetup (the
 * tests and the start command), never by app code.
 */
package com.garrinor.stubs;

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

public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Keys live only in this static map for the life of the JVM and are shared by every instance,
     * whereas Android's keystore keeps them across app restarts.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // The spec is the app's android.security.keystore.KeyGenParameterSpec, read by name
            // because the app's class loader is not the host's.
            try {
                // Only the alias and key size are read. The spec's purposes, block modes and
                // authentication rules are ignored here, although Android enforces them whenever
                // the key is used.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException error) {
                throw new IllegalArgumentException("Not a KeyGenParameterSpec: " + spec, error);
            }
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // This key exposes its raw bytes through getEncoded, unlike an Android keystore key,
            // whose getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
