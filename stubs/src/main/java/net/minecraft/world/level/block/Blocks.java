// Stand-in for the game (not the game's code): a handful of vanilla blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block(false));
    public static final Block DIRT = register("dirt", new Block(false));
    public static final Block COBBLESTONE = register("cobblestone", new Block(false));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(false));
    public static final Block GLASS = register("glass", new Block(false));
    public static final Block SAND = register("sand", new Block(false));
    public static final Block GRAVEL = register("gravel", new Block(false));
    public static final Block GRANITE = register("granite", new Block(false));
    public static final Block DIORITE = register("diorite", new Block(false));
    public static final Block ANDESITE = register("andesite", new Block(false));
    public static final Block BRICKS = register("bricks", new Block(false));
    public static final Block OAK_LOG = register("oak_log", new Block(false, "axis=y,x,z"));
    public static final Block BIRCH_LOG = register("birch_log", new Block(false, "axis=y,x,z"));
    /**
     * Only facing and half here, while the game's stairs also have shape and waterlogged
     * properties.
     */
    public static final Block OAK_STAIRS = register("oak_stairs", new Block(false, "facing=north,east,south,west", "half=bottom,top"));
    /**
     * Only facing here, while the game's chest also has type and waterlogged properties.
     */
    public static final Block CHEST = register("chest", new Block(true, "facing=north,east,south,west"));

    private Blocks() {
    }

    public static void bootstrap() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("minecraft", name), block);
    }
}
