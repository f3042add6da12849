/*
 * Stores a captured block structure in an item stack's custom data and rebuilds it on demand.
 * saveCopyBufferToBlueprint turns a list of CopyBuffer entries into a palette of block states, an
 * int array of positions with palette indexes, a size triple and a list of block replacement
 * pairs, all under one compound tag. getCopyBuffer reverses this and swaps in replacement blocks,
 * while getBlockGroups, the tooltip and the display label summarise the same data. Each read goes
 * through getBlueprintTag and each write through saveBlueprintTag, which adds a random id when the
 * tag has none.
 */
package net.ralroto.wands.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.compat.Compat;
import net.ralroto.wands.wand.CopyBuffer;

/**
 * Blueprint item whose saved structure is reached only through the static helpers below, each
 * taking the stack to read or write.
 */
public class BlueprintItem extends Item {
    public static final String TAG_BLUEPRINT = "Blueprint";
    public static final String TAG_ID = "Id";
    public static final String TAG_NAME = "Name";
    public static final String TAG_SIZE = "Size";
    public static final String TAG_STATES = "States";
    public static final String TAG_BLOCKS = "Blocks";
    public static final String TAG_BLOCKS_WIDE = "BlocksWide";
    public static final String TAG_REPLACEMENTS = "Replacements";

    /**
     * One distinct block in the blueprint, with the number of saved positions using it and an
     * optional replacement; getBlockGroups sets replacementBlock to AIR rather than null when no
     * mapping exists.
     */
    public static class BlockGroup {
        public final Block originalBlock;
        public int count;
        public Block replacementBlock;

        public BlockGroup(Block originalBlock, int count, Block replacementBlock) {
            this.originalBlock = originalBlock;
            this.count = count;
            this.replacementBlock = replacementBlock;
        }

        /**
         * Both null and AIR mean no replacement, so in either case the original block is returned.
         */
        public Block getEffectiveBlock() {
            return (this.replacementBlock != null && this.replacementBlock != Blocks.AIR) ? this.replacementBlock : this.originalBlock;
        }
    }

    public BlueprintItem(Properties properties) {
        super(properties);
    }

    /**
     * stacksTo(1) means each stack holds a single blueprint, so the custom data and id on a stack
     * belong to one item.
     */
    public static BlueprintItem create() {
        return new BlueprintItem(new Properties().stacksTo(1).setId(WandsMod.blueprint_key ));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand interactionHand) {        
        ItemStack blueprintItemStack = player.getItemInHand(interactionHand);
        // Runs only on the server and only for the main hand, which is what makes the ServerPlayer
        // cast hold; the result is PASS in every branch.
        if (!level.isClientSide() && interactionHand == InteractionHand.MAIN_HAND) {
            // Ensure blueprint has a UUID before opening the menu. If missing, create one and save it into the
            // blueprint tag.
            getOrCreateId(blueprintItemStack);

            Compat.open_menu(
                    (ServerPlayer) player,
                    blueprintItemStack, 
                    3);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack itemStack, TooltipContext tooltipContext, TooltipDisplay tooltipDisplay, Consumer<Component> results, TooltipFlag tooltipFlag) {
        appendBlueprintTooltip(itemStack, results);
    }

    /**
     * Adds the name line when one is set, then the total and size, then at most 8 groups in
     * descending count order; with 11 groups, 8 lines are shown followed by "+3 more...".
     */
    private void appendBlueprintTooltip(ItemStack itemStack, Consumer<Component> results) {
        String name = getBlueprintName(itemStack);
        if (!name.isEmpty()) {
            results.accept(Compat.literal(name).withStyle(ChatFormatting.AQUA));
        }

        int totalBlocks = getTotalBlockCount(itemStack);
        if (totalBlocks > 0) {
            int[] dims = getDimensions(itemStack);
            results.accept(Compat.literal("Blocks: " + totalBlocks + " (" + dims[0] + "x" + dims[1] + "x" + dims[2] + ")").withStyle(ChatFormatting.GRAY));

            List<BlockGroup> groups = getBlockGroups(itemStack);
            int showGroups = Math.min(groups.size(), 8);
            for (int i = 0; i < showGroups; i++) {
                BlockGroup group = groups.get(i);
                MutableComponent line = Compat.literal("  " + group.count + "x ").append(Compat.translatable(group.originalBlock.getDescriptionId()));

                // The arrow and replacement name appear only when the replacement is real and
                // differs from the original block.
                if (group.replacementBlock != null && group.replacementBlock != Blocks.AIR && group.replacementBlock != group.originalBlock) {
                    line.append(Compat.literal(" -> ").withStyle(ChatFormatting.YELLOW))
                            .append(Compat.translatable(group.replacementBlock.getDescriptionId()).withStyle(ChatFormatting.GREEN));
                }
                results.accept(line.withStyle(ChatFormatting.DARK_GRAY));
            }

            if (groups.size() > showGroups) {
                results.accept(Compat.literal("  +" + (groups.size() - showGroups) + " more...").withStyle(ChatFormatting.ITALIC, ChatFormatting.DARK_GRAY));
            }
        } else {
            // Shown whenever the saved block array yields zero entries, even if a name is set.
            results.accept(Compat.translatable("item.wands.blueprint.empty").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    // ==========================================
    // Tag is saved inside the item's custom data
    // ==========================================

    public static CompoundTag getBlueprintTag(ItemStack stack) {
        // Null, empty or non-blueprint stacks give a new tag attached to nothing; saveBlueprintTag
        // ignores such stacks too, so edits to it are never stored.
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BlueprintItem)) {
            return new CompoundTag();
        }
        CompoundTag root = Compat.getTags(stack);
        if (root == null) return new CompoundTag();
        // Callers change the returned tag and then pass it to saveBlueprintTag, which puts it back
        // under the Blueprint key.
        return Compat.getCompound(root, TAG_BLUEPRINT).orElseGet(CompoundTag::new);
    }

    public static void saveBlueprintTag(ItemStack stack, CompoundTag bpTag) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BlueprintItem)) return;
        CompoundTag root = Compat.getTags(stack);
        // Ensure bpTag has an id saved so identifiers are stored inside the blueprint tag only
        if (!Compat.getString(bpTag, TAG_ID).isPresent() || Compat.getString(bpTag, TAG_ID).get().isEmpty()) {
            bpTag.putString(TAG_ID, UUID.randomUUID().toString());
        }
        // The whole Blueprint entry is replaced, then the root is written back into the stack's
        // custom data.
        root.put(TAG_BLUEPRINT, bpTag);
        Compat.saveCustomData(stack, root);
    }

    /**
     * Writes a new id straight away when none is stored, so later calls and getId return the same
     * value; getId itself never writes.
     */
    public static String getOrCreateId(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BlueprintItem)) return "";
        CompoundTag bpTag = getBlueprintTag(stack);
        String id = Compat.getString(bpTag, TAG_ID).orElse("");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            bpTag.putString(TAG_ID, id);
            saveBlueprintTag(stack, bpTag);
        }
        return id;
    }

    public static String getId(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BlueprintItem)) return "";
        CompoundTag bpTag = getBlueprintTag(stack);
        return Compat.getString(bpTag, TAG_ID).orElse("");
    }

    // --- UI Helpers & Metadata ---

    public static String getBlueprintName(ItemStack stack) {
        CompoundTag bpTag = getBlueprintTag(stack);
        return Compat.getString(bpTag, TAG_NAME).orElse("");
    }

    public static void setBlueprintName(ItemStack stack, String name) {
        CompoundTag bpTag = getBlueprintTag(stack);
        // Null becomes an empty string and whitespace is trimmed, so a name of only spaces is
        // treated as unnamed by the tooltip and label.
        bpTag.putString(TAG_NAME, name != null ? name.trim() : "");
        saveBlueprintTag(stack, bpTag);
    }

    /**
     * A set name wins; otherwise the hover name gets a summary, e.g. 12 blocks in a 3x2x2 box
     * gives "<hover> (12 blks, 3x2x2)".
     */
    public static String getDisplayLabel(ItemStack stack) {
        String name = getBlueprintName(stack);
        if (!name.isEmpty()) return name;
        String hover = stack.getHoverName().getString();
        int count = getTotalBlockCount(stack);
        if (count > 0) {
            int[] sz = getDimensions(stack);
            return hover + " (" + count + " blks, " + sz[0] + "x" + sz[1] + "x" + sz[2] + ")";
        }
        return hover + " (Empty)";
    }

    /**
     * Judged only by the number of block entries, not by the name, palette or replacements.
     */
    public static boolean isEmptyBlueprint(ItemStack stack) {
        return getTotalBlockCount(stack) == 0;
    }

    public static int getTotalBlockCount(ItemStack stack) {
        return SavedBlocks.read(getBlueprintTag(stack)).count();
    }

    /**
     * View over the saved block array: stride 2 holds a packed position and a state index, stride
     * 4 holds x, y, z and a state index. The wide key is read whenever it is present.
     */
    private record SavedBlocks(int[] data, int stride) {
        static SavedBlocks read(CompoundTag tag) {
            boolean wide = tag.contains(TAG_BLOCKS_WIDE);
            String key = wide ? TAG_BLOCKS_WIDE : TAG_BLOCKS;
            return new SavedBlocks(Compat.getIntArray(tag, key).orElse(new int[0]), wide ? 4 : 2);
        }

        /**
         * Integer division, e.g. 10 ints at stride 2 give 5 blocks; a trailing partial entry is
         * not counted.
         */
        int count() {
            return this.data.length / this.stride;
        }

        /**
         * The state index is the last int of each entry, e.g. block 2 at stride 4 reads data[11].
         */
        int stateIndex(int blockIndex) {
            return this.data[((blockIndex + 1) * this.stride) - 1];
        }

        BlockPos position(int blockIndex) {
            int offset = blockIndex * this.stride;
            if (this.stride == 2) {
                return unpackPos(this.data[offset]);
            }
            return new BlockPos(this.data[offset], this.data[offset + 1], this.data[offset + 2]);
        }
    }

    /**
     * The signed range of 10 bits, which is all packPos can keep per axis.
     */
    private static boolean fitsPackedCoordinate(int value) {
        return value >= -512 && value <= 511;
    }

    /**
     * A missing size, or one that is not exactly three ints, is reported as 0x0x0.
     */
    public static int[] getDimensions(ItemStack stack) {
        CompoundTag bpTag = getBlueprintTag(stack);
        int[] size = Compat.getIntArray(bpTag, TAG_SIZE).orElse(new int[0]);
        return size.length == 3 ? size : new int[]{0, 0, 0};
    }

    // --- Encoding / Decoding ---

    public static int packPos(int x, int y, int z) {
        // Keeps the low 10 bits of each axis: x in bits 20-29, y in 10-19, z in 0-9. Values
        // outside -512..511 would wrap, so the save only uses this format when every coordinate
        // fits.
        return ((x & 0x3FF) << 20) | ((y & 0x3FF) << 10) | (z & 0x3FF);
    }

    public static BlockPos unpackPos(int packed) {
        // Sign-extends each 10-bit field: if bit 9 is set the upper bits are filled, so 0x3FF
        // decodes to -1 and 0x200 to -512.
        int x = (packed >> 20) & 0x3FF; if ((x & 0x200) != 0) x |= 0xFFFFFC00;
        int y = (packed >> 10) & 0x3FF; if ((y & 0x200) != 0) y |= 0xFFFFFC00;
        int z = packed & 0x3FF; if ((z & 0x200) != 0) z |= 0xFFFFFC00;
        return new BlockPos(x, y, z);
    }

    /**
     * Replaces the stored structure with the given blocks while keeping the name, id and any
     * replacement whose original block is still used.
     */
    public static void saveCopyBufferToBlueprint(ItemStack stack, List<CopyBuffer> copyBuffer) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BlueprintItem)) return;

        CompoundTag bpTag = getBlueprintTag(stack);
        // Sets the id on the working tag so it is stored with this save.
        String id = Compat.getString(bpTag, TAG_ID).orElse("");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            bpTag.putString(TAG_ID, id);
        }

        List<CopyBuffer> sorted = new ArrayList<>(copyBuffer);
        // Null and air states are dropped, so they take no palette slot or array entry and do not
        // affect the size.
        sorted.removeIf(cb -> cb.state == null || cb.state.isAir());
        
        // Sort blocks by Y, then Z, then X so lower layers come first
        sorted.sort(Comparator.comparingInt((CopyBuffer cb) -> cb.pos.getY())
            .thenComparingInt((CopyBuffer cb) -> cb.pos.getZ())
            .thenComparingInt((CopyBuffer cb) -> cb.pos.getX()));

        List<BlockState> palette = new ArrayList<>();
        // Maps each state to its palette position; indexes follow first appearance in the sorted
        // order, so the palette is built in the same bottom-up order.
        Map<BlockState, Integer> paletteIndex = new LinkedHashMap<>();
        // A single coordinate outside -512..511 switches every entry to the four-int wide format.
        boolean wide = sorted.stream().anyMatch(cb ->
            !fitsPackedCoordinate(cb.pos.getX())
                || !fitsPackedCoordinate(cb.pos.getY())
                || !fitsPackedCoordinate(cb.pos.getZ()));
        // Positions are stored as given, not shifted to the minimum corner; only the size is
        // derived from the bounds.
        int[] blockData = new int[sorted.size() * (wide ? 4 : 2)];

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        int idx = 0;
        for (CopyBuffer cb : sorted) {
            Integer stateIdx = paletteIndex.get(cb.state);
            if (stateIdx == null) {
                stateIdx = palette.size();
                palette.add(cb.state);
                paletteIndex.put(cb.state, stateIdx);
            }

            int x = cb.pos.getX();
            int y = cb.pos.getY();
            int z = cb.pos.getZ();
            if (x < minX) minX = x; if (y < minY) minY = y; if (z < minZ) minZ = z;
            if (x > maxX) maxX = x; if (y > maxY) maxY = y; if (z > maxZ) maxZ = z;

            if (wide) {
                blockData[idx++] = x;
                blockData[idx++] = y;
                blockData[idx++] = z;
            } else {
                blockData[idx++] = packPos(x, y, z);
            }
            blockData[idx++] = stateIdx;
        }

        ListTag statesList = new ListTag();
        for (BlockState st : palette) statesList.add(Compat.writeBlockState(st));

        // With no blocks the bounds stay at their MAX/MIN starting values, so the size is forced
        // to 0; otherwise, for example, x from -2 to 3 gives 6.
        int sizeX = idx > 0 ? (maxX - minX + 1) : 0;
        int sizeY = idx > 0 ? (maxY - minY + 1) : 0;
        int sizeZ = idx > 0 ? (maxZ - minZ + 1) : 0;

        bpTag.put(TAG_STATES, statesList);
        // The key for the other format is removed, since SavedBlocks.read prefers the wide key and
        // would otherwise read old data.
        bpTag.remove(wide ? TAG_BLOCKS : TAG_BLOCKS_WIDE);
        bpTag.putIntArray(wide ? TAG_BLOCKS_WIDE : TAG_BLOCKS, blockData);
        bpTag.putIntArray(TAG_SIZE, new int[]{sizeX, sizeY, sizeZ});

        // Keep replacements for any palette blocks (preserve mappings when replacing blocks)
        Map<Block, Block> existingRepl = getReplacements(stack);

        // Collect presence of source blocks in the new palette
        Set<Block> presentBlocks = new HashSet<>();
        for (BlockState st : palette) presentBlocks.add(st.getBlock());

        // Remove mappings for blocks that aren't present in the blueprint anymore,
        // but preserve mappings for blocks still present so replacements persist.
        ListTag replList = new ListTag();
        for (Map.Entry<Block, Block> e : existingRepl.entrySet()) {
            // A mapping is kept only if its original block still appears in the new palette and
            // its target is not AIR.
            if (presentBlocks.contains(e.getKey()) && e.getValue() != null && e.getValue() != Blocks.AIR) {
                CompoundTag rt = new CompoundTag();
                rt.putString("Orig", Compat.getBlockId(e.getKey()));
                rt.putString("Repl", Compat.getBlockId(e.getValue()));
                replList.add(rt);
            }
        }
        bpTag.put(TAG_REPLACEMENTS, replList);

        saveBlueprintTag(stack, bpTag);
    }

    /**
     * Entries where either id resolves to AIR are skipped; a later entry for the same original
     * block overwrites an earlier one, and insertion order is kept.
     */
    public static Map<Block, Block> getReplacements(ItemStack stack) {
        Map<Block, Block> map = new LinkedHashMap<>();
        CompoundTag bpTag = getBlueprintTag(stack);
        Optional<ListTag> replOpt = Compat.getList(bpTag, TAG_REPLACEMENTS);
        if (replOpt.isPresent()) {
            ListTag replList = replOpt.get();
            for (int i = 0; i < replList.size(); i++) {
                Optional<CompoundTag> entryOpt = Compat.getListCompound(replList, i);
                if (entryOpt.isPresent()) {
                    CompoundTag entry = entryOpt.get();
                    String origStr = Compat.getString(entry, "Orig").orElse("");
                    String replStr = Compat.getString(entry, "Repl").orElse("");
                    Block origBlock = Compat.getBlockById(origStr);
                    Block replBlock = Compat.getBlockById(replStr);
                    if (origBlock != Blocks.AIR && replBlock != Blocks.AIR) map.put(origBlock, replBlock);
                }
            }
        }
        return map;
    }

    /**
     * AIR as original is ignored; a null, AIR or identical replacement removes the mapping instead
     * of storing it.
     */
    public static void setReplacement(ItemStack stack, Block origBlock, Block replBlock) {
        if (origBlock == null || origBlock == Blocks.AIR) return;
        Map<Block, Block> map = getReplacements(stack);
        if (replBlock == null || replBlock == Blocks.AIR || replBlock == origBlock) {
            map.remove(origBlock);
        } else {
            map.put(origBlock, replBlock);
        }
        
        // The full list is rebuilt from the updated map, so it fully replaces the stored
        // Replacements entry.
        CompoundTag bpTag = getBlueprintTag(stack);
        ListTag replList = new ListTag();
        for (Map.Entry<Block, Block> e : map.entrySet()) {
            CompoundTag rt = new CompoundTag();
            rt.putString("Orig", Compat.getBlockId(e.getKey()));
            rt.putString("Repl", Compat.getBlockId(e.getValue()));
            replList.add(rt);
        }
        bpTag.put(TAG_REPLACEMENTS, replList);
        saveBlueprintTag(stack, bpTag);
    }

    /**
     * Counts saved positions per Block, so different states of the same block are merged into one
     * group.
     */
    public static List<BlockGroup> getBlockGroups(ItemStack stack) {
        CompoundTag bpTag = getBlueprintTag(stack);
        Optional<ListTag> statesOpt = Compat.getList(bpTag, TAG_STATES);
        SavedBlocks blocks = SavedBlocks.read(bpTag);

        if (statesOpt.isEmpty() || blocks.count() == 0) return Collections.emptyList();

        ListTag statesList = statesOpt.get();
        List<BlockState> palette = new ArrayList<>(statesList.size());
        for (int i = 0; i < statesList.size(); i++) palette.add(Compat.readBlockState(Compat.getListCompound(statesList, i).orElseGet(CompoundTag::new)));

        Map<Block, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < blocks.count(); i++) {
            int stateIdx = blocks.stateIndex(i);
            // State indexes outside the palette are skipped, as are palette entries whose block is
            // AIR.
            if (stateIdx >= 0 && stateIdx < palette.size()) {
                Block b = palette.get(stateIdx).getBlock();
                if (b != Blocks.AIR) counts.put(b, counts.getOrDefault(b, 0) + 1);
            }
        }

        Map<Block, Block> replacements = getReplacements(stack);
        List<BlockGroup> groups = new ArrayList<>(counts.size());
        for (Map.Entry<Block, Integer> e : counts.entrySet()) {
            groups.add(new BlockGroup(e.getKey(), e.getValue(), replacements.getOrDefault(e.getKey(), Blocks.AIR)));
        }

        // Sorted by count, highest first; List.sort is stable, so ties keep first-appearance
        // order.
        groups.sort((a, b) -> Integer.compare(b.count, a.count));
        return groups;
    }

    /**
     * Rebuilds the saved blocks at their stored positions, with replacements already applied.
     */
    public static List<CopyBuffer> getCopyBuffer(ItemStack stack) {
        CompoundTag bpTag = getBlueprintTag(stack);
        Optional<ListTag> statesOpt = Compat.getList(bpTag, TAG_STATES);
        SavedBlocks blocks = SavedBlocks.read(bpTag);

        if (statesOpt.isEmpty() || blocks.count() == 0) return Collections.emptyList();

        ListTag statesList = statesOpt.get();
        Map<Block, Block> replacements = getReplacements(stack);

        List<BlockState> resolvedPalette = new ArrayList<>(statesList.size());
        for (int i = 0; i < statesList.size(); i++) {
            BlockState origState = Compat.readBlockState(Compat.getListCompound(statesList, i).orElseGet(CompoundTag::new));
            Block replBlock = replacements.get(origState.getBlock());

            // A replaced state copies the original's matching properties through withPropertiesOf,
            // e.g. keeping a facing when both blocks have one.
            if (replBlock != null && replBlock != Blocks.AIR && replBlock != origState.getBlock()) {
                resolvedPalette.add(replBlock.withPropertiesOf(origState));
            } else {
                resolvedPalette.add(origState);
            }
        }

        List<CopyBuffer> result = new ArrayList<>(blocks.count());
        for (int i = 0; i < blocks.count(); i++) {
            int stateIdx = blocks.stateIndex(i);
            // Entries whose state index is outside the palette, or whose resolved state is air,
            // are left out of the result.
            if (stateIdx >= 0 && stateIdx < resolvedPalette.size()) {
                BlockState st = resolvedPalette.get(stateIdx);
                if (!st.isAir()) {
                    result.add(new CopyBuffer(blocks.position(i), st));
                }
            }
        }
        return result;
    }
}
