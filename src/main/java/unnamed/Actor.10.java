package unnamed;

public final class Actor implements GameConstants {

    int kind, index, anchor;
    int flags;
    private int collisionMask;

    int posX, posY, drawLayer;

    long lastActionTime;
    byte[] state;
    short[] shortParams;
    int[] intParams;
    int[] bounds = new int[4];

    byte command, mode;

    int health;
    boolean active, hit;
    private int actionTimer;

    static int frameCounter = 0;

    boolean dead;

    int target = -1;

    static int clickX, clickY;
    static boolean commandActive;
    static Actor leader, carried, selectedUnit;
    private static int clickAction;

    static int facing = 1;

    static int bonus;
    private static boolean paused2 = false;
    static int counter = 0;

    int subState;
    static byte hitCount = 0;
    private static boolean bossMode = false;
    static boolean alarm = false;

    static int cooldownA = 0;
    static int[] counts = new int[4];

    static boolean enabled2 = false;
    static long totalTime = 0L;
    private static int gold = 160;

    static int baseIndex = 0;

    int velocityX, velocityY;

    private boolean autoPlay = true;
    /**
     * Acts only on an active, non-busy kind-1 actor whose state[3] is 0. It fills the shared
     * clickX/clickY and facing, then runs the command on this actor. clickAction is cleared even
     * when the checks fail.
     */
    private void handleAction(int actor, int action) {
        clickAction = 0;
        int enemy = actor;
        final Actor SRC = this;

        Actor enemyUnit = WorldMap.actors[enemy];
        if (WorldMap.actorActiveFlags[enemy] != 1) return;
        if (enemyUnit == null) return;
        if ( (enemyUnit.kind != 1) || enemyUnit.isBusy() || enemyUnit.state[3] != 0) return;
        Actor target = enemyUnit;
        clickX = target.posX; clickY = target.posY;

        if (action == 5 || action == 11) {
            // probe to the right first; face left if nothing is found there
            if ( WorldMap.drawSegment(clickX, clickY - 30, clickX + 200, 0, false, 0) != 0) {
                facing = 1;
            } else {
                WorldMap.drawSegment(clickX, clickY - 30, clickX - 200, 0, false, 0);
                facing = -1;
            }

            // The probes above still work on the 16.16 position. clickX/clickY become whole pixels
            // only after them, and runCommand sees the pixel values.
            clickX >>= 16;
            clickY >>= 16;

            switch (action) {
                case 5:
                    SRC.state[15] = 5;
                    SRC.runCommand(5);
                    commandActive = false;
                    break;

                case 11:
                    SRC.state[15] = 11;
                    SRC.runCommand(11);
                    break;

                default:
                    break;
            }
        }



        if (action == 28 || action == 17) {
            clickX = target.posX >> 16;
            clickY = target.posY >> 16;
            switch (action) {
                case 17:
                    SRC.state[15] = 17;
                    SRC.runCommand(17);
                    // Action 17 needs carried to be set. It is taken off the board and cleared
                    // before the command flag drops.
                    WorldMap.removeActor(carried.index);
                    carried = null;
                    commandActive = false;
                    break;

                case 28:
                    SRC.state[15] = 28;
                    SRC.runCommand(SRC.state[15]);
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
    private Route planAction(byte action, int originX, int originY, int dir, int priority, int income) {
        final Actor SRC = this;
        Route output = new Route();
        output.type = action;
        output.gain = 0;
        output.penalty = 0;
        output.category = 3;

        output.startX = originX;
        output.startY = originY;
        output.direction = dir;
        output.edgeDamage = priority;
        output.damage = income;

        Route newPlan = output;

        int boundA = 0, boundB = 0, boundC = 0, boundD = 0;

        boundA = newPlan.startX >> 16;
        boundB = newPlan.startY >> 16;
        switch (newPlan.type) {
            case 3:
                // If Game.sin(90) is 1.0, offset is -9 px and length is (-9)(-8)/2 = 36 px, so the
                // box reaches 36 px above the start.
                int offset = -(int) (589824L * Game.sin(90) >> 16);
                int length = (int) ((long) offset * (offset + (1<<16)) >> 16);

                length /= 2;

                boundB = (newPlan.startY - length) >> 16;
                boundC = newPlan.direction * Game.weaponStats[2][3];
                boundD = length >> 16;


                break;

            case 9:
                boundA = (newPlan.startX >> 16) + (newPlan.direction * 2); boundB = (newPlan.startY >> 16) - 25;
                if (newPlan.direction == -1) {
                    boundA = boundA - 14;
                }
                boundC = 14; boundD = 25;
                break;

            case 15:
                boundA = (newPlan.startX >> 16) + (newPlan.direction * 4); boundB = (newPlan.startY >> 16);
                if (newPlan.direction == -1) {
                    boundA = boundA - Game.weaponStats[12][3];
                }
                boundC = Game.weaponStats[12][3]; boundD = Game.weaponStats[12][3];
                newPlan.angle = 32768;
                break;

            case 21:
                boundA = (newPlan.startX >> 16) + (newPlan.direction * 4); boundB = (newPlan.startY >> 16);
                if (newPlan.direction == -1) {
                    boundA = boundA - Game.weaponStats[16][3];
                }
                boundC = Game.weaponStats[16][3]; boundD = Game.weaponStats[16][3];
                newPlan.angle = 32768+3276;
                break;

            default:
                break;
        }

        // Direction -1 gives a negative width here. The box origin moves left by that width and
        // the width turns positive before the overlap test.
        if (boundC < 0) {
            boundA += boundC;
            boundC = -boundC;
        }
        int damage = newPlan.damage;
        int exclamation = 0, question = 0;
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

            if (enemyUnit == SRC) continue;

            boolean hitA = false;
            // Types 15 and 21 use boundC as a radius measured from the origin to the unit's shadow
            // point, not as a box.
            if ((newPlan.type == 21) || (newPlan.type == 15))  {
                // round area: distance from the origin
                Game.vector[0] = enemyUnit.posX - newPlan.startX;
                Game.vector[1] = enemyUnit.getShadowY() - newPlan.startY;

                if ((Game.vectorLength(Game.vector) >> 16) < boundC) {
                    hitA = true;
                }
            } else {
                if (Game.rectsOverlap(boundA, boundB, boundC, boundD, (enemyUnit.posX >> 16) + enemyUnit.bounds[0], (enemyUnit.posY >> 16) + enemyUnit.bounds[1], enemyUnit.bounds[2] - enemyUnit.bounds[0], enemyUnit.bounds[3] - enemyUnit.bounds[1]) ) {
                    hitA = true;
                }
            }

            if (hitA) {
                if (differs(SRC.state[3], enemyUnit.state[3]) == false) {
                    exclamation += (damage * 5);
                } else {
                    question += (damage * 1);
                }
            }
        }

        newPlan.gain = question;
        newPlan.penalty = exclamation;
        return ( (output.gain > 0) ? output : null );
    }
    /**
     * Finds the launch velocity that carries a shot from (x1,y1) to (x2,y2) in the given steps
     * under a constant per-step acceleration. It then walks the path against terrain and scores
     * the blast at the stop point. All coordinates are 16.16.
     */
    private Route planTrajectory(byte type, int x1, int y1, int x2, int y2, int ax, int ay, int steps, int radius, int priority, int income, boolean useWalls) {
        // Solves d = steps*v + a*steps*(steps+1)/2 for v. For example, steps=4, a=1 px and d=30 px
        // give (30-10)/4 = 5 px per step.
        int totalX = (((steps)*(steps+1)) >> 1)*ax;
        int totalY = (((steps)*(steps+1)) >> 1)*ay;

        int diffX = ((x2 - x1) - (totalX));
        // steps must be above zero, or this integer division throws.
        diffX = diffX / steps;
        int diffY = ((y2 - y1) - (totalY));
        diffY = diffY / steps;

        Route input;

        input = new Route();
        input.velX = diffX;
        input.velY = diffY;
        Route newPlan = input;


        int distance = (0);

        int startX = x1, startY = y1, realEndX, realEndY;
        int diffX_2 = newPlan.velX;
        int diffY_2 = newPlan.velY;



        boolean negativeX = false;
        Game.vector[0] = diffX_2;
        Game.vector[1] = diffY_2;
        distance = Game.vectorLength(Game.vector);



        // The half-turn on each side is stretched to 0..65536, and the side is kept in negativeX.
        // The value at 275 is then 0..180 degrees from straight down the y axis.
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
        newPlan.speed = speed;

        newPlan.angle = originalAngle;
        // The velocity is rebuilt from the angle and its original length, so its size is kept and
        // the x sign comes from the side.
        newPlan.velX = (int) ((long) (negativeX ? -Game.sin(angle) : Game.sin(angle)) * distance >> 16);
        newPlan.velY = (int) ((long) Game.cos(angle) * distance >> 16);

        speed = newPlan.speed;

        originalAngle = newPlan.angle;
        angle = (( originalAngle * 180) >> 16);

        negativeX = (newPlan.direction == (-1));
        int originalDistance = speedBoostFor(type);

        // launch point is offset from the origin along the launch angle
        int DisX = ( (int)((long)((long)originalDistance * Game.sin(angle)) >> 16) );
        int DisY = ( (int)((long)((long)originalDistance * Game.cos(angle)) >> 16) );

        startX += (negativeX ? -DisX : DisX);
        startY += DisY;

        realEndX = newPlan.velX;
        realEndY = newPlan.velY;
        int testXS = 0, testYS = 0;

        int interval;
        // Types 1, 7 and 19 probe terrain with a 16 px box, the others with 4 px. Only half of
        // each is passed on.
        if (type == 1 || type == 7 || type == 19) {
            interval = (4 << 2);
        } else {
            interval = (4);
        }
        int position[] = new int[2];
        boolean found = false;
        position[0] = startX; position[1] = startY;
        int i = 0;
        for (i = 0; ((i <= steps) && !found); i++) {

            int CX, CY, Rx, Ry;
            CX = position[0]; CY = position[1];
            Rx = interval;
            Ry = interval;

            int endX = position[0]+realEndX, endY = position[1]+realEndY, hitBox;

            // Each step is split into samples about 6 px apart, counted along |dx|+|dy|. A 30 px
            // step gives 6 intervals, or 7 points.
            hitBox = ((Math.abs(endX - position[0]) + Math.abs(endY-position[1])) >> 16) / 6 + 1;

            found = false;
            // s runs from 0 to hitBox inclusive, so both ends of the step are tested. The first
            // blocked sample stays in position and becomes the hit point.
            for (int s = 0; s <= hitBox; s++) {
                position[0] = ((endX - CX)*s) / hitBox + (CX);
                position[1] = ((endY - CY)*s) / hitBox + (CY);

                if (WorldMap.isBlockedAround(position[0] >> 16, position[1] >> 16, Rx >> 1, Ry >> 1, true)) {
                    found = true;
                    break;
                }
            }
            testXS = position[0] >> 16; testYS = position[1] >> 16;
            // The acceleration is added after each step, which keeps the walk in line with the
            // formula at 236.
            realEndX += ax;
            realEndY += ay;
        }

        // Without useWalls the path must end against terrain. With useWalls it must stay clear, or
        // be blocked only in the last two or three steps; otherwise there is no plan.
        if (i > 0 && (found || useWalls) && (!found || !useWalls || i >= steps - 2)) {
            // This is the same object as newPlan, so the reads at 364 see the fields set just
            // above.
            Route output = input;
            output.type = type;
            output.gain = 0;
            output.penalty = 0;
            output.category = 0;
            output.startX = x1;
            output.startY = y1;
            output.targetX = x2;
            output.targetY = y2;
            output.hitX = (testXS << 16);
            output.hitY = (testYS << 16);
            output.speed = speed;
            output.radius = radius << 16;
            output.edgeDamage = priority;
            output.damage = income;

            final Actor SRC = this;

            int xa = (newPlan.hitX), ya = (newPlan.hitY), under = 0, damage = 0;
            if (newPlan.radius != 0) {
                int priorityPreview = newPlan.edgeDamage;
                int damagePreview = newPlan.damage;

                for (int enemy = WorldMap.actorRangeStart; enemy < WorldMap.actorRangeStart + WorldMap.actorRangeCount; enemy++) {
                    if (WorldMap.actorActiveFlags[enemy] != 1) {
                        continue;
                    }
                    Actor enemyUnit = WorldMap.actors[enemy];
                    if (enemyUnit.kind != 1)  continue;

                    int enemyX = enemyUnit.posX, enemyY = enemyUnit.posY;
                    Game.vector[0] = enemyX-xa;
                    Game.vector[1] = enemyY-ya;

                    int distFromQuestion = Game.vectorLength(Game.vector);

                    if (distFromQuestion <= newPlan.radius) {
                        // damage falls off linearly from the centre to the edge of the radius
                        int currentDamage = (int)(( (long)(damagePreview-priorityPreview << 16) * (int)(( (((long)newPlan.radius - distFromQuestion) << 16)/newPlan.radius )) ) >> 16);
                        // The edge of the radius gets edgeDamage and the centre gets damage. With
                        // edge 10, damage 30, radius 40 and distance 10, the result is 10 +
                        // 20*30/40 = 25.
                        int deg = (priorityPreview << 16)+currentDamage;
                        if ((deg >> 16) <= 0) continue;

                        // Divides by 1 + ((100 - h)/100)^2, where h is the pixel height above
                        // groundY. A unit on the ground takes half, and one 100 px up takes it
                        // all.
                        int falloff = Game.fixedPow((6553600 - Math.abs((WorldMap.cameraLimitY << 16) - enemyY)) / 100, 131072) + 65536;
                        currentDamage = (int)((((long)deg)<<16) / (falloff));

                        int timing = 0;
                        // Same-side units add to penalty at three times the damage. Enemies
                        // flagged state[12]==1 count double in gain.
                        if (differs(SRC.state[3], enemyUnit.state[3]) == false) {
                            timing += 2;
                        }

                        if (timing == 0) {
                            if (enemyUnit.state[12] == 1) {	currentDamage = (currentDamage << 1); }
                            damage += (currentDamage);
                        } else {
                            under += (currentDamage * (timing + 1));
                        }
                    }
                }



                newPlan.gain = damage;
                newPlan.penalty = under;
            }

            return (output);
        }

        return null;
    }
    /**
     * Moves this actor by its velocity. It walks the longer axis one pixel cell at a time and
     * stops at the first unit the actor would touch. On a stop it writes the blocked side (0 left,
     * 1 right, 2 up, 3 down) to outXY[0] and returns that unit. Otherwise it moves the full way
     * and returns null.
     */
    private Actor findUnitAlongLine(int outXY[/*2*/]) {
        int oldX = posX, oldY = posY, tmpX, tmpY;
        int newX = oldX + velocityX, newY = oldY + velocityY;

        Actor culprit;
        int X_direction = 0, Y_direction = 0; // 0 is left, 1 is right, 2 is up, 3 is down

        tmpX = oldX; tmpY = oldY;

        // No cell boundary is crossed, so nothing new can be touched. This also ensures travel
        // below is never zero.
        if (((tmpX & 0xFFFF0000) == (newX & 0xFFFF0000)) && ((tmpY & 0xFFFF0000) == (newY & 0xFFFF0000))) {
            this.moveTo(newX, newY);
            return null;
        }

        int oldTmpX = tmpX, oldTmpY = tmpY;
        if (Math.abs(newX - tmpX) >= Math.abs(newY - tmpY)) {
            int signature = (tmpX < newX) ? (1<<16) : (-1<<16);
            int travel = Math.abs(newX - tmpX);
            final int termX = newX, min = oldY, max = newY;
            int poleX = tmpX, poleY = tmpY;

            // step along x one cell at a time, interpolating y
            for (poleX = tmpX; poleX != termX; ) {
                if (Math.abs(newX - poleX) >= (1<<16)) {
                    poleX += signature;
                    poleX = poleX & 0xFFFF0000;
                } else {
                    poleX = newX;
                }

                culprit = findUnitAt(poleX, poleY);
                if (culprit != null) {
                    tmpX = oldTmpX; tmpY = oldTmpY;
                    if (signature < 0) {
                        X_direction = 0;    tmpX = tmpX & 0xFFFF0000;
                    } else {
                        X_direction = 1;
                        // Moving right parks the actor on the last subpixel of its free cell
                        // (0xFFFF), flush against the blocker without entering it.
                        tmpX = (tmpX & 0xFFFF0000) + (65536-1);
                    }
                    this.moveTo(tmpX, tmpY);
                    outXY[0] = X_direction;
                    return culprit;
                }
                oldTmpX = poleX;
                // The minor axis is interpolated from how much of the travel is done. Halfway
                // along x gives min + (max - min)/2.
                poleY = (int) ((long) (max - min) * (int) ((((long) travel - Math.abs(newX - poleX)) << 16) / travel) >> 16) + min;
                if ((poleY & 0xFFFF0000) != (oldTmpY & 0xFFFF0000)) {
                    culprit = findUnitAt(poleX, poleY);
                    if (culprit != null) {
                        tmpX = oldTmpX; tmpY = oldTmpY;
                        if (newY < oldY) {
                            Y_direction = 2;	tmpY = oldTmpY & 0xFFFF0000;
                        } else {
                            Y_direction = 3;
                            tmpY = (oldTmpY & 0xFFFF0000) + (65536-1);
                        }
                        this.moveTo(tmpX, tmpY);
                        outXY[0] = Y_direction;
                        return culprit;
                    }
                }
                oldTmpY = poleY;
            }
        } else {
            int signature = (tmpY < newY) ? (1<<16) : (-1<<16);
            int travel = Math.abs(newY - tmpY);
            int poleX = tmpX, poleY = tmpY;

            // step along y one cell at a time, interpolating x
            for (poleY = tmpY; poleY != newY; ) {
                if (Math.abs(newY - poleY) >= (1<<16)) {
                    poleY += signature;
                    poleY = poleY & 0xFFFF0000;
                } else {
                    poleY = newY;
                }


                culprit = findUnitAt(poleX, poleY);
                if (culprit != null) {
                    tmpX = oldTmpX; tmpY = oldTmpY;
                    if (signature < 0) {
                        Y_direction = 2;	tmpY = tmpY & 0xFFFF0000;
                    } else {
                        Y_direction = 3;
                        tmpY = (tmpY & 0xFFFF0000) + (65536-1);
                    }
                    this.moveTo(tmpX, tmpY);
                    outXY[0] = Y_direction;
                    return culprit;
                }

                oldTmpY = poleY;
                poleX = (int) ((long) (newX - oldX) * (int) ((((long) travel - Math.abs(newY - poleY)) << 16) / travel) >> 16) + oldX;
                if ((poleX & 0xFFFF0000) != (oldTmpX & 0xFFFF0000)) {
                    culprit = findUnitAt(poleX, poleY);
                    if (culprit != null) {
                        tmpX = oldTmpX; tmpY = oldTmpY;
                        if (newX < oldX) {
                            X_direction = 0;	tmpX = oldTmpX & 0xFFFF0000;
                        } else {
                            X_direction = 1;
                            tmpX = (oldTmpX & 0xFFFF0000) + (65536-1);
                        }
                        this.moveTo(tmpX, tmpY);
                        outXY[0] = X_direction;
                        return culprit;
                    }
                }
                oldTmpX = poleX;
            }
        }

        this.moveTo(newX, newY);
        return null;
    }
    /**
     * Returns the first active unit, in board order, that this actor would touch at the given
     * 16.16 point. The scan covers slots 0 to activeActorCount.
     */
    private Actor findUnitAt(int circle_x, int circle_y) {
        for (int anchor = 0; anchor < WorldMap.activeActorCount; anchor++) {
            if (WorldMap.actorActiveFlags[anchor] != 1) {
                continue;
            }
            Actor culprit = WorldMap.actors[anchor];
            if (kind == 2 && mode == 4 && bossMode) {
                // 9600 << 10 equals 150 << 16, so the test point moves 150 px lower when it lies
                // more than 150 px above clickY.
                if ((clickY - (circle_y >> 16)) > (150) && !canTarget(culprit, circle_x, circle_y + (9600 << 10)) ) {
                    continue;
                }
            } else {
                if (culprit == this) {
                    continue;
                }
                if (!canTarget(culprit, circle_x, circle_y)) {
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
    final boolean canTarget(Actor target, int circle_x, int circle_y) {

        boolean isFirstPersonCharacter = ((flags & 32) != 0), targetExist = (target != null && ((target.flags & 32) != 0));

        if (targetExist && isFirstPersonCharacter ) {
            boolean ret;
            int bitmask = collisionMask;
            int pass = 0;
            switch (target.kind) {
                // A kind-1 target in command 15 uses bit 9 instead of bit 1. Unlisted kinds map to
                // 0 and never match.
                case 1:	pass = (target.command == 15) ? (1 << 9) : (1 << 1);  break;
                case 2:	pass = (1 << 2); break;
                case 15:	pass = (1 << 4); break;
                case 7:	pass = (1 << 0); break;
                case 9:	pass = (1 << 7); break;
                case 12: pass = (1 << 5); break;
                case 27:
                case 13:	pass = (1 << 6); break;
                case 14: pass = (1 << 8); break;

                case 20: case 23:
                case 24: case 26:
                case 11: pass = (1 << 3); break;

                default:	pass = 0; break;
            }
            ret = ((bitmask & pass) != 0);

            if ( !ret ) return false;


            if (kind == 1) {
                final boolean BALLOONED = (command == 20);
                if (BALLOONED) {
                    return false;
                }
            } else if (kind == 2) {
                if (Game.currentUnit != null && Game.currentUnit == target) {
                    if (shortParams[0] < 1) {
                        return false;
                    }
                }
            }


            int source_x = circle_x >> 16, source_y = circle_y >> 16;	int circle_w = bounds[2] - bounds[0];  int circle_h = bounds[3] - bounds[1];
            source_x += bounds[0];
            source_y += bounds[1];

            boolean clear = false;
            // Kind 7 is tested against terrain along this actor's box rather than against the
            // target's box.
            if (target.kind == 7) {
                boolean flying = false;
                if (kind == 2 && mode == 14) {
                    flying = true;
                }
                return (WorldMap.isBlocked(source_x, source_y, circle_w, circle_h, flying) ? true : false);
            }
            if (kind == 2 && mode == 14 && (target.kind == 12 || target.kind == 1) && target.active) {
                return false;
            }

            int target_x = target.posX; target_x = target_x >> 16;	int target_y = target.posY; target_y = target_y >> 16;	int target_w = target.bounds[2] - target.bounds[0]; int target_h = target.bounds[3] - target.bounds[1];
            target_x += target.bounds[0];
            target_y += target.bounds[1];


            clear = Game.rectsOverlap(target_x, target_y, target_w, target_h, source_x, source_y, circle_w, circle_h);
            return clear;
        }
        return false;
    }

    /**
     * Reacts to touching unit on side panel. Kind-1 actors that touch a kind-9 unit may pick it
     * up; the pickup path ends by removing that unit.
     */
    private void applyInteraction(Actor unit, int panel) {
        final Actor SRC = this;

        if (SRC.kind == 2) {
            if (SRC.mode != 13) {
                autoPlay = true;
            }
        }

        switch (SRC.kind) {
            case 26:
            case 11:
            case 23:
            case 20:
                if (SRC.kind == 20) {
                    SRC.handleMove(posX, posY);
                }

                break;

            case 2:

                switch (SRC.mode) {
                    case 6:
                    case 15:
                    case 17:
                    case 1:
                        if (!unit.resolveCollision(SRC, panel)) {
                            SRC.bounceOff(unit, panel);	}
                        return;

                    case 4:
                        if (bossMode) {
                            SRC.finishAction(true);	}
                        if (unit.kind == 2 && unit.mode == 4) {
                            return;
                        }
                        break;

                    case 11:
                        SRC.finishAction(true);
                        SRC.handleMove(posX, posY);	return;
                }

                SRC.handleMove(posX, posY);
                break;

            case 1:
                final byte SOURCE_ACTION = SRC.command;
                boolean hit = true;
                // The player picks up only during commands 12, 6 or 11; other actors always do.
                if ( unit.kind == 9 ) { hit = (SRC != Game.currentUnit || SOURCE_ACTION == 12 || SOURCE_ACTION == 6 || SOURCE_ACTION ==  11); }


                if (hit) {
                    switch (SOURCE_ACTION) {
                        case 10:
                        case 7:
                        case 23:
                            if (panel == 2) {	SRC.resetVelocity();	return;	}
                            if (panel == 3) {
                                // A one-pixel move down is a ground probe. If it fails the actor
                                // is standing, so it switches to command 8. Otherwise it moves
                                // back.
                                if ( !SRC.moveTo(SRC.posX, SRC.posY+(1<<16)) ) {  SRC.setCommand((byte)8); SRC.resetVelocity(); return;	} else {  SRC.moveTo(SRC.posX, SRC.posY); }

                            }
                            else {
                                // An actor rising at one pixel per tick or faster skips the ground
                                // probe.
                                if (SRC.velocityY <= -65536) ;
                                else {
                                    if ( !SRC.moveTo(SRC.posX, SRC.posY+(1<<16)) ) {  SRC.setCommand( (byte)8 ); return;	} else {  SRC.moveTo(SRC.posX, SRC.posY); }
                                }
                            }

                        default:	break;

                    }

                    if (!unit.resolveCollision(SRC, panel)) {
                        SRC.bounceOff(unit, panel);
                    }
                }

                if (SRC.command == 11 || SRC.command == 6 || SRC.command == 12 ) {
                    // Commands 11, 6 and 12 become 12 on any side except 2.
                    if ( !(panel == 2) ) { SRC.setCommand( (byte)12);	}
                }

                if (unit.kind != 9) {
                    return;
                }
                if (SRC != Game.currentUnit || SRC.command == 12 || SRC.command == 6) {
                    return;
                }
                // A busy player leaves the item on the board.
                if (SRC.isBusy()) return;

                Game.clearEffects();
                Game.playSound(7);
                if (unit.intParams[0] < 0) {
                    SRC.health += 25;
                    if (Game.currentUnit.dead) {
                        Game.currentUnit.dead = false; Game.currentUnit.hit = false;
                    }
                    WorldMap.spawnItemActor((byte)0, SRC.posX >> 16, SRC.posY >> 16);

                } else {
                    // Ids of 36 or more return before removal, so such an item stays.
                    if (unit.intParams[0] >= 36)
                        return;

                    // -1 marks a slot that is not counted
                    if (Game.teamWeapons[SRC.state[3]][unit.intParams[0]] != -1) {
                        Game.teamWeapons[SRC.state[3]][unit.intParams[0]]++;
                    }
                    if (SRC.state[12] == 1
                            && Game.gameMode == 1
                            ) {
                        Game.itemsFound[unit.intParams[0]]++;
                    }
                    Actor mark = WorldMap.spawnItemActor((byte)2, SRC.posX >> 16, SRC.posY >> 16);
                    mark.intParams[0] = unit.intParams[0];
                    mark.drawLayer = 6;


                    // Demo play never raises the score.
                    if (SRC.state[12] == 1) { if (!Game.isDemo()) Game.score++; }
                }

                // Only a completed pickup reaches this line; every earlier return leaves the unit
                // on the board.
                WorldMap.removeActor(unit.index);

                break;

            default:    if (!unit.resolveCollision(SRC, panel)) {
                SRC.bounceOff(unit, panel);		}	break;

        }
    }
}
