/*
 * Builds one styled text from a centered title block and the paragraphs, lays it out at the given
 * width and cuts it into page character ranges that fit the given height. All the work happens in
 * the constructor; the other methods only read the passage and page lists. An Anchor (paragraph id
 * plus offset within that paragraph) maps to and from pages, so a reading position can be found
 * again after pagination. pageText returns one page's slice with up to two background highlights.
 */
package com.garrinor.localfixture;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

final class PracticeReaderPagination {
    /**
     * A half-open range [start, end) of character indexes in text.
     */
    private record Range(int start, int end) {}
    private record Passage(String id, Range range) {}
    /**
     * offset counts characters from the start of the named paragraph, not of the whole text.
     */
    record Anchor(String paragraph, int offset) {}
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private final List<Passage> passages = new ArrayList<>();
    private final List<Range> pages = new ArrayList<>();

    PracticeReaderPagination(String title, String chapterTitle, String notice,
                             List<String> ids, List<String> paragraphs, TextPaint paint,
                             int width, int height, float spacing, int titleSize,
                             int chapterTitleSize) {
        // Title and chapter title are always appended, each ending in a newline. The notice is
        // appended only when non-empty.
        appendTitle(title, titleSize, false); appendTitle(chapterTitle, chapterTitleSize, true);
        if (!notice.isEmpty()) appendTitle(notice, titleSize, false);
        // ids is read in parallel with paragraphs, so it needs an entry for every paragraph.
        for (int index = 0; index < paragraphs.size(); index++) {
            // Paragraphs are separated by a blank line, and the separator lies outside every
            // passage range.
            if (index > 0) text.append('\n').append('\n');
            int start = text.length();
            text.append(paragraphs.get(index));
            passages.add(new Passage(ids.get(index), new Range(start, text.length())));
        }
        StaticLayout.Builder builder = StaticLayout.Builder
            .obtain(text, 0, text.length(), paint, width).setIncludePad(false)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .setLineSpacing(0, spacing);
        // setUseLineSpacingFromFallbacks only exists from API 28.
        if (Build.VERSION.SDK_INT >= 28) builder.setUseLineSpacingFromFallbacks(true);
        StaticLayout layout = builder.build();
        // Start a new page at the first line whose bottom no longer fits below the page top.
        int pageStart = 0, pageTop = 0;
        for (int line = 1; line < layout.getLineCount(); line++) {
            if (layout.getLineBottom(line) - pageTop > height) {
                int start = layout.getLineStart(line);
                // The start > pageStart guard keeps an empty page from being added.
                if (start > pageStart) { pages.add(new Range(pageStart, start)); pageStart = start; pageTop = layout.getLineTop(line); }
            }
        }
        // The last page is always added, so size() is at least 1 even without paragraphs.
        pages.add(new Range(pageStart, text.length()));
    }

    private void appendTitle(String value, int size, boolean strong) {
        // The spans include the trailing newline, so the alignment covers the whole title
        // paragraph.
        int start = text.length(); text.append(value).append('\n'); int end = text.length();
        text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (strong) text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    int size() { return pages.size(); }

    /**
     * An anchor for an unknown paragraph maps to character 0 and therefore page 0.
     */
    int pageFor(Anchor anchor) {
        int character = characterOf(anchor);
        for (int page = 0; page < pages.size(); page++) {
            Range range = pages.get(page);
            if (character < range.end()) return page;
        }
        return pages.size() - 1;
    }

    /**
     * Picks the first paragraph that ends after the page start; if the page starts in the title
     * block or a separator, the offset is clamped to 0, and the result is null when there are no
     * paragraphs.
     */
    Anchor anchorAt(int page) {
        Range range = pages.get(page);
        for (Passage passage : passages) {
            if (passage.range().end() > range.start()) {
                return new Anchor(passage.id(), Math.max(range.start() - passage.range().start(), 0));
            }
        }
        return passages.isEmpty() ? null : new Anchor(passages.get(passages.size() - 1).id(), 0);
    }

    private Passage passageFor(Anchor anchor) {
        if (anchor == null) return null;
        for (Passage passage : passages) if (passage.id().equals(anchor.paragraph())) return passage;
        return null;
    }

    private int characterOf(Anchor anchor) {
        Passage passage = passageFor(anchor);
        if (passage == null) return 0;
        Range range = passage.range();
        // The offset is clamped to the paragraph's last character, so an anchor never lands on a
        // separator; an empty paragraph gives 0.
        int maxOffset = Math.max(0, range.end() - range.start() - 1);
        return range.start() + Math.min(Math.max(0, anchor.offset()), maxOffset);
    }

    CharSequence pageText(int page, Anchor quoteAnchor, int quoteCharacters,
                          Anchor activeAnchor, int activeCharacters, int activeColor) {
        Range range = pages.get(page);
        SpannableString output = new SpannableString(
            text.subSequence(range.start(), range.end()));
        // The quote highlight always uses this fixed color, and the active highlight is set
        // afterwards.
        mark(output, range, quoteAnchor, quoteCharacters, 0x446F965C);
        mark(output, range, activeAnchor, activeCharacters, activeColor);
        return output;
    }

    private void mark(SpannableString output, Range page, Anchor anchor, int length, int color) {
        Passage passage = passageFor(anchor);
        if (passage == null || length <= 0) return;
        int start = characterOf(anchor);
        // The highlight stops at the paragraph end, then is clipped to the page and shifted to
        // page positions; for a paragraph at 100 to 150, offset 40 and length 30 give 140 to 150,
        // which on a page at 120 to 145 becomes 20 to 25.
        int end = start + Math.min(length, passage.range().end() - start);
        int outputStart = Math.max(page.start(), start);
        int outputEnd = Math.min(page.end(), end);
        if (outputStart < outputEnd) output.setSpan(new BackgroundColorSpan(color),
            outputStart - page.start(), outputEnd - page.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
