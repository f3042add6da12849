/*
 * The Mekanism mining check ignores all of its arguments and always answers UNRECOGNIZED, so a
 * caller never gets a ready or insufficient-energy result from it.
 */
package net.ralroto.wands.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

final class MekanismMining {
    static PoweredMining.Check prepare(ItemStack wand, Level level, BlockPos pos, BlockState state, Player player) {
        return PoweredMining.Check.UNRECOGNIZED;
    }
}
