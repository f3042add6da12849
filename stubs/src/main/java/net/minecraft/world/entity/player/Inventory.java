// Stand-in for the game (not the game's code): 36 slots, the selected hotbar slot and the off hand (slot 36).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 36;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(37, ItemStack.EMPTY));
    public int selected = 0;

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    /** Puts the stack into the first empty main slot; false when full. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < SLOT_OFFHAND; i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack);
                return true;
            }
        }
        return false;
    }
}
