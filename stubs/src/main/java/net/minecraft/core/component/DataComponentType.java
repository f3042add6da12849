// Stand-in for the game (not the game's code): the type of one piece of data an item stack can carry.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
