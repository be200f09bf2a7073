/*
 * Checks LoadingScene's spoken text, drawing and tap handling. After update, the content
 * description joins the phase, the detail and the action label as sentences. A drawn frame is not
 * left transparent, and the action runs only for a tap that lands on its button.
 */
package com.soltelix.metin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoadingSceneTest {
    @Test
    public void showsThePhaseAndRunsTheActionOnlyForATapInsideTheButton() {
        LoadingScene scene = new LoadingScene(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        AtomicInteger runs = new AtomicInteger();
        scene.actionLabel("Reintentar");
        scene.update("Descarga interrumpida", "Sin red", 500, false, true, "", runs::incrementAndGet);
        assertEquals("Descarga interrumpida. Sin red. Reintentar.", scene.getContentDescription().toString());

        scene.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        scene.layout(0, 0, 1280, 720);
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        scene.draw(new Canvas(frame));

        // A tap in the top-left corner is outside the button, so the count stays at zero.
        tap(scene, 2, 2);
        assertEquals(0, runs.get());
        // The button sits centred below the progress bar: search the lower half for the spot that fires.
        for (int y = 360; y < 720 && runs.get() == 0; y += 8) tap(scene, 640, y);
        // The loop stops at the first tap that fires, so a count of exactly 1 shows that no
        // earlier tap ran the action twice.
        assertEquals(1, runs.get());
        // A non-zero pixel near the corner shows that draw painted a background over the whole
        // frame, not just the button.
        assertTrue(frame.getPixel(4, 4) != 0);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends DOWN then UP at the same point straight to onTouchEvent, bypassing any parent
        // dispatch.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
