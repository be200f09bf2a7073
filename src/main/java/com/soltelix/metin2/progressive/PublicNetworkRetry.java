/*
 * Retries a delivery call until it succeeds, is cancelled, or fails with something other than a
 * network interruption or EOF. After the first such failure it registers a default-network
 * callback that only wakes the waiting thread. It tells State when it is waiting and backs off
 * from one second, doubling up to thirty. Each pause lasts at least the backoff and then continues
 * until the active network has internet capability.
 */
package com.soltelix.metin2.progressive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

/** Keeps one public delivery operation alive while Android drops/restores connectivity. */
final class PublicNetworkRetry implements AutoCloseable {
    /**
     * Called with true before each wait and with false in a finally block, so the false call also
     * follows a cancel.
     */
    interface State {
        void waiting(boolean active);
    }

    private final ConnectivityManager connectivity;
    private final PublicObjectCache.Cancellation cancellation;
    private final State state;
    private final Object signal = new Object();
    /**
     * Registration happens once at most, and close uses this flag to know whether to unregister.
     */
    private boolean registered;
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) { changed(); }
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities value) {
                    changed();
                }
                @Override
                public void onLost(Network network) { changed(); }
                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) { changed(); }
            };

    PublicNetworkRetry(Context context, PublicObjectCache.Cancellation cancellation, State state) {
        connectivity = context.getSystemService(ConnectivityManager.class);
        this.cancellation = cancellation;
        this.state = state;
    }

    <T> T run(Callable<T> work) throws Exception {
        long delay = 1000;
        while (true) {
            check();
            try {
                return work.call();
            } catch (PublicHttpsTransport.NetworkInterruption | EOFException interrupted) {
                check();
                if (!registered && connectivity != null) {
                    connectivity.registerDefaultNetworkCallback(callback);
                    registered = true;
                }
                state.waiting(true);
                try {
                    awaitNetwork(delay);
                } finally {
                    state.waiting(false);
                }
                // Delays go 1, 2, 4, 8 and 16 seconds, then 30 seconds from then on.
                delay = Math.min(delay * 2, 30000);
            }
        }
    }

    private void awaitNetwork(long delay) throws Exception {
        // canRetry and wait run under the lock that changed() takes, so a callback between them is
        // not lost.
        synchronized (signal) {
            // Wait out the full backoff, then keep waiting until a usable network appears.
            long deadline = SystemClock.elapsedRealtime() + delay;
            while (true) {
                check();
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0 && canRetry()) {
                    return;
                }
                // The loop absorbs spurious wakeups; past the deadline it rechecks every 15
                // seconds or on any callback.
                signal.wait(remaining > 0 ? remaining : 15000);
            }
        }
    }

    private boolean canRetry() {
        // Without a ConnectivityManager the retry proceeds as soon as the backoff ends.
        if (connectivity == null) {
            return true;
        }
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = network == null
                ? null : connectivity.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * run does not catch InterruptedIOException, so cancelling ends the retry.
     */
    private void check() throws InterruptedIOException {
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Public network retry cancelled");
        }
    }

    private void changed() {
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    @Override
    public void close() {
        if (registered) {
            connectivity.unregisterNetworkCallback(callback);
        }
    }
}
