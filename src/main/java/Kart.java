/*
 * Simulates and draws one racer on a looping track made of segments. Position along the track is
 * kept as a lap, a segment and an offset of 0 to 1023 inside that segment, with a lateral position
 * across the road and an altitude above it. Each step the player kart runs update and other karts
 * run updatePhysics, and both end in applyPhysics. applyPhysics first copies the current position
 * into the prev fields and then moves the kart, so scanTrack and checkCollision can sweep the span
 * between the old and new positions. Hits go through startCrash, and updateCrash counts the
 * resulting spin or recovery down; projectSprite must run before draw because it fills screenX,
 * screenY and screenScale. Static fields such as the boost meter, the effect slot, curveDrift,
 * cooldown and the lane arrays are shared by every Kart.
 */
import javax.microedition.lcdui.Graphics;

final class Kart {
    /**
     * kind selects behaviour: 0 takes the input-driven update, wall hits in scanTrack and
     * drawPlayer; 1 is drawn by drawOpponent and loses health; 4 uses a fixed hit box in
     * checkCollision; 7 draws as a spark.
     */
    int kind;
    boolean active;
    /**
     * Indexes slotStats, whose row holds health in [0] (lowered by decreaseHealth, refilled from
     * [1]) and the place shown on the badge in [2]; respawn sets -1, or 2 for kind 0.
     */
    int slot;
    /**
     * Entries read here: [0] divides steering response, [1] divides steering decay, [4] is the
     * kart's width and [5] its length in track units; copyFrom copies nine.
     */
    short[] stats;
    int rawOffset;
    int drag;
    int brake;
    /**
     * Target speeds indexed by mode; limits[1] is also the hard speed cap that update applies at
     * the end of each step.
     */
    int[] limits;
    /**
     * Speed thresholds that update walks levelIndex across, up and down.
     */
    int[] levelMarks;
    boolean ready;
    /**
     * Indexes limits: update sets 0 while inputFlags[9] is held without either steering input, and
     * 1 otherwise.
     */
    int mode;
    int speed;
    int targetSpeed;
    /**
     * Speed change made by the last smoothing step in applyPhysics, before the constant
     * 2000*dt>>12 push is added.
     */
    int speedDelta;
    /**
     * Distance moved along the track by the last applyPhysics call, already divided by 40.
     */
    int travel;
    int steerScale;
    int steer;
    /**
     * Runs from -2 to 2 and picks the player frame (2 + steerState); ±2 appears while a turn is
     * held.
     */
    int steerState;
    int prevSteerState;
    /**
     * 0 when no turn runs, 1 for a turn toward negative lateral, 2 toward positive; pendingTurn
     * marks the step a turn began and pendingTurnEnd asks update to end it.
     */
    int turnMode;
    boolean pendingTurn;
    boolean pendingTurnEnd;
    /**
     * update stamps statCounters[2] when brakeHeld is true and brakeHeldPrev is false;
     * resetBrakeHold clears both.
     */
    static boolean brakeHeld;
    static boolean brakeHeldPrev;
    int segment;
    int prevSegment;
    int lateral;
    int prevLateral;
    /**
     * Kept in 0..1023 by advanceTrack; 1024 units make one segment.
     */
    int segOffset;
    int prevSegOffset;
    /**
     * 0 means on the ground and any positive value means airborne; many branches test for exactly
     * 0.
     */
    int altitude;
    /**
     * Highest altitude of the current jump, used to size the landing shake.
     */
    int peakHeight;
    int lap;
    int prevLap;
    int screenX;
    int screenY;
    int screenScale;
    int currentSlope;
    int verticalSpeed;
    boolean landed;
    /**
     * Set by checkEdges: 0 inside both bounds, 1 partly past a bound, 2 fully past; edgeSide says
     * which bound, 1 left and 2 right.
     */
    int edgeState;
    int edgeSide;
    boolean wasOnRoad;
    boolean crashed;
    /**
     * Counts down by dt; startCrash sets 1600 for light hits and 12000 for full crashes, and
     * drawBody picks frames from it.
     */
    int spinTimer;
    /**
     * Set by full crashes (startCrash actions 0 and 4); while set, startCrash returns at once, key
     * input is ignored and updatePhysics only coasts.
     */
    boolean recovering;
    /**
     * Raises an opponent's cruise factor in updatePhysics from 26 to 28.
     */
    boolean leading;
    static int ticks;
    static int remainingLaps;
    static byte[] tileData;
    static byte[] spriteData;
    static byte[] mapData;
    static byte[] paletteData;
    static int bobOffset;
    static int bobTimer;
    static int flashTimer;
    static int flashSpriteIndex;
    static int flashAnim;
    static int flashXOffset;
    static int levelIndex;
    static int effectId;
    static int effectElapsed;
    static int effectDuration;
    static boolean effectLoops;
    static int effectPriority;
    static int animIndex;
    static int animTimer;
    static int[][] slotStats;
    static MenuItem kartSprites = null;
    static MenuItem playerSprites = null;
    static MenuItem effectSprites = null;
    /**
     * Lateral drift from the road curve, written by whichever kart last ran the on-ground branch
     * of applyPhysics; crash and collision code add it to steer so pushes are judged relative to
     * it.
     */
    static int curveDrift;
    /**
     * While positive, update counts it down and returns mode to 1 when it reaches zero.
     */
    static int cooldown;
    /**
     * Lateral centres of up to four lanes and their blocked flags, rebuilt by updateLanes for
     * whichever kart called it last.
     */
    static int[] laneX = new int[4];
    static boolean[] laneBlocked = new boolean[4];
    static int laneCount;
    static int preferredLane;
    static int playerLane;
    /**
     * Meter cap and boost length in ResourceLoader's fixed-point form; each boost costs a third of
     * boostCap.
     */
    static final int boostCap = ResourceLoader.toFixed(100);
    static final int boostDuration = ResourceLoader.toFixed(3);
    static int boostMeter = 0;
    /**
     * Above 0 while a boost runs; starting at -1 lets the first boost begin.
     */
    static int boostTime = -1;

    /**
     * Ends a turn and folds the time stamped in statCounters[19] into elapsedTotal, zeroing the
     * slot so it is not added twice.
     */
    private void clearTurnState() {
        turnMode = 0;
        pendingTurn = false;
        pendingTurnEnd = false;
        GameCanvas.elapsedTotal += GameCanvas.statCounters[19];
        GameCanvas.statCounters[19] = 0;
    }

    /**
     * Same folding for statCounters[2]; static because the brake flags are shared by all karts.
     */
    static void resetBrakeHold() {
        brakeHeld = false;
        brakeHeldPrev = false;
        GameCanvas.elapsedTotal += GameCanvas.statCounters[2];
        GameCanvas.statCounters[2] = 0;
    }

    /**
     * Starts a turn only in mode 1, at speed 102400 or more, not crashed, on a segment whose
     * bufferN is nonzero, on the ground and not already turning; statCounters[10] grows by 100 on
     * every call, even a refused one.
     */
    private void startTurn(int turn) {
        GameCanvas.statCounters[10] += 100;
        if (mode == 1 && speed >= 102400 && !crashed
                && GameCanvas.bufferN[segment] != 0 && altitude <= 0 && turnMode == 0) {
            turnMode = turn;
            pendingTurn = true;
            pendingTurnEnd = false;
            if (GameCanvas.gameMode == 2) {
                GameCanvas.onTurnStart();
            }
        }
    }

    /**
     * kind goes through a byte cast, so values outside -128..127 wrap; stats and levelMarks stay
     * null until copyFrom fills them.
     */
    Kart(int kind) {
        this.kind = (byte) kind;
        this.limits = new int[4];
    }

    /**
     * Respawns at lap 0, segment 0 before copying tuning. limits is copied into this kart's own
     * array while levelMarks and stats get fresh arrays, so later edits such as setupRace scaling
     * stats[3] do not reach the source. Both karts need their arrays; after releaseArrays this
     * throws NullPointerException.
     */
    final void copyFrom(Kart other) {
        this.respawn(0, 0, 0, 0);
        this.brake = other.brake;
        this.drag = other.drag;

        for (int i = 0; i < 4; ++i) {
            this.limits[i] = other.limits[i];
        }

        this.levelMarks = new int[other.levelMarks.length];

        for (int i = 0; i < other.levelMarks.length; ++i) {
            this.levelMarks[i] = other.levelMarks[i];
        }

        this.stats = new short[9];

        for (int i = 0; i < 9; ++i) {
            this.stats[i] = other.stats[i];
        }

        this.steerScale = other.steerScale;
        this.rawOffset = other.rawOffset;
    }

    /**
     * Tests this kart against the player over the whole last step; on contact it pushes both
     * apart, starts crashes and returns true. It returns false when this kart is already crashed,
     * when dirtyFlag is set, or when the altitudes differ by more than 100.
     */
    final boolean checkCollision() throws Exception {
        if (this.crashed) {
            return false;
        }
        Kart player = GameCanvas.playerActor;
        if (GameCanvas.dirtyFlag) {
            return false;
        }
        if (Math.abs(this.altitude - player.altitude) > 100) {
            return false;
        }
        int halfWidth;
        short length;
        // kind 4 uses a fixed 300-wide, 400-long box instead of its stats.
        if (this.kind == 4) {
            halfWidth = 150;
            length = 400;
        } else {
            halfWidth = this.stats[4] >> 1;
            length = this.stats[5];
        }

        int playerHalfWidth = player.stats[4] >> 1;
        short playerLength = player.stats[5];
        // Distances are this kart minus the player along the track, positive when this kart is
        // ahead; nearest and farthest span the old and new values.
        int distance = this.distanceTo(player);
        int prevDistance = this.prevDistanceTo(player);
        int nearest;
        int farthest;
        if (prevDistance > distance) {
            nearest = distance;
            farthest = prevDistance;
        } else {
            nearest = prevDistance;
            farthest = distance;
        }

        // No overlap if this kart stays beyond the player's length ahead, or is still behind even
        // with its own length added. Example: playerLength 300 with distances 350 then 500 gives
        // nearest 350 > 300, so no hit.
        if (playerLength < nearest || farthest + length < 0) {
            return false;
        }
        int left = this.lateral - halfWidth;
        int right = this.lateral + halfWidth;
        int playerLeft;
        int playerRight;
        // The player's box covers both its old and new lateral positions. Example: prevLateral 40,
        // lateral 100, half width 50 gives -10 to 150.
        if (player.lateral < player.prevLateral) {
            playerLeft = player.lateral - playerHalfWidth;
            playerRight = player.prevLateral;
        } else {
            playerLeft = player.prevLateral - playerHalfWidth;
            playerRight = player.lateral;
        }
        playerRight += playerHalfWidth;

        if (playerRight < left || right < playerLeft) {
            return false;
        }
        // A negative targetSpeed on this kart turns any contact into a plain mutual crash with no
        // push.
        if (this.targetSpeed < 0) {
            player.startCrash(0);
            this.startCrash(3);
            return true;
        }

        // relative motion between the two karts since the last step
        int dx = (this.lateral - this.prevLateral) - (player.lateral - player.prevLateral);
        int dz = this.travel - player.travel;
        // A zero length would divide by zero below, so the motion is replaced by one forward unit.
        int lengthSq = dx * dx + dz * dz;
        if (lengthSq == 0) {
            dz = 1;
            lengthSq = 1;
        }

        // Splits 4096 between sideways and forward motion by their squared share. Example dx 3, dz
        // 4: lengthSq 25, weightX 9*4096/25 = 1474, weightZ 16*4096/25 = 2621.
        int weightX = (dx * dx << 12) / lengthSq;
        int weightZ = (dz * dz << 12) / lengthSq;
        // The sideways push grows with the steering difference, counting the player's steer plus
        // curveDrift; it is at least 500 and takes the sign of dx.
        int pushX = (Math.abs(this.steer - (player.steer + curveDrift)) * weightX >> 12) * 1024 >> 12;
        if (pushX < 500) {
            pushX = 500;
        }
        if (dx < 0) {
            pushX = -pushX;
        }

        // The forward push comes from the speed difference and is at least 11377 when dz is
        // nonzero. It takes the sign of dz and is clamped only from below, at -79644.
        int pushZ = (Math.abs(this.speed - player.speed) * weightZ >> 12) * 4096 >> 12;
        if (dz != 0 && pushZ < 11377) {
            pushZ = 11377;
        }
        if (dz < 0) {
            pushZ = -pushZ;
        }
        if (pushZ < -79644) {
            pushZ = -79644;
        }

        // This kart takes the whole sideways push and the player half of it in the other
        // direction, while pushZ moves speed from this kart to the player.
        this.steer -= pushX;
        player.steer += pushX >> 1;
        this.speed -= pushZ;
        player.speed += pushZ;
        boolean sideHit = false;
        // Mostly forward contact (weightZ above 1024) moves this kart along the track clear of the
        // player's length while they still overlap sideways. Otherwise a contact within the
        // player's length places it beside the player and counts as a side hit.
        if (weightZ > 1024) {
            if (this.lateral > player.lateral - playerHalfWidth - halfWidth
                    && this.lateral < player.lateral + playerHalfWidth + halfWidth) {
                if (prevDistance > 0 && distance < playerLength) {
                    this.advanceTrack(playerLength - distance);
                } else if (prevDistance < 0 && distance > 0) {
                    this.advanceTrack(-distance);
                }
            }
        } else if (distance >= 0 && distance <= playerLength) {
            if (dx < 0) {
                this.lateral = player.lateral + playerHalfWidth + halfWidth;
            } else {
                this.lateral = player.lateral - playerHalfWidth - halfWidth;
            }
            sideHit = true;
        }

        // Crash actions follow which side of the player this kart is on: to the left, this kart
        // gets 2 for a side hit and the player 1; to the right it is mirrored, steering the player
        // away. Action 3 is a plain spin and 0 a full crash.
        this.decreaseHealth(3);
        int health = getDefaultHealth();
        if (this.lateral < player.lateral) {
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
     * Checks every segment crossed in the last step against its track code, then checks edge
     * walls. It does nothing while dirtyFlag is set or the kart is recovering.
     */
    final void scanTrack() throws Exception {
        if (GameCanvas.dirtyFlag) {
            return;
        }
        if (this.recovering) {
            return;
        }
        int halfWidth = this.stats[4] >> 1;
        int left;
        int right;
        if (this.lateral > this.prevLateral) {
            left = this.prevLateral - halfWidth;
            right = this.lateral;
        } else {
            left = this.lateral - halfWidth;
            right = this.prevLateral;
        }
        right += halfWidth;

        // The loop starts after prevSegment and ends at segment, wrapping at bottomY; without a
        // segment change no code is checked.
        int seg = this.prevSegment;
        while (seg != this.segment) {
            seg = (seg + 1) % GameCanvas.bottomY;
            short code = GameCanvas.paletteShorts[seg];
            // The top four bits select the feature (0x7000, 0x3000, 0x1000, 0x8000 or 0x6000
            // below), and the low bits carry a height or an index.
            int type = code & 0xf000;
            if (type == 28672 && this.altitude == 0) {
                // ramp: launch height scales with speed up to a cap
                int height = code & 0xfff;
                int launch;
                // Launch height scales with speed. Example: speed 113777, about half of 227555,
                // launches at roughly half the height; verticalSpeed is stored shifted left by 12.
                if (this.speed < 227555) {
                    launch = height * this.speed / 227555;
                } else {
                    launch = height;
                }
                this.verticalSpeed = launch << 12;
                this.altitude = 1;
            }

            // Only kind 0 reacts to walls, objects, crash codes and state triggers.
            if (this.kind == 0) {
                if ((GameCanvas.paletteBytes[seg] & 0xff) == 208 && this.edgeState != 0) {
                    this.startCrash(0);
                }

                if (type == 12288) {
                    // A null wall list returns from the whole method, skipping the remaining
                    // segments and the edge check.
                    short[] walls = GameCanvas.animationTiming[code & 0x7ff];
                    if (walls == null) {
                        return;
                    }

                    // Walls come as left/right pairs, and bit 0x800 mirrors each pair about
                    // lateral 0. Example: (100, 250) becomes (-250, -100).
                    int mirrored = code & 0x800;
                    int count = walls.length;
                    for (int j = 0; j < count; j += 2) {
                        int wallLeft = walls[j];
                        int wallRight = walls[j + 1];
                        if (mirrored != 0) {
                            int swap = wallLeft;
                            wallLeft = -wallRight;
                            wallRight = -swap;
                        }

                        int overlapLeft = wallRight - left;
                        int overlapRight = right - wallLeft;
                        // An overlap under 100 on one side only grazes: the kart is snapped just
                        // outside the wall with prevLateral matched, so the next sweep starts
                        // clear, and a side crash begins. A deeper overlap puts the kart at offset
                        // 0 of segment seg and starts a full crash.
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft < 100) {
                                this.lateral = wallRight + halfWidth;
                                this.prevLateral = this.lateral;
                                this.startCrash(1);
                            } else if (overlapRight < 100) {
                                this.lateral = wallLeft - halfWidth;
                                this.prevLateral = this.lateral;
                                this.startCrash(2);
                            } else {
                                this.advanceTrack(-this.segOffset - (this.segment - seg << 10));
                                this.startCrash(0);
                            }
                        }
                    }
                } else if (type == 4096) {
                    int id = code & 0x7ff;
                    short center = GameCanvas.codeShorts[id];
                    int objType = GameCanvas.codeBytes[id] & 0xff;
                    // effectDurations supplies the object's width here. A zero width, an unknown
                    // slot id or a slot whose state is not 0 returns from the whole method.
                    int width = GameCanvas.effectDurations[objType];
                    if (width == 0) {
                        return;
                    }

                    GameCanvas.activeSlot = GameCanvas.indexOfSlotId(id);
                    if (GameCanvas.activeSlot == -1 || GameCanvas.slotStates[GameCanvas.activeSlot] != 0) {
                        return;
                    }

                    int objLeft = center - (width >> 1);
                    int objRight = center + (width >> 1);
                    int overlapLeft = objRight - left;
                    int overlapRight = right - objLeft;
                    if (overlapLeft > 0 && overlapRight > 0) {
                        // Setting the slot state to 1 on first touch means an object is hit only
                        // once; it pushes and crashes the kart only when frameTriggersB has no
                        // entry for its type.
                        GameCanvas.slotStates[GameCanvas.activeSlot] = 1;
                        if (GameCanvas.frameTriggersB[objType] == null) {
                            if (overlapLeft < 100) {
                                this.lateral = objRight + halfWidth;
                                this.prevLateral = this.lateral;
                                this.startCrash(1);
                            } else if (overlapRight < 100) {
                                this.lateral = objLeft - halfWidth;
                                this.prevLateral = this.lateral;
                                this.startCrash(2);
                            } else {
                                this.advanceTrack(-this.segOffset - (this.segment - seg << 10));
                                this.startCrash(0);
                            }
                        }
                    }
                } else if (type == 32768) {
                    if (this.altitude == 0) {
                        this.startCrash(4);
                    }
                } else if (type != 20480 && type == 24576 && this.lap <= GameCanvas.maxAmmo) {
                    GameCanvas.setStateWithValue(ResourceLoader.lookupState(code & 0xfff), 0);
                }
            }
        }

        // bufferP's low two bits mark edge walls: 1 left, 2 right, 3 both. The player past a
        // walled edge is put back against the bound with a side crash. Other kinds fully crash and
        // lose getDefaultHealth() only when already crashed and against a wall, or when fully off
        // the road.
        if (!this.recovering && this.edgeState != 0) {
            int edges = GameCanvas.bufferP[this.segment] & 3;
            boolean leftWall = edges == 3 || edges == 1;
            boolean rightWall = edges == 3 || edges == 2;
            if (this.kind == 0) {
                if (this.edgeSide == 1 && leftWall) {
                    this.lateral = this.getLeftBound() + (this.stats[4] >> 1);
                    this.startCrash(1);
                }

                if (this.edgeSide == 2 && rightWall) {
                    this.lateral = this.getRightBound() - (this.stats[4] >> 1);
                    this.startCrash(2);
                }
            } else if (this.crashed
                    && (this.edgeState == 1 && this.edgeSide == 1 && leftWall
                    || this.edgeState == 1 && this.edgeSide == 2 && rightWall
                    || this.edgeState == 2)) {
                this.decreaseHealth(getDefaultHealth());
                this.startCrash(0);
            }
        }
    }

    /**
     * Actions 1 and 2 are side hits, 0 a full crash with a launch, 4 a full crash without one, and
     * any other value a short spin. shotCount drops by 300, 300, 500, 1000 or nothing
     * respectively.
     */
    private void startCrash(int action) {
        if (this.recovering) {
            return;
        }
        if (this.kind == 0) {
            // Read before crashed is set below, so it is true only if this hit found the kart not
            // already crashed.
            this.wasOnRoad = !this.crashed && !this.recovering;
        }

        this.crashed = true;
        this.recovering = false;
        if (this.kind == 0) {
            this.clearTurnState();
        }

        if (action == 1) {
            GameCanvas.shotCount -= 300;
            if (this.kind == 0) {
                // The player is kept steering at least 50 away from the hit, after curveDrift is
                // accounted for.
                if (this.steer + curveDrift < 50) {
                    this.steer = 50 - curveDrift;
                }

                GameCanvas.startShake(1600, 1, 0, 2);
            } else {
                // Other kinds turn through steerState instead of steer; updateCrash resets it to 0
                // when the spin ends.
                this.steerState = -1;
            }

            this.spinTimer = 1600;
        } else if (action == 2) {
            GameCanvas.shotCount -= 300;
            if (this.kind == 0) {
                if (this.steer + curveDrift > -50) {
                    this.steer = -50 - curveDrift;
                }

                GameCanvas.startShake(1600, 1, 0, 2);
            } else {
                this.steerState = 1;
            }

            this.spinTimer = 1600;
        } else if (action == 0) {
            this.recovering = true;
            GameCanvas.shotCount -= 500;
            this.spinTimer = 12000;
            // Steers toward the centre. Example lateral 600: steer = -(1200<<12)/12000 = -409, and
            // 12000 time units at that rate move lateral by -1198.
            this.steer = (-(this.lateral * 2) << 12) / this.spinTimer;
            // A grounded kart is thrown up with a random vertical speed; an airborne one keeps its
            // current arc.
            if (this.altitude == 0) {
                this.verticalSpeed = ResourceLoader.randomRange(600, 1000) << 12;
                this.altitude = 1;
            }

            // For the player: back to mode 1, cooldown cleared and aimMode (set by update during a
            // boost) cancelled; the sound plays only if none of the three checked sounds is
            // already playing.
            if (this.kind == 0) {
                this.mode = 1;
                GameCanvas.comboCount = 6000;
                cooldown = 0;
                GameCanvas.startShake(1600, 0, 1, 4);
                if (!ResourceLoader.isPlaying(-1) && !ResourceLoader.isPlaying(4) && !ResourceLoader.isPlaying(3)) {
                    ResourceLoader.play(-1, 1);
                }

                GameCanvas.aimMode = false;
            } else {
                GameCanvas.startShake(2400, ResourceLoader.randomRange(-1, 2), ResourceLoader.randomRange(-1, 2), 4);
            }
        } else if (action == 4) {
            this.recovering = true;
            this.spinTimer = 12000;
            GameCanvas.shotCount -= 1000;
            if (!ResourceLoader.isPlaying(-1) && !ResourceLoader.isPlaying(4) && !ResourceLoader.isPlaying(3)) {
                ResourceLoader.play(-1, 1);
            }
        } else {
            this.spinTimer = 1600;
        }

        try {
            if (!this.recovering) {
                ResourceLoader.isPlaying(-1);
                return;
            }

            if (ResourceLoader.isPlaying(-1)) {
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws frame 0 at scale 4096, shifted against lateral. Example: lateral 100 at scale 2048
     * shifts x by -100.
     */
    private void emitSpark(int x, int y, int scale) {
        GameCanvas.drawFrame(0, 4096, x + -((this.lateral << 1) * scale >> 12), y, 0);
    }

    /**
     * Interpolates the slice's depth, lateral and height by segOffset and projects them through
     * focalLength around x 88 and y bottomY2. Returns false with the screen fields untouched when
     * depth is 0 or less. screenScale is 2621440/depth, so depth 640 gives 4096.
     */
    final boolean projectSprite(int slice) {
        int depth = (GameCanvas.sliceDy[slice] * this.segOffset >> 12) + GameCanvas.sliceSegment[slice];
        if (depth <= 0) {
            return false;
        }
        int x = (GameCanvas.sliceDx[slice] * this.segOffset >> 12) + this.lateral + GameCanvas.sliceX[slice];
        int y = (GameCanvas.sliceDz[slice] * this.segOffset >> 12) + GameCanvas.sliceZ[slice];
        int projectedX = 88 + x * GameCanvas.focalLength / depth;
        int groundY = GameCanvas.bottomY2 - y * GameCanvas.focalLength / depth;
        int projectedY;
        // Altitude is added to the height before projecting, so an airborne kart appears higher.
        if (this.altitude == 0) {
            projectedY = groundY;
        } else {
            int raisedY = y + this.altitude;
            projectedY = GameCanvas.bottomY2 - raisedY * GameCanvas.focalLength / depth;
        }

        this.screenX = projectedX;
        this.screenY = projectedY;
        this.screenScale = 2621440 / depth;
        return true;
    }

    /**
     * Uses the screen fields from projectSprite; kinds other than 0, 1 and 7 draw nothing.
     */
    final void draw() throws Exception {
        GameCanvas.resetClip();
        switch (this.kind) {
            case 0:
                this.drawPlayer(this.screenX, this.screenY);
                break;
            case 1:
                this.drawOpponent(this.screenX, this.screenY, this.screenScale);
                break;
            case 7:
                this.emitSpark(this.screenX, this.screenY, this.screenScale);
                break;
            default:
                break;
        }
    }

    /**
     * Maps elapsed over duration onto the animation's frames and reports whether elapsed ran past
     * the last frame. Example, 8 frames and duration 1600: elapsed 800 gives frame 4, and elapsed
     * 1600 gives 8, which clamps to 7 and returns true.
     */
    private static boolean drawClipped(MenuItem sprite, int anim, int x, int y, int elapsed, int duration) {
        boolean clamped = false;
        int frames = sprite.frameCount(anim);
        int frame = elapsed * frames / duration;
        if (frame > frames - 1) {
            frame = frames - 1;
            clamped = true;
        }

        sprite.drawAnimFrame(GameCanvas.screenGraphics, anim, frame, x, y, 0);
        return clamped;
    }

    /**
     * A kart no more than 300 behind the player gets an edge arrow when off the right or left of
     * the screen, or a place badge when on screen and of kind 1. A kart further behind gets an
     * arrow at the bottom.
     */
    private void drawMarker(int x, int y, int scale) {
        int distance = this.distanceTo(GameCanvas.playerActor);
        Graphics graphics = GameCanvas.screenGraphics;
        if (this.kind == 1) {
            // Kind 1 markers are red (0xFF0000), the others blue (0x0000FF).
            graphics.setColor(16711680);
        } else {
            graphics.setColor(255);
        }

        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        if (distance > -300) {
            if (x >= 176) {
                x1 = 164;
                y1 = 172;
                x2 = 164;
                y2 = 160;
                x3 = 176;
                y3 = 166;
            } else if (x > 0) {
                if (this.kind != 1) {
                    return;
                }

                // Badge lift is -40*scale>>12 clamped to -20..0: scale 4096 gives -20, 1024 gives
                // -10.
                int lift = Math.min(Math.max(-40 * scale >> 12, -20), 0);
                if (GameCanvas.gameMode == 4) {
                    int frame = this.slot == 0 ? 5 : 4;
                    kartSprites.drawFrame(GameCanvas.screenGraphics, frame, x, y + lift, 0);
                    return;
                }

                MenuItem badges = GameCanvas.altItems[0];
                int place = slotStats[this.slot][2];
                // When the player holds the same place as this slot, the badge shows the next
                // place.
                if (GameCanvas.playerPlace == slotStats[this.slot][2]) {
                    place++;
                }

                int frame = 1 + place;
                if (place < 3) {
                    // badges is a shared sprite, so its paletteIndex is set for this draw (2 for
                    // places below 3, else 3) and restored to 0.
                    badges.paletteIndex = 2;
                } else {
                    badges.paletteIndex = 3;
                }
                int offset = lift - (badges.metrics[2] + badges.metrics[1]);
                badges.drawFrame(GameCanvas.screenGraphics, frame, x - 3, y + offset, 0);
                badges.paletteIndex = 0;
                return;
            } else {
                x1 = 12;
                y1 = 172;
                x2 = 12;
                y2 = 160;
                x3 = 0;
                y3 = 166;
            }
        } else {
            // With scale over 8192, x is divided by scale/8192: scale 16384 halves it.
            if (scale > 8192) {
                x = (x << 13) / scale;
            }
            x1 = x;
            y1 = 204;
            x2 = x + 6;
            y2 = 198;
            x3 = x - 6;
            y3 = 198;
        }

        GameCanvas.fillTriangleShape(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Takes the shared effect slot if it is empty or the new priority number is lower; equal or
     * higher numbers are ignored. Elapsed restarts at 0.
     */
    private static void queueEffect(int id, int duration, boolean loops, int priority) {
        if (effectId == -1 || effectPriority > priority) {
            effectId = id;
            effectElapsed = 0;
            effectDuration = duration;
            effectLoops = loops;
            effectPriority = priority;
        }
    }

    private static void drawEffect(int x, int y) {
        if (effectId >= 0) {
            drawClipped(effectSprites, effectId, x, y, effectElapsed, effectDuration);
        }
    }

    /**
     * A looping effect wraps back by one duration; a one-shot is cleared once elapsed passes its
     * duration.
     */
    static void advanceEffect(int dt) {
        if (effectId >= 0) {
            effectElapsed += dt;
            if (effectElapsed > effectDuration) {
                if (effectLoops) {
                    effectElapsed -= effectDuration;
                } else {
                    clearEffect();
                }
            }
        }
    }

    /**
     * Priority 100 is reset along with the id; effectId -1 already lets the next queueEffect win.
     */
    static void clearEffect() {
        effectId = -1;
        effectElapsed = 0;
        effectPriority = 100;
    }

    /**
     * While recovering, spinTimer counts down from 12000: above 10500 and at or below 6000 a still
     * frame chosen by lateral's sign is drawn, and between them an animation plays over 4500.
     * Example: spinTimer 8250 gives elapsed 2250, halfway.
     */
    private void drawBody(int x, int y) {
        boolean still = true;
        int frame;
        if (this.spinTimer > 10500) {
            frame = this.lateral >= 0 ? 0 : 4;
        } else if (this.spinTimer > 6000) {
            frame = 1;
            if (this.lateral < 0) {
                frame = 0;
            }
            still = false;
        } else {
            frame = this.lateral < 0 ? 0 : 4;
        }

        if (still) {
            if (this.kind == 0) {
                playerSprites.drawAnimFrame(GameCanvas.screenGraphics, frame, 0, x, y, 0);
                return;
            }
            GameCanvas.drawFrame(1, 4096, x, y, 0);
            return;
        }
        drawClipped(effectSprites, frame, x, y, 10500 - this.spinTimer, 4500);
    }

    /**
     * Copies only track position, then advances; lateral and the prev fields keep their values.
     */
    private void copyPosition(Kart other, int offset) {
        this.segment = other.segment;
        this.segOffset = other.segOffset;
        this.lap = other.lap;
        this.advanceTrack(offset);
    }

    /**
     * Constant 100, used in scanTrack as the health removed by a full edge crash.
     */
    static int getDefaultHealth() {
        return 100;
    }

    /**
     * Only kind 1, or kind 3 while not spinning, loses health, because && binds tighter than ||;
     * health floors at 0.
     */
    private void decreaseHealth(int amount) {
        if (this.kind == 1 || this.kind == 3 && this.spinTimer <= 0) {
            slotStats[this.slot][0] -= amount;
            if (slotStats[this.slot][0] < 0) {
                slotStats[this.slot][0] = 0;
            }
        }
    }

    private void resetSlotHealth() {
        slotStats[this.slot][0] = slotStats[this.slot][1];
    }

    /**
     * Places partnerActor by game mode. Modes 1 and 2 leave it. Modes 0 and 3 put it 4608 units
     * (4.5 segments) ahead of the player in the last slot with full health, and mode 3 doubles
     * stats[3]. Mode 4 uses one slot, sets that slot's health to 130, zeroes stats[3] and puts the
     * partner a lap plus spawnInterval segments ahead.
     */
    static void setupRace() throws Exception {
        Kart partner = GameCanvas.partnerActor;
        int raceMode = GameCanvas.gameMode;
        if (raceMode == 1 || raceMode == 2) {
            return;
        }
        if (raceMode == 0 || raceMode == 3) {
            partner.respawn(GameCanvas.playerActor.lap, GameCanvas.playerActor.segment, GameCanvas.playerActor.segOffset, 4608);
            // respawn resets slot, so the slot is assigned afterwards.
            partner.slot = GameCanvas.layerTotal - 1;
            partner.active = true;
            partner.lateral = 0;
            partner.speed = 0;
            partner.resetSlotHealth();
            if (raceMode == 3) {
                GameCanvas.partnerActor.stats[3] *= 200;
                GameCanvas.partnerActor.stats[3] /= 100;
            }
        } else if (raceMode == 4) {
            GameCanvas.layerTotal = 1;
            partner.active = false;
            partner.slot = 0;
            partner.leading = false;
            partner.copyPosition(GameCanvas.playerActor, GameCanvas.spawnInterval + GameCanvas.bottomY << 10);
            slotStats[0][1] = 130;
            slotStats[0][0] = 130;
            partner.stats[3] *= 0;
            partner.stats[3] /= 100;
            partner.resetSlotHealth();
        }
    }

    /**
     * Moves an opponent to a neighbouring slot in modes 0 and 3 only, respawning it from the
     * player's previous position: 9216 ahead when stepping back, 1000 behind when stepping
     * forward. Mode 3 skips slots with no health; nothing happens past either end of the slot
     * range.
     */
    private void shiftSlot(boolean back) throws Exception {
        if (GameCanvas.gameMode != 0 && GameCanvas.gameMode != 3) {
            return;
        }
        int next = this.slot;
        if (GameCanvas.gameMode == 3) {
            // skip opponents that are already out of health
            if (!back) {
                do {
                    next++;
                } while (next < GameCanvas.layerTotal && slotStats[next][0] == 0);
            } else {
                while (--next >= 0 && slotStats[next][0] == 0) {
                }
            }
        } else {
            next += back ? -1 : 1;
        }

        if (next < 0 || next >= GameCanvas.layerTotal) {
            return;
        }
        // The old slot is read before respawn, which resets it to -1.
        int previous = this.slot;
        this.respawn(GameCanvas.playerActor.prevLap, GameCanvas.playerActor.prevSegment, GameCanvas.playerActor.prevSegOffset, back ? 9216 : -1000);
        slotStats[next][2] = slotStats[previous][2] + (back ? -1 : 1);
        this.slot = next;
        this.updateLanes(false);
        // Puts the kart in the free lane closest to lane 0, or at lateral 0 when every lane is
        // blocked.
        int lane = findFreeLane(0);
        this.lateral = lane < 0 ? 0 : laneX[lane];
        this.active = true;
        this.speed = GameCanvas.playerActor.speed;
        this.resetSlotHealth();
    }

    /**
     * Returns the first lane that fully holds the kart's width, else fallback, so a lane index
     * persists while the kart straddles lanes. Example: tileWidth 200 and laneX 100 span 0..200; a
     * kart at 120 with width 60 spans 90..150 and fits.
     */
    private int findLane(int fallback) {
        int left = this.lateral - this.stats[4] / 2;
        int right = this.lateral + this.stats[4] / 2;

        for (int lane = 0; lane < laneCount; ++lane) {
            int laneLeft = laneX[lane] - GameCanvas.tileWidth / 2;
            int laneRight = laneX[lane] + GameCanvas.tileWidth / 2;
            if (left >= laneLeft && right <= laneRight) {
                return lane;
            }
        }

        return fallback;
    }

    /**
     * Rebuilds laneX from tileOffset at tileWidth spacing and blocks closed lanes: bits 2-3 of
     * this segment's bufferP count closed lanes from the left, bits 4-5 from the right. With
     * avoidPlayer, a kart level with the player also blocks lanes on the player's side; otherwise
     * only the player's lane.
     */
    private void updateLanes(boolean avoidPlayer) {
        byte lanes = GameCanvas.laneCount;
        int width = GameCanvas.tileWidth;
        int first = GameCanvas.tileOffset;
        laneCount = lanes;
        laneX[0] = first;

        for (int lane = 1; lane < laneCount; ++lane) {
            laneX[lane] = laneX[lane - 1] + width;
        }

        // preferredLane and playerLane keep their old values while their karts straddle lanes.
        preferredLane = this.findLane(preferredLane);
        playerLane = GameCanvas.playerActor.findLane(playerLane);
        for (int lane = 0; lane < laneCount; ++lane) {
            laneBlocked[lane] = false;
        }

        int leftClosed = GameCanvas.bufferP[this.segment] >> 2 & 3;

        for (int lane = 0; lane < leftClosed; ++lane) {
            laneBlocked[lane] = true;
        }

        int rightClosed = GameCanvas.bufferP[this.segment] >> 4 & 3;

        for (int lane = GameCanvas.laneCount - 1; lane >= GameCanvas.laneCount - rightClosed; --lane) {
            laneBlocked[lane] = true;
        }

        if (avoidPlayer) {
            int own = this.lateral;
            int playerLateral = GameCanvas.playerActor.lateral;
            short playerWidth = GameCanvas.playerActor.stats[4];
            if (this.prevDistanceTo(GameCanvas.playerActor) == 0) {
                if (own > playerLateral) {
                    for (int lane = 0; lane < laneCount; ++lane) {
                        if (laneX[lane] <= playerLateral + playerWidth / 2 && lane != playerLane) {
                            laneBlocked[lane] = true;
                        }
                    }
                } else {
                    for (int lane = 0; lane < laneCount; ++lane) {
                        if (laneX[lane] >= playerLateral + playerWidth / 2 && lane != playerLane) {
                            laneBlocked[lane] = true;
                        }
                    }
                }
            } else {
                laneBlocked[playerLane] = true;
            }
        }
    }

    /**
     * Returns the unblocked lane nearest target, ties going to the higher index, or -1 if every
     * lane is blocked. Example: target 1 with lanes 0 and 2 free returns 2.
     */
    private static int findFreeLane(int target) {
        int best = -1;

        for (int lane = 0; lane < laneCount; ++lane) {
            if (!laneBlocked[lane]) {
                if (best != -1) {
                    int distance = Math.abs(target - lane);
                    int bestDistance = Math.abs(target - best);
                    if (distance >= bestDistance && distance != bestDistance) {
                        continue;
                    }
                }
                best = lane;
            }
        }

        return best;
    }

    /**
     * One step for a non-player kart: a recovering kart coasts, dirtyFlag copies the player's
     * speed, and otherwise the kart cruises at a fraction of the player's limits[1] and changes
     * slot when too far from the player.
     */
    final void updatePhysics(int dt) throws Exception {
        if (!this.active) {
            return;
        }
        if (this.recovering) {
            this.applyPhysics(dt, 0, false);
            return;
        }

        if (GameCanvas.dirtyFlag) {
            this.speed = this.targetSpeed = GameCanvas.playerActor.speed;
            this.steer = 0;
            this.applyPhysics(dt, 0, false);
            this.steerState = -1;
            return;
        }

        // Gap to the player's previous position, positive when this kart is ahead.
        int gap = trackDistance(this.lap, this.segment, this.segOffset, GameCanvas.playerActor.prevLap, GameCanvas.playerActor.prevSegment, GameCanvas.playerActor.prevSegOffset);
        int factor;
        if (this.leading) {
            factor = 28;
        } else {
            factor = 26;
        }

        // cruise = limits[1] * (factor - slot/2) / 32. Example: factor 26 and slot 2 give 25/32 of
        // the player's limits[1].
        int cruise = GameCanvas.playerActor.limits[1] * (factor - (this.slot >> 1)) >> 5;
        // More than 9716 ahead, cruise drops to 1/16 and the kart shifts forward a slot,
        // respawning behind the player; the second branch acts when the gap is below -1500 and
        // shifts it back.
        if (gap > 9716) {
            cruise >>= 4;
            this.shiftSlot(false);
        } else if (gap <= 2048 && gap <= -1000 && gap < -1500) {
            this.shiftSlot(true);
        }

        // In mode 4, slot 0 becomes leading once it is behind the player, raising its cruise
        // factor.
        if (this.slot == 0 && gap < 0 && GameCanvas.gameMode == 4) {
            this.leading = true;
        }

        if (!this.crashed) {
            // Eases lateral toward 0. Example: lateral 400 and dt 100 move it by -300*100>>12 =
            // -8.
            this.lateral += dt * (-this.lateral * 12 >> 4) >> 12;
            this.targetSpeed = cruise;
        }

        this.applyPhysics(dt, 0, false);
    }

    /**
     * ahead counts segments from laneScores[0], wrapping over bottomY. The side frame 1, flipped
     * by side, is used at scale 1877 or more when the curve offset is at least 68 or the lateral
     * gap is at least 10 per segment ahead; 5 segments ahead needs |dx| >= 50.
     */
    private void drawOpponent(int x, int y, int scale) {
        int ahead = this.segment - GameCanvas.laneScores[0];
        if (ahead < 0) {
            ahead = this.segment + GameCanvas.bottomY - GameCanvas.laneScores[0];
        }

        int offsetX = GameCanvas.sliceOffsetX[ahead] - GameCanvas.baseAngle;
        int dx = this.lateral - GameCanvas.playerActor.lateral;
        int frame;
        int flip;
        if (scale < 1877) {
            frame = 0;
            flip = 0;
        } else if (Math.abs(offsetX) < 68) {
            if (Math.abs(dx) >= ahead * 10) {
                frame = 1;
                flip = dx < 0 ? 0 : 1;
            } else {
                frame = 0;
                flip = 0;
            }
        } else {
            frame = 1;
            flip = dx < 0 ? 0 : 1;
        }

        GameCanvas.drawFrame(frame, scale, x, y, flip);
        if (!GameCanvas.dirtyFlag && this.slot >= 0) {
            this.drawMarker(x, y, scale);
        }
    }

    /**
     * Full reset at a position moved by advance, with the prev fields copied after advanceTrack so
     * the next sweep starts here; targetSpeed becomes limits[1]. kind 0 gets slot 2 and a fresh
     * bob timer, every other kind slot -1.
     */
    final void respawn(int lap, int segment, int offset, int advance) {
        this.leading = false;
        this.lateral = 0;
        this.prevLateral = this.lateral;
        this.lap = lap;
        this.segment = segment;
        this.segOffset = offset;
        this.advanceTrack(advance);
        this.prevLap = this.lap;
        this.prevSegOffset = this.segOffset;
        this.prevSegment = this.segment;
        this.altitude = 0;
        this.verticalSpeed = 0;
        this.currentSlope = 0;
        this.speed = 0;
        this.speedDelta = 0;
        this.travel = 0;
        this.mode = 1;
        this.targetSpeed = this.limits[this.mode];
        this.crashed = false;
        this.wasOnRoad = false;
        this.spinTimer = 0;
        this.recovering = false;
        this.steer = 0;
        this.steerState = 0;
        this.prevSteerState = this.steerState;
        this.slot = -1;
        if (this.kind == 0) {
            bobOffset = 0;
            bobTimer = 1200;
            this.slot = 2;
        }

        this.edgeState = 0;
    }

    /**
     * After this, any method reading stats or limits, respawn included, throws
     * NullPointerException.
     */
    final void releaseArrays() {
        this.limits = null;
        this.stats = null;
    }

    /**
     * One player step: input, boost, mode and target speed are set, applyPhysics moves the kart,
     * and then steering state, turns, landing shake, the lateral clamp, levelIndex and the speed
     * cap follow. With dirtyFlag set it instead slows the kart at a fixed rate and animates
     * steerState by itself.
     */
    final void update(int dt) throws Exception {
        this.prevSteerState = this.steerState;
        advanceEffect(dt);
        if (flashTimer > 0) {
            flashTimer -= dt;
        }

        if (GameCanvas.dirtyFlag) {
            if (this.turnMode != 0) {
                this.clearTurnState();
            }

            this.steer = 0;
            cooldown = 0;
            // Fixed slowdown: dt 100 removes 113777*100>>12 = 2777 speed.
            this.speed -= 113777 * dt >> 12;
            if (this.speed < 0) {
                this.speed = 0;
            }

            this.targetSpeed = this.speed;
            this.applyPhysics(dt, 0, false);
            animTimer += dt;
            if (!this.recovering) {
                if (this.lap <= GameCanvas.maxAmmo && GameCanvas.gameMode == 3) {
                    this.mode = 0;
                    animIndex = -1;
                    this.steerState = 0;
                } else {
                    this.mode = 1;
                    // Above 68266 speed, steerState swings: from 0 it picks the side opposite
                    // lateral after 1200, then grows one step every 800 up to ±2, setting
                    // animIndex.
                    if (this.speed > 68266) {
                        if (this.steerState != 0) {
                            if (animTimer > 800) {
                                animTimer = 0;
                                if (this.steerState < 0) {
                                    if (this.steerState > -2) {
                                        --this.steerState;
                                    }
                                } else if (this.steerState > 0 && this.steerState < 2) {
                                    ++this.steerState;
                                }

                                animIndex = this.steerState < 0 ? 10 : 11;
                                boostTime = 0;
                            }
                        } else {
                            if (animTimer > 1200) {
                                if (this.lateral > 0) {
                                    this.steerState = -1;
                                } else {
                                    this.steerState = 1;
                                }

                                animTimer = 0;
                            }

                            animIndex = -1;
                        }
                    } else {
                        animIndex = -1;
                    }
                }
            }

            // Bit 65536 is set on every such step; the normal path sets it only when speed changes
            // bucket.
            GameCanvas.coinCount |= 65536;
            return;
        }

        boolean grounded = this.altitude == 0;
        // Airborne, the input carries the current steer plus a sixteenth of it per 4096 dt, so the
        // kart keeps turning in the air; on the ground only key input sets it.
        int steerInput = grounded ? 0 : this.steer + ((this.steer >> 4) * dt >> 12);
        byte boostKey = GameCanvas.inputFlags[3];
        byte boostKeyAlt = GameCanvas.inputFlags[3];
        // A boost needs a third of boostCap in the meter, no boost running and inputFlags[3]. It
        // spends that third, adds 81920 speed, sets aimMode and queues looping effect 16 at
        // priority 10.
        if (boostMeter >= boostCap / 3 && boostTime <= 0 && (boostKey > 0 || boostKeyAlt > 0) && !GameCanvas.dirtyFlag && !this.recovering) {
            boostTime = boostDuration;
            boostMeter -= boostCap / 3;
            GameCanvas.aimMode = true;
            this.speed += 81920;
            queueEffect(16, 1365, true, 10);
        }

        // boostTime counts down only while the meter is above 0.
        if (boostTime > 0 && boostMeter > 0) {
            boostTime -= dt;
        }

        // When a boost ends, speed above limits[mode] drops to it at once.
        if (boostTime <= 0 && GameCanvas.aimMode) {
            GameCanvas.aimMode = false;
            clearEffect();
            if (this.speed > this.limits[this.mode]) {
                this.speed = this.limits[this.mode];
            }
        }

        // The meter grows dt/10 each step, plus dt*5 while animIndex is above 0 and dt*10 while
        // airborne, capped at boostCap; a crash ends a running boost.
        if (this.kind == 0) {
            if (animIndex > 0) {
                boostMeter += dt * 5;
                clearEffect();
            }

            if (!grounded) {
                boostMeter += dt * 10;
            }

            boostMeter += dt / 10;
            if (boostMeter >= boostCap) {
                boostMeter = boostCap;
            }

            if (this.crashed) {
                boostTime = 0;
            }
        }

        // Keys set full steerScale. During a turn the input is quartered here and multiplied by
        // four again in applyPhysics unless the turn is ending, so only an ending turn steers at a
        // quarter.
        if (!this.recovering) {
            if (GameCanvas.inputFlags[5] > 0) {
                steerInput = -this.steerScale;
                if (this.turnMode != 0) {
                    steerInput >>= 2;
                }
            } else if (GameCanvas.inputFlags[7] > 0) {
                steerInput = this.steerScale;
                if (this.turnMode != 0) {
                    steerInput >>= 2;
                }
            }

            // inputFlags[9] alone switches to mode 0; otherwise mode returns to 1 once cooldown
            // has run out.
            if (GameCanvas.inputFlags[9] > 0 && GameCanvas.inputFlags[5] <= 0 && GameCanvas.inputFlags[7] <= 0) {
                if (this.mode != 0) {
                    if (this.mode > 1) {
                        cooldown = 0;
                    }

                    this.mode = 0;
                    ResourceLoader.isPlaying(-1);
                    GameCanvas.comboCount = 6000;
                }
            } else if (cooldown <= 0) {
                this.mode = 1;
            }
        }

        if (cooldown > 0) {
            cooldown -= dt;
            if (cooldown <= 0) {
                this.mode = 1;
                GameCanvas.comboCount = 6000;
            }
        }

        // Airborne karts keep their speed as the target; levelIndex 0 sets a target of 0, which
        // makes applyPhysics brake.
        if (!grounded) {
            this.targetSpeed = this.speed;
        } else if (levelIndex == 0) {
            this.targetSpeed = 0;
        } else {
            this.targetSpeed = this.limits[this.mode];
        }

        // Past an edge outside mode 0, the target falls to 136533 when partly off and 56888 when
        // fully off, and shotCount drops by 7 each step.
        if (this.edgeState != 0 && this.mode != 0 && grounded) {
            if (this.edgeState == 1) {
                this.targetSpeed = 136533;
            } else {
                this.targetSpeed = 56888;
            }

            GameCanvas.shotCount -= 7;
        }

        this.applyPhysics(dt, steerInput, grounded && !this.recovering);
        if (this.prevLap != this.lap) {
            GameCanvas.coinCount |= 8;
        }

        boolean groundedNow = this.altitude == 0;
        // In mode 0 without a turn, steerState shows 0; a running turn shows ±1 on its first and
        // ending steps and ±2 between them.
        if (this.mode == 0 && this.turnMode == 0) {
            this.steerState = 0;
        } else if (this.turnMode != 0) {
            if (this.turnMode == 1) {
                if (!this.pendingTurn && !this.pendingTurnEnd) {
                    this.steerState = -2;
                } else {
                    this.steerState = -1;
                }
            } else if (!this.pendingTurn && !this.pendingTurnEnd) {
                this.steerState = 2;
            } else {
                this.steerState = 1;
            }

            if (this.pendingTurn) {
                this.pendingTurn = false;
            }

            if (this.pendingTurnEnd) {
                this.clearTurnState();
            }
        } else {
            // Thresholds are steerScale times 500, 200, 100 and 50 over 1024. With steerScale
            // 1024, steer -520 starts turn 1, and once steerState was -2, -100 is enough. Between
            // the soft limits steerState eases one step toward 0, holding ±1 while steer stays
            // past ±50.
            int current = this.steer;
            int soft = this.steerScale * 200 >> 10;
            int hard = this.steerScale * 500 >> 10;
            int softHold = this.steerScale * 50 >> 10;
            int hardHold = this.steerScale * 100 >> 10;
            if (current <= -hard || current <= -hardHold && this.prevSteerState == -2) {
                this.startTurn(1);
            } else if (current >= hard || current >= hardHold && this.prevSteerState == 2) {
                this.startTurn(2);
            } else if (current > -soft && (current > -softHold || this.prevSteerState != -1)) {
                if (current < soft && (current < softHold || this.prevSteerState != 1)) {
                    if (this.steerState > 0) {
                        --this.steerState;
                    } else if (this.steerState < 0) {
                        ++this.steerState;
                    }
                } else {
                    this.steerState = 1;
                }
            } else {
                this.steerState = -1;
            }
        }

        // impact = peakHeight*4096/300, capped at 4096. Example: peak 150 gives 2048, a shake of
        // length 1600 and strength 3.
        if (this.landed && !this.recovering) {
            int impact = (this.peakHeight << 12) / 300;
            if (impact > 4096) {
                impact = 4096;
            }

            GameCanvas.startShake(800 + (1600 * impact >> 12), 0, 1, 6 * impact >> 12);
        }

        // Sets bit 65536 when speed's 2048-unit bucket differs from the speed before this step's
        // smoothing.
        if (this.speed << 1 >> 12 != this.speed - this.speedDelta << 1 >> 12) {
            GameCanvas.coinCount |= 65536;
        }

        // lateral is clamped to ±(halfWidth + viewHeight), and reaching the clamp ends a turn.
        if (this.lateral >= GameCanvas.halfWidth + GameCanvas.viewHeight) {
            this.lateral = GameCanvas.halfWidth + GameCanvas.viewHeight;
            if (this.turnMode != 0) {
                this.pendingTurnEnd = true;
            }
        } else if (this.lateral <= -(GameCanvas.halfWidth + GameCanvas.viewHeight)) {
            this.lateral = -(GameCanvas.halfWidth + GameCanvas.viewHeight);
            if (this.turnMode != 0) {
                this.pendingTurnEnd = true;
            }
        }

        // levelIndex climbs while speed exceeds the current mark and falls while speed is below
        // the previous one, never falling under 1. Example: marks {0,100,200,300} and speed 250
        // from 0 climb to 3 and stay, since 250 is not below 200.
        while (levelIndex < this.levelMarks.length - 1 && this.speed > this.levelMarks[levelIndex]) {
            ++levelIndex;
        }

        while (levelIndex > 1 && this.speed < this.levelMarks[levelIndex - 1]) {
            --levelIndex;
        }

        // On the ground, reaching ±2 or landing at ±2 starts animation 10 or 11 and zeroes
        // boostTime; leaving ±2 stops it. Any animation stops in the air.
        if (groundedNow) {
            if (this.prevSteerState != this.steerState || this.landed) {
                if (Math.abs(this.steerState) == 2) {
                    animIndex = this.steerState < 0 ? 10 : 11;
                    boostTime = 0;
                    animTimer = 0;
                } else if (Math.abs(this.prevSteerState) == 2) {
                    animIndex = -1;
                }
            }
        } else if (animIndex >= 0) {
            animIndex = -1;
        }

        if (animIndex >= 0) {
            animTimer += dt;
        }

        // In game mode 2, statCounters[19] holds the latest time while turning; clearTurnState
        // folds it into elapsedTotal.
        if (this.turnMode != 0 && GameCanvas.gameMode == 2) {
            GameCanvas.statCounters[19] = GameCanvas.elapsedMillis();
        }

        if (brakeHeld && !brakeHeldPrev) {
            GameCanvas.statCounters[2] = GameCanvas.elapsedMillis();
        }

        // During a turn the drift meter grows by |driftMeterMax * tilt / 10000| each step, capped
        // at driftMeterMax.
        if (this.turnMode != 0) {
            GameCanvas.driftMeter += Math.abs(GameCanvas.driftMeterMax * (GameCanvas.tilt << 12) / 10000 >> 12);
            if (GameCanvas.driftMeter > GameCanvas.driftMeterMax) {
                GameCanvas.driftMeter = GameCanvas.driftMeterMax;
            }
        }

        // Speed is capped at limits[1] last, after every other change in this step, except while
        // a boost runs.
        if (this.speed > this.limits[1] && !GameCanvas.aimMode) {
            this.speed = this.limits[1];
        }
    }

    /**
     * Each time the timer runs out, picks a new random bob offset and waits 1200, 800 or 400 as
     * steerState is 0, ±1 or ±2; adding the delay keeps any overshoot.
     */
    final void updateBob(int dt) {
        bobTimer -= dt;
        if (bobTimer <= 0) {
            bobOffset = ResourceLoader.randomRange(-1, 2);
            int delay;
            if (this.steerState == 0) {
                delay = 1200;
            } else if (Math.abs(this.steerState) == 1) {
                delay = 800;
            } else {
                delay = 400;
            }

            bobTimer += delay;
        }
    }

    /**
     * The flash overlay runs over 1600 as flashTimer falls. The trail is offset by
     * -15*steer/steerScale and loops over 1024 of animTimer. Effects other than 16 sit 17 per
     * steerState to the side.
     */
    private void drawPlayer(int x, int y) {
        if (flashTimer > 0) {
            drawClipped(GameCanvas.actorSprites[flashSpriteIndex], flashAnim, x + flashXOffset, y, 1600 - flashTimer, 1600);
        }

        int bobY = y + bobOffset;
        if (this.recovering) {
            this.drawBody(x, bobY);
        } else {
            if (animIndex >= 0) {
                int trailX = x - 15 * this.steer / this.steerScale;
                drawClipped(effectSprites, animIndex, trailX, bobY, animTimer & 1023, 1024);
            }

            this.drawSteerSprite(x, bobY);
        }

        if (effectId != 16) {
            drawEffect(x - this.steerState * 17, bobY);
        }
    }

    private void drawSteerSprite(int x, int y) {
        int frame = 0;
        // 2 + steerState maps -2..2 to frames 0..4, and state 0 uses frame 5 in mode 0. frame is
        // kept for the anchor lookup below.
        switch (this.steerState) {
            case -2:
                frame = 2 + this.steerState;
                playerSprites.drawAnimFrame(GameCanvas.screenGraphics, frame, 0, x, y, 0);
                break;
            case -1:
            case 1:
                frame = 2 + this.steerState;
                playerSprites.drawAnimFrame(GameCanvas.screenGraphics, 2 + this.steerState, 0, x, y, 0);
                break;
            case 0:
                frame = this.mode == 0 ? 5 : 2;
                playerSprites.drawAnimFrame(GameCanvas.screenGraphics, frame, 0, x, y, 0);
                break;
            case 2:
                frame = 2 + this.steerState;
                playerSprites.drawAnimFrame(GameCanvas.screenGraphics, frame, 0, x, y, 0);
                break;
            default:
                break;
        }

        if (effectId == 16) {
            // boost flames sit on the two anchor points of the current frame
            int frameId = playerSprites.frameIndexOf(frame, 0);
            int leftX = playerSprites.anchorX(frameId, 0);
            int rightX = playerSprites.anchorX(frameId, 1);
            int leftY = playerSprites.anchorY(frameId, 0);
            int rightY = playerSprites.anchorY(frameId, 1);
            drawEffect(x + leftX, y + leftY);
            drawEffect(x + rightX, y + rightY);
        }
    }

    /**
     * Positive when this kart is ahead of other; prevDistanceTo does the same from the prev
     * fields.
     */
    final int distanceTo(Kart other) {
        return trackDistance(this.lap, this.segment, this.segOffset, other.lap, other.segment, other.segOffset);
    }

    private int prevDistanceTo(Kart other) {
        return trackDistance(this.prevLap, this.prevSegment, this.prevSegOffset, other.prevLap, other.prevSegment, other.prevSegOffset);
    }

    /**
     * Computes (lap difference * bottomY + segment difference) * 1024 + offset difference.
     * Example: bottomY 100, lap 1 segment 2 offset 100 against lap 1 segment 0 offset 900 gives
     * 2048 + 100 - 900 = 1248.
     */
    private static int trackDistance(int lap, int segment, int offset, int otherLap, int otherSegment, int otherOffset) {
        return (((lap - otherLap) * GameCanvas.bottomY + (segment - otherSegment)) << 10) + offset - otherOffset;
    }

    /**
     * Normalises segOffset into 0..1023, carrying whole segments into segment and lap in either
     * direction. For kind 0, each segment left going forward adds its bufferN to hitCount and its
     * bufferO to missCount.
     */
    private void advanceTrack(int amount) {
        this.segOffset += amount;

        while (this.segOffset >= 1024) {
            if (this.kind == 0) {
                GameCanvas.hitCount += GameCanvas.bufferN[this.segment];
                GameCanvas.missCount += GameCanvas.bufferO[this.segment];
            }

            this.segOffset -= 1024;
            ++this.segment;
            if (this.segment == GameCanvas.bottomY) {
                ++this.lap;
                this.segment = 0;
            }
        }

        while (this.segOffset < 0) {
            this.segOffset += 1024;
            --this.segment;
            if (this.segment < 0) {
                this.segment = GameCanvas.bottomY - 1;
                --this.lap;
            }
        }
    }

    /**
     * Shared integrator: it saves the prev fields first so the sweeps in scanTrack and
     * checkCollision work. Then it handles speed and steering, curve drift, lateral and forward
     * motion, jumps and landing, and finally checkEdges. Crashed karts skip the speed and steering
     * changes but still move.
     */
    private void applyPhysics(int dt, int steerInput, boolean onGround) throws Exception {
        this.prevLateral = this.lateral;
        this.prevSegOffset = this.segOffset;
        this.prevSegment = this.segment;
        this.prevLap = this.lap;
        if (!this.crashed) {
            int minTurnSpeed = 102400;
            // A target of 0 brakes by brake*dt>>12, quartered during a turn, and raises the speed
            // below which a turn ends to 153600.
            if (this.targetSpeed == 0) {
                this.speedDelta = -(this.brake * dt >> 12);
                if (this.turnMode != 0) {
                    this.speedDelta >>= 2;
                }

                this.speed += this.speedDelta;
                if (this.speed < 0) {
                    this.speed = 0;
                }

                minTurnSpeed += minTurnSpeed >> 1;
            } else {
                this.speedDelta = this.speed;
                // Otherwise speed closes dt*drag>>12 (clamped to 0..4096) parts in 4096 of the gap
                // to target, then gains 2000*dt>>12. Example: drag 2048 and dt 100 give 50/4096 of
                // the gap, about 1.2%.
                this.speed += Math.min(Math.max(dt * this.drag >> 12, 0), 4096) * (this.targetSpeed - this.speed) >> 12;
                this.speedDelta = this.speed - this.speedDelta;
                this.speed += 2000 * dt >> 12;
            }

            if (this.turnMode != 0 && this.speed < minTurnSpeed) {
                this.pendingTurnEnd = true;
            }

            // Zero speed zeroes steering, and for kind 0 also curveDrift.
            if (this.speed == 0) {
                this.steerState = 0;
                this.steer = 0;
                if (this.kind == 0) {
                    curveDrift = 0;
                }
            } else {
                if (this.turnMode != 0) {
                    int prev = this.segment - 1;
                    if (prev < 0) {
                        prev += GameCanvas.bottomY;
                    }

                    int curve = GameCanvas.bufferN[this.segment];
                    int prevCurve = GameCanvas.bufferN[prev];
                    // a turn ends on a straight or when the curve changes direction
                    if (curve == 0 || ((curve ^ prevCurve) & 0x80000000) != 0) {
                        this.pendingTurnEnd = true;
                    }
                }

                if (steerInput == 0) {
                    // Without input, steer decays toward 0 by dt*steerScale/stats[1] and snaps to
                    // 0 rather than overshooting.
                    int decay = dt * this.steerScale / this.stats[1];
                    if (Math.abs(decay) >= Math.abs(this.steer)) {
                        this.steer = 0;
                    } else if (this.steer >= 0) {
                        if (this.steer > 0) {
                            this.steer -= decay;
                        }
                    } else {
                        this.steer += decay;
                    }
                } else {
                    if (this.turnMode != 0 && !this.pendingTurnEnd) {
                        steerInput <<= 2;
                    }

                    // With input, steer closes dt/stats[0] of the gap; the change is doubled in
                    // the air and then halved when applied.
                    int change = dt * (steerInput - this.steer) / this.stats[0];
                    // A change that rounds to zero is forced to ±2 toward the input, which the halving
                    // below makes ±1, so steering that is still short of its input keeps moving.
                    if (this.steer != steerInput && change == 0) {
                        change = steerInput > this.steer ? 2 : -2;
                    }

                    if (this.altitude != 0) {
                        change <<= 1;
                    }

                    this.steer += change >> 1;
                }
            }
        }

        boolean followCurve = true;
        // The curve is not followed when turn 1 meets a positive bufferN or turn 2 a negative one.
        if (this.turnMode == 1 && GameCanvas.bufferN[this.segment] > 0 || this.turnMode == 2 && GameCanvas.bufferN[this.segment] < 0) {
            followCurve = false;
        }

        // On the ground a running turn forces steer to ±steerScale*dt/stats[0]. Drift is grip
        // times curve: speed 91022 gives grip 1100, bufferN 91 gives curve 4096, so drift 1100.
        // Without steering input only a quarter of it moves the kart.
        if (onGround && followCurve) {
            if (this.turnMode != 0 && !this.pendingTurnEnd) {
                this.steer = this.turnMode == 1 ? -this.steerScale : this.steerScale;
                this.steer = this.steer * dt / this.stats[0];
            }

            int curve = (GameCanvas.bufferN[this.segment] << 12) / 91;
            int grip = 1100 * ((this.speed << 12) / 91022) >> 12;
            int drift = grip * curve >> 12;
            if (steerInput == 0) {
                this.lateral += (drift * dt >> 12) >> 2;
            } else {
                this.lateral += drift * dt >> 12;
            }

            curveDrift = drift;
        }

        // In the air, steer moves lateral at half rate.
        int moveX;
        if (this.altitude == 0) {
            moveX = this.steer;
        } else {
            moveX = this.steer >> 1;
        }

        this.lateral += moveX * dt >> 12;
        // Example: speed 40960 and dt 100 give 40960*100>>12 = 1000, so travel 25.
        this.travel = (this.speed * dt >> 12) / 40;
        int oldSlope = GameCanvas.bufferO[this.segment];
        this.advanceTrack(this.travel);
        this.currentSlope = GameCanvas.bufferO[this.segment];
        this.landed = false;
        if (this.altitude == 0) {
            // a sharp drop in slope launches the kart into the air
            if (oldSlope - this.currentSlope > 22) {
                this.verticalSpeed = ResourceLoader.sin(512 - oldSlope) * this.travel / dt;
                this.altitude = (this.verticalSpeed >> 12) * dt >> 12;
                this.altitude -= ResourceLoader.sin(512 - this.currentSlope) * this.segOffset >> 12;
                this.peakHeight = this.altitude;
                GameCanvas.statCounters[12] += 100;
            }
        } else {
            // Airborne, altitude follows verticalSpeed minus the slope change, peakHeight tracks
            // the maximum, and gravity removes dt*2200 per step.
            this.altitude += (this.verticalSpeed >> 12) * dt >> 12;
            this.altitude -= ResourceLoader.sin(512 - this.currentSlope) * this.travel >> 12;
            if (this.altitude > this.peakHeight) {
                this.peakHeight = this.altitude;
            }

            this.verticalSpeed -= dt * 2200;
            // Landing below -4915200 bounces: a moving recovering kart keeps a quarter of its
            // vertical speed, otherwise a flat slope keeps a third. Every other landing settles at
            // altitude 0.
            if (this.altitude <= 0) {
                this.landed = true;
                if (this.recovering && this.speed > 0 && this.verticalSpeed < -4915200) {
                    this.verticalSpeed = -this.verticalSpeed / 4;
                    this.altitude = 1;
                } else if (this.verticalSpeed < -4915200 && this.currentSlope == 0) {
                    this.verticalSpeed = -(this.verticalSpeed / 3);
                    this.altitude = 1;
                } else {
                    this.verticalSpeed = 0;
                    this.altitude = 0;
                }
            }
        }

        this.checkEdges();
    }

    /**
     * Example: halfWidth 500, tileWidth 200 and one closed lane give -300.
     */
    private int getLeftBound() {
        int closed = GameCanvas.bufferP[this.segment] >> 2 & 3;
        return -GameCanvas.halfWidth + closed * GameCanvas.tileWidth;
    }

    private int getRightBound() {
        int closed = GameCanvas.bufferP[this.segment] >> 4 & 3;
        return GameCanvas.halfWidth - closed * GameCanvas.tileWidth;
    }

    /**
     * The right-side test runs after the left one and wins when both apply.
     */
    private void checkEdges() {
        this.edgeState = 0;
        int halfWidth = this.stats[4] >> 1;
        int left = this.getLeftBound();
        if (this.lateral - halfWidth < left) {
            this.edgeSide = 1;
            if (this.lateral + halfWidth < left) {
                this.edgeState = 2;
            } else {
                this.edgeState = 1;
            }
        }

        int right = this.getRightBound();
        if (this.lateral + halfWidth > right) {
            this.edgeSide = 2;
            if (this.lateral - halfWidth > right) {
                this.edgeState = 2;
            } else {
                this.edgeState = 1;
            }
        }
    }

    /**
     * Counts down spins and recoveries and decides when a crashed kart drives again.
     */
    final void updateCrash(int dt) throws Exception {
        if (this.recovering) {
            if (this.spinTimer > dt) {
                this.spinTimer -= dt;
            } else {
                this.spinTimer = 0;
            }

            if (this.kind == 0) {
                // While recovering, kind 0 eases speed and steer toward 0 by dt*1.5 parts in 4096
                // (dt 100 removes 150/4096 each step). Once slow, nearly straight, grounded and
                // with the timer done, it requests state 48 after a delay of 400.
                this.speed += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.speed) >> 12;
                this.steer += Math.min(Math.max(dt * 3 >> 1, 0), 4096) * (0 - this.steer) >> 12;
                if (this.speed < 11377 && Math.abs(this.steer) < 50 && this.altitude == 0 && this.spinTimer == 0) {
                    GameCanvas.stateDelay = 400;
                    GameCanvas.setStateWithValue(48, 44);
                }
            } else {
                // Other kinds trail at the player's speed minus 11377 until more than one segment
                // behind, then are released; kind 1 also deactivates and shifts back a slot.
                this.speed = GameCanvas.playerActor.speed - 11377;
                if (this.speed < 0) {
                    this.speed = 0;
                }

                if (this.distanceTo(GameCanvas.playerActor) < -1024) {
                    this.crashed = false;
                    this.recovering = false;
                    if (this.kind == 1) {
                        this.active = false;
                        this.shiftSlot(true);
                        if (GameCanvas.gameMode == 3) {
                            GameCanvas.coinCount |= 32;
                        }
                    }
                }
            }
        } else if (this.spinTimer > 0) {
            // Side hits and spins count down, clearing crashed at 0; kinds other than 0 also reset
            // steerState.
            this.spinTimer -= dt;
            if (this.spinTimer <= 0) {
                this.crashed = false;
                if (this.kind != 0) {
                    this.steerState = 0;
                }
            }
        }
    }
}
