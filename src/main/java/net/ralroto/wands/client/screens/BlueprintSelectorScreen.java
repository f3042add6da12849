package net.ralroto.wands.client.screens;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.ralroto.wands.client.BlueprintCarouselScreen;
import net.ralroto.wands.compat.Compat;

/**
 * The full blueprint list, opened with SHIFT and the blueprint key or by using a blueprint. It
 * lists the carousel's entries, one row each; clicking a row commits it the way the carousel does
 * and closes the screen.
 */
public class BlueprintSelectorScreen extends Screen {
    private static final int ROW_W = 200;
    private static final int ROW_H = 14;
    private static final int TOP = 40;

    public BlueprintSelectorScreen() {
        super(Compat.translatable("screen.wands.blueprint_selector.title"));
    }

    /**
     * Built again on each use, so a blueprint that got its id after the screen opened is listed.
     */
    private List<BlueprintCarouselScreen.CarouselEntry> entries() {
        return BlueprintCarouselScreen.cycleEntries(Minecraft.getInstance());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float delta) {
        int x = (this.width - ROW_W) / 2;
        gui.fill(0, 0, this.width, this.height, 0x80000000);
        String title = this.title.getString();
        gui.text(this.font, title, (this.width - this.font.width(title)) / 2, TOP - 16, 0xFFFFFFFF);
        List<BlueprintCarouselScreen.CarouselEntry> entries = entries();
        if (entries.isEmpty()) {
            String none = Compat.translatable("wands.message.no_blueprints").getString();
            gui.text(this.font, none, (this.width - this.font.width(none)) / 2, TOP, 0xFF999999);
        }
        for (int i = 0; i < entries.size(); i++) {
            int y = TOP + i * ROW_H;
            boolean hovered = mouseX >= x && mouseX < x + ROW_W && mouseY >= y && mouseY < y + ROW_H;
            gui.fill(x, y, x + ROW_W, y + ROW_H - 1, hovered ? 0xE6506880 : 0xE6282828);
            gui.text(this.font, this.font.plainSubstrByWidth(entries.get(i).name, ROW_W - 8), x + 4, y + 3, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int x = (this.width - ROW_W) / 2;
        int row = (int) Math.floor((event.y() - TOP) / ROW_H);
        List<BlueprintCarouselScreen.CarouselEntry> entries = entries();
        if (event.button() == 0 && event.x() >= x && event.x() < x + ROW_W && row >= 0 && row < entries.size()) {
            Minecraft client = Minecraft.getInstance();
            BlueprintCarouselScreen.commitSelection(client, client.player.getMainHandItem(), entries.get(row));
            this.onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
