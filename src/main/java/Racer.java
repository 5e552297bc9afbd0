/**
 * Simulates one car on a segmented road and draws it. Mode 0 is the player, mode 1 is a ranked
 * opponent with health, and other modes are drawn as plain cars. Track position is lap, segment
 * and segProgress (1024 units per segment) plus a lateral offset; advance keeps it normalised and
 * trackDistance turns two positions into one signed distance. Each step, update reads the keys for
 * the player, steer aims a racer at Game.player, and updatePhysics drives or spawns a
 * lane-following car; the first two end in applyForces, which moves the car, handles jumps and
 * sets wallHit. resolveCollision, scanTrackObjects and recover react to contacts, road objects and
 * crashes, while draw and drawIcon read the screen fields that projectOpponent sets. Effect,
 * nitro, turbo, speed-band and skid state is static and so shared by every instance.
 */
final class Racer {
    /**
     * Selects behaviour. 0 gets input, nitro, lane changes and wall crashes, 1 keeps its health in
     * slotHealth[slot], and other values only get generic driving and drawing. It is stored
     * through a byte cast, so values outside -128..127 wrap.
     */
    int mode;
    boolean active;
    /**
     * Read by updatePhysics. 0 makes the car ease back to startOffset, and any other value makes
     * it dodge towards the wall on the side away from the player while shedding targetSpeed.
     * resetAt sets it to -1.
     */
    int steerState;
    /**
     * Rank that sets cruise speed in steer, picks the label in draw and selects the slotHealth
     * row; resetAt puts the player at 2.
     */
    int slot;
    /**
     * Twelve shape values. Entries 0 and 1 divide steering changes in applyForces, 4 to 8 are
     * half-widths read as 6 ± lean, 9 is the length used in collisions, and 10 and 11 are marker
     * values passed to computeMarkers.
     */
    short[] bodyPoints;
    int turnRate;
    int grip;
    int drag;
    /**
     * Target speed for each speedMode from 0 to 3, read on the ground by update and resetAt.
     */
    int[] gearSpeeds;
    /**
     * Ascending speed thresholds that update walks so that the shared speedIndex follows speed.
     */
    int[] speedLimits;
    /**
     * 0 while braking, 1 when cruising, higher values are faster modes (turbo sets 3); -1 stops
     * applyForces from changing speed.
     */
    int speedMode;
    int speed;
    /**
     * Speed that applyForces and updatePhysics pull speed towards. A negative value makes contact
     * wreck only the player, and in mode 2 it makes draw use car frame 3.
     */
    private int targetSpeed;
    /**
     * Change in speed from the grip step of applyForces, or the drag loss while coasting; update
     * compares speed readouts through it.
     */
    private int speedDelta;
    /**
     * Forward distance covered in the last step, used as the longitudinal motion in collisions.
     */
    private int stepDistance;
    int maxSpeed;
    /**
     * Steering strength: the lateral speed for full lock in update and the base of the lean
     * thresholds. steer rewrites it from the offset gap.
     */
    int steerScale;
    int lateralSpeed;
    /**
     * Body lean from -2 to 2, used as an index shift into bodyPoints and carSprites, so it must
     * stay in that range.
     */
    int lean;
    private int prevLean;
    /**
     * 0 for none, 1 for a lane change to the left, 2 for one to the right.
     */
    int laneChange;
    private boolean laneChangeStarting;
    private boolean laneChangeEnding;
    /**
     * Screen positions of two body markers. computeMarkers writes them only when a marker is
     * requested, and draw reads them to place the overtake icons.
     */
    private int markerX1;
    private int markerY1;
    private int markerX2;
    private int markerY2;
    int segment;
    /**
     * The prev fields hold the position at the start of the current step, so collisions and object
     * scans can sweep over the whole move.
     */
    private int prevSegment;
    int offset;
    private int prevOffset;
    int segProgress;
    private int prevProgress;
    /**
     * Height above the road surface. 0 means grounded, and most logic tests for exactly that.
     */
    int height;
    /**
     * Highest height of the current jump, used to scale the landing shake.
     */
    private int peakHeight;
    int lap;
    int prevLap;
    private int screenX;
    private int screenY;
    private int screenBaseY;
    private int screenScale;
    private int currentSlope;
    /**
     * Lane offset that a spawned car returns to while steerState is 0. A non-zero value also makes
     * draw use carSprites[5].
     */
    private int startOffset;
    /**
     * Vertical velocity shifted left by 12 bits; gravity and bounces act on it in applyForces.
     */
    private int verticalVel;
    /**
     * True only for the step in which the racer touched down.
     */
    private boolean landed;
    /**
     * 0 on the road, 1 when the body overlaps a side bound, 2 when it is wholly past one. wallSide
     * gives 1 for left and 2 for right.
     */
    private int wallHit;
    private int wallSide;
    boolean crashed;
    int spinTimer;
    boolean exploding;
    private boolean slowFlag;

    /**
     * Lists of byte triples for extra sprites on the player car, indexed by lean + 2, with index 5
     * used when startOffset is non-zero.
     */
    static byte[][] carSprites;
    private static int idleTicks;
    /**
     * Set to 3276 when braking starts. While above 2048 it keeps skid marks coming in the finish
     * animation.
     */
    static int steerCooldown;
    /**
     * Counts down in update; while it is positive, draw plays a sprite from Game.effectSheets over
     * 1638 units.
     */
    static int boostTimer;
    private static int spriteIndex;
    private static int boostAnim;
    private static int spriteOffsetX;
    /**
     * Half of the player's speed above 261688. The player's applyForces computes it, and other
     * racers' applyForces calls use it to slow their movement.
     */
    private static int speedExcess;

    /**
     * Index of the current speed band in {@code speedLimits}.
     */
    static int speedIndex;
    /**
     * The single effect shown on the player, or -1 for none; showEffect and clearEffect are the
     * only places that assign it.
     */
    private static int effectId;
    private static int effectElapsed;
    private static int effectDuration;
    private static boolean effectLoops;
    private static int effectPriority;
    /**
     * -1 when hidden, otherwise 11 for a left and 13 for a right lane-change icon; draw divides it
     * by 13 to pick icon frames.
     */
    static int overtakeSide;
    /**
     * Times the lean animation after the finish and the blinking of the icons.
     */
    private static int animTimer;
    /**
     * Health pairs per slot, with [0] the current value and [1] the full value, shared by
     * whichever racer holds the slot.
     */
    static int[][] slotHealth;
    static Renderer bodySheet = null;
    static Renderer spriteSheet = null;
    static Renderer iconSheet = null;
    /**
     * Sideways speed from the road curve, set when applyForces runs with onFloor true and added to
     * the player's lateral speed wherever net sideways motion matters.
     */
    private static int curveDrift;
    /**
     * Remaining turbo time. When it runs out, the turbo renews if still pressed; otherwise the
     * mode drops to 1.
     */
    static int turboTimer;
    /**
     * Full nitro charge; each boost spends a third of it.
     */
    static final int nitroMax = Util.scale(100);
    private static int nitroDuration = Util.scale(3);
    /**
     * Nitro charge, its value before the last boost, and the boost countdown. nitroTimer starts at
     * -1, which already satisfies the boost's nitroTimer <= 0 test.
     */
    static int nitro = 0;
    static int nitroSaved = 0;
    static int nitroTimer = -1;
    /**
     * A ring of five skid marks holding remaining life, starting life and screen position.
     * skidIndex is the next slot to overwrite, and skidTimer spaces out new marks.
     */
    private static int[] skidLife = new int[5];
    private static int[] skidStartLife = new int[5];
    private static int[] skidX = new int[5];
    private static int[] skidY = new int[5];
    private static int skidTimer = 0;
    private static int skidIndex = 0;

    /**
     * Only mode and a four-entry gearSpeeds are set here. The other arrays must be filled, for
     * instance by copyFrom, before any physics call.
     */
    Racer(int type) {
        this.mode = (byte) type;
        this.gearSpeeds = new int[4];
    }

    /**
     * Clones another racer's handling and shape onto this one after resetting to lap 0, segment 0.
     * Because resetAt runs first, targetSpeed comes from this racer's own gearSpeeds. The source
     * needs at least four gear speeds and twelve body points.
     */
    final void copyFrom(Racer racer) {
        this.resetAt(0, 0, 0, 0);
        this.drag = racer.drag;
        this.grip = racer.grip;
        for (int i = 0; i < 4; ++i) {
            this.gearSpeeds[i] = racer.gearSpeeds[i];
        }
        // speedLimits and bodyPoints get fresh arrays, so later edits to the source do not reach
        // this racer; gearSpeeds is overwritten in place.
        this.speedLimits = new int[racer.speedLimits.length];
        for (int i = 0; i < racer.speedLimits.length; ++i) {
            this.speedLimits[i] = racer.speedLimits[i];
        }
        this.bodyPoints = new short[12];
        for (int i = 0; i < 12; ++i) {
            this.bodyPoints[i] = racer.bodyPoints[i];
        }
        this.steerScale = racer.steerScale;
        this.turnRate = racer.turnRate;
    }

    /**
     * Checks this racer against the player for the current step and, on contact, trades lateral
     * and forward speed between the two and starts a crash on both. Returns true only when a
     * contact was handled. A crashed racer, or any racer once the race is over, never collides.
     */
    final boolean resolveCollision() {
        if (this.crashed) {
            return false;
        }
        final Racer player = Game.player;
        if (Game.raceFinished) {
            return false;
        }
        // Racers more than 100 apart in height pass over each other, so a jumping car clears a
        // grounded one.
        if (Math.abs(this.height - player.height) > 100) {
            return false;
        }
        // bodyPoints[6 + lean] and bodyPoints[6 - lean] give the left and right half-widths for
        // the current lean. With lean in -2..2 this reads indices 4 through 8.
        final short left = this.bodyPoints[6 + this.lean];
        final short right = this.bodyPoints[6 - this.lean];
        final short length = this.bodyPoints[9];
        final short playerLeft = player.bodyPoints[6 + player.lean];
        final short playerRight = player.bodyPoints[6 - player.lean];
        final short playerLength = player.bodyPoints[9];
        // Distances now and at the start of the step are ordered into the span this racer swept
        // relative to the player, so a fast pass within one step still hits. Example: prevDistance
        // -300, distance 200 and length 400 give nearest -300 and farthest 600, which overlaps the
        // player's 0..playerLength.
        final int distance = this.distanceTo(player);
        final int prevDistance = trackDistance(this.prevLap, this.prevSegment, this.prevProgress,
                player.prevLap, player.prevSegment, player.prevProgress);
        int nearest;
        int farthest;
        if (prevDistance > distance) {
            nearest = distance;
            farthest = prevDistance + length;
        } else {
            nearest = prevDistance;
            farthest = distance + length;
        }
        if (playerLength < nearest || farthest < 0) {
            return false;
        }
        // Sideways, this racer uses its current edges while the player uses the whole span between
        // its old and new offsets.
        final int leftEdge = this.offset - left;
        final int rightEdge = this.offset + right;
        int playerLeftEdge;
        int playerRightEdge;
        if (player.offset < player.prevOffset) {
            playerLeftEdge = player.offset - playerLeft;
            playerRightEdge = player.prevOffset + playerRight;
        } else {
            playerLeftEdge = player.prevOffset - playerLeft;
            playerRightEdge = player.offset + playerRight;
        }
        if (playerRightEdge < leftEdge || rightEdge < playerLeftEdge) {
            return false;
        }
        // A car with a negative targetSpeed takes no push or damage; contact only wrecks the
        // player.
        if (this.targetSpeed < 0) {
            player.startCrash(0);
            return true;
        }
        // The relative motion over the step decides how the impact splits between sideways and
        // forward. Zero motion is treated as purely forward so the division below cannot fail.
        final int moveX = this.offset - this.prevOffset;
        final int moveY = this.stepDistance;
        final int playerMoveX = player.offset - player.prevOffset;
        final int playerMoveY = player.stepDistance;
        final int relX = moveX - playerMoveX;
        int relY = moveY - playerMoveY;
        int lengthSq = relX * relX + relY * relY;
        if (lengthSq == 0) {
            relY = 1;
            lengthSq = 1;
        }
        // share of the impact along each axis, 4096 = all of it
        final int shareX = (relX * relX << 12) / lengthSq;
        // Example: relX 30 and relY 40 give lengthSq 2500, shareX 1474 and shareY 2621, about 36
        // and 64 percent.
        final int shareY = (relY * relY << 12) / lengthSq;
        // The sideways push is about half the sideways speed difference times its share. It is at
        // least 500 and points along relX.
        int pushX = Math.abs(this.lateralSpeed - (player.lateralSpeed + Racer.curveDrift))
                * shareX >> 12 << 11 >> 12;
        if (pushX < 500) {
            pushX = 500;
        }
        if (relX < 0) {
            pushX = -pushX;
        }
        // The forward push is the speed difference times its share. It is at least 11377 whenever
        // there was forward motion, and it is kept from going below -79644.
        int pushY = Math.abs(this.speed - player.speed) * shareY >> 12 << 12 >> 12;
        if (relY != 0 && pushY < 11377) {
            pushY = 11377;
        }
        if (relY < 0) {
            pushY = -pushY;
        }
        if (pushY < -79644) {
            pushY = -79644;
        }
        // Equal and opposite changes: whatever this racer loses, the player gains.
        this.lateralSpeed -= pushX;
        player.lateralSpeed += pushX;
        this.speed -= pushY;
        player.speed += pushY;
        // If this racer was pushed forward but is still slower than the player, it is set 22755
        // faster so that it pulls away instead of touching again.
        if (pushY < 0 && player.speed > this.speed) {
            this.speed = player.speed + 22755;
        }
        // When more than a quarter of the impact is forward, this racer is moved along the track:
        // to just past the player's length if it came from ahead, or back level if it came from
        // behind. A mostly sideways hit instead places it beside the player with the edges
        // touching, and marks sideHit.
        boolean sideHit = false;
        if (shareY > 1024) {
            if (this.offset + right > player.offset - playerLeft
                    && this.offset - left < player.offset + playerRight) {
                if (prevDistance > 0 && distance < playerLength) {
                    this.advance(playerLength - distance);
                } else if (prevDistance < 0 && distance > 0) {
                    this.advance(-distance);
                }
            }
        } else if (distance >= 0 && distance <= playerLength) {
            if (this.prevOffset < player.prevOffset) {
                this.offset = player.offset - playerLeft - right;
            } else {
                this.offset = player.offset + playerRight + left;
            }
            sideHit = true;
        }
        // Damage grows with the player's speedMode: 6 at mode 2, 9 at mode 3, otherwise 3.
        if (player.speedMode == 2) {
            this.reduceHealth(6);
        } else if (player.speedMode == 3) {
            this.reduceHealth(9);
        } else {
            this.reduceHealth(3);
        }
        // Only mode 1 racers have health. Others count as 100, so they are never wrecked through
        // health.
        final int health = (this.mode == 1) ? Racer.slotHealth[this.slot][0] : 100;
        // Kind 1 throws the player right (or leans an opponent left) and kind 2 is the mirror, so
        // each car is sent away from the other. Kind 3 is a short spin and kind 0 a full wreck.
        if (this.offset < player.offset) {
            if (health <= 0) {
                this.startCrash(0);
            } else if (sideHit) {
                this.startCrash(2);
            } else {
                this.startCrash(3);
            }
            player.startCrash(1);
        } else {
            if (health <= 0) {
                this.startCrash(0);
            } else if (sideHit) {
                this.startCrash(1);
            } else {
                this.startCrash(3);
            }
            player.startCrash(2);
        }
        return true;
    }

    /**
     * Handles every segment entered during the step, from the one after prevSegment up to segment,
     * and then checks the side walls. Each object carries its type in the top four bits and a
     * parameter in the low twelve.
     */
    final void scanTrackObjects() {
        if (Game.raceFinished) {
            return;
        }
        if (this.exploding) {
            return;
        }
        final short left = this.bodyPoints[6 + this.lean];
        final short right = this.bodyPoints[6 - this.lean];
        final int leftEdge = this.offset - left;
        final int rightEdge = this.offset + right;
        int seg = this.prevSegment;
        while (seg != this.segment) {
            seg = (seg + 1) % Game.segmentCount;
            final short object = Game.segmentObjects[seg];
            final int type = object & 0xF000;
            // A ramp launches a grounded racer with a vertical speed proportional to the ramp
            // value, scaled down below speed 227555. Example: ramp 100 at speed 113777 gives 49 <<
            // 12.
            if (type == 28672 && this.height == 0) {
                final int ramp = object & 0xFFF;
                if (this.speed < 227555) {
                    this.verticalVel = ramp * this.speed / 227555 << 12;
                } else {
                    this.verticalVel = ramp << 12;
                }
                this.height = 1;
            }
            if (this.mode == 0) {
                // On a segment flagged 0xD0, the player is wrecked and stopped if touching a wall
                // above speed 79644.
                if ((Game.segmentFlags[seg] & 0xFF) == 0xD0 && this.wallHit != 0
                        && this.speed > 79644) {
                    this.startCrash(0);
                    this.speed = 0;
                }
                // Obstacle tables hold start/end offset pairs. Bit 0x800 mirrors them around the
                // road centre, so the span [a, b] becomes [-b, -a].
                if (type == 12288) {
                    final short[] obstacles;
                    // A missing obstacle table ends the whole scan, including the wall check
                    // below.
                    if ((obstacles = Game.obstacles[object & 0x7FF]) == null) {
                        return;
                    }
                    final int mirrored = object & 0x800;
                    for (int length = obstacles.length, i = 0; i < length; i += 2) {
                        int obstacleStart = obstacles[i];
                        int obstacleEnd = obstacles[i + 1];
                        if (mirrored != 0) {
                            final int swap = obstacleStart;
                            obstacleStart = -obstacleEnd;
                            obstacleEnd = -swap;
                        }
                        final int overlapLeft = obstacleEnd - leftEdge;
                        final int overlapRight = rightEdge - obstacleStart;
                        // An overlap under 50 at one edge counts as a scrape: the player is put
                        // beside the obstacle and spun away from it. A deeper overlap is head-on:
                        // the player goes back to the start of segment seg and is wrecked.
                        // Example: segment 12 with segProgress 300 and seg 10 gives
                        // advance(-2348), landing at segment 10, progress 0.
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft < 50) {
                                this.prevOffset = (this.offset = obstacleEnd + left);
                                this.startCrash(1);
                            } else if (overlapRight < 50) {
                                this.prevOffset = (this.offset = obstacleStart - right);
                                this.startCrash(2);
                            } else {
                                this.advance(-this.segProgress - (this.segment - seg << 10));
                                this.startCrash(0);
                            }
                        }
                    }
                } else if (type == 32768) {
                    // This object wrecks a grounded player only; a jumping one clears it.
                    if (this.height == 0) {
                        this.startCrash(4);
                    }
                } else if (Game.raceType == 2 && type == 24576) {
                    if (this.lap <= Game.totalLaps) {
                        int textId = object & 0xFFF;
                        Game.score -= Util.scale(StageData.values[Game.stage][1][2]);
                        if (textId == 0) {
                            textId = Game.penaltyShown ? 55 : 56;
                        }
                        Game.postMessage(Util.text(textId), 8192, 0);
                        Game.penaltyShown = true;
                    }
                } else if (Game.trafficMode && type == 36864) {
                    // In traffic mode this object sets the spawn interval to its value times 1000,
                    // and 4095 turns spawning off.
                    final int interval = object & 0xFFF;
                    if (interval == 4095) {
                        Game.spawnEnabled = false;
                    } else {
                        Game.spawnEnabled = true;
                        Game.spawnInterval = interval * 1000;
                    }
                    Game.spawning = Game.spawnEnabled;
                }
            }
        }
        if (this.exploding || this.wallHit == 0) {
            return;
        }
        // Bits 0 and 1 of segmentWalls mark walls on the left and right. Against a walled side,
        // the player is put back inside the bound and spun away from the wall.
        final int walls = Game.segmentWalls[this.segment] & 0x3;
        final boolean leftWall = walls == 3 || walls == 1;
        final boolean rightWall = walls == 3 || walls == 2;
        if (this.mode == 0) {
            if (this.wallSide == 1 && leftWall) {
                this.offset = this.leftBound() + left;
                this.startCrash(1);
            }
            if (this.wallSide == 2 && rightWall) {
                this.offset = this.rightBound() - right;
                this.startCrash(2);
            }
        }
    }

    /**
     * Starts a crash of the given kind: 1 and 2 are short spins, 0 is a wreck with a launch and a
     * view shake, 4 is a wreck without either, and any other kind is a short spin. While exploding
     * is set, further crashes are ignored.
     */
    private void startCrash(final int kind) {
        if (this.exploding) {
            return;
        }
        this.crashed = true;
        this.exploding = false;
        if (this.mode == 0) {
            // A crash cancels any lane change of the player.
            this.clearLaneFlags();
        }
        if (kind == 1) {
            if (this.mode == 0) {
                // Kicks the player at least 50 lateral units to the right. curveDrift is the curve
                // drift, so the net sideways speed reaches at least 50.
                if (this.lateralSpeed + Racer.curveDrift < 50) {
                    this.lateralSpeed = 50 - Racer.curveDrift;
                }
                showEffect(4, 204, false, 10);
                Game.shake(1638, 1, 0, 2);
            } else {
                this.lean = -1;
            }
            // 409 units of spin; recover counts them down and clears crashed at zero.
            this.spinTimer = 409;
        } else if (kind == 2) {
            if (this.mode == 0) {
                if (this.lateralSpeed + Racer.curveDrift > -50) {
                    this.lateralSpeed = -50 - Racer.curveDrift;
                }
                showEffect(5, 204, false, 10);
                Game.shake(1638, 1, 0, 2);
            } else {
                this.lean = 1;
            }
            this.spinTimer = 409;
        } else if (kind == 0) {
            this.exploding = true;
            Game.crashScore -= 200;
            // The wreck lasts 12288 units. The lateral speed is set to a rate that, over the full
            // spin, would move the car by minus twice its offset. Example: offset 600 gives -(1200
            // << 12) / 12288 = -400.
            this.spinTimer = 12288;
            this.lateralSpeed = (-(this.offset << 1) << 12) / this.spinTimer;
            // A grounded wreck is thrown into the air with a random upward velocity.
            if (this.height == 0) {
                this.verticalVel = Util.random(600, 1000) << 12;
                this.height = 1;
            }
            // The player's crash slows it and shakes the view one way; an opponent's shakes it at
            // random.
            if (this.mode == 0) {
                this.speedMode = 1;
                Game.hudTimer = 6144;
                Racer.turboTimer = 0;
                Game.shake(1638, 0, 1, 4);
            } else {
                Game.shake(2457, Util.random(-1, 2), Util.random(-1, 2), 4);
            }
        } else if (kind == 4) {
            // Kind 4 wrecks without a launch, a shake or a change to speedMode.
            this.exploding = true;
            Game.crashScore -= 200;
            this.spinTimer = 12288;
        } else {
            this.spinTimer = 409;
        }
    }

    final boolean projectOpponent(final int view) {
        // Game's tables for this view are interpolated along segProgress in 12-bit fixed point. A
        // point at or behind the camera returns false and leaves the screen fields unchanged.
        final int depth = (Game.depthScale[view] * this.segProgress >> 12) + Game.depthBase[view];
        if (depth <= 0) {
            return false;
        }
        final int x = (Game.xScale[view] * this.segProgress >> 12) + this.offset + Game.xBase[view];
        final int y = (Game.yScale[view] * this.segProgress >> 12) + Game.yBase[view];
        // 104 is the horizontal screen centre. Height lifts only screenY, so screenBaseY stays on
        // the road surface.
        final int projectedX = 104 + x * Game.focalLength / depth;
        final int baseY = Game.horizonY - y * Game.focalLength / depth;
        final int projectedY = (this.height == 0) ? baseY
                : (Game.horizonY - (y + this.height) * Game.focalLength / depth);
        // A scale of 4096 means full size, reached at depth 640.
        final int scale = 2621440 / depth;
        this.screenX = projectedX;
        this.screenY = projectedY;
        this.screenBaseY = baseY;
        this.screenScale = scale;
        return true;
    }

    final void draw() {
        switch (this.mode) {
            case 0: {
                final int x = this.screenX;
                final int y = this.screenY;
                if (Racer.boostTimer > 0) {
                    drawSprite(Game.effectSheets[Racer.spriteIndex], Racer.boostAnim, x + Racer.spriteOffsetX, y,
                            1638 - Racer.boostTimer, 1638);
                }
                if (this.exploding) {
                    this.drawBody(x, y);
                } else {
                    int frame;
                    int marker;
                    // Frame choice: straight uses 2, or 5 while braking; a plain lean uses 1 or 3;
                    // a lane change uses 2 + lean (0..4) and passes bodyPoints 10 for an odd lean
                    // or 11 for an even one to computeMarkers.
                    if (this.lean == 0) {
                        frame = ((this.speedMode == 0) ? 5 : 2);
                        marker = -1;
                    } else if (this.laneChange == 0) {
                        frame = 2 + ((this.lean > 0) ? 1 : -1);
                        marker = -1;
                    } else {
                        frame = 2 + this.lean;
                        marker = this.bodyPoints[((this.lean & 0x1) == 0x1) ? 10 : 11];
                    }
                    this.computeMarkers(x, y, frame, marker);
                    // overtakeSide 11 or 13 divided by 13 gives 0 or 1, so a left change shows
                    // icon frames 2 and 0 and a right one 3 and 1, looping every 1024 units of
                    // animTimer.
                    if (Racer.overtakeSide >= 0 && !Game.raceFinished) {
                        drawSprite(Racer.iconSheet, Racer.overtakeSide / 13 + 2,
                                this.markerX1, this.markerY1, Racer.animTimer & 0x3FF,
                                1024);
                        drawSprite(Racer.iconSheet, Racer.overtakeSide / 13,
                                this.markerX2, this.markerY2, Racer.animTimer & 0x3FF,
                                1024);
                    }
                    int flameMask = 0;
                    if (this.speedMode > 1 && this.height == 0) {
                        flameMask = 1;
                    }
                    byte[] points;
                    // carSprites index lean + 2 maps a lean of -2..2 to 0..4. Index 5 is used
                    // while startOffset is non-zero.
                    if (this.startOffset == 0) {
                        points = Racer.carSprites[this.lean + 2];
                    } else {
                        points = Racer.carSprites[5];
                    }
                    if (points != null) {
                        final int length = points.length;
                        int index = 0;
                        // each entry is x, y and flags
                        while (index < length) {
                            final byte dx = points[index++];
                            final int dy = points[index++];
                            final byte flags = points[index++];
                            // Bit 0x80 of the flags mirrors the sprite.
                            final boolean flipped = (flags & 0x80) != 0;
                            if (((flags & flameMask) & 0x20) != 0) {
                                spriteSheet.drawFrame(Game.graphics, 21, Game.frameCounter & 0x1,
                                        this.screenX + dx, this.screenY + dy,
                                        flipped ? 1 : 0);
                            }
                        }
                    }
                }
                // The effect sprite is drawn only in the air or at speedMode 0 or 1, shifted 17
                // units against the lean.
                if (this.height != 0 || this.speedMode <= 1) {
                    final int effectX = x - this.lean * 17;
                    if (Racer.effectId >= 0) {
                        drawSprite(Racer.spriteSheet, Racer.effectId, effectX, y,
                                Racer.effectElapsed, Racer.effectDuration);
                    }
                }
                return;
            }
            case 1: {
                int x = this.screenX;
                final int y = this.screenY;
                final int scale = this.screenScale;
                if (this.exploding) {
                    this.drawBody(x, y);
                    // A wrecked opponent shows a burst sprite on top of its body during the first
                    // 819 units of its 12288-unit spin.
                    if (this.spinTimer > 11469) {
                        drawSprite(Racer.spriteSheet, 19, x, y, 12288
                                - this.spinTimer, 819);
                        return;
                    }
                } else {
                    boolean turned = false;
                    boolean facingRight = false;
                    // The lean is shown as a turned, possibly mirrored car only at scale 4096 or
                    // more.
                    if (scale >= 4096) {
                        turned = (this.lean != 0);
                        facingRight = (this.lean >= 0);
                    }
                    Game.drawCar(turned ? 1 : 0, scale, x, y,
                            facingRight ? 1 : 0);
                    // Ranked racers get an on-screen marker drawn in colour 0xFF0000 for mode 1.
                    if (!Game.raceFinished && this.slot >= 0) {
                        final int distance = this.distanceTo(Game.player);
                        if (this.mode == 1) {
                            Game.graphics.setColor(16711680);
                        } else {
                            Game.graphics.setColor(255);
                        }
                        // A racer ahead of the player, or up to 300 behind, that is within 1000
                        // but off either edge of the 208-wide view gets an edge arrow. Otherwise
                        // label 7 + slot (one higher when slot equals Game.targetPosition) is
                        // centred above the car, which is 32 units tall at scale 4096.
                        if (distance > -300) {
                            boolean offScreen = false;
                            if (distance < 1000) {
                                // close but outside the screen, point at it
                                if (x >= 208) {
                                    offScreen = true;
                                    Game.fillTriangle(196, 151, 196, 139, 208, 145);
                                } else if (x <= 0) {
                                    offScreen = true;
                                    Game.fillTriangle(12, 151, 12, 139, 0, 145);
                                }
                            }
                            if (!offScreen && this.mode == 1) {
                                int label = 7 + this.slot;
                                if (Game.targetPosition == this.slot) {
                                    ++label;
                                }
                                final int width = Game.labels.width(label);
                                final int labelHeight = Game.labels.height(label);
                                final int labelX = x - (width >> 1);
                                final int labelY = y + (scale * -32 >> 12) - labelHeight - 6;
                                Game.labels.draw(Game.graphics, label, labelX, labelY, 0);
                                return;
                            }
                        } else {
                            // Farther behind, a triangle marks the car on the bottom row, with x
                            // shrunk by 8192 / scale when the car is drawn large.
                            if (scale > 8192) {
                                x = (x << 13) / scale;
                            }
                            Game.fillTriangle(x, 183, x + 6, 177, x - 6, 177);
                        }
                    }
                }
                return;
            }
            case 2: {
                // A negative targetSpeed picks car frame 3, otherwise frame 2.
                if (this.targetSpeed < 0) {
                    Game.drawCar(3, this.screenScale, this.screenX, this.screenY, 0);
                    return;
                }
                Game.drawCar(2, this.screenScale, this.screenX, this.screenY, 0);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Picks the frame by how far elapsed is through duration, holds the last frame afterwards and
     * returns true once it is held. Example: 4 frames, elapsed 300 and duration 1024 give frame 1.
     */
    private static boolean drawSprite(final Renderer sheet, final int sprite, final int x, final int y,
            final int elapsed, final int duration) {
        boolean ended = false;
        final int frames = sheet.frameCount(sprite);
        int frame;
        if ((frame = elapsed * frames / duration) > frames - 1) {
            frame = frames - 1;
            ended = true;
        }
        sheet.drawFrame(Game.graphics, sprite, frame, x, y, 0);
        return ended;
    }

    /**
     * Draws a lean icon for a live player at screenBaseY, so it stays on the road during jumps.
     * Frames 2 to 6 map lean -2 to 2, and a plain lean outside a lane change is shown as ±1.
     */
    final void drawIcon() {
        if (this.mode == 0 && !this.exploding) {
            int frame;
            if (this.lean == 0 || this.laneChange != 0) {
                frame = this.lean;
            } else {
                frame = ((this.lean > 0) ? 1 : -1);
            }
            iconSheet.draw(Game.graphics, frame + 4, this.screenX, this.screenBaseY, 0);
        }
    }

    /**
     * A new effect replaces the current one only when none is shown, or the new one has a lower
     * priority number. Lower numbers win. The sticky argument is ignored, and effects are always
     * stored as non-looping.
     */
    private static void showEffect(final int id, final int duration, final boolean sticky, final int priority) {
        if (Racer.effectId == -1 || Racer.effectPriority > priority) {
            Racer.effectId = id;
            Racer.effectElapsed = 0;
            Racer.effectDuration = duration;
            Racer.effectLoops = false;
            Racer.effectPriority = priority;
        }
    }

    /**
     * Advances the current effect. Looping effects restart by subtracting one duration, and all
     * others clear once past their duration.
     */
    static void tickEffect(final int elapsed) {
        if (Racer.effectId >= 0 && (Racer.effectElapsed += elapsed) > Racer.effectDuration) {
            if (Racer.effectLoops) {
                Racer.effectElapsed -= Racer.effectDuration;
                return;
            }
            clearEffect();
        }
    }

    static void clearEffect() {
        Racer.effectId = -1;
        Racer.effectElapsed = 0;
        // Priority 100 lets any later effect through.
        Racer.effectPriority = 100;
    }

    /**
     * Draws a wrecked racer. While spinTimer is above 10752 it draws a whole body frame chosen by
     * side: 4 left of centre, 0 otherwise. The player's body goes through computeMarkers with
     * marker bodyPoints[11]; others use drawCar, mirrored for frame 0. After that, an animated
     * sprite plays over the next 4608 units.
     */
    private void drawBody(final int x, final int y) {
        boolean whole = true;
        short marker = 0;
        int frame;
        if (this.spinTimer > 10752) {
            marker = this.bodyPoints[11];
            frame = ((this.offset < 0) ? 4 : 0);
        } else {
            frame = 2;
            if (this.offset < 0) {
                frame = 0;
            }
            whole = false;
        }
        if (whole) {
            if (this.mode == 0) {
                this.computeMarkers(x, y, frame, marker);
                return;
            }
            Game.drawCar(1, 4096, x, y, (frame == 0) ? 1 : 0);
            return;
        }
        drawSprite(Racer.spriteSheet, frame, x, y, 10752 - this.spinTimer,
                4608);
    }

    private void reduceHealth(final int damage) {
        // Only mode 1 racers that are not already spinning lose health, so one contact cannot
        // drain it again during the spin; health stops at 0.
        if (this.mode == 1 && this.spinTimer <= 0) {
            Racer.slotHealth[this.slot][0] -= damage;
            if (Racer.slotHealth[this.slot][0] < 0) {
                Racer.slotHealth[this.slot][0] = 0;
            }
        }
    }

    /**
     * A slot of -1 is moved to 0 before slotHealth is indexed.
     */
    final void resetHealth() {
        if (this.slot == -1) {
            this.slot = 0;
        }
        Racer.slotHealth[this.slot][0] = Racer.slotHealth[this.slot][1];
    }

    /**
     * Places Game.chaser 2560 units ahead of the player, at rest in the road centre, in the last
     * slot with full health.
     */
    static void setupSpawn() {
        final Racer chaser = Game.chaser;
        chaser.resetAt(Game.player.lap, Game.player.segment,
                Game.player.segProgress, 2560);
        chaser.slot = Game.racerCount - 1;
        chaser.active = true;
        chaser.offset = 0;
        chaser.steerState = 0;
        chaser.speed = 0;
        chaser.resetHealth();
    }

    /**
     * Moves an opponent to another rank and places it near the player's last position, at the
     * player's speed and with full health. Normally, ahead means slot - 1 placed 5120 in front and
     * otherwise slot + 1 placed 1000 behind. On respawn, slot 0 comes back behind and any other
     * slot moves up one and appears ahead. steerState becomes 0 ahead and 3 behind.
     */
    private void changeSlot(boolean ahead, final boolean respawn) {
        if (respawn) {
            if (this.slot != 0) {
                ahead = true;
                --this.slot;
            } else {
                ahead = false;
            }
        } else {
            this.slot += (ahead ? -1 : 1);
        }
        this.resetAt(Game.player.prevLap, Game.player.prevSegment,
                Game.player.prevProgress, ahead ? 5120 : -1000);
        if (ahead) {
            this.steerState = 0;
        } else {
            this.steerState = 3;
        }
        this.offset = 0;
        this.active = true;
        this.speed = Game.player.speed;
        this.resetHealth();
    }

    /**
     * Shifts an offset by 1500 towards the road centre.
     */
    private static int pullTowardCenter(final int value) {
        // Example: 2000 becomes 500 and -2000 becomes -500; 0 counts as negative and becomes 1500.
        return value + ((value > 0) ? -500 : 500) * 3;
    }

    /**
     * Opponent steering for one step: works out a target offset from the player's line, clamps it
     * to the open lanes and hands the gap to applyForces as the steering target.
     */
    final void steer(final int elapsed) {
        if (!this.active) {
            return;
        }
        if (Game.raceFinished) {
            // After the finish the racer just matches the player's speed and straightens.
            this.speed = (this.targetSpeed = Game.player.speed);
            this.lateralSpeed = 0;
            this.applyForces(elapsed, 0, false);
            this.lean = 0;
            return;
        }
        if (this.exploding) {
            this.applyForces(elapsed, 0, false);
            return;
        }
        final Racer player = Game.player;
        final int playerOffset = player.offset;
        final int distance = trackDistance(this.lap, this.segment, this.segProgress,
                player.prevLap, player.prevSegment, player.prevProgress);
        // Cruise speed is the player's gear-1 speed times (70 - 2 × slot) / 32. Example:
        // gearSpeeds[1] of 100000 at slot 3 gives 200000.
        int cruiseSpeed = Game.player.gearSpeeds[1] * (70 - (this.slot << 1)) >> 5;
        int targetOffset;
        // Near the traffic rival (within 500 sideways), the car aims at the midpoint between
        // player and rival, shifted 1500 towards the centre if those two are within 1000. Behind
        // the player it aims 1500 inside the player's line; otherwise it aims straight at it.
        if (Game.trafficMode && Game.rival.active
                && Math.abs(Game.rival.offset - this.offset) < 500) {
            final int gap = Math.abs(playerOffset - Game.rival.offset);
            final int middle = playerOffset + Game.rival.offset >> 1;
            if (gap < 1000) {
                targetOffset = pullTowardCenter(middle);
            } else {
                targetOffset = middle;
            }
        } else if (distance < 0) {
            targetOffset = pullTowardCenter(playerOffset);
        } else {
            targetOffset = playerOffset;
        }
        // Distance bands: more than 5620 ahead, the last slot slows to a sixteenth and other slots
        // drop back a rank, unless in raceType 3 the lap condition that advance uses to finish
        // holds. From 2048 to 5620 slowFlag clears, from -1000 to 2048 steerState becomes 1, and
        // more than 1500 behind slot 0 takes the player's speed while others move up. Between
        // -1500 and -1000 nothing changes.
        if (distance > 5620) {
            if (this.slot == Game.racerCount - 1) {
                this.steerState = 2;
                cruiseSpeed >>= 4;
            } else if (Game.raceType != 3 || Game.totalLaps - Game.player.lap + 1 != Game.targetPosition) {
                this.changeSlot(false, false);
            }
        } else if (distance > 2048) {
            this.slowFlag = false;
        } else if (distance > -1000) {
            this.steerState = 1;
        } else if (distance < -1500) {
            this.steerState = 3;
            if (this.slot == 0) {
                this.targetSpeed = player.speed;
            } else {
                this.changeSlot(true, false);
            }
        }
        if (!this.crashed) {
            // Unless crashed, the offset decays towards 0 by three quarters of itself per 4096
            // units, and the cruise speed becomes the target.
            this.offset += elapsed * (-this.offset * 12 >> 4) >> 12;
            this.targetSpeed = cruiseSpeed;
        }
        // The aim is clamped so that the lean-0 half-width stays inside the open lanes.
        final short halfWidth = this.bodyPoints[6];
        final int minOffset = this.leftBound() + halfWidth;
        final int maxOffset = this.rightBound() - halfWidth;
        if (targetOffset < minOffset) {
            targetOffset = minOffset;
        } else if (targetOffset > maxOffset) {
            targetOffset = maxOffset;
        }
        final int shift = targetOffset - this.offset;
        // The gap also sets steerScale to a 64th of itself.
        this.steerScale = shift >> 6;
        this.applyForces(elapsed, shift, false);
    }

    /**
     * Puts the racer startOffset units along the track from the given lap, segment and progress,
     * at offset 200, stopped and upright in speedMode 1. Every prev field is set equal to the new
     * position, so the next sweep starts empty. The player also goes back to slot 2.
     */
    final void resetAt(final int lap, final int segment, final int segProgress, final int startOffset) {
        this.offset = 200;
        this.prevOffset = this.offset;
        this.lap = lap;
        this.segment = segment;
        this.segProgress = segProgress;
        this.advance(startOffset);
        this.prevLap = this.lap;
        this.prevProgress = this.segProgress;
        this.prevSegment = this.segment;
        this.height = 0;
        this.verticalVel = 0;
        this.currentSlope = 0;
        this.startOffset = 0;
        this.speed = 0;
        this.speedDelta = 0;
        this.stepDistance = 0;
        this.speedMode = 1;
        this.targetSpeed = this.gearSpeeds[this.speedMode];
        this.crashed = false;
        this.spinTimer = 0;
        this.exploding = false;
        this.lateralSpeed = 0;
        this.lean = 0;
        this.prevLean = this.lean;
        if (this.mode == 0) {
            Racer.idleTicks = 0;
            this.slot = 2;
        }
        this.steerState = -1;
        this.wallHit = 0;
    }

    /**
     * After this call gearSpeeds and bodyPoints are null, so methods that later reach them, such
     * as resetAt or the collision code, throw NullPointerException.
     */
    final void releaseMemory() {
        this.gearSpeeds = null;
        this.bodyPoints = null;
        System.gc();
    }

    /**
     * One player step. The shared effect and boost timers run first. After the finish the car
     * coasts through an animation; otherwise race statistics, nitro, key input, applyForces, lean,
     * landing effects, the road clamp, the speed band and lane-change starts are handled in that
     * order.
     */
    final void update(final int elapsed) {
        this.prevLean = this.lean;
        tickEffect(elapsed);
        if (Racer.boostTimer > 0) {
            Racer.boostTimer -= elapsed;
        }
        // After the finish the car loses 113777 speed per 4096 units with no steering input and
        // plays a weaving animation.
        if (Game.raceFinished) {
            Game.nitroActive = false;
            clearEffect();
            this.lateralSpeed = 0;
            Racer.turboTimer = 0;
            this.speed -= elapsed * 113777 >> 12;
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.targetSpeed = this.speed;
            this.applyForces(elapsed, 0, false);
            Racer.animTimer += elapsed;
            if (!this.exploding) {
                this.speedMode = 1;
                // Above speed 68266, a straight car leans away from its side after 1228 units, and
                // the lean then deepens every 819 units up to ±2, showing that side's icon; a
                // straight lean hides the icon.
                if (this.speed > 68266) {
                    if (this.lean == 0) {
                        if (Racer.animTimer > 1228) {
                            if (this.offset > 0) {
                                this.lean = -1;
                            } else {
                                this.lean = 1;
                            }
                            Racer.animTimer = 0;
                        }
                        Racer.overtakeSide = -1;
                    } else if (Racer.animTimer > 819) {
                        Racer.animTimer = 0;
                        if (this.lean < 0) {
                            if (this.lean > -2) {
                                --this.lean;
                            }
                        } else if (this.lean > 0 && this.lean < 2) {
                            ++this.lean;
                        }
                        Racer.overtakeSide = ((this.lean < 0) ? 11 : 13);
                    }
                    // Each live skid mark loses elapsed life. While skidding, a new 2048-unit mark
                    // is written every 409 units into ring slot skidIndex, overwriting the oldest
                    // of the five.
                    if (this.height == 0) {
                        final boolean skidding = this.lean != 0 || Racer.steerCooldown > 2048;
                        for (int i = 0; i < 5; ++i) {
                            if (Racer.skidLife[i] > 0) {
                                Racer.skidLife[i] -= elapsed;
                            }
                        }
                        if (skidding) {
                            if (Racer.skidTimer > 0) {
                                Racer.skidTimer -= elapsed;
                            }
                            if (Racer.skidTimer <= 0) {
                                Racer.skidLife[Racer.skidIndex] = 2048;
                                Racer.skidStartLife[Racer.skidIndex] = 2048;
                                Racer.skidTimer = 409;
                                Racer.skidX[Racer.skidIndex] = this.screenX
                                        + Util.random(-1, 2);
                                Racer.skidY[Racer.skidIndex] = this.screenY;
                                Racer.skidIndex = (Racer.skidIndex + 1) % 5;
                            }
                        }
                    }
                } else {
                    // Below that speed all marks are cleared and the ring starts again at slot 0.
                    for (int j = 0; j < 5; ++j) {
                        Racer.skidLife[j] = 0;
                    }
                    Racer.skidTimer = 0;
                    Racer.skidIndex = 0;
                    Racer.overtakeSide = -1;
                }
            }
            Game.dirtyFlags |= 0x1000;
            // Only the lower limit is kept here, and the index never drops below 1 on the way
            // down.
            while (Racer.speedIndex > 1
                    && this.speed < this.speedLimits[Racer.speedIndex - 1]) {
                --Racer.speedIndex;
            }
            return;
        }
        // Statistics: time off the road (wallHit 2), total race time with a time-up flag once a
        // chaser exists and 491520 is passed, and time within 61440 of maxSpeed, counted in
        // Game.tickTime.
        if (Game.trackingStats) {
            if (this.wallHit == 2) {
                Game.offroadTime += elapsed;
            }
            Game.raceTime += elapsed;
            if (Game.chaser != null && Game.raceTime > 491520) {
                Game.timeUp = true;
            }
            if (this.speed >= this.maxSpeed - 61440) {
                Game.topSpeedTime += Game.tickTime;
            }
        }

        final boolean grounded = (this.height == 0);

        // On the ground steering starts from 0, letting lateral speed decay. In the air the
        // current lateral speed is kept and grows by a sixteenth per 4096 units, so the car keeps
        // drifting.
        int steerTarget;
        if (grounded) {
            steerTarget = 0;
        } else {
            steerTarget = this.lateralSpeed + ((this.lateralSpeed >> 4) * elapsed >> 12);
        }

        final byte channel = Game.keys[15];
        final byte channel2 = Game.keys[11];
        final byte channel3 = Game.keys[6];
        final byte channel4 = Game.keys[3];

        // Any of these four keys fires nitro. A boost needs a third of the charge, no boost
        // running and a car that is not wrecked. It adds 81920 to speed, capped at the selected
        // car's stat × 4096 × 10 / 36; example: a stat of 200 caps at 227555.
        if (Racer.nitro >= Racer.nitroMax / 3 && Racer.nitroTimer <= 0
                && (channel2 > 0 || channel4 > 0 || channel > 0 || channel3 > 0) && !this.exploding) {
            Racer.nitroSaved = Racer.nitro;
            Racer.nitroTimer = Racer.nitroDuration;
            Racer.nitro -= Racer.nitroMax / 3;
            Game.nitroActive = true;
            Game.nitroScore += 100;
            this.speed += 81920;
            if (this.speed > (Game.carStats[Game.selection[0] * 6 + 2] << 12) * 10 / 36) {
                this.speed = (Game.carStats[Game.selection[0] * 6 + 2] << 12) * 10 / 36;
            }
        }

        // The boost clock runs only while charge remains. When it ends, speed is cut back to the
        // current gear speed.
        if (Racer.nitroTimer > 0 && Racer.nitro > 0) {
            Racer.nitroTimer -= elapsed;
        }
        if (Racer.nitroTimer <= 0 && Game.nitroActive) {
            Game.nitroActive = false;
            clearEffect();
            if (this.speed > this.gearSpeeds[this.speedMode]) {
                this.speed = this.gearSpeeds[this.speedMode];
            }
        }

        // The player's charge grows by elapsed each step, plus four times that while the lane icon
        // shows and eight times in the air, up to nitroMax. A crash stops any boost.
        if (!this.exploding && this.mode == 0) {
            if (Racer.overtakeSide > 0) {
                Racer.nitro += elapsed << 2;
            }
            if (!grounded) {
                Racer.nitro += elapsed << 3;
            }
            if ((Racer.nitro += elapsed) >= Racer.nitroMax) {
                Racer.nitro = Racer.nitroMax;
            }
            if (this.crashed) {
                Racer.nitroTimer = 0;
            }
        }
        if (!this.exploding && this.speedMode != -1) {
            boolean steerLeft = false;
            // Left keys steer at -steerScale and right keys at +steerScale. With no key pressed, a
            // lane change holds half lock in its own direction.
            if (Game.keys[13] > 0 || Game.keys[5] > 0) {
                steerLeft = true;
            }
            if (steerLeft) {
                steerTarget = -this.steerScale;
            } else {
                boolean steerRight = false;
                if (Game.keys[14] > 0 || Game.keys[7] > 0) {
                    steerRight = true;
                }
                if (steerRight) {
                    steerTarget = this.steerScale;
                } else if (this.laneChange == 1) {
                    steerTarget = -this.steerScale >> 1;
                } else if (this.laneChange == 2) {
                    steerTarget = this.steerScale >> 1;
                }
            }
            // Without the brake keys, a turbo press raises the mode to 3 for 20480 units unless
            // speedIndex is 0; otherwise the mode returns to 1 once the turbo runs out. Braking
            // outside a lane change drops to mode 0, cancels the turbo and sets steerCooldown.
            if (Game.keys[12] <= 0 && Game.keys[9] <= 0) {
                if (Game.turboPressed() && Racer.speedIndex != 0) {
                    this.speedMode = 3;
                    Racer.turboTimer = 20480;
                } else if (Racer.turboTimer <= 0) {
                    this.speedMode = 1;
                }
            } else if (this.speedMode != 0 && this.laneChange == 0) {
                Racer.steerCooldown = 3276;
                if (this.speedMode > 1) {
                    Racer.turboTimer = 0;
                }
                this.speedMode = 0;
                Game.hudTimer = 6144;
            }
        }
        // When the turbo expires it renews while still pressed; otherwise the mode drops to 1.
        if (Racer.turboTimer > 0 && (Racer.turboTimer -= elapsed) <= 0) {
            if (Game.turboPressed() && Racer.speedIndex != 0) {
                Racer.turboTimer = 20480;
            } else {
                this.speedMode = 1;
                Game.hudTimer = 6144;
            }
        }
        if (this.speedMode != -1) {
            // On the ground the target is the gear speed; in the air the current speed is held.
            if (grounded) {
                this.targetSpeed = this.gearSpeeds[this.speedMode];
            } else {
                this.targetSpeed = this.speed;
            }
        }
        // Wall contact when not braking cuts the target: faster modes keep three quarters,
        // otherwise the target is 136533 when scraping and 56888 when wholly off the road.
        if (this.wallHit != 0 && this.speedMode != 0 && grounded) {
            if (this.speedMode >= 2) {
                this.targetSpeed = this.targetSpeed * 3 >> 2;
            } else if (this.wallHit == 1) {
                this.targetSpeed = 136533;
            } else {
                this.targetSpeed = 56888;
            }
        }
        // Standing still when not braking shows effect 18.
        if (this.speedMode > 0 && this.speed == 0) {
            showEffect(18, 4096, false, 10);
        }

        this.applyForces(elapsed, steerTarget, grounded && !this.exploding);
        // lap changed
        if (this.prevLap != this.lap && (Game.options & 0x200) != 0x0) {
            Game.dirtyFlags |= 0x200;
        }

        final boolean onGround = this.height == 0;
        // Wall effects: 17 wholly off the road, 15 or 16 when scraping the left or right side.
        if (this.speed > 0 && onGround) {
            if (this.wallHit == 2) {
                showEffect(17, 2048, false, 10);
            } else if (this.wallHit == 1) {
                showEffect(this.wallSide == 1 ? 15 : 16, 2048, false, 10);
            }
        }

        if (this.speedMode != 0 && this.speed != 0) {
            // During a lane change the lean is ±1 on the first and last step and ±2 in between;
            // the ending flag closes the change after one step.
            if (this.laneChange != 0) {
                if (this.laneChange == 1) {
                    if (!this.laneChangeStarting && !this.laneChangeEnding) {
                        this.lean = -2;
                    } else {
                        this.lean = -1;
                    }
                } else if (!this.laneChangeStarting && !this.laneChangeEnding) {
                    this.lean = 2;
                } else {
                    this.lean = 1;
                }
                if (this.laneChangeStarting) {
                    this.laneChangeStarting = false;
                }
                if (this.laneChangeEnding) {
                    this.clearLaneFlags();
                }
            } else {
                final int lateral = this.lateralSpeed;
                // Otherwise lean follows lateral speed with hysteresis. Entering ±1 needs 200/1024
                // of steerScale and ±2 needs 800/1024, but holding them needs only 150 and 700.
                // Example: with steerScale 1024 and lateral 750, a lean of 2 stays 2 but any other
                // lean becomes 1. Below all thresholds the lean steps one towards 0.
                final int smallTurn = this.steerScale * 200 >> 10;
                final int bigTurn = this.steerScale * 800 >> 10;
                final int smallTurnHold = this.steerScale * 150 >> 10;
                final int bigTurnHold = this.steerScale * 700 >> 10;
                if (lateral <= -bigTurn || (lateral <= -bigTurnHold && this.prevLean == -2)) {
                    this.lean = -2;
                } else if (lateral >= bigTurn || (lateral >= bigTurnHold && this.prevLean == 2)) {
                    this.lean = 2;
                } else if (lateral <= -smallTurn || (lateral <= -smallTurnHold && this.prevLean == -1)) {
                    this.lean = -1;
                } else if (lateral >= smallTurn || (lateral >= smallTurnHold && this.prevLean == 1)) {
                    this.lean = 1;
                } else if (this.lean > 0) {
                    --this.lean;
                } else if (this.lean < 0) {
                    ++this.lean;
                }
            }
        } else {
            // Braking or standing still straightens the car.
            this.lean = 0;
        }
        if (this.landed) {
            // On touchdown, a wreck shows effect 20 once settled or 19 while still bouncing.
            if (this.exploding) {
                if (this.height == 0) {
                    showEffect(20, 6144, false, 0);
                } else {
                    showEffect(19, 2457, false, 1);
                }
            } else {
                // An intact car shakes the view in proportion to jump height, with full strength
                // at 300. Example: peakHeight 150 gives impact 2048, shake 1638 and count 3.
                int impact;
                if ((impact = (this.peakHeight << 12) / 300) > 4096) {
                    impact = 4096;
                }
                Game.shake(819 + (impact * 1638 >> 12), 0, 1, impact * 6 >> 12);
                showEffect(8, 2048, false, 10);
            }
        }
        if (this.speed << 1 >> 12 != this.speed - this.speedDelta << 1 >> 12) {
            // speed readout changed
            Game.dirtyFlags |= 0x1000;
        }
        // The offset is clamped to the road plus its margin, and reaching the clamp ends a lane
        // change.
        if (this.offset >= Game.roadHalfWidth + Game.roadMargin) {
            this.offset = Game.roadHalfWidth + Game.roadMargin;
            if (this.laneChange != 0) {
                this.laneChangeEnding = true;
            }
        } else if (this.offset <= -(Game.roadHalfWidth + Game.roadMargin)) {
            this.offset = -(Game.roadHalfWidth + Game.roadMargin);
            if (this.laneChange != 0) {
                this.laneChangeEnding = true;
            }
        }
        // The band index moves up while speed exceeds its limit and down while speed is below the
        // previous limit, stopping at 1 on the way down.
        while (Racer.speedIndex < this.speedLimits.length - 1
                && this.speed > this.speedLimits[Racer.speedIndex]) {
            ++Racer.speedIndex;
        }
        while (Racer.speedIndex > 1
                && this.speed < this.speedLimits[Racer.speedIndex - 1]) {
            --Racer.speedIndex;
        }
        if (onGround) {
            // On a new lean or a touchdown, a full lean shows the icon and may start a lane
            // change. That needs speed 102400, no crash, lane switching enabled, no change in
            // progress, and a curve that does not bend against it (no right change on a positive
            // curve, no left change on a negative one). A start zeroes lateral speed and adds 200
            // to Game.laneScore; otherwise the icon is hidden.
            if (this.prevLean != this.lean || this.landed) {
                if (Math.abs(this.lean) == 2) {
                    Racer.overtakeSide = ((this.lean < 0) ? 11 : 13);
                    Racer.animTimer = 0;
                    final int direction = (this.lean < 0) ? 1 : 2;
                    if (this.speed >= 102400 && !this.crashed && Game.laneSwitchEnabled && this.height <= 0
                            && this.laneChange == 0
                            && (Game.segmentCurves[this.segment] <= 0 || direction != 2)
                            && (Game.segmentCurves[this.segment] >= 0 || direction != 1)) {
                        this.laneChange = direction;
                        this.laneChangeStarting = true;
                        this.laneChangeEnding = false;
                        this.lateralSpeed = 0;
                        Game.laneScore += 200;
                    } else {
                        Racer.overtakeSide = -1;
                    }
                    this.laneChangeStarting = false;
                } else if (Math.abs(this.prevLean) == 2) {
                    Racer.overtakeSide = -1;
                }
            }
        } else if (Racer.overtakeSide >= 0) {
            Racer.overtakeSide = -1;
        }
        // The icon animation clock runs only while an icon is shown.
        if (Racer.overtakeSide >= 0) {
            Racer.animTimer += elapsed;
        }
    }

    /**
     * Draws a body frame whose variant alternates with the frame counter, held at 0 when stopped.
     * When a marker is requested it records points 2 and 3 of that frame as marker positions,
     * mirrored in x for frames 2 and up.
     */
    private void computeMarkers(final int x, final int y, final int frame, final int marker) {
        int variant = Game.frameCounter & 0x1;
        if (this.speed == 0) {
            variant = 0;
        }
        if (marker >= 0) {
            final int index = bodySheet.frameIndex(frame, variant);
            if (2 > frame) {
                this.markerX1 = x + bodySheet.pointX(index, 2);
                this.markerX2 = x + bodySheet.pointX(index, 3);
            } else {
                this.markerX1 = x - bodySheet.pointX(index, 2);
                this.markerX2 = x - bodySheet.pointX(index, 3);
            }
            this.markerY1 = y + bodySheet.pointY(index, 2);
            this.markerY2 = y + bodySheet.pointY(index, 3);
        }
        Racer.bodySheet.drawFrame(Game.graphics, frame, variant, x, y, 0);
    }

    /**
     * Drives a lane-following car while active. While inactive it counts down Game.spawnTimer and
     * then respawns the car near the player.
     */
    final void updatePhysics(final int elapsed) {
        if (this.active) {
            this.prevOffset = this.offset;
            this.prevSegment = this.segment;
            this.prevProgress = this.segProgress;
            this.prevLap = this.lap;
            // An object of type 0x8000 five segments ahead puts the car into dodge mode.
            if ((Game.segmentObjects[(this.segment + 5) % Game.segmentCount] & 0xF000) == 32768) {
                this.steerState = 2;
            }
            if (this.crashed) {
                this.steerState = 1;
            } else {
                // Speed moves towards targetSpeed by 34133 per 4096 units and stops at it.
                if (this.speed != this.targetSpeed) {
                    final int change = elapsed * 34133 >> 12;
                    if (this.speed < this.targetSpeed) {
                        this.speed += change;
                        if (this.speed > this.targetSpeed) {
                            this.speed = this.targetSpeed;
                        }
                    } else {
                        this.speed -= change;
                        if (this.speed < this.targetSpeed) {
                            this.speed = this.targetSpeed;
                        }
                    }
                }
                int lateralTarget;
                if (this.steerState != 0) {
                    // The dodge goes to the side away from the player: 50 inside a wall when that
                    // side is walled, or 200 past the bound when it is open.
                    final int walls = Game.segmentWalls[this.segment] & 0x3;
                    int dodgeOffset;
                    if (Game.player.offset - this.offset < 0) {
                        if (walls == 3 || walls == 2) {
                            dodgeOffset = this.rightBound() - this.bodyPoints[6] - 50;
                        } else {
                            dodgeOffset = this.rightBound() + 200;
                        }
                    } else {
                        if (walls == 3 || walls == 1) {
                            dodgeOffset = this.leftBound() + this.bodyPoints[6] + 50;
                        } else {
                            dodgeOffset = this.leftBound() - 200;
                        }
                    }

                    // In dodge mode the target speed moves 79644 towards 0 from either sign on
                    // each call, whatever elapsed is.
                    if (this.targetSpeed < 0) {
                        this.targetSpeed += 79644;
                        if (this.targetSpeed > 0) {
                            this.targetSpeed = 0;
                        }
                    } else if (this.targetSpeed > 0) {
                        this.targetSpeed -= 79644;
                        if (this.targetSpeed < 0) {
                            this.targetSpeed = 0;
                        }
                    }

                    lateralTarget = dodgeOffset - this.offset;
                } else {
                    lateralTarget = this.startOffset - this.offset;
                }
                // Lateral speed closes elapsed × 4 / 4096 of the gap to the wanted offset change,
                // capped at the whole gap.
                this.lateralSpeed += Math.min(Math.max(elapsed << 2, 0), 4096)
                        * (lateralTarget - this.lateralSpeed) >> 12;
            }
            // This path moves the car by speed / 60 per 4096 units, while applyForces uses / 40.
            this.offset += this.lateralSpeed * elapsed >> 12;
            this.stepDistance = (this.speed * elapsed >> 12) / 60;
            this.advance(this.stepDistance);

            final int distance = this.distanceTo(Game.player);
            // too far from the player
            if (distance < -5620 || distance > 11764) {
                this.active = false;
                return;
            }
        } else if (Game.spawning && (Game.spawnTimer -= elapsed) <= 0) {
            Game.spawnTimer = Game.spawnInterval;
            // The car appears 6144 ahead when the player is above a quarter of its gear-1 speed,
            // otherwise 1000 behind. After the finish the timer still resets but nothing spawns.
            final boolean playerFast = Game.player.speed > Game.player.gearSpeeds[1] >> 2;
            if (!Game.raceFinished) {
                this.lateralSpeed = 0;
                this.speedDelta = 0;
                this.stepDistance = 0;
                this.height = 0;
                this.crashed = false;
                this.spinTimer = 0;
                this.exploding = false;
                final int spawnDistance = playerFast ? 6144 : -1000;
                final Racer player = Game.player;
                this.segment = player.segment;
                this.segProgress = player.segProgress;
                this.lap = player.lap;
                this.advance(spawnDistance);
                this.prevProgress = this.segProgress;
                this.prevSegment = this.segment;
                this.prevOffset = this.offset;
                this.prevLap = this.lap;

                final int steps = Game.speedSteps;
                final int laneMask = Game.laneMask;
                // Speed falls as pick grows: a pick equal to steps gives 147911 - 45511 = 102400,
                // and with steps 4 a pick of 1 gives 136534.
                final int pick = Util.random(1, steps + 1);
                this.speed = 147911 - pick * 45511 / steps;
                this.targetSpeed = this.speed;
                final byte laneCount = Game.laneCount;
                // Bits 2-3 and 4-5 of segmentWalls count closed lanes on each side, and laneMask
                // bit (laneCount - 1 - i) marks lane i.
                final int closedLeft = Game.segmentWalls[this.segment] >> 2 & 0x3;
                final int closedRight = Game.segmentWalls[this.segment] >> 4 & 0x3;
                int remaining = pick;
                int spawnLane = -1;
                // the pick-th open lane, else the first open lane
                for (int laneIndex = 0; laneIndex < laneCount; ++laneIndex) {
                    if ((laneMask >> laneCount - laneIndex - 1 & 0x1) == 0x1) {
                        --remaining;
                    }
                    if (remaining <= 0 && laneIndex > closedLeft - 1 && laneIndex < laneCount - closedRight) {
                        spawnLane = laneIndex;
                        break;
                    }
                }
                if (spawnLane < 0) {
                    for (int laneIndex = 0; laneIndex < Game.laneCount; ++laneIndex) {
                        if ((laneMask >> laneCount - laneIndex - 1 & 0x1) == 0x1
                                && laneIndex > closedLeft - 1 && laneIndex < laneCount - closedRight) {
                            spawnLane = laneIndex;
                            break;
                        }
                    }
                }
                // Without a usable lane the car stays inactive at its new position until the timer
                // next expires.
                if (spawnLane >= 0) {
                    this.offset = Game.laneOrigin + Game.laneWidth * spawnLane;
                    this.startOffset = this.offset;
                    this.lateralSpeed = 0;
                    this.steerState = 0;
                    this.active = true;
                }
                return;
            }
        }
    }

    /**
     * Signed distance along the track from the given racer to this one, positive when this one is
     * ahead.
     */
    final int distanceTo(final Racer racer) {
        return trackDistance(this.lap, this.segment, this.segProgress,
                racer.lap, racer.segment, racer.segProgress);
    }

    /**
     * Each segment counts 1024 units and each lap segmentCount segments. Example with 200
     * segments: lap 1, segment 2, progress 100 against lap 0, segment 199, progress 900 gives (3
     * << 10) + 100 - 900 = 2272.
     */
    private static int trackDistance(final int lap, final int segment, final int progress, final int otherLap,
            final int otherSegment, final int otherProgress) {
        return ((lap - otherLap) * Game.segmentCount + (segment - otherSegment) << 10) + progress - otherProgress;
    }

    /**
     * Adds distance and carries segProgress into segment and lap in both directions, leaving it in
     * 0..1023. Going forward, the player adds the curve and slope of each segment it leaves to
     * Game's totals; going back, nothing is subtracted.
     */
    final void advance(int distance) {
        this.segProgress += distance;
        while (this.segProgress >= 1024) {
            if (this.mode == 0) {
                Game.curveTotal += Game.segmentCurves[this.segment];
                Game.slopeTotal += Game.segmentSlopes[this.segment];
            }
            this.segProgress -= 1024;
            ++this.segment;
            if (this.segment == Game.segmentCount) {
                // At the lap line in raceType 3, the player ends the race when totalLaps - lap + 1
                // reaches targetPosition; on any lap but lap 0 it otherwise posts a message built
                // from racerCount - lap + 1.
                if (Game.raceType == 3 && this.mode == 0) {
                    if (Game.totalLaps - this.lap + 1 == Game.targetPosition) {
                        Game.running = false;
                        try {
                            Game.finishRace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (this.lap != 0) {
                        Game.postMessage(Game.format(Util.text(60),
                                "" + (Game.racerCount - this.lap + 1)), 8192, 0);
                        Game.dirtyFlags |= 0x1;
                    }
                }
                ++this.lap;
                this.segment = 0;
            }
        }
        while (this.segProgress < 0) {
            this.segProgress += 1024;
            --this.segment;
            if (this.segment < 0) {
                this.segment = Game.segmentCount - 1;
                --this.lap;
            }
        }
    }

    /**
     * Applies speed, steering, road curve and gravity for one step.
     * @param elapsedTime Length of the step
     * @param steerDelta Lateral speed to steer towards, 0 to let the lateral speed decay
     * @param onFloor Whether the road curve pushes the racer sideways
     */
    private void applyForces(final int elapsedTime, int steerDelta, final boolean onFloor) {
        // Snapshots taken here make each sweep cover only this step.
        this.prevOffset = this.offset;
        this.prevProgress = this.segProgress;
        this.prevSegment = this.segment;
        this.prevLap = this.lap;
        if (!this.crashed) {
            // With no target the car coasts, losing drag per 4096 units down to 0; speedMode -1
            // stops even that.
            if (this.targetSpeed == 0) {
                this.speedDelta = -(this.drag * elapsedTime >> 12);
                if (this.speedMode == -1) {
                    this.speedDelta = 0;
                }
                this.speed += this.speedDelta;
                if (this.speed < 0) {
                    this.speed = 0;
                }
            } else if (this.speedMode != -1) {
                // Otherwise speed closes min(elapsed × grip / 4096, 4096) / 4096 of its gap to the
                // target; grip 2048 and elapsed 1024 close an eighth. Then 2000 per 4096 units is
                // added, and above maxSpeed without nitro a 32nd of the excess is removed.
                // speedDelta records only the grip step.
                this.speedDelta = this.speed;
                this.speed += Math
                        .min(Math.max(elapsedTime * this.grip >> 12, 0), 4096)
                        * (this.targetSpeed - this.speed) >> 12;
                this.speedDelta = this.speed - this.speedDelta;
                this.speed += elapsedTime * 2000 >> 12;
                if (this.speed > this.maxSpeed && !Game.nitroActive) {
                    this.speed -= this.speed - this.maxSpeed >> 5;
                }
                // A lane change ends below speed 102400.
                if (this.laneChange != 0 && this.speed < 102400) {
                    this.laneChangeEnding = true;
                }
            }
            if (this.speed == 0) {
                this.lateralSpeed = 0;
                if (this.mode == 0) {
                    Racer.curveDrift = 0;
                }
            } else {
                // A lane change also ends on a straight or where the curve changes sign from the
                // previous segment, tested through the sign bits.
                if (this.laneChange != 0) {
                    int previous;
                    if ((previous = this.segment - 1) < 0) {
                        previous += Game.segmentCount;
                    }
                    final int curve = Game.segmentCurves[this.segment];
                    final int previousCurve = Game.segmentCurves[previous];
                    if (curve == 0 || ((curve ^ previousCurve) & 0x80000000) != 0x0) {
                        this.laneChangeEnding = true;
                    }
                }
                // With no steering, lateral speed decays by elapsed × steerScale / bodyPoints[1],
                // snapping to 0 instead of crossing it. Otherwise it moves towards the target by
                // elapsed × gap / bodyPoints[0], by at least one unit, doubled in the air.
                if (steerDelta == 0) {
                    steerDelta = elapsedTime * this.steerScale
                            / this.bodyPoints[1];
                    if (Math.abs(steerDelta) >= Math.abs(this.lateralSpeed)) {
                        this.lateralSpeed = 0;
                    } else if (this.lateralSpeed >= 0) {
                        if (this.lateralSpeed > 0) {
                            this.lateralSpeed -= steerDelta;
                        }
                    } else {
                        this.lateralSpeed += steerDelta;
                    }
                } else {
                    int change = elapsedTime * (steerDelta - this.lateralSpeed)
                            / this.bodyPoints[0];
                    if (this.lateralSpeed != steerDelta && change == 0) {
                        change = ((steerDelta > this.lateralSpeed) ? 1 : -1);
                    }
                    if (this.height != 0) {
                        change <<= 1;
                    }
                    this.lateralSpeed += change;
                }
            }
        }

        int speed = this.speed;
        // Example: the player at 271688 stores an excess of 5000, and other racers then move as if
        // 10000 slower.
        if (this.mode == 0) {
            if (speed > 261688) {
                Racer.speedExcess = speed - 261688 - (speed - 261688 >> 1);
            } else {
                Racer.speedExcess = 0;
            }
        }
        if (this.mode != 0 && Racer.speedExcess > 0) {
            speed -= Racer.speedExcess << 1;
        }
        if (onFloor && this.laneChange == 0) {
            // the road curve pushes the racer sideways in proportion to speed
            final int segInclination = (Game.segmentCurves[this.segment] << 12) / 91;
            // Example: speed 91022 gives centerSpeed 1100, and a curve of 91 gives inclination
            // 4096, so the drift is 1100.
            final int centerSpeed = (speed << 12) / 91022 * 1100 >> 12;
            final int varHorizSpeed = centerSpeed * segInclination >> 12;
            this.offset += varHorizSpeed * elapsedTime >> 12;
            Racer.curveDrift = varHorizSpeed;
        }

        // Sideways motion is halved in the air.
        if (this.height == 0) {
            this.offset += this.lateralSpeed * elapsedTime >> 12;
        } else {
            this.offset += (this.lateralSpeed >> 1) * elapsedTime >> 12;
        }

        // The slope is read before and after the move so that a sharp drop can be detected.
        this.stepDistance = (speed * elapsedTime >> 12) / 40;
        final int slopeBefore = Game.segmentSlopes[this.segment];
        this.advance(this.stepDistance);
        this.currentSlope = Game.segmentSlopes[this.segment];

        this.landed = false;

        if (this.height == 0) {
            // a sharp drop in slope launches the racer
            if (slopeBefore - this.currentSlope > 22) {
                // Launch speed comes from Util.sines at 512 minus the previous slope, wrapped to
                // 11 bits, times the step rate. The start height takes off the new slope's fall
                // over segProgress.
                this.verticalVel = Util.sines[512 - slopeBefore & 0x7FF]
                        * this.stepDistance / elapsedTime;
                this.height = (this.verticalVel >> 12) * elapsedTime >> 12;
                this.height -= Util.sines[512 - this.currentSlope & 0x7FF]
                        * this.segProgress >> 12;
                this.peakHeight = this.height;
            }
        } else {
            // Height stays relative to the road: the road's change under the car over stepDistance
            // is taken out, and gravity removes 2200 × elapsed from verticalVel on each step.
            this.height += (this.verticalVel >> 12) * elapsedTime >> 12;
            this.height -= Util.sines[512 - this.currentSlope & 0x7FF]
                    * this.stepDistance >> 12;
            if (this.height > this.peakHeight) {
                this.peakHeight = this.height;
            }
            this.verticalVel -= elapsedTime * 2200;
            // A touchdown faster than -4915200 bounces: a wreck at a quarter of the speed, an
            // intact car at a third but only on a flat segment. Otherwise the car lands and stops
            // moving vertically.
            if (this.height <= 0) {
                this.landed = true;
                if (this.exploding && this.speed > 0 && this.verticalVel < -4915200) {
                    // bounce back with a quarter of the falling speed
                    this.verticalVel = -this.verticalVel / 4;
                    this.height = 1;
                } else if (this.verticalVel < -4915200 && this.currentSlope == 0) {
                    // bounce back with a third of the falling speed
                    this.verticalVel = -(this.verticalVel / 3);
                    this.height = 1;
                } else {
                    // land
                    this.verticalVel = 0;
                    this.height = 0;
                }
            }
        }

        // Edge tests use the lean-dependent half-widths. Partly past a bound gives wallHit 1 and
        // wholly past gives 2; when both sides are crossed, the right-side result replaces the
        // left one.
        this.wallHit = 0;
        final int leftEdge = this.offset - this.bodyPoints[6 + this.lean];
        final int rightEdge = this.offset + this.bodyPoints[6 - this.lean];
        final int leftLimit = this.leftBound();

        if (leftEdge < leftLimit) {
            // hit the left wall
            this.wallSide = 1;
            if (rightEdge < leftLimit) {
                // entirely past the left edge
                this.wallHit = 2;
            } else {
                this.wallHit = 1;
            }
        }

        final int rightLimit = this.rightBound();
        if (rightEdge > rightLimit) {
            // hit the right wall
            this.wallSide = 2;
            if (leftEdge > rightLimit) {
                // entirely past the right edge
                this.wallHit = 2;
                return;
            }

            this.wallHit = 1;
        }
    }

    /**
     * The open road starts at -roadHalfWidth and moves in by laneWidth for each closed lane
     * counted in bits 2-3. Example: half width 1500, lane width 1000 and one closed lane give
     * -500.
     */
    private int leftBound() {
        final int closedLanes = Game.segmentWalls[this.segment] >> 2 & 0x3;
        return -Game.roadHalfWidth + closedLanes * Game.laneWidth;
    }

    /**
     * Mirror of leftBound, using the closed-lane count in bits 4-5.
     */
    private int rightBound() {
        final int closedLanes = Game.segmentWalls[this.segment] >> 4 & 0x3;
        return Game.roadHalfWidth - closedLanes * Game.laneWidth;
    }

    private void clearLaneFlags() {
        this.laneChange = 0;
        this.laneChangeStarting = false;
        this.laneChangeEnding = false;
    }

    /**
     * Advances crash timers. A wreck counts spinTimer down to 0; a short spin counts down and then
     * clears crashed, straightening opponents.
     */
    final void recover(final int elapsed) {
        if (this.exploding) {
            if (this.spinTimer > elapsed) {
                this.spinTimer -= elapsed;
            } else {
                this.spinTimer = 0;
            }
            if (this.mode == 0) {
                // The wrecked player's speed and lateral speed each shrink by elapsed × 1.5 / 4096
                // of themselves per step.
                this.speed += Math.min(Math.max(elapsed * 3 >> 1, 0), 4096)
                        * (0 - this.speed) >> 12;

                this.lateralSpeed += Math.min(Math.max(elapsed * 3 >> 1, 0), 4096)
                        * (0 - this.lateralSpeed) >> 12;

                // Once nearly stopped on the ground, with the spin over and the race still
                // running, the game switches to the wreck screen.
                if (this.speed < 11377 && Math.abs(this.lateralSpeed) < 50
                        && this.height == 0 && this.spinTimer == 0 && !Game.raceFinished) {
                    Game.wrecked = true;
                    Game.wreckTimer = 819;
                    Game.changeScreen(99, 95);
                    return;
                }
            } else if (!Game.raceFinished) {
                int limit;
                // A wrecked opponent is held below 28/32 of the player's speed minus 5688, and it
                // stops at 0.
                if ((limit = (Game.player.speed * 28 >> 5) - 5688) < this.speed) {
                    this.speed = limit;
                }
                if (this.speed <= 0) {
                    this.speed = 0;
                    this.lateralSpeed = 0;
                }
                // More than 1024 behind the player, the wreck is cleared, and a mode 1 racer
                // respawns through changeSlot.
                if (this.distanceTo(Game.player) < -1024) {
                    this.crashed = false;
                    this.exploding = false;
                    if (this.mode == 1) {
                        this.changeSlot(true, true);
                        return;
                    }
                }
            }
        } else if (this.spinTimer > 0) {
            // A short spin clears crashed when it runs out, and opponents return to a straight
            // lean.
            this.spinTimer -= elapsed;
            if (this.spinTimer <= 0) {
                this.crashed = false;
                if (this.mode != 0) {
                    this.lean = 0;
                }
            }
        }
    }
}
