/*
 * Runs GameActivity under Robolectric in two setups. With the default application and no prepared
 * launch ticket, create throws and nothing gets mounted. With a plain Application the screen runs,
 * and stopping it starts BackgroundSessionService, which finishes the game after a grace period
 * unless the user returns first.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soltelix.metin2.progressive.PublicClientApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void refusesToStartWithoutAPreparedTicket() {
        PublicClientApplication app = (PublicClientApplication) RuntimeEnvironment.getApplication();
        // onCreate refuses before any native mount takes place, so publicFrontendMounted stays
        // false afterwards.
        assertThrows(IllegalStateException.class, () -> Robolectric.buildActivity(GameActivity.class).create());
        assertFalse(app.publicFrontendMounted());
    }

    // A plain Application grants no ticket and asks none: the game screen runs without the public frontend.
    @Test
    @Config(application = android.app.Application.class)
    public void backgroundSessionExpiresAfterTheGracePeriodUnlessTheUserReturns() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        ServiceController<BackgroundSessionService> service = background(game);
        // A timer started at the stop would be 180 seconds old by the check at 120, yet 121
        // seconds alone later suffice to finish the game. So onStart's finishForReturn must have
        // cancelled the first period.
        idle(60);
        game.restart().resume();
        idle(120);
        assertFalse(game.get().isFinishing());
        service.destroy();

        service = background(game);
        idle(121);
        assertTrue(game.get().isFinishing());
        game.destroy();
        service.destroy();
    }

    /** Sends the game to the background and starts the service it asked for, as Android would. */
    private static ServiceController<BackgroundSessionService> background(ActivityController<GameActivity> game) {
        game.pause().stop();
        // Stopping the game only records the start request. The service is then built and given a
        // start command by hand, as the system would do.
        assertTrue(BackgroundSessionService.class.getName().equals(
                shadowOf(game.get()).getNextStartedService().getComponent().getClassName()));
        return Robolectric.buildService(BackgroundSessionService.class).create().startCommand(0, 1);
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds, running every delayed message
        // that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
