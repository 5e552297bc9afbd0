import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new career: the name typed on the grid (42) starts the first race; the career is saved and read back. */
public class CareerTest {
    @Test
    public void nameEntryStartsTheCareerWhichIsSavedAndReadBack() throws Exception {
        Phone.toMainMenu();
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        // No career saved yet (stage 0): the career entry asks for a name.
        Phone.waitFor(42);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        assertEquals("AB________", Phone.field("enteredName"));
        // Back clears the typed name; a second back would leave.
        Phone.press(-7);
        assertEquals("__________", Phone.field("enteredName"));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.press(-6);
        assertEquals("K", Phone.field("playerName2"));
        assertEquals(2, Phone.value("bonusStage"));
        assertEquals(3, Phone.value("raceMode"));

        // The load path (storeProgress) resets every field to its default, then reads the
        // record saveCareer wrote: what an unlock, an award and money set is kept.
        Method setMoney = GameScreen.class.getDeclaredMethod("setMoney", int.class);
        Method setUnlocked = GameScreen.class.getDeclaredMethod("setUnlocked", int.class);
        Method storeProgress = GameScreen.class.getDeclaredMethod("storeProgress");
        setMoney.setAccessible(true);
        setUnlocked.setAccessible(true);
        storeProgress.setAccessible(true);
        setMoney.invoke(null, 123456);
        setUnlocked.invoke(null, 2);
        storeProgress.invoke(null);
        assertEquals(123456, Phone.value("creditsY"));
        assertEquals(0x5, Phone.value("checkedMask"));
        assertEquals(2, Phone.value("bonusStage"));
        assertEquals("K", Phone.field("playerName2"));

        // The finished first race goes through screen 30 to the hub, which applies the pending
        // result once: a win moves the career on to stage 3.
        Phone.waitFor(47, 40000);
        // fire answers the start dialog and pages through the mission text
        while (Phone.screen() == 47
                && (Phone.field("loadKey") != null || !((Boolean) Phone.field("retryAsked")).booleanValue())) {
            Phone.action(Canvas.FIRE);
        }
        Phone.waitFor(44, 10000);
        BulletSprite player = (BulletSprite) Phone.field("player");
        player.lap = ((Integer) Phone.field("goalDistance")).intValue() + 1;
        Thread.sleep(300);
        Phone.set("raceWon", Boolean.TRUE);
        for (long end = System.currentTimeMillis() + 10000; player.speed != 0; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        Phone.press(-6);
        Phone.waitFor(36);
        Thread.sleep(300);
        assertEquals(36, Phone.screen());
        assertFalse(((Boolean) Phone.field("summaryPending")).booleanValue());
        assertEquals(3, Phone.value("bonusStage"));
        assertEquals(2, Phone.value("cursorWidth"));
    }
}
