/*
 * Scans the player's inventory for blueprint stacks and pairs each one with its id from
 * BlueprintItem.getId. ExampleSession uses the result to map the active blueprint id back to a
 * name.
 */
package net.ralroto.wands.wand;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.ralroto.wands.items.BlueprintItem;

public final class InventoryManager {
    /** A blueprint in the inventory; id is "" while the blueprint has none. */
    public static class BlueprintEntry {
        public final String id;
        /**
         * Holds the inventory's own stack as returned by getItem.
         */
        public final ItemStack stack;

        public BlueprintEntry(String id, ItemStack stack) {
            this.id = id;
            this.stack = stack;
        }
    }

    private InventoryManager() {
    }

    /** Every blueprint in the player's inventory, in slot order. */
    public static List<BlueprintEntry> findBlueprints(Player player) {
        List<BlueprintEntry> found = new ArrayList<>();
        Inventory inventory = player.getInventory();
        // Covers every slot that getContainerSize reports, not only the hotbar.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof BlueprintItem) {
                found.add(new BlueprintEntry(BlueprintItem.getId(stack), stack));
            }
        }
        return found;
    }
}
