/*
 * Hosts one TextView page and turns it by horizontal drag, edge tap or requestTurn, leaving page
 * logic to the four callbacks. dispatchDraw records each touch-down and detects taps,
 * onInterceptTouchEvent claims horizontal drags and snapshots both pages, and onTouchEvent tracks
 * the drag and hands the release to settle. settle animates fraction to 0 or 1 and calls turn only
 * when a successful animation ends. The fields direction, fraction, front, facing and animation
 * are shared by all of these, and clearTurn resets them together.
 */
package com.garrinor.localfixture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

/**
 * Page turn view. Dragging turns with the finger; a swipe past the threshold animates to the
 * next page, and taps near the edges turn pages while a tap in the middle toggles the tools.
 * The current and facing pages are captured as bitmaps: the facing page is the backing layer,
 * while the curved current-page mask occludes it.
 */
final class PracticePageTurnView extends FrameLayout {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final Rect bounds = new Rect();
    private final IntPredicate canTurn;
    private final IntFunction<TextView> pagePreview;
    private final IntConsumer turn;
    private final Runnable toggleTools;
    private final int slop;
    /**
     * 48dp minimum drag for a release to turn; at density 2 that is 96 px.
     */
    private final float swipeDistance;
    private TextView page;
    private Bitmap front, facing;
    private ValueAnimator animation;
    /**
     * direction is 1 for forward (finger moving left or right-edge tap) and -1 for back; paper
     * fills snapshots and tints the curl gradient.
     */
    private int direction, paper;
    private boolean dragging, tapCandidate;
    /**
     * fraction is the share of the width the turning page has left, from 0 to 1.
     */
    private float startX, startY, fraction;
    private long startTime;

    PracticePageTurnView(Context context, IntPredicate canTurn, IntFunction<TextView> pagePreview,
                         IntConsumer turn, Runnable toggleTools) {
        super(context);
        this.canTurn = canTurn;
        this.pagePreview = pagePreview;
        this.turn = turn;
        this.toggleTools = toggleTools;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        swipeDistance = 48f * getResources().getDisplayMetrics().density;
    }

    void show(TextView nextPage, int nextPaper) {
        // Any running turn is dropped first so bitmaps of the old page are never drawn over the
        // new one.
        clearTurn();
        paper = nextPaper;
        if (page != nextPage) { removeAllViews(); page = nextPage; if (page != null) addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); }
        invalidate();
    }

    void requestTurn(int requested) {
        // If capture fails (no preview, animations disabled, touch exploration, unsized view) the
        // turn is applied at once without animation.
        if (animation != null || dragging || !canTurn.test(requested)) return;
        direction = requested;
        if (capture()) settle(true); else turn.accept(direction);
    }

    private boolean accessibilityNavigation() {
        AccessibilityManager manager = getContext().getSystemService(AccessibilityManager.class);
        return manager != null && manager.isTouchExplorationEnabled();
    }

    private boolean selecting() { return page != null && page.hasSelection(); }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        boolean tap = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX(); startY = event.getY(); startTime = event.getEventTime();
            // Taps are not tracked during an animation, touch exploration or an active text
            // selection.
            tapCandidate = animation == null && !accessibilityNavigation() && !selecting();
        }
        // A second pointer, a cancel, or movement beyond slop on either axis disqualifies the tap.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(event.getX() - startX) > slop || Math.abs(event.getY() - startY) > slop)) tapCandidate = false;
        // Selection is checked again because the gesture itself may have selected text.
        tap = tapCandidate && event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getEventTime() - startTime < ViewConfiguration.getLongPressTimeout() && !selecting();
        // The child always receives the event, even when it turns out to be a tap.
        boolean consumed = super.dispatchTouchEvent(event);
        if (tap && getWidth() > 0) {
            // Uses the down position: at width 1000, startX 250 gives .25 and turns back, 800
            // turns forward, 500 toggles the tools.
            float fraction = startX / getWidth();
            if (fraction <= .3f) requestTurn(-1);
            else if (fraction >= .7f) requestTurn(1);
            else toggleTools.run();
            return true;
        }
        return consumed;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // While animating, every event is taken so the child gets no touches.
        if (animation != null) return true;
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || selecting() || accessibilityNavigation()) return false;
        float dx = event.getX() - startX, dy = event.getY() - startY;
        // Horizontal motion must exceed slop and 1.5 times the vertical motion: dx 40 with dy 30
        // fails, since 40 is not above 45.
        if (Math.abs(dx) <= slop || Math.abs(dx) <= Math.abs(dy) * 1.5f) return false;
        direction = dx < 0 ? 1 : -1;
        if (!canTurn.test(direction)) return false;
        dragging = true;
        tapCandidate = false;
        // If capture fails, facing stays null, the live child keeps drawing and a successful
        // release turns directly.
        capture();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (animation != null) return true;
        if (!dragging) return true;
        // Positive when the finger moves in the turn direction, e.g. leftward for direction 1.
        float progress = -direction * (event.getX() - startX);
        switch (event.getActionMasked()) {
            // Capped at .98 so a drag never completes the turn by itself; settle finishes it.
            case MotionEvent.ACTION_MOVE: fraction = Math.max(0, Math.min(.98f, progress / getWidth())); invalidate(); break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                boolean success = event.getActionMasked() == MotionEvent.ACTION_UP
                    && progress >= swipeDistance && progress >= Math.abs(event.getY() - startY) * 1.5f;
                if (facing != null) settle(success); else if (success) turn.accept(direction);
                break;
        }
        return true;
    }

    private boolean capture() {
        if (page == null || !ValueAnimator.areAnimatorsEnabled() || accessibilityNavigation()
                || getWidth() <= 0 || getHeight() <= 0) return false;
        TextView next = pagePreview.apply(direction);
        // The preview is not attached, so it is measured and laid out at this view's size before
        // drawing.
        if (next == null) return false;
        next.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        next.layout(0, 0, getWidth(), getHeight());
        front = snapshot(page);
        facing = snapshot(next);
        return true;
    }

    private Bitmap snapshot(TextView view) {
        // Limits the longest side to 1500 px: a 3000x2000 view gives scale .5 and a 1500x1000
        // bitmap, stretched back to bounds when drawn.
        float scale = Math.min(1f, 1500f / Math.max(getWidth(), getHeight()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(getWidth() * scale)),
            Math.max(1, Math.round(getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Paper is filled first so a page with a transparent background still yields an opaque
        // image.
        canvas.drawColor(paper);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    private void settle(boolean success) {
        // Copied so the end listener turns the direction this animation started with.
        int requested = direction;
        ValueAnimator next = ValueAnimator.ofFloat(fraction, success ? 1f : 0f);
        animation = next;
        next.setDuration(success ? 260 : 160);
        next.setInterpolator(new DecelerateInterpolator());
        next.addUpdateListener(update -> { fraction = (float) update.getAnimatedValue(); invalidate(); });
        next.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator unused) {
                // Cancelling also fires onAnimationEnd; comparing with animation keeps a cancelled
                // or superseded animator from turning the page.
                if (animation == next) { clearTurn(); if (success) turn.accept(requested); }
            }
        });
        next.start();
    }

    private void clearTurn() {
        ValueAnimator running = animation;
        // Cleared before cancel so the end listener fired by cancel sees a mismatch and does not
        // turn.
        animation = null;
        if (running != null && running.isRunning()) running.cancel();
        dragging = false;
        front = facing = null;
        fraction = 0;
        invalidate();
    }

    @Override protected void onDetachedFromWindow() { clearTurn(); super.onDetachedFromWindow(); }

    @Override protected void dispatchDraw(Canvas canvas) {
        // During a turn the child is not drawn; only the two snapshots are.
        if (facing == null || fraction <= 0) { super.dispatchDraw(canvas); return; }
        int w = getWidth(), h = getHeight();
        bounds.set(0, 0, w, h);
        canvas.drawBitmap(facing, null, bounds, paint);
        // The sine is 0 at both ends and peaks at fraction .5, so bend and curl vanish at start
        // and finish.
        float wave = (float) Math.sin(fraction * Math.PI);
        // At w 1000 and fraction .5, current is 500 and the boundary bows by up to 45 px.
        float current = (1f - fraction) * w, width = .045f * w * wave;
        // The curl is limited to 52% of current so the strip stays within the page as the front
        // page nearly disappears.
        float top = x(current + width), bottom = x(current - width), edge = x(0), curl = direction * Math.min(.14f * w * wave, .52f * current);
        shape.reset();
        // This region runs from the page edge to the curved boundary; clipping to it shows the
        // front snapshot only there.
        shape.moveTo(edge, 0);
        shape.lineTo(top, 0);
        shape.quadTo(x(current + .022f * w * wave), h * .5f, bottom, h);
        shape.lineTo(edge, h);
        shape.close();
        canvas.save();
        canvas.clipPath(shape);
        canvas.drawBitmap(front, null, bounds, paint);
        canvas.restore();
        // The second path is the curl strip between the boundary and a copy of it shifted by curl.
        shape.reset();
        shape.moveTo(top, 0);
        shape.quadTo(x(current + .022f * w * wave), h * .5f, bottom, h);
        shape.lineTo(bottom - curl, h);
        shape.quadTo(x(current) - curl * 1.25f, h * .5f, top - curl, 0);
        shape.close();
        if (Math.abs(curl) < .5f) return;
        float spine = x(current);
        // Shades from lighter paper at the strip's outer edge to darker paper at the boundary.
        paint.setShader(new LinearGradient(spine - curl, 0, spine, 0,
            new int[]{lighten(paper), paper, shade(paper)}, new float[]{0, .54f, 1}, Shader.TileMode.CLAMP));
        canvas.drawPath(shape, paint);
        paint.setShader(null);
        paint.setColor(Color.argb(36, 0, 0, 0));
        paint.setStrokeWidth(1.5f);
        canvas.drawLine(top, 0, bottom, h, paint);
        paint.setColor(Color.BLACK);
    }

    /**
     * Mirrors coordinates for backward turns: at width 1000, 300 stays 300 forward and becomes 700
     * backward.
     */
    private float x(float covered) { return direction > 0 ? covered : getWidth() - covered; }
    /**
     * Moves each channel one eighth toward white: 128 becomes 143.
     */
    private static int lighten(int c) { return Color.rgb((Color.red(c) * 7 + 255) / 8, (Color.green(c) * 7 + 255) / 8, (Color.blue(c) * 7 + 255) / 8); }
    /**
     * Scales each channel to four fifths: 128 becomes 102.
     */
    private static int shade(int c) { return Color.rgb(Color.red(c) * 4 / 5, Color.green(c) * 4 / 5, Color.blue(c) * 4 / 5); }
}
