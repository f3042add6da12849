// Stand-in for the game (not the game's code): key state lookups and key names.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_F = 70;
    public static final int KEY_H = 72;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;

    private InputConstants() {
    }

    /**
     * Reads the fixed window's set of held keys, whereas the game asks GLFW for the key's state.
     */
    public static boolean isKeyDown(long window, int key) {
        Window w = Minecraft.getInstance().getWindow();
        return w.handle() == window && w.keysDown.contains(key);
    }

    public record Key(int value) {
        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            if (value >= 65 && value <= 90) {
                return Component.literal(String.valueOf((char) ('A' + value - 65)));
            }
            return switch (value) {
                case KEY_RIGHT -> Component.literal("Right Arrow");
                case KEY_LEFT -> Component.literal("Left Arrow");
                case KEY_DOWN -> Component.literal("Down Arrow");
                case KEY_UP -> Component.literal("Up Arrow");
                default -> Component.translatable("key.keyboard.unknown");
            };
        }
    }
}
