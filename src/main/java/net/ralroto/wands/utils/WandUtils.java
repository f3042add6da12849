/*
 * True only for a non-null, non-empty stack whose item is a WandItem or a subclass of it.
 */
package net.ralroto.wands.utils;

import net.minecraft.world.item.ItemStack;
import net.ralroto.wands.items.WandItem;

public final class WandUtils {
    private WandUtils() {
    }

    public static boolean is_wand(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof WandItem;
    }
}
