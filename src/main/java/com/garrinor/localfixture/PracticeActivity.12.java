package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {

    private PracticeProductApi product;
    private PracticeDivination divination;
    private SharedPreferences prefs;

    private String page = "";
    private String language;
    private boolean accountConfigured;
    private boolean largeText;
    private boolean showMore;
    private boolean storageIssue;
    private boolean localDataUnreadable;
    private LinearLayout content;
    private PracticeReaderView reader;
    /**
     * The field is volatile so that a replaced pack reference is visible to every thread that
     * reads it.
     */
    private volatile JSONObject pack;
    private JSONObject local;
    private String bookId = "ksitigarbha-fundamental-vows";
    private String chapterId;
    private String paragraphId;
    private int readerOffset;
    private String quoteParagraph;
    private int anchorOffset;
    private int anchorLength;
    private String anchorLocale;
    private String bundledPackDigest;
    private String chapterSource = "";

    /**
     * The version and locale are recorded with the offset so that savedReaderOffset can later tell
     * whether the offset still applies.
     */
    private JSONObject readerPosition(JSONObject collection, PracticeReaderPagination.Anchor anchor) {
        JSONObject position = new JSONObject();
        put(position, "book", bookId);
        put(position, "version", pack.optString("version"));
        put(position, "chapter", chapterId);
        put(position, "paragraph", anchor.paragraph());
        put(position, "offset", anchor.offset());
        put(position, "locale", collection.optString("locale"));
        return position;
    }

    private void read(String book, String chapter, String paragraph) {
        read(book, chapter, paragraph, 0, null);
    }

    private void read(String book, String chapter, String paragraph, int offset, String locale) {
        read(book, chapter, paragraph, offset, 0, locale);
    }

    private void read(String book, String chapter, String paragraph, int offset, int length,
            String locale) {
        // The outgoing reader's position is saved before the fields change. chapterSource keeps
        // the page that first opened a chapter, so moving between chapters does not overwrite it.
        if (reader != null) reader.savePosition();
        if (!"chapter".equals(page)) chapterSource = page;
        bookId = book;
        chapterId = chapter;
        paragraphId = paragraph;
        readerOffset = offset;
        // A quote highlight exists only when a length is given. Without one, the reader still
        // scrolls to the offset but no passage is marked.
        quoteParagraph = length > 0 ? paragraph : null;
        anchorOffset = length > 0 ? offset : 0;
        anchorLength = length;
        anchorLocale = locale;
        open("chapter");
    }

    void openDivinationChapter(String chapter) {
        read("ksitigarbha-divination-sutra", chapter, null);
    }


    private boolean openScriptureAnchor(JSONObject anchor) {
        JSONObject edition = resolveScriptureAnchor(anchor);
        if (edition == null) return false;
        read(edition.optString("id"), anchor.optString("chapterId"),
                anchor.optString("paragraphId"), anchor.optInt("offsetUtf16"),
                anchor.optInt("lengthUtf16"), edition.optString("locale"));
        return true;
    }

    private JSONObject resolveScriptureAnchor(JSONObject anchor) {
        // Anchors from another pack version are rejected outright, because their offsets may point
        // at different text.
        if (!pack.optString("version").equals(anchor.optString("contentVersion"))) return null;
        JSONObject edition = edition(anchor.optString("scriptureId"), anchor.optString("textLocale"));
        if (edition == null) return null;
        JSONObject chapter = find(array(edition, "chapters"), anchor.optString("chapterId"));
        if (chapter == null) return null;
        JSONObject paragraph = find(array(chapter, "paragraphs"), anchor.optString("paragraphId"));
        if (paragraph == null) return null;
        String text = paragraph.optString("text");
        int offset = anchor.optInt("offsetUtf16", -1);
        String expected = anchor.optString("text");
        // If no length is given, it defaults to the quote's own length, so only an explicit
        // mismatch fails.
        int length = anchor.optInt("lengthUtf16", expected.length());
        // The anchor is accepted only when every check holds: same content version, the quoted
        // text is non-empty, the declared length equals the quote's length, and the quote occurs
        // exactly at the offset. Offsets and lengths are UTF-16 units, as Java strings count them.
        // For example, a paragraph "abcdef" with offset 2 and text "cd" matches; with offset 3 it
        // does not.
        return offset >= 0 && offset <= text.length() && !expected.isEmpty()
                && length == expected.length() && text.startsWith(expected, offset)
                ? edition : null;
    }

    private JSONObject edition(String scriptureId, String textLocale) {
        JSONArray items = array(pack, "items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && scriptureId.equals(item.optString("id"))
                    && textLocale.equals(item.optString("locale"))) return item;
        }
        return null;
    }

    private JSONObject savedEdition(String book, JSONObject mark) {
        JSONObject current = edition(book, mark.optString("locale"));
        return current == null ? entry(book, array(pack, "items")) : current;
    }

    private int savedReaderOffset(JSONObject edition, String paragraph, JSONObject mark) {
        // A stored offset is reused only when paragraph, pack version and locale all match.
        // Otherwise reading starts at 0, and a negative stored offset is clamped to 0.
        if (paragraph == null || !paragraph.equals(mark.optString("paragraph"))
                || !pack.optString("version").equals(mark.optString("version"))
                || !edition.optString("locale").equals(mark.optString("locale"))) {
            return 0;
        }
        return Math.max(0, mark.optInt("offset"));
    }

    private void openReaderPosition(JSONObject edition, JSONObject chapter, String paragraph,
                                    JSONObject mark) {
        read(edition.optString("id"), chapter.optString("id"), paragraph,
                savedReaderOffset(edition, paragraph, mark), edition.optString("locale"));
    }

    private String resolveParagraph(JSONObject edition, JSONObject chapter, JSONObject mark) {
        String saved = mark.optString("paragraph");
        JSONArray paragraphs = array(chapter, "paragraphs");
        // A paragraph id that still exists wins. Aliases apply only when the mark's version is
        // listed in anchorAliasesFrom, and the alias target must exist in this chapter. Any other
        // case yields null.
        if (find(paragraphs, saved) != null) return saved;
        JSONObject aliases = edition.optJSONObject("anchorAliases");
        if (aliases == null) return null;
        String markVersion = mark.optString("version");
        JSONArray sources = array(edition, "anchorAliasesFrom");
        for (int index = 0; index < sources.length(); index++) {
            if (markVersion.equals(sources.optString(index))) {
                String target = aliases.optString(saved);
                return find(paragraphs, target) != null ? target : null;
            }
        }
        return null;
    }

    private boolean sameMark(JSONObject item, JSONObject mark) {
        // A missing book counts as the Fundamental Vows book on both sides, so bookmarks stored
        // without a book still compare equal.
        if (item == null || mark == null
                || !item.optString("book", "ksitigarbha-fundamental-vows")
                .equals(mark.optString("book", "ksitigarbha-fundamental-vows"))
                || !item.optString("chapter").equals(mark.optString("chapter"))) return false;
        String locale = item.optString("locale");
        // A bookmark without a locale matches a mark in any locale.
        if (!locale.isEmpty() && !locale.equals(mark.optString("locale"))) return false;
        JSONObject edition = savedEdition(mark.optString("book", "ksitigarbha-fundamental-vows"), mark);
        if (edition == null) return false;
        String paragraph = mark.optString("paragraph");
        JSONObject chapter = find(array(edition, "chapters"), mark.optString("chapter"));
        // The stored paragraph is resolved through aliases first. Offsets are compared via
        // savedReaderOffset, so offsets saved under another version or locale both count as 0 and
        // still match.
        return chapter != null && paragraph.equals(resolveParagraph(edition, chapter, item))
                && savedReaderOffset(edition, paragraph, item) == savedReaderOffset(edition, paragraph, mark);
    }

    private boolean containsBookmark(JSONObject mark) {
        JSONArray bookmarks = array(local, "bookmarks");
        for (int i = 0; i < bookmarks.length(); i++) {
            if (sameMark(bookmarks.optJSONObject(i), mark)) return true;
        }
        return false;
    }

    private void toggleBookmark(JSONObject mark) {
        // The edit is made on a copy, so local stays unchanged when the save fails. Every matching
        // entry is removed, not just the first, and null entries are dropped.
        JSONObject next = copy(local);
        JSONArray current = array(next, "bookmarks");
        JSONArray values = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < current.length(); i++) {
            JSONObject value = current.optJSONObject(i);
            if (sameMark(value, mark)) removed = true;
            else if (value != null) values.put(value);
        }
        if (!removed) values.put(mark);
        put(next, "bookmarks", values);
        // The toast appears only after the change has been committed.
        if (save(next)) Toast.makeText(this, removed ? t("Bookmark removed", "已取消书签", "已取消書籤")
                : t("Passage bookmarked", "已收藏此段", "已收藏此段"), Toast.LENGTH_SHORT).show();
    }


    private void account() {
        startActivity(new Intent(this, RealActivity.class).putExtra("uiLocale", language));
    }

    private void profile() {
        startActivity(new Intent(this, BirthChartActivity.class).putExtra("uiLocale", language));
    }

    private void you() {
        heading(label("you"), true);
        gap(12);
        if (accountConfigured) accountCard();
        sectionTitle(t("My content", "我的内容", "我的內容"));
        if (accountConfigured) {
            menuRow(t("Personal profile", "个人资料", "個人資料"), t("Birth date, time and place", "出生日期、时间与地点", "出生日期、時間與地點"),
                    R.drawable.practice_user, this::profile);
        }
        menuRow(t("Practice records", "修持记录", "修持記錄"), null, R.drawable.practice_notepad,
                () -> open("records"));
        // Divination records are offered only when the product API is configured.
        if (product.configured()) {
            menuRow(t("Divination records", "占察记录", "占察記錄"), null, R.drawable.practice_clock,
                    () -> {
                        // The archive is prepared before switching to the divination page.
                        divination.openArchive();
                        open("divination");
                    });
        }
        menuRow(t("Bookmarks", "我的收藏", "我的收藏"), null, R.drawable.practice_star,
                () -> open("bookmarks"));
        preferences();
    }

    private void accountCard() {
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(dp(108));
        card.setPadding(dp(14), dp(12), dp(12), dp(12));
        card.setBackground(background(0xfff1ecde));

        ImageView avatar = new ImageView(this);
        avatar.setImageResource(R.drawable.practice_user);
        card.addView(avatar, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), dp(51));
        dividerParams.setMargins(dp(15), 0, dp(13), 0);
        View divider = new View(this);
        divider.setBackgroundColor(0xffe2d9c9);
        card.addView(divider, dividerParams);

        LinearLayout copy = vertical();
        TextView title = text(t("Welcome to Lumora", "欢迎来到 Lumora", "歡迎來到 Lumora"), 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        copy.addView(title);

        Button action = button(t("Sign in / Sign up", "登录 / 注册", "登入 / 註冊"), true, this::account);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        action.setMinWidth(0);
        action.setPadding(dp(8), dp(4), dp(8), dp(4));
        actions.addView(action, new LinearLayout.LayoutParams(-2, -2));

        Button profile = button(t("Manage your profile", "管理账号与个人资料", "管理帳號與個人資料"), false, this::profile);
        profile.setTextSize(12);
        profile.setMinWidth(0);
        profile.setPadding(dp(6), 0, 0, 0);
        profile.setBackgroundColor(0);
        actions.addView(profile, new LinearLayout.LayoutParams(0, -2, 1));
        copy.addView(actions);
        card.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(card);
        gap(16);
    }

    private void preferences() {
        gap(13);
        sectionTitle(t("Preferences", "偏好设置", "偏好設定"));
        menuRow(t("Language", "语言", "語言"), languageName(), R.drawable.practice_globe,
                this::chooseLanguage);
        menuRow(t("Notifications", "通知", "通知"), null, R.drawable.practice_bell,
                () -> startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", getPackageName())));
        menuRow(t("Account and privacy", "账号与隐私", "帳號與隱私"), null,
                R.drawable.practice_shield_check, this::account);
        menuRow(t("Reading settings", "阅读设置", "閱讀設置"),
                largeText ? t("Larger text", "大字号", "大字級") : t("Standard", "标准字号", "標準字級"),
                R.drawable.practice_text_aa, () -> new AlertDialog.Builder(this)
                        .setTitle(t("Reading settings", "阅读设置", "閱讀設置"))
                        .setSingleChoiceItems(new String[]{t("Standard", "标准字号", "標準字級"),
                                t("Larger text", "大字号", "大字級")}, largeText ? 1 : 0, (d, index) -> {
                            // largeText changes in memory only when the preference was persisted.
                            // A failed write sets storageIssue instead.
                            if (prefs.edit().putBoolean("largeText", index == 1).commit()) {
                                largeText = index == 1;
                            } else storageIssue = true;
                            d.dismiss();
                            render();
                        }).show());
        menuRow(t("Privacy", "隐私说明", "隱私說明"), null, R.drawable.practice_shield_check,
                () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://lumora.example/privacy"))));
        gap(7);
        action(t("More settings", "更多设置", "更多設定"), false, () -> {
            showMore = !showMore;
            render();
        });
        if (showMore) {
            menuRow(t("Previous readings and records", "原有解读与记录", "原有解讀與記錄"), null,
                    R.drawable.practice_clock, () -> EnergyActivity.open(this, language));
            detail(t("Practice records stay in this app on this device.", "修持记录保存在本机应用内。", "修持記錄儲存在本機應用程式內。"));
        }
    }

    private boolean save(JSONObject next) {
        // While stored local data cannot be read, nothing is written, so the unreadable value is
        // never overwritten.
        if (localDataUnreadable) return false;
        // commit() is synchronous. The in-memory copy is replaced only once the write has
        // succeeded, and a later success clears storageIssue.
        boolean committed = prefs.edit().putString("local", next.toString()).commit();
        if (committed) local = next;
        storageIssue = !committed;
        return committed;
    }

    private void refreshContent() {
        try {
            String current = pack.optString("version");
            CachedPracticePack cached = loadVerifiedPack(current);
            // A cached verified pack is published before any network access. Its version becomes
            // the baseline, so a catalog offering an older version is ignored.
            if (cached != null && cached.content() != null) {
                current = cached.content().optString("version");
                publishPack(cached.content());
            }
            Bundle metadata = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            String releaseApi = metadata == null ? "" : metadata.getString(
                    "com.garrinor.REAL_API_BASE_URL", "");
            String baseUrl = product.scriptureBase();
            if (baseUrl.isEmpty()) {
                // Derive the product API base from the configured HTTPS real API base.
                if (!releaseApi.endsWith("/api/real/v1")) return;
                URI base = URI.create(releaseApi);
                if (!"https".equals(base.getScheme())) return;
                // For example, ".../api/real/v1" becomes ".../api/product/v1". Non-HTTPS or
                // differently shaped bases stop the refresh.
                baseUrl = releaseApi.substring(
                        0, releaseApi.length() - "/api/real/v1".length()) + "/api/product/v1";
            }
            HttpURLConnection index =
                    connection(baseUrl + "/practice-content/catalog");
            try {
                if (cached != null && !cached.etag().isEmpty()) {
                    index.setRequestProperty("If-None-Match", cached.etag());
                }
                // A 304 reply to the If-None-Match request also ends here, so an unchanged catalog
                // is never re-downloaded.
                if (index.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                JSONObject response;
                try (InputStream stream = index.getInputStream()) {
                    // The catalog body is capped at 1 MiB.
                    response = object(new String(readBytes(stream, 1024 * 1024),
                            StandardCharsets.UTF_8));
                }
                String selected = response.optString("currentVersion");
                String expectedPath = "/api/product/v1/practice-content/packs/" + selected;
                // The version must be eight digits, "-r", then a revision of 1 to 999999 without a
                // leading zero.
                if (response.optInt("schemaVersion") != 1
                        || !selected.matches("[0-9]{8}-r[1-9][0-9]{0,5}")
                        || olderPack(selected, current)) return;
                JSONObject selectedPack =
                        find(array(response, "packs"), "version", selected);
                if (selectedPack == null
                        || !expectedPath.equals(selectedPack.optString("path"))) return;
                String expectedDigest = selectedPack.optString("sha256");
                int expectedBytes = selectedPack.optInt("bytes");
                // No download happens when the offered digest equals the bundled or the cached
                // pack. The declared size must be between 1 byte and 16 MiB.
                if (expectedDigest.equals(bundledPackDigest)
                        || (cached != null && expectedDigest.equals(cached.digest()))
                        || expectedBytes < 1 || expectedBytes > 16 * 1024 * 1024) return;
                HttpURLConnection packConnection =
                        connection(baseUrl + expectedPath.substring("/api/product/v1".length()));
                try {
                    if (packConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    byte[] encoded;
                    try (InputStream packStream = packConnection.getInputStream()) {
                        // At most the declared size is read. Both the size and the SHA-256 must
                        // then match the catalog before the pack is decoded.
                        encoded = readBytes(packStream, expectedBytes);
                    }
                    String digest = sha256(encoded);
                    if (encoded.length != expectedBytes
                            || !digest.equals(expectedDigest)) return;
                    JSONObject verifiedPack = decodePack(encoded);
                    // The version inside the pack must equal the version the catalog selected.
                    if (validPack(verifiedPack)
                            && selected.equals(verifiedPack.optString("version"))) {
                        // The ETag stored is the catalog response's, so it is sent with the next
                        // catalog request.
                        writeVerifiedPack(encoded, digest, index.getHeaderField("ETag"));
                        publishPack(verifiedPack);
                    }
                } finally {
                    packConnection.disconnect();
                }
            } finally {
                index.disconnect();
            }
        } catch (Exception ignored) {
        }
    }

    private AtomicFile verifiedPackFile() {
        return new AtomicFile(new File(getFilesDir(), "practice-verified-v2.bin"));
    }

    private CachedPracticePack loadVerifiedPack(String bundledVersion) {
        // The file layout is the ETag and digest as modified UTF-8 strings, then the pack bytes.
        // The bytes are read with the same 16 MiB cap as downloads.
        try (DataInputStream stream =
                     new DataInputStream(verifiedPackFile().openRead())) {
            String etag = stream.readUTF();
            String digest = stream.readUTF();
            byte[] encoded = readBytes(stream, 16 * 1024 * 1024);
            return readCachedPack(encoded, etag, digest, bundledVersion);
        } catch (Exception ignored) {
            // Missing or unreadable verified file: try the legacy cache instead.
            return migrateLegacyPack(bundledVersion);
        }
    }
}
