// Stand-in for the game (not the game's code): writes a block state as {Name, Properties} and reads it back.
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.getValues().forEach(props::putString);
            tag.put("Properties", props);
        }
        return tag;
    }

    /** An unknown block name reads as air; unknown properties are ignored. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getString("Name").orElse("minecraft:air"));
        BlockState state = blocks.getValue(id).defaultBlockState();
        CompoundTag props = tag.getCompound("Properties").orElseGet(CompoundTag::new);
        for (String name : props.keySet()) {
            String value = props.getString(name).orElse("");
            if (state.getBlock().allowsValue(name, value)) {
                state = state.setValue(name, value);
            }
        }
        return state;
    }
}
