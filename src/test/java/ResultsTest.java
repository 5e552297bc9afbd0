import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Leaving a race through screen 30, and the results rows with the pending points of screen 26. */
public class ResultsTest {
    @Test
    public void leavesAnAbandonedRaceForTheMenuAndRaisesTheLevelOnTheResults() throws Exception {
        Phone.toMainMenu();
        // a race quit from the pause menu is neither finished nor won: the main menu follows
        Phone.set("raceFinished", Boolean.FALSE);
        Phone.set("raceWon", Boolean.FALSE);
        RaceTest.enter(30);
        Phone.waitFor(10, 2000);
        assertEquals(14, ((Integer) Phone.field("nextScreen")).intValue());
        Phone.waitFor(14, 10000);

        // 8 of 10 points at level 1 and 5 pending: level 2 with 3 points, after the four rows
        Phone.set("exitToMainMenu", Boolean.TRUE);
        Phone.set("levelPoints", 8);
        Phone.set("pendingPoints", 5);
        RaceTest.enter(26);
        Phone.action(Canvas.FIRE);
        assertEquals(26, Phone.screen());
        for (long end = System.currentTimeMillis() + 10000; ((Integer) Phone.field("pendingPoints")).intValue() > 0;) {
            Thread.sleep(50);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("points still pending");
            }
        }
        assertEquals(3, ((Byte) Phone.field("rowCount")).intValue());
        assertEquals(2, ((Byte) Phone.field("playerLevel")).intValue());
        assertEquals(3, ((Integer) Phone.field("levelPoints")).intValue());
        Phone.action(Canvas.FIRE);
        Phone.waitFor(14, 2000);
    }
}
