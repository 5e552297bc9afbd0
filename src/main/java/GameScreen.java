import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends FullCanvas implements Runnable {

/*
 * Implements a full-screen canvas whose state lives entirely in static fields shared by every
 * method. Key events are turned into action indices 0 to 14 by keyToAction and counted in keyHeld,
 * while setScreen and its variants switch between numbered screens and raise the repaint flags.
 * initGraphics must run before any drawing, since it fills the menu and layout tables according to
 * Config, allocates the widget and slot arrays and calls BitReader.init. The drawing helpers write
 * through graphics or backGraphics with drawSprites[0], cache three scaled copies of sprite frames,
 * format times and numbers from the end of textBuffer, and word-wrap text by swapping spaces for
 * newlines.
 */

    private static int[] mainMenuItems;
    /**
     * String ids of the options rows; rows 0 and 1 carry the sound and vibration values.
     */
    private static int[] optionsMenuItems;
    /**
     * String ids of the seven pause rows; rows 2 and 3 get the sound and vibration values
     * appended.
     */
    private static int[] pauseMenuItems;
    /**
     * String ids of the help pages, shown one at a time by selection[menuLevel].
     */
    private static int[] helpPages;
    private static int[][] menuLayouts;
    private static int[] bonusValues;
    private static int[] scoreThresholds;
    private static int[][] layoutTable;
    /**
     * Column 0 of each row is a seek offset: into "/12" in loadStep step 2, and into
     * loadVehicle in runStep step 11.
     */
    private static int[][] slotTable;
    /**
     * Rows of the results screen: element 0 is the label string id and element 2 the index into
     * stats of the number drawn beside it.
     */
    private static int[][] resultRows;
    /**
     * Key slots that must be pressed in this order on the main menu to toggle cheatsEnabled.
     */
    private static int[] cheatKeys;
    /**
     * Drawing target for fillClipped, drawBox, drawTimeText and the text helpers; the scaled
     * sprite images go through directGraphics instead.
     */
    static Graphics graphics = null;
    private static DirectGraphics directGraphics = null;
    /**
     * Uses the same 15 action indices as keyHeld; hasReleasedKey reads it and clearKeyStates zeroes it
     * together with keyHeld.
     */
    static byte[] keys;
    /**
     * Per-action key state indexed by keyToAction's result: keyPressed sets it to 1 when a key
     * goes down and keyReleased negates it, so 0 is idle, positive is down and negative is
     * released.
     */
    private static byte[] keyHeld;
    private static boolean forceRepaint;
    private static boolean running = false;
    private static int screen;
    private static int previousScreen;
    /**
     * Screen that restoreScreen switches to, stored by setScreenAndNext.
     */
    private static int nextScreen;
    private static byte step;
    private static boolean redraw;
    static int frameCount;
    private static int[] slotValues;
    private static boolean slotsEnabled;
    private static boolean[] slotActive;
    private static int[] slotTimers;
    private static byte[] raceSelection;
    private static boolean bonusShown;
    static int[] stats;
    private static boolean needsRefresh;
    static int level;
    static Widget[] actorSlots;
    static Widget[] uiSprites;
    /**
     * Per slot, six bytes: the x and y draw offsets for each of the three scale steps, written by
     * buildScaledImages.
     */
    private static byte[][] scaledOffsets;
    private static Image[][] scaledImages;
    private static int messageTimeLeft;
    private static Graphics backGraphics;
    /**
     * Countdown for updateMessage: showMessage sets it to 2, and -1 means no message is being built.
     */
    private static int messageStep;
    static Widget[] drawSprites;
    private static boolean menuOpen;
    private static int counter;
    private static boolean counterActive;
    /**
     * Scratch characters filled from the end backwards by drawTimeText and drawNumber.
     */
    private static char[] textBuffer;
    private static String messageText;
    private static long messageDuration;
    private static boolean dirty;

    protected final void keyPressed(int keyCode) {
        byte action = keyToAction(keyCode);
        // A key already counted as down ignores further press events, so holding it never raises
        // the count past 1.
        if (keyHeld[action] > 0) {
            return;
        }

        // A released key starts over from 0, so a new press after a release reads 1 again.
        if (keyHeld[action] < 0) {
            keyHeld[action] = 0;
        }

        // The 126 cap keeps the byte from wrapping to a negative value, which would read as a
        // release.
        if (keyHeld[action] < 126) {
            ++keyHeld[action];
        }
    }

    protected final void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        // Only a positive count is negated; a release with no recorded press leaves the entry at
        // 0.
        if (keyHeld[action] > 0) {
            // a negative count marks a released key
            keyHeld[action] = (byte)(-keyHeld[action]);
        }
    }

    /**
     * Actions follow the phone keypad: digits '0' to '9' (codes 48 to 57) map to 1 to 10, '*' to
     * 11, '#' to 12, and the soft keys -6 and -7 to 13 and 14. Directional game actions reuse the
     * keypad numbers, so UP gives 3 like '2', LEFT 5 like '4', RIGHT 7 like '6', DOWN 9 like '8'
     * and FIRE 6 like '5'. Code -10 and anything unmapped return 0.
     */
    private static byte keyToAction(int keyCode) {
        if (keyCode == -10) {
            return 0;
        } else {
            try {
                int gameAction;
                // If getGameAction throws, the catch drops to the raw key table below; a game
                // action other than these five also falls through to it.
                if ((gameAction = ((Canvas)GloftFGT2.screen).getGameAction(keyCode)) == 1) {
                    return 3;
                }

                if (gameAction == 2) {
                    return 5;
                }

                if (gameAction == 5) {
                    return 7;
                }

                if (gameAction == 6) {
                    return 9;
                }

                if (gameAction == 8) {
                    return 6;
                }
            } catch (Exception e) {
                // fall back to raw key codes
            }

            // Raw codes 1, 2, 5 and 6 equal the Canvas UP, LEFT, RIGHT and DOWN constants, so such
            // a key code maps the same way as the matching game action.
            if (keyCode == 1) {
                return 3;
            } else if (keyCode == 2) {
                return 5;
            } else if (keyCode == 5) {
                return 7;
            } else if (keyCode == 6) {
                return 9;
            } else if (keyCode == 35) {
                return 12;
            } else if (keyCode == 42) {
                return 11;
            } else if (keyCode == 48) {
                return 1;
            } else if (keyCode == 49) {
                return 2;
            } else if (keyCode == 50) {
                return 3;
            } else if (keyCode == 51) {
                return 4;
            } else if (keyCode == 52) {
                return 5;
            } else if (keyCode == 53) {
                return 6;
            } else if (keyCode == 54) {
                return 7;
            } else if (keyCode == 55) {
                return 8;
            } else if (keyCode == 56) {
                return 9;
            } else if (keyCode == 57) {
                return 10;
            } else if (keyCode == -6) {
                return 13;
            } else if (keyCode == -7) {
                return 14;
            } else if (keyCode == -6) {
                return 13;
            } else if (keyCode == -7) {
                return 14;
            } else {
                return 0;
            }
        }
    }

    private static void clearKeyStates() {
        // Resets all 15 action indices for both arrays; every index keyToAction returns falls in
        // this range.
        for (int i = 0; i < 15; ++i) {
            keys[i] = keyHeld[i] = 0;
        }

    }

    private static boolean hasReleasedKey() {
        // Starts at 1, so index 0, which unmapped keys and code -10 produce, never counts.
        for (int i = 1; i < 15; ++i) {
            if (keys[i] < 0) {
                return true;
            }
        }

        return false;
    }

    private static void setScreen(int screen) {
        // The screen being left goes to previousScreen; step restarts at 0 and the three
        // flags ask for setup and a full redraw of the new screen.
        previousScreen = GameScreen.screen;
        GameScreen.screen = screen;
        step = 0;
        redraw = true;
        // Seen by the new screen as justEntered on its first frame.
        entering = true;
        forceRepaint = true;
        dirty = true;
    }

    /** The countdown (47), where the throttle only revs the engine and the screen eases the revs. */
    static boolean onStartLine() {
        return screen == 47;
    }

    static void setScreenAndNext(int screen, int nextScreen) {
        setScreen(screen);
        // nextScreen is written after setScreen, so the switch itself never changes it.
        GameScreen.nextScreen = nextScreen;
    }

    private static void restoreScreen() {
        // Going back passes through setScreen too, so previousScreen becomes the screen being
        // left, not the one saved earlier.
        setScreen(nextScreen);
    }

    private static void initGraphics() {
        // Extended builds list seven main-menu entries with a mode-dependent third one: mode 2
        // gives 8, mode 0 gives 7, any other mode 9; otherwise there are six entries without it.
        if (Config.isExtended()) {
            mainMenuItems = new int[7];
            mainMenuItems[0] = 2;
            mainMenuItems[1] = 3;
            if (Config.getMode() == 2) {
                mainMenuItems[2] = 8;
            } else if (Config.getMode() == 0) {
                mainMenuItems[2] = 7;
            } else {
                mainMenuItems[2] = 9;
            }

            mainMenuItems[3] = 4;
            mainMenuItems[4] = 5;
            mainMenuItems[5] = 6;
            mainMenuItems[6] = 11;
        } else {
            mainMenuItems = new int[6];
            mainMenuItems[0] = 2;
            mainMenuItems[1] = 3;
            mainMenuItems[2] = 4;
            mainMenuItems[3] = 5;
            mainMenuItems[4] = 6;
            mainMenuItems[5] = 11;
        }

        optionsMenuItems = new int[3];
        optionsMenuItems[0] = 12;
        optionsMenuItems[1] = 13;
        optionsMenuItems[2] = 14;
        pauseMenuItems = new int[7];
        pauseMenuItems[0] = 2;
        pauseMenuItems[1] = 3;
        pauseMenuItems[2] = 4;
        pauseMenuItems[3] = 5;
        pauseMenuItems[4] = 8;
        pauseMenuItems[5] = 7;
        pauseMenuItems[6] = 9;
        helpPages = new int[8];
        helpPages[0] = 22;
        helpPages[1] = 23;
        helpPages[2] = 24;
        helpPages[3] = 25;
        helpPages[4] = 26;
        helpPages[5] = 27;
        helpPages[6] = 28;
        helpPages[7] = 29;
        if (Config.isExtended()) {
            // Extended builds get an extra row 18 and an eleventh slot in row 0, where 18 is
            // inserted at position 5 and the later entries move one place right. Entries never
            // written stay 0, and rows not assigned below (1 to 5, 11, 13, 15, 17) stay null, so
            // readers must allow for missing rows.
            menuLayouts = new int[19][];
            menuLayouts[0] = new int[11];
            menuLayouts[0][0] = 14;
            menuLayouts[0][1] = 10;
            menuLayouts[0][2] = 45;
            menuLayouts[0][3] = 6;
            menuLayouts[0][4] = 16;
            menuLayouts[0][5] = 18;
            menuLayouts[0][6] = 8;
            menuLayouts[0][7] = 9;
            menuLayouts[0][8] = 10;
            menuLayouts[0][9] = 12;
            menuLayouts[18] = new int[1];
            menuLayouts[18][0] = 4;
        } else {
            menuLayouts = new int[18][];
            menuLayouts[0] = new int[10];
            menuLayouts[0][0] = 14;
            menuLayouts[0][1] = 10;
            menuLayouts[0][2] = 45;
            menuLayouts[0][3] = 6;
            menuLayouts[0][4] = 16;
            menuLayouts[0][5] = 8;
            menuLayouts[0][6] = 9;
            menuLayouts[0][7] = 10;
            menuLayouts[0][8] = 12;
        }

        menuLayouts[6] = new int[1];
        menuLayouts[6][0] = 41;
        menuLayouts[7] = new int[1];
        menuLayouts[7][0] = -1;
        menuLayouts[8] = new int[6];
        menuLayouts[8][0] = 17;
        menuLayouts[8][1] = 46;
        menuLayouts[8][2] = 45;
        menuLayouts[8][3] = 777;
        menuLayouts[8][4] = 777;
        menuLayouts[8][5] = 12;
        menuLayouts[9] = new int[3];
        menuLayouts[9][0] = 18;
        menuLayouts[9][1] = 46;
        menuLayouts[9][2] = 10;
        menuLayouts[10] = new int[3];
        menuLayouts[10][0] = 19;
        menuLayouts[10][1] = 46;
        menuLayouts[10][2] = 10;
        menuLayouts[12] = new int[6];
        menuLayouts[12][0] = 15;
        menuLayouts[12][1] = 10;
        menuLayouts[12][2] = 45;
        menuLayouts[12][3] = -1;
        menuLayouts[12][4] = 7;
        menuLayouts[12][5] = 14;
        menuLayouts[14] = new int[3];
        menuLayouts[14][0] = 21;
        menuLayouts[14][1] = 10;
        menuLayouts[14][2] = 10;
        // Only the first of the four entries is set; the other three keep 0.
        menuLayouts[16] = new int[4];
        menuLayouts[16][0] = 42;
        // bonusValues descend while scoreThresholds ascend; both hold three entries.
        bonusValues = new int[3];
        bonusValues[0] = 5000;
        bonusValues[1] = 2500;
        bonusValues[2] = 1000;
        scoreThresholds = new int[3];
        scoreThresholds[0] = 10000;
        scoreThresholds[1] = 20000;
        scoreThresholds[2] = 50000;
        layoutTable = new int[3][6];
        layoutTable[0][0] = 0;
        layoutTable[0][1] = 242;
        layoutTable[0][2] = 17;
        layoutTable[0][3] = 246;
        layoutTable[0][4] = -25;
        layoutTable[0][5] = 18;
        layoutTable[1][0] = 2;
        layoutTable[1][1] = 243;
        layoutTable[1][2] = 18;
        layoutTable[1][3] = 247;
        layoutTable[1][4] = 0;
        layoutTable[1][5] = 15;
        layoutTable[2][0] = 1;
        layoutTable[2][1] = 244;
        layoutTable[2][2] = 19;
        layoutTable[2][3] = 246;
        layoutTable[2][4] = 32;
        layoutTable[2][5] = 21;
        // Only column 0 is filled, with the row number 0 to 3; columns 1 and 2 stay 0.
        slotTable = new int[4][3];
        slotTable[0][0] = 0;
        slotTable[1][0] = 1;
        slotTable[2][0] = 2;
        slotTable[3][0] = 3;
        resultRows = new int[4][3];
        resultRows[0][0] = 34;
        resultRows[0][1] = -1;
        resultRows[0][2] = 0;
        resultRows[1][0] = 38;
        resultRows[1][1] = 10;
        resultRows[1][2] = 9;
        resultRows[2][0] = 39;
        resultRows[2][1] = 2;
        resultRows[2][2] = 1;
        resultRows[3][0] = 40;
        resultRows[3][1] = -1;
        resultRows[3][2] = 14;
        cheatKeys = new int[4];
        cheatKeys[0] = 3;
        cheatKeys[1] = 2;
        cheatKeys[2] = 7;
        cheatKeys[3] = 9;
        // From here game state returns to its starting values: selection 0, level 1, flags
        // cleared, fresh arrays for ten actor and slot entries, sixteen extra sprites and one
        // font, with BitReader.init run last.
        BitReader.queue = null;
        selection = new int[10];
        selectionChanged = new boolean[10];
        menuScreenStack = new int[10];
        menuOpen = false;
        bonusShown = false;
        firstLoad = true;
        actorSlots = new Widget[ACTOR_MAX];
        uiSprites = new Widget[16];
        drawSprites = new Widget[1];
        // A new 4096-short buffer is placed on Widget on every call.
        Widget.lineWidths = new short[4096];
        raceSelection = new byte[4];
        textBuffer = new char[16];
        needsRefresh = true;
        level = 1;
        stats = new int[21];
        slotValues = new int[10];
        slotActive = new boolean[10];
        slotTimers = new int[10];
        slotsEnabled = true;
        counter = 0;
        counterActive = false;
        BitReader.init();
    }

    /**
     * Only arms the box; updateMessage builds it over its next three calls.
     */
    static void showMessage(String text, int duration) {
        messageTimeLeft = 0;
        messageStep = 2;
        messageText = text;
        messageDuration = duration;
    }

    // draws the message box in steps: frame, then text, then starts the display timer
    private static void updateMessage() {
        // messageStep counts 2, 1, 0 and then -1, after which every call returns at once until
        // showMessage rearms it.
        if (messageStep < 0) {
            return;
        }

        // One step runs per call and the counter drops afterwards, so the box is filled (step 2)
        // before the text is drawn on it (step 1).
        switch (messageStep) {
            case 0:
                // The timer starts only once the box is complete; a duration of 0 or less falls
                // back to 16000, and text and duration are cleared so the next showMessage starts
                // fresh.
                messageTimeLeft = messageDuration > 0L ? (int)messageDuration : 16000;
                messageDuration = 0L;
                messageText = null;
                break;
            case 1:
                drawSprites[0].selectPalette(0);
                // Point 55, 10 is the middle of the 110 by 20 box drawn in step 2.
                drawSprites[0].drawString(bufferGraphics, messageText, 55, 10, 3);
                break;
            case 2:
                bufferGraphics.setColor(11404826);
                bufferGraphics.fillRect(0, 0, 110, 20);
                bufferGraphics.setColor(16777215);
                // The white outline sits one pixel inside the filled area, 107 by 17 at 1, 1.
                bufferGraphics.drawRect(1, 1, 107, 17);
                break;
            default:
                break;
        }

        messageStep--;
    }

    // renders a sprite frame and builds three scaled copies of it (1/3, 2/3 and full size)
    private static void buildScaledImages(int slot, int spriteIndex, int frame, int mode) {
        int[] bounds = new int[4];
        byte[] pixels = Widget.pixelBuffer;
        Widget sprite = actorSlots[spriteIndex];
        sprite.getFrameBounds(bounds, frame, 0, 0, 0);
        // bounds holds left, top, right and bottom, so width and height are the differences.
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        byte[] source = new byte[width * height];

        for (int i = 0; i < source.length; ++i) {
            source[i] = 0;
        }

        // Shifting by -bounds[0], -bounds[1] puts the frame's top-left corner at index 0 of
        // source.
        sprite.renderFrame(source, width, height, frame, -bounds[0], -bounds[1]);
        byte[] offsets = new byte[6];
        Image[] images = new Image[3];

        for (int step = 0; step < 3; ++step) {
            // Scales are 12-bit fixed point: steps 0, 1 and 2 give 1365, 2730 and 4096, about 1/3,
            // 2/3 and 1. A 30-pixel-wide frame becomes 9, 19 and 30 wide, since 30 * 1365 >> 12 is
            // 9.
            int scale = (step + 1 << 12) / 3;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            // Tiny frames still yield at least a 1 by 1 image.
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }

            if (scaledHeight < 1) {
                scaledHeight = 1;
            }

            // The frame's origin offsets shrink with the image and are stored as bytes, so after
            // scaling they must lie within -128 to 127.
            offsets[step << 1] = (byte)(bounds[0] * scale >> 12);
            offsets[(step << 1) + 1] = (byte)(bounds[1] * scale >> 12);

            for (int y = 0; y < scaledHeight; ++y) {
                for (int x = 0; x < scaledWidth; ++x) {
                    // Nearest-neighbour sampling about the centre: each target pixel maps back by
                    // dividing its distance from the scaled centre by the scale. With width 30 and
                    // scaled width 9, x = 0 gives (-4 << 12) / 1365 + 15 = -12 + 15 = 3; the
                    // clamps keep edge rounding inside the source.
                    int srcX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }

                    if (srcX >= width) {
                        srcX = width - 1;
                    }

                    if (srcY < 0) {
                        srcY = 0;
                    }

                    if (srcY >= height) {
                        srcY = height - 1;
                    }

                    // Writes into the shared Widget.pixelBuffer with row stride scaledWidth; it
                    // must hold at least width * height bytes, and each step is turned into an
                    // Image before the next step overwrites it.
                    pixels[x + y * scaledWidth] = source[srcX + srcY * width];
                }
            }

            // Encodes with the sprite's current palette and builds the image from
            // Widget.encodedLength bytes of the returned array, starting at 0.
            images[step] = Image.createImage(sprite.encodeImage(sprite.palettes[sprite.paletteIndex], false, sprite.paletteIndex, pixels, scaledWidth, scaledHeight, true, 0), 0, Widget.encodedLength);
        }

        // Both arrays stay paired per slot: image i uses offsets 2i and 2i + 1.
        scaledOffsets[slot] = offsets;
        scaledImages[slot] = images;
    }

    // scale is 12-bit fixed point (4096 = full size); returns the index of the image drawn
    static int drawScaledImage(int slot, int scale, int x, int y, int transform) {
        Image[] images = scaledImages[slot];
        int count = images.length;
        // Requests above full size are clamped, so the largest image is the limit.
        if (scale > 4096) {
            scale = 4096;
        }

        // Picks the smallest image at least as large as requested: with three images, 1365 gives
        // index 0, 1366 to 2730 give 1 and 2731 to 4096 give 2. Callers pass a positive scale,
        // since 0 would give -1.
        int index = count * scale - 1 >> 12;
        int offsetIndex = index << 1;
        byte[] offsets = scaledOffsets[slot];
        int drawX = x + offsets[offsetIndex];
        // The y position gets a fixed 2-pixel shift on top of the stored offset.
        int drawY = y + (offsets[offsetIndex + 1] + 2);
        // The transform index goes through Widget.transforms to get the DirectGraphics
        // manipulation; anchor 0 places the image by its top-left corner.
        directGraphics.drawImage(images[index], drawX, drawY, 0, Widget.transforms[transform]);
        return index;
    }

    /**
     * Fills a rectangle cut to the current clip and draws nothing when they do not overlap. With a
     * clip from x 0 to 128, x = 120 and width 20 loses 12 pixels on the right and fills 8.
     */
    private static void fillClipped(int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            // A rectangle starting left of the clip moves its left edge in and loses the same
            // width: x = -10, width 30 becomes x = 0, width 20.
            if (x < clipX) {
                int delta = clipX - x;
                x += delta;
                width -= delta;
            }

            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }

            if (y < clipY) {
                int delta = clipY - y;
                y += delta;
                height -= delta;
            }

            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }

            graphics.fillRect(x, y, width, height);
        }
    }

    static void drawBox(int x, int y, int width, int height, int style, int color) {
        // Draws to whatever the static graphics field holds at the time of the call.
        Widget.drawFrame(graphics, x, y, width, height, style, color);
    }

    // draws a time in milliseconds as mm:ss.hh
    private static void drawTimeText(int time, int x, int anchor, int y, int style, int color) {
        // Minutes are clamped to 0 to 99 to fit two digits. For 83450 ms this gives 1 minute, 23
        // seconds and 45 hundredths, printed as 01:23.45.
        int minutes = Math.min(Math.max(time / 60000, 0), 99);
        int seconds = time % 60000 / 1000;
        int hundredths = time % 1000 / 10;
        // Eight characters are written backwards from the last cell, so textBuffer must hold at
        // least eight; the string then runs from pos + 1 to the end.
        int pos = textBuffer.length - 1;
        textBuffer[pos--] = (char)(hundredths % 10 + 48);
        textBuffer[pos--] = (char)(hundredths / 10 + 48);
        textBuffer[pos--] = '.';
        textBuffer[pos--] = (char)(seconds % 10 + 48);
        textBuffer[pos--] = (char)(seconds / 10 + 48);
        textBuffer[pos--] = ':';
        textBuffer[pos--] = (char)(minutes % 10 + 48);
        textBuffer[pos--] = (char)(minutes / 10 + 48);
        // A fixed width of 6 per character keeps digits from shifting as the time changes; -1
        // restores normal spacing afterwards.
        Widget.fixedWidth = 6;
        graphics.setColor(color);
        // The area from x 58 to 100 is filled with the given color first, erasing the previous
        // time, and the text is then drawn at x 100 with anchor 24, the same anchor drawNumber
        // uses.
        fillClipped(58, y, 42, 7);
        drawString(new String(textBuffer, pos + 1, textBuffer.length - pos - 1), 100, y, 24);
        Widget.fixedWidth = -1;
    }

    // draws a number right-aligned, followed by an optional unit text; returns the drawn width
    private static int drawNumber(int value, int unitId, int fieldX, int fieldY, int x, int y, int anchor) {
        int digits = 0;
        boolean negative = value < 0;
        int abs = Math.abs(value);
        int pos = textBuffer.length - 1;
        // The unit text goes at the very end, preceded by a space, and pos moves to the cell
        // before that space. With a unit of length 3 in a 16-cell buffer, the unit fills 13 to 15,
        // the space 12, and digits start at 11.
        if (unitId >= 0) {
            char[] unit = BitReader.getString(unitId).toCharArray();
            int length = unit.length;
            int start = pos - length;
            System.arraycopy(unit, 0, textBuffer, start + 1, length);
            pos = start - 1;
            textBuffer[start] = ' ';
        }

        // The do loop writes at least one digit, so 0 prints as "0", and it stops once the number
        // runs out or the buffer is full.
        do {
            digits++;
            textBuffer[pos--] = (char)(abs % 10 + 48);
            abs /= 10;
            if (digits == 0) {
                textBuffer[pos--] = '.';
            }

            // Units 139 and 29 get thousands separators, added only while more digits follow:
            // 1234567 becomes 1,234,567.
            if ((unitId == 139 || unitId == 29) && digits % 3 == 0 && abs != 0) {
                textBuffer[pos--] = ',';
            }
        } while (pos >= 0 && abs > 0);

        // The sign is placed after the loop, in front of the digits, so -1500 with no unit reads
        // -1500.
        if (negative) {
            textBuffer[pos--] = '-';
        }

        drawString(new String(textBuffer, pos + 1, textBuffer.length - pos - 1), x, y, 24);
        // Widget.lastWidth is read right after drawString, covering the whole text including any
        // unit.
        return Widget.lastWidth;
    }

    // returns the index where the line starting at start has to be broken to fit maxWidth
    private static int findLineBreak(String text, int mode, int start, int maxWidth) {
        int pos = start;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        // width sums the measured words plus 4 pixels per space; lastBreak holds the index of the
        // last space after a word that still fitted. If each two-letter word measures 10 and
        // maxWidth is 30, "AB CD EF" goes AB 10 (lastBreak 2), space 14, CD 24 (lastBreak 5),
        // space 28, then EF at the end makes 38, so 5 is returned.
        int lastBreak = start;

        while (width < maxWidth) {
            if (pos != length && text.charAt(pos) != '\n') {
                // Inside a word the scan moves on until a space, then measures the word from start
                // to that space.
                if (inWord) {
                    if (text.charAt(pos) == ' ') {
                        drawSprites[0].measureSubstring(text, start, pos);
                        // A word that no longer fits sends the break back to the previous space;
                        // if no word fitted yet, lastBreak is still start.
                        if ((width += Widget.lastWidth) >= maxWidth) {
                            return lastBreak;
                        }

                        lastBreak = pos;
                        inWord = false;
                        continue;
                    }

                    ++pos;
                    continue;
                }

                // Spaces between words cost a fixed 4 pixels each; the first non-space character
                // opens the next word at pos.
                if (text.charAt(pos) == ' ') {
                    width += 4;
                    ++pos;
                    continue;
                }

                start = pos;
                inWord = true;
                continue;
            }

            // At the end of the text or at a newline the open word is measured, and if the line
            // still fits the break is placed there.
            if (inWord) {
                drawSprites[0].measureSubstring(text, start, pos);
                width += Widget.lastWidth;
            }

            if (width < maxWidth) {
                return pos;
            }

            return lastBreak;
        }

        return lastBreak;
    }

    private static String wrapText(String text, int mode, int maxWidth) {
        int length = text.length();
        String result = new String(text);

        int breakPos;
        for (int start = 0; start < length; start = breakPos + 1) {
            // A break equal to the line start that is not a newline means no word fitted, so
            // wrapping stops for the rest of the text by jumping to length.
            if ((breakPos = findLineBreak(text, 0, start, maxWidth)) == start && text.charAt(breakPos) != '\n') {
                breakPos = length;
            }

            if (breakPos < length) {
                // Each break swaps one character for '\n', so result keeps its length and indices
                // found in text stay valid for it; in the "AB CD EF" case index 5 becomes '\n',
                // giving the lines "AB CD" and "EF".
                result = new StringBuffer().append(result.substring(0, breakPos)).append('\n').append(result.substring(breakPos + 1)).toString();
            }
        }

        return result;
    }

    private static void drawStringById(int textId, int x, int y, int anchor) {
        // Looks up the text with BitReader.get and draws it through drawString.
        drawString(BitReader.getString(textId), x, y, anchor);
    }

    private static void drawString(String text, int x, int y, int anchor) {
        // Every text helper draws through drawSprites[0]; initGraphics only creates the one-element array,
        // so drawSprites[0] must be set before any text is drawn.
        drawSprites[0].drawString(graphics, text, x, y, anchor);
    }

    private static void drawCenteredString(String text, int y, int anchor) {
        // Hands the text to drawParagraph at the fixed x 64, since this helper takes no x
        // position.
        drawSprites[0].drawParagraph(graphics, text, 64, y, anchor);
    }

/*
 * Runs a full-screen Nokia canvas game. The static initializer fills fixed lookup tables, and the
 * constructor allocates the per-key arrays and switches to screen 1. run is meant to execute on
 * its own thread. It requests a repaint every pass and paces passes to at least 83 ms, until
 * screen goes negative. hideNotify and showNotify pause and resume that loop through the shared
 * hidden flag. stop() ends the loop, and the game thread then calls destroyApp. All game data is
 * static, so every path reads and writes the same fields.
 */


/**
 * Almost every field is static, so state is shared across instances. The run thread and the
 * platform's hide/show callbacks work together only through fields such as hidden, screen,
 * interrupted and redraw.
 */

    /**
     * Taken at the top of each run pass. The pacing wait measures from it, so the time spent in
     * repaint counts toward the 83 ms frame.
     */
    private static long frameStartTime;
    private static byte[] keyPressed;
    private static boolean keyReleased;
    /**
     * True from hideNotify until the next showNotify. While it is set, run keeps its 83 ms pacing
     * but skips repaint, so the thread stays alive without drawing.
     */
    private static boolean hidden = false;
    /**
     * Stamped with the clock on every showNotify; it stays 0 until the first show.
     */
    private static long resumeTime = 0L;
    private static long lastFrameTime = 0L;
    private static int lastKeyCode;
    private static int menuCursor;
    private static int cursorX;
    private static boolean interrupted;
    private static Graphics bufferGraphics;
    private static Image logoImage;
    private static Image splashImage;
    private static String statusText;
    private static int messageId;
    private static int levelIndex;
    static int raceMode;
    /**
     * Gates the extra work in loadStep steps 3, 12, 15 and 23; step 26 clears it again.
     */
    private static boolean firstLoad = true;
    private static int loadStep;
    private static Image backdropImage;
    static int cameraDistance;
    static Widget[] raceActors;
    private static String carName;
    static int speed;
    private static int gear;
    private static int gearCount;
    private static int boost;
    static int horizonY;
    private static int roadWidth;
    private static int scrollX;
    static int distance;
    static int money;
    private static int tradeState;
    static int[] palette;
    private static int paletteIndex;
    private static int objectCount;
    private static int crashTimer;
    static int countdown;
    private static Image arrowImage;
    private static boolean capsLock;
    private static boolean inputActive;
    private static int[] codeOrder;
    private static char[] nameChars;
    private static boolean[] charAvailable;
    private static boolean cursorVisible;
    private static int[][] barColors;
    static int textLength;
    private static String pendingText;
    private static boolean inputConfirmed;
    /**
     * Unlike the surrounding static state, these title fields belong to each instance and are
     * initialised when a GameScreen is constructed.
     */
    private String titleText = "";
    private String subtitleText = "";
    private int titleX = 0;
    private int titleY = 0;
    private Image titleImage = null;
    private static boolean popupVisible;
    private static int popupLines;
    private static int popupMargin;
    private static int popupPadding;
    private static int[] snowColors;
    private static int[] rainColors;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleType;
    private static byte[] particleLife;
    private static byte[] particleFrame;
    private static int particleSpawn;
    private static byte[] levelThresholds;
    private static int[][] scriptTable;
    private static int selectedMission;
    private static boolean missionStarted;
    private static boolean missionAvailable;
    private static int missionProgress;
    private static int missionTimer;
    private static int windowEnd;
    private static boolean galleryOpen;
    private static Image[] iconImages;
    private static int[] sequenceIndices;
    private static boolean textDirty;
    private static Widget[] actorSnapshot;
    private static RecordStore recordStore;
    private static int listColumns;
    private static int[] eventData;
    private static int[] optionTable;
    private static int[] raceTable;
    private static int[] titleIds;
    private static int careerStage;
    private static int careerPoints;
    private static int careerWins;
    private static int eventFlags;
    private static int eventCount;
    private static boolean shopConfirm;
    private static boolean garageOpen;
    private static boolean paintOpen;
    private static boolean tuningOpen;
    private static int[] menuBodyIds;
    private static int[] shopItems;
    private static int[] layoutA;
    private static int[] layoutB;
    private static int[] hubHintTexts;
    private static int[] messagesHintTexts;
    private static int[] eventsHintTexts;
    private static int[] tradeHintTexts;
    /**
     * Blank static final. Java requires it to be assigned exactly once in the static initializer,
     * which sets it from scaleMilli(500). Any second assignment would not compile.
     */
    private static final int blinkHalfPeriod;
    private static long lastSaveTime;
    private static int saveSlot;
    private static int[] leaderScores;
    private static String[] leaderNames;
    private static int[] carTable;
    private static int[] carStats;
    private static int[] colorSwatches;
    private static int[] introLayout;
    private static int[] helpLayout;
    private static int[] nameLayout;
    /**
     * Also a blank static final, so its single assignment to 13568 in the static initializer is
     * fixed for the life of the class. setBalanceTarget divides it by the frame time to step the
     * balance the trade screen shows.
     */
    private static final int maxTimeScale;
    private static int playerMoney;
    private static int careerLevel;
    /**
     * Filled with 36 one-character strings, A to Z followed by 0 to 9. Index 25 is "Z" and index
     * 26 is "0".
     */
    private static String[] gridLabels;

    static {
        capsLock = true;
        inputActive = false;
        codeOrder = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379, 282,
                366, 221, 268, 270, 327, 344, 352, 356, 381, 179};
        // Holds at most 15 characters, so any name built into it is capped at that length.
        nameChars = new char[15];
        charAvailable = null;
        cursorVisible = true;
        // Three sets of four packed RGB ints in the usual MIDP form. In the second and third sets
        // several entries repeat.
        barColors = new int[][]{{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        textLength = 0;
        pendingText = null;
        inputConfirmed = false;
        menuOpen = false;
        popupVisible = false;
        // Popup layout constants: 12 lines, a margin of 1 and padding of 2.
        popupLines = 12;
        popupMargin = 1;
        popupPadding = 2;
        snowColors = new int[]{16777215, 13434879, 10092543};
        rainColors = new int[]{13619151, 9408399, 12566463};
        // The five particle arrays all have 24 slots and are parallel by index. A particle index
        // must stay in 0 to 23 or the array access throws.
        particleX = new int[24];
        particleY = new int[24];
        particleType = new byte[24];
        particleLife = new byte[24];
        particleFrame = new byte[24];
        particleSpawn = 0;
        // Twenty entries stored as bytes, so each must stay within -128 to 127. The largest here
        // is 60.
        levelThresholds = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        // Rows differ in length: 1, 3 or 12 values. Row length therefore cannot be assumed when
        // reading a rule. The two 12-value rows, at index 12 and index 22, are identical.
        scriptTable = new int[][]{{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {33}, {5}, {150, 0, 300}, {2},
                {30}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
                {200, 0, 300}, {20}, {5}, {200, 0, 300}, {2}, {22},
                {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
                {95, 0, 300}};
        galleryOpen = false;
        // Six slots, all null until images are stored into them.
        iconImages = new Image[6];
        sequenceIndices = new int[]{10, 8, 4, 2, 11};
        textDirty = false;
        label = new StringBuffer();
        // raceActors has no initializer and is not assigned earlier in this block, so this stores
        // null. Later assignments to raceActors do not change actorSnapshot.
        actorSnapshot = raceActors;
        listColumns = 10;
        // Fifty-four values laid out as six rows of nine. The first value of each row counts 0 to
        // 5, and unused trailing slots hold -1.
        eventData = new int[]{0, 0, 2, 20, 2, 1, -1, -1, -1, 1, 0, 0, 30, 0, 1, -1, -1, -1, 2, 0, 1, 50, 2, 1, 3, -1, -1, 3,
                0, 2, 80, -1, -1, -1, -1, -1, 4, 0, 0, 60, 3, -1, -1, -1, -1, 5, 0, 1, 90, 2, -1, -1, -1, -1};
        // Ten triples that each end in -1, followed by one extra value, 2.
        optionTable = new int[]{2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7,
                -1, 2};
        // 138 values forming 23 rows of six. Some rows repeat exactly, for example 5, 2, 1, 281,
        // 278, 10 appears twice.
        raceTable = new int[]{13, 2, 1, 269, 278, 0, 13, 7, 0, 266, 268, 2, 13, 3, 0, 267, 279, 3, 1, 2, 1, 269, 278, 4, 1, 3,
                1, 270, 279, 5, 1, 4, 1, 271, 282, 6, 1, 5, 1, 272, 283, 7, 1, 6, 1, 273, 280, 8, 5, 4, 1, 281, 282, 9,
                5, 2, 1, 281, 278, 10, 5, 5, 1, 281, 283, 11, 5, 2, 1, 281, 278, 10, 5, 3, 1, 281, 284, 13, 2, 2, 2,
                274, 278, 14, 2, 3, 2, 275, 279, 15, 2, 4, 2, 271, 282, 16, 2, 5, 2, 276, 283, 17, 2, 6, 2, 277, 280,
                18, 6, 4, 2, 281, 282, 19, 6, 2, 2, 281, 278, 20, 6, 5, 2, 281, 283, 21, 6, 2, 2, 281, 278, 20, 6, 3, 2,
                281, 284, 23};
        // Three pairs; the second value of each pair is a large id such as 235 or 242.
        titleIds = new int[]{1, 235, 2, 236, 0, 242};
        shopConfirm = false;
        garageOpen = false;
        paintOpen = false;
        tuningOpen = false;
        // Seven entries, all the same id, one per shop slot.
        menuBodyIds = new int[]{142, 142, 142, 142, 142, 142, 142};
        // Twenty-seven values forming three rows of nine. The rows start with 242, 243 and 244,
        // and the second value of each row is 0, 1 and 2.
        shopItems = new int[]{242, 0, 0, 0, 246, 3, 2950, 0, 0, 243, 1, 0, 1, 245, 3, 2860, 2705603, -50, 244, 2, 0, 2, 247,
                3, 3080, 13910000, -770};
        // layoutA holds four pairs with second values 149 to 152. layoutB holds five
        // pairs whose second values 292 to 296 are the same ids as helpLayout.
        layoutA = new int[]{2, 149, 0, 150, 1, 151, 4, 152};
        layoutB = new int[]{2, 292, 0, 293, 1, 294, 4, 295, 8, 296};
        hubHintTexts = new int[]{248};
        messagesHintTexts = new int[]{249};
        eventsHintTexts = new int[]{255};
        tradeHintTexts = new int[]{254};
        blinkHalfPeriod = scaleMilli(500);
        lastSaveTime = 0L;
        // -1 is stored instead of the default 0, so slot 0 stays distinct from the starting value.
        saveSlot = -1;
        leaderScores = null;
        leaderNames = null;
        // Twenty values forming four rows of five. The second value in each row runs 0 to 3, and
        // the first row's last two entries are -1.
        carTable = new int[]{264, 0, 2, -1, -1, 262, 1, 3, 200000, 150000, 263, 2, 4, 950000, 700000, 265, 3, 5, 200000,
                150000};
        // Twenty-four values forming four rows of six.
        carStats = new int[]{2008, 1340, 315, 4936, 37, 6, 2005, 1420, 310, 4843, 41, 7, 2009, 1380, 325, 5998, 36, 7, 1957,
                800, 270, 4037, 51, 6};
        // Four packed RGB colours in the same int form used for barColors.
        colorSwatches = new int[]{16711680, 16773632, 10526880, 6303792};
        introLayout = new int[]{144, 145, 146, 147, 148};
        helpLayout = new int[]{292, 293, 294, 295, 296};
        // Forty values forming five rows of eight. The first value of each row is 0, 1, 2, 1 and
        // 2.
        nameLayout = new int[]{0, 259, 25, 245, 234, 0, 0, 0, 1, 256, 22, 247, 236, 3, 20, 0, 2, 260, 27, 245, 234, 1, 70, 0,
                1, 257, 25, 246, 235, 3, 30, 0, 2, 261, 22, 247, 236, 1, 70, 0};
        maxTimeScale = 13568;
        playerMoney = 0;
        careerLevel = 0;
        gridLabels = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
                "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    }

    /**
     * Allocates the 15-slot action and held-key arrays before setScreen(1) runs, so the screen
     * switch finds them present. lastKeyCode, menuCursor and cursorX are reset to -1 only after
     * the switch, so these values override anything setScreen stores in them.
     */
    GameScreen() {
        keys = new byte[15];
        keyHeld = new byte[15];
        // Mission state starts with no mission selected (-1), not started, available, and with
        // zero progress and timer.
        selectedMission = -1;
        missionStarted = false;
        missionAvailable = true;
        missionProgress = 0;
        missionTimer = 0;
        setScreen(1);
        lastKeyCode = -1;
        menuCursor = -1;
        cursorX = -1;
        redraw = true;
    }

    /**
     * Pauses the game when the platform hides the canvas.
     */
    public final void hideNotify() {
        // A second hide before a show returns at once, so stopTimer and the sound stop run only
        // once per hide.
        if (hidden) {
            return;
        }
        if (!hidden) {
            // The timer stops and hidden is set before sound is touched. If BitReader.stopAll throws,
            // the loop is already paused.
            stopTimer();
            hidden = true;
            redraw = true;
            clearKeyStates();
            // Any exception from stopping sound is swallowed, so hideNotify never throws back into
            // the platform's callback.
            try {
                BitReader.stopAll();
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Resumes after a hide. Key states are cleared so that keys pressed while hidden cannot
     * trigger actions. interrupted and redraw are raised for the next frame.
     */
    public final void showNotify() {
        clearKeyStates();
        redraw = true;
        interrupted = true;
        clearKeyStates();
        // Records when the canvas became visible again. This happens on every show, including the
        // first, even if hidden was already false.
        resumeTime = System.currentTimeMillis();
        if (hidden) {
            hidden = false;
        }
    }

    /**
     * Only stores -1. The game thread sees it at its next loop test, so the current frame finishes
     * first, and destroyApp is called from the run thread, not from the caller.
     */
    static void stop() {
        screen = -1;
    }

    /**
     * Game thread body, meant to run on its own Thread. Each pass stamps the start time, asks for
     * a repaint unless hidden, then busy-waits until 83 ms have passed.
     */
    public final void run() {
        try {
            running = true;
            // The test happens once per pass, so a stop lands at a frame boundary.
            while (screen >= 0) {
                frameStartTime = System.currentTimeMillis();
                if (!hidden) {
                    // In MIDP, repaint only requests a paint; the paint call happens later on the
                    // UI thread. The wait below therefore does not guarantee the frame has been
                    // drawn.
                    repaint();
                }
                // hold each frame to at least 83 ms
                while (System.currentTimeMillis() - frameStartTime < 83L) {
                    // Yielding lets other threads, including the UI thread servicing the repaint,
                    // run during the wait. The 83 ms minimum caps the loop at about 12 passes per
                    // second (1000 / 83 ≈ 12).
                    Thread.yield();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            screen = -1;
        }
        // Reached on both the normal and the exception path, so the application is always
        // destroyed when this thread's loop ends.
        GloftFGT2.instance.destroyApp(true);
    }

/*
 * Runs the game as one full-screen canvas whose paint method is a frame-by-frame state machine:
 * each paint measures the time since the last one, snapshots the key counters, then runs the
 * branch for the current screen number. Branches move on through setScreen and related calls. Many
 * of them spread slow work across frames with the step counter, so each paint does one slice, as
 * in the splash loader, the loading bar and the race countdown. Menus share selection and dirty
 * arrays indexed by menu level, and the race code shares static state such as stats, player,
 * raceFinished and time counted in scaledDelta units. A race is entered through screens 28, 29 and
 * 47, runs on 44, is paused through 32, 33 and 31, and is left through 30, while any Throwable in
 * a frame sends the machine to the default branch.
 */

/**
 * Keeps nearly all game state in static fields that carry over between frames; the package-visible
 * ones, such as keys, stats, player and the race flags, are open to other classes of the package,
 * and only the splash texts, their heights and the splash logo belong to the instance.
 */

	private static boolean			showDebug			= false;
	static Graphics					screenGraphics		= null;
	static Graphics					spriteGraphics		= null;
	/**
	 * Maps key slots to the codes given to DeviceInfo.handleKey; it exists only from screen 4
	 * until screen 6 finishes.
	 */
	private static byte[]			keyCodeMap;
	/**
	 * Screens do their one-time setup while this is true.
	 */
	private static boolean			justEntered;
	private static boolean			entering;
	private static long				frameTime;
	/**
	 * paint does nothing until this is set.
	 */
	static boolean					started				= false;
	private static int				frameDelta			= 0;
	/**
	 * Sum of frame deltas in milliseconds; its low nine bits drive the blinking prompts.
	 */
	private static long				totalTime			= 0L;
	/**
	 * Race screen to go back to when the pause menu is left.
	 */
	private static int				resumeScreen;
	/**
	 * frameDelta times four, so 4000 units are one second; cut to a third during slow motion.
	 */
	static int						scaledDelta;
	private static long				stepStartTime;
	private static String			gameTitle;
	private static int				markerX;
	private static int				markerY;
	/**
	 * Selected row per menu level; index 0 is also used by the main and pause menus and index 1 by
	 * the yes/no dialogs.
	 */
	private static int[]			selection;
	private static boolean			menuRestarted;
	/**
	 * Per-level flag that asks for a redraw of the changing part of a menu only.
	 */
	private static boolean[]		selectionChanged;
	private static int[]			menuScreenStack;
	private static int				menuLevel;
	private static int				menuScreen;
	private static int				waitTimer;
	private static boolean			raceWon;
	static boolean					raceFinished;
	private static String			creditsLine;
	private static int				creditsPos;
	private static int				creditsId;
	private static int				scrollOffset;
	private static boolean			exitToMainMenu;
	private static byte				rowCount;
	private static int				cursorY;
	/**
	 * Per layer and entry, ten ints filled by loadStep step 18; column 9 is held rescaled and
	 * column 5 feeds BulletSprite.segmentCount.
	 */
	private static int[][][]		levelMap;
	private static int				resultTimer;
	private static boolean			vibrationOn;
	static int						soundMode;
	private static boolean			playTitleMusic		= true;
	private static int				levelPoints;
	private static int				pendingPoints;
	private static byte				playerLevel			= 1;
	static int						startBoost;
	static int						topSpeed;
	private static long				resultTime;
	private static int				startRevs;
	static int						respawnTimer;
	private static int				slowMotionTimer;
	private static boolean			slowMotion;
	/**
	 * A single row of 560 entries mapping a code to its position in codeOrder, filled by
	 * initCodeTable.
	 */
	private static short[][]		codeTable;
	private static short[][]		codeHeader;
	static int						focalLength;
	private static int				cameraHeight;
	private static int				shakeAmount;
	private static int				respawnX;
	/**
	 * Time units left in a camera transition; the camera reaches the targets for player.viewMode
	 * as this falls from 6000 to 0.
	 */
	static int						cameraBlend;
	private static int				cameraOffset;
	/**
	 * Camera targets indexed by player.viewMode, together with the two arrays below.
	 */
	private static int[]			viewCameraHeights;
	private static int[]			viewFocalLengths;
	private static int[]			viewOffsets;
	static BulletSprite				player;
	private static int				introTimer;
	private static int				cheatIndex;
	private static boolean			cheatsEnabled;
	static int						positionBase;
	private static int				logoRow;
	/**
	 * Makes the finish-time updates of stats[2] happen only once per race.
	 */
	private static boolean			resultsApplied;
	/**
	 * Wrapped message text; non-null means the red message banner is drawn. bannerScroll is the
	 * number of lines the text is scrolled up.
	 */
	private static String			bannerText;
	private static int				bannerLineCount;
	private static int				bannerScroll;
	/**
	 * Cleared at the end of a frame that completes normally; a break out of the frame block leaves
	 * it as it was.
	 */
	private static boolean			frameBusy;
	private static boolean			engineSoundStarted;
	private String					splashTop			= "";
	private String					splashBottom		= "";
	private int						splashTopHeight		= 0;
	private int						splashBottomHeight	= 0;
	private Image					splashLogo			= null;
	static boolean					boostActive;
	private static boolean			retryAsked;
	/**
	 * Points needed to leave each level, indexed by playerLevel; its length is the top level.
	 */
	private static long				pausedTime;
	private static long				pauseStart;
	private static String			stageText;
	private static String			objectiveText;
	private static boolean			lastRaceWon;
	private static int				careerRaces;
	private static int				eventIndex;
	private static boolean			summaryPending;
	private static boolean			helpShown;
	private static boolean			firstRunDone;
	private static boolean			confirmPending;
	private static int				careerSlot;
	private static int				careerBonus;

	/**
	 * Does nothing until started is set, or while hidden is set; otherwise it does one full
	 * frame for the current screen with the Graphics passed in.
	 */
	public final void paint(Graphics graphics) {
		if (started && !hidden) {
			// Wall time since the previous frame; a paint 50 ms after the last one gives
			// frameDelta 50 and, below, scaledDelta 200.
			frameDelta = (int) ((frameTime = System.currentTimeMillis()) - lastFrameTime);
			lastFrameTime = frameTime;
			totalTime += frameDelta;

			// The frame counter stands still on the pause menu (32) and the message screen (35).
			if (screen != 32 && screen != 35)
				frameCount++;

			// snapshot key states; held keys count up, the two soft keys are negated so they fire once
			for (int i = 0; i < 15; i++) {
				// The snapshot is taken before the counter changes. A negative counter is seen
				// once, then cleared. A positive one grows by one per frame up to 126, and for
				// slots 13 and 14 it is then negated, so the next frame sees it negative once and
				// the one after clears it. Example: slot 13 at 1 gives keys 1 and counter -2, then
				// keys -2 and counter 0.
				keys[i] = keyHeld[i];
				if (keyHeld[i] != 0) {
					if (keyHeld[i] < 0)
						keyHeld[i] = 0;
					else if (keyHeld[i] < 126) {
						keyHeld[i]++;
						if (i >= 13)
							keyHeld[i] = (byte) -keyHeld[i];
					}
				}
			}
			// Labelled so the pre-race dialog can leave the whole frame with break frame.
			frame : {
				try {
					screenGraphics = GameScreen.graphics = graphics;
					spriteGraphics = graphics;
					// DirectGraphics is fetched again for the Graphics of each paint.
					directGraphics = DirectUtils.getDirectGraphics(graphics);
					// Four time units per millisecond; the race and result timers below count in
					// these units.
					scaledDelta = frameDelta << 2;

					// On screens 44 and up, before the finish, an interruption or a press of slot
					// 13 saves the screen in resumeScreen and opens the pause menu; only the key
					// path calls stopTimer.
					if (screen >= 44 && !raceFinished
							&& (interrupted || keys[13] < 0)) {
						resumeScreen = screen;
						if (!interrupted)
							stopTimer();
						setScreen(32);
						clearKeyStates();
					}
					switch (screen) {
						// Takes three frames: clear to black and stop sound, one idle frame, then
						// screen -1, which the default branch handles.
						case 0 : {
							if (step == 0) {
								screenGraphics.setColor(0);
								screenGraphics.fillRect(0, 0, 128, 128);
								BitReader.stopSound();
								step++;
								break;
							}
							if (step == 1) {
								step++;
								break;
							}
							setScreen(-1);
							break;
						}
						// Loads the splash image so that screen 2 can show it while the rest
						// loads.
						case 1 : {
							screenGraphics.setColor(0xffffff);
							fillRectangle(0, 0, 128, 128);
							Thread.yield();
							BitReader.open("/3");
							splashImage = BitReader.loadImage(0);
							BitReader.close();
							setScreen(2);
							break;
						}
						case 2 : {
							// The elapsed time is made positive, so a clock that steps backwards
							// still counts as time passed.
							long elapsed = frameTime - stepStartTime;
							if (elapsed < 0L)
								elapsed = -elapsed;
							setClipRegion(0, 128);
							// The splash is redrawn on entry and on redraw requests up to step 5;
							// from step 6 on, the scrolling buffer is drawn instead.
							if (step == 0 || redraw && step <= 5) {
								screenGraphics.setColor(0xffffff);
								fillRectangle(0, 0, 128, 128);
								screenGraphics.drawImage(splashImage, 64, 64, 3);
								redraw = false;
							}
							if (step == 0) {
								// Starting time for the 1500 ms wait in step 5.
								stepStartTime = frameTime;
								step++;
								break;
							}
							// Steps 1 to 4 each do one loading job per frame, so the splash stays
							// on screen between them.
							if (step == 1) {
								DeviceInfo.init(GloftFGT2.midlet,
										GloftFGT2.midletContext);
								initGraphics();
								initCodeTable();
								step++;
								break;
							}
							if (step == 2) {
								BitReader.open("/6");
								BitReader.loadStrings(0);
								gameTitle = BitReader.getString(0);
								BitReader.loadEntry(1, 0);
								BitReader.close();
								step++;
								break;
							}
							// Font 0 is built from the loaded data and its width and parameter
							// tables.
							if (step == 3) {
								BitReader.open("/9");
								drawSprites[0] = new Widget();
								drawSprites[0].load(BitReader.readData(0),
										0);
								drawSprites[0].charGlyphs = codeTable[0];
								drawSprites[0].charParams = codeHeader[0];
								BitReader.close();
								step++;
								break;
							}
							if (step == 4) {
								BitReader.open("/11");
								loadLayer(0, true);
								loadLayer(1, true);
								BitReader.close();
								BitReader.open("/4");
								splashLogo = BitReader.loadImage(3);
								BitReader.close();
								splashTop = wrapText(BitReader.getString(53), 0, 122);
								drawSprites[0].measure(splashTop);
								splashTopHeight = Widget.lastHeight;
								splashBottom = wrapText(
										BitReader.getString(131)
												+ BitReader.getString(132),
										0, 108);
								drawSprites[0].measure(splashBottom);
								splashBottomHeight = Widget.lastHeight;
								// The height leaves a 5 px top margin, a 10 px gap below the top
								// text, a 5 px gap below the logo and a 5 px bottom margin, which
								// matches the y values used below.
								int height = splashTopHeight + 10 + splashLogo.getHeight() + splashBottomHeight + 15;
								logoImage = Image.createImage(128, height);
								tempGraphics = logoImage.getGraphics();
								beginOffscreen();
								setClipRegion(0, height);
								screenGraphics.setColor(0xffffff);
								fillRectangle(0, 0, 128, 128);
								drawSprites[0].setPalette(1);
								drawCenteredString(splashTop, 5, 17);
								int y = 5 + (splashTopHeight + 10);
								screenGraphics.drawImage(splashLogo, 64, y, 17);
								y += splashLogo.getHeight() + 5;
								drawCenteredString(splashBottom, y, 17);
								endOffscreen();
								loadCareer();
								step++;
								break;
							}
							// Waits until 1500 ms have passed since step 0, then restarts the
							// clock for the scroll.
							if (step == 5 && elapsed > 1500L) {
								scrollOffset = 0;
								step++;
								stepStartTime = frameTime;
								break;
							}
							if (step == 6) {
								// The offset is read before it moves, so each frame draws the
								// previous one. Scrolling starts 3000 ms into the step at 2 px per
								// frame and stops once the bottom of the buffer is at y 122 or
								// above; a 200 px buffer stops at offset -78, after 39 moves.
								int offset = scrollOffset;
								if (elapsed > 3000L)
									scrollOffset -= 2;
								screenGraphics.drawImage(logoImage, 0, offset, 0);
								if (offset + logoImage.getHeight() <= 122) {
									step++;
									stepStartTime = frameTime;
								}
								break;
							}
							// After another 3000 ms the splash images and the buffer are released
							// and the sound choice screen follows.
							if (step == 7 && elapsed > 3000L) {
								splashImage = null;
								splashLogo = null;
								logoImage = null;
								tempGraphics = null;
								setScreen(12);
							}
							break;
						}
						case 4 : {
							// Key slots are mapped to the codes DeviceInfo.handleKey takes; slots
							// not listed stay 0.
							keyCodeMap = new byte[15];
							keyCodeMap[0] = 0;
							keyCodeMap[3] = 21;
							keyCodeMap[9] = 32;
							keyCodeMap[5] = 23;
							keyCodeMap[7] = 24;
							keyCodeMap[6] = 25;
							keyCodeMap[3] = 21;
							keyCodeMap[5] = 23;
							keyCodeMap[6] = 25;
							keyCodeMap[7] = 24;
							keyCodeMap[9] = 32;
							keyCodeMap[11] = 0;
							keyCodeMap[13] = 25;
							keyCodeMap[14] = 26;
							helpShown = true;
							saveCareer();
							DeviceInfo.showPrompt(BitReader.getString(1));

							// Goes through screen 11, which releases the buffer and closes the
							// store before moving on.
							setScreenAndNext(11, 6);
							break;
						}
						case 6 : {
							// The last slot pressed this frame, in slot order, picks the code. A
							// press on slot 6 or 13 overrides it with 25, and a press on slot 14
							// gives 26 only when neither of those is pressed.
							byte code = 0;
							for (int i = 0; i != keyCodeMap.length; i++)
								if (keys[i] < 0)
									code = keyCodeMap[i];

							if (keys[6] >= 0 && keys[13] >= 0) {
								if (keys[14] < 0)
									code = 26;
							} else
								code = 25;
							DeviceInfo.paint(screenGraphics);
							// Once DeviceInfo reports the interaction done, the map is dropped and
							// loading goes on.
							if (DeviceInfo.handleKey(code)) {
								keyCodeMap = null;
								setScreenAndNext(10, 14);
							}
							break;
						}
						// Step 0 only draws the bar; from step 1 on, loadStep runs once per frame
						// until it reports completion, so each load stage costs one frame.
						case 10 : {
							if (redraw) {
								setClipRegion(0, 128);
								screenGraphics.setColor(0);
								fillRectangle(0, 0, 128, 128);
							}
							drawProgressBar(step, redraw);
							redraw = false;
							if (step > 0 && loadStep(step)) {
								prepareScreen(0);
								clearKeyStates();
								setScreen(nextScreen);
								redraw = true;
								break;
							}
							step++;
							break;
						}
						case 11 : {
							logoImage = null;
							tempGraphics = null;
							closeStore();
							setScreen(nextScreen);
							break;
						}
						// Two choices whose index becomes soundMode directly, so the first row
						// leaves sound off (soundMode 0).
						case 12 : {
							if (redraw) {
								selection[0] = 0;
								// The marker starts on row 0; rows are 15 px apart from y 64.
								setDrawPos(24, 64 + selection[0] * 15);
							}
							if (selectionChanged[0] || redraw) {
								setClipRegion(0, 128);
								drawGradientBar(screenGraphics, 0, 0, 128, 128,
										128, 0, 0x9c0000, 2);
								drawSprites[0].setPalette(2);
								drawStringById(44, 64, 34, 3);
								drawSprites[0].setPalette(0);
								for (int i = 0; i < 2; i++) {
									if (i == selection[0])
										setDrawOffset(55, 64 + i
												* 15 - 1);
									drawStringById(i + 42, 64,
											64 + i * 15, 3);
								}
								drawSoftKey(45, true);
								drawSoftKey(10, false);
								drawIcon(cursorX, cursorY, 0);
								redraw = false;
								selectionChanged[0] = false;
							}
							// A confirmed choice stores the row index as soundMode and moves on to
							// the title through the loading screen.
							if (checkKeyPair(0, 2, 3, 9, true)) {
								soundMode = selection[0];
								setScreenAndNext(10, 13);
							}
							break;
						}
						case 13 : {
							// Step 0 shows the title and waits for a key; the title image is
							// loaded only once and kept until this screen is left.
							if (step == 0) {
								if (soundMode != 0 && playTitleMusic) {
									BitReader.playMusic(0, 0);
									playTitleMusic = false;
								}
								setClipRegion(0, 128);
								if (titleImage == null)
									try {
										BitReader.open("/5");
										titleImage = BitReader.loadImage(0);
										BitReader.close();
									} catch (Exception exception) {
									}
								screenGraphics.drawImage(titleImage, 0, 0, 0);
								drawSprites[0].setPalette(0);
								// Blinks: drawn while totalTime mod 512 is 255 or less, that is
								// half of every 512 ms.
								if ((totalTime & 0x1ffL) <= 255L)
									drawStringById(0, 64, 98, 33);
								if (hasReleasedKey()) {
									waitTimer = 4000;
									step++;
								}
								break;
							}
							if (waitTimer <= 0) {
								setScreen(14);
								titleImage = null;
							}
							waitTimer -= scaledDelta;
							break;
						}
						case 14 : {
							// entering the cheat sequence toggles the cheat keys
							if (keys[cheatKeys[cheatIndex]] < 0)
								cheatIndex++;
							else if (hasReleasedKey())
								cheatIndex = 0;
							// A full match resets the index, so entering the sequence again
							// toggles the cheats back.
							if (cheatIndex == cheatKeys.length) {
								cheatIndex = 0;
								cheatsEnabled = !cheatsEnabled;
							}
							if (cheatsEnabled && keys[4] < 0) {
								// With cheats on, slot 4 sets playerLevel to the top level, the
								// length of levelThresholds.
								playerLevel = (byte) levelThresholds.length;
								redraw = true;
							}
							if (justEntered) {
								if (soundMode != 0 && playTitleMusic) {
									BitReader.playMusic(0, 0);
									playTitleMusic = false;
								}
								if (justEntered && previousScreen == 10)
									prepareScreen(0);
								selectionChanged[0] = true;
								beginOffscreen();
							}
							// The highlight units of the marked row move on by the frame's time.
							updateHighlightUnits(frameDelta);
							drawSprites[0].setPalette(0);
							if (justEntered) {
								showMessageLines(-1, 141, menuBodyIds);
								showPanel(false);
								drawImageSafe(iconImages[5], 22, 5);
								drawSoftKeys();
								endOffscreen();
							}
							if (selectionChanged[0] || !helpShown)
								drawOffscreen();
							markerX = 0;
							markerY = 0;
							// Five rows are shown. Once selection[0] reaches 5 the window slides
							// so that the selected item sits on the last row: with selection 6,
							// items 2 to 6 are listed and row 4 is highlighted.
							for (int i = 0; i < 5; i++) {
								int item = (i + mainMenuItems.length)
										% mainMenuItems.length;
								if (selection[0] >= 5)
									item += selection[0] - 5 + 1;
								int style;
								// The row holding the same string id as mainMenuItems[2] is drawn
								// with style 2 when DeviceInfo is available, and its position is
								// kept for the blinking icon below.
								if (DeviceInfo.isAvailable()
										&& mainMenuItems[item] == mainMenuItems[2]) {
									markerX = 109;
									markerY = 49 + i
											* 13 + 3;
									style = 2;
								} else
									style = 0;
								if (selection[0] >= 5)
									drawMenuItem(BitReader
											.getString(mainMenuItems[item]),
											i == 4, 49 + i * 13, style);
								else
									drawMenuItem(BitReader
											.getString(mainMenuItems[item]),
											i == selection[0], 49 + i * 13,
											style);
							}
							uiSprites[14].paintFrame(spriteGraphics, 3, 64, 47, 0);
							uiSprites[14].paintFrame(spriteGraphics, 1, 64, 116, 0);
							if (DeviceInfo.isAvailable() && markerX != 0
									&& !helpShown) {
								if ((totalTime & 0x1ffL) <= 255L)
									uiSprites[6].drawModule(spriteGraphics, 6, markerX,
											markerY);
							}
							selectionChanged[0] = false;
							// A confirmed choice runs the script step numbered by the selected
							// item.
							if (checkKeyPair(0, mainMenuItems.length, 3, 9, true))
								selectMenuItem(selection[0]);
							break;
						}
						case 15 : {
							// A menu confirmed on row 1 while coming from screen 17 is treated as
							// row 2.
							if (handleMenu(menuLevel)) {
								if (previousScreen == 17 && selection[menuLevel] == 1)
									selection[menuLevel] = 2;
								selectMenuItem(selection[menuLevel]);
							}
							break;
						}
						case 17 : {
							if (redraw || selectionChanged[menuLevel]) {
								if (justEntered && previousScreen == 14)
									selection[menuLevel] = 0;
								// The last options row is left out while currentStage and eventIndex
								// are both 0.
								if (currentStage == 0 && eventIndex == 0)
									rowCount = (byte) (optionsMenuItems.length - 1);
								else
									rowCount = (byte) optionsMenuItems.length;
								beginOffscreen();
								setClipRegion(0, 128);
								showMessageLines(-1, 4, menuBodyIds);
								showPanel(false);
								drawSprites[0].setPalette(0);
								for (int i = 0; i < rowCount; i++) {
									drawStringById(optionsMenuItems[i], 24, 60 + i
											* 14, 6);
									int valueId = -1;
									if (i == 0)
										valueId = soundMode == 0 ? 15
												: 16;
									else if (i == 1)
										valueId = vibrationOn ? 20
												: 21;
									// The value is placed right after the label, using
									// Widget.lastWidth from the drawing of the label.
									if (valueId != -1)
										drawString(" \\3<\\0 "
												+ BitReader
														.getString(valueId)
												+ " \\3>\\0",
												24 + Widget.lastWidth,
												60 + i * 14, 6);
								}
								drawSoftKeys();
								endOffscreen();
								redraw = false;
								selectionChanged[menuLevel] = false;
							}
							setDrawOffset(19, 60 + selection[menuLevel] * 14);
							drawOffscreen();
							drawIcon(cursorX, cursorY, 0);
							// Only confirming row 2 starts an action; rows 0 and 1 change with
							// left and right, which are read here only at menuLevel 1.
							if (checkKeyPair(menuLevel, rowCount, 3, 9, true)
									&& selection[menuLevel] == 2)
								selectMenuItem(2);
							if (menuLevel == 1)
								selectionChanged[menuLevel] = selectionChanged[menuLevel]
										|| toggleOption(selection[menuLevel]);
							// Soft key 14 goes back one script level.
							if (keys[14] < 0)
								menuBack();
							break;
						}
						case 18 : {
							if (redraw) {
								if (justEntered)
									selection[menuLevel] = 0;
								selectionChanged[menuLevel] = true;
								redraw = false;
								setClipRegion(0, 128);
							}
							if (selectionChanged[menuLevel]) {
								beginOffscreen();
								setClipRegion(0, 128);
								showMessageLines(-1, 5, menuBodyIds);
								showPanel(false);
								drawSprites[0].setPalette(1);
								drawSprites[0].setPalette(0);
								drawSoftKeys();
								// charParams is shared by every user of font 0, so its element 1
								// is set to 3 only while this page is wrapped and is put back
								// afterwards.
								short savedParam = drawSprites[0].charParams[1];
								drawSprites[0].charParams[1] = 3;
								int width = 90;
								width += 4;
								// The first page wraps at 78 px instead of 94.
								if (0 == selection[menuLevel])
									width -= 16;
								drawCenteredString(drawSprites[0].wrap(BitReader
												.getString(helpPages[selection[menuLevel]]),
										-1, -1, width), 78, 3);
								drawSprites[0].charParams[1] = savedParam;
								endOffscreen();
								selectionChanged[menuLevel] = false;
							}
							drawOffscreen();
							resetClip();
							// Arrows appear only where a page exists in that direction; keys 5 and
							// 7 page through helpPages.
							if (selection[menuLevel] != 0)
								drawIcon(0, 76, 1);
							if (selection[menuLevel] != helpPages.length - 1)
								drawIcon(130, 76, 0);
							checkKeyPair(menuLevel,
									helpPages.length, 5, 7, false);
							if (keys[14] < 0)
								menuBack();
							break;
						}
						case 19 : {
							if (redraw) {
								setClipRegion(0, 128);
								screenGraphics.setColor(0);
								fillRectangle(0, 0, 128, 128);
								drawSoftKeys();
								if (justEntered) {
									showMessageLines(-1, 6, menuBodyIds);
									logoRow = -1;
									creditsId = 48;
									creditsPos = 0;
									creditsLine = BitReader.getString(creditsId);
									scrollOffset = -1;
									beginOffscreen();
									setClipRegion(0, 128);
									screenGraphics.setColor(0);
									fillRectangle(0, 0, 128, 128);
									endOffscreen();
								}
								redraw = false;
							}
							// the credits scroll through a 120 pixel ring buffer, one 10 pixel row at a time
							int offset = (scrollOffset + 1) % 120;
							// scrollOffset starts at -1, so the first frame uses offset 0; since
							// -1/10 is 0, no row is written then, and row 1 is the first written,
							// at offset 10. After that a row is written once every 10 frames.
							int row = offset / 10;
							if (scrollOffset / 10 != row) {
								// A new string is fetched only once the current one is fully drawn
								// and no logo is pending. Id 130 also reserves the current row for
								// the logo. Ids past 133 load nothing, so those rows stay empty
								// while the id keeps counting rows.
								if (creditsPos >= creditsLine.length()
										&& logoRow <= 0) {
									if (++creditsId == 130)
										logoRow = row;
									if (creditsId <= 133) {
										creditsLine = null;
										String line = BitReader
												.getString(creditsId);
										// Credits string 49 gets the MIDlet-Version property
										// appended, or 0.0.0 when it is missing or empty.
										if (creditsId == 49) {
											String version = ((MIDlet) GloftFGT2.midlet)
													.getAppProperty("MIDlet-Version");
											if (version == null
													|| version
															.length() == 0)
												version = "0.0.0";
											line = line + version;
										}
										creditsLine = line;
										creditsPos = 0;
									}
								}
								beginOffscreen();
								int rowY = row * 10;
								fillRectangle(0, rowY, 128, 10);
								if (creditsId <= 133)
									if (logoRow >= 0) {
										// The logo covers two rows: it is drawn into the row it
										// started on and into the next one, centred 10 px below
										// the top of the first, and logoRow is cleared after the
										// second.
										if (row - logoRow < 2) {
											setClipRegion(rowY, 10);
											int logoY = logoRow * 10 % 120 + 10;
											screenGraphics
													.drawImage(
															arrowImage,
															64, logoY,
															3);
											setClipRegion(0, 128);
										}
										if (row - logoRow >= 1)
											logoRow = -1;
									} else {
										int start;
										// Leading spaces and newlines are skipped, then findLineBreak picks how
										// much of the string fits in 108 px; creditsPos keeps the
										// rest for later rows.
										for (start = creditsPos; start < creditsLine
												.length()
												&& (creditsLine
														.charAt(start) == ' ' || creditsLine.charAt(start) == '\n'); start++) {
										}
										creditsPos = findLineBreak(
												creditsLine, 0, start, 108);
										drawSprites[0].setPalette(0);
										drawString(
												creditsLine
														.substring(
																start,
																creditsPos),
												64, rowY, 17);
									}
								endOffscreen();
							}
							resetClip();
							scrollOffset = offset;
							// The ring buffer is unrolled into the 110 px window from y 7 to 117
							// in two parts. With offset 30, buffer rows 40 to 119 fill y 7 to 86
							// and rows 0 to 29 fill y 87 to 116; the row being written, 30 to 39,
							// is never shown.
							if (offset < 110) {
								setClipRegion(7, 110 - offset);
								screenGraphics.drawImage(logoImage, 0, 7 - offset
										- 10, 0);
							}
							int visible = Math.min(offset, 110);
							setClipRegion(117 - visible, visible);
							screenGraphics.drawImage(logoImage, 0, 117 - offset, 0);
							setClipRegion(0, 128);
							drawMessageBox(false);
							// The credits end on soft key 14, or when creditsId passes 146, about
							// 14 rows after the last string at 133.
							if (creditsId <= 146 && keys[14] >= 0)
								break;
							menuBack();
							// When the credits ran out without the key, a level is pushed back and
							// screen 19 is set again.
							if (keys[14] >= 0) {
								menuLevel++;
								menuScreen = 10;
								setScreen(19);
							}
							break;
						}
						case 21 : {
							// Clears the whole career, saves it, then leaves two script levels.
							firstRunDone = false;
							confirmPending = false;
							careerPoints = 0;
							careerWins = 0;
							careerRaces = 0;
							eventIndex = 0;
							currentStage = 0;
							saveCareer();
							loadCareer();
							careerBonus = 0;
							careerStage = 0;
							careerSlot = 0;
							selection[1] = 0;
							menuBack();
							menuBack();
							break;
						}
						case 26 : {
							if (redraw) {
								setClipRegion(0, 128);
								if (justEntered) {
									selectionChanged[0] = true;
									rowCount = -1;
									step = 0;
									rowCount = -1;
									redraw = false;
									// resetProgress also clears level progress, so the level,
									// points and pending points are kept aside around it.
									byte savedLevel = playerLevel;
									int savedPoints = levelPoints;
									int savedPending = pendingPoints;
									resetProgress();
									playerLevel = savedLevel;
									levelPoints = savedPoints;
									pendingPoints = savedPending;
									// Leaving to the main menu skips recording; otherwise the
									// result is recorded with the total in stats[14], and screen
									// 36 comes next.
									if (exitToMainMenu) {
										nextScreen = 14;
									} else {
										nextScreen = 36;
										lastRaceWon = raceWon;
										applyRaceResult(lastRaceWon, stats[14]);
										advanceRace(lastRaceWon);
									}
									BitReader.playMusic(-1, 0);
								}
							}
							if (selectionChanged[0]) {
								beginOffscreen();
								setClipRegion(0, 128);
								showMessageLines(-1, 33, menuBodyIds);
								showPanel(false);
								endOffscreen();
								resultTimer = 0;
								selectionChanged[0] = false;
							}
							// one result row is revealed every 4000 time units
							int shownRow = (resultTimer += scaledDelta) / 4000;
							// Each newly reached row is drawn once into the offscreen image: its
							// label and the stats value it names.
							if (step == 0) {
								if (shownRow < resultRows.length
										&& rowCount != shownRow) {
									beginOffscreen();
									rowCount = (byte) shownRow;
									drawSprites[0].setPalette(0);
									drawStringById(resultRows[shownRow][0],
											18, 46 + shownRow * 12, 20);
									drawNumber(stats[resultRows[shownRow][2]],
											139, 0, 0, 110,
											46 + shownRow * 12, 24);
									endOffscreen();
								}
								drawOffscreen();
								// Two seconds after the last row appears, pending points move into
								// levelPoints one per frame. Reaching the threshold of the current
								// level subtracts it and raises the level, and each track entry
								// tied to the new level adds one to stats[16]. Example: level 1
								// with 4 points, threshold 5 and 3 pending reaches 5 on the first
								// frame, drops to 0 at level 2, then ends at 2.
								if (shownRow >= resultRows.length + 1
										&& pendingPoints > 0
										&& playerLevel < levelThresholds.length) {
									if (--pendingPoints >= 0)
										levelPoints++;
									else
										levelPoints += 1 + pendingPoints;
									byte threshold = levelThresholds[playerLevel];
									if (levelPoints >= threshold) {
										if (playerLevel < levelThresholds.length) {
											levelPoints -= threshold;

											playerLevel++;
											for (int j = 0; j < levelMap.length; j++)
												for (int k = 0; k < levelMap[j].length; k++)
													if (levelMap[j][k][2] == playerLevel)
														stats[16]++;
										} else {
											levelPoints = levelThresholds[levelThresholds.length
													- 1];
											pendingPoints = 0;
										}
									}
								}
								// At the top level any remaining pending points are dropped.
								if (playerLevel >= levelThresholds.length)
									pendingPoints = 0;
								if (shownRow >= resultRows.length + 1
										&& pendingPoints <= 0)
									drawSoftKey(41, true);
								// A press on slot 6 or 13 leaves the screen only after all rows
								// and all points are shown.
								if (keys[6] >= 0
										&& keys[13] >= 0
										|| shownRow < resultRows.length + 1
										|| pendingPoints > 0)
									break;
								logoImage = null;
								tempGraphics = null;
								restoreScreen();
							}
							break;
						}
						case 28 : {
							// Hit counters and the race flags are cleared and sounds are preloaded
							// before the race data loads on screen 29.
							raceFinished = raceWon = resultsApplied = false;
							engineSoundStarted = retryAsked = false;
							resultTime = 0L;
							BulletSprite.hitCount = 0;
							BulletSprite.lastHitSlot = -1;
							boostActive = false;
							drawSoftKey(10, true);
							drawSoftKey(10, false);
							if (soundMode != 0)
								BitReader.preloadSounds();
							setScreenAndNext(11, 29);
							break;
						}
						case 29 : {
							// Step 0 first releases the previous resources and drops the menu
							// ones (resetLevel, which also picks the hint text shown here);
							// runStep is called with 0, 1, 2 and so on until it returns false,
							// after which all stats are zeroed and the pre-race screen starts.
							if (step == 0) {
								releaseResources();
								resetLevel();
							}
							if (redraw) {
								if (justEntered)
									step = 0;
								setClipRegion(0, 128);
								screenGraphics.setColor(0);
								fillRectangle(0, 0, 128, 128);
								drawSprites[0].setPalette(0);
								drawCenteredString(wrapText(
										statusText, 0, 108), 54, 3);
							}
							drawProgressBar(step, redraw);
							redraw = false;
							if (!runStep(step++)) {
								setScreen(47);

								for (int i = 0; i < stats.length; i++)
									stats[i] = 0;
							}
							break;
						}
						case 30 : {
							releaseResources();
							// A won event with currentStage above 4 goes to the results screen, any
							// other finished race goes to screen 36 with the summary pending, and
							// an abandoned race goes to the main menu; playTitleMusic lets the
							// title music start again.
							if (raceWon && !exitToMainMenu && currentStage > 4) {
								setScreenAndNext(10, 26);
							} else if (raceFinished && !exitToMainMenu) {
								lastRaceWon = raceWon;
								summaryPending = true;

								setScreenAndNext(10, 36);
							} else
								setScreenAndNext(10, 14);
							playTitleMusic = true;
							redraw = true;
							break;
						}
						case 31: {
							if (interrupted) {
								BitReader.stopSound();
								setScreen(32);
								clearKeyStates();
								break;
							}
							// Resuming adds the paused duration to pausedTime; if another
							// interruption came in, the pause menu is shown again instead.
							pausedTime += System.currentTimeMillis() - pauseStart;
							pauseStart = 0L;
							setScreen(resumeScreen);

							clearKeyStates();
							break;
						}
						case 32 : {
							if (redraw) {
								// The frozen race scene is drawn once behind the menu; the
								// selection returns to row 0 only when the menu has just been
								// entered.
								drawRoad();
								drawFrame();
								if (entering || justEntered)
									selection[0] = 0;
								selectionChanged[0] = true;
								redraw = false;
								BitReader.stopSound();
							}
							if (selectionChanged[0]) {
								setClipRegion(0, 128);
								drawDialog(7, 16, 17);
								// Seven rows 15 px apart from y 4, with a filled box behind the
								// selected one.
								for (int i = 0; i < 7; i++) {
									if (i == selection[0]) {
										screenGraphics.setColor(9276813);
										screenGraphics.fillRect(15, 4 + i * 15, 98, 14);
										screenGraphics.setColor(0);
										screenGraphics.drawRect(15, 4 + i * 15, 97, 13);
									}

									int valueId = -1;
									if (i == 2)
										valueId = soundMode == 0 ? 10
												: 11;
									else if (i == 3)
										valueId = vibrationOn ? 30
												: 31;
									if (valueId == -1)
										drawStringById(
												pauseMenuItems[i],
												64,
												4 + i * 15 + 7, 3);
									else
										drawString(
												BitReader
														.getString(pauseMenuItems[i])
														+ " \\3<\\0 "
														+ BitReader
																.getString(valueId)
														+ " \\3>\\0",
												64, 4 + i * 15 + 7,
												3);
								}
								selectionChanged[0] = false;
							}
							// Left and right change sound on row 2 and vibration on row 3.
							if (selection[0] == 2)
								selectionChanged[0] = toggleOption(0);
							if (selection[0] == 3) {
								selectionChanged[0] = toggleOption(1);
								selectionChanged[0] = true;
							}
							if (checkKeyPair(0, pauseMenuItems.length, 3, 9, true)) {
								// Every choice except resume and the sound row stops the sound and
								// the music.
								if (selection[0] != 0 && selection[0] != 2) {
									BitReader.stopSound();
									BitReader.playMusic(-1, 0);
								}
								// Row 0 resumes and row 4 opens the message screen; rows 1, 5 and
								// 6 ask for confirmation on screen 33, which reads selection[0] to
								// know which one was chosen.
								switch (selection[0]) {
									case 0 :
										setScreen(31);

										break;
									case 1 :
										BulletSprite.hitCount = 0;

										setScreen(33);
										break;
									case 4 :
										setScreen(35);
										break;
									case 5 :
										setScreen(33);
										break;
									case 6 :
										setScreen(33);
										break;
									default :
										break;
								}
							}
							if (keys[14] < 0)
								setScreen(31);
							break;
						}
						case 33 : {
							if (redraw) {
								drawRoad();
								drawFrame();
								fillStripes(7171437);
								selection[1] = 0;
								selectionChanged[1] = true;
								redraw = false;
							}
							if (selectionChanged[1]) {
								setClipRegion(0, 128);
								int y = drawDialog(3, 16, 17);
								y += 7;
								drawStringById(12, 64, y + 1, 3);
								y += 15;
								for (int j = 0; j < 2; j++) {
									if (j == selection[1])
										drawListRow(y - 7, j);
									drawStringById(
											j == 0 ? 13 : 14,
											64, y + 15 * j, 3);
								}
								selectionChanged[1] = false;
							}
							if (keys[14] < 0) {
								setScreen(32);
								break;
							}
							// Choice 0 goes back to the pause menu. Otherwise row 5 leaves through
							// screen 30 (to the main menu, as the race is neither won nor
							// finished), row 6 goes to screen 0, and row 1 restarts the race at
							// the pre-race screen.
							if (checkKeyPair(1, 2, 3, 9, true)) {
								if (selection[1] == 0) {
									setScreen(32);
									break;
								}
								raceWon = false;
								raceFinished = false;
								if (selection[0] == 5) {
									prepareScreen(0);
									setScreen(30);
									break;
								}
								if (selection[0] == 6) {
									setScreen(0);
									break;
								}
								if (selection[0] == 1) {
									resetGameState();
									if (objectiveText != null)
										initObjective();
									if (stageText != null)
										showMessage(stageText);
									setScreen(47);
								}
							}
							break;
						}
						case 35 : {
							if (redraw) {
								if (justEntered)
									selection[1] = 0;
								selectionChanged[1] = true;
								redraw = false;
							}
							if (selectionChanged[1]) {
								String text;
								if (selection[1] == 0)
									text = wrapText(
											BitReader.getString(18), 0,
											117);
								else
									text = wrapText(
											messageText, 0, 117);
								// The number of newlines in the wrapped text sizes the dialog, and
								// the text is centred at the dialog top it returns plus half of 15
								// px per line.
								int lines = 1;
								for (int k = 0; k < text.length(); k++)
									if (text.charAt(k) == '\n')
										lines++;
								drawRoad();
								// redraw is raised only around drawFrame, so the frame is painted
								// in full behind the dialog.
								redraw = true;
								drawFrame();
								redraw = false;
								fillStripes(7171437);
								setClipRegion(0, 128);
								drawCenteredString(text,
										drawDialog(lines - 1,
												16, -1)
												+ lines * 15 / 2, 3);

								selectionChanged[1] = false;
							}
							// Soft key 14 returns to the screen that opened this one.
							if (keys[14] < 0)
								setScreen(previousScreen);
							break;
						}
						case 44 : {
							// The engine sound starts once per race when sound is on and nothing
							// is playing.
							if (!raceFinished
									&& soundMode != 0
									&& !engineSoundStarted
									&& !BitReader.isPlaying(-1)) {
								BitReader.playSound(-1);
								engineSoundStarted = true;
							}
							screenGraphics.setClip(0, 20, 128, 108);
							// Cheat keys: slot 10 ends the race by setting the lap past raceLaps,
							// and fixes racePlace to first in modes 2 and 4 or picks one at
							// random in modes 0 and 1; slot 8 toggles the debug line.
							if (cheatsEnabled) {
								if (keys[10] < 0) {
									player.lap = raceLaps + 1;
									if (raceMode != 0 && raceMode != 1) {
										if (raceMode == 4 || raceMode == 2)
											racePlace = 0;
									} else
										racePlace = BitReader.random(0, 3);
								}
								if (keys[8] < 0)
									showDebug = !showDebug;
							}
							// raceFinished is not recomputed once it is true.
							if (!raceFinished)
								raceFinished = player.lap > raceLaps;
							// The timer counts down in real time, but while it runs scaledDelta is
							// cut to a third, so everything after this runs at a third of the
							// speed; 6000 units last 1.5 s of real time.
							if (slowMotionTimer > 0) {
								if ((slowMotionTimer -= scaledDelta) <= 0) {
									redraw = true;
									slowMotion = false;
								} else {
									scaledDelta /= 3;
									slowMotion = true;
								}
							}
							updateMessage();
							// Shake decays by 200*scaledDelta >> 12 per frame, which is 9 for
							// scaledDelta 200, and is held at 0 from below.
							if (shakeAmount > 0 && (shakeAmount -= 200 * scaledDelta >> 12) < 0)
								shakeAmount = 0;
							updateRace(scaledDelta);
							drawRoad();
							// Each frame moves height, focal length and offset toward the targets for
							// player.viewMode by scaling the remaining gap by cameraBlend/6000;
							// with the blend falling by 200 from 6000, the first frame keeps
							// 5800/6000 of the gap, and the gap is gone once the blend reaches 0.
							if (cameraBlend > 0) {
								if ((cameraBlend -= scaledDelta) < 0)
									cameraBlend = 0;
								int heightTarget = viewCameraHeights[player.viewMode];
								cameraHeight = heightTarget + (cameraHeight - heightTarget) * cameraBlend / 6000;
								int focalTarget = viewFocalLengths[player.viewMode];
								focalLength = focalTarget + (focalLength - focalTarget) * cameraBlend / 6000;
								int offsetTarget = viewOffsets[player.viewMode];
								cameraOffset = offsetTarget + (cameraOffset - offsetTarget) * cameraBlend
										/ 6000;
							}
							// This block runs on every frame after the finish; resultsApplied
							// limits the stats[2] updates to the first of those frames.
							if (raceFinished) {
								if (!resultsApplied && raceMode != 2
										&& raceMode != 1)
									stats[2] = positionBase + stats[2];
								// currentStage 2 always wins. Mode 0 needs a top three place, mode 2
								// a score plus stats[19] of at least goalScore, mode 1 a time no
								// greater than goalTime, and mode 4 first place. In modes 2 and
								// 1 the margin goes into stats[2], never below 0.
								if (currentStage == 2) {
									raceWon = true;
								} else if (raceMode == 0) {
									raceWon = racePlace <= 2;
								} else if (raceMode == 2) {
									raceWon = positionBase + stats[19] >= goalScore;
									if (!resultsApplied)
										stats[2] = positionBase + stats[19]
												- goalScore;
								} else if (raceMode == 1) {
									raceWon = stats[20] <= goalTime;
									if (!resultsApplied)
										stats[2] = goalTime
												- stats[20];
								} else if (raceMode == 4) {
									raceWon = racePlace == 0;
								}
								if (stats[2] < 0)
									stats[2] = 0;
								resultsApplied = true;
								screenGraphics.setColor(0);
								for (int y = 57; y < 71; y += 2)
									fillRectangle(0, y, 128, 1);
								String result;
								// Winning strings 19, 20 and 21 and HUD frames 3, 2 and 1 match
								// positions 0, 1 and 2.
								if (raceWon) {
									if (racePlace == 0)
										result = BitReader.getString(19);
									else if (racePlace == 1)
										result = BitReader.getString(20);
									else
										result = BitReader.getString(21);
									BulletSprite.hudSprite.paintFrame(screenGraphics, 3 - racePlace, 64, 62, 0);
								} else if (raceMode == 4)
									result = BitReader.getString(26);
								else
									result = BitReader.getString(23);
								drawSprites[0].setPalette(2);
								drawString(result, 64, 79, 3);
								// Once the car stops, the result music starts on the first frame,
								// while resultTime is still 0, and the continue prompt blinks.
								if (player.speed == 0) {
									if (resultTime == 0L) {
										int track = raceWon ? 1 : 2;
										BitReader.stopSound();
										BitReader.playMusic(track, 0);
									}
									if ((totalTime & 0x1ffL) <= 255L) {
										drawSprites[0].setPalette(2);
										drawStringById(0, 64, 98, 33);
									}
									if (hasReleasedKey()) {
										// On a key, the base award goes into stats[0] by mode and
										// place, the bonus values are copied across, and stats[14]
										// becomes their total: second place in mode 0 gives 5000
										// plus stats[10] plus stats[2].
										if (raceMode == 4) {
											if (raceWon)
												stats[0] = 20000;
										} else if (raceMode == 3) {
											if (raceWon)
												stats[0] = 10000;
										} else if (raceMode == 0) {
											if (raceWon)
												if (racePlace == 0)
													stats[0] = 10000;
												else if (racePlace == 1)
													stats[0] = 5000;
												else if (racePlace == 2)
													stats[0] = 2000;
										} else if (raceMode == 1) {
											if (raceWon)
												stats[0] = 10000;
										} else if (raceMode == 2 && raceWon) {
											stats[0] = 10000;
										}
										stats[11] = stats[12];
										stats[9] = stats[10];
										stats[1] = stats[2];
										stats[14] = stats[0] + stats[9]
												+ stats[1];
										setScreen(30);
										break;
									}
									resultTime += scaledDelta;
								}
							}
							// In mode 1, stats[20] follows the elapsed time until the finish.
							if (raceMode == 1 && !raceFinished)
								stats[20] = getElapsedTime();
							tickMenuCursor();
							// During slow motion, buildStageTable runs in place of drawFrame.
							if (slowMotion)
								buildStageTable();
							else
								drawFrame();
							redraw = false;
							if (cheatsEnabled && showDebug) {
								setClipRegion(0, 128);
								screenGraphics.setColor(0);
								screenGraphics.fillRect(0, 0, 128, 12);
								screenGraphics.setColor(0xff0000);
								screenGraphics
										.drawString(
												"seg: " + player.segment
														+ " x,y: "
														+ player.lateral + ","
														+ player.segmentOffset, 0, 0,
												0);
							}
							break;
						}
						case 47 : {
							// For currentStage 2, before retryAsked is set, a yes/no dialog comes
							// first with the second choice preselected. The first choice marks the
							// race won and finished and leaves through screen 30; the second sets
							// retryAsked, so the intro runs from the next frame.
							if (currentStage == 2 && !retryAsked
									&& hasMessage()) {
								if (redraw) {
									cameraHeight = 280;
									drawRoad();
									player.speed = 0;
									drawFrame();
									selection[1] = 1;
									selectionChanged[1] = true;
									redraw = false;
								}
								if (selectionChanged[1]) {
									int y = drawDialog(3, -1, -1);
									y += 7;
									drawStringById(39, 64, y + 1, 3);
									y += 15;
									for (int j = 0; j < 2; j++) {
										if (j == selection[1])
											drawListRow(y - 7, j);
										drawStringById(
												j == 0 ? 13 : 14,
												64, y + 15 * j, 3);
									}
								}
								// break frame leaves the whole frame block and skips the frameBusy
								// reset.
								if (keys[14] >= 0) {
									if (!checkKeyPair(1, 2, 3, 9, true)
											&& keys[14] >= 0)
										break frame;
									if (selection[1] == 0) {
										retryAsked = true;
										summaryPending = true;
										raceWon = true;
										exitToMainMenu = false;
										justEntered = true;
										raceFinished = true;
										setScreen(30);
										break frame;
									}
									if (selection[1] == 1)
										retryAsked = true;
									break frame;
								}
								break;
							}
							screenGraphics.setClip(0, 20, 128, 108);
							// introTimer counts time units; steps 3 to 6 each last 4800 units, or
							// 1.2 s, starting from the 4800 set in step 2.
							introTimer += scaledDelta;
							BulletSprite.updateAll(scaledDelta);
							int frameIndex = -1;
							switch (step) {
								case 0 :
								case 1 :
									cameraHeight = 280;
									if (!hasMessage()) {
										step = 2;
										break;
									}
									// While the tutorial is shown, each press of slot 6 adds 2 to
									// bannerScroll; at bannerLineCount the text is dropped and the
									// intro message, if any, is shown, or else the countdown
									// starts at step 2.
									if (keys[6] < 0 && (bannerScroll += 2) >= bannerLineCount) {
										bannerText = null;
										redraw = true;
										if (++step == 1
												&& objectiveText != null) {
											showMessage(objectiveText);
											break;
										}
										step = 2;
									}
									break;
								case 2 :
									cameraHeight = 280;
									introTimer = 4800;
									BitReader.playSound(4);
									step++;
									break;
								case 3 :
									cameraHeight = 280;
									frameIndex = 1;
									if (introTimer > 9600) {
										BitReader.playSound(4);
										step++;
									}
									break;
								case 4 :
									cameraHeight = 280;
									frameIndex = 2;
									if (introTimer > 14400) {
										BitReader.playSound(4);
										step++;
									}
									break;
								case 5 :
									player.viewMode = 1;
									cameraBlend = 6000;
									frameIndex = 3;
									if (introTimer > 19200) {
										BitReader.playSound(5);
										step++;
									}
									break;
								case 6 :
									frameIndex = 28;
									if (introTimer > 24000)
										step++;
									break;
								case 7 : {
									frameIndex = -1;
									player.speed = 0;
									// revs in the right band at the start give a boost
									int revs = (startRevs - 1024 << 12) / 512;
									if (revs >= 2048 && revs <= 4096) {
										player.speed = startBoost = topSpeed / 4;
										eventFlags |= 0x80000;
									}
									if (raceMode == 1)
										startTimer();
									setScreen(44);
									BitReader.playMusic(-1, 0);
									clearKeyStates();
									eventFlags |= 0x40000;
									step++;
									break;
								}
								default :
									break;
							}
							drawRoad();
							startRevs = (player.speed << 10) / player.gearSpeeds[1];
							drawFrame();
							screenGraphics.setClip(0, 0, 128, 128);
							if (frameIndex != -1)
								BulletSprite.hudSprite.paintFrame(screenGraphics, frameIndex, 64, 64, 0);
							// The revving speed eases toward 0 with no throttle, and toward 150%
							// of gearSpeeds[1] while slot 6 or 3 is held, closing
							// min(scaledDelta*3, 4096)/4096 of the gap per frame, about 15% at
							// scaledDelta 200.
							int previousSpeed = player.speed;
							int shiftSpeed = player.gearSpeeds[1];
							if (keys[6] <= 0 && keys[3] <= 0) {
								player.speed = player.speed + (Math
										.min(Math.max(scaledDelta * 3, 0),
												4096)
										* (0 - player.speed) >> 12);
							} else {
								player.accelerate(scaledDelta);
								player.speed = player.speed + ((Math.min(Math.max(
												scaledDelta * 3, 0),
												4096)) * (shiftSpeed * 150 / 100 - player.speed) >> 12);
							}
							// Crossing gearSpeeds[1] upward sets flag 0x20000, and crossing it
							// downward sets 0x40000.
							if (previousSpeed < shiftSpeed && player.speed >= shiftSpeed) {
								eventFlags |= 0x20000;
								break;
							}
							if (previousSpeed >= shiftSpeed && player.speed < shiftSpeed)
								eventFlags |= 0x40000;
							break;
						}
						case 48 : {
							// When the respawn delay runs out, the player is placed back on its
							// lap, segment and y, collision state and sparks are cleared, and
							// restoreScreen is called.
							if ((respawnTimer -= scaledDelta) < 0) {
								player.place(player.lap, player.segment, player.segmentOffset, 0);
								respawnX = player.lateral;
								player.colliding = false;
								player.skidding = false;
								player.crashTimer = 0;
								BulletSprite.sparkCount = 0;
								BulletSprite.sparkIndex = -1;
								BulletSprite.resetAll();
								restoreScreen();
							}
							break;
						}
						case 49 : {
							// The result of findReleasedKey is compared with slots 13 and 6; any
							// other value keeps the screen waiting.
							int key = findReleasedKey();

							showPanel(false);
							drawSoftKey(134, true);
							String text;
							if (confirmPending && DeviceInfo.isAvailable())
								text = drawSprites[0].wrap(stringAt(300), -1, -1, 88);
							else
								text = drawSprites[0].wrap(stringAt(299), -1, -1, 88);
							drawSprites[0].setPalette(0);
							drawCenteredString(text, 64, 3);
							if (key != 13 && key != 6)
								break;
							// Without DeviceInfo one press is enough; with it, the first press
							// only sets confirmPending, which changes the text, and the second
							// press goes on.
							if (!DeviceInfo.isAvailable())
								confirmPending = true;
							if (confirmPending) {
								// Going on resets the menu stack to level 0 and goes to screen 4
								// on the first run when DeviceInfo is available, or else to the
								// main menu.
								if (menuLevel > 0) {
									menuLevel = 0;
									menuScreen = menuScreenStack[menuLevel];
									menuRestarted = true;
									if (!firstRunDone && DeviceInfo.isAvailable())
										setScreen(4);
									else
										setScreen(14);
								} else if (!firstRunDone
										&& DeviceInfo.isAvailable())
									setScreen(4);
								else
									setScreen(14);
								firstRunDone = true;
								confirmPending = false;
								break;
							}
							confirmPending = true;
							break;
						}
						default : {
							// Any screen number without a branch, including -1, ends here.
							advanceFrame();
							break;
						}
					}
					frameBusy = false;
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					// A failure in a frame is printed, and the next frame goes to the default
					// branch.
					screen = -1;
				}
			}
			// The interruption flag is used up by this frame, and the entry flag moves on, so
			// screens see justEntered for exactly one frame.
			interrupted = false;
			justEntered = entering;
			entering = false;
		}
	}

/*
 * Loads a track's data from packed resource streams into static fields that the rest of the game
 * reads. loadVehicle fills a Vehicle from one entry of resource "/12". loadTrack parses one entry
 * of "/2" in a fixed field order into colours, lane geometry, scenery, objects, zones, decorations
 * and per-segment tables, taking one variant's extra decorations and skipping earlier sections.
 * prepareLayers then uses the scenery tables in two passes: the first marks which layers are needed
 * and the second places them. createWidget and loadLayer build uiSprites from numbered resources,
 * and every reader depends on each read or skip matching the stored layout byte for byte.
 */

// Game canvas. Loads vehicle and track data from the resource streams and builds the scenery layers.

    private static int[] trackParams;
    private static int startSegment;
    private static int finishSegment;
    private static int accentColor;
    private static int skyBottomColor;
    private static int groundColor;
    private static int roadColor;
    private static int lineColor;
    private static int horizonHeight;
    private static int edgeColor;
    private static int stripeColor;
    /**
     * Half the road width in world units. Row x values are road centres, so the left edge is x -
     * roadHalfWidth. It must be nonzero because the wide-row clamp divides by roadHalfWidth << 1.
     */
    static int roadHalfWidth;
    static int roadDepth;
    private static int laneColor;
    /**
     * Number of equal lanes a row's width is split into. Lane counts from segmentFlags are compared
     * against it, and it is a divisor only on paths where it is known to exceed the blocked lane
     * count.
     */
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    private static int activeLaneCount;
    /**
     * Bit n set means lane n counts toward activeLaneCount; only four bits are kept, so lanes 4 to
     * 6 are never counted.
     */
    private static int laneMask;
    static int segmentCount;
    /**
     * Curve and slope per segment, decoded from 5-bit signed fields as (angle << 11) / 360.
     */
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentFlags;
    static int opponentCount;
    private static byte[] objectPartCounts;
    /**
     * Per object and part, slot 0 holds the part type (0 to 3) and the following slots hold its
     * three bytes or its four or six shorts.
     */
    private static short[][][] objectParts;
    static short[][] objectPoints;
    private static int zoneCount;
    /**
     * Roadside strip kinds: zoneColors gives two alternating colours, zonePositions the strip's
     * world width, and zoneTypes bit 0 and bit 1 say whether it lines the left or the right side.
     */
    private static int[] zonePositions;
    private static int[][] zoneColors;
    private static byte[] zoneTypes;
    /**
     * Two layer numbers per scenery item, or null when either stored byte was 255.
     */
    private static short[][] sceneryPairs;
    /**
     * Two stored layer numbers plus a third slot that starts at 0; null when either byte was 255.
     */
    static short[][] sceneryLinks;
    private static int[] sceneryPositions;
    static int[] scenerySides;
    private static int extraCount;
    private static int[] extraSegments;
    private static int[] extraIndices;
    private static int decorCount;
    static byte[] decorTypes;
    static short[] decorValues;
    /**
     * Hold the chosen variant's decorations from the variant header until the merge after the
     * segment table; set back to null once merged.
     */
    private static byte[] pendingDecorTypes;
    private static short[] pendingDecorSegments;
    private static short[] pendingDecorValues;
    /**
     * One stored short per segment; segments the variant overrides get 4096 plus an index into the
     * merged decor arrays.
     */
    static short[] segmentDecor;
    static byte[] segmentShades;
    private static int fogDistance;
    private static int fogStart;
    private static int fogEnd;
    private static int bandCount;
    private static int[] bandColors;
    private static short[] bandStarts;
    private static short[] bandEnds;
    private static int hudColor;
    private static int hudShadowColor;
    private static int hudTextColor;
    private static int speedBoxColor;
    private static boolean hasOpponents;

    /**
     * Reads vehicle entry index from resource "/12" into vehicle and returns the entry's second
     * byte, or -1 if reading fails before that byte. Any exception is swallowed, so a later
     * failure leaves the vehicle partly filled but still returns the byte already read.
     */
    private static int loadVehicle(int index, BulletSprite vehicle) {
        int result = -1;
        try {
            BitReader.open("/12");
            BitReader.selectEntry(index);
            vehicle.place(0, 0, 0, 0);
            BitReader.skip(1);
            result = BitReader.readByte();
            vehicle.symmetric = BitReader.readByte() != 0;
            // Mass is kept in 12-bit fixed point: a stored 1200 becomes 1200 << 12 = 4915200.
            vehicle.mass = BitReader.readShort() << 12;
            // A short length prefix gives the size of the block that follows.
            vehicle.data = BitReader.readBlock(BitReader.readShort());
            for (int i = 0; i < 4; i++) {
                // For example 180 becomes (737280 * 10) / 36 = 204800, which is 50 << 12.
                int speed = BitReader.readShort();
                // km/h to m/s in 12-bit fixed point
                vehicle.topSpeeds[i] = (speed << 12) * 10 / 36;
            }
            // The third stored speed is read but replaced by the second, so slots 1 and 2 always
            // match.
            vehicle.topSpeeds[2] = vehicle.topSpeeds[1];
            int gearCount = BitReader.readByte();
            // Slot 0 is a fixed zero speed, so the speed for gear g sits at index g; a stored 100
            // becomes (409600 * 10) / 36 = 113777.
            vehicle.gearSpeeds = new int[gearCount + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < gearCount; i++) {
                int speed = BitReader.readShort();
                vehicle.gearSpeeds[i + 1] = (speed << 12) * 10 / 36;
            }
            vehicle.stats = new short[9];
            // Multiplication binds tighter than the shift, so this is byte * 40: a stored 5 gives
            // 200.
            vehicle.stats[0] = (short) (BitReader.readByte() * 10 << 2);
            vehicle.stats[1] = (short) (BitReader.readByte() * 10 << 2);
            // stats[2] is byte * 100 and is also copied to vehicle.power.
            vehicle.stats[2] = (short) (BitReader.readByte() * 100);
            vehicle.power = vehicle.stats[2];
            vehicle.stats[3] = (short) BitReader.readByte();
            vehicle.stats[4] = (short) (BitReader.readByte() * 10);
            vehicle.stats[5] = (short) (BitReader.readByte() * 10);
            vehicle.stats[6] = (short) BitReader.readByte();
            vehicle.stats[7] = (short) BitReader.readByte();
            vehicle.stats[8] = (short) BitReader.readByte();
            int parts = BitReader.readByte();
            if (vehicle.kind == 0) {
                // only the player's vehicle keeps its part tables
                BulletSprite.partCount = parts;
                // Each part owns six consecutive slots in every table; the stream holds six partXs
                // bytes and then six partYs bytes per part.
                BulletSprite.partXs = new byte[parts * 6];
                BulletSprite.partYs = new byte[BulletSprite.partCount * 6];
                BulletSprite.partTypes = new byte[BulletSprite.partCount * 6];
                BulletSprite.partModes = new byte[BulletSprite.partCount * 6];
                for (int i = 0; i < BulletSprite.partCount; i++) {
                    BitReader.read(BulletSprite.partXs, i * 6, 6);
                    BitReader.read(BulletSprite.partYs, i * 6, 6);
                }
                // A symmetric vehicle gets type 13 in the first six slots and keeps modes at zero.
                // Otherwise slots 0 to 11 are set one by one, which needs partCount of at least 2
                // so that slot 11 exists.
                if (vehicle.symmetric) {
                    for (int i = 0; i < 6; i++) {
                        BulletSprite.partTypes[i] = 13;
                    }
                } else {
                    BulletSprite.partTypes[0] = 13;
                    BulletSprite.partModes[0] = 0;
                    BulletSprite.partTypes[6] = 13;
                    BulletSprite.partModes[6] = 0;
                    BulletSprite.partTypes[1] = 13;
                    BulletSprite.partModes[1] = 0;
                    BulletSprite.partTypes[7] = 13;
                    BulletSprite.partModes[7] = 0;
                    BulletSprite.partTypes[2] = 13;
                    BulletSprite.partModes[2] = 1;
                    BulletSprite.partTypes[8] = 13;
                    BulletSprite.partModes[8] = 0;
                    BulletSprite.partTypes[3] = 13;
                    BulletSprite.partModes[3] = 1;
                    BulletSprite.partTypes[9] = 13;
                    BulletSprite.partModes[9] = 1;
                    BulletSprite.partTypes[4] = 13;
                    BulletSprite.partModes[4] = 1;
                    BulletSprite.partTypes[10] = 13;
                    BulletSprite.partModes[10] = 1;
                    // Slot 5 is the only one given type 15; modes are 1 for slots 2, 3, 4, 9 and
                    // 10 and 0 elsewhere.
                    BulletSprite.partTypes[5] = 15;
                    BulletSprite.partModes[5] = 0;
                    BulletSprite.partTypes[11] = 13;
                    BulletSprite.partModes[11] = 0;
                }
            } else {
                // Other vehicles skip the 12 bytes per part they would have read, so 3 parts skip
                // 36 bytes.
                BitReader.skip(parts * 6 << 1);
            }
            BitReader.skip(4);
            vehicle.state = 4;
            BitReader.close();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Builds the inverse of codeOrder: codeTable[0][c] becomes the position at which code c
     * appears. codeOrder must be set first; if it is null or holds a code outside 0 to 559, the
     * catch returns with the header filled and the table only partly written.
     */
    private static void initCodeTable() {
        codeTable = new short[1][560];
        codeHeader = new short[1][4];
        int table = 0;
        try {
            for (; table < 1; table++) {
                codeHeader[table][0] = -1;
                codeHeader[table][1] = 4;
                codeHeader[table][2] = 7;
                codeHeader[table][3] = 2;
                int length = codeOrder.length;
                // Codes absent from codeOrder read as 0, the same value as the code at position 0.
                for (int i = 0; i < codeTable[table].length; i++) {
                    codeTable[table][i] = 0;
                }
                // Example: codeOrder {3, 0} gives codeTable[0][3] = 0 and codeTable[0][0] = 1. A
                // duplicate code keeps its last position, and the byte cast turns positions above
                // 127 negative.
                for (int i = 0; i < length; i++) {
                    codeTable[table][codeOrder[i]] = (byte) i;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Parses track entry trackIndex of resource "/2" strictly in stored order; variant picks which
     * variant header supplies the skipped-section count and the extra decorations. Any exception
     * ends the load silently and leaves the static fields as far as they were written.
     */
    private static void loadTrack(int trackIndex, int variant) {
        int skippedSections = 0;
        try {
            BitReader.open("/2");
            BitReader.selectEntry(trackIndex);
            int variantCount = BitReader.readByte();
            // Every variant header is 14 bytes, then a count of 5-byte records, then a count of
            // 4-byte decoration entries. Only the chosen variant is kept; a variant number at or
            // past variantCount keeps nothing and leaves skippedSections at 0.
            for (int v = 0; v < variantCount; v++) {
                if (v == variant) {
                    BitReader.skip(7);
                    skippedSections = BitReader.readByte();
                    BitReader.skip(6);
                } else {
                    BitReader.skip(14);
                }
                BitReader.skip(BitReader.readByte() * 5);
                int entries = BitReader.readShort();
                if (v == variant && entries > 0) {
                    pendingDecorTypes = new byte[entries];
                    pendingDecorSegments = new short[entries];
                    pendingDecorValues = new short[entries];
                    for (int k = 0; k < entries; k++) {
                        pendingDecorTypes[k] = (byte) BitReader.readByte();
                        pendingDecorSegments[k] = (short) BitReader.readByte();
                        pendingDecorValues[k] = (short) BitReader.readShort();
                    }
                } else {
                    BitReader.skip(entries << 2);
                }
            }
            // colors are stored as three RGB bytes
            (trackParams = new int[7])[0] = BitReader.readByte();
            startSegment = BitReader.readByte();
            finishSegment = BitReader.readByte();
            // Java evaluates operands left to right, so the first byte read is the red channel;
            // bytes 10, 20 and 30 give 0xFF0A141E.
            accentColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            skyBottomColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            groundColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            roadColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            lineColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            horizonHeight = BitReader.readShort();
            // trackParams[1] is not filled here and stays 0.
            trackParams[2] = BitReader.readByte();
            trackParams[3] = BitReader.readByte();
            trackParams[4] = BitReader.readShort();
            trackParams[5] = BitReader.readShort();
            trackParams[6] = BitReader.readShort();
            edgeColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            stripeColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            // These bytes are read only to move past fields this loader does not keep.
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            roadHalfWidth = BitReader.readShort();
            roadDepth = BitReader.readShort();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            // lane count in bits 4-6, lane mask in the low nibble
            byte laneByte;
            laneCount = (byte) (((laneByte = (byte) BitReader.readByte()) & 0x70) >> 4);
            laneMask = laneByte & 0xf;
            // Lanes split the full road width evenly and are centred on 0. Half width 300 with 3
            // lanes gives laneWidth 200 and firstLaneOffset -300 + 100 = -200, so the centres are
            // at -200, 0 and 200. A lane count of 0 throws on the division and ends the load.
            firstLaneOffset = -((laneWidth = (roadHalfWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
            activeLaneCount = 0;
            // Counts the set mask bits among the first laneCount lanes: mask 0101 with 3 lanes
            // gives 2.
            for (int lane = 0; lane < laneCount; lane++) {
                if ((laneMask >> lane & 1) == 1) {
                    activeLaneCount++;
                }
            }
            laneColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readByte();
            BitReader.readShort();
            BitReader.readShort();
            BitReader.readShort();
            hudColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            hudShadowColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            hudTextColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            speedBoxColor = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
            fogDistance = BitReader.readShort();
            BitReader.readByte();
            fogStart = BitReader.readByte();
            fogEnd = BitReader.readByte();
            // With no bands all three arrays are set to null rather than left empty.
            if ((bandCount = BitReader.readByte()) != 0) {
                bandColors = new int[bandCount];
                bandStarts = new short[bandCount];
                bandEnds = new short[bandCount];
                for (int band = 0; band < bandCount; band++) {
                    bandColors[band] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
                    bandStarts[band] = (short) BitReader.readShort();
                    bandEnds[band] = (short) BitReader.readShort();
                }
            } else {
                bandColors = null;
                bandStarts = null;
                bandEnds = null;
            }
            int sceneryCount;
            // When the count is 0 the scenery arrays are not reassigned here, so they keep what an
            // earlier load left.
            if ((sceneryCount = BitReader.readShort()) > 0) {
                sceneryPositions = new int[sceneryCount];
                scenerySides = new int[sceneryCount];
                sceneryPairs = new short[sceneryCount][];
                sceneryLinks = new short[sceneryCount][];
                for (int item = 0; item < sceneryCount; item++) {
                    // 255 marks an absent entry
                    int rawPairFirst;
                    int pairFirst = (rawPairFirst = BitReader.readByte()) == 255 ? -1 : rawPairFirst;
                    int rawPairSecond;
                    int pairSecond = (rawPairSecond = BitReader.readByte()) == 255 ? -1 : rawPairSecond;
                    int rawLinkFirst;
                    int linkFirst = (rawLinkFirst = BitReader.readByte()) == 255 ? -1 : rawLinkFirst;
                    int rawLinkSecond;
                    int linkSecond = (rawLinkSecond = BitReader.readByte()) == 255 ? -1 : rawLinkSecond;
                    // A pair or link is stored only when both of its bytes are present; otherwise
                    // that entry stays null.
                    if (pairFirst >= 0 && pairSecond >= 0) {
                        sceneryPairs[item] = new short[2];
                        sceneryPairs[item][0] = (short) pairFirst;
                        sceneryPairs[item][1] = (short) pairSecond;
                    }
                    if (linkFirst >= 0 && linkSecond >= 0) {
                        sceneryLinks[item] = new short[3];
                        sceneryLinks[item][0] = (short) linkFirst;
                        sceneryLinks[item][1] = (short) linkSecond;
                        sceneryLinks[item][2] = 0;
                    }
                    sceneryPositions[item] = BitReader.readShort();
                    scenerySides[item] = BitReader.readShort();
                }
            }
            if ((objectCount = BitReader.readShort()) > 0) {
                objectPartCounts = new byte[objectCount];
                objectParts = new short[objectCount][][];
                objectPoints = new short[objectCount][];
                for (int obj = 0; obj < objectCount; obj++) {
                    int pointCount;
                    // Each point is two shorts, so a count of 3 reads six shorts.
                    if ((pointCount = BitReader.readByte()) > 0) {
                        objectPoints[obj] = new short[pointCount << 1];
                        for (int p = 0; p < objectPoints[obj].length; p++) {
                            objectPoints[obj][p] = (short) BitReader.readShort();
                        }
                    }
                    objectPartCounts[obj] = (byte) BitReader.readByte();
                    objectParts[obj] = new short[objectPartCounts[obj]][];
                    for (int part = 0; part < objectPartCounts[obj]; part++) {
                        byte partType;
                        // The type byte decides how many values follow: type 0 has three bytes,
                        // types 1 and 3 have four shorts, and type 2 has six shorts. Any other
                        // type reads nothing and leaves the part null.
                        if ((partType = (byte) BitReader.readByte()) == 0) {
                            objectParts[obj][part] = new short[4];
                            objectParts[obj][part][0] = partType;
                            objectParts[obj][part][1] = (short) BitReader.readByte();
                            objectParts[obj][part][2] = (short) BitReader.readByte();
                            objectParts[obj][part][3] = (short) BitReader.readByte();
                        } else if (partType == 1) {
                            objectParts[obj][part] = new short[5];
                            objectParts[obj][part][0] = partType;
                            objectParts[obj][part][1] = (short) BitReader.readShort();
                            objectParts[obj][part][2] = (short) BitReader.readShort();
                            objectParts[obj][part][3] = (short) BitReader.readShort();
                            objectParts[obj][part][4] = (short) BitReader.readShort();
                        } else if (partType == 2) {
                            objectParts[obj][part] = new short[7];
                            objectParts[obj][part][0] = partType;
                            objectParts[obj][part][1] = (short) BitReader.readShort();
                            objectParts[obj][part][2] = (short) BitReader.readShort();
                            objectParts[obj][part][3] = (short) BitReader.readShort();
                            objectParts[obj][part][4] = (short) BitReader.readShort();
                            objectParts[obj][part][5] = (short) BitReader.readShort();
                            objectParts[obj][part][6] = (short) BitReader.readShort();
                        } else if (partType == 3) {
                            objectParts[obj][part] = new short[5];
                            objectParts[obj][part][0] = partType;
                            objectParts[obj][part][1] = (short) BitReader.readShort();
                            objectParts[obj][part][2] = (short) BitReader.readShort();
                            objectParts[obj][part][3] = (short) BitReader.readShort();
                            objectParts[obj][part][4] = (short) BitReader.readShort();
                        }
                    }
                }
            }
            if ((zoneCount = BitReader.readShort()) > 0) {
                zonePositions = new int[zoneCount];
                zoneTypes = new byte[zoneCount];
                zoneColors = new int[zoneCount][2];
                for (int zone = 0; zone < zoneCount; zone++) {
                    zonePositions[zone] = BitReader.readShort();
                    zoneTypes[zone] = (byte) BitReader.readByte();
                    for (int k = 0; k < 2; k++) {
                        zoneColors[zone][k] = 0xff000000 | BitReader.readByte() << 16 | (BitReader.readByte() & 0xff) << 8 | BitReader.readByte() & 0xff;
                    }
                }
            }
            if ((decorCount = BitReader.readShort()) > 0) {
                decorTypes = new byte[decorCount];
                decorValues = new short[decorCount];
                for (int k = 0; k < decorCount; k++) {
                    decorTypes[k] = (byte) BitReader.readByte();
                    decorValues[k] = (short) BitReader.readShort();
                }
            }
            // Modes outside 0 to 4 leave opponentCount at its previous value.
            switch (raceMode) {
                case 0:
                    opponentCount = 7;
                    break;
                case 1:
                case 2:
                    opponentCount = 0;
                    break;
                case 3:
                    opponentCount = trackIndex == 6 ? 1 : 0;
                    break;
                case 4:
                    opponentCount = 1;
                    break;
                default:
                    break;
            }
            hasOpponents = opponentCount > 0;
            // There is one slot per opponent plus one more; the last slot is allocated but left
            // all zeros.
            BulletSprite.racerStats = new int[opponentCount + 1][];
            for (int slot = 0; slot < opponentCount + 1; slot++) {
                BulletSprite.racerStats[slot] = new int[3];
            }
            for (int slot = 0; slot < opponentCount; slot++) {
                if (slot < 3) {
                    // The first three opponents get 30 * scale >> 7 and the rest get 20 * scale >>
                    // 7; with scale 256 that is 60 and 40.
                    BulletSprite.racerStats[slot][1] = 30 * BulletSprite.scale >> 7;
                } else {
                    BulletSprite.racerStats[slot][1] = 20 * BulletSprite.scale >> 7;
                }
                BulletSprite.racerStats[slot][0] = BulletSprite.racerStats[slot][1];
                BulletSprite.racerStats[slot][2] = slot;
            }
            BitReader.readByte();
            // Each skipped section is a segment count followed by 5 bytes per segment. This
            // matches the curve short, decor short and shade byte read below for the used section.
            // segmentCount holds these counts only until it is overwritten.
            for (int section = 0; section < skippedSections; section++) {
                BitReader.skip((segmentCount = BitReader.readShort()) * 5);
            }
            segmentCurves = new int[segmentCount = BitReader.readShort()];
            segmentSlopes = new int[segmentCount];
            segmentFlags = new byte[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                // two signed 5-bit angles and 6 bits of flags
                int packed;
                int curve;
                // Bits 11 to 15 hold the curve, bits 6 to 10 the slope and bits 0 to 5 the flags,
                // and each 5-bit value is sign-extended to -16..15. Packed 12165 gives curve 5,
                // slope 30 - 32 = -2 and flags 5.
                if ((curve = (packed = BitReader.readShort()) >> 11 & 0x1f) > 15) {
                    curve -= 32;
                }
                // Integer division truncates toward zero: curve 5 gives 10240 / 360 = 28 and curve
                // -3 gives -17.
                segmentCurves[seg] = (curve << 11) / 360;
                int slope;
                if ((slope = packed >> 6 & 0x1f) > 15) {
                    slope -= 32;
                }
                segmentSlopes[seg] = (slope << 11) / 360;
                segmentFlags[seg] = (byte) (packed & 0x3f);
            }
            segmentDecor = new short[segmentCount];
            extraCount = 0;
            // Scratch arrays are sized per segment and then trimmed to extraCount below.
            int[] kinds = new int[segmentCount];
            int[] segments = new int[segmentCount];
            int[] indices = new int[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentDecor[seg] = (short) BitReader.readShort();
            }
            if (pendingDecorTypes != null) {
                // append the variant's own decorations after the shared ones
                byte[] mergedTypes = new byte[decorTypes.length + pendingDecorTypes.length];
                short[] mergedValues = new short[decorValues.length + pendingDecorValues.length];
                System.arraycopy(decorTypes, 0, mergedTypes, 0, decorTypes.length);
                System.arraycopy(pendingDecorTypes, 0, mergedTypes, decorTypes.length, pendingDecorTypes.length);
                System.arraycopy(decorValues, 0, mergedValues, 0, decorValues.length);
                System.arraycopy(pendingDecorValues, 0, mergedValues, decorValues.length, pendingDecorValues.length);
                for (int k = 0; k < pendingDecorTypes.length; k++) {
                    short seg = pendingDecorSegments[k];
                    // The merged index puts each variant decoration after all shared ones, with
                    // 4096 added on top. With 10 shared entries, pending entry 2 gives 4108, and &
                    // 0x7ff recovers index 12. A later entry for the same segment overwrites an
                    // earlier one.
                    segmentDecor[seg] = (short) (4096 + decorTypes.length + k);
                    kinds[extraCount] = 0;
                    segments[extraCount] = seg;
                    indices[extraCount] = segmentDecor[seg] & 0x7ff;
                    extraCount++;
                }
                trapStates = new int[extraCount];
                extraSegments = new int[extraCount];
                extraIndices = new int[extraCount];
                trapTypes = new int[extraCount];
                for (int k = 0; k < extraCount; k++) {
                    trapStates[k] = kinds[k];
                    extraSegments[k] = segments[k];
                    extraIndices[k] = indices[k];
                }
                decorTypes = mergedTypes;
                decorValues = mergedValues;
                // The merge runs whenever the pending arrays are non-null, so clearing them keeps
                // a later load whose variant has no decorations from merging these again.
                pendingDecorTypes = null;
                pendingDecorSegments = null;
                pendingDecorValues = null;
            }
            segmentShades = new byte[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentShades[seg] = (byte) BitReader.readByte();
            }
            // Six slots come before the scenery items, matching the i + 6 slot that prepareLayers
            // uses when placing.
            scaledImages = new Image[sceneryCount + 6][];
            scaledOffsets = new byte[sceneryCount + 6][];
            (viewCameraHeights = new int[4])[0] = 280;
            viewCameraHeights[1] = 280;
            viewCameraHeights[2] = 260;
            viewCameraHeights[3] = 250;
            (viewFocalLengths = new int[4])[0] = 128;
            viewFocalLengths[1] = 128;
            viewFocalLengths[2] = 120;
            viewFocalLengths[3] = 115;
            (viewOffsets = new int[4])[0] = 0;
            viewOffsets[1] = 0;
            viewOffsets[2] = 10;
            viewOffsets[3] = 20;
            BitReader.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With place false, marks in actorActive every layer number a scenery pair or link refers to.
     * With place true, places each paired item and then resets the first part of each linked layer
     * that has images. actorActive (made by runStep 1), or when placing the linked entries of uiSprites, must
     * already be set, because nothing here catches exceptions.
     */
    private static void prepareLayers(boolean place) {
        for (int i = 0; i < sceneryPairs.length; i++) {
            if (sceneryPairs[i] != null) {
                short first = sceneryPairs[i][0];
                short second = sceneryPairs[i][1];
                if (place) {
                    // Items whose first layer is 5 are never placed, though the marking pass still
                    // counts layer 5 as used.
                    if (first == 5) {
                        continue;
                    }
                    // The slot i + 6 matches the six leading slots of the image arrays sized in
                    // loadTrack.
                    buildScaledImages(i + 6, first, second, 3);
                } else {
                    actorActive[first] = true;
                }
                short linked;
                // Link layers are only marked in this loop; placing for links happens in the
                // second loop.
                if (sceneryLinks[i] != null && (linked = sceneryLinks[i][0]) >= 0 && !place) {
                    actorActive[linked] = true;
                }
            }
        }
        if (place) {
            for (int i = 0; i < sceneryPairs.length; i++) {
                Widget layer;
                // Link entries exist only when both bytes were present, so sceneryLinks[i][0] is
                // never negative here.
                if (sceneryLinks[i] != null && (layer = uiSprites[sceneryLinks[i][0]]).images != null) {
                    layer.preparePalette(0, 0, -1, -1);
                    layer.refresh();
                }
            }
        }
    }

    // Mixes two colours channel by channel; alpha runs from 0 (background) to 256 (color).
    private static int blendColor(int color, int background, int alpha) {
        // mask walks through red, green and blue as 0xFF0000, 0xFF00 and 0xFF, and 0 ends the
        // loop. The result starts fully opaque, so the inputs' alpha bytes matter only on the
        // early returns.
        int mask = 16711680;
        int result = -16777216;
        if (alpha <= 0) {
            return background;
        }
        if (alpha >= 256) {
            return color;
        }
        for (; mask > 0; mask >>= 8) {
            // The red product can exceed Integer.MAX_VALUE, but the wrap changes only bits above
            // 23, which & mask drops. Red 0xFF0000 over blue 0x0000FF at alpha 128 gives red 0x7F
            // and blue 0x7F, so the result is 0xFF7F007F.
            result |= (color & mask) * alpha + (background & mask) * (256 - alpha) >> 8 & mask;
        }
        return result;
    }

    /**
     * Loads resource index into a new widget. With reset, every part is set to (0, -1, -1) and the
     * widget is refreshed once after all the parts.
     */
    private static Widget createWidget(int index, boolean reset) {
        Widget widget;
        (widget = new Widget()).load(BitReader.readData(index), 0);
        if (reset) {
            for (int i = 0; i < widget.partCount; i++) {
                widget.preparePalette(i, 0, -1, -1);
            }
            widget.refresh();
        }
        return widget;
    }

    /**
     * Stores the widget in uiSprites at the same index as its resource, so uiSprites must be long
     * enough for that index.
     */
    private static void loadLayer(int index, boolean reset) {
        uiSprites[index] = createWidget(index, reset);
    }

/*
 * Holds the game screen's shared static state, and builds it up and tears it down in stages. The
 * caller drives loadStep and runStep with rising step numbers, one call per step, so the work is
 * spread over several calls. Numbers with no case fall to the default branch and do nothing.
 * loadStep reads the per-difficulty level tables from packed resources. resetLevel then copies the
 * chosen level's values into counters and drops those tables. runStep builds the per-run sprites
 * and tables, and releaseResources nulls them again. The drawing helpers at the end all draw
 * through the shared static graphics field.
 */

    /**
     * Number of actor slots; every loop over actorSlots and actorActive runs to this bound, so
     * actor indices such as carActorSlot and nextActorSlot must stay below it.
     */
    private static final int ACTOR_MAX = 10;
    /**
     * Length of the per-run tables that runStep step 2 allocates as eight entries; the other
     * tables there are sized 9.
     */
    private static final int ROAD_ROWS = 8;
    /**
     * Value that runStep step 21 stores into bufferLength.
     */
    private static final int DEFAULT_RATE = 4096;

    /**
     * Number of layers that loadStep step 18 reads; it also sets the outer length of careerData,
     * levelMap, weatherRanges and weatherRangeCounts.
     */
    private static int difficultyCount = 3;
    // The entries of "/2" after the tracks that hold each layer's level table.
    private static int[][] offsetTable = {{3}, {4}, {5}};
    /**
     * Length of itemList, and the number of slotTable rows read in loadStep step 2.
     */
    private static int carCount = 4;
    private static boolean blockInput = true;
    /**
     * Three per-level values that resetLevel copies from levelMap columns 6 to 8, scaled by 1000
     * in game modes 1 and 2.
     */
    private static int[] placeThresholds = new int[3];
    private static boolean bossAlive;
    private static byte[][][] careerData;
    private static int[] itemList;
    static int bufferLength;
    private static byte[][] dialogTexts;
    private static Image[][] frameImages;
    private static Image backBuffer;
    private static Graphics bbGraphics;
    private static Widget hudWidget;
    static short[][] offsetTable3;
    private static int[][] offsetTable2;
    private static short[][] collisionGrid;
    static short[][] borderSheets;
    static int[] rowSegments;
    static int[] rowWorldX;
    static int[] rowWorldZ;
    static int[] rowWorldY;
    static int[] rowDirX;
    static int[] rowDirZ;
    static int[] rowDirY;
    static int[] rowAngles;
    private static int[] rowScales;
    private static int[] windowLefts;
    private static int[] windowTops;
    private static int[] windowWidths;
    /**
     * rowSpriteCounts and rowSprites hold the per-row draw lists filled by sortSprite; row 0 is the
     * segment at rowSegments[0].
     */
    private static short[] rowSpriteCounts;
    private static BulletSprite[][] rowSprites;
    private static short[] rowColliderCounts;
    /**
     * Per-row collision lists; each row's array must be large enough for every kind 0 or kind 4
     * sprite in that row, because sortSprite does not check its length.
     */
    private static BulletSprite[][] rowColliders;
    private static int clipBottom;
    private static int[] rowScreenX;
    private static int[] rowScreenY;
    private static int[] rowScreenWidths;
    private static int[] cameraXTable;
    private static int[] cameraYTable;
    private static int[] cameraZTable;
    private static int carActorSlot;
    private static int nextActorSlot;
    static BulletSprite opponent;
    private static BulletSprite[] objectPool;
    /**
     * Marks which actor slots runStep step 12 builds; steps 9, 10 and 11 set slots 0, 8 and
     * carActorSlot.
     */
    private static boolean[] actorActive;
    private static int pendingRank;
    private static int pendingScore;
    /**
     * Per layer and entry, a flat list of triples (byte, int, byte), one triple per point;
     * weatherRangeCounts holds the point count.
     */
    private static int[][][] weatherRanges;
    private static int[][] weatherRangeCounts;
    private static int itemKind;
    private static int raceTrack;
    private static GameUnit[] highlightUnits;
    private static int[] cursorStates;
    private static int carColor;

    // Performs one loading step; returns true once the last step has run.
    private static boolean loadStep(int step) throws IOException {
        switch (step) {
            case 1:
                // Must run before step 2, which fills this array, and step 10, which uses its
                // values as uiSprites indices.
                itemList = new int[carCount];
                System.gc();
                break;

            case 2:
                BitReader.open("/12");
                // Each entry is read by seeking to that row's offset in "/12", so the order of
                // rows in slotTable sets the order of itemList.
                for (int index = 0; index < carCount; index++) {
                    BitReader.selectEntry(slotTable[index][0]);
                    itemList[index] = BitReader.readInt();
                }
                BitReader.close();
                break;

            case 3:
                if (!firstLoad) {
                    BitReader.open("/6");
                    BitReader.loadEntry(1, 0);
                    BitReader.close();
                }
                break;

            case 4:
                // Resource indices 0 to 5 are read in order; index 3 goes to arrowImage and not
                // into iconImages.
                BitReader.open("/4");
                iconImages[0] = BitReader.loadImage(0);
                iconImages[1] = BitReader.loadImage(1);
                iconImages[2] = BitReader.loadImage(2);
                arrowImage = BitReader.loadImage(3);
                iconImages[4] = BitReader.loadImage(4);
                iconImages[5] = BitReader.loadImage(5);
                BitReader.close();
                break;

            case 5:
                // "/11" stays open after this step; steps 10 and 11 keep reading layers from it,
                // and step 11 closes it, so these steps must run in order with none reopening the
                // file.
                BitReader.open("/11");
                loadLayer(0, true);
                loadLayer(1, true);
                break;

            case 10:
                // Only indices whose sprite slot is still empty are passed to loadLayer.
                for (int index = 0; index < itemList.length; index++) {
                    if (uiSprites[itemList[index]] == null) {
                        loadLayer(itemList[index], false);
                    }
                }
                break;

            case 11:
                loadLayer(6, true);
                loadLayer(7, true);
                loadLayer(8, true);
                loadLayer(9, true);
                loadLayer(10, true);
                loadLayer(11, true);
                loadLayer(12, true);
                loadLayer(13, true);
                loadLayer(14, true);
                loadLayer(15, true);
                // uiSprites becomes a second reference to the same array, not a copy, so later
                // writes to uiSprites show through uiSprites.
                cursorStates = new int[6];
                highlightUnits = new GameUnit[2];
                for (int index = 0; index < highlightUnits.length; index++) {
                    // Both units are built on uiSprites[8], which the loadLayer(8, true) call
                    // above has just loaded in this same step.
                    highlightUnits[index] = new GameUnit(uiSprites[8]);
                    highlightUnits[index].assign(index, -1);
                }
                BitReader.close();
                break;

            case 12:
                if (firstLoad) {
                    drawSprites[0].refresh();
                }
                break;

            case 15:
                BitReader.open("/1");
                if (firstLoad) {
                    BitReader.setMode(1);
                }
                BitReader.close();
                break;

            case 18: {
                careerData = new byte[difficultyCount][][];
                levelMap = new int[difficultyCount][][];
                weatherRanges = new int[difficultyCount][][];
                weatherRangeCounts = new int[difficultyCount][];
                BitReader.open("/2");
                // Each layer block begins at offsetTable[layer][0] and starts with its entry
                // count; the arrays for that layer are sized from it before any entry is read.
                for (int layer = 0; layer < difficultyCount; layer++) {
                    BitReader.selectEntry(offsetTable[layer][0]);
                    int entryCount = BitReader.readInt();
                    // Only allocated here, one byte per entry; this step reads nothing into it.
                    careerData[layer] = new byte[entryCount][1];
                    levelMap[layer] = new int[entryCount][10];
                    weatherRanges[layer] = new int[entryCount][];
                    weatherRangeCounts[layer] = new int[entryCount];
                    for (int entry = 0; entry < entryCount; entry++) {
                        // Fields are read in file order, not column order: int 0, bytes 6 to 8,
                        // ints 1 and 2, byte 3, ints 4, 5 and 9.
                        levelMap[layer][entry][0] = BitReader.readInt();
                        levelMap[layer][entry][6] = BitReader.readByte();
                        levelMap[layer][entry][7] = BitReader.readByte();
                        levelMap[layer][entry][8] = BitReader.readByte();
                        levelMap[layer][entry][1] = BitReader.readInt();
                        levelMap[layer][entry][2] = BitReader.readInt();
                        levelMap[layer][entry][3] = BitReader.readByte();
                        levelMap[layer][entry][4] = BitReader.readInt();
                        levelMap[layer][entry][5] = BitReader.readInt();
                        levelMap[layer][entry][9] = BitReader.readInt();
                        // Turns the stored number into 12-bit fixed point scaled by 10/36; for
                        // example 36 gives 36 << 12 = 147456, times 10 is 1474560, and divided by
                        // 36 is 40960, which is 10 << 12. Inputs above 52428 overflow int before
                        // the division.
                        levelMap[layer][entry][9] = (levelMap[layer][entry][9] << 12) * 10 / 36;
                        int pointCount = BitReader.readInt();
                        weatherRangeCounts[layer][entry] = pointCount;
                        weatherRanges[layer][entry] = new int[pointCount * 3];
                        for (int point = 0; point < pointCount; point++) {
                            weatherRanges[layer][entry][point * 3] = BitReader.readByte();
                            weatherRanges[layer][entry][point * 3 + 1] = BitReader.readInt();
                            weatherRanges[layer][entry][point * 3 + 2] = BitReader.readByte();
                        }
                        // Each entry ends with a count byte followed by that many 4-byte values,
                        // which are skipped; a count of 3 skips 12 bytes.
                        BitReader.skip(BitReader.readByte() << 2);
                    }
                }
                BitReader.close();
                break;
            }

            case 23:
                BitReader.open("/10");
                BitReader.loadSound(0);
                if (firstLoad) {
                    BitReader.loadSound(-1);
                    BitReader.loadSound(5);
                }
                BitReader.loadSound(-1);
                BitReader.close();
                break;

            case 26:
                firstLoad = false;
                // The only step that returns true; it also clears firstLoad, so the next loading
                // pass takes the shorter paths.
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Drops the menu-level sprites, images and unit arrays, then reads the chosen level's values
     * from levelMap. The reads must come before levelMap is nulled below, and they need loadStep
     * step 18 to have run and raceSelection[1] and raceSelection[2] to be in range.
     */
    private static void resetLevel() {
        highlightUnits = null;
        arrowImage = null;
        for (int index = 0; index < iconImages.length; index++) {
            iconImages[index] = null;
        }
        for (int index = 0; index < ACTOR_MAX; index++) {
            actorSlots[index] = null;
        }
        for (int index = 0; index < 16; index++) {
            uiSprites[index] = null;
        }
        cursorStates = null;
        BitReader.clearEntries();
        BitReader.push(0);
        BulletSprite.segmentCount = levelMap[raceSelection[1]][raceSelection[2]][5];
        int scale = 1;
        // In modes 1 and 2 the level bytes are multiplied by 1000; a stored 45 becomes 45000.
        if (raceMode == 1 || raceMode == 2) {
            scale = 1000;
        }
        placeThresholds[0] = levelMap[raceSelection[1]][raceSelection[2]][6] * scale;
        placeThresholds[1] = levelMap[raceSelection[1]][raceSelection[2]][7] * scale;
        placeThresholds[2] = levelMap[raceSelection[1]][raceSelection[2]][8] * scale;
        careerData = null;
        levelMap = null;
        itemList = null;
        // The text id is 285 plus an offset chosen by BitReader.randomRange(0, 5).
        statusText = BitReader.getString(285 + BitReader.randomRange(0, 5));
        BitReader.release();
    }

    // Performs one step of the race setup; returns false once the last step has run.
    private static boolean runStep(int step) throws IOException {
        switch (step) {
            case 1:
                // drawSprites[0] must already exist. actorActive is made fresh here, with all entries
                // false, before steps 9 to 12 use it.
                drawSprites[0].refresh();
                actorActive = new boolean[ACTOR_MAX];
                System.gc();
                BitReader.open("/7");
                BitReader.loadEntry(0, 0);
                BitReader.close();
                break;

            case 2:
                BitReader.open("/10");
                BitReader.loadSound(1);
                BitReader.loadSound(2);
                BitReader.loadSound(-1);
                BitReader.loadSound(-1);
                BitReader.loadSound(-1);
                BitReader.loadSound(-1);
                BitReader.loadSound(-1);
                BitReader.loadSound(-1);
                BitReader.loadSound(-1);
                BitReader.loadSound(4);
                BitReader.loadSound(7);
                BitReader.loadSound(3);
                BitReader.loadSound(6);
                BitReader.close();
                // These tables live only for one run; releaseResources nulls each of them again.
                rowSegments = new int[ROAD_ROWS];
                rowWorldX = new int[9];
                rowWorldZ = new int[9];
                rowWorldY = new int[9];
                rowDirX = new int[ROAD_ROWS];
                rowDirZ = new int[ROAD_ROWS];
                rowDirY = new int[ROAD_ROWS];
                rowAngles = new int[ROAD_ROWS];
                rowScales = new int[9];
                windowLefts = new int[9];
                windowTops = new int[9];
                windowWidths = new int[9];
                rowSpriteCounts = new short[ROAD_ROWS];
                rowSprites = new BulletSprite[ROAD_ROWS][10];
                rowColliderCounts = new short[ROAD_ROWS];
                rowColliders = new BulletSprite[ROAD_ROWS][10];
                rowScreenX = new int[9];
                rowScreenY = new int[9];
                rowScreenWidths = new int[9];
                // Holds the screen height of 128, the same bound that setClipRegion and drawMarker
                // use.
                clipBottom = 128;
                break;

            case 3:
                // The game mode is passed on only in mode 3 with item kind 6 or 7; every other
                // case loads with mode 0.
                if (raceMode == 3 && (itemKind == 7 || itemKind == 6)) {
                    loadTrack(raceTrack, raceMode);
                    break;
                }
                loadTrack(raceTrack, 0);
                break;

            case 5:
                BitReader.open("/4");
                // The track's first parameter byte picks the backdrop image, so loadTrack
                // (step 3) must have run.
                backdropImage = BitReader.loadImage(trackParams[0]);
                BitReader.close();
                break;

            case 8:
                prepareLayers(false);
                break;

            case 9:
                actorActive[0] = true;
                break;

            case 10:
                actorActive[8] = true;
                break;

            case 11:
                player = new BulletSprite(0);
                // The value returned by loadVehicle becomes an actor slot index below, so it
                // must be below ACTOR_MAX.
                carActorSlot = loadVehicle(slotTable[raceSelection[0]][0], player);
                topSpeed = player.topSpeeds[2];
                // segmentCount here is this class's field, not BulletSprite.segmentCount, which
                // resetLevel sets.
                player.segment = segmentCount - 1;
                // The player's frame range runs from segmentCount - 1 to 1023, and it starts at
                // frame 0 with looping on.
                player.segmentOffset = 1023;
                player.lap = 0;
                player.prevSegment = player.segment;
                player.prevOffset = player.segmentOffset;
                player.prevLap = player.lap;
                player.state = 0;
                BulletSprite.speedLevel = 1;
                player.active = true;
                BulletSprite.direction = -1;
                actorActive[carActorSlot] = true;
                objectPool = new BulletSprite[2];
                for (int index = 0; index < 2; index++) {
                    objectPool[index] = new BulletSprite(4);
                }
                if (hasOpponents) {
                    opponent = new BulletSprite(1);
                    opponent.copyFrom(player);
                    // The opponent starts as a copy of the player with stats[5] halved by a shift;
                    // 10 becomes 5.
                    opponent.stats[5] >>= 1;
                }
                nextActorSlot = 0;
                // "/8" stays open for step 12, which builds the actor slots from it and closes it.
                BitReader.open("/8");
                break;

            case 12:
                // nextActorSlot is a cursor that keeps its value between calls. Each call handles one
                // slot index and builds it only if actorActive marked it. After index 9 it wraps
                // to 0 and closes "/8".
                if (actorActive[nextActorSlot]) {
                    actorSlots[nextActorSlot] = createWidget(nextActorSlot, false);
                }
                if (++nextActorSlot >= ACTOR_MAX) {
                    nextActorSlot = 0;
                    BitReader.close();
                    break;
                }
                GameScreen.step--;
                break;

            case 14:
                // Slots 0, 8 and carActorSlot are dereferenced here, so steps 9 to 12 must have built
                // them; the shared BulletSprite references point at them from here on.
                actorSlots[0].setBounds(0, 0, -1, -1);
                actorSlots[0].refresh();
                actorSlots[8].setBounds(0, 0, -1, -1);
                actorSlots[8].refresh();
                hudWidget = actorSlots[8];
                BulletSprite.hudSprite = actorSlots[8];
                BulletSprite.playerSprite = actorSlots[carActorSlot];
                BulletSprite.objectSprite = actorSlots[0];
                break;

            case 15:
                if (hasOpponents) {
                    int slot;
                    // A picked frame equal to carColor moves to the next one, wrapping by
                    // player.carColorCount. With a count of 4, picking 2 when carColor is 2 gives 3,
                    // and picking 3 when carColor is 3 gives 0.
                    if ((slot = BitReader.randomRange(0, player.carColorCount)) == carColor) {
                        slot = (slot + 1) % player.carColorCount;
                    }
                    Widget slotWidget = actorSlots[carActorSlot];
                    actorSlots[carActorSlot].setFrame(slot);
                    slotWidget.setBounds(slot, 0, -1, -1);
                    buildScaledImages(0, carActorSlot, 2, 3);
                    buildScaledImages(1, carActorSlot, 3, 3);
                }
                break;

            case 16: {
                // Runs after step 15 has built the scaled images from the other frame; it then
                // sets the carActorSlot slot back to carColor.
                Widget slotWidget = actorSlots[carActorSlot];
                slotWidget.setFrame(carColor);
                slotWidget.setBounds(carColor, 0, -1, -1);
                slotWidget.refresh();
                break;
            }

            case 19:
                prepareLayers(true);
                break;

            case 21:
                bufferLength = DEFAULT_RATE;
                break;

            case 22:
                BitReader.open("/11");
                loadLayer(0, true);
                BitReader.close();
                break;

            case 23:
                BitReader.preloadSounds();
                break;

            case 24:
                // actorActive is dropped after this step, so step 12 cannot run again until step 1
                // makes a new array.
                resetGameState();
                actorActive = null;
                break;

            case 26:
                return false;

            default:
                break;
        }
        return true;
    }

    /**
     * Nulls every per-run table, sprite, image and cache that runStep and the level loaders fill.
     * Nested arrays have their rows nulled before the outer reference. The null checks let it run
     * even when setup stopped partway.
     */
    private static void releaseResources() {
        trackParams = null;
        BitReader.clearEntries();
        BitReader.clearEntries();
        BitReader.push(1);
        BitReader.push(2);
        BitReader.push(-1);
        BitReader.push(-1);
        BitReader.push(3);
        BitReader.push(-1);
        BitReader.push(-1);
        BitReader.push(-1);
        BitReader.push(-1);
        BitReader.push(-1);
        BitReader.push(4);
        BitReader.push(7);
        BitReader.push(3);
        BitReader.push(6);
        rowSegments = null;
        rowWorldX = null;
        rowWorldZ = null;
        rowWorldY = null;
        rowDirX = null;
        rowDirZ = null;
        rowDirY = null;
        rowAngles = null;
        rowScales = null;
        windowLefts = null;
        windowTops = null;
        windowWidths = null;
        rowSpriteCounts = null;
        rowColliderCounts = null;
        if (rowSprites != null) {
            for (int index = 0; index < rowSprites.length; index++) {
                rowSprites[index] = null;
            }
            rowSprites = null;
        }
        if (rowColliders != null) {
            for (int index = 0; index < rowColliders.length; index++) {
                rowColliders[index] = null;
            }
            rowColliders = null;
        }
        rowScreenX = null;
        rowScreenY = null;
        rowScreenWidths = null;
        backdropImage = null;
        segmentCurves = null;
        segmentSlopes = null;
        segmentFlags = null;
        bandColors = null;
        bandStarts = null;
        bandEnds = null;
        sceneryPositions = null;
        scenerySides = null;
        if (collisionGrid != null) {
            for (int index = 0; index < collisionGrid.length; index++) {
                collisionGrid[index] = null;
            }
            collisionGrid = null;
        }
        if (borderSheets != null) {
            for (int index = 0; index < borderSheets.length; index++) {
                borderSheets[index] = null;
            }
            borderSheets = null;
        }
        decorTypes = null;
        decorValues = null;
        segmentDecor = null;
        segmentShades = null;
        objectPartCounts = null;
        offsetTable3 = null;
        if (objectParts != null) {
            for (int index = 0; index < objectParts.length; index++) {
                if (objectParts[index] != null) {
                    for (int sub = 0; sub < objectParts[index].length; sub++) {
                        objectParts[index][sub] = null;
                    }
                    objectParts[index] = null;
                }
            }
            objectParts = null;
        }
        cameraXTable = null;
        cameraYTable = null;
        cameraZTable = null;
        BulletSprite.hudSprite = null;
        BulletSprite.playerSprite = null;
        BulletSprite.objectSprite = null;
        hudWidget = null;
        uiSprites[8] = null;
        if (player != null) {
            player.release();
            player = null;
        }
        // The opponent exists only when hasOpponents was set, so it is released only in that case.
        if (hasOpponents && opponent != null) {
            opponent.release();
            opponent = null;
        }
        if (objectPool != null) {
            for (int index = 0; index < objectPool.length; index++) {
                if (objectPool[index] != null) {
                    objectPool[index].release();
                    objectPool[index] = null;
                }
            }
            objectPool = null;
        }
        if (BulletSprite.pool != null) {
            for (int index = 0; index < BulletSprite.pool.length; index++) {
                BulletSprite.pool[index] = null;
            }
            BulletSprite.pool = null;
        }
        if (dialogTexts != null) {
            for (int index = 0; index < dialogTexts.length; index++) {
                dialogTexts[index] = null;
            }
            dialogTexts = null;
        }
        if (frameImages != null) {
            for (int index = 0; index < frameImages.length; index++) {
                frameImages[index] = null;
            }
            frameImages = null;
        }
        backBuffer = null;
        bbGraphics = null;
        BitReader.release();
        for (int index = 0; index < ACTOR_MAX; index++) {
            actorSlots[index] = null;
        }
        zonePositions = null;
        zoneTypes = null;
        offsetTable2 = null;
        BulletSprite.sparkX = null;
        BulletSprite.sparkY = null;
        BulletSprite.sparkSpeedX = null;
        BulletSprite.sparkLife = null;
    }

    /**
     * Keeps the given rank and score when nothing is pending yet (rank 0 or less) or when the new
     * score is at least the stored one. A stored 500 is replaced by 500 but not by 400.
     */
    static void setPendingResult(int rank, int score) {
        if (pendingRank <= 0 || pendingScore <= score) {
            pendingScore = score;
            pendingRank = rank;
        }
    }

    private static void resetTranslation() {
        graphics.translate(0, 0);
    }

    /**
     * Clips to rows 20 through 127 across the full 128-pixel width.
     */
    static void setDefaultClip() {
        setClipRegion(20, 108);
    }

    private static void setClipRegion(int y, int height) {
        // Once screen reaches 44 the clip is left as it is.
        if (screen < 44) {
            graphics.setClip(0, y, 128, height);
        }
    }

    private static void drawMarker() {
        // Draws a small red (0xFF0000) right triangle in the bottom-left corner, from x 1 to 7 and
        // y 122 to 127.
        graphics.setColor(16711680);
        graphics.fillTriangle(1, 122, 7, 127, 1, 127);
    }

/*
 * Draws the racing HUD on a 128x128 canvas and advances one race tick. updateRace moves the
 * player, the optional opponent and the pool objects. It then recomputes the place shown, eases
 * the camera values toward the player's segment geometry, and scores mission events in mode 3.
 * drawFrame reads the shared static state that updateRace leaves behind (racePlace, dirtyFlags,
 * player speed, fuel) and repaints only the HUD parts whose dirtyFlags bits are set, clearing each
 * bit once drawn. graphics, drawSprites, uiSprites, hudWidget and player must be assigned before
 * either method runs.
 */

/**
 * Every field is static, so all screen and race state is shared by the whole class rather than
 * held per instance.
 */





    private static Graphics tempGraphics;

    private static boolean objectiveMet;
    static boolean gameOver;

    private static boolean metricUnits;
    /**
     * Bit mask of HUD items to repaint: 8 is the lap, 0x10 the place, 0x20 the opponentCount;
     * drawFrame clears each bit after drawing it.
     */
    static int dirtyFlags;

    /**
     * Previous racePlace; a change sets dirtyFlags bit 0x10 so the place is redrawn.
     */
    private static int lastPlace;

    static int cameraAngle;

    private static int cameraSlope;
    private static int currentSegment;
    private static int cameraSegmentOffset;

    private static int cameraLateral;

    private static int cameraLateralOffset;

    private static int heightOffset;
    static int backdropAngle;
    static int backdropSlope;
    private static int imageOffsetX;
    static int baseLine;

    private static int backdropY;




    static int []trapTypes;
    private static int[] trapStates;

    /**
     * Zero-based place; mode 0 shows it as racePlace+1.
     */
    static int racePlace;
    static int raceLaps;

    static int introProgress;

    /**
     * Grows by 256 per addBoost call and returns to 0 when a new item kind 4 speed threshold is
     * loaded.
     */
    private static int boostAccum;

    private static boolean raceUpdated;
	static int activeTrap;
    /**
     * Rows chosen by scriptRow; from scriptIndex each row holds triples of speed threshold (-1 for
     * none), start segment and end segment.
     */
    private static int scriptIndex;
    private static int scriptRow;
    private static int[] pickupCounts;
    /**
     * In item kind 4, windowStart and windowEnd hold the start and end segment of the current scoring
     * window; -1 disables the window.
     */
    private static int windowStart;
    /**
     * Minimum player speed needed inside the window, converted by speedToFixed.
     */
    private static int windowMinSpeed;
    private static int goalTime;
    private static int goalScore;
    /**
     * In item kinds 6 and 7, typeOnePasses and typeZeroPasses count trap outcomes, and reaching trapGoal
     * ends the script.
     */
    private static int typeOnePasses;
    private static int typeZeroPasses;
    private static int trapGoal;
    private static void drawFrame(){
		int flashPhase;
		graphics.setClip(0, 0, 128, 128);
                resetTranslation();
		
		// frameCount%6 picks bit 0 to 5. For example, frameCount 8 gives 1<<2 = 4, which passes
		// the lap test (mask 68) but not the place test (mask 72), so the two values flash in
		// turn.
		flashPhase=1<<(frameCount%6);
		setClipRegion(0, 128);
		// Game over blanks the header and returns before anything else is painted.
		if(gameOver){
			graphics.setColor(0);
                        fillClipped(0, 0, 128, 20);
			fillClipped(0, 128, 128, 0);
			return;
		}
		
		// full header redraw
		if(redraw)
		{
			// Bit 64 passes both flash masks, so the lap and place are drawn in the same frame as
			// the rebuilt header.
			flashPhase|=64;
			graphics.setColor(accentColor);
			fillClipped(0, 0, 128, 20);
			graphics.setColor(481981);
                        graphics.drawLine(0, 19, 128, 19);
                        hudWidget.paintFrame(graphics,24,0, 1,0);
			drawSprites[0].setPalette(3);
			drawString("/ "+raceLaps, 34, 1,0);
			hudWidget.paintFrame(graphics,15+raceLaps,34,1,0);
			dirtyFlags=328184;
			if(raceMode==3)dirtyFlags|=0x20;
		}
		
		graphics.setColor(speedBoxColor);
		fillClipped(95,121,33,7);
		uiSprites[0].paintFrame(graphics,3,0,128,0);
		
		// Modes 1 and 2 show a running value above a reference value, each in its own palette;
		// mode 2 adds positionBase to the running value.
		if(raceMode==1){
			drawSprites[0].setPalette(3);
			drawTimeText(stats[20],0,100,2,24,accentColor);
			drawSprites[0].setPalette(2);
                        
			drawTimeText(goalTime,0,100,11,24,accentColor);
		}
                if(raceMode==2){
			drawSprites[0].setPalette(3);
			drawTimeText(positionBase+stats[19],0,100,2,24,accentColor);
			drawSprites[0].setPalette(2);
			drawTimeText(goalScore,0,100,11,24,accentColor);
		}
		
		if(dirtyFlags!=0){
			graphics.setColor(accentColor);
			if(((dirtyFlags&8)!=0)&&((flashPhase&68)!=0))
			{
				fillClipped(28,1,6,6);
				drawSprites[0].setPalette(3);
				// The lap is clamped to 1..raceLaps, so lap 0 shows 1 and lap 5 with
				// raceLaps 3 shows 3.
				drawString(""+Math.min(Math.max(player.lap, 1), raceLaps),28, 1,0);
				dirtyFlags&=~8;
			}
				
			if((raceMode==0)&&((dirtyFlags&0x10)!=0)&&((flashPhase&72)!=0))
			{
				fillClipped(28,11,6,6);
				hudWidget.paintFrame(graphics,25,0, 11,0);
				drawSprites[0].setPalette(3);
				drawString(""+(racePlace+1),28, 11,0);
				dirtyFlags&=~0x10;
			}else{
				// This branch runs whenever the place test fails, so the mode 3 counters are
				// repainted on every frame in which any dirty bit is set.
				if((raceMode==3)&&(itemKind==6)){
					drawSprites[0].setPalette(3);
					fillClipped(85,2,20,7);
					drawString(""+typeOnePasses+" / "+trapGoal,85,2,20);
				}else{
					if((raceMode==3)&&(itemKind==7)){
							drawSprites[0].setPalette(3);
							fillClipped(85,2,20,7);
							drawString(""+typeZeroPasses+" / "+trapGoal,85,2,20);
					}
				}
			}
			
			if((raceMode==0)&&((dirtyFlags&0x20)!=0)&&((flashPhase&72)!=0))
                        {
                            fillClipped(34,11,6,7);
				drawString("/ "+(opponentCount+1), 34,11,0);
				dirtyFlags&=~0x20;
			}
		}
		graphics.setColor(speedBoxColor);
                fillClipped(95,121,32,7);
                graphics.setColor(0);
		graphics.drawRect(95, 121, 32, 6);
		drawSprites[0].setPalette(0);
		int x;
		int y;
		// Speed is in 12-bit fixed point and scaled by 3.6 or 2.2 depending on metricUnits. For
		// example, 40960 with metricUnits gives 40960*36/10 = 147456, and >>12 gives 36.
		y=(player.speed);
		if (y == 0) x = 0;
		else{
	                x=(y*((metricUnits)?36:22)/10)>>12;
		}
		drawNumber(x, -1, 0, 0,109,121,24);
		drawStringById((metricUnits)?30:31,109,121,20);
		dirtyFlags&=~0x10000;
		// fuel gauge, blinking when above the warning level
		int r=20*BulletSprite.fuel/BulletSprite.fuelCapacity;
		if(r>6)
                {
			if((System.currentTimeMillis()%1000)<500)
                             hudWidget.paintFrame(graphics,29,12,122,0);
			else
                            hudWidget.paintFrame(graphics,0,12,122,0);
		} else
                        hudWidget.paintFrame(graphics,0,12,122,0);
                // Paints the empty part of the bar, from 17+r with width 20-r.
                drawColorLines(17+r,123,20-r,4,barColors[0]);
		
		// The overlay is drawn once per frame until messageTimeLeft drops to zero or below.
		if(messageTimeLeft>0)
		{
			messageTimeLeft-=scaledDelta;
			graphics.setClip(0, 0, 128, 128);
			graphics.drawImage(backBuffer,9,34,0);
		}
		
		if(hasMessage()){
			// The prompt shows during the lower half of each 512-step cycle of totalTime.
			if(((totalTime&511)<=255)){
				drawSprites[0].setPalette(2);
				drawStringById(25,64,98,33);
			}
			graphics.setClip(0, 0, 128, 26);
			graphics.setColor(0xff0000);
			fillClipped(0, 0, 128, 26);
			graphics.setColor(0);
			graphics.drawRect(0, 0, 127, 25);
			graphics.setClip(0, 0, 128, 23);
			Widget widget=drawSprites[0];
			x=4;
			y=(widget.getLineHeight()+widget.getLineGap());
			// The text moves up one line height plus gap per bannerScroll. With bannerScroll 0 it starts
			// at y=4, and the clip to 23 rows hides the lines below.
			y=x-(bannerScroll*y);
			widget.setPalette(0);
			widget.drawText(graphics,bannerText,3,y,20);
		}
		
	}

    /**
     * Box height is 4+15*(lastRow+1), so lastRow 2 gives 49 with its top at (128-49)/2 = 39. A
     * 15-pixel black strip at the bottom holds the optional left and right labels, and the method
     * returns the top y.
     */
    private static int drawDialog(int lastRow,int rightLabelId,int leftLabelId){
    	int boxHeight;
    	boxHeight=4+(15*(lastRow+1));
    	int top=(128-boxHeight)/2;
        drawGradientBar(graphics,3,top,122,boxHeight-15,boxHeight-15,0,10223616,2);
        graphics.setColor(0);
        fillRectangle(3,top+boxHeight-15,122,15);
        graphics.setColor(16777215);
        graphics.drawRect(3, top, 121, boxHeight-1);
        graphics.drawLine(3, top+boxHeight-15, 124, top+boxHeight-15);
        if(rightLabelId>=0)drawStringById(rightLabelId,116,top+boxHeight-7,10);
        if(leftLabelId>=0)drawStringById(leftLabelId,12,top+boxHeight-7,6);
		return top;
	}

    /**
     * Rows sit on a 15-pixel pitch but are 14 high, which leaves a one-pixel gap that matches the
     * dialog's row spacing.
     */
    private static void drawListRow(int yOffset,int rowIndex){
    	graphics.setColor(9276813);
    	graphics.fillRect(8,yOffset+(15*rowIndex),112,14);
    	graphics.setColor(0);
    	graphics.drawRect(8,yOffset+(15*rowIndex),111,13);
    }
	
    /**
     * Paints every second scanline from row 0, 64 lines in all.
     */
    private static void fillStripes(int color){
    	graphics.setColor(color);
    	int y = 0;
		while(y<128){
			graphics.fillRect(0,y,128,1);
			y+=1+(1*1);
		}
    }
    
    private static void addBoost(){
    	boostAccum+=256;
    }
    private static void showMessage(String str){
		// Wraps the text to 119 pixels, stores its line count in bannerLineCount and resets the scroll.
		bannerLineCount=Widget.countLines(bannerText=drawSprites[0].wrapText(str,119));
		bannerScroll=0;
	}
    private static boolean hasMessage(){
		if(bannerText==null)return false;
		return true;
	}
    private static void updateRace(int delta){
		int x;
		int y;
		// triggered is cleared before control and advance so that the mission checks below only
		// see events from this tick.
		raceUpdated=true;
		player.triggered=false;
                player.control(delta);
                player.advance(delta);

		if(hasOpponents){
                        opponent.drive(delta);
                        opponent.advance(delta);
		}
                player.collide();
		// Pool objects and the opponent move only while the player has not crashed.
		if(player.crashed==false){
			for(x=0;x<objectPool.length;x++){
				if(objectPool[x].active==false)continue;
                                objectPool[x].move();
			}
                        if(hasOpponents&&opponent.active){
                            opponent.collide();
                            opponent.move();
			}
		}
			
		// current place shown in the HUD
		if(hasOpponents)
                {
			if((raceMode==4)&&(gameOver==false))
			{
                                if(opponent.active){
					racePlace=0;
                                        if(opponent.distanceTo(player)>0)racePlace++;
				}else racePlace=1;
			}else if(gameOver==false){
				if((raceMode==0)||(raceMode==3))
				{
                                    // Modes 0 and 3 start from the opponent kind's table value and
                                    // add one when a running opponent is ahead.
                                    racePlace=BulletSprite.racerStats[opponent.slot][2];
                                    if(opponent.active&&(opponent.crashed==false)&&(opponent.distanceTo(player)>0))racePlace++;
				}else if(raceMode==1)
				{
					if(stats[20]>=placeThresholds[0])
					{
						racePlace=placeThresholds.length;
					}else {
						racePlace=0;
					}
				}else if(raceMode==2)
				{
					// Scans thresholds from the top. With three entries, exceeding
					// placeThresholds[2] gives 0 and exceeding only [0] gives 2; if none is
					// exceeded, racePlace keeps its last value.
					x=positionBase+stats[19];
					for(int i=placeThresholds.length-1;i>=0;i--){
						if(x>placeThresholds[i]){
							racePlace=placeThresholds.length-1-i;
							break;
						}
					}
				}
			}
		}else racePlace=0;
			
		if(lastPlace!=racePlace){
			dirtyFlags|=0x10;
			lastPlace=racePlace;
		}
		
		horizonY=65+(cameraOffset>>1);
		
		// Eases toward the target by delta/4096 of the gap, with delta clamped to 0..4096, so
		// delta 2048 moves halfway. The result is then limited to ±150.
		cameraLateralOffset+=((Math.min(Math.max(delta,0), 4096)*((-player.lateral>>4)-cameraLateralOffset))>>12);
		x=150;
		if(Math.abs(cameraLateralOffset)>x)cameraLateralOffset=((cameraLateralOffset>=0)?1:-1)*x;
		// Height follows five times faster than the lateral offset, with the same 4096 clamp.
		heightOffset+=((Math.min(Math.max(delta*5, 0), 4096)*(player.altitude-heightOffset))>>12);
		currentSegment=player.segment;
                // The camera sits 640+cameraDistance units behind the player in 1024-unit segments. A
                // negative result wraps to the previous segment, and to the last one at index 0.
                cameraSegmentOffset=player.segmentOffset-(640+cameraDistance);
                if(cameraSegmentOffset<0){
                    cameraSegmentOffset+=1024;
                    currentSegment--;
                    if(currentSegment<0)currentSegment+=segmentCount;
                    cameraAngle=-(segmentCurves[player.segment]*player.segmentOffset)>>10;
                    x=cameraAngle;
                    x=(BitReader.cos(512-x)<<10)>>12;
                    cameraLateral=player.lateral;
                    cameraLateral-=x;
                    x=cameraAngle+segmentCurves[player.segment];
                    cameraLateral-=(BitReader.cos(512-x)*player.segmentOffset)>>12;
		}else{
                    cameraAngle=(segmentCurves[player.segment]*(1024-player.segmentOffset))>>10;
                    x=cameraAngle;
                    cameraLateral=player.lateral;
                    cameraLateral-=(BitReader.cos(512-x)*player.segmentOffset)>>12;
		}
		cameraLateral+=cameraLateralOffset;
		// Camera pitch eases toward the segment's segmentSlopes at three times the delta rate.
		cameraSlope+=((Math.min(Math.max(delta*3, 0), 4096)*(segmentSlopes[currentSegment]-cameraSlope))>>12);
		x=segmentCurves[player.segment]*player.segmentOffset;
		x=backdropAngle+(x>>10);
		x<<=5;
		// Masks the scaled heading into 0..2047 and maps it onto 0..127. For example, a masked
		// value of 1024 gives an image offset of 64.
		x=(x/roadDepth)&2047;
                x=(128*x)>>11;
		imageOffsetX=x;
		x=segmentSlopes[player.segment]*player.segmentOffset;
		x=backdropSlope+(x>>10);
		y=((BitReader.cos(512-cameraSlope)<<11)/roadDepth)>>12;
		y+=cameraOffset;
		backdropY=baseLine+(x/roadDepth)+y;
		
		// Keeps the horizon below the 20-pixel header.
		if(backdropY<=20)
                    backdropY=21;


		// In mode 4 the opponent starts once it is within 80 units (after >>10) and takes the
		// player's current speed.
		if((raceMode==4)&&(opponent.active==false)){
			x=player.distanceTo(opponent)>>10;
			if(Math.abs(x)<80){
				opponent.active=true;
				opponent.speed=player.speed;
			}
		}
		
		// Mission scoring begins after the first lap is reached.
		if((raceMode==3)&&(player.lap>=1)){
			int playerSegment=player.segment;
			activeTrap=findTrapIndex(segmentDecor[playerSegment]&0x7ff);
			x=player.jumped&&player.triggered?1:0;
			y=player.crashed&&player.triggered?1:0;
			switch(itemKind){
				case 2:
					if(x!=0){
						missionProgress++;
						showMessage(BitReader.getString(33),4000);
					}
					if(y!=0)
					{
						missionProgress++;
					}
					break;
				case 4:{
					// Shows the speed hint on the window's start segment, then moves to the next
					// triple once the end segment is passed. It sets scriptIndex to -1 when no
					// triples remain.
					if(((scriptIndex!=-1)&&(playerSegment==scriptTable[scriptRow][1+scriptIndex])) && (scriptTable[scriptRow][scriptIndex]!=-1)){
                                                showMessage(formatMessage(BitReader.getString(34),new String[]{""+scriptTable[scriptRow][scriptIndex]}),4000);
					}
					if(
                                             (scriptIndex!=-1)&&(playerSegment>scriptTable[scriptRow][2+scriptIndex])){
						if((3+scriptIndex)<scriptTable[scriptRow].length){
							scriptIndex+=3;
							if(scriptTable[scriptRow][scriptIndex]!=-1){
								windowMinSpeed=speedToFixed(scriptTable[scriptRow][scriptIndex]);
								boostAccum=0;
							}else{
								windowMinSpeed=-1;
							}
							windowStart=scriptTable[scriptRow][1+scriptIndex];
							windowEnd=scriptTable[scriptRow][2+scriptIndex];
						}else{
							scriptIndex=-1;
							windowStart=-1;
							windowEnd=-1;
						}
					}
					// Scores at most once per window, because windowStart and windowEnd are set to -1
					// after a hit.
					if((playerSegment>=windowStart)&&(playerSegment<windowEnd)&&(scriptTable[scriptRow][scriptIndex]!=-1)&((player.speed)>=windowMinSpeed))
					{
						missionProgress++;
						pickupCounts[scriptIndex/3]++;
						showMessage(BitReader.getString(32),4000);
						addBoost();
						windowStart=-1;
						windowEnd=-1;
					}
					break;
				}
				case 6:
					// trapStates marks each trap as 0 untouched, 1 counted or 2 missed, so passing it
					// again cannot change the totals twice. Kind 7 swaps which trapTypes value
					// counts as good.
					if((scriptIndex!=-1)&&(activeTrap!=-1)){
						int trapSegment=extraSegments[activeTrap];
						int trapType=trapTypes[activeTrap];
						if((trapSegment==playerSegment)&&(trapType==1)){
							showMessage(BitReader.getString(35),4000);
							addBoost();
							if(trapStates[activeTrap]==0){
								typeOnePasses++;
								missionProgress++;
							}
							trapStates[activeTrap]=1;
						}else if((trapSegment==playerSegment)&&(trapType==0)){
							showMessage(BitReader.getString(36),4000);
							if(trapStates[activeTrap]==1){
								typeOnePasses--;
								missionProgress--;
							}
							if(trapStates[activeTrap]!=2)
							{
								typeZeroPasses++;
							}
							trapStates[activeTrap]=2;
						}
						if(typeOnePasses==trapGoal)
						{
							scriptIndex=-1;
						}
					}
					break;
				case 7:
					if((scriptIndex!=-1)&&(activeTrap!=-1)){
						int trapSegment=extraSegments[activeTrap];
						int trapType=trapTypes[activeTrap];
						if((trapSegment==playerSegment)&&(trapType==0)){
							showMessage(BitReader.getString(37),4000);
							addBoost();
							if(trapStates[activeTrap]==0){
								typeZeroPasses++;
								missionProgress++;
							}
							trapStates[activeTrap]=1;
						}else if((trapSegment==playerSegment)&&(trapType==1)){
							showMessage(BitReader.getString(38),4000);
							if(trapStates[activeTrap]==1){
								typeZeroPasses--;
								missionProgress--;
							}
							if(trapStates[activeTrap]!=2){
								typeOnePasses++;
							}
							trapStates[activeTrap]=2;
						}
						if(typeZeroPasses==trapGoal)
						{
							scriptIndex=-1;
						}
					}
					break;
			}
			
			if(player.lap>1){
				objectiveMet=isObjectiveMet();
				endRace();
				
			}else if(0L>0L&&System.currentTimeMillis()>=0L){
				objectiveMet=isObjectiveMet();
				endRace();
			}
		}
			
		// introProgress rises 3 per tick to 1000, about 334 ticks. At full it raises speed limit 1
		// to 120% of limit 2 and starts the boost once, except in modes 1 and 2. Before that the
		// limits match and any active boost is ended.
		introProgress+=3;
		if(introProgress>=1000){
			player.topSpeeds[1]=(120*player.topSpeeds[2])/100;
			introProgress=1000;
			if((raceMode==2)||(raceMode==1)||(BulletSprite.boosted))
                            return;
                        BulletSprite.boosted=true;
                        startTimer();
                        return;
		}
		if(introProgress<0)introProgress=0;
		player.topSpeeds[1]=player.topSpeeds[2];
		if((raceMode==2)||(raceMode==1)||(BulletSprite.boosted==false))return;
                BulletSprite.endBoost();
	}


/*
 * Renders one frame of a pseudo-3D road onto a 128-pixel-wide screen from per-segment track
 * tables. drawRoad works in three passes. First it walks eight track segments ahead of the camera
 * and projects each one into screen position, width and scale, kept in shared static arrays. Then
 * it paints the backdrop and paints road, walls and roadside strips row by row from near to far,
 * narrowing a visible window as it goes. Last it draws decorations and sprites from far to near,
 * followed by weather particles and streak lines. All state lives in static fields, so graphics
 * must be set before drawRoad runs, and values stored at index 8 carry over into the next frame.
 */

/**
 * Every field is static, so all instances share one camera, track and sprite set. drawRoad reads
 * and writes these fields directly and takes no parameters.
 */

    private static int fogColor;
    private static int lastSegment;
    private static int particleShift;
    private static int weatherMode;
    private static int blockGap;
    private static int blockShadeWeight;
    private static int blockLightWeight;
    private static int wallColorEven;
    private static int wallColorOdd;
    /**
     * Five pairs of a random angle (0 to 2048) and a random length bonus (0 to 50), refreshed
     * every frame while boostActive is set, for the radial streak lines.
     */
    private static int[][] streakLines = new int[5][2];
    private static byte[] particleColorIndex;
    private static byte[] particleVx;
    private static byte[] particleVy;
    private static int weatherSegment;
    private static int weatherAmount;
    
    /**
     * Draws the whole 3D scene into graphics, inside the band from row 20 to row 128. Its result
     * is both the painted pixels and the per-row arrays, index 8 values and clipBottom left for
     * the next frame and for the drawing helpers it calls.
     */
    private static void drawRoad() {
        int lastX = 0;
        int lastDepth = 0;
        int lastY = 0;
        // The walk starts at currentSegment with cameraAngle as its initial heading. Start x and
        // depth are negated from the player position and cameraSegmentOffset, so the camera sits at the origin.
        int segment = GameScreen.currentSegment;
        int angle = GameScreen.cameraAngle;
        int slope = GameScreen.segmentSlopes[segment] - GameScreen.cameraSlope;
        int worldX = -GameScreen.cameraLateral;
        int worldZ = -GameScreen.cameraSegmentOffset;
        final int startY = -GameScreen.cameraHeight;
        // The camera is raised by the player's altitude weighted by the sine-table value at 512
        // minus the player segment's relative slope. When the player's segment differs from
        // currentSegment, another quarter of that segment's value is added, because << 10 >> 12
        // divides by 4.
        int lift = GameScreen.player.altitude * BitReader.cos(512 - (GameScreen.segmentSlopes[GameScreen.player.segment] - GameScreen.cameraSlope)) >> 12;
        if (GameScreen.player.segment != GameScreen.currentSegment) {
            lift += BitReader.cos(512 - (GameScreen.segmentSlopes[GameScreen.currentSegment] - GameScreen.cameraSlope)) << 10 >> 12;
        }
        int worldY = startY - (lift + GameScreen.heightOffset);
        // Full road width in world units, since roadHalfWidth is the half width.
        final int roadWidth = GameScreen.roadHalfWidth << 1;
        // project the next eight road rows into screen space
        int step;
        // Projects eight segments. Each step records the segment's start point and direction, then
        // advances by the direction components scaled by 1024/4096. The arrays therefore need a
        // ninth entry for the far end handled after the loop.
        for (step = 0; step < ROAD_ROWS; ++step) {
            GameScreen.rowSpriteCounts[step] = 0;
            GameScreen.rowColliderCounts[step] = 0;
            final int dx = -BitReader.cos(512 - angle);
            GameScreen.rowAngles[step] = angle;
            final int dz = BitReader.cos(angle) * BitReader.cos(slope) >> 12;
            final int dy = BitReader.cos(512 - slope);
            GameScreen.rowSegments[step] = segment;
            GameScreen.rowWorldX[step] = worldX;
            GameScreen.rowWorldZ[step] = worldZ;
            GameScreen.rowWorldY[step] = worldY;
            GameScreen.rowDirX[step] = dx;
            GameScreen.rowDirZ[step] = dz;
            GameScreen.rowDirY[step] = dy;
            // Start of this row's left edge, and the pre-step position, kept so the row can be
            // clipped against the near plane.
            int prevX = worldX - GameScreen.roadHalfWidth;
            int prevZ = worldZ;
            int prevY = worldY;
            worldX += dx << 10 >> 12;
            worldZ += dz << 10 >> 12;
            worldY += dy << 10 >> 12;
            lastX = worldX - GameScreen.roadHalfWidth;
            lastDepth = worldZ;
            lastY = worldY;
            // Both cleared first so that a row whose far end never passes depth 500 stays marked
            // as not visible.
            GameScreen.rowScreenWidths[step] = 0;
            GameScreen.rowScales[step] = 0;
            if (lastDepth >= 500) {
                // When only the far end is past depth 500, the near end is slid along the segment
                // to depth 500. For example, prevZ 300 and lastDepth 700 give a factor of 200/400,
                // so x and y move halfway.
                if (prevZ < 500) {
                    // clip the row against the near plane
                    prevX = (lastX - prevX) * (500 - prevZ) / (lastDepth - prevZ) + prevX;
                    prevY = (lastY - prevY) * (500 - prevZ) / (lastDepth - prevZ) + prevY;
                    prevZ = 500;
                }
                // Depth is at least 500 here, so the division is always defined.
                final int scale = (GameScreen.focalLength << 12) / prevZ;
                final int screenY = GameScreen.horizonY - (prevY * scale >> 12);
                int screenX = 64 + (prevX * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounds screen y up to an even row, since the road is painted in 2-pixel scanline
                // pairs: 37 becomes 38, and 38 stays 38.
                final int evenY = screenY + 1 & ~1;
                // Widths are clamped. For a very negative width, half the excess is applied to the
                // left edge.
                if (width < -150) {
                    screenX += width - -150 >> 1;
                    width = -150;
                }
                else if (width > 800) {
                    // Shrinks a row wider than 800 back to 800 while moving its left edge. Half
                    // the excess keeps the centre, and the rest shifts with cameraLateral. For
                    // example, width 1000 with cameraLateral 0 gives excess 200 and moves the left
                    // edge right by 100.
                    final int excess = width - 800;
                    screenX += (excess >> 1) + excess * GameScreen.cameraLateral / (GameScreen.roadHalfWidth << 1);
                    width = 800;
                }
                GameScreen.rowScreenX[step] = screenX;
                GameScreen.rowScreenY[step] = evenY;
                GameScreen.rowScreenWidths[step] = width;
                GameScreen.rowScales[step] = scale;
            }
            // Wraps to segment 0 so the projection continues across the track's start.
            if (++segment >= GameScreen.segmentCount) {
                segment = 0;
            }
            angle += GameScreen.segmentCurves[segment];
            slope = GameScreen.segmentSlopes[segment] - GameScreen.cameraSlope;
        }
        // Projects the far end of the eighth row into slot 8, so row 7 has a top edge to
        // interpolate toward. Zero depth is excluded to avoid a division by zero, and this slot is
        // not clamped at 800.
        if (lastDepth != 0) {
            final int scale = (GameScreen.focalLength << 12) / lastDepth;
            final int screenY = GameScreen.horizonY - (lastY * scale >> 12);
            int screenX = 64 + (lastX * scale >> 12);
            int width = roadWidth * scale >> 12;
            final int evenY = screenY + 1 & ~1;
            GameScreen.rowWorldX[step] = worldX;
            GameScreen.rowWorldZ[step] = worldZ;
            GameScreen.rowWorldY[step] = worldY;
            if (width < -150) {
                screenX += width - -150 >> 1;
                width = -150;
            }
            GameScreen.rowScreenX[step] = screenX;
            GameScreen.rowScreenY[step] = evenY;
            GameScreen.rowScreenWidths[step] = width;
            GameScreen.rowScales[step] = scale;
        }
        else {
            GameScreen.rowScreenWidths[step] = 0;
        }
        // windowWidths[8] and clipBottom still hold the previous frame's values here. The backdrop
        // is drawn only when the last frame left visible sky, or when redraw forces it.
        if (GameScreen.windowWidths[8] > 0 || GameScreen.redraw) {
            int height = GameScreen.backdropImage.getHeight();
            int bottom;
            if ((bottom = GameScreen.backdropY + height) > GameScreen.clipBottom) {
                height = GameScreen.clipBottom - GameScreen.backdropY;
                bottom = GameScreen.clipBottom;
            }
            // Fills from row 20 down to the image top, or down to clipBottom if that comes first.
            if (GameScreen.backdropY > 20) {
                GameScreen.graphics.setColor(GameScreen.accentColor);
                GameScreen.graphics.fillRect(0, 20, 128, Math.min(GameScreen.backdropY, GameScreen.clipBottom) - 20);
            }
            GameScreen.graphics.setColor(GameScreen.skyBottomColor);
            // The image is drawn at imageOffsetX and again 128 pixels to its left, so a horizontal
            // scroll wraps without a gap. The clip then returns to the 20-to-128 band.
            if (height > 0) {
                GameScreen.graphics.setClip(0, GameScreen.backdropY, 128, height);
                GameScreen.graphics.drawImage(GameScreen.backdropImage, GameScreen.imageOffsetX, GameScreen.backdropY, 20);
                GameScreen.graphics.drawImage(GameScreen.backdropImage, GameScreen.imageOffsetX - 128, GameScreen.backdropY, 20);
                GameScreen.graphics.setClip(0, 20, 128, 108);
            }
            // Below the image, groundColor fills whatever the previous road left uncovered.
            if (bottom < GameScreen.clipBottom) {
                GameScreen.graphics.setColor(GameScreen.groundColor);
                GameScreen.graphics.fillRect(0, bottom, 128, GameScreen.clipBottom - bottom);
            }
        }
        // These carry between rows: lane counts of the previous row, wall or strip edges, whether
        // a wall or strip run has started, and which sides it covers.
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        boolean edgeStarted = false;
        boolean leftWall = false;
        boolean rightWall = false;
        int paintSegment = GameScreen.currentSegment;
        // Starts the visible window at the full band: bottom 128, left 0, width 128. Rows only
        // shrink it.
        GameScreen.clipBottom = 128;
        int topY = 128;
        int left = 0;
        int spanWidth = 128;
        int right = 128;
        GameScreen.graphics.setColor(16711680);
        // Rows run from nearest (0) to farthest (7), so nearer rows claim the screen first and
        // farther rows are clipped to what remains.
        for (int row = 0; row < 8; ++row) {
            boolean leftDone = false;
            boolean rightDone = false;
            // Unprojected rows still advance paintSegment so that it stays aligned with rowSegments.
            if (GameScreen.rowScreenWidths[row] == 0) {
                if (++paintSegment >= GameScreen.segmentCount) {
                    paintSegment = 0;
                }
            }
            else {
                // Saves the window as it stood before this row, for use when clipping this row's
                // road scanlines.
                GameScreen.windowTops[row] = topY;
                GameScreen.windowLefts[row] = left;
                GameScreen.windowWidths[row] = spanWidth;
                final int x0 = GameScreen.rowScreenX[row];
                final int y0 = GameScreen.rowScreenY[row];
                final int w0 = GameScreen.rowScreenWidths[row];
                final int x1 = GameScreen.rowScreenX[row + 1];
                int y1 = GameScreen.rowScreenY[row + 1];
                final int w1 = GameScreen.rowScreenWidths[row + 1];
                // Open road edges are found by cutting the blocked lanes off each end of the full
                // width.
                final int leftLanes = GameScreen.segmentFlags[paintSegment] >> 2 & 0x3;
                final int rightLanes = GameScreen.segmentFlags[paintSegment] >> 4 & 0x3;
                int roadX0;
                int roadX1;
                int roadW0;
                int roadW1;
                // No blocked lanes: the drivable area is the full width.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadX0 = x0;
                    roadX1 = x1;
                    roadW0 = w0;
                    roadW1 = w1;
                }
                else if (leftLanes + rightLanes >= GameScreen.laneCount) {
                    // Every lane blocked: the open area collapses to zero width at the road's
                    // centre.
                    roadX0 = x0 + (w0 >> 1);
                    roadX1 = x1 + (w1 >> 1);
                    roadW0 = 0;
                    roadW1 = 0;
                }
                else {
                    // For example, w0 120 with laneCount 4, leftLanes 1 and rightLanes 1 gives
                    // lane0 30, so the area starts 30 pixels in and is 60 wide.
                    final int lane0 = w0 / GameScreen.laneCount;
                    final int lane1 = w1 / GameScreen.laneCount;
                    final int skip0 = lane0 * leftLanes;
                    final int skip1 = lane1 * leftLanes;
                    roadX0 = x0 + skip0;
                    roadW0 = w0 - (skip0 + lane0 * rightLanes);
                    roadX1 = x1 + skip1;
                    roadW1 = w1 - (skip1 + lane1 * rightLanes);
                }
                // A change in lane layout ends the current wall or strip run, so the next one
                // starts afresh at the screen edge.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    edgeStarted = false;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                final byte flags = GameScreen.segmentShades[paintSegment];
                // Paints only rows whose near end is at or below row 20 and whose far end is at or
                // above row 128, so the row lies in the band.
                if (y0 >= 20 && y1 <= 128) {
                    if ((flags & 0xC0) == 0x80) {
                        // tunnel walls
                        if (!edgeStarted) {
                            // Wall sides are taken from flags only at the start of a run and then
                            // kept for the following rows.
                            leftWall = (flags & 0x1) != 0x0;
                            rightWall = (flags & 0x2) != 0x0;
                        }
                        // Alternates two colours by segment parity, giving banded walls. Grass and
                        // strips use the same rule.
                        final int wallColor = ((paintSegment & 0x1) == 0x0) ? GameScreen.wallColorEven : GameScreen.wallColorOdd;
                        GameScreen.graphics.setColor(wallColor);
                        final int wallBottom = GameScreen.clipBottom;
                        // The left wall fills from the screen edge (or the window's left) to the
                        // open area's left edge, and the window's left edge then moves to where
                        // the wall ends.
                        if (leftWall) {
                            int from;
                            int to;
                            if (roadX0 < roadX1) {
                                from = roadX0;
                                to = roadX1;
                            }
                            else {
                                from = roadX1;
                                to = roadX0;
                                // When the far edge lies left of the near edge, this row's saved
                                // window is widened to start at the nearer edge.
                                if (roadX0 > left) {
                                    GameScreen.windowWidths[row] += GameScreen.windowLefts[row] - to;
                                    GameScreen.windowLefts[row] = to;
                                }
                            }
                            if (to > right) {
                                to = right;
                            }
                            if (to > left) {
                                // The first row of a run, or row 0, extends the wall to the screen
                                // edge so no gap remains at the side.
                                if (!edgeStarted || row == 0) {
                                    from = 0;
                                }
                                if (from < left) {
                                    from = left;
                                }
                                GameScreen.graphics.fillRect(from, 20, to - from, wallBottom - 20);
                                // Narrows the window: left moves to the wall's inner edge, and
                                // spanWidth loses the same amount.
                                spanWidth += left - to;
                                left = to;
                            }
                            leftDone = true;
                        }
                        // Mirror of the left wall: fills from the open area's right edge to the
                        // window's right, then cuts spanWidth back to that edge.
                        if (rightWall) {
                            int to = roadX0 + roadW0;
                            int from;
                            // The nearer and farther right edges are ordered. When swapped and
                            // still inside the window, this row's saved width is reduced to the
                            // near edge.
                            if ((from = roadX1 + roadW1) > to) {
                                final int swap = to;
                                to = from;
                                from = swap;
                                if (swap < right) {
                                    GameScreen.windowWidths[row] = from - GameScreen.windowLefts[row];
                                }
                            }
                            if (from < left) {
                                from = left;
                            }
                            if (from < right) {
                                if (!edgeStarted || row == 0) {
                                    to = 128;
                                }
                                if (to > right) {
                                    to = right;
                                }
                                GameScreen.graphics.fillRect(from, 20, to - from, wallBottom - 20);
                                spanWidth = from - left;
                            }
                            rightDone = true;
                        }
                        // Later rows of the same run keep the wall sides chosen above and do not
                        // extend to the screen edge.
                        edgeStarted = true;
                    }
                    // The right side of the window is always derived from left plus spanWidth
                    // after any wall changes.
                    right = left + spanWidth;
                    // A far end that projects below its near end (the road falling away) paints
                    // nothing. It only lowers the window's top for this row.
                    if (y0 < y1) {
                        if (y0 < topY) {
                            topY = y0 + 1;
                        }
                        GameScreen.windowTops[row] = topY;
                    }
                    else if (y0 >= y1) {
                        int scanY = y0;
                        // The starting scanline is pulled above clipBottom so that nearer, already
                        // painted rows are not overdrawn. It is capped at 126, the last 2-pixel
                        // pair.
                        if (y0 >= GameScreen.clipBottom) {
                            scanY = GameScreen.clipBottom - 2;
                        }
                        else if (scanY >= 128) {
                            scanY = 126;
                        }
                        // The far end is clamped to row 20, the top of the play band.
                        if (y1 < 20) {
                            y1 = 20;
                        }
                        // Painting needs at least one scanline pair and a window of positive
                        // width.
                        if (scanY >= y1 && GameScreen.windowWidths[row] > 0) {
                            final int grassColor = ((paintSegment & 0x1) == 0x0) ? GameScreen.edgeColor : GameScreen.stripeColor;
                            if ((flags & 0xC0) == 0x40) {
                                // roadside strips
                                final int kind = flags & 0xF;
                                // Strip colour alternates per segment, and strip width comes from
                                // the strip kind.
                                final int sideColor = GameScreen.zoneColors[kind][paintSegment & 0x1];
                                final int sideWidth = GameScreen.zonePositions[kind];
                                final int nextScale = GameScreen.rowScales[row + 1];
                                // At the start of a strip run, this row's near-end outer edges are
                                // placed one projected strip width outside the open area, and the
                                // sides to draw are taken from zoneTypes.
                                if (!edgeStarted) {
                                    leftWall = false;
                                    rightWall = false;
                                    final byte sides = GameScreen.zoneTypes[kind];
                                    // Projected strip width at this row: for example, sideWidth
                                    // 200 with scale 2048 gives 100 pixels.
                                    final int margin = sideWidth * GameScreen.rowScales[row] >> 12;
                                    if ((sides & 0x1) != 0x0) {
                                        leftEdge = roadX0 - margin;
                                        leftWall = true;
                                    }
                                    if ((sides & 0x2) != 0x0) {
                                        rightEdge = roadX0 + roadW0 + margin;
                                        rightWall = true;
                                    }
                                    edgeStarted = true;
                                }
                                // Strip width projected at the next row's scale, used for this
                                // row's far edge.
                                final int nextMargin = sideWidth * nextScale >> 12;
                                int leftLimit = 0;
                                // With no open area at either end, the strip colour fills the
                                // whole row band.
                                if (roadW0 == 0 && roadW1 == 0) {
                                    GameScreen.graphics.setColor(sideColor);
                                    GameScreen.graphics.fillRect(0, y1, 128, y0 - y1);
                                    leftDone = true;
                                    rightDone = true;
                                }
                                else {
                                    if (leftWall) {
                                        final int oldEdge = leftEdge;
                                        final int newEdge;
                                        // The far edge becomes the stored edge, so the next row's
                                        // strip starts exactly where this one ends.
                                        leftEdge = newEdge = roadX1 - nextMargin;
                                        final int fillColor = sideColor;
                                        final int shoulderColor = grassColor;
                                        final int clipLeft = left;
                                        final int topRow = y1;
                                        final int bottomRow = y0;
                                        final int nearEdge = roadX1 + 4;
                                        final int farEdge = roadX0 + 4;
                                        int topX = newEdge;
                                        int bottomX = oldEdge;
                                        int bottomCutY = bottomRow;
                                        int cornerX;
                                        int cornerY;
                                        int apexX;
                                        // When the far edge lies right of the near edge, the
                                        // slanted side runs to the lower left. If it crosses the
                                        // window's left, the crossing row is computed: topRow 60,
                                        // bottomRow 80, topX 30, bottomX 10 and clipLeft 20 give a
                                        // cut at 71.
                                        if (topX > bottomX) {
                                            if (bottomX < clipLeft) {
                                                bottomCutY = topRow + (bottomRow - topRow) * (clipLeft - topX) / (bottomX - topX) + 1;
                                                bottomX = clipLeft;
                                            }
                                            cornerX = bottomX;
                                            cornerY = topRow;
                                            apexX = topX;
                                        }
                                        else {
                                            if (topX < clipLeft) {
                                                topX = clipLeft;
                                            }
                                            cornerX = topX;
                                            cornerY = bottomRow;
                                            apexX = bottomX;
                                        }
                                        int max;
                                        // The shoulder rectangle is filled only when the road edge
                                        // plus 4 lies inside the window. Then the slanted part is
                                        // drawn with drawFilledTriangle using the three corner points, and
                                        // the strip colour fills from the window's left to the
                                        // corner.
                                        if ((max = Math.max(farEdge, nearEdge)) > clipLeft) {
                                            if (max > apexX) {
                                                GameScreen.graphics.setColor(shoulderColor);
                                                GameScreen.graphics.fillRect(cornerX, topRow, max - cornerX, bottomRow - topRow);
                                            }
                                            GameScreen.graphics.setColor(fillColor);
                                            if (apexX > clipLeft) {
                                                drawFilledTriangle(bottomX, bottomCutY, topX, topRow, cornerX, cornerY);
                                            }
                                            if (cornerX > clipLeft) {
                                                GameScreen.graphics.fillRect(clipLeft, topRow, cornerX - clipLeft, bottomRow - topRow);
                                            }
                                        }
                                        leftDone = true;
                                        // Lowest x the right strip's shoulder may start at, so it
                                        // never paints over the left strip.
                                        leftLimit = Math.max(roadX0, roadX1);
                                    }
                                    // Mirror of the left strip, using the right edges and the
                                    // window's right side.
                                    if (rightWall) {
                                        final int oldEdge = rightEdge;
                                        final int newEdge;
                                        rightEdge = newEdge = roadX1 + roadW1 + nextMargin;
                                        final int fillColor = sideColor;
                                        final int shoulderColor = grassColor;
                                        final int clipRight = right;
                                        final int minLeft = leftLimit;
                                        final int topRow = y1;
                                        final int bottomRow = y0;
                                        final int nearEdge = roadX1 + roadW1 - 4;
                                        final int farEdge = roadX0 + roadW0 - 4;
                                        int topX = newEdge;
                                        int bottomX = oldEdge;
                                        int bottomCutY = bottomRow;
                                        int cornerX;
                                        int apexX;
                                        int cornerY;
                                        // When the far edge lies left of the near edge, the slant
                                        // runs to the lower right, and a near edge past the
                                        // window's right is cut at the row where it crosses.
                                        if (topX < bottomX) {
                                            if (bottomX > clipRight) {
                                                bottomCutY = topRow + (bottomRow - topRow) * (clipRight - topX) / (bottomX - topX) + 1;
                                                bottomX = clipRight;
                                            }
                                            cornerX = bottomX;
                                            apexX = topX;
                                            cornerY = topRow;
                                        }
                                        else {
                                            if (topX > clipRight) {
                                                topX = clipRight;
                                            }
                                            cornerX = topX;
                                            apexX = bottomX;
                                            cornerY = bottomRow;
                                        }
                                        int min;
                                        // The shoulder starts 4 pixels inside the road's right
                                        // edge and is clamped to minLeft before filling up to the
                                        // corner.
                                        if ((min = Math.min(farEdge, nearEdge)) < clipRight) {
                                            if (min < apexX) {
                                                GameScreen.graphics.setColor(shoulderColor);
                                                if (min < minLeft) {
                                                    min = minLeft;
                                                }
                                                GameScreen.graphics.fillRect(min, topRow, cornerX - min, bottomRow - topRow);
                                            }
                                            GameScreen.graphics.setColor(fillColor);
                                            if (apexX < clipRight) {
                                                drawFilledTriangle(bottomX, bottomCutY, topX, topRow, cornerX, cornerY);
                                            }
                                            if (cornerX < clipRight) {
                                                GameScreen.graphics.fillRect(cornerX, topRow, clipRight - cornerX, bottomRow - topRow);
                                            }
                                        }
                                        rightDone = true;
                                    }
                                }
                            }
                            // Where no wall or strip covered a side, grass fills from the window
                            // edge to 4 pixels past the road edge. The road lines drawn afterwards
                            // then overlap it with no gap.
                            if (!leftDone) {
                                final int min = Math.min(Math.max(roadX0, roadX1) + 4, right);
                                if (left < min) {
                                    GameScreen.graphics.setColor(grassColor);
                                    GameScreen.graphics.fillRect(left, y1, min - left, y0 - y1);
                                }
                            }
                            if (!rightDone) {
                                // Right-side grass starts 4 pixels inside the narrower right road
                                // edge and never left of the window.
                                final int max = Math.max(Math.min(roadX0 + roadW0, roadX1 + roadW1) - 4, left);
                                if (right > max) {
                                    GameScreen.graphics.setColor(grassColor);
                                    GameScreen.graphics.fillRect(max, y1, right - max, y0 - y1);
                                }
                            }
                            // 16.16 fixed-point interpolation of road position and width per scanline
                            final int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
                            // In this branch y1 <= y0, so y1 - y0 - 1 is at most -1 and never
                            // zero. For example, x0 10, x1 40, y0 100 and y1 80 give a step of
                            // about -1.43 pixels per row, so stepping up two rows adds about 2.86.
                            final int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
                            // Starts interpolation at scanY, which may already be above y0 because
                            // of clipping.
                            int rowX = (x0 << 16) + (scanY - y0) * stepX;
                            int rowW = (w0 << 16) + (scanY - y0) * stepW;
                            // Scanlines go up two rows at a time, so each loop moves by two steps.
                            final int stepX2 = stepX << 1;
                            final int stepW2 = stepW << 1;
                            // When every lane is blocked, no road lines are drawn and clipBottom
                            // jumps straight to the far end.
                            if (leftLanes + rightLanes < GameScreen.laneCount) {
                                // Paints bottom-up in 2-pixel lines from scanY to the far end.
                                while (scanY >= y1) {
                                    final int lineWidth;
                                    final int fullWidth = lineWidth = rowW >> 16;
                                    final int lineX = rowX >> 16;
                                    // Each line's open area is recomputed from its own
                                    // interpolated width, as in the per-row split.
                                    final int leftSkip = lineWidth / GameScreen.laneCount * leftLanes;
                                    int drawX = lineX + leftSkip;
                                    int drawW = fullWidth - (leftSkip + lineWidth / GameScreen.laneCount * rightLanes);
                                    // The line is clipped to this row's saved window using the
                                    // left edge and width recorded before walls narrowed it.
                                    final int overLeft = drawX - GameScreen.windowLefts[row];
                                    final int laneStart = drawX;
                                    if (overLeft < 0) {
                                        drawW += overLeft;
                                        drawX = GameScreen.windowLefts[row];
                                    }
                                    final int overRight;
                                    if ((overRight = GameScreen.windowLefts[row] + GameScreen.windowWidths[row] - (drawX + drawW)) < 0) {
                                        drawW += overRight;
                                    }
                                    // Road and marking colours fade toward lineColor for lines wider
                                    // than trackParams[6], reaching a weight of 256 at width 800.
                                    // Lines narrower than trackParams[5] fade toward groundColor,
                                    // reaching 256 at width -150.
                                    int surface = GameScreen.roadColor;
                                    int marking = GameScreen.laneColor;
                                    final int farLimit = GameScreen.trackParams[6];
                                    final int nearLimit = GameScreen.trackParams[5];
                                    if (lineWidth >= farLimit) {
                                        final int fade = (lineWidth - farLimit << 8) / (800 - farLimit);
                                        surface = blendColor(GameScreen.lineColor, surface, fade);
                                        marking = blendColor(GameScreen.lineColor, marking, fade);
                                    }
                                    else if (lineWidth <= nearLimit) {
                                        final int fade = (nearLimit - lineWidth << 8) / (nearLimit - -150);
                                        surface = blendColor(GameScreen.groundColor, surface, fade);
                                        marking = blendColor(GameScreen.groundColor, marking, fade);
                                    }
                                    GameScreen.graphics.setColor(surface);
                                    fillClipped(drawX, scanY, drawW, 2);
                                    // Number of open lanes. Markings are drawn only between open
                                    // lanes, and only on odd segments, which makes them dashed.
                                    final int lanes = GameScreen.laneCount - leftLanes - rightLanes;
                                    if (GameScreen.rowSegments[row] % 2 == 1 && lanes > 1) {
                                        GameScreen.graphics.setColor(marking);
                                        int laneWidth;
                                        int markWidth;
                                        // Marking width is a tenth of a lane, at least 1. For
                                        // example, width 200 with 4 lanes gives lanes of 50 and
                                        // marks 5 wide centred at 50, 100 and 150 from the
                                        // unclipped open-area start.
                                        if ((markWidth = (laneWidth = lineWidth / GameScreen.laneCount) / 10) < 1) {
                                            markWidth = 1;
                                        }
                                        for (int mark = 1; mark < lanes; ++mark) {
                                            fillClipped(laneStart + laneWidth * mark - markWidth / 2, scanY, markWidth, 2);
                                        }
                                    }
                                    scanY -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }
                                // Records the last painted line as the new bottom, so farther rows
                                // stop above it.
                                GameScreen.clipBottom = scanY + 2;
                            }
                            else {
                                GameScreen.clipBottom = y1;
                            }
                        }
                    }
                }
                // Advances to the next row's segment with the same wrap as the projection loop.
                if (++paintSegment >= GameScreen.segmentCount) {
                    paintSegment = 0;
                }
                // Flag 0x20 ends the current wall or strip run after this row.
                if ((flags & 0x20) != 0x0) {
                    edgeStarted = false;
                }
            }
        }
        // Stores the final window in slot 8. The next frame reads windowWidths[8] to decide
        // whether the backdrop is needed.
        GameScreen.windowLefts[8] = left;
        GameScreen.windowWidths[8] = spanWidth;
        // Sorting runs after painting and after rowSpriteCounts were zeroed in the projection loop.
        // The lists are drawn in the far-to-near pass below.
        for (int index = 0; index < GameScreen.objectPool.length; ++index) {
            sortSprite(GameScreen.objectPool[index]);
        }
        // The opponent is sorted only when hasOpponents is set and its slot is non-negative.
        if (GameScreen.hasOpponents && GameScreen.opponent.slot >= 0) {
            sortSprite(GameScreen.opponent);
        }
        sortSprite(GameScreen.player);
        // roadside objects, far to near
        for (int row = 7; row >= 0; --row) {
            // Runs from far (7) to near (0), so nearer decorations and sprites are drawn over
            // farther ones.
            final int rowSegment = GameScreen.rowSegments[row];
            final int rowX = GameScreen.rowWorldX[row];
            final int rowDepth = GameScreen.rowWorldZ[row];
            final int rowY = GameScreen.rowWorldY[row];
            final int rowScale = GameScreen.rowScales[row];
            int fog;
            // Fog weight grows from 0 at fogStart to 256 at depth 8192. For example, fogStart 4096
            // and depth 6144 give 128.
            if (rowDepth > GameScreen.fogStart) {
                fog = (rowDepth - GameScreen.fogStart << 8) / (8192 - GameScreen.fogStart);
            }
            else {
                fog = 0;
            }
            // The banner is drawn only on segment 0 and only past depth 500.
            if (rowSegment == 0 && rowDepth > 500) {
                // checkered start line banner
                final int bannerTop = rowY + 800;
                // The banner spans world heights 500 to 800 above the row and matches the road's
                // projected width.
                final int bannerBottom = rowY + 500;
                final int bannerLeft;
                final int bannerRight = (bannerLeft = GameScreen.rowScreenX[row]) + GameScreen.rowScreenWidths[row];
                final int screenTop = GameScreen.horizonY - (bannerTop * rowScale >> 12);
                final int screenBottom = GameScreen.horizonY - (bannerBottom * rowScale >> 12);
                // Two bands of eight cells. Parity starts at the band index and flips on each
                // cell, so neighbouring cells in both directions alternate colour.
                for (int band = 0; band < 2; ++band) {
                    int parity = band & 0x1;
                    for (int cell = 0; cell < 8; ++cell) {
                        if (parity == 0) {
                            GameScreen.graphics.setColor(0);
                        }
                        else {
                            GameScreen.graphics.setColor(16777215);
                        }
                        // When screen is 47, the banner is drawn 15 pixels lower.
                        if (GameScreen.screen == 47) {
                            fillClipped(((bannerRight - bannerLeft) * cell >> 3) + bannerLeft, ((screenBottom - screenTop) * band >> 1) + screenTop + 15, (bannerRight - bannerLeft >> 3) + 1, (screenBottom - screenTop >> 1) + 1);
                        }
                        else {
                            fillClipped(((bannerRight - bannerLeft) * cell >> 3) + bannerLeft, ((screenBottom - screenTop) * band >> 1) + screenTop, (bannerRight - bannerLeft >> 3) + 1, (screenBottom - screenTop >> 1) + 1);
                        }
                        parity = (parity + 1 & 0x1);
                    }
                }
            }
            final short decor;
            // Decorations are drawn only on projected rows past depth 500. The top nibble of the
            // code selects one of three drawing styles below.
            if ((decor = GameScreen.segmentDecor[rowSegment]) != 0 && rowDepth > 500) {
                // Row 0 is skipped for vector shapes.
                if ((decor & 0xF000) == 0x3000 && row != 0 && row < 15) {
                    // vector shape made of colour, box, triangle and line commands
                    final boolean mirrored = (decor & 0x800) != 0x0;
                    final int shape = decor & 0x7FF;
                    int color = 0;
                    // Commands run in order. A colour command sets the colour for the following
                    // box, triangle and line commands, and the colour starts at 0.
                    for (int part = 0; part < GameScreen.objectPartCounts[shape]; ++part) {
                        final short[] command;
                        // A colour command packs red, green and blue in elements 1, 2 and 3.
                        if ((command = GameScreen.objectParts[shape][part])[0] == 0) {
                            color = command[3] + (command[2] << 8) + (command[1] << 16);
                        }
                        else if (command[0] == 1) {
                            // A box is x offset, y offset, width and height relative to this row's
                            // centre and height. Mirroring negates the offset and extends the box
                            // leftward.
                            int boxRight;
                            int boxLeft;
                            if (mirrored) {
                                boxLeft = (boxRight = -command[1] + rowX) - command[3];
                            }
                            else {
                                boxRight = (boxLeft = command[1] + rowX) + command[3];
                            }
                            final int boxBottom;
                            // The box top is its bottom plus its height, so positive heights rise
                            // above the road.
                            final int boxTop = (boxBottom = command[2] + rowY) + command[4];
                            final int screenLeft = 64 + (boxLeft * rowScale >> 12);
                            int screenRight = 64 + (boxRight * rowScale >> 12);
                            final int screenTop = GameScreen.horizonY - (boxTop * rowScale >> 12);
                            final int screenBottom = GameScreen.horizonY - (boxBottom * rowScale >> 12);
                            // A box is at least one pixel wide, even when projection collapses it.
                            if (screenRight <= screenLeft) {
                                screenRight = screenLeft + 1;
                            }
                            GameScreen.graphics.setColor(color);
                            fillClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        }
                        else if (command[0] == 2) {
                            // In a triangle, each point's y field carries a row offset in its top
                            // bits (>> 14) and a height in its low 13 bits. Points can therefore
                            // sit on nearby rows and follow the road's curve.
                            final int row0 = row + (command[2] >> 14);
                            final int row1 = row + (command[4] >> 14);
                            final int row2 = row + (command[6] >> 14);
                            // All three rows must be inside the projected range and have a nonzero
                            // scale, or the triangle is skipped.
                            if (row0 < 8 && row1 < 8 && row2 < 8) {
                                final int scale0 = GameScreen.rowScales[row0];
                                final int scale1 = GameScreen.rowScales[row1];
                                final int scale2 = GameScreen.rowScales[row2];
                                if (scale0 != 0 && scale1 != 0 && scale2 != 0) {
                                    // Each point uses its own row's height and centre and its own
                                    // scale, unlike boxes, which use this row only.
                                    final int pointY0 = (command[2] & 0x1FFF) + GameScreen.rowWorldY[row0];
                                    final int pointY1 = (command[4] & 0x1FFF) + GameScreen.rowWorldY[row1];
                                    final int pointY2 = (command[6] & 0x1FFF) + GameScreen.rowWorldY[row2];
                                    int pointX0;
                                    int pointX1;
                                    int pointX2;
                                    if (mirrored) {
                                        pointX0 = -command[1] + GameScreen.rowWorldX[row0];
                                        pointX1 = -command[3] + GameScreen.rowWorldX[row1];
                                        pointX2 = -command[5] + GameScreen.rowWorldX[row2];
                                    }
                                    else {
                                        pointX0 = command[1] + GameScreen.rowWorldX[row0];
                                        pointX1 = command[3] + GameScreen.rowWorldX[row1];
                                        pointX2 = command[5] + GameScreen.rowWorldX[row2];
                                    }
                                    final int screenX0 = 64 + (pointX0 * scale0 >> 12);
                                    final int screenX1 = 64 + (pointX1 * scale1 >> 12);
                                    final int screenX2 = 64 + (pointX2 * scale2 >> 12);
                                    final int screenY0 = GameScreen.horizonY - (pointY0 * scale0 >> 12);
                                    final int screenY1 = GameScreen.horizonY - (pointY1 * scale1 >> 12);
                                    final int screenY2 = GameScreen.horizonY - (pointY2 * scale2 >> 12);
                                    GameScreen.graphics.setColor(color);
                                    drawFilledTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
                                }
                            }
                        }
                        else if (command[0] == 3) {
                            final int row0 = row + (command[2] >> 14);
                            final int row1 = row + (command[4] >> 14);
                            // A line uses the same point encoding as a triangle with two points.
                            // Row 8, the far-end projection, is allowed here.
                            if (row0 <= 8 && row1 <= 8) {
                                final int scale0 = GameScreen.rowScales[row0];
                                final int scale1 = GameScreen.rowScales[row1];
                                if (scale0 != 0 && scale1 != 0) {
                                    final int pointY0 = (command[2] & 0x1FFF) + GameScreen.rowWorldY[row0];
                                    final int pointY1 = (command[4] & 0x1FFF) + GameScreen.rowWorldY[row1];
                                    int pointX0;
                                    int pointX1;
                                    if (mirrored) {
                                        pointX0 = -command[1] + GameScreen.rowWorldX[row0];
                                        pointX1 = -command[3] + GameScreen.rowWorldX[row1];
                                    }
                                    else {
                                        pointX0 = command[1] + GameScreen.rowWorldX[row0];
                                        pointX1 = command[3] + GameScreen.rowWorldX[row1];
                                    }
                                    final int screenX0 = 64 + (pointX0 * scale0 >> 12);
                                    final int screenX1 = 64 + (pointX1 * scale1 >> 12);
                                    final int screenY0 = GameScreen.horizonY - (pointY0 * scale0 >> 12);
                                    final int screenY1 = GameScreen.horizonY - (pointY1 * scale1 >> 12);
                                    GameScreen.graphics.setColor(color);
                                    GameScreen.graphics.drawLine(screenX0, screenY0, screenX1, screenY1);
                                }
                            }
                        }
                    }
                }
                // Blocks need the next row for their side face, so the farthest row draws none;
                // its sprites are still drawn below.
                if ((decor & 0xF000) == 0x2000 && row < 7) {
                    // roadside block with a shaded side face
                    final boolean mirrored = (decor & 0x800) != 0x0;
                    final int shape = decor & 0x7FF;
                    // The block's inner edge sits blockGap beyond the road's right edge. Mirroring
                    // moves it to the same distance left of the left edge.
                    int near = GameScreen.roadHalfWidth + GameScreen.blockGap;
                    final short width = GameScreen.bandStarts[shape];
                    if (mirrored) {
                        near = -near - width;
                    }
                    final int far = near + width;
                    // The front face is projected at this row and drawn as a rectangle in the
                    // block colour.
                    final int left0 = 64 + ((rowX + near) * rowScale >> 12);
                    final int right0 = 64 + ((rowX + far) * rowScale >> 12);
                    final int top0 = GameScreen.horizonY - ((rowY + GameScreen.bandEnds[shape]) * rowScale >> 12);
                    final int bottom0 = GameScreen.horizonY - (rowY * rowScale >> 12);
                    // The same block edges projected at the next row give the far corners of the
                    // side face.
                    final int nextScale = GameScreen.rowScales[row + 1];
                    final int nextY = GameScreen.rowWorldY[row + 1];
                    final int top1 = GameScreen.horizonY - ((nextY + GameScreen.bandEnds[shape]) * nextScale >> 12);
                    final int bottom1 = GameScreen.horizonY - (nextY * nextScale >> 12);
                    final int blockColor = GameScreen.bandColors[shape];
                    GameScreen.graphics.setColor(blockColor);
                    fillClipped(left0, top0, right0 - left0, bottom0 - top0);
                    final int right1 = 64 + ((GameScreen.rowWorldX[row + 1] + far) * nextScale >> 12);
                    final int left1 = 64 + ((GameScreen.rowWorldX[row + 1] + near) * nextScale >> 12);
                    // If the far right edge lies right of the near one, the right face is drawn as
                    // two triangles in the block colour blended with 16777215 by blockLightWeight.
                    // Otherwise the left face is drawn, blended with 0 by blockShadeWeight. Fog then blends
                    // either shade toward fogColor.
                    if (right1 > right0) {
                        int shade = blendColor(GameScreen.bandColors[shape], 16777215, GameScreen.blockLightWeight);
                        if (fog != 0) {
                            shade = blendColor(GameScreen.fogColor, shade, fog);
                        }
                        GameScreen.graphics.setColor(shade);
                        drawFilledTriangle(right0, top0, right1, top1, right0, bottom0);
                        drawFilledTriangle(right1, top1, right0, bottom0, right1, bottom1);
                    }
                    else {
                        int shade = blendColor(GameScreen.bandColors[shape], 0, GameScreen.blockShadeWeight);
                        if (fog != 0) {
                            shade = blendColor(GameScreen.fogColor, shade, fog);
                        }
                        GameScreen.graphics.setColor(shade);
                        drawFilledTriangle(left1, top1, left0, top0, left1, bottom1);
                        drawFilledTriangle(left0, top0, left1, bottom1, left0, bottom0);
                    }
                }
                if ((decor & 0xF000) == 0x1000) {
                    // scaled bitmap sprite
                    final int facing = ((decor & 0x800) == 0x0) ? 1 : 0;
                    // facing is 1 when the mirror bit is clear and 0 when it is set.
                    final int shape = decor & 0x7FF;
                    final short offsetX = GameScreen.decorValues[shape];
                    // The frame number is read unsigned, so values above 127 stay positive.
                    final int frame = GameScreen.decorTypes[shape] & 0xFF;
                    final int spriteX = offsetX + rowX;
                    final int spriteY = GameScreen.sceneryPositions[frame] + rowY;
                    // Sprite scale is (640 + cameraDistance) << 12 divided by depth and capped at 4096.
                    // Frame numbers are offset by 6.
                    drawScaledImage(frame + 6, Math.min(4096, (640 + GameScreen.cameraDistance << 12) / rowDepth), 64 + (spriteX * rowScale >> 12), GameScreen.horizonY - (spriteY * rowScale >> 12), facing);
                }
            }
            // Sprites sorted into this row are drawn after its decorations and before nearer rows.
            if (row <= 12) {
                final BulletSprite[] sprites = GameScreen.rowSprites[row];
                final short count = GameScreen.rowSpriteCounts[row];
                for (int index = 0; index < count; ++index) {
                    sprites[index].draw();
                }
            }
        }
        // weather: ranges of (mode << 8 | amount, lap, segment) for the current track
        final int previousMode = GameScreen.weatherMode;
        // raceSelection[1] and raceSelection[2] pick the weather table for the current track.
        final byte levelIndex = GameScreen.raceSelection[1];
        final byte stageIndex = GameScreen.raceSelection[2];
        final int[] ranges;
        final int rangeCount = (ranges = GameScreen.weatherRanges[levelIndex][stageIndex]).length / 3;
        for (int range = 0; range < rangeCount; ++range) {
            // A range applies when the player's lap and segment are at or past its start and
            // before the next range's start. For example, with ranges starting at lap 0 segment 0
            // and lap 1 segment 30, lap 1 segment 40 selects the second range.
            if (GameScreen.player.lap >= ranges[range * 3 + 1] && GameScreen.player.segment >= ranges[range * 3 + 2] && (range == rangeCount - 1 || GameScreen.player.lap < ranges[3 * (range + 1) + 1] || (GameScreen.player.lap == ranges[3 * (range + 1) + 1] && GameScreen.player.segment < ranges[3 * (range + 1) + 2]))) {
                // The low byte sets weatherAmount, and the rest, shifted down by 8, becomes
                // weatherMode.
                GameScreen.weatherAmount = (GameScreen.weatherMode = ranges[range * 3]) & 0xFF;
                GameScreen.weatherMode >>>= 8;
            }
        }
        if (GameScreen.weatherMode != 0) {
            if (previousMode != GameScreen.weatherMode && GameScreen.weatherMode != 0) {
                // On switching to a new weather mode, segment tracking and particleShift are reset and
                // all eight particle groups are reinitialised.
                GameScreen.weatherSegment = GameScreen.currentSegment;
                GameScreen.lastSegment = GameScreen.currentSegment;
                GameScreen.particleShift = 0;
                for (int index = 0; index < 8; ++index) {
                    initParticles(index);
                }
            }
            if (GameScreen.weatherAmount != 0) {
                setClipRegion(20, 108);
                // Each time the current segment changes, particleShift advances modulo 8, shifting which
                // particles each row draws, and group 7 is refreshed.
                if ((GameScreen.weatherSegment = GameScreen.currentSegment) != GameScreen.lastSegment) {
                    GameScreen.particleShift = ++GameScreen.particleShift % 8;
                    GameScreen.lastSegment = GameScreen.weatherSegment;
                    initParticles(7);
                }
                // Particle size starts at 5 and drops by one on every even row, with a minimum of
                // 1, so rows 0 and 1 get 4 and rows 6 and 7 get 1.
                int size = 5;
                for (int row = 0; row < 8; ++row) {
                    if (row % 2 == 0 && --size <= 0) {
                        size = 1;
                    }
                    setClipRegion(20, 108);
                    final int baseY = GameScreen.rowWorldY[row];
                    final int scale = GameScreen.rowScales[row];
                    final int baseX = GameScreen.rowScreenX[row];
                    // Each row draws three consecutive particles starting at ((row + particleShift) * 8)
                    // % 21. For example, row 2 with particleShift 1 starts at 24 % 21 = 3.
                    final int first = (row + GameScreen.particleShift << 3) % 21;
                    for (int offset = 0; offset < 3; ++offset) {
                        final int particle = first + offset;
                        // Particles are placed relative to the row's road left edge plus roadHalfWidth,
                        // then scaled by the row's projection.
                        int screenX = baseX + ((GameScreen.roadHalfWidth + GameScreen.particleX[particle]) * scale >> 12);
                        if (GameScreen.particleY[particle] < 0 || screenX < 0 || screenX > 128) {
                            // Only the first weatherAmount * 3 / 4 offsets of a row are respawned.
                            // For example, weatherAmount 2 allows only offset 0, so thinner weather
                            // leaves dead particles undrawn.
                            if (offset >= GameScreen.weatherAmount * 3 / 4) {
                                continue;
                            }
                            initParticle(particle);
                            screenX = baseX + ((GameScreen.roadHalfWidth + GameScreen.particleX[particle]) * scale >> 12);
                        }
                        final int screenY = GameScreen.horizonY - ((baseY + GameScreen.particleY[particle] + GameScreen.heightOffset) * scale >> 12);
                        // Particles move only while raceUpdated is set. In mode 1, sideways
                        // drift stops once the player's speed passes 50.
                        if (GameScreen.raceUpdated) {
                            if (GameScreen.weatherMode != 1 || GameScreen.player.speed <= 50) {
                                GameScreen.particleX[particle] += GameScreen.particleVx[particle] * 5;
                            }
                            GameScreen.particleY[particle] -= GameScreen.particleVy[particle] * 5;
                        }
                        // Points exactly on the screen centre column or the horizon row are
                        // skipped, as are points off the 128-pixel screen.
                        if (screenX != 64 && screenY != GameScreen.horizonY && screenX >= 0 && screenY >= 0 && screenX <= 128 && screenY <= 128) {
                            // Mode 2 draws filled squares in snowColors, and mode 1 draws slanted
                            // lines in rainColors that lean left by the size and drop by size + 2.
                            if (GameScreen.weatherMode == 2) {
                                GameScreen.graphics.setColor(GameScreen.snowColors[GameScreen.particleColorIndex[particle]]);
                                GameScreen.graphics.fillRect(screenX, screenY, size, size);
                            }
                            else if (GameScreen.weatherMode == 1) {
                                GameScreen.graphics.setColor(GameScreen.rainColors[GameScreen.particleColorIndex[particle]]);
                                GameScreen.graphics.drawLine(screenX, screenY, screenX + -size, screenY + size + 2);
                            }
                        }
                    }
                }
            }
        }
        // gameOver or screen 47 turns off the streak lines and calls BulletSprite.endNitro before
        // they are drawn.
        if (GameScreen.gameOver || GameScreen.screen == 47) {
            GameScreen.boostActive = false;
            BulletSprite.endNitro();
        }
        if (GameScreen.boostActive) {
            // Every frame picks new random angles and lengths, so the streak lines change each
            // time they are drawn.
            for (int index = 0; index < 5; ++index) {
                GameScreen.streakLines[index][0] = BitReader.randomRange(0, 2048);
                GameScreen.streakLines[index][1] = BitReader.randomRange(0, 50);
            }
            setClipRegion(20, 108);
            for (int index = 0; index < 5; ++index) {
                // Table indices are masked to 0x7FF, and the 512 offset gives the paired
                // component, so each line points along its random angle.
                final int dirX = BitReader.sineTable[512 - GameScreen.streakLines[index][0] & 0x7FF] << 2;
                final int dirY = BitReader.sineTable[GameScreen.streakLines[index][0] & 0x7FF] << 2;
                // Line length is 60 minus cameraOffset plus the random bonus, divided by 15. For
                // example, cameraOffset 0 with a bonus of 30 gives 6.
                final int length = (60 - GameScreen.cameraOffset + GameScreen.streakLines[index][1]) / (GameScreen.boostActive ? 15 : 10);
                GameScreen.graphics.setColor(16777215);
                // Each line runs from radius 20 to its computed length around the point (64, 84 +
                // cameraOffset).
                GameScreen.graphics.drawLine(64 + (dirX * 20 >> 12), 84 + GameScreen.cameraOffset + (dirY * 20 >> 12), 64 + (dirX * length >> 12), 84 + GameScreen.cameraOffset + (dirY * length >> 12));
            }
        }
    }

/*
 * Runs the game screen as a full-screen canvas whose state is all static, so every helper below
 * reads and writes the same shared fields. A race starts from resetGameState, which places the
 * player, puts the camera behind it and picks the starting place and goal count by game mode.
 * During play, sortSprite sorts visible sprites into per-row draw lists and collision lists.
 * Menus are a stack of menu-table rows, driven by selectMenuItem, menuBack and checkKeyPair, with
 * negative key states counted as presses. Menu art is drawn once into an offscreen image and
 * copied to the screen on later frames. A pausable wall clock and the objective helpers supply
 * timing and win checks.
 */

/**
 * Every field and helper is static, so all instances of this canvas share one game state.
 */

    private static int speedLevel = 3;
    private static Graphics savedGraphics = null;
    private static boolean endSuppressed;
    private static int tickCount = -1;
    /**
     * currentBonus is the progress inside the levelThresholds cell at index bonusCell, and
     * bonusStepsLeft is the distance still to apply; advanceSegments moves the three together.
     */
    private static int currentBonus;
    private static int bonusStepsLeft;
    private static byte bonusCell = 1;
    static int baseSpeed;
    private static long boostTimer;
    private static int previousPosition;
    private static int lineHeight;
    private static int lineGap;
    private static int damage;
    private static boolean dead;
    private static int comboTimer;
    static int segmentOffset;
    private static int curveAccum;
    private static int cameraSegment;
    private static int cameraPosition;
    private static int defaultSpacing;
    private static int lineSpacing;
    private static int phaseTimer;
    static int regenAmount;
    private static boolean introDone;
    private static boolean overlayDirty;
    private static boolean hudDirty;
    /**
     * drawGradientBar shifts positions and colour components left by this amount to keep them as
     * fixed-point values.
     */
    private static int fixedShift = 12;
    private static int gradientMode;
    private static int verticalMode;
    /**
     * clockStart is the wall time of the last reset, and clockPaused is the frozen time while
     * paused, where 0 means running.
     */
    private static long clockStart;
    private static long clockPaused;
    private static int objectiveCount;
    private static int objectiveLimit;
    private static boolean progressLoaded;
    private static int day;
    private static int month;
    private static int year;
    private static int recordSlot;
    private static boolean dateApplied;
    private static boolean savingDate;
    private static int slotTimer;
    /**
     * Holds four entries per record slot; the entry at index 4 * recordSlot is the one that
     * selectMenuItem sets.
     */
    private static StringBuffer nameBuffer;

    // Inserts a visible sprite into the per-segment render list, ordered by position.
    private static void sortSprite(BulletSprite sprite) {
        // Inactive sprites never enter either list.
        if (!sprite.active) {
            return;
        }
        int row;
        // The row is the sprite's segment distance ahead of rowSegments[0], wrapped around the
        // track. For example, with 40 segments, segment 2 and start 38 give -36, which wraps to
        // row 4.
        if ((row = sprite.segment - rowSegments[0]) < 0) {
            row += segmentCount;
        }
        // Rows 0 to 6 are always considered. In row 7, only sprites whose position is below
        // cameraPosition are considered, and each sprite must also pass its own isVisible test for
        // the row.
        if ((row < 7 || row == 7 && sprite.segmentOffset < cameraPosition) && sprite.isVisible(row)) {
            int count = rowSpriteCounts[row];
            BulletSprite[] list = rowSprites[row];
            // The list stays in descending position order. The scan stops at the first sprite with
            // a smaller position, so a new sprite goes after equal ones. For example, positions
            // [900, 500] plus a new 500 gives slot 2.
            int slot = 0;
            // When a row's list is full, the sprite is not drawn, but it can still join the
            // collision list below.
            if (count < list.length) {
                for (; slot < count && list[slot].segmentOffset >= sprite.segmentOffset; slot++) {}
                // Shifts the tail one place to the right to open the chosen slot.
                for (; count > slot; count--) {
                    list[count] = list[count - 1];
                }
                list[slot] = sprite;
                rowSpriteCounts[row]++;
            }
            // Kinds 0 and 4 are also recorded for collision, in arrival order rather than sorted.
            if (sprite.kind == 0 || sprite.kind == 4) {
                rowColliders[row][rowColliderCounts[row]] = sprite;
                rowColliderCounts[row]++;
            }
        }
    }

    /**
     * Restores the per-race state. It needs player, objectPool, stats and the racer tables
     * already allocated, and segmentCount, topSpeed and opponentCount already set.
     */
    private static void resetGameState() {
        hudDirty = false;
        overlayDirty = false;
        weatherMode = 0;
        focalLength = 128;
        cameraDistance = 1080;
        cameraOffset = 0;
        bossAlive = false;
        gameOver = false;
        introDone = false;
        introProgress = 0;
        for (int i = 0; i < 2; i++) {
            objectPool[i].active = false;
        }
        if (hasOpponents) {
            opponent.active = false;
        }
        player.place(0, segmentCount - 1, 1023, 0);
        player.state = 0;
        BulletSprite.speedLevel = 1;
        player.active = true;
        BulletSprite.direction = -1;
        segmentOffset = 0;
        curveAccum = 0;
        cameraSegment = player.segment;
        // Puts the camera 640 units behind the player and borrows from the previous segment when
        // the result is negative. For example, position 200 gives -440, which becomes 584 on the
        // segment before; before segment 0 comes segment segmentCount - 1.
        cameraPosition = player.segmentOffset - 640;
        cameraLateral = player.lateral;
        cameraLateralOffset = 0;
        backdropAngle = 0;
        backdropSlope = 0;
        if (cameraPosition < 0) {
            cameraPosition += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        imageOffsetX = 0;
        baseLine = 65;
        // The race starts at a quarter of top speed; for example, topSpeed 400 gives 100.
        baseSpeed = topSpeed / 4;
        phaseTimer = 0;
        cameraLateral = player.lateral;
        if (hasOpponents) {
            BulletSprite.resetOpponent();
        }
        // Sets the starting place from the mode: mode 4 gives 1, mode 1 gives 0, mode 2 gives 3,
        // and any other mode gives opponentCount. lastPlace copies this value further down.
        if (raceMode == 4) {
            racePlace = 1;
        } else if (raceMode == 1) {
            racePlace = 0;
        } else if (raceMode == 2) {
            racePlace = placeThresholds.length;
        } else {
            racePlace = opponentCount;
        }
        boostTimer = 0L;
        // raceLaps ends up as 3 by default, 1 in modes 1 and 3, and 2 in mode 4, which also
        // sets regenAmount to 80.
        if (raceMode == 3) {
            raceLaps = 1;
        } else {
            raceLaps = 3;
        }
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        positionBase = 0;
        if (raceMode == 4) {
            regenAmount = 80;
            raceLaps = 2;
        } else if (raceMode == 1) {
            raceLaps = 1;
        }
        lineHeight = 0;
        lineGap = -1;
        // The 110x20 buffer is created only once and then reused by every later race.
        if (backBuffer == null) {
            bufferGraphics = (backBuffer = Image.createImage(110, 20)).getGraphics();
        }
        lineSpacing = defaultSpacing;
        imageOffsetX = 0;
        BulletSprite.resetAll();
        damage = 0;
        dead = false;
        dirtyFlags = 0;
        lastPlace = racePlace;
        previousPosition = 1024;
        comboTimer = 0;
        missionProgress = 0;
        cameraAngle = 0;
        BulletSprite.passedCount = 0;
        BulletSprite.hitCount = 0;
        // Racers 0 to 2 get 30 and the rest get 20, scaled by BulletSprite.scale / 128; for
        // example, scale 256 gives 60 and 40. Column 0 starts equal to column 1, and column 2
        // holds the racer's own index.
        for (int i = 0; i < opponentCount; i++) {
            if (i < 3) {
                BulletSprite.racerStats[i][1] = 30 * BulletSprite.scale >> 7;
            } else {
                BulletSprite.racerStats[i][1] = 20 * BulletSprite.scale >> 7;
            }
            BulletSprite.racerStats[i][0] = BulletSprite.racerStats[i][1];
            BulletSprite.racerStats[i][2] = i;
        }
        // -1 marks both values as unset; initObjective fills them for item kind 4.
        windowStart = -1;
        windowEnd = -1;
    }

    /**
     * Clears menu rows 0 to 9 and empties the menu stack. It leaves blockInput set, so
     * checkKeyPair reports confirm presses as blocked.
     */
    private static void prepareScreen(int unused) {
        for (int i = 0; i < 10; i++) {
            selection[i] = 0;
            selectionChanged[i] = false;
        }
        menuLevel = 0;
        menuScreen = 0;
        blockInput = true;
    }

    private static void selectMenuItem(int item) {
        // Any exception from the sound calls is caught, so menu navigation carries on.
        try {
            BitReader.stopSound();
            BitReader.playSound(-1, 0);
        } catch (Exception ex) {}
        int target;
        if ((target = menuLayouts[menuScreen][item + 3]) == -1) {
            menuBack();
            return;
        }
        // Column 0 of the target row names the state to enter; state 42 is routed by currentStage
        // instead.
        int state = menuLayouts[target][0];
        // The current menu is pushed on every path, including the exit paths, and menuScreen and
        // menuLevel are updated only after the state change.
        menuScreenStack[menuLevel] = menuScreen;
        if (state == 42) {
            endSuppressed = false;
            if (currentStage >= 3) {
                if (!dateApplied) {
                    savingDate = true;
                    // When currentStage is above 4, the stored date steps back one day before saving,
                    // with day and month counted from zero. For example, day 0 of month 0 becomes
                    // the last day of month 11 of the year before.
                    if (currentStage > 4) {
                        // step the stored date back by one day
                        if (day > 0) {
                            day--;
                        } else {
                            if (month > 0) {
                                month--;
                            } else {
                                month = 11;
                                year--;
                            }
                            day = daysInMonth(month) - 1;
                            updateDate();
                        }
                    }
                    // savingDate stays true only for the length of the saveCareer call.
                    saveCareer();
                    savingDate = false;
                    if (slotsEnabled) {
                        slotValues[4 * recordSlot] = 2;
                        slotTimer = 0;
                    }
                    // After this, later exits with currentStage 3 or more only change the state and do
                    // not save again.
                    dateApplied = true;
                }
                setScreen(36);
            } else if (currentStage == 2) {
                raceSelection[0] = 0;
                saveCareer();
                progressLoaded = false;
                setScreen(28);
            } else {
                setScreen(42);
            }
        } else {
            setScreen(state);
        }
        menuScreen = target;
        menuLevel++;
    }

    /**
     * At depth 0 nothing happens, so the root menu cannot be left this way.
     */
    private static void menuBack() {
        if (menuLevel > 0) {
            menuLevel--;
            menuScreen = menuScreenStack[menuLevel];
            blockInput = true;
            setScreen(menuLayouts[menuScreen][0]);
        }
    }

    // Moves the selection of a menu up or down; returns true when confirm keys are blocked.
    private static boolean checkKeyPair(int row, int count, int upKey, int downKey, boolean wrap) {
        if (blockInput && (keys[6] < 0 || keys[13] < 0)) {
            return true;
        }
        // Up at item 0 moves to count - 1 only when wrap is set; otherwise the selection stays. Up
        // and down are both checked in one call, so pressing both cancels out away from the edges.
        if (keys[upKey] < 0) {
            if (selection[row] == 0) {
                if (wrap) {
                    selection[row] = count - 1;
                }
            } else {
                selection[row] = selection[row] - 1;
            }
            // selectionChanged is set even when an edge without wrap leaves the selection
            // unchanged.
            selectionChanged[row] = true;
        }
        if (keys[downKey] < 0) {
            if (selection[row] == count - 1) {
                if (wrap) {
                    selection[row] = 0;
                }
            } else {
                selection[row] = selection[row] + 1;
            }
            selectionChanged[row] = true;
        }
        return false;
    }

    /**
     * Column 1 of the menu row goes to the right-hand key and column 2 to the left-hand key.
     */
    private static void drawSoftKeys() {
        drawSprites[0].setStyle(0);
        drawSoftKey(menuLayouts[menuScreen][1], false);
        drawSoftKey(menuLayouts[menuScreen][2], true);
    }

    /**
     * Id 10 draws nothing. The right side (left false) draws frame 1 at x 128, or frame 2 when the
     * id is 297 and nameBuffer has text. The left side always draws frame 0 at x 0, whatever the
     * id.
     */
    private static void drawSoftKey(int labelId, boolean left) {
        int pos = !left ? 1 : 0;
        if (labelId == 10) {
            return;
        }
        if (pos != 0) {
            if (labelId == 297 && nameBuffer.length() > 0) {
                uiSprites[0].drawFrame(graphics, 2, 128, 128, 0);
                return;
            }
            uiSprites[0].drawFrame(graphics, 1, 128, 128, 0);
            return;
        }
        uiSprites[0].drawFrame(graphics, 0, 0, 128, 0);
    }

    private static void setDrawPos(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void setDrawOffset(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Any of slots 5, 6, 7 and 13 counts as activate. option 0 flips soundMode between 0 and 1 and
     * stops the sound or restarts sound 5; option 1 flips vibrationOn. Any change is saved, and the
     * result tells whether something changed.
     */
    private static boolean toggleOption(int option) {
        boolean changed = false;
        if (option == 0) {
            if (keys[5] < 0 || keys[7] < 0 || keys[6] < 0 || keys[13] < 0) {
                soundMode = (soundMode + 1) % 2;
                changed = true;
            }
            if (changed) {
                if (soundMode == 0) {
                    BitReader.stopSound();
                } else {
                    BitReader.stopSound();
                    BitReader.playSound(5, 1);
                }
            }
        } else if (option == 1 && (keys[5] < 0 || keys[7] < 0 || keys[6] < 0 || keys[13] < 0)) {
            vibrationOn = !vibrationOn;
            changed = true;
        }
        if (changed) {
            saveCareer();
        }
        return changed;
    }

    /**
     * Redirects graphics and backGraphics to a 128x128 image that is created on first use, and
     * keeps the screen context for endOffscreen. Only one saved context is kept, so calls must
     * alternate with endOffscreen.
     */
    private static void beginOffscreen() {
        if (logoImage == null) {
            tempGraphics = (logoImage = Image.createImage(128, 128)).getGraphics();
        }
        savedGraphics = graphics;
        // paint draws through screenGraphics too, so it follows graphics into the image.
        screenGraphics = backGraphics = graphics = tempGraphics;
    }

    private static void endOffscreen() {
        screenGraphics = backGraphics = graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawOffscreen() {
        if (logoImage != null) {
            graphics.drawImage(logoImage, 0, 0, 0);
        }
    }

    /**
     * While tickCount is -1, the countdown drops by frameDelta and ticking starts once it reaches
     * zero. After that, each call adds one tick and holds the countdown at 16000.
     */
    private static void updateTimer() {
        if (tickCount == -1) {
            if ((countdown -= frameDelta) <= 0) {
                tickCount = 0;
                return;
            }
        } else {
            countdown = 16000;
            tickCount++;
        }
    }

    private static void drawIcon(int x, int y, int flags) {
        int frame;
        // Only bit 0 of flags picks the frame.
        if ((flags & 1) == 0) {
            frame = 0;
        } else {
            frame = 1;
        }
        uiSprites[1].drawFrameAt(graphics, frame, 0, x, y);
    }

    /**
     * Handles a two-item menu. On the first call after redraw is set, the panel is drawn offscreen once.
     * Every call then copies it and draws the cursor at y = 73 + 13 × item, so item 1 sits at y 86
     * beside the second string. Slot 14 resets the selection to item 0 and returns true; otherwise
     * the call goes to checkKeyPair with slots 3 and 9, wrapping.
     */
    private static boolean handleMenu(int row) {
        if (redraw) {
            selection[row] = 0;
            redraw = false;
            beginOffscreen();
            setClipRegion(0, 128);
            setDrawPos(64, 73 + selection[row] * 13);
            showMessageLines(-1, 141, menuBodyIds);
            showPanel(false);
            drawSprites[0].setStyle(2);
            drawStringById(140, 64, 47, 3);
            drawSprites[0].setStyle(0);
            drawStringById(42, 64, 73, 3);
            drawStringById(43, 64, 86, 3);
            drawSoftKey(45, true);
            drawSoftKey(46, false);
            endOffscreen();
            setClipRegion(0, 128);
        }
        // The cursor x is 59 minus half of Widget.lastWidth.
        setDrawOffset(59 - (Widget.lastWidth >> 1), 73 + selection[row] * 13);
        drawOffscreen();
        drawIcon(cursorX, cursorY, 0);
        if (keys[14] < 0) {
            selection[row] = 0;
            return true;
        }
        return checkKeyPair(row, 2, 3, 9, true);
    }

    private static void drawColorLines(int x, int y, int width, int unused, int[] colors) {
        // Draws four lines, each one pixel right of and below the one before, using colors[0] to
        // colors[3], so colors needs at least four entries.
        for (int i = 0; i < 4; i++) {
            graphics.setColor(colors[i]);
            graphics.drawLine(x, y, x + width, y);
            x++;
            y++;
        }
    }

    // Fills a rectangle with a stepped red gradient, split vertically or horizontally.
    private static void drawGradientBar(Graphics g, int x, int y, int width, int height, int steps, int unused1, int unused2, int direction) {
        // When gradientMode is below 2, the direction argument is ignored and the fill is always
        // vertical.
        if (2 > gradientMode) {
            direction = verticalMode;
        }
        int vertical;
        // stepSize is one band's length in fixed point. For example, height 40 with 4 steps gives
        // bands of 10 pixels.
        int stepSize = ((vertical = direction == verticalMode ? 1 : 0) != 0 ? height << fixedShift : width << fixedShift) / steps;
        int red = 156 << fixedShift;
        int green = 0 << fixedShift;
        int blue = 0 << fixedShift;
        int redStep = red / steps;
        int greenStep = green / steps;
        int blueStep = blue / steps;
        int curX = x << fixedShift;
        int curY = y << fixedShift;
        for (int i = 0; i < steps; i++) {
            // Red rises by redStep for each band, while green and blue stay at zero. For example,
            // if fixedShift is 12 and steps is 4, the bands get red 0, 39, 78 and 117.
            g.setColor(((0 << fixedShift) + redStep * i >> fixedShift & 0xff) << 16 | ((0 << fixedShift) + greenStep * i >> fixedShift & 0xff) << 8
                    | (0 << fixedShift) + blueStep * i >> fixedShift & 0xff);
            if (vertical != 0) {
                g.fillRect(curX >> fixedShift, curY >> fixedShift, width, (y << fixedShift) + stepSize * (i + 1) - curY >> fixedShift);
                // Each band end is computed from the start rather than added up, so rounding does
                // not drift across bands.
                curY = (y << fixedShift) + stepSize * (i + 1);
            } else {
                g.fillRect(curX >> fixedShift, curY >> fixedShift, (x << fixedShift) + stepSize * (i + 1) - curX >> fixedShift, height);
                curX = (x << fixedShift) + stepSize * (i + 1);
            }
        }
    }

    private static void initParticle(int index) {
        // weatherMode 2 and weatherMode 1 draw different ranges for position, speed and palette. The
        // horizontal velocity is drawn again until it is nonzero. Any other mode leaves the slot
        // as it was.
        if (weatherMode == 2) {
            particleX[index] = BitReader.random(-1600, 1600);
            particleY[index] = BitReader.random(120, 1400);
            particleVx[index] = 0;
            while (particleVx[index] == 0) {
                particleVx[index] = (byte) BitReader.random(-2, 2);
            }
            particleVy[index] = (byte) BitReader.random(1, 4);
            particleColorIndex[index] = (byte) BitReader.random(0, snowColors.length - 1);
            return;
        }
        if (weatherMode == 1) {
            particleX[index] = BitReader.random(-800, 800);
            particleY[index] = BitReader.random(700, 1400);
            particleVx[index] = 0;
            while (particleVx[index] == 0) {
                particleVx[index] = (byte) BitReader.random(-3, -1);
            }
            particleVy[index] = (byte) BitReader.random(20, 25);
            particleColorIndex[index] = (byte) BitReader.random(0, rainColors.length - 1);
        }
    }

    private static void initParticles(int base) {
        // The start slot is (base + particleShift) × 8 mod 21; for example, base 1 and particleShift 2 give 24
        // mod 21 = 3, so slots 3 to 5. Indices can reach 22, so the particle arrays need at least
        // 23 entries.
        int start = (base + particleShift << 3) % 21;
        for (int i = 0; i < 3; i++) {
            // Only the first weatherAmount × 3 / 4 of the three slots are filled: weatherAmount 1 fills
            // none, 2 fills one, and 4 or more fills all three.
            if (i < weatherAmount * 3 / 4) {
                initParticle(start + i);
            }
        }
    }

    /**
     * Uses up bonusStepsLeft across the cells of levelThresholds. For example, cell length 5 with
     * currentBonus 3 and 4 steps uses 2 to finish the cell, then leaves 2 as progress in the next
     * cell. Any steps left at the end of the table stay unspent.
     */
    private static void advanceSegments() {
        if (bonusCell <= levelThresholds.length) {
            while (bonusCell < levelThresholds.length && bonusStepsLeft > 0) {
                int len = levelThresholds[bonusCell] - currentBonus;
                if (bonusStepsLeft >= len) {
                    bonusStepsLeft -= len;
                    bonusCell++;
                    currentBonus = 0;
                    continue;
                }
                currentBonus += bonusStepsLeft;
                bonusStepsLeft = 0;
            }
        }
    }

    static void startTimer() {
        clockPaused = 0L;
        clockStart = System.currentTimeMillis();
    }

    /**
     * While paused, the result is frozen at the pause moment; otherwise it is the milliseconds
     * since startTimer.
     */
    static int getElapsedTime() {
        if (clockPaused != 0L) {
            return (int) (clockPaused - clockStart);
        }
        return (int) (System.currentTimeMillis() - clockStart);
    }

    private static void stopTimer() {
        // Only the first pause is recorded; only startTimer clears it.
        if (clockPaused == 0L) {
            clockPaused = System.currentTimeMillis();
        }
    }

    /**
     * Sets the target for the current item kind from scriptTable and puts it into objectiveText. Kinds
     * 3 and 5 store their target multiplied by 1000. Kind 4 reads three entries per group, so
     * pickupCounts gets one counter per group.
     */
    private static void initObjective() {
        objectiveCount = 0;
        scriptIndex = 0;
        bossAlive = false;
        switch (itemKind) {
            case 2:
                {
                    objectiveLimit = scriptTable[scriptRow][scriptIndex];
                    String[] ss = {"" + objectiveLimit};
                    objectiveText = formatMessage(objectiveText, ss);
                    break;
                }
            case 3:
                {
                    goalTime = scriptTable[scriptRow][scriptIndex] * 1000;
                    String[] ss = {"" + goalTime};
                    objectiveText = formatMessage(objectiveText, ss);
                    break;
                }
            case 4:
                {
                    windowMinSpeed = speedToFixed(scriptTable[scriptRow][scriptIndex]);
                    windowStart = scriptTable[scriptRow][scriptIndex + 1];
                    windowEnd = scriptTable[scriptRow][scriptIndex + 2];
                    pickupCounts = new int[scriptTable[scriptRow].length / 3];
                    boostAccum = 0;
                    String[] ss = {"" + scriptTable[scriptRow][scriptIndex]};
                    objectiveText = formatMessage(objectiveText, ss);
                    break;
                }
            case 5:
                {
                    goalScore = scriptTable[scriptRow][scriptIndex] * 1000;
                    String[] ss = {"" + goalScore / 1000};
                    objectiveText = formatMessage(objectiveText, ss);
                    break;
                }
            case 6:
                typeOnePasses = 0;
                typeZeroPasses = 0;
                objectiveCount = 0;
                // Kinds 6 and 7 read rows 1 and 2 of scriptTable, whatever scriptRow is.
                trapGoal = scriptTable[1][0];
                for (int i = 0; i < extraCount; i++) {
                    trapStates[i] = 0;
                    trapTypes[i] = 0;
                }
                boostAccum = 0;
                break;
            case 7:
                {
                    typeOnePasses = 0;
                    typeZeroPasses = 0;
                    objectiveCount = 0;
                    trapGoal = scriptTable[2][0];
                    for (int i = 0; i < extraCount; i++) {
                        trapStates[i] = 0;
                        trapTypes[i] = 0;
                    }
                    String[] ss = {"" + trapGoal};
                    objectiveText = formatMessage(objectiveText, ss);
                    boostAccum = 0;
                    break;
                }
            default:
                break;
        }
        // pickupCounts is cleared whenever it exists, including one left over from an earlier kind
        // 4 objective.
        if (pickupCounts != null) {
            for (int i = 0; i < pickupCounts.length; i++) {
                pickupCounts[i] = 0;
            }
        }
    }

    /**
     * Kind 2 returns true while objectiveCount is below objectiveLimit. Kind 4 needs every pickup
     * counter above zero and racePlace 0. Kinds 6 and 7 need an exact match with trapGoal. Any
     * other kind gives false.
     */
    private static boolean isObjectiveMet() {
        switch (itemKind) {
            case 2:
                if (objectiveCount < objectiveLimit) {
                    return true;
                }
                break;
            case 4:
                for (int i = 0; i < pickupCounts.length; i++) {
                    if (pickupCounts[i] == 0) {
                        return false;
                    }
                }
                if (racePlace == 0) {
                    return true;
                }
                break;
            case 6:
                if (typeOnePasses == trapGoal) {
                    return true;
                }
                break;
            case 7:
                if (typeZeroPasses == trapGoal) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void endGame() {
        // endSuppressed is cleared by the exit path in selectMenuItem.
        if (!endSuppressed) {
            gameOver = true;
        }
    }

    static int findTrapIndex(int id) {
        // Returns the first matching index, or -1 when no enemy has that id.
        int index = -1;
        for (int i = 0; i < extraCount; i++) {
            if (extraIndices[i] == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    private static void drawProgressBar(int progress, boolean full) {
        // The frame and the loading text are drawn on the first step or when full is set; later
        // steps only widen the bar.
        if (progress == 0 || full) {
            graphics.setColor(0);
            graphics.drawRect(13, 115, 101, 6);
            graphics.setColor(4737096);
            fillClipped(14, 116, 100, 5);
            drawSprites[0].setStyle(0);
            drawString(gameTitle, 64, 112, 33);
        }
        if (progress > 0) {
            graphics.setColor(16711680);
            // The bar reaches 100 pixels at progress 26; for example, 13 gives 50.
            fillClipped(14, 116, progress * 100 / 26, 5);
        }
    }

    /**
     * Converts to 8-bit fixed point per thousand; for example, 500 gives 128.
     */
    private static int scaleMilli(int value) {
        return (value << 8) / 1000;
    }

    /**
     * Scales by 256 × 10 / 36; for example, 90 gives 6400 and 360 gives 25600.
     */
    private static int speedToFixed(int value) {
        return (value << 8) * 10 / 36;
    }

    /**
     * The value and the flag are always set together.
     */
    private static void setPendingScreen(int value) {
        pendingScreen = value;
        screenChangePending = true;
    }

/*
 * Runs a game's menu screens as one state machine: processState is called with step 0 when a
 * screen is entered, step 1 to handle one key per update, and step 2 to draw, and screen picks
 * which block runs. Update steps read a key code from findReleasedKey, move cursors, store choices in
 * static fields, and call setPendingScreen with another state number to change screen. Render steps
 * redraw only when dirty or forceRepaint is set and then clear dirty, so the shared static fields
 * are the only link between steps. Step 0 must run before steps 1 and 2, because it sets up the
 * cursor, anchors and dialog they read.
 */

/**
 * All screen data is held in static fields, so every screen shares one copy of the cursors, the
 * dirty flag and the lookup tables.
 */

    private static int menuIndex;
    private static int halfCycle;
    /**
     * Number of keys from sequenceIndices entered in order in state 36. Reaching the array length
     * arms the action keys, and it falls back to 0 after an action or a wrong key.
     */
    private static int sequenceStep;
    /**
     * Read right after formatNumber, formatNumberWithUnit and formatDate are called, and drawn as
     * their text.
     */
    private static StringBuffer label;
    private static String driverName;
    private static int mechanicLevel;
    private static int cursorX4;
    private static int calendarDay;
    private static int calendarMonth;
    private static int calendarYear;
    private static int playedStage;
    private static int currentStage;
    private static boolean messageOpened;
    private static int[] stageTable;
    private static int selectedSlot;
    /**
     * While null, states 36 and 37 draw the selector on every render step, dirty or not.
     */
    private static int[] dialogQueue;
    private static int popupState;
    private static String popupText;
    private static String wrappedMessage;
    private static int unreadCount;
    private static int messageScroll;
    private static int messageLineCount;
    private static int messageCount;
    /**
     * Four ints per message, indexed by selectedSlot: +0 a status set to 2 when a type-1 message
     * is taken, +1 the type, +2 a title text id, negative for no title.
     */
    private static int[] messageFlags;
    /**
     * Two strings per message; the one at 2 * slot + 1 follows text 185 in state 38.
     */
    private static String[] messageLines;
    private static int phaseIndex;
    /**
     * Row entries for state 43; a negative entry cannot be confirmed, and any other entry times 2
     * indexes a pair in stageTable.
     */
    private static int[] listRows;
    /**
     * Five ints per entry, indexed by selectedCar: +0 the name text id and +1 the id checked by
     * isUnlocked.
     */
    private static int selectedCar;
    private static String[] bodyLines;
    private static int messageListSize;
    /**
     * Countdown for state 38: -1 means idle, a positive value drops by one per update, and 0 makes
     * the next update call setPendingScreen(40).
     */
    private static int blinkTimer;
    private static int trackCursor;
    private static String enteredName;
    private static int pendingCursorX4;
    private static int pendingMechanicLevel;
    private static int gridIndex;
    /**
     * Underscores that pad the typed name out to ten characters for display; with three characters
     * typed it holds seven.
     */
    private static StringBuffer namePadding;

    /**
     * Runs one step of the screen selected by screen: 0 sets it up, 1 handles a key and updates
     * fields, 2 draws. A step outside 0 to 2 does nothing in the listed states.
     */
    private void processState(int step) {
        switch (screen) {
            case 36:
                if (step == 0) {
                    // Holding all three awards with no save slot and popupText null calls
                    // setScreen(49), but the setup below still runs in the same call.
                    if (hasAward(0) && hasAward(1) && hasAward(2) && !firstRunDone &&
                        popupText == null) {
                        setScreen(49);
                    }

                    showMessageLines(-1, 143, introLayout);
                    setSoftKeys(46, 45);
                    exitToMainMenu = false;
                    // Slot 3 is where the cursor starts on this menu; state 37 starts at 0
                    // instead.
                    selectedSlot = 3;
                    initSlotWidget(layoutB);
                    resetTimer();
                    startDialog(0, hubHintTexts);
                    // Panel drawing is wrapped in beginOffscreen and endOffscreen, so it happens
                    // once on entry rather than every frame.
                    beginOffscreen();
                    showPanel(false);
                    endOffscreen();

                    // The result screen 30 left pending (summaryPending) is applied once here, with stats[14] as
                    // its value, and the flag is then cleared so re-entering does not apply it
                    // twice.
                    if (summaryPending) {
                        applyRaceResult(lastRaceWon, stats[14]);
                        advanceRace(lastRaceWon);
                    }

                    summaryPending = false;


                    dirty = true;
                }

                if (step == 1) {
                    //Update
                    int key = findReleasedKey();
                    int scaled = scaleMilli(frameDelta);
                    // The timer is advanced by the scaled cell time before input, so dialog timing
                    // moves even on frames where the dialog swallows the key.
                    tickTimer(scaled);
                    // While handleDialogKey returns false the dialog owns input: menu keys and the
                    // key sequence are skipped, and advanceRace(true) runs only once isDialogEnd
                    // reports the dialog finished.
                    if (!handleDialogKey(key, scaled)) {
                        if (isDialogEnd()) {
                            advanceRace(true);
                        }

                        dirty = true;
                        return;
                    }

                    // once the whole key sequence was entered, the next key picks a debug action
                    int actionKey = findReleasedKey();
                    if (sequenceStep >= sequenceIndices.length) {
                        switch (actionKey) {
                            case 2:
                                // lastRaceWon is raised only around applyRaceResult and
                                // advanceRace, so they see a started game, then it is lowered
                                // again.
                                lastRaceWon = true;
                                applyRaceResult(true, 0);
                                advanceRace(true);
                                lastRaceWon = false;
                                sequenceStep = 0;
                                dirty = true;
                                return;
                            case 3:
                                lastRaceWon = false;
                                applyRaceResult(false, 0);
                                advanceRace(false);
                                sequenceStep = 0;
                                dirty = true;
                                return;
                            case 4:
                                // playerMoney is the amount formatNumberWithUnit prints in state 43; with 1000
                                // it becomes 501000.
                                setMoney(playerMoney + 500000);
                                sequenceStep = 0;
                                dirty = true;
                                return;
                            case 5:
                                setMoney(0);
                                sequenceStep = 0;
                                dirty = true;
                                return;
                            case 6:
                                careerLevel += 10;
                                sequenceStep = 0;
                                dirty = true;
                                return;
                            case 7:
                                careerLevel = 0;
                                sequenceStep = 0;
                                dirty = true;
                                return;
                            case 8:
                                setPendingScreen(49);
                                sequenceStep = 0;
                                dirty = true;
                                return;
                            default:
                                // A zero key leaves the armed sequence waiting; any other key not
                                // listed above disarms it.
                                if (actionKey != 0) {
                                    sequenceStep = 0;
                                }
                                break;
                        }
                    } else {
                        int sequenceKey = sequenceIndices[sequenceStep];
                        // A byte is signed, so a held key stored with its high bit set reads as
                        // negative here.
                        boolean pressed = keys[sequenceKey] < 0;
                        if (pressed) {
                            ++sequenceStep;
                        } else if (findReleasedKey() != 0) {
                            sequenceStep = 0;
                        }
                    }

                    // A positive unreadCount keeps the screen redrawing every frame.
                    if (unreadCount > 0) {
                        dirty = true;
                    }

                    if (handleNavKey(key, frameDelta)) {
                        dirty = true;
                    }

                    // Each slot id opens a screen only once its isCompleted check passes: slot 0
                    // needs 3 for state 38, 1 needs 4 for 39, 2 needs 1 for 43, 4 needs 7 for 40,
                    // and slot 8 always opens 37; a failed check starts the default dialog.
                    if (key == 13 || key == 6) { //Confirm
                        int slotId = getSelectedSlotId();
                        switch (slotId) {
                            case 0:
                                if (isCompleted(3)) {
                                    setPendingScreen(38);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 1:
                                if (isCompleted(4)) {
                                    setPendingScreen(39);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 2:
                                if (isCompleted(1)) {
                                    setPendingScreen(43);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 4:
                                if (isCompleted(7)) {
                                    setPendingScreen(40);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 8:
                                setPendingScreen(37);
                                break;
                            default:
                                break;
                        }
                    } else if (key == 14) { //back
                        
                        // With a script frame open, back pops that frame and stays on this screen;
                        // at the top level it calls setPendingScreen(14).
                        if (menuLevel > 0) {
                            menuBack();
                        } else {
                            setPendingScreen(14);
                        }
                    }

                    // Set on every handled update, so this screen redraws each frame whether or
                    // not anything moved.
                    dirty = true;
                }


                if (step == 2) {
                    //Render
                    if (dirty | forceRepaint) {
                        drawOffscreen();
                        drawSprites[0].setStyle(0);
                        drawHud();
                        drawSlots();
                        flushDialog();
                        dirty = false;
                    }

                    // Drawn outside the dirty check so the selector is painted over the frame
                    // every render step.
                    if (dialogQueue == null) {
                        drawSelector();
                    }

                    
                    
                }
                break;
           
            case 37:
                if (step == 0) {
                    // Same setup as state 36 but with its own text, layout and slot widget, and
                    // the cursor starts on slot 0.
                    showMessageLines(-1, 291, helpLayout);
                    setSoftKeys(46, 45);
                    exitToMainMenu = false;
                    selectedSlot = 0;
                    initSlotWidget(layoutB);
                    resetTimer();
                    startDialog(0, hubHintTexts);
                    beginOffscreen();
                    showPanel(false);
                    endOffscreen();

                    if (summaryPending) {
                        applyRaceResult(lastRaceWon, stats[14]);
                        advanceRace(lastRaceWon);
                    }

                    summaryPending = false;


                    
                    dirty = true;
                }
                 
                if (step == 1) {
                    int key = findReleasedKey();
                    int scaled = scaleMilli(frameDelta);
                    tickTimer(scaled);
                    if (!handleDialogKey(key, scaled)) {
                        if (isDialogEnd()) {
                            advanceRace(true);
                        }
                        dirty = true;
                        return;
                    }

                    if (unreadCount > 0) {
                        dirty = true;
                    }

                    if (handleNavKey(key, frameDelta)) {
                        dirty = true;
                    }

                    // Every playable slot stores selectedCar in raceSelection[0], clears lastRaceWon
                    // and calls setPendingScreen(28); only raceMode differs: slot 0 gives 1, 1 gives 2,
                    // 2 gives 0, 4 gives 3 and 8 gives 4.
                    if (key == 13 || key == 6) {
                        int slotId = getSelectedSlotId();
                        switch (slotId) {
                            case 0:
                                raceSelection[0] = (byte) selectedCar;
                                raceMode = 1;
                                lastRaceWon = false;
                                setPendingScreen(28);
                                break;
                            case 1:
                                raceSelection[0] = (byte) selectedCar;
                                raceMode = 2;
                                lastRaceWon = false;
                                setPendingScreen(28);
                                break;
                            case 2:
                                raceSelection[0] = (byte) selectedCar;
                                raceMode = 0;
                                lastRaceWon = false;
                                setPendingScreen(28);
                                break;
                            case 4:
                                raceSelection[0] = (byte) selectedCar;
                                raceMode = 3;
                                lastRaceWon = false;
                                setPendingScreen(28);
                                break;
                            case 8:
                                raceSelection[0] = (byte) selectedCar;
                                raceMode = 4;
                                lastRaceWon = false;
                                setPendingScreen(28);
                                break;
                            default:
                                break;
                        }
                    }

                    else if (key == 14) { //back
                        // Back always returns to state 36, which opened this screen from its slot
                        // 8.
                        setPendingScreen(36);
                    }

                    dirty = true;
                }

                if (step == 2) {
                    if (dirty | forceRepaint) {
                        drawOffscreen();
                        drawSprites[0].setStyle(0);
                        drawHud();   
                        drawSlots();
                        flushDialog();
                        dirty = false;
                    }

                    if (dialogQueue == null) {
                        drawSelector();
                    }

                    
                }
                break;
            case 38:
                if (step == 0) {
                    // Opens message 0 and fills the body line with text 184 followed by
                    // unreadCount; the same line is rebuilt whenever the selection moves.
                    showCarMessage(0, 183, 184);
                    selectedSlot = 0;
                    openMessage(selectedSlot);
                    cursorStates[0] = 2;
                    cursorStates[1] = 2;
                    // The right anchor shows text 136 when isMenuItemSelected is true and 10
                    // otherwise, and is recomputed after each move.
                    setSoftKeys(46, isMenuItemSelected() ? 136 : 10);
                    StringBuffer text = new StringBuffer();
                    text.append(BitReader.getString(184)).append(unreadCount);
                    bodyLines[0] = text.toString();
                    // messageListSize caps the message selection: selectedSlot runs from 0 to messageListSize -
                    // 1.
                    messageListSize = messageCount;
                    startDialog(3, messagesHintTexts);
                    // -1 keeps the countdown idle until a confirm sets it to 0.
                    blinkTimer = -1;
                    beginOffscreen();
                    drawMessageBox(false);
                    uiSprites[9].setAnimation(0);
                    endOffscreen();
                    dirty = true;
                }

                if (step == 1) {
                    // Checked before input, so a timer set to 0 by a confirm switches to state 40
                    // on the following update.
                    if (blinkTimer == 0) {
                        setPendingScreen(40);
                    } else if (blinkTimer > 0) {
                        --blinkTimer;
                    }

                    int key = findReleasedKey();
                    // While the dialog owns input, handleMessageNav(0) still runs so the message
                    // view keeps updating without a key.
                    if (!handleDialogKey(key, scaleMilli(frameDelta))) {
                        handleMessageNav(0);
                        dirty = true;
                        return;
                    }
                    
                    if (!(key == 5 || key == 7)) {
                        // Keys 3 and 9 go to handleMessageNav, which returns true when the view
                        // changed.
                        if (key == 3 || key == 9) {
                            if (handleMessageNav(key)) {
                                dirty = true;
                            }
                        } else if (key == 13 || key == 6) {
                            // -1 stands for no message data, and only type 1 is acted on, so
                            // confirm does nothing for any other type.
                            int messageType = -1;
                            if (messageFlags != null) {
                                int flagIndex = 4 * selectedSlot;
                                messageType = messageFlags[flagIndex + 1];
                            }

                            if (messageType == 1) {
                                // An already-read message just leaves; an unread one is marked
                                // with status 2, messageOpened is raised and the career is saved
                                // before leaving.
                                if (isMessageRead(selectedSlot)) {
                                    blinkTimer = 0;
                                } else {
                                    if (messageFlags != null) {
                                        int flagIndex = 4 * selectedSlot;
                                        messageFlags[flagIndex] = 2;
                                        messageOpened = true;
                                        saveCareer();
                                    }

                                    dirty = true;
                                    blinkTimer = 0;
                                }
                            }
                        } else if(key == 14){
                            setPendingScreen(36);
                        } else if (tickMenuCursor()) {
                            dirty = true;
                        }
                    } else {
                        boolean moved = false;
                        // Moving stops at both ends instead of wrapping: 5 at slot 0 and 7 at
                        // messageListSize - 1 do nothing and set no redraw.
                        if (key == 5 && selectedSlot > 0) {
                            --selectedSlot;
                            setMenuCursor(2);
                            moved = true;
                        } else if (key == 7 && selectedSlot < messageListSize - 1) {
                            ++selectedSlot;
                            setMenuCursor(3);
                            moved = true;
                        }

                        if (moved) {
                            openMessage(selectedSlot);
                            StringBuffer text = new StringBuffer();
                            text.append(BitReader.getString(184)).append(unreadCount);
                            bodyLines[0] = text.toString();
                            setSoftKeys(46, isMenuItemSelected() ? 136 : 10);
                            dirty = true;
                        }
                    }
                }

                if (step == 2) {
                    if (dirty | forceRepaint) {
                        drawOffscreen();
                        drawSprites[0].setFont(0);
                        if (messageFlags != null) {
                            Widget widget = drawSprites[0];
                            int flagIndex = 4 * selectedSlot;
                            int lineIndex = 2 * selectedSlot;
                            // y starts one line height below 0 and then moves 40 down, so the
                            // reward line sits one line under the title drawn at y 40.
                            int y = widget.getFontHeight() + widget.getLineGap();
                            int titleId;
                            if ((titleId = messageFlags[flagIndex + 2]) >= 0) {
                                widget.setStyle(2);
                                // Anchor 17 combines HCENTER and TOP in the Graphics constants, so
                                // the title is centered on x 64.
                                widget.drawString(backGraphics, BitReader.getString(titleId), 64, 40, 17);
                            }

                            y += 40;
                            widget.setStyle(0);
                            StringBuffer text = new StringBuffer();
                            text.append(BitReader.getString(185)).append(messageLines[lineIndex + 1]);
                            widget.drawString(backGraphics, text.toString(), 64, y, 17);
                            // The current clip is saved so the scrolled text can be clipped to its
                            // own box and the full clip restored afterwards.
                            int clipX = backGraphics.getClipX();
                            int clipY = backGraphics.getClipY();
                            int clipWidth = backGraphics.getClipWidth();
                            int clipHeight = backGraphics.getClipHeight();
                            setClipRect(19, 70, 95, 40);
                            // messageScroll scrolls the text up by whole lines inside the 40-pixel
                            // clip; with messageScroll 2 and a line height of 10, drawing starts at y
                            // 50 and the first two lines fall outside.
                            y = 70 - messageScroll * (widget.getFontHeight() + widget.getLineGap());
                            widget.drawString(backGraphics, wrappedMessage, 19, y, 20);
                            //Restore clip
                            setClipRect(clipX, clipY, clipWidth, clipHeight);
                            int leftFrame = 2;
                            int rightFrame = 5;
                            // cursorStates values 1 and 2 pick frames 4 and 3 for the left figure
                            // and 7 and 6 for the right; any other value keeps frames 2 and 5.
                            // Entry sets both to 2, giving frames 3 and 6.
                            switch (cursorStates[0]) {
                                case 1:
                                    leftFrame = 4;
                                    break;
                                case 2:
                                    leftFrame = 3;
                                    break;
                                default:
                                    break;
                            }

                            switch (cursorStates[1]){
                                case 1:
                                    rightFrame = 7;
                                    break;
                                case 2:
                                    rightFrame = 6;
                                    break;
                                default:
                                    break;
                            }
                            // The two figures are drawn only when messageLineCount is above 4.
                            if (messageLineCount > 4) {
                                uiSprites[11].drawFrame(backGraphics, leftFrame, 65, 65);
                                uiSprites[11].drawFrame(backGraphics, rightFrame, 65, 115);
                            }
                            

                        }
                        // The arrows appear only where a move is possible, matching the limits
                        // used by keys 5 and 7.
                        if (selectedSlot > 0) {
                            drawIcon(0, 76, 1);
                        }

                        if (selectedSlot < messageListSize - 1) {
                            drawIcon(130, 76, 0);
                        }

                        flushDialog();
                        dirty = false;
                    }
                }
                break;
            case 39:
                updateTradeScreen(step);
                break;
            case 40: {
                // Entries are five ints wide, so selectedCar 3 reads its car id from carTable[16].
                int carOffset = selectedCar * 5;
                int carId = carTable[carOffset + 1];
                // messageId -1 means no message is tied to this screen, which counts as not read.
                boolean messageDone = messageId != -1 ? isMessageRead(messageId) : false;
                // Computed before the step check, so input and drawing in one call agree on
                // whether confirm is allowed; the car must be unlocked in both cases.
                boolean canConfirm = (messageDone || exitToMainMenu) && isUnlocked(carId);
                if (step == 0) {
                    showCarMessage(4, 169, 170);
                    dirty = true;
                }

                if (step == 1) {
                    int key = findReleasedKey();
                    if (key == 3 && isUnlocked(carId)) {
                        // Adding 4 before the modulo keeps the operand non-negative, since Java's
                        // % keeps the sign: 0 wraps to 3. Colour changes are ignored while the car
                        // is locked.
                        carColor = (carColor - 1 + BulletSprite.carColorCount) % BulletSprite.carColorCount;
                        dirty = true;
                    } else if (key == 9 && isUnlocked(carId)) {
                        carColor = (carColor + 1) % BulletSprite.carColorCount;
                        dirty = true;
                    } else if (key == 5) {
                        // Entries wrap over four cars: 0 goes back to 3 and 3 forward to 0.
                        selectedCar = (selectedCar - 1 + 4) % 4;
                        dirty = true;
                    } else if (key == 7) {
                        selectedCar = (selectedCar + 1) % 4;
                        dirty = true;
                    } else if (key == 14) {
                        if (exitToMainMenu) {
                            setPendingScreen(41);
                        } else {
                            setPendingScreen(36);
                        }
                    } else if ((key == 13 || key == 6) && canConfirm) {
                        raceSelection[0] = (byte) selectedCar;
                        // With exitToMainMenu the mode is fixed at 0; otherwise loadStageInfo runs
                        // before the screen change.
                        if (exitToMainMenu) {
                            raceMode = 0;
                        } else {
                            loadStageInfo();
                        }

                        lastRaceWon = false;
                        setPendingScreen(28);
                    }
                }

                // Drawing happens only on a redraw, and the body line and anchor are set from the
                // current car each time.
                if (step == 2 && (dirty | forceRepaint)) {
                    String carName = BitReader.getString(carTable[selectedCar * 5]);
                    bodyLines[0] = carName;
                    setSoftKeys(46, canConfirm ? 171 : 10);
                    showPanel(true);
                    drawCarInfo(true);
                    uiSprites[1].drawFrame(backGraphics, 2, 11, 71);
                    uiSprites[1].drawFrame(backGraphics, 5, 119, 71);
                    dirty = false;
                }
                break;
            }
            case 41: {
                // Nine ints per item, so trackCursor 2 reads its award id from shopItems[21].
                int itemOffset = trackCursor * 9;
                int awardId;
                boolean awarded = hasAward(awardId = shopItems[itemOffset + 3]);
                if (step == 0) {
                    showCarMessage(3, 2, 170);
                    dirty = true;
                }

                if (step == 1) {
                    int key = findReleasedKey();
                    if (key != 5) {
                        if (key != 7) {
                            // Back pops a script frame rather than naming a state; confirm works
                            // only for an awarded item, whose award id is kept in raceTrack.
                            if (key == 14) {
                                menuBack();
                            } else if ((key == 13 || key == 6) && awarded) {
                                raceTrack = awardId;
                                // A race picked through the award screen is outside the career: screen 30
                                // sends it back to the main menu.
                                exitToMainMenu = true;
                                setPendingScreen(40);
                            }
                        } else {
                            // Three items wrap around: 2 goes forward to 0 and 0 back to 2.
                            trackCursor = (trackCursor + 1) % 3;
                            dirty = true;
                        }
                    } else {
                        trackCursor = (trackCursor - 1 + 3) % 3;
                        dirty = true;
                    }
                }

                if (step == 2 && (dirty | forceRepaint)) {
                    String itemName = BitReader.getString(shopItems[itemOffset]);
                    bodyLines[0] = itemName;
                    setSoftKeys(46, awarded ? 45 : 10);
                    showPanel(false);
                    setClipRect(16, 40, 95, 50);
                    // 16711680 is 0xFF0000, pure red in the RGB value setColor takes, used for the
                    // frame lines around the icon.
                    backGraphics.setColor(16711680);
                    drawLine(0, 40, 128, 40);
                    drawImageSafe(iconImages[shopItems[itemOffset + 1]], 0, 41);
                    // Items not yet awarded get an overlay frame and the highlighted text 298
                    // across the icon.
                    if (!awarded) {
                        uiSprites[15].drawFrame(backGraphics, 0, 64, 64);
                        drawSprites[0].setFont(2);
                        drawSprites[0].drawStringHighlighted(backGraphics, BitReader.getString(298), 64, 79, 17);
                    }

                    // The lower frame line follows the icon's own height, so icons of any height
                    // are boxed tightly.
                    int lineY = 41 + iconImages[shopItems[itemOffset + 1]].getHeight();
                    drawLine(0, lineY, 128, lineY);
                    drawLine(16, 40, 16, 90);
                    drawLine(110, 40, 110, 90);
                    // The clip is reset to the full 128 by 128 area before the text below is
                    // drawn.
                    setClipRect(0, 0, 128, 128);
                    drawSprites[0].setFont(2);
                    drawSprites[0].drawString(backGraphics, BitReader.getString(shopItems[itemOffset]), 64, 93, 17);
                    drawSprites[0].setFont(0);
                    // A nonzero value at +5 picks the first layout with text 238 and a number from
                    // +6 plus suffix 137 or 138 chosen by metricUnits; zero picks text 240 with +7
                    // and text 241 filled with the value at +8 negated.
                    if (shopItems[itemOffset + 5] != 0) {
                        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(238)).append(" ").append(shopItems[itemOffset + 5]).toString(), 20, 102, 20);
                        formatNumber(shopItems[itemOffset + 6], '.');
                        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(239)).append(" ").append(label).append(" ").append(BitReader.getString(metricUnits ? 137 : 138)).toString(), 20, 111, 20);
                    } else {
                        formatNumber(shopItems[itemOffset + 7], ',');
                        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(240)).append(" ").append(label).toString(), 20, 102, 20);
                        String[] args = new String[]{new StringBuffer().append("").append(-shopItems[itemOffset + 8]).toString()};
                        String text = formatMessage(BitReader.getString(241), args);
                        drawSprites[0].drawString(backGraphics, text, 20, 111, 20);
                    }

                    uiSprites[1].drawFrame(backGraphics, 2, 11, 71);
                    uiSprites[1].drawFrame(backGraphics, 5, 119, 71);
                    dirty = false;
                }
                break;
            }
            case 42:
                
                if (step == 0) {
                    // Entry clears the typed name and points the grid cursor at the first
                    // character.
                    selectedSlot = 0;
                    showCarMessage(5, 153, 154);
                    setSoftKeys(46, 10);
                    gridIndex = 0;
                    nameBuffer = new StringBuffer();
                    namePadding= new StringBuffer();
                    for(int i=0; i<10; i++)
                        namePadding.append("_");
                    enteredName = BitReader.getString(nameLayout[1]);
                    pendingCursorX4 = nameLayout[3];
                    pendingMechanicLevel = nameLayout[2];
                    // The display string ends as ten underscores, the empty ten-character name.
                    enteredName = namePadding.toString();
                    dirty = true;
                }

                if (step == 1) {
                    int key = findReleasedKey();
                    // Keys 5 and 7 step one cell and wrap across the whole gridLabels array, so 0
                    // goes back to its last index.
                    if (key == 5) {
                        if (gridIndex <= 0) {
                            gridIndex = gridLabels.length - 1;
                        } else {
                            --gridIndex;
                        }

                        dirty = true;
                    } else if (key == 7) {
                        if (gridIndex >= gridLabels.length -1) {
                            gridIndex = 0;
                        } else {
                            ++gridIndex;
                        }

                        dirty = true;
                    } else if (key == 3) {
                        // Keys 3 and 9 move by a row of nine over four rows: from row 0 up adds
                        // 27, so cell 4 becomes 31, and from row 3 down subtracts 27, so 31
                        // becomes 4.
                        if (gridIndex / 9 <= 0) {
                            gridIndex += 27;
                        } else {
                            gridIndex -= 9;
                        }

                        dirty = true;
                    } else if (key == 9) {
                        if (gridIndex / 9 >= 3) {
                            gridIndex -= 27;
                        } else {
                            gridIndex += 9;
                        }

                        dirty = true;
                    } else if (key == 13 && nameBuffer.length() > 0) {
                        enteredName = nameBuffer.toString();
                        driverName = enteredName;
                        scrollX = 0;
                        mechanicLevel = pendingMechanicLevel;
                        cursorX4 = pendingCursorX4;
                        playedStage = 2;
                        currentStage = 2;
                        saveCareer();
                        raceSelection[0] = 0;
                        loadStageInfo();
                        lastRaceWon = false;
                        setPendingScreen(28);
                    } else if (key == 6) {
                        if ( nameBuffer.length() < 10) {
                            nameBuffer.append(gridLabels[gridIndex]);
                            namePadding= new StringBuffer();
                            for (int i=0;i< 10-nameBuffer.length(); i++)
                                namePadding.append("_");
                            enteredName = (new StringBuffer(nameBuffer.toString())).append(namePadding.toString()).toString();
                        }

                        // Once any character is typed the right anchor switches to text 297.
                        if (nameBuffer.length() > 0) {
                            setSoftKeys(297, 45);
                        }

                        dirty = true;
                    } else if (key == 14) { // back
                        // Back first clears a typed name; only back on an empty name pops the
                        // script frame.
                        if (nameBuffer.length() == 0) {
                            menuBack();
                        } else {
                            nameBuffer = new StringBuffer();
                            namePadding= new StringBuffer();
                            for (int i=0;i< 10; i++)
                                namePadding.append("_");
                            enteredName = namePadding.toString();
                            setSoftKeys(46, 10);
                            dirty = true;
                        }
                    }
                }

                if (step == 2) {
                    if (dirty | forceRepaint) {
                        Widget widget = drawSprites[0];
                        showPanel(true);

                        widget.setFont(2);
                        widget.drawString(backGraphics, BitReader.getString(155), 20, 45, 20);
                        widget.setFont(0);
                        // Anchor 24 combines RIGHT and TOP, so the padded name ends at x 113.
                        widget.drawString(backGraphics, enteredName, 113, 55, 24);
                        drawGrid();
                        uiSprites[1].drawFrame(backGraphics, 2, 11, 71);
                        uiSprites[1].drawFrame(backGraphics, 5, 119, 71);
                        dirty = false;
                    }
                }
                break;

            case 43:
                if (step == 0) {
                    // The header text is 221 plus calendarMonth, so each column shows its own title.
                    showCarMessage(2, 211, calendarMonth + 221);
                    setSoftKeys(46, 45);
                    phaseIndex = 0;
                    // selectedSlot holds calendarDay only while the calls below run; it is reset to 0
                    // before the list is laid out, so the list always opens on its first row.
                    selectedSlot = calendarDay;
                    eventCount = daysInMonth(calendarMonth);
                    startDialog(1, eventsHintTexts);
                    beginOffscreen();
                    drawSprites[0].setFont(0);
                    // Row and column are shown one-based, with calendarYear as the third value.
                    formatDate(calendarDay + 1, calendarMonth + 1, calendarYear);
                    drawSprites[0].drawString(backGraphics, label.toString(), 93, 10, 20);
                    formatNumberWithUnit(playerMoney, ',');
                    drawSprites[0].drawString(backGraphics, label.toString(), 124, 2, 24);
                    showPanel(false);
                    selectedSlot = 0;
                    drawSprites[0].setFont(3);
                    layoutList(8, 35);
                    endOffscreen();
                    dirty = true;
                }

                if (step == 1) {
                    int key = findReleasedKey();
                    int scaled = scaleMilli(frameDelta);
                    if (!handleDialogKey(key, scaled)) {
                        dirty = true;
                        return;
                    }

                    boolean changed;
                    switch (phaseIndex) {
                        case 0:
                            // Confirm on a row whose listRows entry is not negative opens the
                            // popup only when the first int of its stageTable pair is 0; row entry
                            // 3 reads stageTable[6].
                            if (listRows[selectedSlot] >= 0 && (key == 13 || key == 6)) {
                                int rowOffset = listRows[selectedSlot] << 1;
                                if (stageTable[rowOffset] == 0) {
                                    phaseIndex = 1;
                                    showPopup(74, 115, 72);
                                    setSoftKeys(46, 134);
                                }
                                changed = false;
                                break;
                            }
                            if (key != 3) {
                                // Down moves only while selectedSlot is below eventCount and wraps
                                // to 0 at listRowCount.
                                if (key != 9 || selectedSlot >= eventCount) {
                                    changed = false;
                                    break;
                                }
                                if (++selectedSlot >= listRowCount) {
                                    selectedSlot = 0;
                                }
                                changed = true;
                                break;
                            }
                            // Up wraps from the first row to listRowCount - 1.
                            if (selectedSlot >= 0) {
                                if (--selectedSlot < 0) {
                                    selectedSlot = listRowCount - 1;
                                }
                                changed = true;
                                break;
                            }
                            changed = false;
                            break;
                        case 1:
                            // In the popup phase, keys other than confirm go to updatePopup;
                            // confirm closes the popup, clears popupState and restores anchor 45.
                            if (key != 13 && key != 6) {
                                changed = updatePopup(scaled);
                                break;
                            }
                            popupState = 0;
                            phaseIndex = 0;
                            setSoftKeys(46, 45);
                            changed = true;
                            break;
                        default:
                            changed = false;
                            break;
                    }

                    if (changed) {
                        dirty = true;
                    }

                    // Back is checked after phase handling and leaves for state 36 from either
                    // phase.
                    if (key == 14) {
                        setPendingScreen(36);
                    }

                    dirty = true;
                }

                if (step == 2 && (dirty | forceRepaint)) {
                    drawOffscreen();
                    drawListDetail(8, 35);
                    flushDialog();
                    dirty = false;
                }
                break;
            default:
                // Any screen not handled above only prints these lines; nothing here changes
                // screen.
                System.out.println(new StringBuffer().append("State [").append(screen).append("] is undefined.").toString());
                System.out.println("Please make sure to register any state");
                System.out.println("Going to Main Menu");
                break;
        }

       
    }

/*
 * Full-screen canvas whose static fields hold career progress, the current season's stage table
 * and the drawing state shared through the static Graphics graphics. Career data goes into one fixed
 * 62-byte record through saveCareer and loadCareer, using little-endian int helpers; the unlock,
 * completion, award and money setters save at once. Stage flow runs buildStageTable (a kind and
 * start pair per row), then setupStageMessage (the dialog for the current row), advanceRace (steps
 * calendarDay and calendarMonth on until a row yields a dialog) and loadStageInfo (reads the chosen
 * race's parameters). advanceFrame drives the per-frame state steps, and the slot methods draw a
 * column of icons with a selector.
 */



  /**
   * Runs one frame. If the previous frame switched screens, it first resets the animation counters
   * and runs step 0. Steps 1 and 2 follow. If they set screenChangePending, step 3 runs and the screen
   * switches to pendingScreen; redraw is set so the next frame starts with step 0, and pendingScreen drops
   * to -1 once used. Soft keys are drawn last.
   */
  private void advanceFrame() {
    if (redraw) {
      redraw = false;
      animFrame = 0;
      animOffset = 0;
      processState(0);
    }

    processState(1);
    processState(2);

    if (screenChangePending) {
      processState(3);
      screenChangePending = false;

      redraw = true;
      screen = pendingScreen;
      pendingScreen = -1;
      setScreen(screen);
    }

    drawSoftKey(leftSoftKey, true);
    drawSoftKey(rightSoftKey, false);
    animFrame++;
    // animOffset grows by frameDelta each frame: with frameDelta 3, four frames give 12.
    animOffset += frameDelta;
  }
  private static int pendingScreen;
  private static boolean screenChangePending;
  private static int animFrame;
  private static int animOffset;
  private static int nameIndex;
  private static int objectiveTextId;
  private static int creditsHeight;
  private static boolean loading;
  private static int[] slotIds;
  private static GameUnit selectorUnit;

  /**
   * These thin wrappers all draw on the shared graphics, which must be set before any of them is called.
   */
  private static void drawLine(int x0, int y0, int x1, int y1) {
    graphics.drawLine(x0, y0, x1, y1);
  }

  private static void setClipRect(int x, int y, int w, int h) {
    graphics.setClip(x, y, w, h);
  }

  private static void fillRectangle(int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
  }

  private static void drawRectangle(int x, int y, int w, int h) {
    graphics.drawRect(x, y, w, h);
  }

  // Index of the first negative action entry, or 0 when there is none.
  private static int findReleasedKey() {
    for (int i = 0; i < 15; i++) {
      if (keys[i] < 0) {
        return i;
      }
    }
    return 0;
  }

  /**
   * drawImage throws on a null image; the exception is swallowed so a missing image does not abort
   * the frame.
   */
  private static void drawImageSafe(Image img, int x, int y) {
    try {
      graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    } catch (Exception ex) {
    }
  }

  /**
   * Replaces each three-character token "%sN", where N is one digit, with args[N] and copies the
   * text between tokens. Example: "Hi %s0, go %s1" with {"A","B"} gives "Hi A, go B". A pattern
   * with no '%' is returned unchanged.
   */
  private static String formatMessage(String pattern, String[] args) {
    String result = "";
    if (pattern.indexOf('%') < 0) {
      return pattern;
    }

    int last = 0;
    int searchPos = 0;
    while (true) {
      // Ends when no '%' is left or the '%' is the last character; the text after the last
      // substitution is then appended.
      if ((searchPos = pattern.indexOf('%', searchPos)) < 0
          || searchPos == pattern.length() - 1) {
        result = result + pattern.substring(last);
        searchPos = -1;
        break;
      }

      char token = pattern.charAt(searchPos + 1);
      // Any other letter after '%' only prints a warning and is still treated as a three-character
      // token.
      if (token != 's') {
        System.out.println("Invalid string format pattern '" + pattern + "'");
      }

      // Get the actual format digit
      int n = pattern.charAt(searchPos + 2) - '0';
      // A digit outside args leaves the token as literal text: last is not moved, so the later
      // substring copies it.
      if (n < 0 || n >= args.length) {
        searchPos++;
        continue;
      }

      result += pattern.substring(last, searchPos);
      result += args[n];
      searchPos += 3;
      last = searchPos;
    }

    return result;
  }

  private static String stringAt(int index) {
    return BitReader.getString(index);
  }


  /**
   * Stores value little-endian, low byte first: 0x01020304 becomes 04 03 02 01. Returns the offset
   * just past the four bytes.
   */
  private static int writeInt(byte[] buffer, int offset, int value) {
    buffer[offset++] = (byte) value;
    buffer[offset++] = (byte) (value >>> 8);
    buffer[offset++] = (byte) (value >>> 16);
    buffer[offset++] = (byte) (value >> 24);
    return offset;
  }

  /**
   * Inverse of writeInt; each byte is masked with 0xFF so sign extension does not spill into the
   * higher bytes.
   */
  private static int readInt(byte[] buffer, int offset) {
    return (buffer[offset++] & 0xFF) | ((buffer[offset++] & 0xFF) << 8)
        | ((buffer[offset++] & 0xFF) << 16) | ((buffer[offset++] & 0xFF) << 24);
  }

  private static void arrayCopy(Object src, int srcStart, Object dst,
      int dstStart, int length) {
    System.arraycopy(src, srcStart, dst, dstStart, length);
  }

  /**
   * Errors on close are ignored. The field is cleared so the next openStore and closeStore pair
   * starts fresh.
   */
  private static void closeStore() {
    if (recordStore == null) {
      return;
    }

    try {
      recordStore.closeRecordStore();
    } catch (RecordStoreException ex0) {
    }
    recordStore = null;
  }

  /**
   * The true flag creates the store if it does not exist yet.
   */
  private static void openStore(String name) throws RecordStoreException {
    recordStore = RecordStore.openRecordStore(name, true);
  }

  /**
   * Returns record 1, or null when the store is empty or an error occurs; the store is closed
   * either way. loadCareer treats null as a first run.
   */
  private static byte[] readRecord(String name) {
    byte[] data = null;
    try {
      openStore(name);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }
    } catch (RecordStoreException ex0) {
      data = null;
    }
    closeStore();
    return data;
  }

  /**
   * Draws iconImages[4] at (0,27), then hands the flag to drawMessageBox.
   */
  private static void showPanel(boolean on) {
    uiSprites[9].frameSize(0);
    drawImageSafe(iconImages[4], 0, 27);
    drawMessageBox(on);
  }

  private static void setSoftKeys(int rightKey, int leftKey) {
    rightSoftKey = rightKey;
    leftSoftKey = leftKey;
  }

  private static int rightSoftKey;
  private static int leftSoftKey;

  /**
   * Layout: bytes 0 to 4 hold the header fields and 60 and 61 hold two flags. The block from 5 to
   * 59 is filled only when currentStage is non-zero and is zero otherwise. Byte fields keep only the
   * low 8 bits; playerMoney and calendarYear are stored as full ints at 44 and 52. Errors while writing
   * are ignored.
   */
  private static void saveCareer() {
    byte[] data = new byte[62];
    data[0] = (byte) soundMode;
    data[1] = (byte) (vibrationOn ? 1 : 0);
    data[2] = (byte) (metricUnits ? 1 : 0);
    data[3] = (byte) playedStage;
    data[4] = (byte) currentStage;
    data[60] = (byte) (helpShown ? 1 : 0);
    data[61] = (byte) (firstRunDone ? 1 : 0);
    // loadCareer reads this block under the same currentStage test, so the two must stay in step.
    if (currentStage != 0) {
      writeInt(data, 5, unlockedMask);
      writeInt(data, 9, completedMask);
      writeInt(data, 13, bonusMask);
      writeInt(data, 17, awardMask);
      writeInt(data, 21, enemyKills);
      if (driverName != null) {
        // The name is stored as its length at 25, after enemyKills, plus at most 15 of its
        // default-charset bytes starting at offset 26, before scrollX at 41.
        try {
          byte[] bytes = driverName.getBytes();
          data[25] = (byte) Math.min(bytes.length, 15);
          arrayCopy(bytes, 0, data, 26, data[25]);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      data[41] = (byte) scrollX;
      data[42] = (byte) mechanicLevel;
      data[43] = (byte) cursorX4;
      writeInt(data, 44, playerMoney);
      data[48] = (byte) careerLevel;
      data[49] = (byte) creditsHeight;
      data[50] = (byte) calendarDay;
      data[51] = (byte) calendarMonth;
      writeInt(data, 52, calendarYear);
      data[56] = (byte) seasonCount;
      data[57] = (byte) (savedRaceWon ? 1 : 0);
      data[58] = (byte) messageId;
      data[59] = (byte) (messageOpened ? 1 : 0);
    }

    // loadCareer reads the same store name.
    String name = "FerrariGT";
    try {
      openStore(name);
      // Later saves overwrite record 1. The first save adds the record, which is given ID 1 in a
      // new store.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, data.length);
      } else {
        recordStore.addRecord(data, 0, data.length);
      }
    } catch (RecordStoreException ex) {
    }
    closeStore();
  }

  /**
   * Defaults are set first, so with no record they are saved as the initial career. For example,
   * calendarMonth 7, calendarYear 8 and savedRaceWon true. If reading throws, a message is printed
   * and fields read before the failure keep their loaded values. Afterwards it always marks unlock
   * 0 and award 0 (each of which saves), updates the date from the one-based row and column,
   * rebuilds availableMask and rebuilds the stage table.
   */
  private static void loadCareer() {
    playerMoney = 0;
    careerLevel = 0;
    creditsHeight = 0;
    calendarDay = 0;
    calendarMonth = 7;
    seasonCount = 0;
    calendarYear = 8;
    playedStage = 0;
    currentStage = 0;
    savedRaceWon = true;
    unlockedMask = 0;
    completedMask = 0;
    bonusMask = 0;
    awardMask = 0;
    enemyKills = 0;
    try {
      byte[] data = readRecord("FerrariGT");
      if (data == null) {
        saveCareer();
      } else {
        soundMode = data[0];
        vibrationOn = data[1] == 1;
        metricUnits = data[2] == 1;
        playedStage = data[3];
        currentStage = data[4];
        helpShown = data[60] == 1;
        firstRunDone = data[61] == 1;
        if (currentStage != 0) {
          unlockedMask = readInt(data, 5);
          completedMask = readInt(data, 9);
          bonusMask = readInt(data, 13);
          awardMask = readInt(data, 17);
          enemyKills = readInt(data, 21);
          driverName = new String();
          // The length is a signed byte read back from the record.
          byte[] nameBytes = new byte[data[25]];
          arrayCopy(data, 26, nameBytes, 0, nameBytes.length);
          driverName = new String(nameBytes);
          scrollX = data[41];
          mechanicLevel = data[42];
          cursorX4 = data[43];
          playerMoney = readInt(data, 44);
          careerLevel = data[48];
          creditsHeight = data[49];
          calendarDay = data[50];
          calendarMonth = data[51];
          calendarYear = readInt(data, 52);
          seasonCount = data[56];
          savedRaceWon = data[57] == 1;
          messageId = data[58];
          messageOpened = data[59] == 1;
        }
      }
    } catch (Exception ex) {
      System.out.println("Unable to load career");
    }

    setUnlocked(0);
    setAward(0);
    formatDate(calendarDay + 1, calendarMonth + 1, calendarYear);
    messageId = -1;
    availableMask = 0;
    // Sets a bit for each of stages 0 to 7 not yet completed: completedMask 0b10010 gives
    // availableMask 0b11101101.
    for (int i = 0; i < 8; i++) {
      if (!isCompleted(i)) {
        availableMask |= 1 << i;
      }
    }

    buildStageTable();
  }


  /**
   * titleIds is a flat list of (id, value) pairs; returns the value of the first matching id, or
   * 0.
   */
  private static int lookupTitleId(int id) {
    for (int i = 0; i < titleIds.length; i += 2) {
      if (id == titleIds[i]) {
        return titleIds[i + 1];
      }
    }
    return 0;
  }

  /**
   * Only kinds 1 and 2 with ids 1 or 2 map to text ids; every other combination gives 0.
   */
  private static int getTextId(int kind, int id) {
    switch (kind) {
      case 1:
        switch (id) {
          case 1:
            return 190;

          case 2:
            return 191;

          default:
            return 0;
        }
      case 2:
        switch (id) {
          case 1:
            return 200;

          case 2:
            return 201;

          default:
            return 0;
        }
      default:
        break;
    }
    return 0;
  }

  /**
   * For currentStage above 4, reads the current row's pair from stageTable at index calendarDay*2. Kind
   * 0 sets stage 7 or 8, kind 1 sets 5 and kind 2 sets 6, each with a dialog, and returns true.
   * Any other kind returns false, which makes advanceRace skip the row. For stages up to 4, it
   * uses the six-int raceTable block at (currentStage-2)*6; stage 3 starts at 6.
   */
  private static boolean setupStageMessage(boolean won) {
    messageId = -1;
    if (currentStage > 4) {
      int index = calendarDay << 1;
      int kind = stageTable[index];
      int startIndex = stageTable[index + 1];
      switch (kind) {
        case 0: {
          int requiredLevel = eventData[startIndex + 3];
          int eventId = eventData[startIndex];
          int titleId = lookupTitleId(eventData[startIndex + 2]);
          boolean allowed = false;
          // Offsets 4 to 8 of an eventData block list up to five required unlock ids, ended by a
          // negative value. Any one that is unlocked opens the event.
          for (int i = 4; i <= 8; i++) {
            int required = eventData[startIndex + i];
            if (required < 0) {
              // No requirement listed at all means the event is open
              allowed = i == 4;
              break;
            }
            if (isUnlocked(required)) {
              allowed = true;
              break;
            }
          }

          // The event also needs careerLevel to be at least the value at offset 3. Otherwise the
          // stage becomes 8 and string 242 is the title.
          if (careerLevel >= requiredLevel && allowed) {
            currentStage = 7;
            String eventName = BitReader.getString(eventNameId(eventId));
            String[] ss = { driverName, eventName };
            messageId = showDialog(-1, formatMessage(BitReader.getString(198), ss),
                BitReader.getString(titleId));
          } else {
            currentStage = 8;
            String eventName = BitReader.getString(eventNameId(eventId));
            String[] ss = { driverName, eventName };
            messageId = showDialog(-1, formatMessage(BitReader.getString(198), ss),
                BitReader.getString(242));
          }
          return true;
        }

        case 1: {
          currentStage = 5;
          int cid = raceTable[startIndex + 2];
          int titleId = lookupTitleId(cid);
          messageId = showDialog(0,
              formatMessage(BitReader.getString(getTextId(1, cid)), new String[] { driverName }),
              BitReader.getString(titleId));
          return true;
        }

        case 2: {
          currentStage = 6;
          int cid = raceTable[startIndex + 2];
          int titleId = lookupTitleId(cid);
          messageId = showDialog(0, BitReader.getString(getTextId(2, cid)),
              BitReader.getString(titleId));
          return true;
        }

        default:
          return false;
      }
    }

    int textId = won ? 207 : 208;
    int startIndex = (currentStage - 2) * 6;
    int titleId = lookupTitleId(raceTable[startIndex + 2]);
    String[] ss = { driverName, BitReader.getString(titleId) };
    messageId = showDialog(0, formatMessage(BitReader.getString(textId), ss),
        BitReader.getString(titleId));
    return true;
  }

  /**
   * Chooses result text by kind. Kinds 3 and 4 show only on a money reward. Kind 5 uses string
   * 193+index, except index 0 with cid 1, which uses 192; without the reward it uses 209. Kind 6
   * titles the dialog with the car name and uses 202+index or 210. Other kinds show nothing.
   */
  private static void showStageDialog(int kind, int index, int cid, boolean won) {
    String title = BitReader.getString(242);
    String text;
    switch (kind) {
      case 3:
        if (won) {
          text = BitReader.getString(253);
          break;
        }
        return;

      case 4:
        if (won) {
          text = BitReader.getString(252);
          break;
        }
        return;

      case 5: {
        String carTitle = BitReader.getString(lookupTitleId(cid));
        String body;
        if (won) {
          if (index == 0 && cid == 1) {
            body = BitReader.getString(192);
          } else {
            body = BitReader.getString(index + 193);
          }
        } else {
          body = BitReader.getString(209);
        }
        showResult(body, carTitle, won);
        return;
      }

      case 6:
        title = BitReader.getString(lookupTitleId(cid));
        if (won) {
          text = BitReader.getString(index + 202);
          break;
        }
        text = BitReader.getString(210);
        break;

      default:
        return;
    }

    showResult(text, title, won);
  }

  /**
   * Sizes stageTable to daysInMonth(calendarMonth) rows of two ints and reads optionTable from
   * index 0 on every build. Values 0 to 5 give kind 0 with start value*9 into eventData. While
   * seasonCount is under 2, value 7 gives kind 1 and value 8 gives kind 2, both as raceTable
   * blocks spaced 6 apart. Anything else gives kind 3.
   */
  private static void buildStageTable() {
    stageTable = new int[daysInMonth(calendarMonth) << 1];
    int tableIndex = 0;
    int kind1Count = 0, kind2Count = 0;
    int raceTableBase = 18 + seasonCount * 60;
    for (int i = 0; i < stageTable.length; i += 2) {
      int value = optionTable[tableIndex++];
      int kind = 3;
      int startIndex = 0;
      if (value >= 0 && value <= 5) {
        kind = 0;
        startIndex = value * 9;
      } else if (seasonCount < 2) {
        if (value == 7) {
          kind = 1;
          // With seasonCount 1, raceTableBase is 78, so the second kind 1 row starts at 84 and the first
          // kind 2 row at 108.
          startIndex = raceTableBase + kind1Count * 6;
          kind1Count++;
        } else if (value == 8) {
          kind = 2;
          startIndex = raceTableBase + 30 + kind2Count * 6;
          kind2Count++;
        }
      }

      stageTable[i] = kind;
      stageTable[i + 1] = startIndex;
    }
  }

  private static int availableMask;

  /**
   * The id must be 0 to 31 for the shift to address a distinct bit. Each setter saves the career
   * immediately.
   */
  private static void setUnlocked(int id) {
    unlockedMask |= 1 << id;
    saveCareer();
  }

  private static boolean isUnlocked(int id) {
    return (unlockedMask & (1 << id)) != 0;
  }

  private static void setCompleted(int id) {
    completedMask |= 1 << id;
    saveCareer();
  }

  private static boolean isCompleted(int index) {
    return (completedMask & (1 << index)) != 0;
  }

  private static void setAward(int id) {
    awardMask |= 1 << id;
    saveCareer();
  }

  private static boolean hasAward(int id) {
    return (awardMask & (1 << id)) != 0;
  }
  private static boolean savedRaceWon;
  private static int seasonCount;

  /**
   * Amounts of 10000000 or more are clamped to 9999999 before saving.
   */
  private static void setMoney(int moneyAmount) {
    playerMoney = moneyAmount;
    if (moneyAmount >= 10000000) {
      playerMoney = 9999999;
    }
    saveCareer();
  }

  /**
   * Above stage 4, it adds the money and raises careerLevel by 2 up to 50, plus 1 up to 100 on a
   * reward. Starting from 49 with a reward, 49 goes to 50 (capped) and then 51, which grants award
   * 2. playedStage keeps the stage just played, and stages 2 to 4 advance only on a reward.
   * savedRaceWon stores whether that reward was given.
   */
  private static void applyRaceResult(boolean won, int winnings) {
    if (currentStage > 4) {
      setMoney(playerMoney + winnings);

      if (careerLevel < 50) {
        careerLevel += 2;
        if (careerLevel > 50) {
          careerLevel = 50;
        }
      }

      if (won) {
        careerLevel++;
        if (careerLevel > 100) {
          careerLevel = 100;
        }
      }

      if (careerLevel > 20 && !hasAward(1)) {
        setAward(1);
      }

      if (careerLevel > 50 && !hasAward(2)) {
        setAward(2);
      }
    }

    if (won) {
      switch (currentStage) {
        case 3:
          setCompleted(4);
          break;

        case 4:
          setCompleted(1);
          break;
      }
    }

    playedStage = currentStage;
    if (currentStage >= 2 && currentStage <= 4) {
      if (won) {
        currentStage++;
      }
    }

    savedRaceWon = won;
    saveCareer();
  }

  /**
   * Stage 3 marks completions 3 and 7, then falls through to the stage 4 handling. In other stages
   * it counts rows up to the current one whose kind matches the race just run (playedStage 5 gives
   * kind 1, 6 gives kind 2, otherwise 3). That count, minus 1, becomes the dialog index.
   */
  private static void advanceRace(boolean won) {
    messageFlags = null;
    messageLines = null;
    messageCount = 0;
    unreadCount = 0;
    int index = calendarDay << 1;
    int startIndex = stageTable[index + 1];
    // cid is read before calendarDay moves, so the dialog refers to the race just finished.
    int cid = raceTable[startIndex + 2];
    switch (currentStage) {
      case 3:
        setCompleted(3);
        setCompleted(7);
      case 4:
        if (playedStage > 1) {
          showStageDialog(currentStage - 1, 0, cid, won);
        }

        setupStageMessage(won);
        break;

      default:
        int kindTarget = 3;
        if (playedStage == 5) {
          kindTarget = 1;
        } else if (playedStage == 6) {
          kindTarget = 2;
        }

        int count = 0;
        for (int i = 0; i < stageTable.length; i += 2) {
          if ((i <= calendarDay << 1) && stageTable[i] == kindTarget) {
            count++;
          }
        }

        showStageDialog(playedStage, count - 1, cid, won);

        // Moves to the next row. After the last row it starts the next season and the next column;
        // column 11 wraps to 0 and raises calendarYear, and the table is rebuilt. This repeats until
        // a row produces a dialog, so kind 3 rows are skipped.
        do {
          if (calendarDay + 1 < daysInMonth(calendarMonth)) {
            calendarDay++;
          } else {
            seasonCount++;
            calendarDay = 0;
            if (calendarMonth < 11) {
              calendarMonth++;
            } else {
              calendarMonth = 0;
              calendarYear++;
            }

            buildStageTable();
          }

          formatDate(calendarDay + 1, calendarMonth + 1, calendarYear);
        } while (!setupStageMessage(won));

        break;
    }

    saveCareer();
  }

  /**
   * Stage 7 takes raceMode and raceTrack from eventData offsets 1 and 2, and stage 8 zeroes both.
   * Otherwise it reads a raceTable block: offset 1 is the item kind, 2 the flags, 3 and 4 string
   * ids, and 5 a scriptTable row.
   */
  private static void loadStageInfo() {
    String[] ss;

    int index = calendarDay << 1;
    objectiveText = null;
    stageText = null;
    if (currentStage == 7) {
      int startIndex = stageTable[index + 1];
      raceMode = eventData[startIndex + 1];
      raceTrack = eventData[startIndex + 2];
      return;
    } else if (currentStage == 8) {
      raceMode = 0;
      raceTrack = 0;
      return;
    }

    int startIndex;
    if (currentStage >= 2 && currentStage <= 4) {
      startIndex = (currentStage - 2) * 6;
    } else {
      startIndex = stageTable[index + 1];
    }

    itemKind = raceTable[startIndex + 1];
    raceTrack = raceTable[startIndex + 2];
    objectiveTextId = raceTable[startIndex + 4];

    nameIndex = raceTable[startIndex + 3];
    scriptRow = raceTable[startIndex + 5];
    objectiveText = stringAt(objectiveTextId);
    stageText = stringAt(nameIndex);
    int value = raceTable[startIndex];
    // Block values 5 to 8, or item kind 4, give mode 4; kind 5 gives mode 2; kind 3 gives mode 1
    // and puts scriptTable[scriptRow][0] into %s0; anything else gives mode 3.
    if ((value >= 5 && value <= 8) || itemKind == 4) {
      raceMode = 4;
    } else if (itemKind == 5) {
      raceMode = 2;
    } else if (itemKind == 3) {
      raceMode = 1;
      ss = new String[] { new StringBuffer().append("").append(scriptTable[scriptRow][0]).toString() };
      objectiveText = formatMessage(objectiveText, ss);
    } else {
      raceMode = 3;
    }

    initObjective();
    if ((value >= 5 && value <= 8) || currentStage == 2) {
      objectiveText = null;
    }

    showMessage(stageText);
  }

  private static int unlockedMask;
  private static int completedMask;
  private static int bonusMask;
  private static int awardMask;
  private static int enemyKills;


  /**
   * ids is a flat list of pairs whose even entries are frame ids; getSelectedSlotId reads the pair
   * at selectedSlot. The HUD unit shows uiSprites[7] with a one-pixel upward offset.
   */
  private static void initSlotWidget(int[] ids) {
    slotIds = ids;
    Image.createImage(128, 7);
    menuActive = true;
    selectorUnit = new GameUnit(uiSprites[7]);
    selectorUnit.setOffset(0, -1);
  }

  private static int getSelectedSlotId() {
    return slotIds[selectedSlot << 1];
  }


  /**
   * Rows are 18 pixels apart, starting at y 47. Each icon is centred in a 22 by 10 cell at x 20,
   * so a frame 10 wide lands at x 26, and its label is drawn at x 43. While the timer runs, an
   * icon is drawn only if the dialog has not ended and it is not frame 0 with coins pending.
   */
  private static void drawSlots() {
    int y = 47;
    Widget w = uiSprites[6];
    for (int i = 0; i < slotIds.length; i += 2) {
      int id = slotIds[i];
      int x = 20 + ((22 - w.frameWidth(id)) >> 1);
      int iconTop = y + ((10 - w.frameSize(id)) >> 1);

      if (!isDialogEnd() && (id != 0 || unreadCount <= 0) || !isTimerRunning()) {
        w.drawFrame(graphics, id, x, iconTop);
      }

      if (i / 2 < bodyLines.length) {
        drawSprites[0].drawText(graphics, bodyLines[i / 2], 43, iconTop, Graphics.TOP | Graphics.LEFT);
      }
      y += 18;
    }
  }

  /**
   * Uses the same geometry as drawSlots, so the selector sits on the selected row: slot 2 gives y
   * 83.
   */
  private static void drawSelector() {
    int y = 47 + 18 * selectedSlot;
    int x = 20 + ((22 - uiSprites[7].frameWidth(0)) >> 1);
    int iconTop = y + ((10 - uiSprites[7].frameSize(0)) >> 1);
    selectorUnit.setPosition(x, iconTop);
    selectorUnit.render();
  }

/*
 * Runs a two-list trade screen over carTable: one list holds records that can be bought (price
 * above zero, item not unlocked) and the other holds records that can be handed back (amount above
 * zero, item unlocked). update is driven by a message code: 0 builds both lists and enters state
 * 0, 1 reads one key, animates the shown balance and moves between states through changeState, 2
 * redraws the back buffer only when something changed, and 3 drops the lists. changeState stores
 * the state in tradeState and opens popups, and for states 2 and 5 it also moves the balance and
 * rebuilds both lists. All of this state lives in static fields shared by these methods.
 */

private static boolean loaded;

private static boolean repaint;

private static int balanceStep;
/**
 * Holds record offsets into carTable for the buy list, rebuilt by rebuildItemsLeft.
 */
private static int[] buyList ;
/**
 * The balance as currently shown; update steps it by balanceStep toward targetBalance each tick.
 */
private static int shownBalance;
private static int targetBalance;
/**
 * Holds record offsets into carTable for the hand-back list, rebuilt by rebuildItemsRight.
 */
private static int[] sellList ;


/**
 * Every state change goes through here, because it also picks the anchor value passed to setSoftKeys
 * and sets dirty so the next msg 2 redraws.
 */
private static void changeState(int newState)//change menu state
{
    int elapsed = scaleMilli(frameDelta);
    int leftKey = 10;
    switch(newState) {
        case 0:
            shownBalance = targetBalance;
            popupState = 0;
            // The list states use 167 or 168 only when their list has entries and fall back to 10
            // when it is empty.
            leftKey = buyList.length > 0?167:10;
            break;

        case 1:
            showMessage(40, BitReader.getString(166));
            leftKey = 135;
            break;

        // 2 takes the price at +3 from the balance, 5 adds the amount at +4 to it
        case 2:
        case 5:{
            // tableBase is the start offset of the selected record, taken from the list that
            // matches the trade direction.
            int tableBase = newState == 2 ? buyList[selectedSlot] : sellList[selectedSlot];
            int id = carTable[tableBase + 1];
            int textId = newState == 2 ? 162 : 163;

            int cost = carTable[newState == 2
                    ? tableBase + 3 : tableBase + 4];
            showMessage(40, BitReader.getString(textId));
            // Buying subtracts and handing back adds; for example, a shown balance of 500 and a
            // price of 120 gives 380.
            int money = newState == 2
                         ? shownBalance - cost : shownBalance + cost;
            setMoney(money);
            
            if (newState == 2) {
                setUnlocked(id);
            } else{
                // Shift binds tighter than xor, so this clears only the item's bit; for item 3 the
                // mask is ANDed with ~8.
                unlockedMask &= 1 << id ^ -1;
                saveCareer();
            }
            rebuildItemsRight();
            rebuildItemsLeft();
            setBalanceTarget(money, elapsed);
            // Both lists were just rebuilt and may be shorter, so the old row index could point
            // past the end.
            selectedSlot = 0;
            leftKey = 134;
            break;
        }
        case 3:
            popupState = 0;
            shownBalance = targetBalance;
            leftKey = sellList.length > 0?168:10;
            break;

        case 4:
            showMessage(40, BitReader.getString(165));
            leftKey = 135;
            break;

        case 6:
            showMessage(40, BitReader.getString(164));
            leftKey = 134;
            break;
    }
    setSoftKeys(46, leftKey);
    tradeState = newState;
    dirty = true ;
}
// carTable holds records of five ints: text id, item id, ..., price at +3, amount at +4
private static void rebuildItemsRight() {
    // The temporary array has one slot per five-int record; a 15-int table gives 3 slots and
    // offsets 0, 5 and 10, and the filled part is then copied into an array of the exact size.
    int[] tmpItems = new int[carTable.length / 5];
    int cnt = 0;
    for(int i = 0;i < carTable.length;i += 5) {
        if(carTable[i + 4] > 0 && isUnlocked(carTable[i + 1]))
            tmpItems[cnt++] = i;
    }
    sellList = new int[cnt];
    System.arraycopy(tmpItems,0,sellList,0,cnt);
}
private static void rebuildItemsLeft() {
    int[] tmpItems = new int[carTable.length / 5];
    int cnt = 0;
    for(int i = 0;i < carTable.length;i += 5) {
        if(carTable[i + 3] > 0 && !isUnlocked(carTable[i + 1]))
            tmpItems[cnt++] = i;
    }
    buyList = new int[cnt];
    System.arraycopy(tmpItems,0,buyList,0,cnt);
}


private void updateTradeScreen(int msg)//big logic method to update game
{
    if(msg == 0)
    {
        showCarMessage(1, 158, 159);
        setSoftKeys(46, 45);
        cursorStates[0] = cursorStates[1] = 2;
        selectedSlot = 0;
        rebuildItemsRight();
        rebuildItemsLeft();
        // The shown balance and its target start out equal, so no count animation plays on entry.
        shownBalance = targetBalance = playerMoney;
        changeState(0);
        startDialog(4, tradeHintTexts);
        dirty = true ;
    }
    
    if(msg == 3)
    buyList = sellList = null;

    if(msg == 1)
    {
        int action = findReleasedKey();
        int elapsed = scaleMilli(frameDelta);
        int menuIndex=(tradeState == 3 || tradeState == 4 || tradeState == 5)?1:0;
        int items[] = menuIndex != 0? sellList : buyList;
        // When the dialog consumes the key, the rest of the tick is skipped and only a redraw is
        // requested.
        if(!handleDialogKey(action, elapsed))
        {
            dirty = true ;
            return;
        }
        if(tickMenuCursor())
            dirty = true ;

        boolean balanceChanged =false ;
        if(shownBalance != targetBalance)
        {
            shownBalance += balanceStep;
            // The clamp stops overshoot: with 100 shown, a target of 130 and a step of 20, the
            // value goes 120, then 140, which is cut to 130.
            if((balanceStep < 0 && shownBalance <= targetBalance) || (balanceStep > 0 && shownBalance >= targetBalance))
                shownBalance = targetBalance;
            balanceChanged = true ;
        }else{
            balanceChanged=false;
        }
        if(balanceChanged)
            dirty = true ;

        // Up and down move the row but stop at both ends, and they never act while the buy confirm
        // popup (state 1) is open.
        if(action == 3)
        {
            if(tradeState != 1)
                if(items != null && selectedSlot > 0)
                {
                    selectedSlot--;
                    dirty = true ;
                }
        }else
        if(action == 9 && tradeState != 1 && items != null && selectedSlot < items.length - 1)
        {
            selectedSlot++;
            dirty = true ;
        }

        if(action == 5)
        {
            if(tradeState == 3)
            {
                selectedSlot = 0;
                setMenuCursor(0);
                changeState(0);
                dirty = true ;
            }
        }else
        if(action == 7 && tradeState == 0)
        {
            selectedSlot = 0;
            setMenuCursor(1);
            changeState(3);
            dirty = true ;
        }

        if(action == 13 || action == 6)
        {
            switch(tradeState)
            {
            case 0:
                if(buyList.length > 0)
                    changeState(1);
                break;

            case 3:
                if(sellList.length > 0)
                    changeState(4);
                break;

            case 4:
                if(popupState == 2)
                    changeState(5);
                break;

            case 1:
                if(popupState == 2)
                {
                    int idx = buyList[selectedSlot];
                    // A price above the shown balance leads to state 6; otherwise the purchase
                    // runs in state 2.
                    changeState(carTable[idx + 3] > shownBalance?6:2);
                }
                break;

            case 2:
                
            case 6:
                changeState(0);
                break;

            case 5:
                changeState(3);
                break;
            }
        } else 
		if((action == 14 )){
            switch(tradeState)
            {
            case 4:
            
            case 5:
                changeState(3);
                break;

            case 0:
            case 3:
                setPendingScreen(36);
                break;

            case 1:
            case 2:
            case 6:
                changeState(0);
                break;
            }
        }

        switch(tradeState)
        {
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
            if(updatePopup(elapsed))
                dirty = true ;
            break;

        }
       
    } 

    if(msg == 2 && (dirty | forceRepaint))
    {
        showPanel(true);
        drawSprites[0].setStyle(0);
        drawHud();

        int menuIndex=(tradeState == 3 || tradeState == 4 || tradeState == 5)?1:0;
        // The first row starts at y 53, and each row is 21 pixels tall.
        int y = 53;

        formatNumberWithUnit(shownBalance, '.'  );
        drawSprites[0].drawString(backGraphics, label.toString(), 237, 6, 24);
        int items[];
        if(menuIndex!=0)
        {
            drawSprites[0].drawString(backGraphics,BitReader.getString(161) , 64, 41, 17);
            uiSprites[14].drawFrame(backGraphics,4,34,41);
            items = sellList;
        }
        else
        {
            drawSprites[0].drawString(backGraphics,BitReader.getString(160), 64, 41, 17);
            uiSprites[14].drawFrame(backGraphics,2,94,41);
            items = buyList;
        }
        if(items != null)
        {
            drawSprites[0].setStyle(0);
            for(int i = 0; i < items.length; i++)
            {
                int idx = items[i];
                int msgId = carTable[idx];
                // The number shown beside a row is the price at +3 on the buy list and the amount
                // at +4 on the hand-back list.
                int cost = carTable[idx + (menuIndex!=0? 4 : 3)];
                
                boolean selected = selectedSlot == i;
                if(selected)
                {
                    backGraphics.setColor(0xff0000);
                    backGraphics.drawRect(21, y - 1, 86, 21);
                }
                drawSprites[0].drawString(backGraphics, BitReader.getString(msgId), 23, y + 1, 20);
                // A value of -1 shows the row label with no number.
                if(cost != -1)
                {
                    formatNumberWithUnit(cost, ',');
                    drawSprites[0].drawString(backGraphics, label.toString(), 107 - 1, y + 10 + 1, 24);
                }
                y += 21;
            }
        }
        switch(tradeState)
        {
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
            drawPopup();
            break;

        }
        drawSprites[0].setStyle(0);
        flushDialog();
        
        dirty = false ;
    }
}

private static void drawGrid()
{
    int x = 22;
    int y = 74;
    drawSprites[0].setStyle(0);
    for(int i = 0;i < gridLabels.length;i++)
    {
        drawSprites[0].drawString(backGraphics,gridLabels[i],x,y,20);
        x += 10;
        // nine cells per row
        if(i % 9 == 8)
        {
            y += 10;
            x = 22;
        }
    }

    // gridIndex 11 gives row 1 and column 2, so the 8 by 8 cursor box is drawn at (40, 82), two
    // pixels up and left of the cell's text.
    int row = gridIndex / 9;
    int col = gridIndex % 9;
    graphics.setColor(0xff0000);
    graphics.drawRect(22 + col * 10 - 2, 74 + row * 10 - 2, 8, 8);
}



/*
 * Static helpers behind a full-screen game canvas: menu cursor movement, a queued dialog shown in
 * a growing popup box, a small message list with read flags, an event list with unlock checks, a
 * car detail screen, and a HUD with formatted numbers. Everything shares static fields and draws
 * through backGraphics, and the formatters all reuse the single label buffer. The popup is driven
 * in a fixed order: showMessage or showPopup sets its target, updatePopup must run each tick to
 * grow it, and drawPopup renders whatever size it has reached. Dialog keys and the HUD blink timer
 * build on that popup state.
 */




    private static boolean isLandscape;

    private static boolean menuActive;

    private static int dialogStep;

    private static int dialogSlot;

    private static int savedRightSoftKey;

    private static int savedLeftSoftKey;

    private static int timerCountdown;

    private static boolean timerRepeats;

    private static long animElapsed;

    private static int animCurrent = -1;

    private static int popupTimer;

    private static int popupCenterX;

    private static int popupCenterY;

    private static int popupWidth;

    private static int popupHeight;

    private static int popupTargetWidth;

    private static int popupTargetHeight;

    private static int popupTextInset;
    private static int listRowCount;

    private static int[] listIds;

    private static String panelTitle;

    private static int panelIconFrame;



    /**
     * Updates selectorUnit with the elapsed time on every call, even when no menu is active. Down
     * stops at row (slotIds.length - 1) >> 1, so a length of 7 allows rows 0 to 3. When the
     * key does not move the cursor, the result comes from tickMenuCursor, which stays true while a
     * highlight animation is running.
     */
    private static boolean handleNavKey(final int key, final int elapsed) {
        selectorUnit.update(elapsed);
        if (!menuActive) {
            return false;
        }
        switch (key) {
            case 9://down
                if (selectedSlot < (slotIds.length - 1) >> 1) {
                    selectedSlot++;
                    setMenuCursor(3);
                    return true;
                }
                break;
            case 3://up
                if (selectedSlot > 0) {
                    selectedSlot--;
                    setMenuCursor(2);
                    return true;
                }
                break;
        }
        return tickMenuCursor();
    }


    /**
     * Passes the same elapsed time to every entry of highlightUnits in array order.
     */
    private static void updateHighlightUnits(final int elapsed) {
        for (int i = 0; i < highlightUnits.length; i++) {
            highlightUnits[i].update(elapsed);
        }
    }


    /**
     * With animate set, each boss unit is moved to x 22 at the bar's y, restarted and drawn before
     * the text is drawn, as the highlight of the selected row. The text is drawn in white, centred on x 64 and 3 pixels below y.
     */
    private static void drawMenuItem(final String text, final boolean animate, final int y, final int style) {
        if (animate) {
            for (int i = 0; i < highlightUnits.length; i++) {
                highlightUnits[i].setPosition(22, y);
                highlightUnits[i].restart();
                highlightUnits[i].render();
            }
        }
        backGraphics.setColor(0xFFFFFF);
        drawSprites[0].setFontStyle(style);
        drawSprites[0].drawString(backGraphics, text, 64, y + 3, Graphics.TOP
                | Graphics.HCENTER);
    }


    private static void startDialog(final int slot, final int[] texts) {
        // The queue is cleared before the slot check, so an unavailable slot leaves no dialog and
        // handleDialogKey then returns true at once.
        dialogQueue = null;
        dialogSlot = slot;
        if ((availableMask & (1 << slot)) != 0x0) {
            availableMask &= ~(1 << slot);
            dialogStep = 0;
            dialogQueue = texts;
            showMessage(82, BitReader.getString(dialogQueue[dialogStep]));
            // The current anchor is saved here and restored when the last page is confirmed.
            savedRightSoftKey = rightSoftKey;
            savedLeftSoftKey = leftSoftKey;
            setSoftKeys(10, 134);
        }
    }


    /**
     * Plays a single-page dialog without consulting availableMask and without changing dialogSlot,
     * so the end of this dialog calls setCompleted on whatever slot was stored last.
     */
    private static void startDefaultDialog() {
        dialogQueue = new int[1];
        dialogStep = 0;
        dialogQueue[dialogStep] = 251;
        showMessage(82, BitReader.getString(dialogQueue[dialogStep]));
        savedRightSoftKey = rightSoftKey;
        savedLeftSoftKey = leftSoftKey;
        setSoftKeys(10, 134);
    }


    /**
     * Returns true when no dialog is active, so the caller can handle the key itself; while a
     * dialog runs it returns false and keeps the popup growing. Keys 13 and 6 confirm. A confirm
     * while the box is still growing snaps it to full size. A confirm on an open box shows the
     * next page, or on the last page closes the popup, marks the slot completed and restores the
     * anchor.
     */
    private static boolean handleDialogKey(final int key, final int elapsed) {
        if (dialogQueue == null) {
            return true;
        }
        if ((key == 13) || (key == 6) || (key == 6)) {
            if (popupState == 2) {
                if (dialogStep + 1 < dialogQueue.length) {
                    dialogStep++;
                    showMessage(82, BitReader.getString(dialogQueue[dialogStep]));
                } else {
                    popupState = 0;
                    dialogQueue = null;
                    setCompleted(dialogSlot);
                    rightSoftKey = savedRightSoftKey;
                    leftSoftKey = savedLeftSoftKey;
                    updatePopup(elapsed);
                    return false;
                }
            }
            // showMessage has just put the popup back into its growing phase, so these lines force
            // the full size at once: only the first page animates open, and later pages appear
            // immediately.
            popupWidth = popupTargetWidth;
            popupHeight = popupTargetHeight;
            popupTimer = 0;
            popupState = 2;
        }
        updatePopup(elapsed);
        return false;
    }


    private static void flushDialog() {
        if (dialogQueue != null) {
            drawPopup();
        }
    }


    /**
     * True only while a dialog is showing and its current entry is string id 248; drawHud uses
     * this to blink its values.
     */
    private static boolean isDialogEnd() {
        if (dialogQueue == null) {
            return false;
        }
        if (248 == dialogQueue[dialogStep]) {
            return true;
        }
        return false;
    }


    /**
     * Sets up a repeating blink: the period is 2 * blinkHalfPeriod and the countdown starts at its top.
     */
    private static void resetTimer() {
        timerCountdown = 2 * blinkHalfPeriod;
        timerRepeats = true;
        halfCycle = blinkHalfPeriod;
    }


    /**
     * In repeat mode the timer reads on for the upper half of each period: with halfCycle 500, a
     * step of 800 is on and 300 is off. Otherwise a step of 1200 gives 1200 / 500 = 2, which is
     * even and so on, while 800 gives 1, which is odd and so off, until the count reaches 0.
     */
    private static boolean isTimerRunning() {
        if (timerRepeats) {
            if (timerCountdown > halfCycle) {
                return true;
            }
        } else if (timerCountdown > 0) {
            if ((timerCountdown / halfCycle) % 2 == 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * In repeat mode an underflow wraps by one full period: with halfCycle 500, a step of -30
     * becomes 970. A one-shot timer clamps to 0 and then returns true on every call whose elapsed
     * value is positive.
     */
    private static boolean tickTimer(final int elapsed) {
        timerCountdown -= elapsed;
        if (timerCountdown < 0) {
            if (!timerRepeats) {
                timerCountdown = 0;
                return true;
            }
            timerCountdown += 2 * halfCycle;
        }
        return false;
    }


    /**
     * Advances the active highlight by frameDelta rather than by a tick length. Once 120 is
     * reached, the cursor is marked released (2) and cleared. The call that finishes the animation
     * still returns true.
     */
    private static boolean tickMenuCursor() {
        if (animCurrent != -1) {
            animElapsed += frameDelta;
            if (animElapsed >= 120L) {
                cursorStates[animCurrent] = 2;
                animCurrent = -1;
            }
            return true;
        }
        return false;
    }


    /**
     * Choosing the cursor that is already active does nothing, so its timer is not restarted.
     * Switching releases the old cursor before the new one is marked 1.
     */
    private static void setMenuCursor(final int cursor) {
        if (cursor != animCurrent) {
            if (animCurrent != -1) {
                cursorStates[animCurrent] = 2;
            }
            animCurrent = cursor;
            cursorStates[animCurrent] = 1;
            animElapsed = 0L;
        }
    }


    /**
     * centerY becomes the popup's centre y and x is fixed at 64. Size starts at 0 and grows over 50
     * time units toward targetW by targetH.
     */
    private static void showPopup(final int centerY, final int targetW, final int targetH) {
        popupState = 1;
        popupTimer = 50;
        popupCenterX = 64;
        popupCenterY = centerY;
        popupWidth = 0;
        popupHeight = 0;
        popupTargetWidth = targetW;
        popupTargetHeight = targetH;
        popupText = null;
    }


    /**
     * Opens a box 110 wide, centred on y 80, with the given height. The text is wrapped to 102
     * pixels and drawn with a 4-pixel inset.
     */
    private static void showMessage(final int height, final String text) {
        showPopup(80, 110, height);
        popupText = drawSprites[0].wrapText(text, 102);
        popupTextInset = 4;
    }


    /**
     * Growth is linear: progress = 50 - popupTimer, and size = progress * target / 50. With elapsed
     * 10 and width 110, the first tick gives progress 10 and a width of 22. Returns true only
     * during the growing phase.
     */
    private static boolean updatePopup(final int elapsed) {
        int progress = 0;
        switch (popupState) {
            case 1:
                popupTimer -= elapsed;
                if (popupTimer <= 0) {
                    popupTimer = 0;
                    popupState = 2;
                }
                progress = 50 - popupTimer;
                popupWidth = (progress * popupTargetWidth / 50);
                popupHeight = (progress * popupTargetHeight / 50);
                return true;

        }
        return false;
    }


    private static void drawPopup() {
        if (popupState == 0) {
            return;
        }
        // The box is centred on (popupCenterX, popupCenterY), so the top-left corner is the centre minus
        // half the current size.
        final int x = popupCenterX - (popupWidth >> 1);
        final int y = popupCenterY - (popupHeight >> 1);
        if (popupWidth == 0) {
            return;
        }
        backGraphics.setColor(0x000000);
        // The black outline sits one pixel outside the red fill, and text appears only once the
        // box is fully open.
        drawRectangle(x - 1, y - 1, popupWidth + 1, popupHeight + 1);
        backGraphics.setColor(0xE03C35);
        fillRectangle(x, y, popupWidth, popupHeight);
        if ((popupState == 2) && (popupText != null)) {
            drawSprites[0].setPalette(0);
            drawSprites[0].drawString(backGraphics, popupText, x
                    + popupTextInset, y + popupTextInset, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

// message bag
    private static int showDialog(final int value, final String title, final String body) {
        return addMessageFull(value, title, body, 1, 0xba);
    }


    /**
     * Adds an entry with state 0 and value -1; the style becomes 0xbb when flagged and -1
     * otherwise.
     */
    private static void showResult(final String title, final String body, final boolean flagged) {
        addMessageFull(-1, title, body, 0, flagged ? 0xbb : -1);
    }


    /**
     * The arrays are created on first use and hold five entries. messageCount only grows here, so a
     * sixth entry throws ArrayIndexOutOfBoundsException. Returns the new entry's index and counts
     * it as unopened when it is added unread.
     */
    private static int addMessageFull(final int value, final String title, final String body, final int state, final int style) {
        if (messageFlags == null) {
            messageFlags = new int[20];
            messageLines = new String[10];
        }
        int base = 4 * messageCount;
        // In landscape the read flag copies messageOpened. In portrait it is always 0 and messageOpened
        // is cleared.
        if (isLandscape) {
            if (messageOpened) {
                messageFlags[base] = 1;
            } else {
                messageFlags[base] = 0;
            }
        } else {
            messageFlags[base] = 0;
        }
        if (!isLandscape) {
            messageOpened = false;
        }
        messageFlags[base + 1] = state;
        messageFlags[base + 3] = value;
        messageFlags[base + 2] = style;
        base = 2 * messageCount;
        messageLines[base] = title;
        messageLines[base + 1] = body;
        messageCount++;
        if (messageFlags[4 * (messageCount - 1)] == 0) {
            unreadCount++;
        }
        return messageCount - 1;
    }


    /**
     * Reads the state field of the entry under selectedSlot; only entries added through showDialog
     * have state 1.
     */
    private static boolean isMenuItemSelected() {
        if (messageFlags == null) {
            return false;
        }
        final int base = 4 * selectedSlot;
        if (messageFlags[base + 1] == 1) {
            return true;
        }
        return false;
    }


    /**
     * Tests whether the read flag equals 2; openMessage only ever sets 1.
     */
    private static boolean isMessageRead(final int index) {
        if (messageFlags == null) {
            return false;
        }
        if (messageFlags[index << 2] == 2) {
            return true;
        }
        return false;
    }


    /**
     * After the shift, index points at the title in the two-string layout, and index << 1 below
     * equals four times the original index, the start of the int record. The title is wrapped to
     * 90 pixels and messageLineCount counts its lines as newlines plus one. The scroll offset messageScroll
     * restarts at 0.
     */
    private static void openMessage(int index) {
        index <<= 1;
        if (messageLines == null) {
            return;
        }
        final String text = messageLines[index];
        wrappedMessage = drawSprites[0].wrapText(text, 90);
        messageLineCount = 1;
        for (int k = 0; k < wrappedMessage.length(); k++) {
            if (wrappedMessage.charAt(k) == '\n') {
                messageLineCount++;
            }
        }
        final int base = index << 1;
        // An entry is only counted as opened once, so reopening it leaves unreadCount unchanged.
        if (messageFlags[base] == 0) {
            messageFlags[base] = 1;
            unreadCount--;
        }
        messageScroll = 0;
    }


    /**
     * Scrolls a four-line window over the wrapped text: with 6 lines the offset runs from 0 to 2.
     * Cursors 1 and 0 highlight the down and up arrows.
     */
    private static boolean handleMessageNav(final int key) {
        switch (key) {
            case 9://down
                if (messageScroll < messageLineCount - 4) {
                    messageScroll++;
                    setMenuCursor(1);
                    return true;
                }
                break;
            case 3://up
                if (messageScroll > 0) {
                    messageScroll--;
                    setMenuCursor(0);
                    return true;
                }
                break;
        }
        return false;
    }


    /**
     * Types 3, 5, 8 and 10 give 30, type 1 gives 28, and every other value, including unlisted
     * ones, gives 31.
     */
    private static int daysInMonth(final int monthIndex) {
        switch (monthIndex) {
            case 0:
                return 31;
            case 1:
                return 28;
            case 2:
                return 31;
            case 3:
            case 5:
            case 8:
            case 10:
                return 30;
            case 4:
            case 6:
                return 31;
            case 7:
                return 31;
            case 9:
                return 31;
        }
        return 31;
    }


    /**
     * Maps event ids 0 to 5 onto string ids 212 to 217, and anything else onto 0. Callers pass
     * the result to BitReader.getString.
     */
    private static int eventNameId(final int eventId) {
        switch (eventId) {
            case 0:
                return 212;
            case 1:
                return 213;
            case 2:
                return 214;
            case 3:
                return 215;
            case 4:
                return 216;
            case 5:
                return 217;

        }
        return 0;
    }


    /**
     * Each part below 10 gets a leading zero; larger values are appended unchanged, so the year is
     * not cut to two digits.
     */
    private static void formatDate(final int day, final int month, final int year) {
        label.delete(0, label.length());
        if (day < 10) {
            label.append("0");
        }
        label.append(day);
        label.append("/");
        if (month < 10) {
            label.append("0");
        }
        label.append(month);
        label.append("/");
        if (year < 10) {
            label.append("0");
        }
        label.append(year);
    }


    /**
     * The x and y arguments are overwritten, so rows always start at (26, 40) and step down by 13
     * pixels. stageTable holds (kind, data) pairs, and only pairs below eventCount are read. Kind
     * 0 pairs are listed once per data id, up to 30 rows. Each row's icon comes from the type in
     * eventData[data].
     */
    private static void layoutList(int x, int y) {
        listRowCount = 0;
        listRows = new int[30];
        listIds = new int[30];
        for (int row = 0; row < 30; row++) {
            listRows[row] = -1;
            listIds[row] = -1;
        }
        x = 26;
        y = 40;
        int scriptRow = -1;
        boolean available = true;
        for (int k = 0, pairIndex = 0; k < stageTable.length; k++, pairIndex += 2) {
            if (k >= eventCount) {
                continue;
            }
            scriptRow = -1;
            int kind = stageTable[pairIndex];
            final int data = stageTable[pairIndex + 1];
            switch (kind) {
                case 0:
                    int id = data;
                    boolean exist = false;
                    for (int n = 0; n < listRowCount; n++) {
                        if (id == listIds[n]) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        continue;
                    }
                    listIds[listRowCount] = data;
                    // A type outside 0 to 5 still takes a list row but leaves scriptRow at -1, so
                    // nothing is drawn for it.
                    switch (eventData[data]) {
                        case 0:
                            scriptRow = 1;
                            break;
                        case 1:
                            scriptRow = 2;
                            break;
                        case 2:
                            scriptRow = 4;
                            break;
                        case 3:
                            scriptRow = 6;
                            break;
                        case 4:
                            scriptRow = 5;
                            break;
                        case 5:
                            scriptRow = 0;
                            break;
                    }
                    listRows[listRowCount++] = k;
                    break;
            }
            if (scriptRow == -1) {
                continue;
            }
            int w = uiSprites[12].frameWidth(scriptRow);
            int h = uiSprites[12].frameHeight(scriptRow);
            int id = data;
            // A row is available when its required value at id + 3 does not exceed careerLevel
            // and every requirement id in id + 4 to id + 7 is unlocked. A -1 ends the requirement
            // list early.
            if (eventData[id + 3] > careerLevel) {
                available = false;
            } else {
                available = true;
                int reqId;
                for (int r = 0; r < 4; r++) {
                    if ((reqId = eventData[id + 4 + r]) != -1) {
                        if (!isUnlocked(reqId)) {
                            available = false;
                        }
                    } else {
                        break;
                    }
                }
            }
            // Available rows show frame 7 in place of their type icon.
            if (available) {
                uiSprites[12].drawFrame(backGraphics, 7, x - (w >> 1) - 1, y + 8 - (h >> 1) - 3);
            } else {
                uiSprites[12].drawFrame(backGraphics, scriptRow, x - (w >> 1) - 1, y + 8 - (h >> 1) - 3);
            }
            final String name = drawSprites[0].wrapText(BitReader.getString(eventNameId(eventData[data])), 92);
            drawSprites[0].drawString(backGraphics, name, x - (w >> 1) + 10, y + 8 - (h >> 1), 0);
            y += 13;
        }
    }


    private static void drawListDetail(final int x, final int y) {
        backGraphics.setColor(0xFF0000);
        // The highlight frame uses the same 13-pixel row spacing from y 40 as layoutList.
        drawRectangle(18, 40 + selectedSlot * 13 - 1, 13, 13);
        if (phaseIndex == 1) {
            drawPopup();
            if (popupState == 2) {
                // listRows turns the selected row back into its pair index in stageTable.
                int idx = listRows[selectedSlot] << 1;
                int kind = stageTable[idx];
                int dataIdx = stageTable[idx + 1];
                int eventId = 0;
                switch (kind) {
                    case 0:
                        eventId = eventData[dataIdx];
                        break;
                }
                final String medalName = drawSprites[0].wrapText(BitReader.getString(eventNameId(eventId)), 92);
                drawSprites[0].drawString(backGraphics, medalName, 64, 43, Graphics.TOP
                        | Graphics.HCENTER);
                drawSprites[0].drawString(backGraphics, BitReader.getString(218), 8, 57, Graphics.TOP
                        | Graphics.LEFT);
                String detail = "-";
                switch (kind) {
                    case 0:
                        detail = new StringBuffer().append("").append(eventData[dataIdx + 3]).toString();
                        break;
                }
                drawSprites[0].drawString(backGraphics, BitReader.getString(219) + " " + detail, 8, 67, Graphics.TOP
                        | Graphics.LEFT);
                int reqId;
                switch (kind) {
                    case 0:
                        String list = new String();
                        // Each requirement id is turned into a name through carTable, followed by
                        // a newline and an indent so that later names line up under the first.
                        for (int k = 0; k < 4; k++) {
                            if ((reqId = eventData[dataIdx + 4 + k]) != -1) {
                                list = new StringBuffer().append(list).append(BitReader.getString(findCarNameId(reqId))).append("\n       ").toString();
                            } else {
                                break;
                            }
                        }
                        if (list.compareTo("") != 0) {
                            drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(220)).append(list).toString(), 8, 77, Graphics.TOP
                                    | Graphics.LEFT);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Scans five-int carTable records for the first whose field 1 equals carId and returns its
     * field 0; with no match it returns 0.
     */
    private static int findCarNameId(final int carId) {
        for (int i = 0; i < carTable.length; i += 5) {
            if (carTable[i + 1] == carId) {
                return carTable[i];
            }
        }
        return 0;
    }


    /**
     * The car under selectedCar is drawn with its current palette. A locked car is forced to
     * palette 0 and gets the lock overlay from uiSprites[15], and only an unlocked car gets the
     * swatch column with a blue mark on carColor. Stats come from a six-int carStats record.
     */
    private static void drawCarInfo(final boolean hasDetail) {
// draw car info
        int base = selectedCar * 5;
        final int carId = carTable[base + 1];
        final int widgetId = carTable[base + 2];
        final Widget sprite = uiSprites[widgetId];
        if (!isUnlocked(carId)) {
            carColor = 0;
        } else {
            for (int i = 0; i < sprite.paletteCount; i++) {
                if (i == carColor) {
                    backGraphics.setColor(0x00FF);
                    backGraphics.fillRect(100, 42 + (i * 6), 10, 7);
                }
                backGraphics.setColor(colorSwatches[i]);
                backGraphics.fillRect(102, 44 + (i * 6), 6, 3);
            }
        }
        sprite.setPalette(carColor);
        sprite.drawFrame(backGraphics, 0, 64, 70);
        if (!isUnlocked(carId)) {
            uiSprites[15].drawFrame(backGraphics, 0, 64, 61);
        }
        int statBase = selectedCar * 6;
        drawSprites[0].setFontStyle(0);
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(172)).append(" ").append(carStats[statBase]).toString(), 18, 77, Graphics.TOP
                | Graphics.LEFT);
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(173)).append(" ").append(carStats[statBase + 1]).append(BitReader.getString(178)).toString(), 18, 94, Graphics.TOP
                | Graphics.LEFT);
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(174)).append(" ").append(carStats[statBase + 2]).append(BitReader.getString(179)).toString(), 18, 111, Graphics.TOP
                | Graphics.LEFT);
        final StringBuffer engine = new StringBuffer().append(BitReader.getString(175)).append(" ");
        String engineName;
        // Only the codes listed here have engine names; every other value, 0 included, shows the
        // default text.
        switch (carStats[statBase + 3]) {
            case 4037:
                engineName = "V12";
                break;
            default:
            case 0:
                engineName = "Unknow";
                break;
            case 4936:
            case 4843:
            case 5998:
                engineName = "V8";
                break;
        }
        drawSprites[0].drawString(backGraphics, engine.append(engineName).toString(), 50, 86, Graphics.TOP
                | Graphics.LEFT);
        // Stat 4 is stored in tenths, so 57 is shown as 5.7.
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(176)).append(" ").append(carStats[statBase + 4] / 10).append(".").append(carStats[statBase + 4] % 10).append(BitReader.getString(181)).toString(), 50, 103, Graphics.TOP
                | Graphics.LEFT);
    }


    /**
     * Wraps one string id in a one-element array so that it goes through showMessageLines.
     */
    private static void showCarMessage(final int slot, final int titleId, final int value) {
        showMessageLines(slot, titleId, new int[] { value });
    }


    /**
     * Resolves the title and every body id through BitReader.getString once, so later draws reuse
     * the stored strings.
     */
    private static void showMessageLines(final int iconFrame, final int titleId, final int[] texts) {
        panelIconFrame = iconFrame;
        panelTitle = BitReader.getString(titleId);
        drawSprites[0].setText(panelTitle);
        if (panelIconFrame != -1) {
            uiSprites[6].frameWidth(panelIconFrame);
        }
        bodyLines = new String[texts.length];
        for (int i = 0; i < bodyLines.length; i++) {
            bodyLines[i] = BitReader.getString(texts[i]);
        }
    }


    /**
     * The title is skipped in game state 49. The showFirstLine flag decides whether the first body line
     * is drawn above it.
     */
    private static void drawMessageBox(final boolean showFirstLine) {
        uiSprites[9].drawFrame(backGraphics, 0, 0, 0);
        if (screen != 49) {
            drawSprites[0].setPalette(3);
            drawSprites[0].drawString(backGraphics, panelTitle, 64, 27, Graphics.TOP
                    | Graphics.HCENTER);
        }
        if (showFirstLine) {
            drawSprites[0].setPalette(2);
            drawSprites[0].drawString(backGraphics,
                    bodyLines[0], 64, 11, Graphics.TOP
                    | Graphics.HCENTER);
        }
    }


    private static void drawHud() {
        drawSprites[0].drawString(backGraphics, driverName, 124, 3, Graphics.TOP
                | Graphics.RIGHT);
        final boolean timerOn = isTimerRunning();
        // The level and credits lines are hidden only while the dialog sits on entry 248 and the
        // blink timer reads on, so they flash during that entry.
        if (!isDialogEnd() || !timerOn) {
            drawSprites[0].drawString(backGraphics,
                    new StringBuffer().append("Lvl. ").append(careerLevel).toString(), 124, 11, Graphics.TOP
                    | Graphics.RIGHT);
        }
        if (((isDialogEnd()) || (isDialogEnd())) && timerOn) {
        } else {
            formatNumberWithUnit(playerMoney, ',');
            drawSprites[0].drawString(backGraphics, label.toString(), 124, 19, Graphics.TOP
                    | Graphics.RIGHT);
        }
    }


    /**
     * Pads a value under 1000 to three digits: 7 becomes 007 and 45 becomes 045.
     */
    private static void appendPadded3(int value) {
        if (value < 100) {
            label.append(0);
        }
        if (value < 10) {
            label.append(0);
        }
        label.append(value);
    }


    /**
     * Groups digits in threes. 1234567 with ',' gives 1,234,567, 5007 gives 5,007, and 42 stays
     * 42. A zero group after a higher group is padded, so 1000005 gives 1,000,005.
     */
    private static void formatNumber(int value, final char separator) {
        label.delete(0, label.length());
        int millions = 0;
        if ((millions = value / 1000000) != 0) {
            label.append(millions);
            label.append(separator);
            value -= millions * 1000000;
        }
        int thousands = 0;
        if (((thousands = value / 1000) != 0) || (millions != 0)) {
            if (millions != 0) {
                appendPadded3(thousands);
            } else {
                label.append(thousands);
            }
            label.append(separator);
            value -= thousands * 1000;
        }
        if ((thousands == 0) && (millions == 0)) {
            label.append(value);
        } else {
            appendPadded3(value);
        }
    }


    /**
     * Formats the number, then appends string 139 after it in the shared label buffer.
     */
    private static void formatNumberWithUnit(final int value, final char separator) {
        formatNumber(value, separator);
        final String s = label.toString();
        label.delete(0, label.length());
        label.append(s);
        label.append(BitReader.getString(139));
    }


    /**
     * The step per update is maxTimeScale / duration, and a duration of 0 throws
     * ArithmeticException. It is negative when the new balance is below shownBalance: with maxTimeScale
     * 1000, duration 4, balance 3 and shownBalance 5, the step is -250. Only the target is stored in
     * targetBalance here.
     */
    private static void setBalanceTarget(final int balance, final int duration) {
        balanceStep = maxTimeScale / duration;
        if (balance < shownBalance) {
            balanceStep = -balanceStep;
        }
        targetBalance = balance;
    }

    // Fills a triangle in the current colour of graphics; drawRoad sets the colour before each call.
    private static void drawFilledTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    // finish block never sets for mode 3, and the race counts as finished.
    private static void endRace() {
        raceWon = objectiveMet;
        raceFinished = true;
    }

    // window drawn next are not cut by a clip left from an earlier frame.
    private static void resetClip() {
        setClipRegion(0, 128);
    }

    // Starts the level progress over: level 1, no points and nothing pending.
    private static void resetProgress() {
        playerLevel = 1;
        levelPoints = 0;
        pendingPoints = 0;
    }

    // label, as advanceRace does when it crosses a month.
    private static void updateDate() {
        buildStageTable();
        formatDate(day + 1, month + 1, year);
    }
}
