/*
 * Turns group requests into downloads of content objects keyed by SHA-256 and reports each group's
 * outcome once all its objects are present and rechecked. A single resolution thread runs queued
 * tasks in priority order: it turns a group into a plan, later rechecks the group's files, and
 * handles cancellation. The objects of each plan become Work entries shared by every request that
 * needs them and are fed into a PublicDownloadQueue. Worker threads claim tickets, fetch through
 * the backend and schedule delayed retries. Listener callbacks run on a separate event thread. All
 * maps, sets and non-volatile request and work fields are guarded by the coordinator's monitor,
 * and notifyAll wakes waiting workers after each state change.
 */
package com.soltelix.metin2.progressive;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class PublicDownloadCoordinator implements AutoCloseable {
    /**
     * Caps live requests plus callbacks not yet delivered, and also bounds the event thread's task
     * queue.
     */
    private static final int MAX_REQUESTS = 128;
    /**
     * Each claim of an object by a worker counts as one attempt; once an object's attempts reach
     * this number, its owners are failed instead of retried.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Callbacks run on the event thread. They are skipped after close or cancellation, and any
     * RuntimeException they throw is swallowed.
     */
    public interface Listener { void onResult(Result result); void onFailure(String requestId, String group, Throwable error); }
    /**
     * Package-level fetch contract without progress reporting; the package constructor adapts it
     * to TransferBackend.
     */
    interface Backend { File obtain(String sha256, long bytes, PublicObjectCache.Cancellation cancellation) throws Exception; }
    /**
     * Built only by verifyGroup after every object in the plan has passed its recheck. It holds
     * the plan's own unknown, blockers and objects collections, not copies of them.
     */
    public static final class Result {
        public final String requestId, group, generation;
        public final boolean objectsVerified, staticClosureComplete;
        public final Set<String> unknown;
        public final Map<String, List<String>> blockers;
        public final Map<String, Long> verifiedObjectsMap;
        private Result(Request r, String generation) {
            this.requestId = r.id; this.group = r.group; this.generation = generation;
            this.objectsVerified = true; staticClosureComplete = r.plan.staticClosureComplete();
            this.unknown = r.plan.unknown; this.blockers = r.plan.blockers; this.verifiedObjectsMap = r.plan.objects;
        }
        public boolean readyForPlay() { return false; }
    }
    public final class RequestHandle {
        private final Request r;
        private RequestHandle(Request r) { this.r = r; }
        public void cancel() { PublicDownloadCoordinator.this.cancelRequest(r); }
    }
    public static final class Status {
        public final int resolvingRequests, activeRequests, pendingObjects, runningObjects, retryingObjects, failedObjects, verifiedObjects, pendingCallbacks;
        public final boolean closed;
        public final long availableBytes, totalBytes, networkBytes;
        private Status(int resolving, int active, int pending, int running, int retry, int failed, int verified, int callbacks,
                       boolean closed, long available, long total, long network) {
            resolvingRequests = resolving; activeRequests = active; pendingObjects = pending; runningObjects = running; retryingObjects = retry;
            failedObjects = failed; verifiedObjects = verified; pendingCallbacks = callbacks; this.closed = closed;
            availableBytes = available; totalBytes = total; networkBytes = network;
        }
    }
    private final String generation; private final PublicResourceResolver resolver; private final PublicDownloadQueue queue;
    private final TransferBackend backend;
    /**
     * Uses one thread with a PriorityBlockingQueue, so queued Resolution tasks run in compareTo
     * order. cancelRequest relies on remove() to drop a task that has not started.
     */
    private final ThreadPoolExecutor resolutions;
    /**
     * The events executor uses a bounded queue, so callbacks beyond its capacity are rejected and
     * dropped in emit.
     */
    private final ExecutorService events, workers;
    /**
     * The work map holds one entry per SHA, shared by all requests whose plans list that object.
     */
    private final Map<String, Request> requests = new HashMap<>(); private final Map<String, Work> work = new HashMap<>();
    /**
     * Holds exactly the SHAs that are PENDING with REQUIRED priority; the required-lane worker
     * claims only while this set is non-empty.
     */
    private final Set<String> requiredPending = new HashSet<>();
    /**
     * Ordered by System.nanoTime deadline, earliest first.
     */
    private final PriorityQueue<Retry> retries = new PriorityQueue<>((a, b) -> Long.compare(a.at, b.at));
    private final AtomicLong networkBytes = new AtomicLong();
    /**
     * The order counter gives each Resolution a tie-breaker so that tasks of equal class run first
     * come, first served. closed is volatile because cancellation lambdas read it without the
     * lock.
     */
    private long order; private int pendingCallbacks; private volatile boolean closed;

    private interface TransferBackend {
        File obtain(String sha256, long bytes, PublicObjectCache.Cancellation cancellation, PublicObjectCache.TransferProgress progress)
                throws Exception;
    }

    /**
     * The dependency check can only come after this(...), because a constructor call must be the
     * first statement. By then the worker threads are already running, so close() stops them
     * before the exception is thrown.
     */
    public PublicDownloadCoordinator(PublicCatalogueReader plan, PublicObjectCache cache, PublicObjectCache.Transport transport, int backgroundWorkers) throws Exception {
        this(plan.generation, new PublicResourceResolver(plan), new PublicDownloadQueue(plan.generation), (sha, bytes, cancel, progress) ->
                cache.obtain(sha, bytes, transport, cancel, progress), backgroundWorkers);
        if (cache == null || transport == null) {
            close();
            throw new IOException("Missing public transfer dependencies");
        }
    }
    /**
     * A null backend is passed through as null so that the validation in the private constructor
     * rejects it.
     */
    PublicDownloadCoordinator(String generation, PublicResourceResolver resolver, PublicDownloadQueue queue, Backend backend, int backgroundWorkers) throws Exception {
        this(generation, resolver, queue, backend == null ? null : (sha, bytes, cancel, progress) ->
                backend.obtain(sha, bytes, cancel), backgroundWorkers);
    }

    private PublicDownloadCoordinator(String generation, PublicResourceResolver resolver, PublicDownloadQueue queue, TransferBackend backend,
                                      int backgroundWorkers) throws Exception {
        PublicContentIO.hashName(generation);
        // Requires between 2 and 8 workers: one is the required lane and the rest serve the
        // general queue.
        PublicContentIO.require(resolver != null && queue != null && backend != null && backgroundWorkers >= 2 && backgroundWorkers <= 8,
                "Invalid public worker options");
        this.generation = generation; this.resolver = resolver; this.queue = queue; this.backend = backend;
        // Daemon threads keep a coordinator that was never closed from holding the JVM open.
        ThreadFactory factory = r -> { Thread t = new Thread(r, "Soltelix-public-content"); t.setDaemon(true); return t; };
        resolutions = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), factory);
        events = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(MAX_REQUESTS), factory);
        workers = Executors.newFixedThreadPool(backgroundWorkers, factory);
        // The first worker only claims while REQUIRED objects are pending; the others claim
        // whenever the queue has anything pending.
        workers.execute(() -> workerLoop(true));
        for (int i = 1; i < backgroundWorkers; i++) workers.execute(() -> workerLoop(false));
    }

    /**
     * Registers a request under a unique id and queues its resolution. Admission checks the byte
     * and length limits, rejects duplicate live ids, and counts both live requests and undelivered
     * callbacks against MAX_REQUESTS.
     */
    public synchronized RequestHandle request(String group, PublicDownloadQueue.Priority priority, String requestId,
                                              Listener listener) throws Exception {
        PublicContentIO.require(!closed && priority != null && listener != null
                && group != null && !group.isEmpty() && group.getBytes(StandardCharsets.UTF_8).length <= 4096
                && requestId != null && !requestId.isEmpty() && requestId.length() <= 4096
                && requestId.getBytes(StandardCharsets.UTF_8).length <= 4096 && !requests.containsKey(requestId)
                && requests.size() + pendingCallbacks < MAX_REQUESTS, "Invalid or excessive public group request");
        Request request = new Request(requestId, group, priority, listener); requests.put(requestId, request);
        request.task = new Resolution(request, Resolution.RESOLVE, 0, ++order);
        // If the executor rejects the task, the map entry is removed before rethrowing, so the id
        // is not left reserved.
        try { resolutions.execute(request.task); } catch (RejectedExecutionException ex) { requests.remove(requestId); throw ex; }
        return new RequestHandle(request);
    }

    private synchronized boolean cancelled(Request r) { return closed || r.cancelled || r.terminal; }

    /**
     * A non-REQUIRED request must pause while any other live REQUIRED request is still resolving
     * (no plan yet) or verifying. A REQUIRED request never yields.
     */
    private synchronized boolean yieldToRequired(Request background) {
        if (background.priority == PublicDownloadQueue.Priority.REQUIRED) return false;
        for (Request candidate : requests.values()) {
            if (candidate != background && !candidate.cancelled && !candidate.terminal
                    && candidate.priority == PublicDownloadQueue.Priority.REQUIRED
                    && (candidate.plan == null || candidate.verifying)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets yielded so that the exception handlers in resolve and verifyGroup can tell a yield from
     * a real failure and reschedule instead of failing.
     */
    private synchronized boolean markYield(Request request) {
        boolean yield = yieldToRequired(request);
        if (yield) request.yielded = true;
        return yield;
    }

    /**
     * Caller holds the monitor. A rejected task, for example after shutdown, fails the request
     * rather than leaving it stranded.
     */
    private void reschedule(Request request, int kind, long epoch) {
        request.task = new Resolution(request, kind, epoch, ++order);
        try { resolutions.execute(request.task); } catch (RejectedExecutionException ex) { failRequest(request, ex); }
    }

    private void resolve(Request request) {
        // Clears a flag left over from an earlier yielded run, so that only a yield during this
        // run can cause a reschedule.
        synchronized (this) { request.yielded = false; }
        try {
            PublicResourceResolver.Plan plan = resolver.resolve(request.group, () -> cancelled(request) || markYield(request));
            synchronized (this) {
                // Cancelled while the resolver ran: the plan is discarded and the request is
                // detached.
                if (cancelled(request)) { detach(request); return; }
                queue.enqueue(plan, request.priority, request.id); request.plan = plan;
                for (Map.Entry<String, Long> e : plan.objects.entrySet()) {
                    Work existing = work.get(e.getKey());
                    if (existing == null) { existing = new Work(e.getKey(), e.getValue(), request.priority); work.put(existing.sha, existing); }
                    else {
                        // One SHA with two different sizes across plans is treated as a fatal
                        // inconsistency for this request.
                        PublicContentIO.require(existing.size == e.getValue(), "Coordinator SHA size mismatch");
                        // Lower ordinal means more urgent. A shared object takes the most urgent
                        // priority among the requests that need it.
                        if (request.priority.ordinal() < existing.priority.ordinal()) existing.priority = request.priority;
                        // A new owner revives a failed or cancelled object and resets attempts to
                        // 0, so it gets the full MAX_ATTEMPTS again.
                        if (existing.phase == Phase.FAILED || existing.phase == Phase.CANCELLED) {
                            queue.retry(existing.sha); existing.phase = Phase.PENDING; existing.attempts = 0;
                        }
                    }
                    existing.owners.removeIf(r -> r.cancelled || r.terminal);
                    existing.owners.add(request); refreshPriority(existing);
                    // pending lists only the objects not yet verified. If every object is already
                    // VERIFIED, maybeVerify schedules the group check at once.
                    if (existing.phase != Phase.VERIFIED) request.pending.add(existing.sha);
                }
                maybeVerify(request); notifyAll();
            }
        } catch (Exception ex) {
            synchronized (this) {
                // Only an InterruptedIOException raised by a yield reschedules the resolve. Any
                // other error, or a cancellation, fails the request. notifyAll runs in both cases.
                if (ex instanceof InterruptedIOException && !cancelled(request) && request.yielded) reschedule(request, Resolution.RESOLVE, 0);
                else failRequest(request, ex); notifyAll();
            }
        }
    }

    private synchronized boolean liveOwners(Work item) {
        item.owners.removeIf(r -> r.cancelled || r.terminal); return !item.owners.isEmpty();
    }
    private synchronized boolean foregroundOwner(Work item) {
        for (Request r : item.owners) if (!r.cancelled && !r.terminal && r.priority == PublicDownloadQueue.Priority.REQUIRED) return true;
        return false;
    }
    /**
     * Recomputes priority as the most urgent live owner, or BACKGROUND when there is none. Like
     * the other unsynchronized helpers, it is only called while the monitor is held. Unclaimed
     * objects have their queue priority updated, and a queue error here closes the whole
     * coordinator. It also keeps the requiredPending rule (PENDING and REQUIRED) in step.
     */
    private void refreshPriority(Work item) {
        PublicDownloadQueue.Priority p = PublicDownloadQueue.Priority.BACKGROUND;
        for (Request r : item.owners) if (!r.cancelled && !r.terminal && r.priority.ordinal() < p.ordinal()) p = r.priority;
        item.priority = p;
        if (item.phase == Phase.PENDING || item.phase == Phase.FAILED || item.phase == Phase.RETRY_WAIT || item.phase == Phase.CANCELLED) {
            try { queue.setPendingPriority(item.sha, p); } catch (Exception fatal) { close(); return; }
        }
        if (item.phase == Phase.PENDING && p == PublicDownloadQueue.Priority.REQUIRED) requiredPending.add(item.sha); else requiredPending.remove(item.sha);
    }

    /**
     * Starts a group check only when the plan exists and nothing is pending. Bumping epoch makes
     * any older VERIFY task for this request exit on its next epoch check.
     */
    private void maybeVerify(Request r) {
        if (closed || r.cancelled || r.terminal || r.plan == null || !r.pending.isEmpty() || r.verifying) return;
        r.verifying = true; long epoch = ++r.epoch; r.task = new Resolution(r, Resolution.VERIFY, epoch, ++order);
        try { resolutions.execute(r.task); } catch (RejectedExecutionException ex) { failRequest(r, ex); }
    }
    /**
     * Rechecks each object file in the plan. State is read under the lock, but hashing runs
     * outside it so that workers can continue. The checked set lets a rescheduled pass skip files
     * it already confirmed. The cancel/yield callback passed to verified() aborts long hashes with
     * an InterruptedIOException.
     */
    private void verifyGroup(Request request, long epoch) {
        synchronized (this) { request.yielded = false; }
        try {
            for (Map.Entry<String, Long> entry : request.plan.objects.entrySet()) {
                File verified; Work item;
                synchronized (this) {
                    if (cancelled(request) || !request.verifying || request.epoch != epoch) return;
                    if (markYield(request)) throw new InterruptedIOException("Yield group verification to required screen");
                    if (request.checked.contains(entry.getKey())) continue;
                    item = work.get(entry.getKey()); verified = item == null ? null : item.file;
                    // An object no longer VERIFIED means this pass is out of date, so it stops
                    // without a result.
                    if (item == null || item.phase != Phase.VERIFIED) return;
                }
                if (verified != null && PublicContentIO.verified(verified, entry.getValue(), entry.getKey(),
                        () -> { if (cancelled(request) || markYield(request)) throw new InterruptedIOException("Group verification cancelled or yielded"); })) {
                    // A file is recorded as checked only if the request was not cancelled and the
                    // epoch did not change during the hash.
                    synchronized (this) { if (!cancelled(request) && request.epoch == epoch) request.checked.add(entry.getKey()); }
                    continue;
                }
                synchronized (this) {
                    if (cancelled(request)) return;
                    // A verified file failed its recheck. It is dropped and marked FAILED, and
                    // each live owner goes back to pending with a new epoch so its verify task
                    // stops. The object is re-queued while attempts remain; for example, attempts
                    // == 3 fails every owner instead.
                    if (item.phase == Phase.VERIFIED) {
                        queue.invalidateVerified(item.sha); item.file = null; item.phase = Phase.FAILED;
                        for (Request owner : new ArrayList<>(item.owners)) if (!owner.cancelled && !owner.terminal) {
                            owner.verifying = false; owner.epoch++; owner.pending.add(item.sha); owner.checked.remove(item.sha);
                        }
                        refreshPriority(item);
                        if (closed) return;
                        if (item.attempts < MAX_ATTEMPTS) { queue.retry(item.sha); item.phase = Phase.PENDING; if (item.priority == PublicDownloadQueue.Priority.REQUIRED) requiredPending.add(item.sha); }
                        else failOwners(item, new IOException("Repeatedly invalid verified object"));
                    }
                    // Only one bad object is handled per pass; a new pass starts through
                    // maybeVerify after the re-download completes.
                    notifyAll(); return;
                }
            }
            synchronized (this) {
                if (cancelled(request) || !request.verifying || request.epoch != epoch || !request.pending.isEmpty()) return;
                // The request is marked terminal before detach so that owner pruning and
                // cancelled() treat it as finished before the result is queued.
                request.verifying = false; request.terminal = true; detach(request); Result result = new Result(request, generation);
                emit(request, () -> request.listener.onResult(result)); notifyAll();
            }
        } catch (Exception ex) {
            synchronized (this) {
                // The check is rescheduled with the same epoch only for a yield on a still-current
                // pass, so checked entries stay valid.
                if (ex instanceof InterruptedIOException && !cancelled(request) && request.verifying && request.epoch == epoch && request.yielded)
                    reschedule(request, Resolution.VERIFY, epoch);
                else failRequest(request, ex);
                notifyAll();
            }
        }
    }

    /**
     * Counts each queued callback so that hasWork and request admission include it. The count is
     * decremented in finally on the event thread. If the executor rejects the task (queue full or
     * shut down), the callback is dropped and the count undone. Math.max keeps the count at 0 or
     * above after close() has reset it.
     */
    private synchronized void emit(Request r, Runnable callback) {
        pendingCallbacks++;
        try { events.execute(() -> { try { if (!closed && !r.cancelled) try { callback.run(); } catch (RuntimeException ignored) { } } finally {
                synchronized (this) { pendingCallbacks = Math.max(0, pendingCallbacks - 1); notifyAll(); } } });
        } catch (RejectedExecutionException ignored) { pendingCallbacks = Math.max(0, pendingCallbacks - 1); }
    }
    /**
     * Removes the request from every object it owned and recomputes each object's priority, which
     * can demote objects that were shared. The map entry is removed only if it still holds this
     * exact Request.
     */
    private void detach(Request r) {
        if (r.plan != null) for (String sha : r.plan.objects.keySet()) { Work item = work.get(sha); if (item != null) { item.owners.remove(r); refreshPriority(item); } }
        if (requests.get(r.id) == r) requests.remove(r.id); r.detached = true;
    }
    /**
     * Does nothing for requests already cancelled or finished, or after close, so each request
     * gets at most one outcome. The epoch bump stops any queued verify task.
     */
    private void failRequest(Request r, Throwable cause) {
        if (r.cancelled || r.terminal || closed) return;
        r.terminal = true; r.verifying = false; r.epoch++; detach(r);
        emit(r, () -> r.listener.onFailure(r.id, r.group, cause));
    }
    /**
     * Iterates over a copy because failRequest, through detach, removes owners from this same set.
     */
    private void failOwners(Work item, Throwable cause) {
        for (Request r : new ArrayList<>(item.owners)) failRequest(r, cause); item.owners.clear();
    }
    /**
     * Drops any queued task for the request. A request without a plan is detached directly.
     * Otherwise the detach is queued as a CANCEL task, which has class 0 in compareTo and so sorts
     * among the most urgent work. It runs on the resolution thread after any task already in
     * progress.
     */
    private synchronized void cancelRequest(Request r) {
        if (r.cancelled) return; r.cancelled = true; r.terminal = true; r.verifying = false; r.epoch++;
        if (r.task != null) resolutions.remove(r.task);
        if (r.detached) { notifyAll(); return; }
        if (r.plan == null) detach(r);
        else { r.task = new Resolution(r, Resolution.CANCEL, r.epoch, ++order); try { resolutions.execute(r.task); } catch (RejectedExecutionException ignored) { } }
        notifyAll();
    }

    /**
     * Moves due retries back to PENDING. The deadline is compared by subtraction so that nanoTime
     * wraparound is handled. Entries whose object has left RETRY_WAIT are out of date and skipped.
     * Objects with no live owner become CANCELLED instead.
     */
    private void promoteRetries() {
        long now = System.nanoTime();
        while (!retries.isEmpty() && retries.peek().at - now <= 0) {
            Work item = retries.remove().work; if (item.phase != Phase.RETRY_WAIT) continue;
            if (!liveOwners(item)) { item.phase = Phase.CANCELLED; continue; }
            refreshPriority(item);
            if (closed) return;
            try { queue.retry(item.sha); item.phase = Phase.PENDING; if (item.priority == PublicDownloadQueue.Priority.REQUIRED) requiredPending.add(item.sha); }
            catch (Exception ex) { item.phase = Phase.FAILED; failOwners(item, ex); }
        }
    }
    private boolean eligible(boolean required) { return required ? !requiredPending.isEmpty() : queue.pendingCount() > 0; }
    /**
     * Under the monitor, each pass promotes due retries and then either claims a ticket or waits.
     * The wait is untimed when no retry is scheduled, and lasts until the earliest retry
     * otherwise. The download itself runs outside the lock. An interrupt from shutdownNow ends the
     * thread. Any other error fails every live request, and the loop then starts over.
     */
    private void workerLoop(boolean required) {
        while (true) try {
            claim: while (true) {
                PublicDownloadQueue.Ticket ticket; Work item;
                synchronized (this) {
                    while (true) {
                        if (closed) return; promoteRetries();
                        if (eligible(required)) {
                            ticket = queue.claim(); if (ticket == null) continue claim;
                            item = work.get(ticket.sha256); requiredPending.remove(ticket.sha256);
                            // A ticket for an unknown SHA is returned to the queue and raised as
                            // an error, which fails all requests.
                            if (item == null) { queue.failed(ticket); throw new IOException("Queue/coordinator ownership mismatch"); }
                            // An object whose owners have all gone is handed back as failed and
                            // marked CANCELLED without being fetched.
                            if (!liveOwners(item)) { queue.failed(ticket); item.phase = Phase.CANCELLED; continue claim; } item.phase = Phase.RUNNING; item.attempts++; break;
                        }
                        if (retries.isEmpty()) wait();
                        else { long delay = retries.peek().at - System.nanoTime(); if (delay > 0) TimeUnit.NANOSECONDS.timedWait(this, delay); }
                    }
                }
                process(ticket, item, required);
            }
        } catch (InterruptedException cancelled) { Thread.currentThread().interrupt(); return; }
        catch (Exception fatal) { synchronized (this) { for (Request r : new ArrayList<>(requests.values())) failRequest(r, fatal); notifyAll(); } }
    }
    /**
     * Downloads one claimed object. The cancel check stops the transfer on close, when no live
     * owner remains, or, on the required lane, when no REQUIRED owner remains, so that lane is not
     * held by background work.
     */
    private void process(PublicDownloadQueue.Ticket ticket, Work item, boolean required) {
        try {
            PublicObjectCache.Cancellation cancel = () -> closed || !liveOwners(item) || (required && !foregroundOwner(item));
            // The progress callback runs on the transfer path. It records bytes retained so far
            // for status() and adds newly transferred bytes to the network counter.
            File verified = backend.obtain(item.sha, item.size, cancel, (bytes, transferredBytes) -> {
                item.retainedBytes = bytes;
                if (transferredBytes > 0) networkBytes.addAndGet(transferredBytes);
            });
            // If the queue does not accept the completion, the object's state is left for the
            // queue to settle.
            if (!queue.complete(ticket, verified, cancel)) return;
            synchronized (this) { if (closed) return; item.file = verified; item.phase = Phase.VERIFIED;
                // Each live owner drops this SHA from pending, and any owner that now has nothing
                // pending starts its group check.
                for (Request r : new ArrayList<>(item.owners)) if (!r.cancelled && !r.terminal) { r.pending.remove(item.sha); maybeVerify(r); }
                notifyAll();
            }
        } catch (Exception ex) { synchronized (this) { if (closed || item.phase != Phase.RUNNING) return; queue.failed(ticket); item.phase = Phase.FAILED;
            if (!liveOwners(item)) { item.phase = Phase.CANCELLED; refreshPriority(item); }
            else if (required && !foregroundOwner(item)) { item.attempts = Math.max(0, item.attempts - 1); refreshPriority(item);
                if (!closed) try { queue.retry(item.sha); item.phase = Phase.PENDING; } catch (Exception repair) { failOwners(item, repair); }
            } else if (item.attempts < MAX_ATTEMPTS) { item.phase = Phase.RETRY_WAIT; refreshPriority(item);
                long delay = item.attempts == 1 ? 250 : 1000; retries.add(new Retry(item, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay)));
            } else { item.phase = Phase.FAILED; failOwners(item, ex); }
            notifyAll(); }
        }
    }
    public synchronized Status status() {
        int resolving = 0, pending = 0, running = 0, retry = 0, failed = 0, verified = 0;
        long available = 0L, total = 0L;
        // A request counts as resolving while it has no plan or while its group check is under
        // way.
        for (Request r : requests.values()) if (r.plan == null || r.verifying) resolving++;
        for (Work item : work.values()) {
            if (item.phase != Phase.CANCELLED) {
                total += item.size;
                // Objects still downloading contribute only the bytes their transfer has retained;
                // cancelled objects are left out of both totals.
                available += item.phase == Phase.VERIFIED ? item.size : item.retainedBytes;
            }
            switch (item.phase) {
                case PENDING: pending++; break; case RUNNING: running++; break; case RETRY_WAIT: retry++; break;
                case FAILED: failed++; break; case VERIFIED: verified++; break; case CANCELLED: break;
            }
        }
        return new Status(resolving, requests.size(), pending, running, retry, failed, verified, pendingCallbacks, closed, available,
                total, networkBytes.get());
    }
    /**
     * Failed objects do not keep the service alive.
     */
    public synchronized boolean hasWork() {
        // Live requests and undelivered callbacks keep hasWork true, as do objects that are
        // pending, running or waiting to retry.
        if (closed) return false;
        if (!requests.isEmpty() || pendingCallbacks > 0) return true;
        for (Work item : work.values()) {
            if (item.phase == Phase.PENDING || item.phase == Phase.RUNNING || item.phase == Phase.RETRY_WAIT) return true;
        }
        return false;
    }
    @Override public void close() {
        // The closed flag is set under the lock before the executors shut down, so every loop and
        // cancel check sees it. Each request is marked cancelled, which suppresses callbacks still
        // queued.
        synchronized (this) { if (closed) return; closed = true; queue.close(); for (Request r : requests.values()) { r.cancelled = true; r.terminal = true; r.epoch++; }
            requests.clear(); retries.clear(); requiredPending.clear(); pendingCallbacks = 0;
            // Unfinished objects become CANCELLED; verified and failed ones keep their phase for
            // status().
            for (Work item : work.values()) if (item.phase != Phase.VERIFIED && item.phase != Phase.FAILED) item.phase = Phase.CANCELLED; notifyAll(); }
        // shutdownNow is called outside the lock and interrupts worker threads blocked in wait(),
        // which then return.
        resolutions.shutdownNow(); workers.shutdownNow(); events.shutdownNow();
    }
    private enum Phase { PENDING, RUNNING, RETRY_WAIT, VERIFIED, FAILED, CANCELLED }
    /**
     * One shared entry per object SHA. owners lists the requests that need it. retainedBytes is
     * volatile because the transfer's progress callback writes it while status() reads it under
     * the monitor.
     */
    private static final class Work {
        final String sha; final long size; final Set<Request> owners = new HashSet<>(); Phase phase = Phase.PENDING; int attempts;
        PublicDownloadQueue.Priority priority; File file; volatile long retainedBytes;
        Work(String sha, long size, PublicDownloadQueue.Priority priority) { this.sha = sha; this.size = size; this.priority = priority; }
    }
    /**
     * pending holds the SHAs not yet verified; checked holds the files already confirmed by group
     * checks. Each increment of epoch invalidates older VERIFY tasks. cancelled is volatile
     * because the event thread reads it outside the lock.
     */
    private static final class Request {
        final String id, group; final PublicDownloadQueue.Priority priority; final Listener listener;
        final Set<String> pending = new HashSet<>(), checked = new HashSet<>(); PublicResourceResolver.Plan plan;
        volatile boolean cancelled; boolean terminal, detached, verifying, yielded; long epoch; Resolution task;
        Request(String id, String group, PublicDownloadQueue.Priority priority, Listener listener) { this.id = id; this.group = group; this.priority = priority; this.listener = listener; }
    }
    private static final class Retry { final Work work; final long at; Retry(Work work, long at) { this.work = work; this.at = at; } }
    private final class Resolution implements Runnable, Comparable<Resolution> {
        static final int RESOLVE = 0, VERIFY = 1, CANCEL = 2; final Request request; final int kind; final long epoch, order;
        Resolution(Request request, int kind, long epoch, long order) { this.request = request; this.kind = kind; this.epoch = epoch; this.order = order; }
        /**
         * Ranks by priority ordinal, with CANCEL tasks given class 0, then by creation order.
         */
        @Override public int compareTo(Resolution other) {
            int klass = Integer.compare(kind == CANCEL ? 0 : request.priority.ordinal(), other.kind == CANCEL ? 0 : other.request.priority.ordinal());
            return klass == 0 ? Long.compare(order, other.order) : klass;
        }
        @Override public void run() {
            if (kind == CANCEL) { synchronized (PublicDownloadCoordinator.this) { detach(request); PublicDownloadCoordinator.this.notifyAll(); } }
            else if (kind == VERIFY) verifyGroup(request, epoch); else resolve(request);
        }
    }
}
