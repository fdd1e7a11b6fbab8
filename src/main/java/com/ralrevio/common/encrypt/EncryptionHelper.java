/*
 * Supplies a long-lived AES key per alias and uses it to encrypt and decrypt strings with AES-GCM.
 * getPersistentSecretKey picks the key store on API 23+ and the preferences file otherwise,
 * creating the key the first time an alias is asked for. encrypt and decrypt pass strings through
 * UTF-8 and unwrapped base64, and a string decrypts only with the key that encrypted it.
 */
package com.ralrevio.common.encrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.ralrevio.common.log.Logger;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of strings with a key that survives app restarts. The key lives in the Android
 * key store where there is one (API 23+); elsewhere it is kept in the app's private preferences.
 * Encrypted strings are base64 of the 12-byte IV followed by the ciphertext and tag.
 */
public class EncryptionHelper {

    private static final Logger L = new Logger("EncryptionHelper");

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String PREFS_NAME = "EncryptionHelper";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt splits its input at this length, so it has to match the IV size the cipher produces
     * in encrypt.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes, so encrypting "abc" gives 12 + 3 + 16 = 31 bytes, 44 base64
     * characters.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final int KEY_SIZE_BITS = 256;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns the key stored under alias, creating it on first use.
     */
    @NonNull
    public static synchronized SecretKey getPersistentSecretKey(@NonNull Context context, @NonNull String alias) throws Exception {
        // The method is synchronized so two threads asking for a new alias at once can't both
        // create and store a key.
        if (Build.VERSION.SDK_INT >= 23) {
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            } catch (KeyStoreException e) {
                // Falling through uses the preferences key, a separate key from any key store
                // entry with the same alias.
                L.w("getPersistentSecretKey no AndroidKeyStore, using app storage");
            }
            if (keyStore != null) {
                return getKeyStoreSecretKey(keyStore, alias);
            }
        }
        return getPrefsSecretKey(context, alias);
    }

    @NonNull
    public static String encrypt(@NonNull SecretKey secretKey, @NonNull String plainText) throws Exception {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher makes a fresh one for every call; it is read back and
        // stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        final byte[] iv = cipher.getIV();
        final byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF8));

        final byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    @NonNull
    public static String decrypt(@NonNull SecretKey secretKey, @NonNull String encrypted) throws Exception {
        final byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        // Inputs of IV_LENGTH bytes or fewer are rejected before the cipher is set up.
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("decrypt input too short");
        }
        final byte[] iv = Arrays.copyOfRange(in, 0, IV_LENGTH);
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        final byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, UTF8);
    }

    @NonNull
    private static SecretKey getKeyStoreSecretKey(@NonNull KeyStore keyStore, @NonNull String alias) throws Exception {
        // An AndroidKeyStore instance must be loaded before entries can be read; it takes no
        // stream or password.
        keyStore.load(null);
        final KeyStore.Entry entry = keyStore.getEntry(alias, null);
        // An alias with no entry, or with an entry that isn't a secret key, leads to creating a
        // key.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        L.i("getKeyStoreSecretKey creating key", alias);
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        // The key is generated inside the key store under alias, limited to encryption and
        // decryption with GCM and no padding, matching TRANSFORMATION.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE_BITS)
                .build());
        return keyGenerator.generateKey();
    }

    @NonNull
    private static SecretKey getPrefsSecretKey(@NonNull Context context, @NonNull String alias) throws Exception {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String stored = prefs.getString(alias, null);
        if (stored != null) {
            // The stored text is the base64 of the raw key bytes written below.
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }

        L.i("getPrefsSecretKey creating key", alias);
        final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(KEY_SIZE_BITS);
        final SecretKey key = keyGenerator.generateKey();
        // commit writes synchronously and reports failure; the key is returned only once stored,
        // since text encrypted with an unsaved key could not be decrypted after a restart.
        if (!prefs.edit().putString(alias, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit()) {
            throw new IllegalStateException("getPrefsSecretKey cannot store key");
        }
        return key;
    }
}
