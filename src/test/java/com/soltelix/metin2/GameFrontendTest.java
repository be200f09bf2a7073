/*
 * Runs the public frontend path end to end against a local content server. The patch service
 * prepares a frontend, and GameActivity mounts it. The game's optional-group requests are then
 * accepted or refused by their nonce. Destroying the finished game releases the mount and kills
 * the process.
 */
package com.soltelix.metin2;

import static host.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.system.Os;

import com.soltelix.metin2.progressive.PublicClientApplication;
import com.soltelix.metin2.progressive.PublicNativeMount;
import com.soltelix.metin2.progressive.PublicPatchService;
import com.soltelix.stub.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameFrontendTest {
    @Test
    public void preparedFrontendMountsAnswersTheGamesGroupsAndIsReleasedAfterTheGame() throws Exception {
        try (ContentServer server = ContentServer.start(ContentServer.SAMPLE)) {
            PublicClientApplication app = (PublicClientApplication) RuntimeEnvironment.getApplication();
            // Android's part: the service the launcher starts, and its binder for the game's connection.
            Intent intent = new Intent(app, PublicPatchService.class);
            PublicPatchService service = Robolectric.buildService(PublicPatchService.class, intent)
                    .create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PublicPatchService.class), service.onBind(intent));
            // The launch ticket exists only once a prepared frontend was offered, so building
            // GameActivity before this point would throw, as in GameActivityTest.
            await(app::publicFrontendPrepared);

            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            await(app::publicFrontendMounted);

            // The game asks with its session's identity from its environment, once with a wrong nonce.
            String root = Os.getenv("SOLTELIX_PUBLIC_ROOT_SHA256"), generation = Os.getenv("SOLTELIX_PUBLIC_GENERATION");
            // Both requests are posted to the main thread through requestPublicGroup. Because they
            // run in order, once the first is seen accepted, the second, sent with a wrong nonce
            // and id 2, has already been answered and can be asserted directly.
            GameActivity.requestOptionalGroup("file:pack/Index", 1, Os.getenv("SOLTELIX_PUBLIC_NONCE"), root, generation);
            GameActivity.requestOptionalGroup("file:python27.zip", 2, "another-session", root, generation);
            await(() -> "ACCEPTED 1".equals(PublicNativeMount.nativeResourceState("file:pack/Index", null, null, null)));
            assertEquals("REFUSED 2", PublicNativeMount.nativeResourceState("file:python27.zip", null, null, null));

            // Finishing first makes onStop skip the background service. onDestroy then closes the
            // optional groups and hands the owner a callback that kills the process.
            game.get().finish();
            game.pause().stop().destroy();
            assertFalse(app.publicFrontendMounted());
            // ShadowProcess records killProcess instead of ending the test's own process, so the
            // kill can be awaited and checked.
            await(() -> ShadowProcess.wasKilled(Process.myPid()));
        }
    }
}
