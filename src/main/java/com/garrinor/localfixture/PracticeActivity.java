/*
 * Runs a whole practice app inside one Activity: render() rebuilds every screen from plain fields,
 * switching on page and, when page is empty, on tab. User state lives in one JSON object, local,
 * stored as a string in SharedPreferences; save() commits a modified copy and only then swaps it
 * in, so code reading local never sees an uncommitted edit. Content comes from a bundled JSON pack
 * that refreshContent() may replace on a single worker thread after size, digest and version
 * checks. Each background request carries a counter or key, and its UI-thread callback drops the
 * result unless it still matches current state.
 */
package com.garrinor.localfixture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform Activity directly, so back handling is onBackPressed plus an
 * OnBackInvokedCallback that updateSystemBack registers on API 33 and later.
 */
public final class PracticeActivity extends Activity {
    /**
     * Size cap for the bundled asset and for any downloaded pack; a catalog entry announcing more
     * bytes than this is refused before download.
     */
    private static final int MAX_PACK_BYTES = 16 * 1024 * 1024;

    /**
     * Colors are ARGB ints with full alpha: INK is the default text and icon tint, PAPER the shell
     * and pre-API-35 bar background, CARD the fill of secondary buttons, GREEN the fill of primary
     * buttons and accent text.
     */
    private static final int INK = 0xff19382b;
    private static final int PAPER = 0xfff9f5eb;
    private static final int CARD = 0xfff1ecde;
    private static final int GREEN = 0xff285b4b;
    private static final String CONTENT = "/api/product/v1/practice-content";
    /**
     * Default book for the reader; bookId starts here and onCreate restores it from the saved
     * bundle with this as the fallback.
     */
    private static final String SCRIPTURE = "ksitigarbha-fundamental-vows";
    private static final String MODERN = "daily-original-vow-practice";
    private static final String TRADITIONAL = "traditional-ksitigarbha-practice";
    /**
     * LANGUAGES and LANGUAGE_NAMES are parallel arrays: index i of one names index i of the other,
     * and both the dialog and the popup menu report a selection as that index, which
     * changeLanguage maps back to a tag.
     */
    private static final String[] LANGUAGES = {"zh-CN", "zh-TW", "en"};
    private static final String[] LANGUAGE_NAMES = {"简体中文", "繁體中文", "English"};

    /**
     * One thread runs every network call and pack refresh in submission order, so a theme fetch
     * queued behind a slow pack download waits for it. Results come back through runOnUiThread,
     * and onDestroy calls shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private Typeface songSimplified;
    private Typeface songTraditional;
    private PracticeProductApi product;
    private PracticeDivination divination;
    private LinearLayout content;
    private ScrollView scroll;
    /**
     * True between onResume and onPause. Countdown expiry, daily quote rotation and the archive
     * clock only advance while it is set.
     */
    private boolean foreground;
    /**
     * Undo action for the OnBackInvokedCallback registered by updateSystemBack; null when none is
     * registered, which is always the case below API 33.
     */
    private Runnable removeSystemBack;
    /**
     * Whether the You tab shows the sign-in card and the profile row; computed once in onCreate
     * from the package name and manifest metadata.
     */
    private boolean accountConfigured;
    private boolean largeText;

    /**
     * Bottom tab: today, classics, practice or you. An unknown value is labelled as You by label()
     * but drawn as Today by render's default branch.
     */
    private String tab = "today";

    /**
     * Sub-screen name that render dispatches on; the empty string means the root of the current
     * tab. Back navigation and the origin fields below all store values of this field.
     */
    private String page = "";
    /**
     * Text of the classics search box; a non-empty value switches classics() from the shelf to
     * search results.
     */
    private String query = "";
    private String language;
    /**
     * Localized message shown on the passage page after the last random passage request failed;
     * cancelPassageRequest clears it.
     */
    private String passageError;

    /**
     * All persisted practice state. Code that changes it copies it, edits the copy and hands the
     * copy to save, which replaces this reference only after the commit succeeds.
     */
    private JSONObject local;
    /**
     * Current content pack. volatile because worker tasks (refreshContent and randomPassage) read
     * it while publishPack replaces it on the main thread.
     */
    private volatile JSONObject pack;
    /**
     * Set when a preferences commit fails and cleared by the next successful one; render then
     * appends a storage notice and the timed closing button reads Retry.
     */
    private boolean storageIssue;
    private PracticeVowJourney vow;
    private PracticeSituationReflection reflection;

    /**
     * Set when stored state could not be parsed or had a wrongly typed key. save then refuses
     * every write, so the stored string is never replaced by the empty fallback object.
     */
    private boolean localDataUnreadable;
    /**
     * Hex SHA-256 of the bundled asset bytes. A catalog pack or cached file with the same digest
     * is skipped, since it is the content already shipped.
     */
    private String bundledPackDigest;

    /**
     * Id of the record shown on record-detail; also compared with passageReceiptId and
     * timedResultId to decide where back leads.
     */
    private String archiveRecordId;
    /**
     * Id of the vow intention shown on the vow-trace page.
     */
    private String traceVowId;
    /**
     * Set when a record or divination page was opened from a vow trace, so back returns to that
     * trace instead of the records list.
     */
    private boolean traceChild;
    private boolean manageTraceLinks;
    private boolean showTraceVows;
    /**
     * Page to return to when the situation reflection flow is left; captured by open and
     * openTimedReminder, consumed by leaveSituation.
     */
    private String situationOrigin;

    /**
     * Page that opened the current timed practice, restored by leaveTimed; null leaves to the tab
     * root.
     */
    private String timedOrigin;

    /**
     * Record id saved by the last timed practice; together with timedResultPage it keeps the saved
     * summary on screen after the draft is removed.
     */
    private String timedResultId;

    /**
     * Timed page (movement or contemplation) on which timedResultId was saved, so the summary only
     * appears on that same page.
     */
    private String timedResultPage;

    /**
     * Open timed guide, intro or prepare, or null for the preparation screen; back closes it
     * before anything else.
     */
    private String timedGuide;
    private String timedNote = "";
    /**
     * Wall-clock start of the current routine in milliseconds, stored on the saved record as
     * startedAt when positive.
     */
    private long routineStartedAt;
    private String bookId = SCRIPTURE;
    /**
     * Page the chapter reader was opened from; back from the reader returns to it. read sets it
     * whenever the reader opens from another page.
     */
    private String chapterSource = "";
    private String volumeId;
    private String chapterId;
    private String paragraphId;
    /**
     * Start and UTF-16 length of a highlighted quote inside quoteParagraph; a length of zero means
     * no highlight.
     */
    private int anchorOffset;
    private int anchorLength;
    /**
     * Offset within paragraphId where the reader opens or last stood; the reader's position
     * callback writes it back.
     */
    private int readerOffset;
    private PracticeReaderView reader;
    /**
     * Paragraph holding the highlighted quote, or null. Kept apart from paragraphId because
     * scrolling changes paragraphId while the highlight stays.
     */
    private String quoteParagraph;
    /**
     * Locale of the edition the reader must show; null lets entry pick the best edition for the
     * interface language.
     */
    private String anchorLocale;
    private String routineKind;
    private String routineId;
    /**
     * Index into the step sequence routine() builds for routineKind; Continue increments it and
     * back decrements it.
     */
    private int routineStep;
    /**
     * Selects the shorter step sequence for the routine kinds that have one.
     */
    private boolean shortRoutine;
    /**
     * Posture used by the PREPARE prompt; refreshed from preferences when the movement preparation
     * guide opens.
     */
    private boolean seatedMovement;
    /**
     * SystemClock.elapsedRealtime deadline of the routine's movement countdown, or 0 when no
     * duration is chosen. Uptime is used so wall-clock changes do not move it.
     */
    private long movementDeadline;
    /**
     * Runnable posted on the decor view to refresh a countdown; render removes it before building
     * a new screen, so only one tick loop runs at a time.
     */
    private Runnable routineTick;
    /**
     * Book that passage-methods and passage-themes are scoped to; null means all books.
     */
    private String themeBookId;
    /**
     * Set when the book list was opened from the themes screen, so back returns to themes.
     */
    private boolean booksFromThemes;
    /**
     * dailyKey names the language, zone and day the loaded quotes belong to, dailyRequest the
     * identity being fetched now, and dailyFailure the identity whose fetch failed.
     * loadDailyScripture starts nothing while any of them equals today's identity.
     */
    private String dailyKey;
    private String dailyRequest;
    private String dailyFailure;
    /**
     * Area below the scroll view for controls that must stay visible, such as the record edit
     * button; each render creates a new one.
     */
    private LinearLayout archiveFooter;
    /**
     * Open interval of the archive clock: the routine id being timed, when timing began and the
     * elapsed-realtime cap, all in milliseconds.
     */
    private String activeArchiveId;
    private long activeArchiveSince;
    private long activeArchiveUntil;
    private int portraitIndex = 1;
    /**
     * Parsed guide asset, loaded on first use and kept; an empty object after a read failure, so
     * it is not retried.
     */
    private JSONObject guideContent;
    private String guideSection;
    private String guideEntryId;
    /**
     * Set when a guide entry was opened from divination, so back returns to divination rather than
     * the guide lists.
     */
    private boolean essentialFromDivination;
    /**
     * One-shot request to focus the classics search box and raise the keyboard on the next
     * classics render.
     */
    private boolean focusSearch;
    /**
     * User choice to stop automatic quote rotation; kept across recreation in the instance state.
     */
    private boolean dailyRotationPaused;
    private Runnable dailyRotation;
    private LinearLayout dailyCard;

    /**
     * Toggles the extra rows under More settings on the You tab.
     */
    private boolean showMore;

    /**
     * Index of the shown quote in dailyQuotes; reset to 0 whenever a new set loads.
     */
    private int quoteIndex;

    /**
     * Filter state for the records list, held by the activity so it survives re-renders.
     */
    private final PracticeArchive.Filter archiveFilter = new PracticeArchive.Filter();

    /**
     * Latest question search started from the classics tab; null after the query is cleared.
     */
    private KnowledgeLookup classicKnowledge;

    /**
     * One remote scripture search. A reply is matched by object identity: it is applied only while
     * this exact object is still the current lookup. items stays null while pending and failed
     * marks an error.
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

    /**
     * Visible milliseconds per routine id. Only ids that startRoutine puts here are timed, so a
     * routine continued after the process was recreated has no entry and its record gets no
     * elapsed field; the entry is removed once its record is saved.
     */
    private final Map<String, Long> archiveTimes = new HashMap<>();
    /**
     * Paragraph id of the last random passage per language, sent as the paragraph to avoid when no
     * draft in that language exists.
     */
    private final Map<String, String> lastRandomPassage = new HashMap<>();
    /**
     * Book, theme and method of the current random passage; Another passage repeats the request
     * with the same scope.
     */
    private PassageScope passageScope = new PassageScope(null, null);
    /**
     * Page to return to from the passage page; randomPassage captures it unless the passage page
     * is already showing.
     */
    private String passageOrigin = "passage-entry";
    /**
     * Page that opened the passage entry flow; leavePassageFlow returns there.
     */
    private String passageEntryOrigin = "";
    /**
     * Record id of the passage just saved; shown on passage-receipt and used to route back from
     * that record's detail.
     */
    private String passageReceiptId;
    /**
     * Page that opened a book from the passage flow; back from the book returns there once and
     * clears it.
     */
    private String bookPassageOrigin;
    /**
     * Page that opened divination; left unchanged when divination is reopened from a chapter or
     * the vow dedication.
     */
    private String divinationOrigin = "";
    /**
     * Generation counter for random passage requests. Each request or cancellation increments it,
     * and a callback whose number no longer matches is ignored.
     */
    private int passageRequest;
    private boolean passageLoading;
    /**
     * One-shot flag asking the next reader render to show speech controls; set when a passage is
     * opened for listening.
     */
    private boolean passageSpeech;

    /**
     * Search text for the themes screen; a non-empty value forces the flat tile layout and adds a
     * clear action.
     */
    private String themeSearch = "";
    private boolean flatThemes;
    /**
     * Themes and groups from the last successful fetch; themeItems is null while loading, which
     * the screen shows as Loading.
     */
    private JSONArray themeItems;
    private JSONArray themeGroups;
    /**
     * Language the theme data was requested in; a mismatch makes passageThemes fetch again.
     */
    private String themeLocale;
    private boolean themeFailed;
    /**
     * Generation counter for theme fetches, used the same way as passageRequest.
     */
    private int themeRequest;
    private KnowledgeLookup themedKnowledge;

    /**
     * Quotes for dailyKey's day; empty until the first successful load.
     */
    private JSONArray dailyQuotes = new JSONArray();

    /**
     * Reflection text typed during a routine, carried between steps and into the saved record.
     */
    private String routineNote = "";

    /**
     * Setup runs in a fixed order: preferences and language, then the helper objects, then local
     * state and the bundled pack, then saved instance state, and only then the first render, which
     * needs local and pack in place. The content refresh is queued last so the screen appears
     * before any network work.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("mingrize-practice-v1", MODE_PRIVATE);
        Locale locale = Locale.getDefault();
        // Chinese locales choose a script: Traditional when the script subtag is Hant or the
        // region is TW or HK, otherwise Simplified. zh-Hant-MO gives zh-TW through the script
        // check, zh-HK gives zh-TW through the region, and zh-SG gives zh-CN.
        String detected = "zh".equals(locale.getLanguage())
                    && ("Hant".equals(locale.getScript())
                    || "TW".equals(locale.getCountry())
                    || "HK".equals(locale.getCountry()))
                    ? "zh-TW" : "zh-CN";
        // A stored choice always wins; without one, Chinese devices get the detected script and
        // every other language falls back to English, so a French device starts in en.
        language = prefs.getString("language", "zh".equals(locale.getLanguage())
                ? detected : "en");
        product = new PracticeProductApi(this);
        // PracticeDivination receives language as a supplier and render and openScriptureAnchor as
        // callbacks, so it reads the current language each time and redraws or opens the reader
        // through this activity.
        divination = new PracticeDivination(this, prefs, product,
                () -> language, this::render, this::openScriptureAnchor);
        try {
            Bundle metadata = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // && binds tighter than ||: the flag is true for any package name other than the
            // listed one, and for that package only when its manifest metadata carries a non-empty
            // real API base. If the package lookup throws, the flag keeps its default false.
            accountConfigured = !"com.mingrize.app".equals(getPackageName())
                    || metadata != null
                    && !metadata.getString(
                    "com.garrinor.REAL_API_BASE_URL", "").isEmpty();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        largeText = prefs.getBoolean("largeText", false);
        // Both helpers get () -> local rather than the object because save replaces local with a
        // new instance; the supplier always returns the latest committed state.
        vow = new PracticeVowJourney(this, () -> local, this::save,
                this::verifiedVowDedication, this::render);
        // The id callback lets the reflection flow open one of its saved records on the
        // record-detail page; verifiedPracticeText supplies reviewed practice lines by step key.
        reflection = new PracticeSituationReflection(this, () -> local, this::save,
                this::render, this::leaveSituation, id -> {
                    archiveRecordId = id;
                    open("record-detail");
                }, this::verifiedPracticeText);
        try {
            local = new JSONObject(prefs.getString("local", "{}"));
            // Keys read elsewhere as arrays must be arrays when present, and draft must be an
            // object, absent or null; isNull is true for both a missing key and JSON null. Any
            // other shape is handled like unparseable text.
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
            // Both exception types land here, so any bad shape leaves an empty state that save
            // will not write over the stored one.
            local = new JSONObject();
            localDataUnreadable = true;
        }
        // The digest is taken from the raw bytes before validation, so bundledPackDigest is set
        // even when validPack rejects the pack and an empty one is used. Any read or decode
        // failure also leaves an empty pack, which makes every content lookup come back empty.
        try (InputStream input = getAssets().open("practice-content.json")) {
            byte[] bundled = readBytes(input, MAX_PACK_BYTES);
            pack = decodePack(bundled);
            bundledPackDigest = sha256(bundled);
            if (!validPack(pack)) pack = new JSONObject();
        } catch (Exception ignored) {
            pack = new JSONObject();
        }
        // Restores navigation and in-progress screen state after recreation; every key read here
        // matches one written by onSaveInstanceState.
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
            // Bundles without readerOffset fall back to anchorOffset, and quoteParagraph falls
            // back to paragraphId only when a highlight length was saved.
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
            // A divination page is not reopened after recreation: it becomes the vow trace when it
            // was opened from one, otherwise the tab root.
            if ("divination".equals(page)) {
                page = traceChild ? "vow-trace" : "";
            }
            // Likewise, a reader that was opened from divination returns to the tab root.
            if ("divination".equals(chapterSource)) {
                chapterSource = "";
            }
        }
        if (saved != null) {
            situationOrigin = saved.getString("situationOrigin");
            reflection.restore(saved);
        }
        // openTimedReminder renders on its own when it handles the launch intent, so render is
        // needed here only when it returns false.
        if (!openTimedReminder(getIntent())) render();
        configureSystemBars();
        // Queued after the first render so the bundled content is on screen before any network
        // call.
        worker.execute(this::refreshContent);
    }

    /**
     * Below API 35 the bar colors are set to PAPER; on 35 and later they are left alone. Every
     * level asks for dark bar icons to suit the light background.
     */
    private void configureSystemBars() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT < 35) {
            window.setStatusBarColor(PAPER);
            window.setNavigationBarColor(PAPER);
        }
        // API 30 and later set light bar appearance through the insets controller, with mask and
        // value equal so both flags turn on. Older versions OR the equivalent flags into the decor
        // view's existing visibility bits instead of replacing them.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int luminous = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(luminous, luminous);
            }
            return;
        }
        View decor = window.getDecorView();
        int luminousIcons = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | luminousIcons);
    }

    /**
     * Writes the navigation and flow fields onCreate restores. local and pack are not included
     * because local lives in preferences and pack is reloaded. A new restorable field needs a
     * matching read in onCreate.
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

    /**
     * Chooses among three literal translations by the current language; any value other than zh-TW
     * or zh-CN, including en, yields the English text.
     */
    String t(String english, String simplified, String traditional) {
        if ("zh-TW".equals(language)) return traditional;
        if ("zh-CN".equals(language)) return simplified;
        return english;
    }

    /**
     * Display name for the current language, English when the tag is not in LANGUAGES.
     */
    private String languageName() {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(language)) return LANGUAGE_NAMES[i];
        }
        return "English";
    }

    /**
     * indexOf returns -1 for an unknown tag, which leaves no item checked in the dialog.
     */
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

    /**
     * Each item's id and order equal its index in LANGUAGES, so the click handler passes getItemId
     * straight to changeLanguage.
     */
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
     * Commits the choice synchronously and switches language only if the commit succeeds; a failed
     * commit keeps the old language and sets storageIssue. On the passage page a new passage is
     * requested in the new language, and since randomPassage opens the page itself no render
     * follows.
     */
    private void changeLanguage(int selected) {
        String next = LANGUAGES[selected];
        // Picking the language already in use does nothing, not even a render.
        if (language.equals(next)) return;
        if (prefs.edit().putString("language", next).commit()) {
            language = next;
            if ("passage".equals(page)) {
                randomPassage(passageScope);
                return;
            }
        } else {
            storageIssue = true;
        }
        render();
    }

    /**
     * Tab label in the current language; any name other than the first three gets the You label.
     */
    private String label(String name) {
        switch (name) {
            case "today": return t("Today", "今日", "今日");
            case "classics": return t("Classics", "经典", "經典");
            case "practice": return t("Practice", "修持", "修持");
            default: return t("You", "我的", "我的");
        }
    }

    /**
     * Central page switch. Before changing page it records where each self-contained flow
     * (divination, situation, timed practice) was entered from so back can return there, clears
     * state belonging to the page being left, and renders. An origin is captured only on arrival
     * from outside its flow, so moves within a flow keep the first entry point.
     */
    private void open(String next) {
        // essentialFromDivination survives only a move to guide-detail.
        if (!"guide-detail".equals(next)) essentialFromDivination = false;
        // Reopening divination from a chapter or from the vow dedication it launched keeps the
        // earlier origin, so leaving divination still goes where the user first came from.
        if ("divination".equals(next) && !"divination".equals(page)
                && !"chapter".equals(page) && !"vow-dedication".equals(page)) {
            divinationOrigin = page;
        }
        // Returning to situation from the detail of the saved record it is showing is a step
        // within the flow, so origin and reflection state stay; any other arrival resets the
        // reflection to its home.
        if ("situation".equals(next) && !"situation".equals(page)
                && (!"record-detail".equals(page)
                || !reflection.showingSaved(archiveRecordId))) {
            situationOrigin = page;
            reflection.home();
        }
        // Entering a timed page from outside starts with no result. Moving between timed pages, or
        // returning from a saved record's detail, keeps the origin and the saved result so the
        // summary stays reachable.
        if (isTimedPage(next) && !isTimedPage(page)
                && !"record-detail".equals(page)) {
            timedOrigin = page;
            timedResultPage = null;
            timedResultId = null;
            timedGuide = null;
            timedNote = "";
        }
        // Leaving the passage page orphans any pending passage reply.
        if (!"passage".equals(next)) cancelPassageRequest();
        // The vow flow restarts at its home only when entered from another page.
        if ("vow-dedication".equals(next) && !"vow-dedication".equals(page)) {
            vow.home();
        }
        page = next;
        render();
    }

    /**
     * Sets page directly instead of calling open, so no origin capture or vow.home runs; the vow
     * flow gets a callback that reopens origin when it finishes.
     */
    private void openStandaloneDedication(String origin) {
        cancelPassageRequest();
        page = "vow-dedication";
        vow.standalone(() -> open(origin));
    }

    /**
     * Called from the divination flow; the save consumer is handed to the vow flow, and finishing
     * reopens divination.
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

    /**
     * Opens one essentials guide entry marked so back returns to divination.
     */
    void openDivinationEssential(String guide) {
        essentialFromDivination = true;
        guideSection = "essentials";
        guideEntryId = guide;
        open("guide-detail");
    }

    void returnToTodayFromDivination() {
        select("today");
    }

    /**
     * A notification tapped while the activity already exists arrives here instead of onCreate.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openTimedReminder(intent);
    }

    /**
     * Handles the practiceTimer extra from notifications and reports whether it navigated. The
     * extra is removed once acted on, so recreation with the same intent does not navigate again.
     * A timed reminder counts only while a draft with the same id is stored: timer movementDraft
     * with id A opens movement only while local.movementDraft.id is A.
     */
    private boolean openTimedReminder(Intent intent) {
        String timer = intent.getStringExtra("practiceTimer");
        if ("situationDraft".equals(timer)) {
            // A situation draft reminder opens only if the reflection can restore that draft id.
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
        JSONObject stored = local.optJSONObject(timer);
        if (stored == null || !stored.optString("id").equals(
                intent.getStringExtra("practiceTimerId")
        )) return false;
        intent.removeExtra("practiceTimer");
        // Switching from one timed kind to the other clears the first kind's result fields,
        // because open keeps them when moving between timed pages.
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
     * Switches to a bottom tab's root and drops every flow's navigation state: trace, timed origin
     * and results, passage origins and the pending passage request. Divination is left if showing;
     * otherwise any unsaved divination practice is discarded. Drafts stored in local are
     * untouched.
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

  /**
   * Walks pages from most to least specific; the first matching case handles the press and
   * returns, so an earlier case wins over the later generic rule. Only at Today's root does the
   * press reach the platform, which finishes the activity.
   */
  @Override
  public void onBackPressed() {
    // Inside situation the reflection flow steps back first; when it has nowhere left to go, the
    // flow is left.
    if ("situation".equals(page)) {
      if (!reflection.back()) leaveSituation();
      return;
    }
    // The vow flow handles back while it can; at its start the press falls through to the generic
    // rule below.
    if ("vow-dedication".equals(page) && vow.back()) return;

    // An open timed guide closes first. Without a draft the practice is left at once; with one a
    // confirmation appears, asking about discarding when the draft is already finished and about
    // ending otherwise.
    if (isTimedPage(page)) {
      if (timedGuide != null) {
        timedGuide = null;
        render();
        return;
      }
      boolean movement = "movement".equals(page);
      JSONObject state = local.optJSONObject(timedKey(movement));
      if (state == null) leaveTimed();
      else confirmTimed(movement, state.optBoolean("finished"));
      return;
    }
    // Routines step back one step; from the first step they return to the page for that kind, with
    // vow-dedication as the default for the morning and evening kinds.
    if ("routine".equals(page) && routineKind != null) {
      if (routineStep > 0) {
        routineStep--;
        render();
      } else {
        switch (routineKind) {
          case "mindful-movement" -> open("movement");
          case "practice-in-the-moment" -> open("situation");
          default -> open("vow-dedication");
        }
      }
      return;
    }
    if ("passage-receipt".equals(page) || "passage-entry".equals(page)) {
      leavePassageFlow();
      return;
    }
    if ("passage".equals(page)) {
      cancelPassageRequest();
      open(passageOrigin);
      return;
    }
    if ("passage-saved".equals(page) || "passage-bookmarks".equals(page)) {
      open("passage-entry");
      return;
    }
    // Theme lists scoped to one book return to that book's reading methods.
    if ("passage-themes".equals(page) && themeBookId != null) {
      open("passage-methods");
      return;
    }
    if ("passage-methods".equals(page)) {
      open("passage-books");
      return;
    }
    // A book opened from the passage flow returns there once; the origin is cleared so a later
    // back from book follows the generic rule.
    if ("book".equals(page) && bookPassageOrigin != null) {
      String origin = bookPassageOrigin;
      bookPassageOrigin = null;
      open(origin);
      return;
    }
    // Books opened from the theme screen return to the unscoped themes, fetched again because
    // fetchPassageThemes always restarts loading.
    if ("passage-books".equals(page) && booksFromThemes) {
      themeBookId = null;
      page = "passage-themes";
      fetchPassageThemes();
      return;
    }
    if ("passage-themes".equals(page) ||
        "passage-books".equals(page)) {
      open("passage-entry");
      return;
    }
    // A guide entry opened from divination returns straight there; otherwise back goes to the list
    // its section belongs to.
    if ("guide-detail".equals(page)) {
      if (essentialFromDivination) {
        essentialFromDivination = false;
        page = "divination";
        render();
      } else open("essentials".equals(guideSection) ? "guide-about" : "guide-lessons");
      return;
    }
    if (page.equals("guide-about") || page.equals("guide-lessons") ||
        page.equals("guide-movement")) {
      select("practice");
      return;
    }
    if ("vow-trace".equals(page)) {
      traceChild = false;
      open("records");
      return;
    }
    // Record detail returns to whatever opened it, checked in order: a vow trace, the passage
    // receipt, the situation flow showing this record, the timed summary that saved it, and
    // finally the records list.
    if ("record-detail".equals(page)) {
      if (traceChild) {
        traceChild = false;
        open("vow-trace");
        return;
      }
      if (passageReceiptId != null && passageReceiptId.equals(archiveRecordId)) {
        open("passage-receipt");
        return;
      }
      if (reflection.showingSaved(archiveRecordId)) {
        open("situation");
        return;
      }
      if (timedResultId != null && timedResultId.equals(archiveRecordId) &&
          timedResultPage != null) {
        open(timedResultPage);
      } else {
        open("records");
      }
      return;
    }
    // Divination may consume back internally; otherwise it is left and its origin reopened.
    if ("divination".equals(page)) {
      if (divination.back()) return;
      divination.leave();
      open(divinationOrigin);
      return;
    }
    // Generic rule: the reader saves its position, a chapter returns to the page it came from, a
    // volume to its book, and every other page to the tab root.
    if (!page.isEmpty()) {
      if (reader != null) reader.savePosition();
      page = "chapter".equals(page) ? chapterSource :
          "volume".equals(page) ? "book" : "";
      render();
      return;
    }
    // From another tab's root, back first goes to Today; only Today's root exits.
    if (!"today".equals(tab)) select("today");
    else super.onBackPressed();
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, 46 dp is 126.5 and rounds to 127 px.
   */
  int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  LinearLayout vertical() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  GradientDrawable background(int color) { return surface(color, 12, 0); }

  /**
   * Rounded fill with an optional 1 dp border; a stroke color of 0 means no border, so fully
   * transparent black cannot be used as a border color.
   */
  private GradientDrawable surface(int color, float radius, int stroke) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(color);
    value.setCornerRadius(dp(radius));
    if (stroke != 0) value.setStroke(dp(1), stroke);
    return value;
  }

  /**
   * A ripple in GREEN at alpha 0x19, about ten percent, over the rounded surface; the white
   * surface is only the mask that keeps the ripple inside the rounded shape.
   */
  private RippleDrawable pressable(int fill, float radius, int stroke) {
    return new RippleDrawable(ColorStateList.valueOf(0x19285b4b),
        surface(fill, radius, stroke), surface(Color.WHITE, radius, 0));
  }

  /**
   * Base text view: INK color, 2 sp added when larger text is on, and fixed vertical padding that
   * spaces consecutive rows.
   */
  TextView text(String value, float size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(INK);
    view.setTextSize(size + (largeText ? 2 : 0));
    view.setLineSpacing(dp(3), 1);
    view.setPadding(0, dp(6), 0, dp(7));
    return view;
  }

  private void heading(String value) { heading(value, false); }

  /**
   * Serif headings use a bold system serif in English and the bundled Song typeface for Chinese;
   * the view is marked as an accessibility heading where the API allows.
   */
  private void heading(String value, boolean serif) {
    TextView view = text(value, 32);
    view.setTypeface(serif ? ("en".equals(language) ? Typeface.create("serif", Typeface.BOLD) : song(language)) : Typeface.DEFAULT_BOLD);
    if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    content.addView(view);
  }

  private void detail(String value) { content.addView(text(value, 16)); }

  private void sourceLine(String value) { sourceLine(value, language); }

  /**
   * Scripture lines are selectable and tagged with the text's own locale, which can differ from
   * the interface language, so the right Chinese glyph forms are chosen.
   */
  private void sourceLine(String value, String lang) {
    TextView view = text(value, 20);
    view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    view.setTextIsSelectable(true);
    view.setTextLocale(Locale.forLanguageTag(lang));
    content.addView(view);
  }

  /**
   * Shared button factory: primary buttons are white on GREEN, others INK on CARD with a border.
   * Removing the state list animator stops the default press elevation animation.
   */
  Button button(String label, boolean primary, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setLetterSpacing(0);
    button.setTextColor(primary ? Color.WHITE : INK);
    button.setStateListAnimator(null);
    button.setBackground(pressable(primary ? GREEN : CARD, 12, primary ? 0 : PracticeColors.BORDER));
    button.setMinHeight(dp(46));
    button.setGravity(Gravity.CENTER_VERTICAL);
    button.setPadding(dp(13), dp(8), dp(13), dp(8));
    button.setOnClickListener(ignored -> action.run());
    return button;
  }

  /**
   * Adds a full-width button with an 8 dp gap below it to the page content and returns it so
   * callers can disable or restyle it.
   */
  private Button action(String label, boolean primary, Runnable listener) {
    Button button = button(label, primary, listener);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(8);
    content.addView(button, params);
    return button;
  }

  /**
   * From API 33 mirrors onBackPressed into the back dispatcher. Each render first removes the old
   * callback and then registers a new one, except at Today's root, where leaving none lets the
   * system handle back and close the activity.
   */
  private void updateSystemBack() {
    if (Build.VERSION.SDK_INT < 33) return;
    if (removeSystemBack != null) {
      removeSystemBack.run();
      removeSystemBack = null;
    }
    if (page.isEmpty() && "today".equals(tab)) return;
    OnBackInvokedCallback callback = this::onBackPressed;
    OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        callback);
    removeSystemBack = () -> dispatcher.unregisterOnBackInvokedCallback(callback);
  }

  private Button labeledPracticeBack() {
    Button button = button(t("Back", "返回", "返回"), false, this::onBackPressed);
    button.setBackground(null);
    button.setCompoundDrawablePadding(dp(7));
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(
        icon(R.drawable.practice_caret_left, 17, INK), null, null, null);
    return button;
  }

  /**
   * Rebuilds the whole screen from current fields. It first stops what the old screen started
   * (archive clock interval, quote rotation, countdown tick, reader) because the new views replace
   * them. The chapter page uses the reader view when renderReader succeeds; otherwise it falls
   * through and the chapter case draws the classics list.
   */
  private void render() {
    syncArchiveClock();
    stopDailyRotation();
    dailyCard = null;
    if (routineTick != null) getWindow().getDecorView().removeCallbacks(routineTick);
    routineTick = null;
    updateSystemBack();
    if (reader != null) {
      reader.release();
      reader = null;
    }
    if ("chapter".equals(page) && renderReader()) return;

    LinearLayout shell = vertical();
    shell.setBackgroundColor(PAPER);
    SafeInsets.apply(shell, 0, 0, 0, 0);

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(page.isEmpty() ? 18 : 6), dp(3), dp(18), dp(3));
    // Only the vow flow supplies a title; an empty title means a stage that wants a labelled back
    // button only, and null means any other page.
    String venueTitle = "vow-dedication".equals(page) ? vow.stageTitle() : null;
    boolean cardVenue = "divination".equals(page) && divination.atDailyLanding();
    boolean wheelVenue = "divination".equals(page) && divination.isFirstWheelStage();
    if ("".equals(venueTitle)) {
      header.addView(labeledPracticeBack(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
    } else if (venueTitle != null) {
      header.addView(iconButton(R.drawable.practice_caret_left,
          t("Back", "返回", "返回"), this::onBackPressed), new LinearLayout.LayoutParams(dp(44), dp(44)));
      TextView title = text(venueTitle, 17);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setGravity(Gravity.CENTER);
      if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
      header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      header.addView(new View(this), new LinearLayout.LayoutParams(dp(44), 1));
    } else {
    if (cardVenue) header.addView(labeledPracticeBack(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
    else if ("vow-dedication".equals(page)) {
      header.addView(iconButton(R.drawable.practice_caret_left, t("Back", "返回", "返回"), this::onBackPressed),
          new LinearLayout.LayoutParams(dp(34), dp(44)));
    } else if (!page.isEmpty()) {
      header.addView(iconButton(R.drawable.practice_caret_left, t("Back", "返回", "返回"), this::onBackPressed),
          new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

    // With the product API configured the header shows the lotus mark and a tagline; without it a
    // plain word mark at a larger size.
    if (product.configured()) {
      ImageView seal = new ImageView(this);
      seal.setImageResource(R.drawable.mingrize_lotus);
      seal.setPadding(0, 0, dp(3), 0);
      seal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      header.addView(seal, new LinearLayout.LayoutParams(dp(35), dp(32)));
    }
    TextView logo = text(product.configured() ? t("Live the vow, find stillness", "本愿为心，安住日常",
        "本願為心，安住日常") : "mingrize.", product.configured() ? 17 : 24);
    logo.setTypeface(Typeface.create("en".equals(language) ? "sans-serif" : "serif", Typeface.BOLD));
    logo.setMaxLines(2);
    logo.setPadding(0, 0, 0, 0);
    header.addView(logo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The search shortcut appears only on tab roots and moves to Classics with focusSearch set so
    // the search box takes focus.
    if (page.isEmpty()) {
      ImageButton search = iconButton(R.drawable.practice_magnifying_glass, t("Search classics", "搜索经典", "搜尋經典"),
          () -> {
            focusSearch = true;
            select("classics");
          });
      header.addView(search, new LinearLayout.LayoutParams(dp(44), dp(44)));
    }
    // A tap opens the popup menu, because setOnClickListener replaces the listener button()
    // installed. The pill background appears only on Today's root and the contemplation page.
    Button languageButton = button(languageName(), false, this::chooseLanguage);
    languageButton.setOnClickListener(this::showLanguageMenu);
    languageButton.setBackground(page.isEmpty() && "today".equals(tab) || "contemplation".equals(page) ?
        pressable(PracticeColors.LANGUAGE, 24, 0) : null);
    languageButton.setMinWidth(0);
    languageButton.setTextSize(15);
    languageButton.setPadding(dp(10), 0, dp(10), 0);
    languageButton.setSingleLine();
    languageButton.setCompoundDrawablePadding(dp(4));
    languageButton.setCompoundDrawablesRelative(null, null,
        icon(R.drawable.practice_caret_down, 13, INK), null);
    languageButton.setContentDescription(t("Choose language", "选择语言", "選擇語言"));
    header.addView(languageButton);
    }
    // The divination daily landing with the daily design draws its own header, so the shared one
    // is left out there.
    boolean hasDailyDesign = "divination".equals(page) && divination.hasDailyDesign();
    if (!hasDailyDesign || !cardVenue) shell.addView(header);

    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    content = vertical();
    // Today's root in a configured build starts the content close under the header, leaving room
    // for the hero.
    int top = page.isEmpty() && "today".equals(tab) && product.configured() ? 3 : 12;
    content.setPadding(dp(18), dp(top), dp(18), dp(12));
    content.setClipToPadding(false);
    scroll.addView(content);
    shell.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    archiveFooter = vertical();
    archiveFooter.setPadding(dp(20), 0, dp(20), 0);
    shell.addView(archiveFooter);

    LinearLayout tabs = new LinearLayout(this);
    tabs.setPadding(dp(14), dp(6), dp(14), dp(6));
    // With the daily divination design the bar has five tabs including divination and Practice is
    // always the highlighted one; otherwise four tabs, with theme pages highlighting Classics and
    // other pages their own tab.
    String[] names = hasDailyDesign ?
        new String[] {"today", "practice", "classics", "divination", "you"} :
        new String[] {"today", "classics", "practice", "you"};
    int[] icons = hasDailyDesign ?
        new int[] {R.drawable.practice_record, R.drawable.practice_flower_lotus,
            R.drawable.practice_book_open, R.drawable.practice_divination_wheel,
            R.drawable.practice_user} :
        new int[] {R.drawable.practice_record, R.drawable.practice_book_open,
            R.drawable.practice_praying_hands, R.drawable.practice_user};
    for (int index = 0; index < names.length; index++) {
      String name = names[index];
      boolean selected = (hasDailyDesign ? "practice" : page.startsWith("passage-theme") ?
          "classics" : tab).equals(name);
      tabs.addView(tabButton(name, icons[index], selected, hasDailyDesign),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
    View divider = new View(this);
    divider.setBackgroundColor(PracticeColors.BORDER);
    // Timed practice in progress and focused reflection hide the tab bar.
    boolean screenOwnsTabs = (isTimedPage(page) &&
        (local.optJSONObject(timedKey("movement".equals(page))) != null || timedGuide != null || timedResultId != null)) ||
        ("situation".equals(page) && reflection.focused());
    // Immersive divination stages, titled vow stages and screens that own the tab bar get no
    // divider and no tabs.
    if (!cardVenue && !wheelVenue && venueTitle == null && !screenOwnsTabs) {
      shell.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
      shell.addView(tabs);
    }
    // The shell is attached before the page builder runs; builders add to content and
    // archiveFooter, which already sit in the attached tree.
    setContentView(shell);

    // Each page case fills content; an unknown page, including the empty root, falls to the tab
    // switch.
    switch (page) {
      case "session" -> session();
      case "vow-dedication" -> vow.render(content, archiveFooter);
      case "contemplation", "movement", "contemplation-rest",
          "contemplation-active" -> timedPractice("movement".equals(page));
      case "guide" -> practiceGuide();
      case "guide-movement" -> guideMovement();
      case "guide-about" -> guideAbout();
      case "guide-lessons" -> guideLessons();
      case "guide-detail" -> guideDetail();
      case "records" -> records();
      case "vow-trace" -> vowTrace();
      case "record-detail" -> archiveRecord();
      case "chapter" -> classics();
      case "book" -> book();
      case "volume" -> volume();
      case "bookmarks" -> bookmarks(true);
      case "passage-entry" -> passageEntry();
      case "passage" -> passage();
      case "passage-receipt" -> passageReceipt();
      case "passage-themes" -> passageThemes();
      case "passage-books" -> passageBooks();
      case "passage-methods" -> passageMethods();
      case "passage-saved" -> savedPassages();
      case "passage-bookmarks" -> bookmarks(true);
      case "situation" -> reflection.view(content);
      case "routine" -> routine();
      case "divination" -> divination.render(content);
      default -> {
        switch (tab) {
          case "classics" -> classics();
          case "practice" -> paths();
          case "you" -> you();
          default -> today();
        }
      }
    }
    // Appended after any page content so a storage failure is visible on whichever screen it
    // happened.
    if (storageIssue || localDataUnreadable) detail(t("This device could not read or save your local practice data.", "本机未能读取或保存修持数据。", "本機未能讀取或儲存修持資料。"));
  }

  /**
   * The divination tab calls divination.returnToHome instead of select, so it leaves the tab field
   * unchanged; every other cell selects its own tab.
   */
  private View tabButton(String name, int resId, boolean selected,
      boolean daily) {
    final boolean divinationTab = "divination".equals(name);
    String tabLabel = divinationTab ? t("Divination", "占察",
        "占察") : daily && "today".equals(name) ?
        t("Home", "首页", "首頁") : label(name);
    LinearLayout cell = vertical();
    cell.setGravity(Gravity.CENTER);
    cell.setMinimumHeight(dp(54));
    cell.setBackground(pressable(0, 12, 0));
    cell.setOnClickListener(ignored -> {
      if (divinationTab) divination.returnToHome();
      else select(name);
    });
    cell.setFocusable(true);
    cell.setSelected(selected);
    cell.setContentDescription(tabLabel);
    // Reports the cell to accessibility services as a button, since a LinearLayout carries no role
    // of its own.
    cell.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
    ImageView icon = new ImageView(this);
    icon.setScaleType(ImageView.ScaleType.CENTER);
    icon.setImageDrawable(icon(resId, 24, selected ? PracticeColors.TAB_SELECTED : PracticeColors.TAB_IDLE));
    if (selected) icon.setBackground(surface(PracticeColors.TAB_HIGHLIGHT, 18, 0));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    cell.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(32)));
    TextView label = new TextView(this);
    label.setText(tabLabel);
    label.setTextColor(selected ? PracticeColors.TAB_SELECTED : PracticeColors.MUTED);
    label.setTextSize(12);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(3);
    cell.addView(label, params);
    return cell;
  }

  LinearLayout archiveFooter() { return archiveFooter; }

  /**
   * mutate gives this drawable its own state, so the tint does not change other uses of the same
   * resource. Bounds are set because setCompoundDrawablesRelative, unlike its IntrinsicBounds
   * variant, draws with the bounds already on the drawable.
   */
  Drawable icon(int resId, int size, int color) {
    Drawable drawable = getDrawable(resId).mutate();
    drawable.setTint(color);
    drawable.setBounds(0, 0, dp(size), dp(size));
    return drawable;
  }

    /**
     * Transparent image button whose label exists only as a content description for screen
     * readers.
     */
    private ImageButton iconButton(int icon, String label, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(icon(icon, 23, INK));
        button.setBackgroundColor(0);
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void line() {
        View divider = new View(this);
        divider.setBackgroundColor(PracticeColors.BORDER);
        content.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    /**
     * Fixed vertical spacer; the 1 px width keeps it from taking horizontal room.
     */
    private void gap(int height) {
        content.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Section title in GREEN, marked as a heading for accessibility where the API allows.
     */
    private void sectionTitle(String text) {
        TextView title = text(text, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(GREEN);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        content.addView(title);
    }

    /**
     * Row with icon, bold title, optional muted subtitle and a trailing caret, followed by a
     * divider; a null or empty subtitle adds nothing.
     */
    private void menuRow(String title, String subtitle, int icon, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(51));
        row.setPadding(dp(5), dp(6), dp(5), dp(6));
        ImageView art = new ImageView(this);
        art.setImageDrawable(icon(icon, 24, INK));
        row.addView(art, new LinearLayout.LayoutParams(dp(25), dp(25)));
        LinearLayout labels = vertical();
        labels.setPadding(dp(14), 0, dp(6), 0);
        TextView name = text(title, 16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setPadding(0, 0, 0, 0);
        labels.addView(name);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = text(subtitle, 13);
            detail.setTextColor(PracticeColors.MUTED);
            detail.setPadding(0, 0, 0, 0);
            labels.addView(detail);
        }
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arrow = new ImageView(this);
        arrow.setImageDrawable(icon(R.drawable.practice_caret_right, 14, INK));
        row.addView(arrow, new LinearLayout.LayoutParams(dp(17), dp(19)));
        row.setOnClickListener(v -> action.run());
        row.setFocusable(true);
        content.addView(row);
        line();
    }

    /**
     * The gallery reports the chosen portrait index back, and it is kept for the session in
     * portraitIndex.
     */
    private void portrait() {
        content.addView(new PracticePortraitGallery(this, language, portraitIndex, i -> portraitIndex = i));
    }

    /**
     * Display name of a practice path id; any id not listed, the traditional practice included,
     * gets the traditional practice name.
     */
    private String pathName(String id) {
        if ("read-a-passage".equals(id)) return t("Read a passage", "读一段经", "讀一段經");
        if ("sacred-image-contemplation".equals(id)) return t("Sacred image contemplation", "圣像观想", "聖像觀想");
        if ("mindful-movement".equals(id)) return t("Mindful movement", "动功安住", "動功安住");
        if ("practice-in-the-moment".equals(id)) return t("Practice in the moment", "遇事即修", "遇事即修");
        if ("morning-vow".equals(id)) return t("Morning vow", "晨起发愿", "晨起發願");
        if ("evening-dedication".equals(id)) return t("Evening dedication", "睡前回向", "睡前回向");
        if ("vow-dedication".equals(id)) return t("Vow & Dedication", "发愿回向", "發願回向");
        if ("daily-original-vow-practice".equals(id)) {
            return t("Ksitigarbha’s Original Vow", "地藏菩萨本愿法门", "地藏菩薩本願法門");
        }
        return t("Traditional Ksitigarbha practice", "传统地藏修持", "傳統地藏修持");
    }

    /**
     * Ritual session draft, or null when no session is in progress.
     */
    private JSONObject draft() {
        return local.optJSONObject("draft");
    }

    private String resume() {
        return t("Resume practice", "继续修持", "繼續修持");
    }

    /**
     * Configured builds use productToday. Otherwise a simple home: art, greeting, portrait
     * gallery, a button that resumes a session draft or opens Practice, two ritual shortcuts and a
     * reading row.
     */
    private void today() {
        if (product.configured()) {
            productToday();
            return;
        }
        FrameLayout hero = new FrameLayout(this);
        ImageView art = new ImageView(this);
        // A missing image leaves the hero without art rather than failing.
        try (InputStream input = getAssets().open("lotus-leaves.png")) {
            art.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException ignored) {
        }
        art.setScaleType(ImageView.ScaleType.FIT_START);
        art.setAlpha(0.66f);
        hero.addView(art, new FrameLayout.LayoutParams(dp(175), dp(135),
                Gravity.TOP | Gravity.RIGHT));
        LinearLayout copy = vertical();
        TextView heading = text(t(
                "Today,\nfind stillness.",
                "今日，\n安住身心。",
                "今日，\n安住身心。"),
                33);
        heading.setTypeface(Typeface.create("en".equals(language) ? "sans-serif" : "serif", Typeface.BOLD));
        heading.setLineSpacing(0, 0.93f);
        copy.addView(heading);
        TextView begin = text(t(
                "Begin with a passage. Carry the vow into your day.",
                "从一段经文开始，把愿心带入日常。",
                "從一段經文開始，把願心帶入日常。"), 15);
        begin.setTextColor(PracticeColors.MUTED);
        copy.addView(begin);
        hero.addView(copy);
        content.addView(hero);
        gap(15);
        portrait();
        gap(17);
        Button action = action(draft() == null
                ? t("Begin today’s practice", "开始今日修持", "開始今日修持")
                : resume(), true, () -> {
            if (draft() == null) select("practice"); else open("session");
        });
        action.setGravity(Gravity.CENTER);
        action.setTextSize(17);
        action.setMinHeight(dp(48));
        Drawable arrow = icon(R.drawable.practice_arrow_right, 22, Color.WHITE);
        action.setCompoundDrawablesRelative(null, null, arrow, null);
        LinearLayout featured = new LinearLayout(this);
        featured.addView(homeDoor(t("Traditional recitation", "传统读诵", "傳統讀誦"),
                R.drawable.practice_book_open, () -> begin("traditional-ksitigarbha-practice")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        featured.addView(homeDoor(t("Daily ritual", "日用仪轨", "日用儀軌"),
                R.drawable.practice_flower_lotus,
                () -> begin("daily-original-vow-practice")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(featured);
        gap(7);
        line();
        // A saved reading position picks the book and chapter; without one, the default book's
        // first chapter is offered. Nothing is added when the book or its first chapter is missing
        // from the pack.
        JSONObject position = local.optJSONObject("position");
        String bookId = position == null
                ? "ksitigarbha-fundamental-vows" : position.optString("book", "ksitigarbha-fundamental-vows");
        JSONObject book = entry(bookId, array(pack, "items"));
        if (book == null) return;
        JSONArray chapters = array(book, "chapters");
        JSONObject chapter = position == null ? null : find(chapters, position.optString("chapter"));
        // Without a saved chapter, the first chapter is offered.
        JSONObject shown = chapter == null ? chapters.optJSONObject(0) : chapter;
        if (shown == null) return;
        String bookTitle = book.optString("title");
        // A position saved under an older pack can map through anchor aliases; null opens the
        // reader at the chapter start.
        String anchor = chapter == null ? null : resolveParagraph(book, chapter, position);
        menuRow(t(
                chapter == null ? "Start reading" : "Continue reading",
                chapter == null ? "开始阅读" : "接着读",
                chapter == null ? "開始閱讀" : "接著讀"),
                bookTitle + (chapter == null ? "" : "\n" + shown.optString("title")),
                R.drawable.practice_book_open,
                () -> read(bookId, shown.optString("id"), anchor));
    }

    /**
     * The Song typefaces are loaded from assets on first use and cached; English and unknown
     * locales get the system serif.
     */
    private Typeface song(String locale) {
        if ("zh-CN".equals(locale)) {
            if (songSimplified == null) songSimplified =
                    Typeface.createFromAsset(getAssets(), "MingrizeSongSC-Regular.otf");
            return songSimplified;
        }
        if ("zh-TW".equals(locale)) {
            if (songTraditional == null) songTraditional =
                    Typeface.createFromAsset(getAssets(), "MingrizeSongTC-Regular.otf");
            return songTraditional;
        }
        return Typeface.SERIF;
    }

    /**
     * True for the larger-text setting or a system font scale of at least 1.3; layouts then trade
     * density for room.
     */
    private boolean roomyText() {
        return largeText || getResources().getConfiguration().fontScale >= 1.3f;
    }

    private void productToday() {
        // Hero height is screen height minus 585 dp, clamped to 158..233: a 700 dp screen gives
        // 115, raised to 158; an 800 dp screen gives 215; a 900 dp screen gives 315, cut to 233.
        hero("today-hero.jpg",
                t("Today,\nfind stillness.", "今日，\n安住身心。", "今日，\n安住身心。"),
                t("Begin with a passage. Carry the vow into your day.",
                "从一段经文开始，把愿心带入日常。",
                "從一段經文開始，把願心帶入日常。"),
                Math.max(158, Math.min(233, getResources().getConfiguration().screenHeightDp - 585)), false);
        gap(14);
        dailyScripture();
        gap(14);
        // labels, icons and targets are parallel arrays of six tiles, indexed by the same position
        // below.
        String[] labels = {pathName("read-a-passage"), pathName("sacred-image-contemplation"),
                pathName("mindful-movement"), pathName("practice-in-the-moment"),
                t("Vow & Dedication", "发愿回向", "發願回向"),
                t("Ksitigarbha Divination", "地藏占察", "地藏占察")};
        int[] icons = {R.drawable.practice_book_open, R.drawable.practice_seated_sacred,
                R.drawable.practice_open_arms, R.drawable.practice_leaf,
                R.drawable.practice_day_night, R.drawable.practice_divination_wheel};
        String[] targets = {"passage-entry", "contemplation", "movement",
                "situation", "vow-dedication", "divination"};
        // Two columns for large text or narrow English screens, otherwise three.
        int columns = roomyText() || "en".equals(language)
                && getResources().getConfiguration().screenWidthDp <= 380 ? 2 : 3;
        // Six tiles divide evenly into 2 or 3 columns, so every index stays within bounds: two
        // columns give rows starting at 0, 2 and 4, three at 0 and 3. Positions 4 and 5 get the
        // gold icon tint.
        for (int row = 0; row < 6; row += columns) {
            if (row > 0) gap(10);
            LinearLayout line = new LinearLayout(this);
            line.setBaselineAligned(false);
            for (int column = 0; column < columns; column++) {
                int index = row + column;
                if (column > 0) {
                    line.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
                }
                int color = index >= 4 ? PracticeColors.ANTIQUE_GOLD : PracticeColors.TILE_ICON;
                // The passage tile goes through openPassageEntry so the entry flow remembers this
                // page as its origin; the others call open.
                homeTile(line, labels[index], icons[index], color,
                        index == 0 ? this::openPassageEntry
                                : () -> open(targets[index]));
            }
            content.addView(line);
        }
    }

    /**
     * Picture header with overlaid title and lead. With roomy text the copy goes above a shorter
     * 128 dp image instead. Otherwise the frame spans the full width by cancelling the content's
     * 18 dp side padding with negative margins, and on Today's root its weight also takes leftover
     * height.
     */
    void hero(String asset, String title, String lede,
              int height, boolean emphasized) {
        FrameLayout frame = new FrameLayout(this);
        ImageView background = artwork(asset);
        frame.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout copy = vertical();
        copy.setPadding(dp(20), dp(9), dp(20), 0);
        TextView heading = text(title, 34);
        Typeface base = "en".equals(language)
                ? Typeface.create("serif", Typeface.BOLD) : song(language);
        heading.setTypeface(emphasized ? Typeface.create(base, Typeface.BOLD) : base);
        heading.setTextLocale(Locale.forLanguageTag(language));
        heading.setIncludeFontPadding(false);
        heading.setPadding(0, 0, 0, 0);
        heading.setLineSpacing(dp(1), 1f);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        copy.addView(heading);
        TextView lead = text(lede, 15);
        lead.setPadding(0, dp(7), 0, 0);
        copy.addView(lead);
        if (roomyText()) {
            content.addView(copy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            background.setAlpha(0.75f);
            content.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(128)));
            return;
        }
        // Emphasized headers keep the text to 61 percent of the screen width, leaving the right
        // side of the picture clear; -1 is MATCH_PARENT.
        int textWidth = emphasized ? dp(getResources().getConfiguration().screenWidthDp * 0.61f) : -1;
        frame.addView(copy, new FrameLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height));
        parameters.leftMargin = parameters.rightMargin = -dp(18);
        if (page.isEmpty() && "today".equals(tab)) parameters.weight = 1f;
        content.addView(frame, parameters);
    }

    /**
     * Returns null for a missing or unreadable asset; the image view then stays empty.
     */
    Bitmap loadArtwork(String name) {
        try (InputStream input = getAssets().open(name)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException exception) {
            return null;
        }
    }

    ImageView artwork(String name) {
        return artwork(loadArtwork(name));
    }

    /**
     * Center-crops the bitmap and hides the image from accessibility services as decoration.
     */
    ImageView artwork(Bitmap bitmap) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Icon-above-label tile for the home grid; minimum widths are cleared so weight alone divides
     * the row.
     */
    private void homeTile(LinearLayout line, String title, int icon, int color,
                          Runnable action) {
        Button tile = button(title, false, action);
        tile.setBackground(pressable(CARD, 16f, PracticeColors.BORDER));
        tile.setMinimumWidth(0);
        tile.setMinWidth(0);
        tile.setMinHeight(dp(roomyText() ? 112 : 94));
        tile.setPadding(dp(4), dp(10), dp(4), dp(10));
        tile.setTextSize(15 + (largeText ? 2 : 0));
        tile.setGravity(Gravity.CENTER);
        tile.setCompoundDrawablePadding(dp(7));
        tile.setCompoundDrawablesRelative(null, icon(icon, 26, color), null, null);
        line.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Starts loading today's quotes when needed and creates the card; fillDailyCard draws whatever
     * state exists now and runs again when the load finishes or the quote changes.
     */
    private void dailyScripture() {
        loadDailyScripture();
        dailyCard = vertical();
        dailyCard.setBackground(surface(PracticeColors.SCRIPTURE, 17f, PracticeColors.SCRIPTURE_BORDER));
        dailyCard.setPadding(dp(16), dp(9), dp(16), dp(13));
        fillDailyCard();
        content.addView(dailyCard);
    }

    /**
     * Redraws the card in place and restarts rotation. With no quote for today it shows a retry
     * button, which clears the failure so the next render loads again, or else a loading line.
     */
    private void fillDailyCard() {
        stopDailyRotation();
        if (dailyCard == null) return;
        dailyCard.removeAllViews();
        TextView title = text(t("Daily scripture", "每日经文", "每日經文"), 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        dailyCard.addView(header);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        JSONObject quote = dailyQuote();
        if (quote == null) {
            if (dailyFailure != null) {
                dailyCard.addView(button(t(
                        "Retry daily scripture", "重试每日经文", "重試每日經文"),
                        false, () -> {
                    dailyFailure = null;
                    render();
                }));
            } else {
                dailyCard.addView(text(t("Loading…", "正在读取…", "正在讀取…"), 14));
            }
            return;
        }
        // Navigation controls appear only with more than one quote.
        if (dailyQuotes.length() > 1) addDailyControls(header);
        LinearLayout body = vertical();
        body.setBackground(pressable(0, 8f, 0));
        body.setOnClickListener(v -> showDailySource());
        body.setFocusable(true);
        String locale = quote.optString("textLocale", language);
        TextView text = text(quote.optString("text"), 25);
        text.setTypeface(song(locale));
        text.setTextLocale(Locale.forLanguageTag(locale));
        text.setMaxLines(roomyText() ? 4 : 3);
        if (!roomyText()) text.setMinLines(3);
        text.setIncludeFontPadding(false);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(0, 0, 0, 0);
        body.addView(text);
        TextView source = text(dailySource(quote), 13);
        source.setTextColor(PracticeColors.SCRIPTURE_SOURCE);
        source.setPadding(0, 0, 0, 0);
        TextView more = text(t("Read in context", "查看原文", "查看原文"), 13);
        more.setTextColor(GREEN);
        more.setTypeface(Typeface.DEFAULT_BOLD);
        more.setPadding(0, 0, 0, 0);
        more.setGravity(Gravity.END);
        more.setCompoundDrawablePadding(dp(4));
        more.setCompoundDrawablesRelative(null, null,
                icon(R.drawable.practice_caret_right, 12, GREEN), null);
        // Source and link share one row only if the widest source among all loaded quotes fits
        // beside the link in the screen width less 68 dp; measuring every quote keeps one
        // arrangement while the card rotates.
        int widest = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        more.measure(widest, widest);
        int available = dp(getResources().getConfiguration().screenWidthDp - 68);
        float widestSource = 0f;
        for (int i = 0; i < dailyQuotes.length(); i++) {
            JSONObject item = dailyQuotes.optJSONObject(i);
            if (item != null) {
                widestSource = Math.max(widestSource,
                        source.getPaint().measureText(dailySource(item)));
            }
        }
        LinearLayout footer = new LinearLayout(this);
        footer.setPadding(0, dp(7), 0, 0);
        if (widestSource + more.getMeasuredWidth() + dp(8) <= available && !roomyText()) {
            footer.setGravity(Gravity.CENTER_VERTICAL);
            footer.addView(source, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            footer.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            footer.setOrientation(LinearLayout.VERTICAL);
            footer.addView(source);
            LinearLayout.LayoutParams moreRow =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            moreRow.gravity = Gravity.END;
            footer.addView(more, moreRow);
        }
        body.addView(footer);
        dailyCard.addView(body);
        scheduleDailyRotation();
    }

    /**
     * Source line: the title, wrapped in Chinese title marks for Chinese unless already wrapped,
     * then the chapter title when the pack knows that work and chapter.
     */
    private String dailySource(JSONObject quote) {
        String scripture = quote.optString("scriptureTitle");
        if (!"en".equals(language) && !scripture.startsWith("《")) {
            scripture = "《" + scripture + "》";
        }
        JSONObject work = entry(quote.optString("scriptureId"), array(pack, "items"));
        JSONObject chapter = work == null ? null
                : find(array(work, "chapters"), quote.optString("chapterId"));
        String location = chapter == null ? "" : chapter.optString("title");
        return location.isEmpty() ? scripture : scripture + " · " + location;
    }

    /**
     * Opens the quote at its place in the reader; when the anchor does not resolve against the
     * current pack the text is shown in a dialog instead.
     */
    private void showDailySource() {
        JSONObject quote = dailyQuote();
        if (quote != null && !openDailyQuote()) {
            new AlertDialog.Builder(this)
                    .setTitle(dailySource(quote))
                    .setMessage(quote.optString("text"))
                    .setPositiveButton(t("Close", "关闭", "關閉"), null)
                    .show();
        }
    }

    /**
     * The pause toggle appears only while automatic rotation is allowed; previous and next are
     * disabled at the ends instead of wrapping, and the counter is one-based.
     */
    private void addDailyControls(LinearLayout row) {
        if (allowDailyRotation()) {
            boolean paused = dailyRotationPaused;
            int iconId = paused ? R.drawable.practice_play : R.drawable.practice_pause;
            String label = paused
                    ? t("Resume quote rotation", "继续轮播", "繼續輪播")
                    : t("Pause quote rotation", "暂停轮播", "暫停輪播");
            addDailyControl(row, iconId, label, true, () -> {
                dailyRotationPaused = !paused;
                fillDailyCard();
            });
        }
        addDailyControl(row, R.drawable.practice_arrow_left,
                t("Previous quote", "上一句", "上一句"), quoteIndex > 0,
                () -> changeDailyQuote(quoteIndex - 1));
        TextView counter = text(quoteIndex + 1 + "/" + dailyQuotes.length(), 13);
        counter.setTextColor(PracticeColors.SCRIPTURE_SOURCE);
        row.addView(counter);
        addDailyControl(row, R.drawable.practice_arrow_right,
                t("Next quote", "下一句", "下一句"), quoteIndex + 1 < dailyQuotes.length(),
                () -> changeDailyQuote(quoteIndex + 1));
    }

    /**
     * Disabled controls are dimmed to 40 percent so their state is visible.
     */
    private void addDailyControl(LinearLayout row, int iconId, String label, boolean enabled,
            Runnable action) {
        ImageButton control = iconButton(iconId, label, action);
        control.setImageDrawable(icon(iconId, 17, PracticeColors.SCRIPTURE_SOURCE));
        control.setEnabled(enabled);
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
        if (dailyRotation != null) getWindow().getDecorView().removeCallbacks(dailyRotation);
        dailyRotation = null;
    }

    /**
     * Posts one rotation 15 seconds ahead; each rotation calls fillDailyCard, which schedules the
     * next, so the chain runs until a condition fails or render stops it. Advancing wraps: with
     * three quotes, index 2 moves to 0.
     */
    private void scheduleDailyRotation() {
        if (!foreground || dailyRotationPaused || !allowDailyRotation()
                || dailyQuotes.length() < 2) return;
        dailyRotation = () -> {
            // Checked again when the runnable fires because the card, foreground state or
            // accessibility may have changed during the delay.
            if (dailyCard == null || !foreground || !allowDailyRotation()) return;
            // A new day invalidates the loaded quotes.
            if (dailyQuote() == null) {
                loadDailyScripture();
                return;
            }
            changeDailyQuote((quoteIndex + 1) % dailyQuotes.length());
        };
        getWindow().getDecorView().postDelayed(dailyRotation, 15000L);
    }

    /**
     * Returns null when the loaded quotes belong to another language, time zone or day, so stale
     * quotes are never shown.
     */
    private JSONObject dailyQuote() {
        if (!dailyIdentity().equals(dailyKey)) return null;
        return dailyQuotes.optJSONObject(quoteIndex);
    }

    private boolean openDailyQuote() {
        JSONObject quote = dailyQuote();
        return quote != null && openScriptureAnchor(quote);
    }

    /**
     * Language tag, zone id and ISO local date joined by slashes; a change in any part makes
     * loaded quotes stale.
     */
    private String dailyIdentity() {
        ZoneId zone = ZoneId.systemDefault();
        return language + "/" + zone.getId() + "/" + LocalDate.now(zone);
    }

    /**
     * Fetches quotes for the current identity unless they are loaded, in flight or already failed.
     * The date is fixed before the request, and the response and each item must match it and the
     * requested language, so a reply straddling midnight is rejected. One bad item discards the
     * whole set.
     */
    private void loadDailyScripture() {
        final String identity = dailyIdentity();
        if (identity.equals(dailyKey) || identity.equals(dailyRequest)
                || identity.equals(dailyFailure)) return;
        final String locale = language;
        final String zone = ZoneId.systemDefault().getId();
        final String date = LocalDate.now(ZoneId.of(zone)).toString();
        dailyRequest = identity;
        worker.execute(() -> {
            JSONArray items;
            try {
                JSONObject response = product.dailyScripture(locale, zone);
                items = response.getJSONArray("items");
                if (!date.equals(response.getString("date")) || items.length() == 0)
                    throw new JSONException("Invalid daily scripture");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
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
                // Ignored unless it answers the request still recorded in dailyRequest; a request
                // for a newer identity replaces it.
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
                // Only Today's root, or the passage page while on the Today tab, redraws; other
                // screens show the quotes when they next render.
                if ("today".equals(tab) && (page.isEmpty() || "passage".equals(page))) render();
            });
        });
    }

    /**
     * Formats seconds as HH:MM:SS; 3725 gives 01:02:05.
     */
    private String durationLabel(long seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The duration is stored per timed kind and shown when preparation renders; a failed commit
     * keeps the old value and skips the render.
     */
    private void editTimedDuration(boolean movement, int seconds) {
        choosePracticeDuration(timedDurationTitle(movement), seconds, value -> {
            if (prefs.edit().putInt(timedDurationKey(movement), value).commit()) {
                render();
            }
        });
    }

    /**
     * Hour, minute and second pickers, up to 23:59:59. The positive button's listener is replaced
     * after show so a zero total can be refused with a toast while the dialog stays open; the
     * builder's own button handling would dismiss it first.
     */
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
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            // Clearing focus commits a value typed into a picker's text field before getValue
            // reads it.
            hours.clearFocus();
            minutes.clearFocus();
            rest.clearFocus();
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

    /**
     * Each book opens the reading methods scoped to it.
     */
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

    /**
     * Offers themes, random reading in three modes, or chapter browsing for themeBookId; with no
     * book set only the heading is drawn.
     */
    private void passageMethods() {
        heading(t("Choose how to read", "选择阅读方式", "選擇閱讀方式"), true);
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

    /**
     * Records the current page as the book's origin so back from book returns to the passage flow.
     */
    private void browsePassageChapters() {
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

    /**
     * Entry screen of the passage flow: random, by classic, by theme, resume and bookmarks.
     */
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
        // Enabled only when one of its three targets exists; with only a position, a tap still
        // does nothing if that chapter is gone from the pack.
        resume.setEnabled(draft != null || position != null
                || array(local, "pausedPassages").length() > 0);
        content.addView(resume);
        if (array(local, "bookmarks").length() > 0)
            menuRow(t("Bookmarks", "我的收藏", "我的收藏"), null, R.drawable.practice_star,
                    () -> open("passage-bookmarks"));
    }

    /**
     * Resets search, layout and the themed question result, cancels any passage request, then
     * loads themes for the scope, null meaning all books.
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

    /**
     * Captures language, scope and search before queueing, shows the loading state, then applies
     * the reply only if it is the newest request, the language is unchanged and a theme page is
     * still open. A failed fetch or validation sets themeFailed.
     */
    private void fetchPassageThemes() {
        final int request = ++themeRequest;
        final String locale = language;
        final String scope = themeBookId;
        final String search = themeSearch;
        themeLocale = locale;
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
                if (isDestroyed() || isFinishing() || request != themeRequest
                        || !language.equals(locale)
                        || !page.startsWith("passage-theme")) return;
                themeFailed = completed == null;
                if (completed != null) {
                    themeItems = completed.optJSONArray("items");
                    themeGroups = completed.optJSONArray("groups");
                }
                render();
            });
        });
    }

    /**
     * Throws unless the response fits the shape the screens rely on. Versions are eight digits, -r
     * and a revision from 1 to 999999 with no leading zero. In theme lists each item needs a
     * unique id, title and description, and its groupId must name a listed group, or be absent
     * when no groups are sent.
     */
    private void validateThemePage(JSONObject response, String scope, boolean random,
            String locale) throws JSONException {
        String version = response.getString("contentVersion");
        if (!version.matches(
                "[0-9]{8}-r[1-9][0-9]{0,5}")) {
            throw new JSONException("Invalid theme content version");
        }
        JSONArray array = response.getJSONArray("items");
        if (random && array.length() > 1) throw new JSONException("Invalid random result count");
        Set<String> labels = new HashSet<>();
        Set<String> groups = new HashSet<>();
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
                if (!validThemeLabel(row, labels) || (response.has("groups")
                        ? !groups.contains(row.getString("groupId"))
                        : row.has("groupId")))
                    throw new JSONException("Invalid theme");
                continue;
            }
            String text = row.getString("text");
            Object offset = row.get("offsetUtf16");
            Object length = row.get("lengthUtf16");
            // Offsets must be JSON numbers with an integral value from 0 to 1,000,000, so 12.5 or
            // -1 is rejected. The length must equal the text's UTF-16 length, ids must be
            // lowercase dash-joined words of at most 128 characters, and the item must match the
            // requested locale, the response version and, when set, the requested book.
            if (!(offset instanceof Number) || !(length instanceof Number))
                throw new JSONException("Invalid UTF-16 range");
            double offsetValue = ((Number) offset).doubleValue();
            double lengthValue = ((Number) length).doubleValue();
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

    /**
     * labels.add doubles as a duplicate check: a second row with the same id fails.
     */
    private boolean validThemeLabel(JSONObject row, Set<String> labels)
            throws JSONException {
        String id = row.getString("id");
        return id.matches("(?=.{1,128}$)[a-z0-9]+(?:-[a-z0-9]+)*")
                && labels.add(id)
                && !row.getString("title").trim().isEmpty()
                && !row.getString("description").trim().isEmpty();
    }

    /**
     * Theme screen: header, question search, optional search chip and the theme tiles, grouped or
     * flat.
     */
    private void passageThemes() {
        // Data in another language is refetched after this render ends; fetching here would call
        // render while render is still running.
        if (!language.equals(themeLocale)) {
            content.post(() -> {
                if (page.startsWith("passage-theme")) showPassageThemes(themeBookId);
            });
            return;
        }
        themeDirectoryHeader();
        action(t("Find scripture by question", "按问题找经文", "按問題找經文"), false, this::showKnowledgeQuestion);
        if (themedKnowledge != null && language.equals(themedKnowledge.locale)) displayKnowledge(themedKnowledge);
        if (!themeSearch.isEmpty()) {
            action(themeSearch + "  ·  " + t("Clear search", "清除搜索", "清除搜尋"), false, () -> {
                themeSearch = "";
                fetchPassageThemes();
            });
        }
        if (themeFailed) {
            detail(t("Unable to load themed passages.", "暂时无法读取主题经文。", "暫時無法讀取主題經文。"));
            action(t("Try again", "重试", "重試"), true, this::fetchPassageThemes);
            return;
        }
        if (themeItems == null) {
            detail(t("Loading…", "正在读取…", "正在讀取…"));
            return;
        }
        if (themeItems.length() == 0) detail(t("No matching passages are available.", "暂无符合条件的经文。", "暫無符合條件的經文。"));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < themeItems.length(); i++) {
            items.add(themeItems.optJSONObject(i));
        }
        // The flat layout is used when chosen, during a search, or when no groups were sent;
        // otherwise each group with at least one item gets its own card.
        if (flatThemes || !themeSearch.isEmpty() || themeGroups == null) {
            addThemeTiles(content, items, false);
            return;
        }
        for (int i = 0; i < themeGroups.length(); i++) {
            JSONObject group = themeGroups.optJSONObject(i);
            String groupId = group.optString("id");
            List<JSONObject> groupItems = new ArrayList<>();
            for (JSONObject item : items) {
                if (groupId.equals(item.optString("groupId"))) groupItems.add(item);
            }
            if (groupItems.isEmpty()) continue;
            LinearLayout card = vertical();
            card.setPadding(dp(8), dp(6), dp(8), dp(7));
            card.setBackground(themeCard(-331292, 14));
            String numeral = "en".equals(language) ? "" : switch (groupId) {
                case "vow-and-altruism" -> "一、";
                case "repentance-and-discipline" -> "二、";
                case "contemplation-and-wisdom" -> "三、";
                case "steadiness-and-bodhisattva-practice" -> "四、";
                default -> "";
            };
            TextView groupTitle = text(numeral + group.optString("title"), 17);
            groupTitle.setTypeface(Typeface.create("serif", Typeface.BOLD));
            groupTitle.setCompoundDrawablesRelative(icon(themeIcon(groupId), 24, -9928375), null, null, null);
            groupTitle.setCompoundDrawablePadding(dp(7));
            if (Build.VERSION.SDK_INT >= 28) groupTitle.setAccessibilityHeading(true);
            card.addView(groupTitle);
            TextView groupDescription = text(group.optString("description"), 12);
            groupDescription.setTextColor(-11377575);
            groupDescription.setPadding(dp(30), 0, 0, dp(7));
            card.addView(groupDescription);
            addThemeTiles(card, groupItems, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(9);
            content.addView(card, params);
        }
    }

    /**
     * Header art with title and scope line, then a row of layout filters, a browse shortcut and a
     * search button.
     */
    private void themeDirectoryHeader() {
        FrameLayout hero = new FrameLayout(this);
        ImageView image = artwork("practice-theme-hero.jpg");
        image.setScaleType(ImageView.ScaleType.FIT_END);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout copy = vertical();
        copy.setGravity(Gravity.CENTER_VERTICAL);
        copy.setPadding(dp(13), dp(14), 0, dp(14));
        copy.setMinimumHeight(dp(139));
        TextView title = text(t("Read a passage", "读一段经", "讀一段經"), 25);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        copy.addView(title);
        String detail = themeBookTitle();
        copy.addView(text(detail == null ? t("Choose a theme and explore the wisdom of the classics.",
                        "按主题选择，走进经典的智慧。", "按主題選擇，走進經典的智慧。") :
                detail, 13));
        int width = getResources().getConfiguration().screenWidthDp;
        // The text column is 62 percent of the screen width less 40 dp, at least 160 dp; a 360 dp
        // screen gives 198 dp.
        int copyWidth = Math.max(160, (int) ((width - 40) * 0.62));
        hero.addView(copy, new FrameLayout.LayoutParams(dp(copyWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        hero.setBackground(themeCard(PAPER, 12));
        hero.setClipToOutline(true);
        content.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout filters = new LinearLayout(this);
        filters.setPadding(0, dp(7), 0, dp(7));
        // The first two filters switch between grouped and flat layout and show as selected only
        // while no search is active; the third opens chapters for a scoped book or the book list
        // for all books.
        filters.addView(themeFilter(themeBookId == null
                        ? t("Twenty themes", "二十主题", "二十主題")
                        : t("Theme groups", "主题分组", "主題分組"),
                !flatThemes && themeSearch.isEmpty(), () -> setThemeLayout(false)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filters.addView(themeFilter(t("All themes", "全部主题", "全部主題"),
                        flatThemes && themeSearch.isEmpty(), () -> setThemeLayout(true)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filters.addView(themeFilter(themeBookId == null ? t("Browse scriptures", "按经文浏览", "按經文瀏覽")
                        : t("Browse chapters", "按品浏览", "按品瀏覽"), false, () -> {
                    if (themeBookId != null) browsePassageChapters();
                    else {
                        booksFromThemes = true;
                        open("passage-books");
                    }
                }),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filters.addView(iconButton(R.drawable.practice_magnifying_glass, themeSearchLabel(),
                        this::showThemeSearch),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        content.addView(filters);
    }

    private String themeSearchLabel() {
        return t("Search themes or scripture", "搜索主题或经文", "搜尋主題或經文");
    }

    /**
     * The keyboard's search key presses the dialog's Search button; that button exists once the
     * dialog is shown, which happens before any key press.
     */
    private void showThemeSearch() {
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setHint(themeSearchLabel());
        input.setText(themeSearch);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(themeSearchLabel())
                .setView(input)
                .setNegativeButton(t("Cancel", "取消", "取消"), null)
                .setPositiveButton(t("Search", "搜索", "搜尋"), (picker, which) -> {
                    themeSearch = input.getText().toString().trim();
                    fetchPassageThemes();
                }).create();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        });
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Index 0 of themeIds is null for All themes, so the spinner position maps straight to a theme
     * id or to none. A previous lookup restores its theme, or index 0 when that theme is no longer
     * listed and indexOf gives -1.
     */
    private void showKnowledgeQuestion() {
        final LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(dp(20), dp(8), dp(20), 0);
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setHint(t("What would you like to explore?", "输入想查找的问题", "輸入想查找的問題"));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        if (themedKnowledge != null) input.setText(themedKnowledge.query);
        fields.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Spinner spinner = new Spinner(this);
        final List<String> themeIds = new ArrayList<>();
        final List<String> themeNames = new ArrayList<>();
        themeIds.add(null);
        themeNames.add(t("All themes", "全部主题", "全部主題"));
        if (themeItems != null) {
            for (int i = 0; i < themeItems.length(); i++) {
                JSONObject theme = themeItems.optJSONObject(i);
                if (theme == null) continue;
                themeIds.add(theme.optString("id"));
                themeNames.add(theme.optString("title"));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, themeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setContentDescription(t("Theme", "主题", "主題"));
        if (themedKnowledge != null)
            spinner.setSelection(Math.max(0, themeIds.indexOf(themedKnowledge.theme)));
        fields.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        new AlertDialog.Builder(this)
                .setTitle(t("Find scripture by question", "按问题找经文", "按問題找經文"))
                .setView(fields)
                .setNegativeButton(t("Cancel", "取消", "取消"), null)
                .setPositiveButton(t("Search", "搜索", "搜尋"), (dialog, which) ->
                        searchKnowledge(input.getText().toString().trim(), true,
                                themeBookId, themeIds.get(spinner.getSelectedItemPosition())))
                .show();
    }

    /**
     * Starts a remote scripture search tracked in themedKnowledge or classicKnowledge depending on
     * its origin; an empty query clears that slot. The reply is applied only while the same lookup
     * object is current and the language unchanged, and only the screen showing it redraws. A
     * thrown error becomes failed; an empty array means no matches.
     */
    private void searchKnowledge(String value, boolean fromThemes, String book, String theme) {
        // Only classics searches update the search box text.
        if (!fromThemes) query = value;
        if (value.isEmpty()) {
            if (fromThemes) themedKnowledge = null;
            else classicKnowledge = null;
            render();
            return;
        }
        KnowledgeLookup lookup = new KnowledgeLookup(value, language, book, theme);
        if (fromThemes) themedKnowledge = lookup;
        else classicKnowledge = lookup;
        render();
        worker.execute(() -> {
            JSONArray result = null;
            try { result = product.searchKnowledge(lookup.locale, lookup.query, lookup.book, lookup.theme); }
            catch (Exception ignored) { }
            JSONArray found = result;
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing() || !language.equals(lookup.locale)
                        || lookup != (fromThemes ? themedKnowledge : classicKnowledge)) return;
                lookup.items = found;
                lookup.failed = found == null;
                if (fromThemes ? "passage-themes".equals(page) : page.isEmpty() && "classics".equals(tab))
                    render();
            });
        });
    }

    /**
     * Shows the lookup's state: failure, searching, no matches, or one row per passage that opens
     * the reader at its anchor.
     */
    private void displayKnowledge(KnowledgeLookup lookup) {
        if (lookup.failed) {
            detail(t("Online search is temporarily unavailable.", "在线搜索暂不可用。", "線上搜尋暫不可用。"));
            return;
        }
        if (lookup.items == null) {
            detail(t("Searching scriptures…", "正在查找经文…", "正在查找經文…"));
            return;
        }
        if (lookup.items.length() == 0) {
            detail(t("No matching passages.", "暂无贴切经文。", "暫無貼切經文。"));
            return;
        }
        for (int i = 0; i < lookup.items.length(); i++) {
            JSONObject passage = lookup.items.optJSONObject(i);
            if (passage == null) continue;
            String body = passage.optString("text");
            // Texts over 240 UTF-16 units are cut to 220 code points plus an ellipsis; counting
            // code points keeps surrogate pairs whole.
            if (body.length() > 240) {
                int end = body.offsetByCodePoints(0, Math.min(220, body.codePointCount(0, body.length())));
                body = body.substring(0, end) + "…";
            }
            menuRow(body, passage.optString("scriptureTitle") + " · " +
                            passage.optString("chapterTitle"), R.drawable.practice_book_open,
                    () -> {
                        if (!openScriptureAnchor(passage))
                            Toast.makeText(this, t("Reader location is unavailable.",
                                            "暂时无法打开对应的经文位置。", "暫時無法開啟對應的經文位置。"),
                                    Toast.LENGTH_SHORT).show();
                    });
        }
    }

    /**
     * Choosing a layout also clears an active search, which needs a refetch; otherwise a render is
     * enough.
     */
    private void setThemeLayout(boolean flat) {
        flatThemes = flat;
        if (!themeSearch.isEmpty()) {
            themeSearch = "";
            fetchPassageThemes();
        } else render();
    }

    private Button themeFilter(String label, boolean selected, Runnable action) {
        Button button = button(label, selected, action);
        button.setSelected(selected);
        button.setTypeface(Typeface.create("serif", Typeface.BOLD));
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(3), dp(4), dp(3), dp(4));
        button.setMinWidth(0);
        button.setBackground(themeCard(selected ? -13737660 : -264984, 24));
        return button;
    }

    private GradientDrawable themeCard(int fill, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(radius));
        background.setStroke(dp(1), fill == -13737660 ? fill : -1253170);
        return background;
    }

    /**
     * Grouped tiles on wide Chinese screens with normal text use five columns. Otherwise the count
     * is width less 56 dp divided by 88 dp times font scale, clamped to 1..5: 360 dp at scale 1.0
     * gives 304 / 88 = 3.45, so 3. Each row's weight sum equals the column count, so a short last
     * row keeps full-row tile widths.
     */
    private void addThemeTiles(LinearLayout parent, List<JSONObject> items, boolean grouped) {
        int width = getResources().getConfiguration().screenWidthDp;
        float fontScale = getResources().getConfiguration().fontScale;
        int columns = 5;
        if (!grouped || largeText || "en".equals(language) || width < 355 || fontScale > 1.05f) {
            int availableWidth = width - 56;
            columns = Math.min(5, Math.max(1, (int) (availableWidth / (fontScale * 88f))));
        }
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(this);
                row.setWeightSum(columns);
                parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            JSONObject theme = items.get(i);
            Button tile = button(theme.optString("title"), false,
                    () -> randomPassage(new PassageScope(themeBookId, theme.optString("id"))));
            tile.setTypeface(Typeface.create("serif", Typeface.BOLD));
            tile.setMinWidth(0);
            tile.setGravity(Gravity.CENTER);
            tile.setTextSize(largeText ? 14f : 12f);
            tile.setMinHeight(dp(65));
            tile.setPadding(dp(2), dp(7), dp(2), dp(7));
            tile.setCompoundDrawablePadding(dp(3));
            tile.setCompoundDrawablesRelative(null,
                    icon(themeIcon(theme.optString("id")), 24, -6524888), null, null);
            tile.setBackground(themeCard(-133656, 10));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(dp(2), 0, dp(2), dp(4));
            row.addView(tile, params);
        }
    }

    /**
     * Icon for a theme or group id; unknown ids get the open book.
     */
    private int themeIcon(String id) {
        return switch (id) {
            case "contemplation-and-wisdom" -> R.drawable.theme_share_network;
            case "steadiness-and-bodhisattva-practice" -> R.drawable.theme_seated_sacred_figure;
            case "skillful-means" -> R.drawable.theme_hand_heart;
            case "patience" -> R.drawable.theme_mountains;
            case "compassion" -> R.drawable.theme_heart;
            case "wise-choice" -> R.drawable.theme_lightbulb;
            case "dedication" -> R.drawable.theme_arrows_clockwise;
            case "impermanence" -> R.drawable.theme_hourglass;
            case "karma" -> R.drawable.theme_scales;
            case "filial-gratitude" -> R.drawable.theme_hand_heart;
            case "steadiness" -> R.drawable.theme_seated_sacred_figure;
            case "spiritual-friends" -> R.drawable.theme_graduation_cap;
            case "diligence" -> R.drawable.theme_flame;
            case "repentance-and-discipline" -> R.drawable.theme_drop;
            case "equanimity" -> R.drawable.theme_users;
            case "non-self" -> R.drawable.theme_circle_dashed;
            case "giving" -> R.drawable.theme_plant;
            case "conditions" -> R.drawable.theme_share_network;
            case "precepts" -> R.drawable.practice_shield_check;
            case "vow-and-altruism", "right-faith", "vow" -> R.drawable.practice_flower_lotus;
            case "repentance" -> R.drawable.theme_drop;
            default -> R.drawable.practice_book_open;
        };
    }

    /**
     * Incrementing the counter orphans any pending passage reply, whose callback then returns
     * without touching state.
     */
    private void cancelPassageRequest() {
        passageRequest++;
        passageLoading = false;
        passageError = null;
    }

  /**
   * Requests one random passage and shows the passage page loading. The paragraph to avoid is the
   * current draft's when in this language, else the last shown in this language, so repeated taps
   * differ. A valid reply is copied, tagged with a new localId and its scope, and made the active
   * draft; in listen mode the reader opens directly.
   */
  private void randomPassage(PassageScope scope) {
    int request = ++passageRequest;
    String requestLanguage = language;
    JSONObject current = local.optJSONObject("passageDraft");
    String avoid = current != null && requestLanguage.equals(current.optString("textLocale"))
        ? current.optString("paragraphId") : lastRandomPassage.get(requestLanguage);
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
        // publishPack posts its update before this request's own callback is posted, so the anchor
        // check below sees the refreshed pack when the refresh succeeded.
        if (next != null && !pack.optString("version").equals(next.optString("contentVersion"))) refreshContent();
      } catch (Exception ignored) {
        failed = true;
      }
      JSONObject finalNext = next;
      boolean finalFailed = failed;
      runOnUiThread(() -> {
        // A response is applied only if it answers the latest request, the language has not
        // changed and the passage page is still showing. Otherwise an older or out-of-context
        // result would overwrite newer state. The latest request ends the loading state either
        // way, so a page left without cancelling it does not stay loading on return.
        if (isDestroyed() || isFinishing() || request != passageRequest) return;
        passageLoading = false;
        if (!requestLanguage.equals(language) || !"passage".equals(page)) return;
        if (finalFailed || finalNext != null && resolveScriptureAnchor(finalNext) == null) {
          passageError = t("Unable to open the passage.",
              "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u7ecf\u6587\u3002", "\u66ab\u6642\u7121\u6cd5\u958b\u555f\u7d93\u6587\u3002");
        } else if (finalNext == null) {
          passageError = t("No other passage is available.",
              "\u6682\u65e0\u5176\u4ed6\u7ecf\u6587\u3002", "\u66ab\u7121\u5176\u4ed6\u7d93\u6587\u3002");
        } else {
          JSONObject passage = copy(finalNext);
          put(passage, "localId", UUID.randomUUID().toString());
          put(passage, "randomBook", scope.book());
          put(passage, "randomTheme", scope.theme());
          put(passage, "randomMethod", scope.method());
          if (activatePassage(passage)) {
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
   * Makes the passage the active draft. The previous draft is kept in pausedPassages only if its
   * note is not blank, and goes first; an older paused copy of the new passage is dropped so it
   * never appears twice. Activating the draft already active writes nothing and returns true.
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

  /**
   * Lists the active draft first, then every paused passage.
   */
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

  /**
   * Reactivates a saved passage and restores the scope it was drawn with, so Another passage keeps
   * the same book, theme and method.
   */
  private void resumePassage(JSONObject passage) {
    if (!activatePassage(passage)) return;
    passageOrigin = page;
    passageScope = new PassageScope(passage.optString("randomBook", null), passage.optString("randomTheme", null), passage.optString("randomMethod", null));
    open("passage");
  }

  /**
   * Shows loading, an error with retry, or the active draft with its note and actions. Each note
   * change is saved at once, but only while the stored draft is still the one this screen was
   * built for.
   */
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
          JSONObject next = copy(local);
          JSONObject currentDraft = next.optJSONObject("passageDraft");
          if (currentDraft != null && currentDraft.optString("localId").equals(draft.optString("localId"))) {
            put(currentDraft, "note", s.toString());
            save(next);
          }
        }
      });
      action(t("Read the original", "\u8bfb\u539f\u6587", "\u8b80\u539f\u6587"), true, () -> readPassage(local.optJSONObject("passageDraft"), note.getText().toString(), false));
      action(t("Listen", "\u542c\u7ecf", "\u807d\u7d93"), false, () -> readPassage(local.optJSONObject("passageDraft"), note.getText().toString(), true));
      // Saves the draft as a record keyed by its localId and removes passageDraft in the same
      // commit; the copy keeps the read and listened flags shown by the record detail.
      action(t("Save on this device", "\u4fdd\u5b58\u5230\u672c\u673a", "\u5132\u5b58\u5230\u672c\u6a5f"), false, () -> {
        JSONObject source = copy(local.optJSONObject("passageDraft"));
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

  /**
   * Falls back to the entry screen when the saved record cannot be found.
   */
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

  /**
   * Stores the note on the draft and opens the reader at the passage. read becomes true on any
   * reading open and stays true once set, so listening later does not clear it. The reader opens
   * only when the save succeeded.
   */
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
    put(draft, "read", !listened || draft.optBoolean("read"));
    put(draft, "note", note.trim());
    put(next, "passageDraft", draft);
    if (save(next)) {
      passageSpeech = listened;
      openScriptureAnchor(passage);
    }
  }

  /**
   * Called by the reader after listening; marks the draft only when the chapter came from the
   * passage page, and writes at most once.
   */
  private void passageDidListen() {
    JSONObject next = copy(local);
    JSONObject draft = next.optJSONObject("passageDraft");
    if (draft == null || !"passage".equals(chapterSource) || draft.optBoolean("listened")) return;
    put(draft, "listened", true);
    save(next);
  }

  /**
   * Appends a record built from payload, which is modified in place, and removes the draft key in
   * the same commit, so after a success the record and the draft never coexist. If a record with
   * the id already exists it returns true without writing.
   */
  private boolean saveRoutineRecord(String draftKey, String id, String item, String version, String selfNote, JSONObject passage, JSONObject payload) {
    JSONObject next = copy(local);
    put(payload, "id", id);
    put(payload, "item", item);
    put(payload, "at", System.currentTimeMillis());
    put(payload, "version", version);
    if (!selfNote.isEmpty()) put(payload, "note", selfNote);
    if (passage != null) put(payload, "passage", passage);
    JSONArray records = array(next, "records");
    // A record with the same id already counts as saved; it is never appended twice.
    for (int i = 0; i < records.length(); i++) {
      JSONObject previous = records.optJSONObject(i);
      if (previous != null && id.equals(previous.optString("id"))) return true;
    }
    records.put(payload);
    put(next, "records", records);
    if (draftKey != null) next.remove(draftKey);
    boolean saved = save(next);
    if (saved) {
      archiveTimes.remove(id);
    }
    return saved;
  }

  /**
   * Multi-line note field capped at 1000 characters, added to content.
   */
  private EditText noteEditor(String hint) {
    EditText note = new EditText(this);
    note.setTextColor(INK);
    note.setHint(hint);
    note.setMinLines(2);
    note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    note.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
    content.addView(note);
    return note;
  }

  /**
   * The four pages that render the timed practice screen.
   */
  private boolean isTimedPage(String screen) { return "movement".equals(screen) || "contemplation".equals(screen) || "contemplation-active".equals(screen) || "contemplation-rest".equals(screen); }
  /**
   * Key in local holding each timed kind's draft; the same string travels as the practiceTimer
   * extra that openTimedReminder matches.
   */
  private String timedKey(boolean movement) { return movement ? "movementDraft" : "contemplationDraft"; }
  private String timedDurationKey(boolean movement) { return movement ? "movementSeconds" : "contemplationSeconds"; }
  private String timedPath(boolean movement) { return movement ? "mindful-movement" : "sacred-image-contemplation"; }
  private String timedDurationTitle(boolean movement) { return movement ? t("Practice duration", "\u7ec3\u4e60\u65f6\u957f", "\u7df4\u7fd2\u6642\u9577") : t("Contemplation duration", "\u89c2\u60f3\u65f6\u957f", "\u89c0\u60f3\u6642\u9577"); }
  private String timedClosingTitle(boolean movement) { return t(movement ? "Closing dedication" : "Rest in stillness", movement ? "\u6536\u529f\u56de\u5411" : "\u5b89\u4f4f\u7247\u523b", movement ? "\u6536\u529f\u56de\u5411" : "\u5b89\u4f4f\u7247\u523b"); }
  private void leaveTimed() { page = timedOrigin == null ? "" : timedOrigin; timedGuide = null; timedResultPage = null; timedResultId = null; timedOrigin = null; timedNote = ""; render(); }
  /**
   * Planned length; drafts without totalMillis fall back to deadline minus start, at least one
   * second.
   */
  private long timedTotal(JSONObject draft) { return draft.optLong("totalMillis", Math.max(1000, draft.optLong("deadline") - draft.optLong("startedAt"))); }
  /**
   * A running timer has a deadline and counts against the wall clock; a paused one has deadline 0
   * and keeps remainingMillis. The result is clamped to 0..total: with a 180000 ms total and a
   * deadline 30500 ms away it returns 30500.
   */
  private long timedRemaining(JSONObject draft) {
    long endsAt = draft.optLong("deadline");
    if (draft.optBoolean("expired") || draft.optBoolean("elapsed")) return 0;
    long remaining = draft.has("remainingMillis") && endsAt == 0 ? draft.optLong("remainingMillis") : endsAt - System.currentTimeMillis();
    return Math.max(0, Math.min(timedTotal(draft), remaining));
  }
  /**
   * Rounds up to whole seconds so the clock reads 00:01 until time is fully spent: 30500 ms gives
   * 31 s, shown as 00:31; an hour or more switches to HH:MM:SS.
   */
  private String timedClock(long millis) { long total = (millis + 999) / 1000; return total >= 3600 ? durationLabel(total) : String.format(java.util.Locale.ROOT, "%02d:%02d", total / 60, total % 60); }

  /**
   * Picks the timed screen: the saved summary after a save, an open guide, preparation when no
   * draft exists, the closing screen for a finished draft, otherwise the running clock.
   */
  private void timedPractice(boolean movement) {
    JSONObject draft = local.optJSONObject(timedKey(movement));
    if (draft == null && timedResultId != null && page.equals(timedResultPage)) timedClosing(movement, null);
    else if (draft == null && timedGuide != null) showTimedGuide(movement);
    else if (draft == null) timedPreparation(movement);
    else if (draft.optBoolean("finished")) timedClosing(movement, draft);
    else timedActive(movement, draft);
  }

  /**
   * Preparation screen for either kind; posture and portrait are stored in preferences and copied
   * into the draft when practice begins.
   */
  private void timedPreparation(boolean movement) {
    heading(pathName(timedPath(movement)), true);
    if (movement) {
      ImageView illustration = artwork("standing-practice.jpg");
      illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
      content.addView(illustration, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(138)));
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
    // Defaults are 300 seconds for movement and 180 for contemplation.
    int seconds = prefs.getInt(timedDurationKey(movement), movement ? 300 : 180);
    action(timedDurationTitle(movement) + " \u00b7 " + durationLabel(seconds), false, () -> editTimedDuration(movement, seconds));
    action(t("Begin practice", "\u5f00\u59cb\u7ec3\u4e60", "\u958b\u59cb\u7df4\u7fd2"), true, () -> {
      // A stored draft means a repeated tap, which is ignored.
      if (local.optJSONObject(timedKey(movement)) != null) return;
      JSONObject next = copy(local);
      // The draft starts running: remainingMillis equals the total and the deadline is start plus
      // duration.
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
      // The reminder is scheduled only after the draft is saved; the notification permission is
      // then requested if not yet asked.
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

  /**
   * Asks for notification permission on API 33 and later at most once while preferences keep the
   * flag; the flag is stored before the request so a denial is not followed by more prompts.
   */
  void ensurePracticeNotificationPermission() {
    if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
        || prefs.getBoolean("timedNotificationAsked", false)) {
      return;
    }
    prefs.edit().putBoolean("timedNotificationAsked", true).apply();
    requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 704);
  }
  private void selectTimedPosture(boolean seated) { prefs.edit().putBoolean("movementSeated", seated).apply(); render(); }

    /**
     * The constants pick the prompt text for each stage of a routine.
     * Constant names double as the step ids stored in completedSteps and are resolved with valueOf,
     * so renaming one hides that step in existing records.
     */
    private enum RoutineStep {
        PREPARE,
        SETTLE,
        EXPAND,
        DEDICATE,
        NOTICE,
        CAUSES,
        RESPOND,
        VOW,
        REFLECT,
        RELEASE,
        QUIET
    }

    private void timedRowButton(LinearLayout row, String label,
            boolean primary, Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(4), dp(3), dp(4), dp(3));
        row.addView(button(label, primary, action), params);
    }

    private void openTimedGuide(String guide) {
        timedGuide = guide;
        render();
    }

    /**
     * Contemplation has one guide; movement shows intro or prepare by timedGuide. The prepare
     * guide refreshes seatedMovement first so the PREPARE prompt matches the stored posture.
     */
    private void showTimedGuide(boolean movement) {
        if (!movement) {
            heading(t("Contemplation guide", "\u89c2\u60f3\u5f15\u5bfc",
                    "\u89c0\u60f3\u5f15\u5c0e"), true);
            detail(t("Look gently at the image. If you close your eyes, simply remember it. Let it appear and fade naturally.",
                    "\u8f7b\u8f7b\u51dd\u89c6\u5723\u50cf\u3002\u95ed\u773c\u65f6\uff0c\u53ea\u8f7b\u8f7b\u5fc6\u5ff5\u3002\u5723\u50cf\u82e5\u9690\u82e5\u73b0\uff0c\u968f\u5176\u81ea\u7136\u3002",
                    "\u8f15\u8f15\u51dd\u8996\u8056\u50cf\u3002\u9589\u773c\u6642\uff0c\u53ea\u8f15\u8f15\u61b6\u5ff5\u3002\u8056\u50cf\u82e5\u96b1\u82e5\u73fe\uff0c\u96a8\u5176\u81ea\u7136\u3002"));
            sourceLine(t("Homage to Ksitigarbha Bodhisattva",
                    "\u5357\u65e0\u5730\u85cf\u83e9\u8428\u6469\u8bc3\u8428",
                    "\u5357\u7121\u5730\u85cf\u83e9\u85a9\u6469\u8a36\u85a9"));
        } else if ("intro".equals(timedGuide)) {
            heading(t("About mindful movement", "\u52a8\u529f\u4ecb\u7ecd",
                    "\u52d5\u529f\u4ecb\u7d39"), true);
            sectionTitle(t("Principles", "\u4e09\u5927\u539f\u5219",
                    "\u4e09\u5927\u539f\u5247"));
            guideRows("principles", false);
            detail(routinePrompt(RoutineStep.EXPAND));
        } else {
            heading(t("Preparation", "\u5b89\u4f4f\u51c6\u5907",
                    "\u5b89\u4f4f\u6e96\u5099"), true);
            seatedMovement = prefs.getBoolean("movementSeated", false);
            detail(routinePrompt(RoutineStep.PREPARE));
            sectionTitle(t("Heart mantra (three times)",
                    "\u5fc3\u5492\uff08\u4e09\u904d\uff09",
                    "\u5fc3\u5492\uff08\u4e09\u904d\uff09"));
            sourceLine(t("Homage to Ksitigarbha Bodhisattva. May I join the original vow, and may body and mind always be part of that vow.",
                    "\u5357\u65e0\u5730\u85cf\u83e9\u8428\u6469\u8bc3\u8428\u3002\u613f\u878d\u5165\u5730\u85cf\u83e9\u8428\u672c\u613f\u3002\u4ee4\u8eab\u5fc3\uff0c\u6052\u4e3a\u5730\u85cf\u83e9\u8428\u672c\u613f\u4e00\u90e8\u5206\u3002",
                    "\u5357\u7121\u5730\u85cf\u83e9\u85a9\u6469\u8a36\u85a9\u3002\u9858\u878d\u5165\u5730\u85cf\u83e9\u85a9\u672c\u9858\u3002\u4ee4\u8eab\u5fc3\uff0c\u6046\u70ba\u5730\u85cf\u83e9\u85a9\u672c\u9858\u4e00\u90e8\u5206\u3002"));
            sectionTitle(t("Repentance (three times)",
                    "\u5fcf\u6094\u6587\uff08\u4e09\u904d\uff09",
                    "\u61fa\u6094\u6587\uff08\u4e09\u904d\uff09"));
            detail(t("Before Ksitigarbha\u2019s original vow, I repent. May past karma cease to pull me along, and old habits cease to repeat.",
                    "\u5f1f\u5b50\u6240\u9020\u79cd\u79cd\u4e1a\uff0c\u613f\u5728\u5730\u85cf\u83e9\u8428\u672c\u613f\u524d\uff0c\u6089\u7686\u5fcf\u6094\u3002\u4ee4\u65e7\u4e1a\u4e0d\u518d\u7275\u5f15\uff0c\u4ee4\u65e7\u5fc3\u4e0d\u518d\u91cd\u590d\u3002\u613f\u878d\u5165\u5730\u85cf\u83e9\u8428\u672c\u613f\u3002",
                    "\u5f1f\u5b50\u6240\u9020\u7a2e\u7a2e\u696d\uff0c\u9858\u5728\u5730\u85cf\u83e9\u85a9\u672c\u9858\u524d\uff0c\u6089\u7686\u61fa\u6094\u3002\u4ee4\u820a\u696d\u4e0d\u518d\u727d\u5f15\uff0c\u4ee4\u820a\u5fc3\u4e0d\u518d\u91cd\u8907\u3002\u9858\u878d\u5165\u5730\u85cf\u83e9\u85a9\u672c\u9858\u3002"));
        }
        action(t("Back to preparation", "\u8fd4\u56de\u51c6\u5907",
                "\u8fd4\u56de\u6e96\u5099"), false, this::onBackPressed);
    }

    /**
     * Running clock screen. The ring border dims once expired. While running, a tick redraws every
     * 250 ms; at zero in the foreground it expires the timer, and in the background the tick stops
     * and onResume re-renders later.
     */
    private void timedActive(boolean movement, JSONObject timer) {
        heading(t(movement ? "Practicing" : "Contemplating",
                movement ? "\u7ec3\u4e60\u4e2d" : "\u89c2\u60f3\u4e2d",
                movement ? "\u7df4\u7fd2\u4e2d" : "\u89c0\u60f3\u4e2d"), true);
        if (movement) {
            detail(t(timer.optBoolean("seated") ? "Seated" : "Standing",
                    timer.optBoolean("seated") ? "\u5750\u5f0f" : "\u7ad9\u5f0f",
                    timer.optBoolean("seated") ? "\u5750\u5f0f" : "\u7ad9\u5f0f"));
            sourceLine(t("Rest in Ksitigarbha Bodhisattva\u2019s original vow.",
                    "\u5b89\u4f4f\u5728\u5730\u85cf\u83e9\u8428\u672c\u613f\u4e2d",
                    "\u5b89\u4f4f\u5728\u5730\u85cf\u83e9\u85a9\u672c\u9858\u4e2d"));
        } else {
            int portrait = timer.optInt("portrait", prefs.getInt(
                    "timedPortraitIndex", portraitIndex));
            content.addView(new PracticePortraitGallery(this, language, portrait,
                    index -> { }, true, true));
            sourceLine(t("Homage to Ksitigarbha Bodhisattva",
                    "\u5357\u65e0\u5730\u85cf\u83e9\u8428\u6469\u8bc3\u8428",
                    "\u5357\u7121\u5730\u85cf\u83e9\u85a9\u6469\u8a36\u85a9"));
        }
        TextView clock = text(timedClock(timedRemaining(timer)), 44);
        clock.setGravity(Gravity.CENTER);
        clock.setSingleLine(true);
        clock.setPadding(dp(14), 0, dp(14), 0);
        clock.setAutoSizeTextTypeUniformWithConfiguration(16, 44, 1,
                TypedValue.COMPLEX_UNIT_SP);
        clock.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xfff2f1e3);
        ring.setStroke(dp(4), timer.optBoolean("expired") ? PracticeColors.BORDER
                : 0xff83a591);
        clock.setBackground(ring);
        LinearLayout.LayoutParams clockLayout = new LinearLayout.LayoutParams(
                dp(147), dp(147));
        clockLayout.gravity = Gravity.CENTER_HORIZONTAL;
        clockLayout.topMargin = dp(9);
        content.addView(clock, clockLayout);
        gap(8);
        if (timer.optBoolean("expired")) {
            TextView ended = text(t("Time is up", "\u65f6\u95f4\u5df2\u5230",
                    "\u6642\u9593\u5df2\u5230"), 17);
            ended.setGravity(Gravity.CENTER);
            ended.setAccessibilityLiveRegion(
                    android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(ended);
            action(timedClosingTitle(movement), true, () -> endTimed(movement));
        } else {
            // deadline above 0 means running; 0 means paused.
            boolean running = timer.optLong("deadline") > 0;
            LinearLayout row = new LinearLayout(this);
            timedRowButton(row, t(running ? "Pause" : "Resume",
                    running ? "\u6682\u505c" : "\u7ee7\u7eed",
                    running ? "\u66ab\u505c" : "\u7e7c\u7e8c"), true,
                    () -> toggleTimed(movement));
            timedRowButton(row, t("End early", "\u63d0\u524d\u7ed3\u675f",
                    "\u63d0\u524d\u7d50\u675f"), false, () -> {
                        if (timer.optBoolean("expired")) endTimed(movement);
                        else confirmTimed(movement, false);
                    });
            content.addView(row);
            if (running) {
                // Refreshes the clock until the timer runs out.
                routineTick = new Runnable() {
                    @Override public void run() {
                        long remaining = timedRemaining(timer);
                        clock.setText(timedClock(remaining));
                        if (remaining == 0 && foreground) expireTimed(movement, timer);
                        else if (remaining > 0) getWindow().getDecorView()
                                .postDelayed(this, 250);
                    }
                };
                getWindow().getDecorView().post(routineTick);
            }
        }
        if (movement) detail(t("Keep breathing naturally and let the body open at its own pace.",
                "\u4e0d\u4e3b\u52a8\u505a\u52a8\u4f5c\uff0c\u4e0d\u523b\u610f\u914d\u5408\u547c\u5438\u3002\u53ea\u5b89\u4f4f\uff0c\u5141\u8bb8\u8eab\u4f53\u81ea\u7136\u8212\u5c55\u3002",
                "\u4e0d\u4e3b\u52d5\u505a\u52d5\u4f5c\uff0c\u4e0d\u523b\u610f\u914d\u5408\u547c\u5438\u3002\u53ea\u5b89\u4f4f\uff0c\u5141\u8a31\u8eab\u9ad4\u81ea\u7136\u8212\u5c55\u3002"));
    }

    /**
     * Pauses or resumes from the stored draft. Pausing keeps the remaining time, sets deadline to
     * 0 and cancels the reminder; resuming sets deadline to now plus the remaining time and
     * reschedules. Paused with 42000 ms left, a resume at T gives deadline T + 42000. If time
     * already ran out it expires instead.
     */
    private void toggleTimed(boolean movement) {
        JSONObject next = copy(local);
        JSONObject timer = next.optJSONObject(timedKey(movement));
        if (timer == null || timer.optBoolean("finished")) return;
        long remaining = timedRemaining(timer);
        if (remaining == 0) {
            expireTimed(movement, timer);
            return;
        }
        boolean wasRunning = timer.optLong("deadline") > 0;
        put(timer, "totalMillis", timedTotal(timer));
        put(timer, "remainingMillis", remaining);
        put(timer, "deadline",
                wasRunning ? 0 : System.currentTimeMillis() + remaining);
        if (save(next)) {
            if (wasRunning) {
                PracticeTimedReminder.cancel(this, timedKey(movement));
            } else {
                PracticeTimedReminder.schedule(this, timedKey(movement),
                        timer, language);
            }
        }
        render();
    }

    /**
     * Marks the stored timer expired only if it is still the running timer the tick captured: same
     * id, same deadline, not yet expired or finished. A pause, restart or discard since then
     * changes one of these and makes the call do nothing. The notification gets the old deadline,
     * then any scheduled reminder is cancelled.
     */
    private void expireTimed(boolean movement, JSONObject timer) {
        JSONObject next = copy(local);
        JSONObject stored = next.optJSONObject(timedKey(movement));
        if (stored == null
                || stored.optBoolean("expired")
                || stored.optBoolean("finished")
                || !stored.optString("id").equals(timer.optString("id"))
                || stored.optLong("deadline")
                        != timer.optLong("deadline")) return;
        long deadline = stored.optLong("deadline");
        put(stored, "totalMillis", timedTotal(stored));
        put(stored, "remainingMillis", 0);
        put(stored, "deadline", 0);
        put(stored, "expired", true);
        if (save(next)) {
            PracticeTimedReminder.notifyOnce(this, timedKey(movement),
                    stored.optString("id"), deadline, language, true);
            PracticeTimedReminder.cancel(this, timedKey(movement));
            render();
        } else Toast.makeText(this, t("Could not save the timer state.",
                "\u6682\u65f6\u65e0\u6cd5\u4fdd\u5b58\u8ba1\u65f6\u72b6\u6001\u3002",
                "\u66ab\u6642\u7121\u6cd5\u5132\u5b58\u8a08\u6642\u72c0\u614b\u3002"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Discard mode deletes the draft and leaves; otherwise the practice is ended and the closing
     * screen follows.
     */
    private void confirmTimed(boolean movement, boolean discard) {
        new AlertDialog.Builder(this).setTitle(discard
                ? t("Finish without saving?", "\u7ed3\u675f\u4e14\u4e0d\u4fdd\u5b58\uff1f",
                    "\u7d50\u675f\u4e14\u4e0d\u5132\u5b58\uff1f")
                : t("End this practice?", "\u7ed3\u675f\u672c\u6b21\u7ec3\u4e60\uff1f", "\u7d50\u675f\u672c\u6b21\u7df4\u7fd2\uff1f"))
                .setNegativeButton(t(discard ? "Keep reflecting" : "Keep practicing",
                    discard ? "\u7ee7\u7eed\u6536\u675f" : "\u7ee7\u7eed\u7ec3\u4e60",
                    discard ? "\u7e7c\u7e8c\u6536\u675f" : "\u7e7c\u7e8c\u7df4\u7fd2"), null)
                .setPositiveButton(t("End this practice", "\u7ed3\u675f\u672c\u6b21",
                    "\u7d50\u675f\u672c\u6b21"), (dialog, item) -> {
                        if (discard) {
                            JSONObject next = copy(local);
                            next.remove(timedKey(movement));
                            if (save(next)) leaveTimed();
                            else render();
                        } else endTimed(movement);
                    }).show();
    }

    /**
     * Freezes the timer as finished with the remaining time; expired is true only if nothing
     * remained. The time-up notification is sent only when a running timer had just reached zero,
     * since a paused timer has deadline 0.
     */
    private void endTimed(boolean movement) {
        JSONObject next = copy(local);
        JSONObject timer = next.optJSONObject(timedKey(movement));
        if (timer == null || timer.optBoolean("finished")) return;
        long remaining = timedRemaining(timer);
        long deadline = timer.optLong("deadline");
        put(timer, "totalMillis", timedTotal(timer));
        put(timer, "finished", true);
        put(timer, "remainingMillis", remaining);
        put(timer, "expired", remaining == 0);
        put(timer, "deadline", 0);
        if (save(next)) {
            if (remaining == 0 && deadline > 0) {
                PracticeTimedReminder.notifyOnce(this, timedKey(movement),
                        timer.optString("id"), deadline, language, true);
            }
            PracticeTimedReminder.cancel(this, timedKey(movement));
        }
        render();
    }

    /**
     * Without a draft it shows the saved summary of timedResultId. With a finished draft it shows
     * the time spent and saves a record whose completedSteps hold two fixed step names and whose
     * endedEarly is the opposite of expired. A successful save removes the draft and keeps the id,
     * so this page then shows the summary.
     */
    private void timedClosing(boolean movement, JSONObject timer) {
        heading(timedClosingTitle(movement), true);
        if (timer == null) {
            JSONObject record = find(array(local, "records"), timedResultId);
            if (record != null && record.has("elapsed")) {
                detail(t("Time practiced", "\u5b9e\u9645\u7ec3\u4e60\u65f6\u957f",
                        "\u5be6\u969b\u7df4\u7fd2\u6642\u9577") + " \u00b7 "
                        + timedClock(record.optLong("elapsed") * 1000));
            }
            detail(t("Saved to practice records.", "\u5df2\u4fdd\u5b58\u5230\u4fee\u6301\u8bb0\u5f55\u3002",
                    "\u5df2\u5132\u5b58\u5230\u4fee\u6301\u8a18\u9304\u3002"));
            action("practice".equals(tab)
                    ? t("Back to Practice", "\u8fd4\u56de\u4fee\u6301",
                            "\u8fd4\u56de\u4fee\u6301")
                    : t("Back to Today", "\u8fd4\u56de\u4eca\u65e5",
                            "\u8fd4\u56de\u4eca\u65e5"), true, this::leaveTimed);
            action(t("View record", "\u67e5\u770b\u8bb0\u5f55",
                    "\u67e5\u770b\u8a18\u9304"), false, () -> {
                        archiveRecordId = timedResultId;
                        open("record-detail");
                    });
            return;
        }
        detail(movement ? routinePrompt(RoutineStep.DEDICATE)
                : t("Rest quietly for a moment, then return to your day.",
                "\u53ef\u9759\u9ed8\u7247\u523b\uff0c\u518d\u56de\u5230\u65e5\u5e38\u3002",
                "\u53ef\u975c\u9ed8\u7247\u523b\uff0c\u518d\u56de\u5230\u65e5\u5e38\u3002"));
        // Time spent is total minus remaining, truncated to seconds: a 180 s session ended with
        // 61.5 s left spent 118500 ms, recorded as 118 s.
        long spentMillis = timedTotal(timer) - timedRemaining(timer);
        long elapsedSeconds = spentMillis / 1000;
        detail(t("Time practiced", "\u5b9e\u9645\u7ec3\u4e60\u65f6\u957f",
                "\u5be6\u969b\u7df4\u7fd2\u6642\u9577") + " \u00b7 "
                + timedClock(elapsedSeconds * 1000));
        EditText input = noteEditor(t("A line of reflection (optional)",
                "\u5199\u4e00\u53e5\u5fc3\u5f97\uff08\u9009\u586b\uff09",
                "\u5beb\u4e00\u53e5\u5fc3\u5f97\uff08\u9078\u586b\uff09"));
        input.setText(timedNote);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value,
                    int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value,
                    int start, int before, int count) {
                timedNote = value.toString();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        action(t(storageIssue ? "Retry" : "Finish and save",
                storageIssue ? "\u91cd\u8bd5" : "\u5b8c\u6210\u5e76\u4fdd\u5b58",
                storageIssue ? "\u91cd\u8a66" : "\u5b8c\u6210\u4e26\u5132\u5b58"), true, () -> {
                    JSONObject summary = new JSONObject();
                    put(summary, "startedAt", timer.optLong("startedAt"));
                    put(summary, "elapsed", elapsedSeconds);
                    put(summary, "plannedSeconds", timedTotal(timer) / 1000);
                    put(summary, "endedEarly", !timer.optBoolean("expired",
                            timer.optBoolean("elapsed")));
                    put(summary, movement ? "posture" : "portrait",
                            movement ? (timer.optBoolean("seated") ? "seated"
                                : "standing") : timer.optInt("portrait"));
                    put(summary, "completedSteps", new JSONArray()
                            .put(movement ? "SETTLE" : "CONTEMPLATION")
                            .put(movement ? "DEDICATE" : "QUIET"));
                    String recordId = timer.optString("id");
                    if (saveRoutineRecord(timedKey(movement), recordId,
                            timedPath(movement), pack.optString("version"),
                            timedNote.trim(), null, summary)) {
                        timedResultId = recordId;
                        timedResultPage = page;
                        timedNote = "";
                        hidePracticeKeyboard();
                    }
                    render();
                });
        action(t("Finish without saving", "\u7ed3\u675f\u4e0d\u4fdd\u5b58",
                "\u7d50\u675f\u4e0d\u5132\u5b58"), false, () -> confirmTimed(movement, true));
    }

    /**
     * Resets the reflection flow and returns to its origin, or the tab root when none was
     * recorded.
     */
    private void leaveSituation() {
        reflection.home();
        page = situationOrigin == null ? "" : situationOrigin;
        situationOrigin = null;
        hidePracticeKeyboard();
        render();
    }

    void openDedicationFromArchive() {
        openStandaloneDedication("divination");
    }

    String practiceLanguage() {
        return language;
    }

    /**
     * Hides the soft keyboard only when some view has focus.
     */
    void hidePracticeKeyboard() {
        View focus = getCurrentFocus();
        if (focus == null) return;
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    private PracticeVowJourney.DedicationText verifiedVowDedication() {
        return verifiedPracticeText("dedicate");
    }

    /**
     * Returns a step's lines from the traditional practice only when the pack holds it in the
     * current language and its source review status is one of the two accepted values. Blank lines
     * are dropped and the rest joined with newlines; no lines gives null.
     */
    private PracticeVowJourney.DedicationText verifiedPracticeText(String stepKey) {
        JSONObject record = entry("traditional-ksitigarbha-practice", array(pack, "items"));
        if (record == null || !language.equals(record.optString("locale"))) return null;
        JSONObject source = record.optJSONObject("source");
        if (source == null) return null;
        String status = source.optString("reviewStatus");
        if (!"EDITORIAL_APPROVED".equals(status) && !"SOURCE_VERIFIED".equals(status)) {
            return null;
        }
        JSONObject step = find(array(record, "steps"), stepKey);
        if (step == null) return null;
        JSONArray lines = array(step, "lines");
        List<String> text = new ArrayList<>();
        for (int index = 0; index < lines.length(); index++) {
            String line = lines.optString(index).trim();
            if (!line.isEmpty()) text.add(line);
        }
        return text.isEmpty() ? null
                : new PracticeVowJourney.DedicationText(String.join("\n", text), source.optString("title"));
    }

    /**
     * Begins a routine at step 0 and seeds archiveTimes with 0 so the archive clock counts visible
     * time for it.
     */
    private void startRoutine(String kind, boolean compact) {
        routineKind = kind;
        routineStep = 0;
        shortRoutine = compact;
        routineId = UUID.randomUUID().toString();
        routineStartedAt = System.currentTimeMillis();
        archiveTimes.put(routineId, 0L);
        routineNote = "";
        movementDeadline = 0;
        open("routine");
    }
    /**
     * Builds the step list for the kind, shows the current step and, on the last step, saves a
     * record listing every step name with the visible time. morning-vow has its own list; every
     * other kind not listed, evening-dedication included, uses the reflect list. Only
     * mindful-movement offers the save-and-dedicate button.
     */
    private void routine() {
        if (routineKind == null) { paths(); return; }
        RoutineStep[] sequence = switch (routineKind) {
            case "practice-in-the-moment" -> shortRoutine
                    ? new RoutineStep[]{RoutineStep.SETTLE}
                    : new RoutineStep[]{RoutineStep.NOTICE, RoutineStep.SETTLE, RoutineStep.CAUSES,
                            RoutineStep.RESPOND};
            case "mindful-movement" -> new RoutineStep[]{RoutineStep.PREPARE, RoutineStep.SETTLE,
                    RoutineStep.EXPAND, RoutineStep.DEDICATE};
            case "morning-vow" -> shortRoutine
                    ? new RoutineStep[]{RoutineStep.VOW, RoutineStep.DEDICATE}
                    : new RoutineStep[]{RoutineStep.SETTLE, RoutineStep.VOW, RoutineStep.DEDICATE};
            default -> shortRoutine
                    ? new RoutineStep[]{RoutineStep.REFLECT, RoutineStep.DEDICATE}
                    : new RoutineStep[]{RoutineStep.REFLECT, RoutineStep.RELEASE, RoutineStep.QUIET,
                            RoutineStep.DEDICATE};
        };
        // routineStep stays within the sequence because Continue stops at the last step and back
        // stops at 0.
        RoutineStep current = sequence[routineStep];
        sectionTitle(pathName(routineKind) + " · " + (routineStep + 1) + "/" + sequence.length);
        heading(routineTitle(current), true);
        detail(routinePrompt(current));
        if (current == RoutineStep.SETTLE && "mindful-movement".equals(routineKind)) movementTimer();
        // Only reflective steps get a note field; its text carries across steps through
        // routineNote.
        EditText note = switch (current) {
            case DEDICATE, NOTICE, RESPOND, VOW, REFLECT -> noteEditor(t("A brief reflection", "一句心得", "一句心得"));
            default -> null;
        };
        if (note != null) note.setText(routineNote);
        boolean last = routineStep == sequence.length - 1;
        Consumer<Boolean> continueRoutine = shouldDedicate -> {
            if (note != null) routineNote = note.getText().toString().trim();
            if (!last) {
                routineStep++;
                render();
                return;
            }
            JSONObject details = new JSONObject();
            JSONArray completedSteps = new JSONArray();
            for (RoutineStep completed : sequence) completedSteps.put(completed.name());
            put(details, "completedSteps", completedSteps);
            if (routineStartedAt > 0) put(details, "startedAt", routineStartedAt);
            recordArchiveTime(routineId, details);
            if (saveRoutineRecord(null, routineId, routineKind, pack.optString("version"),
                    routineNote, null, details)) {
                if (shouldDedicate) {
                    openStandaloneDedication("records");
                } else {
                    open("records");
                }
            }
        };
        action(last
                ? t("Save on this device", "保存到本机", "儲存到本機")
                : t("Continue", "继续", "繼續"), true, () -> continueRoutine.accept(false));
        if (last && "mindful-movement".equals(routineKind)) {
            action(t("Complete and dedicate", "完成并回向", "完成並回向"),
                    false, () -> continueRoutine.accept(true));
        }
    }
    private String routineTitle(RoutineStep step) {
        return switch (step) {
            case PREPARE -> t("Prepare to settle", "安住准备", "安住準備");
            case SETTLE -> t("Settle", "安住", "安住");
            case EXPAND -> t("Let movement unfold", "自然展开", "自然展開");
            case DEDICATE -> t("Dedication", "回向", "回向");
            case NOTICE -> t("Notice", "觉察", "覺察");
            case CAUSES -> t("Consider causes", "观因缘", "觀因緣");
            case RESPOND -> t("Act and dedicate", "行动与回向", "行動與回向");
            case VOW -> t("Make a vow", "发愿", "發願");
            case REFLECT -> t("Look back on today", "回顾观照", "回顧觀照");
            case RELEASE -> t("Acknowledge and let go", "忏悔与放下", "懺悔與放下");
            case QUIET -> t("Rest for a moment", "安住片刻", "安住片刻");
        };
    }
    private String routinePrompt(RoutineStep step) {
        return switch (step) {
            case PREPARE -> seatedMovement
                    ? t("Sit steadily. Keep your feet supported and breathe naturally.",
                    "坐姿安稳，双脚有支撑，呼吸自然。", "坐姿安穩，雙腳有支撐，呼吸自然。")
                    : t("Stand naturally, relax your shoulders, and breathe normally.",
                    "双脚自然站立，双肩放松，呼吸自然。", "雙腳自然站立，雙肩放鬆，呼吸自然。");
            case SETTLE, QUIET -> t("Let the breath be as it is. Take a quiet moment.",
                    "不刻意调息，静息片刻。", "不刻意調息，靜息片刻。");
            case EXPAND -> t("Follow your natural rhythm and let movement unfold gently.",
                    "顺着自然节律，让动作缓缓展开。", "順著自然節律，讓動作緩緩展開。");
            case DEDICATE, RESPOND -> t(
                    "May any good from this practice benefit all beings.",
                    "愿将这一刻的清明与善意回向一切众生，愿皆离苦得乐。",
                    "願將這一刻的清明與善意回向一切眾生，願皆離苦得樂。");
            case NOTICE -> t("Notice what happened and how you feel.",
                    "觉察发生了什么，以及此刻的感受。", "覺察發生了什麼，以及此刻的感受。");
            case CAUSES -> t("Review the facts and what you can change.",
                    "客观梳理事实，看看可以改变什么。", "客觀梳理事實，看看可以改變什麼。");
            case VOW -> t("May I meet others with kindness.", "愿我以慈心待人。",
                    "願我以慈心待人。");
            case REFLECT -> t("Remember the kindness you received today.",
                    "回想今天收到的善意。", "回想今天收到的善意。");
            case RELEASE -> t("Acknowledge what you would like to change and let the day go.",
                    "看见可以改进的地方，放下这一天。", "看見可以改進的地方，放下這一天。");
        };
    }
    /**
     * The duration dialog sets an uptime deadline and re-renders; the countdown then refreshes
     * every 250 ms until zero and stays at 00:00:00.
     */
    private void movementTimer() {
        TextView display = text("", 30);
        display.setGravity(Gravity.CENTER);
        content.addView(display);
        action(t("Practice duration", "练习时长", "練習時長"), false, () -> {
            int[] minutes = {1, 3, 5, 8};
            String[] labels = new String[minutes.length];
            for (int i = 0; i < minutes.length; i++) {
                int value = minutes[i];
                labels[i] = t(value + " min", value + " 分钟", value + " 分鐘");
            }
            new AlertDialog.Builder(this)
                    .setTitle(t("Practice duration", "练习时长", "練習時長"))
                    .setItems(labels, (dialog, option) -> {
                        movementDeadline = SystemClock.elapsedRealtime() + minutes[option] * 60_000L;
                        render();
                    }).show();
        });
        if (movementDeadline == 0) return;
        // Counts down in whole seconds, rounding up, until the deadline passes.
        routineTick = new Runnable() {
            @Override public void run() {
                long remaining = Math.max(0,
                        (movementDeadline - SystemClock.elapsedRealtime() + 999) / 1000);
                display.setText(durationLabel(remaining));
                if (remaining > 0) {
                    getWindow().getDecorView().postDelayed(this, 250);
                }
            }
        };
        routineTick.run();
    }
    /**
     * Transparent shortcut with a leading green icon, used on the simple home.
     */
    private Button homeDoor(String label, int icon, Runnable action) {
        Button door = button(label, false, action);
        door.setMinWidth(0);
        door.setGravity(Gravity.CENTER);
        door.setPadding(dp(6), dp(4), dp(6), dp(4));
        door.setBackgroundColor(Color.TRANSPARENT);
        door.setCompoundDrawablePadding(dp(5));
        door.setCompoundDrawablesRelative(
                icon(icon, 20, GREEN), null, null, null);
        return door;
    }
    /**
     * Configured builds add a hero, practice shortcuts and guide cards above the ritual entries; a
     * session draft replaces both begin buttons with one resume button.
     */
    private void paths() {
        if (product.configured()) {
            hero("practice-guide-hero.jpg", label("practice"),
                    t("Understand the Original Vow and bring abiding into everyday life.",
                            "认识本愿，理解修持，\n让安住融入日常。",
                            "認識本願，理解修持，\n讓安住融入日常。"), 233, true);
            gap(10);
            sectionTitle(t("Start a practice", "开始练习", "開始練習"));
            menuRow(pathName("sacred-image-contemplation"), null, R.drawable.practice_flower_lotus,
                    () -> open("contemplation"));
            menuRow(pathName("mindful-movement"), null, R.drawable.practice_clock, () -> open("movement"));
            sectionTitle(t("Learn", "法门学习", "法門學習"));
            guideCard(pathName("daily-original-vow-practice"),
                    t("Learn heart mantra, repentance, formless abiding, and dedication.",
                            "以本愿为根，以安住为本，学习心咒、忏悔、无相安住与回向。",
                            "以本願為根，以安住為本，學習心咒、懺悔、無相安住與回向。"),
                    R.drawable.practice_flower_lotus, 111,
                    () -> open("guide-about"));
            guideCard(t("Movement practice", "动功修持", "動功修持"),
                    t("Begin with abiding, letting movement unfold without directing it.",
                            "安住为本，四展自然展开，非主动导引。",
                            "安住為本，四展自然展開，非主動導引。"),
                    R.drawable.practice_seated_sacred, 111,
                    () -> open("guide-movement"));
            guideCard(t("Six lessons for beginners", "初学六讲", "初學六講"),
                    t("Learn the Original Vow, then build a foundation for daily practice.",
                            "从认识地藏本愿，逐步建立修持方法与日常实践。",
                            "從認識地藏本願，逐步建立修持方法與日常實踐。"),
                    R.drawable.practice_book_open, 111,
                    () -> open("guide-lessons"));
            gap(22);
            sectionTitle(t("Rituals and records", "仪轨与记录", "儀軌與記錄"));
        } else heading(label("practice"));
        if (draft() != null) action(resume(), true, () -> open("session"));
        detail(pathName("traditional-ksitigarbha-practice"));
        detail(t("Pay respect, recite the name, read, and dedicate.",
                "礼敬、称名、读诵、回向。", "禮敬、稱名、讀誦、回向。"));
        if (draft() == null) action(t("Begin traditional practice", "开始传统修持", "開始傳統修持"),
                false, () -> begin("traditional-ksitigarbha-practice"));
        detail(pathName("daily-original-vow-practice"));
        detail(t("Recitation, abiding, daily activity, and dedication.",
                "总持、安住、行住坐卧、回向。", "總持、安住、行住坐臥、回向。"));
        if (draft() == null) action(t("Begin the daily ritual", "开始日用仪轨", "開始日用儀軌"),
                true, () -> begin("daily-original-vow-practice"));
        if (product.configured()) {
            menuRow(t("Practice guide", "修持导览", "修持導覽"), null,
                    R.drawable.practice_book_open, () -> open("guide"));
            menuRow(pathName("read-a-passage"), null, R.drawable.practice_book_open,
                    () -> openPassageEntry());
            menuRow(t("Vow & Dedication", "发愿回向", "發願回向"), null,
                    R.drawable.practice_flower_lotus, () -> open("vow-dedication"));
            menuRow(t("Ksitigarbha Divination", "地藏占察", "地藏占察"), null,
                    R.drawable.practice_divination_wheel, () -> open("divination"));
        }
        action(t("Practice records", "修持记录", "修持記錄"), false, () -> open("records"));
    }

    /**
     * Without a tap action the card is a plain surface with no caret and is not focusable.
     */
    private void guideCard(String title,String summary,int icon,int minHeight,Runnable tap){
        LinearLayout row=new LinearLayout(this);
        row.setMinimumHeight(dp(minHeight));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13),dp(8),dp(13),dp(8));
        row.setBackground(tap==null?surface(-264727,13,PracticeColors.BORDER):pressable(-264727,13,PracticeColors.BORDER));
        ImageView image=new ImageView(this);
        image.setImageDrawable(icon(icon,26,PracticeColors.ANTIQUE_GOLD));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image,new LinearLayout.LayoutParams(dp(32),dp(32)));
        LinearLayout text=vertical(); text.setPadding(dp(10),0,dp(7),0);
        TextView name=text(title,17); name.setTypeface(Typeface.DEFAULT_BOLD); name.setPadding(0,0,0,0); text.addView(name);
        if(!summary.isEmpty()){
            TextView line=text(summary,15); line.setTextColor(PracticeColors.MUTED); line.setPadding(0,dp(3),0,0); text.addView(line);
        }
        row.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        if(tap!=null){
            ImageView right=new ImageView(this); right.setImageDrawable(icon(R.drawable.practice_caret_right,13,PracticeColors.ANTIQUE_GOLD)); right.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(right,new LinearLayout.LayoutParams(dp(15),dp(15)));
            row.setOnClickListener(v->tap.run()); row.setFocusable(true);
        }
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin=dp(10); content.addView(row,params);
    }

    /**
     * Read once, capped at 256 KiB; a read or parse failure caches an empty object so every
     * section is empty and nothing is retried.
     */
    private JSONArray guideEntries(String section){
        if(guideContent==null){
            try(InputStream input=getAssets().open("practice-guide.json")){ guideContent=new JSONObject(new String(readBytes(input,262144),StandardCharsets.UTF_8)); }
            catch(IOException | JSONException ignored){ guideContent=new JSONObject(); }
        }
        return array(guideContent,section);
    }

    // Entries hold English, Simplified and Traditional Chinese text at indexes 0, 1 and 2.
    private String guideText(JSONArray values){
        if(values==null) return "";
        return values.optString("zh-CN".equals(language)?1:"zh-TW".equals(language)?2:0);
    }

    private int guideIcon(JSONObject item){
        switch(item.optString("icon")){ case "drop": return R.drawable.theme_drop; case "leaf": return R.drawable.practice_leaf; case "movement": return R.drawable.practice_open_arms; case "stillness": return R.drawable.practice_seated_sacred; default: return R.drawable.practice_flower_lotus; }
    }

    /**
     * With detail set, each card opens its entry on guide-detail; otherwise the cards are not
     * tappable.
     */
    private void guideRows(String section,boolean detail){
        JSONArray entries=guideEntries(section);
        for(int i=0;i<entries.length();i++){
            JSONObject entry=entries.optJSONObject(i);
            if(entry==null) continue;
            guideCard(guideText(entry.optJSONArray("title")),guideText(entry.optJSONArray("summary")),guideIcon(entry),58,detail?()->{guideSection=section;guideEntryId=entry.optString("id");open("guide-detail");}:null);
        }
    }

    private void guideAbout(){
        hero("today-hero.jpg",pathName("daily-original-vow-practice"),t("Rely on the Original Vow as you cultivate the mind and help others.","以地藏菩萨本愿为依止，在日常中修心、修行、利他济世。","以地藏菩薩本願為依止，在日常中修心、修行、利他濟世。"),170,true);
        sectionTitle(t("Overview","法门概览","法門概覽")); guideRows("questions",false);
        sectionTitle(t("Four essentials","四大核心","四大核心")); guideRows("essentials",true);
        action(t("Begin the complete practice","开始完整修持","開始完整修持"),true,()->begin("daily-original-vow-practice"));
    }

    private void guideMovement(){
        hero("movement-stream-valley.webp",t("Movement practice","动功修持","動功修持"),t("Begin with abiding and allow the body to unfold naturally.","以安住为本，四展自然展开。","以安住為本，四展自然展開。"),155,false);
        sectionTitle(t("Principles","三大原则","三大原則")); guideRows("principles",false);
        action(t("Begin mindful movement","开始动功安住","開始動功安住"),true,()->open("movement"));
    }

    private void guideLessons(){
        hero("practice-guide-hero.jpg",t("Six lessons for beginners","初学六讲","初學六講"),t("Learn Ksitigarbha\u2019s Original Vow and build a foundation for your practice.","系统了解地藏菩萨本愿法门，建立修持基础。","系統了解地藏菩薩本願法門，建立修持基礎。"),155,true);
        guideRows("lessons",true);
    }

    /**
     * Falls back to the list of its section when the entry is missing.
     */
    private void guideDetail(){
        JSONObject item=guideSection!=null&&guideEntryId!=null?find(guideEntries(guideSection),guideEntryId):null;
        if(item==null){if("essentials".equals(guideSection)) guideAbout(); else guideLessons(); return;}
        heading(guideText(item.optJSONArray("title")),true); detail(guideText(item.optJSONArray("summary")));
        JSONArray body=array(item,"body"); for(int i=0;i<body.length();i++) detail(guideText(body.optJSONArray(i)));
    }

    private void practiceGuide(){
        heading(t("Practice guide","修持导览","修持導覽"),true); menuRow(pathName("read-a-passage"),null,R.drawable.practice_book_open,this::openPassageEntry); menuRow(pathName("sacred-image-contemplation"),null,R.drawable.practice_flower_lotus,()->open("contemplation")); menuRow(pathName("mindful-movement"),null,R.drawable.practice_clock,()->open("movement")); menuRow(pathName("practice-in-the-moment"),null,R.drawable.practice_record,()->open("situation")); menuRow(t("Vow & Dedication","发愿回向","發願回向"),null,R.drawable.practice_star,()->open("vow-dedication")); menuRow(t("Ksitigarbha Divination","地藏占察","地藏占察"),null,R.drawable.practice_divination_wheel,()->open("divination"));
    }

    /**
     * Starts a ritual session unless one is in progress. Every locale variant of the item with at
     * least one step is copied into the draft, so the session keeps its steps even if a later pack
     * changes. With no variants the traditional practice falls back to Classics and others show an
     * error.
     */
    private void begin(String item){
        if(draft()!=null){open("session");return;}
        JSONArray sourceItems=array(pack,"items"); JSONArray variants=new JSONArray();
        for(int i=0;i<sourceItems.length();i++){ JSONObject candidate=sourceItems.optJSONObject(i); if(candidate!=null&&item.equals(candidate.optString("id"))&&array(candidate,"steps").length()>0) variants.put(candidate); }
        if(variants.length()==0){ if("traditional-ksitigarbha-practice".equals(item)) select("classics"); else new AlertDialog.Builder(this).setMessage(t("The practice content is unavailable.","暂时无法读取修持内容。","暫時無法讀取修持內容。")).setPositiveButton(t("Close","关闭","關閉"),null).show(); return; }
        JSONObject next=copy(local); JSONObject draft=new JSONObject(); put(draft,"id",UUID.randomUUID().toString()); put(draft,"item",item); put(draft,"version",pack.optString("version")); put(draft,"variants",variants); put(draft,"step",0); put(next,"draft",draft);
        if(save(next)) open("session"); else render();
    }

    /**
     * Localized title for known step ids; others use the pack's heading.
     */
    private String stepTitle(String identifier,String fallback){
        switch(identifier){
            case "settle":return t("Abiding","安住","安住");
            case "read":return t("Read the sutra","读诵经典","讀誦經典");
            case "honor":return t("Pay respect","礼敬","禮敬");
            case "hold":return t("Recitation","总持","總持");
            case "recite":return t("Recite the name","称念圣号","稱念聖號");
            case "dedicate":return t("Dedication","回向","回向");
            case "daily-life":return t("Practice in daily life","行住坐卧","行住坐臥");
            default:return fallback;
        }
    }

    /**
     * Shows the step at draft.step from the draft's own variants; an index past the end shows the
     * conclusion with save or discard. The counter appears only for steps with repetitions and,
     * when enabled, counts up to the total and then disables its button.
     */
    private void session(){
        JSONObject draft=draft(); if(draft==null){paths();return;}
        JSONObject item=entry(draft.optString("item"),array(draft,"variants")); if(item==null){paths();return;}
        JSONArray steps=array(item,"steps"); int position=draft.optInt("step"); JSONObject step=steps.optJSONObject(position);
        if(step==null){
            heading(t("Practice concluded","修持已结束","修持已結束"));
            if("daily-original-vow-practice".equals(draft.optString("item"))){detail(t("Begin, live, and return to the Original Vow.","起于本愿，行于本愿，归于本愿。","起於本願，行於本願，歸於本願。"));}
            detail(t("Save a record on this device if you want to keep it.","如想保留这次修持，可将记录存于本机。","如想保留這次修持，可將記錄存於本機。"));
            action(t("Save on this device","保存到本机","儲存至本機"),true,()->finishPractice(true));
            action(t("Finish without saving","结束，不保存","結束，不儲存"),false,()->finishPractice(false));
            return;
        }
        String identifier=step.optString("id"); heading(stepTitle(identifier,step.optString("heading"))); provenance(item);
        JSONArray lines=array(step,"lines"); for(int i=0;i<lines.length();i++) sourceLine(lines.optString(i),item.optString("locale"));
        JSONObject guidance=step.optJSONObject("guidance"); if(guidance!=null&&guidance.has(language)) detail(guidance.optString(language));
        int total=step.optInt("repetitions"); int count=draft.optInt("count");
        if(total>0){
            CheckBox enabled=new CheckBox(this); enabled.setText(t("Optional counter","可选计数","可選計數")); enabled.setTextColor(INK); enabled.setChecked(draft.optBoolean("countEnabled")); enabled.setOnCheckedChangeListener((button,checked)->editDraft("countEnabled",checked)); content.addView(enabled);
            if(draft.optBoolean("countEnabled")){detail(count+" / "+total); action(t("Count one recitation","记一遍","記一遍"),false,()->editDraft("count",Math.min(count+1,total))).setEnabled(count<total);}
        }
        // Reading and daily-life steps can be left and resumed later, which the continue label
        // reflects.
        boolean dedicationNext="daily-life".equals(identifier)||"read".equals(identifier);
        if(dedicationNext) detail(t("You can leave now and return when you are ready to dedicate.","可以先离开，回来后继续回向。","可以先離開，回來後繼續回向。"));
        if("read".equals(identifier)) action(t("Open Classics","打开经典","開啟經典"),false,()->select("classics"));
        action(dedicationNext?t("Return for dedication","事毕回向","事畢回向"):position+1==steps.length()?t("Conclude practice","结束修持","結束修持"):t("Continue","继续","繼續"),true,()->move(position+1));
        if(position>0) action(t("Previous step","上一步","上一步"),false,()->move(position-1));
        action(t("Pause and leave","暂离","暫離"),false,()->select("practice"));
        action(t("End this practice","结束这次修持","結束這次修持"),false,()->new AlertDialog.Builder(this).setMessage(t("End this practice without saving?","结束这次修持且不保存？","結束這次修持且不儲存？")).setNegativeButton(t("Cancel","取消","取消"),null).setPositiveButton(t("End practice","结束修持","結束修持"),(dialog,which)->finishPractice(false)).show());
    }

    /**
     * Every step change resets the counter.
     */
    private void move(int next){JSONObject updated=copy(local);JSONObject draft=updated.optJSONObject("draft");if(draft==null)return;put(draft,"step",next);put(draft,"count",0);save(updated);render();}
    private void editDraft(String key,Object value){JSONObject updated=copy(local);JSONObject draft=updated.optJSONObject("draft");if(draft==null)return;put(draft,key,value);save(updated);render();}
    /**
     * Either saves a minimal record of the session and removes the draft in one commit, or only
     * removes the draft.
     */
    private void finishPractice(boolean keep){
        JSONObject updated=copy(local); JSONObject draft=updated.optJSONObject("draft"); if(draft==null) return;
        if(keep){JSONObject record=new JSONObject();put(record,"id",draft.optString("id"));put(record,"item",draft.optString("item"));put(record,"version",draft.optString("version"));put(record,"at",System.currentTimeMillis());JSONArray records=array(updated,"records");records.put(record);put(updated,"records",records);}
        updated.remove("draft"); if(save(updated)) select("practice"); else render();
    }
    private int archiveSymbol(String item){
        switch(item){
            case "sacred-image-contemplation":
            case "evening-dedication":
            case "vow-dedication":
            case "morning-vow":return R.drawable.practice_flower_lotus;
            case "read-a-passage":return R.drawable.practice_book_open;
            case "mindful-movement":return R.drawable.practice_record;
            default:return R.drawable.practice_notepad;
        }
    }
    /**
     * Topic if set, else the passage's scripture title, else empty.
     */
    private String archiveTopic(JSONObject record){ JSONObject passage=record.optJSONObject("passage"); return record.optString("topic", passage==null?"":passage.optString("scriptureTitle")); }

  /**
   * Merges three sources into one list: vow archive records, divination practice rows and local
   * records. A tapped id with the vow prefix opens its vow trace, divination rows open divination,
   * and others open record detail.
   */
  private void records() {
    PracticeArchive archive = new PracticeArchive(this, language);
    archive.hero(content, t("Practice records", "修持记录", "修持記錄"), t("Revisit your practice and remember your intentions.", "回看修持经历，忆念当时的愿心。", "回看修持經歷，憶念當時的願心。"), t("Saved on this device only", "仅保存在本机", "僅儲存在本機"), "today-hero.jpg");
    JSONArray vowRecords = array(local, "vowIntentions");
    if (vowRecords.length() > 0) {
      // The vow shortcut list toggles open and closed.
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
      // Morning and evening records are grouped with vow-dedication for filtering.
      return "evening-dedication".equals(item) || "morning-vow".equals(item) ? "vow-dedication" : record.optString("item");
    }, key -> "divination".equals(key) ? t("Ksitigarbha Divination", "地藏占察", "地藏占察") : pathName(key), archiveFilter, this::render,
      t("No saved practices yet.", "还没有保存的修持记录。", "還沒有儲存的修持記錄。"), (layout, record) -> {
        String item = record.optString("item");
        String duration = archive.duration(record);
        String time = archive.clock(record.optLong("at"));
        if (!duration.isEmpty()) time = time.isEmpty() ? duration : time + " · " + duration;
        String vowPhase = record.optString("vowStage");
        String title = record.has("divisionTitle") ? record.optString("divisionTitle") : vowPhase.isEmpty() ? pathName(item)
            : pathName(item) + " · " + vowPhase;
        String summary = record.optString("topic").isEmpty() ? record.optString("note", archiveTopic(record)) : archiveTopic(record);
        archive.row(layout, title, time, !vowPhase.isEmpty() ? (record.optString("topic").isEmpty() ? record.optString("vowText") : record.optString("topic")) : summary, "",
          archiveSymbol(item), () -> {
            if ("divination".equals(item)) {
              if (divination.selectPracticeRecord(record.optString("id"))) open("divination");
            } else {
              String id = record.optString("id");
              if (id.startsWith("vow/") && find(vowRecords, id.substring(4)) != null) openVowTrace(id.substring(4));
              else { traceChild = false; archiveRecordId = id; open("record-detail"); }
            }
          });
      });
  }
  private static String traceVowName(JSONObject record) {
    return record.optString("title").trim().isEmpty() ? record.optString("text") : record.optString("title");
  }
  private void openVowTrace(String traceVowId) { this.traceVowId = traceVowId; manageTraceLinks = false; traceChild = false; open("vow-trace"); }
  /**
   * Records that can be linked to a vow: situation records and divination rows made at or after
   * the vow's date. Keys carry a source prefix so equal ids from two sources stay distinct; rows
   * are returned newest first.
   */
  private List<VowTraceRow> traceCandidates(long createdAt) {
    List<VowTraceRow> rows = new ArrayList<>();
    JSONArray legacyRecords = array(local, "records");
    for (int i = 0; i < legacyRecords.length(); i++) {
      JSONObject record = legacyRecords.optJSONObject(i);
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
    rows.sort(Comparator.comparingLong(VowTraceRow::date).reversed());
    return rows;
  }
  /**
   * Linked keys in stored order; the set drops duplicates.
   */
  private static LinkedHashSet<String> traceKeys(JSONObject vow) {
    LinkedHashSet<String> keys = new LinkedHashSet<>();
    JSONArray linked = array(vow, "linkedRecords");
    for (int i = 0; i < linked.length(); i++) keys.add(linked.optString(i));
    return keys;
  }
  /**
   * Adds or removes one link key on the traced vow and saves; a missing vow changes nothing.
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
  /**
   * Shows the vow, then its own actions and dedications plus linked candidates, oldest first. Link
   * mode lists every candidate with a link or unlink action. A vow that no longer exists shows the
   * records list.
   */
  private void vowTrace() {
    JSONObject vowRecord = find(array(local, "vowIntentions"), traceVowId);
    if (vowRecord == null) { records(); return; }
    PracticeArchive archive = new PracticeArchive(this, language);
    String vowName = traceVowName(vowRecord);
    archive.hero(content, vowName, archive.fullTime(vowRecord.optLong("date")), "", "vow-home-lotus.jpg");
    if (!vowRecord.optString("text").equals(vowName)) archiveField(archive, t("Original vow", "原愿", "原願"), vowRecord.optString("text"));
    List<VowTraceRow> candidates = traceCandidates(vowRecord.optLong("date"));
    LinkedHashSet<String> linkedRecords = traceKeys(vowRecord);
    List<VowTraceRow> visible = new ArrayList<>();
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
    for (VowTraceRow candidate : candidates) if (linkedRecords.contains(candidate.key())) visible.add(candidate);
    visible.sort(Comparator.comparingLong(VowTraceRow::date));
    heading(t("Follow-up records", "后续行动", "後續行動"));
    if (visible.isEmpty()) detail(t("No follow-up recorded yet.", "尚未记录后续行动。", "尚未記錄後續行動。"));
    for (VowTraceRow visibleRecord : visible) {
      archive.row(content, visibleRecord.title(), archive.fullTime(visibleRecord.date()), visibleRecord.summary(), "", R.drawable.practice_record, () -> {
        if (visibleRecord.key().startsWith("divination/")) {
          if (divination.selectPracticeRecord(visibleRecord.id())) { traceChild = true; open("divination"); }
        } else { traceChild = true; archiveRecordId = visibleRecord.id(); open("record-detail"); }
      });
    }
    action(manageTraceLinks ? t("Done", "完成", "完成") : t("Link practice records", "关联修持记录", "關聯修持記錄"), false, () -> { manageTraceLinks = !manageTraceLinks; render(); });
    if (manageTraceLinks) {
      if (candidates.isEmpty()) detail(t("No saved records since this vow.", "发愿后还没有保存这两类修持记录。", "發願後還沒有儲存這兩類修持記錄。"));
      for (VowTraceRow candidate : candidates) {
        boolean selected = linkedRecords.contains(candidate.key());
        archive.row(content, candidate.title(), archive.fullTime(candidate.date()), candidate.summary(),
            t(selected ? "Unlink" : "Link", selected ? "解除关联" : "关联", selected ? "解除關聯" : "關聯"),
            R.drawable.practice_record, () -> setTraceLink(candidate.key(), !selected));
      }
    }
  }
  /**
   * Finds the record among local records, then vow archive records, else shows the list. The step
   * card starts with its title, so a child count of 1 means no step was written. Step names
   * unknown to RoutineStep are skipped.
   */
  private void archiveRecord() {
    JSONObject record = null;
    JSONArray records = array(local, "records");
    for (int i = 0; i < records.length(); i++) {
      JSONObject candidate = records.optJSONObject(i);
      if (candidate != null && candidate.optString("id").equals(archiveRecordId)) { record = candidate; break; }
    }
    if (record == null) {
      JSONObject vowRecord = find(vow.archiveRecords(), archiveRecordId);
      if (vowRecord == null) { records(); return; }
      vowArchiveRecord(vowRecord); return;
    }
    final JSONObject current = record;
    PracticeArchive archive = new PracticeArchive(this, language);
    String duration = archive.duration(current), finished = archive.fullTime(current.optLong("at")), started = archive.clock(current.optLong("startedAt"));
    String subtitle = (started.isEmpty() ? "" : started + " → ") + finished;
    if (!duration.isEmpty()) subtitle += " · " + duration;
    // Timed and situation records carry endedEarly; situation records read as practice completed,
    // timed ones as time completed.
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
      if ("CONTEMPLATION".equals(stepId)) archive.paragraph(processLayout, "✓  " + t("Contemplation", "观想", "觀想"));
      else try { archive.paragraph(processLayout, "✓  " + routineTitle(RoutineStep.valueOf(stepId))); } catch (IllegalArgumentException ignored) { }
    }
    if (passage != null) {
      if (passage.optBoolean("read")) archive.paragraph(processLayout, "✓  " + t("Reading", "读经", "讀經"));
      if (passage.optBoolean("listened")) archive.paragraph(processLayout, "✓  " + t("Listening", "听经", "聽經"));
    }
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
    if (passage != null && resolveScriptureAnchor(passage) != null) archive.action(content, t("Open source text", "查看原文", "查看原文"), false,
        () -> openScriptureAnchor(passage));
    if (passage != null) archive.action(content, t("Dedicate", "回向", "回向"), false,
        () -> openStandaloneDedication("record-detail"));
    archive.action(content, t("Delete record", "删除记录", "刪除記錄"), false, () -> new AlertDialog.Builder(this)
      .setMessage(t("Delete this local record?", "删除这条本机记录？", "刪除這條本機記錄？"))
      .setNegativeButton(t("Cancel", "取消", "取消"), null)
        .setPositiveButton(t("Delete", "删除", "刪除"), (d, w) -> {
          if (updateArchiveRecord(current.optString("id"), null)) open("records"); else render();
        }).show());
    archive.action(archiveFooter, t("Edit record", "编辑记录", "編輯記錄"), true,
      () -> archive.edit(current, Arrays.asList(new PracticeArchive.Field("topic", topicLabel, 200),
          new PracticeArchive.Field("note", reflectionLabel, 1_000),
          new PracticeArchive.Field("intention", intentionLabel, 1_000)), fields -> {
        JSONObject copied = copy(current);
        fields.forEach((name, value) -> put(copied, name, value));
        boolean success = updateArchiveRecord(current.optString("id"), copied);
        if (success) render(); else Toast.makeText(this,
            t("Could not save your practice.", "暂时无法保存修持。", "暫時無法儲存修持。"), Toast.LENGTH_SHORT).show();
            return success;
      }));
  }
  /**
   * Vow records are read-only here; empty fields are left out rather than shown as No entry.
   */
  private void vowArchiveRecord(JSONObject record) {
    PracticeArchive archive = new PracticeArchive(this, language);
    String status = record.optString("vowStage");
    archive.hero(content, pathName("vow-dedication") + " · " + status, archive.fullTime(record.optLong("at")), "", "vow-home-lotus.jpg");
    if (!record.optString("topic").trim().isEmpty()) archiveField(archive, t("Vow name", "愿心", "願心"), record.optString("topic"));
    if (!record.optString("vowText").trim().isEmpty()) archiveField(archive, status, record.optString("vowText"));
    if (!record.optString("note").trim().isEmpty()) archiveField(archive, t("My reflection", "我的体会", "我的體會"), record.optString("note"));
    if (!record.optString("source").trim().isEmpty()) archiveField(archive, t("Dedication source", "回向文来源", "回向文來源"), record.optString("source"));
  }
  private void archiveField(PracticeArchive archive, String label, String value) {
    archive.paragraph(archive.card(content, label), value.isEmpty() ? t("No entry", "未填写", "未填寫") : value);
  }
  // Replaces the local record with the given id, or removes it when replacement is null.
  private boolean updateArchiveRecord(String recordId, JSONObject replacement) {
    JSONObject copied = copy(local);
    JSONArray records = array(copied, "records"), updated = new JSONArray();
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.optJSONObject(i);
      // Entries that are not objects are kept as they are.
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
      // Among non-matching locales the first match is kept until a later one has the preferred
      // Chinese locale, zh-TW for scripture and zh-CN otherwise; for en with zh-CN and zh-TW
      // scripture editions, zh-TW is returned.
      if (fallback == null || ("SCRIPTURE".equals(object.optString("kind")) ? "zh-TW" : "zh-CN")
          .equals(object.optString("locale"))) fallback = object;
    }
    return fallback;
  }
    private static final String BOOK = "ksitigarbha-fundamental-vows";

    /**
     * Shows text type and review status when both are known, a notice when the edition's locale
     * differs from the interface, and a button with the source details. An English translation
     * still in draft is labelled as an assisted reference.
     */
    private void provenance(JSONObject item) {
        JSONObject source = item.optJSONObject("source");
        if (source == null) return;
        String locale = item.optString("locale");
        String reviewedStatus = source.optString("reviewStatus");
        String textType = switch (source.optString("textType")) {
            case "ORIGINAL" -> t("Source text", "底本原文", "底本原文");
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
        if (!textType.isEmpty() && !status.isEmpty()) detail(textType + " · " + status);
        if (!language.equals(locale)) detail(t("This translation is unavailable. The available Chinese source text appears here.", "当前语言版本暂不可用，显示已有中文正文。", "目前語言版本暫不可用，顯示已有中文正文。"));
        action(t("Content source", "内容来源", "內容來源"), false, () -> new AlertDialog.Builder(this)
            .setTitle(t("Content source", "内容来源", "內容來源"))
            .setMessage(String.join("\n", textType, status, source.optString("title"),
                source.optString("edition"), source.optString("reference"),
                source.optString("attribution"), source.optString("license"),
                source.optString("url"), source.optString("licenseUrl")))
            .setPositiveButton(t("Close", "关闭", "關閉"), null).show());
    }

    /**
     * One entry per scripture id in first-seen order, in the locale entry prefers; books without
     * chapters are left out.
     */
    private List<JSONObject> books() {
        List<JSONObject> scripture = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        JSONArray items = array(pack, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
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

    /**
     * With no query shows the shelf in two groups. With a query it shows the remote answer for
     * that exact query if it succeeded; otherwise any failure note plus local matches by book
     * title, chapter title or paragraph text, compared in lower case.
     */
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
        search.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(120) });
        search.setTextColor(INK); search.setHintTextColor(PracticeColors.MUTED);
        search.setBackgroundColor(Color.TRANSPARENT); search.setPadding(dp(12), 0, dp(12), 0);
        search.setMinimumHeight(dp(46)); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            hidePracticeKeyboard();
            searchKnowledge(view.getText().toString().trim(), false, null, null);
            return true;
        });
        LinearLayout box = new LinearLayout(this);
        box.setGravity(Gravity.CENTER_VERTICAL); box.setBackground(surface(0xfffdfbf5, 9, PracticeColors.BORDER));
        box.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(iconButton(R.drawable.practice_magnifying_glass, t("Search", "搜索", "搜尋"), () -> {
            hidePracticeKeyboard();
            searchKnowledge(search.getText().toString().trim(), false, null, null);
        }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        content.addView(box);
        if (focusSearch) {
            focusSearch = false;
            search.requestFocus();
            search.post(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT));
        }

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
            if (remote != null && language.equals(remote.locale) && query.equals(remote.query) && !remote.failed) {
                displayKnowledge(remote);
            } else {
                if (remote != null && language.equals(remote.locale) && remote.failed) displayKnowledge(remote);
                int results = 0;
                for (JSONObject book : scripture) {
                    JSONArray chapters = array(book, "chapters");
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

    /**
     * Chinese shelves prefer shortTitle; English uses fixed names for known ids and falls back to
     * the pack title.
     */
    private String shelfTitle(JSONObject item) {
        String title = item.optString("title");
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

    /**
     * Cover card with artwork fading from the left under the title. focused makes it taller with
     * the Song typeface and a heading role; without an action it has no caret and no click.
     */
    private void classicCover(JSONObject item, boolean focused, boolean fullBleedArtwork, Runnable action) {
        int height = dp(focused ? 115 : 72);
        FrameLayout cover = new FrameLayout(this);
        cover.setBackground(surface(0xfffaf3e5, 14, PracticeColors.BORDER));
        cover.setForeground(surface(Color.TRANSPARENT, 14, PracticeColors.BORDER));
        cover.setClipToOutline(true);
        String bookId = item.optString("id");
        ImageView art = artwork(fullBleedArtwork ? bookArtwork(bookId) : shelfArtwork(bookId));
        art.setForeground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{ 0xfffaf3e5, 0xccfaf3e5, 0x00faf3e5 }));
        cover.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER_VERTICAL));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(height); row.setPadding(dp(14), dp(10), dp(14), dp(10));
        TextView title = text(englishUnavailable(item) ? shelfTitle(item) : item.optString("title"), focused ? 28 : 17);
        title.setPadding(0, 0, 0, 0); title.setTypeface(focused ? song(language) : Typeface.create("serif", Typeface.BOLD));
        if (focused && Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (action != null) {
            ImageView caret = new ImageView(this); caret.setImageDrawable(icon(R.drawable.practice_caret_right, 14, INK));
            caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(caret, new LinearLayout.LayoutParams(dp(18), dp(18)));
            row.setBackground(pressable(Color.TRANSPARENT, 14, 0)); row.setOnClickListener(v -> action.run()); row.setFocusable(true);
        }
        cover.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12); content.addView(cover, params);
    }

    /**
     * Book page: cover, a resume button when a saved position points into this book, the contents
     * and provenance.
     */
    private void book() {
        JSONObject edition = entry(bookId, array(pack, "items"));
        if (edition == null) { classics(); return; }
        classicCover(edition, true, false, null);
        if (englishUnavailable(edition)) {
            detail(edition.optString("title"));
            detail("An English translation is not included. Choose a section below to read the Chinese edition.");
        }
        JSONArray chapters = array(edition, "chapters");

        JSONObject positions = local.optJSONObject("positions");
        JSONObject legacy = positions == null ? null : positions.optJSONObject(bookId);
        // Without a per-book position, fall back to the single saved position when it belongs to this book.
        JSONObject position = legacy != null ? legacy : local.optJSONObject("position");
        // A shared position belonging to another book is discarded, leaving only the per-book one.
        if (position == null || !bookId.equals(position.optString("book", BOOK))) position = legacy;
        if (position != null) {
            JSONObject chapter = find(chapters, position.optString("chapter"));
            if (chapter != null) {
                String paragraph = resolveParagraph(edition, chapter, position);
                JSONObject targetPosition = position;
                action(t("Resume reading", "继续阅读", "繼續閱讀"), true, () -> openReaderPosition(edition, chapter, paragraph, targetPosition));
            }
        }
        sectionTitle(t("Contents", "目录", "目錄"));
        // Chapters listed under a volume appear through that volume's row; remaining chapters are
        // listed directly, and seen.add also skips a chapter id appearing twice.
        Set<String> seen = new HashSet<>();
        JSONArray volumes = array(edition, "volumes");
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
        provenance(edition);
    }

    private void volume() {
        JSONObject edition = entry(bookId, array(pack, "items"));
        if (edition == null) { classics(); return; }
        JSONObject volume = find(array(edition, "volumes"), volumeId);
        if (volume == null) { book(); return; }
        heading(volume.optString("title"));
        JSONArray chapters = array(edition, "chapters"), ids = array(volume, "chapterIds");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject chapter = find(chapters, ids.optString(i));
            if (chapter != null) chapterLink(chapter);
        }
    }

    private void chapterLink(JSONObject chapter) {
        menuRow(chapter.optString("title"), null, R.drawable.practice_book_open, () -> read(bookId, chapter.optString("id"), null));
    }

    /**
     * Lists bookmarks that still resolve against the pack, skipping duplicates that point at the
     * same book, locale, chapter, paragraph and offset. removable only controls the heading and
     * empty text.
     */
    private void bookmarks(boolean removable) {
        if (removable) heading(t("Bookmarks", "我的收藏", "我的收藏"));
        JSONArray saved = array(local, "bookmarks");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject bookmark = saved.optJSONObject(i);
            if (bookmark == null) continue;
            String savedBook = bookmark.optString("book", BOOK);
            JSONObject edition = savedEdition(savedBook, bookmark);
            if (edition == null) continue;
            JSONObject chapter = find(array(edition, "chapters"), bookmark.optString("chapter"));
            String paragraphId = chapter == null ? null : resolveParagraph(edition, chapter, bookmark);
            if (paragraphId == null) continue;
            if (seen.add(savedBook + "/" + edition.optString("locale")
                + "/" + chapter.optString("id") + "/" + paragraphId + "/"
                + savedReaderOffset(edition, paragraphId, bookmark))) {
                menuRow(chapter.optString("title"), edition.optString("title"), R.drawable.practice_star,
                    () -> openReaderPosition(edition, chapter, paragraphId, bookmark));
            }
        }
        if (seen.isEmpty() && removable) detail(t("Your saved passages will appear here.", "收藏的经文会显示在这里。", "收藏的經文會顯示在這裡。"));
    }

    /**
     * An empty needle matches every chapter; otherwise the title or any paragraph must contain it.
     */
    private boolean chapterMatches(JSONObject chapter, String needle) {
        if (needle.isEmpty() || chapter.optString("title").toLowerCase(Locale.ROOT).contains(needle)) return true;
        JSONArray paragraphs = array(chapter, "paragraphs");
        for (int p = 0; p < paragraphs.length(); p++) {
            JSONObject paragraph = paragraphs.optJSONObject(p);
            if (paragraph != null && paragraph.optString("text").toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    /**
     * Opens the chapter in the reader view, or returns false so render falls back when the edition
     * or chapter is missing. The callbacks let the reader move to another chapter and optionally
     * start speech, report its position, and check or toggle bookmarks.
     */
    private boolean renderReader() {
        JSONObject edition = anchorLocale == null ? entry(bookId, array(pack, "items")) : edition(bookId, anchorLocale);
        if (edition == null) return false;
        JSONArray chapters = array(edition, "chapters");
        int index = -1;
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            if (chapter != null && chapterId != null && chapterId.equals(chapter.optString("id"))) { index = i; break; }
        }
        if (index < 0) return false;
        PracticeReaderPagination.Anchor anchor = paragraphId == null ? null
            : new PracticeReaderPagination.Anchor(paragraphId, readerOffset);
        PracticeReaderPagination.Anchor quoteAnchor = quoteParagraph == null ? null
            : new PracticeReaderPagination.Anchor(quoteParagraph, anchorOffset);
        setContentView(reader = new PracticeReaderView(this, prefs, product, pack.optString("version"),
            language, edition, chapters, index, anchor, quoteAnchor, anchorLength,
            largeText, this::onBackPressed,
            (key, target, listen, devotional) -> {
                read(bookId, key, target == null ? null : target.paragraph(),
                    target == null ? 0 : target.offset(), edition.optString("locale"));
                if (listen) {
                    PracticeReaderView active = reader;
                    if (active != null) {
                        if (devotional) active.speechControls();
                        reader.startListeningAt(0);
                    }
                }
            },
            target -> {
                // Position updates are written only when the serialized position differs from the
                // stored one. The old single position is copied into the per-book map before both
                // are replaced, so earlier books keep their place.
                paragraphId = target.paragraph();
                readerOffset = target.offset();
                JSONObject updated = readerPosition(edition, target);
                if (!updated.toString().equals(String.valueOf(local.optJSONObject("position")))) {
                    JSONObject next = copy(local), positions = next.optJSONObject("positions");
                    if (positions == null) positions = new JSONObject();
                    JSONObject legacy = next.optJSONObject("position");
                    if (legacy != null) put(positions, legacy.optString("book", BOOK), legacy);
                    put(positions, bookId, updated); put(next, "position", updated);
                    put(next, "positions", positions); save(next);
                }
            }, target -> containsBookmark(readerPosition(edition, target)),
            target -> toggleBookmark(readerPosition(edition, target)), () -> { reader.savePosition(); open("bookmarks"); },
            this::passageDidListen));
        if (passageSpeech) { passageSpeech = false; reader.post(reader::speechControls); }
        return true;
    }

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

    /**
     * Saves the current reader position, remembers the origin page unless already reading, and
     * sets the location. A positive length marks a highlighted quote at offset in that paragraph;
     * otherwise any highlight is cleared.
     */
    private void read(String book, String chapter, String paragraph, int offset, int length,
            String locale) {
        if (reader != null) reader.savePosition();
        if (!"chapter".equals(page)) chapterSource = page;
        bookId = book;
        chapterId = chapter;
        paragraphId = paragraph;
        readerOffset = offset;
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

    /**
     * Resolves only when the anchor's pack version matches the current pack and the exact locale
     * edition, chapter and paragraph exist. The quoted text must sit at the offset: in a paragraph
     * abcdef, offset 2 with text cde passes and offset 3 fails.
     */
    private JSONObject resolveScriptureAnchor(JSONObject anchor) {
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
        int length = anchor.optInt("lengthUtf16", expected.length());
        return offset >= 0 && offset <= text.length() && !expected.isEmpty()
                && length == expected.length() && text.startsWith(expected, offset)
                ? edition : null;
    }

    /**
     * Exact id and locale match only, with no language fallback.
     */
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

    /**
     * A saved offset is trusted only if paragraph, pack version and locale are unchanged; after an
     * alias remap or pack update the reader starts at the paragraph.
     */
    private int savedReaderOffset(JSONObject edition, String paragraph, JSONObject mark) {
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

    /**
     * Keeps the saved paragraph if it exists. Otherwise aliases apply only when the mark's version
     * is listed in anchorAliasesFrom and the target exists; every other case returns null.
     */
    private String resolveParagraph(JSONObject edition, JSONObject chapter, JSONObject mark) {
        String saved = mark.optString("paragraph");
        JSONArray paragraphs = array(chapter, "paragraphs");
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

    /**
     * Two marks match when book and chapter agree, the locale agrees if the stored item has one,
     * and both resolve to the same paragraph and trusted offset.
     */
    private boolean sameMark(JSONObject item, JSONObject mark) {
        if (item == null || mark == null
                || !item.optString("book", "ksitigarbha-fundamental-vows")
                .equals(mark.optString("book", "ksitigarbha-fundamental-vows"))
                || !item.optString("chapter").equals(mark.optString("chapter"))) return false;
        String locale = item.optString("locale");
        if (!locale.isEmpty() && !locale.equals(mark.optString("locale"))) return false;
        JSONObject edition = savedEdition(mark.optString("book", "ksitigarbha-fundamental-vows"), mark);
        if (edition == null) return false;
        String paragraph = mark.optString("paragraph");
        JSONObject chapter = find(array(edition, "chapters"), mark.optString("chapter"));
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

    /**
     * Removes every stored bookmark equal to mark, or appends mark when none matched, then
     * confirms with a toast after a successful save.
     */
    private void toggleBookmark(JSONObject mark) {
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
        if (product.configured()) {
            menuRow(t("Divination records", "占察记录", "占察記錄"), null, R.drawable.practice_clock,
                    () -> {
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
        card.setBackground(background(CARD));

        ImageView avatar = new ImageView(this);
        avatar.setImageResource(R.drawable.practice_user);
        card.addView(avatar, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), dp(51));
        dividerParams.setMargins(dp(15), 0, dp(13), 0);
        View divider = new View(this);
        divider.setBackgroundColor(PracticeColors.BORDER);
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
        actions.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button profile = button(t("Manage your profile", "管理账号与个人资料", "管理帳號與個人資料"), false, this::profile);
        profile.setTextSize(12);
        profile.setMinWidth(0);
        profile.setPadding(dp(6), 0, 0, 0);
        profile.setBackgroundColor(0);
        actions.addView(profile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copy.addView(actions);
        card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(card);
        gap(16);
    }

    /**
     * The text-size choice is committed before largeText changes, and the following render uses
     * the new size.
     */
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

    /**
     * Commits the whole state as one string synchronously. local is replaced only on success, so
     * memory and storage agree after a failure; storageIssue tracks the last attempt. While stored
     * data is unreadable nothing is written.
     */
    private boolean save(JSONObject next) {
        if (localDataUnreadable) return false;
        boolean committed = prefs.edit().putString("local", next.toString()).commit();
        if (committed) local = next;
        storageIssue = !committed;
        return committed;
    }

    /**
     * Runs on the worker. It first publishes a verified cache, then asks the catalog for the
     * current version. A pack is downloaded only if its version is well formed and not older, its
     * path is the expected one, its digest differs from the bundled and cached copies, and its
     * size is 1..16 MiB. The bytes must match size and digest, decode, validate and carry the
     * selected version before being written and published.
     */
    private void refreshContent() {
        try {
            String current = pack.optString("version");
            CachedPracticePack cached = loadVerifiedPack(current);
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
                // A base ending in /api/real/v1 becomes the same base ending in /api/product/v1; a
                // non-HTTPS base stops the refresh.
                URI base = URI.create(releaseApi);
                if (!"https".equals(base.getScheme())) return;
                baseUrl = releaseApi.substring(
                        0, releaseApi.length() - "/api/real/v1".length()) + "/api/product/v1";
            }
            HttpURLConnection catalogConnection =
                    connection(baseUrl + "/practice-content/catalog");
            try {
                // With the cached ETag the server may answer 304, which is not 200 and ends the
                // refresh.
                if (cached != null && !cached.etag().isEmpty()) {
                    catalogConnection.setRequestProperty("If-None-Match", cached.etag());
                }
                if (catalogConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                JSONObject response;
                try (InputStream stream = catalogConnection.getInputStream()) {
                    response = object(new String(readBytes(stream, 1024 * 1024),
                            StandardCharsets.UTF_8));
                }
                String selected = response.optString("currentVersion");
                String expectedPath = "/api/product/v1/practice-content/packs/" + selected;
                if (response.optInt("schemaVersion") != 1
                        || !selected.matches("[0-9]{8}-r[1-9][0-9]{0,5}")
                        || olderPack(selected, current)) return;
                JSONObject selectedPack =
                        find(array(response, "packs"), "version", selected);
                if (selectedPack == null
                        || !expectedPath.equals(selectedPack.optString("path"))) return;
                String expectedDigest = selectedPack.optString("sha256");
                int expectedBytes = selectedPack.optInt("bytes");
                if (expectedDigest.equals(bundledPackDigest)
                        || (cached != null && expectedDigest.equals(cached.digest()))
                        || expectedBytes < 1 || expectedBytes > MAX_PACK_BYTES) return;
                HttpURLConnection packConnection =
                        connection(baseUrl + expectedPath.substring("/api/product/v1".length()));
                try {
                    if (packConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    byte[] encoded;
                    try (InputStream packStream = packConnection.getInputStream()) {
                        // Reading is capped at the announced size: a longer body throws, and a
                        // shorter one fails the length check.
                        encoded = readBytes(packStream, expectedBytes);
                    }
                    String digest = sha256(encoded);
                    if (encoded.length != expectedBytes
                            || !digest.equals(expectedDigest)) return;
                    JSONObject verifiedPack = decodePack(encoded);
                    if (validPack(verifiedPack)
                            && selected.equals(verifiedPack.optString("version"))) {
                        // The catalog's ETag is stored with the pack for the next conditional
                        // request.
                        writeVerifiedPack(encoded, digest, catalogConnection.getHeaderField("ETag"));
                        publishPack(verifiedPack);
                    }
                } finally {
                    packConnection.disconnect();
                }
            } finally {
                catalogConnection.disconnect();
            }
        } catch (Exception ignored) {
        }
    }

    private AtomicFile verifiedPackFile() {
        return new AtomicFile(new File(getFilesDir(), "practice-verified-v2.bin"));
    }

    private CachedPracticePack loadVerifiedPack(String bundledVersion) {
        // The file layout is the digest and ETag as modified UTF-8 strings, then the pack bytes.
        // The bytes are read with the same 16 MiB cap as downloads.
        try (DataInputStream stream =
                     new DataInputStream(verifiedPackFile().openRead())) {
            String digest = stream.readUTF();
            String etag = stream.readUTF();
            byte[] encoded = readBytes(stream, CACHE_MAX_BYTES);
            // readCachedPack checks digest and version again, so a damaged or outdated file yields
            // null instead of content.
            return readCachedPack(encoded, digest, etag, bundledVersion);
        } catch (Exception ignored) {
            // Missing or unreadable verified file: try the legacy cache instead.
            return migrateLegacyPack(bundledVersion);
        }
    }
    private static final String CACHED_PACK_FILE = "practice-verified.json";

    private static final int CACHE_MAX_BYTES = 16 * 1024 * 1024;

    // Reads the old JSON cache and, if it still verifies, rewrites it in the current format.
    private CachedPracticePack migrateLegacyPack(String installedVersion) {
        try (
                var stream = openFileInput(CACHED_PACK_FILE);
                var reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
        ) {
            String digest = "";
            String etag = "";
            byte[] raw = null;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "sha256" -> {
                        digest = reader.nextString();
                        // A cache equal to the bundled pack is not migrated.
                        if (digest.equals(bundledPackDigest)) return null;
                    }
                    case "etag" -> {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            etag = reader.nextString();
                        }
                    }
                    case "raw" -> raw = reader.nextString().getBytes(StandardCharsets.UTF_8);
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            if (raw == null || raw.length > CACHE_MAX_BYTES) return null;
            var cached = readCachedPack(raw, digest, etag, installedVersion);
            if (cached != null) {
                try { writeVerifiedPack(raw, digest, etag); } catch (IOException ignored) {}
            }
            return cached;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null when the bytes do not match the stored digest, or the pack is invalid or older
     * than the installed version. A cache equal to the bundled pack returns digest and ETag with
     * null content, which refreshContent still uses for its conditional request and duplicate
     * check.
     */
    private CachedPracticePack readCachedPack(
            byte[] raw,
            String digest,
            String etag,
            String installedVersion
    ) throws Exception {
        if (!sha256(raw).equals(digest)) return null;
        if (digest.equals(bundledPackDigest)) return new CachedPracticePack(digest, etag, null);
        var cached = decodePack(raw);
        if (validPack(cached) && !olderPack(cached.optString("version"), installedVersion)) {
            return new CachedPracticePack(digest, etag, cached);
        }
        return null;
    }

    /**
     * AtomicFile writes a new copy and swaps it in on finishWrite, so readers see the old or the
     * new file, never a partial one; failWrite discards the attempt.
     */
    private void writeVerifiedPack(byte[] raw, String digest, String etag) throws IOException {
        var file = verifiedPackFile();
        var output = file.startWrite();
        try {
            var data = new DataOutputStream(output);
            data.writeUTF(digest);
            data.writeUTF(etag == null ? "" : etag);
            data.write(raw);
            file.finishWrite(output);
        } catch (IOException e) {
            file.failWrite(output);
            throw e;
        }
    }

    /**
     * Decodes with the streaming reader and requires exactly one top-level object; trailing data
     * is rejected and any other top-level value fails the cast.
     */
    private static JSONObject decodePack(byte[] raw) throws IOException, JSONException {
        try (var reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(raw), StandardCharsets.UTF_8))) {
            var value = (JSONObject) readPackValue(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Unexpected data after practice pack");
            return value;
        }
    }

    /**
     * Builds org.json values from reader tokens; each nested object or array recurses one level
     * deeper.
     */
    private static Object readPackValue(JsonReader reader) throws IOException, JSONException {
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                var object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), readPackValue(reader));
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                var array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(readPackValue(reader));
                reader.endArray();
                yield array;
            }
            case STRING -> reader.nextString();
            case NUMBER -> {
                // Integers stay exact as Long; everything else becomes Double.
                var raw = reader.nextString();
                Object number;
                try {
                    number = Long.valueOf(raw);
                } catch (NumberFormatException ignored) {
                    number = Double.valueOf(raw);
                }
                yield number;
            }
            case BOOLEAN -> reader.nextBoolean();
            case NULL -> {
                reader.nextNull();
                yield JSONObject.NULL;
            }
            default -> throw new IOException("Unexpected practice pack token");
        };
    }

    /**
     * Swaps the pack on the main thread and redraws only a tab root with no reader open.
     */
    private void publishPack(JSONObject value) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            pack = value;
            if (reader == null && page.isEmpty()) render();
        });
    }

    /**
     * Compares the eight-digit stamp as text, which orders like numbers at equal length, then the
     * revision after -r as an integer, so r9 is older than r10. An empty installed version means
     * nothing is older.
     */
    private static boolean olderPack(String version, String installedVersion) {
        if (installedVersion.isEmpty()) return false;
        var dateDelta = version.substring(0, 8).compareTo(installedVersion.substring(0, 8));
        if (dateDelta != 0) return dateDelta < 0;
        return Integer.parseInt(version.substring(10))
                < Integer.parseInt(installedVersion.substring(10));
    }

    /**
     * Accepts schema 1 with a well-formed version whose first zh-CN daily ritual item has exactly
     * four steps; without that item the pack is rejected.
     */
    private boolean validPack(JSONObject value) {
        if (value.optInt("schemaVersion") != 1
                || !value.optString("version").matches("[0-9]{8}-r[1-9][0-9]{0,5}")) return false;
        var items = array(value, "items");
        for (int index = 0; index < items.length(); index++) {
            var item = items.optJSONObject(index);
            if (item == null || !"daily-original-vow-practice".equals(item.optString("id"))
                    || !"zh-CN".equals(item.optString("locale"))) continue;
            return array(item, "steps").length() == 4;
        }
        return false;
    }

    /**
     * Redirects are not followed, so a response comes only from the requested URL; connecting
     * times out after 8 s and reading after 10 s.
     */
    static HttpURLConnection connection(String value) throws Exception {
        var connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Reads to end of stream in 8 KiB chunks and throws once the total would pass maxBytes; with a
     * 100-byte cap, a chunk taking the total from 96 to 104 throws.
     */
    static byte[] readBytes(InputStream input, int maxBytes) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8 * 1024];
        while (true) {
            var count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            if (output.size() + count > maxBytes) throw new IOException("Content too large");
            output.write(buffer, 0, count);
        }
    }

    /**
     * Lowercase hex, two digits per byte; & 0xff turns the signed byte into 0..255.
     */
    private static String sha256(byte[] value) throws Exception {
        var hex = new StringBuilder(64);
        for (var item : MessageDigest.getInstance("SHA-256").digest(value)) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    static JSONObject find(JSONArray values, String id) {
        return find(values, "id", id);
    }

    private static JSONObject find(JSONArray values, String key, String value) {
        for (int index = 0; index < values.length(); index++) {
            var item = values.optJSONObject(index);
            if (item != null && value.equals(item.optString(key))) return item;
        }
        return null;
    }

    /**
     * A missing or non-array value yields a new empty array not attached to value, so appending to
     * it changes nothing until it is put back.
     */
    static JSONArray array(JSONObject value, String key) {
        var result = value.optJSONArray(key);
        return result == null ? new JSONArray() : result;
    }

    private static JSONObject object(String value) {
        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Deep copy through a JSON string round trip; the result shares no nested objects with the
     * original.
     */
    static JSONObject copy(JSONObject value) {
        return object(value.toString());
    }

    /**
     * org.json rejects only null keys and non-finite numbers here, so the checked exception is
     * rethrown unchecked.
     */
    static void put(JSONObject value, String key, Object item) {
        try {
            value.put(key, item);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Adds the time spent on the active routine page and restarts the clock, capped at the movement deadline.
    private void syncArchiveClock() {
        var now = SystemClock.elapsedRealtime();
        if (activeArchiveId != null && this.archiveTimes.containsKey(activeArchiveId)) {
            // Time past the cap is not counted: opened at 10000 ms with the cap at 70000 ms and
            // closed at 90000 ms, the interval adds 60000 ms.
            var visible = Math.max(0, Math.min(now, activeArchiveUntil) - activeArchiveSince);
            this.archiveTimes.put(activeArchiveId, this.archiveTimes.get(activeArchiveId) + visible);
        }
        activeArchiveId = null;
        if (!foreground) return;
        String pageId = "routine".equals(page) ? routineId : null;
        long limit = Long.MAX_VALUE;
        // The cap applies only on the SETTLE step of mindful movement, whose index in that
        // sequence equals SETTLE.ordinal(), 1; a zero deadline there means no interval opens.
        if (pageId != null && "mindful-movement".equals(routineKind)
                && routineStep == RoutineStep.SETTLE.ordinal()) {
            limit = movementDeadline;
        }
        if (limit > now && pageId != null && this.archiveTimes.containsKey(pageId)) {
            activeArchiveId = pageId;
            activeArchiveSince = now;
            activeArchiveUntil = limit;
        }
    }

    /**
     * Closes the open interval first so the total includes time up to now, then stores whole
     * seconds, truncated.
     */
    private void recordArchiveTime(String recordId, JSONObject result) {
        syncArchiveClock();
        var elapsedMs = this.archiveTimes.get(recordId);
        if (elapsedMs != null) put(result, "elapsed", elapsedMs / 1_000);
    }

    /**
     * Re-renders a running timed page so its clock and tick restart after the background, and
     * restarts daily quote loading and rotation when the card is showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        reflection.resume("situation".equals(page));
        if (isTimedPage(page) && local.optJSONObject(timedKey("movement".equals(page))) != null
                && !local.optJSONObject(timedKey("movement".equals(page))).optBoolean("finished")) render();
        syncArchiveClock();
        if (dailyCard != null) {
            loadDailyScripture();
            fillDailyCard();
        }
    }

    /**
     * Stopping the clock and rotation here keeps background time out of the totals; the reader
     * saves its place and stops speaking.
     */
    @Override
    protected void onPause() {
        foreground = false;
        reflection.pause();
        syncArchiveClock();
        stopDailyRotation();
        if (reader != null) {
            reader.savePosition();
            reader.stopSpeech();
        }
        super.onPause();
    }

    /**
     * Releases what render and the helpers started; shutdownNow drops queued work, and callbacks
     * already posted return early once isDestroyed is true.
     */
    @Override
    protected void onDestroy() {
        stopDailyRotation();
        if (routineTick != null) getWindow().getDecorView().removeCallbacks(routineTick);
        if (divination != null) divination.close();
        if (reflection != null) reflection.destroy();
        if (reader != null) reader.release();
        if (removeSystemBack != null) removeSystemBack.run();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * A null book or theme means unrestricted; method is read, listen, explain or null.
     */
    private record PassageScope(String book, String theme, String method) {
        PassageScope(String book, String theme) {
            this(book, theme, null);
        }
    }

    /**
     * content is null when the cache matches the bundled pack.
     */
    private record CachedPracticePack(
            String digest,
            String etag,
            JSONObject content
    ) {
    }

    /**
     * key is the source-prefixed link key; id is the raw record id used to open the row.
     */
    private record VowTraceRow(String key, String id, String title, String summary, long date) {
    }
}
