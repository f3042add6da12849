package net.ralroto.wands.wand;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.ralroto.wands.compat.Compat;

/**
 * Wand settings kept in the wand stack's custom data.
 */
public final class WandProps {
    private static final String TAG_MODE = "Mode";

    public enum Mode {
        COPY,
        PASTE
    }

    private WandProps() {
    }

    /** COPY when no mode, or an unknown one, is stored. */
    public static Mode getMode(ItemStack stack) {
        String name = Compat.getString(Compat.getTags(stack), TAG_MODE).orElse("");
        for (Mode mode : Mode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return Mode.COPY;
    }

    public static void switchMode(ItemStack stack, Mode mode) {
        CompoundTag tag = Compat.getTags(stack);
        tag.putString(TAG_MODE, mode.name());
        Compat.saveCustomData(stack, tag);
    }
}
