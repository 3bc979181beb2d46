/*
 * Loads a chapter's practice recording as JSON from the product API, checks it against the
 * requested version, book, chapter, locale and paragraph list, and builds parts, each with a
 * resolved URL, a duration and per-paragraph cues. load tries the segmented recording first when
 * asked, falls back to the single-file one, and returns null when the input is rejected or an
 * exception escapes decoding. decode, number and require report every rejection as a
 * JSONException. Once built, fromParagraph maps a paragraph index to a playback location,
 * Part.cueAt maps a position to a cue, and Cue.characterAt maps a position to a character offset.
 */
package com.garrinor.localfixture;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

record PracticeChapterAudio(String textLocale, String audioLocale, boolean segmented, List<Part> parts) {
  private static final String SLUG = "(?=.{1,64}$)[a-z0-9]+(?:-[a-z0-9]+)*";
  private static final String VERSION = "[0-9]{8}-r[1-9][0-9]{0,5}";
  private static final int PART_LIMIT = 48 * 1024 * 1024;

  static PracticeChapterAudio load(
      PracticeProductApi api,
      String version,
      String book,
      String chapter,
      String locale,
      List<String> paragraphIds,
      List<String> paragraphTexts,
      boolean preferSegmented) {
    // Returns null before any request when the identifiers don't fit their patterns, the locale
    // isn't one of the three supported, or the id and text lists are empty or differ in length.
    if (!version.matches(VERSION) || !book.matches(SLUG) || !chapter.matches(SLUG)
        || !(locale.equals("zh-CN") || locale.equals("zh-TW") || locale.equals("en"))
        || paragraphIds.isEmpty() || paragraphIds.size() != paragraphTexts.size()) return null;
    URI base = URI.create(api.scriptureBase());
    if (!base.isAbsolute()) return null;
    // Segmented audio is optional; fall back to the single-file recording when it is unavailable or invalid.
    if (preferSegmented) try {
      return decode(api.chapterAudio(version, book, chapter, locale, true), base, version, book, chapter,
          locale, paragraphIds, paragraphTexts, true);
    } catch (Exception ignore) {}
    try {
      return decode(
          api.chapterAudio(version, book, chapter, locale, false), base, version, book, chapter, locale,
          paragraphIds, paragraphTexts, false);
    } catch (Exception ignore) {
      return null;
    }
  }

  static PracticeChapterAudio decode(
      JSONObject object,
      URI base,
      String version,
      String book,
      String chapter,
      String textLocale,
      List<String> paragraphIds,
      List<String> paragraphTexts,
      boolean segmented)
      throws JSONException {
    String audioLocale = object.getString("audioLocale");
    String audioVersion = object.getString("audioVersion");
    // Audio must be in the text's own locale, with one exception: zh-TW text may be read with
    // zh-CN audio.
    require(version.equals(object.getString("contentVersion"))
        && book.equals(object.getString("scriptureId"))
        && chapter.equals(object.getString("chapterId"))
        && textLocale.equals(object.getString("textLocale"))
        && (textLocale.equals(audioLocale) || "zh-TW".equals(textLocale) && "zh-CN".equals(audioLocale))
        && "audio/mpeg".equals(object.getString("contentType"))
        && audioVersion.matches("[0-9]{8}-a[1-9][0-9]{0,5}")
        && object.getString("voiceId").matches(SLUG));
    JSONArray declared =
        segmented ? object.getJSONArray("parts") : new JSONArray().put(object);
    require(declared.length() > 0 && declared.length() <= 999);

    String prefix = version + "/" + audioVersion + "/" + book + "/" + chapter + "/";
    ArrayList<Part> loaded = new ArrayList<>();
    // Kept across parts, so paragraph order must keep ascending from one part into the next, not
    // just within a part.
    int previousParagraph = -1;
    long totalDuration = 0, totalBytes = 0;
    for (int p = 0; p < declared.length(); p++) {
      JSONObject item = declared.getJSONObject(p);
      // The zero-based loop index becomes a one-based, three-digit id, so p = 0 gives "part-001";
      // the 999 limit above keeps it at three digits.
      String partId = String.format(Locale.ROOT, "part-%03d", p + 1);
      String relative = segmented
          ? "/media/practice-audio-segments/" + prefix + partId + "/" + audioLocale + ".mp3"
          : "/media/practice-audio/" + prefix + audioLocale + ".mp3";
      // Each segmented part is capped at 48 MiB; a single file may go up to Integer.MAX_VALUE
      // bytes.
      long bytes = number(item, "bytes", 1, segmented ? PART_LIMIT : Integer.MAX_VALUE);
      int duration = (int) number(item, "durationMs", 1, Integer.MAX_VALUE);
      require(relative.equals(item.getString("url"))
          && item.getString("sha256").matches("[a-f0-9]{64}"));
      JSONArray cueArray = item.getJSONArray("cues");
      require(cueArray.length() > 0 && cueArray.length() <= paragraphIds.size());
      if (segmented) {
        require(partId.equals(item.getString("partId"))
            && number(item, "paragraphCount", 1, paragraphIds.size()) == cueArray.length()
            && item.getString("firstParagraph").equals(cueArray.getJSONObject(0).getString("paragraphId"))
            && item.getString("lastParagraph")
                .equals(cueArray.getJSONObject(cueArray.length() - 1).getString("paragraphId")));
      }
      ArrayList<Cue> cues = new ArrayList<>();
      int previousEnd = 0;
      for (int q = 0; q < cueArray.length(); q++) {
        JSONObject value = cueArray.getJSONObject(q);
        // An unknown id gives -1, which can never exceed previousParagraph (at least -1), so the
        // require below rejects it before paragraphTexts.get is reached.
        int paragraph = paragraphIds.indexOf(value.getString("paragraphId"));
        // previousEnd restarts at 0 in each part, so cues within a part may not overlap but each
        // part's timeline starts fresh.
        int startMs = (int) number(value, "startMs", previousEnd, duration);
        // endMs must be at least startMs + 1 and at most duration, so a cue starting exactly at
        // duration has no valid end and is rejected.
        int endMs = (int) number(value, "endMs", startMs + 1L, duration);
        // Paragraphs must ascend; segmented recordings must cover every paragraph without gaps.
        require(paragraph > previousParagraph && (!segmented || paragraph == previousParagraph + 1));
        previousParagraph = paragraph;
        previousEnd = endMs;
        cues.add(new Cue(paragraph, startMs, endMs,
            textAnchors(value, paragraphTexts.get(paragraph), endMs - startMs)));
      }
      loaded.add(new Part(base.resolve(relative), duration, Collections.unmodifiableList(cues)));
      totalDuration += duration;
      totalBytes += bytes;
    }
    if (segmented) {
      // Only segmented recordings must reach the last paragraph and have totals that equal the
      // sums of their parts.
      require(previousParagraph + 1 == paragraphIds.size()
          && number(object, "totalDurationMs", 1, Long.MAX_VALUE) == totalDuration
          && number(object, "totalBytes", 1, Long.MAX_VALUE) == totalBytes);
    }
    return new PracticeChapterAudio(
        textLocale, audioLocale, segmented, Collections.unmodifiableList(loaded));
  }

  /**
   * Returns the location of the last cue whose paragraph is at or below index; this relies on
   * paragraphs ascending across parts, which decode enforces. An index below the first cue's
   * paragraph yields the first cue. For example, with paragraphs 0 and 1 in part 0 and 2 and 3 in
   * part 1, index 2 gives part 1 at the start of paragraph 2.
   */
  Location fromParagraph(int index) {
    Cue first = parts.get(0).cues.get(0);
    Location result = new Location(0, first.startMs, first.paragraph);
    for (int part = 0; part < parts.size(); part++) {
      for (Cue cue : parts.get(part).cues) {
        if (cue.paragraph > index) return result;
        result = new Location(part, cue.startMs, cue.paragraph);
      }
    }
    return result;
  }

  /**
   * Anchors are optional: a missing array, more anchors than characters, or any invalid anchor
   * yields no anchors instead of rejecting the whole recording.
   */
  private static List<TextAnchor> textAnchors(JSONObject value, String paragraph, int durationMs) {
    JSONArray raw = value.optJSONArray("textAnchors");
    if (raw == null || raw.length() > paragraph.length()) return Collections.emptyList();
    ArrayList<TextAnchor> result = new ArrayList<>();
    int offset = 0, time = 0;
    try {
      for (int i = 0; i < raw.length(); i++) {
        JSONObject anchor = raw.getJSONObject(i);
        // Offsets must strictly increase and stay within 1 to length - 1; times likewise within 1
        // to durationMs - 1.
        offset = (int) number(anchor, "offsetUtf16", offset + 1L, paragraph.length() - 1);
        time = (int) number(anchor, "atMs", time + 1L, durationMs - 1);
        // An anchor pointing at the second half of a surrogate pair discards every anchor in the
        // cue.
        if (Character.isLowSurrogate(paragraph.charAt(offset))) return Collections.emptyList();
        result.add(new TextAnchor(offset, time));
      }
    } catch (JSONException invalid) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(result);
  }

  private static long number(JSONObject object, String key, long minimum, long maximum)
      throws JSONException {
    // Only Integer or Long values pass, so fractional numbers and numeric strings are rejected;
    // both bounds are inclusive.
    Object raw = object.get(key);
    require(raw instanceof Integer || raw instanceof Long);
    long value = ((Number) raw).longValue();
    require(value >= minimum && value <= maximum);
    return value;
  }

  private static void require(boolean condition) throws JSONException {
    if (!condition) throw new JSONException("Invalid chapter recording");
  }

  record Part(URI url, int durationMs, List<Cue> cues) {
    /**
     * Binary search for the last cue starting at or before positionMs, returned only if positionMs
     * falls before its end. For example, with cues [0, 1000) and [1500, 3000), position 1200 finds
     * the first cue but returns null because it falls in the gap.
     */
    Cue cueAt(int positionMs) {
      int lo = 0, hi = cues.size();
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (cues.get(mid).startMs <= positionMs) {
          lo = mid + 1;
        } else {
          hi = mid;
        }
      }
      if (lo == 0) return null;
      Cue candidate = cues.get(lo - 1);
      return positionMs < candidate.endMs() ? candidate : null;
    }
  }

  record Cue(int paragraph, int startMs, int endMs, List<TextAnchor> textAnchors) {
    /**
     * Interpolates linearly between the anchors around the clamped position, with implicit anchors
     * at (0, 0) and (text length, cue length). For example, anchors (0, 0) and (40, 2000) at 1000
     * ms give fraction 0.5 and advance 20, so offset 20; an advance of 22 also yields 20.
     */
    int characterAt(int positionMs, String paragraphText) {
      // Returning early keeps charAt below from being called on an empty string.
      if (paragraphText.isEmpty()) return 0;
      int clampedMs = Math.min(endMs - startMs, Math.max(0, positionMs - startMs));
      int lo = 0, hi = textAnchors.size();
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (textAnchors.get(mid).atMs <= clampedMs) {
          lo = mid + 1;
        } else {
          hi = mid;
        }
      }
      TextAnchor left;
      if (lo > 0) {
        left = textAnchors.get(lo - 1);
      } else {
        left = new TextAnchor(0, 0);
      }
      TextAnchor right;
      if (lo < textAnchors.size()) {
        right = textAnchors.get(lo);
      } else {
        right = new TextAnchor(paragraphText.length(), endMs - startMs);
      }
      double fraction =
          (double) (clampedMs - left.atMs) / (double) (right.atMs - left.atMs);
      int advance = (int) ((right.offsetUtf16 - left.offsetUtf16) * fraction);
      // Advance past the left anchor in steps of four UTF-16 units.
      int safeOffset = Math.min(paragraphText.length() - 1, left.offsetUtf16 + advance / 4 * 4);
      // Steps back one unit so the offset never lands on the second half of a surrogate pair.
      if (Character.isLowSurrogate(paragraphText.charAt(safeOffset))) safeOffset--;
      return safeOffset;
    }
  }

  record TextAnchor(int offsetUtf16, int atMs) {}

  record Location(int part, int position, int paragraph) {}
}
