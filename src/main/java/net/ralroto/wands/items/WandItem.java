package net.ralroto.wands.items;

import net.minecraft.world.item.Item;

/**
 * The wand the player holds; its mode lives in the stack's custom data (see WandProps).
 */
public class WandItem extends Item {
    public WandItem(Properties properties) {
        super(properties);
    }
}
