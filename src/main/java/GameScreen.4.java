/*
 * Draws the racing HUD on a 128x128 canvas and advances one race tick. updateRace moves the
 * player, the optional opponent and the active bullets. It then recomputes the place shown, eases
 * the camera values toward the player's segment geometry, and scores mission events in mode 3.
 * drawFrame reads the shared static state that updateRace leaves behind (laneIndex, dirtyFlags,
 * player speed, fuel) and repaints only the HUD parts whose dirtyFlags bits are set, clearing each
 * bit once drawn. graphics, actors, drawSprites, currentSprite and player must be assigned before
 * either method runs.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all screen and race state is shared by the whole class rather than
 * held per instance.
 */
public final class GameScreen extends FullCanvas implements Runnable {

	private static int[] frameBuf;

	private static int[][] tileMap;
        private static int difficulty = 3;
    	static Graphics graphics = null;
	static Graphics backGraphics = null;

    private static long elapsedAccumulator;

    private static byte[] saveData;

    private static long frameStamp;

    private static int blinkPhase = 0;

    private static long lastFrameMillis = 0;
    private static long flashTimer = 0;

    /**
     * When true, drawFrame rebuilds the whole header and resets dirtyFlags to a fixed mask.
     */
    private static boolean needsRedraw2;

    /**
     * Amount taken off pageOffset per frame while the back buffer overlay is shown.
     */
    static int decayStep;

    private static Graphics tempGraphics;
    static int gameMode;

    private static int[] bonusCounters = new int[3];

    private static boolean flagK;
    static boolean gameOver;

    static int[] statValues;

    private static boolean gameRunning;
    /**
     * Bit mask of HUD items to repaint: 8 is the lap, 0x10 the place, 0x20 the checkpoint;
     * drawFrame clears each bit after drawing it.
     */
    static int dirtyFlags;

    /**
     * Previous laneIndex; a change sets dirtyFlags bit 0x10 so the place is redrawn.
     */
    private static int lastPlace;

    private static Widget[] animationSprites;

    private static int pageOffset;
    private static Image backBuffer;
    static Widget[] actors;
    private static Widget currentSprite;

    private static int hudWidth;
    static int carSpeed;

    private static int cameraX2;
    private static int currentSegment;
    private static int pitch;

    private static int lastPlayerX;

    private static int rangeLevel;

    private static int heightOffset;
    static int canBuy;
    static int canSell;

    static int horizonY;
    private static int imageOffsetX;
    private static int baseLine;

    private static int bonusPoints;
    private static int rewardCount;

    private static int cameraZ;

    private static int accentColor;
    private static int colorF;
    static int segmentCount;
    
        static int []angleX;
	static int []angleY;

    static int checkpoint;

    static int []enemyLimits;
    private static int[] extraA;
    private static int[] extraC;
    static BulletSprite player;
    static BulletSprite opponent;
    private static BulletSprite[] bulletPool;

    /**
     * Zero-based place; mode 0 shows it as laneIndex+1.
     */
    static int laneIndex;
    static int goalDistance;
	static int positionBase;
    
    private static boolean hasExtra;

    private static int[][] barColors;
    static int introProgress;

    /**
     * Grows by 256 per addBoost call and returns to 0 when a new item kind 4 speed threshold is
     * loaded.
     */
    private static int boostAccum;
    /**
     * Wrapped message text; non-null means the red message banner is drawn. loadResult is the
     * number of lines the text is scrolled up.
     */
    private static String loadKey;
    private static int loadSlot;
    private static int loadResult;

    private static boolean inputConsumed;
	static int activeTrap;
    /**
     * Rows chosen by iconIndex; from scriptIndex each row holds triples of speed threshold (-1 for
     * none), start segment and end segment.
     */
    private static int[][] scriptTable;
    private static int itemKind;
    private static int scriptIndex;
    private static int missionProgress;
    private static int iconIndex;
    private static int[] pickupCounts;
    /**
     * In item kind 4, bestScore and bestTime hold the start and end segment of the current scoring
     * window; -1 disables the window.
     */
    private static int bestScore;
    private static int bestTime;
    /**
     * Minimum player speed needed inside the window, converted by degreesToFixed.
     */
    private static int bestLevel;
    private static int bestKills;
    private static int bestCombo;
    /**
     * In item kinds 6 and 7, bestLives and barrels count trap outcomes, and reaching bestUnlock
     * ends the script.
     */
    private static int bestLives;
    private static int barrels;
    private static int bestUnlock;
    private static Widget[] drawSprites;
    private static void drawFrame(){
		int flashPhase;
		graphics.setClip(0, 0, 128, 128);
                resetTranslation();
		
		// blinkPhase%6 picks bit 0 to 5. For example, blinkPhase 8 gives 1<<2 = 4, which passes
		// the lap test (mask 68) but not the place test (mask 72), so the two values flash in
		// turn.
		flashPhase=1<<(blinkPhase%6);
		setClipRegion(0, 128);
		// Game over blanks the header and returns before anything else is painted.
		if(gameOver){
			graphics.setColor(0);
                        fillClipped(0, 0, 128, 20);
			fillClipped(0, 128, 128, 0);
			return;
		}
		
		// full header redraw
		if(needsRedraw2)
		{
			// Bit 64 passes both flash masks, so the lap and place are drawn in the same frame as
			// the rebuilt header.
			flashPhase|=64;
			graphics.setColor(accentColor);
			fillClipped(0, 0, 128, 20);
			graphics.setColor(481981);
                        graphics.drawLine(0, 19, 128, 19);
                        currentSprite.paintFrame(graphics,24,0, 1,0);
			actors[0].setPalette(3);
			drawString("/ "+goalDistance, 34, 1,0);
			currentSprite.paintFrame(graphics,15+goalDistance,34,1,0);
			dirtyFlags=328184;
			if(gameMode==3)dirtyFlags|=0x20;
		}
		
		graphics.setColor(colorF);
		fillClipped(95,121,33,7);
		animationSprites[0].paintFrame(graphics,3,0,128,0);
		
		// Modes 1 and 2 show a running value above a reference value, each in its own palette;
		// mode 2 adds positionBase to the running value.
		if(gameMode==1){
			actors[0].setPalette(3);
			drawTimeText(statValues[20],0,100,2,24,accentColor);
			actors[0].setPalette(2);
                        
			drawTimeText(bestKills,0,100,11,24,accentColor);
		}
                if(gameMode==2){
			actors[0].setPalette(3);
			drawTimeText(positionBase+statValues[19],0,100,2,24,accentColor);
			actors[0].setPalette(2);
			drawTimeText(bestCombo,0,100,11,24,accentColor);
		}
		
		if(dirtyFlags!=0){
			graphics.setColor(accentColor);
			if(((dirtyFlags&8)!=0)&&((flashPhase&68)!=0))
			{
				fillClipped(28,1,6,6);
				actors[0].setPalette(3);
				// The lap is clamped to 1..goalDistance, so lap 0 shows 1 and lap 5 with
				// goalDistance 3 shows 3.
				drawString(""+Math.min(Math.max(player.lap, 1), goalDistance),28, 1,0);
				dirtyFlags&=~8;
			}
				
			if((gameMode==0)&&((dirtyFlags&0x10)!=0)&&((flashPhase&72)!=0))
			{
				fillClipped(28,11,6,6);
				currentSprite.paintFrame(graphics,25,0, 11,0);
				actors[0].setPalette(3);
				drawString(""+(laneIndex+1),28, 11,0);
				dirtyFlags&=~0x10;
			}else{
				// This branch runs whenever the place test fails, so the mode 3 counters are
				// repainted on every frame in which any dirty bit is set.
				if((gameMode==3)&&(itemKind==6)){
					actors[0].setPalette(3);
					fillClipped(85,2,20,7);
					drawString(""+bestLives+" / "+bestUnlock,85,2,20);
				}else{
					if((gameMode==3)&&(itemKind==7)){
							actors[0].setPalette(3);
							fillClipped(85,2,20,7);
							drawString(""+barrels+" / "+bestUnlock,85,2,20);
					}
				}
			}
			
			if((gameMode==0)&&((dirtyFlags&0x20)!=0)&&((flashPhase&72)!=0))
                        {
                            fillClipped(34,11,6,7);
				drawString("/ "+(checkpoint+1), 34,11,0);
				dirtyFlags&=~0x20;
			}
		}
		graphics.setColor(colorF);
                fillClipped(95,121,32,7);
                graphics.setColor(0);
		graphics.drawRect(95, 121, 32, 6);
		actors[0].setPalette(0);
		int x;
		int y;
		// Speed is in 12-bit fixed point and scaled by 3.6 or 2.2 depending on gameRunning. For
		// example, 40960 with gameRunning gives 40960*36/10 = 147456, and >>12 gives 36.
		y=(player.speed);
		if (y == 0) x = 0;
		else{
	                int t=(y*((gameRunning)?36:22)/10)>>12;
	                x=(t);
		}
		drawNumber(x, -1, 0, 0,109,121,24);
		drawStringById((gameRunning)?30:31,109,121,20);
		dirtyFlags&=~0x10000;
		// fuel gauge, blinking when above the warning level
		int r=20*BulletSprite.fuel/BulletSprite.fuelCapacity;
		if(r>6)
                {
			if((System.currentTimeMillis()%1000)<500)
                             currentSprite.paintFrame(graphics,29,12,122,0);
			else
                            currentSprite.paintFrame(graphics,0,12,122,0);
		} else
                        currentSprite.paintFrame(graphics,0,12,122,0);
                // Paints the empty part of the bar, from 17+r with width 20-r.
                drawColorLines(17+r,123,20-r,4,barColors[0]);
		
		// The overlay is drawn once per frame until pageOffset drops to zero or below.
		if(pageOffset>0)
		{
			pageOffset-=decayStep;
			graphics.setClip(0, 0, 128, 128);
			graphics.drawImage(backBuffer,9,34,0);
		}
		
		if(hasMessage()){
			// The prompt shows during the lower half of each 512-step cycle of flashTimer.
			if(((flashTimer&511)<=255)){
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
			// Text moves up one line height plus gap per loadResult. With loadResult 0 it starts
			// at y=4, and the clip to 23 rows hides the lines below.
			y=x-(loadResult*y);
			widget.setPalette(0);
			widget.drawText(backGraphics,loadKey,3,y,20);
		}
		
	}

    /**
     * Box height is 4+15*(iconY+1), so iconY 2 gives 49 with its top at (128-49)/2 = 39. A
     * 15-pixel black strip at the bottom holds the optional left and right labels, and the method
     * returns the top y.
     */
    private static int drawDialog(int iconY,int symbolLeft,int symbolRight){
    	int boxHeight;
    	boxHeight=4+(15*(iconY+1));
    	int r=(128-boxHeight)/2;
        drawGradientBar(graphics,3,r,122,boxHeight-15,boxHeight-15,0,10223616,2);
        graphics.setColor(0);
        fillRectangle(3,r+boxHeight-15,122,15);
        graphics.setColor(16777215);
        graphics.drawRect(3, r, 121, boxHeight-1);
        graphics.drawLine(3, r+boxHeight-15, 124, r+boxHeight-15);
        if(symbolLeft>=0)drawStringById(symbolLeft,116,r+boxHeight-7,10);
        if(symbolRight>=0)drawStringById(symbolRight,12,r+boxHeight-7,6);
		return r;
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
		// Wraps the text to 119 pixels, stores its line count in loadSlot and resets the scroll.
		loadSlot=Widget.countLines(loadKey=drawSprites[0].wrapText(str,119));
		loadResult=0;
	}
    private static boolean hasMessage(){
		if(loadKey==null)return false;
		return true;
	}
    private static void updateRace(int delta){
		int x;
		int y;
		// triggered is cleared before control and advance so that the mission checks below only
		// see events from this tick.
		inputConsumed=true;
		player.triggered=false;
                player.control(delta);
                player.advance(delta);

		if(hasExtra){
                        opponent.drive(delta);
                        opponent.advance(delta);
		}
                player.collide();
		// Bullets and the opponent move only while the player has not crashed.
		if(player.crashed==false){
			for(x=0;x<bulletPool.length;x++){
				if(bulletPool[x].active==false)continue;
                                bulletPool[x].move();
			}
                        if(hasExtra&&opponent.active){
                            opponent.collide();
                            opponent.move();
			}
		}
			
		// current place shown in the HUD
		if(hasExtra)
                {
			if((gameMode==4)&&(gameOver==false))
			{
                                if(opponent.active){
					laneIndex=0;
                                        if(opponent.distanceTo(player)>0)laneIndex++;
				}else laneIndex=1;
			}else if(gameOver==false){
				if((gameMode==0)||(gameMode==3))
				{
                                    // Modes 0 and 3 start from the opponent kind's table value and
                                    // add one when a running opponent is ahead.
                                    laneIndex=BulletSprite.kindTable[opponent.kind][2];
                                    if(opponent.active&&(opponent.crashed==false)&&(opponent.distanceTo(player)>0))laneIndex++;
				}else if(gameMode==1)
				{
					if(statValues[20]>=bonusCounters[0])
					{
						laneIndex=bonusCounters.length;
					}else {
						laneIndex=0;
					}
				}else if(gameMode==2)
				{
					// Scans thresholds from the top. With three entries, exceeding
					// bonusCounters[2] gives 0 and exceeding only [0] gives 2; if none is
					// exceeded, laneIndex keeps its last value.
					x=positionBase+statValues[19];
					for(int i22=bonusCounters.length-1;i22>=0;i22--){
						if(x>bonusCounters[i22]){
							laneIndex=bonusCounters.length-1-i22;
							break;
						}
					}
				}
			}
		}else laneIndex=0;
			
		if(lastPlace!=laneIndex){
			dirtyFlags|=0x10;
			lastPlace=laneIndex;
		}
		
		horizonY=65+(cameraZ>>1);
		
		// Eases toward the target by delta/4096 of the gap, with delta clamped to 0..4096, so
		// delta 2048 moves halfway. The result is then limited to ±150.
		rangeLevel+=((Math.min(Math.max(delta,0), 4096)*((-player.lateral>>4)-rangeLevel))>>12);
		x=150;
		if(Math.abs(rangeLevel)>x)rangeLevel=((rangeLevel>=0)?1:-1)*x;
		// Height follows five times faster than the lateral offset, with the same 4096 clamp.
		heightOffset+=((Math.min(Math.max(delta*5, 0), 4096)*(player.elevation-heightOffset))>>12);
		currentSegment=player.segment;
                // The camera sits 640+hudWidth units behind the player in 1024-unit segments. A
                // negative result wraps to the previous segment, and to the last one at index 0.
                pitch=player.segmentOffset-(640+hudWidth);
                if(pitch<0){
                    pitch+=1024;
                    currentSegment--;
                    if(currentSegment<0)currentSegment+=segmentCount;
                    carSpeed=-(angleX[player.segment]*player.segmentOffset)>>10;
                    x=carSpeed;
                    x=(BitReader.sin(512-x)<<10)>>12;
                    lastPlayerX=player.posX;
                    lastPlayerX-=x;
                    x=carSpeed+angleX[player.segment];
                    lastPlayerX-=(BitReader.sin(512-x)*player.segmentOffset)>>12;
		}else{
                    carSpeed=(angleX[player.segment]*(1024-player.segmentOffset))>>10;
                    x=carSpeed;
                    lastPlayerX=player.posX;
                    lastPlayerX-=(BitReader.sin(512-x)*player.segmentOffset)>>12;
		}
		lastPlayerX+=rangeLevel;
		// Camera pitch eases toward the segment's angleY at three times the delta rate.
		cameraX2+=((Math.min(Math.max(delta*3, 0), 4096)*(angleY[currentSegment]-cameraX2))>>12);
		x=angleX[player.segment]*player.segmentOffset;
		x=canBuy+(x>>10);
		x<<=5;
		// Masks the scaled heading into 0..2047 and maps it onto 0..127. For example, a masked
		// value of 1024 gives an image offset of 64.
		x=(x/rewardCount)&2047;
                x=(128*x)>>11;
		imageOffsetX=x;
		x=angleY[player.segment]*player.segmentOffset;
		x=canSell+(x>>10);
		y=((BitReader.sin(512-cameraX2)<<11)/rewardCount)>>12;
		y+=cameraZ;
		bonusPoints=baseLine+(x/rewardCount)+y;
		
		// Keeps the horizon below the 20-pixel header.
		if(bonusPoints<=20)
                    bonusPoints=21;


		// In mode 4 the opponent starts once it is within 80 units (after >>10) and takes the
		// player's current speed.
		if((gameMode==4)&&(opponent.active==false)){
			x=player.distanceTo(opponent)>>10;
			if(Math.abs(x)<80){
				opponent.active=true;
				opponent.speed=player.speed;
			}
		}
		
		// Mission scoring begins after the first lap is reached.
		if((gameMode==3)&&(player.lap>=1)){
			int xx=player.segment;
			x=player.jumped&&player.triggered?1:0;
			y=player.crashed&&player.triggered?1:0;
			switch(itemKind){
				case 2:
					if(x!=0){
						missionProgress++;
						showTimedMessage(BitReader.getText(33),4000);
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
					if(((scriptIndex!=-1)&&(xx==scriptTable[iconIndex][1+scriptIndex])) && (scriptTable[iconIndex][scriptIndex]!=-1)){
                                                showTimedMessage(formatMessage(BitReader.getText(34),new String[]{""+scriptTable[iconIndex][scriptIndex]}),4000);
					}
					if(
                                             (scriptIndex!=-1)&&(xx>scriptTable[iconIndex][2+scriptIndex])){
						if((3+scriptIndex)<scriptTable[iconIndex].length){
							scriptIndex+=3;
							if(scriptTable[iconIndex][scriptIndex]!=-1){
								bestLevel=degreesToFixed(scriptTable[iconIndex][scriptIndex]);
								boostAccum=0;
							}else{
								bestLevel=-1;
							}
							bestScore=scriptTable[iconIndex][1+scriptIndex];
							bestTime=scriptTable[iconIndex][2+scriptIndex];
						}else{
							scriptIndex=-1;
							bestScore=-1;
							bestTime=-1;
						}
					}
					// Scores at most once per window, because bestScore and bestTime are set to -1
					// after a hit.
					if((xx>=bestScore)&&(xx<bestTime)&&(scriptTable[iconIndex][scriptIndex]!=-1)&((player.speed)>=bestLevel))
					{
						missionProgress++;
						pickupCounts[scriptIndex/3]++;
						showTimedMessage(BitReader.getText(32),4000);
						addBoost();
						bestScore=-1;
						bestTime=-1;
					}
					break;
				}
				case 6:
					// extraC marks each trap as 0 untouched, 1 counted or 2 missed, so passing it
					// again cannot change the totals twice. Kind 7 swaps which enemyLimits value
					// counts as good.
					if((scriptIndex!=-1)&&(activeTrap!=-1)){
						int asdw=extraA[activeTrap];
						int asdi=enemyLimits[activeTrap];
						if((asdw==xx)&&(asdi==1)){
							showTimedMessage(BitReader.getText(35),4000);
							addBoost();
							if(extraC[activeTrap]==0){
								bestLives++;
								missionProgress++;
							}
							extraC[activeTrap]=1;
						}else if((asdw==xx)&&(asdi==0)){
							showTimedMessage(BitReader.getText(36),4000);
							if(extraC[activeTrap]==1){
								bestLives--;
								missionProgress--;
							}
							if(extraC[activeTrap]!=2)
							{
								barrels++;
							}
							extraC[activeTrap]=2;
						}
						if(bestLives==bestUnlock)
						{
							scriptIndex=-1;
						}
					}
					break;
				case 7:
					if((scriptIndex!=-1)&&(activeTrap!=-1)){
						int asdd=extraA[activeTrap];
						int asdw=enemyLimits[activeTrap];
						if((asdd==xx)&&(asdw==0)){
							showTimedMessage(BitReader.getText(37),4000);
							addBoost();
							if(extraC[activeTrap]==0){
								barrels++;
								missionProgress++;
							}
							extraC[activeTrap]=1;
						}else if((asdd==xx)&&(asdw==1)){
							showTimedMessage(BitReader.getText(38),4000);
							if(extraC[activeTrap]==1){
								barrels--;
								missionProgress--;
							}
							if(extraC[activeTrap]!=2){
								bestLives++;
							}
							extraC[activeTrap]=2;
						}
						if(barrels==bestUnlock)
						{
							scriptIndex=-1;
						}
					}
					break;
			}
			
			if(player.lap>1){
				flagK=isObjectiveMet();
				requestRedraw();
				
			}else if(0L>0L&&System.currentTimeMillis()>=0L){
				flagK=isObjectiveMet();
				requestRedraw();
			}
		}
			
		// introProgress rises 3 per tick to 1000, about 334 ticks. At full it raises speed limit 1
		// to 120% of limit 2 and starts the boost once, except in modes 1 and 2. Before that the
		// limits match and any active boost is ended.
		introProgress+=3;
		if(introProgress>=1000){
			player.speedLimits[1]=(120*player.speedLimits[2])/100;
			introProgress=1000;
			if((gameMode==2)||(gameMode==1)||(BulletSprite.boosted))
                            return;
                        BulletSprite.boosted=true;
                        startTimer();
                        return;
		}
		if(introProgress<0)introProgress=0;
		player.speedLimits[1]=player.speedLimits[2];
		if((gameMode==2)||(gameMode==1)||(BulletSprite.boosted==false))return;
                BulletSprite.endBoost();
	}

}
