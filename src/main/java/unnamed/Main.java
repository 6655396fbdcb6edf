package unnamed;

/**
 * The start. The arguments stand in for the missing mode menu:
 * none for a match on a random map; "seed N" replays a map; "level 0" the fixed level that ships;
 * "challenge N" (1..5), "training", "sandbox"; "humans" makes every team human (stage 53: each team its own side);
 * "multiplayer" makes teams of three and parks all units but the first, to be placed by hand before the first turn.
 */
public final class Main {

    public static void main(String[] args) {
        int level = -1;
        int seed = -1;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("seed")) {
                // The ++i takes the next argument as the value. A missing or non-numeric value
                // throws, and the game does not start.
                seed = Integer.parseInt(args[++i]);
                Game.random.setSeed(seed);
            } else if (arg.equals("level")) {
                level = Integer.parseInt(args[++i]);
                // Level n is read from record 150 + 2n, so level 0 needs /records/150.bin and
                // level 3 needs /records/156.bin.
                if (Main.class.getResource("/records/" + (150 + 2 * level) + ".bin") == null) {
                    System.err.println("Level " + level + " does not ship; level 0 does.");
                    return;
                }
            } else if (arg.equals("challenge")) {
                Game.gameMode = 2;
                Game.challengeType = Integer.parseInt(args[++i]);
            } else if (arg.equals("training")) {
                // Training and the sandbox are kinds of mode 1, whose random map reads its health from mission row 0.
                Game.gameMode = 1;
                Game.missionIndex = 0;
                Game.training = true;
            } else if (arg.equals("sandbox")) {
                Game.gameMode = 1;
                Game.missionIndex = 0;
                Game.sandboxMode = true;
            } else if (arg.equals("humans")) {
                Game.stageId = 53;
            } else if (arg.equals("multiplayer")) {
                Game.multiplayer = true;
            }
        }
        // Every argument is applied before the level is built, so the mode fields are set whatever
        // order they came in. Level and seed stay -1 when not given.
        Game.startLevel(level, seed);
        new Window().run();
    }
}
