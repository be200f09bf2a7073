/*
 * Keeps a directory of objects named by their SHA-256 hex and fetches missing ones through a
 * caller-supplied Transport, resuming from a partial file when one exists. A fetch for one hash is
 * serialized first by an in-process striped lock and then by a file lock on "hash.lock", so other
 * processes sharing the directory also wait. Bytes go to "hash.size.part", are hashed, made
 * read-only and only then published under the bare hash name. In append-only mode an existing
 * final entry is never replaced or repaired; publication uses a hard link so a final that already
 * exists is detected instead of overwritten.
 */
package com.soltelix.metin2.progressive;

import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Atomic public CAS cache. */
public final class PublicObjectCache {
    /**
     * Polled before each read and while waiting on locks; returning true makes check throw
     * InterruptedIOException.
     */
    public interface Cancellation { boolean cancelled(); }
    /**
     * Opens a request for the object starting at byte offset from, which is 0 for a fresh download
     * and the partial file's length when resuming.
     */
    public interface Transport { Response open(String sha256, long from) throws Exception; }
    public interface Response extends AutoCloseable {
        /**
         * contentLength of -1 is accepted as unknown; any other value must equal the byte count of
         * the served range.
         */
        int status(); String contentRange(); long contentLength(); String contentEncoding();
        InputStream body() throws Exception; @Override void close() throws Exception;
    }

    /**
     * Striped locks: hashes that land in the same slot serialize even when they differ, which only
     * costs waiting.
     */
    private static final ReentrantLock[] LOCKS = new ReentrantLock[64];
    /**
     * Matches a full Content-Range such as "bytes 100-199/200": first byte, last byte, total size.
     */
    private static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    private final File root;
    private final boolean appendOnly;
    /**
     * value is the byte count held by the partial file so far and read is the size of the chunk
     * just written; update(0, 0) reports that the partial was reset.
     */
    interface TransferProgress { void update(long value, int read); }
    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new ReentrantLock();
    }
    public PublicObjectCache(File cacheRoot) throws IOException { this(cacheRoot, false); }
    public PublicObjectCache(File cacheRoot, boolean appendOnly) throws IOException {
        this.appendOnly = appendOnly;
        // The root is canonicalized so child can compare canonical and absolute paths; a symlinked
        // entry under it makes the two differ and is rejected.
        root = cacheRoot.getCanonicalFile();
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create public object cache");
    }
    private File child(String name) throws IOException {
        File out = new File(root, name);
        PublicContentIO.require(out.getCanonicalFile().equals(out.getAbsoluteFile()), "Cache symlink rejected");
        return out;
    }
    /**
     * Checks an object without taking either lock, so a concurrent obtain may be changing the file
     * meanwhile.
     */
    boolean hasVerified(String sha256, long size, Cancellation cancellation) throws Exception {
        return PublicContentIO.verified(child(sha256), size, sha256, () -> check(cancellation));
    }

    /**
     * Returns null when the entry is missing or fails a rule below; lstat does not follow a
     * symlink, whose type is never S_IFREG, so links are refused too.
     */
    StructStat immutableStat(String sha256, long expectedSize) throws Exception {
        PublicContentIO.hashName(sha256); StructStat stat = null;
        // Only a regular file owned by this app, with no write bits and the expected size, qualifies.
        try { stat = Os.lstat(new File(root, sha256).getPath());
        // 0222 selects the owner, group and other write bits.
        if ((stat.st_mode & OsConstants.S_IFMT) != OsConstants.S_IFREG
                || (stat.st_mode & 0222) != 0 || stat.st_uid != Process.myUid()
                || stat.st_size != expectedSize) stat = null;
        } catch (ErrnoException failure) { if (failure.errno != OsConstants.ENOENT) throw failure; }
        return stat;
    }

    private static void check(Cancellation cancellation) throws IOException {
        if (Thread.currentThread().isInterrupted() || cancellation.cancelled())
            throw new InterruptedIOException("Public content preparation cancelled");
    }
    /**
     * A path that is already gone counts as discarded.
     */
    private static void discard(File path) throws IOException {
        if (path.exists() && !path.delete()) throw new IOException("Cannot discard invalid partial object");
    }
    public File obtain(String hash, long size, Transport transport,
            Cancellation cancellation) throws Exception {
        return obtain(hash, size, transport, cancellation, (value, chunk) -> {});
    }

    File obtain(String hash, long size, Transport transport, Cancellation cancellation,
            TransferProgress progress) throws Exception {
        PublicContentIO.hashName(hash);
        PublicContentIO.require(size >= 0 && size <= PublicContentIO.MAX_OBJECT,
                "Object size out of bounds");
        // Masking with 0x7fff_ffff clears the sign bit so the index is never negative: a hashCode
        // of -5 becomes 2147483643, and 2147483643 % 64 is 59.
        ReentrantLock local = LOCKS[(hash.hashCode() & 0x7fff_ffff) % LOCKS.length];
        while (!local.tryLock(100, TimeUnit.MILLISECONDS)) check(cancellation);
        try {
            check(cancellation);
            // The lock file is kept after use; only its FileLock is released when this block
            // closes.
            try (RandomAccessFile lockHandle = new RandomAccessFile(child(hash + ".lock"), "rw");
                    FileLock ignored = acquire(lockHandle, cancellation)) {
                // The declared size is part of the partial's name, so a request for the same hash
                // with another size never resumes bytes meant for a different length.
                final File finalFile = child(hash), part = child(hash + "." + size + ".part");
                if (appendOnly) requireAbsentOrImmutable(finalFile);
                if (PublicContentIO.verified(finalFile, size, hash, () -> check(cancellation))) {
                    // Re-sealing re-applies read-only mode and fsyncs an object that verified but
                    // may have had its permissions altered.
                    if (!appendOnly) seal(finalFile);
                    return finalFile;
                }
                if (appendOnly) PublicContentIO.require(!finalFile.exists(),
                        "Append-only CAS refuses repair of existing bytes");
                // A partial longer than the object cannot be resumed; one of exactly full length
                // is either promoted after verifying or discarded and fetched again.
                if (part.length() > size) discard(part);
                if (part.isFile() && part.length() == size && PublicContentIO.verified(part, size, hash,
                        () -> check(cancellation))) return promote(part, finalFile);
                if (part.isFile() && part.length() == size) discard(part);
                progress.update(part.length(), 0);
                if (size == 0) {
                    try (FileOutputStream empty = new FileOutputStream(part)) { empty.getFD().sync(); }
                } else {
                    check(cancellation);
                    long from = part.length();
                    try (Response response = transport.open(hash, from)) {
                        String encoding = response.contentEncoding();
                        boolean identity = encoding == null || encoding.equalsIgnoreCase("identity");
                        PublicContentIO.require(identity, "Unexpected HTTP content encoding");
                        // With HTTP 200 the whole object is served, so first stays 0 and any
                        // existing partial is truncated below.
                        long first = 0, last = size - 1;
                        if (response.status() == 200)
                            PublicContentIO.require(response.contentRange() == null, "Unexpected range on HTTP 200");
                        else {
                            // 416 on a resume means the server rejects the offset; the partial is
                            // dropped so the next request starts at zero, and the status check
                            // below still fails this call.
                            if (response.status() == 416 && from > 0) {
                                discard(part);
                                progress.update(0, 0);
                            }
                            if (response.status() != 206) throw new IOException("Public object HTTP status "
                                    + response.status());
                            String range = response.contentRange() == null ? "" : response.contentRange();
                            Matcher match = RANGE.matcher(range);
                            PublicContentIO.require(match.matches(), "Invalid HTTP Content-Range");
                            first = Long.parseLong(match.group(1));
                            last = Long.parseLong(match.group(2));
                            long total = Long.parseLong(match.group(3));
                            // The server must resume exactly where the partial ends; last may stop
                            // short of size - 1, leaving the partial incomplete for a later
                            // request.
                            PublicContentIO.require(first == from && total == size
                                    && first <= last && last < size, "Mismatched object range");
                        }
                        // For "bytes 100-199/200", expected is 199 - 100 + 1 = 100 bytes.
                        long expected = last - first + 1;
                        PublicContentIO.require(response.contentLength() == -1
                                || response.contentLength() == expected, "Mismatched HTTP content length");
                        // Needs room for the bytes still missing plus a 16 MiB margin.
                        PublicContentIO.require(root.getUsableSpace() >= size - first
                                + 16777216L, "Insufficient public cache space");
                        try (InputStream body = response.body();
                                RandomAccessFile output = new RandomAccessFile(part, "rw")) {
                            // The partial's length must still equal the resume offset; otherwise
                            // bytes would land at the wrong position.
                            if (first == 0) output.setLength(0);
                            else PublicContentIO.require(output.length() == first,
                                    "Partial changed while locked");
                            progress.update(first, 0);
                            output.seek(first);
                            byte[] buffer = new byte[262144];
                            long received = 0;
                            try {
                                while (true) {
                                    check(cancellation);
                                    int read = body.read(buffer);
                                    if (read == -1) break;
                                    // A read that would pass the declared range wipes the partial,
                                    // since its bytes can no longer be trusted to match the range.
                                    if (read <= 0 || read > expected - received) {
                                        output.setLength(0);
                                        progress.update(0, 0);
                                        throw new IOException("Object response exceeded declared range");
                                    }
                                    output.write(buffer, 0, read); received += read;
                                    progress.update(first + received, read);
                                }
                                // Short bodies keep what was written; the finally sync makes those
                                // bytes durable so a later call can resume from them.
                                if (received != expected) throw new EOFException("Truncated object response"
                                        + "; partial retained");
                            } finally { output.getFD().sync(); }
                        }
                    }
                }
                check(cancellation);
                // Reached also after a 206 whose last byte is below size - 1; the partial stays
                // for the next call.
                PublicContentIO.require(part.length() == size, "Object incomplete; resume on next request");
                if (!PublicContentIO.verified(part, size, hash, () -> check(cancellation))) {
                    discard(part);
                    progress.update(0, 0);
                    throw new IOException("Object SHA-256 mismatch");
                }
                return promote(part, finalFile);
            }
        } finally { local.unlock(); }
    }
    /**
     * Non-blocking tryLock in 100 ms polls keeps cancellation responsive while another process
     * holds the file lock.
     */
    private static FileLock acquire(RandomAccessFile handle, Cancellation cancellation)
            throws Exception {
        while (true) {
            check(cancellation);
            FileLock lock = handle.getChannel().tryLock();
            if (lock != null) return lock;
            Thread.sleep(100);
        }
    }
    /**
     * A missing entry passes; an existing one must be a regular file owned by this app with no
     * write bits.
     */
    private static void requireAbsentOrImmutable(File finalFile) throws Exception {
        try { StructStat stat = Os.lstat(finalFile.getPath());
        PublicContentIO.require((stat.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFREG
                && stat.st_uid == Process.myUid() && (stat.st_mode & 0222) == 0,
                "Append-only CAS refuses mutable/nonregular final entry");
        } catch (ErrnoException failure) { if (failure.errno != OsConstants.ENOENT) throw failure; }
    }
    /**
     * Refuses objects owned by another uid, then drops every write bit and fsyncs so the mode and
     * contents persist.
     */
    private static void seal(File object) throws Exception {
        PublicContentIO.require(Os.stat(object.getAbsolutePath()).st_uid == Os.getuid(),
                "Object cache ownership mismatch");
        Os.chmod(object.getAbsolutePath(), 0444);
        try (RandomAccessFile probe = new RandomAccessFile(object, "r")) { probe.getFD().sync(); }
    }
    /**
     * The partial is sealed before publication so the final name never points at writable bytes.
     */
    private File promote(File part, File finalFile) throws Exception {
        seal(part);
        if (appendOnly) {
            // link fails with EEXIST instead of replacing an existing final, which is how
            // append-only mode avoids overwriting.
            try { Os.link(part.getAbsolutePath(), finalFile.getAbsolutePath()); }
            catch (ErrnoException failure) {
                // These errors mean the filesystem or policy refused the hard link; rename is used
                // only after lstat shows no final entry.
                if (failure.errno == OsConstants.EACCES || failure.errno == OsConstants.EPERM
                        || failure.errno == OsConstants.EOPNOTSUPP) {
                    try { Os.lstat(finalFile.getPath()); throw new IOException(
                            "Append-only final appeared before publication"); }
                    catch (ErrnoException absent) {
                        if (absent.errno != OsConstants.ENOENT) throw absent;
                        Os.rename(part.getPath(), finalFile.getPath());
                        PublicContentIO.syncDirectory(root); return finalFile; } }
                // When a final already exists it must be immutable and hash to its own name at the
                // partial's length; then the partial is redundant.
                if (failure.errno != OsConstants.EEXIST) throw failure;
                requireAbsentOrImmutable(finalFile);
                PublicContentIO.require(PublicContentIO.verified(finalFile, part.length(),
                        finalFile.getName()), "Concurrent final CAS identity differs");
            }
            discard(part);
        } else Os.rename(part.getAbsolutePath(), finalFile.getAbsolutePath());
        // Syncing the directory makes the new name and any removed partial survive a crash.
        PublicContentIO.syncDirectory(root);
        return finalFile;
    }
}
