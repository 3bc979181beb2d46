/*
 * Gives a view a base padding converted from dp to pixels, then adds the system-bar and cutout
 * insets on top of that base whenever insets are dispatched. The base values are captured once in
 * the listener, so each dispatch replaces the padding instead of adding to it.
 */
package com.garrinor.localfixture;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads a view by the given amounts in dp plus the system bars' and the display cutout's insets,
 * and again whenever those insets change.
 */
final class SafeInsets {
    private SafeInsets() {}

    static void apply(View view, int left, int top, int right, int bottom) {
        // Density converts dp to pixels, for example 16 dp at density 2.75 gives 44 px.
        float density = view.getResources().getDisplayMetrics().density;
        int l = Math.round(left * density), t = Math.round(top * density);
        int r = Math.round(right * density), b = Math.round(bottom * density);
        // Setting the base now pads the view even before any insets arrive.
        view.setPadding(l, t, r, b);
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int il, it, ir, ib;
            // From API 30, one typed query covers both the bars and the cutout.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                il = safe.left; it = safe.top; ir = safe.right; ib = safe.bottom;
            } else {
                il = insets.getSystemWindowInsetLeft(); it = insets.getSystemWindowInsetTop();
                ir = insets.getSystemWindowInsetRight(); ib = insets.getSystemWindowInsetBottom();
                // Older releases report the cutout apart from the bars, so each side takes the
                // larger of the two, not their sum.
                if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                    il = Math.max(il, insets.getDisplayCutout().getSafeInsetLeft());
                    it = Math.max(it, insets.getDisplayCutout().getSafeInsetTop());
                    ir = Math.max(ir, insets.getDisplayCutout().getSafeInsetRight());
                    ib = Math.max(ib, insets.getDisplayCutout().getSafeInsetBottom());
                }
            }
            target.setPadding(l + il, t + it, r + ir, b + ib);
            return insets;
        });
        // This asks for a dispatch now, so the listener runs even if the view is already attached.
        view.requestApplyInsets();
    }
}
