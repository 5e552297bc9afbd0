/*
 * Renders one frame of a pseudo-3D road onto a 128-pixel-wide screen from per-segment track
 * tables. drawRoad works in three passes. First it walks eight track segments ahead of the camera
 * and projects each one into screen position, width and scale, kept in shared static arrays. Then
 * it paints the backdrop and paints road, walls and roadside strips row by row from near to far,
 * narrowing a visible window as it goes. Last it draws decorations and sprites from far to near,
 * followed by weather particles and streak lines. All state lives in static fields, so graphics
 * must be set before drawRoad runs, and values stored at index 8 carry over into the next frame.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one camera, track and sprite set. drawRoad reads
 * and writes these fields directly and takes no parameters.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
    /**
     * drawRoad reads this sprite's segment, altitude, lap and speed for the camera lift, the
     * weather choice and particle drift, and passes it to sortSprite after the pool and the
     * opponent.
     */
    static BulletSprite player;
    static BulletSprite opponent;
    /**
     * Every entry is handed to sortSprite once per frame, before the opponent and the player.
     */
    private static BulletSprite[] bulletPool;
    /**
     * Number of equal lanes a row's width is split into. Lane counts from angleZ are compared
     * against it, and it is a divisor only on paths where it is known to exceed the blocked lane
     * count.
     */
    static byte bitCount;
    /**
     * Target of every fill, line and image call in drawRoad. It starts null, so it must be
     * assigned before a frame is drawn.
     */
    static Graphics graphics = null;
    /**
     * Together with a positive attackTimers[8], forces the backdrop image pass at the start of the
     * second stage.
     */
    private static boolean needsRedraw2;
    private static Image logoImage;
    private static int colorB;
    private static int colorC;
    private static int colorD;
    private static int colorE;
    private static int imageOffsetX;
    /**
     * Used as the screen row at which hudImage's top edge is drawn and down to which accentColor
     * fills from row 20.
     */
    private static int bonusPoints;
    /**
     * Per-row projection scale in 12-bit fixed point, (cameraY << 12) / depth. A zero marks a row
     * that was not projected, and shape commands check for it before using the row.
     */
    private static int[] hitBoxes;
    /**
     * Per-row left edge of the visible window when that row was painted. The road scanlines clip
     * their left end against it.
     */
    private static int[] hitTimers;
    private static int[] attackFrames;
    /**
     * Per-row width of the visible window. Index 8 holds the final width from the last frame and
     * decides whether the backdrop pass runs.
     */
    private static int[] attackTimers;
    private static int[] effectX;
    private static int[] effectY;
    /**
     * Per-row projected road width in pixels, clamped to the range -150 to 800. A zero means the
     * row lies behind the near plane and is skipped.
     */
    private static int[] effectTimers;
    private static int[][] tileMap;
    private static int cameraX;
    private static int cameraZ;
    private static int lastPlayerX;
    private static int heightOffset;
    private static Image hudImage;
    private static int fogStart;
    private static int[] cellWidths;
    /**
     * Per-row count of entries in bulletSlots. drawRoad zeroes the first eight each frame before
     * sortSprite runs, then draws that many entries per row.
     */
    private static short[] activeCounts;
    private static BulletSprite[][] bulletSlots;
    private static short[] bulletCounts;
    private static boolean gameRunning = false;
    private static int[] tileIndices;
    private static int gameState;
    private static int currentSegment;
    private static int lastSegment;
    private static int colSize;
    private static int colorMode;
    private static int colorG;
    private static int extraF;
    /**
     * Screen row onto which world height 0 projects. Every projected y is horizonY minus the
     * scaled height.
     */
    static int horizonY;
    private static int colStart;
    private static int pitch;
    private static int cameraX2;
    /**
     * Roadside blocks: cellShorts gives the world width, cellShortsB the height and cellValues the
     * base colour of each shape.
     */
    private static int[] cellValues;
    private static short[] cellShorts;
    private static short[] cellShortsB;
    private static int grassColorA;
    private static int grassColorB;
    private static int colorEven;
    private static int accentColor;
    private static int colorI;
    /**
     * Five pairs of a random angle (0 to 2048) and a random length bonus (0 to 50), refreshed
     * every frame while infoShown is set, for the radial streak lines.
     */
    private static int[][] slotRanges = new int[5][2];
    private static boolean hasExtra;
    private static boolean inputConsumed;
    static boolean gameOver;
    static boolean infoShown;
    /**
     * Weather tables indexed by dataBuffer[1] and dataBuffer[2]. Each is a flat int array of
     * triples scanned in order.
     */
    private static int[][][] brickLayers;
    private static int[] colorsA;
    private static int[] colorsB;
    /**
     * particleX and particleY are world offsets relative to a row's centre and height. A negative
     * particleY or an off-screen x makes the particle eligible for respawn.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleColorIndex;
    private static byte[] particleVx;
    private static byte[] particleVy;
    static int carSpeed;
    /**
     * Acts as the projection factor: a depth d gives a scale of (cameraY << 12) / d. For example,
     * cameraY 256 at depth 1024 gives 1024, so a world x of 400 lands at 64 + 100 = 164.
     */
    static int cameraY;
    /**
     * Lowest screen row still free for road painting. Each painted row moves it up so that farther
     * rows never paint over nearer ones. drawRoad reads the previous frame's value in the backdrop
     * pass before resetting it to 128.
     */
    private static int clipBottom;
    /**
     * Length of the per-segment tables. Segment indices wrap to 0 on reaching it, so the track
     * loops.
     */
    static int segmentCount;
    /**
     * Half the road width in world units. Row x values are road centres, so the left edge is x -
     * mapWidth. It must be nonzero because the wide-row clamp divides by mapWidth << 1.
     */
    static int mapWidth;
    /**
     * Only entries 5 and 6 are read here. They are the row widths below and above which road
     * colours fade toward colorD and colorC.
     */
    private static int[] widthLimits;
    private static boolean paused = false;
    private static byte[] dataBuffer;
    private static int[] edgeIds;
    /**
     * Bitmap decorations: chunkShorts gives the world x offset and chunkBytes the frame number,
     * which also indexes edgeIds for the height offset.
     */
    static byte[] chunkBytes;
    static short[] chunkShorts;
    /**
     * Per-segment decoration code: the top nibble selects the kind (0x1000 bitmap, 0x2000 block,
     * 0x3000 vector shape), 0x800 mirrors it, and the low 11 bits pick the shape.
     */
    static short[] bossShorts;
    /**
     * Per-segment flags: the top two bits select tunnel walls (0x80) or roadside strips (0x40),
     * bit 0x20 restarts wall and strip tracking, and the low bits choose sides or strip kind.
     */
    static byte[] bossBytes;
    /**
     * Per-segment heading change, added to the running angle as the projection walks forward.
     */
    static int[] angleX;
    /**
     * Per-segment slope. cameraX2 is subtracted from it to get the slope relative to the camera.
     */
    static int[] angleY;
    /**
     * Per-segment lane mask: bits 2-3 give the blocked lanes on the left and bits 4-5 the blocked
     * lanes on the right, each 0 to 3.
     */
    static byte[] angleZ;
    private static byte[] groupSizes;
    /**
     * Vector shapes: animFrames[shape] holds groupSizes[shape] commands. The first element of each
     * command is its type: 0 colour, 1 box, 2 triangle, 3 line.
     */
    private static short[][][] animFrames;
    private static int[] indexTable;
    /**
     * Roadside strip kinds: animFrames2 gives two alternating colours, indexTable the strip's
     * world width, and animStates bit 0 and bit 1 say whether it lines the left or the right side.
     */
    private static int[][] animFrames2;
    private static byte[] animStates;
    /**
     * jumpTable through rotateTable hold, per projected row, the segment index, world x (centre),
     * depth, world y, the three step components and the heading. They are filled by the first loop
     * and read by the later passes.
     */
    static int[] jumpTable;
    static int[] carIds;
    static int[] frictionTable;
    static int[] bounceTable;
    static int[] dashTable;
    static int[] curveX;
    static int[] curveY;
    static int[] rotateTable;
    private static byte[] levelBytes;
    private static boolean blockInput;
    private static boolean needsRedraw;
    private static int hudWidth;
    private static int roadColor;
    private static int laneColor;
    private static int currentSegment2;
    private static int colorCount;
    
    /**
     * Draws the whole 3D scene into graphics, inside the band from row 20 to row 128. Its result
     * is both the painted pixels and the per-row arrays, index 8 values and clipBottom left for
     * the next frame and for the drawing helpers it calls.
     */
    private static void drawRoad() {
        int lastX = 0;
        int lastDepth = 0;
        int lastY = 0;
        // The walk starts at currentSegment with carSpeed as its initial heading. Start x and
        // depth are negated from the player position and pitch, so the camera sits at the origin.
        int segment = GameScreen.currentSegment;
        int angle = GameScreen.carSpeed;
        int slope = GameScreen.angleY[segment] - GameScreen.cameraX2;
        int worldX = -GameScreen.lastPlayerX;
        int worldZ = -GameScreen.pitch;
        final int startY = -GameScreen.cameraX;
        // The camera is raised by the player's altitude weighted by the sine-table value at 512
        // minus the player segment's relative slope. When the player's segment differs from
        // currentSegment, another quarter of that segment's value is added, because << 10 >> 12
        // divides by 4.
        int lift = GameScreen.player.altitude * BitReader.sin(512 - (GameScreen.angleY[GameScreen.player.segment] - GameScreen.cameraX2)) >> 12;
        if (GameScreen.player.segment != GameScreen.currentSegment) {
            lift += BitReader.sin(512 - (GameScreen.angleY[GameScreen.currentSegment] - GameScreen.cameraX2)) << 10 >> 12;
        }
        int worldY = startY - (lift + GameScreen.heightOffset);
        // Full road width in world units, since mapWidth is the half width.
        final int roadWidth = GameScreen.mapWidth << 1;
        // project the next eight road rows into screen space
        int step;
        // Projects eight segments. Each step records the segment's start point and direction, then
        // advances by the direction components scaled by 1024/4096. The arrays therefore need a
        // ninth entry for the far end handled after the loop.
        for (step = 0; step < 8; ++step) {
            GameScreen.activeCounts[step] = 0;
            GameScreen.bulletCounts[step] = 0;
            final int dx = -BitReader.sin(512 - angle);
            GameScreen.rotateTable[step] = angle;
            final int dz = BitReader.sin(angle) * BitReader.sin(slope) >> 12;
            final int dy = BitReader.sin(512 - slope);
            GameScreen.jumpTable[step] = segment;
            GameScreen.carIds[step] = worldX;
            GameScreen.frictionTable[step] = worldZ;
            GameScreen.bounceTable[step] = worldY;
            GameScreen.dashTable[step] = dx;
            GameScreen.curveX[step] = dz;
            GameScreen.curveY[step] = dy;
            // Start of this row's left edge, and the pre-step position, kept so the row can be
            // clipped against the near plane.
            int prevX = worldX - GameScreen.mapWidth;
            int prevZ = worldZ;
            int prevY = worldY;
            worldX += dx << 10 >> 12;
            worldZ += dz << 10 >> 12;
            worldY += dy << 10 >> 12;
            lastX = worldX - GameScreen.mapWidth;
            lastDepth = worldZ;
            lastY = worldY;
            // Both cleared first so that a row whose far end never passes depth 500 stays marked
            // as not visible.
            GameScreen.effectTimers[step] = 0;
            GameScreen.hitBoxes[step] = 0;
            if (lastDepth >= 500) {
                // When only the far end is past depth 500, the near end is slid along the segment
                // to depth 500. For example, prevZ 300 and lastDepth 700 give a factor of 200/400,
                // so x and y move halfway.
                if (prevZ < 500) {
                    // clip the row against the near plane
                    prevX = (lastX - prevX) * (500 - prevZ) / (lastDepth - prevZ) + prevX;
                    prevY = (lastY - prevY) * (500 - prevZ) / (lastDepth - prevZ) + prevY;
                    prevZ = 500;
                }
                // Depth is at least 500 here, so the division is always defined.
                final int scale = (GameScreen.cameraY << 12) / prevZ;
                final int screenY = GameScreen.horizonY - (prevY * scale >> 12);
                int screenX = 64 + (prevX * scale >> 12);
                int width = roadWidth * scale >> 12;
                // Rounds screen y up to an even row, since the road is painted in 2-pixel scanline
                // pairs: 37 becomes 38, and 38 stays 38.
                final int evenY = screenY + 1 & ~1;
                // Widths are clamped. For a very negative width, half the excess is applied to the
                // left edge.
                if (width < -150) {
                    screenX += width - -150 >> 1;
                    width = -150;
                }
                else if (width > 800) {
                    // Shrinks a row wider than 800 back to 800 while moving its left edge. Half
                    // the excess keeps the centre, and the rest shifts with lastPlayerX. For
                    // example, width 1000 with lastPlayerX 0 gives excess 200 and moves the left
                    // edge right by 100.
                    final int excess = width - 800;
                    screenX += (excess >> 1) + excess * GameScreen.lastPlayerX / (GameScreen.mapWidth << 1);
                    width = 800;
                }
                GameScreen.effectX[step] = screenX;
                GameScreen.effectY[step] = evenY;
                GameScreen.effectTimers[step] = width;
                GameScreen.hitBoxes[step] = scale;
            }
            // Wraps to segment 0 so the projection continues across the track's start.
            if (++segment >= GameScreen.segmentCount) {
                segment = 0;
            }
            angle += GameScreen.angleX[segment];
            slope = GameScreen.angleY[segment] - GameScreen.cameraX2;
        }
        // Projects the far end of the eighth row into slot 8, so row 7 has a top edge to
        // interpolate toward. Zero depth is excluded to avoid a division by zero, and this slot is
        // not clamped at 800.
        if (lastDepth != 0) {
            final int scale = (GameScreen.cameraY << 12) / lastDepth;
            final int screenY = GameScreen.horizonY - (lastY * scale >> 12);
            int screenX = 64 + (lastX * scale >> 12);
            int width = roadWidth * scale >> 12;
            final int evenY = screenY + 1 & ~1;
            GameScreen.carIds[step] = worldX;
            GameScreen.frictionTable[step] = worldZ;
            GameScreen.bounceTable[step] = worldY;
            if (width < -150) {
                screenX += width - -150 >> 1;
                width = -150;
            }
            GameScreen.effectX[step] = screenX;
            GameScreen.effectY[step] = evenY;
            GameScreen.effectTimers[step] = width;
            GameScreen.hitBoxes[step] = scale;
        }
        else {
            GameScreen.effectTimers[step] = 0;
        }
        // attackTimers[8] and clipBottom still hold the previous frame's values here. The backdrop
        // is drawn only when the last frame left visible sky, or when needsRedraw2 forces it.
        if (GameScreen.attackTimers[8] > 0 || GameScreen.needsRedraw2) {
            int height = GameScreen.hudImage.getHeight();
            int bottom;
            if ((bottom = GameScreen.bonusPoints + height) > GameScreen.clipBottom) {
                height = GameScreen.clipBottom - GameScreen.bonusPoints;
                bottom = GameScreen.clipBottom;
            }
            // Fills from row 20 down to the image top, or down to clipBottom if that comes first.
            if (GameScreen.bonusPoints > 20) {
                GameScreen.graphics.setColor(GameScreen.accentColor);
                GameScreen.graphics.fillRect(0, 20, 128, Math.min(GameScreen.bonusPoints, GameScreen.clipBottom) - 20);
            }
            GameScreen.graphics.setColor(GameScreen.colorB);
            // The image is drawn at imageOffsetX and again 128 pixels to its left, so a horizontal
            // scroll wraps without a gap. The clip then returns to the 20-to-128 band.
            if (height > 0) {
                GameScreen.graphics.setClip(0, GameScreen.bonusPoints, 128, height);
                GameScreen.graphics.drawImage(GameScreen.hudImage, GameScreen.imageOffsetX, GameScreen.bonusPoints, 20);
                GameScreen.graphics.drawImage(GameScreen.hudImage, GameScreen.imageOffsetX - 128, GameScreen.bonusPoints, 20);
                GameScreen.graphics.setClip(0, 20, 128, 108);
            }
            // Below the image, colorD fills whatever the previous road left uncovered.
            if (bottom < GameScreen.clipBottom) {
                GameScreen.graphics.setColor(GameScreen.colorD);
                GameScreen.graphics.fillRect(0, bottom, 128, GameScreen.clipBottom - bottom);
            }
        }
        // These carry between rows: lane counts of the previous row, wall or strip edges, whether
        // a wall or strip run has started, and which sides it covers.
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        boolean edgeStarted = false;
        boolean leftWall = false;
        boolean rightWall = false;
        int segment2 = GameScreen.currentSegment;
        // Starts the visible window at the full band: bottom 128, left 0, width 128. Rows only
        // shrink it.
        GameScreen.clipBottom = 128;
        int topY = 128;
        int left = 0;
        int spanWidth = 128;
        int right = 128;
        GameScreen.graphics.setColor(16711680);
        // Rows run from nearest (0) to farthest (7), so nearer rows claim the screen first and
        // farther rows are clipped to what remains.
        for (int row = 0; row < 8; ++row) {
            boolean leftDone = false;
            boolean rightDone = false;
            // Unprojected rows still advance segment2 so that it stays aligned with jumpTable.
            if (GameScreen.effectTimers[row] == 0) {
                if (++segment2 >= GameScreen.segmentCount) {
                    segment2 = 0;
                }
            }
            else {
                // Saves the window as it stood before this row, for use when clipping this row's
                // road scanlines.
                GameScreen.attackFrames[row] = topY;
                GameScreen.hitTimers[row] = left;
                GameScreen.attackTimers[row] = spanWidth;
                final int x0 = GameScreen.effectX[row];
                final int y0 = GameScreen.effectY[row];
                final int w0 = GameScreen.effectTimers[row];
                final int x1 = GameScreen.effectX[row + 1];
                int y1 = GameScreen.effectY[row + 1];
                final int w1 = GameScreen.effectTimers[row + 1];
                // Open road edges are found by cutting the blocked lanes off each end of the full
                // width.
                final int leftLanes = GameScreen.angleZ[segment2] >> 2 & 0x3;
                final int rightLanes = GameScreen.angleZ[segment2] >> 4 & 0x3;
                int roadX0;
                int roadX1;
                int roadW0;
                int roadW1;
                // No blocked lanes: the drivable area is the full width.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadX0 = x0;
                    roadX1 = x1;
                    roadW0 = w0;
                    roadW1 = w1;
                }
                else if (leftLanes + rightLanes >= GameScreen.bitCount) {
                    // Every lane blocked: the open area collapses to zero width at the road's
                    // centre.
                    roadX0 = x0 + (w0 >> 1);
                    roadX1 = x1 + (w1 >> 1);
                    roadW0 = 0;
                    roadW1 = 0;
                }
                else {
                    // For example, w0 120 with bitCount 4, leftLanes 1 and rightLanes 1 gives
                    // lane0 30, so the area starts 30 pixels in and is 60 wide.
                    final int lane0 = w0 / GameScreen.bitCount;
                    final int lane1 = w1 / GameScreen.bitCount;
                    final int skip0 = lane0 * leftLanes;
                    final int skip1 = lane1 * leftLanes;
                    roadX0 = x0 + skip0;
                    roadW0 = w0 - (skip0 + lane0 * rightLanes);
                    roadX1 = x1 + skip1;
                    roadW1 = w1 - (skip1 + lane1 * rightLanes);
                }
                // A change in lane layout ends the current wall or strip run, so the next one
                // starts afresh at the screen edge.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    edgeStarted = false;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                final byte flags = GameScreen.bossBytes[segment2];
                // Paints only rows whose near end is at or below row 20 and whose far end is at or
                // above row 128, so the row lies in the band.
                if (y0 >= 20 && y1 <= 128) {
                    if ((flags & 0xC0) == 0x80) {
                        // tunnel walls
                        if (!edgeStarted) {
                            // Wall sides are taken from flags only at the start of a run and then
                            // kept for the following rows.
                            leftWall = (flags & 0x1) != 0x0;
                            rightWall = (flags & 0x2) != 0x0;
                        }
                        // Alternates two colours by segment parity, giving banded walls. Grass and
                        // strips use the same rule.
                        final int wallColor = ((segment2 & 0x1) == 0x0) ? GameScreen.colorEven : GameScreen.colorI;
                        GameScreen.graphics.setColor(wallColor);
                        final int wallBottom = GameScreen.clipBottom;
                        // The left wall fills from the screen edge (or the window's left) to the
                        // open area's left edge, and the window's left edge then moves to where
                        // the wall ends.
                        if (leftWall) {
                            int from;
                            int to;
                            if (roadX0 < roadX1) {
                                from = roadX0;
                                to = roadX1;
                            }
                            else {
                                from = roadX1;
                                to = roadX0;
                                // When the far edge lies left of the near edge, this row's saved
                                // window is widened to start at the nearer edge.
                                if (roadX0 > left) {
                                    GameScreen.attackTimers[row] += GameScreen.hitTimers[row] - to;
                                    GameScreen.hitTimers[row] = to;
                                }
                            }
                            if (to > right) {
                                to = right;
                            }
                            if (to > left) {
                                // The first row of a run, or row 0, extends the wall to the screen
                                // edge so no gap remains at the side.
                                if (!edgeStarted || row == 0) {
                                    from = 0;
                                }
                                if (from < left) {
                                    from = left;
                                }
                                GameScreen.graphics.fillRect(from, 20, to - from, wallBottom - 20);
                                // Narrows the window: left moves to the wall's inner edge, and
                                // spanWidth loses the same amount.
                                spanWidth += left - to;
                                left = to;
                            }
                            leftDone = true;
                        }
                        // Mirror of the left wall: fills from the open area's right edge to the
                        // window's right, then cuts spanWidth back to that edge.
                        if (rightWall) {
                            int to = roadX0 + roadW0;
                            int from;
                            // The nearer and farther right edges are ordered. When swapped and
                            // still inside the window, this row's saved width is reduced to the
                            // near edge.
                            if ((from = roadX1 + roadW1) > to) {
                                final int swap = to;
                                to = from;
                                from = swap;
                                if (swap < right) {
                                    GameScreen.attackTimers[row] = from - GameScreen.hitTimers[row];
                                }
                            }
                            if (from < left) {
                                from = left;
                            }
                            if (from < right) {
                                if (!edgeStarted || row == 0) {
                                    to = 128;
                                }
                                if (to > right) {
                                    to = right;
                                }
                                GameScreen.graphics.fillRect(from, 20, to - from, wallBottom - 20);
                                spanWidth = from - left;
                            }
                            rightDone = true;
                        }
                        // Later rows of the same run keep the wall sides chosen above and do not
                        // extend to the screen edge.
                        edgeStarted = true;
                    }
                    // The right side of the window is always derived from left plus spanWidth
                    // after any wall changes.
                    right = left + spanWidth;
                    // A far end that projects below its near end (the road falling away) paints
                    // nothing. It only lowers the window's top for this row.
                    if (y0 < y1) {
                        if (y0 < topY) {
                            topY = y0 + 1;
                        }
                        GameScreen.attackFrames[row] = topY;
                    }
                    else if (y0 >= y1) {
                        int scanY = y0;
                        // The starting scanline is pulled above clipBottom so that nearer, already
                        // painted rows are not overdrawn. It is capped at 126, the last 2-pixel
                        // pair.
                        if (y0 >= GameScreen.clipBottom) {
                            scanY = GameScreen.clipBottom - 2;
                        }
                        else if (scanY >= 128) {
                            scanY = 126;
                        }
                        // The far end is clamped to row 20, the top of the play band.
                        if (y1 < 20) {
                            y1 = 20;
                        }
                        // Painting needs at least one scanline pair and a window of positive
                        // width.
                        if (scanY >= y1 && GameScreen.attackTimers[row] > 0) {
                            final int grassColor = ((segment2 & 0x1) == 0x0) ? GameScreen.grassColorA : GameScreen.grassColorB;
                            if ((flags & 0xC0) == 0x40) {
                                // roadside strips
                                final int kind = flags & 0xF;
                                // Strip colour alternates per segment, and strip width comes from
                                // the strip kind.
                                final int sideColor = GameScreen.animFrames2[kind][segment2 & 0x1];
                                final int sideWidth = GameScreen.indexTable[kind];
                                final int nextScale = GameScreen.hitBoxes[row + 1];
                                // At the start of a strip run, this row's near-end outer edges are
                                // placed one projected strip width outside the open area, and the
                                // sides to draw are taken from animStates.
                                if (!edgeStarted) {
                                    leftWall = false;
                                    rightWall = false;
                                    final byte sides = GameScreen.animStates[kind];
                                    // Projected strip width at this row: for example, sideWidth
                                    // 200 with scale 2048 gives 100 pixels.
                                    final int margin = sideWidth * GameScreen.hitBoxes[row] >> 12;
                                    if ((sides & 0x1) != 0x0) {
                                        leftEdge = roadX0 - margin;
                                        leftWall = true;
                                    }
                                    if ((sides & 0x2) != 0x0) {
                                        rightEdge = roadX0 + roadW0 + margin;
                                        rightWall = true;
                                    }
                                    edgeStarted = true;
                                }
                                // Strip width projected at the next row's scale, used for this
                                // row's far edge.
                                final int nextMargin = sideWidth * nextScale >> 12;
                                int leftLimit = 0;
                                // With no open area at either end, the strip colour fills the
                                // whole row band.
                                if (roadW0 == 0 && roadW1 == 0) {
                                    GameScreen.graphics.setColor(sideColor);
                                    GameScreen.graphics.fillRect(0, y1, 128, y0 - y1);
                                    leftDone = true;
                                    rightDone = true;
                                }
                                else {
                                    if (leftWall) {
                                        final int oldEdge = leftEdge;
                                        final int newEdge;
                                        // The far edge becomes the stored edge, so the next row's
                                        // strip starts exactly where this one ends.
                                        leftEdge = newEdge = roadX1 - nextMargin;
                                        final int fillColor = sideColor;
                                        final int shoulderColor = grassColor;
                                        final int clipLeft = left;
                                        final int topRow = y1;
                                        final int bottomRow = y0;
                                        final int nearEdge = roadX1 + 4;
                                        final int farEdge = roadX0 + 4;
                                        int topX = newEdge;
                                        int bottomX = oldEdge;
                                        int bottomCutY = bottomRow;
                                        int cornerX;
                                        int cornerY;
                                        int apexX;
                                        // When the far edge lies right of the near edge, the
                                        // slanted side runs to the lower left. If it crosses the
                                        // window's left, the crossing row is computed: topRow 60,
                                        // bottomRow 80, topX 30, bottomX 10 and clipLeft 20 give a
                                        // cut at 71.
                                        if (topX > bottomX) {
                                            if (bottomX < clipLeft) {
                                                bottomCutY = topRow + (bottomRow - topRow) * (clipLeft - topX) / (bottomX - topX) + 1;
                                                bottomX = clipLeft;
                                            }
                                            cornerX = bottomX;
                                            cornerY = topRow;
                                            apexX = topX;
                                        }
                                        else {
                                            if (topX < clipLeft) {
                                                topX = clipLeft;
                                            }
                                            cornerX = topX;
                                            cornerY = bottomRow;
                                            apexX = bottomX;
                                        }
                                        int max;
                                        // The shoulder rectangle is filled only when the road edge
                                        // plus 4 lies inside the window. Then the slanted part is
                                        // drawn with drawSprite using the three corner points, and
                                        // the strip colour fills from the window's left to the
                                        // corner.
                                        if ((max = Math.max(farEdge, nearEdge)) > clipLeft) {
                                            if (max > apexX) {
                                                GameScreen.graphics.setColor(shoulderColor);
                                                GameScreen.graphics.fillRect(cornerX, topRow, max - cornerX, bottomRow - topRow);
                                            }
                                            GameScreen.graphics.setColor(fillColor);
                                            if (apexX > clipLeft) {
                                                drawSprite(bottomX, bottomCutY, topX, topRow, cornerX, cornerY);
                                            }
                                            if (cornerX > clipLeft) {
                                                GameScreen.graphics.fillRect(clipLeft, topRow, cornerX - clipLeft, bottomRow - topRow);
                                            }
                                        }
                                        leftDone = true;
                                        // Lowest x the right strip's shoulder may start at, so it
                                        // never paints over the left strip.
                                        leftLimit = Math.max(roadX0, roadX1);
                                    }
                                    // Mirror of the left strip, using the right edges and the
                                    // window's right side.
                                    if (rightWall) {
                                        final int oldEdge = rightEdge;
                                        final int newEdge;
                                        rightEdge = newEdge = roadX1 + roadW1 + nextMargin;
                                        final int fillColor = sideColor;
                                        final int shoulderColor = grassColor;
                                        final int clipRight = right;
                                        final int minLeft = leftLimit;
                                        final int topRow = y1;
                                        final int bottomRow = y0;
                                        final int nearEdge = roadX1 + roadW1 - 4;
                                        final int farEdge = roadX0 + roadW0 - 4;
                                        int topX = newEdge;
                                        int bottomX = oldEdge;
                                        int bottomCutY = bottomRow;
                                        int cornerX;
                                        int apexX;
                                        int cornerY;
                                        // When the far edge lies left of the near edge, the slant
                                        // runs to the lower right, and a near edge past the
                                        // window's right is cut at the row where it crosses.
                                        if (topX < bottomX) {
                                            if (bottomX > clipRight) {
                                                bottomCutY = topRow + (bottomRow - topRow) * (clipRight - topX) / (bottomX - topX) + 1;
                                                bottomX = clipRight;
                                            }
                                            cornerX = bottomX;
                                            apexX = topX;
                                            cornerY = topRow;
                                        }
                                        else {
                                            if (topX > clipRight) {
                                                topX = clipRight;
                                            }
                                            cornerX = topX;
                                            apexX = bottomX;
                                            cornerY = bottomRow;
                                        }
                                        int min;
                                        // The shoulder starts 4 pixels inside the road's right
                                        // edge and is clamped to minLeft before filling up to the
                                        // corner.
                                        if ((min = Math.min(farEdge, nearEdge)) < clipRight) {
                                            if (min < apexX) {
                                                GameScreen.graphics.setColor(shoulderColor);
                                                if (min < minLeft) {
                                                    min = minLeft;
                                                }
                                                GameScreen.graphics.fillRect(min, topRow, cornerX - min, bottomRow - topRow);
                                            }
                                            GameScreen.graphics.setColor(fillColor);
                                            if (apexX < clipRight) {
                                                drawSprite(bottomX, bottomCutY, topX, topRow, cornerX, cornerY);
                                            }
                                            if (cornerX < clipRight) {
                                                GameScreen.graphics.fillRect(cornerX, topRow, clipRight - cornerX, bottomRow - topRow);
                                            }
                                        }
                                        rightDone = true;
                                    }
                                }
                            }
                            // Where no wall or strip covered a side, grass fills from the window
                            // edge to 4 pixels past the road edge. The road lines drawn afterwards
                            // then overlap it with no gap.
                            if (!leftDone) {
                                final int min = Math.min(Math.max(roadX0, roadX1) + 4, right);
                                if (left < min) {
                                    GameScreen.graphics.setColor(grassColor);
                                    GameScreen.graphics.fillRect(left, y1, min - left, y0 - y1);
                                }
                            }
                            if (!rightDone) {
                                // Right-side grass starts 4 pixels inside the narrower right road
                                // edge and never left of the window.
                                final int max = Math.max(Math.min(roadX0 + roadW0, roadX1 + roadW1) - 4, left);
                                if (right > max) {
                                    GameScreen.graphics.setColor(grassColor);
                                    GameScreen.graphics.fillRect(max, y1, right - max, y0 - y1);
                                }
                            }
                            // 16.16 fixed-point interpolation of road position and width per scanline
                            final int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
                            // In this branch y1 <= y0, so y1 - y0 - 1 is at most -1 and never
                            // zero. For example, x0 10, x1 40, y0 100 and y1 80 give a step of
                            // about -1.43 pixels per row, so stepping up two rows adds about 2.86.
                            final int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
                            // Starts interpolation at scanY, which may already be above y0 because
                            // of clipping.
                            int rowX = (x0 << 16) + (scanY - y0) * stepX;
                            int rowW = (w0 << 16) + (scanY - y0) * stepW;
                            // Scanlines go up two rows at a time, so each loop moves by two steps.
                            final int stepX2 = stepX << 1;
                            final int stepW2 = stepW << 1;
                            // When every lane is blocked, no road lines are drawn and clipBottom
                            // jumps straight to the far end.
                            if (leftLanes + rightLanes < GameScreen.bitCount) {
                                // Paints bottom-up in 2-pixel lines from scanY to the far end.
                                while (scanY >= y1) {
                                    final int lineWidth;
                                    final int fullWidth = lineWidth = rowW >> 16;
                                    final int lineX = rowX >> 16;
                                    // Each line's open area is recomputed from its own
                                    // interpolated width, as in the per-row split.
                                    final int leftSkip = lineWidth / GameScreen.bitCount * leftLanes;
                                    int drawX = lineX + leftSkip;
                                    int drawW = fullWidth - (leftSkip + lineWidth / GameScreen.bitCount * rightLanes);
                                    // The line is clipped to this row's saved window using the
                                    // left edge and width recorded before walls narrowed it.
                                    final int overLeft = drawX - GameScreen.hitTimers[row];
                                    final int laneStart = drawX;
                                    if (overLeft < 0) {
                                        drawW += overLeft;
                                        drawX = GameScreen.hitTimers[row];
                                    }
                                    final int overRight;
                                    if ((overRight = GameScreen.hitTimers[row] + GameScreen.attackTimers[row] - (drawX + drawW)) < 0) {
                                        drawW += overRight;
                                    }
                                    // Road and marking colours fade toward colorC for lines wider
                                    // than widthLimits[6], reaching a weight of 256 at width 800.
                                    // Lines narrower than widthLimits[5] fade toward colorD,
                                    // reaching 256 at width -150.
                                    int surface = GameScreen.roadColor;
                                    int marking = GameScreen.laneColor;
                                    final int farLimit = GameScreen.widthLimits[6];
                                    final int nearLimit = GameScreen.widthLimits[5];
                                    if (lineWidth >= farLimit) {
                                        final int fade = (lineWidth - farLimit << 8) / (800 - farLimit);
                                        surface = blendColor(GameScreen.colorC, surface, fade);
                                        marking = blendColor(GameScreen.colorC, marking, fade);
                                    }
                                    else if (lineWidth <= nearLimit) {
                                        final int fade = (nearLimit - lineWidth << 8) / (nearLimit - -150);
                                        surface = blendColor(GameScreen.colorD, surface, fade);
                                        marking = blendColor(GameScreen.colorD, marking, fade);
                                    }
                                    GameScreen.graphics.setColor(surface);
                                    fillClipped(drawX, scanY, drawW, 2);
                                    // Number of open lanes. Markings are drawn only between open
                                    // lanes, and only on odd segments, which makes them dashed.
                                    final int lanes = GameScreen.bitCount - leftLanes - rightLanes;
                                    if (GameScreen.jumpTable[row] % 2 == 1 && lanes > 1) {
                                        GameScreen.graphics.setColor(marking);
                                        int laneWidth;
                                        int markWidth;
                                        // Marking width is a tenth of a lane, at least 1. For
                                        // example, width 200 with 4 lanes gives lanes of 50 and
                                        // marks 5 wide centred at 50, 100 and 150 from the
                                        // unclipped open-area start.
                                        if ((markWidth = (laneWidth = lineWidth / GameScreen.bitCount) / 10) < 1) {
                                            markWidth = 1;
                                        }
                                        for (int mark = 1; mark < lanes; ++mark) {
                                            fillClipped(laneStart + laneWidth * mark - markWidth / 2, scanY, markWidth, 2);
                                        }
                                    }
                                    scanY -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }
                                // Records the last painted line as the new bottom, so farther rows
                                // stop above it.
                                GameScreen.clipBottom = scanY + 2;
                            }
                            else {
                                GameScreen.clipBottom = y1;
                            }
                        }
                    }
                }
                // Advances to the next row's segment with the same wrap as the projection loop.
                if (++segment2 >= GameScreen.segmentCount) {
                    segment2 = 0;
                }
                // Flag 0x20 ends the current wall or strip run after this row.
                if ((flags & 0x20) != 0x0) {
                    edgeStarted = false;
                }
            }
        }
        // Stores the final window in slot 8. The next frame reads attackTimers[8] to decide
        // whether the backdrop is needed.
        GameScreen.hitTimers[8] = left;
        GameScreen.attackTimers[8] = spanWidth;
        // Sorting runs after painting and after activeCounts were zeroed in the projection loop.
        // The lists are drawn in the far-to-near pass below.
        for (int index = 0; index < GameScreen.bulletPool.length; ++index) {
            sortSprite(GameScreen.bulletPool[index]);
        }
        // The opponent is sorted only when hasExtra is set and its slot is non-negative.
        if (GameScreen.hasExtra && GameScreen.opponent.slot >= 0) {
            sortSprite(GameScreen.opponent);
        }
        sortSprite(GameScreen.player);
        // roadside objects, far to near
        for (int row = 7; row >= 0; --row) {
            // Runs from far (7) to near (0), so nearer decorations and sprites are drawn over
            // farther ones.
            final int rowSegment = GameScreen.jumpTable[row];
            final int rowX = GameScreen.carIds[row];
            final int rowDepth = GameScreen.frictionTable[row];
            final int rowY = GameScreen.bounceTable[row];
            final int rowScale = GameScreen.hitBoxes[row];
            int fog;
            // Fog weight grows from 0 at fogStart to 256 at depth 8192. For example, fogStart 4096
            // and depth 6144 give 128.
            if (rowDepth > GameScreen.fogStart) {
                fog = (rowDepth - GameScreen.fogStart << 8) / (8192 - GameScreen.fogStart);
            }
            else {
                fog = 0;
            }
            // The banner is drawn only on segment 0 and only past depth 500.
            if (rowSegment == 0 && rowDepth > 500) {
                // checkered start line banner
                final int bannerTop = rowY + 800;
                // The banner spans world heights 500 to 800 above the row and matches the road's
                // projected width.
                final int bannerBottom = rowY + 500;
                final int bannerLeft;
                final int bannerRight = (bannerLeft = GameScreen.effectX[row]) + GameScreen.effectTimers[row];
                final int screenTop = GameScreen.horizonY - (bannerTop * rowScale >> 12);
                final int screenBottom = GameScreen.horizonY - (bannerBottom * rowScale >> 12);
                // Two bands of eight cells. Parity starts at the band index and flips on each
                // cell, so neighbouring cells in both directions alternate colour.
                for (int band = 0; band < 2; ++band) {
                    int parity = band & 0x1;
                    for (int cell = 0; cell < 8; ++cell) {
                        if (parity == 0) {
                            GameScreen.graphics.setColor(0);
                        }
                        else {
                            GameScreen.graphics.setColor(16777215);
                        }
                        // When gameState is 47, the banner is drawn 15 pixels lower.
                        if (GameScreen.gameState == 47) {
                            fillClipped(((bannerRight - bannerLeft) * cell >> 3) + bannerLeft, ((screenBottom - screenTop) * band >> 1) + screenTop + 15, (bannerRight - bannerLeft >> 3) + 1, (screenBottom - screenTop >> 1) + 1);
                        }
                        else {
                            fillClipped(((bannerRight - bannerLeft) * cell >> 3) + bannerLeft, ((screenBottom - screenTop) * band >> 1) + screenTop, (bannerRight - bannerLeft >> 3) + 1, (screenBottom - screenTop >> 1) + 1);
                        }
                        parity = (parity + 1 & 0x1);
                    }
                }
            }
            final short decor;
            // Decorations are drawn only on projected rows past depth 500. The top nibble of the
            // code selects one of three drawing styles below.
            if ((decor = GameScreen.bossShorts[rowSegment]) != 0 && rowDepth > 500) {
                // Row 0 is skipped for vector shapes.
                if ((decor & 0xF000) == 0x3000 && row != 0 && row < 15) {
                    // vector shape made of colour, box, triangle and line commands
                    final boolean mirrored = (decor & 0x800) != 0x0;
                    final int shape = decor & 0x7FF;
                    int color = 0;
                    // Commands run in order. A colour command sets the colour for the following
                    // box, triangle and line commands, and the colour starts at 0.
                    for (int part = 0; part < GameScreen.groupSizes[shape]; ++part) {
                        final short[] command;
                        // A colour command packs red, green and blue in elements 1, 2 and 3.
                        if ((command = GameScreen.animFrames[shape][part])[0] == 0) {
                            color = command[3] + (command[2] << 8) + (command[1] << 16);
                        }
                        else if (command[0] == 1) {
                            // A box is x offset, y offset, width and height relative to this row's
                            // centre and height. Mirroring negates the offset and extends the box
                            // leftward.
                            int boxRight;
                            int boxLeft;
                            if (mirrored) {
                                boxLeft = (boxRight = -command[1] + rowX) - command[3];
                            }
                            else {
                                boxRight = (boxLeft = command[1] + rowX) + command[3];
                            }
                            final int boxBottom;
                            // The box top is its bottom plus its height, so positive heights rise
                            // above the road.
                            final int boxTop = (boxBottom = command[2] + rowY) + command[4];
                            final int screenLeft = 64 + (boxLeft * rowScale >> 12);
                            int screenRight = 64 + (boxRight * rowScale >> 12);
                            final int screenTop = GameScreen.horizonY - (boxTop * rowScale >> 12);
                            final int screenBottom = GameScreen.horizonY - (boxBottom * rowScale >> 12);
                            // A box is at least one pixel wide, even when projection collapses it.
                            if (screenRight <= screenLeft) {
                                screenRight = screenLeft + 1;
                            }
                            GameScreen.graphics.setColor(color);
                            fillClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        }
                        else if (command[0] == 2) {
                            // In a triangle, each point's y field carries a row offset in its top
                            // bits (>> 14) and a height in its low 13 bits. Points can therefore
                            // sit on nearby rows and follow the road's curve.
                            final int row0 = row + (command[2] >> 14);
                            final int row1 = row + (command[4] >> 14);
                            final int row2 = row + (command[6] >> 14);
                            // All three rows must be inside the projected range and have a nonzero
                            // scale, or the triangle is skipped.
                            if (row0 < 8 && row1 < 8 && row2 < 8) {
                                final int scale0 = GameScreen.hitBoxes[row0];
                                final int scale1 = GameScreen.hitBoxes[row1];
                                final int scale2 = GameScreen.hitBoxes[row2];
                                if (scale0 != 0 && scale1 != 0 && scale2 != 0) {
                                    // Each point uses its own row's height and centre and its own
                                    // scale, unlike boxes, which use this row only.
                                    final int pointY0 = (command[2] & 0x1FFF) + GameScreen.bounceTable[row0];
                                    final int pointY1 = (command[4] & 0x1FFF) + GameScreen.bounceTable[row1];
                                    final int pointY2 = (command[6] & 0x1FFF) + GameScreen.bounceTable[row2];
                                    int pointX0;
                                    int pointX1;
                                    int pointX2;
                                    if (mirrored) {
                                        pointX0 = -command[1] + GameScreen.carIds[row0];
                                        pointX1 = -command[3] + GameScreen.carIds[row1];
                                        pointX2 = -command[5] + GameScreen.carIds[row2];
                                    }
                                    else {
                                        pointX0 = command[1] + GameScreen.carIds[row0];
                                        pointX1 = command[3] + GameScreen.carIds[row1];
                                        pointX2 = command[5] + GameScreen.carIds[row2];
                                    }
                                    final int screenX0 = 64 + (pointX0 * scale0 >> 12);
                                    final int screenX1 = 64 + (pointX1 * scale1 >> 12);
                                    final int screenX2 = 64 + (pointX2 * scale2 >> 12);
                                    final int screenY0 = GameScreen.horizonY - (pointY0 * scale0 >> 12);
                                    final int screenY1 = GameScreen.horizonY - (pointY1 * scale1 >> 12);
                                    final int screenY2 = GameScreen.horizonY - (pointY2 * scale2 >> 12);
                                    GameScreen.graphics.setColor(color);
                                    drawSprite(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
                                }
                            }
                        }
                        else if (command[0] == 3) {
                            final int row0 = row + (command[2] >> 14);
                            final int row1 = row + (command[4] >> 14);
                            // A line uses the same point encoding as a triangle with two points.
                            // Row 8, the far-end projection, is allowed here.
                            if (row0 <= 8 && row1 <= 8) {
                                final int scale0 = GameScreen.hitBoxes[row0];
                                final int scale1 = GameScreen.hitBoxes[row1];
                                if (scale0 != 0 && scale1 != 0) {
                                    final int pointY0 = (command[2] & 0x1FFF) + GameScreen.bounceTable[row0];
                                    final int pointY1 = (command[4] & 0x1FFF) + GameScreen.bounceTable[row1];
                                    int pointX0;
                                    int pointX1;
                                    if (mirrored) {
                                        pointX0 = -command[1] + GameScreen.carIds[row0];
                                        pointX1 = -command[3] + GameScreen.carIds[row1];
                                    }
                                    else {
                                        pointX0 = command[1] + GameScreen.carIds[row0];
                                        pointX1 = command[3] + GameScreen.carIds[row1];
                                    }
                                    final int screenX0 = 64 + (pointX0 * scale0 >> 12);
                                    final int screenX1 = 64 + (pointX1 * scale1 >> 12);
                                    final int screenY0 = GameScreen.horizonY - (pointY0 * scale0 >> 12);
                                    final int screenY1 = GameScreen.horizonY - (pointY1 * scale1 >> 12);
                                    GameScreen.graphics.setColor(color);
                                    GameScreen.graphics.drawLine(screenX0, screenY0, screenX1, screenY1);
                                }
                            }
                        }
                    }
                }
                if ((decor & 0xF000) == 0x2000) {
                    // roadside block with a shaded side face
                    if (row >= 7) {
                        // Blocks need the next row for their side face, so the farthest row is
                        // skipped.
                        continue;
                    }
                    final boolean mirrored = (decor & 0x800) != 0x0;
                    final int shape = decor & 0x7FF;
                    // The block's inner edge sits colorG beyond the road's right edge. Mirroring
                    // moves it to the same distance left of the left edge.
                    int near = GameScreen.mapWidth + GameScreen.colorG;
                    final short width = GameScreen.cellShorts[shape];
                    if (mirrored) {
                        near = -near - width;
                    }
                    final int far = near + width;
                    // The front face is projected at this row and drawn as a rectangle in the
                    // block colour.
                    final int left0 = 64 + ((rowX + near) * rowScale >> 12);
                    final int right0 = 64 + ((rowX + far) * rowScale >> 12);
                    final int top0 = GameScreen.horizonY - ((rowY + GameScreen.cellShortsB[shape]) * rowScale >> 12);
                    final int bottom0 = GameScreen.horizonY - (rowY * rowScale >> 12);
                    // The same block edges projected at the next row give the far corners of the
                    // side face.
                    final int nextScale = GameScreen.hitBoxes[row + 1];
                    final int nextY = GameScreen.bounceTable[row + 1];
                    final int top1 = GameScreen.horizonY - ((nextY + GameScreen.cellShortsB[shape]) * nextScale >> 12);
                    final int bottom1 = GameScreen.horizonY - (nextY * nextScale >> 12);
                    final int blockColor = GameScreen.cellValues[shape];
                    GameScreen.graphics.setColor(blockColor);
                    fillClipped(left0, top0, right0 - left0, bottom0 - top0);
                    final int right1 = 64 + ((GameScreen.carIds[row + 1] + far) * nextScale >> 12);
                    final int left1 = 64 + ((GameScreen.carIds[row + 1] + near) * nextScale >> 12);
                    // If the far right edge lies right of the near one, the right face is drawn as
                    // two triangles in the block colour blended with 16777215 by colStart.
                    // Otherwise the left face is drawn, blended with 0 by extraF. Fog then blends
                    // either shade toward colorE.
                    if (right1 > right0) {
                        int shade = blendColor(GameScreen.cellValues[shape], 16777215, GameScreen.colStart);
                        if (fog != 0) {
                            shade = blendColor(GameScreen.colorE, shade, fog);
                        }
                        GameScreen.graphics.setColor(shade);
                        drawSprite(right0, top0, right1, top1, right0, bottom0);
                        drawSprite(right1, top1, right0, bottom0, right1, bottom1);
                    }
                    else {
                        int shade = blendColor(GameScreen.cellValues[shape], 0, GameScreen.extraF);
                        if (fog != 0) {
                            shade = blendColor(GameScreen.colorE, shade, fog);
                        }
                        GameScreen.graphics.setColor(shade);
                        drawSprite(left1, top1, left0, top0, left1, bottom1);
                        drawSprite(left0, top0, left1, bottom1, left0, bottom0);
                    }
                }
                if ((decor & 0xF000) == 0x1000) {
                    // scaled bitmap sprite
                    final int facing = ((decor & 0x800) == 0x0) ? 1 : 0;
                    // facing is 1 when the mirror bit is clear and 0 when it is set.
                    final int shape = decor & 0x7FF;
                    final short offsetX = GameScreen.chunkShorts[shape];
                    // The frame number is read unsigned, so values above 127 stay positive.
                    final int frame = GameScreen.chunkBytes[shape] & 0xFF;
                    final int spriteX = offsetX + rowX;
                    final int spriteY = GameScreen.edgeIds[frame] + rowY;
                    // Sprite scale is (640 + hudWidth) << 12 divided by depth and capped at 4096.
                    // Frame numbers are offset by 6.
                    drawFrame(frame + 6, Math.min(4096, (640 + GameScreen.hudWidth << 12) / rowDepth), 64 + (spriteX * rowScale >> 12), GameScreen.horizonY - (spriteY * rowScale >> 12), facing);
                }
            }
            // Sprites sorted into this row are drawn after its decorations and before nearer rows.
            if (row <= 12) {
                final BulletSprite[] sprites = GameScreen.bulletSlots[row];
                final short count = GameScreen.activeCounts[row];
                for (int index = 0; index < count; ++index) {
                    sprites[index].draw();
                }
            }
        }
        // weather: ranges of (mode << 8 | amount, lap, segment) for the current track
        final int previousMode = GameScreen.colorMode;
        // dataBuffer[1] and dataBuffer[2] pick the weather table for the current track.
        final byte levelIndex = GameScreen.dataBuffer[1];
        final byte stageIndex = GameScreen.dataBuffer[2];
        final int[] ranges;
        final int rangeCount = (ranges = GameScreen.brickLayers[levelIndex][stageIndex]).length / 3;
        for (int range = 0; range < rangeCount; ++range) {
            // A range applies when the player's lap and segment are at or past its start and
            // before the next range's start. For example, with ranges starting at lap 0 segment 0
            // and lap 1 segment 30, lap 1 segment 40 selects the second range.
            if (GameScreen.player.lap >= ranges[range * 3 + 1] && GameScreen.player.segment >= ranges[range * 3 + 2] && (range == rangeCount - 1 || GameScreen.player.lap < ranges[3 * (range + 1) + 1] || (GameScreen.player.lap == ranges[3 * (range + 1) + 1] && GameScreen.player.segment < ranges[3 * (range + 1) + 2]))) {
                // The low byte sets colorCount, and the rest, shifted down by 8, becomes
                // colorMode.
                GameScreen.colorCount = (GameScreen.colorMode = ranges[range * 3]) & 0xFF;
                GameScreen.colorMode >>>= 8;
            }
        }
        if (GameScreen.colorMode != 0) {
            if (previousMode != GameScreen.colorMode && GameScreen.colorMode != 0) {
                // On switching to a new weather mode, segment tracking and colSize are reset and
                // all eight particle groups are reinitialised.
                GameScreen.currentSegment2 = GameScreen.currentSegment;
                GameScreen.lastSegment = GameScreen.currentSegment;
                GameScreen.colSize = 0;
                for (int index = 0; index < 8; ++index) {
                    initParticles(index);
                }
            }
            if (GameScreen.colorCount != 0) {
                setClipRegion(20, 108);
                // Each time the current segment changes, colSize advances modulo 8, shifting which
                // particles each row draws, and group 7 is refreshed.
                if ((GameScreen.currentSegment2 = GameScreen.currentSegment) != GameScreen.lastSegment) {
                    GameScreen.colSize = ++GameScreen.colSize % 8;
                    GameScreen.lastSegment = GameScreen.currentSegment2;
                    initParticles(7);
                }
                // Particle size starts at 5 and drops by one on every even row, with a minimum of
                // 1, so rows 0 and 1 get 4 and rows 6 and 7 get 1.
                int size = 5;
                for (int row = 0; row < 8; ++row) {
                    if (row % 2 == 0 && --size <= 0) {
                        size = 1;
                    }
                    setClipRegion(20, 108);
                    final int baseY = GameScreen.bounceTable[row];
                    final int scale = GameScreen.hitBoxes[row];
                    final int baseX = GameScreen.effectX[row];
                    // Each row draws three consecutive particles starting at ((row + colSize) * 8)
                    // % 21. For example, row 2 with colSize 1 starts at 24 % 21 = 3.
                    final int first = (row + GameScreen.colSize << 3) % 21;
                    for (int offset = 0; offset < 3; ++offset) {
                        final int particle = first + offset;
                        // Particles are placed relative to the row's road left edge plus mapWidth,
                        // then scaled by the row's projection.
                        int screenX = 64 + (baseX + GameScreen.mapWidth + GameScreen.particleX[particle] * scale >> 12);
                        if (GameScreen.particleY[particle] < 0 || screenX < 0 || screenX > 128) {
                            // Only the first colorCount * 3 / 4 offsets of a row are respawned.
                            // For example, colorCount 2 allows only offset 0, so thinner weather
                            // leaves dead particles undrawn.
                            if (offset >= GameScreen.colorCount * 3 / 4) {
                                continue;
                            }
                            initParticle(particle);
                            screenX = 64 + (baseX + GameScreen.mapWidth + GameScreen.particleX[particle] * scale >> 12);
                        }
                        final int screenY = GameScreen.horizonY - ((baseY + GameScreen.particleY[particle] + GameScreen.heightOffset) * scale >> 12);
                        // Particles move only while inputConsumed is set. In mode 1, sideways
                        // drift stops once the player's speed passes 50.
                        if (GameScreen.inputConsumed) {
                            if (GameScreen.colorMode != 1 || GameScreen.player.speed <= 50) {
                                GameScreen.particleX[particle] += GameScreen.particleVx[particle] * 5;
                            }
                            GameScreen.particleY[particle] -= GameScreen.particleVy[particle] * 5;
                        }
                        // Points exactly on the screen centre column or the horizon row are
                        // skipped, as are points off the 128-pixel screen.
                        if (screenX != 64 && screenY != GameScreen.horizonY && screenX >= 0 && screenY >= 0 && screenX <= 128 && screenY <= 128) {
                            // Mode 2 draws filled squares in colorsA, and mode 1 draws slanted
                            // lines in colorsB that lean left by the size and drop by size + 2.
                            if (GameScreen.colorMode == 2) {
                                GameScreen.graphics.setColor(GameScreen.colorsA[GameScreen.particleColorIndex[particle]]);
                                GameScreen.graphics.fillRect(screenX, screenY, size, size);
                            }
                            else if (GameScreen.colorMode == 1) {
                                GameScreen.graphics.setColor(GameScreen.colorsB[GameScreen.particleColorIndex[particle]]);
                                GameScreen.graphics.drawLine(screenX, screenY, screenX + -size, screenY + size + 2);
                            }
                        }
                    }
                }
            }
        }
        // gameOver or gameState 47 turns off the streak lines and calls BulletSprite.reset before
        // they are drawn.
        if (GameScreen.gameOver || GameScreen.gameState == 47) {
            GameScreen.infoShown = false;
            BulletSprite.reset();
        }
        if (GameScreen.infoShown) {
            // Every frame picks new random angles and lengths, so the streak lines change each
            // time they are drawn.
            for (int index = 0; index < 5; ++index) {
                GameScreen.slotRanges[index][0] = BitReader.randomRange(0, 2048);
                GameScreen.slotRanges[index][1] = BitReader.randomRange(0, 50);
            }
            setClipRegion(20, 108);
            for (int index = 0; index < 5; ++index) {
                // Table indices are masked to 0x7FF, and the 512 offset gives the paired
                // component, so each line points along its random angle.
                final int dirX = BitReader.sineTable[512 - GameScreen.slotRanges[index][0] & 0x7FF] << 2;
                final int dirY = BitReader.sineTable[GameScreen.slotRanges[index][0] & 0x7FF] << 2;
                // Line length is 60 minus cameraZ plus the random bonus, divided by 15. For
                // example, cameraZ 0 with a bonus of 30 gives 6.
                final int length = (60 - GameScreen.cameraZ + GameScreen.slotRanges[index][1]) / (GameScreen.infoShown ? 15 : 10);
                GameScreen.graphics.setColor(16777215);
                // Each line runs from radius 20 to its computed length around the point (64, 84 +
                // cameraZ).
                GameScreen.graphics.drawLine(64 + (dirX * 20 >> 12), 84 + GameScreen.cameraZ + (dirY * 20 >> 12), 64 + (dirX * length >> 12), 84 + GameScreen.cameraZ + (dirY * length >> 12));
            }
        }
    }
}
