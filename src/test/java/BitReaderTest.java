import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * test.pack (src/test/resources) has four entries: 0 a record of fields, 1 the string table
 * {"Race", "%s0 wins\n"}, 2 the table {"Lap"}, 3 eleven bytes that are no sound file.
 */
public class BitReaderTest {
    @Before
    public void openPack() throws Exception {
        BitReader.init();
        BitReader.open("/test.pack");
    }

    @Test
    public void readsAnEntryFieldByFieldAsTheLoadersDo() {
        BitReader.selectEntry(0);
        assertEquals(-2, BitReader.readByte());
        assertEquals(127, BitReader.readByte());
        assertEquals(-3, BitReader.readShort());
        assertEquals(0x1234, BitReader.readShort());
        assertEquals(0x89ABCDEF, BitReader.readInt());
        // loadTrack's colour expression over the bytes 200, 100, 50
        int color = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8
                | BitReader.readByte() & 0xff;
        assertEquals(0xFFC86432, color);
        // loadTrack's "255 means none" pair index
        int raw = BitReader.readByte();
        assertEquals(-1, raw == 255 ? -1 : raw);
        BitReader.skip(1);
        assertEquals(8, BitReader.readByte());
        // selectEntry jumps to the start of any entry, as loadStep 2 and 18 pick theirs
        BitReader.selectEntry(2);
        assertEquals(1, BitReader.readShort());
        byte[] block = BitReader.readData(0);
        assertEquals(16, block.length);
        assertEquals(-2, block[0]);
    }

    @Test
    public void stringsByIdAndOverlay() throws Exception {
        BitReader.loadStrings(1);
        assertEquals("Race", BitReader.getString(0));
        assertEquals("%s0 wins\n", BitReader.getString(1));
        // loadEntry lays a table over ids from first on and keeps the others
        BitReader.loadEntry(2, 1);
        assertEquals("Race", BitReader.getString(0));
        assertEquals("Lap", BitReader.getString(1));
    }

    @Test
    public void sineTableAtKeyAngles() {
        // cos(512 - a) is the sine of a
        assertEquals(4096, BitReader.cos(0));
        assertEquals(0, BitReader.cos(512));
        assertEquals(-4096, BitReader.cos(1024));
        assertEquals(0, BitReader.cos(1536));
        assertEquals(2896, BitReader.cos(256));
        assertEquals(4096, BitReader.cos(512 - 512));
        // angles wrap at 2048, so negative ones work
        assertEquals(4096, BitReader.cos(-2048));
        assertEquals(BitReader.sineTable[512], BitReader.cos(0));
    }

    @Test
    public void randomKeepsItsBounds() {
        boolean low = false, high = false, last = false;
        for (int i = 0; i < 2000; i++) {
            int r = BitReader.random(-2, 2);
            assertTrue(r >= -2 && r <= 2);
            low |= r == -2;
            high |= r == 2;
            int p = BitReader.randomRange(0, 4);
            assertTrue(p >= 0 && p < 4);
            last |= p == 3;
        }
        assertTrue(low && high && last);
    }

    /** Here there is no audio line and entry 3 is no sound file: nothing may throw. */
    @Test
    public void aSoundThatCannotPlayIsIgnored() {
        BitReader.loadSound(3);
        BitReader.preloadSounds();
        BitReader.playSound(3);
        BitReader.playMusic(3, 0);
        BitReader.playSound(-1, 0);
        BitReader.playSound(7);
        assertFalse(BitReader.isPlaying(-1));
        BitReader.stopAll();
        BitReader.clearEntries();
        BitReader.push(3);
        BitReader.push(-1);
        BitReader.release();
    }
}
