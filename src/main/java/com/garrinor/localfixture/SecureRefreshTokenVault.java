/*
 * Stores a single refresh token in private shared preferences, encrypted with AES-GCM under a key
 * kept in the Android Keystore. save writes the IV and ciphertext together as Base64, load
 * reverses this, and clear removes the entry. The key is created on first use and reused
 * afterwards.
 */
package com.garrinor.localfixture;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureRefreshTokenVault {
    private static final String ALIAS = "garrinor-real-refresh-v1";
    private final SharedPreferences preferences;

    SecureRefreshTokenVault(Context context) {
        preferences = context.getSharedPreferences(
                "real_session_secure",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Returns the existing keystore key for ALIAS, or generates a new AES key limited to GCM with
     * no padding and usable without user authentication.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null))
                    .getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }

    String load() throws Exception {
        String encoded = preferences.getString("refresh", null);
        if (encoded == null) return null;
        byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        // Anything shorter than 13 bytes cannot hold the 12-byte IV plus ciphertext, so it is
        // rejected instead of decrypted.
        if (payload.length < 13) throw new IllegalStateException("Invalid secure session data");
        // Stored as a 12-byte GCM IV followed by the ciphertext.
        byte[] iv = Arrays.copyOfRange(payload, 0, 12);
        byte[] encrypted = Arrays.copyOfRange(payload, 12, payload.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used at encryption; a changed payload or a
        // different key makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    void save(String refreshToken) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh one on each save, which is read back
        // with getIV().
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(refreshToken.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[cipher.getIV().length + encrypted.length];
        System.arraycopy(cipher.getIV(), 0, payload, 0, cipher.getIV().length);
        System.arraycopy(encrypted, 0, payload, cipher.getIV().length, encrypted.length);
        // apply() writes asynchronously, so save returns before the value reaches disk.
        preferences.edit()
                .putString("refresh", Base64.encodeToString(payload, Base64.NO_WRAP))
                .apply();
    }

    void clear() {
        preferences.edit().remove("refresh").apply();
    }
}
