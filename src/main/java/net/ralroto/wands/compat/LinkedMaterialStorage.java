/*
 * Opens linked material storage for a wand, but only for a server-side player, whose request is
 * passed to Ae2Storage. Any other player gets UNAVAILABLE, which yields no materials.
 */
package net.ralroto.wands.compat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class LinkedMaterialStorage {
    private LinkedMaterialStorage() {}

    public static MaterialSource open(Player player, ItemStack wand) {
        return player instanceof ServerPlayer serverPlayer
            ? Ae2Storage.open(serverPlayer, wand)
            : MaterialSource.UNAVAILABLE;
    }
}
