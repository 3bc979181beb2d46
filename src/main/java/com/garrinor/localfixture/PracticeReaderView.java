/*
 * Shows one chapter of a book as paged text, with a row of tools above and a page bar below, and
 * reads the chapter aloud from either a chapter recording or system text-to-speech. Paragraph ids
 * and texts are read from the chapter JSON once, in the constructor. The page-turn view calls back
 * into canTurn, previewPage and turn, and the text is paginated again whenever the view's size or
 * a text setting changes. Both audio paths share the spoken paragraph, offset, paused and starting
 * state, which drives the highlight and moves the page to follow speech. A generation counter
 * stamps every asynchronous start so that late callbacks are dropped, and release() must be called
 * when the view goes away.
 */
package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A layout that hands chapter navigation, position storage and bookmark handling to the host
 * through the callbacks it receives, and keeps no record of them itself.
 */
final class PracticeReaderView extends LinearLayout {
	/**
	 * The host implements this to open another chapter. A null anchor opens the chapter at its
	 * start, continueReading is true only when finishChapter carries speech on into the next
	 * chapter, and speechShowing says whether the read-aloud dialog was open.
	 */
	interface ChapterNavigation {
		void open(String chapterId, PracticeReaderPagination.Anchor anchor, boolean continueReading,
				boolean speechShowing);
	}

	/**
	 * Preference key for the audio source: absent means the default (recording first), otherwise
	 * it holds "system" or "recorded".
	 */
	private static final String SOURCE_PREFERENCE = "reader.audio-source.v1";

	/**
	 * Background colour for each theme index, in the same order as the theme choices Paper white,
	 * Warm paper, Sage, Dark, so index 3 is the dark theme that pageContent checks.
	 */
	private static final int[] PAPER = {0xFFFFFDF7, 0xFFF2E5CC, 0xFFE7EFE2, 0xFF1E211F};
	/**
	 * Text and icon tint for each theme index, kept in step with PAPER.
	 */
	private static final int[] INK = {0xFF302C26, 0xFF392C20, 0xFF25352D, 0xFFF1EBE0};
	/**
	 * Speech speeds indexed by the stored rate setting; the rate dialog lists the same four values
	 * in the same order.
	 */
	private static final float[] RATES = {0.8f, 1.0f, 1.2f, 1.4f};

	private final Activity activity;
	private final SharedPreferences prefs;
	private final PracticeProductApi product;
	private final String contentVersion;
	private final String locale;
	private final JSONObject book;
	private final JSONArray chapters;
	private final int chapterIndex;
	private final boolean largerText;
	private final Runnable close;
	private final ChapterNavigation openChapter;
	private final Consumer<PracticeReaderPagination.Anchor> storePosition;
	private final Predicate<PracticeReaderPagination.Anchor> isBookmarked;
	private final Consumer<PracticeReaderPagination.Anchor> toggleBookmark;
	private final Runnable bookmarks;
	private final Runnable didListen;

	/**
	 * Paragraph texts, kept index-aligned with ids; a paragraph index is how pagination, speech
	 * and recordings refer to the same paragraph.
	 */
	private final List<String> paragraphs = new ArrayList<>();
	private final List<String> ids = new ArrayList<>();
	/**
	 * Every view built by label() and button() is recorded here so applyAppearance can recolour
	 * them after a theme change.
	 */
	private final List<TextView> labels = new ArrayList<>();
	private final List<Button> buttons = new ArrayList<>();
	private final LinearLayout tools;
	private final TextView progress;
	private final Button previousPage, nextPage, showTools, markButton;
	private final PracticePageTurnView turnView;
	/**
	 * A single Runnable instance, so that removeCallbacks cancels exactly the callback that
	 * postDelayed scheduled.
	 */
	private final Runnable recordingTick = this::followRecording;

	/**
	 * Current reading position. paginate fills it in when it is null or names another chapter's
	 * paragraph, and it is replaced on each turn and when speech moves to another page.
	 */
	private PracticeReaderPagination.Anchor anchor;
	/**
	 * Passage to mark on the page, quoteLength characters long; it stays fixed for the life of the
	 * view.
	 */
	private final PracticeReaderPagination.Anchor quote;
	private final int quoteLength;
	/**
	 * Preference indexes, each clamped by setting() to the range of the array it indexes.
	 */
	private int theme, size, spacing, rate;
	private PracticeReaderPagination pagination;
	private TextView pageText;
	private int page;
	private TextToSpeech tts;
	private Voice voice;
	/**
	 * Advanced on every start, stop and spoken chunk. Asynchronous results keep the value they saw
	 * and are dropped once it has moved on.
	 */
	private int generation;
	/**
	 * spoken is the paragraph index being read, or -1 when idle; spokenOffset is the character
	 * offset within it; chunkStart and chunkEnd bound the substring last sent to text-to-speech.
	 */
	private int spoken = -1, spokenOffset, chunkStart, chunkEnd;
	private boolean paused;
	private final String editionNotice;
	private final String chapterTitle;
	/**
	 * usingSystem means text-to-speech is the active path. starting is true while a recording or a
	 * voice is loading; it disables the play button and makes toggleSpeech do nothing.
	 */
	private boolean released, usingSystem, starting;
	private AlertDialog speechDialog;
	private TextView speechSource, speechStatus;
	private Button speechPlay, speechStop;
	private MediaPlayer recordingPlayer;
	private PracticeChapterAudio recording;
	/**
	 * Index into recording.parts() of the part that the current player holds.
	 */
	private int recordingPart;

	PracticeReaderView(Activity activity, SharedPreferences prefs, PracticeProductApi product,
			String contentVersion, String locale, JSONObject book, JSONArray chapters, int chapterIndex,
			PracticeReaderPagination.Anchor anchor, PracticeReaderPagination.Anchor quote, int quoteLength,
			boolean largerText, Runnable close, ChapterNavigation openChapter,
			Consumer<PracticeReaderPagination.Anchor> storePosition,
			Predicate<PracticeReaderPagination.Anchor> isBookmarked,
			Consumer<PracticeReaderPagination.Anchor> toggleBookmark, Runnable bookmarks,
			Runnable didListen) {
		super(activity);
		this.activity = activity;
		this.prefs = prefs;
		this.product = product;
		this.contentVersion = contentVersion;
		this.locale = locale;
		this.book = book;
		this.chapters = chapters;
		this.chapterIndex = chapterIndex;
		this.largerText = largerText;
		this.close = close;
		this.openChapter = openChapter;
		this.storePosition = storePosition;
		this.isBookmarked = isBookmarked;
		this.toggleBookmark = toggleBookmark;
		this.bookmarks = bookmarks;
		this.didListen = didListen;
		this.anchor = anchor;
		this.quote = quote;
		this.quoteLength = quoteLength;

		JSONObject chapter = chapters.optJSONObject(chapterIndex);
		chapterTitle = chapter.optString("title");
		// Empty when the book's own locale equals the UI locale; otherwise it holds a note that is
		// passed to the pagination with the titles.
		editionNotice = book.optString("locale").equals(locale)
				? ""
				: t("Chinese edition · English translation not included.",
						"显示已有的底本正文。", "顯示已有的底本正文。");
		// Entries that are not objects are skipped for both lists, so ids and paragraphs always
		// stay the same length.
		JSONArray values = chapter.optJSONArray("paragraphs");
		if (values != null)
			for (int i = 0; i < values.length(); i++) {
				JSONObject value = values.optJSONObject(i);
				if (value != null) {
					ids.add(value.optString("id"));
					paragraphs.add(value.optString("text"));
				}
			}
		// Stored values are clamped, e.g. a stored size of 7 becomes 3 and -2 becomes 0, so the
		// array lookups in makePage and lineSpacing stay in range.
		theme = setting("theme", 0, PAPER.length - 1);
		size = setting("size", 1, 3);
		spacing = setting("spacing", 1, 2);
		rate = setting("rate", 1, RATES.length - 1);
		setOrientation(VERTICAL);
		SafeInsets.apply(this, 0, 0, 0, 0);

		tools = new LinearLayout(activity);
		tools.setGravity(Gravity.CENTER_VERTICAL);
		tools.setPadding(dp(5), 0, dp(5), 0);
		// The Read aloud tool has no icon, so tool() shows its text instead and gives it a wider
		// weight.
		tool(t("Back", "返回", "返回"), R.drawable.practice_caret_left, close);
		tool(t("Contents", "目录", "目錄"), R.drawable.practice_book_open, this::contents);
		tool(t("Appearance", "外观", "外觀"), R.drawable.practice_text_aa, this::appearance);
		tool(t("Read aloud", "朗读", "朗讀"), 0, this::speechControls);
		// A bookmark needs an anchor, which may still be null before the first pagination;
		// updateProgress then refreshes the star's state.
		markButton = tool(t("Bookmark", "书签", "書籤"), R.drawable.practice_star, () -> {
			if (this.anchor == null)
				return;
			toggleBookmark.accept(this.anchor);
			updateProgress();
		});
		addView(tools, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

		// The turn view receives canTurn, previewPage, turn and toggleTools as its callbacks.
		turnView = new PracticePageTurnView(activity, this::canTurn, this::previewPage, this::turn,
				this::toggleTools);
		// Zero height with weight 1 lets the turn view take all the height left between the tool
		// row and the footer.
		addView(turnView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// The text is paginated again only when the size really changed, so layout passes that
		// only move the view return early. Posting waits until layout is done, so getWidth and
		// getHeight hold the new size.
		turnView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight,
				oldBottom) -> {
			if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop)
				return;
			turnView.post(this::paginate);
		});

		LinearLayout footer = new LinearLayout(activity);
		footer.setGravity(Gravity.CENTER_VERTICAL);
		footer.setPadding(dp(7), 0, dp(7), 0);
		// The footer arrows ask the turn view to turn, so they take the same path as a swipe
		// instead of calling turn() directly.
		previousPage = button("", () -> turnView.requestTurn(-1));
		previousPage.setContentDescription(t("Previous page", "上一页", "上一頁"));
		decorate(previousPage, R.drawable.practice_arrow_left);
		footer.addView(previousPage, new LayoutParams(dp(44), dp(48)));
		progress = label("", 12);
		progress.setGravity(Gravity.CENTER);
		progress.setMaxLines(2);
		footer.addView(progress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		nextPage = button("", () -> turnView.requestTurn(1));
		nextPage.setContentDescription(t("Next page", "下一页", "下一頁"));
		decorate(nextPage, R.drawable.practice_arrow_right);
		footer.addView(nextPage, new LayoutParams(dp(44), dp(48)));
		showTools = button("", this::toggleTools);
		decorate(showTools, R.drawable.practice_dots_three);
		footer.addView(showTools, new LayoutParams(dp(44), dp(48)));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

		// Colours, the tools description and the progress text are set once here. Pagination waits
		// for the first layout that gives the turn view a size.
		applyAppearance();
		updateToolsLabel();
		updateProgress();
	}

	/**
	 * Builds a page view. Every setting here that affects line breaking must match what paginate
	 * measures with, because paginate measures with this view's paint and the same line spacing.
	 */
	private TextView makePage() {
		TextView view = new TextView(activity);
		view.setTypeface(Typeface.SERIF);
		view.setTextLocale(Locale.forLanguageTag(book.optString("locale", locale)));
		view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_LTR);
		view.setIncludeFontPadding(false);
		// Break strategy and hyphenation are fixed so that lines break where the measured
		// pagination expects them to.
		view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		if (Build.VERSION.SDK_INT >= 28)
			view.setFallbackLineSpacing(true);
		// Text size in sp by size index, e.g. index 1 gives 20, or 22 when largerText is set.
		view.setTextSize(new float[] {17, 20, 24, 28}[size] + (largerText ? 2 : 0));
		view.setLineSpacing(0, lineSpacing());
		view.setTextColor(INK[theme]);
		view.setTextIsSelectable(true);
		view.setPadding(dp(24), dp(10), dp(24), dp(10));
		return view;
	}

	/**
	 * Line spacing multiplier for each spacing index; paginate passes the same value to the
	 * pagination.
	 */
	private float lineSpacing() {
		return new float[] {1.32f, 1.58f, 1.86f}[spacing];
	}

	/**
	 * Converts sp to pixels for the current display, rounded to the nearest pixel.
	 */
	private int sp(float value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
				getResources().getDisplayMetrics()));
	}

	// Measure with a page configured exactly like the visible one.
	private void paginate() {
		// The text area is the turn view minus the 24dp side and 10dp top and bottom padding that
		// makePage applies, e.g. a 400px-wide view at density 2 leaves 400 - 96 = 304px.
		int width = turnView.getWidth() - dp(24) * 2;
		int height = turnView.getHeight() - dp(10) * 2;
		// Before the first layout, or after release, there is nothing to measure.
		if (released || width < 1 || height < 1)
			return;
		TextView measure = makePage();
		pagination = new PracticeReaderPagination(book.optString("title"), chapterTitle,
				editionNotice, ids, paragraphs, measure.getPaint(), width, height, lineSpacing(),
				sp(14), sp(24));
		// Keeps the reader on the page that holds the saved anchor. If the anchor is null or names
		// a paragraph outside this chapter, it is reset to the first position of that page.
		page = pagination.pageFor(anchor);
		if (anchor == null || !ids.contains(anchor.paragraph()))
			anchor = pagination.anchorAt(page);
		showPage();
		savePosition();
	}

	/**
	 * A turn is allowed within the chapter, or past its edge when a neighbouring chapter exists,
	 * e.g. direction -1 on page 0 of chapter 0 is refused.
	 */
	private boolean canTurn(int direction) {
		return pagination != null
				&& (inChapter(page + direction)
						|| chapterIndex + direction >= 0 && chapterIndex + direction < chapters.length());
	}

	private boolean inChapter(int target) {
		return pagination != null && target >= 0 && target < pagination.size();
	}

	/**
	 * Builds the neighbouring page for the turn view. Across a chapter boundary there is no page
	 * here to show, so it returns null.
	 */
	private TextView previewPage(int direction) {
		if (!inChapter(page + direction))
			return null;
		// The local name hides the field, so the current page index is reached as this.page.
		TextView page = makePage();
		page.setText(pageContent(this.page + direction));
		return page;
	}

	private CharSequence pageContent(int target) {
		// The highlight follows the paragraph and offset being spoken, but only while spoken is a
		// valid index.
		PracticeReaderPagination.Anchor active = spoken >= 0 && spoken < ids.size()
				? new PracticeReaderPagination.Anchor(ids.get(spoken), spokenOffset)
				: null;
		// With a recording the highlight runs to the end of the paragraph, e.g. offset 10 in a
		// 50-character paragraph gives 40. With system speech min(1, 40) gives 1, and it drops to
		// 0 once the offset reaches the end.
		int length = active == null ? 0
				: usingSystem
						// System speech marks only the current position.
						? Math.min(1, remainingCharacters(spoken, spokenOffset))
						: remainingCharacters(spoken, spokenOffset);
		// The highlight colour depends on the theme; index 3 is the dark theme.
		int color = theme == 3 ? 0xFF363D37 : 0x22285B4B;
		return pagination.pageText(target, quote, quoteLength, active, length, color);
	}

	/**
	 * Characters left in the paragraph from start, never negative.
	 */
	private int remainingCharacters(int paragraph, int start) {
		return Math.max(0, paragraphs.get(paragraph).length() - start);
	}

	/**
	 * A new view is made for each shown page; pageText keeps it so that highlight and
	 * applyAppearance can update it.
	 */
	private void showPage() {
		if (!inChapter(page))
			return;
		pageText = makePage();
		pageText.setText(pageContent(page));
		turnView.show(pageText, PAPER[theme]);
		updateProgress();
	}

	/**
	 * Any turn stops speech first, so speech never keeps running on a page the reader has left by
	 * hand.
	 */
	private void turn(int delta) {
		if (!canTurn(delta))
			return;
		stopSpeech();
		int next = page + delta;
		// Past the first or last page the neighbouring chapter is opened instead; turning
		// backwards lands at that chapter's end.
		if (!inChapter(next)) {
			move(chapterIndex + delta, delta < 0);
			return;
		}
		page = next;
		anchor = pagination.anchorAt(page);
		showPage();
		savePosition();
	}

	/**
	 * Converts dp to whole pixels using the display density.
	 */
	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Picks the string for the UI locale: zh-CN gives simplified, zh-TW gives traditional, and
	 * anything else gives English.
	 */
	private String t(String english, String simplified, String traditional) {
		return "zh-CN".equals(locale) ? simplified : "zh-TW".equals(locale) ? traditional : english;
	}

	/**
	 * Reads reader.<name>, e.g. reader.theme, uses the fallback when it is unset and clamps the
	 * result to 0..max.
	 */
	private int setting(String name, int fallback, int max) {
		return Math.max(0, Math.min(max, prefs.getInt("reader." + name, fallback)));
	}

	/**
	 * Labels are recorded so their colour follows the theme.
	 */
	private TextView label(String text, float sp) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextSize(sp);
		labels.add(view);
		return view;
	}

	/**
	 * Flat buttons with no minimum width, so icon buttons fit in 44dp; each one is recorded for
	 * recolouring.
	 */
	private Button button(String text, Runnable run) {
		Button view = new Button(activity);
		view.setAllCaps(false);
		view.setText(text);
		view.setTextSize(13);
		view.setMinWidth(0);
		view.setMinimumWidth(0);
		view.setMinHeight(dp(44));
		view.setPadding(dp(5), 0, dp(5), 0);
		view.setBackgroundColor(0);
		view.setOnClickListener(value -> run.run());
		buttons.add(view);
		return view;
	}

	/**
	 * mutate() gives this button its own copy of the drawable state, so tinting it leaves other
	 * users of the same resource unchanged. The icon is placed above the text.
	 */
	private void decorate(Button view, int drawable) {
		Drawable icon = activity.getDrawable(drawable).mutate();
		icon.setTint(INK[theme]);
		icon.setBounds(0, 0, dp(19), dp(19));
		view.setCompoundDrawablesRelative(null, icon, null, null);
	}

	/**
	 * A drawable of 0 means a text button; icon tools show only the icon and rely on the content
	 * description for accessibility.
	 */
	private Button tool(String description, int drawable, Runnable run) {
		Button view = button(drawable == 0 ? description : "", run);
		view.setContentDescription(description);
		if (drawable != 0)
			decorate(view, drawable);
		tools.addView(view, new LayoutParams(0, dp(46), drawable == 0 ? 1.3f : 1));
		return view;
	}

	/**
	 * INVISIBLE rather than GONE keeps the 48dp row, so the turn view's height does not change and
	 * the layout listener does not paginate again.
	 */
	private void toggleTools() {
		tools.setVisibility(tools.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
		updateToolsLabel();
	}

	private void updateToolsLabel() {
		showTools.setContentDescription(tools.getVisibility() == VISIBLE
				? t("Hide reading tools", "隐藏阅读工具", "隱藏閱讀工具")
				: t("Show reading tools", "显示阅读工具", "顯示閱讀工具"));
	}

	/**
	 * Recolours every view already built. highlight() rebuilds the page text because the highlight
	 * colour also depends on the theme.
	 */
	private void applyAppearance() {
		setBackgroundColor(PAPER[theme]);
		for (TextView value : labels)
			value.setTextColor(INK[theme]);
		for (Button value : buttons) {
			value.setTextColor(INK[theme]);
			for (Drawable icon : value.getCompoundDrawablesRelative())
				if (icon != null)
					icon.setTint(INK[theme]);
		}
		if (pageText != null)
			pageText.setTextColor(INK[theme]);
		highlight();
	}

	/**
	 * Index of the anchored paragraph, or -1 when there is no anchor or its paragraph is not in
	 * this chapter.
	 */
	private int current() {
		return anchor == null ? -1 : ids.indexOf(anchor.paragraph());
	}

	/**
	 * Reports the anchor to the host; it is skipped before the first pagination and after release.
	 */
	void savePosition() {
		if (!released && pagination != null && anchor != null)
			storePosition.accept(anchor);
	}

	/**
	 * True for one specific book id, which is labelled with chapter numbers instead of volume
	 * titles.
	 */
	private boolean original() {
		return "ksitigarbha-fundamental-vows".equals(book.optString("id"));
	}

	/**
	 * Footer label: Chapter n for that book; otherwise the title of the volume that lists this
	 * chapter's id; otherwise Section n, where n is chapterIndex + 1.
	 */
	private String sectionLabel() {
		int number = chapterIndex + 1;
		if (original())
			return t("Chapter " + number, "第 " + number + " 品", "第 " + number + " 品");
		JSONArray volumes = book.optJSONArray("volumes");
		String chapterId = chapters.optJSONObject(chapterIndex).optString("id");
		if (volumes != null)
			for (int i = 0; i < volumes.length(); i++) {
				JSONObject volume = volumes.optJSONObject(i);
				JSONArray values = volume.optJSONArray("chapterIds");
				if (values == null)
					continue;
				for (int j = 0; j < values.length(); j++)
					if (chapterId.equals(values.optString(j)))
						return volume.optString("title");
			}
		return t("Section " + number, "第 " + number + " 节", "第 " + number + " 節");
	}

	/**
	 * Page numbers are shown from 1, e.g. page index 0 of 12 reads Page 1/12; before pagination
	 * only the section label is shown.
	 */
	private void updateProgress() {
		int pages = pagination == null ? 0 : pagination.size();
		progress.setText(sectionLabel()
				+ (pages == 0 ? "" : " · " + t("Page " + (page + 1) + "/" + pages,
						"第 " + (page + 1) + "/" + pages + " 页", "第 " + (page + 1) + "/" + pages + " 頁")));
		// Arrows that cannot turn are disabled and faded to 45% opacity.
		previousPage.setEnabled(canTurn(-1));
		nextPage.setEnabled(canTurn(1));
		previousPage.setAlpha(previousPage.isEnabled() ? 1 : 0.45f);
		nextPage.setAlpha(nextPage.isEnabled() ? 1 : 0.45f);
		// The star is fully opaque and selected only when the current anchor is bookmarked.
		boolean saved = anchor != null && isBookmarked.test(anchor);
		markButton.setSelected(saved);
		markButton.setAlpha(saved ? 1 : 0.68f);
		markButton.setContentDescription(saved
				? t("Remove bookmark", "取消书签", "取消書籤")
				: t("Bookmark this page", "收藏本页", "收藏本頁"));
	}

	private void move(int index) {
		move(index, false);
	}

	/**
	 * Asks the host to open another chapter. With end set, the anchor is the last character of
	 * that chapter's final paragraph, so it opens on its last page. The current chapter or an
	 * index with no chapter is ignored.
	 */
	private void move(int index, boolean end) {
		JSONObject target = chapters.optJSONObject(index);
		if (index == chapterIndex || target == null)
			return;
		PracticeReaderPagination.Anchor destination = null;
		JSONArray values = target.optJSONArray("paragraphs");
		if (end && values != null && values.length() > 0) {
			JSONObject value = values.optJSONObject(values.length() - 1);
			if (value != null) {
				String text = value.optString("text");
				destination = new PracticeReaderPagination.Anchor(value.optString("id"),
						Math.max(0, text.length() - 1));
			}
		}
		openChapter.open(target.optString("id"), destination, false, false);
	}

	/**
	 * With volumes the menu has two levels, volumes first and then a volume's chapters. Two extra
	 * items after the list open the bookmarks and the source notes.
	 */
	private void contents() {
		JSONArray volumes = book.optJSONArray("volumes");
		if (volumes != null && volumes.length() > 0) {
			String[] items = new String[volumes.length() + 2];
			for (int i = 0; i < volumes.length(); i++)
				items[i] = volumes.optJSONObject(i).optString("title");
			items[volumes.length()] = t("Bookmarks", "我的收藏", "我的收藏");
			items[volumes.length() + 1] = t("About this edition", "关于此版本", "關於此版本");
			new AlertDialog.Builder(activity).setTitle(t("Contents", "目录", "目錄"))
					.setItems(items, (dialog, which) -> {
						// The first item after the volumes is Bookmarks and the next is About this
						// edition.
						if (which == volumes.length()) {
							bookmarks.run();
							return;
						}
						if (which > volumes.length()) {
							provenance();
							return;
						}
						JSONObject volume = volumes.optJSONObject(which);
						JSONArray values = volume.optJSONArray("chapterIds");
						if (values == null)
							return;
						// Chapter ids are looked up in volume order; ids with no matching chapter
						// are left out, and indexes and labels stay aligned for the selection.
						List<Integer> indexes = new ArrayList<>();
						List<String> labels = new ArrayList<>();
						for (int i = 0; i < values.length(); i++)
							for (int j = 0; j < chapters.length(); j++) {
								JSONObject chapter = chapters.optJSONObject(j);
								if (chapter.optString("id").equals(values.optString(i))) {
									indexes.add(j);
									labels.add(chapter.optString("title"));
									break;
								}
							}
						// Back reopens the top-level contents menu.
						new AlertDialog.Builder(activity).setTitle(volume.optString("title"))
								.setItems(labels.toArray(new String[0]),
										(child, selected) -> move(indexes.get(selected)))
								.setNegativeButton(t("Back", "返回", "返回"),
										(child, button) -> contents())
								.show();
					})
					.setNegativeButton(t("Close", "关闭", "關閉"), null)
					.show();
			return;
		}
		// Without volumes there is one flat list of every chapter, followed by the same two extra
		// items.
		String[] names = new String[chapters.length() + 2];
		for (int i = 0; i < chapters.length(); i++)
			names[i] = chapters.optJSONObject(i).optString("title");
		names[chapters.length()] = t("Bookmarks", "我的收藏", "我的收藏");
		names[chapters.length() + 1] = t("About this edition", "关于此版本", "關於此版本");
		new AlertDialog.Builder(activity).setTitle(t("Contents", "目录", "目錄"))
				.setItems(names, (dialog, which) -> {
					if (which < chapters.length())
						move(which);
					else if (which == chapters.length())
						bookmarks.run();
					else
						provenance();
				})
				.setNegativeButton(t("Close", "关闭", "關閉"), null)
				.show();
	}

	/**
	 * Lists each non-empty source field on its own line in a fixed order; nothing happens when the
	 * book has no source object.
	 */
	private void provenance() {
		JSONObject source = book.optJSONObject("source");
		if (source == null)
			return;
		StringBuilder text = new StringBuilder();
		for (String field : new String[] {"title", "edition", "reference", "attribution",
				"license", "reviewStatus", "url", "licenseUrl"}) {
			String value = source.optString(field);
			if (!value.isEmpty())
				text.append(value).append('\n');
		}
		new AlertDialog.Builder(activity)
				.setTitle(t("Content source", "内容来源", "內容來源"))
				.setMessage(text)
				.setPositiveButton(t("Close", "关闭", "關閉"), null)
				.show();
	}

	/**
	 * Each entry opens a single-choice list that writes the picked index back through its lambda;
	 * choose() stores the value and applies it.
	 */
	private void appearance() {
		String[] labels = {t("Theme", "阅读主题", "閱讀主題"), t("Text size", "字号", "字級"),
				t("Line spacing", "行距", "行距")};
		new AlertDialog.Builder(activity).setTitle(t("Appearance", "外观", "外觀"))
				.setItems(labels, (dialog, which) -> {
					if (which == 0)
						choose(labels[which], new String[] {t("Paper white", "纸白", "紙白"),
								t("Warm paper", "暖纸", "暖紙"), t("Sage", "浅绿", "淺綠"),
								t("Dark", "深色", "深色")}, theme, "theme", value -> theme = value);
					else if (which == 1)
						choose(labels[which], new String[] {t("Small", "小", "小"),
								t("Standard", "标准", "標準"), t("Large", "大", "大"),
								t("Extra large", "特大", "特大")}, size, "size", value -> size = value);
					else if (which == 2)
						choose(labels[which], new String[] {t("Compact", "紧凑", "緊湊"),
								t("Comfortable", "适中", "適中"), t("Open", "宽松", "寬鬆")}, spacing,
								"spacing", value -> spacing = value);
				})
				.setNegativeButton(t("Close", "关闭", "關閉"), null)
				.show();
	}

	/**
	 * Applies and stores the picked index under reader.<name>. A theme change only recolours and
	 * redraws; a rate change needs no layout; size and spacing change line breaks, so the chapter
	 * is paginated again and keeps its anchor.
	 */
	private void choose(String title, String[] values, int current, String name, IntConsumer accept) {
		new AlertDialog.Builder(activity).setTitle(title)
				.setSingleChoiceItems(values, current, (dialog, which) -> {
					accept.accept(which);
					prefs.edit().putInt("reader." + name, which).apply();
					if ("theme".equals(name)) {
						applyAppearance();
						showPage();
					} else if (!"rate".equals(name))
						paginate();
					dialog.dismiss();
				})
				.setNegativeButton(t("Close", "关闭", "關閉"), null)
				.show();
	}

	/**
	 * The read-aloud dialog is built anew each time. The speech fields point at its views so that
	 * updateSpeech can refresh them until the next call replaces them.
	 */
	void speechControls() {
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(VERTICAL);
		panel.setPadding(dp(18), 0, dp(18), 0);
		speechSource = new TextView(activity);
		panel.addView(speechSource);
		Button source = new Button(activity);
		source.setAllCaps(false);
		source.setText(t("Audio source", "朗读音源", "朗讀音源"));
		source.setOnClickListener(value -> chooseAudioSource());
		panel.addView(source);
		speechPlay = new Button(activity);
		speechPlay.setAllCaps(false);
		speechPlay.setOnClickListener(value -> toggleSpeech());
		panel.addView(speechPlay);
		speechStop = new Button(activity);
		speechStop.setAllCaps(false);
		speechStop.setText(t("Stop", "停止", "停止"));
		speechStop.setOnClickListener(value -> stopSpeech());
		panel.addView(speechStop);
		Button speed = new Button(activity);
		speed.setAllCaps(false);
		speed.setText(t("Speaking rate", "语速", "語速") + " · " + RATES[rate] + "×");
		// A new rate applies at once only to a recording that is actually playing. A paused or
		// loading player gets it in startRecordedPlayback, and system speech picks it up with the
		// next chunk.
		speed.setOnClickListener(value -> choose(t("Speaking rate", "语速", "語速"),
				new String[] {"0.8×", "1×", "1.2×", "1.4×"}, rate, "rate", selected -> {
					rate = selected;
					if (recordingPlayer != null && !starting && !paused)
						applyRecordingRate(recordingPlayer);
					speed.setText(t("Speaking rate", "语速", "語速") + " · " + RATES[rate] + "×");
				}));
		panel.addView(speed);
		speechStatus = new TextView(activity);
		panel.addView(speechStatus);
		// Fills in the play label, the button states and the source line before the dialog is
		// shown.
		updateSpeech("");
		speechDialog = new AlertDialog.Builder(activity).setTitle(t("Read aloud", "朗读", "朗讀"))
				.setView(panel)
				.setNegativeButton(t("Close", "关闭", "關閉"), null)
				.show();
	}

	/**
	 * An empty string means the default source.
	 */
	private String sourcePreference() {
		return prefs.getString(SOURCE_PREFERENCE, "");
	}

	/**
	 * The default removes the key instead of storing an empty value. A change stops speech, so the
	 * next play uses the new source.
	 */
	private void chooseAudioSource() {
		String[] values = {"", "system", "recorded"};
		String[] labels = {t("Default (recording first)", "默认（录音优先）", "預設（錄音優先）"),
				t("System narration", "系统朗读", "系統朗讀"),
				t("Chapter recording", "预制章节音频", "預製章節音訊")};
		// Preselects the current source, treating any other stored value as the default.
		int selected = sourcePreference().equals("system") ? 1
				: sourcePreference().equals("recorded") ? 2 : 0;
		new AlertDialog.Builder(activity).setTitle(t("Audio source", "朗读音源", "朗讀音源"))
				.setSingleChoiceItems(labels, selected, (dialog, which) -> {
					if (which != selected) {
						if (which == 0)
							prefs.edit().remove(SOURCE_PREFERENCE).apply();
						else
							prefs.edit().putString(SOURCE_PREFERENCE, values[which]).apply();
						stopSpeech();
					}
					dialog.dismiss();
				})
				.setNegativeButton(t("Close", "关闭", "關閉"), null)
				.show();
	}

	/**
	 * Play and pause: a recording pauses or resumes its player, system speech stops and later
	 * resumes from spokenOffset, and when nothing is playing it starts at the anchored paragraph.
	 */
	private void toggleSpeech() {
		if (starting)
			return;
		if (recordingPlayer != null) {
			if (paused) {
				startRecordedPlayback(recordingPlayer);
			} else {
				paused = true;
				recordingPlayer.pause();
				removeCallbacks(recordingTick);
				updateSpeech(t("Paused", "已暂停", "已暫停"));
			}
			return;
		}
		if (spoken >= 0)
			if (paused) {
				paused = false;
				// Resuming sends the paragraph again from spokenOffset, so speech restarts near
				// where it stopped.
				speakChunk();
			} else {
				paused = true;
				// Moving the generation makes callbacks for the stopped utterance fail matches().
				generation++;
				tts.stop();
				updateSpeech(t("Paused", "已暂停", "已暫停"));
			}
		else {
			// Nothing plays if the anchor is null or not in this chapter.
			int start = current();
			if (start >= 0)
				startListeningAt(start);
		}
	}

	/**
	 * The system preference skips recordings; both the default and "recorded" try the chapter
	 * recording first and fall back to system speech.
	 */
	void startListeningAt(int paragraph) {
		if (released || paragraph < 0 || paragraph >= paragraphs.size())
			return;
		if (sourcePreference().equals("system")) {
			startSystemSpeech(paragraph);
			return;
		}
		loadRecording(paragraph, true);
	}

	/**
	 * Loads chapter audio off the main thread and continues on the UI thread through post. The
	 * token ties the result to this request, so a stop, another start or release in the meantime
	 * makes it be dropped.
	 */
	private void loadRecording(int paragraph, boolean allowDownload) {
		int token = ++generation;
		starting = true;
		updateSpeech(t("Checking chapter audio…", "正在读取章节音频…", "正在讀取章節音訊…"));
		JSONObject chapter = chapters.optJSONObject(chapterIndex);
		CompletableFuture.supplyAsync(() -> PracticeChapterAudio.load(product, contentVersion,
				book.optString("id"), chapter.optString("id"), book.optString("locale"), ids,
				paragraphs, allowDownload)).thenAccept(value -> post(() -> {
					if (released || generation != token)
						return;
					// When the chapter has no recording, system speech reads it instead.
					if (value == null) {
						startSystemSpeech(paragraph);
						return;
					}
					recording = value;
					// Maps the paragraph to a part and a position in milliseconds within it.
					PracticeChapterAudio.Location location = value.fromParagraph(paragraph);
					openRecordingPart(location.part(), location.position(), location.paragraph());
				}));
	}

	/**
	 * Replaces the player with one for the given part. spoken is set at once so the page follows
	 * before audio starts, and starting stays true until playback begins.
	 */
	private void openRecordingPart(int part, int position, int paragraph) {
		releaseRecordingPlayer();
		PracticeChapterAudio.Part values = recording.parts().get(part);
		recordingPart = part;
		spoken = paragraph;
		spokenOffset = 0;
		starting = true;
		MediaPlayer player = new MediaPlayer();
		recordingPlayer = player;
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build());
		// Each listener checks that its player is still current, because a released or replaced
		// player may still deliver events.
		player.setOnPreparedListener(ready -> {
			if (recordingPlayer != ready)
				return;
			// Reject recordings whose length does not match the cue data.
			if (Math.abs((long) ready.getDuration() - values.durationMs())
					> Math.max(500, values.durationMs() * 0.01)) {
				recordingFailed(ready);
				return;
			}
			// A start at 0 plays at once; otherwise playback begins from the seek-complete
			// listener.
			if (position <= 0)
				startRecordedPlayback(ready);
			else
				ready.seekTo(Math.min(position, ready.getDuration()), MediaPlayer.SEEK_CLOSEST);
		});
		// Every completed seek starts playback through startRecordedPlayback, which also ignores
		// stale players.
		player.setOnSeekCompleteListener(this::startRecordedPlayback);
		// When a part ends, the next part opens at its first cue, and after the last part the
		// chapter is finished. A paused or replaced player is ignored.
		player.setOnCompletionListener(completed -> {
			if (released || paused || recordingPlayer != completed)
				return;
			int next = recordingPart + 1;
			if (next >= recording.parts().size()) {
				finishChapter();
				return;
			}
			PracticeChapterAudio.Cue first = recording.parts().get(next).cues().get(0);
			openRecordingPart(next, first.startMs(), first.paragraph());
		});
		// Returning true marks the error as handled; recordingFailed decides what plays next.
		player.setOnErrorListener((failed, type, detail) -> {
			recordingFailed(failed);
			return true;
		});
		updateSpeech(t("Loading audio…", "正在缓冲…", "正在緩衝…"));
		try {
			player.setDataSource(activity, Uri.parse(values.url().toString()),
					Collections.singletonMap("android-allow-cross-domain-redirect", "0"));
			player.prepareAsync();
		} catch (Exception failure) {
			recordingFailed(player);
		}
	}

	/**
	 * Setting the speed can throw in some player states; that is treated as a recording failure.
	 */
	private void applyRecordingRate(MediaPlayer player) {
		try {
			player.setPlaybackParams(player.getPlaybackParams().setSpeed(RATES[rate]));
		} catch (IllegalStateException | IllegalArgumentException failure) {
			recordingFailed(player);
		}
	}

	/**
	 * Used both for the first start and for resume. The speed is set again each time so a rate
	 * picked while paused takes effect, and didListen runs on every start, including resumes.
	 */
	private void startRecordedPlayback(MediaPlayer player) {
		if (recordingPlayer != player)
			return;
		try {
			player.setPlaybackParams(player.getPlaybackParams().setSpeed(RATES[rate]));
			player.start();
			starting = false;
			paused = false;
			didListen.run();
			updateSpeech(t("Reading aloud", "正在朗读", "正在朗讀"));
			// Moves the page to the spoken position, then starts the 250 ms polling loop.
			followSpokenText();
			followRecording();
		} catch (IllegalStateException | IllegalArgumentException failure) {
			recordingFailed(player);
		}
	}

	/**
	 * Polls the player every 250 ms, maps its position to a cue and a character offset, and moves
	 * the highlight only when either one changed. The loop ends itself when paused, loading or
	 * without a player, because it is then not scheduled again.
	 */
	private void followRecording() {
		removeCallbacks(recordingTick);
		MediaPlayer player = recordingPlayer;
		if (player == null || paused || starting)
			return;
		int ms = player.getCurrentPosition();
		PracticeChapterAudio.Cue cue = recording.parts().get(recordingPart).cueAt(ms);
		if (cue != null) {
			int offset = cue.characterAt(ms, paragraphs.get(cue.paragraph()));
			if (cue.paragraph() != spoken || offset != spokenOffset) {
				spoken = cue.paragraph();
				spokenOffset = offset;
				followSpokenText();
			}
		}
		postDelayed(recordingTick, 250);
	}

	/**
	 * Keeps the spoken text in view: on the same page only the highlight is redrawn; otherwise the
	 * reader jumps to the page that holds it, and that position is saved.
	 */
	private void followSpokenText() {
		if (pagination == null || spoken < 0 || spoken >= ids.size())
			return;
		PracticeReaderPagination.Anchor active = new PracticeReaderPagination.Anchor(
				ids.get(spoken), spokenOffset);
		int target = pagination.pageFor(active);
		if (target == page)
			highlight();
		else {
			page = target;
			anchor = active;
			showPage();
			savePosition();
		}
	}

	/**
	 * Tries again from the paragraph being spoken. A segmented recording is loaded again with
	 * downloads off, and any other recording falls back to system speech. spoken and segmented are
	 * read before stopSpeech clears them.
	 */
	private void recordingFailed(MediaPlayer player) {
		if (recordingPlayer != player)
			return;
		int paragraph = spoken;
		boolean segmented = recording.segmented();
		stopSpeech();
		if (segmented)
			loadRecording(paragraph, false);
		else
			startSystemSpeech(paragraph);
	}

	/**
	 * The field is cleared before release, so listeners of the released player fail their identity
	 * checks.
	 */
	private void releaseRecordingPlayer() {
		removeCallbacks(recordingTick);
		MediaPlayer player = recordingPlayer;
		recordingPlayer = null;
		if (player != null)
			player.release();
	}

	/**
	 * With a voice already set, speaking starts at once; otherwise a new engine is created and
	 * speech starts from its init callback.
	 */
	private void startSystemSpeech(int paragraph) {
		usingSystem = true;
		starting = false;
		if (tts != null && voice != null) {
			spoken = paragraph;
			// Starts from the anchor's offset when this is the anchored paragraph.
			spokenOffset = startingOffset(paragraph);
			speakChunk();
			return;
		}
		starting = true;
		updateSpeech(t("Loading voice…", "正在加载语音…", "正在載入語音…"));
		int token = ++generation;
		// Any earlier engine is shut down before it is replaced.
		if (tts != null)
			tts.shutdown();
		tts = new TextToSpeech(activity, status -> post(() -> {
			// Init results are dropped after release, after a stop (which clears starting), or
			// when a newer start has moved the generation.
			if (released || !starting || generation != token)
				return;
			starting = false;
			if (status == TextToSpeech.SUCCESS) {
				voice = matchingVoice();
				if (voice != null && tts.setVoice(voice) == TextToSpeech.SUCCESS) {
					installSpeechListener();
					spoken = paragraph;
					spokenOffset = startingOffset(paragraph);
					speakChunk();
					return;
				}
			}
			// No voice means nothing plays; the message asks for the language to be installed.
			voice = null;
			updateSpeech(t("No matching voice is available. Install the language in system speech settings.",
					"没有对应语言的语音，请在系统朗读设置中安装。", "沒有對應語言的語音，請在系統朗讀設定中安裝。"));
		}));
	}

	/**
	 * Picks an installed voice that needs no network for the book's locale. "en" accepts any
	 * English voice; any other locale accepts zh or cmn voices for CN or TW. An exact tag match
	 * wins; otherwise the first acceptable voice met in the set is used.
	 */
	private Voice matchingVoice() {
		Set<Voice> voices = tts.getVoices();
		if (voices == null)
			return null;
		String target = book.optString("locale");
		Voice fallback = null;
		for (Voice candidate : voices) {
			if (candidate.isNetworkConnectionRequired() || candidate.getFeatures().contains("notInstalled"))
				continue;
			Locale spoken = candidate.getLocale();
			String language = spoken.getLanguage();
			String country = spoken.getCountry();
			// e.g. target zh-TW with voices zh-CN and zh-TW returns zh-TW, and with only zh-CN it
			// returns zh-CN.
			boolean matches = target.equals("en") ? language.equals("en")
					: (language.equals("zh") || language.equals("cmn"))
							&& (country.equals("CN") || country.equals("TW"));
			if (matches) {
				if (spoken.toLanguageTag().equalsIgnoreCase(target))
					return candidate;
				if (fallback == null)
					fallback = candidate;
			}
		}
		return fallback;
	}

	/**
	 * Progress callbacks arrive off the main thread, so each one is posted to the view before it
	 * touches any state.
	 */
	private void installSpeechListener() {
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) {
				post(() -> {
					// didListen runs for each utterance start that is still current.
					if (!released && Integer.toString(generation).equals(id))
						didListen.run();
					if (matches(id))
						updateSpeech(t("Reading aloud", "正在朗读", "正在朗讀"));
				});
			}

			@Override
			public void onRangeStart(String id, int start, int end, int frame) {
				post(() -> {
					if (!matches(id))
						return;
					// start is counted within the chunk, so chunkStart turns it into a paragraph
					// offset, e.g. a chunk at 3200 plus 15 gives 3215.
					spokenOffset = chunkStart + start;
					followSpokenText();
				});
			}

			@Override
			public void onDone(String id) {
				post(() -> {
					if (!matches(id))
						return;
					// A finished chunk continues from chunkEnd. At the paragraph's end the next
					// paragraph starts at 0, and speakChunk finishes the chapter after the last
					// one.
					spokenOffset = chunkEnd;
					if (spokenOffset >= paragraphs.get(spoken).length()) {
						spoken++;
						spokenOffset = 0;
					}
					speakChunk();
				});
			}

			@Override
			public void onError(String id) {
				post(() -> {
					if (!matches(id))
						return;
					stopSpeech();
					updateSpeech(t("Speech could not play.", "朗读无法播放。", "朗讀無法播放。"));
				});
			}
		});
	}

	// Utterance ids carry the generation, so callbacks from stopped speech are ignored.
	private boolean matches(String id) {
		// Also false while paused or idle, which ends the chain of chunks on pause.
		return !released && spoken >= 0 && !paused && Integer.toString(generation).equals(id);
	}

	/**
	 * Sends the next piece of the current paragraph, at most 3200 characters or the engine's
	 * limit, e.g. a 5000-character paragraph read from 0 is spoken as 0–3200 and then 3200–5000.
	 */
	private void speakChunk() {
		if (spoken >= paragraphs.size()) {
			finishChapter();
			return;
		}
		String text = paragraphs.get(spoken);
		chunkStart = spokenOffset;
		int maximum = Math.min(3200, TextToSpeech.getMaxSpeechInputLength());
		chunkEnd = Math.min(text.length(), chunkStart + maximum);
		// A surrogate pair is never split: if the end falls on a low surrogate, the chunk ends one
		// character earlier and the whole pair goes into the next chunk.
		if (chunkEnd < text.length() && Character.isLowSurrogate(text.charAt(chunkEnd)))
			chunkEnd--;
		followSpokenText();
		updateSpeech("");
		// The rate is set for every chunk, so a change reaches system speech at the next chunk.
		tts.setSpeechRate(RATES[rate]);
		int result = tts.speak(text.substring(chunkStart, chunkEnd), TextToSpeech.QUEUE_FLUSH, null,
				Integer.toString(++generation));
		if (result != TextToSpeech.SUCCESS) {
			stopSpeech();
			updateSpeech(t("Speech could not play.", "朗读无法播放。", "朗讀無法播放。"));
		}
	}

	/**
	 * Offset into the anchored paragraph, clamped to its last character, e.g. 80 in a 50-character
	 * text gives 49, and moved back one when it lands inside a surrogate pair. Any other paragraph
	 * starts at 0.
	 */
	private int startingOffset(int paragraph) {
		if (anchor == null || !ids.get(paragraph).equals(anchor.paragraph()))
			return 0;
		String text = paragraphs.get(paragraph);
		int offset = Math.min(anchor.offset(), Math.max(0, text.length() - 1));
		return offset <= 0 || !Character.isLowSurrogate(text.charAt(offset)) ? offset : offset - 1;
	}

	/**
	 * Rebuilds the current page's text so the quote and speech highlights are current.
	 */
	private void highlight() {
		if (pageText != null && inChapter(page))
			pageText.setText(pageContent(page));
	}

	/**
	 * Refreshes the read-aloud dialog only if it was ever built. The play button reads Resume when
	 * paused, Play from here when idle and Pause otherwise, and Stop is enabled while loading or
	 * speaking.
	 */
	private void updateSpeech(String status) {
		if (speechPlay == null)
			return;
		speechPlay.setText(paused ? t("Resume", "继续", "繼續")
				: spoken < 0 ? t("Play from here", "从当前段朗读", "從目前段落朗讀")
						: t("Pause", "暂停", "暫停"));
		speechPlay.setEnabled(!starting);
		speechStop.setEnabled(starting || spoken >= 0);
		// A recording whose text and audio locales differ is labelled as recorded Mandarin audio.
		if (recording != null)
			speechSource.setText(recording.textLocale().equals(recording.audioLocale())
					? t("Chapter recording", "预制章节音频", "預製章節音訊")
					: t("Recorded Mandarin audio", "预制普通话音频", "預製國語音訊"));
		else if (usingSystem || sourcePreference().equals("system"))
			speechSource.setText(t("System narration", "系统朗读", "系統朗讀"));
		else
			speechSource.setText(t("Recording first", "录音优先", "錄音優先"));
		speechStatus.setText(status);
	}

	/**
	 * Resets both paths to idle. The new generation drops pending loads, voice init and
	 * utterances; the player is released, and the engine is stopped but kept for reuse. The
	 * highlight is cleared.
	 */
	void stopSpeech() {
		generation++;
		starting = false;
		usingSystem = false;
		releaseRecordingPlayer();
		recording = null;
		if (tts != null)
			tts.stop();
		spoken = -1;
		paused = false;
		highlight();
		updateSpeech("");
	}

	/**
	 * At the end of a chapter, speech carries on through the host into the next chapter and passes
	 * whether the dialog is showing; after the last chapter only a message is shown.
	 */
	private void finishChapter() {
		if (released || paused)
			return;
		stopSpeech();
		JSONObject next = chapters.optJSONObject(chapterIndex + 1);
		if (next == null)
			updateSpeech(t("Reading finished", "朗读已结束", "朗讀已結束"));
		else
			openChapter.open(next.optString("id"), null, true,
					speechDialog != null && speechDialog.isShowing());
	}

	/**
	 * Marks the view as released before stopping, so posted callbacks return early, and shuts the
	 * engine down, which stopSpeech does not do.
	 */
	void release() {
		if (speechDialog != null)
			speechDialog.dismiss();
		released = true;
		stopSpeech();
		if (tts != null)
			tts.shutdown();
	}
}
