/*
 * Serves hash-named metadata and bundle manifests from a private directory. It fetches from an
 * upstream source only when the cached copy is missing, oversized or fails its SHA-256 check. Both
 * open and bundleIndex go through load. load takes an in-process striped lock and then a
 * cross-process lock on a sibling .lock file. It then reads, downloads, verifies and atomically
 * renames a temporary file into place. hasVerifiedCatalogue and rememberVerifiedCatalogue keep a
 * 64-character receipt per root hash: a SHA-256 over the root hash and the lstat identity of every
 * closure file, so later calls can tell whether any of them changed.
 */
package com.soltelix.metin2.progressive;

import static com.soltelix.metin2.progressive.PublicContentIO.require;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** Root-bound private cache for authenticated JSON and bundle indexes only. */
public final class PublicMetadataCache implements PublicCatalogueReader.MetadataSource {
  /**
   * Byte ceiling for one object served through open, 2 MiB, enforced both by the on-disk length
   * check and by the bounded read.
   */
  private static final int LIMIT = 2 * 1024 * 1024;
  /**
   * Accepts a kind directory, a 1 to 64 hex prefix, a dash and a 64-hex digest, optionally
   * gzipped; group 2, the digest, becomes the cache file name, so paths sharing a digest share one
   * entry.
   */
  private static final java.util.regex.Pattern PATH =
      java.util.regex.Pattern.compile(
          "metadata/(objects|paths|dependencies|groups|blockers)/[a-f0-9]{1,64}-([a-f0-9]{64})\\.json(?:\\.gz)?");
  /**
   * Stripes are shared by all instances; a given digest always maps to the same lock, while
   * unrelated digests may also collide and wait on each other.
   */
  private static final ReentrantLock[] LOCKS = new ReentrantLock[64];

  static {
    for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new ReentrantLock();
  }

  private final File root;
  private final PublicCatalogueReader.MetadataSource upstream;

  public PublicMetadataCache(File directory, PublicCatalogueReader.MetadataSource upstream)
      throws IOException {
    require(directory != null && upstream != null, "Missing private metadata cache options");
    root = directory.getCanonicalFile();
    // Canonical and absolute forms differ when a path component is a symlink or a dot segment, so
    // such roots are refused.
    require(root.equals(directory.getAbsoluteFile()), "Metadata cache root symlink or noncanonical path rejected");
    require(root.isDirectory() || root.mkdirs(), "Cannot create private metadata cache");
    this.upstream = upstream;
  }

  /**
   * Polled between blocking steps so an interrupted thread stops with InterruptedIOException
   * instead of finishing a download or write.
   */
  private static void check() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Metadata preparation interrupted");
  }

  @SuppressWarnings("JdkObsolete")
  private File child(String name) throws IOException {
    File file = new File(root, name);
    // Refuses names that resolve through a symlink or dot segments, so the file opened is the
    // literal path under root.
    require(file.getCanonicalFile().equals(file.getAbsoluteFile()), "Metadata cache symlink rejected");
    require(!file.exists() || file.isFile(), "Metadata cache non-file rejected");
    return file;
  }

  private static byte[] readBounded(java.io.InputStream input, int limit) throws Exception {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      while (true) {
        check();
        int read = input.read(buffer);
        if (read == -1) return output.toByteArray();
        // Rejects the chunk that would cross the limit, so exactly limit bytes pass; with limit 10
        // and 8 bytes held, a 3-byte read fails.
        require(read > 0 && read <= limit - output.size(), "Metadata cache input size limit");
        output.write(buffer, 0, read);
      }
    }
  }

  /**
   * Polls tryLock every 100 ms instead of blocking, so interruption is noticed while another
   * process holds the file.
   */
  private static FileLock lock(RandomAccessFile file) throws Exception {
    while (true) {
      check();
      FileLock held = file.getChannel().tryLock();
      if (held != null) return held;
      Thread.sleep(100L);
    }
  }

  private static void discard(File file) throws IOException {
    if (file.exists() && !file.delete()) throw new IOException("Cannot discard invalid metadata cache file");
  }

  @Override
  public java.io.InputStream open(String metadataPath) throws Exception {
    require(metadataPath != null, "Missing authenticated metadata path");
    java.util.regex.Matcher match = PATH.matcher(metadataPath);
    require(match.matches(), "Invalid authenticated metadata cache path");
    return new ByteArrayInputStream(
        load(match.group(2), LIMIT, () -> upstream.open(metadataPath)));
  }

  byte[] bundleIndex(String sha256, PublicHttpsTransport transport) throws Exception {
    PublicContentIO.hashName(sha256);
    return load(
        sha256,
        PublicBundleManifest.MAX_MANIFEST_BYTES,
        () ->
            new ByteArrayInputStream(transport.fetchBundleManifest(sha256)));
  }

  boolean hasVerifiedCatalogue(String rootSha, Map<String, Integer> closure,
      PublicObjectCache.Cancellation cancellation) throws Exception {
    PublicContentIO.hashName(rootSha);
    File marker = child(rootSha + ".verified-catalogue-v1");
    // A missing marker, or one not exactly 64 bytes (a hex SHA-256), counts as unverified rather
    // than as an error.
    if (!marker.isFile() || marker.length() != 64) return false;
    // Recomputes the stamp from stat data only; null means some closure file is missing or fails
    // the metadataStamp checks.
    String expected = catalogueStamp(rootSha, closure, false, cancellation);
    if (expected == null) return false;
    try (java.io.InputStream input = new FileInputStream(marker)) {
      return expected.equals(new String(PublicContentIO.bounded(input, 64), StandardCharsets.US_ASCII));
    }
  }

  void rememberVerifiedCatalogue(String rootSha, Map<String, Integer> closure,
      PublicObjectCache.Cancellation cancellation) throws Exception {
    PublicContentIO.hashName(rootSha);
    String stamp = catalogueStamp(rootSha, closure, true, cancellation);
    if (stamp == null) return;
    File marker = child(rootSha + ".verified-catalogue-v1");
    // The receipt is written to a fresh temporary, made read-only, synced and renamed over the
    // marker, so readers see either the old receipt or the complete new one.
    File temporary = File.createTempFile(".verified-catalogue-", ".tmp", root);
    try {
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(stamp.getBytes(StandardCharsets.US_ASCII));
        Os.fchmod(output.getFD(), 0444);
        output.getFD().sync();
      }
      PublicBundleManifest.check(cancellation);
      Os.rename(temporary.getPath(), marker.getPath());
      PublicContentIO.syncDirectory(root);
    } finally {
      // After a successful rename the temporary is gone and this does nothing; after a failure it
      // removes the partial file.
      discard(temporary);
    }
  }

  private String catalogueStamp(String rootSha, Map<String, Integer> closure,
      boolean revalidate, PublicObjectCache.Cancellation cancellation) throws Exception {
    // Stamp text is the root hash followed by one key:stat line per entry in map iteration order,
    // so the same files iterated differently hash differently.
    StringBuilder text = new StringBuilder("verified-catalogue-v1\n").append(rootSha).append('\n');
    for (Map.Entry<String, Integer> expected : closure.entrySet()) {
      PublicBundleManifest.check(cancellation);
      File file = child(expected.getKey());
      String stamp = metadataStamp(file, expected.getValue());
      if (stamp == null) return null;
      // When revalidating, contents are checked against the expected size and key and the stat
      // identity is taken again; any change in between aborts instead of recording a stale
      // receipt.
      if (revalidate
          && (!PublicContentIO.verified(file, expected.getValue(), expected.getKey(),
                  () -> PublicBundleManifest.check(cancellation))
              || !stamp.equals(metadataStamp(file, expected.getValue())))) {
        throw new IOException("Metadata changed while creating verified catalogue receipt");
      }
      text.append(expected.getKey()).append(':').append(stamp).append('\n');
    }
    return PublicContentIO.sha(text.toString().getBytes(StandardCharsets.US_ASCII));
  }

  private static String metadataStamp(File file, long bytes) throws Exception {
    StructStat first;
    try {
      first = Os.lstat(file.getPath());
    } catch (ErrnoException missing) {
      // Only a missing file yields null; every other errno propagates.
      if (missing.errno == OsConstants.ENOENT) return null;
      throw missing;
    }
    // A stamp is produced only for a regular file owned by this app's uid, without group or other
    // write bits, of the expected size, with nonzero nanosecond ctime and mtime.
    if ((first.st_mode & OsConstants.S_IFMT) != OsConstants.S_IFREG
        || first.st_uid != android.os.Process.myUid()
        || (first.st_mode & 0022) != 0 || first.st_size != bytes
        || first.st_ctim.tv_nsec == 0 || first.st_mtim.tv_nsec == 0) return null;
    // Device, inode, mode, size and both timestamps together change when the file is replaced or
    // rewritten, which is what lets the receipt detect edits.
    return first.st_dev
        + ":"
        + first.st_ino
        + ":"
        + first.st_mode
        + ":"
        + first.st_size
        + ":"
        + first.st_ctim.tv_sec
        + ":"
        + first.st_ctim.tv_nsec
        + ":"
        + first.st_mtim.tv_sec
        + ":"
        + first.st_mtim.tv_nsec;
  }

  // An in-process striped lock guards threads; the .lock file guards other processes.
  private byte[] load(
      String sha256, int limit, java.util.concurrent.Callable<java.io.InputStream> upstreamSource)
      throws Exception {
    // Masking the sign bit keeps the index non-negative even for a hash code of Integer.MIN_VALUE.
    ReentrantLock process = LOCKS[(sha256.hashCode() & Integer.MAX_VALUE) % LOCKS.length];
    while (!process.tryLock(100, java.util.concurrent.TimeUnit.MILLISECONDS)) check();
    try {
      check();
      // Order is always stripe lock then file lock, so threads of this process queue on the stripe
      // rather than on the process-wide OS file lock.
      try (RandomAccessFile lockHandle = new RandomAccessFile(child(sha256 + ".lock"), "rw");
          FileLock held = lock(lockHandle)) {
        File target = child(sha256);
        File temporary = child(sha256 + ".tmp");
        if (target.isFile()) {
          // Oversized or hash-mismatched cached files fall through to discard and a fresh
          // download.
          if (target.length() <= limit) {
            try (java.io.InputStream input = new FileInputStream(target)) {
              byte[] cached = readBounded(input, limit);
              check();
              if (PublicContentIO.sha(cached).equals(sha256)) return cached;
            }
          }
          discard(target);
        }
        byte[] downloaded;
        try (java.io.InputStream input = upstreamSource.call()) {
          downloaded = readBounded(input, limit);
        }
        check();
        require(
            PublicContentIO.sha(downloaded).equals(sha256), "Downloaded metadata SHA-256 mismatch");
        // Requires 1 MiB of headroom beyond the payload; a 2 MiB object needs at least 3 MiB free.
        require(
            root.getUsableSpace() >= downloaded.length + (1 << 20),
            "Insufficient metadata cache space");
        // Clears a leftover .tmp from an earlier interrupted write before reusing the name.
        discard(temporary);
        try {
          try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(downloaded);
            output.getFD().sync();
          }
          check();
          // The rename replaces the target atomically; the directory sync then persists the new
          // entry.
          Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
          PublicContentIO.syncDirectory(root);
        } catch (Exception failure) {
          try {
            discard(temporary);
          } catch (Exception cleanup) {
            // A cleanup failure is attached to the original error, so the cause that stopped the
            // write is the one thrown.
            failure.addSuppressed(cleanup);
          }
          throw failure;
        }
        return downloaded;
      }
    } finally {
      process.unlock();
    }
  }
}
