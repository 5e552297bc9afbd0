import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A mission race (mode 3) of trap kind 7: the track's own decoration for mode 3 is its trap, on
 * segment 100 of the placeholder tracks, and is looked at only while the car is on its segment.
 */
public class MissionTest {
    @Test
    public void aTrapLeftUntouchedCountsOnce() throws Exception {
        Phone.toMainMenu();
        Phone.set("raceMode", 3);
        Phone.set("itemKind", 7);
        Phone.set("trapGoal", 2);
        RaceTest.enter(28);
        Phone.waitFor(44, 40000);
        BulletSprite player = (BulletSprite) Phone.field("player");
        player.place(1, 50, 0, 0);
        Thread.sleep(300);
        assertEquals(-1, Phone.value("activeTrap"));
        assertEquals(0, Phone.value("typeZeroPasses"));
        player.place(1, 100, 0, 0);
        Thread.sleep(300);
        assertEquals(0, Phone.value("activeTrap"));
        assertEquals(1, Phone.value("typeZeroPasses"));
        assertEquals(1, Phone.value("missionProgress"));
        assertEquals(1, ((int[]) Phone.field("trapStates"))[0]);
        // Its message is built in the 110x20 back buffer, the red box first.
        int[] pixel = new int[1];
        ((Image) Phone.field("backBuffer")).getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(11404826, pixel[0] & 0xFFFFFF);
        assertEquals(44, Phone.screen());
    }
}
