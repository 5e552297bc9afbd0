/*
 * Holds the game screen's shared static state, and builds it up and tears it down in stages. The
 * caller drives loadStep and runStep with rising step numbers, one call per step, so the work is
 * spread over several calls. Numbers with no case fall to the default branch and do nothing.
 * loadStep reads the per-difficulty level tables from packed resources. resetLevel then copies the
 * chosen level's values into counters and drops those tables. runStep builds the per-run sprites
 * and tables, and releaseResources nulls them again. The drawing helpers at the end all draw
 * through the shared static graphics field.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Number of actor slots; every loop over actorSlots and actorActive runs to this bound, so
     * actor indices such as lastHit and lastMiss must stay below it.
     */
    private static final int ACTOR_MAX = 10;
    /**
     * Length of the per-run tables that runStep step 2 allocates as eight entries; the other
     * tables there are sized 9.
     */
    private static final int ACTOR_MODES = 8;
    /**
     * Value that runStep step 21 stores into bufferLength.
     */
    private static final int DEFAULT_RATE = 4096;

    private static int[] valueList;
    private static int[][] valueGrid;
    /**
     * Number of layers that loadStep step 18 reads; it also sets the outer length of careerData,
     * levelMap, brickLayers and brickRows.
     */
    private static int difficulty = 3;
    private static int[][] offsetTable;
    /**
     * Length of itemList, and the number of collisionMap rows read in loadStep step 2.
     */
    private static int bufferScale = 4;
    /**
     * Column 0 of each row is a seek offset: into "/12" in loadStep step 2, and into
     * readLevelHeader in runStep step 11.
     */
    private static int[][] collisionMap;
    static Graphics graphics = null;
    private static byte[] saveData;
    private static int gameState;
    private static byte colorIndex;
    private static boolean forceRepaint;
    static int decayStep;
    private static Image logoImage;
    private static boolean blockInput;
    /**
     * Indices into the loaded tables: [1] picks the layer and [2] the entry of levelMap in
     * resetLevel, and [0] picks the collisionMap row in runStep step 11.
     */
    private static byte[] dataBuffer;
    static int gameMode;
    /**
     * Three per-level values that resetLevel copies from levelMap columns 6 to 8, scaled by 1000
     * in game modes 1 and 2.
     */
    private static int[] bonusCounters = new int[3];
    private static boolean stateFlag;
    private static boolean bossAlive;
    private static byte[][][] careerData;
    /**
     * Per layer and entry, ten ints filled by loadStep step 18; column 9 is held rescaled and
     * column 5 feeds BulletSprite.segmentCount.
     */
    private static int[][][] levelMap;
    private static int[] itemList;
    static int bufferLength;
    static Widget[] actorSlots;
    private static Widget[] animationSprites;
    private static byte[][] dialogTexts;
    private static Image[][] frameImages;
    private static Image backBuffer;
    private static Graphics bbGraphics;
    static Widget[] actors;
    private static Widget currentSprite;
    private static String statusText;
    private static int[] cellWidths;
    private static Image hudImage;
    static int segmentCount;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleZ;
    private static byte[] groupSizes;
    private static short[][][] shapeTables;
    static short[][] offsetTable3;
    private static int[] indexTable;
    private static int[][] offsetTable2;
    private static byte[] animStates;
    private static short[][] collisionGrid;
    static short[][] borderSheets;
    private static int[] edgeIds;
    static int[] edgeWeights;
    static byte[] chunkBytes;
    static short[] chunkShorts;
    static short[] bossShorts;
    static byte[] bossBytes;
    static int[] jumpTable;
    static int[] carIds;
    static int[] frictionTable;
    static int[] bounceTable;
    static int[] dashTable;
    static int[] curveX;
    static int[] curveY;
    static int[] rotateTable;
    private static int[] hitBoxes;
    private static int[] hitTimers;
    private static int[] attackFrames;
    private static int[] attackTimers;
    private static short[] activeCounts;
    private static BulletSprite[][] bulletSlots;
    private static short[] bulletCounts;
    private static BulletSprite[][] effectSlots;
    private static int clipBottom;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimers;
    private static int[] cellValues;
    private static short[] cellShorts;
    private static short[] cellShortsB;
    private static int[] cameraXTable;
    private static int[] cameraYTable;
    private static int[] cameraZTable;
    private static int lastHit;
    private static int lastMiss;
    static BulletSprite player;
    static BulletSprite opponent;
    private static BulletSprite[] bulletPool;
    private static Image arrowImage;
    private static boolean hasExtra;
    /**
     * Marks which actor slots runStep step 12 builds; steps 9, 10 and 11 set slots 0, 8 and
     * lastHit.
     */
    private static boolean[] actorActive;
    /**
     * Gates the extra work in loadStep steps 3, 12, 15 and 23; step 26 clears it again.
     */
    private static boolean loadingDone;
    private static int pendingRank;
    private static int pendingScore;
    /**
     * Per layer and entry, a flat list of triples (byte, int, byte), one triple per point;
     * brickRows holds the point count.
     */
    private static int[][][] brickLayers;
    private static int[][] brickRows;
    private static int itemKind;
    private static int bestFlags;
    private static Image[] iconImages;
    private static Widget[] uiSprites;
    private static GameUnit[] bossUnits;
    private static int[] actorOrder;
    private static int colorIndex2;

    // Performs one loading step; returns true once the last step has run.
    private static boolean loadStep(int step) throws IOException {
        switch (step) {
            case 1:
                // Must run before step 2, which fills this array, and step 10, which uses its
                // values as animationSprites indices.
                itemList = new int[bufferScale];
                System.gc();
                break;

            case 2:
                ResourceLoader.open("/12");
                // Each entry is read by seeking to that row's offset in "/12", so the order of
                // rows in collisionMap sets the order of itemList.
                for (int index = 0; index < bufferScale; index++) {
                    int slot = index;
                    ResourceLoader.seek(collisionMap[slot][0]);
                    itemList[slot] = ResourceLoader.readInt();
                }
                ResourceLoader.close();
                break;

            case 3:
                if (!loadingDone) {
                    ResourceLoader.open("/6");
                    ResourceLoader.loadSet(1, 0);
                    ResourceLoader.close();
                }
                break;

            case 4:
                // Resource indices 0 to 5 are read in order; index 3 goes to arrowImage and not
                // into iconImages.
                ResourceLoader.open("/4");
                iconImages[0] = ResourceLoader.loadImage(0);
                iconImages[1] = ResourceLoader.loadImage(1);
                iconImages[2] = ResourceLoader.loadImage(2);
                arrowImage = ResourceLoader.loadImage(3);
                iconImages[4] = ResourceLoader.loadImage(4);
                iconImages[5] = ResourceLoader.loadImage(5);
                ResourceLoader.close();
                break;

            case 5:
                // "/11" stays open after this step; steps 10 and 11 keep reading layers from it,
                // and step 11 closes it, so these steps must run in order with none reopening the
                // file.
                ResourceLoader.open("/11");
                loadLayer(0, true);
                loadLayer(1, true);
                break;

            case 10:
                // Only indices whose sprite slot is still empty are passed to loadLayer.
                for (int index = 0; index < itemList.length; index++) {
                    if (animationSprites[itemList[index]] == null) {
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
                // writes to animationSprites show through uiSprites.
                uiSprites = animationSprites;
                actorOrder = new int[6];
                bossUnits = new GameUnit[2];
                for (int index = 0; index < bossUnits.length; index++) {
                    // Both units are built on uiSprites[8], which the loadLayer(8, true) call
                    // above has just loaded in this same step.
                    bossUnits[index] = new GameUnit(uiSprites[8]);
                    bossUnits[index].assign(index, -1);
                }
                ResourceLoader.close();
                break;

            case 12:
                if (loadingDone) {
                    actors[0].refresh();
                }
                break;

            case 15:
                ResourceLoader.open("/1");
                if (loadingDone) {
                    ResourceLoader.setMode(1);
                }
                ResourceLoader.close();
                break;

            case 18: {
                careerData = new byte[difficulty][][];
                levelMap = new int[difficulty][][];
                brickLayers = new int[difficulty][][];
                brickRows = new int[difficulty][];
                ResourceLoader.open("/2");
                // Each layer block begins at offsetTable[layer][0] and starts with its entry
                // count; the arrays for that layer are sized from it before any entry is read.
                for (int layer = 0; layer < difficulty; layer++) {
                    ResourceLoader.seek(offsetTable[layer][0]);
                    int entryCount = ResourceLoader.readInt();
                    // Only allocated here, one byte per entry; this step reads nothing into it.
                    careerData[layer] = new byte[entryCount][1];
                    levelMap[layer] = new int[entryCount][10];
                    brickLayers[layer] = new int[entryCount][];
                    brickRows[layer] = new int[entryCount];
                    for (int entry = 0; entry < entryCount; entry++) {
                        // Fields are read in file order, not column order: int 0, bytes 6 to 8,
                        // ints 1 and 2, byte 3, ints 4, 5 and 9.
                        levelMap[layer][entry][0] = ResourceLoader.readInt();
                        levelMap[layer][entry][6] = ResourceLoader.readByte();
                        levelMap[layer][entry][7] = ResourceLoader.readByte();
                        levelMap[layer][entry][8] = ResourceLoader.readByte();
                        levelMap[layer][entry][1] = ResourceLoader.readInt();
                        levelMap[layer][entry][2] = ResourceLoader.readInt();
                        levelMap[layer][entry][3] = ResourceLoader.readByte();
                        levelMap[layer][entry][4] = ResourceLoader.readInt();
                        levelMap[layer][entry][5] = ResourceLoader.readInt();
                        levelMap[layer][entry][9] = ResourceLoader.readInt();
                        // Turns the stored number into 12-bit fixed point scaled by 10/36; for
                        // example 36 gives 36 << 12 = 147456, times 10 is 1474560, and divided by
                        // 36 is 40960, which is 10 << 12. Inputs above 52428 overflow int before
                        // the division.
                        levelMap[layer][entry][9] = (levelMap[layer][entry][9] << 12) * 10 / 36;
                        int pointCount = ResourceLoader.readInt();
                        brickRows[layer][entry] = pointCount;
                        brickLayers[layer][entry] = new int[pointCount * 3];
                        for (int point = 0; point < pointCount; point++) {
                            brickLayers[layer][entry][point * 3] = ResourceLoader.readByte();
                            brickLayers[layer][entry][point * 3 + 1] = ResourceLoader.readInt();
                            brickLayers[layer][entry][point * 3 + 2] = ResourceLoader.readByte();
                        }
                        // Each entry ends with a count byte followed by that many 4-byte values,
                        // which are skipped; a count of 3 skips 12 bytes.
                        ResourceLoader.skip(ResourceLoader.readByte() << 2);
                    }
                }
                ResourceLoader.close();
                break;
            }

            case 23:
                ResourceLoader.open("/10");
                ResourceLoader.addEntry(0);
                if (loadingDone) {
                    ResourceLoader.addEntry(-1);
                    ResourceLoader.addEntry(5);
                }
                ResourceLoader.addEntry(-1);
                ResourceLoader.close();
                break;

            case 26:
                loadingDone = false;
                // The only step that returns true; it also clears loadingDone, so the next loading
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
     * step 18 to have run and dataBuffer[1] and dataBuffer[2] to be in range.
     */
    private static void resetLevel() {
        bossUnits = null;
        arrowImage = null;
        for (int index = 0; index < iconImages.length; index++) {
            iconImages[index] = null;
        }
        for (int index = 0; index < ACTOR_MAX; index++) {
            actorSlots[index] = null;
        }
        for (int index = 0; index < 16; index++) {
            animationSprites[index] = null;
        }
        actorOrder = null;
        ResourceLoader.clearEntries();
        ResourceLoader.push(0);
        BulletSprite.segmentCount = levelMap[dataBuffer[1]][dataBuffer[2]][5];
        int scale = 1;
        // In modes 1 and 2 the level bytes are multiplied by 1000; a stored 45 becomes 45000.
        if (gameMode == 1 || gameMode == 2) {
            scale = 1000;
        }
        bonusCounters[0] = levelMap[dataBuffer[1]][dataBuffer[2]][6] * scale;
        bonusCounters[1] = levelMap[dataBuffer[1]][dataBuffer[2]][7] * scale;
        bonusCounters[2] = levelMap[dataBuffer[1]][dataBuffer[2]][8] * scale;
        careerData = null;
        levelMap = null;
        itemList = null;
        // The text id is 285 plus an offset chosen by ResourceLoader.pick(0, 5).
        statusText = ResourceLoader.getText(285 + ResourceLoader.pick(0, 5));
        ResourceLoader.release();
    }

    // Performs one step of the race setup; returns false once the last step has run.
    private static boolean runStep(int step) throws IOException {
        switch (step) {
            case 1:
                // actors[0] must already exist. actorActive is made fresh here, with all entries
                // false, before steps 9 to 12 use it.
                actors[0].refresh();
                actorActive = new boolean[ACTOR_MAX];
                System.gc();
                ResourceLoader.open("/7");
                ResourceLoader.loadSet(0, 0);
                ResourceLoader.commit();
                break;

            case 2:
                ResourceLoader.open("/10");
                ResourceLoader.addEntry(1);
                ResourceLoader.addEntry(2);
                ResourceLoader.addEntry(-1);
                ResourceLoader.addEntry(-1);
                ResourceLoader.addEntry(-1);
                ResourceLoader.addEntry(-1);
                ResourceLoader.addEntry(-1);
                ResourceLoader.addEntry(-1);
                ResourceLoader.addEntry(-1);
                ResourceLoader.addEntry(4);
                ResourceLoader.addEntry(7);
                ResourceLoader.addEntry(3);
                ResourceLoader.addEntry(6);
                ResourceLoader.commit();
                // These tables live only for one run; releaseResources nulls each of them again.
                jumpTable = new int[ACTOR_MODES];
                carIds = new int[9];
                frictionTable = new int[9];
                bounceTable = new int[9];
                dashTable = new int[ACTOR_MODES];
                curveX = new int[ACTOR_MODES];
                curveY = new int[ACTOR_MODES];
                rotateTable = new int[ACTOR_MODES];
                hitBoxes = new int[9];
                hitTimers = new int[ACTOR_MODES];
                attackFrames = new int[9];
                attackTimers = new int[9];
                activeCounts = new short[ACTOR_MODES];
                bulletSlots = new BulletSprite[ACTOR_MODES][10];
                bulletCounts = new short[ACTOR_MODES];
                effectSlots = new BulletSprite[ACTOR_MODES][10];
                effectX = new int[9];
                effectY = new int[9];
                effectTimers = new int[9];
                // Holds the screen height of 128, the same bound that setClipRegion and drawMarker
                // use.
                clipBottom = 128;
                break;

            case 3:
                // The game mode is passed on only in mode 3 with item kind 6 or 7; every other
                // case loads with mode 0.
                if (gameMode == 3 && (itemKind == 7 || itemKind == 6)) {
                    loadLevelData(bestFlags, gameMode);
                    break;
                }
                loadLevelData(bestFlags, 0);
                break;

            case 5:
                ResourceLoader.open("/4");
                // cellWidths[0] picks the image index, so cellWidths must be non-null when this
                // step runs.
                hudImage = ResourceLoader.loadImage(cellWidths[0]);
                ResourceLoader.close();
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
                // The value returned by readLevelHeader becomes an actor slot index below, so it
                // must be below ACTOR_MAX.
                lastHit = readLevelHeader(collisionMap[dataBuffer[0]][0], player);
                // segmentCount here is this class's field, not BulletSprite.segmentCount, which
                // resetLevel sets.
                player.frameStart = segmentCount - 1;
                // The player's frame range runs from segmentCount - 1 to 1023, and it starts at
                // frame 0 with looping on.
                player.frameEnd = 1023;
                player.frameCur = 0;
                player.lowBound = player.frameStart;
                player.highBound = player.frameEnd;
                player.curValue = player.frameCur;
                player.mode = 0;
                BulletSprite.speedLevel = 1;
                player.loop = true;
                BulletSprite.direction = -1;
                int hitIndex = lastHit;
                actorActive[hitIndex] = true;
                bulletPool = new BulletSprite[2];
                for (int index = 0; index < 2; index++) {
                    bulletPool[index] = new BulletSprite(4);
                }
                if (hasExtra) {
                    opponent = new BulletSprite(1);
                    opponent.copyFrom(player);
                    // The opponent starts as a copy of the player with slots[5] halved by a shift;
                    // 10 becomes 5.
                    opponent.slots[5] >>= 1;
                }
                lastMiss = 0;
                // "/8" stays open for step 12, which builds the actor slots from it and closes it.
                ResourceLoader.open("/8");
                break;

            case 12:
                // lastMiss is a cursor that keeps its value between calls. Each call handles one
                // slot index and builds it only if actorActive marked it. After index 9 it wraps
                // to 0 and closes "/8".
                if (actorActive[lastMiss]) {
                    int missIndex = lastMiss;
                    actorSlots[missIndex] = createLayer(missIndex, false);
                }
                if (++lastMiss >= ACTOR_MAX) {
                    lastMiss = 0;
                    ResourceLoader.close();
                    break;
                }
                colorIndex--;
                break;

            case 14:
                // Slots 0, 8 and lastHit are dereferenced here, so steps 9 to 12 must have built
                // them; the shared BulletSprite references point at them from here on.
                actorSlots[0].setBounds(0, 0, -1, -1);
                actorSlots[0].refresh();
                actorSlots[8].setBounds(0, 0, -1, -1);
                actorSlots[8].refresh();
                currentSprite = actorSlots[8];
                BulletSprite.focus = actorSlots[8];
                BulletSprite.target = actorSlots[lastHit];
                BulletSprite.origin = actorSlots[0];
                break;

            case 15:
                if (hasExtra) {
                    int slot;
                    // A picked frame equal to colorIndex2 moves to the next one, wrapping by
                    // player.count. With a count of 4, picking 2 when colorIndex2 is 2 gives 3,
                    // and picking 3 when colorIndex2 is 3 gives 0.
                    if ((slot = ResourceLoader.pick(0, player.count)) == colorIndex2) {
                        slot = (slot + 1) % player.count;
                    }
                    Widget slotWidget = actorSlots[lastHit];
                    actorSlots[lastHit].setFrame(slot);
                    slotWidget.setBounds(slot, 0, -1, -1);
                    buildScaledImages(0, lastHit, 2, 3);
                    buildScaledImages(1, lastHit, 3, 3);
                }
                break;

            case 16: {
                // Runs after step 15 has built the scaled images from the other frame; it then
                // sets the lastHit slot back to colorIndex2.
                Widget slotWidget = actorSlots[lastHit];
                int colorIdx = colorIndex2;
                slotWidget.setFrame(colorIdx);
                slotWidget.setBounds(colorIdx, 0, -1, -1);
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
                ResourceLoader.open("/11");
                loadLayer(0, true);
                ResourceLoader.close();
                break;

            case 23:
                ResourceLoader.flush();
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
        cellWidths = null;
        ResourceLoader.clearEntries();
        ResourceLoader.clearEntries();
        ResourceLoader.push(1);
        ResourceLoader.push(2);
        ResourceLoader.push(-1);
        ResourceLoader.push(-1);
        ResourceLoader.push(3);
        ResourceLoader.push(-1);
        ResourceLoader.push(-1);
        ResourceLoader.push(-1);
        ResourceLoader.push(-1);
        ResourceLoader.push(-1);
        ResourceLoader.push(4);
        ResourceLoader.push(7);
        ResourceLoader.push(3);
        ResourceLoader.push(6);
        jumpTable = null;
        carIds = null;
        frictionTable = null;
        bounceTable = null;
        dashTable = null;
        curveX = null;
        curveY = null;
        rotateTable = null;
        hitBoxes = null;
        hitTimers = null;
        attackFrames = null;
        attackTimers = null;
        activeCounts = null;
        bulletCounts = null;
        if (bulletSlots != null) {
            for (int index = 0; index < bulletSlots.length; index++) {
                bulletSlots[index] = null;
            }
            bulletSlots = null;
        }
        if (effectSlots != null) {
            for (int index = 0; index < effectSlots.length; index++) {
                effectSlots[index] = null;
            }
            effectSlots = null;
        }
        effectX = null;
        effectY = null;
        effectTimers = null;
        hudImage = null;
        angleX = null;
        angleY = null;
        angleZ = null;
        cellValues = null;
        cellShorts = null;
        cellShortsB = null;
        edgeIds = null;
        edgeWeights = null;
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
        chunkBytes = null;
        chunkShorts = null;
        bossShorts = null;
        bossBytes = null;
        groupSizes = null;
        offsetTable3 = null;
        if (shapeTables != null) {
            for (int index = 0; index < shapeTables.length; index++) {
                if (shapeTables[index] != null) {
                    for (int sub = 0; sub < shapeTables[index].length; sub++) {
                        shapeTables[index][sub] = null;
                    }
                    shapeTables[index] = null;
                }
            }
            shapeTables = null;
        }
        cameraXTable = null;
        cameraYTable = null;
        cameraZTable = null;
        BulletSprite.focus = null;
        BulletSprite.target = null;
        BulletSprite.origin = null;
        currentSprite = null;
        animationSprites[8] = null;
        if (player != null) {
            player.release();
            player = null;
        }
        // The opponent exists only when hasExtra was set, so it is released only in that case.
        if (hasExtra && opponent != null) {
            opponent.release();
            opponent = null;
        }
        if (bulletPool != null) {
            for (int index = 0; index < bulletPool.length; index++) {
                if (bulletPool[index] != null) {
                    bulletPool[index].release();
                    bulletPool[index] = null;
                }
            }
            bulletPool = null;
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
        ResourceLoader.release();
        for (int index = 0; index < ACTOR_MAX; index++) {
            actorSlots[index] = null;
        }
        indexTable = null;
        animStates = null;
        offsetTable2 = null;
        BulletSprite.cacheA = null;
        BulletSprite.cacheB = null;
        BulletSprite.cacheC = null;
        BulletSprite.cacheD = null;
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
        // Once gameState reaches 44 the clip is left as it is.
        if (gameState < 44) {
            graphics.setClip(0, y, 128, height);
        }
    }

    private static void drawMarker() {
        // Draws a small red (0xFF0000) right triangle in the bottom-left corner, from x 1 to 7 and
        // y 122 to 127.
        graphics.setColor(16711680);
        graphics.fillTriangle(1, 122, 7, 127, 1, 127);
    }
}
