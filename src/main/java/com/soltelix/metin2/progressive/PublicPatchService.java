/*
 * Authenticates and installs a downloadable resource catalogue on one background worker, then
 * serves download, optional-group and screen-gate requests from bound clients against the
 * installed coordinator. Progress is reported through an immutable Snapshot and a foreground
 * notification. onStartCommand builds the session off the main thread and posts the finished
 * reader and coordinator back to install them. The plain maps and fields are changed only on the
 * main thread through posted runnables. An epoch counter, bumped by each restart, pause and
 * destroy, lets every late callback find that its run was superseded and drop itself. maybeIdle
 * releases the wake lock, leaves the foreground and, when unbound, stops the service once nothing
 * is pending.
 */
package com.soltelix.metin2.progressive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Foreground owner for a prepared public resource coordinator.
 * Application-specific configuration and session creation are supplied by the application.
 */
public final class PublicPatchService extends Service {
    /**
     * Channel id for the download notification; onCreate creates the channel on API 26 and later,
     * and notification() builds against it there.
     */
    private static final String CHANNEL = "soltelix-public-downloads";
    /**
     * One id is shared by startForeground and publish, so each progress update replaces the
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION = 731;
    /**
     * All bookkeeping is posted to this handler, so the plain maps below are only read and written
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single scheduler thread for the one-second monitor heartbeat and the 30-second bootstrap
     * wake-lock refresh; onCreate sets remove-on-cancel so cancelled periodic tasks leave its
     * queue.
     */
    private final ScheduledThreadPoolExecutor lifecycle = new ScheduledThreadPoolExecutor(1);
    /**
     * One thread with a queue bounded at 160 runs bootstrap, coordinator request calls, optional
     * publishing and gate building strictly in submission order. Once the queue is full, submit
     * throws RejectedExecutionException, and the request, optional and gate paths report that to
     * their listener.
     */
    private final ThreadPoolExecutor bootstrapWorker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(160));
    /**
     * Request id to coordinator handle; an entry is added only after the worker returns the handle
     * and the request is still current, so cancel and pause can abort it.
     */
    private final Map<String, PublicDownloadCoordinator.RequestHandle> handles = new HashMap<>();
    /**
     * A fresh Object per admitted request. Callbacks compare by identity, so a result for a
     * cancelled id is dropped even if the same id was reused later. The map is capped at 128
     * entries.
     */
    private final Map<String, Object> requestTokens = new HashMap<>();
    /**
     * Filled at admission, before any handle exists, so pauseAndStop can fail every outstanding
     * request with its group name.
     */
    private final Map<String, PendingListener> pendingListeners = new HashMap<>();
    /**
     * Partial wake lock, not reference counted: each timed acquire extends it, and one release
     * frees it however many acquires came before.
     */
    private PowerManager.WakeLock cpu;
    /**
     * Non-null while a bootstrap is queued or running; onStartCommand refuses to start a second
     * one while it is set.
     */
    private Future<?> starting;
    /**
     * activeReader, publicDirectory and coordinator are installed together on the main thread when
     * bootstrap succeeds, and pauseAndStop clears them together.
     */
    private PublicCatalogueReader activeReader;
    private File publicDirectory;
    private volatile PublicDownloadCoordinator coordinator;
    private PublicFrontendSession.Domain frontendDomain;
    /**
     * Volatile because LocalBinder.frontendPhase reads it from the caller's thread.
     */
    private volatile PublicFrontendPreparation frontendPreparation;
    private ScheduledFuture<?> heartbeat;
    private ScheduledFuture<?> bootstrapHeartbeat;
    /**
     * Set only by onDestroy; worker and scheduler threads read it inside cancellation checks.
     */
    private volatile boolean destroyed;
    /**
     * Same text as the snapshot onStartCommand publishes first, so a client binding before the
     * first start sees a consistent phase.
     */
    private volatile Snapshot snapshot = new Snapshot(
            "Verificando el catálogo", "", true, false, false, 0, 0, 0);
    /** Bumped on every restart, pause and destroy; stale callbacks compare against it. */
    private volatile long epoch;
    /**
     * Tracks whether startForeground is in effect, so promote runs once per foreground period and
     * the stop paths only call stopForeground when needed.
     */
    private boolean foreground;
    /**
     * True while the network retry reports it is waiting; wake-lock refreshes are skipped
     * meanwhile so the device can sleep with no connection.
     */
    private boolean waitingForNetwork;
    /**
     * While a client is bound, maybeIdle leaves the foreground but does not call stopSelf.
     */
    private boolean bound;
    /**
     * Identity set, so gates are tracked by instance regardless of equals. Live gates plus pending
     * builds are limited to 16 together, and pause or destroy closes each one.
     */
    private final java.util.Set<PublicScreenGate> screenGates =
            java.util.Collections.newSetFromMap(new IdentityHashMap<PublicScreenGate, Boolean>());
    /**
     * Keyed by a fresh reservation object per build. Whichever side removes the reservation first
     * answers the listener: the build result, or pauseAndStop failing it.
     */
    private final Map<Object, GateFactoryListener> pendingGateFactories = new IdentityHashMap<>();
    private final LocalBinder binder = new LocalBinder();
    /**
     * Concurrent map because the publish cancellation check reads it on the worker thread while
     * the main thread adds and removes jobs; at most 64 jobs are admitted.
     */
    private final ConcurrentHashMap<String, OptionalJob> optionalJobs = new ConcurrentHashMap<>();

    /** Application-owned download configuration. */
    public static final class Configuration {
        public final PublicKey publicKey;
        public final String channel;
        public final String applicationId;
        public final String httpsBase;
        public final int workers;
        public final List<String> requiredGroups;
        public final List<String> prefetchGroups;
        public final boolean downloadCompleteCatalogue;

        /**
         * Rejects any null field and any worker count outside 2 to 8; for example, 1 or 9 throws
         * IllegalArgumentException. Both group lists are copied into unmodifiable lists, so later
         * edits to the caller's lists do not change the configuration.
         */
        public Configuration(PublicKey publicKey, String channel, String applicationId, String httpsBase,
                             List<String> requiredGroups, List<String> prefetchGroups,
                             boolean downloadCompleteCatalogue, int workers) {
            if (publicKey == null || channel == null || applicationId == null
                    || httpsBase == null || requiredGroups == null || prefetchGroups == null
                    || workers < 2 || workers > 8) {
                throw new IllegalArgumentException("Missing explicit public profile configuration");
            }
            this.publicKey = publicKey;
            this.channel = channel;
            this.applicationId = applicationId;
            this.httpsBase = httpsBase;
            this.workers = workers;
            this.requiredGroups = java.util.Collections.unmodifiableList(new ArrayList<>(requiredGroups));
            this.prefetchGroups = java.util.Collections.unmodifiableList(new ArrayList<>(prefetchGroups));
            this.downloadCompleteCatalogue = downloadCompleteCatalogue;
        }
    }

    /**
     * The Application must implement this. Bootstrap checks it with instanceof and fails with
     * IOException otherwise, then requires the returned applicationId to equal the package name.
     */
    public interface ConfigurationProvider {
        Configuration publicPatchConfiguration() throws Exception;
    }

    /**
     * When the Application implements this, its session replaces the whole built-in bootstrap
     * path, including the complete ZIP download and metadata check. The cancellation it receives
     * turns true on destroy, on a newer epoch or on interruption.
     */
    interface SessionProvider {
        Session preparePublicSession(File root, Configuration configuration,
                                     PublicObjectCache.Cancellation cancellation)
                throws Exception;
    }

    /**
     * Pairs the catalogue reader with the coordinator built from it; the constructor refuses to
     * hold one without the other.
     */
    static final class Session {
        final PublicCatalogueReader reader;
        final PublicDownloadCoordinator coordinator;

        Session(PublicCatalogueReader reader, PublicDownloadCoordinator coordinator) {
            if (reader == null || coordinator == null) {
                throw new IllegalArgumentException("Authenticated session required");
            }
            this.reader = reader;
            this.coordinator = coordinator;
        }
    }

    /** Optional application hook for frontend preparation. */
    public interface FrontendProvider {
        /**
         * Called once per bootstrap after the session exists. The domain it returns is needed
         * before optional groups can be published.
         */
        PublicFrontendSession.Domain publicFrontendDomain(File root, PublicCatalogueReader reader)
                throws Exception;

        boolean publicFrontendPrepared();

        default boolean publicFrontendMounted() {
            return false;
        }

        /** When true, the host prepares the frontend itself. */
        default boolean publicFrontendOwned() {
            return publicFrontendPrepared();
        }

        /**
         * Passed as the hand-off callback to PublicFrontendPreparation when the host does not own
         * frontend preparation.
         */
        void offerPreparedFrontend(PublicCatalogueReader reader, PublicFrontendSession frontend,
                                   PublicFrontendRuntime.Receipt receipt) throws Exception;
    }

    /** Immutable user-facing preparation state. */
    public static final class Snapshot {
        public final String phase;
        public final String generation;
        public final long availableBytes;
        public final long totalBytes;
        public final long networkBytes;
        public final boolean preparing;
        public final boolean downloading;
        public final boolean paused;
        public final int verifiedObjects;
        public final int pendingObjects;
        public final int runningObjects;

        /**
         * Short form for phases with no byte counts, so all three byte totals are zero.
         */
        private Snapshot(String phase, String generation, boolean preparing, boolean downloading,
                         boolean paused, int verified, int pending, int running) {
            this(phase, generation, preparing, downloading, paused, verified, pending, running,
                    0L, 0L, 0L);
        }

        private Snapshot(String phase, String generation, boolean preparing, boolean downloading,
                         boolean paused, int verified, int pending, int running,
                         long availableBytes, long totalBytes, long networkBytes) {
            this.availableBytes = availableBytes;
            this.totalBytes = totalBytes;
            this.networkBytes = networkBytes;
            this.phase = phase;
            this.generation = generation;
            this.preparing = preparing;
            this.downloading = downloading;
            this.paused = paused;
            verifiedObjects = verified;
            pendingObjects = pending;
            runningObjects = running;
        }

        public boolean readyForPlay() {
            return false;
        }
    }

    /**
     * Runs once before any start or bind, so the channel and wake lock exist before promote or
     * awake is used.
     */
    @Override public void onCreate() {
        super.onCreate();
        lifecycle.setRemoveOnCancelPolicy(true);
        // Notification channels exist only from API 26; on older releases the builder in
        // notification() takes no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Descarga de recursos",
                            NotificationManager.IMPORTANCE_LOW));
        }
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        if (power != null) {
            cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Soltelix:public-patcher");
            // Without this, every timed acquire would need its own release, and the single release
            // in the idle and pause paths would leave the lock held.
            cpu.setReferenceCounted(false);
        }
    }

    /**
     * Callable from any thread. The mutating calls post to the main thread and return at once, so
     * their outcome arrives only through the listener passed in.
     */
    public final class LocalBinder extends Binder {
        public Snapshot snapshot() { return snapshot; }

        /** True once a coordinator and catalogue are installed. */
        public boolean resourceSessionReady() {
            return !destroyed && coordinator != null && activeReader != null;
        }

        /**
         * The listener is told of failure if no session or frontend domain is installed, the id is
         * null or already in use, or 64 optional jobs are already pending.
         */
        public void prepareOptional(String group, String requestId, OptionalListener listener) {
            main.post(() -> prepareOptionalGroup(group, requestId, listener));
        }

        public boolean frontendPrepared() {
            return getApplication() instanceof FrontendProvider
                    && ((FrontendProvider) getApplication()).publicFrontendPrepared();
        }

        /** Name of the frontend preparation state, or WAITING when none is running. */
        public String frontendPhase() {
            PublicFrontendPreparation value = frontendPreparation;
            return value == null ? "WAITING" : value.state().name();
        }

        /**
         * Goes through pauseAndStop, which also stops the service, so work resumes only after
         * another start command.
         */
        public void pause() {
            main.post(PublicPatchService.this::pauseAndStop);
        }

        /** Builds the gate in the background and reports it on the main thread. */
        public void createScreenGate(PublicScreenGate.RenderPreparation preparation,
                                     Executor renderExecutor,
                                     Executor proofExecutor,
                                     GateFactoryListener listener) {
            main.post(() -> makeScreenGate(
                    preparation, renderExecutor, proofExecutor, listener));
        }

        /**
         * The gate is taken out of the set before it is closed, so a later pause does not close it
         * again.
         */
        public void releaseScreenGate(PublicScreenGate gate) {
            main.post(() -> {
                if (gate != null) {
                    screenGates.remove(gate);
                    gate.close();
                }
            });
        }

        /**
         * Before bootstrap has installed a coordinator, the listener receives onFailure with an
         * "preparation pending" IOException instead of being queued.
         */
        public void request(String group, PublicDownloadQueue.Priority priority, String id,
                            PublicDownloadCoordinator.Listener listener) {
            main.post(() -> submit(group, priority, id, listener));
        }
        /**
         * Every map entry for the id is removed, so any late coordinator callback fails its token
         * check and is dropped. The listener of a cancelled request receives no callback at all.
         */
        public void cancel(String id) {
            main.post(() -> {
                optionalJobs.remove(id);
                requestTokens.remove(id);
                pendingListeners.remove(id);
                PublicDownloadCoordinator.RequestHandle handle = handles.remove(id);
                if (handle != null) {
                    handle.cancel();
                }
            });
        }
    }

    /**
     * Marking the service bound stops maybeIdle from calling stopSelf while a client holds the
     * binder.
     */
    @Override public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override public void onRebind(Intent intent) {
        bound = true;
    }

    /**
     * Returning true makes the platform call onRebind on later binds. With no client left,
     * maybeIdle may stop the service now.
     */
    @Override public boolean onUnbind(Intent intent) {
        bound = false;
        maybeIdle();
        return true;
    }

    /**
     * Shows an indeterminate, non-dismissable progress notification while preparing or
     * downloading; otherwise the text tells the user the download can resume.
     */
    private Notification notification(Snapshot current) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Soltelix - " + current.phase)
                .setContentText(current.downloading
                        ? "Archivos comprobados: " + current.verifiedObjects
                        : "Puedes reanudar sin perder lo descargado")
                .setOnlyAlertOnce(true)
                .setOngoing(current.preparing || current.downloading);
        if (current.preparing || current.downloading) {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    /**
     * From API 29, startForeground must name a service type; data sync is declared here.
     */
    private void promote() {
        if (foreground) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification(snapshot),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION, notification(snapshot));
        }
        foreground = true;
    }

    /**
     * The two-minute timeout lets the lock lapse on its own if no refresh comes. The monitor
     * refreshes it every second while work remains, and the bootstrap heartbeat every 30 seconds.
     */
    private void awake() {
        if (cpu != null) {
            cpu.acquire(2 * 60 * 1000L);
        }
    }

    /**
     * The snapshot field is stored before notifying, so binder clients see the new state even when
     * posting the notification throws SecurityException.
     */
    private void publish(Snapshot value) {
        snapshot = value;
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(value));
        } catch (SecurityException e) {
            Log.w("SoltelixPublicPatcher", "Notification unavailable", e);
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the platform does not restart the service after it
     * is killed; clients must send a new start.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (destroyed) {
            return START_NOT_STICKY;
        }
        // If going foreground or taking the wake lock throws, the run is paused and stopped rather
        // than left half started.
        try {
            promote();
            if (!waitingForNetwork) {
                awake();
            }
        } catch (RuntimeException e) {
            Log.w("SoltelixPublicPatcher", "Foreground start deferred", e);
            pauseAndStop();
            return START_NOT_STICKY;
        }
        // pauseAndStop clears starting and coordinator, so execution falls through and starts a
        // new bootstrap; the service is kept for it. Foreground and the wake lock are taken again
        // because the pause dropped both.
        if (frontendPreparation != null
                && frontendPreparation.state() == PublicFrontendPreparation.State.FAILED) {
            pauseAndStop("Descarga pausada", false);
            promote();
            awake();
        }
        // A run in progress or an installed coordinator makes a repeat start only check for idle.
        // After the FAILED branch above, both are null, so a new bootstrap follows.
        if (starting != null || coordinator != null) {
            maybeIdle();
            return START_NOT_STICKY;
        }

        // Each bootstrap gets a new epoch value; every callback it schedules compares its captured
        // token with epoch and drops itself once another start, pause or destroy has bumped it.
        final long token = ++epoch;
        waitingForNetwork = false;
        publish(new Snapshot("Verificando el catálogo", "", true,
                false, false, 0, 0, 0));
        // While bootstrap is preparing and not waiting for the network, this re-arms the
        // two-minute wake lock every 30 seconds, before the timeout can lapse.
        bootstrapHeartbeat = lifecycle.scheduleWithFixedDelay(() -> main.post(() -> {
            if (!destroyed && token == epoch && snapshot.preparing && !waitingForNetwork) {
                try {
                    awake();
                } catch (RuntimeException e) {
                    Log.w("SoltelixPublicPatcher", "Bootstrap wake lock unavailable", e);
                }
            }
        }), 30L, 30L, TimeUnit.SECONDS);
        // The whole bootstrap runs on the single worker; its results reach fields only through the
        // main-thread post near the end.
        starting = bootstrapWorker.submit(() -> {
            // Becomes true on destroy, on a newer epoch, or when pauseAndStop cancels the future
            // with interruption; every long step below receives it.
            final PublicObjectCache.Cancellation cancellation = () ->
                    destroyed || token != epoch || Thread.currentThread().isInterrupted();
            // Declared outside the try so the catch can close whatever was built before a failure.
            // The local frontendPreparation shadows the field until it is installed.
            PublicDownloadCoordinator prepared = null;
            PublicFrontendPreparation frontendPreparation = null;
            boolean readingSignedCatalogue = false;
            // Network waits are reported through showNetworkWait with this run's token; the retry
            // helper is closed when the block ends, on success or failure.
            try (PublicNetworkRetry retry = new PublicNetworkRetry(this, cancellation,
                    waiting -> main.post(() -> showNetworkWait(token, waiting)))) {
                PublicCatalogueReader candidate = null;
                PublicFrontendSession.Domain frontendDomain = null;
                Map<String, Long> bundleGenerations = null;
                if (!(getApplication() instanceof ConfigurationProvider)) {
                    throw new IOException("Public Application configuration not installed");
                }
                Configuration configuration = ((ConfigurationProvider) getApplication())
                        .publicPatchConfiguration();
                // A configuration for another application id is refused before anything is read
                // from disk.
                PublicContentIO.require(configuration != null
                        && getPackageName().equals(configuration.applicationId),
                        "Public application identity mismatch");
                // Canonical form, so the object and view directories derived from it elsewhere
                // resolve from the same real path.
                File publicRoot = new File(getFilesDir(), "public-progressive-v1")
                        .getCanonicalFile();
                Session session;
                // A SessionProvider replaces everything down to the Session constructor; the
                // identity and cancellation checks after it apply to both paths.
                if (getApplication() instanceof SessionProvider) {
                    session = ((SessionProvider) getApplication())
                            .preparePublicSession(publicRoot, configuration, cancellation);
                } else {
                    PublicBootstrap bootstrap = new PublicBootstrap(publicRoot,
                            configuration.publicKey, configuration.channel,
                            configuration.applicationId, configuration.httpsBase,
                            8 * 1024 * 1024);
                    long selectorStart = SystemClock.elapsedRealtime();
                    PublicGenerationStore.Recovery recovery =
                            retry.run(() -> bootstrap.refresh(cancellation));
                    PublicContentIO.startupTiming("signed_selector", selectorStart);
                    // The built-in path cannot continue without a signed metadata candidate from
                    // the refresh.
                    PublicContentIO.require(recovery.metadataCandidate != null,
                            "No authenticated metadata candidate");
                    candidate = recovery.metadataCandidate;
                    PublicHttpsTransport transport =
                            new PublicHttpsTransport(configuration.httpsBase);
                    PublicObjectCache cache = new PublicObjectCache(
                            new File(publicRoot, "objects").getCanonicalFile(),
                            getApplication() instanceof FrontendProvider);
                    PublicCatalogueReader metadataOnly = candidate;
                    // The built-in path accepts only releases with a complete ZIP catalogue;
                    // because the reader is unchanged, the later "catalogue:complete" request can
                    // never come from this path.
                    PublicContentIO.require(metadataOnly.bundleManifestSha256 != null,
                            "The signed public release must include the complete ZIP catalogue");
                    FrontendProvider hostFrontend = getApplication() instanceof FrontendProvider
                            ? (FrontendProvider) getApplication() : null;
                    // When the host owns frontend preparation, the complete download and metadata
                    // verification are skipped here and left to the host.
                    boolean deferFrontend = hostFrontend != null && hostFrontend.publicFrontendOwned();
                    if (!deferFrontend) {
                        readingSignedCatalogue = true;
                        // downloading is true while total exceeds available. For example, 40 of
                        // 100 bytes reports downloading, and 100 of 100 does not. Updates from a
                        // superseded run are dropped.
                        PublicCompleteDownload.Progress completeProgress = (phase,
                                verified, activeTransfers, available, total, bytesFromNetwork) ->
                                main.post(() -> {
                                    if (!destroyed && token == epoch) {
                                        publish(new Snapshot(phase, metadataOnly.generation, true,
                                                total > available, false, verified,
                                                activeTransfers, 0, available, total,
                                                bytesFromNetwork));
                                    }
                                });
                        // The returned generations are later passed to
                        // PublicFrontendPreparation.startComplete instead of its plain start.
                        bundleGenerations = PublicCompleteDownload.install(
                                candidate, publicRoot, cache, transport, retry,
                                cancellation, completeProgress);
                        PublicCatalogueReader verifiedBundle = candidate;
                        // Keeps the verified count from the last progress update while the phase
                        // switches to the metadata check.
                        main.post(() -> {
                            if (!destroyed && token == epoch) {
                                publish(new Snapshot("Verificando el catálogo completo",
                                        verifiedBundle.generation, true, false, false,
                                        snapshot.verifiedObjects, 0, 0));
                            }
                        });
                        long metadataStart = SystemClock.elapsedRealtime();
                        // Metadata verification goes through the network retry as well, so a
                        // dropped connection waits instead of failing the run.
                        retry.run(() -> {
                            verifiedBundle.verifyMetadata(cancellation);
                            return null;
                        });
                        PublicContentIO.startupTiming("metadata", metadataStart);
                    }
                    // Always throws, so this coordinator can serve only objects already in the
                    // cache; any miss fails with IOException instead of a network fetch.
                    PublicObjectCache.Transport objectTransport = (expectedDigest, expectedSize) -> {
                        throw new IOException("Verified ZIP cache object unavailable");
                    };
                    session = new Session(candidate,
                            new PublicDownloadCoordinator(candidate, cache, objectTransport,
                                    configuration.workers));
                }
                // Guards against a SessionProvider that returns null instead of throwing.
                PublicContentIO.require(session != null, "Authenticated public session unavailable");
                prepared = session.coordinator;
                candidate = session.reader;
                if (getApplication() instanceof FrontendProvider) {
                    frontendDomain = ((FrontendProvider) getApplication())
                            .publicFrontendDomain(publicRoot, candidate);
                }
                PublicCatalogueReader verifiedCandidate = candidate;
                final PublicFrontendSession.Domain verifiedDomain = frontendDomain;
                // Checked after either path, so a provider session for another channel or
                // application is refused too.
                PublicContentIO.require(configuration.channel.equals(verifiedCandidate.channel)
                        && configuration.applicationId.equals(verifiedCandidate.applicationId),
                        "Authenticated session identity mismatch");
                // Last cancellation check before requests are queued; the install post below
                // checks again on the main thread.
                if (cancellation.cancelled()) {
                    throw new InterruptedIOException("Public service superseded");
                }
                final FrontendProvider finalFrontendHost =
                        getApplication() instanceof FrontendProvider
                                ? (FrontendProvider) getApplication() : null;
                // Used only for the initial requests: results are ignored and failures only
                // logged, since no client is waiting on them.
                PublicDownloadCoordinator.Listener service = new PublicDownloadCoordinator.Listener() {
                    @Override public void onResult(PublicDownloadCoordinator.Result result) {
                    }
                    @Override public void onFailure(String id, String group, Throwable error) {
                        android.util.Log.w("SoltelixPublicPatcher",
                                "Resource group paused: " + group, error);
                    }
                };
                // Request ids share one counter across the required and prefetch groups.
                int index = 0;
                // A host that does not own its frontend gets PublicFrontendPreparation for the
                // required groups. With no host, the groups are requested directly; a host that
                // owns it gets neither. Ids continue across groups, so required [a, b] and
                // prefetch [c] give initial-required-0, initial-required-1 and initial-prefetch-2.
                if (finalFrontendHost != null && !finalFrontendHost.publicFrontendOwned()) {
                    frontendPreparation = new PublicFrontendPreparation(
                            verifiedCandidate, prepared, verifiedDomain, publicRoot,
                            configuration.requiredGroups, finalFrontendHost::offerPreparedFrontend);
                    if (bundleGenerations != null) {
                        frontendPreparation.startComplete(bundleGenerations);
                    } else {
                        frontendPreparation.start();
                    }
                } else if (finalFrontendHost == null) {
                    for (String group : configuration.requiredGroups) {
                        prepared.request(group,
                                PublicDownloadQueue.Priority.REQUIRED,
                                "initial-required-" + index, service);
                        index++;
                    }
                }
                // Prefetch groups are requested in all three frontend cases.
                for (String group : configuration.prefetchGroups) {
                    prepared.request(group,
                            PublicDownloadQueue.Priority.PREFETCH,
                            "initial-prefetch-" + index, service);
                    index++;
                }
                if (configuration.downloadCompleteCatalogue
                        && candidate.bundleManifestSha256 == null
                        && finalFrontendHost == null) {
                    prepared.request("catalogue:complete",
                            PublicDownloadQueue.Priority.BACKGROUND,
                            "initial-complete", service);
                }
                final PublicFrontendPreparation scheduledFrontend = frontendPreparation;
                final PublicDownloadCoordinator installedCoordinator = prepared;
                // Installation happens only on the main thread. If the run was superseded
                // meanwhile, nothing else owns the new coordinator and frontend preparation, so
                // they are closed here.
                main.post(() -> {
                    if (destroyed || token != epoch) {
                        if (scheduledFrontend != null) {
                            scheduledFrontend.close();
                        }
                        installedCoordinator.close();
                        return;
                    }
                    // The install replaces the bootstrap wake-lock refresh with the one-second
                    // monitor heartbeat started below.
                    if (bootstrapHeartbeat != null) {
                        bootstrapHeartbeat.cancel(false);
                    }
                    bootstrapHeartbeat = null;
                    starting = null;
                    activeReader = verifiedCandidate;
                    publicDirectory = publicRoot;
                    coordinator = installedCoordinator;
                    this.frontendDomain = verifiedDomain;
                    this.frontendPreparation = scheduledFrontend;
                    publish(new Snapshot("Preparando el inicio del juego", verifiedCandidate.generation,
                            true, installedCoordinator.hasWork(), false, 0, 0, 0));
                    ensureHeartbeat(installedCoordinator, token);
                });
                return;
            } catch (Exception sessionFailure) {
                if (frontendPreparation != null) {
                    frontendPreparation.close();
                }
                if (prepared != null) {
                    prepared.close();
                }
                Log.e("SoltelixPublicPatcher", "Public preparation paused", sessionFailure);
                // The message depends on whether the complete signed catalogue download had
                // started when the failure happened.
                final String reason = readingSignedCatalogue
                        ? "No se pudo completar la descarga. Revisa la conexión y el espacio libre."
                        : "No se pudo verificar el catálogo publicado";
                // A superseded run fails silently; only the current run pauses the service and
                // shows the reason.
                main.post(() -> {
                    if (!destroyed && token == epoch) {
                        pauseAndStop(reason);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Ignored for a stale token. Waiting releases the wake lock at once, and resuming takes it
     * again. The counts are carried over so only the phase text changes.
     */
    private void showNetworkWait(long token, boolean waiting) {
        if (destroyed || token != epoch) {
            return;
        }
        waitingForNetwork = waiting;
        if (waiting) {
            if (cpu != null && cpu.isHeld()) {
                cpu.release();
            }
        } else {
            try {
                awake();
            } catch (RuntimeException e) {
                Log.w("SoltelixPublicPatcher", "Wake lock unavailable", e);
            }
        }
        Snapshot current = snapshot;
        publish(new Snapshot(waiting ? "Esperando conexión" : "Reanudando descarga",
                current.generation, true, current.downloading, false,
                current.verifiedObjects, current.pendingObjects, current.runningObjects,
                current.availableBytes, current.totalBytes, current.networkBytes));
    }

    public interface OptionalListener {
        void onFilesAvailable(PublicGroupPublisher.Receipt receipt);
        void onFailure(Throwable error);
    }

    public interface GateFactoryListener {
        void onAvailable(PublicScreenGate gate);
        void onFailure(Throwable error);
    }

    private static final class OptionalJob {
        final OptionalListener listener;

        OptionalJob(OptionalListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Runs on the main thread. It reuses submit with REQUIRED priority, then publishes the result
     * into the frontend domain on the worker. Exactly one of success, failure or pause reaches the
     * listener, because each path removes the job with remove(key, value).
     */
    private void prepareOptionalGroup(String group, String requestId,
                                      OptionalListener listener) {
        if (listener == null) {
            return;
        }
        PublicCatalogueReader reader = activeReader;
        PublicDownloadCoordinator owner = coordinator;
        PublicFrontendSession.Domain domain = frontendDomain;
        long token = epoch;
        // The frontend domain exists only when the Application implements FrontendProvider, so
        // without one every optional request fails here.
        if (destroyed || reader == null || owner == null || domain == null
                || requestId == null || optionalJobs.size() >= 64) {
            listener.onFailure(new IOException("Optional resource session unavailable"));
            return;
        }
        OptionalJob job = new OptionalJob(listener);
        // putIfAbsent admits the id at most once; a duplicate id is refused without touching the
        // job already running under it.
        if (optionalJobs.putIfAbsent(requestId, job) != null) {
            listener.onFailure(new IOException("Optional request ID duplicate"));
            return;
        }
        submit(group, PublicDownloadQueue.Priority.REQUIRED, requestId,
                new PublicDownloadCoordinator.Listener() {
                    @Override public void onResult(PublicDownloadCoordinator.Result result) {
                        try {
                            // onResult already runs on the main thread through submit's wrapper;
                            // publishing is moved to the worker so the main thread is not blocked
                            // by it.
                            bootstrapWorker.submit(() -> {
                                try {
                                    PublicContentIO.require(
                                            group.equals(result.group),
                                            "Optional group response mismatch");
                                    // Publishing aborts once the epoch or coordinator changes, or
                                    // the job was removed by cancel or pause.
                                    PublicGroupPublisher.Receipt receipt =
                                            PublicGroupPublisher.publish(reader, domain, result,
                                                    () -> destroyed || epoch != token
                                                            || coordinator != owner
                                                            || optionalJobs.get(requestId) != job);
                                    // The receipt is delivered only if the job is still current; a
                                    // job cancelled during publishing is dropped silently.
                                    main.post(() -> {
                                        if (!destroyed && epoch == token
                                                && coordinator == owner
                                                && optionalJobs.remove(requestId, job)) {
                                            listener.onFilesAvailable(receipt);
                                        }
                                    });
                                } catch (Exception error) {
                                    optionalFailed(requestId, job, token, error);
                                }
                            });
                        } catch (RejectedExecutionException error) {
                            optionalFailed(requestId, job, token, error);
                        }
                    }

                    @Override public void onFailure(String id, String failedGroup,
                                                    Throwable error) {
                        optionalFailed(requestId, job, token, error);
                    }
                });
    }

    /**
     * Posts to the main thread and fails the job only if it is still mapped to this exact job
     * object, so a newer job under a reused id is not failed.
     */
    private void optionalFailed(String requestId, OptionalJob job, long token,
                                Throwable error) {
        main.post(() -> {
            if (!destroyed && epoch == token && optionalJobs.remove(requestId, job)) {
                job.listener.onFailure(error);
            }
        });
    }

    /**
     * The jobs are copied and the map cleared before any listener runs, so a new optional request
     * from inside a listener is not cancelled by this loop, and a throwing listener does not stop
     * the rest.
     */
    private void cancelOptionalJobs() {
        List<OptionalJob> jobs = new ArrayList<>(optionalJobs.values());
        optionalJobs.clear();
        for (OptionalJob job : jobs) {
            try {
                job.listener.onFailure(new IOException(
                        "Optional download paused; restart preparation to retry"));
            } catch (RuntimeException e) {
                android.util.Log.w("SoltelixPublicPatcher", "Optional observer failed", e);
            }
        }
    }

    /**
     * Runs on the main thread. It captures the current session, reserves a slot, builds the gate
     * on the worker, and then either hands it over or closes it on the main thread.
     */
    private void makeScreenGate(PublicScreenGate.RenderPreparation preparation,
                                Executor renderExecutor,
                                Executor proofExecutor,
                                GateFactoryListener listener) {
        if (listener == null) {
            return;
        }
        PublicDownloadCoordinator currentCoordinator = coordinator;
        PublicCatalogueReader currentReader = activeReader;
        File root = publicDirectory;
        long token = epoch;
        // Pending builds count toward the limit: with 12 live gates and 4 builds queued, a 17th
        // request fails at once.
        if (destroyed || currentCoordinator == null || currentReader == null || root == null
                || screenGates.size() + pendingGateFactories.size() >= 16) {
            listener.onFailure(new IOException("Public screen session unavailable"));
            return;
        }
        // The reservation is taken before the worker runs, so a pause in between can find it and
        // fail this listener.
        Object reservation = new Object();
        pendingGateFactories.put(reservation, listener);
        try {
            bootstrapWorker.submit(() -> {
                try {
                    PublicAssetView assets = new PublicAssetView(
                            new File(root, "views").getCanonicalFile(), currentReader,
                            new File(root, "objects").getCanonicalFile());
                    PublicScreenGate gate = new PublicScreenGate(currentReader, currentCoordinator,
                            assets, preparation, renderExecutor, proofExecutor, frontendDomain);
                    // The gate is closed instead of delivered if the reservation was already taken
                    // by a pause, the session changed, or 16 live gates already exist.
                    main.post(() -> {
                        if (pendingGateFactories.remove(reservation) == null || destroyed
                                || token != epoch || coordinator != currentCoordinator
                                || screenGates.size() >= 16) {
                            gate.close();
                        } else {
                            screenGates.add(gate);
                            listener.onAvailable(gate);
                        }
                    });
                } catch (Exception error) {
                    main.post(() -> {
                        if (pendingGateFactories.remove(reservation) != null && !destroyed
                                && token == epoch && coordinator == currentCoordinator) {
                            listener.onFailure(error);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException error) {
            // A full worker queue fails the build synchronously on the main thread.
            pendingGateFactories.remove(reservation);
            listener.onFailure(error);
        }
    }

    /**
     * Runs on the main thread. It admits the request, records its token and listener, then calls
     * the coordinator on the worker. Each coordinator callback is re-posted to the main thread and
     * delivered only while the epoch, coordinator and token still match.
     */
    private void submit(String group, PublicDownloadQueue.Priority priority, String requestId,
                        PublicDownloadCoordinator.Listener listener) {
        if (listener == null) {
            return;
        }
        PublicDownloadCoordinator activeCoordinator = coordinator;
        long generation = epoch;
        if (destroyed || activeCoordinator == null) {
            listener.onFailure(requestId, group,
                    new IOException("Authenticated resource preparation pending"));
            return;
        }
        Object requestToken = new Object();
        try {
            // requestId must be non-null and unused, and fewer than 128 requests may be in flight;
            // otherwise the catch below fails the listener at once.
            PublicContentIO.require(requestId != null && !requestTokens.containsKey(requestId)
                    && requestTokens.size() < 128,
                    "Request ID duplicate or admission budget exceeded");
            // The service goes foreground and takes the wake lock before work is queued, so the
            // download can continue with no client in front.
            promote();
            awake();
            // The token is stored before the worker runs, so a cancel posted in between removes it
            // and every later callback for this request is dropped.
            requestTokens.put(requestId, requestToken);
            pendingListeners.put(requestId, new PendingListener(group, listener));
            ensureHeartbeat(activeCoordinator, generation);
            bootstrapWorker.submit(() -> {
                try {
                    PublicDownloadCoordinator.RequestHandle handle =
                            activeCoordinator.request(group, priority, requestId,
                                    new PublicDownloadCoordinator.Listener() {
                        // A result can arrive before the handle post below. It then removes the
                        // token, so that post sees a mismatch and cancels the finished handle
                        // instead of storing it.
                        @Override public void onResult(PublicDownloadCoordinator.Result result) {
                            main.post(() -> {
                                if (!destroyed && generation == epoch
                                        && coordinator == activeCoordinator
                                        && requestTokens.get(requestId) == requestToken) {
                                    requestTokens.remove(requestId);
                                    handles.remove(requestId);
                                    pendingListeners.remove(requestId);
                                    try {
                                        listener.onResult(result);
                                    } finally {
                                        maybeIdle();
                                    }
                                }
                            });
                        }

                        @Override public void onFailure(String id, String g, Throwable error) {
                            main.post(() -> {
                                if (!destroyed && generation == epoch
                                        && coordinator == activeCoordinator
                                        && requestTokens.get(requestId) == requestToken) {
                                    requestTokens.remove(requestId);
                                    handles.remove(requestId);
                                    pendingListeners.remove(requestId);
                                    try {
                                        listener.onFailure(id, g, error);
                                    } finally {
                                        maybeIdle();
                                    }
                                }
                            });
                        }
                    });
                    // The handle is kept only if the request is still current; otherwise it is
                    // cancelled at once, for example after a cancel or pause that happened while
                    // the worker was inside request.
                    main.post(() -> {
                        if (!destroyed && generation == epoch && coordinator == activeCoordinator
                                && requestTokens.get(requestId) == requestToken) {
                            handles.put(requestId, handle);
                        } else {
                            handle.cancel();
                        }
                    });
                } catch (Exception error) {
                    main.post(() -> {
                        if (!destroyed && generation == epoch && coordinator == activeCoordinator
                                && requestTokens.get(requestId) == requestToken) {
                            requestTokens.remove(requestId);
                            handles.remove(requestId);
                            pendingListeners.remove(requestId);
                            try {
                                listener.onFailure(requestId, group, error);
                            } finally {
                                maybeIdle();
                            }
                        }
                    });
                }
            });
        } catch (Exception error) {
            // The token is removed only if this call stored it. For a duplicate id, the map holds
            // the earlier request's token, which must stay.
            if (requestTokens.get(requestId) == requestToken) {
                requestTokens.remove(requestId);
                pendingListeners.remove(requestId);
            }
            listener.onFailure(requestId, group, error);
        }
    }

    /**
     * At most one heartbeat exists. A live one is kept even if scheduled for other arguments;
     * pauseAndStop cancels it, so each installation starts its own.
     */
    private void ensureHeartbeat(PublicDownloadCoordinator current, long generation) {
        if (heartbeat == null || heartbeat.isCancelled() || heartbeat.isDone()) {
            heartbeat = lifecycle.scheduleWithFixedDelay(
                    () -> monitor(current, generation), 0L, 1L, TimeUnit.SECONDS);
        }
    }

    /**
     * Reads the status on the scheduler thread and applies it on the main thread. Both sides check
     * the epoch and coordinator, because a pause can happen between them.
     */
    private void monitor(PublicDownloadCoordinator current, long generation) {
        if (destroyed || generation != epoch || current != coordinator) {
            return;
        }
        PublicDownloadCoordinator.Status status = current.status();
        boolean active = current.hasWork();
        main.post(() -> {
            if (destroyed || generation != epoch || current != coordinator) {
                return;
            }
            // A coordinator that has closed by itself pauses and stops the whole service.
            if (status.closed) {
                pauseAndStop();
                return;
            }
            boolean frontendPreparing = frontendPreparation != null
                    && frontendPreparation.state() == PublicFrontendPreparation.State.PREPARING;
            // Retrying objects count as downloading. For example, pending 0, running 0 and
            // retrying 2 gives "Descargando recursos", and the snapshot shows 2 pending.
            boolean downloading = status.pendingObjects + status.runningObjects
                    + status.retryingObjects > 0;
            String phase;
            if (frontendPreparing) {
                phase = "Preparando los recursos completos";
            } else if (downloading) {
                phase = "Descargando recursos";
            } else if (status.resolvingRequests > 0) {
                phase = "Resolviendo dependencias de recursos";
            } else if (active) {
                phase = "Comprobando recursos";
            } else if (status.failedObjects > 0) {
                phase = "No se pudieron descargar algunos archivos";
            } else {
                phase = "Descargas terminadas";
            }
            // The paused flag here means some objects failed. preparing stays true only while the
            // frontend preparation is still preparing, which lets maybeIdle proceed afterwards.
            publish(new Snapshot(phase, snapshot.generation, frontendPreparing, active,
                    status.failedObjects > 0, status.verifiedObjects,
                    status.pendingObjects + status.retryingObjects, status.runningObjects,
                    status.availableBytes, status.totalBytes, status.networkBytes));
            if (active) {
                try {
                    awake();
                } catch (RuntimeException e) {
                    Log.w("SoltelixPublicPatcher", "Wake lock unavailable", e);
                }
            } else {
                maybeIdle();
            }
        });
    }

    /**
     * Does nothing before a coordinator is installed or after a pause. Otherwise every queue must
     * be empty and the frontend must not be downloading or preparing.
     */
    private void maybeIdle() {
        if (optionalJobs.isEmpty() && (frontendPreparation == null || (frontendPreparation
                .state() != PublicFrontendPreparation.State.DOWNLOADING
                && frontendPreparation.state() != PublicFrontendPreparation.State.PREPARING))
                && !snapshot.preparing && coordinator != null && handles.isEmpty()
                && requestTokens.isEmpty() && pendingGateFactories.isEmpty()
                && !coordinator.hasWork()) {
            if (heartbeat != null) {
                heartbeat.cancel(false);
            }
            heartbeat = null;
            if (cpu != null && cpu.isHeld()) {
                cpu.release();
            }
            if (foreground) {
                // false keeps the final notification visible after leaving the foreground.
                stopForeground(false);
                foreground = false;
            }
            // A bound client keeps the service alive; onUnbind calls this method again when it
            // leaves.
            if (!bound) {
                stopSelf();
            }
        }
    }

    /**
     * Called by the platform when a foreground service runs past its allowed time; the run is
     * paused and the service stopped.
     */
    @Override public void onTimeout(int id, int type) {
        pauseAndStop();
    }

    private void pauseAndStop() {
        pauseAndStop("Descarga pausada");
    }

    private void pauseAndStop(String phase) {
        pauseAndStop(phase, true);
    }

    /** stop false keeps the service for a run that starts at once. */
    private void pauseAndStop(String phase, boolean stop) {
        // The epoch is bumped first, so every callback already in flight is dropped before any
        // state is torn down.
        ++epoch;
        waitingForNetwork = false;
        cancelOptionalJobs();
        if (frontendPreparation != null) {
            frontendPreparation.close();
        }
        frontendPreparation = null;
        // Listeners are copied now but notified only at the end, once all state is cleared, so a
        // listener that calls back into the service sees it paused.
        List<GateFactoryListener> queuedGates =
                new ArrayList<>(pendingGateFactories.values());
        for (PublicScreenGate gate : screenGates) {
            gate.close();
        }
        screenGates.clear();
        pendingGateFactories.clear();
        PublicDownloadCoordinator active = coordinator;
        coordinator = null;
        activeReader = null;
        publicDirectory = null;
        if (active != null) {
            active.close();
        }
        // Interrupting the bootstrap makes its cancellation check return true even if the epoch
        // check has not run yet.
        if (starting != null) {
            starting.cancel(true);
        }
        starting = null;
        if (heartbeat != null) {
            heartbeat.cancel(true);
        }
        heartbeat = null;
        if (bootstrapHeartbeat != null) {
            bootstrapHeartbeat.cancel(true);
        }
        bootstrapHeartbeat = null;
        for (PublicDownloadCoordinator.RequestHandle handle : handles.values()) {
            handle.cancel();
        }
        // The pending listeners are copied before clearing so they can still be told below;
        // handles are cancelled first, so no coordinator work continues for them.
        Map<String, PendingListener> pending = new HashMap<>(pendingListeners);
        handles.clear();
        requestTokens.clear();
        pendingListeners.clear();
        if (cpu != null && cpu.isHeld()) {
            cpu.release();
        }
        publish(new Snapshot(phase, snapshot.generation, false,
                false, true, snapshot.verifiedObjects, 0, 0));
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        // The onStartCommand FAILED branch passes false so the service survives to run the new
        // bootstrap at once.
        if (stop) {
            stopSelf();
        }
        // Each listener is called in its own try, so one throwing observer does not stop the
        // others from being told about the pause.
        for (GateFactoryListener listener : queuedGates) {
            try {
                listener.onFailure(new IOException(
                        "Screen preparation paused; retry to continue"));
            } catch (RuntimeException e) {
                android.util.Log.w("SoltelixPublicPatcher", "Gate factory pause observer failed", e);
            }
        }
        for (java.util.Map.Entry<String, PendingListener> entry : pending.entrySet()) {
            try {
                entry.getValue().listener.onFailure(entry.getKey(), entry.getValue().group,
                        new IOException("Descarga pausada; reintenta para continuar"));
            } catch (RuntimeException e) {
                android.util.Log.w("SoltelixPublicPatcher", "Pause observer failed", e);
            }
        }
    }

    /**
     * Unlike a pause, destroy notifies only optional jobs; pending requests and gate builds are
     * cleared without calling their listeners.
     */
    @Override public void onDestroy() {
        destroyed = true;
        ++epoch;
        cancelOptionalJobs();
        if (frontendPreparation != null) {
            frontendPreparation.close();
        }
        frontendPreparation = null;
        if (heartbeat != null) {
            heartbeat.cancel(true);
        }
        if (bootstrapHeartbeat != null) {
            bootstrapHeartbeat.cancel(true);
        }
        // shutdownNow interrupts the running worker and discards queued tasks, so queued request
        // submissions never reach the coordinator.
        lifecycle.shutdownNow();
        bootstrapWorker.shutdownNow();
        for (PublicScreenGate gate : screenGates) {
            gate.close();
        }
        screenGates.clear();
        pendingGateFactories.clear();
        if (coordinator != null) {
            coordinator.close();
        }
        activeReader = null;
        publicDirectory = null;
        // Handles are cleared without being cancelled here; the coordinator itself was closed just
        // above.
        handles.clear();
        requestTokens.clear();
        pendingListeners.clear();
        if (cpu != null && cpu.isHeld()) {
            cpu.release();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * Keeps the group next to the listener so a pause can report which group each failed request
     * belonged to.
     */
    private static final class PendingListener {
        final String group;
        final PublicDownloadCoordinator.Listener listener;

        PendingListener(String group, PublicDownloadCoordinator.Listener listener) {
            this.group = group;
            this.listener = listener;
        }
    }
}
