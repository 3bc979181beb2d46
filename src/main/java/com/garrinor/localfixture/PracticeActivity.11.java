package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    private static final String BOOK = "ksitigarbha-fundamental-vows";

    private SharedPreferences prefs;
    private PracticeProductApi product;
    private volatile JSONObject pack;
    private JSONObject local;
    private String query = "";
    private String language;
    private String bookId = BOOK;
    private String volumeId;
    private String chapterId;
    private String paragraphId;
    private int readerOffset;
    private String quoteParagraph;
    private int anchorOffset;
    private int anchorLength;
    private String anchorLocale;
    private boolean largeText;
    private boolean focusSearch;
    private PracticeReaderView reader;
    private boolean passageSpeech;

    private LinearLayout content;
    private KnowledgeLookup classicKnowledge;

    /**
     * Holds the query, locale, book and theme a search ran with, plus its outcome. classics()
     * checks the query and locale against the current ones before reusing it.
     */
    private static final class KnowledgeLookup {
        final String query;
        final String locale;
        final String book;
        final String theme;
        JSONArray items;
        boolean failed;

        KnowledgeLookup(String query, String locale, String book, String theme) {
            this.query = query; this.locale = locale; this.book = book; this.theme = theme;
        }
    }

    private void provenance(JSONObject item) {
        JSONObject source = item.optJSONObject("source");
        if (source == null) return;
        String locale = item.optString("locale");
        String reviewedStatus = source.optString("reviewStatus");
        String textType = switch (source.optString("textType")) {
            case "ORIGINAL" -> t("Source text", "底本原文", "底本原文");
            // The AI-assisted label applies only to English translations still in draft review.
            // Other translations show the plain label.
            case "TRANSLATION" -> "TRANSLATION_DRAFT".equals(reviewedStatus) && "en".equals(locale)
                ? t("AI-assisted reference translation",
                    "AI 辅助参考译文",
                    "AI 輔助參考譯文") : t("Translation", "译文", "譯文");
            case "SCRIPT_CONVERSION" -> t("Script conversion", "字形转换", "字形轉換");
            default -> "";
        };
        String status = switch (reviewedStatus) {
            case "SOURCE_VERIFIED" -> t("Source verified · editorial review pending", "来源已核对，待校勘", "來源已核對，待校勘");
            case "EDITORIAL_APPROVED" -> t("Approved", "已确认", "已確認");
            case "TRANSLATION_DRAFT" -> t("Pending independent review", "待独立校勘", "待獨立校勘");
            default -> "";
        };
        // The type and status line appears only when both values are recognized.
        if (!textType.isEmpty() && !status.isEmpty()) detail(textType + " · " + status);
        // A locale differing from the UI language means the pack supplied the Chinese text in
        // place of the requested language.
        if (!language.equals(locale)) detail(t("This translation is unavailable. The available Chinese source text appears here.", "当前语言版本暂不可用，显示已有中文正文。", "目前語言版本暫不可用，顯示已有中文正文。"));
        String textTypeText = textType;
        String statusText = status;
        action(t("Content source", "内容来源", "內容來源"), false, () -> new AlertDialog.Builder(this)
            .setTitle(t("Content source", "内容来源", "內容來源"))
            .setMessage(String.join("\n", textTypeText, statusText, source.optString("title"),
                source.optString("edition"), source.optString("reference"),
                source.optString("attribution"), source.optString("license"),
                source.optString("url"), source.optString("licenseUrl")))
            .setPositiveButton(t("Close", "关闭", "關閉"), null).show());
    }

    /**
     * Scripture items that have at least one chapter, one per id, in pack order.
     */
    private List<JSONObject> books() {
        List<JSONObject> scripture = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        JSONArray items = array(pack, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Only the first item with a given id starts a lookup. entry() picks the item shown
            // for that id, and books whose chosen item has no chapters are left off the shelf.
            if (item == null || !"SCRIPTURE".equals(item.optString("kind")) || !ids.add(item.optString("id"))) continue;
            JSONObject chosen = entry(item.optString("id"), items);
            if (chosen != null && array(chosen, "chapters").length() > 0) scripture.add(chosen);
        }
        return scripture;
    }

    private boolean isKsitigarbha(JSONObject item) {
        String id = item.optString("id");
        return "ksitigarbha-fundamental-vows".equals(id)
            || "ksitigarbha-divination-sutra".equals(id)
            || "ksitigarbha-ten-wheels".equals(id);
    }

    private void classics() {
        heading(label("classics"));
        List<JSONObject> scripture = books();
        if (scripture.isEmpty()) {
            detail(t("The classic is awaiting a verified text.", "经典正文正在核对来源。", "經典正文正在核對來源。"));
            return;
        }
        EditText search = new EditText(this);
        search.setSingleLine(true); search.setText(query);
        search.setHint(t("Search scriptures or ask a question",
            "搜索经文或输入问题",
            "搜尋經文或輸入問題"));
        // Caps the query at 120 characters.
        search.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(120) });
        search.setTextColor(0xff19382b); search.setHintTextColor(0xff526259);
        search.setBackgroundColor(Color.TRANSPARENT); search.setPadding(dp(12), 0, dp(12), 0);
        search.setMinimumHeight(dp(46)); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            hidePracticeKeyboard();
            searchKnowledge(view.getText().toString().trim(), false, null, null);
            return true;
        });
        LinearLayout box = new LinearLayout(this);
        box.setGravity(Gravity.CENTER_VERTICAL); box.setBackground(surface(0xfffdfbf5, 9, 0xffe2d9c9));
        box.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(iconButton(R.drawable.practice_magnifying_glass, t("Search", "搜索", "搜尋"), () -> {
            hidePracticeKeyboard();
            searchKnowledge(search.getText().toString().trim(), false, null, null);
        }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        content.addView(box);
        // The focus request is one-shot, so later rebuilds of this screen do not reopen the
        // keyboard.
        if (focusSearch) {
            focusSearch = false;
            search.requestFocus();
            // Posted so the keyboard is requested after the field is attached and focused. An
            // immediate request can be ignored.
            search.post(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT));
        }

        // Locale.ROOT keeps lower-casing independent of the device locale, for example the Turkish
        // dotted i. Chinese text is unaffected.
        String needle = query.toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            if (scripture.stream().anyMatch(this::isKsitigarbha)) {
                sectionTitle(t("Ksitigarbha scriptures", "地藏三经", "地藏三經"));
                scripture.stream().filter(this::isKsitigarbha).forEach(this::bookRow);
            }
            if (scripture.stream().anyMatch(book -> !isKsitigarbha(book))) {
                sectionTitle(t("Other Mahāyāna Sutras", "其他大乘经典", "其他大乘經典"));
                scripture.stream().filter(book -> !isKsitigarbha(book))
                    .forEach(this::bookRow);
            }
        } else {
            KnowledgeLookup remote = classicKnowledge;
            // A stored lookup is reused only for the same language and query, and only if it did
            // not fail. Otherwise the local text search below runs.
            if (remote != null && language.equals(remote.locale) && query.equals(remote.query) && !remote.failed) {
                displayKnowledge(remote);
            } else {
                // A failed lookup for the current language is still shown, ahead of the local
                // results, before falling back to matching the pack text.
                if (remote != null && language.equals(remote.locale) && remote.failed) displayKnowledge(remote);
                int results = 0;
                for (JSONObject book : scripture) {
                    JSONArray chapters = array(book, "chapters");
                    // A match on the book title lists every chapter of that book, not just
                    // chapters whose own text matches.
                    boolean bookMatch = book.optString("title").toLowerCase(Locale.ROOT).contains(needle);
                    for (int i = 0; i < chapters.length(); i++) {
                        JSONObject chapter = chapters.optJSONObject(i);
                        if (chapter == null || !(bookMatch || chapterMatches(chapter, needle))) continue;
                        results++; menuRow(chapter.optString("title"), book.optString("title"), R.drawable.practice_book_open,
                            () -> read(book.optString("id"), chapter.optString("id"), null));
                    }
                }
                if (results == 0) detail(t("No matches", "没有匹配的经文", "沒有相符的經文"));
            }
        }
        action(t("Bookmarks", "我的收藏", "我的收藏"), false, () -> open("bookmarks"));
    }

    private boolean englishUnavailable(JSONObject item) {
        return "en".equals(language) && !"en".equals(item.optString("locale"));
    }

    private String shelfTitle(JSONObject item) {
        String title = item.optString("title");
        // Outside English, shortTitle is used when present, falling back to the full title.
        if (!"en".equals(language)) return item.optString("shortTitle", title);
        return switch (item.optString("id")) {
            case "ksitigarbha-fundamental-vows" -> "Ksitigarbha Sutra";
            case "ksitigarbha-divination-sutra" -> "Ksitigarbha Divination Sutra";
            case "ksitigarbha-ten-wheels" -> "Ksitigarbha Ten Wheels Sutra";
            case "avatamsaka-eighty-fascicles" -> "Avataṃsaka Sūtra (80 fascicles)";
            case "perfect-enlightenment-sutra" -> "Sutra of Perfect Enlightenment";
            default -> title;
        };
    }

    private void bookRow(JSONObject item) {
        classicCover(item, false, false, () -> {
            bookId = item.optString("id");
            open("book");
        });
    }

    private String bookArtwork(String id) {
        return switch (id) {
            case "ksitigarbha-divination-sutra" -> "classics-divination.jpg";
            case "ksitigarbha-ten-wheels" -> "classics-ten-wheels.jpg";
            case "avatamsaka-eighty-fascicles" -> "classics-huayan.jpg";
            case "perfect-enlightenment-sutra" -> "classics-enlightenment.jpg";
            default -> "classics-vows.jpg";
        };
    }

    private String shelfArtwork(String id) {
        return switch (id) {
            case "ksitigarbha-divination-sutra", "avatamsaka-eighty-fascicles" ->
                "passage-pavilion.jpg";
            case "ksitigarbha-ten-wheels" -> "passage-waterfall.jpg";
            default -> "today-hero.jpg";
        };
    }

    private void classicCover(JSONObject item, boolean focused, boolean fullBleedArtwork, Runnable action) {
        int height = dp(focused ? 115 : 72);
        FrameLayout cover = new FrameLayout(this);
        cover.setBackground(surface(0xfffaf3e5, 14, 0xffe2d9c9));
        // The border is drawn as a foreground so it sits above the artwork. clipToOutline trims
        // the image to the rounded background.
        cover.setForeground(surface(Color.TRANSPARENT, 14, 0xffe2d9c9));
        cover.setClipToOutline(true);
        String bookId = item.optString("id");
        ImageView art = artwork(fullBleedArtwork ? bookArtwork(bookId) : shelfArtwork(bookId));
        // The fade from opaque on the left keeps the title readable over the artwork.
        art.setForeground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{ 0xfffaf3e5, 0xccfaf3e5, 0x00faf3e5 }));
        cover.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER_VERTICAL));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(height); row.setPadding(dp(14), dp(10), dp(14), dp(10));
        // The English shelf title is used only when the UI is English and the item is not, so the
        // shelf still reads in English.
        TextView title = text(englishUnavailable(item) ? shelfTitle(item) : item.optString("title"), focused ? 28 : 17);
        title.setPadding(0, 0, 0, 0); title.setTypeface(focused ? song(language) : Typeface.create("serif", Typeface.BOLD));
        // setAccessibilityHeading exists only from API 28.
        if (focused && Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (action != null) {
            ImageView caret = new ImageView(this); caret.setImageDrawable(icon(R.drawable.practice_caret_right, 14, 0xff19382b));
            // The caret is decorative; the row itself is the focusable, clickable target.
            caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(caret, new LinearLayout.LayoutParams(dp(18), dp(18)));
            row.setBackground(pressable(Color.TRANSPARENT, 14, 0)); row.setOnClickListener(v -> action.run()); row.setFocusable(true);
        }
        cover.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12); content.addView(cover, params);
    }

    private void book() {
        // An unknown bookId falls back to the classics list. volume() likewise falls back to
        // book() for an unknown volume.
        JSONObject ksitigarbha = entry(bookId, array(pack, "items"));
        if (ksitigarbha == null) { classics(); return; }
        classicCover(ksitigarbha, true, false, null);
        if (englishUnavailable(ksitigarbha)) {
            detail(ksitigarbha.optString("title"));
            detail("An English translation is not included. Choose a section below to read the Chinese edition.");
        }
        JSONArray chapters = array(ksitigarbha, "chapters");

        JSONObject positions = local.optJSONObject("positions");
        JSONObject legacy = positions == null ? null : positions.optJSONObject(bookId);
        // Without a per-book position, fall back to the single saved position when it belongs to this book.
        JSONObject position = legacy != null ? legacy : local.optJSONObject("position");
        // A saved position with no "book" field counts as the default book. If the fallback
        // position belongs to another book, only the per-book entry is used, and that may be null.
        if (position == null || !bookId.equals(position.optString("book", BOOK))) position = legacy;
        if (position != null) {
            JSONObject chapter = find(chapters, position.optString("chapter"));
            if (chapter != null) {
                String paragraph = resolveParagraph(ksitigarbha, chapter, position);
                JSONObject targetPosition = position;
                action(t("Resume reading", "继续阅读", "繼續閱讀"), true, () -> openReaderPosition(ksitigarbha, chapter, paragraph, targetPosition));
            }
        }
        sectionTitle(t("Contents", "目录", "目錄"));
        // Chapters listed in any volume are reached through that volume. Only chapters outside
        // every volume, or not yet seen, get a direct link here.
        Set<String> seen = new HashSet<>();
        JSONArray volumes = array(ksitigarbha, "volumes");
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject volume = volumes.optJSONObject(i);
            if (volume == null) continue;
            String id = volume.optString("id");
            menuRow(volume.optString("title"), null, R.drawable.practice_book_open, () -> { volumeId = id; open("volume"); });
            JSONArray ids = array(volume, "chapterIds");
            for (int j = 0; j < ids.length(); j++) seen.add(ids.optString(j));
        }
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            if (chapter != null && seen.add(chapter.optString("id"))) chapterLink(chapter);
        }
        provenance(ksitigarbha);
    }

    private void volume() {
        JSONObject ksitigarbha = entry(bookId, array(pack, "items"));
        if (ksitigarbha == null) { classics(); return; }
        JSONObject volume = find(array(ksitigarbha, "volumes"), volumeId);
        if (volume == null) { book(); return; }
        heading(volume.optString("title"));
        JSONArray chapters = array(ksitigarbha, "chapters"), ids = array(volume, "chapterIds");
        // Chapter order follows the volume's chapterIds. Ids without a matching chapter are
        // skipped.
        for (int i = 0; i < ids.length(); i++) {
            JSONObject chapter = find(chapters, ids.optString(i));
            if (chapter != null) chapterLink(chapter);
        }
    }

    private void chapterLink(JSONObject chapter) {
        menuRow(chapter.optString("title"), null, R.drawable.practice_book_open, () -> read(bookId, chapter.optString("id"), null));
    }

    private void bookmarks(boolean removable) {
        if (removable) heading(t("Bookmarks", "我的收藏", "我的收藏"));
        JSONArray saved = array(local, "bookmarks");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject bookmark = saved.optJSONObject(i);
            if (bookmark == null) continue;
            // Bookmarks without a "book" field belong to the default book.
            String savedBook = bookmark.optString("book", BOOK);
            JSONObject ksitigarbha = savedEdition(savedBook, bookmark);
            if (ksitigarbha == null) continue;
            JSONObject chapter = find(array(ksitigarbha, "chapters"), bookmark.optString("chapter"));
            String paragraphId = chapter == null ? null : resolveParagraph(ksitigarbha, chapter, bookmark);
            // Bookmarks whose chapter or paragraph no longer resolves in the saved edition are
            // skipped, not shown broken.
            if (paragraphId == null) continue;
            // The key joins book, edition locale, chapter, paragraph and offset. Bookmarks that
            // resolve to the same spot in the same edition appear once, even if stored more than
            // once.
            if (seen.add(savedBook + "/" + ksitigarbha.optString("locale")
                + "/" + chapter.optString("id") + "/" + paragraphId + "/"
                + savedReaderOffset(ksitigarbha, paragraphId, bookmark))) {
                menuRow(chapter.optString("title"), ksitigarbha.optString("title"), R.drawable.practice_star,
                    () -> openReaderPosition(ksitigarbha, chapter, paragraphId, bookmark));
            }
        }
        // The empty-state text shows only in the standalone list. When embedded (removable false),
        // nothing is shown.
        if (seen.isEmpty() && removable) detail(t("Your saved passages will appear here.", "收藏的经文会显示在这里。", "收藏的經文會顯示在這裡。"));
    }

    private boolean chapterMatches(JSONObject chapter, String needle) {
        // An empty needle matches every chapter.
        if (needle.isEmpty() || chapter.optString("title").toLowerCase(Locale.ROOT).contains(needle)) return true;
        JSONArray paragraphs = array(chapter, "paragraphs");
        for (int p = 0; p < paragraphs.length(); p++) {
            JSONObject paragraph = paragraphs.optJSONObject(p);
            if (paragraph != null && paragraph.optString("text").toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    private boolean renderReader() {
        // A quote anchor pins the edition by locale, so the quoted passage opens in the language
        // it was taken from. Otherwise the default entry for the book is used.
        JSONObject ksitigarbha = anchorLocale == null ? entry(bookId, array(pack, "items")) : edition(bookId, anchorLocale);
        if (ksitigarbha == null) return false;
        JSONArray chapters = array(ksitigarbha, "chapters");
        int index = -1;
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            if (chapter != null && chapterId != null && chapterId.equals(chapter.optString("id"))) { index = i; break; }
        }
        // Returns false when the book or chapter cannot be found, leaving the caller to choose
        // another screen.
        if (index < 0) return false;
        PracticeReaderPagination.Anchor anchor = paragraphId == null ? null
            : new PracticeReaderPagination.Anchor(paragraphId, readerOffset);
        PracticeReaderPagination.Anchor quoteAnchor = quoteParagraph == null ? null
            : new PracticeReaderPagination.Anchor(quoteParagraph, anchorOffset);
        setContentView(reader = new PracticeReaderView(this, prefs, product, pack.optString("version"),
            language, ksitigarbha, chapters, index, anchor, quoteAnchor, anchorLength,
            largeText, this::onBackPressed,
            (key, target, listen, devotional) -> {
                // Navigation passes the current edition's locale, so moving between chapters stays
                // in the same language edition.
                read(bookId, key, target == null ? null : target.paragraph(),
                    target == null ? 0 : target.offset(), ksitigarbha.optString("locale"));
                if (listen) {
                    // read() may rebuild the reader and replace this field, so the freshly created
                    // view is fetched here, not captured earlier.
                    PracticeReaderView active = reader;
                    if (active != null) {
                        if (devotional) active.speechControls();
                        reader.startListeningAt(0);
                    }
                }
            },
            target -> {
                paragraphId = target.paragraph();
                readerOffset = target.offset();
                JSONObject updated = readerPosition(ksitigarbha, target);
                // Preferences are written only when the serialized position differs from the
                // stored one, so page turns that land on the same place cause no save. With
                // nothing stored yet, the comparison is against "null", so the first position is
                // always saved.
                if (!updated.toString().equals(String.valueOf(local.optJSONObject("position")))) {
                    JSONObject next = copy(local), positions = next.optJSONObject("positions");
                    if (positions == null) positions = new JSONObject();
                    JSONObject legacy = next.optJSONObject("position");
                    // The single "position" entry is copied into "positions" under its own book
                    // before being overwritten. This keeps the last place read in another book
                    // from being lost.
                    if (legacy != null) put(positions, legacy.optString("book", BOOK), legacy);
                    put(positions, bookId, updated); put(next, "position", updated);
                    put(next, "positions", positions); save(next);
                }
            }, target -> containsBookmark(readerPosition(ksitigarbha, target)),
            target -> toggleBookmark(readerPosition(ksitigarbha, target)), () -> { reader.savePosition(); open("bookmarks"); },
            this::passageDidListen));
        // The one-shot flag is cleared before posting. Posting runs the speech controls after the
        // new view is attached.
        if (passageSpeech) { passageSpeech = false; reader.post(reader::speechControls); }
        return true;
    }
}
