/*
 * Runs a game's menu screens as one state machine: processState is called with step 0 when a
 * screen is entered, step 1 to handle one key per update, and step 2 to draw, and gameState picks
 * which block runs. Update steps read a key code from findFreeSlot, move cursors, store choices in
 * static fields, and call setBgIndex with another state number to change screen. Render steps
 * redraw only when dirty or forceRepaint is set and then clear dirty, so the shared static fields
 * are the only link between steps. Step 0 must run before steps 1 and 2, because it sets up the
 * cursor, anchors and dialog they read.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All screen data is held in static fields, so every screen shares one copy of the cursors, the
 * dirty flag and the lookup tables.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    private static int[] layoutTable;
    private static int[] offsetTable;
    private static int[] sizeTable;
    private static int[][] gridTable;
    private static int[] frameTable;
    private static int[] timingTable;
    static Graphics backGraphics = null;
    private static DirectGraphics dg = null;
    /**
     * Per-key state read by key index; the key sequence in state 36 treats a negative byte as a
     * key that is held.
     */
    static byte[] actionState;
    private static byte[] resourceData;
    private static boolean initialized;
    private static boolean bSilent = false;
    private static int currentCell = 0;
    private static int gameState;
    private static int menuCursor;
    private static int cursorX;
    private static byte colorIndex;
    private static boolean needsRedraw2;
    /**
     * OR-ed with dirty in every render step, so setting it redraws the current screen even when no
     * input changed anything.
     */
    private static boolean forceRepaint;
    private static Graphics offscreenGraphics = null;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static String playerName;
    private static int menuIndex;
    private static int carIndex;
    private static int[] enemyList;
    private static boolean blockInput;
    private static int activeMenu;
    private static int halfCycle;
    /**
     * Element 0 receives enemyIndex, narrowed to a byte, or 0 just before a screen moves to state
     * 28.
     */
    private static byte[] dataBuffer;
    /**
     * Mode chosen before state 28 is entered: state 37 maps its slots to values 0 to 4, and state
     * 40 sets 0 when bossAlive is set.
     */
    static int gameMode;
    static int[] statValues;
    private static String helpText;
    private static int coinCount;
    /**
     * Set by state 41 when an awarded item is confirmed. State 40 then allows confirming without a
     * read message, uses mode 0, and returns to 41 rather than 36 on back. States 36 and 37 clear
     * it on entry.
     */
    private static boolean bossAlive;
    private static int gameResult;
    private static boolean altSuffix;
    static int bufferLength;
    private static long boostTimer;
    private static byte[][] dialogTexts;
    static int carPosX;
    static int cameraY;
    static int carSpeed;
    static int canBuy;
    static int canSell;
    /**
     * Number of keys from sequenceIndices entered in order in state 36. Reaching the array length
     * arms the action keys, and it falls back to 0 after an action or a wrong key.
     */
    private static int cursorStep;
    private static int bestFlags;
    private static boolean gameStarted;
    private static Image[] iconImages;
    private static Widget[] uiSprites;
    private static int[] sequenceIndices;
    /**
     * Set by entry and update steps, cleared by a render step once it has drawn.
     */
    private static boolean dirty;
    /**
     * Read right after formatNumber, formatMoney and formatStageLabel are called, and drawn as
     * their text.
     */
    private static StringBuffer label;
    private static Widget[] drawSprites;
    private static String playerName2;
    private static int scrollX;
    private static int mechanicLevel;
    private static int cursorX4;
    private static int creditsY;
    private static int creditsSpeed;
    private static int baseRow;
    private static int baseColumn;
    private static int logoAlpha;
    private static int cursorWidth;
    private static int bonusStage;
    private static int messageId;
    private static boolean bonusReady;
    private static int[] eventData2;
    private static boolean isDemo;
    private static boolean hasSaveSlot;
    private static int selectedSlot;
    /**
     * Nine ints per item, indexed by equipCursor: +0 name text id, +1 index into iconImages, +3
     * award id, +5 and +6 one pair of shown values, +7 and +8 the other pair.
     */
    private static int[] shopItems;
    private static int[] layoutA;
    private static int[] layoutB;
    private static int[] hpTable;
    private static int[] atkTable;
    private static int[] layoutE;
    /**
     * While null, states 36 and 37 draw the selector on every render step, dirty or not.
     */
    private static int[] dialogQueue;
    private static int[] actorOrder;
    private static int lastMenu;
    private static String lastText;
    private static String displayName;
    private static int coinCount2;
    private static int lastUnlock;
    private static int lastFlags;
    private static int lastBonus;
    /**
     * Four ints per message, indexed by selectedSlot: +0 a status set to 2 when a type-1 message
     * is taken, +1 the type, +2 a title text id, negative for no title.
     */
    private static int[] messageFlags;
    /**
     * Two strings per message; the one at 2 * slot + 1 follows text 185 in state 38.
     */
    private static String[] messageLines;
    private static int eventCount;
    private static int phaseIndex;
    /**
     * Row entries for state 43; a negative entry cannot be confirmed, and any other entry times 2
     * indexes a pair in eventData2.
     */
    private static int[] listRows;
    private static int rowCount;
    /**
     * Five ints per entry, indexed by enemyIndex: +0 the name text id and +1 the id checked by
     * isUnlocked.
     */
    private static int[] carTable;
    private static int enemyIndex;
    private static String[] bodyLines;
    private static int[] introLayout;
    private static int[] helpLayout;
    private static int keyIndex;
    private static int[] nameLayout;
    /**
     * Countdown for state 38: -1 means idle, a positive value drops by one per update, and 0 makes
     * the next update call setBgIndex(40).
     */
    private static int blinkTimer;
    private static int colorIndex2;
    private static int equipCursor;
    private static String enteredName;
    private static int musicTimer;
    private static int musicVolume2;
    private static int gridIndex;
    /**
     * Characters typed in state 42, never more than ten.
     */
    private static StringBuffer debugBuffer;
    /**
     * Underscores that pad the typed name out to ten characters for display; with three characters
     * typed it holds seven.
     */
    private static StringBuffer errorBuffer;
    /**
     * Characters picked in state 42, laid out in rows of nine; gridIndex indexes this array
     * directly.
     */
    private static String[] gridLabels;

    /**
     * Runs one step of the screen selected by gameState: 0 sets it up, 1 handles a key and updates
     * fields, 2 draws. A step outside 0 to 2 does nothing in the listed states.
     */
    private void processState(int step) {
        switch (gameState) {
            case 36:
                if (step == 0) {
                    // Holding all three awards with no save slot and lastText null calls
                    // setScreen(49), but the setup below still runs in the same call.
                    if (hasAward(0) && hasAward(1) && hasAward(2) && !hasSaveSlot &&
                        lastText == null) {
                        setScreen(49);
                    }

                    showMessageLines(-1, 143, introLayout);
                    setAnchor(46, 45);
                    bossAlive = false;
                    // Slot 3 is where the cursor starts on this menu; state 37 starts at 0
                    // instead.
                    selectedSlot = 3;
                    initSlotWidget(layoutA);
                    resetTimer();
                    startDialog(0, hpTable);
                    // Panel drawing is wrapped in beginOffscreen and endOffscreen, so it happens
                    // once on entry rather than every frame.
                    beginOffscreen();
                    showPanel(false);
                    endOffscreen();

                    // A pending result from isDemo is applied once here, with statValues[14] as
                    // its value, and the flag is then cleared so re-entering does not apply it
                    // twice.
                    if (isDemo) {
                        applyRaceResult(gameStarted, statValues[14]);
                        advanceRace(gameStarted);
                    }

                    isDemo = false;


                    dirty = true;
                }

                if (step == 1) {
                    //Update
                    int key = findFreeSlot();
                    int scaled = scaleMilli(currentCell);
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
                    int actionKey = findFreeSlot();
                    if (cursorStep >= sequenceIndices.length) {
                        switch (actionKey) {
                            case 2:
                                // gameStarted is raised only around applyRaceResult and
                                // advanceRace, so they see a started game, then it is lowered
                                // again.
                                gameStarted = true;
                                applyRaceResult(true, 0);
                                advanceRace(true);
                                gameStarted = false;
                                cursorStep = 0;
                                dirty = true;
                                return;
                            case 3:
                                gameStarted = false;
                                applyRaceResult(false, 0);
                                advanceRace(false);
                                cursorStep = 0;
                                dirty = true;
                                return;
                            case 4:
                                // creditsY is the amount formatMoney prints in state 43; with 1000
                                // it becomes 501000.
                                setMoney(creditsY + 500000);
                                cursorStep = 0;
                                dirty = true;
                                return;
                            case 5:
                                setMoney(0);
                                cursorStep = 0;
                                dirty = true;
                                return;
                            case 6:
                                creditsSpeed += 10;
                                cursorStep = 0;
                                dirty = true;
                                return;
                            case 7:
                                creditsSpeed = 0;
                                cursorStep = 0;
                                dirty = true;
                                return;
                            case 8:
                                setBgIndex(49);
                                cursorStep = 0;
                                dirty = true;
                                return;
                            default:
                                // A zero key leaves the armed sequence waiting; any other key not
                                // listed above disarms it.
                                if (actionKey != 0) {
                                    cursorStep = 0;
                                }
                                break;
                        }
                    } else {
                        int sequenceKey = sequenceIndices[cursorStep];
                        // A byte is signed, so a held key stored with its high bit set reads as
                        // negative here.
                        boolean pressed = actionState[sequenceKey] < 0;
                        if (pressed) {
                            ++cursorStep;
                        } else if (findFreeSlot() != 0) {
                            cursorStep = 0;
                        }
                    }

                    // A positive coinCount2 keeps the screen redrawing every frame.
                    if (coinCount2 > 0) {
                        dirty = true;
                    }

                    if (handleNavKey(key, currentCell)) {
                        dirty = true;
                    }

                    // Each slot id opens a screen only once its isCompleted check passes: slot 0
                    // needs 3 for state 38, 1 needs 4 for 39, 2 needs 1 for 43, 4 needs 7 for 40,
                    // and slot 8 always opens 37; a failed check starts the default dialog.
                    if (key == 13 || key == 6 || key == 6) { //Confirm
                        int slotId = getSelectedSlotId();
                        switch (slotId) {
                            case 0:
                                if (isCompleted(3)) {
                                    setBgIndex(38);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 1:
                                if (isCompleted(4)) {
                                    setBgIndex(39);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 2:
                                if (isCompleted(1)) {
                                    setBgIndex(43);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 4:
                                if (isCompleted(7)) {
                                    setBgIndex(40);
                                } else {
                                    startDefaultDialog();
                                }
                                break;
                            case 8:
                                setBgIndex(37);
                                break;
                            default:
                                break;
                        }
                    } else if (key == 14) { //back
                        
                        // With a script frame open, back pops that frame and stays on this screen;
                        // at the top level it calls setBgIndex(14).
                        if (activeMenu > 0) {
                            popScriptFrame();
                        } else {
                            setBgIndex(14);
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
                    setAnchor(46, 45);
                    bossAlive = false;
                    selectedSlot = 0;
                    initSlotWidget(layoutB);
                    resetTimer();
                    startDialog(0, hpTable);
                    beginOffscreen();
                    showPanel(false);
                    endOffscreen();

                    if (isDemo) {
                        applyRaceResult(gameStarted, statValues[14]);
                        advanceRace(gameStarted);
                    }

                    isDemo = false;


                    
                    dirty = true;
                }
                 
                if (step == 1) {
                    int key = findFreeSlot();
                    int scaled = scaleMilli(currentCell);
                    tickTimer(scaled);
                    if (!handleDialogKey(key, scaled)) {
                        if (isDialogEnd()) {
                            advanceRace(true);
                        }
                        dirty = true;
                        return;
                    }

                    if (coinCount2 > 0) {
                        dirty = true;
                    }

                    if (handleNavKey(key, currentCell)) {
                        dirty = true;
                    }

                    // Every playable slot stores enemyIndex in dataBuffer[0], clears gameStarted
                    // and calls setBgIndex(28); only gameMode differs: slot 0 gives 1, 1 gives 2,
                    // 2 gives 0, 4 gives 3 and 8 gives 4.
                    if (key == 13 || key == 6 || key == 6) {
                        int slotId = getSelectedSlotId();
                        switch (slotId) {
                            case 0:
                                dataBuffer[0] = (byte) enemyIndex;
                                gameMode = 1;
                                gameStarted = false;
                                setBgIndex(28);
                                break;
                            case 1:
                                dataBuffer[0] = (byte) enemyIndex;
                                gameMode = 2;
                                gameStarted = false;
                                setBgIndex(28);
                                break;
                            case 2:
                                dataBuffer[0] = (byte) enemyIndex;
                                gameMode = 0;
                                gameStarted = false;
                                setBgIndex(28);
                                break;
                            case 4:
                                dataBuffer[0] = (byte) enemyIndex;
                                gameMode = 3;
                                gameStarted = false;
                                setBgIndex(28);
                                break;
                            case 8:
                                dataBuffer[0] = (byte) enemyIndex;
                                gameMode = 4;
                                gameStarted = false;
                                setBgIndex(28);
                                break;
                            default:
                                break;
                        }
                    }

                    else if (key == 14) { //back
                        // Back always returns to state 36, which opened this screen from its slot
                        // 8.
                        setBgIndex(36);
                    }

                    dirty = true;
                }

                if (step == 2) {
                    if (dirty | forceRepaint) {
                        drawOffscreen();
                        drawSprites[0].setStyle(0);
                        drawHud();   
                        drawSlots();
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
                    // coinCount2; the same line is rebuilt whenever the selection moves.
                    showCarMessage(0, 183, 184);
                    selectedSlot = 0;
                    openMessage(selectedSlot);
                    actorOrder[0] = 2;
                    actorOrder[1] = 2;
                    // The right anchor shows text 136 when isMenuItemSelected is true and 10
                    // otherwise, and is recomputed after each move.
                    setAnchor(46, isMenuItemSelected() ? 136 : 10);
                    StringBuffer text = new StringBuffer();
                    text.append(Texts.get(184)).append(coinCount2);
                    bodyLines[0] = text.toString();
                    // keyIndex caps the message selection: selectedSlot runs from 0 to keyIndex -
                    // 1.
                    keyIndex = lastBonus;
                    startDialog(3, atkTable);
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
                        setBgIndex(40);
                    } else if (blinkTimer > 0) {
                        --blinkTimer;
                    }

                    int key = findFreeSlot();
                    // While the dialog owns input, handleMessageNav(0) still runs so the message
                    // view keeps updating without a key.
                    if (!handleDialogKey(key, scaleMilli(currentCell))) {
                        handleMessageNav(0);
                        dirty = true;
                        return;
                    }
                    
                    if (!(key == 5 || key == 5 || key == 7 || key == 7)) {
                        // Keys 3 and 9 go to handleMessageNav, which returns true when the view
                        // changed.
                        if (key == 3 || key == 3 || key == 9 || key == 9) {
                            if (handleMessageNav(key)) {
                                dirty = true;
                            }
                        } else if (key == 13 || key == 6 || key == 6) {
                            // -1 stands for no message data, and only type 1 is acted on, so
                            // confirm does nothing for any other type.
                            int messageType = -1;
                            if (messageFlags != null) {
                                int flagIndex = 4 * selectedSlot;
                                messageType = messageFlags[flagIndex + 1];
                            }

                            if (messageType == 1) {
                                // An already-read message just leaves; an unread one is marked
                                // with status 2, bonusReady is raised and the career is saved
                                // before leaving.
                                if (isMessageRead(selectedSlot)) {
                                    blinkTimer = 0;
                                } else {
                                    if (messageFlags != null) {
                                        int flagIndex = 4 * selectedSlot;
                                        messageFlags[flagIndex] = 2;
                                        bonusReady = true;
                                        saveCareer();
                                    }

                                    dirty = true;
                                    blinkTimer = 0;
                                }
                            }
                        } else if(key == 14){
                            setBgIndex(36);
                        } else if (tickBoost()) {
                            dirty = true;
                        }
                    } else {
                        boolean moved = false;
                        // Moving stops at both ends instead of wrapping: 5 at slot 0 and 7 at
                        // keyIndex - 1 do nothing and set no redraw.
                        if ((key == 5 || key == 5) && selectedSlot > 0) {
                            --selectedSlot;
                            startSlide(2);
                            moved = true;
                        } else if ((key == 7 || key == 7) && selectedSlot < keyIndex - 1) {
                            ++selectedSlot;
                            startSlide(3);
                            moved = true;
                        }

                        if (moved) {
                            openMessage(selectedSlot);
                            StringBuffer text = new StringBuffer();
                            text.append(Texts.get(184)).append(coinCount2);
                            bodyLines[0] = text.toString();
                            setAnchor(46, isMenuItemSelected() ? 136 : 10);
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
                                widget.drawString(backGraphics, Texts.get(titleId), 64, 40, 17);
                            }

                            y += 40;
                            widget.setStyle(0);
                            StringBuffer text = new StringBuffer();
                            text.append(Texts.get(185)).append(messageLines[lineIndex + 1]);
                            widget.drawString(backGraphics, text.toString(), 64, y, 17);
                            // The current clip is saved so the scrolled text can be clipped to its
                            // own box and the full clip restored afterwards.
                            int clipX = backGraphics.getClipX();
                            int clipY = backGraphics.getClipY();
                            int clipWidth = backGraphics.getClipWidth();
                            int clipHeight = backGraphics.getClipHeight();
                            setClipRect(19, 70, 95, 40);
                            // lastUnlock scrolls the text up by whole lines inside the 40-pixel
                            // clip; with lastUnlock 2 and a line height of 10, drawing starts at y
                            // 50 and the first two lines fall outside.
                            y = 70 - lastUnlock * (widget.getFontHeight() + widget.getLineGap());
                            widget.drawString(backGraphics, displayName, 19, y, 20);
                            //Restore clip
                            setClipRect(clipX, clipY, clipWidth, clipHeight);
                            int leftFrame = 2;
                            int rightFrame = 5;
                            // actorOrder values 1 and 2 pick frames 4 and 3 for the left figure
                            // and 7 and 6 for the right; any other value keeps frames 2 and 5.
                            // Entry sets both to 2, giving frames 3 and 6.
                            switch (actorOrder[0]) {
                                case 1:
                                    leftFrame = 4;
                                    break;
                                case 2:
                                    leftFrame = 3;
                                    break;
                                default:
                                    break;
                            }

                            switch (actorOrder[1]){
                                case 1:
                                    rightFrame = 7;
                                    break;
                                case 2:
                                    rightFrame = 6;
                                    break;
                                default:
                                    break;
                            }
                            // The two figures are drawn only when lastFlags is above 4.
                            if (lastFlags > 4) {
                                uiSprites[11].drawFrame(backGraphics, leftFrame, 65, 65);
                                uiSprites[11].drawFrame(backGraphics, rightFrame, 65, 115);
                            }
                            

                        }
                        // The arrows appear only where a move is possible, matching the limits
                        // used by keys 5 and 7.
                        if (selectedSlot > 0) {
                            drawIcon(0, 76, 1);
                        }

                        if (selectedSlot < keyIndex - 1) {
                            drawIcon(130, 76, 0);
                        }

                        flushDialog();
                        dirty = false;
                    }
                }
                break;
            case 39:
                processSequence(step);
                break;
            case 40: {
                // Entries are five ints wide, so enemyIndex 3 reads its car id from carTable[16].
                int carOffset = enemyIndex * 5;
                int carId = carTable[carOffset + 1];
                // messageId -1 means no message is tied to this screen, which counts as not read.
                boolean messageDone = messageId != -1 ? isMessageRead(messageId) : false;
                // Computed before the step check, so input and drawing in one call agree on
                // whether confirm is allowed; the car must be unlocked in both cases.
                boolean canConfirm = (messageDone || bossAlive) && isUnlocked(carId);
                if (step == 0) {
                    showCarMessage(4, 169, 170);
                    dirty = true;
                }

                if (step == 1) {
                    int key = findFreeSlot();
                    if ((key == 3 || key == 3) && isUnlocked(carId)) {
                        // Adding 4 before the modulo keeps the operand non-negative, since Java's
                        // % keeps the sign: 0 wraps to 3. Colour changes are ignored while the car
                        // is locked.
                        colorIndex2 = (colorIndex2 - 1 + 4) % 4;
                        dirty = true;
                    } else if ((key == 9 || key == 9) && isUnlocked(carId)) {
                        colorIndex2 = (colorIndex2 + 1) % 4;
                        dirty = true;
                    } else if (key == 5 || key == 5) {
                        // Entries wrap over four cars: 0 goes back to 3 and 3 forward to 0.
                        enemyIndex = (enemyIndex - 1 + 4) % 4;
                        dirty = true;
                    } else if (key == 7 || key == 7) {
                        enemyIndex = (enemyIndex + 1) % 4;
                        dirty = true;
                    } else if (key == 14) {
                        if (bossAlive) {
                            setBgIndex(41);
                        } else {
                            setBgIndex(36);
                        }
                    } else if ((key == 13 || key == 6 || key == 6) && canConfirm) {
                        dataBuffer[0] = (byte) enemyIndex;
                        // With bossAlive the mode is fixed at 0; otherwise loadStageInfo runs
                        // before the screen change.
                        if (bossAlive) {
                            gameMode = 0;
                        } else {
                            loadStageInfo();
                        }

                        gameStarted = false;
                        setBgIndex(28);
                    }
                }

                // Drawing happens only on a redraw, and the body line and anchor are set from the
                // current car each time.
                if (step == 2 && (dirty | forceRepaint)) {
                    String carName = Texts.get(carTable[enemyIndex * 5]);
                    bodyLines[0] = carName;
                    setAnchor(46, canConfirm ? 171 : 10);
                    showPanel(true);
                    drawCarInfo(true);
                    uiSprites[1].drawFrame(backGraphics, 2, 11, 71);
                    uiSprites[1].drawFrame(backGraphics, 5, 119, 71);
                    dirty = false;
                }
                break;
            }
            case 41: {
                // Nine ints per item, so equipCursor 2 reads its award id from shopItems[21].
                int itemOffset = equipCursor * 9;
                int awardId;
                boolean awarded = hasAward(awardId = shopItems[itemOffset + 3]);
                if (step == 0) {
                    showCarMessage(3, 2, 170);
                    dirty = true;
                }

                if (step == 1) {
                    int key = findFreeSlot();
                    if (key != 5 && key != 5) {
                        if (key != 7 && key != 7) {
                            // Back pops a script frame rather than naming a state; confirm works
                            // only for an awarded item, whose award id is kept in bestFlags.
                            if (key == 14) {
                                popScriptFrame();
                            } else if ((key == 13 || key == 6 || key == 6) && awarded) {
                                bestFlags = awardId;
                                bossAlive = true;
                                setBgIndex(40);
                            }
                        } else {
                            // Three items wrap around: 2 goes forward to 0 and 0 back to 2.
                            equipCursor = (equipCursor + 1) % 3;
                            dirty = true;
                        }
                    } else {
                        equipCursor = (equipCursor - 1 + 3) % 3;
                        dirty = true;
                    }
                }

                if (step == 2 && (dirty | forceRepaint)) {
                    String itemName = Texts.get(shopItems[itemOffset]);
                    bodyLines[0] = itemName;
                    setAnchor(46, awarded ? 45 : 10);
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
                        drawSprites[0].drawStringHighlighted(backGraphics, Texts.get(298), 64, 79, 17);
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
                    drawSprites[0].drawString(backGraphics, Texts.get(shopItems[itemOffset]), 64, 93, 17);
                    drawSprites[0].setFont(0);
                    // A nonzero value at +5 picks the first layout with text 238 and a number from
                    // +6 plus suffix 137 or 138 chosen by altSuffix; zero picks text 240 with +7
                    // and text 241 filled with the value at +8 negated.
                    if (shopItems[itemOffset + 5] != 0) {
                        drawSprites[0].drawString(backGraphics, new StringBuffer().append(Texts.get(238)).append(" ").append(shopItems[itemOffset + 5]).toString(), 20, 102, 20);
                        formatNumber(shopItems[itemOffset + 6], '.');
                        drawSprites[0].drawString(backGraphics, new StringBuffer().append(Texts.get(239)).append(" ").append(label).append(" ").append(Texts.get(altSuffix ? 137 : 138)).toString(), 20, 111, 20);
                    } else {
                        formatNumber(shopItems[itemOffset + 7], ',');
                        drawSprites[0].drawString(backGraphics, new StringBuffer().append(Texts.get(240)).append(" ").append(label).toString(), 20, 102, 20);
                        String[] args = new String[]{new StringBuffer().append("").append(-shopItems[itemOffset + 8]).toString()};
                        String text = formatMessage(Texts.get(241), args);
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
                    setAnchor(46, 10);
                    gridIndex = 0;
                    debugBuffer = new StringBuffer();
                    errorBuffer= new StringBuffer();
                    for(int i=0; i<10; i++)
                        errorBuffer.append("_");
                    enteredName = Texts.get(nameLayout[1]);
                    musicTimer = nameLayout[3];
                    musicVolume2 = nameLayout[2];
                    // The display string ends as ten underscores, the empty ten-character name.
                    enteredName = errorBuffer.toString();
                    dirty = true;
                }

                if (step == 1) {
                    int key = findFreeSlot();
                    // Keys 5 and 7 step one cell and wrap across the whole gridLabels array, so 0
                    // goes back to its last index.
                    if (key == 5 || key == 5) {
                        if (gridIndex <= 0) {
                            gridIndex = gridLabels.length - 1;
                        } else {
                            --gridIndex;
                        }

                        dirty = true;
                    } else if (key == 7 || key == 7) {
                        if (gridIndex >= gridLabels.length -1) {
                            gridIndex = 0;
                        } else {
                            ++gridIndex;
                        }

                        dirty = true;
                    } else if (key == 3 || key == 3) {
                        // Keys 3 and 9 move by a row of nine over four rows: from row 0 up adds
                        // 27, so cell 4 becomes 31, and from row 3 down subtracts 27, so 31
                        // becomes 4.
                        if (gridIndex / 9 <= 0) {
                            gridIndex += 27;
                        } else {
                            gridIndex -= 9;
                        }

                        dirty = true;
                    } else if (key == 9 || key == 9) {
                        if (gridIndex / 9 >= 3) {
                            gridIndex -= 27;
                        } else {
                            gridIndex += 9;
                        }

                        dirty = true;
                    } else if (key == 13 && debugBuffer.length() > 0) {
                        enteredName = debugBuffer.toString();
                        playerName2 = enteredName;
                        scrollX = 0;
                        mechanicLevel = musicVolume2;
                        cursorX4 = musicTimer;
                        cursorWidth = 2;
                        bonusStage = 2;
                        saveCareer();
                        dataBuffer[0] = 0;
                        loadStageInfo();
                        gameStarted = false;
                        setBgIndex(28);
                    } else if (key == 6 || key == 6) {
                        if ( debugBuffer.length() < 10) {
                            debugBuffer.append(gridLabels[gridIndex]);
                            errorBuffer= new StringBuffer();
                            for (int i=0;i< 10-debugBuffer.length(); i++)
                                errorBuffer.append("_");
                            enteredName = (new StringBuffer(debugBuffer.toString())).append(errorBuffer.toString()).toString();
                        }

                        // Once any character is typed the right anchor switches to text 297.
                        if (debugBuffer.length() > 0) {
                            setAnchor(297, 45);
                        }

                        dirty = true;
                    } else if (key == 14) { // back
                        // Back first clears a typed name; only back on an empty name pops the
                        // script frame.
                        if (debugBuffer.length() == 0) {
                            popScriptFrame();
                        } else {
                            debugBuffer = new StringBuffer();
                            errorBuffer= new StringBuffer();
                            for (int i=0;i< 10; i++)
                                errorBuffer.append("_");
                            enteredName = errorBuffer.toString();
                            setAnchor(46, 10);
                            dirty = true;
                        }
                    }
                }

                if (step == 2) {
                    if (dirty | forceRepaint) {
                        Widget widget = drawSprites[0];
                        showPanel(true);

                        widget.setFont(2);
                        widget.drawString(backGraphics, Texts.get(155), 20, 45, 20);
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
                    // The header text is 221 plus baseColumn, so each column shows its own title.
                    showCarMessage(2, 211, baseColumn + 221);
                    setAnchor(46, 45);
                    phaseIndex = 0;
                    // selectedSlot holds baseRow only while the calls below run; it is reset to 0
                    // before the list is laid out, so the list always opens on its first row.
                    selectedSlot = baseRow;
                    eventCount = countRows(baseColumn);
                    startDialog(1, layoutE);
                    beginOffscreen();
                    drawSprites[0].setFont(0);
                    // Row and column are shown one-based, with logoAlpha as the third value.
                    formatStageLabel(baseRow + 1, baseColumn + 1, logoAlpha);
                    drawSprites[0].drawString(backGraphics, label.toString(), 93, 10, 20);
                    formatMoney(creditsY, ',');
                    drawSprites[0].drawString(backGraphics, label.toString(), 124, 2, 24);
                    showPanel(false);
                    selectedSlot = 0;
                    drawSprites[0].setFont(3);
                    layoutList(8, 35);
                    endOffscreen();
                    dirty = true;
                }

                if (step == 1) {
                    int key = findFreeSlot();
                    int scaled = scaleMilli(currentCell);
                    if (!handleDialogKey(key, scaled)) {
                        dirty = true;
                        return;
                    }

                    boolean changed;
                    switch (phaseIndex) {
                        case 0:
                            // Confirm on a row whose listRows entry is not negative opens the
                            // popup only when the first int of its eventData2 pair is 0; row entry
                            // 3 reads eventData2[6].
                            if (listRows[selectedSlot] >= 0 && (key == 13 || key == 6 || key == 6)) {
                                int rowOffset = listRows[selectedSlot] << 1;
                                if (eventData2[rowOffset] == 0) {
                                    phaseIndex = 1;
                                    showPopup(74, 115, 72);
                                    setAnchor(46, 134);
                                }
                                changed = false;
                                break;
                            }
                            if (key != 3 && key != 3) {
                                // Down moves only while selectedSlot is below eventCount and wraps
                                // to 0 at rowCount.
                                if (key != 9 && key != 9 || selectedSlot >= eventCount) {
                                    changed = false;
                                    break;
                                }
                                if (++selectedSlot >= rowCount) {
                                    selectedSlot = 0;
                                }
                                changed = true;
                                break;
                            }
                            // Up wraps from the first row to rowCount - 1.
                            if (selectedSlot >= 0) {
                                if (--selectedSlot < 0) {
                                    selectedSlot = rowCount - 1;
                                }
                                changed = true;
                                break;
                            }
                            changed = false;
                            break;
                        case 1:
                            // In the popup phase, keys other than confirm go to handleListKey;
                            // confirm closes the popup, clears lastMenu and restores anchor 45.
                            if (key != 13 && key != 6 && key != 6) {
                                changed = handleListKey(scaled);
                                break;
                            }
                            lastMenu = 0;
                            phaseIndex = 0;
                            setAnchor(46, 45);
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
                        setBgIndex(36);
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
                // Any gameState not handled above only prints these lines; nothing here changes
                // gameState.
                String message = new StringBuffer().append("State [").append(gameState).append("] is undefined.").toString();
                System.out.println(message);
                System.out.println("Please make sure to register any state");
                System.out.println("Going to Main Menu");
                break;
        }

       
    }
}
