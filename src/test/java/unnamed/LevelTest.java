package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The fixed level 0 (records 149 and 150) with its triggers and timed actions. */
public class LevelTest {

    /** Level 0 as "level 0" on the command line starts it: plain match modes, a fixed seed. */
    private static void level0() {
        Play.match(1, 0, -1, () -> { });
    }

    private static int count(int kind, int team) {
        int n = 0;
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            // The team is checked only for units (kind 1); other kinds are counted whatever their
            // team, so -1 is passed for them.
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == kind && (kind != 1 || a.state[3] == team)) {
                n++;
            }
        }
        return n;
    }

    /** Waits out the opening pan and closes the welcome dialog with fire. */
    private static void pastTheOpening() {
        // Battle state 11 is the pan; 7 has the welcome dialog up.
        assertTrue(Play.until(() -> Game.getBattleState() == 11, 60));
        assertTrue(Play.until(() -> Game.getBattleState() == 7, 100));
        Play.tap(Play.FIRE);
    }

    @Test
    public void levelLoadsTerrainUnitsAndTheWelcomeDialog() {
        level0();
        assertEquals(2, count(1, 0));
        assertEquals(1, count(1, 1));
        assertEquals(1, count(12, -1));
        assertEquals(1, count(13, -1));
        Actor unit = Game.currentUnit;
        assertEquals(0, unit.state[3]);
        assertEquals(1, unit.state[12]);
        // Standing on the record's terrain, with sky above.
        assertTrue(WorldMap.getPixelAt(unit.posX >> 16, (unit.posY >> 16) + 3) != 0);
        assertEquals(0, WorldMap.getPixelAt(unit.posX >> 16, (unit.posY >> 16) - 40));
        // Both teams have stock and their own colours.
        assertEquals(-1, Game.teamWeapons[1][0]);
        assertNotEquals(Game.teamColors[0], Game.teamColors[1]);
        Play.frames(1);
        // The dialog shows after one frame.
        assertEquals(Resources.text(500), String.valueOf(Game.activeDialog));
        Play.tap(Play.FIRE);
        assertNull(Game.activeDialog);
    }

    @Test
    public void openingPanShowsTheEnemyHillThenHandsTheTurnBack() {
        level0();
        Actor unit = Game.currentUnit;
        assertTrue(Play.until(() -> Game.getBattleState() == 11, 60));
        // Keys do nothing while the camera pans; it heads for the enemy on the right.
        int x = unit.posX;
        Play.hold(Play.RIGHT, 20);
        // Keys held during the pan do not move the unit.
        assertEquals(x, unit.posX);
        assertTrue(WorldMap.cameraWorldX > 600);
        assertTrue(Play.until(() -> Game.getBattleState() == 7, 100));
        assertEquals(3, WorldMap.cameraMode);
        Play.tap(Play.FIRE);
        Play.hold(Play.RIGHT, 10);
        assertTrue(unit.posX > x);
    }

    @Test
    public void enteringTheAreaGrantsHomingRocketsOnce() {
        level0();
        pastTheOpening();
        assertEquals(1, Game.teamWeapons[0][6]);
        Input.press(Play.RIGHT);
        // The key is released before asserting so that a failed wait does not leave it held.
        boolean granted = Play.until(() -> Game.teamWeapons[0][6] == 3, 200);
        Input.release(Play.RIGHT);
        assertTrue(granted);
        assertEquals(Resources.text(502), String.valueOf(Game.activeDialog));
        // The trigger disarmed itself: out of the area and in again grants nothing more.
        Play.tap(Play.FIRE);
        // The stock is set back to 1 so that a second grant would show.
        Game.teamWeapons[0][6] = 1;
        Play.hold(Play.LEFT, 40);
        Play.hold(Play.RIGHT, 40);
        assertEquals(1, Game.teamWeapons[0][6]);
    }

    @Test
    public void enemyBlownAwayEndsOnTheResultsScreenWithTheWinner() {
        level0();
        pastTheOpening();
        Actor enemy = WorldMap.actors[3];
        assertEquals(1, enemy.state[3]);
        // The blasts a shot landing just left of it makes: off the island it goes.
        for (int k = 0; k < 3; k++) {
            // Three blasts, 20 px left of the enemy and 10 px below it, push it right off the
            // island.
            WorldMap.applyExplosion(0, 60, enemy.posX - (20 << 16), enemy.posY + (10 << 16));
        }
        // Battle state 12 is the results screen.
        assertTrue(Play.until(() -> Game.getBattleState() == 12, 200));
        assertEquals(Resources.text(509), String.valueOf(Game.activeDialog));
        assertEquals(0, Game.winningTeam);
    }

    /** Only level 0 ships: the start ends at once, before any window opens. */
    @Test(timeout = 10000)
    public void levelThatDoesNotShipEndsTheStart() {
        // The timeout fails the test if the start goes on to open a window instead of ending.
        Main.main(new String[] {"level", "1"});
    }

    @Test
    public void computerTurnOnTheFixedLevelPlaysAndPassesBack() {
        level0();
        pastTheOpening();
        assertTrue(Play.choose(0));
        Play.hold(Play.UP, 10);
        Play.hold(Play.FIRE, 8);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 400));
        Actor computer = Game.currentUnit;
        // The team-1 unit is the computer's (state[12] 0), and during its turn it chooses a weapon
        // before passing the turn back.
        assertEquals(0, computer.state[12]);
        assertTrue(Play.until(() -> Game.currentTeam == 0, 600));
        assertNotEquals(-1, computer.state[15]);
    }
}
