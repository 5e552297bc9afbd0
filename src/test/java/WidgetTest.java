import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the drawing rests on, through Widget as the game calls it, on an entry written in the
 * layout Widget.java describes.
 */
public class WidgetTest {
    /**
     * Module 0 is 3x2 (colours 1 1 2 / 0 1 1), module 1 is 5x4 of colour 1. Frame 0 puts module 0
     * at (-3, -2) and module 1 mirrored at (0, 0); frame 1 is empty. Animation 0 shows frame 0 for
     * 100 ms, then frame 1 for 50 ms. Two palettes of three colours.
     */
    private static Widget widget() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {9, 9}); // load starts at the offset it is given
        short[] layout = {2, 3, 2, 5, 4,
            2, 2, 0, -3, -2, 0, 1, 0, 0, 1, 0,
            1, 2, 0, 100, 1, 50,
            2, 3};
        for (int i = 0; i < layout.length; i++) {
            out.writeShort(layout[i]);
        }
        out.write(new byte[] {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255, 0, (byte) 255, (byte) 255, (byte) 255});
        out.write(new byte[] {1, 1, 2, 0, 1, 1});
        for (int i = 0; i < 20; i++) {
            out.write(1);
        }
        Widget widget = new Widget();
        widget.load(bytes.toByteArray(), 2);
        return widget;
    }

    /** Module 0 is the glyph of 'A' (3 wide), module 1 of 'B' (5 wide); proportional, space 4. */
    private static Widget font() throws Exception {
        Widget font = widget();
        font.charGlyphs = new short[128];
        font.charGlyphs['B'] = 1;
        font.charParams = new short[] {-1, 4, 7, 2};
        Widget.lineWidths = new short[4096];
        return font;
    }

    @Test
    public void frameBoundsCoverEveryModuleAndMirrorAboutTheOrigin() throws Exception {
        Widget widget = widget();
        int[] bounds = new int[4];
        widget.getFrameBounds(bounds, 0, 10, 20, 0);
        assertArrayEquals(new int[] {7, 18, 15, 24}, bounds);
        widget.getFrameBounds(bounds, 0, 0, 0, 3);
        assertArrayEquals(new int[] {-5, -4, 3, 2}, bounds);
        assertEquals(8, widget.frameWidth(0));
        assertEquals(6, widget.frameSize(0));
        widget.getFrameBounds(bounds, 1, 4, 5, 0);
        assertArrayEquals(new int[] {4, 5, 4, 5}, bounds);
    }

    @Test
    public void textIsMeasuredByGlyphsSpacesAndEscapes() throws Exception {
        Widget font = font();
        // A: 3, space: 4, B: 5; the escape takes no room
        font.measure("A \\2B");
        assertEquals(12, Widget.lastWidth);
        assertEquals(7, Widget.lastHeight);
        font.measure("AB\nA");
        assertEquals(8, Widget.lastWidth);
        assertEquals(7 + 2 + 7, Widget.lastHeight);
        // a fixed width, the font's own or Widget's over it, counts every character alike
        font.charParams[0] = 5;
        font.measureSubstring("xAB A", 1, 5);
        assertEquals(20, Widget.lastWidth);
        Widget.fixedWidth = 6;
        font.measureSubstring("xAB A", 1, 5);
        Widget.fixedWidth = -1;
        assertEquals(24, Widget.lastWidth);
    }

    @Test
    public void wrapBreaksBeforeTheWordThatPassesTheWidth() throws Exception {
        Widget font = font();
        // "AB AB" is 8 + 4 + 8 = 20 wide, "AB A" 15
        assertEquals("AB AB\nA", font.wrapText("AB AB A", 20));
        assertEquals("AB\nAB A", font.wrapText("AB AB A", 19));
        // a word wider than the line keeps a line of its own; newlines stay
        assertEquals("BBBB\nA\nA A", font.wrapText("BBBB A\nA A", 10));
        assertEquals("AB\nA", font.wrap("xAB A", 1, -1, 8));
        assertEquals(3, Widget.countLines("AB\nAB\nA"));
    }

    @Test
    public void renderedFrameEncodesToAPngThePhoneDecodes() throws Exception {
        Phone.init();
        Widget widget = widget();
        byte[] pixels = new byte[8 * 6];
        widget.renderFrame(pixels, 8, 6, 0, 3, 2);
        assertArrayEquals(new byte[] {1, 1, 2, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0}, java.util.Arrays.copyOf(pixels, 16));
        widget.setFrame(1);
        for (int pass = 0; pass < 2; pass++) {
            // the second pass keeps the palette chunks of the first
            Image image = Image.createImage(widget.encodeImage(widget.palettes[widget.paletteIndex], false,
                    widget.paletteIndex, pixels, 8, 6, true, 0), 0, Widget.encodedLength);
            int[] argb = new int[48];
            image.getRGB(argb, 0, 8, 0, 0, 8, 6);
            assertEquals(0xFF00FF00, argb[0]);
            assertEquals(0xFFFFFFFF, argb[2]);
            assertEquals(0, argb[3] >>> 24);
            assertEquals(0xFF00FF00, argb[47]);
        }
    }

    @Test
    public void refreshKeepsOnlyThePalettesSetPartAskedFor() throws Exception {
        Phone.init();
        Widget widget = widget();
        widget.drawModule(Image.createImage(8, 8).getGraphics(), 0, 0, 0);
        widget.preparePalette(1, 0, -1, -1);
        widget.refresh();
        assertNull(widget.images[0]);
        assertNotNull(widget.images[1][1]);
        widget.refresh();
        assertNull(widget.images[1]);
    }

    @Test
    public void unitPlaysItsLoopsAndStopsOnTheLastStep() throws Exception {
        Widget widget = widget();
        GameUnit unit = new GameUnit(widget);
        unit.update(120);
        assertEquals(1, unit.step);
        unit.update(40);
        assertEquals(0, unit.step);
        unit.assign(0, 1);
        unit.update(1000);
        assertEquals(1, unit.step);
        unit.restart();
        assertEquals(0, unit.step);
    }
}
