package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    private SharedPreferences prefs;
    private JSONObject local;
    private volatile JSONObject pack;
    private String language;
    private LinearLayout content;
    private String tab = "today";
    private String page = "";
    private int portraitIndex = 1;
    private String archiveRecordId;
    private String timedGuide;
    private boolean storageIssue;
    private PracticeSituationReflection reflection;
    private String situationOrigin;
    private String timedResultId;
    private String timedResultPage;
    private boolean foreground;
    private Runnable routineTick;
    private boolean seatedMovement;
    private String timedNote = "";

    /**
     * The constants pick the prompt text for each stage of a routine.
     */
    private enum RoutineStep {
        PREPARE,
        SETTLE,
        EXPAND,
        DEDICATE,
        NOTICE,
        CAUSES,
        RESPOND,
        VOW,
        REFLECT,
        RELEASE,
        QUIET
    }

    private void timedRowButton(LinearLayout row, String english,
            boolean primary, Runnable action) {
        // A zero width with weight 1 shares the row equally among its buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(4), dp(3), dp(4), dp(3));
        row.addView(button(english, primary, action), params);
    }

    private void openTimedGuide(String guide) {
        timedGuide = guide;
        render();
    }

    private void showTimedGuide(boolean posture) {
        if (!posture) {
            heading(t("Contemplation guide", "\u89c2\u60f3\u5f15\u5bfc",
                    "\u89c0\u60f3\u5f15\u5c0e"), true);
            detail(t("Look gently at the image. If you close your eyes, simply remember it. Let it appear and fade naturally.",
                    "\u8f7b\u8f7b\u51dd\u89c6\u5723\u50cf\u3002\u95ed\u773c\u65f6\uff0c\u53ea\u8f7b\u8f7b\u5fc6\u5ff5\u3002\u5723\u50cf\u82e5\u9690\u82e5\u73b0\uff0c\u968f\u5176\u81ea\u7136\u3002",
                    "\u8f15\u8f15\u51dd\u8996\u8056\u50cf\u3002\u9589\u773c\u6642\uff0c\u53ea\u8f15\u8f15\u61b6\u5ff5\u3002\u8056\u50cf\u82e5\u96b1\u82e5\u73fe\uff0c\u96a8\u5176\u81ea\u7136\u3002"));
            sourceLine(t("Homage to Ksitigarbha Bodhisattva",
                    "\u5357\u65e0\u5730\u85cf\u83e9\u8428\u6469\u8bc3\u8428",
                    "\u5357\u7121\u5730\u85cf\u83e9\u85a9\u6469\u8a36\u85a9"));
        } else if ("intro".equals(timedGuide)) {
            heading(t("About mindful movement", "\u52a8\u529f\u4ecb\u7ecd",
                    "\u52d5\u529f\u4ecb\u7d39"), true);
            sectionTitle(t("Principles", "\u4e09\u5927\u539f\u5219",
                    "\u4e09\u5927\u539f\u5247"));
            guideRows("principles", false);
            detail(routinePrompt(RoutineStep.EXPAND));
        } else {
            heading(t("Preparation", "\u5b89\u4f4f\u51c6\u5907",
                    "\u5b89\u4f4f\u6e96\u5099"), true);
            // The seated setting is re-read from preferences each time the preparation guide is
            // shown.
            seatedMovement = prefs.getBoolean("movementSeated", false);
            detail(routinePrompt(RoutineStep.PREPARE));
            sectionTitle(t("Heart mantra (three times)",
                    "\u5fc3\u5492\uff08\u4e09\u904d\uff09",
                    "\u5fc3\u5492\uff08\u4e09\u904d\uff09"));
            sourceLine(t("Homage to Ksitigarbha Bodhisattva. May I join the original vow, and may body and mind always be part of that vow.",
                    "\u5357\u65e0\u5730\u85cf\u83e9\u8428\u6469\u8bc3\u8428\u3002\u613f\u878d\u5165\u5730\u85cf\u83e9\u8428\u672c\u613f\u3002\u4ee4\u8eab\u5fc3\uff0c\u6052\u4e3a\u5730\u85cf\u83e9\u8428\u672c\u613f\u4e00\u90e8\u5206\u3002",
                    "\u5357\u7121\u5730\u85cf\u83e9\u85a9\u6469\u8a36\u85a9\u3002\u9858\u878d\u5165\u5730\u85cf\u83e9\u85a9\u672c\u9858\u3002\u4ee4\u8eab\u5fc3\uff0c\u6046\u70ba\u5730\u85cf\u83e9\u85a9\u672c\u9858\u4e00\u90e8\u5206\u3002"));
            sectionTitle(t("Repentance (three times)",
                    "\u5fcf\u6094\u6587\uff08\u4e09\u904d\uff09",
                    "\u61fa\u6094\u6587\uff08\u4e09\u904d\uff09"));
            detail(t("Before Ksitigarbha\u2019s original vow, I repent. May past karma cease to pull me along, and old habits cease to repeat.",
                    "\u5f1f\u5b50\u6240\u9020\u79cd\u79cd\u4e1a\uff0c\u613f\u5728\u5730\u85cf\u83e9\u8428\u672c\u613f\u524d\uff0c\u6089\u7686\u5fcf\u6094\u3002\u4ee4\u65e7\u4e1a\u4e0d\u518d\u7275\u5f15\uff0c\u4ee4\u65e7\u5fc3\u4e0d\u518d\u91cd\u590d\u3002\u613f\u878d\u5165\u5730\u85cf\u83e9\u8428\u672c\u613f\u3002",
                    "\u5f1f\u5b50\u6240\u9020\u7a2e\u7a2e\u696d\uff0c\u9858\u5728\u5730\u85cf\u83e9\u85a9\u672c\u9858\u524d\uff0c\u6089\u7686\u61fa\u6094\u3002\u4ee4\u820a\u696d\u4e0d\u518d\u727d\u5f15\uff0c\u4ee4\u820a\u5fc3\u4e0d\u518d\u91cd\u8907\u3002\u9858\u878d\u5165\u5730\u85cf\u83e9\u85a9\u672c\u9858\u3002"));
        }
        action(t("Back to preparation", "\u8fd4\u56de\u51c6\u5907",
                "\u8fd4\u56de\u6e96\u5099"), false, this::onBackPressed);
    }

    private void timedActive(boolean posture, JSONObject timer) {
        heading(t(posture ? "Practicing" : "Contemplating",
                posture ? "\u7ec3\u4e60\u4e2d" : "\u89c2\u60f3\u4e2d",
                posture ? "\u7df4\u7fd2\u4e2d" : "\u89c0\u60f3\u4e2d"), true);
        if (posture) {
            detail(t(timer.optBoolean("seated") ? "Seated" : "Standing",
                    timer.optBoolean("seated") ? "\u5750\u5f0f" : "\u7ad9\u5f0f",
                    timer.optBoolean("seated") ? "\u5750\u5f0f" : "\u7ad9\u5f0f"));
            sourceLine(t("Rest in Ksitigarbha Bodhisattva\u2019s original vow.",
                    "\u5b89\u4f4f\u5728\u5730\u85cf\u83e9\u8428\u672c\u613f\u4e2d",
                    "\u5b89\u4f4f\u5728\u5730\u85cf\u83e9\u85a9\u672c\u9858\u4e2d"));
        } else {
            // The portrait is taken from the timer first, then from the saved preference, then
            // from the current field.
            int portrait = timer.optInt("portrait", prefs.getInt(
                    "timedPortraitIndex", portraitIndex));
            content.addView(new PracticePortraitGallery(this, language, portrait,
                    index -> { }, true, true));
            sourceLine(t("Homage to Ksitigarbha Bodhisattva",
                    "\u5357\u65e0\u5730\u85cf\u83e9\u8428\u6469\u8bc3\u8428",
                    "\u5357\u7121\u5730\u85cf\u83e9\u85a9\u6469\u8a36\u85a9"));
        }
        TextView clock = text(timedClock(timedRemaining(timer)), 44);
        clock.setGravity(Gravity.CENTER);
        clock.setSingleLine(true);
        clock.setPadding(dp(14), 0, dp(14), 0);
        // Shrinks the text from 44 sp down to 16 sp in 1 sp steps, so long readings still fit on
        // one line inside the fixed 147 dp ring.
        clock.setAutoSizeTextTypeUniformWithConfiguration(16, 44, 1,
                TypedValue.COMPLEX_UNIT_SP);
        clock.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xfff2f1e3);
        // The ring turns to the muted stroke once the timer has expired.
        ring.setStroke(dp(4), timer.optBoolean("expired") ? 0xffe2d9c9
                : 0xff83a591);
        clock.setBackground(ring);
        LinearLayout.LayoutParams clockLayout = new LinearLayout.LayoutParams(
                dp(147), dp(147));
        clockLayout.gravity = Gravity.CENTER_HORIZONTAL;
        clockLayout.topMargin = dp(9);
        content.addView(clock, clockLayout);
        gap(8);
        if (timer.optBoolean("expired")) {
            TextView ended = text(t("Time is up", "\u65f6\u95f4\u5df2\u5230",
                    "\u6642\u9593\u5df2\u5230"), 17);
            ended.setGravity(Gravity.CENTER);
            ended.setAccessibilityLiveRegion(
                    android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(ended);
            action(timedClosingTitle(posture), true, () -> endTimed(posture));
        } else {
            // A zero deadline means the timer is paused, so the button offers Resume and no tick
            // is posted.
            boolean running = timer.optLong("deadline") > 0;
            LinearLayout row = new LinearLayout(this);
            timedRowButton(row, t(running ? "Pause" : "Resume",
                    running ? "\u6682\u505c" : "\u7ee7\u7eed",
                    running ? "\u66ab\u505c" : "\u7e7c\u7e8c"), true,
                    () -> toggleTimed(posture));
            timedRowButton(row, t("End early", "\u63d0\u524d\u7ed3\u675f",
                    "\u63d0\u524d\u7d50\u675f"), false, () -> {
                        if (timer.optBoolean("expired")) endTimed(posture);
                        else confirmTimed(posture, false);
                    });
            content.addView(row);
            if (running) {
                // Refreshes the clock until the timer runs out.
                routineTick = new Runnable() {
                    @Override public void run() {
                        long remaining = timedRemaining(timer);
                        clock.setText(timedClock(remaining));
                        // The timer expires only while the activity is in the foreground. At zero
                        // in the background the loop stops without expiring, and the stored timer
                        // keeps its deadline.
                        if (remaining == 0 && foreground) expireTimed(posture, timer);
                        else if (remaining > 0) getWindow().getDecorView()
                                .postDelayed(this, 250);
                    }
                };
                getWindow().getDecorView().post(routineTick);
            }
        }
        if (posture) detail(t("Keep breathing naturally and let the body open at its own pace.",
                "\u4e0d\u4e3b\u52a8\u505a\u52a8\u4f5c\uff0c\u4e0d\u523b\u610f\u914d\u5408\u547c\u5438\u3002\u53ea\u5b89\u4f4f\uff0c\u5141\u8bb8\u8eab\u4f53\u81ea\u7136\u8212\u5c55\u3002",
                "\u4e0d\u4e3b\u52d5\u505a\u52d5\u4f5c\uff0c\u4e0d\u523b\u610f\u914d\u5408\u547c\u5438\u3002\u53ea\u5b89\u4f4f\uff0c\u5141\u8a31\u8eab\u9ad4\u81ea\u7136\u8212\u5c55\u3002"));
    }

    private void toggleTimed(boolean posture) {
        JSONObject database = copy(local);
        JSONObject database_timer = database.optJSONObject(timedKey(posture));
        // There is nothing to pause or resume once the run is finished or the entry is gone.
        if (database_timer == null || database_timer.optBoolean("finished")) return;
        long remaining = timedRemaining(database_timer);
        // A timer that already reached zero cannot be paused or resumed, so it is expired instead.
        if (remaining == 0) {
            expireTimed(posture, database_timer);
            return;
        }
        // A positive deadline means running and 0 means paused. Pausing stores the frozen
        // remainder. Resuming sets a new deadline, so 40 000 ms left at time T gives a deadline of
        // T + 40 000.
        boolean wasRunning = database_timer.optLong("deadline") > 0;
        put(database_timer, "totalMillis", timedTotal(database_timer));
        put(database_timer, "remainingMillis", remaining);
        put(database_timer, "deadline",
                wasRunning ? 0 : System.currentTimeMillis() + remaining);
        // Reminders change only when the new state is saved, so the alarm never disagrees with
        // stored state. The page is redrawn either way.
        if (save(database)) {
            if (wasRunning) {
                PracticeTimedReminder.cancel(this, timedKey(posture));
            } else {
                PracticeTimedReminder.schedule(this, timedKey(posture),
                        database_timer, language);
            }
        }
        render();
    }

    private void expireTimed(boolean posture, JSONObject timer) {
        JSONObject database = copy(local);
        JSONObject database_timer = database.optJSONObject(timedKey(posture));
        // Acts only on the run this tick was built for. A timer that was paused and resumed,
        // ended, or replaced since the render has a different deadline or id, so a leftover tick
        // cannot expire it.
        if (database_timer == null
                || database_timer.optBoolean("expired")
                || database_timer.optBoolean("finished")
                || !database_timer.optString("id").equals(timer.optString("id"))
                || database_timer.optLong("deadline")
                        != timer.optLong("deadline")) return;
        // The deadline is read before it is zeroed below, because notifyOnce takes the deadline
        // the run was aiming at.
        long deadline = database_timer.optLong("deadline");
        put(database_timer, "totalMillis", timedTotal(database_timer));
        put(database_timer, "remainingMillis", 0);
        put(database_timer, "deadline", 0);
        put(database_timer, "expired", true);
        // The reminder is sent and cancelled only after the expired state is stored. If saving
        // fails, the alarm stays scheduled and only a toast is shown.
        if (save(database)) {
            PracticeTimedReminder.notifyOnce(this, timedKey(posture),
                    database_timer.optString("id"), deadline, language, true);
            PracticeTimedReminder.cancel(this, timedKey(posture));
            render();
        } else Toast.makeText(this, t("Could not save the timer state.",
                "\u6682\u65f6\u65e0\u6cd5\u4fdd\u5b58\u8ba1\u65f6\u72b6\u6001\u3002",
                "\u66ab\u6642\u7121\u6cd5\u5132\u5b58\u8a08\u6642\u72c0\u614b\u3002"),
                Toast.LENGTH_SHORT).show();
    }

    private void confirmTimed(boolean posture, boolean discard) {
        new AlertDialog.Builder(this).setTitle(discard
                ? t("Finish without saving?", "\u7ed3\u675f\u4e14\u4e0d\u4fdd\u5b58\uff1f",
                    "\u7d50\u675f\u4e14\u4e0d\u5132\u5b58\uff1f")
                : t("End this practice?", "\u7ed3\u675f\u672c\u6b21\u7ec3\u4e60\uff1f", "\u7d50\u675f\u672c\u6b21\u7df4\u7fd2\uff1f"))
                .setNegativeButton(t(discard ? "Keep reflecting" : "Keep practicing",
                    discard ? "\u7ee7\u7eed\u6536\u675f" : "\u7ee7\u7eed\u7ec3\u4e60",
                    discard ? "\u7e7c\u7e8c\u6536\u675f" : "\u7e7c\u7e8c\u7df4\u7fd2"), null)
                .setPositiveButton(t("End this practice", "\u7ed3\u675f\u672c\u6b21",
                    "\u7d50\u675f\u672c\u6b21"), (dialog, item) -> {
                        if (discard) {
                            JSONObject database = copy(local);
                            // Discarding drops the whole timer entry. If that cannot be saved, the
                            // page is redrawn without leaving.
                            database.remove(timedKey(posture));
                            if (save(database)) leaveTimed();
                            else render();
                        } else endTimed(posture);
                    }).show();
    }

    private void endTimed(boolean posture) {
        JSONObject database = copy(local);
        JSONObject timer = database.optJSONObject(timedKey(posture));
        // Ending is a no-op for a missing or already finished timer, so a second tap does nothing.
        if (timer == null || timer.optBoolean("finished")) return;
        // The remainder is taken while the deadline still holds, because it is set to 0 two lines
        // below.
        long remaining = timedRemaining(timer);
        long deadline = timer.optLong("deadline");
        put(timer, "totalMillis", timedTotal(timer));
        put(timer, "finished", true);
        put(timer, "remainingMillis", remaining);
        // A run ended at exactly zero counts as expired even though the user ended it.
        put(timer, "expired", remaining == 0);
        put(timer, "deadline", 0);
        if (save(database)) {
            // A notification goes out only when a running timer hit zero. Ending a paused timer,
            // or ending early, only cancels the reminder.
            if (remaining == 0 && deadline > 0) {
                PracticeTimedReminder.notifyOnce(this, timedKey(posture),
                        timer.optString("id"), deadline, language, true);
            }
            PracticeTimedReminder.cancel(this, timedKey(posture));
        }
        render();
    }

    private void timedClosing(boolean posture, JSONObject timer) {
        heading(timedClosingTitle(posture), true);
        if (timer == null) {
            // A null timer means the run was already saved, so the summary comes from the stored
            // record. The record's elapsed value is in seconds and is scaled back to milliseconds
            // for timedClock.
            JSONObject record = find(array(local, "records"), timedResultId);
            if (record != null && record.has("elapsed")) {
                detail(t("Time practiced", "\u5b9e\u9645\u7ec3\u4e60\u65f6\u957f",
                        "\u5be6\u969b\u7df4\u7fd2\u6642\u9577") + " \u00b7 "
                        + timedClock(record.optLong("elapsed") * 1000));
            }
            detail(t("Saved to practice records.", "\u5df2\u4fdd\u5b58\u5230\u4fee\u6301\u8bb0\u5f55\u3002",
                    "\u5df2\u5132\u5b58\u5230\u4fee\u6301\u8a18\u9304\u3002"));
            action("practice".equals(tab)
                    ? t("Back to Practice", "\u8fd4\u56de\u4fee\u6301",
                            "\u8fd4\u56de\u4fee\u6301")
                    : t("Back to Today", "\u8fd4\u56de\u4eca\u65e5",
                            "\u8fd4\u56de\u4eca\u65e5"), true, this::leaveTimed);
            action(t("View record", "\u67e5\u770b\u8bb0\u5f55",
                    "\u67e5\u770b\u8a18\u9304"), false, () -> {
                        archiveRecordId = timedResultId;
                        open("record-detail");
                    });
            return;
        }
        detail(posture ? routinePrompt(RoutineStep.DEDICATE)
                : t("Rest quietly for a moment, then return to your day.",
                "\u53ef\u9759\u9ed8\u7247\u523b\uff0c\u518d\u56de\u5230\u65e5\u5e38\u3002",
                "\u53ef\u975c\u9ed8\u7247\u523b\uff0c\u518d\u56de\u5230\u65e5\u5e38\u3002"));
        // Time spent is rounded down to whole seconds. For example, 90 750 ms becomes 90 s, and
        // the clock is given 90 000 ms.
        long spentMillis = timedTotal(timer) - timedRemaining(timer);
        long elapsedSeconds = spentMillis / 1000;
        detail(t("Time practiced", "\u5b9e\u9645\u7ec3\u4e60\u65f6\u957f",
                "\u5be6\u969b\u7df4\u7fd2\u6642\u9577") + " \u00b7 "
                + timedClock(elapsedSeconds * 1000));
        EditText input = noteEditor(t("A line of reflection (optional)",
                "\u5199\u4e00\u53e5\u5fc3\u5f97\uff08\u9009\u586b\uff09",
                "\u5beb\u4e00\u53e5\u5fc3\u5f97\uff08\u9078\u586b\uff09"));
        input.setText(timedNote);
        // The draft is kept in a field so that a render, which rebuilds this editor, does not lose
        // typed text.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value,
                    int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value,
                    int start, int before, int count) {
                timedNote = value.toString();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        action(t(storageIssue ? "Retry" : "Finish and save",
                storageIssue ? "\u91cd\u8bd5" : "\u5b8c\u6210\u5e76\u4fdd\u5b58",
                storageIssue ? "\u91cd\u8a66" : "\u5b8c\u6210\u4e26\u5132\u5b58"), true, () -> {
                    JSONObject summary = new JSONObject();
                    put(summary, "startedAt", timer.optLong("startedAt"));
                    put(summary, "elapsed", elapsedSeconds);
                    // Seconds, to match elapsed. A planned 600 000 ms is stored as 600.
                    put(summary, "plannedSeconds", timedTotal(timer) / 1000);
                    put(summary, "endedEarly", !timer.optBoolean("expired",
                            timer.optBoolean("elapsed")));
                    put(summary, posture ? "posture" : "portrait",
                            posture ? (timer.optBoolean("seated") ? "seated"
                                : "standing") : timer.optInt("portrait"));
                    // The step names are stored as strings. Renaming the SETTLE, DEDICATE or QUIET
                    // constants would not change records already saved.
                    put(summary, "completedSteps", new JSONArray()
                            .put(posture ? "SETTLE" : "CONTEMPLATION")
                            .put(posture ? "DEDICATE" : "QUIET"));
                    String recordId = timer.optString("id");
                    // The draft is cleared and the result remembered only after saving succeeds. A
                    // failed save keeps the text for the Retry button.
                    if (saveRoutineRecord(timedKey(posture), recordId,
                            timedPath(posture), pack.optString("version"),
                            timedNote.trim(), null, summary)) {
                        timedResultId = recordId;
                        timedResultPage = page;
                        timedNote = "";
                        hidePracticeKeyboard();
                    }
                    render();
                });
        action(t("Finish without saving", "\u7ed3\u675f\u4e0d\u4fdd\u5b58",
                "\u7d50\u675f\u4e0d\u5132\u5b58"), false, () -> confirmTimed(posture, true));
    }

    private void leaveSituation() {
        reflection.home();
        // The user returns to the page the situation was opened from, or to the root page when
        // none was recorded.
        page = situationOrigin == null ? "" : situationOrigin;
        situationOrigin = null;
        hidePracticeKeyboard();
        render();
    }

    void openDedicationFromArchive() {
        openStandaloneDedication("divination");
    }

    String practiceLanguage() {
        return language;
    }

    void hidePracticeKeyboard() {
        View focus = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from.
        if (focus == null) return;
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    private PracticeVowJourney.DedicationText verifiedVowDedication() {
        return verifiedPracticeText("dedicate");
    }
}
