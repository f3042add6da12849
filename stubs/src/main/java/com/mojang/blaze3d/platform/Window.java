// Stand-in for the game (not the game's code): the game window: its handle, GUI size, keys held and cursor shape.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    public final Set<Integer> keysDown = new HashSet<>();
    private boolean handCursor;

    public long handle() {
        return 1L;
    }

    public int getGuiScaledWidth() {
        return 480;
    }

    public int getGuiScaledHeight() {
        return 270;
    }

    public void setHandCursor(boolean hand) {
        this.handCursor = hand;
    }

    public boolean isHandCursor() {
        return handCursor;
    }
}
