package com.soltelix.metin2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.soltelix.metin2.progressive.PublicClientApplication;

import org.libsdl.app.SDLActivity;

/**
 * The game screen: SDL's activity around the native game. It starts only with a launch ticket
 * from the Application, and keeps its session for a while in the background through
 * BackgroundSessionService.
 */
public final class GameActivity extends SDLActivity {
    /** The live game instance, set on the main thread; read by the background service's checks. */
    private static volatile GameActivity live;
    private Class<? extends Activity> setup;
    private PublicFrontendLaunchProvider frontend;

    @Override protected void onCreate(Bundle saved) {
        Application app = getApplication();
        PublicFrontendLaunchProvider.requireAllowed(app);
        setup = missingContent();
        if (setup != null) {
            // The content is not ready: the libraries stay unloaded and the setup screen opens.
            super.onCreate(saved);
            startActivity(new Intent(this, setup));
            finish();
            return;
        }
        if (app instanceof PublicFrontendLaunchProvider) {
            ((PublicFrontendLaunchProvider) app).beforePublicFrontendCreate(this);
            frontend = (PublicFrontendLaunchProvider) app;
        }
        super.onCreate(saved);
        if (frontend != null) frontend.afterPublicFrontendLibrariesLoaded(this);
        live = this;
    }

    /** The older patcher's and the local import's screens, when their content is not ready. */
    private Class<? extends Activity> missingContent() {
        if (BuildConfig.PATCHER_ENABLED) {
            try {
                ReleaseConfig.active(this).root(this);
            } catch (Exception missing) {
                return PatchActivity.class;
            }
        }
        if (BuildConfig.LOCAL_RESOURCES) {
            try {
                LocalResources.readyAssets(this);
            } catch (Exception missing) {
                return LocalResourcesActivity.class;
            }
        }
        return null;
    }

    @Override public void loadLibraries() {
        if (setup == null) super.loadLibraries();
    }

    @Override protected void onStart() {
        super.onStart();
        if (live == this) BackgroundSessionService.finishForReturn(this);
    }

    @Override protected void onStop() {
        if (live == this && !isFinishing()) BackgroundSessionService.begin(this);
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (live == this) live = null;
        super.onDestroy();
        if (frontend != null) frontend.afterPublicFrontendActivityDestroyed(this);
    }

    /** True while a game instance lives that is not finishing. */
    static boolean canKeepBackgroundSession() {
        GameActivity game = live;
        return game != null && !game.isFinishing() && !game.isDestroyed();
    }

    /** Ends the retained game session; does nothing when no game lives. */
    static void expireBackgroundSession() {
        GameActivity game = live;
        if (game != null && !game.isFinishing()) game.finish();
    }

    /** Called by the native game for an optional resource group; the answer comes back natively. */
    static void requestOptionalGroup(String group, long id, String nonce, String root, String generation) {
        GameActivity game = live;
        if (game != null && game.getApplication() instanceof PublicClientApplication) {
            ((PublicClientApplication) game.getApplication())
                    .requestPublicGroup(group, id, nonce, root, generation);
        }
    }
}
