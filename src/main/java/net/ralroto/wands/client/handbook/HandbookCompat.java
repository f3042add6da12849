package net.ralroto.wands.client.handbook;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.item.ItemStack;
import net.ralroto.wands.compat.RcId;

/**
 * The handbook's calls into the game's client: language, textures, screens, cursor and drawing.
 */
public final class HandbookCompat {
    private HandbookCompat() {
    }

    public static String getSelectedLanguageCode() {
        return Minecraft.getInstance().getLanguageManager().getSelected();
    }

    public static void setNativeImagePixelARGB(NativeImage image, int x, int y, int argb) {
        image.setPixel(x, y, argb);
    }

    /** Draws a whole texW x texH texture scaled into a drawW x drawH box. */
    public static void blitFullScaled(GuiGraphicsExtractor gui, RcId texture, int x, int y, int drawW, int drawH,
                                      int texW, int texH) {
        gui.blit(texture.id(), x, y, 0, 0, drawW, drawH, texW, texH, texW, texH);
    }

    public static DynamicTexture createDynamicTexture(String label, NativeImage image) {
        return new DynamicTexture(() -> label, image);
    }

    public static void registerDynamicTexture(RcId id, DynamicTexture texture) {
        Minecraft.getInstance().getTextureManager().register(id.id(), texture);
    }

    public static void releaseDynamicTexture(RcId id) {
        Minecraft.getInstance().getTextureManager().release(id.id());
    }

    /** Shows a screen the same way the carousel does. */
    public static void openScreen(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    public static void setHandCursor(boolean hand) {
        Minecraft.getInstance().getWindow().setHandCursor(hand);
    }

    public static void releaseCursor() {
        setHandCursor(false);
    }

    /** Draws a 16 px item scaled by scale, its top left corner at x, y. */
    public static void renderScaledItem(GuiGraphicsExtractor gui, ItemStack stack, int x, int y, float scale) {
        gui.pose().pushMatrix();
        gui.pose().translate(x, y);
        gui.pose().scale(scale, scale);
        gui.item(stack, 0, 0);
        gui.pose().popMatrix();
    }
}
