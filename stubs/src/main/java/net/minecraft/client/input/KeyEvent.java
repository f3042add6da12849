// Stand-in for the game (not the game's code): a key press; key codes are the game's (Esc 41, Enter 40, Backspace 42, arrows 79 to 82, letters from 4).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
