/*
 * Projects files from a content-addressed object store, where each object is a file named by its
 * digest, into a private directory tree under viewsRoot that is named by the catalogue's root
 * hash. prepare first settles which objects may be used: in partial mode it binds them to the
 * catalogue and verifies their bytes, and in complete mode it takes the caller's sizes as already
 * verified. It then collects the catalogue paths whose digests are known. Under a striped
 * in-process lock and a per-root file lock, it installs each path as a symlink, hard link or exact
 * copy through a staging entry renamed into place. In complete mode on newer platforms it may
 * instead build the whole tree as symlinks in a staging directory and rename it in one step, and
 * it writes a receipt so a later call can reuse an unchanged view without checking each file.
 */
package com.soltelix.metin2.progressive;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class PublicAssetView {
    /**
     * Cap on the number of entries in the caller's size map, checked before any other work in
     * prepare.
     */
    private static final int MAX_OBJECTS = 100_000;
    /**
     * Path count limit; the check runs before each insertion (size < MAX_PATHS), so at most
     * 200,000 paths are accepted.
     */
    private static final int MAX_PATHS = 200_000;
    /**
     * Budget of 32 MiB for the summed UTF-8 lengths of all accepted paths.
     */
    private static final long MAX_PATH_BYTES = 32L << 20;
    /**
     * Free space kept on top of an object's size before an exact copy is attempted; a 100 MiB
     * object needs 116 MiB usable in viewsRoot.
     */
    private static final long COPY_RESERVE = 16L << 20;
    /**
     * Striped in-process locks picked by hashing the view root path, so concurrent prepares of the
     * same root in one process serialize; different roots may share a stripe and then also wait on
     * each other.
     */
    private static final ReentrantLock[] LOCKS = new ReentrantLock[64];
    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new ReentrantLock();
    }
    /**
     * Hook for creating links, so another implementation can be injected; link makes hard links
     * and symlink defaults to the platform call.
     */
    interface Linker {
        void link(String source, String destination) throws Exception;
        default void symlink(String source, String destination) throws Exception { Os.symlink(source, destination); }
    }
    /**
     * Identity of this instance is compared in prepare: the one-step fresh publish runs only with
     * this linker.
     */
    private static final Linker SYSTEM_LINKER = (source, destination) -> Os.link(source, destination);
    private final File viewsRoot;
    private final File objects;
    private final PublicCatalogueReader reader;
    private final Linker linker;
    /**
     * When null, prepare scans the whole catalogue path table; otherwise only the paths the index
     * returns for the known digests are visited.
     */
    private PublicPathIndex pathIndex;

    public PublicAssetView(File viewsRoot, PublicCatalogueReader reader, File objects) throws Exception {
        this(viewsRoot, reader, objects, SYSTEM_LINKER);
    }

    /**
     * Both roots must be canonical, disjoint, existing private directories; objects is never
     * created here, and viewsRoot is created only when missing.
     */
    PublicAssetView(File viewsRoot, PublicCatalogueReader reader, File objects, Linker linker) throws Exception {
        PublicContentIO.require(viewsRoot != null && reader != null && objects != null && linker != null,
                "Missing private asset view options");
        this.viewsRoot = canonical(viewsRoot);
        this.objects = canonical(objects);
        // inside treats equal paths as inside, so this also rejects using one directory for both
        // roots.
        PublicContentIO.require(!inside(this.viewsRoot, this.objects)
                && !inside(this.objects, this.viewsRoot), "Asset view and CAS roots must be distinct");
        PublicContentIO.require(this.viewsRoot.isDirectory() || this.viewsRoot.mkdirs(),
                "Cannot create private asset view root");
        directory(this.viewsRoot);
        directory(this.objects);
        this.reader = reader;
        // The root hash is validated as a file name because it becomes the view, lock, receipt and
        // staging names under viewsRoot.
        PublicContentIO.hashName(reader.rootSha256);
        this.linker = linker;
    }

    /**
     * The index must have been built for the same catalogue root as the reader, or its paths would
     * belong to another catalogue.
     */
    PublicAssetView(File viewsRoot, PublicCatalogueReader reader, File objects,
            PublicPathIndex pathIndex) throws Exception {
        this(viewsRoot, reader, objects);
        PublicContentIO.require(pathIndex != null && pathIndex.root.equals(reader.rootSha256),
                "Path index root mismatch");
        this.pathIndex = pathIndex;
    }

    /**
     * A path whose canonical form differs from its absolute form is rejected; this catches
     * symlinks in any component as well as dot segments. The absolute form is returned.
     */
    private static File canonical(File file) throws IOException {
        PublicContentIO.require(file.getCanonicalFile().equals(file.getAbsoluteFile()),
                "Noncanonical path or symlink rejected");
        return file.getAbsoluteFile();
    }
    /**
     * Pure string prefix test; the separator is appended so that /a/bc is not treated as inside
     * /a/b.
     */
    private static boolean inside(File file, File parent) {
        return file.equals(parent) || file.getPath().startsWith(parent.getPath() + File.separator);
    }
    /**
     * Uses lstat, so a symlink is seen as a link and fails the type test. The entry must be the
     * requested type, be owned by this uid and carry no group or other write bit. The stat is
     * returned for callers that need size or mode.
     */
    private static StructStat owned(File file, boolean directory) throws Exception {
        canonical(file);
        StructStat st = Os.lstat(file.getAbsolutePath());
        PublicContentIO.require(((st.st_mode & OsConstants.S_IFMT)
                == (directory ? OsConstants.S_IFDIR : OsConstants.S_IFREG))
                && st.st_uid == android.os.Process.myUid()
                && (st.st_mode & (OsConstants.S_IWGRP | OsConstants.S_IWOTH)) == 0,
                "Non-private asset view entry rejected");
        return st;
    }
    private static void directory(File file) throws Exception { owned(file, true); }
    /**
     * True only for a private regular file with no write bit for anyone: mode 0444 passes and 0644
     * does not; a non-private entry throws instead of returning false.
     */
    private static boolean readOnly(File file) throws Exception {
        return (owned(file, false).st_mode & (OsConstants.S_IWUSR | OsConstants.S_IWGRP
                | OsConstants.S_IWOTH)) == 0;
    }
    /**
     * Cancellation point used throughout: a missing cancellation fails, and either a cancel
     * request or a thread interrupt becomes InterruptedIOException. isInterrupted leaves the
     * interrupt flag set.
     */
    private static void check(PublicObjectCache.Cancellation cancellation) throws IOException {
        PublicContentIO.require(cancellation != null, "Missing asset view cancellation");
        if (cancellation.cancelled() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Asset view cancelled");
    }
    private static void syncDirectory(File directory) throws Exception {
        PublicContentIO.syncDirectory(directory);
    }
    /**
     * Resolves the object file for a digest, requiring the store to still be a private directory
     * and the object to be a private regular file with no symlink in its path.
     */
    private File source(String digest) throws Exception {
        directory(objects);
        File file = canonical(new File(objects, digest));
        owned(file, false);
        return file;
    }
    /**
     * lstat that maps only ENOENT to null; any other errno is rethrown.
     */
    private static StructStat entry(File file) throws Exception {
        try { return Os.lstat(file.getAbsolutePath()); }
        catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT) return null;
            throw error;
        }
    }
    /**
     * Based on lstat, so it reports the link itself and does not follow it.
     */
    private boolean symbolic(File file) throws Exception {
        StructStat st = entry(file);
        return st != null && (st.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK;
    }
    /**
     * The link must be a symlink owned by this uid whose stored text equals the object's absolute
     * path exactly; a relative or otherwise spelled target fails even if it resolves to the same
     * file. The object must also be read-only.
     */
    private void exactCasLink(File link, String digest) throws Exception {
        StructStat st = entry(link);
        PublicContentIO.require(st != null && (st.st_mode & OsConstants.S_IFMT)
                == OsConstants.S_IFLNK && st.st_uid == android.os.Process.myUid(),
                "Private projection link required");
        File source = source(digest);
        PublicContentIO.require(Os.readlink(link.getAbsolutePath()).equals(source.getAbsolutePath())
                && readOnly(source), "Projection link must target its exact immutable CAS object");
    }
    /**
     * A symlink is accepted only as an exact store link; any other entry must be a read-only
     * private regular file, and a writable file yields false so it gets replaced.
     */
    private boolean projectionReadOnly(File destination, String digest) throws Exception {
        if (symbolic(destination)) { exactCasLink(destination, digest); return true; }
        return readOnly(destination);
    }
    /**
     * A missing entry is fine. Otherwise only a regular file or symlink owned by this uid is
     * unlinked. It is called before each link attempt because createTempFile leaves a regular file
     * that link and symlink cannot overwrite.
     */
    private static void discardStaging(File staging) throws Exception {
        StructStat st = entry(staging);
        if (st == null) return;
        int type = st.st_mode & OsConstants.S_IFMT;
        PublicContentIO.require(st.st_uid == android.os.Process.myUid()
                && (type == OsConstants.S_IFREG || type == OsConstants.S_IFLNK),
                "Invalid private staging entry");
        PublicContentIO.require(staging.delete(), "Cannot unlink private asset staging entry");
    }
    /**
     * Walks the parent components of a relative path; for a/b/c.png it checks root/a and root/a/b,
     * then the final entry. Existing parents must be private directories, and missing ones are
     * created only when create is set. An existing final entry must be an exact store link or a
     * private regular file. The absolute target is returned whether or not it exists.
     */
    private File target(File root, String relative, boolean create, String digest)
            throws Exception {
        PublicContentIO.relative(relative);
        String[] parts = relative.split("/");
        File current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            File next = canonical(new File(current, parts[i]));
            // With create false a missing parent is left alone and the walk continues through
            // names that do not exist yet.
            if (next.exists()) directory(next);
            else if (create) {
                PublicContentIO.require(next.mkdir(), "Cannot create asset view parent");
                directory(next);
                // The parent is synced after mkdir so the new directory entry survives a crash.
                syncDirectory(current);
            }
            current = next;
        }
        File target = new File(current, parts[parts.length - 1]).getAbsoluteFile();
        StructStat st = entry(target);
        if (st != null) {
            if ((st.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK) {
                exactCasLink(target, digest);
            } else {
                owned(target, false);
            }
        }
        return target;
    }
    /**
     * Polls tryLock every 100 ms rather than blocking, so cancellation is seen while another
     * process holds the lock. The in-process stripe taken first keeps two threads here from
     * locking the same file.
     */
    private static FileLock lock(RandomAccessFile file, PublicObjectCache.Cancellation cancellation)
            throws Exception {
        while (true) {
            check(cancellation);
            FileLock held = file.getChannel().tryLock();
            if (held != null) return held;
            Thread.sleep(100);
        }
    }
    /**
     * Partial mode: the caller's objects are checked against the catalogue and their bytes
     * verified, and catalogue paths for other digests are skipped.
     */
    public Result prepare(Map<String, Long> verifiedSizes,
            PublicObjectCache.Cancellation cancellation) throws Exception {
        return prepare(verifiedSizes, cancellation, false);
    }
    /**
     * Complete mode: the caller's sizes are taken as already verified, and every catalogue path
     * must be covered by them.
     */
    Result prepareComplete(Map<String, Long> verifiedSizes,
            PublicObjectCache.Cancellation cancellation) throws Exception {
        return prepare(verifiedSizes, cancellation, true);
    }
    /**
     * Returns false for a writable regular file so that the caller replaces it. In complete mode,
     * when the target resolves to the object's device and inode (a store symlink or hard link),
     * hashing is skipped after the object's size and read-only mode are rechecked. Every other
     * case falls back to full content verification.
     */
    private boolean matchesProjection(File target, String digest, long expectedSize,
            boolean complete, PublicObjectCache.Cancellation cancellation) throws Exception {
        if (!projectionReadOnly(target, digest)) return false;
        if (complete) {
            // stat follows the symlink, so an exact store link reports the object's own device and
            // inode.
            StructStat view = Os.stat(target.getPath());
            StructStat cas = owned(source(digest), false);
            PublicContentIO.require(cas.st_size == expectedSize
                    && (cas.st_mode & (OsConstants.S_IWUSR | OsConstants.S_IWGRP
                            | OsConstants.S_IWOTH)) == 0,
                    "Verified CAS object changed before projection");
            if (view.st_dev == cas.st_dev && view.st_ino == cas.st_ino) return true;
        }
        return PublicContentIO.verified(target, expectedSize, digest, () -> check(cancellation));
    }
    /**
     * Hashes a header, the root hash, the store path and, for each directory in set order, its
     * identity, mode, owner and change and modify times to the nanosecond. Creating, removing or
     * renaming an entry in a directory updates those times, so an equal stamp means the listings
     * are unchanged.
     */
    private String completeDirectoryStamp(File root, Set<File> directories,
            PublicObjectCache.Cancellation cancellation) throws Exception {
        StringBuilder text = new StringBuilder("complete-view-v1\n");
        text.append(reader.rootSha256).append('\n').append(objects.getPath()).append('\n');
        for (File directory : directories) {
            check(cancellation);
            StructStat st = owned(directory, true);
            // No stamp without nanosecond directory timestamps.
            if (st.st_ctim.tv_nsec == 0 || st.st_mtim.tv_nsec == 0) return null;
            // relativize gives an empty name for the root itself and a/b for root/a/b.
            text.append(root.toPath().relativize(directory.toPath())).append('\t')
                    .append(st.st_dev).append(':').append(st.st_ino).append(':')
                    .append(st.st_mode).append(':').append(st.st_uid).append(':')
                    .append(st.st_ctim.tv_sec).append(':').append(st.st_ctim.tv_nsec).append(':')
                    .append(st.st_mtim.tv_sec).append(':').append(st.st_mtim.tv_nsec)
                    .append('\n');
        }
        // The result is compared with the content of the receipt, which must be exactly 64 bytes.
        return PublicContentIO.sha(text.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Reuse needs a read-only private receipt of exactly 64 bytes, every expected directory to
     * exist, and a freshly computed stamp equal to the stored one. A null stamp never equals the
     * receipt, so coarse timestamps always force a rebuild.
     */
    private boolean canReuseCompleteView(File receipt, File root, Set<File> directories,
            PublicObjectCache.Cancellation cancellation) throws Exception {
        if (!receipt.isFile() || receipt.length() != 64 || !readOnly(receipt)) return false;
        for (File directory : directories) if (!directory.isDirectory()) return false;
        String expected;
        try (InputStream input = new FileInputStream(receipt)) {
            expected = new String(PublicContentIO.bounded(input, 64), StandardCharsets.US_ASCII);
        }
        return expected.equals(completeDirectoryStamp(root, directories, cancellation));
    }
    /**
     * Writes to a temp file in viewsRoot and renames it over the receipt in one step, so a reader
     * sees either the old receipt or the new one. After a successful rename the temp name is gone
     * and the cleanup in the finally block does nothing.
     */
    private void saveCompleteView(File receipt, String stamp) throws Exception {
        File staging = File.createTempFile(".complete-view-", ".tmp", viewsRoot);
        try {
            try (FileOutputStream output = new FileOutputStream(staging)) {
                output.write(stamp.getBytes(StandardCharsets.US_ASCII));
                // Mode 0444 is set before the sync because canReuseCompleteView accepts only a
                // read-only receipt.
                Os.fchmod(output.getFD(), 0444);
                output.getFD().sync();
            }
            Os.rename(staging.getAbsolutePath(), receipt.getAbsolutePath());
            syncDirectory(viewsRoot);
        } finally {
            discardStaging(staging);
        }
    }
    /**
     * Removes a leftover staging tree whose root must be a private directory. Only symlinks are
     * allowed as files, and walkFileTree does not follow them, so links are deleted without
     * touching their targets. Each directory is deleted after its contents.
     */
    private static void discardCompleteStaging(File staging) throws Exception {
        if (entry(staging) == null) return;
        directory(staging);
        Files.walkFileTree(staging.toPath(), new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                PublicContentIO.require(attrs.isSymbolicLink(),
                        "Unexpected complete view staging file");
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult postVisitDirectory(Path directory, IOException error)
                    throws IOException {
                if (error != null) throw error;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
    /**
     * Builds the whole view as absolute symlinks inside a private staging directory, then renames
     * it onto the absent root. Returns false when the filesystem refuses symlinks, so the caller
     * falls back to per-path install. The finally block removes the staging tree when the rename
     * did not happen.
     */
    private boolean publishFreshCompleteView(File root, Map<String, String> destinations,
            Map<String, Long> verifiedSizes, PublicObjectCache.Cancellation cancellation)
            throws Exception {
        File staging = new File(viewsRoot, reader.rootSha256 + ".view-staging");
        // Clears staging left by an earlier run that stopped before its rename.
        discardCompleteStaging(staging);
        Os.mkdir(staging.getAbsolutePath(), 0700);
        try {
            directory(staging);
            Set<File> directories = new LinkedHashSet<>();
            directories.add(staging);
            Set<String> verifiedObjects = new HashSet<>();
            for (Map.Entry<String, String> document : destinations.entrySet()) {
                check(cancellation);
                String digest = document.getValue();
                File cas = new File(objects, digest);
                // Each distinct object is stat-checked once, even when many paths share it: it
                // must be a private regular file with no write bits and have the verified size.
                if (verifiedObjects.add(digest)) {
                    PublicContentIO.hashName(digest);
                    StructStat st = entry(cas);
                    PublicContentIO.require(st != null
                            && (st.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFREG
                            && st.st_uid == android.os.Process.myUid()
                            && (st.st_mode & (OsConstants.S_IWUSR | OsConstants.S_IWGRP
                                    | OsConstants.S_IWOTH)) == 0
                            && st.st_size == verifiedSizes.get(digest),
                            "Verified CAS object changed before projection");
                }
                File destination = new File(staging, document.getKey());
                File current = destination.getParentFile();
                // The set doubles as a record of directories already made. For a new parent,
                // ancestors are pushed until one already in the set is reached, which at the
                // latest is staging itself. Popping creates the shallowest first: for a/b/c.png
                // this makes staging/a, then staging/a/b.
                if (directories.add(current)) {
                    ArrayDeque<File> missing = new ArrayDeque<>();
                    missing.push(current);
                    while (directories.add(current = current.getParentFile())) missing.push(current);
                    while (!missing.isEmpty()) {
                        check(cancellation);
                        Os.mkdir(missing.pop().getAbsolutePath(), 0700);
                    }
                }
                // The link text is the object's absolute path, which is the exact form
                // exactCasLink requires later.
                try { linker.symlink(cas.getAbsolutePath(), destination.getAbsolutePath()); }
                catch (ErrnoException error) {
                    // These errnos mean symlinks are not permitted here; false sends prepare to
                    // the per-path fallback. Other errors propagate.
                    if (error.errno == OsConstants.EPERM || error.errno == OsConstants.EACCES
                            || error.errno == OsConstants.EOPNOTSUPP
                            || error.errno == OsConstants.ENOSYS) return false;
                    throw error;
                }
            }
            // Every directory is synced before the rename, so the tree is durable by the time it
            // becomes visible under the root name.
            for (File directory : directories) {
                check(cancellation);
                syncDirectory(directory);
            }
            check(cancellation);
            // The root is known to be absent because the caller checked under both locks.
            Os.rename(staging.getAbsolutePath(), root.getAbsolutePath());
            syncDirectory(viewsRoot);
            Log.i("SoltelixPublicTiming", "view_fresh_projection paths=" + destinations.size());
            return true;
        } finally {
            discardCompleteStaging(staging);
        }
    }
    private Result prepare(Map<String, Long> verifiedSizes,
            PublicObjectCache.Cancellation cancellation, boolean completeCatalogue)
            throws Exception {
        check(cancellation);
        PublicContentIO.require(verifiedSizes != null && verifiedSizes.size()
                <= MAX_OBJECTS, "Asset view object cap");
        // Complete mode uses the caller's map as given, while partial mode fills a fresh map with
        // validated entries only.
        Map<String, Long> sizes = completeCatalogue ? verifiedSizes : new HashMap<>();
        if (!completeCatalogue) {
            for (Map.Entry<String, Long> entry : verifiedSizes.entrySet()) {
                check(cancellation);
                PublicContentIO.hashName(entry.getKey());
                Long size = entry.getValue();
                PublicContentIO.require(size != null && size >= 0
                        && size <= PublicContentIO.MAX_OBJECT, "Invalid asset view object size");
                // The catalogue must list the digest with the same size, stored as Long or
                // Integer; this ties each object to this authenticated catalogue.
                Object bound = reader.lookup("objects", entry.getKey());
                PublicContentIO.require((bound instanceof Long || bound instanceof Integer)
                        && ((Number) bound).longValue() == size,
                        "Object not bound to this authenticated catalogue");
                sizes.put(entry.getKey(), size);
            }
            // All bound objects are content-verified before any path is collected or projected.
            for (Map.Entry<String, Long> entry : sizes.entrySet()) {
                PublicContentIO.require(PublicContentIO.verified(source(entry.getKey()),
                        entry.getValue(), entry.getKey(), () -> check(cancellation)),
                        "CAS object not verified for asset view");
            }
        }
        // Sorted so iteration order, conflict checks and Result contents are deterministic.
        TreeMap<String, String> paths = new TreeMap<>();
        // One-element array so the lambda can update the running byte total.
        long[] pathBytes = {0};
        // Each value must be a digest string. In complete mode every digest must be known, while
        // partial mode silently skips paths whose digest was not requested. Byte totals use
        // addExact, so overflow throws instead of wrapping.
        PublicCatalogueReader.RecordVisitor visitor = (path, value) -> {
                    check(cancellation);
                    PublicContentIO.require(value instanceof String,
                            "Invalid physical asset path identity");
                    String digest = (String) value;
                    PublicContentIO.require(!completeCatalogue || sizes.containsKey(digest),
                            "Missing verified asset for catalogue path");
                    if (sizes.containsKey(digest)) {
                        PublicContentIO.relative(path);
                        pathBytes[0] = Math.addExact(pathBytes[0],
                                path.getBytes(StandardCharsets.UTF_8).length);
                        PublicContentIO.require(paths.size() < MAX_PATHS
                                && pathBytes[0] <= MAX_PATH_BYTES, "Asset view path budget");
                        paths.put(path, digest);
                    }
                };
        if (pathIndex == null) {
            reader.visit("paths", visitor);
        } else {
            pathIndex.visit(sizes.keySet(), visitor, cancellation);
        }
        // A path repeated by the visitor collapses in the map, so the count falls short of
        // pathCount and this check fails.
        PublicContentIO.require(!completeCatalogue || paths.size() == reader.pathCount,
                "Incomplete catalogue projection");
        // For a/b/c this checks that neither a nor a/b is itself a file path, since one name
        // cannot be both a file and a directory.
        for (String path : paths.keySet()) {
            for (int slash = path.indexOf('/'); slash >= 0;
                    slash = path.indexOf('/', slash + 1)) {
                PublicContentIO.require(!paths.containsKey(path.substring(0, slash)),
                        "Asset view file/directory conflict");
            }
        }
        File root = canonical(new File(viewsRoot, reader.rootSha256));
        // Clearing the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643, and
        // modulo 64 that gives stripe 59. The timed tryLock loop lets cancellation interrupt the
        // wait.
        ReentrantLock local = LOCKS[(root.getPath().hashCode() & 0x7fffffff) % LOCKS.length];
        while (!local.tryLock(100, TimeUnit.MILLISECONDS)) check(cancellation);
        try {
            directory(viewsRoot);
            // Per-root lock file; an existing one must be a private regular file, and
            // RandomAccessFile in rw mode creates it otherwise.
            File lock = canonical(new File(viewsRoot, reader.rootSha256 + ".lock"));
            if (lock.exists()) owned(lock, false);
            try (RandomAccessFile metadata = new RandomAccessFile(lock, "rw");
                    FileLock advisory = lock(metadata, cancellation)) {
                // Complete mode on API 27 or later. The flag is cleared later as soon as any path
                // ends up other than a store symlink, and it decides whether a receipt is written.
                boolean viewCapable = completeCatalogue
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
                // Short-circuiting means the fresh publish runs only with the system linker and no
                // existing root. A false result falls through to building into an empty root
                // created below.
                boolean published = viewCapable && linker == SYSTEM_LINKER && entry(root) == null
                        && publishFreshCompleteView(root, paths, sizes, cancellation);
                if (!root.exists()) {
                    PublicContentIO.require(root.mkdir(), "Cannot create asset view");
                    syncDirectory(viewsRoot);
                }
                directory(root);
                File receipt = canonical(new File(viewsRoot,
                        reader.rootSha256 + ".complete-view-v1"));
                // TreeSet orders directories by path with the root first, keeping the stamp text
                // stable between calls.
                Set<File> directories = new TreeSet<>();
                if (viewCapable) {
                    directories.add(root);
                    // Adds every ancestor of each path's parent; the walk stops at the first one
                    // already present, at the latest the root.
                    for (String path : paths.keySet()) {
                        File parent = new File(root, path).getParentFile();
                        while (directories.add(parent)) parent = parent.getParentFile();
                    }
                    // After a fresh publish every path is counted as symlinked, and a receipt is
                    // written only if the directory timestamps carry nanoseconds.
                    if (published) {
                        String proof = completeDirectoryStamp(root, directories, cancellation);
                        if (proof != null) saveCompleteView(receipt, proof);
                        return new Result(root, new ArrayList<>(paths.keySet()), 0, paths.size(),
                                0, 0, paths);
                    }
                    // A receipt hit counts every path as reused without opening any file.
                    if (canReuseCompleteView(receipt, root, directories, cancellation)) {
                        Log.i("SoltelixPublicTiming", "view_receipt_hit paths=" + paths.size());
                        return new Result(root, new ArrayList<>(paths.keySet()), 0, 0,
                                paths.size(), 0, paths);
                    }
                    // The stale receipt is deleted and synced before any entry changes, so no
                    // receipt survives next to a partly rebuilt tree.
                    if (receipt.exists()) {
                        owned(receipt, false);
                        PublicContentIO.require(receipt.delete(),
                                "Cannot invalidate complete view receipt");
                        syncDirectory(viewsRoot);
                    }
                }
                // Read-only pre-pass: a foreign or unsafe entry anywhere in the tree fails before
                // anything is modified.
                for (String path : paths.keySet())
                    target(root, path, false, paths.get(path));
                // Maps each digest to a file already holding its bytes, used as the hard-link
                // source when later paths share the digest.
                Map<String, File> destinations = new HashMap<>();
                List<String> installed = new ArrayList<>();
                Set<File> parents = new HashSet<>();
                int hardlinked = 0;
                int symlinked = 0;
                int reused = 0;
                long copied = 0;
                for (Map.Entry<String, String> document : paths.entrySet()) {
                    check(cancellation);
                    String relativePath = document.getKey();
                    String digest = document.getValue();
                    long expectedSize = sizes.get(digest);
                    File destination = target(root, relativePath, true, digest);
                    if (completeCatalogue) parents.add(destination.getParentFile());
                    // An existing entry that passes the projection check is kept. A reused regular
                    // file clears viewCapable, so no receipt is written.
                    if (destination.exists()
                            && matchesProjection(destination, digest, expectedSize,
                                    completeCatalogue, cancellation)) {
                        boolean projectionLink = symbolic(destination);
                        viewCapable &= projectionLink;
                        reused++;
                        installed.add(relativePath);
                        // For a symlink the store object is recorded, because hard-linking the
                        // link would copy the link and not the object.
                        if (projectionLink) destination = source(digest);
                        destinations.put(digest, destination);
                        continue;
                    }
                    File linkSource = destinations.containsKey(digest)
                            ? destinations.get(digest) : source(digest);
                    // Staging is created in viewsRoot, the parent of the view root, so the later
                    // rename stays inside one tree.
                    File staging = File.createTempFile(".asset-install-", ".tmp", viewsRoot);
                    boolean linked = false;
                    boolean symbolicLink = false;
                    try {
                        canonical(staging);
                        owned(staging, false);
                        // Complete mode tries an absolute store symlink first; a failure other
                        // than interruption checks cancellation, removes any partial entry and
                        // falls through to a hard link.
                        if (completeCatalogue && readOnly(source(digest))) {
                            discardStaging(staging);
                            try {
                                linker.symlink(source(digest).getAbsolutePath(), staging.getAbsolutePath());
                                symbolicLink = true;
                            } catch (Exception failure) {
                                // Interruption is restored on the thread and rethrown instead of
                                // being treated as a link failure.
                                if (failure instanceof InterruptedException) {
                                    Thread.currentThread().interrupt();
                                    throw failure;
                                }
                                check(cancellation);
                                discardStaging(staging);
                            }
                        }
                        // A hard link shares the source inode, so it is tried only when that
                        // source is read-only; otherwise the view file could change later.
                        if (!symbolicLink && readOnly(linkSource)) {
                            discardStaging(staging);
                            try {
                                linker.link(linkSource.getAbsolutePath(), staging.getAbsolutePath());
                                linked = true;
                            } catch (Exception failure) {
                                if (failure instanceof InterruptedException) {
                                    Thread.currentThread().interrupt();
                                    throw failure;
                                }
                                check(cancellation);
                                discardStaging(staging);
                            }
                        }
                        // Partial mode tries a symlink only after the hard link failed.
                        if (!completeCatalogue && !linked && readOnly(source(digest))) {
                            discardStaging(staging);
                            try {
                                linker.symlink(source(digest).getAbsolutePath(),
                                        staging.getAbsolutePath());
                                symbolicLink = true;
                            } catch (Exception failure) {
                                if (failure instanceof InterruptedException) {
                                    Thread.currentThread().interrupt();
                                    throw failure;
                                }
                                check(cancellation);
                                discardStaging(staging);
                            }
                        }
                        // Exact copy as the last resort, after checking free space with
                        // overflow-safe addition.
                        if (!linked && !symbolicLink) {
                            PublicContentIO.require(viewsRoot.getUsableSpace()
                                    >= Math.addExact(expectedSize, COPY_RESERVE),
                                    "Insufficient space for exact asset copy");
                            discardStaging(staging);
                            // O_NOFOLLOW refuses a symlinked source. The output uses O_EXCL, so
                            // the staging name, just unlinked, must be newly created.
                            FileDescriptor descriptor = Os.open(linkSource.getAbsolutePath(),
                                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW, 0);
                            // Streams built on descriptors do not close them on Android, so each
                            // descriptor is closed on its own, before its stream.
                            try (InputStream input = new FileInputStream(descriptor);
                                    AutoCloseable inputOwner = () -> Os.close(descriptor);
                                    FileOutputStream output = new FileOutputStream(Os.open(
                                            staging.getAbsolutePath(),
                                            OsConstants.O_WRONLY | OsConstants.O_CREAT
                                                    | OsConstants.O_EXCL | OsConstants.O_NOFOLLOW,
                                            0600));
                                    AutoCloseable outputOwner = () -> Os.close(output.getFD())) {
                                // Each read must fit in what remains, so an oversized source fails
                                // before extra bytes are written: with 10 expected and 8 copied, a
                                // read of 4 exceeds 2 and throws.
                                byte[] buffer = new byte[256 * 1024];
                                long total = 0;
                                int read;
                                while ((read = input.read(buffer)) != -1) {
                                    check(cancellation);
                                    PublicContentIO.require(read > 0
                                            && read <= expectedSize - total, "Asset copy size mismatch");
                                    output.write(buffer, 0, read);
                                    total += read;
                                }
                                PublicContentIO.require(total == expectedSize,
                                        "Asset copy truncated");
                                // Made read-only before the sync so the copy can pass readOnly and
                                // be reused as a hard-link source.
                                Os.fchmod(output.getFD(), 0444);
                                output.getFD().sync();
                            }
                        }
                        // Staging is verified before it replaces anything in the view.
                        PublicContentIO.require(matchesProjection(staging, digest,
                                        expectedSize, completeCatalogue, cancellation),
                                "Prepared asset bytes differ from catalogue");
                        check(cancellation);
                        // The destination is revalidated just before the rename, because it could
                        // have changed during a long copy.
                        target(root, relativePath, false, paths.get(relativePath));
                        // The rename replaces any existing destination in one step.
                        Os.rename(staging.getAbsolutePath(), destination.getAbsolutePath());
                        // Partial mode syncs each parent right away; complete mode collects
                        // parents and syncs them after the loop.
                        if (!completeCatalogue) syncDirectory(destination.getParentFile());
                        // Checked again after the rename to confirm the installed entry is the
                        // intended projection.
                        PublicContentIO.require(matchesProjection(destination, digest, expectedSize,
                                        completeCatalogue, cancellation),
                                "Installed asset projection identity mismatch");
                        // Any hard link or copy clears receipt eligibility, because the stamp
                        // covers only the directory listings.
                        viewCapable &= symbolicLink;
                        if (linked) hardlinked++;
                        else if (symbolicLink) symlinked++;
                        else copied = Math.addExact(copied, expectedSize);
                        installed.add(relativePath);
                        if (symbolicLink) destination = source(digest);
                        destinations.put(digest, destination);
                    } finally {
                        // After a successful rename the staging name no longer exists, so this
                        // removes only leftovers from a failed attempt.
                        discardStaging(staging);
                    }
                }
                // Deferred directory syncs for complete mode, followed by the root and viewsRoot.
                for (File parent : parents) {
                    check(cancellation);
                    syncDirectory(parent);
                }
                syncDirectory(root);
                syncDirectory(viewsRoot);
                // A receipt is written only when every path ended as an exact store symlink.
                if (viewCapable) {
                    String proof = completeDirectoryStamp(root, directories, cancellation);
                    if (proof != null) saveCompleteView(receipt, proof);
                }
                // Only complete mode exposes the full path-to-digest map in the Result.
                Map<String, String> exposed = completeCatalogue ? paths : null;
                return new Result(root, installed, hardlinked, symlinked, reused, copied, exposed);
            }
        } finally {
            local.unlock();
        }
    }
    /**
     * Result of one prepare: the view directory, the installed paths, per-method counts, and the
     * total bytes copied.
     */
    public static final class Result {
        final Map<String, String> completePaths;
        public final File viewDirectory;
        public final List<String> installedPaths;
        public final int installedPathCount;
        public final int hardlinkedPaths;
        public final int symlinkedPaths;
        public final int reusedPaths;
        public final long copiedBytes;
        private Result(File view, List<String> installed, int hardlinked, int symlinked,
                int reused, long copied, Map<String, String> completePaths) {
            this.completePaths = completePaths == null ? null
                    : Collections.unmodifiableMap(completePaths);
            viewDirectory = view;
            // The installed list is copied and wrapped, so later changes to the caller's list do
            // not show here.
            installedPaths = Collections.unmodifiableList(new ArrayList<>(installed));
            installedPathCount = installed.size();
            hardlinkedPaths = hardlinked;
            symlinkedPaths = symlinked;
            reusedPaths = reused;
            copiedBytes = copied;
        }
        /**
         * Returns false whatever the counts are.
         */
        public boolean readyForPlay() { return false; }
    }
}
