/*
 * Gates the launch of an SDL-based game Activity on a prepared public frontend session. A worker
 * thread offers the session with its catalogue reader and runtime receipt; the owner checks that
 * all three agree, hashes the runtime marker file, builds the SOLTELIX environment map, commits
 * the session and holds its mount and release acknowledgements. On the main thread, beforeActivity
 * consumes the single ticket and exports the map, and librariesLoaded hands it to native code and
 * starts a 250 ms snapshot poll. The poll compares native snapshots to the map, passes each
 * acknowledgement to the session once, and stops after release or a bounded wait after destroy.
 * One lock guards all mutable state.
 */
package com.soltelix.metin2.progressive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Exact public SDLActivity lifecycle bridge.
 * Protected preparation happens before native/SDLActivity starts; this class
 * then verifies and publishes the already ticketed native mount offered by it.
 */
public final class PublicFrontendGameOwner {
    /**
     * Native calls the owner depends on: synchronizeEnvironment receives the expected map once
     * libraries load, and snapshot is called on the poll thread with the request's nonce, root
     * hash and generation and must not return null.
     */
    public interface NativeBridge {
        void synchronizeEnvironment(Activity activity, Map<String, String> expected) throws Exception;
        NativeSnapshot snapshot(String nonce, String rootSha256, String publicGeneration) throws Exception;
    }

    /**
     * Environment variable names under which the expected map is exported; matches() checks
     * snapshot fields against the same keys.
     */
    private static final String ASSET = "SOLTELIX_ASSET_ROOT";
    private static final String RUNTIME = "SOLTELIX_RUNTIME_ROOT";
    private static final String BASE = "SOLTELIX_BASE_RESOURCES_SHA256";
    private static final String AUTH = "SOLTELIX_AUTH_VERSION";
    private static final String POLICY = "SOLTELIX_PUBLIC_ASSET_POLICY";
    private static final String ROOT = "SOLTELIX_PUBLIC_ROOT_SHA256";
    private static final String GENERATION = "SOLTELIX_PUBLIC_GENERATION";
    private static final String NONCE = "SOLTELIX_PUBLIC_NONCE";
    private static final String RECEIPT = "SOLTELIX_PUBLIC_RUNTIME_RECEIPT";
    /**
     * Exported as the auth value only when the reader reports authVersion 0; any other version is
     * exported unchanged.
     */
    private static final long LEGACY_AUTH = 2573L;
    /**
     * Shared by every owner built with the public constructor, so all such owners in one process
     * must reserve an identical environment map.
     */
    private static final ProcessBinding PROCESS = new ProcessBinding();

    /**
     * Native state reported to poll(); null strings are stored as "" so matches() can call equals
     * without null checks.
     */
    public static final class NativeSnapshot {
        public final String status;
        public final String nonce;
        public final String rootSha256;
        public final String generation;
        public final String markerSha256;
        public final String assetRoot;
        public final String runtimeRoot;
        public final String legacyBaseResourcesSha256;
        public final long auth;
        public final String policy;
        public final boolean uiPreview;
        public final boolean mountVerified;
        public final boolean nativeMountBound;
        public final boolean nativeShutdownComplete;

        public NativeSnapshot(String status, String nonce, String rootSha256,
                              String generation, String markerSha256, String assetRoot, String runtimeRoot,
                              String legacyBaseResourcesSha256, long auth, String policy, boolean uiPreview,
                              boolean mountVerified, boolean nativeMountBound, boolean nativeShutdownComplete) {
            this.status = value(status);
            this.nonce = value(nonce);
            this.rootSha256 = value(rootSha256);
            this.generation = value(generation);
            this.markerSha256 = value(markerSha256);
            this.assetRoot = value(assetRoot);
            this.runtimeRoot = value(runtimeRoot);
            this.legacyBaseResourcesSha256 = value(legacyBaseResourcesSha256);
            this.auth = auth;
            this.policy = value(policy);
            this.uiPreview = uiPreview;
            this.mountVerified = mountVerified;
            this.nativeMountBound = nativeMountBound;
            this.nativeShutdownComplete = nativeShutdownComplete;
        }

        private static String value(String text) {
            return text == null ? "" : text;
        }
    }

    private final Context context;
    private final String installedPackage;
    private final ProcessBinding process;
    private final NativeBridge nativeBridge;
    private final ScheduledThreadPoolExecutor polling;

    /**
     * Set once in offerPrepared and never replaced; poll and matches read it without copying
     * because it is unmodifiable.
     */
    private Map<String, String> expected;
    private Activity activity;
    private PublicFrontendSession session;
    private PublicFrontendSession.Request request;
    private Throwable failure;
    /**
     * offered marks a committed ticket and consumed marks that an Activity took it; together they
     * let only one Activity launch per owner.
     */
    private boolean offered;
    private boolean consumed;
    private boolean librariesReady;
    private boolean destroyed;
    private boolean released;
    private Runnable onReleased;
    /**
     * Held from commit until poll passes it to mounted() or recordFailure passes it to failed();
     * mountNotified keeps it from being delivered twice.
     */
    private PublicFrontendSession.Acknowledgement mountAck;
    private boolean mountNotified;
    private PublicFrontendSession.ReleaseAcknowledgement releaseAck;
    private ScheduledFuture<?> pulse;
    /**
     * Reset to 0 on destroy and counted by boundedShutdownWait once per poll.
     */
    private int shutdownPolls;
    private final Object lock = new Object();

    public PublicFrontendGameOwner(Context context, NativeBridge nativeBridge) {
        this(context, nativeBridge, PROCESS);
    }

    /**
     * Takes the process binding as a parameter, so an owner can reserve against its own binding
     * instead of the shared PROCESS one. The poll executor uses one daemon thread, and cancelled
     * pulses are removed from its queue.
     */
    PublicFrontendGameOwner(Context context, NativeBridge nativeBridge, ProcessBinding process) {
        this.context = Objects.requireNonNull(context).getApplicationContext();
        // A null context throws NullPointerException from requireNonNull; a null application
        // context or a missing bridge or binding throws IllegalArgumentException.
        if (this.context == null || nativeBridge == null || process == null) throw new IllegalArgumentException("Missing public owner dependencies");
        this.installedPackage = this.context.getPackageName();
        this.nativeBridge = nativeBridge;
        this.process = process;
        this.polling = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "PublicFrontendSnapshot");
            thread.setDaemon(true);
            return thread;
        });
        this.polling.setRemoveOnCancelPolicy(true);
    }

    private static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }
    private static void worker() throws IOException { require(Looper.myLooper() != Looper.getMainLooper(), "Prepare public ownership on worker"); }
    private static void mainThread() throws IOException { require(Looper.myLooper() == Looper.getMainLooper(), "Activity bootstrap must use main thread"); }
    /**
     * Reads the interrupt flag without clearing it, so later checks and the commit cancel
     * predicate still see the interrupt.
     */
    private static void uncancelled() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Public owner preparation interrupted");
    }

    /**
     * A null bundle passes. Any key starting SDL_ENV.SOLTELIX is rejected so manifest values cannot
     * override the exported environment.
     */
    static void validateManifestMetadata(Bundle metaData) throws IOException {
        if (metaData == null) return;
        for (String key : metaData.keySet()) {
            require(!key.startsWith("SDL_ENV.SOLTELIX"), "Manifest SDL_ENV cannot replace verified public environment");
        }
    }

    /**
     * A null intent passes; otherwise it must carry no data URI, no clip data, no extras, and
     * either no action or ACTION_MAIN.
     */
    private static void intent(Intent value) throws IOException {
        if (value == null) return;
        require(value.getData() == null && value.getClipData() == null, "Public bootstrap does not accept external files or roots");
        require(value.getAction() == null || Intent.ACTION_MAIN.equals(value.getAction()), "Unsupported public bootstrap action");
        Bundle extras = value.getExtras();
        require(extras == null || extras.isEmpty(), "Public bootstrap does not accept Intent authority");
    }

    /**
     * Must run off the main thread. The first ticket check is only an early rejection; the lock is
     * released during the package lookup and marker hashing, so the check is repeated before the
     * owner state is stored.
     */
    void offerPrepared(PublicCatalogueReader reader,
                       PublicFrontendSession offeredSession,
                       PublicFrontendRuntime.Receipt receipt) throws Exception {
        worker();
        uncancelled();
        require(reader != null && offeredSession != null && receipt != null, "Missing prepared owner receipts");
        synchronized (lock) { require(!offered && !consumed && session == null, "Owner already has a ticket"); }
        require(installedPackage.equals(reader.applicationId), "Prepared Reader belongs to another installed application");
        Bundle metaData = context.getPackageManager().getApplicationInfo(
            installedPackage, PackageManager.GET_META_DATA).metaData;
        validateManifestMetadata(metaData);
        require(offeredSession.state() == PublicFrontendSession.State.PREPARED, "Prepared session required");
        PublicFrontendSession.Request pending = offeredSession.request();
        // Root hash and generation must agree across reader, request and receipt, and nonce, base
        // hash and both directories must agree between request and receipt.
        require(reader.rootSha256.equals(pending.rootSha256) && reader.generation.equals(pending.generation)
                && pending.rootSha256.equals(receipt.rootSha256) && pending.generation.equals(receipt.generation)
                && pending.nonce.equals(receipt.nonce)
                && pending.legacyBaseResourcesSha256.equals(receipt.legacyBaseResourcesSha256)
                && pending.assetDirectory.equals(receipt.assetDirectory)
                && pending.runtimeDirectory.equals(receipt.runtimeDirectory),
                "Runtime/session/Reader identity mismatch");
        PublicContentIO.hashName(receipt.markerSha256);
        // The receipt's marker must be exactly public-runtime.tsv inside the request's runtime
        // directory.
        require(receipt.markerFile.getAbsoluteFile().equals(
            new File(pending.runtimeDirectory, "public-runtime.tsv")), "Runtime marker path mismatch");
        marker(receipt);
        uncancelled();
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(ASSET, pending.assetDirectory.getAbsolutePath());
        values.put(RUNTIME, pending.runtimeDirectory.getAbsolutePath());
        values.put(BASE, pending.legacyBaseResourcesSha256);
        // For example, authVersion 0 exports "2573" and authVersion 7 exports "7"; matches() later
        // compares the snapshot's auth against this string.
        values.put(AUTH, Long.toString(reader.authVersion == 0 ? LEGACY_AUTH : reader.authVersion));
        values.put(POLICY, "verified_view_v1");
        values.put(ROOT, pending.rootSha256);
        values.put(GENERATION, pending.generation);
        values.put(NONCE, pending.nonce);
        values.put(RECEIPT, receipt.markerSha256);
        // Reserving before the fields are assigned means a rejected reservation leaves the owner
        // without a session. Once a reservation succeeds, the process keeps that map for its
        // lifetime.
        synchronized (lock) {
            require(!offered && session == null, "Concurrent owner preparation");
            process.reserve(values);
            session = offeredSession;
            request = pending;
            expected = Collections.unmodifiableMap(values);
        }
        try {
            // The mount callback does not mount anything. It stores the acknowledgement so poll
            // can complete it once native code reports a verified, bound mount. The cancel
            // predicate reads the interrupt flag of whichever thread invokes it.
            offeredSession.commit(new PublicFrontendSession.NativeBridge() {
                @Override
                public void mount(PublicFrontendSession.Request commitRequest,
                                  PublicFrontendSession.Acknowledgement acknowledgement) throws Exception {
                    synchronized (lock) {
                        // Checks the request by identity and accepts only one mount dispatch per
                        // owner.
                        require(commitRequest == request && mountAck == null, "Owner mount dispatch mismatch");
                        mountAck = acknowledgement;
                    }
                }

                @Override
                public void unmount(PublicFrontendSession.Request commitRequest,
                                    PublicFrontendSession.ReleaseAcknowledgement acknowledgement) throws Exception {
                    synchronized (lock) {
                        // Stores the release acknowledgement, then starts polling, which
                        // ensurePolling allows after destroy even if the libraries never loaded.
                        require(commitRequest == request, "Owner teardown dispatch mismatch");
                        releaseAck = acknowledgement;
                    }
                    ensurePolling();
                }
            }, () -> Thread.currentThread().isInterrupted());
            synchronized (lock) {
                // Commit must have dispatched mount before returning and left the session
                // COMMITTING; otherwise the launch is never marked as offered.
                require(offeredSession.state() == PublicFrontendSession.State.COMMITTING && mountAck != null,
                    "Deferred mount acknowledgement missing");
                offered = true;
            }
        } catch (Exception exception) {
            // Once recorded, the failure makes hasPreparedLaunch false and beforeActivity throw.
            // The session stays set, so this owner cannot take another offer.
            synchronized (lock) { failure = exception; }
            throw exception;
        }
    }

    /**
     * Opens the marker with lstat, then open with O_NOFOLLOW, then fstat, and compares inode,
     * device, mode and size at each step, so a swap between checking and reading is rejected.
     * O_NONBLOCK keeps the open from blocking if the path was replaced by a FIFO.
     */
    private static void marker(PublicFrontendRuntime.Receipt receipt) throws Exception {
        File marker = receipt.markerFile;
        // An absolute path equal to its canonical form has no symlinked components and no "." or
        // ".." parts.
        require(marker.getAbsoluteFile().equals(marker.getCanonicalFile()), "Canonical runtime marker required");
        StructStat before = Os.lstat(marker.getPath());
        // Requires a regular file owned by this app's uid, no permission bits from the 0x92 mask,
        // and a size from 1 byte to 8 MiB.
        require((before.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFREG
            && before.st_uid == android.os.Process.myUid() && (before.st_mode & 0x92) == 0
            && before.st_size > 0 && before.st_size <= 8L * 1024L * 1024L,
            "Immutable bounded runtime marker required");
        FileDescriptor descriptor = Os.open(marker.getPath(),
            OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_NONBLOCK, 0);
        // A stream built on a descriptor does not close it on Android, so the descriptor is closed
        // on its own, before the stream.
        try (FileInputStream stream = new FileInputStream(descriptor);
            AutoCloseable owner = () -> Os.close(descriptor)) {
            StructStat opened = Os.fstat(descriptor);
            require(opened.st_ino == before.st_ino && opened.st_dev == before.st_dev
                && opened.st_mode == before.st_mode && opened.st_size == before.st_size,
                "Runtime marker replaced before read");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            long copied = 0;
            for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                uncancelled();
                // Each chunk must fit in what remains of the lstat size, so a file that grows
                // fails during the read rather than after it.
                require(read > 0 && read <= before.st_size - copied, "Runtime marker size changed");
                copied += read;
                digest.update(buffer, 0, read);
            }
            StructStat after = Os.fstat(descriptor);
            StructStat current = Os.lstat(marker.getPath());
            // For a 100-byte marker read in one chunk, copied is 100 and must equal st_size. The
            // final path lstat must still name the same inode that was read.
            require(copied == before.st_size
                && PublicContentIO.hex(digest.digest()).equals(receipt.markerSha256)
                && after.st_ino == opened.st_ino && after.st_dev == opened.st_dev
                && after.st_size == opened.st_size && after.st_mode == opened.st_mode
                && after.st_mtime == opened.st_mtime && after.st_ctime == opened.st_ctime
                && current.st_ino == opened.st_ino && current.st_dev == opened.st_dev,
                "Runtime marker bytes or identity changed");
        }
    }

    /**
     * Returns the request only to the Activity that consumed the ticket, after its libraries
     * loaded, before destroy, and only while no failure is recorded.
     */
    PublicFrontendSession.Request trustedRequest(Activity requested) throws IOException {
        synchronized (lock) {
            require(requested == activity && consumed && librariesReady && !destroyed && failure == null,
                "No active public Activity capability");
            return request;
        }
    }

    boolean nativeMounted() {
        synchronized (lock) {
            return session != null && session.state() == PublicFrontendSession.State.MOUNTED
                && failure == null && !destroyed;
        }
    }

    boolean hasBootstrapSelection() {
        synchronized (lock) { return session != null; }
    }

    /**
     * True only between a successful offer and beforeActivity, while the session is still
     * COMMITTING.
     */
    public boolean hasPreparedLaunch() {
        synchronized (lock) {
            return offered && !consumed && failure == null && session != null
                && session.state() == PublicFrontendSession.State.COMMITTING;
        }
    }

    public Throwable failure() {
        synchronized (lock) { return failure; }
    }

    public boolean readyForPlay() {
        // Normal gameplay is never opened by this owner.
        return false;
    }

    /**
     * Main thread only, before native libraries load. The ticket is marked consumed before the
     * environment is written, so a failed setenv cannot be retried on this owner.
     * SOLTELIX_UI_PREVIEW is removed because matches() rejects any snapshot with uiPreview set.
     */
    public void beforeActivity(Activity candidate) throws Exception {
        mainThread();
        require(candidate != null && installedPackage.equals(candidate.getPackageName()),
            "Public Activity application mismatch");
        intent(candidate.getIntent());
        Map<String, String> values;
        synchronized (lock) {
            require(offered && !consumed && failure == null
                    && session.state() == PublicFrontendSession.State.COMMITTING,
                    "No unconsumed protected bootstrap ticket");
            consumed = true;
            activity = candidate;
            values = expected;
        }
        try {
            Os.unsetenv("SOLTELIX_UI_PREVIEW");
            for (Map.Entry<String, String> entry : values.entrySet()) Os.setenv(entry.getKey(), entry.getValue(), true);
        } catch (Exception exception) {
            recordFailure(exception);
            throw exception;
        }
    }

    /**
     * Accepted once, for the same Activity that consumed the ticket and only before destroy.
     * Polling starts only after native code has received the map.
     */
    public void librariesLoaded(Activity candidate) throws Exception {
        mainThread();
        intent(candidate == null ? null : candidate.getIntent());
        Map<String, String> values;
        synchronized (lock) {
            require(candidate != null && candidate == activity
                    && consumed && !destroyed && !librariesReady, "Unexpected public library hook");
            values = expected;
        }
        try {
            nativeBridge.synchronizeEnvironment(candidate, values);
            synchronized (lock) { librariesReady = true; }
            ensurePolling();
        } catch (Exception exception) {
            recordFailure(exception);
            throw exception;
        }
    }

    public void afterActivityDestroyed(Activity destroyedActivity) {
        afterActivityDestroyed(destroyedActivity, null);
    }

    /**
     * Ignores Activities other than the consuming one and calls made after release. The release
     * runnable runs on the poll thread once the session reaches CLOSED.
     */
    void afterActivityDestroyed(Activity destroyedActivity, Runnable release) {
        PublicFrontendSession closing;
        synchronized (lock) {
            if (destroyedActivity == null || destroyedActivity != activity || released) return;
            destroyed = true;
            shutdownPolls = 0;
            closing = session;
            onReleased = release;
        }
        // Closing the session is expected to lead to the unmount dispatch; the poll then waits for
        // native shutdown.
        if (closing != null) closing.close();
        ensurePolling();
    }

    /**
     * Polling starts only once the libraries are loaded or the Activity is destroyed, and never
     * after release or executor shutdown. A finished pulse is replaced, and the first run has no
     * delay.
     */
    private void ensurePolling() {
        synchronized (lock) {
            if (released || session == null || (!librariesReady && !destroyed) || polling.isShutdown()) return;
            if (pulse == null || pulse.isDone()) {
                pulse = polling.scheduleWithFixedDelay(this::poll, 0L, 250L, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Every exported value must match the snapshot; auth is compared as its decimal string, the
     * policy must be verified_view_v1, and UI preview must be off.
     */
    private boolean matches(NativeSnapshot snapshot) {
        return expected.get(ROOT).equals(snapshot.rootSha256)
            && expected.get(GENERATION).equals(snapshot.generation)
            && expected.get(NONCE).equals(snapshot.nonce)
            && expected.get(RECEIPT).equals(snapshot.markerSha256)
            && expected.get(ASSET).equals(snapshot.assetRoot)
            && expected.get(RUNTIME).equals(snapshot.runtimeRoot)
            && expected.get(BASE).equals(snapshot.legacyBaseResourcesSha256)
            && Long.toString(snapshot.auth).equals(expected.get(AUTH))
            && "verified_view_v1".equals(snapshot.policy) && !snapshot.uiPreview;
    }

    /**
     * The request is read under the lock, but the native call and both acknowledgements run
     * outside it.
     */
    private void poll() {
        PublicFrontendSession.Request snapshotRequest;
        synchronized (lock) {
            if (released) return;
            snapshotRequest = request;
        }
        try {
            NativeSnapshot snapshot = nativeBridge.snapshot(
                snapshotRequest.nonce, snapshotRequest.rootSha256, snapshotRequest.generation);
            require(snapshot != null, "Missing native bootstrap snapshot");
            // These three statuses fail the launch at once, and recordFailure rejects the mount or
            // closes the session.
            if ("ERROR".equals(snapshot.status)
                    || "IDENTITY_MISMATCH".equals(snapshot.status)
                    || "STARTUP_ERROR".equals(snapshot.status)) {
                throw new IOException("Native bootstrap rejected: " + snapshot.status);
            }
            // A snapshot counts as still waiting only if it reports no bind, no verification and
            // no shutdown.
            if ("WAITING_NATIVE_BIND".equals(snapshot.status)
                    && !snapshot.nativeMountBound && !snapshot.mountVerified
                    && !snapshot.nativeShutdownComplete) {
                // Native side has not bound yet; only count toward the shutdown bound.
                boundedShutdownWait();
                return;
            }
            require(matches(snapshot), "Native bootstrap identity/environment mismatch");
            PublicFrontendSession.Acknowledgement verified = null;
            PublicFrontendSession.ReleaseAcknowledgement released = null;
            synchronized (lock) {
                // The mount is acknowledged at most once, only before destroy, and only while
                // native code reports a verified, bound mount that has not shut down.
                if (!destroyed && !mountNotified && snapshot.mountVerified
                        && snapshot.nativeMountBound && !snapshot.nativeShutdownComplete) {
                    mountNotified = true;
                    verified = mountAck;
                    mountAck = null;
                }
                // The release is acknowledged only after destroy, once native shutdown is complete
                // and unmount has supplied releaseAck.
                if (destroyed && snapshot.nativeShutdownComplete && releaseAck != null) {
                    released = releaseAck;
                    releaseAck = null;
                }
            }
            if (verified != null) verified.mounted(snapshotRequest.nonce,
                snapshotRequest.rootSha256, snapshotRequest.generation);
            if (released != null) released.released(snapshotRequest.nonce,
                snapshotRequest.rootSha256, snapshotRequest.generation);
            if (released != null) {
                Runnable done;
                synchronized (lock) {
                    // The owner counts as released only if the release acknowledgement left the
                    // session CLOSED; otherwise polling continues.
                    this.released = session.state() == PublicFrontendSession.State.CLOSED;
                    done = this.released ? onReleased : null;
                    if (this.released) {
                        onReleased = null;
                        stopPolling();
                    }
                }
                if (done != null) done.run();
            }
        } catch (Throwable exception) {
            recordFailure(exception);
        }
        boundedShutdownWait();
    }

    /**
     * Counts only after destroy and before release. On the 120th such poll, this sets a failure if
     * none was recorded and stops polling without running onReleased.
     */
    private void boundedShutdownWait() {
        synchronized (lock) {
            // 30 seconds at the 250 ms snapshot cadence.
            if (!destroyed || released || ++shutdownPolls < 120) return;
            if (failure == null) failure = new IOException("No exact native shutdown acknowledgement; pins retained");
            stopPolling();
        }
    }

    /**
     * Shutting down makes the executor permanently unusable, which is why ensurePolling checks
     * isShutdown instead of rescheduling.
     */
    private void stopPolling() {
        if (pulse != null) pulse.cancel(false);
        polling.shutdown();
    }

    /**
     * Keeps the first failure. A mount acknowledgement that was never delivered is rejected
     * through failed() instead of closing the session; otherwise the session is closed.
     */
    private void recordFailure(Throwable value) {
        PublicFrontendSession.Acknowledgement reject = null;
        PublicFrontendSession closing;
        synchronized (lock) {
            if (failure == null) failure = value;
            if (!mountNotified && mountAck != null) {
                mountNotified = true;
                reject = mountAck;
                mountAck = null;
            }
            closing = session;
        }
        if (reject != null) reject.failed(value);
        else if (closing != null) closing.close();
    }

    /**
     * Pins the first reserved environment map for the process. Reserving an equal map again
     * passes, and reserving a different map throws, which requires a restart. The stored map is a
     * private copy.
     */
    static final class ProcessBinding {
        private Map<String, String> fixed;

        synchronized void reserve(Map<String, String> values) throws IOException {
            require(fixed == null || fixed.equals(values),
                    "Native process roots/runtime already selected; restart required");
            if (fixed == null) fixed = new LinkedHashMap<>(values);
        }
    }
}
