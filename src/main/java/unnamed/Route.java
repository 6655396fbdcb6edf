package unnamed;

/**
 * The computer's plan for one shot or blow, filled by Actor.planAction (an area or melee action,
 * category 3) and Actor.planTrajectory (a ballistic shot, category 0). Positions, speeds and the
 * radius are 16.16 fixed point.
 */
final class Route {

    /** The action (weapon) to use. */
    byte weapon;
    int category;
    /** Facing, -1 or 1. */
    int direction;
    /** Aim, 16.16 fraction of 180 degrees (32768 is 90). */
    int angle;
    /** Charge to stop at, 16.16 percent. */
    int charge;
    int startX, startY;
    int targetX, targetY;
    int hitX, hitY;
    int velX, velY;
    int radius;
    int edgeDamage, damage;
    /** Score of the damage done to enemies, and of the damage done to the own side. */
    int gain, penalty;

    /** Above zero when this plan scores better than the other one. */
    int compare(Route other) {
        // Only the net counts. Gain 50 with penalty 20 (net 30) beats gain 40 with penalty 15 (net
        // 25) by 5, and equal nets give 0.
        return (gain - penalty) - (other.gain - other.penalty);
    }
}
