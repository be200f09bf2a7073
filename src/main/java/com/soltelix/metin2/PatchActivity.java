/*
 * Shows a loading scene while a background service downloads a patch, then either opens the game
 * or offers to install a downloaded APK. onCreate starts the service, and onResume and onPause
 * start and stop a 500 ms poll that runs render. render reads the service's shared state, updates
 * the scene, and may open the installer or launch the game. installerAttempted and
 * waitingPermission are kept in the saved state, so a recreated activity does not reopen the
 * installer by itself.
 */
package com.soltelix.metin2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;

public final class PatchActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms; onPause removes it, so polling runs only while the activity is
     * resumed.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { render(); handler.postDelayed(this, 500); }
    };
    private LoadingScene scene;
    /**
     * installerAttempted stops render from opening the installer again on each tick;
     * waitingPermission marks a trip to the unknown-sources settings screen.
     */
    private boolean fresh = true, resumed, installerAttempted, waitingPermission;
    private String installError = "";
    private File pendingApk;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // With the patcher off, no state is restored and no service starts; the game opens at
        // once.
        if (!BuildConfig.PATCHER_ENABLED) { launch(); return; }
        if (saved != null) {
            installerAttempted = saved.getBoolean("attempted");
            waitingPermission = saved.getBoolean("permission");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(scene = new LoadingScene(this));
        // The first request is the only one that carries fresh=true.
        startDownload(false);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("attempted", installerAttempted);
        out.putBoolean("permission", waitingPermission);
        super.onSaveInstanceState(out);
    }

    private void launch() {
        // Clears the service's notification before handing off, and finish keeps this screen off
        // the back stack.
        getSystemService(NotificationManager.class).cancel(PatchService.NOTIFICATION);
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    private void startDownload(boolean retry) {
        Intent intent = new Intent(this, PatchService.class)
                .putExtra("retry", retry).putExtra("fresh", fresh);
        fresh = false;
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
        else startService(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Back from the unknown-sources screen with the permission given: render may open the
        // installer once more.
        if (waitingPermission && canInstall()) { waitingPermission = false; installerAttempted = false; }
        // Removing first keeps a repeated resume from running two poll loops.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override protected void onPause() {
        resumed = false;
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private boolean canInstall() {
        // Below API 26 there is no per-app install permission, so this is always true there.
        return Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls();
    }

    private void install(boolean userAction) {
        if (!resumed || pendingApk == null) return;
        // Set before trying, so a failed automatic attempt is not repeated every tick; only a tap
        // on the action tries again.
        installerAttempted = true;
        installError = "";
        try {
            if (!canInstall()) {
                // Automatic calls from render never open the settings screen; only a user tap
                // does.
                if (userAction) {
                    waitingPermission = true;
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                }
                return;
            }
            startActivityForResult(ApkUpdate.intent(this, pendingApk), 44);
        } catch (Exception error) {
            waitingPermission = false;
            installError = "No se pudo abrir el instalador. Toca para reintentar.";
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any result for request 44, whether confirmed or cancelled, shows the confirm message and
        // leaves a retry to the user.
        if (request == 44) { installerAttempted = true; installError = "Confirma la instalación para completar la actualización."; }
    }

    private void render() {
        if (!resumed || isFinishing()) return;
        PatchService.State state = PatchService.state();
        pendingApk = state.apk;
        if (state.apk != null) {
            scene.actionAvailable(true);
            scene.actionLabel(canInstall() ? "Instalar actualización" : "Permitir instalación");
            scene.update(state.phase, installError.isEmpty() ? (canInstall() ? state.detail
                    : "Permite a Soltelix instalar la actualización. Tus datos se conservarán.") : installError,
                    1000, false, false, "Tus recursos y ajustes se conservarán", () -> install(true));
            // The screen-on flag is dropped while the update waits on the user to install it.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Opens the installer on its own at most once, and only when the window has focus.
            if (!installerAttempted && hasWindowFocus()) install(false);
            return;
        }
        scene.actionAvailable(false);
        scene.actionLabel("Reintentar");
        scene.update(state.phase, state.detail, state.progress, state.indeterminate, state.error,
                "La descarga continúa en segundo plano · Consulta la notificación", () -> startDownload(true));
        // On error or ready, polling stops keeping the screen on, and ready hands off to the game.
        if (state.error) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (state.ready) launch();
    }
}
