/*
 * Probes whether a caller-supplied link operation works in a directory, and installs a downloaded
 * artifact by linking it or, failing that, copying it. The artifact goes into a side file that
 * replaces the destination only once it is complete. Both methods create a link and then open and
 * read it, so a link counts only if it can be followed. The Linker decides what kind of link is
 * made.
 */
package com.soltelix.metin2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Filesystem operations used by the launcher. The link strategy is supplied by the caller.
final class PatchFiles {
    /**
     * Receives the canonical source path first and the path to create second. Both callers treat
     * any exception it throws as a link failure.
     */
    interface Linker { void link(String oldPath, String newPath) throws Exception; }

    // Probes whether a link created in the directory can be read back.
    static boolean supportsLinks(File directory, Linker linker) throws IOException {
        // The probe file is created inside the directory under test, so the link is checked on
        // that filesystem. The finally block removes both files whatever the outcome.
        File source = File.createTempFile("patch-link-probe-", ".tmp", directory);
        File linked = new File(source + ".symlink");
        try {
            linker.link(source.getCanonicalPath(), linked.getAbsolutePath());
            // The probe file is empty, so read returns -1, which still counts as success. What
            // matters is that the link could be opened.
            try (InputStream in = new java.io.FileInputStream(linked)) { in.read(); }
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            linked.delete();
            source.delete();
        }
    }

    // Install a fully downloaded artifact without replacing an existing pack until it is complete.
    static void install(File source, File destination, Linker linker) throws Exception {
        // All work happens on destination plus ".install", so an existing destination stays in
        // place until the final rename. A leftover from an earlier run is removed first, and if it
        // cannot be removed the install aborts.
        File partial = new File(destination.getPath() + ".install");
        if (partial.exists() && !partial.delete()) throw new IOException("No se puede preparar un recurso");
        try {
            linker.link(source.getCanonicalPath(), partial.getAbsolutePath());
            try (InputStream probe = new java.io.FileInputStream(partial)) { probe.read(); }
        } catch (Exception ignored) {
            partial.delete();
            // Linking failed, so fall back to a full copy; require room for it plus a 16 MB margin.
            if (destination.getParentFile().getUsableSpace() < source.length() + 16L * 1024 * 1024)
                throw new IOException("Espacio insuficiente para instalar los recursos en este dispositivo");
            // The copy uses 256 KiB chunks and syncs the descriptor before closing, so the bytes
            // reach disk before the rename. Any copy error deletes the partial file and is
            // rethrown. With the margin above, a 100 MB source needs about 116 MB of usable space.
            try (InputStream in = new java.io.FileInputStream(source);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(partial)) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                out.getFD().sync();
            } catch (Exception copyFailure) {
                partial.delete();
                throw copyFailure;
            }
            // A length mismatch after the copy counts as an incomplete copy, and the partial file
            // is discarded.
            if (partial.length() != source.length()) {
                partial.delete();
                throw new IOException("Copia de recurso incompleta");
            }
        }
        // Both the link path and the copy path end here with a complete partial file. If the
        // rename fails, the partial file is deleted so no .install file is left behind.
        if (!partial.renameTo(destination)) {
            partial.delete();
            throw new IOException("No se puede instalar un recurso");
        }
    }
}
