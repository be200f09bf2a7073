/*
 * Checks two file helpers. SignedMetadata.write replaces a file through a .tmp side file that is
 * gone afterwards. PatchFiles.install puts a symlink to the source in place of the destination
 * only after the link is made. When the source is missing, install leaves the old file and no
 * .install side file.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.system.Os;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PatchFilesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void signedMetadataWriteRenamesTheSyncedFileIntoPlace() throws Exception {
        File file = new File(folder.getRoot(), "patcher/release.json");
        SignedMetadata.write(file, "old".getBytes(StandardCharsets.UTF_8));
        // The second write replaces existing content. The read limit of 7 is exactly the length of
        // {"v":2}, so the read gets the new bytes whole.
        SignedMetadata.write(file, "{\"v\":2}".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("{\"v\":2}".getBytes(StandardCharsets.UTF_8), SignedMetadata.read(file, 7));
        // No .tmp file is left once the synced file has been renamed into place.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void installLinksTheSourceAndReplacesTheOldFileOnlyWhenComplete() throws Exception {
        File source = folder.newFile("object");
        Files.write(source.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        File destination = folder.newFile("pack.eix");
        Files.write(destination.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // The link assertions below rely on the temporary folder accepting symlinks made by
        // Os.symlink.
        assertTrue(PatchFiles.supportsLinks(folder.getRoot(), Os::symlink));

        // A source that can be neither linked nor copied leaves the old file and no side file.
        File missing = new File(folder.getRoot(), "missing");
        assertThrows(FileNotFoundException.class, () -> PatchFiles.install(missing, destination, Os::symlink));
        assertEquals("old", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(destination.getPath() + ".install").exists());

        // The linker asserts that the destination still reads "old" while the link is being made,
        // so the replacement happens only after linking succeeds.
        PatchFiles.install(source, destination, (from, to) -> {
            assertEquals("old", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
            Os.symlink(from, to);
        });
        // readlink returns the source's canonical path, so the link points to the source by its
        // canonical path.
        assertEquals(source.getCanonicalPath(), Os.readlink(destination.getPath()));
        assertEquals("new", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(destination.getPath() + ".install").exists());
    }
}
