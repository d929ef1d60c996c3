/*
 * Seals and opens configuration bytes with AES-GCM under one key held in the Android Keystore
 * under ALIAS. The key is looked up, or generated if absent, on first use and cached statically
 * for all instances. Encrypt draws a fresh 12-byte IV on every call and prefixes it to the
 * ciphertext. Decrypt splits the IV back off and lets doFinal verify the 128-bit tag, so an
 * altered blob throws.
 */
package org.dalvato.jammervpn;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The production {@link ConfigStore.Cipher}: an AES-256-GCM key held in the
 * Android Keystore. The sealed layout is the 12-byte IV followed by the
 * ciphertext-plus-tag. The key never leaves the keystore.
 */
final class AndroidKeystoreConfigCipher implements ConfigStore.Cipher {
    static final String ALIAS = "jammervpn-config-v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final int GCM_TAG_BITS = 128;
    private static final int IV_LENGTH_BYTES = 12;
    private final static Object KEY_LOCK = new Object();
    /**
     * The cached key is shared by all instances and guarded by KEY_LOCK, so concurrent first calls
     * cannot both generate a key.
     */
    private static SecretKey cachedKey;

    @Override
    public byte[] encrypt(byte[] plaintext) throws GeneralSecurityException {
        SecretKey key = key();
        byte[] iv = new byte[IV_LENGTH_BYTES];
        // GCM needs a distinct IV for every encryption under the same key, so a new random IV is
        // drawn on each call.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] body = cipher.doFinal(plaintext);
        // Example layout: a 100-byte plaintext yields a 116-byte body (16-byte tag included), and
        // the sealed result is 128 bytes.
        byte[] sealed = new byte[IV_LENGTH_BYTES + body.length];
        System.arraycopy(iv, 0, sealed, 0, IV_LENGTH_BYTES);
        System.arraycopy(body, 0, sealed, IV_LENGTH_BYTES, body.length);
        return sealed;
    }

    @Override
    public byte[] decrypt(byte[] sealed) throws GeneralSecurityException {
        // Too-short input raises the same exception type as a failed tag check, so callers handle
        // both alike. Even the shortest genuine blob is 28 bytes (12-byte IV plus 16-byte tag).
        if (sealed == null || sealed.length <= IV_LENGTH_BYTES) {
            throw new AEADBadTagException("sealed blob too short");
        }
        byte[] iv = new byte[IV_LENGTH_BYTES];
        System.arraycopy(sealed, 0, iv, 0, IV_LENGTH_BYTES);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(sealed, IV_LENGTH_BYTES, sealed.length - IV_LENGTH_BYTES);
    }

    private static SecretKey key() throws GeneralSecurityException {
        synchronized (KEY_LOCK) {
            if (cachedKey != null) {
                return cachedKey;
            }
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            try {
                // Any failure while loading is replaced by a fixed-message
                // GeneralSecurityException so callers see a single exception type.
                keyStore.load(null);
            } catch (Exception e) {
                throw new GeneralSecurityException("keystore unavailable");
            }
            KeyStore.Entry existing = keyStore.getEntry(ALIAS, null);
            if (existing instanceof KeyStore.SecretKeyEntry) {
                cachedKey = ((KeyStore.SecretKeyEntry) existing).getSecretKey();
                return cachedKey;
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            cachedKey = generator.generateKey();
            return cachedKey;
        }
    }
}
