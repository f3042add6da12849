// Stand-in for the game (not the game's code): the registry lookups a level hands to saving and loading code.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
