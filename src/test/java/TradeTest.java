import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** From the hub of a career at stage 5: the trade screen (39), the event list (43), the modes (37). */
public class TradeTest {
    static void hubSlot(int slot) throws Exception {
        while (Phone.value("selectedSlot") > slot) {
            Phone.action(Canvas.UP);
        }
        while (Phone.value("selectedSlot") < slot) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
    }

    /** Confirms a popup once it has grown open (popupState 2), as the screen requires. */
    static void confirmPopup() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; Phone.value("popupState") != 2; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        Phone.action(Canvas.FIRE);
    }

    @Test
    public void tradesCarsListsEventsAndStartsAModeRace() throws Exception {
        // stages 0, 1, 3, 4 and 7 completed: every hub slot is open; 500000 to spend
        HubTest.startCareer(5, 0x9b, 500000);
        Phone.waitFor(36);
        hubSlot(2);
        Phone.waitFor(39);
        // Cars 1, 2 and 3 are for sale; none to hand back (car 0 has no amount).
        assertEquals(3, ((int[]) Phone.field("buyList")).length);
        assertEquals(0, ((int[]) Phone.field("sellList")).length);
        // Buying car 1 (200000): confirm opens the popup, confirm again buys.
        Phone.action(Canvas.FIRE);
        assertEquals(1, Phone.value("tradeState"));
        confirmPopup();
        assertEquals(2, Phone.value("tradeState"));
        assertEquals(300000, Phone.value("playerMoney"));
        assertTrue((Phone.value("unlockedMask") & 1 << 1) != 0);
        assertEquals(2, ((int[]) Phone.field("buyList")).length);
        // the shown balance counts down to the new one, a step each frame
        assertTrue(Phone.value("balanceStep") < 0);
        Thread.sleep(300);
        assertTrue(Phone.value("shownBalance") < 500000 && Phone.value("shownBalance") >= 300000);
        Phone.action(Canvas.FIRE);
        assertEquals(300000, Phone.value("shownBalance"));
        // Car 2 costs 950000, more than the balance: the refusal popup (6), no money moves.
        Phone.action(Canvas.FIRE);
        confirmPopup();
        assertEquals(6, Phone.value("tradeState"));
        assertEquals(300000, Phone.value("playerMoney"));
        Phone.action(Canvas.FIRE);
        // Right goes to the hand-back list: car 1 returns 150000.
        Phone.action(Canvas.RIGHT);
        assertEquals(3, Phone.value("tradeState"));
        Phone.action(Canvas.FIRE);
        confirmPopup();
        assertEquals(5, Phone.value("tradeState"));
        assertEquals(450000, Phone.value("playerMoney"));
        assertEquals(0, Phone.value("unlockedMask") & 1 << 1);
        Phone.action(Canvas.FIRE);
        Phone.press(-7);
        Phone.waitFor(36);

        // 43: the event list; confirm on the first row opens its popup, confirm closes it.
        hubSlot(0);
        Phone.waitFor(43);
        Phone.action(Canvas.FIRE);
        assertEquals(1, Phone.value("phaseIndex"));
        confirmPopup();
        assertEquals(0, Phone.value("phaseIndex"));
        Phone.action(Canvas.DOWN);
        assertEquals(1, Phone.value("selectedSlot"));
        Phone.press(-7);
        Phone.waitFor(36);

        // 37: slot 4 opens the modes; the second mode (slot 1) is raceMode 1 and loads its race.
        hubSlot(4);
        Phone.waitFor(37);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(1, Phone.value("raceMode"));
        assertTrue(Phone.screen() != 37);
    }
}
