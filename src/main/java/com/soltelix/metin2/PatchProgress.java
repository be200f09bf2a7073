/*
 * Tracks two independent measures of a patch. The first is per-unit byte positions that sum to
 * done out of total; the second is a cumulative wire counter sampled over time to derive speed.
 * Callers plan each unit, then report positions and received bytes. snapshot trims old samples and
 * freezes done, total and rate into a Snapshot, which formats percent, sizes, speed and remaining
 * time. All shared state is guarded by the object's monitor.
 */
package com.soltelix.metin2;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

// Byte progress is explicit and separated from wire accounting. Each unit is planned once,
// while speed and estimates describe only bytes received on the wire.
final class PatchProgress {
    /**
     * The window is 8 seconds in nanoseconds, so every now argument must come from the same
     * nanosecond clock.
     */
    private static final long RATE_WINDOW_NS = 8_000_000_000L;

    private final Map<String, Long> sizes = new HashMap<>();
    private final Map<String, Long> positions = new HashMap<>();
    /**
     * Each sample is {time, cumulative wire bytes}, ordered oldest first.
     */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private long total;
    private long done;
    private long wire;

    synchronized void plan(String key, long size, long alreadyApplied) {
        // Repeat plans for a key are ignored, so no unit is ever counted twice in total or done.
        if (sizes.containsKey(key)) return;
        sizes.put(key, size);
        // Already applied bytes are clamped to the unit's size.
        long applied = Math.max(0, Math.min(size, alreadyApplied));
        positions.put(key, applied);
        total += size;
        done += applied;
    }

    // Moves a unit's position, clamped to its size; done follows the difference in either direction.
    synchronized void position(String key, long position) {
        // The key must already be planned; a missing size makes this unboxing throw
        // NullPointerException.
        long size = sizes.get(key);
        long clamped = Math.max(0, Math.min(size, position));
        // Example: with size 100, moving from position 80 to 50 lowers done by 30.
        done += clamped - positions.get(key);
        positions.put(key, clamped);
    }

    synchronized void start(long now) {
        // A baseline sample is added only when there are none, so rate measurement starts at the
        // first start or receipt.
        if (samples.isEmpty()) samples.add(new long[]{ now, wire });
    }

    synchronized void received(long bytes, long now) {
        start(now);
        wire += bytes;
        samples.add(new long[]{ now, wire });
        trim(now);
    }

    private void trim(long now) {
        // Keep the newest sample preceding the 8-second window so idle/paused transfers naturally
        // converge to 0.
        while (samples.size() > 1) {
            Iterator<long[]> it = samples.iterator();
            it.next();
            // Example: with samples at 0, 3 and 9 s and now at 10 s, the window starts at 2 s. The
            // second sample at 3 s is inside it, so the 0 s sample is kept as the baseline.
            long afterFirst = it.next()[0];
            if (afterFirst > now - RATE_WINDOW_NS) break;
            samples.removeFirst();
        }
    }

    synchronized Snapshot snapshot(long now) {
        trim(now);
        double rate = 0;
        if (!samples.isEmpty()) {
            long[] first = samples.getFirst();
            double elapsed = (now - first[0]) / 1_000_000_000.0;
            // Rate is wire bytes since the oldest kept sample divided by elapsed seconds. It stays
            // 0 until a full second has passed; for example, 12 MB over 8 s gives 1.5 MB/s.
            if (elapsed >= 1) rate = (wire - first[1]) / elapsed;
        }
        return new Snapshot(done, total, rate);
    }

    static final class Snapshot {
        final long done;
        final long total;
        final double rate;

        Snapshot(long done, long total, double rate) {
            this.done = done;
            this.total = total;
            this.rate = rate;
        }

        int percent() {
            // Returns per-mille, 0 to 1000 while done ≤ total. An empty plan reports 1000, shown
            // as complete.
            return total == 0 ? 1000 : (int) (done * 1000.0 / total);
        }

        String detail() {
            // Seconds remaining are rounded up, and -1 means there is no rate yet. Example: 90 MB
            // left at 1.5 MB/s is 60 s, shown as ~1 min. 61 s rounds up to ~2 min.
            long remaining = rate > 0 ? (long) Math.ceil((total - done) / rate) : -1;
            String estimate;
            if (remaining < 0) estimate = "Calculando tiempo…";
            else if (remaining >= 3600) {
                // Example: 3725 s prints ~1 h 02 min.
                estimate = String.format(Locale.US, "~%d h %02d min", remaining / 3600, (remaining % 3600) / 60);
            } else if (remaining >= 60) {
                estimate = "~" + ((remaining + 59) / 60) + " min";
            } else estimate = "~" + remaining + " s";
            String speed = rate > 0 ? String.format(Locale.US, "%.2f MB/s", rate / 1_000_000) : "Midiendo velocidad…";
            return String.format(Locale.US, "%.1f%% · %.1f / %.1f MB · %s · %s",
                    percent() / 10.0, done / 1_000_000.0, total / 1_000_000.0, speed, estimate);
        }
    }
}
