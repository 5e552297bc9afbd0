import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The packs in src/main/resources (made by tools/make_packs.py) hold what the loaders read: each
 * entry is read back through BitReader in its loader's order and must end exactly where the entry
 * ends.
 */
public class PacksTest {
    /** Entries of /2 that loadStep 18 selects for the three layers (offsetTable). */
    private static final int[] LEVEL_ENTRIES = {3, 4, 5};

    /** Bytes read since the walk started. */
    private int read;

    private int b() {
        read += 1;
        return BitReader.readByte();
    }

    private int s() {
        read += 2;
        return BitReader.readShort();
    }

    private int i() {
        read += 4;
        return BitReader.readInt();
    }

    private void skip(int n) {
        read += n;
        BitReader.skip(n);
    }

    /** Length of entry, which is selected again afterwards. */
    private static int size(int entry) {
        int n = BitReader.readData(entry).length;
        BitReader.selectEntry(entry);
        return n;
    }

    @Test
    public void everyStringIdTheCodeAsksForExists() throws Exception {
        // splash step 2: entry 0 for the title, entry 1 laid over it
        BitReader.open("/6");
        BitReader.loadStrings(0);
        assertNotNull(BitReader.getString(0));
        BitReader.loadEntry(1, 0);
        BitReader.close();
        for (int id = 0; id <= 300; id++) {
            assertTrue(BitReader.getString(id).startsWith("S" + id));
        }
        assertTrue(BitReader.getString(198).endsWith("%s0 %s1"));
        // runStep 1 lays /7 over the same ids, so it must cover them all too
        BitReader.open("/7");
        BitReader.loadStrings(0);
        BitReader.close();
        assertTrue(BitReader.getString(300).startsWith("S300"));
    }

    @Test
    public void carsReadBackInLoadVehicleOrder() throws Exception {
        BitReader.open("/12");
        for (int car = 0; car < 4; car++) {
            // loadStep 2 reads the first int of the car's entry: a layer of /11 besides 0, 1, 6..15
            int end = size(car);
            int layer = BitReader.readInt();
            assertTrue(layer >= 2 && layer <= 5);
            BitReader.selectEntry(car);
            read = 0;
            skip(1);
            // the /8 actor slot runStep 12 builds for the car (carActorSlot)
            assertEquals(0, b());
            boolean symmetric = b() != 0;
            assertEquals(layer, s() >> 8);
            skip(s());
            for (int n = 0; n < 4; n++) {
                assertTrue(s() > 0);
            }
            int gears = b();
            int last = 0;
            for (int g = 0; g < gears; g++) {
                int speed = s();
                assertTrue(speed > last);
                last = speed;
            }
            skip(9);
            int parts = b();
            assertTrue(symmetric || parts >= 2);
            skip(parts * 12 + 4);
            assertEquals(end, read);
        }
        BitReader.close();
    }

    @Test
    public void tracksAndLevelTablesReadBackInLoaderOrder() throws Exception {
        BitReader.open("/2");
        for (int t = 0; t < 3; t++) {
            int end = size(t);
            read = 0;
            int variants = b();
            for (int v = 0; v < variants; v++) {
                skip(7);
                assertEquals(0, b());
                skip(6);
                skip(b() * 5);
                skip(s() << 2);
            }
            skip(37);
            assertTrue(s() > 0);
            skip(8);
            // a lane count of 0 would end loadTrack on the division
            assertTrue((b() & 0x70) >> 4 > 0);
            skip(45);
            skip(b() * 7);
            skip(s() * 8);
            for (int objects = s(); objects > 0; objects--) {
                skip(b() * 4);
                for (int parts = b(); parts > 0; parts--) {
                    int type = b();
                    skip(type == 0 ? 3 : type == 2 ? 12 : 8);
                }
            }
            skip(s() * 9);
            skip(s() * 3);
            skip(1);
            int segments = s();
            assertTrue(segments > 0);
            skip(segments * 5);
            assertEquals(end, read);
        }
        // loadStep 18: one entry per layer, one level per track
        for (int layer = 0; layer < LEVEL_ENTRIES.length; layer++) {
            int end = size(LEVEL_ENTRIES[layer]);
            read = 0;
            for (int entries = i(); entries > 0; entries--) {
                skip(20);
                // column 5, BulletSprite.segmentCount
                assertEquals(300, i());
                skip(4);
                skip(i() * 6);
                skip(b() << 2);
            }
            assertEquals(end, read);
        }
        BitReader.close();
    }

    @Test
    public void fontAndSpritesLoadInWidget() throws Exception {
        // splash step 3: font 0, one glyph per char code (145); the game hands in the maps
        BitReader.open("/9");
        Widget font = new Widget();
        font.load(BitReader.readData(0), 0);
        BitReader.close();
        font.charGlyphs = new short[560];
        font.charGlyphs[179] = 144;
        font.charParams = new short[] {-1, 3, 7, 1};
        font.measureSubstring("\u00b3", 0, 1);
        assertEquals(5, Widget.lastWidth);
        assertEquals(4, font.paletteCount);
        // actor slots 0 to 9 of /8 and the 16 layers of /11: frames up to 31, animations 0 and 1,
        // palettes 0 to 3 (car colours)
        String[] packs = {"/8", "/11"};
        int[] counts = {10, 16};
        for (int p = 0; p < packs.length; p++) {
            BitReader.open(packs[p]);
            for (int entry = 0; entry < counts[p]; entry++) {
                Widget sprite = new Widget();
                sprite.load(BitReader.readData(entry), 0);
                assertTrue(sprite.frameWidth(31) > 0);
                assertTrue(sprite.animations.length >= 2);
                assertEquals(4, sprite.paletteCount);
            }
            BitReader.close();
        }
    }

    @Test
    public void imagesAndSoundsSitInTheSlotsTheCodeLoads() throws Exception {
        // /1 is only opened and closed around setMode
        BitReader.open("/1");
        BitReader.close();
        BitReader.open("/10");
        for (int id = 0; id < 8; id++) {
            assertEquals("MThd", new String(BitReader.readData(id), 0, 4, "ISO-8859-1"));
        }
        BitReader.close();
        // splash and title fill the 128x128 screen; the backdrop of /4 entry 6 is 128 wide
        assertPng("/3", 0, 128, 128);
        assertPng("/5", 0, 128, 128);
        for (int entry = 0; entry < 6; entry++) {
            assertPng("/4", entry, -1, -1);
        }
        assertPng("/4", 6, 128, -1);
    }

    /** width or height -1: any. */
    private void assertPng(String pack, int entry, int width, int height) throws Exception {
        BitReader.open(pack);
        byte[] png = BitReader.readData(entry);
        BitReader.close();
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        if (width >= 0) {
            assertEquals(width, (png[18] & 0xff) << 8 | png[19] & 0xff);
        }
        if (height >= 0) {
            assertEquals(height, (png[22] & 0xff) << 8 | png[23] & 0xff);
        }
    }
}
