/*
 * Keeps up to 12 short login strings in private SharedPreferences, each sealed with AES-GCM under
 * an Android keystore key created on first use. A stored value is the Base64 of a 12-byte IV
 * followed by the ciphertext and its 16-byte tag. The preference name of the slot is bound as
 * associated data, so a value copied into another slot fails to decrypt. Reads give an empty
 * string on any problem, and writes give false.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class NativeLoginStore {
    private static final String ALIAS = "soltelix.native.login.v1";

    private static SharedPreferences preferences() {
        return SDL.getContext().getSharedPreferences("soltelix_native_login", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads cannot both find the alias missing and generate keys. Randomized
     * encryption is required, so the keystore picks each IV.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();
            generator.init(spec);
            generator.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    }

    static String read(int slot) {
        if (slot < 0 || slot >= 12) {
            return "";
        }
        try {
            String encoded = preferences().getString("slot_" + slot, "");
            if (encoded.isEmpty()) {
                return "";
            }
            byte[] wrapped = Base64.decode(encoded, Base64.NO_WRAP);
            // 29 is 12 IV bytes plus a 16-byte tag plus at least one byte, since empty values are
            // removed rather than stored.
            if (wrapped.length < 29 || wrapped.length > 512) {
                return "";
            }
            ByteBuffer input = ByteBuffer.wrap(wrapped);
            byte[] iv = new byte[12];
            input.get(iv);
            byte[] encrypted = new byte[input.remaining()];
            input.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag check makes doFinal throw on altered data or a slot mismatch, which
            // the catch turns into an empty string.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(("slot_" + slot).getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean write(int slot, String utf8) {
        // The limit counts UTF-16 chars: 128 chars encode to at most 384 bytes, and with 28 bytes
        // of IV and tag that gives 412, within read's 512 bound.
        if (slot < 0 || slot >= 12 || utf8 == null || utf8.length() > 128) {
            return false;
        }
        try {
            // An empty value deletes the slot, which read also reports as an empty string.
            if (utf8.isEmpty()) {
                return preferences().edit().remove("slot_" + slot).commit();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(("slot_" + slot).getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(utf8.getBytes(StandardCharsets.UTF_8));
            // The IV is read back after encryption because the keystore generated it; commit
            // writes synchronously, so the result reflects whether it was stored.
            byte[] iv = cipher.getIV();
            ByteBuffer output = ByteBuffer.allocate(iv.length + encrypted.length);
            output.put(iv).put(encrypted);
            return preferences().edit().putString("slot_" + slot,
                    Base64.encodeToString(output.array(), Base64.NO_WRAP)).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    private NativeLoginStore() {
    }
}
