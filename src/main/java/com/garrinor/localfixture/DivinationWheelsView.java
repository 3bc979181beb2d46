/*
 * Draws six numbered wheels in a three-by-two grid and animates them turning from their previous
 * faces to a result. The reveal method drives progress from 0 to 1 over 1060 ms. On each frame
 * onDraw turns that progress into an angle for each wheel and passes it to WoodenWheel.draw.
 */
package com.garrinor.localfixture;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class DivinationWheelsView extends View {
  private static final double QUARTER = Math.PI / 2.0;
  private final int[] previous;
  private final int[] result;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private ValueAnimator animator;
  private float progress;

  DivinationWheelsView(Context context, int[] previous, int[] result) {
    super(context);
    this.previous = previous;
    this.result = result;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  /**
   * done runs at once when there is no result or system animations are off; if the view is
   * detached mid-animation, the cancel stops updates and done never runs.
   */
  void reveal(Runnable done) {
    if (result == null || !ValueAnimator.areAnimatorsEnabled()) {
      done.run();
      return;
    }
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(1_060);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(animation -> {
      progress = (float) animation.getAnimatedValue();
      invalidate();
      if (progress == 1f) done.run();
    });
    animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (animator != null) animator.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * A face that is not on the wheel maps to slot 3, the blank slot.
   */
  private int faceIndex(int[] faces, int face) {
    for (int i = 0; i < 4; i += 1) if (faces[i] == face) return i;
    return 3;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final float cellWidth = getWidth() / 3f;
    final float cellHeight = getHeight() / 2f;
    for (int i = 0; i < 6; i += 1) {
      final int[] faces = DivinationContract.faces(i);
      final double direction = i % 2 == 0 ? 1 : -1;
      // Slot k starts at k quarter turns. On wheel 0, a blank previous face (slot 3) and result 2
      // (slot 1) leave pi to turn, so the target is start plus 3 pi; on wheel 1 it is start minus
      // 3 pi.
      final double start = faceIndex(faces, previous[i]) * QUARTER;
      // Turn in the wheel's direction to the result face, always adding one full extra turn.
      final double target = result == null ? start : start + direction
          * (((faceIndex(faces, result[i]) * QUARTER - start) * direction + 6.283185307179586)
              % 6.283185307179586 + 6.283185307179586);
      // Wheel i starts after i times 0.048 of progress and eases out over the next 0.73, so wheel
      // 5 settles at 0.97, before done runs.
      final double t = 1 - Math.pow(1 - Math.max(0, Math.min(1, (progress - i * 0.048) / 0.730)), 1.8);
      final double angle = result == null ? start : start + (target - start) * t;
      canvas.save();
      canvas.translate(i % 3 * cellWidth, i / 3 * cellHeight);
      final String[] labels = {
          String.valueOf(faces[0]), String.valueOf(faces[1]), String.valueOf(faces[2]), ""
      };
      // The last argument is sin(progress times pi), which is 0 at both ends and 1 at the
      // midpoint.
      WoodenWheel.draw(canvas, paint, labels, angle, cellWidth, cellHeight,
          result == null ? 0 : Math.sin(progress * Math.PI));
      canvas.restore();
    }
  }
}
