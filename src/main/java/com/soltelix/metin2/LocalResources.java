package com.soltelix.metin2;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.os.SystemClock;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalResources {
    static final String EXPECTED_MANIFEST_SHA256 = BuildConfig.LOCAL_RESOURCE_MANIFEST_SHA256;
    static final int CLIENT_VERSION = 2;
    static final long ESTIMATED_EXTRACTION_BYTES = 536_870_912L;
    private static final int STREAM_BUFFER = 256 * 1024;
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    interface Progress {
        void update(long bytes, long total, int files, int totalFiles);
    }

    static final class Entry {
        final String path;
        final long size;
        final String hash;
        Entry(String path, long size, String hash) {
            this.path = path;
            this.size = size;
            this.hash = hash;
        }
    }

    static final class Inventory {
        final byte[] bytes;
        final Map<String, Entry> files = new LinkedHashMap<>();
        long total;

        Inventory(byte[] bytes) throws Exception {
            this(bytes, EXPECTED_MANIFEST_SHA256);
        }

        Inventory(byte[] bytes, String expectedManifestHash) throws Exception {
            this.bytes = bytes;
            String actual = hash(bytes);
            if (!actual.equals(expectedManifestHash)) {
                throw new IOException("El manifiesto del APK no coincide");
            }
            JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            int schema = manifest.getInt("schema");
            int clientVersion = manifest.getInt("clientVersion");
            if (schema != 1 || clientVersion != CLIENT_VERSION) {
                throw new IOException("Formato de recursos no compatible");
            }
            JSONArray array = manifest.getJSONArray("files");
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                String path = item.getString("path");
                String sha256 = item.getString("sha256");
                long size = item.getLong("size");
                if (!safe(path) || size < 0 || !sha256.matches("[0-9a-f]{64}") || files.containsKey(path)) {
                    throw new IOException("Ruta de recursos inválida");
                }
                files.put(path, new Entry(path, size, sha256));
                total = Math.addExact(total, size);
            }
            if (files.isEmpty()) {
                throw new IOException("Manifiesto vacío");
            }
        }
    }

    static boolean importing() {
        return ACTIVE.get();
    }

    static boolean safe(String path) {
        if (path.isEmpty() || path.startsWith("/") || path.indexOf('\\') >= 0
            || path.indexOf(':') >= 0 || path.indexOf('\u0000') >= 0) {
            return false;
        }
        for (String component : path.split("/", -1)) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                return false;
            }
        }
        return true;
    }

    static String hex(byte[] data) {
        StringBuilder value = new StringBuilder(data.length * 2);
        for (byte item : data) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    static String hash(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static byte[] readSmall(InputStream input, int maximum) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > maximum) {
                    throw new IOException("Manifiesto demasiado grande");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static Inventory inventory(Context context) throws Exception {
        return new Inventory(readSmall(context.getAssets().open("local/resources-manifest.json"),
            16 * 1024 * 1024));
    }

    static File release(Context context) throws IOException {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            throw new IOException("Almacenamiento del juego no disponible");
        }
        return new File(base,
            "soltelix-client/releases/" + EXPECTED_MANIFEST_SHA256);
    }

    static File readyAssets(Context context) throws Exception {
        File release = release(context);
        File marker = new File(release, "ready.marker");
        File manifestFile = new File(release, "resources-manifest.json");
        File assets = new File(release, "assets");
        if (!marker.isFile() || !assets.isDirectory()) {
            throw new IOException("Primero importa el paquete de recursos");
        }
        String ready = new String(readSmall(new FileInputStream(marker), 256),
            StandardCharsets.US_ASCII).trim();
        if (!ready.equals(EXPECTED_MANIFEST_SHA256)
            || !hash(readSmall(new FileInputStream(manifestFile), 16 * 1024 * 1024))
            .equals(EXPECTED_MANIFEST_SHA256)) {
            throw new IOException("Primero importa el paquete de recursos");
        }
        return assets;
    }

    static void importZip(Context context, Uri uri, AtomicBoolean cancelled,
        Progress progress) throws Exception {
        importInventory(context, uri, cancelled, progress, inventory(context), release(context));
    }

    static void importInventory(Context context, Uri uri, AtomicBoolean cancelled,
        Progress progress, Inventory inventory, File release) throws Exception {
        if (!ACTIVE.compareAndSet(false, true)) {
            throw new IOException("Ya hay una importación en curso; espera a que termine");
        }
        try {
            importLocked(context, uri, cancelled, progress, inventory, release);
        } finally {
            ACTIVE.set(false);
        }
    }

    private static boolean matches(File file, Entry entry,
        AtomicBoolean cancelled) throws Exception {
        if (!file.isFile() || file.length() != entry.size) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[STREAM_BUFFER];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (cancelled.get()) {
                    throw new InterruptedIOException("Importación cancelada");
                }
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest()).equals(entry.hash);
    }

    private static void importLocked(Context context, Uri uri, AtomicBoolean cancelled,
        Progress progress, Inventory inventory, File release) throws Exception {
        if (!release.isDirectory() && !release.mkdirs()) {
            throw new IOException("No se puede preparar la carpeta de recursos");
        }
        File marker = new File(release, "ready.marker");
        if (marker.exists()) {
            throw new IOException("Esta versión ya está preparada");
        }
        Set<String> existing = new HashSet<>();
        long remaining = 0;
        for (Entry entry : inventory.files.values()) {
            File target = new File(release, "assets/" + entry.path);
            if (!target.getCanonicalPath().startsWith(
                    release.getCanonicalPath() + File.separator)) {
                throw new IOException("Ruta de recursos fuera de la carpeta de importación");
            }
            File temporary = new File(target.getPath() + ".importing");
            if (temporary.exists() && (!temporary.getCanonicalPath().startsWith(
                    release.getCanonicalPath() + File.separator)
                    || !temporary.isFile() || !temporary.delete())) {
                throw new IOException("No se puede recuperar el archivo temporal");
            }
            if (matches(target, entry, cancelled)) {
                existing.add(entry.path);
            } else {
                remaining = Math.addExact(remaining, entry.size);
            }
        }
        long necessary = Math.addExact(remaining, ESTIMATED_EXTRACTION_BYTES);
        StatFs filesystem = new StatFs(release.getAbsolutePath());
        if (filesystem.getAvailableBytes() < necessary) {
            throw new IOException(String.format(Locale.ROOT,
                "Se necesitan %.2f GB libres para importar; las versiones anteriores se conservan",
                necessary / 1_000_000_000.0));
        }

        Set<String> extracted = new HashSet<>();
        byte[] buffer = new byte[STREAM_BUFFER];
        InputStream rawInput = context.getContentResolver().openInputStream(uri);
        if (rawInput == null) {
            throw new IOException("No se puede abrir el paquete seleccionado");
        }
        boolean manifestSeen = false;
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(rawInput, STREAM_BUFFER))) {
            long bytes = 0;
            long lastProgress = 0;
            ZipEntry item;
            while ((item = zip.getNextEntry()) != null) {
                if (cancelled.get()) {
                    throw new InterruptedIOException(
                        "Importación cancelada; los recursos anteriores se conservan");
                }
                String name = item.getName();
                if (item.isDirectory()) {
                    String directory = name.endsWith("/")
                        ? name.substring(0, name.length() - 1) : name;
                    if (!safe(directory)
                            || (!directory.equals("assets")
                            && !directory.startsWith("assets/"))) {
                        throw new IOException("Directorio no permitido en el paquete");
                    }
                    continue;
                }
                if (name.equals("resources-manifest.json")) {
                    if (manifestSeen) {
                        throw new IOException("Manifiesto repetido");
                    }
                    ByteArrayOutputStream manifest = new ByteArrayOutputStream();
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        if (manifest.size() + read > 16 * 1024 * 1024) {
                            throw new IOException("Manifiesto demasiado grande");
                        }
                        manifest.write(buffer, 0, read);
                    }
                    if (!Arrays.equals(manifest.toByteArray(), inventory.bytes)) {
                        throw new IOException("Este paquete no corresponde a esta versión del APK");
                    }
                    manifestSeen = true;
                    continue;
                }
                if (!name.startsWith("assets/")) {
                    throw new IOException("Archivo inesperado en el paquete");
                }
                String relative = name.substring("assets/".length());
                Entry entry = inventory.files.get(relative);
                if (entry == null || !extracted.add(relative)) {
                    throw new IOException("Archivo inesperado o repetido: " + relative);
                }
                File target = new File(release, name);
                if (!target.getCanonicalPath().startsWith(
                        release.getCanonicalPath() + File.separator)) {
                    throw new IOException("Ruta fuera de los recursos");
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("No se puede crear la carpeta del archivo");
                }
                File temporary = new File(parent, target.getName() + ".importing");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try {
                    long size = 0;
                    // Files already present and verified are only hashed, not rewritten.
                    try (FileOutputStream output = existing.contains(relative)
                            ? null : new FileOutputStream(temporary)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            if (cancelled.get()) {
                                throw new InterruptedIOException("Importación cancelada");
                            }
                            size += read;
                            if (size > entry.size) {
                                throw new IOException("Tamaño incorrecto: " + relative);
                            }
                            digest.update(buffer, 0, read);
                            if (output != null) {
                                output.write(buffer, 0, read);
                            }
                            bytes += read;
                            long now = SystemClock.elapsedRealtime();
                            if (now - lastProgress >= 200) {
                                progress.update(bytes, inventory.total,
                                    extracted.size(), inventory.files.size());
                                lastProgress = now;
                            }
                        }
                        if (output != null) {
                            output.getFD().sync();
                        }
                    }
                    if (size != entry.size || !hex(digest.digest()).equals(entry.hash)) {
                        throw new IOException("Archivo dañado: " + relative);
                    }
                    if (!existing.contains(relative)) {
                        Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
                    }
                } finally {
                    if (temporary.exists()) {
                        temporary.delete();
                    }
                }
            }
        }
        if (cancelled.get() || !manifestSeen || extracted.size() != inventory.files.size()) {
            throw new IOException("Paquete incompleto; vuelve a importar el archivo completo");
        }
        writeAtomic(new File(release, "resources-manifest.json"), inventory.bytes);
        writeAtomic(new File(release, "ready.marker"),
            (hash(inventory.bytes) + "\n").getBytes(StandardCharsets.US_ASCII));
        progress.update(inventory.total, inventory.total,
            extracted.size(), extracted.size());
    }

    static void writeAtomic(File file, byte[] bytes) throws Exception {
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.getFD().sync();
        }
        Os.rename(temporary.getAbsolutePath(), file.getAbsolutePath());
    }
}
