package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
  /**
   * Constant names double as the step ids stored in completedSteps and are resolved with valueOf,
   * so renaming one hides that step in existing records.
   */
  private enum RoutineStep { PREPARE, SETTLE, EXPAND, DEDICATE, NOTICE, CAUSES, RESPOND, VOW, REFLECT, RELEASE, QUIET }

  private final PracticeArchive.Filter archiveFilter = new PracticeArchive.Filter();
  private LinearLayout content, archiveFooter;
  private JSONObject local;
  private String page = "", language, archiveRecordId, situationOrigin, traceVowId;
  private boolean traceChild, manageTraceLinks;
  private boolean showTraceVows;
  private PracticeDivination divination;
  private PracticeSituationReflection reflection;
  private PracticeVowJourney vow;

  private void records() {
    PracticeArchive archive = new PracticeArchive(this, language);
    archive.hero(content, t("Practice records", "修持记录", "修持記錄"), t("Revisit your practice and remember your intentions.", "回看修持经历，忆念当时的愿心。", "回看修持經歷，憶念當時的願心。"), t("Saved on this device only", "仅保存在本机", "僅儲存在本機"), "today-hero.jpg");
    JSONArray vowRecords = array(local, "vowIntentions");
    if (vowRecords.length() > 0) {
      action(t("Follow a vow", "按愿心回顾", "按願心回顧"), false, () -> { showTraceVows = !showTraceVows; render(); });
      if (showTraceVows) for (int i = 0; i < vowRecords.length(); i++) {
        JSONObject vowRecord = vowRecords.optJSONObject(i);
        if (vowRecord != null) menuRow(traceVowName(vowRecord),
            archive.fullTime(vowRecord.optLong("date")),
            R.drawable.practice_flower_lotus, () -> openVowTrace(vowRecord.optString("id")));
      }
    }
    if (reflection.hasDrafts()) action(t("Practice in the moment drafts", "遇事即修草稿", "遇事即修草稿"), false, () -> { situationOrigin = "records"; reflection.showDrafts(); page = "situation"; render(); });
    JSONArray recordsList = vow.archiveRecords();
    divination.addPracticeRows(recordsList);
    JSONArray legacyRecords = array(local, "records");
    for (int i = 0; i < legacyRecords.length(); i++) recordsList.put(legacyRecords.opt(i));
    archive.list(content, recordsList, "at", record -> {
      String item = record.optString("item");
      // Morning vow and evening dedication records are grouped under one filter key.
      return "evening-dedication".equals(item) || "morning-vow".equals(item) ? "vow-dedication" : record.optString("item");
    }, key -> "divination".equals(key) ? t("Ksitigarbha Divination", "地藏占察", "地藏占察") : pathName(key), archiveFilter, this::render,
      t("No saved practices yet.", "还没有保存的修持记录。", "還沒有儲存的修持記錄。"), (layout, record) -> {
        String item = record.optString("item");
        String duration = archive.duration(record);
        String time = archive.clock(record.optLong("at"));
        // The result is "time · duration", or the duration alone when there is no clock text.
        if (!duration.isEmpty()) time = time.isEmpty() ? duration : time + " · " + duration;
        String vowPhase = record.optString("vowStage");
        String title = record.has("divisionTitle") ? record.optString("divisionTitle") : vowPhase.isEmpty() ? pathName(item)
            : pathName(item) + " · " + vowPhase;
        // Without a topic, the note is shown, and archiveTopic is used only when note is absent.
        // With a topic, archiveTopic is used.
        String summary = record.optString("topic").isEmpty() ? record.optString("note", archiveTopic(record)) : archiveTopic(record);
        archive.row(layout, title, time, !vowPhase.isEmpty() ? (record.optString("topic").isEmpty() ? record.optString("vowText") : record.optString("topic")) : summary, "",
          archiveSymbol(item), () -> {
            if ("divination".equals(item)) {
              if (divination.selectPracticeRecord(record.optString("id"))) open("divination");
            } else {
              String id = record.optString("id");
              // Ids like "vow/abc" open the trace for vow "abc" only while that vow still exists.
              // Otherwise the full id goes to the detail page.
              if (id.startsWith("vow/") && find(vowRecords, id.substring(4)) != null) openVowTrace(id.substring(4));
              else { traceChild = false; archiveRecordId = id; open("record-detail"); }
            }
          });
      });
  }
  private static String traceVowName(JSONObject record) {
    // A whitespace-only title falls back to the vow text.
    return record.optString("title").trim().isEmpty() ? record.optString("text") : record.optString("title");
  }
  /**
   * Opening a trace always leaves link management and resets traceChild.
   */
  private void openVowTrace(String traceVowId) { this.traceVowId = traceVowId; manageTraceLinks = false; traceChild = false; open("vow-trace"); }
  private List<VowTraceRow> traceCandidates(long createdAt) {
    List<VowTraceRow> rows = new ArrayList<>();
    JSONArray legacyRecords = array(local, "records");
    for (int i = 0; i < legacyRecords.length(); i++) {
      JSONObject record = legacyRecords.optJSONObject(i);
      // Only practice-in-the-moment records saved at or after the vow's creation can be linked.
      // Their keys carry a "situation/" prefix so they cannot collide with divination or vow keys.
      if (record != null && "practice-in-the-moment".equals(record.optString("item")) && record.optLong("at") >= createdAt) {
        String id = record.optString("id");
        String summary = archiveTopic(record);
        rows.add(new VowTraceRow("situation/" + id, id, pathName(record.optString("item")),
            summary.isEmpty() ? record.optString("note") : summary, record.optLong("at")));
      }
    }
    JSONArray diviRecords = new JSONArray();
    divination.addPracticeRows(diviRecords);
    for (int i = 0; i < diviRecords.length(); i++) {
      JSONObject record = diviRecords.optJSONObject(i);
      if (record != null && record.optLong("at") >= createdAt) {
        String id = record.optString("id");
        rows.add(new VowTraceRow("divination/" + id, id, record.optString("divisionTitle"),
            record.optString("traceSummary"), record.optLong("at")));
      }
    }
    // Newest first, which is the order used in the link-management list.
    rows.sort(Comparator.comparingLong(VowTraceRow::date).reversed());
    return rows;
  }
  /**
   * Stored duplicates collapse into one key while first-seen order is kept, and that order is
   * written back by setTraceLink.
   */
  private static LinkedHashSet<String> traceKeys(JSONObject vow) {
    LinkedHashSet<String> keys = new LinkedHashSet<>();
    JSONArray linked = array(vow, "linkedRecords");
    for (int i = 0; i < linked.length(); i++) keys.add(linked.optString(i));
    return keys;
  }
  /**
   * If the vow no longer exists, nothing is saved and nothing re-renders. Otherwise the page
   * re-renders whether or not the save succeeded.
   */
  private void setTraceLink(String key, boolean include) {
    JSONObject copied = copy(local);
    JSONObject vowRecord = find(array(copied, "vowIntentions"), traceVowId);
    if (vowRecord == null) return;
    LinkedHashSet<String> keys = traceKeys(vowRecord);
    if (include) keys.add(key); else keys.remove(key);
    put(vowRecord, "linkedRecords", new JSONArray(keys));
    save(copied);
    render();
  }
  private void vowTrace() {
    JSONObject vowRecord = find(array(local, "vowIntentions"), traceVowId);
    // If the vow was deleted, the records list is drawn in its place.
    if (vowRecord == null) { records(); return; }
    PracticeArchive archive = new PracticeArchive(this, language);
    String vowName = traceVowName(vowRecord);
    archive.hero(content, vowName, archive.fullTime(vowRecord.optLong("date")), "", "vow-home-lotus.jpg");
    // Shown only when a distinct title replaced the text as the name.
    if (!vowRecord.optString("text").equals(vowName)) archiveField(archive, t("Original vow", "原愿", "原願"), vowRecord.optString("text"));
    List<VowTraceRow> candidates = traceCandidates(vowRecord.optLong("date"));
    LinkedHashSet<String> linkedRecords = traceKeys(vowRecord);
    List<VowTraceRow> visible = new ArrayList<>();
    // The vow's own actions and dedications always appear, whatever is linked. Key and id are both
    // "vow/" plus the entry id.
    for (String arrayName : new String[] { "actions", "dedications" }) {
      boolean actions = "actions".equals(arrayName);
      JSONArray records = array(vowRecord, arrayName);
      for (int i = 0; i < records.length(); i++) {
        JSONObject record = records.optJSONObject(i);
        if (record != null) {
          String key = "vow/" + record.optString("id");
          String text = record.optString(actions ? "action" : "text");
          String kind = actions ? t("Practice", "践行", "踐行") : t("Dedication", "回向", "回向");
          visible.add(new VowTraceRow(key, key, kind, text.isEmpty() ? record.optString("reflection") : text, record.optLong("date")));
        }
      }
    }
    // Only linked candidates are shown, and candidates start at the vow's date. A linked key whose
    // record is gone or predates the vow is kept but silently not displayed.
    for (VowTraceRow candidate : candidates) if (linkedRecords.contains(candidate.key())) visible.add(candidate);
    // Ascending date order, oldest follow-up first. This is the reverse of the candidate list
    // order.
    visible.sort(Comparator.comparingLong(VowTraceRow::date));
    heading(t("Follow-up records", "后续行动", "後續行動"));
    if (visible.isEmpty()) detail(t("No follow-up recorded yet.", "尚未记录后续行动。", "尚未記錄後續行動。"));
    for (VowTraceRow visibleRecord : visible) {
      archive.row(content, visibleRecord.title(), archive.fullTime(visibleRecord.date()), visibleRecord.summary(), "", R.drawable.practice_record, () -> {
        if (visibleRecord.key().startsWith("divination/")) {
          // If the divination record cannot be selected, the tap does nothing.
          if (divination.selectPracticeRecord(visibleRecord.id())) { traceChild = true; open("divination"); }
        } else { traceChild = true; archiveRecordId = visibleRecord.id(); open("record-detail"); }
      });
    }
    action(manageTraceLinks ? t("Done", "完成", "完成") : t("Link practice records", "关联修持记录", "關聯修持記錄"), false, () -> { manageTraceLinks = !manageTraceLinks; render(); });
    if (manageTraceLinks) {
      if (candidates.isEmpty()) detail(t("No saved records since this vow.", "发愿后还没有保存这两类修持记录。", "發願後還沒有儲存這兩類修持記錄。"));
      for (VowTraceRow candidate : candidates) {
        // selected is captured when the row is drawn, so each tap sets the opposite state and then
        // re-renders.
        boolean selected = linkedRecords.contains(candidate.key());
        archive.row(content, candidate.title(), archive.fullTime(candidate.date()), candidate.summary(),
            t(selected ? "Unlink" : "Link", selected ? "解除关联" : "关联", selected ? "解除關聯" : "關聯"),
            R.drawable.practice_record, () -> setTraceLink(candidate.key(), !selected));
      }
    }
  }
  private void archiveRecord() {
    JSONObject record = null;
    JSONArray records = array(local, "records");
    for (int i = 0; i < records.length(); i++) {
      JSONObject candidate = records.optJSONObject(i);
      if (candidate != null && candidate.optString("id").equals(archiveRecordId)) { record = candidate; break; }
    }
    if (record == null) {
      // An id missing from local records may be a vow archive row. If it is neither, the records
      // list is shown instead.
      JSONObject vowRecord = find(vow.archiveRecords(), archiveRecordId);
      if (vowRecord == null) { records(); return; }
      vowArchiveRecord(vowRecord); return;
    }
    final JSONObject current = record;
    PracticeArchive archive = new PracticeArchive(this, language);
    String duration = archive.duration(current), finished = archive.fullTime(current.optLong("at")), started = archive.clock(current.optLong("startedAt"));
    // The result reads "start → finish · duration". The start part is dropped when startedAt gives
    // no clock text.
    String subtitle = (started.isEmpty() ? "" : started + " → ") + finished;
    if (!duration.isEmpty()) subtitle += " · " + duration;
    // The status is added only when endedEarly is stored. False means "Practice completed" for
    // records with situationParts and "Time completed" otherwise.
    if (current.has("endedEarly")) subtitle += " · " + (current.optBoolean("endedEarly")
      ? t("Ended early", "提前结束", "提前結束") : current.has("situationParts") ? t("Practice completed", "修持完成", "修持完成") : t("Time completed", "计时完成", "計時完成"));
    archive.hero(content, pathName(current.optString("item")), subtitle, "", "today-hero.jpg");
    String topicLabel = t("Practice topic", "修持主题", "修持主題"), reflectionLabel = t("My reflection", "我的体会", "我的體會"), intentionLabel = t("My intention or action", "我的愿行", "我的願行");
    archiveField(archive, topicLabel, archiveTopic(current));
    LinearLayout processLayout = archive.card(content, t("Practice steps", "修持过程", "修持過程"));
    PracticeSituationReflection.appendRecord(this, archive, processLayout, current);
    JSONArray completedSteps = current.optJSONArray("completedSteps");
    JSONObject passage = current.optJSONObject("passage");
    if (completedSteps != null) for (int i = 0; i < completedSteps.length(); i++) {
      String stepId = completedSteps.optString(i);
      // CONTEMPLATION is not a RoutineStep, so it is handled separately. Unknown ids make valueOf
      // throw and are skipped rather than failing the page.
      if ("CONTEMPLATION".equals(stepId)) archive.paragraph(processLayout, "✓  " + t("Contemplation", "观想", "觀想"));
      else try { archive.paragraph(processLayout, "✓  " + routineTitle(RoutineStep.valueOf(stepId))); } catch (IllegalArgumentException ignored) { }
    }
    if (passage != null) {
      if (passage.optBoolean("read")) archive.paragraph(processLayout, "✓  " + t("Reading", "读经", "讀經"));
      if (passage.optBoolean("listened")) archive.paragraph(processLayout, "✓  " + t("Listening", "听经", "聽經"));
    }
    // A count of 1 means nothing was appended after the card's own first child by the steps above.
    if (processLayout.getChildCount() == 1) archive.paragraph(processLayout, t("Steps were not recorded.", "这条记录未保存分步过程。", "這條記錄未儲存分步過程。"));
    JSONObject situation = current.optJSONObject("situationReflection");
    if (situation != null) {
      archiveField(archive, t("Myself", "自身", "自身"), situation.optString("self"));
      archiveField(archive, t("Others", "他人", "他人"), situation.optString("others"));
      archiveField(archive, t("Environment", "环境", "環境"), situation.optString("environment"));
      archiveField(archive, t("Unknown", "未知", "未知"), situation.optString("unknown"));
      archiveField(archive, t("Contemplating emptiness", "性空观", "性空觀"), situation.optString("emptiness"));
    }
    archiveField(archive, reflectionLabel, current.optString("note"));
    archiveField(archive, intentionLabel, current.optString("intention"));
    // "Open source text" needs a resolvable anchor, while "Dedicate" only needs a passage.
    if (passage != null && resolveScriptureAnchor(passage) != null) archive.action(content, t("Open source text", "查看原文", "查看原文"), false,
        () -> openScriptureAnchor(passage));
    if (passage != null) archive.action(content, t("Dedicate", "回向", "回向"), false,
        () -> openStandaloneDedication("record-detail"));
    archive.action(content, t("Delete record", "删除记录", "刪除記錄"), false, () -> new AlertDialog.Builder(this)
      .setMessage(t("Delete this local record?", "删除这条本机记录？", "刪除這條本機記錄？"))
      .setNegativeButton(t("Cancel", "取消", "取消"), null)
        .setPositiveButton(t("Delete", "删除", "刪除"), (d, w) -> {
          // On success the page returns to the list. On failure the detail page is redrawn.
          if (updateArchiveRecord(current.optString("id"), null)) open("records"); else render();
        }).show());
    archive.action(archiveFooter, t("Edit record", "编辑记录", "編輯記錄"), true,
      () -> archive.edit(current, Arrays.asList(new PracticeArchive.Field("topic", topicLabel, 200),
          new PracticeArchive.Field("note", reflectionLabel, 1_000),
          new PracticeArchive.Field("intention", intentionLabel, 1_000)), fields -> {
        // Edits go into a copy so current keeps its values if the save fails. The returned flag
        // goes back to archive.edit.
        JSONObject copied = copy(current);
        fields.forEach((name, value) -> put(copied, name, value));
        boolean success = updateArchiveRecord(current.optString("id"), copied);
        if (success) render(); else Toast.makeText(this,
            t("Could not save your practice.", "暂时无法保存修持。", "暫時無法儲存修持。"), Toast.LENGTH_SHORT).show();
            return success;
      }));
  }
  private void vowArchiveRecord(JSONObject record) {
    PracticeArchive archive = new PracticeArchive(this, language);
    String status = record.optString("vowStage");
    archive.hero(content, pathName("vow-dedication") + " · " + status, archive.fullTime(record.optLong("at")), "", "vow-home-lotus.jpg");
    // Blank fields are skipped here, unlike archiveField, which shows a "No entry" placeholder.
    if (!record.optString("topic").trim().isEmpty()) archiveField(archive, t("Vow name", "愿心", "願心"), record.optString("topic"));
    if (!record.optString("vowText").trim().isEmpty()) archiveField(archive, status, record.optString("vowText"));
    if (!record.optString("note").trim().isEmpty()) archiveField(archive, t("My reflection", "我的体会", "我的體會"), record.optString("note"));
    if (!record.optString("source").trim().isEmpty()) archiveField(archive, t("Dedication source", "回向文来源", "回向文來源"), record.optString("source"));
  }
  private void archiveField(PracticeArchive archive, String label, String value) {
    // Only a truly empty value gets the placeholder. Whitespace is shown as entered.
    archive.paragraph(archive.card(content, label), value.isEmpty() ? t("No entry", "未填写", "未填寫") : value);
  }
  // Replaces the local record with the given id, or removes it when replacement is null.
  private boolean updateArchiveRecord(String recordId, JSONObject replacement) {
    // The change is built on a copy. local itself is not touched here, and the result is the save
    // outcome.
    JSONObject copied = copy(local);
    JSONArray records = array(copied, "records"), updated = new JSONArray();
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.optJSONObject(i);
      // Null or non-object entries are carried over unchanged. Every entry with a matching id is
      // replaced, or dropped, so duplicate ids all receive the same replacement. With no match the
      // list is saved unchanged.
      if (record == null || !recordId.equals(record.optString("id"))) updated.put(records.opt(i));
      else if (replacement != null) updated.put(replacement);
    }
    put(copied, "records", updated);
    return save(copied);
  }
  // Prefers the entry in the current language, otherwise the default Chinese locale for its kind.
  private JSONObject entry(String id, JSONArray records) {
    JSONObject fallback = null;
    for (int i = 0; i < records.length(); i++) {
      JSONObject object = records.optJSONObject(i);
      if (object == null || !id.equals(object.optString("id"))) continue;
      if (language.equals(object.optString("locale"))) return object;
      // The first record with a matching id becomes the fallback. A later one replaces it only if
      // its locale is the default for its kind: zh-TW for SCRIPTURE, zh-CN for anything else. An
      // exact language match returns at once. If no id matches, the result is null.
      if (fallback == null || ("SCRIPTURE".equals(object.optString("kind")) ? "zh-TW" : "zh-CN")
          .equals(object.optString("locale"))) fallback = object;
    }
    return fallback;
  }
}
