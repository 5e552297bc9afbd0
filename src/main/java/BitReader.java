/*
 * Everything GameScreen reads from the jar goes through this one static class: resource packs,
 * the string table, sounds, and the shared random numbers and sine table.
 *
 * Pack files (/1 ... /12), all numbers big-endian:
 *   u16 count                      number of entries
 *   u32 offset[count + 1]          offset of each entry from the start of the file; entry i is
 *                                  the bytes offset[i] to offset[i + 1], so the last offset is
 *                                  the file length (an empty pack is the 6 bytes 00 00 00 00 00 06)
 *   entry data
 * Inside an entry the readers (loadVehicle, loadTrack, loadStep) read fields in stored order:
 *   readByte   1 byte, signed (-128..127), as DataInputStream.readByte
 *   readShort  2 bytes, signed (-32768..32767), high byte first
 *   readInt    4 bytes, signed, high byte first
 * so counts and indices kept in a byte must stay below 128, and a byte 0xFF reads as -1. Colours
 * are three bytes R, G, B; the callers mask them, so any 0..255 works there.
 *
 * String-table entry (loadStrings, loadEntry):
 *   u16 count                      below 32768 (read with readShort)
 *   count times: u16 length (below 32768), then length bytes of UTF-8 (what
 *   DataOutputStream.writeUTF writes for text without NUL)
 * The strings are kept as they are stored; the %s0 tokens and '\n' line breaks in them are read by
 * GameScreen's formatters, not here.
 *
 * Sound entry (loadSound, in /10 entry i is sound i): one whole sound file, played through MMAPI.
 * A file starting with "RIFF" is played as audio/x-wav, any other as audio/midi (a standard MIDI
 * file, "MThd" ...).
 *
 * What the callers read from each pack:
 *   /1  nothing (opened around setMode); /2 entry i = track i (loadTrack), and the per-difficulty
 *   level tables in the entries that loadStep 18 selects (offsetTable: 3, 4, 5); /3 entry 0
 *   splash PNG; /4 PNG images 0..6; /5 entry 0 title PNG; /6 entry 0 and entry 1 string tables; /7 entry 0 string table laid over ids 0...; /8 and
 *   /11 sprite data for Widget.load; /9 entry 0 font data for Widget.load; /10 sounds; /12 entry i
 *   = vehicle i (loadVehicle), whose first int loadStep 2 reads (slotTable[car][0] selects it).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BitReader {
    /** Sound ids run 0 to SOUNDS - 1; they are the entry indices of the sound pack. */
    private static final int SOUNDS = 16;

    /** 2048 steps make a full turn and 4096 is 1.0, so sineTable[512] is 4096. */
    static final int[] sineTable = new int[2048];

    /** Ids pushed for release() since the last clearEntries(); null when none. */
    static int[] queue;

    private static byte[] data;
    /** Start of the selected entry in data, and the read position. */
    private static int base;
    private static int pos;

    private static String[] strings;

    private static byte[][] sounds = new byte[SOUNDS][];
    private static Player[] players = new Player[SOUNDS];
    private static Player music;
    /** 0: a new sound stops the other sounds first (most phones play one at a time); 1: overlap. */
    private static int mode;

    private static final Random random = new Random();

    static {
        for (int i = 0; i < 2048; i++) {
            sineTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    private BitReader() {}

    /** Drops the string table and every loaded sound, as at the start of the game. */
    static void init() {
        strings = null;
        queue = null;
        for (int id = 0; id < SOUNDS; id++) {
            free(id);
        }
        music = null;
    }

    // ---- packs

    /** Reads the whole pack into memory and selects entry 0. */
    static void open(String name) throws IOException {
        InputStream in = BitReader.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        data = out.toByteArray();
        selectEntry(0);
    }

    static void close() {
        data = null;
    }

    private static int offset(int entry) {
        pos = 2 + (entry << 2);
        return readInt();
    }

    static void selectEntry(int entry) {
        pos = base = offset(entry);
    }

    static void skip(int n) {
        pos += n;
    }

    static int readByte() {
        return data[pos++];
    }

    static int readShort() {
        return data[pos++] << 8 | data[pos++] & 0xff;
    }

    static int readInt() {
        return readShort() << 16 | readShort() & 0xffff;
    }

    static void read(byte[] buffer, int offset, int length) {
        System.arraycopy(data, pos, buffer, offset, length);
        pos += length;
    }

    static byte[] readBlock(int length) {
        byte[] block = new byte[length];
        read(block, 0, length);
        return block;
    }

    /** A copy of the entry's bytes. */
    static byte[] readData(int entry) {
        int end = offset(entry + 1);
        selectEntry(entry);
        return readBlock(end - base);
    }

    /** The entry holds a PNG. */
    static Image loadImage(int entry) {
        int end = offset(entry + 1);
        int start = offset(entry);
        return Image.createImage(data, start, end - start);
    }

    // ---- strings

    static void loadStrings(int entry) throws IOException {
        strings = null;
        loadEntry(entry, 0);
    }

    /**
     * Lays string table entry over ids first, first + 1, ...; ids outside it keep their strings.
     * An empty table changes nothing.
     */
    static void loadEntry(int entry, int first) throws IOException {
        selectEntry(entry);
        int count = readShort();
        if (strings == null || strings.length < first + count) {
            String[] grown = new String[first + count];
            if (strings != null) {
                System.arraycopy(strings, 0, grown, 0, strings.length);
            }
            strings = grown;
        }
        for (int i = 0; i < count; i++) {
            int length = readShort();
            strings[first + i] = new String(data, pos, length, "UTF-8");
            pos += length;
        }
    }

    static String getString(int id) {
        return strings[id];
    }

    // ---- sounds
    //
    // A sound is loaded (loadSound), freed in batches (clearEntries, push, release), and played from
    // a Player that is built on first play or ahead of time by preloadSounds. Id -1 stands for no
    // sound. Every MMAPI call sits in a catch: a sound that cannot play never stops the game.

    /** Keeps entry id of the open pack as sound id. */
    static void loadSound(int id) {
        if (id >= 0) {
            sounds[id] = readData(id);
        }
    }

    /** Starts a new release batch. */
    static void clearEntries() {
        queue = null;
    }

    /** Adds sound id to the batch that release() frees. */
    static void push(int id) {
        int n = queue == null ? 0 : queue.length;
        int[] grown = new int[n + 1];
        if (n > 0) {
            System.arraycopy(queue, 0, grown, 0, n);
        }
        grown[n] = id;
        queue = grown;
    }

    /** Frees every sound pushed since clearEntries(). */
    static void release() {
        if (queue != null) {
            for (int i = 0; i < queue.length; i++) {
                if (queue[i] >= 0) {
                    free(queue[i]);
                }
            }
        }
        queue = null;
    }

    private static void free(int id) {
        if (players[id] != null) {
            try {
                players[id].close();
            } catch (Exception e) {}
            players[id] = null;
        }
        sounds[id] = null;
    }

    static void setMode(int m) {
        mode = m;
    }

    /** Builds the players of all loaded sounds now, so the first play does not stall. */
    static void preloadSounds() {
        for (int id = 0; id < SOUNDS; id++) {
            if (sounds[id] != null) {
                try {
                    player(id);
                } catch (Exception e) {}
            }
        }
    }

    private static Player player(int id) throws Exception {
        if (players[id] == null) {
            byte[] sound = sounds[id];
            String type = sound[0] == 'R' && sound[1] == 'I' && sound[2] == 'F' && sound[3] == 'F'
                    ? "audio/x-wav" : "audio/midi";
            Player p = Manager.createPlayer(new ByteArrayInputStream(sound), type);
            p.prefetch();
            players[id] = p;
        }
        return players[id];
    }

    /** Plays sound id count times, forever when count is 0; returns its player or null. */
    private static Player start(int id, int count) {
        try {
            Player p = player(id);
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(count == 0 ? -1 : count);
            p.start();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    static void playSound(int id) {
        playSound(id, 1);
    }

    static void playSound(int id, int count) {
        if (mode == 0) {
            stopSound();
        }
        start(id, count);
    }

    /** Replaces the music by sound id, repeated forever when count is 0; id -1 only stops it. */
    static void playMusic(int id, int count) {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {}
        }
        music = id < 0 ? null : start(id, count);
    }

    /** Stops every sound but the music (the pause menu stops that with playMusic(-1, 0)). */
    static void stopSound() {
        for (int id = 0; id < SOUNDS; id++) {
            if (players[id] != null && players[id] != music) {
                try {
                    players[id].stop();
                } catch (Exception e) {}
            }
        }
    }

    /** Sounds and music, when the canvas is hidden. */
    static void stopAll() {
        stopSound();
        playMusic(-1, 0);
    }

    static boolean isPlaying(int id) {
        try {
            return players[id].getState() == Player.STARTED;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- numbers

    /**
     * angle in 2048ths of a turn, result in 4096ths. The race code's road heads along cos(angle) in
     * depth and -cos(512 - angle) across, and its slopes lift by cos(512 - slope); so the lookup
     * starts a quarter turn into the sine table.
     */
    static int cos(int angle) {
        return sineTable[angle + 512 & 0x7ff];
    }

    /** min to max, both included. */
    static int random(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** min included, max excluded. */
    static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
