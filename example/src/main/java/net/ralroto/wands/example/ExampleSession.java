/*
 * Runs a scripted client session and prints what each step produced. main starts the client, loads
 * both mod entry classes, fills the server player's inventory, then alternates key presses, item
 * use and ticks with calls to show. show renders a frame, groups drawn text by row, and prints the
 * open screen, the active blueprint and the wand mode on both client and server. The static mc
 * field is the one piece of shared state, so main must set it before show runs. item and blueprint
 * look up ids that WandsMod registers from its RegisterEvent listener, so they are called only
 * after ModLoader.load.
 */
package net.ralroto.wands.example;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.client.WandsModClient;
import net.ralroto.wands.client.render.ClientRender;
import net.ralroto.wands.items.BlueprintItem;
import net.ralroto.wands.wand.CopyBuffer;
import net.ralroto.wands.wand.InventoryManager;
import net.ralroto.wands.wand.WandProps;

/**
 * Plays the game's part for a short session: starts the stand-in game, loads the mod as NeoForge
 * would, gives the player a wand and two blueprints, then drives ticks and input. After each step
 * it prints what the screen drew and the wand's state.
 */
public final class ExampleSession {
    /**
     * These raw key codes match the defaults WandsModClient gives the BLUEPRINT mapping (B) and
     * the handbook mapping (H).
     */
    private static final int KEY_BLUEPRINT = InputConstants.KEY_B;
    private static final int KEY_HANDBOOK = InputConstants.KEY_H;

    /**
     * Set once at the start of main and read by show on every step.
     */
    private static Minecraft mc;

    private ExampleSession() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        mc = Minecraft.start();
        ModLoader.load(Dist.CLIENT, WandsMod.class, WandsModClient.class);

        // Items go into the server player's inventory in this order; show reads slot 0 as the
        // wand, and the step that sets selected to 1 expects the first blueprint there.
        var inventory = mc.serverPlayer().getInventory();
        inventory.add(item("wand"));
        // Positions are relative to the copy origin, so this is three cobblestone blocks in a row
        // along x.
        inventory.add(blueprint("Garden wall", List.of(
                new CopyBuffer(new BlockPos(0, 0, 0), Blocks.COBBLESTONE.defaultBlockState()),
                new CopyBuffer(new BlockPos(1, 0, 0), Blocks.COBBLESTONE.defaultBlockState()),
                new CopyBuffer(new BlockPos(2, 0, 0), Blocks.COBBLESTONE.defaultBlockState()))));
        inventory.add(blueprint("Watch post", List.of(
                new CopyBuffer(new BlockPos(0, 0, 0), Blocks.OAK_LOG.defaultBlockState()),
                new CopyBuffer(new BlockPos(0, 1, 0), Blocks.OAK_LOG.defaultBlockState()),
                new CopyBuffer(new BlockPos(0, 2, 0), Blocks.GLASS.defaultBlockState()))));
        mc.tick();
        show("The player holds a wand; two blueprints are in the inventory");

        // A tap: the key is down for exactly one tick, then released, followed by one more tick.
        mc.pressKey(KEY_BLUEPRINT);
        mc.tick();
        mc.releaseKey(KEY_BLUEPRINT);
        mc.tick();
        show("Tap the blueprint key");

        // Unlike the tap, the key stays down for five ticks and through the next step, until it is
        // released before the "Release the blueprint key" step.
        mc.pressKey(KEY_BLUEPRINT);
        for (int tick = 0; tick < 5; tick++) {
            mc.tick();
        }
        show("Hold the blueprint key");

        // Right arrow is also the default key for M_INC, and here it is pressed while the
        // blueprint key is still held.
        mc.pressKey(InputConstants.KEY_RIGHT);
        mc.tick();
        mc.releaseKey(InputConstants.KEY_RIGHT);
        show("Move right in the carousel");

        mc.releaseKey(KEY_BLUEPRINT);
        mc.tick();
        show("Release the blueprint key");

        // Switches the client's selected hotbar slot to 1, then ticks once before useItem reads
        // the main hand.
        mc.player.getInventory().selected = 1;
        mc.tick();
        mc.useItem(InteractionHand.MAIN_HAND);
        show("Use the blueprint in the main hand");

        // Escape and H are both sent before the tick; WandsModClient's tick consumes the handbook
        // click and opens the handbook only if no screen is open at that point.
        mc.pressKey(InputConstants.KEY_ESCAPE);
        mc.releaseKey(InputConstants.KEY_ESCAPE);
        mc.pressKey(KEY_HANDBOOK);
        mc.releaseKey(KEY_HANDBOOK);
        mc.tick();
        show("Close the selector and press the handbook key");

        mc.pressKey(InputConstants.KEY_RIGHT);
        mc.releaseKey(InputConstants.KEY_RIGHT);
        show("Turn a page");

        // Control is held down while F is pressed and released, then let go; the search text is
        // then typed one character at a time.
        mc.pressKey(InputConstants.KEY_LCONTROL);
        mc.pressKey(InputConstants.KEY_F);
        mc.releaseKey(InputConstants.KEY_F);
        mc.releaseKey(InputConstants.KEY_LCONTROL);
        "paste".chars().forEach(c -> mc.typeChar((char) c));
        show("Search for \"paste\"");
    }

    /**
     * Looks up the item registered under the mod's namespace and the given path.
     */
    private static ItemStack item(String path) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath(WandsMod.MOD_ID, path)));
    }

    /**
     * Writes the blocks to the stack first, then the display name that show prints for the active
     * blueprint.
     */
    private static ItemStack blueprint(String name, List<CopyBuffer> blocks) {
        ItemStack stack = item("blueprint");
        BlueprintItem.saveCopyBufferToBlueprint(stack, blocks);
        BlueprintItem.setBlueprintName(stack, name);
        return stack;
    }

    /** Prints the step, the open screen's text and the wand's state. */
    private static void show(String step) {
        System.out.println("== " + step);
        var screen = mc.gui.screen();
        System.out.println("   screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        // Texts drawn one after another on the same row make one printed line.
        StringBuilder line = new StringBuilder();
        // Tracks the y of the last text appended, so the row can be flushed as soon as a text on
        // another row arrives.
        int lineY = Integer.MIN_VALUE;
        for (GuiGraphicsExtractor.Drawn d : mc.render(-1, -1).drawn) {
            // Only non-blank text entries are printed; any other kind of drawn entry is skipped.
            if (!d.kind().equals("text") || d.text().isBlank()) {
                continue;
            }
            // Example: texts "A" and "B" at y 10 and "C" at y 24 print as " A B" and then " C".
            if (d.y() != lineY && line.length() > 0) {
                System.out.println("   |" + line);
                line.setLength(0);
            }
            line.append(' ').append(d.text().trim());
            lineY = d.y();
        }
        if (line.length() > 0) {
            System.out.println("   |" + line);
        }
        // An empty id prints as copied blocks; a blueprint whose id equals it replaces the label
        // with its name, and if several match, the last one in slot order wins.
        String activeId = ClientRender.wand.getActiveBlueprintId();
        String active = activeId.isEmpty() ? "(copied blocks)" : activeId;
        for (var entry : InventoryManager.findBlueprints(mc.player)) {
            if (entry.id.equals(activeId)) {
                active = BlueprintItem.getBlueprintName(entry.stack);
            }
        }
        // Slot 0 is read on both the client and the server copy, so any difference in mode between
        // the two shows up side by side.
        ItemStack wand = mc.player.getInventory().getItem(0);
        System.out.println("   active blueprint: " + active + ", wand mode: " + WandProps.getMode(wand)
                + " (server: " + WandProps.getMode(mc.serverPlayer().getInventory().getItem(0)) + ")");
        // Messages are cleared after printing, so each step shows only those that arrived since
        // the previous one.
        mc.player.messages.forEach(m -> System.out.println("   message: " + m.getString()));
        mc.player.messages.clear();
    }
}
