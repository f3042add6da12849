// Stand-in for the game (not the game's code): the open screen and the HUD's tick counter.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The game keeps the open screen on the Minecraft object, not on Gui.
     */
    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public static class Hud {
        private int guiTicks;

        public int getGuiTicks() {
            return guiTicks;
        }

        public void tick() {
            guiTicks++;
        }
    }
}
