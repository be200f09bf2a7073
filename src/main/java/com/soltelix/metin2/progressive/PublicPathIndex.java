/*
 * Maps content hashes back to the catalogue paths that reference them. The first visit builds a
 * hash-to-paths index from the whole "paths" dataset, and later visits reuse it. visit is
 * synchronized, so the one-time build and lookups never overlap on one instance. Records are
 * validated, the build is bounded, and cancellation is checked between records.
 */
package com.soltelix.metin2.progressive;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PublicPathIndex {
    private final PublicCatalogueReader reader;
    final String root;
    /**
     * Stays null until a build completes. Because the build fills a local map, a cancelled or
     * failed build leaves this null and the next call rebuilds.
     */
    private Map<String, List<String>> paths;

    PublicPathIndex(PublicCatalogueReader reader) {
        this.reader = reader;
        this.root = reader.rootSha256;
    }

    synchronized void visit(Collection<String> hashes,
            PublicCatalogueReader.RecordVisitor visitor, PublicObjectCache.Cancellation cancel)
            throws Exception {
        if (paths == null) {
            Map<String, List<String>> built = new HashMap<>();
            // Single-element arrays act as counters that the lambda can mutate.
            int[] entries = {0};
            long[] bytes = {0};
            reader.visit("paths", (path, value) -> {
                check(cancel);
                PublicContentIO.require(value instanceof String, "Invalid indexed path");
                PublicContentIO.relative(path);
                String hash = (String) value;
                PublicContentIO.hashName(hash);
                bytes[0] = Math.addExact(bytes[0], path.getBytes("UTF-8").length);
                // Caps the index at 200,000 entries and 32 MiB (33,554,432 bytes) of UTF-8 path
                // bytes; addExact throws on overflow.
                PublicContentIO.require(++entries[0] <= 200_000
                        && bytes[0] <= 32L << 20, "Path index budget exceeded");
                // Several paths can share one hash, so each hash maps to a list.
                built.computeIfAbsent(hash, ignored -> new ArrayList<>()).add(path);
            });
            check(cancel);
            this.paths = built;
        }
        for (String hash : hashes) {
            check(cancel);
            PublicContentIO.hashName(hash);
            List<String> found = paths.get(hash);
            // Hashes with no indexed path are skipped without error.
            if (found == null) continue;
            for (String path : found) {
                check(cancel);
                visitor.accept(path, hash);
            }
        }
    }

    private static void check(PublicObjectCache.Cancellation cancel) throws IOException {
        // A null cancellation counts as cancelled, just as thread interruption does.
        if (cancel == null || cancel.cancelled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Path index cancelled");
        }
    }
}
