/*
 * Checks the handbook's data path without a screen. Markdown goes through
 * HandbookParser.parseMarkdown into blocks, and HandbookPaginator.paginateBook lays those blocks
 * onto two-page spreads with FONT measuring text. The resulting CompiledBook answers link and
 * search queries. book() builds one chapter per string, and describe() flattens each block to one
 * line, so a whole parse can be compared as a single string.
 */
package net.ralroto.wands.client.handbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.ralroto.wands.client.handbook.HandbookModel.AnchorTarget;
import net.ralroto.wands.client.handbook.HandbookModel.Block;
import net.ralroto.wands.client.handbook.HandbookModel.LayoutElement;
import net.ralroto.wands.client.handbook.HandbookModel.TableElement;

/** The parser, paginator, link and search rules the handbook's jobs rest on. */
class HandbookRulesTest {
    /** The stand-in's font: 6 px a character, 7 in bold, lines 9 high. */
    private static final HandbookPaginator.TextMeasurer FONT = new HandbookPaginator.TextMeasurer() {
        @Override
        public int width(String text, boolean bold) {
            // Width is the character count times 6, or times 7 in bold; "word " is 30 px, so page
            // fills can be worked out by hand.
            return text.length() * (bold ? 7 : 6);
        }

        @Override
        public int lineHeight() {
            return 9;
        }
    };

    /** One chapter "c0", "c1", ... per Markdown text; c0 sends PASTE to its anchor "far". */
    private static HandbookModel.CompiledBook book(String... chapters) {
        List<HandbookModel.ChapterDef> defs = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<List<Block>> blocks = new ArrayList<>();
        for (int i = 0; i < chapters.length; i++) {
            // Only chapter 0 gets the mode map; its "paste" key and "Far" value are later found as
            // modeTargets "PASTE" and anchor "far", so case is folded both ways.
            defs.add(new HandbookModel.ChapterDef("c" + i, "", "", "", 0, List.of(), i == 0 ? Map.of("paste", "Far") : Map.of()));
            titles.add("Chapter " + i);
            blocks.add(HandbookParser.parseMarkdown(chapters[i], null));
        }
        return HandbookPaginator.paginateBook(defs, titles, blocks, Map.of(), FONT, null);
    }

    private static String describe(Block b) {
        if (b instanceof HandbookModel.HeadingBlock h) {
            return "H" + h.level + " " + h.text + " #" + h.anchorId;
        }
        if (b instanceof HandbookModel.ParagraphBlock p) {
            // Q marks a callout and P a plain paragraph, followed by the bullet prefix and indent;
            // each span is its kind's first letter, b and i flags, its text and any @target.
            return (p.isCallout ? "Q" : "P") + p.bulletPrefix + p.indentPx + " " + p.spans.stream()
                    .map(s -> s.kind.name().charAt(0) + (s.bold ? "b" : "") + (s.italic ? "i" : "") + ":" + s.text
                            + (s.target.isEmpty() ? "" : "@" + s.target))
                    .collect(Collectors.joining("|"));
        }
        if (b instanceof HandbookModel.TableBlock t) {
            // Shows header count, row count and the first row's cell count, so a short row reveals
            // whether it was padded.
            return "T " + t.headers.size() + "x" + t.rows.size() + " " + t.rows.get(0).size();
        }
        if (b instanceof HandbookModel.ImageBlock i) {
            return "I " + i.textureId + " " + i.caption + " " + i.maxWidthPx + "x" + i.maxHeightPx;
        }
        if (b instanceof HandbookModel.RecipeBlock r) {
            return "R " + r.recipeId + " " + r.title;
        }
        if (b instanceof HandbookModel.ModeGridBlock g) {
            return "G " + g.entries.stream().map(e -> e.modeName + " " + e.label + " " + e.iconTexture + " " + e.targetLink)
                    .collect(Collectors.joining(", "));
        }
        if (b instanceof HandbookModel.SpotlightBlock s) {
            return "S " + s.itemId + " " + s.title + " " + s.subtitle;
        }
        // Any other block, such as a rule, prints as "---".
        return "---";
    }

    @Test
    void parserMakesEveryBlockKind() {
        String md = """
                # Wand Modes!

                ## Setup {#Install}

                Plain **bold** *it* `code` [a link](c1#Far) {key: jump } {item:minecraft:paper} {config:x}

                - a
                  - b
                - c

                3. three
                4. four

                > note

                | K | V |
                |---|---|
                | k |

                ![cap](<pic.png =64x32>)

                ![](a:b.png "10x20")

                ```recipe
                blueprint
                title: Blueprint
                ```

                ```mode-grid
                # mode|label|icon|link
                COPY|Copy|textures/c.png|wand#copy
                PASTE|too short
                ```

                ```spotlight
                item: wands:wand
                title: Wand
                ```

                ***

                ```
                raw
                ```
                """;
        // Anchors are slugged from heading text ("Wand Modes!" to wand-modes) or taken lowercased
        // from {#Install}. The nested bullet indents 10 instead of 2, and ordered items keep their
        // own numbers 3 and 4. The one-cell table row is padded to two cells. A relative image
        // path gains wands:textures/handbook/, with its size from =64x32 or from the quoted title.
        // The mode-grid line with too few fields and the # line are dropped. A spotlight with no
        // subtitle ends in a space, and an untagged fence becomes a callout holding one code span.
        assertEquals("""
                H1 Wand Modes! #wand-modes
                H2 Setup #install
                P0 T:Plain |Tb:bold|T: |Ti:it|T: |C:code|T: |L:a link@c1#Far|T: |K:jump@jump|T: \
                |I:minecraft:paper@minecraft:paper|T: |T:x
                P\u20222 T:a
                P\u202210 T:b
                P\u20222 T:c
                P3.2 T:three
                P4.2 T:four
                Q4 T:note
                T 2x1 2
                I wands:textures/handbook/pic.png cap 64x32
                I a:b.png  10x20
                R blueprint Blueprint
                G COPY Copy wands:textures/c.png wand#copy
                S wands:wand Wand\s
                ---
                Q2 C:raw""", HandbookParser.parseMarkdown(md, null).stream()
                .map(HandbookRulesTest::describe).collect(Collectors.joining("\n")));
    }

    @Test
    void pagesBreakAtRulesOverflowAndLoneHeadingsAndTablesRepeatTheirHeader() {
        StringBuilder table = new StringBuilder("| K | V |\n|---|---|\n");
        for (int i = 0; i < 30; i++) {
            table.append("| k | v |\n");
        }
        // The chapter is a leading rule, heading A with one line, two rules, heading B over 160
        // words, then heading C over a 30-row table.
        HandbookModel.PaginatedChapter ch = book("---\n\n# A\n\nx\n\n---\n\n---\n\n## B {#b}\n\n"
                + "word ".repeat(160) + "\n\n## C {#c}\n\n" + table).chapters.get(0);
        List<List<LayoutElement>> pages = new ArrayList<>();
        ch.spreads.forEach(s -> {
            pages.add(s.left.elements);
            pages.add(s.right.elements);
        });
        // Eight pages result. Neither the leading rule nor the second of the two rules makes an
        // empty page, so page 0 holds just A and x.
        assertEquals(8, ch.totalPages);
        assertEquals(2, pages.get(0).size());
        assertTrue(pages.get(1).get(0) instanceof HandbookModel.HeadingElement);
        // B's paragraph runs over three pages of 13, 15 and 12 lines, 40 lines in all.
        assertEquals(List.of(13, 15, 12), pages.subList(1, 4).stream()
                .map(p -> ((HandbookModel.RichLinesElement) p.get(p.size() - 1)).lines.size()).toList());
        // C starts page 4 rather than sitting alone at the bottom of page 3.
        assertEquals("C", ((HandbookModel.HeadingElement) pages.get(4).get(0)).lines.get(0));
        // Every page of the table begins with a header row, and the 30 body rows split 8, 9, 9 and
        // 4.
        assertEquals(List.of(8, 9, 9, 4), pages.subList(4, 8).stream().map(p -> (TableElement) p.get(p.size() - 1))
                .peek(t -> assertTrue(t.rows.get(0).isHeader)).map(t -> t.rows.size() - 1).toList());
        // The spread is page / 2: a and b are on pages 0 and 1, giving spread 0, and c on page 4
        // gives spread 2.
        assertEquals(Map.of("a", 0, "b", 0, "c", 2), ch.anchorToSpread);
        // Empty text still yields one page.
        assertEquals(1, book("").chapters.get(0).totalPages);
    }

    private static String target(AnchorTarget t) {
        return t.chapterIndex + "," + t.spreadIndex + "," + t.anchorId;
    }

    @Test
    void linksResolveToChapterAnchorSpreads() {
        // In chapter 0, A fills page 0, b page 1 and Far page 2, so Far is on spread 1.
        HandbookModel.CompiledBook b = book("# A\n\n---\n\nb\n\n---\n\n## Far {#Far}", "x");
        // Chapter ids and anchors match regardless of case, and "#far" resolves in the current
        // chapter. In chapter 1, which has no such anchor, it lands on spread 0 and keeps the
        // anchor, as an unknown anchor does. Spaces are trimmed, and an unknown chapter or an
        // empty link gives null.
        assertEquals("0,1,far", target(b.resolveLink(1, "C0#FAR")));
        assertEquals("0,1,far", target(b.resolveLink(0, "#far")));
        assertEquals("1,0,far", target(b.resolveLink(1, "#far")));
        assertEquals("1,0,", target(b.resolveLink(0, " c1 ")));
        assertEquals("0,0,nope", target(b.resolveLink(1, "c0#nope")));
        assertNull(b.resolveLink(0, "c2"));
        assertNull(b.resolveLink(0, ""));
        // c0's PASTE entry points at "Far", which resolves to chapter 0, spread 1.
        assertEquals("0,1,far", target(b.modeTargets.get("PASTE")));
    }

    @Test
    void searchRanksTitleMatchesAboveBodyMatchesAndNeedsEveryTerm() {
        HandbookModel.CompiledBook b = book("""
                ## Only copper

                nothing

                ## Other

                A copper wand inside.

                ## Wands of copper

                ## My copper wand

                ## Copper wand tips

                ## Copper Wand
                """);
        // Every term must appear somewhere: "Only copper" lacks "wand" and is dropped. "Other" is
        // found through its body text alone, and the second argument caps the number of results.
        assertEquals(List.of("Copper Wand", "Copper wand tips", "My copper wand", "Other", "Wands of copper"),
                b.search("copper wand", 9).stream().map(e -> e.title).toList());
        // The query is trimmed and case-folded, and the cap of 2 keeps the two top-ranked entries.
        assertEquals(List.of("Copper Wand", "Copper wand tips"),
                b.search("  COPPER wand ", 2).stream().map(e -> e.title).toList());
        assertEquals(List.of(), b.search(" ", 9));
    }
}
