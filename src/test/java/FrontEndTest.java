import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The way in: splash, sound choice, loading bar and title, then the main menu with its five-row
 * window, its highlight, its targets and the cheat sequence. One game runs for the class; each
 * test after the first starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_splashLoadsThenSoundChoiceLoadingAndTitleLeadToTheMenu() throws Exception {
        Phone.waitFor(12);
        // The splash loaded the font and the strings, and released its scrolling image on leaving.
        assertNotNull(Phone.field("gameTitle"));
        assertNull(Phone.field("logoImage"));
        assertNull(Phone.field("splashImage"));
        Phone.action(Canvas.DOWN);
        assertEquals(1, ((int[]) Phone.field("selection"))[0]);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        assertEquals(0, ((Integer) Phone.field("soundMode")).intValue());
        Phone.waitFor(13);
        Phone.action(Canvas.RIGHT);
        Phone.waitFor(14);
        assertEquals(13, ((Integer) Phone.field("previousScreen")).intValue());
    }

    @Test
    public void b_mainMenuShowsFiveRowsMarksTheDeviceInfoRowAndRunsItsTargets() throws Exception {
        Thread.sleep(300);
        // Row 2 holds the item DeviceInfo marks; the highlight sits on the selected row 0.
        assertEquals(49 + 2 * 13 + 3, ((Integer) Phone.field("markerY")).intValue());
        assertEquals(49, highlightY());
        // Up from row 0 wraps to the last item, 6: the window slides to items 2..6, so the marked
        // item is on the first row and the highlight on the last.
        Phone.action(Canvas.UP);
        assertEquals(6, ((int[]) Phone.field("selection"))[0]);
        assertEquals(49 + 3, ((Integer) Phone.field("markerY")).intValue());
        assertEquals(49 + 4 * 13, highlightY());
        // Item 3 leads to the options (17) one menu level down; the right soft key comes back.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(17);
        assertEquals(1, ((Integer) Phone.field("menuLevel")).intValue());
        Phone.press(-7);
        Phone.waitFor(14);
        assertEquals(0, ((Integer) Phone.field("menuLevel")).intValue());
        assertEquals(3, ((int[]) Phone.field("selection"))[0]);
    }

    @Test
    public void c_cheatSequenceTogglesCheatsAndKeyThreeRaisesTheLevel() throws Exception {
        enterCheat();
        assertEquals(Boolean.TRUE, Phone.field("cheatsEnabled"));
        Phone.press('3');
        int top = ((byte[]) Phone.field("levelThresholds")).length;
        assertEquals(top, ((Byte) Phone.field("playerLevel")).intValue());
        // A wrong key in the middle starts the sequence over; the whole sequence toggles back.
        Phone.action(Canvas.UP);
        Phone.press('0');
        assertEquals(0, ((Integer) Phone.field("cheatIndex")).intValue());
        enterCheat();
        assertEquals(Boolean.FALSE, Phone.field("cheatsEnabled"));
        assertEquals(14, Phone.screen());
    }

    @Test
    public void d_wrappingKeepsTheLineAfterANewline() throws Exception {
        Method wrapText = GameScreen.class.getDeclaredMethod("wrapText", String.class, int.class, int.class);
        wrapText.setAccessible(true);
        assertEquals("AB\nCD", wrapText.invoke(null, "AB\nCD", 0, 122));
    }

    private static void enterCheat() throws Exception {
        Phone.action(Canvas.UP);
        Phone.press('1');
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
    }

    /** The y the main menu's highlight units were last placed at. */
    private static int highlightY() throws Exception {
        Object unit = ((Object[]) Phone.field("highlightUnits"))[0];
        Field y = unit.getClass().getDeclaredField("y");
        y.setAccessible(true);
        return y.getInt(unit);
    }
}
