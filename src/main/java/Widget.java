/*
 * A sprite or a font read from one pack entry. Data layout of the entry that load(data, offset)
 * reads, from offset on, all numbers big-endian (as DataOutputStream writes them):
 *
 *   u16 moduleCount M
 *   M x { u16 width, u16 height }                  module sizes in pixels, each at least 1
 *   u16 frameCount F
 *   F x { u16 partCount P,
 *         P x { u16 module, s16 x, s16 y, u16 flags } }
 *                                                  a frame is modules placed relative to the
 *                                                  frame's origin (x, y = top-left corner of the
 *                                                  module); flags bit 0 mirrors the module left to
 *                                                  right, bit 1 top to bottom
 *   u16 animationCount A
 *   A x { u16 stepCount S,
 *         S x { u16 frame, u16 duration } }       duration in milliseconds, 1 to 32767
 *   u16 paletteCount K                             at least 1
 *   u16 colorCount C                               1 to 256
 *   K x C x { u8 red, u8 green, u8 blue }         colour 0 of every palette is transparent
 *   M x { width * height x u8 colour index }      pixels of module 0, 1, ... row by row
 *
 * A font is a Widget whose modules are the glyphs (frame and animation counts may be 0); the game
 * supplies the char code -> glyph map (charGlyphs) and the metrics (charParams) separately; a
 * glyph advances by its module's width, so a glyph module carries its spacing column. In a
 * string, a backslash followed by a digit d switches to palette d for the rest of the string and
 * takes no room.
 *
 * Module images are built per palette from the pixels, through encodeImage and
 * Image.createImage, on first use or by preparePalette; refresh drops the palettes preparePalette did not ask
 * for since the last refresh, so the heap can be trimmed between screens.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Widget {
    /** Width and height of the text last measured or drawn (widest line, all lines). */
    static int lastWidth;
    static int lastHeight;
    /**
     * While 0 or more, every character of a string advances by this many pixels, whatever the
     * font's own fixed width (charParams[0]).
     */
    static int fixedWidth = -1;
    /** Bytes of the PNG in the array encodeImage returned. */
    static int encodedLength;
    /** Scratch pixels for one frame (buildScaledImages writes its scaled copies here). */
    static byte[] pixelBuffer = new byte[128 * 128];
    /** Widths of the lines of the text last measured; the game hands it in (initGraphics). */
    static short[] lineWidths;
    /** Frame flags (bit 0 mirror x, bit 1 mirror y) to DirectGraphics manipulations. */
    static final int[] transforms = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL};

    private static byte[] encoded = new byte[1024];
    private static int[] crcTable;
    /** Owner and palette of the palette chunks standing in encoded, which the next call may keep. */
    private static Widget encodedOwner;
    private static int encodedPalette = -1;
    private static boolean encodedTransparent;

    /** The entry as loaded; module pixels are read from it in place. */
    private byte[] data;
    private int pos;
    private int moduleCount;
    private int[] moduleWidths;
    private int[] moduleHeights;
    private int[] pixelOffsets;
    /** Per frame, four values per part: module, x, y, flags. */
    private short[][] frames;
    /** Per animation, two values per step: frame, duration. */
    short[][] animations;
    int[][] palettes;
    int paletteCount;
    /** Same as paletteCount: preparePalette's first argument counts palettes. */
    int partCount;
    int paletteIndex;
    /** Animation a new GameUnit on this widget starts with. */
    int animation;
    /** Cached module images, [palette][module]; a palette's row is null until one is built. */
    Image[][] images;
    /** Bit p set: preparePalette asked for palette p since the last refresh. */
    private int keptPalettes;
    /** Font: char code to glyph (module) number, as initCodeTable fills it. */
    short[] charGlyphs;
    /**
     * Font: fixed width (-1: each glyph advances by its module's width), space width, font
     * height, line gap; the game's codeHeader row {-1, 4, 7, 2}.
     */
    short[] charParams;

    void load(byte[] data, int offset) {
        this.data = data;
        pos = offset;
        moduleCount = next();
        moduleWidths = new int[moduleCount];
        moduleHeights = new int[moduleCount];
        pixelOffsets = new int[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidths[m] = next();
            moduleHeights[m] = next();
        }
        frames = new short[next()][];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new short[next() * 4];
            for (int i = 0; i < frames[f].length; i++) {
                frames[f][i] = (short) next();
            }
        }
        animations = new short[next()][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new short[next() * 2];
            for (int i = 0; i < animations[a].length; i++) {
                animations[a][i] = (short) next();
            }
        }
        paletteCount = partCount = next();
        int colors = next();
        palettes = new int[paletteCount][colors];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colors; c++) {
                palettes[p][c] = (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
                pos += 3;
            }
        }
        for (int m = 0; m < moduleCount; m++) {
            pixelOffsets[m] = pos;
            pos += moduleWidths[m] * moduleHeights[m];
        }
        images = new Image[paletteCount][];
    }

    private int next() {
        pos += 2;
        return (data[pos - 2] & 0xFF) << 8 | data[pos - 1] & 0xFF;
    }

    // ---- palettes and the image cache ----

    void setPalette(int palette) {
        paletteIndex = palette;
    }

    void selectPalette(int palette) {
        setPalette(palette);
    }

    /** Picks the palette (the colour of a car) the next images and drawing use. */
    void setFrame(int palette) {
        setPalette(palette);
    }

    void setFont(int palette) {
        setPalette(palette);
    }

    void setStyle(int palette) {
        setPalette(palette);
    }

    void setFontStyle(int palette) {
        setPalette(palette);
    }

    void setAnimation(int animation) {
        this.animation = animation;
    }

    /**
     * Builds the images of modules first to last (-1: the last module) in the given palette now,
     * or, with copyFrom 0 or more, lets the palette draw with the images of palette copyFrom.
     * Either way the palette survives the next refresh.
     */
    void preparePalette(int palette, int first, int last, int copyFrom) {
        keptPalettes |= 1 << palette;
        if (copyFrom >= 0) {
            images[palette] = images[copyFrom];
            return;
        }
        if (last < 0) {
            last = moduleCount - 1;
        }
        for (int m = first; m <= last; m++) {
            moduleImage(palette, m);
        }
    }

    void setBounds(int palette, int first, int last, int copyFrom) {
        preparePalette(palette, first, last, copyFrom);
    }

    /** Drops the images of every palette preparePalette did not ask for since the last refresh. */
    void refresh() {
        for (int p = 0; p < paletteCount; p++) {
            if ((keptPalettes >> p & 1) == 0) {
                images[p] = null;
            }
        }
        keptPalettes = 0;
    }

    private Image moduleImage(int palette, int module) {
        if (images[palette] == null) {
            images[palette] = new Image[moduleCount];
        }
        Image image = images[palette][module];
        if (image == null) {
            image = images[palette][module] = Image.createImage(encodeImage(palettes[palette], false, palette, data,
                    moduleWidths[module], moduleHeights[module], true, pixelOffsets[module]), 0, encodedLength);
        }
        return image;
    }

    // ---- frames ----

    /** Draws the module with its top-left corner at x, y in the current palette. */
    void drawModule(Graphics g, int module, int x, int y) {
        drawModule(g, module, x, y, 0);
    }

    private void drawModule(Graphics g, int module, int x, int y, int flags) {
        Image image = moduleImage(paletteIndex, module);
        if (flags == 0) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, 0, transforms[flags]);
        }
    }

    /** Draws the frame with its origin at x, y; flags mirror the whole frame about its origin. */
    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        short[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int module = parts[i];
            int px = parts[i + 1];
            int py = parts[i + 2];
            if ((flags & 1) != 0) {
                px = -px - moduleWidths[module];
            }
            if ((flags & 2) != 0) {
                py = -py - moduleHeights[module];
            }
            drawModule(g, module, x + px, y + py, (parts[i + 3] ^ flags) & 3);
        }
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        paintFrame(g, frame, x, y, flags);
    }

    void drawFrame(Graphics g, int frame, int x, int y) {
        paintFrame(g, frame, x, y, 0);
    }

    void drawFrameAt(Graphics g, int frame, int flags, int x, int y) {
        paintFrame(g, frame, x, y, flags);
    }

    /**
     * Writes the frame's box as drawn at x, y with flags into bounds: left, top, right, bottom,
     * right and bottom exclusive. A frame without parts gives an empty box at x, y.
     */
    void getFrameBounds(int[] bounds, int frame, int x, int y, int flags) {
        short[] parts = frames[frame];
        bounds[0] = bounds[1] = Integer.MAX_VALUE;
        bounds[2] = bounds[3] = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i += 4) {
            int w = moduleWidths[parts[i]];
            int h = moduleHeights[parts[i]];
            int px = (flags & 1) != 0 ? -parts[i + 1] - w : parts[i + 1];
            int py = (flags & 2) != 0 ? -parts[i + 2] - h : parts[i + 2];
            bounds[0] = Math.min(bounds[0], x + px);
            bounds[1] = Math.min(bounds[1], y + py);
            bounds[2] = Math.max(bounds[2], x + px + w);
            bounds[3] = Math.max(bounds[3], y + py + h);
        }
        if (parts.length == 0) {
            bounds[0] = bounds[2] = x;
            bounds[1] = bounds[3] = y;
        }
    }

    int frameWidth(int frame) {
        int[] bounds = new int[4];
        getFrameBounds(bounds, frame, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    int frameHeight(int frame) {
        int[] bounds = new int[4];
        getFrameBounds(bounds, frame, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    int frameSize(int frame) {
        return frameHeight(frame);
    }

    /**
     * Writes the frame's colour indices, origin at x, y, into pixels (width by height, row by
     * row); transparent pixels and pixels outside leave the buffer as it was.
     */
    void renderFrame(byte[] pixels, int width, int height, int frame, int x, int y) {
        short[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            int module = parts[i];
            int w = moduleWidths[module];
            int h = moduleHeights[module];
            int flags = parts[i + 3];
            for (int my = 0; my < h; my++) {
                int ty = y + parts[i + 2] + ((flags & 2) != 0 ? h - 1 - my : my);
                for (int mx = 0; mx < w; mx++) {
                    int tx = x + parts[i + 1] + ((flags & 1) != 0 ? w - 1 - mx : mx);
                    byte color = data[pixelOffsets[module] + my * w + mx];
                    if (color != 0 && tx >= 0 && tx < width && ty >= 0 && ty < height) {
                        pixels[ty * width + tx] = color;
                    }
                }
            }
        }
    }

    // ---- PNG ----

    /**
     * Encodes width by height colour indices from pixels[offset] on (row by row, rows mirrored
     * when flipX is set) as an indexed PNG with the given colours; with transparent set, colour 0
     * is transparent. Returns a shared array holding the PNG in its first encodedLength bytes,
     * valid until the next call. The deflate stream uses stored blocks, since a phone has no
     * java.util.zip. The palette chunks are kept from the previous call when it was for the same
     * widget, paletteIndex and transparent.
     */
    byte[] encodeImage(int[] palette, boolean flipX, int paletteIndex, byte[] pixels, int width, int height,
            boolean transparent, int offset) {
        int raw = (width + 1) * height;
        int blocks = (raw + 65534) / 65535;
        int idat = 2 + raw + blocks * 5 + 4;
        int colorChunks = 12 + palette.length * 3 + (transparent ? 13 : 0);
        int length = 8 + 25 + colorChunks + 12 + idat + 12;
        if (encoded.length < length) {
            byte[] grown = new byte[length];
            System.arraycopy(encoded, 0, grown, 0, encoded.length);
            encoded = grown;
        }
        byte[] out = encoded;
        int p = putInt(out, 0, 0x89504E47);
        p = putInt(out, p, 0x0D0A1A0A);
        // IHDR: size, 8-bit depth, colour type 3 (indexed), deflate, no filter, no interlace.
        int start = p;
        p = putInt(out, p, 13);
        p = putInt(out, p, 0x49484452);
        p = putInt(out, p, width);
        p = putInt(out, p, height);
        out[p++] = 8;
        out[p++] = 3;
        out[p++] = 0;
        out[p++] = 0;
        out[p++] = 0;
        p = putCrc(out, start, p);
        if (encodedOwner == this && encodedPalette == paletteIndex && encodedTransparent == transparent) {
            p += colorChunks;
        } else {
            start = p;
            p = putInt(out, p, palette.length * 3);
            p = putInt(out, p, 0x504C5445);
            for (int c = 0; c < palette.length; c++) {
                out[p++] = (byte) (palette[c] >> 16);
                out[p++] = (byte) (palette[c] >> 8);
                out[p++] = (byte) palette[c];
            }
            p = putCrc(out, start, p);
            if (transparent) {
                start = p;
                p = putInt(out, p, 1);
                p = putInt(out, p, 0x74524E53);
                out[p++] = 0;
                p = putCrc(out, start, p);
            }
            encodedOwner = this;
            encodedPalette = paletteIndex;
            encodedTransparent = transparent;
        }
        start = p;
        p = putInt(out, p, idat);
        p = putInt(out, p, 0x49444154);
        // zlib header: deflate, 32K window, no preset dictionary, fastest.
        out[p++] = 0x78;
        out[p++] = 0x01;
        int a = 1;
        int b = 0;
        int left = raw;
        int x = -1;
        int y = 0;
        while (left > 0) {
            int size = Math.min(left, 65535);
            left -= size;
            out[p++] = (byte) (left == 0 ? 1 : 0);
            out[p++] = (byte) size;
            out[p++] = (byte) (size >> 8);
            out[p++] = (byte) ~size;
            out[p++] = (byte) (~size >> 8);
            for (; size > 0; size--) {
                // Each row starts with filter byte 0 (none), standing at x == -1.
                int value = x < 0 ? 0 : pixels[offset + y * width + (flipX ? width - 1 - x : x)] & 0xFF;
                out[p++] = (byte) value;
                a = (a + value) % 65521;
                b = (b + a) % 65521;
                if (++x == width) {
                    x = -1;
                    y++;
                }
            }
        }
        p = putInt(out, p, b << 16 | a);
        p = putCrc(out, start, p);
        p = putInt(out, p, 0);
        p = putInt(out, p, 0x49454E44);
        p = putCrc(out, p - 8, p);
        encodedLength = p;
        return out;
    }

    private static int putInt(byte[] out, int p, int value) {
        out[p] = (byte) (value >> 24);
        out[p + 1] = (byte) (value >> 16);
        out[p + 2] = (byte) (value >> 8);
        out[p + 3] = (byte) value;
        return p + 4;
    }

    /** Appends the CRC of the chunk that starts (length field) at start and ends at end. */
    private static int putCrc(byte[] out, int start, int end) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        for (int i = start + 4; i < end; i++) {
            crc = crcTable[(crc ^ out[i]) & 0xFF] ^ crc >>> 8;
        }
        return putInt(out, end, ~crc);
    }

    // ---- text ----

    int getFontHeight() {
        return charParams[2];
    }

    int getLineHeight() {
        return charParams[2];
    }

    int getLineGap() {
        return charParams[3];
    }

    static int countLines(String text) {
        int lines = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines;
    }

    /** Sets lastWidth to the width of text from start to end (one line). */
    void measureSubstring(String text, int start, int end) {
        lastWidth = lineWidth(text, start, end);
    }

    /**
     * Sets lastWidth to the widest line and lastHeight to all lines with the gaps between them,
     * and keeps each line's width in lineWidths.
     */
    void measure(String text) {
        int lines = 0;
        int widest = 0;
        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int width = lineWidth(text, start, end);
            lineWidths[lines++] = (short) width;
            widest = Math.max(widest, width);
            start = end + 1;
        }
        lastWidth = widest;
        lastHeight = lines * (getFontHeight() + getLineGap()) - getLineGap();
    }

    void setText(String text) {
        measure(text);
    }

    private int lineWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (isEscape(text, i, end)) {
                i++;
            } else {
                width += advance(c);
            }
        }
        return width;
    }

    /**
     * Widget.fixedWidth, else the font's fixed width, else the space width or the glyph's width
     * (a glyph module carries its own spacing column).
     */
    private int advance(char c) {
        int fixed = fixedWidth >= 0 ? fixedWidth : charParams[0];
        if (fixed >= 0) {
            return fixed;
        }
        return c == ' ' ? charParams[1] : moduleWidths[glyph(c)];
    }

    private static boolean isEscape(String text, int i, int end) {
        return text.charAt(i) == '\\' && i + 1 < end && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9';
    }

    /** initCodeTable stores glyph numbers through a byte, so numbers above 127 come back negative. */
    private int glyph(char c) {
        return charGlyphs[c] & 0xFF;
    }

    /**
     * Draws text, which may hold several lines; anchor places the whole block, and HCENTER or
     * RIGHT align every line on x by its own width.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        measure(text);
        int top = anchorTop(y, anchor);
        int line = 0;
        for (int start = 0; start <= text.length(); line++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int cx = anchorLeft(x, lineWidths[line], anchor);
            int cy = top + line * (getFontHeight() + getLineGap());
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (isEscape(text, i, end)) {
                    setPalette(text.charAt(++i) - '0');
                    continue;
                }
                if (c != ' ') {
                    drawModule(g, glyph(c), cx, cy);
                }
                cx += advance(c);
            }
            start = end + 1;
        }
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor);
    }

    void drawParagraph(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor);
    }

    /** Draws the text on a box of the graphics' current colour, one pixel larger all round. */
    void drawStringHighlighted(Graphics g, String text, int x, int y, int anchor) {
        measure(text);
        g.fillRect(anchorLeft(x, lastWidth, anchor) - 1, anchorTop(y, anchor) - 1, lastWidth + 2, lastHeight + 2);
        drawString(g, text, x, y, anchor);
    }

    private static int anchorLeft(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    /** Uses lastHeight, so the text must have been measured. */
    private static int anchorTop(int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (lastHeight >> 1);
        }
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - lastHeight : y;
    }

    /**
     * Returns text with the space before every word that would pass maxWidth turned into a
     * newline. A word wider than maxWidth keeps a line of its own; newlines already in the text
     * stay.
     */
    String wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i <= chars.length; i++) {
            if (i < chars.length && chars[i] != ' ' && chars[i] != '\n') {
                continue;
            }
            if (lastSpace >= 0 && lineWidth(text, lineStart, i) > maxWidth) {
                chars[lastSpace] = '\n';
                lineStart = lastSpace + 1;
            }
            if (i < chars.length && chars[i] == '\n') {
                lineStart = i + 1;
                lastSpace = -1;
            } else {
                lastSpace = i;
            }
        }
        return new String(chars);
    }

    /** Wraps the part of text from start to end; -1 stands for the start or the end of text. */
    String wrap(String text, int start, int end, int maxWidth) {
        return wrapText(text.substring(start < 0 ? 0 : start, end < 0 ? text.length() : end), maxWidth);
    }

    // ---- boxes ----

    /**
     * A box of the given colour. Style 1 adds a white outline one pixel inside (the message box),
     * style 2 a black outline on the edge (a list row); other styles fill only.
     */
    static void drawFrame(Graphics g, int x, int y, int width, int height, int style, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        if (style == 1) {
            g.setColor(0xFFFFFF);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        } else if (style == 2) {
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }
}
