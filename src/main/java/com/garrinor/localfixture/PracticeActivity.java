package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, passed as the limit when reading the bundled pack.
     */
    private static final int MAX_PACK_BYTES = 16 * 1024 * 1024;

    private static final int INK = 0xff19382b;
    private static final int PAPER = 0xfff9f5eb;
    private static final int CARD = 0xfff1ecde;
    private static final int GOLD = 0xff285b4b;
    private static final String CONTENT = "/api/product/v1/practice-content";
    private static final String SCRIPTURE = "ksitigarbha-fundamental-vows";
    private static final String MODERN = "daily-original-vow-practice";
    private static final String TRADITIONAL = "traditional-ksitigarbha-practice";
    /**
     * This array runs parallel to LANGUAGE_NAMES. An index here is also the dialog choice and the
     * menu item id given to changeLanguage, so both arrays must keep the same order.
     */
    private static final String[] LANGUAGES = {"zh-CN", "zh-TW", "en"};
    private static final String[] LANGUAGE_NAMES = {"简体中文", "繁體中文", "English"};

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private Typeface songSimplified;
    private Typeface songTraditional;
    private PracticeProductApi product;
    private PracticeDivination divination;
    private LinearLayout content;
    private ScrollView scroll;
    private boolean foreground;
    private Runnable removeSystemBack;
    private boolean accountConfigured;
    private boolean largeText;

    private String tab = "today";

    private String page = "";
    private String query = "";
    private String language;
    private String passageError;

    private JSONObject local;
    /**
     * The pack is volatile because refreshContent runs on the worker thread while the UI thread
     * reads it.
     */
    private volatile JSONObject pack;
    private boolean storageIssue;
    private PracticeVowJourney vow;
    private PracticeSituationReflection reflection;

    private boolean localDataUnreadable;
    private String bundledPackDigest;

    private String archiveRecordId;
    private String traceVowId;
    private boolean traceChild;
    private boolean manageTraceLinks;
    private boolean showTraceVows;
    private String situationOrigin;

    private String timedOrigin;

    private String timedResultId;

    private String timedResultPage;

    private String timedGuide;
    private String timedNote = "";
    private long routineStartedAt;
    private String bookId = SCRIPTURE;
    private String chapterSource = "";
    private String volumeId;
    private String chapterId;
    private String paragraphId;
    private int anchorOffset;
    private int anchorLength;
    private int readerOffset;
    private PracticeReaderView reader;
    private String quoteParagraph;
    private String anchorLocale;
    private String routineKind;
    private String routineId;
    private int routineStep;
    private boolean shortRoutine;
    private boolean seatedMovement;
    private long movementDeadline;
    private Runnable routineTick;
    private String themeBookId;
    private boolean booksFromThemes;
    private String dailyKey;
    private String dailyRequest;
    private String dailyFailure;
    private LinearLayout archiveFooter;
    private String activeArchiveId;
    private long activeArchiveSince;
    private long activeArchiveUntil;
    private int portraitIndex = 1;
    private JSONObject guideContent;
    private String guideSection;
    private String guideEntryId;
    private boolean essentialFromDivination;
    private boolean focusSearch;
    private boolean dailyRotationPaused;
    private Runnable dailyRotation;
    private LinearLayout dailyCard;

    private boolean showMore;

    private int quoteIndex;

    private final PracticeArchive.Filter archiveFilter = new PracticeArchive.Filter();

    private KnowledgeLookup classicKnowledge;

    /**
     * The four final fields identify one lookup. items and failed are filled in once its result
     * arrives.
     */
    private static final class KnowledgeLookup {
        final String query;
        final String locale;
        final String book;
        final String theme;
        JSONArray items;
        boolean failed;
        KnowledgeLookup(String query, String locale, String book, String theme) {
            this.query = query;
            this.locale = locale;
            this.book = book;
            this.theme = theme;
        }
    }

    private final Map<String, Long> archiveTimes = new HashMap<>();
    private final Map<String, String> lastRandomPassage = new HashMap<>();
    private PassageScope passageScope = new PassageScope(null, null);
    private String passageOrigin = "passage-entry";
    private String passageEntryOrigin = "";
    private String passageReceiptId;
    private String bookPassageOrigin;
    private String divinationOrigin = "";
    private int passageRequest;
    private boolean passageLoading;
    private boolean passageSpeech;

    private String themeSearch = "";
    private boolean flatThemes;
    private JSONArray themeItems;
    private JSONArray themeGroups;
    private String themeLocale;
    private boolean themeFailed;
    private int themeRequest;
    private KnowledgeLookup themedKnowledge;

    private JSONArray dailyQuotes = new JSONArray();

    private String routineNote = "";

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("mingrize-practice-v1", MODE_PRIVATE);
        Locale locale = Locale.getDefault();
        String detected = "zh".equals(locale.getLanguage())
                    && ("Hant".equals(locale.getScript())
                    || "TW".equals(locale.getCountry())
                    || "HK".equals(locale.getCountry()))
                    ? "zh-TW" : "zh-CN";
        // A stored choice always wins. Otherwise a Chinese locale picks zh-TW for the Hant script
        // or the TW or HK regions and zh-CN for anything else, and every non-Chinese locale gets
        // en.
        language = prefs.getString("language", "zh".equals(locale.getLanguage())
                ? detected : "en");
        product = new PracticeProductApi(this);
        divination = new PracticeDivination(this, prefs, product,
                () -> language, this::render, this::openScriptureAnchor);
        try {
            Bundle metadata = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // This is true for every package id except the one named here. That package counts as
            // configured only when its manifest metadata holds a non-empty base URL. If the lookup
            // throws, the flag stays false.
            accountConfigured = !"com.mingrize.app".equals(getPackageName())
                    || metadata != null
                    && !metadata.getString(
                    "com.garrinor.REAL_API_BASE_URL", "").isEmpty();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        largeText = prefs.getBoolean("largeText", false);
        vow = new PracticeVowJourney(this, () -> local, this::save,
                this::verifiedVowDedication, this::render);
        reflection = new PracticeSituationReflection(this, () -> local, this::save,
                this::render, this::leaveSituation, id -> {
                    archiveRecordId = id;
                    open("record-detail");
                }, this::verifiedPracticeText);
        try {
            local = new JSONObject(prefs.getString("local", "{}"));
            // && binds tighter than ||. Each list key, if present, must hold an array, and draft,
            // if present and non-null, must hold an object. Any mismatch throws, so the whole
            // stored state is discarded.
            if (local.has("records") && local.optJSONArray("records") == null
                    || local.has("bookmarks") && local.optJSONArray("bookmarks") == null
                    || local.has("vowIntentions")
                    && local.optJSONArray("vowIntentions") == null
                    || local.has("standaloneDedications")
                    && local.optJSONArray("standaloneDedications") == null
                    || !local.isNull("draft") && local.optJSONObject("draft") == null) {
                throw new JSONException("Invalid local practice state");
            }
        } catch (JSONException | ClassCastException ignored) {
            // The stored string in prefs is left as it is; only the in-memory copy restarts empty,
            // and the flag records that.
            local = new JSONObject();
            localDataUnreadable = true;
        }
        try (InputStream input = getAssets().open("practice-content.json")) {
            byte[] bundled = readBytes(input, MAX_PACK_BYTES);
            pack = decodePack(bundled);
            // The digest is taken from the raw bundled bytes and is set even when validation below
            // rejects the pack.
            bundledPackDigest = sha256(bundled);
            // Any read, decode or validation failure leaves an empty pack rather than a partial
            // one.
            if (!validPack(pack)) pack = new JSONObject();
        } catch (Exception ignored) {
            pack = new JSONObject();
        }
        if (saved != null) {
            tab = saved.getString("tab", "today");
            page = saved.getString("page", "");
            archiveRecordId = saved.getString("archiveRecordId");
            traceVowId = saved.getString("traceVowId");
            traceChild = saved.getBoolean("traceChild");
            manageTraceLinks = saved.getBoolean("manageTraceLinks");
            showTraceVows = saved.getBoolean("showTraceVows");
            timedOrigin = saved.getString("timedOrigin");
            timedResultId = saved.getString("timedResultId");
            timedResultPage = saved.getString("timedResultPage");
            timedGuide = saved.getString("timedGuide");
            timedNote = saved.getString("timedNote", "");
            routineStartedAt = saved.getLong("routineStartedAt");
            bookId = saved.getString("book", SCRIPTURE);
            chapterSource = saved.getString("chapterSource", "");
            volumeId = saved.getString("volume");
            chapterId = saved.getString("chapter");
            paragraphId = saved.getString("paragraph");
            anchorOffset = saved.getInt("anchorOffset");
            anchorLength = saved.getInt("anchorLength");
            // A missing readerOffset falls back to the restored anchorOffset. A missing
            // quoteParagraph falls back to paragraphId only when an anchor span exists.
            readerOffset = saved.getInt("readerOffset", anchorOffset);
            quoteParagraph = saved.getString("quoteParagraph",
                    anchorLength > 0 ? paragraphId : null);
            anchorLocale = saved.getString("anchorLocale");
            routineKind = saved.getString("routineKind");
            routineId = saved.getString("routineId");
            routineStep = saved.getInt("routineStep");
            shortRoutine = saved.getBoolean("shortRoutine");
            seatedMovement = saved.getBoolean("seatedMovement");
            movementDeadline = saved.getLong("movementDeadline");
            routineNote = saved.getString("routineNote", "");
            passageScope = new PassageScope(
                    saved.getString("passageBook"),
                    saved.getString("passageTheme"),
                    saved.getString("passageMethod"));
            passageOrigin = saved.getString("passageOrigin", "passage-entry");
            passageEntryOrigin = saved.getString("passageEntryOrigin", "");
            passageReceiptId = saved.getString("passageReceiptId");
            themeBookId = saved.getString("themeBook");
            booksFromThemes = saved.getBoolean("booksFromThemes");
            bookPassageOrigin = saved.getString("bookPassageOrigin");
            guideSection = saved.getString("guideSection");
            guideEntryId = saved.getString("guideEntryId");
            dailyRotationPaused = saved.getBoolean("dailyRotationPaused");
            // The divination page is never restored as such. A saved traceChild returns to
            // vow-trace; otherwise the tab root is shown. A chapter opened from divination loses
            // that source too.
            if ("divination".equals(page)) {
                page = traceChild ? "vow-trace" : "";
            }
            if ("divination".equals(chapterSource)) {
                chapterSource = "";
            }
        }
        if (saved != null) {
            situationOrigin = saved.getString("situationOrigin");
            // This runs after the restore above, so the reflection state sees the final page and
            // origin values.
            reflection.restore(saved);
        }
        // A reminder intent that navigates does its own rendering, so render only when it
        // declines.
        if (!openTimedReminder(getIntent())) render();
        configureSystemBars();
        worker.execute(this::refreshContent);
    }

    private void configureSystemBars() {
        Window window = getWindow();
        // On API 35 and above the bars are drawn edge-to-edge and these colour setters no longer
        // apply.
        if (Build.VERSION.SDK_INT < 35) {
            window.setStatusBarColor(PAPER);
            window.setNavigationBarColor(PAPER);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int luminous = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // Passing the same value as appearance and mask switches both light-bar bits on
                // and leaves other appearance bits alone.
                controller.setSystemBarsAppearance(luminous, luminous);
            }
            // Return here so the deprecated flag path below is used only before API 30.
            return;
        }
        View decor = window.getDecorView();
        int luminousIcons = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // OR-ing keeps whatever visibility flags are already set.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | luminousIcons);
    }

    /**
     * These keys must match the ones read in onCreate. A missing key there falls back to the
     * defaults given in each getter.
     */
    @Override public void onSaveInstanceState(Bundle saved) {
        saved.putString("tab", tab);
        saved.putString("page", page);
        saved.putString("archiveRecordId", archiveRecordId);
        saved.putString("traceVowId", traceVowId);
        saved.putBoolean("traceChild", traceChild);
        saved.putBoolean("manageTraceLinks", manageTraceLinks);
        saved.putBoolean("showTraceVows", showTraceVows);
        saved.putString("situationOrigin", situationOrigin);
        reflection.remember(saved);
        saved.putString("timedOrigin", timedOrigin);
        saved.putString("timedResultId", timedResultId);
        saved.putString("timedResultPage", timedResultPage);
        saved.putString("timedGuide", timedGuide);
        saved.putString("timedNote", timedNote);
        saved.putLong("routineStartedAt", routineStartedAt);
        saved.putString("book", bookId);
        saved.putString("chapterSource", chapterSource);
        saved.putString("volume", volumeId);
        saved.putString("chapter", chapterId);
        saved.putString("paragraph", paragraphId);
        saved.putInt("anchorOffset", anchorOffset);
        saved.putInt("anchorLength", anchorLength);
        saved.putInt("readerOffset", readerOffset);
        saved.putString("quoteParagraph", quoteParagraph);
        saved.putString("anchorLocale", anchorLocale);
        saved.putString("routineKind", routineKind);
        saved.putString("routineId", routineId);
        saved.putInt("routineStep", routineStep);
        saved.putBoolean("shortRoutine", shortRoutine);
        saved.putBoolean("seatedMovement", seatedMovement);
        saved.putLong("movementDeadline", movementDeadline);
        saved.putString("routineNote", routineNote);
        saved.putString("passageBook", passageScope.book());
        saved.putString("passageTheme", passageScope.theme());
        saved.putString("passageMethod", passageScope.method());
        saved.putString("passageOrigin", passageOrigin);
        saved.putString("passageEntryOrigin", passageEntryOrigin);
        saved.putString("passageReceiptId", passageReceiptId);
        saved.putString("themeBook", themeBookId);
        saved.putBoolean("booksFromThemes", booksFromThemes);
        saved.putString("bookPassageOrigin", bookPassageOrigin);
        saved.putString("guideSection", guideSection);
        saved.putString("guideEntryId", guideEntryId);
        saved.putBoolean("dailyRotationPaused", dailyRotationPaused);
        super.onSaveInstanceState(saved);
    }

    String t(String english, String simplified, String traditional) {
        // Any language value other than the two Chinese codes gets the English text.
        if ("zh-TW".equals(language)) return traditional;
        if ("zh-CN".equals(language)) return simplified;
        return english;
    }

    private String languageName() {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) return LANGUAGE_NAMES[i];
        }
        return "English";
    }

    private void chooseLanguage() {
        new AlertDialog.Builder(this)
                .setTitle(t("Choose language", "选择语言", "選擇語言"))
                .setSingleChoiceItems(LANGUAGE_NAMES,
                        Arrays.asList(LANGUAGES).indexOf(language),
                        (dialog, selected) -> {
                    dialog.dismiss();
                    changeLanguage(selected);
                }).show();
    }

    private void showLanguageMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.END);
        for (int i = 0; i < LANGUAGES.length; i++) {
            menu.getMenu().add(0, i, i, LANGUAGE_NAMES[i])
                    .setCheckable(true)
                    .setChecked(language.equals(LANGUAGES[i]));
        }
        menu.setOnMenuItemClickListener(item -> {
            changeLanguage(item.getItemId());
            return true;
        });
        menu.show();
    }

    /**
     * selected must be an index into LANGUAGES. The preference is committed synchronously, and
     * language changes only if the write succeeded.
     */
    private void changeLanguage(int selected) {
        String next = LANGUAGES[selected];
        if (language.equals(next)) return;
        if (prefs.edit().putString("language", next).commit()) {
            language = next;
            if ("passage".equals(page)) {
                // A passage page draws a new random passage in the new language instead of
                // re-rendering the old one. The return skips the render below.
                randomPassage(passageScope);
                return;
            }
        } else {
            // On a failed write the old language stays, and the render shows the storage issue.
            storageIssue = true;
        }
        render();
    }

    private String label(String name) {
        switch (name) {
            case "today": return t("Today", "今日", "今日");
            case "classics": return t("Classics", "经典", "經典");
            case "practice": return t("Practice", "修持", "修持");
            // Every name other than the three tabs above is labelled as the personal tab.
            default: return t("You", "我的", "我的");
        }
    }

    /**
     * Origins are captured from the current page before page is reassigned, so this order matters.
     */
    private void open(String next) {
        if (!"guide-detail".equals(next)) essentialFromDivination = false;
        // Coming from a chapter or a dedication keeps the earlier origin, so leaving divination
        // returns to where it was first entered.
        if ("divination".equals(next) && !"divination".equals(page)
                && !"chapter".equals(page) && !"vow-dedication".equals(page)) {
            divinationOrigin = page;
        }
        // Reopening the situation from its own saved record's detail keeps the existing origin and
        // reflection state.
        if ("situation".equals(next) && !"situation".equals(page)
                && (!"record-detail".equals(page)
                || !reflection.showingSaved(archiveRecordId))) {
            situationOrigin = page;
            reflection.home();
        }
        // Only the step from a non-timed page starts a fresh timed session. Moving between timed
        // pages, or back from a record detail, keeps the results and origin.
        if (isTimedPage(next) && !isTimedPage(page)
                && !"record-detail".equals(page)) {
            timedOrigin = page;
            timedResultPage = null;
            timedResultId = null;
            timedGuide = null;
            timedNote = "";
        }
        if (!"passage".equals(next)) cancelPassageRequest();
        if ("vow-dedication".equals(next) && !"vow-dedication".equals(page)) {
            vow.home();
        }
        page = next;
        render();
    }

    /**
     * The page is set directly, bypassing open(), so no origin or timed bookkeeping changes. The
     * callback returns to the given origin.
     */
    private void openStandaloneDedication(String origin) {
        cancelPassageRequest();
        page = "vow-dedication";
        vow.standalone(() -> open(origin));
    }

    /**
     * The callback returns to divination, and save receives the dedication's result.
     */
    void openDivinationDedication(Consumer<String> save) {
        hidePracticeKeyboard();
        page = "vow-dedication";
        vow.standalone(() -> open("divination"), save);
    }

    void returnToDivinationHome() {
        divination.leave();
        render();
    }

    void openDivinationEssential(String guide) {
        essentialFromDivination = true;
        guideSection = "essentials";
        guideEntryId = guide;
        open("guide-detail");
    }

    void returnToTodayFromDivination() {
        select("today");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTimedReminder(intent);
    }

    /**
     * This returns true only when it navigated and rendered. The extra is removed so the same
     * Intent object is not acted on twice.
     */
    private boolean openTimedReminder(Intent intent) {
        String timer = intent.getStringExtra("practiceTimer");
        if ("situationDraft".equals(timer)) {
            // If the draft cannot be restored, the extra stays and the caller renders normally.
            if (!reflection.restoreDraft(intent.getStringExtra("practiceTimerId"))) {
                return false;
            }
            if (!"situation".equals(page)) situationOrigin = page;
            intent.removeExtra("practiceTimer");
            page = "situation";
            render();
            return true;
        }
        if ("divinationQuietTimer".equals(timer)) {
            intent.removeExtra("practiceTimer");
            open("divination");
            return true;
        }
        boolean movement = timedKey(true).equals(timer);
        if (!movement && !timedKey(false).equals(timer)) return false;
        // The timer key also names the stored session. A reminder whose id no longer matches that
        // session is ignored.
        JSONObject stored = local.optJSONObject(timer);
        if (stored == null || !stored.optString("id").equals(
                intent.getStringExtra("practiceTimerId")
        )) return false;
        intent.removeExtra("practiceTimer");
        // Switching between the two timed pages clears the results here, because open() keeps them
        // when the current page is already timed.
        if (isTimedPage(page) && !page.equals(movement ? "movement" : "contemplation")) {
            timedResultPage = null;
            timedResultId = null;
            timedGuide = null;
            timedNote = "";
        }
        open(movement ? "movement" : "contemplation");
        return true;
    }

    /**
     * Switching tabs drops all per-page navigation state, so nothing leaks into the new tab's root
     * page.
     */
    private void select(String next) {
        manageTraceLinks = false;
        traceChild = false;
        traceVowId = null;
        if ("situation".equals(page)) reflection.home();
        timedGuide = null;
        timedResultPage = null;
        timedResultId = null;
        timedOrigin = null;
        timedNote = "";
        // Leaving the divination page goes through leave; from any other page its pending practice
        // is only discarded.
        if ("divination".equals(page)) divination.leave();
        else divination.discardPractice();
        cancelPassageRequest();
        bookPassageOrigin = null;
        passageEntryOrigin = "";
        passageReceiptId = null;
        tab = next;
        page = "";
        render();
    }

}
