/*
 * Provides the envelope primitives the release code relies on. These are verifying a JSON
 * envelope's base64 payload against its base64 SHA256withRSA signature, lowercase hex SHA-256
 * hashing, size-capped file reads, and writes that sync a temporary file and rename it into place.
 */
package com.soltelix.metin2;

import android.system.Os;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

final class SignedMetadata {
    /**
     * Returns the decoded payload only when the signature verifies, and ignores other envelope
     * fields. Malformed JSON or base64 throws instead of returning.
     */
    static byte[] verify(byte[] envelope) throws Exception {
        JSONObject root = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
        byte[] payload = Base64.decode(root.getString("payload"), Base64.DEFAULT);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.decode(BuildConfig.PATCHER_PUBLIC_KEY, Base64.DEFAULT))));
        signature.update(payload);
        if (!signature.verify(Base64.decode(root.getString("signature"), Base64.DEFAULT)))
            throw new IOException("Firma de actualización inválida");
        return payload;
    }

    static String hash(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder result = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving 64
        // characters for SHA-256.
        for (byte current : digest) result.append(String.format(Locale.US, "%02x", current & 0xff));
        return result.toString();
    }

    static byte[] read(File file, int maxBytes) throws IOException {
        try (InputStream in = new java.io.FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The cap is checked before each write, so a file of exactly maxBytes passes and
                // one byte more fails.
                if (out.size() + read > maxBytes) throw new IOException("Configuración demasiado grande");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    static void write(File file, byte[] value) throws Exception {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No se puede guardar la actualización");
        File temporary = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(value);
            // The data is synced before the rename, so the renamed file already has its contents
            // on disk.
            out.getFD().sync();
        }
        // Os.rename replaces any existing target in one step, so readers see either the old or the
        // new contents.
        Os.rename(temporary.getAbsolutePath(), file.getAbsolutePath());
    }
}
