/*
 * Runs a full-screen Nokia canvas game. The static initializer fills fixed lookup tables, and the
 * constructor allocates the per-key arrays and switches to screen 1. run is meant to execute on
 * its own thread. It requests a repaint every pass and paces passes to at least 83 ms, until
 * gameState goes negative. hideNotify and showNotify pause and resume that loop through the shared
 * hidden flag. stop() ends the loop, and the game thread then calls destroyApp. All game data is
 * static, so every path reads and writes the same fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field is static, so state is shared across instances. The run thread and the
 * platform's hide/show callbacks work together only through fields such as hidden, gameState,
 * resumed and needsRedraw2.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] segmentX;
    private static int[] segmentY;
    private static int[] segmentZ;
    private static int[] segmentCurve;
    private static int[][] trackTiles;
    private static int[] laneOffsets;
    private static int[] laneWidths;
    /**
     * Starts at 3 lanes, matching the per-lane laneOffsets and laneWidths arrays it sizes
     * conceptually.
     */
    private static int laneCount = 3;
    private static int[][] roadColors;
    private static int stripeCount = 4;
    private static int[][] spriteBounds;
    private static int[][] spriteOffsets;
    private static int[] scratchInts;
    private static boolean smallScreen = false;
    static Graphics backGraphics = null;
    static Graphics graphics = null;
    private static DirectGraphics directGraphics = null;
    /**
     * Taken at the top of each run pass. The pacing wait measures from it, so the time spent in
     * repaint counts toward the 83 ms frame.
     */
    private static long recordingStartTime;
    /**
     * Allocated with 15 entries in the constructor, the same length as keyHeld, so both can be
     * indexed by the same action number.
     */
    static byte[] actionState;
    private static byte[] keyHeld;
    private static byte[] keyPressed;
    private static boolean keyDown;
    private static boolean keyReleased;
    /**
     * True from hideNotify until the next showNotify. While it is set, run keeps its 83 ms pacing
     * but skips repaint, so the thread stays alive without drawing.
     */
    private static boolean hidden = false;
    private static long pauseTime;
    /**
     * Set true when run begins; nothing shown sets it back.
     */
    private static boolean running = false;
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    /**
     * Stamped with the clock on every showNotify; it stays 0 until the first show.
     */
    private static long resumeTime = 0L;
    private static long lastFrameTime = 0L;
    /**
     * A negative value ends the game loop. run tests it only at the top of each pass, and both
     * stop() and the loop's exception handler store -1.
     */
    private static int gameState;
    private static int lastKeyCode;
    private static int menuCursor;
    private static int cursorX;
    private static byte inputMode;
    /**
     * Set true by the constructor, by hideNotify and by showNotify, so it is raised after creation
     * and after every hide or show.
     */
    private static boolean needsRedraw2;
    private static boolean resumed;
    static int screenWidth;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static Graphics overlayGraphics = null;
    private static long loadStartTime;
    private static Image logoImage;
    private static Image splashImage;
    private static String statusText;
    private static int textX;
    private static int textY;
    private static int[] textLineStarts;
    private static boolean textWrapped;
    private static boolean[] optionEnabled;
    private static int[] optionValues;
    private static int optionCount;
    private static int optionIndex;
    private static byte[] languageData;
    static int screenHeight;
    private static int[] softKeys = new int[3];
    private static int softKeyMask;
    private static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int[] settings;
    private static String profileName;
    private static int profileIndex;
    private static int profileCount;
    private static int menuTop;
    private static boolean menuScrolling;
    private static byte difficulty;
    private static int messageTimer;
    private static int messageId;
    private static byte[][][] levelBytes;
    private static int[][][] levelData;
    private static int levelIndex;
    private static int[] checkpointPositions;
    private static int checkpointIndex = 0;
    private static int selectedItem = -1;
    private static boolean itemConfirmed;
    static int raceMode;
    private static boolean firstRun = true;
    private static int loadStep;
    private static int loadTotal;
    /**
     * Starts at 1 rather than the default 0.
     */
    private static byte gameSpeed = 1;
    static int cameraX;
    static int cameraY;
    private static long raceStartTime;
    static int raceTime;
    private static int lapCount;
    private static int currentLap;
    static Actor[] actors;
    private static Actor[] opponentActors;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static int spriteCount;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static int hudWidth;
    static int playerPosition;
    static Actor[] raceActors;
    private static Actor playerActor;
    private static int actorCount;
    private static boolean actorsLoaded;
    private static short[][] frameRects;
    private static short[][] frameOffsets;
    private static String carName;
    static int speed;
    private static int maxSpeed;
    private static int acceleration;
    static int rpm;
    private static int gear;
    private static int gearCount;
    private static int steering;
    private static int drift;
    private static int boost;
    private static int boostMax;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int playerAngle;
    private static int[] gearRatios;
    private static Image dashboardImage;
    private static int horizonY;
    private static int horizonX;
    private static int skyOffset;
    private static int roadTop;
    private static int roadBottom;
    private static int roadCenter;
    private static int roadWidth;
    private static int curveOffset;
    private static int hillOffset;
    private static int scrollX;
    private static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    static int trackLength;
    static int trackPosition;
    private static int segmentIndex;
    static byte weather;
    static int distance;
    static int totalDistance;
    private static int finishLine;
    private static int startLine;
    static int raceResult;
    static int[] lapTimes;
    static int[] bestLapTimes;
    static byte[] finishOrder;
    static int money;
    private static int prize;
    private static byte[] trackBytes;
    private static short[][][] animFrames;
    static short[][] animSheets;
    private static int animIndex;
    private static int[] animTimers;
    private static int[][] animPositions;
    private static byte[] animStates;
    private static short[][] modulesData;
    static short[][] moduleRects;
    private static int[] modulePalette;
    static int[] palette;
    private static int paletteIndex;
    static int[] carColors;
    private static int[] bodyColors;
    private static int[] trimColors;
    private static int[] glassColors;
    private static int colorIndex;
    static byte[] carParts;
    static short[] partPrices;
    private static byte[] partLevels;
    private static short[] partStats;
    private static short[] partBonus;
    static short[] upgradeCosts;
    static byte[] ownedCars;
    static int[] carTopSpeed;
    static int[] carAcceleration;
    static int[] carHandling;
    static int[] carBraking;
    static int[] carWeight;
    static int[] carPower;
    static int[] carGrip;
    static int[] carPrice;
    private static int[] opponentSpeed;
    private static int[] opponentSkill;
    private static int[] opponentCar;
    private static int[] opponentColor;
    private static short[] trackObjectIds;
    private static TrackObject[][] roadsideObjects;
    private static short[] overheadObjectIds;
    private static TrackObject[][] overheadObjects;
    private static int objectCount;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectScale;
    private static int visibleCount;
    private static int nearestObject;
    private static int farthestObject;
    private static int collisionObject;
    private static int[] collisionBox;
    private static short[] shadowWidths;
    private static short[] shadowHeights;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int crashTimer;
    private static int[] smokeX;
    private static int[] smokeY;
    private static int[] smokeLife;
    private static int smokeCount;
    private static int smokeIndex;
    static TrackObject currentObject;
    static TrackObject nextObject;
    private static TrackObject[] visibleObjects;
    static int countdown;
    private static int countdownTimer;
    static int raceState;
    static int finishTimer;
    /**
     * Fixed at 5 rows of two ints, allocated when the class loads.
     */
    private static int[][] rankingTable = new int[5][2];
    private static int rankingCount;
    private static boolean newRecord;
    static int recordTime;
    private static Image arrowImage;
    private static int arrowFrame;
    private static boolean capsLock;
    private static boolean inputActive;
    private static int[] charCodes;
    private static char[] nameChars;
    private static boolean[] charAvailable;
    private static boolean cursorVisible;
    private static int cursorPosition;
    private static int keyRepeat;
    private static int[][] menuColorSets;
    static int textLength;
    private static String lastInput;
    private static long lastKeyTime;
    private static int lastKeyIndex;
    private static String pendingText;
    private static int letterIndex;
    private static int letterKey;
    private static boolean inputConfirmed;
    private static boolean menuOpen;
    /**
     * Unlike the surrounding static state, these title fields belong to each instance and are
     * initialised when a GameCanvas is constructed.
     */
    private String titleText = "";
    private String subtitleText = "";
    private int titleX = 0;
    private int titleY = 0;
    private Image titleImage = null;
    static boolean soundOn;
    private static boolean popupVisible;
    private static int popupLines;
    private static int popupMargin;
    private static int popupPadding;
    private static int[][][] popupLayouts;
    private static int[][] popupRects;
    private static int[] highlightColors;
    private static int[] shadeColors;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleType;
    private static byte[] particleLife;
    private static byte[] particleFrame;
    private static int particleCount;
    private static int particleIndex;
    private static int particleTimer;
    private static int particleSpawn;
    private static int particleDelay;
    private static byte[] raceRewards;
    private static long sessionStart;
    private static long sessionTime;
    static int gameMode;
    private static int[][] missionRules;
    private static int selectedMission;
    private static boolean missionStarted;
    private static boolean missionAvailable;
    private static int missionProgress;
    private static int missionTimer;
    private static int targetX;
    private static int targetY;
    private static int targetSpeed;
    private static int targetDistance;
    private static int targetTime;
    private static int targetScore;
    private static String missionTitle;
    private static String missionText;
    private static int[] missionGoals;
    private static int carsBeaten;
    private static int racesWon;
    private static int racesLost;
    private static int podiums;
    private static int bestPosition;
    private static int totalRaces;
    private static int totalMoney;
    private static int totalTime;
    private static int bestTime;
    private static int trophies;
    private static boolean galleryOpen;
    private static Image[] galleryImages;
    private static Actor[] menuActors;
    private static int[] menuOrder;
    private static boolean textDirty;
    private static StringBuffer textBuffer;
    private static Actor[] actorSnapshot;
    private static RecordStore recordStore;
    private static int listRows;
    private static int listColumns;
    private static int listOffset;
    private static int[] careerEvents;
    private static int[] careerLinks;
    private static int[] upgradeTable;
    private static int[] unlockPairs;
    private static int careerIndex;
    private static int careerStage;
    private static int careerPoints;
    private static int careerRank;
    private static int careerWins;
    private static int careerEvent;
    private static String careerTitle;
    private static int eventType;
    private static int eventTrack;
    private static int eventLaps;
    private static int eventOpponents;
    private static int eventPrize;
    private static int eventCar;
    private static int eventWeather;
    private static int eventTime;
    private static int eventGoal;
    private static int eventResult;
    private static int eventBonus;
    private static int eventFlags;
    private static boolean eventUnlocked;
    private static int eventCount;
    private static boolean eventCompleted;
    private static int[] eventScores;
    private static boolean shopOpen;
    private static boolean shopConfirm;
    private static boolean shopBought;
    private static boolean garageOpen;
    private static boolean paintOpen;
    private static boolean tuningOpen;
    private static int shopIndex;
    private static int[] shopTextIds;
    private static int[] carSpecs;
    private static int[] shopPrices;
    private static boolean shopScrolling;
    private static Vehicle playerVehicle;
    private static int[] paintOptions;
    private static int[] partOptions;
    private static Vehicle[] vehicles;
    private static int[] garageTextIds;
    private static int[] paintTextIds;
    private static int[] tuningTextIds;
    private static int[] shopTitleIds;
    private static int[] shopSlots;
    private static int shopCursor;
    private static int shopTop;
    private static int shopCount;
    private static int shopPrice;
    private static int shopItem;
    private static int shopCategory;
    private static boolean purchaseDone;
    /**
     * Blank static final. Java requires it to be assigned exactly once in the static initializer,
     * which sets it from scaleMilli(500). Any second assignment would not compile.
     */
    private static final int maxPlayers;
    private static int[] purchaseHistory;
    private static long lastSaveTime;
    private static int saveSlot;
    private static int scoreRank;
    private static int scorePage;
    private static int scoreCount;
    private static int scoreOffset;
    private static int scoreCursor;
    private static int scoreHighlight;
    private static int scoreTimer;
    private static int scoreBlink;
    private static String scoreTitle;
    private static int scoreMode;
    private static String scoreName;
    private static int leaderIndex;
    private static int leaderCount;
    private static int leaderTop;
    private static int leaderScroll;
    private static int[] leaderScores;
    private static String[] leaderNames;
    private static int tournamentIndex;
    private static int tournamentRound;
    private static int[] tournamentPoints;
    private static int tournamentCount;
    private static int[] tournamentOrder;
    private static int[] tournamentTable;
    private static int[] carSpecSheet;
    private static int specIndex;
    private static int[] rankColors;
    private static String rankTitle;
    private static String[] rankNames;
    private static int rankIndex;
    private static int[] trophyTextIds;
    private static int[] partTextIds;
    private static int trophyIndex;
    private static int[] rewardTable;
    private static int rewardIndex;
    /**
     * Also a blank static final, so its single assignment to 13568 in the static initializer is
     * fixed for the life of the class.
     */
    private static final int rewardBase;
    private static int[] rewardX;
    private static int[] rewardY;
    private static int rewardTimer;
    private static int rewardCount;
    private static int rewardStep;
    private static int rewardFrame;
    private static int creditsY;
    private static int creditsSpeed;
    private static String creditsText;
    private static int creditsLine;
    private static int creditsCount;
    private static int creditsTop;
    private static StringBuffer lineBuffer;
    private static StringBuffer wordBuffer;
    /**
     * Filled with 36 one-character strings, A to Z followed by 0 to 9. Index 25 is "Z" and index
     * 26 is "0".
     */
    private static String[] alphabet;

    static {
        // Nine groups, the first holding punctuation and the rest capital letters in alphabetical
        // order. Most groups hold three letters, but the groups starting with P and W hold four.
        char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        capsLock = true;
        inputActive = false;
        charCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379, 282,
                366, 221, 268, 270, 327, 344, 352, 356, 381, 179};
        // Holds at most 15 characters, so any name built into it is capped at that length.
        nameChars = new char[15];
        // PNG signature and chunk tags
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrTag = {73, 72, 68, 82};
        byte[] plteTag = {80, 76, 84, 69};
        byte[] trnsTag = {116, 82, 78, 83};
        byte[] idatTag = {73, 68, 65, 84};
        byte[] iendTag = {73, 69, 78, 68};
        byte[] rgbaHeaderTail = {8, 6, 0, 0, 0};
        byte[] paletteHeaderTail = {8, 3, 0, 0, 0};
        byte[] transparentTrnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] opaqueTrnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        charAvailable = null;
        // Ten pairs in which each digit 0 to 9 appears exactly once first and once second. The
        // pairing is symmetric (0 and 1, 2 and 7, 3 and 5, 4 and 6, 8 and 9), so mapping a digit
        // twice returns it.
        byte[] keyPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        cursorVisible = true;
        // Three sets of four packed RGB ints in the usual MIDP form. In the second and third sets
        // several entries repeat.
        menuColorSets = new int[][]{{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        textLength = 0;
        pendingText = null;
        inputConfirmed = false;
        int[] iconOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14,
                -20, 15};
        int[][] iconGroups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        menuOpen = false;
        popupVisible = false;
        // Popup layout constants: 12 lines, a margin of 1 and padding of 2.
        popupLines = 12;
        popupMargin = 1;
        popupPadding = 2;
        highlightColors = new int[]{16777215, 13434879, 10092543};
        shadeColors = new int[]{13619151, 9408399, 12566463};
        // The five particle arrays all have 24 slots and are parallel by index. A particle index
        // must stay in 0 to 23 or the array access throws.
        particleX = new int[24];
        particleY = new int[24];
        particleType = new byte[24];
        particleLife = new byte[24];
        particleFrame = new byte[24];
        particleSpawn = 0;
        // Six groups of three pairs, and both numbers in every pair are equal. For example, the
        // first group steps 30, 20, 10 while the second steps 40, 60, 80.
        byte[][][] levelThresholds = {{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
                {{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
                {{60, 60}, {80, 80}, {100, 100}}};
        // Twenty entries stored as bytes, so each must stay within -128 to 127. The largest here
        // is 60.
        raceRewards = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        // Sixteen ascending amounts from 5 to 50000, roughly doubling or stepping by round
        // figures.
        int[] prizeSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // Rows differ in length: 1, 3 or 12 values. Row length therefore cannot be assumed when
        // reading a rule. The two 12-value rows, at index 12 and index 22, are identical.
        missionRules = new int[][]{{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {33}, {5}, {150, 0, 300}, {2},
                {30}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
                {200, 0, 300}, {20}, {5}, {200, 0, 300}, {2}, {22},
                {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
                {95, 0, 300}};
        galleryOpen = false;
        // Six slots, all null until images are stored into them.
        galleryImages = new Image[6];
        // Holds the same five values as menuOrder. The first four appear in the opposite order,
        // and 11 stays last in both.
        int[] menuOrderReversed = {2, 4, 8, 10, 11};
        menuOrder = new int[]{10, 8, 4, 2, 11};
        textDirty = false;
        textBuffer = new StringBuffer();
        // raceActors has no initializer and is not assigned earlier in this block, so this stores
        // null. Later assignments to raceActors do not change actorSnapshot.
        actorSnapshot = raceActors;
        listRows = 10;
        listColumns = 10;
        // Fifty-four values laid out as six rows of nine. The first value of each row counts 0 to
        // 5, and unused trailing slots hold -1.
        careerEvents = new int[]{0, 0, 2, 20, 2, 1, -1, -1, -1, 1, 0, 0, 30, 0, 1, -1, -1, -1, 2, 0, 1, 50, 2, 1, 3, -1, -1, 3,
                0, 2, 80, -1, -1, -1, -1, -1, 4, 0, 0, 60, 3, -1, -1, -1, -1, 5, 0, 1, 90, 2, -1, -1, -1, -1};
        // Ten triples that each end in -1, followed by one extra value, 2.
        careerLinks = new int[]{2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7,
                -1, 2};
        // 138 values forming 23 rows of six. Some rows repeat exactly, for example 5, 2, 1, 281,
        // 278, 10 appears twice.
        upgradeTable = new int[]{13, 2, 1, 269, 278, 0, 13, 7, 0, 266, 268, 2, 13, 3, 0, 267, 279, 3, 1, 2, 1, 269, 278, 4, 1, 3,
                1, 270, 279, 5, 1, 4, 1, 271, 282, 6, 1, 5, 1, 272, 283, 7, 1, 6, 1, 273, 280, 8, 5, 4, 1, 281, 282, 9,
                5, 2, 1, 281, 278, 10, 5, 5, 1, 281, 283, 11, 5, 2, 1, 281, 278, 10, 5, 3, 1, 281, 284, 13, 2, 2, 2,
                274, 278, 14, 2, 3, 2, 275, 279, 15, 2, 4, 2, 271, 282, 16, 2, 5, 2, 276, 283, 17, 2, 6, 2, 277, 280,
                18, 6, 4, 2, 281, 282, 19, 6, 2, 2, 281, 278, 20, 6, 5, 2, 281, 283, 21, 6, 2, 2, 281, 278, 20, 6, 3, 2,
                281, 284, 23};
        // Three pairs; the second value of each pair is a large id such as 235 or 242.
        unlockPairs = new int[]{1, 235, 2, 236, 0, 242};
        shopConfirm = false;
        garageOpen = false;
        paintOpen = false;
        tuningOpen = false;
        // Seven entries, all the same id, one per shop slot.
        shopTextIds = new int[]{142, 142, 142, 142, 142, 142, 142};
        // Twenty-seven values forming three rows of nine. The rows start with 242, 243 and 244,
        // and the second value of each row is 0, 1 and 2.
        carSpecs = new int[]{242, 0, 0, 0, 246, 3, 2950, 0, 0, 243, 1, 0, 1, 245, 3, 2860, 2705603, -50, 244, 2, 0, 2, 247,
                3, 3080, 13910000, -770};
        // paintOptions holds four pairs with second values 149 to 152. partOptions holds five
        // pairs whose second values 292 to 296 are the same ids as partTextIds.
        paintOptions = new int[]{2, 149, 0, 150, 1, 151, 4, 152};
        partOptions = new int[]{2, 292, 0, 293, 1, 294, 4, 295, 8, 296};
        garageTextIds = new int[]{248};
        paintTextIds = new int[]{249};
        tuningTextIds = new int[]{255};
        shopTitleIds = new int[]{254};
        maxPlayers = scaleMilli(500);
        lastSaveTime = 0L;
        // -1 is stored instead of the default 0, so slot 0 stays distinct from the starting value.
        saveSlot = -1;
        leaderScores = null;
        leaderNames = null;
        // Twenty values forming four rows of five. The second value in each row runs 0 to 3, and
        // the first row's last two entries are -1.
        tournamentTable = new int[]{264, 0, 2, -1, -1, 262, 1, 3, 200000, 150000, 263, 2, 4, 950000, 700000, 265, 3, 5, 200000,
                150000};
        // Twenty-four values forming four rows of six.
        carSpecSheet = new int[]{2008, 1340, 315, 4936, 37, 6, 2005, 1420, 310, 4843, 41, 7, 2009, 1380, 325, 5998, 36, 7, 1957,
                800, 270, 4037, 51, 6};
        // Four packed RGB colours in the same int form used for menuColorSets.
        rankColors = new int[]{16711680, 16773632, 10526880, 6303792};
        trophyTextIds = new int[]{144, 145, 146, 147, 148};
        partTextIds = new int[]{292, 293, 294, 295, 296};
        // Forty values forming five rows of eight. The first value of each row is 0, 1, 2, 1 and
        // 2.
        rewardTable = new int[]{0, 259, 25, 245, 234, 0, 0, 0, 1, 256, 22, 247, 236, 3, 20, 0, 2, 260, 27, 245, 234, 1, 70, 0,
                1, 257, 25, 246, 235, 3, 30, 0, 2, 261, 22, 247, 236, 1, 70, 0};
        rewardBase = 13568;
        creditsY = 0;
        creditsSpeed = 0;
        alphabet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
                "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    }

    /**
     * Allocates the 15-slot action and held-key arrays before setScreen(1) runs, so the screen
     * switch finds them present. lastKeyCode, menuCursor and cursorX are reset to -1 only after
     * the switch, so these values override anything setScreen stores in them.
     */
    GameCanvas() {
        actionState = new byte[15];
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
        needsRedraw2 = true;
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
            // The timer stops and hidden is set before sound is touched. If Sound.stopAll throws,
            // the loop is already paused.
            stopTimer();
            hidden = true;
            needsRedraw2 = true;
            clearKeyStates();
            // Any exception from stopping sound is swallowed, so hideNotify never throws back into
            // the platform's callback.
            try {
                Sound.stopAll();
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Resumes after a hide. Key states are cleared so that keys pressed while hidden cannot
     * trigger actions. resumed and needsRedraw2 are raised for the next frame.
     */
    public final void showNotify() {
        clearKeyStates();
        needsRedraw2 = true;
        resumed = true;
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
        gameState = -1;
    }

    /**
     * Game thread body, meant to run on its own Thread. Each pass stamps the start time, asks for
     * a repaint unless hidden, then busy-waits until 83 ms have passed.
     */
    public final void run() {
        try {
            running = true;
            // The test happens once per pass, so a stop lands at a frame boundary.
            while (gameState >= 0) {
                recordingStartTime = System.currentTimeMillis();
                if (!hidden) {
                    // In MIDP, repaint only requests a paint; the paint call happens later on the
                    // UI thread. The wait below therefore does not guarantee the frame has been
                    // drawn.
                    repaint();
                }
                // hold each frame to at least 83 ms
                while (System.currentTimeMillis() - recordingStartTime < 83L) {
                    // Yielding lets other threads, including the UI thread servicing the repaint,
                    // run during the wait. The 83 ms minimum caps the loop at about 12 passes per
                    // second (1000 / 83 ≈ 12).
                    Thread.yield();
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            gameState = -1;
        }
        // Reached on both the normal and the exception path, so the application is always
        // destroyed when this thread's loop ends.
        GloftFGT2.instance.destroyApp(true);
    }
}
