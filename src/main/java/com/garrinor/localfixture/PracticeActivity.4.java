package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private LinearLayout content;
    private String language;
    private JSONObject local;
    private PracticeProductApi product;
    private String tab = "today";
    private String page = "";
    private String bookId = "ksitigarbha-fundamental-vows";
    private String bookPassageOrigin;
    private boolean booksFromThemes;
    private String themeSearch = "";
    private boolean flatThemes;
    private String themeBookId;
    private int themeRequest;
    private String themeLocale;
    private JSONArray themeItems;
    private JSONArray themeGroups;
    private boolean themeFailed;
    private KnowledgeLookup themedKnowledge;
    private boolean foreground;
    private LinearLayout dailyCard;
    private String dailyKey;
    private String dailyRequest;
    private String dailyFailure;
    private Runnable dailyRotation;
    private boolean dailyRotationPaused;
    private int quoteIndex;
    private JSONArray dailyQuotes = new JSONArray();

    private void showDailySource() {
        JSONObject quote = dailyQuote();
        // The plain dialog is only a fallback for when the quote cannot be opened at its scripture
        // anchor.
        if (quote != null && !openDailyQuote()) {
            new AlertDialog.Builder(this)
                    .setTitle(dailySource(quote))
                    .setMessage(quote.optString("text"))
                    .setPositiveButton(t("Close", "关闭", "關閉"), null)
                    .show();
        }
    }

    private void addDailyControls(LinearLayout row) {
        if (allowDailyRotation()) {
            boolean paused = dailyRotationPaused;
            int iconId = paused ? R.drawable.practice_play : R.drawable.practice_pause;
            String label = paused
                    ? t("Resume quote rotation", "继续轮播", "繼續輪播")
                    : t("Pause quote rotation", "暂停轮播", "暫停輪播");
            // Toggles from the captured state, so the button always reverses what its icon showed.
            addDailyControl(row, iconId, label, true, () -> {
                dailyRotationPaused = !paused;
                fillDailyCard();
            });
        }
        addDailyControl(row, R.drawable.practice_arrow_left,
                t("Previous quote", "上一句", "上一句"), quoteIndex > 0,
                () -> changeDailyQuote(quoteIndex - 1));
        // The counter is 1-based; index 0 of 5 quotes shows "1/5".
        TextView counter = text(quoteIndex + 1 + "/" + dailyQuotes.length(), 13);
        counter.setTextColor(-11510449);
        row.addView(counter);
        addDailyControl(row, R.drawable.practice_arrow_right,
                t("Next quote", "下一句", "下一句"), quoteIndex + 1 < dailyQuotes.length(),
                () -> changeDailyQuote(quoteIndex + 1));
    }

    private void addDailyControl(LinearLayout row, int iconId, String label, boolean enabled,
            Runnable action) {
        ImageButton control = iconButton(iconId, label, action);
        control.setImageDrawable(icon(iconId, 17, -11510449));
        control.setEnabled(enabled);
        // Disabled controls stay in the row, dimmed to 40% opacity, so the layout does not shift.
        control.setAlpha(enabled ? 1f : 0.4f);
        row.addView(control, new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

    private boolean allowDailyRotation() {
        // Automatic rotation is off with large text or while touch exploration is active.
        AccessibilityManager accessibility = getSystemService(AccessibilityManager.class);
        return !roomyText() && (accessibility == null || !accessibility.isTouchExplorationEnabled());
    }

    private void changeDailyQuote(int index) {
        quoteIndex = index;
        fillDailyCard();
    }

    private void stopDailyRotation() {
        // Removes the pending tick before dropping the reference, so a stale runnable cannot fire
        // later.
        if (dailyRotation != null) getWindow().getDecorView().removeCallbacks(dailyRotation);
        dailyRotation = null;
    }

    private void scheduleDailyRotation() {
        // Rotation needs at least two quotes. The runnable is posted once, 15 seconds out.
        if (!foreground || dailyRotationPaused || !allowDailyRotation()
                || dailyQuotes.length() < 2) return;
        dailyRotation = () -> {
            if (dailyCard == null || !foreground || !allowDailyRotation()) return;
            // A new day invalidates the loaded quotes.
            if (dailyQuote() == null) {
                loadDailyScripture();
                return;
            }
            // Wraps after the last quote; with 3 quotes, index 2 goes to 0.
            changeDailyQuote((quoteIndex + 1) % dailyQuotes.length());
        };
        getWindow().getDecorView().postDelayed(dailyRotation, 15000L);
    }

    private JSONObject dailyQuote() {
        // Returns null once language, zone or date no longer match the loaded batch. The rotation
        // tick relies on this to trigger a reload.
        if (!dailyIdentity().equals(dailyKey)) return null;
        return dailyQuotes.optJSONObject(quoteIndex);
    }

    private boolean openDailyQuote() {
        JSONObject quote = dailyQuote();
        return quote != null && openScriptureAnchor(quote);
    }

    private String dailyIdentity() {
        ZoneId zone = ZoneId.systemDefault();
        // Example of the shape: "en/Europe/Berlin/2030-01-05". Changing any of the three parts
        // invalidates the loaded quotes.
        return language + "/" + zone.getId() + "/" + LocalDate.now(zone);
    }

    private void loadDailyScripture() {
        final String identity = dailyIdentity();
        // Skips the load when this language/zone/day is already loaded, in flight or already
        // failed. A failure is not retried until the identity changes.
        if (identity.equals(dailyKey) || identity.equals(dailyRequest)
                || identity.equals(dailyFailure)) return;
        final String locale = language;
        final String zone = ZoneId.systemDefault().getId();
        // The date is taken from the captured zone id, so the checks below use the day the request
        // was made for, even if the clock passes midnight during the call.
        final String date = LocalDate.now(ZoneId.of(zone)).toString();
        dailyRequest = identity;
        worker.execute(() -> {
            JSONArray items;
            try {
                JSONObject response = product.dailyScripture(locale, zone);
                items = response.getJSONArray("items");
                // Any thrown exception, including these validation failures, turns into a failed
                // load. No partial list is ever kept.
                if (!date.equals(response.getString("date")) || items.length() == 0)
                    throw new JSONException("Invalid daily scripture");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    // Every item must pass the scripture contract and match the requested locale
                    // and date. One bad item rejects the whole batch.
                    DivinationContract.scripture(item);
                    if (!locale.equals(item.getString("requestedLocale"))
                            || !date.equals(item.getString("date")))
                        throw new JSONException("Wrong daily scripture edition");
                }
            } catch (Exception ignored) {
                items = null;
            }
            final JSONArray completed = items;
            runOnUiThread(() -> {
                // Drops the result if the activity is closing or a newer identity replaced this
                // request. That request then owns dailyRequest, so it is left untouched.
                if (isFinishing() || isDestroyed() || !identity.equals(dailyRequest)) return;
                dailyRequest = null;
                if (completed == null) {
                    dailyFailure = identity;
                } else {
                    dailyQuotes = completed;
                    dailyKey = identity;
                    quoteIndex = 0;
                    dailyFailure = null;
                }
                if ("today".equals(tab) && (page.isEmpty() || "passage".equals(page))) render();
            });
        });
    }

    /**
     * Example: 3725 seconds gives "01:02:05". Hours are not capped, so 100 hours or more gives a
     * wider first field.
     */
    private String durationLabel(long seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private void editTimedDuration(boolean free, int seconds) {
        choosePracticeDuration(timedDurationTitle(free), seconds, value -> {
            // commit() writes synchronously. The screen re-renders only if the new duration was
            // actually stored.
            if (prefs.edit().putInt(timedDurationKey(free), value).commit()) {
                render();
            }
        });
    }

    void choosePracticeDuration(String title, int seconds, IntConsumer choose) {
        LinearLayout box = vertical();
        box.setPadding(dp(18), 0, dp(18), 0);
        NumberPicker hours = durationField(box, t("Hours", "小时", "小時"), 23, seconds / 3600);
        NumberPicker minutes = durationField(box, t("Minutes", "分钟", "分鐘"), 59,
                seconds / 60 % 60);
        NumberPicker rest = durationField(box, t("Seconds", "秒", "秒"), 59, seconds % 60);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(box)
                .setNegativeButton(t("Cancel", "取消", "取消"), null)
                .setPositiveButton(t("Done", "确定", "確定"), null)
                .show();
        // The listener is replaced after show() so a zero duration can keep the dialog open.
        // getButton returns the button only once the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            // Clearing focus commits any value still being typed into a picker before getValue is
            // read.
            hours.clearFocus();
            minutes.clearFocus();
            rest.clearFocus();
            // Example: 1 h, 2 min, 5 s gives 3725 seconds. The highest value the pickers allow is
            // 86399.
            int selected = hours.getValue() * 3600 + minutes.getValue() * 60 + rest.getValue();
            if (selected == 0) {
                Toast.makeText(this, t("Set a duration greater than zero.",
                        "请设置大于 0 秒的时长。",
                        "請設定大於 0 秒的時長。"), Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            choose.accept(selected);
        });
    }

    private NumberPicker durationField(LinearLayout parent, String label,
            int maximum, int value) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(label, 16), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(maximum);
        picker.setValue(value);
        picker.setContentDescription(label);
        row.addView(picker, new LinearLayout.LayoutParams(dp(90), dp(96)));
        parent.addView(row);
        return picker;
    }

    private void passageBooks() {
        heading(t("Choose a classic",
                "按经典选择",
                "按經典選擇"), true);
        for (JSONObject book : books()) {
            classicCover(book, false, true, () -> {
                themeBookId = book.optString("id");
                open("passage-methods");
            });
        }
    }

    private void passageMethods() {
        heading(t("Choose how to read", "选择阅读方式", "選擇閱讀方式"), true);
        // With no chosen classic, only the heading is shown.
        if (themeBookId == null) return;
        String title = themeBookTitle();
        if (title != null) detail(title);
        action(t("Choose a theme", "按主题选择", "按主題選擇"), false,
                () -> showPassageThemes(themeBookId));
        action(t("Read", "阅读", "閱讀"), false,
                () -> randomPassage(new PassageScope(themeBookId, null, "read")));
        action(t("Listen", "听经", "聽經"), false,
                () -> randomPassage(new PassageScope(themeBookId, null, "listen")));
        action(t("Meaning", "浅解", "淺解"), false,
                () -> randomPassage(new PassageScope(themeBookId, null, "explain")));
        action(t("Browse chapters", "按品浏览", "按品瀏覽"), false,
                () -> browsePassageChapters());
    }

    private void browsePassageChapters() {
        // Records the page the reader was opened from, so the book view can return to it.
        bookPassageOrigin = page;
        bookId = themeBookId;
        open("book");
    }

    private String themeBookTitle() {
        if (themeBookId == null) return null;
        for (JSONObject book : books()) {
            if (themeBookId.equals(book.optString("id"))) return book.optString("title");
        }
        return null;
    }

    private void passageEntry() {
        heading(t("Read a passage", "读一段经", "讀一段經"), true);
        menuRow(t("Random passage", "随机读一段", "隨機讀一段"), null,
                R.drawable.practice_book_open,
                () -> randomPassage(new PassageScope(null, null)));
        menuRow(t("Choose a classic", "按经典选择", "按經典選擇"), null,
                R.drawable.practice_book_open, () -> {
                    booksFromThemes = false;
                    open("passage-books");
                });
        menuRow(t("Choose a theme", "按主题选择", "按主題選擇"), null,
                R.drawable.practice_flower_lotus,
                () -> showPassageThemes(null));
        JSONObject draft = local.optJSONObject("passageDraft");
        JSONObject position = local.optJSONObject("position");
        Button resume = button(t("Continue last reading", "继续上次", "繼續上次"), false, () -> {
            // Paused passages come first, then the unfinished draft, then the last chapter position.
            if (array(local, "pausedPassages").length() > 0) open("passage-saved");
            else if (draft != null) resumePassage(draft);
            else if (position != null) {
                JSONObject edition = savedEdition(
                        position.optString("book", "ksitigarbha-fundamental-vows"), position);
                JSONObject chapter = edition == null ? null
                        : find(array(edition, "chapters"), position.optString("chapter"));
                if (chapter != null) openReaderPosition(edition, chapter,
                        resolveParagraph(edition, chapter, position), position);
            }
        });
        // Enabled whenever any of the three resume sources used by the click handler exists.
        resume.setEnabled(draft != null || position != null
                || array(local, "pausedPassages").length() > 0);
        content.addView(resume);
        if (array(local, "bookmarks").length() > 0)
            menuRow(t("Bookmarks", "我的收藏", "我的收藏"), null, R.drawable.practice_star,
                    () -> open("passage-bookmarks"));
    }

    /**
     * Opening the theme list always starts a fresh, unfiltered, grouped view and cancels any
     * pending passage request.
     */
    private void showPassageThemes(String scope) {
        themeBookId = scope;
        themedKnowledge = null;
        cancelPassageRequest();
        themeSearch = "";
        flatThemes = false;
        page = "passage-themes";
        fetchPassageThemes();
    }

    private void fetchPassageThemes() {
        // Each fetch gets a new number. Only the response to the latest one is applied.
        final int request = ++themeRequest;
        final String locale = language;
        final String scope = themeBookId;
        final String search = themeSearch;
        themeLocale = locale;
        // Clears the previous items before rendering, so the page shows a loading state rather
        // than stale themes.
        themeItems = null;
        themeFailed = false;
        render();
        worker.execute(() -> {
            JSONObject response = null;
            try {
                response = product.passageThemes(locale, scope, search);
                validateThemePage(response, scope, false, locale);
            } catch (Exception ignored) {
                response = null;
            }
            final JSONObject completed = response;
            runOnUiThread(() -> {
                // Also ignored if the language changed or the user left the theme pages. The
                // "passage-theme" prefix covers "passage-themes" and its sub-pages.
                if (isDestroyed() || isFinishing() || request != themeRequest
                        || !language.equals(locale)
                        || !page.startsWith("passage-theme")) return;
                themeFailed = completed == null;
                if (completed != null) {
                    // Groups are replaced only on success. A failure leaves the earlier groups in
                    // place, with themeFailed set.
                    themeItems = completed.optJSONArray("items");
                    themeGroups = completed.optJSONArray("groups");
                }
                render();
            });
        });
    }

    private void validateThemePage(JSONObject response, String scope, boolean random,
            String locale) throws JSONException {
        String version = response.getString("contentVersion");
        // Requires 8 digits, "-r", then a revision from 1 to 999999 with no leading zero, e.g.
        // "12345678-r12".
        if (!version.matches(
                "[0-9]{8}-r[1-9][0-9]{0,5}")) {
            throw new JSONException("Invalid theme content version");
        }
        JSONArray array = response.getJSONArray("items");
        // A random pick may return no passage or one passage, never more.
        if (random && array.length() > 1) throw new JSONException("Invalid random result count");
        Set<String> labels = new HashSet<>();
        Set<String> groups = new HashSet<>();
        // Groups are checked first so item groupIds can be checked against them. Group ids must be
        // unique among groups.
        if (!random && response.has("groups")) {
            JSONArray values = response.getJSONArray("groups");
            for (int index = 0; index < values.length(); index++) {
                if (!validThemeLabel(values.getJSONObject(index), groups))
                    throw new JSONException("Invalid theme group");
            }
        }
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.getJSONObject(index);
            if (!random) {
                // With groups present, every item must name a known group. Without groups, no item
                // may carry a groupId. Item ids must be unique among items.
                if (!validThemeLabel(row, labels) || (response.has("groups")
                        ? !groups.contains(row.getString("groupId"))
                        : row.has("groupId")))
                    throw new JSONException("Invalid theme");
                continue;
            }
            String text = row.getString("text");
            Object offset = row.get("offsetUtf16");
            Object length = row.get("lengthUtf16");
            if (!(offset instanceof Number) || !(length instanceof Number))
                throw new JSONException("Invalid UTF-16 range");
            double offsetValue = ((Number) offset).doubleValue();
            double lengthValue = ((Number) length).doubleValue();
            // The offset must be a whole number from 0 to 1,000,000. lengthUtf16 must equal
            // text.length(), which Java counts in UTF-16 units. The passage must also match the
            // requested locale and content version. When scoped to one classic, it must come from
            // that classic.
            if (text.trim().isEmpty() || offsetValue < 0 || offsetValue > 1_000_000
                    || offsetValue != Math.floor(offsetValue)
                    || lengthValue != text.length()
                    || !locale.equals(row.getString("textLocale"))
                    || row.getString("scriptureTitle").trim().isEmpty()
                    || !row.getString("scriptureId").matches(
                    "(?=.{1,128}$)[a-z0-9]+(?:-[a-z0-9]+)*")
                    || !row.getString("chapterId").matches(
                    "(?=.{1,128}$)[a-z0-9]+(?:-[a-z0-9]+)*")
                    || !row.getString("paragraphId").matches(
                    "(?=.{1,128}$)[a-z0-9]+(?:-[a-z0-9]+)*")
                    || !version.equals(row.getString("contentVersion"))
                    || (scope != null && !scope.equals(row.getString("scriptureId")))
                    || row.getString("chapterTitle").trim().isEmpty())
                throw new JSONException("Invalid theme passage");
        }
    }

    private boolean validThemeLabel(JSONObject row, Set<String> labels)
            throws JSONException {
        String id = row.getString("id");
        // The lookahead limits the id to 1–128 characters. The id is lowercase letters and digits
        // joined by single hyphens, so "quiet-mind" passes and "quiet--mind" or "-quiet" fail.
        // labels.add returns false on a repeated id, which rejects it.
        return id.matches("(?=.{1,128}$)[a-z0-9]+(?:-[a-z0-9]+)*")
                && labels.add(id)
                && !row.getString("title").trim().isEmpty()
                && !row.getString("description").trim().isEmpty();
    }

}
