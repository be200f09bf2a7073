/*
 * Runs the whole launcher through AppHost twice. With a server over the sample, the game must
 * mount and then be released. With no server, the launcher must wait for a connection and, once
 * the user pauses, end on the screen that offers Reintentar.
 */
package com.soltelix.metin2.progressive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltelix.stub.ContentServer;

import android.view.ViewGroup;

import java.io.File;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicLauncherActivityTest {
    /**
     * The directory handed to AppHost.run by both tests.
     */
    private static final File SCREENS = new File("target/launcher-test");

    @Test
    public void theLauncherPreparesTheSampleAndTheGameMountsAndIsReleased() throws Exception {
        try (ContentServer server = ContentServer.start(ContentServer.SAMPLE)) {
            // The callback receives each screen line; this run needs no user input.
            AppHost.Outcome outcome = AppHost.run(120_000L, SCREENS, (line, activity) -> { });
            assertTrue(outcome.screens.toString(), outcome.mounted && outcome.released);
            assertTrue(outcome.screens.stream().anyMatch(line -> line.startsWith("Descargando recursos")));
        }
    }

    @Test
    public void withoutTheServerTheLauncherWaitsAndOffersRetryOncePaused() throws Exception {
        // The server makes the trust store and goes away. A refused connection is a network
        // interruption: the launcher waits, and the user pauses.
        ContentServer.start(ContentServer.SAMPLE).close();
        AppHost.Outcome outcome = AppHost.run(20_000L, SCREENS, (line, activity) -> {
            // Clicking the first child of the content view on the waiting screen stands for the
            // user pausing.
            if (line.startsWith("Esperando conexión")) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        });
        assertFalse(outcome.mounted);
        String last = outcome.screens.get(outcome.screens.size() - 1);
        // The last screen must be the interrupted one that ends by offering Reintentar.
        assertTrue(last, last.startsWith("Descarga interrumpida") && last.endsWith("Reintentar."));
    }
}
