package com.garrinor.localfixture;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.util.Locale;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
  private PracticeReaderView reader;
  private PracticeProductApi product;
  private ScrollView scroll;
  private LinearLayout content;
  private LinearLayout archiveFooter;
  private LinearLayout dailyCard;
  private Runnable removeSystemBack;
  private Runnable routineTick;
  private PracticeVowJourney vow;
  private PracticeDivination divination;
  private PracticeSituationReflection reflection;
  private String passageReceiptId;
  private String themeBookId;
  private String passageOrigin = "passage-entry";
  private String divinationOrigin = "";
  private String bookPassageOrigin;
  private boolean essentialFromDivination;
  private boolean booksFromThemes;

  private String tab = "today";
  private String page = "";
  private String chapterSource = "";
  private JSONObject local;
  private boolean localDataUnreadable;
  private boolean storageIssue;
  private boolean largeText;
  private String language;
  private String archiveRecordId;
  private String timedGuide;
  private String timedResultId;
  private String timedResultPage;
  private String routineKind;
  private String guideSection;
  private boolean traceChild;
  private boolean focusSearch;
  private int routineStep;

  /**
   * Back handling is an ordered chain: each page is checked once, and the first match that acts
   * returns, so a page placed higher takes priority over the generic fallback at the bottom.
   */
  @Override
  public void onBackPressed() {
    if ("situation".equals(page)) {
      if (!reflection.back()) leaveSituation();
      return;
    }
    // If the vow journey does not consume back, this falls through to the generic handler below,
    // which returns to the top level.
    if ("vow-dedication".equals(page) && vow.back()) return;

    if (isTimedPage(page)) {
      // An open guide overlay closes first, before any timed session is confirmed or left.
      if (timedGuide != null) {
        timedGuide = null;
        render();
        return;
      }
      boolean movement = "movement".equals(page);
      // A stored timed state means a session was started, so leaving asks for confirmation
      // (finished or not) instead of dropping it silently.
      JSONObject state = local.optJSONObject(timedKey(movement));
      if (state == null) leaveTimed();
      else confirmTimed(movement, state.optBoolean("finished"));
      return;
    }
    if ("routine".equals(page) && routineKind != null) {
      // Routine steps unwind one at a time; only at step 0 does back leave for the page matching
      // routineKind, with vow dedication as the default.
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
    // This must stay above the later passage-themes check, or a chosen theme book would return to
    // entry instead of methods.
    if ("passage-themes".equals(page) && themeBookId != null) {
      open("passage-methods");
      return;
    }
    if ("passage-methods".equals(page)) {
      open("passage-books");
      return;
    }
    if ("book".equals(page) && bookPassageOrigin != null) {
      String origin = bookPassageOrigin;
      bookPassageOrigin = null;
      open(origin);
      return;
    }
    if ("passage-books".equals(page) && booksFromThemes) {
      // Sets page directly and refetches themes instead of calling open, with the theme book
      // cleared first.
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
    if ("guide-detail".equals(page)) {
      // Returns to the divination page by setting page and rendering directly, not through open.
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
      // Targets are tried in order: trace child, passage receipt, saved reflection, timed result,
      // then the records list. Reordering changes where back lands when more than one applies.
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
    if ("divination".equals(page)) {
      // The divination view unwinds its own inner stages first; only when it has none left is it
      // left and the origin reopened.
      if (divination.back()) return;
      divination.leave();
      open(divinationOrigin);
      return;
    }
    if (!page.isEmpty()) {
      // The reader position is saved before page changes, because render releases the reader.
      if (reader != null) reader.savePosition();
      // A chapter goes back to whichever page opened it, a volume to its book, anything else to
      // the top level.
      page = "chapter".equals(page) ? chapterSource :
          "volume".equals(page) ? "book" : "";
      render();
      return;
    }
    // At the top level, back first returns to the today tab; only from today does the system
    // default run.
    if (!"today".equals(tab)) select("today");
    else super.onBackPressed();
  }

  /**
   * Converts dp to pixels, rounded to nearest, e.g. 12dp at density 2.75 gives 33px.
   */
  int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  LinearLayout vertical() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  GradientDrawable background(int color) { return surface(color, 12, 0); }

  private GradientDrawable surface(int color, float radius, int stroke) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(color);
    value.setCornerRadius(dp(radius));
    // A nonzero stroke is a color and draws a 1dp border; 0 means no border.
    if (stroke != 0) value.setStroke(dp(1), stroke);
    return value;
  }

  /**
   * The white mask clips the ripple to the same rounded shape as the fill.
   */
  private RippleDrawable pressable(int fill, float radius, int stroke) {
    return new RippleDrawable(ColorStateList.valueOf(0x19285b4b),
        surface(fill, radius, stroke), surface(Color.WHITE, radius, 0));
  }

  TextView text(String value, float size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(0xff19382b);
    // Large text adds 2sp to every size, e.g. 16 becomes 18.
    view.setTextSize(size + (largeText ? 2 : 0));
    view.setLineSpacing(dp(3), 1);
    view.setPadding(0, dp(6), 0, dp(7));
    return view;
  }

  private void heading(String value) { heading(value, false); }

  private void heading(String value, boolean serif) {
    TextView view = text(value, 32);
    // English uses the system serif; other languages use the song face for that language.
    view.setTypeface(serif ? ("en".equals(language) ? Typeface.create("serif", Typeface.BOLD) : song(language)) : Typeface.DEFAULT_BOLD);
    if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
    content.addView(view);
  }

  private void detail(String value) { content.addView(text(value, 16)); }

  private void sourceLine(String value) { sourceLine(value, language); }

  private void sourceLine(String value, String lang) {
    TextView view = text(value, 20);
    view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    view.setTextIsSelectable(true);
    // The text locale selects the glyph forms for the passage language, which can differ from the
    // interface language.
    view.setTextLocale(Locale.forLanguageTag(lang));
    content.addView(view);
  }

  Button button(String label, boolean primary, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setLetterSpacing(0);
    button.setTextColor(primary ? Color.WHITE : 0xff19382b);
    button.setStateListAnimator(null);
    button.setBackground(pressable(primary ? 0xff285b4b : 0xfff1ecde, 12, primary ? 0 : 0xffe2d9c9));
    button.setMinHeight(dp(46));
    button.setGravity(Gravity.CENTER_VERTICAL);
    button.setPadding(dp(13), dp(8), dp(13), dp(8));
    button.setOnClickListener(ignored -> action.run());
    return button;
  }

  private Button action(String label, boolean primary, Runnable listener) {
    Button button = button(label, primary, listener);
    // -1 is MATCH_PARENT and -2 WRAP_CONTENT.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.bottomMargin = dp(8);
    content.addView(button, params);
    return button;
  }

  private void updateSystemBack() {
    // OnBackInvokedDispatcher exists only from API 33; older versions reach onBackPressed
    // directly.
    if (Build.VERSION.SDK_INT < 33) return;
    // The previous registration is removed first, so repeated renders never stack callbacks.
    if (removeSystemBack != null) {
      removeSystemBack.run();
      removeSystemBack = null;
    }
    // At the top level of the today tab no callback is registered, so system back follows the
    // default path. Every other screen routes back through onBackPressed.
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
        icon(R.drawable.practice_caret_left, 17, 0xff19382b), null, null, null);
    return button;
  }

  private void render() {
    // Timers, pending routine ticks and the reader are torn down before the view tree is rebuilt,
    // so none of them keep acting on the replaced views.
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
    // A chapter that the reader can show takes the whole screen and skips the shell; otherwise the
    // normal layout follows.
    if ("chapter".equals(page) && renderReader()) return;

    LinearLayout shell = vertical();
    shell.setBackgroundColor(0xfff9f5eb);
    SafeInsets.apply(shell, 0, 0, 0, 0);

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(page.isEmpty() ? 18 : 6), dp(3), dp(18), dp(3));
    String venueTitle = "vow-dedication".equals(page) ? vow.stageTitle() : null;
    boolean cardVenue = "divination".equals(page) && divination.atDailyLanding();
    boolean wheelVenue = "divination".equals(page) && divination.isFirstWheelStage();
    // An empty stage title gives only a labeled back button; a non-empty one gives icon back, a
    // centered title and a 44dp spacer that balances the icon so the title stays centered.
    if ("".equals(venueTitle)) {
      header.addView(labeledPracticeBack(), new LinearLayout.LayoutParams(-2, dp(44)));
    } else if (venueTitle != null) {
      header.addView(iconButton(R.drawable.practice_caret_left,
          t("Back", "返回", "返回"), this::onBackPressed), new LinearLayout.LayoutParams(dp(44), dp(44)));
      TextView title = text(venueTitle, 17);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setGravity(Gravity.CENTER);
      if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
      header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
      header.addView(new View(this), new LinearLayout.LayoutParams(dp(44), 1));
    } else {
    if (cardVenue) header.addView(labeledPracticeBack(), new LinearLayout.LayoutParams(-2, dp(44)));
    else if ("vow-dedication".equals(page)) {
      header.addView(iconButton(R.drawable.practice_caret_left, t("Back", "返回", "返回"), this::onBackPressed),
          new LinearLayout.LayoutParams(dp(34), dp(44)));
    } else if (!page.isEmpty()) {
      header.addView(iconButton(R.drawable.practice_caret_left, t("Back", "返回", "返回"), this::onBackPressed),
          new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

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
    header.addView(logo, new LinearLayout.LayoutParams(0, -2, 1));
    if (page.isEmpty()) {
      ImageButton search = iconButton(R.drawable.practice_magnifying_glass, t("Search classics", "搜索经典", "搜尋經典"),
          () -> {
            focusSearch = true;
            select("classics");
          });
      header.addView(search, new LinearLayout.LayoutParams(dp(44), dp(44)));
    }
    Button language = button(languageName(), false, this::chooseLanguage);
    // This listener replaces the one set by button, so a tap opens the language menu.
    language.setOnClickListener(this::showLanguageMenu);
    language.setBackground(page.isEmpty() && "today".equals(tab) || "contemplation".equals(page) ?
        pressable(0xffe9ecdf, 24, 0) : null);
    language.setMinWidth(0);
    language.setTextSize(15);
    language.setPadding(dp(10), 0, dp(10), 0);
    language.setSingleLine();
    language.setCompoundDrawablePadding(dp(4));
    language.setCompoundDrawablesRelative(null, null,
        icon(R.drawable.practice_caret_down, 13, 0xff19382b), null);
    language.setContentDescription(t("Choose language", "选择语言", "選擇語言"));
    header.addView(language);
    }
    boolean hasDailyDesign = "divination".equals(page) && divination.hasDailyDesign();
    // The daily card landing draws its own top area, so the header is dropped only when both
    // apply.
    if (!hasDailyDesign || !cardVenue) shell.addView(header);

    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    content = vertical();
    // The configured today screen sits closer to the header, 3dp instead of 12dp.
    int top = page.isEmpty() && "today".equals(tab) && product.configured() ? 3 : 12;
    content.setPadding(dp(18), dp(top), dp(18), dp(12));
    content.setClipToPadding(false);
    scroll.addView(content);
    shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    archiveFooter = vertical();
    archiveFooter.setPadding(dp(20), 0, dp(20), 0);
    shell.addView(archiveFooter);

    LinearLayout tabs = new LinearLayout(this);
    tabs.setPadding(dp(14), dp(6), dp(14), dp(6));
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
      // In the daily design the practice tab is always highlighted; otherwise the passage theme
      // pages highlight classics whatever the current tab is.
      boolean selected = (hasDailyDesign ? "practice" : page.startsWith("passage-theme") ?
          "classics" : tab).equals(name);
      tabs.addView(tabButton(name, icons[index], selected, hasDailyDesign),
          new LinearLayout.LayoutParams(0, -1, 1));
    }
    View divider = new View(this);
    divider.setBackgroundColor(0xffe2d9c9);
    // Timed practice in progress and focused reflection hide the tab bar.
    boolean screenOwnsTabs = (isTimedPage(page) &&
        (local.optJSONObject(timedKey("movement".equals(page))) != null || timedGuide != null || timedResultId != null)) ||
        ("situation".equals(page) && reflection.focused());
    // Tabs are hidden in the card and wheel venues, on titled vow stages, and where the screen
    // owns them.
    if (!cardVenue && !wheelVenue && venueTitle == null && !screenOwnsTabs) {
      shell.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
      shell.addView(tabs);
    }
    setContentView(shell);

    // Page takes precedence; the tab picks the screen only when no page matches.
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
    // The storage notice is appended after the page content, so it shows on every screen while
    // either flag is set.
    if (storageIssue || localDataUnreadable) detail(t("This device could not read or save your local practice data.", "本机未能读取或保存修持数据。", "本機未能讀取或儲存修持資料。"));
  }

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
    // The divination tab sends its view home rather than selecting a tab.
    cell.setOnClickListener(ignored -> {
      if (divinationTab) divination.returnToHome();
      else select(name);
    });
    cell.setFocusable(true);
    cell.setSelected(selected);
    cell.setContentDescription(tabLabel);
    // Reported as a Button so accessibility services announce the cell as one; the icon and label
    // are hidden and the content description carries the name.
    cell.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
    ImageView icon = new ImageView(this);
    icon.setScaleType(ImageView.ScaleType.CENTER);
    icon.setImageDrawable(icon(resId, 24, selected ? 0xff254d3b : 0xff78887d));
    if (selected) icon.setBackground(surface(0xffd6e5d8, 18, 0));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    cell.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(32)));
    TextView label = new TextView(this);
    label.setText(tabLabel);
    label.setTextColor(selected ? 0xff254d3b : 0xff526259);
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

  Drawable icon(int resId, int size, int color) {
    // mutate keeps the tint off other drawables loaded from the same resource.
    Drawable drawable = getDrawable(resId).mutate();
    drawable.setTint(color);
    // Bounds are needed by setCompoundDrawablesRelative, which does not measure the drawable
    // itself.
    drawable.setBounds(0, 0, dp(size), dp(size));
    return drawable;
  }

}
