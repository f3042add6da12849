package net.ralroto.wands.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.client.render.ClientRender;
import net.ralroto.wands.client.screens.BlueprintSelectorScreen;
import net.ralroto.wands.compat.Compat;
import net.ralroto.wands.items.BlueprintItem;
import net.ralroto.wands.items.WandItem;
import net.ralroto.wands.networking.ClientNetworking;
import net.ralroto.wands.utils.WandUtils;
import net.ralroto.wands.wand.InventoryManager;
import net.ralroto.wands.wand.WandProps;

/**
 * Unified blueprint carousel.
 *
 * <p>
 * <b>Tick</b> -- HOLD decision only. Press the blueprint key and:
 * <ul>
 * <li>SHIFT down when the press starts -> open the full BlueprintSelectorScreen</li>
 * <li>No SHIFT, held for at least HOLD_THRESHOLD ticks -> open this carousel</li>
 * </ul>
 *
 * <p>
 * <b>Tap cycle</b> -- stateless. Builds the list from current inventory, finds
 * whichever entry is active right now, steps forward.
 *
 * <p>
 * <b>Inside screen</b> -- holds the list built at open time. When the
 * blueprint key is released the current selection is committed and the screen
 * closes. The carousel also closes as soon as the wand is no longer in the
 * main hand.
 */
public class BlueprintCarouselScreen extends Screen {

    public static class CarouselEntry {
        public final String id; // "" = copied-buffer sentinel
        public final String name;
        public final String info;
        public final ItemStack iconStack;

        public CarouselEntry(String id, String name, String info, ItemStack iconStack) {
            this.id = id;
            this.name = name;
            this.info = info;
            this.iconStack = iconStack;
        }
    }

    // How many ticks the blueprint key must be held with NO shift before the
    // carousel opens. Used by clientTick() to distinguish a quick tap from a hold.
    private static final int HOLD_THRESHOLD = 4;

    // Layout constants
    private static final int VISIBLE_CARDS = 5;
    private static final int CARD_W = 84;
    private static final int CARD_H = 54;
    private static final int CARD_GAP = 6;
    private static final int PANEL_PADDING = 10;

    // Colours
    private static final int COLOR_SCRIM = 0x80000000;
    private static final int COLOR_CARD_NORMAL = 0xE6282828;
    private static final int COLOR_CARD_HIGHLIGHT = 0xE6506880;
    private static final int COLOR_ACTIVE_BORDER = 0xFF44CC44;
    private static final int COLOR_HIGHLIGHT_BORDER = 0xFFFFFFFF;
    private static final int COLOR_HINT_TEXT = 0xFF999999;

    // ---- State -----------------------------------------------------------------
    private static int holdStartTick = -1; // -1 = key not currently held
    private static boolean holdTriggered = false; // true once a screen opened for this hold

    private final ItemStack wand;

    // Built once when the screen opens; not rebuilt while the key is held.
    private final List<CarouselEntry> entries = new ArrayList<>();

    private int selectedIndex = 0;
    // Keys held on the previous tick, used to detect fresh presses.
    private final Set<Integer> prevArrowState = new HashSet<>();

    // ---- Construction ----------------------------------------------------------

    public BlueprintCarouselScreen(ItemStack wand) {
        // The title is drawn manually in extractBackground(), so the screen title is left empty.
        super(Component.empty());
        this.wand = wand;
        buildEntries();
    }

    /** Scan inventory and build the entry list, pre-selecting the active one. */
    private void buildEntries() {
        entries.clear();
        Minecraft client = Minecraft.getInstance();

        int copyCount = (ClientRender.wand != null && ClientRender.wand.copy_paste_buffer != null)
                ? ClientRender.wand.copy_paste_buffer.size()
                : 0;
        if (copyCount > 0) {
            entries.add(new CarouselEntry("", "Copied Buffer", copyCount + " blks", new ItemStack(Items.PAPER)));
        }

        if (client.player != null) {
            List<InventoryManager.BlueprintEntry> bpList = InventoryManager.findBlueprints(client.player);
            for (var bp : bpList) {
                if (bp.id.isEmpty())
                    continue;
                String name = BlueprintItem.getBlueprintName(bp.stack);
                if (name.isEmpty())
                    name = bp.stack.getHoverName().getString();
                int count = BlueprintItem.getTotalBlockCount(bp.stack);
                int[] sz = BlueprintItem.getDimensions(bp.stack);
                // The dimensions array is indexed 0 to 2 and needs at least three elements.
                String info = (count > 0) ? (count + " (" + sz[0] + "x" + sz[1] + "x" + sz[2] + ")") : "Empty";
                entries.add(new CarouselEntry(bp.id, name, info, bp.stack));
            }
        }

        // The fallback entry keeps the list non-empty, so selectedIndex, the title count and the
        // card loop always have at least one entry to work with.
        if (entries.isEmpty()) {
            entries.add(new CarouselEntry("", "Copied Buffer", "Empty", new ItemStack(Items.PAPER)));
        }

        // The copied-buffer entry uses the empty id, so an empty active id selects it. If nothing
        // matches, index 0 is kept.
        String activeId = (ClientRender.wand != null) ? ClientRender.wand.getActiveBlueprintId() : "";
        selectedIndex = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id.equals(activeId)) {
                selectedIndex = i;
                break;
            }
        }
    }

    // ---- WandsModClient bridge (static utility) --------------------------------

    /**
     * Returns true if the given key should be consumed by this feature. Kept
     * static so callers don't need an instance reference.
     */
    public static boolean consumesKey(WandsMod.WandKeys key) {
        // The blueprint key is always consumed, whether or not any screen is open.
        if (key == WandsMod.WandKeys.BLUEPRINT)
            return true;
        // While the carousel is open, arrow keys are consumed so that carousel
        // navigation doesn't also fire wand key callbacks.
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof BlueprintCarouselScreen) {
            switch (key) {
                case N_INC, N_DEC, M_INC, M_DEC -> {
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    // ---- Client tick: hold detection + screen opening --------------------------

    public static void clientTick() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            resetHold();
            return;
        }

        Screen screen = Minecraft.getInstance().gui.screen();
        // The hold state is left untouched here so holdTriggered stays true while the carousel is
        // up. The carousel's own tick() commits on release.
        if (screen instanceof BlueprintCarouselScreen) {
            // Inside the carousel screen itself; its tick() handles release detection.
            return;
        }
        // Any other screen, including the selector opened with SHIFT, clears the hold, so the next
        // press starts fresh.
        if (screen != null) {
            // Some other screen is open; don't poll blueprint hold in the background.
            resetHold();
            return;
        }

        ItemStack mainHand = client.player.getMainHandItem();
        boolean holdingWand = mainHand != null && !mainHand.isEmpty() && mainHand.getItem() instanceof WandItem;
        if (!holdingWand) {
            resetHold();
            return;
        }

        long window = Compat.getWindow();
        int bpKeyCode = getBlueprintKeyCode();
        // Missing mappings come back as -1 from getBlueprintKeyCode(). Any non-positive code
        // disables hold detection.
        if (bpKeyCode <= 0) {
            resetHold();
            return;
        }

        boolean bpKeyPressed = Compat.isKeyDown(window, bpKeyCode);
        int currentTick = client.gui.hud.getGuiTicks(); // GUI tick counter

        if (bpKeyPressed) {
            // SHIFT down when the press starts opens the full selector immediately.
            if (Compat.hasShiftDown()) {
                // Only the first SHIFT tick of a press opens the selector. holdTriggered is set so
                // that releasing the key does not also count as a tap.
                if (holdStartTick == -1) {
                    holdStartTick = currentTick;
                    holdTriggered = true;
                    client.gui.setScreen(new BlueprintSelectorScreen());
                }
                return;
            }

            if (holdStartTick == -1) {
                holdStartTick = currentTick;
                holdTriggered = false;
            } else if (!holdTriggered && (currentTick - holdStartTick) >= HOLD_THRESHOLD) {
                holdTriggered = true;
                client.gui.setScreen(new BlueprintCarouselScreen(mainHand));
            }
        } else {
            // Key released. If we never held long enough, this is a tap, cycle right now.
            if (holdStartTick != -1 && !holdTriggered) {
                tapCycle(client, mainHand);
            }
            resetHold();
        }
    }

    private static void resetHold() {
        holdStartTick = -1;
        holdTriggered = false;
    }

    /**
     * Tap cycle: stateless. Re-scan inventory every time, find what's active now,
     * step to the next one.
     */
    private static void tapCycle(Minecraft client, ItemStack wandStack) {
        if (client.player == null || ClientRender.wand == null)
            return;

        // Unlike buildEntries(), this list has no placeholder entry. With no buffer and no
        // blueprints, the player gets a message and nothing is committed.
        List<CarouselEntry> list = cycleEntries(client);
        if (list.isEmpty()) {
            Compat.displayClientMessage(client.player, Compat.translatable("wands.message.no_blueprints"), true);
            return;
        }

        String currentId = ClientRender.wand.getActiveBlueprintId();
        int currIdx = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(currentId)) {
                currIdx = i;
                break;
            }
        }
        // When the active id is not in the list, currIdx stays -1, so the cycle lands on the first
        // entry. With 3 entries and currIdx 2, the next index wraps to 0.
        int nextIdx = (currIdx + 1) % list.size();
        CarouselEntry chosen = list.get(nextIdx);
        commitSelection(client, wandStack, chosen);
    }

    /**
     * The tap cycle's list, also shown by the selector: the copied buffer when it holds blocks,
     * then each blueprint that has an id, with its label.
     */
    public static List<CarouselEntry> cycleEntries(Minecraft client) {
        List<CarouselEntry> list = new ArrayList<>();
        int copyCount = (ClientRender.wand.copy_paste_buffer != null) ? ClientRender.wand.copy_paste_buffer.size() : 0;
        if (copyCount > 0) {
            list.add(new CarouselEntry("", "Copied Buffer (" + copyCount + " blocks)", "", new ItemStack(Items.PAPER)));
        }
        for (var bp : InventoryManager.findBlueprints(client.player)) {
            // Blueprints with an empty id are skipped because the empty id is reserved for the
            // copied buffer.
            if (bp.id.isEmpty())
                continue;
            list.add(new CarouselEntry(bp.id, BlueprintItem.getDisplayLabel(bp.stack), "", bp.stack));
        }
        return list;
    }

    /** Apply a selected entry: set active, sync to server, switch to PASTE. */
    public static void commitSelection(Minecraft client, ItemStack wandStack, CarouselEntry chosen) {
        if (ClientRender.wand == null || chosen == null)
            return;
        ClientRender.wand.setActiveBlueprintId(chosen.id);
        ClientNetworking.SendBlueprintAction(3, chosen.id, "");

        // Selecting a blueprint switches the wand to paste mode if it isn't already.
        if (WandUtils.is_wand(wandStack) && WandProps.getMode(wandStack) != WandProps.Mode.PASTE) {
            WandProps.switchMode(wandStack, WandProps.Mode.PASTE);
            ClientNetworking.SendWand(wandStack);
        }

        if (client.player != null && !WandsMod.config.disable_info_messages) {
            Compat.displayClientMessage(client.player, Compat.literal("Blueprint: " + chosen.name), true);
        }
    }

    // ---- Screen behaviour ------------------------------------------------------

    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Closing is handled in tick() and on release, so the default escape handling is turned off.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void tick() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            this.onClose();
            return;
        }

        // Close the moment the wand leaves the main hand.
        ItemStack mainHand = client.player.getMainHandItem();
        boolean holdingWand = mainHand != null && !mainHand.isEmpty() && mainHand.getItem() instanceof WandItem;
        if (!holdingWand) {
            this.onClose();
            return;
        }

        long window = Compat.getWindow();

        int bpKeyCode = getBlueprintKeyCode();
        // Release is only checked when the key has a valid code. Without one, the screen stays
        // open until another close path fires.
        if (bpKeyCode > 0 && !Compat.isKeyDown(window, bpKeyCode)) {
            // This bounds check guards the commit against an index outside the entry list.
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                commitSelection(client, this.wand, entries.get(selectedIndex));
            }
            this.onClose();
            return;
        }

        if (Compat.isKeyDown(window, InputConstants.KEY_ESCAPE)) {
            this.onClose();
            return;
        }

        handleArrowKeys(window);
    }

    private void handleArrowKeys(long window) {
        int rightKey = getArrowKeyCode(WandsMod.WandKeys.M_INC);
        int leftKey = getArrowKeyCode(WandsMod.WandKeys.M_DEC);
        int upKey = getArrowKeyCode(WandsMod.WandKeys.N_INC);
        int downKey = getArrowKeyCode(WandsMod.WandKeys.N_DEC);

        // Both edge checks run against the previous tick's key set before that set is rebuilt.
        // Pressing forward and back on the same tick therefore cancels out.
        if (checkKeyEdge(window, rightKey) || checkKeyEdge(window, downKey)) {
            if (!entries.isEmpty()) {
                selectedIndex = (selectedIndex + 1) % entries.size();
            }
        }
        if (checkKeyEdge(window, leftKey) || checkKeyEdge(window, upKey)) {
            if (!entries.isEmpty()) {
                // Adding the size keeps the value non-negative before the modulo. Index 0 of 5
                // gives (0 - 1 + 5) % 5 = 4.
                selectedIndex = (selectedIndex - 1 + entries.size()) % entries.size();
            }
        }

        // The set is rebuilt after navigation, so the next tick's edge check compares against this
        // tick's key state.
        prevArrowState.clear();
        addIfPressed(window, rightKey);
        addIfPressed(window, leftKey);
        addIfPressed(window, upKey);
        addIfPressed(window, downKey);
    }

    private boolean checkKeyEdge(long window, int keyCode) {
        if (keyCode <= 0)
            return false;
        return Compat.isKeyDown(window, keyCode) && !prevArrowState.contains(keyCode);
    }

    private void addIfPressed(long window, int keyCode) {
        if (keyCode > 0 && Compat.isKeyDown(window, keyCode))
            prevArrowState.add(keyCode);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!entries.isEmpty()) {
            // A negative scrollY, which is wheel down, moves forward. The event is consumed
            // whenever there are entries.
            if (scrollY < 0) {
                this.selectedIndex = (this.selectedIndex + 1) % entries.size();
            } else if (scrollY > 0) {
                this.selectedIndex = (this.selectedIndex - 1 + entries.size()) % entries.size();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ---- Rendering ------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float delta) {
        Font font = this.font;
        int screenW = this.width;
        int screenH = this.height;

        int count = this.entries.size();
        int shown = Math.min(VISIBLE_CARDS, count);

        // The row width covers the visible cards plus the gaps between them. Five cards give 5 *
        // 84 + 4 * 6 = 444.
        int rowW = shown * CARD_W + Math.max(0, shown - 1) * CARD_GAP;
        int titleH = font.lineHeight + 6;
        int hintH = font.lineHeight + 6;
        // The panel is at least 180 wide, so a single card still leaves room for the title and
        // hint.
        int panelW = Math.max(180, rowW + PANEL_PADDING * 2);
        int panelH = PANEL_PADDING + titleH + CARD_H + hintH + PANEL_PADDING;
        int panelX = (screenW - panelW) / 2;
        int panelY = (screenH - panelH) / 2;

        // Scrim over the whole screen
        gui.fill(0, 0, screenW, screenH, COLOR_SCRIM);

        // Panel background
        gui.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xE61A1A1A);

        // Title
        String title = Compat.translatable("screen.wands.blueprint_carousel.title").getString()
                + " (" + (selectedIndex + 1) + "/" + count + ")";
        int titleW = font.width(title);
        gui.text(font, title, panelX + (panelW - titleW) / 2, panelY + PANEL_PADDING, 0xFFFFFFFF);

        // Visible window around the selected entry
        int startIdx = 0;
        if (count > VISIBLE_CARDS) {
            // Keeps the selected card in the middle slot when possible, clamped to the list ends.
            // For example, with 8 entries and index 6 selected, start is min(3, 4) = 3, so entries
            // 3 to 7 are shown.
            startIdx = Math.max(0, Math.min(count - VISIBLE_CARDS, selectedIndex - 2));
        }

        int cardsStartX = panelX + (panelW - rowW) / 2;
        int cardsY = panelY + PANEL_PADDING + titleH;

        String activeId = (ClientRender.wand != null) ? ClientRender.wand.getActiveBlueprintId() : "";

        for (int i = 0; i < shown; i++) {
            int entryIdx = startIdx + i;
            CarouselEntry entry = entries.get(entryIdx);
            int cx = cardsStartX + i * (CARD_W + CARD_GAP);
            int cy = cardsY;

            // Hovering a card overwrites selectedIndex on every frame, so while the pointer rests
            // on a card, arrow and scroll changes are replaced by the hovered entry before the
            // next release check.
            if (mouseX >= cx && mouseX < cx + CARD_W && mouseY >= cy && mouseY < cy + CARD_H) {
                this.selectedIndex = entryIdx;
            }

            boolean isSelected = (entryIdx == this.selectedIndex);
            boolean isActive = entry.id.equals(activeId);

            int bg = isSelected ? COLOR_CARD_HIGHLIGHT : COLOR_CARD_NORMAL;
            gui.fill(cx, cy, cx + CARD_W, cy + CARD_H, bg);

            // The selection highlight takes precedence over the active-entry border, so a card
            // that is both shows the white border.
            if (isSelected) {
                drawBorder(gui, cx, cy, CARD_W, CARD_H, COLOR_HIGHLIGHT_BORDER);
            } else if (isActive) {
                drawBorder(gui, cx, cy, CARD_W, CARD_H, COLOR_ACTIVE_BORDER);
            }

            int iconSize = 16;
            int iconX = cx + (CARD_W - iconSize) / 2;
            int iconY = cy + 6;
            gui.item(entry.iconStack, iconX, iconY);

            String shortName = font.plainSubstrByWidth(entry.name, CARD_W - 6);
            int nw = font.width(shortName);
            gui.text(font, shortName, cx + (CARD_W - nw) / 2, cy + 26, 0xFFFFFFFF);

            String shortInfo = font.plainSubstrByWidth(entry.info, CARD_W - 6);
            int iw = font.width(shortInfo);
            gui.text(font, shortInfo, cx + (CARD_W - iw) / 2, cy + 38, 0xFFBBBBBB);
        }

        // Hint line
        String keyName = WandsModClient.getKeyName(WandsMod.WandKeys.BLUEPRINT);
        String hint = "Scroll wheel / Arrows  |  Release [" + keyName + "] to select";
        int hintW = font.width(hint);
        // The hint is centred vertically in the space between the card row and the panel bottom.
        int hintY = cardsY + CARD_H + (panelY + panelH - cardsY - CARD_H - font.lineHeight) / 2;
        gui.text(font, hint, panelX + (panelW - hintW) / 2, hintY, COLOR_HINT_TEXT);
    }

    @Override
    public void onClose() {
        // The hold state is kept until the key is released (clientTick resets it then), so a close
        // with Esc while the key is still down is not taken for a tap.
        super.onClose();
    }

    // ---- Utilities -------------------------------------------------------------

    private static void drawBorder(GuiGraphicsExtractor gui, int x, int y, int w, int h, int color) {
        gui.fill(x, y, x + w, y + 1, color);
        gui.fill(x, y + h - 1, x + w, y + h, color);
        gui.fill(x, y, x + 1, y + h, color);
        gui.fill(x + w - 1, y, x + w, y + h, color);
    }

    private static int getBlueprintKeyCode() {
        KeyMapping km = WandsModClient.reverseKeys.get(WandsMod.WandKeys.BLUEPRINT);
        return (km == null) ? -1 : Compat.getKeyCode(km);
    }

    private static int getArrowKeyCode(WandsMod.WandKeys key) {
        KeyMapping km = WandsModClient.reverseKeys.get(key);
        return (km == null) ? -1 : Compat.getKeyCode(km);
    }
}
