import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The game starts as the MIDlet starts it and reaches the main menu. */
public class StartTest {
    @Test
    public void startsThroughSplashSoundChoiceAndTitleToTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor(12);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(13);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(14);
        Phone.action(Canvas.DOWN);
        assertEquals(1, ((int[]) Phone.field("selection"))[0]);
    }
}
