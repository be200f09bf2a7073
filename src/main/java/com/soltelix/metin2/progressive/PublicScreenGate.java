/*
 * Gates the preparation of one screen's images on verified download results. A request first
 * registers with the download coordinator at REQUIRED priority. When the coordinator reports a
 * result, work on a single file thread checks the generation, the verification flags and that
 * every requested image maps to a verified object, then installs files through the asset view or
 * the domain. The installed directory then goes to the renderer on its executor. A 30-second
 * deadline bounds the render step, and exactly one outcome reaches the listener on the UI
 * executor. Each request holds one of 32 slots until it is delivered or closed.
 */
package com.soltelix.metin2.progressive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Prepares only selected displayable image members after domain readiness. */
public final class PublicScreenGate implements AutoCloseable {
    /**
     * Implementations must end by calling prepared or failed on the result; if neither arrives
     * within 30 seconds, the scheduled deadline fails the request.
     */
    public interface RenderPreparation {
        void prepare(String generation, File view, List<String> images, RenderResult result)
                throws Exception;
    }

    public interface RenderResult {
        /**
         * Accepted only if the generation equals the reader's current generation and decoded
         * contains every requested path; anything else is turned into failed.
         */
        void prepared(String generation, Set<String> decoded);
        void failed(Throwable failure);
    }

    public interface Listener {
        void onPrepared(PreparedScreen screen);
        void onFailure(Throwable failure);
    }

    /**
     * The decoded list is copied and wrapped, so later changes to the caller's list do not show
     * through; it holds the sorted requested paths, not the renderer's reported set.
     */
    public static final class PreparedScreen {
        public final String generation;
        public final String requestId;
        public final File viewDirectory;
        public final List<String> decodedImages;

        private PreparedScreen(String generation, String requestId, File viewDirectory,
                               List<String> decodedImages) {
            this.generation = generation;
            this.requestId = requestId;
            this.viewDirectory = viewDirectory;
            this.decodedImages = Collections.unmodifiableList(new ArrayList<>(decodedImages));
        }

        /** Image preparation never implies Play readiness. */
        public boolean readyForPlay() { return false; }
    }

    /**
     * Handle returned to the caller; state is 0 while live, 1 once closed, 2 while an outcome is
     * queued to the UI executor and 3 once delivered.
     */
    public final class Request implements AutoCloseable {
        private volatile Future<?> ioWork;
        private volatile ScheduledFuture<?> timeout;
        private volatile PublicDownloadCoordinator.RequestHandle work;
        private final AtomicInteger state = new AtomicInteger();
        private final AtomicBoolean released = new AtomicBoolean();
        private final AtomicBoolean projecting = new AtomicBoolean();

        /**
         * The released flag makes this run once, so the slot is returned a single time even when
         * close and delivery race.
         */
        private void release() {
            if (released.compareAndSet(false, true)) {
                requests.remove(this);
                slots.release();
            }
        }

        @Override
        public void close() {
            // Moves 0 or 2 to 1, while 1 and 3 are already final; closing during state 2 makes the
            // queued UI task fail its 2-to-3 swap, so the listener is never called.
            while (true) {
                int current = state.get();
                if (current == 1 || current == 3) {
                    return;
                }
                if (state.compareAndSet(current, 1)) {
                    break;
                }
            }
            if (work != null) work.cancel();
            if (ioWork != null) {
                ioWork.cancel(true);
                // Cancel alone would leave the cancelled task in the bounded 32-entry queue;
                // removing it frees that place if the task has not started.
                files.remove((Runnable) ioWork);
            }
            if (timeout != null) timeout.cancel(false);
            release();
        }
    }

    /**
     * Cap on distinct paths after duplicates are removed.
     */
    private static final int MAX_IMAGES = 4096;

    /**
     * One worker and a 32-entry queue; submissions beyond that are rejected and fail the request
     * instead of blocking the coordinator callback.
     */
    private final ThreadPoolExecutor files = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(32));
    /**
     * Remove-on-cancel is set in the constructor, so cancelled deadlines do not pile up in this
     * queue.
     */
    private final ScheduledThreadPoolExecutor deadlines = new ScheduledThreadPoolExecutor(1);
    private final Set<Request> requests = Collections.newSetFromMap(
            new java.util.concurrent.ConcurrentHashMap<Request, Boolean>());
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * At most 32 requests at once; tryAcquire makes prepare fail at once rather than wait.
     */
    private final Semaphore slots = new Semaphore(32);
    private final PublicCatalogueReader reader;
    private final PublicDownloadCoordinator coordinator;
    private final PublicAssetView view;
    private final RenderPreparation renderer;
    private final PublicFrontendSession.Domain domain;
    private final Executor renderExecutor;
    private final Executor uiExecutor;

    public PublicScreenGate(PublicCatalogueReader reader,
                            PublicDownloadCoordinator coordinator,
                            PublicAssetView view,
                            RenderPreparation renderer,
                            Executor renderExecutor,
                            Executor uiExecutor,
                            PublicFrontendSession.Domain domain) {
        this.domain = domain;
        if (reader == null || coordinator == null || view == null || renderer == null
                || renderExecutor == null || uiExecutor == null) {
            throw new IllegalArgumentException("Actual renderer/UI dispatchers are required");
        }
        deadlines.setRemoveOnCancelPolicy(true);
        this.reader = reader;
        this.coordinator = coordinator;
        this.view = view;
        this.renderer = renderer;
        this.renderExecutor = renderExecutor;
        this.uiExecutor = uiExecutor;
    }

    public PublicScreenGate(PublicCatalogueReader reader,
                            PublicDownloadCoordinator coordinator,
                            PublicAssetView view,
                            RenderPreparation renderer,
                            Executor renderExecutor,
                            Executor uiExecutor) {
        this(reader, coordinator, view, renderer, renderExecutor, uiExecutor, null);
    }

    /**
     * Validates, sorts and removes duplicate paths, takes a slot, then registers with the
     * coordinator; for example images b, a, b become the list a, b. Any exception after the slot
     * is taken closes the request, which gives the slot back.
     */
    public Request prepare(String generation, String requestId, Collection<String> images,
                           Listener listener) throws Exception {
        PublicContentIO.require(!closed.get() && images != null && listener != null,
                "Invalid screen request");
        List<String> uniquePaths = new ArrayList<>(new TreeSet<>(images));
        PublicContentIO.require(uniquePaths.size() <= MAX_IMAGES, "Screen image cap");
        // Every path must pass relative before a slot is taken, so a bad path costs nothing.
        for (String path : uniquePaths) PublicContentIO.relative(path);
        PublicContentIO.require(slots.tryAcquire(), "Too many active screen preparations");
        Request activeRequest = new Request();
        requests.add(activeRequest);
        try {
            // Rechecked after adding to requests: a gate close whose loop ran before the add would
            // otherwise never close this request.
            if (closed.get()) {
                activeRequest.close();
                throw new java.io.IOException("Screen gate closed");
            }
            activeRequest.work = coordinator.request(generation, PublicDownloadQueue.Priority.REQUIRED,
                    requestId, new PublicDownloadCoordinator.Listener() {
                        @Override
                        public void onResult(PublicDownloadCoordinator.Result result) {
                            // The projecting flag lets only the first result start file work;
                            // later results for the same request are ignored.
                            if (!live(activeRequest) || !activeRequest.projecting.compareAndSet(false, true)) {
                                return;
                            }
                            try {
                            activeRequest.ioWork = files.submit(() -> {
                                try {
                                    // The reader's generation is read now, so a result for a
                                    // generation replaced since the request fails here.
                                    PublicContentIO.require(live(activeRequest)
                                            && reader.generation.equals(result.generation),
                                            "Screen generation superseded");
                                    PublicContentIO.require(result.verifiedObjectsMap.size()
                                            <= 10000, "Screen object budget exceeded");
                                    PublicContentIO.require(result.objectsVerified
                                            && result.staticClosureComplete
                                            && result.unknown.isEmpty() && result.blockers.isEmpty(),
                                            "Screen dependencies unresolved");
                                    for (String path : uniquePaths) {
                                        // The path must resolve to a String key that is present in
                                        // the verified object map.
                                        Object object = reader.lookup("paths", path);
                                        PublicContentIO.require(object instanceof String
                                                        && result.verifiedObjectsMap.containsKey(object),
                                                "Screen image outside verified group");
                                    }
                                    // The supplier lets the projection stop once the request is no
                                    // longer live.
                                    PublicAssetView.Result projection = domain == null
                                            ? view.prepare(result.verifiedObjectsMap,
                                            () -> !live(activeRequest))
                                            : domain.append(reader, result.verifiedObjectsMap,
                                            () -> !live(activeRequest));
                                    PublicContentIO.require(live(activeRequest)
                                                    && projection.installedPaths.containsAll(uniquePaths),
                                            "Screen files incomplete");

                                    // Scheduled only now, so the deadline covers the render step
                                    // alone; if the deadline executor is shut down, the rejection
                                    // reaches the catch below and fail does nothing because the
                                    // gate is closed.
                                    activeRequest.timeout = deadlines.schedule(() -> {
                                        fail(activeRequest, listener,
                                                new java.io.IOException("Screen image preparation timed out"));
                                    }, 30, TimeUnit.SECONDS);
                                    // A close that ran before the timeout field was set could not
                                    // cancel it, so it is cancelled here.
                                    if (!live(activeRequest)) {
                                        activeRequest.timeout.cancel(false);
                                        return;
                                    }
                                    renderExecutor.execute(() -> {
                                        if (!live(activeRequest)) return;
                                        try {
                                            renderer.prepare(result.generation, projection.viewDirectory,
                                                    Collections.unmodifiableList(uniquePaths),
                                                    new RenderResult() {
                                                        @Override
                                                        public void prepared(String acknowledgedGeneration,
                                                                             Set<String> decoded) {
                                                            if (!live(activeRequest)) return;
                                                            if (!reader.generation.equals(acknowledgedGeneration)
                                                                    || decoded == null
                                                                    || !decoded.containsAll(uniquePaths)) {
                                                                failed(new java.io.IOException(
                                                                        "Incomplete screen image acknowledgement"));
                                                                return;
                                                            }
                                                            // The screen lists the requested paths, even if
                                                            // decoded reported extra names.
                                                            deliver(activeRequest, listener,
                                                                    new PreparedScreen(acknowledgedGeneration,
                                                                            requestId, projection.viewDirectory,
                                                                            uniquePaths), null);
                                                        }

                                                        @Override
                                                        public void failed(Throwable failure) {
                                                            fail(activeRequest, listener, failure);
                                                        }
                                                    });
                                        } catch (Exception failure) {
                                            fail(activeRequest, listener, failure);
                                        }
                                    });
                                } catch (Exception failure) {
                                    fail(activeRequest, listener, failure);
                                }
                            });
                            // Close may run before ioWork is assigned and so miss it; this cancels
                            // and dequeues the task in that case.
                            if (!live(activeRequest) && activeRequest.ioWork != null) {
                                activeRequest.ioWork.cancel(true);
                                files.remove((Runnable) activeRequest.ioWork);
                            }
                            } catch (RejectedExecutionException busy) {
                                fail(activeRequest, listener, busy);
                            }
                        }
                        @Override
                        public void onFailure(String generation, String metadata, Throwable failure) {
                            fail(activeRequest, listener, failure);
                        }
                    });
            // A close or failure during coordinator.request may have seen work still null, so the
            // coordinator work is cancelled here.
            if (!live(activeRequest)) activeRequest.work.cancel();
            return activeRequest;
        } catch (Exception failure) {
            activeRequest.close();
            throw failure;
        }
    }

    private boolean live(Request activeRequest) {
        return !closed.get() && activeRequest.state.get() == 0;
    }

    /**
     * A null failure is replaced so the listener always gets a Throwable.
     */
    private void fail(Request activeRequest, Listener listener, Throwable failure) {
        deliver(activeRequest, listener, null,
                failure == null ? new java.io.IOException("Screen preparation failed") : failure);
    }

    /**
     * The 0-to-2 swap picks a single outcome among success, failure, render acknowledgement and
     * timeout; later callers return silently. The UI task then swaps 2 to 3 and releases the slot
     * before calling the listener.
     */
    private void deliver(Request activeRequest, Listener listener,
                         PreparedScreen prepared, Throwable failure) {
        if (closed.get() || !activeRequest.state.compareAndSet(0, 2)) return;
        if (activeRequest.timeout != null) activeRequest.timeout.cancel(false);
        try {
            uiExecutor.execute(() -> {
                // The gate closed after the outcome was queued, so the request is closed and its
                // slot returned without calling the listener.
                if (closed.get()) {
                    activeRequest.close();
                    return;
                }
                if (!activeRequest.state.compareAndSet(2, 3)) return;
                activeRequest.release();
                if (failure == null) listener.onPrepared(prepared);
                else listener.onFailure(failure);
            });
        } catch (RejectedExecutionException rejected) {
            // With no UI task queued, closing returns the slot; the listener is not called.
            activeRequest.close();
        }
    }

    @Override
    public void close() {
        // Runs once; each request is closed before shutdownNow interrupts the file thread and
        // drops pending deadlines, and prepare rechecks closed for requests being registered
        // meanwhile.
        if (!closed.compareAndSet(false, true)) return;
        for (Request activeRequest : requests) activeRequest.close();
        files.shutdownNow();
        deadlines.shutdownNow();
    }
}
