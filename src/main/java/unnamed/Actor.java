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
    int key;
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
    private int measuredFrame;
    int bounds[] = new int[4];
    byte command;
    private boolean homingActive = false;
    byte mode;
    int health;
    private int frameTimer;
    boolean alive;
    boolean alreadyHit;
    private int lastGearCommand;
    boolean hit;
    static int flashOffsetX = 0;
    static int flashOffsetY = 0;
    boolean dead;
    int tint = -1;
    private static int chargeLevel;
    static int focusX;
    static int focusY;
    static boolean cursorShown;
    static Actor reviveTarget;
    static Actor targetMarker;
    static Actor attachedEffect;
    private static int strikeBombIndex;
    static int strikeDirection = 1;
    static int controlBits;
    private static long actionStartTime;
    static int fallDamage;
    private static int fallStartY;
    private static int offTopSince = 0;
    private static boolean offTop = false;
    private int reviveFrames = 0;
    private static boolean reviveTargetBusy = false;
    /**
     * For a screen width of 240 this gives 1344 / 240 + 1 = 6 segments, and shellsPerSegment
     * becomes 26 / 6 = 4.
     */
    private static int segmentCount = 1344 / GameConstants.SCREEN_WIDTH + 1;
    private static int shellsPerSegment = 26 / Actor.segmentCount;
    static int shellsSpawned = 0;
    private int flightFrames = 0;
    int spriteBank;
    int animation;
    private int animFrame;
    private int animDelay;
    static byte placedCount = 0;
    static boolean bombardmentActive = false;
    private static boolean carpetStrike = false;
    private static boolean weightDropStarted = false;
    static boolean followCamera = false;
    static boolean cameraLocked = false;
    static int savedWindSetting = 0;
    private static int turnDelay = 2000;
    private static long aimPauseStart = 2000L;
    static boolean unitDrowning = false;
    static int stuckCount = 0;
    static int jumpCount = 0;
    static boolean aiStepDone = false;
    static boolean aimPauseDone = false;
    static boolean reviveAvailable = true;
    static int cycleSlots[] = new int[4];
    static int team1Strategy = 0;
    static int otherStrategy = 0;
    private static byte chosenWeapon = 0;
    private static int targetIndex = -1;
    static int noPlanRetries = 0;
    private static int lastUnitX = 0;
    private static int lastUnitY = 0;
    static boolean dropDone = false;
    private static int dropX = -1;
    private static int dropY = -1;
    static long dropTime = 0L;
    private int moveSteps = 0;
    private Route plan;
    private int plannedWeapon;
    private static int shortRange = 100;
    private static int aimRange = 160;
    private static int throwRange = 330;
    private static int maxJumps = 7;
    private static int farStopDistance = 40;
    private static int stopDistance = 13;
    private static int fallLimit = 18;
    private static int climbLimit = 13;
    private static int retreatDistance = 50;
    private static int farRetreatDistance = 90;
    private static int retryCount = 3;
    private static int linkRange = 100;
    private static int walkableSlot = 3;
    private static int neighbourEndSlot = 3;
    private static int scratch[] = new int[40];
    static int failedBlows = 0;
    int velocityX;
    int velocityY;
    private int speedScale;
    private int dragScale;
    private int bounceX;
    private int bounceY;
    private boolean enabled = true;
    private static int fireImpactCount = 0;
    boolean isLocked;
    private int shotDelay = 0;
    private int shotsFired = 0;
    private int reloadTicks = 0;

    public Actor(int index)
    {
        reset();
        this.index = index;
    }

    static boolean leadsCamera(int kind)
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
        spriteBank = 0;
        drawLayer = 1;
        animation = -1;
        intParams = null;
        shortParams = null;
        state = null;
        animFrame  = 0;
        animDelay  = 0;
        measuredFrame = -1;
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
        bounceX = 43690;
        bounceY = 43690;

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
                bounceX = 39321;
                bounceY = 39321;
                speedScale = 65536;
                collisionMask |= 0x1a3;
                break;

            case 17:
            case 18:
                collisionMask = 0x1a3;
                break;

            case 21:
                speedScale = 0x00020000;
                bounceX = 0;
                bounceY = 0;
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
            bounceY = 16384;
            flags     |= 0x20;
            collisionMask  = 1;
            break;

        case 11:
            speedScale = 65536;
            flags     |= 0x20;
            bounceX = 65536;
            bounceY = 0x0000C000;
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
            bounceY = 16384;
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
            bounceX = 65536;
            bounceY = 32768;
            dragScale = 0;
            collisionMask |= 2;
            break;

        case 24:
            speedScale = 65536;
            flags     |= 0x20;
            bounceX = 39321;
            bounceY = 65536;
            dragScale = 0;
            collisionMask |= 1;
            break;

        case 26:
            speedScale = 65536;
            flags     |= 0x20;
            bounceX = 39321;
            bounceY = 65536;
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
            spriteBank = 1;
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
            fallDamage = 0;
            isLocked = false;

            state[15] = (byte) -1;
            if (state[3] == 0)
                tint = 0;
            else tint = 1;
            if (state[3] == 0)
                WorldMap.checkAreaTriggers(this, posX, posY);
            break;

        case 2:
            state = new byte[1];
            shortParams = new short[1];
            if (mode == 14)
            {
                spriteBank = 5;
                Game.trackedShot = this;
                Game.trackedShotX = posX;
                Game.trackedShotY = posY;
            }
            else
            {
                if (mode == 22)
                    spriteBank = 3;
                else spriteBank = 2;
                int frame = flightFrame(velocityX, velocityY);
                // only turn towards the flight direction once it moves at least one whole unit
                if (frame != -1 && ((velocityX >> 16) != 0 || (velocityY >> 16) != 0))
                    animFrame = frame;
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
            spriteBank = 14;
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
            if (unitDrowning)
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
                // + binds tighter than <<, so this is (waterLineY + 64) << 16.
                posY = WorldMap.waterLineY+64 << 16;
            }

            // This is -((r + 1) << 16), a whole-unit upward speed.
            velocityY = -1 * (Game.randomInt(2) + 1 << 16);
            // (r << 1) - 1 turns an r of 0 or 1 into -1 or +1, which picks the horizontal
            // direction.
            velocityX = ((Game.randomInt(2) << 1) - 1) * (Game.randomInt(2) << 16);
            spriteBank = 11;
            animation  = -1;
            animFrame  = 12 + Game.randomInt(2);
            break;

        case 9:
            velocityX  = 0;
            velocityY  = 0;
            intParams = new int[2];
            drawLayer = layerFor (kind);
            break;

        case 10:
            state = new byte[1];
            intParams = new int[1];
            lastActionTime = 0L;
            break;

        case 11:
            spriteBank = 2;
            animation  = -1;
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
            spriteBank  = 12;
            setAnimation(0);
            flags &= ~64;
            break;

        case 13:
            initDefaults();
            break;

        case 14:
            health = 1;
            flags   |= 0x20;
            spriteBank  = 6;
            break;

        case 15:
            spriteBank = 2;
            animation  = -1;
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
            setSpriteBank(1);
            return;

        case 20:
            spriteBank = 2;
            animation  = -1;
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
            spriteBank = 2;
            animation  = -1;
            state     = new byte[2];
            intParams = new int[3];
            state[0] = Game.currentUnit.state[5];
            mode = 9;
            Game.followProjectile   = false;
            updateBounds();
            // spawnEffectActor may return null here, so the pickup is only configured when one was
            // created.
            if ((Game.spawnedActor = WorldMap.spawnEffectActor((short) index, (byte) 2, (byte) 1, (byte) 1)) != null)
            {
                Game.spawnedActor.state[3] = 1;
                Game.spawnedActor.setSpriteBank(3);
                Game.spawnedActor.setAnimation(8);
            }
            System.out.println(" _timer = " + Input.now() +" LEVEL._timeDiff = " + WorldMap.timerPausedSpan);
            lastActionTime  = Input.now() - WorldMap.timerPausedSpan;
            break;

        case 24:
            spriteBank = 2;
            animation  = -1;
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
            spriteBank = 5;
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
            bounceY = 0;
            bounceX = 0;
            health = 100;
            setSpriteBank(3);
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

        // drawLayer depends on command, spriteBank and animation as they stand now. It is only
        // refreshed where layerFor is called again.
        drawLayer = layerFor (kind);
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
        anim = Game.sprites[spriteBank];
        if (animation >= 0)
            animIndex = anim.resolveFrame (animation, animFrame);
        else animIndex = animFrame;

        // measuredFrame caches the last frame measured, and reset() sets it to -1 so the first call
        // always measures. If the frame is unchanged or -1, the previous bounds are kept.
        if (animIndex == measuredFrame || animIndex == -1)
            return;
        measuredFrame = animIndex;
        anim.getBounds (animIndex, 0, flags);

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
        int visible;
        int x, y;

        // Every record starts with this short, whatever the kind.
        key = reader.readShort();

        switch (kind)
        {
        case 1:
        {
            visible = reader.read() & 0xff;
            if (visible == 0)
                flags |= 24;
            state[11] = (byte) reader.read();
            byte group = (byte) reader.read();
            int facesRight = reader.read() & 0xff;
            x = WorldMap.viewOriginX+reader.readShort();
            y = WorldMap.viewOriginY+reader.readShort();

            if (visible == 0)
            {
                posX = x << 16;
                posY = (WorldMap.waterLineY << 16) + (96 << 16);
            }
            else
            {
                // moveTo runs before this.kind is assigned, so which branch it takes depends on
                // the kind this actor already had.
                moveTo(x << 16, findGround(x, y, false) << 16);
            }

            state[3]  = group;
            // group indexes Game.teamAliveCounts directly, so it must be a valid team index. A negative byte
            // would throw.
            Game.teamAliveCounts[state[3]]++;

            if (facesRight == 1)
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
            visible = reader.read() & 0xff;
            if (visible == 0)
                flags |= 24;
            int animIndex = reader.read() & 0xff;
            setSpriteBank(5);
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
            x = WorldMap.viewOriginX+reader.readShort();
            y = WorldMap.viewOriginY+reader.readShort();
            // kind is set before updateBounds() so the box matches the record's kind.
            this.kind = kind;
            updateBounds();
            moveTo(x << 16, findGround(x, y, false) << 16);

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
            int slot = Game.triggerCount;
            state[17] = (byte) slot;
            // The trigger record reads 16 bytes into slots 0 to 10 and 12 to 16. Slot 11 starts as
            // a copy of slot 10. The slot number is stored as a byte in state[17], so it only
            // round-trips for slots up to 127.
            Game.triggers[slot][0] = (byte) reader.read();
            Game.triggers[slot][1] = (byte) reader.read();
            Game.triggers[slot][2] = (byte) reader.read();
            Game.triggers[slot][3] = (byte) reader.read();
            Game.triggers[slot][4] = (byte) reader.read();
            Game.triggers[slot][5] = (byte) reader.read();
            Game.triggers[slot][6] = (byte) reader.read();
            Game.triggers[slot][7] = (byte) reader.read();
            Game.triggers[slot][8] = (byte) reader.read();
            Game.triggers[slot][9] = (byte) reader.read();
            Game.triggers[slot][10] = (byte) reader.read();
            Game.triggers[slot][11] = Game.triggers[slot][10];
            Game.triggers[slot][12] = (byte) reader.read();
            Game.triggers[slot][13] = (byte) reader.read();
            Game.triggers[slot][14] = (byte) reader.read();
            Game.triggers[slot][15] = (byte) reader.read();
            Game.triggers[slot][16] = (byte) reader.read();
            // Game.triggers must already have a row at this index, because nothing here grows it.
            Game.triggerCount++;
            break;
        }

        case 19:
        {
            visible = reader.read() & 0xff;
            state[1]     = (byte) reader.read();
            setSpriteBank(1);

            if (visible == 0)
                flags |= 24;
            else
            {
                setAnimation(state[1]);
                flags &= ~64;
            }

            state[11] = (byte) reader.read();
            int facesRight = reader.read() & 0xff;

            if (facesRight ==  1)
                flags |= 1;
            byte group = (byte) reader.read();

            x = WorldMap.viewOriginX+reader.readShort();
            y = WorldMap.viewOriginY+reader.readShort();

            moveTo(x << 16, findGround(x, y, false) << 16);
            updateBounds();
            health = state[11];
            this.kind = kind;

            state[3]  = group;
            Game.teamAliveCounts[state[3]]++;
            break;
        }

        case 21:
        {
            int bank = reader.read() & 0xff;
            // One byte in this record is skipped.
            reader.read();
            short frame = reader.readShort();
            int drawFlags = reader.read();
            spriteBank = bank;
            animation = -1;
            animFrame = frame;
            flags |= drawFlags;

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
        drawLayer = layerFor (this.kind);
    }

    /**
     * Both arguments are 16.16. Every kind other than 1 always succeeds.
     */
    public final boolean moveTo(int x, int y)
    {
        if (kind == 1)
            return tryMoveTo(x, y);
        posX = x;
        posY = y;
        return true;
    }

    /**
     * Values outside 0 to 53 are ignored silently, and the current spriteBank stays.
     */
    public final void setSpriteBank(int moveIndex)
    {
        if (moveIndex < 54 && moveIndex >= 0)
            this.spriteBank = moveIndex;
    }

    /** Walks up (or down) from row y in column x to the edge of the terrain. */
    public final int findGround(int x, int y, boolean upward)
    {
        // Going down, the result is the last free row above the terrain and never goes past
        // WorldMap.trueSizeY - 1. If (x, y) is already solid, the result is y - 1. Going up, the result
        // is the first free row. Kind 1 stops at row 24, other kinds at row 0. Kind 1 tests its
        // own collision at 16.16 coordinates, while other kinds use WorldMap.isOpenBelow.
        int offset = 0;
        if (upward)
        {
            switch (kind)
            {
            case 1:
                for (; isBlocked(x << 16, y + offset << 16) && y + offset > 24; offset--) {}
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
            for (; !isBlocked(x << 16, y + offset << 16) && y + offset < WorldMap.trueSizeY; offset++) {}
            break;

        default:
            for (; WorldMap.isOpenBelow(x, y + offset) && y + offset < WorldMap.trueSizeY; offset++) {}
            break;
        }
        return y + offset - 1;
    }

    /**
     * The result is used as the draw layer. Kind 1 moves to layer 6 only while command is 14 or
     * 17. Kind 5 uses layer 1 only for spriteBank 5 with animation 1 to 12, 16 or 17.
     */
    private int layerFor(int kind)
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
            return spriteBank == 5 && (animation >= 1 && animation <= 12 || animation == 16 || animation == 17) ? 1 : 5;

        default:
            return 1;
        }
    }

    // Positions and velocities are 16.16 fixed point.
    final void update() {
        // For each frame, an actor of kind 0 or with flag 8 is skipped entirely. Kind 16 skips
        // movement but still animates.
        WorldMap.removeExpiredActors();
        if (this.kind != 0 && (this.flags & 8) == 0) {
            if (this.kind != 16) {
                switch (this.kind) {
                    case 1: {
                        if (this.command == 14) {
                            tryMoveTo(this.posX, this.posY + this.velocityY);
                            break;
                        }
                        // Once command 18 reaches animation frame 10, and for every frame of
                        // command 20, an effect is emitted: 2 for command 18 and 8 for command 20.
                        if (this.command == 18 && this.animFrame >= 10 || this.command == 20) {
                            int effect = 2;
                            if (this.command == 20) {
                                effect = 8;
                            }
                            applyImpact(this.posX >> 16, (this.posY >> 16) - 15, effect);
                        }
                        // Only these commands move the actor and test for contact, and command 18
                        // moves without applying the contact.
                        if (this.command != 7 && this.command != 11 && this.command != 25
                                && this.command != 12 && this.command != 23
                                && this.command != 10 && this.command != 18
                                && this.command != 20 && this.command != 15) {
                            break;
                        }
                        updateMovement();
                        int[] contact = new int[1];
                        Actor other = findUnitAlongLine(contact);
                        if (this.command != 18 && other != null) {
                            applyInteraction(other, contact[0]);
                        }
                        break;
                    }
                    case 2: {
                        if (this.posY >> 16 > WorldMap.waterLineY) {
                            moveTo(this.posX, this.posY + this.velocityY);
                            this.drawLayer = 6;
                            break;
                        }
                        if (this.mode == 14) {
                            // For the first 12 frames this only ramps spawnOffset from 0 to 2
                            // (spawnTimer/4), and no tiles are carved yet.
                            if (Game.spawnTimer < 12) {
                                Game.spawnOffset = 0 + Game.spawnTimer / 4;
                                Game.spawnTimer++;
                                break;
                            }
                            int angle;
                            // This normalises a negative angle into 0..359; for example, -90
                            // becomes 270.
                            if ((angle = Game.angleOf(this.velocityX >> 16, this.velocityY >> 16)) < 0) {
                                angle = 360 - Math.abs(angle);
                            }
                            // Each step advances three times the unit cos/sin, matching the divide
                            // by 3, so the walk covers the whole distance and rewrites every
                            // nonzero tile it crosses.
                            int steps = Game.distance(this.velocityX >> 16, this.velocityY >> 16) / 3;
                            int cx = this.posX;
                            int cy = this.posY;
                            int stepX = 3 * Game.sin(angle);
                            int stepY = 3 * Game.cos(angle);
                            for (int step = 0; step < steps; step++) {
                                if (WorldMap.getPixelAt(cx >> 16, cy >> 16) != 0) {
                                    WorldMap.setPixelAt(cx >> 16, cy >> 16, (byte) Game.weaponStats[14][2]);
                                    if (Game.randomInt(4) == 0) {
                                        int spawnY;
                                        if (Game.randomInt(2) % 2 == 0) {
                                            spawnY = Game.weaponStats[14][2] << 16;
                                        } else {
                                            spawnY = -(Game.weaponStats[14][2] << 16);
                                        }
                                        Actor newActor = WorldMap.spawnActor(5);
                                        newActor.spawn(5, cx, cy + spawnY);
                                        newActor.setSpriteBank(5);
                                        newActor.setAnimation(13);
                                        // Clearing 0x40 keeps the debris from removing itself when
                                        // its animation ends, because kind 5 is removed only with
                                        // that bit set.
                                        newActor.flags &= ~0x40;
                                        newActor.lastActionTime = Game.tick;
                                    }
                                }
                                cx += stepX;
                                cy += stepY;
                            }
                        }
                        updateMovement();
                        if (this.kind == 2 && this.mode != 5) {
                            // This adds a per-mode drift (column 5) scaled by the wind. Both are
                            // 16.16, so the product is shifted back by 16, and it is done in long
                            // to stay in range.
                            this.velocityX += (int) ((long) Game.weaponStats[this.mode][5] * Game.wind >> 16);
                        }
                        if (this.mode == 5 && Input.now() - this.lastActionTime >= 1000L) {
                            this.homingActive = true;
                            long pullX = 327680L;
                            long pullY = 327680L;
                            // The pull applies only within 5000 ms of lastTime. After that the
                            // pull is zero and homingActive drops, which stops the on-screen following
                            // further down.
                            if (Input.now() - this.lastTime >= 5000L) {
                                this.homingActive = false;
                                pullX = 0L;
                                pullY = 0L;
                            }
                            int dist = Game.distance(this.posX - (Actor.focusX << 16), this.posY - (focusY << 16));
                            // Dividing the offset by dist turns it into a direction, so each axis
                            // gets at most the 5.0 (327680) pull per frame toward the click point.
                            long dx = pullX * ((Actor.focusX << 16) - this.posX) / dist;
                            long dy = pullY * ((focusY << 16) - this.posY) / dist;
                            this.velocityX = (int) (this.velocityX + dx);
                            this.velocityY = (int) (this.velocityY + dy);
                            int maxSpeed = Game.toFixed(6);
                            int oldFx = this.velocityX;
                            int oldFy = this.velocityY;
                            if (Math.abs(oldFx) > maxSpeed) {
                                // Math.abs(velocityX)/velocityX is the sign, +1 or -1, so only the magnitude is
                                // clamped.
                                this.velocityX = Math.abs(this.velocityX) / this.velocityX * maxSpeed;
                                // This rescales the other axis by the same factor so the direction
                                // is kept. For example, velocityX 8.0 and velocityY 4.0 with a limit of 6.0 give
                                // velocityX 6.0: (6.0*4.0 >> 16) << 16 / 8.0 = 3.0. The long math stops
                                // the 32.32 product from overflowing.
                                this.velocityY = (int) (((long) (int) ((long) this.velocityX * this.velocityY >> 16) << 16) / oldFx);
                            } else if (Math.abs(oldFy) > maxSpeed) {
                                this.velocityY = Math.abs(this.velocityY) / this.velocityY * maxSpeed;
                                this.velocityX = (int) (((long) (int) ((long) this.velocityY * this.velocityX >> 16) << 16) / oldFy);
                            }
                        }
                        int[] contact = new int[1];
                        Actor other;
                        if ((other = findUnitAlongLine(contact)) != null) {
                            if (this.mode == 13 && other.kind != 7) {
                                fireImpactCount = 50;
                            }
                            if (this.mode == 21) {
                                if (!other.resolveCollision(this, 3)) {
                                    Actor.cursorShown = false;
                                    applyImpact(this.posX >> 16, this.posY >> 16, 21);
                                    addVelocity(0, -131072);
                                    // When the collision is not resolved, mode 21 recoils upward
                                    // by 2.0 (131072) and bounces off the other actor.
                                    bounceOff(other, 3);
                                }
                                break;
                            }
                            if (this.mode == 14) {
                                // Mode 14 passes through everything except kinds 1 and 12, taking
                                // an extra step of velocityX, velocityY.
                                if (other.kind != 1 && other.kind != 12) {
                                    moveTo(this.posX + this.velocityX, this.posY + this.velocityY);
                                    break;
                                }
                                if (this.mode == 14) {
                                    other.alreadyHit = true;
                                }
                                applyInteraction(other, contact[0]);
                                break;
                            }
                            applyInteraction(other, contact[0]);
                        }
                        break;
                    }
                    case 9:
                    case 11:
                    case 13:
                    case 15:
                    case 20:
                    case 24:
                    case 26:
                    case 27: {
                        updateMovement();
                        int[] contact = new int[1];
                        Actor other;
                        // Targets in mode 14 are ignored by these kinds.
                        if ((other = findUnitAlongLine(contact)) != null && other.mode != 14) {
                            applyInteraction(other, contact[0]);
                        }
                        break;
                    }
                    case 12: {
                        updateMovement();
                        break;
                    }
                    default:
                        break;
                }
            }
            if (this != Game.currentUnit && this.kind == 1) {
                // The sprite index is set to tint only around advanceAnimation and is reset to
                // -1 afterwards, so other actors draw with the default.
                TileSprite.setTint(tint);
            }
            advanceAnimation();
            if (this.kind == 1) {
                TileSprite.setTint(-1);
            }
            switch (this.kind) {
                case 1:
                    updateAI();
                    return;
                case 2: {
                    // posX is compared raw against 0 but in pixels against WorldMap.trueSizeX. Only mode 14
                    // is ended for going above the top edge; other modes may leave upward and come
                    // back.
                    if (this.posX >= 0 && this.posX >> 16 <= WorldMap.trueSizeX && this.posY >> 16 <= WorldMap.trueSizeY
                            && (this.posY >> 16 >= 0 || this.mode != 14)) {
                        if (this.mode == 22) {
                            // Checking velocityY != 2.0 makes the splash sound play only on the first
                            // frame below the limit, because velocityY is 2.0 from then on.
                            if (this.posY >> 16 > WorldMap.waterLineY && this.velocityY != 131072) {
                                Game.playSound(4);
                                this.velocityX = 0;
                                this.velocityY = 131072;
                                return;
                            }
                        } else if (this.posY >> 16 > WorldMap.waterLineY) {
                            // The sound plays only while within 21 pixels below waterLineY, so a
                            // sinking actor stops calling it once deeper.
                            if (this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 < WorldMap.waterLineY + 21) {
                                Game.playSound(4);
                            }
                            this.velocityX = 0;
                            this.velocityY = 131072;
                            return;
                        }
                        this.shortParams[0]++;
                        int facing;
                        // The shift is arithmetic, so any negative component, even -0.5, gives -1
                        // and counts as moving. Positive speeds below 1.0 leave the facing
                        // unchanged.
                        if ((facing = flightFrame(this.velocityX, this.velocityY)) != -1 && (this.velocityX >> 16 != 0 || this.velocityY >> 16 != 0)) {
                            this.animFrame = facing;
                        }
                        updateBounds();
                        if (this.mode != 31 && this.mode != 1 && this.mode != 6 && this.mode != 17 && this.mode != 15) {
                            if (this.mode == 13) {
                                if (this.enabled) {
                                    spawnTrail();
                                    return;
                                }
                                spawnSideTrail(0, 0);
                                spawnSideTrail(-327680, -131072);
                                spawnSideTrail(327680, -131072);
                                return;
                            }
                            if (this.mode == 0 || this.mode == 4 || this.mode == 22 || this.mode == 32) {
                                spawnTrail();
                                return;
                            }
                            if (this.mode == 5 && this.homingActive && this.enabled) {
                                spawnTrail();
                            }
                        } else if (this.shortParams[0] >= Game.fuseSeconds * 20) {
                            // Mode 15 counts only once it is fully stopped. warnCount is shared
                            // through Game: the sound plays at 0 and detonation comes when it
                            // passes 50.
                            if (this.mode == 15 && this.velocityX == 0 && this.velocityY == 0) {
                                if (Game.warnCount == 0) {
                                    Game.playSound(18);
                                }
                                if (++Game.warnCount > 50) {
                                    Game.warnCount = 0;
                                    finishAction(true);
                                    applyImpact(this.posX >> 16, this.posY >> 16, this.mode);
                                    return;
                                }
                            } else if (this.mode != 15) {
                                finishAction(true);
                                applyImpact(this.posX >> 16, this.posY >> 16, this.mode);
                                return;
                            }
                        }
                        return;
                    }
                    finishAction(false);
                    if (Game.levelComplete) {
                        WorldMap.cameraMode = 3;
                        WorldMap.followSlot = Game.playerIndex;
                    }
                    return;
                }
                case 5:
                    // Flag 0x40 marks a one-shot: the actor is removed when its animation
                    // finishes.
                    if ((this.flags & 0x40) != 0 && isAnimationFinished()) {
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    break;
                case 6: {
                    int nx = this.posX + this.velocityX;
                    int ny = this.posY + this.velocityY;
                    if (nx >> 16 < 0 || nx >> 16 > WorldMap.trueSizeX || ny >> 16 > WorldMap.waterLineY) {
                        // With no wind the bound is 1, so re-entry is always from the top.
                        // With a wind of 1.0 (65536) the bound is 11 and top entry becomes less likely;
                        // otherwise the actor enters from the side the drift comes from.
                        if (Game.randomInt(1 + (Math.abs(Game.wind) * 10 >> 16)) <= 2) {
                            nx = Game.randomInt(WorldMap.trueSizeX << 16);
                            ny = 0;
                        } else {
                            if (Game.wind >= 0) {
                                nx = 0;
                            } else {
                                nx = WorldMap.trueSizeX << 16;
                            }
                            ny = Game.randomInt(WorldMap.waterLineY << 16);
                        }
                    }
                    moveTo(nx, ny);
                    return;
                }
                case 8:
                    if (this.posX >= 0 && this.posX >> 16 <= WorldMap.trueSizeX
                            && this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 <= WorldMap.trueSizeY) {
                        moveTo(this.posX + this.velocityX, this.posY + this.velocityY);
                        if (Game.tick % 10 == 0) {
                            // Every 10th frame the horizontal speed becomes -1.0, 0 or 1.0,
                            // because (r<<1)-1 maps 0/1 to -1/+1 and the second factor is 0 or
                            // 1.0.
                            this.velocityX = ((Game.randomInt(2) << 1) - 1) * (Game.randomInt(2) << 16);
                        }
                        return;
                    }
                    WorldMap.removeActor(this.index);
                    return;
                case 9:
                    if (this.posX >= 0 && this.posX >> 16 < WorldMap.trueSizeX && this.posY >> 16 <= WorldMap.waterLineY) {
                        if (this.animation != 3 && this.animation != 2) {
                            break;
                        }
                        this.velocityX = 0;
                        if (isAnimationFinished()) {
                            setAnimation(this.animation);
                            this.flags &= ~0x40;
                            return;
                        }
                        break;
                    }
                    if (this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 < WorldMap.waterLineY + 21) {
                        Game.playSound(4);
                    }
                    WorldMap.removeActor(this.index);
                    return;
                case 10:
                    // This rises 3.0 pixels per frame. lastActionTime is a frame counter here, and
                    // the actor is removed after 50 frames or on passing the top.
                    this.posY -= 196608;
                    this.lastActionTime += 1L;
                    if (this.lastActionTime <= 50L && this.posY >= 0) {
                        break;
                    }
                    WorldMap.removeActor(this.index);
                    return;
                case 11: {
                    if (this.posX >= 0 && this.posX >> 16 <= WorldMap.trueSizeX
                            && this.posY >> 16 <= WorldMap.waterLineY && this.posY >> 16 >= 0) {
                        int ms = 5000;
                        if (this.state[2] == 1) {
                            ms = Game.walkerLifetime;
                        }
                        // Time spent paused, timerPausedSpan, is added back so pauses do not
                        // shorten the lifetime. The default is 5000 ms, or walkerLifetime when state[2]
                        // is 1.
                        if (Input.now() - (this.lastActionTime + WorldMap.timerPausedSpan) >= ms) {
                            applyImpact(this.posX >> 16, this.posY >> 16, 9);
                            return;
                        }
                        int floatMode;
                        if ((floatMode = slideShotAlongX(this.velocityX, this.posX, this.posY)) == 1) {
                            int rval = Game.randomInt(5);
                            if (!Game.switchDir && rval == 0) {
                                Game.switchDir = true;
                                this.velocityY = -327680;
                                // state[0] is the ±1 direction, flipped on a turn. For example,
                                // 5.0/3 = 109226 raw, about 1.67 pixels per frame.
                                this.velocityX = this.state[0] * 327680 / 3;
                            } else {
                                Game.switchDir = false;
                                if (this.velocityX > 0 && this.velocityX != 327680) {
                                    this.velocityX = 327680;
                                } else if (this.velocityX < 0 && Math.abs(this.velocityX) != 327680) {
                                    this.velocityX = -327680;
                                }
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else if (floatMode == -1) {
                            if (!Game.switchDir) {
                                Game.switchDir = true;
                                this.velocityY = -327680 - (Game.randomInt(-5) << 16);
                                // 5.0/2 = 163840 raw, which is 2.5 pixels per frame.
                                this.velocityX = this.state[0] * 327680 / 2;
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else {
                            this.velocityY = -327680;
                            // Turning around flips the direction and the horizontal speed and hops
                            // up 5.0.
                            this.state[0] = (byte) -this.state[0];
                            this.velocityX = -this.velocityX;
                        }
                        if (this.state[0] == 1) {
                            // This cycles three frames per facing: 82-84 for direction 1 and 79-81
                            // otherwise.
                            this.animFrame = 82 + Game.tick % 3;
                        } else {
                            this.animFrame = 79 + Game.tick % 3;
                        }
                        updateRemoteBomb();
                        return;
                    }
                    if (this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 < WorldMap.waterLineY + 21) {
                        Game.playSound(4);
                    }
                    applyImpact(this.posX >> 16, this.posY >> 16, 9);
                    return;
                }
                case 12:
                    if (this.health <= 0) {
                        applyImpact(this.posX >> 16, this.posY >> 16, 28);
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    break;
                case 13: {
                    // The sequence is 0 idle until contact, 1 arm, 2 beep then detonate after 2000
                    // ms, and 3 return to idle after 2000 ms. With state[0]==1 the timestamp is
                    // set 2000 ms in the future, so the countdown lasts 4000 ms.
                    switch (this.command) {
                        case 0:
                            if (collidesWithAny()) {
                                setCommandOnly((byte) 1);
                            }
                            break;
                        case 1: {
                            int delay = 0;
                            if (this.state[0] == 1) {
                                delay = 2000;
                            }
                            this.lastActionTime = Input.now() + delay;
                            setAnimation(1);
                            Game.stopSound();
                            Game.playSound(10);
                            setCommandOnly((byte) 2);
                            break;
                        }
                        case 2:
                            if (Game.tick % 4 == 0) {
                                Game.playSound(10);
                            }
                            if (Input.now() - this.lastActionTime >= 2000L) {
                                applyImpact(this.posX >> 16, this.posY >> 16, 3);
                                WorldMap.removeActor(this.index);
                            }
                            break;
                        case 3:
                            if (Input.now() - this.lastActionTime >= 2000L) {
                                setCommandOnly((byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // This check runs after the command step, so an actor that detonated and left
                    // the bounds in the same frame is removed again here.
                    if (this.posX < 0 || this.posX >> 16 > WorldMap.trueSizeX || this.posY >> 16 > WorldMap.waterLineY) {
                        if (this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 < WorldMap.waterLineY + 21) {
                            Game.playSound(4);
                        }
                        WorldMap.removeActor(this.index);
                    }
                    return;
                }
                case 15:
                    this.shortParams[0]++;
                    if (this.posX >= 0 && this.posX >> 16 <= WorldMap.trueSizeX && this.posY >> 16 <= WorldMap.waterLineY) {
                        if (this.shortParams[0] >= Game.fuseSeconds * 20) {
                            applyImpact(this.posX >> 16, this.posY >> 16, 24);
                            return;
                        }
                        this.animFrame = 109 + Game.tick % 3;
                        return;
                    }
                    if (this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 < WorldMap.waterLineY + 21) {
                        Game.playSound(4);
                    }
                    finishAction(false);
                    return;
                case 17: {
                    this.lastActionTime += 1L;
                    // state[2] is the emission interval in frames and must be nonzero, because a
                    // long remainder by zero throws. Here lastActionTime counts frames, not
                    // milliseconds.
                    if (this.lastActionTime % this.state[2] == 0L) {
                        Actor anchor = WorldMap.actors[this.shortParams[0]];
                        // state[1] is the number of emissions left, and state[3]==1 keeps emitting
                        // without limit. Emission pauses while the anchor has flag 8 or 16 set.
                        if ((this.state[1] > 0 || this.state[3] == 1) && (anchor.flags & 0x18) == 0) {
                            this.state[1]--;
                            byte pattern = this.state[0];
                            Actor particle;
                            if ((particle = WorldMap.spawnActor(18)) != null) {
                                particle.setSpriteBank(5);
                                particle.posX = anchor.posX;
                                particle.posY = anchor.posY;
                                particle.flags |= 0x40;
                                switch (pattern) {
                                    case 0:
                                        particle.setAnimation(14);
                                        particle.velocityX = Game.randomInt(65536);
                                        // velocityX is below 1.0 (65536), so velocityX*velocityX stays under 2^32 and
                                        // the value passed to sqrtFloor is positive.
                                        particle.velocityY = (int) Game.sqrtFloor(4294967296L - (long) particle.velocityX * particle.velocityX);
                                        particle.velocityX *= (Game.randomInt(2) << 1) - 1;
                                        particle.velocityY *= (Game.randomInt(2) << 1) - 1;
                                        particle.drawLayer = 0;
                                        break;
                                    case 1:
                                        particle.setAnimation(15);
                                        particle.posY -= Game.randomInt(1310720);
                                        particle.posX += Game.randomInt(1310720) * ((Game.randomInt(2) << 1) - 1);
                                        particle.velocityX = 0;
                                        particle.velocityY = -65536;
                                        break;
                                    case 2:
                                        particle.kind = 30;
                                        particle.setSpriteBank(3);
                                        particle.setAnimation(8);
                                        particle.velocityX = Game.randomInt(65536);
                                        particle.velocityY = (int) Game.sqrtFloor(4294967296L - (long) particle.velocityX * particle.velocityX);
                                        // (r<<1)-1 with r in 0..3 gives -1, 1, 3 or 5, so this
                                        // pattern also scales the speed, not just the sign.
                                        particle.velocityX *= (Game.randomInt(4) << 1) - 1;
                                        particle.velocityY *= (Game.randomInt(4) << 1) - 1;
                                        particle.drawLayer = 5;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (Game.currentUnit.state[15] == 23) {
                                this.shotDelay++;
                            }
                        }
                        // Only a limited emitter removes itself, and only once its count reaches
                        // exactly 0.
                        if (this.state[3] == 0 && this.state[1] == 0) {
                            WorldMap.removeActor(this.index);
                        }
                    }
                    return;
                }
                case 30:
                    hitOthers();
                    // falls through
                case 18: {
                    if (isAnimationFinished()) {
                        WorldMap.removeActor(this.index);
                    }
                    this.posX += this.velocityX;
                    this.posY += this.velocityY;
                    if (this.animation == 15) {
                        // Sub-state 15 accelerates upward by 1.0 per frame, every frame.
                        this.velocityY -= 65536;
                    }
                    break;
                }
                case 19: {
                    if (this.health == 0 && isAnimationFinished()) {
                        // Trigger 61 fires while the actor is still registered. Trigger 64 fires
                        // after it is removed and ownedActorCount has dropped, so the two handlers
                        // see different counts.
                        WorldMap.fireTriggers((short) 61, this, false);
                        WorldMap.removeActor(this.index);
                        WorldMap.ownedActorCount--;
                        WorldMap.fireTriggers((short) 64, this, false);
                        return;
                    }
                    if (this.state[0] == 1) {
                        // state[1] holds the normal animation. Reaching it while state[0]==1
                        // starts the vanish animation 69, and when that ends the actor jumps to
                        // intParams and plays 69 again.
                        if (this.animation == this.state[1]) {
                            setSpriteBank(1);
                            setAnimation(69);
                            this.flags |= 0x40;
                            return;
                        }
                        if (this.animation == 69 && isAnimationFinished()) {
                            setSpriteBank(1);
                            this.animation = -1;
                            setAnimation(this.state[1]);
                            this.state[0] = 0;
                            this.posX = this.intParams[0];
                            this.posY = this.intParams[1];
                            setSpriteBank(1);
                            setAnimation(69);
                            // This assignment replaces every flag bit, leaving only 0x40, so the
                            // reappear animation removes nothing else and plays once.
                            this.flags = 64;
                            return;
                        }
                    } else if (this.animation == 69 && isAnimationFinished()) {
                        setSpriteBank(1);
                        setAnimation(this.state[1]);
                        this.flags &= ~0x40;
                    }
                    return;
                }
                case 20:
                    updateRemoteBomb();
                    // The detonation key needs at least 7 frames since the last shot, so holding
                    // the key cannot retrigger every frame.
                    if (Input.isHeld(4112) && Game.tick - Game.lastInputTick > 6) {
                        applyImpact(this.posX >> 16, this.posY >> 16, 9);
                        return;
                    }
                    // A 10-pixel margin on the left, right and top ends the actor before it
                    // reaches the world edge.
                    if (this.posX >> 16 >= 10 && this.posX >> 16 <= WorldMap.trueSizeX - 10
                            && this.posY >> 16 <= WorldMap.waterLineY && this.posY >> 16 >= 10) {
                        if (Input.now() - (this.lastActionTime + WorldMap.timerPausedSpan) >= Game.walkerLifetime) {
                            applyImpact(this.posX >> 16, this.posY >> 16, 9);
                            return;
                        }
                        break;
                    }
                    if (this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 < WorldMap.waterLineY + 21) {
                        Game.playSound(4);
                    }
                    applyImpact(this.posX >> 16, this.posY >> 16, 9);
                    return;
                case 23: {
                    int lifetime;
                    // The lifetime is longer when the screen is wider than 176.
                    if (GameConstants.SCREEN_WIDTH > 176) {
                        lifetime = 6000;
                    } else {
                        lifetime = 5000;
                    }
                    System.out.println(" _timer = " + this.lastActionTime
                            + " LEVEL._timeDiff = " + WorldMap.timerPausedSpan);
                    if (Input.now() - (this.lastActionTime + WorldMap.timerPausedSpan) < lifetime
                            && this.posX >= 0 && this.posX >> 16 <= WorldMap.trueSizeX && this.posY >> 16 <= WorldMap.waterLineY) {
                        if (this.posX >= 0 && this.posX >> 16 <= WorldMap.trueSizeX && this.posY >> 16 <= WorldMap.waterLineY) {
                            this.posX += this.velocityX;
                            this.posY += this.velocityY;
                            hitOthers();
                            return;
                        }
                        Game.walkerHits = 200;
                        finishAction(false);
                        clearHazards();
                        return;
                    }
                    Game.walkerHits = 200;
                    clearHazards();
                    this.shotDelay = 0;
                    WorldMap.removeActor(this.index);
                    if (Game.spawnedActor != null) {
                        WorldMap.removeActor(Game.spawnedActor.index);
                    }
                    finishAction(false);
                    Game.pendingShot = null;
                    return;
                }
                case 24: {
                    WorldMap.applyExplosion(19, 13, this.posX, this.posY);
                    // walkerHits is shared through Game. When a kind-23 actor ends, it sets
                    // walkerHits to 200, so any kind-24 actor still alive ends on its next frame
                    // here.
                    if (Game.walkerHits >= 6) {
                        Game.walkerHits = 0;
                        applyImpact(this.posX >> 16, this.posY >> 16, 33);
                        finishAction(false);
                        return;
                    }
                    if (this.posX >= 0 && this.posX >> 16 <= WorldMap.trueSizeX && this.posY >> 16 <= WorldMap.waterLineY) {
                        int floatMode;
                        if ((floatMode = slideShotAlongX(this.velocityX, this.posX, this.posY)) == 1) {
                            int rval = Game.randomInt(5);
                            if (!Game.switchDir && rval == 0) {
                                Game.switchDir = true;
                                this.velocityY = -131072;
                                this.velocityX = this.state[0] * 131072 / 3;
                            } else {
                                Game.switchDir = false;
                                if (this.velocityX > 0 && this.velocityX != 131072) {
                                    this.velocityX = 131072;
                                } else if (this.velocityX < 0 && Math.abs(this.velocityX) != 131072) {
                                    this.velocityX = -131072;
                                }
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else if (floatMode == -1) {
                            if (!Game.switchDir) {
                                Game.switchDir = true;
                                this.velocityY = -131072 - (Game.randomInt(-2) << 16);
                                this.velocityX = this.state[0] * 131072 / 2;
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else {
                            Game.walkerHits++;
                            applyImpact(this.posX >> 16, this.posY >> 16, 33);
                            // After each hit the actor is pushed 30 pixels (1966080) away from its
                            // facing and hops up 2.0.
                            this.posX += this.state[0] == 1 ? -1966080 : 1966080;
                            this.velocityY = -131072;
                        }
                        if (collidesWithAny()) {
                            applyImpact(this.posX >> 16, this.posY >> 16, 33);
                            this.posX += this.state[0] == 1 ? -1966080 : 1966080;
                            this.velocityY = 0;
                            Game.walkerHits++;
                            this.velocityY = -131072;
                        }
                        this.animFrame = 182 + Game.tick % 4;
                        if (this.state[0] == 1) {
                            // Flag bit 1 follows state[0] each frame.
                            this.flags |= 1;
                            return;
                        }
                        this.flags &= ~1;
                        return;
                    }
                    if (this.posY >> 16 > WorldMap.waterLineY && this.posY >> 16 < WorldMap.waterLineY + 21) {
                        Game.playSound(4);
                    }
                    Game.walkerHits = 0;
                    finishAction(false);
                    return;
                }
                case 25: {
                    Game.ignoreInput = false;
                    if (WorldMap.cameraWorldY > 0 && (this.posX < 0 || this.posX > WorldMap.trueSizeX << 16)) {
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    Game.timeCounter++;
                    this.reviveFrames++;
                    this.posX = reviveTarget.posX;
                    // reviveFrames counts frames in this sequence. At 20 the camera moves to the revive target,
                    // and at 50 the sequence completes and the count resets.
                    if (this.reviveFrames >= 20) {
                        if (Game.levelComplete) {
                            WorldMap.followActor(reviveTarget.index);
                            reviveTarget.setAnimation(46);
                            if (this.reviveFrames >= 50) {
                                this.reviveFrames = 0;
                                Game.playSound(14);
                                WorldMap.removeActor(this.index);
                                Game.currentUnit.issueCommand((byte) 0);
                                Game.setBattleState(5);
                                Game.showMessage(24);
                            }
                            return;
                        }
                        // The reviveTargetBusy flag is static, so it carries from this branch into the
                        // other one on later frames. This branch leaves health at 1, and the other
                        // branch then adds 29, for the same 30 a fresh rescue gets (1 + 29 = 30).
                        if (reviveTarget.isBusy()) {
                            reviveTarget.health = 1;
                            reviveTargetBusy = true;
                            WorldMap.followActor(reviveTarget.index);
                            reviveTarget.kind = 1;
                            reviveTarget.setSpriteBank(1);
                            reviveTarget.command = 1;
                            reviveTarget.drawLayer = 2;
                            reviveTarget.hit = false;
                            reviveTarget.setTint(Game.reviveTints[reviveTarget.state[3]]);
                            reviveTarget.dead = false;
                            reviveTarget.setAnimation(46);
                            if (this.reviveFrames >= 50) {
                                Game.playSound(14);
                                this.reviveFrames = 0;
                                if (reviveTarget.state[3] == 0 && Game.currentUnit.state[3] == 0
                                        && Game.stageId != 50 && Game.stageId != 53) {
                                    Game.bonusCount++;
                                }
                                // Health becomes 100 on level type 3, or in round 1 of every fifth
                                // level, when levelIndex - levelBase is 0, 5, 10 and so on.
                                // Otherwise it becomes 30.
                                if (Game.gameMode != 3
                                        && ((Game.levelIndex - Game.levelBase) % 5 != 0 || Game.roundNumber != 1)) {
                                    reviveTarget.health = 30;
                                } else {
                                    reviveTarget.health = 100;
                                }
                                reviveTarget.setCommand((byte) 0);
                                Game.teamAliveCounts[reviveTarget.state[3]]++;
                                Game.currentUnit.setCommand((byte) 0);
                                finishAction(true);
                                Game.setBattleState(5);
                            }
                        } else {
                            WorldMap.followActor(reviveTarget.index);
                            reviveTarget.kind = 1;
                            reviveTarget.setSpriteBank(1);
                            reviveTarget.command = 1;
                            reviveTarget.drawLayer = 2;
                            reviveTarget.dead = false;
                            reviveTarget.hit = false;
                            reviveTarget.setTint(Game.reviveTints[reviveTarget.state[3]]);
                            reviveTarget.setAnimation(46);
                            if (this.reviveFrames >= 50) {
                                if (reviveTargetBusy) {
                                    if (reviveTarget.state[3] == 0 && Game.currentUnit.state[3] == 0
                                            && Game.stageId != 50 && Game.stageId != 53) {
                                        Game.bonusCount++;
                                    }
                                    Game.teamAliveCounts[reviveTarget.state[3]]++;
                                }
                                Game.playSound(14);
                                this.reviveFrames = 0;
                                if (Game.gameMode != 3
                                        && ((Game.levelIndex - Game.levelBase) % 5 != 0 || Game.roundNumber != 1)) {
                                    if (reviveTargetBusy) {
                                        reviveTargetBusy = false;
                                        reviveTarget.health += 29;
                                    } else {
                                        reviveTarget.health += 30;
                                    }
                                } else {
                                    reviveTarget.health += 100;
                                }
                                reviveTarget.setCommand((byte) 0);
                                Game.currentUnit.setCommand((byte) 0);
                                finishAction(true);
                                Game.setBattleState(5);
                            }
                        }
                    } else {
                        WorldMap.followActor(this.index);
                    }
                    if (this.posX < 0 || this.reviveFrames > 50) {
                        WorldMap.removeActor(this.index);
                    }
                    return;
                }
                case 26: {
                    this.flightFrames++;
                    if (this.state[0] == 1) {
                        this.animFrame = 54;
                    } else {
                        this.animFrame = 55;
                    }
                    this.posX += this.velocityX;
                    // flightFrames reaches 6 on the sixth frame, which always meets this test, so a
                    // kind-26 actor never lives past six frames here.
                    if (this.flightFrames <= 6 && (collidesWithEnemy() || this.flightFrames >= 6 || isBlocked(this.posX, this.posY))) {
                        applyImpact(this.posX >> 16, this.posY >> 16, 31);
                        this.flightFrames = 0;
                        finishAction(false);
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    if (this.posX < 0 || this.posX >> 16 > WorldMap.trueSizeX || this.posY >> 16 > WorldMap.waterLineY) {
                        this.flightFrames = 0;
                        finishAction(false);
                        WorldMap.removeActor(this.index);
                    }
                    return;
                }
                case 27:
                    applyImpact(this.posX >> 16, this.posY >> 16, 34);
                    if (this.posY >> 16 > WorldMap.waterLineY) {
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    break;
                case 28: {
                    // Segments are numbered from 1, counted in screen-width steps of posX.
                    int segment = (this.posX >> 16) / GameConstants.SCREEN_WIDTH + 1;
                    if (WorldMap.cameraWorldY > 0 && this.posX > WorldMap.trueSizeX << 16) {
                        WorldMap.removeActor(this.index);
                        Game.ignoreInput = true;
                        bombardmentActive = false;
                        shellsSpawned = 0;
                        Game.setBattleState(5);
                        return;
                    }
                    if (Game.tick % 30 == 0) {
                        int spread = GameConstants.SCREEN_WIDTH - 50;
                        // The whole sum is shifted, because + binds tighter than <<. For example,
                        // with cameraWorldX 300 and a screen width of 240, the pixel x is 60 plus the
                        // randInt result, and only then is it converted to 16.16.
                        int spawnX = WorldMap.cameraWorldX - GameConstants.SCREEN_WIDTH + WorldMap.randInt(spread, 20) << 16;
                        int spawnY = WorldMap.cameraWorldY << 16;
                        // The direction is rightward at 3.0 one time in four and leftward
                        // otherwise, with a constant fall speed of 20.0.
                        int speed = (WorldMap.rand() % 4 == 0 ? 1 : -1) * 196608;
                        Actor newActor = WorldMap.spawnActor(2);
                        newActor.mode = 22;
                        newActor.velocityX = speed;
                        newActor.velocityY = 1310720;
                        newActor.spawn(2, spawnX, spawnY);
                        shellsSpawned++;
                    }
                    WorldMap.followActor(this.index);
                    Game.ignoreInput = false;
                    // shellsSpawned is static and keeps growing across segments, so the limit scales
                    // with the 1-based segment number. With 4 spawns per segment, the marker
                    // moves on at 4 spawns in segment 1 and at 8 in segment 2.
                    if (shellsSpawned >= shellsPerSegment * segment) {
                        this.posX += GameConstants.SCREEN_WIDTH << 16;
                        this.lastActionTime = Input.now();
                    }
                    return;
                }
                default:
                    break;
            }
            return;
        }
    }

	// Spawns a kind-2 actor with the given mode and velocity.
	static void spawnShot(int x, int y, int velocityX, int velocityY, byte mode, boolean follow) {
		Actor child = WorldMap.spawnActor(2);
		child.mode = mode;
		child.velocityX = velocityX;
		child.velocityY = velocityY;
		child.spawn(2, x, y);
		if (follow) {
			WorldMap.followActor(child.index);
		}
		if (mode == 15) {
			WorldMap.spawnEffectActor((short) child.index, (byte) 0, (byte) 16, (byte) 1);
		}
	}

	final void takeHit(int damageSource, int damage) {
		switch (kind) {
			case 1:
				// Bits 0x18 keep the actor out of contact handling; draw() also skips any actor
				// with bit 0x10.
				if ((this.flags & 0x18) == 0 && !this.isBusy()) {
					this.handleContact(damageSource, damage);
					// If another actor has the same state[3] as the selected actor, the conflict
					// flag is raised and the method returns at once.
					if (Game.activeIndex != -1 && !differs(this.state[3], WorldMap.actors[Game.activeIndex].state[3]) && Game.currentUnit != null && this != Game.currentUnit) {
						Game.selectionConflict = true;
						return;
					}
				}
				break;
			case 9:
				this.health = 0;
				WorldMap.removeActor(this.index);
				return;
			case 12:
				this.health -= damage;
				if (this.health <= 0) {
					this.health = 0;
					return;
				}
				break;
			case 13:
			case 27:
				return;
			case 14:
				this.health = 0;
				WorldMap.removeActor(this.index);
				break;
			case 19:
				if ((this.flags & 0x18) != 0) {
					return;
				}
				this.setSpriteBank(1);
				// Resetting animation to -1 makes the next setAnimation restart even when state[1]
				// names the animation already running.
				this.animation = -1;
				this.setAnimation(this.state[1]);
				this.updateBounds();
				WorldMap.clearActorArea(this);
				this.health = 0;
				// Setting 0x40 after the animation starts makes it stop on its last frame instead
				// of looping.
				this.flags |= 0x40;
				return;
			default:
				break;
		}
	}

	// Picks a priority category for this actor.
	final int classifyOrder() {
		// One unit below is checked (65536). In that case the actor's own index is returned in
		// place of a fixed category.
		if (this.kind == 27 && !this.isBlocked(this.posX, this.posY + 65536)) {
			return this.index;
		}
		if (this.kind == 28) {
			// This runs for its side effect too: classifying a kind-28 actor moves the camera to
			// it.
			WorldMap.followActor(this.index);
			return 5;
		}
		if (this.kind == 1 && Game.selectionActive && Game.activeIndex == this.index && (this.command == 7 || this.command == 11 || this.command == 25 || this.command == 2 || this.command == 12 || this.command == 23 || this.command == 10)) {
			return 1;
		}
		if (this.kind != 11 && this.kind != 20 && (this.kind != 2 || this.mode == 22) && this.kind != 23 && this.kind != 24 && this.kind != 26 && this.kind != 15) {
			if (this.kind == 1 && (this.command == 7 || this.command == 11 || this.command == 12 || this.command == 20 || this.command == 13 || this.command == 14 || this.command == 10)) {
				return 3;
			}
			if (this.kind == 13 && (this.command == 2 || this.command == 1 || Math.abs(this.velocityX) > 0 || Math.abs(this.velocityY) > 0)) {
				return 4;
			}
			if (Game.assistIndex != -1 && Game.assistIndex == this.index && WorldMap.actors[Game.assistIndex].kind == 1 && WorldMap.actors[Game.assistIndex].intParams[9] > 0) {
				return 6;
			}
			// 200 is the default for everything not matched above.
			return 200;
		}
		return 2;
	}

	private void updateRemoteBomb() {
		if (Game.currentUnit.state[12] == 0) {
			boolean found = false;
			// Only slots whose active flag is 1 in the current actor range are scanned, and the
			// first match ends the search.
			for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {
				if (WorldMap.actorActiveFlags[i] != 1) {
					continue;
				}
				Actor a = WorldMap.actors[i];
				if (a == null || a.kind != 1 || a.isBusy() || a.state[3] != 0) {
					continue;
				}
				// An idle actor closer than 10 units horizontally
				if (10 > Math.abs(a.posX - this.posX) >> 16) {
					found = true;
					break;
				}
			}
			if (found) {
				this.applyImpact(this.posX >> 16, this.posY >> 16, 9);
			}
		} else if (this.kind == 11 && Game.tick - Game.lastInputTick > 6 && Input.isPressed(4112)) {
			if (this.state[2] == 0) {
				this.applyImpact(this.posX >> 16, this.posY >> 16, 9);
				return;
			}
			if (this.state[2] == 1) {
				Actor flyer = WorldMap.spawnActor(20);
				// 0x180000 is 24 units, so the summoned actor appears 24 units above this one
				// before this one is removed.
				int posY = this.posY - 0x180000;
				Game.summoned = true;
				flyer.spawn(20, this.posX, posY);
				WorldMap.followActor(flyer.index);
				flyer.state[2] = 1;
				WorldMap.removeActor(this.index);
				Game.pendingShot = flyer;
				Game.selectionActive = false;
				Game.lastInputTick = Game.tick;
				return;
			}
		}
		if (this.kind != 20 || this.state[2] != 1) {
			return;
		}
		if (Input.isPressed(4112) && Game.tick - Game.lastInputTick > 6) {
			this.state[2] = 2;
			this.velocityX = 0;
			this.velocityY = 0;
			this.animFrame = 79;
			WorldMap.removeEffectActors();
			Game.lastInputTick = Game.tick;
			return;
		}
		boolean leftHeld = Input.isHeld(2565);
		boolean rightHeld = Input.isHeld(40970);
		if (this.posY > 0) {
			offTop = false;
		}
		// offTopSince marks the tick when posY first went below 0. After more than 24 ticks there, the
		// action ends.
		if (this.posY < 0 && !offTop) {
			offTopSince = Game.tick;
			offTop = true;
		}
		if (this.posY < 0 && Game.tick - offTopSince > 24) {
			offTop = false;
			this.finishAction(false);
			return;
		} else if (this.state[0] == 1) {
			if (leftHeld) {
				this.intParams[2] += 3640;
			}
			if (rightHeld) {
				this.intParams[2] -= 3640;
			}
			if (this.intParams[2] > 65536) {
				this.state[0] = -1;
				this.intParams[2] = 131072 - this.intParams[2];
			} else if (this.intParams[2] < 0) {
				this.state[0] = -1;
				this.intParams[2] = -this.intParams[2];
			}
		} else if (this.state[0] == -1) {
			if (leftHeld) {
				this.intParams[2] -= 3640;
			}
			if (rightHeld) {
				this.intParams[2] += 3640;
			}
			if (this.intParams[2] > 65536) {
				this.state[0] = 1;
				this.intParams[2] = 131072 - this.intParams[2];
			} else if (this.intParams[2] < 0) {
				this.state[0] = 1;
				this.intParams[2] = -this.intParams[2];
			}
		}
		{
			// Steering angle in degrees from the fixed-point value
			int angle = this.intParams[2] * 180 >> 16;
			int dirX = Game.sin(angle);
			int dirY = Game.cos(angle);
			// 393216 is 6.0 in 16.16, so the speed is always 6 units, split between the axes by
			// the angle.
			this.velocityX = this.state[0] * (int) (393216L * dirX >> 16);
			this.velocityY = (int) (393216L * dirY >> 16);
		}
		// Picks one of five frame pairs: angle 0 gives 155/156, 32768 gives 151/152, and 65536
		// gives 147/148. Tick parity picks the frame within the pair.
		this.animFrame = 147 + (4 - (this.intParams[2] << 2) / 65536 << 1) + Game.tick % 2;
		if (this.state[0] == 1) {
			this.flags |= 1;
		} else {
			this.flags &= ~1;
		}
	}

	final void draw(RenderTarget graphics) {
		int sx;
		int sy;
		sx = sy = 0;
		sx += this.posX >> 16;
		sy += this.posY >> 16;
		sx -= WorldMap.cameraWorldX;
		sy -= WorldMap.cameraWorldY;
		if (this.kind == 0) {
			return;
		}
		if ((this.flags & 0x10) != 0) {
			return;
		}
		{
			Resources.setGraphics(graphics);
			TileSprite.setTarget(graphics);
			TileSprite sprite = Game.sprites[this.spriteBank];
			int direction = this.flags & 7;
			switch (this.kind) {
				case 1:
					this.drawActor(graphics);
					return;
				case 25:
					// There is no break here, so kind 25 falls into the kind 2 check and then the
					// default drawing.
					System.out.println(" Drawing ENTITY_LIGHTNING_TYPE____ ");
				case 2:
					if (this.mode == 22 && this.velocityX > 0) {
						direction = 1;
					}
				default:
					if (this.animation >= 0) {
						sprite.drawFrame(this.animation, this.animFrame, sx, sy, direction);
						return;
					}
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					break;
				case 4:
					sprite.drawFrame(4, sx, sy, direction);
					return;
				case 7:
					return;
				case 10:
					if (!Game.hudHidden && !Game.isHudBlocked()) {
						Resources.setFont(Game.mainFont);
						switch (this.state[0]) {
							case 0:
								Game.textBuilder.clear();
								Game.textBuilder.append("+ ");
								// The amount is 25. It is 1 when gameMode is 3, or in round 1 of
								// every fifth level counted from levelBase.
								if (Game.gameMode != 3 && ((Game.levelIndex - Game.levelBase) % 5 != 0 || Game.roundNumber != 1)) {
									Game.textBuilder.append(25);
								} else {
									Game.textBuilder.append(1);
								}
								Game.textBuilder.append(" ");
								Game.textBuilder.append(Resources.loadText(213, Game.textBuffer));
								Game.drawText(Game.textBuilder, sx, sy - 34, 17);
								return;
							case 1:
								Game.textBuilder.clear();
								Game.textBuilder.append("- ");
								Game.textBuilder.append(this.intParams[0]);
								Game.textBuilder.append(" ");
								Game.textBuilder.append(Resources.loadText(213, Game.textBuffer));
								Game.drawText(Game.textBuilder, sx, sy - 34, 17);
								return;
							case 2:
								// Only item indices 0..35 are drawn; any other value shows
								// nothing.
								if (this.intParams[0] < 36 && this.intParams[0] >= 0) {
									Game.textBuilder.clear();
									Game.textBuilder.append("+ 1X|");
									Game.textBuilder.append(Game.itemName(this.intParams[0]));
									Game.drawText(Game.textBuilder, sx, sy, 100, 1);
									Game.sprites[10].drawFrame(this.intParams[0], sx, sy - 15, 0);
								}
								break;
							default:
								break;
						}
						return;
					}
					break;
				case 11:
				case 20:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 14:
					sprite.drawFrame(4, sx, sy, direction);
					return;
				case 15:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 16:
					return;
				case 19:
					sprite.drawFrame(this.animation, this.animFrame, sx, sy, direction);
					return;
				case 21:
					{
						// Drawn at world coordinates
						int worldX = sx + WorldMap.cameraWorldX;
						int worldY = sy + WorldMap.cameraWorldY;
						sprite.drawFrame(this.animFrame, worldX, worldY, direction);
						return;
					}
				case 22:
					if (this.shortParams[0] != -1) {
						if (Game.getBattleState() == 11) {
							Game.textBuffer = Resources.loadText(16, Game.textBuffer);
							Resources.setFont(Game.counterFont);
							Game.textBuilder.clear();
							Game.textBuilder.append(Game.textBuffer);
							Game.textBuilder.append(" : ");
							// collectedCount is shown one-based against a fixed total of 24.
							Game.textBuilder.append(Game.collectedCount + 1);
							Game.textBuilder.append("/");
							Game.textBuilder.append(24);
							Game.drawText(Game.textBuilder, GameConstants.SCREEN_WIDTH / 2, 20, 17);
						} else {
							Game.drawString(43, GameConstants.SCREEN_WIDTH >> 1, 30, GameConstants.TEXT_WIDTH, 3, Game.hintFont);
						}
					}
					if (this.shortParams[1] != -1) {
						Game.drawString(this.shortParams[1], GameConstants.SCREEN_WIDTH >> 1, this.shortParams[3], GameConstants.TEXT_WIDTH, 17, Game.mainFont);
						return;
					}
					break;
				case 23:
				case 28:
					return;
				case 24:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 26:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 200:
					this.spriteBank = 12;
					if (this.state[walkableSlot] == -1) {
						graphics.setColor(1048575);
					} else {
						graphics.setColor(16711680);
					}
					if (this.shortParams[0] > 0) {
						graphics.setColor(1044495);
						return;
					}
					break;
			}
		}
	}

	// Derives sprite facing/mirror flags from mode-specific angle math.
	private int flightFrame(int vx, int vy) {
		if (this.mode == 14 || this.mode == 9 || this.mode == 24) {
			return 30;
		}
		if (this.mode == 4) {
			if (strikeDirection == 1) {
				this.flags |= 1;
			} else {
				this.flags &= ~1;
			}
			return 56;
		}
		{
			int angle = Game.angleOf(vx >> 16, vy >> 16);
			// The mode offsets below are added to r. For example, t = 90 gives r = 5 and t = 0
			// gives r = 10.
			int frame = (180 - Math.abs(angle)) / 17;
			if (Game.magnitude(vx >> 16, vy >> 16) == 0 && vy >> 16 != 0) {
				return -1;
			}
			switch (this.mode) {
				case 0:
				case 4:
					frame += 45;
					if (angle > -1) {
						this.flags |= 1;
					} else {
						this.flags &= ~1;
					}
					break;
				case 1:
					frame += 22;
					break;
				case 5:
					// Within 1000 ms of lastActionTime the frame cycles 34..41 with the tick
					// instead of following the angle.
					if (this.mode == 5 && Input.now() - this.lastActionTime < 1000L) {
						frame = 34 + Game.tick % 8;
					} else {
						frame += 34;
					}
					if (angle > -1) {
						this.flags |= 1;
					} else {
						this.flags &= ~1;
					}
					break;
				case 6:
					frame += 124;
					break;
				case 7:
					frame = 123;
					break;
				case 11:
					frame += 159;
					break;
				case 13:
					frame = 158;
					break;
				case 15:
					frame += 96;
					break;
				case 17:
					frame += 85;
					break;
				case 18:
					frame += 187;
					break;
				case 21:
					frame = 181;
					break;
				case 22:
					// The frame cycles 71..73 with the tick, whatever the angle.
					frame = 71 + Game.tick % 3;
					break;
				default:
					break;
			}
			return frame;
		}
	}

	public final void setAnimation(final int n) {
		// Asking for the current animation does nothing unless it has finished (0x80). A finished
		// one restarts from frame 0.
		if (n == this.animation && (this.flags & 0x80) == 0) {
			return;
		}
		this.animation = n;
		this.animFrame = 0;
		this.animDelay = Game.sprites[this.spriteBank].frameDelay(this.animation, this.animFrame);
		this.flags &= ~0x80;
		updateBounds();
	}

	private void advanceAnimation() {
		if (this.animation < 0) {
			return;
		}
		// A zero delay means a single static frame. Both 0x40 and 0x80 set means the last frame is
		// being held. Either way the frame stays put and only the bounds refresh.
		if (this.animDelay == 0 || (this.flags & 0xc0) == 192) {
			updateBounds();
			return;
		}
		this.flags &= ~0x80;
		--this.animDelay;
		if (this.animDelay <= 0) {
			final TileSprite sprite = Game.sprites[this.spriteBank];
			++this.animFrame;
			if (this.animFrame >= sprite.animLength(this.animation)) {
				// Hold the last frame when looping is off
				if ((this.flags & 0x40) != 0x0) {
					--this.animFrame;
					this.flags |= 0x80;
				} else {
					this.animFrame = 0;
				}
			}
			updateBounds();
			this.animDelay = sprite.frameDelay(this.animation, this.animFrame);
		}
	}

	public final boolean isAnimationFinished() {
		if (this.animation < 0) {
			return true;
		}
		// A looping animation never reports finished. Only a static one, or one held on its last
		// frame, does.
		if (this.animDelay == 0 || (this.flags & 0x80) != 0x0) {
			return true;
		}
		return false;
	}

	// Stores a scripted command and runs its immediate effect.
	final void setAiStep(final byte step) {
		if (this.index < WorldMap.actorRangeStart || this.index >= WorldMap.actorRangeStart + WorldMap.actorRangeCount) {
			return;
		}
		this.state[0] = step;
		this.state[1] = -1;
		switch (this.state[0]) {
			case 36:
				this.plannedWeapon = -1;
				if (Game.currentUnit.state[3] == 1) {
					// team1Strategy is used when the player's state[3] is 1, otherStrategy otherwise. The
					// route is dropped after the decision.
					decideMove(team1Strategy);
				} else {
					decideMove(otherStrategy);
				}
				this.plan = null;
				return;
			case 40:
				this.setCommand((byte) 4);
				return;
			case 41:
				this.setCommand((byte) 27);
				this.state[15] = 34;
				this.lastActionTime = Input.now();
				return;
			case 43:
				this.state[15] = 14;
				this.runCommand(14);
				cursorShown = false;
				break;
			case 50:
				turnDelay = Game.randomRange(42500, 43500);
				return;
			case 51:
				aimPauseStart = Input.now();
				Game.currentUnit.state[0] = 51;
				return;
			default:
				break;
		}
	}

    // Switches the actor to a new command. Leaving some commands resets their state first;
    // entering a command sets up its mode and may chain into another command.
       final void setCommand(byte cmd)
    {
        if(kind!=1)
            return;
        if(command==cmd)
            return;
        // Command 15 is never left, so its entry step (including the team size decrement) runs at
        // most once per actor.
        if(command==15)
            return;
        if(index<WorldMap.actorRangeStart||index>=WorldMap.actorRangeStart+WorldMap.actorRangeCount)
            return;

        // Exit steps for the old command run before it is overwritten. Leaving 24 gives back the
        // slot that entering 24 did not release.
        switch(command)
        {
            case 10:
                isLocked=false;
                break;

            case 12:
                // Leaving command 12 restores the bounce values that entering it changed.
                bounceY=43690;
                bounceX=43690;
                break;

            case 17:
                drawLayer=2;
                break;

            case 24:
                refreshTimer();
                releaseSlot();
                WorldMap.resetTimer();
                break;
        }

        // The command is stored before the entry steps run, so nested setCommand calls below see
        // the new command and pass the same-command check.
        command=cmd;
        state[2]=0;

        // Only commands that break out of this switch (4 and 5) reach the shared tail below; every
        // other case returns first.
        switch(command)
        {
            case 1:
                if(Game.tutorialActive)
                {
                    switch(lastGearCommand)
                    {
                        case 23:
                            Game.showTalk(8);
                            break;
                    }
                }
                resetVelocity();

                if(Game.gameState!=14)
                    setMode(7);

                if(this==Game.currentUnit||hit)
                {
                    queueWarning();
                }
                else
                {
                    state[4]=0;
                    shortParams[0]=(short)Game.randomRange(40,280);
                }
                return;

            case 2:
                if(WorldMap.followActive)
                    WorldMap.followActor(Game.activeIndex);
                return;

            case 3:
                if(Game.stepCount>=getTurnCost())
                {
                    // The turn's actions are used up, so this falls back to command 0 instead of
                    // setting up command 3.
                    setCommand((byte)0);
                    return;
                }
                state[9]=0;
                chargeLevel=0;
                if(state[5]==1)
                    flags|=1;
                if(state[15]==34&&state[12]==1)
                    setCommand((byte)27);
                if(state[15]==35&&state[12]==1)
                {
                    setCommand((byte)34);
                    return;
                }
                return;

            case 4:
                break;

            case 5:
            {
                int steps;
                if(Game.currentUnit.state[15]==12)
                    steps=2;
                else
                    steps=8;
                // Steps 2 give a delay of 14 and steps 8 give a delay of 44.
                frameTimer=(steps+1)*5-1;
                break;
            }

            case 7:
                state[8]=0;
                // Positions are 16.16 fixed point, so 65536 is one pixel.
                boolean pathBlocked=WorldMap.drawSegment(posX, posY, posX, posY + GameConstants.FALL_START_DEPTH - 65536,false,0)==0;
                if(pathBlocked)
                {
                    setMode(23);
                    // Records the starting height, which command 8 compares with posY to work out
                    // the landing bonus.
                    fallStartY=posY;
                    fallDamage=0;
                    pathBlocked=WorldMap.drawSegment(posX, posY + GameConstants.FALL_START_DEPTH, posX, posY + GameConstants.HARD_LANDING_DEPTH,false,0)==0;
                    if(pathBlocked)
                    {
                        // A second blocked test below the actor makes the later landing use mode
                        // 38 instead of 25.
                        state[8]=1;
                    }
                }
                else
                {
                    setMode(21);
                }
                return;

            case 8:
                if(animation==24)
                {
                    int fallDistance=(posY-fallStartY);
                    if(Math.abs(fallDistance)> GameConstants.MIN_FALL)
                    {
                        if((fallDistance)>GameConstants.MAX_FALL)
                            fallDistance=GameConstants.MAX_FALL;
                        // Scales the clamped fall distance to 0..30 in 16.16 fixed point. Example:
                        // a fall of half of MAX_FALL gives 15, and a full fall gives 30. Any
                        // movement over MIN_FALL that comes out at zero or below, including a
                        // rise, is raised to 1.
                        fallDamage=(int)(((long)(fallDistance*30)<<16)/GameConstants.MAX_FALL)>>16;
                        if(fallDamage<=0)
                            fallDamage=1;
                        if(fallDamage>30)
                            fallDamage=30;
                    }
                    else
                    {
                        fallDamage=0;
                    }

                    if(state[8]==1)
                    {
                        setMode(38);
                        Game.playSound(19);
                    }
                    else
                    {
                        setMode(25);
                        Game.playSound(19);
                    }
                }
                else
                {
                    setMode(22);
                }
                return;

            case 9:
                if(WorldMap.followActive)
                    WorldMap.followActor(Game.activeIndex);
                intParams[2]=posY;
                if(state[7]==0)
                    setMode(3);
                else
                    setMode(10);
                Game.playSound(1);
                return;

            case 10:
                isLocked=true;
                return;

            case 11:
                setMode(12);
                return;

            case 12:
                bounceY=21845;
                bounceX=13107;
                setMode(1);
                Game.playSound(19);
                intParams[2] = posY;
                return;

            case 13:
                isLocked=true;
                if(Game.currentUnit!=null)
                    if(Game.currentUnit.state[12]==1)
                        if(state[3]==0)
                        {
                            // Hits are counted only while the current actor has state[12]==1. With
                            // state[3]==0, an ally hit needs differs to return false.
                            if(!differs(Game.currentUnit.state[3],state[3])&&!Game.isTurnLocked())
                                Game.allyHits++;
                        }
                        else
                        {
                            if(!Game.isTurnLocked())
                                Game.enemyHits++;
                        }

                if(state[12]==1)
                    Game.playSound(20);
                else
                    Game.playSound(0);

                // Command 13 overwrites any outcome already set, while command 14 only sets one
                // when none exists yet.
                if(Game.currentUnit.state[15]!=24)
                {

                    Game.outcomeSet =true;
                    if(state[12]==1)
                    {
                        Game.outcomePlayer =true;
                        Game.outcomeCode=1;
                    }
                    else
                    {
                        Game.outcomePlayer =false;
                        Game.outcomeCode=1;
                    }
                }
                setMode(9);
                return;

            case 14:
                unitDrowning= true;
                if(!Game.outcomeSet)
                {
                    Game.outcomeSet =true;
                    if(state[12]==1)
                    {
                        Game.outcomePlayer =true;
                        Game.outcomeCode=1;
                    }
                    else
                    {
                        Game.outcomePlayer =false;
                        Game.outcomeCode=0;
                    }
                }
                isLocked=true;
                if(Game.currentUnit!=null)
                    if(Game.currentUnit.state[12]==1)
                        if(state[3]==0)
                        {
                            if(!differs(Game.currentUnit.state[3],state[3])&&!Game.isTurnLocked())
                                Game.allyHits++;
                        }
                        else
                        {
                            if(!Game.isTurnLocked())
                                Game.enemyHits++;
                        }
                setMode(26);
                drawLayer =6;
                resetVelocity();
                // 131072 is 2 << 16 in the 16.16 position units.
                velocityY = 131072;
                // The sound plays only when the actor's screen row is strictly between
                // waterLineY and waterLineY + 21.
                if ((posY >> 16) > WorldMap.waterLineY&&(posY >> 16) < WorldMap.waterLineY + 21)
                    Game.playSound(4);
                return;

            case 15:
                isLocked=true;
                spriteBank=7;
                flags&=~0x40;
                setAnimation(Game.deathAnims[state[3]]);
                drawLayer=2;
                applyImpact(posX>>16,posY>>16,29);
                hit=false;
                dead=false;
                intParams[9]=0;
                WorldMap.fireTriggers((short)61,this,false);
                // Runs once per actor because command 15 is final.
                Game.teamAliveCounts[state[3]]--;
                return;

            case 16:
                state[10]=1;
                return;

            case 17:
                setMode(7);
                drawLayer=6;
                Game.setBattleState(3);
                return;

            case 18:
                Game.stepCount++;
                releaseSlot();
                setMode(19);
                return;

            case 19:
                Game.stepCount++;
                releaseSlot();
                setMode(43);
                return;

            case 20:
                if(Game.currentUnit!=null)
                    setDirection(Game.currentUnit.state[5]);
                setMode(14);
                velocityX = state[5]*786432;
                velocityY = 0;
                state[13]=1;
                return;

            case 21:
                setMode(60);
                return;

            case 22:
                setMode(64);
                return;

            case 23:
                lastGearCommand=23;
                setMode(45);
                velocityY=0;

                if(Game.teamWeapons[state[3]][8]!=-1)
                    if(Game.teamWeapons[state[3]][8]!=0)
                    {
                        Game.teamWeapons[state[3]][8]--;
                        Game.useItem(this,8);
                    }
                state[14]=0;
                return;

            case 24:
                Game.stepCount++;
                lastActionTime=Input.now();
                return;

            case 25:
                lastGearCommand=25;
                return;

            case 26:
                if(!Game.isTutorial())
                    followCamera=true;
                setAnimation(Game.victoryAnimations[state[3]]);
                flags&=~0x40;
                return;

            case 27:
                setMode(49);
                return;

            case 28:
                Game.stepCount++;
                releaseSlot();
                setMode(81);
                lastActionTime=Input.now();
                return;

            case 29:
            {
                Actor worker;
                WorldMap.stopTimer();
                Game.postMessage(386, -1);
                setMode(41);


                // Only one target marker exists at a time; the old one is removed before a new one
                // is allocated.
                if(targetMarker!=null)
                {
                    WorldMap.removeActor(targetMarker.index);
                    targetMarker=null;
                }

                if(Game.currentUnit.state[12]==0)
                {
                    focusX=WorldMap.actors[targetIndex].posX;
                    focusY=WorldMap.actors[targetIndex].posY;
                    reviveTarget=WorldMap.actors[targetIndex];
                }

                targetMarker=WorldMap.spawnActor(4);
                targetMarker.spawn(4, focusX <<16, focusY<<16);
                targetMarker.setSpriteBank(6);
                cursorShown=false;
                worker=WorldMap.spawnActor(25);
                worker.posX=focusX;
                worker.flags=worker.flags|1;
                worker.setSpriteBank(5);
                worker.setAnimation(24);
                // The worker starts 200 px above the revive target on screens taller than 220 px,
                // otherwise 120 px, shifted into 16.16.
                worker.posY=reviveTarget.posY-(((GameConstants.SCREEN_HEIGHT>220)?(200):(120))<<16);
                return;
            }

            case 30:
                return;

            case 31:
                setMode(46);
                flags&=~0x40;
                return;

            case 32:
                Game.windSetting=0;
                spawnShot(intParams[3], 0, -100, 1, (byte)13, true);
                Game.setBattleState(5);
                WorldMap.setCameraMode(3);
                return;

            case 33:
                cursorShown=false;
                spawnShot(intParams[3], 0, -50, 1, (byte)21, true);
                WorldMap.setCameraMode(3);
                cursorShown=false;
                Game.setBattleState(5);
                Game.playSound(11);
                return;

            case 34:
                setMode(80);
                return;

            case 35:
                // Command 35 stays in place until its animation ends and then chains into command
                // 1.
                if(isAnimationFinished())
                {
                    setMode(7);
                    setCommand((byte)1);
                }
                return;

            default:
                return;
        }
        // This shared tail runs last, so a command whose turn actions are already used up drops to
        // command 0 after its own setup.
        if (state[15]!=33)
            Game.postMessage(386,-1);
        // 327680 is 5 << 16.
        chargeLevel=327680;
        state[9]=0;

        if(Game.stepCount >= getTurnCost())
        {
            setCommand((byte)0);
        }

    }

    /**
     * Draws the actor at its screen position together with the markers, labels and
     * effects that belong to its current command.
     */
    final void drawActor(RenderTarget g)
    {
        // The low three bits of flags are passed through as the draw flags.
        int drawFlags=(flags&7);
        int screenX=0+(posX >>16)-WorldMap.cameraWorldX,screenY=0+(posY >>16)-WorldMap.cameraWorldY;
        TileSprite sprite =Game.sprites[spriteBank];

        // A negative animation draws nothing and leaves the tint unchanged.
        if(animation<0)
            return;

        if(!Game.tutorialActive)
        {
            // && binds tighter than ||, so command 26 is tinted even for the current actor or a
            // kind other than 1.
            if(this!=Game.currentUnit &&kind==1||command==26)
                TileSprite.setTint(tint);
        }
        else if(index!=Game.currentUnit.index)
            TileSprite.setTint(0);

        TileSprite.heldWeapon= -1;
        if(kind==1)
            TileSprite.heldWeapon =state[15];

        sprite.drawFrame(animation,animFrame,screenX,screenY,drawFlags);

        if(state[15]==23)
            if(command==1)
                if(command==3)
                    if(command==4)
                        Game.sprites[2].drawFrame(232,screenX,screenY,drawFlags);

        // Breaking out through this label skips the drawEffects call at the end of the case. Case
        // 32 uses a plain break, so it still reaches that call.
        drawSwitch:
        switch(command)
        {
            case 1:
            case 3:
            case 39:
                if(state[15]==26)
                {
                    if(intParams[5]>32768)
                        Game.sprites[1].drawFrame(337,screenX,screenY,drawFlags);
                    else if(intParams[5]>16384)
                        Game.sprites[1].drawFrame(338,screenX,screenY,drawFlags);
                    else
                        Game.sprites[1].drawFrame(339,screenX,screenY,drawFlags);
                }
                if((Game.gameState!=9||index==Game.focusedIndex ||Game.showAllHealth)&&Game.turnPhase()!=4&&!Game.isTutorial()&&(!Game.cameraLocked ||WorldMap.actors[WorldMap.followSlot]!=this))
                {
                    // Health mode 4 shows a fixed 1000, mode 3 shows health divided by 100, and
                    // any other mode shows raw health.
                    if(Game.healthMode==4)
                    {
                        drawLabel(screenX,screenY);
                        drawNumber(1000,screenX,screenY-34,false);
                    }
                    else if(Game.healthMode==3)
                    {
                        drawLabel(screenX,screenY);
                        drawNumber(health/100,screenX,screenY-34,false);
                    }
                    else
                    {
                        drawLabel(screenX,screenY);
                        drawNumber(health,screenX,screenY-34,false);
                    }
                }
                switch(state[15])
                {
                    case 5:
                    case 11:
                        if(cursorShown)
                            Game.sprites[6].drawFrame(strikeDirection==-1?2:1,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,0);
                        break drawSwitch;

                    case 6:
                        if(cursorShown)
                            Game.sprites[6].drawFrame(0,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,strikeDirection==-1?1:0);
                        else if(command==3||command==39)
                            drawEffects(screenX,screenY);
                        break drawSwitch;

                    case 9:
                    case 24:
                        break drawSwitch;

                    case 14:
                        if(cursorShown)
                        {
                            int frame=0;
                            if(isBlocked(WorldMap.cameraCenterX<<16,WorldMap.cameraCenterY<<16))
                                frame=4;
                            Game.sprites[6].drawFrame(frame,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,strikeDirection==-1?1:0);
                        }
                        break drawSwitch;

                    case 17:
                    case 28:
                        if(cursorShown)
                            Game.sprites[6].drawFrame(0,WorldMap.cameraCenterX-WorldMap.cameraWorldX,WorldMap.cameraCenterY-WorldMap.cameraWorldY,strikeDirection==-1?1:0);
                        break drawSwitch;

                    case 20:
                        // Drawing has side effects: releasing key 10252 switches the mode here.
                        if(!Input.isHeld(10252))
                            setMode(70);
                        break drawSwitch;

                    case 27:
                        if(!Input.isHeld(10252))
                            setMode(88);
                        break drawSwitch;

                    case 32:
                        if(!Input.isHeld(10252))
                            setMode(72);
                        break;

                    case 102:
                        if(cursorShown)
                            Game.sprites[6].drawFrame(4,(focusX >>16)-WorldMap.cameraWorldX,(focusY >>16)-WorldMap.cameraWorldY,0);
                        break drawSwitch;

                    default:
                        break;
                }
                if(command==3||command==39||command==5)
                    drawEffects(screenX,screenY);
                break;

            case 4:
            case 5:

                switch(state[15])
                {
                    case -1:
                    case 5:
                    case 8:
                    case 11:
                    case 14:
                    case 17:
                    case 24:
                    case 28:
                    case 29:
                    case 102:
                        break;

                    default:
                        drawEffects(screenX,screenY);
                        break;
                }
                break;

            case 17:
                Game.sprites[8].drawFrame(0,GameConstants.SCREEN_WIDTH/2,GameConstants.SCREEN_HEIGHT/2,0);
                break;

            case 25:
                drawNumber(intParams[7]>>16,screenX,screenY-40,true);
                break;
        }

        if(command==3&&!Input.isHeld(10252))
        {
            switch (state[15])
            {
                case 10:
                    Game.sprites[1].drawFrame(341,screenX,screenY,drawFlags);
                    break;

                case 22:
                    Game.sprites[1].drawFrame(340, screenX, screenY,drawFlags);
                    break;
            }
        }

        if(kind==1)
            TileSprite.setTint(-1);


        if(Game.tutorialActive)
            return;

        // Reads as (not the locked focus and kind 1 and state[19]==1) or (kind 1 and state[21]>0).
        // The marker blinks by drawing only on even frames.
        if((!Game.cameraLocked ||WorldMap.actors[WorldMap.followSlot]!=this)&&kind==1&&state[19]==1||kind==1&&state[21]>0)
            if((Game.tick &1)==0)
                Game.sprites[9].drawFrame(10,Game.tick %5,screenX,screenY-65,0);
    }

    /**
     * Changes the setting with the left and right keys, handles the two shortcut keys
     * that leave the level, and keeps the setting within its limits.
     */
    static void handleWindKeys()
    {
        // Each press moves the setting by a third of windLimit, using integer division. Example:
        // windLimit 90 gives steps of 30.
        if(Input.isPressed(2052))
            Game.windSetting-=Game.windLimit/3;
        if(Input.isPressed(8200))
            Game.windSetting+=Game.windLimit/3;

        if(Input.isPressed(32))
        {
            cameraLocked = false;
            followCamera = false;

            // Elapsed time and level number are saved and restored around setState(5), so they
            // come out unchanged.
            long savedTime=Game.elapsedTime;
            int savedLevel=Game.levelNumber;

            Game.setBattleState(5);

            Game.elapsedTime=savedTime;
            Game.levelNumber=savedLevel;

            Game.setBattleState(7);
            Game.overlayVisible=false;
            return;
        }
        if(Input.isPressed(8912960))
        {
            cameraLocked = false;
            followCamera = false;

            long savedTime=Game.elapsedTime;
            int savedLevel=Game.levelNumber;

            Game.setBattleState(5);

            Game.elapsedTime=savedTime;
            Game.levelNumber=savedLevel;

            // This shortcut also restores the setting from savedWindSetting and applies it before
            // leaving.
            Game.windSetting=savedWindSetting;

            WorldMap.updateParticleDrift();

            Game.setBattleState(7);
            Game.overlayVisible=false;
            return;
        }
        // Clamps the setting to ±(windLimit - 10), e.g. ±80 for a limit of 90. Both shortcut paths
        // return before this clamp.
        if(Game.windSetting>Game.windLimit-10)
            Game.windSetting=Game.windLimit-10;
        if(Game.windSetting<-(Game.windLimit-10))
            Game.windSetting=-Game.windLimit+10;
        WorldMap.updateParticleDrift();

    }

    /**
     * Runs the AI step in state[0] for the current unit, then the command in command for this
     * actor, then the health check and the state[2] counter.
     */
    private void updateAI() {

        // bombardmentActive skips this whole method, including the health check and the state[2]
        // counter.
        if (bombardmentActive) {
            return;
        }

        // 314572 is about 4.8 tiles (314572 / 65536), so command 14 is set once the unit is that
        // far below WorldMap.waterLineY.
        if (posY >= (WorldMap.waterLineY << 16) + Math.abs(314572)) {
            setCommand((byte) 14);
        } else if ((flags & 1024) != 0 && command != 18 && command != 20) {
            if (!isBlocked(posX, posY + 0x10000) && command != 11 && command != 25 && state[15] != 32) {
                // state[14] chooses between command 7 and command 23 for the fall.
                if (state[14] == 0)
                    setCommand((byte) 7);
                else
                    setCommand((byte) 23);
            }
            flags &= ~1024;
        }

        // While cameraLocked is set, the AI and applyInput are skipped, but the command switch below
        // still runs.
        if (!cameraLocked) {

            aiBlock: {
                // Only the actor that is Game.currentUnit, sits at Game.activeIndex and has
                // state[12] zero runs the AI. Every other actor goes straight to applyInput.
                if (this == Game.currentUnit && this.index == Game.activeIndex && this.state[12] == 0) {

                    switch (this.state[0]) {

                        case 38:
                        case 39:
                        case 40:
                            this.followPlan();
                            aiStepDone = isActionDone(Game.currentUnit.state[15]);
                            break;

                        case 44:
                            if (!this.isBusy()) {

                                if (chosenWeapon == 4) {

                                    Game.actionCounter++;

                                    // Before the drop, reaching maxJumps (7) ends the action
                                    // with command 41. After the drop, command 0 is issued instead
                                    // and the pass continues into the retreat checks.
                                    if (jumpCount >= maxJumps) {
                                        aiStepDone = true;
                                        controlBits = 0;
                                        if (!dropDone) {
                                            this.setAiStep((byte) 41);
                                        } else {
                                            this.setAiStep((byte) 0);
                                        }
                                        if (!dropDone) {
                                            break;
                                        }
                                    }

                                    // lastUnitX and lastUnitY hold the unit's position from the
                                    // previous pass. An unchanged position means no progress;
                                    // before the drop that ends the action with command 41, after
                                    // it command 0 is issued and the checks go on.
                                    if (Game.currentUnit.posX == lastUnitX && Game.currentUnit.posY == lastUnitY) {
                                        if (!dropDone) {
                                            controlBits = 0;
                                            this.setAiStep((byte) 41);
                                            break;
                                        }
                                        controlBits = 0;
                                        this.setAiStep((byte) 0);
                                        aiStepDone = true;
                                    }

                                    // positions are 16.16 fixed point
                                    int dx = Game.currentUnit.posX - WorldMap.actors[targetIndex].posX;
                                    int dy = Game.currentUnit.posY - WorldMap.actors[targetIndex].posY;
                                    int tileDx = dx >> 16;
                                    int tileDy = dy >> 16;
                                    int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);

                                    // Within 15 tiles of the target, a type 13 actor is spawned 12
                                    // tiles (786432 = 12 << 16) ahead along state[5], snapped to
                                    // whole tiles by >> 16 << 16. dropDone then marks the phase
                                    // after the drop, and dropX/dropY record where it began.
                                    if (!dropDone && distance < 15) {
                                        this.state[15] = 4;
                                        int shadowY = this.getShadowY();
                                        int unitX = this.posX;
                                        Actor shell = WorldMap.spawnActor(13);
                                        Game.actionCounter++;
                                        shell.spawn(13, unitX + this.state[5] * 786432 >> 16 << 16, shadowY >> 16 << 16);
                                        shell.velocityX = 0;
                                        shell.velocityY = 0;
                                        shell.bounceY = 0x4000;
                                        shell.lastActionTime = Input.now();
                                        shell.state[0] = 1;
                                        shell.setCommandOnly((byte) 3);
                                        Game.currentUnit.state[9] = 1;
                                        dropDone = true;
                                        dropX = Game.currentUnit.posX;
                                        dropY = Game.currentUnit.posY;
                                        dropTime = Input.now();
                                        // The travel direction is reversed, so the unit heads back
                                        // the way it came.
                                        if (controlBits == 1) {
                                            controlBits = 0;
                                            controlBits = 2;
                                            Game.currentUnit.state[5] = 1;
                                            this.setDirection(1);
                                        } else {
                                            controlBits = 0;
                                            controlBits = 1;
                                            Game.currentUnit.state[5] = -1;
                                            this.setDirection(-1);
                                        }
                                    }

                                    if (!dropDone) {
                                        // The probe checks 10 tiles left and 10 up (655360 = 10 <<
                                        // 16) for a solid tile or another actor. controlBits 1
                                        // means heading left, yet facing is set to 1, because a
                                        // jump with state[7] = 1 launches with velocityX =
                                        // -state[5] * ..., which sends it left.
                                        if (controlBits == 1 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            this.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            // jumpCount counts jumps. Once it reaches maxJumps,
                                            // the next pass gives up.
                                            jumpCount++;
                                            break;
                                        }
                                        // Mirror of the probe above: 10 tiles right and 10 up,
                                        // with facing -1 so that the state[7] launch goes right.
                                        if (controlBits == 2 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.state[0] = 45;
                                            this.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                    } else {
                                        int dx1 = Game.currentUnit.posX - dropX;
                                        int dy1 = Game.currentUnit.posY - dropY;
                                        int moveDx = dx1 >> 16;
                                        int moveDy = dy1 >> 16;

                                        // After the drop, distance is measured from the anchor,
                                        // not the target. Beyond retreatDistance (50 tiles) the
                                        // action ends, and the turn also ends if more than 9000 ms
                                        // have passed since the drop.
                                        if ((int) Math.sqrt(moveDx * moveDx + moveDy * moveDy) > retreatDistance) {
                                            this.refreshTimer();
                                            this.state[15] = -1;
                                            controlBits = 0;
                                            if (Input.now() - dropTime > 9000L) {
                                                Game.endTurn();
                                                Game.currentUnit.state[0] = 0;
                                                aiStepDone = true;
                                            }
                                            break;
                                        }

                                        if (controlBits == 1 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            this.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                        if (controlBits == 2 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.state[0] = 45;
                                            this.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                    }

                                    lastUnitX = Game.currentUnit.posX;
                                    lastUnitY = Game.currentUnit.posY;
                                    this.setMode(8);
                                    this.advance();
                                    break;
                                }

                                if (chosenWeapon == 31) {

                                    Game.actionCounter++;

                                    if (jumpCount >= maxJumps) {
                                        aiStepDone = true;
                                        controlBits = 0;
                                        if (!dropDone) {
                                            this.setAiStep((byte) 41);
                                        } else {
                                            this.setAiStep((byte) 0);
                                        }
                                        if (!dropDone) {
                                            break;
                                        }
                                    }

                                    if (Game.currentUnit.posX == lastUnitX && Game.currentUnit.posY == lastUnitY) {
                                        if (!dropDone) {
                                            controlBits = 0;
                                            this.setAiStep((byte) 41);
                                            break;
                                        }
                                        controlBits = 0;
                                        this.setAiStep((byte) 0);
                                        aiStepDone = true;
                                    }

                                    int dx = Game.currentUnit.posX - WorldMap.actors[targetIndex].posX;
                                    int dy = Game.currentUnit.posY - WorldMap.actors[targetIndex].posY;
                                    int tileDx = dx >> 16;
                                    int tileDy = dy >> 16;
                                    int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);

                                    // This variant spawns a type 15 actor from 25 tiles and sets
                                    // no velocity, bounce or subtype on it.
                                    if (!dropDone && distance < 25) {
                                        this.state[15] = 31;
                                        int shadowY = this.getShadowY();
                                        int unitX = this.posX;
                                        Actor shell = WorldMap.spawnActor(15);
                                        Game.actionCounter++;
                                        shell.spawn(15, unitX + this.state[5] * 786432 >> 16 << 16, shadowY >> 16 << 16);
                                        Game.currentUnit.state[9] = 1;
                                        dropDone = true;
                                        dropX = Game.currentUnit.posX;
                                        dropY = Game.currentUnit.posY;
                                        dropTime = Input.now();
                                        if (controlBits == 1) {
                                            controlBits = 0;
                                            controlBits = 2;
                                            Game.currentUnit.state[5] = 1;
                                            this.setDirection(1);
                                        } else {
                                            controlBits = 0;
                                            controlBits = 1;
                                            Game.currentUnit.state[5] = -1;
                                            this.setDirection(-1);
                                        }
                                    }

                                    if (!dropDone) {
                                        if (controlBits == 1 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            this.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                        if (controlBits == 2 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.state[0] = 45;
                                            this.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                    } else {
                                        int dx1 = Game.currentUnit.posX - dropX;
                                        int dy1 = Game.currentUnit.posY - dropY;
                                        int moveDx = dx1 >> 16;
                                        int moveDy = dy1 >> 16;

                                        // Uses farRetreatDistance (90 tiles) and 5000 ms, and resets
                                        // state[0] before the time check rather than only when the
                                        // turn ends.
                                        if ((int) Math.sqrt(moveDx * moveDx + moveDy * moveDy) > farRetreatDistance) {
                                            this.refreshTimer();
                                            this.state[15] = -1;
                                            controlBits = 0;
                                            Game.currentUnit.state[0] = 0;
                                            if (Input.now() - dropTime > 5000L) {
                                                Game.endTurn();
                                                aiStepDone = true;
                                            }
                                            break;
                                        }

                                        if (controlBits == 1 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            this.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                        if (controlBits == 2 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            this.state[0] = 45;
                                            this.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                    }

                                    lastUnitX = Game.currentUnit.posX;
                                    lastUnitY = Game.currentUnit.posY;
                                    this.setMode(8);
                                    this.advance();
                                    break;
                                }

                                if (!aiStepDone) {

                                    if (jumpCount >= maxJumps) {
                                        aiStepDone = true;
                                        controlBits = 0;
                                        this.setAiStep((byte) 41);
                                        break;
                                    }

                                    if (WorldMap.followSlot == Game.activeIndex && scratch[0] != -1 && scratch[0] != 0) {

                                        int dx = Game.currentUnit.posX - WorldMap.actors[targetIndex].posX;
                                        int dy = Game.currentUnit.posY - WorldMap.actors[targetIndex].posY;
                                        int tileDx = dx >> 16;
                                        int tileDy = dy >> 16;

                                        // A target within 13 tiles sideways but more than 18 tiles
                                        // away vertically is not walked toward; the action
                                        // switches to 1 and the state goes straight to 46.
                                        if (Math.abs(tileDx) < climbLimit && Math.abs(tileDy) > fallLimit) {
                                            chosenWeapon = 1;
                                            Game.currentUnit.state[15] = 1;
                                            controlBits = 0;
                                            this.state[0] = 46;
                                            break;
                                        }

                                        // The side of the target sets controlBits, which the jump
                                        // probes below match.
                                        if (tileDx > 0) {
                                            controlBits = 1;
                                            Game.currentUnit.state[5] = -1;
                                        } else {
                                            controlBits = 2;
                                            Game.currentUnit.state[5] = 1;
                                        }

                                        int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);

                                        // For state[15] 12, 30 and 27 the stop distance is
                                        // farStopDistance (40 tiles) instead of stopDistance (13 tiles).
                                        // Reaching it resets jumpCount and enters the 46 state.
                                        if (Game.currentUnit.state[15] != 12 && Game.currentUnit.state[15] != 30 && Game.currentUnit.state[15] != 27) {
                                            if (distance < stopDistance) {
                                                controlBits = 0;
                                                this.state[0] = 46;
                                                aiStepDone = true;
                                                this.setCommand((byte) 0);
                                                jumpCount = 0;
                                                break;
                                            }
                                        } else if (distance < farStopDistance) {
                                            controlBits = 0;
                                            this.state[0] = 46;
                                            aiStepDone = true;
                                            this.setCommand((byte) 0);
                                            jumpCount = 0;
                                            break;
                                        }

                                        // The tile and actor probes are 12 tiles left and 12 up
                                        // (786432).
                                        if (controlBits == 1 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) - 12, (Game.currentUnit.posY >> 16) - 12) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX - 786432, Game.currentUnit.posY - 786432))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            controlBits = 0;
                                            this.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            this.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }
                                        if (controlBits == 2 && (WorldMap.getPixelAt((Game.currentUnit.posX >> 16) + 12, (Game.currentUnit.posY >> 16) - 12) != 0
                                                || this.collidesWithAny(Game.currentUnit.posX + 786432, Game.currentUnit.posY - 786432))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            controlBits = 0;
                                            this.state[0] = 45;
                                            this.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            jumpCount++;
                                            break;
                                        }

                                        // give up after standing on the same spot three times
                                        if (Game.currentUnit.posX == lastUnitX && Game.currentUnit.posY == lastUnitY && ++stuckCount >= 3) {
                                            controlBits = 0;
                                            this.setAiStep((byte) 41);
                                            break;
                                        }

                                        lastUnitX = Game.currentUnit.posX;
                                        lastUnitY = Game.currentUnit.posY;

                                        if (tileDx > 0) {
                                            controlBits |= 1;
                                            Game.currentUnit.state[5] = -1;
                                        } else {
                                            controlBits |= 2;
                                            Game.currentUnit.state[5] = 1;
                                        }

                                        this.setMode(8);
                                        this.advance();
                                    }
                                }
                                // Every break inside this case leaves only the state switch, so
                                // the command switch below still runs for a unit that is not busy.
                                break;
                            }
                            // a busy unit skips the command check below
                            break aiBlock;

                        case 45:
                            // Command 9 is set only when neither 9 nor 10 is running, so the jump
                            // is requested once. The test for 8 can succeed only on a later
                            // update, after the jump has ended in command 8.
                            if (Game.currentUnit.command != 9 && Game.currentUnit.command != 10) {
                                this.setCommand((byte) 9);
                                Game.currentUnit.state[0] = 9;
                                Game.currentUnit.command = 9;
                            }
                            if (Game.currentUnit.command == 8) {
                                Game.currentUnit.state[0] = 44;
                            }
                            break;

                        case 46: {
                            boolean handled = false;

                            switch (chosenWeapon) {

                                case 5:
                                case 11:
                                case 17:
                                    handled = true;
                                    cursorShown = false;
                                    this.handleAction(targetIndex, chosenWeapon);
                                    this.state[0] = 0;
                                    aiStepDone = true;
                                    break;

                                case 12: {
                                    handled = true;
                                    Game.currentUnit.state[15] = 12;
                                    int dxTiles = (WorldMap.actors[targetIndex].posX >> 16) - (Game.currentUnit.posX >> 16);
                                    int dyTiles = (WorldMap.actors[targetIndex].posY >> 16) - (Game.currentUnit.posY >> 16);
                                    if (WorldMap.actors[targetIndex].posX > Game.currentUnit.posX) {
                                        Game.currentUnit.state[5] = 1;
                                    } else {
                                        Game.currentUnit.state[5] = -1;
                                    }
                                    // The four tests depend only on the signs of dxTiles and
                                    // dyTiles, so exactly one of them applies. dyTiles < 0 gives
                                    // angle + 90 and dyTiles >= 0 gives 90 - angle. The side is
                                    // carried by state[5], not by the angle.
                                    int aimAngle = Game.angleOf(Math.abs(dyTiles), Math.abs(dxTiles));
                                    if (dxTiles < 0 && dyTiles < 0) aimAngle += 90;
                                    if (dxTiles < 0 && dyTiles >= 0) aimAngle = 90 - aimAngle;
                                    if (dxTiles >= 0 && dyTiles < 0) aimAngle += 90;
                                    if (dxTiles >= 0 && dyTiles >= 0) aimAngle = 90 - aimAngle;
                                    if (aimAngle < 0) aimAngle = -aimAngle;
                                    this.setDirection(Game.currentUnit.state[5]);
                                    // The angle is stored as a 16.16 fraction of 180: 90 becomes
                                    // 32768, 45 becomes 16384 and 180 becomes 65536. The presets
                                    // in the 47 state use the same scale.
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    // Without aimPauseDone the unit only issues command 51. The 51
                                    // state later sets aimPauseDone and returns here, and then the
                                    // action runs directly.
                                    if (!aimPauseDone) {
                                        this.setAiStep((byte) 51);
                                    } else {
                                        this.runCommand(12);
                                        this.setAiStep((byte) 40);
                                        this.setCommand((byte) 5);
                                        this.state[0] = 0;
                                    }
                                    aiStepDone = true;
                                    break;
                                }

                                case 18: {
                                    handled = true;
                                    int dxTiles = (WorldMap.actors[targetIndex].posX >> 16) - (Game.currentUnit.posX >> 16);
                                    int dyTiles = (WorldMap.actors[targetIndex].posY >> 16) - (Game.currentUnit.posY >> 16);
                                    if (WorldMap.actors[targetIndex].posX > Game.currentUnit.posX) {
                                        Game.currentUnit.state[5] = 1;
                                    } else {
                                        Game.currentUnit.state[5] = -1;
                                    }
                                    int aimAngle = Game.angleOf(Math.abs(dyTiles), Math.abs(dxTiles));
                                    if (dxTiles < 0 && dyTiles < 0) aimAngle += 90;
                                    if (dxTiles < 0 && dyTiles >= 0) aimAngle = 90 - aimAngle;
                                    if (dxTiles >= 0 && dyTiles < 0) aimAngle += 90;
                                    if (dxTiles >= 0 && dyTiles >= 0) aimAngle = 90 - aimAngle;
                                    if (aimAngle < 0) aimAngle = -aimAngle;
                                    this.setDirection(Game.currentUnit.state[5]);
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    if (!aimPauseDone) {
                                        this.setAiStep((byte) 51);
                                        aiStepDone = true;
                                        break;
                                    }
                                    this.runCommand(18);
                                    this.state[0] = 0;
                                    aiStepDone = true;
                                    break;
                                }

                                case 24:
                                    handled = true;
                                    reviveAvailable = false;
                                    this.setCommand((byte) 29);
                                    this.state[0] = 0;
                                    aiStepDone = true;
                                    break;

                                case 30: {
                                    handled = true;
                                    Game.currentUnit.state[15] = 30;
                                    int dxTiles = (WorldMap.actors[targetIndex].posX >> 16) - (Game.currentUnit.posX >> 16);
                                    int dyTiles = (WorldMap.actors[targetIndex].posY >> 16) - (Game.currentUnit.posY >> 16);
                                    if (WorldMap.actors[targetIndex].posX > Game.currentUnit.posX) {
                                        Game.currentUnit.state[5] = 1;
                                    } else {
                                        Game.currentUnit.state[5] = -1;
                                    }
                                    int aimAngle = Game.angleOf(Math.abs(dyTiles), Math.abs(dxTiles));
                                    if (dxTiles < 0 && dyTiles < 0) aimAngle += 90;
                                    if (dxTiles < 0 && dyTiles >= 0) aimAngle = 90 - aimAngle;
                                    if (dxTiles >= 0 && dyTiles < 0) aimAngle += 90;
                                    if (dxTiles >= 0 && dyTiles >= 0) aimAngle = 90 - aimAngle;
                                    if (aimAngle < 0) aimAngle = -aimAngle;
                                    this.setDirection(Game.currentUnit.state[5]);
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    if (!aimPauseDone) {
                                        this.setAiStep((byte) 51);
                                    } else {
                                        this.runCommand(30);
                                        this.setAiStep((byte) 40);
                                        this.setCommand((byte) 5);
                                        this.state[0] = 0;
                                    }
                                    aiStepDone = true;
                                    break;
                                }

                                case 32: {
                                    handled = true;
                                    int dxTiles = WorldMap.actors[targetIndex].posX - Game.currentUnit.posX >> 16;
                                    // Unlike the other aimed actions, the vertical difference here
                                    // adds getShadowY in tiles. angleOf receives the signed
                                    // differences, and only the sign of the result is dropped.
                                    int dyTiles = (WorldMap.actors[targetIndex].posY - Game.currentUnit.posY >> 16) + (Game.currentUnit.getShadowY() >> 16);
                                    if (WorldMap.actors[targetIndex].posX > Game.currentUnit.posX)
                                        Game.currentUnit.state[5] = 1;
                                    else
                                        Game.currentUnit.state[5] = -1;
                                    int aimAngle;
                                    if ((aimAngle = Game.angleOf(dyTiles, dxTiles)) < 0)
                                        aimAngle = -aimAngle;
                                    this.setDirection(Game.currentUnit.state[5]);
                                    Game.currentUnit.state[15] = 32;
                                    this.issueCommand((byte) 32);
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    Game.currentUnit.intParams[8] = Game.shotPower;
                                    this.setCommand((byte) 24);
                                    this.state[0] = 0;
                                    aiStepDone = true;
                                    break;
                                }

                                default:
                                    break;
                            }

                            if (!handled) {
                                byte action = chosenWeapon;

                                // A new plan is made only when no command is remembered (-1) or
                                // the remembered one equals the current action. Either way the
                                // state moves on to 38.
                                if (this.plannedWeapon == -1 || this.plannedWeapon == action) {

                                    switch (action) {
                                        case 0:
                                        case 1:
                                        case 7:
                                        case 13:
                                        case 19:
                                        case 25: {
                                            int sweepFrom = 13107;
                                            int sweepTo = 0x30000;
                                            if (action == 1 || action == 7 || action == 25 || action == 19) {
                                                sweepFrom = 0x30000;
                                                sweepTo = 0x30000;
                                            }
                                            int weapon = Game.actionTable[action][0];
                                            int edgeDamage = Game.weaponStats[weapon][0];
                                            int centreDamage = Game.weaponStats[weapon][1];
                                            int blastRadius = Game.weaponStats[weapon][3];
                                            boolean keepPathClear = Game.weaponStats[weapon][6] == 1;
                                            // windEffect scales Game.wind by
                                            // weaponStats[weapon][5] as a 16.16 factor: 0x10000
                                            // passes the wind unchanged and 0x8000 halves it. Both
                                            // products are taken in long before the shift so that
                                            // they do not overflow int.
                                            int windEffect = (int) ((long) Game.wind * Game.weaponStats[weapon][5] >> 16);
                                            // 32768 is 0.5 in 16.16, so halfGravity is half the
                                            // stat; for example, 0x20000 gives 0x10000.
                                            int halfGravity = (int) (32768L * Game.weaponStats[weapon][4] >> 16);
                                            int gravityStep = (int) ((long) this.speedScale * halfGravity >> 16);
                                            Route bestRoute = this.plan;
                                            boolean foundRoute = false;
                                            Actor targetUnit;
                                            // Planning happens only against an active slot holding
                                            // a kind-1 actor of a different state[3] that is not
                                            // busy. Otherwise bestRoute stays the current plan.
                                            if (WorldMap.actorActiveFlags[targetIndex] == 1 && (targetUnit = WorldMap.actors[targetIndex]) != null && targetUnit.kind == 1
                                                    && differs(targetUnit.state[3], this.state[3]) && !targetUnit.isBusy()) {
                                                int aimX;
                                                if (Game.currentUnit.index > 4 && Game.currentUnit.index < 9)
                                                    aimX = targetUnit.posX + (Game.altAimOffset << 16);
                                                else
                                                    aimX = targetUnit.posX + (Game.aimOffset << 16);
                                                int aimY = targetUnit.getShadowY();
                                                int startX = Game.currentUnit.posX;
                                                // The shot starts 12 tiles (786432 = 12 << 16) above
                                                // the unit.
                                                int startY = Game.currentUnit.posY - 786432;
                                                // The sweep runs loopJ from minStep to maxStep in
                                                // steps of 13107 (0.2 in 16.16), and loopJ * 20 >>
                                                // 16 turns it into the power passed to planTrajectory:
                                                // 13107 gives 3 and 0x30000 gives 60. With both
                                                // bounds at 0x30000 only one try is made, at 60;
                                                // otherwise there are fifteen tries from 3 up to 59.
                                                for (int sweep = sweepFrom; sweep <= sweepTo; sweep += 13107) {
                                                    Route newActionRoute;
                                                    if ((newActionRoute = this.planTrajectory(action, startX, startY, aimX, aimY, windEffect, gravityStep, sweep * 20 >> 16, blastRadius, edgeDamage, centreDamage, keepPathClear)) != null
                                                            && (!foundRoute || bestRoute.compare(newActionRoute) < 0)) {
                                                        foundRoute = true;
                                                        bestRoute = newActionRoute;
                                                    }
                                                }
                                            }
                                            if (bestRoute != null)
                                                this.plan = bestRoute;
                                            break;
                                        }

                                        case 3:
                                        case 9:
                                        case 15:
                                        case 21: {
                                            int weapon = Game.actionTable[action][0];
                                            int edgeDamage = Game.weaponStats[weapon][0];
                                            int centreDamage = Game.weaponStats[weapon][1];
                                            Route bestRoute = this.plan;

                                            if (Game.currentUnit.state[12] == 0 && chosenWeapon == 21) {
                                                int targetX = WorldMap.actors[targetIndex].posX;
                                                int unitX = Game.currentUnit.posX;
                                                int unitY = Game.currentUnit.posY;
                                                int dir;
                                                if (unitX > targetX) {
                                                    this.setDirection(-1);
                                                    dir = -1;
                                                } else {
                                                    this.setDirection(1);
                                                    dir = 1;
                                                }
                                                this.plan = this.planAction(action, unitX, unitY, dir, edgeDamage, centreDamage);
                                                if (this.plan == null) {
                                                    // failedBlows counts failed plans for action 21. The
                                                    // third failure ends the action with command 41;
                                                    // earlier ones fall back to walking toward the
                                                    // target as action 3.
                                                    if (++failedBlows == 3) {
                                                        this.setAiStep((byte) 41);
                                                        break;
                                                    }
                                                    chosenWeapon = 3;
                                                    // controlBits 1 sends the unit left when it stands
                                                    // right of the target, and 2 sends it right.
                                                    if (Game.currentUnit.posX > WorldMap.actors[targetIndex].posX)
                                                        controlBits = 1;
                                                    else
                                                        controlBits = 2;
                                                    Game.currentUnit.state[0] = 44;
                                                }
                                                break;
                                            }

                                            for (int n = 0; n < 1; n++) {
                                                int unitX = Game.currentUnit.posX;
                                                int unitY = Game.currentUnit.posY;
                                                for (int side = -1; side <= 1; side += 2) {
                                                    Route candidate;
                                                    // Both sides, -1 and 1, are planned, and the better
                                                    // route by compare is kept.
                                                    if (((candidate = this.planAction(action, unitX, unitY, side, edgeDamage, centreDamage)) != null || side > 1)
                                                            && (bestRoute == null || bestRoute.compare(candidate) < 0))
                                                        bestRoute = candidate;
                                                }
                                            }

                                            if (bestRoute != null)
                                                this.plan = bestRoute;
                                            break;
                                        }

                                        case 5:
                                        case 11:
                                        case 17:
                                            this.handleAction(targetIndex, chosenWeapon);
                                            break;

                                        case 23:
                                        case 27: {
                                            if (WorldMap.actors[targetIndex].posX > Game.currentUnit.posX)
                                                Game.currentUnit.state[5] = 1;
                                            else
                                                Game.currentUnit.state[5] = -1;
                                            this.runCommand(chosenWeapon);
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }

                                // Every unhandled action ends here, so the next update runs
                                // followPlan through the 38 state whether or not a plan was
                                // found.
                                this.state[0] = 38;
                            }
                            break;
                        }

                        case 47: {
                            int wormIndex = findNearestWorm(this.index);

                            Actor wormActor = WorldMap.actors[wormIndex];

                            int wX = wormActor.posX;
                            int wY = wormActor.posY;

                            int dir;

                            if (wX > this.posX) {
                                dir = 1;
                            } else {
                                dir = -1;
                            }

                            // Presets on the 32768-per-90 scale: within 40 tiles vertically it is
                            // 32768; otherwise 49152 when the target's Y is smaller and 16384 when
                            // it is larger.
                            if (wY < this.posY) {
                                if (Math.abs((wY >> 16) - (this.posY >> 16)) < 40) {
                                    this.intParams[5] = 32768;
                                } else {
                                    this.intParams[5] = 49152;
                                }
                            } else {
                                if (Math.abs((wY >> 16) - (this.posY >> 16)) < 40) {
                                    this.intParams[5] = 32768;
                                } else {
                                    this.intParams[5] = 16384;
                                }
                            }

                            this.setDirection(dir);

                            // intParams[5] is saved here and written back after issueCommand and
                            // setCommand, so the preset survives whatever those calls set.
                            int angle = this.intParams[5];

                            if (dir == -1) {
                                controlBits = 1;
                            }

                            if (dir == 1) {
                                controlBits = 2;
                            }

                            this.issueCommand((byte) 26);
                            WorldMap.stopTimer();
                            this.setCommand((byte) 24);
                            this.intParams[5] = angle;
                            this.state[0] = 48;
                            // This recursive call runs a second full pass in the same update with
                            // state[0] at 48, which the state switch does not handle, so it does
                            // not recurse again. The command switch, the state[21] decrement and
                            // the state[2] counter all run twice in that update.
                            this.updateAI();
                            break;
                        }

                        case 49: {
                            int wormIndex = findNearestWorm(this.index);
                            Actor wormAct = WorldMap.actors[wormIndex];
                            this.beginDelayedMove(wormAct.posX, wormAct.posY);
                            break;
                        }

                        case 50:
                            Game.currentUnit.setMode(54);
                            if (WorldMap.timerRemaining < turnDelay) {
                                this.setAiStep((byte) 36);
                            }
                            break;

                        case 51:
                            // The state moves back to 46 only once the current time exceeds
                            // aimPauseStart by more than 1800 ms.
                            if (Input.now() - aimPauseStart > 1800L) {
                                aimPauseDone = true;
                                Game.currentUnit.state[0] = 46;
                            }
                            break;

                        default:
                            break;
                    }

                    switch (this.command) {

                        case 0:
                            if (!isBlocked(this.posX, this.posY + 0x10000) && (this.flags & 32768) == 0)
                                this.setCommand((byte) 7);
                            else
                                this.setCommand((byte) 1);
                            break;

                        case 8:
                            System.out.println("landed here ..................");

                            // After landing, action kind 1 resumes the approach, state[15] 14 ends
                            // the AI step, and kinds 2 or 3 or a state[15] of 0 go to the 46
                            // state. Any other combination leaves state[0] unchanged.
                            if (GameConstants.actionKinds[chosenWeapon] == 1) {
                                Game.currentUnit.state[0] = 44;
                                break;
                            }

                            if (Game.currentUnit.state[15] == 14) {
                                Game.currentUnit.state[0] = 0;
                                break;
                            }

                            if (GameConstants.actionKinds[chosenWeapon] == 2 || GameConstants.actionKinds[chosenWeapon] == 3 || Game.currentUnit.state[15] == 0) {
                                Game.currentUnit.state[0] = 46;
                                break;
                            }

                            break;

                        case 27:
                            // The AI ends the turn itself 2500 ms after lastActionTime, instead of
                            // waiting for input bit 0x10 as command 27 does below.
                            if (Input.now() - this.lastActionTime >= 2500L) {
                                Game.turnActive = false;
                                Game.actionCounter++;
                                Game.setBattleState(5);
                                this.setCommand((byte) 0);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            applyInput();
        }

        // Taken before the switch so the tail can tell whether this update changed the command.
        byte previousCommand = command;

        // state[21] counts down by one per update in game phase 2; this line never takes it below
        // zero.
        if (Game.gamePhase == 2 && state[21] > 0) {
            state[21]--;
        }

        switch (command) {

            case 0:
                weightDropStarted = false;

                // Flag 32768 counts as ground here, as in commands 7 and 23. Without it, and with
                // no blocked tile one below, the unit falls (7); otherwise it stands (1).
                if (!isBlocked(posX, posY + 0x10000) && (flags & 32768) == 0)
                    setCommand((byte) 7);
                else
                    setCommand((byte) 1);

                break;

            case 1:
                updateStanding();
                break;

            case 2:
                // Either direction bit keeps the unit walking in mode 8. With neither, the command
                // resets to 0, which then picks standing or falling.
                if ((controlBits & 1) != 0 || (controlBits & 2) != 0) {
                    setMode(8);
                } else {
                    setCommand((byte) 0);
                }
                break;

            case 39:
            case 3:
                // Walking advances only when no turn is active or flag 32768 is set, and never
                // while state[15] holds one of the listed actions.
                if ((!Game.turnActive || (flags & 32768) != 0) && state[15] != 26 && state[15] != 20 && state[15] != 21 && state[15] != 9 && state[15] != 15 && state[15] != 8 && state[15] != 32 && state[15] != 2 && state[15] != 27) {
                    updateAimAnimation();
                }
                break;

            case 40:
            case 4:
                processCommand();
                break;

            case 5:
                updateDelay();
                break;

            case 7:
                if (!isBlocked(posX, posY + 0x10000) && (flags & 32768) == 0) {
                    if (animation == 23 && isAnimationFinished()) {
                        setAnimation(24);
                    }
                } else
                    setCommand((byte) 8);
                break;

            case 8:
                if (isAnimationFinished())
                    switch (animation) {
                        case 25:
                        case 38:
                            if (fallDamage != 0) {
                                handleContact(26, fallDamage);
                                state[18] = 1;
                                setAnimation(20);
                                Game.setGamePhase(2);
                            } else {
                                setAnimation(22);
                            }
                            break;

                        default:
                            setCommand((byte) 1);
                            break;
                    }
                break;

            case 9:
                if (isAnimationFinished()) {
                    if (state[7] == 1) {
                        setMode(11);
                        // With state[7] set, the launch uses speed 0x90000 at 85, and velocityX
                        // takes the opposite sign of state[5]. Otherwise it uses 0x60000 at 65
                        // along state[5]. velocityX is replaced, but the lift is only subtracted
                        // from velocityY, so any existing vertical speed carries over.
                        velocityX = -state[5] * (int) (0x90000L * Game.cos(85) >> 16);
                        velocityY -= (int) (0x90000L * Game.sin(85) >> 16);
                    } else {
                        setMode(4);
                        velocityX = state[5] * (int) (0x60000L * Game.cos(65) >> 16);
                        velocityY -= (int) (0x60000L * Game.sin(65) >> 16);
                    }
                    setCommand((byte) 10);
                }
                break;

            case 10:
                // Landing is not tested while state[2] is zero. The tail of this method raises
                // state[2] on each update that keeps the command.
                if (state[2] != 0)
                    switch (animation) {
                        case 4:
                        case 11:
                            // Dropping past the height held in intParams[2] turns the jump into a
                            // fall. Otherwise a blocked tile one below ends it in command 8.
                            if (posY > intParams[2]) {
                                if (state[14] == 0)
                                    setCommand((byte) 7);
                                else
                                    setCommand((byte) 23);
                            } else if (isBlocked(posX, posY + 0x10000))
                                setCommand((byte) 8);
                            break;

                        default:
                            break;
                    }
                break;

            case 11: {
                int flightAngle = Game.angleOf(velocityX >> 16, velocityY >> 16);
                // frameStep picks one of seven frames from the flight angle: 0 gives 6 (frame 18),
                // 90 gives 3 (frame 15) and 180 gives 0 (frame 12).
                int frameStep = (180 - Math.abs(flightAngle)) / 26;
                // The frame and facing are left unchanged when the magnitude is zero but the
                // vertical speed is not.
                if (Game.magnitude(velocityX >> 16, velocityY >> 16) == 0 && (velocityY >> 16) != 0) {
                    break;
                }
                setAnimation(frameStep + 12);
                if (flightAngle > -1)
                    setDirection(1);
                else
                    setDirection(-1);
                break;
            }

            case 12:
                // Both checks run, so a full stop (command 0) wins over the more-than-30-tiles
                // test when both hold.
                if (Math.abs(posY - intParams[2]) > 30 * 0x10000)
                    setCommand((byte) 11);
                if (velocityX == 0 && velocityY == 0)
                    setCommand((byte) 0);
                break;

            case 13:
                if (isAnimationFinished()) {
                    // Command 15 is excluded by the health check at the end, so a unit that
                    // reaches it is not sent back to 13.
                    setCommand((byte) 15);
                    Game.setGamePhase(16);
                }
                break;

            case 16:
                updateTimedAction();
                break;

            case 17:
                if (Game.gamePhase == 2) {
                    Game.currentUnit.setCommand((byte) 1);
                }
                Game.playSound(33);
                // The prompt fires once, guarded by tutorialShown, and only while the camera
                // centre minus 192 lies strictly inside x 8..208 and y 53..153.
                if (Game.isTutorial() && !Game.tutorialShown && WorldMap.cameraCenterX - 192 > 8 && WorldMap.cameraCenterX - 192 < 208 && WorldMap.cameraCenterY - 192 > 53 && WorldMap.cameraCenterY - 192 < 153) {
                    Game.setBattleState(5);
                    Game.currentUnit.setCommand((byte) 0);
                    Game.startDialog(338, -1, 0);
                    Game.setTutorialStep(5);
                    WorldMap.boolFlagF = true;
                    Game.tutorialShown = true;
                }
                break;

            case 18:
                // The upward speed 589824 (9 << 16) is set on frame 10. Once past frame 10 and no
                // longer rising, the unit switches to command 7.
                if (animFrame == 10) {
                    velocityX = 0;
                    velocityY = -(int) (589824L * Game.sin(90) >> 16);
                }
                if (animFrame >= 10 && velocityY >= 0) {
                    setCommand((byte) 7);
                    refreshTimer();
                }
                break;

            case 19:
                if (Game.sprites[spriteBank].frameTag(animation, animFrame) == 143) {
                    // The blow lands: the timer bookkeeping of weapon 9, as runCommand does after a shot.
                    updateTimer(9);
                    // The effect point is two tiles (state[5] << 1) ahead of the unit.
                    stunNearbyUnits((posX >> 16) + (state[5] << 1), posY >> 16);
                }
                if (isAnimationFinished()) {
                    setCommand((byte) 1);
                }
                break;

            case 20:
                if ((velocityX >> 16) == 0) {
                    setCommand((byte) 0);
                }
                break;

            case 21:
            case 22:
                if (isAnimationFinished()) {
                    runCommand(state[15]);
                    setCommand((byte) 1);
                }
                break;

            case 23:
                // Each update adds a fifth of Game.wind to velocityX, since 13107 is 0.2 in 16.16.
                velocityX += (int) (Game.wind * 13107L >> 16);

                if (isAnimationFinished() && animation == 45) {
                    setMode(44);
                    flags &= ~0x40;
                }

                if (isBlocked(posX, posY + 0x10000) || (flags & 32768) != 0) {
                    setCommand((byte) 8);
                    Game.postMessage(386, 387);
                }

                break;

            case 24:
                if (state[15] == 26)
                    updateTorch();
                else if (state[15] == 20)
                    updateDrill();
                else if (state[15] == 32)
                    updateKamikaze();
                break;

            case 25:
                Game.specialActive = false;
                updateJetPack();
                break;

            case 26:
                if (!Game.isTutorial()) {
                    followCamera = true;
                }
                // Game.victoryAnimations is indexed by state[3].
                setAnimation(Game.victoryAnimations[state[3]]);
                flags &= ~0x40;
                break;

            case 27:
                if ((controlBits & 0x10) != 0) {
                    Game.playSound(34);
                    Game.turnActive = false;
                    Game.actionCounter++;
                    Game.setBattleState(5);
                    state[15] = -1;
                    setCommand((byte) 0);
                }
                break;

            case 28:
                // runCommand(27) runs only when an update sees animFrame exactly 7. The switch to
                // 1 needs only 7 or more, so if frame 7 is passed over, command 27 is never run.
                if (animFrame == 7) {
                    runCommand(27);
                }

                if (animFrame >= 7) {
                    setCommand((byte) 1);
                    refreshTimer();
                }
                break;

            case 30:
                WorldMap.stopTimer();
                WorldMap.timerGrace = 1000L;
                setCommand((byte) 0);
                Game.currentUnit.setCommand((byte) 3);
                Game.endTurn();
                break;

            case 34:
                if (animation == 47) {

                    // A pickup is spawned on every update while animation is 47, not just once.
                    WorldMap.spawnEffectActor((short) index, (byte) 1, (byte) 20, (byte) 1);

                    if (isAnimationFinished()) {

                        // Every actor in the board range with neither flag 0x08 nor 0x10 and the
                        // same state[3] is removed, which can include this one. The return then
                        // skips the health check and the state[2] counter.
                        for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {

                            Actor actor = WorldMap.actors[i];

                            if (actor != null && (actor.flags & 0x18) == 0 && actor.state[3] == state[3]) {
                                WorldMap.removeActor(actor.index);
                            }
                        }

                        Game.setBattleState(5);

                        return;
                    }
                }

                if (Game.roundOver) {

                    setMode(80);

                    if ((controlBits & 0x10) != 0) {
                        Game.playSound(35);
                        state[15] = -1;
                        setCommand((byte) 0);
                        Game.setBattleState(5);
                    }

                    break;
                }

                // Bit 0x10 clears Game.teamStatus for the current unit's state[3]. It then puts
                // every matching actor into command 34 with mode 47, this one included when its
                // flags allow.
                if ((controlBits & 0x10) != 0) {

                    Game.teamStatus[Game.currentUnit.state[3]] = 0;

                    Game.actionCounter++;

                    for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {

                        Actor actor = WorldMap.actors[i];

                        if ((actor.flags & 0x18) == 0 && actor.state[3] == state[3]) {
                            actor.setCommand((byte) 34);
                            actor.setMode(47);
                        }
                    }
                }

                break;

            case 35:
                if (isAnimationFinished()) {
                    setMode(7);
                    setCommand((byte) 1);
                }
                break;

            default:
                break;
        }

        // This runs after the switch, so it overrides any command set above. It applies only when
        // health has reached zero, except in command 15, after the round is over, or in a
        // tutorial.
        if (health <= 0 && command != 15 && !Game.roundOver && !Game.isTutorial()) {
            setCommand((byte) 13);
        }
        // state[2] rises by one for each update that ends in the same command it started with.
        if (command == previousCommand) {
            state[2]++;
        }
    }

    private static boolean isActionDone(byte action) {
        return action == -1 || Game.currentUnit.state[9] == 1;
    }

    private void updateDelay() {
        if (Game.paused) return;

        updateAimAnimation();

        // When the timer runs out, the slot is released only if state[15] names an action with a
        // table entry and either no turn has been counted or the map is paused. Then the turn
        // counter advances and command 1 is set.
        if (frameTimer <= 0) {
            final boolean shouldRelease = state[15] != -1
                    && Game.teamWeapons[state[3]][state[15]] != -1
                    && (Game.stepCount == 0
                    || WorldMap.freePlay);

            if (shouldRelease)
                releaseSlot();

            Game.stepCount++;
            setCommand((byte) 1);

            refreshTimer();
        } else {
            // The current command reruns every fifth tick. With frameTimer 10 it fires at 10 and
            // 5, and 0 goes to the branch above.
            if (frameTimer % 5 == 0) {
                state[9] = 0;
                runCommand(state[15]);
            }

            frameTimer--;
        }
    }

    private void processCommand() {
        if (Game.paused) return;

        if (state[9] == 0) {
            switch (state[15]) {
                case 0:
                case 1:
                case 6:
                case 7:
                case 13:
                case 19:
                case 25: {
                    boolean firePressed = (controlBits & 32) != 0;

                    if (!firePressed)
                        chargeLevel += 5 << 16;

                    // chargeLevel gains 5 << 16 per call without a press, so the command runs after
                    // 20 such calls (20 × 5 = 100) or at once on a press. chargeLevel is not reset
                    // here.
                    if (chargeLevel >> 16 >= 100 || firePressed) {
                        Input.clearPressed();
                        runCommand(state[15]);
                        setCommand((byte) 0);
                    }
                }
                break;
                case 2:
                    setCommand((byte) 25);
                    intParams[7] = 100 << 16;
                    releaseSlot();
                    break;
                case 4:
                case 5:
                case 10:
                case 11:
                case 12:
                case 14:
                case 16:
                case 17:
                case 18:
                case 22:
                case 23:
                case 24:
                case 28:
                case 31:
                case 102:
                    if (state[2] == 0) {
                        runCommand(state[15]);

                        // Items 14, 17 and 28 switch to command 3 in phase 3 and return, skipping
                        // the turn check and the clearing of state[15] below.
                        if (state[15] == 14
                                && command != 43
                                && command != 16) {
                            setCommand((byte) 3);
                            Game.phase = 3;
                            WorldMap.setCameraMode(2);
                            cursorShown = true;
                            return;
                        }

                        if (state[15] == 17
                                && command != 32) {
                            setCommand((byte) 3);
                            Game.phase = 3;
                            WorldMap.setCameraMode(3);
                            enabled = true;
                            return;
                        }

                        if (state[15] == 28
                                && command != 33) {
                            setCommand((byte) 3);
                            Game.phase = 3;
                            WorldMap.setCameraMode(3);
                            cursorShown = true;
                            return;
                        }

                        if (state[12] == 1 && command != 16) {
                            if (Game.stepCount >= getTurnCost())
                                setCommand((byte) 1);
                            else
                                setCommand((byte) 3);
                        }

                        // One-shot items are consumed by setting state[15] to -1. Items 14 and 17
                        // reach this only when their command matched the exclusions above.
                        if (state[15] == 5
                                || state[15] == 11
                                || state[15] == 24
                                || state[15] == 102
                                || state[15] == 10
                                || state[15] == 16
                                || state[15] == 22
                                || state[15] == 14
                                || state[15] == 17) {
                            state[15] = -1;
                        }
                    }

                    break;
                case 3:
                    setCommand((byte) 18);
                    break;
                case 9:
                    setCommand((byte) 19);
                    break;
                case 15:
                    setCommand((byte) 22);
                    break;
                case 20:
                case 26:
                    WorldMap.stopTimer();
                    setCommand((byte) 24);
                    break;
                case 21:
                    setCommand((byte) 21);
                    break;
                case 27:
                    setCommand((byte) 28);
                    break;
                case 32:
                    Game.setOverlay(6);
                    WorldMap.stopTimer();
                    setCommand((byte) 24);
                    break;
                default:
                    break;
            }
        }

        if (state[9] == 1) {
            if (state[20] == 0) {
                switch (state[15]) {
                    case 12:
                        if (Game.stepCount < getTurnCost())
                            if (state[12] == 1)
                                setCommand((byte) 3);
                            else
                                setCommand((byte) 1);
                        else
                            setCommand((byte) 1);

                        break;
                    default:
                        break;
                }
            }

            // state[20] counts down on every call while state[9] is 1, and item 12 acts only when
            // it reads 0. As a byte it keeps falling below zero and wraps, reaching 0 again after
            // 256 calls.
            state[20]--;
        }
    }

    /**
     * Removes this actor and any target marker, resets shared shot and target state, and picks the
     * next screen unless screen 18 or 19 is current.
     */
    private void finishAction(boolean returnToMainMenu) {
        WorldMap.removeActor(index);

        if (targetMarker != null) {
            if (Game.currentUnit != null)
                Game.currentUnit.state[15] = -1;

            WorldMap.removeActor(targetMarker.index);
            targetMarker = null;
        }

        if (mode == 14) {
            Game.trackedShot = null;
            Game.walkerLifetime = 0;
            setCommand((byte) 1);
        }

        if (mode == 5)
            homingActive = false;

        if (kind == 11
                || kind == 20
                || kind == 24
                || kind == 26) {
            Game.pendingShot = null;
            Game.shotFired = false;

            if (Game.paused)
                Game.paused = false;
        }

        if (kind == 23) {
            if (Game.paused)
                Game.paused = false;
        }

        // The active worm returns to command 1 unless both velocity components of this actor are
        // nonzero.
        if (Game.currentUnit != null) {
            boolean stillMoving = velocityX != 0 && velocityY != 0;

            if (!stillMoving)
                Game.currentUnit.setCommand((byte) 1);
        }

        if (Game.getBattleState() != 18 && Game.getBattleState() != 19) {
            // true leads to screen 0 and false to screen 2.
            if (returnToMainMenu)
                Game.nextScreen = 0;
            else
                Game.nextScreen = 2;

            WorldMap.setCameraMode(4);
        }
    }

    // Moves every other actor of the range below the camera limit and sets flag bits 16 and 24.
    static void parkOtherWorms() {
        for (int i = 0; i < 6; i++) {
            if (Game.currentUnit.index != WorldMap.actors[WorldMap.actorRangeStart + i].index) {

                // The actor is placed 96 pixels below waterLineY, in 16.16 fixed point. This
                // needs a non-null Game.currentUnit and six actors from actorRangeStart.
                WorldMap.actors[WorldMap.actorRangeStart + i].posY = (WorldMap.waterLineY << 16) + (96 << 16);
                WorldMap.actors[WorldMap.actorRangeStart + i].flags = WorldMap.actors[WorldMap.actorRangeStart + i].flags | 16;
                // 24 already contains 16, so the net effect is flags | 24, setting bits 8 and 16.
                WorldMap.actors[WorldMap.actorRangeStart + i].flags = WorldMap.actors[WorldMap.actorRangeStart + i].flags | 24;
            }
        }

    }

    /**
     * At most six relocations happen, since placedCount starts at 0 and the method stops once it
     * exceeds 5. It also stops if the camera center is blocked.
     */
    final void placeParkedWorm() {
        if (this.isBlocked(WorldMap.cameraCenterX << 16, WorldMap.cameraCenterY << 16))
            return;

        if (placedCount > 5) return;

        int parkedIndex = -1;

        for (int i = 0; i < 6; i++) {
            // Any actor with bit 16 qualifies, because the first test implies the second.
            if (((WorldMap.actors[WorldMap.actorRangeStart + i].flags & 24) == 24)
                    || ((WorldMap.actors[WorldMap.actorRangeStart + i].flags & 16) == 16)) {
                // The actor's index field serves as the array slot for the writes below.
                parkedIndex = WorldMap.actors[WorldMap.actorRangeStart + i].index;
                break;
            }
        }

        if (parkedIndex != -1) {
            placedCount++;
            WorldMap.actors[parkedIndex].posX = (WorldMap.cameraCenterX << 16);
            WorldMap.actors[parkedIndex].posY = (WorldMap.cameraCenterY << 16);
            WorldMap.actors[parkedIndex].moveTo(WorldMap.cameraCenterX << 16, WorldMap.cameraCenterY << 16);
            // Clears bits 16 and 8, undoing parkOtherWorms.
            WorldMap.actors[parkedIndex].flags = WorldMap.actors[parkedIndex].flags & ~16;
            WorldMap.actors[parkedIndex].flags = WorldMap.actors[parkedIndex].flags & ~24;
            WorldMap.actors[parkedIndex].velocityX = 0;
            WorldMap.actors[parkedIndex].velocityY = 0;
            WorldMap.actors[parkedIndex].setCommand((byte) 7);
        }
    }

    private void applyInput() {
        if (this.index != Game.activeIndex)
            return;

        // Weapon 24 (phase 13): left and right move the pick to the nearest unit on that side, and
        // fire sends the reviver (command 29) to the unit picked.
        if (Game.phase == 13 && state[12] == 1 && command == 3) {
            Actor next = Input.isPressed(2052) ? WorldMap.findNeighbourActor(1) : Input.isPressed(8200) ? WorldMap.findNeighbourActor(0) : null;
            if (next != null) {
                reviveTarget = next;
                WorldMap.followActor(next.index);
            } else if (Input.isPressed(4112)) {
                focusX = reviveTarget.posX >> 16;
                focusY = reviveTarget.posY >> 16;
                releaseSlot();
                setCommand((byte) 29);
            }
            controlBits = 0;
            return;
        }

        boolean inputAllowed = false;
        boolean shouldEndTurn = false;

        if (state[12] == 1 && Game.phase == 3) {
            inputAllowed = true;
        } else if (this == WorldMap.actorByHandle(WorldMap.followSlot) && Game.phase == 2 || Game.phase == 5 && WorldMap.freePlay) {
            state[9] = 0;
            shouldEndTurn = true;
        }

        // Input goes on only when exactly one of the two conditions held, or when paused with
        // state[12] == 1. Otherwise it is discarded.
        if (inputAllowed == shouldEndTurn && (!Game.paused || state[12] != 1)) {
            controlBits = 0;
            return;
        }

        if (controlBits == 0) {
            if (command == 2) {
                setCommand((byte) 0);
                return;
            }

            if (command == 1 || command == 3)
                Game.idleFrames++;

            return;
        }

        state[21] = 0;
        Game.idleFrames = 0;

        // Bits: 1 left, 2 right, 4 and 8 the two keys, 0x10 fire, 0x40 up, 0x80 down. 0x20 is the
        // fire press read in processCommand.
        boolean left = (controlBits & 1) != 0;
        boolean right = (controlBits & 2) != 0;
        boolean up = (controlBits & 0x40) != 0;
        boolean down = (controlBits & 0x80) != 0;
        boolean key1 = (controlBits & 4) != 0;
        boolean key2 = (controlBits & 8) != 0;

        // In this mode left and right only turn the actor, and both keys are ignored.
        if (Game.gameMode == 1 && Game.playerMode == 2) {
            if (left || right) {
                setDirection(left ? -1 : 1);
                left = right = false;
            }

            key1 = key2 = false;
        }

        // Opposing inputs held together drop the frame and leave controlBits as it was.
        if (left && right || key1 && key2 || up && down)
            return;

        // Fire is refused while state[15] is 8 or 34 or the command is 27 or 34. Clearing
        // controlBits makes one press fire once.
        if (!Game.paused && (controlBits & 0x10) != 0 && state[15] != 8 && state[15] != 34 && command != 27 && command != 34) {
            controlBits = 0;

            if (state[15] == 29) {
                bombardmentActive = true;
                setCommand((byte) 0);

                Actor marker = WorldMap.spawnActor(28);

                marker.posX = 0;
                // 100 << 18 is 400 pixels in 16.16 fixed point.
                marker.posY = 100 << 18;
                marker.flags = marker.flags & ~0x20;
                Game.dialogOpen = false;

                WorldMap.followActor(marker.index);
                releaseSlot();

                return;
            }

            if (Game.canUseItem(state[15])) {
                Input.clearPressed();
                Game.setOverlay(9);
            }

            if (state[15] == 30) {
                setCommand((byte) 5);
                return;
            } else {
                setCommand((byte) 4);
                return;
            }
        } else {
            if (down || up) {
                if (state[15] != 6 && state[15] != 29)
                    if (!cursorShown)
                        switch (command) {
                            case 1:
                            case 3:
                            case 5:
                            case 24:
                                if (!Game.paused && Game.isAimed(state[15])) {
                                    if (state[15] == 26) {
                                        // Items 26 and 32 change intParams[5] by a quarter unit (1
                                        // << 14) at most once per more than 8 ticks of Game.tick,
                                        // tracked in intParams[8]. Item 26 stays within 1 << 14..3
                                        // << 14.
                                        if (up && intParams[5] < 3 << 14) {
                                            int step = 1 << 14;

                                            if (Game.tick - intParams[8] > 8) {
                                                intParams[5] += step;
                                                intParams[8] = Game.tick;
                                            }
                                        }

                                        if (down && intParams[5] > 1 << 14) {
                                            int step = 1 << 14;

                                            if (Game.tick - intParams[8] > 8) {
                                                intParams[5] -= step;
                                                intParams[8] = Game.tick;
                                            }
                                        }
                                    } else if (state[15] == 32) {
                                        // These inclusive bounds let item 32 reach 0 and 4 << 14,
                                        // one step past the range of item 26.
                                        if (up && intParams[5] <= 3 << 14) {
                                            int step = 1 << 14;

                                            if (Game.tick - intParams[8] > 8) {
                                                intParams[5] += step;
                                                intParams[8] = Game.tick;
                                            }
                                        }

                                        if (down && intParams[5] >= 1 << 14) {
                                            int step = 1 << 14;

                                            if (Game.tick - intParams[8] > 8) {
                                                intParams[5] -= step;
                                                intParams[8] = Game.tick;
                                            }
                                        }
                                    } else if (state[15] == 20) {
                                        // Item 20 holds intParams[5] at zero.
                                        intParams[5] = 0;
                                        intParams[8] = Game.tick;
                                    } else {
                                        // Other items move 1092 per frame with no rate limit, so
                                        // going from 0 to the 4 << 14 = 65536 cap takes 61 frames
                                        // (60 steps reach 65520). Item 21 rises only below 3 << 14
                                        // and falls only above 2 << 14.
                                        int step = 1092;

                                        if (up && intParams[5] < 4 << 14) {
                                            if (intParams[5] < 3 << 14 && state[15] == 21)
                                                intParams[5] += step;

                                            if (state[15] != 21)
                                                intParams[5] += step;
                                        }

                                        if (down && intParams[5] > 0) {
                                            if (intParams[5] > 2 << 14 && state[15] == 21)
                                                intParams[5] -= step;

                                            if (state[15] != 21)
                                                intParams[5] -= step;
                                        }

                                        if (intParams[5] > 4 << 14)
                                            intParams[5] = 4 << 14;

                                        if (intParams[5] < 0)
                                            intParams[5] = 0;
                                    }
                                }

                                break;
                            default:
                                break;
                        }
            } else if (key1 || key2) {
                // state[5] is the facing set by setDirection (-1 or 1). state[7] becomes 1 when
                // the key matches the facing and 0 when it opposes it.
                if (state[5] == 1 && key1 || state[5] == -1 && key2)
                    state[7] = 1;
                else if (state[5] == 1 && key2 || state[5] == -1 && key1)
                    state[7] = 0;

                setCommand((byte) 9);
                // The left and right bits are cleared so the same flags cannot also trigger
                // walking.
                controlBits = controlBits & ~1 & ~2;

            } else if ((left || right) && !cursorShown) {
                // With the cursor shown the arrows move the cursor, as for up and down above.
                controlBits = controlBits & ~4 & ~8;
                byte oldFacing;

                switch (command) {
                    case 1:
                    case 2:
                    case 3:
                        oldFacing = state[5];
                        setDirection(left ? -1 : 1);

                        // The first press in a new direction only turns and re-animates the
                        // selected unit. A press in the current direction advances.
                        if (oldFacing != state[5]) {
                            if (Game.hasTarget() && attachedEffect != null && attachedEffect.state[1] != -1) {
                                if (state[5] == 1)
                                    attachedEffect.setAnimation(attachedEffect.state[1]);
                                else
                                    attachedEffect.setAnimation(attachedEffect.state[0]);
                            }
                        } else {
                            advance();
                        }

                        break;
                    case 23:
                        // Command 23 accelerates by a quarter pixel per frame, up to 4 pixels per
                        // frame either way. Flag bit 1 tracks facing right.
                        if (left) {
                            velocityX -= 1 << 14;
                            state[5] = -1;
                            flags = flags & ~1;

                            if (velocityX < -4 << 16)
                                velocityX = -4 << 16;
                        } else if (right) {
                            state[5] = 1;
                            flags = flags | 1;
                            velocityX += 1 << 14;

                            if (velocityX > 4 << 16)
                                velocityX = 4 << 16;
                        }

                        break;
                    case 27:
                    case 34:
                        advance();
                        break;
                    default:
                        break;
                }
            }
            Game.idleFrames = 0;
            return;
        }
    }

    /**
     * Finds the closest actor in the worm range, skipping busy ones, the actor at index itself and
     * those with state[12] == 0. Returns 0 when none qualifies, which cannot be told apart from a
     * match in slot 0. Ties keep the earlier slot, and distances are truncated to whole pixels.
     */
    private static int findNearestWorm(int index) {
        int lowest_distance = 999999999;
        int nearest = 0;

        for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; ++i) {
            if (WorldMap.actors[i].isBusy()
                    || i == index
                    || WorldMap.actors[i].state[12] == 0) {
                continue;
            }

            int player_x = WorldMap.actors[index].posX >> 16;
            int player_y = WorldMap.actors[index].posY >> 16;
            int worm_x = WorldMap.actors[i].posX >> 16;
            int worm_y = WorldMap.actors[i].posY >> 16;
            int x_offset = player_x - worm_x;
            int y_offset = player_y - worm_y;
            int distance = (int) Math.sqrt((x_offset * x_offset) + (y_offset * y_offset));

            if (lowest_distance > distance) {
                lowest_distance = distance;
                nearest = i;
            }
        }

        return nearest;
    }

    // The first four table entries hold the sizes of the four weapon groups that follow them.
    private static byte chooseWeapon(int strategy, byte weaponGroup) {
        int[] busyWorms = {-1, -1, -1, -1};
        int busyCount = 0;
        int tableHolds24 = 0;
        byte[] weaponTable = null;

        // A strategy equal to team1Strategy selects Game.weaponTable, and any other value selects
        // the alternate table.
        if (strategy == team1Strategy)
            weaponTable = Game.weaponTable;
        else
            weaponTable = Game.altWeaponTable;

        // The override applies only when reviveAvailable and the chosen table holds 24 anywhere, the four
        // size bytes included.
        if (reviveAvailable) {
            for (int k = 0; k < weaponTable.length; k++) {
                if (weaponTable[k] == 24) {
                    tableHolds24 = 1;
                    break;
                }
            }
        }

        if (tableHolds24 == 1 && reviveAvailable) {
            if (Game.currentUnit.index >= 5 && Game.currentUnit.index <= 8) {
                for (int k = 5; k <= 8; k++) {
                    if (WorldMap.actors[k].isBusy()) {
                        busyWorms[busyCount] = k;
                        busyCount++;
                    }
                }
            } else {
                for (int i = 9; i <= 12; i++) {
                    if (WorldMap.actors[i].isBusy()) {
                        busyWorms[busyCount] = i;
                        busyCount++;
                    }
                }
            }
        }

        // This needs at least two busy actors in the active worm's block (5..8, otherwise 9..12).
        // The first one inside the pixel box 192..1152 by 192..576 forces value 24 and is recorded
        // in targetIndex.
        if (busyCount >= 2 && reviveAvailable) {
            for (int i = 0; i <= busyWorms.length - 1; i++) {
                if (busyWorms[i] != -1) {
                    Actor candidate = WorldMap.actors[busyWorms[i]];

                    if (candidate.posX >= 192 << 16
                            && candidate.posX <= 1152 << 16
                            && candidate.posY >= 192 << 16
                            && candidate.posY <= 576 << 16) {
                        targetIndex = busyWorms[i];
                        return 24;
                    }
                }
            }
        }

        int start_index = 0;
        int end_index = 0;

        // Each group's entries follow the four size bytes in group order, and a group of size zero
        // yields -1.
        switch (weaponGroup) {
            case 1:
                if (weaponTable[0] == 0)
                    return -1;

                start_index = 4;
                end_index = 4 + weaponTable[0] - 1;
                break;
            case 2:
                if (weaponTable[1] == 0)
                    return -1;

                start_index = 4 + weaponTable[0];
                end_index = start_index + weaponTable[1] - 1;
                break;
            case 3:
                if (weaponTable[2] == 0)
                    return -1;

                start_index = 4 + weaponTable[0] + weaponTable[1];
                end_index = start_index + weaponTable[2] - 1;
                break;
            case 4:
                if (weaponTable[3] == 0)
                    return -1;

                start_index = 4 + weaponTable[0] + weaponTable[1] + weaponTable[2];
                end_index = start_index + weaponTable[3] - 1;
                break;
        }

        // The range is widened by one entry on each side and scaled by 1000 before the truncating
        // division, and a result one below start or one above end is folded back onto the end
        // entry. Example: sizes {2,3,0,1}, group 2 spans entries 6..8, so the draw covers
        // 5000..9000 and 5 or 9 become 6 or 8.
        int random_weapon = Game.randomRange((start_index - 1) * 1000, (end_index + 1) * 1000) / 1000;

        if (random_weapon == start_index - 1)
            random_weapon = start_index;

        if (random_weapon == end_index + 1)
            random_weapon = end_index;

        return weaponTable[random_weapon];
    }

    private static boolean isSafeTile(int tileID) {
        switch (tileID) {
            case 0:
                return true;
            case 1:
            case 5:
                return true;
            case 7:
            case 11:
            case 13:
            case 17:
            case 18:
            case 19:
            case 25:
                return true;
            default:
                return false;
        }

    }

    private boolean collidesWithAny(int x, int y) {
        // Scans markerCount - 1 slots from markerActorIndex and returns on the first actor
        // canTarget accepts.
        for (int index = WorldMap.markerActorIndex; index < WorldMap.markerCount + WorldMap.markerActorIndex - 1; index++) {
            Actor actor = WorldMap.actors[index];
            if (canTarget(actor, x, y))
                return true;
        }

        return false;
    }

    // Checks nine points above the given one, five pixels apart, for empty tiles.
    private static boolean isPathClear(int x, int y) {
        // The start point itself is not tested. Samples run from 5 to 45 pixels above it.
        for (int i = 0; i <= 8; i++) {
            y -= 5 << 16;
            int tile = WorldMap.getPixelAt(x >> 16, y >> 16);

            if (tile != 0)
                return false;
        }

        return true;
    }

    /**
     * spawnTable holds three 7-int records. Entry 1 plus entries 3 and 5 bound an x span, and
     * entry 2 is a y limit. Returns true when the actor is strictly inside a span and its y is
     * below that limit.
     */
    private static boolean isOnDecorator(int index) {
        int wx = WorldMap.actors[index].posX >> 16;
        int wy = WorldMap.actors[index].posY >> 16;

        for (int k = 0; k < 3; k++) {
            if ((wx > WorldMap.decorationInfo[1 + k * 7] + WorldMap.decorationInfo[3 + k * 7]
                    && wx < WorldMap.decorationInfo[1 + k * 7] + WorldMap.decorationInfo[5 + k * 7])
                    && (wy < WorldMap.decorationInfo[2 + k * 7])) {

                System.out.println("PlayerOnDecorator returning TRUE ");
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the two x positions lie strictly on opposite sides of a record's span, in
     * either order. y is not considered.
     */
    private static boolean isDecoratorBetween(int index1, int index2) {
        int w1 = WorldMap.actors[index1].posX >> 16;
        int w2 = WorldMap.actors[index2].posX >> 16;

        for (int k = 0; k < 3; k++) {
            if ((w1 < WorldMap.decorationInfo[1 + k * 7] + WorldMap.decorationInfo[3 + k * 7])
                    && (w2 > WorldMap.decorationInfo[1 + k * 7] + WorldMap.decorationInfo[5 + k * 7])) {

                System.out.println("AnyDecoratorInBt returning TRUE for current worm");
                return true;
            } else if ((w2 < WorldMap.decorationInfo[1 + k * 7] + WorldMap.decorationInfo[3 + k * 7])
                    && (w1 > WorldMap.decorationInfo[1 + k * 7] + WorldMap.decorationInfo[5 + k * 7])) {
                return true;
            }
        }

        return false;
    }

	// 为 Game.currentUnit 选择目标并决定行为 (state[15] / state[0])
	private static void decideMove(int strategy) {
		lastUnitX = 0;
		lastUnitY = 0;
		switch (strategy) {

			case 0: {
				// [1] 确定目标
				targetIndex = findNearestWorm(Game.currentUnit.index);

				// [2] 计算与目标的距离 (像素)
				int dx = Game.currentUnit.posX - WorldMap.actors[targetIndex].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[targetIndex].posY;
				// Both deltas are 16.16 and are shifted down to whole pixels before squaring, so
				// the result is in pixels and the squares stay within int. Squaring raw 16.16
				// values would overflow from one pixel up. Example: dx = 3<<16 and dy = 4<<16 give
				// a distance of 5.
				int distance = (int)Math.sqrt((dx>>16) * (dx>>16) + (dy>>16) * (dy>>16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, targetIndex)) {

					// [3] 距离判定 (距离 < aimRange)
					if (distance < aimRange) {
						cameraLocked = false;
						chosenWeapon = chooseWeapon(strategy, (byte)1);
						Game.currentUnit.state[15] = chosenWeapon;

						// Action 24 never approaches, even in range.
						if (chosenWeapon == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						// [4] 根据目标相对位置选方向
						if (Game.currentUnit.posX > WorldMap.actors[targetIndex].posX) {
							controlBits = 1;
						} else {
							controlBits = 2;
						}
						Game.currentUnit.state[0] = 44;
						break;
					}

					// [5] 距离 >= aimRange
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				chosenWeapon = chooseWeapon(strategy, (byte)2);
				Game.currentUnit.state[15] = chosenWeapon;
				Game.currentUnit.state[0] = 46;
				break;
			}

			case 1: {
				// [1] 轮询 cycleSlots[] 找第一个 !isBusy() 的候选
				targetIndex = -1;
				for (int i = 0; i < cycleSlots.length; i++) {
					if (!WorldMap.actors[cycleSlots[i]].isBusy()) {
						targetIndex = cycleSlots[i];
						break;
					}
				}

				// [2] 计算距离
				if (targetIndex == -1) targetIndex = findNearestWorm(Game.currentUnit.index);
				int dx = Game.currentUnit.posX - WorldMap.actors[targetIndex].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[targetIndex].posY;
				int distance = (int)Math.sqrt((dx>>16) * (dx>>16) + (dy>>16) * (dy>>16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, targetIndex)) {

					// [3] 距离判定 (距离 < shortRange)
					if (distance < shortRange) {
						cameraLocked = false;
						chosenWeapon = chooseWeapon(strategy, (byte)1);
						Game.currentUnit.state[15] = chosenWeapon;

						if (chosenWeapon == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						// [4] 根据目标相对位置选方向
						if (Game.currentUnit.posX > WorldMap.actors[targetIndex].posX) {
							controlBits = 1;
						} else {
							controlBits = 2;
						}
						Game.currentUnit.state[0] = 44;
						break;
					}

					// [5] 距离 >= shortRange
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				chosenWeapon = chooseWeapon(strategy, (byte)2);
				Game.currentUnit.state[15] = chosenWeapon;
				Game.currentUnit.state[0] = 46;
				break;
			}

			case 2: {
				// [1] 轮询 WorldMap.actorRangeStart..4, 找第一个 !isBusy() 且 45 像素内有其他空闲单位的候选
				targetIndex = -1;
				for (int i = WorldMap.actorRangeStart; i < 5; i++) {
					Actor a1 = WorldMap.actors[i];
					if (a1.isBusy()) continue;

					boolean hasOverlap = false;
					for (int j = WorldMap.actorRangeStart; j < 5; j++) {
						Actor a2 = WorldMap.actors[j];
						if (j == i || a2.isBusy()) continue;

						int dx1 = (a1.posX >> 16) - (a2.posX >> 16);
						int dy1 = (a1.posY >> 16) - (a2.posY >> 16);
						int dist1 = (int)Math.sqrt(dx1 * dx1 + dy1 * dy1);

						if (dist1 < 45) {
							hasOverlap = true;
							break;
						}
					}

					if (hasOverlap) {
						targetIndex = i;
						break;
					}
				}

				// [2] 若未找到, 用 WorldMap.nextTargetSlot 轮询
				if (targetIndex == -1) {
					int found = -1;
					int tries = 5 - WorldMap.actorRangeStart;
					if (WorldMap.nextTargetSlot == 5) {
						WorldMap.nextTargetSlot = WorldMap.actorRangeStart;
					}
					while (WorldMap.nextTargetSlot < 5 && tries-- > 0) {
						if (!WorldMap.actors[WorldMap.nextTargetSlot].isBusy()) {
							found = WorldMap.nextTargetSlot;
							break;
						}
						if (WorldMap.nextTargetSlot == 4) {
							WorldMap.nextTargetSlot = WorldMap.actorRangeStart - 1;
						}
						WorldMap.nextTargetSlot++;
					}
					WorldMap.nextTargetSlot++;
					targetIndex = found;
				}

				if (targetIndex == -1) targetIndex = findNearestWorm(Game.currentUnit.index);
				int dx = Game.currentUnit.posX - WorldMap.actors[targetIndex].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[targetIndex].posY;
				int distance = (int)Math.sqrt((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, targetIndex)) {
					if (distance < aimRange) {
						cameraLocked = false;
						chosenWeapon = chooseWeapon(strategy, (byte)1);
						Game.currentUnit.state[15] = chosenWeapon;

						if (chosenWeapon == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						if (Game.currentUnit.posX > WorldMap.actors[targetIndex].posX) {
							controlBits = 1;
						} else {
							controlBits = 2;
						}

						Game.currentUnit.state[0] = 44;

						break;
					}

					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;

				}

				if (distance > throwRange) {
					chosenWeapon = chooseWeapon(strategy, (byte)3);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				chosenWeapon = chooseWeapon(strategy, (byte)2);
				Game.currentUnit.state[15] = chosenWeapon;
				Game.currentUnit.state[0] = 46;
				break;
			}

			case 3: {
				targetIndex = -1;
				// [1] 分支: Game.currentUnit.index 在 5-8 范围
				if (Game.currentUnit.index > 4 && Game.currentUnit.index < 9) {

					// [A1] 统计 cycleSlots[] 中忙碌的单位, 记下最后一个空闲的
					int id = Game.currentUnit.index;
					int count = 0;
					int lastFree = -1;

					for (int i = 0; i < cycleSlots.length; i++) {
						if (WorldMap.actors[cycleSlots[i]].isBusy()) {
							count++;
						} else {
							lastFree = cycleSlots[i];
						}
					}

					// With exactly three busy entries, the one free entry is taken directly.
					if (count == 3) {
						// 只有1个可用, 直接选
						targetIndex = lastFree;
					} else {
						// [A2] ID=5..6 选模式 1
						if (id == 5 || id == 6) {
							for (int i = 0; i < cycleSlots.length; i++) {
								if (!WorldMap.actors[cycleSlots[i]].isBusy() &&
										GameConstants.slotClaimsA[i] != 2) {
									GameConstants.slotClaimsA[i] = 1;
									targetIndex = cycleSlots[i];
									break;
								}
							}
						}

						// [A3] ID=7..8 选模式 2
						if (id == 7 || id == 8) {
							for (int i = 0; i < cycleSlots.length; i++) {
								if (!WorldMap.actors[cycleSlots[i]].isBusy() &&
										GameConstants.slotClaimsA[i] != 1) {
									GameConstants.slotClaimsA[i] = 2;
									targetIndex = cycleSlots[i];
									break;
								}
							}
						}
					}
				} else {

					// [B1] 统计 cycleSlots[] 中忙碌的单位, 记下最后一个空闲的
					int id = Game.currentUnit.index;
					int count = 0;
					int lastFree = -1;

					for (int i = 0; i < cycleSlots.length; i++) {
						if (WorldMap.actors[cycleSlots[i]].isBusy()) {
							count++;
						} else {
							lastFree = cycleSlots[i];
						}
					}

					if (count == 3) {
						targetIndex = lastFree;
					} else {
						// Any index outside 5..8 lands here, but only 9 to 12 pick a candidate,
						// through slotClaimsB.
						if (id == 9 || id == 10) {
							for (int i = 0; i < cycleSlots.length; i++) {
								if (!WorldMap.actors[cycleSlots[i]].isBusy() &&
										GameConstants.slotClaimsB[i] != 2) {
									GameConstants.slotClaimsB[i] = 1;
									targetIndex = cycleSlots[i];
									break;
								}
							}
						}

						if (id == 11 || id == 12) {
							for (int i = 0; i < cycleSlots.length; i++) {
								if (!WorldMap.actors[cycleSlots[i]].isBusy() &&
										GameConstants.slotClaimsB[i] != 1) {
									GameConstants.slotClaimsB[i] = 2;
									targetIndex = cycleSlots[i];
									break;
								}
							}
						}
					}
				}

				if (targetIndex == -1) targetIndex = findNearestWorm(Game.currentUnit.index);
				int dx = Game.currentUnit.posX - WorldMap.actors[targetIndex].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[targetIndex].posY;
				int distance = (int)Math.sqrt((dx>>16)*(dx>>16) + (dy>>16)*(dy>>16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, targetIndex)) {
					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, targetIndex)) {
					if (distance < aimRange) {
						cameraLocked = false;
						chosenWeapon = chooseWeapon(strategy, (byte)1);
						Game.currentUnit.state[15] = chosenWeapon;

						if (chosenWeapon == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						if (Game.currentUnit.posX > WorldMap.actors[targetIndex].posX) {
							controlBits = 1;
						} else {
							controlBits = 2;
						}

						Game.currentUnit.state[0] = 44;
						break;
					}

					chosenWeapon = chooseWeapon(strategy, (byte)2);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (distance > throwRange) {
					chosenWeapon = chooseWeapon(strategy, (byte)3);
					Game.currentUnit.state[15] = chosenWeapon;
					Game.currentUnit.state[0] = 46;
					break;
				}

				chosenWeapon = chooseWeapon(strategy, (byte)2);
				Game.currentUnit.state[15] = chosenWeapon;
				Game.currentUnit.state[0] = 46;
				break;
			}
		}
	}


	static void resetFlags() {
		controlBits = 0;
	}

	/** 读取按键, 写入 controlBits */
	final void readInput() {
		if (Game.inputLocked) return;

		// bit0
		if (Input.isHeld(2052)) {
			controlBits |= 1;
		} else {
			controlBits &= ~1;
		}
		// bit1
		if (Input.isHeld(8200)) {
			controlBits |= 2;
		} else {
			controlBits &= ~2;
		}
		if (Input.isHeld(513)) {
			controlBits |= 64;
		}
		if (Input.isHeld(32770)) {
			controlBits |= 128;
		}
		// The press bits are skipped during commands 23 and 25 and while 65536 is pressed too.
		if (Input.isPressed(256)
				&& command != 23
				&& command != 25
				&& !Input.isPressed(65536)) {
			controlBits |= 4;
		}
		if (Input.isPressed(1024)
				&& command != 23
				&& command != 25
				&& !Input.isPressed(65536)) {
			controlBits |= 8;
		}

		if (Input.isPressed(4112) && !Game.cutscene && state[15] != -1 && Game.gameState == 2) {
			if (Game.activeDialog != null && !Game.dialogOpen) {
				controlBits |= 512;
			} else if (command == 4 || command == 24 || command == 25) {
				controlBits |= 32;
			} else {
				controlBits |= 16;
				// Fire with the cursor shown aims the targeted weapons at the cursor, in pixels.
				if (cursorShown) {
					focusX = WorldMap.cameraCenterX;
					focusY = WorldMap.cameraCenterY;
				}
			}
		}

		// Game.fuseSeconds 在 1..5 之间循环
		if (Input.isPressed(262144)
				&& state[9] == 0
				&& command == 3
				&& Game.hasFuse(state[15])
				&& WorldMap.followSlot == Game.activeIndex
				&& state[15] != 31) {
			Game.fuseSeconds++;
			if (Game.currentUnit != null) {
				Game.currentUnit.state[22] = 40;
			}
			// Wraps 6 back to 1.
			if (Game.fuseSeconds > 5) {
				Game.fuseSeconds = 1;
			}
		}
	}

	/** 按 state[5] 水平移动一步 */
	private void advance() {
		// 131072 is 2<<16, so each unit of state[5] moves 2 pixels. Under command 24 with
		// intParams[5] of at least 0.5 (32768), the step doubles to 4 pixels.
		int stepX = 131072 * state[5];
		if (command == 24 && intParams[5] >= 32768) {
			stepX <<= 1;
		}
		int moveResult;
		if (command == 24 && state[15] == 20) {
			moveResult = slideAlongX(0, posX, posY);
		} else {
			moveResult = slideAlongX(stepX, posX, posY);
		}
		// No ground was found below. Under command 24 this returns before tryMoveTo, so the actor
		// does not move. Otherwise it switches to 7 or 23 by state[14] and still moves.
		if (moveResult == -1) {
			if (command == 24) {
				setCommand((byte) 0);
				return;
			} else {
				if (state[14] == 0) {
					setCommand((byte) 7);
				} else {
					setCommand((byte) 23);
				}
			}
		}
		// Every active kind-9 actor reachable at the current position receives interaction 0
		// before the state change.
		if (moveResult == 1) {
			if (command != 2 && command != 24) {
				setCommand((byte) 2);
			}
			for (int idx = 0; idx < WorldMap.activeActorCount; idx++) {
				if (WorldMap.actorActiveFlags[idx] == 1) {
					if (WorldMap.actors[idx].kind == 9 && this.canTarget(WorldMap.actors[idx], this.posX, this.posY)) {
						this.applyInteraction(WorldMap.actors[idx], 0);
					}
				}
			}
			Game.changeState(5);
		} else if (command == 2 || command == 3) {
			setCommand((byte) 0);
		}
		// intParams[0..1] hold the position computed by the slide.
		tryMoveTo(intParams[0], intParams[1]);
	}

	/** 水平碰撞检测+上坡处理, 结果写入 state[6] */
	private int slideAlongX(int dx, int x, int y) {
		intParams[0] = x;
		intParams[1] = y;
		int nx = intParams[0] + dx;
		int ny = intParams[1];
		int step = 65536;
		if (isBlocked(nx, ny)) {
			for (int k = 0; k < 4; k++) {
				ny -= step;
				if (!isBlocked(nx, ny)) {
					intParams[0] = nx;
					intParams[1] = ny;
					if (k > 0) {
						state[6] = 1;
					}
					return 1;
				}
			}
			return 0;
		} else {
			for (int k = 0; k < 8; k++) {
				if (isBlocked(nx, ny + step)) {
					intParams[0] = nx;
					intParams[1] = ny;
					// -1 marks a descent whose next step also has no ground directly below.
					if (k > 0 && !isBlocked(nx + dx, ny + (step << 1))) {
						state[6] = -1;
					} else {
						state[6] = 0;
					}
					return 1;
				}
				ny += step;
			}
			intParams[0] = nx;
			return -1;
		}
	}

	/** 与 slideAlongX 相同的水平碰撞检测, 结果写入 state[1] */
	private int slideShotAlongX(int dx, int x, int y) {
		intParams[0] = x;
		intParams[1] = y;
		int nx = intParams[0] + dx;
		int ny = intParams[1];
		int step = 65536;
		if (isBlocked(nx, ny)) {
			for (int k = 0; k < 4; k++) {
				ny -= step;
				if (!isBlocked(nx, ny)) {
					intParams[0] = nx;
					intParams[1] = ny;
					if (k > 0) {
						state[1] = 1;
					}
					return 1;
				}
			}
			return 0;
		} else {
			for (int k = 0; k < 8; k++) {
				if (isBlocked(nx, ny + step)) {
					intParams[0] = nx;
					intParams[1] = ny;
					if (k > 0 && !isBlocked(nx + dx, ny + (step << 1))) {
						state[1] = -1;
					} else {
						state[1] = 0;
					}
					return 1;
				}
				ny += step;
			}
			intParams[0] = nx;
			return -1;
		}
	}

	/**
	 * 碰撞检测: 委托给 canTarget(terrainActor)
	 */
	final boolean isBlocked(int x, int y) {
		return canTarget(WorldMap.terrainActor, x, y);
	}

	/** 更新坐标, 边界穿越处理 */
	final boolean tryMoveTo(int nx, int ny) {
		// Falling past the world bottom, or leaving 0..WorldMap.trueSizeX horizontally, retreats the actor
		// and still reports success.
		if (ny >= WorldMap.trueSizeY << 16) {
			handleRetreat();
			return true;
		} else {
			// 3670016 is 56<<16 and 2097152 is 32<<16, so this fires once ny is 24 pixels or more
			// below waterLineY.
			if (ny >= (WorldMap.waterLineY << 16) + 3670016 - 2097152) {
				// Actors with flag 32768 are removed here and true is returned. Every other actor
				// only gets command 14 and still moves below.
				if ((flags & 32768) != 0) {
					WorldMap.removeActor(index);
					return true;
				}
				setCommand((byte) 14);
			}
			if (nx > 0 && nx < WorldMap.trueSizeX << 16) {
				if (isBlocked(nx, ny)) {
					// When blocked, velocity is kept for commands 11 and 12 and reset for all
					// others. The position is left unchanged.
					if (command != 12 && command != 11) {
						resetVelocity();
					}
					if (isBusy()) {
						setCommand((byte) 15);
					}
					return false;
				} else {
					int oldX = posX;
					int oldY = posY;
					posX = nx;
					posY = ny;
					// The map is notified only while state[3] is 0. attachedEffect is then copied
					// onto the local player's new position.
					if (state[3] == 0) {
						WorldMap.checkAreaTriggers(this, oldX, oldY);
					}
					if (attachedEffect != null && this == Game.currentUnit) {
						attachedEffect.posX = posX;
						attachedEffect.posY = posY;
					}
					return true;
				}
			} else {
				handleRetreat();
				return true;
			}
		}
	}

	/** 记录移动目标, 进入流程阶段2 */
	final boolean beginDelayedMove(int x, int y) {
		if (isBlocked(x, y)) {
			return false;
		} else {
			intParams[3] = x;
			intParams[4] = y;
			Game.setPhase(2);
			WorldMap.setCameraMode(3);
			actionStartTime = Input.now();
			releaseSlot();
			setCommand((byte) 16);
			return true;
		}
	}

	/** 发射投射物 */
	private void fireProjectile(int slot, int rate, int speed, int vel, int lane, int base) {
		// Each slot sits 30 pixels further from base, mirrored by strikeDirection.
		int offset = slot * 30;
		int pos = 0;
		int startY = -60;
		// 524288 is 8<<16, so this yields 8 times rate. Example: rate 3 gives 24. The long product
		// keeps the multiply from overflowing before the shift.
		int stepY = (int) (524288L * rate >> 16);
		// The vel argument is overwritten for strikeDirection 1 and -1. For any other value, pos stays 0
		// and vel is used as passed.
		if (strikeDirection == 1) {
			pos = focusX + base - offset;
			vel = -(int) (524288L * speed >> 16);
		} else if (strikeDirection == -1) {
			pos = focusX - base + offset;
			vel = (int) (524288L * speed >> 16);
		}
		// 起点在地图外时沿轨迹推进到地图边缘
		if (strikeDirection == 1) {
			for (; pos > WorldMap.trueSizeX; pos += vel >> 16) {
				startY += stepY >> 16;
			}
		} else {
			for (; pos < 0; pos += vel >> 16) {
				startY += stepY >> 16;
			}
		}
		spawnShot(pos << 16, startY << 16, vel, stepY, (byte) 4, false);
	}


    /**
     * Carries out an issued command once. The actor's position, facing (state[5]) and aim angle
     * (intParams[5]) decide where the spawned actors start and how they move.
     */
    private void runCommand(int command) {
        // state[9] is set just below, so a second call does nothing until something else clears
        // it.
        if(state[9] == 1) {
            return;
        }

        state[20] = 10;

        state[9] = 1;

        Game.needsRefresh = false;

        // The angle is scaled so that 65536 means 180 degrees. For example, the value 32768 that
        // other methods reset it to gives 90 degrees.
        int deg = intParams[5] * 180 >> 16, spd = 0;

        if(command == 30) {
            // Only command 30 gets a random spread of up to 20 degrees either way.
            deg = deg + Game.randomRange(-20, 20);
        }

        spd = Game.getSpeed(command);

        if(Game.isCharged(command)) {
            // The cast to long keeps spd * chargeLevel from overflowing int. With chargeLevel = 5 << 16,
            // as tryStartAction sets it, spd 2000 becomes 2000 * 5 / 100 = 100.
            spd = (int) ((long) spd * chargeLevel >> 16) / 100;
        }

        int sin = Game.sin(deg), cos = Game.cos(deg), launchOffset = launchOffsetFor(command);

        // Only the x parts are multiplied by the facing sign state[5], so a left-facing actor
        // mirrors its aim horizontally but not vertically.
        int dx = state[5] * (int) ((long) launchOffset * sin >> 16), dy = (int) ((long) launchOffset * cos >> 16), dx1 = state[5] * (int) ((long) spd * sin >> 16), dy1 = (int) ((long) spd * cos >> 16);

        int originY = getShadowY();

        int x0 = this.posX + dx, y0 = originY + dy;

        switch(command) {
            case 0: {
                Actor actor = WorldMap.spawnActor(5);
                actor.spawn(5, x0, y0);
                actor.setSpriteBank(3);
                actor.setAnimation(5);

                spawnShot(x0, y0, dx1, dy1, (byte) 0, true);
                break;
            }
            case 1: {
                spawnShot(x0, y0, dx1, dy1, (byte) 1, true);
                break;
            }
            case 4: {
                Actor actor = WorldMap.spawnActor(13);
                // "+" binds tighter than ">>", so the whole sum is cut to whole pixels. 786432 is
                // 12 << 16, so the spawn point is 12 pixels ahead in the facing direction.
                actor.spawn(13, (x0 + dx1 + state[5] * 786432 >> 16) << 16, (y0 + dy1 >> 16) << 16);
                actor.velocityX = 0;
                actor.velocityY = 0;
                actor.bounceY = 16384;
                actor.initDefaults();
                actor.lastActionTime = Input.now();
                actor.state[0] = 1;
                actor.setCommandOnly((byte) 3);
                Game.weaponFired(4);
                break;
            }
            case 5: case 11: {
                if(command == 5) {
                    Game.weaponFired(5);
                    carpetStrike = false;
                } else {
                    Game.weaponFired(11);
                    carpetStrike = true;
                }

                WorldMap.stopTimer();

                // Any earlier target marker is removed before a new one is made, so only one
                // exists.
                if(targetMarker != null) {
                    WorldMap.removeActor(targetMarker.index);
                    targetMarker = null;
                }

                targetMarker = WorldMap.spawnActor(4);
                targetMarker.spawn(4, focusX << 16, focusY << 16);
                targetMarker.setSpriteBank(6);

                cursorShown = true;

                int sin45 = Game.sin(45);
                int cos45 = Game.cos(45);

                // This multiplies by sin/cos in 16.16, so at 45 degrees the factor is 1.0 and y
                // comes out as focusY + 136. Command 11 moves it up 150, to focusY - 14.
                int y = ((focusY + 60) * (int) (((long) sin45 << 16) / cos45) >> 16) + 76;

                if(command == 11) {
                    y -= 150;
                }

                // strikeBombIndex carries over between calls. Every index from its current value up to
                // 4 is fired except 3, and index 3 is always fired last. Once strikeBombIndex has
                // reached 5, only index 3 fires.
                while(strikeBombIndex < 5) {
                    if(3 != strikeBombIndex) {
                        fireProjectile(strikeBombIndex, cos45, sin45, dx1, dy1, y);
                    }

                    strikeBombIndex++;
                }

                fireProjectile(3, cos45, sin45, dx1, dy1, y);
                break;
            }
            case 6: {
                Actor actor = WorldMap.spawnActor(5);
                actor.spawn(5, x0, y0);
                actor.setSpriteBank(3);
                actor.setAnimation(5);

                spawnShot(x0, y0, dx1, dy1, (byte) 5, true);
                Game.weaponFired(6);
                break;
            }
            case 7: {
                spawnShot(x0, y0, dx1, dy1, (byte) 6, true);
                break;
            }
            case 9: {
                stunNearbyUnits((this.posX >> 16) + (state[5] << 1), this.posY >> 16);
                break;
            }
            case 10: {
                Game.lastInputTick = Game.tick;

                Actor actor = WorldMap.spawnActor(11);

                actor.spawn(11, (x0 + dx1 >> 16) << 16, (y0 + dy1 >> 16) << 16);

                WorldMap.stopTimer();
                WorldMap.followActor(actor.index);

                actor.state[2] = 0;

                Game.pendingShot = actor;
                Game.playSound(12);

                Game.weaponFired(10);
                break;
            }
            case 12: case 30: {
                int x = x0, y = y0;

                // With no velocity the line could never leave the world, so it ends before any
                // sound or target change.
                if(dx1 == 0 && dy1 == 0) {
                    break;
                }

                Game.stopSound();

                Game.playSound(3);

                Actor actor2 = WorldMap.spawnActor(5);
                actor2.spawn(5, (Actor.flashOffsetX + WorldMap.cameraWorldX) << 16, (Actor.flashOffsetY + WorldMap.cameraWorldY) << 16);
                actor2.setSpriteBank(3);
                actor2.setAnimation(5);

                // Step along the line until it leaves the world, hits terrain or hits another unit
                cast: while(true) {
                    x += dx1;
                    y += dy1;

                    int x1 = x >> 16, y1 = y >> 16;

                    // Both bounds are inclusive, so x equal to WorldMap.trueSizeX still counts as inside.
                    if((x1 < 0 || x1 > WorldMap.trueSizeX) || (y1 < 0 || y1 > WorldMap.waterLineY)) {
                        break;
                    }

                    if(WorldMap.isBlockedAround(x1, y1, 2, 2, false)) {
                        this.performSkill(command, x1, y1);
                        break;
                    }

                    for(int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {
                        if(WorldMap.actorActiveFlags[i] == 1) {
                            Actor actor = WorldMap.actors[i];

                            // Only other idle units of kind 1 stop the line. A hit acts at the
                            // current step point, not at the unit's position.
                            if(actor != this && (actor.kind == 1)) {
                                if(!actor.isBusy()) {
                                    if(Game.rectOverlapsCell((actor.posX >> 16) + actor.bounds[0], (actor.posY >> 16) + actor.bounds[1], actor.bounds[2] - actor.bounds[0], actor.bounds[3] - actor.bounds[1], x1, y1, 3)) {
                                        this.performSkill(command, x1, y1);
                                        break cast;
                                    }
                                }
                            }
                        }
                    }
                }

                break;
            }
            case 14: {
                if(beginDelayedMove(focusX << 16, focusY << 16)) {
                    targetMarker = WorldMap.spawnActor(4);

                    if(Game.currentUnit.state[12] == 1) {
                        cursorShown = false;
                        targetMarker.spawn(4, focusX << 16, focusY << 16);
                        targetMarker.setSpriteBank(6);
                    }

                    WorldMap.spawnEffectActor((short) index, (byte) 1, (byte) 20, (byte) 1);
                } else {
                    if(Game.currentUnit.state[12] != 1) setAiStep((byte) 41);
                }
                break;
            }
            case 15: {
                applyImpact((x0 >> 16) + (state[5] << 2), y0 >> 16, 12);
                break;
            }
            case 13: {
                spawnShot(x0, y0, dx1, dy1, (byte) 11, true);
                break;
            }
            case 16: {
                Game.lastInputTick = Game.tick;

                Actor actor = WorldMap.spawnActor(11);

                actor.spawn(11, (x0 + dx1 >> 16) << 16, (y0 + dy1 >> 16) << 16);

                WorldMap.stopTimer();
                WorldMap.followActor(actor.index);

                actor.state[2] = 1;

                Game.pendingShot = actor;
                Game.playSound(12);

                Game.weaponFired(16);
                break;
            }
            case 17: {
                // The flag is set inside this branch, so command 17 acts only once while
                // weightDropStarted stays true.
                if(!weightDropStarted) {
                    intParams[3] = focusX << 16;
                    intParams[4] = focusY << 16;

                    Game.setPhase(2);

                    WorldMap.setCameraMode(3);

                    actionStartTime = Input.now();

                    targetMarker = WorldMap.spawnActor(4);
                    targetMarker.spawn(4, focusX << 16, focusY << 16);
                    targetMarker.setSpriteBank(6);

                    cursorShown = false;

                    weightDropStarted = true;

                    Game.weaponFired(17);

                    setCommand((byte) 32);
                }

                break;
            }
            case 18: {
                spawnShot(x0, y0, dx1, dy1, (byte) 14, true);

                Game.savedAngle = deg;
                Game.savedX = x0;
                Game.savedY = y0;

                Game.savedVelX = dx1;
                Game.savedVelY = dy1;

                Game.playSound(3);
                break;
            }
            case 19: {
                spawnShot(x0, y0, dx1, dy1, (byte) 15, true);
                break;
            }
            case 21: {
                int x = x0 + (state[5] << 18);

                applyImpact(x >> 16, y0 >> 16, 16);
                break;
            }
            case 23: {
                Game.lastInputTick = Game.tick;

                Actor actor = WorldMap.spawnActor(23);

                if(actor != null) {
                    int x1 = x0 + dx1 >> 16, y1 = y0 + dy1 >> 16;

                    // focusX and focusY are static, so this overwrites the values every actor
                    // shares, in whole pixels as the other commands read them.
                    focusX = this.posX >> 16;
                    focusY = this.posY >> 16;

                    actor.spawn(23, (x1 << 16) + state[5] * 20, (y1 << 16));
                    actor.velocityX = dx1;
                    actor.velocityY = dy1;

                    WorldMap.stopTimer();
                    WorldMap.followActor(actor.index);

                    Game.pendingShot = actor;

                    shotDelay = 0;
                }

                break;
            }
            case 22: {
                Game.lastInputTick = Game.tick;
                Game.walkerHits = 0;

                Actor actor = WorldMap.spawnActor(24);
                actor.spawn(24, ((x0 + dx1 >> 16) + state[5] * 20) << 16, (y0 + dy1 >> 16) << 16);

                WorldMap.holdTimer();
                WorldMap.followActor(actor.index);

                actor.state[2] = 0;

                Game.pendingShot = actor;

                Game.weaponFired(22);
                break;
            }
            case 27: {
                Game.playSound(6);
                Game.lastInputTick = Game.tick;

                Actor actor = WorldMap.spawnActor(26);
                // When state[0] is 1 the horizontal velocity is reversed before the spawn point is
                // placed.
                actor.spawn(26, (((x0 + (state[0] == 1 ? -dx1 : dx1)) >> 16) << 16), (y0 + dy1 >> 16) << 16);

                WorldMap.holdTimer();
                WorldMap.followActor(actor.index);

                actor.state[2] = 0;

                break;
            }
            case 28: {
                intParams[3] = focusX << 16;
                intParams[4] = focusY << 16;

                Game.setPhase(2);
                WorldMap.setCameraMode(3);

                actionStartTime = Input.now();

                cursorShown = false;

                setCommand((byte) 33);

                Game.weaponFired(28);
                break;
            }
            case 25: {
                spawnShot(x0, y0, dx1, dy1, (byte) 17, true);
                break;
            }
            case 31: {
                WorldMap.spawnActor(15).spawn(15, (x0 + dx1 + state[5] * 786432 >> 16) << 16, (y0 + dy1 >> 16) << 16);
                break;
            }
            default: {
                break;
            }
        }

        // Command 30 skips the timer refresh, the slot release and the step count. Command 14
        // skips the last two. Command 12 skips only the release.
        if(command != 30) {
            refreshTimer();
        }

        if(state[3] != -1 && state[15] != -1 && command != 30 && command != 14 && command != 12) {
            if(Game.teamWeapons[state[3]][state[15]] != -1 && (Game.stepCount == 0 || WorldMap.freePlay)) {
                releaseSlot();
            }
        }

        if(command != 30 && command != 14) {
            if(!Game.noPlanning) {
                Game.stepCount++;
            }
        }

        if(state[15] != -1) {
            // When the current action is no longer available from this group, it is cleared on
            // every idle kind-1 actor in the same group (state[3]) with the same action, and then
            // on this actor itself.
            if(Game.teamWeapons[state[3]][state[15]] == 0) {
                for(int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {
                    if(WorldMap.actorActiveFlags[i] == 1) {
                        Actor actor1 = WorldMap.actors[i];

                        if(actor1 != null) {
                            if(actor1.kind == 1 && !actor1.isBusy()) {
                                if((actor1.state[3] == state[3]) && (actor1.state[15] == state[15])) {
                                    actor1.state[15] = -1;
                                }
                            }
                        }
                    }
                }

                state[15] = -1;
            }
        }
    }

    /**
     * Stuns units inside a 14 x 25 pixel box whose bottom edge is at y. When facing is -1 the box
     * starts 14 pixels left of x, otherwise at x.
     */
    private void stunNearbyUnits(int x, int y) {
        int x1 = x, y1 = (y - 25);

        if(state[5] == -1) {
            x1 = x - 14;
        }

        // Unlike the other scans, this one walks slots from 0 to activeActorCount.
        for(int i = 0; i < WorldMap.activeActorCount; i++) {
            if(WorldMap.actorActiveFlags[i] == 1) {
                Actor actor = WorldMap.actors[i];

                if(actor != this && (actor.kind == 1 || actor.kind == 12 || actor.kind == 13 || actor.kind == 9)) {
                    if(Game.rectsOverlap(x1, y1, 14, 25, (actor.posX >> 16) + actor.bounds[0], (actor.posY >> 16) + actor.bounds[1], actor.bounds[2] - actor.bounds[0], actor.bounds[3] - actor.bounds[1])) {
                        actor.takeHit(8, Game.weaponStats[8][0]);
                    }
                }
            }
        }
    }

    /**
     * Setting the same mode again does nothing. The modes listed clear bit 0x40 of flags, and
     * every other mode sets it.
     */
    final void setMode(int anim) {
        if(animation == anim) {
            return;
        }

        setAnimation(anim);

        switch(anim) {
            case 1: case 4: case 8: case 12:
            case 20: case 21: case 24: case 26: case 27: case 28:
            case 29: case 30: case 31: case 32: case 33: case 34:
            case 35: case 36: case 37: case 39: case 49: case 66:
            case 70: case 71: case 80: case 81: case 85: case 86:
            case 87: {
                flags &= ~0x40;
                break;
            }
            default: {
                flags |= 0x40;
                break;
            }
        }
    }

    private void drawNumber(int number, int x, int y, boolean fontByValue) {
        if(Game.isModal()) {
            return;
        }

        Game.textBuffer.clear();

        // 1000 stands for the default text line. With fontByValue, numbers up to 20 use the small font and
        // larger ids the large one.
        if(number == 1000) {
            Game.textBuffer.setNumber(GameConstants.TEXT_DEFAULT);
        } else {
            Game.textBuffer.setNumber(number);
        }

        if(fontByValue) {
            if(number <= 20) {
                Game.drawText(Game.textBuffer, x, y, 33, Game.fontSmall);
            } else {
                Game.drawText(Game.textBuffer, x, y, 33, Game.fontLarge);
            }
        } else {
            if(!Game.noPlanning)
            Game.drawText(Game.textBuffer, x, y, 33, this.teamFont());
        }
    }

    /**
     * Applies a hit of the given type to this actor. The amount is added to intParams[9]. If the
     * actor is the player, the hit also ends the turn.
     */
    private void handleContact(int type, int amount) {
        // Hits are ignored entirely while screen 18 or 19 is shown.
        if(Game.getBattleState() == 18 || Game.getBattleState() == 19) {
            return;
        }

        if(Game.currentUnit.state[12] == 1 && this.state[12] == 1) {
            Game.playerAlerted = true;
        }

        if(!Game.hitPending) {
            if(!differs(this.state[3], Game.currentUnit.state[3])) {
                if(Game.targetIndex != -1) {
                    // hitPending is set first and turned back off when the player is this actor or
                    // the player is in action 24.
                    Game.hitPending = true;

                    if(Game.currentUnit.index != this.index && Game.currentUnit.state[15] != 24) {
                        if(Game.currentUnit.state[12] == 1 && this.state[12] == 1) {
                            Game.alertFlag = true;
                            Game.alertLevel = 2;
                        } else {
                            Game.alertFlag = false;
                            Game.alertLevel = 2;
                        }
                    } else {
                        Game.hitPending = false;
                    }
                }
            }
        }

        if(this.index == Game.currentUnit.index) {
            if(!Game.paused) {
                if((this.state[15] == 30) || (this.state[15] == 12)) {
                    if(Game.stepCount <= (Game.currentUnit.getTurnCost() - 1)) {
                        releaseSlot();
                        WorldMap.resetTimer();
                    }
                }
            }
        }

        switch(type) {
            case 2: case 8: case 12: case 16: {
                Game.playSound(6);
                break;
            }
        }

        switch(type) {
            case 12: {
                // Type 12 takes half the current health, never less than 1, and exactly 1 on stage
                // 3. For example, health 7 gives 3.
                amount = this.health / 2;

                if(Game.challengeType == 3) {
                    amount = 1;
                }

                if(amount == 0) {
                    amount = 1;
                }

                setMode(38);
                setCommand((byte) 35);
                break;
            }
            case 8: {
                // A type 8 hit on an actor already under command 20 does no damage.
                if(!(this.command == 20)) {
                    setCommand((byte) 20);
                } else {
                    amount = 0;
                }
                break;
            }
        }

        // On stage 4 no hit does damage, whatever the type.
        if(Game.challengeType == 4) {
            amount = 0;
        }

        this.intParams[9] = this.intParams[9] + amount;

        if(Game.currentUnit.index == this.index) {
            if(!WorldMap.freePlay) {
                // Setting stepCount to the turn cost uses up the player's remaining steps.
                Game.stepCount = this.getTurnCost();
                Game.turnEnded = true;

                if(!Game.paused) {
                    Game.setPhase(5);
                    WorldMap.stopTimer();
                }
            }
        }
    }

    private void drawEffects(int x, int y) {
        if(state[9] == 1) {
            if(Game.isCharged(state[15])) {
                return;
            }
        }

        int deg = intParams[5] * 180 >> 16;
        int sin = Game.sin(deg), cos = Game.cos(deg);

        // 4915200 is 75 << 16, so the icon is drawn 75 pixels from the actor along the aim.
        int oX = state[5] * (int) (4915200L * sin >> 16) >> 16, oY = (int) (4915200L * cos >> 16) >> 16;

        int offset = 0;

        if(state[9] == 0) {
            if(command == 4 || command == 40) {
                // This is a ceiling division by 15: one segment per 15 units of chargeLevel. For
                // example, 5 << 16 gives 1 segment and 16 << 16 gives 2.
                int frames = ((chargeLevel >> 16) + 15 - 1) / 15;

                for(int i = 0; i < frames; i++) {
                    Game.sprites[3].getBounds(i + 48, 0, 0);

                    int width = Game.frameBounds[2] - Game.frameBounds[0];

                    int dx = state[5] * (int) ((long) (offset + 983040) * sin >> 16) >> 16;
                    int dy = (int) ((long) (offset + 983040) * cos >> 16) >> 16;

                    Game.sprites[3].drawFrame(i + 48, x + dx, y - 12 + dy, 0);

                    // Each segment moves the next one by three quarters of its width. For example,
                    // a width of 8 moves it 6 pixels.
                    offset += (width * 3 << 16) >> 2;
                }
            }
        }

        if(Game.isAimed(state[15])) {
            if(state[15] != 23) {
                Game.sprites[6].drawFrame(0, (Game.tick / 5) % 4, x + oX, y - 12 + oY, 0);
            }
        }
    }

    /**
     * Types 11 to 14, ends included.
     */
    static boolean isFlyingType(int index) {
        if(index >= 11 && index <= 14) {
            return true;
        }

        return false;
    }

    /**
     * Only the upper end is clamped, to 9. Negative values are stored as given.
     */
    final void setTint(int i) {
        if(i >= 10) {
            i = 9;
        }

        this.tint = i;
    }

    /**
     * Types 0 to 10, ends included. getIconFrame relies on this range for its rows of 11.
     */
    static boolean isBasicType(int index) {
        if(index >= 0 && index <= 10) {
            return true;
        }

        return false;
    }

    /**
     * Returns a sprite frame, or -1 when there is no icon. The default case treats the frames as
     * rows of 11, one per type, so type 3 in state 20 gives 3 + 220 = 223.
     */
    static int getIconFrame(int slotType, int state) {
        if(!isBasicType(slotType)) {
            return -1;
        } else {
            switch(state) {
                case 4: {
                    return 157;
                }
                case 10: case 16: {
                    return 79 + (Game.tick % 3);
                }
                case 30: {
                    return slotType + 112;
                }
                case 7: {
                    return slotType + 135;
                }
                case 1: {
                    return 68 + slotType;
                }
                case 12: {
                    return slotType + 11;
                }
                case 22: {
                    return 182 + Game.tick % 4;
                }
                case 23: {
                    return slotType + 170;
                }
                case 31: {
                    return 108;
                }
                case 19: {
                    return slotType + 209;
                }
                case 25: {
                    return slotType + 221;
                }
                case 18: {
                    return 57 + slotType;
                }
                case 13: {
                    return slotType + 198;
                }
                case 6: {
                    return slotType;
                }
                case -1: case 2: case 3: case 5: case 8: case 9: case 11: case 14: case 15: case 17: case 21:
                case 24: case 26: case 27: case 28: case 29: case 32: case 34: case 102: {
                    return -1;
                }
                default: {
                    return slotType + 11 * state;
                }
            }
        }
    }

    /**
     * While paused the cost is 10000, which is high enough to keep stepCount below it. Action 12
     * costs 2 steps and every other action costs 1.
     */
    final int getTurnCost() {
        if(WorldMap.freePlay) {
            return 10000;
        }

        switch(this.state[15]) {
            case 12: {
                return 2;
            }
            default: {
                return 1;
            }
        }
    }

    // Tries to transition to 'action' if the transition is available
    final boolean issueCommand(byte action) {
        // These resets and the target-marker removal below happen even when the action is
        // refused.
        this.state[14] = 0;
        byte prev = this.state[15];
        byte prevCommand = this.command;
        this.command = 0;
        Game.stepCount = 0;
        // The drops' impact count (rows 13 and 21) starts again too: left over, it would keep
        // applyImpact row 10 from holding the timer between the rifle's two shots.
        Game.comboCount = 0;

        if(Game.canCommand(action)) {
            Game.turnState = 3;
        }

        if(targetMarker != null) {
            WorldMap.removeActor(targetMarker.index);
            targetMarker = null;
        }

        if(Game.teamWeapons[this.state[3]][action] != 0) {
            this.state[15] = action;

            if((prevCommand == 17 || prevCommand == 27) && action != 24) {
                this.command = 1;
            }

            // Another weapon after weapon 24 leaves its pick (phase 13), which keeps the keys from
            // the unit.
            if(Game.phase == 13) {
                Game.setPhase(3);
            }

            switch(this.state[15]) {
                case 0: case 1: {
                    cursorShown = false;
                    break;
                }
                case 2: {
                    this.state[16] = 0;
                    break;
                }
                case 5: case 6: case 11: {
                    focusX = this.posX >> 16;
                    focusY = this.posY >> 16;

                    strikeBombIndex = 0;
                    cursorShown = true;
                    // The cursor starts on the unit; camera mode 0 lets the arrows move it.
                    WorldMap.cameraCenterX = focusX;
                    WorldMap.cameraCenterY = focusY;
                    WorldMap.setCameraMode(0);

                    Game.setPhase(3);
                    break;
                }
                case 7: {
                    cursorShown = false;
                    break;
                }
                case 8: {
                    this.state[14] = 1;
                    break;
                }
                case 13: {
                    cursorShown = false;
                    break;
                }
                case 14: case 17: {
                    if(Game.currentUnit.state[12] == 1) {
                        cursorShown = true;
                    }

                    Game.setPhase(3);
                    WorldMap.setCameraMode(1);
                    break;
                }
                case 19: {
                    Game.turnState = 3;
                    break;
                }
                case 20: {
                    this.intParams[5] = 32768;
                    setMode(70);
                    break;
                }
                case 21: {
                    this.intParams[5] = 32768;
                    break;
                }
                case 24: {
                    if(targetMarker != null) {
                        WorldMap.removeActor(targetMarker.index);
                        targetMarker = null;
                    }

                    cursorShown = true;
                    // The pick starts on the unit itself (applyInput moves it).
                    reviveTarget = this;

                    setCommand((byte) 3);
                    Game.setPhase(13);

                    break;
                }
                case 25: {
                    cursorShown = false;
                    break;
                }
                case 26: {
                    this.intParams[5] = 32768;
                    break;
                }
                case 28: {
                    cursorShown = true;
                    isLocked = true;

                    this.intParams[3] = this.posX >> 16;
                    this.intParams[4] = this.posY >> 16;

                    Game.setPhase(3);
                    WorldMap.setCameraMode(1);
                    break;
                }
                case 32: {
                    this.intParams[5] = 32768;
                    setMode(72);
                    break;
                }
                case 33: {
                    // Actions 33 and 37 put the previous action back, so they only trigger side
                    // effects and leave state[15] as it was.
                    this.state[15] = prev;

                    setCommand((byte) 17);
                    break;
                }
                case 34: {
                    setCommand((byte) 27);
                    break;
                }
                case 35: {
                    setCommand((byte) 34);
                    break;
                }
                case 37: {
                    this.state[15] = prev;
                    Game.skipSound = true;
                    break;
                }
                default: {
                    cursorShown = false;
                    break;
                }
            }

            // Actions with no aiming icon have their angle reset to 90 degrees.
            if(!Game.isAimed(this.state[15])) {
                this.intParams[5] = 32768;
            }

            if(action == 33) {
                WorldMap.fireTriggers((short) 63, this, true);
            } else {
                WorldMap.fireTriggers((short) 63, this, false);
            }

            Game.selectionDirty = true;
            Game.lastEventTime = Input.now();
            Game.setCursor(-1);

            queueWarning();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets a warning mode for actions 21, 15 and 9 while the turn's steps are not yet used up.
     * Nothing is set while key 10252 is held.
     */
    private void queueWarning() {
        if(Input.isHeld(10252)) {
            return;
        }

        if(this.state[15] == 21) {
            if(Game.stepCount < getTurnCost()) {
                setMode(59);
                return;
            }
        } else if(this.state[15] == 15) {
            if(Game.stepCount < getTurnCost()) {
                setMode(63);
                return;
            }
        } else if(this.state[15] == 9) {
            if(Game.stepCount < getTurnCost()) {
                setMode(42);
                return;
            }
        }
    }

    final boolean tryStartAction(byte action) {
        if(!Game.isWeaponId(action)) {
            return false;
        }

        switch(action) {
            case 0: case 1: case 7: case 13: case 19: case 25: {
                // The angle is reset to 90 degrees and chargeLevel to 5.0 in 16.16.
                this.intParams[5] = 32768;
                chargeLevel = 327680;
                break;
            }
            default: {
                break;
            }
        }

        return true;
    }

    final boolean isBusy() {
        // The actor is busy only when both bits 0x08 and 0x10 are set, or while it runs command
        // 13, 14 or 15.
        if((flags & 0x18) == 24) {
            return true;
        }

        switch(command) {
            case 14:
            case 13: case 15: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    final boolean isOnScreen() {
        int x = (this.posX >> 16) - WorldMap.cameraWorldX, y = (this.posY >> 16) - WorldMap.cameraWorldY;

        // The comparisons are strict, so an actor exactly on a screen edge counts as off screen.
        if(x > 0 && x < Game.screenWidth) {
            if(y > 0 && y < Game.screenHeight) {
                return true;
            }
        }

        return false;
    }

    final int getShadowY() {
        // 786432 is 12 << 16, so this is 12 pixels above posY.
        return this.posY - 786432;
    }

    final void setDirection(int dir) {
        this.state[5] = (byte) dir;

        // Bit 0 of flags mirrors the facing and is set only when the facing is 1.
        if(this.state[5] == 1) {
            this.flags |= 1;
        } else {
            this.flags &= ~1;
        }
    }

    private void refreshTimer() {
        updateTimer(this.state[15]);
    }

   private void updateTimer(int action) {
      if (WorldMap.freePlay) {
         Game.setBattleState(5);
      } else {
         switch(action) {
         case 0:
         case 2:
         case 3:
         case 4:
         case 6:
         case 9:
         case 15:
         case 18:
         case 21:
         case 30:
         case 102:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 6000L;
            break;
         case 1:
         case 7:
         case 13:
         case 19:
         case 25:
            WorldMap.holdTimer();
            // fuseSeconds is converted to milliseconds.
            WorldMap.timerGrace = Game.fuseSeconds * 1000;
            break;
         case 10:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 11:
         case 32:
            Game.setBattleState(5);
            break;
         case 12:
            // The first shot's hit holds the timer (applyImpact row 10): the second shot may follow
            // within the same 6 s. The slot is released and the timer paused only near the end of
            // the turn budget, and never on the last turn.
            WorldMap.timerGrace = 6000L;
            if (Game.stepCount >= this.getTurnCost() - 1 && !Game.lastTurn) {
               this.releaseSlot();
               WorldMap.holdTimer();
               WorldMap.timerGrace = 6000L;
            }
            break;
         case 14:
         case 17:
         case 28:
            return;
         case 16:
            WorldMap.holdTimer();
            // Also stores WorldMap.timerRemaining into Game.savedTimerMs, and the grace takes that
            // same value.
            WorldMap.timerGrace = Game.savedTimerMs = (int)WorldMap.timerRemaining;
            break;
         case 20:
         case 26:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 6000L;
            break;
         case 22:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 23:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 27:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 31:
            // Case 31 falls through the empty cases. Every case except 14, 17 and 28 ends at the
            // setBattleState(5) below.
            WorldMap.holdTimer();
         case 5:
         case 8:
         case 24:
         case 29:
         default:
         }

         Game.setBattleState(5);
      }
   }

   /**
    * Outside stage 53 only zero versus non-zero matters. For example, differs(1, 2) is false there
    * but true in stage 53.
    */
   static boolean differs(int a, int b) {
      if (Game.stageId == 53) {
         if (a != b) {
            return true;
         }
      } else {
         if (a == 0 && b != 0) {
            return true;
         }

         if (a != 0 && b == 0) {
            return true;
         }
      }

      return false;
   }

   private Object teamFont() {
      switch(this.state[3]) {
      case 0:
         return Game.teamFont0;
      case 1:
         return Game.teamFont1;
      case 2:
         return Game.teamFont2;
      default:
         return Game.teamFont0;
      }
   }

   private void updateAimAnimation() {
      int anim;
      // Maps heading intParams[5] (0..65535) to modes 27..37; 32768 gives 27 + 5 = 32. The cap
      // only applies from 65536 up.
      if ((anim = 27 + (11 * this.intParams[5] >> 16)) > 37) {
         anim = 37;
      }

      this.setMode(anim);
   }

   /**
    * Decrements the faction's count for slot state[15]; a count of -1 is never decremented. Once
    * the count is 0, other idle kind-1 actors of the same faction drop that slot, whether or not
    * this call did the decrement.
    */
   final void releaseSlot() {
      if (this.state[15] != -1 && Game.teamWeapons[this.state[3]][this.state[15]] != -1) {
         Game.teamWeapons[this.state[3]][this.state[15]]--;
         Game.useItem(this, this.state[15]);
      }

      if (this.state[15] != -1 && Game.teamWeapons[this.state[3]][this.state[15]] == 0) {
         byte slot = this.state[15];

         for(int s = WorldMap.actorRangeStart; s < WorldMap.actorRangeStart + WorldMap.actorRangeCount; ++s) {
            if (WorldMap.actorActiveFlags[s] == 1) {
               Actor other;
               if ((other = WorldMap.actors[s]) != null) {
                  if (other.kind == 1 && !other.isBusy() && other.state[3] == this.state[3] && other.state[15] == slot) {
                     other.state[15] = -1;
                  }
               }
            }
         }
      }

   }

   private static int launchOffsetFor(int action) {
      int boost = 0;
      if (action == 0 || action == 13 || action == 1 || action == 7 || action == 25 || action == 19 || action == 6) {
         // 655360 is 10.0 in 16.16 fixed point.
         boost = 655360;
      }

      return boost;
   }

   final void setFaction(int faction) {
      if (faction == -1) {
         // Index parity picks the faction, so index 5 gives faction 1.
         this.state[3] = (byte)(this.index % 2);
      } else {
         this.state[3] = (byte)faction;
      }

      // state[12] is 1 for every faction except a non-zero one during stage 0.
      this.state[12] = 1;
      if (this.state[3] != 0 && Game.stageId == 0) {
         this.state[12] = 0;
      }

   }

   /**
    * Samples pixel positions until one has ground within the camera limit. A sample that starts
    * inside terrain also needs more than 24 px of clearance. After about 100 failures the level is
    * reset and the actor stays at the last sample.
    */
   private void findSpawnPoint() {
      int x = 0;
      int groundY = 0;
      int found = 0;
      int tries = 0;

      while(found == 0) {
         x = WorldMap.randInt(192, 1152);
         int y = WorldMap.randInt(192, 576);
         this.posX = x << 16;
         this.posY = y << 16;
         if (this.isBlocked(x << 16, y << 16)) {
            if ((groundY = this.findGround(x, y, true)) > 24 && groundY < WorldMap.waterLineY) {
               tries = 0;
               found = 1;
            }
         } else if ((groundY = this.findGround(x, y, false)) < WorldMap.waterLineY) {
            tries = 0;
            found = 1;
         }

         if (tries++ > 100) {
            Game.resetLevel();
            return;
         }
      }

      // The ground distance returned by findGround is used as the y coordinate.
      this.moveTo(x << 16, groundY << 16);
   }

   private void handleRetreat() {
      // In multiplayer the active actor respawns instead of being removed. Other actors only lower
      // placedCount and then go on to removal.
      if (Game.multiplayer) {
         if (this.index != Game.currentUnit.index) {
            --placedCount;
         } else {
            this.findSpawnPoint();
            this.intParams[0] = this.posX;
            this.intParams[1] = this.posY;
            this.tryMoveTo(this.intParams[0], this.intParams[1]);
            this.setCommand((byte)7);
            return;
         }
      }

      this.moveSteps = 0;
      // Flags 8 and 16 exempt the actor from removal.
      if ((this.flags & 24) == 0) {
         if ((this.flags & 0x8000) != 0 || this.command == 15) {
            // The actor is parked 96 px (6291456 = 96 << 16) below the camera limit before
            // removal.
            this.posY = (WorldMap.waterLineY << 16) + 6291456;
            WorldMap.removeActor(this.index);
            if (Game.currentUnit != null && (this.spriteBank == 7) == false && Game.currentUnit.state[12] == 1) {
               // A faction 0 loss counts as a miss only against an active actor of the same
               // zero/non-zero class; other factions count failures. Both are skipped while the
               // turn is locked.
               if (this.state[3] == 0) {
                  if (!differs(Game.currentUnit.state[3], this.state[3]) && !Game.isTurnLocked()) {
                     ++Game.allyHits;
                     return;
                  }
               } else {
                  if (Game.isTurnLocked()) {
                     return;
                  }

                  ++Game.enemyHits;
               }
            }

            return;
         }

         if (!Game.warned) {
            Game.warned = true;
            Game.timerArmed = false;
            Game.warnLevel = 1;
         }

         Game.setHud(16);
         if (Game.currentUnit != null && this.index == Game.currentUnit.index) {
            Game.pendingFire = false;
            Game.setBattleState(5);
         }

         // Triggers fire before removal. Ammo is then debited from this actor's faction.
         WorldMap.fireTriggers((short)61, this, false);
         --Game.teamAliveCounts[this.state[3]];
         this.posY = (WorldMap.waterLineY << 16) + 6291456;
         WorldMap.removeActor(this.index);
      }

   }

   private void drawLabel(int x, int y) {
      // Skipped for the active actor while locked, and always in multiplayer. The label sits 50 px
      // above the given point.
      if (!Game.isLocked() || Game.currentUnit == null || Game.currentUnit != this) {
         if (!Game.multiplayer) {
            Game.showLabel(this.intParams[6], x, y - 50, 33, this.teamFont());
         }

      }
   }

   private void updateStanding() {
      int s;
      if (this != Game.currentUnit) {
         if (this.animation == 7) {
            // state[4] counts frames against the random wait of 40..140 frames set below.
            if (this.state[4] > this.shortParams[0]) {
               for(s = WorldMap.actorRangeStart; s < WorldMap.actorRangeStart + WorldMap.actorRangeCount; ++s) {
                  if (WorldMap.actorActiveFlags[s] == 1 && WorldMap.actors[s].hit && WorldMap.actors[s].kind == 1) {
                     if (WorldMap.actors[s].dead && Game.currentUnit.index != WorldMap.actors[s].index) {
                        WorldMap.actors[s].setMode(82);
                     }
                  } else if (!WorldMap.actors[s].hit) {
                     this.setMode(Game.randomRange(51, 56));
                  }
               }
            }
         } else if (this.isAnimationFinished()) {
            this.setMode(7);
            this.state[4] = 0;
            this.shortParams[0] = (short)Game.randomRange(40, 140);
         }

         ++this.state[4];
      } else {
         // state[18] is set by updateTimedAction when a carry completes, and it is consumed here.
         if (this.state[18] == 1 && !WorldMap.freePlay) {
            this.setMode(7);
            this.state[18] = 0;
            Game.pendingFire = false;
            Game.setBattleState(5);
            return;
         }

         // Keeps reissuing command 3 while turns remain and a slot is held.
         if (this == Game.currentUnit && !Game.pendingFire && Game.stepCount < this.getTurnCost() && this.state[15] != -1) {
            this.setCommand((byte)3);
         }
      }

   }

   private void updateTimedAction() {
      // While state[10] is set, mode 47 waits until the camera reaches its target.
      if (this.state[10] == 1) {
         if (WorldMap.cameraAtTarget) {
            this.setMode(47);
            Game.playSound(15);
            this.state[10] = 0;
         }
      } else if (this.isAnimationFinished()) {
         long elapsed = Input.now() - actionStartTime;
         switch(this.animation) {
         case 47:
            // Both checks run each frame, so past 3500 ms the move to intParams[3], intParams[4]
            // happens in the same frame as the switch to 48.
            if (elapsed > 3500L) {
               this.setAnimation(48);
               Game.playSound(15);
               WorldMap.spawnEffectActor((short)this.index, (byte)1, (byte)20, (byte)1);
               actionStartTime = Input.now();
            }

            if (elapsed > 2500L) {
               this.tryMoveTo(this.intParams[3], this.intParams[4]);
            }
            break;
         case 48:
            if (!WorldMap.freePlay) {
               ++Game.stepCount;
               this.setCommand((byte)0);
               this.state[18] = 1;
               WorldMap.removeActor(targetMarker.index);
               Game.setBattleState(5);
               break;
            }

            // When the world is paused, the target marker is removed without counting a turn or
            // setting state[18].
            Game.showNotice(14);
            WorldMap.removeActor(targetMarker.index);
            this.setCommand((byte)0);
         }
      }

   }

   private void updateKamikaze() {
      this.intParams[0] = this.posX;
      this.intParams[1] = this.posY;
      int angle;
      if (this.moveSteps < 20) {
         // Heading 0..65535 becomes 0..179 degrees, so 32768 gives 90.
         angle = this.intParams[5] * 180 >> 16;
         // The offset grows with moveSteps each step, and state[5] flips the x direction.
         this.intParams[0] += this.moveSteps * this.state[5] * Game.sin(angle);
         this.intParams[1] += this.moveSteps * Game.cos(angle);
         this.tryMoveTo(this.intParams[0], this.intParams[1]);
         ++this.moveSteps;
         WorldMap.digCrater(this.posX >> 16, this.getShadowY() >> 16, 20);
         WorldMap.applyExplosion(2, 20, this.posX, this.posY);
         int trailAngle = angle;
         if (angle < 0) {
            // Negative angles wrap into 0..359 for the trail.
            trailAngle = 360 - Math.abs(angle);
         }

         int trailX = this.posX - 9 * Game.sin(trailAngle);
         int trailY = this.posY - 9 * Game.cos(trailAngle);

         Actor spawned;
         // Spawns up to 3 trail particles 9 units behind and stops early when allocActor returns
         // null. Only i = 0 uses animation 11.
         for(int i = 0; i < 3 && (spawned = WorldMap.spawnActor(5)) != null; ++i) {
            spawned.spawn(5, trailX, trailY);
            spawned.setSpriteBank(3);
            if (i % 3 == 0) {
               spawned.setAnimation(11);
               spawned.animFrame = Game.randomInt(8);
            } else {
               spawned.setAnimation(10);
               spawned.animFrame = Game.randomInt(7);
            }

            trailX -= i * 3 * Game.sin(trailAngle);
            trailY -= i * 3 * Game.cos(trailAngle);
         }
      }

      // After 20 steps the actor is sent to the world bottom, then removed, or respawned in
      // multiplayer.
      if (this.moveSteps >= 20) {
         this.moveSteps = 0;
         Game.playSound(21);
         spawnEffect(this.posX >> 16, this.posY >> 16, 24);
         Game.currentUnit.setCommand((byte)0);
         this.posY = WorldMap.trueSizeY << 16;
         if (!Game.multiplayer) {
            WorldMap.removeActor(this.index);
            if (Game.currentUnit.state[12] == 1 && this.state[3] == 0 && !differs(Game.currentUnit.state[3], this.state[3]) && !Game.isTurnLocked()) {
               ++Game.allyHits;
            }
         } else {
            this.findSpawnPoint();
         }

         this.intParams[0] = this.posX;
         this.intParams[1] = this.posY;
         this.refreshTimer();
         WorldMap.applyExplosion(29, 30, this.posX, this.posY);
      }

      // The >= and <= branches only match exactly 49152 and 16384. Everything strictly between
      // gives 75.
      if (this.intParams[5] > 49152) {
         this.setMode(79);
      } else if (this.intParams[5] < 16384) {
         this.setMode(78);
      } else if (this.intParams[5] >= 49152) {
         this.setMode(76);
      } else if (this.intParams[5] <= 16384) {
         this.setMode(77);
      } else {
         this.setMode(75);
      }

   }

   private void updateTorch() {
      Game.playSound(13);
      // Active for 3 s after lastActionTime unless input bit 32 cancels. Facing sets input bit 2
      // (state[5] == 1) or bit 1.
      if (Input.now() - this.lastActionTime < 3000L && (controlBits & 32) == 0) {
         if (this.state[5] == 1) {
            controlBits |= 2;
         } else {
            controlBits |= 1;
         }

         if (this.intParams[5] > 32768) {
            this.setMode(85);
         } else if (this.intParams[5] < 32768) {
            this.setMode(87);
         } else {
            this.setMode(86);
         }

         int dy = -4;
         int dx;
         if (this.intParams[5] > 32768) {
            dx = this.state[5] == 1 ? 11 : -11;
            // The subtracted term is |dx| times Game.sin(22)/Game.cos(22), kept in 16.16 until the
            // last shift. With degree arguments, as in updateKamikaze, that is about 2.475 × 11 =
            // 27, so dy is about -31 here and +23 in the next branch.
            dy = -4 - ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dx) << 16) >> 16) >> 16);
         } else if (this.intParams[5] < 32768) {
            dx = this.state[5] == 1 ? 11 : -11;
            dy = -4 + ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dx) << 16) >> 16) >> 16);
         } else {
            dx = this.state[5] == 1 ? 23 : -23;
         }

         int x2 = (this.posX >> 16) + dx / 2;
         int y2 = (this.getShadowY() >> 16) + dy;
         WorldMap.digCrater(this.posX >> 16, y2, 12);
         WorldMap.digCrater(x2, y2, 12);
         // dy stays -4 only on the level branch, where dx is ±23, so the third disc lands 22 px
         // out.
         if (dy == -4) {
            WorldMap.digCrater(x2 + dx / 2, y2, 12);
         }

         WorldMap.applyExplosion(19, 13, x2 << 16, y2 << 16);
         this.advance();
      } else {
         ++Game.stepCount;
         this.setCommand((byte)0);
         this.refreshTimer();
      }

   }

   private void updateDrill() {
      Game.playSound(13);
      Game.setHint(80);
      // Like updateTorch, but with a 5 s window and the heading forced to 0.
      if (Input.now() - this.lastActionTime < 5000L && (controlBits & 32) == 0) {
         this.intParams[5] = 0;
         this.setMode(71);
         int dx = this.state[5] == 1 ? 11 : -11;
         int dy = -4 + ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dx) << 16) >> 16) >> 16);
         int x2 = this.posX >> 16;
         int y2 = (this.getShadowY() >> 16) + dy;
         WorldMap.digCrater(this.posX >> 16, y2, 12);
         WorldMap.digCrater(x2, y2, 12);
         if (dy == -4) {
            WorldMap.digCrater(x2, y2, 12);
         }

         WorldMap.applyExplosion(19, 13, x2 << 16, y2 << 16);
         this.advance();
      } else {
         ++Game.stepCount;
         this.setCommand((byte)0);
         this.refreshTimer();
      }

   }

   private void updateJetPack() {
      // intParams[7] is the drive budget. At zero or below the drive ends and the slot is
      // released.
      if (this.intParams[7] <= 0) {
         this.setCommand((byte)0);
         this.state[15] = -1;
         Game.postMessage(386, 387);
      } else {
         this.state[16] = 0;
         // Clamps y to at least 70 px (4587520) and x to between 50 px (3276800) and
         // WorldMap.trueSizeX - 50. Each clamp stops all motion.
         if (this.posY < 4587520) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.posY = 4587520;
            this.state[16] = 0;
         }

         if (this.posX < 3276800) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.posX = 3276800;
            this.state[16] = 0;
         }

         if (this.posX > WorldMap.trueSizeX - 50 << 16) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.posX = WorldMap.trueSizeX - 50 << 16;
            this.state[16] = 0;
         }

         // Input bit 64 pushes up by 1.0; bits 1 and 2 push by 0.25 (16384) left or right.
         if ((controlBits & 64) != 0) {
            this.addVelocity(0, -65536);
            this.state[16] = 1;
         }

         if ((controlBits & 1) != 0) {
            this.addVelocity(-16384, 0);
            this.state[16] = 1;
            this.setDirection(-1);
         } else if ((controlBits & 2) != 0) {
            this.addVelocity(16384, 0);
            this.state[16] = 1;
            this.setDirection(1);
         }

         // Cancelling still falls through to setMode and spawnTrail in this frame.
         if ((controlBits & 32) != 0 || Input.isHeld(4112)) {
            Game.showNotice(2);
            this.setCommand((byte)0);
            this.state[15] = -1;
            Game.postMessage(386, 387);
         }

         this.setMode(39);
         // The budget drops by 0.5 (32768) per thrusting frame, but only while the point one unit
         // below is not blocked. An overdraw is clamped to 0 and stops motion.
         if (this.state[16] == 1) {
            if (!this.isBlocked(this.posX, this.posY + 65536)) {
               this.intParams[7] -= 32768;
            }

            if (this.intParams[7] < 0) {
               this.velocityX = 0;
               this.velocityY = 0;
               this.intParams[7] = 0;
            }
         } else {
            this.setMode(66);
         }

         this.spawnTrail();
      }

   }

   /**
    * WorldMap.decorationInfo holds 3 entries of 7 ints: [1] x, [2] y and [3] x extent, in pixels. An actor
    * within an entry's extent and within 30 px of its y is lifted by |y| px. It is then stepped
    * down one pixel at a time while WorldMap.isOpenBelow holds and y is under WorldMap.trueSizeY.
    */
   static void pushApart(int index) {
      int j = WorldMap.actors[index].posX >> 16;
      int k = WorldMap.actors[index].posY >> 16;

      for(int i = 0; i < 3; ++i) {
         int dx;
         int dy;
         if (Math.abs(dx = j - WorldMap.decorationInfo[1 + i * 7]) < Math.abs(WorldMap.decorationInfo[3 + i * 7]) && Math.abs(dy = k - WorldMap.decorationInfo[2 + i * 7]) < 30) {
            int y2;
            for(y2 = WorldMap.actors[index].posY - (Math.abs(WorldMap.decorationInfo[2 + i * 7]) << 16) >> 16; WorldMap.isOpenBelow(j, y2) && y2 < WorldMap.trueSizeY; ++y2) {
            }

            WorldMap.actors[index].posY = y2 << 16;
         }
      }

   }

   private static void clearBuffer() {
      for(int i = 0; i < scratch.length; ++i) {
         scratch[i] = 0;
      }

   }

   private static boolean canLink(int from, int to, int via) {
      int viaSlot;
      if (via == -1) {
         return false;
      } else {
         int fromSlot = findUnitSlot(null, from);
         // findUnitSlot gives -1 or -2 when nothing matches; slot 0 is rejected as well.
         if ((viaSlot = findUnitSlot(null, via)) != -1 && viaSlot != -2 && viaSlot != 0) {
            int lo;
            int hi;
            if (fromSlot != -1 && fromSlot != -2 && fromSlot != 0) {
               if (fromSlot > viaSlot) {
                  lo = viaSlot;
                  hi = fromSlot;
               } else {
                  lo = fromSlot;
                  hi = viaSlot;
               }

               // Scans slots lo..hi-1. Any slot with state[walkableSlot] == -1 blocks the direct link.
               int slot = lo;

               boolean clear;
               while(true) {
                  if (slot >= hi) {
                     clear = true;
                     break;
                  }

                  if (WorldMap.actors[slot].state[walkableSlot] == -1) {
                     clear = false;
                     break;
                  }

                  ++slot;
               }

               if (clear) {
                  // On success, scratch[0] holds the via slot and scratch[1] holds 1.
                  scratch[0] = viaSlot;
                  scratch[1] = 1;
                  return true;
               } else {
                  if (fromSlot > viaSlot) {
                     int tmp = viaSlot;
                     viaSlot = fromSlot;
                     fromSlot = tmp;
                  }

                  // scratch[0] ends at the last clear slot after the lower end and stops at the
                  // first blocked one. The method still returns false. If slot lower+1 is blocked,
                  // the buffer keeps its old contents.
                  for(int k = fromSlot + 1; k < viaSlot - 1; ++k) {
                     if (WorldMap.actors[k].state[walkableSlot] == -1) {
                        break;
                     }

                     scratch[0] = k;
                     scratch[1] = 1;
                  }

                  return false;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Returns the path slot whose neighbour list holds id. It gives -1 for id <= 0 or on reaching
    * an empty slot, -2 after scanning every slot without a match, and id itself when there are no
    * path slots.
    */
   private static int findUnitSlot(Actor unit, int id) {
      if (id > 0) {
         int result = id;

         for(int slot = WorldMap.firstPathActor; slot < WorldMap.pathActorCount + WorldMap.firstPathActor; ++slot) {
            if (WorldMap.actors[slot] == null) {
               return -1;
            }

            for(int k = 0; k < WorldMap.actors[slot].state[0]; ++k) {
               if (WorldMap.actors[slot].intParams[k] == id) {
                  return slot;
               }
            }

            result = -2;
         }

         return result;
      } else {
         return -1;
      }
   }

   static void linkPathNodes() {
      int i;
      int x;
      int y;

      // Snap each inner path node to the terrain along the normal of its neighbours.
      for(i = WorldMap.firstPathActor + 1; i < WorldMap.pathActorCount + WorldMap.firstPathActor - 1; ++i) {
         Actor node;
         x = (node = WorldMap.actors[i]).posX >> 16;
         y = node.posY >> 16;
         // Nodes are visited in increasing order, so prev has already been snapped in this pass
         // and next has not.
         Actor prev = WorldMap.actors[i - 1];
         Actor next = WorldMap.actors[i + 1];
         int chordX = prev.posX - next.posX;
         int chordY = prev.posY - next.posY;
         // The probe runs perpendicular to the prev-to-next chord, at 16 times its pixel length.
         // On a hit the node moves to the first hit point.
         if (WorldMap.drawSegment(x << 16, y << 16, (x + (chordY >> 16 << 4)) << 16, (y + (-(chordX >> 16) << 4)) << 16, false, 0) != 0) {
            node.posX = WorldMap.firstHitX;
            node.posY = WorldMap.firstHitY;
         }
      }

      for(i = WorldMap.firstPathActor + 1; i < WorldMap.pathActorCount + WorldMap.firstPathActor - 1; ++i) {
         Actor node;
         x = (node = WorldMap.actors[i]).posX >> 16;
         y = node.posY >> 16;
         // A node is walkable only when the tiles 4 px to either side and 10 px below are both
         // non-zero.
         if (WorldMap.getPixelAt(x + 4, y + 10) != 0 && WorldMap.getPixelAt(x - 4, y + 10) != 0) {
            node.state[walkableSlot] = 1;
         } else {
            node.state[walkableSlot] = -1;
         }

         // Rebuilds the neighbour list. state[0] is the count and intParams[0..count-1] hold actor
         // indices. intParams[neighbourEndSlot] (index 3) is cleared first, but a fourth neighbour
         // overwrites it.
         WorldMap.actors[i].state[0] = 0;
         WorldMap.actors[i].intParams[neighbourEndSlot] = -1;

         Actor other;
         for(int s = WorldMap.actorRangeStart; s < WorldMap.actorRangeStart + WorldMap.actorRangeCount; ++s) {
            if ((other = WorldMap.actors[s]) != null && !other.isBusy()) {
               int dx = (other.posX >> 16) - (WorldMap.actors[i].posX >> 16);
               int dy = (other.posY >> 16) - (WorldMap.actors[i].posY >> 16);
               // Counts actors whose whole-pixel distance is below linkRange (100).
               if (Game.sqrtFloor(dx * dx + dy * dy) < linkRange) {
                  ++WorldMap.actors[i].state[0];
                  WorldMap.actors[i].intParams[WorldMap.actors[i].state[0] - 1] = other.index;
               }
            }
         }

         for(int w = WorldMap.blockerActorIndex; w < WorldMap.blockerActorIndex + WorldMap.blockerCount; ++w) {
            WorldMap.actors[i].shortParams[0] = -1;
            if ((other = WorldMap.actors[w]) != null) {
               int dx = (other.posX >> 16) - (WorldMap.actors[i].posX >> 16);
               int dy = (other.posY >> 16) - (WorldMap.actors[i].posY >> 16);
               if (Game.sqrtFloor(dx * dx + dy * dy) < linkRange) {
                  WorldMap.actors[i].shortParams[0] = (short)w;
               }
            }
         }

         for(int k = 0; k < 3; ++k) {
            int dx;
            int dy;
            if (Math.abs(dx = (WorldMap.actors[i].posX >> 16) - WorldMap.decorationInfo[1 + k * 7]) < Math.abs(WorldMap.decorationInfo[3 + k * 7]) && Math.abs(dy = (WorldMap.actors[i].posY >> 16) - WorldMap.decorationInfo[2 + k * 7]) < 30) {
               // Inside a spawn zone, a height step over 30 px (1966080 = 30 << 16) to either
               // neighbour marks the node unwalkable.
               if (Math.abs(WorldMap.actors[i].posY - WorldMap.actors[i - 1].posY) > 1966080 && i != WorldMap.firstPathActor) {
                  WorldMap.actors[i].state[walkableSlot] = -1;
               }

               if (Math.abs(WorldMap.actors[i].posY - WorldMap.actors[i + 1].posY) > 1966080 && i != WorldMap.pathActorCount + WorldMap.firstPathActor) {
                  WorldMap.actors[i].state[walkableSlot] = -1;
               }
            }
         }
      }

   }

   private void followPlan() {
      // Runs only when Game.gameState is 2, and dispatches on state[0].
      if (Game.gameState == 2) {
         switch(this.state[0]) {
         case 38:
            if (this.plan != null && this.plan.category != -1) {
               this.state[15] = this.plan.weapon;
               if (Game.hasFuse(this.state[15])) {
                  Game.fuseSeconds = 3;
                  if (Game.currentUnit != null) {
                     Game.currentUnit.state[22] = 40;
                  }
               }

               this.plannedWeapon = this.state[15];
               if (this.plan.weapon == 15) {
                  this.intParams[5] = this.plan.angle;
               }

               this.setAiStep((byte)39);
            } else if (noPlanRetries == 0) {
               chosenWeapon = 0;
               ++noPlanRetries;
               Game.currentUnit.state[0] = 46;
            } else {
               // Picks columns until a vertical segment from y 64 to y 576 px (4194304 and
               // 37748736) hits. The first try draws from 480..960 and retries draw from
               // 450..1000.
               for(int candidate = Game.randomRange(480, 960); WorldMap.drawSegment(candidate << 16, 4194304, candidate << 16, 37748736, false, 0) == 0; candidate = Game.randomRange(450, 1000)) {
               }

               focusX = WorldMap.firstHitX;
               // The click target is 20 px (1310720) above the hit, then converted to pixels.
               focusY = WorldMap.firstHitY - 1310720;
               focusX >>= 16;
               focusY >>= 16;
               this.setAiStep((byte)43);
            }
            break;
         case 39:
            this.setDirection(this.plan.direction);
            // Turns by 1092 per frame, about 3 degrees on the 180-degree heading scale, and snaps
            // to the heading once within one step.
            if (Math.abs(this.plan.angle - this.intParams[5]) < 1092) {
               this.intParams[5] = this.plan.angle;
               this.setAiStep((byte)40);
               if (this.state[15] == 30) {
                  this.setCommand((byte)5);
               }
            } else if (this.intParams[5] < this.plan.angle) {
               this.intParams[5] += 1092;
            } else if (this.intParams[5] > this.plan.angle) {
               this.intParams[5] -= 1092;
            }
            break;
         case 40:
            // Compares whole units. Reaching plan.charge sets cancel bit 32 and clamps chargeLevel.
            if (chargeLevel >> 16 >= this.plan.charge >> 16) {
               controlBits |= 32;
               chargeLevel = this.plan.charge;
            }
            break;
         case 41:
            // The turn ends 2.5 s after lastActionTime.
            if (Input.now() - this.lastActionTime >= 2500L) {
               Game.pendingFire = false;
               ++Game.stepCount;
               Game.setBattleState(5);
               this.setCommand((byte)0);
            }
            break;
         case 43:
            cursorShown = false;
            break;
         default:
            break;
         }

      }
   }

    /**
     * Acts only on an active, non-busy kind-1 actor whose state[3] is 0. It fills the shared
     * focusX/focusY and strikeDirection, then runs the command on this actor. strikeBombIndex is cleared even
     * when the checks fail.
     */
    private void handleAction(int unitIndex, int action) {
        strikeBombIndex = 0;

        Actor enemyUnit = WorldMap.actors[unitIndex];
        if (WorldMap.actorActiveFlags[unitIndex] != 1) return;
        if (enemyUnit == null) return;
        if ( (enemyUnit.kind != 1) || enemyUnit.isBusy() || enemyUnit.state[3] != 0) return;
        focusX = enemyUnit.posX; focusY = enemyUnit.posY;

        if (action == 5 || action == 11) {
            // probe to the right first; face left if nothing is found there
            if ( WorldMap.drawSegment(focusX, focusY - 30, focusX + 200, 0, false, 0) != 0) {
                strikeDirection = 1;
            } else {
                WorldMap.drawSegment(focusX, focusY - 30, focusX - 200, 0, false, 0);
                strikeDirection = -1;
            }

            // The probes above still work on the 16.16 position. focusX/focusY become whole pixels
            // only after them, and runCommand sees the pixel values.
            focusX >>= 16;
            focusY >>= 16;

            switch (action) {
                case 5:
                    this.state[15] = 5;
                    this.runCommand(5);
                    cursorShown = false;
                    break;

                case 11:
                    this.state[15] = 11;
                    this.runCommand(11);
                    break;

                default:
                    break;
            }
        }



        if (action == 28 || action == 17) {
            focusX = enemyUnit.posX >> 16;
            focusY = enemyUnit.posY >> 16;
            switch (action) {
                case 17:
                    this.state[15] = 17;
                    this.runCommand(17);
                    // Action 17 needs targetMarker to be set. It is taken off the board and cleared
                    // before the command flag drops.
                    WorldMap.removeActor(targetMarker.index);
                    targetMarker = null;
                    cursorShown = false;
                    break;

                case 28:
                    this.state[15] = 28;
                    this.runCommand(this.state[15]);
                    break;

                default:
                    break;
            }
            return;
        }
    }
    /**
     * Scores an area action. Enemies inside the area add damage to gain; same-side units add
     * damage*5 to penalty. It returns null unless gain > 0, so a plan that hits only allies is
     * dropped.
     */
    private Route planAction(byte action, int originX, int originY, int dir, int edgeDamage, int damage) {
        Route newPlan = new Route();
        newPlan.weapon = action;
        newPlan.gain = 0;
        newPlan.penalty = 0;
        newPlan.category = 3;

        newPlan.startX = originX;
        newPlan.startY = originY;
        newPlan.direction = dir;
        newPlan.edgeDamage = edgeDamage;
        newPlan.damage = damage;

        int boxX = 0, boxY = 0, boxW = 0, boxH = 0;

        boxX = newPlan.startX >> 16;
        boxY = newPlan.startY >> 16;
        switch (newPlan.weapon) {
            case 3:
                // If Game.sin(90) is 1.0, offset is -9 px and length is (-9)(-8)/2 = 36 px, so the
                // box reaches 36 px above the start.
                int offset = -(int) (589824L * Game.sin(90) >> 16);
                int length = (int) ((long) offset * (offset + (1<<16)) >> 16);

                length /= 2;

                boxY = (newPlan.startY - length) >> 16;
                boxW = newPlan.direction * Game.weaponStats[2][3];
                boxH = length >> 16;


                break;

            case 9:
                boxX = (newPlan.startX >> 16) + (newPlan.direction * 2); boxY = (newPlan.startY >> 16) - 25;
                if (newPlan.direction == -1) {
                    boxX = boxX - 14;
                }
                boxW = 14; boxH = 25;
                break;

            case 15:
                boxX = (newPlan.startX >> 16) + (newPlan.direction * 4); boxY = (newPlan.startY >> 16);
                if (newPlan.direction == -1) {
                    boxX = boxX - Game.weaponStats[12][3];
                }
                boxW = Game.weaponStats[12][3]; boxH = Game.weaponStats[12][3];
                newPlan.angle = 32768;
                break;

            case 21:
                boxX = (newPlan.startX >> 16) + (newPlan.direction * 4); boxY = (newPlan.startY >> 16);
                if (newPlan.direction == -1) {
                    boxX = boxX - Game.weaponStats[16][3];
                }
                boxW = Game.weaponStats[16][3]; boxH = Game.weaponStats[16][3];
                newPlan.angle = 32768+3276;
                break;

            default:
                break;
        }

        // Direction -1 gives a negative width here. The box origin moves left by that width and
        // the width turns positive before the overlap test.
        if (boxW < 0) {
            boxX += boxW;
            boxW = -boxW;
        }
        int penalty = 0, gain = 0;
        for (int enemy = WorldMap.actorRangeStart; enemy < WorldMap.actorRangeStart + WorldMap.actorRangeCount; enemy++) {
            if (WorldMap.actorActiveFlags[enemy] != 1) {
                continue;
            }
            Actor enemyUnit = WorldMap.actors[enemy];
            if (enemyUnit == null) {
                continue;
            }
            if (enemyUnit.kind != 1)  continue;
            if (enemyUnit.isBusy()) continue;

            if (enemyUnit == this) continue;

            boolean inArea = false;
            // Types 15 and 21 use boxW as a radius measured from the origin to the unit's shadow
            // point, not as a box.
            if ((newPlan.weapon == 21) || (newPlan.weapon == 15))  {
                // round area: distance from the origin
                Game.vector[0] = enemyUnit.posX - newPlan.startX;
                Game.vector[1] = enemyUnit.getShadowY() - newPlan.startY;

                if ((Game.vectorLength(Game.vector) >> 16) < boxW) {
                    inArea = true;
                }
            } else {
                if (Game.rectsOverlap(boxX, boxY, boxW, boxH, (enemyUnit.posX >> 16) + enemyUnit.bounds[0], (enemyUnit.posY >> 16) + enemyUnit.bounds[1], enemyUnit.bounds[2] - enemyUnit.bounds[0], enemyUnit.bounds[3] - enemyUnit.bounds[1]) ) {
                    inArea = true;
                }
            }

            if (inArea) {
                if (differs(this.state[3], enemyUnit.state[3]) == false) {
                    penalty += (damage * 5);
                } else {
                    gain += (damage * 1);
                }
            }
        }

        newPlan.gain = gain;
        newPlan.penalty = penalty;
        return ( (newPlan.gain > 0) ? newPlan : null );
    }
    /**
     * Finds the launch velocity that carries a shot from (x1,y1) to (x2,y2) in the given steps
     * under a constant per-step acceleration. It then walks the path against terrain and scores
     * the blast at the stop point. All coordinates are 16.16.
     */
    private Route planTrajectory(byte type, int x1, int y1, int x2, int y2, int ax, int ay, int steps, int radius, int edgeDamage, int damage, boolean useWalls) {
        // Solves d = steps*v + a*steps*(steps+1)/2 for v. For example, steps=4, a=1 px and d=30 px
        // give (30-10)/4 = 5 px per step.
        int totalX = (((steps)*(steps+1)) >> 1)*ax;
        int totalY = (((steps)*(steps+1)) >> 1)*ay;

        int velX = ((x2 - x1) - (totalX));
        // steps must be above zero, or this integer division throws.
        velX = velX / steps;
        int velY = ((y2 - y1) - (totalY));
        velY = velY / steps;

        Route newPlan = new Route();
        newPlan.velX = velX;
        newPlan.velY = velY;


        int distance = (0);

        int startX = x1, startY = y1, stepX, stepY;



        boolean negativeX = false;
        Game.vector[0] = velX;
        Game.vector[1] = velY;
        distance = Game.vectorLength(Game.vector);



        // The half-turn on each side is stretched to 0..65536, and the side is kept in negativeX.
        // originalAngle is then 0..180 degrees from straight down the y axis.
        int originalAngle = Game.angleFull(Game.vector[0], -Game.vector[1]);
        if (originalAngle >= 32768) {
            originalAngle -= 32768;
            originalAngle = originalAngle << 1;
            negativeX = true;
        } else {
            originalAngle = ((32768 - originalAngle) << 1);
        }
        int angle = (( originalAngle * 180) >> 16);
        // Speed is the launch distance as a percentage of the type's range, in 16.16. Half the
        // range gives 50 << 16.
        int speed = ( (int)(((long)((distance)*100)<<16) / Game.getSpeed(type)) );


        if (negativeX) {
            newPlan.direction = -1;
        } else {
            newPlan.direction = 1;
        }
        newPlan.charge = speed;

        newPlan.angle = originalAngle;
        // The velocity is rebuilt from the angle and its original length, so its size is kept and
        // the x sign comes from the side.
        newPlan.velX = (int) ((long) (negativeX ? -Game.sin(angle) : Game.sin(angle)) * distance >> 16);
        newPlan.velY = (int) ((long) Game.cos(angle) * distance >> 16);

        int launchOffset = launchOffsetFor(type);

        // launch point is offset from the origin along the launch angle
        int offsetX = ( (int)((long)launchOffset * Game.sin(angle) >> 16) );
        int offsetY = ( (int)((long)launchOffset * Game.cos(angle) >> 16) );

        startX += (negativeX ? -offsetX : offsetX);
        startY += offsetY;

        stepX = newPlan.velX;
        stepY = newPlan.velY;
        int stopX = 0, stopY = 0;

        int probeSize;
        // Types 1, 7 and 19 probe terrain with a 16 px box, the others with 4 px. Only half of
        // each is passed on.
        if (type == 1 || type == 7 || type == 19) {
            probeSize = (4 << 2);
        } else {
            probeSize = (4);
        }
        int position[] = new int[2];
        boolean found = false;
        position[0] = startX; position[1] = startY;
        int i = 0;
        for (i = 0; ((i <= steps) && !found); i++) {

            int fromX, fromY;
            fromX = position[0]; fromY = position[1];

            int endX = position[0]+stepX, endY = position[1]+stepY, samples;

            // Each step is split into samples about 6 px apart, counted along |dx|+|dy|. A 30 px
            // step gives 6 intervals, or 7 points.
            samples = ((Math.abs(endX - position[0]) + Math.abs(endY-position[1])) >> 16) / 6 + 1;

            found = false;
            // s runs from 0 to samples inclusive, so both ends of the step are tested. The first
            // blocked sample stays in position and becomes the hit point.
            for (int s = 0; s <= samples; s++) {
                position[0] = ((endX - fromX)*s) / samples + (fromX);
                position[1] = ((endY - fromY)*s) / samples + (fromY);

                if (WorldMap.isBlockedAround(position[0] >> 16, position[1] >> 16, probeSize >> 1, probeSize >> 1, true)) {
                    found = true;
                    break;
                }
            }
            stopX = position[0] >> 16; stopY = position[1] >> 16;
            // The acceleration is added after each step, which keeps the walk in line with the
            // formula that solved the velocity above.
            stepX += ax;
            stepY += ay;
        }

        // Without useWalls the path must end against terrain. With useWalls it must stay clear, or
        // be blocked only in the last two or three steps; otherwise there is no plan.
        if (i > 0 && (found || useWalls) && (!found || !useWalls || i >= steps - 2)) {
            newPlan.weapon = type;
            newPlan.gain = 0;
            newPlan.penalty = 0;
            newPlan.category = 0;
            newPlan.startX = x1;
            newPlan.startY = y1;
            newPlan.targetX = x2;
            newPlan.targetY = y2;
            newPlan.hitX = (stopX << 16);
            newPlan.hitY = (stopY << 16);
            newPlan.charge = speed;
            newPlan.radius = radius << 16;
            newPlan.edgeDamage = edgeDamage;
            newPlan.damage = damage;

            int hitX = (newPlan.hitX), hitY = (newPlan.hitY), penalty = 0, gain = 0;
            if (newPlan.radius != 0) {
                for (int enemy = WorldMap.actorRangeStart; enemy < WorldMap.actorRangeStart + WorldMap.actorRangeCount; enemy++) {
                    if (WorldMap.actorActiveFlags[enemy] != 1) {
                        continue;
                    }
                    Actor enemyUnit = WorldMap.actors[enemy];
                    if (enemyUnit.kind != 1)  continue;

                    int enemyX = enemyUnit.posX, enemyY = enemyUnit.posY;
                    Game.vector[0] = enemyX-hitX;
                    Game.vector[1] = enemyY-hitY;

                    int dist = Game.vectorLength(Game.vector);

                    if (dist <= newPlan.radius) {
                        // damage falls off linearly from the centre to the edge of the radius
                        int currentDamage = (int)(( (long)(damage-edgeDamage << 16) * (int)(( (((long)newPlan.radius - dist) << 16)/newPlan.radius )) ) >> 16);
                        // The edge of the radius gets edgeDamage and the centre gets damage. With
                        // edge 10, damage 30, radius 40 and distance 10, the result is 10 +
                        // 20*30/40 = 25.
                        int fullDamage = (edgeDamage << 16)+currentDamage;
                        if ((fullDamage >> 16) <= 0) continue;

                        // Divides by 1 + ((100 - h)/100)^2, where h is the pixel height above
                        // groundY. A unit on the ground takes half, and one 100 px up takes it
                        // all.
                        int falloff = Game.fixedPow((6553600 - Math.abs((WorldMap.waterLineY << 16) - enemyY)) / 100, 131072) + 65536;
                        currentDamage = (int)((((long)fullDamage)<<16) / (falloff));

                        int allyFactor = 0;
                        // Same-side units add to penalty at three times the damage. Enemies
                        // flagged state[12]==1 count double in gain.
                        if (differs(this.state[3], enemyUnit.state[3]) == false) {
                            allyFactor += 2;
                        }

                        if (allyFactor == 0) {
                            if (enemyUnit.state[12] == 1) {	currentDamage = (currentDamage << 1); }
                            gain += (currentDamage);
                        } else {
                            penalty += (currentDamage * (allyFactor + 1));
                        }
                    }
                }



                newPlan.gain = gain;
                newPlan.penalty = penalty;
            }

            return (newPlan);
        }

        return null;
    }
    /**
     * Moves this actor by its velocity. It walks the longer axis one pixel cell at a time and
     * stops at the first unit the actor would touch. On a stop it writes the blocked side (0 left,
     * 1 right, 2 up, 3 down) to outSide[0] and returns that unit. Otherwise it moves the full way
     * and returns null.
     */
    private Actor findUnitAlongLine(int outSide[]) {
        int oldX = posX, oldY = posY, tmpX, tmpY;
        int newX = oldX + velocityX, newY = oldY + velocityY;

        Actor culprit;
        int sideX = 0, sideY = 0; // 0 is left, 1 is right, 2 is up, 3 is down

        tmpX = oldX; tmpY = oldY;

        // No cell boundary is crossed, so nothing new can be touched. This also ensures travel
        // below is never zero.
        if (((tmpX & 0xFFFF0000) == (newX & 0xFFFF0000)) && ((tmpY & 0xFFFF0000) == (newY & 0xFFFF0000))) {
            this.moveTo(newX, newY);
            return null;
        }

        int lastFreeX = tmpX, lastFreeY = tmpY;
        if (Math.abs(newX - tmpX) >= Math.abs(newY - tmpY)) {
            int step = (tmpX < newX) ? (1<<16) : (-1<<16);
            int travel = Math.abs(newX - tmpX);
            int probeX = tmpX, probeY = tmpY;

            // step along x one cell at a time, interpolating y
            for (probeX = tmpX; probeX != newX; ) {
                if (Math.abs(newX - probeX) >= (1<<16)) {
                    probeX += step;
                    probeX = probeX & 0xFFFF0000;
                } else {
                    probeX = newX;
                }

                culprit = findUnitAt(probeX, probeY);
                if (culprit != null) {
                    tmpX = lastFreeX; tmpY = lastFreeY;
                    if (step < 0) {
                        sideX = 0;    tmpX = tmpX & 0xFFFF0000;
                    } else {
                        sideX = 1;
                        // Moving right parks the actor on the last subpixel of its free cell
                        // (0xFFFF), flush against the blocker without entering it.
                        tmpX = (tmpX & 0xFFFF0000) + (65536-1);
                    }
                    this.moveTo(tmpX, tmpY);
                    outSide[0] = sideX;
                    return culprit;
                }
                lastFreeX = probeX;
                // The minor axis is interpolated from how much of the travel is done. Halfway
                // along x gives oldY + (newY - oldY)/2.
                probeY = (int) ((long) (newY - oldY) * (int) ((((long) travel - Math.abs(newX - probeX)) << 16) / travel) >> 16) + oldY;
                if ((probeY & 0xFFFF0000) != (lastFreeY & 0xFFFF0000)) {
                    culprit = findUnitAt(probeX, probeY);
                    if (culprit != null) {
                        tmpX = lastFreeX; tmpY = lastFreeY;
                        if (newY < oldY) {
                            sideY = 2;	tmpY = lastFreeY & 0xFFFF0000;
                        } else {
                            sideY = 3;
                            tmpY = (lastFreeY & 0xFFFF0000) + (65536-1);
                        }
                        this.moveTo(tmpX, tmpY);
                        outSide[0] = sideY;
                        return culprit;
                    }
                }
                lastFreeY = probeY;
            }
        } else {
            int step = (tmpY < newY) ? (1<<16) : (-1<<16);
            int travel = Math.abs(newY - tmpY);
            int probeX = tmpX, probeY = tmpY;

            // step along y one cell at a time, interpolating x
            for (probeY = tmpY; probeY != newY; ) {
                if (Math.abs(newY - probeY) >= (1<<16)) {
                    probeY += step;
                    probeY = probeY & 0xFFFF0000;
                } else {
                    probeY = newY;
                }


                culprit = findUnitAt(probeX, probeY);
                if (culprit != null) {
                    tmpX = lastFreeX; tmpY = lastFreeY;
                    if (step < 0) {
                        sideY = 2;	tmpY = tmpY & 0xFFFF0000;
                    } else {
                        sideY = 3;
                        tmpY = (tmpY & 0xFFFF0000) + (65536-1);
                    }
                    this.moveTo(tmpX, tmpY);
                    outSide[0] = sideY;
                    return culprit;
                }

                lastFreeY = probeY;
                probeX = (int) ((long) (newX - oldX) * (int) ((((long) travel - Math.abs(newY - probeY)) << 16) / travel) >> 16) + oldX;
                if ((probeX & 0xFFFF0000) != (lastFreeX & 0xFFFF0000)) {
                    culprit = findUnitAt(probeX, probeY);
                    if (culprit != null) {
                        tmpX = lastFreeX; tmpY = lastFreeY;
                        if (newX < oldX) {
                            sideX = 0;	tmpX = lastFreeX & 0xFFFF0000;
                        } else {
                            sideX = 1;
                            tmpX = (lastFreeX & 0xFFFF0000) + (65536-1);
                        }
                        this.moveTo(tmpX, tmpY);
                        outSide[0] = sideX;
                        return culprit;
                    }
                }
                lastFreeX = probeX;
            }
        }

        this.moveTo(newX, newY);
        return null;
    }
    /**
     * Returns the first active unit, in board order, that this actor would touch at the given
     * 16.16 point. The scan covers slots 0 to activeActorCount.
     */
    private Actor findUnitAt(int x, int y) {
        for (int slot = 0; slot < WorldMap.activeActorCount; slot++) {
            if (WorldMap.actorActiveFlags[slot] != 1) {
                continue;
            }
            Actor culprit = WorldMap.actors[slot];
            if (kind == 2 && mode == 4 && carpetStrike) {
                // 9600 << 10 equals 150 << 16, so the test point moves 150 px lower when it lies
                // more than 150 px above focusY.
                if ((focusY - (y >> 16)) > (150) && !canTarget(culprit, x, y + (9600 << 10)) ) {
                    continue;
                }
            } else {
                if (culprit == this) {
                    continue;
                }
                if (!canTarget(culprit, x, y)) {
                    continue;
                }
            }

            return culprit;

        }

        return null;
    }
    /**
     * Both actors need flag 32. The target's kind must also map to a bit set in this actor's
     * collisionMask. After that, this actor's box placed at the given point must overlap the
     * target's box.
     */
    final boolean canTarget(Actor target, int x, int y) {

        boolean selfCollides = ((flags & 32) != 0), targetCollides = (target != null && ((target.flags & 32) != 0));

        if (targetCollides && selfCollides ) {
            boolean ret;
            int kindBit = 0;
            switch (target.kind) {
                // A kind-1 target in command 15 uses bit 9 instead of bit 1. Unlisted kinds map to
                // 0 and never match.
                case 1:	kindBit = (target.command == 15) ? (1 << 9) : (1 << 1);  break;
                case 2:	kindBit = (1 << 2); break;
                case 15:	kindBit = (1 << 4); break;
                case 7:	kindBit = (1 << 0); break;
                case 9:	kindBit = (1 << 7); break;
                case 12: kindBit = (1 << 5); break;
                case 27:
                case 13:	kindBit = (1 << 6); break;
                case 14: kindBit = (1 << 8); break;

                case 20: case 23:
                case 24: case 26:
                case 11: kindBit = (1 << 3); break;

                default:	kindBit = 0; break;
            }
            ret = ((collisionMask & kindBit) != 0);

            if ( !ret ) return false;


            if (kind == 1) {
                if (command == 20) {
                    return false;
                }
            } else if (kind == 2) {
                if (Game.currentUnit != null && Game.currentUnit == target) {
                    if (shortParams[0] < 1) {
                        return false;
                    }
                }
            }


            int selfX = x >> 16, selfY = y >> 16;	int selfW = bounds[2] - bounds[0];  int selfH = bounds[3] - bounds[1];
            selfX += bounds[0];
            selfY += bounds[1];

            // Kind 7 is tested against terrain along this actor's box rather than against the
            // target's box.
            if (target.kind == 7) {
                boolean flying = false;
                if (kind == 2 && mode == 14) {
                    flying = true;
                }
                return (WorldMap.isBlocked(selfX, selfY, selfW, selfH, flying) ? true : false);
            }
            if (kind == 2 && mode == 14 && (target.kind == 12 || target.kind == 1) && target.alreadyHit) {
                return false;
            }

            int targetX = target.posX; targetX = targetX >> 16;	int targetY = target.posY; targetY = targetY >> 16;	int targetW = target.bounds[2] - target.bounds[0]; int targetH = target.bounds[3] - target.bounds[1];
            targetX += target.bounds[0];
            targetY += target.bounds[1];


            return Game.rectsOverlap(targetX, targetY, targetW, targetH, selfX, selfY, selfW, selfH);
        }
        return false;
    }

    /**
     * Reacts to touching unit on the given side. Kind-1 actors that touch a kind-9 unit may pick it
     * up; the pickup path ends by removing that unit.
     */
    private void applyInteraction(Actor unit, int side) {
        if (this.kind == 2) {
            if (this.mode != 13) {
                enabled = true;
            }
        }

        switch (this.kind) {
            case 26:
            case 11:
            case 23:
            case 20:
                if (this.kind == 20) {
                    this.handleMove(posX, posY);
                }

                break;

            case 2:

                switch (this.mode) {
                    case 6:
                    case 15:
                    case 17:
                    case 1:
                        if (!unit.resolveCollision(this, side)) {
                            this.bounceOff(unit, side);	}
                        return;

                    case 4:
                        if (carpetStrike) {
                            this.finishAction(true);	}
                        if (unit.kind == 2 && unit.mode == 4) {
                            return;
                        }
                        break;

                    case 11:
                        this.finishAction(true);
                        this.handleMove(posX, posY);	return;
                }

                this.handleMove(posX, posY);
                break;

            case 1:
                boolean collide = true;
                // The player picks up only during commands 12, 6 or 11; other actors always do.
                if ( unit.kind == 9 ) { collide = (this != Game.currentUnit || command == 12 || command == 6 || command ==  11); }


                if (collide) {
                    switch (command) {
                        case 10:
                        case 7:
                        case 23:
                            if (side == 2) {	this.resetVelocity();	return;	}
                            if (side == 3) {
                                // A one-pixel move down is a ground probe. If it fails the actor
                                // is standing, so it switches to command 8. Otherwise it moves
                                // back.
                                if ( !this.moveTo(this.posX, this.posY+(1<<16)) ) {  this.setCommand((byte)8); this.resetVelocity(); return;	} else {  this.moveTo(this.posX, this.posY-(1<<16)); }

                            }
                            else {
                                // An actor rising at one pixel per tick or faster skips the ground
                                // probe.
                                if (this.velocityY <= -65536) ;
                                else {
                                    if ( !this.moveTo(this.posX, this.posY+(1<<16)) ) {  this.setCommand( (byte)8 ); return;	} else {  this.moveTo(this.posX, this.posY-(1<<16)); }
                                }
                            }

                        default:	break;

                    }

                    if (!unit.resolveCollision(this, side)) {
                        this.bounceOff(unit, side);
                    }
                }

                if (this.command == 11 || this.command == 6 || this.command == 12 ) {
                    // Commands 11, 6 and 12 become 12 on any side except 2.
                    if ( !(side == 2) ) { this.setCommand( (byte)12);	}
                }

                if (unit.kind != 9) {
                    return;
                }
                if (this != Game.currentUnit || this.command == 12 || this.command == 6) {
                    return;
                }
                // A busy player leaves the item on the board.
                if (this.isBusy()) return;

                Game.stopSound();
                Game.playSound(7);
                if (unit.intParams[0] < 0) {
                    this.health += 25;
                    if (Game.currentUnit.dead) {
                        Game.currentUnit.dead = false; Game.currentUnit.hit = false;
                    }
                    WorldMap.spawnItemActor((byte)0, this.posX >> 16, this.posY >> 16);

                } else {
                    // Ids of 36 or more return before removal, so such an item stays.
                    if (unit.intParams[0] >= 36)
                        return;

                    // -1 marks a slot that is not counted
                    if (Game.teamWeapons[this.state[3]][unit.intParams[0]] != -1) {
                        Game.teamWeapons[this.state[3]][unit.intParams[0]]++;
                    }
                    if (this.state[12] == 1
                            && Game.gameMode == 1
                            ) {
                        Game.itemsFound[unit.intParams[0]]++;
                    }
                    Actor mark = WorldMap.spawnItemActor((byte)2, this.posX >> 16, this.posY >> 16);
                    mark.intParams[0] = unit.intParams[0];
                    mark.drawLayer = 6;


                    // Demo play never raises the score.
                    if (this.state[12] == 1) { if (!Game.isDemo()) Game.score++; }
                }

                // Only a completed pickup reaches this line; every earlier return leaves the unit
                // on the board.
                WorldMap.removeActor(unit.index);

                break;

            default:    if (!unit.resolveCollision(this, side)) {
                this.bounceOff(unit, side);		}	break;

        }
    }

	private boolean resolveCollision(Actor other, int dir) {
		switch (kind) {
		case 1:
			return false;
		case 7:
			if ((other.kind != 11) && (other.kind != 23) && (other.kind != 24)
					&& (other.kind != 26)) {
				return false;
			}
			return true;
		case 9:
		case 12:
		case 13:
			return false;
		case 11:
		case 15:
		case 23:
			return true;
		case 27:
			return true;
		case 28:
			return false;
		default: {
			Actor a = other;
			Actor b = this;
			int velA, velB;
			int moveX, moveY, force;
			switch (dir) {
			case 0:
			case 1:
				velA = (int) (((long) a.velocityX * a.speedScale) >> 16);
				velB = (int) (((long) b.velocityX * b.speedScale) >> 16);
				a.velocityY = (int) (((long) a.velocityY * a.dragScale) >> 16);
				if (Math.abs(a.velocityY) < 39321)
					a.velocityY = 0;
				// A zero velocity counts as negative here. If both move the same way and the other
				// is no faster than this one, nothing is exchanged.
				if ((velA > 0 ? 1 : -1) == (velB > 0 ? 1 : -1)
						&& Math.abs(a.velocityX) <= Math.abs(b.velocityX)) {
					return true;
				}
				// force is delta velocity halved
				force = Math.abs(velA - velB) >= 39321 ? (int) (((long) (velA - velB) << 15) >> 16)
						: velA - velB;
				moveX = force;
				moveY = 0;
				break;
			case 2:
			case 3:
				velA = (int) (((long) a.velocityY * a.speedScale) >> 16);
				velB = (int) (((long) b.velocityY * b.speedScale) >> 16);
				a.velocityX = (int) (((long) a.velocityX * a.dragScale) >> 16);
				if (Math.abs(a.velocityX) < 39321)
					a.velocityX = 0;
				if ((velA > 0 ? 1 : -1) == (velB > 0 ? 1 : -1)
						&& Math.abs(a.velocityY) <= Math.abs(b.velocityY)) {
					return true;
				}
				force = Math.abs(velA - velB) >= 39321 ? (int) (((long) (velA - velB) << 15) >> 16)
						: velA - velB;
				moveY = force;
				moveX = 0;
				break;
			default:
				moveY = 0;
				moveX = 0;
				break;
			}

			// Equal and opposite pushes, but addVelocity divides by each actor's own speedScale, so the
			// slower-scaled actor changes more; speedScale must be non-zero or the division throws.
			b.addVelocity(moveX, moveY);
			a.addVelocity(-moveX, -moveY);

			if (Math.abs(a.velocityX) + Math.abs(a.velocityY) < 39321)
				a.resetVelocity();
			if (Math.abs(b.velocityX) + Math.abs(b.velocityY) < 39321)
				b.resetVelocity();
			return true;
		}
		}
	}

	private void bounceOff(Actor other, int dir) {

		int minSpeed = 39321;
		int nudge = 65536;

		// ─────────────────────────────────────────
		// Locked → bounce only this one
		// ─────────────────────────────────────────
		if (isLocked) {

			switch (dir) {

			// Horizontal hit
			case 0:
			case 1:
				// A bounce factor of 65536 reflects the full speed; smaller values such as 52428
				// (about 0.8) lose energy on each bounce.
				velocityX = -(int) (((long) velocityX * bounceX) >> 16);
				velocityY = (int) (((long) velocityY * dragScale) >> 16);

				break;

			// Vertical hit
			case 2:
			case 3:
				velocityX = (int) (((long) velocityX * dragScale) >> 16);
				velocityY = -(int) (((long) velocityY * bounceY) >> 16);

				break;
			}
		}

		// ─────────────────────────────────────────
		// Free bounce (not locked)
		// ─────────────────────────────────────────
		else {

			switch (dir) {

			// Horizontal hit
			case 0:
			case 1: {

				// Determine push direction
				int pushDir = (velocityX < 0) ? -nudge : nudge;

				boolean moved = false;

				// Try to move up first
				if (moveTo(posX + pushDir, posY - nudge)) {
					moved = true;
				}

				// Else try down
				else if (moveTo(posX + pushDir, posY + nudge)) {
					moved = true;
				}

				if (moved) {
					// Slight slide instead of bounce
					velocityX = (int) (((long) velocityX * (dragScale * 30 / 32))
							>> 16);
				}

				// Fallback → true bounce
				else {
					velocityX = -(int) (((long) velocityX * bounceX) >> 16);
					velocityY = (int) (((long) velocityY * dragScale) >> 16);
				}

				break;
			}

			// Vertical hit
			case 2:
			case 3:

				velocityX = (int) (((long) velocityX * dragScale) >> 16);
				velocityY = -(int) (((long) velocityY * bounceY) >> 16);

				break;
			}

			if (Math.abs(velocityX) + Math.abs(velocityY) < minSpeed) {

				resetVelocity();
			}

			if (Math.abs(other.velocityX) + Math.abs(other.velocityY) < minSpeed) {

				other.resetVelocity();
			}
		}

		// ─────────────────────────────────────────
		// Global stop thresholds
		// ─────────────────────────────────────────

		if (Math.abs(this.velocityX) + Math.abs(this.velocityY)
				< minSpeed) {

			this.resetVelocity();
		}

		if (Math.abs(other.velocityX) + Math.abs(other.velocityY)
				< minSpeed) {

			other.resetVelocity();
		}
	}

	final void addVelocity(int vx, int vy) {
		velocityX += (int) (((long) vx << 16) / speedScale);
		velocityY += (int) (((long) vy << 16) / speedScale);
	}

	private boolean updateMovement() {
		int gravity = 65536;
		int accel;

		if (kind == 1 && command == 23) {
			gravity = 6553;
		} else if (kind == 2) {
			gravity = Game.weaponStats[mode][4];
		}

		// The scaled gravity is half of gravity, so accel = speedScale * gravity / 2. Example: speedScale 65536
		// and gravity 65536 give 32768. A zero result leaves velocity untouched and reports false.
		if ((accel = (int) ((long) speedScale * (int) (32768L * gravity >> 16) >> 16)) == 0) {
			return false;
		}
		// decelerate horizontally
		if (kind == 1 && command == 20) {
			velocityX -= (velocityX > 0 ? 1 : -1) * accel;
		} else if (kind == 27) {
			// Kind 27 ignores accumulated speed: vertical speed is fixed at five times gravity, and
			// it drifts with the wind only while the cell one unit below is free.
			velocityY = (int) (32768L * gravity >> 16) * 10;
			velocityX = 0;
			if (!isBlocked(posX, posY + 65536)) {
				velocityX = Game.wind;
				posX += velocityX;
			} else
				velocityX = 0;
		} else {
			velocityY += accel;
		}
		return true;
	}

	private void handleMove(int x, int y) {
		// Only kinds 2 and 20 explode on contact, using their mode as the effect row; every other
		// kind simply stops.
		if (kind != 2 && kind != 20) {
			resetVelocity();
			return;
		}

		applyImpact(x >> 16, y >> 16, mode);
	}

	private void applyImpact(int x, int y, int effectRow) {
		if (Game.currentUnit != null && Game.currentUnit.state[9] == 1 && WorldMap.freePlay) {
			Game.currentUnit.state[9] = 0;
		}

		int craterRadius = Game.weaponStats[effectRow][2];
		int blastRadius = Game.weaponStats[effectRow][3];

		switch (effectRow) {
		case 4: {
			Game.stopSound();
			Game.playSound(2);

			if (carpetStrike) {
				spawnEffect(x, y, 0);
				spawnCross(x, y, craterRadius);
				Game.playSound(2);

				for (int i = -5; i <= 5; i += 5) {
					Actor a = WorldMap.spawnActor(27);

					if (a != null) {
						a.spawn(27, (x + i) << 16, y << 16);
						// Leaves one step before the 50 limit that effect row 34 counts toward.
						a.shotsFired = 49;
					}
				}

				if (targetMarker != null) {
					WorldMap.removeActor(targetMarker.index);
					targetMarker = null;
				}

				Game.vibrate(128);
				// Returning here skips the shared digCrater, applyExplosion and linkPathNodes tail
				// below; cases 13, 14, 31 and 34 skip it the same way.
				return;
			}

			Game.vibrate(128);
		}
		// falls through

		case 5: {
			if (targetMarker != null) {
				WorldMap.removeActor(targetMarker.index);
				targetMarker = null;
			}
		}
		// falls through

		case 0: {
			finishAction(true);
			spawnEffect(x, y, 0);
			Game.playSound(21);
			Game.vibrate(80);
			WorldMap.startShake(effectRow);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 1: {
			spawnEffect(x, y, 1);
			Game.stopSound();
			Game.playSound(21);

			WorldMap.startShake(effectRow);
			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 3: {

			spawnEffect(x, y, 3);
			Game.stopSound();
			Game.playSound(21);

			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 6: {
			spawnEffect(x, y, 6);
			Game.stopSound();
			Game.playSound(2);
			spawnBurst((byte) 7, x, y, 5);
			WorldMap.startShake(effectRow);
			Game.vibrate(128);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 7: {
			WorldMap.removeActor(this.index);
			spawnEffect(x, y, 7);
			Game.stopSound();
			Game.playSound(2);
			Game.vibrate(32);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 9:
			finishAction(true);
			if (Game.currentUnit.state[15] != 23) {
				spawnEffect(x, y, 9);
				Game.stopSound();
				Game.playSound(21);
				Game.vibrate(80);
			}
			Game.pendingShot = null;

			WorldMap.holdTimer();
			WorldMap.startShake(effectRow);
			WorldMap.fadeAlpha = 0;
			break;

		case 10:
			Game.chainTimer = 0;
			// Holds the timer only while the combo is still below one less than the limit.
			if (Game.comboCount < Game.currentUnit.getTurnCost() - 1)
				WorldMap.holdTimer();
			spawnEffect(x, y, 10);
			WorldMap.startShake(effectRow);
			WorldMap.fadeAlpha = 0;
			break;

		case 11:
			spawnEffect(x, y, 11);

			WorldMap.digCrater(x, y, craterRadius);
			spawnCross(x, y, craterRadius);

			Game.stopSound();
			Game.playSound(21);

			Game.vibrate(80);
			for (int i = -15; i < 15; i += 10) {
				Actor a = WorldMap.spawnActor(27);
				if (a != null) {
					a.spawn(27, (x + i) << 16, y << 16);
				}
			}

			WorldMap.startShake(effectRow);
			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;

		case 13:
			Game.comboCount++;
			enabled = false;
			// fireImpactCount is static and shared by every actor; it is checked before incrementing,
			// so every 32nd row-13 impact gives the large burst and restarts the count.
			if (fireImpactCount > 30) {
				velocityY = 131072;
				fireImpactCount = 0;
				finishAction(true);
				spawnEffect(x, y, 13);

				WorldMap.digCrater(x, y, 30);

				Game.stopSound();
				Game.playSound(21);

			} else {
				fireImpactCount++;
				Game.playSound(13);
				WorldMap.digCrater(x, y, 10);
				Game.vibrate(80);
			}
			WorldMap.applyExplosion(effectRow, blastRadius, (x << 16), (y << 16));
			return;

		case 14:
			WorldMap.applyExplosion(effectRow, blastRadius, (x << 16), (y << 16));
			WorldMap.fadeAlpha = 0;
			return;

		case 15:
			Game.stopSound();
			Game.playSound(2);

			clearHazards();
			spawnEffect(x, y, 15);
			Game.vibrate(80);
			WorldMap.startShake(effectRow);
			WorldMap.fadeAlpha = 0;
			break;

		case 17:
		case 18:
			spawnEffect(x, y, 17);
			Game.stopSound();
			Game.playSound(2);

			if (effectRow == 17) {
				spawnBurst((byte) 18, x, y, 5);
				WorldMap.startShake(effectRow);
				Game.vibrate(128);
				WorldMap.fadeAlpha = 0;
				break;
			} else {
				Game.vibrate(32);
				WorldMap.fadeAlpha = 0;
				WorldMap.removeActor(this.index);
			}
			break;

		case 20:
		case 23:
			Game.vibrate(128);

			spawnEffect(x, y, 20);
			Game.stopSound();
			Game.playSound(21);
			break;

		case 21: {

			Game.comboCount++;
			spawnEffect(this.posX >> 16, this.posY >> 16,
					21);
			Game.stopSound();
			Game.playSound(2);

			WorldMap.digCrater(x, y, 35);
			bounceY = 52428;

			Game.vibrate(80);
			break;

		}

		case 22:
			finishAction(true);
			Game.vibrate(32);
			spawnEffect(x, y, 22);
			Game.stopSound();
			Game.playSound(2);
			break;

		case 24:
			flags |= 0x40;
			finishAction(true);
			spawnEffect(x, y, 24);
			Game.stopSound();
			Game.playSound(2);

			Game.vibrate(128);
			WorldMap.fadeAlpha = 0;
			WorldMap.fadeStep = 10;
			break;

		case 25:
			spawnEffect(x, y, 25);
			WorldMap.startShake(effectRow);
			break;

		case 28:
			spawnEffect(x, y, 28);
			Game.stopSound();
			Game.playSound(2);
			break;

		case 29:
			spawnEffect(x, y, 29);
			Game.stopSound();
			Game.playSound(2);
			break;

		case 31: {
			Game.vibrate(32);

			Actor a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setSpriteBank(5);
			a.setAnimation(23);

			WorldMap.applyExplosion(effectRow, 25, (x << 16), (y << 16));

			WorldMap.removeActor(this.index);
			return;
		}

		case 33: {
			spawnEffect(x, y, 33);
			Game.stopSound();
			Game.playSound(21);

			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 34: {
			// Counts calls; every 250 paints a small disc. Touching a kind-1 actor adds 5 more,
			// and after 50 discs the actor removes itself.
			shotDelay++;

			if (shotDelay >= 250) {
				WorldMap.digCrater(x, y, 5);
				shotDelay = 0;
				shotsFired++;
			}

			if (collidesWithAny()) {
				shotDelay += 5;
			}

			if (shotsFired >= 50)
				WorldMap.removeActor(this.index);

			WorldMap.applyExplosion(23, 10, (x << 16), (y << 16));
			return;
		}

		default:
			break;
		}

		WorldMap.digCrater(x, y, craterRadius);

		// Row 27 paints its disc but applies no force.
		if (effectRow != 27) {
			if (effectRow == 2 || effectRow == 16) {
				int facing = state[5];

				x += ((facing * blastRadius) / 2);
			}
			WorldMap.applyExplosion(effectRow, blastRadius, (x << 16), (y << 16));
		}

		// scatter debris on the ground around the impact
		if (effectRow == 28) {
			// Each column across the impact width has a 1 in 8 chance of debris, and only where
			// the ground lies within radius below the impact.
			for (int col = x - craterRadius; col < x + craterRadius; col++) {
				if (Game.randomInt(8) != 0) {
					continue;
				}
				int row = findGround(col, y, false);
				if (row > y + craterRadius) {
					continue;
				}
				Actor a = WorldMap.spawnActor(27);
				if (a != null) {
					a.spawn(27, col << 16, row << 16);
				}
			}
		}

		if (!Game.frozen && !Game.isFinished()) {
			linkPathNodes();
		}
	}

	private void performSkill(int weapon, int x, int y) {
		int effectRow = 0;
		// Maps skill 12 to effect row 10 and 30 to row 23; anything else uses row 0.
		if (weapon == 12) {
			effectRow = 10;
		} else if (weapon == 30) {
			effectRow = 23;
		}
		applyImpact(x, y, effectRow);
	}

	void resetVelocity() {
		velocityX = 0;
		velocityY = 0;
	}

	private void spawnTrail() {
		int speed = Game.distance(velocityX >> 16, velocityY >> 16);
		int angle = Game.angleOf(velocityX >> 16, velocityY >> 16);
		// Normalizes the angle to 0..359.
		if (angle < 0)
			angle = 360 - Math.abs(angle);
		int spawnCount;
		// One particle per 3 whole units of speed; below 3 units nothing spawns.
		spawnCount = speed / 3;
		int trailX, trailY;

		trailX = posX - 9 * Game.sin(angle);
		trailY = posY - 9 * Game.cos(angle);

		for (int n = 0; n < spawnCount; n++) {
			Actor a = WorldMap.spawnActor(5);

			// Stops early once the actor pool is exhausted.
			if (a == null)
				return;

			a.spawn(5, trailX, trailY);
			a.setSpriteBank(3);
			if (n % 3 == 0) {
				a.setAnimation(11);
				a.animFrame = Game.randomInt(8);
			} else if (mode == 22 || mode == 32) {
				a.setAnimation(14);
				a.animFrame = Game.randomInt(7);
			} else {
				a.setAnimation(10);
				a.animFrame = Game.randomInt(7);
			}

			// The gap grows with n, so particles spread out further the further they trail behind.
			trailX -= (n * 3) * Game.sin(angle);
			trailY -= (n * 3) * Game.cos(angle);
		}
	}

	private void spawnSideTrail(int x, int y) {
		int sx, sy;
		int angle = Game.angleOf(velocityX >> 16, velocityY >> 16);
		if (angle < 0)
			angle = 360 - Math.abs(angle);

		sx = posX - 9 * Game.sin(angle);
		sy = posY + 9 * Game.cos(angle);

		for (int n = 0; n < 3; n++) {
			Actor a = WorldMap.spawnActor(5);

			if (a == null) {
				return;
			}

			a.spawn(5, sx + x, sy + y);
			a.setSpriteBank(3);
			a.drawLayer = 6;
			if (n % 3 == 0) {
				a.setAnimation(9);
				a.animFrame = Game.randomInt(6);
			} else {
				a.setAnimation(15);
				a.animFrame = Game.randomInt(4);
			}

			sx -= (n * 3) * Game.sin(angle);
			sy -= (n * 3) * Game.cos(angle);
		}
	}

	private static void spawnEffect(int x, int y, int type) {
		Actor a;
		switch (type) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 13:
		case 32:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setSpriteBank(3);
			a.setAnimation(1);
			a.drawLayer = 6;
			return;

		case 3:
		// Ends with break rather than return; the result is the same.
		case 28:
		case 29:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setSpriteBank(3);
			a.setAnimation(4);
			a.drawLayer = 6;
			break;

		case 6:
		case 7:
		case 11:
		case 17:
		case 18:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setSpriteBank(3);
			a.setAnimation(2);
			a.drawLayer = 6;
			return;

		case 9:
		case 33:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setSpriteBank(3);
			a.setAnimation(3);
			a.drawLayer = 6;

			return;

		case 10:
		case 20:
		case 23:
		case 25:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setSpriteBank(3);
			a.setAnimation(5);
			a.drawLayer = 6;

			return;

		case 15:
		case 21:
		case 22:
		case 24:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setSpriteBank(3);
			a.setAnimation(0);
			a.drawLayer = 6;

			return;

		default:
			break;
		}
	}

	private static void spawnCross(int x, int y, int rad) {
		Actor a;

		a = WorldMap.spawnActor(5);
		a.spawn(5, x << 16, y << 16);
		a.setSpriteBank(3);
		a.setAnimation(12);
		// Marks the right, below and left points at rad; no point is placed above.
		a = WorldMap.spawnActor(5);
		a.spawn(5, (x + rad) << 16, y << 16);
		a.setSpriteBank(3);
		a.setAnimation(12);
		a = WorldMap.spawnActor(5);
		a.spawn(5, x << 16, (y + rad) << 16);
		a.setSpriteBank(3);
		a.setAnimation(12);
		a = WorldMap.spawnActor(5);
		a.spawn(5, (x - rad) << 16, y << 16);
		a.setSpriteBank(3);
		a.setAnimation(12);
	}

	static void drawBeam(int x, int y, int dirX, int angle) {
		int bx, by;

		bx = (x >> 16) - WorldMap.cameraWorldX;
		by = (y >> 16) - WorldMap.cameraWorldY;

		for (int i = 2; i < 6; i++) {
			// i / 2 gives frames 4, 4, 5, 5; each segment steps 6 units (393216) along angle. The
			// sign of dirX picks the horizontal direction, and zero gives none.
			Game.sprites[5].drawFrame(3 + (i / 2), bx, by, 0);
			int segment = 393216;
			int dx = (int) ((long) segment * Game.sin(angle) >> 16);
			int dy = (int) ((long) segment * Game.cos(angle) >> 16);
			if (dirX > 0)
				bx -= dx >> 16;
			else if (dirX < 0)
				bx += dx >> 16;
			by -= dy >> 16;
		}

		bx = (x >> 16) - WorldMap.cameraWorldX;
		by = (y >> 16) - WorldMap.cameraWorldY;

		// The head sprite cycles frames 15 to 18 with the game tick.
		int frame = 15 + Game.tick % 4;
		Game.sprites[5].drawFrame(frame, bx, by, 0);
	}

	private static void spawnBurst(byte mode, int x, int y, int intensity) {
		for (int n = 0; n < 5; n++) {
			// The first two particles fly left and the other three right at 2 to 4 units; vertical
			// speed is 3 to 6 units, opposite in sign to the accel updateMovement adds.
			int vx = (n < 2 ? -1 : 1) * Game.randomRange(131072, 262144);

			int vy = -Game.randomRange(196608, 393216);

			Actor p = WorldMap.spawnActor(2);
			p.mode = mode;
			p.spawn(2, x << 16, y << 16);
			p.velocityX = vx;
			p.velocityY = vy;
		}
	}

	private void initDefaults() {
		// Sets 0x20, clears 0x40 and replaces state with a single byte.
		flags |= 0x20;

		spriteBank = 12;
		animation = -1;
		animFrame = 3;
		flags &= ~0x40;

		state = new byte[1];
		state[0] = 0;

		command = 0;
	}

	private void setCommandOnly(byte i) {
		if (command == i)
			return;

		command = i;
	}

	private boolean collidesWithEnemy() {
		int i;
		Actor e;
		int boxX, boxY, boxW, boxH;

		// The test box is widened by 15 units on every side; the player is never counted.
		boxX = (posX >> 16) + bounds[0] - 15;
		boxY = (posY >> 16) + bounds[1] - 15;
		boxW = bounds[2] - bounds[0] + 30;
		boxH = bounds[3] - bounds[1] + 30;

		for (i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart
				+ WorldMap.actorRangeCount; i++) {
			if (WorldMap.actorActiveFlags[i] != 1)
				continue;

			if (WorldMap.actors[i].kind != 1)
				continue;

			if (WorldMap.actors[i].isBusy())
				continue;

			if (WorldMap.actors[i].index == Game.currentUnit.index)
				continue;

			e = WorldMap.actors[i];

			if (Game.rectsOverlap(boxX, boxY, boxW, boxH, (e.posX >> 16)
					+ e.bounds[0], (e.posY >> 16) + e.bounds[1], e.bounds[2]
					- e.bounds[0], e.bounds[3] - e.bounds[1])) {
				return true;
			}
		}

		return false;
	}

	final boolean collidesWithAny() {
		int i;
		Actor e;
		int boxX, boxY, boxW, boxH;

		// Same widened box as collidesWithEnemy, but the player is included.
		boxX = (posX >> 16) + bounds[0] - 15;
		boxY = (posY >> 16) + bounds[1] - 15;
		boxW = bounds[2] - bounds[0] + 30;
		boxH = bounds[3] - bounds[1] + 30;

		for (i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart
				+ WorldMap.actorRangeCount; i++) {
			if (WorldMap.actorActiveFlags[i] != 1)
				continue;

			if (WorldMap.actors[i].kind != 1)
				continue;

			if (WorldMap.actors[i].isBusy())
				continue;

			e = WorldMap.actors[i];

			if (Game.rectsOverlap(boxX, boxY, boxW, boxH, (e.posX >> 16)
					+ e.bounds[0], (e.posY >> 16) + e.bounds[1], e.bounds[2]
					- e.bounds[0], e.bounds[3] - e.bounds[1])) {
				return true;
			}
		}
		return false;
	}

	private void hitOthers() {
		int i;
		Actor e;
		int boxX, boxY, boxW, boxH;

		boxX = (posX >> 16) + bounds[0];
		boxY = (posY >> 16) + bounds[1];
		boxW = bounds[2] - bounds[0];
		boxH = bounds[3] - bounds[1];

		for (i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart
				+ WorldMap.actorRangeCount; i++) {
			if (WorldMap.actorActiveFlags[i] != 1)
				continue;

			e = WorldMap.actors[i];
			if (e == null)
				continue;
			if (e.kind != 1)
				continue;
			if (e.isBusy())
				continue;
			if (e.index == Game.currentUnit.index)
				continue;
			if (e == this)
				continue;
			if (e.dead)
				continue;

			if (!Game.rectsOverlap(boxX, boxY, boxW, boxH, (e.posX >> 16)
					+ e.bounds[0], (e.posY >> 16) + e.bounds[1], e.bounds[2]
					- e.bounds[0], e.bounds[3] - e.bounds[1])) {
				continue;
			}

			// be killed
			e.hit = true;
			e.dead = true;
			e.intParams[9] = 5;
			e.setMode(82);

			// With several overlaps, the last one in scan order is kept.
			Game.lastHitIndex = e.index;
		}

		// Runs after the hit scan, so hits made on the last frame inside the world still count.
		if (posX < 0 || posX >> 16 > WorldMap.trueSizeX || posY >> 16 > WorldMap.trueSizeY
				|| posY >> 16 < 0) {
			WorldMap.removeActor(this.index);
		}
	}

	private static void clearHazards() {
		// Scans the first 250 slots regardless of the active range, so the actor array must hold
		// at least 250 non-null entries.
		for (int n = 0; n < 250; n++) {
			if (WorldMap.actors[n].kind != 18)
				continue;

			WorldMap.removeActor(WorldMap.actors[n].index);
		}
	}


    /** True when the point one pixel (65536) under the actor is free. */
    final boolean isUnsupported()
    {
        return !isBlocked(posX, posY + 65536);
    }
}
