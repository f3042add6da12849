/*
 * Drives the blueprint key through client ticks. A hold of five ticks opens the carousel, a
 * shorter press is a tap that steps to the next entry, and Shift opens the selector. game() gives
 * the wand first so it sits in slot 0, and each named blueprint takes the next slot, which id(mc,
 * slot) reads back. assertCommitted checks the active id and the wand mode on both client and
 * server, then the chat messages in order. copyOneBlock and setActiveBlueprintId seed
 * ClientRender.wand before a key is pressed.
 */
package net.ralroto.wands.client;

import static com.mojang.blaze3d.platform.InputConstants.*;
import static net.ralroto.wands.WandsMod.WandKeys.*;
import static net.ralroto.wands.client.BlueprintCarouselScreen.consumesKey;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.ralroto.wands.TestGame;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.client.render.ClientRender;
import net.ralroto.wands.client.screens.BlueprintSelectorScreen;
import net.ralroto.wands.items.BlueprintItem;
import net.ralroto.wands.networking.Networking;
import net.ralroto.wands.wand.CopyBuffer;
import net.ralroto.wands.wand.WandProps;

class BlueprintCarouselTest {
    /** A wand in the main hand, then one named blueprint per name. */
    private static Minecraft game(String... names) {
        Minecraft mc = TestGame.start();
        TestGame.give(mc, TestGame.stack("wand"));
        for (String name : names) {
            ItemStack bp = TestGame.stack("blueprint");
            BlueprintItem.setBlueprintName(bp, name);
            TestGame.give(mc, bp);
        }
        return mc;
    }

    private static void copyOneBlock() {
        // One stone block at the origin makes the copied buffer non-empty, so "Copied Buffer"
        // becomes the first entry, shown with "1 blks".
        ClientRender.wand.copy_paste_buffer.add(new CopyBuffer(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState()));
    }

    private static String id(Minecraft mc, int slot) {
        return BlueprintItem.getId(mc.player.getInventory().getItem(slot));
    }

    /** Presses the blueprint key and ticks; 5 ticks open the carousel, 4 stay a tap. */
    private static void hold(Minecraft mc, int ticks) {
        mc.pressKey(KEY_B);
        for (int i = 0; i < ticks; i++) {
            mc.tick();
        }
    }

    private static void release(Minecraft mc) {
        mc.releaseKey(KEY_B);
        mc.tick();
    }

    private static String title(Minecraft mc) {
        // The first drawn text is the carousel title, whose "(n/total)" shows the selected entry.
        return mc.render(0, 0).texts().get(0);
    }

    /** The active id on the client and on the server, both wands' modes, and the messages. */
    private static void assertCommitted(Minecraft mc, String id, WandProps.Mode mode, String... messages) {
        // The screen must be closed, and id and mode are compared on both sides, so a commit that
        // reaches only the client fails here.
        assertNull(mc.gui.screen());
        assertEquals(id, ClientRender.wand.getActiveBlueprintId());
        assertEquals(id, Networking.getPlayerWand(mc.serverPlayer()).getActiveBlueprintId());
        assertEquals(mode, WandProps.getMode(mc.player.getMainHandItem()));
        assertEquals(mode, WandProps.getMode(mc.serverPlayer().getMainHandItem()));
        assertEquals(List.of(messages), mc.player.messages.stream().map(Component::getString).toList());
    }

    @Test
    void holdOpensTheCarouselOnTheActiveEntryAndReleaseCommits() {
        Minecraft mc = game("Hut", "Tower");
        copyOneBlock();
        // Hut in slot 1 is active, so the carousel opens on entry 2 of 3: the copied buffer is
        // entry 1, Hut 2 and Tower 3.
        ClientRender.wand.setActiveBlueprintId(id(mc, 1));
        hold(mc, 5);
        assertInstanceOf(BlueprintCarouselScreen.class, mc.gui.screen());
        assertEquals(List.of("Blueprints (2/3)", "Copied Buffer", "1 blks", "Hut", "Empty", "Tower", "Empty",
                "Scroll wheel / Arrows  |  Release [B] to select"), mc.render(0, 0).texts());
        // Right moves from Hut to Tower; releasing B then commits Tower, switches both wands to
        // PASTE and posts one message.
        mc.pressKey(KEY_RIGHT);
        mc.tick();
        release(mc);
        assertCommitted(mc, id(mc, 2), WandProps.Mode.PASTE, "Blueprint: Tower");
    }

    @Test
    void arrowsWheelAndHoverMoveTheSelectionWrapping() {
        Minecraft mc = game("Hut", "Barn", "Tower");
        hold(mc, 5);
        // Left from entry 1 wraps to 3, and the second tick with Left still held keeps 3, so a
        // held arrow moves only once.
        mc.pressKey(KEY_LEFT);
        mc.tick();
        assertEquals("Blueprints (3/3)", title(mc));
        mc.tick();
        assertEquals("Blueprints (3/3)", title(mc));
        mc.releaseKey(KEY_LEFT);
        mc.pressKey(KEY_DOWN);
        // Down moves forward and wraps from 3 to 1.
        mc.tick();
        assertEquals("Blueprints (1/3)", title(mc));
        // A wheel step of +1 moves backward (1 wraps to 3), and -1 moves forward again.
        mc.scroll(0, 0, 1);
        assertEquals("Blueprints (3/3)", title(mc));
        mc.scroll(0, 0, -1);
        assertEquals("Blueprints (1/3)", title(mc));
        // Drawing with the cursor over Barn's text selects Barn, entry 2, without a click; the
        // release then commits slot 2.
        Drawn barn = mc.render(0, 0).drawn.stream().filter(d -> "Barn".equals(d.text())).findFirst().orElseThrow();
        mc.render(barn.x(), barn.y());
        assertEquals("Blueprints (2/3)", title(mc));
        release(mc);
        assertEquals(id(mc, 2), ClientRender.wand.getActiveBlueprintId());
    }

    @Test
    void escOrTheWandLeavingTheHandClosesWithoutCommit() {
        Minecraft mc = game("Hut");
        hold(mc, 5);
        // Escape closes the carousel, and the later release of B commits nothing: the id stays "",
        // the mode stays COPY and no message is posted.
        mc.pressKey(KEY_ESCAPE);
        mc.tick();
        assertNull(mc.gui.screen());
        mc.releaseKey(KEY_ESCAPE);
        release(mc);
        assertCommitted(mc, "", WandProps.Mode.COPY);

        hold(mc, 5);
        assertInstanceOf(BlueprintCarouselScreen.class, mc.gui.screen());
        // Selecting hotbar slot 1 takes the wand out of the main hand, and the next tick closes
        // the carousel without a commit.
        mc.player.getInventory().selected = 1;
        mc.tick();
        assertNull(mc.gui.screen());
        release(mc);
        assertEquals("", ClientRender.wand.getActiveBlueprintId());
    }

    @Test
    void tapStepsToTheNextEntryWrappingAndCommits() {
        Minecraft mc = game("Hut", "Tower");
        copyOneBlock();
        ClientRender.wand.setActiveBlueprintId(id(mc, 2));
        // Entries are Copied Buffer, Hut and Tower, with Tower active, so this four-tick tap wraps
        // to the copied buffer and posts its message.
        hold(mc, 4);
        release(mc);
        // With info messages off, the second tap moves on to Hut silently, so only the first tap's
        // message is listed.
        WandsMod.config.disable_info_messages = true;
        hold(mc, 1);
        release(mc);
        assertCommitted(mc, id(mc, 1), WandProps.Mode.PASTE, "Blueprint: Copied Buffer (1 blocks)");
    }

    @Test
    void tapWithNothingToChooseOnlyTellsSo() {
        Minecraft mc = game();
        // A blueprint with no name does not count as an entry, so the tap only posts the message
        // and leaves the id and mode unchanged.
        TestGame.give(mc, TestGame.stack("blueprint"));
        hold(mc, 1);
        release(mc);
        assertCommitted(mc, "", WandProps.Mode.COPY, "No copied blocks or blueprints");
    }

    @Test
    void shiftOpensTheSelectorWhoseClickCommits() {
        Minecraft mc = game("Hut", "Tower");
        // With Shift held, one tick of B opens the selector instead of the carousel.
        mc.pressKey(KEY_LSHIFT);
        hold(mc, 1);
        assertInstanceOf(BlueprintSelectorScreen.class, mc.gui.screen());
        mc.releaseKey(KEY_LSHIFT);
        release(mc);
        assertEquals(List.of("Choose a blueprint", "Hut", "Tower"), mc.render(0, 0).texts());
        // The click at (150, 59) lands on the second row, Tower, and the click alone commits it.
        mc.click(150, 59, 0);
        assertCommitted(mc, id(mc, 2), WandProps.Mode.PASTE, "Blueprint: Tower");
    }

    @Test
    void consumesTheBlueprintKeyAlwaysAndArrowsOnlyInTheCarousel() {
        Minecraft mc = game();
        // Outside any screen only BLUEPRINT is consumed; in the carousel every wand key is, and in
        // the selector BLUEPRINT still is while the others are not.
        assertTrue(consumesKey(BLUEPRINT));
        assertFalse(consumesKey(M_INC));
        hold(mc, 5);
        for (WandsMod.WandKeys key : WandsMod.WandKeys.values()) {
            assertTrue(consumesKey(key), key.name());
        }
        mc.gui.setScreen(new BlueprintSelectorScreen());
        assertTrue(consumesKey(BLUEPRINT));
        assertFalse(consumesKey(N_DEC));
    }
}
