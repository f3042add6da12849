/*
 * Turns Markdown text into a flat list of handbook blocks. parseMarkdown parses the text with a
 * CommonMark parser that has the GFM tables extension, then visitChildren walks the block nodes
 * and maps headings, paragraphs, lists, block quotes, thematic breaks, tables and fenced code
 * blocks to block objects. Inline content goes through collectSpans, which carries bold, italic
 * and link-target state down its recursion and passes text to expandInlineTokens, where {key:…},
 * {item:…} and {config:…} tokens are replaced through a TokenResolver. Nesting is flattened: list
 * items and quotes become paragraph blocks that carry a bullet string, a callout flag and a pixel
 * indent.
 */
package net.ralroto.wands.client.handbook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralroto.wands.shaded.commonmark.ext.gfm.tables.TableBlock;
import net.ralroto.wands.shaded.commonmark.ext.gfm.tables.TableBody;
import net.ralroto.wands.shaded.commonmark.ext.gfm.tables.TableCell;
import net.ralroto.wands.shaded.commonmark.ext.gfm.tables.TableHead;
import net.ralroto.wands.shaded.commonmark.ext.gfm.tables.TableRow;
import net.ralroto.wands.shaded.commonmark.ext.gfm.tables.TablesExtension;
import net.ralroto.wands.shaded.commonmark.node.BlockQuote;
import net.ralroto.wands.shaded.commonmark.node.BulletList;
import net.ralroto.wands.shaded.commonmark.node.Code;
import net.ralroto.wands.shaded.commonmark.node.Emphasis;
import net.ralroto.wands.shaded.commonmark.node.FencedCodeBlock;
import net.ralroto.wands.shaded.commonmark.node.HardLineBreak;
import net.ralroto.wands.shaded.commonmark.node.Heading;
import net.ralroto.wands.shaded.commonmark.node.Image;
import net.ralroto.wands.shaded.commonmark.node.Link;
import net.ralroto.wands.shaded.commonmark.node.ListItem;
import net.ralroto.wands.shaded.commonmark.node.Node;
import net.ralroto.wands.shaded.commonmark.node.OrderedList;
import net.ralroto.wands.shaded.commonmark.node.Paragraph;
import net.ralroto.wands.shaded.commonmark.node.SoftLineBreak;
import net.ralroto.wands.shaded.commonmark.node.StrongEmphasis;
import net.ralroto.wands.shaded.commonmark.node.Text;
import net.ralroto.wands.shaded.commonmark.node.ThematicBreak;
import net.ralroto.wands.shaded.commonmark.parser.Parser;

/**
 * Parses Markdown (CommonMark + GFM tables) into a list of {@link HandbookModel.Block}s.
 */
public final class HandbookParser {

    /**
     * Built once and shared by every call, with only the tables extension enabled.
     */
    private static final Parser PARSER = Parser.builder()
            .extensions(Collections.singletonList(TablesExtension.create()))
            .build();

    /**
     * Maps token arguments to display strings; when parseMarkdown is given a null resolver,
     * expandInlineTokens shows the raw argument instead.
     */
    public interface TokenResolver {
        String resolveKey(String bindingId);
        String resolveItemName(String itemId);
        String resolveConfig(String configKey);
    }

    /**
     * Matches {kind:arg}, where kind is key, item or config and arg runs to the first closing
     * brace, so "{item:wands:fire_wand}" gives kind "item" and arg "wands:fire_wand"; matching is
     * done per Text node, so a token split by emphasis or code is not recognised.
     */
    private static final Pattern INLINE_TOKEN =
            Pattern.compile("\\{(key|item|config):([^}]+)}");

    /**
     * Splits an explicit anchor off a heading: "Getting Started {#Intro}" gives title "Getting
     * Started" and, after lowercasing, anchor "intro"; the lazy first group lets the \s* absorb
     * the space before the brace.
     */
    private static final Pattern HEADING_ANCHOR =
            Pattern.compile("^(.*?)\\s*\\{#([a-zA-Z0-9_\\-]+)}\\s*$");

    /**
     * Reads a size appended to an image destination: "wand.png =64x32" gives path "wand.png",
     * width 64 and height 32.
     */
    private static final Pattern IMAGE_SIZE_SUFFIX =
            Pattern.compile("^(.+?)\\s*=\\s*(\\d+)x(\\d+)\\s*$");

    private HandbookParser() {}

    /**
     * Null or empty input returns an immutable empty list; otherwise the walk starts outside any
     * callout at zero indent.
     */
    public static List<HandbookModel.Block> parseMarkdown(String markdown, TokenResolver resolver) {
        if (markdown == null || markdown.isEmpty()) return Collections.emptyList();
        Node doc = PARSER.parse(markdown);
        List<HandbookModel.Block> out = new ArrayList<>();
        visitChildren(doc.getFirstChild(), out, resolver, false, 0);
        return out;
    }

    /**
     * Walks a sibling chain starting at first rather than the children of a node, so callers pass
     * getFirstChild(); visitListItem relies on this to hand over a nested list together with its
     * later siblings. Node types not tested here produce no block.
     */
    private static void visitChildren(Node first, List<HandbookModel.Block> out,
                                       TokenResolver resolver, boolean inCallout, int indentPx) {
        for (Node node = first; node != null; node = node.getNext()) {
            if (node instanceof Heading h) {
                // The title is flattened to plain text, so emphasis or code inside a heading loses
                // its styling; without an explicit anchor the slug is used, e.g. "Mana & Spells"
                // becomes "mana-spells".
                String rawTitle = collectPlainText(h).trim();
                String title = rawTitle;
                String anchorId;
                Matcher m = HEADING_ANCHOR.matcher(rawTitle);
                if (m.matches()) {
                    title = m.group(1).trim();
                    anchorId = m.group(2).toLowerCase(Locale.ROOT);
                } else {
                    anchorId = slugify(title);
                }
                out.add(new HandbookModel.HeadingBlock(h.getLevel(), title, anchorId));
            } else if (node instanceof Paragraph p) {
                // Only a paragraph whose sole child is an image becomes an image block; an image
                // mixed with text is kept as caption text by collectSpans.
                Image standaloneImg = getStandaloneImage(p);
                if (standaloneImg != null) {
                    out.add(parseImage(standaloneImg));
                    continue;
                }
                List<HandbookModel.Span> spans = new ArrayList<>();
                collectSpans(p, spans, resolver, false, false, null);
                // A paragraph yielding no spans, such as one holding only images with empty alt
                // text, adds no block.
                if (!spans.isEmpty()) {
                    out.add(new HandbookModel.ParagraphBlock(spans, inCallout, "", indentPx));
                }
            } else if (node instanceof BulletList bl) {
                // Each item is indented 2px beyond the current level and its first paragraph gets
                // a bullet character as marker.
                for (Node li = bl.getFirstChild(); li != null; li = li.getNext()) {
                    if (li instanceof ListItem) {
                        visitListItem(li, out, resolver, inCallout, "\u2022", indentPx + 2);
                    }
                }
            } else if (node instanceof OrderedList ol) {
                // Numbering starts at the list's marker start number, so a list beginning "3."
                // yields "3.", "4.", "5."; the counter advances only on ListItem children.
                int num = ol.getMarkerStartNumber() != null ? ol.getMarkerStartNumber().intValue() : 1;
                for (Node li = ol.getFirstChild(); li != null; li = li.getNext()) {
                    if (li instanceof ListItem) {
                        visitListItem(li, out, resolver, inCallout, num + ".", indentPx + 2);
                        num++;
                    }
                }
            } else if (node instanceof BlockQuote bq) {
                // Everything inside a quote is flagged as callout and indented 4px more; a quote
                // inside a quote adds another 4px.
                visitChildren(bq.getFirstChild(), out, resolver, true, indentPx + 4);
            } else if (node instanceof ThematicBreak) {
                // Every thematic break maps to the same shared page-break instance.
                out.add(HandbookModel.PageBreakBlock.INSTANCE);
            } else if (node instanceof TableBlock tb) {
                HandbookModel.TableBlock parsed = parseTable(tb, resolver);
                // parseTable returns null when the table has neither header nor body cells, and
                // then nothing is added.
                if (parsed != null) out.add(parsed);
            } else if (node instanceof FencedCodeBlock fcb) {
                parseFencedBlock(fcb, out);
            }
        }
    }

    /**
     * Only the first paragraph that yields spans gets the bullet; later paragraphs keep the indent
     * with an empty marker. Children other than paragraphs and lists, such as quotes or code
     * blocks inside an item, produce nothing.
     */
    private static void visitListItem(Node listItem, List<HandbookModel.Block> out,
                                       TokenResolver resolver, boolean inCallout, String bullet, int indentPx) {
        boolean firstParagraph = true;
        for (Node child = listItem.getFirstChild(); child != null; child = child.getNext()) {
            if (child instanceof Paragraph p) {
                List<HandbookModel.Span> spans = new ArrayList<>();
                collectSpans(p, spans, resolver, false, false, null);
                if (!spans.isEmpty()) {
                    out.add(new HandbookModel.ParagraphBlock(spans, inCallout,
                            firstParagraph ? bullet : "", indentPx));
                    firstParagraph = false;
                }
            } else if (child instanceof BulletList || child instanceof OrderedList) {
                // A nested list hands itself and the item's later children to visitChildren at
                // indentPx + 6, and the break stops this loop so they are not visited twice.
                visitChildren(child, out, resolver, inCallout, indentPx + 6);
                break;
            }
        }
    }

    /**
     * Returns the image only when it is both the first and the last child of the paragraph,
     * otherwise null.
     */
    private static Image getStandaloneImage(Paragraph p) {
        Node first = p.getFirstChild();
        if (first instanceof Image img && first.getNext() == null) return img;
        return null;
    }

    /**
     * The caption comes from the alt text and the size defaults to 126x84. An image title of the
     * exact form "64x32" takes precedence; only without one is a size suffix on the destination
     * read, e.g. ![Wand](wand.png "64x32") gives 64 by 32.
     */
    private static HandbookModel.ImageBlock parseImage(Image img) {
        String caption = collectPlainText(img).trim();
        String dest = img.getDestination() != null ? img.getDestination().trim() : "";
        int maxW = 126, maxH = 84;
        String title = img.getTitle();
        // matches() needs the whole title to be digits, "x" and digits, so the split yields
        // exactly two numeric parts.
        if (title != null && title.matches("\\d+x\\d+")) {
            String[] parts = title.split("x");
            maxW = Integer.parseInt(parts[0]);
            maxH = Integer.parseInt(parts[1]);
        } else {
            Matcher m = IMAGE_SIZE_SUFFIX.matcher(dest);
            if (m.matches()) {
                dest = m.group(1).trim();
                maxW = Integer.parseInt(m.group(2));
                maxH = Integer.parseInt(m.group(3));
            }
        }
        String resolvedTex = resolveTextureId(dest);
        return new HandbookModel.ImageBlock(resolvedTex, caption, maxW, maxH);
    }

    /**
     * A destination containing a colon is taken as already namespaced and returned unchanged;
     * "textures/a.png" becomes "wands:textures/a.png", and a bare "wand.png" becomes
     * "wands:textures/handbook/wand.png". Null or empty gives "". Mode-grid icons use the same
     * rules.
     */
    public static String resolveTextureId(String dest) {
        if (dest == null || dest.isEmpty()) return "";
        if (dest.contains(":")) return dest;
        if (dest.startsWith("textures/")) return "wands:" + dest;
        return "wands:textures/handbook/" + dest;
    }

    /**
     * Header cells from every head row are appended to one flat header list, while body cells stay
     * grouped per row. Header cells are collected as bold.
     */
    private static HandbookModel.TableBlock parseTable(TableBlock tb, TokenResolver resolver) {
        List<List<HandbookModel.Span>> headers = new ArrayList<>();
        List<List<List<HandbookModel.Span>>> rows = new ArrayList<>();

        for (Node section = tb.getFirstChild(); section != null; section = section.getNext()) {
            if (section instanceof TableHead) {
                for (Node rowNode = section.getFirstChild(); rowNode != null; rowNode = rowNode.getNext()) {
                    if (rowNode instanceof TableRow) {
                        for (Node cell = rowNode.getFirstChild(); cell != null; cell = cell.getNext()) {
                            if (cell instanceof TableCell) {
                                List<HandbookModel.Span> cellSpans = new ArrayList<>();
                                collectSpans(cell, cellSpans, resolver, true, false, null);
                                headers.add(cellSpans);
                            }
                        }
                    }
                }
            } else if (section instanceof TableBody) {
                for (Node rowNode = section.getFirstChild(); rowNode != null; rowNode = rowNode.getNext()) {
                    if (rowNode instanceof TableRow) {
                        List<List<HandbookModel.Span>> rowCells = new ArrayList<>();
                        for (Node cell = rowNode.getFirstChild(); cell != null; cell = cell.getNext()) {
                            if (cell instanceof TableCell) {
                                List<HandbookModel.Span> cellSpans = new ArrayList<>();
                                collectSpans(cell, cellSpans, resolver, false, false, null);
                                rowCells.add(cellSpans);
                            }
                        }
                        // A body row with no cells is dropped so every stored row has at least one
                        // cell.
                        if (!rowCells.isEmpty()) rows.add(rowCells);
                    }
                }
            }
        }

        // Null tells visitChildren there is nothing to add.
        if (headers.isEmpty() && rows.isEmpty()) return null;
        return new HandbookModel.TableBlock(headers, rows);
    }

    private static void parseFencedBlock(FencedCodeBlock fcb, List<HandbookModel.Block> out) {
        // The info string is trimmed and lowercased before the switch, so "Recipe" and "recipe"
        // select the same format.
        String info = fcb.getInfo() != null ? fcb.getInfo().trim().toLowerCase(Locale.ROOT) : "";
        String literal = fcb.getLiteral() != null ? fcb.getLiteral().trim() : "";

        switch (info) {
            // Lines "id:" and "title:" set their fields, and a later line of the same kind
            // overwrites an earlier one. A bare line is taken as the id only while none is set, so
            // a block holding just "wands:fire_wand" names that recipe; without an id no block is
            // added.
            case "recipe" -> {
                String recipeId = "";
                String title = "";
                for (String rawLine : literal.split("\\r?\\n")) {
                    String line = rawLine.trim();
                    if (line.isEmpty()) continue;
                    if (line.startsWith("id:")) recipeId = line.substring(3).trim();
                    else if (line.startsWith("title:")) title = line.substring(6).trim();
                    else if (recipeId.isEmpty()) recipeId = line;
                }
                if (!recipeId.isEmpty()) out.add(new HandbookModel.RecipeBlock(recipeId, title));
            }
            // Each non-blank line not starting with "#" is split on "|"; fields one, two and four
            // are trimmed, and field three is resolved as a texture id. Extra fields are ignored.
            // Because split drops trailing empty strings, "a|b|c|" yields three parts and is
            // skipped.
            case "mode-grid" -> {
                List<HandbookModel.ModeGridEntry> entries = new ArrayList<>();
                for (String rawLine : literal.split("\\r?\\n")) {
                    String line = rawLine.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\|");
                    if (parts.length >= 4) {
                        entries.add(new HandbookModel.ModeGridEntry(
                                parts[0].trim(), parts[1].trim(),
                                resolveTextureId(parts[2].trim()),
                                parts[3].trim()));
                    }
                }
                if (!entries.isEmpty()) out.add(new HandbookModel.ModeGridBlock(entries));
            }
            // Only "item:", "title:" and "subtitle:" lines are read, with later ones winning, and
            // other lines are ignored; no block is added without an item id.
            case "spotlight" -> {
                String itemId = "";
                String title = "";
                String subtitle = "";
                for (String rawLine : literal.split("\\r?\\n")) {
                    String line = rawLine.trim();
                    if (line.startsWith("item:")) itemId = line.substring(5).trim();
                    else if (line.startsWith("title:")) title = line.substring(6).trim();
                    else if (line.startsWith("subtitle:")) subtitle = line.substring(9).trim();
                }
                if (!itemId.isEmpty()) {
                    out.add(new HandbookModel.SpotlightBlock(itemId, title, subtitle));
                }
            }
            // Any other info string, including none, renders the whole literal as one code span
            // with newlines turned into spaces, inside a callout paragraph at indent 2.
            default -> {
                if (!literal.isEmpty()) {
                    List<HandbookModel.Span> spans = Collections.singletonList(
                            HandbookModel.Span.code(literal.replace('\n', ' ')));
                    out.add(new HandbookModel.ParagraphBlock(spans, true, "", 2));
                }
            }
        }
    }

    /**
     * Bold, italic and link target are inherited down the recursion, so emphasis nested inside
     * strong emphasis produces spans that are both bold and italic. Code spans drop all three,
     * inline images contribute only their alt text as unlinked text, and unhandled inline nodes
     * add nothing.
     */
    private static void collectSpans(Node parent, List<HandbookModel.Span> out,
                                      TokenResolver resolver, boolean bold, boolean italic, String linkTarget) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNext()) {
            if (n instanceof Text text) {
                expandInlineTokens(text.getLiteral(), out, resolver, bold, italic, linkTarget);
            } else if (n instanceof StrongEmphasis) {
                collectSpans(n, out, resolver, true, italic, linkTarget);
            } else if (n instanceof Emphasis) {
                collectSpans(n, out, resolver, bold, true, linkTarget);
            } else if (n instanceof Code code) {
                out.add(HandbookModel.Span.code(code.getLiteral()));
            } else if (n instanceof Link link) {
                // A null destination becomes "", which still marks the spans as links because only
                // a null target means "no link".
                String dest = link.getDestination() != null ? link.getDestination().trim() : "";
                collectSpans(link, out, resolver, bold, italic, dest);
            } else if (n instanceof SoftLineBreak) {
                // A soft break becomes a single space in the current style and keeps the link; a
                // hard break becomes a newline that is never linked.
                out.add(linkTarget != null
                        ? HandbookModel.Span.link(" ", linkTarget, bold, italic)
                        : HandbookModel.Span.text(" ", bold, italic));
            } else if (n instanceof HardLineBreak) {
                out.add(HandbookModel.Span.text("\n", bold, italic));
            } else if (n instanceof Image img) {
                String cap = collectPlainText(img).trim();
                if (!cap.isEmpty()) out.add(HandbookModel.Span.text(cap, bold, italic));
            }
        }
    }

    /**
     * Text around tokens is emitted in the current style, linked when a target is set. For "Press
     * {key:jump} now" the spans are "Press ", a key badge holding "jump" and its resolved name,
     * then " now". Key and item spans carry neither style nor link, while config values are styled
     * and linked like text.
     */
    private static void expandInlineTokens(String text, List<HandbookModel.Span> out,
                                             TokenResolver resolver, boolean bold, boolean italic, String linkTarget) {
        if (text == null || text.isEmpty()) return;
        Matcher m = INLINE_TOKEN.matcher(text);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) {
                String prefix = text.substring(last, m.start());
                out.add(linkTarget != null
                        ? HandbookModel.Span.link(prefix, linkTarget, bold, italic)
                        : HandbookModel.Span.text(prefix, bold, italic));
            }
            String kind = m.group(1);
            // The argument is trimmed, so "{key: jump}" resolves the same as "{key:jump}".
            String arg = m.group(2).trim();
            switch (kind) {
                case "key" -> {
                    String resolved = resolver != null ? resolver.resolveKey(arg) : arg;
                    out.add(HandbookModel.Span.keyBadge(arg, resolved));
                }
                case "item" -> {
                    String resolved = resolver != null ? resolver.resolveItemName(arg) : arg;
                    out.add(HandbookModel.Span.inlineItem(arg, resolved));
                }
                case "config" -> {
                    String resolved = resolver != null ? resolver.resolveConfig(arg) : arg;
                    out.add(linkTarget != null
                            ? HandbookModel.Span.link(resolved, linkTarget, bold, italic)
                            : HandbookModel.Span.text(resolved, bold, italic));
                }
                default -> out.add(HandbookModel.Span.text(m.group(0), bold, italic));
            }
            last = m.end();
        }
        if (last < text.length()) {
            String tail = text.substring(last);
            out.add(linkTarget != null
                    ? HandbookModel.Span.link(tail, linkTarget, bold, italic)
                    : HandbookModel.Span.text(tail, bold, italic));
        }
    }

    /**
     * Concatenates Text and Code literals under the node, with line breaks turned into spaces. It
     * starts at the node's children, so the node's own literal is not included.
     */
    private static String collectPlainText(Node node) {
        StringBuilder sb = new StringBuilder();
        collectPlainTextRec(node, sb);
        return sb.toString();
    }

    private static void collectPlainTextRec(Node node, StringBuilder sb) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNext()) {
            if (n instanceof Text t) sb.append(t.getLiteral());
            else if (n instanceof Code c) sb.append(c.getLiteral());
            else if (n instanceof SoftLineBreak || n instanceof HardLineBreak) sb.append(' ');
            else collectPlainTextRec(n, sb);
        }
    }

    /**
     * Lowercases, removes every character other than a-z, digits, whitespace, hyphen and
     * underscore, trims, then turns each whitespace run into one hyphen. A title made only of
     * non-ASCII letters becomes "", and equal titles give equal anchors because nothing here makes
     * them unique.
     */
    public static String slugify(String title) {
        if (title == null) return "";
        return title.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9\\s\\-_]", "")
                .trim()
                .replaceAll("\\s+", "-");
    }
}
