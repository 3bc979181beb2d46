/*
 * Validates divination JSON responses against a fixed contract and throws JSONException with one
 * shared message on any mismatch. The content method checks the content document, including the
 * six-wheel rules. The entry method checks one numbered or all-blank result entry, and total
 * re-adds each cast's faces and checks them against earlier casts. All three build on the field
 * readers text and number, and content and entry use scripture to check source anchors.
 */
package com.garrinor.localfixture;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DivinationContract {
  static final String SCRIPTURE = "ksitigarbha-divination-sutra";
  private static final Set<String> LOCALES =
      new HashSet<>(Arrays.asList("zh-CN", "zh-TW", "en"));

  private DivinationContract() {}

  /**
   * Wheel i shows faces 3i+1 to 3i+3 plus blank 0; for i = 2 that is 7, 8, 9, 0. The highest faces
   * over six wheels add to 3+6+9+12+15+18 = 63, so three casts cap at 189, the maxTotal that
   * content demands.
   */
  static int[] faces(int i) {
    return new int[] {3 * i + 1, 3 * i + 2, 3 * i + 3, 0};
  }

  /**
   * A missing key throws from get; a present value must be a non-blank String, and it is returned
   * untrimmed.
   */
  static String text(JSONObject o, String key) throws JSONException {
    final Object v = o.get(key);
    if (!(v instanceof String) || ((String) v).trim().isEmpty()) throw invalid();
    return (String) v;
  }

  /**
   * Only Integer instances pass, so a value org.json parsed as Long, Double or BigDecimal is
   * rejected even when it is whole.
   */
  static int number(JSONArray a, int i) throws JSONException {
    final Object v = a.get(i);
    if (!(v instanceof Integer)) throw invalid();
    return (Integer) v;
  }

  static int number(JSONObject o, String k) throws JSONException {
    final Object v = o.get(k);
    if (!(v instanceof Integer)) throw invalid();
    return (Integer) v;
  }

  private static JSONException invalid() {
    return new JSONException("Invalid divination response");
  }

  static JSONObject content(JSONObject o) throws JSONException {
    // Each version needs eight digits, a dash, the letter, and a positive number with no leading
    // zero, so "-v0" and "-v01" both fail.
    if (!text(o, "contentVersion").matches("[0-9]{8}-v[1-9][0-9]*")
        || !text(o, "scriptureVersion").matches("[0-9]{8}-r[1-9][0-9]*")) {
      throw invalid();
    }
    for (final String k :
        new String[] {"title", "subtitle", "introduction", "questionNotice", "simulationNotice"}) {
      text(o, k);
    }
    for (final String section : new String[] {"ritual", "wheelTypes", "reflection", "questionCategories"}) {
      final JSONArray a = o.getJSONArray(section);
      // An empty section is rejected, but an empty sourceAnchors list inside an item passes.
      if (a.length() == 0) throw invalid();
      for (int i = 0; i < a.length(); i += 1) {
        final JSONObject item = a.getJSONObject(i);
        text(item, "id");
        text(item, "title");
        if (!"questionCategories".equals(section)) {
          text(item, "text");
          final JSONArray anchors = item.getJSONArray("sourceAnchors");
          for (int j = 0; j < anchors.length(); j += 1) {
            final JSONObject anchor = anchors.getJSONObject(j);
            scripture(anchor);
            if (!SCRIPTURE.equals(text(anchor, "scriptureId"))) throw invalid();
          }
        }
      }
    }
    final JSONObject rules = o.getJSONObject("rules");
    if (number(rules, "castCount") != 3
        || number(rules, "wheelType") != 3
        || number(rules, "blankValue") != 0
        || number(rules, "minTotal") != 0
        || number(rules, "maxTotal") != 189
        || number(rules, "minSecondsBetweenCasts") != 30) throw invalid();
    final JSONArray wheels = rules.getJSONArray("wheelFaces");
    if (wheels.length() != 6) throw invalid();
    for (int i = 0; i < wheels.length(); i += 1) {
      final JSONArray wheel = wheels.getJSONArray(i);
      final Set<Integer> actual = new HashSet<>();
      // Four slots that must contain four distinct expected faces leave no room for duplicates or
      // extra values, though any order passes.
      if (wheel.length() != 4) throw invalid();
      for (int j = 0; j < 4; j += 1) actual.add(number(wheel, j));
      for (final int expected : faces(i)) if (!actual.contains(expected)) throw invalid();
    }
    return o;
  }

  static void scripture(JSONObject o) throws JSONException {
    for (final String k :
        new String[] {"scriptureId", "scriptureTitle", "chapterId", "paragraphId"}) {
      text(o, k);
    }
    // String.length counts UTF-16 units, which matches lengthUtf16, so a surrogate pair counts as
    // 2.
    if (!text(o, "contentVersion").matches("[0-9]{8}-r[1-9][0-9]*")
        || !LOCALES.contains(text(o, "textLocale"))
        || number(o, "offsetUtf16") < 0
        || number(o, "lengthUtf16") != text(o, "text").length()) throw invalid();
    final JSONObject source = o.getJSONObject("source");
    text(source, "title");
    text(source, "edition");
  }

  static void entry(JSONObject o, int number, String version) throws JSONException {
    // Entry 0 must be ALL_BLANK, and every other number must be NUMBERED.
    if (number(o, "id") != number
        || !version.equals(text(o, "contentVersion"))
        || !(number == 0 ? "ALL_BLANK" : "NUMBERED").equals(text(o, "kind"))) throw invalid();
    final JSONObject scripture = o.getJSONObject("scripture");
    scripture(scripture);
    if (!SCRIPTURE.equals(text(scripture, "scriptureId"))) throw invalid();
    final JSONObject interpretation = o.getJSONObject("interpretation");
    switch (text(interpretation, "status")) {
      case "CANDIDATE":
      case "REVIEWED":
        text(interpretation, "text");
        break;
      case "PENDING_REVIEW":
        // isNull is true both for an absent key and for JSON null, so a pending entry may omit
        // text entirely.
        if (!interpretation.isNull("text")) throw invalid();
        break;
      default:
        throw invalid();
    }
    if (!o.isNull("commentary")) {
      final JSONObject commentary = o.getJSONObject("commentary");
      text(commentary, "version");
      text(commentary, "reflectionNote");
      for (final String k : new String[] {"plainLanguage", "general", "blankContext"}) {
        if (commentary.isNull(k)) continue;
        final JSONObject layer = commentary.getJSONObject(k);
        text(layer, "label");
        text(layer, "text");
        final JSONArray sources = layer.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i += 1) {
          final JSONObject source = sources.getJSONObject(i);
          text(source, "title");
          text(source, "url");
        }
      }
      // An all-blank entry's commentary needs the blankContext layer, and a numbered one needs
      // general.
      if (number == 0 ? commentary.isNull("blankContext") : commentary.isNull("general")) {
        throw invalid();
      }
    }
  }

  /**
   * casts must hold exactly round casts, with round from 1 to 3. Each cast's faces must equal the
   * same cast in previous, which may be shorter; a cast beyond its end is not compared.
   */
  static int total(JSONArray casts, int round, JSONArray previous) throws JSONException {
    if (casts.length() != round || round < 1 || round > 3) throw invalid();
    int total = 0;
    for (int i = 0; i < round; i += 1) {
      final JSONObject cast = casts.getJSONObject(i);
      final JSONArray actual = cast.getJSONArray("faces");
      if (number(cast, "round") != i + 1 || actual.length() != 6) throw invalid();
      final JSONArray previousFaces = i < previous.length() ? previous.getJSONObject(i).getJSONArray("faces") : null;
      int subtotal = 0;
      for (int j = 0; j < 6; j += 1) {
        final int value = number(actual, j);
        // Face j is either 0 or in 3j+1 to 3j+3; for j = 2 only 0, 7, 8 or 9 pass.
        if (value != 0 && (value < 3 * j + 1 || value > 3 * j + 3)) throw invalid();
        if (previousFaces != null && value != number(previousFaces, j)) throw invalid();
        subtotal += value;
      }
      if (number(cast, "subtotal") != subtotal) throw invalid();
      total += subtotal;
    }
    return total;
  }

  static long deadline(String value) {
    // A malformed string throws DateTimeParseException, not JSONException, so a caller that
    // catches only JSONException will not catch it.
    return Instant.parse(value).toEpochMilli();
  }
}
