/*
 * Checks that a downloaded APK is a newer build of this same app, signed by the same certificates,
 * before it is handed to the system installer, then builds the install Intent. validate checks, in
 * order, the package name and version code, the signer certificate sets, the minimum SDK and the
 * native library ABIs; the first mismatch throws IOException. Certificates come from signers, and
 * certificates retries them through a GET_SIGNATURES-only lookup supplied as a LegacyInfo when the
 * first PackageInfo yields none. intent re-checks the file's location and builds the content URI
 * that ApkProvider serves.
 */
package com.soltelix.metin2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Valida una actualización antes de entregarla al instalador del sistema y construye el Intent que
 * le entrega una URI de contenido de sólo lectura.
 */
final class ApkUpdate {
    /**
     * Deferred second lookup, so the extra PackageManager query runs only when the first
     * certificate read fails.
     */
    interface LegacyInfo {
        PackageInfo read() throws Exception;
    }

    /**
     * Carries the ready APK file and its version code alongside the exception.
     */
    static final class Required extends Exception {
        final File file;
        final int version;

        Required(File file, int version) {
            super("Actualización de Soltelix lista");
            this.file = file;
            this.version = version;
        }
    }

    static int certificateFlags() {
        // On API 28 and above both flags are requested, so signingInfo and the legacy signatures
        // array can both be filled; below 28 only GET_SIGNATURES is used.
        return (Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0)
                | PackageManager.GET_SIGNATURES;
    }

    /**
     * Prefers signingInfo on API 28 and above and falls back to info.signatures when that is null,
     * empty or throws a RuntimeException. Each certificate becomes unwrapped Base64 in a set, so
     * comparing two packages ignores order and duplicates.
     */
    static Set<String> signers(PackageInfo info) throws IOException {
        Signature[] signers = null;
        if (info != null && Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            try {
                signers = info.signingInfo.getApkContentsSigners();
            } catch (RuntimeException exception) {
                Log.w("SoltelixPatcher", "Modern signing metadata unavailable", exception);
            }
        }
        if ((signers == null || signers.length == 0) && info != null) signers = info.signatures;
        if (signers == null || signers.length == 0) throw new IOException("Certificado no disponible");
        Set<String> certificates = new HashSet<>();
        for (Signature signature : signers) {
            // A null or zero-length signature ends the read rather than being skipped, so an
            // incomplete signer list cannot compare as equal.
            if (signature == null || signature.toByteArray().length == 0) throw new IOException("Certificado vacío");
            certificates.add(Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP));
        }
        return certificates;
    }

    /** Lee los certificados del paquete y, si Android no los entrega, los vuelve a leer con GET_SIGNATURES. */
    static Set<String> certificates(PackageInfo instance, LegacyInfo legacyFile, String label) throws Exception {
        try { return signers(instance); } catch (IOException modern) {
            Log.w("SoltelixPatcher", "Reading legacy signing metadata: " + label + " SDK=" + Build.VERSION.SDK_INT);
            PackageInfo legacy = legacyFile.read();
            // The fallback PackageInfo must describe the same package and version code as the
            // first one; otherwise its certificates could belong to a different package, so a
            // mismatch fails instead of comparing.
            if (legacy == null || instance == null || !Objects.equals(instance.packageName, legacy.packageName)
                    || legacy.versionCode != instance.versionCode) {
                throw new IOException("Android no pudo comprobar el certificado de " + label
                        + " (Android " + Build.VERSION.RELEASE + ")");
            }
            try { return signers(legacy); } catch (IOException legacyFailure) {
                throw new IOException("Android no pudo leer el certificado de " + label
                        + " (Android " + Build.VERSION.RELEASE
                        + "). Instala la APK corregida sin borrar datos.", legacyFailure);
            }
        }
    }

    static void validate(Context context, File apk, int expectedVersion) throws Exception {
        // A name without the .apk suffix is treated as an incomplete download.
        if (!apk.getName().endsWith(".apk")) throw new IOException("La descarga debe completarse antes de comprobar la APK");
        PackageManager manager = context.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), certificateFlags());
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), certificateFlags());
        // If the combined flags return no archive info, the archive is parsed again with
        // GET_SIGNATURES alone.
        if (downloaded == null) downloaded = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        long installedCode = Build.VERSION.SDK_INT >= 28 ? installed.getLongVersionCode() : installed.versionCode;
        // Example: installed 21 and expected 22 pass with a downloaded code of 22; a downloaded 21
        // fails the expected-version test, and 22 over an installed 22 fails the greater-than
        // test.
        long downloadedCode = downloaded == null ? 0 : Build.VERSION.SDK_INT >= 28
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)
                || downloadedCode != expectedVersion || downloadedCode <= installedCode) {
            throw new IOException("La APK no es una actualización válida de Soltelix");
        }
        // Both sides read certificates with their own fallback lookup, and the two sets must be
        // equal, so an APK with an extra or a missing signer is rejected.
        if (!certificates(installed, () -> manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES),
                "Soltelix instalada").equals(certificates(downloaded,
                () -> manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES),
                "la actualización descargada"))) {
            throw new IOException("La firma de la APK no coincide con Soltelix");
        }
        // Missing applicationInfo counts as incompatible, like a minSdkVersion above the device's
        // SDK level.
        if (downloaded.applicationInfo == null || downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("La actualización no es compatible con este Android");
        }
        // Any lib/...so entry marks the APK as needing native code, and at least one such entry
        // must lie under lib/<abi>/ for one of the device's supported ABIs. lib/arm64-v8a/x.so
        // passes on an arm64-v8a device, only lib/x86_64/ entries fail there, and an APK with no
        // .so passes.
        boolean needsNativeLibrary = false;
        boolean hasSupportedAbi = false;
        try (ZipFile archive = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    needsNativeLibrary = true;
                    for (String abi : Build.SUPPORTED_ABIS) {
                        if (name.startsWith("lib/" + abi + "/")) hasSupportedAbi = true;
                    }
                }
            }
        }
        if (needsNativeLibrary && !hasSupportedAbi) throw new IOException("La APK no contiene la arquitectura de este dispositivo");
    }

    static Intent intent(Context context, File apk) throws Exception {
        String name = apk.getName();
        // Checks the hash-shaped name and the canonical parent directory, so the URI built below
        // names only a file that ApkProvider's own checks will accept.
        if (!name.matches("[a-f0-9]{64}\\.apk") || !apk.getCanonicalFile().getParentFile().equals(
                new File(context.getFilesDir(), "patcher/apks").getCanonicalFile())) {
            throw new IOException("Ruta de actualización inválida");
        }
        Uri content = Uri.parse("content://" + context.getPackageName() + ".updates/apk/" + name);
        // The read grant lets the installer open the URI, and EXTRA_RETURN_RESULT asks it to
        // report the outcome when the Intent is started for a result.
        return new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(content).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
    }
}
