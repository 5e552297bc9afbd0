import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new career, run in order: the name typed on the grid (42) starts the first race, which asks
 * first whether to skip it; the career is saved and read back, reset from the options, and started
 * again with the first race skipped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    @Test
    public void a_nameEntryStartsTheCareerWhichIsSavedAndReadBack() throws Exception {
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
        assertEquals("K", Phone.field("driverName"));
        assertEquals(2, Phone.value("currentStage"));
        assertEquals(3, Phone.value("raceMode"));

        // The load path (loadCareer) resets every field to its default, then reads the
        // record saveCareer wrote: what an unlock, an award and money set is kept.
        Method setMoney = GameScreen.class.getDeclaredMethod("setMoney", int.class);
        Method setUnlocked = GameScreen.class.getDeclaredMethod("setUnlocked", int.class);
        Method loadCareer = GameScreen.class.getDeclaredMethod("loadCareer");
        setMoney.setAccessible(true);
        setUnlocked.setAccessible(true);
        loadCareer.setAccessible(true);
        setMoney.invoke(null, 123456);
        setUnlocked.invoke(null, 2);
        loadCareer.invoke(null);
        assertEquals(123456, Phone.value("playerMoney"));
        assertEquals(0x5, Phone.value("unlockedMask"));
        assertEquals(2, Phone.value("currentStage"));
        assertEquals("K", Phone.field("driverName"));
        // The name's length is kept apart from the kill count stored before it.
        assertEquals(0, Phone.value("enemyKills"));
    }

    @Test
    public void b_theFirstRaceAsksFirstAndIsWonWhenRaced() throws Exception {
        // The question comes first with its second choice, racing, selected.
        Phone.waitFor(47, 40000);
        Thread.sleep(300);
        assertEquals(1, ((int[]) Phone.field("selection"))[1]);
        Phone.action(Canvas.FIRE);
        assertTrue(((Boolean) Phone.field("retryAsked")).booleanValue());
        // fire pages through the mission text
        while (Phone.screen() == 47 && Phone.field("bannerText") != null) {
            Phone.action(Canvas.FIRE);
        }
        Phone.waitFor(44, 10000);
        BulletSprite player = Phone.finishRace();
        // The first race is won however it ends.
        assertTrue(((Boolean) Phone.field("raceWon")).booleanValue());
        Phone.waitForStop(player);
        // The finished race goes through screen 30 to the hub, which applies the pending result
        // once: the win moves the career on to stage 3.
        Phone.press(-6);
        Phone.waitFor(36);
        Thread.sleep(300);
        assertEquals(36, Phone.screen());
        assertFalse(((Boolean) Phone.field("summaryPending")).booleanValue());
        assertEquals(3, Phone.value("currentStage"));
        assertEquals(2, Phone.value("playedStage"));
    }

    @Test
    public void c_theOptionsResetTheCareerInProgressBackToTheNameEntry() throws Exception {
        while (HubTest.dialog() != null) {
            Phone.action(Canvas.FIRE);
        }
        Phone.press(-7);
        Phone.waitFor(14);
        // With a career in progress the options list a third row, the reset.
        MenuScreensTest.select(3, 17);
        assertEquals(3, ((Byte) Phone.field("rowCount")).intValue());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(15);
        // The soft key on the yes/no menu goes back without resetting.
        Phone.press(-7);
        Phone.waitFor(17);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(15);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(17);
        // The reset saved stage 0 and read the record back.
        assertEquals(0, Phone.value("currentStage"));
        assertEquals(1, Phone.value("menuLevel"));
        Thread.sleep(300);
        assertEquals(2, ((Byte) Phone.field("rowCount")).intValue());
        Phone.press(-7);
        Phone.waitFor(14);
        MenuScreensTest.select(1, 42);
    }

    @Test
    public void d_skippingTheFirstRaceWinsItIntoTheHub() throws Exception {
        Phone.action(Canvas.FIRE);
        Phone.press(-6);
        Phone.waitFor(47, 40000);
        Thread.sleep(300);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(36, 10000);
        Thread.sleep(300);
        assertEquals(3, Phone.value("currentStage"));
        assertTrue(((Boolean) Phone.field("lastRaceWon")).booleanValue());
    }
}
