/*
 * Builds a launch plan only after a catalogue, a native binding receipt and an asset view agree
 * with each other and with the files on disk. create matches the receipts' root, generation and
 * base digest, then checks that the asset, CAS and runtime directories are canonical, private and
 * disjoint, and records their inode identity. Each control is looked up in the catalogue, capped
 * in size, and hashed from its CAS object. Its leaf in the asset view is accepted only as an exact
 * symlink, as the same hardlinked inode, or as a copy that hashes the same. The directories are
 * checked again for replacement before the plan copies its fields from the receipts.
 */
package com.soltelix.metin2.progressive;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Native preflight over exact launch receipts. */
public final class PublicNativeLaunchPlan {
    /**
     * Budget of 128 MiB on the summed declared sizes of every control in one plan; create keeps
     * the running sum in controlTotal.
     */
    private static final long TOTAL = 134217728L;

    public final String applicationId;
    public final String channel;
    public final long sequence;
    public final String generation;
    public final String rootSha256;
    public final String releasePayloadSha256;
    public final String legacyBaseResourcesSha256;
    public final File assetDirectory;
    public final File runtimeDirectory;
    public final File casDirectory;
    public final Map<String, PublicNativeBindings.Control> verifiedControls;

    /**
     * Only reached from create after all checks pass; the base resource digest and the controls
     * come from the native receipt, and the other identity fields come from the catalogue.
     */
    private PublicNativeLaunchPlan(PublicCatalogueReader catalogue,
                                   PublicNativeBindings.Result native_state, File assets, File runtime, File cas) {
        applicationId = catalogue.applicationId;
        channel = catalogue.channel;
        sequence = catalogue.sequence;
        generation = catalogue.generation;
        rootSha256 = catalogue.rootSha256;
        releasePayloadSha256 = catalogue.releasePayloadSha256;
        legacyBaseResourcesSha256 = native_state.legacyBaseResourcesSha256;
        assetDirectory = assets;
        runtimeDirectory = runtime;
        casDirectory = cas;
        // The copy keeps the receipt map's iteration order and is read-only, so later changes to
        // the receipt's map are not seen here.
        verifiedControls = Collections.unmodifiableMap(
                new LinkedHashMap<>(native_state.verifiedControls));
    }

    /**
     * A null cancellation token counts as cancelled, as does an interrupted thread.
     */
    private static void check(PublicObjectCache.Cancellation cancellation) throws IOException {
        PublicContentIO.require(cancellation != null && !Thread.currentThread().isInterrupted()
                && !cancellation.cancelled(), "Native launch plan cancelled");
    }

    /**
     * A path whose absolute form differs from its canonical form is rejected, so a symlinked or
     * ".." component anywhere fails; owner write stays allowed because regular is false.
     */
    private static File directory(File value) throws Exception {
        PublicContentIO.require(value != null, "Missing launch directory");
        File absolute = value.getAbsoluteFile();
        PublicContentIO.require(absolute.equals(absolute.getCanonicalFile()),
                "Canonical launch directory required");
        owned(Os.lstat(absolute.getPath()), OsConstants.S_IFDIR, false);
        return absolute;
    }

    /**
     * 0x12 masks group and other write (octal 022); for regular files 0x92 (octal 0222) also masks
     * owner write, so mode 0100644 fails and 0100444 passes.
     */
    private static void owned(StructStat value, int type, boolean regular) throws IOException {
        PublicContentIO.require((value.st_mode & OsConstants.S_IFMT) == type
                && value.st_uid == android.os.Process.myUid() && (value.st_mode & 0x12) == 0
                && (!regular || (value.st_mode & 0x92) == 0), "Private launch entry required");
    }

    private static boolean inside(File child, File parent) {
        // The separator suffix keeps sibling prefixes apart, so /data/ab is not inside /data/a;
        // this is plain string comparison and relies on paths already made canonical by
        // directory().
        return child.equals(parent) || child.getPath().startsWith(parent.getPath() + File.separator);
    }

    private static void separate(File first, File second) throws IOException {
        PublicContentIO.require(!inside(first, second) && !inside(second, first),
                "Launch directories must be disjoint");
    }

    /**
     * Device and inode identify the file, while size, mode, owner, mtime and ctime catch an
     * in-place rewrite or chmod between two stats.
     */
    private static boolean same(StructStat first, StructStat second) {
        return first.st_dev == second.st_dev && first.st_ino == second.st_ino
                && first.st_size == second.st_size && first.st_mtime == second.st_mtime
                && first.st_ctime == second.st_ctime && first.st_mode == second.st_mode
                && first.st_uid == second.st_uid;
    }

    /**
     * Only device and inode are compared, so a directory replaced by rename fails even when its
     * path and permissions look unchanged.
     */
    private static void sameDirectory(File value, StructStat expected) throws Exception {
        directory(value);
        StructStat current = Os.lstat(value.getPath());
        PublicContentIO.require(expected.st_dev == current.st_dev
                && expected.st_ino == current.st_ino, "Launch directory replaced");
    }

    public static PublicNativeLaunchPlan create(PublicCatalogueReader catalogue,
                                                PublicNativeBindings.Result native_state,
                                                PublicAssetView.Result view, File cas, File runtime,
                                                PublicObjectCache.Cancellation cancellation)
            throws Exception {
        PublicContentIO.require(catalogue != null && native_state != null && view != null,
                "Missing launch receipts");
        check(cancellation);
        // The native receipt's base resource digest must equal the single fixed digest accepted
        // here.
        PublicContentIO.require(catalogue.rootSha256.equals(native_state.rootSha256)
                && catalogue.generation.equals(native_state.generation)
                && "018fb2397a90aee16c5d3aa1c2c1ba12fdc860fa2f6e4a6b2e190beaf8c91b67".equals(
                native_state.legacyBaseResourcesSha256), "Launch receipt identity mismatch");
        File assets = directory(view.viewDirectory);
        File content = directory(cas);
        File runtimeDirectory = directory(runtime);
        PublicContentIO.require(assets.getName().equals(catalogue.rootSha256),
                "Asset view root identity mismatch");
        // All three pairs are checked, so no directory may sit inside another.
        separate(assets, content);
        separate(runtimeDirectory, assets);
        separate(runtimeDirectory, content);
        StructStat assetDirectoryState = Os.lstat(assets.getPath());
        StructStat casDirectoryState = Os.lstat(content.getPath());
        StructStat runtimeDirectoryState = Os.lstat(runtimeDirectory.getPath());
        // Between 3 and 13 controls are accepted, and the alias table and costume manifest must be
        // among them.
        PublicContentIO.require(native_state.verifiedControls.size() >= 3
                        && native_state.verifiedControls.size() <= 13
                        && native_state.verifiedControls.containsKey("models/asset_aliases.tsv")
                        && native_state.verifiedControls
                        .containsKey("local/costume-catalog/manifest.tsv"),
                "Incomplete native control receipt");
        Set<String> projected = new HashSet<>(view.installedPaths);
        // This is a one-element array, so every digest call charges one shared hash budget,
        // rehashed copies included.
        long[] total = new long[]{0};
        long controlTotal = 0;
        for (Map.Entry<String, PublicNativeBindings.Control> entry : native_state.verifiedControls.entrySet()) {
            check(cancellation);
            String path = PublicContentIO.relative(entry.getKey());
            PublicNativeBindings.Control control = entry.getValue();
            PublicContentIO.require(control != null && path.equals(control.path)
                    && projected.contains(path), "Native control not projected");
            // The catalogue maps the path to a digest and that digest to a byte size, and both
            // must match the control, so a control the catalogue does not list fails here.
            Object catalogueDigest = catalogue.lookup("paths", path);
            Object object = catalogue.lookup("objects", control.sha256);
            PublicContentIO.require(control.sha256.equals(catalogueDigest)
                            && object instanceof Number
                            && ((Number) object).longValue() == control.size,
                    "Native control metadata mismatch");
            // The cap is 16 MiB for the alias table, 16 KiB for the costume manifest and 64 MiB
            // for any other control.
            int maximum = path.equals("models/asset_aliases.tsv")
                    ? 16777216
                    : path.equals("local/costume-catalog/manifest.tsv")
                    ? 16384
                    : 67108864;
            // Subtracting instead of adding avoids overflow: with 100 MiB counted, a 40 MiB
            // control fails because only 28 MiB remain.
            PublicContentIO.require(control.size > 0 && control.size <= maximum
                            && control.size <= TOTAL - controlTotal, "Native launch control budget");
            controlTotal += control.size;
            // CAS objects sit flat under their SHA-256 name; the source must be a private
            // read-only regular file and is always hashed.
            File source = new File(content, control.sha256);
            StructStat sourceState = Os.lstat(source.getPath());
            owned(sourceState, OsConstants.S_IFREG, true);
            digest(source, sourceState, control, cancellation, total);
            String[] components = path.split("/");
            File directory = assets;
            // Each intermediate component passes directory(), so the leaf cannot be reached
            // through a symlinked or foreign directory.
            for (int i = 0; i < components.length - 1; ++i) {
                directory = directory(new File(directory, components[i]));
            }
            File leaf = new File(directory, components[components.length - 1]);
            StructStat leafState = Os.lstat(leaf.getPath());
            // A link leaf skips owned(); it needs this uid as owner and the exact CAS source path
            // as target, and a second lstat and readlink confirm it did not change between checks.
            if ((leafState.st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK) {
                PublicContentIO.require(leafState.st_uid == android.os.Process.myUid()
                        && Os.readlink(leaf.getPath()).equals(source.getPath()),
                        "Only exact CAS leaf links are allowed");
                PublicContentIO.require(same(leafState, Os.lstat(leaf.getPath()))
                        && Os.readlink(leaf.getPath()).equals(source.getPath()),
                        "Projected link changed");
            } else {
                owned(leafState, OsConstants.S_IFREG, true);
                // A leaf on another inode is a copy and is hashed again, which charges its size to
                // the budget twice; a hardlink shares the source's inode and only needs matching
                // stats.
                if (leafState.st_dev != sourceState.st_dev
                        || leafState.st_ino != sourceState.st_ino) {
                    digest(leaf, leafState, control, cancellation, total);
                } else {
                    PublicContentIO.require(same(sourceState, leafState), "Projected hardlink changed");
                }
            }
            // Both files are stat'ed again after all work for this control, so any change during
            // hashing or link inspection fails the plan.
            PublicContentIO.require(same(sourceState, Os.lstat(source.getPath()))
                    && same(leafState, Os.lstat(leaf.getPath())), "Native control changed during plan");
        }
        check(cancellation);
        // The directories are compared with the states captured before the loop.
        sameDirectory(assets, assetDirectoryState);
        sameDirectory(content, casDirectoryState);
        sameDirectory(runtimeDirectory, runtimeDirectoryState);
        PublicNativeLaunchPlan plan = new PublicNativeLaunchPlan(
                catalogue, native_state, assets, runtimeDirectory, content);
        check(cancellation);
        return plan;
    }

    /**
     * The size is charged to the 256 MiB budget before reading, so with 250 MiB already charged an
     * 8 MiB file fails because only 6 MiB remain.
     */
    private static void digest(File file, StructStat initial, PublicNativeBindings.Control control,
                               PublicObjectCache.Cancellation cancellation, long[] total)
            throws Exception {
        check(cancellation);
        PublicContentIO.require(initial.st_size == control.size
                && control.size <= 268435456L - total[0],
                "Launch hash budget or size mismatch");
        total[0] += control.size;
        // O_NOFOLLOW refuses a symlink placed at the final component after the lstat, and
        // O_NONBLOCK keeps the open from blocking on a FIFO.
        FileDescriptor descriptor = Os.open(file.getPath(),
                OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_NONBLOCK, 0);
        // A stream built on a descriptor does not close it on Android, so the descriptor is closed
        // on its own, before the stream.
        try (FileInputStream input = new FileInputStream(descriptor);
                AutoCloseable owner = () -> Os.close(descriptor)) {
            StructStat opened = Os.fstat(descriptor);
            owned(opened, OsConstants.S_IFREG, true);
            // This ties the earlier path checks to the file actually opened.
            PublicContentIO.require(same(initial, opened), "Launch control replaced before read");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            long read = 0;
            int current;
            while ((current = input.read(buffer)) != -1) {
                check(cancellation);
                // Each chunk must fit in the bytes still expected, so a file that grew fails at
                // its first excess read.
                PublicContentIO.require(current > 0 && current <= control.size - read, "Launch control size changed");
                digest.update(buffer, 0, current);
                read += current;
            }
            check(cancellation);
            PublicContentIO.require(read == control.size && PublicContentIO
                    .hex(digest.digest()).equals(control.sha256), "Projected native control hash mismatch");
            // Both the descriptor and the path are stat'ed again to catch a rewrite or replacement
            // during hashing.
            PublicContentIO.require(same(opened, Os.fstat(descriptor)) && same(initial,
                    Os.lstat(file.getPath())), "Launch control changed while hashing");
        }
    }

    public boolean readyForPlay() {
        return false;
    }
}
