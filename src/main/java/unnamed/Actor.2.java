package unnamed;

public final class Actor implements GameConstants {
    int kind;
    int index;
    int subKind;
    int flags;
    int x;
    int y;
    int drawLayer;
    /**
     * This is a millisecond timestamp for most kinds, but kinds 10 and 17 use it as a frame
     * counter.
     */
    long lastActionTime;
    private long fireTime;
    byte[] state;
    short[] shortParams;
    int[] intParams;
    byte command;
    private boolean active2 = false;
    byte mode;
    int health;
    boolean active;
    boolean enabled;
    boolean hit;
    static int activeCount = 0;
    boolean dead;
    int target = -1;
    private static int spareCount;
    static int targetX;
    static int clickY;
    static boolean fireReady;
    static Actor leader;
    static Actor partner;
    static int multiplier = 1;
    static int lastState;
    private static long lastCheckTime;
    private static int burstCount = 0;
    private static boolean locked = false;
    private int savedX = 0;
    private static boolean rescued = false;
    /**
     * This is read from rw once at class load.
     */
    private static int segmentWidth = GameConstants.rw;
    /**
     * This is fixed once at class load, using integer division, so a later change to spawnDivisor
     * has no effect here. A divisor of 2 gives 13 spawns per segment and a divisor of 3 gives 8.
     */
    private static int spawnsPerSegment = 26 / Actor.spawnDivisor;
    static int counter = 0;
    private int dropTicks = 0;
    int range;
    int subState;
    private int animFrame;
    private int frameOffset;
    static boolean finished = false;
    static boolean alerted = false;
    static boolean frozen = false;
    private static long delayMs = 2000L;
    static boolean toggled = false;
    private static int lastIndex = -1;
    static int[] slots = new int[4];
    static int baseY = 0;
    static long lastTick = 0L;
    private Route motion;
    private static int threshold = 40;
    int fx;
    int fy;
    private boolean movable = true;
    private static int chargeDelay = 0;
    private int attackTimer2 = 0;

    // Positions and velocities are 16.16 fixed point.
    final void plural() {
        // For each frame, an actor of kind 0 or with flag 8 is skipped entirely. Kind 16 skips
        // movement but still animates.
        WorldMap.removeExpiredActors();
        if (this.kind != 0 && (this.flags & 8) == 0) {
            if (this.kind != 16) {
                switch (this.kind) {
                    case 1: {
                        if (this.command == 14) {
                            setPosition(this.x, this.y + this.fy);
                            break;
                        }
                        // Once command 18 reaches animation frame 10, and for every frame of
                        // command 20, an effect is emitted: 2 for command 18 and 8 for command 20.
                        if (this.command == 18 && this.animFrame >= 10 || this.command == 20) {
                            int effect = 2;
                            if (this.command == 20) {
                                effect = 8;
                            }
                            performAction(this.x >> 16, (this.y >> 16) - 15, effect);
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
                        if (this.y >> 16 > WorldMap.cameraLimitY) {
                            moveTo(this.x, this.y + this.fy);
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
                            if ((angle = Game.angleOf(this.fx >> 16, this.fy >> 16)) < 0) {
                                angle = 360 - Math.abs(angle);
                            }
                            // Each step advances three times the unit cos/sin, matching the divide
                            // by 3, so the walk covers the whole distance and rewrites every
                            // nonzero tile it crosses.
                            int steps = Game.distance(this.fx >> 16, this.fy >> 16) / 3;
                            int cx = this.x;
                            int cy = this.y;
                            int stepX = 3 * Game.sin(angle);
                            int stepY = 3 * Game.cos(angle);
                            for (int step = 0; step < steps; step++) {
                                if (WorldMap.getTileAt(cx >> 16, cy >> 16) != 0) {
                                    WorldMap.setTileAt(cx >> 16, cy >> 16, Game.weaponStats[14][2]);
                                    if (Game.randomInt(4) == 0) {
                                        int spawnY;
                                        if (Game.randomInt(2) % 2 == 0) {
                                            spawnY = Game.weaponStats[14][2] << 16;
                                        } else {
                                            spawnY = -(Game.weaponStats[14][2] << 16);
                                        }
                                        Actor newActor = WorldMap.spawnActor(5);
                                        newActor.spawn(5, cx, cy + spawnY);
                                        newActor.setFrame(5);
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
                            // This adds a per-mode drift (column 5) scaled by speedScale. Both are
                            // 16.16, so the product is shifted back by 16, and it is done in long
                            // to stay in range.
                            this.fx += (int) ((long) Game.weaponStats[this.mode][5] * Game.wind >> 16);
                        }
                        if (this.mode == 5 && Input.now() - this.lastActionTime >= 1000L) {
                            this.active2 = true;
                            long pullX = 327680L;
                            long pullY = 327680L;
                            // The pull applies only within 5000 ms of fireTime. After that the
                            // pull is zero and active2 drops, which stops the on-screen following
                            // further down.
                            if (Input.now() - this.fireTime >= 5000L) {
                                this.active2 = false;
                                pullX = 0L;
                                pullY = 0L;
                            }
                            int dist = Game.distance(this.x - (Actor.targetX << 16), this.y - (clickY << 16));
                            // Dividing the offset by dist turns it into a direction, so each axis
                            // gets at most the 5.0 (327680) pull per frame toward the click point.
                            long dx = pullX * ((Actor.targetX << 16) - this.x) / dist;
                            long dy = pullY * ((clickY << 16) - this.y) / dist;
                            this.fx = (int) (this.fx + dx);
                            this.fy = (int) (this.fy + dy);
                            int maxSpeed = Game.clampSpeed(6);
                            int oldFx = this.fx;
                            int oldFy = this.fy;
                            if (Math.abs(oldFx) > maxSpeed) {
                                // Math.abs(fx)/fx is the sign, +1 or -1, so only the magnitude is
                                // clamped.
                                this.fx = Math.abs(this.fx) / this.fx * maxSpeed;
                                // This rescales the other axis by the same factor so the direction
                                // is kept. For example, fx 8.0 and fy 4.0 with a limit of 6.0 give
                                // fx 6.0: (6.0*4.0 >> 16) << 16 / 8.0 = 3.0. The long math stops
                                // the 32.32 product from overflowing.
                                this.fy = (int) (((long) (int) ((long) this.fx * this.fy >> 16) << 16) / oldFx);
                            } else if (Math.abs(oldFy) > maxSpeed) {
                                this.fy = Math.abs(this.fy) / this.fy * maxSpeed;
                                this.fx = (int) (((long) (int) ((long) this.fy * this.fx >> 16) << 16) / oldFy);
                            }
                        }
                        int[] contact = new int[1];
                        Actor other;
                        if ((other = findUnitAlongLine(contact)) != null) {
                            if (this.mode == 13 && other.kind != 7) {
                                chargeDelay = 50;
                            }
                            if (this.mode == 21) {
                                if (!other.resolveCollision(this, 3)) {
                                    Actor.fireReady = false;
                                    performAction(this.x >> 16, this.y >> 16, 21);
                                    addVelocity(0, -131072);
                                    // When the collision is not resolved, mode 21 recoils upward
                                    // by 2.0 (131072) and bounces off the other actor.
                                    bounceOff(other, 3);
                                }
                                break;
                            }
                            if (this.mode == 14) {
                                // Mode 14 passes through everything except kinds 1 and 12, taking
                                // an extra step of fx, fy.
                                if (other.kind != 1 && other.kind != 12) {
                                    moveTo(this.x + this.fx, this.y + this.fy);
                                    break;
                                }
                                if (this.mode == 14) {
                                    other.active = true;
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
                // The sprite index is set to target only around advanceAnimation and is reset to
                // -1 afterwards, so other actors draw with the default.
                TileSprite.setIndex(target);
            }
            advanceAnimation();
            if (this.kind == 1) {
                TileSprite.setIndex(-1);
            }
            switch (this.kind) {
                case 1:
                    updateBehavior();
                    return;
                case 2: {
                    // x is compared raw against 0 but in pixels against worldWidth. Only mode 14
                    // is ended for going above the top edge; other modes may leave upward and come
                    // back.
                    if (this.x >= 0 && this.x >> 16 <= WorldMap.trueSizeX && this.y >> 16 <= WorldMap.trueSizeY
                            && (this.y >> 16 >= 0 || this.mode != 14)) {
                        if (this.mode == 22) {
                            // Checking fy != 2.0 makes the splash sound play only on the first
                            // frame below the limit, because fy is 2.0 from then on.
                            if (this.y >> 16 > WorldMap.cameraLimitY && this.fy != 131072) {
                                Game.playSound(4);
                                this.fx = 0;
                                this.fy = 131072;
                                return;
                            }
                        } else if (this.y >> 16 > WorldMap.cameraLimitY) {
                            // The sound plays only while within 21 pixels below cameraLimitY, so a
                            // sinking actor stops calling it once deeper.
                            if (this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 < WorldMap.cameraLimitY + 21) {
                                Game.playSound(4);
                            }
                            this.fx = 0;
                            this.fy = 131072;
                            return;
                        }
                        this.shortParams[0]++;
                        int facing;
                        // The shift is arithmetic, so any negative component, even -0.5, gives -1
                        // and counts as moving. Positive speeds below 1.0 leave the facing
                        // unchanged.
                        if ((facing = getFacingAngle(this.fx, this.fy)) != -1 && (this.fx >> 16 != 0 || this.fy >> 16 != 0)) {
                            this.animFrame = facing;
                        }
                        updateBounds();
                        if (this.mode != 31 && this.mode != 1 && this.mode != 6 && this.mode != 17 && this.mode != 15) {
                            if (this.mode == 13) {
                                if (this.movable) {
                                    moveOnScreen();
                                    return;
                                }
                                moveSide(0, 0);
                                moveSide(-327680, -131072);
                                moveSide(327680, -131072);
                                return;
                            }
                            if (this.mode == 0 || this.mode == 4 || this.mode == 22 || this.mode == 32) {
                                moveOnScreen();
                                return;
                            }
                            if (this.mode == 5 && this.active2 && this.movable) {
                                moveOnScreen();
                            }
                        } else if (this.shortParams[0] >= Game.turnSeconds * 20) {
                            // Mode 15 counts only once it is fully stopped. warnCount is shared
                            // through Game: the sound plays at 0 and detonation comes when it
                            // passes 50.
                            if (this.mode == 15 && this.fx == 0 && this.fy == 0) {
                                if (Game.warnCount == 0) {
                                    Game.playSound(18);
                                }
                                if (++Game.warnCount > 50) {
                                    Game.warnCount = 0;
                                    finishAction(true);
                                    performAction(this.x >> 16, this.y >> 16, this.mode);
                                    return;
                                }
                            } else if (this.mode != 15) {
                                finishAction(true);
                                performAction(this.x >> 16, this.y >> 16, this.mode);
                                return;
                            }
                        }
                        return;
                    }
                    finishAction(false);
                    if (Game.levelComplete) {
                        WorldMap.cameraMode = 3;
                        WorldMap.followKey = Game.playerIndex;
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
                    int nx = this.x + this.fx;
                    int ny = this.y + this.fy;
                    if (nx >> 16 < 0 || nx >> 16 > WorldMap.trueSizeX || ny >> 16 > WorldMap.cameraLimitY) {
                        // With speedScale 0 the bound is 1, so re-entry is always from the top.
                        // With 1.0 (65536) the bound is 11 and top entry becomes less likely;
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
                            ny = Game.randomInt(WorldMap.cameraLimitY << 16);
                        }
                    }
                    moveTo(nx, ny);
                    return;
                }
                case 8:
                    if (this.x >= 0 && this.x >> 16 <= WorldMap.trueSizeX
                            && this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 <= WorldMap.trueSizeY) {
                        moveTo(this.x + this.fx, this.y + this.fy);
                        if (Game.tick % 10 == 0) {
                            // Every 10th frame the horizontal speed becomes -1.0, 0 or 1.0,
                            // because (r<<1)-1 maps 0/1 to -1/+1 and the second factor is 0 or
                            // 1.0.
                            this.fx = ((Game.randomInt(2) << 1) - 1) * (Game.randomInt(2) << 16);
                        }
                        return;
                    }
                    WorldMap.removeActor(this.index);
                    return;
                case 9:
                    if (this.x >= 0 && this.x >> 16 < WorldMap.trueSizeX && this.y >> 16 <= WorldMap.cameraLimitY) {
                        if (this.subState != 3 && this.subState != 2) {
                            break;
                        }
                        this.fx = 0;
                        if (isAnimationFinished()) {
                            setAnimation(this.subState);
                            this.flags &= ~0x40;
                            return;
                        }
                        break;
                    }
                    if (this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 < WorldMap.cameraLimitY + 21) {
                        Game.playSound(4);
                    }
                    WorldMap.removeActor(this.index);
                    return;
                case 10:
                    // This rises 3.0 pixels per frame. lastActionTime is a frame counter here, and
                    // the actor is removed after 50 frames or on passing the top.
                    this.y -= 196608;
                    this.lastActionTime += 1L;
                    if (this.lastActionTime <= 50L && this.y >= 0) {
                        break;
                    }
                    WorldMap.removeActor(this.index);
                    return;
                case 11: {
                    if (this.x >= 0 && this.x >> 16 <= WorldMap.trueSizeX
                            && this.y >> 16 <= WorldMap.cameraLimitY && this.y >> 16 >= 0) {
                        int ms = 5000;
                        if (this.state[2] == 1) {
                            ms = Game.waitTime;
                        }
                        // Time spent paused, timerPausedSpan, is added back so pauses do not
                        // shorten the lifetime. The default is 5000 ms, or waitTime when state[2]
                        // is 1.
                        if (Input.now() - (this.lastActionTime + WorldMap.timerPausedSpan) >= ms) {
                            performAction(this.x >> 16, this.y >> 16, 9);
                            return;
                        }
                        int floatMode;
                        if ((floatMode = chooseTurn(this.fx, this.x, this.y)) == 1) {
                            int rval = Game.randomInt(5);
                            if (!Game.switchDir && rval == 0) {
                                Game.switchDir = true;
                                this.fy = -327680;
                                // state[0] is the ±1 direction, flipped on a turn. For example,
                                // 5.0/3 = 109226 raw, about 1.67 pixels per frame.
                                this.fx = this.state[0] * 327680 / 3;
                            } else {
                                Game.switchDir = false;
                                if (this.fx > 0 && this.fx != 327680) {
                                    this.fx = 327680;
                                } else if (this.fx < 0 && Math.abs(this.fx) != 327680) {
                                    this.fx = -327680;
                                }
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else if (floatMode == -1) {
                            if (!Game.switchDir) {
                                Game.switchDir = true;
                                this.fy = -327680 - (Game.randomInt(-5) << 16);
                                // 5.0/2 = 163840 raw, which is 2.5 pixels per frame.
                                this.fx = this.state[0] * 327680 / 2;
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else {
                            this.fy = -327680;
                            // Turning around flips the direction and the horizontal speed and hops
                            // up 5.0.
                            this.state[0] = (byte) -this.state[0];
                            this.fx = -this.fx;
                        }
                        if (this.state[0] == 1) {
                            // This cycles three frames per facing: 82-84 for direction 1 and 79-81
                            // otherwise.
                            this.animFrame = 82 + Game.tick % 3;
                        } else {
                            this.animFrame = 79 + Game.tick % 3;
                        }
                        updateAi();
                        return;
                    }
                    if (this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 < WorldMap.cameraLimitY + 21) {
                        Game.playSound(4);
                    }
                    performAction(this.x >> 16, this.y >> 16, 9);
                    return;
                }
                case 12:
                    if (this.health <= 0) {
                        performAction(this.x >> 16, this.y >> 16, 28);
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
                                setSubtype((byte) 1);
                            }
                            break;
                        case 1: {
                            int delay = 0;
                            if (this.state[0] == 1) {
                                delay = 2000;
                            }
                            this.lastActionTime = Input.now() + delay;
                            setAnimation(1);
                            Game.clearCounts();
                            Game.playSound(10);
                            setSubtype((byte) 2);
                            break;
                        }
                        case 2:
                            if (Game.tick % 4 == 0) {
                                Game.playSound(10);
                            }
                            if (Input.now() - this.lastActionTime >= 2000L) {
                                performAction(this.x >> 16, this.y >> 16, 3);
                                WorldMap.removeActor(this.index);
                            }
                            break;
                        case 3:
                            if (Input.now() - this.lastActionTime >= 2000L) {
                                setSubtype((byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // This check runs after the command step, so an actor that detonated and left
                    // the bounds in the same frame is removed again here.
                    if (this.x < 0 || this.x >> 16 > WorldMap.trueSizeX || this.y >> 16 > WorldMap.cameraLimitY) {
                        if (this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 < WorldMap.cameraLimitY + 21) {
                            Game.playSound(4);
                        }
                        WorldMap.removeActor(this.index);
                    }
                    return;
                }
                case 15:
                    this.shortParams[0]++;
                    if (this.x >= 0 && this.x >> 16 <= WorldMap.trueSizeX && this.y >> 16 <= WorldMap.cameraLimitY) {
                        if (this.shortParams[0] >= Game.turnSeconds * 20) {
                            performAction(this.x >> 16, this.y >> 16, 24);
                            return;
                        }
                        this.animFrame = 109 + Game.tick % 3;
                        return;
                    }
                    if (this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 < WorldMap.cameraLimitY + 21) {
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
                                particle.setFrame(5);
                                Actor source = WorldMap.actors[this.shortParams[0]];
                                particle.x = source.x;
                                particle.y = source.y;
                                particle.flags |= 0x40;
                                switch (pattern) {
                                    case 0:
                                        particle.setAnimation(14);
                                        particle.fx = Game.randomInt(65536);
                                        // fx is below 1.0 (65536), so fx*fx stays under 2^32 and
                                        // the bound passed to randomLong is positive.
                                        particle.fy = (int) Game.sqrtFloor(4294967296L - (long) particle.fx * particle.fx);
                                        particle.fx *= (Game.randomInt(2) << 1) - 1;
                                        particle.fy *= (Game.randomInt(2) << 1) - 1;
                                        particle.drawLayer = 0;
                                        break;
                                    case 1:
                                        particle.setAnimation(15);
                                        particle.y -= Game.randomInt(1310720);
                                        particle.x += Game.randomInt(1310720) * ((Game.randomInt(2) << 1) - 1);
                                        particle.fx = 0;
                                        particle.fy = -65536;
                                        break;
                                    case 2:
                                        particle.kind = 30;
                                        particle.setFrame(3);
                                        particle.setAnimation(8);
                                        particle.fx = Game.randomInt(65536);
                                        particle.fy = (int) Game.sqrtFloor(4294967296L - (long) particle.fx * particle.fx);
                                        // (r<<1)-1 with r in 0..3 gives -1, 1, 3 or 5, so this
                                        // pattern also scales the speed, not just the sign.
                                        particle.fx *= (Game.randomInt(4) << 1) - 1;
                                        particle.fy *= (Game.randomInt(4) << 1) - 1;
                                        particle.drawLayer = 5;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (Game.currentUnit.state[15] == 23) {
                                this.attackTimer2++;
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
                    this.x += this.fx;
                    this.y += this.fy;
                    if (this.subState == 15) {
                        // Sub-state 15 accelerates upward by 1.0 per frame, every frame.
                        this.fy -= 65536;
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
                        if (this.subState == this.state[1]) {
                            setFrame(1);
                            setAnimation(69);
                            this.flags |= 0x40;
                            return;
                        }
                        if (this.subState == 69 && isAnimationFinished()) {
                            setFrame(1);
                            this.subState = -1;
                            setAnimation((int) this.state[1]);
                            this.state[0] = 0;
                            this.x = this.intParams[0];
                            this.y = this.intParams[1];
                            setFrame(1);
                            setAnimation(69);
                            // This assignment replaces every flag bit, leaving only 0x40, so the
                            // reappear animation removes nothing else and plays once.
                            this.flags = 64;
                            return;
                        }
                    } else if (this.subState == 69 && isAnimationFinished()) {
                        setFrame(1);
                        setAnimation((int) this.state[1]);
                        this.flags &= ~0x40;
                    }
                    return;
                }
                case 20:
                    updateAi();
                    // The detonation key needs at least 7 frames since the last shot, so holding
                    // the key cannot retrigger every frame.
                    if (Input.isHeld(4112) && Game.tick - Game.lastInputTick > 6) {
                        performAction(this.x >> 16, this.y >> 16, 9);
                        return;
                    }
                    // A 10-pixel margin on the left, right and top ends the actor before it
                    // reaches the world edge.
                    if (this.x >> 16 >= 10 && this.x >> 16 <= WorldMap.trueSizeX - 10
                            && this.y >> 16 <= WorldMap.cameraLimitY && this.y >> 16 >= 10) {
                        if (Input.now() - (this.lastActionTime + WorldMap.timerPausedSpan) >= Game.waitTime) {
                            performAction(this.x >> 16, this.y >> 16, 9);
                            return;
                        }
                        break;
                    }
                    if (this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 < WorldMap.cameraLimitY + 21) {
                        Game.playSound(4);
                    }
                    performAction(this.x >> 16, this.y >> 16, 9);
                    return;
                case 23: {
                    int lifetime;
                    // The lifetime is longer when rw exceeds 176.
                    if (GameConstants.rw > 176) {
                        lifetime = 6000;
                    } else {
                        lifetime = 5000;
                    }
                    System.out.println(" _timer = " + this.lastActionTime
                            + " LEVEL._timeDiff = " + WorldMap.timerPausedSpan);
                    if (Input.now() - (this.lastActionTime + WorldMap.timerPausedSpan) < lifetime
                            && this.x >= 0 && this.x >> 16 <= WorldMap.trueSizeX && this.y >> 16 <= WorldMap.cameraLimitY) {
                        if (this.x >= 0 && this.x >> 16 <= WorldMap.trueSizeX && this.y >> 16 <= WorldMap.cameraLimitY) {
                            this.x += this.fx;
                            this.y += this.fy;
                            hitOthers();
                            return;
                        }
                        Game.pendingShots = 200;
                        finishAction(false);
                        clearHazards();
                        return;
                    }
                    Game.pendingShots = 200;
                    clearHazards();
                    this.attackTimer2 = 0;
                    WorldMap.removeActor(this.index);
                    if (Game.spawnedActor != null) {
                        WorldMap.removeActor(Game.spawnedActor.index);
                    }
                    finishAction(false);
                    Game.pendingShot = null;
                    return;
                }
                case 24: {
                    WorldMap.applyExplosion(19, 13, this.x, this.y);
                    // pendingShots is shared through Game. When a kind-23 actor ends, it sets
                    // pendingShots to 200, so any kind-24 actor still alive ends on its next frame
                    // here.
                    if (Game.pendingShots >= 6) {
                        Game.pendingShots = 0;
                        performAction(this.x >> 16, this.y >> 16, 33);
                        finishAction(false);
                        return;
                    }
                    if (this.x >= 0 && this.x >> 16 <= WorldMap.trueSizeX && this.y >> 16 <= WorldMap.cameraLimitY) {
                        int floatMode;
                        if ((floatMode = chooseTurn(this.fx, this.x, this.y)) == 1) {
                            int rval = Game.randomInt(5);
                            if (!Game.switchDir && rval == 0) {
                                Game.switchDir = true;
                                this.fy = -131072;
                                this.fx = this.state[0] * 131072 / 3;
                            } else {
                                Game.switchDir = false;
                                if (this.fx > 0 && this.fx != 131072) {
                                    this.fx = 131072;
                                } else if (this.fx < 0 && Math.abs(this.fx) != 131072) {
                                    this.fx = -131072;
                                }
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else if (floatMode == -1) {
                            if (!Game.switchDir) {
                                Game.switchDir = true;
                                this.fy = -131072 - (Game.randomInt(-2) << 16);
                                this.fx = this.state[0] * 131072 / 2;
                            }
                            moveTo(this.intParams[0], this.intParams[1]);
                        } else {
                            Game.pendingShots++;
                            performAction(this.x >> 16, this.y >> 16, 33);
                            // After each hit the actor is pushed 30 pixels (1966080) away from its
                            // facing and hops up 2.0.
                            this.x += this.state[0] == 1 ? -1966080 : 1966080;
                            this.fy = -131072;
                        }
                        if (collidesWithAny()) {
                            performAction(this.x >> 16, this.y >> 16, 33);
                            this.x += this.state[0] == 1 ? -1966080 : 1966080;
                            this.fy = 0;
                            Game.pendingShots++;
                            this.fy = -131072;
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
                    if (this.y >> 16 > WorldMap.cameraLimitY && this.y >> 16 < WorldMap.cameraLimitY + 21) {
                        Game.playSound(4);
                    }
                    Game.pendingShots = 0;
                    finishAction(false);
                    return;
                }
                case 25: {
                    Game.ignoreInput = false;
                    if (WorldMap.cameraWorldY > 0 && (this.x < 0 || this.x > WorldMap.trueSizeX << 16)) {
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    Game.timeCounter++;
                    this.savedX++;
                    this.x = leader.x;
                    // savedX counts frames in this sequence. At 20 the camera moves to the leader,
                    // and at 50 the sequence completes and the count resets.
                    if (this.savedX >= 20) {
                        if (Game.levelComplete) {
                            WorldMap.followActor(leader.index);
                            leader.setAnimation(46);
                            if (this.savedX >= 50) {
                                this.savedX = 0;
                                Game.playSound(14);
                                WorldMap.removeActor(this.index);
                                Game.currentUnit.issueCommand((byte) 0);
                                Game.setBattleState(5);
                                Game.showMessage(24);
                            }
                            return;
                        }
                        // The rescued flag is static, so it carries from this branch into the
                        // other one on later frames. This branch leaves health at 1, and the other
                        // branch then adds 29, for the same 30 a fresh rescue gets (1 + 29 = 30).
                        if (leader.isBusy()) {
                            leader.health = 1;
                            rescued = true;
                            WorldMap.followActor(leader.index);
                            leader.kind = 1;
                            leader.setFrame(1);
                            leader.command = 1;
                            leader.drawLayer = 2;
                            leader.hit = false;
                            leader.setPriority(Game.faceTable[leader.state[3]]);
                            leader.dead = false;
                            leader.setAnimation(46);
                            if (this.savedX >= 50) {
                                Game.playSound(14);
                                this.savedX = 0;
                                if (leader.state[3] == 0 && Game.currentUnit.state[3] == 0
                                        && Game.stageId != 50 && Game.stageId != 53) {
                                    Game.bonusCount++;
                                }
                                // Health becomes 100 on level type 3, or in round 1 of every fifth
                                // level, when levelIndex - levelBase is 0, 5, 10 and so on.
                                // Otherwise it becomes 30.
                                if (Game.gameMode != 3
                                        && ((Game.levelIndex - Game.levelBase) % 5 != 0 || Game.roundNumber != 1)) {
                                    leader.health = 30;
                                } else {
                                    leader.health = 100;
                                }
                                leader.setCommand((byte) 0);
                                Game.killCounts[leader.state[3]]++;
                                Game.currentUnit.setCommand((byte) 0);
                                finishAction(true);
                                Game.setBattleState(5);
                            }
                        } else {
                            WorldMap.followActor(leader.index);
                            leader.kind = 1;
                            leader.setFrame(1);
                            leader.command = 1;
                            leader.drawLayer = 2;
                            leader.dead = false;
                            leader.hit = false;
                            leader.setPriority(Game.faceTable[leader.state[3]]);
                            leader.setAnimation(46);
                            if (this.savedX >= 50) {
                                if (rescued) {
                                    if (leader.state[3] == 0 && Game.currentUnit.state[3] == 0
                                            && Game.stageId != 50 && Game.stageId != 53) {
                                        Game.bonusCount++;
                                    }
                                    Game.killCounts[leader.state[3]]++;
                                }
                                Game.playSound(14);
                                this.savedX = 0;
                                if (Game.gameMode != 3
                                        && ((Game.levelIndex - Game.levelBase) % 5 != 0 || Game.roundNumber != 1)) {
                                    if (rescued) {
                                        rescued = false;
                                        leader.health += 29;
                                    } else {
                                        leader.health += 30;
                                    }
                                } else {
                                    leader.health += 100;
                                }
                                leader.setCommand((byte) 0);
                                Game.currentUnit.setCommand((byte) 0);
                                finishAction(true);
                                Game.setBattleState(5);
                            }
                        }
                    } else {
                        WorldMap.followActor(this.index);
                    }
                    if (this.x < 0 || this.savedX > 50) {
                        WorldMap.removeActor(this.index);
                    }
                    return;
                }
                case 26: {
                    this.dropTicks++;
                    if (this.state[0] == 1) {
                        this.animFrame = 54;
                    } else {
                        this.animFrame = 55;
                    }
                    this.x += this.fx;
                    // dropTicks reaches 6 on the sixth frame, which always meets this test, so a
                    // kind-26 actor never lives past six frames here.
                    if (this.dropTicks <= 6 && (isBlockedArea2() || this.dropTicks >= 6 || isBlocked(this.x, this.y))) {
                        performAction(this.x >> 16, this.y >> 16, 31);
                        this.dropTicks = 0;
                        finishAction(false);
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    if (this.x < 0 || this.x >> 16 > WorldMap.trueSizeX || this.y >> 16 > WorldMap.cameraLimitY) {
                        this.dropTicks = 0;
                        finishAction(false);
                        WorldMap.removeActor(this.index);
                    }
                    return;
                }
                case 27:
                    performAction(this.x >> 16, this.y >> 16, 34);
                    if (this.y >> 16 > WorldMap.cameraLimitY) {
                        WorldMap.removeActor(this.index);
                        return;
                    }
                    break;
                case 28: {
                    // Segments are numbered from 1, counted in segmentWidth-pixel steps of x.
                    int segment = (this.x >> 16) / segmentWidth + 1;
                    if (WorldMap.cameraWorldY > 0 && this.x > WorldMap.trueSizeX << 16) {
                        WorldMap.removeActor(this.index);
                        Game.ignoreInput = true;
                        finished = false;
                        counter = 0;
                        Game.setBattleState(5);
                        return;
                    }
                    if (Game.tick % 30 == 0) {
                        int spread = GameConstants.rw - 50;
                        // The whole sum is shifted, because + binds tighter than <<. For example,
                        // with cameraWorldX 300 and rw 176, the pixel x is 124 plus the
                        // randomRange result, and only then is it converted to 16.16.
                        int spawnX = WorldMap.cameraWorldX - GameConstants.rw + WorldMap.randInt(spread, 20) << 16;
                        int spawnY = WorldMap.cameraWorldY << 16;
                        // The direction is rightward at 3.0 one time in four and leftward
                        // otherwise, with a constant fall speed of 20.0.
                        int speed = (WorldMap.rand() % 4 == 0 ? 1 : -1) * 196608;
                        Actor newActor = WorldMap.spawnActor(2);
                        newActor.mode = 22;
                        newActor.fx = speed;
                        newActor.fy = 1310720;
                        newActor.spawn(2, spawnX, spawnY);
                        counter++;
                    }
                    WorldMap.followActor(this.index);
                    Game.ignoreInput = false;
                    // counter is static and keeps growing across segments, so the limit scales
                    // with the 1-based segment number. With 13 spawns per segment, the marker
                    // moves on at 13 spawns in segment 1 and at 26 in segment 2.
                    if (counter >= spawnsPerSegment * segment) {
                        this.x += segmentWidth << 16;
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
}
