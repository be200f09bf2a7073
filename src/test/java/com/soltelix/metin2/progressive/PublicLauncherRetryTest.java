package com.soltelix.metin2.progressive;

import static org.junit.Assert.assertTrue;

import com.soltelix.stub.ContentServer;

import android.view.ViewGroup;

import java.io.File;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Apart from PublicLauncherActivityTest because a process mounts one game, and each test class runs in its own. */
@RunWith(RobolectricTestRunner.class)
public class PublicLauncherRetryTest {
    @Test
    public void aPausedDownloadGoesOnWhenTheUserRetriesAndTheGameMounts() throws Exception {
        try (ContentServer server = ContentServer.start(ContentServer.SAMPLE)) {
            boolean[] paused = {false};
            AppHost.Outcome outcome = AppHost.run(60_000L, new File("target/launcher-test"), (line, activity) -> {
                // The user pauses the download once, then taps Reintentar on the paused screen.
                if (line.startsWith("Descargando recursos") && !paused[0] || line.startsWith("Descarga interrumpida")) {
                    paused[0] = true;
                    ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
                }
            });
            assertTrue(outcome.screens.toString(), paused[0] && outcome.mounted && outcome.released);
        }
    }
}
