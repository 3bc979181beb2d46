/*
 * Draws a four-faced wooden prism that turns about a horizontal axis to show one of four labels,
 * animating from one face to another. onDraw turns the time elapsed since start into an angle and
 * keeps redrawing until 780 ms have passed. draw projects the square cross-section, skips faces
 * turned away, and paints each visible face through plane before mapping its label onto it. draw
 * and plane share one Paint, so each puts back the style and shader it changes.
 */
package com.garrinor.localfixture;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

final class WoodenWheel extends View {
    private final String[] labels;
    private final int from;
    private final int slot;
    /**
     * Uptime in milliseconds when the turn began; 0 draws the wheel already settled on slot.
     */
    private final long start;
    /**
     * Quarter turns to travel; 0 picks the distance automatically and also makes the wheel hop.
     */
    private final int turn;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    WoodenWheel(Context context, String[] labels, int from, int slot, long start) {
        this(context, labels, from, slot, start, 0);
    }

    WoodenWheel(Context context, String[] labels, int from, int slot, long start, int turn) {
        super(context);
        this.labels = labels;
        this.from = from;
        this.slot = slot;
        this.start = start;
        this.turn = turn;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        double spin;
        if (start == 0 || !ValueAnimator.areAnimatorsEnabled()) spin = 1;
        else spin = Math.max(0, Math.min(1, (SystemClock.uptimeMillis() - start) / 780.0));
        // With turn 0 the wheel makes a full revolution plus the remaining distance: from 1 to
        // slot 3 gives (3-1+4)%4+4 = 6 quarter turns, always between 4 and 7.
        int forward = turn == 0 ? (slot - from + 4) % 4 + 4 : turn;
        // Quadratic ease-out; at spin 1 it snaps to slot, which with turn 0 is the same
        // orientation, since 1+6 is 3 modulo 4.
        double eased = spin == 1 ? slot : from + forward * (1 - Math.pow(1 - spin, 2));
        // With animators disabled the wheel is drawn directly at its target slot.
        draw(canvas, paint, labels, eased * Math.PI / 2, getWidth(), getHeight(), turn == 0 ? Math.sin(Math.PI * spin) : 0);
        // Frames are requested until spin reaches 1; the lift passed above, sin(pi*spin), peaks
        // mid-turn and is 0 at both ends.
        if (spin < 1) postInvalidateOnAnimation();
    }

    static void draw(Canvas canvas, Paint paint, String[] labels, double a, float w, float h, double lift) {
        float size = Math.min(w * .46f, h * 1.02f), small = size * .29f;
        // A zero-sized view gives small 0, so nothing is drawn.
        if (small <= 0) return;
        canvas.save(); canvas.translate(w / 2, h * .55f);
        paint.setColor(0x225C432B);
        canvas.drawOval(-size * .82f, small * .7f, size * .82f, small * 1.3f, paint);
        // The shadow is drawn before this lift so it stays on the ground while the prism rises.
        canvas.translate(0, (float) (-h * .15f * lift));
        float[] plateX = new float[4], plateY = new float[4];
        for (int k = 0; k < 4; k++) {
            // Corners of a square of half-side small, at radius small*sqrt(2), rotated by a and
            // tilted by pi/10; plateX becomes the screen y and plateY the depth.
            double q = a - Math.PI / 10 - k * Math.PI / 2 + Math.PI / 4;
            plateX[k] = (float) (-Math.sin(q) * small * Math.sqrt(2));
            plateY[k] = (float) (Math.cos(q) * small * Math.sqrt(2));
        }
        for (int k = 0; k < 4; k++) {
            int j = (k + 1) % 4;
            // A face is drawn only when its next corner lies lower on screen; otherwise it faces
            // away.
            if (plateX[j] <= plateX[k]) continue;
            float[] base = new float[8], left = new float[8], right = new float[8];
            for (int edge = 0; edge < 4; edge++) {
                int p = edge < 2 ? k : j;
                int side = edge == 0 || edge == 3 ? -1 : 1;
                // Simple perspective: faces nearer the viewer are scaled up.
                float depth = 1f / (1f - plateY[p] / (size * 6f));
                base[edge * 2] = side * size * .62f * depth;
                base[edge * 2 + 1] = plateX[p] * depth;
                // The end pieces flare out to plus or minus size, with their outer height squeezed
                // to 0.26 of the face's.
                left[edge * 2] = side < 0 ? -size : -size * .62f * depth;
                right[edge * 2] = side > 0 ? size : size * .62f * depth;
                left[edge * 2 + 1] = side < 0 ? plateX[p] * .26f : base[edge * 2 + 1];
                right[edge * 2 + 1] = side > 0 ? plateX[p] * .26f : base[edge * 2 + 1];
            }
            plane(canvas, paint, left, 0xffcaa069, 0xffb17e43);
            plane(canvas, paint, right, 0xffe1bc85, 0xffb88649);
            plane(canvas, paint, base, 0xffffe3b3, 0xffd3a263);
            if (labels[k].isEmpty()) continue;
            float width = size * .62f;
            Matrix matrix = new Matrix();
            // The source corners follow base's edge order, so the label rectangle lands on the
            // face; if no mapping can be computed, the label is skipped.
            if (!matrix.setPolyToPoly(new float[]{-width, -small, width, -small, width, small, -width, small}, 0, base, 0, 4)) continue;
            canvas.save(); canvas.concat(matrix);
            paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(small * 1.22f);
            float measured = paint.measureText(labels[k]);
            // Long labels are scaled down so their width is at most 1.85 times width.
            if (measured > width * 1.85f) paint.setTextSize(paint.getTextSize() * width * 1.85f / measured);
            paint.setColor(0xff5b3920);
            // Offsetting by half of ascent plus descent centres the glyphs vertically on the face.
            canvas.drawText(labels[k], 0, -(paint.ascent() + paint.descent()) / 2, paint);
            canvas.restore();
        }
        canvas.restore();
    }

    private static void plane(Canvas canvas, Paint paint, float[] p, int from, int to) {
        Path path = new Path(); path.moveTo(p[0], p[1]);
        for (int k = 2; k < 8; k += 2) path.lineTo(p[k], p[k + 1]);
        path.close();
        // Opaque white keeps the gradient from being faded by an earlier colour's alpha, such as
        // the 0x22 shadow.
        paint.setColor(0xffffffff);
        paint.setShader(new LinearGradient(p[0], p[1], p[6], p[7], from, to, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setColor(0xffad804b);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.8f);
        canvas.drawPath(path, paint);
        // Fill is restored because the shadow oval and labels rely on the shared paint filling.
        paint.setStyle(Paint.Style.FILL);
    }
}
