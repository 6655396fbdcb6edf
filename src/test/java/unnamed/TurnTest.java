package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The turn flow from its start to the results screen. */
public class TurnTest {

    /** Every team human (stage 53), so a test plays both sides. */
    private static void humanMatch(long random, int seed) {
        Play.match(random, -1, seed, () -> Game.stageId = 53);
        Play.frames(10);
    }

    /** The current unit skips its turn by keys; true when the next turn started. */
    private static boolean skip() {
        int turn = Game.turnIndex;
        assertTrue(Play.choose(34));
        Play.tap(Play.FIRE);
        // Battle state 12 is the results screen, which also ends the wait; 400 frames are 20 s.
        return Play.until(() -> Game.turnIndex != turn || Game.getBattleState() == 12, 400);
    }

    @Test
    public void timerPassesTheTurn() {
        Play.match(5, 7);
        int start = Game.tick;
        assertTrue(Play.until(() -> Game.currentTeam == 1, 1200));
        // 46 seconds at 20 frames a second, and the world settling
        assertEquals(920, Game.tick - start, 20);
        assertTrue(Game.currentUnit.state[3] == 1 && Game.turnIndex == 2);
    }

    @Test
    public void retreatAfterFiring() {
        humanMatch(5, 7);
        Actor unit = Game.currentUnit;
        assertTrue(Play.choose(0));
        Play.hold(Play.UP, 10);
        Play.hold(Play.FIRE, 8);
        assertTrue(Play.until(() -> Game.retreatPhase, 40));
        int x = unit.posX >> 16;
        long frozen = WorldMap.timerRemaining;
        Play.hold(Play.LEFT, 20);
        assertTrue(unit.posX >> 16 < x - 20);
        // The turn timer does not count down during the retreat.
        assertEquals(frozen, WorldMap.timerRemaining);
        assertEquals(0, Game.currentTeam);
        // no second shot: the weapon key is shut in the retreat
        Play.tap(Play.NEXT_WEAPON);
        assertEquals(0, unit.state[15]);
        // the 6 s grace, then the next team
        assertTrue(Play.until(() -> Game.currentTeam == 1, 200));
        assertFalse(Game.retreatPhase);
    }

    /** A unit caught in its own blast (its timer stopped) still hands the turn on. */
    @Test
    public void ownBlastEndsTheTurn() {
        humanMatch(5, 7);
        assertTrue(Play.choose(0));
        Play.hold(Play.DOWN, 30);
        Play.hold(Play.FIRE, 25);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 400));
        assertTrue(WorldMap.actors[1].health < 100);
    }

    /** A unit hit before it acts (phase 5, timer stopped) loses its turn. */
    @Test
    public void hitUnitLosesTheTurn() {
        humanMatch(5, 7);
        Actor unit = Game.currentUnit;
        Actor mine = Play.find(13);
        // The mine goes 10 px right of and 10 px above the unit, in 16.16 units.
        mine.posX = unit.posX + (10 << 16);
        mine.posY = unit.posY - (10 << 16);
        assertTrue(Play.until(() -> Game.phase == 5, 100));
        assertTrue(Play.until(() -> Game.currentTeam == 1, 400));
        // The timer stopped (state 2) with over 40000 left, so the hit ended the turn, not the
        // time.
        assertTrue(WorldMap.timerState == 2 && WorldMap.timerRemaining > 40000);
    }

    /** The next unit lands hurt as the turn is skipped: its turn waits for the landing and is its own. */
    @Test
    public void landingHoldsTheTurnEnd() {
        humanMatch(5, 7);
        Actor next = WorldMap.actors[5];
        assertTrue(Play.choose(34));
        // Lift the next unit 100 px; the fall shows as command 8 before the turn is skipped.
        next.posY -= 100 << 16;
        next.setCommand((byte) 0);
        assertTrue(Play.until(() -> next.command == 8, 100));
        Play.tap(Play.FIRE);
        assertTrue(Play.until(() -> Game.turnIndex == 2, 100));
        // By the start of turn 2 it has landed, and the fall hurt it.
        assertNotEquals(8, next.command);
        assertTrue(next.health < 100);
        Play.frames(40);
        // 40 frames later turn 2 still belongs to it: the landing did not end that turn.
        assertTrue(Game.turnIndex == 2 && Game.currentUnit == next);
    }

    /** The teleport ends its turn with the unit's turn-ending flag; the unit's next turn is still its own. */
    @Test
    public void teleportedUnitPlaysItsNextTurn() {
        humanMatch(5, 5);
        Actor unit = Game.currentUnit;
        Game.teamWeapons[0][11] = Game.teamWeapons[0][14] = -1;
        assertTrue(Play.choose(14));
        TargetedWeaponsTest.cursorTo((unit.posX >> 16) + 40, (unit.posY >> 16) - 100);
        Play.tap(Play.FIRE);
        assertTrue(Play.until(() -> Game.turnIndex == 2, 200));
        while (Game.currentUnit != unit) {
            assertTrue(skip());
        }
        Play.frames(40);
        // Turn 9 is its own: the teleport's turn-ending flag did not cost the unit this turn.
        assertTrue(Game.turnIndex == 9 && Game.currentUnit == unit);
    }

    @Test
    public void skipTheTurn() {
        humanMatch(5, 7);
        Actor unit = Game.currentUnit;
        assertTrue(skip());
        assertTrue(Game.currentTeam == 1 && Game.turnIndex == 2);
        Play.frames(5);
        // the fire key that skipped does not start a charge once the weapon is gone
        assertTrue(unit.command != 4 && unit.state[15] == -1);
        assertTrue(skip());
        assertEquals(0, Game.currentTeam);
        // Team 0 passes its turn to another of its units.
        assertNotSame(unit, Game.currentUnit);
    }

    @Test
    public void surrenderEndsTheMatch() {
        humanMatch(5, 7);
        assertTrue(Play.choose(35));
        Play.tap(Play.FIRE);
        assertTrue(Play.until(() -> Game.getBattleState() == 12, 200));
        assertEquals(0, Game.teamStatus[0]);
        assertEquals(0, StartTest.count(1, 0));
        // the results screen names team 1 (index 1) and stays: the turn timer no longer runs
        assertEquals(1, Game.winningTeam);
        assertEquals(0, Game.screen.getPixel(0, 0) & 0xFFFFFF);
        assertEquals(0, WorldMap.timerState);
    }

    @Test
    public void deathAndDrowning() {
        humanMatch(5, 7);
        Actor dying = WorldMap.actors[5];
        Actor drowning = WorldMap.actors[6];
        int x = dying.posX >> 16;
        int y = dying.posY >> 16;
        // 150 pending damage on 100 health leaves -50 when the turn end applies it.
        dying.intParams[9] = 150;
        drowning.posX = 150 << 16;
        // Dropped to y 400 at x 150, where it sinks.
        drowning.posY = 400 << 16;
        assertTrue(skip());
        // "- 150", then the death sequence: grave sheet 7, the blast of row 29 under it
        assertEquals(-50, dying.health);
        assertEquals(15, dying.command);
        assertEquals(7, dying.spriteBank);
        assertEquals(0, WorldMap.getPixelAt(x, y + 4));
        // sunk and taken off the map
        assertEquals(0x18, drowning.flags & 0x18);
        // Team 1 holds 400 health in four units; dead ones count 0, not -50, so 400 - 100 - 100 =
        // 200.
        assertEquals(2, Game.teamAliveCounts[1]);
        assertEquals(200, Game.teamHealth[1]);
        // the next unit of team 1 is a living one
        assertTrue(Game.currentTeam == 1 && Game.currentUnit != dying && Game.currentUnit != drowning);
    }

    @Test
    public void cratesDropAndArePickedUp() {
        humanMatch(4, 7);
        Actor crate = null;
        // Skip up to six turns until a crate (kind 9) has dropped.
        for (int turn = 0; crate == null && turn < 6; turn++) {
            assertTrue(skip());
            crate = Play.findLast(9);
        }
        assertNotNull(crate);
        // walk into it, a weapon crate
        Actor unit = Game.currentUnit;
        int team = unit.state[3];
        int stock = Game.teamWeapons[team][17];
        int health = unit.health;
        walkInto(unit, crate, 17);
        assertEquals(0x18, crate.flags & 0x18);
        assertEquals(stock + 1, Game.teamWeapons[team][17]);
        assertEquals(health, unit.health);
        Actor popup = WorldMap.actors[WorldMap.activeActorCount - 1];
        // The last actor is the pickup popup (kind 10) naming weapon 17.
        assertTrue(popup.kind == 10 && popup.state[0] == 2 && popup.intParams[0] == 17);

        // a health crate
        walkInto(unit, WorldMap.spawnSupplyDrop(), -1);
        // A crate holding -1 heals 25.
        assertEquals(health + 25, unit.health);
    }

    /** The crate (its content a weapon, or -1 health) lands just right of the unit, which walks into it. */
    private static void walkInto(Actor unit, Actor crate, int content) {
        crate.intParams[0] = content;
        // 20 px right and 30 px up; 20 frames let it land before the unit walks right for 10.
        crate.posX = unit.posX + (20 << 16);
        crate.posY = unit.posY - (30 << 16);
        Play.frames(20);
        Play.hold(Play.RIGHT, 10);
    }

    @Test
    public void poisonAtTurnStart() {
        humanMatch(5, 7);
        Actor poisoned = WorldMap.actors[5];
        poisoned.hit = true;
        assertTrue(skip());
        // at the next turn start: the poison as pending damage, for the turn end to apply
        assertEquals(Game.weaponStats[12][0], poisoned.intParams[9]);
        assertEquals(0, WorldMap.actors[6].intParams[9]);
    }

    @Test
    public void healthBarsAnimate() {
        humanMatch(5, 7);
        WorldMap.actors[5].intParams[9] = 60;
        // The bar starts 50 px left of the screen centre, 12 px above the bottom.
        int bar = (Game.screenWidth >> 1) - 50;
        int row = Game.screenHeight - 12;
        assertTrue(skip());
        // 400 - 60 = 340.
        assertEquals(340, Game.teamHealth[1]);
        // the bar starts from the old total and steps down to 85 pixels
        assertTrue(Game.shownHealth(1) > 340);
        Play.frames(1);
        // At 4 health per pixel the old 400 fills 100 px, so pixel 90 is still lit one frame in.
        assertEquals(Game.teamColorsLight[1], Game.screen.getPixel(bar + 90, row) & 0xFFFFFF);
        Play.frames(30);
        assertEquals(340, Game.shownHealth(1));
        assertNotEquals(Game.teamColorsLight[1], Game.screen.getPixel(bar + 90, row) & 0xFFFFFF);
        // 340 / 4 = 85 px: pixel 90 is now dark, pixel 80 still lit.
        assertEquals(Game.teamColorsLight[1], Game.screen.getPixel(bar + 80, row) & 0xFFFFFF);
    }

    @Test
    public void noTeamLeftIsADraw() {
        humanMatch(5, 7);
        for (int i = 1; i <= 8; i++) {
            // 300 pending damage on every unit of both teams, 1 to 8, leaves no team alive.
            WorldMap.actors[i].intParams[9] = 300;
        }
        assertTrue(skip());
        assertEquals(12, Game.getBattleState());
        assertEquals(-1, Game.winningTeam);
    }
}
