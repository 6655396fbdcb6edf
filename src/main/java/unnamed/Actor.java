package unnamed;

import java.io.IOException;

/**
 * One instance is reused for many lifetimes: spawn() runs reset() and setupState() but keeps
 * index. Positions and velocities are 16.16 fixed point, so 1 << 16 is one whole unit.
 */
public final class Actor implements GameConstants
{
    int kind;
    int index;
    int anchor;
    int flags;
    private int collisionMask;
    int posX;
    int posY;
    int drawLayer;
    long lastActionTime;
    private long lastTime;
    byte state[];
    short shortParams[];
    int intParams[];
    private int attackTimer;
    int bounds[] = new int[4];
    byte command;
    private boolean isRotated = false;
    byte mode;
    int health;
    private int frameTimer;
    boolean alive;
    boolean active;
    private int delayTimer;
    boolean hit;
    static int activeCount = 0;
    static int turnCount = 0;
    boolean dead;
    int target = -1;
    private static int lastKind;
    static int focusX;
    static int unitCounter;
    static boolean paused;
    static Actor leader;
    static Actor carried;
    static Actor selectedUnit;
    private static int clickAction;
    static int nextId = 1;
    static int lastMove;
    private static long deadline;
    static int playerSlot;
    private static int spawnSlot;
    private static int spawnTimer = 0;
    private static boolean spawnPending = false;
    private int stepCount = 0;
    private static boolean turnEnded = false;
    private static int screenWidth = GameConstants.SCREEN_WIDTH;
    /**
     * Static initializers run in text order, so screenWidth must stay declared above this line.
     * For a screen width of 240 this gives 1344 / 240 + 1 = 6 steps, and stepSize becomes 26 / 6 =
     * 4.
     */
    private static int widthSteps = 1344 / Actor.screenWidth + 1;
    private static int stepSize = 26 / Actor.widthSteps;
    static int spawnGroup = 0;
    private int hitCount = 0;
    int moveIndex;
    int subState;
    private int animFrame;
    private int animDelay;
    static byte kindHint = 0;
    static boolean flagged = false;
    private static boolean shaking = false;
    private static boolean zooming = false;
    static boolean followCamera = false;
    static boolean cameraLocked = false;
    static int pendingCount = 0;
    private static int turnDelay = 2000;
    private static long turnDelayMs = 2000L;
    static boolean dirty = false;
    private static int lastSound = -1;
    static int weaponIndex = 0;
    static int weaponCount = 0;
    static boolean jumping = false;
    static boolean falling = false;
    static boolean grounded = true;
    static int viewBounds[] = new int[4];
    static int cursorX = 0;
    static int cursorY = 0;
    private static byte lastDirection = 0;
    private static int targetIndex = -1;
    static int cursorSpeed = 0;
    private static int aimAngle = 0;
    private static int aimPower = 0;
    static boolean aiming = false;
    private static int lastAimX = -1;
    private static int lastAimY = -1;
    static long aimStartTime = 0L;
    private int idleTicks = 0;
    private Route link;
    private int slotIndex;
    private static int powerMax = 100;
    private static int aimRange = 160;
    private static int throwRange = 330;
    private static int minStep = 7;
    private static int jumpHeight = 40;
    private static int jumpSpeed = 13;
    private static int fallLimit = 18;
    private static int climbLimit = 13;
    private static int damageMin = 50;
    private static int damageMax = 90;
    private static int retryCount = 3;
    private static int thinkTime = 100;
    private static int aimTries = 3;
    private static int moveTries = 3;
    private static int scratch[] = new int[40];
    static int frameCount = 0;
    int velocityX;
    int velocityY;
    private int speedScale;
    private int dragScale;
    private int bounceY;
    private int bounceX;
    private boolean enabled = true;
    private static int idCounter = 0;
    boolean isLocked;
    private int shotDelay = 0;
    private int shotsFired = 0;
    private int reloadTicks = 0;

    public Actor(int index)
    {
        reset();
        this.index = index;
    }

    static boolean hasGravity(int kind)
    {
        switch (kind)
        {
            case 0:
            case 1:
            case 6:
            case 7:
            case 12:
            case 13:
            case 18:
            case 19:
            case 23:
            case 25:
            case 30:
            case 32:
                return true;
        }
        return false;
    }

    /**
     * Only the listed fields are cleared. Velocity, health, mode, command, hit, dead and the scale
     * fields keep their old values across a respawn.
     */
    public final void reset()
    {
        kind = 0;
        flags = 0;
        collisionMask = 0;
        lastActionTime = 0L;
        posY = 0;
        posX = 0;
        moveIndex = 0;
        drawLayer = 1;
        subState = -1;
        intParams = null;
        shortParams = null;
        state = null;
        animFrame  = 0;
        animDelay  = 0;
        attackTimer = -1;
        isLocked = true;
    }

    /**
     * kind is narrowed to a byte, so a value above 127 would come back negative. Callers must set
     * mode, and for kind 2 also velocityX and velocityY, before calling this, because setupState
     * reads them and reset() leaves them alone.
     */
    public final void spawn (int kind, int posX, int posY)
    {
        reset();
        this.kind = (byte) kind;
        this.posX = posX;
        this.posY = posY;
        setupState();
    }

    /**
     * The first switch sets physics scales and collision bits. The second allocates the per-kind
     * state arrays, which readState() then fills. Kind 19 returns early and skips the shared
     * drawLayer and updateBounds calls at the end.
     */
    public final void setupState()
    {
        // Scales are fractions of 65536. 65536 is 1.0, 32768 is 0.5 and 43690 is about 0.667.
        // Elsewhere 52428 is about 0.8, 39321 about 0.6, 16384 is 0.25 and 0xC000 is 0.75.
        speedScale = 65536;
        dragScale = 32768;
        bounceY = 43690;
        bounceX = 43690;

        switch (kind)
        {
        case 1:
            speedScale = 65536;
            flags |= 0x20;
            dragScale = 52428;
            collisionMask |= 0x81;
            break;

        case 2:
            speedScale = 65536;
            flags |= 0x20;

            switch (mode)
            {
            case 14:
                collisionMask = 0xa2;
                break;

            case 15:
                bounceY = 39321;
                bounceX = 39321;
                speedScale = 65536;
                collisionMask |= 0x1a3;
                break;

            case 17:
            case 18:
                collisionMask = 0x1a3;
                break;

            case 21:
                speedScale = 0x00020000;
                bounceY = 0;
                bounceX = 0;
                isLocked = false;
                collisionMask |= 0x1a3;
                break;

            case 30:
                collisionMask = 0xe2;
                break;

            default:
                collisionMask = 0x1a3;
                break;
            }
            // Applied after the mode switch, so even the plain assignments end up with bit 0x100
            // set. For example, mode 14 ends as 0xa2 | 0x100 = 0x1a2.
            collisionMask |= 0x100;
            break;

        case 7:
            flags    |= 0x38;
            collisionMask |=  0x2fe;
            break;

        case 9:
            bounceX = 16384;
            flags     |= 0x20;
            collisionMask  = 1;
            break;

        case 11:
            speedScale = 65536;
            flags     |= 0x20;
            bounceY = 65536;
            bounceX = 0x0000C000;
            dragScale = 0;
            collisionMask |= 0x23;
            break;

        case 12:
            collisionMask = 3;
            break;

        case 13:
            collisionMask |= 1;
            break;

        case 14:
            flags |= 0x20;
            break;

        case 15:
            bounceX = 16384;
            flags     |= 0x20;
            collisionMask |= 3;
            break;

        case 20:
            speedScale = 65536;
            flags     |= 0x20;
            collisionMask |= 0x1a3;
            break;

        case 23:
            speedScale = 65536;
            flags     |= 0x20;
            bounceY = 65536;
            bounceX = 32768;
            dragScale = 0;
            collisionMask |= 2;
            break;

        case 24:
            speedScale = 65536;
            flags     |= 0x20;
            bounceY = 39321;
            bounceX = 65536;
            dragScale = 0;
            collisionMask |= 1;
            break;

        case 26:
            speedScale = 65536;
            flags     |= 0x20;
            bounceY = 39321;
            bounceX = 65536;
            dragScale = 0;
            collisionMask |= 1;
            break;

        case 28:
            // Kind 28 clears the mask and then falls into kind 27, so it ends at exactly 0xa9.
            // Kind 27 ORs 0xa9 into whatever the mask held.
            collisionMask = 0;
            // falls through

        case 27:
        	collisionMask |= 0xa9;
        	break;

        default:
        	break;
        }

        switch (kind)
        {
        case 1:
            state = new byte[23];
            shortParams = new short[1];
            intParams = new int[10];
            moveIndex = 1;
            command = 0;
            state[5] = (byte) -1;
            intParams[5] = 0x00008000;
            health = 100;
            hit    = false;
            dead   = false;
            if (!Game.reverseFaction)
                setFaction(-1);
            else setFaction(1);
            setAnimation(7);
            updateBounds();
            state[18] = 0;
            playerSlot = 0;
            isLocked = false;

            state[15] = (byte) -1;
            if (state[3] == 0)
                target = 0;
            else target = 1;
            if (state[3] == 0)
                WorldMap.checkAreaTriggers(this, posX, posY);
            break;

        case 2:
            state = new byte[1];
            shortParams = new short[1];
            if (mode == 14)
            {
                moveIndex = 5;
                Game.trackedShot = this;
                Game.trackedShotX = posX;
                Game.trackedShotY = posY;
            }
            else
            {
                if (mode == 22)
                    moveIndex = 3;
                else moveIndex = 2;
                int angle = getFacingAngle(velocityX, velocityY);
                // only turn towards the flight direction once it moves at least one whole unit
                if (angle != -1 && ((velocityX >> 16) != 0 || (velocityY >> 16) != 0))
                    animFrame = angle;
                Game.trackedShot = null;
                Game.trackedShotTicks = 0;
            }
            shortParams[0] = 0;
            lastActionTime = Input.now();
            if (mode == 5)
                lastTime = Input.now();
            break;

        case 5:
            state = new byte[2];
            flags |= 64;
            break;

        case 6:
        {
            moveIndex = 14;
            // Advancing a random number of frames means each kind-6 actor starts at its own point
            // in its animation.
            int steps = Game.randomInt(9);
            for (int i = 0; i < steps; i++)
            {
                advanceAnimation();
            }
            break;
        }

        case 8:
            if (dirty)
            {
                for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++)
                {
                    if (WorldMap.actors[i].kind == 1 && WorldMap.actors[i].command == 14)
                    {
                        // With state[5] == 1 the new actor sits 10 units to the worm's right,
                        // otherwise 10 to its left. In both cases it sits 30 units above.
                        if (WorldMap.actors[i].state[5] == 1)
                            posX = WorldMap.actors[i].posX + (10 << 16);
                        else posX = WorldMap.actors[i].posX - (10 << 16);
                        posY = WorldMap.actors[i].posY - (30 << 16);
                        break;
                    }
                }
            }
            else
            {
                posX = Game.randomInt(WorldMap.trueSizeX) << 16;
                // + binds tighter than <<, so this is (cameraLimitY + 64) << 16.
                posY = WorldMap.cameraLimitY+64 << 16;
            }

            // This is -((r + 1) << 16), a whole-unit upward speed.
            velocityY = -1 * (Game.randomInt(2) + 1 << 16);
            // (r << 1) - 1 turns an r of 0 or 1 into -1 or +1, which picks the horizontal
            // direction.
            velocityX = ((Game.randomInt(2) << 1) - 1) * (Game.randomInt(2) << 16);
            moveIndex = 11;
            subState  = -1;
            animFrame  = 12 + Game.randomInt(2);
            break;

        case 9:
            velocityX  = 0;
            velocityY  = 0;
            intParams = new int[2];
            drawLayer = frameIndex (kind);
            break;

        case 10:
            state = new byte[1];
            intParams = new int[1];
            lastActionTime = 0L;
            break;

        case 11:
            moveIndex = 2;
            subState  = -1;
            state     = new byte[3];
            intParams = new int[3];
            state[0] = Game.currentUnit.state[5];
            if (state[0] == 1)
                animFrame = 82 + Game.tick % 3;
            else animFrame = 79 + Game.tick % 3;
            // Multiplying before dividing keeps the fraction. For a facing of 1 this is 0x50000 /
            // 3 = 109226, about 1.67 units per tick.
            velocityX = state[0] * 0x00050000 / 3;
            velocityY = 0;
            mode = 9;
            Game.followProjectile = true;
            updateBounds();
            // Offset by WorldMap.timerPausedSpan, like kinds 20 and 23, while kinds 24 and 26 store
            // the raw time.
            lastActionTime  = Input.now() - WorldMap.timerPausedSpan;
            break;

        case 12:
            health = 1;
            flags   |= 0x20;
            moveIndex  = 12;
            setAnimation(0);
            flags &= ~64;
            break;

        case 13:
            initDefaults();
            break;

        case 14:
            health = 1;
            flags   |= 0x20;
            moveIndex  = 6;
            break;

        case 15:
            moveIndex = 2;
            subState  = -1;
            shortParams    = new short[1];
            animFrame   = 109 + Game.tick % 3;
            velocityX  = 0;
            velocityY  = 0;
            mode   = 24;
            updateBounds();
            lastActionTime = Input.now();
            shortParams[0]  = 0;
            break;

        case 16:
            state = new byte[19];
            break;

        case 17:
            state = new byte[4];
            shortParams = new short[1];
            break;

        case 19:
            flags |= 0x20;
            state = new byte[23];
            intParams = new int[10];
            setFrame(1);
            return;

        case 20:
            moveIndex = 2;
            subState  = -1;
            state     = new byte[3];
            intParams = new int[3];
            intParams[2] = 65536;
            state[0] = Game.currentUnit.state[5];
            mode = 9;
            updateBounds();
            lastActionTime  = Input.now() - WorldMap.timerPausedSpan;
            WorldMap.spawnEffectActor ((short) index, (byte) 0, (byte) 24, (byte) 1).state[3] = 1;
            break;

        case 21:
            state = new byte[1];
            break;

        case 22:
            state = new byte[1];
            shortParams = new short[4];
            break;

        case 23:
            moveIndex = 2;
            subState  = -1;
            state     = new byte[2];
            intParams = new int[3];
            state[0] = Game.currentUnit.state[5];
            mode = 9;
            Game.followProjectile   = false;
            updateBounds();
            // spawnPickup may return null here, so the pickup is only configured when one was
            // created.
            if ((Game.spawnedActor = WorldMap.spawnEffectActor((short) index, (byte) 2, (byte) 1, (byte) 1)) != null)
            {
                Game.spawnedActor.state[3] = 1;
                Game.spawnedActor.setFrame(3);
                Game.spawnedActor.setAnimation(8);
            }
            System.out.println(" _timer = " + Input.now() +" LEVEL._timeDiff = " + WorldMap.timerPausedSpan);
            lastActionTime  = Input.now() - WorldMap.timerPausedSpan;
            break;

        case 24:
            moveIndex = 2;
            subState  = -1;
            state     = new byte[3];
            intParams = new int[3];
            state[0] = Game.currentUnit.state[5];
            velocityX = state[0] * 0x00050000 / 3;
            velocityY = 0;
            mode = 9;
            Game.followProjectile   = true;
            updateBounds();
            lastActionTime  = Input.now();
            break;

        case 26:
            moveIndex = 5;
            state     = new byte[3];
            intParams = new int[3];
            state[0] = Game.currentUnit.state[5];
            // For a facing of 1 this is 0x120000 / 2 = 0x90000, nine units per tick.
            velocityX = state[0] * 0x00120000 / 2;
            velocityY = 0;
            mode = 31;
            Game.followProjectile   = true;
            updateBounds();
            lastActionTime  = Input.now();
            break;

        case 27:
            bounceX = 0;
            bounceY = 0;
            health = 100;
            setFrame(3);
            setAnimation (12);
            WorldMap.setCameraMode(3);
            flags &= ~64;
            flags |= 32;
            shotsFired = 49;
            // This replaces the 0xa9 set in the first switch with 163, which is 0xa3.
            collisionMask = 163;
            break;

        case 28:
            flags &= ~32;
            break;

        default:
            break;
        }

        // drawLayer depends on command, moveIndex and subState as they stand now. It is only
        // refreshed where frameIndex is called again.
        drawLayer = frameIndex (kind);
        updateBounds();
    }

    /**
     * Kinds without a label give an empty string.
     */
    public final String toString()
    {
        switch (kind)
        {
        case 1:
            return "Worm " + index;

        case 19:
            return "NPC " + index;

        case 12:
            return "Barrel " + index;

        default:
            return "";
        }
    }

    /**
     * In every fixed case bounds[0] <= bounds[2] and bounds[1] <= bounds[3], with offsets in whole
     * units rather than 16.16.
     */
    final void updateBounds()
    {
        TileSprite anim;
        int animIndex;

        switch (kind)
        {
        case 1:
        case 19:
            bounds[0] = -6;
            bounds[2] = 6;
            bounds[1] = -20;
            bounds[3] = -4;
            return;

        case 2:
            if (mode == 21)
            {
                bounds[0] = -16;
                bounds[2] = 4;
                bounds[1] = -64;
                bounds[3] = 4;
                return;
            }
        // Kind 2 in any mode except 21 falls through and shares this 8 by 8 box.
        case 9:
            bounds[0] = -4;
            bounds[2] = 4;
            bounds[1] = -4;
            bounds[3] = 4;
            return;

        case 11:
        case 24:
            bounds[0] = -3;
            bounds[2] = 3;
            bounds[1] = -20;
            bounds[3] = -4;
            return;

        case 12:
            bounds[0] = -8;
            bounds[2] = 4;
            bounds[1] = -16;
            bounds[3] = -6;
            return;

        case 15:
            bounds[0] = -4;
            bounds[2] = 4;
            bounds[1] = -4;
            bounds[3] = 4;
            return;

        case 26:
            bounds[0] = -1;
            bounds[2] = 1;
            bounds[1] = -1;
            bounds[3] = 1;
            return;

        case 27:
            bounds[0] = -1;
            bounds[2] = 1;
            bounds[1] = -1;
            bounds[3] = 1;
            return;

        case 28:
            bounds[3] = bounds[1] = bounds[2] = bounds[0] = 0;
            return;
        }
        // other kinds take their bounds from the current animation frame
        anim = Game.sprites[moveIndex];
        if (subState >= 0)
            animIndex = anim.resolveFrame (subState, animFrame);
        else animIndex = animFrame;

        // attackTimer caches the last frame measured, and reset() sets it to -1 so the first call
        // always measures. If the frame is unchanged or -1, the previous bounds are kept.
        if (animIndex == attackTimer || animIndex == -1)
            return;
        attackTimer = animIndex;
        anim.computeBounds (animIndex, 0, flags);

        for (int i = 0; i < 4; i++)
            bounds[i] = Game.frameBounds[i];

        if (kind == 9)
        {
            bounds[0] += 2;
            bounds[2] -= 4;
            bounds[1] += 2;
            bounds[3] -= 4;
        }
    }

    /**
     * state and the other arrays must already exist for this kind, so setupState() has to run
     * first. Coordinates in the stream are relative to WorldMap.viewOrigin, except for kinds 21 and
     * 22.
     */
    public final void readState(ByteReader reader, int kind) throws IOException
    {
        int flipped;
        int col, rw;

        // Every record starts with this short, whatever the kind.
        anchor = reader.readShort();

        switch (kind)
        {
        case 1:
        {
            flipped = reader.read() & 0xff;
            if (flipped == 0)
                flags |= 24;
            state[11] = (byte) reader.read();
            byte group = (byte) reader.read();
            int colIoRight = reader.read() & 0xff;
            col = WorldMap.viewOriginX+reader.readShort();
            rw = WorldMap.viewOriginY+reader.readShort();

            if (flipped == 0)
            {
                posX = col << 16;
                posY = (WorldMap.cameraLimitY << 16) + (96 << 16);
            }
            else
            {
                // moveTo runs before this.kind is assigned, so which branch it takes depends on
                // the kind this actor already had.
                moveTo(col << 16, findGround(col, rw, false) << 16);
            }

            state[3]  = group;
            // group indexes teamCounts directly, so it must be a valid team index. A negative byte
            // would throw.
            Game.teamAliveCounts[state[3]]++;

            if (colIoRight == 1)
                setDirection(1);
            else setDirection(-1);

            if (state[3] != 0)
            {
                state[12] = 0;
            }
            else state[12] = 1;

            health = state[11];
            this.kind = kind;
            break;
        }

        case 5:
        {
            flipped = reader.read() & 0xff;
            if (flipped == 0)
                flags |= 24;
            int animIndex = reader.read() & 0xff;
            setFrame(5);
            setAnimation(animIndex);
            flags &= ~64;

            int cX = WorldMap.viewOriginX+reader.readShort();
            int cY = WorldMap.viewOriginY+reader.readShort();

            posX = cX << 16;
            posY = cY << 16;
        }
        break;

        case 12:
            WorldMap.markerCount++;
            if (WorldMap.markerActorIndex == -1)
                WorldMap.markerActorIndex = index;
            // falls through

        case 13:
        {
            // This byte is read only to consume it, because the parameter overwrites this.kind
            // right after.
            this.kind = reader.read() & 0xff;
            col = WorldMap.viewOriginX+reader.readShort();
            rw = WorldMap.viewOriginY+reader.readShort();
            // kind is set before updateBounds() so the box matches the record's kind.
            this.kind = kind;
            updateBounds();
            moveTo(col << 16, findGround(col, rw, false) << 16);

            if (kind == 13)
            {
                if (WorldMap.blockerActorIndex == -1)
                    WorldMap.blockerActorIndex = index;
                WorldMap.blockerCount++;
            }
            else
            {
                // Painting happens after moveTo, so it uses the grounded position.
                if (kind == 12)
                    WorldMap.fillActorArea (this, (byte) 1);
            }
            break;
        }

        case 14:
        {
            health = (byte) reader.read();

            int cX = reader.readShort() + WorldMap.viewOriginX;
            int cY = reader.readShort() + WorldMap.viewOriginY;

            updateBounds();
            moveTo(cX << 16, cY << 16);
            break;
        }

        case 16:
        {
            ByteReader in = reader;
            Actor actor = this;
            int size = Game.triggerCount;
            actor.state[17] = (byte) size;
            // The trigger record reads 16 bytes into slots 0 to 10 and 12 to 16. Slot 11 starts as
            // a copy of slot 10. The slot number is stored as a byte in state[17], so it only
            // round-trips for slots up to 127.
            Game.triggers[size][0] = (byte) in.read();
            Game.triggers[size][1] = (byte) in.read();
            Game.triggers[size][2] = (byte) in.read();
            Game.triggers[size][3] = (byte) in.read();
            Game.triggers[size][4] = (byte) in.read();
            Game.triggers[size][5] = (byte) in.read();
            Game.triggers[size][6] = (byte) in.read();
            Game.triggers[size][7] = (byte) in.read();
            Game.triggers[size][8] = (byte) in.read();
            Game.triggers[size][9] = (byte) in.read();
            Game.triggers[size][10] = (byte) in.read();
            Game.triggers[size][11] = Game.triggers[size][10];
            Game.triggers[size][12] = (byte) in.read();
            Game.triggers[size][13] = (byte) in.read();
            Game.triggers[size][14] = (byte) in.read();
            Game.triggers[size][15] = (byte) in.read();
            Game.triggers[size][16] = (byte) in.read();
            // Game.triggers must already have a row at this index, because nothing here grows it.
            Game.triggerCount++;
            break;
        }

        case 19:
        {
            int animation = reader.read() & 0xff;
            state[1]     = (byte) reader.read();
            setFrame(1);

            if (animation == 0)
                flags |= 24;
            else
            {
                setAnimation(state[1]);
                flags &= ~64;
            }

            state[11] = (byte) reader.read();
            int colIsRight = reader.read() & 0xff;

            if (colIsRight ==  1)
                flags |= 1;
            byte group = (byte) reader.read();

            // In this case rw holds the x coordinate and col the y coordinate.
            rw = WorldMap.viewOriginX+reader.readShort();
            col = WorldMap.viewOriginY+reader.readShort();

            moveTo(rw << 16, findGround(rw, col, false) << 16);
            updateBounds();
            health = state[11];
            this.kind = kind;

            state[3]  = group;
            Game.teamAliveCounts[state[3]]++;
            break;
        }

        case 21:
        {
            col = reader.read() & 0xff;
            // One byte in this record is skipped.
            reader.read();
            short frame = reader.readShort();
            int animId = reader.read();
            moveIndex = col;
            subState = -1;
            animFrame = frame;
            flags |= animId;

            // + binds tighter than <<, so the offset is added to half the screen width before
            // scaling. The view origin is not applied.
            posX = GameConstants.SCREEN_WIDTH / 2 + reader.readShort() << 16;
            posY = GameConstants.SCREEN_HEIGHT / 2 + reader.readShort() << 16;
            // Kind 21 records the current decoration count without changing it. Kind 22 increments
            // it first and then stores it.
            state[0]  = (byte) Game.decorationCount;
            break;
        }

        case 22:
            shortParams[0] = reader.readShort();
            shortParams[1] = reader.readShort();
            shortParams[2] = reader.readShort();
            // Only this fourth value is shifted by half the screen height.
            shortParams[3] = (short) ((GameConstants.SCREEN_HEIGHT >> 1) + reader.readShort());
            Game.decorationCount++;
            state[0]  = (byte) Game.decorationCount;
            break;

        default:
            break;
        }
        // Uses this.kind, which cases 1, 12, 13 and 19 have just set from the parameter.
        drawLayer = frameIndex (this.kind);
    }

    /**
     * Both arguments are 16.16. Every kind other than 1 always succeeds.
     */
    public final boolean moveTo(int col, int rw)
    {
        if (kind == 1)
            return moveTo2(col, rw);
        posX = col;
        posY = rw;
        return true;
    }

    /**
     * Values outside 0 to 53 are ignored silently, and the current moveIndex stays.
     */
    public final void setFrame(int moveIndex)
    {
        if (moveIndex < 54 && moveIndex >= 0)
            this.moveIndex = moveIndex;
    }

    /** Walks up (or down) from row y in column x to the edge of the terrain. */
    public final int findGround(int x, int y, boolean upward)
    {
        // Going down, the result is the last free row above the terrain and never goes past
        // worldHeight - 1. If (x, y) is already solid, the result is y - 1. Going up, the result
        // is the first free row. Kind 1 stops at row 24, other kinds at row 0. Kind 1 tests its
        // own collision at 16.16 coordinates, while other kinds use WorldMap.isOpenBelow.
        int offset = 0;
        if (upward)
        {
            switch (kind)
            {
            case 1:
                for (; collidesAt(x << 16, y + offset << 16) && y + offset > 24; offset--) {}
                break;

            default:
                for (; !WorldMap.isOpenBelow(x, y + offset) && y + offset > 0; offset--) {}
                break;
            }
            return y + offset;
        }

        switch (kind)
        {
        case 1:
            for (; !collidesAt(x << 16, y + offset << 16) && y + offset < WorldMap.trueSizeY; offset++) {}
            break;

        default:
            for (; WorldMap.isOpenBelow(x, y + offset) && y + offset < WorldMap.trueSizeY; offset++) {}
            break;
        }
        return y + offset - 1;
    }

    /**
     * The result is used as the draw layer. Kind 1 moves to layer 6 only while command is 14 or
     * 17. Kind 5 uses layer 1 only for moveIndex 5 with subState 1 to 12, 16 or 17.
     */
    private int frameIndex(int kind)
    {
        switch (kind)
        {
        case 1:
            return command == 14 || command == 17 ? 6 : 2;

        case 2:
            return 5;

        case 13:
        case 27:
            return 4;

        case 15:
            return 6;

        case 4:
        case 8:
            return 6;

        case 5:
            return moveIndex == 5 && (subState >= 1 && subState <= 12 || subState == 16 || subState == 17) ? 1 : 5;

        default:
            return 1;
        }
    }
}
