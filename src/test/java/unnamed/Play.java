package unnamed;

import java.util.function.BooleanSupplier;

/** Test helper: runs the game headless, frame by frame, pressing keys as a person would. */
final class Play {

    /**
     * Bit masks for Input.press and Input.release; several keys go down together when or-ed into
     * one mask.
     */
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, JUMP_LEFT = 1 << 8,
            JUMP_RIGHT = 1 << 10, NEXT_WEAPON = 1 << 14, FUSE = 1 << 18, WIND = 1 << 19, SOFT_LEFT = 32;

    /** A random map of the seed, Game.random seeded with it too; see the four-argument form. */
    static void match(int seed) {
        match(seed, seed);
    }

    /** A random map of the seed, Game.random seeded with random; see the four-argument form. */
    static void match(long random, int seed) {
        match(random, -1, seed, () -> { });
    }

    /**
     * The shared state that tests change set back as at program start (keys up, no dialog open, the modes of a plain match,
     * calm wind, the fuse at 3 s), then modes runs (what the test wants otherwise), Game.random is seeded and the level
     * (-1: a random map of the seed) starts.
     */
    static void match(long random, int level, int seed, Runnable modes) {
        // ~0 has every bit set, so any key an earlier test left down comes up.
        Input.release(~0);
        // Without this, an edge left from an earlier test would read as a press on the first
        // frame.
        Input.clearPressed();
        // dialogs left open by an earlier test stay on Game's stack across levels
        while (Game.dialogDepth >= 0) {
            // A depth of -1 means no dialog is open, so this pops until the stack is empty.
            Game.popDialog(1);
        }
        Game.gameMode = 0;
        Game.missionIndex = -1;
        Game.challengeType = 0;
        Game.training = false;
        Game.sandboxMode = false;
        Game.stageId = 0;
        Game.multiplayer = false;
        Game.teamSizes = new int[] {4, 4, 0};
        // some effects draw their chances on frames of Game.tick: from 0, the same match each time
        Game.tick = 0;
        // the level's start sets Game.wind from it
        Game.windSetting = 0;
        Game.switchDir = false;
        Game.fuseSeconds = 3;
        WorldMap.timerGrace = 0;
        // Runs after the resets so that its settings win, and before the seed so that anything it
        // draws from Game.random does not change the match.
        modes.run();
        Game.random.setSeed(random);
        Game.startLevel(level, seed);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Latching before the frame lets this frame's isPressed see the keys pressed since the
            // last frame.
            Input.latch();
            Game.frame();
        }
    }

    /** Presses and releases the key, a frame each. */
    static void tap(int bits) {
        Input.press(bits);
        frames(1);
        // The key stays down for exactly one frame. The second frame lets the game see it come up.
        Input.release(bits);
        frames(1);
    }

    static void hold(int bits, int n) {
        Input.press(bits);
        frames(n);
        // No frame runs after the release, so the caller's next frames see the key up.
        Input.release(bits);
    }

    /** Runs frames until the condition holds; false when it did not within max frames. */
    static boolean until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frames(1);
        }
        // A condition first met after the last frame still counts. With max 0 this only checks
        // once.
        return condition.getAsBoolean();
    }

    /** The first active actor of the kind, in slot order; null when there is none. */
    static Actor find(int kind) {
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            // Only slots below activeActorCount are searched, and a slot counts only when its flag
            // is 1.
            if (WorldMap.actorActiveFlags[i] == 1 && WorldMap.actors[i].kind == kind) {
                return WorldMap.actors[i];
            }
        }
        return null;
    }

    /** The last active actor of the kind, in slot order; null when there is none. */
    static Actor findLast(int kind) {
        for (int i = WorldMap.activeActorCount - 1; i >= 0; i--) {
            if (WorldMap.actorActiveFlags[i] == 1 && WorldMap.actors[i].kind == kind) {
                return WorldMap.actors[i];
            }
        }
        return null;
    }

    /** The first active shot (kind 2) of the mode, in slot order; null when there is none. */
    static Actor shot(int mode) {
        for (int i = 0; i < WorldMap.activeActorCount; i++) {
            Actor a = WorldMap.actors[i];
            if (WorldMap.actorActiveFlags[i] == 1 && a.kind == 2 && a.mode == mode) {
                return a;
            }
        }
        return null;
    }

    /** Screen pixels of the colour in the rectangle from (x0, y0) to (x1, y1), the far edges left out. */
    static int countPixels(int rgb, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // The mask drops the alpha byte, so rgb is compared as plain 0xRRGGBB.
                if ((Game.screen.getPixel(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Selects the weapon with the weapon key, as a person does. */
    static boolean choose(int weapon) {
        // The 40-tap cap ends the loop when the key never reaches the weapon; the result is then
        // false.
        for (int i = 0; i < 40 && Game.currentUnit.state[15] != weapon; i++) {
            tap(NEXT_WEAPON);
        }
        return Game.currentUnit.state[15] == weapon;
    }
}
