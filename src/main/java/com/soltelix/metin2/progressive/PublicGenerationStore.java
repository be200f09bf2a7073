/*
 * Keeps a checksummed JSON ledger in one directory that records the current and previous
 * authenticated metadata generation for a single pinned channel and application, and keeps their
 * release envelope and root bytes in files named by SHA-256. Both public entry points run under
 * locked, which holds a striped in-process lock and an exclusive lock on store.lock, and then load
 * the ledger through state(), which creates a genesis ledger when none exists. Files are written
 * through atomic: write a temp file, fsync it, rename it over the target, then fsync the
 * directory, with a FaultHook call between steps. recover snapshots the ledger revision into a
 * Recovery, and rememberPrepared only commits while that revision is still current, so callers
 * must recover first and again after any concurrent change. The high-water sequence never
 * decreases.
 */
package com.soltelix.metin2.progressive;

import static com.soltelix.metin2.progressive.PublicContentIO.require;

import android.system.Os;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/** Durable fail-closed ledger for authenticated public metadata generations. */
public final class PublicGenerationStore {
    /**
     * Shared by every instance: stores with the same root path always pick the same stripe, and
     * different roots can share a stripe and so serialize each other.
     */
    private static final ReentrantLock[] LOCKS = new ReentrantLock[64];
    /**
     * Byte limits: 65536 for a release envelope, 8388608 (8 MiB) for root metadata, and 32 KiB for
     * the whole ledger wrapper.
     */
    private static final int RELEASE_LIMIT = 65536;
    private static final int ROOT_LIMIT = 8388608;
    private static final int LEDGER_LIMIT = 32 * 1024;

    private final File root;
    private final String channel;
    private final String applicationId;
    private final FaultHook faults;

    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new ReentrantLock();
    }

    public PublicGenerationStore(File directory, String channel, String applicationId)
            throws Exception {
        // The public constructor installs a no-op fault hook.
        this(directory, channel, applicationId, stage -> {});
    }

    PublicGenerationStore(File directory, String channel, String applicationId, FaultHook faults)
            throws Exception {
        require(directory != null && faults != null, "Missing generation state options");
        // The channel must be 1 to 128 characters from letters, digits, '_', '.' and '-'. The
        // application id must be a dotted name with at least two segments, so "a.b" passes and
        // "ab" fails.
        require(channel != null && channel.matches("[A-Za-z0-9_.-]{1,128}")
                && applicationId != null
                && applicationId.length() <= 255
                && applicationId.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"),
                "Missing pinned generation channel/application");
        this.channel = channel;
        this.applicationId = applicationId;
        // The canonical path differs from the absolute one when the path goes through a symlink or
        // has "." or ".." parts, and the check below rejects that.
        this.root = directory.getCanonicalFile();
        this.faults = faults;
        require(root.equals(directory.getAbsoluteFile()),
                "Generation root must be canonical and not a symlink");
        require(root.isDirectory() || root.mkdirs(), "Cannot create private generation state");
    }

    /**
     * Resolves a name inside root. It rejects a name that resolves through a symlink, and an
     * existing entry that is not a regular file, such as a directory named ledger.json.
     */
    private File child(String name) throws Exception {
        File file = new File(root, name);
        require(file.getCanonicalFile().equals(file.getAbsoluteFile())
                && (!file.exists() || file.isFile()), "Invalid generation state entry");
        return file;
    }

    /**
     * Called inside every polling loop so that waiting for a lock stops promptly when the thread
     * is interrupted.
     */
    private static void check() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Generation state interrupted");
    }

    private interface Locked<T> { T run() throws Exception; }

    /** Runs the task under a striped in-process lock and an exclusive file lock. */
    private <T> T locked(Locked<T> task) throws Exception {
        // Masking clears the sign bit before the modulo. Example: a hash of -5 becomes 2147483643,
        // and 2147483643 % 64 = 59.
        int stripe = (root.getPath().hashCode() & 0x7fffffff) % LOCKS.length;
        ReentrantLock thread = LOCKS[stripe];
        while (!thread.tryLock(100, TimeUnit.MILLISECONDS)) check();
        // The file lock serializes access across processes. The in-process lock is still needed
        // because a second overlapping lock on the same file from the same JVM throws
        // OverlappingFileLockException instead of waiting.
        try { check(); try (RandomAccessFile lockFile = new RandomAccessFile(child("store.lock"), "rw")) { for (;;) {
            // tryLock returns null while another process holds the lock. The loop then sleeps 100
            // ms, and that sleep can end the wait with InterruptedException.
            check(); FileLock lock = lockFile.getChannel().tryLock(); if (lock != null) { try (FileLock held = lock) {
                // try-with-resources releases the file lock before the striped lock is unlocked in
                // finally, on both return and exception.
                return task.run();} } Thread.sleep(100);} } }
        finally { thread.unlock(); }
    }

    private static byte[] read(File file, int limit) throws Exception {
        // Rejects a missing or too-long file from its reported length before opening it, and the
        // same limit is passed to PublicContentIO.bounded for the actual read.
        require(file.isFile() && file.length() <= limit, "Missing or oversized generation metadata");
        try (InputStream input = new FileInputStream(file)) { return PublicContentIO.bounded(input, limit); }
    }

    private void syncDirectory() throws Exception { PublicContentIO.syncDirectory(root); }

    private void atomic(String name, byte[] bytes, String stage) throws Exception {
        // The temp name is the target name plus ".tmp". State recovery in state() looks for
        // exactly "ledger.json.tmp".
        File temporary = child(name + ".tmp"), target = child(name);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            // The data is synced before the rename, so a crash can never expose a renamed file
            // whose contents were not written.
            output.write(bytes); output.getFD().sync();
        }
        // Stage names have the form "<stage>.fileSynced", for example "ledger.fileSynced", so
        // tests can fail at each durability step.
        faults.reached(stage + ".fileSynced");
        // The old file stays in place until the system rename atomically replaces it.
        Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
        faults.reached(stage + ".renamed");
        // The directory fsync makes the rename itself durable.
        syncDirectory();
        faults.reached(stage + ".directorySynced");
    }

    private void save(State state) throws Exception {
        // The state JSON is Base64-encoded and paired with its SHA-256, so decode can detect
        // truncation or corruption of the payload.
        byte[] payload = state.json().toString().getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new JSONObject()
                .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("sha256", PublicContentIO.sha(payload)).toString().getBytes(StandardCharsets.UTF_8);
        // The limit applies to the wrapped bytes, which are what read() later checks against
        // LEDGER_LIMIT.
        require(bytes.length <= LEDGER_LIMIT, "Generation state size limit");
        atomic("ledger.json", bytes, "ledger");
    }

    /**
     * Loads the ledger. If ledger.json is missing, the directory may hold only store.lock, which
     * locked() always creates first, and an optional ledger.json.tmp. Any other entry, such as a
     * .release file, means state existed and the ledger was lost, so it fails instead of
     * resetting.
     */
    private State state() throws Exception {
        File ledger = child("ledger.json");
        if (!ledger.exists()) {
            File[] entries = root.listFiles(); require(entries != null, "Cannot inspect generation store");
            boolean sidecar = false;
            for (File entry : entries) {
                if (entry.getName().equals("ledger.json.tmp")) sidecar = true;
                else require(entry.getName().equals("store.lock"),
                        "Ledger missing with existing state; recovery required");
            }
            // A leftover temp file is only promoted when it holds the genesis state, the state a
            // crash during the very first save would leave. A newer temp file cannot be trusted to
            // restore history.
            if (sidecar) {
                State saved = decode(read(child("ledger.json.tmp"), LEDGER_LIMIT));
                require(saved.revision == 0 && saved.head == null,
                        "Non-genesis temp cannot reset generation state");
                // The temp file is synced again because the crash may have come before its
                // original fsync.
                try (RandomAccessFile synced = new RandomAccessFile(child("ledger.json.tmp"), "rw")) {
                    synced.getFD().sync();
                }
                Os.rename(child("ledger.json.tmp").getAbsolutePath(), ledger.getAbsolutePath());
                syncDirectory(); return saved;
            }
            // An empty directory gets a new genesis ledger with revision 0 and no head, which is
            // persisted at once.
            State genesis = new State(channel, applicationId); save(genesis); return genesis;
        }
        return decode(read(ledger, LEDGER_LIMIT));
    }

    private State decode(byte[] ledgerBytes) throws Exception {
        JSONObject wrapper = (JSONObject) PublicJson.parse(ledgerBytes, 60 * 1024);
        String encoded = PublicJson.string(wrapper, "payload");
        // The alphabet is checked before decoding so that malformed text fails with this message.
        require(encoded.matches("[A-Za-z0-9+/]*={0,2}"), "Invalid generation state encoding");
        byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        String digest = PublicJson.string(wrapper, "sha256");
        PublicContentIO.hashName(digest);
        // The checksum covers the decoded payload bytes, matching how save computes it.
        require(PublicContentIO.sha(payload).equals(digest), "Generation ledger checksum mismatch");
        JSONObject json = (JSONObject) PublicJson.parse(payload);
        PublicJson.integer(json, "schema", 1, 1);
        // A ledger from another channel or application is refused even when its checksum is valid.
        require(channel.equals(PublicJson.string(json, "channel"))
                && applicationId.equals(PublicJson.string(json, "applicationId")),
                "Wrong durable generation channel/application");
        State decoded = new State(channel, applicationId);
        decoded.revision = PublicJson.integer(json, "revision", 0, Long.MAX_VALUE);
        decoded.highWaterSequence = PublicJson.integer(json, "highWaterSequence", 0, Long.MAX_VALUE);
        decoded.highWaterPayload = PublicJson.string(json, "highWaterPayloadSha256");
        Object headJson = json.get("head"), previousJson = json.get("previous");
        require(headJson == JSONObject.NULL || headJson instanceof JSONObject, "Invalid generation head");
        require(previousJson == JSONObject.NULL || previousJson instanceof JSONObject,
                "Invalid previous generation");
        decoded.head = headJson == JSONObject.NULL ? null : new Record((JSONObject) headJson);
        decoded.previous = previousJson == JSONObject.NULL ? null : new Record((JSONObject) previousJson);
        // Without a head, every other field must still hold its genesis value.
        if (decoded.head == null)
            require(decoded.revision == 0 && decoded.highWaterSequence == 0
                    && decoded.highWaterPayload.isEmpty() && decoded.previous == null,
                    "Invalid empty generation state");
        else {
            PublicContentIO.hashName(decoded.highWaterPayload);
            // With a head, revision must be positive, the high-water values must equal the head's,
            // and any previous record must be strictly older.
            require(decoded.revision > 0 && decoded.highWaterSequence == decoded.head.sequence
                    && decoded.highWaterPayload.equals(decoded.head.payload)
                    && (decoded.previous == null || decoded.previous.sequence < decoded.head.sequence),
                    "Generation/high-water mismatch");
        }
        return decoded;
    }

    /**
     * Writes content-addressed bytes only after confirming they hash to digest. An existing file
     * with the same length that verifies is left alone, so a repeated commit does not rewrite
     * unchanged content.
     */
    private void named(String file, byte[] bytes, String digest, String stage) throws Exception {
        require(PublicContentIO.sha(bytes).equals(digest), "Unverified generation bytes");
        File target = child(file);
        if (!target.exists() || target.length() != bytes.length
                || !PublicContentIO.verified(target, bytes.length, digest))
            atomic(file, bytes, stage);
    }

    public long rememberPrepared(PublicCatalogueReader candidate,
            byte[] candidateReleaseBytes, byte[] candidateRootBytes, Recovery recovery)
            throws Exception {
        require(recovery != null && recovery.owner == this && candidate != null
                && candidateReleaseBytes != null && candidateRootBytes != null
                && candidateReleaseBytes.length <= RELEASE_LIMIT
                && candidateRootBytes.length <= ROOT_LIMIT, "Generation metadata bounds");
        // The bytes are copied before hashing, so later changes to the caller's arrays cannot
        // alter what is written.
        byte[] releaseBytes = candidateReleaseBytes.clone();
        byte[] rootBytes = candidateRootBytes.clone();
        identity(candidate);
        require(PublicContentIO.sha(releaseBytes).equals(candidate.releaseEnvelopeSha256)
                && PublicContentIO.sha(rootBytes).equals(candidate.rootSha256),
                "Generation bytes do not match authenticated reader");
        return locked(() -> {
            State state = state();
            // Optimistic concurrency: a commit based on an older Recovery is rejected once another
            // commit has bumped the revision.
            require(state.revision == recovery.revision,
                    "Generation state changed; recover before retry");
            require(candidate.sequence >= state.highWaterSequence,
                    "Network generation rollback rejected");
            // Re-committing the high-water generation is idempotent. It repairs the stored files
            // and returns the current revision without saving the ledger.
            if (candidate.sequence == state.highWaterSequence) {
                require(state.head != null && candidate.releasePayloadSha256.equals(state.highWaterPayload)
                        && candidate.rootSha256.equals(state.head.root)
                        && candidate.generation.equals(state.head.generation),
                        "Sequence reused for different generation");
                // At the high-water sequence the retained envelope is only rewritten
                // from exactly matching bytes; otherwise the stored one must verify.
                if (state.head.envelope.equals(candidate.releaseEnvelopeSha256)) {
                    named(state.head.envelope + ".release", releaseBytes,
                            state.head.envelope, "release");
                } else require(PublicContentIO.sha(
                        read(child(state.head.envelope + ".release"), RELEASE_LIMIT))
                        .equals(state.head.envelope),
                        "Original durable envelope unavailable; exact repair or newer publication required");
                named(state.head.root + ".root", rootBytes, state.head.root, "root");
                syncDirectory(); return state.revision;
            }
            // A newer sequence becomes the head. The recovery candidate becomes previous only if
            // it matches the current head or previous record. Without a candidate, previous is
            // null and the old head is not kept.
            Record selected = null;
            if (recovery.metadataCandidate != null) {
                if (state.head != null && state.head.matches(recovery.metadataCandidate))
                    selected = state.head;
                else if (state.previous != null && state.previous.matches(recovery.metadataCandidate))
                    selected = state.previous;
                require(selected != null, "Recovery candidate not in this state revision");
                // The retained record's files must still hash correctly before the new ledger
                // points at them.
                verifiedStoredBytes(selected);
            }
            named(candidate.releaseEnvelopeSha256 + ".release", releaseBytes,
                    candidate.releaseEnvelopeSha256, "release");
            named(candidate.rootSha256 + ".root", rootBytes, candidate.rootSha256, "root");
            // The new bundle files are durable before the ledger names them, so a crash never
            // leaves the ledger pointing at missing files.
            syncDirectory();
            faults.reached("bundles.directorySynced");
            // Example: revision 3 with head sequence 10, and a candidate with sequence 12, gives
            // revision 4 with high-water 12. addExact throws instead of wrapping at
            // Long.MAX_VALUE.
            State next = new State(channel, applicationId); next.revision = Math.addExact(state.revision, 1);
            next.highWaterSequence = candidate.sequence; next.highWaterPayload = candidate.releasePayloadSha256;
            next.head = new Record(candidate); next.previous = selected;
            save(next);
            return next.revision;
        });
    }

    private void identity(PublicCatalogueReader reader) throws Exception {
        require(reader != null && channel.equals(reader.channel)
                && applicationId.equals(reader.applicationId),
                "Wrong authenticated generation channel/application");
    }

    /**
     * Checks only the content hashes of a retained record, with no signature verification.
     */
    private void verifiedStoredBytes(Record record) throws Exception {
        byte[] envelope = read(child(record.envelope + ".release"), RELEASE_LIMIT);
        byte[] rootBytes = read(child(record.root + ".root"), ROOT_LIMIT);
        require(PublicContentIO.sha(envelope).equals(record.envelope)
                && PublicContentIO.sha(rootBytes).equals(record.root),
                "Retained generation changed; recover before commit");
    }

    /**
     * Rebuilds a reader from stored files. Hashes are checked first, then the verifier
     * authenticates the bytes, and the result must match both the pinned identity and all five
     * recorded fields.
     */
    private PublicCatalogueReader stored(Record record, Verifier verifier) throws Exception {
        byte[] envelope = read(child(record.envelope + ".release"), RELEASE_LIMIT);
        byte[] rootBytes = read(child(record.root + ".root"), ROOT_LIMIT);
        require(PublicContentIO.sha(envelope).equals(record.envelope)
                && PublicContentIO.sha(rootBytes).equals(record.root),
                "Stored generation metadata corrupt");
        PublicCatalogueReader reader = verifier.verifyStored(envelope, rootBytes);
        identity(reader);
        require(reader != null && record.matches(reader), "Stored generation does not match durable identity");
        return reader;
    }

    public interface Verifier { PublicCatalogueReader verifyStored(byte[] envelope, byte[] root) throws Exception; }

    interface FaultHook { void reached(String stage) throws IOException; }

    /**
     * An immutable snapshot of one ledger revision. owner ties it to the store that made it, so
     * rememberPrepared rejects a Recovery from another instance.
     */
    public static final class Recovery {
        private final PublicGenerationStore owner;
        public final long revision, networkMinimumSequence;
        public final String networkPayloadSha256;
        public final PublicCatalogueReader metadataCandidate;
        public final boolean previousSelected;
        public final List<String> unavailable;
        private Recovery(PublicGenerationStore owner, State state,
                PublicCatalogueReader metadata, boolean previous, List<String> unavailable) {
            this.owner = owner; revision = state.revision;
            networkMinimumSequence = state.highWaterSequence; networkPayloadSha256 = state.highWaterPayload;
            metadataCandidate = metadata; previousSelected = previous;
            // The list is copied and wrapped, so neither the caller nor recover can change it
            // afterwards.
            this.unavailable = Collections.unmodifiableList(new ArrayList<>(unavailable));
        }

        /** Always false; recovery alone never permits launch. */
        public boolean readyForPlay() { return false; }
    }

    /**
     * Tries the head first and falls back to previous. Each failure is recorded as a fixed code
     * instead of thrown, so metadataCandidate is null when both fail, and previousSelected is true
     * only when the fallback succeeded.
     */
    public Recovery recover(Verifier verifier) throws Exception {
        require(verifier != null, "Pinned offline verifier required");
        return locked(() -> {
            State state = state(); PublicCatalogueReader metadata = null; boolean previous = false;
            List<String> unavailable = new ArrayList<>();
            if (state.head != null) {
                // InterruptedIOException is a subtype of Exception, so it is caught and rethrown
                // first, before the generic handler would swallow it.
                try { metadata = stored(state.head, verifier); }
                catch (InterruptedIOException error) { throw error; }
                catch (InterruptedException error) {
                    // The interrupt flag is restored before rethrowing so callers further up still
                    // see it.
                    Thread.currentThread().interrupt(); throw error;
                }
                catch (Exception error) { unavailable.add("head_metadata_unavailable"); }
            }
            if (metadata == null && state.previous != null) {
                try { metadata = stored(state.previous, verifier); previous = true; }
                catch (InterruptedIOException error) { throw error; }
                catch (InterruptedException error) {
                    Thread.currentThread().interrupt(); throw error;
                }
                catch (Exception error) { unavailable.add("previous_metadata_unavailable"); }
            }
            return new Recovery(this, state, metadata, previous, unavailable);
        });
    }

    /**
     * Identifies one generation by its sequence and four digest strings.
     */
    private static final class Record {
        final long sequence; final String payload, envelope, root, generation;
        Record(PublicCatalogueReader reader) {
            sequence = reader.sequence; payload = reader.releasePayloadSha256;
            envelope = reader.releaseEnvelopeSha256; root = reader.rootSha256;
            generation = reader.generation;
        }
        Record(JSONObject json) throws Exception {
            // Stored sequences start at 1, and all four strings, generation included, must pass
            // hashName.
            sequence = PublicJson.integer(json, "sequence", 1, Long.MAX_VALUE);
            payload = PublicJson.string(json, "payloadSha256");
            envelope = PublicJson.string(json, "envelopeSha256");
            root = PublicJson.string(json, "rootSha256");
            generation = PublicJson.string(json, "generation");
            PublicContentIO.hashName(payload); PublicContentIO.hashName(envelope);
            PublicContentIO.hashName(root); PublicContentIO.hashName(generation);
        }
        JSONObject json() throws Exception { return new JSONObject().put("sequence", sequence)
                .put("payloadSha256", payload).put("envelopeSha256", envelope)
                .put("rootSha256", root).put("generation", generation); }
        /**
         * Every field must be equal. A reader that matches the sequence but has a different root
         * does not match.
         */
        boolean matches(PublicCatalogueReader reader) {
            return sequence == reader.sequence && payload.equals(reader.releasePayloadSha256)
                    && envelope.equals(reader.releaseEnvelopeSha256) && root.equals(reader.rootSha256)
                    && generation.equals(reader.generation);
        }
    }

    /**
     * The default field values form the genesis shape that decode requires when head is null.
     */
    private static final class State {
        final String channel, applicationId;
        long revision, highWaterSequence; String highWaterPayload = ""; Record head, previous;
        State(String channel, String applicationId) {
            this.channel = channel; this.applicationId = applicationId;
        }
        JSONObject json() throws Exception { return new JSONObject().put("schema", 1)
                .put("channel", channel).put("applicationId", applicationId)
                .put("revision", revision).put("highWaterSequence", highWaterSequence)
                .put("highWaterPayloadSha256", highWaterPayload)
                .put("head", head == null ? JSONObject.NULL : head.json())
                .put("previous", previous == null ? JSONObject.NULL : previous.json()); }
    }
}
