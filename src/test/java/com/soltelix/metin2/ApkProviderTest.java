/*
 * Checks that the update provider serves a downloaded APK from files/patcher/apks as read-only,
 * and reports its display name and size through a query. It also checks that it refuses write mode
 * and refuses a well-formed name whose symlink resolves outside that folder. The URI comes from
 * ApkUpdate.intent, so the provider is reached by the same path an installer takes.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApkProviderTest {
    @Test
    public void servesADownloadedApkReadOnlyWithItsSizeAndRefusesAnythingOutsideItsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApkProvider.class, context.getPackageName() + ".updates");
        ContentResolver resolver = context.getContentResolver();
        File apks = new File(context.getFilesDir(), "patcher/apks");
        apks.mkdirs();
        byte[] body = {'P', 'K', 3, 4, 7};
        // "ab" repeated 32 times gives 64 hex characters, so with ".apk" the name has the shape
        // the provider serves.
        File apk = new File(apks, "ab".repeat(32) + ".apk");
        Files.write(apk.toPath(), body);
        // The URI the installer gets, as PatchActivity builds it.
        Uri uri = ApkUpdate.intent(context, apk).getData();

        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
             FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
            assertArrayEquals(body, input.readAllBytes());
        }
        // Column 0 holds the display name and column 1 the size. The name asserted is a fixed one,
        // not the file's hash name, and the size is the 5 bytes written above.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Soltelix.apk", cursor.getString(0));
            assertEquals(body.length, cursor.getLong(1));
        }
        // Asking for "rw" must fail with FileNotFoundException, so the provider hands out
        // read-only descriptors.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));

        // A well-formed name that links to a file outside patcher/apks, and another provider's authority.
        File outside = new File(context.getFilesDir(), "patcher/active-release.json");
        Files.write(outside.toPath(), body);
        String linked = "cd".repeat(32) + ".apk";
        // The link's name is well formed, so only resolving the link shows that it leaves
        // patcher/apks. Opening it fails with FileNotFoundException, while the query fails with
        // IllegalArgumentException.
        Files.createSymbolicLink(new File(apks, linked).toPath(), outside.toPath());
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
                Uri.parse("content://" + context.getPackageName() + ".updates/apk/" + linked), "r"));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.parse("content://" + context.getPackageName() + ".updates/apk/" + linked), null, null, null, null));
    }
}
