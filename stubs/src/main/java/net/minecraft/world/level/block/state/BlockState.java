// Stand-in for the game (not the game's code): one state of a block: the block and its property values.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    private final Block block;
    private final Map<String, String> values;

    public BlockState(Block block, Map<String, String> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Only plain air counts here, while the game counts cave and void air too.
     */
    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * An absent property gives null here, unlike the game, which throws.
     */
    public String getValue(String property) {
        return values.get(property);
    }

    public BlockState setValue(String property, String value) {
        if (!block.allowsValue(property, value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<String, String> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateOf(changed);
    }

    @Override
    public String toString() {
        return block + values.toString();
    }
}
