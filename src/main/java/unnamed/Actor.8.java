package unnamed;

/**
 * A unit or effect on the board. Positions and velocities are 16.16 fixed point (65536 is one
 * pixel), so ">> 16" gives whole pixels and "<< 16" turns pixels back into positions.
 */
public final class Actor implements GameConstants {
    int kind;
    int index;
    int anchor;
    int flags;
    private int spareCount;

    int posX, posY, drawLayer;
    long lastActionTime;
    private long lastTime;

    byte[] state;

    short[] shortParams;
    int[] intParams;

    int[] bounds = new int[4];
    byte command;
    private boolean active2 = false;
    byte mode;
    int health;

    boolean active;
    boolean alive;
    boolean hit;

    static int frameCounter = 0;
    static int globalFrame = 0;

    boolean dead;

    int target = -1;

    private static int idleTime;

    static int clickX, clickY;
    static boolean fireReady;

    static Actor leader;
    static Actor carried;
    static Actor selectedUnit;

    private static int clickAction;

    private static long deadline;

    private static int idleCount = 0;

    private int savedX = 0;

    private static int defaultFrame = GameConstants.TILE;
    private static int framesPerStep = 1344 / defaultFrame + 1;

    private static int maxSpawn = 26 / framesPerStep;

    private int dropTicks = 0;

    int subState;

    static boolean cheatsEnabled = false;

    private static boolean bossMode = false;

    private static boolean cancelled = false;

    static boolean finished = false;

    static boolean alarm = false;

    static int cooldownA = 0;

    static boolean dirty = false;

    private static int candidateIndex = -1;

    static int attempts = 0;

    static int[] counts = new int[4];

    static int cooldownD = 0;

    static long totalTime = 0;

    private Route brain;

    int velocityX;

    int velocityY;

    private int bounceY;

    boolean isLocked;

    private int attackTimer2 = 0;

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

        if(Game.hasSpeedBonus(command)) {
            // The cast to long keeps spd * idleTime from overflowing int. With idleTime = 5 << 16,
            // as tryStartAction sets it, spd 2000 becomes 2000 * 5 / 100 = 100.
            spd = (int) ((long) spd * idleTime >> 16) / 100;
        }

        // sound holds the distance from the actor to the spawn point, not a sound id.
        int cos = Game.sin(deg), sin = Game.cos(deg), sound = speedBoostFor(command);

        // Only the x parts are multiplied by the facing sign state[5], so a left-facing actor
        // mirrors its aim horizontally but not vertically.
        int dx = state[5] * (int) ((long) sound * cos >> 16), dy = (int) ((long) sound * sin >> 16), dx1 = state[5] * (int) ((long) spd * cos >> 16), dy1 = (int) ((long) spd * sin >> 16);

        int posY = getShadowY();

        int x0 = this.posX + dx, y0 = posY + dy;

        switch(command) {
            case 0: {
                Actor actor = WorldMap.spawnActor(5);
                actor.spawn(5, x0, y0);
                actor.setFrame(3);
                actor.setAnimation(5);

                spawnUnit(x0, y0, dx1, dy1, (byte) 0, true);
                break;
            }
            case 1: {
                spawnUnit(x0, y0, dx1, dy1, (byte) 1, true);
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
                actor.setSubtype((byte) 3);
                Game.weaponFired(4);
                break;
            }
            case 5: case 11: {
                if(command == 5) {
                    Game.weaponFired(5);
                    bossMode = false;
                } else {
                    Game.weaponFired(11);
                    bossMode = true;
                }

                WorldMap.stopTimer();

                // Any earlier carried marker is removed before a new one is made, so only one
                // exists.
                if(carried != null) {
                    WorldMap.removeActor(carried.index);
                    carried = null;
                }

                carried = WorldMap.spawnActor(4);
                carried.spawn(4, clickX << 16, clickY << 16);
                carried.setFrame(6);

                fireReady = true;

                int cos1 = Game.sin(45);
                int sin1 = Game.cos(45);

                // This multiplies by cos/sin in 16.16, so at 45 degrees the factor is 1.0 and y
                // comes out as clickY + 136. Command 11 moves it up 150, to clickY - 14.
                int y = ((clickY + 60) * (int) (((long) cos1 << 16) / sin1) >> 16) + 76;

                if(command == 11) {
                    y -= 150;
                }

                // clickAction carries over between calls. Every index from its current value up to
                // 4 is fired except 3, and index 3 is always fired last. Once clickAction has
                // reached 5, only index 3 fires.
                while(clickAction < 5) {
                    if(3 != clickAction) {
                        fireProjectile(clickAction, sin1, cos1, dx1, dy1, y);
                    }

                    clickAction++;
                }

                fireProjectile(3, sin1, cos1, dx1, dy1, y);
                break;
            }
            case 6: {
                Actor actor = WorldMap.spawnActor(5);
                actor.spawn(5, x0, y0);
                actor.setFrame(3);
                actor.setAnimation(5);

                spawnUnit(x0, y0, dx1, dy1, (byte) 5, true);
                Game.weaponFired(6);
                break;
            }
            case 7: {
                spawnUnit(x0, y0, dx1, dy1, (byte) 6, true);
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
                int dx2 = dx1, dy2 = dy1, x = x0, y = y0;
                Actor self = this;

                // With no velocity the line could never leave the world, so it ends before any
                // sound or target change.
                if(dx2 == 0 && dy2 == 0) {
                    break;
                }

                Game.clearTargets();

                Game.playSound(3);

                Actor actor2 = WorldMap.spawnActor(5);
                actor2.spawn(5, (Actor.frameCounter + WorldMap.cameraWorldX) << 16, (Actor.globalFrame + WorldMap.cameraWorldY) << 16);
                actor2.setFrame(3);
                actor2.setAnimation(5);

                // Step along the line until it leaves the world, hits terrain or hits another unit
                cast: while(true) {
                    x += dx2;
                    y += dy2;

                    int x1 = x >> 16, y1 = y >> 16;

                    // Both bounds are inclusive, so x equal to worldWidth still counts as inside.
                    if((x1 < 0 || x1 > WorldMap.trueSizeX) || (y1 < 0 || y1 > WorldMap.cameraLimitY)) {
                        break;
                    }

                    if(WorldMap.isBlockedAround(x1, y1, 2, 2, false)) {
                        self.performSkill(command, x1, y1);
                        break;
                    }

                    for(int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {
                        if(WorldMap.actorActiveFlags[i] == 1) {
                            Actor actor = WorldMap.actors[i];

                            // Only other idle units of kind 1 stop the line. A hit acts at the
                            // current step point, not at the unit's position.
                            if(actor != self && (actor.kind == 1)) {
                                if(!actor.isBusy()) {
                                    if(Game.rectOverlapsCell((actor.posX >> 16) + actor.bounds[0], (actor.posY >> 16) + actor.bounds[1], actor.bounds[2] - actor.bounds[0], actor.bounds[3] - actor.bounds[1], x1, y1, 3)) {
                                        self.performSkill(command, x1, y1);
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
                if(beginDelayedMove(clickX << 16, clickY << 16)) {
                    carried = WorldMap.spawnActor(4);

                    if(Game.currentUnit.state[12] == 1) {
                        fireReady = false;
                        carried.spawn(4, clickX << 16, clickY << 16);
                        carried.setFrame(6);
                    }

                    WorldMap.spawnEffectActor((short) index, (byte) 1, (byte) 20, (byte) 1);
                } else {
                    if(Game.currentUnit.state[12] != 1) setFrame((byte) 41);
                }
                break;
            }
            case 15: {
                performAction((x0 >> 16) + (state[5] << 2), y0 >> 16, 12);
                break;
            }
            case 13: {
                spawnUnit(x0, y0, dx1, dy1, (byte) 11, true);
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
                // The flag is set inside this branch, so command 17 acts only once while cancelled
                // stays true.
                if(!cancelled) {
                    intParams[3] = clickX << 16;
                    intParams[4] = clickY << 16;

                    Game.setPhase(2);

                    WorldMap.setCameraMode(3);

                    deadline = Input.now();

                    carried = WorldMap.spawnActor(4);
                    carried.spawn(4, clickX << 16, clickY << 16);
                    carried.setFrame(6);

                    fireReady = false;

                    cancelled = true;

                    Game.weaponFired(17);

                    applyCommand((byte) 32);
                }

                break;
            }
            case 18: {
                spawnUnit(x0, y0, dx1, dy1, (byte) 14, true);

                Game.savedAngle = deg;
                Game.savedX = x0;
                Game.savedY = y0;

                Game.savedVelX = dx1;
                Game.savedVelY = dy1;

                Game.playSound(3);
                break;
            }
            case 19: {
                spawnUnit(x0, y0, dx1, dy1, (byte) 15, true);
                break;
            }
            case 21: {
                int x = x0 + (state[5] << 2), y = y0;

                performAction(x >> 16, y >> 16, 16);
                break;
            }
            case 23: {
                Game.lastInputTick = Game.tick;

                Actor actor = WorldMap.spawnActor(23);

                if(actor != null) {
                    int x1 = x0 + dx1 >> 16, y1 = y0 + dy1 >> 16;

                    // clickX and clickY are static, so this overwrites the values every actor
                    // shares.
                    this.clickX = this.posX;
                    this.clickY = this.posY;

                    actor.spawn(23, (x1 << 16) + state[5] * 20, (y1 << 16));
                    actor.velocityX = dx1;
                    actor.velocityY = dy1;

                    WorldMap.stopTimer();
                    WorldMap.followActor(actor.index);

                    Game.pendingShot = actor;

                    attackTimer2 = 0;
                }

                break;
            }
            case 22: {
                Game.lastInputTick = Game.tick;
                Game.pendingShots = 0;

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
                intParams[3] = clickX << 16;
                intParams[4] = clickY << 16;

                Game.setPhase(2);
                WorldMap.setCameraMode(3);

                deadline = Input.now();

                fireReady = false;

                applyCommand((byte) 33);

                Game.weaponFired(28);
                break;
            }
            case 25: {
                spawnUnit(x0, y0, dx1, dy1, (byte) 17, true);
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
            if(Game.teamWeapons[state[3]][state[15]] != -1 && (Game.stepCount == 0 || WorldMap.pausedFlag)) {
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
                        actor.updateState(8, Game.weaponStats[8][0]);
                    }
                }
            }
        }
    }

    /**
     * Setting the same mode again does nothing. The modes listed clear bit 0x40 of flags, and
     * every other mode sets it.
     */
    final void setMode(int i) {
        if(subState == i) {
            return;
        }

        setAnimation(i);

        switch(i) {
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

    private void playSound(int sound, int x, int y, boolean useBank) {
        if(Game.isModal()) {
            return;
        }

        Game.textBuffer.clear();

        // 1000 stands for the default text line. With useBank, ids up to 20 use the small font and
        // larger ids the large one.
        if(sound == 1000) {
            Game.textBuffer.setLine(GameConstants.TEXT_DEFAULT);
        } else {
            Game.textBuffer.setLine(sound);
        }

        if(useBank) {
            if(sound <= 20) {
                Game.drawText(Game.textBuffer, x, y, 33, Game.fontSmall);
            } else {
                Game.drawText(Game.textBuffer, x, y, 33, Game.fontLarge);
            }
        } else {
            if(!Game.noPlanning)
            Game.drawText(Game.textBuffer, x, y, 33, this.pickIcon());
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
                applyCommand((byte) 35);
                break;
            }
            case 8: {
                // A type 8 hit on an actor already under command 20 does no damage.
                if(!(this.command == 20)) {
                    applyCommand((byte) 20);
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
            if(!WorldMap.pausedFlag) {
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
            if(Game.hasSpeedBonus(state[15])) {
                return;
            }
        }

        int deg = intParams[5] * 180 >> 16;
        int cos = Game.sin(deg), sin = Game.cos(deg);

        // 4915200 is 75 << 16, so the icon is drawn 75 pixels from the actor along the aim.
        int oX = state[5] * (int) (4915200L * cos >> 16) >> 16, oY = (int) (4915200L * sin >> 16) >> 16;

        int offset = 0;

        if(state[9] == 0) {
            if(command == 4 || command == 40) {
                // This is a ceiling division by 15: one segment per 15 units of idleTime. For
                // example, 5 << 16 gives 1 segment and 16 << 16 gives 2.
                int frames = ((idleTime >> 16) + 15 - 1) / 15;

                for(int i = 0; i < frames; i++) {
                    Game.sprites[3].setFrame(i + 48, 0, 0);

                    int width = Game.frameBounds[2] - Game.frameBounds[0];

                    int dx = state[5] * (int) ((long) (offset + 983040) * cos >> 16) >> 16;
                    int dy = (int) ((long) (offset + 983040) * sin >> 16) >> 16;

                    Game.sprites[3].draw(i + 48, x + dx, y - 12 + dy, 0);

                    // Each segment moves the next one by three quarters of its width. For example,
                    // a width of 8 moves it 6 pixels.
                    offset += (width * 3 << 16) >> 2;
                }
            }
        }

        if(Game.hasIcon(state[15])) {
            if(state[15] != 23) {
                Game.sprites[6].draw(0, (Game.tick / 5) % 4, x + oX, y - 12 + oY, 0);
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
    final void setPriority(int i) {
        if(i >= 10) {
            i = 9;
        }

        this.target = i;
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
        if(WorldMap.pausedFlag) {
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
        // These resets and the carried-marker removal below happen even when the action is
        // refused.
        this.state[14] = 0;
        byte prev = this.state[15];
        this.command = 0;
        Game.stepCount = 0;

        if(Game.canCommand(action)) {
            Game.turnState = 3;
        }

        if(this.carried != null) {
            WorldMap.removeActor(this.carried.index);
            this.carried = null;
        }

        if(Game.teamWeapons[this.state[3]][action] != 0) {
            this.state[15] = action;

            if((this.command == 17 || this.command == 27) && action != 24) {
                this.command = 1;
            }

            switch(this.state[15]) {
                case 0: case 1: {
                    fireReady = false;
                    break;
                }
                case 2: {
                    this.state[16] = 0;
                    break;
                }
                case 5: case 6: case 11: {
                    clickX = this.posX >> 16;
                    clickY = this.posY >> 16;

                    clickAction = 0;
                    fireReady = true;

                    Game.setPhase(3);
                    break;
                }
                case 7: {
                    fireReady = false;
                    break;
                }
                case 8: {
                    this.state[14] = 1;
                    break;
                }
                case 13: {
                    fireReady = false;
                    break;
                }
                case 14: case 17: {
                    if(Game.currentUnit.state[12] == 1) {
                        fireReady = true;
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
                    if(this.carried != null) {
                        WorldMap.removeActor(this.carried.index);
                        this.carried = null;
                    }

                    fireReady = true;

                    applyCommand((byte) 3);
                    Game.setPhase(13);

                    break;
                }
                case 25: {
                    fireReady = false;
                    break;
                }
                case 26: {
                    this.intParams[5] = 32768;
                    break;
                }
                case 28: {
                    fireReady = true;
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

                    applyCommand((byte) 17);
                    break;
                }
                case 34: {
                    applyCommand((byte) 27);
                    break;
                }
                case 35: {
                    applyCommand((byte) 34);
                    break;
                }
                case 37: {
                    this.state[15] = prev;
                    Game.skipSound = true;
                    break;
                }
                default: {
                    fireReady = false;
                    break;
                }
            }

            // Actions with no aiming icon have their angle reset to 90 degrees.
            if(!Game.hasIcon(this.state[15])) {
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
        if(!Game.checkStart(action)) {
            return false;
        }

        switch(action) {
            case 0: case 1: case 7: case 13: case 19: case 25: {
                // The angle is reset to 90 degrees and idleTime to 5.0 in 16.16.
                this.intParams[5] = 32768;
                idleTime = 327680;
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
}
