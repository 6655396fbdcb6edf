/*
 * Drives seeded headless matches through Play to check the rifle, the burst, the melee blows, the
 * walking bomb and its flyer, the reviver and the bombardment. Each test resets Game's shared
 * state with Play.match, puts the weapon in team 0's stock, selects it with the weapon key, then
 * taps FIRE and runs frames. The helpers below depend on the unit layouts of seeds 5, 13 and 41
 * given in their doc comments. A hit is read as a positive intParams[9] on the struck actor. The
 * turn ending is read as Game.currentTeam becoming 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** Hitscan and melee, the remote bombs, the revive and the bombardment. */
public class StrikeWeaponsTest {

    /**
     * The seed's match with the weapon chosen by the weapon key, stock unlimited. Seed 13: the first
     * human unit stands at x 699 facing left, an enemy 46 px to its left in line; seed 5: the unit
     * stands at x 397, a teammate at x 471.
     */
    private static Actor start(int seed, int weapon) {
        Play.match(seed);
        // A stock of -1 is the unlimited stock named above; the rifle, burst, revive and
        // bombardment tests overwrite it with a count afterwards so they can watch it drop.
        Game.teamWeapons[0][weapon] = -1;
        // choose gives up after 40 taps of the weapon key, so a weapon it never reaches fails the
        // test here.
        assertTrue(Play.choose(weapon));
        return Game.currentUnit;
    }

    /**
     * Keeps the kind-1 actor of another team (state[3] differs) with the least horizontal
     * distance; an equal distance keeps the earlier slot, and no enemy gives null.
     */
    private static Actor nearestEnemy(Actor unit) {
        Actor best = null;
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == 1 && a.state[3] != unit.state[3]
                    && (best == null || Math.abs(a.posX - unit.posX) < Math.abs(best.posX - unit.posX))) {
                best = a;
            }
        }
        return best;
    }

    /** Seed 13: walks the unit left to 14 px beside the enemy, facing it, with the melee weapon chosen. */
    private static Actor besideEnemy(int weapon) {
        Actor unit = start(13, weapon);
        // From the 46 px gap of seed 13, sixteen frames of walking and two more to settle leave
        // the unit 14 px right of the enemy.
        Play.hold(Play.LEFT, 16);
        Play.frames(2);
        Actor enemy = nearestEnemy(unit);
        // Shifting right by 16 turns the 16.16 positions into whole pixels; a positive result
        // means the unit is right of the enemy.
        assertEquals(14, (unit.posX - enemy.posX) >> 16);
        return enemy;
    }

    @Test
    public void rifleFiresTwoShotsInOneTurn() {
        // as a drop earlier in the match leaves it
        Game.comboCount = 1;
        Actor unit = start(13, 12);
        // The count is set after choosing, so both shots can be checked against one stock of 3.
        Game.teamWeapons[0][12] = 3;
        Actor enemy = nearestEnemy(unit);
        Play.tap(Play.FIRE);
        assertTrue(enemy.intParams[9] > 0);
        assertEquals(3, unit.command);
        assertEquals(12, unit.state[15]);
        // The first shot has not yet taken anything from the stock.
        assertEquals(3, Game.teamWeapons[0][12]);
        // the first shot's pause leaves time for the second
        Play.frames(20);
        assertTrue(Game.retreatPhase);
        Play.tap(Play.FIRE);
        // Two fire steps, and the unit's command back at 1, after the second shot.
        assertEquals(2, Game.stepCount);
        assertEquals(1, unit.command);
        assertEquals("the two shots take one from the stock", 2, Game.teamWeapons[0][12]);
    }

    @Test
    public void burstFiresEightShotsOverItsDelay() {
        Actor unit = start(13, 30);
        // From a stock of 2, one is taken for the whole burst.
        Game.teamWeapons[0][30] = 2;
        Actor enemy = nearestEnemy(unit);
        Sound.log.clear();
        Play.tap(Play.FIRE);
        assertEquals(5, unit.command);
        // The burst is still running 40 frames after the tap and ends within the next 10.
        Play.frames(40);
        assertEquals(5, unit.command);
        assertTrue(Play.until(() -> unit.command == 1, 10));
        // Sound.log was cleared before firing, so exactly eight "play 3" entries mean eight shots.
        assertEquals(8, Collections.frequency(Sound.log, "play 3"));
        assertTrue(enemy.intParams[9] > 0);
        assertEquals(1, Game.teamWeapons[0][30]);
        assertTrue(Game.retreatPhase);
    }

    @Test
    public void uppercutSpringsUpOnItsTenthFrameAndThrowsTheEnemy() {
        Actor enemy = besideEnemy(3);
        Actor unit = Game.currentUnit;
        int y = unit.posY >> 16;
        Play.tap(Play.FIRE);
        assertEquals(18, unit.command);
        // Fifteen frames in, the unit has neither risen nor struck; the blow lands within the next
        // ten.
        Play.frames(15);
        assertEquals("still winding up", y, unit.posY >> 16);
        assertEquals(0, enemy.intParams[9]);
        assertTrue(Play.until(() -> enemy.intParams[9] > 0, 10));
        assertEquals(30, enemy.intParams[9]);
        assertEquals(11, enemy.command);
        assertTrue(unit.posY >> 16 < y);
    }

    @Test
    public void shoveLandsOnItsTaggedFrameAndEndsTheTurn() {
        Actor enemy = besideEnemy(9);
        Actor unit = Game.currentUnit;
        Play.tap(Play.FIRE);
        assertEquals(19, unit.command);
        assertEquals(43, unit.animation);
        assertTrue(Play.until(() -> enemy.intParams[9] > 0, 20));
        // The blow waits for tag 143 on frame 3 of animation 43, the frame RulesTest.spriteBank
        // finds tagged once.
        assertEquals(143, Game.sprites[unit.spriteBank].frameTag(unit.animation, 3));
        assertEquals(15, enemy.intParams[9]);
        assertEquals(20, enemy.command);
        assertTrue("the retreat runs after the blow", Game.retreatPhase);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 200));
    }

    @Test
    public void halvingPunchTakesHalfTheCurrentHealth() {
        Actor enemy = besideEnemy(15);
        // Health 64 makes half of it 32, which is what the hit must record.
        enemy.health = 64;
        Play.tap(Play.FIRE);
        assertEquals(22, Game.currentUnit.command);
        assertTrue(Play.until(() -> enemy.intParams[9] > 0, 20));
        assertEquals(32, enemy.intParams[9]);
        assertEquals(1, Game.currentUnit.command);
    }

    @Test
    public void blowKnocksTheEnemyAway() {
        Actor enemy = besideEnemy(21);
        int x = enemy.posX >> 16;
        Play.tap(Play.FIRE);
        assertEquals(21, Game.currentUnit.command);
        assertTrue(Play.until(() -> enemy.intParams[9] > 0, 20));
        assertEquals(25, enemy.intParams[9]);
        Play.frames(5);
        // The unit stands to the enemy's right, so more than 20 px further left is away from it.
        assertTrue(enemy.posX >> 16 < x - 20);
    }

    @Test
    public void walkingBombHopsAlongAndBlowsUpOnFire() {
        Actor unit = start(5, 10);
        // A right tap first, so the bomb's later x can be checked against growth to the right.
        Play.tap(Play.RIGHT);
        Play.tap(Play.FIRE);
        Actor bomb = Play.find(11);
        assertNotNull(bomb);
        // The camera follows the bomb's slot once it is out.
        assertEquals(bomb.index, WorldMap.followSlot);
        assertEquals(-1, unit.state[15]);
        int x = bomb.posX >> 16;
        // fire within six frames of the launch does nothing
        Play.tap(Play.FIRE);
        // The bomb's slot stays active after that early fire.
        assertEquals(1, WorldMap.actorActiveFlags[bomb.index]);
        Play.frames(10);
        assertTrue(bomb.posX >> 16 > x + 20);
        Sound.log.clear();
        Play.tap(Play.FIRE);
        assertNull(Play.find(11));
        assertTrue(Sound.log.contains("play 21"));
    }

    @Test
    public void flyerTakesOffOnFireSteersWithTheArrowsAndDrops() {
        start(5, 16);
        Play.tap(Play.RIGHT);
        Play.tap(Play.FIRE);
        Actor walker = Play.find(11);
        Play.frames(8);
        int y = walker.posY >> 16;
        Play.tap(Play.FIRE);
        assertNull(Play.find(11));
        Actor flyer = Play.find(20);
        assertTrue(flyer.posY >> 16 < y - 20);
        // pointing up at take-off; the right arrows turn it right
        int x = flyer.posX >> 16;
        Play.hold(40970, 10);
        assertTrue(flyer.intParams[2] < 65536);
        assertTrue(flyer.posX >> 16 > x + 10);
        Play.hold(2565, 20);
        int turned = flyer.posX >> 16;
        Play.frames(3);
        assertTrue("the left arrows turn it back left", flyer.posX >> 16 < turned);
        Play.tap(Play.FIRE);
        assertEquals(2, flyer.state[2]);
        assertTrue(Play.until(() -> Play.find(20) == null, 100));
    }

    /** Seed 5: the right arrow picks the teammate at x 471, fire sends the reviver. */
    private static Actor teammate(boolean dead) {
        Play.match(5);
        // In seed 5, slot 3 holds the teammate standing at x 471.
        Actor mate = WorldMap.actors[3];
        if (dead) {
            mate.health = 0;
            // Health 0 alone does not kill; the test waits until the teammate's command becomes
            // 15.
            assertTrue(Play.until(() -> mate.command == 15, 100));
        }
        // A stock of exactly one, so sending the reviver is seen to empty it.
        Game.teamWeapons[0][24] = 1;
        assertTrue(Play.choose(24));
        Play.tap(Play.RIGHT);
        assertEquals(mate, Actor.reviveTarget);
        Play.tap(Play.FIRE);
        assertEquals(29, Game.currentUnit.command);
        assertEquals(0, Game.teamWeapons[0][24]);
        assertNotNull(Play.find(25));
        return mate;
    }

    @Test
    public void reviveStandsADeadTeammateAgain() {
        Actor mate = teammate(true);
        int alive = Game.teamAliveCounts[0];
        assertTrue(Play.until(() -> mate.health == 30, 80));
        assertFalse(mate.isBusy());
        assertEquals("the team counts it again", alive + 1, Game.teamAliveCounts[0]);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 200));
    }

    @Test
    public void reviveHealsALivingTeammateByThirty() {
        Actor mate = teammate(false);
        assertTrue(Play.until(() -> Play.find(25) == null, 80));
        // Teams start at 400 health for four units, 100 each, so a living teammate healed by
        // thirty reaches 130.
        assertEquals(130, mate.health);
    }

    /** Seed 41: left of the unit at x 932 an enemy stands at x 826, a teammate at x 734. */
    @Test
    public void revivePicksTeammatesOnly() {
        start(41, 24);
        Play.tap(Play.LEFT);
        // Slot 4 is the teammate at x 734; the enemy at x 826 is nearer but is passed over.
        assertEquals(WorldMap.actors[4], Actor.reviveTarget);
    }

    @Test
    public void anotherWeaponAfterTheReviveGivesTheKeysBack() {
        Actor unit = start(5, 24);
        // With the reviver chosen, phase 13 turns the arrows into target picking; choosing another
        // weapon returns the phase to 3.
        assertEquals(13, Game.phase);
        int x = unit.posX >> 16;
        Play.hold(Play.LEFT, 4);
        assertEquals("the arrows pick a unit instead of walking", x, unit.posX >> 16);
        assertTrue(Play.choose(25));
        assertEquals(3, Game.phase);
        Play.hold(Play.LEFT, 6);
        assertTrue(unit.posX >> 16 < x);
    }

    @Test
    public void bombardmentSweepsTheMapAndPausesTheComputerUntilItEnds() {
        Actor unit = start(5, 29);
        Game.teamWeapons[0][29] = 1;
        Play.tap(Play.FIRE);
        Actor marker = Play.find(28);
        assertNotNull(marker);
        assertTrue(Actor.bombardmentActive);
        assertEquals(0, Game.teamWeapons[0][29]);
        assertTrue(Play.until(() -> Play.shot(22) != null, 40));
        // The marker sweeps to x 480 while the bombardment flag stays set.
        assertTrue(Play.until(() -> marker.posX >> 16 >= 480, 400));
        assertTrue(Actor.bombardmentActive);
        // every unit's brain, the computer's included, stands still: the arrows do not walk
        int x = unit.posX >> 16;
        Play.hold(Play.LEFT, 5);
        assertEquals(x, unit.posX >> 16);
        // The turn passes to team 1 within 600 frames, and only then is the flag cleared.
        assertTrue(Play.until(() -> Game.currentTeam == 1, 600));
        assertFalse(Actor.bombardmentActive);
        assertNull("the last shell landed in the turn that fired it", Play.shot(22));
    }

    @Test
    public void weaponKeyPassesOverTheWindItem() {
        Actor unit = start(5, 0);
        // Forty taps cover the whole weapon cycle; on every tap the weapon is never 33, the
        // command never 17 and the battle state stays 7.
        for (int i = 0; i < 40; i++) {
            Play.tap(Play.NEXT_WEAPON);
            assertTrue(unit.state[15] != 33 && unit.command != 17);
            assertEquals(7, Game.getBattleState());
        }
    }
}
