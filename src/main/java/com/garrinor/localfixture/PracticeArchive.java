/*
 * Builds the views of a practice-record archive on a host activity: banners, cards, buttons,
 * tappable rows, a filtered list of JSON records grouped by day, and a dialog that edits chosen
 * text fields of one record. Every widget gets its background from surface and its spacing from
 * add, so border, corner radius and bottom gap are styled in one place. list sorts the records
 * newest first and builds the type and date choices from them, then passes each visible record to
 * a row builder supplied by the caller. When a choice changes, the shared Filter is updated and
 * the caller's refresh runnable is run; the new choice is shown only when list runs again with
 * that Filter. Text comes from the activity's three-language t, while dates and numbers are
 * formatted in the Locale parsed from the language tag given at construction.
 */
package com.garrinor.localfixture;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/** Archive building blocks: cards, filtered record lists, rows and the record editor. */
final class PracticeArchive {
    /**
     * Opaque ARGB colours (alpha 0xff) that make up the palette used by every builder below.
     */
    static final int PAPER = 0xfffbf6ec;
    static final int BORDER = 0xffe9dfce;
    static final int INK = 0xff19382b;
    static final int SAGE = 0xff386347;
    static final int BRASS = 0xff88661d;

    private final PracticeActivity activity;
    /**
     * Used only to format dates, times and numbers; the language of the text itself is chosen by
     * activity.t.
     */
    private final Locale locale;

    PracticeArchive(PracticeActivity activity, String languageTag) {
        this.activity = activity;
        locale = Locale.forLanguageTag(languageTag);
    }

    private String t(String english, String simplified, String traditional) {
        return activity.t(english, simplified, traditional);
    }

    /**
     * Each call creates a new drawable with a one-dp BORDER stroke; radius is given in dp and
     * converted through activity.dp.
     */
    GradientDrawable surface(int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(activity.dp(1), BORDER);
        drawable.setCornerRadius(activity.dp(radius));
        return drawable;
    }

    /**
     * Adds the child at full width and content height, with a bottom margin in dp that spaces it
     * from the next view.
     */
    void add(LinearLayout parent, View view, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = activity.dp(bottomDp);
        parent.addView(view, params);
    }

    void title(LinearLayout parent, String text, int size) {
        TextView view = activity.text(text, size);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(INK);
        // setAccessibilityHeading exists only from API 28, so older devices skip it and the title
        // is announced as plain text.
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        parent.addView(view);
    }

    void paragraph(LinearLayout parent, String text) {
        parent.addView(activity.text(text, 15));
    }

    /**
     * text and scope must not be null because isEmpty is called on them; an empty string leaves
     * that line out.
     */
    void hero(LinearLayout parent, String heading, String text, String scope, String asset) {
        LinearLayout banner = new LinearLayout(activity);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setBackground(surface(PAPER, 18));
        // Clipping to the rounded background keeps the illustration's corners inside the 18 dp
        // radius.
        banner.setClipToOutline(true);
        LinearLayout copy = activity.vertical();
        copy.setPadding(activity.dp(14), activity.dp(10), activity.dp(4), activity.dp(10));
        title(copy, heading, 26);
        if (!text.isEmpty()) paragraph(copy, text);
        if (!scope.isEmpty()) copy.addView(activity.text(scope, 12));
        // Zero width with weight 1 lets the text column take whatever space the fixed 108 dp
        // illustration leaves.
        banner.addView(copy, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // try-with-resources closes the asset stream whether or not decoding succeeds.
        try (InputStream input = activity.getAssets().open(asset)) {
            ImageView illustration = new ImageView(activity);
            illustration.setImageBitmap(BitmapFactory.decodeStream(input));
            illustration.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The picture is decorative, so screen readers skip it and read only the heading and
            // text.
            illustration.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            banner.addView(illustration, new LinearLayout.LayoutParams(
                    activity.dp(108), activity.dp(103)));
        } catch (IOException ignored) {
            // Without the illustration the banner shows its text only.
        }
        add(parent, banner, 14);
    }

    /**
     * Returns the card's inner column so the caller can add content below the heading.
     */
    LinearLayout card(LinearLayout parent, String heading) {
        LinearLayout card = activity.vertical();
        card.setPadding(activity.dp(13), activity.dp(6), activity.dp(13), activity.dp(9));
        card.setBackground(surface(0xfffffaf1, 13));
        title(card, heading, 18);
        add(parent, card, 10);
        return card;
    }

    void action(LinearLayout parent, String label, boolean primary, Runnable click) {
        Button button = activity.button(label, primary, click);
        button.setGravity(Gravity.CENTER);
        // Removing the state list animator drops the default press elevation, so the flat custom
        // surface stays as drawn.
        button.setStateListAnimator(null);
        button.setBackground(surface(primary ? SAGE : PAPER, 12));
        add(parent, button, 7);
    }

    /**
     * A timestamp of zero or less counts as missing, for example 0 gives the localized "Date
     * unavailable" text.
     */
    String fullTime(long timestamp) {
        if (timestamp <= 0) {
            return t("Date unavailable", "日期未记录", "日期未記錄");
        }
        return DateFormat.getDateTimeInstance(
                DateFormat.LONG,
                DateFormat.SHORT,
                locale
        ).format(new Date(timestamp));
    }

    /**
     * Returns an empty string for a missing time so callers can simply leave it out.
     */
    String clock(long timestamp) {
        return timestamp > 0
                ? DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(
                new Date(timestamp))
                : "";
    }

    /**
     * Reads "elapsed" as seconds and accepts only finite numbers from 0 up to but not including
     * 86,400 (one day). A missing or null value gives ""; a string such as "30" or a negative
     * number gives the "to verify" text.
     */
    String duration(JSONObject record) {
        if (!record.has("elapsed") || record.isNull("elapsed")) return "";
        Object value = record.opt("elapsed");
        if (!(value instanceof Number elapsedNumber)
                || !Double.isFinite(elapsedNumber.doubleValue())
                || elapsedNumber.doubleValue() < 0
                || elapsedNumber.doubleValue() >= 86_400) {
            return t("Duration to verify", "时长待核实", "時長待核實");
        }
        // longValue drops the fraction. Example: 125.7 becomes 125, so 2 minutes and 5 seconds
        // show as "2 min 5 s"; 120 gives "2 min" and 59 gives "59 s".
        long seconds = elapsedNumber.longValue();
        NumberFormat wholeNumber = NumberFormat.getIntegerInstance(locale);
        String wholeSeconds = wholeNumber.format(seconds % 60);
        String wholeMinutes = wholeNumber.format(seconds / 60);
        if (seconds < 60) {
            return t(wholeSeconds + " s", wholeSeconds + " 秒", wholeSeconds + " 秒");
        }
        return t(wholeMinutes + " min", wholeMinutes + " 分", wholeMinutes + " 分")
                + (seconds % 60 == 0 ? "" : t(" " + wholeSeconds + " s", " " + wholeSeconds + " 秒", " " + wholeSeconds + " 秒"));
    }

    /**
     * timeKey names the field that holds epoch milliseconds. Entries that are not objects or have
     * an empty or missing "id" are dropped before sorting.
     */
    void list(LinearLayout parent, JSONArray source, String timeKey,
              Function<JSONObject, String> kindOf,
              Function<String, String> labelOf,
              Filter filter, Runnable refresh, String empty,
              BiConsumer<LinearLayout, JSONObject> rowBuilder) {
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.optJSONObject(i);
            if (object != null && !object.optString("id").isEmpty()) records.add(object);
        }
        // Sorts newest first; records without a time read as 0 and go last. List.sort is stable,
        // so equal times keep their source order.
        records.sort(Comparator.comparingLong(
                (JSONObject record) -> record.optLong(timeKey)).reversed());
        // Insertion order puts "All types" first, then each kind in the order it first appears
        // among the newest-first records; a repeated kind keeps its first position.
        Map<String, String> kinds = new LinkedHashMap<>();
        kinds.put("", t("All types", "全部类型", "全部類型"));
        for (JSONObject record : records) {
            String kind = kindOf.apply(record);
            if (!kind.isEmpty()) kinds.put(kind, labelOf.apply(kind));
        }
        // If the chosen kind no longer occurs in the data, the filter falls back to all types
        // instead of showing an empty list.
        if (!kinds.containsKey(filter.kind)) filter.kind = "";

        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        Map<String, String> days = new LinkedHashMap<>();
        days.put("", t("All dates", "全部日期", "全部日期"));
        // Days are collected only from records that pass the type filter, so the date menu lists
        // only days that have that type.
        for (JSONObject record : records) {
            if (!filter.kind.isEmpty() && !filter.kind.equals(kindOf.apply(record))) continue;
            long timestamp = record.optLong(timeKey);
            // The key is the local date in the device time zone in ISO yyyy-mm-dd form; every
            // record without a time shares the "unknown" group. Because records arrive newest
            // first, groups come out newest day first.
            String key = timestamp > 0
                    ? Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
                    .toLocalDate().toString()
                    : "unknown";
            if (!days.containsKey(key)) {
                days.put(key, timestamp > 0 ? DateFormat.getDateInstance(
                        DateFormat.LONG, locale).format(
                        new Date(timestamp)) : t("Date unavailable", "日期未记录", "日期未記錄"));
            }
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(record);
        }
        // A chosen day that the current type filter no longer yields is reset to all dates.
        if (!days.containsKey(filter.day)) filter.day = "";

        LinearLayout controls = new LinearLayout(activity);
        // Changing the type also clears the day, because the set of available days depends on the
        // type.
        filterButton(controls, t("Practice type", "类型", "類型"), filter.kind, kinds,
                value -> {
                    filter.kind = value;
                    filter.day = "";
                    refresh.run();
                });
        filterButton(controls, t("Date", "日期", "日期"), filter.day, days,
                value -> {
                    filter.day = value;
                    refresh.run();
                });
        add(parent, controls, 8);
        // The empty message appears only when no record passes the type filter; the day filter is
        // applied below.
        if (groups.isEmpty()) paragraph(parent, empty);
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            // The day filter is applied only while drawing, so the date menu still lists every day
            // for the chosen type.
            if (!filter.day.isEmpty() && !filter.day.equals(group.getKey())) continue;
            title(parent, days.get(group.getKey()), 16);
            for (JSONObject record : group.getValue()) rowBuilder.accept(parent, record);
        }
    }

    /**
     * current must be a key of choices, which list ensures by resetting stale filters. Keys and
     * labels come from one LinkedHashMap, so a dialog index points to the same entry in both.
     */
    private void filterButton(LinearLayout parent, String heading, String current,
                              Map<String, String> choices,
                              Consumer<String> chosen) {
        List<String> keys = new ArrayList<>(choices.keySet());
        Button button = activity.button(
                choices.get(current) + " ▾", false, () ->
                        new AlertDialog.Builder(activity)
                                .setTitle(heading)
                                .setSingleChoiceItems(choices.values().toArray(new String[0]),
                                        keys.indexOf(current), (dialog, index) -> {
                                            // The dialog is closed before the callback because the
                                            // callback runs refresh, which may rebuild the screen.
                                            dialog.dismiss();
                                            chosen.accept(keys.get(index));
                                        })
                                .setNegativeButton(t("Cancel", "取消", "取消"), null)
                                .show());
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER);
        button.setStateListAnimator(null);
        // An active filter is drawn in sage with white text; "All" keeps the paper background.
        button.setBackground(surface(current.isEmpty() ? PAPER : SAGE, 17));
        if (!current.isEmpty()) button.setTextColor(Color.WHITE);
        // Both filter buttons have weight 1, so they split the row evenly with a 5 dp gap after
        // each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(0, 0, activity.dp(5), 0);
        parent.addView(button, params);
    }

    /**
     * All strings must be non-null; an empty secondary, detail or tag is left out of the row and
     * out of its spoken description.
     */
    void row(LinearLayout parent, String primary, String secondary, String detail,
             String tag, int iconResId, Runnable open) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(70));
        row.setPadding(activity.dp(10), activity.dp(5), activity.dp(10), activity.dp(5));
        row.setBackground(surface(0xfffffaf1, 13));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconResId);
        icon.setColorFilter(BRASS);
        icon.setBackground(surface(0xfff7efda, 24));
        icon.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        row.addView(icon, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        LinearLayout copy = activity.vertical();
        copy.setPadding(activity.dp(10), 0, activity.dp(5), 0);
        TextView heading = activity.text(primary, 16);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        copy.addView(heading);
        if (!secondary.isEmpty()) copy.addView(activity.text(secondary, 13));
        if (!detail.isEmpty()) {
            TextView summary = activity.text(detail, 13);
            summary.setMaxLines(1);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(summary);
        }
        row.addView(copy, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!tag.isEmpty()) {
            TextView status = activity.text(tag, 14);
            status.setTextColor(BRASS);
            status.setPadding(
                    activity.dp(7),
                    activity.dp(4),
                    activity.dp(7),
                    activity.dp(4)
            );
            status.setBackground(surface(0xfff3e8cc, 7));
            row.addView(status);
        }
        ImageView caret = new ImageView(activity);
        caret.setImageResource(R.drawable.practice_caret_right);
        caret.setColorFilter(INK);
        row.addView(caret,
                new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)));
        // Screen readers read the row as one item, with the non-empty parts joined by " · ", for
        // example primary · secondary · tag.
        row.setContentDescription(java.util.stream.Stream.of(
                        primary, secondary, detail, tag)
                .filter(value -> !value.isEmpty())
                .collect(java.util.stream.Collectors.joining(" · ")));
        // Focusable, so the row can be reached and activated with a keyboard or switch access as
        // well as by touch.
        row.setFocusable(true);
        row.setOnClickListener(ignored -> open.run());
        add(parent, row, 7);
    }

    /**
     * One multi-line input per Field, in list order, filled from the record; a missing key starts
     * empty. save receives the trimmed text keyed by field key and returns whether the dialog may
     * close.
     */
    void edit(JSONObject record, List<Field> fields, Function<Map<String, String>, Boolean> save) {
        LinearLayout form = activity.vertical();
        form.setPadding(activity.dp(18), 0, activity.dp(18), 0);
        Map<String, EditText> inputs = new LinkedHashMap<>();
        for (Field field : fields) {
            EditText input = new EditText(activity);
            TextView label = activity.text(field.label(), 15);
            // A generated id lets setLabelFor link each label to its input for accessibility.
            input.setId(View.generateViewId());
            label.setLabelFor(input.getId());
            form.addView(label);
            input.setMinLines(2);
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // The length filter caps both typed and pre-filled text at field.limit characters.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.limit())});
            input.setText(record.optString(field.key()));
            form.addView(input);
            inputs.put(field.key(), input);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t("Edit record", "编辑记录", "編輯記錄"))
                .setView(scroll)
                .setNegativeButton(t("Cancel", "取消", "取消"), null)
                .setPositiveButton(t("Save changes", "保存修改", "儲存修改"), null)
                .create();
        // The positive button is available only after show, so its listener is replaced here; this
        // keeps the dialog open when save returns false, which the builder's default handler would
        // not.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    Map<String, String> values = new LinkedHashMap<>();
                    inputs.forEach((key, input) -> values.put(key, input.getText().toString().trim()));
                    if (save.apply(values)) dialog.dismiss();
                }));
        dialog.show();
    }

    /**
     * Mutable state owned by the caller and kept across refreshes; an empty string means no filter
     * on that axis.
     */
    static final class Filter {
        String kind = "";
        String day = "";
    }

    /**
     * key selects the record property and the key in the map passed to save; limit is the maximum
     * character count for that input.
     */
    record Field(String key, String label, int limit) {
    }
}
