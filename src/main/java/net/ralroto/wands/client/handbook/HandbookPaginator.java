/*
 * Builds the handbook's paged layout from chapter blocks, using only the supplied TextMeasurer and
 * optional ImageDimProber for sizes. paginateBook walks the chapters in order and calls
 * paginateChapter for each. paginateChapter stacks one element per block down a page of fixed
 * height, tracking a running y offset. It commits a page when the next element does not fit, and
 * splits paragraphs, mode grids and tables across pages. Finished pages are paired into two-page
 * spreads, and heading anchors are mapped to spread indices. While laying out, each heading starts
 * a search section whose plain text goes into a search index shared by all chapters.
 */
package net.ralroto.wands.client.handbook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a flat list of {@link HandbookModel.Block}s into page-fitted spreads,
 * wraps rich text into measured lines, and aggregates search entries + mode
 * anchors. All math is done against a {@link TextMeasurer} so nothing here
 * touches Minecraft classes.
 */
public final class HandbookPaginator {
    /**
     * Size of the usable page area, in the same units the TextMeasurer returns; every page-fit
     * check compares a running y offset against PAGE_CONTENT_H.
     */
    public static final int PAGE_CONTENT_W = 132;
    public static final int PAGE_CONTENT_H = 166;
    /**
     * Added to the measurer's line height to get the vertical step per text line: with a line
     * height of 9 the step is 11.
     */
    public static final int LINE_GAP = 2;
    /**
     * Space left below each finished block; for split blocks it is added only after the last
     * chunk.
     */
    public static final int BLOCK_GAP = 5;
    public static final int HEADING_TOP_GAP = 4;
    public static final int HEADING_BOTTOM_GAP = 4;
    /**
     * Fixed card height used for recipe blocks and as the follow-on estimate when a heading
     * precedes a recipe.
     */
    public static final int RECIPE_CARD_HEIGHT = 68;
    public static final int SPOTLIGHT_HEIGHT = 28;
    public static final int KEY_BADGE_PAD_X = 3;
    public static final int CODE_PAD_X = 2;
    public static final int INLINE_ITEM_ICON_W = 12;
    public static final int TABLE_CELL_PAD_X = 3;
    public static final int TABLE_CELL_PAD_Y = 2;

    /** Measures text widths and the line height of the font in use. */
    public interface TextMeasurer {
        /**
         * Called for every width decision; bold is true for headings and for bold text spans.
         */
        int width(String text, boolean bold);

        /**
         * Read once per chapter and once per table row or span wrap to derive the line step.
         */
        int lineHeight();
    }

    /** Looks up texture dimensions; without a prober a fixed rect is assumed. */
    public interface ImageDimProber {
        /** Returns {width, height} of the texture. */
        int[] probe(String textureId);
    }

    /**
     * Only static methods are used, so instances are never created.
     */
    private HandbookPaginator() {}

    /**
     * The three lists are read in parallel by chapter index, so resolvedTitles and chapterBlocks
     * need at least as many entries as chapterDefs. The search index is filled across all
     * chapters, and the recipes map is handed through to the result unchanged.
     */
    public static HandbookModel.CompiledBook paginateBook(
            List<HandbookModel.ChapterDef> chapterDefs,
            List<String> resolvedTitles,
            List<List<HandbookModel.Block>> chapterBlocks,
            Map<String, HandbookModel.RecipeDef> recipes,
            TextMeasurer measurer,
            ImageDimProber dimProber) {
        List<HandbookModel.PaginatedChapter> chapters = new ArrayList<>(chapterDefs.size());
        Map<String, HandbookModel.AnchorTarget> modeTargets = new HashMap<>();
        List<HandbookModel.SearchEntry> searchIndex = new ArrayList<>();

        for (int ci = 0; ci < chapterDefs.size(); ci++) {
            HandbookModel.ChapterDef def = chapterDefs.get(ci);
            String title = resolvedTitles.get(ci);
            List<HandbookModel.Block> blocks = chapterBlocks.get(ci);
            HandbookModel.PaginatedChapter ch = paginateChapter(
                    ci,
                    def,
                    title,
                    blocks,
                    measurer,
                    dimProber,
                    searchIndex);
            chapters.add(ch);
            // Mode keys are upper-cased and anchors lower-cased, the latter matching the
            // lower-cased keys paginateChapter stores in anchorToSpread.
            for (Map.Entry<String, String> ma : def.modeAnchors.entrySet()) {
                String modeKey = ma.getKey().toUpperCase(Locale.ROOT);
                String anchor = ma.getValue().toLowerCase(Locale.ROOT);
                Integer spread = ch.anchorToSpread.get(anchor);
                // An anchor with no matching heading points at spread 0 of this chapter; when two
                // chapters declare the same mode key, the later chapter's target replaces the
                // earlier one.
                modeTargets.put(modeKey, new HandbookModel.AnchorTarget(ci, spread != null ? spread : 0, anchor));
            }
        }
        return new HandbookModel.CompiledBook(chapters, recipes, modeTargets, searchIndex);
    }

    /**
     * Keeps the page being filled in curPage with its running offset curY, and moves it into
     * rawPages when full; rawPages.size() is therefore always the index of the page being filled.
     * Each block branch checks the fit, breaks the page when needed, adds its element, and
     * advances curY. Text for search is gathered per heading section and flushed when the next
     * heading or the chapter end is reached.
     */
    private static HandbookModel.PaginatedChapter paginateChapter(
            int chapterIndex,
            HandbookModel.ChapterDef def,
            String chapterTitle,
            List<HandbookModel.Block> blocks,
            TextMeasurer measurer,
            ImageDimProber dimProber,
            List<HandbookModel.SearchEntry> searchIndex) {
        List<List<HandbookModel.LayoutElement>> rawPages = new ArrayList<>();
        List<HandbookModel.LayoutElement> curPage = new ArrayList<>();
        int curY = 0;
        Map<String, Integer> anchorToPage = new LinkedHashMap<>();

        // Tracks the current "section" for search indexing.
        String curSectionTitle = chapterTitle;
        // Text before the first heading forms a section titled with the chapter title and an empty
        // anchor.
        String curSectionAnchor = "";
        int curSectionPage = 0;
        StringBuilder curSectionBody = new StringBuilder();

        int lineH = measurer.lineHeight();
        // Every text element height below is a multiple of this step, plus fixed paddings.
        int stepH = lineH + LINE_GAP;

        for (int bi = 0; bi < blocks.size(); bi++) {
            HandbookModel.Block block = blocks.get(bi);

            if (block instanceof HandbookModel.PageBreakBlock) {
                // Only a non-empty page is committed, so repeated or leading page breaks never
                // create blank pages.
                if (!curPage.isEmpty()) {
                    rawPages.add(curPage);
                    curPage = new ArrayList<>();
                    curY = 0;
                }
                continue;
            }

            if (block instanceof HandbookModel.HeadingBlock hb) {
                // Closes the previous section before this heading starts a new one; pages map to
                // spreads by halving, since each spread holds two pages.
                flushSearchSection(
                        searchIndex,
                        chapterIndex,
                        chapterTitle,
                        curSectionAnchor,
                        curSectionPage / 2,
                        curSectionTitle,
                        curSectionBody);

                List<String> lines = wrapPlainText(hb.text, PAGE_CONTENT_W, true, measurer);
                // Level 1 headings get HEADING_TOP_GAP of extra height, other levels get 2: a
                // two-line level 1 heading with step 11 is 22 + 4 = 26.
                int headingH = lines.size() * stepH + (hb.level == 1 ? HEADING_TOP_GAP : 2);
                // No top gap when the heading is already at the top of a page.
                int topGap = curY > 0 ? HEADING_TOP_GAP : 0;
                // Break before a heading if its first content won't fit.
                int minFollowH = estimateMinFollowHeight(blocks, bi + 1, stepH);
                // Keeps a heading from ending a page without content: at curY 120 with topGap 4,
                // headingH 15, bottom gap 4 and a follow estimate of 22, the total is 165 and it
                // stays; at curY 125 it reaches 170 and moves to a new page.
                if (curY > 0 && curY + topGap + headingH + HEADING_BOTTOM_GAP + minFollowH > PAGE_CONTENT_H) {
                    rawPages.add(curPage);
                    curPage = new ArrayList<>();
                    curY = 0;
                    topGap = 0;
                }
                curY += topGap;
                // Read after the possible break, so the anchor records the page the heading
                // actually lands on.
                int pageIdx = rawPages.size();
                if (hb.anchorId != null && !hb.anchorId.isEmpty()) {
                    // If several headings share an anchor, the first one keeps the mapping.
                    anchorToPage.putIfAbsent(hb.anchorId.toLowerCase(Locale.ROOT), pageIdx);
                }
                curPage.add(new HandbookModel.HeadingElement(curY, headingH, hb.level, lines, hb.anchorId));
                curY += headingH + HEADING_BOTTOM_GAP;

                curSectionTitle = hb.text;
                curSectionAnchor = hb.anchorId != null ? hb.anchorId.toLowerCase(Locale.ROOT) : "";
                curSectionPage = pageIdx;
                curSectionBody.setLength(0);
                continue;
            }

            if (block instanceof HandbookModel.ParagraphBlock pb) {
                // The bullet column is the width of the prefix plus one space plus 1; it is zero
                // when there is no bullet.
                int bulletW = pb.bulletPrefix.isEmpty() ? 0 : measurer.width(pb.bulletPrefix + " ", false) + 1;
                int calloutPad = pb.isCallout ? 7 : 0;
                // The text width is floored at 40 so deep indents or bullets still leave a usable
                // column.
                int availW = Math.max(40, PAGE_CONTENT_W - pb.indentPx - bulletW - calloutPad);
                List<HandbookModel.MeasuredLine> allLines = wrapSpans(pb.spans, availW, measurer);
                // The whole paragraph goes into the search body once, however it is later split
                // across pages.
                appendPlainSpans(curSectionBody, pb.spans);

                int lineIdx = 0;
                boolean firstChunk = true;
                // Emits one RichLinesElement per page the paragraph touches, each holding as many
                // wrapped lines as fit.
                while (lineIdx < allLines.size()) {
                    // Callouts reserve 4 extra units of height on every chunk, not just the first.
                    int extraCalloutY = pb.isCallout ? 4 : 0;
                    int remaining = PAGE_CONTENT_H - curY - extraCalloutY;
                    // Example: curY 100 leaves 66, and with step 11 that is 6 lines.
                    int maxFitLines = remaining / stepH;
                    // When no line fits, a non-empty page is committed and the same lines are
                    // retried at the top of a new page.
                    if (maxFitLines <= 0) {
                        if (!curPage.isEmpty()) {
                            rawPages.add(curPage);
                            curPage = new ArrayList<>();
                            curY = 0;
                            continue;
                        }
                        maxFitLines = 1; // force one line to avoid infinite loop
                    }
                    int take = Math.min(maxFitLines, allLines.size() - lineIdx);
                    List<HandbookModel.MeasuredLine> slice = allLines.subList(lineIdx, lineIdx + take);
                    int elemH = slice.size() * stepH + extraCalloutY;
                    curPage.add(new HandbookModel.RichLinesElement(
                            curY,
                            elemH,
                            slice,
                            pb.isCallout,
                            firstChunk ? pb.bulletPrefix : "",
                            pb.indentPx));
                    curY += elemH + (lineIdx + take >= allLines.size() ? BLOCK_GAP : 0);
                    lineIdx += take;
                    firstChunk = false;
                    // Lines remain only when this page filled up, so the page is committed and the
                    // loop continues on a fresh one.
                    if (lineIdx < allLines.size()) {
                        rawPages.add(curPage);
                        curPage = new ArrayList<>();
                        curY = 0;
                    }
                }
                continue;
            }

            if (block instanceof HandbookModel.ImageBlock ib) {
                // Without a prober every image is sized as if its texture were 120 by 72.
                int[] dims = dimProber != null ? dimProber.probe(ib.textureId) : new int[] { 120, 72 };
                // Flooring at 1 keeps the scale division below from dividing by zero.
                int srcW = Math.max(1, dims[0]);
                int srcH = Math.max(1, dims[1]);
                int maxW = Math.min(ib.maxWidthPx, PAGE_CONTENT_W - 4);
                int maxH = Math.min(ib.maxHeightPx, PAGE_CONTENT_H - 24);
                // The scale is capped at 1, so images shrink to fit but never grow: a 256 by 128
                // texture with limits 128 by 142 gets scale 0.5 and draws at 128 by 64, centred at
                // x 2.
                float scale = Math.min(1f, Math.min((float) maxW / srcW, (float) maxH / srcH));
                // Each side is floored at 16 on its own, so a very thin image is drawn at least 16
                // units in both directions.
                int drawW = Math.max(16, Math.round(srcW * scale));
                int drawH = Math.max(16, Math.round(srcH * scale));
                int drawX = (PAGE_CONTENT_W - drawW) / 2;
                List<String> capLines = ib.caption.isEmpty()
                        ? Collections.emptyList()
                        : wrapPlainText(ib.caption, PAGE_CONTENT_W - 4, false, measurer);
                // A caption adds 3 units of spacing plus one step per wrapped line.
                int capH = capLines.isEmpty() ? 0 : 3 + capLines.size() * stepH;
                int elemH = drawH + 4 + capH;
                // The curY check means an element taller than a page is placed alone on a fresh
                // page instead of breaking again.
                if (curY > 0 && curY + elemH > PAGE_CONTENT_H) {
                    rawPages.add(curPage);
                    curPage = new ArrayList<>();
                    curY = 0;
                }
                curPage.add(new HandbookModel.ImageElement(
                        curY,
                        elemH,
                        ib.textureId,
                        capLines,
                        drawX,
                        drawW,
                        drawH));
                curY += elemH + BLOCK_GAP;
                if (!ib.caption.isEmpty()) {
                    curSectionBody.append(' ').append(ib.caption);
                }
                continue;
            }

            if (block instanceof HandbookModel.RecipeBlock rb) {
                // A non-empty title adds one line step plus 1 above the fixed card.
                int titleH = rb.title.isEmpty() ? 0 : stepH + 1;
                int elemH = RECIPE_CARD_HEIGHT + titleH;
                if (curY > 0 && curY + elemH > PAGE_CONTENT_H) {
                    rawPages.add(curPage);
                    curPage = new ArrayList<>();
                    curY = 0;
                }
                curPage.add(new HandbookModel.RecipeElement(curY, elemH, rb.recipeId, rb.title));
                curY += elemH + BLOCK_GAP;
                if (!rb.title.isEmpty()) curSectionBody.append(' ').append(rb.title);
                continue;
            }

            if (block instanceof HandbookModel.SpotlightBlock sb) {
                List<String> subLines = sb.subtitle.isEmpty()
                        ? Collections.emptyList()
                        : wrapPlainText(sb.subtitle, PAGE_CONTENT_W - 30, false, measurer);
                // Height is the larger of SPOTLIGHT_HEIGHT and 6 plus one title line plus the
                // subtitle lines, so short spotlights keep the fixed height.
                int elemH = Math.max(SPOTLIGHT_HEIGHT, 6 + stepH + subLines.size() * stepH);
                if (curY > 0 && curY + elemH > PAGE_CONTENT_H) {
                    rawPages.add(curPage);
                    curPage = new ArrayList<>();
                    curY = 0;
                }
                curPage.add(new HandbookModel.SpotlightElement(curY, elemH, sb.itemId, sb.title, subLines));
                curY += elemH + BLOCK_GAP;
                curSectionBody.append(' ').append(sb.title).append(' ').append(sb.subtitle);
                continue;
            }

            if (block instanceof HandbookModel.ModeGridBlock mgb) {
                int cols = 3;
                int gap = 3;
                // Three equal columns: (132 - 6) / 3 = 42 units per tile.
                int tileW = (PAGE_CONTENT_W - gap * (cols - 1)) / cols;
                int tileH = 29;
                // Rounds the row count up: 7 entries fill 3 rows, the last holding one entry.
                int totalRows = (mgb.entries.size() + cols - 1) / cols;
                int rowIdx = 0;
                while (rowIdx < totalRows) {
                    int remaining = PAGE_CONTENT_H - curY;
                    // The gap appears only between rows, so it is added to the remaining space
                    // once: 64 left gives (64 + 3) / 32 = 2 rows, which need 2 × 29 + 3 = 61.
                    int rowsFit = (remaining + gap) / (tileH + gap);
                    // As with paragraphs, a full page is committed and retried, and an empty page
                    // still takes one row so the loop always advances.
                    if (rowsFit <= 0) {
                        if (!curPage.isEmpty()) {
                            rawPages.add(curPage);
                            curPage = new ArrayList<>();
                            curY = 0;
                            continue;
                        }
                        rowsFit = 1;
                    }
                    int takeRows = Math.min(rowsFit, totalRows - rowIdx);
                    int startEntry = rowIdx * cols;
                    // Clamps to the entry count so a partial last row takes only the entries that
                    // exist.
                    int endEntry = Math.min(mgb.entries.size(), (rowIdx + takeRows) * cols);
                    List<HandbookModel.ModeGridEntry> slice = mgb.entries.subList(startEntry, endEntry);
                    int elemH = takeRows * tileH + Math.max(0, takeRows - 1) * gap;
                    curPage.add(new HandbookModel.ModeGridElement(curY, elemH, slice, cols, tileW, tileH, gap));
                    curY += elemH + BLOCK_GAP;
                    rowIdx += takeRows;
                    if (rowIdx < totalRows) {
                        rawPages.add(curPage);
                        curPage = new ArrayList<>();
                        curY = 0;
                    }
                }
                // All tile labels are added to the search body once, regardless of how the grid
                // was split.
                for (HandbookModel.ModeGridEntry e : mgb.entries) curSectionBody.append(' ').append(e.label);
                continue;
            }

            if (block instanceof HandbookModel.TableBlock tb) {
                // layoutTable commits full pages itself; curPage keeps whatever is left.
                curY = layoutTable(tb, rawPages, curPage, curY, measurer, curSectionBody);
                continue;
            }
        }

        // Flush the last in-progress section.
        flushSearchSection(
                searchIndex,
                chapterIndex,
                chapterTitle,
                curSectionAnchor,
                curSectionPage / 2,
                curSectionTitle,
                curSectionBody);

        // A chapter always ends with at least one page, even if it has no blocks.
        if (!curPage.isEmpty() || rawPages.isEmpty()) {
            rawPages.add(curPage);
        }
        List<HandbookModel.BookSpread> spreads = new ArrayList<>();
        // Pages are numbered from 1 and paired left and right; with an odd page count the last
        // spread has a null right page. Five pages give spreads 0 to 2.
        for (int p = 0; p < rawPages.size(); p += 2) {
            HandbookModel.BookPage left = new HandbookModel.BookPage(p + 1, rawPages.get(p));
            HandbookModel.BookPage right = p + 1 < rawPages.size() ? new HandbookModel.BookPage(p + 2, rawPages.get(p + 1)) : null;
            spreads.add(new HandbookModel.BookSpread(p / 2, left, right));
        }
        // Anchors move from page index to spread index by halving, the same mapping the search
        // entries use.
        Map<String, Integer> anchorToSpread = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : anchorToPage.entrySet()) {
            anchorToSpread.put(e.getKey(), e.getValue() / 2);
        }
        return new HandbookModel.PaginatedChapter(
                def,
                chapterTitle,
                spreads,
                rawPages.size(),
                anchorToSpread);
    }

    /** Lays out a table as a sequence of chunks, committing complete pages when a row doesn't fit. */
    private static int layoutTable(
            HandbookModel.TableBlock tb,
            List<List<HandbookModel.LayoutElement>> rawPages,
            List<HandbookModel.LayoutElement> curPage,
            int curY,
            TextMeasurer measurer,
            StringBuilder searchBody) {
        // The column count is the widest of the header and every body row, so ragged rows are
        // padded later by measureTableRow.
        int colCount = tb.headers.size();
        for (List<List<HandbookModel.Span>> row : tb.rows) colCount = Math.max(colCount, row.size());
        // A table with no headers and no cells adds nothing and leaves curY unchanged.
        if (colCount == 0) return curY;

        int[] colWidths = computeColumnWidths(tb, colCount, measurer);
        int cellPadX = TABLE_CELL_PAD_X;
        int cellPadY = TABLE_CELL_PAD_Y;

        // The header row is measured once and repeated at the top of every chunk the table is
        // split into.
        HandbookModel.TableRowLayout headerLayout = tb.headers.isEmpty()
                ? null
                : measureTableRow(tb.headers, colWidths, cellPadX, cellPadY, true, measurer);

        List<HandbookModel.TableRowLayout> bodyLayouts = new ArrayList<>(tb.rows.size());
        for (List<List<HandbookModel.Span>> row : tb.rows) {
            bodyLayouts.add(measureTableRow(row, colWidths, cellPadX, cellPadY, false, measurer));
            // Body cells go into the search body first, then the headers.
            for (List<HandbookModel.Span> cell : row) appendPlainSpans(searchBody, cell);
        }
        for (List<HandbookModel.Span> h : tb.headers) appendPlainSpans(searchBody, h);

        int rowIdx = 0;
        // The second condition lets a header-only table run one pass and still be drawn.
        while (rowIdx < bodyLayouts.size() || (rowIdx == 0 && bodyLayouts.isEmpty() && headerLayout != null)) {
            List<HandbookModel.TableRowLayout> chunk = new ArrayList<>();
            int chunkH = 0;
            if (headerLayout != null) {
                int minFirstBody = rowIdx < bodyLayouts.size() ? bodyLayouts.get(rowIdx).height : 0;
                // The header is not left alone at a page bottom: it moves to a new page unless it
                // fits together with the first body row and 2 units of border.
                if (curY > 0 && curY + headerLayout.height + minFirstBody + 2 > PAGE_CONTENT_H) {
                    // A copy is committed because curPage itself is cleared and reused for the
                    // next page.
                    rawPages.add(new ArrayList<>(curPage));
                    curPage.clear();
                    curY = 0;
                }
                chunk.add(headerLayout);
                chunkH += headerLayout.height;
            }
            while (true) {
                if (rowIdx < bodyLayouts.size()) {
                    HandbookModel.TableRowLayout row = bodyLayouts.get(rowIdx);
                    // Adds rows while the chunk plus 2 units of border still fits below curY.
                    if (curY + chunkH + row.height + 2 <= PAGE_CONTENT_H) {
                        chunk.add(row);
                        chunkH += row.height;
                        rowIdx++;
                        continue;
                    }
                    // The chunk has no body row yet, so committing it now would leave an empty or
                    // header-only table.
                    if (chunk.size() <= (headerLayout != null ? 1 : 0)) {
                        // Below the top of a page, the page is committed first and the same row
                        // retried on a fresh page.
                        if (curY > 0) {
                            rawPages.add(new ArrayList<>(curPage));
                            curPage.clear();
                            curY = 0;
                            continue;
                        }
                        // Even a fresh page cannot fit this row + header. Force one body row to guarantee progress.
                        chunk.add(row);
                        chunkH += row.height;
                        rowIdx++;
                        continue;
                    }
                }
                if (!chunk.isEmpty()) {
                    // The extra 1 unit is the table's closing border line, matching the
                    // reservation in the fit checks.
                    curPage.add(new HandbookModel.TableElement(curY, chunkH + 1, chunk, colWidths));
                    // BLOCK_GAP follows only the final chunk; earlier chunks end their page.
                    curY += chunkH + 1 + (rowIdx >= bodyLayouts.size() ? BLOCK_GAP : 0);
                }
                // Rows remain only when this page filled up, so it is committed and the outer loop
                // starts a new chunk with the header repeated.
                if (rowIdx < bodyLayouts.size()) {
                    rawPages.add(new ArrayList<>(curPage));
                    curPage.clear();
                    curY = 0;
                    break;
                }
                return curY;
            }
        }
        return curY;
    }

    /**
     * Each column's preferred width is its widest cell on one line plus horizontal padding on both
     * sides. Columns get shares of PAGE_CONTENT_W in proportion to that width, and the last column
     * takes whatever is left so the widths add up to the page width.
     */
    private static int[] computeColumnWidths(HandbookModel.TableBlock tb, int colCount, TextMeasurer measurer) {
        int[] maxPref = new int[colCount];
        for (int c = 0; c < tb.headers.size(); c++) {
            maxPref[c] = Math.max(maxPref[c], measureSpansSingleLine(tb.headers.get(c), measurer) + TABLE_CELL_PAD_X * 2);
        }
        for (List<List<HandbookModel.Span>> row : tb.rows) {
            for (int c = 0; c < row.size(); c++) {
                maxPref[c] = Math.max(maxPref[c], measureSpansSingleLine(row.get(c), measurer) + TABLE_CELL_PAD_X * 2);
            }
        }
        int sum = 0;
        // Every preferred width is floored at 22 before summing, the same floor applied per column
        // below.
        for (int w : maxPref) sum += Math.max(22, w);
        int[] widths = new int[colCount];
        int assigned = 0;
        // The minimum width is 26, or less when many columns share the page: with 6 columns it is
        // 22.
        int minCol = Math.min(26, PAGE_CONTENT_W / colCount);
        for (int c = 0; c < colCount; c++) {
            int pref = Math.max(22, maxPref[c]);
            // Example: preferred widths 40 and 100 sum to 140, so the first column gets max(26, 40
            // × 132 / 140) = 37 and the last takes 132 - 37 = 95.
            int w = (c == colCount - 1) ? (PAGE_CONTENT_W - assigned) : Math.max(minCol, pref * PAGE_CONTENT_W / Math.max(1, sum));
            widths[c] = w;
            assigned += w;
        }
        // Force exact fit.
        int total = 0;
        for (int w : widths) total += w;
        // If the last column's leftover falls below the minimum, every column is reset to an even
        // split, with the remainder on the last: 5 columns give 26, 26, 26, 26, 28.
        if (total != PAGE_CONTENT_W || widths[colCount - 1] < minCol) {
            int even = PAGE_CONTENT_W / colCount;
            int rem = PAGE_CONTENT_W - even * colCount;
            for (int c = 0; c < colCount; c++) widths[c] = even + (c == colCount - 1 ? rem : 0);
        }
        return widths;
    }

    private static HandbookModel.TableRowLayout measureTableRow(
            List<List<HandbookModel.Span>> cells,
            int[] colWidths,
            int padX,
            int padY,
            boolean isHeader,
            TextMeasurer measurer) {
        // Pads missing cells with empty ones so every row has one wrapped cell per column.
        int stepH = measurer.lineHeight() + LINE_GAP;
        List<List<HandbookModel.MeasuredLine>> measuredCells = new ArrayList<>(colWidths.length);
        // A row is at least one line tall plus vertical padding, and grows to its tallest cell.
        int maxH = stepH + padY * 2;
        for (int c = 0; c < colWidths.length; c++) {
            List<HandbookModel.Span> cellSpans = c < cells.size() ? cells.get(c) : Collections.emptyList();
            // The wrap width is floored at 16 even when padding takes up most of a narrow column.
            int avail = Math.max(16, colWidths[c] - padX * 2);
            List<HandbookModel.MeasuredLine> lines = wrapSpans(cellSpans, avail, measurer);
            measuredCells.add(lines);
            // An empty cell still counts as one line high.
            int cellH = Math.max(1, lines.size()) * stepH + padY * 2;
            if (cellH > maxH) maxH = cellH;
        }
        return new HandbookModel.TableRowLayout(measuredCells, maxH, isHeader);
    }

    /**
     * Returns a rough height for the block after a heading, which the heading's fit check
     * reserves: fixed heights for cards and spotlights, 44 for images, nothing at a page break or
     * chapter end, and two text lines otherwise.
     */
    private static int estimateMinFollowHeight(List<HandbookModel.Block> blocks, int nextIndex, int stepH) {
        if (nextIndex >= blocks.size()) return 0;
        HandbookModel.Block next = blocks.get(nextIndex);
        if (next instanceof HandbookModel.PageBreakBlock) return 0;
        if (next instanceof HandbookModel.RecipeBlock) return RECIPE_CARD_HEIGHT;
        if (next instanceof HandbookModel.SpotlightBlock) return SPOTLIGHT_HEIGHT;
        if (next instanceof HandbookModel.ImageBlock) return 44;
        return stepH * 2;
    }

    private static void flushSearchSection(
            List<HandbookModel.SearchEntry> searchIndex,
            int chapterIndex,
            String chapterTitle,
            String anchorId,
            int spreadIndex,
            String sectionTitle,
            StringBuilder body) {
        // Collapses every whitespace run to one space, since the body is built by appending pieces
        // that each start with a space.
        String text = body.toString().replaceAll("\\s+", " ").trim();
        // A section with neither title nor text is not indexed.
        if (sectionTitle.isEmpty() && text.isEmpty()) return;
        // Text over 72 characters is cut to its first 69, trimmed, and ends with "..."; the full
        // text is stored too.
        String snippet = text.length() > 72 ? text.substring(0, 69).trim() + "..." : text;
        searchIndex.add(new HandbookModel.SearchEntry(
                chapterIndex,
                chapterTitle,
                anchorId,
                spreadIndex,
                sectionTitle,
                snippet,
                text));
    }

    /**
     * Each non-empty span is appended with a leading space so adjacent spans never merge into one
     * word.
     */
    private static void appendPlainSpans(StringBuilder sb, List<HandbookModel.Span> spans) {
        for (HandbookModel.Span s : spans) {
            if (!s.text.isEmpty()) sb.append(' ').append(s.text);
        }
    }

    // -----------------------------------------------------------------------
    // Inline span wrapping.
    // -----------------------------------------------------------------------

    public static int measureSpanWidth(HandbookModel.Span span, TextMeasurer measurer) {
        // Key badges, code and inline items are always measured in regular weight plus their fixed
        // padding or icon width; only plain spans use their bold flag.
        switch (span.kind) {
            case KEY_BADGE:
                return measurer.width(span.text, false) + KEY_BADGE_PAD_X * 2 + 2;
            case CODE:
                return measurer.width(span.text, false) + CODE_PAD_X * 2;
            case INLINE_ITEM:
                return INLINE_ITEM_ICON_W + measurer.width(span.text, false);
            default:
                return measurer.width(span.text, span.bold);
        }
    }

    private static int measureSpansSingleLine(List<HandbookModel.Span> spans, TextMeasurer measurer) {
        int w = 0;
        for (HandbookModel.Span s : spans) w += measureSpanWidth(s, measurer);
        return w;
    }

    /**
     * Lays spans out left to right into lines of at most maxWidth. Badge, inline item and code
     * spans are atomic: they move to a new line when they overflow but are never split. Text spans
     * are cut into runs of spaces, newlines and words, and each word becomes its own positioned
     * span carrying the original style and target.
     */
    public static List<HandbookModel.MeasuredLine> wrapSpans(
            List<HandbookModel.Span> spans, int maxWidth, TextMeasurer measurer) {
        int stepH = measurer.lineHeight() + LINE_GAP;
        List<HandbookModel.MeasuredLine> lines = new ArrayList<>();
        List<HandbookModel.PositionedSpan> curLine = new ArrayList<>();
        int curX = 0;

        for (HandbookModel.Span span : spans) {
            if (span.kind == HandbookModel.Span.Kind.KEY_BADGE
                    || span.kind == HandbookModel.Span.Kind.INLINE_ITEM
                    || span.kind == HandbookModel.Span.Kind.CODE) {
                int w = measureSpanWidth(span, measurer);
                // Atomic spans only wrap when the line already has content, so one wider than
                // maxWidth still sits alone on a line.
                if (curX > 0 && curX + w > maxWidth) {
                    lines.add(new HandbookModel.MeasuredLine(curLine, stepH));
                    curLine = new ArrayList<>();
                    curX = 0;
                }
                curLine.add(new HandbookModel.PositionedSpan(curX, w, span));
                curX += w;
                continue;
            }

            String text = span.text;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                // A newline always ends the line, so consecutive newlines produce empty lines.
                if (c == '\n') {
                    lines.add(new HandbookModel.MeasuredLine(curLine, stepH));
                    curLine = new ArrayList<>();
                    curX = 0;
                    i++;
                    continue;
                }
                if (c == ' ') {
                    int start = i;
                    while (i < text.length() && text.charAt(i) == ' ') i++;
                    // Spaces at the start of a line are dropped; a space run that would overflow
                    // ends the line and is dropped instead of being carried over.
                    if (curX > 0) {
                        String spaces = text.substring(start, i);
                        int sw = measurer.width(spaces, span.bold);
                        if (curX + sw <= maxWidth) {
                            HandbookModel.Span sp = new HandbookModel.Span(
                                    span.kind, spaces, span.bold, span.italic, span.target);
                            curLine.add(new HandbookModel.PositionedSpan(curX, sw, sp));
                            curX += sw;
                        } else {
                            lines.add(new HandbookModel.MeasuredLine(curLine, stepH));
                            curLine = new ArrayList<>();
                            curX = 0;
                        }
                    }
                    continue;
                }
                // word
                int start = i;
                while (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\n') i++;
                String word = text.substring(start, i);
                int ww = measurer.width(word, span.bold);
                // Before wrapping, trailing space spans are removed so the finished line does not
                // count spaces that are not drawn.
                if (curX > 0 && curX + ww > maxWidth) {
                    trimTrailingSpace(curLine);
                    lines.add(new HandbookModel.MeasuredLine(curLine, stepH));
                    curLine = new ArrayList<>();
                    curX = 0;
                }
                // Only a word wider than a whole line is split; shorter words move to the next
                // line intact.
                if (ww > maxWidth) {
                    // Break a single word char-by-char so it never overhangs.
                    int ci = 0;
                    while (ci < word.length()) {
                        int end = ci + 1;
                        // Grows the piece until it no longer fits, then steps back one character:
                        // with 6-unit characters and width 20, "abcdefgh" gives "abc", "def", then
                        // "gh" stays on the last line at x 12.
                        while (end <= word.length()
                                && measurer.width(word.substring(ci, end), span.bold) <= maxWidth)
                            end++;
                        // If even one character is too wide, it is placed anyway so the loop
                        // always moves forward.
                        if (end > ci + 1) end--;
                        String part = word.substring(ci, end);
                        int pw = measurer.width(part, span.bold);
                        if (curX > 0 && curX + pw > maxWidth) {
                            lines.add(new HandbookModel.MeasuredLine(curLine, stepH));
                            curLine = new ArrayList<>();
                            curX = 0;
                        }
                        curLine.add(new HandbookModel.PositionedSpan(
                                curX, pw, new HandbookModel.Span(span.kind, part, span.bold, span.italic, span.target)));
                        curX += pw;
                        ci = end;
                        // Every piece but the last fills its line, so the line is closed before
                        // the next piece.
                        if (ci < word.length()) {
                            lines.add(new HandbookModel.MeasuredLine(curLine, stepH));
                            curLine = new ArrayList<>();
                            curX = 0;
                        }
                    }
                } else {
                    curLine.add(new HandbookModel.PositionedSpan(
                            curX, ww, new HandbookModel.Span(span.kind, word, span.bold, span.italic, span.target)));
                    curX += ww;
                }
            }
        }
        // A trailing empty line is not added, so empty input returns no lines.
        if (!curLine.isEmpty()) {
            trimTrailingSpace(curLine);
            lines.add(new HandbookModel.MeasuredLine(curLine, stepH));
        }
        return lines;
    }

    /**
     * Only blank TEXT and LINK spans are removed; blank badges or code spans stay.
     */
    private static void trimTrailingSpace(List<HandbookModel.PositionedSpan> line) {
        while (!line.isEmpty()) {
            HandbookModel.PositionedSpan last = line.get(line.size() - 1);
            if ((last.span.kind == HandbookModel.Span.Kind.TEXT || last.span.kind == HandbookModel.Span.Kind.LINK)
                    && last.span.text.trim().isEmpty()) {
                line.remove(line.size() - 1);
            } else {
                break;
            }
        }
    }

    /**
     * Wraps plain text greedily at whitespace, measuring each candidate line whole. Unlike
     * wrapSpans, a single word wider than maxWidth stays unbroken on its own line, and newlines
     * count as ordinary whitespace.
     */
    public static List<String> wrapPlainText(String text, int maxWidth, boolean bold, TextMeasurer measurer) {
        // Null or empty text gives no lines, and whitespace-only text also ends with none, since
        // the only word is empty.
        if (text == null || text.isEmpty()) return Collections.emptyList();
        List<String> lines = new ArrayList<>();
        String[] words = text.trim().split("\\s+");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            if (cur.length() == 0) {
                cur.append(w);
            } else {
                String candidate = cur + " " + w;
                if (measurer.width(candidate, bold) <= maxWidth) {
                    cur.append(' ').append(w);
                } else {
                    lines.add(cur.toString());
                    cur.setLength(0);
                    cur.append(w);
                }
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }
}
