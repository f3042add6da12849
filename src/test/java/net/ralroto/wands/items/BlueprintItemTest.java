/*
 * Exercises the blueprint item through TestGame. Using the item opens the selector screen and tags
 * the stack with an id, and the tooltip lists block groups. Saved blocks come back with
 * replacements and names applied. Further tests pin the packed position format and its wide
 * fallback, the palette that shares equal states and drops air, and reading a damaged tag without
 * failing. Every test begins with TestGame.start(), and stacks are built through the saved and cb
 * helpers.
 */
package net.ralroto.wands.items;

import static net.minecraft.world.level.block.Blocks.*;
import static net.ralroto.wands.items.BlueprintItem.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.ralroto.wands.TestGame;
import net.ralroto.wands.client.screens.BlueprintSelectorScreen;
import net.ralroto.wands.wand.CopyBuffer;

class BlueprintItemTest {
    /**
     * An oak log turned to the x axis is a state other than the default, so tests can see that
     * properties survive storage and replacement.
     */
    private static final BlockState LOG_X = OAK_LOG.defaultBlockState().setValue("axis", "x");

    private static CopyBuffer cb(int x, int y, int z, BlockState state) {
        return new CopyBuffer(new BlockPos(x, y, z), state);
    }

    private static CopyBuffer cb(int x, int y, int z, Block block) {
        return cb(x, y, z, block.defaultBlockState());
    }

    /**
     * Turns each entry into "pos state" text, so two lists compare by position, state and order.
     */
    private static List<String> show(List<CopyBuffer> blocks) {
        return blocks.stream().map(c -> c.pos + " " + c.state).toList();
    }

    private static ItemStack saved(CopyBuffer... blocks) {
        ItemStack bp = TestGame.stack("blueprint");
        saveCopyBufferToBlueprint(bp, Arrays.asList(blocks));
        return bp;
    }

    @Test
    void usingInTheMainHandOnTheServerOpensTheSelectorOnThatClient() {
        Minecraft mc = TestGame.start();
        ItemStack bp = TestGame.stack("blueprint");
        TestGame.give(mc, bp);
        mc.useItem(InteractionHand.MAIN_HAND);
        assertInstanceOf(BlueprintSelectorScreen.class, mc.gui.screen());
        // The used stack now carries an id. The tick after it copies each server slot that differs
        // onto the client, so the client's main-hand stack must then carry the same id.
        assertFalse(getId(bp).isEmpty());
        mc.tick();
        assertEquals(getId(bp), getId(mc.player.getMainHandItem()));
        // A blueprint with no blocks is drawn with the label for an empty one.
        assertTrue(mc.render(0, 0).texts().contains("Blueprint (Empty)"));
    }

    @Test
    void offHandOrClientSideUseOpensNothing() {
        Minecraft mc = TestGame.start();
        ItemStack off = TestGame.stack("blueprint");
        mc.serverPlayer().getInventory().setItem(Inventory.SLOT_OFFHAND, off);
        TestGame.give(mc, TestGame.stack("blueprint"));
        mc.useItem(InteractionHand.OFF_HAND);
        // Runs use on the client level only, with nothing on the server side, so this covers
        // client-side use of the main hand.
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        assertNull(mc.gui.screen());
        // Neither the off-hand stack nor the client's main-hand stack got an id.
        assertEquals("", getId(off));
        assertEquals("", getId(mc.player.getMainHandItem()));
    }

    @Test
    void tooltipShowsNameCountSizeEightGroupsArrowsAndMore() {
        TestGame.start();
        ItemStack bp = TestGame.stack("blueprint");
        List<String> empty = List.of("Blueprint", "Empty blueprint");
        // Ten kinds laid along x from 0 to 9, plus one more stone above the first, give 11 blocks
        // in a box 10 wide, 2 high and 1 deep.
        Block[] kinds = {STONE, DIRT, COBBLESTONE, OAK_PLANKS, GLASS, SAND, GRAVEL, GRANITE, DIORITE, ANDESITE};
        List<CopyBuffer> blocks = new ArrayList<>(List.of(cb(0, 1, 0, STONE)));
        for (int x = 0; x < kinds.length; x++) {
            blocks.add(cb(x, 0, 0, kinds[x]));
        }
        // A stack with nothing saved shows only the item name and the empty line.
        assertEquals(empty, tooltip(bp));
        saveCopyBufferToBlueprint(bp, blocks);
        setBlueprintName(bp, "House");
        setReplacement(bp, DIRT, BRICKS);
        // Stone leads with a count of 2, and the replaced dirt shows its replacement. After eight
        // group lines, the last two kinds (Diorite and Andesite) fold into "+2 more...".
        assertEquals(List.of("Blueprint", "House", "Blocks: 11 (10x2x1)", "  2x Stone", "  1x Dirt -> Bricks",
                "  1x Cobblestone", "  1x Oak Planks", "  1x Glass", "  1x Sand", "  1x Gravel", "  1x Granite",
                "  +2 more..."), tooltip(bp));
    }

    /**
     * Reads the tooltip with an empty context, no player and normal flags, and keeps only each
     * line's text.
     */
    private static List<String> tooltip(ItemStack bp) {
        return bp.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream()
                .map(Component::getString).toList();
    }

    @Test
    void storedBlocksRoundTripWithReplacementsNamesAndLabel() {
        TestGame.start();
        List<CopyBuffer> in = List.of(cb(-3, 0, 2, STONE), cb(5, 0, 2, LOG_X), cb(0, 4, -1, GLASS));
        ItemStack bp = saved(in.toArray(CopyBuffer[]::new));
        assertEquals(show(in), show(getCopyBuffer(bp)));
        // The blocks span x -3..5, y 0..4 and z -1..2. That gives 5 - (-3) + 1 = 9 wide, 5 high
        // and 4 deep, so the label reads 9x5x4.
        assertEquals("Blueprint (3 blks, 9x5x4)", getDisplayLabel(bp));

        setReplacement(bp, OAK_LOG, BIRCH_LOG);
        // The replacement is applied on reading back: the oak log at index 1 comes back as a birch
        // log that is still on the x axis.
        assertEquals(BIRCH_LOG.defaultBlockState().setValue("axis", "x"), getCopyBuffer(bp).get(1).state);
        assertEquals(BIRCH_LOG, getBlockGroups(bp).stream().filter(g -> g.originalBlock == OAK_LOG)
                .findFirst().orElseThrow().getEffectiveBlock());
        // Replacing with air leaves the stored blocks unchanged when read back.
        setReplacement(bp, OAK_LOG, AIR);
        assertEquals(show(in), show(getCopyBuffer(bp)));
        setReplacement(bp, OAK_LOG, BIRCH_LOG);
        // Replacing a block with itself removes its entry, so the map ends up empty.
        setReplacement(bp, OAK_LOG, OAK_LOG);
        assertEquals(Map.of(), getReplacements(bp));

        setReplacement(bp, STONE, BRICKS);
        setReplacement(bp, GLASS, SAND);
        // Saving a new set without glass drops the glass replacement and keeps the stone one, as
        // stone is still among the saved blocks.
        saveCopyBufferToBlueprint(bp, in.subList(0, 2));
        assertEquals(Map.of(STONE, BRICKS), getReplacements(bp));

        // The name is trimmed, and once set it takes the place of the block summary in the display
        // label.
        setBlueprintName(bp, "  Tower ");
        assertEquals("Tower", getBlueprintName(bp));
        assertEquals("Tower", getDisplayLabel(bp));
    }

    @Test
    void packedPositionsKeepSignsAndOutOfRangeUsesTheWideLayout() {
        TestGame.start();
        // The expected value reads as three 10-bit two's-complement fields: x in bits 20 to 29, y
        // in 10 to 19 and z in 0 to 9. So -1 gives 0x3FF, 0 gives 0 and 5 gives 5.
        assertEquals(0x3FF00005, packPos(-1, 0, 5));
        // The extremes of such a field, -512 and 511, survive a round trip.
        assertEquals(new BlockPos(-512, 511, -1), unpackPos(packPos(-512, 511, -1)));

        // Coordinates at those extremes still use the compact TAG_BLOCKS layout.
        CopyBuffer[] edge = {cb(-512, 0, 511, STONE)};
        ItemStack bp = saved(edge);
        assertFalse(getBlueprintTag(bp).contains(TAG_BLOCKS_WIDE));
        // -513 and 512 fall outside the field, and the whole save then uses the wide layout with
        // no compact tag.
        CopyBuffer[] wide = {cb(-513, 0, 0, STONE), cb(0, 512, 0, DIRT)};
        saveCopyBufferToBlueprint(bp, List.of(wide));
        assertFalse(getBlueprintTag(bp).contains(TAG_BLOCKS));
        assertEquals(show(List.of(wide)), show(getCopyBuffer(bp)));
        // x spans -513..0 and y spans 0..512, giving 514 by 513 by 1.
        assertArrayEquals(new int[]{514, 513, 1}, getDimensions(bp));
        // Saving compact-range blocks back into the same stack must read correctly again.
        saveCopyBufferToBlueprint(bp, List.of(edge));
        assertEquals(show(List.of(edge)), show(getCopyBuffer(bp)));
    }

    @Test
    void paletteSharesEqualStatesAndDropsAir() {
        TestGame.start();
        // The two x-axis logs share one palette entry, and the default log gets another. Air and
        // the null state are both left out.
        ItemStack bp = saved(cb(0, 0, 0, LOG_X), cb(1, 0, 0, OAK_LOG), cb(2, 0, 0, LOG_X), cb(3, 0, 0, AIR),
                cb(4, 0, 0, (BlockState) null));
        CompoundTag tag = getBlueprintTag(bp);
        assertEquals(2, tag.getList(TAG_STATES).orElseThrow().size());
        // The ints are pairs of packed position and palette index. Positions 0,0,0 and 2,0,0 use
        // entry 0, while 1,0,0 uses entry 1; packPos(0,0,0) is 0.
        assertArrayEquals(new int[]{0, 0, packPos(1, 0, 0), 1, packPos(2, 0, 0), 0}, tag.getIntArray(TAG_BLOCKS).orElseThrow());
        assertArrayEquals(new int[]{3, 1, 1}, getDimensions(bp));
        // The first group counts all three oak logs together, whatever their axis.
        assertEquals(3, getBlockGroups(bp).get(0).count);

        // With only air saved, the label reads empty and the size is 0x0x0.
        saveCopyBufferToBlueprint(bp, List.of(cb(0, 0, 0, AIR)));
        assertEquals("Blueprint (Empty)", getDisplayLabel(bp));
        assertArrayEquals(new int[]{0, 0, 0}, getDimensions(bp));
    }

    @Test
    void damagedTagYieldsOnlyTheReadableBlocks() {
        TestGame.start();
        ItemStack bp = TestGame.stack("blueprint");
        CompoundTag tag = new CompoundTag();
        ListTag states = new ListTag();
        CompoundTag unknown = new CompoundTag();
        unknown.putString("Name", "minecraft:nope");
        states.add(NbtUtils.writeBlockState(STONE.defaultBlockState()));
        states.add(unknown);
        tag.put(TAG_STATES, states);
        // Stone, an index past the palette, an unknown block, then half a record.
        tag.putIntArray(TAG_BLOCKS, new int[]{0, 0, 1, 5, 2, 1, 3});
        // The size here has two numbers rather than three. With it, getDimensions gives 0,0,0
        // below, not the 1x1x1 that the lone stone would span.
        tag.putIntArray(TAG_SIZE, new int[]{1, 2});
        ListTag repl = new ListTag();
        CompoundTag toUnknown = new CompoundTag();
        toUnknown.putString("Orig", "minecraft:stone");
        toUnknown.putString("Repl", "minecraft:nope");
        repl.add(toUnknown);
        tag.put(TAG_REPLACEMENTS, repl);
        saveBlueprintTag(bp, tag);

        // The seven ints hold three whole pairs, and all three count even though only the stone
        // can be read. The odd last int is not counted.
        assertEquals(3, getTotalBlockCount(bp));
        assertEquals(show(List.of(cb(0, 0, 0, STONE))), show(getCopyBuffer(bp)));
        assertEquals(1, getBlockGroups(bp).size());
        // The replacement pointing to an unknown block is ignored, so stone stays the effective
        // block and getReplacements comes back empty.
        assertEquals(STONE, getBlockGroups(bp).get(0).getEffectiveBlock());
        assertArrayEquals(new int[]{0, 0, 0}, getDimensions(bp));
        assertEquals(Map.of(), getReplacements(bp));
    }
}
