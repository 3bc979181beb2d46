/*
 * Runs a divination practice whose screens are all drawn into one LinearLayout body that is
 * rebuilt on every redraw. render switches on the current Screen and each screen method appends
 * views; navigate changes the screen, clears transient state and may drop drafts. Three flows
 * share the fields here. The first is a server-backed matter session: content load, three timed
 * casts, a result entry and an optional report. The second is a local daily flow of ten first
 * wheels then one second-wheel mark per observed subject. The third is a purity flow of three
 * rounds of three wheels. Daily and purity drafts live in memory as JSON, are edited only through
 * changeDaily and are revalidated on each write. Finished records go to SharedPreferences under
 * two keys. Network work runs on one background executor and returns through complete on the main
 * looper, and generation counters and request keys make late replies for an older session or
 * language do nothing.
 */
package com.garrinor.localfixture;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Ksitigarbha divination: the guided matter practice with three casts, the daily wheel practice, and local records. */
final class PracticeDivination {
    /**
     * Finished matter records are kept as one JSON array string under this key. Daily and purity
     * records both carry wheelType "daily" and go under DAILY_RECORDS; writeRecords picks between
     * the two keys.
     */
    private static final String RECORDS = "divinationRecords";
    private static final String DAILY_RECORDS = "dailyDivinationRecords";
    /**
     * The three draft keys are only removed in the constructor. Live drafts are held in the daily
     * and purity fields and are never written to these keys.
     */
    private static final String DAILY_DRAFT = "dailyDivinationDraftV1";
    private static final String PURITY_DRAFT = "dailyPurityDraftV1";
    private static final String PURITY_DATE = "dailyDivinationPurityDate";
    private static final String MATTER_DRAFT = "divinationMatterDraftV1";
    /**
     * Serves both as the preference key holding the pending quiet reminder and as the reminder id
     * passed to PracticeTimedReminder.
     */
    static final String QUIET_REMINDER = "divinationQuietTimer";
    /**
     * Stage names are stored as strings in each draft's "stage" field and read back through
     * stageOf, and saved records keep "doneDaily". Renaming a constant makes stored records fail
     * validation. The validators compare ordinals against first and summaryDaily, so the
     * declaration order matters too.
     */
    private enum DailyStage {
        dailyPreparation,
        first,
        second,
        castPurity,
        summaryDaily,
        repentDaily,
        reciteDaily,
        settleDaily,
        dedicate,
        doneDaily
    }
    /**
     * Maps a random slot 0..3 to the visible first-wheel face. Slot 0 gives 1 (good), slot 2 gives
     * 2 (bad), and slots 1 and 3 give 0 (blank), so each wheel lands blank half the time.
     * validDailyCasts rechecks every stored face against this table.
     */
    private static final int[] FIRST_FACES = {1, 0, 2, 0};
    /**
     * Indexed by the group number from groupOf (0, 1 or 2); each name is also a dc key used for
     * captions.
     */
    private static final String[] DAILY_GROUPS = {"body", "speech", "mind"};
    /**
     * One icon per group, indexed the same way as DAILY_GROUPS.
     */
    private static final int[] DAILY_ICONS = {
        R.drawable.practice_leaf,
        R.drawable.practice_notepad,
        R.drawable.practice_flower_lotus
    };
    /**
     * render shows the step bar for every screen whose ordinal lies from PREPARE to COMPLETE
     * inclusive, so a constant inserted in that range also gets the bar.
     */
    private enum Screen { HOME, LEARN, MATTER_INTRO, PREPARE, RESPECT, QUESTION, CONFIRM, RECITE, WHEELS, RESULT, COMPLETE, HISTORY, SAVED, DAILY, DAILY_SECOND_ENTRY, DAILY_FLOW, PURITY, PURITY_FLOW, REVIEW }

    private final PracticeActivity activity;
    private final SharedPreferences preferences;
    private final PracticeProductApi api;
    private final Supplier<String> locale;
    private final Runnable redraw;
    private final Predicate<JSONObject> openScripture;
    /**
     * A single thread runs every content, cast, result and report request one after another; close
     * shuts it down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Parsed from an asset in the constructor. Each key maps to an array of English, simplified
     * and traditional text, which dc reads.
     */
    private final JSONObject dailyCopy;
    private final PracticeDivinationLearning learning;
    /**
     * These parent fields record where back goes from screens that can be reached from more than
     * one place.
     */
    private Screen screen = Screen.HOME;
    private Screen recordParent = Screen.HISTORY;
    private Screen archiveParent = Screen.HOME;
    private Screen studyParent = Screen.HOME;
    private Screen purityParent = Screen.DAILY;
    /**
     * Kept for the life of this object, so the history list keeps its filter across redraws.
     */
    private final PracticeArchive.Filter archiveFilter = new PracticeArchive.Filter();
    private LinearLayout body;
    private EditText editor;
    /**
     * Set by close. The complete callbacks and the timer runnables check it and stop once it is
     * true.
     */
    private boolean closed;
    /**
     * Content state for the matter flow. loadedLanguage names the language that content belongs
     * to, pendingLanguage a request in flight and failedLanguage the last failed one; loadContent
     * skips a request that matches any of the three.
     */
    private JSONObject content;
    private String loadedLanguage;
    private String pendingLanguage;
    private String failedLanguage;
    /**
     * session is the current matter session id and version the content version pinned at the first
     * cast. expiresAt is the server expiry text, first accepted by applyCast and then required to
     * stay the same on every later cast.
     */
    private String session;
    private String version;
    private String expiresAt;
    /**
     * Incremented by resetMatter. Cast and report callbacks compare it with the value they
     * captured, so a reply that arrives for a discarded session is ignored.
     */
    private int generation;
    private boolean expired;
    /**
     * True from the moment a cast request starts until its reveal finishes. While it is set, cast
     * refuses to start another request.
     */
    private boolean pendingCast;
    /**
     * availableAt is on the elapsed-realtime clock and gates the next cast. nextCastAt keeps the
     * same deadline as wall-clock time. completedAt is the wall-clock time the third cast's entry
     * arrived.
     */
    private long availableAt;
    private long nextCastAt;
    private long completedAt;
    private JSONObject entry;
    private String entryLanguage;
    private String resultKey;
    private String pendingResultKey;
    private String failedResultKey;
    private JSONObject localizedEntry;
    private String category = "";
    private String question = "";
    private String reflection = "";
    private boolean keepQuestion;
    private boolean saved;
    private boolean directRecord;
    private boolean revealQuestion;
    private boolean archiveFromProfile;
    private String notice = "";
    /**
     * applyCast replaces this array as a whole and never changes it in place. cast keeps a
     * reference to the current array as the "before" state of its request.
     */
    private JSONArray casts = new JSONArray();
    /**
     * quietUntil is the wall-clock end of a running quiet interval, or 0 when no interval is
     * running. quietSeconds is the chosen length, or the seconds left after a pause.
     */
    private long quietUntil;
    private int quietSeconds = 60;
    private int recitations;
    /**
     * The one repeating timer runnable, used by either the quiet clock or the cast wait. render
     * removes its callbacks before rebuilding so no old timer writes to views that are gone.
     */
    private Runnable tick;
    private JSONObject selected;
    private String dedicationId;
    /**
     * Report state for the current session. reportInput is bound at the first cast, report holds a
     * validated reply, reportMessage an error text and pendingReport an open request.
     * reportReading is cached under reportReadingKey.
     */
    private ReportInput reportInput;
    private String commitment;
    private JSONObject report;
    private String reportMessage;
    private boolean pendingReport;
    private JSONObject reportReading;
    private String reportReadingKey;
    /**
     * Every daily, purity and study roll comes from this generator as nextInt(4), giving values
     * 0..3.
     */
    private final SecureRandom dailyRandom = new SecureRandom();
    /**
     * Caches artwork by asset name, so each image is loaded once per instance however often the
     * screens redraw.
     */
    private final Map<String, Bitmap> dailyArt = new HashMap<>();
    private JSONObject daily;
    private JSONObject purity;
    /**
     * The uptime in milliseconds of the last daily or purity throw. wheelGrid offsets each wheel's
     * animation start from it. navigate and advanceDaily reset it to 0 so a later redraw does not
     * replay the throw.
     */
    private long dailyThrowStart;

    PracticeDivination(
            PracticeActivity activity,
            SharedPreferences preferences,
            PracticeProductApi api,
            Supplier<String> locale,
            Runnable redraw,
            Predicate<JSONObject> openScripture) {
        this.activity = activity;
        this.preferences = preferences;
        this.api = api;
        this.locale = locale;
        this.redraw = redraw;
        this.openScripture = openScripture;
        // The "\\A" delimiter makes one next() call return the whole asset as a single string. Any
        // read or parse failure is rethrown as IllegalStateException, because dc has no other
        // source of text.
        try (InputStream stream = activity.getAssets().open("divination-daily.json");
             Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A")) {
            dailyCopy = new JSONObject(scanner.next());
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Daily wheel content unavailable", error);
        }
        // The learning screens get this::dc, so they read their text from the same daily copy
        // asset.
        learning = new PracticeDivinationLearning(activity, this, preferences, redraw, this::dc);
        // Drafts are never resumed, so the old draft keys are removed at startup. A failed commit
        // is reported in a message, since navigation clears notice before any screen shows it.
        if (!preferences.edit().remove(MATTER_DRAFT).remove(DAILY_DRAFT).remove(PURITY_DRAFT)
                .commit())
            showMessage(storageFailure());
    }

    /**
     * A 410 expiry reply, which sets expired, always counts. Otherwise the session expires only
     * while fewer than three casts exist and a server expiry is known, by comparing the parsed
     * deadline with now. Once all three casts are in, the result stays reachable after the
     * deadline passes.
     */
    private boolean matterExpired() {
        return expired || casts.length() < 3 && expiresAt != null
                && DivinationContract.deadline(expiresAt) <= System.currentTimeMillis();
    }

    /**
     * Returns one of the three language variants, as chosen by the activity.
     */
    private String t(String english, String simplified, String traditional) {
        return activity.t(english, simplified, traditional);
    }

    private String title() {
        return t("Ksitigarbha Divination", "地藏占察", "地藏占察");
    }

    private String historyTitle() {
        return t("Divination records", "占察记录", "占察記錄");
    }

    /** Whether the current destination owns the themed daily-wheel chrome. */
    boolean hasDailyDesign() {
        return screen == Screen.DAILY
                || screen == Screen.DAILY_SECOND_ENTRY || screen == Screen.DAILY_FLOW
                || screen == Screen.PURITY || screen == Screen.PURITY_FLOW;
    }

    boolean atDailyLanding() { return screen == Screen.DAILY; }

    /** Whether the daily flow is at its first-wheel stage. */
    boolean isFirstWheelStage() {
        return screen == Screen.DAILY_FLOW && daily != null
                && stageOf(daily) == DailyStage.first;
    }

    void returnToHome() { navigate(Screen.HOME); }

    /**
     * Rebuilds the current screen into the given body. Order matters here: text from the old
     * editor is saved first, then references to views in the old body are cleared, then any timer
     * is stopped, and only then are new views drawn.
     */
    void render(LinearLayout body) {
        // Must run while editor still points at the old EditText and screen still names the screen
        // it belonged to, or typed text is lost.
        captureEditor();
        this.body = body;
        editor = null;
        wheelView = null;
        // Stops an old quiet or cast-wait runnable, which would otherwise keep writing to a clock
        // view that is no longer shown.
        if (tick != null) handler.removeCallbacks(tick);
        // Content loading also starts on HOME, MATTER_INTRO and PREPARE, which never call ready,
        // so content is often already loaded when RESPECT first needs it.
        if (screen == Screen.HOME || screen == Screen.MATTER_INTRO
                || screen == Screen.PREPARE || needsMatterContent()) loadContent();
        // Only the seven guided matter screens, PREPARE to COMPLETE, get the step bar, which is
        // drawn before the screen's own content.
        if (screen.ordinal() >= Screen.PREPARE.ordinal()
                && screen.ordinal() <= Screen.COMPLETE.ordinal()) progress();
        switch (screen) {
            case HOME -> home();
            case LEARN -> learning.render(this.body);
            case MATTER_INTRO -> matterIntro();
            case PREPARE -> preparation();
            case RESPECT -> respect();
            case QUESTION -> question();
            case CONFIRM -> confirmation();
            case RECITE -> recitation();
            case WHEELS -> wheels();
            case RESULT -> {
                result(currentRecord());
                reflection();
            }
            case COMPLETE -> completion();
            case HISTORY -> history();
            case SAVED -> savedRecord();
            case DAILY -> dailyLanding();
            case DAILY_SECOND_ENTRY -> secondEntry();
            case DAILY_FLOW -> dailyFlow();
            case PURITY -> purityInfo();
            case PURITY_FLOW -> dailyFlow();
            case REVIEW -> reviewView();
        }
    }

    private void navigate(Screen target) { navigate(target, null); }

    /**
     * Switches to the target screen and triggers a redraw. beforeRender runs only when the target
     * is LEARN, and only after learning.reset, so any focus it sets is not wiped by that reset.
     */
    private void navigate(Screen target, Runnable beforeRender) {
        // Saves the editor's text under the old screen before screen changes, since captureEditor
        // chooses the field by screen.
        captureEditor();
        editor = null;
        notice = "";
        // Entering a landing screen drops the matter session and both daily drafts. Otherwise,
        // leaving PREPARE stops a running quiet interval, with complete set to true so a finished
        // interval still sends its one notification.
        if (target == Screen.HOME || target == Screen.MATTER_INTRO
                || target == Screen.DAILY || target == Screen.PURITY) discardPractice();
        else if (screen == Screen.PREPARE && target != Screen.PREPARE) stopQuiet(true);
        // Clearing this keeps the next screen's wheels from replaying the last throw's animation.
        dailyThrowStart = 0L;
        // studyParent is taken from the screen before the switch, so back from the learning
        // screens returns to the screen that opened them.
        if (target == Screen.LEARN) {
            studyParent = screen;
            learning.reset(null);
            if (beforeRender != null) beforeRender.run();
        }
        screen = target;
        redraw.run();
    }

    /**
     * Copies the editor's trimmed text into question on QUESTION or into reflection on RESULT. On
     * other screens it changes nothing, so the daily note editors rely on their own TextWatchers
     * instead.
     */
    private void captureEditor() {
        if (editor == null) return;
        if (screen == Screen.QUESTION) question = editor.getText().toString().trim();
        if (screen == Screen.RESULT) {
            String next = editor.getText().toString().trim();
            // Any change to the reflection marks the session unsaved, so the completion screen
            // offers Save again.
            if (!next.equals(reflection)) saved = false;
            reflection = next;
        }
    }

    /**
     * Sets the screen to HISTORY without a redraw or capture; the next render shows it. With
     * archiveFromProfile set, back from HISTORY returns false.
     */
    void openArchive() {
        archiveFromProfile = true;
        archiveParent = Screen.HOME;
        screen = Screen.HISTORY;
    }

    /**
     * Returns false when this object does not handle the back press: on HOME, on HISTORY opened
     * from the profile, and on a record opened directly by id. Every other case moves one step
     * back along the flow and returns true.
     */
    boolean back() {
        switch (screen) {
            case HOME -> { return false; }
            case LEARN -> { if (!learning.back()) navigate(studyParent); }
            case MATTER_INTRO, DAILY -> navigate(Screen.HOME);
            case PREPARE -> navigate(Screen.MATTER_INTRO);
            case RESPECT -> navigate(Screen.PREPARE);
            case QUESTION -> navigate(Screen.RESPECT);
            case CONFIRM -> navigate(Screen.QUESTION);
            case RECITE -> navigate(Screen.CONFIRM);
            case WHEELS -> navigate(Screen.RECITE);
            case RESULT -> navigate(Screen.WHEELS);
            case COMPLETE -> navigate(Screen.RESULT);
            case HISTORY -> { if (archiveFromProfile) return false; navigate(archiveParent); }
            case SAVED -> { if (directRecord) return false; navigate(recordParent); }
            case DAILY_SECOND_ENTRY, DAILY_FLOW -> navigate(Screen.DAILY);
            // Going back to LEARN sets the screen directly rather than through navigate, which
            // would call learning.reset and overwrite studyParent, so the study screen keeps its
            // place.
            case PURITY -> { if (purityParent == Screen.LEARN) { screen = Screen.LEARN; redraw.run(); } else navigate(purityParent); }
            case PURITY_FLOW -> navigate(Screen.PURITY);
            case REVIEW -> navigate(Screen.HISTORY);
            default -> { }
        }
        return true;
    }

    /**
     * Resets to HOME and clears every navigation flag without a redraw. A later render starts from
     * a clean home screen with no matter session or drafts.
     */
    void leave() {
        captureEditor();
        editor = null;
        discardPractice();
        screen = Screen.HOME;
        archiveParent = Screen.HOME;
        directRecord = false;
        revealQuestion = false;
        archiveFromProfile = false;
        recordParent = Screen.HISTORY;
        if (tick != null) handler.removeCallbacks(tick);
    }

    /**
     * After this call, queued callbacks and timers do nothing, and shutdownNow interrupts any
     * request that is still running.
     */
    void close() {
        closed = true;
        if (tick != null) handler.removeCallbacks(tick);
        network.shutdownNow();
    }

    /**
     * Runs network results on the main thread, and drops them once close has run so nothing
     * touches views that are gone.
     */
    private void complete(Runnable event) {
        handler.post(() -> { if (!closed) event.run(); });
    }

    private boolean needsMatterContent() {
        return screen == Screen.RESPECT || screen == Screen.QUESTION || screen == Screen.RECITE
                || screen == Screen.WHEELS || screen == Screen.RESULT;
    }

    /**
     * Returns true only when content for the current locale is loaded. Otherwise it adds either a
     * loading line or a failure line with a retry button, and the caller stops drawing.
     */
    private boolean ready() {
        String requested = locale.get();
        if (requested.equals(loadedLanguage)) return true;
        if (requested.equals(failedLanguage)) {
            paragraph(body, t("Divination content is temporarily unavailable.",
                    "暂时无法读取占察内容。", "暫時無法讀取占察內容。"));
            action(t("Try again", "重试", "重試"), false, () -> {
                // Clearing failedLanguage lets the next render's loadContent send the request
                // again. Every screen that calls ready is one of the screens for which render
                // calls loadContent.
                failedLanguage = null;
                redraw.run();
            });
        } else paragraph(body, t("Loading…", "正在读取…", "正在讀取…"));
        return false;
    }

    /**
     * Starts at most one request per language. It returns early when the current locale is already
     * loaded, in flight or marked failed.
     */
    private void loadContent() {
        String requested = locale.get();
        if (requested.equals(loadedLanguage) || requested.equals(pendingLanguage)
                || requested.equals(failedLanguage)) return;
        pendingLanguage = requested;
        network.execute(() -> {
            try {
                JSONObject response = DivinationContract.content(api.content(requested));
                complete(() -> {
                    // If a newer request has replaced pendingLanguage, this reply is stale and
                    // neither stores data nor clears the newer request's marker.
                    if (!requested.equals(pendingLanguage)) return;
                    pendingLanguage = null;
                    // If the user switched language while the request was running, the reply is
                    // dropped without being marked loaded or failed, so the next render loads the
                    // new language.
                    if (!requested.equals(locale.get())) return;
                    content = response;
                    loadedLanguage = requested;
                    // HOME, MATTER_INTRO and PREPARE do not show content, so they are not rebuilt
                    // when it arrives; only screens that wait in ready are redrawn.
                    if (needsMatterContent()) redraw.run();
                });
            } catch (Exception ignored) {
                complete(() -> {
                    if (!requested.equals(pendingLanguage)) return;
                    pendingLanguage = null;
                    if (!requested.equals(locale.get())) return;
                    failedLanguage = requested;
                    if (needsMatterContent()) redraw.run();
                });
            }
        });
    }

    /**
     * Large serif title. On API 28 and later it is also marked as an accessibility heading.
     */
    private void heading(String text) {
        TextView heading = activity.text(text, 30);
        heading.setTypeface(Typeface.SERIF, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        body.addView(heading);
    }

    /**
     * A null or empty text adds no view, so a missing copy key leaves no blank line.
     */
    private void paragraph(LinearLayout layout, String text) {
        if (text != null && !text.isEmpty()) layout.addView(activity.text(text, 16));
    }

    private void label(LinearLayout layout, String text) {
        TextView view = activity.text(text, 17);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        layout.addView(view);
    }

    /**
     * Adds the card to the current body at once and returns it for the caller to fill. Code that
     * swaps body for a disclosure therefore places later cards inside that disclosure.
     */
    private LinearLayout card() {
        LinearLayout layout = activity.vertical();
        layout.setBackground(activity.background(PracticeColors.CARD));
        layout.setElevation(activity.dp(2));
        int padding = activity.dp(13);
        layout.setPadding(padding, padding / 2, padding, padding);
        add(body, layout, 9);
        return layout;
    }

    private void add(LinearLayout layout, View view, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = activity.dp(bottomDp);
        layout.addView(view, params);
    }

    private Button action(String text, boolean primary, Runnable task) {
        return action(body, text, primary, task);
    }

    private Button action(LinearLayout layout, String text, boolean primary, Runnable task) {
        Button button = activity.button(text, primary, task);
        if (primary) button.setBackground(activity.background(0xFF3F6042));
        add(layout, button, 7);
        return button;
    }

    /**
     * Draws the seven-step bar. QUESTION and CONFIRM share step 2, so both highlight "Ask", while
     * WHEELS maps to step 4, "Cast". A screen outside the mapping gets -1, which leaves every step
     * plain.
     */
    private void progress() {
        String[] labels = {
            t("Settle", "净心", "淨心"), t("Honor", "礼敬", "禮敬"), t("Ask", "发问", "發問"),
            t("Recite", "称名", "稱名"), t("Cast", "占轮", "占輪"),
            t("Reflect", "反观", "反觀"), t("Dedicate", "回向", "回向"),
        };
        int current = switch (screen) {
            case PREPARE -> 0;
            case RESPECT -> 1;
            case QUESTION, CONFIRM -> 2;
            case RECITE -> 3;
            case WHEELS -> 4;
            case RESULT -> 5;
            case COMPLETE -> 6;
            default -> -1;
        };
        LinearLayout row = new LinearLayout(activity);
        for (int index = 0; index < labels.length; index++) {
            boolean active = current == index;
            TextView step = activity.text(labels[index], 11);
            step.setGravity(Gravity.CENTER);
            step.setTextColor(active ? 0xFFFFFFFF : PracticeColors.INK);
            if (active) step.setBackground(activity.background(0xFF3F6042));
            step.setSelected(active);
            row.addView(step, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        add(body, row, 7);
    }

    /**
     * The home screen offers the learning entry, the daily practice, the matter practice and the
     * history list. Only the matter tile first runs openMatter, which goes through navigate.
     */
    private void home() {
        LinearLayout card = card();
        card.addView(activity.text(title(), 28));
        label(card, dc("intro"));
        woodTray();
        dailyTile(body, dc("learn"), "", R.drawable.practice_book_open, () -> navigate(Screen.LEARN), true);
        dailyMenu();
        dailyTile(body, dc("matter"), dc("dailyMatterLead"),
            R.drawable.practice_divination_wheel, this::openMatter, true);
        paragraph(body, dc("dailyDisclaimer"));
        action(historyTitle(), false, () -> navigate(Screen.HISTORY));
    }

    /** Entry points used by the study screens. */
    void studyHeading(String text) { heading(text); }

    LinearLayout studyPanel() { return card(); }

    LinearLayout studyDisclosure(String title) { return disclosure(title, false); }

    LinearLayout studyDisclosure(String title, boolean open) { return disclosure(title, open); }

    void studyExternal(LinearLayout layout, String label, String url) { externalSource(layout, label, url); }

    void studySource(JSONObject source) { showSource(source); }

    int studyGroup(int subject) { return groupOf(subject); }

    boolean studyMatches(int face, int mark) { return sameQuality(face, mark); }

    String studyAction(int index, int face) { return dailyAction(index, face); }

    /**
     * Shares the same SecureRandom as the daily casts and gives a value 0..3, the same range as a
     * mark.
     */
    int studyRoll() { return dailyRandom.nextInt(4); }

    /**
     * Lets the study screens use the same slot-to-face table as the real first cast.
     */
    static int firstFace(int slot) { return FIRST_FACES[slot]; }

    void dailyFromStudy() { navigate(Screen.DAILY); }

    void openMatter() { navigate(Screen.MATTER_INTRO); }

    /**
     * Intro for the matter flow. The step list is one copy string split into numbered lines.
     */
    private void matterIntro() {
        heading(dc("matterIntroTitle"));
        paragraph(body, dc("matterIntroLead"));
        LinearLayout main = card();
        label(main, dc("matterIntroSteps"));
        // Steps are separated by the full-width vertical bar, so "a｜b｜c" becomes the lines "1. a",
        // "2. b" and "3. c".
        String[] steps = dc("matterIntroProcess").split("｜");
        for (int i = 0; i < steps.length; i++) paragraph(main, (i + 1) + ". " + steps[i]);
        // begin creates a fresh session before the move. PREPARE is not a landing screen, so
        // navigate keeps that session.
        dailyButton(dc("matterIntroStart"), () -> { begin(); navigate(Screen.PREPARE); });
    }

    /**
     * Returns the inner content layout, not the card. Callers add to the hidden part, and the
     * toggle button stays at the top.
     */
    private LinearLayout disclosure(String title, boolean open) {
        LinearLayout layout = card();
        LinearLayout content = activity.vertical();
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        // The button is built with an empty task, and its click listener is replaced just below
        // with one that toggles the content.
        Button toggle = action(layout, disclosureLabel(title, open), false, () -> {});
        toggle.setContentDescription(title);
        setDisclosureState(toggle, open);
        toggle.setOnClickListener(view -> {
            // The next state is read from the content's visibility on each click rather than from
            // open, so repeated taps keep alternating.
            boolean next = content.getVisibility() != View.VISIBLE;
            content.setVisibility(next ? View.VISIBLE : View.GONE);
            toggle.setText(disclosureLabel(title, next));
            setDisclosureState(toggle, next);
        });
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }
    private String disclosureLabel(String title, boolean open) {
        return title + (open ? "  −" : "  +");
    }
    private void setDisclosureState(Button toggle, boolean open) {
        // Spoken expanded or collapsed state needs API 30 or later; on earlier versions only the
        // visible +/− suffix shows the state.
        if (Build.VERSION.SDK_INT >= 30)
            toggle.setStateDescription(open
                    ? t("Expanded", "已展开", "已展開")
                    : t("Collapsed", "已折叠", "已摺疊"));
    }

    /**
     * Reads the key's three-element array from the daily copy and lets t choose a language. A
     * missing array element reads as an empty string.
     */
    private String dc(String key) {
        JSONArray value = dailyCopy.optJSONArray(key);
        return t(value.optString(0), value.optString(1), value.optString(2));
    }
    /**
     * Turns the checked JSONException into an unchecked one, so puts can be made inside Consumer
     * lambdas passed to changeDaily.
     */
    private static void putDaily(JSONObject record, String key, Object value) {
        try {
            record.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(key, error);
        }
    }

    private void dailyMenu() {
        dailyTile(body, dc("daily"), dc("dailyPracticeLead"),
                R.drawable.practice_flower_lotus, this::dailyFromStudy, true);
    }

    /** A pure flow is active only from its own immediate destination; stale drafts cannot govern other screens. */
    private boolean isPurityFlow() { return screen == Screen.PURITY_FLOW; }

    /**
     * A null record clears the draft without validation. A non-null record must pass the
     * unfinished check for its kind, or a storage message appears and the previous draft stays.
     */
    private boolean writeDaily(JSONObject record) { return writeDaily(record, false); }
    private boolean writeDaily(JSONObject record, boolean purity) {
        // The purity flag chooses both the validator and which field receives the record.
        if (record != null && (purity ? !validPurity(record, false) : !validDailyCasts(record, false))) {
            showMessage(storageFailure());
            return false;
        }
        if (purity) this.purity = record;
        else daily = record;
        return true;
    }

    private JSONObject activeDaily() { return isPurityFlow() ? purity : daily; }

    /** Applies an edit to a copy of the active draft and keeps it only if it stays valid. */
    private boolean changeDaily(Consumer<JSONObject> edit) {
        JSONObject current = activeDaily();
        if (current == null) return false;
        try {
            // The round trip through toString makes a deep copy, including nested arrays. Edits
            // such as appending to secondCasts therefore change only the copy, and a failed
            // validation leaves the live draft as it was.
            JSONObject next = new JSONObject(current.toString());
            edit.accept(next);
            return writeDaily(next, isPurityFlow());
        } catch (JSONException error) {
            showMessage(storageFailure());
            return false;
        }
    }

    /**
     * Moves the active draft to a new stage and applies an optional extra edit in the same
     * validated copy. The screen is redrawn only if the result was stored.
     */
    private void advanceDaily(DailyStage stage, Consumer<JSONObject> edit) {
        if (changeDaily(record -> {
            putDaily(record, "stage", stage.name());
            if (edit != null) edit.accept(record);
        })) { dailyThrowStart = 0L; redraw.run(); }
    }

    /**
     * Returns the indices of wheels that showed a face. For example, faces [0,1,0,2,0,0,0,0,0,0]
     * give subjects [1,3].
     */
    private static List<Integer> observed(JSONArray faces) {
        List<Integer> result = new ArrayList<>();
        for (int index = 0; index < faces.length(); index++)
            if (faces.optInt(index) > 0) result.add(index);
        return result;
    }
    /**
     * Returns null for a missing or unknown stage name, which every validator treats as invalid.
     */
    private static DailyStage stageOf(JSONObject record) {
        try { return DailyStage.valueOf(record.optString("stage")); } catch (IllegalArgumentException ignored) { return null; }
    }
    /**
     * Checks a daily draft, or with finished set a saved daily record, for the shape the flow
     * relies on. That shape is: slots and faces that agree, casts in subject order, and a cursor
     * that limits how far casting has run.
     */
    private static boolean validDailyCasts(JSONObject record, boolean finished) {
        JSONArray faces = record.optJSONArray("faces");
        JSONArray slots = record.optJSONArray("firstSlots");
        JSONArray casts = record.optJSONArray("secondCasts");
        DailyStage stage = stageOf(record);
        int cursor = record.optInt("cursor", -1);
        // faces and firstSlots must have the same length. That length is 10, or 0 only up to the
        // first stage before the throw. cursor must lie in 0..casts, and casts may exceed cursor
        // by at most one, the mark for the subject now shown; for example cursor 2 allows 2 or 3
        // casts.
        if (stage == null
                || !"T0839".equals(record.optString("sourceVersion"))
                || !"simulation".equals(record.optString("ritualMode"))
                || record.optLong("startedAt") <= 0L
                || !(record.opt("reflection") instanceof String)
                || record.optInt("prepRecitations", -1) < 0
                || record.optInt("recitations", -1) < 0
                || faces == null || slots == null || casts == null
                || faces.length() != slots.length()
                || faces.length() != 10
                    && (faces.length() != 0 || stage.ordinal() > DailyStage.first.ordinal())
                || cursor < 0 || cursor > casts.length() || casts.length() > cursor + 1) return false;
        // Each face must equal FIRST_FACES of its stored slot, so a face can never disagree with
        // the slot it came from.
        for (int index = 0; index < slots.length(); index++) {
            int slot = slots.optInt(index, -1);
            if (slot < 0 || slot >= FIRST_FACES.length || FIRST_FACES[slot] != faces.optInt(index, -1))
                return false;
        }
        // There can never be more second casts than observed subjects. From summaryDaily on, there
        // must be exactly one cast per subject.
        List<Integer> subjects = observed(faces);
        if (casts.length() > subjects.size()
                || stage.ordinal() >= DailyStage.summaryDaily.ordinal()
                    && casts.length() != subjects.size()) return false;
        // Cast i must name the i-th observed subject and hold a mark from 0 to 3; a cast out of
        // order fails.
        for (int index = 0; index < casts.length(); index++) {
            JSONObject cast = casts.optJSONObject(index);
            if (cast == null || cast.optInt("index", -1) != subjects.get(index)
                    || cast.optInt("mark", -1) < 0 || cast.optInt("mark", -1) > 3) return false;
        }
        // A saved record must also be at doneDaily with dedicated set to true.
        return !finished || stage == DailyStage.doneDaily && record.optBoolean("dedicated");
    }
    /**
     * Subjects 0–2 read "body", 3–6 "speech" and 7–9 "mind", the same split groupOf uses.
     */
    private String dailyWheel(int index) { return dc(index < 3 ? "body" : index < 7 ? "speech" : "mind"); }
    /**
     * Builds a copy key such as "good4" or "bad4". Any face other than 1 reads the bad key, so
     * callers pass only observed faces or handle blanks first.
     */
    private String dailyAction(int index, int face) {
        return dc((face == 1 ? "good" : "bad") + index);
    }

    /**
     * Each round must be an array of exactly three Integer values from 0 to 3. An empty list of
     * rounds passes.
     */
    private static boolean validFaceRows(JSONArray rows) {
        if (rows == null) return false;
        for (int round = 0; round < rows.length(); round++) {
            JSONArray row = rows.optJSONArray(round);
            if (row == null || row.length() != 3) return false;
            for (int group = 0; group < 3; group++) {
                Object value = row.opt(group);
                // The instanceof check also rejects values stored as strings or other number
                // types.
                if (!(value instanceof Integer face) || face < 0 || face > 3) return false;
            }
        }
        return true;
    }

    /**
     * Checks purity drafts and saved purity records: fixed marker fields, well-formed rounds, and
     * a round count that fits the stage.
     */
    private static boolean validPurity(JSONObject record, boolean finished) {
        JSONArray rounds = record.optJSONArray("rounds");
        DailyStage stage = stageOf(record);
        if (stage == null || !validFaceRows(rounds)
                || !"daily".equals(record.optString("wheelType"))
                || !"T0839".equals(record.optString("sourceVersion"))
                || !"simulation".equals(record.optString("ritualMode"))
                || record.optLong("startedAt") <= 0L
                || !(record.opt("reflection") instanceof String)
                || record.optInt("prepRecitations", -1) < 0
                || record.optInt("recitations", -1) < 0) return false;
        // A saved purity record must be done, dedicated and hold all three rounds.
        if (finished)
            return stage == DailyStage.doneDaily && rounds.length() == 3
                    && record.optBoolean("dedicated");
        // While casting, fewer than three rounds are allowed, so the third round must move the
        // stage on in the same edit.
        if (stage == DailyStage.castPurity) return rounds.length() < 3;
        // From summaryDaily on, exactly three rounds are required. Stages before castPurity never
        // pass.
        return stage.ordinal() >= DailyStage.summaryDaily.ordinal() && rounds.length() == 3;
    }

    /**
     * Checks an archived daily-type record, choosing the check by the record's shape.
     */
    private static boolean validDaily(JSONObject record) {
        // A rounds record with a stage gets the full purity check. Without a stage, it needs only
        // three well-formed rounds and a text reflection.
        if (record.has("rounds"))
            return record.has("stage") ? validPurity(record, true)
                    : validFaceRows(record.optJSONArray("rounds"))
                    && record.optJSONArray("rounds").length() == 3
                    && record.opt("reflection") instanceof String;
        // A record with a list of second casts must pass the finished daily-cast check.
        if (record.has("secondCasts")) return validDailyCasts(record, true);
        // The last shape holds ten faces, each 0..2, and at most one subject and mark.
        JSONArray faces = record.optJSONArray("faces");
        if (faces == null || faces.length() != 10 || !(record.opt("reflection") instanceof String)) return false;
        boolean blank = true;
        for (int index = 0; index < 10; index++) {
            int face = faces.optInt(index, -1);
            if (face < 0 || face > 2) return false;
            if (face != 0) blank = false;
        }
        int subject = record.optInt("subject", -1);
        int mark = record.optInt("mark", -1);
        // When every face is blank, subject and mark must be absent. Otherwise subject must point
        // at a face that is not blank, and a missing subject reads as -1, which fails. mark must
        // be 0..3.
        return blank ? !record.has("subject") && !record.has("mark")
                : faces.optInt(subject, 0) > 0 && mark >= 0 && mark < 4;
    }

    /**
     * A primary action restyled with a rounded pill background.
     */
    private void dailyButton(String text, Runnable task) {
        Button button = action(text, true, task);
        button.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF285C45);
        shape.setCornerRadius(activity.dp(30));
        button.setBackground(shape);
    }

    /**
     * This overload draws the lighter, non-primary tile.
     */
    private void dailyTile(LinearLayout destination, String title, String detail,
                           int icon, Runnable task) {
        dailyTile(destination, title, detail, icon, task, false);
    }
    /**
     * Draws an icon-and-text row. With a null task the tile is only information: it has no click,
     * no focus and no caret.
     */
    private void dailyTile(LinearLayout destination, String title, String detail,
            int icon, Runnable task, boolean primary) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(activity.dp(9), activity.dp(6), activity.dp(9), activity.dp(6));
        tile.setMinimumHeight(activity.dp(46));
        tile.setElevation(activity.dp(2));
        if (task != null) {
            tile.setOnClickListener(view -> task.run());
            tile.setFocusable(true);
            // The spoken description joins the title and detail with a full stop so both are read.
            tile.setContentDescription(detail.isEmpty() ? title : title + "。 " + detail);
        }
        tile.setBackground(activity.background(primary ? 0xFF3F6042 : 0xFFFBF1DF));
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setColorFilter(primary ? 0xFFFFFFFF : 0xFF285C45);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
            activity.dp(28), activity.dp(28));
        imageParams.rightMargin = activity.dp(12);
        tile.addView(image, imageParams);
        LinearLayout copy = activity.vertical();
        label(copy, title);
        // label() has just added the title as the first child of copy, which is why index 0 is the
        // title view.
        if (primary) ((TextView) copy.getChildAt(0)).setTextColor(0xFFFFFFFF);
        if (!detail.isEmpty()) {
            TextView caption = activity.text(detail, 14);
            if (primary) caption.setTextColor(0xFFFFFFFF);
            copy.addView(caption);
        }
        tile.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (task != null) {
            ImageView caret = new ImageView(activity);
            caret.setImageDrawable(activity.icon(R.drawable.practice_caret_right, 16,
                primary ? 0xFFFFFFFF : 0xFF285C45));
            caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tile.addView(caret, new LinearLayout.LayoutParams(activity.dp(16), activity.dp(16)));
        }
        add(destination, tile, 5);
    }

    /**
     * Daily landing page: hero artwork with the title layered on top, three entry tiles, and a
     * notice card.
     */
    private void dailyLanding() {
        LinearLayout page = activity.vertical();
        FrameLayout hero = new FrameLayout(activity);
        // computeIfAbsent loads the hero image only on the first render, and later redraws reuse
        // the cached bitmap.
        hero.addView(activity.artwork(dailyArt.computeIfAbsent("daily-divination-hero.jpg",
            activity::loadArtwork)), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.setPadding(activity.dp(14), activity.dp(34), activity.dp(12), activity.dp(50));
        TextView heading = activity.text(dc("daily"), 29);
        heading.setTypeface(Typeface.SERIF, Typeface.BOLD);
        page.addView(heading);
        TextView detail = activity.text(dc("dailyLead"), 15);
        detail.setMaxWidth(activity.dp(218));
        page.addView(detail);
        hero.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams heroParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        heroParams.bottomMargin = activity.dp(9);
        hero.setMinimumHeight(activity.dp(212));
        body.addView(hero, heroParams);
        dailyTile(body, dc("firstEntry"), dc("firstEntryLead"),
            R.drawable.practice_flower_lotus, this::startDaily);
        dailyTile(body, dc("secondEntry"), dc("secondEntryLead"),
            R.drawable.practice_divination_wheel, this::openSecondEntry);
        dailyTile(body, dc("pure"), dc("purityLead"),
            R.drawable.practice_divination_wheel, this::openPurity);
        LinearLayout notices = card();
        paragraph(notices, dc("dailyDisclaimer"));
        paragraph(notices, dc("privacyDaily"));
    }

    /**
     * Creates a new daily draft only when none is held, so coming back while a draft is still in
     * memory resumes it.
     */
    private void startDaily() {
        // The fresh draft is built to pass validDailyCasts at dailyPreparation: empty faces and
        // slots, no casts and cursor 0.
        if (daily == null) {
            JSONObject draft = new JSONObject();
            putDaily(draft, "id", UUID.randomUUID().toString());
            putDaily(draft, "wheelType", "daily");
            putDaily(draft, "sourceVersion", "T0839");
            putDaily(draft, "ritualMode", "simulation");
            putDaily(draft, "startedAt", System.currentTimeMillis());
            putDaily(draft, "stage", DailyStage.dailyPreparation.name());
            putDaily(draft, "faces", new JSONArray());
            putDaily(draft, "firstSlots", new JSONArray());
            putDaily(draft, "secondCasts", new JSONArray());
            putDaily(draft, "cursor", 0);
            putDaily(draft, "prepRecitations", 0);
            putDaily(draft, "recitations", 0);
            putDaily(draft, "reflection", "");
            // If validation rejects the draft, a message has already been shown and the screen
            // does not change.
            if (!writeDaily(draft)) return;
        }
        navigate(Screen.DAILY_FLOW);
    }

    /**
     * If the first wheels are already cast, the second-wheel entry skips ahead before opening the
     * flow; with no draft, startDaily begins a new one at preparation.
     */
    private void openSecondEntry() {
        if (daily != null && stageOf(daily) == DailyStage.first
                && daily.optJSONArray("faces").length() == 10) {
            // When no face shows, there is nothing for the second wheel to check, so the flow goes
            // straight to the summary.
            DailyStage next = observed(daily.optJSONArray("faces")).isEmpty()
                    ? DailyStage.summaryDaily : DailyStage.second;
            if (!changeDaily(record -> putDaily(record, "stage", next.name()))) return;
        }
        startDaily();
    }

    private void secondEntry() {
        dailyHeading("secondEntry");
        paragraph(card(), dc("dailyIntroFirst"));
        dailyButton(dc("beginDaily"), this::openSecondEntry);
    }

    /**
     * Remembers the screen that opened purity so back returns there; LEARN is handled separately
     * in back.
     */
    void openPurity() { purityParent = screen; navigate(Screen.PURITY); }

    /**
     * Shared header for daily screens: back, a centred title and an info button, then a lotus
     * artwork strip.
     */
    private void dailyHeading(String key) {
        FrameLayout header = new FrameLayout(activity);
        ImageButton back = new ImageButton(activity);
        back.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x24285C45),
            null,
            new ColorDrawable(0xFFFFFFFF)
        ));
        back.setImageDrawable(activity.icon(R.drawable.practice_caret_left, 23, 0xFF285C45));
        back.setContentDescription(t("Back", "返回", "返回"));
        // Routes through the activity's back handling, which ends up in back(), so the header
        // button and the system back press behave the same.
        back.setOnClickListener(view -> activity.onBackPressed());
        header.addView(back, new FrameLayout.LayoutParams(
            activity.dp(48), activity.dp(48), Gravity.START));
        TextView title = activity.text(dc(key), 23);
        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48));
        titleParams.leftMargin = activity.dp(48);
        titleParams.rightMargin = activity.dp(48);
        header.addView(title, titleParams);
        ImageButton about = new ImageButton(activity);
        about.setBackgroundColor(Color.TRANSPARENT);
        about.setImageResource(android.R.drawable.ic_menu_info_details);
        about.setColorFilter(0xFF285C45);
        about.setContentDescription(t("About this practice", "修持说明", "修持說明"));
        about.setOnClickListener(view -> new AlertDialog.Builder(activity)
            .setTitle(about.getContentDescription())
            .setMessage(dc("dailyDisclaimer"))
            .setPositiveButton(t("Done", "完成", "完成"), null)
            .show());
        header.addView(about, new FrameLayout.LayoutParams(
            activity.dp(48), activity.dp(48), Gravity.END));
        body.addView(header);
        body.addView(activity.artwork(
            dailyArt.computeIfAbsent("vow-home-lotus.jpg", activity::loadArtwork)),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(60)));
    }

    /**
     * Opens the sutra text in an external viewer.
     */
    private void sutraLink(LinearLayout layout) {
        externalSource(layout, dc("studyUpper"), "https://deerpark.app/cbeta/T0839/1");
    }

    /**
     * A counter card for the given field of the active draft, so it works for both daily and
     * purity. Each tap adds one through changeDaily and redraws only if the write is kept.
     */
    private void countDaily(String eyebrow, String field) {
        LinearLayout card = card();
        label(card, dc(eyebrow) + " · " + activeDaily().optInt(field));
        paragraph(card, dc("nameDaily"));
        action(card, dc("countRecite"), false,
            () -> { if (changeDaily(record -> putDaily(record, field, record.optInt(field) + 1))) redraw.run(); });
    }

    /**
     * Preparation stage of the daily flow. The start button moves to the first stage, whose empty
     * faces still pass validation.
     */
    private void dailyPreparation() {
        dailyHeading("dailyPreparation");
        paragraph(body, dc("dailyIntroFirst"));
        LinearLayout study = disclosure(dc("ritualStudyMode"), false);
        paragraph(study, dc("ritualStudyText"));
        sutraLink(study);
        externalSource(study, t("Read the traditional practice guide", "查看传统行法", "查看傳統行法"),
            "https://deerpark.app/cbeta/X1485");
        countDaily("prepCount", "prepRecitations");
        LinearLayout simulation = card();
        label(simulation, dc("ritualSimMode"));
        paragraph(simulation, dc("ritualSimText"));
        dailyButton(dc("startSimulation"), () -> advanceDaily(DailyStage.first, null));
    }

    private void dailyStep(String number, String title) {
        LinearLayout card = card();
        TextView badge = activity.text(dc(number), 17);
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        paragraph(card, dc(title));
    }

    /**
     * Three wheels used only as decoration on the home screen, each showing one fixed label on all
     * four faces.
     */
    private void woodTray() {
        LinearLayout row = new LinearLayout(activity);
        row.setBackground(activity.background(0xFFEDDCC0));
        row.setElevation(activity.dp(2));
        String[] keys = {"firstLabel", "secondLabel", "thirdLabel"};
        String[] preview = {dc("good0"), "━", "1"};
        for (int index = 0; index < 3; index++) {
            LinearLayout cell = activity.vertical();
            String face = preview[index];
            // The start time is 0L, the same value wheelGrid passes for wheels that were not just
            // thrown.
            cell.addView(new WoodenWheel(activity, new String[] {face, face, face, face},
                0, 0, 0L), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)));
            TextView label = activity.text(dc(keys[index]), 12);
            label.setGravity(Gravity.CENTER);
            cell.addView(label);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        add(body, row, 6);
    }

    /**
     * Draws a wheel grid. With 10 columns it draws two rows of five first wheels, captioned with
     * actions; with 3 it draws one row of group wheels captioned with group names.
     */
    private void wheelGrid(int columns, JSONArray faces, int focus, JSONArray slots) {
        // Only 10 and 3 are passed, giving two rows of 5 or one row of 3.
        int cellsPerRow = columns == 10 ? 5 : 3;
        for (int start = 0; start < columns; start += cellsPerRow) {
            LinearLayout row = new LinearLayout(activity);
            for (int index = start; index < start + cellsPerRow; index++) {
                int visibleFace = faces == null ? -1 : faces.optInt(index, -1);
                // For first wheels the stored slot is the face to turn to. Without slots, the
                // visible face is mapped back to a slot: 1 to 0, 2 to 2, and blank or missing to
                // 1. Group wheels show the mark, with a missing mark drawn as face 0.
                int displayFace = columns == 10
                        ? (slots == null ? visibleFace == 1 ? 0 : visibleFace == 2 ? 2 : 1
                            : slots.optInt(index, 1)) : Math.max(0, visibleFace);
                // Wheels not yet cast get empty labels. First-wheel labels follow the slot order
                // good, blank, bad, blank, the same layout as FIRST_FACES.
                String[] labels = visibleFace < 0 ? new String[] {"", "", "", ""}
                        : columns == 10 ? new String[] {dc("good" + index), "", dc("bad" + index), ""}
                        : new String[] {"━", "╴", "▰", "▱"};
                // Each wheel starts 35 ms after the one before, so wheel 4 starts 140 ms after the
                // throw. Wheels with no value get 0 and do not animate.
                long started = visibleFace >= 0 && dailyThrowStart != 0L
                        ? dailyThrowStart + index * 35L : 0L;
                LinearLayout cell = activity.vertical();
                cell.addView(new WoodenWheel(
                    activity,
                    labels,
                    columns == 10 ? 1 : 0,
                    displayFace,
                    started
                ), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(44)));
                // An uncast first wheel shows its 1-based number, a blank face shows the blank
                // text, and any other face shows its action.
                TextView caption = activity.text(
                    columns == 10 ? visibleFace < 0 ? String.valueOf(index + 1)
                                : visibleFace == 0 ? dc("blankFace") : dailyAction(index, visibleFace)
                        : dc(DAILY_GROUPS[index]), 12);
                caption.setGravity(Gravity.CENTER);
                cell.addView(caption);
                // Highlights the focused cell; -1 highlights none.
                if (index == focus) cell.setBackground(activity.background(0xFFEEE2C3));
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            add(body, row, 4);
        }
    }

    /**
     * The plain-language disclosure starts open.
     */
    private LinearLayout plainResult() {
        return disclosure(dc("plainResult"), true);
    }

    private void plainFirst(JSONArray faces) { firstExplanation(plainResult(), faces); }

    private void resultDivider(LinearLayout card) {
        View line = new View(activity);
        line.setBackgroundColor(PracticeColors.BORDER);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(1));
        params.setMargins(0, activity.dp(10), 0, activity.dp(8));
        card.addView(line, params);
    }

    /**
     * Writes the lead text, then one divided section per observed subject with its action and
     * topic. With no observed subject, only the all-blank lead is written.
     */
    private void firstExplanation(LinearLayout card, JSONArray faces) {
        List<Integer> used = observed(faces);
        paragraph(card, dc(used.isEmpty() ? "plainBlank" : "plainFirst"));
        for (int subject : used) {
            resultDivider(card);
            label(card, dailyAction(subject, faces.optInt(subject)));
            paragraph(card, dc("plainTopic" + subject));
        }
    }

    /**
     * A plain reading that fits when the mark's quality matches the face, or a mismatch text
     * otherwise.
     */
    private void plainSecond(int face, int mark) {
        paragraph(plainResult(), dc(sameQuality(face, mark) ? "plainMark" + mark : "plainMismatch"));
    }

    private String quality(int face) {
        return dc(face == 1 ? "goodQuality" : "badQuality");
    }

    /**
     * Lists every first wheel by group, with both possible actions shown for blank faces.
     */
    private void rawFirst(JSONArray faces) {
        LinearLayout card = disclosure(dc("rawFirst"), false);
        for (int index = 0; index < faces.length(); index++) {
            // A group label, with a divider from the group before, starts at indices 0, 3 and 7.
            if (index == 0 || groupOf(index) != groupOf(index - 1)) {
                if (index > 0) resultDivider(card);
                label(card, dailyWheel(index));
            }
            int face = faces.optInt(index);
            // A blank wheel shows both its good and bad actions, since neither was indicated.
            String action = face == 0 ? dc("good" + index) + " / " + dc("bad" + index)
                    : dailyAction(index, face);
            LinearLayout row = new LinearLayout(activity);
            row.setPadding(0, activity.dp(4), 0, activity.dp(4));
            row.addView(activity.text(String.valueOf(index + 1), 13),
                new LinearLayout.LayoutParams(activity.dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(activity.text(action, 16),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView status = activity.text(face == 0 ? dc("blankFace") : quality(face), 13);
            status.setPadding(activity.dp(8), 0, 0, 0);
            row.addView(status);
            card.addView(row);
        }
    }

    /**
     * First-wheel stage. It has two states: before the throw, when faces is empty, and after it,
     * when the results are shown.
     */
    private void dailyFirstStage() {
        JSONArray faces = daily.optJSONArray("faces");
        List<Integer> subjects = observed(faces);
        // The header switches from the cast title to the result title once faces are stored.
        dailyHeading(faces.length() == 0 ? "first" : "firstResultTitle");
        wheelGrid(10, faces, -1, daily.optJSONArray("firstSlots"));
        // Before the throw: an explanation, a face guide and the cast button.
        if (faces.length() == 0) {
            dailyStep("firstBadge", "firstLead");
            LinearLayout guide = disclosure(dc("wheelFaceGuide"), false);
            for (int index = 0; index < 10; index++)
                paragraph(guide, dailyWheel(index) + " · " + dc("good" + index) + " / "
                        + dc("bad" + index) + " · " + dc("emptyTwo"));
            // The check below uses the current draft rather than the one this screen was drawn
            // from, so a second tap before the redraw cannot cast again.
            dailyButton(dc("castDaily"), () -> {
                if (daily.optJSONArray("firstSlots").length() != 0) return;
                JSONArray slots = new JSONArray();
                JSONArray visible = new JSONArray();
                for (int index = 0; index < 10; index++) {
                    // Each wheel draws its own slot; the visible face is derived from that slot so
                    // both arrays pass validation together.
                    int slot = dailyRandom.nextInt(4);
                    slots.put(slot);
                    visible.put(FIRST_FACES[slot]);
                }
                // The animation start is recorded only after the edit is stored, so a rejected
                // write shows no throw.
                if (changeDaily(record -> {
                        putDaily(record, "firstSlots", slots);
                        putDaily(record, "faces", visible);
                    })) { dailyThrowStart = SystemClock.uptimeMillis(); redraw.run(); }
            });
            return;
        }
        LinearLayout results = card();
        label(results, dc("worklist"));
        if (subjects.isEmpty()) paragraph(results, dc("allBlank"));
        else {
            List<String> actions = new ArrayList<>();
            for (int subject : subjects)
                actions.add(dailyAction(subject, faces.optInt(subject)));
            paragraph(results, String.join(" · ", actions));
        }
        // With no observed subject the second stage is skipped and the flow goes to the summary.
        dailyButton(dc(subjects.isEmpty() ? "goSummary" : "dailySecondReady"), () -> advanceDaily(
                subjects.isEmpty() ? DailyStage.summaryDaily : DailyStage.second, null));
        LinearLayout plain = card();
        label(plain, dc("plainResult"));
        firstExplanation(plain, faces);
        rawFirst(faces);
        LinearLayout line = disclosure(dc("learnSource"), false);
        paragraph(line, dc("quote1"));
        sutraLink(line);
    }

    private void correspondence(LinearLayout card, int face, int mark) {
        boolean match = sameQuality(face, mark);
        label(card, dc("checkQuality"));
        paragraph(card, dc(match ? "qualityMatch" : "qualityMismatch"));
        paragraph(card, dc(match ? "experienceCheck" : "mismatchWarning"));
    }

    /**
     * Shows the subject at cursor, its single group wheel, and either the cast button or the
     * recorded mark and reading.
     */
    private void dailySecondStage() {
        JSONArray faces = daily.optJSONArray("faces");
        JSONArray marks = daily.optJSONArray("secondCasts");
        List<Integer> subjects = observed(faces);
        int cursor = daily.optInt("cursor");
        // Validation allows cursor to equal the number of subjects only from the summary on, so at
        // this stage the early return draws nothing.
        if (cursor >= subjects.size()) return;
        int subject = subjects.get(cursor);
        int group = groupOf(subject);
        int face = faces.optInt(subject);
        JSONObject recorded = marks.optJSONObject(cursor);
        // A mark exists only after the cast for this cursor; -1 means the button is still needed.
        int mark = recorded == null ? -1 : recorded.optInt("mark");
        dailyHeading("second");
        dailyStep("secondBadge", "worklistText");
        dailyTile(body, dc("activeObservation") + " · " + (cursor + 1) + "/" + subjects.size(),
                dailyWheel(subject) + " · " + dailyAction(subject, face) + " · " + quality(face),
                DAILY_ICONS[group], null);
        JSONArray groupedMarks = new JSONArray();
        // Only the subject's own group wheel carries the mark; the other two get -1 and draw
        // blank.
        for (int index = 0; index < 3; index++) groupedMarks.put(index == group ? mark : -1);
        wheelGrid(3, groupedMarks, group, null);
        // Before the cast, the screen ends with the cast button.
        if (mark < 0) {
            dailyButton(dc("cast2"), () -> {
                // Casts only while this cursor has no mark yet, so a quick double tap cannot add a
                // second mark.
                if (daily.optInt("cursor") != cursor || daily.optJSONArray("secondCasts").length() != cursor) return;
                JSONObject record = new JSONObject();
                putDaily(record, "index", subject);
                putDaily(record, "mark", dailyRandom.nextInt(4));
                if (changeDaily(updated -> updated.optJSONArray("secondCasts").put(record))) {
                    dailyThrowStart = SystemClock.uptimeMillis(); redraw.run();
                }
            });
            return;
        }
        LinearLayout summary = card();
        paragraph(summary, dc("face" + mark));
        label(summary, dc("checkQuality"));
        paragraph(summary, dc(sameQuality(face, mark) ? "plainMark" + mark : "plainMismatch"));
        // Moves to the next subject, or after the last one to the summary, where validation then
        // needs one cast per subject.
        dailyButton(dc(cursor + 1 < subjects.size() ? "nextObservation" : "goSummary"), () -> {
            // Ignores a tap from a screen whose cursor has already moved on.
            if (daily.optInt("cursor") != cursor) return;
            advanceDaily(cursor + 1 < subjects.size()
                    ? DailyStage.second : DailyStage.summaryDaily,
                    record -> putDaily(record, "cursor", cursor + 1));
        });
        LinearLayout plain = disclosure(dc("dailyDetails"), false);
        // Points body at the disclosure so that helpers which write to body, including the card
        // made by plainSecond, end up inside it; body is put back afterwards.
        LinearLayout previous = body;
        body = plain;
        plainSecond(face, mark);
        paragraph(body, dc("quote2"));
        paragraph(body, dc("quoteFace" + mark));
        sutraLink(body);
        body = previous;
        // Opens learning focused on this group and mark. The focus is set after navigate resets
        // learning, so it takes effect.
        action(dc("tutorialHelp"), false, () -> navigate(Screen.LEARN,
                () -> learning.focusSecond(group, Math.max(mark, 0))));
    }

    /**
     * Shows the raw first wheels and one card per second cast. It serves both the live summary and
     * archived records, including the older shape with a single subject and mark.
     */
    private void combinedResult(JSONObject record) {
        JSONArray faces = record.optJSONArray("faces");
        rawFirst(faces);
        JSONArray casts = record.optJSONArray("secondCasts");
        // Records without secondCasts are turned into a list of zero or one cast, so the loop
        // below handles both shapes.
        if (casts == null) {
            casts = new JSONArray();
            if (record.has("subject")) {
                JSONObject cast = new JSONObject();
                putDaily(cast, "index", record.optInt("subject"));
                putDaily(cast, "mark", record.optInt("mark"));
                casts.put(cast);
            }
        }
        // With no second casts, the plain first-wheel reading is shown instead.
        if (casts.length() == 0) plainFirst(faces);
        for (int index = 0; index < casts.length(); index++) {
            JSONObject cast = casts.optJSONObject(index);
            int subject = cast.optInt("index");
            int mark = cast.optInt("mark");
            int face = faces.optInt(subject);
            LinearLayout card = card();
            label(card, dailyWheel(subject) + " · "
                    + dailyAction(subject, face) + " · " + quality(face));
            paragraph(card, dc("face" + mark));
            correspondence(card, face, mark);
            label(card, dc("plainResult"));
            paragraph(card, dc(sameQuality(face, mark) ? "plainMark" + mark : "plainMismatch"));
            paragraph(card, dc("plainTopic" + subject));
            paragraph(disclosure(dc("source"), false), dc("quoteFace" + mark));
        }
        sutraLink(body);
    }

    /**
     * Shows the dedication time and counts for dedicated records, then the repair and reflection
     * notes if they are not empty.
     */
    private void dailyReceipt(JSONObject record) {
        if (record.optBoolean("dedicated")) {
            LinearLayout card = card();
            label(card, dc("dedicatedDaily"));
            paragraph(card, DateFormat.getDateTimeInstance()
                    .format(new Date(record.optLong("completedAt"))));
            paragraph(card, dc("prepCount") + " · " + record.optInt("prepRecitations"));
            paragraph(card, dc("countDaily") + " · " + record.optInt("recitations"));
        }
        // A missing repair reads as an empty string and is skipped.
        if (!record.optString("repair").isEmpty()) {
            label(body, dc("repair"));
            paragraph(body, record.optString("repair"));
        }
        if (!record.optString("reflection").isEmpty()) {
            label(body, dc("reflect"));
            paragraph(body, record.optString("reflection"));
        }
    }

    /**
     * Adds an editor bound to one text field of the active draft.
     */
    private void editDailyNote(String eyebrow, String field) {
        edit(dc(eyebrow), activeDaily().optString(field), 1000);
        // Each keystroke is stored through changeDaily without a redraw, so the draft follows the
        // text while the same EditText stays on screen.
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                changeDaily(record -> putDaily(record, field, value.toString()));
            }
            @Override public void afterTextChanged(Editable value) { }
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
        });
    }

    /**
     * Draws the active daily or purity draft at its stored stage and ends with a pause button.
     */
    private void dailyFlow() {
        boolean purity = isPurityFlow();
        JSONObject record = activeDaily();
        // With no draft, for example after a discard, the landing or info screen is drawn in place
        // of the flow.
        if (record == null) { if (purity) purityInfo(); else dailyLanding(); return; }
        DailyStage stage = stageOf(record);
        // An unknown stage draws nothing, not even the pause button.
        if (stage == null) return;
        switch (stage) {
            case dailyPreparation -> dailyPreparation();
            case first -> dailyFirstStage();
            case second -> dailySecondStage();
            case castPurity -> purityCast(record);
            case summaryDaily -> {
                dailyHeading(purity ? "pure" : "summaryDaily");
                if (purity) purityOutcome(record);
                else {
                    int observed = record.optJSONArray("secondCasts").length();
                    paragraph(body, observed == 0 ? dc("allBlank")
                            : dc("dailyObserved").replace("{n}", String.valueOf(observed)));
                }
                dailyButton(dc("dailyClose"), () -> advanceDaily(DailyStage.repentDaily, null));
                LinearLayout traceCard = disclosure(dc("dailyDetails"), false);
                LinearLayout previous = body;
                body = traceCard;
                if (purity) {
                    purityRows(record.optJSONArray("rounds"));
                    sutraLink(body);
                    methodLink();
                }
                else combinedResult(record);
                body = previous;
            }
            // These four stages share one closing screen; only settleDaily opens the settle
            // section at first.
            case repentDaily, reciteDaily, settleDaily, dedicate -> {
                dailyHeading("dailyClose");
                paragraph(body, dc("repentDailyText"));
                editDailyNote("repair", "repair");
                editDailyNote("reflect", "reflection");
                countDaily("countDaily", "recitations");
                action(dc("openMantraDaily"), false, () -> activity.openDivinationEssential("mantra"));
                // The settle section starts open only at settleDaily.
                LinearLayout settle = disclosure(dc("settleDaily"), stage == DailyStage.settleDaily);
                paragraph(settle, dc("settleDailyText"));
                paragraph(settle, dc("settleVowDaily"));
                LinearLayout origin = card();
                label(origin, dc("traditionalDedication"));
                paragraph(origin, dc("traditionalPrayerDaily"));
                sutraLink(origin);
                LinearLayout modern = card();
                label(modern, dc("modernDedication"));
                paragraph(modern, dc("prayer"));
                // Marks the draft done, timestamped and dedicated in one edit, then saves the
                // updated draft, which activeDaily now returns.
                dailyButton(dc("dailyFinish"), () -> {
                    if (changeDaily(updated -> {
                        putDaily(updated, "stage", DailyStage.doneDaily.name());
                        putDaily(updated, "completedAt", System.currentTimeMillis());
                        putDaily(updated, "dedicated", true);
                    })) saveDaily(activeDaily(), purity);
                });
            }
            // Shown if a finished draft is still held, for example when the save after finishing
            // failed; the save button tries again.
            case doneDaily -> {
                dailyHeading("doneDaily");
                dailyReceipt(record);
                dailyButton(dc("saveDaily"), () -> {
                    saveDaily(record, purity); });
                action(dc("returnDailyToday"), false, activity::returnToTodayFromDivination);
                action(dc("learn"), false, () -> navigate(Screen.LEARN));
            }
        }
        // navigate to DAILY or PURITY runs discardPractice, so the in-memory draft is dropped when
        // the user leaves here.
        action(dc("pauseDaily"), false, () -> navigate(purity ? Screen.PURITY : Screen.DAILY));
    }

    /**
     * Saves only a record that passes the finished check and is written under the daily key, which
     * it then moves to the top. After that it clears the draft and opens the saved view.
     */
    private void saveDaily(JSONObject record, boolean purity) {
        if (record == null || !validDaily(record) || !writeRecords(record, record.optString("id"))) return;
        selected = record;
        // Clears only the draft of the flow being saved; the other draft stays.
        writeDaily(null, purity);
        directRecord = false;
        // Back from the saved view returns to the landing page of the matching flow.
        recordParent = purity ? Screen.PURITY : Screen.DAILY;
        navigate(Screen.SAVED);
    }

    /**
     * Saved-record view for daily and purity records, with the same result sections as the live
     * summary plus the receipt and archive actions.
     */
    private void archivedDaily(JSONObject record) {
        heading(dc(record.has("rounds") ? "pure" : "daily"));
        paragraph(body, dc("historicSimulation"));
        paragraph(body, DateFormat.getDateTimeInstance()
            .format(new Date(record.optLong("completedAt"))));
        if (record.has("rounds")) purityResult(record);
        else {
            wheelGrid(10, record.optJSONArray("faces"), -1, record.optJSONArray("firstSlots"));
            combinedResult(record);
        }
        dailyReceipt(record);
        paragraph(body, dc("saved"));
        action(historyTitle(), true, () -> { directRecord = false; navigate(Screen.HISTORY); });
        action(dc("returnDailyToday"), false, activity::returnToTodayFromDivination);
        action(dc("learn"), false, () -> navigate(Screen.LEARN));
        action(t("Delete record", "删除记录", "刪除記錄"), false, () -> confirmDelete(record));
    }

    /**
     * Shows the latest round on the wheel grid, then one card per round listing the face of each
     * group.
     */
    private void purityRows(JSONArray rounds) {
        // With no rounds, index -1 gives null and the grid draws three wheels with no labels.
        wheelGrid(3, rounds.optJSONArray(rounds.length() - 1), -1, null);
        for (int round = 0; round < rounds.length(); round++) {
            LinearLayout card = card();
            label(card, dc("round") + " " + (round + 1));
            for (int group = 0; group < 3; group++)
                paragraph(card, dc(DAILY_GROUPS[group]) + " · "
                        + dc("face" + rounds.optJSONArray(round).optInt(group)));
        }
    }

    /**
     * The purity casting stage: earlier rounds are shown, and the button casts the next one.
     */
    private void purityCast(JSONObject record) {
        dailyHeading("pure");
        paragraph(body, dc("pureCastIntro"));
        JSONArray rounds = record.optJSONArray("rounds");
        purityRows(rounds);
        // next is the 1-based number of the round about to be cast, shown as "n/3".
        int next = rounds.length() + 1;
        dailyButton(dc("pureCast") + " · " + next + "/3", () -> {
            // Rechecks the live purity draft so a stale or repeated tap does not add an extra
            // round.
            if (!isPurityFlow() || purity == null || stageOf(purity) != DailyStage.castPurity
                    || purity.optJSONArray("rounds").length() != next - 1) return;
            JSONArray round = new JSONArray();
            for (int group = 0; group < 3; group++) round.put(dailyRandom.nextInt(4));
            // The third round moves the stage to the summary in the same edit; with the stage left
            // at castPurity, three rounds would fail validPurity.
            if (changeDaily(updated -> {
                updated.optJSONArray("rounds").put(round);
                if (next == 3) putDaily(updated, "stage", DailyStage.summaryDaily.name());
            })) { dailyThrowStart = SystemClock.uptimeMillis(); redraw.run(); }
        });
    }

    /**
     * The outcome is "all good" only when every face in every round is 0 or 1, the same split
     * sameQuality uses.
     */
    private void purityOutcome(JSONObject record) {
        JSONArray rounds = record.optJSONArray("rounds");
        boolean allGood = true;
        // Any face of 2 or more in any round switches the outcome to mixed.
        for (int round = 0; round < rounds.length(); round++)
            for (int group = 0; group < 3; group++)
                if (rounds.optJSONArray(round).optInt(group) >= 2) allGood = false;
        LinearLayout card = card();
        label(card, dc("pureOutcome"));
        paragraph(card, dc(allGood ? "pureAllGood" : "pureMixed"));
        paragraph(card, dc("pureBoundary"));
    }

    private void purityResult(JSONObject record) {
        purityOutcome(record);
        LinearLayout detail = disclosure(dc("dailyDetails"), false);
        LinearLayout before = body;
        body = detail;
        purityRows(record.optJSONArray("rounds"));
        sutraLink(body);
        methodLink();
        body = before;
    }

    /**
     * Creates a purity draft at castPurity with no rounds, which validPurity accepts, unless one
     * is already held.
     */
    private void startPurity() {
        if (purity == null) {
            JSONObject draft = new JSONObject();
            putDaily(draft, "id", UUID.randomUUID().toString());
            putDaily(draft, "wheelType", "daily");
            putDaily(draft, "sourceVersion", "T0839");
            putDaily(draft, "ritualMode", "simulation");
            putDaily(draft, "startedAt", System.currentTimeMillis());
            putDaily(draft, "stage", DailyStage.castPurity.name());
            putDaily(draft, "rounds", new JSONArray());
            putDaily(draft, "prepRecitations", 0);
            putDaily(draft, "recitations", 0);
            putDaily(draft, "reflection", "");
            // A rejected draft leaves the screen where it is after the message.
            if (!writeDaily(draft, true)) return;
        }
        navigate(Screen.PURITY_FLOW);
    }

    /**
     * Purity info page: start button, an optional date kept in preferences, and study and practice
     * links.
     */
    private void purityInfo() {
        dailyHeading("pure");
        paragraph(body, dc("pureInfoText"));
        LinearLayout prepare = card();
        label(prepare, dc("purePrepare"));
        paragraph(prepare, dc("pureInvocation"));
        dailyButton(dc("pureStart"), this::startPurity);
        // The date is stored as ISO text from LocalDate.toString and read back with
        // LocalDate.parse.
        String savedDate = preferences.getString(PURITY_DATE, "");
        LinearLayout date = card();
        action(date, dc("pureDate") + (savedDate.isEmpty() ? "" : " · " + savedDate), false, () -> {
            LocalDate selecting = savedDate.isEmpty() ? LocalDate.now() : LocalDate.parse(savedDate);
            DatePickerDialog picker = new DatePickerDialog(activity, (view, year, month, day) -> {
                // DatePicker months start at 0, so month index 2 is stored as month 3; the value
                // given to the picker subtracts one again.
                String chosen = LocalDate.of(year, month + 1, day).toString();
                if (preferences.edit().putString(PURITY_DATE, chosen).commit()) redraw.run();
                else showMessage(storageFailure());
            }, selecting.getYear(), selecting.getMonthValue() - 1, selecting.getDayOfMonth());
            // The picker cannot choose a date later than now.
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.show();
        });
        if (!savedDate.isEmpty()) {
            paragraph(date, dc("pureDateSaved"));
            action(date, dc("clearPureDate"), false, () -> {
                if (preferences.edit().remove(PURITY_DATE).commit()) redraw.run();
                else showMessage(storageFailure());
            });
        }
        LinearLayout method = disclosure(dc("markStudy"), false);
        for (int face = 0; face < 4; face++) paragraph(method, dc("face" + face));
        LinearLayout references = disclosure(dc("studyResources"), false);
        paragraph(references, dc("pureScope"));
        sutraLink(references);
        externalSource(references, t("Read the traditional practice guide", "查看传统行法", "查看傳統行法"),
            "https://deerpark.app/cbeta/X1485");
        action(dc("learn"), false, () -> navigate(Screen.LEARN));
        action(dc("repentDaily"), false, () -> activity.openDivinationEssential("repentance"));
        action(dc("openMantraDaily"), false, () -> activity.openDivinationEssential("mantra"));
        action(dc("dedicate"), false, () -> activity.openDivinationEssential("dedication"));
        action(dc("returnDailyToday"), false, activity::returnToTodayFromDivination);
    }

    /** Drops the in-progress matter session and any daily or purity draft. */
    void discardPractice() {
        // Matter fields are reset only when a session exists; both daily drafts are always
        // dropped.
        if (session != null) resetMatter();
        purity = null; daily = null;
    }

    /**
     * Starts a new matter session with a fresh random id after clearing all matter state.
     */
    private void begin() { resetMatter(); session = UUID.randomUUID().toString(); }

    /**
     * Clears all matter session state back to its start values.
     */
    private void resetMatter() {
        // The bump comes first, so any cast or report reply still in flight sees a different
        // generation and is ignored.
        generation++;
        // A quiet interval cut short by a reset sends no notification.
        stopQuiet(false);
        version = null;
        session = null;
        expiresAt = null;
        setCastDeadline(0);
        casts = new JSONArray();
        reflection = "";
        question = "";
        category = "";
        entry = null;
        failedResultKey = null;
        pendingResultKey = null;
        resultKey = null;
        entryLanguage = null;
        keepQuestion = false;
        saved = false;
        expired = false;
        pendingCast = false;
        reportInput = null;
        commitment = null;
        report = null;
        reportMessage = null;
        pendingReport = false;
        dedicationId = null;
        recitations = 0;
        quietSeconds = 60;
    }

    private void sections(String field) { sections(field, null); }

    /**
     * Draws one card per section of the content array, optionally only the section with the given
     * id, with one button per source anchor.
     */
    private void sections(String field, String id) {
        JSONArray sections = content.optJSONArray(field);
        for (int index = 0; index < sections.length(); index++) {
            JSONObject section = sections.optJSONObject(index);
            // With an id, every other section is skipped.
            if (id != null && !id.equals(section.optString("id"))) continue;
            LinearLayout card = card();
            label(card, section.optString("title"));
            paragraph(card, section.optString("text"));
            JSONArray anchors = section.optJSONArray("sourceAnchors");
            for (int anchor = 0; anchor < anchors.length(); anchor++) {
                JSONObject source = anchors.optJSONObject(anchor);
                action(card, source.optString("scriptureTitle"), false,
                    () -> showSource(source));
            }
        }
    }

    private void methodLink() {
        externalSource(t("Read the traditional practice guide", "查看传统行法", "查看傳統行法"),
            "https://deerpark.app/cbeta/X1485");
    }

    private void externalSource(String label, String url) {
        externalSource(body, label, url);
    }

    /**
     * Opens the URL in an external viewer; when no app can handle it, a message is shown instead.
     */
    private void externalSource(LinearLayout destination, String label, String url) {
        action(destination, label, false, () -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try { activity.startActivity(intent); }
            catch (ActivityNotFoundException ignored) { showMessage(unavailable()); }
        });
    }

    private void portrait() {
        ImageView image = activity.artwork("ksitigarbha-portrait-1.jpg");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        image.setContentDescription(t("Ksitigarbha Bodhisattva",
                "地藏菩萨圣像", "地藏菩薩聖像"));
        body.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(196)));
    }

    /**
     * Seconds left, rounded up: 1500 ms left gives (1500+999)/1000 = 2. A past deadline gives 0,
     * and a stopped timer reports its saved length.
     */
    private int quietRemaining() {
        return quietUntil == 0 ? quietSeconds
                : (int) Math.max(0, (quietUntil - System.currentTimeMillis() + 999) / 1000);
    }

    /** Starts the quiet interval and schedules its reminder. */
    private void startQuiet() {
        // After an interval has run out, quietSeconds is 0, so starting again runs a full 60
        // seconds.
        quietUntil = System.currentTimeMillis() + (quietSeconds == 0 ? 60 : quietSeconds) * 1000L;
        try {
            JSONObject reminder = new JSONObject()
                .put("id", session)
                .put("deadline", quietUntil);
            // The reminder is scheduled only after its preference is committed, so a failed save
            // leaves nothing scheduled.
            if (preferences.edit().putString(QUIET_REMINDER, reminder.toString()).commit()) {
                PracticeTimedReminder.schedule(activity, QUIET_REMINDER, reminder, locale.get());
                activity.ensurePracticeNotificationPermission();
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Pauses or ends a running quiet interval and keeps the seconds left, so a later start resumes
     * from there.
     */
    private void stopQuiet(boolean complete) {
        if (quietUntil == 0) return;
        // Reaches 0 only when the deadline has passed, which is the only case where a notification
        // is sent.
        quietSeconds = quietRemaining();
        // Notify once when the interval has run out, then clear the scheduled reminder.
        if (complete && quietSeconds == 0)
            PracticeTimedReminder.notifyOnce(activity, QUIET_REMINDER, session,
                quietUntil, locale.get(), activity.isPracticeForeground());
        // The saved reminder and the scheduled one are both cleared whether or not the interval
        // finished.
        preferences.edit().remove(QUIET_REMINDER).commit();
        PracticeTimedReminder.cancel(activity, QUIET_REMINDER);
        quietUntil = 0;
    }

    /**
     * Quiet-interval screen: duration choices, a clock, start or pause, and continue.
     */
    private void preparation() {
        heading(t("Settle before practice", "净心准备", "淨心準備"));
        paragraph(card(), t("Find a quiet place and let your posture settle. Set aside other concerns and bring Ksitigarbha’s vow to mind.",
                "找一个安静的地方，让身心自然安稳。暂放外缘，忆念地藏菩萨本愿。",
                "找一個安靜的地方，讓身心自然安穩。暫放外緣，憶念地藏菩薩本願。"));
        LinearLayout card = card();
        TextView clock = activity.text("", 27);
        clock.setGravity(Gravity.CENTER);
        card.addView(clock);
        LinearLayout durations = new LinearLayout(activity);
        for (int seconds : new int[] {30, 60, 120}) {
            Button button = activity.button(t(seconds + " s", seconds + " 秒", seconds + " 秒"), false, () -> {
                // Picking a duration stops a running interval without a notification and sets the
                // new length.
                stopQuiet(false);
                quietSeconds = seconds;
                redraw.run();
            });
            button.setGravity(Gravity.CENTER); button.setMinWidth(0);
            durations.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        card.addView(durations);
        action(card, quietUntil == 0 ? t("Start timer", "开始计时", "開始計時")
                : t("Pause timer", "暂停计时", "暫停計時"), false,
            () -> {
                if (quietUntil == 0) startQuiet();
                else stopQuiet(true);
                redraw.run();
            });
        // Updates the clock every 250 ms while the interval runs. It stops on close, when the
        // screen changes, or when the timer is stopped.
        tick = new Runnable() {
            @Override public void run() {
                // The screen check stops the loop once navigation has left PREPARE.
                if (closed || screen != Screen.PREPARE) return;
                int remaining = quietRemaining();
                clock.setText(String.format(Locale.ROOT, "%02d:%02d", remaining / 60, remaining % 60));
                // A stopped timer shows its length once and does not schedule itself again.
                if (quietUntil == 0) return;
                // At zero the interval is completed and the screen redrawn, so the button shows
                // Start again.
                if (remaining > 0) handler.postDelayed(this, 250);
                else { stopQuiet(true); redraw.run(); }
            }
        };
        // Running once at once fills in the clock text before the first 250 ms delay.
        tick.run();
        action(t("Continue to reverence", "继续礼敬", "繼續禮敬"), true, () -> navigate(Screen.RESPECT));
    }

    private void respect() {
        heading(t("Reverence and offerings", "礼敬供养", "禮敬供養"));
        // The portrait is added before the ready check, so it shows while content is still
        // loading.
        portrait();
        if (!ready()) return;
        sections("ritual", "respect");
        methodLink();
        action(t("Continue to your question", "继续发问", "繼續發問"), true, () -> navigate(Screen.QUESTION));
    }

    private void confirmation() {
        heading(t("Review your question", "再次忆念所问", "再次憶念所問"));
        paragraph(card(), question.isEmpty()
            ? t("Keep the question quietly in mind.", "可以把所问默念在心。", "可以把所問默念在心。") : question);
        paragraph(body, t("What do I wish to face clearly? What would I be willing to examine and change?",
            "我真正想面对的是什么？无论轮面如何，我愿意核实什么、修正什么？",
            "我真正想面對的是什麼？無論輪面如何，我願意核實什麼、修正什麼？"));
        action(t("Continue to recitation", "继续称名祈请", "繼續稱名祈請"), true, () -> navigate(Screen.RECITE));
    }

    private void recitation() {
        heading(t("Recitation and invocation", "称名祈请", "稱名祈請"));
        portrait();
        if (!ready()) return;
        sections("ritual", "recitation");
        LinearLayout card = card();
        label(card, t("Optional recitation counter", "称名计数（选用）", "稱名計數（選用）"));
        TextView count = activity.text(Integer.toString(recitations), 20);
        card.addView(count);
        // This task is replaced below by a listener that also hides the button.
        Button reset = activity.button(t("Reset count", "清零计数", "清零計數"), false, () -> {
            recitations = 0;
            count.setText("0");
        });
        reset.setVisibility(recitations > 0 ? View.VISIBLE : View.GONE);
        action(card, t("Record one recitation", "记一次称名", "記一次稱名"), false, () -> {
            recitations++;
            count.setText(Integer.toString(recitations));
            reset.setVisibility(View.VISIBLE);
        });
        // Resetting hides the button again until the next recitation is recorded.
        reset.setOnClickListener(view -> {
            recitations = 0;
            count.setText("0");
            reset.setVisibility(View.GONE);
        });
        // The reset button is created first so the record action can show it, but it is added last
        // so it appears below.
        add(card, reset, 7);
        methodLink();
        action(t("Continue to the wheels", "继续占轮", "繼續占輪"), true, () -> navigate(Screen.WHEELS));
    }

    /**
     * Question screen: category, optional wording, and whether to keep that wording in the local
     * record.
     */
    private void question() {
        heading(t("Clarify your question", "至心发问", "至心發問"));
        if (!ready()) return;
        paragraph(body, content.optString("questionNotice"));
        JSONArray categories = content.optJSONArray("questionCategories");
        String[] titles = new String[categories.length()];
        String label = t("Choose a category", "选择事项类别", "選擇事項類別");
        for (int index = 0; index < titles.length; index++) {
            JSONObject item = categories.optJSONObject(index);
            titles[index] = item.optString("title");
            // The button label shows the chosen category's title, or the prompt when none matches.
            if (category.equals(item.optString("id"))) label = titles[index];
        }
        action(label, false, () -> new AlertDialog.Builder(activity)
            .setTitle(t("Choose a category", "选择事项类别", "選擇事項類別"))
            .setItems(titles, (dialog, which) -> {
                category = categories.optJSONObject(which).optString("id");
                redraw.run();
            })
            .setNegativeButton(t("Clear", "清除", "清除"), (dialog, which) -> {
                category = "";
                redraw.run();
            })
            .show());
        edit(t("Question (optional)", "所问事项（选填）", "所問事項（選填）"), question, 200);
        // This Chinese-only hint matches the 120 code-point limit in bindReportQuestion, beyond
        // which no report can be bound.
        if ("zh-CN".equals(locale.get()) && content.optJSONObject("reflectionReports") != null)
            paragraph(body, "如需生成反观报告，请把所问写在 120 字以内。");
        CheckBox keep = new CheckBox(activity);
        keep.setText(t("Keep the wording in this local record", "保留所问文字到本机记录", "保留所問文字到本機記錄"));
        keep.setTextColor(PracticeColors.INK);
        keep.setChecked(keepQuestion);
        // Captures the typed text before the flag changes, since the checkbox does not redraw.
        keep.setOnCheckedChangeListener((view, checked) -> {
            captureEditor();
            keepQuestion = checked;
        });
        add(body, keep, 7);
        paragraph(body, privacy());
        action(t("Review my question", "确认所问", "確認所問"), true, () -> {
            activity.hidePracticeKeyboard();
            navigate(Screen.CONFIRM);
        });
    }

    /**
     * Adds a multi-line editor and stores it in editor, where captureEditor later reads it.
     */
    private void edit(String hint, String value, int maximum) {
        editor = new EditText(activity);
        editor.setHint(hint);
        editor.setText(value);
        editor.setTextColor(PracticeColors.INK);
        editor.setTextSize(16);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editor.setMinLines(2);
        // LengthFilter caps the editor at the given number of characters.
        editor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maximum)});
        add(body, editor, 8);
    }

    /**
     * The Chinese text with reports notes that the question is sent only after confirmation; every
     * other case says everything stays on the device.
     */
    private String privacy() {
        return "zh-CN".equals(locale.get()) && content != null && content.optJSONObject("reflectionReports") != null
                ? "所问和体会默认留在本机。报告只在确认后发送所问。"
                : t("Your question, reflection and saved record stay on this device.",
                "问题、反观和保存的占察记录只留在本机。", "問題、反觀和儲存的占察記錄只留在本機。");
    }

    /**
     * Accepts 1 to 3; callers clamp the count into that range.
     */
    private String castTitle(int cast) {
        String[] english = {"First cast", "Second cast", "Third cast"};
        String[] chinese = {"第一", "第二", "第三"};
        int index = cast - 1;
        return t(english[index], chinese[index] + "掷", chinese[index] + "擲");
    }

    /**
     * Cast screen. The branches are tried in a fixed order: expired, all three done, casting,
     * waiting, and finally the cast button.
     */
    private void wheels() {
        if (!ready()) return;
        // While a cast is pending, the title names the cast in flight, so one done and pending
        // gives "Second cast". Otherwise it names the last finished cast, with at least "First
        // cast".
        heading(castTitle(pendingCast ? Math.min(3, casts.length() + 1) : Math.max(1, casts.length())));
        paragraph(body, t("Settle your mind and return to your intention.",
                "收摄身心，回到所问。", "收攝身心，回到所問。"));
        paragraph(body, t("Completed " + casts.length() + " / 3", "已完成 " + casts.length() + " / 3 次", "已完成 " + casts.length() + " / 3 次"));
        LinearLayout card = card();
        wheelView = new DivinationWheelsView(activity, lastFaces(casts), null);
        card.addView(wheelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(157)));
        if (casts.length() > 0) paragraph(card, castSummary(casts.optJSONObject(casts.length() - 1)));
        if (!notice.isEmpty()) paragraph(body, notice);
        // Expiry is checked first, so an expired session offers only a fresh start.
        if (matterExpired()) {
            paragraph(body, dc("matterExpired"));
            action(t("Start again", "重新开始", "重新開始"), true, () -> { begin(); navigate(Screen.PREPARE); });
        } else if (casts.length() == 3) action(t("View result", "查看轮相", "查看輪相"), true, () -> navigate(Screen.RESULT));
        else if (pendingCast) paragraph(body, t("Casting…", "正在掷轮…", "正在擲輪…"));
        else if (availableAt > SystemClock.elapsedRealtime()) {
            TextView wait = activity.text("", 17);
            // The countdown changes four times a second, so it is not announced on each change.
            wait.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
            body.addView(wait);
            paragraph(body, t("Take a quiet breath before the next cast.",
                    "静息片刻，再作下一掷。", "靜息片刻，再作下一擲。"));
            tick = new Runnable() {
                @Override public void run() {
                    if (closed || !wait.isAttachedToWindow()) return;
                    long seconds = (availableAt - SystemClock.elapsedRealtime() + 999) / 1000;
                    // When the wait is over, the redraw replaces the countdown with the cast
                    // button.
                    if (seconds <= 0) { redraw.run(); return; }
                    wait.setText(t("Wait quietly", "静候", "靜候") + " "
                            + String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
                    handler.postDelayed(this, 250);
                }
            };
            handler.post(tick);
        } else action(dc("castDaily"), true, this::cast);
        if (casts.length() > 0) showCastHistory(casts);
    }

    private DivinationWheelsView wheelView;

    private String castSummary(JSONObject cast) {
        JSONArray faces = cast.optJSONArray("faces");
        String[] parts = new String[faces.length()];
        for (int index = 0; index < faces.length(); index++)
            parts[index] = faces.optInt(index) == 0 ? t("Blank", "空白", "空白") : faces.optString(index);
        int round = cast.optInt("round");
        int subtotal = cast.optInt("subtotal");
        return t("Cast " + round, "第 " + round + " 次", "第 " + round + " 次")
            + " · " + String.join(" · ", parts)
            + "\n" + t("Subtotal " + subtotal, "小计 " + subtotal, "小計 " + subtotal);
    }

    private void showCastHistory(JSONArray casts) { showCastHistory(body, casts); }

    private void showCastHistory(LinearLayout destination, JSONArray casts) {
        action(destination, t("Original casts", "三次掷轮", "三次擲輪"), false, () -> {
            String[] records = new String[casts.length()];
            for (int index = 0; index < records.length; index++)
                records[index] = castSummary(casts.optJSONObject(index));
            new AlertDialog.Builder(activity).setTitle(t("Original casts", "三次掷轮", "三次擲輪"))
                .setMessage(String.join("\n\n", records)).setPositiveButton(t("Close", "关闭", "關閉"), null).show();
        });
    }

    /**
     * Returns the six faces of the latest cast for the wheel view.
     */
    private static int[] lastFaces(JSONArray casts) {
        int[] faces = new int[6];
        // Before any cast, six zeros are returned.
        if (casts.length() == 0) return faces;
        JSONArray latest = casts.optJSONObject(casts.length() - 1).optJSONArray("faces");
        for (int index = 0; index < 6; index++) faces[index] = latest.optInt(index);
        return faces;
    }

    /**
     * Sends the next cast for the current session. The reply is fully checked on the worker
     * thread, and state changes only later, on the main thread.
     */
    private void cast() {
        if (pendingCast || matterExpired() || session == null
                || casts.length() >= 3 || availableAt > SystemClock.elapsedRealtime()) return;
        int requestGeneration = generation;
        String requestLanguage = locale.get();
        // The cast needs content in the current language to read the content version, so nothing
        // happens while content is still loading.
        if (!requestLanguage.equals(loadedLanguage)) return;
        // The version is pinned at the first cast; later casts and the saved record keep it even
        // if the content changes.
        if (version == null) version = content.optString("contentVersion");
        String requestSession = session;
        String requestVersion = version;
        String snapshotExpiry = expiresAt;
        // Kept as the "before" array: applyCast animates from its last faces, and the total check
        // uses it.
        JSONArray snapshot = casts;
        int round = snapshot.length() + 1;
        // The question commitment is bound on the first cast only and sent with that cast.
        if (round == 1 && reportInput == null && commitment == null
                && "zh-CN".equals(requestLanguage)
                && content.optJSONObject("reflectionReports") != null)
            reportInput = bindReportQuestion(question, requestSession);
        // A commitment made for an earlier round is kept, so a later round cannot bind a new
        // question.
        if (reportInput != null) commitment = reportInput.commitment();
        // Only round 1 sends the commitment; rounds 2 and 3 send null.
        String roundCommitment = round == 1 ? commitment : null;
        // The redraw before the request shows "Casting…" and hides the cast button at once.
        pendingCast = true;
        notice = "";
        redraw.run();
        network.execute(() -> {
            try {
                JSONObject response = api.cast(requestVersion, requestSession, round,
                    requestLanguage, roundCommitment);
                // The reply must echo this session, version and round, or it is treated as
                // invalid.
                if (!requestSession.equals(DivinationContract.text(response, "sessionId"))
                        || !requestVersion.equals(
                            DivinationContract.text(response, "contentVersion"))
                        || DivinationContract.number(response, "round") != round)
                    throw new JSONException("Wrong cast receipt");
                String nextExpiry = DivinationContract.text(response, "expiresAt");
                // Only called to check the expiry text; any exception it throws is handled by the
                // catches below.
                DivinationContract.deadline(nextExpiry);
                // After the first cast, the expiry must stay the same.
                if (snapshotExpiry != null && !snapshotExpiry.equals(nextExpiry))
                    throw new JSONException("Wrong cast expiry");
                JSONArray resultCasts = response.getJSONArray("casts");
                int total = DivinationContract.total(resultCasts, round, snapshot);
                long nextAt = 0;
                JSONObject responseEntry = null;
                // Round 3 must carry a result whose total matches the casts and no next-cast time.
                // Rounds 1 and 2 must carry a next-cast time and no result.
                if (round == 3) {
                    JSONObject result = response.getJSONObject("result");
                    if (!response.isNull("nextCastAvailableAt")
                            || DivinationContract.number(result, "total") != total)
                        throw new JSONException("Invalid result total");
                    responseEntry = result.getJSONObject("entry");
                    DivinationContract.entry(responseEntry, total, requestVersion);
                } else {
                    // A result before the third cast counts as invalid.
                    if (!response.isNull("result"))
                        throw new JSONException("Unexpected result");
                    nextAt = DivinationContract.deadline(
                        DivinationContract.text(response, "nextCastAvailableAt"));
                }
                JSONObject finalEntry = responseEntry;
                long finalNextAt = nextAt;
                complete(() -> applyCast(requestGeneration, snapshot, resultCasts,
                    nextExpiry, finalNextAt, finalEntry, requestLanguage));
            } catch (PracticeProductApi.Failure error) {
                complete(() -> {
                    if (requestGeneration != generation) return;
                    pendingCast = false;
                    // Only a 410 with the expiry code marks the session expired; then the expired
                    // text replaces the generic notice.
                    expired = error.status == 410
                            && "DIVINATION_SESSION_EXPIRED".equals(error.code);
                    // A 429 with the too-soon code starts the wait from the server's time; if that
                    // time cannot be parsed, the generic notice is shown.
                    if (error.status == 429 && "DIVINATION_CAST_TOO_SOON".equals(error.code)) {
                        try { setCastDeadline(DivinationContract.deadline(error.nextCastAvailableAt)); }
                        catch (RuntimeException ignored) { notice = unavailable(); }
                    } else if (!expired) notice = unavailable();
                    redraw.run();
                });
            } catch (Exception error) {
                // Any other failure, including a bad reply, keeps the casts and offers the button
                // again with a notice.
                complete(() -> {
                    if (requestGeneration != generation) return;
                    pendingCast = false;
                    notice = unavailable();
                    redraw.run();
                });
            }
        });
    }

    /**
     * Converts a wall-clock deadline into the elapsed-realtime clock, so later changes to the wall
     * clock do not change the wait. 0 clears the wait.
     */
    private void setCastDeadline(long timestamp) {
        nextCastAt = timestamp;
        // A deadline 5000 ms away with elapsed time at 100000 gives 105000. A past deadline is
        // clamped to now.
        availableAt = timestamp == 0 ? 0 : SystemClock.elapsedRealtime()
            + Math.max(0, timestamp - System.currentTimeMillis());
    }

    /**
     * Applies a checked cast reply, and the entry on round 3, then animates the change if the
     * wheel screen is showing.
     */
    private void applyCast(int requestGeneration, JSONArray oldCasts, JSONArray nextCasts,
            String nextExpiry, long nextAt, JSONObject responseEntry, String requestLanguage) {
        // A reply for an older session does nothing.
        if (requestGeneration != generation) return;
        casts = nextCasts;
        expiresAt = nextExpiry;
        setCastDeadline(nextAt);
        if (responseEntry != null) {
            entry = responseEntry;
            entryLanguage = requestLanguage;
            completedAt = System.currentTimeMillis();
        }
        // On the wheel screen, the view is swapped for one that animates from the old faces to the
        // new, and pendingCast stays set until the reveal ends.
        if (screen == Screen.WHEELS && wheelView != null && wheelView.isAttachedToWindow()) {
            DivinationWheelsView next = new DivinationWheelsView(
                activity, lastFaces(oldCasts), lastFaces(nextCasts));
            LinearLayout parent = (LinearLayout) wheelView.getParent();
            parent.removeView(wheelView);
            parent.addView(next, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(157)));
            wheelView = next;
            // Clears pendingCast only once: the reveal callback and the timeout both call it, and
            // whichever runs second finds pendingCast false.
            Runnable finish = () -> {
                if (closed || requestGeneration != generation || !pendingCast)
                    return;
                pendingCast = false;
                redraw.run();
            };
            next.reveal(finish);
            // If the reveal never calls back, the redraw still happens after 1.2 seconds.
            handler.postDelayed(finish, 1_200);
            return;
        }
        // Off the wheel screen there is no animation, so the cast is finished at once.
        pendingCast = false;
        redraw.run();
    }

    private String unavailable() {
        return t("Could not complete the request. Try again.",
                "暂时无法完成，请重试。", "暫時無法完成，請重試。");
    }

    /**
     * Builds the record to save from the current session; it is null until three casts and an
     * entry exist.
     */
    private JSONObject currentRecord() {
        // Returns null before the third cast's entry arrives, so save does nothing until then.
        if (casts.length() != 3 || entry == null) return null;
        try {
            return new JSONObject()
                .put("id", session)
                .put("version", version)
                .put("completedAt", completedAt)
                .put("total", entry.optInt("id"))
                .put("casts", casts)
                .put("entry", entry)
                .put("entryLocale", entryLanguage)
                .put("category", category)
                .put("question", keepQuestion ? question : "")
                .put("reflection", reflection)
                .put("mode", "DIGITAL_LEARNING")
                .put("dedicationId", dedicationId);
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Returns the entry for the current language. It may be the one cached from a fetch, or the
     * stored entry when its language matches, and it starts a fetch when neither is current.
     */
    private JSONObject resultEntry(JSONObject record) {
        String requested = locale.get();
        String requestedKey = record.optString("version") + "/"
                + record.optInt("total") + "/" + requested;
        // The stored entry is used only when it was saved in the language now requested.
        JSONObject stored = requested.equals(record.optString("entryLocale"))
                ? record.optJSONObject("entry") : null;
        // The version must look like digits, "-v" and a positive number without a leading zero,
        // such as "12345678-v3"; any other version gives null.
        if (!record.optString("version").matches("[0-9]{8}-v[1-9][0-9]*")) return null;
        // The fetched entry for exactly this version, total and language is reused.
        if (requestedKey.equals(resultKey)) return localizedEntry;
        // While a fetch is running or after it failed, no new request is sent, so a failure does
        // not loop; Try again clears failedResultKey.
        if (requestedKey.equals(pendingResultKey) || requestedKey.equals(failedResultKey))
            return stored;
        pendingResultKey = requestedKey;
        network.execute(() -> {
            try {
                int total = record.optInt("total");
                String version = record.optString("version");
                JSONObject response = api.result(total, version, requested);
                DivinationContract.entry(response, total, version);
                complete(() -> {
                    if (!requestedKey.equals(pendingResultKey)) return;
                    pendingResultKey = null;
                    resultKey = requestedKey;
                    localizedEntry = response;
                    redraw.run();
                });
            } catch (Exception ignored) {
                complete(() -> {
                    if (!requestedKey.equals(pendingResultKey)) return;
                    pendingResultKey = null;
                    failedResultKey = requestedKey;
                    redraw.run();
                });
            }
        });
        // Until the fetch finishes, callers get the stored entry, or null, which makes them show
        // loading text.
        return stored;
    }

    /**
     * Shows the last cast of a saved record as a wheel tray, with its round number as the label.
     */
    private void lastCastTray(LinearLayout card, JSONArray casts) {
        if (casts == null || casts.length() == 0) return;
        label(card, dc("round") + " " + casts.length());
        card.addView(new DivinationWheelsView(activity, lastFaces(casts), null),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(115)));
    }

    /**
     * Result screen for the current session: total, cast history, the scripture entry and its
     * readings, and the report panel for Chinese content.
     */
    private void result(JSONObject record) {
        heading(t("Read and reflect", "经义反观", "經義反觀"));
        if (record == null) return;
        if (locale.get().equals(loadedLanguage))
            paragraph(body, content.optString("simulationNotice"));
        int total = record.optInt("total");
        LinearLayout card = card();
        label(card, total == 0 ? t("All faces blank", "三次皆为空白", "三次皆為空白")
            : t("Result " + total, "第 " + total + " 号", "第 " + total + " 號"));
        paragraph(card, t("Total " + total, "合计 " + total, "合計 " + total));
        showCastHistory(record.optJSONArray("casts"));
        JSONObject localized = resultEntry(record);
        if (localized == null) {
            if (pendingResultKey != null)
                paragraph(body, t("Loading scripture…", "正在读取经文…", "正在讀取經文…"));
            else {
                paragraph(body, unavailable());
                action(t("Try again", "重试", "重試"), false, () -> {
                    failedResultKey = null;
                    redraw.run();
                });
            }
        } else {
            JSONObject scripture = localized.optJSONObject("scripture");
            LinearLayout scriptureCard = card();
            label(scriptureCard, t("Wheel result explanation", "轮相经文解释", "輪相經文解釋"));
            TextView text = activity.text(scripture.optString("text"), 20);
            text.setTextLocale(Locale.forLanguageTag(scripture.optString("textLocale")));
            text.setTypeface(Typeface.SERIF);
            text.setTextIsSelectable(true);
            scriptureCard.addView(text);
            JSONObject source = scripture.optJSONObject("source");
            paragraph(scriptureCard, source.optString("title") + " · " + source.optString("edition"));
            action(scriptureCard, t("Open in Classics", "查看前后经文", "查看前後經文"),
                false, () -> showSource(scripture));
            commentary(localized);
            modernReading(localized);
            reportReading(record, localized);
        }
        // The report panel appears only when a question was bound at the first cast and the
        // content offers reports.
        if (content != null && content.optJSONObject("reflectionReports") != null
                && reportInput != null && "zh-CN".equals(locale.get())) reportPanel();
    }
    /**
     * Saved-record view for matter records; daily-type records go to archivedDaily.
     */
    private void savedRecord() {
        JSONObject record = selected;
        if (record == null) { history(); return; }
        // The wheelType check sends both daily and purity records to the daily view.
        if ("daily".equals(record.optString("wheelType"))) { archivedDaily(record); return; }
        if ("DIGITAL_LEARNING".equals(record.optString("mode")))
            paragraph(body, t("Learn with digital wheels", "数字木轮学习", "數字木輪學習"));
        // isNull is true for a missing key as well as a JSON null, so only records with a
        // dedication id show this line.
        if (!record.isNull("dedicationId"))
            paragraph(body, t("Dedication completed.",
                "已完成本次回向。", "已完成本次回向。"));
        PracticeArchive archive = new PracticeArchive(activity, locale.get());
        archive.hero(body, wheelTypeName(record.optString("wheelType", "third")),
            archive.fullTime(record.optLong("completedAt")), "", "archive-wheels.png");
        LinearLayout writing = archive.card(body, t("My reflection and intention",
            "我的反观", "我的反觀"));
        List<PracticeArchive.Field> fields = Arrays.asList(
            new PracticeArchive.Field("question", t("Question", "所问事项", "所問事項"), 200),
            new PracticeArchive.Field("reflection", t("My reflection", "我的体会", "我的體會"), 1_000),
            new PracticeArchive.Field("intention", t("Follow-up intention", "后续愿行", "後續願行"), 1_000));
        for (PracticeArchive.Field field : fields) {
            archive.title(writing, field.label(), 15);
            String answer = record.optString(field.key());
            // A saved question stays hidden until the user asks to show it, and revealQuestion
            // resets when another record opens.
            if ("question".equals(field.key()) && !answer.isEmpty()) {
                if (revealQuestion) archive.paragraph(writing, answer);
                archive.action(writing, revealQuestion
                    ? t("Hide question", "隐藏所问事项", "隱藏所問事項")
                        : t("Show question", "显示所问事项", "顯示所問事項"), false, () -> {
                    revealQuestion = !revealQuestion;
                    redraw.run();
                });
            } else archive.paragraph(writing, answer.isEmpty()
                    ? t("No entry", "未填写", "未填寫") : answer);
        }
        archive.paragraph(writing, privacy());
        // Points body at the details disclosure so the commentary and reading cards, which add to
        // body, land inside it.
        LinearLayout previous = body;
        LinearLayout original = disclosure(dc("dailyDetails"), false);
        body = original;
        LinearLayout histories = archive.card(original, t("Original casts",
            "原始占察结果", "原始占察結果"));
        int total = record.optInt("total");
        archive.paragraph(histories, t("Wheel total " + total, "轮相合计 " + total, "輪相合計 " + total));
        JSONArray casts = record.optJSONArray("casts");
        if (casts == null) archive.paragraph(histories, t(
            "Individual casts were not saved.",
            "这条记录未保存逐次掷轮。", "這條記錄未儲存逐次擲輪。"));
        else {
            String[] sums = new String[casts.length()];
            for (int index = 0; index < sums.length; index++)
                sums[index] = casts.optJSONObject(index).optString("subtotal");
            archive.paragraph(histories, t("Cast subtotals", "三掷小计", "三擲小計") + "  "
                + String.join(" · ", sums));
            lastCastTray(histories, casts);
            showCastHistory(histories, casts);
        }
        LinearLayout sourceCard = archive.card(original, t("Wheel result explanation",
            "轮相经文解释", "輪相經文解釋"));
        JSONObject localized = resultEntry(record);
        if (localized == null) { archive.paragraph(sourceCard,
                pendingResultKey != null
                    ? t("Loading scripture…", "正在读取经文…", "正在讀取經文…") : unavailable());
            if (pendingResultKey == null)
                archive.action(sourceCard, t("Try again", "重试", "重試"), false, () -> {
                    failedResultKey = null;
                    redraw.run();
                });
        } else {
            JSONObject scripture = localized.optJSONObject("scripture");
            TextView text = activity.text(scripture.optString("text"), 20);
            text.setTextLocale(Locale.forLanguageTag(scripture.optString("textLocale")));
            text.setTypeface(Typeface.SERIF);
            text.setTextIsSelectable(true);
            sourceCard.addView(text);
            JSONObject source = scripture.optJSONObject("source");
            archive.paragraph(sourceCard, source.optString("title")
                    + " · " + source.optString("edition"));
            archive.action(sourceCard, t("Open in Classics", "查看前后经文", "查看前後經文"),
                false, () -> showSource(scripture));
            commentary(localized);
            modernReading(localized);
            reportReading(record, localized);
        }
        body = previous;
        archive.action(body, t("Dedicate", "回向", "回向"), false, activity::openDedicationFromArchive);
        archive.action(body, t("Delete record", "删除记录", "刪除記錄"), false, () -> confirmDelete(record));
        // Edits change a copy of the record, add editedAt, and replace the stored record by id.
        // save checks editedAt so a later save keeps these edits.
        archive.action(activity.archiveFooter(),
                t("Edit record", "编辑记录", "編輯記錄"), true, () ->
                    archive.edit(record, fields, changed -> {
                        try {
                            // Copying via text leaves the shown record unchanged if the write
                            // fails.
                            JSONObject replacement = new JSONObject(record.toString());
                            for (Map.Entry<String, String> entry : changed.entrySet())
                                replacement.put(entry.getKey(), entry.getValue());
                            replacement.put("editedAt", System.currentTimeMillis());
                            if (!writeRecords(replacement, record.optString("id"))) return false;
                            selected = replacement;
                            revealQuestion = false;
                            redraw.run();
                            return true;
                        } catch (JSONException ignored) {
                            showMessage(storageFailure());
                            return false;
                        }
                    }));
    }

    /**
     * Holds the normalized question, the random nonce and the hex commitment, all kept in memory
     * for the session.
     */
    private record ReportInput(String question, String nonce, String commitment) {
    }

    /** Commits to the whitespace-normalized question with a random nonce and the session id. */
    private static ReportInput bindReportQuestion(String value, String sessionId) {
        // Each run of carriage returns, line feeds or tabs becomes one space, and the ends are
        // stripped, so "a\n\nb " becomes "a b".
        String question = value.replaceAll("[\\r\\n\\t]+", " ").strip();
        // A blank question, or one over 120 code points, binds nothing, and then no report is
        // offered.
        if (question.isBlank() || question.codePointCount(0, question.length()) > 120) return null;
        try {
            // 16 random bytes give a 32-character hex nonce.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            String nonce = hex(bytes);
            // The text to hash has four lines: a fixed label, the session id, the nonce and the
            // question. The commitment is the hex SHA-256 of its UTF-8 bytes.
            String preimage = String.join("\n", "example.divination.question.v1",
                    sessionId, nonce, question);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(preimage.getBytes(StandardCharsets.UTF_8));
            return new ReportInput(question, nonce, hex(digest));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Lowercase hex, two digits per byte: 0x0A gives "0a" and -1 gives "ff", because masking with
     * 0xff drops the sign.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The high nibble comes first, then the low nibble.
            text.append(Character.forDigit((value & 0xff) >>> 4, 16));
            text.append(Character.forDigit(value & 0x0f, 16));
        }
        return text.toString();
    }

    /**
     * A reading counts only when it names this entry id, has the expected version string and has a
     * meaning that is not blank.
     */
    private static boolean validReportReading(JSONObject reading, int entryId) {
        return reading != null && entryId == reading.optInt("id", -1)
                && "divination-reflection-report.v1".equals(reading.optString("version"))
                && !reading.optString("meaning").isBlank();
    }

    /** Fetches and shows a plain-language reading when the entry has no modern reading. */
    private void reportReading(JSONObject record, JSONObject entry) {
        // Only Chinese entries without a modern reading fetch this fallback.
        if (!"zh-CN".equals(locale.get()) || entry.optJSONObject("modernReading") != null) return;
        int total = record.optInt("total", -1);
        String version = record.optString("version");
        // One request per version and total; a repeat render with the same key does not fetch
        // again.
        String key = version + ":" + total;
        if (!key.equals(reportReadingKey)) {
            reportReadingKey = key;
            reportReading = null;
            network.execute(() -> {
                try {
                    JSONObject response = api.divinationReportReading(
                        version, total, "zh-CN");
                    complete(() -> {
                        // A reply for an older key, or one that fails the check, is dropped; a
                        // failed fetch simply leaves the card out.
                        if (!key.equals(reportReadingKey) || !validReportReading(response, total))
                            return;
                        reportReading = response;
                        redraw.run();
                    });
                } catch (Exception ignored) { }
            });
        }
        // Until a valid reading arrives, nothing is shown; its arrival triggers a redraw.
        if (!validReportReading(reportReading, total)) return;
        LinearLayout card = card();
        label(card, total == 0 ? "全空说明" : "轮相白话");
        paragraph(card, "编辑初稿 · 经义参考");
        paragraph(card, reportReading.optString("meaning"));
    }

    /**
     * Maps each known status to its label; any other status gives null, which generateReport
     * treats as an invalid reply.
     */
    private static String reportStatus(JSONObject report) {
        return switch (report.optString("status")) {
            case "APPLICABLE" -> "可结合所问反观";
            case "ALL_BLANK" -> "三掷全空";
            case "NOT_APPLICABLE" -> "与所问不直接对应";
            case "NEEDS_CONTEXT" -> "所问需要进一步明确";
            case "REFERENCE_ONLY" -> "经义参考";
            default -> null;
        };
    }

    /**
     * Shows a report once one exists; otherwise shows the pending line, the last error and a
     * button that asks before sending the question.
     */
    private void reportPanel() {
        LinearLayout card = card();
        label(card, report == null ? "结合所问反观" : "占察反观报告");
        if (report != null) {
            JSONObject guidance = report.optJSONObject("guidance");
            paragraph(card, reportStatus(report)
                    + ("AI_ASSISTED".equals(report.optString("mode"))
                    ? " · DeepSeek 辅助" : " · 经义与场景解读"));
            paragraph(card, guidance.optString("focus"));
            label(card, "可以反观什么");
            paragraph(card, guidance.optString("reflection"));
            label(card, "今天能做的一步");
            paragraph(card, guidance.optString("action"));
            JSONArray passages = report.optJSONArray("relatedPassages");
            for (int index = 0; passages != null && index < passages.length(); index++) {
                JSONObject passage = passages.optJSONObject(index)
                        .optJSONObject("evidence").optJSONObject("passage");
                if (passage != null) action(card,
                        passage.optString("scriptureTitle") + " · "
                                + passage.optString("chapterTitle"),
                        false, () -> showSource(passage));
            }
            return;
        }
        if (pendingReport) { paragraph(card, "正在生成反观报告…"); return; }
        if (reportMessage != null) paragraph(card, reportMessage);
        action(card, "生成反观报告", true, () -> {
            // The dialog repeats the exact question text that will be sent.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("确认发送所问")
                .setMessage(reportInput.question + "\n\n"
                        + "示例应用将处理上面这段文字。选择 DeepSeek 时，也会发送给 DeepSeek。"
                        + "请确认文字不含私人资料。")
                .setNegativeButton("取消", null)
                .setPositiveButton("生成经义报告",
                        (item, which) -> generateReport(false));
            // The external-model choice appears only when the report config sets externalModel.
            if (content.optJSONObject("reflectionReports").optBoolean("externalModel"))
                dialog.setNeutralButton("同意发送给 DeepSeek",
                        (item, which) -> generateReport(true));
            dialog.show();
        });
    }

    /**
     * Requests a report for the bound question. The same checks as for casts apply: a reply is
     * dropped if the session changed, and its content is checked before use.
     */
    private void generateReport(boolean external) {
        // Needs the bound question and the third cast's entry; a repeat tap while pending does
        // nothing.
        if (pendingReport || reportInput == null || entry == null) return;
        // The input, session, version and generation are captured now so a reset during the
        // request cannot mix sessions.
        ReportInput requestInput = reportInput;
        String requestSession = session;
        String requestVersion = version;
        int requestGeneration = generation;
        int entryId = entry.optInt("id", -1);
        pendingReport = true;
        reportMessage = null;
        redraw.run();
        network.execute(() -> {
            try {
                JSONObject response = api.divinationReport(
                        requestVersion, requestSession, "zh-CN",
                        requestInput.nonce, requestInput.question, external);
                JSONObject guidance = response.optJSONObject("guidance");
                // The reading must match the entry id, the status must be known, and all three
                // guidance texts must be filled; otherwise the reply is treated as a failure.
                if (!validReportReading(response.optJSONObject("reading"), entryId)
                        || reportStatus(response) == null || guidance == null
                        || guidance.optString("focus").isBlank()
                        || guidance.optString("reflection").isBlank()
                        || guidance.optString("action").isBlank())
                    throw new JSONException("Invalid reflection report");
                complete(() -> {
                    if (generation != requestGeneration) return;
                    pendingReport = false;
                    report = response;
                    redraw.run();
                });
            } catch (Exception error) {
                complete(() -> {
                    if (generation != requestGeneration) return;
                    pendingReport = false;
                    // A 410 gets its own message saying the report session is over; any other
                    // failure asks the user to retry.
                    reportMessage = error instanceof PracticeProductApi.Failure failure
                            && failure.status == 410
                            ? "这次掷轮的报告会话已到期，仍可查看本相白话。"
                            : "暂时无法生成报告，请稍后重试。";
                    redraw.run();
                });
            }
        });
    }

    /**
     * Shown only for NUMBERED entries whose modern reading has meaning, reflection and practice as
     * non-blank strings.
     */
    private void modernReading(JSONObject entry) {
        JSONObject reading = entry.optJSONObject("modernReading");
        // The pattern checks both the type and the binding, so a non-string value skips the whole
        // card.
        if (!"NUMBERED".equals(entry.optString("kind")) || reading == null
                || !(reading.opt("meaning") instanceof String meaning) || meaning.isBlank()
                || !(reading.opt("reflection") instanceof String reflection) || reflection.isBlank()
                || !(reading.opt("practice") instanceof String practice) || practice.isBlank()) return;
        LinearLayout card = card();
        label(card, t("Modern reading", "现代解读", "現代解讀"));
        paragraph(card, t("AI-assisted · Reviewed", "AI 辅助 · 已审核", "AI 輔助 · 已審核"));
        label(card, t("What it means", "怎么理解", "怎麼理解"));
        paragraph(card, meaning);
        label(card, t("What to reflect on", "可以反观什么", "可以反觀什麼"));
        paragraph(card, reflection);
        label(card, t("One step today", "今天能做的一步", "今天能做的一步"));
        paragraph(card, practice);
    }

    /**
     * Uses the structured commentary when there is one; otherwise it shows the interpretation with
     * a label based on its review status.
     */
    private void commentary(JSONObject entry) {
        JSONObject commentary = entry.optJSONObject("commentary");
        // Any status other than REVIEWED or CANDIDATE is labelled as pending review.
        if (commentary == null) {
            JSONObject interpretation = entry.optJSONObject("interpretation");
            LinearLayout card = card();
            label(card, switch (interpretation.optString("status")) {
                case "REVIEWED" -> t("Reviewed explanation", "已审释义", "已審釋義");
                case "CANDIDATE" -> t("Candidate explanation", "候选释义", "候選釋義");
                default -> t("Explanation pending review", "释义待审", "釋義待審");
            });
            if (!interpretation.isNull("text"))
                paragraph(card, interpretation.optString("text"));
            return;
        }
        // The three sections appear in this fixed order, and missing ones are skipped.
        for (String field : new String[] {"plainLanguage", "general", "blankContext"})
            commentarySection(commentary.optJSONObject(field));
        paragraph(body, commentary.optString("reflectionNote"));
    }

    /**
     * One labelled card per commentary section, with one entry per source.
     */
    private void commentarySection(JSONObject section) {
        if (section == null) return;
        LinearLayout card = card();
        label(card, section.optString("label"));
        paragraph(card, section.optString("text"));
        JSONArray sources = section.optJSONArray("sources");
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            String label = source.optString("title") + (
                source.optString("section").trim().isEmpty()
                    ? "" : " · " + source.optString("section"));
            // A source whose URL is not an accepted https link is shown as plain text with no
            // button.
            Uri uri = httpsLink(source.optString("url"));
            if (uri == null) { paragraph(card, label); continue; }
            action(card, label, false, () -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) { showMessage(unavailable()); }
            });
        }
    }

    /**
     * Accepts only absolute https URLs that have a host and no user info; anything else, including
     * text that fails to parse, gives null.
     */
    private static Uri httpsLink(String value) {
        try {
            URI parsed = URI.create(value);
            if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null
                    || parsed.getUserInfo() != null) return null;
            return Uri.parse(value);
        } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * The opener returns false when it cannot find the location, and the user then sees a message.
     */
    private void showSource(JSONObject scripture) {
        if (!openScripture.test(scripture))
            showMessage(t("The matching reader location is unavailable.",
                "暂时无法打开对应的经文位置。", "暫時無法開啟對應的經文位置。"));
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(t("Close", "关闭", "關閉"), null).show();
    }

    /**
     * Reflection section of the result screen. It leads to dedication first, then to completion
     * once a dedication id exists.
     */
    private void reflection() {
        label(body, t("Personal reflection", "个人反观", "個人反觀"));
        if (ready()) sections("reflection");
        edit(t("Your reflection (optional)", "记下一句体会（选填）", "記下一句體會（選填）"), reflection, 1_000);
        paragraph(body, privacy());
        // Until dedication is done, the main action opens it; afterwards it finishes the practice.
        if (dedicationId == null) action(t("Continue to dedication", "继续回向", "繼續回向"), true, () -> {
            captureEditor();
            editor = null;
            String requestSession = session;
            // The session is captured so a dedication that finishes after the session changed is
            // ignored.
            activity.openDivinationDedication(id -> finishDedication(requestSession, id));
        });
        else action(t("Finish this practice", "结束本次修持", "結束本次修持"), true, () -> navigate(Screen.COMPLETE));
        action(t("Save on this device", "保存到本机", "儲存到本機"), false, this::save);
        if (saved) {
            paragraph(body, t("Saved on this device.", "已保存在本机。", "已儲存在本機。"));
            action(historyTitle(), false, () -> { archiveParent = Screen.RESULT; navigate(Screen.HISTORY); });
        }
        action(t("Return to divination", "返回地藏占察", "返回地藏占察"), false,
                activity::returnToDivinationHome);
    }

    /**
     * Records the dedication id and, if this session was already saved, writes it into the stored
     * record. It then sets COMPLETE without a redraw.
     */
    private void finishDedication(String requestSession, String id) {
        // A dedication from an earlier session changes nothing.
        if (!requestSession.equals(session)) return;
        dedicationId = id;
        try {
            JSONArray existing = readRecords(RECORDS);
            for (int index = 0; index < existing.length(); index++) {
                JSONObject item = existing.getJSONObject(index);
                if (!requestSession.equals(item.optString("id"))) continue;
                item.put("dedicationId", id);
                // If the update is not committed, saved is cleared so the completion screen offers
                // Save again.
                if (!preferences.edit().putString(RECORDS, existing.toString()).commit()) saved = false;
                break;
            }
        } catch (Exception ignored) { saved = false; }
        // The screen is set directly; the completion screen appears on the next render.
        screen = Screen.COMPLETE;
    }

    private void completion() {
        heading(t("Divination practice complete", "本次占察修持结束", "本次占察修持結束"));
        paragraph(card(), t("Carry your intention into your day.",
                "愿心相续，安住当下。", "願心相續，安住當下。"));
        if (!saved) action(t("Save on this device", "保存到本机", "儲存到本機"), true, this::save);
        else paragraph(body, t("Saved on this device.", "已保存在本机。", "已儲存在本機。"));
        action(historyTitle(), false, () -> { archiveParent = Screen.COMPLETE; navigate(Screen.HISTORY); });
        action(t("Return to divination", "返回地藏占察", "返回地藏占察"), false, activity::returnToDivinationHome);
    }

    /**
     * Matter records come first, then daily ones, which the history and review screens use in that
     * order.
     */
    private JSONArray allRecords() throws JSONException {
        JSONArray result = readRecords(RECORDS);
        JSONArray daily = readRecords(DAILY_RECORDS);
        for (int index = 0; index < daily.length(); index++) result.put(daily.getJSONObject(index));
        return result;
    }

    /**
     * Reads and checks every record under the key. The first invalid record throws, so callers see
     * a storage failure, not a partial list.
     */
    private JSONArray readRecords(String key) throws JSONException {
        JSONArray existing = new JSONArray(preferences.getString(key, "[]"));
        for (int index = 0; index < existing.length(); index++) {
            JSONObject record = existing.getJSONObject(index);
            String id = record.getString("id");
            // The id must be the canonical UUID text; the round trip rejects uppercase or other
            // non-canonical forms.
            if (!UUID.fromString(id).toString().equals(id))
                throw new JSONException("Invalid record ID");
            // Daily-type records get the daily shape check and are not checked as matter records.
            if ("daily".equals(record.optString("wheelType"))) {
                if (!validDaily(record) || record.getLong("completedAt") <= 0)
                    throw new JSONException("Invalid daily record");
                continue;
            }
            int total = DivinationContract.number(record, "total");
            // A matter total must be 0..189. When casts were saved, they must add up to the total;
            // for records that also hold an entry, that entry is checked against the total and
            // version.
            if (total < 0 || total > 189 || record.getLong("completedAt") <= 0
                    || !record.isNull("casts") && total != DivinationContract.total(
                        record.getJSONArray("casts"), 3, new JSONArray()))
                throw new JSONException("Invalid local record");
            if (!record.isNull("entry"))
                DivinationContract.entry(record.getJSONObject("entry"), total,
                    record.getString("version"));
        }
        return existing;
    }

    /**
     * Purity records are told apart by their rounds, since they share the "daily" wheel type;
     * records without a type count as "third".
     */
    private String kind(JSONObject record) {
        return record.has("rounds") ? "purity" : record.optString("wheelType", "third");
    }

    private String wheelTypeName(String type) {
        if ("purity".equals(type)) return dc("pure");
        if ("daily".equals(type)) return dc("daily");
        if ("third".equals(type)) return t("Third set of wooden wheels",
                "第三种木轮", "第三種木輪");
        return t("Other", "其他", "其他");
    }

    /**
     * Adds one summary row per saved record to the caller's list; a read failure shows a storage
     * message.
     */
    void addPracticeRows(JSONArray result) {
        try {
            JSONArray records = allRecords();
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                result.put(new JSONObject()
                    .put("id", record.getString("id"))
                    .put("item", "divination")
                    .put("at", record.getLong("completedAt"))
                    .put("divisionTitle", wheelTypeName(kind(record)))
                    .put("traceSummary", record.optString("reflection")));
            }
        } catch (JSONException ignored) { showMessage(storageFailure()); }
    }

    /**
     * Opens a record by id straight into the saved view. directRecord makes back return false from
     * there.
     */
    boolean selectPracticeRecord(String id) {
        try {
            selected = PracticeActivity.find(allRecords(), id);
        } catch (JSONException ignored) { showMessage(storageFailure()); return false; }
        if (selected == null) return false;
        // Marked as opened directly, so back hands control back to the caller.
        directRecord = true;
        revealQuestion = false;
        screen = Screen.SAVED;
        return true;
    }

    /**
     * Review of the last 30 days. It counts completed records and offers up to three distinct
     * notes, putting notes whose characters recur across records first.
     */
    private void reviewView() {
        heading(dc("review"));
        paragraph(body, dc("reviewIntro"));
        // Today minus 29 days, from the start of that day, covers 30 calendar days including
        // today.
        Instant from = LocalDate.now().minusDays(29)
                .atStartOfDay(ZoneId.systemDefault()).toInstant();
        List<JSONObject> records = new ArrayList<>();
        Map<Integer, Integer> frequency = new HashMap<>();
        Map<String, Set<Integer>> terms = new HashMap<>();
        try {
            JSONArray source = allRecords();
            int completed = 0;
            for (int index = 0; index < source.length(); index++) {
                JSONObject record = source.getJSONObject(index);
                if (record.getLong("completedAt") < from.toEpochMilli()) continue;
                completed++;
                String note = reviewNote(record);
                if (note.isEmpty()) continue;
                Set<Integer> words = new HashSet<>();
                // Terms are single letter or digit code points, not words, which also works for
                // Chinese text; each is counted once per note.
                note.toLowerCase(Locale.ROOT).codePoints()
                        .filter(Character::isLetterOrDigit).forEach(words::add);
                // frequency counts how many notes contain each character.
                for (int word : words) frequency.merge(word, 1, Integer::sum);
                terms.put(record.getString("id"), words);
                records.add(record);
            }
            paragraph(body, dc("reviewCount") + " · " + completed);
            // Ranks by the average of (notes sharing the character − 1) over a note's characters,
            // highest first, with the newest first among ties. Characters found in 3 and 1 notes
            // give (2+0)/2 = 1.
            records.sort(Comparator.comparingDouble((JSONObject record) -> terms.get(
                            record.optString("id")).stream()
                    .mapToInt(value -> frequency.get(value) - 1).average().orElse(0))
                    .thenComparingLong(record -> record.optLong("completedAt"))
                    .reversed());
            Set<String> shown = new HashSet<>();
            for (JSONObject record : records) {
                // Notes with identical text are offered only once.
                if (!shown.add(reviewNote(record))) continue;
                action(reviewNote(record), false, () -> {
                    selected = record;
                    revealQuestion = false;
                    directRecord = false;
                    recordParent = Screen.REVIEW;
                    navigate(Screen.SAVED);
                });
                // Stops after three notes.
                if (shown.size() == 3) break;
            }
            if (records.isEmpty()) paragraph(body, dc("reviewEmpty"));
        } catch (JSONException ignored) { paragraph(body, storageFailure()); }
    }

    /**
     * Joins reflection with repair, or with intention when the record has no repair key.
     */
    private String reviewNote(JSONObject record) {
        return (record.optString("reflection") + " "
                + record.optString("repair", record.optString("intention"))).trim();
    }

    /**
     * History list. It has an empty state with a start button, a review button when recent notes
     * exist, and a filterable list of records.
     */
    private void history() {
        PracticeArchive archive = new PracticeArchive(activity, locale.get());
        archive.hero(body, historyTitle(), t("Revisit your casts and reflections.",
            "保存轮相，回看因缘，记录反观。", "保存輪相，回看因緣，記錄反觀。"),
            t("Questions and reflections stay on this device",
            "所问事项与心得仅保存在本机", "所問事項與心得僅儲存在本機"), "archive-wheels.png");
        try {
            JSONArray records = allRecords();
            if (records.length() == 0) {
                paragraph(card(), t("No saved records.", "暂无占察记录。", "暫無占察記錄。"));
                action(dc("beginDaily"), true, () -> navigate(Screen.DAILY));
                return;
            }
            long recentStart = LocalDate.now().minusDays(29)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            for (int index = 0; index < records.length(); index++) {
                JSONObject candidate = records.getJSONObject(index);
                // The review button appears when any record from the last 30 days has reflection,
                // repair or intention text.
                if (candidate.optLong("completedAt") >= recentStart && !(
                        candidate.optString("reflection") + candidate.optString("repair")
                                + candidate.optString("intention")).isBlank()) {
                    action(dc("review"), false, () -> navigate(Screen.REVIEW));
                    break;
                }
            }
            archive.list(body, records, "completedAt", this::kind, this::wheelTypeName,
                archiveFilter, redraw, t("No saved records.", "暂无占察记录。", "暫無占察記錄。"),
                (row, item) -> {
                int total = item.optInt("total");
                String title = wheelTypeName(kind(item));
                String time = archive.clock(item.optLong("completedAt"));
                // The tag depends on the record's shape: purity rounds, daily second casts, a
                // matter total, a single daily subject, or blank.
                String tag = item.has("rounds") ? dc("round") + " 3/3"
                        : item.has("secondCasts") ? dc("digitalPractice")
                        : !"daily".equals(item.optString("wheelType")) ? t("Total " + total,
                        "轮相合计 " + total, "輪相合計 " + total)
                        : item.has("subject") ? dailyWheel(item.optInt("subject"))
                        : dc("blank");
                archive.row(row, title, time, "", tag,
                    R.drawable.practice_divination_wheel,
                        () -> { selected = item; directRecord = false;
                            recordParent = Screen.HISTORY;
                            revealQuestion = false; navigate(Screen.SAVED); });
            });
        } catch (Exception ignored) { paragraph(body, storageFailure()); }
        LinearLayout tips = archive.card(body, t("Reading your records", "温馨提示", "溫馨提示"));
        archive.paragraph(tips, t("Consider the text alongside your circumstances as you reflect and choose your next action.",
            "结合自己的处境阅读经文，在反观中体会，在愿行中落实。", "結合自己的處境閱讀經文，在反觀中體會，在願行中落實。"));
    }

    private String storageFailure() {
        return t("Could not read or save local records.", "本机占察记录无法读取或保存。", "本機占察記錄無法讀取或儲存。");
    }

    /**
     * Saves the current session at the top of the matter list, replacing any earlier copy with the
     * same session id.
     */
    private void save() {
        captureEditor();
        JSONObject record = currentRecord();
        if (record == null) return;
        try {
            JSONArray existing = readRecords(RECORDS);
            JSONObject stored = PracticeActivity.find(existing, session);
            // When the stored copy has been edited in the archive, the current dedication id is
            // added to it.
            if (stored != null && stored.has("editedAt") && dedicationId != null)
                stored.put("dedicationId", dedicationId);
            // An edited stored copy replaces the freshly built record, so re-saving does not
            // overwrite edits made in the archive.
            if (stored != null && stored.has("editedAt")) record = stored;
        } catch (JSONException ignored) {
            showMessage(storageFailure());
            return;
        }
        if (!writeRecords(record, session)) return;
        saved = true;
        redraw.run();
    }

    /**
     * Rewrites the list under one key. The given record goes first, and every stored item with
     * replacedId is dropped, so saving replaces an earlier copy and moves it to the top. A null
     * record deletes by id, and the key is then chosen from selected.
     */
    private boolean writeRecords(JSONObject record, String replacedId) {
        // The key comes from the record, or from selected when deleting; daily-type records use
        // the daily key.
        try {
            String key = (record == null ? selected : record) != null
                    && "daily".equals((record == null ? selected : record).optString("wheelType"))
                    ? DAILY_RECORDS : RECORDS;
            JSONArray existing = readRecords(key);
            JSONArray next = new JSONArray();
            if (record != null) next.put(record);
            for (int index = 0; index < existing.length(); index++) {
                JSONObject item = existing.getJSONObject(index);
                // Drops every stored record with this id, so the new record does not appear twice.
                if (!replacedId.equals(item.getString("id"))) next.put(item);
            }
            if (preferences.edit().putString(key, next.toString()).commit()) return true;
        } catch (Exception ignored) { }
        showMessage(storageFailure());
        return false;
    }

    /**
     * Asks before deleting a saved record. selected is still set when writeRecords runs, so the
     * right key is chosen.
     */
    private void confirmDelete(JSONObject record) {
        new AlertDialog.Builder(activity).setMessage(t(
                "Delete this local record?", "删除这条本机记录？", "刪除這筆本機記錄？"))
            .setNegativeButton(t("Cancel", "取消", "取消"), null)
            .setPositiveButton(t("Delete", "删除", "刪除"), (dialog, which) -> {
                // A failed write shows a message and stays on the record.
                if (!writeRecords(null, record.optString("id"))) return;
                selected = null;
                navigate(Screen.HISTORY);
            }).show();
    }

    /**
     * Subjects 0–2 give group 0, 3–6 give 1 and 7–9 give 2.
     */
    private int groupOf(int subject) { return subject < 3 ? 0 : subject < 7 ? 1 : 2; }
    /**
     * Marks 0 and 1 count as good and 2 and 3 as bad, and face 1 is the only good face; a match
     * needs both to agree. Face 2 with mark 3 matches, while face 1 with mark 2 does not.
     */
    private boolean sameQuality(int face, int mark) {
        return (mark < 2) == (face == 1);
    }
}
