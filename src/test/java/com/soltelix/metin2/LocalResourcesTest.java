/*
 * Checks the import of a local resources ZIP into a release folder named by the manifest's
 * SHA-256. Every listed file must land under assets/, the manifest must be copied, and
 * ready.marker must hold the hash plus a newline. A second import must be refused. A member whose
 * bytes differ from its listed hash must fail with its path in the message, leaving no marker and
 * not that file.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] small = "mapa".getBytes(StandardCharsets.UTF_8), large = new byte[300_000];
    private byte[] manifest;
    private LocalResources.Inventory inventory;
    private File release;

    @Before
    public void setUp() throws Exception {
        // The fixed seed 9 gives the same 300000 bytes on each run, so any failure repeats
        // exactly.
        new Random(9).nextBytes(large);
        // Each entry lists a path with the SHA-256 and size computed from the very bytes the ZIP
        // will carry, so an unchanged ZIP matches the manifest exactly.
        manifest = ("{\"schema\":1,\"clientVersion\":2,\"files\":[" + entry("maps/a.txt", small) + ","
                + entry("pack/b.bin", large) + "]}").getBytes(StandardCharsets.UTF_8);
        // An inventory for the test's own manifest, in place of the pinned asset.
        inventory = new LocalResources.Inventory(manifest, LocalResources.hash(manifest));
        release = new File(context.getExternalFilesDir(null), "soltelix-client/releases/" + LocalResources.hash(manifest));
        release.mkdirs();
        // Registers fixed disk statistics for the release folder, so any free-space query against
        // it gets these numbers rather than the host's.
        ShadowStatFs.registerStats(release, 1 << 20, 1 << 20, 1 << 20);
    }

    @Test
    public void importsEveryFileWritesTheMarkerAndRefusesASecondImport() throws Exception {
        File zip = zip(large);
        importZip(zip);
        assertArrayEquals(small, Files.readAllBytes(new File(release, "assets/maps/a.txt").toPath()));
        assertArrayEquals(large, Files.readAllBytes(new File(release, "assets/pack/b.bin").toPath()));
        assertArrayEquals(manifest, Files.readAllBytes(new File(release, "resources-manifest.json").toPath()));
        assertEquals(LocalResources.hash(manifest) + "\n",
                new String(Files.readAllBytes(new File(release, "ready.marker").toPath()), StandardCharsets.US_ASCII));
        // The marker from the first import now exists, so importing the same ZIP again fails with
        // "Esta versión ya está preparada".
        assertEquals("Esta versión ya está preparada", assertThrows(IOException.class, () -> importZip(zip)).getMessage());
    }

    @Test
    public void aDamagedMemberFailsAndLeavesNoMarker() throws Exception {
        byte[] damaged = large.clone();
        // Flipping one bit at offset 12345 keeps the size at 300000, so only the SHA-256
        // comparison can catch the change. The error names pack/b.bin.
        damaged[12345] ^= 1;
        assertEquals("Archivo dañado: pack/b.bin", assertThrows(IOException.class, () -> importZip(zip(damaged))).getMessage());
        // The failed import leaves neither ready.marker nor the damaged assets/pack/b.bin behind.
        assertFalse(new File(release, "ready.marker").exists());
        assertFalse(new File(release, "assets/pack/b.bin").exists());
    }

    private void importZip(File zip) throws Exception {
        // Passes the test's own inventory and release folder, with a progress callback that
        // ignores its counts.
        LocalResources.importInventory(context, Uri.fromFile(zip), new AtomicBoolean(),
                (done, total, files, totalFiles) -> { }, inventory, release);
    }

    private File zip(byte[] packed) throws Exception {
        File zip = new File(context.getCacheDir(), "resources.zip");
        // The ZIP holds resources-manifest.json by name and each listed file as assets/ plus its
        // path, the layout whose contents the tests assert.
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            put(output, "resources-manifest.json", manifest);
            put(output, "assets/maps/a.txt", small);
            put(output, "assets/pack/b.bin", packed);
        }
        return zip;
    }

    private static void put(ZipOutputStream output, String name, byte[] data) throws IOException {
        output.putNextEntry(new ZipEntry(name));
        output.write(data);
        output.closeEntry();
    }

    private static String entry(String path, byte[] data) throws Exception {
        // Builds the JSON by hand; the paths and hex hashes contain no characters that would need
        // escaping.
        return "{\"path\":\"" + path + "\",\"sha256\":\"" + LocalResources.hash(data) + "\",\"size\":" + data.length + "}";
    }
}
