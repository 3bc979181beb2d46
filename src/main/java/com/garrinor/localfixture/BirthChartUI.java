/*
 * Holds fixed translation tables for the birth-chart screen's labels and status words in three
 * locales, and looks them up by exact key and locale tag. A static initializer builds one map per
 * locale when the class loads, wraps each as unmodifiable, and stores it under "en", "zh-CN" or
 * "zh-TW". The method text is the only reader. Most keys are the English source strings; the
 * exceptions are the uppercase constant-style names and lowercase state words near the end of each
 * table. A lookup that misses a locale or a key fails loudly instead of falling back.
 */
package com.garrinor.localfixture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class BirthChartUI {
  /**
   * Keyed by locale tag, then by label key; it is written only during static initialization, so
   * later calls only read it.
   */
  private static final Map<String, Map<String, String>> labels = new HashMap<>();

  static {
    // Most English entries map a key to itself, so the key is also the displayed text; changing a
    // key's wording means changing the matching key in all three tables.
    final Map<String, String> en = new HashMap<>();
    en.put("Birth information & chart", "Birth information & chart");
    en.put(
        "Source candidate \u00b7 not approved for public use",
        "Source candidate \u00b7 not approved for public use");
    en.put("This module is not connected.", "This module is not connected.");
    en.put("Permissions", "Permissions");
    en.put("Search birthplace", "Search birthplace");
    en.put("Search", "Search");
    en.put("More", "More");
    en.put("Select a birthplace from search results.", "Select a birthplace from search results.");
    en.put("Date YYYY-MM-DD", "Date YYYY-MM-DD");
    en.put("Time precision", "Time precision");
    en.put("Civil time HH:mm:ss", "Civil time HH:mm:ss");
    en.put("Range start YYYY-MM-DDTHH:mm:ss", "Range start YYYY-MM-DDTHH:mm:ss");
    en.put("Range end YYYY-MM-DDTHH:mm:ss", "Range end YYYY-MM-DDTHH:mm:ss");
    en.put("Saved birth information", "Saved birth information");
    en.put("Birth version", "Birth version");
    en.put("Save birth information", "Save birth information");
    en.put("Calculate", "Calculate");
    en.put("Refresh current information", "Refresh current information");
    en.put("Server resources received in this session", "Server resources received in this session");
    en.put("Chart snapshot", "Chart snapshot");
    en.put("Chart", "Chart");
    en.put("Common facts", "Common facts");
    en.put("Year", "Year");
    en.put("Month", "Month");
    en.put("Day", "Day");
    en.put("Hour", "Hour");
    en.put("Candidate", "Candidate");
    en.put("Missing inputs", "Missing inputs");
    en.put("Limitations", "Limitations");
    en.put("Unavailable civil intervals", "Unavailable civil intervals");
    en.put("Developer provenance", "Developer provenance");
    en.put("Check original request", "Check original request");
    en.put("The request could not be verified.", "The request could not be verified.");
    en.put(
        "Confirm the original request before making another change.",
        "Confirm the original request before making another change.");
    en.put("Service status labels await the Java contract.", "Service status labels await the Java contract.");
    // Uppercase keys such as GRANTED or EXACT map to action or description wording rather than to
    // themselves, so callers pass the constant name, not display text.
    en.put("GRANTED", "Allow");
    en.put("WITHDRAWN", "Withdraw");
    en.put("EXACT", "Exact time");
    en.put("APPROXIMATE", "Time range");
    en.put("UNKNOWN", "Time unknown");
    en.put("WITHHELD", "Time withheld");
    // Lowercase keys are separate from uppercase ones because HashMap keys are case-sensitive, so
    // "unknown" and "UNKNOWN" stay two distinct entries with different text.
    en.put("unavailable", "Not connected");
    en.put("loading", "Loading\u2026");
    en.put("ready", "Ready");
    en.put("unknown", "Awaiting original-request reconciliation");
    en.put("failed", "Request unavailable");
    // The unmodifiable wrapper makes any put on a stored table throw, so the tables stay exactly
    // as built here.
    labels.put("en", Collections.unmodifiableMap(en));

    // Must hold the same keys as the English table; a key added only to "en" makes text throw for
    // "zh-CN".
    final Map<String, String> zhCN = new HashMap<>();
    zhCN.put("Birth information & chart", "出生信息与命盘");
    zhCN.put(
        "Source candidate \u00b7 not approved for public use",
        "源码候选 \u00b7 尚未批准公开使用");
    zhCN.put("This module is not connected.", "此模块尚未连接。");
    zhCN.put("Permissions", "用途授权");
    zhCN.put("Search birthplace", "搜索出生地");
    zhCN.put("Search", "搜索");
    zhCN.put("More", "更多");
    zhCN.put("Select a birthplace from search results.", "请从搜索结果中选择出生地。");
    zhCN.put("Date YYYY-MM-DD", "日期 YYYY-MM-DD");
    zhCN.put("Time precision", "时间精度");
    zhCN.put("Civil time HH:mm:ss", "当地时间 HH:mm:ss");
    zhCN.put("Range start YYYY-MM-DDTHH:mm:ss", "区间开始 YYYY-MM-DDTHH:mm:ss");
    zhCN.put("Range end YYYY-MM-DDTHH:mm:ss", "区间结束 YYYY-MM-DDTHH:mm:ss");
    zhCN.put("Saved birth information", "已保存的出生信息");
    zhCN.put("Birth version", "出生档案版本");
    zhCN.put("Save birth information", "保存出生信息");
    zhCN.put("Calculate", "计算");
    zhCN.put("Refresh current information", "刷新当前信息");
    zhCN.put("Server resources received in this session", "本会话收到的服务器资源");
    zhCN.put("Chart snapshot", "命盘快照");
    zhCN.put("Chart", "命盘");
    zhCN.put("Common facts", "共同信息");
    zhCN.put("Year", "年");
    zhCN.put("Month", "月");
    zhCN.put("Day", "日");
    zhCN.put("Hour", "时");
    zhCN.put("Candidate", "候选");
    zhCN.put("Missing inputs", "缺少的输入");
    zhCN.put("Limitations", "限制说明");
    zhCN.put("Unavailable civil intervals", "不存在的当地时间区间");
    zhCN.put("Developer provenance", "开发溯源详情");
    zhCN.put("Check original request", "核对原请求");
    zhCN.put("The request could not be verified.", "无法核实此次请求。");
    zhCN.put(
        "Confirm the original request before making another change.",
        "请先核对原请求，再进行下一次修改。");
    zhCN.put("Service status labels await the Java contract.", "可读业务状态文案待 Java 契约提供。");
    zhCN.put("GRANTED", "允许");
    zhCN.put("WITHDRAWN", "撤回");
    zhCN.put("EXACT", "准确时间");
    zhCN.put("APPROXIMATE", "时间范围");
    zhCN.put("UNKNOWN", "时间未知");
    zhCN.put("WITHHELD", "不提供时间");
    zhCN.put("unavailable", "尚未连接");
    zhCN.put("loading", "加载中…");
    zhCN.put("ready", "就绪");
    zhCN.put("unknown", "等待核对原请求");
    zhCN.put("failed", "暂无法完成请求");
    labels.put("zh-CN", Collections.unmodifiableMap(zhCN));

    // Same key set again, for "zh-TW"; a key missing only here fails only in this locale, so
    // testing a single locale will not catch it.
    final Map<String, String> zhTW = new HashMap<>();
    zhTW.put("Birth information & chart", "出生資料與命盤");
    zhTW.put(
        "Source candidate \u00b7 not approved for public use",
        "原始碼候選版 \u00b7 尚未核准公開使用");
    zhTW.put("This module is not connected.", "此模組尚未連線。");
    zhTW.put("Permissions", "用途授權");
    zhTW.put("Search birthplace", "搜尋出生地");
    zhTW.put("Search", "搜尋");
    zhTW.put("More", "更多");
    zhTW.put("Select a birthplace from search results.", "請從搜尋結果中選擇出生地。");
    zhTW.put("Date YYYY-MM-DD", "日期 YYYY-MM-DD");
    zhTW.put("Time precision", "時間精度");
    zhTW.put("Civil time HH:mm:ss", "當地時間 HH:mm:ss");
    zhTW.put("Range start YYYY-MM-DDTHH:mm:ss", "區間開始 YYYY-MM-DDTHH:mm:ss");
    zhTW.put("Range end YYYY-MM-DDTHH:mm:ss", "區間結束 YYYY-MM-DDTHH:mm:ss");
    zhTW.put("Saved birth information", "已儲存的出生資料");
    zhTW.put("Birth version", "出生檔案版本");
    zhTW.put("Save birth information", "儲存出生資料");
    zhTW.put("Calculate", "計算");
    zhTW.put("Refresh current information", "重新讀取目前資料");
    zhTW.put("Server resources received in this session", "此工作階段收到的伺服器資源");
    zhTW.put("Chart snapshot", "命盤快照");
    zhTW.put("Chart", "命盤");
    zhTW.put("Common facts", "共同資訊");
    zhTW.put("Year", "年");
    zhTW.put("Month", "月");
    zhTW.put("Day", "日");
    zhTW.put("Hour", "時");
    zhTW.put("Candidate", "候選");
    zhTW.put("Missing inputs", "缺少的輸入");
    zhTW.put("Limitations", "限制說明");
    zhTW.put("Unavailable civil intervals", "不存在的當地時間區間");
    zhTW.put("Developer provenance", "開發來源詳情");
    zhTW.put("Check original request", "核對原請求");
    zhTW.put("The request could not be verified.", "無法核實此次請求。");
    zhTW.put(
        "Confirm the original request before making another change.",
        "請先核對原請求，再進行下一次修改。");
    zhTW.put("Service status labels await the Java contract.", "可讀業務狀態文案待 Java 契約提供。");
    zhTW.put("GRANTED", "允許");
    zhTW.put("WITHDRAWN", "撤回");
    zhTW.put("EXACT", "準確時間");
    zhTW.put("APPROXIMATE", "時間範圍");
    zhTW.put("UNKNOWN", "時間未知");
    zhTW.put("WITHHELD", "不提供時間");
    zhTW.put("unavailable", "尚未連線");
    zhTW.put("loading", "載入中…");
    zhTW.put("ready", "已就緒");
    zhTW.put("unknown", "等待核對原請求");
    zhTW.put("failed", "暫時無法完成請求");
    labels.put("zh-TW", Collections.unmodifiableMap(zhTW));
  }

  /**
   * The locale tag must match exactly, so "zh_CN" or "zh-cn" find no table. An unknown locale and
   * an unknown key both throw IllegalArgumentException with the same message, and there is no
   * English fallback.
   */
  static String text(String key, String locale) {
    final Map<String, String> map = labels.get(locale);
    // A null locale or null key simply finds nothing in a HashMap, so both end up in this same
    // exception instead of returning null.
    if (map == null || !map.containsKey(key)) {
      throw new IllegalArgumentException("MISSING_UI_COPY");
    }
    return map.get(key);
  }
}
