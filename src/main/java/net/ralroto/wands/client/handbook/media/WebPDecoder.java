/*
 * Decodes WebP bytes into full-canvas ARGB frames, and reads image size from PNG or WebP headers
 * without decoding pixels. decode walks the RIFF chunks, recording the VP8X canvas size and
 * animation flag, the ANIM background colour and each ANMF frame. Files that are not animated, or
 * have no frames, go whole to the TwelveMonkeys WebP reader. For animations, each frame's
 * sub-chunks are wrapped into a standalone WebP file and decoded, then composited onto one
 * persistent canvas according to its dispose and blend flags, and a copy of the canvas becomes
 * that frame.
 */
package net.ralroto.wands.client.handbook.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.ralroto.wands.shaded.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

/** WebP decoding via TwelveMonkeys, including animation composition for RIFF/ANMF frames. */
public final class WebPDecoder {
    private static final int VP8X_FLAG_ALPHA = 0x10;
    private static final int VP8X_FLAG_ANIM = 0x02;
    private static final int DEFAULT_MIN_FRAME_MS = 100;
    /** Frame durations below this are replaced with {@link #DEFAULT_MIN_FRAME_MS}. */
    private static final int MIN_VALID_DURATION_MS = 16;
    /**
     * A single provider is shared; decodeSingleWebP creates a new reader from it on each call and
     * disposes it afterwards.
     */
    private static final WebPImageReaderSpi READER_SPI = new WebPImageReaderSpi();

    private WebPDecoder() {
    }

    /**
     * argb is row-major and, in decoded output, always covers the whole canvas; a still image gets
     * a single frame with duration 0.
     */
    public static final class Frame {
        public final int[] argb;
        public final int durationMs;

        public Frame(int[] argb, int durationMs) {
            this.argb = argb;
            this.durationMs = durationMs;
        }
    }

    /**
     * Each duration counts as at least 1 ms in the total, so a still image totals 1, which keeps
     * the modulo in the cache's frame selection away from zero.
     */
    public static final class DecodedImage {
        public final int width;
        public final int height;
        public final List<Frame> frames;
        public final int totalDurationMs;

        public DecodedImage(int width, int height, List<Frame> frames) {
            this.width = width;
            this.height = height;
            this.frames = Collections.unmodifiableList(frames);
            int total = 0;
            for (Frame f : frames) {
                total += Math.max(1, f.durationMs);
            }
            this.totalDurationMs = total;
        }

        public boolean isAnimated() {
            return frames.size() > 1;
        }
    }

    /**
     * x and y are already converted to pixels (doubled), width and height already include the +1,
     * and subChunks holds the frame data that follows the 16-byte ANMF header.
     */
    private static final class AnmfChunk {
        final int x;
        final int y;
        final int width;
        final int height;
        final int durationMs;
        final boolean disposeToBg;
        final boolean noBlend;
        final byte[] subChunks;

        AnmfChunk(
            int x,
            int y,
            int width,
            int height,
            int durationMs,
            boolean disposeToBg,
            boolean noBlend,
            byte[] subChunks
        ) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.durationMs = durationMs;
            this.disposeToBg = disposeToBg;
            this.noBlend = noBlend;
            this.subChunks = subChunks;
        }
    }

    /** Parsed display size without full pixel decode. */
    public static final class ImageHeaderInfo {
        public final int width;
        public final int height;
        public final boolean animated;

        public ImageHeaderInfo(int width, int height, boolean animated) {
            this.width = width;
            this.height = height;
            this.animated = animated;
        }
    }

    /**
     * Reads PNG IHDR or WebP RIFF VP8 header for width/height/animation without decoding pixels.
     *
     * @return width/height from the bitstream header, or null if unknown
     */
    public static ImageHeaderInfo probeHeaderBytes(byte[] header) {
        // 24 bytes is the minimum for the PNG width and height at offsets 16 to 23; the WebP
        // branch also requires 30.
        if (header == null || header.length < 24) {
            return null;
        }
        // The PNG IHDR data starts after the 8-byte signature and the 8-byte chunk header, so
        // width is big-endian at 16 to 19 and height at 20 to 23; bytes 00 00 01 00 give 256.
        if ((header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
            int w =
                ((header[16] & 0xFF) << 24)
                | ((header[17] & 0xFF) << 16)
                | ((header[18] & 0xFF) << 8)
                | (header[19] & 0xFF);
            int h =
                ((header[20] & 0xFF) << 24)
                | ((header[21] & 0xFF) << 16)
                | ((header[22] & 0xFF) << 8)
                | (header[23] & 0xFF);
            // A zero width, or a width with the top bit set (which reads as negative), falls
            // through; the RIFF test then fails and the method returns null.
            if (w > 0 && h > 0) {
                return new ImageHeaderInfo(w, h, false);
            }
        }
        // RIFF occupies bytes 0 to 3, WEBP bytes 8 to 11, the first chunk's fourCC bytes 12 to 15
        // and its size bytes 16 to 19, so its payload starts at 20.
        if (
            header[0] == 'R'
            && header[1] == 'I'
            && header[2] == 'F'
            && header[3] == 'F'
            && header[8] == 'W'
            && header[9] == 'E'
            && header[10] == 'B'
            && header[11] == 'P'
            && header.length >= 30
            && header[12] == 'V'
            && header[13] == 'P'
            && header[14] == '8'
        ) {
            char kind = (char) header[15];
            if (kind == 'X') {
                // The VP8X payload is a flags byte at 20, then three reserved bytes, then width
                // minus one at 24 to 26 and height minus one at 27 to 29, both 24-bit
                // little-endian; bytes 7F 00 00 give 128.
                boolean anim = (header[20] & VP8X_FLAG_ANIM) != 0;
                int w = (header[24] & 0xFF | (header[25] & 0xFF) << 8 | (header[26] & 0xFF) << 16) + 1;
                int h = (header[27] & 0xFF | (header[28] & 0xFF) << 8 | (header[29] & 0xFF) << 16) + 1;
                if (w > 0 && h > 0) {
                    return new ImageHeaderInfo(w, h, anim);
                }
            } else if (kind == ' ' && header.length >= 30) {
                // A lossy VP8 payload begins with a 3-byte frame tag and a 3-byte start code, so
                // the 14-bit width and height sit at 26 and 28; the mask drops the two scaling
                // bits above them.
                int w = (header[26] & 0xFF | (header[27] & 0xFF) << 8) & 0x3FFF;
                int h = (header[28] & 0xFF | (header[29] & 0xFF) << 8) & 0x3FFF;
                if (w > 0 && h > 0) {
                    return new ImageHeaderInfo(w, h, false);
                }
            } else if (kind == 'L' && header.length >= 25) {
                // A lossless VP8L payload has a signature byte at 20, then a little-endian 32-bit
                // word holding width minus one in bits 0 to 13 and height minus one in bits 14 to
                // 27; a low field of 99 gives width 100.
                int bits =
                    (header[21] & 0xFF)
                    | ((header[22] & 0xFF) << 8)
                    | ((header[23] & 0xFF) << 16)
                    | ((header[24] & 0xFF) << 24);
                int w = (bits & 0x3FFF) + 1;
                int h = ((bits >>> 14) & 0x3FFF) + 1;
                if (w > 0 && h > 0) {
                    return new ImageHeaderInfo(w, h, false);
                }
            }
        }
        return null;
    }

    public static DecodedImage decode(byte[] data) throws IOException {
        // 12 bytes is the RIFF header itself; the fourCC checks below read from it.
        if (data == null || data.length < 12) {
            throw new IOException("WebP data too short");
        }
        if (!matchFourCC(data, 0, "RIFF") || !matchFourCC(data, 8, "WEBP")) {
            throw new IOException("Not a valid RIFF/WEBP stream");
        }

        int canvasW = -1;
        int canvasH = -1;
        boolean hasAnimFlag = false;
        int bgArgb = 0x00000000;
        List<AnmfChunk> anmfChunks = new ArrayList<>();

        // Each chunk has an 8-byte header (fourCC and little-endian size) followed by a payload
        // padded to an even length.
        int pos = 12;
        while (pos + 8 <= data.length) {
            String fourCC = new String(data, pos, 4, StandardCharsets.US_ASCII);
            int chunkSize = readUint32LE(data, pos + 4);
            // A size of 2^31 or more reads as negative, and the long sum avoids overflow; a
            // truncated chunk ends the walk and keeps the chunks collected so far.
            if (chunkSize < 0 || pos + 8L + chunkSize > data.length) {
                break;
            }
            int payloadStart = pos + 8;

            if ("VP8X".equals(fourCC) && chunkSize >= 10) {
                int flags = data[payloadStart] & 0xFF;
                hasAnimFlag = (flags & VP8X_FLAG_ANIM) != 0;
                canvasW = 1 + readUint24LE(data, payloadStart + 4);
                canvasH = 1 + readUint24LE(data, payloadStart + 7);
            } else if ("ANIM".equals(fourCC) && chunkSize >= 6) {
                // ANIM stores the background as blue, green, red, alpha; bytes 10 20 30 FF repack
                // to 0xFF302010.
                int b = data[payloadStart] & 0xFF;
                int g = data[payloadStart + 1] & 0xFF;
                int r = data[payloadStart + 2] & 0xFF;
                int a = data[payloadStart + 3] & 0xFF;
                bgArgb = (a << 24) | (r << 16) | (g << 8) | b;
            } else if ("ANMF".equals(fourCC) && chunkSize > 16) {
                // The 16-byte ANMF header holds X and Y in units of two pixels (a stored 5 means
                // 10), width and height minus one, a 24-bit duration and a flags byte; bit 0
                // requests disposal to background and bit 1 disables blending.
                int fx = readUint24LE(data, payloadStart) * 2;
                int fy = readUint24LE(data, payloadStart + 3) * 2;
                int fw = 1 + readUint24LE(data, payloadStart + 6);
                int fh = 1 + readUint24LE(data, payloadStart + 9);
                int dur = readUint24LE(data, payloadStart + 12);
                // A 10 ms duration becomes 100 ms, while 16 ms is kept.
                if (dur < MIN_VALID_DURATION_MS) {
                    dur = DEFAULT_MIN_FRAME_MS;
                }
                int flags = data[payloadStart + 15] & 0xFF;
                boolean disposeToBg = (flags & 0x01) != 0;
                boolean noBlend = (flags & 0x02) != 0;
                byte[] subChunks =
                    Arrays.copyOfRange(
                        data,
                        payloadStart + 16,
                        payloadStart + chunkSize
                    );
                anmfChunks.add(
                    new AnmfChunk(fx, fy, fw, fh, dur, disposeToBg, noBlend, subChunks)
                );
            }

            // A 13-byte payload is followed by one pad byte, so the next chunk starts 14 bytes
            // past the payload start.
            int paddedSize = (chunkSize & 1) == 1 ? chunkSize + 1 : chunkSize;
            pos = payloadStart + paddedSize;
        }

        // A file without the animation flag, or with no ANMF chunks, is decoded whole as one frame
        // with duration 0.
        if (!hasAnimFlag || anmfChunks.isEmpty()) {
            BufferedImage img = decodeSingleWebP(data);
            int w = img.getWidth();
            int h = img.getHeight();
            int[] pixels = new int[w * h];
            img.getRGB(0, 0, w, h, pixels, 0, w);
            return new DecodedImage(w, h, Collections.singletonList(new Frame(pixels, 0)));
        }

        if (canvasW <= 0 || canvasH <= 0) {
            throw new IOException("Animated WebP missing valid VP8X canvas dimensions");
        }

        int[] canvas = new int[canvasW * canvasH];
        // The canvas starts as the ANIM background, or fully transparent 0 when there is no ANIM
        // chunk.
        Arrays.fill(canvas, bgArgb);
        List<Frame> frames = new ArrayList<>(anmfChunks.size());
        AnmfChunk prevChunk = null;

        for (AnmfChunk chunk : anmfChunks) {
            // Disposal clears the previous frame's rectangle just before the next frame is drawn,
            // so the last frame's dispose flag never takes effect.
            if (prevChunk != null && prevChunk.disposeToBg) {
                clearRect(canvas, canvasW, canvasH, prevChunk.x, prevChunk.y, prevChunk.width, prevChunk.height, bgArgb);
            }
            // The frame data is wrapped in its own RIFF/WEBP file so that it can be decoded as a
            // standalone image.
            byte[] wrapped = wrapSingleFrameWebP(chunk.width, chunk.height, chunk.subChunks);
            BufferedImage frameImg = decodeSingleWebP(wrapped);
            int fw = frameImg.getWidth();
            int fh = frameImg.getHeight();
            int[] framePixels = new int[fw * fh];
            frameImg.getRGB(0, 0, fw, fh, framePixels, 0, fw);
            // Compositing uses the decoded image size, not the width and height from the ANMF
            // header.
            compositeFrame(canvas, canvasW, canvasH, framePixels, fw, fh, chunk.x, chunk.y, chunk.noBlend);
            // The canvas keeps changing with later frames, so each frame stores its own copy.
            frames.add(new Frame(Arrays.copyOf(canvas, canvas.length), chunk.durationMs));
            prevChunk = chunk;
        }

        return new DecodedImage(canvasW, canvasH, frames);
    }

    /**
     * Reads only the first image; the reader is disposed in finally, even when read throws.
     */
    private static BufferedImage decodeSingleWebP(byte[] webpBytes) throws IOException {
        ImageReader reader = READER_SPI.createReaderInstance();
        try (ImageInputStream iis =
                 new MemoryCacheImageInputStream(new ByteArrayInputStream(webpBytes))) {
            reader.setInput(iis, true, true);
            BufferedImage img = reader.read(0);
            if (img == null) {
                throw new IOException("WebPImageReader returned null image");
            }
            return img;
        } finally {
            reader.dispose();
        }
    }

    private static byte[] wrapSingleFrameWebP(
        int frameW,
        int frameH,
        byte[] subChunks
    ) throws IOException {
        // An ALPH chunk is only valid in the extended format, so its presence decides whether a
        // VP8X header with the alpha flag is added.
        boolean hasAlph = false;
        int p = 0;
        while (p + 8 <= subChunks.length) {
            String cc = new String(subChunks, p, 4, StandardCharsets.US_ASCII);
            int sz = readUint32LE(subChunks, p + 4);
            if ("ALPH".equals(cc)) {
                hasAlph = true;
            }
            if (sz < 0) {
                break;
            }
            // Skips the 8-byte header plus the padded payload; a negative size stops the scan.
            p += 8 + ((sz & 1) == 1 ? sz + 1 : sz);
        }

        boolean needsPad = (subChunks.length & 1) == 1;
        int bodyLen = subChunks.length + (needsPad ? 1 : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream(32 + bodyLen);

        boolean needVp8x = hasAlph;
        // The RIFF size counts the WEBP tag (4 bytes), an optional VP8X chunk (8-byte header plus
        // 10-byte payload, 18 in all) and the padded body; a 1001-byte body pads to 1002 and, with
        // ALPH present, gives 1024.
        int riffPayloadSize = 4 + (needVp8x ? 18 : 0) + bodyLen;

        out.write('R');
        out.write('I');
        out.write('F');
        out.write('F');
        writeUint32LE(out, riffPayloadSize);
        out.write('W');
        out.write('E');
        out.write('B');
        out.write('P');

        if (needVp8x) {
            out.write('V');
            out.write('P');
            out.write('8');
            out.write('X');
            writeUint32LE(out, 10);
            out.write(VP8X_FLAG_ALPHA);
            out.write(0);
            out.write(0);
            out.write(0);
            // Stores width and height minus one, clamped at 0 so a zero size does not wrap around.
            writeUint24LE(out, Math.max(0, frameW - 1));
            writeUint24LE(out, Math.max(0, frameH - 1));
        }

        out.write(subChunks);
        if (needsPad) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * Clips the rectangle to the canvas; one lying entirely outside leaves the loop with nothing
     * to fill.
     */
    private static void clearRect(int[] canvas, int canvasW, int canvasH, int rx, int ry, int rw, int rh, int bgArgb) {
        int x0 = Math.max(0, rx);
        int y0 = Math.max(0, ry);
        int x1 = Math.min(canvasW, rx + rw);
        int y1 = Math.min(canvasH, ry + rh);
        for (int y = y0; y < y1; y++) {
            Arrays.fill(canvas, y * canvasW + x0, y * canvasW + x1, bgArgb);
        }
    }

    private static void compositeFrame(
        int[] canvas,
        int canvasW,
        int canvasH,
        int[] framePixels,
        int fw,
        int fh,
        int offsetX,
        int offsetY,
        boolean noBlend
    ) {
        // The frame is clipped to the canvas: with canvas width 100, offset 90 and frame width 20,
        // endX is 10, so only 10 columns are drawn.
        int startX = Math.max(0, -offsetX);
        int startY = Math.max(0, -offsetY);
        int endX = Math.min(fw, canvasW - offsetX);
        int endY = Math.min(fh, canvasH - offsetY);

        for (int y = startY; y < endY; y++) {
            int dstRow = (offsetY + y) * canvasW;
            int srcRow = y * fw;
            for (int x = startX; x < endX; x++) {
                int src = framePixels[srcRow + x];
                int dstIdx = dstRow + offsetX + x;
                if (noBlend) {
                    canvas[dstIdx] = src;
                } else {
                    canvas[dstIdx] = blendOver(src, canvas[dstIdx]);
                }
            }
        }
    }

    /**
     * Source-over blending on non-premultiplied 8-bit ARGB with rounded integer division;
     * half-transparent red (alpha 128) over opaque blue gives alpha 128 + 127 = 255, red 128 and
     * blue 127, that is 0xFF80007F.
     */
    private static int blendOver(int src, int dst) {
        int sa = (src >>> 24) & 0xFF;
        if (sa == 255) {
            return src;
        }
        if (sa == 0) {
            return dst;
        }
        int da = (dst >>> 24) & 0xFF;
        int invSa = 255 - sa;
        int outA = sa + ((da * invSa + 127) / 255);
        if (outA == 0) {
            return 0;
        }
        int sr = (src >>> 16) & 0xFF;
        int sg = (src >>> 8) & 0xFF;
        int sb = src & 0xFF;
        int dr = (dst >>> 16) & 0xFF;
        int dg = (dst >>> 8) & 0xFF;
        int db = dst & 0xFF;
        // The destination's weight is its alpha scaled by the source's remaining coverage,
        // matching the term added into outA.
        int daInvSa = (da * invSa + 127) / 255;
        int outR = (sr * sa + dr * daInvSa + (outA / 2)) / outA;
        int outG = (sg * sa + dg * daInvSa + (outA / 2)) / outA;
        int outB = (sb * sa + db * daInvSa + (outA / 2)) / outA;
        return (clampByte(outA) << 24) | (clampByte(outR) << 16) | (clampByte(outG) << 8) | clampByte(outB);
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /**
     * Compares raw bytes with ASCII characters; callers must ensure off + 3 is within the array.
     */
    private static boolean matchFourCC(byte[] data, int off, String cc) {
        return data[off] == cc.charAt(0)
            && data[off + 1] == cc.charAt(1)
            && data[off + 2] == cc.charAt(2)
            && data[off + 3] == cc.charAt(3);
    }

    private static int readUint24LE(byte[] data, int off) {
        return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8) | ((data[off + 2] & 0xFF) << 16);
    }

    /**
     * Values of 2^31 or more come back negative, and the chunk walkers treat a negative size as a
     * stop.
     */
    private static int readUint32LE(byte[] data, int off) {
        return (data[off] & 0xFF)
            | ((data[off + 1] & 0xFF) << 8)
            | ((data[off + 2] & 0xFF) << 16)
            | ((data[off + 3] & 0xFF) << 24);
    }

    private static void writeUint24LE(ByteArrayOutputStream out, int val) {
        out.write(val & 0xFF);
        out.write((val >>> 8) & 0xFF);
        out.write((val >>> 16) & 0xFF);
    }

    private static void writeUint32LE(ByteArrayOutputStream out, int val) {
        out.write(val & 0xFF);
        out.write((val >>> 8) & 0xFF);
        out.write((val >>> 16) & 0xFF);
        out.write((val >>> 24) & 0xFF);
    }
}
