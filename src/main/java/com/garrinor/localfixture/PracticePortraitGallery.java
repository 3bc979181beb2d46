/*
 * Shows two portraits loaded from bundled JPEG assets as a large preview beside a thumbnail of the
 * other one and a small pager, and opens a full-screen dialog with a pinch, double-tap and drag
 * zoom view. Thumbnail taps, pager buttons, preview swipes and viewer paging all go through
 * select, which clamps the index, reports it to onPage and redraws the preview. The dialog's
 * ZoomImage reads the same index and portraits array as the outer view, so paging inside the
 * viewer also changes the inline preview. The fixed flag blocks all paging, and centered restacks
 * everything vertically.
 */
package com.garrinor.localfixture;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.IntConsumer;

/**
 * The index is always 0 or 1, and the thumbnail shows portraits[1 - index], which works only
 * because the array holds exactly two entries.
 */
final class PracticePortraitGallery extends LinearLayout {
    private static final int VIEWER_BACKGROUND = Color.rgb(29, 23, 19);
    private static final int VIEWER_CONTROL = Color.rgb(52, 40, 31);

    private final Activity activity;
    private final String locale;
    /**
     * An entry stays null when its asset fails to open; onDraw skips a null bitmap.
     */
    private final Bitmap[] portraits = new Bitmap[2];
    private final IntConsumer onPage;
    private final boolean centered;
    private final boolean fixed;
    private final ImageView preview;
    private final ImageView thumbnail;
    private final TextView page;
    private final Button previous;
    private final Button next;
    /**
     * System touch slop in pixels, used both as the swipe start threshold and as the tap movement
     * tolerance.
     */
    private final int slop;

    private int index;
    private float downX;
    private float downY;
    private boolean swiping;

    PracticePortraitGallery(Activity activity, String locale, int initialIndex,
                            IntConsumer onPage) {
        this(activity, locale, initialIndex, onPage, false, false);
    }

    PracticePortraitGallery(Activity activity, String locale, int initialIndex,
                            IntConsumer onPage, boolean centered, boolean fixed) {
        super(activity);
        this.centered = centered;
        this.fixed = fixed;
        this.activity = activity;
        this.locale = locale;
        this.onPage = onPage;
        // Clamps the start page into range, so 5 becomes 1 and -3 becomes 0; onPage is not called
        // for this initial value.
        index = Math.max(0, Math.min(portraits.length - 1, initialIndex));
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        for (int i = 0; i < portraits.length; i++) {
            // Loads ksitigarbha-portrait-1.jpg and ksitigarbha-portrait-2.jpg; an IOException is
            // swallowed and leaves that slot null.
            try (InputStream input = activity.getAssets().open(
                    "ksitigarbha-portrait-" + (i + 1) + ".jpg")) {
                portraits[i] = BitmapFactory.decodeStream(input);
            } catch (IOException ignored) { }
        }

        LinearLayout controlPane = new LinearLayout(activity);
        controlPane.setOrientation(VERTICAL);
        controlPane.setPadding(0, dp(12), dp(8), dp(8));
        TextView heading = new TextView(activity);
        heading.setText(t("The Ksitigarbha Vow", "地藏愿行", "地藏願行"));
        heading.setTextColor(PracticeColors.GREEN);
        heading.setTextSize(17);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        controlPane.addView(heading);
        View rule = new View(activity);
        rule.setBackgroundColor(PracticeColors.BORDER);
        LayoutParams ruleParams = new LayoutParams(dp(22), dp(2));
        ruleParams.topMargin = dp(9);
        controlPane.addView(rule, ruleParams);
        // This spacer and the one below both have weight 1, so the thumbnail sits centered between
        // the heading and the pager.
        controlPane.addView(new View(activity), new LayoutParams(1, 0, 1));

        thumbnail = new ImageView(activity);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbnail.setContentDescription(t(
                "Switch to the other portrait", "切换到另一张菩萨像", "切換到另一張菩薩像"));
        // 1 - index toggles between 0 and 1, so the thumbnail always selects the portrait it is
        // showing.
        thumbnail.setOnClickListener(v -> select(1 - index));
        controlPane.addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, dp(132)));
        controlPane.addView(new View(activity), new LayoutParams(1, 0, 1));
        LinearLayout controls = controls();
        // Empty text because the caret drawable added by icon is the only visible content.
        previous = control(controls, "",
                t("Previous portrait", "上一张", "上一張"), false, () -> select(index - 1));
        page = pageText(controls, false);
        next = control(controls, "",
                t("Next portrait", "下一张", "下一張"), false, () -> select(index + 1));
        // Replaces the card color that control sets, leaving the inline arrows without a
        // background.
        previous.setBackgroundColor(0x00000000);
        next.setBackgroundColor(0x00000000);
        icon(previous, R.drawable.practice_caret_left, 15);
        icon(next, R.drawable.practice_caret_right, 15);
        controlPane.addView(controls);
        // Weights 0.31 here and 0.69 for the preview split the row width.
        addView(controlPane, new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.31f));

        View divider = new View(activity);
        divider.setBackgroundColor(PracticeColors.BORDER);
        LayoutParams dividerParams = new LayoutParams(dp(1), LayoutParams.MATCH_PARENT);
        dividerParams.setMargins(dp(3), dp(12), dp(10), dp(12));
        addView(divider, dividerParams);

        FrameLayout previewFrame = new FrameLayout(activity);
        preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setOnClickListener(v -> openViewer());
        preview.setOnTouchListener(this::swipePreview);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewParams.rightMargin = dp(22);
        previewFrame.addView(preview, previewParams);
        ImageButton fullscreen = new ImageButton(activity);
        fullscreen.setImageResource(R.drawable.practice_arrows_out);
        fullscreen.setBackgroundColor(0x00000000);
        fullscreen.setContentDescription(t("Full screen", "全屏", "全螢幕"));
        fullscreen.setOnClickListener(v -> openViewer());
        previewFrame.addView(fullscreen, new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.BOTTOM | Gravity.RIGHT));
        // Centered layout stacks the preview above the pager and drops the side pane.
        if (centered) {
            setOrientation(VERTICAL);
            // Detaches the side pane and divider; controls is then pulled out of the side pane
            // because a view can have only one parent before being re-added here.
            removeAllViews();
            controlPane.removeView(controls);
            previewParams.rightMargin = 0;
            // The margin was changed on params already attached to preview, so they are set again
            // to apply the change.
            preview.setLayoutParams(previewParams);
            addView(previewFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            // With fixed, no pager is shown at all, since paging is disabled anyway.
            if (!fixed) {
                addView(controls, new LayoutParams(dp(150), dp(44)));
            }
        } else {
            addView(previewFrame, new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.69f));
        }
        // Fills both images, the description and the pager for the starting index.
        updatePreview();
    }

    // Height follows the width, capped at a fixed dp maximum.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 300px gives 321px when centered or 240px otherwise, before the
        // dp cap below is applied.
        int height = Math.round(width * (centered ? 1.07f : 0.80f));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                Math.min(dp(fixed ? 282 : 360), height), MeasureSpec.EXACTLY));
    }

    private void icon(Button button, int drawable, int size) {
        Drawable icon = activity.getDrawable(drawable);
        icon.setBounds(0, 0, dp(size), dp(size));
        // Puts the icon above the empty text, and the 13dp top padding pushes it down inside the
        // 44dp button.
        button.setCompoundDrawablesRelative(null, icon, null, null);
        button.setPadding(0, dp(13), 0, 0);
    }

    private int dp(float value) {
        // For example, 44 at density 2.75 gives 121 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String t(String en, String simplified, String traditional) {
        // Any other locale value, including null, falls through to English, because equals is
        // called on the literals.
        return "zh-TW".equals(locale) ? traditional : "zh-CN".equals(locale) ? simplified : en;
    }

    private String imageLabel() {
        return t("Ksitigarbha portrait " + (index + 1),
                "地藏菩萨像 " + (index + 1), "地藏菩薩像 " + (index + 1));
    }

    private LinearLayout controls() {
        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER);
        return controls;
    }

    /**
     * Viewer buttons get a fixed 50 by 48dp size with 2dp margins, while inline buttons share the
     * row width through weight 1 at 44dp high.
     */
    private Button control(LinearLayout parent, String text, String description,
                           boolean viewer, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(viewer ? 0xFFFFFFFF : PracticeColors.INK);
        button.setContentDescription(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(dp(48));
        button.setAllCaps(false);
        button.setBackgroundColor(viewer ? VIEWER_CONTROL : PracticeColors.CARD);
        button.setOnClickListener(v -> action.run());
        LayoutParams params = viewer
                ? new LayoutParams(dp(50), dp(48))
                : new LayoutParams(0, dp(44), 1);
        if (viewer) {
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
        }
        parent.addView(button, params);
        return button;
    }

    private TextView pageText(LinearLayout parent, boolean viewer) {
        TextView page = new TextView(activity);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(viewer ? 0xFFFFFFFF : PracticeColors.INK);
        // A polite live region lets accessibility services announce each page change.
        page.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        parent.addView(page, new LayoutParams(dp(viewer ? 55 : 31), dp(44)));
        return page;
    }

    /**
     * Used for both the inline and viewer pagers; at index 0 it shows "1 / 2" and dims the
     * disabled previous button to 35% alpha.
     */
    private void updatePage(TextView page, Button previous, Button next) {
        page.setText((index + 1) + " / " + portraits.length);
        previous.setEnabled(index > 0);
        next.setEnabled(index + 1 < portraits.length);
        previous.setAlpha(previous.isEnabled() ? 1f : 0.35f);
        next.setAlpha(next.isEnabled() ? 1f : 0.35f);
    }

    private void updatePreview() {
        preview.setImageBitmap(portraits[index]);
        thumbnail.setImageBitmap(portraits[1 - index]);
        preview.setContentDescription(t("Open " + imageLabel(),
                "全屏查看" + imageLabel(), "全螢幕查看" + imageLabel()));
        updatePage(page, previous, next);
    }

    private void select(int next) {
        // With fixed set, the page can never change after construction.
        if (fixed) return;
        next = Math.max(0, Math.min(portraits.length - 1, next));
        // Clamping first means select(2) on page 2 clamps to 1 and returns here, so onPage fires
        // only on a real change.
        if (next == index) return;
        index = next;
        onPage.accept(index);
        updatePreview();
    }

    // Horizontal swipes page the preview; a short tap without movement opens the viewer.
    private boolean swipePreview(View view, MotionEvent event) {
        // Returning true for every action consumes the whole gesture, so the preview's click
        // listener runs only through the performClick below.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // For example, with a slop of 24, dx 30 and dy 20 counts as a swipe because 30
                // exceeds 26; once set, swiping stays true until the next down.
                if (dx > slop && dx > dy * 1.3f) {
                    swiping = true;
                    // Stops scrolling ancestors from intercepting the rest of a horizontal swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                float distance = event.getX() - downX;
                if (swiping && Math.abs(distance) > dp(44)) {
                    // A leftward swipe, with negative distance, goes to the next portrait and a
                    // rightward one to the previous, but only past 44dp.
                    select(index + (distance < 0 ? 1 : -1));
                } else if (!swiping && Math.hypot(distance, event.getY() - downY) < slop) {
                    view.performClick();
                }
                // Always releases the intercept lock at the end so ancestors can scroll again.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    void openViewer() {
        // Each call builds a new dialog and a new ZoomImage.
        Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(VIEWER_BACKGROUND);
        SafeInsets.apply(page, 8, 4, 8, 4);
        LinearLayout top = controls();
        control(top, "×", t("Close", "关闭", "關閉"), true, dialog::dismiss);
        page.addView(top);
        LinearLayout nav = controls();
        ZoomImage image = new ZoomImage();
        page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // These buttons are added after the image exists because their actions capture it; they
        // still land in the top row after the close button.
        control(top, "−", t("Zoom out", "缩小", "縮小"), true,
                () -> image.zoom(image.scale / 1.4f));
        control(top, "+", t("Zoom in", "放大", "放大"), true,
                () -> image.zoom(image.scale * 1.4f));
        control(top, "1×", t("Reset zoom", "重置缩放", "重設縮放"), true,
                () -> image.zoom(1));
        Button prev = control(nav, "‹", t("Previous portrait", "上一张", "上一張"),
                true, () -> image.move(-1));
        TextView pageLabel = pageText(nav, true);
        Button next = control(nav, "›", t("Next portrait", "下一张", "下一張"),
                true, () -> image.move(1));
        // The pager is left out when fixed, although onChange still updates its detached buttons.
        if (!fixed) page.addView(nav);
        // Must be set before refresh, which runs onChange without a null check.
        image.onChange = () -> updatePage(pageLabel, prev, next);
        image.refresh();
        dialog.setContentView(page);
        dialog.setOnDismissListener(d -> preview.requestFocus());
        dialog.show();
        // The window size is set after show so the dialog fills the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * x and y are the pan offset in pixels from the centered position; startX and startY mark
     * where the gesture began, and lastX and lastY hold the previous move point.
     */
    private final class ZoomImage extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector pinch;
        private final GestureDetector taps;
        private float scale = 1f;
        private float x;
        private float y;
        private float startX;
        private float startY;
        private float lastX;
        private float lastY;
        /**
         * Set once a second pointer appears and cleared only on the next down, so pinch gestures
         * never pan or page.
         */
        private boolean multiTouch;
        private Runnable onChange;

        ZoomImage() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            pinch = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            zoom(scale * detector.getScaleFactor());
                            return true;
                        }
                    });
            // Quick scale is off so a double tap reaches onDoubleTap instead of starting a drag
            // zoom.
            pinch.setQuickScaleEnabled(false);
            taps = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) { return true; }
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // Toggles between fit and 2x; from any zoom above 1 it returns to fit.
                    zoom(scale > 1f ? 1f : 2f);
                    return true;
                }
            });
        }

        void refresh() {
            setContentDescription(imageLabel());
            // Each page change or opening resets to fit with no pan.
            zoom(1);
            onChange.run();
        }

        void move(int direction) {
            // When fixed, select does nothing, but refresh still resets the zoom.
            select(index + direction);
            refresh();
        }

        void zoom(float nextScale) {
            // Limits zoom to 1 to 4x; for example, 3.2 times 1.4 becomes 4, and 1 divided by 1.4
            // becomes 1, which also clears the pan.
            scale = Math.max(1f, Math.min(4f, nextScale));
            if (scale == 1f) {
                x = 0;
                y = 0;
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap source = portraits[index];
            if (source == null) return;
            // Fit-to-view scale times zoom; for example, a 1000 by 800 view with a 500 by 1000
            // bitmap at 2x gives min(2, 0.8) times 2, which is 1.6.
            float base = Math.min((float) getWidth() / source.getWidth(),
                    (float) getHeight() / source.getHeight()) * scale;
            float width = source.getWidth() * base;
            float height = source.getHeight() * base;
            // Keep the pan offset within the overflow of the scaled image.
            float maxX = Math.max(0, (width - getWidth()) / 2f);
            float maxY = Math.max(0, (height - getHeight()) / 2f);
            // Continuing the example, the 800 by 1600 image has maxX 0 and maxY 400, so x is
            // forced to 0 and y stays within plus or minus 400. Writing the clamp back stops drags
            // past an edge from building up.
            x = Math.max(-maxX, Math.min(maxX, x));
            y = Math.max(-maxY, Math.min(maxY, y));
            float left = (getWidth() - width) / 2f + x;
            float top = (getHeight() - height) / 2f + y;
            bounds.set(left, top, left + width, top + height);
            canvas.drawBitmap(source, null, bounds, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Both detectors see every event before the manual pan and swipe handling below.
            pinch.onTouchEvent(event);
            taps.onTouchEvent(event);
            if (event.getPointerCount() > 1) multiTouch = true;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    startX = lastX;
                    startY = lastY;
                    multiTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scale > 1f && !multiTouch) {
                        x += event.getX() - lastX;
                        y += event.getY() - lastY;
                        invalidate();
                    }
                    // The last point is updated even when not panning, so a drag that begins after
                    // a pinch does not jump.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Swipe pages only when not zoomed and the gesture is mostly horizontal.
                    float dx = event.getX() - startX;
                    float dy = event.getY() - startY;
                    if (!multiTouch && scale == 1f && Math.abs(dx) > dp(44)
                            && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                        move(dx < 0 ? 1 : -1);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
