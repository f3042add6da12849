package net.ralroto.wands.wand;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.ralroto.wands.compat.EnergyMining;
import net.ralroto.wands.compat.RcId;
import net.ralroto.wands.config.WandsConfig;

/**
 * Central tool classification: item tags, loader tool actions, shears,
 * energy-based mining tools, and the extra-tool lists from config.
 */
public final class ToolHelper {

    /**
     * Order of constants is the iteration order of classifyTool and of the mineable-tag fallback
     * in canDig.
     */
    public enum ToolType {
        PICKAXE,
        AXE,
        SHOVEL,
        HOE,
        SHEAR
    }

    /**
     * Per-category detection metadata: the item tags that map onto each category,
     * and the vanilla block tag that matches blocks mineable with this tool.
     * {@code mineableBlockTag} null means there is no vanilla MINEABLE_WITH_xxx tag (e.g. shears).
     */
    private record ToolCategorySpec(List<TagKey<Item>> tags, TagKey<Block> mineableBlockTag) {
    }

    private static final TagKey<Item> TAG_SWORDS = itemTag("minecraft", "swords");
    /**
     * Generic mining-tool tags. An item carrying any of these is treated as able
     * to dig in {@link #canDig}.
     */
    private static final List<TagKey<Item>> GENERIC_MINING_TAGS = List.of(
        itemTag("c", "tools/mining_tool"),
        itemTag("c", "tools/mining_tools")
    );

    /** Per-category classification specs. */
    private static final Map<ToolType, ToolCategorySpec> CATEGORY_SPECS = buildSpecs();

    /**
     * Every ToolType needs an entry here; classifyTool and canDig read CATEGORY_SPECS.get(type)
     * without a null check.
     */
    private static Map<ToolType, ToolCategorySpec> buildSpecs() {
        // Paxel/AIOT tags, shared by the pickaxe, axe and shovel categories.
        List<TagKey<Item>> paxelTags = List.of(
            itemTag("c", "tools/paxel"),
            itemTag("c", "tools/paxels"),
            itemTag("c", "paxels"),
            itemTag("forge", "tools/paxels"),
            itemTag("c", "tools/aiots"),
            itemTag("c", "tools/aiot")
        );

        EnumMap<ToolType, ToolCategorySpec> specs = new EnumMap<>(ToolType.class);
        // The generic mining-tool tags are also listed here, so such items classify as PICKAXE and
        // count as typed in canDig.
        specs.put(ToolType.PICKAXE, new ToolCategorySpec(
            concat(List.of(
                ItemTags.PICKAXES,
                itemTag("c", "tools/pickaxe"),
                itemTag("c", "tools/pickaxes"),
                itemTag("c", "pickaxes"),
                itemTag("forge", "tools/pickaxes"),
                itemTag("c", "tools/mining_tool"),
                itemTag("c", "tools/mining_tools")
            ), paxelTags),
            BlockTags.MINEABLE_WITH_PICKAXE));
        specs.put(ToolType.AXE, new ToolCategorySpec(
            concat(List.of(
                ItemTags.AXES,
                itemTag("c", "tools/axe"),
                itemTag("c", "tools/axes"),
                itemTag("c", "axes"),
                itemTag("forge", "tools/axes")
            ), paxelTags),
            BlockTags.MINEABLE_WITH_AXE));
        specs.put(ToolType.SHOVEL, new ToolCategorySpec(
            concat(List.of(
                ItemTags.SHOVELS,
                itemTag("c", "tools/shovel"),
                itemTag("c", "tools/shovels"),
                itemTag("c", "shovels"),
                itemTag("forge", "tools/shovels")
            ), paxelTags),
            BlockTags.MINEABLE_WITH_SHOVEL));
        specs.put(ToolType.HOE, new ToolCategorySpec(
            // Hoes accept the AIOT tags but not the paxel tags.
            List.of(ItemTags.HOES, itemTag("c", "tools/hoe"), itemTag("c", "tools/hoes"), itemTag("c", "hoes"), itemTag("forge", "tools/hoes"), itemTag("c", "tools/aiots"), itemTag("c", "tools/aiot")),
            BlockTags.MINEABLE_WITH_HOE));
        // No mineable block tag, so canDig's extra-tool fallback never applies to shears.
        specs.put(ToolType.SHEAR, new ToolCategorySpec(
            List.of(
                itemTag("minecraft", "shears"),
                itemTag("c", "tools/shear"),
                itemTag("c", "tools/shears"),
                itemTag("c", "shears"),
                itemTag("forge", "tools/shears"),
                itemTag("forge", "shears")
            ), null));
        return specs;
    }

    private ToolHelper() {
    }

    private static TagKey<Item> itemTag(String namespace, String path) {
        return TagKey.create(Registries.ITEM, RcId.fromNamespaceAndPath(namespace, path).id());
    }

    private static List<TagKey<Item>> concat(List<TagKey<Item>> a, List<TagKey<Item>> b) {
        ArrayList<TagKey<Item>> out = new ArrayList<>(a.size() + b.size());
        out.addAll(a);
        out.addAll(b);
        // Returns an unmodifiable copy, so specs cannot be altered after construction.
        return List.copyOf(out);
    }

    /**
     * Tool types the stack matches by tag, by extra-tool config or by loader/class check.
     * Empty for a null or empty stack.
     */
    public static EnumSet<ToolType> classifyTool(ItemStack stack) {
        // A fresh mutable set each call; callers may modify it.
        EnumSet<ToolType> types = EnumSet.noneOf(ToolType.class);
        if (stack == null || stack.isEmpty()) {
            return types;
        }
        Item item = stack.getItem();
        for (ToolType type : ToolType.values()) {
            // A type matches when any of its three checks passes; the checks are tried in this
            // order and stop at the first hit.
            if (matchesTags(stack, CATEGORY_SPECS.get(type).tags())
                || WandsConfig.matchesExtraTool(extraListFor(type), stack)
                || matchesLoaderOrClass(stack, item, type)) {
                types.add(type);
            }
        }
        return types;
    }

    private static boolean matchesTags(ItemStack stack, List<TagKey<Item>> tags) {
        for (TagKey<Item> tag : tags) {
            if (stack.is(tag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesLoaderOrClass(ItemStack stack, Item item, ToolType type) {
        return switch (type) {
            case PICKAXE -> matchesPickaxeAction(stack);
            case AXE -> matchesAxeAction(stack);
            case SHOVEL -> matchesShovelAction(stack);
            case HOE -> matchesHoeAction(stack);
            // Shears match by class or by any of the three shear abilities.
            case SHEAR -> item instanceof ShearsItem || matchesShearAction(stack);
        };
    }

    private static boolean matchesPickaxeAction(ItemStack stack) {
        return false;
    }

    private static boolean matchesAxeAction(ItemStack stack) {
        return false;
    }

    private static boolean matchesShovelAction(ItemStack stack) {
        return false;
    }

    private static boolean matchesHoeAction(ItemStack stack) {
        return false;
    }

    private static boolean matchesShearAction(ItemStack stack) {
        return stack.canPerformAction(ItemAbilities.SHEARS_DIG)
            || stack.canPerformAction(ItemAbilities.SHEARS_HARVEST)
            || stack.canPerformAction(ItemAbilities.SHEARS_CARVE);
    }

    /**
     * Returns the config's own list objects, not copies.
     */
    public static List<WandsConfig.ExtraTool> extraListFor(ToolType type) {
        return switch (type) {
            case PICKAXE -> WandsConfig.extra_pickaxes_list;
            case AXE -> WandsConfig.extra_axes_list;
            case SHOVEL -> WandsConfig.extra_shovels_list;
            case HOE -> WandsConfig.extra_hoes_list;
            case SHEAR -> WandsConfig.extra_shears_list;
        };
    }

    private static boolean isAllowedForType(ToolType type, BlockState state) {
        return switch (type) {
            case PICKAXE -> WandsConfig.isBlockAllowed(state, WandsConfig.pickaxe_allowed, WandsConfig.pickaxe_allowed_tags);
            case AXE -> WandsConfig.isBlockAllowed(state, WandsConfig.axe_allowed, WandsConfig.axe_allowed_tags);
            case SHOVEL -> WandsConfig.isBlockAllowed(state, WandsConfig.shovel_allowed, WandsConfig.shovel_allowed_tags);
            case HOE -> WandsConfig.isBlockAllowed(state, WandsConfig.hoe_allowed, WandsConfig.hoe_allowed_tags);
            case SHEAR -> WandsConfig.isBlockAllowed(state, WandsConfig.shears_allowed, WandsConfig.shears_allowed_tags);
        };
    }

    /**
     * True if the stack has a {@code DataComponents.TOOL} component.
     */
    public static boolean hasNativeToolRules(ItemStack stack) {
        return stack.get(DataComponents.TOOL) != null;
    }

    /** Whether the stack is tagged as a sword. */
    private static boolean isSword(ItemStack stack) {
        return stack.is(TAG_SWORDS);
    }

    /** True when the stack carries any of the generic mining-tool tags (e.g. {@code c:tools/mining_tool}). */
    private static boolean isMiningTag(ItemStack stack) {
        return matchesTags(stack, GENERIC_MINING_TAGS);
    }

    /**
     * Whether the stack can break the given block.
     * <ul>
     *   <li>A stack without tool rules, tool type, mining tag or energy capability never digs.</li>
     *   <li>Creative mode or no speed check: any such stack digs.</li>
     *   <li>Glass, snow layers, per-tool allow-lists and shearable states: true for typed or generic diggers.</li>
     *   <li>Otherwise the destroy speed and correct-tool check decide, with a fallback for extra-tool
     *       config entries on blocks in their category's mineable tag.</li>
     * </ul>
     */
    public static boolean canDig(ItemStack digger, EnumSet<ToolType> knownTypes, BlockState state, boolean checkSpeed, boolean creative, boolean isGlass, boolean isSnowLayer, boolean canShearState, Player player, int slotIndex) {
        if (digger == null || digger.isEmpty() || state == null) {
            return false;
        }
        // A non-null knownTypes is used as given, even when empty; the stack is classified only
        // when it is null.
        EnumSet<ToolType> types = knownTypes != null ? knownTypes : classifyTool(digger);
        // Four ways to count as a mining tool: a TOOL component, a tool type, a mining tag, or energy mining.
        boolean hasNativeRules = hasNativeToolRules(digger);
        boolean hasTyped = !types.isEmpty();
        boolean hasMiningTag = isMiningTag(digger);
        boolean isEnergy = EnergyMining.hasEnergyCapability(digger, player, slotIndex);
        // Stacks with none of the four qualifications never dig, not even in creative mode.
        if (!hasNativeRules && !hasTyped && !hasMiningTag && !isEnergy) {
            return false;
        }
        // Creative mode or no speed check: any mining-capable stack may dig.
        if (creative) {
            return true;
        }
        if (!checkSpeed) {
            return true;
        }
        // Per-category allow-lists from config.
        boolean isAllowed = false;
        // The first type whose allow-list accepts the block is enough.
        for (ToolType type : types) {
            if (isAllowedForType(type, state)) {
                isAllowed = true;
                break;
            }
        }
        // Untyped stacks with tool rules (not swords) or a mining tag use the pickaxe allow-list.
        boolean genericDigger = (hasNativeRules && !isSword(digger)) || hasMiningTag;
        // Only untyped stacks reach this; swords with tool rules are excluded unless they carry a
        // mining tag.
        if (!hasTyped && genericDigger) {
            isAllowed = isAllowedForType(ToolType.PICKAXE, state);
        }
        // Requires both the SHEAR type and a shearable state from the caller.
        boolean canShear = types.contains(ToolType.SHEAR) && canShearState;
        // Energy-only stacks never take this shortcut and fall through to the speed checks.
        boolean specialBlock = (hasTyped || genericDigger)
            && (isGlass || isSnowLayer || isAllowed || canShear);
        if (specialBlock) {
            return true;
        }
        float destroySpeed = digger.getDestroySpeed(state);
        boolean correctTool = digger.isCorrectToolForDrops(state);
        // The correct tool passes at speed 1.0; the other branch needs speed strictly above 1.0
        // and a block that does not demand the correct tool. Example: an untyped energy tool at
        // speed 1.0 on such a block fails both.
        if ((correctTool && destroySpeed >= 1.0f)
            || ((hasTyped || hasMiningTag || isEnergy) && destroySpeed > 1.0f && !state.requiresCorrectToolForDrops())) {
            return true;
        }
        // Without tool rules, extra-tool config entries may dig blocks in their category's mineable tag.
        if (!hasNativeRules) {
            for (ToolType type : ToolType.values()) {
                TagKey<Block> mineableTag = CATEGORY_SPECS.get(type).mineableBlockTag();
                if (mineableTag == null) {
                    continue;
                }
                if (WandsConfig.matchesExtraTool(extraListFor(type), digger) && state.is(mineableTag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the item is a vanilla tool whose tier is enabled for breaking in the config.
     */
    public static boolean isVanillaToolAllowedToBreak(Item item, WandsConfig config) {
        // Null config or item is treated as not allowed.
        if (config == null || item == null) {
            return false;
        }
        // Each tier flag enables only that tier's pickaxe, axe, shovel and hoe; swords and shears
        // never match here.
        if (config.allow_wooden_tools_to_break
            && (item == Items.WOODEN_PICKAXE || item == Items.WOODEN_AXE || item == Items.WOODEN_SHOVEL || item == Items.WOODEN_HOE)) {
            return true;
        }
        if (config.allow_stone_tools_to_break
            && (item == Items.STONE_PICKAXE || item == Items.STONE_AXE || item == Items.STONE_SHOVEL || item == Items.STONE_HOE)) {
            return true;
        }
        if (config.allow_copper_tools_to_break
            && (item == Items.COPPER_PICKAXE || item == Items.COPPER_AXE || item == Items.COPPER_SHOVEL || item == Items.COPPER_HOE)) {
            return true;
        }
        if (config.allow_iron_tools_to_break
            && (item == Items.IRON_PICKAXE || item == Items.IRON_AXE || item == Items.IRON_SHOVEL || item == Items.IRON_HOE)) {
            return true;
        }
        if (config.allow_diamond_tools_to_break
            && (item == Items.DIAMOND_PICKAXE || item == Items.DIAMOND_AXE || item == Items.DIAMOND_SHOVEL || item == Items.DIAMOND_HOE)) {
            return true;
        }
        return config.allow_netherite_tools_to_break
            && (item == Items.NETHERITE_PICKAXE || item == Items.NETHERITE_AXE || item == Items.NETHERITE_SHOVEL || item == Items.NETHERITE_HOE);
    }

}
