/*
 * Builds the vow and dedication screens as a small page machine: `page` picks what `render` draws
 * into the host's content and footer layouts, `show` changes the page and runs the redraw
 * callback, and `back` maps each page to its parent. All stored data lives in the JSON object from
 * the `document` supplier, and it is never changed in place. Every write copies it, changes the
 * copy and hands the copy to the `save` predicate, and navigation moves on only when `save`
 * returns true. Draft values such as `text`, `reflection`, `vowName`, `reviewNote` and `query` are
 * kept in fields, so typed input survives each full redraw. `selectedId` decides between a
 * dedication tied to a vow and a standalone one that is kept in its own top-level array.
 * `archiveRecords` flattens both into uniform records for the host.
 */
package com.garrinor.localfixture;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Vow and dedication screens: make a vow, record practice, review it and dedicate the good. */
final class PracticeVowJourney {
    /**
     * Top-level document key for the vow array. Each vow holds id, date, title, text, "actions"
     * and "dedications" arrays, and, once finished, a closedAt or abandonedAt timestamp.
     */
    static final String VOWS = "vowIntentions";
    /**
     * Top-level document key for dedications made without a vow. They are saved directly here
     * rather than through `update`, which needs a selected vow.
     */
    static final String STANDALONE = "standaloneDedications";
    /**
     * Stamped into the "item" field of every record built by `appendArchiveRecord`.
     */
    static final String ARCHIVE_KIND = "vow-dedication";

    /**
     * Asset names handed to `activity.artwork`. The lotus is used both in the dedication footer
     * and on the completion card.
     */
    private static final String CENTERED_LOTUS = "movement-completion-lotus-art.jpg";
    private static final String MOON = "evening-moon-watercolor.jpg";
    private static final String VALLEY = "movement-stream-valley.webp";

    /**
     * Opaque ARGB colours shared by the view helpers below. `RIM` doubles as the divider and
     * outline colour.
     */
    private static final int PAPER = 0xFFFBF5EC;
    private static final int INK = 0xFF203E33;
    private static final int GREEN = 0xFF315B42;
    private static final int GOLD = 0xFF805C22;
    private static final int SAGE = 0xFFE6EACB;
    private static final int QUOTE = 0xFFF8EEDC;
    private static final int RIM = 0xFFE7DDCA;

    /**
     * Host activity, which supplies localisation, dp conversion, icons, buttons, artwork and
     * keyboard hiding.
     */
    private final PracticeActivity activity;
    /**
     * Returns the current stored document. It is read again on each use, so every screen reflects
     * the last successful save.
     */
    private final Supplier<JSONObject> document;
    /**
     * Persists a changed document copy and returns true on success. Every write path checks this
     * result before it navigates.
     */
    private final Predicate<JSONObject> save;
    /**
     * Provides the traditional dedication text. It is called only when the source picker is shown.
     */
    private final Supplier<DedicationText> traditional;
    private final Runnable redraw;
    /**
     * Replaced on each `render` call. All view-building helpers add into these two layouts, so
     * they are valid only during a render.
     */
    private LinearLayout content;
    private LinearLayout footer;
    /**
     * Run once when a standalone dedication flow is left. When it is null, leaving goes to
     * `ARCHIVE` instead.
     */
    private Runnable standaloneReturn;
    /**
     * Receives the id of a saved standalone dedication before the completion page is shown.
     */
    private Consumer<String> standaloneSaved;

    private Page page = Page.HOME;
    /**
     * Page that `back` returns to from `DETAIL`: `HOME` from the home list, or the page current at
     * the tap when a vow card is opened from `vowList`.
     */
    private Page detailParent = Page.HOME;
    private Filter filter = Filter.ALL;
    /**
     * Page that `back` returns to from `CREATE`: `HOME`, `DETAIL` when copying a vow, or `LIBRARY`
     * when a template was chosen.
     */
    private Page createParent = Page.HOME;
    /**
     * Id of the vow being viewed. Null puts `DEDICATE`, `COMPLETE` and `back` into standalone
     * mode.
     */
    private String selectedId;
    private Source source = Source.MODERN;
    /**
     * Standalone choice between the brief dedication (false) and the complete one (true). Vow
     * dedications leave this false.
     */
    private boolean full;
    /**
     * Id given to the next saved entry, regenerated by `resetFields`. Because `prepend` ignores an
     * entry whose id is already present, saving the same form twice adds it once.
     */
    private String entryId;
    /**
     * Draft text shared by the forms: the vow text in `CREATE`, the action in `PRACTICE` and the
     * user's own words in `DEDICATE`.
     */
    private String text = "";
    private String reflection = "";
    private String vowName = "";
    private String reviewNote = "";
    private String query = "";

    /**
     * Only stores its collaborators. Nothing is drawn until the host calls `render`.
     */
    PracticeVowJourney(PracticeActivity activity, Supplier<JSONObject> document,
                       Predicate<JSONObject> save, Supplier<DedicationText> traditional,
                       Runnable redraw) {
        this.activity = activity;
        this.document = document;
        this.save = save;
        this.traditional = traditional;
        this.redraw = redraw;
    }

    /**
     * Returns to the home page with no filter, search or selection, and drops any standalone
     * return callback. It does not run `redraw`, so the caller renders afterwards.
     */
    void home() {
        page = Page.HOME;
        filter = Filter.ALL;
        query = "";
        standaloneReturn = null;
        selectedId = null;
    }

    void standalone(Runnable onReturn) { standalone(onReturn, null); }

    /**
     * Clearing `selectedId` before `startDedication` makes the dedication and completion pages
     * save to `STANDALONE` and leave through `leaveStandalone`.
     */
    void standalone(Runnable onReturn, Consumer<String> onSaved) {
        selectedId = null;
        standaloneSaved = onSaved;
        standaloneReturn = onReturn;
        startDedication();
    }

    /**
     * Picks the English, Simplified Chinese or Traditional Chinese string through the activity.
     */
    private String t(String en, String zhHans, String zhHant) { return activity.t(en, zhHans, zhHant); }
    private String title() { return t("Vow & Dedication", "发愿回向", "發願回向"); }

    /**
     * Flattens the whole document in a fixed order: for each vow, its own record, then its
     * actions, then its dedications, and finally all standalone dedications. Each record carries
     * the vow's display name as its topic; standalone records get an empty topic. Null array
     * entries and entries without an id are skipped.
     */
    JSONArray archiveRecords() {
        JSONArray result = new JSONArray();
        JSONArray vows = PracticeActivity.array(document.get(), VOWS);
        for (int index = 0; index < vows.length(); index += 1) {
            JSONObject vow = vows.optJSONObject(index);
            if (vow == null) continue;
            String vowName = name(vow);
            // For the vow itself, the archived text comes from its "text" key.
            appendArchiveRecord(result, vow, t("Vow", "发愿", "發願"), "text", vowName);
            JSONArray actions = PracticeActivity.array(vow, "actions");
            for (int actionIndex = 0; actionIndex < actions.length(); actionIndex += 1) {
                // Practice records take their text from the "action" key rather than "text".
                appendArchiveRecord(result, actions.optJSONObject(actionIndex),
                        t("Practice", "践行", "踐行"), "action", vowName);
            }
            appendArchiveDedications(result, PracticeActivity.array(vow, "dedications"), vowName);
        }
        appendArchiveDedications(result, PracticeActivity.array(document.get(), STANDALONE), "");
        return result;
    }

    /**
     * Dedication text is stored under "text", both inside vows and in the standalone array.
     */
    private void appendArchiveDedications(JSONArray result, JSONArray dedications, String vowName) {
        String dedication = t("Dedication", "回向", "回向");
        for (int index = 0; index < dedications.length(); index += 1) {
            appendArchiveRecord(result, dedications.optJSONObject(index), dedication, "text", vowName);
        }
    }

    /**
     * Maps one stored entry to an archive record, for example id "abc" becomes "vow/abc". Missing
     * fields fall back to the org.json defaults, so an absent date gives "at" 0 and a vow, which
     * has no "reflection", gets an empty note.
     */
    private void appendArchiveRecord(JSONArray result, JSONObject source, String stage, String textKey,
                                      String topic) {
        if (source == null || source.optString("id").isEmpty()) return;
        JSONObject archived = new JSONObject();
        PracticeActivity.put(archived, "id", "vow/" + source.optString("id"));
        PracticeActivity.put(archived, "item", ARCHIVE_KIND);
        PracticeActivity.put(archived, "at", source.optLong("date"));
        PracticeActivity.put(archived, "vowStage", stage);
        PracticeActivity.put(archived, "topic", topic);
        PracticeActivity.put(archived, "vowText", source.optString(textKey));
        PracticeActivity.put(archived, "note", source.optString("reflection"));
        PracticeActivity.put(archived, "source", source.optString("source"));
        result.put(archived);
    }

    /**
     * Title the host shows for the current page. `HOME` returns an empty string, and `DEDICATE`
     * uses a different wording for standalone dedications than for vow dedications.
     */
    String stageTitle() {
        switch (page) {
            case HOME: return "";
            case CREATE: return t("Make a vow", "发一念愿", "發一念願");
            case DETAIL: return t("Vow details", "愿心详情", "願心詳情");
            case PRACTICE: return t("Record a practice", "记录践行", "記錄踐行");
            case REVIEW: return t("Review your practice", "回顾践行", "回顧踐行");
            case DEDICATE: return selectedId == null
                    ? t("Dedication", "回向", "回向")
                    : t("Dedication practice", "回向修持", "回向修持");
            case COMPLETE: return t("Dedication complete", "回向完成", "回向完成");
            case ARCHIVE: return t("My vows", "我的愿心", "我的願心");
            case LIBRARY: return t("Vow library", "愿语库", "願語庫");
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Every navigation goes through here, so a page change always triggers a redraw.
     */
    private void show(Page next) {
        page = next;
        redraw.run();
    }

    /**
     * Returns false only on `HOME`, leaving that back press to the caller; every other page
     * handles it and returns true.
     */
    boolean back() {
        switch (page) {
            case HOME: return false;
            case CREATE: show(createParent); return true;
            case DETAIL: show(detailParent); return true;
            case PRACTICE:
            case REVIEW: show(Page.DETAIL); return true;
            case DEDICATE:
                // The `return true` follows the if/else, so it applies to both the standalone exit
                // and the return to `REVIEW`.
                if (selectedId == null) leaveStandalone(); else show(Page.REVIEW); return true;
            case COMPLETE:
                // A standalone completion leaves the flow; a vow completion goes back to the vow's
                // details rather than to the dedication form.
                if (selectedId == null) leaveStandalone(); else show(Page.DETAIL); return true;
            case ARCHIVE:
            case LIBRARY: show(Page.HOME); return true;
            default: return false;
        }
    }

    /**
     * Looks the vow up again in the current document on every call. It gives null when nothing is
     * selected or the id is no longer present.
     */
    private JSONObject current() {
        return selectedId == null ? null
                : PracticeActivity.find(PracticeActivity.array(document.get(), VOWS), selectedId);
    }
    /**
     * A vow counts as archived once either timestamp key is present and non-null.
     */
    private static boolean archived(JSONObject vow) {
        return !vow.isNull("closedAt") || !vow.isNull("abandonedAt");
    }
    /**
     * Abandoned takes precedence over closed. For example, a vow with both closedAt and
     * abandonedAt reports `ABANDONED`, and an open vow with one dedication reports `DEDICATED`.
     */
    private static Filter state(JSONObject vow) {
        return !vow.isNull("abandonedAt") ? Filter.ABANDONED
                : !vow.isNull("closedAt") ? Filter.CLOSED
                : PracticeActivity.array(vow, "dedications").length() == 0 ? Filter.ACTIVE
                : Filter.DEDICATED;
    }
    /**
     * The display name is the title, falling back to the vow text for vows saved without a "title"
     * key.
     */
    private static String name(JSONObject vow) { return vow.optString("title", vow.optString("text")); }

    /**
     * Stores the target layouts first, because every helper adds into `content` or `footer`. A
     * `DETAIL` page whose vow has disappeared falls back to the archive. `PRACTICE` and `REVIEW`
     * draw nothing for a missing or archived vow. `DEDICATE` and `COMPLETE` treat a null vow as
     * the standalone flow.
     */
    void render(LinearLayout content, LinearLayout footer) {
        this.content = content;
        this.footer = footer;
        JSONObject vow = current();
        switch (page) {
            case HOME: homeView(); break;
            case CREATE: create(); break;
            case DETAIL:
                if (vow == null) archive(); else detail(vow); break;
            case PRACTICE:
                if (vow != null && !archived(vow)) practice(vow); break;
            case REVIEW:
                if (vow != null && !archived(vow)) review(vow); break;
            case DEDICATE: dedicate(vow); break;
            case COMPLETE: completed(vow); break;
            case ARCHIVE: archive(); break;
            case LIBRARY: library(); break;
        }
    }

    /**
     * The home page is made of a hero, the how-to panel, the create and library commands, and up
     * to two open vows ordered by most recent activity.
     */
    private void homeView() {
        hero(title(), t("Make a kind vow, live it, and dedicate the good to all beings.",
                "发一念善愿，带愿而行，回向众生。", "發一念善願，帶願而行，回向眾生。"),
                "vow-home-lotus.jpg", 152);
        add(content, homeIntroduction(), 10);
        String entryTitle = t("Make a vow", "发一个愿", "發一個願");
        Button create = command(entryTitle, true, () -> startCreate(null));
        // The label starts with two spaces: index 0 is replaced by the lotus image span, and the
        // second space separates the icon from the title.
        SpannableString entryLabel = new SpannableString("  " + entryTitle);
        Drawable lotus = activity.icon(R.drawable.practice_flower_lotus, 23, Color.WHITE);
        // `ImageSpan` draws the drawable at its bounds, so the bounds must be set to the 23dp icon
        // size before the span is used.
        lotus.setBounds(0, 0, dp(23), dp(23));
        entryLabel.setSpan(new ImageSpan(lotus, ImageSpan.ALIGN_CENTER), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        create.setText(entryLabel);
        create.setTextSize(21.0f);
        create.setMinHeight(dp(50));
        // Gives screen readers the plain title instead of the span placeholder character.
        create.setContentDescription(entryTitle);
        add(content, create, 1);
        Button library = command(t("Choose a vow from the library", "从愿语库选一句", "從願語庫選一句"), false,
                () -> show(Page.LIBRARY));
        library.setBackground(null);
        library.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        library.setCompoundDrawablePadding(dp(10));
        library.setCompoundDrawablesRelativeWithIntrinsicBounds(
                activity.icon(R.drawable.practice_book_open, 20, GREEN), null,
                activity.icon(R.drawable.practice_caret_right, 13, GREEN), null);
        add(content, library, 0);
        divider(content);
        LinearLayout myVowsHeader = new LinearLayout(activity);
        myVowsHeader.setGravity(Gravity.CENTER_VERTICAL);
        myVowsHeader.addView(label(t("My vows", "我的愿心", "我的願心"), 21, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Clears the filter and search so the archive opens showing every vow.
        Button viewAll = command(t("View all", "查看全部", "查看全部"), false, () -> {
            filter = Filter.ALL;
            query = "";
            show(Page.ARCHIVE);
        });
        viewAll.setBackground(null);
        viewAll.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, activity.icon(R.drawable.practice_caret_right, 13, GREEN), null);
        myVowsHeader.addView(viewAll);
        add(content, myVowsHeader, 2);
        // Collects the open vows with the latest action date of each. `last` stays 0 when a vow
        // has no dated actions.
        JSONArray vows = PracticeActivity.array(document.get(), VOWS);
        ArrayList<RecentVow> candidates = new ArrayList<>();
        for (int index = 0; index < vows.length(); index += 1) {
            JSONObject vow = vows.optJSONObject(index);
            if (vow == null || archived(vow)) continue;
            JSONArray actions = PracticeActivity.array(vow, "actions");
            long last = 0;
            for (int actionIndex = 0; actionIndex < actions.length(); actionIndex += 1) {
                JSONObject action = actions.optJSONObject(actionIndex);
                if (action != null) last = Math.max(last, action.optLong("date"));
            }
            candidates.add(new RecentVow(vow, last));
        }
        // Sorts newest activity first, using the last practice or, when there is none, the
        // creation date. For example, a vow made on day 5 and never practised sorts above a vow
        // last practised on day 3.
        candidates.sort(java.util.Comparator.comparingLong(RecentVow::activityDate).reversed());
        if (candidates.isEmpty()) {
            // The empty message differs between having no vows at all and having only finished
            // ones.
            homeEmpty(vows.length() == 0);
        } else {
            // Shows at most two rows, each preceded by a divider, with one more divider closing
            // the list.
            for (RecentVow recent : candidates.subList(0, Math.min(candidates.size(), 2))) {
                divider(content);
                add(content, recentVowRow(recent), 0);
            }
            divider(content);
        }
    }

    private View homeIntroduction() {
        LinearLayout box = panel(PAPER);
        TextView heading = label(t("How to practice", "练习流程", "練習流程"), 17, true);
        // `setAccessibilityHeading` exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        add(box, heading, 2);
        add(box, introductionStep(t("Make a vow", "发愿", "發願"),
                t("Write a vow to guide you.", "写下一个愿，定下方向。",
                        "寫下一個願，定下方向。")), 2);
        add(box, introductionStep(t("Live it", "践行", "踐行"),
                t("Act on your vow and record what you do.",
                        "带着愿心行动，记下做过的事。", "帶著願心行動，記下做過的事。")), 2);
        add(box, introductionStep(t("Dedicate", "回向", "回向"),
                t("Reflect on your practice and dedicate the good to all beings.",
                        "回顾践行，把善行回向众生。", "回顧踐行，把善行回向眾生。")), 4);
        divider(box);
        add(box, label(t("You can practice and dedicate the same vow many times, and complete or discontinue it when you’re ready.",
                "同一个愿可以多次践行和回向，也可以在合适的时候结束或中止。",
                "同一個願可以多次踐行和回向，也可以在合適的時候結束或中止。"),
                14, false), 0);
        return box;
    }

    /**
     * Puts a green bold step name beside its description; the description takes the remaining
     * width.
     */
    private View introductionStep(String heading, String body) {
        LinearLayout row = new LinearLayout(activity);
        TextView marker = label(heading, 14, true);
        marker.setTextColor(GREEN);
        LinearLayout.LayoutParams markerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        markerParams.setMarginEnd(dp(10));
        row.addView(marker, markerParams);
        row.addView(label(body, 14, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private void divider(LinearLayout parent) {
        View line = new View(activity);
        line.setBackgroundColor(RIM);
        parent.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    /**
     * Centred empty state. `noVows` selects between the first-vow invitation and the pointer to
     * "View all".
     */
    private void homeEmpty(boolean noVows) {
        LinearLayout empty = activity.vertical();
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setPadding(dp(8), dp(24), dp(8), dp(18));
        ImageView lotus = new ImageView(activity);
        lotus.setImageDrawable(activity.icon(R.drawable.practice_flower_lotus, 42, 0xFF819173));
        lotus.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        empty.addView(lotus, new LinearLayout.LayoutParams(dp(42), dp(42)));
        TextView primary = label(noVows ? t("No vows yet", "还没有愿心", "還沒有願心")
                : t("No vows in practice", "暂无正在践行的愿", "暫無正在踐行的願"), 17, true);
        primary.setGravity(Gravity.CENTER);
        add(empty, primary, 2);
        TextView secondary = label(noVows
                ? t("Write a vow and return to record how you live it.",
                "写下一个愿，日后可回来记录践行。", "寫下一個願，日後可回來記錄踐行。")
                : t("See all your earlier vows using View all.",
                "点击「查看全部」回顾以往的愿心。", "點擊「查看全部」回顧以往的願心。"), 14, false);
        secondary.setGravity(Gravity.CENTER);
        add(empty, secondary, 0);
        add(content, empty, 0);
    }

    /**
     * `lastPracticed` is 0 when the vow has no dated actions, and `activityDate` then falls back
     * to the vow's creation date.
     */
    private record RecentVow(JSONObject vow, long lastPracticed) {
        long activityDate() { return lastPracticed == 0 ? vow.optLong("date") : lastPracticed; }
    }

    /**
     * Builds a tappable row with the name, a "Vow made" or "Last practiced" line dated with the
     * locale's best month-day pattern, and a status chip. The chip always uses the `ACTIVE`
     * wording. The content description joins all three parts for screen readers.
     */
    private View recentVowRow(RecentVow recent) {
        JSONObject vow = recent.vow();
        Locale locale = Locale.forLanguageTag(activity.practiceLanguage());
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd");
        String activityDate = new SimpleDateFormat(pattern, locale).format(new Date(recent.activityDate()));
        String detail = (recent.lastPracticed() == 0
                ? t("Vow made", "发愿于", "發願於")
                : t("Last practiced", "最近践行", "最近踐行")) + " · " + activityDate;
        String status = status(Filter.ACTIVE, false);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(64));
        row.setPadding(dp(2), dp(8), dp(3), dp(8));
        LinearLayout text = activity.vertical();
        text.addView(label(name(vow), 16, true));
        text.addView(label(detail, 13, false));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView chip = label(status, 12, true);
        chip.setPadding(dp(8), dp(3), dp(8), dp(3));
        chip.setBackground(surface(SAGE, 12, false));
        row.addView(chip);
        ImageView arrow = new ImageView(activity);
        arrow.setImageDrawable(activity.icon(R.drawable.practice_caret_right, 13, GREEN));
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(15), dp(15));
        arrowParams.leftMargin = dp(8);
        row.addView(arrow, arrowParams);
        row.setFocusable(true);
        row.setContentDescription(name(vow) + " · " + status + " · " + detail);
        // Opening from home records `HOME` as the detail page's back target.
        row.setOnClickListener(value -> openDetail(vow.optString("id"), Page.HOME));
        return row;
    }

    /**
     * With a source vow, the form is pre-filled with its name and text, and back returns to that
     * vow's details. Without one, it starts empty and back returns home. `resetFields` runs before
     * the pre-fill because it clears `text`.
     */
    private void startCreate(JSONObject fromVow) {
        createParent = fromVow == null ? Page.HOME : Page.DETAIL;
        resetFields();
        vowName = fromVow == null ? "" : name(fromVow);
        if (fromVow != null) text = fromVow.optString("text");
        show(Page.CREATE);
    }

    /**
     * Vow creation form. Both fields write back into `vowName` and `text` as the user types, so a
     * redraw rebuilds them with the same content.
     */
    private void create() {
        Template[] templates = templates();
        EditText name = field(t("Give your vow a name *", "为这个愿起个名字 *", "為這個願起個名字 *"),
                "", vowName, 60, 1, value -> vowName = value);
        EditText vowText = field(t("Write your vow *", "写下你的愿 *", "寫下你的願 *"),
                example(), text, value -> text = value);
        add(content, command(t("Choose from the vow library", "从愿语库中选择", "從願語庫中選擇"),
                false, () -> new AlertDialog.Builder(activity)
                        .setTitle(t("Modern practice examples", "现代实践示例", "現代實踐示例"))
                        .setItems(new String[]{templates[0].title(), templates[1].title()}, (d, which) -> {
                            // Setting the field text fires their watchers, which also update
                            // `vowName` and `text`.
                            name.setText(templates[which].title());
                            vowText.setText(templates[which].text());
                        })
                        .setNegativeButton(t("Cancel", "取消", "取消"), null).show()), 7);
        quote(t("May my body and mind always be part of Kṣitigarbha Bodhisattva’s fundamental vows.",
                        "令身心，恒为地藏菩萨本愿一部分，安住在地藏菩萨本愿中。",
                        "令身心，恆為地藏菩薩本願一部分，安住在地藏菩薩本願中。"),
                t("Settle for a moment before making a vow", "发愿前，先安住片刻", "發願前，先安住片刻"));
        add(footer, command(t("Confirm vow", "确认发愿", "確認發願"), true, () -> {
            // Error focus goes to the name field unless the name is filled, in which case the
            // empty vow text is flagged. The first empty field is always the one marked.
            EditText invalid = name;
            // Ignores a tap if the page has changed since this footer button was built.
            if (page != Page.CREATE) return;
            if (vowName.trim().isEmpty() || text.trim().isEmpty()) {
                if (!vowName.trim().isEmpty()) invalid = vowText;
                invalid.setError(t("Enter a name and write your vow.", "请填写愿心名称和愿语。",
                        "請填寫願心名稱和願語。"));
                invalid.requestFocus();
                return;
            }
            // The new vow is added to the copy returned by `copy`, and only that copy is handed to
            // `save`. On failure a toast is shown and the form stays open.
            JSONObject next = PracticeActivity.copy(document.get());
            JSONObject entry = entry();
            PracticeActivity.put(entry, "title", vowName.trim());
            PracticeActivity.put(entry, "text", text.trim());
            PracticeActivity.put(entry, "actions", new JSONArray());
            PracticeActivity.put(entry, "dedications", new JSONArray());
            // Inserts the vow at index 0, so the stored array keeps the newest vows first.
            prepend(next, VOWS, entry);
            if (save.test(next)) {
                filter = Filter.ALL;
                // Opening the new vow with `HOME` as its parent means back skips over the now
                // finished create form.
                openDetail(entryId, Page.HOME);
            } else {
                saveFailed();
            }
        }), 8);
    }

    /**
     * Serves both as the vow text hint and as the first template's body.
     */
    private String example() {
        return t("May I bring more patience and understanding to my family and respond with kindness.",
                "愿我在与家人相处时，多一些理解与耐心，以包容和善意待彼此。",
                "願我在與家人相處時，多一些理解與耐心，以包容和善意待彼此。");
    }

    private record Template(String title, String text) {
    }

    private Template[] templates() {
        return new Template[]{
                new Template(t("Meet my family with kindness", "愿我以慈悲心面对家人", "願我以慈悲心面對家人"),
                        example()),
                new Template(t("Act with honesty at work", "愿我在工作中诚实负责", "願我在工作中誠實負責"),
                        t("May I work honestly and responsibly, using what I can do to benefit others.",
                                "愿我在工作中保持诚实、负责与善意，尽己所能利益他人。",
                                "願我在工作中保持誠實、負責與善意，盡己所能利益他人。"))
        };
    }

    /**
     * Each template tile resets the form, then pre-fills name and text. Back from the form returns
     * to the library.
     */
    private void library() {
        for (Template template : templates()) {
            tile(template.title(), template.text(), R.drawable.practice_book_open, null, null, () -> {
                resetFields();
                createParent = Page.LIBRARY;
                vowName = template.title();
                text = template.text();
                show(Page.CREATE);
            });
        }
    }

    private void openDetail(String id, Page parent) {
        selectedId = id;
        detailParent = parent;
        show(Page.DETAIL);
    }

    private void detail(JSONObject vow) {
        boolean archived = archived(vow);
        JSONArray actions = PracticeActivity.array(vow, "actions");
        JSONArray dedications = PracticeActivity.array(vow, "dedications");
        LinearLayout header = panel(PAPER);
        TextView titleView = label(name(vow), 23, true);
        titleView.setTypeface(Typeface.create("serif", Typeface.BOLD));
        add(header, titleView, 5);
        // The vow text is shown separately only when a title exists; otherwise the name already is
        // the text.
        if (vow.has("title")) add(header, label(vow.optString("text"), 15, false), 9);
        add(header, label(date(vow.optLong("date")) + "  ·  " + status(state(vow), false), 13, true), 3);
        add(content, header, 12);
        // Progress stage: 2 (dedicate) once any dedication exists, otherwise 1 (practice) for an
        // open vow, or -1 for an archived vow that was never dedicated, which highlights no step.
        progress(dedications.length() > 0 ? 2 : archived ? -1 : 1);
        if (!archived) {
            tile(t("Recall this vow", "忆念此愿", "憶念此願"),
                    t("Read the original vow", "重温愿语，摄心安住", "重溫願語，攝心安住"),
                    R.drawable.practice_flower_lotus, null, null, () -> new AlertDialog.Builder(activity)
                            .setTitle(name(vow)).setMessage(vow.optString("text"))
                            .setPositiveButton(t("Done", "完成", "完成"), null).show());
            tile(t("Record a practice", "记录一次践行", "記錄一次踐行"),
                    t("Record how you lived this vow", "记录在生活中的实际践行", "記錄在生活中的實際踐行"),
                    R.drawable.practice_notepad, null, null, this::startPractice);
            tile(t("Dedicate", "进入回向", "進入回向"),
                    t("Review and dedicate", "回顾践行，进行回向", "回顧踐行，進行回向"),
                    R.drawable.practice_praying_hands, null, null, () -> {
                // The review note starts empty on each visit. `resetFields` does not clear it, so
                // it survives into the dedication step.
                reviewNote = "";
                show(Page.REVIEW);
            });
        }
        // The count includes the "Vow made" line shown after the records, for example 2 actions
        // and 1 dedication give 4.
        int timeline = actions.length() + 1 + dedications.length();
        section(t("Practice timeline (" + timeline + ")", "修持历程 (" + timeline + ")",
                "修持歷程 (" + timeline + ")"));
        ArrayList<Entry> entries = new ArrayList<>();
        collectEntries(entries, actions, false);
        collectEntries(entries, dedications, true);
        // Merges actions and dedications into one list ordered newest first by their stored date.
        entries.sort(java.util.Comparator.comparingLong((Entry value) -> value.data().optLong("date")).reversed());
        for (Entry entry : entries) record(entry.data(), entry.dedication());
        // The vow-made line comes last, as the oldest point in the timeline.
        panelText(date(vow.optLong("date")) + "  ·  " + t("Vow made", "发愿", "發願") + "  " + name(vow));
        if (!archived) {
            // Ending is offered only after at least one dedication; `endVow` checks the same rule
            // again before saving.
            if (dedications.length() > 0) {
                add(content, command(t("End this vow", "结束此愿", "結束此願"), false, this::endVow), 8);
            }
            add(content, command(t("Stop this vow", "中止此愿", "中止此願"), false,
                    this::confirmStop), 8);
        } else {
            // A finished vow cannot be changed, but its name and text can seed a new vow.
            add(content, command(t("Copy to a new vow", "复制愿语，发新愿", "複製願語，發新願"), false,
                    () -> startCreate(vow)), 8);
        }
    }

    private void startPractice() {
        resetFields();
        show(Page.PRACTICE);
    }

    /**
     * Both fields are optional, so an empty record can be saved. `record` then shows a "Practice"
     * heading and a no-notes placeholder.
     */
    private void practice(JSONObject vow) {
        panelText(name(vow));
        field(t("What I did (optional)", "我做了什么（选填）", "我做了什麼（選填）"),
                t("Describe an action you took…",
                        "记录今天为此愿所做的具体行动…",
                        "記錄今天為此願所做的具體行動…"), text, 300, 3,
                value -> text = value);
        field(t("What I noticed (optional)", "这次实践让你有什么体会？（选填）",
                        "這次實踐讓你有什麼體會？（選填）"),
                t("What did you notice as you practiced?", "在实践中，我的感受、收获或发现…",
                        "在實踐中，我的感受、收穫或發現…"), reflection,
                300, 3, value -> reflection = value);
        add(footer, command(t("Save record", "保存记录", "儲存記錄"), true, () -> {
            if (page != Page.PRACTICE) return;
            JSONObject action = entry();
            PracticeActivity.put(action, "action", text.trim());
            PracticeActivity.put(action, "reflection", reflection.trim());
            // `update` shows the failure toast itself. On success the page returns to the vow
            // details.
            if (update(target -> prepend(target, "actions", action))) show(Page.DETAIL);
        }), 8);
    }

    /**
     * Review page: three fixed prompts, an optional collapsible list of earlier actions and a note
     * that becomes the dedication's reflection.
     */
    private void review(JSONObject vow) {
        panelText(name(vow));
        add(content, label(t("Take a moment to review what you did before dedicating.",
                "在回向前，先回顾这段时间的践行。", "在回向前，先回顧這段時間的踐行。"), 15, false), 10);
        String[] questions = {
                t("What did I do with this vow in mind?",
                        "我带着这个愿做了什么？", "我帶著這個願做了什麼？"),
                t("What words or actions reflected my vow?",
                        "哪些言行体现了最初的愿心？", "哪些言行體現了最初的願心？"),
                t("What could I improve?",
                        "哪些地方仍然值得改进？", "哪些地方仍然值得改進？")
        };
        int[] icons = {
                R.drawable.practice_shield_check, R.drawable.theme_heart,
                R.drawable.theme_plant
        };
        for (int index = 0; index < questions.length; index += 1) {
            LinearLayout reviewRow = new LinearLayout(activity);
            reviewRow.setGravity(Gravity.CENTER_VERTICAL);
            reviewRow.setMinimumHeight(dp(49));
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(activity.icon(icons[index], 20,
                    index == 2 ? GREEN : GOLD));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            reviewRow.addView(icon, new LinearLayout.LayoutParams(dp(27), dp(27)));
            reviewRow.addView(label(questions[index], 15, true));
            add(content, reviewRow, 3);
        }
        JSONArray actions = PracticeActivity.array(vow, "actions");
        if (actions.length() > 0) {
            LinearLayout history = activity.vertical();
            // The history starts hidden. The toggle checks `isShown`, which also needs its
            // ancestors to be visible.
            history.setVisibility(View.GONE);
            add(content, command(t("Review earlier records", "查看已有践行记录", "查看已有踐行記錄"), false,
                    () -> history.setVisibility(history.isShown() ? View.GONE : View.VISIBLE)), 6);
            add(content, history, 6);
            for (int actionIndex = 0; actionIndex < actions.length(); actionIndex += 1) {
                // Lists actions in stored order, which is newest first because `prepend` inserts
                // at the front.
                record(history, actions.optJSONObject(actionIndex), false);
            }
        }
        field(t("A reflection (optional)", "写一句回顾（选填）", "寫一句回顧（選填）"),
                t("What would you like to remember?", "写下你想记住的体会…", "寫下你想記住的體會…"),
                reviewNote, 300, 3, value -> reviewNote = value);
        // `startDedication` clears `text` and `reflection` but leaves `reviewNote`, which the
        // dedication then saves as its reflection.
        add(footer, command(t("Continue to dedication", "继续回向", "繼續回向"), true,
                this::startDedication), 8);
        add(footer, command(t("I haven’t practiced yet", "尚未践行，返回愿心", "尚未踐行，返回願心"),
                false, () -> show(Page.DETAIL)), 8);
    }

    /**
     * Each dedication starts as brief, with the recommended text and a fresh entry id.
     */
    private void startDedication() {
        resetFields();
        full = false;
        source = Source.MODERN;
        show(Page.DEDICATE);
    }

    /**
     * Clears the callback before running it, so it runs at most once. Without a callback the user
     * lands on the archive.
     */
    private void leaveStandalone() {
        Runnable onReturn = standaloneReturn;
        standaloneReturn = null;
        if (onReturn == null) show(Page.ARCHIVE); else onReturn.run();
    }

    /**
     * Standalone dedications first offer brief or complete. Brief shows no source picker and
     * always uses the recommended text. Complete and vow dedications show the picker, and the
     * traditional text is fetched only for them.
     */
    private void dedicate(JSONObject vow) {
        if (vow == null) {
            hero(stageTitle(), t("Offer the good of this practice for the benefit of all.",
                    "以此善行，回向更广的善缘。", "以此善行，回向更廣的善緣。"),
                    MOON, 180);
            section(t("Choose a dedication", "选择回向方式", "選擇回向方式"));
            tile(t("Brief dedication", "简要回向", "簡要回向"),
                    t("A short dedication to close the practice.",
                            "简要表达回向之愿，清净收摄。", "簡要表達回向之願，清淨收攝。"),
                    R.drawable.theme_flame, !full, null,
                    () -> { full = false; source = Source.MODERN; redraw.run(); });
            tile(t("Complete dedication", "完整回向", "完整回向"),
                    t("Recall the intention and dedicate the good to all beings.",
                            "如法完整回向，广利一切众生。", "如法完整回向，廣利一切眾生。"),
                    R.drawable.theme_plant, full, null,
                    () -> { full = true; redraw.run(); });
        }
        // Null exactly in standalone brief mode; otherwise it holds the supplier's result.
        DedicationText built = vow == null && !full ? null : traditional.get();
        if (vow == null && full) {
            field(t("Reflection (optional)", "回向前的体会（可选）", "回向前的體會（選填）"),
                    t("Recall the good you wish to dedicate…", "想一想此刻想回向的善行…",
                            "想一想此刻想回向的善行…"),
                    reflection, value -> reflection = value);
        }
        if (vow != null || full) {
            LinearLayout sourcePicker = new LinearLayout(activity);
            for (Source option : Source.values()) {
                // The traditional option is offered only when `built` is non-null.
                if (option == Source.TRADITIONAL && built == null) continue;
                String optionTitle;
                switch (option) {
                    case MODERN: optionTitle = t("Recommended", "推荐回向", "推薦回向"); break;
                    case TRADITIONAL: optionTitle = t("Traditional", "传统回向", "傳統回向"); break;
                    case OWN: optionTitle = t("My dedication", "我的回向", "我的回向"); break;
                    default: throw new IllegalArgumentException();
                }
                Button choice = command(optionTitle, false,
                        () -> { source = option; redraw.run(); });
                choice.setBackground(null);
                // The selected source is shown by the button's selected state and by a 2dp green
                // underline, against a 1dp rim line for the others.
                choice.setSelected(source == option);
                LinearLayout column = activity.vertical();
                column.addView(choice, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View underline = new View(activity);
                underline.setBackgroundColor(source == option ? GREEN : RIM);
                column.addView(underline, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(source == option ? 2 : 1)));
                sourcePicker.addView(column, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            add(content, sourcePicker, 7);
        }
        // The `OWN` source shows an editable field bound to `text`. Any other source shows a
        // preview of the chosen text instead.
        EditText editable = source == Source.OWN ? field(t("My dedication", "我的回向文", "我的回向文"),
                t("Write a dedication…", "写下我的回向…", "寫下我的回向…"), text,
                value -> text = value) : null;
        if (editable == null) {
            DedicationText selected = dedicationText(built);
            // Standalone dedications use the plain quote panel; vow dedications use the centred
            // lotus quote.
            if (vow == null) quote(selected.text(), selected.source());
            else centeredQuote(selected.text(), selected.source());
        }
        add(footer, command(t("Complete dedication", "完成回向", "完成回向"), true, () -> {
            if (page != Page.DEDICATE) return;
            // Recomputed at tap time, so `OWN` picks up the latest typed words.
            DedicationText selected = dedicationText(built);
            // Only the own-words case is checked for emptiness; `editable` exists only when the
            // source is `OWN`.
            if (selected.text().isEmpty() && editable != null) {
                editable.setError(t("Write a dedication before saving.", "请先写下回向文。", "請先寫下回向文。"));
                editable.requestFocus();
                return;
            }
            JSONObject dedication = entry();
            PracticeActivity.put(dedication, "style", full ? "full" : "brief");
            PracticeActivity.put(dedication, "text", selected.text());
            PracticeActivity.put(dedication, "source", selected.source());
            // The reflection is the review note for a vow, the typed reflection for a complete
            // standalone dedication, and empty for a brief one.
            PracticeActivity.put(dedication, "reflection", vow != null
                    ? reviewNote.trim()
                    : full ? reflection.trim() : "");
            // Standalone dedications are written straight into the top-level array, because
            // `update` needs a selected, open vow.
            if (selectedId == null) {
                JSONObject next = PracticeActivity.copy(document.get());
                prepend(next, STANDALONE, dedication);
                if (save.test(next)) {
                    // The host hears about the saved dedication's id before the completion page is
                    // shown.
                    if (standaloneSaved != null) standaloneSaved.accept(dedication.optString("id"));
                    show(Page.COMPLETE);
                } else {
                    saveFailed();
                }
                return;
            }
            // For a vow, `update` finds the vow again in a fresh copy and refuses if it has been
            // archived meanwhile.
            if (update(target -> prepend(target, "dedications", dedication))) show(Page.COMPLETE);
        }), 8);
        if (vow != null) {
            footer.addView(activity.artwork(CENTERED_LOTUS),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
        }
    }

    /**
     * Chooses the dedication text: the traditional text when it is selected and available, the
     * trimmed own words under the `OWN` source label, and otherwise a fixed recommended body. That
     * body depends on the mode: a vow dedication, a complete standalone one or a brief standalone
     * one. The traditional choice with a null `built` also falls through to the recommended body.
     */
    private DedicationText dedicationText(DedicationText built) {
        if (source == Source.TRADITIONAL && built != null) return built;
        if (source == Source.OWN) return new DedicationText(text.trim(), sourceTitle(Source.OWN));
        String dedicationBody = selectedId != null
                ? t("May the good from this practice be dedicated to all beings. May they be free from suffering, awaken compassion, and realize the path.",
                "愿以此次修持善根，\n回向一切众生。\n愿众生离苦得乐，\n同发菩提之心，\n共成无上道。",
                "願以此次修持善根，\n回向一切眾生。\n願眾生離苦得樂，\n同發菩提之心，\n共成無上道。")
                : full
                ? t("May the good of this practice be shared with all beings. May those in difficulty find support, may all beings find peace, and may I continue acting with care.",
                "愿将此次所行的一切善，回向法界一切众生。愿困苦者得助，愿众生离苦得乐，也愿我在日常中继续以善意行动。",
                "願將此次所行的一切善，回向法界一切眾生。願困苦者得助，願眾生離苦得樂，也願我在日常中繼續以善意行動。")
                : t("May the good from this practice be dedicated to all beings. May they be free from suffering and at peace.",
                "愿以此练习之善，回向一切众生，愿皆离苦得乐。",
                "願以此練習之善，回向一切眾生，願皆離苦得樂。");
        return new DedicationText(dedicationBody,
                t("Stillbrook practice text", "Stillbrook 练习文", "Stillbrook 練習文"));
    }

    /**
     * Completion card: a wash image at the top and the lotus at the bottom. The card's 108dp
     * bottom padding keeps the text clear of the 104dp lotus.
     */
    private void completed(JSONObject vow) {
        FrameLayout streamCard = new FrameLayout(activity);
        streamCard.setBackground(surface(PAPER, 16, false));
        streamCard.setClipToOutline(true);
        addArt(streamCard, "passage-completion-wash.jpg", 128, Gravity.TOP);
        addArt(streamCard, CENTERED_LOTUS, 104, Gravity.BOTTOM);
        LinearLayout card = activity.vertical();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(15), dp(19), dp(15), dp(108));
        TextView check = label("✓", 25, true);
        check.setGravity(Gravity.CENTER);
        check.setTextColor(Color.WHITE);
        check.setBackground(surface(GREEN, 24, false));
        check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(check, new LinearLayout.LayoutParams(dp(47), dp(47)));
        // The standalone title comes from `stageTitle`, which on `COMPLETE` is "Dedication
        // complete".
        TextView complete = label(vow == null ? stageTitle()
                : t("This dedication is complete", "本次回向已完成", "本次回向已完成"), 25, true);
        complete.setGravity(Gravity.CENTER);
        card.addView(complete);
        TextView good = label(t("May the good we do bring benefit. May all beings be free from suffering and find peace.",
                "愿此善心善行，广利有情，愿一切众生离苦得乐。",
                "願此善心善行，廣利有情，願一切眾生離苦得樂。"), 14, false);
        good.setGravity(Gravity.CENTER);
        card.addView(good);
        streamCard.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add(content, streamCard, 13);
        // Follow-up actions appear only while the vow is still open.
        boolean moreVows = vow != null && !archived(vow);
        if (moreVows) {
            quote(name(vow), t("What would you like to do with this vow?",
                    "接下来，如何继续这个愿？", "接下來，如何繼續這個願？"));
            add(content, command(t("Continue practicing this vow", "继续践行", "繼續踐行"), true,
                    () -> show(Page.DETAIL)), 8);
            add(content, command(t("End this vow", "结束此愿", "結束此願"), false,
                    this::endVow), 8);
            add(content, command(t("Stop this vow", "暂不继续（中止）", "暫不繼續（中止）"), false,
                    this::confirmStop), 8);
        }
        // The last button is primary only in the standalone case, where it is the sole way onward.
        add(content, command(vow == null ? t("Return", "返回", "返回") : t("View records", "查看记录", "查看記錄"),
                vow == null, () -> {
                    if (vow == null) leaveStandalone(); else show(Page.DETAIL);
                }), 8);
    }

    /**
     * Ends the vow only if it still exists and has at least one dedication, the same rule that
     * decides whether `detail` shows the button.
     */
    private void endVow() {
        JSONObject vow = current();
        if (vow == null || PracticeActivity.array(vow, "dedications").length() == 0) return;
        finishVow("closedAt", Filter.CLOSED);
    }

    /**
     * Confirms before stopping; stopping sets abandonedAt, which keeps all records and makes the
     * vow read-only.
     */
    private void confirmStop() {
        new AlertDialog.Builder(activity)
                .setTitle(t("Stop this vow?", "中止此愿？", "中止此願？"))
                .setMessage(t("Your vow, practice and dedication records will remain available.",
                        "中止后，原愿语、践行和回向记录仍可查看。", "中止後，原願語、踐行和回向記錄仍可查看。"))
                .setNegativeButton(t("Cancel", "取消", "取消"), null)
                .setPositiveButton(t("Confirm stop", "确认中止", "確認中止"), (d, w) -> finishVow(
                        "abandonedAt", Filter.ABANDONED))
                .show();
    }

    /**
     * Writes the current time under the given key through `update`, which refuses an already
     * archived vow. On success the archive opens filtered to the new state, so the finished vow is
     * in view.
     */
    private void finishVow(String key, Filter nextFilter) {
        if (update(vow -> PracticeActivity.put(vow, key, System.currentTimeMillis()))) {
            filter = nextFilter;
            query = "";
            show(Page.ARCHIVE);
        }
    }

    /**
     * Filter chips with a count per state. The counts array is indexed by `Filter` ordinal, and
     * the `ALL` chip shows no count.
     */
    private void filters() {
        HorizontalScrollView horizontal = new HorizontalScrollView(activity);
        horizontal.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(activity);
        int[] counts = new int[Filter.values().length];
        JSONArray allVows = PracticeActivity.array(document.get(), VOWS);
        for (int index = 0; index < allVows.length(); index += 1) {
            JSONObject vow = allVows.optJSONObject(index);
            // Null array entries are not counted.
            if (vow != null) counts[state(vow).ordinal()] += 1;
        }
        for (Filter value : Filter.values()) {
            String label = status(value, true)
                    + (value == Filter.ALL ? "" : " (" + counts[value.ordinal()] + ")");
            Button chip = command(label, value == filter, () -> { filter = value; redraw.run(); });
            chip.setSelected(value == filter);
            chip.setTextSize(13.0f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(5);
            chips.addView(chip, params);
        }
        horizontal.addView(chips);
        add(content, horizontal, 8);
        // Posted so it runs after layout, when chip positions are known. The chip's child index
        // equals its ordinal because chips are added in `values()` order. The scroll happens only
        // when the selected chip's right edge lies past the visible width.
        chips.post(() -> {
            View selected = chips.getChildAt(filter.ordinal());
            if (selected != null && selected.getRight() > horizontal.getWidth()) {
                horizontal.scrollTo(selected.getLeft(), 0);
            }
        });
    }
    /**
     * Latest of the creation, closing and abandoning times and the newest action and dedication.
     * Index 0 is taken as the newest because `prepend` always inserts at the front. Missing keys
     * read as 0 and so never win.
     */
    private static long lastUpdated(JSONObject vow) {
        long result = Math.max(vow.optLong("date"), Math.max(vow.optLong("closedAt"), vow.optLong("abandonedAt")));
        for (String key : new String[]{"actions", "dedications"}) {
            JSONObject first = PracticeActivity.array(vow, key).optJSONObject(0);
            if (first != null) result = Math.max(result, first.optLong("date"));
        }
        return result;
    }

    /**
     * Rebuilds only the list box, so the search field can refilter on each keystroke without a
     * full redraw that would recreate the field. Matching is a case-insensitive substring test
     * over name plus text, so an empty query matches everything. For example, " Kind " becomes
     * "kind" and matches "Meet my family with kindness".
     */
    private void vowList(LinearLayout box, String filterText) {
        box.removeAllViews();
        JSONArray all = PracticeActivity.array(document.get(), VOWS);
        ArrayList<JSONObject> visible = new ArrayList<>();
        String lowered = filterText.trim().toLowerCase(Locale.ROOT);
        for (int index = 0; index < all.length(); index += 1) {
            JSONObject vow = all.optJSONObject(index);
            if (vow == null || (filter != Filter.ALL && filter != state(vow))) continue;
            if ((name(vow) + " " + vow.optString("text")).toLowerCase(Locale.ROOT).contains(lowered)) {
                visible.add(vow);
            }
        }
        // Most recently changed vows first, by `lastUpdated`.
        visible.sort(java.util.Comparator.comparingLong(PracticeVowJourney::lastUpdated).reversed());
        for (JSONObject vow : visible) {
            LinearLayout vowCard = panel(PAPER);
            LinearLayout title = new LinearLayout(activity);
            title.setGravity(Gravity.CENTER_VERTICAL);
            TextView vowTitle = label(name(vow), 16, true);
            vowTitle.setMaxLines(2);
            title.addView(vowTitle,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView chevron = new ImageView(activity);
            chevron.setImageDrawable(activity.icon(R.drawable.practice_caret_right, 13, GREEN));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            title.addView(chevron, new LinearLayout.LayoutParams(dp(15), dp(15)));
            add(vowCard, title, 3);
            if (vow.has("title")) {
                TextView summary = label(vow.optString("text"), 13, false);
                summary.setSingleLine(true);
                summary.setEllipsize(TextUtils.TruncateAt.END);
                add(vowCard, summary, 4);
            }
            LinearLayout meta = new LinearLayout(activity);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            meta.addView(label(date(vow.optLong("date")), 12, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView state = label(status(state(vow), false), 12, true);
            state.setPadding(dp(7), dp(2), dp(7), dp(2));
            // Finished vows get the quote colour chip; open vows get the sage one.
            state.setBackground(surface(archived(vow) ? QUOTE : SAGE, 10, false));
            meta.addView(state);
            add(vowCard, meta, 0);
            vowCard.setContentDescription(name(vow));
            vowCard.setFocusable(true);
            // Records the page current at the tap as the detail page's parent, so back returns to
            // the archive.
            vowCard.setOnClickListener(view -> openDetail(vow.optString("id"), page));
            add(box, vowCard, 7);
        }
        if (visible.isEmpty()) {
            // Distinguishes an empty store from a filter or search that matched nothing.
            String message = all.length() == 0
                    ? t("Start with one kind vow and bring it into daily life.", "从一念善愿开始，让愿心进入生活。", "從一念善願開始，讓願心進入生活。")
                    : t("No matching vows.", "没有找到匹配的愿心。", "沒有找到相符的願心。");
            LinearLayout empty = panel(PAPER);
            empty.addView(label(message, 14, false));
            add(box, empty, 8);
        }
    }

    /**
     * Archive page: filter chips, search, the filtered vow list, any standalone dedications and a
     * command to start a standalone dedication.
     */
    private void archive() {
        hero(t("My vows", "我的愿心", "我的願心"),
                t("Your vows and records are saved on this device.", "愿心和实践记录仅保存在本机。", "願心和實踐記錄僅儲存在本機。"),
                VALLEY, 108);
        filters();
        LinearLayout list = activity.vertical();
        // The search field updates `query` and refills only the list; the saved query restores the
        // search after any redraw.
        field(t("Search vows", "搜索愿心", "搜尋願心"), "", query, 100, 1, value -> {
            query = value;
            vowList(list, value);
        });
        add(content, list, 6);
        vowList(list, query);
        JSONArray standalone = PracticeActivity.array(document.get(), STANDALONE);
        if (standalone.length() > 0) {
            section(t("Independent dedications", "独立回向记录", "獨立回向記錄"));
            for (int index = 0; index < standalone.length(); index += 1) {
                record(standalone.optJSONObject(index), true);
            }
        }
        add(content, command(t("Dedicate without a vow", "直接回向", "直接回向"), false,
                () -> standalone(null)), 8);
    }

    /**
     * `filterChoice` selects the short chip wording; the longer dedicated wording tells that the
     * vow is still ongoing. The default case covers `ALL`.
     */
    private String status(Filter value, boolean filterChoice) {
        switch (value) {
            case ACTIVE: return t("In practice", "践行中", "踐行中");
            case DEDICATED: return filterChoice ? t("Dedicated", "已回向", "已回向")
                    : t("Dedicated · ongoing", "已回向 · 继续", "已回向 · 繼續");
            case CLOSED: return t("Ended", "已结束", "已結束");
            case ABANDONED: return t("Stopped", "已中止", "已中止");
            default: return t("All", "全部", "全部");
        }
    }
    /**
     * Short date and time in the practice language. A missing date, read as 0, formats as the
     * epoch.
     */
    private String date(long milliseconds) {
        return java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
                Locale.forLanguageTag(activity.practiceLanguage())).format(new Date(milliseconds));
    }

    /**
     * Starts a new form session: hides the keyboard, draws a new entry id and clears `text` and
     * `reflection`. `vowName` and `reviewNote` are left for the callers to set.
     */
    private void resetFields() {
        activity.hidePracticeKeyboard();
        entryId = UUID.randomUUID().toString();
        text = "";
        reflection = "";
    }
    /**
     * New entries carry the session's id and the current time. Calling this twice in one session
     * gives the same id.
     */
    private JSONObject entry() {
        JSONObject value = new JSONObject();
        PracticeActivity.put(value, "id", entryId);
        PracticeActivity.put(value, "date", System.currentTimeMillis());
        return value;
    }
    /**
     * Inserts at the front by building a new array, entry first and then the old items. If an
     * entry with the same id is already present, it does nothing, so a repeated save of one form
     * session cannot duplicate it.
     */
    private static void prepend(JSONObject parent, String key, JSONObject entry) {
        JSONArray current = PracticeActivity.array(parent, key);
        if (PracticeActivity.find(current, entry.optString("id")) != null) return;
        JSONArray next = new JSONArray();
        next.put(entry);
        for (int index = 0; index < current.length(); index += 1) next.put(current.opt(index));
        PracticeActivity.put(parent, key, next);
    }
    /**
     * Applies a change to the selected vow inside a fresh document copy and saves it. A missing
     * selection, a vanished or archived vow, or a failed save each show the failure toast and
     * return false. Only success hides the keyboard and returns true.
     */
    private boolean update(Consumer<JSONObject> transform) {
        JSONObject next = PracticeActivity.copy(document.get());
        JSONObject vow = selectedId == null ? null
                : PracticeActivity.find(PracticeActivity.array(next, VOWS), selectedId);
        if (vow != null && !archived(vow)) {
            transform.accept(vow);
            if (save.test(next)) {
                activity.hidePracticeKeyboard();
                return true;
            }
        }
        saveFailed();
        return false;
    }

    private void saveFailed() {
        android.widget.Toast.makeText(activity,
                t("The record could not be saved. Try again.", "未能保存，请重试。", "未能儲存，請重試。"),
                android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Source labels; in this class only the `OWN` label is used, by `dedicationText`.
     */
    private String sourceTitle(Source value) {
        switch (value) {
            case MODERN: return t("Stillbrook text", "练习文", "練習文");
            case TRADITIONAL: return t("Traditional text", "传统愿文", "傳統願文");
            case OWN: return t("Own words", "自定愿文", "自訂願文");
            default: throw new IllegalArgumentException();
        }
    }

    private int dp(int value) { return activity.dp(value); }
    /**
     * Adds a full-width child with its bottom margin given in dp.
     */
    private void add(LinearLayout parent, View child, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottom);
        parent.addView(child, params);
    }
    /**
     * Standard text: ink colour, 3dp vertical padding and optional bold.
     */
    private TextView label(String value, int size, boolean bold) {
        TextView view = activity.text(value, size);
        view.setTextColor(INK);
        view.setPadding(0, dp(3), 0, dp(3));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }
    /**
     * Rounded fill with an optional 1dp rim outline; the corner radius is given in dp.
     */
    private GradientDrawable surface(int fill, int corner, boolean outlined) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(corner));
        if (outlined) value.setStroke(dp(1), RIM);
        return value;
    }
    /**
     * On `HOME` the header has square corners, art anchored at the bottom, no scrim, a 34sp title
     * and a 54dp bottom padding above the art. Elsewhere it has 16dp corners, top-anchored art, a
     * 28sp title and a translucent paper gradient from left to right behind the text. An empty
     * title shows only the art.
     */
    private void hero(String title, String subtitle, String art, int height) {
        FrameLayout header = new FrameLayout(activity);
        header.setBackground(surface(PAPER, this.page == Page.HOME ? 0 : 16, false));
        header.setClipToOutline(true);
        header.setMinimumHeight(dp(height));
        addArt(header, art, height, page == Page.HOME ? Gravity.BOTTOM : Gravity.TOP);
        if (!title.isEmpty()) {
            if (page != Page.HOME) {
                View scrim = new View(activity);
                scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0xD4FBF5EC, 0x16FBF5EC}));
                header.addView(scrim, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
            }
            LinearLayout text = activity.vertical();
            text.setMinimumHeight(dp(height));
            text.setGravity(page == Page.HOME ? Gravity.TOP | Gravity.START : Gravity.CENTER_VERTICAL);
            int sidePadding = page == Page.HOME ? 2 : 16;
            text.setPadding(dp(sidePadding), dp(12), dp(sidePadding), dp(page == Page.HOME ? 54 : 14));
            TextView heading = label(title, page == Page.HOME ? 34 : 28, true);
            heading.setTypeface(Typeface.create("serif", Typeface.BOLD));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                heading.setAccessibilityHeading(true);
            }
            text.addView(heading);
            if (!subtitle.isEmpty()) text.addView(label(subtitle, 14, false));
            header.addView(text, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        add(content, header, page != Page.HOME ? 10 : 0);
    }
    /**
     * A negative height makes the art fill the parent; every call in this class passes a positive
     * height.
     */
    private void addArt(FrameLayout parent, String name, int height, int gravity) {
        parent.addView(activity.artwork(name), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(height), gravity));
    }
    /**
     * Three steps joined by arrows, with the step at index `stage` highlighted. Stage 1 gives
     * "Complete / In progress / Pending", stage 2 gives "Complete / Complete / Complete", and -1
     * highlights nothing and omits the state lines.
     */
    private void progress(int stage) {
        int[] icons = {R.drawable.practice_flower_lotus, R.drawable.theme_plant, R.drawable.theme_hand_heart};
        String[] titles = {t("Vow", "发愿", "發願"), t("Practice", "践行", "踐行"), t("Dedicate", "回向", "回向")};
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int index = 0; index < 3; index += 1) {
            if (index > 0) {
                ImageView connector = new ImageView(activity);
                connector.setImageDrawable(activity.icon(R.drawable.practice_arrow_right, 14, GREEN));
                connector.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(connector, new LinearLayout.LayoutParams(dp(15), dp(15)));
            }
            LinearLayout step = activity.vertical();
            step.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(activity.icon(icons[index], 18, index == stage ? Color.WHITE : GOLD));
            icon.setPadding(dp(7), dp(7), dp(7), dp(7));
            icon.setBackground(surface(index == stage ? GREEN : QUOTE, 18, true));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            step.addView(icon, new LinearLayout.LayoutParams(dp(35), dp(35)));
            TextView value = label(titles[index], 12, true);
            value.setGravity(Gravity.CENTER);
            value.setSelected(index == stage);
            step.addView(value);
            // Steps before the stage are complete. The stage step reads "In progress" only when it
            // is the practice step, and "Complete" otherwise. Later steps are pending.
            String state = index < stage ? t("Complete", "已完成", "已完成")
                    : index == stage && stage == 1 ? t("In progress", "进行中", "進行中")
                    : index == stage ? t("Complete", "已完成", "已完成") : t("Pending", "待进行", "待進行");
            if (stage >= 0) step.addView(label(state, 11, false));
            row.addView(step, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        add(content, row, 10);
    }
    /**
     * Section heading, marked as an accessibility heading on API 28 and later.
     */
    private void section(String value) {
        TextView heading = label(value, 17, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        add(content, heading, 4);
    }
    /**
     * Vertical card with padding, 13dp corners, a rim outline and the given fill.
     */
    private LinearLayout panel(int fill) {
        LinearLayout value = activity.vertical();
        value.setPadding(dp(12), dp(8), dp(12), dp(8));
        value.setBackground(surface(fill, 13, true));
        return value;
    }
    private void panelText(String value) {
        LinearLayout box = panel(QUOTE);
        box.addView(label(value, 13, false));
        add(content, box, 9);
    }
    private void quote(String text, String source) {
        LinearLayout box = panel(QUOTE);
        box.addView(label(text, 16, false));
        box.addView(label(source, 12, false));
        add(content, box, 9);
    }
    /**
     * Centred serif quote under a lotus icon; the source line is left out when blank.
     */
    private void centeredQuote(String text, String source) {
        LinearLayout quote = panel(QUOTE);
        quote.setGravity(Gravity.CENTER_HORIZONTAL);
        quote.setPadding(dp(18), dp(22), dp(18), dp(27));
        ImageView lotus = new ImageView(activity);
        lotus.setImageDrawable(activity.icon(R.drawable.practice_flower_lotus, 26, GOLD));
        lotus.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        quote.addView(lotus, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView quoteText = label(text, 19, false);
        quoteText.setGravity(Gravity.CENTER);
        quoteText.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        quoteText.setLineSpacing(dp(6), 1);
        quote.addView(quoteText);
        if (!source.isBlank()) quote.addView(label(source, 12, false));
        add(content, quote, 12);
    }
    /**
     * Every command hides the keyboard before its action runs. Primary buttons get a green
     * gradient and secondary ones an outlined paper pill. The radius is set again because the
     * gradient constructor sets none.
     */
    private Button command(String text, boolean primary, Runnable action) {
        Button button = activity.button(text, primary, () -> {
            activity.hidePracticeKeyboard();
            action.run();
        });
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setTextSize(15.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setStateListAnimator(null);
        GradientDrawable shape = primary
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF478B63, GREEN})
                : surface(PAPER, 24, true);
        shape.setCornerRadius(dp(24));
        button.setBackground(shape);
        return button;
    }
    /**
     * Adds a button as an equal-width column, with a 7dp gap before every button except the first.
     */
    private void columnButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(7);
        parent.addView(button, params);
    }
    private void tile(String title, String detail, int resource, Boolean selected,
                      String badge, Runnable action) {
        tile(content, title, detail, resource, selected, badge, action);
    }
    /**
     * A null `selected` makes a navigation tile with a caret; non-null makes an option tile with a
     * radio that only shows the state, while the whole row takes the click. The selected option is
     * filled with the quote colour. Tiles are 64dp high on the home and dedication pages and 52dp
     * elsewhere.
     */
    private void tile(LinearLayout parent, String title, String detail, int resource, Boolean selected,
                      String badge, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(9), dp(11), dp(9));
        row.setMinimumHeight(dp(page == Page.HOME || page == Page.DEDICATE ? 64 : 52));
        row.setBackground(surface(Boolean.TRUE.equals(selected) ? QUOTE : PAPER, 13, true));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(activity.icon(resource, 21, GOLD));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(23), dp(23)));
        LinearLayout copy = activity.vertical();
        copy.setPadding(dp(10), 0, dp(8), 0);
        copy.addView(label(title, 16, true));
        copy.addView(label(detail, 13, false));
        if (badge != null) {
            TextView tag = label(badge, 12, false);
            tag.setPadding(dp(6), dp(3), dp(6), dp(3));
            tag.setBackground(surface(0xFFF3E9DA, 6, false));
            copy.addView(tag);
        }
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        boolean navigation = selected == null;
        if (navigation) {
            ImageView arrow = new ImageView(activity);
            arrow.setImageDrawable(activity.icon(R.drawable.practice_caret_right, 13, INK));
            arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(15), dp(15)));
        } else {
            RadioButton radio = new RadioButton(activity);
            radio.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN));
            radio.setChecked(selected);
            radio.setClickable(false);
            radio.setFocusable(false);
            radio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(radio, new LinearLayout.LayoutParams(dp(33), dp(30)));
            row.setSelected(selected);
        }
        row.setFocusable(true);
        row.setContentDescription(title + " · " + detail);
        row.setOnClickListener(view -> {
            activity.hidePracticeKeyboard();
            action.run();
        });
        add(parent, row, 8);
    }
    /**
     * Defaults to a 200-character, three-line field.
     */
    private EditText field(String label, String hint, String value, Consumer<String> changed) {
        return field(label, hint, value, 200, 3, changed);
    }
    /**
     * Labelled text field whose label is linked to a generated view id. The multi-line flag and
     * the character counter are added only when `lines` is above 1, and input is capped by a
     * length filter. The initial text is set before the watcher is attached, so restoring a saved
     * value does not fire `changed`.
     */
    private EditText field(String labelText, String hint, String value, int limit, int lines,
                           Consumer<String> changed) {
        LinearLayout wrapper = activity.vertical();
        EditText input = new EditText(activity);
        input.setId(View.generateViewId());
        TextView labelView = label(labelText, 15, true);
        labelView.setLabelFor(input.getId());
        wrapper.addView(labelView);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        input.setTextColor(INK);
        input.setHintTextColor(0xFF636B60);
        input.setTextSize(15.0f);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setMinLines(lines);
        input.setMaxLines(lines > 1 ? 6 : 1);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        input.setBackground(surface(PAPER, 11, true));
        input.setText(value);
        input.setHint(hint);
        wrapper.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView count = label(value.length() + "/" + limit, 12, false);
        count.setGravity(Gravity.END);
        count.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (lines > 1) wrapper.addView(count, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            // Each edit pushes the new text to the caller, refreshes the counter and clears any
            // validation error.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                changed.accept(s.toString());
                count.setText(s.length() + "/" + limit);
                input.setError(null);
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        add(content, wrapper, 7);
        return input;
    }

    private enum Page { HOME, CREATE, DETAIL, PRACTICE, REVIEW, DEDICATE, COMPLETE, ARCHIVE, LIBRARY }
    /**
     * Order matters: `filters` indexes counts by ordinal and finds the selected chip at child
     * index equal to the ordinal.
     */
    private enum Filter { ALL, ACTIVE, DEDICATED, CLOSED, ABANDONED }
    private enum Source { MODERN, TRADITIONAL, OWN }
    /**
     * Timeline item; `dedication` tells `record` which key holds the text.
     */
    private record Entry(JSONObject data, boolean dedication) {
    }
    /**
     * Dedication body and its source label; package-visible because the `traditional` supplier
     * produces it.
     */
    record DedicationText(String text, String source) {
    }
    /**
     * Wraps each non-null item of the array, tagged as practice or dedication.
     */
    private static void collectEntries(ArrayList<Entry> result, JSONArray source, boolean dedication) {
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject item = source.optJSONObject(index);
            if (item != null) result.add(new Entry(item, dedication));
        }
    }
    private void record(JSONObject value, boolean dedication) { record(content, value, dedication); }
    /**
     * Collapsible record card whose heading button toggles the hidden details. Dedications read
     * "text", while practices read "action" and fall back to a "Practice" heading when it is
     * empty. A dedication always adds its source line, so the no-notes placeholder appears only
     * for practices without action or reflection.
     */
    private void record(LinearLayout target, JSONObject value, boolean dedication) {
        if (value == null) return;
        String action = value.optString(dedication ? "text" : "action");
        String note = value.optString("reflection");
        String heading = dedication ? t("Dedication", "回向", "回向")
                : action.isEmpty() ? t("Practice", "践行", "踐行") : action;
        LinearLayout card = panel(PAPER);
        LinearLayout details = activity.vertical();
        card.addView(command(heading + " · " + date(value.optLong("date")), false, () ->
                details.setVisibility(details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE)),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!action.isEmpty()) details.addView(label(action, 15, false));
        if (!note.isEmpty()) details.addView(label(note, 14, false));
        if (dedication) details.addView(label(value.optString("source"), 12, false));
        if (details.getChildCount() == 0) {
            details.addView(label(t("No notes entered.", "此次践行未填写体会。", "此次踐行未填寫體會。"), 13, false));
        }
        details.setVisibility(View.GONE);
        card.addView(details);
        add(target, card, 7);
    }
}
