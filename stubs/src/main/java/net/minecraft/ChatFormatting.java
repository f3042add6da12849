// Stand-in for the game (not the game's code): text colours and styles a component can carry.
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_GRAY, GRAY, WHITE, AQUA, GREEN, YELLOW, RED, BOLD, ITALIC
}
