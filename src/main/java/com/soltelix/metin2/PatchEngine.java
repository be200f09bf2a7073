/*
 * Brings the app's resource files up to date with a server release and switches to the new set
 * only once it is complete. patch fetches the release descriptor, may divert into an APK update,
 * then loads the resource manifest from a local signed cache or the server. It validates every
 * entry, reuses files already in place and downloads missing content-addressed objects on four
 * workers with resumable ranged requests and retries. It then installs each file into a directory
 * named by the manifest's SHA-256 and writes that directory's path to patcher/active. Progress
 * goes to the Listener through show and showTransfer, which share the lastUi throttle, while
 * cancel sets a flag that those methods turn into an IOException.
 */
package com.soltelix.metin2;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance carries the progress state of one run: the transfer tracker, the phase label and the
 * throttle timestamp. The download workers reach that state through showTransfer, which is
 * synchronized like show, so only one thread at a time updates lastUi and calls the listener.
 */
final class PatchEngine {
    private static final String BASE = BuildConfig.PATCHER_BASE;
    private final Context context;
    private final Listener listener;
    private final String endpoint;
    private final PatchProgress transfer = new PatchProgress();
    /**
     * Label that showTransfer reports. prepareApk switches it before downloading the APK, and
     * every path through prepareApk ends in a throw, so patch never goes on to download resources
     * under the APK label.
     */
    private String transferPhase = "Descargando recursos";
    /**
     * System.nanoTime of the last listener update. show and showTransfer share it, so one 250 ms
     * throttle covers both kinds of update.
     */
    private long lastUi;
    /**
     * Volatile so that the four download workers see a cancel issued from another thread.
     */
    private volatile boolean stopped;

    PatchEngine(Context context, Listener listener) {
        this(context, listener, BASE);
    }

    PatchEngine(Context context, Listener listener, String endpoint) {
        this.context = context;
        this.listener = listener;
        this.endpoint = endpoint;
    }

    private File getFilesDir() {
        return context.getFilesDir();
    }

    /**
     * Sets the flag only. Work stops at the next show or showTransfer call or retry check, so a
     * read that is blocked runs on until data arrives or the 20 s read timeout expires.
     */
    void cancel() { stopped = true; }

    /**
     * The cancellation check comes before the throttle, so every call is a stop point even when no
     * update is sent. With done 3 and total 8 the detail is "37.5% · 3 / 8 recursos" and the
     * permille is 375. A total of 0 gives the checking text, permille 0 and an indeterminate bar.
     */
    private synchronized void show(String phase, long done, long total, boolean force)
            throws IOException {
        if (stopped || Thread.currentThread().isInterrupted()) throw new IOException("Descarga detenida");
        long now = System.nanoTime();
        if (!force && now - lastUi < 250_000_000L) return;
        lastUi = now;
        listener.update(phase,
                total > 0 ? String.format(Locale.US, "%.1f%% · %d / %d recursos", 100.0 * done / total, done, total)
                        : "Comprobando archivos guardados…",
                total > 0 ? (int) (done * 1000.0 / total) : 0, total == 0);
    }

    /**
     * Same stop check and throttle as show, but the text and permille come from a snapshot of the
     * shared transfer tracker taken at the current time.
     */
    private synchronized void showTransfer(boolean force) throws IOException {
        if (stopped || Thread.currentThread().isInterrupted()) throw new IOException("Descarga detenida");
        long now = System.nanoTime();
        if (!force && now - lastUi < 250_000_000L) return;
        lastUi = now;
        PatchProgress.Snapshot snapshot = transfer.snapshot(now);
        listener.update(transferPhase, snapshot.detail(), snapshot.percent(), false);
    }

    /**
     * The two release descriptors get a timestamp query and no-cache so that a stale copy is never
     * read. Redirects are not followed, so a 3xx reaches the callers as an HTTP error. Identity
     * encoding keeps the byte counts and Range offsets in raw file bytes. An offset of 1000 sends
     * "bytes=1000-".
     */
    private HttpURLConnection connect(String path, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path
                + (path.equals("release.json") || path.equals("release-v2.json")
                ? "?t=" + System.currentTimeMillis() : "")).openConnection();
        if (path.equals("release.json") || path.equals("release-v2.json")) {
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
        }
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        return connection;
    }

    /**
     * Reads a whole response body of at most maximum bytes. A 404 becomes a FileNotFoundException
     * so that patch can fall back to another descriptor. Any other status except 200 leaves input
     * null and raises an IOException.
     */
    private byte[] small(String path, int maximum) throws Exception {
        HttpURLConnection connection = connect(path, 0);
        try (InputStream input = connection.getResponseCode() == 404
                ? null
                : connection.getResponseCode() == 200
                ? connection.getInputStream() : null;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (connection.getResponseCode() == 404) throw new FileNotFoundException("Metadatos no disponibles: " + path);
            if (input == null) throw new IOException("Servidor de recursos: HTTP " + connection.getResponseCode());
            byte[] chunk = new byte[8192];
            for (int count; (count = input.read(chunk)) != -1; ) {
                // The limit is checked before each chunk is written, so a body of exactly maximum
                // bytes passes and the first chunk that would go past it fails.
                if (output.size() + count > maximum) throw new IOException("Manifiesto demasiado grande");
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the file in 256 KiB chunks and returns 64 lowercase hex characters, the same form
     * the manifest regex requires.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[262144];
            for (int count; (count = input.read(chunk)) != -1; ) digest.update(chunk, 0, count);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format(Locale.US, "%02x", value & 255));
        return result.toString();
    }

    /**
     * The && order means a missing file or one of the wrong length is rejected without being
     * hashed.
     */
    private static boolean valid(File file, long size, String sha256) throws Exception {
        return file.isFile() && file.length() == size && hash(file).equals(sha256);
    }

    /**
     * Runs one complete update. It returns normally only after the new file set is activated, and
     * it throws ApkUpdate.Required when an APK update has to be installed first.
     */
    void patch() throws Exception {
        show("Buscando actualizaciones", 0, 0, true);
        byte[] releaseBytes;
        try {
            // Only a 404 on the v2 descriptor falls back to release.json. Any other error
            // propagates.
            releaseBytes = small("release-v2.json", 64 * 1024);
        } catch (FileNotFoundException missingSigned) {
            releaseBytes = small("release.json", 64 * 1024);
        }
        ReleaseConfig release = new ReleaseConfig(releaseBytes);
        release.checkRollback(context);
        // A newer APK is installed before any resources are patched.
        if (release.apkVersion > BuildConfig.VERSION_CODE) prepareApk(release);
        // The cached signed manifest is used only when its hash equals release.resourcesHash,
        // which is the same name the server copy is fetched under. A mismatch or an IOException
        // falls through to a download.
        File signedCache = release.resourceFile(context);
        byte[] cachedSigned = null;
        if (signedCache.isFile()) {
            try {
                cachedSigned = SignedMetadata.read(signedCache, 8 * 1024 * 1024);
                if (!SignedMetadata.hash(cachedSigned).equals(release.resourcesHash)) {
                    cachedSigned = null;
                }
            } catch (IOException invalidCache) {
                // An unreadable cache is downloaded again.
                cachedSigned = null;
            }
        }
        byte[] signed = cachedSigned != null ? cachedSigned
                : small("manifests/" + release.resourcesHash + ".json", 8 * 1024 * 1024);
        byte[] manifestBytes = release.resourcePayload(signed);
        SignedMetadata.write(signedCache, signed);
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        // The directory is named by the payload hash, so an unchanged manifest maps to the same
        // directory and a rerun after an interruption finds its finished files again.
        String generation = hashBytes(manifestBytes);
        File target = new File(getFilesDir(), "patcher/releases/" + generation);
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("No se puede crear el directorio de recursos");

        JSONArray files = manifest.getJSONArray("files");
        // Whether symlinks work in target. If they do not, installed files take their own space,
        // and the free-space check adds them in.
        boolean exactLinks = PatchFiles.supportsLinks(target, (oldPath, newPath) -> Os.symlink(oldPath, newPath));
        // names catches duplicate paths. required counts each digest to download once. cached
        // holds paths already valid in target. objectSource maps a digest to the file that is
        // linked or copied from.
        Set<String> names = new HashSet<>();
        Set<String> required = new HashSet<>();
        Set<String> cached = new HashSet<>();
        Map<String, File> objectSource = new HashMap<>();
        File objects = new File(getFilesDir(), "patcher/objects");
        objects.mkdirs();
        long readfileSize = 0;
        long stagedSize = 0;
        long downloadSize = 0;
        long remoteSize = 0;
        for (int index = 0; index < files.length(); index++) {
            show("Comprobando recursos · " + (index + 1) + " / " + files.length(), 0, 0, false);
            JSONObject entry = files.getJSONObject(index);
            String path = entry.getString("path");
            String digest = entry.getString("sha256");
            long size = entry.getLong("size");
            // An entry is rejected when its path has characters outside the set, starts with "/"
            // or ".runtime", ends with "/", has a "." or ".." segment or an empty segment, or
            // repeats an earlier path. It is also rejected when the digest is not 64 lowercase hex
            // or the size is outside 0 to 16 GiB. split with -1 keeps trailing empty segments, and
            // "a/../b" fails on its ".." segment.
            if (!path.matches("[A-Za-z0-9_./ -]+") || path.startsWith("/")
                    || path.startsWith(".runtime") || path.endsWith("/")
                    || Arrays.asList(path.split("/", -1)).contains(".")
                    || Arrays.asList(path.split("/", -1)).contains("..")
                    || path.contains("//")
                    || !names.add(path) || !digest.matches("[a-f0-9]{64}")
                    || size < 0 || size > 16L * 1024 * 1024 * 1024) {
                throw new IOException("Manifiesto inválido");
            }
            // addExact throws ArithmeticException instead of wrapping when the sums overflow.
            remoteSize = Math.addExact(remoteSize, size);
            // Sizes under these prefixes are added to the space needed only when links are not
            // supported.
            if (path.startsWith("pack/") || path.startsWith("python_root/files/")
                    || path.startsWith("terrain/files/") || path.startsWith("map_sectors/files/")
                    || path.equals("python27.zip")) {
                readfileSize = Math.addExact(readfileSize, size);
            }
            File reusable = new File(target, path);
            boolean reusableValid = valid(reusable, size, digest);
            if (!reusableValid) {
                stagedSize = Math.addExact(stagedSize, size);
            }
            // The first valid copy of a digest becomes the source for every later path with the
            // same digest, so that content is not downloaded.
            if (reusableValid) {
                objectSource.put(digest, reusable);
                cached.add(path);
            } else if (!objectSource.containsKey(digest)) {
                File shared = new File(objects, digest);
                if (valid(shared, size, digest)) {
                    objectSource.put(digest, shared);
                } else if (required.add(digest)) {
                    long partial = new File(objects, digest + ".part").length();
                    if (partial > size) partial = 0;
                    downloadSize = Math.addExact(downloadSize, Math.max(0, size - partial));
                }
            }
        }
        // Rejects a path that is also a directory of another path. For example, "a" and "a/b"
        // would need "a" to be both a file and a directory.
        for (String path : names) {
            int slash = path.indexOf('/');
            while (slash >= 0) {
                if (names.contains(path.substring(0, slash))) {
                    throw new IOException("Conflicto de rutas en el manifiesto");
                }
                slash = path.indexOf('/', slash + 1);
            }
        }
        if (files.length() == 0) throw new IOException("Actualización vacía");
        // Adds 128 MiB of headroom to the download. Without links, the staged copies and the
        // readfile sizes are added as well. A 200 MiB download with links working needs 328 MiB.
        // The message uses whole MB from integer division.
        long needed = Math.addExact(downloadSize,
                128L * 1024 * 1024);
        if (!exactLinks) {
            needed = Math.addExact(needed, Math.addExact(stagedSize, readfileSize));
        }
        if (target.getUsableSpace() < needed) {
            throw new IOException("Espacio insuficiente. Se necesitan hasta "
                    + needed / (1024 * 1024) + " MB libres");
        }

        // Keyed by digest in manifest order, so each object is fetched once even when several
        // paths share it.
        Map<String, Long> missing = new LinkedHashMap<>();
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            String digest = entry.getString("sha256");
            if (!objectSource.containsKey(digest)) {
                missing.put(digest, entry.getLong("size"));
            }
        }

        // Registers each object with its full size and the bytes a .part already holds, so
        // progress starts from the resumed amount.
        for (Map.Entry<String, Long> object : missing.entrySet()) {
            File partial = new File(objects, object.getKey() + ".part");
            transfer.plan(object.getKey(), object.getValue(),
                    Math.min(partial.length(), object.getValue()));
        }
        // The CompletionService hands results back in finish order, so the first failure surfaces
        // without waiting on slower downloads.
        ExecutorService downloaders = Executors.newFixedThreadPool(4);
        CompletionService<Object> downloads = new ExecutorCompletionService<>(downloaders);
        List<java.util.concurrent.Future<Object>> futures = new ArrayList<>();
        try {
            for (Map.Entry<String, Long> object : missing.entrySet()) {
                futures.add(downloads.submit(() -> {
                    File partial = new File(objects, object.getKey() + ".part");
                    File verified = new File(objects, object.getKey());
                    Exception failure = null;
                    // Up to six attempts, each resuming from the current .part. The delay after a
                    // failure is 1, 2, 4 and 8 s, then capped at 15 s.
                    for (int attempt = 0; attempt < 6; attempt++) {
                        try {
                            download(partial, object.getKey(), object.getValue());
                            failure = null;
                            break;
                        } catch (Exception exception) {
                            failure = exception;
                            if (stopped || Thread.currentThread().isInterrupted()) {
                                throw new RuntimeException(failure);
                            }
                            // Errors that are not IOExceptions, and a 404, end the retries at
                            // once. A cancel or an interrupt ends them with no wait.
                            if (!(exception instanceof IOException)
                                    || exception instanceof FileNotFoundException) {
                                break;
                            }
                            try {
                                Thread.sleep(Math.min(15000L, 1000L << attempt));
                            } catch (InterruptedException wait) {
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(wait);
                            }
                        }
                    }
                    // Failures are wrapped because the task cannot throw checked exceptions. The
                    // catch below unwraps them.
                    if (failure != null) throw new RuntimeException(failure);
                    // The old object is deleted first so that renameTo can take its name inside
                    // the same directory.
                    if (verified.exists() && !verified.delete()) {
                        throw new RuntimeException("No se puede reemplazar un recurso");
                    }
                    if (!partial.renameTo(verified)) {
                        throw new RuntimeException("No se puede instalar un recurso");
                    }
                    return null;
                }));
            }
            // One take per submitted task. The first ExecutionException leaves the loop, and the
            // finally block stops the rest.
            for (int index = 0; index < futures.size(); index++) downloads.take().get();
        } catch (ExecutionException failure) {
            // Strips RuntimeException wrappers so that the caller sees the original, for example a
            // FileNotFoundException or the "Descarga detenida" IOException. A RuntimeException
            // without a cause, such as the rename errors, is rethrown as it is.
            Throwable cause = failure.getCause();
            while (cause instanceof RuntimeException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof Exception) throw (Exception) cause;
            throw failure;
        } finally {
            // shutdownNow interrupts the workers, and the loop waits in 1 s steps until they have
            // all ended, so no worker still writes a .part after this point. An interrupt that
            // arrives during the wait is restored afterwards.
            downloaders.shutdownNow();
            boolean interrupted = false;
            while (true) {
                try {
                    if (downloaders.awaitTermination(1, TimeUnit.SECONDS)) break;
                } catch (InterruptedException cleanup) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        // Reached only when every task succeeded, so each missing digest now has a verified object
        // file.
        for (Map.Entry<String, Long> object : missing.entrySet()) {
            objectSource.put(object.getKey(), new File(objects, object.getKey()));
        }

        // Files found valid in target are skipped. The others are handed to PatchFiles.install
        // with their source object and destination, together with a symlink callback. The mkdirs
        // result is not checked.
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            String path = entry.getString("path");
            String digest = entry.getString("sha256");
            show("Preparando el juego", index, files.length(), false);
            if (cached.contains(path)) continue;
            File staged = new File(target, path);
            staged.getParentFile().mkdirs();
            PatchFiles.install(objectSource.get(digest), staged,
                    (oldPath, newPath) -> Os.symlink(oldPath, newPath));
        }
        show("Juego preparado", files.length(), files.length(), true);

        // The path is written to a temporary file, synced and then renamed over patcher/active. A
        // reader therefore sees either the old path or the new one, never a partly written file.
        // This happens only after every file is installed.
        File activationTemp = new File(getFilesDir(), "patcher/active.tmp");
        try (FileOutputStream output = new FileOutputStream(activationTemp)) {
            output.write(target.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Os.rename(activationTemp.getAbsolutePath(), new File(getFilesDir(), "patcher/active")
                .getAbsolutePath());
        release.activate(context);
        // Cached APKs are deleted only after a full resource update has been activated.
        cleanupApks();
    }

    /**
     * Deletes only names made of 64 hex characters with .apk or .part. A missing directory makes
     * listFiles return null and ends the method, and a failed delete is logged, not thrown.
     */
    private void cleanupApks() {
        File[] files = new File(getFilesDir(), "patcher/apks").listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().matches("[a-f0-9]{64}\\.(apk|part)") && !file.delete()) {
                Log.w("SoltelixPatcher", "Could not remove obsolete APK cache");
            }
        }
    }

    /**
     * Never returns normally. It either fails or throws ApkUpdate.Required with the verified file,
     * so patch stops before touching resources. The space needed is the bytes still to fetch, plus
     * the full APK size, plus 128 MiB. A 50 MiB APK with 20 MiB already in .part needs 208 MiB.
     */
    private void prepareApk(ReleaseConfig release) throws Exception {
        transferPhase = "Actualizando Soltelix";
        File directory = new File(getFilesDir(), "patcher/apks");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("No se puede guardar la actualización");
        }
        File apk = new File(directory, release.apkHash + ".apk");
        File partial = new File(directory, release.apkHash + ".part");
        listener.update("Comprobando actualización", release.apkName, 0, true);
        if (!valid(apk, release.apkSize, release.apkHash)) {
            long temporaryNeeded = Math.max(0, release.apkSize
                    - Math.min(partial.length(), release.apkSize));
            if (directory.getUsableSpace() < temporaryNeeded + release.apkSize
                    + 128L * 1024 * 1024) {
                throw new IOException("Espacio insuficiente para actualizar Soltelix");
            }
            transfer.plan(release.apkHash, release.apkSize,
                    Math.min(partial.length(), release.apkSize));
            IOException failure = null;
            // Only IOExceptions are retried here, a 404 included, with the same capped backoff as
            // the resource workers. Any other exception, or an InterruptedException during the
            // sleep, leaves the method.
            for (int attempt = 0; attempt < 6; attempt++) {
                try {
                    download(partial, release.apkHash, release.apkSize,
                            "apks/" + release.apkHash + ".apk");
                    failure = null;
                    break;
                } catch (IOException exception) {
                    failure = exception;
                    if (stopped || Thread.currentThread().isInterrupted()) throw failure;
                    Thread.sleep(Math.min(15000L, 1000L << attempt));
                }
            }
            if (failure != null) throw failure;
            // Os.rename replaces any existing file at the APK path.
            Os.rename(partial.getAbsolutePath(), apk.getAbsolutePath());
        }
        ApkUpdate.validate(context, apk, release.apkVersion);
        // After validation, the free-space check is repeated for the APK size plus 128 MiB.
        if (directory.getUsableSpace() < release.apkSize + 128L * 1024 * 1024) {
            throw new IOException("Libera espacio para completar la instalación de Soltelix");
        }
        release.remember(context);
        throw new ApkUpdate.Required(apk, release.apkVersion);
    }

    /**
     * Same lowercase hex form as hash, but over bytes held in memory.
     */
    private static String hashBytes(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest(bytes)) {
            result.append(String.format(Locale.US, "%02x", value & 255));
        }
        return result.toString();
    }

    /**
     * Resource objects are fetched from objects/<hash> on the server.
     */
    private void download(File partial, String expectedHash, long size) throws Exception {
        download(partial, expectedHash, size, "objects/" + expectedHash);
    }

    /**
     * One attempt: resume the .part from its length, then verify size and hash. A caller retries
     * by calling again.
     */
    private void download(File partial, String expectedHash, long size, String remotePath)
            throws Exception {
        // A zero-size object still needs an existing empty file so that validation and the rename
        // work. Its offset equals its size, so no request is made.
        if (size == 0 && !partial.exists() && !partial.createNewFile()) {
            throw new IOException("No se puede preparar un recurso vacío");
        }
        // A .part longer than expected cannot be resumed, so it is discarded and the download
        // starts from zero.
        if (partial.length() > size) partial.delete();
        long offset = partial.length();
        transfer.position(expectedHash, offset);
        if (offset < size) {
            transfer.start(System.nanoTime());
            HttpURLConnection connection = connect(remotePath, offset);
            try {
                int responseCode = connection.getResponseCode();
                // A 200 is the whole body, so the offset becomes 0 and the output is opened
                // without append, which truncates the old .part. A 206 must carry the exact
                // Content-Range. Offset 1000 with size 5000 requires "bytes 1000-4999/5000".
                if (responseCode == 200) {
                    // The server ignored the range; restart from the beginning.
                    transfer.position(expectedHash, 0);
                    offset = 0;
                } else if (responseCode == 404) {
                    // A missing object ends the retries instead of being asked for again.
                    throw new FileNotFoundException("Recurso no disponible: " + remotePath);
                } else if (responseCode != 206 || !Objects.equals(connection.getHeaderField("Content-Range"),
                        "bytes " + offset + "-" + (size - 1) + "/" + size)) {
                    throw new IOException("Descarga rechazada: HTTP " + responseCode);
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial, offset > 0)) {
                    byte[] chunk = new byte[256 * 1024];
                    long received = offset;
                    for (int count; (count = input.read(chunk)) != -1; ) {
                        received += count;
                        // Fails before writing the bytes that would pass the declared size.
                        if (received > size) throw new IOException("Tamaño de recurso inválido");
                        output.write(chunk, 0, count);
                        transfer.received(count, System.nanoTime());
                        transfer.position(expectedHash, received);
                        showTransfer(false);
                    }
                    // Synced so that the hash check and later resumes see the bytes on disk.
                    output.getFD().sync();
                }
            } finally {
                connection.disconnect();
            }
        }
        // A short body leaves the .part in place, so the next attempt resumes from its length.
        if (partial.length() < size) throw new IOException("Descarga interrumpida; vuelve a intentarlo");
        // A hash mismatch deletes the file and resets the progress, so the next attempt starts
        // from zero.
        if (!valid(partial, size, expectedHash)) {
            partial.delete();
            transfer.position(expectedHash, 0);
            throw new IOException("Recurso dañado; vuelve a intentarlo");
        }
        transfer.position(expectedHash, size);
        showTransfer(true);
    }

    /**
     * permille runs from 0 to 1000. indeterminate is true when no total is known yet.
     */
    interface Listener {
        void update(String status, String detail, int permille, boolean indeterminate);
    }
}
