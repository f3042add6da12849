/*
 * Draws a two-page handbook over a dimmed backdrop, reloads the compiled book on every init, and
 * tracks the current chapter and spread, plus a static last-viewed location that later screens
 * resume from. Each frame, renderBookBody clears and rebuilds the list of clickable rectangles and
 * the pending tooltip while drawing the tabs, the header, and either the pages or the search
 * results. Mouse clicks run the action of the top-most rectangle recorded in the last frame, and
 * the same list drives the hand cursor. All jumps go through navigateTo or navigateBack, which
 * close search, clamp the indices and record the location, with up to 32 earlier positions kept
 * for going back. Search mode swaps the page content for a result list that an EditBox responder
 * keeps current.
 */
package net.ralroto.wands.client.screens;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.ralroto.wands.client.WandsModClient;
import net.ralroto.wands.client.handbook.HandbookCompat;
import net.ralroto.wands.client.handbook.HandbookLoader;
import net.ralroto.wands.client.handbook.HandbookModel;
import net.ralroto.wands.client.handbook.HandbookPaginator;
import net.ralroto.wands.client.handbook.media.HandbookImageCache;
import net.ralroto.wands.compat.Compat;
import net.ralroto.wands.compat.RcId;
import net.ralroto.wands.wand.WandProps;

/**
 * Book-like handbook UI. Provides paged navigation, bookmark tabs, search,
 * animated media controls, and resume-on-open behavior.
 */
public class HandbookScreen extends Screen {
    /** Book spread dimensions in handbook layout units. */
    public static final int BOOK_W = 320;
    /**
     * Together with BOOK_W this is both the drawn size and the texture size of the cover blit, so
     * the background image is drawn 1:1 with no scaling.
     */
    public static final int BOOK_H = 216;

    /** Left spread origin offset. */
    public static final int LEFT_PAGE_OFFSET_X = 18;
    /** Right spread origin offset. */
    public static final int RIGHT_PAGE_OFFSET_X = 170;
    /** Shared top offset for content inside each page panel. */
    public static final int PAGE_TOP_OFFSET_Y = 22;
    /**
     * Content width of one page; headers, captions and search rows are clipped or centred against
     * it, and rules, table rows, callouts and spotlight frames span exactly this width.
     */
    public static final int PAGE_W = 132;
    public static final int PAGE_H = 166;

    /** Bookmark tab strip geometry. */
    public static final int TAB_START_OFFSET_Y = 18;
    /**
     * Tab tops are 28 apart while tabs are 24 tall, leaving a 4-unit gap; chapter i's tab starts
     * at bookY + 18 + 28·i, so the third chapter (i = 2) starts at bookY + 74.
     */
    public static final int TAB_STRIDE = 28;
    public static final int TAB_W = 28;
    public static final int TAB_H = 24;

    /** Tab sprite atlas layout. */
    public static final int TAB_TEX_W = 96;
    /**
     * 96 = 3 columns × TAB_W (inactive, hover, active) and 144 = 6 rows × TAB_H, one row per tab
     * colour; renderBookmarkTabs samples u = column·28 and v = row·24.
     */
    public static final int TAB_TEX_H = 144;

    /** Button/widget atlas layout. */
    public static final int WIDGETS_TEX_W = 128;
    /**
     * Passed as the sheet size to every widgets blit, so all UV numbers in this class are texel
     * positions on a 128×128 sheet.
     */
    public static final int WIDGETS_TEX_H = 128;

    /**
     * Cover, tab strip and widget sheet textures, all in the mod's own namespace.
     */
    private static final RcId TEX_BOOK = RcId.fromNamespaceAndPath("wands", "textures/gui/handbook/book_background.png");
    private static final RcId TEX_TABS = RcId.fromNamespaceAndPath("wands", "textures/gui/handbook/bookmark_tabs.png");
    private static final RcId TEX_WIDGETS = RcId.fromNamespaceAndPath("wands", "textures/gui/handbook/widgets.png");

    /**
     * Colours are ARGB ints; the scrim's 0x80 alpha lets about half of the world behind the book
     * show through.
     */
    private static final int COLOR_SCRIM = 0x80000000;
    private static final int COLOR_HEADING = 0xFF26160B;
    /**
     * Translucent rule colour shared by the level-1 heading underline and the separators between
     * search rows.
     */
    private static final int COLOR_HEADING_RULE = 0x668C6B48;
    /** Dark ink for body text. */
    private static final int COLOR_BODY = 0xFF3B2A1A;
    private static final int COLOR_MUTED = 0xFF745B42;
    /** Blue accent so links stand out from plain body ink. */
    private static final int COLOR_LINK = 0xFF1D4D78;
    private static final int COLOR_LINK_HOVER = 0xFF0E2F50;
    /**
     * Translucent fill behind inline code spans, so the page colour still tints it.
     */
    private static final int COLOR_CODE_BG = 0x55B89B72;
    private static final int COLOR_CODE_TEXT = 0xFF4A2511;
    private static final int COLOR_KEY_BG = 0xFFEFE2C6;
    private static final int COLOR_KEY_BORDER = 0xFF8C7250;
    private static final int COLOR_KEY_SHADOW = 0xFFC5B08A;
    private static final int COLOR_KEY_TEXT = 0xFF2B1C0E;
    /**
     * Lighter ink used for key badges whose text is "Unbound", set apart from real keys.
     */
    private static final int COLOR_KEY_UNBOUND_TEXT = 0xFF7D6A54;

    /**
     * Callout, table and tile colours; the tile pair is shared by mode-grid tiles and the
     * spotlight frame.
     */
    private static final int COLOR_CALLOUT_BG = 0x33A87C40;
    private static final int COLOR_CALLOUT_BAR = 0xFF9C6625;
    private static final int COLOR_TABLE_HEADER_BG = 0x448E6E46;
    private static final int COLOR_TABLE_ROW_ALT = 0x1E8E6E46;
    private static final int COLOR_TABLE_GRID = 0x557B5E3E;
    private static final int COLOR_TILE_BG = 0x33B08E60;
    private static final int COLOR_TILE_HOVER = 0x66C99E4E;
    private static final int COLOR_TILE_BORDER = 0x888A6B46;
    private static final int COLOR_TILE_BORDER_HOVER = 0xFF6B4214;
    private static final int COLOR_IMG_FRAME = 0xAA6E5337;
    private static final int COLOR_SEARCH_ROW_HOVER = 0x44C89B42;

    /**
     * Static, so the values outlive this screen object and are shared by every handbook screen in
     * the client: rememberLocation writes them and applyInitialNavigation reads them back. The
     * chapter is stored by id rather than index, so it is still found after a reload; the spread
     * index is clamped afterwards.
     */
    private static String lastChapterId = null;
    private static int lastSpreadIndex = 0;

    /**
     * Screen reopened by onClose; when null, closing falls back to the superclass behaviour.
     */
    private final Screen parentScreen;
    /**
     * The three requested targets are read only once, by applyInitialNavigation on the first init,
     * and may each be null.
     */
    private final String requestedChapterId;
    private final String requestedAnchorId;
    private final WandProps.Mode requestedMode;

    /**
     * Replaced on every init; when it is null or has no chapters, navigation methods return early
     * and the body shows a not-found message instead of pages.
     */
    private HandbookModel.CompiledBook book;
    /**
     * Owned by this screen: disposeAll runs before each reload in init and again in onClose.
     */
    private final HandbookImageCache imageCache = new HandbookImageCache();

    /**
     * Current position. Every path that sets these clamps them through clampIndices, except
     * turnPage, which checks the bounds itself.
     */
    private int chapterIndex = 0;
    private int spreadIndex = 0;
    /**
     * Newest position at the head (push/pop); navigateTo trims from the tail, so at most 32
     * entries are kept and the oldest are dropped first.
     */
    private final Deque<NavState> history = new ArrayDeque<>();
    /**
     * Set on the first init so later inits, for example after a window resize, keep the reader's
     * place instead of re-running the initial jump.
     */
    private boolean initialNavigationDone = false;

    /**
     * While true, the page area shows search results, page turning is blocked and no tab is drawn
     * as active.
     */
    private boolean searchActive = false;
    private EditBox searchBox;
    /**
     * Kept on the screen rather than only in the box, so a new box built by init can be refilled
     * with the same text.
     */
    private String searchQuery = "";
    private List<HandbookModel.SearchEntry> searchResults = Collections.emptyList();

    /**
     * Immutable snapshot of a position pushed to history before a jump.
     */
    private static final class NavState {
        final int chapterIndex;
        final int spreadIndex;

        NavState(int chapterIndex, int spreadIndex) {
            this.chapterIndex = chapterIndex;
            this.spreadIndex = spreadIndex;
        }
    }

    // Clickable regions collected each frame; also drive the hand cursor
    private final List<HitAction> hitActions = new ArrayList<>();
    /**
     * Clickable rectangle in screen coordinates plus its action; the list of these is rebuilt each
     * frame, so a click always uses the layout of the last frame drawn.
     */
    private static final class HitAction {
        final int x, y, w, h;
        final Runnable onClick;
        HitAction(int x, int y, int w, int h, Runnable onClick) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.onClick = onClick;
        }
        /**
         * Half-open on the right and bottom: a 14-wide button at x = 100 covers x = 100 through
         * 113, so touching rectangles never both claim a pixel.
         */
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    // Deferred tooltip (drawn after all widgets in `extractRenderState()`)
    private List<Component> pendingTooltip = null;
    /**
     * Mouse position stored with the tooltip; the last setTooltip call in a frame wins, since each
     * call overwrites all three fields.
     */
    private int pendingTooltipX = 0;
    private int pendingTooltipY = 0;

    /**
     * Last state sent to HandbookCompat, so the cursor is only switched when it changes rather
     * than on every frame.
     */
    private boolean cursorIsHand = false;

    // Cached absolute book origin
    private int bookX, bookY;

    // Public API — constructors
    public HandbookScreen(Screen parentScreen, String chapterId, String anchorId, WandProps.Mode requestedMode) {
        // Keeps the targets only; nothing is loaded until init, when the font and screen size are
        // known.
        super(Compat.translatable("screen.wands.handbook"));
        this.parentScreen = parentScreen;
        this.requestedChapterId = chapterId;
        this.requestedAnchorId = anchorId;
        this.requestedMode = requestedMode;
    }

    /** Open the handbook on its last viewed spread (falls back to chapter 0). */
    public static void openLast(Screen parent) {
        // With all targets null, applyInitialNavigation skips to the stored last location, or
        // chapter 0 if none matches.
        HandbookCompat.openScreen(new HandbookScreen(parent, null, null, null));
    }

    /** Open directly on the chapter that documents a given wand mode. */
    public static void openForMode(Screen parent, WandProps.Mode mode) {
        // If the book has no target for this mode, navigation falls back to the last-viewed
        // location.
        HandbookCompat.openScreen(new HandbookScreen(parent, null, null, mode));
    }

    /** Deep-link to a chapter/anchor. */
    public static void openAt(Screen parent, String chapterId, String anchorId) {
        // The anchor is optional; a null or empty anchor links to the chapter alone.
        HandbookCompat.openScreen(new HandbookScreen(parent, chapterId, anchorId, null));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning true lets the game pause while the handbook is open, where the game allows
        // pausing.
        return true;
    }

    // Init & layout computation
    @Override
    protected void init() {
        // Runs on first open and again whenever the screen is rebuilt, so everything below must
        // tolerate being repeated.
        super.init();
        // Must come before the search box is built, which is placed using bookX and bookY.
        computeLayout();
        // Releases images from the previous load before the loader fills the cache again.
        imageCache.disposeAll();
        // The book is built with the current font, so page breaks can differ from the last load
        // and the stored indices may no longer be in range, which is why clampIndices runs below.
        book = HandbookLoader.loadFromClient(font, imageCache);

        // If we haven't set an initial location yet, figure one out from constructor
        // args / last-viewed memory. A later init, such as a resize, keeps the reader's spread.
        if (!initialNavigationDone) {
            initialNavigationDone = true;
            applyInitialNavigation();
        }
        // Covers both the first jump and a kept position that the reloaded book may have
        // shortened.
        clampIndices();

        // Create / recreate the search box for the new scale
        searchBox = new EditBox(font, bookX + LEFT_PAGE_OFFSET_X, bookY + PAGE_TOP_OFFSET_Y,
                PAGE_W, 14, Compat.translatable("handbook.wands.search_placeholder"));
        // Caps queries at 48 characters; the box is one page wide and 14 tall.
        searchBox.setMaxLength(48);
        // Set before the responder is attached, so restoring the text does not fire a search;
        // results are refreshed explicitly below when search is on.
        searchBox.setValue(searchQuery);
        searchBox.setHint(Compat.translatable("handbook.wands.search_placeholder"));
        searchBox.setTextColor(0xFFFFFFFF);
        searchBox.setCanLoseFocus(true);
        // Hidden unless search mode is on; setSearchActive toggles visibility later.
        searchBox.setVisible(searchActive);
        // Every edit stores the text and reruns the search, so results follow each keystroke.
        searchBox.setResponder(q -> {
            searchQuery = q;
            refreshSearchResults();
        });
        // Registered as a widget so the superclass draws it and routes input to it.
        addRenderableWidget(searchBox);
        // Restores focus and results when a rebuild happens while search mode is open.
        if (searchActive) {
            setFocused(searchBox);
            searchBox.setFocused(true);
            refreshSearchResults();
        }
    }

    private void computeLayout() {
        // Centres the 320×216 book but never nearer than 26 to the left edge or 6 to the top; the
        // 26 leaves room for the tabs, which stick out up to 24 left of bookX. Width 427 gives
        // (427 − 320) / 2 = 53; width 300 gives −10, raised to 26.
        bookX = Math.max(26, (width - BOOK_W) / 2);
        bookY = Math.max(6, (height - BOOK_H) / 2);
    }

    private void applyInitialNavigation() {
        // Nothing to point at without chapters; clampIndices later sets both indices to 0.
        if (book == null || book.chapters.isEmpty()) {
            return;
        }

        // Priority: mode > explicit chapter/anchor > last-viewed.
        if (requestedMode != null) {
            // Mode keys are matched upper-case with Locale.ROOT so the lookup does not depend on
            // the user's locale; a missing key falls through to the next rule.
            HandbookModel.AnchorTarget target = book.modeTargets.get(requestedMode.name().toUpperCase(Locale.ROOT));
            if (target != null) {
                chapterIndex = target.chapterIndex;
                spreadIndex = target.spreadIndex;
                // Mode and link targets are stored unclamped here; init clamps them right after
                // this method returns.
                rememberLocation();
                return;
            }
        }
        if (requestedChapterId != null && !requestedChapterId.isEmpty()) {
            // Builds "chapter#anchor", or just the chapter id when no anchor is given, and
            // resolves it with chapter 0 as the base.
            String link = (requestedAnchorId != null && !requestedAnchorId.isEmpty())
                    ? requestedChapterId + "#" + requestedAnchorId
                    : requestedChapterId;
            HandbookModel.AnchorTarget target = book.resolveLink(0, link);
            if (target != null) {
                chapterIndex = target.chapterIndex;
                spreadIndex = target.spreadIndex;
                rememberLocation();
                return;
            }
        }
        // The stored id is compared ignoring case; the stored spread is clamped because the same
        // chapter may now have fewer spreads.
        if (lastChapterId != null) {
            for (int i = 0; i < book.chapters.size(); i++) {
                if (book.chapters.get(i).def.id.equalsIgnoreCase(lastChapterId)) {
                    chapterIndex = i;
                    spreadIndex = lastSpreadIndex;
                    clampIndices();
                    return;
                }
            }
        }
        // Reached when no request resolved and no stored chapter matched.
        chapterIndex = 0;
        spreadIndex = 0;
    }

    /**
     * Keeps both indices in range: with 3 chapters, chapterIndex 5 becomes 2; a chapter with 4
     * spreads caps spreadIndex at 3; a chapter with no spreads gives maxSpread 0 and so
     * spreadIndex 0.
     */
    private void clampIndices() {
        if (book == null || book.chapters.isEmpty()) {
            chapterIndex = 0;
            spreadIndex = 0;
            return;
        }
        chapterIndex = Math.max(0, Math.min(chapterIndex, book.chapters.size() - 1));
        HandbookModel.PaginatedChapter ch = book.chapters.get(chapterIndex);
        int maxSpread = Math.max(0, ch.spreads.size() - 1);
        spreadIndex = Math.max(0, Math.min(spreadIndex, maxSpread));
    }

    /**
     * Records the chapter by id plus the spread so the next screen can resume here; ignores an
     * out-of-range index.
     */
    private void rememberLocation() {
        if (book == null || chapterIndex < 0 || chapterIndex >= book.chapters.size()) {
            return;
        }
        lastChapterId = book.chapters.get(chapterIndex).def.id;
        lastSpreadIndex = spreadIndex;
    }

    /**
     * Central jump used by tabs, links, search results and mode tiles. History is pushed only when
     * the target differs from the current position, so clicking a link to the current spread does
     * not add a back step.
     */
    private void navigateTo(int targetChapter, int targetSpread, boolean pushHistory) {
        if (book == null || book.chapters.isEmpty()) {
            return;
        }
        if (pushHistory && (targetChapter != chapterIndex || targetSpread != spreadIndex)) {
            history.push(new NavState(chapterIndex, spreadIndex));
            // Drops from the tail, which holds the oldest positions, so the newest 32 survive.
            while (history.size() > 32) {
                history.removeLast();
            }
        }
        // Any jump leaves search mode, so a result click lands on the page view.
        setSearchActive(false);
        chapterIndex = targetChapter;
        spreadIndex = targetSpread;
        clampIndices();
        rememberLocation();
    }

    /**
     * Pops without pushing, so there is no forward step; an empty history makes this a no-op.
     */
    private void navigateBack() {
        if (history.isEmpty()) {
            return;
        }
        NavState prev = history.pop();
        setSearchActive(false);
        chapterIndex = prev.chapterIndex;
        spreadIndex = prev.spreadIndex;
        clampIndices();
        rememberLocation();
    }

    /**
     * Keeps the mode flag, visibility and both focus settings in step; before the first init the
     * box is null and only the flag changes.
     */
    private void setSearchActive(boolean active) {
        this.searchActive = active;
        if (searchBox != null) {
            searchBox.setVisible(active);
            searchBox.setFocused(active);
            setFocused(active ? searchBox : null);
            if (active) {
                refreshSearchResults();
            }
        }
    }

    /**
     * Fills the list the search view draws. An empty or blank query shows the first 10 index
     * entries as suggestions; otherwise book.search returns up to 12 matches.
     */
    private void refreshSearchResults() {
        if (book == null) {
            searchResults = Collections.emptyList();
            return;
        }
        if (searchQuery == null || searchQuery.trim().isEmpty()) {
            // Show a default list — the first few index entries.
            List<HandbookModel.SearchEntry> defaults = new ArrayList<>();
            for (HandbookModel.SearchEntry entry : book.searchIndex) {
                if (defaults.size() >= 10) {
                    break;
                }
                defaults.add(entry);
            }
            searchResults = defaults;
            return;
        }
        searchResults = book.search(searchQuery, 12);
    }

    /**
     * Moves within the current chapter only and never crosses into the next one; an out-of-range
     * step, for example −1 on spread 0, does nothing. Page turns add no history.
     */
    private void turnPage(int delta) {
        if (searchActive || book == null || book.chapters.isEmpty()) {
            return;
        }
        HandbookModel.PaginatedChapter ch = book.chapters.get(chapterIndex);
        int next = spreadIndex + delta;
        if (next >= 0 && next < ch.spreads.size()) {
            spreadIndex = next;
            rememberLocation();
        }
    }

    // Close / return
    @Override
    public void onClose() {
        // Restores the normal cursor and frees images before leaving, since neither would be reset
        // by switching screens.
        HandbookCompat.releaseCursor();
        cursorIsHand = false;
        imageCache.disposeAll();
        if (parentScreen != null) {
            HandbookCompat.openScreen(parentScreen);
        } else {
            super.onClose();
        }
    }

    // Render
    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Suppress vanilla panorama/blur. We draw the full book and a scrim here.
        renderBookBody(gui, mouseX, mouseY);
    }

    /**
     * The superclass pass draws the registered widgets; the deferred tooltip is drawn after it so
     * it lies over the search box and page content.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        renderDeferredTooltip(gui);
    }

    /**
     * Draws everything under the widgets and rebuilds the click list. Later additions sit on top,
     * since clicks scan the list in reverse.
     */
    private void renderBookBody(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        // Layout is recomputed every frame and the search box moved with it, so the box follows
        // the book even without an init.
        computeLayout();
        if (searchBox != null) {
            searchBox.setX(bookX + LEFT_PAGE_OFFSET_X);
            searchBox.setY(bookY + PAGE_TOP_OFFSET_Y);
        }
        // Cleared first so each frame's list only holds what was drawn this frame; anything not
        // drawn cannot be clicked.
        hitActions.clear();
        pendingTooltip = null;

        // Full-screen scrim
        gui.fill(0, 0, width, height, COLOR_SCRIM);

        // Extracted side tabs (drawn before the book so the book's opaque cover
        // hides the base, leaving the icon + protrusion edge sticking out).
        renderBookmarkTabs(gui, mouseX, mouseY);

        // Book cover (textured) — full book is 320×216
        Compat.blit(gui, TEX_BOOK, bookX, bookY, 0, 0, BOOK_W, BOOK_H, BOOK_W, BOOK_H);

        // With no content, only the message and the tabs drawn above remain, and the cursor is
        // still updated.
        if (book == null || book.chapters.isEmpty()) {
            String err = "Handbook content not found.";
            gui.text(font, err, bookX + LEFT_PAGE_OFFSET_X, bookY + PAGE_TOP_OFFSET_Y, COLOR_BODY, false);
            updateCursor(mouseX, mouseY);
            return;
        }

        // Header row contains back, search, and chapter title.
        renderTopChrome(gui, mouseX, mouseY);

        // Search results replace both pages and the footer while search is open.
        if (searchActive) {
            renderSearchView(gui, mouseX, mouseY);
        } else {
            HandbookModel.PaginatedChapter ch = book.chapters.get(chapterIndex);
            // Safe by the clamping invariant: spreadIndex is within the current chapter's spreads.
            HandbookModel.BookSpread spread = ch.spreads.get(spreadIndex);

            if (spread.left != null) {
                renderPage(gui, spread.left, bookX + LEFT_PAGE_OFFSET_X, bookY + PAGE_TOP_OFFSET_Y, mouseX, mouseY);
            }
            if (spread.right != null) {
                renderPage(gui, spread.right, bookX + RIGHT_PAGE_OFFSET_X, bookY + PAGE_TOP_OFFSET_Y, mouseX, mouseY);
            }
            renderFooter(gui, ch, spread, mouseX, mouseY);
        }

        // Run last so the cursor reflects every rectangle added this frame.
        updateCursor(mouseX, mouseY);
    }

    /**
     * Draws a deferred tooltip captured during the main render pass. This is
     * called after all widgets/state rendering so tooltips always appear on
     * top regardless of call order.
     */
    private void renderDeferredTooltip(GuiGraphicsExtractor gui) {
        // An empty list is treated like no tooltip.
        if (pendingTooltip != null && !pendingTooltip.isEmpty()) {
            Compat.renderComponentTooltip(gui, font, pendingTooltip, pendingTooltipX, pendingTooltipY);
        }
    }

    /**
     * Only records the tooltip; drawing waits for renderDeferredTooltip so nothing drawn later can
     * cover it.
     */
    private void setTooltip(List<Component> lines, int mx, int my) {
        pendingTooltip = lines;
        pendingTooltipX = mx;
        pendingTooltipY = my;
    }

    // Bookmark tabs (side rail)
    private void renderBookmarkTabs(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        // Tabs hang off the left edge of the book, one per chapter, and are drawn before the cover
        // so the cover hides the tab base.
        if (book == null) {
            return;
        }
        for (int i = 0; i < book.chapters.size(); i++) {
            HandbookModel.PaginatedChapter ch = book.chapters.get(i);
            // No tab is marked active while search results are shown.
            boolean active = !searchActive && i == chapterIndex;
            int tabY = bookY + TAB_START_OFFSET_Y + i * TAB_STRIDE;

            // Hover detection rectangle: covers the tab body + protrusion
            boolean hovered = mouseX >= bookX - 24 && mouseX < bookX + 3
                    && mouseY >= tabY && mouseY < tabY + TAB_H;

            // Active tabs stick out 24, hovered 21, others 18; an inactive tab thus starts at
            // bookX − 18.
            int protrude = active ? 24 : (hovered ? 21 : 18);
            int tabX = bookX - protrude;

            // UV: 3 col (inactive, hover, active) × 6 row (color index)
            int colorRow = Math.floorMod(ch.def.tabColorIndex, 6);
            // Column 0, 1 or 2 for inactive, hover or active; the colour row above uses floorMod
            // so any index, even negative, lands in 0–5 (−1 → 5, 7 → 1). An active tab with colour
            // 2 samples u = 56, v = 48.
            int col = active ? 2 : (hovered ? 1 : 0);
            int u = col * TAB_W;
            int v = colorRow * TAB_H;

            Compat.blit(gui, TEX_TABS, tabX, tabY, u, v,
                    TAB_W, TAB_H, TAB_TEX_W, TAB_TEX_H);

            // Icon, centered-ish in the visible portion of the tab
            RcId iconId = RcId.tryParse(ch.def.iconTexture);
            // When the icon id does not parse, the tab is drawn without an icon.
            if (iconId != null) {
                HandbookCompat.blitFullScaled(gui, iconId, tabX + 4, tabY + 4, 16, 16, 16, 16);
            }

            // Copied to a final local for the lambda; clicking a tab opens that chapter at its
            // first spread and records history.
            final int targetCh = i;
            // The click area runs from tabX to bookX + 4, so an inactive tab's area is 22 wide and
            // 4 units of it lie over the cover.
            hitActions.add(new HitAction(tabX, tabY, protrude + 4, TAB_H,
                    () -> navigateTo(targetCh, 0, true)));
            if (hovered) {
                setTooltip(Collections.singletonList(Compat.literal(ch.title)), mouseX, mouseY);
            }
        }
    }

    // Top chrome: back + chapter title + search toggle
    private void renderTopChrome(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        // Header row sits 8 below the book's top edge, above the page content at offset 22.
        int topY = bookY + 8;

        // Back button (only if history has an entry)
        if (!history.isEmpty() && !searchActive) {
            // The back arrow only shows when there is history and search is closed; the same
            // condition shifts the title right.
            int bx = bookX + LEFT_PAGE_OFFSET_X - 2;
            boolean hovered = mouseX >= bx && mouseX < bx + 14 && mouseY >= topY && mouseY < topY + 12;
            // Back arrow is the "left" button in widgets.png at (0,24), 14×12
            Compat.blit(gui, TEX_WIDGETS, bx, topY,
                    hovered ? 14 : 0, 24, 14, 12, WIDGETS_TEX_W, WIDGETS_TEX_H);
            // Clicking the arrow pops one history entry.
            hitActions.add(new HitAction(bx, topY, 14, 12, this::navigateBack));
            if (hovered) {
                setTooltip(Collections.singletonList(Compat.translatable("handbook.wands.back")), mouseX, mouseY);
            }
        }

        // Chapter title (shifted right of the back button if shown)
        String headerLabel = searchActive
                ? Compat.translatable("handbook.wands.search_title").getString()
                : book.chapters.get(chapterIndex).title;
        // Title moves 16 right to clear the 14-wide back arrow; it is clipped to PAGE_W − 18
        // either way.
        int labelX = (!history.isEmpty() && !searchActive)
                ? bookX + LEFT_PAGE_OFFSET_X + 16
                : bookX + LEFT_PAGE_OFFSET_X;
        // Truncate if too long to fit
        String clippedHeader = font.plainSubstrByWidth(headerLabel, PAGE_W - 18);
        gui.text(font, clippedHeader, labelX, topY + 2, COLOR_MUTED, false);

        // Search toggle button (top-right of the book)
        int sx = bookX + BOOK_W - LEFT_PAGE_OFFSET_X - 12;
        // The search toggle starts at bookX + 320 − 18 − 12 = bookX + 290; its hover and click
        // area is 14×12.
        boolean searchHover = mouseX >= sx && mouseX < sx + 14
                && mouseY >= topY && mouseY < topY + 12;
        // The close icon is 12 wide, drawn 1 to the right inside the 14-wide area.
        if (searchActive) {
            // "close" X at widgets UV (56,24) 12×12
            Compat.blit(gui, TEX_WIDGETS, sx + 1, topY,
                    searchHover ? 68 : 56, 24, 12, 12, WIDGETS_TEX_W, WIDGETS_TEX_H);
            hitActions.add(new HitAction(sx, topY, 14, 12, () -> setSearchActive(false)));
            if (searchHover) {
                setTooltip(Collections.singletonList(Compat.translatable("handbook.wands.close_search")), mouseX, mouseY);
            }
        } else {
            // magnifier icon at (28, 24) 14×12
            Compat.blit(gui, TEX_WIDGETS, sx, topY,
                    searchHover ? 42 : 28, 24, 14, 12, WIDGETS_TEX_W, WIDGETS_TEX_H);
            hitActions.add(new HitAction(sx, topY, 14, 12, () -> setSearchActive(true)));
            if (searchHover) {
                setTooltip(Collections.singletonList(Compat.translatable("handbook.wands.search")), mouseX, mouseY);
            }
        }
    }

    // Footer: page numbers + prev/next controls
    private void renderFooter(GuiGraphicsExtractor gui, HandbookModel.PaginatedChapter ch,
            HandbookModel.BookSpread spread, int mouseX, int mouseY) {
        // Arrows sit 22 above the bottom edge of the book and page numbers 20 above it.
        int arrowY = bookY + BOOK_H - 22;
        int pageNumY = bookY + BOOK_H - 20;

        // Prev arrow UV (0,0), 20×12
        if (spreadIndex > 0) {
            // The previous arrow shows only when an earlier spread exists in this chapter, and the
            // next arrow only when a later one does.
            int px = bookX + LEFT_PAGE_OFFSET_X;
            boolean hovered = mouseX >= px && mouseX < px + 20
                    && mouseY >= arrowY && mouseY < arrowY + 12;
            Compat.blit(gui, TEX_WIDGETS, px, arrowY,
                    hovered ? 20 : 0, 0, 20, 12, WIDGETS_TEX_W, WIDGETS_TEX_H);
            hitActions.add(new HitAction(px, arrowY, 20, 12, () -> turnPage(-1)));
            if (hovered) {
                setTooltip(Collections.singletonList(Compat.translatable("handbook.wands.prev_page")), mouseX, mouseY);
            }
        }
        if (spreadIndex + 1 < ch.spreads.size()) {
            // The next arrow's right edge aligns with the right page margin: bookX + 320 − 18 − 20
            // = bookX + 282.
            int nx = bookX + BOOK_W - LEFT_PAGE_OFFSET_X - 20;
            boolean hovered = mouseX >= nx && mouseX < nx + 20
                    && mouseY >= arrowY && mouseY < arrowY + 12;
            Compat.blit(gui, TEX_WIDGETS, nx, arrowY,
                    hovered ? 20 : 0, 12, 20, 12, WIDGETS_TEX_W, WIDGETS_TEX_H);
            hitActions.add(new HitAction(nx, arrowY, 20, 12, () -> turnPage(1)));
            if (hovered) {
                setTooltip(Collections.singletonList(Compat.translatable("handbook.wands.next_page")), mouseX, mouseY);
            }
        }

        // Page numbers
        if (spread.left != null) {
            // Page numbers are centred under each page: a label 20 wide starts (132 − 20) / 2 = 56
            // into the page.
            String leftNum = spread.left.pageNumber + " / " + ch.totalPages;
            int w = font.width(leftNum);
            gui.text(font, leftNum,
                    bookX + LEFT_PAGE_OFFSET_X + (PAGE_W - w) / 2, pageNumY, COLOR_MUTED, false);
        }
        if (spread.right != null) {
            String rightNum = spread.right.pageNumber + " / " + ch.totalPages;
            int w = font.width(rightNum);
            gui.text(font, rightNum,
                    bookX + RIGHT_PAGE_OFFSET_X + (PAGE_W - w) / 2, pageNumY, COLOR_MUTED, false);
        }
    }

    // Search view (replaces page content)
    private void renderSearchView(GuiGraphicsExtractor gui, int mouseX, int mouseY) {
        // Lays results out as two columns of rows, replacing the pages.
        int lx = bookX + LEFT_PAGE_OFFSET_X;
        int rx = bookX + RIGHT_PAGE_OFFSET_X;
        int topY = bookY + PAGE_TOP_OFFSET_Y;

        // Reached only when the query matched nothing, since an empty query shows the default
        // entries.
        if (searchResults.isEmpty()) {
            String noRes = Compat.translatable("handbook.wands.no_results").getString();
            gui.text(font, noRes, lx, topY + 24, COLOR_MUTED, false);
            return;
        }

        // Rows are 26 tall. The first 5 go on the left page, starting 20 down to clear the 14-tall
        // search box; the next 6 fill the right page from its top. So at most 11 rows are drawn; i
        // = 6 lands on the right page at topY + 26.
        int rowH = 26;
        int leftMax = 5;
        int rightMax = 6;
        for (int i = 0; i < searchResults.size() && i < (leftMax + rightMax); i++) {
            HandbookModel.SearchEntry entry = searchResults.get(i);
            int ex = (i < leftMax) ? lx : rx;
            int ey = (i < leftMax) ? topY + 20 + i * rowH : topY + (i - leftMax) * rowH;

            // The hover and click band reaches 2 past each page edge and leaves 2 at the bottom of
            // the row for the separator.
            boolean hovered = mouseX >= ex - 2 && mouseX < ex + PAGE_W + 2
                    && mouseY >= ey && mouseY < ey + rowH - 2;
            if (hovered) {
                gui.fill(ex - 2, ey, ex + PAGE_W + 2, ey + rowH - 2, COLOR_SEARCH_ROW_HOVER);
            }
            // Separator
            gui.fill(ex, ey + rowH - 3, ex + PAGE_W, ey + rowH - 2, COLOR_HEADING_RULE);

            String titleTrim = font.plainSubstrByWidth(entry.title, PAGE_W - 2);
            gui.text(font, Compat.literal(titleTrim).withStyle(ChatFormatting.BOLD),
                    ex + 1, ey + 2, hovered ? COLOR_LINK_HOVER : COLOR_LINK, false);
            // The subtitle joins chapter title and snippet with " - " only when there is a
            // snippet, then is clipped to the page width.
            String sub = entry.chapterTitle + (entry.snippet.isEmpty() ? "" : " - " + entry.snippet);
            String subTrim = font.plainSubstrByWidth(sub, PAGE_W - 2);
            gui.text(font, subTrim, ex + 1, ey + 13, COLOR_MUTED, false);

            // Clicking a row jumps there with history; navigateTo also closes search.
            hitActions.add(new HitAction(ex - 2, ey, PAGE_W + 4, rowH - 2,
                    () -> navigateTo(entry.chapterIndex, entry.spreadIndex, true)));
        }
    }

    // Page content
    private void renderPage(GuiGraphicsExtractor gui, HandbookModel.BookPage page, int pageX, int pageY,
            int mouseX, int mouseY) {
        // Elements come with their y offsets already set, so this only draws; multi-line text
        // advances by line height + 2.
        final int lineH = font.lineHeight;
        final int stepH = lineH + 2;

        for (HandbookModel.LayoutElement elem : page.elements) {
            int ey = pageY + elem.y();

            if (elem instanceof HandbookModel.HeadingElement he) {
                int yCursor = ey;
                for (String line : he.lines) {
                    Component comp = Compat.literal(line).withStyle(ChatFormatting.BOLD);
                    gui.text(font, comp, pageX, yCursor, COLOR_HEADING, false);
                    yCursor += stepH;
                }
                // Only level-1 headings get the rule, drawn just under their last line.
                if (he.level == 1) {
                    gui.fill(pageX, yCursor, pageX + PAGE_W, yCursor + 1, COLOR_HEADING_RULE);
                }

            } else if (elem instanceof HandbookModel.RichLinesElement rle) {
                int baseX = pageX + rle.indentPx;
                int contentY = ey;

                // Callouts get a tinted box plus a 2-wide bar at the left, and their text is moved
                // 5 right and 2 down inside it.
                if (rle.isCallout) {
                    gui.fill(baseX, ey, pageX + PAGE_W, ey + rle.height, COLOR_CALLOUT_BG);
                    gui.fill(baseX, ey, baseX + 2, ey + rle.height, COLOR_CALLOUT_BAR);
                    baseX += 5;
                    contentY += 2;
                }

                // Bullet / numbered prefix sits on the first line only
                if (!rle.bulletPrefix.isEmpty()) {
                    // The prefix is drawn once, level with the first line, but baseX stays shifted
                    // for every line, giving a hanging indent.
                    gui.text(font, rle.bulletPrefix, baseX, contentY, COLOR_HEADING, false);
                    // Advances by the width of the prefix plus a space plus 1 unit of gap.
                    baseX += font.width(rle.bulletPrefix + " ") + 1;
                }

                int ly = contentY;
                for (HandbookModel.MeasuredLine line : rle.lines) {
                    renderMeasuredLine(gui, line, baseX, ly, mouseX, mouseY);
                    ly += line.height;
                }

            } else if (elem instanceof HandbookModel.ImageElement ie) {
                // Image position comes from layout; it is drawn 2 below the element top with a
                // 1-unit frame around it.
                int ix = pageX + ie.drawX;
                int iy = ey + 2;
                // Subtle frame
                gui.fill(ix - 1, iy - 1, ix + ie.drawW + 1, iy + ie.drawH + 1, COLOR_IMG_FRAME);
                RcId texId = RcId.tryParse(ie.textureId);
                // A false result means the cache could not draw this id, which includes an id that
                // did not parse; a placeholder with a centred "[image]" label is drawn instead.
                boolean drawn = imageCache.render(gui, texId, ix, iy, ie.drawW, ie.drawH);
                if (!drawn) {
                    // Missing or broken — draw a placeholder.
                    gui.fill(ix, iy, ix + ie.drawW, iy + ie.drawH, 0x337A5E3E);
                    String missing = "[image]";
                    int mw = font.width(missing);
                    gui.text(font, missing, ix + (ie.drawW - mw) / 2, iy + (ie.drawH - lineH) / 2,
                            COLOR_MUTED, false);
                }
                // Animation pause/play badge for animated images; click anywhere on
                // the image toggles pause, with a small badge in the corner.
                if (texId != null && imageCache.isAnimated(texId)) {
                    // Only animated images are clickable: a click anywhere on the image toggles
                    // pause. The badge shows while hovered or paused, so a paused image stays
                    // marked.
                    boolean hovered = mouseX >= ix && mouseX < ix + ie.drawW
                            && mouseY >= iy && mouseY < iy + ie.drawH;
                    hitActions.add(new HitAction(ix, iy, ie.drawW, ie.drawH,
                            () -> imageCache.togglePause(texId)));
                    if (hovered || imageCache.isPaused(texId)) {
                        // Badge at UV (80,24) while paused, (90,24) while playing
                        int badgeU = imageCache.isPaused(texId) ? 80 : 90;
                        // Badge is 10×10, placed 12 left of the image's right edge and 2 down.
                        Compat.blit(gui, TEX_WIDGETS, ix + ie.drawW - 12, iy + 2,
                                badgeU, 24, 10, 10, WIDGETS_TEX_W, WIDGETS_TEX_H);
                    }
                    if (hovered) {
                        setTooltip(Collections.singletonList(Compat.translatable(
                                imageCache.isPaused(texId) ? "handbook.wands.anim_resume" : "handbook.wands.anim_pause")),
                                mouseX, mouseY);
                    }
                }
                // Caption below (italic, muted)
                int cy = iy + ie.drawH + 3;
                // Captions start 3 below the image and are centred one by one.
                for (String cap : ie.captionLines) {
                    int cw = font.width(cap);
                    gui.text(font, Compat.literal(cap).withStyle(ChatFormatting.ITALIC),
                            pageX + (PAGE_W - cw) / 2, cy, COLOR_MUTED, false);
                    cy += stepH;
                }

            } else if (elem instanceof HandbookModel.TableElement te) {
                renderTable(gui, te, pageX, ey, mouseX, mouseY);

            } else if (elem instanceof HandbookModel.RecipeElement re) {
                renderRecipe(gui, re, pageX, ey, mouseX, mouseY);

            } else if (elem instanceof HandbookModel.ModeGridElement mge) {
                renderModeGrid(gui, mge, pageX, ey, mouseX, mouseY);

            } else if (elem instanceof HandbookModel.SpotlightElement se) {
                renderSpotlight(gui, se, pageX, ey, mouseX, mouseY);
            }
        }
    }

    /** Renders a single pre-measured line of spans starting at startX. */
    private void renderMeasuredLine(GuiGraphicsExtractor gui, HandbookModel.MeasuredLine line,
            int startX, int y, int mouseX, int mouseY) {
        // Span x offsets come from layout, so only drawing and hit areas are worked out here.
        final int lineH = font.lineHeight;
        for (HandbookModel.PositionedSpan ps : line.spans) {
            int sx = startX + ps.x;
            HandbookModel.Span s = ps.span;

            switch (s.kind) {
                case LINK -> {
                    // Link hover and click areas reach 1 above and below the text line so thin
                    // lines are easier to hit.
                    boolean hovered = mouseX >= sx && mouseX < sx + ps.width
                            && mouseY >= y - 1 && mouseY < y + lineH + 1;
                    Component comp = formatSpan(s);
                    gui.text(font, comp, sx, y, hovered ? COLOR_LINK_HOVER : COLOR_LINK, false);
                    if (hovered) {
                        gui.fill(sx, y + lineH - 1, sx + ps.width, y + lineH, COLOR_LINK_HOVER);
                    }
                    final String dest = s.target;
                    hitActions.add(new HitAction(sx, y - 1, ps.width, lineH + 2, () -> {
                        // The link is resolved at click time against the chapter open then, so
                        // relative links follow the current chapter; an unresolvable link does
                        // nothing.
                        HandbookModel.AnchorTarget target = book.resolveLink(chapterIndex, dest);
                        if (target != null) {
                            navigateTo(target.chapterIndex, target.spreadIndex, true);
                        }
                    }));
                }
                case CODE -> {
                    // The shaded box spans the full measured width; the text is inset by the same
                    // padding used when measuring, so the two line up.
                    gui.fill(sx, y - 1, sx + ps.width, y + lineH, COLOR_CODE_BG);
                    gui.text(font, s.text, sx + HandbookPaginator.CODE_PAD_X, y, COLOR_CODE_TEXT, false);
                }
                case KEY_BADGE -> {
                    // Keycap styling: border, background and a bottom shadow line.
                    int bw = ps.width - 2;
                    int bx = sx + 1;
                    int by = y - 1;
                    int bh = lineH + 1;
                    // Text equal to "Unbound" in any case gets the lighter ink and an explanatory
                    // tooltip.
                    boolean unbound = "Unbound".equalsIgnoreCase(s.text);
                    // 1px dark border ring
                    gui.fill(bx, by, bx + bw, by + bh, COLOR_KEY_BORDER);
                    // keycap fill, inset by 1px on all sides
                    gui.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, COLOR_KEY_BG);
                    // 1px bottom shadow line (3D keycap feel)
                    gui.fill(bx + 1, by + bh - 2, bx + bw - 1, by + bh - 1, COLOR_KEY_SHADOW);
                    gui.text(font, s.text, bx + HandbookPaginator.KEY_BADGE_PAD_X, y,
                            unbound ? COLOR_KEY_UNBOUND_TEXT : COLOR_KEY_TEXT, false);
                    if (unbound && mouseX >= bx && mouseX < bx + bw
                            && mouseY >= by && mouseY < by + bh) {
                        setTooltip(Collections.singletonList(
                                Compat.translatable("handbook.wands.unbound_tip")), mouseX, mouseY);
                    }
                }
                case INLINE_ITEM -> {
                    // The icon is drawn at 0.625 scale (16 → 10) only when the id gives an item
                    // other than air; the label after it is drawn either way.
                    Item item = Compat.getItemById(s.target);
                    if (item != null && item != Items.AIR) {
                        ItemStack stack = new ItemStack(item);
                        HandbookCompat.renderScaledItem(gui, stack, sx, y - 1, 0.625f); // 10x10
                        if (mouseX >= sx && mouseX < sx + ps.width
                                && mouseY >= y - 1 && mouseY < y + lineH + 1) {
                            setTooltip(Collections.singletonList(stack.getHoverName()), mouseX, mouseY);
                        }
                    }
                    gui.text(font, s.text, sx + HandbookPaginator.INLINE_ITEM_ICON_W, y, COLOR_HEADING, false);
                }
                // Plain text and any other span kind use body ink with bold and italic applied as
                // flagged.
                default -> {
                    gui.text(font, formatSpan(s), sx, y, COLOR_BODY, false);
                }
            }
        }
    }

    /**
     * Bold and italic are applied in turn, so both can be set at once.
     */
    private Component formatSpan(HandbookModel.Span s) {
        MutableComponent comp = Compat.literal(s.text);
        if (s.bold) {
            comp = comp.withStyle(ChatFormatting.BOLD);
        }
        if (s.italic) {
            comp = comp.withStyle(ChatFormatting.ITALIC);
        }
        return comp;
    }

    // Table
    private void renderTable(GuiGraphicsExtractor gui, HandbookModel.TableElement te,
            int pageX, int startY, int mouseX, int mouseY) {
        // Draws grid lines and backgrounds, then each cell's pre-measured lines, padded inside the
        // cell.
        int ry = startY;
        int cellPadX = HandbookPaginator.TABLE_CELL_PAD_X;
        int cellPadY = HandbookPaginator.TABLE_CELL_PAD_Y;

        // Top border
        gui.fill(pageX, ry, pageX + PAGE_W, ry + 1, COLOR_TABLE_GRID);
        // Counts body rows only, so the header does not shift the stripes: the 2nd, 4th, … body
        // rows are shaded.
        int bodyIndex = 0;
        for (HandbookModel.TableRowLayout row : te.rows) {
            if (row.isHeader) {
                gui.fill(pageX, ry, pageX + PAGE_W, ry + row.height, COLOR_TABLE_HEADER_BG);
            } else {
                // zebra stripe
                if ((bodyIndex & 1) == 1) {
                    gui.fill(pageX, ry, pageX + PAGE_W, ry + row.height, COLOR_TABLE_ROW_ALT);
                }
                bodyIndex++;
            }
            // column separators
            int cx = pageX;
            // Column widths drive the layout; a row with fewer cells than columns leaves the
            // remaining columns empty, and cells beyond the widths are not drawn.
            for (int c = 0; c < te.colWidths.length; c++) {
                int cw = te.colWidths[c];
                if (c > 0) {
                    gui.fill(cx, ry, cx + 1, ry + row.height, COLOR_TABLE_GRID);
                }
                if (c < row.cells.size()) {
                    int ly = ry + cellPadY;
                    for (HandbookModel.MeasuredLine line : row.cells.get(c)) {
                        renderMeasuredLine(gui, line, cx + cellPadX, ly, mouseX, mouseY);
                        ly += line.height;
                    }
                }
                cx += cw;
            }
            // Each row's bottom border doubles as the next row's top line.
            ry += row.height;
            gui.fill(pageX, ry, pageX + PAGE_W, ry + 1, COLOR_TABLE_GRID);
        }
    }

    // Recipe card
    private static final int RECIPE_TEX_U = 0;
    /**
     * The recipe card lives at (0, 40) on the widgets sheet and is 114×58.
     */
    private static final int RECIPE_TEX_V = 40;
    private static final int RECIPE_TEX_W = 114;
    private static final int RECIPE_TEX_H = 58;

    private void renderRecipe(GuiGraphicsExtractor gui, HandbookModel.RecipeElement re,
            int pageX, int startY, int mouseX, int mouseY) {
        // The optional title is centred above the card and pushes the card down by one line step
        // plus 1.
        final int stepH = font.lineHeight + 2;
        int y = startY;

        // Header
        if (!re.title.isEmpty()) {
            int tw = font.width(re.title);
            gui.text(font, Compat.literal(re.title).withStyle(ChatFormatting.BOLD),
                    pageX + (PAGE_W - tw) / 2, y, COLOR_HEADING, false);
            y += stepH + 1;
        }

        // Card frame (centered on page)
        int cardX = pageX + (PAGE_W - RECIPE_TEX_W) / 2;
        // The card is drawn before the recipe lookup, so an unknown recipe id still shows the
        // empty frame with a message over it.
        int cardY = y + 2;
        Compat.blit(gui, TEX_WIDGETS, cardX, cardY,
                RECIPE_TEX_U, RECIPE_TEX_V, RECIPE_TEX_W, RECIPE_TEX_H,
                WIDGETS_TEX_W, WIDGETS_TEX_H);

        // Recipes are looked up by id in the loaded book.
        HandbookModel.RecipeDef def = book.recipes.get(re.recipeId);
        if (def == null) {
            String miss = "Missing recipe: " + re.recipeId;
            gui.text(font, font.plainSubstrByWidth(miss, PAGE_W), pageX, cardY + 24, COLOR_MUTED, false);
            return;
        }

        // Slot 0 inner origin = (4,3); col stride 18, row stride 18.
        long cycleTick = HandbookImageCache.monotonicMillis() / 1200L; // ~1.2s per cycle
        // Slots are read row-major, at most 9. All slots share one tick that rises every 1200 ms,
        // so slots with several candidates switch together; a slot with 3 candidates shows
        // candidate tick % 3.
        for (int s = 0; s < Math.min(9, def.slots.size()); s++) {
            List<String> candidates = def.slots.get(s);
            if (candidates.isEmpty()) {
                continue;
            }
            // Cycle through the slot's candidates
            String itemId = candidates.get((int) (cycleTick % candidates.size()));
            // Unknown ids and air leave the slot empty.
            Item item = Compat.getItemById(itemId);
            if (item == null || item == Items.AIR) {
                continue;
            }
            // Slot 5 gives column 2, row 1, drawn at (cardX + 40, cardY + 21).
            int col = s % 3;
            int row = s / 3;
            int ix = cardX + 4 + col * 18;
            int iy = cardY + 3 + row * 18;
            ItemStack stack = new ItemStack(item);
            gui.item(stack, ix, iy);
            // The hover area extends 1 around the 16×16 item.
            if (mouseX >= ix - 1 && mouseX < ix + 17 && mouseY >= iy - 1 && mouseY < iy + 17) {
                setTooltip(Collections.singletonList(stack.getHoverName()), mouseX, mouseY);
            }
        }

        // Output slot (at right of grid)
        Item outItem = Compat.getItemById(def.outputItem);
        if (outItem != null && outItem != Items.AIR) {
            // Output sits right of the grid, level with its middle row (y offset 21).
            int ox = cardX + 91;
            int oy = cardY + 21;
            ItemStack outStack = new ItemStack(outItem, def.outputCount);
            gui.item(outStack, ox, oy);
            // Counts above 1 are drawn by hand with a shadow, right-aligned to the slot's right
            // edge.
            if (def.outputCount > 1) {
                String countStr = String.valueOf(def.outputCount);
                gui.text(font, countStr, ox + 17 - font.width(countStr), oy + 9, 0xFFFFFFFF, true);
            }
            if (mouseX >= ox - 2 && mouseX < ox + 18 && mouseY >= oy - 2 && mouseY < oy + 18) {
                setTooltip(Collections.singletonList(outStack.getHoverName()), mouseX, mouseY);
            }
        }
    }

    // Mode grid
    private void renderModeGrid(GuiGraphicsExtractor gui, HandbookModel.ModeGridElement mge,
            int pageX, int startY, int mouseX, int mouseY) {
        // Tiles fill row by row: with 3 columns, entry 4 is column 1, row 1, at (pageX + tileW +
        // gap, startY + tileH + gap).
        for (int i = 0; i < mge.entries.size(); i++) {
            HandbookModel.ModeGridEntry entry = mge.entries.get(i);
            int col = i % mge.cols;
            int row = i / mge.cols;
            int tx = pageX + col * (mge.tileW + mge.gap);
            int ty = startY + row * (mge.tileH + mge.gap);

            boolean hovered = mouseX >= tx && mouseX < tx + mge.tileW
                    && mouseY >= ty && mouseY < ty + mge.tileH;
            int border = hovered ? COLOR_TILE_BORDER_HOVER : COLOR_TILE_BORDER;
            int bg = hovered ? COLOR_TILE_HOVER : COLOR_TILE_BG;
            // The border colour fills the whole tile and the background is inset by 1, leaving a
            // 1-unit outline.
            gui.fill(tx, ty, tx + mge.tileW, ty + mge.tileH, border);
            gui.fill(tx + 1, ty + 1, tx + mge.tileW - 1, ty + mge.tileH - 1, bg);

            RcId iconId = RcId.tryParse(entry.iconTexture);
            if (iconId != null) {
                // The 16×16 icon texture is drawn at 14×14, centred horizontally, 3 below the tile
                // top.
                int iconX = tx + (mge.tileW - 14) / 2;
                int iconY = ty + 3;
                HandbookCompat.blitFullScaled(gui, iconId, iconX, iconY, 14, 14, 16, 16);
            }

            // Labels are clipped to the tile width minus 4 and centred, 10 above the tile bottom.
            String label = font.plainSubstrByWidth(entry.label, mge.tileW - 4);
            int lw = font.width(label);
            gui.text(font, label, tx + (mge.tileW - lw) / 2,
                    ty + mge.tileH - 10,
                    hovered ? COLOR_HEADING : COLOR_BODY, false);

            final String link = entry.targetLink;
            // Like text links, the tile target is resolved at click time against the current
            // chapter.
            hitActions.add(new HitAction(tx, ty, mge.tileW, mge.tileH, () -> {
                HandbookModel.AnchorTarget target = book.resolveLink(chapterIndex, link);
                if (target != null) {
                    navigateTo(target.chapterIndex, target.spreadIndex, true);
                }
            }));
            if (hovered) {
                setTooltip(Collections.singletonList(Compat.literal(entry.label)), mouseX, mouseY);
            }
        }
    }

    // Item spotlight
    private void renderSpotlight(GuiGraphicsExtractor gui, HandbookModel.SpotlightElement se,
            int pageX, int startY, int mouseX, int mouseY) {
        // A framed box with the item on the left and title plus subtitle lines on the right.
        final int stepH = font.lineHeight + 2;

        // Frame
        gui.fill(pageX, startY, pageX + PAGE_W, startY + se.height, COLOR_TILE_BORDER);
        gui.fill(pageX + 1, startY + 1, pageX + PAGE_W - 1, startY + se.height - 1, COLOR_TILE_BG);

        // Item icon on the left
        int ix = pageX + 5;
        // The item is centred vertically: a 30-tall spotlight puts it (30 − 16) / 2 = 7 below the
        // top.
        int iy = startY + (se.height - 16) / 2;
        Item item = Compat.getItemById(se.itemId);
        if (item != null && item != Items.AIR) {
            ItemStack stack = new ItemStack(item);
            gui.item(stack, ix, iy);
            if (mouseX >= ix - 2 && mouseX < ix + 18 && mouseY >= iy - 2 && mouseY < iy + 18) {
                setTooltip(Collections.singletonList(stack.getHoverName()), mouseX, mouseY);
            }
        }

        // Title + subtitle on the right
        int tx = pageX + 26;
        // The title starts 26 from the page edge, clear of the icon, and is clipped to PAGE_W −
        // 30.
        int ty = startY + 4;
        String titleStr = font.plainSubstrByWidth(se.title, PAGE_W - 30);
        gui.text(font, Compat.literal(titleStr).withStyle(ChatFormatting.BOLD),
                tx, ty, COLOR_HEADING, false);
        ty += stepH;
        for (String sub : se.subtitleLines) {
            gui.text(font, sub, tx, ty, COLOR_MUTED, false);
            ty += stepH;
        }
    }

    // Cursor handling
    private void updateCursor(int mouseX, int mouseY) {
        // Hand cursor whenever the mouse is over any rectangle collected this frame, including
        // tabs, links, tiles and animated images.
        boolean overInteractive = false;
        for (HitAction act : hitActions) {
            if (act.contains(mouseX, mouseY)) {
                overInteractive = true;
                break;
            }
        }
        // Calls HandbookCompat only on a change, using cursorIsHand as the last state sent.
        if (overInteractive != cursorIsHand) {
            cursorIsHand = overInteractive;
            HandbookCompat.setHandCursor(overInteractive);
        }
    }

    // Input
    @Override
    public boolean mouseClicked(MouseButtonEvent mouseButtonEvent, boolean doubleClick) {
        // Uses the click list from the last rendered frame, so the areas match what was on screen.
        int mouseX = (int) mouseButtonEvent.x();
        int mouseY = (int) mouseButtonEvent.y();
        int button = mouseButtonEvent.button();
        // Clicks on the visible search box go to it first: a right click (button 1) clears it,
        // then focus is set and the event forwarded so the caret moves.
        if (searchActive && searchBox != null) {
            int sx = searchBox.getX();
            int sy = searchBox.getY();
            if (mouseX >= sx && mouseX < sx + searchBox.getWidth()
                    && mouseY >= sy && mouseY < sy + searchBox.getHeight()) {
                if (button == 1) {
                    searchBox.setValue("");
                }
                setFocused(searchBox);
                searchBox.setFocused(true);
                searchBox.mouseClicked(mouseButtonEvent, doubleClick);
                return true;
            }
        }

        // Left clicks run the first match scanning from the end of the list, so elements added
        // later win overlaps. Right click or mouse button 4 (index 3) goes back when history
        // exists and search is closed.
        if (button == 0) {
            // Iterate hit actions in reverse so later (top-most) widgets win.
            for (int i = hitActions.size() - 1; i >= 0; i--) {
                HitAction act = hitActions.get(i);
                if (act.contains(mouseX, mouseY)) {
                    act.onClick.run();
                    return true;
                }
            }
        } else if ((button == 3 || button == 1) && !history.isEmpty() && !searchActive) {
            // Mouse4 / right-click: back.
            navigateBack();
            return true;
        }
        // Unhandled clicks go to the superclass, which passes them to widgets.
        return super.mouseClicked(mouseButtonEvent, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel down (negative scrollY) turns forward and wheel up turns back; while searching,
        // scrolling goes to the superclass.
        if (!searchActive) {
            if (scrollY < 0) {
                turnPage(1);
                return true;
            }
            if (scrollY > 0) {
                turnPage(-1);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Order matters: Ctrl+F is checked first, then search-mode keys, then close, paging and
        // back.
        int keyCode = keyEvent.key();
        // Ctrl+F toggles search from either mode, even while the box has focus.
        if (Compat.hasControlDown() && keyCode == InputConstants.KEY_F) {
            setSearchActive(!searchActive);
            return true;
        }
        // In search mode Escape closes search rather than the screen.
        if (searchActive && searchBox != null) {
            if (keyCode == InputConstants.KEY_ESCAPE) {
                setSearchActive(false);
                return true;
            }
            if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
                // Enter opens the first result; with no results it falls through to the box.
                if (!searchResults.isEmpty()) {
                    HandbookModel.SearchEntry first = searchResults.get(0);
                    navigateTo(first.chapterIndex, first.spreadIndex, true);
                    return true;
                }
            }
            // A focused box consumes every other key, so paging, back and close keys do nothing
            // while typing; Ctrl+F is taken above.
            if (searchBox.isFocused()) {
                searchBox.keyPressed(keyEvent);
                return true;
            }
        }
        // Outside search, Escape or the mod's handbook key closes the screen; the key binding may
        // be null, which is checked.
        if (keyCode == InputConstants.KEY_ESCAPE || (WandsModClient.handbook_km != null && WandsModClient.handbook_km.matches(keyEvent))) {
            onClose();
            return true;
        }
        // Left/PageUp and Right/PageDown turn pages; turnPage ignores them at chapter ends.
        if (keyCode == InputConstants.KEY_LEFT || keyCode == InputConstants.KEY_PAGEUP) {
            turnPage(-1);
            return true;
        }
        if (keyCode == InputConstants.KEY_RIGHT || keyCode == InputConstants.KEY_PAGEDOWN) {
            turnPage(1);
            return true;
        }
        // Backspace goes back only when history exists; otherwise it goes to the superclass.
        if (keyCode == InputConstants.KEY_BACKSPACE && !history.isEmpty()) {
            navigateBack();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean charTyped(CharacterEvent charEvent) {
        // Typed characters reach the box only while it is focused and search is open.
        if (searchActive && searchBox != null && searchBox.isFocused()) {
            return searchBox.charTyped(charEvent);
        }
        return super.charTyped(charEvent);
    }
}
