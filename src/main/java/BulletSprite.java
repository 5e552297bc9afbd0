/*
 * A car or a small object on the track: the player (kind 0), the opponent (kind 1) and the pool
 * objects (kind 4). Its place is a lap, a segment and an offset of 0 to 1023 in that segment, plus
 * lateral, the distance from the road's centre line in the same world units. Speeds are metres per
 * second in 12-bit fixed point (km/h * 10 / 36 << 12, as loadVehicle stores them), times are
 * 4096ths of a second, and a car covers speed / 40 world units per such second, so one segment is
 * about ten metres.
 *
 * One tick of updateRace: player.control and player.advance, opponent.drive and opponent.advance,
 * player.collide (the road), then opponent.collide (against the player) and move for the opponent
 * and the active pool objects. drawRoad hands every sprite to sortSprite, which asks isVisible for
 * the sprite's row, and calls draw for the sorted ones.
 *
 * loadVehicle fills a car from its vehicle entry (symmetric, mass, data, topSpeeds,
 * gearSpeeds, stats, power, state) and, for the player, the static part tables.
 */
import javax.microedition.lcdui.Graphics;

final class BulletSprite {
    /** A full nitro gauge (fuel); a burn costs a third of it. */
    static final int fuelCapacity = 100 << 12;
    /** Colours each car sprite comes in; the colour menu cycles through the same four. */
    static final int carColorCount = 4;
    /** Number of sparks kept; a hit throws three. */
    private static final int SPARKS = 6;
    /** Braking, and the stop after the finish line: 100 km/h per second. */
    private static final int BRAKE = 113777;
    /** Loss with no throttle: 25 km/h per second. */
    private static final int DRAG = 28444;
    /** Sideways speed the player's steering aims at, in world units per second. */
    private static final int STEER = 1000;

    /** 0 the player, 1 the opponent, 4 a pool object. */
    int kind;
    boolean active;
    /** Row in racerStats of the racer this car stands for; -1 for none. */
    int slot;
    /** 0 while the keys drive the car; loadVehicle leaves 4 and the finish sets 1. */
    int state;
    int lap;
    int segment;
    /** 0 to 1023 inside the segment. */
    int segmentOffset;
    /** Distance from the road's centre line; negative is left. */
    int lateral;
    /** Sideways speed in world units per second. */
    int lateralSpeed;
    /** Place before the current tick, so a contact is found even when a car passed through. */
    int prevLap;
    int prevSegment;
    int prevOffset;
    int prevLateral;
    int speed;
    /** Height above the road while jumping, in world units. */
    int altitude;
    /** Rise speed in the air, world units per second. */
    private int climb;
    /** In the air after a jump; triggered marks the tick of the take-off. */
    boolean jumped;
    /** Set in a tick in which the car took off or crashed; updateRace clears it first. */
    boolean triggered;
    /** Wrecked: spinning to a stop, not steerable, until crashTimer runs out. */
    boolean crashed;
    /** Pushed aside by a hit: sliding without steering until crashTimer runs out. */
    boolean skidding;
    /** Time left of the wreck or of the slide. */
    int crashTimer;
    /** The player touches a wall or a car in this tick. */
    boolean colliding;
    /** Camera placement the race view eases to; the countdown switches it to 1. */
    int viewMode;
    int screenX;
    int screenY;
    /** Sprite scale in 12-bit fixed point: 4096 at the player's distance from the camera. */
    int screenScale;

    // vehicle data, filled by loadVehicle
    boolean symmetric;
    /** 12-bit fixed point. */
    int mass;
    int power;
    byte[] data;
    /**
     * Top speeds by speedLevel: 0 while scraping a wall, 1 racing (raised to 120% of 2 once the
     * intro is over), 2 the car's own, 3 during a nitro burn.
     */
    int[] topSpeeds;
    /** Speed at the top of each gear; index 0 is 0. */
    int[] gearSpeeds;
    /** Nine values; 4 is the car's width and 5 its length in world units. */
    short[] stats;

    /** Part tables of the player's car: six slots per part. */
    static int partCount;
    static byte[] partXs;
    static byte[] partYs;
    static byte[] partTypes;
    static byte[] partModes;

    /**
     * One row per racer and a spare: [0] health, [1] full health, [2] how many racers run ahead of
     * it. The opponent stands for one racer at a time, so the player's place is [2] of its slot,
     * plus one when it is ahead.
     */
    static int[][] racerStats;
    /** Full health of the racers is 30 or 20 times scale / 128. */
    static int scale = 128;
    /** Every sprite made since the last releaseResources; updateAll and resetAll walk it. */
    static BulletSprite[] pool;
    /** Sprite sheets set by runStep 14: the HUD, the player's car and the pool objects. */
    static Widget hudSprite;
    static Widget playerSprite;
    static Widget objectSprite;
    /** Index into topSpeeds of the player's top speed. */
    static int speedLevel;
    /** The player's steering: -1 left, 0 none, 1 right. */
    static int direction;
    /** Nitro gauge, filling while boosted. */
    static int fuel;
    /** Set by updateRace once the intro is over; the nitro gauge fills only then. */
    static boolean boosted;
    /** Time left of the nitro burn. */
    private static int boostTime;
    /** Racers the player has left behind for good. */
    static int passedCount;
    /** The player's contacts in this race, and what the last one was: a racer slot or -1. */
    static int hitCount;
    static int lastHitSlot;
    /** Live sparks and the last one thrown (-1 none); sparkX..D hold x, y, x speed, life. */
    static int sparkCount;
    static int sparkIndex;
    static int[] sparkX;
    static int[] sparkY;
    static int[] sparkSpeedX;
    static int[] sparkLife;
    /** Column 5 of the chosen level's row, stored by resetLevel; nothing reads it. */
    static int segmentCount;

    BulletSprite(int kind) {
        this.kind = kind;
        slot = -1;
        // loadVehicle writes the top speeds into this array without making it.
        topSpeeds = new int[4];
        BulletSprite[] grown = new BulletSprite[pool == null ? 1 : pool.length + 1];
        if (pool != null) {
            System.arraycopy(pool, 0, grown, 0, pool.length);
        }
        grown[grown.length - 1] = this;
        pool = grown;
    }

    /**
     * Puts the car on the track at rest, then moves it on by advance world units, so laps and
     * segments wrap. The place before the tick is set to the new place, so the first contact check
     * does not sweep from the old one.
     */
    void place(int lap, int segment, int offset, int advance) {
        this.lap = lap;
        this.segment = segment;
        segmentOffset = offset;
        lateral = 0;
        travel(advance);
        prevLap = this.lap;
        prevSegment = this.segment;
        prevOffset = segmentOffset;
        prevLateral = lateral;
        speed = 0;
        lateralSpeed = 0;
        altitude = 0;
        climb = 0;
        jumped = false;
        crashed = false;
        skidding = false;
        crashTimer = 0;
        colliding = false;
    }

    /** Takes the other car's data; the stats array is a copy, so it can be changed alone. */
    void copyFrom(BulletSprite other) {
        place(0, 0, 0, 0);
        mass = other.mass;
        power = other.power;
        for (int i = 0; i < 4; i++) {
            topSpeeds[i] = other.topSpeeds[i];
        }
        gearSpeeds = new int[other.gearSpeeds.length];
        for (int i = 0; i < gearSpeeds.length; i++) {
            gearSpeeds[i] = other.gearSpeeds[i];
        }
        stats = new short[9];
        for (int i = 0; i < 9; i++) {
            stats[i] = other.stats[i];
        }
    }

    void release() {
        topSpeeds = null;
        gearSpeeds = null;
        stats = null;
        data = null;
    }

    /**
     * Positive when this car is ahead of the other, in world units (1024 a segment).
     */
    int distanceTo(BulletSprite other) {
        return ((lap - other.lap) * GameScreen.segmentCount + segment - other.segment << 10) + segmentOffset - other.segmentOffset;
    }

    /** Moves along the track, wrapping segments and laps both ways. */
    private void travel(int distance) {
        segmentOffset += distance;
        while (segmentOffset >= 1024) {
            segmentOffset -= 1024;
            if (++segment == GameScreen.segmentCount) {
                segment = 0;
                lap++;
            }
        }
        while (segmentOffset < 0) {
            segmentOffset += 1024;
            if (--segment < 0) {
                segment = GameScreen.segmentCount - 1;
                lap--;
            }
        }
    }

    /**
     * The player's turn at the keys: runs the shared timers, steers with left (5, or 2) and right
     * (7, or 4), fires the nitro on a fresh press of fire (6) when a third of the gauge is full,
     * then accelerate. Once the race is over the keys are ignored and the car stops.
     */
    void control(int delta) {
        updateAll(delta);
        if (GameScreen.raceFinished) {
            state = 1;
        }
        byte[] keys = GameScreen.keys;
        direction = 0;
        if (state == 0 && !crashed && !skidding) {
            if (keys[5] > 0 || keys[2] > 0) {
                direction = -1;
            } else if (keys[7] > 0 || keys[4] > 0) {
                direction = 1;
            }
            // A count of 1 is the first frame the key is down.
            if (keys[6] == 1 && fuel >= fuelCapacity / 3 && boostTime <= 0) {
                fuel -= fuelCapacity / 3;
                boostTime = 3 << 12;
                GameScreen.boostActive = true;
                if ((speed += 81920) > topSpeeds[3]) {
                    speed = topSpeeds[3];
                }
            }
        }
        if (!crashed) {
            int steer = speed > 0 ? direction * STEER : 0;
            // A sliding car keeps most of its push, a driven one answers the wheel at once.
            lateralSpeed += Math.min(Math.max(delta * (skidding ? 2 : 8), 0), 4096) * (steer - lateralSpeed) >> 12;
        }
        speedLevel = boostTime > 0 ? 3 : colliding ? 0 : 1;
        accelerate(delta);
        if (boosted && !crashed) {
            // Time in the air fills the gauge nine times as fast.
            if ((fuel += altitude > 0 ? delta * 9 : delta) > fuelCapacity) {
                fuel = fuelCapacity;
            }
        }
    }

    /**
     * Throttle (3, 6, or the diagonals 2 and 4) pulls speed toward topSpeeds[speedLevel], at a
     * rate set by power to mass, once the car has left the start line: on it the countdown eases
     * the revs itself. Down (9) brakes, and no key lets the car roll out.
     */
    void accelerate(int delta) {
        if (crashed) {
            return;
        }
        byte[] keys = GameScreen.keys;
        if (state != 0 || keys[9] > 0) {
            slowDown(delta, BRAKE);
        } else if (keys[3] > 0 || keys[6] > 0 || keys[2] > 0 || keys[4] > 0) {
            if (!GameScreen.onStartLine()) {
                approach(delta, topSpeeds[speedLevel]);
            }
        } else {
            slowDown(delta, DRAG);
        }
    }

    /**
     * The opponent's turn: it cruises at a share of its racing top speed that falls by 1/32 for
     * every two slots, and keeps to the centre line.
     */
    void drive(int delta) {
        if (!active || crashed) {
            return;
        }
        approach(delta, topSpeeds[1] * (28 - (slot >> 1)) >> 5);
        if (!skidding) {
            lateral += delta * (-lateral * 12 >> 4) >> 12;
        }
    }

    /** Eases speed toward the target; power / mass of 1 closes the whole gap in a second. */
    private void approach(int delta, int playerSprite) {
        int rate = (power << 12) / (mass >> 12);
        speed += Math.min(Math.max(delta * rate >> 12, 0), 4096) * (playerSprite - speed) >> 12;
    }

    /** Takes loss per second off the speed, stopping at exactly 0. */
    private void slowDown(int delta, int loss) {
        if ((speed -= loss * delta >> 12) < 0) {
            speed = 0;
        }
    }

    /**
     * Moves the car by its speeds. Curves push the player outward (in proportion to speed), a
     * drop in slope of more than 22 throws the car into the air, and other cars keep to the road.
     */
    void advance(int delta) {
        prevLap = lap;
        prevSegment = segment;
        prevOffset = segmentOffset;
        prevLateral = lateral;
        if (!active) {
            return;
        }
        if (crashed) {
            int ease = Math.min(Math.max(delta * 3 >> 1, 0), 4096);
            speed -= ease * speed >> 12;
            lateralSpeed -= ease * lateralSpeed >> 12;
        }
        if (kind == 0 && altitude == 0) {
            // At speed 91022 (80 km/h) a curve of 91 (16 degrees) pushes 1100 units a second.
            int curve = (GameScreen.segmentCurves[segment] << 12) / 91;
            int centre = (speed << 12) / 91022 * 1100 >> 12;
            lateral += (centre * curve >> 12) * delta >> 12;
        }
        // Steering bites half as much in the air.
        lateral += (altitude == 0 ? lateralSpeed : lateralSpeed >> 1) * delta >> 12;
        int slope = GameScreen.segmentSlopes[segment];
        travel((speed * delta >> 12) / 40);
        int drop = slope - GameScreen.segmentSlopes[segment];
        if (altitude == 0) {
            if (drop > 22) {
                climb = (speed / 40) * BitReader.cos(512 - drop) >> 12;
                altitude = 1;
                jumped = true;
                triggered = true;
            }
        } else {
            altitude += climb * delta >> 12;
            climb -= 2200 * delta >> 12;
            if (altitude <= 0) {
                altitude = 0;
                climb = 0;
                jumped = false;
            }
        }
        if (kind != 0) {
            lateral = Math.min(Math.max(lateral, -GameScreen.roadHalfWidth), GameScreen.roadHalfWidth);
        }
    }

    /**
     * For the player: the road's walls. Closed lanes (segment flag bits 2-3 on the left, 4-5 on
     * the right) move the wall in by a lane each; a wall met side-on stops the sideways motion, one
     * that appears in front of it at over 50 km/h wrecks it. For any other sprite: contact with
     * the player.
     */
    void collide() {
        if (kind != 0) {
            hitPlayer();
            return;
        }
        if (crashed) {
            return;
        }
        int flags = GameScreen.segmentFlags[segment];
        int half = stats[4] >> 1;
        int left = -GameScreen.roadHalfWidth + (flags >> 2 & 3) * GameScreen.laneWidth + half;
        int right = GameScreen.roadHalfWidth - (flags >> 4 & 3) * GameScreen.laneWidth - half;
        int bound;
        if (lateral < left) {
            bound = left;
        } else if (lateral > right) {
            bound = right;
        } else {
            colliding = false;
            return;
        }
        // The car was already beyond the new wall before this tick, so it came at it head-on.
        if (segment != prevSegment && (prevLateral < left || prevLateral > right) && speed > 56888) {
            crash();
        }
        // Stopped rather than bounced, so a scrape along the wall counts as one contact.
        lateral = bound;
        lateralSpeed = 0;
        if (!colliding) {
            hit(-1);
        }
        colliding = true;
    }

    /**
     * Checks this sprite against the player over the whole tick, and on contact trades speed and
     * sideways speed between the two, pulls them apart and sets both sliding; the opponent also
     * loses 3 health and wrecks at 0.
     */
    private void hitPlayer() {
        BulletSprite player = GameScreen.player;
        if (crashed || player.crashed || Math.abs(altitude - player.altitude) > 100) {
            return;
        }
        int half = 150;
        int length = 400;
        if (kind != 4) {
            half = stats[4] >> 1;
            length = stats[5];
        }
        int playerHalf = player.stats[4] >> 1;
        int playerLength = player.stats[5];
        int distance = distanceTo(player);
        int prevDistance = ((prevLap - player.prevLap) * GameScreen.segmentCount + prevSegment - player.prevSegment << 10) + prevOffset - player.prevOffset;
        if (playerLength < Math.min(distance, prevDistance) || Math.max(distance, prevDistance) + length < 0) {
            return;
        }
        // The player's sideways sweep of this tick, so a quick swerve cannot pass through.
        if (Math.max(player.lateral, player.prevLateral) + playerHalf < lateral - half
                || lateral + half < Math.min(player.lateral, player.prevLateral) - playerHalf) {
            return;
        }
        int dx = lateral - prevLateral - (player.lateral - player.prevLateral);
        int dz = distance - prevDistance;
        int lengthSq = dx * dx + dz * dz;
        // With no relative motion the hit counts as along the track, which also keeps the
        // divisions below defined.
        if (lengthSq == 0) {
            dz = 1;
            lengthSq = 1;
        }
        int weightX = (dx * dx << 12) / lengthSq;
        int weightZ = (dz * dz << 12) / lengthSq;
        int pushX = Math.abs(lateralSpeed - player.lateralSpeed) * weightX >> 14;
        if (pushX < 500) {
            pushX = 500;
        }
        if (dx < 0) {
            pushX = -pushX;
        }
        int pushZ = Math.abs(speed - player.speed) * weightZ >> 12;
        if (dz != 0 && pushZ < 11377) {
            pushZ = 11377;
        }
        if (dz < 0) {
            pushZ = -pushZ;
        }
        if (pushZ < -79644) {
            pushZ = -79644;
        }
        lateralSpeed -= pushX;
        player.lateralSpeed += pushX >> 1;
        speed = Math.max(speed - pushZ, 0);
        player.speed = Math.max(player.speed + pushZ, 0);
        // Mostly along the track: move out of the player's length; mostly sideways: put this
        // sprite beside the player.
        if (weightZ > 1024) {
            if (prevDistance > 0 && distance < playerLength) {
                travel(playerLength - distance);
            } else if (prevDistance < 0 && distance > 0) {
                travel(-distance);
            }
        } else if (distance >= 0 && distance <= playerLength) {
            lateral = dx < 0 ? player.lateral + playerHalf + half : player.lateral - playerHalf - half;
        }
        if (kind == 1 && (racerStats[slot][0] -= 3) <= 0) {
            racerStats[slot][0] = 0;
            crash();
        } else {
            slide();
        }
        player.slide();
        if (!player.colliding) {
            player.hit(slot);
        }
        player.colliding = true;
    }

    private void slide() {
        if (!crashed) {
            skidding = true;
            crashTimer = 1600;
        }
    }

    private void crash() {
        crashed = true;
        skidding = false;
        triggered = true;
        crashTimer = 12000;
        if (kind == 0) {
            endNitro();
            GameScreen.boostActive = false;
        }
    }

    /** Counts the player's contact and throws three sparks from the car. */
    private void hit(int index) {
        hitCount++;
        lastHitSlot = index;
        for (int i = 0; i < 3; i++) {
            sparkIndex = (sparkIndex + 1) % SPARKS;
            sparkX[sparkIndex] = screenX;
            sparkY[sparkIndex] = screenY - 4;
            sparkSpeedX[sparkIndex] = BitReader.random(-60, 60);
            sparkLife[sparkIndex] = 1024;
        }
        sparkCount = Math.min(sparkCount + 3, SPARKS);
    }

    /**
     * After the moves and contacts of a tick. A pool object is checked against the player and
     * dropped once a segment behind. In modes 0 and 3 the opponent hands over to the next racer
     * when it is far from the player: ahead of the player when it fell 1500 behind (a racer
     * passed), behind the player when it got 9716 ahead; mode 3 skips racers out of health.
     */
    void move() {
        BulletSprite player = GameScreen.player;
        if (kind == 4) {
            collide();
            if (distanceTo(player) < -1024) {
                active = false;
            }
            return;
        }
        int mode = GameScreen.raceMode;
        if (mode != 0 && mode != 3) {
            return;
        }
        int gap = distanceTo(player);
        if (gap <= 9716 && gap >= -1500) {
            return;
        }
        boolean ahead = gap < 0;
        int next = slot;
        do {
            next += ahead ? -1 : 1;
        } while (mode == 3 && next >= 0 && next < racerStats.length - 1 && racerStats[next][0] == 0);
        // The last row is a spare, so racer slots stop one short of the table's length.
        if (next < 0 || next >= racerStats.length - 1) {
            return;
        }
        place(player.lap, player.segment, player.segmentOffset, ahead ? 9216 : -1000);
        racerStats[next][2] = racerStats[slot][2] + (ahead ? -1 : 1);
        racerStats[next][0] = racerStats[next][1];
        slot = next;
        speed = player.speed;
        if (ahead) {
            passedCount++;
        }
    }

    /**
     * Puts the opponent at its start: in modes 0 and 3 as the last racer, 4608 ahead of the
     * player; in mode 4 parked a lap ahead until updateRace wakes it.
     */
    static void resetOpponent() {
        BulletSprite player = GameScreen.player;
        BulletSprite opponent = GameScreen.opponent;
        int mode = GameScreen.raceMode;
        if (mode == 0 || mode == 3) {
            opponent.place(player.lap, player.segment, player.segmentOffset, 4608);
            opponent.slot = racerStats.length - 2;
            opponent.active = true;
        } else if (mode == 4) {
            opponent.place(player.lap + 1, player.segment, player.segmentOffset, 0);
            opponent.slot = 0;
            opponent.active = false;
        }
    }

    /**
     * Projects the sprite in the given row of drawRoad's tables (row start and step per segment)
     * into screenX, screenY and screenScale; false when it is at or behind the camera.
     */
    boolean isVisible(int row) {
        int depth = GameScreen.rowWorldZ[row] + (GameScreen.rowDirZ[row] * segmentOffset >> 12);
        if (depth <= 0) {
            return false;
        }
        int x = GameScreen.rowWorldX[row] + (GameScreen.rowDirX[row] * segmentOffset >> 12) + lateral;
        int y = GameScreen.rowWorldY[row] + (GameScreen.rowDirY[row] * segmentOffset >> 12) + altitude;
        int projection = (GameScreen.focalLength << 12) / depth;
        screenX = 64 + (x * projection >> 12);
        screenY = GameScreen.horizonY - (y * projection >> 12);
        screenScale = (640 + GameScreen.cameraDistance << 12) / depth;
        return true;
    }

    /**
     * The player from its car sheet (frame 2 straight, 3 turning, flag 1 mirrored), spinning
     * through both while wrecked, with its sparks; the opponent from the car's scaled images
     * (0 straight, 1 turning); a pool object as frame 0 of its sheet.
     */
    void draw() {
        Graphics graphics = GameScreen.graphics;
        if (kind == 0) {
            int frame = 2;
            int flags = 0;
            if (crashed) {
                frame = 2 + (crashTimer >> 9 & 1);
                flags = crashTimer >> 10 & 1;
            } else if (direction != 0) {
                frame = 3;
                flags = direction > 0 ? 1 : 0;
            }
            playerSprite.paintFrame(graphics, frame, screenX, screenY, flags);
            graphics.setColor(0xffff00);
            for (int i = 0; i < sparkCount; i++) {
                int k = (sparkIndex - i + SPARKS) % SPARKS;
                graphics.fillRect(sparkX[k], sparkY[k], 2, 2);
            }
        } else if (kind == 1) {
            GameScreen.drawScaledImage(Math.abs(lateralSpeed) > 200 ? 1 : 0, screenScale, screenX, screenY, lateralSpeed > 0 ? 1 : 0);
        } else {
            objectSprite.paintFrame(graphics, 0, screenX, screenY, 0);
        }
    }

    /**
     * Runs the timers shared by the frame: the nitro burn, every sprite's slide or wreck, and the
     * sparks. A wreck ends for the player on the respawn screen (48, back to 44), for others where
     * they stand.
     */
    static void updateAll(int delta) {
        if (boostTime > 0 && (boostTime -= delta) <= 0) {
            endNitro();
            GameScreen.boostActive = false;
        }
        for (int i = 0; i < pool.length; i++) {
            BulletSprite sprite = pool[i];
            if (sprite.crashTimer > 0 && (sprite.crashTimer -= delta) <= 0) {
                sprite.crashTimer = 0;
                sprite.skidding = false;
                if (sprite.crashed) {
                    if (sprite.kind == 0) {
                        GameScreen.respawnTimer = 4096;
                        GameScreen.setScreenAndNext(48, 44);
                    } else {
                        sprite.crashed = false;
                    }
                }
            }
        }
        for (int i = 0; i < sparkCount; i++) {
            int k = (sparkIndex - i + SPARKS) % SPARKS;
            sparkX[k] += sparkSpeedX[k] * delta >> 12;
            sparkY[k] -= 40 * delta >> 12;
            sparkLife[k] -= delta;
        }
        // All sparks live equally long, so the oldest go first.
        while (sparkCount > 0 && sparkLife[(sparkIndex - sparkCount + 1 + SPARKS) % SPARKS] <= 0) {
            sparkCount--;
        }
    }

    /**
     * Clears every sprite's contact state and the sparks, at the start and after a respawn; the
     * spark arrays are made again after releaseResources dropped them.
     */
    static void resetAll() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].colliding = false;
            pool[i].skidding = false;
        }
        if (sparkX == null) {
            sparkX = new int[SPARKS];
            sparkY = new int[SPARKS];
            sparkSpeedX = new int[SPARKS];
            sparkLife = new int[SPARKS];
        }
        sparkCount = 0;
        sparkIndex = -1;
    }

    /** Ends the nitro burn; drawRoad calls it while the streak lines must not show. */
    static void endNitro() {
        boostTime = 0;
        speedLevel = 1;
    }

    /** Back to the intro: no boost and an empty gauge. */
    static void endBoost() {
        boosted = false;
        fuel = 0;
    }
}
