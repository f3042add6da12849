/*
 * Holds the immutable data the handbook moves through: chapter and recipe definitions, parsed
 * blocks made of styled spans, laid-out elements with a y offset and a height, pages paired into
 * two-page spreads, and a compiled book. Block lists describe content before layout; LayoutElement
 * instances carry pixel positions and sit on a BookPage, and pages are grouped into BookSpread
 * lists inside a PaginatedChapter. CompiledBook gathers the chapters, recipes keyed by id, mode
 * targets and search entries, and answers link resolution and ranked search against them. Most
 * constructors wrap incoming lists and maps in unmodifiable views, so holders cannot change them
 * through these fields.
 */
package net.ralroto.wands.client.handbook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure data model for the book renderer.
 *
 *   - {@link Span}: a styled fragment of inline text, so we can render
 *     bold / italic / inline code / key badges / links / inline item icons.
 *   - {@link RecipeBlock}: references a recipeId; laid out as a height-bearing
 *     {@link RecipeElement}.
 *   - {@link ModeGridBlock} / {@link SpotlightBlock}: higher-level visuals.
 *   - {@link PageBreakBlock}: marker for a forced page break.
 *   - {@link BookSpread} / {@link BookPage}: one spread holds two adjacent
 *     pages rendered together, left and right.
 *   - {@link AnchorTarget} / {@link SearchEntry}: hooks for jump-to-section
 *     and search.
 */
public final class HandbookModel {
    /**
     * Private constructor so the class is never instantiated; it only namespaces the nested types.
     */
    private HandbookModel() {}

    // ===== Chapter / recipe metadata =====

    public static final class ChapterDef {
        /**
         * Chapter id; resolveLink matches it case-insensitively against the chapter part of a
         * link.
         */
        public final String id;
        public final String titleKey;
        public final String fallbackTitle;
        public final String iconTexture;
        public final int tabColorIndex;
        /**
         * Wrapped with Collections.unmodifiableList, which throws NullPointerException on null, so
         * a chapter needs a list here even when it has no files.
         */
        public final List<String> files;
        /**
         * Same null rule as files: pass an empty map rather than null.
         */
        public final Map<String, String> modeAnchors;

        public ChapterDef(String id, String titleKey, String fallbackTitle, String iconTexture,
                          int tabColorIndex,
                          List<String> files, Map<String, String> modeAnchors) {
            this.id = id;
            this.titleKey = titleKey;
            this.fallbackTitle = fallbackTitle;
            this.iconTexture = iconTexture;
            this.tabColorIndex = tabColorIndex;
            this.files = Collections.unmodifiableList(files);
            this.modeAnchors = Collections.unmodifiableMap(modeAnchors);
        }
    }

    /** A recipe shown in the book: output item and count plus grid slots, each a list of equivalent items. */
    public static final class RecipeDef {
        public final String id;
        public final String outputItem;
        public final int outputCount;
        public final List<List<String>> slots;

        public RecipeDef(String id, String outputItem, int outputCount, List<List<String>> slots) {
            this.id = id;
            this.outputItem = outputItem;
            // Clamped so a count of 0 or -3 is stored as 1; the output count is always at least
            // one.
            this.outputCount = Math.max(1, outputCount);
            this.slots = Collections.unmodifiableList(slots);
        }
    }

    // ===== Inline content =====

    /** Styled fragment of inline content. */
    public static final class Span {
        /**
         * Decides how text and target are read: TEXT and CODE use only text, while the other kinds
         * also carry an id in target.
         */
        public enum Kind { TEXT, CODE, KEY_BADGE, LINK, INLINE_ITEM }
        public final Kind kind;
        public final String text;
        public final boolean bold;
        public final boolean italic;
        /** For LINK: target ("chapter#anchor" or "#step_1" etc.). For KEY_BADGE: keybind id, label is in `text`. For INLINE_ITEM: item id. */
        public final String target;

        public Span(Kind kind, String text, boolean bold, boolean italic, String target) {
            this.kind = kind;
            // Null text becomes an empty string, so code that reads text never sees null.
            this.text = text != null ? text : "";
            this.bold = bold;
            this.italic = italic;
            // Null target likewise becomes empty, so plain TEXT and CODE spans always have target
            // equal to "".
            this.target = target != null ? target : "";
        }

        /**
         * The factories below fix the kind and turn off styles that kind does not use; only TEXT
         * and LINK take bold and italic.
         */
        public static Span text(String t, boolean bold, boolean italic) {
            return new Span(Kind.TEXT, t, bold, italic, "");
        }
        public static Span code(String t) { return new Span(Kind.CODE, t, false, false, ""); }
        /**
         * The key id goes into target and the shown label into text, so renderers draw text and
         * keep target for the binding.
         */
        public static Span keyBadge(String keyId, String displayLabel) {
            return new Span(Kind.KEY_BADGE, displayLabel, false, false, keyId);
        }
        public static Span link(String displayText, String target, boolean bold, boolean italic) {
            return new Span(Kind.LINK, displayText, bold, italic, target);
        }
        /**
         * The item id goes into target and the display name into text, matching the KEY_BADGE
         * layout.
         */
        public static Span inlineItem(String itemId, String displayName) {
            return new Span(Kind.INLINE_ITEM, displayName, false, false, itemId);
        }
    }

    // ===== Blocks (intermediate, pre-layout) =====

    public interface Block {}

    /**
     * A heading before layout; level and text are stored as given, and anchorId may be null
     * because it is not defaulted.
     */
    public static final class HeadingBlock implements Block {
        public final int level;
        public final String text;
        public final String anchorId; // optional, for #anchor links

        public HeadingBlock(int level, String text, String anchorId) {
            this.level = level;
            this.text = text;
            this.anchorId = anchorId;
        }
    }

    /**
     * One paragraph or list item as spans; the callout flag, bullet and indent are copied
     * unchanged to RichLinesElement.
     */
    public static final class ParagraphBlock implements Block {
        public final List<Span> spans;
        public final boolean isCallout;
        public final String bulletPrefix;     // "" if none
        /**
         * Left indent in pixels, stored unchecked; nothing here stops it from being zero or
         * negative.
         */
        public final int indentPx;

        public ParagraphBlock(List<Span> spans, boolean isCallout, String bulletPrefix, int indentPx) {
            this.spans = Collections.unmodifiableList(spans);
            this.isCallout = isCallout;
            this.bulletPrefix = bulletPrefix != null ? bulletPrefix : "";
            this.indentPx = indentPx;
        }
    }

    /**
     * An image reference with size limits; the caption defaults to "" so layout can wrap it
     * without a null check.
     */
    public static final class ImageBlock implements Block {
        public final String textureId;
        public final String caption;
        public final int maxWidthPx;
        public final int maxHeightPx;

        public ImageBlock(String textureId, String caption, int maxWidthPx, int maxHeightPx) {
            this.textureId = textureId;
            this.caption = caption != null ? caption : "";
            this.maxWidthPx = maxWidthPx;
            this.maxHeightPx = maxHeightPx;
        }
    }

    /**
     * headers holds one span list per header cell; rows holds, per row, one span list per cell,
     * hence the triple nesting.
     */
    public static final class TableBlock implements Block {
        public final List<List<Span>> headers;
        public final List<List<List<Span>>> rows;

        public TableBlock(List<List<Span>> headers, List<List<List<Span>>> rows) {
            this.headers = Collections.unmodifiableList(headers);
            this.rows = Collections.unmodifiableList(rows);
        }
    }

    /** References a {@link RecipeDef} by id. */
    public static final class RecipeBlock implements Block {
        /**
         * Matched against RecipeDef.id; the recipe itself is not embedded in the block.
         */
        public final String recipeId;
        public final String title; // optional

        public RecipeBlock(String recipeId, String title) {
            this.recipeId = recipeId;
            this.title = title != null ? title : "";
        }
    }

    /**
     * A grid of mode tiles; the entry list is kept as an unmodifiable view.
     */
    public static final class ModeGridBlock implements Block {
        public final List<ModeGridEntry> entries;

        public ModeGridBlock(List<ModeGridEntry> entries) {
            this.entries = Collections.unmodifiableList(entries);
        }
    }

    /**
     * One tile: mode name, label, icon and a link that can be given to CompiledBook.resolveLink;
     * none of these fields is defaulted, so any may be null.
     */
    public static final class ModeGridEntry {
        public final String modeName;
        public final String label;
        public final String iconTexture;
        public final String targetLink;     // chapter#anchor

        public ModeGridEntry(String modeName, String label, String iconTexture, String targetLink) {
            this.modeName = modeName;
            this.label = label;
            this.iconTexture = iconTexture;
            this.targetLink = targetLink;
        }
    }

    /**
     * A featured item with title and subtitle; only the text fields fall back to "", not itemId.
     */
    public static final class SpotlightBlock implements Block {
        public final String itemId;
        public final String title;
        public final String subtitle;

        public SpotlightBlock(String itemId, String title, String subtitle) {
            this.itemId = itemId;
            this.title = title != null ? title : "";
            this.subtitle = subtitle != null ? subtitle : "";
        }
    }

    /** Marker block for a forced page break. */
    public static final class PageBreakBlock implements Block {
        /**
         * The single shared instance; with a private constructor, a reference check against
         * INSTANCE is enough to spot a break.
         */
        public static final PageBreakBlock INSTANCE = new PageBreakBlock();
        private PageBreakBlock() {}
    }

    // ===== Laid-out elements (final, page-fitted) =====

    public static final class PositionedSpan {
        /**
         * Horizontal start and width of the span on its line, as measured by layout.
         */
        public final int x, width;
        public final Span span;
        public PositionedSpan(int x, int width, Span span) {
            this.x = x; this.width = width; this.span = span;
        }
    }

    /**
     * One wrapped line of positioned spans; height is the vertical space the line takes.
     */
    public static final class MeasuredLine {
        public final List<PositionedSpan> spans;
        public final int height;
        public MeasuredLine(List<PositionedSpan> spans, int height) {
            this.spans = Collections.unmodifiableList(spans);
            this.height = height;
        }
    }

    /**
     * Common view of every laid-out element; an element reaches from y() down to y() + height().
     */
    public interface LayoutElement {
        int y();
        int height();
    }

    /**
     * Heading after layout: lines holds the heading text already split into display lines.
     */
    public static final class HeadingElement implements LayoutElement {
        public final int y, height;
        public final int level;
        public final List<String> lines;
        public final String anchorId;
        public HeadingElement(int y, int height, int level, List<String> lines, String anchorId) {
            this.y = y; this.height = height;
            this.level = level;
            this.lines = Collections.unmodifiableList(lines);
            this.anchorId = anchorId;
        }
        @Override public int y() { return y; }
        @Override public int height() { return height; }
    }

    /**
     * Laid-out paragraph; unlike ParagraphBlock this constructor does not replace a null
     * bulletPrefix, so the caller must supply one.
     */
    public static final class RichLinesElement implements LayoutElement {
        public final int y, height;
        public final List<MeasuredLine> lines;
        public final boolean isCallout;
        public final String bulletPrefix;
        public final int indentPx;
        public RichLinesElement(int y, int height, List<MeasuredLine> lines,
                                boolean isCallout, String bulletPrefix, int indentPx) {
            this.y = y; this.height = height;
            this.lines = Collections.unmodifiableList(lines);
            this.isCallout = isCallout;
            this.bulletPrefix = bulletPrefix;
            this.indentPx = indentPx;
        }
        @Override public int y() { return y; }
        @Override public int height() { return height; }
    }

    /**
     * drawX, drawW and drawH give where and how large the texture is drawn; captionLines holds the
     * wrapped caption text.
     */
    public static final class ImageElement implements LayoutElement {
        public final int y, height;
        public final String textureId;
        public final List<String> captionLines;
        public final int drawX, drawW, drawH;
        public ImageElement(int y, int height, String textureId, List<String> captionLines,
                            int drawX, int drawW, int drawH) {
            this.y = y; this.height = height;
            this.textureId = textureId;
            this.captionLines = Collections.unmodifiableList(captionLines);
            this.drawX = drawX; this.drawW = drawW; this.drawH = drawH;
        }
        @Override public int y() { return y; }
        @Override public int height() { return height; }
    }

    /**
     * One table row: each cell is a list of measured lines, height is the row height, and isHeader
     * marks the header row.
     */
    public static final class TableRowLayout {
        public final List<List<MeasuredLine>> cells;
        public final int height;
        public final boolean isHeader;
        public TableRowLayout(List<List<MeasuredLine>> cells, int height, boolean isHeader) {
            this.cells = Collections.unmodifiableList(cells);
            this.height = height;
            this.isHeader = isHeader;
        }
    }

    /**
     * Laid-out table; colWidths gives a pixel width per column, while rows keeps header and body
     * rows in one list told apart by isHeader.
     */
    public static final class TableElement implements LayoutElement {
        public final int y, height;
        public final List<TableRowLayout> rows;
        public final int[] colWidths;
        public TableElement(int y, int height, List<TableRowLayout> rows, int[] colWidths) {
            this.y = y; this.height = height;
            this.rows = Collections.unmodifiableList(rows);
            this.colWidths = colWidths;
        }
        @Override public int y() { return y; }
        @Override public int height() { return height; }
    }

    /**
     * Holds only the recipe id and title, so drawing code must still look up the RecipeDef by
     * recipeId.
     */
    public static final class RecipeElement implements LayoutElement {
        public final int y, height;
        public final String recipeId;
        public final String title;
        public RecipeElement(int y, int height, String recipeId, String title) {
            this.y = y; this.height = height;
            this.recipeId = recipeId;
            this.title = title;
        }
        @Override public int y() { return y; }
        @Override public int height() { return height; }
    }

    /**
     * Tiles are arranged in cols columns of tileW by tileH pixels, with gap pixels between them.
     */
    public static final class ModeGridElement implements LayoutElement {
        public final int y, height;
        public final List<ModeGridEntry> entries;
        public final int cols;
        public final int tileW, tileH;
        public final int gap;
        public ModeGridElement(int y, int height, List<ModeGridEntry> entries,
                               int cols, int tileW, int tileH, int gap) {
            this.y = y; this.height = height;
            this.entries = Collections.unmodifiableList(entries);
            this.cols = cols;
            this.tileW = tileW; this.tileH = tileH;
            this.gap = gap;
        }
        @Override public int y() { return y; }
        @Override public int height() { return height; }
    }

    /**
     * subtitleLines holds the subtitle already wrapped into lines.
     */
    public static final class SpotlightElement implements LayoutElement {
        public final int y, height;
        public final String itemId;
        public final String title;
        public final List<String> subtitleLines;
        public SpotlightElement(int y, int height, String itemId, String title, List<String> subtitleLines) {
            this.y = y; this.height = height;
            this.itemId = itemId; this.title = title;
            this.subtitleLines = Collections.unmodifiableList(subtitleLines);
        }
        @Override public int y() { return y; }
        @Override public int height() { return height; }
    }

    // ===== Paginated layout =====

    /** One physical page (left or right side of a spread). */
    public static final class BookPage {
        /**
         * Page number within the chapter, stored as given.
         */
        public final int pageNumber;
        public final List<LayoutElement> elements;

        public BookPage(int pageNumber, List<LayoutElement> elements) {
            this.pageNumber = pageNumber;
            this.elements = Collections.unmodifiableList(elements);
        }
    }

    /** A two-page spread: left + right. */
    public static final class BookSpread {
        /**
         * Index of this spread in PaginatedChapter.spreads; AnchorTarget.spreadIndex uses the same
         * numbering.
         */
        public final int spreadIndex;
        public final BookPage left;
        public final BookPage right;

        public BookSpread(int spreadIndex, BookPage left, BookPage right) {
            this.spreadIndex = spreadIndex;
            this.left = left;
            this.right = right;
        }
    }

    /** Anchor target = chapter + spread + optional sub-anchor. */
    public static final class AnchorTarget {
        /**
         * Index into CompiledBook.chapters.
         */
        public final int chapterIndex;
        public final int spreadIndex;
        public final String anchorId; // may be empty
        public AnchorTarget(int chapterIndex, int spreadIndex, String anchorId) {
            this.chapterIndex = chapterIndex;
            this.spreadIndex = spreadIndex;
            this.anchorId = anchorId;
        }
    }

    /**
     * A chapter after layout: its definition, shown title, spreads, page count and anchor lookup.
     */
    public static final class PaginatedChapter {
        public final ChapterDef def;
        public final String title;
        public final List<BookSpread> spreads;
        public final int totalPages;
        /**
         * resolveLink looks up lowercased anchor ids, so keys need to be lowercase for a lookup to
         * succeed.
         */
        public final Map<String, Integer> anchorToSpread;

        public PaginatedChapter(ChapterDef def, String title, List<BookSpread> spreads,
                                int totalPages, Map<String, Integer> anchorToSpread) {
            this.def = def;
            this.title = title;
            this.spreads = Collections.unmodifiableList(spreads);
            this.totalPages = totalPages;
            this.anchorToSpread = Collections.unmodifiableMap(anchorToSpread);
        }
    }

    // ===== Search index =====

    public static final class SearchEntry {
        /**
         * chapterIndex and spreadIndex locate the hit just as AnchorTarget does, so a result can
         * be opened directly.
         */
        public final int chapterIndex;
        public final String chapterTitle;
        public final String anchorId;
        public final int spreadIndex;
        public final String title;
        public final String snippet;
        public final String normalizedTitle;
        public final String normalizedBody;

        public SearchEntry(int chapterIndex, String chapterTitle, String anchorId,
                           int spreadIndex, String title, String snippet, String fullBodyText) {
            this.chapterIndex = chapterIndex;
            this.chapterTitle = chapterTitle;
            this.anchorId = anchorId;
            this.spreadIndex = spreadIndex;
            this.title = title;
            this.snippet = snippet;
            // Lowercased with Locale.ROOT so the lowercased query compares the same way on every
            // locale; title and fullBodyText must be non-null or this throws.
            this.normalizedTitle = title.toLowerCase(Locale.ROOT);
            // Only the lowercased form of the full body is kept; snippet is stored as passed.
            this.normalizedBody = fullBodyText.toLowerCase(Locale.ROOT);
        }
    }

    /** The compiled book: chapters, recipes, mode targets and search index. */
    public static final class CompiledBook {
        public final List<PaginatedChapter> chapters;
        public final Map<String, RecipeDef> recipes;
        /**
         * Keyed by mode name; each value says which chapter and spread a mode opens to.
         */
        public final Map<String, AnchorTarget> modeTargets; // mode name -> target
        /**
         * Scanned in full by search, in list order.
         */
        public final List<SearchEntry> searchIndex;

        public CompiledBook(List<PaginatedChapter> chapters, Map<String, RecipeDef> recipes,
                            Map<String, AnchorTarget> modeTargets, List<SearchEntry> searchIndex) {
            this.chapters = Collections.unmodifiableList(chapters);
            this.recipes = Collections.unmodifiableMap(recipes);
            this.modeTargets = Collections.unmodifiableMap(modeTargets);
            this.searchIndex = Collections.unmodifiableList(searchIndex);
        }

        /**
         * Resolve a link string of the form:
         *   "chapter_id"            -> first spread of that chapter
         *   "chapter_id#anchor"     -> anchor within chapter
         *   "#anchor"               -> anchor within current chapter
         * Returns null if not found.
         */
        public AnchorTarget resolveLink(int currentChapterIndex, String rawLink) {
            // Null or empty links resolve to nothing without touching the chapter list.
            if (rawLink == null || rawLink.isEmpty()) return null;
            String link = rawLink.trim();
            String chapterId;
            String anchorId = "";
            int hash = link.indexOf('#');
            // A leading '#' stays in the current chapter, so currentChapterIndex must be a valid
            // index or chapters.get throws IndexOutOfBoundsException.
            if (hash == 0) {
                chapterId = chapters.get(currentChapterIndex).def.id;
                anchorId = link.substring(1).toLowerCase(Locale.ROOT);
            } else if (hash > 0) {
                // For "Modes#Step_1" hash is 5, giving chapterId "modes" and anchorId "step_1".
                chapterId = link.substring(0, hash).toLowerCase(Locale.ROOT);
                anchorId = link.substring(hash + 1).toLowerCase(Locale.ROOT);
            } else {
                // No '#' at all: the whole link is a chapter id and anchorId stays empty.
                chapterId = link.toLowerCase(Locale.ROOT);
            }
            // Linear scan; the first chapter whose id matches wins, and equalsIgnoreCase makes the
            // case of def.id irrelevant.
            for (int i = 0; i < chapters.size(); i++) {
                PaginatedChapter ch = chapters.get(i);
                if (!ch.def.id.equalsIgnoreCase(chapterId)) continue;
                if (anchorId.isEmpty()) {
                    // A bare chapter link always opens its first spread.
                    return new AnchorTarget(i, 0, "");
                }
                // The anchor was lowercased above, so this only succeeds for lowercase keys in
                // anchorToSpread.
                Integer spread = ch.anchorToSpread.get(anchorId);
                if (spread != null) {
                    return new AnchorTarget(i, spread, anchorId);
                }
                // anchor not present — return chapter start
                return new AnchorTarget(i, 0, anchorId);
            }
            // Reached only when no chapter id matches; an unknown anchor in a known chapter still
            // returns a target.
            return null;
        }

        /**
         * Scores entries by how the (lowercased) query and its terms match
         * their title and body; title hits rank above body hits. Best first.
         */
        public List<SearchEntry> search(String query, int maxResults) {
            // Blank or null queries return the shared empty list from Collections, which cannot be
            // modified.
            if (query == null || query.trim().isEmpty()) return Collections.emptyList();
            String q = query.trim().toLowerCase(Locale.ROOT);
            // Splits on runs of whitespace after trimming, so "fire  wand" yields the two terms
            // "fire" and "wand".
            String[] terms = q.split("\\s+");
            List<ScoredEntry> scored = new ArrayList<>();
            for (SearchEntry e : searchIndex) {
                // Entries scoring zero, including ones dropped by the all-terms rule, never enter
                // the ranking.
                int score = scoreEntry(e, q, terms);
                if (score > 0) scored.add(new ScoredEntry(e, score));
            }
            // Sorts by descending score; List.sort is stable, so equal scores keep search-index
            // order.
            scored.sort((a, b) -> Integer.compare(b.score, a.score));
            // maxResults must not be negative, since a negative capacity makes ArrayList throw;
            // zero gives an empty list.
            List<SearchEntry> out = new ArrayList<>(Math.min(maxResults, scored.size()));
            for (int i = 0; i < scored.size() && out.size() < maxResults; i++) {
                out.add(scored.get(i).entry);
            }
            return out;
        }

        /**
         * For query "fire wand" and title "fire wand": exact title match +100, then each term in
         * the title +15, so 130 in total (plus 20 more if the body holds the whole phrase).
         */
        private static int scoreEntry(SearchEntry e, String fullQuery, String[] terms) {
            int score = 0;
            // The three title checks exclude one another, so only the strongest of exact, prefix
            // or substring counts.
            if (e.normalizedTitle.equals(fullQuery)) {
                score += 100;
            } else if (e.normalizedTitle.startsWith(fullQuery)) {
                score += 70;
            } else if (e.normalizedTitle.contains(fullQuery)) {
                score += 45;
            }
            // A whole-phrase body hit adds 20 on top of any title score.
            if (e.normalizedBody.contains(fullQuery)) score += 20;
            int matchedTerms = 0;
            for (String term : terms) {
                // Each term is checked on its own: query "fire ice" against title "fire staff"
                // with no "ice" anywhere scores only 15.
                if (term.isEmpty()) continue;
                boolean inTitle = e.normalizedTitle.contains(term);
                boolean inBody = e.normalizedBody.contains(term);
                // A term counts once; a title hit (+15) takes precedence over a body hit (+5), so
                // a term found in both still adds only 15.
                if (inTitle) { score += 15; matchedTerms++; }
                else if (inBody) { score += 5; matchedTerms++; }
            }
            // Drop entries that don't contain ALL of the terms unless they
            // already score at least 45.
            if (matchedTerms < terms.length && score < 45) return 0;
            // For the "fire ice" example, 1 of 2 terms matched and 15 is under 45, so the entry
            // returns 0 and is left out.
            return score;
        }

        /**
         * Pairs an entry with its computed score so the list can be sorted without scoring again.
         */
        private static final class ScoredEntry {
            final SearchEntry entry;
            final int score;
            ScoredEntry(SearchEntry entry, int score) {
                this.entry = entry; this.score = score;
            }
        }
    }
}
