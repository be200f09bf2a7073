/*
 * Confirms that the signed root metadata names the expected native-binding schema, legacy base
 * identity and two fixed control paths, then checks each control file in a content-addressed
 * directory. Each control's hash and size come from the catalogue reader. The file is read from
 * the CAS directory by hash and must be a regular, app-owned, non-writable leaf whose size,
 * SHA-256 and inode identity stay unchanged across the read. Only the costume manifest is kept and
 * parsed; each row names an allowed route whose catalogue hash and size must match before that
 * route is read too. A running total shared across all reads caps the set at 128 MiB.
 */
package com.soltelix.metin2.progressive;

import static com.soltelix.metin2.progressive.PublicContentIO.require;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Verifies every native startup control as an exact immutable private-CAS leaf. */
public final class PublicNativeBindings {
  /**
   * Fixed path that the signed bindings must name exactly; also the key for this control in the
   * result.
   */
  public static final String ALIASES = "models/asset_aliases.tsv";
  public static final String COSTUME = "local/costume-catalog/manifest.tsv";
  public static final String LEGACY_BASE =
      "018fb2397a90aee16c5d3aa1c2c1ba12fdc860fa2f6e4a6b2e190beaf8c91b67";

  /**
   * Combined stored size of all controls read in one verify call: 128 MiB.
   */
  private static final long TOTAL_LIMIT = 128L << 20;
  /**
   * Route names a costume manifest row may use; each may appear at most once.
   */
  private static final java.util.Set<String> ALLOWED = java.util.Collections.unmodifiableSet(
      new java.util.HashSet<>(java.util.Arrays.asList(
          "models/skeletal_catalog.tsv", "models/appearance_geometry.tsv",
          "models/appearance_clips.tsv", "models/appearance_templates.tsv",
          "models/skeletal_material_flags.tsv", "models/skeletal_normalization_references.tsv",
          "models/item_weapon_catalog.tsv", "models/weapon_templates.tsv",
          "models/equipment_effect_catalog.tsv", "models/attachment_own_clips.tsv",
          "map_effects/assets.txt")));

  private PublicNativeBindings() {}

  /**
   * Catalogue-resolved identity of one control: its path, the object hash used as the CAS file
   * name, and the exact stored byte count.
   */
  public static final class Control {
    public final String path;
    public final String sha256;
    public final long size;

    private Control(String path, String sha256, long size) {
      this.path = path;
      this.sha256 = sha256;
      this.size = size;
    }
  }

  public static final class Result {
    public final String generation;
    public final String rootSha256;
    public final String legacyBaseResourcesSha256;
    public final java.util.Map<String, Control> verifiedControls;

    /**
     * Copies the controls into an insertion-ordered unmodifiable map, so the caller's later
     * changes don't reach the result and order matches verification order.
     */
    private Result(PublicCatalogueReader reader, java.util.Map<String, Control> controls) {
      generation = reader.generation;
      rootSha256 = reader.rootSha256;
      legacyBaseResourcesSha256 = LEGACY_BASE;
      verifiedControls =
          java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(controls));
    }

    /** Always false. */
    public boolean readyForPlay() {
      return false;
    }
  }

  /**
   * Fails through require when the thread is interrupted or the caller has cancelled.
   */
  private static void check(PublicObjectCache.Cancellation cancellation) throws IOException {
    require(
        !Thread.currentThread().isInterrupted() && !cancellation.cancelled(),
        "Native binding preflight cancelled");
  }

  @SuppressWarnings("JdkObsolete")
  public static Result verify(
      PublicCatalogueReader reader,
      byte[] rootMetadata,
      File casDirectory,
      PublicObjectCache.Cancellation cancellation)
      throws Exception {
    // 8388608 bytes is 8 MiB, the largest root document accepted.
    require(
        reader != null
            && rootMetadata != null
            && rootMetadata.length <= 8388608
            && casDirectory != null
            && cancellation != null,
        "Missing native binding inputs");
    check(cancellation);
    // Hashing and parsing the same private clone keeps the verified bytes identical to the parsed
    // ones even if the caller mutates its array.
    byte[] copy = rootMetadata.clone();
    require(PublicContentIO.sha(copy).equals(reader.rootSha256), "Native binding root identity mismatch");
    Object root = PublicJson.parse(copy);
    require(root instanceof JSONObject, "Native binding root object required");
    Object field = ((JSONObject) root).opt("native_bindings");
    require(field instanceof JSONObject, "Missing signed native_bindings");
    JSONObject bindings = (JSONObject) field;
    require("SOLTELIX_PUBLIC_NATIVE_BINDINGS_V1".equals(PublicJson.string(bindings, "schema")),
        "Unsupported native binding schema");
    require(LEGACY_BASE.equals(PublicJson.string(bindings, "legacy_base_resources_sha256")),
        "Unsupported legacy base identity");
    // The signed document must carry exactly these two paths; any other value is rejected rather
    // than followed.
    require(
        ALIASES.equals(PublicJson.string(bindings, "asset_aliases_path"))
            && COSTUME.equals(PublicJson.string(bindings, "costume_manifest_path")),
        "Native control paths must be fixed");

    File cas = casDirectory.getCanonicalFile();
    require(cas.equals(casDirectory.getAbsoluteFile()), "Canonical CAS directory required");
    StructStat directoryStat = Os.lstat(cas.getPath());
    // The CAS directory must be a real directory owned by this app's uid with no group or other
    // write bit.
    require(
        (directoryStat.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFDIR
            && directoryStat.st_uid == android.os.Process.myUid()
            && (directoryStat.st_mode & 0022) == 0,
        "Private CAS directory required");
    java.util.Map<String, Control> controls = new java.util.LinkedHashMap<>();
    // One-element array so each read call can add to the shared running total.
    long[] total = {0L};

    // The alias table is verified and decoded up to 16 MiB, but its bytes are not kept.
    Control aliases = resolve(reader, ALIASES, 16 << 20);
    read(cas, aliases, false, 16 << 20, cancellation, total);
    controls.put(ALIASES, aliases);

    Control manifest = resolve(reader, COSTUME, 16 << 10);
    // Only the manifest, capped at 16 KiB, is returned decoded for parsing.
    byte[] manifestBytes = read(cas, manifest, true, 16 << 10, cancellation, total);
    controls.put(COSTUME, manifest);
    // The -1 limit keeps trailing empty strings; a final newline leaves one empty last element,
    // which the loop skips.
    String[] lines = PublicContentIO.utf8(manifestBytes).split("\n", -1);
    // A single trailing carriage return is dropped so CRLF manifests compare equal.
    String header = lines[0].endsWith("\r") ? lines[0].substring(0, lines[0].length() - 1) : lines[0];
    require(
        header.equals("GBCOSTUME0001\t" + LEGACY_BASE), "Costume manifest legacy header mismatch");
    java.util.Set<String> names = new java.util.HashSet<>();
    for (int i = 1; i < lines.length; i++) {
      check(cancellation);
      String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
      if (line.isEmpty()) continue;
      String[] cells = line.split("\t", -1);
      // Each row must be name, hash and size; names.add returns false on a repeated route,
      // rejecting duplicates.
      require(cells.length == 3 && ALLOWED.contains(cells[0]) && names.add(cells[0]),
          "Invalid or duplicate costume route");
      PublicContentIO.hashName(cells[1]);
      // The digit check excludes signs and spaces; parseLong can still overflow on very long digit
      // strings, hence the catch.
      require(cells[2].matches("[0-9]+"), "Invalid costume route size");
      long size;
      try {
        size = Long.parseLong(cells[2]);
      } catch (NumberFormatException invalid) {
        throw new IOException("Invalid costume route size", invalid);
      }
      // 64 << 20 is 64 MiB.
      require(size > 0 && size <= (64 << 20), "Costume route size limit");
      String path = "local/costume-catalog/" + cells[0];
      Control control = resolve(reader, path, 64 << 20);
      // Manifest hash and size must agree with the catalogue's own entry for the same route, so
      // neither source alone decides what is read.
      require(
          control.sha256.equals(cells[1]) && control.size == size, "Costume route catalogue identity mismatch");
      read(cas, control, false, 64 << 20, cancellation, total);
      controls.put(path, control);
    }
    // A manifest with only a header and blank lines is refused.
    require(!names.isEmpty(), "Empty costume route manifest");
    check(cancellation);
    return new Result(reader, controls);
  }

  private static Control resolve(PublicCatalogueReader reader, String path, int limit)
      throws Exception {
    // The path maps to an object hash in the paths table, then the hash maps to a byte count in
    // the objects table.
    Object id = reader.lookup("paths", path);
    require(id instanceof String, "Missing native control path: " + path);
    String sha = (String) id;
    PublicContentIO.hashName(sha);
    Object size = reader.lookup("objects", sha);
    require(size instanceof Number, "Missing native control object");
    long bytes = ((Number) size).longValue();
    require(bytes > 0 && bytes <= limit, "Native control size limit");
    return new Control(path, sha, bytes);
  }

  private static byte[] read(
      File cas,
      Control control,
      boolean keep,
      int decodeLimit,
      PublicObjectCache.Cancellation cancellation,
      long[] total)
      throws Exception {
    check(cancellation);
    // Budget is charged before reading, and the subtraction avoids overflow; with 120 MiB already
    // used, a 9 MiB control is refused.
    require(control.size <= TOTAL_LIMIT - total[0], "Native controls total budget exceeded");
    total[0] += control.size;
    File object = new File(cas, control.sha256);
    // lstat first, so a symlink at the hash name fails the regular-file test instead of being
    // followed.
    StructStat first = Os.lstat(object.getPath());
    require(
        (first.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFREG,
        "Regular CAS leaf required");
    // O_NOFOLLOW refuses a symlink present at open time; O_NONBLOCK keeps open from waiting on a
    // special file such as a FIFO.
    FileDescriptor file =
        Os.open(
            object.getPath(),
            OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_NONBLOCK,
            0);
    try (FileInputStream input = new FileInputStream(file)) {
      StructStat second = Os.fstat(file);
      // fstat on the open descriptor must match the lstat device and inode, tying the checks to
      // the file actually read; no write bits at all means nobody may modify it.
      require(
          (second.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFREG
              && second.st_uid == android.os.Process.myUid()
              && (second.st_mode & 0222) == 0
              && second.st_size == control.size
              && second.st_dev == first.st_dev
              && second.st_ino == first.st_ino,
          "Immutable private CAS object required");
      java.security.MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The cast fits because resolve capped every size at 64 MiB or less.
      byte[] buffer = new byte[(int) control.size];
      int soFar = 0;
      while (soFar < buffer.length) {
        check(cancellation);
        // Reads at most 32 KiB per chunk so cancellation is polled between chunks.
        int read = input.read(buffer, soFar, Math.min(32 * 1024, buffer.length - soFar));
        require(read > 0, "Native control stored size mismatch");
        digest.update(buffer, soFar, read);
        soFar += read;
      }
      // A byte past the expected size means the stored file is larger than the catalogue says.
      require(input.read() == -1, "Native control stored size mismatch");
      check(cancellation);
      StructStat third = Os.fstat(file);
      StructStat afterPath = Os.lstat(object.getPath());
      require(
          soFar == control.size
              && PublicContentIO.hex(digest.digest()).equals(control.sha256),
          "Native control stored hash mismatch");
      // The descriptor stat after reading must match the earlier one and the path must still name
      // the same inode, so the file was neither rewritten nor replaced during the read.
      require(
          third.st_dev == second.st_dev && third.st_ino == second.st_ino
              && third.st_size == second.st_size && third.st_mtime == second.st_mtime
              && third.st_ctime == second.st_ctime && third.st_mode == second.st_mode
              && afterPath.st_dev == second.st_dev && afterPath.st_ino == second.st_ino,
          "CAS identity changed during preflight");
      // Decoding runs even when the result is discarded, so every control is proven decodable
      // within its limit.
      byte[] inflated = PublicCompressedControl.decode(buffer, decodeLimit, cancellation);
      check(cancellation);
      return keep ? inflated : null;
    }
  }
}
