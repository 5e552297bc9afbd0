/*
 * Runs a two-list trade screen over carTable: one list holds records that can be bought (price
 * above zero, item not unlocked) and the other holds records that can be handed back (amount above
 * zero, item unlocked). update is driven by a message code: 0 builds both lists and enters state
 * 0, 1 reads one key, animates the shown balance and moves between states through changeState, 2
 * redraws the back buffer only when something changed, and 3 drops the lists. changeState stores
 * the state in animIndex and opens popups, and for states 2 and 5 it also moves the balance and
 * rebuilds both lists. All of this state lives in static fields shared by these methods.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable{
	static Graphics graphics = null;
	static Graphics backGraphics = null;

private static byte[]  saveData;
private static boolean loaded;
private static int    currentCell = 0;

private static byte colorIndex;

private static boolean repaint;
private static boolean forceRepaint;
private static boolean blockInput;

private static Image backgroundImage;
private static Widget[] uiSprites ;
private static Widget[] drawSprites;

private static int activeMenu;
static int gameMode;
private static int bestLap;
private static boolean flagK;

private static int coinCount;
private static int killCount;
private static int comboCount;

private static int cursorX2;

private static boolean gameRunning;
private static long boostTimer;

static int carSpeed;

private static boolean dirty;
private static int[] defTable;
private static String[] gridLabels;
private static int gridIndex;
private static StringBuffer label;
private static int scrollStep;
private static int[] actorOrder;
private static int[] carTable;
/**
 * Holds record offsets into carTable for the buy list, rebuilt by rebuildItemsLeft.
 */
private static int[] animTable ;
private static int lastMenu;
/**
 * The balance as currently shown; update steps it by scrollStep toward animSpeed each tick.
 */
private static int animTimer;
private static int animSpeed;
/**
 * Holds record offsets into carTable for the hand-back list, rebuilt by rebuildItemsRight.
 */
private static int[] animTable2 ;
/**
 * Row index into whichever list is active, so it must be reset whenever that list is rebuilt or
 * switched.
 */
private static int selectedSlot;
/**
 * Current screen state: 0 and 3 are the two lists, 1 and 4 their confirm popups, 2 and 5 the
 * completed trades, and 6 is chosen when the price exceeds the shown balance.
 */
private static int animIndex;
private static int checkedMask;
private static int creditsY;
private static int[] bossIds ;
private static int[] scoreRewards;
private static int[] bonusThresholds ;
private static int[][] tileMap ;


/**
 * Every state change goes through here, because it also picks the anchor value passed to setAnchor
 * and sets dirty so the next msg 2 redraws.
 */
private static void changeState(int newState)//change menu state
{
    int env = scaleMilli(currentCell);
    int cameraType = 10;
    switch(newState) {
        case 0:
            animTimer = animSpeed;
            lastMenu = 0;
            // The list states use 167 or 168 only when their list has entries and fall back to 10
            // when it is empty.
            cameraType = animTable.length > 0?167:10;
            break;

        case 1:
            showPopup(40, BitReader.loadStep(166));
            cameraType = 135;
            break;

        // 2 takes the price at +3 from the balance, 5 adds the amount at +4 to it
        case 2:
        case 5:{
            // tableBase is the start offset of the selected record, taken from the list that
            // matches the trade direction.
            int tableBase = newState == 2 ? animTable[selectedSlot] : animTable2[selectedSlot];
            int id = carTable[tableBase + 1];
            int value = newState == 2 ? 162 : 163;

            int cost = carTable[newState == 2
                    ? tableBase + 3 : tableBase + 4];
            showPopup(40, BitReader.loadStep(value));
            int carId =env;
            int fontSize =cost;
            int animSpeed =id;
            // Buying subtracts and handing back adds; for example, a shown balance of 500 and a
            // price of 120 gives 380.
            int money = newState == 2
                         ? animTimer - fontSize : animTimer + fontSize;
            setMoney(money);
            
            if (newState == 2) {
                setUnlocked(animSpeed);
            } else{
                // Shift binds tighter than xor, so this clears only the item's bit; for item 3 the
                // mask is ANDed with ~8.
                checkedMask &= 1 << animSpeed ^ -1;
                applyCheckedMask();
            }
            rebuildItemsRight();
            rebuildItemsLeft();
            setCameraStep(money, carId);
            // Both lists were just rebuilt and may be shorter, so the old row index could point
            // past the end.
            selectedSlot = 0;
            cameraType = 134;
            break;
        }
        case 3:
            lastMenu = 0;
            animTimer = animSpeed;
            cameraType = animTable2.length > 0?168:10;
            break;

        case 4:
            showPopup(40, BitReader.loadStep(165));
            cameraType = 135;
            break;

        case 6:
            showPopup(40, BitReader.loadStep(164));
            cameraType = 134;
            break;
    }
    setAnchor(46, cameraType);
    animIndex = newState;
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
    animTable2 = new int[cnt];
    System.arraycopy(tmpItems,0,animTable2,0,cnt);
}
private static void rebuildItemsLeft() {
    int[] tmpItems = new int[carTable.length / 5];
    int cnt = 0;
    for(int i = 0;i < carTable.length;i += 5) {
        if(carTable[i + 3] > 0 && !isUnlocked(carTable[i + 1]))
            tmpItems[cnt++] = i;
    }
    animTable = new int[cnt];
    System.arraycopy(tmpItems,0,animTable,0,cnt);
}


private void update(int msg)//big logic method to update game
{
    if(msg == 0)
    {
        showCarMessage(1, 158, 159);
        setAnchor(46, 45);
        bonusThresholds[0] = bonusThresholds[1] = 2;
        selectedSlot = 0;
        rebuildItemsRight();
        rebuildItemsLeft();
        // The shown balance and its target start out equal, so no count animation plays on entry.
        animTimer = animSpeed = creditsY;
        changeState(0);
        startDialog(4, defTable);
        dirty = true ;
    }
    
    if(msg == 3)
    animTable = animTable2 = null;

    if(msg == 1)
    {
        int Action = findFreeSlot();
        int sk = scaleMilli(currentCell);
        int menuIndex=(animIndex == 3 || animIndex == 4 || animIndex == 5)?1:0;
        int items[] = menuIndex != 0? animTable2 : animTable;
        // When the dialog consumes the key, the rest of the tick is skipped and only a redraw is
        // requested.
        if(!handleDialogKey(Action, sk))
        {
            dirty = true ;
            return;
        }
        if(tickBoost())
            dirty = true ;

        boolean finished =false ;
        if(animTimer != animSpeed)
        {
            animTimer += scrollStep;
            // The clamp stops overshoot: with 100 shown, a target of 130 and a step of 20, the
            // value goes 120, then 140, which is cut to 130.
            if((scrollStep < 0 && animTimer <= animSpeed) || (scrollStep > 0 && animTimer >= animSpeed))
                animTimer = animSpeed;
            finished = true ;
        }else{
            finished=false;
        }
        if(finished)
            dirty = true ;

        // Up and down move the row but stop at both ends, and they never act while the buy confirm
        // popup (state 1) is open.
        if(Action == 3 || Action == 3)
        {
            if(animIndex != 1)
                if(items != null && selectedSlot > 0)
                {
                    selectedSlot--;
                    dirty = true ;
                }
        }else
        if((Action == 9 || Action == 9) && animIndex != 1 && items != null && selectedSlot < items.length - 1)
        {
            selectedSlot++;
            dirty = true ;
        }

        if(Action == 5 || Action == 5)
        {
            if(animIndex == 3)
            {
                selectedSlot = 0;
                setMenuCursor(0);
                changeState(0);
                dirty = true ;
            }
        }else
        if((Action == 7 || Action == 7) && animIndex == 0)
        {
            selectedSlot = 0;
            setMenuCursor(1);
            changeState(3);
            dirty = true ;
        }

        if(Action == 13 || Action == 6 || Action == 6)
        {
            switch(animIndex)
            {
            case 0:
                if(animTable.length > 0)
                    changeState(1);
                break;

            case 3:
                if(animTable2.length > 0)
                    changeState(4);
                break;

            case 4:
                if(lastMenu == 2)
                    changeState(5);
                break;

            case 1:
                if(lastMenu == 2)
                {
                    int idx = animTable[selectedSlot];
                    // A price above the shown balance leads to state 6; otherwise the purchase
                    // runs in state 2.
                    changeState(carTable[idx + 3] > animTimer?6:2);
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
		if((Action == 14 )){
            switch(animIndex)
            {
            case 4:
            
            case 5:
                changeState(3);
                break;

            case 0:
            case 3:
                setBgIndex(36);
                break;

            case 1:
            case 2:
            case 6:
                changeState(0);
                break;
            }
        }

        switch(animIndex)
        {
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
            if(updatePopup(sk))
                dirty = true ;
            break;

        }
       
    } 

    if(msg == 2 && (dirty | forceRepaint))
    {
        setDefaultClip(true);
        drawSprites[0].setStyle(0);
        drawHud();

        int menuIndex=(animIndex == 3 || animIndex == 4 || animIndex == 5)?1:0;
        // The first row starts at y 53, and each row is 21 pixels tall.
        int y = 53;

        formatNumberWithUnit(animTimer, '.'  );
        drawSprites[0].drawString(backGraphics, label.toString(), 237, 6, 24);
        int items[];
        if(menuIndex!=0)
        {
            drawSprites[0].drawString(backGraphics,BitReader.loadStep(161) , 64, 41, 17);
            uiSprites[14].drawFrame(backGraphics,4,34,41);
            items = animTable2;
        }
        else
        {
            drawSprites[0].drawString(backGraphics,BitReader.loadStep(160), 64, 41, 17);
            uiSprites[14].drawFrame(backGraphics,2,94,41);
            items = animTable;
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
                drawSprites[0].drawString(backGraphics, BitReader.loadStep(msgId), 23, y + 1, 20);
                // A value of -1 shows the row label with no number.
                if(cost != -1)
                {
                    formatNumberWithUnit(cost, ',');
                    drawSprites[0].drawString(backGraphics, label.toString(), 107 - 1, y + 10 + 1, 24);
                }
                y += 21;
            }
        }
        switch(animIndex)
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


}
