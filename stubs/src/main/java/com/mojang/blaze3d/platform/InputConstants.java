// Stand-in for the game (not the game's code): key state lookups and key names.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    private InputConstants() {
    }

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
                case 262 -> Component.literal("Right Arrow");
                case 263 -> Component.literal("Left Arrow");
                case 264 -> Component.literal("Down Arrow");
                case 265 -> Component.literal("Up Arrow");
                default -> Component.translatable("key.keyboard.unknown");
            };
        }
    }
}
