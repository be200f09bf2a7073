/*
 * Relays native requests for optional resource groups to a bound patch service and reports each
 * outcome back through the native bridge. The constructor starts and binds the service and arms a
 * 3-second watchdog. Each request is checked against the session identity, kept in pending by id,
 * and sent once a binder exists. The connection callbacks, delayed retries and finish all share
 * pending and submitted. A pending id is acknowledged at most once, through finish, and close
 * drops everything without acknowledging.
 */
package com.soltelix.metin2.progressive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class PublicOptionalGroups implements AutoCloseable {
    private final Activity activity;
    private final PublicFrontendSession.Request identity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insertion order makes a reconnect resubmit requests in the order they arrived; request caps
     * this map at 64 distinct ids.
     */
    private final Map<Long, String> pending = new LinkedHashMap<>();
    /**
     * Ids already handed to prepareOptional, so a retry or a resubmission after reconnecting
     * cannot start a second job; close cancels exactly these.
     */
    private final Set<Long> submitted = new HashSet<>();
    private PublicPatchService.LocalBinder binder;
    private boolean bound;
    private boolean closed;
    /**
     * Set once binding cannot yield a usable binder, so new requests are answered false at once
     * instead of waiting.
     */
    private boolean connectionFailed;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder value) {
            // Callbacks that arrive after close are ignored, so nothing is resubmitted over a
            // released connection.
            if (closed) {
                return;
            }
            // A binder of any other type cannot be used, so every waiting request is failed.
            if (!(value instanceof PublicPatchService.LocalBinder)) {
                failPending();
                return;
            }
            connectionFailed = false;
            binder = (PublicPatchService.LocalBinder) value;
            // Iterates over a copy because submit can reach finish, which removes entries from
            // pending.
            for (Map.Entry<Long, String> entry : new ArrayList<>(pending.entrySet())) {
                submit(entry.getKey(), entry.getValue());
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // connectionFailed stays unchanged here, so while still bound, later requests queue
            // and wait for a reconnection.
            binder = null;
            failPending();
        }
        @Override public void onNullBinding(ComponentName name) {
            binder = null;
            connectionFailed = true;
            failPending();
        }
        @Override public void onBindingDied(ComponentName name) {
            binder = null;
            connectionFailed = true;
            failPending();
        }
    };

    PublicOptionalGroups(Activity activity, PublicFrontendSession.Request identity) {
        this.activity = activity;
        this.identity = identity;
        try {
            Intent intent = new Intent(activity, PublicPatchService.class);
            // From API 26 the foreground variant is used. Starting the service as well as binding
            // it keeps it running independently of this binding.
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
            else activity.startService(intent);
            // Records whether bindService accepted the connection; close unbinds only in that
            // case.
            bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException exception) {
            // A failure to start or bind makes every later request fail immediately.
            connectionFailed = true;
            bound = false;
            Log.w("ProgressiveOptional", "Resource Service unavailable", exception);
        }
        // Watchdog: if no binder has arrived after 3000 ms, queued requests fail and later ones
        // fail at once; close removes this callback.
        main.postDelayed(() -> {
            if (!closed && binder == null) {
                connectionFailed = true;
                failPending();
            }
        }, 3000L);
    }

    void request(String group, long id, String nonce, String root, String generation) {
        if (closed) return;
        // A wrong nonce, root or generation, an id of zero or less, or a null group or one longer
        // than 4096 chars is rejected with an immediate false ack. A 65th distinct pending id is
        // rejected the same way, and none of these is recorded.
        if (!identity.nonce.equals(nonce) || !identity.rootSha256.equals(root)
                || !identity.generation.equals(generation) || id <= 0
                || group == null || group.length() > 4096
                || pending.size() >= 64 && !pending.containsKey(id)) {
            ack(group, id, false);
            return;
        }
        // A repeat of an already pending id is neither queued again nor acked; the first outcome
        // answers it.
        if (pending.containsKey(id)) return;
        pending.put(id, group);
        if (binder != null) submit(id, group);
        else if (!bound || connectionFailed) {
            finish(id, group, false);
        }
    }
    private void submit(long id, String group) {
        // The group check makes a stale retry do nothing once its id has finished or been reused
        // for a different group.
        if (closed || binder == null || !group.equals(pending.get(id))) return;
        PublicPatchService.Snapshot snapshot = binder.snapshot();
        if (snapshot.preparing) {
            // Polls every 250 ms while the service prepares, with no count limit; polling stops on
            // close or when the id leaves pending.
            main.postDelayed(() -> submit(id, group), 250L);
            return;
        }
        if (!binder.resourceSessionReady()
                || !identity.generation.equals(snapshot.generation)) {
            finish(id, group, false);
            return;
        }
        // A second submission of the same id, for example after a reconnect, returns here.
        if (!submitted.add(id)) return;
        // The job key combines the session nonce and the id, and close rebuilds the same key to
        // cancel the job.
        binder.prepareOptional(group, "native-group-" + identity.nonce + "-" + id,
                new PublicPatchService.OptionalListener() {
            @Override public void onFilesAvailable(PublicGroupPublisher.Receipt receipt) {
                // Accepted only when the receipt's root, generation and group all match this
                // request.
                finish(id, group, identity.rootSha256.equals(receipt.rootSha256)
                        && identity.generation.equals(receipt.generation)
                        && group.equals(receipt.group));
            }
            @Override public void onFailure(Throwable failure) {
                Log.w("ProgressiveOptional", "Resource group unavailable: " + group, failure);
                finish(id, group, false);
            }
        });
    }
    private void finish(long id, String group, boolean accepted) {
        if (closed || !group.equals(pending.get(id))) return;
        // Both sets are cleared before acking, so any later callback for this id fails the pending
        // check.
        pending.remove(id); submitted.remove(id);
        ack(group, id, accepted);
    }
    private void ack(String group, long id, boolean accepted) {
        try {
            PublicNativeMount.nativeGroupFiles(group, id, identity.nonce, identity.rootSha256,
                    identity.generation, accepted);
        } catch (UnsatisfiedLinkError exception) {
            Log.w("ProgressiveOptional", "Native group bridge unavailable", exception);
        }
    }
    private void failPending() {
        for (Map.Entry<Long, String> entry : new ArrayList<>(pending.entrySet())) {
            finish(entry.getKey(), entry.getValue(), false);
        }
    }
    @Override public void close() {
        // Idempotent. Ids still pending are discarded unacknowledged, and IllegalArgumentException
        // from unbindService is swallowed.
        if (closed) return;
        closed = true;
        main.removeCallbacksAndMessages(null);
        if (binder != null) {
            for (Long id : submitted) {
                binder.cancel("native-group-" + identity.nonce + "-" + id);
            }
        }
        pending.clear(); submitted.clear(); binder = null;
        if (bound) {
            try { activity.unbindService(connection); }
            catch (IllegalArgumentException ignored) {}
            bound = false;
        }
    }
}
