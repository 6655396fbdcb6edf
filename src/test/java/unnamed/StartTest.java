package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A match on a random map, started headless as the start does it. */
public class StartTest {

    /** The terrain sampled every 8 pixels over the playfield. */
    static String terrain() {
        StringBuilder map = new StringBuilder();
        // 48 rows from y 192 to 568 and 120 columns from x 192 to 1144 give 5760 characters.
        for (int y = 192; y < 576; y += 8) {
            for (int x = 192; x < 1152; x += 8) {
                map.append(WorldMap.getPixelAt(x, y) != 0 ? '#' : '.');
            }
        }
        return map.toString();
    }

    /** Active, shown actors of the kind (and team, when team >= 0). */
    static int count(int kind, int team) {
        int n = 0;
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            // Flag bits 0x18 clear means the actor is shown. state[3] is the team.
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == kind && (a.flags & 0x18) == 0 && (team < 0 || a.state[3] == team)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void randomMatchFromSeed() {
        Play.match(3, 7);
        String map = terrain();
        // The first sample must be empty and some ground must appear later in the map.
        assertTrue(map.indexOf('#') > 0 && map.indexOf('.') >= 0);
        // two teams of four, shown, and the barrels and mines
        assertEquals(4, count(1, 0));
        assertEquals(4, count(1, 1));
        assertEquals(3, count(12, -1));
        assertEquals(3, count(13, -1));
        // Four units a team at 100 each gives 400, and the third team has none.
        assertArrayEquals(new int[] {400, 400, 0}, Game.teamHealth);
        assertTrue(Game.currentTeam == 0 && Game.currentUnit.state[12] == 1 && Game.getBattleState() == 7);

        int tick = Game.tick;
        Play.frames(40);
        // Every frame advances the tick by exactly one.
        assertEquals(tick + 40, Game.tick);
        // the HUD: the timer box, the two team bars
        assertEquals(0xFFFFFF, Game.screen.getPixel(2, 2) & 0xFFFFFF);
        assertEquals(Game.teamColorsLight[0], Game.screen.getPixel(70, Game.screenHeight - 18) & 0xFFFFFF);
        assertEquals(Game.teamColorsLight[1], Game.screen.getPixel(70, Game.screenHeight - 12) & 0xFFFFFF);
        // the sea below the water line: bluer than the same view with the line out of sight
        int water = WorldMap.waterLineY;
        // Puts the water line mid-screen, then moves it a screen lower so the same view renders
        // dry.
        WorldMap.cameraWorldY = water - Game.screenHeight / 2;
        WorldMap.waterLineY = water + Game.screenHeight;
        WorldMap.render(Game.screen);
        int dry = Game.screen.getPixel(1, Game.screenHeight - 30);
        WorldMap.waterLineY = water;
        WorldMap.render(Game.screen);
        int sea = Game.screen.getPixel(1, Game.screenHeight - 30);
        // Bluer is measured as at least 20 less red than the dry view.
        assertTrue((sea >> 16 & 0xFF) < (dry >> 16 & 0xFF) - 20);

        // The terrain depends only on the seeds: 8 differs from 7, and 7 again matches.
        Play.match(3, 8);
        assertNotEquals(map, terrain());
        Play.match(3, 7);
        assertEquals(map, terrain());
    }
}
