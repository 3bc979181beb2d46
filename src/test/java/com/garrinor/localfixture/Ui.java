package com.garrinor.localfixture;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/** Small helpers the tests share: read the screen, find and tap a view, wait for the workers. */
final class Ui {
    private Ui() {}

    /** The text of every visible TextView (and hint of an empty field), one a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                CharSequence shown = text.getText().length() == 0 && text.getHint() != null ? text.getHint() : text.getText();
                if (shown.length() > 0) out.append(shown).append('\n');
            }
        }
        return out.toString();
    }

    /** Visible views, depth first. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first visible view whose text, hint or content description is exactly label. */
    static View find(Activity activity, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (label.contentEquals(text.getText()) || text.getText().length() == 0 && text.getHint() != null
                        && label.contentEquals(text.getHint())) return view;
            }
        }
        return null;
    }

    /** Taps the view labelled so (or its nearest clickable parent) and lets the app settle. */
    static void tap(Activity activity, String label) {
        click(activity, label);
        settle();
    }

    /** Taps as tap does, but leaves what the tap posts waiting in the main looper. */
    static void click(Activity activity, String label) {
        View view = find(activity, label);
        if (view == null) fail("No \"" + label + "\" on screen:\n" + screen(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Waits until the activity's single worker has run every task queued so far. */
    static void drainWorker(Activity activity) {
        try {
            Field worker = activity.getClass().getDeclaredField("worker");
            worker.setAccessible(true);
            ((ExecutorService) worker.get(activity)).submit(() -> {}).get(20, TimeUnit.SECONDS);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    static void type(Activity activity, String label, String value) {
        View view = find(activity, label);
        if (!(view instanceof EditText)) fail("No field \"" + label + "\" on screen:\n" + screen(activity));
        ((EditText) view).setText(value);
    }

    /** Runs the main looper until the condition holds, letting worker threads finish; fails after 15s. */
    static void waitFor(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out; screen:\n" + screen(activity));
            sleep(20);
        }
    }

    /** Waits until the screen shows text. */
    static void waitForText(Activity activity, String text) {
        waitFor(activity, () -> screen(activity).contains(text));
    }

    /** Lets posted work and short worker jobs run. */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}
