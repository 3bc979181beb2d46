package com.garrinor.localfixture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    private LinearLayout content;

    private JSONObject local;
    private volatile JSONObject pack;
    private PracticeProductApi product;
    private String language;
    private boolean largeText;
    private String tab = "today", page = "";
    private int portraitIndex = 1;
    private Typeface songSimplified, songTraditional;
    private LinearLayout dailyCard;
    private JSONArray dailyQuotes = new JSONArray();
    private String dailyFailure;

    private ImageButton iconButton(int icon, String label, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(icon(icon, 23, -15124437));
        button.setBackgroundColor(0);
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void line() {
        View divider = new View(this);
        divider.setBackgroundColor(-1910327);
        content.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    private void gap(int height) {
        // The spacer is 1px wide and invisible; only its height matters.
        content.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    private void sectionTitle(String text) {
        TextView title = text(text, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(-14132405);
        // Heading semantics exist only on API 28 and later.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        content.addView(title);
    }

    private void menuRow(String title, String subtitle, int icon, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(51));
        row.setPadding(dp(5), dp(6), dp(5), dp(6));
        ImageView art = new ImageView(this);
        art.setImageDrawable(icon(icon, 24, -15124437));
        row.addView(art, new LinearLayout.LayoutParams(dp(25), dp(25)));
        LinearLayout labels = vertical();
        labels.setPadding(dp(14), 0, dp(6), 0);
        TextView name = text(title, 16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setPadding(0, 0, 0, 0);
        labels.addView(name);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = text(subtitle, 13);
            detail.setTextColor(-11378087);
            detail.setPadding(0, 0, 0, 0);
            labels.addView(detail);
        }
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView arrow = new ImageView(this);
        arrow.setImageDrawable(icon(R.drawable.practice_caret_right, 14, -15124437));
        row.addView(arrow, new LinearLayout.LayoutParams(dp(17), dp(19)));
        row.setOnClickListener(v -> action.run());
        row.setFocusable(true);
        content.addView(row);
        line();
    }

    private void portrait() {
        // The gallery reports the chosen portrait back so a re-render keeps it.
        content.addView(new PracticePortraitGallery(this, language, portraitIndex, i -> portraitIndex = i));
    }

    private String pathName(String isaid) {
        if ("read-a-passage".equals(isaid)) return t("Read a passage", "读一段经", "讀一段經");
        if ("sacred-image-contemplation".equals(isaid)) return t("Sacred image contemplation", "圣像观想", "聖像觀想");
        if ("mindful-movement".equals(isaid)) return t("Mindful movement", "动功安住", "動功安住");
        if ("practice-in-the-moment".equals(isaid)) return t("Practice in the moment", "遇事即修", "遇事即修");
        if ("morning-vow".equals(isaid)) return t("Morning vow", "晨起发愿", "晨起發願");
        if ("evening-dedication".equals(isaid)) return t("Evening dedication", "睡前回向", "睡前回向");
        if ("vow-dedication".equals(isaid)) return t("Vow & Dedication", "发愿回向", "發願回向");
        if ("daily-original-vow-practice".equals(isaid)) {
            return t("Ksitigarbha’s Original Vow", "地藏菩萨本愿法门", "地藏菩薩本願法門");
        }
        // Any unknown id falls back to the traditional practice name.
        return t("Traditional Ksitigarbha practice", "传统地藏修持", "傳統地藏修持");
    }

    private JSONObject draft() {
        return local.optJSONObject("draft");
    }

    private String resume() {
        return t("Resume practice", "继续修持", "繼續修持");
    }

    private void today() {
        if (product.configured()) {
            productToday();
            return;
        }
        FrameLayout hero = new FrameLayout(this);
        ImageView art = new ImageView(this);
        // A missing or unreadable lotus image leaves the artwork empty.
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
        begin.setTextColor(-11378087);
        copy.addView(begin);
        hero.addView(copy);
        content.addView(hero);
        gap(15);
        portrait();
        gap(17);
        Button action = action(draft() == null
                ? t("Begin today’s practice", "开始今日修持", "開始今日修持")
                : resume(), true, () -> {
            // Draft is checked again at click time, so the action follows the current draft even
            // if it changed after the label was chosen.
            if (draft() == null) select("practice"); else open("session");
        });
        action.setGravity(Gravity.CENTER);
        action.setTextSize(17);
        action.setMinHeight(dp(48));
        Drawable arrow = icon(R.drawable.practice_arrow_right, 22, -1);
        action.setCompoundDrawablesRelative(null, null, arrow, null);
        LinearLayout featured = new LinearLayout(this);
        featured.addView(homeDoor(t("Traditional recitation", "传统读诵", "傳統讀誦"),
                R.drawable.practice_book_open, () -> begin("traditional-ksitigarbha-practice")),
                new LinearLayout.LayoutParams(0, -2, 1));
        featured.addView(homeDoor(t("Daily ritual", "日用仪轨", "日用儀軌"),
                R.drawable.practice_flower_lotus,
                () -> begin("daily-original-vow-practice")),
                new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(featured);
        gap(7);
        line();
        JSONObject position = local.optJSONObject("position");
        // Falls back to the default book when there is no saved position or it names no book.
        String bookId = position == null
                ? "ksitigarbha-fundamental-vows" : position.optString("book", "ksitigarbha-fundamental-vows");
        JSONObject book = entry(bookId, array(pack, "items"));
        // The reading row is left out when the book is not in the pack or has no chapters.
        if (book == null) return;
        JSONArray chapters = array(book, "chapters");
        JSONObject chapter = position == null ? null : find(chapters, position.optString("chapter"));
        // Without a saved chapter, the first chapter is offered.
        JSONObject shown = chapter == null ? chapters.optJSONObject(0) : chapter;
        if (shown == null) return;
        String bookTitle = book.optString("title");
        // A paragraph anchor is resolved only for a saved chapter; a fresh start opens at the top
        // of the chapter.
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
     * Each Song face is loaded from assets once and cached. Locales other than zh-CN and zh-TW use
     * the system serif.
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

    private boolean roomyText() {
        // Roomy when either the in-app large-text flag is set or the system font scale is 1.3 or
        // more.
        return largeText || getResources().getConfiguration().fontScale >= 1.3f;
    }

    private void productToday() {
        hero("today-hero.jpg",
                t("Today,\nfind stillness.", "今日，\n安住身心。", "今日，\n安住身心。"),
                t("Begin with a passage. Carry the vow into your day.",
                "从一段经文开始，把愿心带入日常。",
                "從一段經文開始，把願心帶入日常。"),
                Math.max(158, Math.min(233, getResources().getConfiguration().screenHeightDp - 585)), false);
        gap(14);
        dailyScripture();
        gap(14);
        // labels, icons and targets are parallel arrays of six entries matched by index, and the
        // row loop hard-codes six, so all three must change together.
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
        // Steps through the six tiles one row at a time. Six divides by both 2 and 3, so index
        // never passes 5 and every row is full: two columns give rows 0, 2 and 4; three give rows
        // 0 and 3.
        for (int row = 0; row < 6; row += columns) {
            if (row > 0) gap(10);
            LinearLayout line = new LinearLayout(this);
            line.setBaselineAligned(false);
            for (int column = 0; column < columns; column++) {
                int index = row + column;
                if (column > 0) {
                    line.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
                }
                // The last two tiles, Vow & Dedication and Divination, use a second tint.
                int color = index >= 4 ? -7772382 : -10850229;
                homeTile(line, labels[index], icons[index], color,
                        index == 0 ? this::openPassageEntry
                                : () -> open(targets[index]));
            }
            content.addView(line);
        }
    }

    void hero(String asset, String title, String lede,
              int height, boolean emphasized) {
        FrameLayout frame = new FrameLayout(this);
        ImageView background = artwork(asset);
        frame.addView(background, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout copy = vertical();
        copy.setPadding(dp(20), dp(9), dp(20), 0);
        TextView heading = text(title, 34);
        Typeface base = "en".equals(language)
                ? Typeface.create("serif", Typeface.BOLD) : song(language);
        heading.setTypeface(emphasized ? Typeface.create(base, Typeface.BOLD) : base);
        // Setting the locale makes the heading use that language's glyph forms for Han characters.
        heading.setTextLocale(Locale.forLanguageTag(language));
        heading.setIncludeFontPadding(false);
        heading.setPadding(0, 0, 0, 0);
        heading.setLineSpacing(dp(1), 1f);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        copy.addView(heading);
        TextView lead = text(lede, 15);
        lead.setPadding(0, dp(7), 0, 0);
        copy.addView(lead);
        // With roomy text the copy sits above a dimmed 128dp strip of artwork instead of over it,
        // and the height, emphasized width and margins are not applied.
        if (roomyText()) {
            content.addView(copy, new LinearLayout.LayoutParams(-1, -2));
            background.setAlpha(0.75f);
            content.addView(frame, new LinearLayout.LayoutParams(-1, dp(128)));
            return;
        }
        // Emphasized copy is held to 61% of the screen width, e.g. 400dp gives 244dp; otherwise -1
        // fills the frame.
        int textWidth = emphasized ? dp(getResources().getConfiguration().screenWidthDp * 0.61f) : -1;
        frame.addView(copy, new FrameLayout.LayoutParams(textWidth, -2, Gravity.TOP | Gravity.START));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(height));
        // Negative side margins let the artwork run 18dp past each side of content.
        parameters.leftMargin = parameters.rightMargin = -dp(18);
        // Only the top-level Today screen lets the hero take leftover space.
        if (page.isEmpty() && "today".equals(tab)) parameters.weight = 1f;
        content.addView(frame, parameters);
    }

    Bitmap loadArtwork(String name) {
        try (InputStream input = getAssets().open(name)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException exception) {
            // A missing asset gives null, which artwork shows as an empty image.
            return null;
        }
    }

    ImageView artwork(String name) {
        return artwork(loadArtwork(name));
    }

    ImageView artwork(Bitmap bitmap) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private void homeTile(LinearLayout line, String title, int icon, int color,
                          Runnable action) {
        Button tile = button(title, false, action);
        tile.setBackground(pressable(-922402, 16f, -1910327));
        // View and TextView keep separate minimum widths. Both are cleared so the equal weights
        // alone decide tile width.
        tile.setMinimumWidth(0);
        tile.setMinWidth(0);
        tile.setMinHeight(dp(roomyText() ? 112 : 94));
        tile.setPadding(dp(4), dp(10), dp(4), dp(10));
        tile.setTextSize(15 + (largeText ? 2 : 0));
        tile.setGravity(Gravity.CENTER);
        tile.setCompoundDrawablePadding(dp(7));
        tile.setCompoundDrawablesRelative(null, icon(icon, 26, color), null, null);
        line.addView(tile, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private void dailyScripture() {
        loadDailyScripture();
        dailyCard = vertical();
        dailyCard.setBackground(surface(-725281, 17f, -1713466));
        dailyCard.setPadding(dp(16), dp(9), dp(16), dp(13));
        fillDailyCard();
        content.addView(dailyCard);
    }

    private void fillDailyCard() {
        // Any pending rotation is stopped before rebuilding and is scheduled again only at the
        // end, so the no-card, loading and retry paths leave rotation off.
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
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        JSONObject quote = dailyQuote();
        // With no quote yet, a recorded failure gets a retry button that clears it and renders
        // again; otherwise a loading line shows.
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
        // Controls are added only when there is more than one quote.
        if (dailyQuotes.length() > 1) addDailyControls(header);
        LinearLayout body = vertical();
        body.setBackground(pressable(0, 8f, 0));
        body.setOnClickListener(v -> showDailySource());
        body.setFocusable(true);
        // Font and text locale follow the quote's own textLocale, falling back to the app
        // language.
        String locale = quote.optString("textLocale", language);
        TextView text = text(quote.optString("text"), 25);
        text.setTypeface(song(locale));
        text.setTextLocale(Locale.forLanguageTag(locale));
        // Roomy text allows up to four lines. Otherwise the quote always takes exactly three
        // lines, so the card keeps one height from quote to quote.
        text.setMaxLines(roomyText() ? 4 : 3);
        if (!roomyText()) text.setMinLines(3);
        text.setIncludeFontPadding(false);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPadding(0, 0, 0, 0);
        body.addView(text);
        TextView source = text(dailySource(quote), 13);
        source.setTextColor(-11510449);
        source.setPadding(0, 0, 0, 0);
        TextView more = text(t("Read in context", "查看原文", "查看原文"), 13);
        more.setTextColor(-14132405);
        more.setTypeface(Typeface.DEFAULT_BOLD);
        more.setPadding(0, 0, 0, 0);
        more.setGravity(Gravity.END);
        more.setCompoundDrawablePadding(dp(4));
        more.setCompoundDrawablesRelative(null, null,
                icon(R.drawable.practice_caret_right, 12, -14132405), null);
        // A zero-size UNSPECIFIED spec measures the link at its natural width.
        int widest = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        more.measure(widest, widest);
        // Available width is the screen width less 68dp, e.g. 360dp gives 292dp. The link sits
        // beside the source only if the widest source, the link and an 8dp gap fit, and never with
        // roomy text.
        int available = dp(getResources().getConfiguration().screenWidthDp - 68);
        // The widest source over all quotes is measured, not just the current one, so the
        // side-by-side or stacked choice stays the same as quotes change.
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
            footer.addView(source, new LinearLayout.LayoutParams(0, -2, 1));
            footer.addView(more, new LinearLayout.LayoutParams(-2, -2));
        } else {
            footer.setOrientation(LinearLayout.VERTICAL);
            footer.addView(source);
            LinearLayout.LayoutParams moreRow =
                    new LinearLayout.LayoutParams(-2, -2);
            moreRow.gravity = Gravity.END;
            footer.addView(more, moreRow);
        }
        body.addView(footer);
        dailyCard.addView(body);
        scheduleDailyRotation();
    }

    private String dailySource(JSONObject quote) {
        String scripture = quote.optString("scriptureTitle");
        // Outside English the title is wrapped in 《》 unless it already starts with one.
        if (!"en".equals(language) && !scripture.startsWith("《")) {
            scripture = "《" + scripture + "》";
        }
        JSONObject work = entry(quote.optString("scriptureId"), array(pack, "items"));
        JSONObject chapter = work == null ? null
                : find(array(work, "chapters"), quote.optString("chapterId"));
        String location = chapter == null ? "" : chapter.optString("title");
        // The chapter title is joined with " · " only when the chapter is found and has a title.
        return location.isEmpty() ? scripture : scripture + " · " + location;
    }

}
