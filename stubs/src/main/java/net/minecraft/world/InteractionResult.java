// Stand-in for the game (not the game's code): the outcome of using an item.
package net.minecraft.world;

public enum InteractionResult {
    PASS
}
