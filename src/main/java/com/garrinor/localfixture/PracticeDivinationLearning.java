/*
 * Renders the divination study area into a layout supplied by the host: a home menu, six courses,
 * rituals, classics, a saved-progress page, a searchable catalog and four hands-on tutorials.
 * render dispatches on the current Page. Every page helper appends to the body field, which render
 * sets first and faceDisclosure swaps for a moment. Navigation goes through open and back, which
 * keep a history stack and run redraw after each change, so every page is drawn from field state
 * alone. Course visits are saved as JSON in SharedPreferences. Tutorial state (casts, rounds,
 * marks, selected wheel, animation start time) lives only in fields and is cleared by resetDemo.
 */
package com.garrinor.localfixture;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

final class PracticeDivinationLearning {

    /**
     * Preferences key whose value is a JSON object read for "last" (course 1..6), "visitedAt"
     * (epoch milliseconds) and "completed" (an object keyed by course number as a string).
     */
    private static final String PROGRESS = "divinationStudyProgressV1";
    /**
     * Each row is a list of copy keys shown in order inside one disclosure; row i is headed by
     * "learnRitual" + (i + 1), and the row at index 3 also gets the purity action.
     */
    private static final String[][] RITUALS = {
        { "studyRespectStudy", "studyVowStudy" }, {
            "ritualStudyText",
            "studyReciteStudy"
        }, { "firstStudy", "secondStudy", "thirdStudy" }, { "studyRepentStudy",
        "pureInfoText" }, {
            "studyVowStudy", "studyDedicateStudy"
        }};

    /**
     * Copy keys indexed by the group number 0..2 that host.studyGroup returns; the SECOND tutorial
     * also uses a wheel index here directly.
     */
    private static final String[] GROUPS = {
        "body", "speech", "mind"
    };

    private enum Page {
        HOME, COURSES, LESSON, TUTORIAL, RITUALS, CLASSICS, PROGRESS, CATALOG
    }

    /**
     * label is the copy key used as the tutorial heading; count is how many wheels grid lays out
     * for that kind (10 for FIRST matches draw(10), 6 for THIRD matches draw(6), 3 for SECOND
     * matches GROUPS).
     */
    enum Kind {
        FIRST("tutorialFirst", 10),
        SECOND("tutorialSecond", 3),
        THIRD("tutorialThird", 6),
        JOINT("tutorialJoint", 10);

        final String label;
        final int count;

        Kind(final String label, final int count) {
            this.label = label;
            this.count = count;
        }
    }

    private final PracticeActivity activity;
    private final PracticeDivination host;
    private final SharedPreferences preferences;
    private final Runnable redraw;
    private final Function<String, String> copy;
    /**
     * Pages to return to, most recent on top; back pops it and reports false once it is empty.
     */
    private final ArrayDeque<Page> history = new ArrayDeque<>();
    private Page page = Page.HOME;
    private Kind kind = Kind.FIRST;
    private LinearLayout body;
    private int course = 1;
    private String query = "";
    private int single = -1;
    /**
     * Raw rolls of the ten-wheel cast, one per wheel; empty means not cast yet, which castFirst
     * and the JOINT stages test for.
     */
    private int[] first = new int[0];
    /**
     * Up to three THIRD-tutorial rounds of six rolls each, in order.
     */
    private final List<int[]> rounds = new ArrayList<>();
    /**
     * One SECOND-wheel roll per observed subject in the JOINT tutorial; its size is kept equal to
     * cursor or cursor + 1 by the button guards.
     */
    private final List<Integer> marks = new ArrayList<>();
    private boolean joint;
    /**
     * Index into observed() for the JOINT subject currently being worked through.
     */
    private int cursor;
    private boolean storageFailed;
    /**
     * from and slot are the previous and current face index of the wheel shown in the inspector;
     * wheel is the selected wheel index.
     */
    private int from;
    private int slot;
    private int wheel;
    private boolean facesOpen;
    /**
     * Rotation direction of the last inspector move: -1, 1, or 0 when the face was set by a cast
     * or by selection.
     */
    private int turn;
    /**
     * SystemClock uptime at which the current wheel animation began; 0 means draw wheels at rest.
     */
    private long motion;
    /**
     * Catalog result number picked from a list of several matches; 0 selects nothing because entry
     * numbers start at 1.
     */
    private int selectedResult;

    PracticeDivinationLearning(PracticeActivity activity, PracticeDivination host,
        SharedPreferences preferences, Runnable redraw, Function<String, String> copy) {
        this.activity = activity;
        this.host = host;
        this.preferences = preferences;
        this.redraw = redraw;
        this.copy = copy;
    }

    /**
     * A null tutorial opens HOME and leaves kind unchanged; history is cleared either way, so
     * back() returns false right after. Nothing is redrawn here.
     */
    void reset(final Kind tutorial) {
        history.clear();
        page = tutorial == null ? Page.HOME : Page.TUTORIAL;
        if (tutorial != null) kind = tutorial;
        resetDemo();
    }

    /**
     * The selection must be set after reset, because resetDemo zeroes wheel, slot and facesOpen.
     */
    void focusSecond(final int group, final int mark) {
        reset(Kind.SECOND);
        wheel = group;
        slot = mark;
        facesOpen = true;
    }

    /**
     * Clears only tutorial state; page, kind, course, query and selectedResult survive, so the
     * catalog keeps its search.
     */
    private void resetDemo() {
        facesOpen = false;
        cursor = 0;
        turn = 0;
        from = 0;
        slot = 0;
        wheel = 0;
        motion = 0;
        single = -1;
        joint = false;
        first = new int[0];
        rounds.clear();
        marks.clear();
    }

    /**
     * Clearing motion keeps the restored page from replaying an animation that started earlier.
     */
    boolean back() {
        if (history.isEmpty()) return false;
        page = history.pop();
        motion = 0;
        redraw.run();
        return true;
    }

    private void open(final Page target) {
        // The current page is pushed only when it differs, so opening the page already shown adds
        // no duplicate history entry.
        if (target != page) history.push(page);
        page = target;
        motion = 0;
        redraw.run();
    }

    private String localized(final String key) {
        return copy.apply(key);
    }

    private void text(final LinearLayout layout, final String value) {
        layout.addView(activity.text(value, 16f));
    }

    private void label(final LinearLayout layout, final String value) {
        final TextView view = activity.text(value, 18f);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        // setAccessibilityHeading exists only from API level 28, hence the version check.
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        layout.addView(view);
    }

    private void title(final String key) {
        host.studyHeading(localized(key));
    }

    private void action(final LinearLayout layout, final String value, final boolean primary,
        final Runnable run) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.dp(6);
        layout.addView(activity.button(value, primary, run), params);
    }

    /**
     * Shorthand that adds the button to the current body, localizing the key.
     */
    private void action(final String key, final boolean primary, final Runnable run) {
        action(body, localized(key), primary, run);
    }

    private LinearLayout panel() {
        return host.studyPanel();
    }

    void render(final LinearLayout cards) {
        // body must be set before dispatch because every page helper appends to it.
        body = cards;
        switch (page) {
        case HOME -> home();
        case COURSES -> courses();
        case LESSON -> lesson();
        case TUTORIAL -> tutorial();
        case RITUALS -> rituals();
        case CLASSICS -> classics();
        case PROGRESS -> progressPage();
        case CATALOG -> catalog();
        }
        // The storage notice is appended after whichever page was drawn, so it shows on all pages
        // until a later save succeeds.
        if (storageFailed)
            text(body, activity.t("Unable to save learning progress.",
                "学习进度暂时无法保存。", "學習進度暫時無法儲存。"));
    }

    /**
     * A missing key yields "{}" and unparsable text yields an empty object, so callers never see a
     * parse exception and simply read defaults.
     */
    private JSONObject progress() {
        try {
            return new JSONObject(preferences.getString(PROGRESS, "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * A missing or non-object "completed" value gives a fresh empty object that is not written
     * back.
     */
    private JSONObject completed(final JSONObject progress) {
        final JSONObject value = progress.optJSONObject("completed");
        return value == null ? new JSONObject() : value;
    }

    /**
     * optInt gives 0 for a missing or non-numeric value, and anything outside 1..6 is also mapped
     * to 0, which callers treat as "no course visited".
     */
    private int last(final JSONObject progress) {
        final int value = progress.optInt("last");
        return value >= 1 && value <= 6 ? value : 0;
    }

    /**
     * Re-reads the saved object before editing so other stored fields such as "completed" are
     * kept. commit writes synchronously and returns whether it succeeded, which sets or clears
     * storageFailed.
     */
    private void recordVisit() {
        final JSONObject saved = progress();
        try {
            saved.put("last", course);
            saved.put("visitedAt", System.currentTimeMillis());
            if (preferences.edit().putString(PROGRESS, saved.toString()).commit()) storageFailed = false;
            else storageFailed = true;
        } catch (JSONException ignored) {
            storageFailed = true;
        }
        // Only a failure redraws here, so the notice from render appears; callers such as
        // openCourse redraw on their own afterwards.
        if (storageFailed) redraw.run();
    }

    /**
     * For example 3 gives "3 · " followed by the localized text of "course3".
     */
    private String courseName(final int value) {
        return value + " · " + localized("course" + value);
    }

    /**
     * Counts courses in the inclusive range that have a "completed" entry; for 3..6 with "3" and
     * "5" present the result is "2/4".
     */
    private String count(final int from, final int to) {
        final JSONObject completed = completed(progress());
        int done = 0;
        for (int index = from; index <= to; index++)
            if (completed.has(String.valueOf(index))) ++done;
        return done + "/" + (to - from + 1);
    }

    private void methodSource(final LinearLayout layout) {
        host.studyExternal(layout, localized("learnMethod"), "https://deerpark.app/cbeta/X1485");
    }

    /**
     * The whole panel is the click target, made focusable and labelled with its title for
     * accessibility services.
     */
    private void entry(final String title, final String summary, final Runnable run) {
        final LinearLayout layout = panel();
        label(layout, localized(title));
        text(layout, localized(summary));
        layout.setContentDescription(localized(title));
        layout.setFocusable(true);
        layout.setOnClickListener(ignored -> run.run());
    }

    private void home() {
        title("learn");
        // The disclosure is created expanded (true), so the explanation is visible when the page
        // opens.
        text(host.studyDisclosure(localized("learnWhy"), true), localized("learnWhyText"));
        entry("learnCourses", "learnCoursesIntro", () -> open(Page.COURSES));
        entry("learnRituals", "learnRitualsIntro", () -> open(Page.RITUALS));
        entry("learnClassics", "learnClassicsIntro", () -> open(Page.CLASSICS));
    }

    /**
     * Chooses one course to suggest. If the last visited course is valid and not completed it is
     * resumed. Otherwise the first uncompleted course in 1..6 is offered, and when all six are
     * completed only the "learnMine" button is drawn.
     */
    private void courseProgress() {
        final JSONObject saved = progress();
        final int last = last(saved);
        final JSONObject completed = completed(saved);
        // The loop below declares a local course that shadows the field of the same name.
        int next = last == 0 || completed.has(String.valueOf(last)) ? 0 : last;
        if (next == 0) {
            for (int course = 1; course <= 6; course++)
                if (!completed.has(String.valueOf(course))) {
                    next = course;
                    break;
                }
        }
        final LinearLayout layout = panel();
        if (next > 0) {
            // With nothing visited the key is studyStart, when resuming last it is studyResume,
            // otherwise studyNext. For example last = 4 with 1..4 completed gives next = 5 and
            // studyNext, while last = 4 not completed gives studyResume. The copy's "{n}"
            // placeholder is replaced with the number.
            final String key = last == 0 ? "studyStart" : last == next ? "studyResume" : "studyNext";
            text(layout, courseName(next));
            final int target = next;
            action(layout, localized(key).replace("{n}", String.valueOf(next)), true,
                () -> openCourse(target));
        }
        action(layout, localized("learnMine"), false, () -> open(Page.PROGRESS));
    }

    private void courses() {
        title("learnCourses");
        text(body, localized("learnCoursesIntro"));
        courseProgress();
        courseGroup("learnFoundations", 1, 2, false);
        courseGroup("learnWheelsStage", 3, 6, false);
        entry("studyLookup", "studyLookupLead", () -> open(Page.CATALOG));
    }

    /**
     * showProgress appends a done count to the heading and a done marker to each completed course;
     * the courses page passes false and the progress page true.
     */
    private void courseGroup(final String title, final int from, final int to,
        final boolean showProgress) {
        final LinearLayout layout = panel();
        label(layout, localized(title) + (showProgress ? " · " + count(from, to) : ""));
        final JSONObject completed = completed(progress());
        for (int number = from; number <= to; number++) {
            final int target = number;
            final String done = showProgress && completed.has(String.valueOf(number)) ? " · " + localized("learnDone") : "";
            action(layout, courseName(number) + done, false, () -> openCourse(target));
        }
    }

    /**
     * Numbers outside 1..6 are ignored. The visit is saved before opening so "last" already names
     * this course.
     */
    private void openCourse(final int value) {
        if (value < 1 || value > 6) return;
        course = value;
        recordVisit();
        open(Page.LESSON);
    }

    /**
     * Items in one copy value are separated by the full-width vertical bar and drawn one bullet
     * per item.
     */
    private void bullets(final LinearLayout layout, final String key) {
        for (final String value : localized(key).split("｜")) text(layout, "• " + value);
    }

    /**
     * The localized value must be a JSON object; a malformed one throws IllegalStateException, so
     * the page fails to render instead of showing a half-built source.
     */
    private JSONObject reference(final String key) {
        try {
            return new JSONObject(localized(key));
        } catch (JSONException error) {
            throw new IllegalStateException("Invalid bundled study source", error);
        }
    }

    private void reader(final LinearLayout layout, final JSONObject target) {
        action(layout, localized("learnOpenReader"), false, () -> host.studySource(target));
    }

    /**
     * Drawn for course 2 only, in place of the plain example. It adds a disclosure of paired items
     * for each of body, speech and mind, numbered reflection steps starting at 1, and a worked
     * example.
     */
    private void karmaLessonDetails() {
        LinearLayout layout = panel();
        label(layout, localized("course2PairsTitle"));
        for (final String gate : new String[] { "Body", "Speech", "Mind" }) {
            final String key = "course2" + gate;
            bullets(host.studyDisclosure(localized(key + "Title")), key);
        }
        layout = panel();
        label(layout, localized("course2ReflectTitle"));
        final String[] steps = localized("course2ReflectSteps").split("｜");
        for (int step = 0; step < steps.length; step++)
            text(layout, step + 1 + ". " + steps[step]);
        layout = panel();
        label(layout, localized("studyExample"));
        text(layout, localized("course2Example"));
    }

    /**
     * All copy keys derive from "course" + number, e.g. "course4Meaning" and "course4Points". The
     * source is parsed first, so a malformed reference throws before any panel is added.
     */
    private void lesson() {
        final String base = "course" + course;
        host.studyHeading(courseName(course));
        final JSONObject source = reference(base + "Ref");
        LinearLayout layout = panel();
        label(layout, localized("learnMeaning"));
        text(layout, localized(base + "Meaning"));
        if (course == 2) {
            karmaLessonDetails();
            // After the course 2 extras a new panel is taken so the key points follow them, not
            // the meaning panel.
            layout = panel();
        } else {
            label(layout, localized("studyExample"));
            text(layout, localized(base + "Example"));
        }
        label(layout, localized("learnPoints"));
        bullets(layout, base + "Points");
        // Only courses 3 to 6 have a hands-on tutorial; note the order is FIRST, SECOND, JOINT,
        // then THIRD for course 6.
        final Kind demo = switch (course) {
        case 3 -> Kind.FIRST;
        case 4 -> Kind.SECOND;
        case 5 -> Kind.JOINT;
        case 6 -> Kind.THIRD;
        default -> null;
        };
        if (demo != null) action("learnTry", false, () -> openTutorial(demo));
        final LinearLayout sourceSection = host.studyDisclosure(localized("learnSource"));
        text(sourceSection, localized(base + "Location"));
        text(sourceSection, source.optString("text"));
        reader(sourceSection, source);
        if (course == 2) host.studyExternal(sourceSection, localized("course2TenSource"), "https://deerpark.app/cbeta/T0600");
    }

    private void progressPage() {
        title("learnMine");
        final JSONObject saved = progress();
        final LinearLayout layout = panel();
        label(layout, localized("learnDone") + " · " + count(1, 6));
        // The date line is shown only when a valid last course exists; a missing visitedAt would
        // read as 0 and format as the epoch.
        if (last(saved) == 0) {
            text(layout, localized("learnNoProgress"));
        } else {
            text(layout, localized("learnCurrent") + " · " + courseName(last(saved)));
            // SHORT localized date and time in the device's default zone.
            final String date = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(saved.optLong("visitedAt")));
            text(layout, localized("learnLast") + " · " + date);
        }
        courseGroup("learnFoundations", 1, 2, true);
        courseGroup("learnWheelsStage", 3, 6, true);
        text(body, localized("learnLocal"));
    }

    /**
     * resetDemo runs before opening so each tutorial visit starts with no cast.
     */
    private void openTutorial(final Kind value) {
        kind = value;
        resetDemo();
        open(Page.TUTORIAL);
    }

    private void rituals() {
        title("learnRituals");
        text(body, localized("learnRitualNote"));
        for (int index = 0; index < RITUALS.length; index++) {
            final LinearLayout layout = host.studyDisclosure(localized("learnRitual" + (index + 1)));
            for (final String step : RITUALS[index]) text(layout, localized(step));
            // Only the fourth ritual (index 3) offers the purity practice button.
            if (index == 3) action(layout, localized("pureOpen"), false, host::openPurity);
            methodSource(layout);
        }
    }

    private void classics() {
        title("learnClassics");
        text(body, localized("learnClassicsIntro"));
        LinearLayout layout = panel();
        label(layout, localized("studyOriginal"));
        action(layout, localized("studyUpper"), false,
            () -> activity.openDivinationChapter("t0839-v01-s01"));
        action(layout, localized("studyLower"), false,
            () -> activity.openDivinationChapter("t0839-v02-s01"));
        layout = panel();
        label(layout, localized("learnReferences"));
        host.studyExternal(layout, localized("learnCommentary"), "https://deerpark.app/cbeta/X0371");
        methodSource(layout);
    }

    /**
     * Catalog entries one per line; entry number n is at index n - 1, and the meanings copy is
     * indexed the same way.
     */
    private String[] entries() {
        return localized("tutorialEntries").split("\n");
    }

    private void catalog() {
        title("tutorialCatalog");
        // The field is recreated on every render, so the text is restored from query; typing alone
        // changes nothing until a search runs.
        final EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setHint(localized("studyQuery"));
        field.setText(query);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        body.addView(field);
        // Stores the text, clears any earlier pick among several matches, hides the keyboard and
        // redraws with the new results.
        final Runnable search = () -> {
            query = field.getText().toString();
            selectedResult = 0;
            activity.hidePracticeKeyboard();
            field.clearFocus();
            redraw.run();
        };
        // Handles both the IME search action and a hardware Enter key. For Enter only ACTION_UP
        // searches, so one press runs once. Returning true consumes the key-down as well.
        field.setOnEditorActionListener((ignored, actionId, event) -> {
            final boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            if (!enter || event.getAction() == KeyEvent.ACTION_UP) search.run();
            return true;
        });
        action("studyFind", true, search);
        final String[] entries = entries();
        final String[] meanings = localized("tutorialMeanings").split("\n");
        // NFKC folds full-width digits and letters to their plain forms before lower-casing, so a
        // full-width number still takes the numeric branch.
        final String normalized = Normalizer.normalize(query.trim(), Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT);
        final List<Integer> matches = new ArrayList<>();
        if (!normalized.isEmpty()) {
            // An all-digit query is an entry number: "12" matches entry 12 only if that many
            // entries exist. A number too large for int throws and simply matches nothing.
            if (normalized.matches("[0-9]+")) {
                try {
                    final int value = Integer.parseInt(normalized);
                    if (value >= 1 && value <= entries.length) matches.add(value);
                } catch (NumberFormatException ignored) {
                }
            } else {
                // Otherwise each entry and its meaning are searched together by substring, and
                // matches are recorded as 1-based entry numbers.
                for (int index = 0; index < entries.length; index++) {
                    final String searchable = (entries[index] + " " + meanings[index])
                        .toLowerCase(Locale.ROOT);
                    if (searchable.contains(normalized)) matches.add(index + 1);
                }
            }
            // A single match is shown at once. With several, the picked one (if still among them)
            // is shown above the list of buttons.
            if (matches.size() == 1) resultEntry(matches.get(0));
            else if (matches.contains(selectedResult)) resultEntry(selectedResult);
            if (matches.isEmpty()) text(body, localized("studyNoMatch"));
            if (matches.size() > 1) {
                final LinearLayout results = panel();
                for (final int value : matches) {
                    action(results, value + " · " + entries[value - 1], false, () -> {
                        selectedResult = value;
                        redraw.run();
                    });
                }
            }
        }
        // The general context and reader appear only when no single entry is on screen: empty
        // query, no match, or several matches with none picked.
        if (matches.size() != 1 && !matches.contains(selectedResult)) {
            text(body, localized("tutorialContext"));
            reader(body, reference("tutorialCatalogRef"));
        }
    }

    private String groupName(final int index) {
        return localized(GROUPS[index]);
    }

    /**
     * FIRST and JOINT wheels are named by their two actions, SECOND wheels by group, THIRD wheels
     * by number from 1.
     */
    private String wheelName(final Kind type, final int index) {
        return switch (type) {
        case FIRST, JOINT -> host.studyAction(index, 1) + " / " + host.studyAction(index, 2);
        case SECOND -> groupName(index);
        case THIRD -> localized("tutorialWheel") + " " + (index + 1);
        };
    }

    /**
     * FIRST and JOINT map the face through PracticeDivination.firstFace, SECOND uses the "face" +
     * n copy, and THIRD uses the contract value; a mapped value of 0 is shown as the blank face.
     */
    private String faceName(final Kind type, final int wheel, final int face) {
        return switch (type) {
        case FIRST, JOINT -> {
            final int value = PracticeDivination.firstFace(face);
            yield value == 0 ? localized("blankFace") : host.studyAction(wheel, value);
        }
        case SECOND -> localized("face" + face);
        case THIRD -> {
            final int value = DivinationContract.faces(wheel)[face];
            yield value == 0 ? localized("blankFace") : String.valueOf(value);
        }
        };
    }

    /**
     * Builds the four face labels for one wheel, indexed by face, and passes animation start,
     * starting face and direction on to WoodenWheel.
     */
    private WoodenWheel wheel(final Kind type, final int wheel, final int face,
        final long animated, final int from, final int turn) {
        final String[] faces = switch (type) {
        case FIRST, JOINT -> new String[] { host.studyAction(wheel, 1), "", host.studyAction(wheel, 2), "" };
        case SECOND -> new String[] { "━", "╴", "▰", "▱" };
        case THIRD -> Arrays.stream(DivinationContract.faces(wheel))
            .mapToObj(value -> value == 0 ? "" : String.valueOf(value)).toArray(String[]::new);
        };
        return new WoodenWheel(activity, faces, from, face, animated, turn);
    }

    /**
     * Rolls count values independently through the host, one per wheel.
     */
    private int[] draw(final int count) {
        final int[] values = new int[count];
        for (int index = 0; index < count; index++) values[index] = host.studyRoll();
        return values;
    }

    /**
     * Lays wheels out in rows of 5 for FIRST (two rows of ten) and 3 otherwise (one row for
     * SECOND, two for THIRD). A wheel past the end of faces is unrevealed (-1). It is drawn at
     * face 0 without motion and labelled by number (FIRST) or by name.
     */
    private void grid(final Kind type, final int[] faces, final boolean active,
        final int focused) {
        final int columns = type == Kind.FIRST ? 5 : 3;
        for (int start = 0; start < type.count; start += columns) {
            final LinearLayout row = new LinearLayout(activity);
            for (int index = start; index < Math.min(type.count, start + columns); index++) {
                final int face = index < faces.length ? faces[index] : -1;
                final LinearLayout cell = activity.vertical();
                // Only revealed wheels animate, and when a wheel is focused only that one does.
                final long animation = face >= 0 && (focused < 0 || focused == index) ? motion : 0;
                cell.addView(wheel(type, index, Math.max(0, face), animation, 0, 0),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(53)));
                final TextView value = activity.text(face >= 0 ? faceName(type, index, face)
                    : type == Kind.FIRST ? String.valueOf(index + 1) : wheelName(type, index),
                    12f);
                value.setGravity(Gravity.CENTER);
                cell.addView(value);
                // The focused wheel is highlighted, and in an active grid so is the currently
                // selected wheel.
                if (index == focused || (active && index == wheel))
                    cell.setBackground(activity.background(0xffeee2c3));
                if (active) {
                    cell.setContentDescription(wheelName(type, index));
                    cell.setFocusable(true);
                    final int target = index;
                    // Selecting a wheel moves the inspector to its shown face without animation.
                    // It also clears a single SECOND cast, so that tutorial's cast button returns.
                    cell.setOnClickListener(ignored -> {
                        wheel = target;
                        slot = Math.max(0, face);
                        turn = 0;
                        single = -1;
                        motion = 0;
                        redraw.run();
                    });
                }
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            body.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Draws the large selected wheel, rotate buttons and a list of its four faces with the current
     * one bold and marked selected. The wheel animates only after a rotation or a single cast;
     * otherwise it is drawn at rest.
     */
    private void inspect(final Kind type) {
        final LinearLayout layout = body;
        label(layout, wheelName(type, wheel));
        if (type == Kind.FIRST) text(layout, groupName(host.studyGroup(wheel)));
        layout.addView(wheel(type, wheel, slot, turn == 0 && single < 0 ? 0 : motion, from, turn),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(112)));
        action(layout, localized("tutorialRotateLeft"), false, () -> rotate(-1));
        action(layout, localized("tutorialRotateRight"), false, () -> rotate(1));
        for (int face = 0; face < 4; face++) {
            final String value = localized("tutorialFace") + " " + (face + 1) + " · "
                + faceName(type, wheel, face);
            if (face == slot) {
                label(layout, value);
                layout.getChildAt(layout.getChildCount() - 1).setSelected(true);
            } else text(layout, value);
        }
    }

    /**
     * Only changes the inspected face, not any cast result. Adding 4 keeps the index non-negative:
     * slot 0 turned -1 gives 3, and slot 3 turned +1 gives 0. facesOpen keeps the disclosure
     * expanded after the redraw.
     */
    private void rotate(final int direction) {
        facesOpen = true;
        from = slot;
        slot = (slot + direction + 4) % 4;
        turn = direction;
        motion = SystemClock.uptimeMillis();
        redraw.run();
    }

    private int[] firstFaces() {
        return Arrays.stream(first).map(PracticeDivination::firstFace).toArray();
    }

    /**
     * Indices of wheels whose mapped face is non-blank; these become the subjects examined one by
     * one in the JOINT tutorial.
     */
    private List<Integer> observed() {
        final List<Integer> values = new ArrayList<>();
        final int[] faces = firstFaces();
        for (int index = 0; index < faces.length; index++)
            if (faces[index] > 0) values.add(index);
        return values;
    }

    /**
     * Lists every wheel under its group from host.studyGroup, showing its action or its name
     * followed by the blank marker.
     */
    private void firstSummary() {
        final int[] firstFaces = firstFaces();
        final LinearLayout layout = panel();
        label(layout, localized("firstResultTitle"));
        text(layout, localized("tutorialBlank"));
        for (int group = 0; group < 3; group++) {
            label(layout, groupName(group));
            for (int index = 0; index < firstFaces.length; index++)
                if (host.studyGroup(index) == group)
                    text(layout, firstFaces[index] > 0 ? host.studyAction(index, firstFaces[index])
                        : wheelName(Kind.FIRST, index) + " · " + localized("blankFace"));
        }
    }

    /**
     * A negative expected means there is nothing to compare (the single SECOND cast), so the
     * result counts as matched and no quality line is shown.
     */
    private void markResult(final int face, final int expected) {
        final LinearLayout layout = panel();
        final boolean matched = expected < 0 || host.studyMatches(expected, face);
        label(layout, localized("face" + face));
        if (expected >= 0)
            text(layout, localized(matched ? "qualityMatch" : "qualityMismatch"));
        text(layout, localized(matched ? "plainMark" + face : "plainMismatch"));
    }

    /**
     * The guard ignores repeat taps once a cast exists. The inspector's slot takes the rolled
     * value of the wheel currently selected.
     */
    private void castFirst() {
        if (first.length != 0) return;
        first = draw(10);
        slot = first[wheel];
        turn = 0;
        motion = SystemClock.uptimeMillis();
        redraw.run();
    }

    /**
     * Four stages follow from state: no cast yet, cast shown before joint is set, one observed
     * subject per cursor step, then the final summary. If the cast has no non-blank wheels, the
     * button leads straight to the summary.
     */
    private void joint() {
        final List<Integer> subjects = observed();
        final int[] firstFaces = firstFaces();
        if (first.length == 0) {
            text(body, localized("tutorialJointTakeaway"));
            grid(Kind.FIRST, first, false, -1);
            action("tutorialBeginJoint", true, this::castFirst);
            return;
        }
        if (!joint) {
            grid(Kind.FIRST, first, false, -1);
            firstSummary();
            action(subjects.isEmpty() ? "goSummary" : "dailySecondReady", true, () -> {
                joint = true;
                motion = 0;
                redraw.run();
            });
            return;
        }
        if (cursor < subjects.size()) {
            final int subject = subjects.get(cursor);
            final int group = host.studyGroup(subject);
            final int face = cursor < marks.size() ? marks.get(cursor) : -1;
            final LinearLayout layout = panel();
            // For example with subjects [1, 4, 7] and cursor 1 the heading ends in "2/3".
            label(layout, localized("activeObservation") + " · " + (cursor + 1) + "/" + subjects.size());
            text(layout, host.studyAction(subject, firstFaces[subject]) + " · " + groupName(group));
            // Only the subject's own group wheel gets a face; the other two stay unrevealed, and
            // that wheel is focused so only it animates.
            final int[] faces = { -1, -1, -1 };
            faces[group] = face;
            grid(Kind.SECOND, faces, false, group);
            if (face < 0) {
                action("tutorialSecondCast", true, () -> {
                    // Guards against double taps: a mark is added only while none exists for the
                    // current subject.
                    if (marks.size() != cursor) return;
                    marks.add(host.studyRoll());
                    motion = SystemClock.uptimeMillis();
                    redraw.run();
                });
            } else {
                markResult(face, firstFaces[subject]);
                action(cursor + 1 < subjects.size() ? "nextObservation" : "goSummary", true, () -> {
                    // Advances only if this subject's mark exists and the cursor has not already
                    // moved, so a repeated tap does nothing.
                    if (marks.size() != cursor + 1) return;
                    cursor++;
                    motion = 0;
                    redraw.run();
                });
            }
            return;
        }
        title("tutorialJointDone");
        firstSummary();
        // marks and subjects line up by index, because each mark was added while cursor pointed at
        // that subject.
        for (int index = 0; index < marks.size(); index++) {
            final int subject = subjects.get(index);
            final int face = marks.get(index);
            final LinearLayout layout = panel();
            label(layout, host.studyAction(subject, firstFaces[subject]) + " · "
                + groupName(host.studyGroup(subject)));
            text(layout, localized("face" + face));
            text(layout, localized(host.studyMatches(firstFaces[subject], face)
                ? "qualityMatch" : "qualityMismatch"));
        }
        text(body, localized("tutorialJointTakeaway"));
        action("tutorialDaily", true, host::dailyFromStudy);
    }

    /**
     * Adds the contract value of each wheel's face for one round, looked up by wheel position.
     */
    private int subtotal(final int[] result) {
        int sum = 0;
        for (int wheel = 0; wheel < result.length; wheel++) sum += DivinationContract.faces(wheel)[result[wheel]];
        return sum;
    }

    private void third() {
        text(body, localized("thirdStudy"));
        final int total = rounds.stream().mapToInt(this::subtotal).sum();
        // One button per round up to three; the guard inside stops a fourth round from a repeated
        // tap before the redraw.
        if (rounds.size() < 3) {
            action("tutorialRound" + (rounds.size() + 1), true, () -> {
                if (rounds.size() >= 3) return;
                final int[] result = draw(6);
                rounds.add(result);
                slot = result[wheel];
                turn = 0;
                motion = SystemClock.uptimeMillis();
                redraw.run();
            });
        } else {
            label(body, localized("tutorialTotal") + " · " + total);
            resultEntry(total);
        }
        // The inspector shows the latest round, or unrevealed wheels before the first one.
        faceDisclosure(Kind.THIRD, rounds.isEmpty() ? new int[0] : rounds.get(rounds.size() - 1));
        action("tutorialCatalog", false, () -> open(Page.CATALOG));
        action("tutorialMatter", false, host::openMatter);
    }

    /**
     * Result 0 or a number beyond the catalog shows the all-blank message. Otherwise entry n reads
     * index n - 1 of the entry, meaning and offset lists.
     */
    private void resultEntry(final int result) {
        final LinearLayout layout = panel();
        final String[] entries = entries();
        if (result == 0 || result > entries.length) {
            text(layout, localized("tutorialAllBlank"));
            return;
        }
        label(layout, localized("studyLookup") + " · " + result);
        label(layout, localized("learnSource"));
        text(layout, entries[result - 1]);
        label(layout, localized("learnMeaning"));
        text(layout, localized("tutorialMeanings").split("\\n")[result - 1]);
        // Numbers up to 160 are category 1, 161..171 category 2, the rest category 3; for example
        // 165 gives category 2.
        final int category = result <= 160 ? 1 : result <= 171 ? 2 : 3;
        text(layout, localized("tutorialCategory") + " · " + localized("tutorialCategory" + category));
        text(layout, localized("tutorialContext"));
        final JSONObject source = reference("tutorialCatalogRef");
        final String entry = entries[result - 1];
        // The reference is parsed fresh, then given this entry's text, its offset and its length
        // in UTF-16 code units (String.length) so the reader can locate it.
        final int offset = Integer.parseInt(localized("tutorialEntryOffsets").split(",")[result - 1]);
        try {
            source.put("text", entry).put("offsetUtf16", offset).put("lengthUtf16", entry.length());
        } catch (JSONException error) {
            throw new IllegalStateException("Invalid bundled result source", error);
        }
        reader(layout, source);
    }

    private void faceDisclosure(final Kind type, final int[] faces) {
        // The selected wheel is passed as focused, so it alone animates and stays highlighted.
        grid(type, faces, true, wheel);
        final LinearLayout parent = body;
        // Temporarily redirect rendering into the disclosure so inspect() lands inside it.
        body = host.studyDisclosure(localized("studyFaces"), facesOpen);
        inspect(type);
        // Restoring body sends the buttons that follow back onto the page rather than into the
        // disclosure.
        body = parent;
    }

    /**
     * Each kind draws its own stages, then three common buttons: skip ends the running animation,
     * try again clears the demo but stays on this tutorial, and back goes to the host.
     */
    private void tutorial() {
        title(kind.label);
        label(body, localized("tutorialNotice"));
        switch (kind) {
        case SECOND -> {
            text(body, localized("tutorialSecondNote"));
            if (single >= 0) markResult(single, -1);
            else {
                action("tutorialSecondCast", true, () -> {
                    // Ignores repeat taps once a face is shown. from keeps the old face so the
                    // inspector animates from it to the rolled one.
                    if (single >= 0) return;
                    final int face = host.studyRoll();
                    single = face;
                    from = slot;
                    slot = face;
                    turn = 0;
                    motion = SystemClock.uptimeMillis();
                    redraw.run();
                });
            }
            faceDisclosure(kind, new int[0]);
        }
        case FIRST -> {
            if (first.length == 0) action("tutorialFirstCast", true, this::castFirst);
            else firstSummary();
            faceDisclosure(kind, first);
        }
        case JOINT -> joint();
        case THIRD -> third();
        }
        action("tutorialSkip", false, () -> {
            motion = 0;
            redraw.run();
        });
        action("tutorialTryAgain", false, () -> {
            resetDemo();
            redraw.run();
        });
        action("tutorialBack", false, host::back);
    }
}
