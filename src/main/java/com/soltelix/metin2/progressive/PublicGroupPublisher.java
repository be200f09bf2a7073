/*
 * Installs the verified objects of one download result into a frontend domain, in bounded batches.
 * The result must belong to the reader's generation, be fully verified and statically closed, and
 * have no unknowns or blockers. publish counts how many indexed paths refer to each verified
 * object, then walks the objects in sorted key order and flushes a batch to domain.append before
 * either the batch's byte total or its size-times-reference-count total would pass 268435456 (256
 * MiB). Cancellation and thread interrupt are checked throughout and end the run with
 * InterruptedIOException.
 */
package com.soltelix.metin2.progressive;

import static com.soltelix.metin2.progressive.PublicContentIO.require;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Publishes one fully static-closed, verified group. */
public final class PublicGroupPublisher {
    public static final class Receipt {
        public final String rootSha256, generation, group;
        public final int objects, paths;

        Receipt(PublicCatalogueReader reader, String group, int objects, int paths) {
            rootSha256 = reader.rootSha256; generation = reader.generation;
            this.group = group;
            this.objects = objects; this.paths = paths;
        }
    }

    public static Receipt publish(PublicCatalogueReader reader, PublicFrontendSession.Domain domain,
            PublicDownloadCoordinator.Result result, PublicObjectCache.Cancellation cancellation)
            throws Exception {
        require(reader != null && domain != null && result != null && cancellation != null,
                "Missing group publisher inputs");
        require(reader.generation.equals(result.generation) && result.objectsVerified
                && result.staticClosureComplete && result.unknown.isEmpty()
                && result.blockers.isEmpty(), "Optional group dependencies unresolved");
        Map<String, Integer> references = new HashMap<>();
        // Only references whose value is a String key of the verified map are counted.
        // Unreferenced objects keep a weight of 0.
        domain.pathIndex(reader).visit(result.verifiedObjectsMap.keySet(), (path, sha) -> {
            check(cancellation);
            if (sha instanceof String && result.verifiedObjectsMap.containsKey(sha))
                references.put((String) sha, references.getOrDefault(sha, 0) + 1);
        }, cancellation);
        // The TreeMap fixes the batching order, so the same result always splits into the same
        // batches.
        TreeMap<String, Long> ordered = new TreeMap<>(result.verifiedObjectsMap);
        Map<String, Long> batch = new LinkedHashMap<>();
        long size = 0, weight = 0;
        int paths = 0;
        for (Map.Entry<String, Long> object : ordered.entrySet()) {
            check(cancellation);
            long objectSize = object.getValue();
            // Example: a 100 MiB object referenced by 3 paths weighs 300 MiB and is rejected below
            // even though its size fits. multiplyExact throws on overflow.
            long objectWeight = Math.multiplyExact(objectSize,
                    (long) references.getOrDefault(object.getKey(), 0));
            require(objectSize >= 0 && objectSize <= 268435456L
                    && objectWeight <= 268435456L,
                    "One object exceeds safe append budget");
            // Start a new batch before either the byte or the reference-weighted budget is exceeded.
            if (!batch.isEmpty() && (objectSize > 268435456L - size
                    || objectWeight > 268435456L - weight)) {
                paths += domain.append(reader, batch, cancellation).installedPathCount;
                batch.clear(); size = 0; weight = 0;
            }
            batch.put(object.getKey(), object.getValue());
            size += objectSize; weight += objectWeight;
        }
        // Flushes the final partial batch. An empty verified map makes no append call and reports
        // 0 paths.
        if (!batch.isEmpty())
            paths += domain.append(reader, batch, cancellation).installedPathCount;
        check(cancellation);
        // objects counts verified objects, while paths sums the installedPathCount of each append.
        return new Receipt(reader, result.group, result.verifiedObjectsMap.size(), paths);
    }

    private static void check(PublicObjectCache.Cancellation c) throws IOException {
        if (c.cancelled() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Group publication cancelled");
    }

    private PublicGroupPublisher() {}
}
