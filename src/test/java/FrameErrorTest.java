import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A Throwable in a frame is printed, and the default branch then ends the game. */
public class FrameErrorTest {
    @Test
    public void aFailingFrameIsPrintedAndEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            // The main menu draws its bars from layer 14 every frame.
            Field layers = GameScreen.class.getDeclaredField("uiSprites");
            layers.setAccessible(true);
            layers.set(null, null);
            Phone.waitFor(-1);
            for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == GloftFGT2.instance; i++) {
                Thread.sleep(20);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().indexOf("NullPointerException") >= 0);
        assertNotSame(GloftFGT2.instance, MIDletBridge.getCurrentMIDlet());
    }
}
