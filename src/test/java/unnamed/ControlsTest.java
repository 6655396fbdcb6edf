package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The human unit walks, jumps, aims, chooses a weapon, fires and sets the fuse, by keys. */
public class ControlsTest {

    /** A match on the seed's map, keys up, the unit of the first turn settled; fuse and wind at their defaults. */
    private static Actor start(int seed) {
        Play.match(seed);
        Play.frames(20);
        return Game.currentUnit;
    }

    /** Screen pixel 75 px from the unit along its aim, where the crosshair is drawn. */
    private static int crosshairPixel(Actor u, int aim) {
        // The aim's 0..65536 range maps to 0..180 degrees, so the level aim 32768 gives 90.
        int deg = aim * 180 >> 16;
        // 4915200 is 75 in 16.16 fixed point; only the horizontal part takes the facing sign in
        // state[5].
        int x = (u.posX >> 16) - WorldMap.cameraWorldX + (u.state[5] * (int) (4915200L * Game.sin(deg) >> 16) >> 16);
        // The vertical part is measured from 12 px above the unit's position and does not depend
        // on the facing.
        int y = (u.posY >> 16) - WorldMap.cameraWorldY - 12 + ((int) (4915200L * Game.cos(deg) >> 16) >> 16);
        return Game.screen.getPixel(x, y);
    }

    /** The first press turns, holding walks 2 px a frame along the ground, up at most 4 px a step; a higher step stops it. */
    @Test
    public void walkTurnsThenStepsAndClimbs() {
        Actor u = start(4);
        // The unit starts standing (command 1) and facing left (state[5] -1).
        assertTrue(u.state[12] == 1 && u.command == 1 && u.state[5] == -1);
        int x = u.posX >> 16;
        // A single frame towards the other side only turns the unit; x stays put.
        Play.hold(Play.RIGHT, 1);
        assertTrue(u.state[5] == 1 && u.posX >> 16 == x);
        Input.press(Play.LEFT);
        Play.frames(1);
        assertTrue(u.state[5] == -1 && u.posX >> 16 == x);
        int y = u.posY >> 16;
        int climb = 0;
        int steps = 0;
        // The walk is capped at 60 frames and ends at the first frame where x no longer changes,
        // which means the unit is against a wall.
        for (int i = 0; i < 60; i++) {
            Play.frames(1);
            int nx = u.posX >> 16, ny = u.posY >> 16;
            if (nx == x) {
                break;
            }
            // Each frame moves the unit exactly 2 px to the left.
            assertEquals(x - 2, nx);
            // y grows downwards: a step may rise at most 4 px, and a drop within one frame may be
            // at most 8 px.
            assertTrue(y - ny <= 4 && ny - y <= 8);
            climb = Math.max(climb, y - ny);
            x = nx;
            y = ny;
            steps++;
        }
        // More than 40 steps means over 80 px walked before the wall.
        assertTrue(steps > 40);
        // This ground has a step exactly at the 4 px limit.
        assertEquals(4, climb);
        // held against the wall: the unit stands
        Play.frames(5);
        Input.release(Play.LEFT);
        // Holding against the wall for five frames leaves x unchanged, and the unit ends standing
        // rather than walking.
        assertEquals(x, u.posX >> 16);
        assertEquals(1, u.command);
    }

    /** Walking off an edge falls; the landing hurts by the height (30 for 200 px) and ends the turn. */
    @Test
    public void walkingOffAnEdgeFallsAndHurts() {
        Actor u = start(17);
        assertEquals(0, Game.currentTeam);
        Input.press(Play.LEFT);
        // The fall starts at command 7 and the landing shows as command 8, so top is the height at
        // the moment of leaving the edge.
        assertTrue(Play.until(() -> u.command == 7, 100));
        Input.release(Play.LEFT);
        int top = u.posY >> 16;
        assertTrue(Play.until(() -> u.command == 8, 100));
        int drop = (u.posY >> 16) - top;
        assertTrue(drop > 100);
        assertTrue(Play.until(() -> Game.currentTeam != 0, 200));
        // Fall damage is drop*30/200, capped at 30: a 150 px drop costs 22, and 250 px costs 30.
        // It is checked after the turn passes, with 1 allowed for rounding.
        assertEquals(100 - Math.min(30, drop * 30 / 200), u.health, 1);
    }

    /** '1' and '3' jump left and right; towards the facing a long low jump, against it a high backflip. Each press jumps once. */
    @Test
    public void jumpForwardAndBackflip() {
        Actor u = start(1);
        assertEquals(-1, u.state[5]);
        int[] rise = new int[2];
        int[] keys = {Play.JUMP_LEFT, Play.JUMP_RIGHT};
        for (int k = 0; k < 2; k++) {
            // top keeps the smallest y, which is the highest point of the jump.
            int x = u.posX >> 16, y = u.posY >> 16, top = y;
            Play.tap(keys[k]);
            assertEquals(9, u.command);
            // state[7] holds which jump key was pressed: 0 for left, 1 for right.
            assertEquals(k, u.state[7]);
            // 80 frames are enough to land and stand again (command 1).
            for (int i = 0; i < 80; i++) {
                Play.frames(1);
                top = Math.min(top, u.posY >> 16);
            }
            assertEquals(1, u.command);
            assertTrue(k == 0 ? u.posX >> 16 < x - 20 : u.posX >> 16 > x + 20);
            rise[k] = y - top;
        }
        // Facing left, JUMP_LEFT is the forward jump and JUMP_RIGHT the backflip, which must rise
        // over twice as high.
        assertTrue(rise[0] > 10 && rise[1] > 2 * rise[0]);
        // The backflip leaves the facing as it was.
        assertEquals(-1, u.state[5]);
    }

    /** Up and down turn the aim by 1092 a frame while held, within 0..65536; the crosshair follows. */
    @Test
    public void aimUpAndDown() {
        Actor u = start(1);
        assertTrue(Play.choose(0));
        // Choosing a weapon resets the aim to 32768, which is level.
        assertEquals(32768, u.intParams[5]);
        // the camera settles on the unit, past the flash of the mines going off near the start
        Play.frames(30);
        int cross = crosshairPixel(u, 32768);
        // Five frames held give 32768 + 5460 = 38228. The following five frames without keys must
        // leave the aim there.
        Play.hold(Play.UP, 5);
        assertEquals(32768 + 5 * 1092, u.intParams[5]);
        Play.frames(5);
        assertEquals(32768 + 5 * 1092, u.intParams[5]);
        // The crosshair colour moves to the new aim and is gone from the old spot.
        assertEquals(cross, crosshairPixel(u, u.intParams[5]));
        assertNotEquals(cross, crosshairPixel(u, 32768));
        // 40 more frames would add 43680, but the aim stops at 65536.
        Play.hold(Play.UP, 40);
        assertEquals(65536, u.intParams[5]);
        // 70 frames down would take away 76440, so the aim bottoms out at 0.
        Play.hold(Play.DOWN, 70);
        assertEquals(0, u.intParams[5]);
    }

    /** '7' takes the next weapon the team has in stock, passing an empty one; the HUD names it. */
    @Test
    public void weaponKeyTakesTheNextInStock() {
        Actor u = start(1);
        // Weapon 1 is emptied so the key has to pass over it.
        Game.teamWeapons[u.state[3]][1] = 0;
        // state[15] -1 means no weapon is chosen, and the HUD's name area shows no white.
        assertEquals(-1, u.state[15]);
        assertEquals(0, Play.countPixels(0xFFFFFF, 60, 2, 180, 18));
        Play.tap(Play.NEXT_WEAPON);
        assertEquals(0, u.state[15]);
        Play.tap(Play.NEXT_WEAPON);
        // Weapon 1, being empty, is skipped: 0 goes straight to 2.
        assertEquals(2, u.state[15]);
        assertEquals(3, u.command);
        assertTrue(Play.countPixels(0xFFFFFF, 60, 2, 180, 18) > 20);
    }

    /** An empty weapon is refused and the choice stays. */
    @Test
    public void emptyWeaponIsRefused() {
        Actor u = start(1);
        assertTrue(Play.choose(0));
        Game.teamWeapons[u.state[3]][7] = 0;
        // Choosing the emptied weapon 7 returns false and keeps weapon 0.
        assertFalse(u.issueCommand((byte) 7));
        assertEquals(0, u.state[15]);
    }

    /** Firing takes one from a counted stock. */
    @Test
    public void firingTakesOneFromTheStock() {
        Actor u = start(1);
        assertTrue(Play.choose(7));
        // On seed 1 the team holds 2 of weapon 7.
        assertEquals(2, Game.teamWeapons[u.state[3]][7]);
        Play.hold(Play.UP, 10);
        Play.tap(Play.FIRE);
        // The stock drops by the time the shot actor (kind 2) appears.
        assertTrue(Play.until(() -> Play.find(2) != null, 30));
        assertEquals(1, Game.teamWeapons[u.state[3]][7]);
    }

    /** Fire charges the power bar to full, the shot leaves and falls and drifts with the wind, the camera on it. */
    @Test
    public void chargedShotFliesWithGravityAndWind() {
        Actor u = start(1);
        // past the flash of the mines going off near the start
        Play.frames(30);
        // the wind screen: a step to the right, accepted
        Play.tap(Play.WIND);
        Play.tap(Play.RIGHT);
        Play.tap(Play.SOFT_LEFT);
        // The right step is kept only because soft-left accepts it.
        assertTrue(Game.wind > 0);
        assertTrue(Play.choose(0));
        Play.hold(Play.UP, 10);
        Play.tap(Play.FIRE);
        assertEquals(4, u.command);
        // The red power bar's pixel count must grow while fire charges.
        int bar = Play.countPixels(0xE03020, 0, 0, 240, 320);
        Play.frames(6);
        assertTrue(Play.countPixels(0xE03020, 0, 0, 240, 320) > bar);
        assertTrue(Play.until(() -> Play.find(2) != null, 30));
        Actor s = Play.find(2);
        // Weapon 0's stock is -1 and stays -1 after the shot; only counted stocks go down.
        assertEquals(-1, Game.teamWeapons[u.state[3]][0]);
        int vx = s.velocityX, vy = s.velocityY;
        // The unit faces left, so the shot leaves leftwards (vx < 0) and upwards (vy < 0).
        assertTrue(vx < 0 && vy < 0);
        Play.frames(1);
        assertEquals(s.index, WorldMap.followSlot);
        // Each frame vy grows by half of weaponStats[0][4] (32768 is 0.5 in 16.16), and vx changes
        // by weaponStats[0][5]*wind >> 16.
        assertEquals((int) (32768L * Game.weaponStats[0][4] >> 16), s.velocityY - vy);
        assertEquals((int) ((long) Game.weaponStats[0][5] * Game.wind >> 16), s.velocityX - vx);
        // A positive wind pushes the shot to the right.
        assertTrue(s.velocityX > vx);
    }

    /** A second fire press during the charge lets the shot go at once, slower. */
    @Test
    public void secondPressReleasesTheChargeEarly() {
        Actor u = start(1);
        assertTrue(Play.choose(0));
        Play.hold(Play.UP, 10);
        Play.tap(Play.FIRE);
        Play.frames(3);
        Play.tap(Play.FIRE);
        // The second press lets the shot go at once, without waiting.
        Actor s = Play.find(2);
        assertNotNull(s);
        int slow = Math.abs(s.velocityX);
        // The same seed is replayed fresh so the full charge can be compared with the early one.
        start(1);
        assertTrue(Play.choose(0));
        Play.hold(Play.UP, 10);
        Play.tap(Play.FIRE);
        assertTrue(Play.until(() -> Play.find(2) != null, 30));
        assertTrue(Math.abs(Play.find(2).velocityX) > 2 * slow);
    }

    /** '*' sets the fuse seconds 1..5 of a fuse weapon; the grenade bursts that many seconds after it leaves. */
    @Test
    public void fuseKeySetsTheGrenadeFuse() {
        Actor u = start(1);
        assertTrue(Play.choose(1));
        // The fuse starts at 3; the presses go 4, 5, then wrap to 1, 2.
        for (int expect : new int[] {4, 5, 1, 2}) {
            Play.tap(Play.FUSE);
            assertEquals(expect, Game.fuseSeconds);
        }
        // the seconds show below the weapon's name for two seconds
        assertTrue(Play.countPixels(0xFFFF00, 110, 14, 130, 28) > 0);
        // 40 frames are two seconds at 20 frames a second, the same rate the fuse check below
        // uses.
        Play.frames(40);
        assertEquals(0, Play.countPixels(0xFFFF00, 110, 14, 130, 28));
        Play.hold(Play.UP, 20);
        Play.tap(Play.FIRE);
        assertTrue(Play.until(() -> Play.find(2) != null, 30));
        int life = 0;
        while (Play.find(2) != null && life < 200) {
            Play.frames(1);
            life++;
        }
        // A 2 s fuse is 40 frames, with one frame allowed either way.
        assertEquals(2 * 20, life, 1);
    }

    /** A weapon with no fuse leaves the fuse key alone. */
    @Test
    public void fuseKeyIgnoredWithoutAFuse() {
        start(1);
        assertTrue(Play.choose(0));
        Play.tap(Play.FUSE);
        assertEquals(3, Game.fuseSeconds);
    }
}
