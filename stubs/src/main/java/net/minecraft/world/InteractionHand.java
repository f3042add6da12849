// Stand-in for the game (not the game's code): the hand an item is used from.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
