import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The career hub (36) and the screens it opens, from a career saved in the record store before
 * the program starts (startCareer): the header's byte 4 is the stage, the
 * name is its length at 25 and its bytes from 26, the date row/column/year at 50, 51 and 52.
 */
public class HubTest {
    static int[] dialog() throws Exception {
        return (int[]) Phone.field("dialogQueue");
    }

    /** Keys 9 7 3 1 * arm the debug actions; the next key picks one. */
    static void debug(int keyCode) throws Exception {
        for (int key : new int[] {'9', '7', '3', '1', '*', keyCode}) {
            Phone.press(key);
        }
    }

    /** Saves a career at the stage, starts the program and enters the career from the menu. */
    static void startCareer(int stage, int completed, int money) throws Exception {
        Phone.init();
        byte[] saved = new byte[62];
        saved[4] = (byte) stage;
        saved[9] = (byte) completed;
        saved[25] = 2;
        saved[26] = 'A';
        saved[27] = 'B';
        saved[44] = (byte) money;
        saved[45] = (byte) (money >> 8);
        saved[46] = (byte) (money >> 16);
        saved[51] = 7;
        saved[52] = 8;
        RecordStore store = RecordStore.openRecordStore("FerrariGT", true);
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        Phone.toMainMenu();
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
    }

    @Test
    public void hubOpensItsScreensOnceTheirStageIsCompleted() throws Exception {
        startCareer(3, 0, 0);
        // The career entry of the main menu goes to the hub for a stage of 3 or more, which
        // greets with the queued dialog 248; confirming it completes stage 0.
        Phone.waitFor(36);
        assertEquals("AB", Phone.field("driverName"));
        assertArrayEquals(new int[] {248}, dialog());
        Phone.action(Canvas.FIRE);
        assertNull(dialog());
        assertEquals(0x89, Phone.value("completedMask"));

        // Slot 0 (the event list) needs stage 1: it gives the default dialog instead.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals(0, Phone.value("selectedSlot"));
        Phone.action(Canvas.FIRE);
        assertEquals(36, Phone.screen());
        assertArrayEquals(new int[] {251}, dialog());
        Phone.action(Canvas.FIRE);
        assertNull(dialog());

        // Debug actions: 3 adds 500000, 1 wins the race (stage 3 to 4, trade opened).
        debug('3');
        assertEquals(500000, Phone.value("playerMoney"));
        debug('1');
        assertEquals(4, Phone.value("currentStage"));
        assertTrue((Phone.value("completedMask") & 1 << 4) != 0);
        // The stage flow queued a result and the next stage's message: two unread messages.
        assertEquals(2, Phone.value("messageCount"));
        assertEquals(2, Phone.value("unreadCount"));

        // 38: the messages; the first opened is read, right moves to the type-1 message, whose
        // reward is taken on confirm, and the screen then leaves for the cars (40).
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(38);
        Phone.action(Canvas.FIRE);
        assertNull(dialog());
        Phone.action(Canvas.RIGHT);
        assertEquals(1, Phone.value("selectedSlot"));
        assertEquals(0, Phone.value("unreadCount"));
        Phone.action(Canvas.FIRE);
        assertEquals(2, ((int[]) Phone.field("messageFlags"))[4]);
        assertEquals(Boolean.TRUE, Phone.field("messageOpened"));
        Phone.waitFor(40);
        Phone.press(-7);
        Phone.waitFor(36);
        // Back on the hub leaves the career for the main menu.
        Phone.press(-7);
        Phone.waitFor(14);
    }
}
