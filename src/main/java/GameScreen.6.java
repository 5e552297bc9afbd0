/*
 * Runs the game screen as a full-screen canvas whose state is all static, so every helper below
 * reads and writes the same shared fields. A race starts from resetGameState, which places the
 * player, puts the camera behind it and picks the starting place and goal count by game mode.
 * During play, queueSprite sorts visible sprites into per-row draw lists and collision lists.
 * Menus are a stack of menu-table rows, driven by selectMenuItem, menuBack and checkKeyPair, with
 * negative key states counted as presses. Menu art is drawn once into an offscreen image and
 * copied to the screen on later frames. A pausable wall clock and the objective helpers supply
 * timing and win checks.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper is static, so all instances of this canvas share one game state.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    private static int[] cameraX2Values;
    private static int[] cameraAngles;
    /**
     * Each row describes a menu: column 0 is the screen state, columns 1 and 2 are the soft key
     * ids, and columns 3 onward give the target menu for each item, where -1 means go back.
     */
    private static int[][] menuTable;
    private static int[] rewardTimes;
    private static int[] adCounts;
    private static int speedLevel = 3;
    private static int[] spriteOffsets;
    private static boolean started = false;
    static Graphics graphics = null;
    static Graphics backGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static long frameTime;
    /**
     * Indexed by key slot; the menu and option handlers treat a negative entry as a press.
     */
    static byte[] keyStates;
    private static byte[] lastKeyStates;
    private static boolean keyHeld;
    private static boolean gamePaused = false;
    private static int frameCount = 0;
    private static long lastFrameTime = 0L;
    private static int screenState;
    private static int nextScreenState;
    private static byte loadStage;
    private static boolean needsRedraw;
    static int frameDelta;
    private static Graphics tempGraphics;
    private static Image logoImage;
    private static Graphics offscreenGraphics = null;
    private static String loadingText;
    /**
     * Selected item for each menu row; resetKeys clears entries 0 to 9, so the array needs at
     * least ten entries.
     */
    private static int[] menuSelection;
    /**
     * While set, checkKeyPair returns true as soon as slot 6 or 13 is pressed, before it looks at
     * the up and down keys.
     */
    private static boolean blockInput;
    private static boolean[] selectionChanged;
    /**
     * Menu ids pushed by selectMenuItem and popped by menuBack; menuDepth is the next free slot.
     */
    private static int[] menuStack;
    private static int menuDepth;
    private static int currentMenu;
    private static byte[] progressData;
    static int gameMode;
    /**
     * Only its length is read here: in game mode 2 that length, 3, becomes the starting laneIndex.
     */
    private static int[] bonusCounters = new int[3];
    private static boolean bossAlive;
    static boolean gameOver;
    static int[] statValues;
    private static boolean endSuppressed;
    private static int cursorX;
    private static int cursorY;
    private static int[] extraTable;
    private static int countdown = 0;
    private static int tickCount = -1;
    private static boolean optionEnabled;
    static int soundSetting;
    /**
     * currentBonus is the progress inside the bonusTable2 cell at index currentCell, and
     * bonusStepsLeft is the distance still to apply; advanceSegments moves the three together.
     */
    private static int currentBonus;
    private static int bonusStepsLeft;
    private static byte currentCell = 1;
    static int baseSpeed;
    static int topSpeed;
    private static long boostTimer;
    static int dirtyFlags;
    private static int lastPlace;
    private static int previousPosition;
    private static Widget[] iconSprites;
    private static int lineHeight;
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    private static int lineGap;
    static Widget[] fonts;
    private static int damage;
    private static boolean dead;
    static int viewScale;
    private static int viewDistance;
    private static int comboTimer;
    static int segmentOffset;
    private static int curveAccum;
    private static int cameraSegment;
    private static int cameraPosition;
    private static int lastPlayerX;
    private static int rangeLevel;
    private static int carSpeed;
    static int canBuy;
    static int canSell;
    static int missionProgress;
    static int horizonLevel;
    private static int[] rowOffsets;
    private static int imageOffsetX;
    private static int defaultSpacing;
    private static int lineSpacing;
    private static int viewShift;
    static int segmentCount;
    static int racerCount;
    private static int enemyCount;
    static int[] enemyLimits;
    private static int[] enemyIds;
    private static int[] enemyHits;
    static int[] segmentStart;
    /**
     * renderCounts and renderLists hold the per-row draw lists filled by queueSprite; row 0 is the
     * segment at segmentStart[0].
     */
    private static short[] renderCounts;
    private static BulletSprite[][] renderLists;
    /**
     * Per-row collision lists; each row's array must be large enough for every kind 0 or kind 4
     * sprite in that row, because queueSprite does not check its length.
     */
    private static short[] collisionCounts;
    private static BulletSprite[][] collisionLists;
    static BulletSprite player;
    static BulletSprite opponent;
    private static BulletSprite[] bulletPool;
    static int laneIndex;
    private static int phaseTimer;
    static int regenAmount;
    static int goalDistance;
    static int positionBase;
    private static boolean hasExtra;
    private static boolean introDone;
    static int introProgress;
    private static int boostAccum;
    private static boolean overlayDirty;
    private static boolean hudDirty;
    /**
     * drawGradient shifts positions and colour components left by this amount to keep them as
     * fixed-point values.
     */
    private static int fixedShift;
    private static int gradientMode;
    private static int verticalMode;
    private static int[] colorsA;
    private static int[] colorsB;
    private static int[] colorsC;
    private static int[] colorsD;
    private static byte[] particleColorIndex;
    private static byte[] particleVx;
    private static byte[] particleVy;
    private static int colSize;
    private static int colorMode;
    private static int colorCount;
    private static byte[] bonusTable2;
    /**
     * clockStart is the wall time of the last reset, and clockPaused is the frozen time while
     * paused, where 0 means running.
     */
    private static long clockStart;
    private static long clockPaused;
    private static int[][] scriptTable;
    private static int pendingValue;
    private static boolean pendingFlag;
    private static int itemKind;
    private static int scriptIndex;
    private static int objectiveCount;
    private static int iconIndex;
    private static String buildText;
    private static int[] pickupCounts;
    private static int bestScore;
    private static int bestTime;
    private static int bestLevel;
    private static int bestCoins;
    private static int bestKills;
    private static int bestCombo;
    private static int bestLives;
    private static int barrels;
    private static int bestUnlock;
    private static boolean progressLoaded;
    private static Widget[] drawSprites;
    private static int day;
    private static int month;
    private static int year;
    private static int exitMode;
    private static boolean recordFlag;
    private static int recordSlot;
    private static boolean slotEnabled;
    private static boolean dateApplied;
    private static boolean savingDate;
    private static int[] menuSoundIds;
    private static int slotTimer;
    /**
     * Holds four entries per record slot; the entry at index 4 * recordSlot is the one that
     * selectMenuItem sets.
     */
    private static int[] slotStates;
    private static StringBuffer debugBuffer;

    // Inserts a visible sprite into the per-segment render list, ordered by position.
    private static void queueSprite(BulletSprite sprite) {
        // Inactive sprites never enter either list.
        if (!sprite.active) {
            return;
        }
        int row;
        // The row is the sprite's segment distance ahead of segmentStart[0], wrapped around the
        // track. For example, with 40 segments, segment 2 and start 38 give -36, which wraps to
        // row 4.
        if ((row = sprite.segment - segmentStart[0]) < 0) {
            row += segmentCount;
        }
        // Rows 0 to 6 are always considered. In row 7, only sprites whose position is below
        // cameraPosition are considered, and each sprite must also pass its own isVisible test for
        // the row.
        if ((row < 7 || row == 7 && sprite.position < cameraPosition) && sprite.isVisible(row)) {
            int count = renderCounts[row];
            BulletSprite[] list = renderLists[row];
            // The list stays in descending position order. The scan stops at the first sprite with
            // a smaller position, so a new sprite goes after equal ones. For example, positions
            // [900, 500] plus a new 500 gives slot 2.
            int slot = 0;
            // When a row's list is full, the sprite is not drawn, but it can still join the
            // collision list below.
            if (count < list.length) {
                for (; slot < count && list[slot].position >= sprite.position; slot++) {}
                // Shifts the tail one place to the right to open the chosen slot.
                for (; count > slot; count--) {
                    list[count] = list[count - 1];
                }
                list[slot] = sprite;
                renderCounts[row]++;
            }
            // Kinds 0 and 4 are also recorded for collision, in arrival order rather than sorted.
            if (sprite.kind == 0 || sprite.kind == 4) {
                collisionLists[row][collisionCounts[row]] = sprite;
                collisionCounts[row]++;
            }
        }
    }

    /**
     * Restores the per-race state. It needs player, bulletPool, statValues and the racer tables
     * already allocated, and segmentCount, topSpeed and racerCount already set.
     */
    private static void resetGameState() {
        hudDirty = false;
        overlayDirty = false;
        colorMode = 0;
        viewScale = 128;
        viewDistance = 1080;
        viewShift = 0;
        bossAlive = false;
        gameOver = false;
        introDone = false;
        introProgress = 0;
        for (int i = 0; i < 2; i++) {
            bulletPool[i].active = false;
        }
        if (hasExtra) {
            opponent.active = false;
        }
        player.place(0, segmentCount - 1, 1023, 0);
        player.state = 0;
        BulletSprite.moveStep = 1;
        player.active = true;
        BulletSprite.moveSign = -1;
        segmentOffset = 0;
        curveAccum = 0;
        cameraSegment = player.segment;
        // Puts the camera 640 units behind the player and borrows from the previous segment when
        // the result is negative. For example, position 200 gives -440, which becomes 584 on the
        // segment before; before segment 0 comes segment segmentCount - 1.
        cameraPosition = player.position - 640;
        lastPlayerX = player.laneX;
        rangeLevel = 0;
        canBuy = 0;
        canSell = 0;
        if (cameraPosition < 0) {
            cameraPosition += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        imageOffsetX = 0;
        horizonLevel = 65;
        // The race starts at a quarter of top speed; for example, topSpeed 400 gives 100.
        baseSpeed = topSpeed / 4;
        phaseTimer = 0;
        lastPlayerX = player.laneX;
        if (hasExtra) {
            BulletSprite.resetOpponent();
        }
        // Sets the starting place from the mode: mode 4 gives 1, mode 1 gives 0, mode 2 gives 3,
        // and any other mode gives racerCount. lastPlace copies this value further down.
        if (gameMode == 4) {
            laneIndex = 1;
        } else if (gameMode == 1) {
            laneIndex = 0;
        } else if (gameMode == 2) {
            laneIndex = bonusCounters.length;
        } else {
            laneIndex = racerCount;
        }
        boostTimer = 0L;
        // goalDistance ends up as 3 by default, 1 in modes 1 and 3, and 2 in mode 4, which also
        // sets regenAmount to 80.
        if (gameMode == 3) {
            goalDistance = 1;
        } else {
            goalDistance = 3;
        }
        for (int i = 0; i < statValues.length; i++) {
            statValues[i] = 0;
        }
        positionBase = 0;
        if (gameMode == 4) {
            regenAmount = 80;
            goalDistance = 2;
        } else if (gameMode == 1) {
            goalDistance = 1;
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
        lastPlace = laneIndex;
        previousPosition = 1024;
        comboTimer = 0;
        missionProgress = 0;
        carSpeed = 0;
        BulletSprite.passedCount = 0;
        BulletSprite.hitCount = 0;
        // Racers 0 to 2 get 30 and the rest get 20, scaled by BulletSprite.scale / 128; for
        // example, scale 256 gives 60 and 40. Column 0 starts equal to column 1, and column 2
        // holds the racer's own index.
        for (int i = 0; i < racerCount; i++) {
            if (i < 3) {
                BulletSprite.racerStats[i][1] = 30 * BulletSprite.scale >> 7;
            } else {
                BulletSprite.racerStats[i][1] = 20 * BulletSprite.scale >> 7;
            }
            BulletSprite.racerStats[i][0] = BulletSprite.racerStats[i][1];
            BulletSprite.racerStats[i][2] = i;
        }
        // -1 marks both values as unset; initObjective fills them for item kind 4.
        bestScore = -1;
        bestTime = -1;
    }

    /**
     * Clears menu rows 0 to 9 and empties the menu stack. It leaves blockInput set, so
     * checkKeyPair reports confirm presses as blocked.
     */
    private static void resetKeys(int unused) {
        for (int i = 0; i < 10; i++) {
            menuSelection[i] = 0;
            selectionChanged[i] = false;
        }
        menuDepth = 0;
        currentMenu = 0;
        blockInput = true;
    }

    private static void selectMenuItem(int item) {
        // Any exception from the sound calls is caught, so menu navigation carries on.
        try {
            BitReader.stopSound();
            BitReader.playSound(-1, 0);
        } catch (Exception ex) {}
        int target;
        if ((target = menuTable[currentMenu][item + 3]) == -1) {
            menuBack();
            return;
        }
        // Column 0 of the target row names the state to enter; state 42 is routed by exitMode
        // instead.
        int state = menuTable[target][0];
        // The current menu is pushed on every path, including the exit paths, and currentMenu and
        // menuDepth are updated only after the state change.
        menuStack[menuDepth] = currentMenu;
        if (state == 42) {
            endSuppressed = false;
            if (exitMode >= 3) {
                if (!dateApplied) {
                    savingDate = true;
                    // When exitMode is above 4, the stored date steps back one day before saving,
                    // with day and month counted from zero. For example, day 0 of month 0 becomes
                    // the last day of month 11 of the year before.
                    if (exitMode > 4) {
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
                    // savingDate stays true only for the length of the saveRecord call.
                    saveRecord(recordFlag);
                    savingDate = false;
                    if (slotEnabled) {
                        int slot = 4 * recordSlot;
                        slotStates[slot] = 2;
                        slotTimer = 0;
                    }
                    // After this, later exits with exitMode 3 or more only change the state and do
                    // not save again.
                    dateApplied = true;
                }
                setState(36);
            } else if (exitMode == 2) {
                progressData[0] = 0;
                saveProgress();
                progressLoaded = false;
                setState(28);
            } else {
                setState(42);
            }
        } else {
            setState(state);
        }
        currentMenu = target;
        menuDepth++;
    }

    /**
     * At depth 0 nothing happens, so the root menu cannot be left this way.
     */
    private static void menuBack() {
        if (menuDepth > 0) {
            menuDepth--;
            currentMenu = menuStack[menuDepth];
            blockInput = true;
            setState(menuTable[currentMenu][0]);
        }
    }

    // Moves the selection of a menu up or down; returns true when confirm keys are blocked.
    private static boolean checkKeyPair(int row, int count, int upKey, int downKey, boolean wrap) {
        if (blockInput && (keyStates[6] < 0 || keyStates[13] < 0)) {
            return true;
        }
        // Up at item 0 moves to count - 1 only when wrap is set; otherwise the selection stays. Up
        // and down are both checked in one call, so pressing both cancels out away from the edges.
        if (keyStates[upKey] < 0) {
            if (menuSelection[row] == 0) {
                if (wrap) {
                    menuSelection[row] = count - 1;
                }
            } else {
                menuSelection[row] = menuSelection[row] - 1;
            }
            // selectionChanged is set even when an edge without wrap leaves the selection
            // unchanged.
            selectionChanged[row] = true;
        }
        if (keyStates[downKey] < 0) {
            if (menuSelection[row] == count - 1) {
                if (wrap) {
                    menuSelection[row] = 0;
                }
            } else {
                menuSelection[row] = menuSelection[row] + 1;
            }
            selectionChanged[row] = true;
        }
        return false;
    }

    /**
     * Column 1 of the menu row goes to the right-hand key and column 2 to the left-hand key.
     */
    private static void drawSoftKeys() {
        fonts[0].setStyle(0);
        drawSoftKey(menuTable[currentMenu][1], false);
        drawSoftKey(menuTable[currentMenu][2], true);
    }

    /**
     * Id 10 draws nothing. The right side (left false) draws frame 1 at x 128, or frame 2 when the
     * id is 297 and debugBuffer has text. The left side always draws frame 0 at x 0, whatever the
     * id.
     */
    private static void drawSoftKey(int key, boolean left) {
        int pos = !left ? 1 : 0;
        if (key == 10) {
            return;
        }
        if (pos != 0) {
            if (key == 297 && debugBuffer.length() > 0) {
                iconSprites[0].drawFrame(graphics, 2, 128, 128, 0);
                return;
            }
            iconSprites[0].drawFrame(graphics, 1, 128, 128, 0);
            return;
        }
        iconSprites[0].drawFrame(graphics, 0, 0, 128, 0);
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
     * Any of slots 5, 6, 7 and 13 counts as activate. dir 0 flips soundSetting between 0 and 1 and
     * stops the sound or restarts sound 5; dir 1 flips optionEnabled. Any change is saved, and the
     * result tells whether something changed.
     */
    private static boolean checkDirectionInput(int dir) {
        boolean changed = false;
        if (dir == 0) {
            if (keyStates[5] < 0 || keyStates[7] < 0 || keyStates[6] < 0 || keyStates[13] < 0) {
                soundSetting = (soundSetting + 1) % 2;
                changed = true;
            }
            if (changed) {
                if (soundSetting == 0) {
                    BitReader.stopSound();
                } else {
                    BitReader.stopSound();
                    BitReader.playSound(5, 1);
                }
            }
        } else if (dir == 1 && (keyStates[5] < 0 || keyStates[7] < 0 || keyStates[6] < 0 || keyStates[13] < 0)) {
            optionEnabled = !optionEnabled;
            changed = true;
        }
        if (changed) {
            saveSettings();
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
        offscreenGraphics = graphics;
        backGraphics = graphics = tempGraphics;
    }

    private static void endOffscreen() {
        backGraphics = graphics = offscreenGraphics;
        offscreenGraphics = null;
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
        iconSprites[1].drawFrameAt(graphics, frame, 0, x, y);
    }

    /**
     * Handles a two-item menu. On the call after needsRedraw, the panel is drawn offscreen once.
     * Every call then copies it and draws the cursor at y = 73 + 13 × item, so item 1 sits at y 86
     * beside the second string. Slot 14 resets the selection to item 0 and returns true; otherwise
     * the call goes to checkKeyPair with slots 3 and 9, wrapping.
     */
    private static boolean handleMenu(int row) {
        if (needsRedraw) {
            menuSelection[row] = 0;
            needsRedraw = false;
            beginOffscreen();
            setClipRegion(0, 128);
            setDrawPos(64, 73 + menuSelection[row] * 13);
            showMessageLines(-1, 141, menuSoundIds);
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
        setDrawOffset(59 - (Widget.lastWidth >> 1), 73 + menuSelection[row] * 13);
        drawOffscreen();
        drawIcon(cursorX, cursorY, 0);
        if (keyStates[14] < 0) {
            menuSelection[row] = 0;
            return true;
        }
        return checkKeyPair(row, 2, 3, 9, true);
    }

    private static void drawShadedLine(int x, int y, int width, int unused, int[] colors) {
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
    private static void drawGradient(Graphics g, int x, int y, int width, int height, int steps, int unused1, int unused2, int direction) {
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
            g.setColor(((0 << fixedShift) + redStep * i >> 12 & 0xff) << 16 | ((0 << fixedShift) + greenStep * i >> 12 & 0xff) << 8
                    | (0 << fixedShift) + blueStep * i >> 12 & 0xff);
            if (vertical != 0) {
                g.fillRect(curX >> 12, curY >> 12, width, (y << fixedShift) + stepSize * (i + 1) - curY >> 12);
                // Each band end is computed from the start rather than added up, so rounding does
                // not drift across bands.
                curY = (y << fixedShift) + stepSize * (i + 1);
            } else {
                g.fillRect(curX >> 12, curY >> 12, (x << fixedShift) + stepSize * (i + 1) - curX >> 12, height);
                curX = (x << fixedShift) + stepSize * (i + 1);
            }
        }
    }

    private static void initParticle(int index) {
        // colorMode 2 and colorMode 1 draw different ranges for position, speed and palette. The
        // horizontal velocity is drawn again until it is nonzero. Any other mode leaves the slot
        // as it was.
        if (colorMode == 2) {
            colorsC[index] = BitReader.random(-1600, 1600);
            colorsD[index] = BitReader.random(120, 1400);
            particleVx[index] = 0;
            while (particleVx[index] == 0) {
                particleVx[index] = (byte) BitReader.random(-2, 2);
            }
            particleVy[index] = (byte) BitReader.random(1, 4);
            particleColorIndex[index] = (byte) BitReader.random(0, colorsA.length - 1);
            return;
        }
        if (colorMode == 1) {
            colorsC[index] = BitReader.random(-800, 800);
            colorsD[index] = BitReader.random(700, 1400);
            particleVx[index] = 0;
            while (particleVx[index] == 0) {
                particleVx[index] = (byte) BitReader.random(-3, -1);
            }
            particleVy[index] = (byte) BitReader.random(20, 25);
            particleColorIndex[index] = (byte) BitReader.random(0, colorsB.length - 1);
        }
    }

    private static void initParticles(int base) {
        // The start slot is (base + colSize) × 8 mod 21; for example, base 1 and colSize 2 give 24
        // mod 21 = 3, so slots 3 to 5. Indices can reach 22, so the particle arrays need at least
        // 23 entries.
        int start = (base + colSize << 3) % 21;
        for (int i = 0; i < 3; i++) {
            // Only the first colorCount × 3 / 4 of the three slots are filled: colorCount 1 fills
            // none, 2 fills one, and 4 or more fills all three.
            if (i < colorCount * 3 / 4) {
                initParticle(start + i);
            }
        }
    }

    /**
     * Uses up bonusStepsLeft across the cells of bonusTable2. For example, cell length 5 with
     * currentBonus 3 and 4 steps uses 2 to finish the cell, then leaves 2 as progress in the next
     * cell. Any steps left at the end of the table stay unspent.
     */
    private static void advanceSegments() {
        if (currentCell <= bonusTable2.length) {
            while (currentCell < bonusTable2.length && bonusStepsLeft > 0) {
                int len = bonusTable2[currentCell] - currentBonus;
                if (bonusStepsLeft >= len) {
                    bonusStepsLeft -= len;
                    currentCell++;
                    currentBonus = 0;
                    continue;
                }
                currentBonus += bonusStepsLeft;
                bonusStepsLeft = 0;
            }
        }
    }

    static void resetClock() {
        clockPaused = 0L;
        clockStart = System.currentTimeMillis();
    }

    /**
     * While paused, the result is frozen at the pause moment; otherwise it is the milliseconds
     * since resetClock.
     */
    static int getElapsed() {
        if (clockPaused != 0L) {
            return (int) (clockPaused - clockStart);
        }
        return (int) (System.currentTimeMillis() - clockStart);
    }

    private static void pauseClock() {
        // Only the first pause is recorded; only resetClock clears it.
        if (clockPaused == 0L) {
            clockPaused = System.currentTimeMillis();
        }
    }

    /**
     * Sets the target for the current item kind from scriptTable and puts it into buildText. Kinds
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
                    bestCoins = scriptTable[iconIndex][scriptIndex];
                    String[] ss = {"" + bestCoins};
                    buildText = formatMessage(buildText, ss);
                    break;
                }
            case 3:
                {
                    bestKills = scriptTable[iconIndex][scriptIndex] * 1000;
                    String[] ss = {"" + bestKills};
                    buildText = formatMessage(buildText, ss);
                    break;
                }
            case 4:
                {
                    bestLevel = degreesToFixed(scriptTable[iconIndex][scriptIndex]);
                    bestScore = scriptTable[iconIndex][scriptIndex + 1];
                    bestTime = scriptTable[iconIndex][scriptIndex + 2];
                    pickupCounts = new int[scriptTable[iconIndex].length / 3];
                    boostAccum = 0;
                    String[] ss = {"" + scriptTable[iconIndex][scriptIndex]};
                    buildText = formatMessage(buildText, ss);
                    break;
                }
            case 5:
                {
                    bestCombo = scriptTable[iconIndex][scriptIndex] * 1000;
                    String[] ss = {"" + bestCombo / 1000};
                    buildText = formatMessage(buildText, ss);
                    break;
                }
            case 6:
                bestLives = 0;
                barrels = 0;
                objectiveCount = 0;
                // Kinds 6 and 7 read rows 1 and 2 of scriptTable, whatever iconIndex is.
                bestUnlock = scriptTable[1][0];
                for (int i = 0; i < enemyCount; i++) {
                    enemyHits[i] = 0;
                    enemyLimits[i] = 0;
                }
                boostAccum = 0;
                break;
            case 7:
                {
                    bestLives = 0;
                    barrels = 0;
                    objectiveCount = 0;
                    bestUnlock = scriptTable[2][0];
                    for (int i = 0; i < enemyCount; i++) {
                        enemyHits[i] = 0;
                        enemyLimits[i] = 0;
                    }
                    String[] ss = {"" + bestUnlock};
                    buildText = formatMessage(buildText, ss);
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
     * Kind 2 returns true while objectiveCount is below bestCoins. Kind 4 needs every pickup
     * counter above zero and laneIndex 0. Kinds 6 and 7 need an exact match with bestUnlock. Any
     * other kind gives false.
     */
    private static boolean isObjectiveMet() {
        switch (itemKind) {
            case 2:
                if (objectiveCount < bestCoins) {
                    return true;
                }
                break;
            case 4:
                for (int i = 0; i < pickupCounts.length; i++) {
                    if (pickupCounts[i] == 0) {
                        return false;
                    }
                }
                if (laneIndex == 0) {
                    return true;
                }
                break;
            case 6:
                if (bestLives == bestUnlock) {
                    return true;
                }
                break;
            case 7:
                if (barrels == bestUnlock) {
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

    static int findEnemyIndex(int id) {
        // Returns the first matching index, or -1 when no enemy has that id.
        int index = -1;
        for (int i = 0; i < enemyCount; i++) {
            if (enemyIds[i] == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    private static void drawLoadingBar(int progress, boolean full) {
        // The frame and the loading text are drawn on the first step or when full is set; later
        // steps only widen the bar.
        if (progress == 0 || full) {
            graphics.setColor(0);
            graphics.drawRect(13, 115, 101, 6);
            graphics.setColor(4737096);
            fillBox(14, 116, 100, 5);
            fonts[0].setStyle(0);
            drawText(loadingText, 64, 112, 33);
        }
        if (progress > 0) {
            graphics.setColor(16711680);
            // The bar reaches 100 pixels at progress 26; for example, 13 gives 50.
            fillBox(14, 116, progress * 100 / 26, 5);
        }
    }

    /**
     * Converts to 8-bit fixed point per thousand; for example, 500 gives 128.
     */
    private static int msToFixed(int value) {
        return (value << 8) / 1000;
    }

    /**
     * Scales by 256 × 10 / 36; for example, 90 gives 6400 and 360 gives 25600.
     */
    private static int degreesToFixed(int value) {
        return (value << 8) * 10 / 36;
    }

    /**
     * The value and the flag are always set together.
     */
    private static void setPending(int value) {
        pendingValue = value;
        pendingFlag = true;
    }
}
