/*
 * Encrypts the installation token with an AES-GCM key held in the Android Keystore and saves the
 * ciphertext and its IV, Base64-encoded, in a private preferences file. store and read both get
 * the key through getOrCreateKey, which creates it on first use. Failures come back as false or
 * null instead of exceptions. clear drops the saved values but keeps the key for the next store.
 */
package com.taltanex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores the installation credential with an AndroidKeyStore AES-GCM key.
 */
final class PlatformTokenStore {
    private static final String PREFERENCES = "pulsegrav_platform_secret";
    private static final String KEY_CIPHERTEXT = "installation_token_ciphertext";
    private static final String KEY_IV = "installation_token_iv";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    private final SharedPreferences preferences;
    private final String keyAlias;

    PlatformTokenStore(Context context) {
        Context appContext = context.getApplicationContext();
        // The alias includes the package name, so each app package gets its own Keystore entry.
        keyAlias = appContext.getPackageName() + ".pulsegrav.installation-token";
        preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Encrypt and persist the token.
     *
     * @return true when the token was written successfully.
     */
    synchronized boolean store(String token) {
        // Null or empty tokens are refused before any key is created or anything is written.
        if (token == null || token.isEmpty()) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // No IV is passed; because randomized encryption is required, the cipher makes a fresh
            // one, which getIV returns below so it can be saved beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // Ciphertext and IV go in one commit, so they are replaced together.
            return preferences.edit()
                    .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .putString(KEY_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit();
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Read and decrypt the stored token.
     *
     * @return the token, or null when no credential is available.
     */
    synchronized String read() {
        String ciphertextText = preferences.getString(KEY_CIPHERTEXT, null);
        String ivText = preferences.getString(KEY_IV, null);
        // Either entry missing counts as no credential.
        if (ciphertextText == null || ivText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            byte[] iv = Base64.decode(ivText, Base64.NO_WRAP);
            // 128 is the GCM tag length in bits. A changed ciphertext, a wrong IV or a key other
            // than the encrypting one fails the tag check in doFinal and ends as null; if the key
            // was gone, getOrCreateKey makes a new one here and decryption likewise fails.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
            byte[] plaintext = cipher.doFinal(Base64.decode(ciphertextText, Base64.NO_WRAP));
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Delete the encrypted credential without deleting the device Keystore key.
     */
    synchronized void clear() {
        preferences.edit().remove(KEY_CIPHERTEXT).remove(KEY_IV).commit();
    }

    private SecretKey getOrCreateKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        try {
            // AndroidKeyStore needs load(null) before use; its IOException is wrapped so callers
            // handle only GeneralSecurityException.
            keyStore.load(null);
        } catch (IOException exception) {
            throw new GeneralSecurityException("Unable to load Android Keystore", exception);
        }
        Key existing = keyStore.getKey(keyAlias, null);
        // A missing alias yields null, which fails this test and leads to generating a new key.
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
