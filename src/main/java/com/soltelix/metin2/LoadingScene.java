/*
 * A full-screen view that paints a loading screen: background art scaled to cover, a darkening
 * gradient, the logo, a progress bar, status lines, and either a hint or an action button. Callers
 * push state through update and the three small setters. Only update redraws and rebuilds the
 * accessibility text; the setters just store values for the next frame. A tap runs the stored
 * action only when it starts and ends inside the button bounds recorded by the last onDraw. While
 * indeterminate, each frame schedules the next one.
 */
package com.soltelix.metin2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

/** Loading screen drawn over the bundled art, with a progress bar and an optional action button. */
public final class LoadingScene extends View {
    /**
     * Shared by every drawing step; onDraw resets it once per frame, so each step sets the style,
     * color and shader it relies on, since earlier steps leave them changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The button rectangle keeps the bounds from the last frame that drew the button and serves as
     * the hit area for touches; until then it is empty, so no touch lands in it.
     */
    private final RectF bar = new RectF(), button = new RectF();
    private final Bitmap background, logo;
    private String phase = "Preparando el juego…", detail = "", hint = "", actionLabel = "Reintentar", transferInfo = "";
    private Runnable retry;
    private boolean actionTouch, indeterminate = true, error, actionAvailable;
    private int progress;
    /**
     * Reference time for the indeterminate animation phase.
     */
    private final long animationStart = SystemClock.uptimeMillis();

    public LoadingScene(Context context) {
        super(context);
        background = BitmapFactory.decodeResource(getResources(), R.drawable.soltelix_loading_fortress_v2);
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.soltelix_logo_cutout_v1);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The action is copied to a local so the null check and the call use the same reference.
        setOnClickListener(v -> { if (error || actionAvailable) { Runnable action = retry; if (action != null) action.run(); } });
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // True only while the button is shown, an action is set and the point lies in the last
        // drawn button bounds.
        boolean inAction = (error || actionAvailable) && retry != null && button.contains(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            // Returning true on down keeps the rest of the gesture coming here; the press is armed
            // only if it began on the button.
            case MotionEvent.ACTION_DOWN: actionTouch = inAction; return true;
            // Leaving the button disarms the press, and coming back inside does not re-arm it.
            case MotionEvent.ACTION_MOVE: if (!inAction) actionTouch = false; return true;
            // performClick goes through the listener set in the constructor, which checks the
            // state again before running the action.
            case MotionEvent.ACTION_UP: boolean fire = actionTouch && inAction; actionTouch = false; if (fire) performClick(); return true;
            case MotionEvent.ACTION_CANCEL: actionTouch = false; return true;
            default: return super.onTouchEvent(e);
        }
    }

    /** Extra transfer line shown under the progress bar. */
    public void transferInfo(String value) { transferInfo = value; }

    /** Shows the action button even when there is no error. */
    public void actionAvailable(boolean value) { actionAvailable = value; }

    public void actionLabel(String value) { actionLabel = value; }

    /**
     * permille is clamped to 0..1000, so 1250 draws as full and -5 as empty; a null action leaves
     * the button drawn but inert.
     */
    public void update(String phase, String detail, int permille, boolean indeterminate, boolean error, String hint, Runnable action) {
        this.phase = phase; this.detail = detail; progress = Math.max(0, Math.min(1000, permille)); this.indeterminate = indeterminate; this.error = error;
        this.hint = hint; retry = action;
        // Reads the current transferInfo and actionLabel, so set those before calling update for
        // them to be announced.
        setContentDescription(phase + ". " + detail + (transferInfo.isEmpty() ? "" : ". " + transferInfo) + (error || actionAvailable ? ". " + actionLabel + "." : ""));
        invalidate();
    }

    /**
     * Draws s centered on x with y as the baseline, cut with an ellipsis at width; shader and
     * xfermode are cleared because earlier steps may have left them set.
     */
    private void text(Canvas c, String s, float x, float y, float size, int color, float width) {
        paint.setShader(null); paint.setXfermode(null);
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size); paint.setColor(color); paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(4f, 0f, 2f, 0xff000000);
        String fit = TextUtils.ellipsize(s, new TextPaint(paint), width, TextUtils.TruncateAt.END).toString();
        c.drawText(fit, x, y, paint); paint.clearShadowLayer();
    }

    /**
     * Filled rhombus whose four corners lie r away from the center.
     */
    private void diamond(Canvas c, float cx, float cy, float r, int color) {
        Path p = new Path();
        p.moveTo(cx, cy - r); p.lineTo(cx + r, cy); p.lineTo(cx, cy + r); p.lineTo(cx - r, cy); p.close();
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); c.drawPath(p, paint);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Sizes scale with height: a 480 px tall view gives dp 1, a 1080 px one gives 2.25.
        int w = getWidth(), h = getHeight(); float dp = h / 480f;
        c.drawColor(0xff0a1116);
        paint.reset(); paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (background != null) {
            // Cover scaling: a 1000x500 bitmap in a 2000x800 view picks max(2, 1.6) = 2, drawn
            // 2000x1000 and shifted up 100 px so it is cropped evenly.
            float scale = Math.max(w / (float) background.getWidth(), h / (float) background.getHeight());
            float bw = background.getWidth() * scale, bh = background.getHeight() * scale;
            RectF bg = new RectF((w - bw) / 2f, (h - bh) / 2f, (w + bw) / 2f, (h + bh) / 2f);
            c.drawBitmap(background, null, bg, paint);
        }
        // Tints the top, stays clear at mid height and turns almost opaque at the bottom where the
        // text sits.
        paint.setShader(new LinearGradient(0, 0, 0, h, new int[] { 0x66301a10, 0x00140f0c, 0xf5080b0e }, new float[] { 0f, .48f, 1f }, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint); paint.setShader(null);

        if (logo != null) {
            // Width is bounded first; height follows the source aspect.
            float lw = Math.min(w * .32f, h * .93f), lh = logo.getHeight() * lw / logo.getWidth();
            RectF logoRect = new RectF(w * .065f, h * .160f - lh / 2f, w * .065f + lw, h * .160f + lh / 2f);
            c.drawBitmap(logo, null, logoRect, paint); paint.setXfermode(null);
        }

        int gold = 0xffc7a05d;
        paint.setColor(0x667c6543); paint.setStrokeWidth(Math.max(1f, dp));
        // The rule is split so the center diamond sits in the gap.
        float y = h * .690f; c.drawLine(w * .070f, y, w * .485f, y, paint); c.drawLine(w * .515f, y, w * .930f, y, paint);
        diamond(c, w * .500f, y, 4f * dp, gold);

        text(c, phase, w / 2f, h * .755f, 22f * dp, 0xfff1e5ce, w * .84f);
        bar.set(w * .080f, h * .805f, w * .920f, h * .805f + 8f * dp);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xdc080e13); c.drawRect(bar, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, dp)); paint.setColor(0xcc977a4c); c.drawRect(bar, paint);
        paint.setStyle(Paint.Style.FILL);
        // Inset by 2 dp so the fill stays inside the outline.
        float left = bar.left + 2f * dp, right = bar.right - 2f * dp;
        if (!error) {
            // The clip stops the sliding segment from drawing past the bar ends as it enters and
            // leaves.
            c.save(); c.clipRect(left, bar.top + 2f * dp, right, bar.bottom - 2f * dp);
            float span = right - left;
            // With progress 500 and a span of 800 px, the fill ends 400 px right of left.
            float fillEnd = left + span * progress / 1000f;
            if (indeterminate) {
                // Sliding segment of 30% width that loops every 2.4 seconds.
                float segmentStart = ((SystemClock.uptimeMillis() - animationStart) % 2400L) / 2400f * 1.3f - 0.3f;
                // The start runs from -0.3 to 1.0 of the span; at 1200 ms it is 0.5 * 1.3 - 0.3 =
                // 0.35, so the segment covers 35% to 65%.
                left += span * segmentStart;
                fillEnd = left + span * .3f;
            }
            // Keeps the gradient ends apart when progress is 0 and fillEnd equals left.
            paint.setShader(new LinearGradient(left, 0, Math.max(left + 1f, fillEnd), 0, new int[] { 0xff754026, 0xffc68c46, 0xfff0d291 }, null, Shader.TileMode.CLAMP));
            c.drawRect(left, bar.top + 2f * dp, fillEnd, bar.bottom - 2f * dp, paint);
            paint.setShader(null); c.restore();
        }
        diamond(c, bar.left - 8f * dp, bar.centerY(), 3f * dp, gold); diamond(c, bar.right + 8f * dp, bar.centerY(), 3f * dp, gold);

        if (!transferInfo.isEmpty()) text(c, transferInfo, w / 2f, h * .850f, 15f * dp, 0xfff0d291, w * .88f);
        // The detail line moves down when the transfer line takes the space above it.
        text(c, detail, w / 2f, h * (transferInfo.isEmpty() ? .875f : .886f), 16f * dp, 0xffc9c5ba, w * .88f);
        if (error || actionAvailable) {
            paint.setTextSize(17f * dp);
            // Label width plus 40 dp padding, at least 176 dp but never over 80% of the view
            // width.
            float tw = Math.min(w * .80f, Math.max(176f * dp, paint.measureText(actionLabel) + 40f * dp));
            button.set(w / 2f - tw / 2f, h * .910f, w / 2f + tw / 2f, h * .910f + 32f * dp);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xe52b2019); c.drawRoundRect(button, 3f * dp, 3f * dp, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(gold); paint.setStrokeWidth(dp);
            c.drawRoundRect(button, 3f * dp, 3f * dp, paint);
            // A baseline 6 dp below center roughly centers the 17 dp label.
            text(c, actionLabel, w / 2f, button.centerY() + 6f * dp, 17f * dp, 0xfff0d291, button.width());
        } else {
            text(c, hint, w / 2f, h * .955f, 13f * dp, 0xff9eaaac, w * .90f);
        }
        // Redraws about every 42 ms only while the animation runs and the view is shown; an update
        // that sets indeterminate again restarts the loop through invalidate.
        if (indeterminate && !error && isShown()) postInvalidateDelayed(42L);
    }
}
