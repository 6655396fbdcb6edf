package unnamed;

/**
 * One board object advanced by updateAI. posX, posY and the velocities are 16.16 fixed point, and
 * >> 16 turns them into tiles. The static fields hold AI progress shared by every Actor; the guard
 * in updateAI lets only the current unit use them.
 */
public final class Actor implements GameConstants {
    int kind;

    int index;
    int anchor;
    int flags;
    private int collisionMask;
    int posX;
    int posY;
    int drawLayer;
    long lastActionTime;
    /**
     * Indices used in updateAI: 0 AI step, 2 count of updates in the current command, 3 group
     * compared between actors, 5 facing as +1 or -1, 7 selects the reversed launch in command 9,
     * 15 chosen action.
     */
    byte[] state;
    short[] shortParams;
    int[] intParams;
    int[] bounds = new int[4];
    byte command;
    byte mode;
    int health;
    private int delayTimer;
    boolean active;
    static int frameCounter = 0;
    int target = -1;
    static int clickY;
    static boolean commandActive;
    static Actor selectedUnit;
    static int facing = 1;
    static int inputFlags;
    private static long deadline;
    static int bonus;
    private static boolean paused2 = false;
    int moveIndex;
    int subState;
    private int animFrame;
    static boolean cheatsEnabled = false;
    private static boolean cancelled = false;

    static boolean finished = false;

    static boolean alarm = false;
    static int cooldownA = 0;

    private static int targetRange = 2000;

    private static long cooldownMs = 2000L;

    static boolean dirty = false;

    static int stuckCount = 0;

    static int attempts = 0;

    static boolean attackReady = false;

    static boolean isSelected = false;

    static boolean enabled = true;

    private static byte currentAction = 0;

    private static int selectedIndex = -1;

    static int hitCount2 = 0;

    private static int lastHitId = 0;

    private static int lastY = 0;

    static boolean enabled2 = false;

    private static int anchorX = -1;

    private static int anchorY = -1;

    static long totalTime = 0L;

    private Route brain;

    private int lastCommand;

    /**
     * Number of jumps allowed during one approach before the action is dropped.
     */
    private static int maxAttempts = 7;

    /**
     * These distances are whole tiles, compared with position differences shifted right by 16.
     */
    private static int dropRate = 40;

    private static int closeRange = 13;

    private static int farRange = 18;

    private static int sideRange = 13;

    private static int retreatDistance = 50;

    private static int chaseDistance = 90;

    /**
     * Only buffer[0] is read in updateAI; the approach runs while it is neither -1 nor 0.
     */
    private static int[] buffer = new int[40];

    static int baseIndex = 0;

    int velocityX;

    int velocityY;

    private int speed;

    private int bounceY;

    /**
     * Runs the AI step in state[0] for the current unit, then the command in command for this
     * actor, then the health check and the state[2] counter.
     */
    private void updateAI() {

        // cheatsEnabled skips this whole method, including the health check and the state[2]
        // counter.
        if (cheatsEnabled) {
            return;
        }

        // 314572 is about 4.8 tiles (314572 / 65536), so command 14 is set once the unit is that
        // far below WorldMap.cameraLimitY.
        if (posY >= (WorldMap.cameraLimitY << 16) + Math.abs(314572)) {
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

        // While alarm is set, the AI and postUpdate are skipped, but the command switch below
        // still runs.
        if (!alarm) {

            Actor sUnit = this;

            aiBlock: {
                // Only the actor that is Game.currentUnit, sits at Game.activeIndex and has
                // state[12] zero runs the AI. Every other actor goes straight to postUpdate.
                if (sUnit == Game.currentUnit && sUnit.index == Game.activeIndex && sUnit.state[12] == 0) {

                    switch (sUnit.state[0]) {

                        case 38:
                        case 39:
                        case 40:
                            sUnit.updateState();
                            attackReady = isActionDone(Game.currentUnit.state[15]);
                            break;

                        case 44:
                            if (!sUnit.isBusy()) {

                                if (currentAction == 4) {

                                    Game.actionCounter++;

                                    // Before the drop, reaching maxAttempts (7) ends the action
                                    // with command 41. After the drop, command 0 is issued instead
                                    // and the pass continues into the retreat checks.
                                    if (attempts >= maxAttempts) {
                                        attackReady = true;
                                        inputFlags = 0;
                                        if (!enabled2) {
                                            sUnit.handleCommand((byte) 41);
                                        } else {
                                            sUnit.handleCommand((byte) 0);
                                        }
                                        if (!enabled2) {
                                            break;
                                        }
                                    }

                                    // lastHitId and lastY hold the unit's position from the
                                    // previous pass. An unchanged position means no progress;
                                    // before the drop that ends the action with command 41, after
                                    // it command 0 is issued and the checks go on.
                                    if (Game.currentUnit.posX == lastHitId && Game.currentUnit.posY == lastY) {
                                        if (!enabled2) {
                                            inputFlags = 0;
                                            sUnit.handleCommand((byte) 41);
                                            break;
                                        }
                                        inputFlags = 0;
                                        sUnit.handleCommand((byte) 0);
                                        attackReady = true;
                                    }

                                    // positions are 16.16 fixed point
                                    int dx = Game.currentUnit.posX - WorldMap.actors[selectedIndex].posX;
                                    int dy = Game.currentUnit.posY - WorldMap.actors[selectedIndex].posY;
                                    int tileDx = dx >> 16;
                                    int tileDy = dy >> 16;
                                    int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);

                                    // Within 15 tiles of the target, a type 13 actor is spawned 12
                                    // tiles (786432 = 12 << 16) ahead along state[5], snapped to
                                    // whole tiles by >> 16 << 16. enabled2 then marks the phase
                                    // after the drop, and anchorX/anchorY record where it began.
                                    if (!enabled2 && distance < 15) {
                                        sUnit.state[15] = 4;
                                        int shadowY = sUnit.getShadowY();
                                        int unitX = sUnit.posX;
                                        Actor shell = WorldMap.spawnActor(13);
                                        Game.actionCounter++;
                                        shell.spawn(13, unitX + sUnit.state[5] * 786432 >> 16 << 16, shadowY >> 16 << 16);
                                        shell.velocityX = 0;
                                        shell.velocityY = 0;
                                        shell.bounceY = 0x4000;
                                        shell.lastActionTime = Input.now();
                                        shell.state[0] = 1;
                                        shell.setSubtype((byte) 3);
                                        Game.currentUnit.state[9] = 1;
                                        enabled2 = true;
                                        anchorX = Game.currentUnit.posX;
                                        anchorY = Game.currentUnit.posY;
                                        totalTime = Input.now();
                                        // The travel direction is reversed, so the unit heads back
                                        // the way it came.
                                        if (inputFlags == 1) {
                                            inputFlags = 0;
                                            inputFlags = 2;
                                            Game.currentUnit.state[5] = 1;
                                            sUnit.setDirection(1);
                                        } else {
                                            inputFlags = 0;
                                            inputFlags = 1;
                                            Game.currentUnit.state[5] = -1;
                                            sUnit.setDirection(-1);
                                        }
                                    }

                                    if (!enabled2) {
                                        // The probe checks 10 tiles left and 10 up (655360 = 10 <<
                                        // 16) for a solid tile or another actor. inputFlags 1
                                        // means heading left, yet facing is set to 1, because a
                                        // jump with state[7] = 1 launches with velocityX =
                                        // -state[5] * ..., which sends it left.
                                        if (inputFlags == 1 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            sUnit.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            // attempts counts jumps. Once it reaches maxAttempts,
                                            // the next pass gives up.
                                            attempts++;
                                            break;
                                        }
                                        // Mirror of the probe above: 10 tiles right and 10 up,
                                        // with facing -1 so that the state[7] launch goes right.
                                        if (inputFlags == 2 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.state[0] = 45;
                                            sUnit.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                    } else {
                                        int dx1 = Game.currentUnit.posX - anchorX;
                                        int dy1 = Game.currentUnit.posY - anchorY;
                                        int moveDx = dx1 >> 16;
                                        int moveDy = dy1 >> 16;

                                        // After the drop, distance is measured from the anchor,
                                        // not the target. Beyond retreatDistance (50 tiles) the
                                        // action ends, and the turn also ends if more than 9000 ms
                                        // have passed since the drop.
                                        if ((int) Math.sqrt(moveDx * moveDx + moveDy * moveDy) > retreatDistance) {
                                            sUnit.updateAction();
                                            sUnit.state[15] = -1;
                                            inputFlags = 0;
                                            if (Input.now() - totalTime > 9000L) {
                                                Game.endTurn();
                                                Game.currentUnit.state[0] = 0;
                                                attackReady = true;
                                            }
                                            break;
                                        }

                                        if (inputFlags == 1 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            sUnit.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                        if (inputFlags == 2 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.state[0] = 45;
                                            sUnit.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                    }

                                    lastHitId = Game.currentUnit.posX;
                                    lastY = Game.currentUnit.posY;
                                    sUnit.setMode(8);
                                    sUnit.advance();
                                    break;
                                }

                                if (currentAction == 31) {

                                    Game.actionCounter++;

                                    if (attempts >= maxAttempts) {
                                        attackReady = true;
                                        inputFlags = 0;
                                        if (!enabled2) {
                                            sUnit.handleCommand((byte) 41);
                                        } else {
                                            sUnit.handleCommand((byte) 0);
                                        }
                                        if (!enabled2) {
                                            break;
                                        }
                                    }

                                    if (Game.currentUnit.posX == lastHitId && Game.currentUnit.posY == lastY) {
                                        if (!enabled2) {
                                            inputFlags = 0;
                                            sUnit.handleCommand((byte) 41);
                                            break;
                                        }
                                        inputFlags = 0;
                                        sUnit.handleCommand((byte) 0);
                                        attackReady = true;
                                    }

                                    int dx = Game.currentUnit.posX - WorldMap.actors[selectedIndex].posX;
                                    int dy = Game.currentUnit.posY - WorldMap.actors[selectedIndex].posY;
                                    int tileDx = dx >> 16;
                                    int tileDy = dy >> 16;
                                    int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);

                                    // This variant spawns a type 15 actor from 25 tiles and sets
                                    // no velocity, bounce or subtype on it.
                                    if (!enabled2 && distance < 25) {
                                        sUnit.state[15] = 31;
                                        int shadowY = sUnit.getShadowY();
                                        int unitX = sUnit.posX;
                                        Actor shell = WorldMap.spawnActor(15);
                                        Game.actionCounter++;
                                        shell.spawn(15, unitX + sUnit.state[5] * 786432 >> 16 << 16, shadowY >> 16 << 16);
                                        Game.currentUnit.state[9] = 1;
                                        enabled2 = true;
                                        anchorX = Game.currentUnit.posX;
                                        anchorY = Game.currentUnit.posY;
                                        totalTime = Input.now();
                                        if (inputFlags == 1) {
                                            inputFlags = 0;
                                            inputFlags = 2;
                                            Game.currentUnit.state[5] = 1;
                                            sUnit.setDirection(1);
                                        } else {
                                            inputFlags = 0;
                                            inputFlags = 1;
                                            Game.currentUnit.state[5] = -1;
                                            sUnit.setDirection(-1);
                                        }
                                    }

                                    if (!enabled2) {
                                        if (inputFlags == 1 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            sUnit.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                        if (inputFlags == 2 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.state[0] = 45;
                                            sUnit.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                    } else {
                                        int dx1 = Game.currentUnit.posX - anchorX;
                                        int dy1 = Game.currentUnit.posY - anchorY;
                                        int moveDx = dx1 >> 16;
                                        int moveDy = dy1 >> 16;

                                        // Uses chaseDistance (90 tiles) and 5000 ms, and resets
                                        // state[0] before the time check rather than only when the
                                        // turn ends.
                                        if ((int) Math.sqrt(moveDx * moveDx + moveDy * moveDy) > chaseDistance) {
                                            sUnit.updateAction();
                                            sUnit.state[15] = -1;
                                            inputFlags = 0;
                                            Game.currentUnit.state[0] = 0;
                                            if (Input.now() - totalTime > 5000L) {
                                                Game.endTurn();
                                                attackReady = true;
                                            }
                                            break;
                                        }

                                        if (inputFlags == 1 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) - 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX - 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            sUnit.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                        if (inputFlags == 2 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) + 10, (Game.currentUnit.posY >> 16) - 10) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX + 655360, Game.currentUnit.posY - 655360))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            sUnit.state[0] = 45;
                                            sUnit.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                    }

                                    lastHitId = Game.currentUnit.posX;
                                    lastY = Game.currentUnit.posY;
                                    sUnit.setMode(8);
                                    sUnit.advance();
                                    break;
                                }

                                if (!attackReady) {

                                    if (attempts >= maxAttempts) {
                                        attackReady = true;
                                        inputFlags = 0;
                                        sUnit.handleCommand((byte) 41);
                                        break;
                                    }

                                    if (WorldMap.followKey == Game.activeIndex && buffer[0] != -1 && buffer[0] != 0) {

                                        int dx = Game.currentUnit.posX - WorldMap.actors[selectedIndex].posX;
                                        int dy = Game.currentUnit.posY - WorldMap.actors[selectedIndex].posY;
                                        int tileDx = dx >> 16;
                                        int tileDy = dy >> 16;

                                        // A target within 13 tiles sideways but more than 18 tiles
                                        // away vertically is not walked toward; the action
                                        // switches to 1 and the state goes straight to 46.
                                        if (Math.abs(tileDx) < sideRange && Math.abs(tileDy) > farRange) {
                                            currentAction = 1;
                                            Game.currentUnit.state[15] = 1;
                                            inputFlags = 0;
                                            sUnit.state[0] = 46;
                                            break;
                                        }

                                        // The bits are OR-ed in, so if one pass set one side and
                                        // the target later lies on the other, inputFlags becomes 3
                                        // and neither jump probe below matches it.
                                        if (tileDx > 0) {
                                            inputFlags |= 1;
                                            Game.currentUnit.state[5] = -1;
                                        } else {
                                            inputFlags |= 2;
                                            Game.currentUnit.state[5] = 1;
                                        }

                                        int distance = (int) Math.sqrt(tileDx * tileDx + tileDy * tileDy);

                                        // For state[15] 12, 30 and 27 the stop distance is
                                        // dropRate (40 tiles) instead of closeRange (13 tiles).
                                        // Reaching it resets attempts and enters the 46 state.
                                        if (Game.currentUnit.state[15] != 12 && Game.currentUnit.state[15] != 30 && Game.currentUnit.state[15] != 27) {
                                            if (distance < closeRange) {
                                                inputFlags = 0;
                                                sUnit.state[0] = 46;
                                                attackReady = true;
                                                sUnit.setCommand((byte) 0);
                                                attempts = 0;
                                                break;
                                            }
                                        } else if (distance < dropRate) {
                                            inputFlags = 0;
                                            sUnit.state[0] = 46;
                                            attackReady = true;
                                            sUnit.setCommand((byte) 0);
                                            attempts = 0;
                                            break;
                                        }

                                        // Here the tile probe is 12 tiles left and 12 up, while
                                        // the actor probe is 12 tiles left and only one tile up
                                        // (786432, 65536).
                                        if (inputFlags == 1 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) - 12, (Game.currentUnit.posY >> 16) - 12) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX - 786432, Game.currentUnit.posY - 65536))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            inputFlags = 0;
                                            sUnit.setDirection(1);
                                            Game.currentUnit.state[5] = 1;
                                            Game.currentUnit.state[7] = 1;
                                            sUnit.state[0] = 45;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }
                                        if (inputFlags == 2 && (WorldMap.getTileAt((Game.currentUnit.posX >> 16) + 12, (Game.currentUnit.posY >> 16) - 12) != 0
                                                || sUnit.collidesWithAny(Game.currentUnit.posX + 786432, Game.currentUnit.posY - 786432))
                                                && isPathClear(Game.currentUnit.posX, Game.currentUnit.posY)) {
                                            inputFlags = 0;
                                            sUnit.state[0] = 45;
                                            sUnit.setDirection(-1);
                                            Game.currentUnit.state[5] = -1;
                                            Game.currentUnit.state[7] = 1;
                                            Game.currentUnit.command = 45;
                                            attempts++;
                                            break;
                                        }

                                        // give up after standing on the same spot three times
                                        if (Game.currentUnit.posX == lastHitId && Game.currentUnit.posY == lastY && ++stuckCount >= 3) {
                                            inputFlags = 0;
                                            sUnit.handleCommand((byte) 41);
                                            break;
                                        }

                                        lastHitId = Game.currentUnit.posX;
                                        lastY = Game.currentUnit.posY;

                                        if (tileDx > 0) {
                                            inputFlags |= 1;
                                            Game.currentUnit.state[5] = -1;
                                        } else {
                                            inputFlags |= 2;
                                            Game.currentUnit.state[5] = 1;
                                        }

                                        sUnit.setMode(8);
                                        sUnit.advance();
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
                                sUnit.setCommand((byte) 9);
                                Game.currentUnit.state[0] = 9;
                                Game.currentUnit.command = 9;
                            }
                            if (Game.currentUnit.command == 8) {
                                Game.currentUnit.state[0] = 44;
                            }
                            break;

                        case 46: {
                            boolean handled = false;

                            switch (currentAction) {

                                case 5:
                                case 11:
                                case 17:
                                    handled = true;
                                    commandActive = false;
                                    sUnit.handleAction(selectedIndex, currentAction);
                                    sUnit.state[0] = 0;
                                    attackReady = true;
                                    break;

                                case 12: {
                                    handled = true;
                                    int targetIndex = selectedIndex;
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
                                    sUnit.setDirection(Game.currentUnit.state[5]);
                                    // The angle is stored as a 16.16 fraction of 180: 90 becomes
                                    // 32768, 45 becomes 16384 and 180 becomes 65536. The presets
                                    // in the 47 state use the same scale.
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    // Without isSelected the unit only issues command 51. The 51
                                    // state later sets isSelected and returns here, and then the
                                    // action runs directly.
                                    if (!isSelected) {
                                        sUnit.handleCommand((byte) 51);
                                    } else {
                                        sUnit.runCommand(12);
                                        sUnit.handleCommand((byte) 40);
                                        sUnit.setCommand((byte) 5);
                                        sUnit.state[0] = 0;
                                    }
                                    attackReady = true;
                                    break;
                                }

                                case 18: {
                                    handled = true;
                                    int targetIndex = selectedIndex;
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
                                    sUnit.setDirection(Game.currentUnit.state[5]);
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    if (!isSelected) {
                                        sUnit.handleCommand((byte) 51);
                                        attackReady = true;
                                        break;
                                    }
                                    sUnit.runCommand(18);
                                    sUnit.state[0] = 0;
                                    attackReady = true;
                                    break;
                                }

                                case 24:
                                    handled = true;
                                    enabled = false;
                                    sUnit.setCommand((byte) 29);
                                    sUnit.state[0] = 0;
                                    attackReady = true;
                                    break;

                                case 30: {
                                    handled = true;
                                    int targetIndex = selectedIndex;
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
                                    sUnit.setDirection(Game.currentUnit.state[5]);
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    if (!isSelected) {
                                        sUnit.handleCommand((byte) 51);
                                    } else {
                                        sUnit.runCommand(30);
                                        sUnit.handleCommand((byte) 40);
                                        sUnit.setCommand((byte) 5);
                                        sUnit.state[0] = 0;
                                    }
                                    attackReady = true;
                                    break;
                                }

                                case 32: {
                                    handled = true;
                                    int targetIndex = selectedIndex;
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
                                    sUnit.setDirection(Game.currentUnit.state[5]);
                                    Game.currentUnit.state[15] = 32;
                                    sUnit.issueCommand((byte) 32);
                                    Game.currentUnit.intParams[5] = (aimAngle << 16) / 180;
                                    Game.currentUnit.intParams[8] = Game.shotPower;
                                    sUnit.setCommand((byte) 24);
                                    sUnit.state[0] = 0;
                                    attackReady = true;
                                    break;
                                }

                                default:
                                    break;
                            }

                            if (!handled) {
                                byte action = currentAction;

                                // A new plan is made only when no command is remembered (-1) or
                                // the remembered one equals the current action. Either way the
                                // state moves on to 38.
                                if (sUnit.lastCommand == -1 || sUnit.lastCommand == action) {

                                    switch (action) {
                                        case 0:
                                        case 1:
                                        case 7:
                                        case 13:
                                        case 19:
                                        case 25: {
                                            int minStep = 13107;
                                            int maxStep = 0x30000;
                                            if (action == 1 || action == 7 || action == 25 || action == 19) {
                                                minStep = 0x30000;
                                                maxStep = 0x30000;
                                            }
                                            int targetIndex = selectedIndex;
                                            int weapon = Game.actionTable[action][0];
                                            int weaponParam0 = Game.weaponStats[weapon][0];
                                            int weaponParam1 = Game.weaponStats[weapon][1];
                                            int lFactor = Game.weaponStats[weapon][3];
                                            boolean lFlag = Game.weaponStats[weapon][6] == 1;
                                            // windEffect scales Game.wind by
                                            // weaponStats[weapon][5] as a 16.16 factor: 0x10000
                                            // passes the wind unchanged and 0x8000 halves it. Both
                                            // products are taken in long before the shift so that
                                            // they do not overflow int.
                                            int windEffect = (int) ((long) Game.wind * Game.weaponStats[weapon][5] >> 16);
                                            // 32768 is 0.5 in 16.16, so launchScale is half the
                                            // stat; for example, 0x20000 gives 0x10000.
                                            int launchScale = (int) (32768L * Game.weaponStats[weapon][4] >> 16);
                                            int launchSpeed = (int) ((long) sUnit.speed * launchScale >> 16);
                                            Route bestRoute = sUnit.brain;
                                            boolean lock = false;
                                            Actor targetUnit;
                                            // Planning happens only against an active slot holding
                                            // a kind-1 actor of a different state[3] that is not
                                            // busy. Otherwise bestRoute stays the current brain.
                                            if (WorldMap.actorActiveFlags[targetIndex] == 1 && (targetUnit = WorldMap.actors[targetIndex]) != null && targetUnit.kind == 1
                                                    && differs(targetUnit.state[3], sUnit.state[3]) && !targetUnit.isBusy()) {
                                                int aimX;
                                                if (Game.currentUnit.index > 4 && Game.currentUnit.index < 9)
                                                    aimX = targetUnit.posX + (Game.altAimOffset << 16);
                                                else
                                                    aimX = targetUnit.posX + (Game.aimOffset << 16);
                                                int aimY = targetUnit.getShadowY();
                                                int lSrcX = Game.currentUnit.posX;
                                                // The shot starts 12 tiles (786432 = 12 << 16) above
                                                // the unit.
                                                int lSrcY = Game.currentUnit.posY - 786432;
                                                // The sweep runs loopJ from minStep to maxStep in
                                                // steps of 13107 (0.2 in 16.16), and loopJ * 20 >>
                                                // 16 turns it into the power passed to planAction:
                                                // 13107 gives 3 and 0x30000 gives 60. With both
                                                // bounds at 0x30000 only one try is made, at 60;
                                                // otherwise there are fifteen tries from 3 up to 59.
                                                for (int loopJ = minStep; loopJ <= maxStep; loopJ += 13107) {
                                                    Route newActionRoute;
                                                    if ((newActionRoute = sUnit.planAction(action, lSrcX, lSrcY, aimX, aimY, windEffect, launchSpeed, loopJ * 20 >> 16, lFactor, weaponParam0, weaponParam1, lFlag)) != null
                                                            && (!lock || bestRoute.compare(newActionRoute) < 0)) {
                                                        lock = true;
                                                        bestRoute = newActionRoute;
                                                    }
                                                }
                                            }
                                            if (bestRoute != null)
                                                sUnit.brain = bestRoute;
                                            break;
                                        }

                                        case 3:
                                        case 9:
                                        case 15:
                                        case 21: {
                                            int weapon = Game.actionTable[action][0];
                                            int weaponParam0 = Game.weaponStats[weapon][0];
                                            int weaponParam1 = Game.weaponStats[weapon][1];
                                            Route bestRoute = sUnit.brain;

                                            if (Game.currentUnit.state[12] == 0 && currentAction == 21) {
                                                int targetX = WorldMap.actors[selectedIndex].posX;
                                                int aX = Game.currentUnit.posX;
                                                int aY = Game.currentUnit.posY;
                                                int dir;
                                                if (aX > targetX) {
                                                    sUnit.setDirection(-1);
                                                    dir = -1;
                                                } else {
                                                    sUnit.setDirection(1);
                                                    dir = 1;
                                                }
                                                sUnit.brain = sUnit.planAction(action, aX, aY, dir, weaponParam0, weaponParam1);
                                                if (sUnit.brain == null) {
                                                    // baseIndex counts failed plans for action 21. The
                                                    // third failure ends the action with command 41;
                                                    // earlier ones fall back to walking toward the
                                                    // target as action 3.
                                                    if (++baseIndex == 3) {
                                                        sUnit.handleCommand((byte) 41);
                                                        break;
                                                    }
                                                    currentAction = 3;
                                                    // inputFlags 1 sends the unit left when it stands
                                                    // right of the target, and 2 sends it right.
                                                    if (Game.currentUnit.posX > WorldMap.actors[selectedIndex].posX)
                                                        inputFlags = 1;
                                                    else
                                                        inputFlags = 2;
                                                    Game.currentUnit.state[0] = 44;
                                                }
                                                break;
                                            }

                                            for (int n = 0; n < 1; n++) {
                                                int aX = Game.currentUnit.posX;
                                                int aY = Game.currentUnit.posY;
                                                for (int side = -1; side <= 1; side += 2) {
                                                    Route candidate;
                                                    // Both sides, -1 and 1, are planned, and the better
                                                    // route by compare is kept.
                                                    if (((candidate = sUnit.planAction(action, aX, aY, side, weaponParam0, weaponParam1)) != null || side > 1)
                                                            && (bestRoute == null || bestRoute.compare(candidate) < 0))
                                                        bestRoute = candidate;
                                                }
                                            }

                                            if (bestRoute != null)
                                                sUnit.brain = bestRoute;
                                            break;
                                        }

                                        case 5:
                                        case 11:
                                        case 17:
                                            sUnit.handleAction(selectedIndex, currentAction);
                                            break;

                                        case 23:
                                        case 27: {
                                            int targetIndex = selectedIndex;
                                            byte chosenAction = currentAction;
                                            if (WorldMap.actors[targetIndex].posX > Game.currentUnit.posX)
                                                Game.currentUnit.state[5] = 1;
                                            else
                                                Game.currentUnit.state[5] = -1;
                                            sUnit.runCommand(chosenAction);
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }

                                // Every unhandled action ends here, so the next update runs
                                // updateState through the 38 state whether or not a plan was
                                // found.
                                sUnit.state[0] = 38;
                            }
                            break;
                        }

                        case 47: {
                            int wormid = findNearestWorm(sUnit.index);

                            Actor wormActor = WorldMap.actors[wormid];

                            int wX = wormActor.posX;
                            int wY = wormActor.posY;

                            int n;

                            if (wX > sUnit.posX) {
                                n = 1;
                            } else {
                                n = -1;
                            }

                            // Presets on the 32768-per-90 scale: within 40 tiles vertically it is
                            // 32768; otherwise 49152 when the target's Y is smaller and 16384 when
                            // it is larger.
                            if (wY < sUnit.posY) {
                                if (Math.abs((wY >> 16) - (sUnit.posY >> 16)) < 40) {
                                    sUnit.intParams[5] = 32768;
                                } else {
                                    sUnit.intParams[5] = 49152;
                                }
                            } else {
                                if (Math.abs((wY >> 16) - (sUnit.posY >> 16)) < 40) {
                                    sUnit.intParams[5] = 32768;
                                } else {
                                    sUnit.intParams[5] = 16384;
                                }
                            }

                            sUnit.setDirection(n);

                            // intParams[5] is saved here and written back after issueCommand and
                            // setCommand, so the preset survives whatever those calls set.
                            int angle = sUnit.intParams[5];

                            if (n == -1) {
                                inputFlags = 1;
                            }

                            if (n == 1) {
                                inputFlags = 2;
                            }

                            sUnit.issueCommand((byte) 26);
                            WorldMap.stopTimer();
                            sUnit.setCommand((byte) 24);
                            sUnit.intParams[5] = angle;
                            sUnit.state[0] = 48;
                            // This recursive call runs a second full pass in the same update with
                            // state[0] at 48, which the state switch does not handle, so it does
                            // not recurse again. The command switch, the state[21] decrement and
                            // the state[2] counter all run twice in that update.
                            sUnit.updateAI();
                            break;
                        }

                        case 49: {
                            int worm = findNearestWorm(sUnit.index);
                            Actor wormAct = WorldMap.actors[worm];
                            sUnit.beginDelayedMove(wormAct.posX, wormAct.posY);
                            break;
                        }

                        case 50:
                            Game.currentUnit.setMode(54);
                            if (WorldMap.timerRemaining < targetRange) {
                                sUnit.handleCommand((byte) 36);
                            }
                            break;

                        case 51:
                            // The state moves back to 46 only once the current time exceeds
                            // cooldownMs by more than 1800 ms.
                            if (Input.now() - cooldownMs > 1800L) {
                                isSelected = true;
                                Game.currentUnit.state[0] = 46;
                            }
                            break;

                        default:
                            break;
                    }

                    switch (sUnit.command) {

                        case 0:
                            if (!isBlocked(sUnit.posX, sUnit.posY + 0x10000) && (sUnit.flags & 32768) == 0)
                                sUnit.setCommand((byte) 7);
                            else
                                sUnit.setCommand((byte) 1);
                            break;

                        case 8:
                            System.out.println("landed here ..................");

                            // After landing, action kind 1 resumes the approach, state[15] 14 ends
                            // the AI step, and kinds 2 or 3 or a state[15] of 0 go to the 46
                            // state. Any other combination leaves state[0] unchanged.
                            if (GameConstants.actionKinds[currentAction] == 1) {
                                Game.currentUnit.state[0] = 44;
                                break;
                            }

                            if (Game.currentUnit.state[15] == 14) {
                                Game.currentUnit.state[0] = 0;
                                break;
                            }

                            if (GameConstants.actionKinds[currentAction] == 2 || GameConstants.actionKinds[currentAction] == 3 || Game.currentUnit.state[15] == 0) {
                                Game.currentUnit.state[0] = 46;
                                break;
                            }

                            break;

                        case 27:
                            // The AI ends the turn itself 2500 ms after lastActionTime, instead of
                            // waiting for input bit 0x10 as command 27 does below.
                            if (Input.now() - sUnit.lastActionTime >= 2500L) {
                                Game.turnActive = false;
                                Game.actionCounter++;
                                Game.setBattleState(5);
                                sUnit.setCommand((byte) 0);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            postUpdate();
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
                cancelled = false;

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
                if ((inputFlags & 1) != 0 || (inputFlags & 2) != 0) {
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
                    updateWalking();
                }
                break;

            case 40:
            case 4:
                updateJumping();
                break;

            case 5:
                updateAiming();
                break;

            case 7:
                if (!isBlocked(posX, posY + 0x10000) && (flags & 32768) == 0) {
                    if (subState == 23 && isAnimationFinished()) {
                        setAnimation(24);
                    }
                } else
                    setCommand((byte) 8);
                break;

            case 8:
                if (isAnimationFinished())
                    switch (subState) {
                        case 25:
                        case 38:
                            if (bonus != 0) {
                                handleContact(26, bonus);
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
                    switch (subState) {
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
                updateRecovering();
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
                    updateAction();
                }
                break;

            case 19:
                if (Game.sprites[moveIndex].frameTag(subState, animFrame) == 143) {
                    playEffect(9);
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

                if (isAnimationFinished() && subState == 45) {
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
                    fireWeapon();
                else if (state[15] == 20)
                    throwWeapon();
                else if (state[15] == 32)
                    swingWeapon();
                break;

            case 25:
                Game.specialActive = false;
                updateUtility();
                break;

            case 26:
                if (!Game.isTutorial()) {
                    finished = true;
                }
                // Game.victoryAnimations is indexed by state[3].
                setAnimation(Game.victoryAnimations[state[3]]);
                flags &= ~0x40;
                break;

            case 27:
                if ((inputFlags & 0x10) != 0) {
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
                    updateAction();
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
                if (subState == 47) {

                    // A pickup is spawned on every update while subState is 47, not just once.
                    WorldMap.spawnEffectActor((short) index, (byte) 1, (byte) 20, (byte) 1);

                    if (isAnimationFinished()) {

                        // Every actor in the board range with neither flag 0x08 nor 0x10 and the
                        // same state[3] is removed, which can include this one. The return then
                        // skips the health check and the state[2] counter.
                        for (int n2 = WorldMap.actorRangeStart; n2 < WorldMap.actorRangeStart + WorldMap.actorRangeCount; n2++) {

                            Actor actor = WorldMap.actors[n2];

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

                    if ((inputFlags & 0x10) != 0) {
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
                if ((inputFlags & 0x10) != 0) {

                    Game.teamStatus[Game.currentUnit.state[3]] = 0;

                    Game.actionCounter++;

                    for (int n2 = WorldMap.actorRangeStart; n2 < WorldMap.actorRangeStart + WorldMap.actorRangeCount; n2++) {

                        Actor actor = WorldMap.actors[n2];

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
}
