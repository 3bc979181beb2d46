/*
 * Stand-in for the external text model behind the divination reflection report (zh-CN), used by
 * ProductApi's divination/report-readings and divination/reports: not a model. The reading is made
 * plainly from the entry, the guidance from the question and the entry. Not app code.
 */
package com.garrinor.stubs;

import static com.garrinor.stubs.Call.object;

import org.json.JSONObject;

final class DivinationReportModel {
    static final String NAME = "stand-in-report-1";

    private DivinationReportModel() {}

    /** The plain reading of an entry: its line of the sutra and its reading note. */
    static String reading(JSONObject entry) {
        String line = entry.optJSONObject("scripture").optString("text");
        String note = entry.optJSONObject("interpretation").optString("text");
        return entry.optInt("id") == 0 ? "三次所掷皆为空白，没有对应的条目。" + note
                : "第 " + entry.optInt("id") + " 号条目说：「" + line + "」" + note;
    }

    static JSONObject guidance(String question, JSONObject entry) {
        String line = entry.optJSONObject("scripture").optString("text");
        String note = entry.optJSONObject("interpretation").optString("text");
        return object("focus", "所问：「" + question + "」\n"
                        + (entry.optInt("id") == 0 ? "三次皆空，没有可读的条目。" : "条目：「" + line + "」"),
                "reflection", "在「" + question + "」这件事里，哪些取决于你自己的身、口、意？" + note,
                "action", "今天为「" + question + "」做一件小而具体的事，做完后把这份心回向给与此事相关的人。");
    }
}
