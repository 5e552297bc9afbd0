import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets up the MicroEmulator device once, so tests can create Images and Graphics, and starts the
 * game as the emulator does: the MIDlet's startApp runs, its thread paints frames, and keys go in
 * through the canvas's keyPressed and keyReleased. The record store lives in memory. Headless
 * builds the plain desktop emulator context but keeps it private, hence the reflection.
 */
final class Phone {
    private static Common emulator;

    static void init() throws Exception {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        EmulatorContext emulatorContext = (EmulatorContext) context.get(new Headless());
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice(device);
        device.init(emulatorContext);
        emulator = new Common(emulatorContext);
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        emulator.setDevice(device);
    }

    /** Starts the MIDlet and waits for its canvas; the game is then on its splash screen. */
    static GameScreen start() throws Exception {
        init();
        emulator.initParams(new ArrayList(Arrays.asList("--appclassloader", "system", "GloftFGT2")), null,
                J2SEDevice.class);
        emulator.initMIDlet(true);
        while (GloftFGT2.screen == null) {
            Thread.sleep(10);
        }
        return (GameScreen) GloftFGT2.screen;
    }

    /** Starts the game and goes through the sound choice (sound off) and the title to the main menu. */
    static GameScreen toMainMenu() throws Exception {
        GameScreen game = start();
        waitFor(12);
        action(Canvas.FIRE);
        waitFor(13);
        action(Canvas.FIRE);
        waitFor(14);
        return game;
    }

    static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int screen() throws Exception {
        return ((Integer) field("screen")).intValue();
    }

    static int value(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Puts the player's car past the last lap: the race finishes on the next frame. */
    static BulletSprite finishRace() throws Exception {
        BulletSprite player = (BulletSprite) field("player");
        player.lap = value("raceLaps") + 1;
        Thread.sleep(300);
        return player;
    }

    /** Waits for the finished car to stop, after which the left soft key goes on. */
    static void waitForStop(BulletSprite player) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; player.speed != 0; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the car still moves");
            }
        }
    }

    /** Waits until the game shows the screen, failing after ten seconds. */
    static void waitFor(int screen) throws Exception {
        waitFor(screen, 10000);
    }

    static void waitFor(int screen, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; screen() != screen; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " instead of " + screen);
            }
        }
    }

    /** Presses and releases a key, holding it and waiting after it for a few frames. */
    static void press(int keyCode) throws Exception {
        GameScreen game = (GameScreen) GloftFGT2.screen;
        key("keyPressed", game, keyCode);
        Thread.sleep(200);
        key("keyReleased", game, keyCode);
        Thread.sleep(300);
    }

    /** Holds the key of a game action for a while. */
    static void hold(int gameAction, long millis) throws Exception {
        GameScreen game = (GameScreen) GloftFGT2.screen;
        int code = game.getKeyCode(gameAction);
        key("keyPressed", game, code);
        Thread.sleep(millis);
        key("keyReleased", game, code);
        Thread.sleep(100);
    }

    /** Holds the key of a game action until the game shows the screen. */
    static void holdUntil(int gameAction, int screen) throws Exception {
        holdKeyUntil(((GameScreen) GloftFGT2.screen).getKeyCode(gameAction), screen);
    }

    /** Holds a key until the game shows the screen. */
    static void holdKeyUntil(int keyCode, int screen) throws Exception {
        GameScreen game = (GameScreen) GloftFGT2.screen;
        key("keyPressed", game, keyCode);
        waitFor(screen);
        key("keyReleased", game, keyCode);
    }

    /** Presses the key of a game action (Canvas.FIRE, Canvas.DOWN ...). */
    static void action(int gameAction) throws Exception {
        press(((GameScreen) GloftFGT2.screen).getKeyCode(gameAction));
    }

    private static void key(String name, GameScreen game, int keyCode) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(game, new Object[] {new Integer(keyCode)});
    }
}
