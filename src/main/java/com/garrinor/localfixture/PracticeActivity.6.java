package com.garrinor.localfixture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
  /**
   * A single worker thread runs passage requests one at a time and in order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private SharedPreferences prefs;
  private PracticeProductApi product;
  /**
   * Volatile because the worker thread reads it while the UI thread may replace it.
   */
  private volatile JSONObject pack;
  private String language;
  private boolean foreground;

  private JSONObject local;
  private LinearLayout content;
  private String page = "";
  private int portraitIndex = 1;
  private String archiveRecordId;
  private String chapterSource = "";
  private final Map<String, Long> archiveTimes = new HashMap<>();

  private String passageReceiptId;
  private String passageError;
  private boolean passageLoading;
  private int passageRequest;
  private boolean passageSpeech;
  private boolean booksFromThemes;
  private PassageScope passageScope = new PassageScope(null, null);
  private String passageOrigin = "passage-entry";
  private String passageEntryOrigin = "";

  private String timedGuide;
  private String timedOrigin;
  private String timedResultId;
  private String timedResultPage;
  private String timedNote = "";

  private final java.util.Map<String, String> lastRandomPassage = new HashMap<>();

  private void randomPassage(PassageScope scope) {
    // Each call takes a new request number, so only the most recent of several overlapping
    // requests is ever applied.
    int request = ++passageRequest;
    String requestLanguage = language;
    JSONObject current = local.optJSONObject("passageDraft");
    // Avoid the passage already on screen if it is in the request language. Otherwise avoid the
    // last random pick for that language, so "Another passage" does not repeat itself.
    String avoid = current != null && requestLanguage.equals(current.optString("textLocale"))
        ? current.optString("paragraphId") : lastRandomPassage.get(requestLanguage);
    // A retry from the passage page keeps the original origin instead of pointing back at the
    // passage page.
    if (!"passage".equals(page)) passageOrigin = page;
    passageScope = scope;
    passageError = null;
    passageLoading = true;
    open("passage");
    worker.execute(() -> {
      JSONObject next = null;
      boolean failed = false;
      try {
        JSONObject response = product.randomPassage(requestLanguage, scope.book(), scope.theme(), avoid);
        validateThemePage(response, scope.book(), true, requestLanguage);
        next = response.getJSONArray("items").optJSONObject(0);
        // This runs on the worker thread and reads the volatile pack. A passage from a newer
        // content version triggers a content refresh before the result is shown.
        if (next != null && !pack.optString("version").equals(next.optString("contentVersion"))) refreshContent();
      } catch (Exception ignored) {
        failed = true;
      }
      JSONObject finalNext = next;
      boolean finalFailed = failed;
      runOnUiThread(() -> {
        // A response is applied only if it answers the latest request, the language has not
        // changed and the passage page is still showing. Otherwise an older or out-of-context
        // result would overwrite newer state.
        if (isDestroyed() || isFinishing() || request != passageRequest || !requestLanguage.equals(language) || !"passage".equals(page)) return;
        passageLoading = false;
        // A passage with no reader location is reported as a failure, the same as a request error.
        if (finalFailed || finalNext != null && resolveScriptureAnchor(finalNext) == null) {
          passageError = t("Unable to open the passage.",
              "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u7ecf\u6587\u3002", "\u66ab\u6642\u7121\u6cd5\u958b\u555f\u7d93\u6587\u3002");
        } else if (finalNext == null) {
          passageError = t("No other passage is available.",
              "\u6682\u65e0\u5176\u4ed6\u7ecf\u6587\u3002", "\u66ab\u7121\u5176\u4ed6\u7d93\u6587\u3002");
        } else {
          JSONObject passage = copy(finalNext);
          // Every random result gets a fresh local id, so activatePassage always treats it as a
          // new draft even when the same paragraph comes back.
          put(passage, "localId", UUID.randomUUID().toString());
          put(passage, "randomBook", scope.book());
          put(passage, "randomTheme", scope.theme());
          put(passage, "randomMethod", scope.method());
          if (activatePassage(passage)) {
            // The paragraph is remembered as the one to avoid only after it was saved as the
            // active draft.
            lastRandomPassage.put(requestLanguage, finalNext.optString("paragraphId"));
            if ("listen".equals(scope.method())) {
              readPassage(passage, "", true);
              return;
            }
          } else {
            passageError = t("Unable to open the passage.",
                "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u7ecf\u6587\u3002", "\u66ab\u6642\u7121\u6cd5\u958b\u555f\u7d93\u6587\u3002");
          }
        }
        render();
      });
    });
  }

  /**
   * Makes the passage the active draft. If it is already active, this returns true without saving.
   * The previous draft is kept in the paused list only when it has a non-blank note, and it goes
   * first in that list. Any paused copy of the incoming passage is dropped, so the same local id
   * never appears twice.
   */
  private boolean activatePassage(JSONObject passage) {
    String id = passage.optString("localId");
    JSONObject current = local.optJSONObject("passageDraft");
    if (current != null && id.equals(current.optString("localId"))) return true;
    JSONObject next = copy(local);
    JSONArray paused = new JSONArray();
    if (current != null && !current.optString("note").trim().isEmpty()) paused.put(current);
    JSONArray old = array(local, "pausedPassages");
    for (int i = 0; i < old.length(); i++) {
      JSONObject item = old.optJSONObject(i);
      if (item != null && !id.equals(item.optString("localId"))) paused.put(item);
    }
    put(next, "pausedPassages", paused);
    put(next, "passageDraft", passage);
    return save(next);
  }

  private void savedPassages() {
    heading(t("Continue last reading", "\u7ee7\u7eed\u4e0a\u6b21", "\u7e7c\u7e8c\u4e0a\u6b21"), true);
    JSONObject current = local.optJSONObject("passageDraft");
    if (current != null) savedPassageRow(current);
    JSONArray passages = array(local, "pausedPassages");
    for (int i = 0; i < passages.length(); i++) {
      JSONObject item = passages.optJSONObject(i);
      if (item != null) savedPassageRow(item);
    }
  }

  private void savedPassageRow(JSONObject passage) { menuRow(passage.optString("text"), passage.optString("scriptureTitle"), R.drawable.practice_book_open, () -> resumePassage(passage)); }

  private void resumePassage(JSONObject passage) {
    if (!activatePassage(passage)) return;
    passageOrigin = page;
    // A missing field gives null, not an empty string, so PassageScope receives the same nulls as
    // an unscoped pick.
    passageScope = new PassageScope(passage.optString("randomBook", null), passage.optString("randomTheme", null), passage.optString("randomMethod", null));
    open("passage");
  }

  private void passage() {
    heading(t("Read a passage", "\u8bfb\u4e00\u6bb5\u7ecf", "\u8b80\u4e00\u6bb5\u7d93"), true);
    if (passageLoading) {
      detail(t("Opening the original text\u2026", "\u6b63\u5728\u6253\u5f00\u7ecf\u6587\u539f\u6587\u2026", "\u6b63\u5728\u958b\u555f\u7d93\u6587\u539f\u6587\u2026"));
      return;
    }
    JSONObject draft = local.optJSONObject("passageDraft");
    if (passageError != null) detail(passageError);
    action(passageError == null ? t("Another passage", "\u6362\u4e00\u6bb5", "\u63db\u4e00\u6bb5") : t("Try again", "\u91cd\u8bd5", "\u91cd\u8a66"), false, () -> randomPassage(passageScope));
    action(t("Choose a theme", "\u6309\u4e3b\u9898\u9009\u62e9", "\u6309\u4e3b\u984c\u9078\u64c7"), false, () -> showPassageThemes(passageScope.book()));
    action(t("Choose a classic", "\u6309\u7ecf\u5178\u9009\u62e9", "\u6309\u7d93\u5178\u9078\u64c7"), false, () -> {
      booksFromThemes = false;
      open("passage-books");
    });
    if (passageError != null && draft != null) action(t("Continue last reading", "\u7ee7\u7eed\u4e0a\u6b21", "\u7e7c\u7e8c\u4e0a\u6b21"), false, () -> {
      passageError = null;
      render();
    });
    else if (array(local, "pausedPassages").length() > 0) action(t("Continue last reading", "\u7ee7\u7eed\u4e0a\u6b21", "\u7e7c\u7e8c\u4e0a\u6b21"), false, () -> open("passage-saved"));
    if (draft != null && passageError == null) {
      sourceLine(draft.optString("text"), draft.optString("textLocale"));
      detail(draft.optString("scriptureTitle") + " \u00b7 " + draft.optString("chapterTitle"));
      if ("explain".equals(draft.optString("randomMethod"))) detail(t("A plain-language explanation is not available for this passage.",
          "\u6b64\u6bb5\u6682\u65e0\u6d45\u89e3\uff0c\u53ef\u9605\u8bfb\u539f\u6587\u6216\u8bb0\u5f55\u4f53\u4f1a\u3002",
          "\u6b64\u6bb5\u66ab\u7121\u6dfa\u89e3\uff0c\u53ef\u95b1\u8b80\u539f\u6587\u6216\u8a18\u9304\u9ad4\u6703\u3002"));
      EditText note = noteEditor(t("Your reflection", "\u8bb0\u5f55\u4f53\u4f1a", "\u8a18\u9304\u9ad4\u6703"));
      note.setText(draft.optString("note"));
      note.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) {
          // Every text change is saved, so a reflection survives leaving the page without an
          // explicit save.
          JSONObject next = copy(local);
          JSONObject currentDraft = next.optJSONObject("passageDraft");
          // The editor writes only into the draft it was opened for. If another passage became
          // active meanwhile, keystrokes from this editor are discarded instead of overwriting
          // that draft.
          if (currentDraft != null && currentDraft.optString("localId").equals(draft.optString("localId"))) {
            put(currentDraft, "note", s.toString());
            save(next);
          }
        }
      });
      // The draft is re-read at tap time so the latest saved note and flags are used, not the
      // snapshot taken when the page was built.
      action(t("Read the original", "\u8bfb\u539f\u6587", "\u8b80\u539f\u6587"), true, () -> readPassage(local.optJSONObject("passageDraft"), note.getText().toString(), false));
      action(t("Listen", "\u542c\u7ecf", "\u807d\u7d93"), false, () -> readPassage(local.optJSONObject("passageDraft"), note.getText().toString(), true));
      action(t("Save on this device", "\u4fdd\u5b58\u5230\u672c\u673a", "\u5132\u5b58\u5230\u672c\u6a5f"), false, () -> {
        JSONObject source = copy(local.optJSONObject("passageDraft"));
        // The fallback id applies only when the draft has no local id.
        String recordId = source.optString("localId", UUID.randomUUID().toString());
        if (saveRoutineRecord("passageDraft", recordId, "read-a-passage", source.optString("contentVersion"), note.getText().toString().trim(), source, new JSONObject())) {
          passageReceiptId = recordId;
          hidePracticeKeyboard();
          open("passage-receipt");
        } else render();
      });
    }
  }

  private void openPassageEntry() {
    passageEntryOrigin = page;
    passageReceiptId = null;
    open("passage-entry");
  }

  private void leavePassageFlow() {
    passageReceiptId = null;
    open(passageEntryOrigin);
  }

  private void passageReceipt() {
    JSONObject record = passageReceiptId == null ? null : find(array(local, "records"), passageReceiptId);
    if (record == null) { passageEntry(); return; }
    heading(t("Reading complete", "\u672c\u6b21\u8bfb\u7ecf\u5b8c\u6210", "\u672c\u6b21\u8b80\u7d93\u5b8c\u6210"));
    detail(t("Saved to practice records.", "\u5df2\u4fdd\u5b58\u5230\u4fee\u6301\u8bb0\u5f55\u3002", "\u5df2\u5132\u5b58\u5230\u4fee\u6301\u8a18\u9304\u3002"));
    detail(archiveTopic(record));
    action(t("Return", "\u8fd4\u56de", "\u8fd4\u56de"), true, this::leavePassageFlow);
    action(t("View record", "\u67e5\u770b\u8bb0\u5f55", "\u67e5\u770b\u8a18\u9304"), false, () -> { archiveRecordId = passageReceiptId; open("record-detail"); });
    action(t("Dedicate", "\u56de\u5411", "\u56de\u5411"), false, () -> openStandaloneDedication("passage-receipt"));
  }

  private void readPassage(JSONObject passage, String note, boolean listened) {
    if (resolveScriptureAnchor(passage) == null) {
      new AlertDialog.Builder(this)
          .setMessage(t("The matching reader location is unavailable.",
              "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u5bf9\u5e94\u7684\u7ecf\u6587\u4f4d\u7f6e\u3002", "\u66ab\u6642\u7121\u6cd5\u958b\u555f\u5c0d\u61c9\u7684\u7d93\u6587\u4f4d\u7f6e\u3002"))
          .setPositiveButton(t("Close", "\u5173\u95ed", "\u95dc\u9589"), null).show(); return;
    }
    JSONObject next = copy(local);
    JSONObject draft = copy(passage);
    if (!draft.has("localId")) put(draft, "localId", UUID.randomUUID().toString());
    // Listening never clears an earlier read mark. Reading always sets it.
    put(draft, "read", !listened || draft.optBoolean("read"));
    put(draft, "note", note.trim());
    put(next, "passageDraft", draft);
    if (save(next)) {
      passageSpeech = listened;
      openScriptureAnchor(passage);
    }
  }

  private void passageDidListen() {
    JSONObject next = copy(local);
    JSONObject draft = next.optJSONObject("passageDraft");
    // Only a chapter opened from the passage flow counts, and the flag is written once. Repeat
    // calls change nothing.
    if (draft == null || !"passage".equals(chapterSource) || draft.optBoolean("listened")) return;
    put(draft, "listened", true);
    save(next);
  }

  /**
   * The payload object is filled in place. On success the draft under draftKey is removed in the
   * same save, so the record and the draft removal persist together.
   */
  private boolean saveRoutineRecord(String draftKey, String id, String item, String version, String selfNote, JSONObject specialRecord, JSONObject payload) {
    JSONObject next = copy(local);
    put(payload, "id", id);
    put(payload, "item", item);
    put(payload, "at", System.currentTimeMillis());
    put(payload, "version", version);
    if (!selfNote.isEmpty()) put(payload, "note", selfNote);
    if (specialRecord != null) put(payload, "passage", specialRecord);
    JSONArray records = array(next, "records");
    // A record with the same id already counts as saved; it is never appended twice.
    for (int i = 0; i < records.length(); i++) {
      JSONObject previous = records.optJSONObject(i);
      // This early return leaves the draft under draftKey in place.
      if (previous != null && id.equals(previous.optString("id"))) return true;
    }
    records.put(payload);
    put(next, "records", records);
    if (draftKey != null) next.remove(draftKey);
    boolean saved = save(next);
    if (saved) {
      // The cached archive time for this id is dropped only when the save succeeded.
      archiveTimes.remove(id);
    }
    return saved;
  }

  private EditText noteEditor(String hint) {
    EditText note = new EditText(this);
    note.setTextColor(0xFF19382B);
    note.setHint(hint);
    note.setMinLines(2);
    note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // Notes are capped at 1000 characters as they are typed.
    note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
    content.addView(note);
    return note;
  }

  private boolean isTimedPage(String screen) { return "movement".equals(screen) || "contemplation".equals(screen) || "contemplation-active".equals(screen) || "contemplation-rest".equals(screen); }
  private String timedKey(boolean movement) { return movement ? "movementDraft" : "contemplationDraft"; }
  private String timedDurationKey(boolean movement) { return movement ? "movementSeconds" : "contemplationSeconds"; }
  private String timedPath(boolean movement) { return movement ? "mindful-movement" : "sacred-image-contemplation"; }
  private String timedDurationTitle(boolean movement) { return movement ? t("Practice duration", "\u7ec3\u4e60\u65f6\u957f", "\u7df4\u7fd2\u6642\u9577") : t("Contemplation duration", "\u89c2\u60f3\u65f6\u957f", "\u89c0\u60f3\u6642\u9577"); }
  private String timedClosingTitle(boolean movement) { return t(movement ? "Closing dedication" : "Rest in stillness", movement ? "\u6536\u529f\u56de\u5411" : "\u5b89\u4f4f\u7247\u523b", movement ? "\u6536\u529f\u56de\u5411" : "\u5b89\u4f4f\u7247\u523b"); }
  /**
   * A null origin leads back to the empty page.
   */
  private void leaveTimed() { page = timedOrigin == null ? "" : timedOrigin; timedGuide = null; timedResultPage = null; timedResultId = null; timedOrigin = null; timedNote = ""; render(); }
  /**
   * Drafts without totalMillis fall back to deadline minus start, at least 1000 ms. For example, a
   * start of 0 and a deadline of 500 give 1000.
   */
  private long timedTotal(JSONObject draft) { return draft.optLong("totalMillis", Math.max(1000, draft.optLong("deadline") - draft.optLong("startedAt"))); }
  private long timedRemaining(JSONObject draft) {
    long endsAt = draft.optLong("deadline");
    if (draft.optBoolean("expired") || draft.optBoolean("elapsed")) return 0;
    // The stored remainingMillis is used only when the deadline is 0. Otherwise the time left is
    // counted from the deadline against the current clock.
    long remaining = draft.has("remainingMillis") && endsAt == 0 ? draft.optLong("remainingMillis") : endsAt - System.currentTimeMillis();
    // The result is clamped to between 0 and the total. For example, with a total of 300000 and a
    // deadline 120500 ms away, it returns 120500; with a deadline 400000 ms away, it returns
    // 300000.
    return Math.max(0, Math.min(timedTotal(draft), remaining));
  }
  /**
   * Milliseconds round up to whole seconds, so the clock shows 00:01 until time is fully out. For
   * example, 61001 ms becomes 62 s and shows "01:02". From 3600 s on, durationLabel is used
   * instead of mm:ss.
   */
  private String timedClock(long millis) { long total = (millis + 999) / 1000; return total >= 3600 ? durationLabel(total) : String.format(java.util.Locale.ROOT, "%02d:%02d", total / 60, total % 60); }

  private void timedPractice(boolean movement) {
    JSONObject draft = local.optJSONObject(timedKey(movement));
    // The closing screen is shown without a draft only while the current page is the one the
    // result was recorded for.
    if (draft == null && timedResultId != null && page.equals(timedResultPage)) timedClosing(movement, null);
    else if (draft == null && timedGuide != null) showTimedGuide(movement);
    else if (draft == null) timedPreparation(movement);
    else if (draft.optBoolean("finished")) timedClosing(movement, draft);
    else timedActive(movement, draft);
  }

  private void timedPreparation(boolean movement) {
    heading(pathName(timedPath(movement)), true);
    if (movement) {
      ImageView illustration = artwork("standing-practice.jpg");
      illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
      content.addView(illustration, new LinearLayout.LayoutParams(-1, dp(138)));
      boolean seated = prefs.getBoolean("movementSeated", false);
      LinearLayout posture = new LinearLayout(this);
      timedRowButton(posture, t("Standing", "\u7ad9\u5f0f", "\u7ad9\u5f0f"), !seated, () -> selectTimedPosture(false));
      timedRowButton(posture, t("Seated", "\u5750\u5f0f", "\u5750\u5f0f"), seated, () -> selectTimedPosture(true));
      content.addView(posture);
      menuRow(t("About mindful movement", "\u52a8\u529f\u4ecb\u7ecd", "\u52d5\u529f\u4ecb\u7d39"), null, R.drawable.practice_open_arms, () -> openTimedGuide("intro"));
      menuRow(t("Preparation", "\u5b89\u4f4f\u51c6\u5907", "\u5b89\u4f4f\u6e96\u5099"), null, R.drawable.practice_seated_sacred, () -> openTimedGuide("prepare"));
    } else {
      detail(t("Contemplate the image of Ksitigarbha and remember the original vow.",
          "\u89c2\u60f3\u5730\u85cf\u83e9\u8428\u5723\u50cf\uff0c\u6444\u5fc3\u5fc6\u5ff5\u672c\u613f\u3002", "\u89c0\u60f3\u5730\u85cf\u83e9\u85a9\u8056\u50cf\uff0c\u651d\u5fc3\u61b6\u5ff5\u672c\u9858\u3002"));
      int selectedPortrait = prefs.getInt("timedPortraitIndex", portraitIndex);
      PracticePortraitGallery portrait = new PracticePortraitGallery(this, language, selectedPortrait, selected -> prefs.edit().putInt("timedPortraitIndex", selected).apply(), true, false);
      content.addView(portrait);
      menuRow(t("View full screen", "\u5168\u5c4f\u67e5\u770b", "\u5168\u87a2\u5e55\u67e5\u770b"), null, R.drawable.practice_arrows_out, portrait::openViewer);
      menuRow(t("Contemplation guide", "\u89c2\u60f3\u5f15\u5bfc", "\u89c0\u60f3\u5f15\u5c0e"), null, R.drawable.practice_book_open, () -> openTimedGuide("prepare"));
    }
    // Defaults are 300 s for movement and 180 s for contemplation.
    int seconds = prefs.getInt(timedDurationKey(movement), movement ? 300 : 180);
    action(timedDurationTitle(movement) + " \u00b7 " + durationLabel(seconds), false, () -> editTimedDuration(movement, seconds));
    action(t("Begin practice", "\u5f00\u59cb\u7ec3\u4e60", "\u958b\u59cb\u7df4\u7fd2"), true, () -> {
      // A second tap, or a draft already running for this practice, starts nothing.
      if (local.optJSONObject(timedKey(movement)) != null) return;
      JSONObject next = copy(local);
      JSONObject draft = new JSONObject();
      long start = System.currentTimeMillis();
      long durationMillis = seconds * 1000L;
      put(draft, "id", UUID.randomUUID().toString());
      put(draft, "startedAt", start);
      put(draft, "totalMillis", durationMillis);
      put(draft, "remainingMillis", durationMillis);
      put(draft, "deadline", start + durationMillis);
      put(draft, "seated", prefs.getBoolean("movementSeated", false));
      put(draft, "portrait", prefs.getInt("timedPortraitIndex", portraitIndex));
      put(next, timedKey(movement), draft);
      // The reminder is scheduled only after the draft is saved, so it never points at an unsaved
      // draft.
      if (save(next)) {
        PracticeTimedReminder.schedule(this, timedKey(movement), draft, language);
        ensurePracticeNotificationPermission();
      }
      render();
    });
  }

  boolean isPracticeForeground() {
    return foreground;
  }

  void ensurePracticeNotificationPermission() {
    // Notification permission exists only from API 33. The flag makes sure the prompt is shown at
    // most once, even if it was denied.
    if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        || prefs.getBoolean("timedNotificationAsked", false)) {
      return;
    }
    // The flag is stored before the request so a second call cannot ask again while the dialog is
    // open.
    prefs.edit().putBoolean("timedNotificationAsked", true).apply();
    requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 704);
  }
  private void selectTimedPosture(boolean seated) { prefs.edit().putBoolean("movementSeated", seated).apply(); render(); }
}
