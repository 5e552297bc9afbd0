import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A timed race (mode 1) with a tutorial: the tutorial skipped with fire, the clock, then the win
 * rule of each mode checked on the finished race, where it is worked out again on every frame.
 */
public class ModesTest {
    @Test
    public void tutorialTimedRaceAndTheWinRuleOfEachMode() throws Exception {
        Phone.toMainMenu();
        Phone.set("raceMode", 1);
        Phone.set("goalTime", 600000);
        Method tutorial = GameScreen.class.getDeclaredMethod("showMessage", String.class);
        tutorial.setAccessible(true);
        tutorial.invoke(null, new Object[] {"A B C"});
        RaceTest.enter(28);
        Phone.waitFor(47, 40000);
        // each press of fire adds 2 lines to what was read, until the tutorial is gone
        while (Phone.field("bannerText") != null) {
            assertEquals(47, Phone.screen());
            Phone.action(Canvas.FIRE);
        }
        Phone.waitFor(44, 10000);
        Phone.hold(Canvas.UP, 1000);
        int[] stats = (int[]) Phone.field("stats");
        assertTrue(stats[20] > 0);

        Phone.finishRace();
        assertTrue(((Boolean) Phone.field("raceWon")).booleanValue());
        assertEquals(600000 - stats[20], stats[2]);
        int time = stats[20];
        Thread.sleep(300);
        assertEquals(time, stats[20]);
        // mode 1 loses past the time, mode 2 below the score, mode 0 wins on a place up to 3rd
        // (mode 4, first place only, needs the opponent a mode 1 race does not load: RaceTest)
        Phone.set("goalTime", 0);
        Thread.sleep(200);
        assertFalse(((Boolean) Phone.field("raceWon")).booleanValue());
        Phone.set("raceMode", 2);
        Phone.set("goalScore", 1);
        Thread.sleep(200);
        assertFalse(((Boolean) Phone.field("raceWon")).booleanValue());
        Phone.set("goalScore", 0);
        Thread.sleep(200);
        assertTrue(((Boolean) Phone.field("raceWon")).booleanValue());
        Phone.set("raceMode", 0);
        Phone.set("racePlace", 2);
        Thread.sleep(200);
        assertTrue(((Boolean) Phone.field("raceWon")).booleanValue());
        Phone.set("raceMode", 3);
        Thread.sleep(200);
        assertEquals(44, Phone.screen());
    }
}
