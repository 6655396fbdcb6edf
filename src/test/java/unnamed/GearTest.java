package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Played by keys: the jet pack, parachute, drill, torch and kamikaze; mines, barrels and timed
 * charges; what a blast does to the ground and the units.
 */
public class GearTest {

    /** Seed 1: the first unit of team 0 stands at x 1033 facing left, a barrel at 939, an enemy at 901, a mine at 1081. */
    private static Actor start(int seed) {
        Play.match(seed);
        return Game.currentUnit;
    }

    private static boolean alive(Actor a, int kind) {
        // Slots are reused across matches, so the active flag alone is not enough and the kind
        // must match too.
        return WorldMap.actorActiveFlags[a.index] == 1 && a.kind == kind;
    }

    private static int count(int kind) {
        int n = 0;
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            if (alive(WorldMap.actors[i], kind)) {
                n++;
            }
        }
        return n;
    }

    /**
     * For the weapons after 24: the key would pass the revive, whose phase 13 refuses fire for the
     * rest of the turn (the revive's own job), so the team is given none.
     */
    private static boolean chooseAfterRevive(int weapon) {
        // A stock of 0 makes choose pass over the revive (24).
        Game.teamWeapons[Game.currentTeam][24] = 0;
        return Play.choose(weapon);
    }

    /** Ground pixels within r of (x, y). */
    private static int groundWithin(int x, int y, int r) {
        int n = 0;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                // This is a disc of radius r, and any nonzero pixel counts as ground; r 30 covers
                // about 2800 pixels.
                if (dx * dx + dy * dy <= r * r && WorldMap.getPixelAt(x + dx, y + dy) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- moving gear

    @Test
    public void jetPackFliesOnItsFuelAndFireStopsIt() {
        Actor u = start(1);
        assertTrue(Play.choose(2));
        int stock = Game.teamWeapons[0][2];
        Play.tap(Play.FIRE);
        assertEquals(25, u.command);
        // The fuel starts at 100 in 16.16.
        assertEquals(100 << 16, u.intParams[7]);
        assertEquals(stock - 1, Game.teamWeapons[0][2]);

        int y0 = u.posY;
        Play.hold(Play.UP, 10);
        // Ten frames of thrust must lift the unit more than 10 px.
        assertTrue(u.posY < y0 - (10 << 16));
        assertTrue(u.intParams[7] < 100 << 16);
        int x0 = u.posX;
        Play.hold(Play.RIGHT, 10);
        assertTrue(u.posX > x0 && u.state[5] == 1);

        int fuel = u.intParams[7];
        Play.frames(3);
        assertEquals("no thrust, no fuel used", fuel, u.intParams[7]);
        Play.tap(Play.FIRE);
        assertNotEquals(25, u.command);
        // Fire ends the flight and clears the chosen weapon.
        assertEquals(-1, u.state[15]);
    }

    @Test
    public void parachuteOpensOnAFallAndDriftsWithTheWind() {
        Actor u = start(1);
        assertTrue(Play.choose(8));
        // Choosing the parachute arms it in state[14]; its stock drops only when it opens (command
        // 23).
        assertEquals(1, u.state[14]);
        int stock = Game.teamWeapons[0][8];
        // A fixed wind makes the drift exact: 20000*13107 >> 16 = 3999 a frame, so 39990 over ten
        // frames.
        Game.wind = 20000;

        Play.tap(Play.JUMP_LEFT);
        assertTrue(Play.until(() -> u.command == 23, 40));
        assertEquals(stock - 1, Game.teamWeapons[0][8]);
        int vx = u.velocityX;
        Play.frames(10);
        assertEquals("a fifth of the wind a frame", vx + 10 * (int) (20000 * 13107L >> 16), u.velocityX);
        // An open parachute falls at under 1 px a frame.
        assertTrue("slow fall", u.velocityY > 0 && u.velocityY < 1 << 16);
        assertTrue(Play.until(() -> u.command == 8, 100));
    }

    @Test
    public void drillDigsStraightDown() {
        Actor u = start(1);
        assertTrue(Play.choose(20));
        int x = u.posX >> 16, y0 = u.posY >> 16;
        // There is ground 8 px below the unit, so the drill has something to remove.
        assertNotEquals(0, WorldMap.getPixelAt(x, y0 + 8));

        Play.tap(Play.FIRE);
        // The drill, the torch and the kamikaze all run under command 24.
        assertEquals(24, u.command);
        Play.frames(20);
        assertEquals(x, u.posX >> 16);
        assertTrue(u.posY >> 16 > y0 + 20);
        assertEquals(0, WorldMap.getPixelAt(x, y0 + 8));
        // Digging never hurts the user.
        assertEquals(100, u.health);
    }

    /** Weapon 26 (updateTorch): three seconds of walking and cutting a tunnel along one of three aims. */
    @Test
    public void torchCutsATunnelAlongTheAim() {
        Actor u = start(1);
        assertTrue(chooseAfterRevive(26));
        assertEquals("Torch", Game.itemName(26));
        Play.hold(Play.DOWN, 10);
        // Ten frames down would count 32768 − 10920 = 21848, but the torch settles on 16384, one
        // of its three aims.
        assertEquals(1 << 14, u.intParams[5]);
        int x0 = u.posX >> 16, y0 = u.posY >> 16;
        assertNotEquals(0, WorldMap.getPixelAt(x0 - 12, y0 + 8));

        Play.tap(Play.FIRE);
        assertEquals(24, u.command);
        Play.frames(8);
        // After 8 frames the unit is at least 16 px to the left and its tunnel has cleared the
        // ground that was ahead and below.
        assertTrue(u.posX >> 16 <= x0 - 16);
        assertTrue("the downward aim leads down", u.posY >> 16 > y0 + 16);
        assertEquals(0, WorldMap.getPixelAt(x0 - 12, y0 + 8));
        // The three seconds, about 60 frames, run out on their own.
        assertTrue(Play.until(() -> u.command != 24, 60));
        assertEquals(100, u.health);
    }

    /** Weapon 32 (updateKamikaze): twenty growing steps along the aim, blowing aside whoever is on the way; then the user is gone. */
    @Test
    public void kamikazeRunsTwentyStepsThroughTheUnitsInItsWay() {
        Actor u = start(1);
        // Actor 6 is the team-1 enemy standing left of the unit.
        Actor enemy = WorldMap.actors[6];
        assertEquals(1, enemy.state[3]);
        assertTrue(chooseAfterRevive(32));
        assertEquals("Kamikaze", Game.itemName(32));

        Play.tap(Play.FIRE);
        assertEquals(24, u.command);
        int x0 = u.posX;
        Play.frames(5);
        assertTrue(u.posX < x0);
        assertEquals("its own blast spares it", 24, u.command);
        // The user's own hurt counter stays 0.
        assertEquals(0, u.intParams[9]);
        assertTrue(Play.until(() -> (u.flags & 0x18) == 0x18, 30));
        assertTrue("the kamikaze's 30 and more", enemy.intParams[9] >= 30);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 200));
    }

    // ---------------------------------------------------------------- mines, barrels and charges

    @Test
    public void minesAreDroppedAheadAndGoOffNearAUnit() {
        Actor u = start(1);
        int mines = count(13);
        assertTrue(Play.choose(4));
        Play.tap(Play.FIRE);
        assertEquals(mines + 1, count(13));
        Actor mine = Play.findLast(13);
        // The mine is dropped 12 px ahead in the facing direction: from 1033 facing left, that is
        // 1021.
        assertEquals((u.posX >> 16) + 12 * u.state[5], mine.posX >> 16);

        // the dropped mine waits, then finds its dropper within 15 px, beeps and goes off
        assertTrue(Play.until(() -> mine.command == 2, 60));
        assertTrue(Play.until(() -> !alive(mine, 13), 100));
        assertTrue(u.intParams[9] > 0);
    }

    /** A mine of the map arms when a unit walks within 15 px and goes off 2 s later. */
    @Test
    public void placedMineGoesOffTwoSecondsAfterAUnitComesNear() {
        Actor u = start(1);
        // Actor 12 is the map's mine at 1081, 48 px to the right of the unit, so walking right
        // brings the unit within its 15 px.
        Actor mine = WorldMap.actors[12];
        assertEquals(13, mine.kind);
        Play.frames(10);
        assertEquals("nobody near", 0, mine.command);

        Input.press(Play.RIGHT);
        assertTrue(Play.until(() -> mine.command == 2, 60));
        Input.release(Play.RIGHT);
        long armed = Input.now();
        assertTrue(Play.until(() -> !alive(mine, 13), 60));
        // 2000 ms with 50 to spare, about one frame at 20 a second.
        assertEquals(2000, Input.now() - armed, 50);
        assertTrue(u.intParams[9] > 0);
    }

    /** Seed 57: barrel 11 lies 31 px from where the unit drops its mine, barrel 10 17 px beyond it. */
    @Test
    public void barrelsExplodeWhenHitAndSetEachOtherOff() {
        start(57);
        assertEquals(3, count(12));
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            if (alive(WorldMap.actors[i], 12)) {
                // Every barrel has 1 health, so any hit sets it off.
                assertEquals(1, WorldMap.actors[i].health);
            }
        }
        Actor near = WorldMap.actors[11], far = WorldMap.actors[10];
        assertTrue(Play.choose(4));
        Play.tap(Play.FIRE);

        assertTrue(Play.until(() -> near.health == 0, 160));
        assertEquals("the mine's blast did not reach it", 1, far.health);
        // The near barrel's own blast sets off the far one within 5 frames, while the third barrel
        // stays.
        assertTrue(Play.until(() -> !alive(near, 12) && !alive(far, 12), 5));
        assertEquals(1, count(12));
    }

    /** The charge takes the fuse of the timed weapons, here 2 s. */
    @Test
    public void timedChargeGoesOffAfterTheFuse() {
        Actor u = start(1);
        // The charge takes this fuse: 2 s is 40 frames.
        Game.fuseSeconds = 2;
        assertTrue(chooseAfterRevive(31));
        Play.tap(Play.FIRE);
        Actor charge = Play.findLast(15);
        assertEquals((u.posX >> 16) + 12 * u.state[5], charge.posX >> 16);

        // At 35 frames, still short of 40, the charge is still there; it goes within the next 10.
        Play.frames(35);
        assertTrue(alive(charge, 15));
        assertTrue(Play.until(() -> !alive(charge, 15), 10));
        assertTrue(u.intParams[9] > 0);
    }

    // ---------------------------------------------------------------- blasts

    /** Seed 5: the charge's blast digs its crater, throws the unit and hurts it; the hurt comes off its health at the turn's end. */
    @Test
    public void blastDigsACraterThrowsAndHurtsTillTheTurnEnds() {
        Actor u = start(5);
        assertTrue(chooseAfterRevive(31));
        Play.tap(Play.FIRE);
        Actor charge = Play.findLast(15);
        int cx = charge.posX >> 16, cy = charge.posY >> 16;
        // There is ground within 30 px of the charge before the blast and none after it.
        assertTrue(groundWithin(cx, cy, 30) > 0);

        assertTrue(Play.until(() -> !alive(charge, 15), 70));
        Play.frames(1);
        assertEquals(0, groundWithin(cx, cy, 30));
        // Command 11 is the thrown unit, moving on both axes.
        assertEquals(11, u.command);
        assertTrue(u.velocityX != 0 && u.velocityY != 0);
        int hurt = u.intParams[9];
        assertTrue(hurt > 0);
        // The hurt is banked in intParams[9]; health stays 100 until the turn passes, then takes
        // the hurt and the bank returns to 0.
        assertEquals(100, u.health);

        assertTrue(Play.until(() -> Game.currentTeam == 1, 300));
        assertEquals(100 - hurt, u.health);
        assertEquals(0, u.intParams[9]);
    }

    // ---------------------------------------------------------------- rules they rest on

    /** The parachute is never fired; without it armed a fall from a jump is a plain fall. */
    @Test
    public void parachuteIsNotFiredAndOpensOnlyWhenArmed() {
        Actor u = start(1);
        assertTrue(Play.choose(8));
        int stock = Game.teamWeapons[0][8], command = u.command;
        Play.tap(Play.FIRE);
        // Fire with the parachute chosen changes nothing: the command and the stock stay.
        assertEquals(command, u.command);
        assertEquals(stock, Game.teamWeapons[0][8]);

        assertTrue(Play.choose(9));
        // Choosing another weapon disarms the parachute.
        assertEquals(0, u.state[14]);
        Play.tap(Play.JUMP_LEFT);
        assertTrue(Play.until(() -> u.command == 7 || u.command == 23 || u.command == 8, 40));
        // The wait accepts any of the three commands so that a plain fall (7) can be told apart
        // from an opened parachute (23).
        assertEquals(7, u.command);
    }

    /** The air strike's target marker of one match is not taken for an actor of the next when a weapon is chosen. */
    @Test
    public void aNewMatchForgetsTheLastTargetMarker() {
        start(1);
        assertTrue(Play.choose(5));
        Play.tap(Play.FIRE);
        Actor marker = Play.findLast(4);
        int slot = marker.index;

        start(2);
        // In the next match that slot holds an actor of kind 200, and the weapon key must leave it
        // alive.
        assertEquals(200, WorldMap.actors[slot].kind);
        Play.tap(Play.NEXT_WEAPON);
        assertTrue(alive(WorldMap.actors[slot], 200));
    }

    /** Fire stops the torch early, and the turn's step is counted. */
    @Test
    public void fireStopsTheTorch() {
        Actor u = start(1);
        assertTrue(chooseAfterRevive(26));
        Play.tap(Play.FIRE);
        Play.frames(3);
        assertEquals(24, u.command);
        int steps = Game.stepCount;
        Play.tap(Play.FIRE);
        assertNotEquals(24, u.command);
        // Stopping the torch with fire still counts one step.
        assertEquals(steps + 1, Game.stepCount);
    }
}
