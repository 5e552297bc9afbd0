import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The phone hides and shows the canvas, and the player quits from the main menu. */
public class InterruptTest {
    @Test
    public void hidingStopsTheFramesShowingGoesOnAndQuittingEndsTheMidlet() throws Exception {
        GameScreen game = Phone.toMainMenu();

        game.hideNotify();
        assertTrue(((Boolean) Phone.field("hidden")).booleanValue());
        int frames = ((Integer) Phone.field("frameCount")).intValue();
        Thread.sleep(400);
        assertEquals(frames, ((Integer) Phone.field("frameCount")).intValue());

        ((byte[]) Phone.field("keyHeld"))[3] = 1;
        game.showNotify();
        assertEquals(0, ((byte[]) Phone.field("keyHeld"))[3]);
        Thread.sleep(400);
        assertTrue(((Integer) Phone.field("frameCount")).intValue() > frames);
        assertFalse(((Boolean) Phone.field("interrupted")).booleanValue());

        // The last row of the main menu asks again on screen 15; its second row quits.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(15);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(-1);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == GloftFGT2.instance; i++) {
            Thread.sleep(20);
        }
        assertNotSame(GloftFGT2.instance, MIDletBridge.getCurrentMIDlet());
    }
}
