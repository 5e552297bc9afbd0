import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A won career race past the first three goes through the results screen 26, with the pending
 * points, to the hub; an abandoned race leaves through screen 30 for the menu.
 */
public class ResultsTest {
    @Test
    public void aWonCareerRaceShowsTheResultsAndAnAbandonedRaceLeavesForTheMenu() throws Exception {
        HubTest.startCareer(5, 0, 0);
        Phone.waitFor(36);
        Phone.action(Canvas.FIRE);
        // slot 8 opens the race modes (37); the last one, mode 4, races one opponent
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(37);
        for (int i = 0; i < 4; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.FIRE);
        Phone.waitFor(44, 40000);
        // The opponent waits a lap ahead until the car comes near, and the car finishes ahead.
        BulletSprite player = (BulletSprite) Phone.field("player");
        player.lap++;
        Thread.sleep(300);
        Phone.finishRace();
        assertTrue(((Boolean) Phone.field("raceWon")).booleanValue());
        Phone.waitForStop(player);
        Phone.press(-6);
        Phone.waitFor(26, 10000);
        // the result is applied on entry: a win past stage 4 gives 2 + 1 points of careerLevel
        Thread.sleep(300);
        assertEquals(3, Phone.value("careerLevel"));

        // 8 of 10 points at level 1 and 5 pending: level 2 with 3 points, after the four rows
        Phone.set("levelPoints", 8);
        Phone.set("pendingPoints", 5);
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
        Phone.waitFor(36, 2000);

        // a race quit from the pause menu is neither finished nor won: the main menu follows
        Phone.set("raceFinished", Boolean.FALSE);
        Phone.set("raceWon", Boolean.FALSE);
        RaceTest.enter(30);
        Phone.waitFor(10, 2000);
        assertEquals(14, ((Integer) Phone.field("nextScreen")).intValue());
        Phone.waitFor(14, 10000);
    }
}
