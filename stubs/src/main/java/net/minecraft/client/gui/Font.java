// Stand-in for the game (not the game's code): a font of fixed width: 6 pixels a character, 7 in bold, lines 9 high.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        String s = text.getString();
        boolean bold = text instanceof MutableComponent m && m.hasStyle(ChatFormatting.BOLD);
        return width(s) + (bold ? s.length() : 0);
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / 6)));
    }
}
