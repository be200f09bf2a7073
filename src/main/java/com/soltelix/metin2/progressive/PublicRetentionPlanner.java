/*
 * Builds an advisory retention plan for a content-addressed object directory. The plan lists every
 * object any referenced catalogue, in-flight set or symbolic link still needs, and every other
 * object as a candidate. A References provider supplies a Snapshot of role-tagged pins, which is
 * fingerprinted, and the directory is inventoried under strict ownership, type and naming rules.
 * Each catalogue, in-flight hash and projection link then adds to one retained map. The snapshot,
 * the inventory and every projection are checked again before the plan is returned, so any drift,
 * cancellation or failure yields a blocked plan. A later revalidate call accepts a prior plan only
 * when a fresh run gives the same snapshot and inventory fingerprints.
 */
package com.soltelix.metin2.progressive;

import static com.soltelix.metin2.progressive.PublicContentIO.require;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Explicit-reference public CAS pinning and expiring deletion candidates. It can never authorize deletion or readiness. */
public final class PublicRetentionPlanner {
    /**
     * Upper bound of 16 GiB on any retained object size accepted by keep.
     */
    private static final long MAX_OBJECT = 16L * 1024L * 1024L * 1024L;
    /**
     * Cap on the total number of pins summed across all roles of one snapshot.
     */
    private static final int MAX_PINS = 4096;
    /**
     * Shared cap on the individual hashes plus links named by all pins, and on the size of the
     * retained map.
     */
    private static final int MAX_SHA = 400000;
    /**
     * Cap on the number of directory entries the inventory will accept.
     */
    private static final int MAX_NODES = 400000;

    /**
     * The plan may call capture many times: once for the baseline, on every 256th control check,
     * and several times near the end. Every call must describe the same identity and revision.
     */
    public interface References { Snapshot capture() throws Exception; }
    /**
     * A snapshot needs a pin list, possibly empty, for every role. Catalogue roles load a whole
     * catalogue, IN_FLIGHT names single hashes, and SYMBOLIC_PROJECTION names links.
     */
    public enum Role { MOUNTED, ACTIVE, PREVIOUS, CANDIDATE, IN_FLIGHT, SYMBOLIC_PROJECTION }
    public static final class Pin {
        private final Role role; private final PublicCatalogueReader reader;
        private final Set<String> objects; private final List<File> links;
        private Pin(Role role, PublicCatalogueReader reader, Set<String> objects, List<File> links) {
            // The TreeSet sorts the hashes, so the fingerprint does not depend on the caller's set
            // order.
            this.role = role; this.reader = reader; this.objects = Collections.unmodifiableSet(new TreeSet<>(objects));
            this.links = Collections.unmodifiableList(new ArrayList<>(links));
        }
        public static Pin catalogue(Role role, PublicCatalogueReader reader) throws Exception {
            // Only the reader-backed roles are allowed here. The reader itself is checked later,
            // against this planner's channel and application, when the snapshot is fingerprinted.
            require(role == Role.MOUNTED || role == Role.ACTIVE || role == Role.PREVIOUS || role == Role.CANDIDATE,
                    "Not a catalogue role");
            return new Pin(role, reader, Collections.emptySet(), Collections.emptyList());
        }
        public static Pin inFlight(PublicCatalogueReader reader, Set<String> objects) throws Exception {
            require(objects != null && objects.size() <= 100000, "Invalid in-flight pins");
            // Each name passes PublicContentIO.hashName when the pin is built, before it is
            // fingerprinted or looked up.
            for (String sha : objects) PublicContentIO.hashName(sha);
            return new Pin(Role.IN_FLIGHT, reader, objects, Collections.emptyList());
        }
        public static Pin symbolicProjection(PublicCatalogueReader reader, List<File> links) throws Exception {
            require(links != null && links.size() <= 200000 && !links.contains(null), "Invalid symbolic pins");
            // Sorting by absolute path makes each pin's fingerprint entry independent of the
            // caller's link order.
            List<File> copy = new ArrayList<>(links); copy.sort(Comparator.comparing(File::getAbsolutePath));
            return new Pin(Role.SYMBOLIC_PROJECTION, reader, Collections.emptySet(), copy);
        }
    }
    /**
     * Null lists are kept as null so that the fingerprint rejects them as a missing role rather
     * than treating them as empty.
     */
    public static final class Snapshot {
        public final String identity; public final long revision;
        private final PublicCatalogueReader anchor; private final Map<Role, List<Pin>> roles;
        public Snapshot(String identity, long revision, PublicCatalogueReader anchor,
                Map<Role, List<Pin>> roles) {
            this.identity = identity; this.revision = revision; this.anchor = anchor;
            // An EnumMap with one key per supplied role lets the fingerprint detect absent roles
            // through the map size.
            EnumMap<Role, List<Pin>> copy = new EnumMap<>(Role.class);
            if (roles != null) for (Map.Entry<Role, List<Pin>> entry : roles.entrySet())
                copy.put(entry.getKey(), entry.getValue() == null ? null
                        : Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            this.roles = Collections.unmodifiableMap(copy);
        }
    }
    /**
     * Carries the lstat identity recorded for an unretained object during the first inventory.
     */
    public static final class Candidate {
        public final String sha256; public final long bytes; public final long device, inode;
        public final long modifiedSeconds, changedSeconds;
        private Candidate(String sha, Stamp stamp) { sha256 = sha; bytes = stamp.size; device = stamp.device;
            inode = stamp.inode; modifiedSeconds = stamp.mtime; changedSeconds = stamp.ctime; }
    }
    public static final class Plan {
        public final String snapshotIdentity; public final long snapshotRevision;
        public final String snapshotFingerprint, inventoryFingerprint;
        public final Set<String> retainedSha256; public final List<Candidate> candidates;
        public final List<String> blockedReasons; public final long unreferencedBytesAtSnapshot;
        private Plan(String identity, long revision, String snapshot, String inventory, Set<String> retained,
                List<Candidate> candidates, List<String> blocked) {
            snapshotIdentity = identity; snapshotRevision = revision; snapshotFingerprint = snapshot;
            inventoryFingerprint = inventory; retainedSha256 = Collections.unmodifiableSet(retained);
            this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
            blockedReasons = Collections.unmodifiableList(new ArrayList<>(blocked));
            // Math.addExact throws on overflow; inside plan that becomes a blocked plan instead of
            // a wrapped total.
            long total = 0; for (Candidate candidate : candidates) total = Math.addExact(total, candidate.bytes);
            unreferencedBytesAtSnapshot = total;
        }
        public boolean validatedDryRun() { return blockedReasons.isEmpty(); }
        /**
         * Matches the reason prefix that plan writes when it catches an InterruptedIOException.
         */
        public boolean cancelled() { return !blockedReasons.isEmpty() && blockedReasons.get(0).startsWith("CANCELLED:"); }
        public boolean authorizesDeletion() { return false; }
        public boolean readyForPlay() { return false; }
    }

    /**
     * Any change to an entry's device, inode, size, timestamps, link count, mode or owner changes
     * its identity string, and with it the inventory fingerprint.
     */
    private static final class Stamp {
        final long device, inode, size, mtime, ctime, links; final int mode, uid;
        Stamp(StructStat stat) { device = stat.st_dev; inode = stat.st_ino; size = stat.st_size;
            mtime = stat.st_mtime; ctime = stat.st_ctime; links = stat.st_nlink;
            mode = stat.st_mode; uid = stat.st_uid; }
        String identity() { return device + ":" + inode + ":" + size + ":" + mtime + ":" + ctime
                + ":" + links + ":" + mode + ":" + uid; }
    }
    /**
     * The TreeMap keeps hashes in ascending order, so candidates come out sorted.
     */
    private static final class Inventory {
        final Map<String, Stamp> objects = new TreeMap<>(); String fingerprint;
    }
    private static final class Control {
        final References references; final Snapshot baseline;
        /**
         * Counts checks, so that the references are re-captured periodically during long loops.
         */
        final PublicObjectCache.Cancellation cancellation; int visits;
        Control(References references, Snapshot baseline, PublicObjectCache.Cancellation cancellation) {
            this.references = references; this.baseline = baseline; this.cancellation = cancellation;
        }
        void check() throws Exception {
            PublicRetentionPlanner.check(cancellation);
            // Re-capture the references every 256 visits to detect a changed epoch.
            if ((++visits & 255) == 0) {
                // Only revision and identity are compared here; the full snapshot fingerprint is
                // compared later in plan.
                Snapshot now = references.capture();
                require(now != null && now.revision == baseline.revision
                        && Objects.equals(now.identity, baseline.identity),
                        "Reference epoch changed while enumerating");
            }
        }
    }

    private final File cas; private final String channel, applicationId;
    public PublicRetentionPlanner(File cas, String channel, String applicationId) throws Exception {
        require(cas != null && channel != null && !channel.isEmpty()
                && applicationId != null && !applicationId.isEmpty(), "Missing retention identity");
        // Stored as an absolute path so the canonical-path comparison in inventory and the
        // projection prefix match are exact.
        this.cas = cas.getAbsoluteFile(); this.channel = channel; this.applicationId = applicationId;
    }

    private static void check(PublicObjectCache.Cancellation cancellation) throws InterruptedIOException {
        // The interrupt flag is only read, not cleared, and plan turns the exception into a
        // CANCELLED reason.
        if (Thread.currentThread().isInterrupted() || cancellation.cancelled())
            throw new InterruptedIOException("Retention planning interrupted");
    }
    private static boolean regular(Stamp s) { return (s.mode & OsConstants.S_IFMT) == OsConstants.S_IFREG; }
    /**
     * Requires an entry owned by this process's uid and not writable by group or others.
     */
    private static void privateOwned(Stamp s) throws Exception {
        require(s.uid == android.os.Process.myUid()
                && (s.mode & (OsConstants.S_IWGRP | OsConstants.S_IWOTH)) == 0, "Non-private retention entry");
    }
    /**
     * Stricter than privateOwned: even the owner write bit must be clear.
     */
    private static boolean readonly(Stamp s) {
        return (s.mode & (OsConstants.S_IWUSR | OsConstants.S_IWGRP | OsConstants.S_IWOTH)) == 0;
    }
    private static String digest(String text) throws Exception {
        return PublicContentIO.sha(text.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Also acts as the dedupe key in catalogue, so two readers with equal sequence and hashes load
     * only once.
     */
    private String readerIdentity(PublicCatalogueReader reader) throws Exception {
        require(reader != null && channel.equals(reader.channel) && applicationId.equals(reader.applicationId),
                "Missing authenticated catalogue or wrong identity");
        PublicContentIO.hashName(reader.rootSha256); PublicContentIO.hashName(reader.releaseEnvelopeSha256);
        PublicContentIO.hashName(reader.releasePayloadSha256); PublicContentIO.hashName(reader.generation);
        return reader.sequence + ":" + reader.rootSha256 + ":" + reader.releaseEnvelopeSha256 + ":"
                + reader.releasePayloadSha256 + ":" + reader.generation;
    }

    /**
     * Canonical text covers the identity, revision and anchor, then each role in enum order with
     * its pin count and the sorted per-pin digests. Reordering pins within a role does not change
     * the result, but any added, removed or changed pin does.
     */
    private String snapshotFingerprint(Snapshot snapshot, PublicObjectCache.Cancellation cancellation)
            throws Exception {
        check(cancellation);
        // The identity must be 1 to 128 characters of letters, digits, underscore, dot or hyphen,
        // and the revision must not be negative.
        require(snapshot != null && snapshot.identity != null
                && snapshot.identity.matches("[A-Za-z0-9_.-]{1,128}")
                && snapshot.revision >= 0, "Missing reference snapshot/revision");
        StringBuilder text = new StringBuilder("references-v1\n").append(snapshot.identity).append('\n')
                .append(snapshot.revision).append('\n').append(readerIdentity(snapshot.anchor)).append('\n');
        // The EnumMap holds one key per role present, so a missing role shrinks the size below
        // six.
        require(snapshot.roles.size() == Role.values().length, "Incomplete reference roles");
        int count = 0; long logical = 0;
        for (Role role : Role.values()) {
            List<Pin> pins = snapshot.roles.get(role);
            require(pins != null, "Missing explicit reference role");
            // The count accumulates across roles, so the 4096 cap applies to the snapshot as a
            // whole.
            count = Math.addExact(count, pins.size()); require(count <= MAX_PINS, "Reference pin cap");
            List<String> entries = new ArrayList<>();
            for (Pin pin : pins) {
                check(cancellation);
                require(pin != null && pin.role == role, "Invalid reference pin role");
                StringBuilder entry = new StringBuilder(readerIdentity(pin.reader));
                logical = Math.addExact(logical, (long) pin.objects.size() + pin.links.size());
                require(logical <= MAX_SHA, "Aggregate individual pin cap");
                for (String sha : pin.objects) { check(cancellation); entry.append('|').append(sha); }
                for (File link : pin.links) {
                    check(cancellation);
                    String path = link.getAbsolutePath();
                    // '|' and line breaks are the separators of the pin entry and the text;
                    // barring them stops two different link lists from producing the same text.
                    require(path.getBytes(StandardCharsets.UTF_8).length <= 4096
                            && path.indexOf('|') < 0 && path.indexOf('\n') < 0 && path.indexOf('\r') < 0,
                            "Invalid projection fingerprint path");
                    entry.append('|').append(path);
                }
                entries.add(digest(entry.toString()));
            }
            Collections.sort(entries);
            text.append(role.name()).append(':').append(entries.size()).append('\n');
            for (String entry : entries) text.append(entry).append('\n');
        }
        return digest(text.toString());
    }

    /**
     * With retainObjects false, only the fingerprint is computed, as in the end-of-plan
     * comparison.
     */
    private Inventory inventory(boolean retainObjects, Control control) throws Exception {
        control.check();
        // The path is already absolute, so equality with the canonical form means the root path
        // has no symlink or dot component.
        require(cas.equals(cas.getCanonicalFile()), "CAS root symlink/noncanonical path");
        Stamp root = new Stamp(Os.lstat(cas.getAbsolutePath()));
        privateOwned(root);
        require((root.mode & OsConstants.S_IFMT) == OsConstants.S_IFDIR, "CAS root is not a directory");
        String[] children = cas.list();
        require(children != null && children.length <= MAX_NODES, "Invalid/oversized CAS inventory");
        // Sorting makes the digest independent of the order the file system lists entries in.
        Arrays.sort(children);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(root.identity().getBytes(StandardCharsets.UTF_8));
        Inventory out = new Inventory();
        for (String child : children) {
            control.check();
            File file = new File(cas, child);
            Stamp stamp = new Stamp(Os.lstat(file.getAbsolutePath()));
            privateOwned(stamp); require(regular(stamp), "CAS symlink/directory entry rejected");
            // Every entry, including lock and part files, feeds the fingerprint, so any change in
            // the directory invalidates the plan.
            digest.update((child + ":" + stamp.identity() + "\n").getBytes(StandardCharsets.UTF_8));
            // Only lowercase 64-hex names are objects. A name with ".lock" or with an optional
            // numeric part and ".part" appended is accepted but never retained or proposed, and
            // any other name blocks the whole plan.
            if (child.matches("[a-f0-9]{64}")) {
                require(readonly(stamp), "Mutable CAS object cannot be proposed");
                if (retainObjects) out.objects.put(child, stamp);
            } else require(child.matches("[a-f0-9]{64}\\.lock")
                    || child.matches("[a-f0-9]{64}(?:\\.[0-9]{1,20})?\\.part"),
                    "Unknown CAS namespace entry");
        }
        out.fingerprint = PublicContentIO.hex(digest.digest());
        return out;
    }

    private void keep(Map<String, Long> map, String sha, Object sizeObject) throws Exception {
        PublicContentIO.hashName(sha);
        // A null or non-integral lookup result fails this check, so a hash absent from the
        // catalogue blocks the plan.
        require(sizeObject instanceof Integer || sizeObject instanceof Long,
                "Referenced object missing from authenticated inventory");
        long size = ((Number) sizeObject).longValue();
        require(size >= 0 && size <= MAX_OBJECT, "Invalid referenced object size");
        Long previous = map.get(sha);
        // The same hash may be kept many times, but only with one size; for example 100 then 100
        // passes, while 100 then 120 fails.
        require(previous == null || previous == size, "Reference SHA size conflict");
        if (previous == null) map.put(sha, size);
        require(map.size() <= MAX_SHA, "Retained object cap");
    }
    private void catalogue(PublicCatalogueReader reader, Map<String, Long> map, Set<String> loaded,
            Control control) throws Exception {
        // If this reader's identity was already loaded, through the anchor or another catalogue
        // pin, it is skipped.
        if (!loaded.add(readerIdentity(reader))) return;
        // The check runs once per catalogue entry, so large catalogues still honour cancellation
        // and the periodic epoch re-capture.
        reader.visit("objects", (sha, value) -> { control.check(); keep(map, sha, value); });
    }
    /**
     * Returns an oracle string of the parent and link stamps plus the target, which plan compares
     * on a second resolution to detect any change to the link.
     */
    private String projection(Pin pin, File link, Inventory inventory, Map<String, Long> retained,
            Control control) throws Exception {
        control.check();
        require(link.isAbsolute(), "Projection pin must be absolute");
        File parent = link.getParentFile();
        // Absolute equal to canonical means no symlink anywhere in the parent path.
        require(parent != null && parent.getAbsoluteFile().equals(parent.getCanonicalFile()),
                "Projection parent symlink rejected");
        Stamp parentStamp = new Stamp(Os.lstat(parent.getAbsolutePath()));
        privateOwned(parentStamp);
        require((parentStamp.mode & OsConstants.S_IFMT) == OsConstants.S_IFDIR,
                "Projection parent must be private directory");
        Stamp linkStamp = new Stamp(Os.lstat(link.getAbsolutePath()));
        require(linkStamp.uid == android.os.Process.myUid()
                && (linkStamp.mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK,
                "Symbolic projection pin must name owned symlink");
        String target = Os.readlink(link.getAbsolutePath());
        String prefix = cas.getAbsolutePath() + File.separator;
        require(target.startsWith(prefix), "Projection target outside CAS");
        String sha = target.substring(prefix.length());
        PublicContentIO.hashName(sha);
        // Rebuilding the path through File rejects targets that share the prefix but differ in
        // form, such as extra separators.
        require(target.equals(new File(cas, sha).getAbsolutePath()), "Projection target not exact CAS path");
        Stamp object = inventory.objects.get(sha);
        // Resolution is against the first inventory; a target not present there or still writable
        // blocks the plan.
        require(object != null && readonly(object), "Projection target missing/unsafe in CAS");
        Object size = pin.reader.lookup("objects", sha);
        keep(retained, sha, size);
        // The cast is sound because keep has already required an Integer or Long.
        require(((Number) size).longValue() == object.size, "Projection target size differs from signed reference");
        return parentStamp.identity() + "|" + linkStamp.identity() + "|" + target;
    }
    /**
     * Revision -1 and empty fingerprints can never match a real plan, and the single reason makes
     * validatedDryRun false.
     */
    private static Plan blocked(String reason) {
        return new Plan("", -1, "", "", Collections.emptySet(), Collections.emptyList(),
                Collections.singletonList(reason));
    }
    public Plan plan(References provider) { return plan(provider, () -> false); }
    public Plan plan(References provider, PublicObjectCache.Cancellation cancellation) {
        // Any exception below, including require failures and arithmetic overflow, becomes a
        // blocked plan whose reason names the exception class, or CANCELLED for interruption.
        try {
            require(provider != null && cancellation != null, "Missing reference provider/cancellation");
            check(cancellation);
            // This first capture becomes the baseline that Control compares every later periodic
            // capture against.
            Snapshot snapshot = provider.capture();
            String snapshotFingerprint = snapshotFingerprint(snapshot, cancellation);
            Control control = new Control(provider, snapshot, cancellation);
            Inventory before = inventory(true, control);
            TreeMap<String, Long> retained = new TreeMap<>();
            HashSet<String> loaded = new HashSet<>();
            // Holds, for each projection pin object, its link-to-oracle map for the second
            // resolution pass.
            IdentityHashMap<Pin, Map<File, String>> oracles = new IdentityHashMap<>();
            // The anchor catalogue loads first, so a role pin with the same reader identity is
            // skipped as already loaded.
            catalogue(snapshot.anchor, retained, loaded, control);
            for (Role role : Role.values()) for (Pin pin : snapshot.roles.get(role)) {
                // Called only to validate the channel, application and hashes of non-catalogue
                // pins.
                control.check(); readerIdentity(pin.reader);
                if (role == Role.IN_FLIGHT)
                    for (String sha : pin.objects) keep(retained, sha, pin.reader.lookup("objects", sha));
                else if (role == Role.SYMBOLIC_PROJECTION) {
                    LinkedHashMap<File, String> oracle = new LinkedHashMap<>();
                    for (File link : pin.links) oracle.put(link, projection(pin, link, before, retained, control));
                    oracles.put(pin, oracle);
                } else catalogue(pin.reader, retained, loaded, control);
            }
            for (Map.Entry<String, Long> entry : retained.entrySet()) {
                control.check(); Stamp object = before.objects.get(entry.getKey());
                // A retained hash not present on disk is allowed; one that is present must have
                // its signed size.
                require(object == null || object.size == entry.getValue(), "Retained CAS size mismatch");
            }
            // Any object with more than one hard link is retained whether or not a reference names
            // it.
            for (Map.Entry<String, Stamp> entry : before.objects.entrySet())
                if (entry.getValue().links > 1) keep(retained, entry.getKey(), entry.getValue().size);
            // The stability checks run in order: snapshot fingerprint, then a fresh inventory,
            // then every projection re-resolved, then one more capture.
            Snapshot after = provider.capture();
            require(snapshotFingerprint.equals(snapshotFingerprint(after, cancellation)),
                    "Reference revision/identity changed during plan");
            Inventory afterInventory = inventory(false, control);
            require(before.fingerprint.equals(afterInventory.fingerprint), "CAS inventory changed during plan");
            for (Map.Entry<Pin, Map<File, String>> group : oracles.entrySet())
                for (Map.Entry<File, String> oracle : group.getValue().entrySet())
                    require(oracle.getValue().equals(projection(group.getKey(), oracle.getKey(),
                            before, retained, control)), "Symbolic reference changed during plan");
            require(snapshotFingerprint.equals(snapshotFingerprint(provider.capture(), cancellation)),
                    "Reference epoch changed at plan end");
            ArrayList<Candidate> candidates = new ArrayList<>();
            // Candidates are the objects from the first inventory that no reference retained, in
            // ascending hash order.
            for (Map.Entry<String, Stamp> entry : before.objects.entrySet()) {
                control.check();
                if (!retained.containsKey(entry.getKey()))
                    candidates.add(new Candidate(entry.getKey(), entry.getValue()));
            }
            Plan plan = new Plan(snapshot.identity, snapshot.revision, snapshotFingerprint,
                    afterInventory.fingerprint, retained.keySet(), candidates, Collections.emptyList());
            check(cancellation);
            // Captured once more after assembly, so a reference change during candidate building
            // still blocks the plan.
            require(snapshotFingerprint.equals(snapshotFingerprint(provider.capture(), cancellation)),
                    "Reference epoch changed after plan assembly");
            check(cancellation);
            return plan;
        } catch (Exception error) { return blocked((error instanceof InterruptedIOException
                ? "CANCELLED" : error.getClass().getSimpleName()) + ": " + error.getMessage()); }
    }
    public Plan revalidate(Plan previous, References provider) {
        return revalidate(previous, provider, () -> false);
    }
    public Plan revalidate(Plan previous, References provider, PublicObjectCache.Cancellation cancellation) {
        // A missing or blocked prior plan can never be revalidated.
        if (previous == null || !previous.validatedDryRun()) return blocked("No valid prior dry-run");
        // A blocked fresh plan, including a cancelled one, is returned as is so its reason is
        // kept.
        Plan fresh = plan(provider, cancellation); if (!fresh.validatedDryRun()) return fresh;
        // On a match, the fresh plan is returned, so the caller receives newly captured candidate
        // stamps rather than the old ones.
        if (previous.snapshotFingerprint.equals(fresh.snapshotFingerprint)
                && previous.inventoryFingerprint.equals(fresh.inventoryFingerprint)) return fresh;
        return blocked("Prior retention plan expired");
    }
}
