/*
 * Full-screen canvas whose static fields hold career progress, the current season's stage table
 * and the drawing state shared through the static Graphics g. Career data goes into one fixed
 * 62-byte record through saveCareer and loadCareer, using little-endian int helpers; the unlock,
 * completion, award and money setters save at once. Stage flow runs buildStageTable (a kind and
 * start pair per row), then setupStageMessage (the dialog for the current row), advanceRace (steps
 * baseRow and baseColumn on until a row yields a dialog) and loadStageInfo (reads the chosen
 * race's parameters). advanceFrame drives the per-frame state steps, and the slot methods draw a
 * column of icons with a selector.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends FullCanvas implements Runnable {
  private static boolean running;

  static Graphics g = null;

  private static DirectGraphics dg = null;

  /**
   * Runs one frame. If the previous frame switched screens, it first resets the animation counters
   * and runs step 0. Steps 1 and 2 follow. If they set bgDirty, step 3 runs and the screen
   * switches to bgIndex; animating is set so the next frame starts with step 0, and bgIndex drops
   * to -1 once used. Soft keys are drawn last.
   */
  private void advanceFrame() {
    if (animating) {
      animating = false;
      animFrame = 0;
      animOffset = 0;
      processState(0);
    }

    processState(1);
    processState(2);

    if (bgDirty) {
      processState(3);
      bgDirty = false;

      animating = true;
      gameState = bgIndex;
      bgIndex = -1;
      setScreen(gameState);
    }

    drawSoftKey(anchorY, true);
    drawSoftKey(anchorX, false);
    animFrame++;
    // animOffset grows by currentCell each frame: with currentCell 3, four frames give 12.
    animOffset += currentCell;
  }

  static byte[] actionState;
  private static int currentCell = 0;
  private static int bufferScale = 4;
  private static int[][] tileMap;
  private static Image backgroundImage2;
  private static Image backgroundImage;
  private static byte[][][] careerData;
  private static int[][][] trackData;
  private static int bgIndex;
  private static boolean bgDirty;
  private static long animStartTime = 0L;
  private static boolean animating;
  private static int animFrame;
  private static int animOffset;
  private static int nameIndex;
  private static int swipeDir;
  private static int[][] scriptTable;
  private static int itemKind;
  private static int iconIndex;
  private static int scrollX;
  private static int mechanicLevel;
  private static byte[] saveData;
  private static byte[] tempData;
  private static int cursorX4;
  private static int creditsY;
  private static int creditsSpeed;
  private static int creditsHeight;
  private static int baseRow;
  private static int baseColumn;
  private static int logoAlpha;

  private static int gameState;
  private static int nextState;
  private static int previousState;
  private static int menuState;
  private static boolean paused = false;
  private static int pressedKey = 0;
  private static boolean repaintNeeded;
  private static boolean loading;
  private static Graphics bufferGraphics = null;
  private static int frameDelay;
  private static boolean stateChanged;
  private static boolean menuOpen;
  private static boolean initialized;
  static int lapCount;
  static int raceTime;
  static Widget[] sprites;
  private static int[] scoreTable;
  private static int bestFlags;
  private static String buildText;
  private static String returnUrl;
  private static Image[] iconImages;
  private static Widget[] drawSprites;
  private static int buttonHeight;
  private static String playerName2;
  private static int messageId;
  private static int[] optionTable;
  private static int[] raceTable;
  private static int[] eventData2;
  private static int[] menuItemIndex;
  private static GameUnit activeHud;
  private static int[] messageFlags;
  private static String[] messageLines;
  private static String[] bodyLines;

  /**
   * These thin wrappers all draw on the shared g, which must be set before any of them is called.
   */
  private static void drawLine(int x0, int y0, int x1, int y1) {
    g.drawLine(x0, y0, x1, y1);
  }

  private static void setClipRect(int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  private static void fillRectangle(int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  private static void drawRectangle(int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  // Index of the first negative action entry, or 0 when there is none.
  private static int findFreeActionSlot() {
    for (int i = 0; i < 15; i++) {
      if (actionState[i] < 0) {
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
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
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

  private static RecordStore recordStore;

  private static String stringAt(int index) {
    return StringTable.getString(index);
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
    actionTable[9].frameSize(0);
    drawImageSafe(iconImages[4], 0, 27);
    drawMessageBox(on);
  }

  private static void setAnchor(int x, int y) {
    anchorX = x;
    anchorY = y;
  }

  private static boolean cursorVisible;

  private static int anchorX;
  private static int anchorY;

  private static boolean advancedMode;

  private static long flashTimer;

  private static boolean hasSaveSlot;
  private static int selectedSlot;

  /**
   * Layout: bytes 0 to 4 hold the header fields and 60 and 61 hold two flags. The block from 5 to
   * 59 is filled only when bonusStage is non-zero and is zero otherwise. Byte fields keep only the
   * low 8 bits; creditsY and logoAlpha are stored as full ints at 44 and 52. Errors while writing
   * are ignored.
   */
  private static void saveCareer() {
    byte[] data = new byte[62];
    data[0] = (byte) buttonHeight;
    data[1] = (byte) continueCount;
    data[2] = (byte) (gameRunning ? 1 : 0);
    data[3] = (byte) cursorWidth;
    data[4] = (byte) bonusStage;
    data[60] = (byte) (advancedMode ? 1 : 0);
    data[61] = (byte) (hasSaveSlot ? 1 : 0);
    // loadCareer reads this block under the same bonusStage test, so the two must stay in step.
    if (bonusStage != 0) {
      writeInt(data, 5, checkedMask);
      writeInt(data, 9, completedMask);
      writeInt(data, 13, bonusMask);
      writeInt(data, 17, awardMask);
      writeInt(data, 21, enemyKills);
      if (playerName2 != null) {
        // The name is stored as its length plus its default-charset bytes starting at offset 26.
        data[22] = (byte) playerName2.length();

        try {
          byte[] bytes = playerName2.getBytes();
          arrayCopy(bytes, 0, data, 26, bytes.length);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      data[41] = (byte) scrollX;
      data[42] = (byte) mechanicLevel;
      data[43] = (byte) cursorX4;
      writeInt(data, 44, creditsY);
      data[48] = (byte) creditsSpeed;
      data[49] = (byte) creditsHeight;
      data[50] = (byte) baseRow;
      data[51] = (byte) baseColumn;
      writeInt(data, 52, logoAlpha);
      data[56] = (byte) seasonCount;
      data[57] = (byte) (controlsSwapped ? 1 : 0);
      data[58] = (byte) messageId;
      data[59] = (byte) (bonusReady ? 1 : 0);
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
   * baseColumn 7, logoAlpha 8 and controlsSwapped true. If reading throws, a message is printed
   * and fields read before the failure keep their loaded values. Afterwards it always marks unlock
   * 0 and award 0 (each of which saves), updates the date from the one-based row and column,
   * rebuilds availableMask and rebuilds the stage table.
   */
  private static void loadCareer() {
    creditsY = 0;
    creditsSpeed = 0;
    creditsHeight = 0;
    baseRow = 0;
    baseColumn = 7;
    seasonCount = 0;
    logoAlpha = 8;
    cursorWidth = 0;
    bonusStage = 0;
    controlsSwapped = true;
    checkedMask = 0;
    completedMask = 0;
    bonusMask = 0;
    awardMask = 0;
    enemyKills = 0;
    try {
      byte[] data = readRecord("FerrariGT");
      if (data == null) {
        saveCareer();
      } else {
        buttonHeight = data[0];
        continueCount = data[1];
        gameRunning = data[2] == 1;
        cursorWidth = data[3];
        bonusStage = data[4];
        advancedMode = data[60] == 1;
        hasSaveSlot = data[61] == 1;
        if (bonusStage != 0) {
          checkedMask = readInt(data, 5);
          completedMask = readInt(data, 9);
          bonusMask = readInt(data, 13);
          awardMask = readInt(data, 17);
          enemyKills = readInt(data, 21);
          playerName2 = new String();
          // The length is a signed byte read back from the record.
          byte[] nameBytes = new byte[data[22]];
          arrayCopy(data, 26, nameBytes, 0, nameBytes.length);
          playerName2 = new String(nameBytes);
          scrollX = data[41];
          mechanicLevel = data[42];
          cursorX4 = data[43];
          creditsY = readInt(data, 44);
          creditsSpeed = data[48];
          creditsHeight = data[49];
          baseRow = data[50];
          baseColumn = data[51];
          logoAlpha = readInt(data, 52);
          seasonCount = data[56];
          controlsSwapped = data[57] == 1;
          messageId = data[58];
          bonusReady = data[59] == 1;
        }
      }
    } catch (Exception ex) {
      System.out.println("Unable to load career");
    }

    setUnlocked(0);
    setAward(0);
    formatDate(baseRow + 1, baseColumn + 1, logoAlpha);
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

  private static int[] bonusTable;

  /**
   * bonusTable is a flat list of (id, value) pairs; returns the value of the first matching id, or
   * 0.
   */
  private static int lookupCarType(int id) {
    for (int i = 0; i < bonusTable.length; i += 2) {
      if (id == bonusTable[i]) {
        return bonusTable[i + 1];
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
   * For bonusStage above 4, reads the current row's pair from eventData2 at index baseRow*2. Kind
   * 0 sets stage 7 or 8, kind 1 sets 5 and kind 2 sets 6, each with a dialog, and returns true.
   * Any other kind returns false, which makes advanceRace skip the row. For stages up to 4, it
   * uses the six-int raceTable block at (bonusStage-2)*6; stage 3 starts at 6.
   */
  private static boolean setupStageMessage(boolean moneyReward) {
    messageId = -1;
    if (bonusStage > 4) {
      int index = baseRow << 1;
      int kind = eventData2[index];
      int startIndex = eventData2[index + 1];
      switch (kind) {
        case 0: {
          int requiredSpeed = eventData[startIndex + 3];
          int nameId = eventData[startIndex];
          int titleId = lookupCarType(eventData[startIndex + 2]);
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

          // The event also needs creditsSpeed to be at least the value at offset 3. Otherwise the
          // stage becomes 8 and string 242 is the title.
          if (creditsSpeed >= requiredSpeed && allowed) {
            bonusStage = 7;
            String eventName = StringTable.getString(eventNameId(nameId));
            String[] ss = { playerName2, eventName };
            messageId = showDialog(-1, formatMessage(StringTable.getString(198), ss),
                StringTable.getString(titleId));
          } else {
            bonusStage = 8;
            String eventName = StringTable.getString(eventNameId(nameId));
            String[] ss = { playerName2, eventName };
            messageId = showDialog(-1, formatMessage(StringTable.getString(198), ss),
                StringTable.getString(242));
          }
          return true;
        }

        case 1: {
          bonusStage = 5;
          int cid = raceTable[startIndex + 2];
          int titleId = lookupCarType(cid);
          messageId = showDialog(0,
              formatMessage(StringTable.getString(getTextId(1, cid)), new String[] { playerName2 }),
              StringTable.getString(titleId));
          return true;
        }

        case 2: {
          bonusStage = 6;
          int cid = raceTable[startIndex + 2];
          int titleId = lookupCarType(cid);
          messageId = showDialog(0, StringTable.getString(getTextId(2, cid)),
              StringTable.getString(titleId));
          return true;
        }

        default:
          return false;
      }
    }

    int textId = moneyReward ? 207 : 208;
    int startIndex = (bonusStage - 2) * 6;
    int titleId = lookupCarType(raceTable[startIndex + 2]);
    String[] ss = { playerName2, StringTable.getString(titleId) };
    messageId = showDialog(0, formatMessage(StringTable.getString(textId), ss),
        StringTable.getString(titleId));
    return true;
  }

  /**
   * Chooses result text by kind. Kinds 3 and 4 show only on a money reward. Kind 5 uses string
   * 193+index, except index 0 with cid 1, which uses 192; without the reward it uses 209. Kind 6
   * titles the dialog with the car name and uses 202+index or 210. Other kinds show nothing.
   */
  private static void showStageDialog(int kind, int index, int cid, boolean moneyReward) {
    String title = StringTable.getString(242);
    String text;
    switch (kind) {
      case 3:
        if (moneyReward) {
          text = StringTable.getString(253);
          break;
        }
        return;

      case 4:
        if (moneyReward) {
          text = StringTable.getString(252);
          break;
        }
        return;

      case 5: {
        String carTitle = StringTable.getString(lookupCarType(cid));
        String body;
        if (moneyReward) {
          if (index == 0 && cid == 1) {
            body = StringTable.getString(192);
          } else {
            body = StringTable.getString(index + 193);
          }
        } else {
          body = StringTable.getString(209);
        }
        showResult(body, carTitle, moneyReward);
        return;
      }

      case 6:
        title = StringTable.getString(lookupCarType(cid));
        if (moneyReward) {
          text = StringTable.getString(index + 202);
          break;
        }
        text = StringTable.getString(210);
        break;

      default:
        return;
    }

    showResult(text, title, moneyReward);
  }

  /**
   * Sizes eventData2 to carSpriteIndex(baseColumn) rows of two ints and reads optionTable from
   * index 0 on every build. Values 0 to 5 give kind 0 with start value*9 into eventData. While
   * seasonCount is under 2, value 7 gives kind 1 and value 8 gives kind 2, both as raceTable
   * blocks spaced 6 apart. Anything else gives kind 3.
   */
  private static void buildStageTable() {
    eventData2 = new int[carSpriteIndex(baseColumn) << 1];
    int slotCount = 0;
    int countA = 0, countB = 0;
    int baseY = 18 + seasonCount * 60;
    for (int i = 0; i < eventData2.length; i += 2) {
      int value = optionTable[slotCount++];
      int kind = 3;
      int vCopy = 0;
      if (value >= 0 && value <= 5) {
        kind = 0;
        vCopy = value * 9;
      } else if (seasonCount < 2) {
        if (value == 7) {
          kind = 1;
          // With seasonCount 1, baseY is 78, so the second kind 1 row starts at 84 and the first
          // kind 2 row at 108.
          vCopy = baseY + countA * 6;
          countA++;
        } else if (value == 8) {
          kind = 2;
          vCopy = baseY + 30 + countB * 6;
          countB++;
        }
      }

      eventData2[i] = kind;
      eventData2[i + 1] = vCopy;
    }
  }

  private static int availableMask;

  /**
   * The id must be 0 to 31 for the shift to address a distinct bit. Each setter saves the career
   * immediately.
   */
  private static void setUnlocked(int id) {
    checkedMask |= 1 << id;
    saveCareer();
  }

  private static boolean isUnlocked(int id) {
    return (checkedMask & (1 << id)) != 0;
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

  private static boolean bonusReady;

  private static int cursorWidth;
  private static boolean controlsSwapped;
  private static int bonusStage;
  private static int seasonCount;

  /**
   * Amounts of 10000000 or more are clamped to 9999999 before saving.
   */
  private static void setMoney(int moneyAmount) {
    creditsY = moneyAmount;
    if (moneyAmount >= 10000000) {
      creditsY = 9999999;
    }
    saveCareer();
  }

  /**
   * Above stage 4, it adds the money and raises creditsSpeed by 2 up to 50, plus 1 up to 100 on a
   * reward. Starting from 49 with a reward, 49 goes to 50 (capped) and then 51, which grants award
   * 2. cursorWidth keeps the stage just played, and stages 2 to 4 advance only on a reward.
   * controlsSwapped stores whether that reward was given.
   */
  private static void applyRaceResult(boolean moneyReward, int value) {
    if (bonusStage > 4) {
      setMoney(creditsY + value);

      if (creditsSpeed < 50) {
        creditsSpeed += 2;
        if (creditsSpeed > 50) {
          creditsSpeed = 50;
        }
      }

      if (moneyReward) {
        creditsSpeed++;
        if (creditsSpeed > 100) {
          creditsSpeed = 100;
        }
      }

      if (creditsSpeed > 20 && !hasAward(1)) {
        setAward(1);
      }

      if (creditsSpeed > 50 && !hasAward(2)) {
        setAward(2);
      }
    }

    if (moneyReward) {
      switch (bonusStage) {
        case 3:
          setCompleted(4);
          break;

        case 4:
          setCompleted(1);
          break;
      }
    }

    cursorWidth = bonusStage;
    if (bonusStage >= 2 && bonusStage <= 4) {
      if (moneyReward) {
        bonusStage++;
      }
    }

    controlsSwapped = moneyReward;
    saveCareer();
  }

  /**
   * Stage 3 marks completions 3 and 7, then falls through to the stage 4 handling. In other stages
   * it counts rows up to the current one whose kind matches the race just run (cursorWidth 5 gives
   * kind 1, 6 gives kind 2, otherwise 3). That count, minus 1, becomes the dialog index.
   */
  private static void advanceRace(boolean moneyReward) {
    messageFlags = null;
    messageLines = null;
    lastBonus = 0;
    coinCount2 = 0;
    int index = baseRow << 1;
    int startIndex = eventData2[index + 1];
    // cid is read before baseRow moves, so the dialog refers to the race just finished.
    int cid = raceTable[startIndex + 2];
    switch (bonusStage) {
      case 3:
        setCompleted(3);
        setCompleted(7);
      case 4:
        if (cursorWidth > 1) {
          showStageDialog(bonusStage - 1, 0, cid, moneyReward);
        }

        setupStageMessage(moneyReward);
        break;

      default:
        int kindTarget = 3;
        if (cursorWidth == 5) {
          kindTarget = 1;
        } else if (cursorWidth == 6) {
          kindTarget = 2;
        }

        int limit = kindTarget;
        int count = 0;
        for (int i = 0; i < eventData2.length; i += 2) {
          if ((i <= baseRow << 1) && eventData2[i] == limit) {
            count++;
          }
        }

        showStageDialog(cursorWidth, count - 1, cid, moneyReward);

        // Moves to the next row. After the last row it starts the next season and the next column;
        // column 11 wraps to 0 and raises logoAlpha, and the table is rebuilt. This repeats until
        // a row produces a dialog, so kind 3 rows are skipped.
        do {
          int cells = carSpriteIndex(baseColumn);
          if (baseRow + 1 < cells) {
            baseRow++;
          } else {
            seasonCount++;
            baseRow = 0;
            if (baseColumn < 11) {
              baseColumn++;
            } else {
              baseColumn = 0;
              logoAlpha++;
            }

            buildStageTable();
          }

          formatDate(baseRow + 1, baseColumn + 1, logoAlpha);
        } while (!setupStageMessage(moneyReward));

        break;
    }

    saveCareer();
  }

  /**
   * Stage 7 takes gameMode and bestFlags from eventData offsets 1 and 2, and stage 8 zeroes both.
   * Otherwise it reads a raceTable block: offset 1 is the item kind, 2 the flags, 3 and 4 string
   * ids, and 5 a scriptTable row.
   */
  private static void loadStageInfo() {
    String[] ss;

    int index = baseRow << 1;
    buildText = null;
    returnUrl = null;
    if (bonusStage == 7) {
      int startIndex = eventData2[index + 1];
      gameMode = eventData[startIndex + 1];
      bestFlags = eventData[startIndex + 2];
      return;
    } else if (bonusStage == 8) {
      gameMode = 0;
      bestFlags = 0;
      return;
    }

    int startIndex;
    if (bonusStage >= 2 && bonusStage <= 4) {
      startIndex = (bonusStage - 2) * 6;
    } else {
      startIndex = eventData2[index + 1];
    }

    itemKind = raceTable[startIndex + 1];
    bestFlags = raceTable[startIndex + 2];
    swipeDir = raceTable[startIndex + 4];

    nameIndex = raceTable[startIndex + 3];
    iconIndex = raceTable[startIndex + 5];
    buildText = stringAt(swipeDir);
    returnUrl = stringAt(nameIndex);
    int value = raceTable[startIndex];
    // Block values 5 to 8, or item kind 4, give mode 4; kind 5 gives mode 2; kind 3 gives mode 1
    // and puts scriptTable[iconIndex][0] into %s0; anything else gives mode 3.
    if ((value >= 5 && value <= 8) || itemKind == 4) {
      gameMode = 4;
    } else if (itemKind == 5) {
      gameMode = 2;
    } else if (itemKind == 3) {
      gameMode = 1;
      ss = new String[] { new StringBuffer().append("").append(scriptTable[iconIndex][0]).toString() };
      buildText = formatMessage(buildText, ss);
    } else {
      gameMode = 3;
    }

    initObjective();
    if ((value >= 5 && value <= 8) || bonusStage == 2) {
      buildText = null;
    }

    showMessage(returnUrl);
  }

  private static int checkedMask;
  private static int completedMask;
  private static int bonusMask;
  private static int awardMask;
  private static int enemyKills;

  static int continueCount;

  static int gameMode;

  static int[] statValues;
  private static boolean gameRunning;

  private static Widget[] actionTable;

  /**
   * ids is a flat list of pairs whose even entries are frame ids; getSelectedSlotId reads the pair
   * at selectedSlot. The HUD unit shows actionTable[7] with a one-pixel upward offset.
   */
  private static void initSlotWidget(int[] ids) {
    menuItemIndex = ids;
    Image.createImage(128, 7);
    running = true;
    activeHud = new GameUnit(actionTable[7]);
    activeHud.setOffset(0, -1);
  }

  private static int getSelectedSlotId() {
    return menuItemIndex[selectedSlot << 1];
  }

  private static int[] eventData;

  /**
   * Rows are 18 pixels apart, starting at y 47. Each icon is centred in a 22 by 10 cell at x 20,
   * so a frame 10 wide lands at x 26, and its label is drawn at x 43. While the timer runs, an
   * icon is drawn only if the dialog has not ended and it is not frame 0 with coins pending.
   */
  private static void drawSlots() {
    int y = 47;
    Widget w = actionTable[6];
    for (int i = 0; i < menuItemIndex.length; i += 2) {
      int id = menuItemIndex[i];
      int x = 20 + ((22 - w.frameWidth(id)) >> 1);
      int yCopy = y + ((10 - w.frameSize(id)) >> 1);

      if (!isDialogEnd() && (id != 0 || coinCount2 <= 0) || !isTimerRunning()) {
        w.drawFrame(g, id, x, yCopy);
      }

      if (i / 2 < bodyLines.length) {
        drawSprites[0].drawText(g, bodyLines[i / 2], 43, yCopy, Graphics.TOP | Graphics.LEFT);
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
    int x = 20 + ((22 - actionTable[7].frameWidth(0)) >> 1);
    int yCopy = y + ((10 - actionTable[7].frameSize(0)) >> 1);
    activeHud.setPosition(x, yCopy);
    activeHud.render();
  }

  private static int lastBonus;
  private static boolean blockInput = false;
  private static int coinCount2;
}
