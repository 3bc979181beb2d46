package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    private PracticeProductApi product;
    private String language;
    private LinearLayout content;
    private volatile JSONObject pack;
    private final Map<String, Long> archiveTimes = new HashMap<>();
    private enum RoutineStep {
        PREPARE, SETTLE, EXPAND, DEDICATE, NOTICE, CAUSES, RESPOND, VOW, REFLECT, RELEASE, QUIET
    }
    private String routineKind;
    private int routineStep;
    private boolean shortRoutine;
    private String routineId;
    private String routineNote = "";
    private long routineStartedAt;
    private boolean seatedMovement;
    private long movementDeadline;
    private Runnable routineTick;

    /**
     * Returns null unless the practice entry exists, its locale matches the current language and
     * its source reviewStatus is EDITORIAL_APPROVED or SOURCE_VERIFIED. A step with no non-blank
     * lines also gives null. Lines are trimmed, blanks dropped and the rest joined with newlines,
     * paired with the source title.
     */
    private PracticeVowJourney.DedicationText verifiedPracticeText(String stepKey) {
        JSONObject record = entry("traditional-ksitigarbha-practice", array(pack, "items"));
        // language must be non-null here, since equals is called on it.
        if (record == null || !language.equals(record.optString("locale"))) return null;
        JSONObject source = record.optJSONObject("source");
        if (source == null) return null;
        String status = source.optString("reviewStatus");
        if (!"EDITORIAL_APPROVED".equals(status) && !"SOURCE_VERIFIED".equals(status)) {
            return null;
        }
        JSONObject step = find(array(record, "steps"), stepKey);
        if (step == null) return null;
        JSONArray lines = array(step, "lines");
        List<String> text = new ArrayList<>();
        for (int index = 0; index < lines.length(); index++) {
            String line = lines.optString(index).trim();
            if (!line.isEmpty()) text.add(line);
        }
        return text.isEmpty() ? null
                : new PracticeVowJourney.DedicationText(String.join("\n", text), source.optString("title"));
    }

    /**
     * Resets all per-routine state, so nothing from an earlier routine leaks in. A zero deadline
     * hides the movement countdown until a duration is picked. seatedMovement is left as it was.
     */
    private void startRoutine(String kind, boolean compact) {
        routineKind = kind;
        routineStep = 0;
        shortRoutine = compact;
        routineId = UUID.randomUUID().toString();
        routineStartedAt = System.currentTimeMillis();
        // The new id starts with an archive time of 0 until recordArchiveTime fills it in on save.
        archiveTimes.put(routineId, 0L);
        routineNote = "";
        movementDeadline = 0;
        open("routine");
    }
    private void routine() {
        // With no routine chosen, this screen falls back to the path menu.
        if (routineKind == null) { paths(); return; }
        // The sequence is rebuilt on every render from routineKind and shortRoutine, so both must
        // stay fixed while routineStep advances. mindful-movement ignores the compact flag.
        RoutineStep[] sequence = switch (routineKind) {
            case "practice-in-the-moment" -> shortRoutine
                    ? new RoutineStep[]{RoutineStep.SETTLE}
                    : new RoutineStep[]{RoutineStep.NOTICE, RoutineStep.SETTLE, RoutineStep.CAUSES,
                            RoutineStep.RESPOND};
            case "mindful-movement" -> new RoutineStep[]{RoutineStep.PREPARE, RoutineStep.SETTLE,
                    RoutineStep.EXPAND, RoutineStep.DEDICATE};
            case "morning-vow" -> shortRoutine
                    ? new RoutineStep[]{RoutineStep.VOW, RoutineStep.DEDICATE}
                    : new RoutineStep[]{RoutineStep.SETTLE, RoutineStep.VOW, RoutineStep.DEDICATE};
            default -> shortRoutine
                    ? new RoutineStep[]{RoutineStep.REFLECT, RoutineStep.DEDICATE}
                    : new RoutineStep[]{RoutineStep.REFLECT, RoutineStep.RELEASE, RoutineStep.QUIET,
                            RoutineStep.DEDICATE};
        };
        // routineStep must stay below sequence.length; only continueRoutine advances it, and never
        // past the last step.
        RoutineStep current = sequence[routineStep];
        sectionTitle(pathName(routineKind) + " · " + (routineStep + 1) + "/" + sequence.length);
        heading(routineTitle(current), true);
        detail(routinePrompt(current));
        // The countdown appears only on the SETTLE step of mindful-movement.
        if (current == RoutineStep.SETTLE && "mindful-movement".equals(routineKind)) movementTimer();
        EditText note = switch (current) {
            case DEDICATE, NOTICE, RESPOND, VOW, REFLECT -> noteEditor(t("A brief reflection", "一句心得", "一句心得"));
            default -> null;
        };
        // A single note is carried through the whole routine. Each editor starts from the previous
        // step's text, and the last saved text is what gets recorded.
        if (note != null) note.setText(routineNote);
        boolean last = routineStep == sequence.length - 1;
        // Before the last step, this stores the note, advances and re-renders. On the last step it
        // saves, then navigates. shouldDedicate picks the dedication screen over the records list.
        Consumer<Boolean> continueRoutine = shouldDedicate -> {
            if (note != null) routineNote = note.getText().toString().trim();
            if (!last) {
                routineStep++;
                render();
                return;
            }
            JSONObject details = new JSONObject();
            JSONArray completedSteps = new JSONArray();
            // Every step of the sequence is listed, since reaching the last step means all earlier
            // ones were passed in order.
            for (RoutineStep completed : sequence) completedSteps.put(completed.name());
            put(details, "completedSteps", completedSteps);
            // startedAt is omitted when no start time was set.
            if (routineStartedAt > 0) put(details, "startedAt", routineStartedAt);
            recordArchiveTime(routineId, details);
            // Navigation happens only when the save reports success. On failure the user stays on
            // the last step and can retry.
            if (saveRoutineRecord(null, routineId, routineKind, pack.optString("version"),
                    routineNote, null, details)) {
                if (shouldDedicate) {
                    openStandaloneDedication("records");
                } else {
                    open("records");
                }
            }
        };
        action(last
                ? t("Save on this device", "保存到本机", "儲存到本機")
                : t("Continue", "继续", "繼續"), true, () -> continueRoutine.accept(false));
        // Only mindful-movement gets the extra option to finish straight into dedication.
        if (last && "mindful-movement".equals(routineKind)) {
            action(t("Complete and dedicate", "完成并回向", "完成並回向"),
                    false, () -> continueRoutine.accept(true));
        }
    }
    private String routineTitle(RoutineStep step) {
        return switch (step) {
            case PREPARE -> t("Prepare to settle", "安住准备", "安住準備");
            case SETTLE -> t("Settle", "安住", "安住");
            case EXPAND -> t("Let movement unfold", "自然展开", "自然展開");
            case DEDICATE -> t("Dedication", "回向", "回向");
            case NOTICE -> t("Notice", "觉察", "覺察");
            case CAUSES -> t("Consider causes", "观因缘", "觀因緣");
            case RESPOND -> t("Act and dedicate", "行动与回向", "行動與回向");
            case VOW -> t("Make a vow", "发愿", "發願");
            case REFLECT -> t("Look back on today", "回顾观照", "回顧觀照");
            case RELEASE -> t("Acknowledge and let go", "忏悔与放下", "懺悔與放下");
            case QUIET -> t("Rest for a moment", "安住片刻", "安住片刻");
        };
    }
    private String routinePrompt(RoutineStep step) {
        return switch (step) {
            case PREPARE -> seatedMovement
                    ? t("Sit steadily. Keep your feet supported and breathe naturally.",
                    "坐姿安稳，双脚有支撑，呼吸自然。", "坐姿安穩，雙腳有支撐，呼吸自然。")
                    : t("Stand naturally, relax your shoulders, and breathe normally.",
                    "双脚自然站立，双肩放松，呼吸自然。", "雙腳自然站立，雙肩放鬆，呼吸自然。");
            case SETTLE, QUIET -> t("Let the breath be as it is. Take a quiet moment.",
                    "不刻意调息，静息片刻。", "不刻意調息，靜息片刻。");
            case EXPAND -> t("Follow your natural rhythm and let movement unfold gently.",
                    "顺着自然节律，让动作缓缓展开。", "順著自然節律，讓動作緩緩展開。");
            case DEDICATE, RESPOND -> t(
                    "May any good from this practice benefit all beings.",
                    "愿将这一刻的清明与善意回向一切众生，愿皆离苦得乐。",
                    "願將這一刻的清明與善意回向一切眾生，願皆離苦得樂。");
            case NOTICE -> t("Notice what happened and how you feel.",
                    "觉察发生了什么，以及此刻的感受。", "覺察發生了什麼，以及此刻的感受。");
            case CAUSES -> t("Review the facts and what you can change.",
                    "客观梳理事实，看看可以改变什么。", "客觀梳理事實，看看可以改變什麼。");
            case VOW -> t("May I meet others with kindness.", "愿我以慈心待人。",
                    "願我以慈心待人。");
            case REFLECT -> t("Remember the kindness you received today.",
                    "回想今天收到的善意。", "回想今天收到的善意。");
            case RELEASE -> t("Acknowledge what you would like to change and let the day go.",
                    "看见可以改进的地方，放下这一天。", "看見可以改進的地方，放下這一天。");
        };
    }
    private void movementTimer() {
        TextView display = text("", 30);
        display.setGravity(Gravity.CENTER);
        content.addView(display);
        action(t("Practice duration", "练习时长", "練習時長"), false, () -> {
            int[] minutes = {1, 3, 5, 8};
            String[] labels = new String[minutes.length];
            for (int i = 0; i < minutes.length; i++) {
                int value = minutes[i];
                labels[i] = t(value + " min", value + " 分钟", value + " 分鐘");
            }
            new AlertDialog.Builder(this)
                    .setTitle(t("Practice duration", "练习时长", "練習時長"))
                    .setItems(labels, (dialog, option) -> {
                        // elapsedRealtime is monotonic, so changes to the wall clock do not shift
                        // the deadline. For example, 3 min gives now + 180000 ms. render()
                        // rebuilds the screen so the countdown starts.
                        movementDeadline = SystemClock.elapsedRealtime() + minutes[option] * 60_000L;
                        render();
                    }).show();
        });
        // Nothing ticks until a duration has been chosen.
        if (movementDeadline == 0) return;
        // Counts down in whole seconds, rounding up, until the deadline passes.
        routineTick = new Runnable() {
            @Override public void run() {
                // Adding 999 rounds up: 1001 ms left shows 2 s, 1 ms shows 1 s. Once the deadline
                // has passed, max clamps the value to 0.
                long remaining = Math.max(0,
                        (movementDeadline - SystemClock.elapsedRealtime() + 999) / 1000);
                display.setText(durationLabel(remaining));
                if (remaining > 0) {
                    // Polling every 250 ms keeps the display within a quarter second of each
                    // boundary. Posting stops once 0 is shown.
                    getWindow().getDecorView().postDelayed(this, 250);
                }
            }
        };
        routineTick.run();
    }
    /**
     * A compact, borderless button with the icon on the start side. The relative drawable flips
     * the icon for right-to-left layouts. A zero minimum width lets it shrink to its label.
     */
    private Button homeDoor(String label, int icon, Runnable action) {
        Button door = button(label, false, action);
        door.setMinWidth(0);
        door.setGravity(Gravity.CENTER);
        door.setPadding(dp(6), dp(4), dp(6), dp(4));
        door.setBackgroundColor(Color.TRANSPARENT);
        door.setCompoundDrawablePadding(dp(5));
        door.setCompoundDrawablesRelative(
                icon(icon, 20, 0xFF285B4B), null, null, null);
        return door;
    }
    /**
     * The full menu with guides and extra entries shows only when the product is configured.
     * Otherwise a plain heading and the two rituals remain.
     */
    private void paths() {
        if (product.configured()) {
            hero("practice-guide-hero.jpg", label("practice"),
                    t("Understand the Original Vow and bring abiding into everyday life.",
                            "认识本愿，理解修持，\n让安住融入日常。",
                            "認識本願，理解修持，\n讓安住融入日常。"), 233, true);
            gap(10);
            sectionTitle(t("Start a practice", "开始练习", "開始練習"));
            menuRow(pathName("sacred-image-contemplation"), null, R.drawable.practice_flower_lotus,
                    () -> open("contemplation"));
            menuRow(pathName("mindful-movement"), null, R.drawable.practice_clock, () -> open("movement"));
            sectionTitle(t("Learn", "法门学习", "法門學習"));
            guideCard(pathName("daily-original-vow-practice"),
                    t("Learn heart mantra, repentance, formless abiding, and dedication.",
                            "以本愿为根，以安住为本，学习心咒、忏悔、无相安住与回向。",
                            "以本願為根，以安住為本，學習心咒、懺悔、無相安住與回向。"),
                    R.drawable.practice_flower_lotus, 111,
                    () -> open("guide-about"));
            guideCard(t("Movement practice", "动功修持", "動功修持"),
                    t("Begin with abiding, letting movement unfold without directing it.",
                            "安住为本，四展自然展开，非主动导引。",
                            "安住為本，四展自然展開，非主動導引。"),
                    R.drawable.practice_seated_sacred, 111,
                    () -> open("guide-movement"));
            guideCard(t("Six lessons for beginners", "初学六讲", "初學六講"),
                    t("Learn the Original Vow, then build a foundation for daily practice.",
                            "从认识地藏本愿，逐步建立修持方法与日常实践。",
                            "從認識地藏本願，逐步建立修持方法與日常實踐。"),
                    R.drawable.practice_book_open, 111,
                    () -> open("guide-lessons"));
            gap(22);
            sectionTitle(t("Rituals and records", "仪轨与记录", "儀軌與記錄"));
        } else heading(label("practice"));
        // While a draft exists, only resume is offered and both begin buttons are hidden. This
        // keeps one session in progress at a time.
        if (draft() != null) action(resume(), true, () -> open("session"));
        detail(pathName("traditional-ksitigarbha-practice"));
        detail(t("Pay respect, recite the name, read, and dedicate.",
                "礼敬、称名、读诵、回向。", "禮敬、稱名、讀誦、回向。"));
        if (draft() == null) action(t("Begin traditional practice", "开始传统修持", "開始傳統修持"),
                false, () -> begin("traditional-ksitigarbha-practice"));
        detail(pathName("daily-original-vow-practice"));
        detail(t("Recitation, abiding, daily activity, and dedication.",
                "总持、安住、行住坐卧、回向。", "總持、安住、行住坐臥、回向。"));
        if (draft() == null) action(t("Begin the daily ritual", "开始日用仪轨", "開始日用儀軌"),
                true, () -> begin("daily-original-vow-practice"));
        if (product.configured()) {
            menuRow(t("Practice guide", "修持导览", "修持導覽"), null,
                    R.drawable.practice_book_open, () -> open("guide"));
            menuRow(pathName("read-a-passage"), null, R.drawable.practice_book_open,
                    () -> openPassageEntry());
            menuRow(t("Vow & Dedication", "发愿回向", "發願回向"), null,
                    R.drawable.practice_flower_lotus, () -> open("vow-dedication"));
            menuRow(t("Ksitigarbha Divination", "地藏占察", "地藏占察"), null,
                    R.drawable.practice_divination_wheel, () -> open("divination"));
        }
        action(t("Practice records", "修持记录", "修持記錄"), false, () -> open("records"));
    }

}
