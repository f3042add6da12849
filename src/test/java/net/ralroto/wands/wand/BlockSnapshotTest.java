/*
 * Tests that a snapshot of a block's state and block-entity data restores both. It uses a Level
 * subclass that counts setBlock calls, keeps the last flags passed and can refuse every placement.
 * Each World starts with an east-facing chest whose data holds n = 1.
 */
package net.ralroto.wands.wand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

class BlockSnapshotTest {
    static final BlockPos POS = new BlockPos(1, 2, 3);
    /**
     * This is a non-default facing, so the assertSame checks that the captured state object itself
     * comes back.
     */
    static final BlockState EAST = Blocks.CHEST.defaultBlockState().setValue("facing", "east");

    static class World extends Level {
        int calls;
        int flags;
        boolean refuse;

        World() {
            super(false);
            setBlock(POS, EAST, 3);
            load(1);
        }

        /**
         * With refuse set, it returns false without placing anything.
         */
        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags) {
            calls++;
            this.flags = flags;
            return !refuse && super.setBlock(pos, state, flags);
        }

        void load(int n) {
            getBlockEntity(POS).loadWithComponents(TagValueInput.create(
                    new ProblemReporter.Collector(), registryAccess(), tag(n)));
        }

        /**
         * The chest's saved data, compared against tag(n) to see which load is in effect.
         */
        CompoundTag data() {
            return getBlockEntity(POS).saveWithoutMetadata(registryAccess());
        }
    }

    static CompoundTag tag(int n) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("n", n);
        return tag;
    }

    @Test
    void captureThenRestoreBringsBackStateAndData() {
        World level = new World();
        BlockSnapshot chest = BlockSnapshot.capture(level, POS);
        assertEquals(new BlockSnapshot(EAST, tag(1)), chest);

        assertTrue(chest.changeState(level, POS, Blocks.STONE.defaultBlockState()));
        BlockSnapshot stone = BlockSnapshot.capture(level, POS);
        // Stone has no block entity, so its snapshot holds no data.
        assertNull(stone.data());
        assertTrue(chest.restore(level, POS, stone, 2));
        // restore passes on the given flags with 0x100 added.
        assertEquals(2 | 0x100, level.flags);
        assertSame(EAST, level.getBlockState(POS));
        assertEquals(tag(1), level.data());
    }

    @Test
    void restoreSkipsUnchangedStateAndKeepsDataWhenSetBlockFails() {
        World level = new World();
        BlockSnapshot chest = BlockSnapshot.capture(level, POS);
        level.load(2);
        level.calls = 0;
        // Only the data differs, so restore writes it back without any setBlock call.
        assertTrue(chest.restore(level, POS, BlockSnapshot.capture(level, POS), 3));
        assertEquals(0, level.calls);
        assertEquals(tag(1), level.data());

        BlockState north = Blocks.CHEST.defaultBlockState();
        level.setBlock(POS, north, 3);
        level.load(2);
        level.refuse = true;
        // When setBlock is refused, restore reports false and leaves the data at n = 2 rather than
        // writing n = 1.
        assertFalse(chest.restore(level, POS, BlockSnapshot.capture(level, POS), 3));
        assertSame(north, level.getBlockState(POS));
        assertEquals(tag(2), level.data());
    }
}
