// Stand-in for the game (not the game's code): a node of a saved-data tree.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
