// Stand-in for the game (not the game's code): a block type with named properties; its states are shared objects, one per combination of values.
package net.minecraft.world.level.block;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_ALL = 3;

    private final boolean hasBlockEntity;
    /** Property name to its allowed values; the first value is the default. */
    private final Map<String, List<String>> properties = new LinkedHashMap<>();
    private final Map<Map<String, String>, BlockState> states = new HashMap<>();

    /** Each property is written "name=default,other,...". */
    public Block(boolean hasBlockEntity, String... properties) {
        this.hasBlockEntity = hasBlockEntity;
        for (String p : properties) {
            String[] parts = p.split("=");
            this.properties.put(parts[0], Arrays.asList(parts[1].split(",")));
        }
    }

    public boolean hasBlockEntity() {
        return hasBlockEntity;
    }

    public boolean allowsValue(String property, String value) {
        return properties.containsKey(property) && properties.get(property).contains(value);
    }

    public BlockState defaultBlockState() {
        Map<String, String> values = new LinkedHashMap<>();
        properties.forEach((name, allowed) -> values.put(name, allowed.get(0)));
        return stateOf(values);
    }

    public BlockState stateOf(Map<String, String> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, new LinkedHashMap<>(values)));
    }

    /** The default state with every property that source's block shares copied over. */
    public BlockState withPropertiesOf(BlockState source) {
        BlockState state = defaultBlockState();
        for (Map.Entry<String, String> e : source.getValues().entrySet()) {
            if (allowsValue(e.getKey(), e.getValue())) {
                state = state.setValue(e.getKey(), e.getValue());
            }
        }
        return state;
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
