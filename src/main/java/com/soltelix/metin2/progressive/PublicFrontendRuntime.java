/*
 * Builds a private runtime directory for the frontend from verified, content-addressed source
 * files, and records what it built. prepareOwned first reads a compressed manifest and the pack
 * Index. The manifest maps Python mirror paths to stored blob names. It then resolves every needed
 * logical path to a SHA-256 digest and size, through the catalogue reader or caller-supplied batch
 * maps (SourceIndex). Each Python-side "R" record is copied into the runtime directory, and each
 * pack "A" record is hash-checked where it lies. New files go to exclusively created temporaries
 * that are made read-only, synced and renamed into place, and a tab-separated marker whose SHA-256
 * goes into the returned Receipt is written last, all inside session.prepareRuntime with
 * cancellation polled between steps.
 */
package com.soltelix.metin2.progressive;

import static com.soltelix.metin2.progressive.PublicContentIO.bounded;
import static com.soltelix.metin2.progressive.PublicContentIO.hashName;
import static com.soltelix.metin2.progressive.PublicContentIO.hex;
import static com.soltelix.metin2.progressive.PublicContentIO.relative;
import static com.soltelix.metin2.progressive.PublicContentIO.require;
import static com.soltelix.metin2.progressive.PublicContentIO.sha;
import static com.soltelix.metin2.progressive.PublicContentIO.syncDirectory;
import static com.soltelix.metin2.progressive.PublicContentIO.utf8;
import static com.soltelix.metin2.progressive.PublicContentIO.verified;

import android.system.ErrnoException;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static-only helper; the private constructor blocks instances.
 */
public final class PublicFrontendRuntime {
    /**
     * File name of the marker written directly under request.runtimeDirectory. Its first line
     * holds the root digest, generation and nonce, and each later line holds one record as type,
     * path, source logical path, digest and size, separated by tabs.
     */
    public static final String MARKER = "public-runtime.tsv";

    /**
     * Pack files required on every run. Each is resolved as "pack/<name>" and recorded as an "A"
     * record verified in place. "Index" is also read and parsed to add optional packs. The list is
     * copied into a TreeSet later, so record order is sorted, not this order.
     */
    private static final String[] PACKS = {
            "Index",
            "map.eix", "map.epk",
            "textureset.eix", "textureset.epk",
            "locale_es.eix", "locale_es.epk",
            "icon.eix", "icon.epk",
            "actu.eix", "actu.epk",
            "root.eix", "root.epk",
            "patch_part_one.eix", "patch_part_one.epk",
            "patch_newgraphics.eix", "patch_newgraphics.epk"
    };

    private PublicFrontendRuntime() {
    }

    /**
     * Throws IOException unless a cancellation is given, it reports not cancelled, and the current
     * thread has no interrupt flag set. Called before each costly step and from inside the copy
     * and hash loops.
     */
    private static void check(PublicObjectCache.Cancellation cancellation)
            throws IOException {
        require(cancellation != null
                        && !cancellation.cancelled()
                        && !Thread.currentThread().isInterrupted(),
                "Runtime preparation cancelled");
    }

    /**
     * Serial entry point: with no batch maps, every digest and size comes from the catalogue
     * reader.
     */
    public static Receipt prepare(
            PublicFrontendSession session,
            PublicCatalogueReader reader,
            PublicObjectCache.Cancellation cancellation) throws Exception {
        return prepare(
                session,
                reader,
                cancellation,
                null,
                null
        );
    }

    /**
     * When batchPaths is given, digests come from it and sizes come from batchSizes (keyed by
     * digest) instead of reader lookups, and the serial cross-check in prepareOwned is skipped.
     */
    static Receipt prepare(
            PublicFrontendSession session,
            PublicCatalogueReader reader,
            PublicObjectCache.Cancellation cancellation,
            Map<String, String> batchPaths,
            Map<String, Long> batchSizes
    ) throws Exception {
        require(
                session != null
                        && reader != null,
                "Missing runtime inputs"
        );
        // The work is handed to the session with a wrapped cancellation that also reports
        // cancelled once the session leaves the PREPARED state, so a session change stops the run
        // at its next check. A null caller cancellation counts as cancelled, which makes the first
        // check in prepareOwned fail.
        return session.prepareRuntime(
                () -> prepareOwned(
                        session,
                        reader,
                        () -> cancellation == null
                                || cancellation.cancelled()
                                || session.state()
                                != PublicFrontendSession.State.PREPARED,
                        batchPaths,
                        batchSizes
                ),
                cancellation
        );
    }

    /**
     * Resolves one logical path to a Record before SourceIndex exists, so the manifest and Index
     * can be read first: logical path to digest via "paths", then digest to size via "objects".
     * Both paths must pass relative(), the digest must pass hashName(), and the size must lie in
     * 0..MAX_OBJECT. A non-String digest or non-Number size fails as absent.
     */
    private static Record initialRecord(
            PublicCatalogueReader reader,
            String type,
            String path,
            String logical,
            Map<String, String> batchPaths,
            Map<String, Long> batchSizes
    ) throws Exception {
        relative(path);
        relative(logical);
        Object sha = batchPaths == null
                ? reader.lookup("paths", logical)
                : batchPaths.get(logical);
        require(sha instanceof String,
                "Required runtime source absent: "
                        + logical);
        String hash = (String) sha;
        hashName(hash);
        // Sizes are keyed by digest, not by logical path, so logical paths sharing content share
        // one size entry.
        Object size = batchSizes == null
                ? reader.lookup("objects", hash)
                : batchSizes.get(sha);
        require(size instanceof Number,
                "Runtime object size missing");
        long bytes = ((Number) size).longValue();
        require(bytes >= 0L
                        && bytes
                        <= PublicContentIO.MAX_OBJECT,
                "Runtime source size cap");
        return new Record(
                type,
                path,
                logical,
                hash,
                bytes
        );
    }

    /**
     * Runs the whole preparation in a fixed order. It reads and parses the manifest, reads and
     * parses the pack Index, gathers every required source and builds the SourceIndex. It then
     * builds the ordered record list, validates every source, copies or verifies each record and
     * writes the marker. Nothing is written to the runtime directory until every source has passed
     * source() and the wrapper-prefix test, so a bad source fails the run before any copy.
     */
    private static Receipt prepareOwned(
            PublicFrontendSession session,
            PublicCatalogueReader reader,
            PublicObjectCache.Cancellation cancellation,
            Map<String, String> batchPaths,
            Map<String, Long> batchSizes
    ) throws Exception {
        check(cancellation);
        PublicFrontendSession.Request request =
                session.request();
        // The reader must describe the same root digest and generation the session asked for;
        // otherwise digests would come from a different catalogue than the one the request names.
        require(
                reader.rootSha256
                                .equals(request.rootSha256)
                        && reader.generation
                        .equals(request.generation),
                "Runtime reader/session mismatch"
        );
        // This record is only used to read the manifest. Its path "unused" never reaches the
        // records list, and the manifest reappears in the Receipt only through
        // requiredSourcePaths.
        Record manifestRecord = initialRecord(
                reader,
                "R",
                "unused",
                "python_root/manifest.txt",
                batchPaths,
                batchSizes
        );
        // The stored manifest is capped at 8 MiB as stored and again at 8 MiB after
        // PublicCompressedControl.decode, then read as UTF-8.
        String manifestText = utf8(
                PublicCompressedControl.decode(
                        small(
                                request,
                                manifestRecord,
                                8 * 1024 * 1024,
                                cancellation
                        ),
                        8 * 1024 * 1024,
                        cancellation
                )
        );
        Map<String, String> files = new TreeMap<>();
        // Each non-empty row is "mirrorPath=blobName"; a trailing CR is stripped so CRLF text
        // parses the same. For "ui.py=ab12", equals is 5, path "ui.py" must pass relative(), and
        // blob "ab12" must match the name pattern. The TreeMap keeps mirror paths sorted, which
        // fixes the order of the "R" records.
        for (
                String line
                : manifestText.split("\n", -1)
        ) {
            check(cancellation);
            if (line.endsWith("\r"))
                line = line.substring(
                        0,
                        line.length() - 1
                );
            if (line.isEmpty())
                continue;
            int equals = line.indexOf('=');
            // equals must be at least 1 and before the last character, so "=x" and "x=" are both
            // rejected.
            require(equals > 0
                            && equals < line.length() - 1,
                    "Invalid Python mirror row");
            String path = relative(
                    line.substring(0, equals)
            );
            String blob = line.substring(
                    equals + 1
            );
            // Blob names become one path segment under python_root/files/, so slashes and the
            // names "." and ".." are refused.
            require(
                    blob.matches("[A-Za-z0-9_.-]{1,512}")
                            && !blob.equals(".")
                            && !blob.equals(".."),
                    "Unsafe Python blob name"
            );
            // A repeated path is accepted only with the same blob; the 10,000 cap counts distinct
            // paths.
            String previous = files.put(path, blob);
            require(previous == null
                            || previous.equals(blob),
                    "Conflicting Python mirror row");
            require(files.size() <= 10_000,
                    "Python mirror path cap");
        }
        // Each of these mirror paths must appear in the manifest, or preparation stops here before
        // the Index is read.
        for (String required : new String[]{
                "system.py",
                "serverinfo.py",
                "intrologin.py",
                "introselect.py",
                "ui.py",
                "assets/fonts/NotoSans-Regular.ttf"
        }) {
            require(files.containsKey(required),
                    "Missing frontend mirror: "
                            + required);
        }
        // Starts from the fixed pack list; a "PACK" Index may add more names below.
        TreeSet<String> assets = new TreeSet<>(
                Arrays.asList(PACKS)
        );
        Record indexRecord = initialRecord(
                reader,
                "A",
                "pack/Index",
                "pack/Index",
                batchPaths,
                batchSizes
        );
        // The Index is read raw, not decoded, capped at 128 KiB, and its size and digest are
        // checked by small().
        String indexText = utf8(small(
                request,
                indexRecord,
                128 * 1024,
                cancellation
        ));
        List<String> lines = new ArrayList<>();
        for (
                String line
                : indexText.split("\n", -1)
        ) {
            if (line.endsWith("\r"))
                line = line.substring(
                        0,
                        line.length() - 1
                );
            if (!line.isEmpty())
                lines.add(line);
        }
        // The first non-empty line is a header, either "PACK" or "FILE"; only "PACK" adds packs.
        require(
                !lines.isEmpty()
                        && (lines.get(0).equals("PACK")
                        || lines.get(0).equals("FILE")),
                "Invalid pack Index"
        );
        if (lines.get(0).equals("PACK")) {
            require(lines.size() % 2 == 1,
                    "Invalid pack Index pairs");
            for (
                    int i = 2;
                    i < lines.size();
                    i += 2
            ) {
                String name = lines.get(i);
                // Names may contain spaces but no slashes, so each stays one segment under pack/.
                require(
                        name.matches("[A-Za-z0-9_. -]+")
                                && !name.equals(".")
                                && !name.equals(".."),
                        "Unsafe pack name"
                );
                for (String extension : new String[]{".eix", ".epk"}) {
                    String optional = "pack/"
                            + name
                            + extension;
                    // An Index pack file is added only if it already exists under the asset
                    // directory's pack folder; a missing .eix or .epk is skipped, not an error.
                    if (new File(
                            request.assetDirectory,
                            optional
                    ).exists()
                    ) {
                        assets.add(name + extension);
                    }
                }
            }
        }
        // Every logical path whose digest and size must be resolved. pack/Index comes from the
        // "Index" entry of PACKS, and python27.zip is mapped later to python27/lib/python27.zip.
        Set<String> requiredSources = new HashSet<>();
        requiredSources.add(
                "python_root/manifest.txt"
        );
        requiredSources.add("python27.zip");
        for (String stored : files.values())
            requiredSources.add(
                    "python_root/files/"
                            + stored
            );
        for (String asset : assets)
            requiredSources.add("pack/" + asset);
        // Reader mode scans the catalogue once per table for exactly these paths. Batch mode wraps
        // the supplied maps, whose completeness record() checks one path at a time.
        SourceIndex sources = batchPaths == null
                ? new SourceIndex(
                reader,
                requiredSources,
                cancellation
        )
                : new SourceIndex(
                batchPaths,
                batchSizes
        );
        // In reader mode the manifest and Index were resolved by point lookups, and the
        // SourceIndex by full scans. Both must agree on digest and size, so the bytes already
        // parsed match the metadata used for the rest of the run.
        if (batchPaths == null) {
            Record serialManifest = sources.record(
                    "R",
                    "unused",
                    "python_root/manifest.txt"
            );
            Record serialIndex = sources.record(
                    "A",
                    "pack/Index",
                    "pack/Index"
            );
            require(manifestRecord.sha256.equals(
                                    serialManifest.sha256)
                            && manifestRecord.size
                            == serialManifest.size
                            && indexRecord.sha256.equals(
                            serialIndex.sha256
                    )
                            && indexRecord.size
                            == serialIndex.size,
                    "Initial runtime metadata differs from batch"
            );
        }
        // The Python archive record comes first and seeds the copy budget.
        List<Record> records = new ArrayList<>();
        records.add(sources.record(
                "R",
                "python27/lib/python27.zip",
                "python27.zip"
        ));
        long total = records.get(0).size;
        for (Map.Entry<String, String> mirror
                : files.entrySet()) {
            check(cancellation);
            Record mirrorRecord = sources.record(
                    "R",
                    "python_root/"
                            + mirror.getKey(),
                    "python_root/files/"
                            + mirror.getValue()
            );
            // Written as size <= cap - total so the sum never overflows. The cap of 268,435,456
            // bytes (256 MiB) covers the archive and all mirror files. With a 200 MiB archive
            // (209,715,200 bytes) the remaining budget is 58,720,256, so a 60 MiB mirror file
            // fails. Pack assets are not counted because they are not copied.
            require(mirrorRecord.size
                            <= 268435456L
                            - total,
                    "Runtime copy budget");
            total += mirrorRecord.size;
            records.add(mirrorRecord);
        }
        for (String asset : assets) {
            records.add(sources.record(
                    "A",
                    "pack/" + asset,
                    "pack/" + asset
            ));
        }
        // First pass over every record, before any write. source() checks each directory, link and
        // file, and files read through fopen are tested for the wrapper magic.
        for (Record record : records) {
            check(cancellation);
            source(request, record);
            // Files read through Python's fopen must not be stored in the compressed wrapper.
            boolean mayBeRead = record
                    .type.equals("R")
                    && (record.path.endsWith(".py")
                    || record.path.endsWith(".pyc")
                    || record.path.endsWith(".ttf")
                    || record.path.equals(
                    "python27/lib/python27.zip"
            ));
            // Reads at most 8 bytes through input(); a file shorter than 8 bytes cannot carry the
            // 8-byte magic and passes.
            if (mayBeRead) {
                byte[] prefix = new byte[8];
                int got = 0;
                try (
                        FileInputStream input = input(
                                source(
                                        request,
                                        record
                                )
                        )
                ) {
                    while (got < prefix.length) {
                        int read = input.read(
                                prefix,
                                got,
                                prefix.length - got
                        );
                        if (read < 0)
                            break;
                        // A zero-byte read would make this loop spin forever, so it is turned into
                        // an error.
                        require(read > 0,
                                "Non-progressing runtime source");
                        got += read;
                    }
                }
                require(got < prefix.length
                                || !new String(
                                        prefix,
                                        StandardCharsets.US_ASCII
                                ).equals(
                                        "GBCZ0001"
                                ),
                        "Runtime fopen consumer cannot read wrapper");
            }
        }
        // Header row tying the marker to the request's root digest, generation and nonce.
        StringBuilder marker = new StringBuilder(1024);
        marker.append("SOLTELIX_PUBLIC_RUNTIME_V1\t")
                .append(request.rootSha256)
                .append('\t')
                .append(request.generation)
                .append('\t')
                .append(request.nonce)
                .append('\n');
        int reusedFiles = 0;
        // In a reusable runtime, stray names inside mirror directories are rejected or removed
        // before any copy, so old temporaries cannot sit beside the new files.
        if (request.reusableRuntime) {
            checkMirrorContents(
                    request,
                    records,
                    cancellation
            );
        }
        for (Record record : records) {
            check(cancellation);
            // "R" records are copied, and copy returns true when an identical existing file was
            // kept. "A" records are hash-checked in place only for a non-reusable runtime. A
            // reusable runtime relies on the earlier source() checks of size, owner and read-only
            // mode.
            if (record.type.equals("R")) {
                if (copy(
                        request,
                        record,
                        cancellation
                )
                ) {
                    reusedFiles++;
                }
            } else if (!request.reusableRuntime) {
                verify(
                        request,
                        record,
                        cancellation
                );
            }
            // One row per record, in the same order as the records list.
            marker.append(record.type).append('\t')
                    .append(record.path).append('\t')
                    .append(record.sourceLogical)
                    .append('\t')
                    .append(record.sha256).append('\t')
                    .append(record.size).append('\n');
        }
        byte[] markerBytes = marker.toString()
                .getBytes(StandardCharsets.UTF_8);
        // The marker is built fully in memory and capped at 8 MiB before anything is written.
        require(markerBytes.length
                        <= 8 * 1024 * 1024,
                "Runtime marker cap");
        File markerFile = new File(
                request.runtimeDirectory,
                MARKER
        );
        // Written only after every record has been copied or verified, so this run's marker never
        // describes files that failed.
        writeMarker(
                markerFile,
                markerBytes,
                cancellation,
                request.reusableRuntime
        );
        if (request.reusableRuntime) {
            android.util.Log.i(
                    "SoltelixPublicTiming",
                    "python_files_reused="
                            + reusedFiles
            );
        }
        check(cancellation);
        // The receipt holds the SHA-256 of the exact marker bytes and a copy of the records.
        return new Receipt(
                request,
                markerFile,
                sha(markerBytes),
                records
        );
    }

    /**
     * Used only for a reusable runtime. For every directory between the runtime root and each "R"
     * file, it builds the set of child names that records place there, then lists each existing
     * directory. Expected names stay, and names shaped like ".runtime-" plus 36 hex or dash
     * characters are removed as copy temporaries. Any other name fails the run. The runtime root
     * itself is not listed, so the marker and its ".receipt-" temporaries are not examined here.
     */
    private static void checkMirrorContents(
            PublicFrontendSession.Request request,
            List<Record> records,
            PublicObjectCache.Cancellation cancellation
    ) throws Exception {
        // Names each mirror directory may contain, collected from the runtime records.
        Map<File,
                Set<String>> allowed = new HashMap<>();
        for (Record record : records) {
            if (!record.type.equals("R"))
                continue;
            File file = new File(
                    request.runtimeDirectory,
                    record.path
            );
            File parent = file.getParentFile();
            // For python27/lib/python27.zip this adds "python27.zip" under python27/lib and "lib"
            // under python27, then stops at the runtime root.
            while (parent != null
                    && !parent.equals(
                    request.runtimeDirectory
            )) {
                // If the name was already present, the chain of directories above it was recorded
                // by an earlier record, so the walk stops early.
                if (!allowed.computeIfAbsent(
                                parent,
                                ignored -> new HashSet<>())
                        .add(file.getName())) {
                    break;
                }
                file = parent;
                parent = file.getParentFile();
            }
        }
        for (Map.Entry<File, Set<String>> entry
                : allowed.entrySet()) {
            check(cancellation);
            // Directories not yet created are skipped; copy makes them later.
            if (!leafExists(entry.getKey()))
                continue;
            // Checked before listing, so the listing is of a real private directory rather than
            // one reached through a link.
            privateDirectory(entry.getKey());
            String[] entries = entry.getKey().list();
            require(entries != null,
                    "Cannot enumerate private Python mirror");
            for (String name : entries) {
                if (entry.getValue().contains(name))
                    continue;
                if (!name.matches(
                        "\\.runtime-"
                                + "[0-9a-f-]{36}"
                )
                ) {
                    throw new IOException(
                            "Unexpected Python mirror file: "
                                    + name
                    );
                }
                // cleanupTemporary applies the stricter UUID layout and owner checks. With no
                // primary failure passed, any cleanup error propagates and stops the run.
                cleanupTemporary(
                        new File(
                                entry.getKey(),
                                name
                        ),
                        null
                );
            }
        }
    }

    /**
     * Fails unless the path has no symlink, "." or ".." components (absolute equals canonical).
     * lstat must also show a directory owned by this app's uid with no group or other write bits
     * (mask 0022). Mode 0755 passes; for 0775, 0775 & 0022 = 0020 and it fails.
     */
    private static void privateDirectory(
            File directory
    ) throws Exception {
        require(
                directory.getAbsoluteFile()
                        .equals(
                                directory
                                        .getCanonicalFile()
                        ),
                "Runtime parent symlink rejected"
        );
        StructStat stat = android.system.Os.lstat(
                directory.getPath()
        );
        require((stat.st_mode
                        & android.system.OsConstants
                        .S_IFMT)
                        == android.system.OsConstants
                        .S_IFDIR
                        && stat.st_uid
                        == android.os.Process.myUid()
                        && (stat.st_mode & 0022) == 0,
                "Private runtime parent required");
    }

    /**
     * Resolves a record's sourceLogical under the asset directory, checking every directory on the
     * way with privateDirectory. The leaf may be a symlink only if this uid owns it and its target
     * text is exactly casDirectory/sha256, and it is then replaced by that CAS file. The result
     * must be a regular file owned by this uid, with no write bit for anyone (mask 0222), and
     * exactly record.size bytes long.
     */
    private static File source(
            PublicFrontendSession.Request request,
            Record record
    ) throws Exception {
        File current = request.assetDirectory;
        String[] parts = record.sourceLogical.split("/");
        privateDirectory(current);
        for (
                int i = 0;
                i < parts.length - 1;
                i++
        ) {
            current = new File(current, parts[i]);
            privateDirectory(current);
        }
        File file = new File(
                current,
                parts[parts.length - 1]
        );
        StructStat stat = android.system.Os
                .lstat(file.getPath());
        // lstat does not follow links, so a symlink leaf shows up here as S_IFLNK.
        if ((stat.st_mode
                & android.system.OsConstants.S_IFMT)
                == android.system.OsConstants.S_IFLNK) {
            File cas = new File(
                    request.casDirectory,
                    record.sha256
            );
            // readlink is compared as a string, so a relative or differently spelled link to the
            // same CAS file is rejected.
            require(
                    stat.st_uid
                            == android.os.Process.myUid()
                            && android.system.Os
                            .readlink(file.getPath())
                            .equals(cas.getPath()),
                    "Runtime source link outside exact CAS"
            );
            file = cas;
        }
        // The CAS file or the plain leaf is re-stated with lstat, so a link pointing at another
        // link fails the regular-file test.
        stat = android.system.Os.lstat(file.getPath());
        require(
                (stat.st_mode
                        & android.system.OsConstants.S_IFMT)
                        == android.system.OsConstants.S_IFREG
                        && stat.st_uid
                        == android.os.Process.myUid()
                        && (stat.st_mode & 0222) == 0
                        && stat.st_size == record.size,
                "Runtime source is not immutable "
                        + "exact regular file"
        );
        return file;
    }

    /**
     * Opens a file read-only and re-checks type, owner and read-only mode on the opened descriptor
     * with fstat, so the checks apply to the object actually opened even if the path changed after
     * source() looked at it. O_NOFOLLOW makes a symlink leaf fail to open. O_NONBLOCK keeps the
     * open from waiting on a FIFO, which the regular-file test then rejects.
     */
    private static FileInputStream input(
            File file
    ) throws Exception {
        int flags = android.system.OsConstants.O_RDONLY
                | android.system.OsConstants.O_NOFOLLOW
                | android.system.OsConstants.O_NONBLOCK;
        FileDescriptor descriptor =
                android.system.Os.open(
                        file.getPath(),
                        flags,
                        0
                );
        try {
            StructStat stat = android.system.Os.fstat(
                    descriptor
            );
            require(
                    (stat.st_mode
                            & android.system.OsConstants
                            .S_IFMT)
                            == android.system.OsConstants
                            .S_IFREG
                            && stat.st_uid
                            == android.os.Process.myUid()
                            && (stat.st_mode & 0222) == 0,
                    "Runtime opened source must remain "
                            + "private readonly regular"
            );
            return new FileInputStream(descriptor);
        } catch (Exception exception) {
            // On any failure before the stream owns the descriptor, it is closed here so it does
            // not leak.
            android.system.Os.close(descriptor);
            throw exception;
        }
    }

    /**
     * Reads a whole small source into memory. The declared size is checked against the limit
     * first, and bounded() caps the actual read at the limit. The bytes must then match the
     * record's size and SHA-256 exactly.
     */
    private static byte[] small(
            PublicFrontendSession.Request request,
            Record record,
            int limit,
            PublicObjectCache.Cancellation cancellation
    ) throws Exception {
        require(record.size <= limit,
                "Runtime metadata cap");
        byte[] bytes;
        try (
                FileInputStream input = input(
                        source(
                                request,
                                record
                        )
                )
        ) {
            bytes = bounded(input, limit);
        }
        check(cancellation);
        require(bytes.length == record.size
                        && sha(bytes)
                        .equals(record.sha256),
                "Runtime metadata identity mismatch");
        return bytes;
    }

    /**
     * Streams the source through verified(), polling cancellation, and fails naming the logical
     * path if size or digest differ.
     */
    private static void verify(
            PublicFrontendSession.Request request,
            Record record,
            PublicObjectCache.Cancellation cancellation
    ) throws Exception {
        require(verified(
                        source(
                                request,
                                record
                        ),
                        record.size,
                        record.sha256,
                        () -> check(cancellation)
                ),
                "Runtime asset identity mismatch: "
                        + record.sourceLogical);
    }

    /**
     * Existence test that does not follow symlinks, so a dangling link counts as present. Only
     * ENOENT means absent; other errno values propagate.
     */
    private static boolean leafExists(
            File file
    ) throws Exception {
        try {
            android.system.Os.lstat(file.getPath());
            return true;
        } catch (ErrnoException exception) {
            if (exception.errno
                    == android.system.OsConstants.ENOENT) {
                return false;
            }
            throw exception;
        }
    }

    /**
     * Places one "R" record at runtimeDirectory/record.path. Returns true if an existing file
     * there was kept, and false if a new copy was written. Missing intermediate directories are
     * created with mode 0700, and each must pass privateDirectory. The copy streams through a
     * SHA-256 digest into a new temporary in the target's directory, which is made read-only,
     * synced and renamed over the target.
     */
    private static boolean copy(
            PublicFrontendSession.Request request,
            Record record,
            PublicObjectCache.Cancellation cancellation
    ) throws Exception {
        File directory = request.runtimeDirectory;
        String[] parts = record.path.split("/");
        for (
                int i = 0;
                i < parts.length - 1;
                i++
        ) {
            directory = new File(
                    directory,
                    parts[i]
            );
            if (!directory.exists()) {
                android.system.Os.mkdir(
                        directory.getPath(),
                        0700
                );
            }
            privateDirectory(directory);
        }
        File target = new File(
                directory,
                parts[parts.length - 1]
        );
        // Whatever happens next, an existing target must be a regular file owned by this uid,
        // without group or other write bits, with a single hard link.
        boolean preexisting = leafExists(target);
        if (preexisting) {
            StructStat stat =
                    android.system.Os.lstat(
                            target.getPath()
                    );
            require((stat.st_mode
                            & android.system.OsConstants
                            .S_IFMT)
                            == android.system.OsConstants
                            .S_IFREG
                            && stat.st_uid
                            == android.os.Process.myUid()
                            && (stat.st_mode
                            & 0022) == 0
                            && stat.st_nlink == 1L,
                    "Runtime retry target is not a "
                            + "private regular file");
            // The existing file is kept only if it is already read-only and its size and digest
            // match. A writable file with the right content is still replaced.
            if ((stat.st_mode & 0222) == 0
                    && verified(
                    target,
                    record.size,
                    record.sha256,
                    () -> check(cancellation)
            )
            ) {
                return true;
            }
            // Outside a reusable runtime, any mismatched existing file is an error rather than
            // being overwritten.
            require(request.reusableRuntime,
                    "Runtime retry target differs");
        }
        // The temporary sits in the target's directory so the rename stays within one filesystem
        // and replaces the target in a single step.
        File temporary = new File(
                directory,
                ".runtime-"
                        + java.util.UUID.randomUUID()
        );
        File source = source(
                request,
                record
        );
        MessageDigest digest =
                MessageDigest.getInstance("SHA-256");
        boolean[] created = {false};
        Throwable failure = null;
        try {
            try (
                    FileInputStream input = input(source);
                    FileOutputStream output = createTemporary(
                            temporary,
                            created
                    )
            ) {
                byte[] buffer = new byte[32768];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(cancellation);
                    // Each chunk must fit in the bytes still expected, so a source longer than
                    // record.size fails mid-copy instead of after.
                    require(
                            read > 0 && read
                                    <= record.size
                                    - copied,
                            "Runtime copy size mismatch"
                    );
                    // Runs on the first chunk only, and only tests when that chunk holds at least
                    // 8 bytes. It repeats the earlier prefix check on the bytes actually copied.
                    if (copied == 0
                            && (record.path.endsWith(".py")
                            || record.path.endsWith(".pyc")
                            || record.path.endsWith(".ttf")
                            || record.path.equals(
                            "python27/lib/python27.zip"
                    ))) {
                        require(read < 8
                                        || !new String(
                                                buffer,
                                                0,
                                                8,
                                                StandardCharsets.US_ASCII
                                        ).equals(
                                                "GBCZ0001"
                                        ),
                                "Runtime fopen consumer "
                                        + "does not support compressed wrapper");
                    }
                    digest.update(
                            buffer,
                            0,
                            read
                    );
                    output.write(
                            buffer,
                            0,
                            read
                    );
                    copied += read;
                }
                // A shorter source or different content fails here, after the last read.
                require(copied == record.size
                                && hex(digest.digest())
                                .equals(record.sha256),
                        "Runtime copied source identity "
                                + "mismatch");
                // Mode 0444 and fsync are applied on the open descriptor before close, so the
                // renamed file is read-only and its data is on disk.
                android.system.Os.fchmod(
                        output.getFD(),
                        0444
                );
                output.getFD().sync();
            }
            check(cancellation);
            // If the target was absent at the start, anything appearing there during the copy
            // aborts the run instead of being replaced.
            require(
                    preexisting
                            || !leafExists(target),
                    "Runtime target appeared during copy"
            );
            android.system.Os.rename(
                    temporary.getPath(),
                    target.getPath()
            );
            // Syncs the directory so the rename itself is durable.
            syncDirectory(directory);
        } catch (Throwable exception) {
            failure = exception;
            throw exception;
        } finally {
            // Runs on success too. After a successful rename the temporary name is gone, and
            // cleanupTemporary returns on ENOENT.
            if (created[0]) {
                cleanupTemporary(
                        temporary,
                        failure
                );
            }
        }
        return false;
    }

    /**
     * Writes the marker with the same pattern as copy. An existing marker must be a single-link,
     * read-only regular file owned by this uid. Identical content is left alone, and different
     * content is replaced only in a reusable runtime. A new marker goes through a ".receipt-"
     * temporary that is made 0444, synced and renamed, followed by a directory sync.
     */
    private static void writeMarker(
            File markerFile,
            byte[] bytes,
            PublicObjectCache.Cancellation cancellation,
            boolean reusable
    ) throws Exception {
        privateDirectory(
                markerFile.getParentFile()
        );
        boolean preexisting =
                leafExists(markerFile);
        if (preexisting) {
            StructStat stat =
                    android.system.Os.lstat(
                            markerFile.getPath()
                    );
            require((stat.st_mode
                            & android.system.OsConstants
                            .S_IFMT)
                            == android.system.OsConstants
                            .S_IFREG
                            && stat.st_uid
                            == android.os.Process.myUid()
                            && stat.st_nlink == 1L
                            && (stat.st_mode & 0222)
                            == 0,
                    "Runtime marker changed");
            // Matching size and digest means the marker already holds these exact bytes, so
            // nothing is written.
            if (verified(
                    markerFile,
                    bytes.length,
                    sha(bytes)
            )
            ) {
                return;
            }
            require(reusable,
                    "Runtime marker changed");
        }
        File temporary = new File(
                markerFile.getParentFile(),
                ".receipt-"
                        + java.util.UUID.randomUUID()
        );
        boolean[] created = {false};
        Throwable failure = null;
        try {
            try (
                    FileOutputStream output = createTemporary(
                            temporary,
                            created
                    )
            ) {
                output.write(bytes);
                android.system.Os.fchmod(
                        output.getFD(),
                        0444
                );
                output.getFD().sync();
            }
            check(cancellation);
            // As in copy, a marker that appears during the write is not overwritten when none
            // existed at the start.
            require(
                    preexisting
                            || !leafExists(markerFile),
                    "Runtime marker appeared "
                            + "during write"
            );
            android.system.Os.rename(
                    temporary.getPath(),
                    markerFile.getPath()
            );
            syncDirectory(
                    markerFile.getParentFile()
            );
        } catch (Throwable exception) {
            failure = exception;
            throw exception;
        } finally {
            if (created[0]) {
                cleanupTemporary(
                        temporary,
                        failure
                );
            }
        }
    }

    /**
     * Creates a file that must not already exist (O_EXCL), refusing symlinks (O_NOFOLLOW), with
     * mode 0600, and wraps it in a stream. Once the open succeeds the created flag is set, so the
     * caller's finally block removes the file even if wrapping or writing fails later.
     */
    private static FileOutputStream createTemporary(
            File temporary,
            boolean[] created
    ) throws Exception {
        FileDescriptor descriptor =
                android.system.Os.open(
                        temporary.getPath(),
                        android.system.OsConstants
                                .O_WRONLY
                                | android.system.OsConstants
                                .O_CREAT
                                | android.system.OsConstants
                                .O_EXCL
                                | android.system.OsConstants
                                .O_NOFOLLOW,
                        0600
                );
        // From here on the caller owns the file and must clean it up.
        created[0] = true;
        try {
            return new FileOutputStream(
                    descriptor
            );
        } catch (RuntimeException exception) {
            // Closing the raw descriptor avoids a leak when the stream could not be built; a close
            // failure is attached to the original exception.
            try {
                android.system.Os.close(
                        descriptor
                );
            } catch (Exception closeFailure) {
                exception.addSuppressed(
                        closeFailure
                );
            }
            throw exception;
        }
    }

    /**
     * Deletes a temporary created by copy or writeMarker, or found by checkMirrorContents. The
     * name must be ".runtime-" or ".receipt-" followed by a lowercase UUID, and the parent must be
     * private. The entry must be a non-symlink regular file owned by this uid with one link, and a
     * missing file is not an error. With a primary failure, any cleanup error is attached as
     * suppressed so the caller sees the original error; without one, the cleanup error is thrown.
     */
    private static void cleanupTemporary(
            File temporary,
            Throwable primaryFailure
    ) throws Exception {
        try {
            require(
                    temporary
                            .getName()
                            .matches(
                                    "\\.(runtime|"
                                            + "receipt)-"
                                            + "[0-9a-f]{8}-"
                                            + "[0-9a-f]{4}-"
                                            + "[0-9a-f]{4}-"
                                            + "[0-9a-f]{4}-"
                                            + "[0-9a-f]{12}"
                            ),
                    "Unexpected runtime "
                            + "temporary name"
            );
            privateDirectory(
                    temporary.getParentFile()
            );
            StructStat stat;
            try {
                stat = android.system.Os.lstat(
                        temporary.getPath()
                );
            } catch (ErrnoException exception) {
                if (exception.errno
                        == android.system.OsConstants
                        .ENOENT) {
                    return;
                }
                throw exception;
            }
            // Canonical-path equality rejects a temporary reached through a symlink, and nlink 1
            // rejects a file that shares a hard link with another name.
            require(
                    temporary.getAbsoluteFile()
                            .equals(
                                    temporary
                                            .getCanonicalFile()
                            )
                            && (stat.st_mode
                            & android.system.OsConstants
                            .S_IFMT)
                            == android.system.OsConstants
                            .S_IFREG
                            && stat.st_uid
                            == android.os.Process.myUid()
                            && stat.st_nlink == 1L,
                    "Runtime temporary "
                            + "ownership/type changed"
            );
            // File.delete reports failure as false, which is turned here into an exception.
            require(temporary.delete(),
                    "Cannot remove owned runtime "
                            + "temporary");
        } catch (Exception cleanupFailure) {
            if (primaryFailure == null) {
                throw cleanupFailure;
            }
            primaryFailure.addSuppressed(
                    cleanupFailure
            );
        }
    }

    /**
     * One resolved source and where it goes. Immutable; built only by initialRecord and
     * SourceIndex.record.
     */
    public static final class Record {
        /**
         * "R" for files copied into the runtime directory, "A" for pack assets checked where they
         * lie in the asset directory.
         */
        public final String type;
        /**
         * Destination relative to the runtime directory for "R" records; for "A" records it equals
         * the source path.
         */
        public final String path;
        /**
         * Logical catalogue path, resolved under the asset directory by source().
         */
        public final String sourceLogical;
        /**
         * Digest from the catalogue's paths table; source() also uses it as the object's file name
         * in the CAS directory.
         */
        public final String sha256;
        public final long size;

        private Record(
                String type,
                String path,
                String sourceLogical,
                String sha256,
                long size
        ) {
            this.type = type;
            this.path = path;
            this.sourceLogical =
                    sourceLogical;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    /**
     * Result of a successful preparation: the request identity, the marker file and its SHA-256,
     * and the records in processing order.
     */
    public static final class Receipt {
        public final File markerFile;
        public final String markerSha256;
        public final String rootSha256;
        public final String generation;
        public final String nonce;
        public final String
                legacyBaseResourcesSha256;
        public final File assetDirectory;
        public final File runtimeDirectory;
        public final List<Record> records;
        public final List<String>
                requiredSourcePaths;

        private Receipt(
                PublicFrontendSession
                        .Request request,
                File markerFile,
                String markerSha256,
                List<Record> records
        ) {
            this.markerFile = markerFile;
            this.markerSha256 = markerSha256;
            rootSha256 = request.rootSha256;
            generation = request.generation;
            nonce = request.nonce;
            legacyBaseResourcesSha256 =
                    request.legacyBaseResourcesSha256;
            assetDirectory =
                    request.assetDirectory;
            runtimeDirectory =
                    request.runtimeDirectory;
            // Copied into an unmodifiable list, so later changes to the caller's list do not show
            // through.
            this.records = Collections.unmodifiableList(
                    new ArrayList<>(records)
            );
            // Sorted, duplicate-free logical paths used by the run: the manifest plus every
            // record's source. The pack Index appears through its asset record.
            TreeSet<String> paths = new TreeSet<>();
            paths.add("python_root/manifest.txt");
            for (Record record : records)
                paths.add(record.sourceLogical);
            requiredSourcePaths =
                    Collections.unmodifiableList(
                            new ArrayList<>(paths)
                    );
        }

        public boolean readyForPlay() {
            return false;
        }
    }

    /**
     * Maps logical paths to digests and digests to sizes for the sources a run needs, either
     * scanned from the catalogue or taken from batch maps.
     */
    private static final class SourceIndex {
        final Map<String, String> paths;
        final Map<String, Long> sizes;

        /**
         * Batch mode uses the maps as given; they are checked only when record() looks up a path.
         */
        SourceIndex(
                Map<String, String> paths,
                Map<String, Long> sizes
        ) {
            this.paths = paths;
            this.sizes = sizes;
        }

        /**
         * Reader mode scans "paths" once, keeping only requested paths, then scans "objects" once,
         * keeping only digests those paths point to. Every requested path must be found exactly
         * once with a valid digest. Every distinct digest must have a size in 0..MAX_OBJECT.
         */
        SourceIndex(
                PublicCatalogueReader reader,
                Set<String> requiredPaths,
                PublicObjectCache.Cancellation cancellation
        ) throws Exception {
            this(new HashMap<>(), new HashMap<>());
            reader.visit(
                    "paths",
                    (path, value) -> {
                        check(cancellation);
                        if (!requiredPaths.contains(path))
                            return;
                        require(
                                value instanceof String,
                                "Runtime path identity missing"
                        );
                        String hash = (String) value;
                        hashName(hash);
                        require(
                                paths.put(path, hash) == null,
                                "Duplicate runtime path metadata"
                        );
                    }
            );
            // Since duplicates are rejected and only requested paths are kept, equal counts mean
            // each requested path was found.
            require(
                    paths.size()
                            == requiredPaths.size(),
                    "Required runtime sources absent "
                            + "from authenticated paths"
            );
            // Distinct digests only: two paths with identical content need a single size entry.
            Set<String> objects = new HashSet<>(
                    paths.values()
            );
            reader.visit(
                    "objects",
                    (digest, value) -> {
                        check(cancellation);
                        if (!objects.contains(digest))
                            return;
                        require(
                                value instanceof Number,
                                "Runtime object size missing"
                        );
                        long size = ((Number) value)
                                .longValue();
                        require(
                                size >= 0
                                        && size
                                        <= PublicContentIO.MAX_OBJECT
                                        && sizes.put(digest, size)
                                        == null,
                                "Invalid duplicate runtime "
                                        + "object metadata"
                        );
                    }
            );
            require(
                    sizes.size() == objects.size(),
                    "Runtime object metadata incomplete"
            );
            check(cancellation);
        }

        /**
         * Builds a Record for one logical path after the relative() checks. Both the digest and
         * its size must be known, or the run fails naming the path.
         */
        Record record(
                String type,
                String path,
                String logical
        ) throws Exception {
            relative(path);
            relative(logical);
            String digest = paths.get(logical);
            Long size = digest == null
                    ? null
                    : sizes.get(digest);
            require(
                    digest != null
                            && size != null,
                    "Runtime batch source absent: "
                            + logical
            );
            return new Record(
                    type,
                    path,
                    logical,
                    digest,
                    size
            );
        }
    }
}
