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
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps nearly all game state in static fields that carry over between frames; the package-visible
 * ones, such as keys, stats, player and the race flags, are open to other classes of the package,
 * and only the splash texts, their heights and the splash logo belong to the instance.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * String ids drawn on the main menu rows; the entry equal to index 2 is the one marked when
	 * DeviceInfo is available.
	 */
	private static int[]			mainMenuItems;
	/**
	 * String ids of the options rows; rows 0 and 1 carry the sound and vibration values.
	 */
	private static int[]			optionsMenuItems;
	/**
	 * String ids of the seven pause rows; rows 2 and 3 get the sound and vibration values
	 * appended.
	 */
	private static int[]			pauseMenuItems;
	/**
	 * String ids of the help pages, shown one at a time by selection[menuLevel].
	 */
	private static int[]			helpPages;
	private static int[][]			valueGrid;
	private static int[]			auxList;
	private static int[]			auxOffsets;
	private static int				baseCount			= 3;
	private static int				stepCount			= 4;
	/**
	 * Rows of the results screen: element 0 is the label string id and element 2 the index into
	 * stats of the number drawn beside it.
	 */
	private static int[][]			resultRows;
	/**
	 * Key slots that must be pressed in this order on the main menu to toggle cheatsEnabled.
	 */
	private static int[]			cheatSequence;
	private static boolean			showDebug			= false;
	static Graphics					screenGraphics		= null;
	static Graphics					spriteGraphics		= null;
	private static DirectGraphics	directGraphics		= null;
	private static long				storedTime;
	/**
	 * Snapshot of keyCounters for the 15 key slots, taken once per frame: negative means pressed
	 * and seen this frame only, positive counts the frames a key has been held.
	 */
	static byte[]					keys;
	private static byte[]			keyCounters;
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
	/**
	 * While set, paint does nothing at all.
	 */
	private static boolean			suspended			= false;
	private static long				frameTime;
	/**
	 * paint does nothing until this is set.
	 */
	private static boolean			started				= false;
	private static int				frameCount			= 0;
	private static int				frameDelta			= 0;
	private static long				lastFrameTime		= 0L;
	/**
	 * Sum of frame deltas in milliseconds; its low nine bits drive the blinking prompts.
	 */
	private static long				totalTime			= 0L;
	/**
	 * Number of the state that paint runs; numbers without a branch, including -1, go to
	 * resetScreen.
	 */
	private static int				screen;
	private static int				previousScreen;
	private static int				nextScreen;
	/**
	 * Race screen to go back to when the pause menu is left.
	 */
	private static int				resumeScreen;
	/**
	 * Sub-step within the current screen, used to split work across frames.
	 */
	private static byte				step;
	private static boolean			redraw;
	/**
	 * Never set true inside paint, and cleared at the end of every frame that runs; during a race
	 * it forces the pause menu.
	 */
	private static boolean			interrupted;
	/**
	 * frameDelta times four, so 4000 units are one second; cut to a third during slow motion.
	 */
	static int						scaledDelta;
	private static Graphics			bufferGraphics;
	private static Image			bufferImage;
	private static Graphics			spareGraphics		= null;
	private static long				stepStartTime;
	private static Image			splashImage;
	private static Image			titleImage;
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
	private static boolean[]		dirty;
	private static int[]			menuScreenStack;
	private static int				menuLevel;
	private static int				menuScreen;
	static int						raceMode;
	private static int[]			tripleValues		= new int[3];
	private static int				waitTimer;
	private static boolean			raceWon;
	static boolean					raceFinished;
	static int[]					stats;
	private static String			creditsLine;
	private static int				creditsPos;
	private static int				creditsId;
	private static int				scrollOffset;
	private static boolean			exitToMainMenu;
	private static byte				rowCount;
	private static int				iconX;
	private static int				iconY;
	private static int[][][]		trackTable;
	private static int				resultTimer;
	private static int[]			auxTable;
	private static boolean			vibrationOn;
	static int						soundMode;
	private static boolean			playTitleMusic		= true;
	private static int				levelPoints;
	private static int				pendingPoints;
	private static byte				playerLevel			= 1;
	static int						startBoost;
	static int						topSpeed;
	private static long				resultTime;
	static int						eventFlags;
	private static int				startRevs;
	private static Widget[]			sprites;
	static int						respawnTimer;
	static Widget[]					fonts;
	private static int				slowMotionTimer;
	private static boolean			slowMotion;
	private static short[][]		fontWidths;
	private static short[][]		fontParams;
	private static String			messageText;
	static int						cameraPitch;
	private static int				cameraHeight;
	private static int				shakeAmount;
	private static int				respawnX;
	/**
	 * Time units left in a camera transition; the camera reaches the targets for player.viewMode
	 * as this falls from 6000 to 0.
	 */
	static int						cameraBlend;
	private static int[]			auxCounts;
	private static int				cameraOffset;
	/**
	 * Camera targets indexed by player.viewMode, together with the two arrays below.
	 */
	private static int[]			cameraHeights;
	private static int[]			cameraPitches;
	private static int[]			cameraOffsets;
	static BulletSprite				player;
	static int						racePosition;
	private static int				introTimer;
	static int						lapCount;
	private static int				cheatIndex;
	private static boolean			cheatsEnabled;
	static int						raceScore;
	private static Image			creditsLogo;
	private static int				logoRow;
	/**
	 * Makes the finish-time updates of stats[2] happen only once per race.
	 */
	private static boolean			resultsApplied;
	private static String			tutorialText;
	private static int				skipThreshold;
	private static int				skipProgress;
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
	static boolean					infoShown;
	private static boolean			retryAsked;
	/**
	 * Points needed to leave each level, indexed by playerLevel; its length is the top level.
	 */
	private static byte[]			levelThresholds;
	private static long				pausedTime;
	private static long				pauseStart;
	private static String			startMessage;
	private static String			introMessage;
	private static int				targetTime;
	private static int				targetScore;
	private static boolean			lastRaceWon;
	private static Image[]			hudImages;
	private static Widget[]			iconSprites;
	private static Widget[]			textFonts;
	private static int				careerPoints;
	private static int				careerWins;
	private static int				careerRaces;
	private static int				eventIndex;
	private static int				eventType;
	private static boolean			summaryPending;
	private static boolean			helpShown;
	private static boolean			firstRunDone;
	private static boolean			confirmPending;
	private static int[]			titleBarData;
	private static int				careerStage;
	private static int				careerSlot;
	private static int				careerBonus;

	/**
	 * Does nothing until started is set, or while suspended is set; otherwise it does one full
	 * frame for the current screen with the Graphics passed in.
	 */
	public final void paint(Graphics graphics) {
		if (started && !suspended) {
			// Wall time since the previous frame; a paint 50 ms after the last one gives
			// frameDelta 50 and, below, scaledDelta 200.
			frameDelta = (int) ((frameTime = System.currentTimeMillis()) - lastFrameTime);
			lastFrameTime = frameTime;
			totalTime += (long) frameDelta;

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
				keys[i] = keyCounters[i];
				if (keyCounters[i] != 0) {
					if (keyCounters[i] < 0)
						keyCounters[i] = 0;
					else if (keyCounters[i] < 126) {
						keyCounters[i]++;
						if (i >= 13)
							keyCounters[i] = (byte) -keyCounters[i];
					}
				}
			}
			// Labelled so the pre-race dialog can leave the whole frame with break frame.
			frame : {
				try {
					screenGraphics = graphics;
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
							setDefaultClip(0, 0, 128, 128);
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
								setDefaultClip(0, 0, 128, 128);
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
								DeviceInfo.init(GloftFGT2.viewReceiver,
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
							// tables; textFonts is the same array object as fonts.
							if (step == 3) {
								BitReader.open("/9");
								fonts[0] = new Widget();
								fonts[0].load(BitReader.readData(0),
										0);
								fonts[0].charWidths = fontWidths[0];
								fonts[0].charParams = fontParams[0];
								textFonts = fonts;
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
								fonts[0].measure(splashTop);
								splashTopHeight = Widget.lastHeight;
								splashBottom = wrapText(
										BitReader.getString(131)
												+ BitReader.getString(132),
										0, 108);
								fonts[0].measure(splashBottom);
								splashBottomHeight = Widget.lastHeight;
								// The height leaves a 5 px top margin, a 10 px gap below the top
								// text, a 5 px gap below the logo and a 5 px bottom margin, which
								// matches the y values used below.
								int height = splashTopHeight + 10 + splashLogo.getHeight() + splashBottomHeight + 15;
								bufferImage = Image.createImage(128, height);
								bufferGraphics = bufferImage.getGraphics();
								beginOffscreen();
								setClipRegion(0, height);
								screenGraphics.setColor(0xffffff);
								setDefaultClip(0, 0, 128, 128);
								fonts[0].setPalette(1);
								drawCenteredString(splashTop, 5, 17);
								int y = 5 + (splashTopHeight + 10);
								screenGraphics.drawImage(splashLogo, 64, y, 17);
								y += splashLogo.getHeight() + 5;
								drawCenteredString(splashBottom, y, 17);
								endOffscreen();
								storeProgress();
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
								screenGraphics.drawImage(bufferImage, 0, offset, 0);
								if (offset + bufferImage.getHeight() <= 122) {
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
								bufferImage = null;
								bufferGraphics = null;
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
							setScreenAndFlag(11, 6);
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
								setScreenAndFlag(10, 14);
							}
							break;
						}
						// Step 0 only draws the bar; from step 1 on, loadStep runs once per frame
						// until it reports completion, so each load stage costs one frame.
						case 10 : {
							if (redraw) {
								setClipRegion(0, 128);
								screenGraphics.setColor(0);
								setDefaultClip(0, 0, 128, 128);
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
							bufferImage = null;
							bufferGraphics = null;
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
							if (dirty[0] || redraw) {
								setClipRegion(0, 128);
								drawGradientBar(screenGraphics, 0, 0, 128, 128,
										128, 0, 0x9c0000, 2);
								fonts[0].setPalette(2);
								drawStringById(44, 64, 34, 3);
								fonts[0].setPalette(0);
								for (int i = 0; i < 2; i++) {
									if (i == selection[0])
										drawMarker(55, 64 + i
												* 15 - 1);
									drawStringById(i + 42, 64,
											64 + i * 15, 3);
								}
								drawSoftKey(45, true);
								drawSoftKey(10, false);
								drawIcon(iconX, iconY, 0);
								redraw = false;
								dirty[0] = false;
							}
							// A confirmed choice stores the row index as soundMode and moves on to
							// the title through the loading screen.
							if (checkKeyPair(0, 2, 3, 9, true)) {
								soundMode = selection[0];
								setScreenAndFlag(10, 13);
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
								fonts[0].setPalette(0);
								// Blinks: drawn while totalTime mod 512 is 255 or less, that is
								// half of every 512 ms.
								if ((totalTime & 0x1ffL) <= 255L)
									drawStringById(0, 64, 98, 33);
								if (hasHeldKey()) {
									waitTimer = 4000;
									step++;
								}
								break;
							}
							if (waitTimer <= 0) {
								setScreen(14);
								titleImage = null;
							}
							waitTimer = 0;
							break;
						}
						case 14 : {
							// entering the cheat sequence toggles the cheat keys
							if (keys[cheatSequence[cheatIndex]] < 0)
								cheatIndex++;
							else if (hasHeldKey())
								cheatIndex = 0;
							// A full match resets the index, so entering the sequence again
							// toggles the cheats back.
							if (cheatIndex == cheatSequence.length) {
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
								dirty[0] = true;
								beginOffscreen();
							}
							updateTimer(frameDelta);
							fonts[0].setPalette(0);
							if (justEntered) {
								showMessageLines(-1, 141, titleBarData);
								showPanel(false);
								drawHeaderImage(hudImages[5], 22, 5);
								drawSoftKeys();
								endOffscreen();
							}
							if (dirty[0] || !helpShown)
								drawOffscreen();
							markerX = 0;
							markerY = 0;
							// Five rows are shown. Once selection[0] reaches 5 the window slides
							// so that the selected item sits on the last row: with selection 6,
							// items 2 to 6 are listed and row 4 is highlighted.
							for (int i = 0; i < 5; i++) {
								int item = (i + 2 - 2 + mainMenuItems.length)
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
							sprites[14].paintFrame(spriteGraphics, 3, 64, 47, 0);
							sprites[14].paintFrame(spriteGraphics, 1, 64, 116, 0);
							if (DeviceInfo.isAvailable() && markerX != 0
									&& !helpShown) {
								Widget icon = iconSprites[6];
								if ((totalTime & 0x1ffL) <= 255L)
									icon.drawModule(spriteGraphics, 6, markerX,
											markerY);
							}
							dirty[0] = false;
							// A confirmed choice runs the script step numbered by the selected
							// item.
							if (checkKeyPair(0, mainMenuItems.length, 3, 9, true))
								runScriptStep(selection[0]);
							break;
						}
						case 15 : {
							// A menu confirmed on row 1 while coming from screen 17 is treated as
							// row 2.
							if (handleMenu(menuLevel)) {
								if (previousScreen == 17 && selection[menuLevel] == 1)
									selection[menuLevel] = 2;
								runScriptStep(selection[menuLevel]);
							}
							break;
						}
						case 17 : {
							if (redraw || dirty[menuLevel]) {
								if (justEntered && previousScreen == 14)
									selection[menuLevel] = 0;
								// The last options row is left out while eventType and eventIndex
								// are both 0.
								if (eventType == 0 && eventIndex == 0)
									rowCount = (byte) (optionsMenuItems.length - 1);
								else
									rowCount = (byte) optionsMenuItems.length;
								beginOffscreen();
								setClipRegion(0, 128);
								showMessageLines(-1, 4, titleBarData);
								showPanel(false);
								fonts[0].setPalette(0);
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
								dirty[menuLevel] = false;
							}
							drawMarker(19, 60 + selection[menuLevel] * 14);
							drawOffscreen();
							drawIcon(iconX, iconY, 0);
							// Only confirming row 2 starts an action; rows 0 and 1 change with
							// left and right, which are read here only at menuLevel 1.
							if (checkKeyPair(menuLevel, rowCount, 3, 9, true)
									&& selection[menuLevel] == 2)
								runScriptStep(2);
							if (menuLevel == 1)
								dirty[menuLevel] = dirty[menuLevel]
										|| checkDirectionInput(selection[menuLevel]);
							// Soft key 14 goes back one script level.
							if (keys[14] < 0)
								popScriptFrame();
							break;
						}
						case 18 : {
							if (redraw) {
								if (justEntered)
									selection[menuLevel] = 0;
								dirty[menuLevel] = true;
								redraw = false;
								setClipRegion(0, 128);
							}
							if (dirty[menuLevel]) {
								beginOffscreen();
								setClipRegion(0, 128);
								showMessageLines(-1, 5, titleBarData);
								showPanel(false);
								fonts[0].setPalette(1);
								fonts[0].setPalette(0);
								drawSoftKeys();
								// charParams is shared by every user of font 0, so its element 1
								// is set to 3 only while this page is wrapped and is put back
								// afterwards.
								short savedParam = fonts[0].charParams[1];
								fonts[0].charParams[1] = 3;
								int width = 90;
								width += 4;
								// The first page wraps at 78 px instead of 94.
								if (0 == selection[menuLevel])
									width -= 16;
								drawCenteredString(fonts[0].wrap(BitReader
												.getString(helpPages[selection[menuLevel]]),
										-1, -1, width), 78, 3);
								fonts[0].charParams[1] = savedParam;
								endOffscreen();
								dirty[menuLevel] = false;
							}
							drawOffscreen();
							refreshScreen();
							// Arrows appear only where a page exists in that direction; keys 5 and
							// 7 page through helpPages.
							if (selection[menuLevel] != 0)
								drawIcon(0, 76, 1);
							if (selection[menuLevel] != helpPages.length - 1)
								drawIcon(130, 76, 0);
							checkKeyPair(menuLevel,
									helpPages.length, 5, 7, false);
							if (keys[14] < 0)
								popScriptFrame();
							break;
						}
						case 19 : {
							if (redraw) {
								setClipRegion(0, 128);
								screenGraphics.setColor(0);
								setDefaultClip(0, 0, 128, 128);
								drawSoftKeys();
								if (justEntered) {
									showMessageLines(-1, 6, titleBarData);
									logoRow = -1;
									creditsId = 48;
									creditsPos = 0;
									creditsLine = BitReader.getString(creditsId);
									scrollOffset = -1;
									beginOffscreen();
									setClipRegion(0, 128);
									screenGraphics.setColor(0);
									setDefaultClip(0, 0, 128, 128);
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
											String version = ((MIDlet) GloftFGT2.viewReceiver)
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
								setDefaultClip(0, rowY, 128, 10);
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
															creditsLogo,
															64, logoY,
															3);
											setClipRegion(0, 128);
										}
										if (row - logoRow >= 1)
											logoRow = -1;
									} else {
										int start;
										// Leading spaces are skipped, then findLineEnd picks how
										// much of the string fits in 108 px; creditsPos keeps the
										// rest for later rows.
										for (start = creditsPos; start < creditsLine
												.length()
												&& creditsLine
														.charAt(start) == ' '; start++) {
										}
										creditsPos = findLineEnd(
												creditsLine, 0, start, 108);
										fonts[0].setPalette(0);
										drawString(
												creditsLine
														.substring(
																start,
																creditsPos),
												64, rowY, 17);
									}
								endOffscreen();
							}
							refreshScreen();
							scrollOffset = offset;
							// The ring buffer is unrolled into the 110 px window from y 7 to 117
							// in two parts. With offset 30, buffer rows 40 to 119 fill y 7 to 86
							// and rows 0 to 29 fill y 87 to 116; the row being written, 30 to 39,
							// is never shown.
							if (offset < 110) {
								setClipRegion(7, 110 - offset);
								screenGraphics.drawImage(bufferImage, 0, 7 - offset
										- 10, 0);
							}
							int visible = Math.min(offset, 110);
							setClipRegion(117 - visible, visible);
							screenGraphics.drawImage(bufferImage, 0, 117 - offset, 0);
							setClipRegion(0, 128);
							drawMessageBox(false);
							// The credits end on soft key 14, or when creditsId passes 146, about
							// 14 rows after the last string at 133.
							if (creditsId <= 146 && keys[14] >= 0)
								break;
							popScriptFrame();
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
							eventType = 0;
							saveCareer();
							storeProgress();
							careerBonus = 0;
							careerStage = 0;
							careerSlot = 0;
							selection[1] = 0;
							popScriptFrame();
							popScriptFrame();
							break;
						}
						case 26 : {
							if (redraw) {
								setClipRegion(0, 128);
								if (justEntered) {
									dirty[0] = true;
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
										recordRaceResult(lastRaceWon, stats[14]);
										applyRaceResult(lastRaceWon);
									}
									BitReader.playMusic(-1, 0);
								}
							}
							if (dirty[0]) {
								beginOffscreen();
								setClipRegion(0, 128);
								showMessageLines(-1, 33, titleBarData);
								showPanel(false);
								endOffscreen();
								resultTimer = 0;
								dirty[0] = false;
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
									fonts[0].setPalette(0);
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
											for (int j = 0; j < trackTable.length; j++)
												for (int k = 0; k < trackTable[j].length; k++)
													if (trackTable[j][k][2] == playerLevel)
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
								bufferImage = null;
								bufferGraphics = null;
								restoreScreen();
							}
							break;
						}
						case 28 : {
							// Hit counters are cleared and sounds are preloaded before the race
							// data loads on screen 29.
							BulletSprite.hitCount = 0;
							BulletSprite.hitIndex = -1;
							infoShown = false;
							drawSoftKey(10, true);
							drawSoftKey(10, false);
							if (soundMode != 0)
								BitReader.preloadSounds();
							setScreenAndFlag(11, 29);
							break;
						}
						case 29 : {
							if (redraw) {
								if (justEntered)
									step = 0;
								setClipRegion(0, 128);
								screenGraphics.setColor(0);
								setDefaultClip(0, 0, 128, 128);
								fonts[0].setPalette(0);
								drawCenteredString(wrapText(
										messageText, 0, 108), 54, 3);
							}
							// Step 0 first releases the previous resources; runStep is called with
							// 0, 1, 2 and so on until it returns false, after which all stats are
							// zeroed and the pre-race screen starts.
							if (step == 0)
								releaseResources();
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
							// A won event with eventType above 4 goes to the results screen, any
							// other finished race goes to screen 36 with the summary pending, and
							// an abandoned race goes to the main menu; playTitleMusic lets the
							// title music start again.
							if (raceWon && !exitToMainMenu && eventType > 4) {
								setScreenAndFlag(10, 26);
							} else if (raceFinished && !exitToMainMenu) {
								lastRaceWon = raceWon;
								summaryPending = true;

								setScreenAndFlag(10, 36);
							} else
								setScreenAndFlag(10, 14);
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
								dirty[0] = true;
								redraw = false;
								BitReader.stopSound();
							}
							if (dirty[0]) {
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
								dirty[0] = false;
							}
							// Left and right change sound on row 2 and vibration on row 3.
							if (selection[0] == 2)
								dirty[0] = checkDirectionInput(0);
							if (selection[0] == 3) {
								dirty[0] = checkDirectionInput(1);
								dirty[0] = true;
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
								dirty[1] = true;
								redraw = false;
							}
							if (dirty[1]) {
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
								dirty[1] = false;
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
									if (introMessage != null)
										initObjective();
									if (startMessage != null)
										showMessage(startMessage);
									setScreen(47);
								}
							}
							break;
						}
						case 35 : {
							if (redraw) {
								if (justEntered)
									selection[1] = 0;
								dirty[1] = true;
								redraw = false;
							}
							if (dirty[1]) {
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

								dirty[1] = false;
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
									&& !BitReader.isPlaying(-1)
									&& !BitReader.isPlaying(-1)) {
								BitReader.playSound(-1);
								engineSoundStarted = true;
							}
							screenGraphics.setClip(0, 20, 128, 108);
							// Cheat keys: slot 10 ends the race by setting the lap past lapCount,
							// and fixes racePosition to first in modes 2 and 4 or picks one at
							// random in modes 0 and 1; slot 8 toggles the debug line.
							if (cheatsEnabled) {
								if (keys[10] < 0) {
									player.lap = lapCount + 1;
									if (raceMode != 0 && raceMode != 1) {
										if (raceMode == 4 || raceMode == 2)
											racePosition = 0;
									} else
										racePosition = (byte) BitReader.random(0, 3);
								}
								if (keys[8] < 0)
									showDebug = !showDebug;
							}
							// raceFinished is not recomputed once it is true.
							if (!raceFinished)
								raceFinished = player.lap > lapCount;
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
							// Each frame moves height, pitch and offset toward the targets for
							// player.viewMode by scaling the remaining gap by cameraBlend/6000;
							// with the blend falling by 200 from 6000, the first frame keeps
							// 5800/6000 of the gap, and the gap is gone once the blend reaches 0.
							if (cameraBlend > 0) {
								if ((cameraBlend -= scaledDelta) < 0)
									cameraBlend = 0;
								int heightTarget = cameraHeights[player.viewMode];
								cameraHeight = heightTarget + (cameraHeight - heightTarget) * cameraBlend / 6000;
								int pitchTarget = cameraPitches[player.viewMode];
								cameraPitch = pitchTarget + (cameraPitch - pitchTarget) * cameraBlend / 6000;
								int offsetTarget = cameraOffsets[player.viewMode];
								cameraOffset = offsetTarget + (cameraOffset - offsetTarget) * cameraBlend
										/ 6000;
							}
							// This block runs on every frame after the finish; resultsApplied
							// limits the stats[2] updates to the first of those frames.
							if (raceFinished) {
								if (!resultsApplied && raceMode != 2
										&& raceMode != 1)
									stats[2] = raceScore + stats[2];
								// eventType 2 always wins. Mode 0 needs a top three place, mode 2
								// a score plus stats[19] of at least targetScore, mode 1 a time no
								// greater than targetTime, and mode 4 first place. In modes 2 and
								// 1 the margin goes into stats[2], never below 0.
								if (eventType == 2) {
									raceWon = true;
								} else if (raceMode == 0) {
									raceWon = racePosition <= 2;
								} else if (raceMode == 2) {
									raceWon = raceScore + stats[19] >= targetScore;
									if (!resultsApplied)
										stats[2] = raceScore + stats[19]
												- targetScore;
								} else if (raceMode == 1) {
									raceWon = stats[20] <= targetTime;
									if (!resultsApplied)
										stats[2] = targetTime
												- stats[20];
								} else if (raceMode == 4) {
									raceWon = racePosition == 0;
								}
								if (stats[2] < 0)
									stats[2] = 0;
								resultsApplied = true;
								screenGraphics.setColor(0);
								for (int y = 57; y < 71; y += 2)
									setDefaultClip(0, y, 128, 1);
								String result;
								// Winning strings 19, 20 and 21 and HUD frames 3, 2 and 1 match
								// positions 0, 1 and 2.
								if (raceWon) {
									if (racePosition == 0)
										result = BitReader.getString(19);
									else if (racePosition == 1)
										result = BitReader.getString(20);
									else
										result = BitReader.getString(21);
									BulletSprite.hudSprite.paintFrame(screenGraphics, 3 - racePosition, 64, 62, 0);
								} else if (raceMode == 4)
									result = BitReader.getString(26);
								else
									result = BitReader.getString(23);
								textFonts[0].setPalette(2);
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
										textFonts[0].setPalette(2);
										drawStringById(0, 64, 98, 33);
									}
									if (hasHeldKey()) {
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
												if (racePosition == 0)
													stats[0] = 10000;
												else if (racePosition == 1)
													stats[0] = 5000;
												else if (racePosition == 2)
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
									resultTime += (long) scaledDelta;
								}
							}
							// In mode 1, stats[20] follows the elapsed time until the finish.
							if (raceMode == 1 && !raceFinished)
								stats[20] = getElapsedTime();
							tickBoost();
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
														+ player.x + ","
														+ player.y, 0, 0,
												0);
							}
							if ((frameCount & 7) == 0) {
							}
							break;
						}
						case 47 : {
							// For eventType 2, before retryAsked is set, a yes/no dialog comes
							// first with the second choice preselected. The first choice marks the
							// race won and finished and leaves through screen 30; the second sets
							// retryAsked, so the intro runs from the next frame.
							if (eventType == 2 && !retryAsked
									&& drawSpritesCheck()) {
								if (redraw) {
									cameraHeight = 280;
									drawRoad();
									player.speed = 0;
									drawFrame();
									selection[1] = 1;
									dirty[1] = true;
									redraw = false;
								}
								if (dirty[1]) {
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
									if (!drawSpritesCheck()) {
										step = 2;
										break;
									}
									// While the tutorial is shown, each press of slot 6 adds 2 to
									// skipProgress; at skipThreshold the text is dropped and the
									// intro message, if any, is shown, or else the countdown
									// starts at step 2.
									if (keys[6] < 0 && (skipProgress += 2) >= skipThreshold) {
										tutorialText = null;
										redraw = true;
										if (++step == 1
												&& introMessage != null) {
											showMessage(introMessage);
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
										startBoost = topSpeed / 4;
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
							player.speed = 0;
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
								player.placeAt(player.lap, player.segment, player.y, 0);
								respawnX = player.x;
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
							// The result of findFreeSlot is compared with slots 13 and 6; any
							// other value keeps the screen waiting.
							int key = findFreeSlot();

							showPanel(false);
							drawSoftKey(134, true);
							String text;
							if (confirmPending && DeviceInfo.isAvailable())
								text = fonts[0].wrap(stringAt(300), -1, -1, 88);
							else
								text = fonts[0].wrap(stringAt(299), -1, -1, 88);
							fonts[0].setPalette(0);
							drawCenteredString(text, 64, 3);
							if (key != 13 && key != 6 && key != 6)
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
							resetScreen();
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
}
