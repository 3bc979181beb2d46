/*
 * Host's part: the start command. Not app code. Runs one activity of the app under Robolectric
 * (the phone, at a phone's density), lets it settle, taps what -Dtaps names in turn (text or
 * content description), prints the text its screen shows and writes a PNG screenshot.
 *
 *   mvn -q test -Dtest=StartApp [-Dactivity=RealActivity] [-Dextras=uiLocale=en,key=value]
 *       [-Dtaps="Read in context|Next page"] [-Dscreenshot=target/screen.png] [-Dsettle=3000]
 */
package com.garrinor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "PracticeActivity");
        Class<?> type = Class.forName(name.contains(".") ? name : "com.garrinor.localfixture." + name);
        // The chapter recordings become playable, as on a phone.
        MediaPlayerStandIn.register(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int equals = pair.indexOf('=');
            if (equals > 0) intent.putExtra(pair.substring(0, equals), pair.substring(equals + 1));
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        for (String label : System.getProperty("taps", "").split("\\|")) {
            if (label.isEmpty()) continue;
            View target = find(root, label);
            if (target == null) throw new AssertionError("Nothing shown is labelled " + label);
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            settle();
        }
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + type.getSimpleName() + " ==");
        System.out.print(text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }

    private static void settle() throws InterruptedException {
        for (long waited = 0, settle = Long.getLong("settle", 3000); waited < settle; waited += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The first shown view whose text or content description is label. */
    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
