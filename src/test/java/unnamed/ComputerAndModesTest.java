package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The computer's turn, the camera, the wind screen, the modes, placing units by hand. */
public class ComputerAndModesTest {

    /** A random map in the mode Main's arguments set: mode, challenge, training, sandbox, stage. */
    private static void start(int gameMode, int challenge, boolean training, boolean sandbox, int stage) {
        Play.match(1, -1, 12345, () -> {
            Game.gameMode = gameMode;
            // Mode 1 takes its health from mission row 0; the other modes use no mission row (-1).
            Game.missionIndex = gameMode == 1 ? 0 : -1;
            Game.challengeType = challenge;
            Game.training = training;
            Game.sandboxMode = sandbox;
            Game.stageId = stage;
        });
    }

    /** Seed 4's opening: the human lobs a shell up and away, then the computer's team is next. */
    private static Actor humanShootsThenComputer() {
        Play.match(4, 12345);
        assertTrue(Play.choose(0));
        Play.hold(Play.UP, 15);
        Play.hold(Play.FIRE, 14);
        // This waits for a unit with state[12] 0, a computer's. Human units carry 1, as
        // humansPlayEveryTeam shows.
        assertTrue(Play.until(() -> Game.currentUnit.state[12] == 0, 600));
        return Game.currentUnit;
    }

    /** The weapon is one of the table's groups, which follow its four group sizes. */
    private static boolean inTable(byte[] table, int weapon) {
        // Entries 0..3 are the group sizes, so the search starts at 4.
        for (int i = 4; i < table.length; i++) {
            if (table[i] == weapon) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void computerPlaysItsTurn() {
        Actor cpu = humanShootsThenComputer();
        assertEquals(1, cpu.state[3]);
        // about three seconds of thought, then a weapon from its table, the aim, the charge, the shot
        assertTrue(Play.until(() -> cpu.command == 4, 200));
        assertTrue(inTable(Game.weaponTable, cpu.state[15]));
        // In the half-turn scale, 32768 is 90 degrees. The aim must have been set to something
        // else.
        assertNotEquals(32768, cpu.intParams[5]);
        assertTrue(Play.until(() -> cpu.state[9] == 1, 60));
        // the shot lands and the turn passes to the human team long before the timer would
        assertTrue(Play.until(() -> Game.currentTeam == 0, 300));
        assertTrue(Game.currentUnit.state[12] == 1 && Game.phase == 3);
    }

    @Test
    public void computerWithoutAPlanStillEndsItsTurn() {
        // as after an earlier turn without a plan: each turn starts its retries afresh
        Actor.noPlanRetries = 1;
        Actor cpu = humanShootsThenComputer();
        // the human units are parked (hidden and frozen) while it thinks: no target, so no plan
        java.util.List<Actor> humans = new java.util.ArrayList<Actor>();
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == 1 && a.state[3] == 0 && !a.isBusy()) {
                // Both bits are set, because parked() and the restore below treat 0x18 as one
                // mark.
                a.flags |= 0x18;
                humans.add(a);
            }
        }
        // a second try with the shell, then it teleports away (command 16) instead of shooting
        int[] tries = {0, 0};
        assertTrue(Play.until(() -> {
            // This counts entries into state 46, not frames spent in it: tries[1] holds the
            // previous frame's state.
            if (cpu.state[0] == 46 && tries[1] != 46) {
                tries[0]++;
            }
            tries[1] = cpu.state[0];
            return cpu.command == 16;
        }, 200));
        assertEquals(2, tries[0]);
        assertEquals(14, cpu.state[15]);
        for (Actor a : humans) {
            a.flags &= ~0x18;
        }
        // the teleport ends its turn
        assertTrue(Play.until(() -> Game.currentTeam == 0, 300));
    }

    @Test
    public void cameraFreeLookAndBlastShake() {
        start(0, 0, false, false, 0);
        Actor unit = Game.currentUnit;
        Play.frames(5);
        assertTrue(WorldMap.cameraMode == 3 && WorldMap.followSlot == unit.index);
        // the air strike's cursor (camera mode 0): the arrows move the view, not the unit
        assertTrue(Play.choose(5));
        assertEquals(0, WorldMap.cameraMode);
        int x = unit.posX;
        int centre = WorldMap.cameraCenterX;
        int view = WorldMap.cameraWorldX;
        Play.hold(Play.RIGHT, 10);
        assertTrue(WorldMap.cameraCenterX > centre + 200 && WorldMap.cameraWorldX > view + 150);
        assertEquals(x, unit.posX);
        // the bombs' blasts flash white; the last ones shake the view, which by itself stands still (mode 4)
        Play.tap(Play.FIRE);
        boolean[] flash = {false};
        assertTrue(Play.until(() -> {
            // The centre pixel of the 240 x 320 screen counts only while no fade is over it.
            flash[0] |= WorldMap.fadeAlpha == 0 && Game.screen.getPixel(120, 160) == 0xFFFFFF;
            return WorldMap.cameraMode == 4;
        }, 150));
        java.util.Set<Integer> views = new java.util.HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            Play.frames(1);
            assertEquals(4, WorldMap.cameraMode);
            // A shake shows as more than one view position over six frames in which the mode stays
            // 4.
            views.add(WorldMap.cameraWorldX);
        }
        assertTrue(flash[0] && views.size() > 1);
    }

    @Test
    public void cameraFollowsTheShotThenTheNextUnit() {
        start(0, 0, false, false, 0);
        Actor unit = Game.currentUnit;
        assertTrue(Play.choose(1));
        Play.hold(Play.UP, 15);
        Play.hold(Play.FIRE, 14);
        assertTrue(Play.until(() -> Play.find(2) != null, 20));
        Actor shot = WorldMap.actors[WorldMap.followSlot];
        assertTrue(WorldMap.cameraMode == 3 && shot.kind == 2);
        int view = WorldMap.cameraWorldX;
        Play.frames(10);
        // A move of more than 20 px in ten frames shows the view tracks the shot, not the shooter.
        assertTrue(Math.abs(WorldMap.cameraWorldX - view) > 20);
        // the view stays on the blast until the unit walks in the retreat, then comes back to it
        assertTrue(Play.until(() -> WorldMap.cameraMode == 4, 200));
        assertTrue(Game.retreatPhase);
        // Two frames of walking are enough to bring the view back from mode 4 to the unit.
        Play.hold(Play.LEFT, 2);
        assertTrue(WorldMap.cameraMode == 3 && WorldMap.followSlot == unit.index);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 400));
        // One more frame lets the camera take up the new team's unit.
        Play.frames(1);
        assertTrue(WorldMap.cameraMode == 3 && WorldMap.followSlot == Game.activeIndex);
    }

    /** The wind particles' horizontal speeds all have the sign given. */
    private static boolean particlesDrift(int sign) {
        int n = 0;
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == 6) {
                // A particle at rest (signum 0) fails either sign.
                if (Integer.signum(a.velocityX) != sign) {
                    return false;
                }
                n++;
            }
        }
        // A screen with no wind particles fails too.
        return n > 0;
    }

    @Test
    public void windScreenSetsTheWind() {
        start(0, 0, false, false, 0);
        Actor unit = Game.currentUnit;
        int x = unit.posX;
        // opened while walking: the unit holds still while the screen is open
        Input.press(Play.LEFT);
        Play.frames(4);
        assertTrue(unit.posX < x);
        x = unit.posX;
        Play.tap(Play.WIND);
        // LEFT is released only after WIND is tapped, so the screen opens mid-walk.
        Input.release(Play.LEFT);
        assertEquals(3, Game.getBattleState());
        Play.tap(Play.RIGHT);
        Play.tap(Play.RIGHT);
        // Two RIGHT taps of 30 each from calm give 60.
        assertEquals(60, Game.windSetting);
        assertEquals(x, unit.posX);
        // the setting shown: the HUD's wind bar reaches right of its middle, the number in the middle
        assertEquals(0x40C0FF, Game.screen.getPixel(Game.screenWidth - 20, 9));
        assertTrue(Play.countPixels(0xFFFF00, 100, 150, 140, 170) > 0);
        Play.tap(Play.SOFT_LEFT);
        assertEquals(7, Game.getBattleState());
        // 60 of the limit 80 is three quarters of 0.25 pixel per frame per frame
        assertEquals(12288, Game.wind);
        assertTrue(particlesDrift(1));
        // back to the unit's keys
        Play.hold(Play.LEFT, 8);
        assertTrue(unit.posX < x);
    }

    @Test
    public void windScreenClampsAndCancels() {
        start(0, 0, false, false, 0);
        Play.tap(Play.WIND);
        for (int i = 0; i < 4; i++) {
            Play.tap(Play.LEFT);
        }
        // steps of 30, held within 80 of calm
        assertEquals(-80, Game.windSetting);
        assertTrue(particlesDrift(-1));
        // The key bit 1 << 23 closes the screen without keeping the setting, so both setting and
        // wind return to 0.
        Play.tap(1 << 23);
        assertEquals(7, Game.getBattleState());
        assertEquals(0, Game.windSetting);
        assertEquals(0, Game.wind);
    }

    @Test
    public void challengeOneHasShortTurnsDoubleHealthAndItsArsenal() {
        start(2, 1, false, false, 0);
        Play.frames(2);
        // The timer is in ms. Two frames of 50 ms have run, so a 16-second turn reads just under
        // 16000.
        assertTrue(WorldMap.timerRemaining <= 16000 && WorldMap.timerRemaining > 15000);
        for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {
            assertEquals(200, WorldMap.actors[i].health);
        }
        assertEquals(4, Game.teamWeapons[0][14]);
        assertEquals(0, Game.teamWeapons[1][2]);
        // In the sandbox every weapon is armed with -1.
        assertEquals(-1, Game.teamWeapons[1][0]);
    }

    /** Challenge 4 has no poison at the turn start; in challenge 5 the first crate not of health holds weapon 24. */
    @Test
    public void challengeFourHasNoPoisonAndFiveDropsTheReviveFirst() {
        start(2, 4, false, false, 0);
        Actor poisoned = Play.findLast(1);
        // hit is set directly, so this unit counts as hit without a shot reaching it.
        poisoned.hit = true;
        assertTrue(Play.choose(34));
        Play.tap(Play.FIRE);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 400));
        assertEquals(0, poisoned.intParams[9]);

        start(2, 5, false, false, 0);
        // reviveCrateGiven is static and may be left set by an earlier match. Clearing it makes
        // the next crate not of health the revive.
        WorldMap.reviveCrateGiven = false;
        int item = -1;
        // A crate of health reads -1, so drops repeat, up to 20, until one holds a weapon.
        for (int i = 0; i < 20 && item == -1; i++) {
            item = WorldMap.spawnSupplyDrop().intParams[0];
        }
        assertEquals(24, item);
        // With the revive given, the next drop reads -1.
        assertEquals(-1, WorldMap.spawnSupplyDrop().intParams[0]);
    }

    @Test
    public void sandboxStopsTheTimerAndArmsEveryWeapon() {
        start(1, 0, false, true, 0);
        Play.frames(20);
        // Twenty more frames (1000 ms) must leave the remaining time unchanged.
        long left = WorldMap.timerRemaining;
        Play.frames(20);
        assertEquals(left, WorldMap.timerRemaining);
        // no timer box at the top left
        assertEquals(0, Play.countPixels(0xFFFFFF, 2, 2, 3, 18));
        for (int w = 0; w < 36; w++) {
            assertEquals(-1, Game.teamWeapons[0][w]);
        }
    }

    @Test
    public void trainingBlastsHurtWithoutPushing() {
        start(1, 0, true, false, 0);
        Actor unit = Game.currentUnit;
        int x = unit.posX;
        // a shell aimed straight down bursts at its own feet
        assertTrue(Play.choose(0));
        // Thirty-two frames of DOWN bring the aim to 0, straight down in the half-turn scale.
        Play.hold(Play.DOWN, 32);
        assertEquals(0, unit.intParams[5]);
        Play.hold(Play.FIRE, 4);
        Play.frames(40);
        // An unchanged posX shows the blast did not push the unit.
        assertEquals(x, unit.posX);
        // health less intParams[9] below 100 shows the blast did hurt.
        assertTrue(unit.health - unit.intParams[9] < 100);
    }

    @Test
    public void humansPlayEveryTeam() {
        start(0, 0, false, false, 53);
        for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {
            assertEquals(1, WorldMap.actors[i].state[12]);
        }
        assertTrue(Play.choose(34));
        Play.tap(Play.FIRE);
        assertTrue(Play.until(() -> Game.currentTeam == 1, 200));
        Actor unit = Game.currentUnit;
        int x = unit.posX;
        assertEquals(3, Game.phase);
        Play.hold(Play.LEFT, 8);
        assertTrue(unit.posX != x);
    }

    /** Units among the first six that are parked (hidden and frozen) for placing. */
    private static int parked() {
        int n = 0;
        for (int i = 0; i < 6; i++) {
            // Both bits must be set; a unit that is only hidden or only frozen is not counted.
            if ((WorldMap.actors[WorldMap.actorRangeStart + i].flags & 0x18) == 0x18) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void multiplayerPlacesParkedUnitsByCursorAndFire() {
        Play.match(1, -1, 12345, () -> Game.multiplayer = true);
        assertEquals(18, Game.getBattleState());
        // teams of three: every unit but the first is parked
        assertEquals(6, WorldMap.actorRangeCount);
        assertEquals(5, parked());
        // Moving up lifts the cursor off the first unit's feet, clear of the ground where placing
        // is refused.
        Play.hold(Play.UP, 3);
        for (int k = 0; k < 5; k++) {
            Play.hold(Play.RIGHT, 2);
            Play.tap(Play.FIRE);
            assertEquals(4 - k, parked());
            // the next parked unit, in range order, now at the view's centre
            assertEquals(WorldMap.cameraCenterX, WorldMap.actors[WorldMap.actorRangeStart + 1 + k].posX >> 16);
        }
        // each fell from the cursor; once all stand, the first turn and its timer start
        assertTrue(Play.until(() -> Game.getBattleState() == 7, 200));
        assertEquals(2, WorldMap.timerState);
        for (int i = 0; i < 6; i++) {
            // Placed units must have 0x10 clear, each one.
            assertEquals(0, WorldMap.actors[WorldMap.actorRangeStart + i].flags & 0x10);
        }
    }

    @Test
    public void placingInsideTheGroundIsRefused() {
        Play.match(1, -1, 12345, () -> Game.multiplayer = true);
        // the cursor starts on the unit's feet; down goes into the ground
        Play.hold(Play.DOWN, 3);
        Play.tap(Play.FIRE);
        // A refused placement leaves all five units parked and the state at 18.
        assertEquals(5, parked());
        assertEquals(18, Game.getBattleState());
    }
}
