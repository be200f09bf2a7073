/*
 * Parses and checks a signed release envelope and tracks which release is active on the device.
 * The constructor verifies the signature, hashes the payload and validates each field.
 * checkRollback and remember compare sequence and payload hash with values kept in private
 * preferences, and activate records them before writing the envelope as the active release.
 * resourcesSha256 ties the release to a separately signed manifest, whose payload hash names the
 * directory holding the prepared content.
 */
package com.soltelix.metin2;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ReleaseConfig {
    final byte[] envelope;
    final String payloadHash;
    final long sequence;
    final long authVersion;
    final int contentVersion;
    final String resourcesHash;
    final int apkVersion;
    final long apkSize;
    final String apkHash;
    final String apkName;

    /**
     * Only a plain string of digits is accepted, so negatives, decimals and exponents fail before
     * parsing. Example: 42 or "42" pass, while -1 or 1.0 fail. A value too long for a long makes
     * parseLong throw NumberFormatException.
     */
    static long integer(JSONObject object, String key, long min, long max) throws Exception {
        String number = object.get(key).toString();
        if (!number.matches("[0-9]+")) throw new IOException("Número de actualización inválido: " + key);
        long value = Long.parseLong(number);
        if (value < min || value > max) throw new IOException("Valor de actualización fuera de rango: " + key);
        return value;
    }

    ReleaseConfig(byte[] envelope) throws Exception {
        // The array is cloned so later changes by the caller cannot alter what activate writes.
        this.envelope = envelope.clone();
        byte[] payload = SignedMetadata.verify(envelope);
        // payloadHash identifies the exact release content; checkRollback compares it when two
        // sequences are equal.
        payloadHash = SignedMetadata.hash(payload);
        JSONObject root = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (integer(root, "schema", 1, 1) != 1) {
            throw new IOException("Actualizador incompatible");
        }
        sequence = integer(root, "sequence", 1, Long.MAX_VALUE);
        authVersion = integer(root, "authVersion", 1, 0xffff_ffffL);
        contentVersion = (int) integer(root, "contentVersion", 1, Integer.MAX_VALUE);
        // contentVersion is kept between 1 and PATCHER_CONTENT_VERSION, and the manifest's
        // clientVersion must equal it.
        if (contentVersion > BuildConfig.PATCHER_CONTENT_VERSION) throw new IOException("Esta publicación usa otro formato de recursos");
        resourcesHash = root.getString("resourcesSha256");
        JSONObject apk = root.getJSONObject("apk");
        apkVersion = (int) integer(apk, "versionCode", 1, Integer.MAX_VALUE);
        apkSize = integer(apk, "size", 1, 512L * 1024 * 1024);
        apkHash = apk.getString("sha256");
        apkName = apk.getString("versionName");
        // Both hashes must be 64 lowercase hex characters, the form that SignedMetadata.hash
        // produces.
        if (!resourcesHash.matches("[a-f0-9]{64}") || !apkHash.matches("[a-f0-9]{64}") || apkName.length() > 100)
            throw new IOException("Publicación inválida");
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("patcher-release", Context.MODE_PRIVATE);
    }

    void checkRollback(Context context) throws IOException {
        SharedPreferences stored = prefs(context);
        long previous = stored.getLong("sequence", 0);
        // Example: with a stored sequence of 5, a release with 4 is rejected, 6 is accepted, and 5
        // is accepted only when payloadHash matches the stored digest. With nothing stored the
        // baseline is 0, so any valid sequence passes.
        if (sequence < previous || (sequence == previous && !payloadHash.equals(stored.getString("digest", ""))))
            throw new IOException("El servidor ofrece una publicación anterior. Reintenta más tarde.");
    }

    void remember(Context context) throws IOException {
        checkRollback(context);
        // commit is synchronous, so a failed write surfaces as an exception before activation goes
        // on.
        if (!prefs(context).edit()
                .putLong("sequence", sequence)
                .putString("digest", payloadHash)
                .commit()) throw new IOException("No se pudo guardar la versión verificada");
    }

    File resourceFile(Context context) {
        return new File(context.getFilesDir(), "patcher/manifests/" + resourcesHash + ".json");
    }

    byte[] resourcePayload(byte[] envelope) throws Exception {
        // The manifest is matched by hashing its whole envelope, before its own signature is
        // checked.
        if (!SignedMetadata.hash(envelope).equals(resourcesHash)) throw new IOException("El manifiesto no corresponde a esta publicación");
        byte[] payload = SignedMetadata.verify(envelope);
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (manifest.getInt("schema") != 1 || manifest.getInt("clientVersion") != contentVersion)
            throw new IOException("Formato de recursos incompatible");
        return payload;
    }

    void activate(Context context) throws Exception {
        // The sequence and digest are stored before the active envelope is written.
        remember(context);
        SignedMetadata.write(new File(context.getFilesDir(), "patcher/active-release.json"), envelope);
    }

    static ReleaseConfig active(Context context) throws Exception {
        // Reading is capped at 64 KiB, and the full constructor checks plus the rollback check run
        // again, so an altered or older active file is refused.
        ReleaseConfig result = new ReleaseConfig(SignedMetadata.read(new File(context.getFilesDir(), "patcher/active-release.json"), 64 * 1024));
        result.checkRollback(context);
        // A release that needs a newer APK cannot be used until the app update is completed.
        if (result.apkVersion > BuildConfig.VERSION_CODE) throw new IOException("Debes completar la actualización de Soltelix");
        return result;
    }

    File root(Context context) throws Exception {
        byte[] payload = resourcePayload(SignedMetadata.read(resourceFile(context), 8 * 1024 * 1024));
        // The directory is named by the manifest's payload hash, not by the envelope hash kept in
        // resourcesHash.
        File root = new File(context.getFilesDir(), "patcher/releases/" + SignedMetadata.hash(payload));
        if (!root.isDirectory()) throw new IOException("Contenido no preparado");
        return root;
    }
}
