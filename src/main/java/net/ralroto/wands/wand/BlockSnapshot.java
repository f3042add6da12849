/*
 * Captures the block state and block entity data at a position and later writes them back. restore
 * changes the block only when the current snapshot's state is a different object. It then loads
 * the saved data into the block entity now present, marks it changed and sends a block update.
 */
package net.ralroto.wands.wand;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

record BlockSnapshot(BlockState state, CompoundTag data) {
    static BlockSnapshot capture(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only blocks whose state has a block entity are queried; otherwise data is null and
        // loadData later does nothing.
        BlockEntity entity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        return new BlockSnapshot(state, entity == null
                ? null : entity.saveWithoutMetadata(level.registryAccess()));
    }

    private void loadData(Level level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (data == null || entity == null) {
            return;
        }
        entity.loadWithComponents(TagValueInput.create(
                new ProblemReporter.Collector(), level.registryAccess(), data));
        entity.setChanged();
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
    }

    boolean changeState(Level level, BlockPos pos, BlockState target) {
        return changeState(level, pos, target, Block.UPDATE_ALL);
    }

    private boolean changeState(Level level, BlockPos pos, BlockState target, int flags) {
        return level.setBlock(pos, target, flags | 0x100);
    }

    boolean restore(Level level, BlockPos pos, BlockSnapshot current, int flags) {
        // If setting the block fails, the saved data is not loaded and the caller gets false.
        if (state != current.state && !current.changeState(level, pos, state, flags)) {
            return false;
        }
        loadData(level, pos);
        return true;
    }
}
