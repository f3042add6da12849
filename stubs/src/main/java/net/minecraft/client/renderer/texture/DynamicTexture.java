// Stand-in for the game (not the game's code): a texture whose pixels come from an image in memory; upload() copies them.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage image;
    private int[] uploaded = new int[0];

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.image = image;
    }

    public void upload() {
        uploaded = new int[image.getWidth() * image.getHeight()];
        for (int i = 0; i < uploaded.length; i++) {
            uploaded[i] = image.getPixel(i % image.getWidth(), i / image.getWidth());
        }
    }

    /** The pixels of the last upload, row by row. */
    public int[] uploadedPixels() {
        return uploaded.clone();
    }

    @Override
    public void close() {
        image.close();
    }
}
