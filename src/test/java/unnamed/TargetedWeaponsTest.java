/*
 * Tests the cursor-aimed weapons: after choosing one, the arrow keys move the cursor instead of
 * the unit, and firing sends the strike, the drop or the teleport to the cursor. Each test first
 * calls start, which begins a seed-5 match, sets team 0's stock of the weapon to -1 and selects
 * it. The enemy and cursorTo helpers then read and steer the shared static WorldMap state, so they
 * only make sense after start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The targeted weapons (air strike 5 and 11, drops 17 and 28, teleport 14) aimed with the cursor. */
public class TargetedWeaponsTest {

    /** Seed 5: the first human unit stands at x 397, the first enemy at x 637 on open ground. */
    private static Actor start(int weapon) {
        Play.match(5);
        // The stock is set before Play.choose, whose success is asserted on the next line.
        Game.teamWeapons[0][weapon] = -1;
        assertTrue(Play.choose(weapon));
        return Game.currentUnit;
    }

    private static Actor enemy() {
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            // Kind 1 with state[3] == 1 picks the first actor on team 1, the same team field that
            // TurnTest reads from state[3].
            if (WorldMap.actors[i].kind == 1 && WorldMap.actors[i].state[3] == 1) {
                return WorldMap.actors[i];
            }
        }
        return null;
    }

    /** Moves the cursor with the arrow keys to within 13 px of the point. */
    static void cursorTo(int x, int y) {
        // X is settled before Y, one arrow frame per step, and each loop stops after 100 steps so
        // a stuck cursor cannot hang the test. From 397 towards 637, RIGHT is held until the
        // camera centre is within 13 px.
        for (int i = 0; i < 100 && Math.abs(WorldMap.cameraCenterX - x) > 13; i++) {
            Play.hold(WorldMap.cameraCenterX > x ? Play.LEFT : Play.RIGHT, 1);
        }
        for (int i = 0; i < 100 && Math.abs(WorldMap.cameraCenterY - y) > 13; i++) {
            Play.hold(WorldMap.cameraCenterY > y ? Play.UP : Play.DOWN, 1);
        }
    }

    @Test
    public void airStrikeFallsWhereTheArrowsPutTheCursor() {
        Actor unit = start(5);
        // Positions are 16.16 fixed point, so shifting right by 16 gives pixels.
        int x = unit.posX >> 16;
        assertTrue(Actor.cursorShown);
        assertEquals(x, WorldMap.cameraCenterX);
        Actor enemy = enemy();
        cursorTo(enemy.posX >> 16, enemy.posY >> 16);
        assertEquals("the arrows move the cursor, not the unit", x, unit.posX >> 16);
        int cx = WorldMap.cameraCenterX, cy = WorldMap.cameraCenterY;
        Play.tap(Play.FIRE);
        assertEquals(cx, Actor.focusX);
        assertEquals(cy, Actor.focusY);
        // state[15] holds the chosen weapon. It reads -1 once the strike is launched, but 14 again
        // after a refused teleport.
        assertEquals(-1, unit.state[15]);
        // intParams[9] is the pending damage, so any value above 0 means the strike reached the
        // enemy.
        assertTrue(Play.until(() -> enemy.intParams[9] > 0, 200));
    }

    @Test
    public void napalmStrikeBurstsAboveTheCursor() {
        start(11);
        Actor enemy = enemy();
        cursorTo(enemy.posX >> 16, enemy.posY >> 16);
        int cx = WorldMap.cameraCenterX, cy = WorldMap.cameraCenterY;
        Play.tap(Play.FIRE);
        // the bombs burst high above the ground into fire (kind 27) that rains down onto the cursor
        assertTrue(Play.until(() -> fireNear(cx, cy - 150, 150), 200));
        assertTrue(Play.until(() -> fireNear(cx, cy, 20), 200));
    }

    private static boolean fireNear(int x, int y, int d) {
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == 27 && Math.abs((a.posX >> 16) - x) <= d && Math.abs((a.posY >> 16) - y) <= d) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void teleportPutsTheUnitAtTheCursor() {
        // Weapon 11 is stocked too, and the assertion message ties the shown cursor to passing
        // weapon 11 on the way to 14.
        Game.teamWeapons[0][11] = -1;
        Actor unit = start(14);
        assertTrue("the cursor is shown after passing the air strike", Actor.cursorShown);
        Actor enemy = enemy();
        // Aiming 100 px above the enemy puts the destination in open air rather than in the
        // ground.
        cursorTo(enemy.posX >> 16, (enemy.posY >> 16) - 100);
        int cx = WorldMap.cameraCenterX, cy = WorldMap.cameraCenterY;
        Play.tap(Play.FIRE);
        assertEquals(16, unit.command);
        assertTrue(Play.until(() -> unit.posX >> 16 == cx, 100));
        assertEquals(cy, unit.posY >> 16);
    }

    @Test
    public void teleportIntoTheGroundIsRefusedAndTheCursorStays() {
        Actor unit = start(14);
        int x = unit.posX >> 16, y = unit.posY >> 16;
        cursorTo(x + 40, y + 40);
        // Precondition: the cursor, 40 px right of and below the unit, sits inside blocked ground.
        assertTrue(unit.isBlocked(WorldMap.cameraCenterX << 16, WorldMap.cameraCenterY << 16));
        Play.tap(Play.FIRE);
        Play.frames(20);
        assertEquals(x, unit.posX >> 16);
        // After the refusal the weapon is still chosen, the command reads 3 and the camera stays
        // in mode 2.
        assertEquals(14, unit.state[15]);
        assertEquals(3, unit.command);
        assertTrue(Actor.cursorShown);
        assertEquals(2, WorldMap.cameraMode);
    }

    @Test
    public void dropFallsFromTheSkyOntoTheCursor() {
        start(17);
        Actor enemy = enemy();
        cursorTo(enemy.posX >> 16, (enemy.posY >> 16) - 40);
        int cx = WorldMap.cameraCenterX;
        Play.tap(Play.FIRE);
        Actor drop = Play.shot(13);
        assertTrue(Math.abs(cx - (drop.posX >> 16)) <= 1);
        // The drop appears near the top of the map, in the cursor's column give or take 1 px.
        assertTrue(drop.posY >> 16 < 20);
        assertTrue(Play.until(() -> enemy.intParams[9] > 0, 100));
    }

    @Test
    public void heavyDropFallsOntoTheCursor() {
        Actor unit = start(28);
        cursorTo((unit.posX >> 16) + 150, (unit.posY >> 16) - 60);
        int cx = WorldMap.cameraCenterX;
        Play.tap(Play.FIRE);
        Actor drop = Play.shot(21);
        assertTrue(Math.abs(cx - (drop.posX >> 16)) <= 1);
        // Firing the heavy drop hides the cursor.
        assertFalse(Actor.cursorShown);
    }
}
