package unnamed;

/**
 * Positions and velocities are 16.16 fixed point, so value >> 16 gives whole pixels. Static fields
 * hold input and turn state shared by all actors.
 */
public final class Actor implements GameConstants {

    int kind;
    int index;
    int anchor;
    int flags;
    int posX;
    int posY;
    int drawLayer;
    byte[] state;
    short[] shortParams;
    int[] intParams;
    byte command;
    private boolean active2 = false;
    byte mode;
    int health;
    private int delayTimer;
    boolean active;
    boolean alive;
    static int frameCounter = 0;
    private static int idleTime = 0;
    static int clickY;
    static boolean commandActive = false;
    static Actor leader;
    static Actor carried;
    static Actor selectedUnit;
    private static int clickAction = 0;
    static int inputFlags = 0;
    static int bonus = 0;
    private static boolean paused2 = false;
    static int counter = 0;
    int moveIndex;
    int subState;
    static byte hitCount = 0;
    static boolean cheatsEnabled = false;
    static boolean alarm = false;
    static int cooldownA = 0;
    static boolean dirty = false;
    private static int candidateIndex = -1;
    static int attempts = 0;
    static boolean isSelected = false;
    static boolean enabled = true;
    static int[] counts = new int[4];
    static int cooldownD = 0;
    private static int lastCandidate = -1;
    static long totalTime = 0;
    int velocityX;
    int velocityY;
    private boolean autoPlay = true;

    private void updateDelay() {
        if (Game.paused) return;

        adjustLevel();

        // When the timer runs out, the slot is released only if state[15] names an action with a
        // table entry and either no turn has been counted or the map is paused. Then the turn
        // counter advances and command 1 is set.
        if (delayTimer <= 0) {
            final boolean shouldRelease = state[15] != -1
                    && Game.teamWeapons[state[3]][state[15]] != -1
                    && (Game.stepCount == 0
                    || WorldMap.pausedFlag);

            if (shouldRelease)
                releaseSlot();

            Game.stepCount++;
            setCommand((byte) 1);

            updateAction();
        } else {
            // The current command reruns every fifth tick. With delayTimer 10 it fires at 10 and
            // 5, and 0 goes to the branch above.
            if (delayTimer % 5 == 0) {
                state[9] = 0;
                runCommand(state[15]);
            }

            delayTimer--;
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
                    boolean isMouseDown = (inputFlags & 32) != 0;

                    if (!isMouseDown)
                        idleTime += 5 << 16;

                    // idleTime gains 5 << 16 per call without a press, so the command runs after
                    // 20 such calls (20 × 5 = 100) or at once on a press. idleTime is not reset
                    // here.
                    if (idleTime >> 16 >= 100 || isMouseDown) {
                        Game.clearInputs();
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
                            commandActive = true;
                            return;
                        }

                        if (state[15] == 17
                                && command != 32) {
                            setCommand((byte) 3);
                            Game.phase = 3;
                            WorldMap.setCameraMode(3);
                            autoPlay = true;
                            return;
                        }

                        if (state[15] == 28
                                && command != 33) {
                            setCommand((byte) 3);
                            Game.phase = 3;
                            WorldMap.setCameraMode(3);
                            commandActive = true;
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
     * Removes this actor and any carried one, resets shared shot and target state, and picks the
     * next screen unless screen 18 or 19 is current.
     */
    private void finishAction(boolean returnToMainMenu) {
        WorldMap.removeActor(index);

        if (carried != null) {
            if (Game.currentUnit != null)
                Game.currentUnit.state[15] = -1;

            WorldMap.removeActor(carried.index);
            carried = null;
        }

        if (mode == 14) {
            Game.trackedShot = null;
            Game.waitTime = 0;
            setCommand((byte) 1);
        }

        if (mode == 5)
            active2 = false;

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
            boolean bopFinished = velocityX != 0 && velocityY != 0;

            if (!bopFinished)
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
    static void flagOtherWorms() {
        for (int i = 0; i < 6; i++) {
            if (Game.currentUnit.index != WorldMap.actors[WorldMap.actorRangeStart + i].index) {

                // The actor is placed 96 pixels below cameraLimitY, in 16.16 fixed point. This
                // needs a non-null Game.currentUnit and six actors from actorRangeStart.
                WorldMap.actors[WorldMap.actorRangeStart + i].posY = (WorldMap.cameraLimitY << 16) + (96 << 16);
                WorldMap.actors[WorldMap.actorRangeStart + i].flags = WorldMap.actors[WorldMap.actorRangeStart + i].flags | 16;
                // 24 already contains 16, so the net effect is flags | 24, setting bits 8 and 16.
                WorldMap.actors[WorldMap.actorRangeStart + i].flags = WorldMap.actors[WorldMap.actorRangeStart + i].flags | 24;
            }
        }

    }

    /**
     * At most six relocations happen, since hitCount starts at 0 and the method stops once it
     * exceeds 5. It also stops if the camera center is blocked.
     */
    final void pickRetreatWorm() {
        if (this.isBlocked(WorldMap.cameraCenterX << 16, WorldMap.cameraCenterY << 16))
            return;

        if (hitCount > 5) return;

        int retreatTurnIndex = -1;

        for (int i = 0; i < 6; i++) {
            // Any actor with bit 16 qualifies, because the first test implies the second.
            if (((WorldMap.actors[WorldMap.actorRangeStart + i].flags & 24) == 24)
                    || ((WorldMap.actors[WorldMap.actorRangeStart + i].flags & 16) == 16)) {
                // The actor's index field serves as the array slot for the writes below.
                retreatTurnIndex = WorldMap.actors[WorldMap.actorRangeStart + i].index;
                break;
            }
        }

        if (retreatTurnIndex != -1) {
            hitCount++;
            WorldMap.actors[retreatTurnIndex].posX = (WorldMap.cameraCenterX << 16);
            WorldMap.actors[retreatTurnIndex].posY = (WorldMap.cameraCenterY << 16);
            WorldMap.actors[retreatTurnIndex].moveTo(WorldMap.cameraCenterX << 16, WorldMap.cameraCenterY << 16);
            // Clears bits 16 and 8, undoing flagOtherWorms.
            WorldMap.actors[retreatTurnIndex].flags = WorldMap.actors[retreatTurnIndex].flags & ~16;
            WorldMap.actors[retreatTurnIndex].flags = WorldMap.actors[retreatTurnIndex].flags & ~24;
            WorldMap.actors[retreatTurnIndex].velocityX = 0;
            WorldMap.actors[retreatTurnIndex].velocityY = 0;
            WorldMap.actors[retreatTurnIndex].setCommand((byte) 7);
        }
    }

    private void applyInput() {
        if (this.index != Game.activeIndex)
            return;

        boolean inputAllowed = false;
        boolean shouldEndTurn = false;

        if (state[12] == 1 && Game.phase == 3) {
            inputAllowed = true;
        } else if (this == WorldMap.actorByHandle(WorldMap.followKey) && Game.phase == 2 || Game.phase == 5 && WorldMap.pausedFlag) {
            state[9] = 0;
            shouldEndTurn = true;
        }

        // Input goes on only when exactly one of the two conditions held, or when paused with
        // state[12] == 1. Otherwise it is discarded.
        if (inputAllowed == shouldEndTurn && (!Game.paused || state[12] != 1)) {
            inputFlags = 0;
            return;
        }

        if (inputFlags == 0) {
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
        // mouse bit read in processCommand.
        boolean left = (inputFlags & 1) != 0;
        boolean right = (inputFlags & 2) != 0;
        boolean up = (inputFlags & 0x40) != 0;
        boolean down = (inputFlags & 0x80) != 0;
        boolean key1 = (inputFlags & 4) != 0;
        boolean key2 = (inputFlags & 8) != 0;

        // In this mode left and right only turn the actor, and both keys are ignored.
        if (Game.gameMode == 1 && Game.playerMode == 2) {
            if (left || right) {
                setDirection(left ? -1 : 1);
                left = right = false;
            }

            key1 = key2 = false;
        }

        // Opposing inputs held together drop the frame and leave inputFlags as it was.
        if (left && right || key1 && key2 || up && down)
            return;

        // Fire is refused while state[15] is 8 or 34 or the command is 27 or 34. Clearing
        // inputFlags makes one press fire once.
        if (!Game.paused && (inputFlags & 0x10) != 0 && state[15] != 8 && state[15] != 34 && command != 27 && command != 34) {
            inputFlags = 0;

            if (state[15] == 29) {
                cheatsEnabled = true;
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
                Game.clearInputs();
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
                if (state[15] != 6 || state[15] != 29)
                    if (!commandActive)
                        switch (command) {
                            case 1:
                            case 3:
                            case 5:
                            case 24:
                                if (!Game.paused && Game.hasIcon(state[15])) {
                                    if (state[15] == 26) {
                                        // Items 26 and 32 change intParams[5] by a quarter unit (1
                                        // << 14) at most once per more than 8 ticks of gameTime,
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
                inputFlags = inputFlags & ~1 & ~2;

            } else if (left || right) {
                inputFlags = inputFlags & ~4 & ~8;
                byte mindex;

                switch (command) {
                    case 1:
                    case 2:
                    case 3:
                        mindex = state[5];
                        setDirection(left ? -1 : 1);

                        // The first press in a new direction only turns and re-animates the
                        // selected unit. A press in the current direction advances.
                        if (mindex != state[5]) {
                            if (Game.hasTarget() && selectedUnit != null && selectedUnit.state[1] != -1) {
                                if (state[5] == 1)
                                    selectedUnit.setAnimation(selectedUnit.state[1]);
                                else
                                    selectedUnit.setAnimation(selectedUnit.state[0]);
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
        int mindex = 0;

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
                mindex = i;
            }
        }

        return mindex;
    }

    // The first four table entries hold the sizes of the four weapon groups that follow them.
    private static byte chooseTableValue(int table_index, byte weapon_group) {
        int[] wormArray = {-1, -1, -1};
        int table_length = 0;
        int priority_event = 0;
        byte[] weaponTable = null;

        // A table_index equal to cooldownD selects Game.weaponTable, and any other value selects
        // the alternate table.
        if (table_index == cooldownD)
            weaponTable = Game.weaponTable;
        else
            weaponTable = Game.altWeaponTable;

        // The override applies only when enabled and the chosen table holds 24 anywhere, the four
        // size bytes included.
        if (enabled) {
            for (int k = 0; k < weaponTable.length; k++) {
                if (weaponTable[k] == 24) {
                    priority_event = 1;
                    break;
                }
            }
        }

        if (priority_event == 1 && enabled) {
            if (Game.currentUnit.index >= 5 && Game.currentUnit.index <= 8) {
                for (int k = 5; k <= 8; k++) {
                    if (WorldMap.actors[k].isBusy()) {
                        wormArray[table_length] = k;
                        table_length++;
                    }
                }
            } else {
                for (int i = 9; i <= 12; i++) {
                    if (WorldMap.actors[i].isBusy()) {
                        wormArray[table_length] = i;
                        table_length++;
                    }
                }
            }
        }

        // This needs at least two busy actors in the active worm's block (5..8, otherwise 9..12).
        // The first one inside the pixel box 192..1152 by 192..576 forces value 24 and is recorded
        // in lastCandidate.
        if (table_length >= 2 && enabled) {
            for (int i = 0; i <= wormArray.length - 1; i++) {
                if (wormArray[i] != -1) {
                    candidateIndex = wormArray[i];
                    Actor candidate = WorldMap.actors[wormArray[i]];

                    if (candidate.posX >= 192 << 16
                            && candidate.posX <= 1152 << 16
                            && candidate.posY >= 192 << 16
                            && candidate.posY <= 576 << 16) {
                        lastCandidate = candidateIndex;
                        return 24;
                    }
                }
            }
        }

        int start_index = 0;
        int end_index = 0;

        // Each group's entries follow the four size bytes in group order, and a group of size zero
        // yields -1.
        switch (weapon_group) {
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

        byte chosen_weapon = weaponTable[random_weapon];

        return chosen_weapon;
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
            boolean result = canTarget(actor, x, y);

            if (result)
                return result;
        }

        return false;
    }

    // Checks nine points above the given one, five pixels apart, for empty tiles.
    private static boolean isPathClear(int x, int y) {
        // The start point itself is not tested. Samples run from 5 to 45 pixels above it.
        for (int i = 0; i <= 8; i++) {
            y -= 5 << 16;
            int tile = WorldMap.getTileAt(x >> 16, y >> 16);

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
            if ((wx > WorldMap.levelStartInfoBlock[1 + k * 7] + WorldMap.levelStartInfoBlock[3 + k * 7]
                    && wx < WorldMap.levelStartInfoBlock[1 + k * 7] + WorldMap.levelStartInfoBlock[5 + k * 7])
                    && (wy < WorldMap.levelStartInfoBlock[2 + k * 7])) {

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
            if ((w1 < WorldMap.levelStartInfoBlock[1 + k * 7] + WorldMap.levelStartInfoBlock[3 + k * 7])
                    && (w2 > WorldMap.levelStartInfoBlock[1 + k * 7] + WorldMap.levelStartInfoBlock[5 + k * 7])) {

                System.out.println("AnyDecoratorInBt returning TRUE for current worm");
                return true;
            } else if ((w2 < WorldMap.levelStartInfoBlock[1 + k * 7] + WorldMap.levelStartInfoBlock[3 + k * 7])
                    && (w1 > WorldMap.levelStartInfoBlock[1 + k * 7] + WorldMap.levelStartInfoBlock[5 + k * 7])) {
                return true;
            }
        }

        return false;
    }
}
