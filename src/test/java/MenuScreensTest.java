import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's screens: options, help, credits, the DeviceInfo screens and the confirmation 49
 * (the career reset: CareerTest). Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void a_optionsChangeVibrationWithLeftAndRightAndSaveIt() throws Exception {
        select(3, 17);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.RIGHT);
        assertEquals(Boolean.TRUE, Phone.field("vibrationOn"));
        // The record holds the new value: reloading it after a change in memory brings it back.
        Phone.set("vibrationOn", Boolean.FALSE);
        call("loadCareer");
        assertEquals(Boolean.TRUE, Phone.field("vibrationOn"));
        Phone.action(Canvas.LEFT);
        assertEquals(Boolean.FALSE, Phone.field("vibrationOn"));
        assertEquals(0, ((Integer) Phone.field("soundMode")).intValue());
        Phone.press(-7);
        Phone.waitFor(14);
    }

    @Test
    public void b_helpPagesWithLeftAndRightAndLeftOnTheFirstPageDoesNothing() throws Exception {
        select(4, 18);
        Phone.action(Canvas.LEFT);
        assertEquals(0, ((int[]) Phone.field("selection"))[1]);
        assertEquals(18, Phone.screen());
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        assertEquals(2, ((int[]) Phone.field("selection"))[1]);
        Phone.press(-7);
        Phone.waitFor(14);
    }

    @Test
    public void c_creditsCarryTheVersionLineRestartWhenTheyRunOutAndEndOnTheSoftKey() throws Exception {
        select(5, 19);
        waitUntil("creditsId", 49);
        Thread.sleep(50);
        // Started by class name the emulator has no JAD, so the version falls back to 0.0.0.
        assertTrue(((String) Phone.field("creditsLine")).endsWith("0.0.0"));
        Phone.set("creditsId", new Integer(144));
        waitUntil("creditsId", 147);
        // Past 146 the credits start over on the same screen and menu level.
        waitUntil("creditsId", 48);
        assertEquals(19, Phone.screen());
        assertEquals(1, ((Integer) Phone.field("menuLevel")).intValue());
        Phone.press(-7);
        Phone.waitFor(14);
    }

    @Test
    public void e_deviceInfoRowShowsThePromptAndLoadsBackToTheMenu() throws Exception {
        assertEquals(Boolean.FALSE, Phone.field("helpShown"));
        select(2, 6);
        assertNull(Phone.field("logoImage"));
        // Down is handed over as code 32, which the service does not take; fire ends it.
        Phone.action(Canvas.DOWN);
        assertEquals(6, Phone.screen());
        Phone.action(Canvas.FIRE);
        Phone.waitFor(14);
        assertEquals(Boolean.TRUE, Phone.field("helpShown"));
        assertNull(Phone.field("keyCodeMap"));
        assertEquals(0, ((int[]) Phone.field("selection"))[0]);
    }

    @Test
    public void f_confirmationNeedsTwoPressesThenLeadsToDeviceInfoOnce() throws Exception {
        Phone.set("firstRunDone", Boolean.FALSE);
        callScreen(49);
        Phone.action(Canvas.FIRE);
        assertEquals(49, Phone.screen());
        assertEquals(Boolean.TRUE, Phone.field("confirmPending"));
        Phone.action(Canvas.FIRE);
        Phone.waitFor(6);
        assertEquals(Boolean.TRUE, Phone.field("firstRunDone"));
        Phone.action(Canvas.FIRE);
        Phone.waitFor(14);
        callScreen(49);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(14);
    }

    /** Moves the main menu's selection to the item and confirms it, waiting for the screen. */
    static void select(int item, int screen) throws Exception {
        while (((int[]) Phone.field("selection"))[0] != item) {
            Phone.action(((int[]) Phone.field("selection"))[0] < item ? Canvas.DOWN : Canvas.UP);
        }
        Phone.action(Canvas.FIRE);
        Phone.waitFor(screen);
    }

    private static void waitUntil(String name, int value) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ((Integer) Phone.field(name)).intValue() != value;
                Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " " + Phone.field(name) + " instead of " + value);
            }
        }
    }

    private static void call(String name) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, new Class[0]);
        method.setAccessible(true);
        method.invoke(null, new Object[0]);
    }

    /** Switches screens as the career hub does when it opens the confirmation. */
    private static void callScreen(int screen) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod("setScreen", new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(null, new Object[] {new Integer(screen)});
        Phone.waitFor(screen);
    }
}
