package com.soltelix.metin2.progressive;

import static com.soltelix.metin2.progressive.PublicContentIO.require;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Coordinates required frontend objects, native/frontend layers, asset view and runtime activation. */
public final class PublicFrontendPreparation implements AutoCloseable {
  /** Ownership states for the prepared frontend. */
  public enum State { DOWNLOADING, PREPARING, OFFERED, FAILED, CANCELLED }

  /** Callback that hands a fully prepared session to the next startup stage. */
  public interface Sink {
    void offer(PublicCatalogueReader reader, PublicFrontendSession session,
               PublicFrontendRuntime.Receipt receipt) throws Exception;
  }

  // Dependencies and required groups are fixed at construction.
  private final PublicCatalogueReader reader;
  private final PublicDownloadCoordinator coordinator;
  private final PublicFrontendSession.Domain domain;
  private final File directory;
  private final Sink sink;
  private final Set<String> required;
  // Mutable preparation state.
  private final Set<String> finished = new HashSet<>();
  private final Map<String, Long> objects = new LinkedHashMap<>();
  private final List<PublicDownloadCoordinator.RequestHandle> handles =
      new ArrayList<>();
  /**
   * The daemon thread does not keep the process alive. The executor runs a single preparation and
   * is shut down afterwards.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(
      runnable -> {
        Thread thread = new Thread(runnable, "PublicFrontendPrepare");
        thread.setDaemon(true);
        return thread;
      });
  private boolean started;
  private volatile boolean cancelled;
  private volatile Throwable failure;
  private volatile State state = State.DOWNLOADING;

  // Establishes the authenticated catalogue and mandatory closures prepared by this object.
  public PublicFrontendPreparation(PublicCatalogueReader reader,
                                   PublicDownloadCoordinator coordinator,
                                   PublicFrontendSession.Domain domain,
                                   File directory,
                                   Collection<String> required,
                                   Sink sink) throws Exception {
    require(reader != null && coordinator != null && domain != null &&
            directory != null && required != null && sink != null,
        "Missing frontend pipeline dependencies");
    this.reader = reader;
    this.coordinator = coordinator;
    this.domain = domain;
    this.directory =
        directory.getCanonicalFile();
    this.sink = sink;
    // The directory must already be canonical: a path whose absolute form differs from its
    // canonical form, such as one with "..", "." or a symbolic link, is rejected.
    require(this.directory.equals(directory.getAbsoluteFile()),
        "Canonical frontend directory required");
    this.required = new LinkedHashSet<>(required);
    // Comparing sizes rejects duplicates in the caller's collection. The set must hold between one
    // and 32 groups.
    require(!this.required.isEmpty() &&
            this.required.size() == required.size() &&
            this.required.size() <= 32,
        "Explicit distinct required groups needed");
    for (String group : this.required
                 .toArray(new String[
                     0])) {
      // The null check runs after copying because a LinkedHashSet accepts one null element.
      require(group != null &&
                  !group.isEmpty(),
          "Invalid required group");
    }
  }

  /** Requests only the groups required to make the visible frontend usable. */
  public synchronized void start() throws Exception {
    require(!started && !cancelled,
            "Frontend preparation already started");
    started = true;
    // The random prefix keeps request ids from different preparations apart. The index makes each
    // id unique within this one, for example "frontend-<uuid>-0", "frontend-<uuid>-1".
    String prefix = "frontend-" +
                    UUID.randomUUID() + "-";
    int index = 0;
    try {
      for (String group : required.toArray(new String[0])) {
        // The foreground owner depends on exact requests and is cancelled with it.
        handles.add(coordinator.request(
            group, PublicDownloadQueue.Priority.REQUIRED, prefix + index++,
            new PublicDownloadCoordinator.Listener() {
              @Override public void onResult(
                  PublicDownloadCoordinator.Result result) {
                accept(result);
              }
              @Override public void onFailure(String requestId, String group,
                                              Throwable cause) {
                fail(cause);
              }
            }));
      }
    } catch (Exception error) {
      // Handles issued before the error are cancelled by fail, then the caller still sees the
      // exception.
      fail(error);
      throw error;
    }
  }

  // Starts a foreground pipeline from an already verified complete catalogue.
  synchronized void startComplete(Map<String, Long> verified)
      throws Exception {
    // This path skips downloads and goes straight to PREPARING using the complete view and runtime
    // variants.
    require(!started && !cancelled && verified != null &&
                !verified.isEmpty(),
            "Verified complete catalogue required");
    started = true;
    state = State.PREPARING;
    worker.execute(() -> prepare(verified, true));
  }

  private synchronized void accept(
      PublicDownloadCoordinator.Result result) {
    // Group completions are matched to this session before authenticated accumulation.
    if (cancelled || state != State.DOWNLOADING) return;
    try {
      // Required groups are distinct and immutable per preparation object.
      require(reader.generation.equals(result.generation) &&
                  required.contains(result.group) &&
                  finished.add(result.group) &&
                  result.objectsVerified &&
                  result.staticClosureComplete &&
                  result.unknown.isEmpty() &&
                  result.blockers.isEmpty(),
          "Required frontend closure unresolved");
      for (Map.Entry<String, Long> object :
           result.verifiedObjectsMap.entrySet()) {
        // Cross-group assignments to an object must agree exactly.
        Long previous = objects.put(object.getKey(), object.getValue());
        require(previous == null || previous.equals(object.getValue()),
            "Frontend object identity conflict");
      }
      // The cap applies to the union of all groups' objects, not to each group.
      require(objects.size() <= 100000,
          "Frontend object cap");
      // finished only ever holds required groups, so equality means every required group has
      // completed.
      if (!finished.equals(required)) return;
      // This is set under the lock before queueing, so later completions return early and prepare
      // is queued once.
      state = State.PREPARING;
      // The worker gets a copy so it never reads the map this lock guards.
      Map<String, Long> snapshot = new LinkedHashMap<>(objects);
      worker.execute(() -> prepare(snapshot, false));
    } catch (Exception error) {
      fail(error);
    }
  }

  private void prepare(Map<String, Long> verified, boolean complete) {
    // Blocking layer preparation runs serially off the UI thread.
    PublicObjectCache.Cancellation cancellation =
        () -> cancelled || Thread.currentThread().isInterrupted();
    PublicFrontendSession opened = null;
    boolean handedOff = false;
    try {
      require(!cancellation.cancelled(), "Frontend cancelled");
      File objectDirectory = new File(directory, "objects");
      File viewDirectory = new File(directory, "views");
      // Every required root is verified before view publication.
      PublicNativeBindings.Result bindings =
          PublicNativeBindings.verify(
              reader, reader.authenticatedRootCopy(), objectDirectory,
              cancellation);
      // Asset views are built inside the domain's publication scope.
      long assetStart = SystemClock.elapsedRealtime();
      PublicAssetView.Result views =
          domain.withPublication(
              () -> {
                PublicAssetView assetView = new PublicAssetView(
                    viewDirectory, reader, objectDirectory);
                return complete
                    ? assetView.prepareComplete(
                          verified, cancellation)
                    : assetView.prepare(verified, cancellation);
              }, cancellation);
      PublicContentIO.startupTiming("asset_view", assetStart);
      // Opens the session and prepares the Python runtime.
      long runtimeStart = SystemClock.elapsedRealtime();
      opened = domain.open(
          reader, bindings, views, cancellation, complete);
      PublicFrontendRuntime.Receipt receipt =
          complete
              ? PublicFrontendRuntime.prepare(
                    opened, reader, cancellation, views.completePaths,
                    verified)
              : PublicFrontendRuntime.prepare(
                    opened, reader, cancellation);
      PublicContentIO.startupTiming("python_runtime", runtimeStart);
      // This is the last cancellation check. Past it the session is handed to the sink.
      require(!cancellation.cancelled(),
          "Frontend cancelled before handoff");
      sink.offer(reader, opened, receipt);
      // OFFERED is recorded only after offer returns, unless close or a failure came first. If
      // offer throws, the state becomes FAILED and the session is closed below.
      synchronized (this) { if (state == State.PREPARING) state = State.OFFERED; }
      handedOff = true;
    } catch (Exception error) {
      // Every preparation failure cancels the pipeline and is reported centrally.
      fail(error);
    } finally {
      // A session that was not handed off is closed.
      if (opened != null && !handedOff) opened.close();
      worker.shutdown();
    }
  }

  /**
   * The first terminal state wins, and later failures are neither logged nor recorded.
   */
  private synchronized void fail(Throwable error) {
    // Only one terminal transition is recorded.
    if (state == State.OFFERED || state == State.FAILED ||
        state == State.CANCELLED)
      return;
    // A null cause is replaced, so failure() is non-null whenever the state is FAILED.
    failure =
        error == null
            ? new IOException(
                  "Frontend preparation failed")
            : error;
    state = State.FAILED;
    Log.e("SoltelixPublicPatcher",
        "Could not prepare verified frontend", failure);
    for (PublicDownloadCoordinator.RequestHandle handle : handles)
      handle.cancel();
    worker.shutdown();
  }

  /** Returns the ownership error; callers must not activate after failure. */
  public Throwable failure() { return failure; }
  /** Returns the state used by the UI/startup owner. */
  public State state() { return state; }

  /** Cancels every foreground request and prevents activation. */
  @Override public synchronized void close() {
    // The flag is set first so a running prepare stops at its next cancellation check. OFFERED and
    // FAILED are kept.
    cancelled = true;
    if (state != State.OFFERED && state != State.FAILED)
      state = State.CANCELLED;
    for (PublicDownloadCoordinator.RequestHandle handle : handles)
      handle.cancel();
    worker.shutdown();
  }
}
