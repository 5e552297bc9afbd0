/*
 * Implements a full-screen canvas whose state lives entirely in static fields shared by every
 * method. Key events are turned into action indices 0 to 14 by keyToAction and counted in keyHeld,
 * while setScreen and its variants switch between numbered screens and raise the repaint flags.
 * initTables must run before any drawing, since it fills the menu and layout tables according to
 * Config, allocates the widget and slot arrays and calls Text.init. The drawing helpers write
 * through graphics or backGraphics with fonts[0], cache three scaled copies of sprite frames,
 * format times and numbers from the end of textBuffer, and word-wrap text by swapping spaces for
 * newlines.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    private static int[] mainMenuItems;
    private static int[] subMenuItems;
    private static int[] optionMenuItems;
    private static int[] listItems;
    private static int[][] menuLayouts;
    private static int[] bonusValues;
    private static int[] scoreThresholds;
    private static int[][] layoutTable;
    private static int[][] slotTable;
    private static int[][] iconTable;
    private static int[] hintKeys;
    /**
     * Drawing target for fillClipped, drawBox, drawTimeText and the text helpers; the scaled
     * sprite images go through directGraphics instead.
     */
    static Graphics graphics = null;
    private static DirectGraphics directGraphics = null;
    private static long startTime;
    /**
     * Uses the same 15 action indices as keyHeld; hasHeldKey reads it and clearKeyStates zeroes it
     * together with keyHeld.
     */
    static byte[] actionState;
    /**
     * Per-action key state indexed by keyToAction's result: keyPressed sets it to 1 when a key
     * goes down and keyReleased negates it, so 0 is idle, positive is down and negative is
     * released.
     */
    private static byte[] keyHeld;
    private static byte[] keyLatch;
    private static boolean paused;
    private static boolean fullRepaint;
    private static boolean running = false;
    private static int currentScreen;
    private static int previousScreen;
    /**
     * Screen that restoreScreen switches to, stored by setScreenAndFlag.
     */
    private static int returnScreen;
    private static byte colorIndex;
    private static boolean screenInit;
    static int frameCount;
    private static Image offscreen;
    private static int[] slotValues;
    private static boolean slotsEnabled;
    private static boolean[] slotActive;
    private static int[] slotTimers;
    private static byte[] dataBuffer;
    private static boolean bonusShown;
    static boolean firstRun;
    static int[] scoreTable;
    private static boolean needsRefresh;
    static int level;
    static Widget[] actorSlots;
    private static Widget[] extraSprites;
    /**
     * Per slot, six bytes: the x and y draw offsets for each of the three scale steps, written by
     * buildScaledImages.
     */
    private static byte[][] scaledOffsets;
    private static Image[][] scaledImages;
    private static int messageTime;
    private static Graphics backGraphics;
    /**
     * Countdown for drawMessage: showMessage sets it to 2, and -1 means no message is being built.
     */
    private static int messageStep;
    static Widget[] fonts;
    private static int selection;
    private static boolean menuOpen;
    private static int counter;
    private static boolean counterActive;
    /**
     * Scratch characters filled from the end backwards by drawTimeText and drawNumber.
     */
    private static char[] textBuffer;
    private static String messageText;
    private static long messageDuration;
    private static boolean screenDirty;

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
            actionState[i] = keyHeld[i] = 0;
        }

    }

    private static boolean hasHeldKey() {
        // Starts at 1, so index 0, which unmapped keys and code -10 produce, never counts.
        for (int i = 1; i < 15; ++i) {
            if (actionState[i] < 0) {
                return true;
            }
        }

        return false;
    }

    private static void setScreen(int screen) {
        // The screen being left goes to previousScreen; colorIndex restarts at 0 and the three
        // flags ask for setup and a full redraw of the new screen.
        previousScreen = currentScreen;
        currentScreen = screen;
        colorIndex = 0;
        screenInit = true;
        fullRepaint = true;
        screenDirty = true;
    }

    static void setScreenAndFlag(int screen, int nextScreen) {
        setScreen(screen);
        // returnScreen is written after setScreen, so the switch itself never changes it.
        returnScreen = nextScreen;
    }

    private static void restoreScreen() {
        // Going back passes through setScreen too, so previousScreen becomes the screen being
        // left, not the one saved earlier.
        setScreen(returnScreen);
    }

    private static void initTables() {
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

        subMenuItems = new int[3];
        subMenuItems[0] = 12;
        subMenuItems[1] = 13;
        subMenuItems[2] = 14;
        optionMenuItems = new int[7];
        optionMenuItems[0] = 2;
        optionMenuItems[1] = 3;
        optionMenuItems[2] = 4;
        optionMenuItems[3] = 5;
        optionMenuItems[4] = 8;
        optionMenuItems[5] = 7;
        optionMenuItems[6] = 9;
        listItems = new int[8];
        listItems[0] = 22;
        listItems[1] = 23;
        listItems[2] = 24;
        listItems[3] = 25;
        listItems[4] = 26;
        listItems[5] = 27;
        listItems[6] = 28;
        listItems[7] = 29;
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
        iconTable = new int[4][3];
        iconTable[0][0] = 34;
        iconTable[0][1] = -1;
        iconTable[0][2] = 0;
        iconTable[1][0] = 38;
        iconTable[1][1] = 10;
        iconTable[1][2] = 9;
        iconTable[2][0] = 39;
        iconTable[2][1] = 2;
        iconTable[2][2] = 1;
        iconTable[3][0] = 40;
        iconTable[3][1] = -1;
        iconTable[3][2] = 14;
        hintKeys = new int[4];
        hintKeys[0] = 3;
        hintKeys[1] = 2;
        hintKeys[2] = 7;
        hintKeys[3] = 9;
        // From here game state returns to its starting values: selection 0, level 1, flags
        // cleared, fresh arrays for ten actor and slot entries, sixteen extra sprites and one
        // font, with Text.init run last.
        Loader.queue = null;
        selection = 0;
        menuOpen = false;
        bonusShown = false;
        firstRun = true;
        actorSlots = new Widget[10];
        extraSprites = new Widget[16];
        fonts = new Widget[1];
        // A new 4096-short buffer is placed on Widget on every call.
        Widget.shortBuffer = new short[4096];
        dataBuffer = new byte[4];
        needsRefresh = true;
        level = 1;
        scoreTable = new int[21];
        slotValues = new int[10];
        slotActive = new boolean[10];
        slotTimers = new int[10];
        slotsEnabled = true;
        counter = 0;
        counterActive = false;
        Text.init();
    }

    /**
     * Only arms the box; drawMessage builds it over its next three calls.
     */
    static void showMessage(String text, int duration) {
        messageTime = 0;
        messageStep = 2;
        messageText = text;
        messageDuration = duration;
    }

    // draws the message box in steps: frame, then text, then starts the display timer
    private static void drawMessage() {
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
                messageTime = messageDuration > 0L ? (int)messageDuration : 16000;
                messageDuration = 0L;
                messageText = null;
                break;
            case 1:
                fonts[0].selectPalette(0);
                // Point 55, 10 is the middle of the 110 by 20 box drawn in step 2.
                fonts[0].drawString(backGraphics, messageText, 55, 10, 3);
                break;
            case 2:
                backGraphics.setColor(11404826);
                backGraphics.fillRect(0, 0, 110, 20);
                backGraphics.setColor(16777215);
                // The white outline sits one pixel inside the filled area, 107 by 17 at 1, 1.
                backGraphics.drawRect(1, 1, 107, 17);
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
        Image image = images[index];
        // The transform index goes through Widget.transforms to get the DirectGraphics
        // manipulation; anchor 0 places the image by its top-left corner.
        directGraphics.drawImage(image, drawX, drawY, 0, Widget.transforms[transform]);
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
    private static int drawNumber(int value, int unitId, int fieldX, int fieldY, int x, int y, int color) {
        int digits = 0;
        boolean negative = value < 0;
        int abs = Math.abs(value);
        int pos = textBuffer.length - 1;
        // The unit text goes at the very end, preceded by a space, and pos moves to the cell
        // before that space. With a unit of length 3 in a 16-cell buffer, the unit fills 13 to 15,
        // the space 12, and digits start at 11.
        if (unitId >= 0) {
            char[] unit = Text.get(unitId).toCharArray();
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
                        fonts[0].measureSubstring(text, start, pos);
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
                fonts[0].measureSubstring(text, start, pos);
                width += Widget.lastWidth;
            }

            if (width < maxWidth) {
                return pos + (pos >= length ? 0 : 1);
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
        // Looks up the text with Text.get and draws it through drawString.
        drawString(Text.get(textId), x, y, anchor);
    }

    private static void drawString(String text, int x, int y, int anchor) {
        // Every text helper draws through fonts[0]; initTables only creates the one-element array,
        // so fonts[0] must be set before any text is drawn.
        fonts[0].drawString(graphics, text, x, y, anchor);
    }

    private static void drawCenteredString(String text, int y, int anchor) {
        // Hands the text to drawParagraph at the fixed x 64, since this helper takes no x
        // position.
        fonts[0].drawParagraph(graphics, text, 64, y, anchor);
    }
}
