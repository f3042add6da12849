// Stand-in for the game (not the game's code): one frame's drawing, recorded so a caller can read back what was drawn and where.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** kind is text, fill, blit, item or tooltip; text holds the text, texture id or item id. */
    public record Drawn(String kind, String text, int x, int y, int w, int h) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", Integer.toHexString(color), x1, y1, x2 - x1, y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", text, x, y, font.width(text), font.lineHeight));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", text.getString(), x, y, font.width(text), font.lineHeight));
    }

    public void item(ItemStack stack, int x, int y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        Vector2f size = pose.transformDirection(16, 16, new Vector2f());
        drawn.add(new Drawn("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                Math.round(at.x), Math.round(at.y), Math.round(size.x), Math.round(size.y)));
    }

    /** Draws the u, v, regionW x regionH part of a texW x texH texture into a w x h box. */
    public void blit(Identifier texture, int x, int y, float u, float v, int w, int h, int regionW, int regionH, int texW, int texH) {
        drawn.add(new Drawn("blit", texture.toString(), x, y, w, h));
    }

    public void blit(Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(texture, x, y, u, v, w, h, w, h, texW, texH);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        lines.forEach(line -> drawn.add(new Drawn("tooltip", line.getString(), x, y, font.width(line), font.lineHeight)));
    }

    /** Every text drawn, in order. */
    public List<String> texts() {
        return drawn.stream().filter(d -> d.kind().equals("text")).map(Drawn::text).toList();
    }
}
