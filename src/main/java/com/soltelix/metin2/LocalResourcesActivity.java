/*
 * Builds a one-screen importer for the local resource package and runs the slow work on background
 * threads. On creation, a summary thread reads the inventory, computes the space needed and
 * enables the picker. If another import already holds the process-wide flag, an ImportPoller
 * re-enables the picker later. A picked document starts an import thread that calls
 * LocalResources.importZip with the shared cancelled flag and a progress callback that updates
 * views on the UI thread. Success opens GameActivity and finishes; failure restores the picker and
 * shows the error.
 */
package com.soltelix.metin2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocalResourcesActivity extends Activity {
    /**
     * Matched in onActivityResult so that only results from this picker start an import.
     */
    private static final int REQUEST_RESOURCE_PACKAGE = 75;
    TextView status;
    Button choose;
    private ProgressBar progress;
    /**
     * Covers only this instance's import; LocalResources.importing() is the separate process-wide
     * flag, checked alongside it.
     */
    private volatile boolean importing;
    /**
     * Bumped when a summary is requested and again when an import starts; a summary result is
     * applied only if the value is unchanged.
     */
    private int statusRevision;
    /**
     * Shared with the import thread, which checks it between read chunks and throws
     * InterruptedIOException once it is set.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With local resources disabled in this build, the screen closes before any view is built.
        if (!BuildConfig.LOCAL_RESOURCES) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Comprobando el inventario de recursos…");
        // The import reports thousandths of the total.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        choose = new Button(this);
        choose.setText("Seleccionar resources.zip");
        // loadSummary enables the picker only when the inventory reads.
        choose.setEnabled(false);
        choose.setOnClickListener(this::openPicker);
        layout.addView(status);
        layout.addView(progress);
        layout.addView(choose);
        setContentView(layout);
        int revision = ++statusRevision;
        // The summary reads and hashes the inventory, so it runs off the UI thread.
        new Thread(() -> loadSummary(revision), "Soltelix local resource summary").start();
        // An earlier instance's import may still hold the process-wide flag.
        if (LocalResources.importing()) {
            // Bound to the main looper, so the poller changes views on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ImportPoller(this, handler));
        }
    }

    private void openPicker(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
            new String[]{"application/zip", "application/octet-stream", "application/x-zip-compressed"});
        startActivityForResult(intent, REQUEST_RESOURCE_PACKAGE);
    }

    private void loadSummary(int revision) {
        String text;
        boolean available;
        try {
            // Math.addExact throws on overflow, which the catch reports like any unreadable
            // inventory. For example, a total of 2,000,000,000 plus 536,870,912 gives
            // 2,536,870,912 bytes, shown as "2.54 GB".
            long necessary = Math.addExact(LocalResources.inventory(this).total,
                LocalResources.ESTIMATED_EXTRACTION_BYTES);
            text = String.format(Locale.ROOT,
                "Selecciona resources.zip para importar los recursos. Necesitas %.2f GB libres para la importación, además del espacio del ZIP. Las versiones anteriores se conservan.",
                necessary / 1_000_000_000.0);
            available = true;
        } catch (Exception error) {
            text = "No se puede leer el inventario de recursos: " + error.getMessage();
            available = false;
        }
        String message = text;
        boolean enabled = available;
        // Only applies if no import started since this summary was requested.
        runOnUiThread(() -> {
            // Skipped once an import has begun, so a late summary cannot re-enable the picker or
            // overwrite the import status.
            if (!isFinishing() && !isDestroyed() && statusRevision == revision && !importing
                    && !LocalResources.importing()) {
                status.setText(message);
                choose.setEnabled(enabled);
            }
        });
    }

    private void launch() {
        // REORDER_TO_FRONT brings an existing GameActivity forward instead of stacking a new one.
        startActivity(new Intent(this, GameActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // A second result that arrives while this instance is importing is dropped.
        if (request != REQUEST_RESOURCE_PACKAGE || result != RESULT_OK
                || intent == null || intent.getData() == null || importing) {
            return;
        }
        Uri uri = intent.getData();
        // Invalidates any summary still running so that it cannot overwrite the import status.
        statusRevision++;
        importing = true;
        // Cleared so that a cancel from an earlier attempt in this instance does not abort the new
        // import.
        cancelled.set(false);
        choose.setEnabled(false);
        status.setText("Verificando e importando el paquete…");
        // Cleared only on failure; on success the activity finishes.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            try {
                LocalResources.importZip(this, uri, cancelled,
                    (done, total, files, totalFiles) -> runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // Thousandths of the total, with Math.max guarding a zero total. For
                        // example, 250,000,000 of 1,000,000,000 bytes gives 250.
                        progress.setProgress((int) (done * 1000 / Math.max(1, total)));
                        status.setText(String.format(Locale.ROOT,
                            "Importando %.2f / %.2f GB · %d / %d archivos",
                            done / 1_000_000_000.0, total / 1_000_000_000.0,
                            files, totalFiles));
                    }));
                runOnUiThread(() -> {
                    importing = false;
                    if (!isFinishing() && !isDestroyed()) {
                        launch();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    importing = false;
                    if (!isFinishing() && !isDestroyed()) {
                        getWindow().clearFlags(
                            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        status.setText("No se pudo completar la importación: "
                            + error.getMessage());
                        choose.setEnabled(true);
                    }
                });
            }
        }, "Soltelix local resource import").start();
    }

    @Override
    public void onBackPressed() {
        // "Continuar" only closes the dialog and the import goes on. "Cancelar" sets the flag and
        // finishes; the import thread stops at its next check.
        if (importing) {
            new AlertDialog.Builder(this)
                .setMessage("¿Cancelar la importación? Los recursos anteriores se conservarán.")
                .setPositiveButton("Continuar", null)
                .setNegativeButton("Cancelar", (dialog, which) -> {
                    cancelled.set(true);
                    finish();
                })
                .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The import may outlive this instance and keep the process-wide flag set until it notices
        // the flag, which is why a new instance starts an ImportPoller.
        cancelled.set(true);
        super.onDestroy();
    }
}
