/*
 * Runs a guided reflection session inside a host activity and builds each screen's controls into a
 * LinearLayout supplied by view. The session in progress is a JSON object held in active. All
 * storage goes through the read supplier and the write function: persistActive stores the session
 * at the front of the drafts array, and saveRecord moves it into records while removing the draft
 * in the same write. Screen changes set the screen field and then call the render callback.
 * Visible time is counted with elapsedRealtime between startVisibleClock and accrue. A running
 * step timer stores a wall-clock deadline, and a paused timer stores remainingMillis instead.
 */
package com.garrinor.localfixture;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guided "practice in the moment" session: situation, recitation, web of conditions,
 * emptiness and dedication. Unfinished sessions are kept as drafts until saved as a record.
 */
final class PracticeSituationReflection {

    /**
     * Written as the record's "item" value by saveRecord.
     */
    static final String KIND = "practice-in-the-moment";
    /**
     * Key of the draft array inside the stored payload, read and rewritten by persistActive,
     * saveRecord, confirmDiscard and reminderDraft.
     */
    static final String DRAFTS = "situationDrafts";

    /**
     * Tag passed to PracticeTimedReminder when scheduling, notifying and cancelling the timer
     * reminder, so that cancel can reach the reminder that schedule created.
     */
    static final String REMINDER = "situationDraft";

    /**
     * Each row is key, English, simplified and traditional text. The key is stored under "scene".
     * scene() lays these rows out two per row, so the array length must stay even or the inner
     * loop will index past the end.
     */
    private static final String[][] SCENES = {
            {"work", "Work and career", "工作与事业", "工作與事業"},
            {"relationships", "Family and relationships", "家庭与关系", "家庭與關係"},
            {"feelings", "Feelings and distress", "情绪与烦恼", "情緒與煩惱"},
            {"decisions", "Choices and uncertainty", "选择与困惑", "選擇與困惑"}};
    /**
     * Keys are stored as active "aspect" and are also used as note keys, so each aspect keeps its
     * own reflection text in notes.
     */
    private static final String[][] ASPECTS = {
            {"self", "Myself", "自身", "自身"},
            {"others", "Others", "他人", "他人"},
            {"environment", "Environment", "环境", "環境"},
            {"unknown", "Unknown", "未知", "未知"}};
    /**
     * Looked up with tr by the same keys as ASPECTS, so the two tables must keep matching keys.
     */
    private static final String[][] ASPECT_HINTS = {
            {"self", "My state, habits and actions.", "我的状态、习惯与行为。", "我的狀態、習慣與行為。"},
            {"others", "Other people’s circumstances and needs.", "对方的处境与需要。", "對方的處境與需要。"},
            {"environment", "Time, resources and practical conditions.", "时间、资源与客观条件。", "時間、資源與客觀條件。"},
            {"unknown", "What I still need to understand.", "我暂时还不了解的因素。", "我暫時還不了解的因素。"}};

    /**
     * SESSION and REVIEW are the only screens whose active session persistActive writes to
     * storage. HOME uses intake and writes nothing.
     */
    private enum Screen {
        HOME, SESSION, REVIEW, SAVED, DRAFT_LIST, DRAFT_DETAIL
    }

    /**
     * The order of the constants carries meaning. advance moves by ordinal, and skipping from a
     * theory step jumps two ordinals to pass its practice step. group picks which of the five
     * navigation tabs is highlighted, so each theory step shares a tab with its practice step. key
     * is the stored name in "step", "parts" and "timers".
     */
    private enum Step {
        SCENE("preparation", 0, "Confirm the situation", "确认场景", "確認場景"),
        SETTLE("settle", 1, "Settle with recitation", "心咒安住", "心咒安住"),
        CONDITIONS_THEORY("conditions-theory", 2, "Understand the web of conditions", "认识网中观", "認識網中觀"),
        CONDITIONS("conditions", 2, "Practice the web of conditions", "实践网中观", "實踐網中觀"),
        EMPTINESS_THEORY("emptiness-theory", 3, "Understand emptiness", "认识性空观", "認識性空觀"),
        EMPTINESS("emptiness", 3, "Practice contemplating emptiness", "实践性空观", "實踐性空觀"),
        DEDICATION("dedication", 4, "Dedication", "回向", "回向");

        final String key;
        final int group;
        final String en, zh, tw;

        Step(String key, int group, String en, String zh, String tw) {
            this.key = key;
            this.group = group;
            this.en = en;
            this.zh = zh;
            this.tw = tw;
        }

        String title(PracticeActivity activity) {
            return activity.t(en, zh, tw);
        }

        /**
         * Only these steps show a timer panel and keep a timer under "timers".
         */
        boolean timer() {
            return this == SETTLE || this == CONDITIONS || this == EMPTINESS;
        }

        boolean theory() {
            return this == CONDITIONS_THEORY || this == EMPTINESS_THEORY;
        }

        /**
         * An unknown, empty or missing key falls back to SCENE, so a damaged draft reopens at the
         * first step instead of failing.
         */
        static Step from(String value) {
            for (Step step : values()) {
                if (step.key.equals(value)) return step;
            }
            return SCENE;
        }
    }

    private final PracticeActivity host;
    /**
     * Returns the whole stored payload. Every change is made to a copy of it and then passed to
     * write.
     */
    private final java.util.function.Supplier<JSONObject> read;
    /**
     * Returns whether the payload was stored. A false result sets storageFailed, and most callers
     * then stay on their screen.
     */
    private final java.util.function.Function<JSONObject, Boolean> write;
    /**
     * Invoked after every state change to rebuild the screen through view.
     */
    private final Runnable render;
    /**
     * Hands control back to the host when the saved or review screen is closed.
     */
    private final Runnable leave;
    private final java.util.function.Consumer<String> openRecord;
    /**
     * Returns the verified text for "recite" or "dedicate". A null result makes the screens use
     * the built-in wording.
     */
    private final java.util.function.Function<String, PracticeVowJourney.DedicationText> verifiedText;
    /**
     * Posts the timer tick and the debounced checkpoint on the main thread, where the views they
     * touch live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Debounced save posted by the text editors. persistActive removes any pending copy of it
     * before it runs.
     */
    private final Runnable checkpoint = this::persistActive;
    /**
     * Maps a scene key to an array of [subtypeKey, [en, zh, tw]] items. It stays empty when the
     * asset is missing or invalid, and then no subtopic picker is offered.
     */
    private final JSONObject topics;
    private Screen screen = Screen.HOME;
    /**
     * Scene notes collected on HOME before a session exists. start copies them into the new
     * session's notes.
     */
    private JSONObject intake = new JSONObject();
    /**
     * The session being edited. It is null on every screen other than SESSION and REVIEW, and
     * helpers such as step and id assume it is set.
     */
    private JSONObject active;
    /**
     * Id of the record shown on the SAVED screen.
     */
    private String resultId;
    /**
     * Draft chosen in the draft list. It is also the id restored after a configuration change.
     */
    private String selectedId;
    private boolean topicsOpen;
    private boolean traditional;
    /**
     * True when the session was opened from the draft list. Leaving then returns to the draft
     * detail, and resumedAt limits how far back leads.
     */
    private boolean fromDrafts;
    /**
     * Set from the last write result. view then shows an error line, and receipt labels its save
     * button Retry.
     */
    private boolean storageFailed;
    private boolean foreground;
    /**
     * elapsedRealtime at which visible counting began. Zero means time is not being counted.
     */
    private long visibleSince;
    /**
     * Step at which a draft was resumed. Going back from this step leaves the session instead of
     * moving to the earlier step.
     */
    private Step resumedAt;
    private Runnable tick;
    /**
     * Current layout that views are added to. timerPanel and receipt swap it for a card panel and
     * then restore it.
     */
    private LinearLayout box;

    PracticeSituationReflection(PracticeActivity activity, java.util.function.Supplier<JSONObject> read,
                                java.util.function.Function<JSONObject, Boolean> write, Runnable render,
                                Runnable leave, java.util.function.Consumer<String> openRecord,
                                java.util.function.Function<String, PracticeVowJourney.DedicationText> verifiedText) {
        host = activity;
        this.read = read;
        this.write = write;
        this.render = render;
        this.leave = leave;
        this.openRecord = openRecord;
        this.verifiedText = verifiedText;
        JSONObject loaded = new JSONObject();
        // A read or parse failure is ignored and leaves topics empty.
        try (java.io.InputStream input = activity.getAssets().open("practice-situation-topics.json")) {
            loaded = new JSONObject(new String(readAsset(input), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
        }
        topics = loaded;
    }

    /**
     * Reads the stream to its end in 4 KB chunks and returns all the bytes it read.
     */
    private static byte[] readAsset(java.io.InputStream input) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    private String t(String en, String zh, String tw) {
        return host.t(en, zh, tw);
    }

    private String local(String[] row) {
        return t(row[1], row[2], row[3]);
    }

    /**
     * The row is [en, zh, tw]. A missing entry becomes an empty string through optString.
     */
    private String local(JSONArray row) {
        return t(row.optString(0), row.optString(1), row.optString(2));
    }

    /**
     * Returns an empty string when no row has the key.
     */
    private String tr(String[][] rows, String key) {
        for (String[] row : rows) if (row[0].equals(key)) return local(row);
        return "";
    }

    private String title() {
        return t("Practice in the moment", "遇事即修", "遇事即修");
    }

    private String cancel() {
        return t("Cancel", "取消", "取消");
    }

    private String next() {
        return t("Continue", "下一步", "下一步");
    }

    /**
     * Resets every field of the session, cancels any pending tick and checkpoint, and shows HOME.
     * It writes nothing to storage, so callers save first when needed.
     */
    void home() {
        clearTick();
        handler.removeCallbacks(checkpoint);
        active = null;
        resultId = selectedId = null;
        intake = new JSONObject();
        storageFailed = topicsOpen = traditional = fromDrafts = false;
        resumedAt = null;
        visibleSince = 0;
        screen = Screen.HOME;
    }

    /**
     * Clears any session before showing the list, so the list always starts without an active
     * session.
     */
    void showDrafts() {
        home();
        screen = Screen.DRAFT_LIST;
    }

    boolean focused() {
        return screen != Screen.HOME;
    }

    /**
     * Counts only drafts that usable accepts, which matches what draftList shows.
     */
    boolean hasDrafts() {
        JSONArray drafts = PracticeActivity.array(read.get(), DRAFTS);
        for (int i = 0; i < drafts.length(); i++) {
            if (usable(drafts.optJSONObject(i))) return true;
        }
        return false;
    }

    boolean showingSaved(String id) {
        return screen == Screen.SAVED && id != null && id.equals(resultId);
    }

    /**
     * Stores only ids, flags and intake. The session itself stays in storage, where restore
     * reloads it by id, so any edits since the last checkpoint are kept only if pause ran first.
     */
    void remember(Bundle state) {
        state.putString("situationScreen", screen.name());
        // The active session's id when one exists, otherwise the draft picked in the list.
        state.putString("situationId", active == null ? selectedId : id());
        state.putString("situationResult", resultId);
        state.putBoolean("situationFromDrafts", fromDrafts);
        state.putString("situationResumedAt", resumedAt == null ? null : resumedAt.key);
        state.putString("situationIntake", intake.toString());
    }

    /**
     * A missing bundle leaves the state unchanged. An unknown screen name or unparsable intake
     * resets everything to HOME.
     */
    void restore(Bundle state) {
        if (state == null) return;
        try {
            screen = Screen.valueOf(state.getString("situationScreen", "HOME"));
            intake = new JSONObject(state.getString("situationIntake", "{}"));
        } catch (IllegalArgumentException | JSONException error) {
            home();
            return;
        }
        selectedId = state.getString("situationId");
        resultId = state.getString("situationResult");
        fromDrafts = state.getBoolean("situationFromDrafts");
        // A session can only be rebuilt from a draft that is still stored and usable. If the draft
        // is gone, or already saved as a record, the state falls back to HOME.
        if (screen == Screen.SESSION || screen == Screen.REVIEW) {
            if (!restoreDraft(selectedId)) {
                home();
                return;
            }
            // Replaces the value restoreDraft derived from fromDrafts, but only when the bundle
            // held one.
            if (state.getString("situationResumedAt") != null) {
                resumedAt = Step.from(state.getString("situationResumedAt"));
            }
        } else if (screen == Screen.SAVED && (resultId == null || PracticeActivity.find(PracticeActivity.array(read.get(), "records"),
                resultId) == null)) {
            home();
        }
    }

    /**
     * Accepts only flow version 2 drafts with a non-empty id that have no record with the same id.
     * A draft left behind after its record was saved is therefore hidden and cannot be resumed.
     */
    private boolean usable(JSONObject draft) {
        return draft != null && draft.optInt("flowVersion") == 2 && !draft.optString("id").isEmpty()
                && PracticeActivity.find(PracticeActivity.array(read.get(), "records"), draft.optString("id")) == null;
    }

    boolean restoreDraft(String id) {
        if (id == null) return false;
        JSONObject draft = PracticeActivity.find(PracticeActivity.array(read.get(), DRAFTS), id);
        if (!usable(draft)) return false;
        // The session is edited on the result of PracticeActivity.copy. Changes reach storage only
        // through persistActive.
        active = PracticeActivity.copy(draft);
        selectedId = id;
        // A draft with finishedAt set reopens on the review screen. Any other draft reopens on the
        // session screen.
        screen = draft.optLong("finishedAt") > 0 ? Screen.REVIEW : Screen.SESSION;
        // Only sessions resumed from the draft list get a stop point for back. Restarted sessions
        // can go back to SCENE.
        resumedAt = fromDrafts ? step() : null;
        startVisibleClock();
        return true;
    }

    /**
     * When a timer is running, the screen is rebuilt so the clock catches up with the time spent
     * away and the tick is posted again.
     */
    void resume(boolean focused) {
        foreground = true;
        if (!focused) return;
        startVisibleClock();
        if (screen == Screen.SESSION && step().timer() && timer().optLong("deadline") > 0) render.run();
    }

    /**
     * Counts visible time, stops the tick and stores the draft. A running timer keeps its deadline
     * here, so its scheduled reminder can still fire while the app is in the background.
     */
    void pause() {
        foreground = false;
        accrue();
        clearTick();
        persistActive();
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    private void startVisibleClock() {
        // Counting happens only while the app is in the foreground on the session screen. Time on
        // the review screen is not counted.
        visibleSince = foreground && screen == Screen.SESSION ? SystemClock.elapsedRealtime() : 0;
    }

    /**
     * Adds the time since visibleSince to the session total and to the current step's part. For
     * example, with visibleSince at 10000 and the clock at 70000, both totals grow by 60000 ms.
     * Afterwards counting is stopped until startVisibleClock runs again.
     */
    private void accrue() {
        if (active != null && visibleSince != 0) {
            long elapsed = Math.max(0, SystemClock.elapsedRealtime() - visibleSince);
            PracticeActivity.put(active, "elapsedMillis", active.optLong("elapsedMillis") + elapsed);
            JSONObject part = parts().optJSONObject(step().key);
            // The step's part may not exist yet, and then only the session total is updated.
            if (part != null) PracticeActivity.put(part, "elapsedMillis", part.optLong("elapsedMillis") + elapsed);
        }
        visibleSince = 0;
    }

    private boolean persistActive() {
        // An explicit save replaces any pending debounced save, so the checkpoint does not write a
        // second time.
        handler.removeCallbacks(checkpoint);
        // Returns true without writing when there is no session to keep. Callers treat this as
        // success.
        if (active == null || screen != Screen.SESSION && screen != Screen.REVIEW) return true;
        accrue();
        // Restarts counting right after accrue, so time is neither lost nor counted twice across
        // checkpoints.
        startVisibleClock();
        PracticeActivity.put(active, "updatedAt", System.currentTimeMillis());
        JSONObject payload = PracticeActivity.copy(read.get());
        // Once a record with this id exists, the draft is not written back, and the call reports
        // success.
        if (PracticeActivity.find(PracticeActivity.array(payload, "records"), id()) != null) return true;
        // Drops any older copy of this draft and puts the current one at index 0, so the most
        // recently saved draft comes first.
        JSONArray drafts = without(PracticeActivity.array(payload, DRAFTS), id());
        JSONArray replacement = new JSONArray().put(PracticeActivity.copy(active));
        for (int i = 0; i < drafts.length(); i++) replacement.put(drafts.opt(i));
        PracticeActivity.put(payload, DRAFTS, replacement);
        boolean saved = write.apply(payload);
        storageFailed = !saved;
        return saved;
    }

    /**
     * Keeps every entry whose id differs, including entries that are not JSON objects.
     */
    private static JSONArray without(JSONArray source, String id) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null || !id.equals(item.optString("id"))) result.put(source.opt(i));
        }
        return result;
    }

    private Step step() {
        return Step.from(active.optString("step"));
    }

    private String id() {
        return active.optString("id");
    }

    /**
     * Notes and parts are created on first access, so readers never see null here.
     */
    private JSONObject notes() {
        return child(active, "notes");
    }

    private JSONObject parts() {
        return child(active, "parts");
    }

    /**
     * Creates the child object and attaches it to the parent when it is missing.
     */
    private JSONObject child(JSONObject parent, String key) {
        JSONObject value = parent.optJSONObject(key);
        if (value == null) {
            value = new JSONObject();
            PracticeActivity.put(parent, key, value);
        }
        return value;
    }

    /**
     * startedAt is written only the first time. endedAt is rewritten whenever the status is
     * anything but in-progress, so it reflects the last time the step was completed or skipped.
     */
    private void setPart(Step step, String status) {
        JSONObject part = child(parts(), step.key);
        PracticeActivity.put(part, "status", status);
        if (!part.has("startedAt")) PracticeActivity.put(part, "startedAt", System.currentTimeMillis());
        if (!"in-progress".equals(status)) PracticeActivity.put(part, "endedAt", System.currentTimeMillis());
    }

    private String status(Step step) {
        JSONObject part = parts().optJSONObject(step.key);
        return part == null ? "" : part.optString("status");
    }

    /**
     * A new id means a fresh draft every time, even with the same intake. The scene step is
     * completed or skipped at once, because HOME already collected the scene.
     */
    private void start(boolean skipped) {
        active = new JSONObject();
        PracticeActivity.put(active, "id", UUID.randomUUID().toString());
        PracticeActivity.put(active, "flowVersion", 2);
        PracticeActivity.put(active, "step", Step.SCENE.key);
        PracticeActivity.put(active, "startedAt", System.currentTimeMillis());
        PracticeActivity.put(active, "notes", PracticeActivity.copy(intake));
        fromDrafts = false;
        screen = Screen.SESSION;
        setPart(Step.SCENE, "in-progress");
        // With initial false, a skip here moves only to SETTLE and never jumps two steps.
        advance(skipped, false);
    }

    private void go(Step step) {
        // Selecting the current step is a no-op, so tapping the active tab does not save or
        // rebuild the screen.
        if (step() == step) return;
        accrue();
        // The timer is parked before the step changes, because parkTimer and timer act on whatever
        // step is current.
        parkTimer();
        PracticeActivity.put(active, "step", step.key);
        // Only an untouched step becomes in-progress. A completed or skipped step keeps its status
        // when revisited.
        if (status(step).isEmpty()) setPart(step, "in-progress");
        startVisibleClock();
        persistActive();
        render.run();
    }

    /** Skipping from a theory page also skips its practice step unless that one is already completed. */
    private void advance(boolean skipped, boolean initial) {
        // The step is read before accrue and parkTimer, so the time and timer state are booked
        // against the step being left.
        Step current = step();
        accrue();
        parkTimer();
        setPart(current, skipped ? "skipped" : "completed");
        if (initial && skipped && current.theory() && !"completed".equals(status(Step.values()[current.ordinal() + 1]))) {
            setPart(Step.values()[current.ordinal() + 1], "skipped");
        }
        // Completing or skipping the dedication ends the session without an early-end flag.
        if (current == Step.DEDICATION) {
            finish(false);
            return;
        }
        // Theory steps are never last, so ordinal plus two stays within range. DEDICATION returned
        // above, so ordinal plus one does too.
        Step next = Step.values()[current.ordinal() + (initial && skipped && current.theory() ? 2 : 1)];
        go(next);
    }

    /**
     * early is true only when the user chooses to end the practice. saveRecord also marks the
     * record as ended early when no practice step was completed.
     */
    private void finish(boolean early) {
        accrue();
        parkTimer();
        PracticeActivity.put(active, "finishedAt", System.currentTimeMillis());
        PracticeActivity.put(active, "endedEarly", early);
        screen = Screen.REVIEW;
        persistActive();
        render.run();
    }

    private void leaveSession() {
        parkTimer();
        // If the write fails, the session stays open and the screen is rebuilt to show the error.
        if (!persistActive()) {
            render.run();
            return;
        }
        // Sessions opened from the draft list return to that draft's detail screen. Any other
        // session returns HOME.
        if (fromDrafts) {
            selectedId = id();
            active = null;
            visibleSince = 0;
            screen = Screen.DRAFT_DETAIL;
            render.run();
        } else {
            home();
            render.run();
        }
    }

    boolean back() {
        // Returns false on HOME and DRAFT_LIST so the host handles the back action itself.
        switch (screen) {
            case DRAFT_DETAIL:
                screen = Screen.DRAFT_LIST;
                render.run();
                return true;
            case REVIEW:
                // Leaving review reopens the session by removing the finish markers, and the draft
                // is stored in its unfinished form again.
                active.remove("finishedAt");
                active.remove("endedEarly");
                screen = Screen.SESSION;
                persistActive();
                render.run();
                return true;
            case SAVED:
                home();
                leave.run();
                return true;
            case SESSION:
                // Back from the first step, or from the step where a resumed draft started, leaves
                // the session. Otherwise it moves one ordinal earlier, so from CONDITIONS it goes
                // to CONDITIONS_THEORY even if that step was skipped.
                if (step() == Step.SCENE || step() == resumedAt) leaveSession();
                else go(Step.values()[step().ordinal() - 1]);
                return true;
            default:
                return false;
        }
    }

    /**
     * Each timer step gets its own timer, created lazily with a default of 60 s that is both total
     * and remaining.
     */
    private JSONObject timer() {
        JSONObject timer = child(child(active, "timers"), step().key);
        if (!timer.has("totalMillis")) {
            PracticeActivity.put(timer, "totalMillis", 60_000L);
            PracticeActivity.put(timer, "remainingMillis", 60_000L);
        }
        return timer;
    }

    /** Copy of the current step's timer of an unfinished draft, tagged with the draft id, for reminders. */
    static JSONObject reminderDraft(JSONObject data, String id) {
        if (id == null) return null;
        JSONObject draft = PracticeActivity.find(PracticeActivity.array(data, DRAFTS), id);
        // A finished draft has no reminder to restore, so null is returned.
        if (draft == null || draft.optLong("finishedAt") > 0) return null;
        JSONObject timers = draft.optJSONObject("timers");
        JSONObject timer = timers == null ? null : timers.optJSONObject(draft.optString("step"));
        if (timer == null) return null;
        JSONObject reminder = PracticeActivity.copy(timer);
        PracticeActivity.put(reminder, "id", id);
        return reminder;
    }

    /**
     * A running timer derives its remaining time from deadline minus wall time, and a paused one
     * uses remainingMillis. The result is clamped to 0 through totalMillis, so a deadline of now +
     * 70000 with a total of 60000 reports 60000.
     */
    private long remaining(JSONObject timer) {
        long deadline = timer.optLong("deadline");
        long result = deadline > 0 ? deadline - System.currentTimeMillis() : timer.optLong("remainingMillis");
        return Math.max(0, Math.min(timer.optLong("totalMillis"), result));
    }

    /**
     * Only a running timer whose deadline has passed expires. The original deadline goes to
     * notifyOnce before the scheduled reminder is cancelled, and the expired state is stored first
     * so the notice is not repeated after a restart.
     */
    private boolean expireIfDue() {
        JSONObject timer = timer();
        long deadline = timer.optLong("deadline");
        if (deadline <= 0 || remaining(timer) != 0) return false;
        PracticeActivity.put(timer, "deadline", 0);
        PracticeActivity.put(timer, "remainingMillis", 0);
        PracticeActivity.put(timer, "status", "expired");
        persistActive();
        PracticeTimedReminder.notifyOnce(host, REMINDER, id(), deadline, host.practiceLanguage(), foreground);
        PracticeTimedReminder.cancel(host, REMINDER);
        return true;
    }

    private void parkTimer() {
        // Outside a timer step there is nothing to park. An expired timer was already stopped by
        // expireIfDue.
        if (screen != Screen.SESSION || !step().timer() || expireIfDue()) return;
        JSONObject timer = timer();
        if (timer.optLong("deadline") == 0) return;
        // Stores the time that was left and clears the deadline. For example, a deadline 25000 ms
        // away becomes remainingMillis 25000 with status paused.
        PracticeActivity.put(timer, "remainingMillis", remaining(timer));
        PracticeActivity.put(timer, "deadline", 0);
        PracticeActivity.put(timer, "status", "paused");
        PracticeTimedReminder.cancel(host, REMINDER);
    }

    /**
     * The button either pauses a running timer or starts it from its remaining time. A finished
     * timer cannot restart until it is reset.
     */
    private void toggleTimer() {
        JSONObject timer = timer();
        if (timer.optLong("deadline") != 0) {
            parkTimer();
        } else {
            long left = remaining(timer);
            if (left == 0) return;
            PracticeActivity.put(timer, "deadline", System.currentTimeMillis() + left);
            PracticeActivity.put(timer, "status", "running");
            // If the running state cannot be stored, the timer goes back to paused, so no reminder
            // is scheduled for a deadline that storage does not hold.
            if (!persistActive()) {
                PracticeActivity.put(timer, "deadline", 0);
                PracticeActivity.put(timer, "status", "paused");
            } else {
                // The reminder is built from the payload read back after the write, so it matches
                // the stored timer.
                PracticeTimedReminder.schedule(host, REMINDER, reminderDraft(read.get(), id()), host.practiceLanguage());
                host.ensurePracticeNotificationPermission();
            }
        }
        // Stores the final state, including the parked or reverted timer.
        persistActive();
        render.run();
    }

    /**
     * Replaces both the total and the remaining time and marks the timer ready.
     */
    private void setTimerSeconds(int seconds) {
        JSONObject timer = timer();
        long millis = seconds * 1000L;
        PracticeActivity.put(timer, "totalMillis", millis);
        PracticeActivity.put(timer, "remainingMillis", millis);
        PracticeActivity.put(timer, "status", "ready");
        persistActive();
        render.run();
    }

    private String time(long millis) {
        // Rounds up to whole seconds. For example, 59001 ms shows as 01:00, and 3600000 ms
        // switches to the hour form 1:00:00.
        long seconds = (millis + 999) / 1000;
        return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void clearTick() {
        if (tick != null) handler.removeCallbacks(tick);
        tick = null;
    }

    void view(LinearLayout target) {
        // Any previous tick is removed because it refers to a clock view from the screen being
        // replaced.
        clearTick();
        box = target;
        switch (screen) {
            case HOME:
                scene(intake, true);
                break;
            case SESSION:
                line(title(), true);
                navigation();
                switch (step()) {
                    case SCENE:
                        scene(notes(), false);
                        break;
                    case SETTLE:
                        settling();
                        break;
                    case CONDITIONS:
                    case EMPTINESS:
                        observation();
                        break;
                    case CONDITIONS_THEORY:
                    case EMPTINESS_THEORY:
                        principle();
                        break;
                    case DEDICATION:
                        dedication();
                        break;
                }
                button(t("Leave practice", "退出本次", "退出本次"), false, this::exitOptions);
                break;
            case REVIEW:
            case SAVED:
                receipt(screen == Screen.SAVED);
                break;
            case DRAFT_LIST:
                draftList();
                break;
            case DRAFT_DETAIL:
                draftDetail();
                break;
        }
        // The save error is added below whichever screen was drawn.
        if (storageFailed) line(t("Could not save on this device. Try again.",
                "本机保存失败，请重试。", "本機儲存失敗，請重試。"), true);
    }

    /**
     * Used both for HOME, where choices go into intake and nothing is stored, and for the SCENE
     * step, where choices go into the session notes and are stored.
     */
    private void scene(JSONObject source, boolean start) {
        if (start) host.hero("today-hero.jpg", title(), t(
                "Settle in the original vow. See the conditions and respond with care.",
                "遇事不随境转，安住本愿，观照因缘。", "遇事不隨境轉，安住本願，觀照因緣。"), 0x89, false);
        else headline(step().title(host));
        line(t("What are you facing right now?", "此刻，你正在面对什么？", "此刻，你正在面對什麼？"), true);
        line(t("See what is in front of you. Give yourself time to look.",
                "先看清眼前的事情，不急于寻找答案。", "先看清眼前的事情，不急於尋找答案。"), false);
        // Scenes are laid out two per row. index moves by 2 and column covers index and index + 1.
        for (int index = 0; index < SCENES.length; index += 2) {
            LinearLayout row = new LinearLayout(host);
            for (int column = index; column < index + 2; column++) {
                String[] scene = SCENES[column];
                boolean selected = source.optString("scene").equals(scene[0]);
                Button choice = host.button(local(scene), selected, () -> {
                    // Tapping the selected scene clears it. The subtype is removed in both cases
                    // because subtypes belong to a single scene.
                    PracticeActivity.put(source, "scene", selected ? "" : scene[0]);
                    source.remove("subtype");
                    topicsOpen = false;
                    if (!start) persistActive();
                    render.run();
                });
                choice.setSelected(selected);
                addColumn(row, choice);
            }
            box.addView(row);
        }
        // The subtopic picker appears only when the topics asset has a list for the chosen scene.
        JSONArray subtopics = topics.optJSONArray(source.optString("scene"));
        if (subtopics != null) {
            String label = topicLabel(source);
            button(label.isEmpty() ? t("Choose a specific situation", "选择具体情境", "選擇具體情境") : label,
                    false, () -> {
                        topicsOpen = !topicsOpen;
                        render.run();
                    });
            // Options are listed only while the picker is open. Entries that are not arrays are
            // skipped.
            if (topicsOpen) for (int i = 0; i < subtopics.length(); i++) {
                JSONArray item = subtopics.optJSONArray(i);
                if (item == null) continue;
                button(local(item.optJSONArray(1)), item.optString(0).equals(source.optString("subtype")), () -> {
                    PracticeActivity.put(source, "subtype", item.optString(0));
                    topicsOpen = false;
                    if (!start) persistActive();
                    render.run();
                });
            }
        }
        editor(source, "description", t("Describe it in a sentence (optional)",
                "你可以用一句话描述这件事（可选）", "你可以用一句話描述這件事（可選）"), 200);
        // On HOME this starts a new session. On the SCENE step it completes the step.
        button(next(), true, () -> {
            if (start) start(false);
            else advance(false, false);
        });
        button(t("Skip and settle", "跳过，直接安住", "跳過，直接安住"), false, () -> {
            if (start) start(true);
            else advance(true, false);
        });
    }

    /**
     * Finds the localized label for the stored subtype within the chosen scene's list. It returns
     * an empty string when there is no match.
     */
    private String topicLabel(JSONObject source) {
        JSONArray topicList = topics.optJSONArray(source.optString("scene"));
        if (topicList != null) for (int i = 0; i < topicList.length(); i++) {
            JSONArray item = topicList.optJSONArray(i);
            if (item != null && item.optString(0).equals(source.optString("subtype"))) return local(item.optJSONArray(1));
        }
        return "";
    }

    /**
     * A typed description comes first, then the subtopic label, then the scene name. An empty
     * string means nothing was chosen.
     */
    private String topic(JSONObject source) {
        String custom = source.optString("description").trim();
        if (!custom.isEmpty()) return custom;
        String structured = topicLabel(source);
        return structured.isEmpty() ? tr(SCENES, source.optString("scene")) : structured;
    }

    private void headline(String text) {
        TextView heading = host.text(text, 28);
        // The accessibility heading flag exists only from API level 28.
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        box.addView(heading);
    }

    private TextView line(String text, boolean strong) {
        TextView view = host.text(text, strong ? 17 : 16);
        if (strong) view.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(view);
        return view;
    }

    /**
     * Adds a full-width button with a small top margin.
     */
    private void button(String label, boolean selected, Runnable action) {
        Button item = host.button(label, selected, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = host.dp(6);
        box.addView(item, params);
    }

    private void addColumn(LinearLayout row, Button item) {
        // Zero width with weight 1 gives both buttons in a row equal width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(host.dp(3), host.dp(4), host.dp(3), host.dp(4));
        row.addView(item, params);
    }

    /**
     * Adds a padded card to the parent and returns it so callers can fill it.
     */
    private LinearLayout panel(LinearLayout parent) {
        LinearLayout view = host.vertical();
        view.setBackground(host.background(PracticeColors.CARD));
        view.setPadding(host.dp(12), host.dp(9), host.dp(12), host.dp(9));
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void timerPanel(boolean settle) {
        // Checked first, so a deadline that passed while the screen was away shows as time up.
        boolean expired = expireIfDue();
        JSONObject timer = timer();
        boolean running = timer.optLong("deadline") > 0;
        LinearLayout outer = box;
        // Redirects line and button into the card until box is restored at the end.
        box = panel(outer);
        line(settle ? t("Settling timer", "安住计时", "安住計時")
                : t("Silent reflection (optional)", "静默观照（可选）", "靜默觀照（可選）"), true);
        TextView clock = host.text(time(remaining(timer)), settle ? 36 : 29);
        clock.setGravity(Gravity.CENTER);
        clock.setSingleLine(true);
        box.addView(clock);
        // Once time is up, Reset restores the full duration.
        if (remaining(timer) == 0 || expired) {
            TextView done = line(t("Time is up", "时间已到", "時間已到"), true);
            done.setGravity(Gravity.CENTER);
            done.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            button(t("Reset", "重置", "重置"), false,
                    () -> setTimerSeconds((int) (timer.optLong("totalMillis") / 1000)));
        } else {
            // Both paused and ready timers have no deadline. The stored status tells Resume apart
            // from Start.
            button(running ? t("Pause timer", "暂停计时", "暫停計時")
                    : "paused".equals(timer.optString("status")) ? t("Resume timer", "继续计时", "繼續計時")
                    : t("Start timer", "开始计时", "開始計時"), true, this::toggleTimer);
        }
        // The duration can be changed only while the timer is not running.
        if (!running) {
            int seconds = (int) (timer.optLong("totalMillis") / 1000);
            button(t("Duration", "时长", "時長") + " · " + time((long) seconds * 1000), false, () -> {
                // The settle timer uses the host's own chooser. The other timers offer 1, 2 or 3
                // minutes, and the preselected index is seconds / 60 - 1 clamped at 0, so 120 s
                // preselects index 1.
                if (settle) host.choosePracticeDuration(t("Duration", "时长", "時長"), seconds, this::setTimerSeconds);
                else new AlertDialog.Builder(host).setTitle(t("Duration", "时长", "時長"))
                        .setSingleChoiceItems(new String[]{
                                        t("1 min", "1 分钟", "1 分鐘"), t("2 min", "2 分钟", "2 分鐘"),
                                        t("3 min", "3 分钟", "3 分鐘")
                                }, Math.max(0, seconds / 60 - 1),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    // The chosen index maps to minutes, so index 2 sets 180 s.
                                    setTimerSeconds((which + 1) * 60);
                                })
                        .setNegativeButton(cancel(), null).show();
            });
        } else {
            // Updates the clock every 250 ms without rebuilding the screen. It stops rescheduling
            // once the screen leaves SESSION or the app goes to the background, and it rebuilds
            // the screen when the timer expires.
            tick = new Runnable() {
                @Override
                public void run() {
                    if (screen == Screen.SESSION && foreground) {
                        if (expireIfDue()) render.run();
                        else {
                            clock.setText(time(remaining(timer)));
                            handler.postDelayed(this, 250);
                        }
                    }
                }
            };
            handler.post(tick);
        }
        box = outer;
    }

    private void settling() {
        headline(step().title(host));
        line(t("Let body and mind settle in the Original Vow.", "先让身心安定下来，回到地藏菩萨的本愿中。", "先讓身心安定下來，回到地藏菩薩的本願中。"), false);
        // Falls back to the built-in homage line when no verified text is returned.
        PracticeVowJourney.DedicationText recitation = verifiedText.apply("recite");
        line(recitation == null ? t("Homage to Ksitigarbha Bodhisattva Mahasattva.",
                "南无地藏菩萨摩诃萨。", "南無地藏菩薩摩訶薩。") : recitation.text(), true);
        line(t("May body and mind always be part of the original vow and rest within it.",
                "令身心，恒为地藏菩萨本愿一部分，安住在地藏菩萨本愿中。",
                "令身心，恆為地藏菩薩本願一部分，安住在地藏菩薩本願中。"), false);
        timerPanel(true);
        stepActions(false);
    }

    /**
     * The five tabs map to the first step of each group. The conditions and emptiness tabs open
     * their theory steps, and the tab whose group matches the current step is highlighted.
     */
    private void navigation() {
        String[] labels = {t("Situation", "场景", "場景"), t("Recitation", "心咒", "心咒"), t("Conditions", "网中观", "網中觀"),
                t("Emptiness", "性空观", "性空觀"), t("Dedication", "回向", "回向")};
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        for (int i = 0; i < labels.length; i++) {
            Step target = i == 0 ? Step.SCENE : i == 1 ? Step.SETTLE : i == 2 ? Step.CONDITIONS_THEORY
                    : i == 3 ? Step.EMPTINESS_THEORY : Step.DEDICATION;
            boolean current = step().group == i;
            Button go = host.button(labels[i], current, () -> go(target));
            go.setSelected(current);
            row.addView(go, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Scrolling waits until layout has run, so getLeft and getWidth are known. It keeps
            // the current tab about a third of the way in from the left edge.
            if (current) go.post(() -> scroll.smoothScrollTo(Math.max(0, go.getLeft() - scroll.getWidth() / 3), 0));
        }
        scroll.addView(row);
        box.addView(scroll);
    }

    /**
     * The explanation pages for the two theory steps. stepActions(true) lets Skip pass over the
     * matching practice step as well.
     */
    private void principle() {
        boolean conditions = step() == Step.CONDITIONS_THEORY;
        headline(step().title(host));
        line(conditions ? t("Look at how several conditions shape the situation together.",
                "从更广的因缘网络看这件事，看见相互依存的多重条件。", "從更廣的因緣網絡看這件事，看見相互依存的多重條件。")
                        : t("See how a situation can shift when its conditions change.",
                        "以变化的眼光看待当下，给事情留出变化的空间。", "以變化的眼光看待當下，給事情留出變化的空間。"),
                false);
        line(conditions ? t("A delay can involve preparation, a partner’s needs or limited resources.",
                "例如，项目迟迟未推进，可能与自身准备、伙伴需求、资源或时间有关。",
                "例如，專案遲遲未推進，可能與自身準備、夥伴需求、資源或時間有關。")
                        : t("A disagreement may look different as communication and circumstances change.",
                        "例如，伙伴不同意方案。沟通和条件改变后，对这件事的理解也可能变化。",
                        "例如，夥伴不同意方案。溝通和條件改變後，對這件事的理解也可能變化。"),
                false);
        stepActions(true);
    }

    /**
     * Practice page for the conditions and emptiness steps, with a link back to the matching
     * theory step.
     */
    private void observation() {
        boolean conditions = step() == Step.CONDITIONS;
        headline(step().title(host));
        button(t("View principle", "查看原理", "查看原理"), false,
                () -> go(conditions ? Step.CONDITIONS_THEORY : Step.EMPTINESS_THEORY));
        if (conditions) {
            String topic = topic(notes());
            line(topic.isEmpty() ? t("This situation", "眼前的事情", "眼前的事情") : topic, true);
            String selected = active.optString("aspect");
            // Tapping the selected aspect clears it. Choosing another aspect keeps the text
            // already written under the previous aspect key.
            for (String[] aspect : ASPECTS) button(local(aspect), aspect[0].equals(selected), () -> {
                PracticeActivity.put(active, "aspect", aspect[0].equals(selected) ? "" : aspect[0]);
                persistActive();
                render.run();
            });
            if (!selected.isEmpty()) {
                line(tr(ASPECT_HINTS, selected), false);
                // Text is stored in notes under the aspect key, for example "others".
                editor(notes(), selected, t("What conditions can you see? (optional)",
                        "你看到哪些条件？（可选）", "你看到哪些條件？（可選）"), 300);
            }
        } else {
            line(t("Will this situation necessarily stay this way?", "这件事是否一定会一直如此？", "這件事是否一定會一直如此？"), true);
            line(t("Does my judgment capture all the facts?", "我的判断是不是全部事实？", "我的判斷是不是全部事實？"), false);
            line(t("If conditions change, what could be different?", "如果条件改变，会有什么不同？", "如果條件改變，會有什麼不同？"), false);
            editor(notes(), "emptiness", t("Your reflection (optional)", "写下你的观照（可选）", "寫下你的觀照（可選）"), 300);
        }
        timerPanel(false);
        stepActions(false);
    }

    /**
     * The traditional wording can be chosen only when verified dedication text exists. Otherwise
     * the brief wording is always shown.
     */
    private void dedication() {
        headline(step().title(host));
        line(t("Dedicate the good from this practice to all beings.", "将此次修持善根，回向一切众生。", "將此次修持善根，回向一切眾生。"), false);
        PracticeVowJourney.DedicationText source = verifiedText.apply("dedicate");
        if (source != null) {
            button(traditional ? t("Brief dedication", "简短回向", "簡短回向") : t("Traditional dedication", "传统回向", "傳統回向"),
                    false, () -> {
                        traditional = !traditional;
                        render.run();
                    });
        }
        line(source == null || !traditional
                ? t("May the good from this practice reach all beings. May all be free from suffering and find happiness.",
                "愿以此修持善根，回向一切众生。愿众生离苦得乐。", "願以此修持善根，回向一切眾生。願眾生離苦得樂。") : source.text(), true);
        stepActions(false);
    }

    /**
     * initial is true only on theory pages. Continue never jumps past the practice step, but Skip
     * with initial true can.
     */
    private void stepActions(boolean initial) {
        button(initial ? t("Begin practice", "开始实践", "開始實踐")
                : step() == Step.DEDICATION ? t("Complete dedication", "完成回向", "完成回向") : next(), true,
                () -> advance(false, false));
        button(t("Skip this step", "跳过此步", "跳過此步"), false, () -> advance(true, initial));
    }

    /**
     * The first option keeps the draft and leaves. The second ends the session early and opens the
     * review screen.
     */
    private void exitOptions() {
        new AlertDialog.Builder(host).setTitle(t("Leave this practice?",
                        "如何退出本次修持？", "如何退出本次修持？"))
                .setItems(new String[]{t("Keep a draft and leave", "保留草稿并返回", "保留草稿並返回"),
                        t("End this practice", "结束本次", "結束本次")}, (dialog, which) -> {
                    if (which == 0) leaveSession();
                    else finish(true);
                }).setNegativeButton(cancel(), null).show();
    }

    /**
     * The saved screen reads the stored record's situationParts, and review reads the active
     * session's parts. If the record is missing, the state resets and HOME is drawn in its place.
     */
    private void receipt(boolean saved) {
        JSONObject source = saved ? PracticeActivity.find(PracticeActivity.array(read.get(), "records"), resultId) : active;
        if (source == null) {
            home();
            scene(intake, true);
            return;
        }
        headline(saved ? t("Saved to practice records", "已保存到修持记录", "已儲存到修持記錄")
                : t("Practice ended", "本次修持结束", "本次修持結束"));
        JSONObject parts = source.optJSONObject(saved ? "situationParts" : "parts");
        LinearLayout outer = box;
        box = panel(outer);
        for (Step step : Step.values()) {
            JSONObject part = parts == null ? null : parts.optJSONObject(step.key);
            line(step.title(host) + " · " + statusLabel(host, part == null ? "" : part.optString("status")), false);
        }
        box = outer;
        if (saved) {
            button(t("View practice record", "查看修持记录", "查看修持記錄"), false, () -> openRecord.accept(resultId));
            button(t("Return to previous page", "返回上一层", "返回上一層"), true, () -> {
                home();
                leave.run();
            });
            return;
        }
        // The insight text can be up to 1000 characters and goes into the record's note.
        editor(notes(), "insight", t("Note an insight (optional)", "写下我的体会（选填）", "寫下我的體會（選填）"), 1000);
        button(storageFailed ? t("Retry", "重试", "重試") : t("Finish and save", "完成并保存", "完成並儲存"), true, this::saveRecord);
        button(t("Finish without saving", "结束不保存", "結束不儲存"), false, () -> confirmDiscard(id()));
    }

    /**
     * Builds a record from the reviewed session and stores it together with the draft's removal.
     * On failure the review stays open and shows Retry.
     */
    private void saveRecord() {
        if (screen != Screen.REVIEW || active == null) return;
        String recordId = id();
        JSONObject payload = PracticeActivity.copy(read.get());
        JSONObject record = new JSONObject();
        PracticeActivity.put(record, "id", recordId);
        PracticeActivity.put(record, "item", KIND);
        PracticeActivity.put(record, "topic", topic(notes()));
        PracticeActivity.put(record, "at", active.optLong("finishedAt"));
        PracticeActivity.put(record, "startedAt", active.optLong("startedAt"));
        // Whole seconds from integer division, so 59999 ms is stored as 59.
        PracticeActivity.put(record, "elapsed", active.optLong("elapsedMillis") / 1000);
        PracticeActivity.put(record, "note", notes().optString("insight").trim());
        // Also counts as ended early when no settle, practice or dedication step was completed.
        PracticeActivity.put(record, "endedEarly", active.optBoolean("endedEarly") || !practiced());
        PracticeActivity.put(record, "situationParts", PracticeActivity.copy(parts()));
        PracticeActivity.put(record, "situationReflection", PracticeActivity.copy(notes()));
        JSONArray records = PracticeActivity.array(payload, "records");
        // A record with the same id is never added a second time.
        if (PracticeActivity.find(records, recordId) == null) records.put(record);
        PracticeActivity.put(payload, "records", records);
        // Removing the draft in the same write keeps the record and the draft from both being
        // stored.
        PracticeActivity.put(payload, DRAFTS, without(PracticeActivity.array(payload, DRAFTS), recordId));
        boolean saved = write.apply(payload);
        storageFailed = !saved;
        // On success the pending checkpoint is cancelled, so it cannot write the draft back.
        if (saved) {
            handler.removeCallbacks(checkpoint);
            resultId = recordId;
            active = null;
            visibleSince = 0;
            screen = Screen.SAVED;
            host.hidePracticeKeyboard();
        }
        render.run();
    }

    /**
     * The scene and theory steps do not count as practice.
     */
    private boolean practiced() {
        return "completed".equals(status(Step.SETTLE)) || "completed".equals(status(Step.CONDITIONS))
                || "completed".equals(status(Step.EMPTINESS)) || "completed".equals(status(Step.DEDICATION));
    }

    /**
     * Used both from review, with the active draft's id, and from the draft detail screen. If the
     * write fails, nothing changes except the error message.
     */
    private void confirmDiscard(String id) {
        new AlertDialog.Builder(host).setTitle(t("Remove this draft?", "结束且不保存？", "結束且不儲存？")).setNegativeButton(cancel(), null)
                .setPositiveButton(t("Confirm", "确认", "確認"), (dialog, which) -> {
                    JSONObject payload = PracticeActivity.copy(read.get());
                    PracticeActivity.put(payload, DRAFTS,
                            without(PracticeActivity.array(payload, DRAFTS), id));
                    boolean saved = write.apply(payload);
                    storageFailed = !saved;
                    if (saved) {
                        clearTick();
                        handler.removeCallbacks(checkpoint);
                        // From review the user returns to the host. From the draft detail they
                        // return to the list.
                        if (screen == Screen.REVIEW) {
                            home();
                            leave.run();
                        } else {
                            active = null;
                            selectedId = null;
                            screen = Screen.DRAFT_LIST;
                        }
                    }
                    render.run();
                }).show();
    }

    /**
     * Drafts are listed in stored order, most recently saved first, and unusable drafts are left
     * out.
     */
    private void draftList() {
        headline(t("Practice in the moment drafts", "遇事即修草稿", "遇事即修草稿"));
        JSONArray drafts = PracticeActivity.array(read.get(), DRAFTS);
        boolean shown = false;
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject draft = drafts.optJSONObject(i);
            if (!usable(draft)) continue;
            JSONObject draftNotes = draft.optJSONObject("notes");
            String label = draftNotes == null ? "" : topic(draftNotes);
            String state = draft.optLong("finishedAt") > 0
                    ? t("Ready to save", "待保存", "待儲存") : Step.from(draft.optString("step")).title(host);
            if (!label.isEmpty()) state = label + " · " + state;
            button(state, false, () -> {
                selectedId = draft.optString("id");
                screen = Screen.DRAFT_DETAIL;
                render.run();
            });
            shown = true;
        }
        if (!shown) line(t("There are no drafts yet.", "暂时没有草稿。", "暫時沒有草稿。"), false);
    }

    /**
     * If the selected draft has gone or become unusable, the list is drawn instead.
     */
    private void draftDetail() {
        JSONObject draft = PracticeActivity.find(PracticeActivity.array(read.get(), DRAFTS), selectedId);
        if (!usable(draft)) {
            screen = Screen.DRAFT_LIST;
            draftList();
            return;
        }
        headline(t("Practice draft", "修持草稿", "修持草稿"));
        JSONObject draftNotes = draft.optJSONObject("notes");
        if (draftNotes != null) line(topic(draftNotes), false);
        line(Step.from(draft.optString("step")).title(host), true);
        button(draft.optLong("finishedAt") > 0 ? t("Review before saving", "查看待保存记录", "查看待儲存記錄")
                        : t("Resume practice", "继续修持", "繼續修持"), true,
                () -> {
                    // Set before restoreDraft, which reads it to fix resumedAt at the draft's
                    // current step.
                    fromDrafts = true;
                    if (restoreDraft(selectedId)) render.run();
                });
        button(t("Delete draft", "删除草稿", "刪除草稿"), false, () -> confirmDiscard(selectedId));
    }

    /**
     * Adds one status line per step for a stored record. Records without situationParts add
     * nothing.
     */
    static void appendRecord(PracticeActivity host, PracticeArchive archive, LinearLayout box, JSONObject record) {
        JSONObject parts = record.optJSONObject("situationParts");
        if (parts == null) return;
        for (Step step : Step.values()) {
            JSONObject part = parts.optJSONObject(step.key);
            archive.paragraph(box, step.title(host) + " · "
                    + statusLabel(host, part == null ? "" : part.optString("status")));
        }
    }

    /**
     * An empty or unknown status is shown as not started.
     */
    private static String statusLabel(PracticeActivity host, String status) {
        switch (status) {
            case "completed":
                return host.t("Completed", "已完成", "已完成");
            case "skipped":
                return host.t("Skipped", "已跳过", "已跳過");
            case "in-progress":
                return host.t("In progress", "进行中", "進行中");
            default:
                return host.t("Not started", "未开始", "未開始");
        }
    }

    /**
     * Every keystroke is written into source. While a session exists, a save is scheduled 300 ms
     * after the last change. HOME input lives only in intake and in the state bundle.
     */
    private void editor(JSONObject source, String key, String hint, int max) {
        EditText input = new EditText(host);
        input.setHint(hint);
        input.setText(source.optString(key));
        // Caps the text at max characters before it reaches the JSON.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setGravity(Gravity.START | Gravity.TOP);
        input.setMinLines(2);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                PracticeActivity.put(source, key, value.toString());
                if (active != null) {
                    // Each change resets the 300 ms delay, so fast typing leads to one write after
                    // the typing stops.
                    handler.removeCallbacks(checkpoint);
                    handler.postDelayed(checkpoint, 300);
                }
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
