/*
 * Reposts itself on the handler every 300 ms while LocalResources.importing() stays true, then
 * enables the activity's choose button and sets its prompt text. Polling stops without touching
 * views once the activity is finishing or destroyed.
 */
package com.soltelix.metin2;

import android.os.Handler;

/** Reenables the picker only after process-wide import exclusion is released. */
class ImportPoller implements Runnable {
    final Handler handler;
    final LocalResourcesActivity activity;

    ImportPoller(final LocalResourcesActivity activity, final Handler handler) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (LocalResources.importing()) {
            handler.postDelayed(this, 300);
        } else {
            activity.choose.setEnabled(true);
            activity.status
                .setText("Selecciona el paquete para continuar la importación.");
        }
    }
}
