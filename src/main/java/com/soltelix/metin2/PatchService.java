/*
 * Runs one patch pass on a background thread inside a foreground data-sync service, holding a CPU
 * lock and, when available, a Wi-Fi lock. PatchEngine reports phases through a callback that
 * replaces the static State and posts throttled notifications. The final outcome is published with
 * a forced notification before the service leaves the foreground and stops itself: ready, APK
 * confirmation needed, or error. Other components poll state(), which returns the latest immutable
 * State.
 */
package com.soltelix.metin2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.net.UnknownHostException;

// Keeps the patch transfer alive outside the Activity lifecycle and surfaces progress through
// a notification. Forced updates and one-second progress ticks are the only notification updates.
public final class PatchService extends Service {
    /**
     * Channel id shared by onCreate and the notification builder on API 26 and later.
     */
    static final String CHANNEL = "soltelix-download";
    static final int NOTIFICATION = 713;
    /**
     * Static and volatile, so readers see the latest value without locking, and it outlives any
     * single service instance in the process.
     */
    private static volatile State state = new State("Preparando descarga", "", 0, true, false, false);
    /**
     * A class-wide lock, so two service instances never run engine.patch at the same time.
     */
    private static final Object RUN_LOCK = new Object();

    /**
     * Kept so that onDestroy can cancel the running pass.
     */
    private PatchEngine engine;
    private Thread worker;
    /**
     * Holds the elapsedRealtime millisecond value of the last posted notification and limits
     * updates to one per second.
     */
    private long lastNotification;
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;

    static State state() { return state; }

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Descarga de recursos", NotificationManager.IMPORTANCE_LOW));
        }
    }

    private Notification notification(State value) {
        // SINGLE_TOP with CLEAR_TOP brings an existing PatchActivity forward instead of stacking a
        // new one.
        Intent intent = new Intent(this, PatchActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Soltelix · " + value.phase)
                .setContentText(value.detail)
                .setStyle(new Notification.BigTextStyle().bigText(value.detail))
                .setContentIntent(pending)
                .setOnlyAlertOnce(true)
                .setOngoing(!value.ready && !value.error && value.apk == null);
        // Only an in-progress state is ongoing and shows a bar. Progress is on the same 0–1000
        // scale that PatchProgress.Snapshot.percent produces.
        if (!value.ready && !value.error && value.apk == null) {
            builder.setProgress(1000, value.progress, value.indeterminate);
        }
        return builder.build();
    }

    private void publish(State value, boolean forceNotification) {
        // The state is always replaced, even when the notification is skipped, so polled progress
        // stays current. Example: calls at 0, 400 and 1100 ms notify only at 0 and 1100.
        state = value;
        long now = SystemClock.elapsedRealtime();
        if (forceNotification || now - lastNotification >= 1000) {
            lastNotification = now;
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(value));
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
        // The synchronized block keeps two concurrent starts from both creating workers. A start
        // that arrives while the worker is alive is ignored.
        if (worker != null && worker.isAlive()) return START_NOT_STICKY;
        // startForeground runs before any early return, so every start is answered with a
        // foreground notification. API 29 and later declare the data-sync type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, notification(state), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION, notification(state));
        // A finished pass (ready, APK pending or error) is only restarted on an explicit retry or
        // fresh request.
        boolean alreadyFinished = (state.ready || state.apk != null || state.error)
                && (intent == null || (!intent.getBooleanExtra("retry", false)
                && !intent.getBooleanExtra("fresh", false)));
        // With no intent, or without the retry or fresh extras, a finished result is kept. The
        // service then stops and leaves its final notification visible.
        if (alreadyFinished) {
            stopForeground(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // The state is reset before the worker exists, so pollers no longer see the previous
        // pass's outcome.
        state = new State("Buscando actualizaciones", "", 0, true, false, false);
        // Engine callbacks go through the throttled publish and always build in-progress states.
        // Ready, error or APK values therefore appear only in the final result.
        engine = new PatchEngine(getApplicationContext(), (phase, detail, progress, indeterminate) ->
                publish(new State(phase, detail, progress, indeterminate, false, false), false));
        worker = new Thread(() -> {
            State result;
            try {
                PowerManager.WakeLock localWake =
                        ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK, "Soltelix:patcher");
                // The lock is stored in the field before it is acquired, so the finally block can
                // release it.
                cpu = localWake;
                localWake.acquire();
                // Keep Wi-Fi awake during the transfer when it is available.
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (manager != null) {
                    try {
                        wifi = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Soltelix:patcher");
                        wifi.acquire();
                    } catch (RuntimeException e) {
                        Log.w("SoltelixPatcher", "WiFi lock unavailable", e);
                    }
                }
                // Only one patch run at a time, even across service instances.
                synchronized (RUN_LOCK) { engine.patch(); }
                result = new State("Juego preparado", "Toca para entrar al juego", 1000, false, true, false);
            } catch (ApkUpdate.Required required) {
                // A new APK is ready and needs the user's confirmation to install.
                result = new State("Actualización lista",
                        "Confirma la instalación para continuar. Se conservarán tus datos.", 1000, false, false, false, required.file);
            } catch (Exception e) {
                Log.e("SoltelixPatcher", "Descarga interrumpida", e);
                // An unknown host gets a fixed connection hint. Other errors show their message,
                // or a generic retry hint when there is none.
                String detail = e instanceof UnknownHostException
                        ? "No se encuentra el servidor. Revisa tu conexión y reintenta."
                        : (e.getMessage() == null ? "Puedes reintentar sin perder lo descargado." : e.getMessage());
                result = new State("No se pudo preparar el juego", detail, 0, false, false, true);
            } finally {
                // Both locks are released on every outcome, before the final publish.
                if (wifi != null && wifi.isHeld()) wifi.release();
                if (cpu != null && cpu.isHeld()) cpu.release();
            }
            publish(result, true);
            // stopForeground(false) keeps the final notification visible after the service stops.
            stopForeground(false);
            stopSelf();
        }, "Soltelix patch service");
        worker.start();
        return START_NOT_STICKY;
        }
    }

    @Override public void onDestroy() {
        PatchEngine active = engine;
        // Cancels the engine and interrupts the worker. The worker thread's own finally block
        // still releases the locks.
        if (active != null) active.cancel();
        Thread thread = worker;
        if (thread != null) thread.interrupt();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    static final class State {
        final String phase;
        final String detail;
        final int progress;
        final boolean indeterminate;
        final boolean ready;
        final boolean error;
        /**
         * Non-null only when an APK awaits user confirmation. In that case the notification can be
         * dismissed and has no progress bar.
         */
        final File apk;
        State(String phase, String detail, int progress, boolean indeterminate, boolean ready, boolean error) {
            this(phase, detail, progress, indeterminate, ready, error, null);
        }
        State(String phase, String detail, int progress, boolean indeterminate, boolean ready, boolean error, File apk) {
            this.phase = phase;
            this.detail = detail;
            this.progress = progress;
            this.indeterminate = indeterminate;
            this.ready = ready;
            this.error = error;
            this.apk = apk;
        }
    }
}
