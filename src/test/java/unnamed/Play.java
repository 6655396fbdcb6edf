package unnamed;

import java.util.function.BooleanSupplier;

/** Test helper: runs the game headless, frame by frame, pressing keys as a person would. */
final class Play {

    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, JUMP_LEFT = 1 << 8,
            JUMP_RIGHT = 1 << 10, NEXT_WEAPON = 1 << 14, FUSE = 1 << 18, WIND = 1 << 19, SOFT_LEFT = 32;

    /** Modes back to a plain match, then a random map of the seed. */
    static void match(int seed) {
        Game.gameMode = 0;
        Game.challengeType = 0;
        Game.training = false;
        Game.sandboxMode = false;
        Game.stageId = 0;
        Game.startLevel(-1, seed);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Input.latch();
            Game.frame();
        }
    }

    /** Presses and releases the key, a frame each. */
    static void tap(int bits) {
        Input.press(bits);
        frames(1);
        Input.release(bits);
        frames(1);
    }

    static void hold(int bits, int n) {
        Input.press(bits);
        frames(n);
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
        return condition.getAsBoolean();
    }

    /** Selects the weapon with the weapon key, as a person does. */
    static boolean choose(int weapon) {
        for (int i = 0; i < 40 && Game.currentUnit.state[15] != weapon; i++) {
            tap(NEXT_WEAPON);
        }
        return Game.currentUnit.state[15] == weapon;
    }
}
