/*
 * A source a wand can extract materials from, with an optional simulate flag. UNAVAILABLE always
 * returns 0, and restore returns nothing by default.
 */
package net.ralroto.wands.compat;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface MaterialSource {
    MaterialSource UNAVAILABLE = (material, limit, simulate) -> 0;

    int extract(ItemStack material, int limit, boolean simulate);

    default int restore(ItemStack material, int limit) {
        return 0;
    }
}
