/*
 * Static helpers behind a full-screen game canvas: menu cursor movement, a queued dialog shown in
 * a growing popup box, a small message list with read flags, an event list with unlock checks, a
 * car detail screen, and a HUD with formatted numbers. Everything shares static fields and draws
 * through backGraphics, and the formatters all reuse the single label buffer. The popup is driven
 * in a fixed order: showMessage or startPopup sets its target, updatePopup must run each tick to
 * grow it, and drawPopup renders whatever size it has reached. Dialog keys and the HUD blink timer
 * build on that popup state.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {

    private static int[] timeSteps;

    private static int[] offsetTable;

    private static int[] valueTable;

    private static int[] indexTable;

    private static int[][] dataGrid;

    static Graphics graphics = null;

    static Graphics backGraphics = null;

    /**
     * Bit n of availableMask marks dialog slot n as still playable; startDialog clears the bit so
     * each slot plays once.
     */
    private static byte[] saveData;

    private static boolean loaded;

    private static boolean running = false;

    private static int currentCell = 0;

    private static int gameState;

    private static boolean needsRedraw2;

    private static boolean forceRepaint;

    private static Graphics offscreenGraphics = null;

    private static long animStartTime;

    private static int carIndex;

    private static boolean blockInput;

    private static int activeMenu;

    private static int tickCount;

    static int gameMode;

    private static int bestLap;

    private static boolean toggleFlag;

    private static String helpText;

    private static int coinCount;

    static int bufferLength;

    private static long boostTimer;

    static int dirtyFlags;

    private static byte[][] dialogTexts;

    static int carPosX;

    static int cameraY;

    static int carSpeed;

    static int canBuy;

    static int canSell;

    static int[] carIds;

    private static Widget[] uiSprites;

    /**
     * Shared output buffer for formatDate, formatNumber and formatNumberWithUnit; each call clears
     * it first, so read it before the next formatter runs.
     */
    private static StringBuffer label;

    private static Widget[] drawSprites;

    private static int anchorX;

    private static int anchorY;

    private static int[] eventData;

    private static int availableMask;

    private static String playerName2;

    private static int creditsY;

    private static int creditsSpeed;

    private static boolean bonusReady;

    private static int[] eventData2;

    private static boolean isLandscape;

    private static int selectedSlot;

    /**
     * Only its length is used here: (length - 1) >> 1 is the last row selectedSlot may reach.
     */
    private static int[] menuItemIndex;

    private static boolean menuActive;

    private static GameUnit activeHud;

    private static GameUnit[] bossUnits;

    /**
     * Ids of the strings in the current dialog; null means no dialog is running, and several
     * methods test that.
     */
    private static int[] dialogQueue;

    private static int dialogStep;

    private static int dialogSlot;

    private static int dialogX;

    private static int dialogY;

    private static int halfCycle;

    private static int halfTimeStep;

    private static boolean debugMode;

    private static int maxPlayers;

    /**
     * Per-cursor highlight states set by setMenuCursor and tickBoost: 1 while a cursor is active,
     * 2 once released.
     */
    private static int[] actorOrder;

    private static long animElapsed;

    private static int animCurrent;

    /**
     * Popup phase: 0 hidden, 1 growing, 2 fully open. lastScene counts the growth down from 50,
     * lastStage and lastLevel are the centre, lastKills and lastCombo the target size, and
     * lastScore and lastCoins the current size.
     */
    private static int lastMenu;

    private static int lastScene;

    private static int lastStage;

    private static int lastLevel;

    private static int lastScore;

    private static int lastCoins;

    private static int lastKills;

    private static int lastCombo;

    private static String lastText;

    private static int lastLives;

    private static String displayName;

    /**
     * Count of message entries not yet opened: addMessageFull increments it and openMessage
     * decrements it once per entry.
     */
    private static int coinCount2;

    private static int lastUnlock;

    private static int lastFlags;

    private static int lastBonus;

    /**
     * Four ints per message entry: read flag, state, style and value. messageLines holds two
     * strings per entry: title and body.
     */
    private static int[] messageFlags;

    private static String[] messageLines;

    private static int eventCount;
    private static int phaseIndex;

    /**
     * listRows maps each drawn event row to its pair index in eventData2, and listIds holds the
     * data id already listed in that row.
     */
    private static int[] listRows;
    private static int columnCount;

    private static int[] listIds;

    /**
     * carTable uses five ints per car, with field 0 a string id, field 1 the unlock or stat key
     * and field 2 a uiSprites index. carStats uses six ints per car.
     */
    private static int[] carTable;
    private static int[] carStats;

    private static int enemyIndex;
    private static int[] colorSwatches;

    private static String enemyName;
    private static String[] bodyLines;

    private static int bossIndex;

    private static int maxTimeScale;

    private static int animTimer;
    private static int animSpeed;
    private static int scrollStep;
    private static int colorIndex2;


    /**
     * Updates activeHud with the elapsed time on every call, even when no menu is active. Down
     * stops at row (menuItemIndex.length - 1) >> 1, so a length of 7 allows rows 0 to 3. When the
     * key does not move the cursor, the result comes from tickBoost, which stays true while a
     * highlight animation is running.
     */
    private static boolean handleNavKey(final int key, final int elapsed) {
        activeHud.update(elapsed);
        if (!menuActive) {
            return false;
        }
        switch (key) {
            case 9://down
                if (selectedSlot < (menuItemIndex.length - 1) >> 1) {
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
        return tickBoost();
    }


    /**
     * Passes the same event value to every entry of bossUnits in array order.
     */
    private static void notifyPanels(final int event) {
        for (int i = 0; i < bossUnits.length; i++) {
            bossUnits[i].update(event);
        }
    }


    /**
     * With animate set, each boss unit is moved to x 22 at the bar's y and restarted before the
     * text is drawn. The text is drawn in white, centred on x 64 and 3 pixels below y.
     */
    private static void drawTitleBar(final String text, final boolean animate, final int y, final int style) {
        if (animate) {
            for (int i = 0; i < bossUnits.length; i++) {
                bossUnits[i].setPosition(22, y);
                bossUnits[i].restart();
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
            dialogX = anchorX;
            dialogY = anchorY;
            setAnchor(10, 134);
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
        dialogX = anchorX;
        dialogY = anchorY;
        setAnchor(10, 134);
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
            if (lastMenu == 2) {
                if (dialogStep + 1 < dialogQueue.length) {
                    dialogStep++;
                    showMessage(82, BitReader.getString(dialogQueue[dialogStep]));
                } else {
                    lastMenu = 0;
                    dialogQueue = null;
                    setCompleted(dialogSlot);
                    anchorX = dialogX;
                    anchorY = dialogY;
                    updatePopup(elapsed);
                    return false;
                }
            }
            // showMessage has just put the popup back into its growing phase, so these lines force
            // the full size at once: only the first page animates open, and later pages appear
            // immediately.
            lastScore = lastKills;
            lastCoins = lastCombo;
            lastScene = 0;
            lastMenu = 2;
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
     * Sets up a repeating blink: the period is 2 * maxPlayers and the countdown starts at its top.
     */
    private static void resetTimer() {
        halfTimeStep = 2 * maxPlayers;
        debugMode = true;
        halfCycle = maxPlayers;
    }


    /**
     * In repeat mode the timer reads on for the upper half of each period: with halfCycle 500, a
     * step of 800 is on and 300 is off. Otherwise a step of 1200 gives 1200 / 500 = 2, which is
     * even and so on, while 800 gives 1, which is odd and so off, until the count reaches 0.
     */
    private static boolean isTimerRunning() {
        if (debugMode) {
            if (halfTimeStep > halfCycle) {
                return true;
            }
        } else if (halfTimeStep > 0) {
            if ((halfTimeStep / halfCycle) % 2 == 0) {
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
        halfTimeStep -= elapsed;
        if (halfTimeStep < 0) {
            if (!debugMode) {
                halfTimeStep = 0;
                return true;
            }
            halfTimeStep += 2 * halfCycle;
        }
        return false;
    }


    /**
     * Advances the active highlight by currentCell rather than by a tick length. Once 120 is
     * reached, the cursor is marked released (2) and cleared. The call that finishes the animation
     * still returns true.
     */
    private static boolean tickBoost() {
        if (animCurrent != -1) {
            animElapsed += currentCell;
            if (animElapsed >= 120L) {
                actorOrder[animCurrent] = ((2));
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
                actorOrder[animCurrent] = 2;
            }
            animCurrent = cursor;
            actorOrder[animCurrent] = 1;
            animElapsed = 0L;
        }
    }


    /**
     * posX becomes the popup's centre y and x is fixed at 64. Size starts at 0 and grows over 50
     * time units toward targetW by targetH.
     */
    private static void startPopup(final int posX, final int targetW, final int targetH) {
        lastMenu = 1;
        lastScene = 50;
        lastStage = 64;
        lastLevel = posX;
        lastScore = 0;
        lastCoins = 0;
        lastKills = targetW;
        lastCombo = targetH;
        lastText = null;
    }


    /**
     * Opens a box 110 wide, centred on y 80, with frames as its height. The text is wrapped to 102
     * pixels and drawn with a 4-pixel inset.
     */
    private static void showMessage(final int frames, final String text) {
        startPopup(80, 110, frames);
        lastText = drawSprites[0].wrapText(text, 102);
        lastLives = 4;
    }


    /**
     * Growth is linear: progress = 50 - lastScene, and size = progress * target / 50. With elapsed
     * 10 and width 110, the first tick gives progress 10 and a width of 22. Returns true only
     * during the growing phase.
     */
    private static boolean updatePopup(final int elapsed) {
        int progress = 0;
        switch (lastMenu) {
            case 1:
                lastScene -= elapsed;
                if (lastScene <= 0) {
                    lastScene = 0;
                    lastMenu = 2;
                }
                progress = 50 - lastScene;
                lastScore = (progress * lastKills / 50);
                lastCoins = (progress * lastCombo / 50);
                return true;

        }
        return false;
    }


    private static void drawPopup() {
        if (lastMenu == 0) {
            return;
        }
        // The box is centred on (lastStage, lastLevel), so the top-left corner is the centre minus
        // half the current size.
        final int x = lastStage - (lastScore >> 1);
        final int y = lastLevel - (lastCoins >> 1);
        if (lastScore == 0) {
            return;
        }
        backGraphics.setColor(0x000000);
        // The black outline sits one pixel outside the red fill, and text appears only once the
        // box is fully open.
        drawRectangle(x - 1, y - 1, lastScore + 1, lastCoins + 1);
        backGraphics.setColor(0xE03C35);
        fillRectangle(x, y, lastScore, lastCoins);
        if ((lastMenu == 2) && (lastText != null)) {
            drawSprites[0].setPalette(0);
            drawSprites[0].drawString(backGraphics, lastText, x
                    + lastLives, y + lastLives, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

// message bag
    private static int addMessage(final int value, final String title, final String body) {
        return addMessageFull(value, title, body, 1, 0xba);
    }


    /**
     * Adds an entry with state 0 and value -1; the style becomes 0xbb when flagged and -1
     * otherwise.
     */
    private static void addMessageFlagged(final String title, final String body, final boolean flagged) {
        addMessageFull(-1, title, body, 0, flagged ? 0xbb : -1);
    }


    /**
     * The arrays are created on first use and hold five entries. lastBonus only grows here, so a
     * sixth entry throws ArrayIndexOutOfBoundsException. Returns the new entry's index and counts
     * it as unopened.
     */
    private static int addMessageFull(final int value, final String title, final String body, final int state, final int style) {
        if (messageFlags == null) {
            messageFlags = new int[20];
            messageLines = new String[10];
        }
        int base = 4 * lastBonus;
        // In landscape the read flag copies bonusReady. In portrait it is always 0 and bonusReady
        // is cleared.
        if (isLandscape) {
            if (bonusReady) {
                messageFlags[base] = 1;
            } else {
                messageFlags[base] = 0;
            }
        } else {
            messageFlags[base] = 0;
        }
        if (!isLandscape) {
            bonusReady = false;
        }
        messageFlags[base + 1] = state;
        messageFlags[base + 3] = value;
        messageFlags[base + 2] = style;
        base = 2 * lastBonus;
        messageLines[base] = title;
        messageLines[base + 1] = body;
        lastBonus++;
        coinCount2++;
        return lastBonus - 1;
    }


    /**
     * Reads the state field of the entry under selectedSlot; only entries added through addMessage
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
     * 90 pixels and lastFlags counts its lines as newlines plus one. The scroll offset lastUnlock
     * restarts at 0.
     */
    private static void openMessage(int index) {
        index <<= 1;
        if (messageLines == null) {
            return;
        }
        final String text = messageLines[index];
        displayName = drawSprites[0].wrapText(text, 90);
        lastFlags = 1;
        for (int k = 0; k < displayName.length(); k++) {
            if (displayName.charAt(k) == '\n') {
                lastFlags++;
            }
        }
        final int base = index << 1;
        // An entry is only counted as opened once, so reopening it leaves coinCount2 unchanged.
        if (messageFlags[base] == 0) {
            messageFlags[base] = 1;
            coinCount2--;
        }
        lastUnlock = 0;
    }


    /**
     * Scrolls a four-line window over the wrapped text: with 6 lines the offset runs from 0 to 2.
     * Cursors 1 and 0 highlight the down and up arrows.
     */
    private static boolean handleMessageNav(final int key) {
        switch (key) {
            case 9://down
                if (lastUnlock < lastFlags - 4) {
                    lastUnlock++;
                    setMenuCursor(1);
                    return true;
                }
                break;
            case 3://up
                if (lastUnlock > 0) {
                    lastUnlock--;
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
    private static int carSpriteIndex(final int carType) {
        switch (carType) {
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
     * Maps medal values 0 to 5 onto string ids 212 to 217, and anything else onto 0. Callers pass
     * the result to BitReader.getString.
     */
    private static int medalSprite(final int medal) {
        switch (medal) {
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
     * pixels. eventData2 holds (kind, data) pairs, and only pairs below eventCount are read. Kind
     * 0 pairs are listed once per data id, up to 30 rows. Each row's icon comes from the type in
     * eventData[data].
     */
    private static void drawEventList(int x, int y) {
        columnCount = 0;
        listRows = new int[30];
        listIds = new int[30];
        for (int row = 0; row < 30; row++) {
            listRows[row] = -1;
            listIds[row] = -1;
        }
        x = 26;
        y = 40;
        int iconIndex = -1;
        boolean available = true;
        for (int k = 0, pairIndex = 0; k < eventData2.length; k++, pairIndex += 2) {
            if (k >= eventCount) {
                continue;
            }
            iconIndex = -1;
            int kind = eventData2[pairIndex];
            final int data = eventData2[pairIndex + 1];
            switch (kind) {
                case 0:
                    int id = data;
                    boolean exist = false;
                    for (int n = 0; n < columnCount; n++) {
                        if (id == listIds[n]) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        continue;
                    }
                    listIds[columnCount] = data;
                    // A type outside 0 to 5 still takes a list row but leaves iconIndex at -1, so
                    // nothing is drawn for it.
                    switch (eventData[data]) {
                        case 0:
                            iconIndex = 1;
                            break;
                        case 1:
                            iconIndex = 2;
                            break;
                        case 2:
                            iconIndex = 4;
                            break;
                        case 3:
                            iconIndex = 6;
                            break;
                        case 4:
                            iconIndex = 5;
                            break;
                        case 5:
                            iconIndex = 0;
                            break;
                    }
                    listRows[columnCount++] = k;
                    break;
            }
            if (iconIndex == -1) {
                continue;
            }
            int w = uiSprites[12].frameWidth(iconIndex);
            int h = uiSprites[12].frameHeight(iconIndex);
            int id = data;
            // A row is available when its required value at id + 3 does not exceed creditsSpeed
            // and every requirement id in id + 4 to id + 7 is unlocked. A -1 ends the requirement
            // list early.
            if (eventData[id + 3] > creditsSpeed) {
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
                uiSprites[12].drawFrame(backGraphics, iconIndex, x - (w >> 1) - 1, y + 8 - (h >> 1) - 3);
            }
            final String name = drawSprites[0].wrapText(BitReader.getString(medalSprite(eventData[data])), 92);
            drawSprites[0].drawString(backGraphics, name, x - (w >> 1) + 10, y + 8 - (h >> 1), 0);
            y += 13;
        }
    }


    private static void drawListDetail(final int x, final int y) {
        backGraphics.setColor(0xFF0000);
        // The highlight frame uses the same 13-pixel row spacing from y 40 as drawEventList.
        drawRectangle(18, 40 + selectedSlot * 13 - 1, 13, 13);
        if (phaseIndex == 1) {
            drawPopup();
            if (lastMenu == 2) {
                // listRows turns the selected row back into its pair index in eventData2.
                int idx = listRows[selectedSlot] << 1;
                int kind = eventData2[idx];
                int dataIdx = eventData2[idx + 1];
                int carType = 0;
                switch (kind) {
                    case 0:
                        carType = eventData[dataIdx];
                        break;
                }
                final String medalName = drawSprites[0].wrapText(BitReader.getString(medalSprite(carType)), 92);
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
                int statId;
                switch (kind) {
                    case 0:
                        String list = new String();
                        // Each requirement id is turned into a name through carTable, followed by
                        // a newline and an indent so that later names line up under the first.
                        for (int k = 0; k < 4; k++) {
                            if ((statId = eventData[dataIdx + 4 + k]) != -1) {
                                list = new StringBuffer().append(list).append(BitReader.getString(findCarIdByStat(statId))).append("\n       ").toString();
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
     * Scans five-int carTable records for the first whose field 1 equals stat and returns its
     * field 0; with no match it returns 0.
     */
    private static int findCarIdByStat(final int stat) {
        for (int i = 0; i < carTable.length; i += 5) {
            if (carTable[i + 1] == stat) {
                return carTable[i];
            }
        }
        return 0;
    }


    /**
     * The car under enemyIndex is drawn with its current palette. A locked car is forced to
     * palette 0 and gets the lock overlay from uiSprites[15], and only an unlocked car gets the
     * swatch column with a blue mark on colorIndex2. Stats come from a six-int carStats record.
     */
    private static void drawCarInfo(final boolean hasDetail) {
// draw car info
        int base = enemyIndex * 5;
        final int carId = carTable[base + 1];
        final int widgetId = carTable[base + 2];
        final Widget sprite = uiSprites[widgetId];
        if (!isUnlocked(carId)) {
            colorIndex2 = 0;
        } else {
            for (int i = 0; i < sprite.paletteCount; i++) {
                if (i == colorIndex2) {
                    backGraphics.setColor(0x00FF);
                    backGraphics.fillRect(100, 42 + (i * 6), 10, 7);
                }
                backGraphics.setColor(colorSwatches[i]);
                backGraphics.fillRect(102, 44 + (i * 6), 6, 3);
            }
        }
        sprite.setPalette(colorIndex2);
        sprite.drawFrame(backGraphics, 0, 64, 70);
        if (!isUnlocked(carId)) {
            uiSprites[15].drawFrame(backGraphics, 0, 64, 61);
        }
        int statBase = enemyIndex * 6;
        drawSprites[0].setFontStyle(0);
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(172)).append(" ").append(carStats[statBase]).toString(), 18, 77, Graphics.TOP
                | Graphics.LEFT);
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(173)).append(" ").append(carStats[statBase + 1]).append(BitReader.getString(178)).toString(), 18, 94, Graphics.TOP
                | Graphics.LEFT);
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(174)).append(" ").append(carStats[statBase + 2]).append(BitReader.getString(179)).toString(), 18, 111, Graphics.TOP
                | Graphics.LEFT);
        final Widget textWidget = drawSprites[0];
        final Graphics gfx = backGraphics;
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
        textWidget.drawString(gfx, engine.append(engineName).toString(), 50, 86, Graphics.TOP
                | Graphics.LEFT);
        // Stat 4 is stored in tenths, so 57 is shown as 5.7.
        drawSprites[0].drawString(backGraphics, new StringBuffer().append(BitReader.getString(176)).append(" ").append(carStats[statBase + 4] / 10).append(".").append(carStats[statBase + 4] % 10).append(BitReader.getString(181)).toString(), 50, 103, Graphics.TOP
                | Graphics.LEFT);
    }


    /**
     * Wraps one string id in a one-element array so that it goes through showMessageLines.
     */
    private static void showCarMessage(final int slot, final int messageId, final int value) {
        final int[] values = new int[1];
        values[0] = value;
        showMessageLines(slot, messageId, values);
    }


    /**
     * Resolves the title and every body id through BitReader.getString once, so later draws reuse
     * the stored strings.
     */
    private static void showMessageLines(final int bossId, final int messageId, final int[] texts) {
        bossIndex = bossId;
        enemyName = BitReader.getString(messageId);
        drawSprites[0].setText(enemyName);
        if (bossIndex != -1) {
            uiSprites[6].frameWidth(bossIndex);
        }
        bodyLines = new String[texts.length];
        for (int i = 0; i < bodyLines.length; i++) {
            bodyLines[i] = BitReader.getString(texts[i]);
        }
    }


    /**
     * The title is skipped in game state 49. The remove flag decides whether the first body line
     * is drawn above it.
     */
    private static void drawMessageBox(final boolean remove) {
        uiSprites[9].drawFrame(backGraphics, 0, 0, 0);
        if (gameState != 49) {
            drawSprites[0].setPalette(3);
            drawSprites[0].drawString(backGraphics, enemyName, 64, 27, Graphics.TOP
                    | Graphics.HCENTER);
        }
        if (remove) {
            drawSprites[0].setPalette(2);
            drawSprites[0].drawString(backGraphics,
                    bodyLines[0], 64, 11, Graphics.TOP
                    | Graphics.HCENTER);
        }
    }


    private static void drawHud() {
        drawSprites[0].drawString(backGraphics, playerName2, 124, 3, Graphics.TOP
                | Graphics.RIGHT);
        final boolean timerOn = isTimerRunning();
        // The level and credits lines are hidden only while the dialog sits on entry 248 and the
        // blink timer reads on, so they flash during that entry.
        if (!(isDialogEnd() || isDialogEnd()) || !timerOn) {
            drawSprites[0].drawString(backGraphics,
                    new StringBuffer().append("Lvl. ").append(creditsSpeed).toString(), 124, 11, Graphics.TOP
                    | Graphics.RIGHT);
        }
        if (((isDialogEnd()) || (isDialogEnd())) && timerOn) {
        } else {
            formatNumberWithUnit(creditsY, ',');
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
     * ArithmeticException. It is negative when the new speed is below animTimer: with maxTimeScale
     * 1000, duration 4, speed 3 and animTimer 5, the step is -250. Only the target is stored in
     * animSpeed here.
     */
    private static void setCameraStep(final int speed, final int duration) {
        scrollStep = maxTimeScale / duration;
        if (speed < animTimer) {
            scrollStep = -scrollStep;
        }
        animSpeed = speed;
    }
}
