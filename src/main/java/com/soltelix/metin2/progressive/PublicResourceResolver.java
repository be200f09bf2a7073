/*
 * Computes a group's static dependency closure from catalogue datasets. "groups" supplies roots
 * and a strategy, "dependencies" expands nodes, and "blockers" attaches codes. "paths" turns file:
 * nodes into content hashes, and "objects" gives each hash's size. resolve seeds a queue, drains
 * it level by level with batched lookups, and returns an immutable Plan. Records abstracts the
 * lookups, so the same resolver runs over a PublicCatalogueReader or any other source.
 */
package com.soltelix.metin2.progressive;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicResourceResolver {
    /**
     * Caps the number of distinct nodes ever enqueued during one resolve.
     */
    private static final int MAX_NODES = 500_000;
    private final String generation;
    private final Records records;

    public PublicResourceResolver(PublicCatalogueReader reader) {
        // Adapts a catalogue reader, taking its generation and using lookupBatch in place of the
        // per-key default.
        this(reader.generation, new Records() {
            @Override public Object get(String dataset, String key)
                    throws Exception { return reader.lookup(dataset, key); }
            @Override public Map<String, Object> batch(String dataset, Collection<String> keys,
                    PublicObjectCache.Cancellation cancel) throws Exception {
                return reader.lookupBatch(dataset, keys, cancel);
            }
            @Override public void visit(String dataset, PublicCatalogueReader.RecordVisitor visitor)
                    throws Exception { reader.visit(dataset, visitor); }
        });
    }

    interface Records {
        Object get(String dataset, String key) throws Exception;
        /**
         * The default drops keys whose get returns null, so missing records are simply absent from
         * the map; resolve treats absence as "no row".
         */
        default Map<String, Object> batch(String dataset, Collection<String> keys,
                PublicObjectCache.Cancellation cancel) throws Exception {
            Map<String, Object> out = new HashMap<>();
            for (String key : keys) {
                check(cancel);
                Object value = get(dataset, key);
                if (value != null) out.put(key, value);
            }
            return out;
        }
        void visit(String dataset, PublicCatalogueReader.RecordVisitor visitor) throws Exception;
    }

    PublicResourceResolver(String generation, Records records) {
        this.generation = generation;
        this.records = records;
    }

    /**
     * A static dependency closure for a group, not a playability promise.
     */
    public static final class Plan {
        public final String generation, group;
        /**
         * Content hash to byte size; each hash appears once, so uniqueBytes counts shared objects
         * only once.
         */
        public final Map<String, Long> objects;
        public final Map<String, List<String>> blockers;
        /**
         * Nodes with no catalogue record, plus "group:<name>" for an unknown group.
         */
        public final Set<String> unknown;
        /**
         * True for the path_prefix and all_physical_objects strategies, which scan whole datasets.
         */
        public final boolean conservativeGlobalBlockers;
        public final long uniqueBytes;
        private Plan(String generation, String group, Map<String, Long> objects,
                Map<String, List<String>> blockers, Set<String> unknown,
                boolean conservativeGlobalBlockers) {
            this.generation = generation;
            this.group = group;
            // The TreeMap and TreeSet copies give sorted views that later changes to the
            // resolver's working maps cannot alter.
            this.objects = Collections.unmodifiableMap(new TreeMap<>(objects));
            Map<String, List<String>> copied = new TreeMap<>();
            for (Map.Entry<String, List<String>> entry : blockers.entrySet()) {
                copied.put(entry.getKey(), Collections.unmodifiableList(
                        new ArrayList<>(entry.getValue())));
            }
            this.blockers = Collections.unmodifiableMap(copied);
            this.unknown = Collections.unmodifiableSet(new TreeSet<>(unknown));
            this.conservativeGlobalBlockers = conservativeGlobalBlockers;
            long sum = 0;
            // addExact throws ArithmeticException rather than wrapping if the sizes overflow a
            // long.
            for (long size : objects.values()) sum = Math.addExact(sum, size);
            uniqueBytes = sum;
        }
        public boolean staticClosureComplete() { return blockers.isEmpty() && unknown.isEmpty(); }
        public boolean readyForPlay() { return false; }
    }

    public Plan resolve(String group, PublicObjectCache.Cancellation cancel) throws Exception {
        PublicContentIO.require(group != null && !group.isEmpty()
                && group.getBytes(StandardCharsets.UTF_8).length <= 4096,
                "Invalid group request");
        check(cancel);
        Object raw = records.get("groups", group);
        Map<String, Long> objects = new HashMap<>();
        Map<String, List<String>> blockers = new HashMap<>();
        Set<String> unknown = new HashSet<>();
        Set<String> appeared = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        boolean wide = false;
        // Deduplicates through appeared, so each node enters the queue at most once per resolve;
        // exceeding MAX_NODES fails the whole resolve.
        class Add {
            void node(String node) throws Exception {
                if (appeared.add(node)) {
                    PublicContentIO.require(appeared.size() <= MAX_NODES,
                            "Dependency graph cap");
                    queue.addLast(node);
                }
            }
        }
        Add add = new Add();
        if (raw == null) {
            // With no group record, a plain name yields an empty plan listing "group:<name>" as
            // unknown. A "file:" name instead resolves as a one-file group, e.g. "file:data/a.bin"
            // enqueued with path "data/a.bin".
            if (!group.startsWith("file:")) {
                unknown.add("group:" + group);
                return new Plan(generation, group, objects, blockers, unknown, false);
            }
            PublicContentIO.relative(group.substring(5));
            add.node(group);
        } else {
            PublicContentIO.require(raw instanceof JSONObject, "Invalid group definition");
            JSONObject grouped = (JSONObject) raw;
            for (String node : strings(grouped.get("roots"))) add.node(node);
            String strategy = grouped.has("strategy")
                    ? PublicJson.string(grouped, "strategy") : "roots";
            // path_prefix enqueues every path starting with the prefix, which must end with "/".
            // all_physical_objects uses an empty prefix and also loads every object size and
            // enqueues every dependency key. Both load the whole blockers dataset.
            if (strategy.equals("all_physical_objects") || strategy.equals("path_prefix")) {
                wide = true;
                String prefix = strategy.equals("path_prefix")
                        ? PublicJson.string(grouped, "prefix") : "";
                if (!prefix.isEmpty()) {
                    PublicContentIO.require(prefix.endsWith("/"), "Invalid namespace prefix");
                    PublicContentIO.relative(prefix.substring(0, prefix.length() - 1));
                }
                records.visit("paths", (path, value) -> {
                    check(cancel);
                    if (!path.startsWith(prefix)) return;
                    add.node("file:" + path);
                });
                records.visit("blockers", (node, value) -> {
                    check(cancel);
                    addBlocker(blockers, node, value);
                });
                if (strategy.equals("all_physical_objects")) {
                    records.visit("objects", (name, value) -> {
                        check(cancel);
                        object(objects, name, value);
                    });
                    records.visit("dependencies", (node, value) -> {
                        check(cancel);
                        add.node(node);
                    });
                }
            } else {
                // Any strategy other than the two wide ones must be exactly "roots".
                PublicContentIO.require(strategy.equals("roots"), "Unknown group strategy");
            }
        }
        // Each round takes the whole queue as one batch, and dependencies found go to the next
        // round. The walk is therefore breadth-first and ends because appeared never re-enqueues a
        // node.
        while (!queue.isEmpty()) {
            check(cancel);
            List<String> batch = new ArrayList<>(queue);
            queue.clear();
            Map<String, Object> blockerRows = records.batch("blockers", batch, cancel);
            Map<String, Object> dependencyRows = records.batch("dependencies", batch, cancel);
            Map<String, List<String>> loadedDependencies = new LinkedHashMap<>();
            Set<String> paths = new LinkedHashSet<>();
            for (String node : batch) {
                check(cancel);
                addBlocker(blockers, node, blockerRows.get(node));
                Object depValue = dependencyRows.get(node);
                List<String> deps = depValue == null
                        ? Collections.<String>emptyList() : strings(depValue);
                loadedDependencies.put(node, deps);
                for (String dep : deps) add.node(dep);
                if (node.startsWith("file:")) {
                    String path = node.substring(5);
                    PublicContentIO.relative(path);
                    paths.add(path);
                    // A file node whose only dependency is another file is an alias; the target
                    // path is fetched too so the alias can be validated below.
                    if (deps.size() == 1 && deps.get(0).startsWith("file:")) {
                        paths.add(deps.get(0).substring(5));
                    }
                }
            }
            Map<String, Object> pathRows = records.batch("paths", paths, cancel);
            Set<String> hashes = new LinkedHashSet<>();
            for (String node : batch) {
                if (!node.startsWith("file:")) continue;
                Object value = pathRows.get(node.substring(5));
                if (value == null) continue;
                PublicContentIO.require(value instanceof String, "Invalid physical path identity");
                String hash = (String) value;
                PublicContentIO.hashName(hash);
                hashes.add(hash);
            }
            Map<String, Object> objectRows = records.batch("objects", hashes, cancel);
            for (String node : batch) {
                check(cancel);
                List<String> deps = loadedDependencies.get(node);
                // A file node with a path row records its hash and size; with no row and no
                // dependencies it is unknown. Otherwise it must alias one file that has a path
                // row, e.g. file:a → [file:b] passes only if b has a row, so alias chains fail.
                if (node.startsWith("file:")) {
                    Object found = pathRows.get(node.substring(5));
                    if (found != null) {
                        String hash = (String) found;
                        object(objects, hash, objectRows.get(hash));
                    } else if (deps.isEmpty()) unknown.add(node);
                    else PublicContentIO.require(deps.size() == 1
                            && deps.get(0).startsWith("file:")
                            && pathRows.get(deps.get(0).substring(5)) != null,
                            "Invalid or chained physical alias");
                } else if (!dependencyRows.containsKey(node)) unknown.add(node);
            }
        }
        return new Plan(generation, group, objects, blockers, unknown, wide);
    }

    private static void check(PublicObjectCache.Cancellation cancel) throws IOException {
        // Cancellation or thread interruption aborts the resolve with an InterruptedIOException.
        if (cancel.cancelled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Dependency resolution cancelled");
        }
    }

    private static List<String> strings(Object raw) throws Exception {
        // Accepts only a JSONArray of at most 65,536 elements, all of them strings.
        PublicContentIO.require(raw instanceof JSONArray, "Invalid dependency list");
        JSONArray array = (JSONArray) raw;
        List<String> out = new ArrayList<>();
        PublicContentIO.require(array.length() <= 65_536, "Dependency list cap");
        for (int i = 0; i < array.length(); i++) {
            PublicContentIO.require(array.get(i) instanceof String,
                    "Invalid dependency node");
            out.add(array.getString(i));
        }
        return out;
    }

    private static void addBlocker(Map<String, List<String>> blockers, String node, Object value)
            throws Exception {
        if (value == null) return;
        List<String> codes = strings(value);
        // An empty code list becomes a placeholder code so the node still counts as blocked; a
        // later row for the same node replaces earlier codes.
        if (codes.isEmpty()) codes.add("unspecified_catalogue_blocker");
        blockers.put(node, codes);
    }

    private static void object(Map<String, Long> objects, String name, Object value)
            throws Exception {
        PublicContentIO.hashName(name);
        // Only Integer or Long values count as sizes, so a fractional or string size is rejected.
        PublicContentIO.require(value instanceof Integer || value instanceof Long,
                "Missing object size");
        long size = ((Number) value).longValue();
        // The upper bound is 16 GiB = 17,179,869,184 bytes.
        PublicContentIO.require(size >= 0 && size <= PublicContentIO.MAX_OBJECT, "Invalid object size");
        Long previous = objects.put(name, size);
        // previous is unboxed for the comparison, so equal sizes match numerically. The same hash
        // reached twice must carry one size, and at most 100,000 distinct hashes are allowed.
        PublicContentIO.require(previous == null || previous == size, "Conflicting SHA size");
        PublicContentIO.require(objects.size() <= 100_000, "Resolver object budget exceeded");
    }
}
