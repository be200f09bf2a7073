/*
 * Keeps the game session alive as a foreground service for up to two minutes after the app goes to
 * the background, then ends it. The static requestedDeadline, an elapsedRealtime timestamp shared
 * by callers and the service, is set by begin, adopted by onStartCommand and cleared by
 * finishForReturn, finish and onDestroy, and 0 means no pending request. The check runnable polls
 * on the main looper at most once per second. It expires the session through GameActivity when the
 * deadline passes and stops quietly when the request is withdrawn or GameActivity says the session
 * can't be kept.
 */
package com.soltelix.metin2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/** Conserva hasta 2 minutos la sesión de juego cuando la app pasa a segundo plano. */
public final class BackgroundSessionService extends Service {
    private static final String CHANNEL = "soltelix-session";
    /**
     * 120,000 ms is the two minutes promised in the notification text.
     */
    private static final long GRACE_MS = 120_000;
    private static final int NOTIFICATION = 714;
    /**
     * volatile so that a write from one thread is seen by the service and by callers on other
     * threads.
     */
    private static volatile long requestedDeadline;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (SystemClock.elapsedRealtime() >= deadline) {
                finish(true);
            } else if (requestedDeadline != deadline || !GameActivity.canKeepBackgroundSession()) {
                finish(false);
            } else {
                // The delay is capped by the time left, so with 350 ms remaining the next run
                // lands exactly on the deadline.
                handler.postDelayed(this, Math.min(1_000, deadline - SystemClock.elapsedRealtime()));
            }
        }
    };

    /**
     * The deadline this instance adopted; when requestedDeadline no longer equals it, the request
     * was withdrawn or replaced.
     */
    private long deadline;

    static void begin(Context context) {
        // An already pending request is kept, so backgrounding again does not extend the two
        // minutes; begin at elapsed time 10,000 sets 130,000.
        if (requestedDeadline != 0) return;
        requestedDeadline = SystemClock.elapsedRealtime() + GRACE_MS;
        try {
            Intent worker = new Intent(context, BackgroundSessionService.class);
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(worker);
            else context.startService(worker);
        } catch (RuntimeException exception) {
            // Resetting to 0 lets a later begin try again after the service failed to start.
            requestedDeadline = 0;
            Log.w("SoltelixSession", "Cannot retain background session", exception);
        }
    }

    static void finishForReturn(Context context) {
        long expiration = requestedDeadline;
        // If the deadline passed while the user was away, the session is expired here even if the
        // service never got to it.
        if (expiration != 0 && SystemClock.elapsedRealtime() >= expiration) {
            GameActivity.expireBackgroundSession();
        }
        requestedDeadline = 0;
        context.stopService(new Intent(context, BackgroundSessionService.class));
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Sesión de juego",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, GameActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("Soltelix · Sesión en espera")
                .setContentText("Conexión activa hasta 2 minutos. Toca para volver.")
                .setContentIntent(content).setOnlyAlertOnce(true).setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        long published = requestedDeadline;
        if (published == 0 || !GameActivity.canKeepBackgroundSession()) {
            // The deadline is cleared only if it is unchanged since the snapshot, so a begin that
            // ran in between is not wiped out.
            if (requestedDeadline == published) requestedDeadline = 0;
            stopSelf();
            return START_NOT_STICKY;
        }
        if (SystemClock.elapsedRealtime() >= published) {
            GameActivity.expireBackgroundSession();
            requestedDeadline = 0;
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start for the deadline already being tracked changes nothing.
        if (deadline == published) return START_NOT_STICKY;
        // A new deadline replaces any polling left over from the previous one.
        handler.removeCallbacksAndMessages(null);
        deadline = published;
        try {
            // API 34 and above require a foreground service type, and the short-service type
            // matches the bounded grace period.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION, notification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else startForeground(NOTIFICATION, notification());
        } catch (RuntimeException exception) {
            Log.w("SoltelixSession", "Foreground session rejected", exception);
            finish(false);
            return START_NOT_STICKY;
        }
        Log.i("SoltelixSession", "Retaining game session; limit_ms=" + GRACE_MS);
        handler.post(check);
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, since
        // the deadline would then be stale.
        return START_NOT_STICKY;
    }

    /**
     * True means the grace period ran out, so the game is told to expire; false stops quietly. The
     * shared deadline is cleared only if it is still this instance's deadline, so a newer request
     * survives.
     */
    private void finish(boolean expirarJuegoDesdeServicio) {
        if (expirarJuegoDesdeServicio) GameActivity.expireBackgroundSession();
        if (requestedDeadline == deadline) requestedDeadline = 0;
        handler.removeCallbacksAndMessages(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * System timeouts and removal of the task are treated like reaching the deadline.
     */
    @Override public void onTimeout(int startId) { finish(true); }
    @Override public void onTimeout(int startId, int foregroundServiceType) { finish(true); }
    @Override public void onTaskRemoved(Intent rootIntent) { finish(true); }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Same guarded clear as in finish, for destruction paths that bypass finish.
        if (requestedDeadline == deadline) requestedDeadline = 0;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
