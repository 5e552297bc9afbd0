import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One quick race in mode 0, run in order: loading and countdown, driving, the pause menu, a crash
 * and its respawn, then the finish. The race is entered from the main menu's first row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void startRace() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void a_loadsTheRaceThenCountsDownToTheStart() throws Exception {
        // The first row is the quick race: its award (41) and car (40) screens lead to loading.
        Phone.action(Canvas.FIRE);
        Phone.waitFor(41);
        // of the three items only the first is awarded on a fresh game: the second one refuses
        Phone.action(Canvas.LEFT);
        assertEquals(2, Phone.value("trackCursor"));
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        assertEquals(41, Phone.screen());
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(40);
        assertEquals(0, Phone.value("raceTrack"));
        // a locked car keeps its colour and cannot be taken; back returns to the awards
        Phone.action(Canvas.RIGHT);
        assertEquals(1, Phone.value("selectedCar"));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(40, Phone.screen());
        assertEquals(0, Phone.value("carColor"));
        Phone.press(-7);
        Phone.waitFor(41);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(40);
        // the first car is unlocked: up wraps its colour round to the last of four
        Phone.action(Canvas.LEFT);
        assertEquals(0, Phone.value("selectedCar"));
        Phone.action(Canvas.UP);
        assertEquals(3, Phone.value("carColor"));
        Phone.set("raceFinished", Boolean.TRUE); // left over from an earlier race: screen 28 clears it
        Phone.action(Canvas.FIRE);
        assertEquals(0, Phone.value("raceMode"));
        Phone.waitFor(29);
        Phone.waitFor(47, 30000);
        assertFalse(((Boolean) Phone.field("raceFinished")).booleanValue());
        int[] stats = (int[]) Phone.field("stats");
        for (int i = 0; i < stats.length; i++) {
            assertEquals(0, stats[i]);
        }
        assertNotNull(Phone.field("player"));
        assertNotNull(BulletSprite.hudSprite);
        assertNotNull(Phone.field("segmentDecor"));
        // revs kept between 1.25 and 1.5 times the first gear's top speed at the start give the
        // boost, a quarter of the car's top speed: the throttle held through the countdown
        // keeps them there
        BulletSprite player = (BulletSprite) Phone.field("player");
        Phone.holdUntil(Canvas.UP, 44);
        int topSpeed = Phone.value("topSpeed");
        assertEquals(player.topSpeeds[2], topSpeed);
        assertEquals(topSpeed / 4, Phone.value("startBoost"));
        assertTrue(player.speed > 0);
    }

    @Test
    public void b_drivesWithThrottleAndSteering() throws Exception {
        BulletSprite player = (BulletSprite) Phone.field("player");
        int segment = player.segment;
        Phone.hold(Canvas.UP, 1500);
        assertTrue(player.speed > 0);
        assertTrue(player.segment != segment);
        int lateral = player.lateral;
        Phone.hold(Canvas.LEFT, 600);
        assertTrue(player.lateral != lateral);
        assertEquals(44, Phone.screen());
        // drawRoad projects its rows ahead of the car: depth grows and rows climb to the horizon
        int[] depth = (int[]) Phone.field("rowWorldZ");
        int[] rowY = (int[]) Phone.field("rowScreenY");
        for (int row = 1; row < 8; row++) {
            assertTrue(depth[row] > depth[row - 1]);
            assertTrue(rowY[row] <= rowY[row - 1]);
        }
        assertTrue(rowY[0] > rowY[7]);
    }

    @Test
    public void c_pauseMenuOpensTheMessageTogglesVibrationResumesAndRestarts() throws Exception {
        Phone.press(-6);
        Phone.waitFor(32);
        boolean vibration = ((Boolean) Phone.field("vibrationOn")).booleanValue();
        for (int i = 0; i < 3; i++) {
            Phone.action(Canvas.DOWN);
        }
        Phone.action(Canvas.RIGHT);
        assertTrue(vibration != ((Boolean) Phone.field("vibrationOn")).booleanValue());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(35);
        Phone.press(-7);
        Phone.waitFor(32);
        // restart asks first; "no" goes back to the menu
        selectPauseRow(1);
        Phone.waitFor(33);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(32);
        Phone.press(-7);
        Phone.waitFor(44);
        // "yes" restarts at the countdown, back on the start line
        Phone.press(-6);
        Phone.waitFor(32);
        selectPauseRow(1);
        Phone.waitFor(33);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor(47);
        BulletSprite player = (BulletSprite) Phone.field("player");
        assertEquals(0, player.lap);
        assertEquals(0, player.speed);
        // without the throttle the revs stay down: no start boost
        Phone.waitFor(44, 10000);
        assertEquals(0, player.speed);
    }

    @Test
    public void c2_showingTheCanvasAgainOpensThePauseMenu() throws Exception {
        GameScreen game = (GameScreen) GloftFGT2.screen;
        game.hideNotify();
        Thread.sleep(300);
        assertEquals(44, Phone.screen());
        game.showNotify();
        Phone.waitFor(32);
        Phone.press(-7);
        Phone.waitFor(44);
    }

    @Test
    public void d_crashesWhereTheLeftLaneIsBlockedAndRespawnsOnTheSameLapAndSegment() throws Exception {
        BulletSprite player = (BulletSprite) Phone.field("player");
        // '1' is throttle and left: along the left wall the car meets the blocked lane head-on
        Phone.holdKeyUntil('1', 48);
        int lap = player.lap;
        int segment = player.segment;
        Phone.waitFor(44, 5000);
        assertFalse(player.crashed);
        assertEquals(lap, player.lap);
        assertEquals(segment, player.segment);
        assertEquals(0, player.lateral);
    }

    @Test
    public void e_finishesWithTheResultAndAwardsOnAKey() throws Exception {
        BulletSprite player = Phone.finishRace();
        assertTrue(((Boolean) Phone.field("raceFinished")).booleanValue());
        int place = ((Integer) Phone.field("racePlace")).intValue();
        assertEquals(place <= 2, ((Boolean) Phone.field("raceWon")).booleanValue());
        // mode 4 wins on first place only: ahead of its one opponent
        BulletSprite opponent = (BulletSprite) Phone.field("opponent");
        Phone.set("raceMode", 4);
        opponent.place(player.lap + 2, 0, 0, 0);
        Thread.sleep(200);
        assertEquals(1, Phone.value("racePlace"));
        assertFalse(((Boolean) Phone.field("raceWon")).booleanValue());
        opponent.place(0, 0, 0, 0);
        Thread.sleep(200);
        assertTrue(((Boolean) Phone.field("raceWon")).booleanValue());
        Phone.set("raceMode", 0);
        Phone.waitForStop(player);
        int[] stats = (int[]) Phone.field("stats");
        // once the race is over the left soft key no longer pauses: it is the key that goes on
        Phone.press(-6);
        assertTrue(Phone.screen() == 30 || Phone.screen() == 10);
        assertEquals(stats[0] + stats[9] + stats[1], stats[14]);
        // a race picked through the award screen is no career race: it ends in the main menu,
        // with no career stage to advance (the hub would fail on stage 0)
        assertEquals(14, ((Integer) Phone.field("nextScreen")).intValue());
        Phone.waitFor(14);
        Thread.sleep(300);
        assertEquals(14, Phone.screen());
        assertEquals(0, ((Integer) Phone.field("currentStage")).intValue());
    }

    private static void selectPauseRow(int row) throws Exception {
        while (((int[]) Phone.field("selection"))[0] != row) {
            Phone.action(Canvas.UP);
        }
        Phone.action(Canvas.FIRE);
    }

    /** Switches the screen as the game's own setScreen does, between two frames. */
    static void enter(int screen) throws Exception {
        Phone.set("started", Boolean.FALSE);
        Thread.sleep(200);
        Method method = GameScreen.class.getDeclaredMethod("setScreen", int.class);
        method.setAccessible(true);
        method.invoke(null, new Object[] {new Integer(screen)});
        Phone.set("started", Boolean.TRUE);
    }
}
