// Stand-in for the game (not the game's code): the game window: its handle, GUI size and keys held.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    public final Set<Integer> keysDown = new HashSet<>();

    public long handle() {
        return 1L;
    }

    public int getGuiScaledWidth() {
        return 480;
    }

    public int getGuiScaledHeight() {
        return 270;
    }

    /** The stand-in shows no cursor. */
    public void setHandCursor(boolean hand) {
    }
}
