/*
 * Decodes the PNG and WebP images from the handbook textures by two routes. probeHeaderBytes reads
 * only a prefix of the file for size and animation, while decode returns full ARGB frames, and the
 * two must agree. The animation test then checks how frames are offset, blended and disposed over
 * the canvas background.
 */
package net.ralroto.wands.client.handbook.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Test images: lossy 10x6 blue, lossless 12x5 green, lossy with alpha 6x4, animated 8x8. */
class WebPDecoderTest {
    private static byte[] read(String name) throws IOException {
        return WebPDecoderTest.class.getResourceAsStream("/assets/wands/textures/handbook/" + name).readAllBytes();
    }

    @Test
    void headerProbeReadsPngAndEachWebpFormAndMatchesTheDecodedSize() throws IOException {
        assertEquals("160x80 false", probe(read("wand.png")));
        for (String file : List.of("lossy.webp 10x6 false", "lossless.webp 12x5 false", "still.webp 6x4 false",
                "anim.webp 8x8 true")) {
            String[] f = file.split(" ", 2);
            byte[] bytes = read(f[0]);
            assertEquals(f[1], probe(Arrays.copyOf(bytes, 64)));
            WebPDecoder.DecodedImage image = WebPDecoder.decode(bytes);
            assertEquals(f[1], image.width + "x" + image.height + " " + image.isAnimated(), f[0]);
        }
        // Index 59 is row 4, column 11 of the 12-wide image (4 * 12 + 11), its last pixel, which
        // is opaque green.
        assertEquals(0xFF008000, WebPDecoder.decode(read("lossless.webp")).frames.get(0).argb[59]);
        assertNull(WebPDecoder.probeHeaderBytes(Arrays.copyOf(read("lossy.webp"), 26)));
        assertNull(WebPDecoder.probeHeaderBytes(new byte[64]));
    }

    private static String probe(byte[] header) {
        WebPDecoder.ImageHeaderInfo info = WebPDecoder.probeHeaderBytes(header);
        return info.width + "x" + info.height + " " + info.animated;
    }

    /**
     * Background blue; frame 0: left half red, right half clear, 150 ms; frame 1: half-clear green
     * 4x4 at (2, 2), blended, then cleared to the background, 1000 ms; frame 2: half-clear lossy
     * yellow 4x4 at (0, 0), not blended, 100 ms.
     */
    @Test
    void animationFramesComposeOverTheBackgroundWithOffsetsBlendingAndDisposal() throws IOException {
        WebPDecoder.DecodedImage image = WebPDecoder.decode(read("anim.webp"));
        assertEquals(List.of(150, 1000, 100), image.frames.stream().map(f -> f.durationMs).toList());
        // The total is the sum 150 + 1000 + 100.
        assertEquals(1250, image.totalDurationMs);
        int[] f0 = image.frames.get(0).argb;
        int[] f1 = image.frames.get(1).argb;
        int[] f2 = image.frames.get(2).argb;
        // On the 8x8 canvas, index = y * 8 + x: f0[0] is in the red left half, and f0[63] is in
        // the clear right half, so the blue background shows through.
        assertEquals(List.of(0xFFFF0000, 0xFF0000FF), List.of(f0[0], f0[63]));
        // f1[27] is (3, 3), inside the green square and blended over red. f1[36] is (4, 4),
        // blended over blue. f1[22] is (6, 2), outside the square, so it stays blue.
        assertEquals(List.of(0xFFFF0000, 0xFF7F8000, 0xFF00807F, 0xFF0000FF), List.of(f1[0], f1[27], f1[36], f1[22]));
        // Frame 1's area is cleared to the background before frame 2, so (4, 4) at index 36 is
        // blue again while (1, 5) at index 41 keeps frame 0's red. f2[0] holds the unblended
        // yellow's 0x80 alpha.
        assertEquals(List.of(0x80, 0xFF0000FF, 0xFFFF0000), List.of(f2[0] >>> 24, f2[36], f2[41]));
    }
}
