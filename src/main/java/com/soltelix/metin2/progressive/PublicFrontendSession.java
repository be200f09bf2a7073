/*
 * Coordinates one process's access to three private directory trees: the content-addressed object
 * store, the per-generation views and the runtime roots. It also drives one native mount per
 * session. Domain serializes publications and appends, which are writers, against session leases,
 * which are readers, on a single monitor. The shared Registry counts pinned generations and
 * objects and records the process's fixed root and mount owner. A session is created by
 * Domain.open. It may then run prepareRuntime and is handed to a NativeBridge through commit. It
 * moves PREPARED, COMMITTING, MOUNTED, CLOSING, CLOSED, and its lease, pins and mount ownership
 * are released together exactly once, when it reaches CLOSED.
 */
package com.soltelix.metin2.progressive;

import android.os.Looper;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import static com.soltelix.metin2.progressive.PublicContentIO.hashName;
import static com.soltelix.metin2.progressive.PublicContentIO.relative;
import static com.soltelix.metin2.progressive.PublicContentIO.require;
import static com.soltelix.metin2.progressive.PublicContentIO.syncDirectory;
import static com.soltelix.metin2.progressive.PublicContentIO.verified;

/**
 * Domain-wide adapter synchronization spanning catalogue reads, common-view
 * preparation, session creation/revocation and native binding-manifest pinning.
 */
public final class PublicFrontendSession implements AutoCloseable {
    /**
     * Action run while the caller holds exclusive access, either the Domain writer role in
     * withPublication or the runtime-preparation slot in prepareRuntime; its result is returned
     * unchanged.
     */
    public interface Publication<T> { T run() throws Exception; }

    /** Public publication entry point for adapters, plus internal session opening. */
    public static final class Domain {
        /**
         * Guards readers, writer, writerThread, reusableRuntimeLeased and indexedPaths, and also
         * every session's state fields, since sessions lock domain.monitor.
         */
        private final Object monitor = new Object();
        private final Registry registry;
        /**
         * Number of open session leases; withPublication waits until it is zero, and a
         * reusable-runtime opener also waits for zero.
         */
        private int readers;
        /**
         * At most one reusable-runtime lease may be held at a time, and it blocks every new opener
         * until it is released.
         */
        private boolean writer, reusableRuntimeLeased;
        private Thread writerThread;
        private final File cas, views, runtimes;
        /**
         * Built lazily on first use and then kept for the Domain's lifetime; a catalogue with a
         * different root does not rebuild it but fails the check in pathIndex.
         */
        private PublicPathIndex indexedPaths;
        /**
         * Every Domain built through this constructor shares the static PROCESS registry, so mount
         * ownership and the fixed root are process-wide.
         */
        public Domain(File cas, File views, File runtimes) throws Exception {
            this(cas, views, runtimes, PROCESS);
        }
        Domain(File cas, File views, File runtimes, Registry registry) throws Exception {
            worker();
            this.cas = directory(cas);
            this.views = directory(views);
            this.runtimes = directory(runtimes);
            this.registry = Objects.requireNonNull(registry);
            // Pairwise checks reject equal roots or one nested inside another; for example /d/cas
            // with /d/cas/v fails, while /d/cas with /d/cas2 passes because the separator is
            // appended before the prefix test.
            separate(this.cas, this.views);
            separate(this.cas, this.runtimes);
            separate(this.views, this.runtimes);
        }

        /**
         * Exclusive writer section: it waits for both any other writer and every session lease to
         * drain. Calling it again from the thread that already holds the writer role is rejected
         * instead of deadlocking.
         */
        public <T> T withPublication(Publication<T> publication, PublicObjectCache.Cancellation cancelled) throws Exception {
            worker();
            require(publication != null, "Missing publication action");
            synchronized (monitor) {
                require(writerThread != Thread.currentThread(), "Nested publication adapter unsupported");
                // Wait until no other writer and no session lease remains.
                while (writer || readers > 0) { check(cancelled); monitor.wait(50L); }
                // Cancellation is checked once more after the wait, so a cancellation that arrives
                // during the last 50 ms wait still aborts before the writer role is claimed.
                check(cancelled); writer = true; writerThread = Thread.currentThread();
            }
            // The writer role is cleared and waiters are woken even when the publication throws,
            // so blocked openers and appends can proceed.
            try { return publication.run(); }
            finally { synchronized (monitor) { writer = false; writerThread = null; monitor.notifyAll(); } }
        }

        /**
         * Returns the cached path index, which must belong to the catalogue's
         * committed generation.
         */
        PublicPathIndex pathIndex(PublicCatalogueReader catalogue) throws IOException {
            // Both creation and the root comparison happen under the monitor, so concurrent
            // callers share one index instance.
            synchronized (monitor) {
                if (indexedPaths == null) indexedPaths = new PublicPathIndex(catalogue);
                require(indexedPaths.root.equals(catalogue.rootSha256), "Indexed path generation mismatch");
                return indexedPaths;
            }
        }

        /**
         * Reader entry: an ordinary lease waits only for a writer or a held reusable lease, while
         * a reusable lease also waits until readers reaches 0. For example, with two ordinary
         * sessions open, a reusable opener blocks until both close.
         */
        private void acquire(PublicObjectCache.Cancellation cancelled, boolean reusableRuntime) throws Exception {
            synchronized (monitor) {
                require(writerThread != Thread.currentThread(), "Cannot open session inside publication");
                while (writer || reusableRuntimeLeased || reusableRuntime && readers != 0) {
                    check(cancelled); monitor.wait(50L);
                }
                check(cancelled);
                // Set to the caller's flag rather than OR-ed, which is consistent only because the
                // loop above guarantees no reusable lease is currently held.
                reusableRuntimeLeased = reusableRuntime;
                readers++;
            }
        }
        /**
         * Counterpart of acquire. It must be called with the same reusableRuntime flag that was
         * used to acquire, and it wakes waiters so blocked writers and openers recheck their
         * conditions.
         */
        private void release(boolean reusableRuntime) {
            synchronized (monitor) {
                if (reusableRuntime) reusableRuntimeLeased = false;
                // The decrement happens before the check, so an unmatched release leaves readers
                // negative and throws.
                if (--readers < 0) throw new IllegalStateException("Session lease underflow");
                monitor.notifyAll();
            }
        }

        /**
         * Appends verified CAS objects to an existing common-view generation.
         * Existing entries are neither replaced nor resized; they must already
         * link to or match the verified CAS object.
         */
        public PublicAssetView.Result append(PublicCatalogueReader catalogue, Map<String, Long> objectSizes,
                PublicObjectCache.Cancellation cancelled) throws Exception {
            // Unlike withPublication, append waits only for other writers and may run while
            // sessions are leased. That is why the registry check below requires that every pinned
            // generation equals the catalogue's root.
            worker();
            // Caps one batch at 100,000 objects before any filesystem work starts.
            require(catalogue != null && objectSizes != null && objectSizes.size() <= 100_000, "Invalid append batch");
            synchronized (monitor) {
                require(writerThread != Thread.currentThread(), "Nested append unsupported");
                while (writer) { check(cancelled); monitor.wait(50L); }
                check(cancelled); writer = true; writerThread = Thread.currentThread();
            }
            try {
                // Check again inside the writer section: an opener could have pinned an
                // older root while this append was waiting.
                synchronized (registry) {
                    // Example: with a session pinning root R1, an append for R2 fails here, while
                    // an append for R1 proceeds alongside that session.
                    require(registry.fixedRoot == null || registry.fixedRoot.equals(catalogue.rootSha256),
                        "Append generation differs from process");
                    for (String pinnedRoot : registry.generations.keySet())
                        require(pinnedRoot.equals(catalogue.rootSha256), "Append generation differs from leased view");
                }
                // Both roots are revalidated as canonical private directories, because a
                // long-lived Domain may see them replaced. The view directory for this generation
                // must already exist.
                directory(cas); directory(views);
                File viewRoot = directory(new File(views, catalogue.rootSha256));
                Map<String, Long> appended = new HashMap<>();
                long bytes = 0L;
                for (Map.Entry<String, Long> entry : objectSizes.entrySet()) {
                    // Each key must pass hashName before it is used as a file name inside the
                    // object store.
                    check(cancelled); hashName(entry.getKey());
                    Long declared = entry.getValue(); Object stored = catalogue.lookup("objects", entry.getKey());
                    // The budget is compared as declared <= 268435456 - bytes, so the running sum
                    // cannot exceed the cap. For example, with bytes at 268435000, a declared 500
                    // exceeds the remaining 456 and is rejected. The catalogue's stored size must
                    // also equal the declared one.
                    require(declared != null && declared >= 0L && declared <= 268435456L - bytes
                        && stored instanceof Number && ((Number) stored).longValue() == declared, "Append stored budget/identity");
                    bytes += declared;
                    File casFile = new File(cas, entry.getKey()); regularReadonly(casFile);
                    // Each stored object must be an immutable private regular file whose contents
                    // verify against the key and the declared size; cancellation is polled while
                    // it is read.
                    require(verified(casFile, declared, entry.getKey(), () -> check(cancelled)), "Append CAS bytes mismatch");
                    appended.put(entry.getKey(), declared);
                }
                // Collect the view paths that refer to the appended objects.
                Map<String, String> missingPaths = new TreeMap<>(); final long[] projected = {0L};
                // Only index entries whose content is one of the appended keys are collected. The
                // TreeMap keeps them ordered by relative path for the checks that follow.
                pathIndex(catalogue).visit(appended.keySet(), (relative, content) -> {
                    check(cancelled);
                    if (content instanceof String && appended.containsKey(content)) {
                        // relative() validates the path shape, and the cap of 200,000 paths is
                        // checked before each insertion.
                        relative(relative); require(missingPaths.size() < 200_000, "Append path cap");
                        long size = appended.get(content);
                        // Uses the same subtraction guard as the object budget. A single object
                        // referenced by many paths counts once per path here, so the projected
                        // total can exceed the sum of the object sizes.
                        require(size <= 268435456L - projected[0], "Append projected budget");
                        projected[0] += size; missingPaths.put(relative, (String) content);
                    }
                }, cancelled);
                // Entries that already exist must be the CAS link or carry the verified bytes.
                for (Map.Entry<String, String> path : missingPaths.entrySet()) {
                    // Walks the parent components under the view root. Each existing parent must
                    // be a private canonical directory, and the first missing one ends the walk
                    // with nothing to check for this path.
                    check(cancelled); String[] components = path.getKey().split("/"); File parent = viewRoot; boolean missing = false;
                    for (int i = 0; i < components.length - 1; i++) {
                        parent = new File(parent, components[i]); if (optionalStat(parent) != null) { directory(parent); continue; }
                        missing = true; break;
                    }
                    // An absent parent or an absent destination is skipped; only entries that
                    // already exist are constrained here.
                    if (missing) continue; File destination = new File(parent, components[components.length - 1]);
                    StructStat stat = optionalStat(destination); if (stat == null) continue; File stored = new File(cas, path.getValue());
                    // lstat is used so a symlink is examined itself rather than followed. It must
                    // be owned by this uid and point at exactly the object-store path for that
                    // key.
                    if ((stat.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK) {
                        require(stat.st_uid == Process.myUid() && Os.readlink(destination.getPath()).equals(stored.getPath()),
                            "Append refuses non-CAS link");
                    } else { regularReadonly(destination); require(verified(destination, appended.get(path.getValue()), path.getValue(), () -> check(cancelled)),
                            "Append refuses replacement of existing bytes"); }
                }
                // The view preparation reuses the cached path index and receives only the verified
                // map of appended objects.
                check(cancelled);
                PublicAssetView.Result result = new PublicAssetView(views, catalogue, cas, pathIndex(catalogue)).prepare(appended, cancelled);
                check(cancelled); return result;
            } finally { synchronized (monitor) { writer = false; writerThread = null; monitor.notifyAll(); } }
        }
        /**
         * Returns null only for ENOENT; any other errno, such as a permission failure, propagates
         * instead of being treated as absent.
         */
        private static StructStat optionalStat(File file) throws Exception {
            try { return Os.lstat(file.getPath()); }
            catch (ErrnoException denied) { if (denied.errno != OsConstants.ENOENT) throw denied; return null; }
        }
        /**
         * The canonical check rejects symlinks in the path, and lstat then requires a regular file
         * owned by this uid with every write bit cleared.
         */
        private static void regularReadonly(File file) throws Exception {
            require(file.getAbsoluteFile().equals(file.getCanonicalFile()), "Append canonical regular required");
            StructStat stat = Os.lstat(file.getPath());
            require((stat.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFREG && stat.st_uid == Process.myUid()
                && (stat.st_mode & (OsConstants.S_IWUSR | OsConstants.S_IWGRP | OsConstants.S_IWOTH)) == 0, "Append immutable private file required");
        }

        /**
         * Snapshot of the lease count under the monitor; it may be stale by the time the caller
         * uses it.
         */
        public int activeLeases() { synchronized (monitor) { return readers; } }
        /**
         * Both pin views return sorted, unmodifiable copies taken under the registry lock.
         */
        public Map<String, Integer> pinnedObjects() { return registry.pins(true); }
        public Map<String, Integer> pinnedGenerations() { return registry.pins(false); }

        public PublicFrontendSession open(PublicCatalogueReader catalogue, PublicNativeBindings.Result manifest,
            PublicAssetView.Result commonView, PublicObjectCache.Cancellation cancelled) throws Exception {
            // The public entry point always opens a per-session runtime root; reusable roots are
            // available only to package callers.
            return open(catalogue, manifest, commonView, cancelled, false);
        }
        /**
         * Pins the plan's generation and objects before returning; close() releases
         * them together with the session lease.
         */
        PublicFrontendSession open(PublicCatalogueReader catalogue, PublicNativeBindings.Result manifest,
            PublicAssetView.Result commonView, PublicObjectCache.Cancellation cancelled, boolean reusableRuntime) throws Exception {
            // The lease is tracked so that any failure after acquire, including Errors, gives it
            // back in the outer catch.
            worker(); require(catalogue != null && manifest != null && commonView != null, "Missing session inputs");
            boolean leaseHeld = false;
            try {
                // Cancellation during the wait throws before readers is incremented, so leaseHeld
                // stays false and nothing is released.
                acquire(cancelled, reusableRuntime); leaseHeld = true;
                // A long-lived adapter Domain must observe CAS/view/runtime deletion or replacement.
                directory(cas); directory(views); directory(runtimes);
                // The view must be this Domain's directory named by the catalogue root; a view
                // from another generation or another Domain is refused.
                require(commonView.viewDirectory.getAbsoluteFile().equals(new File(views, catalogue.rootSha256)),
                    "View outside session domain");
                // Reject incompatible permissions/identities before creating a runtime root.
                PublicNativeLaunchPlan.create(catalogue, manifest, commonView, cas, runtimes, cancelled);
                // The random token names a per-session runtime root, for example <root>-<uuid>,
                // and also becomes the request nonce the bridge must echo back.
                check(cancelled); String token = UUID.randomUUID().toString();
                // Complete mode reuses one runtime root per generation; other sessions
                // get their own per-session root.
                File runtime = new File(runtimes, catalogue.rootSha256
                    + (reusableRuntime ? "-complete-v1" : "-" + token));
                // A reusable root <root>-complete-v1 is created only when absent and otherwise
                // reused. A per-session root is always created, and mkdir fails if the name
                // already exists.
                if (!reusableRuntime || optionalStat(runtime) == null) {
                    Os.mkdir(runtime.getPath(), OsConstants.S_IRWXU);
                    if (reusableRuntime) syncDirectory(runtimes);
                }
                // directory() checks the created or reused root for canonicality, ownership by
                // this uid and the absence of group and other write bits before the plan is bound
                // to it.
                directory(runtime); check(cancelled);
                // Bind the returned plan to the exact private runtime namespace it enables.
                PublicNativeLaunchPlan plan = PublicNativeLaunchPlan.create(catalogue, manifest, commonView, cas, runtime, cancelled);
                // The Request is built from this runtime-bound plan, so its nonce, root and
                // generation are what acknowledgements are later matched against.
                PublicFrontendSession fresh = new PublicFrontendSession(this, catalogue, manifest, commonView, plan,
                        new Request(token, plan, reusableRuntime));
                // Pin before the final cancellation check; unpin again if it fails.
                registry.pin(plan);
                // If this last check fails, the pins are removed here and the outer catch returns
                // the lease, so a failed open leaves no counts behind.
                try { check(cancelled); return fresh; }
                catch (Exception bindingMutation) { registry.unpin(plan); throw bindingMutation; }
            } catch (Throwable openFailure) { if (leaseHeld) release(reusableRuntime); throw openFailure; }
        }
    }

    /**
     * Forward order of the lifecycle. PREPARED may jump straight to CLOSED, and a failure in any
     * committed state moves to CLOSING.
     */
    public enum State { PREPARED, COMMITTING, MOUNTED, CLOSING, CLOSED }

    /**
     * The mount callback from the bridge. It takes effect only while the session is COMMITTING and
     * reports the identity that is compared with the request.
     */
    public interface Acknowledgement {
        void mounted(String nonce, String rootSha256, String generation);
        void failed(Throwable failure);
    }

    public interface ReleaseAcknowledgement {
        void released(String nonce, String rootSha256, String generation);
        void failed(Throwable failure);
    }

    /** Hand-off to the native owner. */
    public interface NativeBridge {
        /**
         * May call the acknowledgement synchronously before returning; commit defers any unmount
         * until this call has returned.
         */
        void mount(Request request, Acknowledgement acknowledgement) throws Exception;
        /** Release hand-off; stale or repeated callbacks are ignored. */
        void unmount(Request request, ReleaseAcknowledgement acknowledgement) throws Exception;
    }

    /** Immutable hand-off to the native bridge. */
    public static final class Request {
        /**
         * Copied from the plan created in open. commit later swaps the session's plan, but this
         * request and its identity stay fixed.
         */
        public final String nonce, rootSha256, generation, legacyBaseResourcesSha256;
        public final File assetDirectory, runtimeDirectory, casDirectory;
        public final Map<String, PublicNativeBindings.Control> controls;
        /**
         * Tells release whether this lease was the reusable one, so the matching flag is cleared.
         */
        final boolean reusableRuntime;

        private Request(String nonce, PublicNativeLaunchPlan plan, boolean reusableRuntime) {
            this.reusableRuntime = reusableRuntime;
            this.nonce = nonce; rootSha256 = plan.rootSha256; generation = plan.generation;
            legacyBaseResourcesSha256 = plan.legacyBaseResourcesSha256;
            assetDirectory = plan.assetDirectory; runtimeDirectory = plan.runtimeDirectory;
            casDirectory = plan.casDirectory; controls = plan.verifiedControls;
        }
        /**
         * Always false, as in the session-level method.
         */
        public boolean readyForPlay() { return false; }
    }

    /**
     * Shared by all Domains built through the public constructor, so its fixed root and mount
     * owner apply to the whole process.
     */
    private static final Registry PROCESS = new Registry();
    static final class Registry {
        /**
         * fixedRoot is assigned only by reserve and is not cleared by released, so after the first
         * commit every later commit in the process must use the same root.
         */
        String fixedRoot; PublicFrontendSession mountOwner;
        final Map<String, Integer> objects = new HashMap<>(), generations = new HashMap<>();
        /**
         * Each control adds one to its object's count, so two controls that share a sha256 add 2.
         * The generation gains one per pinned plan.
         */
        synchronized void pin(PublicNativeLaunchPlan plan) {
            generations.put(plan.rootSha256, generations.getOrDefault(plan.rootSha256, 0) + 1);
            for (PublicNativeBindings.Control control : plan.verifiedControls.values())
                objects.put(control.sha256, objects.getOrDefault(control.sha256, 0) + 1);
        }
        /**
         * A count of 1 removes the key, so pins() lists only keys with positive counts.
         */
        private void decrement(Map<String, Integer> map, String key) {
            int count = map.get(key); if (count == 1) map.remove(key); else map.put(key, count - 1);
        }
        synchronized void unpin(PublicNativeLaunchPlan plan) {
            decrement(generations, plan.rootSha256);
            for (PublicNativeBindings.Control control : plan.verifiedControls.values())
                decrement(objects, control.sha256);
        }
        /**
         * Fails if the root differs from the fixed one or another session already owns the mount;
         * on success it fixes the root and records the owner.
         */
        synchronized void reserve(PublicFrontendSession session) throws IOException {
            require(fixedRoot == null || fixedRoot.equals(session.plan.rootSha256),
                "Process generation is fixed; restart required");
            require(mountOwner == null, "Another native session owns this process");
            fixedRoot = session.plan.rootSha256; mountOwner = session;
        }
        /**
         * Clears ownership only when the caller is the recorded owner, so releasing a session that
         * never committed leaves the real owner in place.
         */
        synchronized void released(PublicFrontendSession session) { if (mountOwner == session) mountOwner = null; }
        /**
         * Returns an unmodifiable, sorted copy taken while the registry lock is held.
         */
        synchronized Map<String, Integer> pins(boolean objectsOnly) {
            return Collections.unmodifiableMap(new TreeMap<>(objectsOnly ? objects : generations));
        }
    }

    private final Domain domain;
    private final Request request;
    public Request request() { return request; }
    private final PublicCatalogueReader catalogue;
    private final PublicNativeBindings.Result manifest;
    private final PublicAssetView.Result commonView;
    /**
     * Replaced by commit with the revalidated plan, so releaseLocked unpins whichever plan is
     * current.
     */
    private PublicNativeLaunchPlan plan;
    private State state = State.PREPARED;
    private NativeBridge bridge;
    private Throwable failure;
    /**
     * invokingMount holds back unmount while mount() is still executing, unmountOutstanding allows
     * one teardown in flight, runtimePreparing marks an active prepareRuntime, and released makes
     * releaseLocked run only once.
     */
    private boolean invokingMount, unmountOutstanding, runtimePreparing, released;
    /**
     * Increments on every unmount attempt, so callbacks from an earlier attempt are recognised as
     * stale and ignored.
     */
    private long teardownAttempt;

    private PublicFrontendSession(Domain domain, PublicCatalogueReader catalogue,
        PublicNativeBindings.Result manifest, PublicAssetView.Result commonView, PublicNativeLaunchPlan plan, Request request) {
        this.domain = domain; this.catalogue = catalogue; this.manifest = manifest;
        this.commonView = commonView; this.plan = plan; this.request = request;
    }

    /**
     * Read under domain.monitor because bridge callbacks change state from other threads.
     */
    public State state() { synchronized (domain.monitor) { return state; } }

    /**
     * Runs the preparation while the session stays PREPARED; a close() during it
     * only marks the session CLOSING and the release happens once it has finished.
     */
    public <T> T prepareRuntime(Publication<T> action, PublicObjectCache.Cancellation cancelled) throws Exception {
        // Only one preparation may run at a time, and only while the session is PREPARED; commit
        // refuses while runtimePreparing is set.
        worker(); require(action != null, "Missing runtime preparation");
        synchronized (domain.monitor) {
            check(cancelled); require(state == State.PREPARED && !runtimePreparing, "Runtime preparation requires unused session");
            runtimePreparing = true;
        }
        try {
            T result = action.run();
            synchronized (domain.monitor) {
                check(cancelled); require(state == State.PREPARED, "Session closed during runtime preparation");
            }
            return result;
        } finally {
            synchronized (domain.monitor) {
                runtimePreparing = false;
                // bridge is always null here because commit cannot begin while preparing, so a
                // close deferred during the action completes directly to CLOSED and releases
                // everything.
                if (state == State.CLOSING && bridge == null) { state = State.CLOSED; releaseLocked(); }
            }
        }
    }
    public Throwable failure() { synchronized (domain.monitor) { return failure; } }

    /** The prepared session is a valid API, but not a runnable game yet. */
    public boolean readyForPlay() { return false; }

    /** Serialized native hand-off. Callbacks return the session to an exact release state. */
    public void commit(NativeBridge handoff, PublicObjectCache.Cancellation cancelled) throws Exception {
        // The state is checked, the plan is rebuilt without the lock, and the state is checked
        // again, because close() or prepareRuntime could intervene during the rebuild.
        worker(); require(handoff != null, "Missing native bridge");
        synchronized (domain.monitor) {
            require(state == State.PREPARED && !runtimePreparing, "Session already consumed, closed or preparing runtime");
        }
        // Revalidate the launch plan before publishing COMMITTING over the bridge.
        PublicNativeLaunchPlan fresh = PublicNativeLaunchPlan.create(catalogue, manifest, commonView,
            domain.cas, request.runtimeDirectory, cancelled);
        synchronized (domain.monitor) {
            check(cancelled); require(state == State.PREPARED && !runtimePreparing, "Session closed or preparing runtime during revalidation");
            // Reservation happens only after the second state check; if it throws, nothing has
            // changed and the session stays PREPARED.
            domain.registry.reserve(this);
            plan = fresh;
            // From this point a close() moves the session to CLOSING and tears down through the
            // bridge instead of releasing directly.
            bridge = handoff; state = State.COMMITTING; invokingMount = true;
        }
        // Any callback that arrives while mount() runs only updates state. The final issueUnmount,
        // after invokingMount is cleared, performs any teardown that was deferred; a thrown
        // invocation also marks the session failed before being rethrown.
        try { handoff.mount(request, new Acknowledgement() {
            @Override public void mounted(String nonce, String root, String generation) {
                boolean release = false; synchronized (domain.monitor) {
                    // Ignored unless the session is still COMMITTING, so late or repeated mount
                    // acknowledgements after a close or failure do nothing.
                    if (state != State.COMMITTING) return;
                    if (matches(nonce, root, generation)) state = State.MOUNTED;
                    else { failure = new IOException("Native mount acknowledgement identity mismatch"); state = State.CLOSING; release = true; }
                }
                // Unmount is issued outside the monitor so the bridge is never called while the
                // lock is held.
                if (release) issueUnmount();
            }
            @Override public void failed(Throwable error) { nativeFailure(error); }
        }); }
        catch (Exception invocation) { nativeFailure(invocation); throw invocation; }
        finally { synchronized (domain.monitor) { invokingMount = false; } issueUnmount(); }
    }
    /**
     * All three values must match the request exactly; a null from the bridge fails because equals
     * is invoked on the request's value.
     */
    private boolean matches(String nonce, String root, String generation) {
        return request.nonce.equals(nonce) && request.rootSha256.equals(root) && request.generation.equals(generation);
    }
    /**
     * Moves any state except CLOSED to CLOSING, including MOUNTED, and substitutes a generic
     * IOException when the error is null.
     */
    private void nativeFailure(Throwable error) { synchronized (domain.monitor) {
        if (state == State.CLOSED) return; failure = error == null ? new IOException("Native mount failed") : error; state = State.CLOSING; }
        issueUnmount(); }

    /**
     * Repeated calls are harmless. A call while CLOSING with no teardown in flight, for example
     * after a failed unmount, starts a new unmount attempt.
     */
    @Override public void close() {
        synchronized (domain.monitor) {
            if (state == State.CLOSED) return;
            // PREPARED is deliberately leased until release, so this cannot run concurrently
            // with directory publication or writers waiting to rewrite the viewed generation.
            if (state == State.PREPARED) {
                // While preparation runs, the release is deferred to prepareRuntime's finally
                // block.
                if (runtimePreparing) { state = State.CLOSING; return; }
                state = State.CLOSED; releaseLocked(); return;
            }
            state = State.CLOSING;
        }
        issueUnmount();
    }
    /**
     * The caller must hold domain.monitor. Ownership, pins and lease are dropped only the first
     * time this runs, so a second path to CLOSED cannot underflow the counts.
     */
    private void releaseLocked() {
        if (released) return; released = true;
        // Drop process mount ownership, the plan's pins and the domain lease.
        domain.registry.released(this); domain.registry.unpin(plan); domain.release(request.reusableRuntime);
    }
    /**
     * Acts only in CLOSING with a bridge, when mount() has returned and no unmount is pending;
     * otherwise another path will call it later.
     */
    private void issueUnmount() {
        NativeBridge handoff; long attempt; synchronized (domain.monitor) {
            if (state != State.CLOSING || invokingMount || unmountOutstanding || bridge == null) return;
            // The attempt number is captured so the callbacks below can tell whether they belong
            // to the latest attempt.
            handoff = bridge; unmountOutstanding = true; attempt = ++teardownAttempt;
        }
        try { handoff.unmount(request, new ReleaseAcknowledgement() {
            @Override public void released(String nonce, String root, String generation) { synchronized (domain.monitor) {
                // Stale attempts, duplicates and callbacks after CLOSED are dropped.
                if (state != State.CLOSING || !unmountOutstanding || attempt != teardownAttempt) return;
                // An identity mismatch records the failure and clears the pending flag but stays
                // CLOSING, so a later close() can retry.
                if (!matches(nonce, root, generation)) { failure = new IOException("Native teardown acknowledgement identity mismatch"); unmountOutstanding = false; return; }
                state = State.CLOSED; unmountOutstanding = false; releaseLocked(); }
            }
            @Override public void failed(Throwable error) { synchronized (domain.monitor) {
                // A reported failure also stays CLOSING with unmountOutstanding cleared, and the
                // lease is held until a retried unmount is acknowledged.
                if (state == State.CLOSING && unmountOutstanding && attempt == teardownAttempt) { failure = error; unmountOutstanding = false; } } }
        }); }
        catch (Exception invocation) { synchronized (domain.monitor) {
            // A throwing unmount invocation is handled like a failure callback, so the session
            // remains retryable instead of stuck with an outstanding flag.
            if (state == State.CLOSING && unmountOutstanding && attempt == teardownAttempt) { failure = invocation; unmountOutstanding = false; } } }
    }

    /**
     * Rejects calls made on the main looper thread; every filesystem-touching entry point calls
     * this first.
     */
    private static void worker() throws IOException {
        require(Looper.myLooper() != Looper.getMainLooper(), "Session filesystem work must run on worker");
    }
    /**
     * A null cancellation fails like a cancelled one, and thread interruption is treated the same
     * way.
     */
    private static void check(PublicObjectCache.Cancellation cancelled) throws IOException {
        require(cancelled != null && !cancelled.cancelled() && !Thread.currentThread().isInterrupted(), "Session cancelled");
    }
    /**
     * Absolute must equal canonical, so no symlinked component is allowed. lstat then requires a
     * real directory owned by this uid with no group or other write bit. Owner write is allowed.
     */
    private static File directory(File candidate) throws Exception {
        require(candidate != null && candidate.getAbsoluteFile().equals(candidate.getCanonicalFile()), "Canonical session root required");
        File exact = candidate.getAbsoluteFile(); StructStat stat = Os.lstat(exact.getPath());
        require((stat.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFDIR && stat.st_uid == Process.myUid()
            && (stat.st_mode & (OsConstants.S_IWGRP | OsConstants.S_IWOTH)) == 0, "Private session directory required");
        return exact;
    }
    /**
     * Compares the paths as given, so both arguments should already be canonical, as the
     * constructor passes directory() results.
     */
    private static void separate(File first, File second) throws IOException {
        String a = first.getPath(), b = second.getPath();
        require(!a.equals(b) && !a.startsWith(b + File.separator) && !b.startsWith(a + File.separator), "Session roots must be disjoint");
    }
}
