/*
 * Resolves handbook images by resource id into cached render records and draws them. PNG resources
 * are drawn from their own id at a size read from the file header, while WebP resources are fully
 * decoded by WebPDecoder and copied into a NativeImage behind a DynamicTexture registered under a
 * generated id. render calls getOrLoad and then advances any animation by elapsed monotonic time
 * before blitting. Three maps keyed by resourceId.toString() hold the shared state: loaded images,
 * probed dimensions, and keys that failed to load so they are not retried. disposeAll releases the
 * textures and empties all three maps.
 */
package net.ralroto.wands.client.handbook.media;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.ralroto.wands.WandsMod;
import net.ralroto.wands.client.handbook.HandbookCompat;
import net.ralroto.wands.compat.RcId;

/**
 * Loads PNG and animated WebP handbook images from the resource manager and caches render textures.
 */
public final class HandbookImageCache {
    /**
     * Size reported by probes; animated comes from the VP8X header flag when probed, or from the
     * decoded frame count once a WebP has been loaded.
     */
    public static final class ImageDimensions {
        public final int width;
        public final int height;
        public final boolean animated;

        public ImageDimensions(int width, int height, boolean animated) {
            this.width = width;
            this.height = height;
            this.animated = animated;
        }
    }

    /**
     * Per-key render state: a PNG entry has null webp, texture and native image and renders from
     * its own resource id, while a WebP entry renders from the generated id its texture is
     * registered under.
     */
    private static final class CachedImage {
        final RcId renderId;
        final int width;
        final int height;
        final WebPDecoder.DecodedImage webp;
        final DynamicTexture dynamicTexture;
        final NativeImage nativeImage;
        int currentFrame = 0;
        /**
         * Origin of the animation timeline; togglePause shifts it so time spent paused does not
         * count.
         */
        long startTimeMs;
        boolean paused = false;
        long pausedElapsedMs = 0;

        CachedImage(
            RcId renderId,
            int width,
            int height,
            WebPDecoder.DecodedImage webp,
            DynamicTexture dynamicTexture,
            NativeImage nativeImage
        ) {
            this.renderId = renderId;
            this.width = width;
            this.height = height;
            this.webp = webp;
            this.dynamicTexture = dynamicTexture;
            this.nativeImage = nativeImage;
            this.startTimeMs = monotonicMillis();
        }

        boolean isAnimated() {
            return webp != null && webp.isAnimated();
        }

        /**
         * Pausing stores the elapsed time, and resuming moves the origin back by it: started at
         * 1000, paused at 1500 stores 500, and resuming at 3000 sets the origin to 2500, so
         * playback continues from 500.
         */
        void togglePause() {
            if (!isAnimated()) {
                return;
            }
            long now = monotonicMillis();
            if (!paused) {
                pausedElapsedMs = now - startTimeMs;
                paused = true;
            } else {
                startTimeMs = now - pausedElapsedMs;
                paused = false;
            }
        }

        /**
         * Picks the frame whose cumulative duration first exceeds the elapsed time modulo the loop
         * length, with each duration floored at 1 ms; for durations 100, 200 and 100 the loop is
         * 400, so elapsed 1150 gives 350, which lies below 400 and selects frame 2.
         */
        void updateFrameIfNeeded() {
            if (!isAnimated() || paused || dynamicTexture == null || nativeImage == null) {
                return;
            }
            long elapsed = (monotonicMillis() - startTimeMs) % Math.max(1, webp.totalDurationMs);
            int targetFrame = 0;
            long acc = 0;
            for (int i = 0; i < webp.frames.size(); i++) {
                acc += Math.max(1, webp.frames.get(i).durationMs);
                if (elapsed < acc) {
                    targetFrame = i;
                    break;
                }
            }
            // Uploading only on a frame change avoids rewriting every pixel on every render call.
            if (targetFrame != currentFrame) {
                currentFrame = targetFrame;
                uploadFrame(webp.frames.get(currentFrame).argb);
            }
        }

        /**
         * argb is row-major with index y * width + x and must hold at least width * height values;
         * the pixels are written into the shared NativeImage and then pushed to the GPU texture.
         */
        void uploadFrame(int[] argb) {
            if (nativeImage == null || dynamicTexture == null) {
                return;
            }
            int idx = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    HandbookCompat.setNativeImagePixelARGB(nativeImage, x, y, argb[idx++]);
                }
            }
            dynamicTexture.upload();
        }
    }

    /**
     * Every map is keyed by resourceId.toString(); an entry in failed stops further load attempts
     * until disposeAll clears it.
     */
    private final Map<String, CachedImage> cache = new HashMap<>();
    private final Map<String, ImageDimensions> dimCache = new HashMap<>();
    private final Map<String, Boolean> failed = new HashMap<>();
    /**
     * Gives each loaded WebP a distinct path such as handbook_dyn/0, then handbook_dyn/1;
     * disposeAll does not reset it, so ids issued after a dispose never repeat earlier ones.
     */
    private int dynamicCounter = 0;

    /**
     * Derived from System.nanoTime, so changes to the system clock do not disturb animation
     * timing.
     */
    public static long monotonicMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Returns cached dimensions when present; a null id or an unavailable resource manager returns
     * the 120 by 72 fallback without caching it, while a probe that fails is cached with the
     * fallback.
     */
    public ImageDimensions probeDimensions(RcId resourceId) {
        if (resourceId == null || resourceId.id() == null) {
            return new ImageDimensions(120, 72, false);
        }
        String key = resourceId.toString();
        ImageDimensions cached = dimCache.get(key);
        if (cached != null) {
            return cached;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getResourceManager() == null) {
            return new ImageDimensions(120, 72, false);
        }
        ImageDimensions probed = probeFromResourceManager(mc.getResourceManager(), resourceId);
        dimCache.put(key, probed);
        return probed;
    }

    private ImageDimensions probeFromResourceManager(ResourceManager rm, RcId resourceId) {
        try {
            Optional<Resource> res = rm.getResource(resourceId.id());
            if (res.isEmpty()) {
                return new ImageDimensions(120, 72, false);
            }
            try (InputStream in = res.get().open()) {
                // 64 bytes covers every header layout the probe reads, which needs at most 30.
                byte[] header = in.readNBytes(64);
                ImageDimensions dims = probeHeaderBytes(header);
                if (dims != null) {
                    return dims;
                }
            }
        } catch (IOException e) {
            WandsMod.LOGGER.warn("Failed to probe handbook image dimensions for {}", resourceId, e);
        }
        return new ImageDimensions(120, 72, false);
    }

    /** @return dimensions from PNG IHDR or WebP RIFF header, or null if unknown. */
    public static ImageDimensions probeHeaderBytes(byte[] header) {
        WebPDecoder.ImageHeaderInfo info = WebPDecoder.probeHeaderBytes(header);
        return info != null ? new ImageDimensions(info.width, info.height, info.animated) : null;
    }

    /**
     * Returns false when no image could be loaded, telling the caller nothing was drawn.
     */
    public boolean render(GuiGraphicsExtractor gui, RcId resourceId, int x, int y, int drawW, int drawH) {
        CachedImage img = getOrLoad(resourceId);
        if (img == null) {
            return false;
        }
        img.updateFrameIfNeeded();
        HandbookCompat.blitFullScaled(
            gui,
            img.renderId,
            x,
            y,
            drawW,
            drawH,
            img.width,
            img.height
        );
        return true;
    }

    /**
     * A loaded entry answers first, so a PNG entry always reports false; otherwise probed
     * dimensions are used, and false when neither exists.
     */
    public boolean isAnimated(RcId resourceId) {
        if (resourceId == null) {
            return false;
        }
        CachedImage img = cache.get(resourceId.toString());
        if (img != null) {
            return img.isAnimated();
        }
        ImageDimensions d = dimCache.get(resourceId.toString());
        return d != null && d.animated;
    }

    public boolean isPaused(RcId resourceId) {
        if (resourceId == null) {
            return false;
        }
        CachedImage img = cache.get(resourceId.toString());
        return img != null && img.paused;
    }

    public void togglePause(RcId resourceId) {
        if (resourceId == null) {
            return;
        }
        CachedImage img = cache.get(resourceId.toString());
        if (img != null) {
            img.togglePause();
        }
    }

    /**
     * Checks the cache, then the failed set, and only then touches the resource manager, so a
     * failed key costs one map lookup per call.
     */
    private CachedImage getOrLoad(RcId resourceId) {
        if (resourceId == null || resourceId.id() == null) {
            return null;
        }
        String key = resourceId.toString();
        CachedImage existing = cache.get(key);
        if (existing != null) {
            return existing;
        }
        if (Boolean.TRUE.equals(failed.get(key))) {
            return null;
        }

        Minecraft mc = Minecraft.getInstance();
        // This case is not recorded in failed, so the load is attempted again on the next call.
        if (mc == null || mc.getResourceManager() == null) {
            return null;
        }

        // The lowercased extension alone chooses the path: .png and .PNG both take the PNG branch.
        String path = resourceId.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".png")) {
            // PNGs are not decoded here; the size comes from the header probe and may be the 120
            // by 72 fallback.
            ImageDimensions dims = probeDimensions(resourceId);
            CachedImage pngImg = new CachedImage(
                resourceId,
                dims.width,
                dims.height,
                null,
                null,
                null
            );
            cache.put(key, pngImg);
            return pngImg;
        }

        if (!path.endsWith(".webp")) {
            failed.put(key, true);
            return null;
        }

        try {
            Optional<Resource> res = mc.getResourceManager().getResource(resourceId.id());
            if (res.isEmpty()) {
                failed.put(key, true);
                return null;
            }
            byte[] bytes;
            try (InputStream in = res.get().open()) {
                bytes = in.readAllBytes();
            }
            WebPDecoder.DecodedImage decoded = WebPDecoder.decode(bytes);
            NativeImage nativeImg = new NativeImage(decoded.width, decoded.height, false);
            // The counter advances before any failure below, so a failed decode still uses up an
            // id.
            String dynPath = "handbook_dyn/" + (dynamicCounter++);
            RcId dynId = RcId.fromNamespaceAndPath("wands", dynPath);
            DynamicTexture dynTex = HandbookCompat.createDynamicTexture(
                "wands_" + dynPath,
                nativeImg
            );
            CachedImage entry = new CachedImage(
                dynId,
                decoded.width,
                decoded.height,
                decoded,
                dynTex,
                nativeImg
            );
            // Frame 0 is written before registration, and because currentFrame starts at 0,
            // updateFrameIfNeeded makes no further upload until the timeline moves past the first
            // frame.
            entry.uploadFrame(decoded.frames.get(0).argb);
            HandbookCompat.registerDynamicTexture(dynId, dynTex);
            cache.put(key, entry);
            // Replaces any header-probed entry with the decoded size and the real animation state.
            dimCache.put(
                key,
                new ImageDimensions(decoded.width, decoded.height, decoded.isAnimated())
            );
            return entry;
        } catch (Exception e) {
            // Any exception during reading, decoding or texture setup marks the key as failed.
            WandsMod.LOGGER.warn("Failed to decode WebP handbook image {}: {}", resourceId, e.getMessage());
            failed.put(key, true);
            return null;
        }
    }

    /**
     * Only WebP entries own textures; each release and close swallows its exception so one failure
     * does not stop the rest, and clearing failed lets every key be loaded again.
     */
    public void disposeAll() {
        for (CachedImage img : cache.values()) {
            if (img.dynamicTexture != null) {
                try {
                    HandbookCompat.releaseDynamicTexture(img.renderId);
                } catch (Exception ignored) {
                }
                try {
                    img.dynamicTexture.close();
                } catch (Exception ignored) {
                }
            }
        }
        cache.clear();
        dimCache.clear();
        failed.clear();
    }
}
