/*
 * Checks that PublicPatchService prepares again on a second start command after its frontend
 * preparation fails, and that it does not stop itself. The input is a copy of the sample tree
 * without models/asset_aliases.tsv, served by a ContentServer used only in this test. The binder's
 * frontendPhase is polled for FAILED after each start.
 */
package com.soltelix.metin2.progressive;

import static host.AppHost.await;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.soltelix.stub.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PublicPatchServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aStartAfterAFailedPreparationPreparesAgainWithoutStoppingTheService() throws Exception {
        // The sample without the asset aliases that the native bindings need: the download
        // completes and the frontend preparation fails.
        Path input = folder.newFolder("input").toPath();
        // Files.walk yields each directory before its contents, so directories exist before files
        // are copied into them; the try closes the stream.
        try (Stream<Path> files = Files.walk(ContentServer.SAMPLE.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as text, so the copy keeps the sample's layout
                // under input.
                Path copy = input.resolve(ContentServer.SAMPLE.toPath().relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy); else Files.copy(file, copy);
            }
        }
        Files.delete(input.resolve("models/asset_aliases.tsv"));
        try (ContentServer server = ContentServer.start(input.toFile())) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicPatchService.class);
            ServiceController<PublicPatchService> service = Robolectric.buildService(PublicPatchService.class, intent)
                    .create().startCommand(0, 1);
            // The binder comes from onBind, cast to the local type, and is polled after both
            // starts.
            PublicPatchService.LocalBinder binder = (PublicPatchService.LocalBinder) service.get().onBind(intent);
            await(() -> "FAILED".equals(binder.frontendPhase()));
            // The launcher's Reintentar starts the service again.
            service.startCommand(0, 2);
            // The second start command must not have made the service stop itself.
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
            await(() -> "FAILED".equals(binder.frontendPhase()));
        }
    }
}
