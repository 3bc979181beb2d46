package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    /**
     * A single thread runs the background knowledge searches one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    private PracticeProductApi product;
    private KnowledgeLookup classicKnowledge;
    private KnowledgeLookup themedKnowledge;
    private JSONArray themeGroups;
    private JSONArray themeItems;
    private String themeLocale;
    private String themeBookId;
    private boolean booksFromThemes;
    private boolean flatThemes;
    private boolean themeFailed;
    private boolean passageLoading;
    private String passageError;
    private int passageRequest;
    private String tab = "today";
    private String page = "";
    private String query = "";
    private String themeSearch = "";
    private String language;
    private boolean largeText;

    /**
     * One knowledge search. Items stay null while it is pending, and failed is set when the search
     * threw or returned null.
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
     * Draws the theme directory. If the loaded themes are for another language, nothing is drawn.
     * A reload is posted instead, and it runs only if a passage-theme page is still open when it
     * fires.
     */
    private void passageThemes() {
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
        // A flat layout, an active search or a missing group list all show one plain tile grid.
        if (flatThemes || !themeSearch.isEmpty() || themeGroups == null) {
            addThemeTiles(content, items, false);
            return;
        }
        for (int i = 0; i < themeGroups.length(); i++) {
            JSONObject group = themeGroups.optJSONObject(i);
            String groupId = group.optString("id");
            List<JSONObject> groupItems = new ArrayList<>();
            // Items whose groupId matches no group are not shown in the grouped view.
            for (JSONObject item : items) {
                if (groupId.equals(item.optString("groupId"))) groupItems.add(item);
            }
            // Groups with no matching items are skipped, so no empty card is drawn.
            if (groupItems.isEmpty()) continue;
            LinearLayout card = vertical();
            card.setPadding(dp(8), dp(6), dp(8), dp(7));
            card.setBackground(themeCard(-331292, 14));
            // Only the four known group ids get a numeral prefix, and English never does.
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(9);
            content.addView(card, params);
        }
    }

    private void themeDirectoryHeader() {
        FrameLayout hero = new FrameLayout(this);
        ImageView image = artwork("practice-theme-hero.jpg");
        image.setScaleType(ImageView.ScaleType.FIT_END);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(image, new FrameLayout.LayoutParams(-1, -1));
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
        // The text column takes 62% of the screen width minus 40dp, with at least 160dp. For
        // example, 360dp gives 198dp, and 280dp gives 148.8dp, which is raised to 160dp.
        int copyWidth = Math.max(160, (int) ((width - 40) * 0.62));
        hero.addView(copy, new FrameLayout.LayoutParams(dp(copyWidth), -2));
        hero.setBackground(themeCard(-395797, 12));
        hero.setClipToOutline(true);
        content.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout filters = new LinearLayout(this);
        filters.setPadding(0, dp(7), 0, dp(7));
        // An active search deselects both layout filters, because the results then ignore the
        // layout choice.
        filters.addView(themeFilter(themeBookId == null
                        ? t("Twenty themes", "二十主题", "二十主題")
                        : t("Theme groups", "主题分组", "主題分組"),
                !flatThemes && themeSearch.isEmpty(), () -> setThemeLayout(false)),
                new LinearLayout.LayoutParams(0, -2, 1));
        filters.addView(themeFilter(t("All themes", "全部主题", "全部主題"),
                        flatThemes && themeSearch.isEmpty(), () -> setThemeLayout(true)),
                new LinearLayout.LayoutParams(0, -2, 1));
        filters.addView(themeFilter(themeBookId == null ? t("Browse scriptures", "按经文浏览", "按經文瀏覽")
                        : t("Browse chapters", "按品浏览", "按品瀏覽"), false, () -> {
                    if (themeBookId != null) browsePassageChapters();
                    else {
                        booksFromThemes = true;
                        open("passage-books");
                    }
                }),
                new LinearLayout.LayoutParams(0, -2, 1));
        filters.addView(iconButton(R.drawable.practice_magnifying_glass, themeSearchLabel(),
                        this::showThemeSearch),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        content.addView(filters);
    }

    private String themeSearchLabel() {
        return t("Search themes or scripture", "搜索主题或经文", "搜尋主題或經文");
    }

    /**
     * The query is capped at 80 characters and trimmed, and any change triggers a new fetch. The
     * dialog is built before the editor listener is set, so the keyboard's search action can press
     * its positive button.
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
     * Index 0 of themeIds is null and stands for all themes. Null theme entries are skipped in
     * both lists, so each id stays at the same index as its title.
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
        fields.addView(input, new LinearLayout.LayoutParams(-1, -2));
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
        fields.addView(spinner, new LinearLayout.LayoutParams(-1, dp(48)));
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
     * Theme searches and classic searches keep separate slots, and only the classic one updates
     * query. An empty value clears that slot instead of searching.
     */
    private void searchKnowledge(String value, boolean fromThemes, String book, String theme) {
        if (!fromThemes) query = value;
        if (value.isEmpty()) {
            if (fromThemes) themedKnowledge = null;
            else classicKnowledge = null;
            render();
            return;
        }
        // The lookup is stored and rendered before the fetch, so its loading state shows straight
        // away.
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
                // The result is dropped if the activity is going away, the language changed, or a
                // newer lookup replaced this one in its slot.
                if (isDestroyed() || isFinishing() || !language.equals(lookup.locale)
                        || lookup != (fromThemes ? themedKnowledge : classicKnowledge)) return;
                lookup.items = found;
                lookup.failed = found == null;
                // The page is re-rendered only if it still shows this kind of search.
                if (fromThemes ? "passage-themes".equals(page) : page.isEmpty() && "classics".equals(tab))
                    render();
            });
        });
    }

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
            // Long bodies are cut to their first 220 code points plus an ellipsis. Counting code
            // points keeps surrogate pairs whole. A 300-character body is cut, and a 240-character
            // body is kept as is.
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
     * The loaded items follow the search, so clearing a search needs a fresh fetch. Without a
     * search, only a re-render is needed.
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
        // The selected filter colour uses its own fill as the border, and every other fill gets
        // the shared border colour.
        background.setStroke(dp(1), fill == -13737660 ? fill : -1253170);
        return background;
    }

    /**
     * Grouped tiles keep five columns on roomy screens at normal text size. Otherwise the column
     * count is the width minus 56dp, divided by 88dp scaled by font size, clamped to 1–5. For
     * example, 411dp at scale 1.0 gives 4 columns, and 320dp at scale 1.3 gives 2.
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
            // Index 0 always starts a row, so row is never null when a tile is added.
            if (i % columns == 0) {
                row = new LinearLayout(this);
                // The weight sum equals the column count, so tiles in a short last row keep the
                // same width as tiles in full rows.
                row.setWeightSum(columns);
                parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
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
                    new LinearLayout.LayoutParams(0, -1, 1);
            params.setMargins(dp(2), 0, dp(2), dp(4));
            row.addView(tile, params);
        }
    }

    /**
     * Some ids share an icon, and any unknown id falls back to the book icon.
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
     * Incrementing the counter makes it differ from every request number issued before. Loading
     * and error state are cleared together with it.
     */
    private void cancelPassageRequest() {
        passageRequest++;
        passageLoading = false;
        passageError = null;
    }
}
